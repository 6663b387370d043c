/*
 * Edits an existing raw-material stock intake batch. Any rpMode outside 1 to 5 renders an edit
 * form filled from the batch rows, with a client script that keeps a cart of item lines and writes
 * it into ItemsData on submit; modes 4 and 5 take that post. The save path validates input, opens
 * a transaction, runs the batch delete servlet on this request to revert the old batch, re-inserts
 * the header and each line, updates stock rows, writes journals and an optional voucher, then
 * calls commitPending. Sub-servlets share the connection, the session and request attributes such
 * as TransactionSuccess, and the form helpers share one QueryResult cursor.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides edit functionality for the StockIntakes for the raw materials
 */
@SuppressWarnings("serial")
@WebServlet(name = "RawM_StockIntakeEditBatch", urlPatterns = {"/RawM_StockIntakeEditBatch",
    "/RawM_StockIntakeEditBatch.jsp"})
public class RawMStockIntakeEditBatchServlet extends ApplicationServlet {

    // Dispatches on rpMode: 1 to 3 build nothing, 4 and 5 process a submitted edit, and any other
    // value renders the form. Every branch ends in ApplicationHelper.renderPage with whatever
    // reply holds, so a failed save or a missing batch still produces a page that carries only the
    // message left on the session.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        // Both access checks run before any parameter is read or any query is issued, whatever the
        // rpMode.
        ApplicationHelper.checkAccess(request, response, session, db);

        ApplicationHelper.checkModulePrivilege(request, session, db, "222", true);

        // The script name prefixes every generated element id and the pU.ps namespace of the
        // client script, so the ids written by the helpers must match the ones the script looks
        // up, for example SupplierID, Total and ItemsData.
        final String thismoduleurl = ApplicationHelper.getScriptName(request);
        
        // records is reused for each query in both branches, so each new query replaces the
        // previous result.
        QueryResult records;
        String action="";
        // reply collects the markup or the save result for either branch and is handed to
        // renderPage at the end.
        final StringBuilder reply = new StringBuilder();        
        // The form writes rpMode 5 as its post value, so a submit returns to the save branch while
        // a plain visit falls to the default branch.
        final int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            // Modes 1 to 3 leave reply empty.
            case 2:
            case 3:
                break;
            case 4:
            case 5: {

                // Collects the XML-like fragments sent back after a save; they are only appended
                // after commitPending, so a failure before that leaves it empty.
                final StringBuilder returnvalue = new StringBuilder();

                try {

                    ApplicationHelper.loadSettings(request, db, session);
                    // BatchID and BatchRefNo come from the form's text fields; BatchID names the
                    // batch that is deleted and then re-inserted under the same number.
                    final int BatchID = ApplicationHelper.getIntValue(request, "BatchID");
                    final String BatchRefNo = ApplicationHelper.getStringParam(request, "BatchRefNo");
                    // UpdateMaterial is only read as a number when its flag is set and is 0
                    // otherwise, so the default cost price of each material changes only when the
                    // checkbox posts the value 1.
                    final int UpdateMaterial = ApplicationHelper.isFlagSet(ApplicationHelper.getParam(request, "UpdateMaterial"))?ApplicationHelper.getIntValue(request, "UpdateMaterial"):0;
                    final String SupplierID = ApplicationHelper.getStringParam(request, "SupplierID");
                    final String WareHouseID = ApplicationHelper.getStringParam(request, "WareHouseID");
                    final String DatePurchased = ApplicationHelper.getDateParam(request, session, "DatePurchased");
                    final int Currency = ApplicationHelper.getIntValue(request, "Currency");
                    // A zero currency index is rejected first, before the rate lookup that depends
                    // on it.
                    if (ApplicationHelper.isNullOrZero(Currency)) {
                        throw new ValidationException("Transaction Currency  not provided");
                    }
                    final double SupplierAmount = ApplicationHelper.getDoubleParam(request, "SupplierAmount");//money paid
                    final double SupplierPurchase = ApplicationHelper.getDoubleParam(request, "SupplierPurchase");
                    // The withheld tax is subtracted from the purchase total for both journal
                    // writes and is stored on the batch row as entered.
                    final double WHTax = ApplicationHelper.getTaxParam(request, "WHTax");//withholding tax
                    final String ANotes = ApplicationHelper.getStringParam(request, "ANotes");
                    if (DateUtils.isAfter(ApplicationHelper.getToday(), DatePurchased)) {
                        throw (new ValidationException(ApplicationHelper.translate(session, "Specified date is in the future")));
                    }
                    // ToGCRate is the rate for the chosen currency; it multiplies batch amounts
                    // before they reach the material price and the split journal entry, and it is
                    // stored on the header and on each stock row. Example: a line cost of 10 at
                    // rate 1.5 becomes a stored material price of 15.
                    final float ToGCRate = ApplicationHelper.getToGcRate(request, session, Currency);
                    //validate
                    if (ApplicationHelper.isBlank(SupplierID) || !isNumericId(SupplierID)) {
                        throw new ValidationException(" Supplier not Selected");
                    }

                    // A blank purchase date is rejected; the date is later written to the header,
                    // to each stock row and to the journal entries.
                    if (ApplicationHelper.isBlank(DatePurchased)) {
                        throw new ValidationException("DatePurchased not provided");
                    }
                    if (ApplicationHelper.isBlank(WareHouseID) || !isNumericId(WareHouseID)) {
                        throw new ValidationException("WareHouse not Selected");
                    }

                    double CostTotal = 0;
                    double OldVal = 0;
                    double NewVal = 0;
                    int RawMaterialID = 0;
                    String WHTaxLabel="";
                    Object temp = null;

                    // without privilege 124 the warehouse must belong to the user's own location
                    if (!session.hasPrivilege(124)) {
                        // Only the first row is read; its LocationID must equal the session's
                        // location or the edit stops before the transaction is opened.
                        records = db.Query("select `LocationID` from `warehouses` where `ID`='" + WareHouseID + "'");
                        records.next();
                        if (records.getInt("LocationID") != session.getLocationId()) {
                            throw new ValidationException("Selected " + session.getWarehouseLabel() + " is not in your " + session.getLocationLabel() + "");
                        }
                        
                    }

                    // SGLAM is read from the supplier row and, when positive, handed on as the
                    // DiC_45_Man request attribute before the split journal entry is created.
                    int SGLAM = 0;

                    records = db.Query(" select `ID`,`SGLAM` from `suppliers`  where  `ID`='" + SupplierID + "'");
                    // A supplier id with no row stops the edit here, still before any write, with
                    // a message naming the id.
                    if (!records.next()) {
                        throw new ValidationException(ApplicationHelper.translate(session, session.getSupplierLabel()) + " " + ApplicationHelper.translate(session, "Account not found for") + " ID:" + SupplierID);
                    } else {
                        SGLAM = records.getInt("SGLAM");
                    }

                    // From here on every write, including those of the invoked servlets, belongs
                    // to this transaction; each sub-call is given TransactionCommit false and the
                    // single commit is commitPending near the end. An exception thrown after this
                    // point is caught below without reaching commitPending.
                    db.startTransaction();
                    ApplicationHelper.logDebug(session, "calling for deletion of entire batch stockintake");        

                    // The old batch is reverted first by running the delete servlet in-process on
                    // this same request: the attributes set here are read there, its output goes
                    // to a fresh BufferedResponse rather than to the client, and its outcome comes
                    // back in TransactionSuccess. Only after that succeeds is the header
                    // re-inserted under the same BatchID.
                    boolean StockIntakeEditFailed=false;
                    request.setAttribute("ign_pre_called_amodule",true);
                    request.setAttribute("TransactionCommit", false);
                    request.setAttribute("revert", "true");
                    request.setAttribute("nosavedeleted", "true");
                    request.setAttribute("ignorestockbal", "1");
                    invokeServletQuietly(request, new BufferedResponse(), db, session, "/RawM_StockIntakeDelBatch.jsp",StockIntakeBatchDeleteServlet.class);
                    // The result is read back from the shared request, since the sub-servlet's
                    // response never reaches this code.
                    StockIntakeEditFailed=!ApplicationHelper.isTrue(request.getAttribute("TransactionSuccess"));

                    // Anything other than a true TransactionSuccess aborts the edit, quoting the
                    // last error the session recorded.
                    if (StockIntakeEditFailed) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Transfered execution") + " " + ApplicationHelper.translate(session, "for") + " " + ApplicationHelper.translate(session, session.getEntryLabel()) + " " + ApplicationHelper.translate(session, "cancelation failed") + " -- " + session.getLastError());
                    }
                    
                    // The header goes back in with its original BatchID as ID_, so the lines,
                    // journal texts and reply keep the same batch number; both registration
                    // columns are set to the current UTC time, so editing a batch resets its
                    // registration time. The statement is closed in the finally block even if
                    // executeUpdate throws.
                    final PreparedStatement batchInsert = db.getConnection().prepareStatement("INSERT INTO `stockintakes_rawm_b` (`ID_` ,`BatchRefNo`,`SupplierID` ,`WareHouseID` ,`DatePurchased` ,`Currency` ,`UserID` ,`ANotes` ,`DateRegistered` ,`DateRegistered_` ,`ToGCRate` )VALUES (?, ?, ?, ?, ?, ?, ?, ?, UTC_TIMESTAMP() , UTC_TIMESTAMP() , ?)");
                    try {
                        batchInsert.setInt(1, BatchID);
                        batchInsert.setString(2, BatchRefNo);
                        batchInsert.setString(3, SupplierID);
                        batchInsert.setString(4, WareHouseID);
                        batchInsert.setString(5, DatePurchased);
                        // Currency and ToGCRate are bound as their string forms, for example index
                        // 2 as "2" and a rate of 1.5f as "1.5".
                        batchInsert.setString(6, String.valueOf(Currency));
                        batchInsert.setObject(7, session.getUserId());
                        // An empty remark is stored as SQL NULL rather than as an empty string.
                        if (ANotes.isEmpty()) {
                            batchInsert.setNull(8, Types.VARCHAR);
                        } else {
                            batchInsert.setString(8, ANotes);
                        }
                        batchInsert.setString(9, String.valueOf(ToGCRate));
                        batchInsert.executeUpdate();
                    } finally {
                        batchInsert.close();
                    }

                    // IT counts the lines inserted; when it ends at exactly one, that item's name
                    // is appended to the journal, voucher and log texts.
                    int IT = 0;                    
                    // UnitsInStock holds the stock count read from stocks_rawm before this line's
                    // quantity is added, which is the value the valuation step weighs.
                    double UnitsInStock = 0;
                    
                    //here we start by processing all the items
                    String bigmsg = ApplicationHelper.formatNumberInput(ApplicationHelper.getParam(request, "ItemsData"));
                    // six values per cart row: item id, unit multiplier, qty, unit cost, selling price, notes
                    String[] rowdata = ApplicationHelper.split("\n", bigmsg);
                    // TN is the number of split entries; each pass reads entries t to t+5, so the
                    // data must hold whole rows of six. The client writes each row as id, unit
                    // multiplier, quantity, unit cost, hidden selling price and note followed by
                    // an underscore, with rows joined by newlines. The selling price entry is
                    // never read here.
                    int TN = ApplicationHelper.count(rowdata);
                    
                    // These hold the current line's values and are overwritten on each pass; after
                    // the loop RawMaterialIDm still holds the last line's id, which the
                    // single-item name lookup uses.
                    int RawMaterialIDm = 0;
                    String RawMaterialNote = "";
                    double Qty = 0;
                    double UnitCostPrice = 0;
                    int StockIntakeID = 0;
                    int StockID = 0;
                    String RawMaterialm="";                    
                    for (int t = 0; t < TN; t += 6) {

                        RawMaterialIDm = ApplicationHelper.parseIntValue(ApplicationHelper.trimValue(rowdata[t + 0]));
                        int QtyMultiplier = ApplicationHelper.parseIntValue(ApplicationHelper.trimValue(rowdata[t + 1]));
                        // A multiplier of 0 is treated as 1, so the quantity and cost below stay
                        // as posted.
                        QtyMultiplier = QtyMultiplier==0?1:QtyMultiplier;
                        // Quantity is scaled up and unit cost scaled down by the multiplier, so
                        // both are stored per base unit while the line total stays the same.
                        // Example: 3 at 120 with multiplier 12 gives Qty 36 and UnitCostPrice 10,
                        // still 360 in all.
                        Qty = ApplicationHelper.parseDoubleValue(ApplicationHelper.trimValue(rowdata[t + 2]))*QtyMultiplier;
                        UnitCostPrice = ApplicationHelper.parseDoubleValue(ApplicationHelper.trimValue(rowdata[t + 3]))/QtyMultiplier;
                        // The note is trimmed and escaped before it is placed inside quotes in the
                        // line insert.
                        RawMaterialNote = ApplicationHelper.escapeText(ApplicationHelper.trimValue(rowdata[t + 5]),'_');

                        //check for validity of the data
                        if (RawMaterialIDm == 0) {
                            throw new ValidationException(ApplicationHelper.translate(session, "" + session.getItemLabel() + " ID not given"));
                        }                        
                        // Only exact zeros are rejected here, and the message names the item id of
                        // the offending line.
                        if (Qty == 0 || UnitCostPrice == 0) {
                            throw new ValidationException("Either Qty Purchased or Unit Cost Price not provided for  " + session.getItemLabel() + "  ID: " + RawMaterialIDm);
                        }                                                

                        //increase total purchase amount by current item                                                
                        CostTotal += Qty * UnitCostPrice;
                        
                        //record buying
                        
                        db.execute("INSERT INTO `stockintakes_rawm` (`ID` ,`BatchID`,`RawMaterialID` ,`StockID` ,`Notes`,`Qty` ,`UnitCostPrice` )VALUES (" + "seq_next_val('stockintakes_rawm') ," + "'" + (BatchID) + "'," + "'" + (RawMaterialIDm) + "', " + (String) "" + (0) + ", " + "'" + (RawMaterialNote) + "'," + (String) "" + (Qty) + ", " + (String) "" + (UnitCostPrice) + " " + ")");
                        // The line was inserted with StockID 0 because its stock row is not known
                        // yet; the new id becomes LastSID on the stock row and is used at the end
                        // of the pass to set the real StockID.
                        StockIntakeID = db.getLastInsertId();                        
                        
                        IT++;

                        // With the checkbox on, the material's default price becomes this line's
                        // base-unit cost times ToGCRate; when several lines name the same
                        // material, the last one wins.
                        if (UpdateMaterial==1) {
                            db.execute("update `rawmaterials` set `Price`='" + UnitCostPrice * ToGCRate + "' " + " where `ID`=" + (RawMaterialIDm));                                                        
                        }

                        // Stock management
                        records = db.Query("select `ID` ,`UnitCostPrice`,`ToGCRate`,`UnitsInStock`,`Currency` from `stocks_rawm` where `RID`=" + (RawMaterialIDm) + " and `WID`=" + (WareHouseID) + "");
                        // stockFound separates the two ways the try can fail: before it is set, an
                        // exception means there is no stock row and one is inserted in the catch;
                        // after it is set, the exception is rethrown and aborts the edit.
                        boolean stockFound = false;
                        try {
                            records.next();
                            // A blank ID is treated as no row; the ValidationException with an
                            // empty message only serves to jump to the insert in the catch.
                            if (ApplicationHelper.isBlank(records.getString("ID"))) {
                                throw new ValidationException("");
                            }
                            
                            UnitsInStock = records.getDouble("UnitsInStock");
                            StockID = records.getInt("ID");
                            stockFound = true;
                            //increase by quantity purchased
                            db.execute("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+" + (Qty) + "," + "`UnitCostPrice` = " + (UnitCostPrice) + "," + "`Currency` = '" + (Currency) + "'," + "`ToGCRate` = " + ToGCRate + "," + "`LastSID` = " + (StockIntakeID) + "," + "`LastStockDate` = '" + (DatePurchased) + "'," + "`SupplierID` = " + (SupplierID + " ") + " WHERE `ID` =" + (StockID) + " ");
                            //cost price of existing stock by the configured valuation method

                            if (UnitsInStock > 0) {
                                // Setting 1 averages the old and new cost, setting 2 restores the
                                // old cost, currency and rate, and any other value keeps the
                                // latest purchase cost.
                                switch (session.getSettingInt("StockCostValuationMethod")) {
                                    case 1:

                                        // Both costs are converted with their own rates and
                                        // weighted by quantity. Example: 100 units at 8 with rate
                                        // 1 plus 50 new units at 10 with rate 1 gives (800 + 500)
                                        // / 150 = 8.667.
                                        double AveragedCost = (records.getDouble("UnitCostPrice") * records.getDouble("ToGCRate") * records.getDouble("UnitsInStock") + UnitCostPrice * ToGCRate * Qty) / (UnitsInStock + Qty);
                                        // Dividing by ToGCRate puts the average back into the
                                        // batch currency that the UPDATE above wrote to the row.
                                        AveragedCost /= ToGCRate;//to base
                                        db.execute("UPDATE `stocks_rawm` SET `UnitCostPrice` = " + (AveragedCost) + "" + " WHERE `ID` =" + (StockID) + " ");
                                        break;
                                    // Writes back the cost, currency and rate read before the
                                    // UPDATE, undoing those three columns while the added
                                    // quantity, LastSID, date and supplier stay.
                                    case 2:
                                        //keep the already available cost price
                                        db.execute("UPDATE `stocks_rawm` SET `UnitCostPrice` = " + (records.getDouble("UnitCostPrice")) + "" + ",`Currency` = '" + (records.getInt("Currency")) + "'" + ",`ToGCRate` = " + (records.getFloat("ToGCRate")) + "" + " WHERE `ID` =" + (StockID) + " ");
                                        break;
                                }
                            }

                        } catch (Exception entryex) {
                            // An exception after the row was found does not mean the row is
                            // missing, so it is passed on to the outer handlers.
                            if (stockFound) {
                                throw entryex;
                            }
                            // A new stock row starts with this line's quantity and cost, and the
                            // NULL ID lets the database assign the key.
                            db.execute("INSERT INTO `stocks_rawm` ( `ID` , `RID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `SupplierID` ) VALUES ( " + ("NULL") + " , " + "'" + (RawMaterialIDm) + "', " + "'" + (WareHouseID) + "', " + (String) "" + (Qty) + ", " + (String) "" + (UnitCostPrice) + ", " + "'" + (Currency) + "', " + (String) "" + (ToGCRate) + ", " + (String) "" + (StockIntakeID) + ", " + "'" + (DatePurchased) + "', " + "'" + (SupplierID) + "' " + " )");                            
                            // The generated id is what links the intake line to the new stock row
                            // just below.
                            StockID = db.getLastGeneratedId();                            
                        }                        
                        // Links the intake line to the stock row it updated or created, replacing
                        // the 0 it was inserted with.
                        db.execute("UPDATE `stockintakes_rawm` SET `StockID` = " + (StockID) + " WHERE `ID` =" + (StockIntakeID) + "  ");
                        // Each pass reassigns records, so the result is closed here before the
                        // next line's query.
                        records.close();                        
                    }
                    
                    // With exactly one line, the item name in parentheses is added to the remarks,
                    // voucher purpose and log texts; with more lines RawMaterialm stays empty.
                    if (IT == 1) {
                        QueryResult rs = db.Query("select `Name` from `rawmaterials`  where `ID`=" + RawMaterialIDm);
                        rs.next();
                        RawMaterialm = " (" + rs.getString("Name") + ")";
                    }
                    
                    // The supplier's last transaction date becomes today's UTC date, not the
                    // purchase date.
                    db.execute("UPDATE `suppliers` SET `LastTransDate` = UTC_DATE() WHERE `ID` =" + (SupplierID) + "  ");                    

                    if (SGLAM > 0) {
                        request.setAttribute("DiC_45_Man", SGLAM);
                    }

                    // Records the purchase under code 45 as a net amount and a withheld-tax
                    // amount, both converted with ToGCRate. Example: CostTotal 1000, WHTax 50 and
                    // rate 1.2 give 1140 and 60.
                    AccountingUtil.createSplitJournalEntry(request, db, session, BatchID, 45, (CostTotal - WHTax) * ToGCRate, WHTax * ToGCRate, DatePurchased, ApplicationHelper.translateForRecord(session, session.getItemLabel()) + " " + session.getEntryLabel() + " with BatchID:" + BatchID + " ref no:" + BatchRefNo);
                    
                    // Both stay "0" when no supplier journal or voucher is written, and are stored
                    // that way on the batch row.
                    String JID = "0";
                    String PID = "0";
                    //we use only one journal for the supplier, even if there are split account
                    if (CostTotal > 0) {
                        // The supplier journal is written only for a positive total, using
                        // CostTotal minus WHTax in the batch currency, unlike the split entry,
                        // which is converted by ToGCRate; all its inputs travel as request
                        // attributes.
                        request.setAttribute("ign_pre_called_amodule",true);
                        request.setAttribute("Amount", CostTotal - WHTax);
                        request.setAttribute("Remarks", "Goods Purchased in Association with " + session.getItemLabel() + " " + session.getEntryLabel() + " Batch/Ref-No:" + BatchRefNo + RawMaterialm);
                        request.setAttribute("Type", "1");
                        request.setAttribute("Date", ApplicationHelper.formatDate(session.dateFormat, DatePurchased, ""));
                        // TransactionCommit is set to false again before each sub-call, so the
                        // journal servlet does not commit on its own whatever earlier calls left
                        // on the request.
                        request.setAttribute("TransactionCommit", false);
                        ApplicationHelper.logDebug(session, "calling Credit journal");
                        invokeServletQuietly(request, new BufferedResponse(), db, session, "/Supp_JournalWrite.jsp",SupplierJournalWriteServlet.class);                        
                        // Success is again read from the TransactionSuccess attribute left on the
                        // shared request.
                        boolean SupplierJournalWriteFailed = !ApplicationHelper.isTrue(request.getAttribute("TransactionSuccess"));
                                               
                        if (SupplierJournalWriteFailed) {
                            throw (new ValidationException("Transfered Execution Failed -- " + session.getLastError()));
                        } else {
                            // The new journal id comes back in NewSuppJournalID and is later
                            // stored on the batch row.
                            JID = request.getAttribute("NewSuppJournalID").toString();
                        }
                        ApplicationHelper.logDebug(session, "Transaction Status:" + !SupplierJournalWriteFailed);
                    } 

                    //write payment voucher if needed..
                    if (ApplicationHelper.getIntValue(request, "WritePaymentVoucher") == 1 && SupplierAmount > 0 && session.hasPrivilege(157)) {
                        //purposes of the payment (supplied items)
                        request.setAttribute("ReceiverType", "0");
                        // A voucher is written only when WritePaymentVoucher posted 1, the paid
                        // amount is positive and the user holds privilege 157, the same privilege
                        // that decides whether the form shows that checkbox; the amount is
                        // SupplierAmount as entered.
                        request.setAttribute("Amount", SupplierAmount);
                        request.setAttribute("Receiver", "" + session.getSupplierLabel() + " ID:" + SupplierID);
                        request.setAttribute("PaymentMadeBy", "" + session.getUserName());
                        request.setAttribute("PaymentApprovedBy", "" + session.getUserName());
                        request.setAttribute("PatchSeconds", "true");
                        request.setAttribute("Purpose", ApplicationHelper.translateForRecord(session, "Money paid for " + session.getItemLabel() + " " + session.getEntryLabel() + " Batch/Ref-No") + ":" + BatchRefNo + RawMaterialm);                        
                        request.setAttribute("Date", ApplicationHelper.formatDate(session.dateFormat, DatePurchased, ""));                        
                        // As with the journal, the voucher servlet is kept from committing; its
                        // new id returns in NewPVoucherID.
                        request.setAttribute("TransactionCommit", false);
                        invokeServletQuietly(request, new BufferedResponse(), db, session, "/PVoucher_Write.jsp",PVoucherWriteServlet.class);                        
                        boolean PaymentVoucherWriteFailed = !ApplicationHelper.isTrue(request.getAttribute("TransactionSuccess"));
                        if (PaymentVoucherWriteFailed) {
                            throw (new ValidationException(ApplicationHelper.translate(session, "Transfered execution for Payment Voucher failed -- " + session.getLastError())));
                        } else {
                            PID = request.getAttribute("NewPVoucherID").toString();
                        }
                        ApplicationHelper.logDebug(session, "Transaction Status:" + !PaymentVoucherWriteFailed);
                    }
                    
                    //document successfull transaction
                    request.setAttribute("TransactionCommit", true);                    
                    // Writes the values the form reads back on the next edit: PurchaseAmount,
                    // WHTax and PaidAmount in the batch currency, plus the journal and voucher ids
                    // or "0". PaidAmount is stored even when no voucher was written.
                    db.execute("UPDATE `stockintakes_rawm_b` SET  `PurchaseAmount` = '"+CostTotal+"'" + " ,`WHTax` = '"+WHTax+"'" + " ,`PaidAmount` = '"+SupplierAmount+"'" + " ,`JournalID` = '"+JID+"'" + " ,`PVoucherID` = '"+PID+"'" + " WHERE `ID_` ="+BatchID+"  ");
                    
                    
                    // The single commit for the delete, inserts, stock changes, journals and
                    // voucher; a database error reported afterwards by IsOk becomes the session
                    // message.
                    ApplicationHelper.commitPending(request, db, session);
                    if (!db.IsOk()) {
                        throw new ValidationException(db.getErrorMessage());
                    }

                    // The activity log, the user notification with code 26 and the session action
                    // log run only after the commit, and each names the batch reference plus the
                    // item name for a one-line batch.
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateForRecord(session, "Edited") + " " + ApplicationHelper.translateForRecord(session, session.getItemLabel()) + " " + session.getEntryLabel() + " " + ApplicationHelper.translateForRecord(session, "with") + " " + ApplicationHelper.translateForRecord(session, "Batch/Ref No") + ": " + BatchRefNo + RawMaterialm);                    
                    ApplicationHelper.notifyUsers(session, db, 26, ApplicationHelper.translateForRecord(session, "Edited") + " " + ApplicationHelper.translateForRecord(session, session.getItemLabel()) + " " + session.getEntryLabel() + " " + ApplicationHelper.translateForRecord(session, "with") + " " + ApplicationHelper.translateForRecord(session, "Batch/Ref-No") + ":" + BatchRefNo + RawMaterialm);
                    session.logAction("Edited " + session.getItemLabel() + " " + session.getEntryLabel() + " with Batch/Ref No:" + BatchRefNo + RawMaterialm);                    

                    //transaction
                    returnvalue.append("<TransactionID ");
                    // The TransactionID element carries BatchRefNo, a description built from the
                    // item label and reference, and the BatchID in val; callprint, the form's
                    // print handler, takes a BatchID and a description.
                    returnvalue.append("BatchRefNo=\"" + BatchRefNo + "\" ");
                    returnvalue.append("tdesc=\"" + session.getItemLabel() + "-Intakes" + " - " + BatchRefNo + "\" ");
                    returnvalue.append("val=\"" + BatchID + "\" ");
                    returnvalue.append(" />");

                    
                    // Stock levels and supplier balances are appended after the transaction
                    // element in the same reply.
                    ApplicationHelper.appendStockUnits(db, session, request, returnvalue);
                    
                    ApplicationHelper.appendSupplierBalances(db, session, request, returnvalue);

                } catch (SQLException REX) {
                    // SQL errors, including those from the prepared header insert, are logged with
                    // this servlet's name from getServletInfo; unlike other exceptions they set no
                    // session message here.
                    ApplicationHelper.logSqlError(db.getConnection(), REX, session, getServletInfo());
                } catch (Exception mex) {
                    // Every other failure, including each ValidationException above, becomes the
                    // session message, and nothing after the failing step runs.
                    session.setMessage(mex.getMessage());
                }

                // The reply carries the session message together with whatever returnvalue holds,
                // which is empty after a failure before the commit.
                ApplicationHelper.appendReply(reply,session , returnvalue.toString());
                break;
            }
            default: {
                // The batch id is read as a string and only passed through the filter map;
                // SqlBuilder builds the query from it, the edit-limit setting and the Editable
                // flag.
                String BatchID = ApplicationHelper.getStringParam(request, "BatchID");


                final Map<String, String> filters = new HashMap<String, String>();
                filters.put("BatchID", BatchID);
                filters.put("Editable", "1");
                // Without privilege 124 the session's location is added as a filter, matching the
                // warehouse check on the save path.
                if (!session.hasPrivilege(124)) {
                    filters.put("LocationID", "" + session.getLocationId());
                }

                // The result has one row per intake line, each also carrying the batch header
                // columns; the render helpers read header fields from whichever row is current.
                records = db.Query("SELECT " + SqlBuilder.rawMaterialIntakeBatchQuery(session.getSettingValue("StockIntakeEditLimit"), filters));
                // No matching batch leaves only a not-found message, with reply still empty.
                if (!records.next()) {
                    session.setMessage(ApplicationHelper.translate(session, "Record") + "  " + ApplicationHelper.translate(session, "not found"));
                    records.close();
                    break;
                }

                // These attributes tie the form to the client script: the post returns with rpMode
                // 5, Validate runs before submit, resetform after a reset, and callprint serves as
                // the print handler.
                ApplicationHelper.writeFormAttributes(reply, session, thismoduleurl, new String[]{"rpMode", "5",                
                "onpostformreset", "pU.ps." + thismoduleurl + ".resetform","action","RawM_StockIntakeEditBatch.jsp","validator", "pU.ps." + thismoduleurl + ".Validate", "printpophandler", "pU.ps." + thismoduleurl + ".callprint"});

                // The mobile layout puts supplier and batch fields, the cart with barcode entry,
                // and totals with account pickers into three collapsible panels. Both layouts call
                // the helpers in the same order, and renderItemsTable must come before
                // renderTotalsSection because it leaves the cursor back on the first row.
                if (session.mobileLayout) {
                    //part I
                    ApplicationHelper.appendHtml(reply, "<div class=\"panel-group\" id=\"" + thismoduleurl + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">" + "<div class=\"panel panel-default\">" + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + thismoduleurl + "headingOne\">" + "<h4 class=\"panel-title\">" + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + thismoduleurl + "accordion\" href=\"#" + thismoduleurl + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + thismoduleurl + "collapseOne\">" + "          " + ApplicationHelper.translate(session, "Supply Info") + "</a>" + "</h4>" + "    </div>" + "    <div id=\"" + thismoduleurl + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + thismoduleurl + "headingOne\">" + "<div class=\"panel-body\">" + "" + "");
                    renderSupplierSection(records, request, reply, session, db, thismoduleurl);
                    renderBatchSection(records, request, reply, session, db, thismoduleurl);
                    
                    //end of part I, part II --> goods
                    ApplicationHelper.appendHtml(reply, "" + "</div>    </div></div>" + "<div class=\"panel panel-default\">" + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + thismoduleurl + "headingTwo\">" + "<h4 class=\"panel-title\">" + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + thismoduleurl + "accordion\" href=\"#" + thismoduleurl + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + thismoduleurl + "collapseTwo\">" + "          " + ApplicationHelper.translate(session, "Items in cart") + "</a>" + "</h4>" + "    </div>" + "    <div id=\"" + thismoduleurl + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + thismoduleurl + "headingTwo\">" + "<div class=\"panel-body\">" + "" + "");
                    renderItemsTable(records, request, reply, session, db, thismoduleurl);
                    ApplicationHelper.appendHtml(reply, "<hr class=\"clear\" width=\"100%\"/>");
                    renderBarcodeInput(request, reply, session, db, thismoduleurl);                    

                    //end of part II, part III
                    ApplicationHelper.appendHtml(reply, "" + "</div>    </div></div>" + "<div class=\"panel panel-default\" >" + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + thismoduleurl + "headingThree\">" + "<h4 class=\"panel-title\">" + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + thismoduleurl + "accordion\" href=\"#" + thismoduleurl + "collapseThree\" aria-expanded=\"false\" aria-controls=\"" + thismoduleurl + "collapseThree\">" + "          " + ApplicationHelper.translate(session, "Totals and Payment Info") + "</a>" + "</h4>" + "    </div>" + "    <div id=\"" + thismoduleurl + "collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + thismoduleurl + "headingThree\">" + "<div class=\"panel-body padding-lr-20\">" + "" + "");
                    renderTotalsSection(records, request, reply, session, db, thismoduleurl);
                    //end of part III
                    AccountingUtil.writeAccountPickers(reply, session, db, thismoduleurl, 45,13,14);
                    ApplicationHelper.appendHtml(reply, "" + "</div>    </div></div></div>");

                } else {

                    // The desktop layout puts supplier and batch fields side by side in two
                    // half-width columns, then the full-width cart, then totals beside the barcode
                    // entry.
                    ApplicationHelper.appendHtml(reply, "<div class=\"col-sm-6\" >");

                    //part I
                    renderSupplierSection(records, request, reply, session, db, thismoduleurl);
                    //endpart I
                    
                    ApplicationHelper.appendHtml(reply, "</div>");
                    ApplicationHelper.appendHtml(reply, "<div class=\"col-sm-6\" >");

                    renderBatchSection(records, request, reply, session, db, thismoduleurl);


                    
                    ApplicationHelper.appendHtml(reply, "</div>");

                    
                    //for particulars
                    ApplicationHelper.appendHtml(reply, "<hr class=\"clear\" width=\"100%\"/>");
                    renderItemsTable(records, request, reply, session, db, thismoduleurl);

                    ApplicationHelper.appendHtml(reply, "<hr class=\"clear\" width=\"100%\"/>");
                    //for totals and larger devices generally
                    ApplicationHelper.appendHtml(reply, "<div class=\"col-sm-6 padding-lr-20\" >");
                    renderTotalsSection(records, request, reply, session, db, thismoduleurl);
                    ApplicationHelper.appendHtml(reply, "</div>");
                    
                    ApplicationHelper.appendHtml(reply, "<div class=\"col-sm-6 padding-lr-20\" >");
                    renderBarcodeInput(request, reply, session, db, thismoduleurl);
                    ApplicationHelper.appendHtml(reply, "</div>");
                    
                    AccountingUtil.writeAccountPickers(reply, session, db, thismoduleurl, 45,13,14);
                    
                    
                }
                
                // The script follows all markup because it immediately looks up the CSV file input
                // and appends a blank row to the SalesItems table, both of which must already be
                // in the reply.
                renderScript(request, reply, session, db, thismoduleurl);

                // records is closed only after every helper has read it.
                records.close();

                ApplicationHelper.appendInitScript(reply, session, thismoduleurl);
            }
        }

        // All modes share this page title; rpMode is passed on with the reply.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Register") + " " + session.getItemLabel() + " " + session.getEntryLabel(), reply, rpMode);
    }

    // Writes the barcode or item-id search box, whose Enter key and + button both call
    // selectsearchstockid with the id and the quantity field; the quantity starts at 1 when the
    // BarcodeScanner setting is 1. It also writes the CSV file input inside a div the script
    // removes when the browser lacks the File API, and the UpdateMaterial checkbox, checked by
    // default when the price mode is 0.
    protected  void renderBarcodeInput(HttpServletRequest request, StringBuilder reply, UserSession session, DbConnection db, String thismoduleurl) {        
        //Stock barcode seach
        ApplicationHelper.appendLabeledHtml(reply, session, ApplicationHelper.translate(session, "Barcode") + " / " + session.getItemLabel() + "-ID", "<div class=\"input-group\" >" + "     <input size=\"6\"  type=\"text\" id=\"" + thismoduleurl + "SearchStockID\"   onkeypress=\"doonenter(event,function(){pU.ps." + thismoduleurl + ".selectsearchstockid($$('" + thismoduleurl + "SearchStockID'),$$('" + thismoduleurl + "Qtyf')); return false;})\" />" + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + thismoduleurl + "SearchStockID')\"/>" + "     " + ApplicationHelper.translate(session, "Qty") + ": <input size=\"5\"  type=\"text\" id=\"" + thismoduleurl + "Qtyf\" value=\"" + (session.getSettingInt("BarcodeScanner") == 1 ? "1" : "") + "\" class=\"numeric\"  />" + "<input type=\"button\"   value=\"+\" title=\"" + ApplicationHelper.translate(session, "Add to cart") + "\"  onclick=\"pU.ps." + thismoduleurl + ".selectsearchstockid($$('" + thismoduleurl + "SearchStockID'),$$('" + thismoduleurl + "Qtyf')); return false;\"/>" + "</div>");
        ApplicationHelper.appendHtml(reply, "<div id=\"" + thismoduleurl + "csvfileinputlabel\">");
        ApplicationHelper.appendHtml(reply, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(session, "Load " + session.getItemLabel() + "s from a CSV(" + session.getItemLabel() + "-ID,Qty) file") + "</div>");
        ApplicationHelper.appendHtml(reply, "<div class=\"form-group\"><input class=\"form-control\" type=\"file\" id=\"" + thismoduleurl + "csvfileinput\" />" + "</div>");
        ApplicationHelper.appendHtml(reply, "</div>");

        ApplicationHelper.appendCheckbox(reply, session, "UpdateMaterial", "1", "0", session.getPriceMode()==0, ApplicationHelper.translate(session, "Update default cost price for the") + " " + session.getItemLabel() + "s", null,new String[0]);
        
    }
    
    // Reads the current row for the purchase date, supplier id and name, and currency; the
    // supplier picker gets the SupplierID element id that Validate checks before submit.
    protected  void renderSupplierSection(QueryResult records, HttpServletRequest request, StringBuilder reply, UserSession session, DbConnection db, String thismoduleurl) {
        ApplicationHelper.appendDateField(reply, session, "DatePurchased", ApplicationHelper.formatDate(session.dateFormat, records.getString("DatePurchased"), records.getString("DateRegistered_")), "", ApplicationHelper.translate(session, "Date Purchased"), true);
        ApplicationHelper.appendPicker(reply, session, "supplierpicker", "SupplierID", records.getString("SupplierID"), ApplicationHelper.translate(session, session.getSupplierLabel()), records.getString("Supplier"), new String[]{"id", thismoduleurl + "SupplierID","popupextrahint",(thismoduleurl+"j45:c1,"+thismoduleurl+"j13:d1,"+thismoduleurl+"j14:d1")});
        ApplicationHelper.writeCurrencyByIndex(reply, session, thismoduleurl, records.getInt("Currency"));
        ApplicationHelper.writeToGcRateByIndex(reply, session, thismoduleurl, records.getInt("Currency"));                
    }
    
    // Writes the batch id, reference, remarks and warehouse from the current row; the posted
    // BatchID decides which batch the save path deletes and re-inserts. The warehouse label joins
    // the warehouse and office location names.
    protected  void renderBatchSection(QueryResult records, HttpServletRequest request, StringBuilder reply, UserSession session, DbConnection db, String thismoduleurl) {        
        ApplicationHelper.appendTextField(reply, session, "BatchID", records.getString("BatchID"), ApplicationHelper.translate(session, "Batch") + " ID");
        ApplicationHelper.appendTextField(reply, session, "BatchRefNo", records.getString("BatchRefNo"), ApplicationHelper.translate(session, "Batch/Ref-No"));        
        // Remarks are limited to 250 characters in the browser.
        ApplicationHelper.appendTextArea(reply, session, "ANotes", records.getString("ANotes"), ApplicationHelper.translate(session, "Remarks"), null,false, new String[]{"maxlength", "250", "rows", "1","id",thismoduleurl+"ANotes"});
        ApplicationHelper.appendPicker(reply, session, "warehousepicker", "WareHouseID", records.getString("WareHouseID"), ApplicationHelper.translate(session, session.getWarehouseLabel()), records.getString("WareHouse") + " : " + records.getString("OfficeLocation"), new String[]{"id", thismoduleurl + "WareHouseID"});
    }
    
    // Writes one table row per intake line, with cells in a fixed order the client script indexes
    // by position: 0 serial, 1 item picker, 2 note, 3 quantity and unit, 4 cost, 5 hidden selling
    // price, 6 amount, 7 delete link, 8 hidden material id and 9 hidden row number. Changing that
    // order breaks Validate, editQtyPrice and updatecart.
    protected  void renderItemsTable(QueryResult records, HttpServletRequest request, StringBuilder reply, UserSession session, DbConnection db, String thismoduleurl) {
        ApplicationHelper.appendHtml(reply, "<div  class=\"scrolldiv table-responsive\">" + "       <table class=\"table table-condensed table-striped SalesItems\"  id=\"" + thismoduleurl + "SalesItems\"  >" + "       \t<thead>" + "<tr>" + "<th>S/N</th>" + "<th>" + ApplicationHelper.translate(session, "Description") + "</th>" + "<th>" + session.getUnitLabel() + "</th>" + "<th>" + ApplicationHelper.translate(session, "Qty") + "</th>" + "<th>" + ApplicationHelper.translate(session, "Cost Price") + "</th>  " + "<th class=\"hide\" >" + ApplicationHelper.translate(session, "Sell.Price") + "</th>  " + "<th>" + ApplicationHelper.translate(session, "Amount") + "</th>" + "<th></th>" + "</tr>" + "</thead>" + "<tbody>");
        String locked="";                    
       
        // Rewinds because the caller has already moved the cursor to the first row.
        records.beforeFirst();
        int IT = 0;
        while (records.next()) {

            IT++;                        
            // formatQuantityOptions fills temp with a unit label and a conversion factor; the cost
            // cell shows the base cost times the factor, while initval keeps the base cost that
            // editQtyPrice rescales. Example: base cost 10 with factor 12 shows 120.00 with
            // initval 10.00. The amount cell uses base cost times stored quantity.
            final ColumnDef temp = new ColumnDef();

            final String formattedQty = ApplicationHelper.formatQuantityOptions(records.getDouble("Qty"), records.getString("Measure"), records.getString("MeasureC"), temp);
            final String qtyabbvt= temp.unitLabel;                        
            // Row ids item_1, item_2 and so on match the lookup in deletecartitem, and the hidden
            // row number in cell 9 lets addcartrow continue the numbering.
            ApplicationHelper.appendHtml(reply, "<tr class=\"item\" id=\"" + thismoduleurl + "item_" + IT + "\">" + "<td>" + IT + "</td>" + "<td class=\"link \"  onclick=\"pU.ps." + thismoduleurl + ".showItemSelector(this)\">" + "<input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + thismoduleurl + ".updatecart\"/>" + "<span>" + records.getString("RawMaterial") + "</span></td>" + "<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"" + records.getString("Notes") + "\" /></td>" + "<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\"" + formattedQty + "\" onchange=\"pU.ps." + thismoduleurl + ".editQtyPrice(this)\"/>" + "<span>" + qtyabbvt + "</span></td>" + "<td class=\" \" >" + "<input class=\"inlineeditor  numeric \" initval=\"" + ApplicationHelper.formatDecimal(records.getDouble("UnitCostPrice"), 2) + "\" value=\"" + (ApplicationHelper.formatDecimal(records.getDouble("UnitCostPrice") * temp.conversionFactor, 2)) + "\" " + locked + " onchange=\"$(this).addClass('priceedited');pU.ps." + thismoduleurl + ".editQtyPrice(this)\"/></td>" + "<td class=\"hide\" ><input class=\"inlineeditor  numeric \" initval=\"" + ApplicationHelper.formatDecimal(records.getDouble("UnitCostPrice"), 2) + "\" value=\"" + (ApplicationHelper.formatDecimal(records.getDouble("UnitCostPrice") * temp.conversionFactor, 2)) + "\"  onchange=\"$(this).addClass('priceedited');\" /></td>" + "<td>" + (ApplicationHelper.formatAmount(records.getDouble("UnitCostPrice") * records.getDouble("Qty"))) + "</td>" + "<td><a  onclick=\"pU.ps." + thismoduleurl + ".deletecartitem(" + IT + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>" + "<td class=\"hide\">" + records.getString("RawMaterialID") + "</td>" + "<td class=\"hide\">" + IT + "</td>" + "</tr>");

        }
        // Leaves the cursor on the first row again, so renderTotalsSection, called later, reads
        // the header totals and currency.
        records.beforeFirst();
        records.next();
        ApplicationHelper.appendHtml(reply, "</tbody></table></div>");
        
    }
    
    // The hidden Items and ItemsData fields start empty and are filled by Validate on submit. The
    // goods value is read-only and shows the stored PurchaseAmount until calcTotal_Vat overwrites
    // it from the row amounts. The tax block is only hidden when WHTaxEnabled is 0, so WHTax is
    // still posted.
    protected  void renderTotalsSection(QueryResult records, HttpServletRequest request, StringBuilder reply, UserSession session, DbConnection db, String thismoduleurl) {
        ApplicationHelper.appendHiddenInput(reply, session, "Items", "", new String[]{"id", thismoduleurl + "Items"});
        ApplicationHelper.appendHiddenInput(reply, session, "ItemsData", "", new String[]{"id", thismoduleurl + "ItemsData"});

        ApplicationHelper.appendHtml(reply, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(session, "Value Of Goods Purchased") + "</div>");
        ApplicationHelper.appendHtml(reply, "<div class=\"form-group\">");
        ApplicationHelper.appendCurrencyInput(reply, session, "SupplierPurchase", ApplicationHelper.formatDecimal(records.getDouble("PurchaseAmount"), 2), session.getCurrencySymbol(records.getInt("Currency")), true, thismoduleurl, new String[]{"id", thismoduleurl + "Total", "readonly", "readonly"});
        ApplicationHelper.appendHtml(reply, "</div>");
        
        //withholding tax
        ApplicationHelper.appendHtml(reply, "<div style=\""+(session.getSettingInt("WHTaxEnabled")==0 ? "display:none;" : "")+" \" >");
        ApplicationHelper.appendHtml(reply, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(session, "WithHolding Tax") + "</div>");
        ApplicationHelper.appendHtml(reply, "<div class=\"form-group\">");
        ApplicationHelper.appendCurrencyInput(reply, session, "WHTax", ApplicationHelper.formatDecimal(records.getDouble("WHTax"), 2), session.getCurrencySymbol(records.getInt("Currency")), false, thismoduleurl, new String[]{"id", thismoduleurl + "WHTax"});                    
        ApplicationHelper.appendHtml(reply, "</div>");        
        ApplicationHelper.appendHtml(reply, "</div>");

        // The voucher checkbox appears only with privilege 157 and starts checked when the batch
        // already has a paid amount; it shows or hides the payment div.
        if (session.hasPrivilege(157)) {
            ApplicationHelper.appendCheckbox(reply, session, "WritePaymentVoucher", "1", "", records.getDouble("PaidAmount") > 0, ApplicationHelper.translate(session, "Payment was made, write Payment-Voucher for the") + " " + session.getSupplierLabel(), "if(this.checked) $('#" + thismoduleurl + "paymentvoucherdiv').show(); else $('#" + thismoduleurl + "paymentvoucherdiv').hide();",new String[0]);
        }
        
        // The payment div starts visible only when PaidAmount is positive; it holds the paid
        // amount, payment mode and bank fields and is closed by the last div of this method.
        ApplicationHelper.appendHtml(reply, "<div id=\"" + thismoduleurl + "paymentvoucherdiv\" style=\" " + (records.getDouble("PaidAmount") > 0 ? "" : "display:none") + "\">");
        ApplicationHelper.appendHtml(reply, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(session, "Amount Paid to " + session.getSupplierLabel() + "") + "</div>");
        ApplicationHelper.appendHtml(reply, "<div class=\"form-group\">");
        // SupplierAmount gets the id Paid, which resetform sets back to 0.
        ApplicationHelper.appendCurrencyInput(reply, session, "SupplierAmount", ApplicationHelper.formatDecimal(records.getDouble("PaidAmount"), 2), session.getCurrencySymbol(records.getInt("Currency")), false, thismoduleurl, new String[]{"id", thismoduleurl + "Paid"});        
        ApplicationHelper.appendHtml(reply, "</div>");        
                            
        // The payment mode select shows the bank fields for bank transfer or cheque and hides them
        // for cash.
        ApplicationHelper.appendLabeledHtml(reply, session, ApplicationHelper.translate(session, "Mode of payment"), "<select  class=\"form-control\" id=\"" + thismoduleurl + "Mode\"  val=\"0\" name=\"Mode\" onchange=\"if(this.value==0) $('#" + thismoduleurl + "BankInfo').hide(); else $('#" + thismoduleurl + "BankInfo').show().get(0).scrollIntoView();\" >" + "<option value=\"0\" selected=\" selected\">" + ApplicationHelper.translate(session, "Cash") + "</option>" + "<option value=\"1\">" + ApplicationHelper.translate(session, "Bank Transfer") + "</option>" + "<option value=\"2\">" + ApplicationHelper.translate(session, "Cheque") + "</option>" + "     </select>");
        ApplicationHelper.appendHtml(reply, "<div id=\"" + thismoduleurl + "BankInfo\" style=\"display:none;\">");
        ApplicationHelper.appendEmptyPicker(reply, session, "bankaccountpicker", "BankAccID", ApplicationHelper.translate(session, "Source Bank Account"), new String[]{"id", thismoduleurl + "BankAccID","popupextrahint",(thismoduleurl+"j14:c1")});
        ApplicationHelper.appendTextFieldMaxLength(reply, session, "BankInfo", "", ApplicationHelper.translate(session, "Transaction Info / Cheque No."), 100);
        ApplicationHelper.appendHtml(reply, "</div>");
        
        

        ApplicationHelper.appendHtml(reply, "</div>");
    }
    
    // Emits the client logic for the cart under pU.ps plus the module name. Validate writes each
    // row with a material id as six newline-separated values into ItemsData, skipping the blank
    // trailing row, and asks for confirmation. editQtyPrice rescales an untouched cost by the
    // chosen unit multiplier, recomputes the row amount and calls calcTotal_Vat, which sums the
    // amounts into Total and calls addcartrow. addcartrow appends a blank row only when the last
    // row already has a material id, then sortcartitem renumbers rows and makes the last one
    // active.
    protected  void renderScript(HttpServletRequest request, StringBuilder reply, UserSession session, DbConnection db, String thismoduleurl) {
        //write script
        ApplicationHelper.appendHtml(reply, "<script type=\"text/javascript\">");
        // Scanned or typed ids go through selectsearchstockiddata: a row whose mid or barcode
        // attribute matches gets the quantity added; otherwise the active row takes the quantity
        // and is filled from the picker row with that mid or from an XML lookup to RawM_PopJS.jsp
        // with rpMode 2, after which a blank row is added. showmeasurecscaled builds the unit
        // select from the comma-separated MeasureC list, multiplying factors cumulatively, so
        // 12_box,10_carton gives options 1, 12 and 120. The CSV loader feeds each id,qty pair with
        // both values positive to the same function.
        ApplicationHelper.appendHtml(reply, ("")
                +"if(!pU[\"rawmaterialpicker\"])        {        pU.create_rawmaterialpicker();\n" + "        }  pU.ps." + thismoduleurl + ".focusneeder=function(){" + "  if(!pU.AppClientMobile && $$('"+thismoduleurl+"SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('" + thismoduleurl + "SearchStockID').focus();\n" + "};\n" + "  pU.ps." + thismoduleurl + ".focusneeder2=function(){" + " pU.ps." + thismoduleurl + ".focusneeder();\n" + "};\n" + "    window.onfocus = function () { \n" + "      if(pU.ps." + thismoduleurl + ") pU.ps." + thismoduleurl + ".focusneeder();\n" + "      };\n" + "   pU.ps." + thismoduleurl + ".readSingleFile=function(evt) {\n" + "    //Retrieve the first (and only!) File from the FileList object\n" + "    var f = evt.target.files[0]; \n" + "\tif (!f) {\n" + "        alert(\"Failed to load file\");\n" + "    } " + "else \n" + "   {\n" + "      var r = new FileReader();\n" + "      r.onload = function(e) { \n" + "\t      var contents = e.target.result;\n" + "pU.ps." + (thismoduleurl) + ".loadstockfromproductidcsv(contents);\n" + "      }\n" + "     r.readAsText(f);\n" + "    } \n" + "  }\n" + "// Check for the various File API support.\n" + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n" + "\t    document.getElementById('" + thismoduleurl + "csvfileinput').addEventListener('change', pU.ps." + (thismoduleurl) + ".readSingleFile, false);\n" + "} else {\n" + "$('#" + thismoduleurl + "csvfileinputlabel').remove();" + "};\n" + "pU.ps." + (thismoduleurl) + ".activerow=null;\n"                                                
                + " pU.ps." + thismoduleurl + ".Validate=function()\n" + "{\n" + "\tif ($$$('" + thismoduleurl + "SupplierID')==\"\" ) {alert('Select The   " + session.getSupplierLabel() + "\\'s ID by clicking on the select button');return false;}\n" + "\t\n" + "\tvar items=  $(\"#" + thismoduleurl + "SalesItems\").find(\"tr\")\n" + "\tvar len=items.length;\n" + "\tvar itemsdata=\"\";\n" + "\tvar i=1;\n" + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n" + "\t{\n" + "\t\tvar sitem=$(items[i]).children();\n" + "      if(sitem[8].innerHTML=='') continue;\n" + "\n"+"var qty_m=1;"+
                    " try{qty_m=1*$(sitem[3]).children().eq(1).children().eq(0).val() ;}catch(exception){}"+
                    " if(qty_m==0) qty_m=1;" +"\n"+
                
                "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n" + "\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";\n" 
                + "\t\titemsdata+=\"\" + qty_m+\"\\n\";"+
                "\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";\n" + "\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";\n" + "\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";\n" + "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";" + "\t}\n" + "$$('" + thismoduleurl + "Items').value=(len-1);" + "$$('" + thismoduleurl + "ItemsData').value=itemsdata;" + "if(itemsdata=='') {alert('" + ApplicationHelper.translate(session, "the cart is empty") + "'); return false;}" + "   var " + thismoduleurl + "labela='a " + session.getItemLabel() + " Intake';\n" + "\tif(!confirm('About to execute '+" + thismoduleurl + "labela+' Transaction of Amount: '+getcomboattr($$('" + thismoduleurl + "CurrencyID'),'valuesymbol')+' '+$$$('" + thismoduleurl + "Total')" + "+'\\n from Supplier:\\n ID: '" + "+$$$('" + thismoduleurl + "SupplierID')+'\\n'" + "+$('#" + thismoduleurl + "supplierinfo').text()+'\\n SHOULD I CONTINUE ?'" + ")) return false;\n" + " return true;" + "\t\n" + "}\n" + " pU.ps." + thismoduleurl + ".callprint=function(BatchID,tdesc)\n" + "{\n" + "\tif(!pU.isbhtml) pU.load_atag_url(\"RawM_StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n" + "}\n"
                + " pU.ps." + thismoduleurl + ".editQtyPrice=function(ele)\n" + "{\n" 
                + " var actrowc=$(ele).parent().parent().children('td');\n" 
                + " var tqty=filter($(actrowc[3]).children().eq(0).val());"+
                    " var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}"+
                    " if(isNaN(qty_m)) qty_m=0;"+
                    
                " if(qty_m!=0){"
                + "if( !$(actrowc[4]).children().eq(0).hasClass('priceedited'))  $(actrowc[4]).children().eq(0).val(format(qty_m*filter($(actrowc[4]).children().eq(0).attr('initval'))));" + "}\n" 
                + "   actrowc[6].innerHTML= getcomboattr($$('" + thismoduleurl + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n" 
                + "\tpU.ps." + thismoduleurl + ".calcTotal_Vat(true);\n" + "}\n" + "pU.ps." + (thismoduleurl) + ".showItemSelector=function(td)\n" + "{\n"+"pU.ps." + (thismoduleurl) + ".activerow=$(td).parent();"+"pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();" +"pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));"+"pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();" + "};\n"
                + " pU.ps." + (thismoduleurl) + ".loadstockfromproductidcsv=function(csvdata)" + "{\n" + "var   datarow=csvdata.split('\\n');\n" + "var  tlen=datarow.length;\n" + " var i=0;\n" + "for(i=0;i<tlen;i++)\n" + "{\n" + "   try{\n" + "if (datarow[i]=='') continue;" + "      var datac=datarow[i].split(',');\n" + "datac[0]=datac[0].replace(' ','');\n" + "datac[0]=datac[0].replace('\"','');\n" + "datac[1]=datac[1].replace(' ','');\n" + "datac[1]=datac[1].replace('\"','');\n" + "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>0) pU.ps." + (thismoduleurl) + ".selectsearchstockiddata(datac[0],datac[1]);\n" + "  }catch(exception){\n" + "   }\n" + "}\n" + "};\n"
                + " pU.ps." + (thismoduleurl) + ".selectsearchstockid=function(ele,qty)" + "{\n" + "var dat=filterAlphaNumeric(ele.value);\n" + "dat=dat.toUpperCase();" + " if(dat=='') {ele.focus();return;}" + "pU.ps." + (thismoduleurl) + ".selectsearchstockiddata(dat,qty.value);\n" + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n" + "ele.value='';\n" + "ele.focus();\n" + "};\n"
                + " pU.ps." + (thismoduleurl) + ".selectsearchstockiddata=function(dat,qty)" + "{\n" + "var exists=$(\"tr[mid='R_\"+dat+\"']\",$('#" + thismoduleurl + "SalesItems'));" + "if(exists.length==0) " + "exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#" + thismoduleurl + "SalesItems'));" + "if(exists.length>0) " + "{" + "  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);" + "    qtyedito.val( (qtyedito.val()*1) + (qty*1) );" + " qtyedito.change();" + "} " + "else{" + "pU.ps." + (thismoduleurl) + ".activerow.children('td').eq(3).children().eq(0).val(qty);" + "  var item=$(\"tr[mid='R_\"+dat+\"']\",$('#rawmaterialpopcontents'));" + "if(item.length>0) " + "{" + "pU.ps." + (thismoduleurl) + ".updatecart(null,item);" + "} " + "else{" + "var itemrow=pU.ps." + (thismoduleurl) + ".activerow;" + "itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + ApplicationHelper.translate(session, "Loading") + "...\");" + "itemrow.children('td').eq(8).text(dat);\n" + "$.ajax({" + "    type: 'GET'," + "   dataType :'xml',"                                + "     url: 'RawM_PopJS.jsp?rpMode=2&BarcodeMID='+dat," + "     success: function(data, textStatus)" + "{" + " var Result = data.getElementsByTagName('Result').item(0);" + "if(Result==null){ " + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + ApplicationHelper.translate(session, "No record found for Barcode or Material-ID") + ": \"+dat);" + "return;" + "}" + "itemrow.attr('mid','R_'+Result.getAttribute('ID'));\n" + "itemrow.attr('barcode','R_'+Result.getAttribute('Barcode'));\n" + "var actrowc=itemrow.children('td');\n"
                + "pU.ps." + (thismoduleurl) + ".showmeasurecscaled($(actrowc[3]).children().eq(1),Result.getAttribute('Measure'),Result.getAttribute('MeasureC'));\n" 
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n" 
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n" 
                + " actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n" 
                + " $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getToGCRate('" + thismoduleurl + "')));//UnitCostPrice\n"
                + " $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"+
                " actrowc[8].innerHTML=Result.getAttribute('ID');//MaterialID\n" 
                
                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n" 
                                
                + "$(actrowc[3]).children().eq(0).change();\n" 
                
                + "}," 
                + "     error: function (XMLHttpRequest, textStatus) {" + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + ApplicationHelper.translate(session, "Barcode or MaterialID") + ": \"+dat+\" " + ApplicationHelper.translate(session, "Failed") + ":\"+textStatus);" + "  }" + "   });" + "pU.ps." + (thismoduleurl) + ".addcartrow(false);" + "} " + "} " + "}\n" + " pU.ps." + (thismoduleurl) + ".showmeasurecscaled=function(active_element,m,mc)\n" + "{\n" + "active_element.text(m);        " + "if(mc!=''){" + "var MeasureC=mc.split(',');\n" + "var  sele=\"<select style='max-width: 50px;' onchange='pU.ps." + thismoduleurl + ".editQtyPrice($(this).parent().prev())'><option value='1'>\"+m+\"</option>\";" + " var qtym=1;" + "for(i=0;i<MeasureC.length;i++)\n" + "{" + "var it=MeasureC[i].split('_');" + "qtym*=it[0];"+"sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;" + "}" + "sele+='<select>';" + "active_element.html(sele);" + "}" + "}\n" + " pU.ps." + (thismoduleurl) + ".updatecart=function(active_element,tr_)\n" + "{\n" + "var tr=$(tr_);"            
                + "pU.ps." + (thismoduleurl) + ".activerow.attr('mid',tr.attr('mid'));\n" + "pU.ps." + (thismoduleurl) + ".activerow.attr('barcode',tr.attr('barcode'));\n" + "\t//update object\n" + " var actrowc=pU.ps." + (thismoduleurl) + ".activerow.children('td');\n" + " var datarowc=tr.children('td');\n" 
                + "pU.ps." + (thismoduleurl) + ".showmeasurecscaled($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[5].innerHTML);\n"
                + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n" 
                +"$(actrowc[3]).children().eq(0).attr('required','required');\n" + "$(actrowc[4]).children().eq(0).attr('required','required');\n" + " var unitcprice=filter(datarowc[3].innerHTML)/getToGCRate('" + thismoduleurl + "');\n" 
                + " if(unitcprice>0) $(actrowc[4]).children().eq(0).val(format(unitcprice));//UnitPrice\n" 
                
                + " $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"+                        
                " actrowc[8].innerHTML=datarowc[0].innerHTML;//RawMaterialID\n" 
                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"                               
                + "" 
                + "pU.ps." + thismoduleurl + ".editQtyPrice($(actrowc[4]).children().eq(0));\n" 
                
                +
                "actrowc=datarowc=null;\n" 
                + "}\n" + " //alert('')\n" + " pU.ps." + (thismoduleurl) + ".addcartrow=function(fromblur)\n" + "{\n" + "\tvar len= $(\"#" + thismoduleurl + "SalesItems\").find(\"tr\").length;\n" + "var textval='1';\n" + "if(len>1) try{textval= $(\"#" + thismoduleurl + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n" + "if( textval!=''){" 
                + "\t\n" 
                + " var rowlen=0;" 
                + " try{rowlen=1*$(\"#" + thismoduleurl + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n" +  "   rowlen+=1;" + "\t\n" + "\t//construct object\n" + " var cartitemid='" + thismoduleurl + "item_'+rowlen;" + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n" + " cartitem +='<td>'+len+'</td>';//S/N\n" + " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + thismoduleurl + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + thismoduleurl + ".updatecart\"/><span>" + ApplicationHelper.translate(session, "Click to select an item") + "</span></td>';//Description\n" + " cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n" + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" errmsg=\"Enter the quantity purchased\" value=\"\" onchange=\"pU.ps." + thismoduleurl + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n" + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  \" errmsg=\"Enter the Unit Cost Price\" value=\"\" " + "" + " onchange=\"$(this).addClass(\\'priceedited\\');pU.ps." + thismoduleurl + ".editQtyPrice(this)\"/></td>';//UnitCostPrice\n" + " cartitem +='<td class=\"hide \" ><input class=\"inlineeditor  \" errmsg=\"Enter the Unit Selling Price\" value=\"\" onchange=\"$(this).addClass(\\'priceedited\\');\" /></td>';//UnitSellingPrice\n" + " cartitem +='<td></td>';//Total\n" + " cartitem +='<td><a  onclick=\"pU.ps." + thismoduleurl + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n" + " cartitem +='<td class=\"hide\"></td>';//RawMaterialID\n" + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n" + " cartitem +='</tr>';\t\n" + "\t//inject into table object\n" + "\t$(\"#" + thismoduleurl + "SalesItems\").append(cartitem);\n" + "cartitem=null;  \n" + " }\n" + "\tpU.ps." + (thismoduleurl) + ".sortcartitem();\n" +  "       pU.ps." + (thismoduleurl) + ".focusneeder();\n" + "}\n" + " pU.ps." + (thismoduleurl) + ".calcTotal_Vat=function(fromblur)\n" + "{\n" + "\tvar obj= $(\"#" + thismoduleurl + "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n" + "\tvar i=1;" + " var Amount=0;\n" + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n" + "\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n" + "\t}\n" + "  $$('" + thismoduleurl + "Total').value=Amount;\n" 
                + "$$('" + thismoduleurl + "Total').value=format($$$('" + thismoduleurl + "Total'));" 
                + "pU.ps." + thismoduleurl + ".addcartrow(fromblur);" 
                + "}\n" 
                + " pU.ps." + (thismoduleurl) + ".deletecartitem=function(ind)\n" + "{\n" + "\t//delete item from table \n" + "\t$(\"#" + thismoduleurl + "item_\"+ind).remove();\n" + "\t\n" + "\tpU.ps." + (thismoduleurl) + ".calcTotal_Vat();\n" + "\treturn false;\n" + "\t\n" + "}\n" 
                + " pU.ps." + (thismoduleurl) + ".resetform=function()\n" + "{\n" + "\t//alert('called');\n" + "\t$(\" .item\",$(\"#" + thismoduleurl + "SalesItems\")).remove();\n" + "\t$$('" + thismoduleurl + "Total').value=\"\";\n" + "  $$('" + thismoduleurl + "Paid').value=\"0\";\n" + "pU.ps." + thismoduleurl + ".addcartrow();" + "}\n" 
                + " pU.ps." + (thismoduleurl) + ".sortcartitem=function()\n" + "{\n" + "//get number of children in SaleItems\n" + "\tvar obj= $(\"#" + thismoduleurl + "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n" + "\tvar i=1;\n" + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n" + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n" + "\t}\n" 
                + "      pU.ps." + thismoduleurl + ".activerow=$(obj[len-1]);" + "}\n" + "pU.ps." + (thismoduleurl) + ".addcartrow();\n" 
                + "\t\t\t\t  </script> \n");
    }

    // Accepts only one or more ASCII digits after trimming, so "42" and " 42 " pass while "", "-1"
    // and "4a" fail.
    private static boolean isNumericId(String value) {
        return value.trim().matches("\\d+");
    }

    // This name also tags the SQL errors logged by the save path.
    @Override
    public String getServletInfo() {
        return "RawM_StockIntakeEditBatch";
    }

}
