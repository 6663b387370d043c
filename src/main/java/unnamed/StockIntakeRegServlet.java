/*
 * Registers an intake of raw materials from a supplier into a warehouse, serving both the entry
 * form and the handler that the form posts back to. The default branch of renderPage builds the
 * form from the render helpers, plus a client script that keeps a cart table, totals it and
 * serializes it into the ItemsData field; modes 4 and 5 parse that field six lines per item. The
 * handler checks the supplier, warehouse and reference, then writes through one database
 * transaction a batch header, one detail row per item and the matching warehouse stock rows, and
 * posts journal entries. The supplier journal and payment voucher are written by other servlets
 * called in-process, with request attributes carrying their inputs and results both ways.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this class; the form built in the default branch posts back to the .jsp
 * pattern with rpMode 4, so display and registration share one servlet.
 */
@WebServlet(name = "RawM_StockIntakeReg", urlPatterns = {"/RawM_StockIntakeReg", "/RawM_StockIntakeReg.jsp"})
public class StockIntakeRegServlet extends ApplicationServlet {

    // Dispatches on rpMode: modes 1 to 3 add nothing, modes 4 and 5 register a submitted intake
    // and append a reply fragment, and any other value builds the entry form. Every branch ends in
    // the single ApplicationHelper.renderPage call at the bottom, which receives the same rpMode
    // along with the buffer.
    @Override
    public void renderPage(
            final HttpServletRequest request,
            final HttpServletResponse response,
            final DbConnection db,
            final UserSession user) {

        // Both checks run before any parameter is read or any markup is built; the privilege list
        // and the flag are passed exactly as given.
        ApplicationHelper.checkAccess(request, response, user, db);
        ApplicationHelper.checkModulePrivilege(request, user, db, "124,125",true);
        // The script name prefixes every element id and the client object pU.ps.<prefix>. The
        // render helpers and renderScripts must therefore receive the same value, or the script's
        // $$('<prefix>...') lookups would not find the fields.
        final String prefix = ApplicationHelper.getScriptName(request);
        final String exemptLabelHtml = "";
        final StringBuilder buffer = new StringBuilder();

        // Any value other than 1 to 5, including whatever getIntParam yields for a missing
        // parameter, falls to the default branch and renders the form.
        final int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (rpMode) {

            // Modes 1 to 3 leave the buffer empty, so renderPage receives an empty body for them.
            case 1:
            case 2:
            case 3:

                break;
            case 4:
            case 5:

                // Read from a request attribute rather than a parameter, so only a server-side
                // caller that invokes this servlet in-process can set it; when it is true,
                // loadRequestSettings is skipped below.
                boolean CalledFromAnotherModule = false;

                if (ApplicationHelper.isPresent(request.getAttribute("CalledFromAnotherModule"))) {
                    CalledFromAnotherModule = ApplicationHelper.toBoolean(request.getAttribute("CalledFromAnotherModule"));
                }

                // Collects the reply element. It is filled only at the end of the try block, so an
                // exception thrown earlier leaves it empty when appendReply runs.
                final StringBuilder NewTransactionID = new StringBuilder();
                // Reassigned for each item in the loop and closed at the end of each iteration.
                QueryResult RSR = null;

                try {
                    if (!CalledFromAnotherModule) {
                        ApplicationHelper.loadRequestSettings(request, db, user);
                    }
                    // The record limit is checked against the header table before any validation
                    // or write, under a translated "<module> Intake" label.
                    ApplicationHelper.enforceRecordLimit2(db, user, "`stockintakes_rawm_b`", ApplicationHelper.translate(user, user.getModuleName()) + " " + ApplicationHelper.translate(user, "Intake"));

                    // Defaults to 0 when the field is absent; only the value 1 triggers the
                    // per-item update of rawmaterials.Price inside the loop.
                    int UpdateMaterial = 0;

                    if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "UpdateMaterial"))) {
                        UpdateMaterial = ApplicationHelper.getIntValue(request, "UpdateMaterial");
                    }

                    // SupplierID, WareHouseID and DatePurchased are read here but tested for blank
                    // only further down, after the currency and date checks, so a missing currency
                    // is reported before a missing supplier.
                    final String SupplierID = ApplicationHelper.getStringParam(request, "SupplierID");
                    final String WareHouseID = ApplicationHelper.getStringParam(request, "WareHouseID");
                    final String DatePurchased = ApplicationHelper.getDateParam(request, user, "DatePurchased");
                    // The form field is named Currency, while the stored columns and the rate
                    // lookup call it CurrencyID; it must pass isNullValue before anything else
                    // uses it.
                    final int CurrencyID = ApplicationHelper.getIntValue(request, "Currency");
                    if (ApplicationHelper.isNullValue(CurrencyID)) {
                        throw new ValidationException("Transaction Currency  not provided");
                    }
                    // SupplierAmount is the amount paid, SupplierPurchase the read-only cart total
                    // computed by the client, and WHTax the withholding tax. Only SupplierPurchase
                    // feeds the credit-limit test; the stored purchase amount is recomputed from
                    // the items instead.
                    final double SupplierAmount = ApplicationHelper.getDoubleParam(request, "SupplierAmount");
                    final double SupplierPurchase = ApplicationHelper.getDoubleParam(request, "SupplierPurchase");
                    final double WHTax = ApplicationHelper.getTaxParam(request, "WHTax");
                    final String ANotes = (ApplicationHelper.getStringParam(request, "ANotes"));
                    // Throws when DateUtils.isAfter(today, DatePurchased) holds, reported as a
                    // future date. This runs before the blank check on DatePurchased, so an empty
                    // date reaches isAfter first.
                    if (DateUtils.isAfter(ApplicationHelper.getToday(), DatePurchased)) {
                        throw new ValidationException(ApplicationHelper.translate(user, "Specified date is in the future"));
                    }
                    // Rate for the chosen currency; it is stored on the header and stock rows, and
                    // it multiplies unit prices written to rawmaterials and both journal amounts.
                    // Example: at rate 2 a unit price of 5 is written as 10.
                    final float ToGCRate = ApplicationHelper.getToGcRate(request, user, CurrencyID);
                    String BatchRefNo = ApplicationHelper.getStringParam(request, "BatchRefNo");

                    if (ApplicationHelper.isBlank(BatchRefNo)) {
                        // With no reference typed, one is built from the yyyyMMdd date in the
                        // user's time zone, a slash, four random digits, a slash and the user id,
                        // e.g. "<yyyyMMdd>/0381/7" for user 7. It still passes through the
                        // duplicate check below, so a repeated random part rejects the request
                        // instead of retrying.
                        BatchRefNo = ApplicationHelper.formatDate(user.timeZone, "yyyyMMdd/") + ApplicationHelper.randomDigits(4) + "/" + user.getUserId();
                    }

                    // Blank checks come after the rate lookup but before any query uses these
                    // values.
                    if (ApplicationHelper.isBlank(SupplierID)) {
                        throw new ValidationException(" Supplier not Selected");
                    }
                    if (ApplicationHelper.isBlank(DatePurchased)) {
                        throw new ValidationException("DatePurchased not provided");
                    }

                    if (ApplicationHelper.isBlank(WareHouseID)) {
                        throw new ValidationException("WareHouse not Selected");
                    }
                    double TotalAmount = 0;
                    double UnitPrice = 0;
                    double UnitSellingPrice = 0;
                    int RawMaterialID = 0;
                    String ItemsArray = "";
                    ItemsArray = null;
                    // Without privilege 124, the chosen warehouse's LocationID must equal the
                    // user's location id; holders of 124 may pick any warehouse.
                    if (!user.hasPrivilege(124)) {
                        final QueryResult LocationResult = db.query("select "
                                + "`LocationID` "
                                + "from `warehouses` "
                                + "where `ID`='" + WareHouseID + "'");
                        LocationResult.next();
                        if (LocationResult.getInt("LocationID") != user.getLocationId()) {
                            throw new ValidationException("Selected " + user.getLocationLabel() + " is not in your " + user.getLocationGroupLabel() + "");
                        }
                    }
                    // Runs only when the EnforceSupplierCreditLimitation setting is 1. The
                    // projected balance is (SupplierPurchase − WHTax) − SupplierAmount +
                    // SCurrentBal. Example: purchase 1000, tax 50, paid 200 and balance 300 give
                    // 1050, which a limit of 1000 rejects. A limit of exactly 1050 accepts it,
                    // because only a strictly greater value fails.
                    if (user.getIntSetting("EnforceSupplierCreditLimitation") == 1) {
                        final QueryResult chkbal = db.query(" select "
                                + "`ID`,"
                                + "`SCurrentBal`,`CreditLimit` "
                                + "from `suppliers`  where  `ID`='" + SupplierID + "'");

                        // A missing supplier row is reported here only when the credit check is
                        // on; otherwise the SGLAM lookup below reports it.
                        if (db.countRows(chkbal) < 1) {
                            throw new ValidationException("" + user.getSupplierLabel() + " Account Not Found for ID:" + SupplierID);
                        }
                        chkbal.next();
                        final double CreditLimit = chkbal.getDouble("CreditLimit");

                        if (((SupplierPurchase - WHTax) - SupplierAmount + chkbal.getDouble("SCurrentBal")) > CreditLimit) {
                            throw new ValidationException("This transaction will exceed the " + user.getSupplierLabel() + " credit limit of:" + user.getCurrencyCode() + ApplicationHelper.formatQuantityOptionsAmount(CreditLimit, 2) + " so cannot be proccessed");
                        }
                    }

                    // Read on every request, whatever the credit setting. A positive value is
                    // forwarded to the journal code through the DiC_45_Man attribute, while zero
                    // leaves that attribute unset.
                    int SGLAM = 0;
                    final QueryResult SGLAMResult = db.query(" select "
                            + "`ID`,"
                            + "`SGLAM` "
                            + "from `suppliers`  where  `ID`='" + SupplierID + "'");
                    if (!SGLAMResult.next()) {
                        throw new ValidationException(ApplicationHelper.translate(user, user.getSupplierLabel()) + " " + ApplicationHelper.translate(user, "Account not found for") + " ID:" + SupplierID);
                    }
                    SGLAM = SGLAMResult.getInt("SGLAM");
                    // Each reference may appear only once in the header table; the check runs
                    // before beginTransaction, so a duplicate fails before any write.
                    final QueryResult duplicateResult = db.query("select `ID_` from `stockintakes_rawm_b` where `BatchRefNo`='" + BatchRefNo + "'");
                    if (duplicateResult.next()) {
                        throw new ValidationException("Batch/Reference/Invoice No: " + BatchRefNo + " has been used before for  " + user.getModuleName() + "-" + user.getReferenceLabel() + ", and cannot be reused again");
                    }

                    // Every write below goes through this db connection, and the in-process
                    // journal and voucher servlets are handed the same connection.
                    // finishTransaction near the end closes the transaction; an exception thrown
                    // before it leaves the method without reaching that call.
                    db.beginTransaction();

                    // Creates the header with ID_ taken from seq_next_val. The amount, tax, paid,
                    // journal and voucher columns are filled by the update at the end, once the
                    // items are summed and the other postings are made. Empty ANotes are stored as
                    // NULL.
                    db.execute("INSERT "
                            + "INTO "
                            + "`stockintakes_rawm_b` ("
                            + "`ID_` ,"
                            + "`BatchRefNo`,"
                            + "`SupplierID` ,"
                            + "`WareHouseID` ,"
                            + "`DatePurchased` ,"
                            + "`Currency` ,"
                            + "`UserID` ,"
                            + "`ANotes` ,"
                            + "`DateRegistered` ,"
                            + "`DateRegistered_` ,"
                            + "`ToGCRate` "
                            + ")VALUES ("
                            + "seq_next_val('stockintakes_rawm_b') ,"
                            + "'" + BatchRefNo + "',"
                            + " '" + SupplierID + "', "
                            + "'" + WareHouseID + "', "
                            + "'" + DatePurchased + "', "
                            + "'" + CurrencyID + "', "
                            + "" + user.getUserId() + ", "
                            + "" + (ANotes.isEmpty() ? "NULL," : "'" + ANotes + "', ") + ""
                            + "UTC_TIMESTAMP() , "
                            + "UTC_TIMESTAMP() , "
                            + "'" + ToGCRate + "' "
                            + ")");
                    // BatchID links everything: it is each detail row's BatchID, the reference
                    // passed to the journal entry, the key of the final header update and the val
                    // attribute of the reply.
                    final int BatchID = db.getLastInsertId();
                    // Compared with 1 after the loop, to decide whether the single material's name
                    // is appended to the remarks texts.
                    int SNO = 0; //to count items

                    String iremarks = "";

                    final String PriceIDs = ApplicationHelper.getStringParam(request, "Items");
                    // ItemsData comes from the client Validate function; after normalizeText it is
                    // split on newlines into a flat array that the loop reads in groups of six.
                    ItemsArray = ApplicationHelper.normalizeText(ApplicationHelper.getParam(request, "ItemsData"));

                    String itempack[] = null;

                    itempack = ApplicationHelper.splitText("\n", ItemsArray);
                    int StockID = 0;
                    final int len = ApplicationHelper.countItems(itempack);
                    int detailID = 0;
                    // each item takes six lines: id, measure multiplier, qty, cost price, selling price, notes
                    for (int i = 0; i < len; i += 6) {

                        RawMaterialID = ApplicationHelper.parseInteger(ApplicationHelper.cleanValue(itempack[i]));//id
                        // The client sends the running product of the chosen measure's conversion
                        // factors; for example, MeasureC "12_Box,10_Carton" offers 1, 12 and 120.
                        // A missing or zero multiplier becomes 1, so the division below never
                        // divides by zero and a plain unit entry passes through unchanged.
                        int QtyMultiplier = ApplicationHelper.parseInteger(ApplicationHelper.cleanValue(itempack[i + 1]));//measure multiplier
                        if (QtyMultiplier == 0) {
                            QtyMultiplier = 1;
                        }
                        // Quantity and price are converted to base units. Entering 3 boxes of 12
                        // at 60 each gives QtyPurchased 36 and UnitPrice 5, so the line total 36 ×
                        // 5 = 180 equals 3 × 60.
                        final double QtyPurchased = ApplicationHelper.parseDecimal(ApplicationHelper.cleanValue(itempack[i + 2])) * QtyMultiplier;//qty

                        UnitPrice = ApplicationHelper.parseDecimal(ApplicationHelper.cleanValue(itempack[i + 3])) / QtyMultiplier;//Price

                        // Notes come from the sixth line of each group, to which the client
                        // appends an underscore; replaceChar is applied with '_' before the value
                        // is escaped into the insert.
                        String Notes = ApplicationHelper.replaceChar(ApplicationHelper.cleanValue(itempack[i + 5]), '_');

                        // A zero material id, quantity or price rejects the whole batch; by this
                        // point the header and earlier items have already been written on the open
                        // transaction.
                        if (RawMaterialID == 0) {
                            throw new ValidationException(ApplicationHelper.translate(user, "" + user.getModuleName() + " ID not given"));
                        }
                        if (QtyPurchased == 0 || UnitPrice == 0) {
                            throw new ValidationException("Either Qty Purchased or Unit Cost Price not provided for  " + user.getModuleName() + "  ID: " + RawMaterialID);
                        }

                        // Summed from the parsed items in the transaction currency; this total,
                        // not the client's SupplierPurchase, is stored as PurchaseAmount and
                        // drives the journal amounts.
                        TotalAmount += (QtyPurchased * UnitPrice);
                        // StockID is written as 0 here and set at the end of the iteration, once
                        // the warehouse stock row has been found or created.
                        db.execute("INSERT INTO "
                                + "`stockintakes_rawm`"
                                + " (`ID` ,`BatchID`,`RawMaterialID` ,`StockID` ,`Notes`,`Qty` ,`UnitCostPrice` "
                                + ")VALUES ("
                                + "seq_next_val('stockintakes_rawm') ,"
                                + "'" + BatchID + "',"
                                + "'" + RawMaterialID + "', "
                                + "" + 0 + ", "
                                + "'" + ApplicationHelper.escapeSql(Notes) + "',"
                                + "" + QtyPurchased + ", "
                                + "" + UnitPrice + " "
                                + ")");

                        // detailID becomes LastSID on the stock row and the key for the StockID
                        // update.
                        detailID = db.getLastInsertId();
                        SNO += 1;

                        // The default price is stored converted by ToGCRate; for example, unit
                        // price 5 at rate 2 is saved as 10. The client divides it back by the
                        // current rate when the material is picked again.
                        if (UpdateMaterial == 1) {
                            db.execute("update `rawmaterials` "
                                    + "set `Price`='" + (UnitPrice * ToGCRate) + "' "
                                    + " where `ID`=" + RawMaterialID + "");

                        }

                        // Only the first row returned for this material and warehouse is used.
                        RSR = db.query("select "
                                + "`ID` ,`UnitCostPrice`,`ToGCRate`,`UnitsInStock`,`Currency` "
                                + "from `stocks_rawm` "
                                + "where `RID`=" + RawMaterialID + " and `WID`=" + WareHouseID + "");

                        // Separates "no stock row yet", handled by the insert in the catch block,
                        // from a failure after the row was found, which is rethrown.
                        boolean stockFound = false;
                        try {
                            RSR.next();
                            // A blank ID is turned into an exception so that, like any failure
                            // before stockFound is set, control reaches the insert in the catch
                            // block.
                            if (ApplicationHelper.isBlank(RSR.getString("ID"))) {
                                throw new ValidationException("");
                            }

                            StockID = RSR.getInt("ID");
                            stockFound = true;
                            // Adds the intake to the quantity and overwrites cost, currency, rate,
                            // last detail, date and supplier with this intake's values; the
                            // valuation switch below may then replace the cost.
                            db.execute("UPDATE "
                                    + "`stocks_rawm` "
                                    + "SET `UnitsInStock` = `UnitsInStock`+" + QtyPurchased + ","
                                    + "`UnitCostPrice` = " + UnitPrice + ","
                                    + "`Currency` = '" + CurrencyID + "',"
                                    + "`ToGCRate` = " + ToGCRate + ","
                                    + "`LastSID` = " + detailID + ","
                                    + "`LastStockDate` = '" + DatePurchased + "',"
                                    + "`SupplierID` = " + SupplierID + " "
                                    + " WHERE `ID` =" + StockID + " ");

                            //Update Unit buying price AS PER STOCK COSTING VALUATION METHOD
                            if (RSR.getDouble("UnitsInStock") > 0) {
                                // Uses RSR values read before the update above, so it sees the
                                // stock as it was before this intake, and runs only when that
                                // stock was positive. An empty or negative stock, or any method
                                // value other than 1 or 2, keeps this intake's cost.
                                switch (user.getIntSetting("StockCostValuationMethod")) {
                                    case 1://average unit cost
                                        // Each cost is converted with its own rate, weighted by
                                        // quantity, then divided by the new rate, so the result
                                        // matches the Currency and ToGCRate just written. Example:
                                        // 10 units at 4 and 30 units at 5, both at rate 2, give
                                        // (80 + 300) / 40 / 2 = 4.75.
                                        final double AverageCost = (((RSR.getDouble("UnitCostPrice") * RSR.getDouble("ToGCRate")) * RSR.getDouble("UnitsInStock")) + ((UnitPrice * ToGCRate) * QtyPurchased)) / (RSR.getDouble("UnitsInStock") + QtyPurchased) / ToGCRate;
                                        db.execute("UPDATE "
                                                + "`stocks_rawm` "
                                                + "SET `UnitCostPrice` = " + AverageCost + ""
                                                + " WHERE `ID` =" + StockID + " ");

                                        break;
                                    case 2://keep the existing cost price
                                        // Restores the previous cost with its currency and rate,
                                        // so only the quantity, last detail, date and supplier
                                        // change.
                                        db.execute("UPDATE "
                                                + "`stocks_rawm` "
                                                + "SET `UnitCostPrice` = " + RSR.getDouble("UnitCostPrice") + ""
                                                + ",`Currency` = '" + RSR.getInt("Currency") + "'"
                                                + ",`ToGCRate` = " + RSR.getFloat("ToGCRate") + ""
                                                + " WHERE `ID` =" + StockID + " ");
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            // Once the row was found, a failure while updating it propagates
                            // instead of creating a second stock row.
                            if (stockFound) {
                                throw e;
                            }

                            // A new stock row starts with this intake's quantity and cost; ID is
                            // given as NULL and the key is read back with getLastGeneratedId.
                            db.execute("INSERT INTO `stocks_rawm` ("
                                    + " `ID` , "
                                    + "`RID` , "
                                    + "`WID` , "
                                    + "`UnitsInStock` , "
                                    + "`UnitCostPrice` , "
                                    + "`Currency` , "
                                    + "`ToGCRate` , "
                                    + "`LastSID` , "
                                    + "`LastStockDate` , "
                                    + "`SupplierID` "
                                    + ") VALUES ("
                                    + " NULL , "
                                    + "'" + RawMaterialID + "', "
                                    + "'" + WareHouseID + "', "
                                    + "" + QtyPurchased + ", "
                                    + "" + UnitPrice + ", "
                                    + "'" + CurrencyID + "', "
                                    + "" + ToGCRate + ", "
                                    + "" + detailID + ", "
                                    + "'" + DatePurchased + "', "
                                    + "'" + SupplierID + "' "
                                    + " )");

                            StockID = db.getLastGeneratedId();

                        }

                        // Links the detail row to its stock row, whichever branch supplied
                        // StockID.
                        db.execute("UPDATE "
                                + "`stockintakes_rawm` "
                                + "SET `StockID` = " + StockID + " "
                                + "WHERE `ID` =" + detailID + "  ");

                        // Closed on each iteration because RSR is reassigned for the next item.
                        RSR.close();
                    }

                    // With exactly one item, RawMaterialID still holds that item's id after the
                    // loop. Its name, in parentheses, is appended to the journal remarks, voucher
                    // purpose, activity log, notification and user message.
                    if (SNO == 1) {
                        final QueryResult newmaterialresult = db.query("select `Name` from `rawmaterials`  where `ID`=" + RawMaterialID + "");
                        newmaterialresult.next();
                        iremarks = " (" + newmaterialresult.getString("Name") + ")";
                    }
                    // Runs for every registration and stamps the UTC date, not DatePurchased.
                    db.execute("UPDATE "
                            + "`suppliers` "
                            + "SET `LastTransDate` = UTC_DATE() "
                            + "WHERE `ID` =" + SupplierID + "  ");

                    // Record this transaction to the accounting books
                    if (SGLAM > 0) {
                        // Must be set before createSplitJournalEntry, which receives this request.
                        request.setAttribute("DiC_45_Man", SGLAM);
                    }
                    // Passes BatchID, 45 and two amounts, the net purchase and the tax, each
                    // converted by ToGCRate. Example: items totalling 180 with WHTax 10 at rate 2
                    // post 340 and 20.
                    AccountingUtil.createSplitJournalEntry(request, db, user, BatchID, 45, (TotalAmount - WHTax) * ToGCRate, WHTax * ToGCRate, DatePurchased, ApplicationHelper.translateLabel(user, user.getModuleName()) + " " + user.getReferenceLabel() + " with BatchID:" + BatchID + " ref no:" + BatchRefNo);
                    // JournalID and VoucherID stay "0" when no supplier journal or voucher is
                    // written, and are stored on the header as such.
                    String JournalID = "0";
                    //Create Credit for goods purchased
                    String VoucherID = "0";

                    boolean txnStatus = false;
                    // With no item lines TotalAmount stays 0, and no supplier journal is written.
                    if (TotalAmount > 0) {
                        // The journal servlet is driven entirely through request attributes.
                        // Amount is the net purchase (TotalAmount − WHTax), not converted by
                        // ToGCRate, and TransactionCommit is set to false before the call.
                        request.setAttribute("ign_pre_called_amodule", true);
                        request.setAttribute("Amount", (TotalAmount - WHTax));
                        request.setAttribute("Remarks", "Goods Purchased in Association with " + user.getModuleName() + " " + user.getReferenceLabel() + " Batch/Ref-No:" + BatchRefNo + "" + iremarks);
                        request.setAttribute("Type", "1");
                        request.setAttribute("Date", ApplicationHelper.toDateValue(user.timeZone, DatePurchased, ""));
                        request.setAttribute("TransactionCommit", false);

                        ApplicationHelper.logDebug(user, "calling Credit journal");
                        // The called servlet writes into a separate BufferedResponse instead of
                        // the client's response; its outcome is read back from the
                        // TransactionSuccess and NewSuppJournalID attributes.
                        invokeServletQuietly(request, new BufferedResponse(), db, user, "/Supp_JournalWrite.jsp", SupplierJournalWriteServlet.class);

                        txnStatus = ApplicationHelper.toBoolean(request.getAttribute("TransactionSuccess"));
                        // A failure aborts the whole registration with the user's last error,
                        // before finishTransaction is reached.
                        if (!txnStatus) {
                            throw new ValidationException("Transfered Execution Failed -- " + user.getLastError() + "");
                        }
                        JournalID = request.getAttribute("NewSuppJournalID").toString();
                        ApplicationHelper.logDebug(user, "Transaction Status:" + txnStatus);
                    }

                    // The voucher needs all three conditions: the form checkbox set to 1, a
                    // positive amount paid, and privilege 157. Attributes set for the journal call
                    // remain on the request. Amount, Date and TransactionCommit are overwritten
                    // below, while Remarks and Type keep the journal's values.
                    if (ApplicationHelper.getIntValue(request, "WritePaymentVoucher") == 1 && SupplierAmount > 0 && user.hasPrivilege(157)) {
                        //Create Voucher
                        request.setAttribute("ReceiverType", "0");
                        // Amount is SupplierAmount exactly as entered, not converted by ToGCRate.
                        request.setAttribute("Amount", SupplierAmount);
                        request.setAttribute("Receiver", "" + user.getSupplierLabel() + " ID:" + SupplierID + "");
                        request.setAttribute("PaymentMadeBy", "" + user.getUserName() + "");
                        request.setAttribute("PaymentApprovedBy", "" + user.getUserName() + "");
                        request.setAttribute("PatchSeconds", "true");
                        request.setAttribute("Purpose", ApplicationHelper.translateLabel(user, "Money paid for " + user.getModuleName() + " " + user.getReferenceLabel() + " Batch/Ref-No") + ":" + BatchRefNo + iremarks);
                        request.setAttribute("Date", ApplicationHelper.toDateValue(user.timeZone, DatePurchased, ""));
                        request.setAttribute("TransactionCommit", false);

                        // Follows the journal call's pattern, reading TransactionSuccess and
                        // NewPVoucherID back from the request.
                        invokeServletQuietly(request, new BufferedResponse(), db, user, "/PVoucher_Write.jsp", PVoucherWriteServlet.class);
                        txnStatus = ApplicationHelper.toBoolean(request.getAttribute("TransactionSuccess"));
                        if (!txnStatus) {
                            throw new ValidationException(ApplicationHelper.translate(user, "Transfered execution for Payment Voucher failed -- " + user.getLastError() + ""));
                        }
                        VoucherID = request.getAttribute("NewPVoucherID").toString();

                        ApplicationHelper.logDebug(user, "Transaction Status:" + txnStatus);

                    }

                    // Set to true only after both in-process calls, just before the header update
                    // and finishTransaction.
                    request.setAttribute("TransactionCommit", true);

                    // Completes the header: PurchaseAmount is the server-side item total, and
                    // PaidAmount is SupplierAmount even when no voucher was written.
                    db.execute("UPDATE "
                            + "`stockintakes_rawm_b` "
                            + "SET  `PurchaseAmount` = '" + TotalAmount + "'"
                            + " ,`WHTax` = '" + WHTax + "'"
                            + " ,`PaidAmount` = '" + SupplierAmount + "'"
                            + " ,`JournalID` = '" + JournalID + "'"
                            + " ,`PVoucherID` = '" + VoucherID + "'"
                            + " WHERE `ID_` =" + BatchID + "  ");
                    // finishTransaction receives the request with TransactionCommit true;
                    // db.isSuccessful is then checked, and a failure becomes a ValidationException
                    // carrying the database error message.
                    ApplicationHelper.finishTransaction(request, db, user);

                    if (!db.isSuccessful()) {
                        throw new ValidationException(db.getErrorMessage());
                    }
                    // The activity log, notification 26 and user message all run only after the
                    // database reported success, and all three use the same text.
                    ApplicationHelper.logActivity(
                            request,
                            user,
                            db,
                            ApplicationHelper.translateLabel(user, "Registered") + " "
                            + ApplicationHelper.translateLabel(user, user.getModuleName()) + " "
                            + user.getReferenceLabel() + " "
                            + ApplicationHelper.translateLabel(user, "with") + " "
                            + ApplicationHelper.translateLabel(user, "Batch/Ref No") + ": "
                            + BatchRefNo + "" + iremarks);

                    ApplicationHelper.notifyUsers(
                            user, db, 26,
                            ApplicationHelper.translateLabel(user, "Registered") + " "
                            + ApplicationHelper.translateLabel(user, user.getModuleName()) + " "
                            + user.getReferenceLabel() + " "
                            + ApplicationHelper.translateLabel(user, "with") + " "
                            + ApplicationHelper.translateLabel(user, "Batch/Ref-No") + ":"
                            + BatchRefNo + "" + iremarks);

                    user.recordMessage("Registered " + user.getModuleName() + " " + user.getReferenceLabel() + " with Batch/Ref No:" + BatchRefNo + "" + iremarks);

                    // The reply element carries BatchRefNo, a tdesc of "<module>-Intakes - <ref>"
                    // and val holding BatchID; item and supplier balances are appended after it.
                    NewTransactionID.append("<TransactionID ");
                    NewTransactionID.append("BatchRefNo=\"" + BatchRefNo + "\" ");
                    NewTransactionID.append("" + "tdesc=\"" + user.getModuleName() + "-" + "Intakes" + " - " + BatchRefNo + "\" ");
                    NewTransactionID.append("" + "val=\"" + BatchID + "\" ");
                    NewTransactionID.append(" />");
                    ApplicationHelper.appendItemBalances(db, user, request, NewTransactionID);
                    ApplicationHelper.appendSupplierBalances(db, user, request, NewTransactionID);

                } catch (SQLException e) {

                    // SQL errors are logged with this servlet's info string; any other exception,
                    // including every ValidationException above, becomes the user's error message.
                    // Either way, processing continues to appendReply.
                    ApplicationHelper.logError(db.getConnection(), e, user, getServletInfo());
                } catch (Exception e) {
                    user.setErrorMessage(e.getMessage());
                }

                // Runs for every mode 4 or 5 request, whether or not the registration succeeded.
                ApplicationHelper.appendReply(buffer, user, NewTransactionID.toString());

                break;

            default:
                // Opens the form with name/value pairs. rpMode 4 routes the submit to the
                // registration branch, and the validator, reset and print handlers name client
                // functions defined in renderScripts.
                ApplicationHelper.writeFormOpen(buffer, user, prefix, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + prefix + ".resetform", "action", "RawM_StockIntakeReg.jsp", "validator", "pU.ps." + prefix + ".Validate", "printpophandler", "pU.ps." + prefix + ".callprint"});

                // Both layouts emit the same fields and pickers, arranged either as accordion
                // panels or as two columns, so the submitted parameters do not depend on
                // user.showAccordion.
                if (user.showAccordion) {

                    ApplicationHelper.appendHtml(buffer, "<div class=\"panel-group\" id=\"" + prefix + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + prefix + "headingOne\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + prefix + "accordion\" href=\"#" + prefix + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + prefix + "collapseOne\">"
                            + "          " + ApplicationHelper.translate(user, "Supply Info") + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + prefix + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + prefix + "headingOne\">"
                            + "<div class=\"panel-body\">"
                            + exemptLabelHtml);

                    // The Supply Info panel: date and supplier first, then reference, remarks and
                    // warehouse.
                    renderSupplierFields(request, buffer, user, db, prefix);
                    renderBatchFields(request, buffer, user, db, prefix);

                    ApplicationHelper.appendHtml(buffer, "</div>"
                            + "    </div>"
                            + "</div>"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + prefix + "headingTwo\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + prefix + "accordion\" href=\"#" + prefix + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + prefix + "collapseTwo\">"
                            + "          " + ApplicationHelper.translate(user, "Items in cart") + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + prefix + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + prefix + "headingTwo\">"
                            + "<div class=\"panel-body\">"
                            + exemptLabelHtml);

                    // The items panel holds the cart table, followed by the barcode search, CSV
                    // loader and price-update checkbox.
                    renderSalesItemsTable(request, buffer, user, db, prefix);
                    ApplicationHelper.appendHtml(buffer, "<hr class=\"clear\" width=\"100%\"/>");
                    renderItemSearch(request, buffer, user, db, prefix);

                    ApplicationHelper.appendHtml(buffer, "</div>"
                            + "    </div>"
                            + "</div>"
                            + "<div class=\"panel panel-default\" >"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + prefix + "headingThree\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + prefix + "accordion\" href=\"#" + prefix + "collapseThree\" aria-expanded=\"false\" aria-controls=\"" + prefix + "collapseThree\">"
                            + "          " + ApplicationHelper.translate(user, "Totals and Payment Info") + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + prefix + "collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + prefix + "headingThree\">"
                            + "<div class=\"panel-body padding-lr-20\">"
                            + exemptLabelHtml);

                    renderTotalsPayment(request, buffer, user, db, prefix);
                    // The same three numbers appear in the supplier picker's popupextrahint built
                    // by renderSupplierFields, and 14 appears again in the bank account picker
                    // hint.
                    AccountingUtil.writeAccountPickers(buffer, user, db, prefix, 45, 13, 14);

                    ApplicationHelper.appendHtml(buffer, "</div>"
                            + "    </div>"
                            + "</div>"
                            + "</div>");

                } else {

                    //== Left Column
                    ApplicationHelper.appendHtml(buffer, "<div class=\"col-sm-6\" >");

                    renderSupplierFields(request, buffer, user, db, prefix);
                    ApplicationHelper.appendHtml(buffer, "</div>");
                    //== Right Column
                    ApplicationHelper.appendHtml(buffer, "<div class=\"col-sm-6\" >");

                    renderBatchFields(request, buffer, user, db, prefix);
                    ApplicationHelper.appendHtml(buffer, "</div>");
                    ApplicationHelper.appendHtml(buffer, "<hr class=\"clear\" width=\"100%\"/>");
                    //== Items
                    renderSalesItemsTable(request, buffer, user, db, prefix);
                    ApplicationHelper.appendHtml(buffer, "<hr class=\"clear\" width=\"100%\"/>");
                    //=== Figures And item Entry ======
                    ApplicationHelper.appendHtml(buffer, "<div class=\"col-sm-6 padding-lr-20\" >");
                    // In this layout the totals sit to the left of the item search, the reverse of
                    // the accordion order.
                    renderTotalsPayment(request, buffer, user, db, prefix);
                    ApplicationHelper.appendHtml(buffer, "</div>");
                    //=== Second Column =================
                    ApplicationHelper.appendHtml(buffer, "<div class=\"col-sm-6 padding-lr-20\" >");

                    renderItemSearch(request, buffer, user, db, prefix);
                    ApplicationHelper.appendHtml(buffer, "</div>");
                    AccountingUtil.writeAccountPickers(buffer, user, db, prefix, 45, 13, 14);

                }
                // Must follow all the markup, because the script immediately attaches a listener
                // to the CSV input by id and appends the first cart row to the SalesItems table.
                renderScripts(request, buffer, user, db, prefix);

                ApplicationHelper.appendFormInit(buffer, user, prefix);

                break;
        }

        // The shared exit for every branch; the title is the translated "Register" followed by the
        // module name and reference label.
        ApplicationHelper.renderPage(request, response, db, user, ApplicationHelper.translate(user, "Register") + " " + user.getModuleName() + " " + user.getReferenceLabel(), buffer, rpMode);
    }

    // Builds the quick-add section. Pressing Enter in the search box, or clicking the + button,
    // calls selectsearchstockid with the box and the quantity field, and the scan icon calls
    // scanbrowser on the box. The quantity starts at "1" when the BarcodeScanner setting is 1 and
    // empty otherwise, the same rule the script applies after each add.
    protected void renderItemSearch(
            final HttpServletRequest request,
            final StringBuilder buffer,
            final UserSession user,
            final DbConnection db,
            final String prefix) {

        ApplicationHelper.appendSection(
                buffer,
                user,
                ApplicationHelper.translate(user, "Barcode") + " / " + user.getModuleName() + "-ID",
                "<div class=\"input-group\" >"
                        + "     <input size=\"6\"  type=\"text\" id=\"" + prefix + "SearchStockID\"   onkeypress=\"doonenter(event,function(){pU.ps." + prefix + ".selectsearchstockid($$('" + prefix + "SearchStockID'),$$('" + prefix + "Qtyf')); return false;})\" />"
                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + prefix + "SearchStockID')\"/>"
                        + "     " + ApplicationHelper.translate(user, "Qty") + ": <input size=\"5\"  type=\"text\" id=\"" + prefix + "Qtyf\" value=\"" + (user.getIntSetting("BarcodeScanner") == 1 ? "1" : "") + "\" class=\"numeric\"  />"
                        + "<input type=\"button\"   value=\"+\" title=\"" + ApplicationHelper.translate(user, "Add to cart") + "\"  onclick=\"pU.ps." + prefix + ".selectsearchstockid($$('" + prefix + "SearchStockID'),$$('" + prefix + "Qtyf')); return false;\"/>"
                        + "</div>"
        );

        // This wrapper id lets the script remove the whole CSV loader when the browser lacks File,
        // FileReader, FileList or Blob.
        ApplicationHelper.appendHtml(buffer, "<div id=\"" + prefix + "csvfileinputlabel\">");
        // The file is read as lines of "<id>,<qty>", parsed by loadstockfromproductidcsv in the
        // script.
        ApplicationHelper.appendHtml(buffer, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(user, "Load " + user.getModuleName() + "s from a CSV(" + user.getModuleName() + "-ID,Qty) file") + "</div>");
        ApplicationHelper.appendHtml(buffer, "<div class=\"form-group\"><input class=\"form-control\" type=\"file\" id=\"" + prefix + "csvfileinput\" />"
                + "</div>");
        ApplicationHelper.appendHtml(buffer, "</div>");

        // Checked by default when the price update mode is 0; it carries the values "1" and "0",
        // and only 1 makes the server update rawmaterials.Price.
        ApplicationHelper.appendCheckbox(buffer, user, "UpdateMaterial", "1", "0", user.getPriceUpdateMode() == 0, ApplicationHelper.translate(user, "Update default cost price for the") + " " + user.getModuleName() + "s", null);

    }

    // Renders the purchase date field and the supplier picker, info and list. The picker's id is
    // <prefix>SupplierID, which Validate reads to require a supplier, and its popupextrahint lists
    // the <prefix>j45, j13 and j14 pickers.
    protected void renderSupplierFields(
            final HttpServletRequest request,
            final StringBuilder buffer,
            final UserSession user,
            final DbConnection db,
            final String prefix) {

        ApplicationHelper.appendDateField(buffer, user, "DatePurchased", "", "", ApplicationHelper.translate(user, "Date Purchased"), true);
        ApplicationHelper.appendSupplierPicker(buffer, user, "supplierpicker", "SupplierID", ApplicationHelper.translate(user, user.getSupplierLabel()), new String[]{"id", prefix + "SupplierID", "popupextrahint", prefix + "j45:c1," + prefix + "j13:d1," + prefix + "j14:d1"});
        ApplicationHelper.appendSupplierInfo(buffer, user, prefix);
        ApplicationHelper.appendSupplierList(buffer, user, prefix);

    }

    // The reference input is limited to 25 characters and may be left blank for the server to
    // generate one; remarks are limited to 250 characters, and the warehouse picker supplies
    // WareHouseID.
    protected void renderBatchFields(
            final HttpServletRequest request,
            final StringBuilder buffer,
            final UserSession user,
            final DbConnection db,
            final String prefix) {

        ApplicationHelper.appendTextInputMaxLength(buffer, user, "BatchRefNo", "", ApplicationHelper.translate(user, "Reference-No( Batch, Invoice)"), prefix + "BatchRefNo", 25);
        ApplicationHelper.appendTextareaField(buffer, user, "ANotes", "", ApplicationHelper.translate(user, "Remarks"), null, false, new String[]{"maxlength", "250", "rows", "1", "id", prefix + "ANotes"});
        ApplicationHelper.writeWarehousePicker(buffer, user, db, prefix);

    }

    // Only the header is rendered here; rows are added by addcartrow in the script. Each row has
    // ten cells against eight header cells, the last two being the hidden material id and row
    // number. The script addresses cells by position: 3 for quantity, 4 for cost, 6 for line total
    // and 8 for material id.
    protected void renderSalesItemsTable(
            final HttpServletRequest request,
            final StringBuilder buffer,
            final UserSession user,
            final DbConnection db,
            final String prefix) {
        ApplicationHelper.appendHtml(buffer, "<div  class=\"scrolldiv table-responsive\">"
                + "       <table class=\"table table-condensed table-striped SalesItems\"  id=\"" + prefix + "SalesItems\"  >" + "       \t"
                + "<thead>"
                + "<tr>"
                + "<th>S/N</th>"
                + "<th>" + ApplicationHelper.translate(user, "Description") + "</th>"
                + "<th>" + user.getItemLabel() + "</th>"
                + "<th>" + ApplicationHelper.translate(user, "Qty") + "</th>"
                + "<th>" + ApplicationHelper.translate(user, "Cost Price") + "</th>  "
                + "<th class=\"hide\" >" + ApplicationHelper.translate(user, "Sell.Price") + "</th>  "
                + "<th>" + ApplicationHelper.translate(user, "Amount") + "</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
                + "</tbody>"
                + "</table>"
                + "</div>");
    }

    // The hidden Items (row count) and ItemsData (serialized cart) fields are filled by Validate
    // just before submit; SupplierPurchase is read-only, carries the id <prefix>Total, and is
    // written by calcTotal_Vat.
    protected void renderTotalsPayment(
            final HttpServletRequest request,
            final StringBuilder buffer,
            final UserSession user,
            final DbConnection db,
            final String prefix) {

        ApplicationHelper.appendHiddenInput(buffer, user, "Items", "", new String[]{"id", prefix + "Items"});
        ApplicationHelper.appendHiddenInput(buffer, user, "ItemsData", "", new String[]{"id", prefix + "ItemsData"});
        ApplicationHelper.appendHtml(buffer, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(user, "Value Of Goods Purchased") + "</div>");
        ApplicationHelper.appendHtml(buffer, "<div class=\"form-group\">");
        ApplicationHelper.appendCurrencyInput(buffer, user, "SupplierPurchase", "0", user.getCurrencySymbol(), true, prefix, new String[]{"id", prefix + "Total", "readonly", "readonly"});
        ApplicationHelper.appendHtml(buffer, "</div>");

        // When WHTaxEnabled is 0 the withholding-tax block is hidden rather than omitted, so WHTax
        // is still submitted with its default of 0.
        ApplicationHelper.appendHtml(buffer, "<div style=\"" + (user.getIntSetting("WHTaxEnabled") == 0 ? "display:none;" : "") + " \" >");
        ApplicationHelper.appendHtml(buffer, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(user, "WithHolding Tax") + "</div>");
        ApplicationHelper.appendHtml(buffer, "<div class=\"form-group\">");
        ApplicationHelper.appendCurrencyInput(buffer, user, "WHTax", "0", user.getCurrencySymbol(), false, prefix, new String[]{"id", prefix + "WHTax"});
        ApplicationHelper.appendHtml(buffer, "</div>");
        ApplicationHelper.appendHtml(buffer, "</div>");

        //=== Payment voucher
        if (user.hasPrivilege(157)) {
            // The checkbox only toggles the payment block's visibility; the server separately
            // requires the same privilege before writing a voucher.
            ApplicationHelper.appendCheckbox(buffer, user, "WritePaymentVoucher", "1", "", false, ApplicationHelper.translate(user, "Payment was made, write Payment-Voucher for the") + " " + user.getSupplierLabel(), "if(this.checked) $('#" + prefix + "paymentvoucherdiv').show(); else $('#" + prefix + "paymentvoucherdiv').hide();");
        }

        // Rendered even without the privilege, and hidden until the checkbox is ticked;
        // SupplierAmount inside it is therefore always submitted, defaulting to 0.
        ApplicationHelper.appendHtml(buffer, "<div id=\"" + prefix + "paymentvoucherdiv\" style=\" display:none\">");
        ApplicationHelper.appendHtml(buffer, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(user, "Amount Paid to " + user.getSupplierLabel() + "") + "</div>");
        ApplicationHelper.appendHtml(buffer, "<div class=\"form-group\">");

        ApplicationHelper.appendCurrencyInput(buffer, user, "SupplierAmount", "0", user.getCurrencySymbol(), false, prefix, new String[]{"id", prefix + "Paid"});
        ApplicationHelper.appendHtml(buffer, "</div>");
        //=== Payment mode
        ApplicationHelper.appendSection(buffer, user, ApplicationHelper.translate(user, "Mode of payment"),
                "<select  class=\"form-control\" id=\"" + prefix + "Mode\"  val=\"0\" name=\"Mode\" "
                + "onchange=\"if(this.value==0) $('#" + prefix + "BankInfo').hide(); else $('#" + prefix + "BankInfo').show().get(0).scrollIntoView();\" >"
                + "<option value=\"0\" selected=\" selected\">" + ApplicationHelper.translate(user, "Cash") + "</option>"
                + "<option value=\"1\">" + ApplicationHelper.translate(user, "Bank Transfer") + "</option>"
                + "<option value=\"2\">" + ApplicationHelper.translate(user, "Cheque") + "</option>"
                + "     </select>");

        // The bank fields are shown by the mode select for any non-cash choice.
        ApplicationHelper.appendHtml(buffer, "<div id=\"" + prefix + "BankInfo\" style=\"display:none;\">");
        ApplicationHelper.appendPickerInput(buffer, user, "bankaccountpicker", "BankAccID", ApplicationHelper.translate(user, "Source Bank Account"), new String[]{"id", prefix + "BankAccID", "popupextrahint", prefix + "j14:c1"});
        ApplicationHelper.appendTextInput(buffer, user, "BankInfo", "", ApplicationHelper.translate(user, "Transaction Info / Cheque No."), 100);
        ApplicationHelper.appendHtml(buffer, "</div>");

        // The fund account picker and the closing tag below still belong to the hidden payment
        // block; "24" and "41" are passed as given.
        ApplicationHelper.appendAccountPicker(buffer, user, db, prefix, ApplicationHelper.translate(user, "Fund"), "24", "41");
        ApplicationHelper.appendHtml(buffer, "</div>");

    }

    // Emits one script block that defines the client behaviour on pU.ps.<prefix>. addcartrow
    // appends a blank row. Picking a material (updatecart) or entering an id or barcode
    // (selectsearchstockiddata) fills the active row. editQtyPrice recomputes the row total and
    // calls calcTotal_Vat, which sums column 6 into Total and then calls addcartrow; that adds a
    // row only when the last row already has a material id. sortcartitem renumbers the rows and
    // makes the last one active.
    protected void renderScripts(HttpServletRequest request, final StringBuilder buffer, final UserSession user, final DbConnection db, final String prefix) {

        // An entered id or barcode is passed through filterAlphaNumeric and uppercased. If a row
        // with mid or barcode R_<value> already exists, the quantity is added to it. Otherwise the
        // active row is filled from the loaded popup list, or failing that from RawM_PopJS.jsp
        // with rpMode=2, and a new row is appended. CSV loading sends each "id,qty" line down the
        // same path, skipping lines with empty or non-positive values and ignoring per-line
        // errors.
        ApplicationHelper.appendHtml(buffer, "<script type=\"text/javascript\">");
        // Validate skips rows whose material cell is empty, then writes for each item its id,
        // multiplier, quantity, cost, selling price, and notes plus "_", with a newline between
        // lines and between items. For example, item 17 bought as 3 boxes of 12 at 60 with notes x
        // yields "17\n12\n3\n60\n<sell>\nx_". An empty cart raises an alert and blocks submission;
        // otherwise a confirm dialog showing the total and supplier must be accepted.
        ApplicationHelper.appendHtml(buffer, "if(!pU[\"rawmaterialpicker\"])        {        pU.create_rawmaterialpicker();\n" 
                + "        }  pU.ps." + prefix + ".focusneeder=function(){"
                + "  if(!pU.AppClientMobile && $$('" + prefix + "SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('" + prefix + "SearchStockID').focus();\n"
                + "};\n"
                + "  pU.ps." + prefix + ".focusneeder2=function(){"
                + " pU.ps." + prefix + ".focusneeder();\n"
                + "};\n"
                + "    window.onfocus = function () { \n"
                + "      if(pU.ps." + prefix + ") pU.ps." + prefix + ".focusneeder();\n"
                + "      };\n"
                + "   pU.ps." + prefix + ".readSingleFile=function(evt) {\n"
                + "    //Retrieve the first (and only!) File from the FileList object\n"
                + "    var f = evt.target.files[0]; \n"
                + "\tif (!f) {\n"
                + "        alert(\"Failed to load file\");\n"
                + "    } "
                + "else \n"
                + "   {\n"
                + "      var r = new FileReader();\n"
                + "      r.onload = function(e) { \n"
                + "\t      var contents = e.target.result;\n"
                + "pU.ps." + prefix + ".loadstockfromproductidcsv(contents);\n"
                + "      }\n"
                + "     r.readAsText(f);\n"
                + "    } \n"
                + "  }\n"
                + "// Check for the various File API support.\n"
                + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"
                + "\t    document.getElementById('" + prefix + "csvfileinput').addEventListener('change', pU.ps." + prefix + ".readSingleFile, false);\n"
                + "} else {\n"
                + "$('#" + prefix + "csvfileinputlabel').remove();"
                + "};\n"
                + "pU.ps." + prefix + ".activerow=null;\n"
                + " pU.ps." + prefix + ".Validate=function()\n"
                + "{\n"
                + "\tif ($$$('" + prefix + "SupplierID')==\"\" ) {alert('Select The   " + user.getSupplierLabel() + "\\'s ID by clicking on the select button');return false;}\n"
                + "\t\n"
                + "\tvar items=  $(\"#" + prefix + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=items.length;\n"
                + "\tvar itemsdata=\"\";\n"
                + "\tvar i=1;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                + "\t{\n"
                + "\t\tvar sitem=$(items[i]).children();\n"
                + "      if(sitem[8].innerHTML=='') continue;\n"
                + "\n"
                + "var qty_m=1;"
                + " try{qty_m=1*$(sitem[3]).children().eq(1).children().eq(0).val() ;}catch(exception){}"
                + " if(qty_m==0) qty_m=1;"
                + "\n"
                + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                + "\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + qty_m+\"\\n\";"
                + "\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";\n"
                + "\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";"
                + "\t}\n"
                + "$$('" + prefix + "Items').value=(len-1);"
                + "$$('" + prefix + "ItemsData').value=itemsdata;"
                + "if(itemsdata=='') {alert('" + ApplicationHelper.translate(user, "the cart is empty") + "'); return false;}"
                + "   var " + prefix + "labela='a " + user.getModuleName() + " Intake';\n"
                + "\tif(!confirm('About to execute '+" + prefix + "labela+' Transaction of Amount: '+getcomboattr($$('" + prefix + "CurrencyID'),'valuesymbol')+' '+$$$('" + prefix + "Total')"
                + "+'\\n from Supplier:\\n ID: '" + "+$$$('" + prefix + "SupplierID')+'\\n'"
                + "+$('#" + prefix + "supplierinfo').text()+'\\n SHOULD I CONTINUE ?'"
                + ")) return false;\n"
                + " return true;"
                + "\t\n"
                + "}\n"
                + " pU.ps." + prefix + ".callprint=function(BatchID,tdesc)\n"
                + "{\n"
                + "\tif(!pU.isbhtml) pU.load_atag_url(\"RawM_StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
                + "}\n"
                + " pU.ps." + prefix + ".editQtyPrice=function(ele)\n"
                + "{\n"
                + " var actrowc=$(ele).parent().parent().children('td');\n"
                + " var tqty=filter($(actrowc[3]).children().eq(0).val());"
                + " var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}"
                + " if(isNaN(qty_m)) qty_m=0;"
                + " if(qty_m!=0){"
                + "if( !$(actrowc[4]).children().eq(0).hasClass('priceedited'))  $(actrowc[4]).children().eq(0).val(format(qty_m*filter($(actrowc[4]).children().eq(0).attr('initval'))));"
                + "}\n"
                + "   actrowc[6].innerHTML= getcomboattr($$('" + prefix + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n"
                + "\tpU.ps." + prefix + ".calcTotal_Vat(true);\n"
                + "}\n"
                + "pU.ps." + prefix + ".showItemSelector=function(td)\n"
                + "{\n"
                + "pU.ps." + prefix + ".activerow=$(td).parent();"
                + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();"
                + "pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();"
                + "};\n"
                + " pU.ps." + prefix + ".loadstockfromproductidcsv=function(csvdata)"
                + "{\n"
                + "var   datarow=csvdata.split('\\n');\n"
                + "var  tlen=datarow.length;\n"
                + " var i=0;\n"
                + "for(i=0;i<tlen;i++)\n"
                + "{\n"
                + "   try{\n"
                + "if (datarow[i]=='') continue;"
                + "      var datac=datarow[i].split(',');\n"
                + "datac[0]=datac[0].replace(' ','');\n"
                + "datac[0]=datac[0].replace('\"','');\n"
                + "datac[1]=datac[1].replace(' ','');\n"
                + "datac[1]=datac[1].replace('\"','');\n"
                + "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>0) pU.ps." + prefix + ".selectsearchstockiddata(datac[0],datac[1]);\n"
                + "  }catch(exception){\n"
                + "   }\n"
                + "}\n"
                + "};\n"
                + " pU.ps." + prefix + ".selectsearchstockid=function(ele,qty)"
                + "{\n"
                + "var dat=filterAlphaNumeric(ele.value);\n"
                + "dat=dat.toUpperCase();"
                + " if(dat=='') {ele.focus();return;}"
                + "pU.ps." + prefix + ".selectsearchstockiddata(dat,qty.value);\n"
                + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                + "ele.value='';\n"
                + "ele.focus();\n"
                + "};\n"
                + " pU.ps." + prefix + ".selectsearchstockiddata=function(dat,qty)"
                + "{\n"
                + "var exists=$(\"tr[mid='R_\"+dat+\"']\",$('#" + prefix + "SalesItems'));"
                + "if(exists.length==0) "
                + "exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#" + prefix + "SalesItems'));"
                + "if(exists.length>0) "
                + "{"
                + "  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);"
                + "    qtyedito.val( (qtyedito.val()*1) + (qty*1) );"
                + " qtyedito.change();"
                + "} "
                + "else{"
                + "pU.ps." + prefix + ".activerow.children('td').eq(3).children().eq(0).val(qty);"
                + "  var item=$(\"tr[mid='R_\"+dat+\"']\",$('#rawmaterialpopcontents'));"
                + "if(item.length>0) "
                + "{"
                + "pU.ps." + prefix + ".updatecart(null,item);"
                + "} "
                + "else{"
                + "var itemrow=pU.ps." + prefix + ".activerow;"
                + "itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + ApplicationHelper.translate(user, "Loading") + "...\");"
                + "itemrow.children('td').eq(8).text(dat);\n"
                + "$.ajax({"
                + "    type: 'GET',"
                + "   dataType :'xml',"
                + "     url: 'RawM_PopJS.jsp?rpMode=2&BarcodeMID='+dat,"
                + "     success: function(data, textStatus)"
                + "{"
                + " var Result = data.getElementsByTagName('Result').item(0);"
                + "if(Result==null){ "
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + ApplicationHelper.translate(user, "No record found for Barcode or Material-ID") + ": \"+dat);"
                + "return;"
                + "}"
                + "itemrow.attr('mid','R_'+Result.getAttribute('ID'));\n"
                + "itemrow.attr('barcode','R_'+Result.getAttribute('Barcode'));\n"
                + "var actrowc=itemrow.children('td');\n"
                + "pU.ps." + prefix + ".showmeasurecscaled($(actrowc[3]).children().eq(1),Result.getAttribute('Measure'),Result.getAttribute('MeasureC'));\n"
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                + " actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
                + " $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getToGCRate('" + prefix + "')));//UnitCostPrice\n"
                + " $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"
                + " actrowc[8].innerHTML=Result.getAttribute('ID');//MaterialID\n"
                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                + "$(actrowc[3]).children().eq(0).change();\n"
                + "},"
                + "     error: function (XMLHttpRequest, textStatus) {"
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + ApplicationHelper.translate(user, "Barcode or MaterialID") + ": \"+dat+\" " + ApplicationHelper.translate(user, "Failed") + ":\"+textStatus);"
                + "  }"
                + "   });"
                + "pU.ps." + prefix + ".addcartrow(false);"
                + "} "
                + "} "
                + "}\n"
                + " pU.ps." + prefix + ".showmeasurecscaled=function(active_element,m,mc)\n"
                + "{\n"
                + "active_element.text(m);        "
                + "if(mc!=''){"
                + "var MeasureC=mc.split(',');\n"
                + "var  sele=\"<select style='max-width: 50px;' onchange='pU.ps." + prefix + ".editQtyPrice($(this).parent().prev())'><option value='1'>\"+m+\"</option>\";"
                + " var qtym=1;"
                + "for(i=0;i<MeasureC.length;i++)\n"
                + "{"
                + "var it=MeasureC[i].split('_');"
                + "qtym*=it[0];"
                + "sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;"
                + "}"
                + "sele+='<select>';"
                + "active_element.html(sele);"
                + "}"
                + "}\n"
                + " pU.ps." + prefix + ".updatecart=function(active_element,tr_)\n"
                + "{\n"
                + "var tr=$(tr_);"
                + "pU.ps." + prefix + ".activerow.attr('mid',tr.attr('mid'));\n"
                + "pU.ps." + prefix + ".activerow.attr('barcode',tr.attr('barcode'));\n"
                + "\t//update object\n"
                + " var actrowc=pU.ps." + prefix + ".activerow.children('td');\n"
                + " var datarowc=tr.children('td');\n"
                + "pU.ps." + prefix + ".showmeasurecscaled($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[5].innerHTML);\n"
                + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                + " var unitcprice=filter(datarowc[3].innerHTML)/getToGCRate('" + prefix + "');\n"
                + " if(unitcprice>0) $(actrowc[4]).children().eq(0).val(format(unitcprice));//UnitPrice\n"
                + " $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"
                + " actrowc[8].innerHTML=datarowc[0].innerHTML;//RawMaterialID\n"
                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                + ""
                + "pU.ps." + prefix + ".editQtyPrice($(actrowc[4]).children().eq(0));\n"
                + "actrowc=datarowc=null;\n"
                + "}\n"
                + " //alert('')\n"
                + " pU.ps." + prefix + ".addcartrow=function(fromblur)\n"
                + "{\n"
                + "\tvar len= $(\"#" + prefix + "SalesItems\").find(\"tr\").length;\n"
                + "var textval='1';\n"
                + "if(len>1) try{textval= $(\"#" + prefix + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n"
                + "if( textval!=''){"
                + "\t\n"
                + " var rowlen=0;"
                + " try{rowlen=1*$(\"#" + prefix + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
                + "   rowlen+=1;"
                + "\t\n"
                + "\t//construct object\n"
                + " var cartitemid='" + prefix + "item_'+rowlen;"
                + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                + " cartitem +='<td>'+len+'</td>';//S/N\n"
                + " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + prefix + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + prefix + ".updatecart\"/><span>" + ApplicationHelper.translate(user, "Click to select an item") + "</span></td>';//Description\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" errmsg=\"Enter the quantity purchased\" value=\"\" onchange=\"pU.ps." + prefix + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  \" errmsg=\"Enter the Unit Cost Price\" value=\"\" " + "" + " onchange=\"$(this).addClass(\\'priceedited\\');pU.ps." + prefix + ".editQtyPrice(this)\"/></td>';//UnitCostPrice\n"
                + " cartitem +='<td class=\"hide \" ><input class=\"inlineeditor  \" errmsg=\"Enter the Unit Selling Price\" value=\"\" onchange=\"$(this).addClass(\\'priceedited\\');\" /></td>';//UnitSellingPrice\n"
                + " cartitem +='<td></td>';//Total\n"
                + " cartitem +='<td><a  onclick=\"pU.ps." + prefix + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                + " cartitem +='<td class=\"hide\"></td>';//RawMaterialID\n"
                + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                + " cartitem +='</tr>';\t\n"
                + "\t//inject into table object\n"
                + "\t$(\"#" + prefix + "SalesItems\").append(cartitem);\n"
                + "cartitem=null;  \n"
                + " }\n"
                + "\tpU.ps." + prefix + ".sortcartitem();\n"
                + "       pU.ps." + prefix + ".focusneeder();\n"
                + "}\n"
                + " pU.ps." + prefix + ".calcTotal_Vat=function(fromblur)\n"
                + "{\n"
                + "\tvar obj= $(\"#" + prefix + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;"
                + " var Amount=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n"
                + "\t}\n"
                + "  $$('" + prefix + "Total').value=Amount;\n"
                + "$$('" + prefix + "Total').value=format($$$('" + prefix + "Total'));"
                + "pU.ps." + prefix + ".addcartrow(fromblur);"
                + "}\n"
                + " pU.ps." + prefix + ".deletecartitem=function(ind)\n"
                + "{\n"
                + "\t//delete item from table \n"
                + "\t$(\"#" + prefix + "item_\"+ind).remove();\n"
                + "\t\n"
                + "\tpU.ps." + prefix + ".calcTotal_Vat();\n"
                + "\treturn false;\n"
                + "\t\n"
                + "}\n"
                + " pU.ps." + prefix + ".resetform=function()\n"
                + "{\n"
                + "\t//alert('called');\n"
                + "\t$(\" .item\",$(\"#" + prefix + "SalesItems\")).remove();\n"
                + "   $$('" + prefix + "BatchRefNo').value='';\n"
                + "   $$('" + prefix + "ANotes').value='';\n"
                + "\t$$('" + prefix + "Total').value=\"\";\n"
                + "  $$('" + prefix + "Paid').value=\"0\";\n"
                + "pU.ps." + prefix + ".addcartrow();"
                + "}\n"
                + " pU.ps." + prefix + ".sortcartitem=function()\n"
                + "{\n"
                + "//get number of children in SaleItems\n"
                + "\tvar obj= $(\"#" + prefix + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                + "\t}\n"
                + "      pU.ps." + prefix + ".activerow=$(obj[len-1]);"
                + "}\n"
                + "pU.ps." + prefix + ".addcartrow();\n"
                + "\t\t\t\t  </script> \n");

    }

    // The returned name is also the identifier passed to logError in the registration branch.
    @Override
    public String getServletInfo() {
        return "RawM_StockIntakeReg";
    }

}
