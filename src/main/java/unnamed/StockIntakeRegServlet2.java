/*
 * Registers a stock purchase. With rpMode 4 or 5 it validates the posted supplier, warehouse, date
 * and amounts. Then, inside one database transaction, it inserts a batch row and one intake row
 * per cart item, adds each quantity to the product's stock row for the warehouse (creating the row
 * when absent), and posts a split journal entry. Through other servlets that get the same
 * connection, it also writes a supplier credit journal and an optional payment voucher, then
 * commits. Modes other than 1 to 5 render the entry form and an inline script that keeps the cart
 * table and serializes it into the hidden ItemsData field on submit; the posting loop and the
 * script's Validate function share one format of six newline-separated values per item. Failures
 * surface through the session error message after a rollback, and the body built by any branch
 * goes to writePage together with the mode.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** StockIntakeReg entry point */
@WebServlet(name = "StockIntakeReg",
        urlPatterns = {"/StockIntakeReg", "/StockIntakeReg.jsp"})
public class StockIntakeRegServlet2 extends ApplicationServlet
{
    // Runs the access checks, then branches on rpMode: 1 to 3 leave the body empty, 4 and 5 post a
    // purchase, and every other value renders the entry form.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) 
    {
        // Both access checks come first, ahead of any parameter parsing or database work in either
        // branch.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModuleAccess(request, session, db, "90", true);

        // scriptName prefixes every element id in the form and names the pU.ps object that the
        // inline script fills, so the server markup and the client functions must use the same
        // value.
        final String scriptName = ApplicationHelper.getScriptName(request);

        // builder collects the page body for every branch and is handed to writePage after the
        // switch.
        final StringBuilder builder = new StringBuilder();

        // The form built by the default branch posts rpMode 4 back to this servlet, which leads
        // into the posting branch.
        final int mode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (mode) {
            // Modes 1 to 3 add nothing, so writePage receives an empty builder for them.
            case 1:
            case 2:
            case 3:
                break;

            case 4:
            // Modes 4 and 5 share the posting path; nothing inside it tells them apart.
            case 5: {
                // When another module invokes this servlet and sets CalledFromAnotherModule to
                // true, settings loading is skipped; when the attribute is absent the flag stays
                // false and settings are loaded.
                boolean fromOtherModule = false;
                if (ApplicationHelper.isNotNull(request.getAttribute("CalledFromAnotherModule"))) {
                    fromOtherModule = ApplicationHelper.toBoolean(request.getAttribute("CalledFromAnotherModule"));
                }

                // txBuilder receives the TransactionID element only after a successful commit, so
                // after any earlier failure it stays empty and appendReply gets an empty string.
                final StringBuilder txBuilder = new StringBuilder();
                try {
                    if (!fromOtherModule) {
                        ApplicationHelper.loadSettings(request, db, session);
                    }

                    // The record-limit check on stockintakes_b runs before any input is parsed,
                    // and anything it raises lands in the catch blocks below.
                    ApplicationHelper.enforceRecordLimit2(db, session, "`stockintakes_b`",
                            ApplicationHelper.translate(session, "Stock Intake"));

                    // Only a numeric UpdateProduct is parsed; anything else, including an absent
                    // value, keeps 0, and only the value 1 later rewrites product prices.
                    int updateProduct = 0;
                    if (ApplicationHelper.isNumeric(ApplicationHelper.getParameter(request, "UpdateProduct"))) {
                        updateProduct = ApplicationHelper.parseIntParameter(request, "UpdateProduct");
                    }

                    // Supplier and warehouse IDs stay strings and are quoted into every query that
                    // uses them.
                    final String SupplierID = ApplicationHelper.getSafeParameter(request, "SupplierID");
                    final String WareHouseID = ApplicationHelper.getSafeParameter(request, "WareHouseID");
                    // DatePurchased may come back empty, and the future-date test below meets that
                    // value before the emptiness check further down does.
                    final String DatePurchased = ApplicationHelper.getDateIfPresent(request, session, "DatePurchased");

                    // SupplierAmount is the sum paid now, SupplierPurchase the read-only cart
                    // total computed by the client, and WHTax the withholding tax; all three are
                    // in the purchase currency chosen by Currency.
                    final int Currency = ApplicationHelper.parseIntParameter(request, "Currency");
                    final double SupplierAmount = ApplicationHelper.getDoubleParameter(request, "SupplierAmount");
                    final double SupplierPurchase = ApplicationHelper.getDoubleParameter(request, "SupplierPurchase");
                    final double WHTax = ApplicationHelper.parseDoubleParameter(request, "WHTax");
                    final String ANotes = ApplicationHelper.getSafeParameter(request, "ANotes");

                    //Do validation
                    //Reject a purchase date in the future
                    if (DateUtils.isBefore(ApplicationHelper.today(), DatePurchased)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Specified date is in the future"));
                    }

                    // ToGCRate converts a purchase-currency amount into the value stored on
                    // products and journals by multiplication; at a rate of 2.5 a unit cost of 10
                    // is stored as 25. It is a float, and that precision carries into every
                    // product written below.
                    final float ToGCRate = ApplicationHelper.getToGcRate(request, session, Currency);

                    // A blank reference is replaced by the current date in the session time zone
                    // as yyyyMMdd/, four random digits, a slash and the user ID. The generated
                    // value still goes through the uniqueness query below, so a clash is rejected
                    // rather than reused.
                    String BatchRefNo = ApplicationHelper.getSafeParameter(request, "BatchRefNo");

                    if (ApplicationHelper.isEmpty(BatchRefNo)) {
                        BatchRefNo = ApplicationHelper.formatNow(session.timeZone, "yyyyMMdd/")
                                + ApplicationHelper.randomDigits(4) + "/" + session.getUserId();
                    }

                    // Both totals grow by the same amount for each item; PurchaseAmount is stored
                    // on the batch row and REALPurcharsedAmount becomes TotalPaid for the
                    // journals.
                    double PurchaseAmount = 0, REALPurcharsedAmount = 0;

                    // Required header fields are checked in the order supplier, date, warehouse.
                    // The first missing one ends the request with its message, and nothing has
                    // been written at that point.
                    if (ApplicationHelper.isEmpty(SupplierID)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Supplier not selected"));
                    }

                    if (ApplicationHelper.isEmpty(DatePurchased)) {
                        throw new ValidationException(ApplicationHelper.translate(session,
                                "Date Purchased not provided"));
                    }

                    if (ApplicationHelper.isEmpty(WareHouseID)) {
                        throw new ValidationException(ApplicationHelper.translate(session,
                                "WareHouse not selected"));
                    }

                    //Check that the warehouse belongs to the user's location
                    if (!session.hasPermission(100)) {
                        // Users without permission 100 may only receive stock into a warehouse
                        // whose LocationID matches their session location.
                        QueryResult qr = db.query("select `LocationID` from `warehouses` where `ID`='" + WareHouseID + "'");
                        qr.next();
                        if (qr.getInt("LocationID") != session.getLocationId()) {
                            // The result is released on both exits: before the throw here, and
                            // after the comparison when the location matches.
                            qr.release();
                            throw new ValidationException(ApplicationHelper.translate(session, "Selected") + " "
                                    + ApplicationHelper.translate(session, session.getWarehouseLabel()) + " "
                                    + ApplicationHelper.translate(session, "is not in your") + " "
                                    + ApplicationHelper.translate(session, session.getLocationLabel()) + "");
                        }

                        qr.release();
                    }

                    //ensure the purchase does not push the supplier account over its credit limit
                    if (session.getIntSetting("EnforceSupplierCreditLimitation") == 1) {
                        // Runs only when the EnforceSupplierCreditLimitation setting is 1; an
                        // unknown supplier ID is rejected here with the supplier label and the ID.
                        QueryResult qr = db.query(" select `ID`,`SCurrentBal`,`CreditLimit` from `suppliers`  where  `ID`='" + SupplierID + "'");

                        // The row count is checked before next(), so a missing supplier produces
                        // its own message instead of a read from an empty result.
                        if (db.rowCount(qr) < 1) {
                            throw new ValidationException("" + session.getSupplierLabel() + " Account Not Found for ID:"
                                    + SupplierID);
                        }
                        qr.next();

                        final double creditLimit = qr.getDoubleValue("CreditLimit");
                        final double currentBalance = qr.getDoubleValue("SCurrentBal");
                        qr.release();

                        // The projected balance is the current balance plus the purchase, less
                        // withholding tax and less what is paid now. With purchase 1000, tax 50,
                        // paid 200 and balance 300 it is 1050, which fails against a limit of 1000
                        // and passes against 1100.
                        if (SupplierPurchase - WHTax - SupplierAmount + currentBalance > creditLimit) {
                            throw new ValidationException(
                                    ApplicationHelper.translate(session, "This transaction will exceed the")
                                    + " " + ApplicationHelper.translate(session, session.getSupplierLabel())
                                    + " " + ApplicationHelper.translate(session, "credit limit of") + ":"
                                    + session.getCurrencySymbol() + ApplicationHelper.formatDecimal(creditLimit, 2) + " "
                                    + ApplicationHelper.translate(session, "so cannot be proccessed"));
                        }
                    }
                    int GLAM = 0;

                    // The supplier is read again for its SGLAM value. This lookup runs whether or
                    // not the credit check did, so an unknown supplier is rejected here before the
                    // transaction starts.
                    QueryResult qr = db.query(" select `ID`,`SGLAM` from `suppliers`  where  `ID`='"
                            + SupplierID + "'");

                    if (qr.next()) {
                        GLAM = qr.getInt("SGLAM");
                        qr.release();
                    } else {
                        qr.release();
                        //supplier not valid
                        throw new ValidationException(ApplicationHelper.translate(session, session.getSupplierLabel())
                                + " " + ApplicationHelper.translate(session, "Account not found for") + " ID:" + SupplierID);
                    }

                    //Insert the new batch
                    //First check to see that the batch no has not been used before
                    qr = db.query("select `ID_` from `stockintakes_b` where `BatchRefNo`='" + BatchRefNo + "'");
                    // A reference already present on any batch is refused before beginTransaction,
                    // so a refused request leaves no rows behind.
                    if (qr.next()) {
                        qr.release();
                        throw new ValidationException(ApplicationHelper.translate(session, "Batch/Reference/Invoice No")
                                + ": " + BatchRefNo + " " + ApplicationHelper.translate(session, "has been used before, and cannot be reused again"));
                    }
                    qr.release();

                    // Every write from here to the commit belongs to one transaction. Any
                    // exception thrown after this point reaches a catch block that rolls it back,
                    // including failures reported back by the delegated journal and voucher
                    // servlets.
                    db.beginTransaction();

                    // The batch row is inserted first with the header fields only. PurchaseAmount,
                    // WHTax, PaidAmount, JournalID and PVoucherID are filled in by the update near
                    // the end, once the item total and the delegated record IDs are known. Empty
                    // remarks are stored as NULL.
                    db.execute("INSERT INTO `stockintakes_b` (`ID_` ,"
                            + "`BatchRefNo`,"
                            + "`isProduction`,"
                            + "`SupplierID` ,"
                            + "`WareHouseID` ,"
                            + "`DatePurchased` ,"
                            + "`Currency` ,"
                            + "`UserID` ,"
                            + "`ANotes` ,"
                            + "`DateRegistered` ,"
                            + "`DateRegistered_` ,"
                            + "`ToGCRate` "
                            + ")VALUES (seq_next_val('stockintakes_b') ,'" + BatchRefNo + "',"
                            + " 0, "
                            + " '" + SupplierID + "', "
                            + "'" + WareHouseID + "', "
                            + "'" + DatePurchased + "', "
                            + "'" + Currency + "', "
                            + "" + session.getUserId() + ", "
                            + ((ANotes.isEmpty()) ? "NULL," : "'" + ANotes + "', ")
                            + "UTC_TIMESTAMP() , "
                            + "UTC_TIMESTAMP() , "
                            + "'" + ToGCRate + "' "
                            + ")");

                    // lastSequenceId must be read right after the batch insert, because each item
                    // insert below also draws from a sequence and would change the last value.
                    final int BatchID = db.lastSequenceId();

                    String BatchIDs = null;

                    // Counts the items actually inserted; the single-item remark further down
                    // depends on it being exactly 1.
                    int totalPiieces = 0;

                    // These keep the most recent item, so that when the cart has one item the
                    // remarks can name the product and its notes.
                    String lastcartedproductname = "";

                    int lastcartedproductid = 0;

                    String lastcartedproductnotes = "";

                    //six lines per item: product id, measure multiplier, qty, cost price, selling price, notes
                    final String[] ItemsArray = ApplicationHelper.split("\n",
                            ApplicationHelper.decodeInput(ApplicationHelper.getParameter(request, "ItemsData")));
                    // Walks ItemsData in steps of six lines: product ID, measure multiplier,
                    // quantity in that measure, cost and selling price per measure, and notes, in
                    // the order the client Validate function writes them. A final group shorter
                    // than six lines makes the array access throw ArrayIndexOutOfBoundsException,
                    // which the generic catch turns into an error message and a rollback.
                    int MCounter = 0;
                    for (final int totalLen = ApplicationHelper.length(ItemsArray);
                            MCounter < totalLen; MCounter += 6) {

                        // A value that parses to 0 is rejected below with the message Product ID
                        // not given.
                        final int ProductID = ApplicationHelper.toInt(
                                ApplicationHelper.trimValue(ItemsArray[MCounter]));//ProductID
                        // The multiplier is the value of the measure select built by the client
                        // script, where each option is the running product of the product's
                        // MeasureC factors; for a MeasureC of 12_Dozen,10_Carton the options are
                        // 1, 12 and 120. A 0 becomes 1, so the price divisions below never divide
                        // by zero.
                        int Qty = ApplicationHelper.toInt(
                                ApplicationHelper.trimValue(ItemsArray[MCounter + 1]));//units per measure
                        if (Qty == 0) {
                            Qty = 1;
                        }

                        // Quantity and prices are rescaled together. 3 cartons of 120 units at a
                        // carton cost of 600 become 360 units at a unit cost of 5, so qtyf times
                        // CostPrice still equals the 1800 the user entered.
                        double qtyf = ApplicationHelper.toDouble(
                                ApplicationHelper.trimValue(ItemsArray[MCounter + 2]));//qty in the selected measure
                        qtyf *= Qty;//qty in base units

                        double CostPrice = ApplicationHelper.toDouble(
                                ApplicationHelper.trimValue(ItemsArray[MCounter + 3]));//CostPrice
                        // Dividing by the multiplier turns per-measure prices into per-base-unit
                        // prices, the unit that intake and stock rows store.
                        CostPrice /= Qty;//unit price

                        double SellingPrice = ApplicationHelper.toDouble(
                                ApplicationHelper.trimValue(ItemsArray[MCounter + 4]));//SellingPrice
                        SellingPrice /= Qty;//unit price

                        // The notes value arrives with the underscore that the client script
                        // appends after every notes entry.
                        String PNotes = ApplicationHelper.trimValue(ItemsArray[MCounter + 5]);
                        //replace the control characters, new line is the delimiter
                        PNotes = ApplicationHelper.replaceControlChars(PNotes, '_');

                        if (ProductID == 0) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Product ID not given"));
                        }

                        // Only an exact zero is refused; negative quantities pass and are inserted
                        // as given.
                        if (qtyf == 0) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Qty Purchased not provided for ProductID") + ""
                                    + ": " + ProductID);
                        }

                        // Both running totals stay in the purchase currency; conversion by
                        // ToGCRate happens only when the journal amounts are computed.
                        REALPurcharsedAmount += (qtyf * CostPrice);
                        PurchaseAmount += (qtyf * CostPrice);

                        // Each item row starts with StockID 0 and is pointed at its stock row once
                        // that row has been found or created further down. Notes go through
                        // escapeSql before quoting.
                        db.execute("INSERT INTO `stockintakes` (`ID` ,"
                                + "`BatchID`,"
                                + "`ProductID` ,"
                                + "`StockID` ,"
                                + "`Notes`,"
                                + "`Qty` ,"
                                + "`UnitCostPrice` ,"
                                + "`SellingPrice` "
                                + ")VALUES (seq_next_val('stockintakes') ,'" + BatchID + "',"
                                + "'" + ProductID + "', "
                                + "" + 0 + ", "
                                + "'" + ApplicationHelper.escapeSql(PNotes) + "',"
                                + "" + qtyf + ", "
                                + "" + CostPrice + ", "
                                + "" + SellingPrice + " "
                                + ")");

                        // Read before any other sequence insert. This ID is written to the stock
                        // row as LastSID and is the row that the later StockID update targets.
                        final int stockintakeID = db.lastSequenceId();
                        totalPiieces++;
                        //do stock engine work
                        if (updateProduct == 1) {
                            // Product defaults are stored converted: a unit selling price of 5 at
                            // rate 2.5 becomes Price 12.5. The client script divides these stored
                            // prices by getToGCRate when it fills a cart row, so the two sides
                            // convert in opposite directions.
                            db.execute("update `products` set `Price`='" + (SellingPrice * ToGCRate) + "' "
                                    + ",`CPrice`='" + (CostPrice * ToGCRate) + "' "
                                    + " where `ID`=" + ProductID);
                        }

                        // There is one stock row per product and warehouse pair. This result is
                        // read twice: first for its ID, then for the pre-update quantity, cost,
                        // rate and currency.
                        qr = db.query("select `ID`  ,`UnitCostPrice`,"
                                + "`ToGCRate`,`UnitsInStock`,"
                                + "`Currency` from `stocks` "
                                + "where `PID`="
                                + "" + ProductID + " "
                                + "and `WID`='" + WareHouseID + "'"
                        );

                        // stockFound separates a missing stock row, which the catch handles by
                        // inserting one, from failures after the row was found, which are rethrown
                        // so the outer catch rolls back.
                        int StockID;
                        boolean stockFound = false;
                        try {
                            //Update the warehouse stock
                            qr.next();//if no result will raise an exception 

                            // An empty ID is treated like no row: the ValidationException is
                            // caught below while stockFound is still false, so a new stock row is
                            // inserted.
                            if (ApplicationHelper.isEmpty(qr.getString("ID"))) {
                                throw new ValidationException("No record found");
                            }

                            StockID = qr.getInt("ID");
                            stockFound = true;

                            // Adds the base-unit quantity and overwrites prices, currency, rate,
                            // last intake, date and supplier with this purchase's values. The
                            // result set still holds the values read before this update, and the
                            // valuation step below relies on them.
                            db.execute("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+" + qtyf + ","
                                    + "`UnitCostPrice` = " + CostPrice + ","
                                    + "`SellingPrice` = " + SellingPrice + ","
                                    + "`Currency` = '" + Currency + "',"
                                    + "`ToGCRate` = " + ToGCRate + ","
                                    + "`LastSID` = " + stockintakeID + ","
                                    + "`LastStockDate` = '" + DatePurchased + "',"
                                    + "`SupplierID` = '" + SupplierID + "' "
                                    + " WHERE `ID` =" + StockID + " ");

                            /*If the units in stock are greater than zero
                             * then the cost price is set by the configured
                             * valuation method.
                             */
                            if (qr.getDoubleValue("UnitsInStock") > 0) {
                                // Adjusts the cost only when the stock held before this intake was
                                // positive; with zero or negative prior stock the purchase cost
                                // just written stands. A setting other than 1 or 2 also keeps it.
                                switch (session.getIntSetting("StockCostValuationMethod")) {
                                    default:
                                        break;

                                    case 1://weighted average
                                        // Weighted average in base currency, converted back with
                                        // the new rate. Example: 10 old units at cost 4 and rate 1
                                        // give 40, and 30 new units at cost 5 and rate 2 give 300.
                                        // That is 340 over 40 units, or 8.5, which divided by 2
                                        // gives 4.25, stored alongside the new currency and rate
                                        // written by the update above.
                                        final double UnitCostPrice
                                                = (//total old cost value
                                                        (qr.getDoubleValue("UnitCostPrice") * qr.getDoubleValue("ToGCRate") * qr.getDoubleValue("UnitsInStock"))
                                                        //new purchase value
                                                        + (CostPrice * ToGCRate * qtyf))
                                                / (qr.getDoubleValue("UnitsInStock") + qtyf)//total new qty
                                                / ToGCRate;//purchase currency value

                                        db.execute("UPDATE `stocks` SET "
                                                + "`UnitCostPrice` = " + UnitCostPrice + ""
                                                + " WHERE `ID` =" + StockID + " ");
                                        break;

                                    case 2://keep the earlier cost price
                                        // Restores the earlier cost, currency and rate read before
                                        // the update. This undoes those three fields of the update
                                        // while keeping the added quantity, supplier, date and
                                        // last intake.
                                        db.execute("UPDATE `stocks` SET "
                                                + "`UnitCostPrice` = " + qr.getDoubleValue("UnitCostPrice") + ""
                                                + ",`Currency` = '" + qr.getInt("Currency") + "'"
                                                + ",`ToGCRate` = " + qr.getFloatValue("ToGCRate") + ""
                                                + " WHERE `ID` =" + StockID + " ");
                                        break;
                                }
                            }

                        } catch (Exception e) {
                            // Only a missing stock row may fall through to the insert; anything
                            // that failed after the row was found is rethrown.
                            if (stockFound) {
                                throw e;
                            }
                            // Stock rows get their ID from the database on a NULL insert, so the
                            // new ID is read with lastInsertId rather than lastSequenceId.
                            db.execute("INSERT INTO `stocks` ("
                                    + " `ID` , `PID` , `WID` ,"
                                    + " `UnitsInStock` , `UnitCostPrice` ,"
                                    + " `SellingPrice` , `Currency` , `ToGCRate` ,"
                                    + " `LastSID` , `LastStockDate` , `SupplierID` "
                                    + ") VALUES ("
                                    + " NULL , '" + ProductID + "', "
                                    + "'" + WareHouseID + "', "
                                    + "" + qtyf + ", "
                                    + "" + CostPrice + ", "
                                    + "" + SellingPrice + ", "
                                    + "'" + Currency + "', "
                                    + "" + ToGCRate + ", "
                                    + "" + stockintakeID + ", "
                                    + "'" + DatePurchased + "', "
                                    + "'" + SupplierID + "' "
                                    + " )");
                            //This is a new product at this location
                            StockID = db.lastInsertId();

                            //copy the reorder level from the product
                            db.execute("update `stocks`,`products`"
                                    + " set `stocks`.`ReOderLevel`=`products`.`ReOderLevel`"
                                    + " where `stocks`.`PID`=`products`.`ID`"
                                    + " and `stocks`.`ID`=" + StockID);
                        }

                        //pass the stock id to the intake item
                        db.execute("UPDATE `stockintakes` SET `StockID` = " + StockID + " "
                                + "WHERE `ID` =" + stockintakeID + " ");

                        if (BatchIDs == null) {
                            BatchIDs = "" + stockintakeID;
                        } else {
                            BatchIDs += "," + stockintakeID;
                        }

                        lastcartedproductid = ProductID;

                        lastcartedproductnotes = PNotes;

                        // The stock result is released at the end of each item, after both of its
                        // uses; qr is reused by the next iteration.
                        qr.release();
                    }

                    //used in the remarks
                    String ProdIsOrAreThere = "";
                    // Only a single-item intake names its product in the remarks, as a comma, the
                    // product name and the item notes; with more items ProdIsOrAreThere stays
                    // empty.
                    if (totalPiieces == 1) {
                        qr = db.query("select `Name` from `products`  where `ID`=" + lastcartedproductid);
                        qr.next();
                        lastcartedproductname = qr.getString("Name");
                        qr.release();

                        ProdIsOrAreThere = ", " + lastcartedproductname + " " + lastcartedproductnotes;
                    }
                    // TotalPaid is the server-side item total, not the SupplierPurchase value
                    // posted by the form, so the journals follow the stored items.
                    final double TotalPaid = REALPurcharsedAmount;

                    //Update the supplier's last transaction date
                    db.execute("UPDATE `suppliers` SET `LastTransDate` = UTC_DATE() "
                            + "WHERE `ID` ='" + SupplierID + "'  ");

                    // Only a positive SGLAM is passed on as a request attribute.
                    if (GLAM > 0) {
                        request.setAttribute("DiC_44_Man", GLAM);//custom GL account for the supplier
                    }

                    // Posts a split entry for the batch: the purchase less withholding tax, and
                    // the tax itself, both converted to base currency. With items worth 1000, tax
                    // 50 and rate 2 the amounts are 1900 and 100.
                    AccountingUtil.createSplitJournalEntry(request, db, session, BatchID, 44, 
                            (TotalPaid - WHTax) * ToGCRate, 
                            (WHTax * ToGCRate), DatePurchased, 
                            ApplicationHelper.translatePlain(session, "Stock " + session.getIntakeLabel() + "") + " with BatchID:"
                            + BatchID + "  ref no:" + BatchRefNo);

                    
                    // Both IDs stay "0" when no credit journal or voucher is written, and are
                    // stored that way on the batch row.
                    String CreditJournalEntryID = "0";

                    String PaymentVoucherID = "0";

                    //credit the supplier's account with the purchase less WHTax
                    if (TotalPaid > 0) {
                        // The credit journal is written only for a positive total. Its inputs
                        // travel as request attributes, and the invoked servlet gets the same db
                        // connection that holds the open transaction; TransactionCommit false
                        // leaves the commit to this method.
                        request.setAttribute("ign_pre_called_amodule", true);
                        // The purchase less withholding tax, still in the purchase currency.
                        request.setAttribute("Amount", (TotalPaid - WHTax));//in original currency
                        // The remarks combine the reference with the single-item product text,
                        // when there is one.
                        request.setAttribute("Remarks", ApplicationHelper.translatePlain(session,
                                "Goods purchased " + " Batch/Ref-No") + ":" + BatchRefNo
                                + ProdIsOrAreThere);
                        request.setAttribute("Type", "1");//credit, increases the creditor balance
                        // The purchase date is converted to server time for the journal.
                        request.setAttribute("Date", ApplicationHelper.toServerDate(session.timeZone, DatePurchased, ""));
                        request.setAttribute("TransactionCommit", false);//commit is done at last
                        ApplicationHelper.debug(session, "calling Credit journal");

                        // The invoked servlet writes into its own BufferedResponse rather than
                        // into this response.
                        invokeServlet(request, new BufferedResponse(), db, session, "/Supp_JournalWrite.jsp",
                                SupplierJournalWriteServlet.class);

                        // Success and the new journal ID come back as request attributes. A false
                        // result becomes a ValidationException carrying the session's last error,
                        // which rolls back everything written so far.
                        final boolean TransactionSuccess = ApplicationHelper.toBoolean(request.getAttribute("TransactionSuccess"));

                        if (!TransactionSuccess) {
                            throw new ValidationException(
                                    ApplicationHelper.translate(session, "Transfered execution for credit " + session.getJournalLabel()
                                            + " failed -- " + session.getLastError()));
                        }

                        // NewSuppJournalID ends up on the batch row as JournalID.
                        CreditJournalEntryID = request.getAttribute("NewSuppJournalID").toString();
                        ApplicationHelper.debug(session, "Transaction Status:" + TransactionSuccess);

                    }

                    //If a payment was made, write the payment voucher here as well
                    if (ApplicationHelper.parseIntParameter(request, "WritePaymentVoucher") == 1
                            && SupplierAmount > 0 && session.hasPermission(157)) {

                        // A voucher is written only when the form's WritePaymentVoucher is 1, the
                        // amount paid is positive, and the user has permission 157, the same
                        // permission that shows the checkbox on the form.
                        request.setAttribute("ReceiverType", "0");
                        // The paid amount is passed as posted, in the purchase currency,
                        // independent of the cart total.
                        request.setAttribute("Amount", SupplierAmount);
                        request.setAttribute("Receiver", "" + session.getSupplierLabel() + " ID:" + SupplierID);
                        request.setAttribute("PaymentMadeBy", "" + session.getUserName());
                        request.setAttribute("PaymentApprovedBy", "" + session.getUserName());
                        request.setAttribute("PatchSeconds", "true");
                        request.setAttribute("Purpose", ApplicationHelper.translatePlain(session,
                                "Money paid for stock" + "-" + session.getIntakeLabel()
                                + " Batch/Ref-No") + ":" + BatchRefNo
                                + ProdIsOrAreThere);
                        request.setAttribute("Date", ApplicationHelper.toServerDate(session.timeZone, DatePurchased, ""));

                        ApplicationHelper.debug(session, "calling payment voucher");

                        // As with the journal call, the commit is left to this method.
                        request.setAttribute("TransactionCommit", false);//commit is done at last

                        invokeServlet(request, new BufferedResponse(), db, session, "/PVoucher_Write.jsp",
                                PVoucherWriteServlet.class);

                        // The voucher result is checked the same way as the journal result; a
                        // failure rolls back the whole intake.
                        final boolean TransactionSuccess = ApplicationHelper.toBoolean(request.getAttribute("TransactionSuccess"));
                        if (!TransactionSuccess) {
                            throw new ValidationException(
                                    ApplicationHelper.translate(session, "Transfered execution for Payment Voucher failed -- " + session.getLastError()));
                        }

                        // NewPVoucherID ends up on the batch row as PVoucherID.
                        PaymentVoucherID = request.getAttribute("NewPVoucherID").toString();

                        ApplicationHelper.debug(session, "Transaction Status:" + TransactionSuccess);
                    }

                    // Set back to true once both delegated calls have returned.
                    request.setAttribute("TransactionCommit", true);

                    // Completes the batch row created at the start with the item total, the tax,
                    // the amount paid and the IDs of the delegated records, each "0" when not
                    // written.
                    db.execute("UPDATE `stockintakes_b` SET "
                            + " `PurchaseAmount` = '" + PurchaseAmount + "'"
                            + " ,`WHTax` = '" + WHTax + "'"
                            + " ,`PaidAmount` = '" + SupplierAmount + "'"
                            + " ,`JournalID` = '" + CreditJournalEntryID + "'"
                            + " ,`PVoucherID` = '" + PaymentVoucherID + "'"
                            + " WHERE `ID_` =" + BatchID + "  ");

                    // Transaction hooks run inside the open transaction, before the commit.
                    ApplicationHelper.runTransactionHooks(request, db, session);

                    // A failed commit is raised as a ValidationException, so the generic catch
                    // records db.lastError() and rolls back.
                    if (!db.commit()) {
                        throw new ValidationException(db.lastError());
                    }

                    // Logging, notification and the success message happen only after the commit
                    // returned true.
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translatePlain(session, "Registered") + " " + ApplicationHelper.translatePlain(session, "stock") + " "
                            + session.getIntakeLabel() + " " + ApplicationHelper.translatePlain(session, "with") + " " + ApplicationHelper.translatePlain(session, "Batch/Ref-No") + ":" + BatchRefNo + ProdIsOrAreThere);
                    // Users are notified with the same text that was logged.
                    ApplicationHelper.notifyUsers(session, db, 10, ApplicationHelper.translatePlain(session, "Registered") + " " + ApplicationHelper.translatePlain(session, "stock") + " "
                            + session.getIntakeLabel() + " " + ApplicationHelper.translatePlain(session, "with") + " " + ApplicationHelper.translatePlain(session, "Batch/Ref-No") + ":" + BatchRefNo + ProdIsOrAreThere);

                    session.setSuccessMessage(ApplicationHelper.translate(session, "Registered stock-" + session.getIntakeLabel() + " with Batch/Ref-No")
                            + ":" + BatchRefNo + ProdIsOrAreThere);

                    //transaction info returned to the client
                    txBuilder.append("<TransactionID ");
                    // The element carries the reference, a description and the BatchID as val.
                    // callprint, registered as the form's print handler, takes a BatchID and a
                    // description and opens StockIntakePrinter.jsp for that batch.
                    txBuilder.append("BatchRefNo=\"" + BatchRefNo + "\" ");
                    txBuilder.append("tdesc=\"Stock-" + session.getIntakeLabel() + " - " + BatchRefNo + "\" ");
                    txBuilder.append("val=\"" + BatchID + "\" ");
                    txBuilder.append(" />");

                    // Callback and extra entries are appended after the TransactionID element.
                    ApplicationHelper.appendTransactionCallbacks(db, session, request, txBuilder);
                    ApplicationHelper.appendTransactionExtras(db, session, request, txBuilder);

                } catch (SQLException e) {
                    // SQL failures go to handleSqlException together with the last statement; both
                    // this path and the generic one roll back.
                    ApplicationHelper.handleSqlException(db.lastStatement(), e, session, getServletInfo());
                    db.rollback();
                } catch (Exception e) {
                    // Every other exception, including each ValidationException raised above,
                    // becomes the session error message.
                    session.setErrorMessage(e.getMessage());
                    db.rollback();
                }

                // The reply is appended after success and failure alike; after an ordinary failure
                // it is empty.
                ApplicationHelper.appendReply(builder, session, txBuilder.toString());
                break;
            }

            default:
                // The form posts rpMode 4 to StockIntakeReg.jsp and names client functions that
                // renderScript defines: resetform after a post, Validate before it, confirmmessage
                // for the confirmation text, and callprint for printing.
                ApplicationHelper.beginForm(builder, session, scriptName, new String[]{
                    "rpMode", "4",
                    "onpostformreset", "pU.ps." + scriptName + ".resetform",
                    "action", "StockIntakeReg.jsp",
                    "validator", "pU.ps." + scriptName + ".Validate",
                    "confirmmessage", "pU.ps." + scriptName + ".confirmmessage",
                    "printpophandler", "pU.ps." + scriptName + ".callprint"
                });

                // Small screens get a three-panel accordion with only the first panel open; wide
                // screens get columns. Both layouts call the same render methods, so element ids
                // are identical either way.
                if (session.smallScreen) {//smaller screen one column
                    ApplicationHelper.append(builder, ""
                            + "<div class=\"panel-group\" id=\"" + scriptName + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingOne\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a  class=\"noaclickevent\" role=\"button\" "
                            + "data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\""
                            + " href=\"#" + scriptName + "collapseOne\" aria-expanded=\"true\" "
                            + "aria-controls=\"" + scriptName + "collapseOne\">"
                            + "          " + ApplicationHelper.translate(session, "Supply Info") + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + scriptName + "collapseOne\" "
                            + "class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingOne\">"
                            + "<div class=\"panel-body\">"
                            + "");

                    // Supplier and reference fields share the first panel.
                    renderSupplierSection(request, builder, session, db, scriptName);
                    renderReferenceSection(request, builder, session, db, scriptName);

                    ApplicationHelper.append(builder, ""
                            + "</div>"
                            + "    </div>"
                            + "</div>"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingTwo\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\""
                            + " href=\"#" + scriptName + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + scriptName + "collapseTwo\">"
                            + "          " + ApplicationHelper.translate(session, "Items in cart") + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + scriptName + "collapseTwo\" "
                            + "class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingTwo\">"
                            + "<div class=\"panel-body\">"
                            + "");

                    // The cart table and the item entry share the second panel.
                    renderItemsTable(request, builder, session, db, scriptName);
                    ApplicationHelper.append(builder, "<hr class=\"clear\" width=\"100%\"/>");
                    renderItemInput(request, builder, session, db, scriptName);

                    ApplicationHelper.append(builder, ""
                            + "</div>"
                            + "    </div>"
                            + "</div>"
                            + "<div class=\"panel panel-default\" >"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingThree\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\""
                            + " href=\"#" + scriptName + "collapseThree\" aria-expanded=\"false\" aria-controls=\"" + scriptName + "collapseThree\">"
                            + "          " + ApplicationHelper.translate(session, "Totals and Payment Info") + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + scriptName + "collapseThree\" "
                            + "class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingThree\">"
                            + "<div class=\"panel-body padding-lr-20\">"
                            + "");

                    // Totals and payment fields fill the third panel, followed by the account
                    // pickers.
                    renderTotalsSection(request, builder, session, db, scriptName);

                    // The account pickers take the values 44, 13 and 14; the supplier picker's
                    // popupextrahint refers to the same three values.
                    AccountingUtil.writeAccountPickers(builder, session, db,
                            scriptName, 44, 13, 14);

                    ApplicationHelper.append(builder, ""
                            + "</div>"
                            + "    </div>"
                            + "</div>"
                            + "</div>");

                } else {//wide screen
                    // Wide layout: supplier and reference side by side, the cart across the full
                    // width, then totals beside the item entry.
                    ApplicationHelper.append(builder, "<div class=\"col-sm-6\" >");

                    renderSupplierSection(request, builder, session, db, scriptName);
                    ApplicationHelper.append(builder, "</div>");
                    ApplicationHelper.append(builder, "<div class=\"col-sm-6\" >");
                    renderReferenceSection(request, builder, session, db, scriptName);

                    ApplicationHelper.append(builder, "</div>");

                    ApplicationHelper.append(builder, "<hr class=\"clear\" width=\"100%\"/>");

                    renderItemsTable(request, builder, session, db, scriptName);

                    ApplicationHelper.append(builder, "<hr class=\"clear\" width=\"100%\"/>");

                    ApplicationHelper.append(builder, "<div class=\"col-sm-6 padding-lr-20\" >");

                    renderTotalsSection(request, builder, session, db, scriptName);
                    ApplicationHelper.append(builder, "</div>");

                    ApplicationHelper.append(builder, "<div class=\"col-sm-6 padding-lr-20\" >");

                    renderItemInput(request, builder, session, db, scriptName);
                    ApplicationHelper.append(builder, "</div>");

                    AccountingUtil.writeAccountPickers(builder, session, db,
                            scriptName, 44, 13, 14);
                }

                // The script comes after all form markup because it attaches a listener to the CSV
                // input by id and adds the first cart row as soon as it runs.
                renderScript(request, builder, session, db, scriptName);

                ApplicationHelper.endForm(builder, session, scriptName);
                break;
        }

        // The title, body and mode reach writePage for every branch, including the empty one for
        // modes 1 to 3.
        ApplicationHelper.writePage(request, response, db, session, ApplicationHelper.translate(session, "Register")
                + " " + ApplicationHelper.translate(session, "Stock-" + session.getIntakeLabel() + ""), builder,
                mode);
    }

    // Renders the item entry: a barcode or product ID box with a quantity, a CSV loader, and the
    // price-update checkbox.
    protected void renderItemInput(HttpServletRequest request, StringBuilder builder, UserSession session,
            DbConnection db, String scriptName)
    {
        // Enter in the search box, or the + button, calls selectsearchstockid. It adds the
        // quantity to a cart row that already holds that product ID or barcode; otherwise it fills
        // the active row from the loaded product popup or, failing that, from Prod_PopJS.jsp with
        // rpMode 2. The quantity box starts at 1 when the BarcodeScanner setting is 1.
        ApplicationHelper.appendLabeled(builder, session, ApplicationHelper.translate(session, "Barcode") + " / "
                + session.getProductLabel() + "-ID", "" +
               "<div class=\"input-group\" >"
               + "     <input size=\"6\"  type=\"text\" id=\"" + scriptName + "SearchStockID\" "
               + "  onkeypress=\"doonenter(event,function(){pU.ps." + scriptName + ".selectsearchstockid($$('" + scriptName + "SearchStockID')"
               + ",$$('" + scriptName + "Qtyf')); return false;})\" />"
               + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + scriptName + "SearchStockID')\"/>"
               + "     " + ApplicationHelper.translate(session, "Qty") + ": <input size=\"5\"  type=\"text\" id=\"" + scriptName + "Qtyf\" "
               + "value=\"" + ((session.getIntSetting("BarcodeScanner") == 1) ? "1" : "") + "\" class=\"numeric\"  />"
               + "<input type=\"button\"   value=\"+\" title=\"" + ApplicationHelper.translate(session, "Add to cart") + "\" "
               + " onclick=\"pU.ps." + scriptName + ".selectsearchstockid($$('" + scriptName + "SearchStockID')"
               + ",$$('" + scriptName + "Qtyf')); return false;\"/>"
               + "</div>"
        );

        // The script removes this wrapper when the browser lacks File, FileReader, FileList or
        // Blob, which hides the CSV loader.
        ApplicationHelper.append(builder, "<div id=\"" + scriptName + "csvfileinputlabel\">");
        /*csvfileinputlabel*/
        ApplicationHelper.append(builder, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(session, "Load") + " "
                + session.getProductLabel() + "s " + ApplicationHelper.translate(session, "from a") + " CSV("
                + session.getProductLabel() + "-ID,Qty) " + ApplicationHelper.translate(session, "file") + "</div>");

        // A chosen file is read as text and passed to loadstockfromproductidcsv. Each non-empty
        // line is split at commas, and the first space and first double quote are removed from
        // each of the first two fields. Rows with a positive ID and quantity are added like a
        // search-box entry, and a line that throws is skipped.
        ApplicationHelper.append(builder, "<div class=\"form-group\">"
                + "<input class=\"form-control\" type=\"file\" id=\"" + scriptName + "csvfileinput\" />"
                + "</div>");

        ApplicationHelper.append(builder, "</div>");

        // Posts 1 when checked and 0 otherwise, and starts checked when the price-update mode is
        // 0; the posting branch rewrites product prices only for 1.
        ApplicationHelper.appendCheckbox(builder, session,
                "UpdateProduct", "1", "0", (session.getPriceUpdateMode() == 0), ApplicationHelper.translate(session, "Update default cost and selling price for the")
                + " " + session.getProductLabel() + "s", null, new String[0]);
    }

    // Renders the purchase date, the supplier picker, and the currency and rate fields. The script
    // reads the currency symbol from the element whose id is scriptName plus CurrencyID, and the
    // rate through getToGCRate(scriptName).
    protected void renderSupplierSection(HttpServletRequest request, StringBuilder builder, UserSession session,
            DbConnection db, String scriptName)
    {
        // The field is named DatePurchased, the name the posting branch reads.
        ApplicationHelper.appendDateField(builder, session, "DatePurchased", "", "", ApplicationHelper.translate(session, "Date Purchased"), true);

        // The picker's element id is scriptName plus SupplierID, which Validate and confirmmessage
        // read before posting.
        ApplicationHelper.appendPicker(builder, session, "supplierpicker", "SupplierID", ApplicationHelper.translate(session, session.getSupplierLabel())
                , new String[]{
                    "id", scriptName + "SupplierID",
                    "popupextrahint", scriptName + "j44:c1," + scriptName + "j13:d1," + scriptName + "j14:d1"
                });

        ApplicationHelper.appendCurrencyField(builder, session, scriptName);
        ApplicationHelper.appendRateField(builder, session, scriptName);
    }

    // Renders the reference and remarks fields and the warehouse selector.
    protected void renderReferenceSection(HttpServletRequest request, StringBuilder builder, UserSession session,
            DbConnection db, String scriptName)
    {
        // The reference may be left blank, in which case the posting branch generates one;
        // resetform clears it after a post.
        ApplicationHelper.appendTextField(builder, session, "BatchRefNo", "",
                ApplicationHelper.translate(session, "Reference-No (Batch,Invoice)"), scriptName + "BatchRefNo", 25);

        // Remarks are limited to 250 characters on the client, are cleared by resetform, and are
        // stored as NULL on the batch when empty.
        ApplicationHelper.appendTextArea(builder, session, "ANotes", "", ApplicationHelper.translate(session, "Remarks"), null, false,
                new String[]{"maxlength", "250", "rows", "1", "id", scriptName + "ANotes"});
        // Validate requires the element scriptName plus WareHouseID to be non-empty before the
        // form posts.
        ApplicationHelper.appendWarehouseField(builder, session, db, scriptName);
    }

    // Draws the cart table header with eight visible columns. Each row created by addcartrow has
    // eleven cells, the last three hidden: product ID at index 8, the row number used for ids and
    // deletion at index 9, and the percent markup at index 10. The script addresses cells by these
    // indexes.
    protected void renderItemsTable(HttpServletRequest request, StringBuilder builder, UserSession session,
            DbConnection db, String scriptName)
    {
        ApplicationHelper.append(builder, ""
                + "<div  class=\"scrolldiv table-responsive\">"
                + "       <table class=\"table table-condensed table-striped SalesItems\"  "
                + "id=\"" + scriptName + "SalesItems\"  >"
                + "       \t<thead>"
                + "<tr>"
                + "<th>" + ApplicationHelper.translate(session, "S/N") + "</th>"
                + "<th>" + ApplicationHelper.translate(session, "Description") + "</th>"
                + "<th>" + session.getNotesLabel() + "</th>"
                + "<th>" + ApplicationHelper.translate(session, "Qty") + "</th>"
                + "<th>" + ApplicationHelper.translate(session, "Unit Cost Price") + "</th>  "
                + "<th>" + ApplicationHelper.translate(session, "Unit Sell.Price") + "</th>  "
                + "<th>" + ApplicationHelper.translate(session, "Amount") + "</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
                + "</tbody>"
                + "</table>"
                + "</div>"
        );
    }

    // Renders the hidden cart fields, the read-only total, the withholding tax, the optional
    // payment-voucher block, and the bank and fund choices.
    protected void renderTotalsSection(HttpServletRequest request, StringBuilder builder, UserSession session,
            DbConnection db, String scriptName)
    {
        //hidden fields that carry the cart items
        ApplicationHelper.appendHiddenField(builder, session, "Items", "", new String[]{"id", scriptName + "Items"});
        // Validate writes the row count into Items and the six-lines-per-item text into ItemsData
        // just before the form posts.
        ApplicationHelper.appendHiddenField(builder, session, "ItemsData", "", new String[]{"id", scriptName + "ItemsData"});

        ApplicationHelper.append(builder, "<div class=\"form-group no-margin-bottom\">"
                + ApplicationHelper.translate(session, "Value Of Goods Purchased") + "</div>");
        ApplicationHelper.append(builder, "<div class=\"form-group\">");
        // SupplierPurchase has the id scriptName plus Total. calcTotal_Vat fills it with the sum
        // of the cart's amount column, and the posting branch uses it in the credit-limit check.
        ApplicationHelper.appendAmountField(builder, session, "SupplierPurchase", "0", session.getCurrencyCode(), true, scriptName,
                new String[]{"id", scriptName + "Total", "readonly", "readonly"});
        ApplicationHelper.append(builder, "</div>");

        // With WHTaxEnabled 0 the tax block is only hidden, so WHTax still posts its value, which
        // is 0 unless changed.
        ApplicationHelper.append(builder, "<div style=\"" + ((session.getIntSetting("WHTaxEnabled") == 0) ? "display:none;" : "") + " \" >");
        ApplicationHelper.append(builder, "<div class=\"form-group no-margin-bottom\">"
                + ApplicationHelper.translate(session, "WithHolding Tax") + "</div>");
        ApplicationHelper.append(builder, "<div class=\"form-group\">");
        ApplicationHelper.appendAmountField(builder, session, "WHTax", "0", session.getCurrencyCode(), false, scriptName,
                new String[]{"id", scriptName + "WHTax"});
        ApplicationHelper.append(builder, "</div>");
        ApplicationHelper.append(builder, "</div>");

        // The checkbox exists only for users with permission 157 and toggles the payment block
        // below, which starts hidden.
        if (session.hasPermission(157)) {
            ApplicationHelper.appendCheckbox(builder, session, "WritePaymentVoucher", "1", "", false, ApplicationHelper.translate(session, "Payment was made, write Payment-Voucher for the")
                    + " " + session.getSupplierLabel(), "if(this.checked) $('#" + scriptName + "paymentvoucherdiv').show(); else $('#" + scriptName + "paymentvoucherdiv').hide();", new String[0]);
        }
        ApplicationHelper.append(builder, "<div id=\"" + scriptName + "paymentvoucherdiv\" style=\" display:none\">");
        ApplicationHelper.append(builder, "<div class=\"form-group no-margin-bottom\">"
                + ApplicationHelper.translate(session, "Amount Paid to " + session.getSupplierLabel() + "") + "</div>");

        ApplicationHelper.append(builder, "<div class=\"form-group\">");
        // SupplierAmount has the id scriptName plus Paid and is reset to 0 by resetform; it feeds
        // both the credit-limit check and the voucher amount.
        ApplicationHelper.appendAmountField(builder, session, "SupplierAmount", "0", session.getCurrencyCode(), false, scriptName,
                new String[]{"id", scriptName + "Paid"});
        ApplicationHelper.append(builder, "</div>");

        // Choosing Cash (0) hides the bank block; any other mode shows it and scrolls it into
        // view.
        ApplicationHelper.appendLabeled(builder, session, ApplicationHelper.translate(session, "Mode of payment")
                , "<select  class=\"form-control\" id=\"" + scriptName + "Mode\"  val=\"0\" name=\"Mode\" onchange=\"if(this.value==0) $('#" + scriptName + "BankInfo').hide(); "
                + "else $('#" + scriptName + "BankInfo').show().get(0).scrollIntoView();\" >"
                + "<option value=\"0\" selected=\" selected\">" + ApplicationHelper.translate(session, "Cash") + "</option>"
                + "<option value=\"1\">" + ApplicationHelper.translate(session, "Bank Transfer") + "</option>"
                + "<option value=\"2\">" + ApplicationHelper.translate(session, "Cheque") + "</option>"
                + "     </select>");

        ApplicationHelper.append(builder, "<div id=\"" + scriptName + "BankInfo\" style=\"display:none;\">");

        ApplicationHelper.appendPopupPicker(builder, session, "bankaccountpicker", "BankAccID", ApplicationHelper.translate(session, "Source Bank Account"), new String[]{
            "id", scriptName + "BankAccID",
            "popupextrahint", scriptName + "j14:c1"
        });

        ApplicationHelper.appendInputField(builder, session, "BankInfo", "", ApplicationHelper.translate(session, "Transaction Info / Cheque No."), 100);

        ApplicationHelper.append(builder, "</div>");

        ApplicationHelper.appendFundPicker(builder, session, db, scriptName,
                ApplicationHelper.translate(session, "Fund"),
                "24", "41");
        ApplicationHelper.append(builder, "</div>");
    }

    // Emits the client script that runs the cart, the CSV loader and the form handlers.
    protected void renderScript(HttpServletRequest request, StringBuilder builder, UserSession session,
            DbConnection db, String scriptName)
    {
        // Every function is attached to pU.ps under scriptName, the names that beginForm
        // registered. The block ends with a call to addcartrow that creates the first empty row.
        ApplicationHelper.append(builder, "<script type=\"text/javascript\">");

        // Inserted into the cost price input of each new cart row; as an empty string it adds no
        // attribute.
        final String extraAttrs = "";
        // Validate builds ItemsData from the cart. It skips rows whose hidden product-ID cell is
        // empty, and for each remaining row writes the product ID, the selected measure multiplier
        // (default 1), the quantity, the filtered cost and selling prices, and the notes followed
        // by an underscore, with a newline between rows. Items receives the row count minus the
        // header. editQtyPrice scales prices not yet edited by the multiplier from their initval
        // and recomputes the row amount; when a cost is edited, it sets the selling price from the
        // row's percent markup.
        final StringBuilder scriptBuilder = new StringBuilder().append("if(!pU[\"productpicker\"])"
                + "        {"
                + "        pU.create_productpicker();\n"
                + "        }"
                + "  pU.ps." + scriptName + ".focusneeder=function(){"
                + "  if(!pU.AppClientMobile && $$('" + scriptName + "SearchStockID') && "
                + "UserPreferences['BarcodeScanner']=='1') $$('" + scriptName + "SearchStockID').focus();\n"
                + "};\n"
                + "  pU.ps." + scriptName + ".focusneeder2=function(){"
                + " pU.ps." + scriptName + ".focusneeder();\n"
                + "};\n"
                + "    window.onfocus = function () { \n"
                + "      if(pU.ps." + scriptName + ") pU.ps." + scriptName + ".focusneeder();\n"
                + "      };\n"
                + "   pU.ps." + scriptName + ".readSingleFile=function(evt) {\n"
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
                + "pU.ps." + scriptName + ".loadstockfromproductidcsv(contents);\n"
                + "      }\n"
                + "     r.readAsText(f);\n"
                + "    } \n"
                + "  }\n"
                + "// Check for the various File API support.\n"
                + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"
                + "\t    document.getElementById('" + scriptName + "csvfileinput').addEventListener('change', pU.ps." + scriptName + ".readSingleFile, false);\n"
                + "} else {\n"
                + "$('#" + scriptName + "csvfileinputlabel').remove();"
                + "};\n"
                + "pU.ps." + scriptName + ".activerow=null;\n"
                + "\t  pU.ps." + scriptName + ".confirmmessage=function()\n"
                + "{\n"
                + "   var " + scriptName + "labela='" + ApplicationHelper.translate(session, "Stock-Intake") + "';\n"
                + " return '" + ApplicationHelper.translate(session, "About to execute") + " '+" + scriptName + "labela+' "
                + ApplicationHelper.translate(session, "Transaction of Amount") + ": '+getcomboattr($$('" + scriptName + "CurrencyID'),'valuesymbol')+' '+$$$('" + scriptName + "Total')"
                + "+'<br/> " + ApplicationHelper.translate(session, "from") + " "
                + ApplicationHelper.translate(session, session.getSupplierLabel())
                + ":<br/> ID: '"
                + "+$$$('" + scriptName + "SupplierID')+'<br/>'"
                + "+$('#" + scriptName + "SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/>"
                + ApplicationHelper.translate(session, "SHOULD I CONTINUE") + "?';"
                + "};\n"
                + " pU.ps." + scriptName + ".Validate=function()\n"
                + "{\n"
                + "\tif ($$$('" + scriptName + "SupplierID')==\"\" ) {alert('" + ApplicationHelper.translate(session, "Select the")
                + " " + ApplicationHelper.translate(session, session.getSupplierLabel())
                + "');return false;}\n"
                + "\tif ($$$('" + scriptName + "WareHouseID')==\"\" ) {alert('"
                + ApplicationHelper.translate(session, "Select the") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + "');return false;}\n"
                + "\t\n"
                + "\tvar items=  $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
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
                + "\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";"//productid
                + "\t\titemsdata+=\"\" + qty_m+\"\\n\";"//units per measure
                + "\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";"//qty
                + "\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";"//costprice
                + "\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";"//sellingprice
                + "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";"//notes
                + "\t}\n"
                + "$$('" + scriptName + "Items').value=(len-1);"
                + "$$('" + scriptName + "ItemsData').value=itemsdata;"
                + "if(itemsdata=='') {alert('" + ApplicationHelper.translate(session, "the cart is empty") + "'); return false;}"
                + "return true;"
                + "}\n"
                + " pU.ps." + scriptName + ".callprint=function(BatchID,tdesc)\n"
                + "{\n"
                + "\tif(!pU.isbhtml) pU.load_atag_url(\"StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
                + "}\n"
                + " pU.ps." + scriptName + ".editQtyPrice=function(ele,domarkup)\n"
                + "{\n"
                + " var actrowc=$(ele).parent().parent().children('td');\n"
                + " var tqty=filter($(actrowc[3]).children().eq(0).val());"
                + " var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}"
                + " if(isNaN(qty_m)) qty_m=0;"
                + " if(qty_m!=0){"
                + "if( !$(actrowc[4]).children().eq(0).hasClass('priceedited'))  $(actrowc[4]).children().eq(0).val(format(qty_m*filter($(actrowc[4]).children().eq(0).attr('initval'))));"
                + "if( !$(actrowc[5]).children().eq(0).hasClass('priceedited'))  $(actrowc[5]).children().eq(0).val(format(qty_m*filter($(actrowc[5]).children().eq(0).attr('initval'))));"
                + "}\n"
                + "actrowc[6].innerHTML= getcomboattr($$('" + scriptName + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n"
                + "if(domarkup)\n"
                + "{\n"
                + "    var DPM=actrowc[10].innerHTML*1;\n"
                + "    if(DPM>0)\n"
                + "    {\n"
                + "var costprice=$(actrowc[4]).children().eq(0).val()*1;\n"
                + "var newval=costprice+((DPM/100)*costprice);\n"
                + " $(actrowc[5]).children().eq(0).val(todecimal(newval,2));//UnitSellPrice\n"
                + "    }\n"
                + "}\n"
                + "\tpU.ps." + scriptName + ".calcTotal_Vat(true);\n"
                + "}\n"
                + "pU.ps." + scriptName + ".showItemSelector=function(td)\n"
                + "{\n"
                + "pU.ps." + scriptName + ".activerow=$(td).parent();"
                + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"
                + "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"
                + "};\n"
                + " pU.ps." + scriptName + ".loadstockfromproductidcsv=function(csvdata){\n"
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
                + "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>0) pU.ps." + scriptName + ".selectsearchstockiddata(datac[0],datac[1]);\n"
                + "  }catch(exception){\n"
                + "   }\n"
                + "}\n"
                + "};\n"
                + " pU.ps." + scriptName + ".selectsearchstockid=function(ele,qty)"
                + "{\n"
                + "var dat=filterAlphaNumeric(ele.value);\n"
                + "dat=dat.toUpperCase();"
                + " if(dat=='') {ele.focus();return;}"
                + "pU.ps." + scriptName + ".selectsearchstockiddata(dat,qty.value);\n"
                + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                + "ele.value='';\n"
                + "ele.focus();\n"
                + "};\n"
                + " pU.ps." + scriptName + ".selectsearchstockiddata=function(dat,qty)"
                + "{\n"
                + "var exists=$(\"tr[pid='R_\"+dat+\"']\",$('#" + scriptName + "SalesItems'));"
                + "if(exists.length==0) "
                + "exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#" + scriptName + "SalesItems'));"
                + "if(exists.length>0) "
                + "{"
                + "  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);"
                + "    qtyedito.val( (qtyedito.val()*1) + (qty*1) );"
                + " qtyedito.change();"
                + "} "
                + "else{"
                + "pU.ps." + scriptName + ".activerow.children('td').eq(3).children().eq(0).val(qty);"
                + "  var item=$('tr.R_'+dat,$('#productpopcontents'));"
                + "if(item.length>0) "
                + "{"
                + "pU.ps." + scriptName + ".updatecart(null,item);"
                + "} "
                + "else{"
                + "var itemrow=pU.ps." + scriptName + ".activerow;"
                + "itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + ApplicationHelper.translate(session, "Loading") + "...\");"
                + "itemrow.children('td').eq(8).text(dat);\n"
                + "$.ajax({"
                + "    type: 'GET',"
                + "   dataType :'xml',"
                + "     url: 'Prod_PopJS.jsp?rpMode=2&BarcodePID='+dat,"
                + "     success: function(data, textStatus)"
                + "{"
                + " var Result = data.getElementsByTagName('Result').item(0);"
                + "if(Result==null){ "
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + ApplicationHelper.translate(session, "No record found for Barcode or ProductID")
                + ": \"+dat);"
                + "return;"
                + "}"
                + "itemrow.attr('pid','R_'+Result.getAttribute('ID'));\n"
                + "itemrow.attr('barcode','R_'+Result.getAttribute('Barcode'));\n"
                + "var actrowc=itemrow.children('td');\n"
                + "pU.ps." + scriptName + ".showmeasurecscaled($(actrowc[3]).children().eq(1),"
                + "Result.getAttribute('Measure'),"
                + "Result.getAttribute('MeasureC'));\n"
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                + " actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
                + " $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('CPrice'))/getToGCRate('" + scriptName + "')));//UnitCostPrice\n"
                + " $(actrowc[5]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getToGCRate('" + scriptName + "')));//UnitSellPrice\n"
                + " $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"
                + " $(actrowc[5]).children().eq(0).attr('initval',$(actrowc[5]).children().eq(0).val());"
                + " actrowc[8].innerHTML=Result.getAttribute('ID');//ProductID\n"
                + " actrowc[10].innerHTML=Result.getAttribute('PMarkup');//Percent MArkup\n"
                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                + "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
                + "$(actrowc[3]).children().eq(0).change();\n" // fire event   
                + "},"
                + "     error: function (XMLHttpRequest, textStatus) {"
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + ApplicationHelper.translate(session, "Barcode or ProductID") + ": \"+dat+\" " + ApplicationHelper.translate(session, "Failed") + ":\"+textStatus);"
                + "  }"
                + "   });"
                + "pU.ps." + scriptName + ".addcartrow(false);"
                + "} "
                + "} "
                + "}\n"
                + " pU.ps." + scriptName + ".showmeasurecscaled=function(active_element,m,mc)\n"
                + "{\n"
                + "active_element.text(m);        "
                + "if(mc!=''){"
                + "var MeasureC=mc.split(',');\n"
                + "var  sele=\"<select style='max-width: 50px;' onchange='pU.ps." + scriptName + ".editQtyPrice($(this).parent().prev())'>"
                + "<option value='1'>"
                + "\"+m+\""
                + "</option>\";"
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
                + " pU.ps." + scriptName + ".updatecart=function(active_element,tr_)\n"
                + "{\n"
                + "var tr=$(tr_);"
                + "\t//update object\n"
                + "pU.ps." + scriptName + ".activerow.attr('pid',tr.attr('pid'));\n"
                + "pU.ps." + scriptName + ".activerow.attr('barcode',tr.attr('barcode'));\n"
                + " var actrowc=pU.ps." + scriptName + ".activerow.children('td');\n"
                + " var datarowc=tr.children('td');\n"
                + "pU.ps." + scriptName + ".showmeasurecscaled($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[6].innerHTML);\n"
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
                + " $(actrowc[4]).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getToGCRate('" + scriptName + "')));//UnitCostPrice\n"
                + " $(actrowc[5]).children().eq(0).val(format(filter(datarowc[2].innerHTML)/getToGCRate('" + scriptName + "')));//UnitSellPrice\n"
                + " $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"
                + " $(actrowc[5]).children().eq(0).attr('initval',$(actrowc[5]).children().eq(0).val());"
                + " actrowc[8].innerHTML=datarowc[0].innerHTML;//ProductID\n"
                + " actrowc[10].innerHTML=datarowc[5].innerHTML;//Percent MArkup\n"
                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                + "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
                + ""
                + "pU.ps." + scriptName + ".editQtyPrice($(actrowc[4]).children().eq(0),false);\n"
                + "actrowc=datarowc=null;\n"
                + "\tpU.ps." + scriptName + ".calcTotal_Vat();\n"
                + "};\n"
                + " pU.ps." + scriptName + ".addcartrow=function(fromblur)\n"
                + "{\n"
        );
        // Completes the script. addcartrow appends a blank row only when the table holds just its
        // header or the last row already has a product ID, numbering it one past the last row's
        // hidden number so ids stay unique after deletions. calcTotal_Vat sums column 6 into Total
        // and then calls addcartrow. deletecartitem removes a row by that number and recalculates.
        // resetform empties the cart, total, paid amount, reference and remarks. sortcartitem
        // renumbers the S/N column and makes the last row the active one that new entries fill.
        ApplicationHelper.append(builder, scriptBuilder.append("\tvar len= $(\"#" + scriptName + "SalesItems\").find(\"tr\").length;\n"
                + "var textval='1';\n"
                + "if(len>1) try{textval= $(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n"
                + "if( textval!=''){"
                + "\t\n"
                + " var rowlen=0;"
                + " try{rowlen=1*$(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
                + "  rowlen+=1;"
                + "\t\n"
                + "\t//construct object\n"
                + " var cartitemid='" + scriptName + "item_'+rowlen;"
                + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                + " cartitem +='<td>'+len+'</td>';//S/N\n"
                + " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + scriptName + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>"
                + ApplicationHelper.translate(session, "Click to select an item")
                + "</span></td>';//Description\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\"\" onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\" " + extraAttrs + " "
                + "onchange=\"$(this).addClass(\\'priceedited\\');pU.ps." + scriptName + ".editQtyPrice(this,true);\"/></td>';//UnitCostPrice\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\" "
                + "onchange=\"$(this).addClass(\\'priceedited\\');\" /></td>';//UnitSellingPrice\n"
                + " cartitem +='<td></td>';//Total\n"
                + " cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                + " cartitem +='<td class=\"hide\"></td>';//ProductID\n"
                + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                + " cartitem +='<td class=\"hide\"></td>';//Percent markup\n"
                + " cartitem +='</tr>';\t\n"
                + "\t//inject into table object\n"
                + "\t$(\"#" + scriptName + "SalesItems\").append(cartitem);\n"
                + "cartitem=null;  \n"
                + " }\n"
                + "\tpU.ps." + scriptName + ".sortcartitem();\n"
                + "       pU.ps." + scriptName + ".focusneeder();\n"
                + "};\n"
                + " pU.ps." + scriptName + ".calcTotal_Vat=function(fromblur)\n"//calculates the total of the cart
                + "{\n"
                + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;"
                + "   var Amount=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n"//Amount column
                + "\t}\n"
                + "  $$('" + scriptName + "Total').value=Amount;\n"
                + "$$('" + scriptName + "Total').value=format($$$('" + scriptName + "Total'));"
                + "pU.ps." + scriptName + ".addcartrow(fromblur);"
                + "};\n"
                + " pU.ps." + scriptName + ".deletecartitem=function(ind)\n"
                + "{\n"
                + "\t//delete item from table \n"
                + "\t$(\"#" + scriptName + "item_\"+ind).remove();\n"
                + "\t\n"
                + "\tpU.ps." + scriptName + ".calcTotal_Vat();\n"
                + "\treturn false;\n"
                + "\t\n"
                + "};\n"
                + " pU.ps." + scriptName + ".resetform=function()\n"
                + "{\n"
                + "\t//alert('called');\n"
                + "\t$(\" .item\",$(\"#" + scriptName + "SalesItems\")).remove();\n"
                + "\t$$('" + scriptName + "Total').value=\"\";\n"
                + "  $$('" + scriptName + "Paid').value=\"0\";\n"
                + "   $$('" + scriptName + "BatchRefNo').value='';\n"
                + "   $$('" + scriptName + "ANotes').value='';\n"
                + "pU.ps." + scriptName + ".addcartrow();"
                + "};\n"
                //renumber the cart items
                + " pU.ps." + scriptName + ".sortcartitem=function()\n"
                + "{\n"
                + "//get number of children in SaleItems\n"
                + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;\n"
                + "      var $j=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                + "\t}\n"
                + "      pU.ps." + scriptName + ".activerow=$(obj[len-1]);"
                + "};\n"
                + "pU.ps." + scriptName + ".addcartrow();\n"
                + "</script> \n").toString()
        );
    }

    // This name is also passed to handleSqlException when posting fails.
    @Override
    public String getServletInfo() {
        return "StockIntakeReg";
    }
}
