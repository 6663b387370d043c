/*
 * Records goods a customer brings back (return inwards) and renders the form used to enter them.
 * An rpMode of 4 or 5 saves a submission; modes 1 to 3 render an empty page; any other value
 * renders the entry form and its generated JavaScript cart. The save path first validates the
 * header fields, resolves an offline customer ID and checks the warehouse's location. After
 * opening a database transaction it writes a batch header, then one line row per item, then adds
 * to or creates a stock row for each product and warehouse pair, then posts journal entries, and
 * it can delegate to journal and payment-voucher servlets through request attributes. The client
 * Validate function packs cart rows into the five-lines-per-item ItemsData text that the save loop
 * parses, so the two must change together.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registers goods returned by a customer (return inwards) and renders the entry form.
 */
@WebServlet(name = "StockIntakeReturnInward", urlPatterns = {"/StockIntakeReturnInward", "/StockIntakeReturnInward.jsp"})
public class StockIntakeReturnInwardServlet extends ApplicationServlet {

    // Dispatches on rpMode and always finishes by rendering the page with whatever ended up in
    // content. Save modes fill content with an XML reply, the default mode fills it with form HTML
    // and script, and modes 1 to 3 leave it empty.
    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession session) {
        // Both the access check and the module privilege check run before dispatch, so the form
        // and the save path are gated alike.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "135,134", true);

        // FormName prefixes every element id and names the pU.ps namespace used by the generated
        // script, so server-built ids such as FormName+"Total" must match what the script looks
        // up.
        final String FormName = ApplicationHelper.getScriptName(request);
        final StringBuilder content = new StringBuilder();



        // Cases 4 and 5 save a return and cases 1 to 3 do nothing; any other value falls through
        // to the default branch that shows the entry form.
        final int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {

            // These modes break without touching content, so the final renderPage call runs with
            // an empty body.
            case 1:
            case 2:
            case 3:
                break;

            case 4:
            case 5:
            {
                // replyXml only receives text once every save step has succeeded; when an
                // exception is caught it stays empty, and appendReply below then gets an empty
                // string.
                final StringBuilder replyXml = new StringBuilder();

                String CustomerID;
                final String WareHouseID;
                final String DatePurchased;
                final int CurrencyID;

                String ItemsRawData;
                float toGCRate;

                try {


                    // The session is verified before any request parameter is read or any row is
                    // written.
                    ApplicationHelper.verifySession(request, db, session);

                    CustomerID = ApplicationHelper.getParameter(request, "CustomerID");
                    WareHouseID = ApplicationHelper.getParameter(request, "WareHouseID");
                    DatePurchased = ApplicationHelper.getDateIfPresent(request, session, "DatePurchased");
                    // The currency comes from the "Currency" parameter, not "CurrencyID", and it
                    // is checked before the other header fields so a missing currency is reported
                    // first.
                    CurrencyID = ApplicationHelper.getIntParameterOrZero(request, "Currency");

                    if (ApplicationHelper.isInvalidId(CurrencyID)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Transaction Currency  not provided"));
                    }


                    final String ANotes = ApplicationHelper.getParameter(request, "ANotes");

                    // The conversion rate for the chosen currency is computed once and reused: it
                    // multiplies both journal amounts and is stored on the header and on any newly
                    // created stock row.
                    toGCRate = ApplicationHelper.getToGCRate(request, session, CurrencyID);


                    String BatchRefNo = ApplicationHelper.getParameter(request, "BatchRefNo");


                    // A blank reference gets a generated value made of the session-zone date as
                    // yyyyMMdd plus a slash, four random characters, a slash and the user id, so
                    // user 7 gets "<yyyyMMdd>/<4 chars>/7". A generated value still goes through
                    // the duplicate check below.
                    if (ApplicationHelper.isBlank(BatchRefNo)) {
                        BatchRefNo = ApplicationHelper.formatDate(session.timeZone, "yyyyMMdd/") + ApplicationHelper.randomString(4) + "/" + session.getUserId();
                    }



                    // Customer, date and warehouse are checked in that order, and only the first
                    // missing field is reported.
                    if (ApplicationHelper.isBlank(CustomerID)) {
                        throw new ValidationException(ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "not Selected"));
                    }
                    if (ApplicationHelper.isBlank(DatePurchased)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Date Returned not provided"));
                    }
                    if (ApplicationHelper.isBlank(WareHouseID)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "WareHouse not Selected"));
                    }




                    String sql;
                    // Both totals are in the transaction currency: _TotalAmount sums Qty times the
                    // sold price and _TotalCPrice sums Qty times the cost price over all items.
                    double _TotalAmount = 0;
                    double _TotalCPrice = 0;


                    //check if the customerid is an offline customerid:OF_ID
                    String CustomerIDx = CustomerID;
                    // The test is case-sensitive and needs more than three characters: "OF12" is
                    // looked up by OF_ID, while "OF1" and "of12" are used as given.
                    if (CustomerIDx.length() > 3 && CustomerIDx.substring(0, 2).equals("OF")) {
                        sql = "select `ID` from `customers` where `OF_ID`=?";
                        String offlineMatch = null;
                        int offlineRows = 0;
                        // Every matching row is counted, but only the first row's ID is kept.
                        try (PreparedStatement ps = prepare(db, sql, CustomerIDx); ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                if (offlineRows++ == 0) {
                                    offlineMatch = rs.getString("ID");
                                }
                            }
                        }
                        // Zero matches and more than one match both abort the save. The message
                        // asks the user to sync later, since the offline ID may not have reached
                        // the customers table yet.
                        if (offlineRows != 1) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Could not find") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "with specified offline") + " ID:" + CustomerIDx + " " + ApplicationHelper.translate(session, "try sync later"));
                        }
                        // From here on CustomerID holds the internal ID, which goes into the
                        // header's SupplierID column and the voucher's Receiver text.
                        CustomerID = offlineMatch;
                    }

                    double TotalAddiscount = 0;
                    double AddiscountSELECTED_TotalAmount = 0;
                    double AddiscountNOTSELECTED_TotalAmount = 0;
                    // ProductID and ANotes_ are declared outside the item loop so that after it
                    // they still hold the last item's values, which the single-item description
                    // below relies on.
                    String ProductID = "";
                    String ANotes_ = "";

                    sql = "select `LocationID` from `warehouses` where `ID`=?";

                    try (PreparedStatement ps = prepare(db, sql, WareHouseID); ResultSet rs = ps.executeQuery()) {

                        rs.next();


                        // The chosen warehouse must belong to the session's location; a warehouse
                        // from another location is rejected before anything is written.
                        if (rs.getInt("LocationID") != session.getLocationId()) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Selected") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + " " + ApplicationHelper.translate(session, "is not in your") + " " + ApplicationHelper.translate(session, session.getLocationLabel()));
                        }
                    }



                    //FIRST check if the stockintake record exist
                    sql = "select `ID_` from `stockintakes_b` where `BatchRefNo`=?";
                    // The duplicate reference check runs before the transaction starts, so a clash
                    // with an existing batch fails without any row being written.
                    try (PreparedStatement ps = prepare(db, sql, BatchRefNo); ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) { //StockIntake record already exist
                            throw new ValidationException("Record already exist with given Batch/Ref/Inv No: " + BatchRefNo);
                        }
                    }

                    //START TRANSACTION

                    db.beginTransaction();



                    // The new header's ID_ comes from seq_next_val. The customer is stored in
                    // SupplierID, isProduction is fixed at 0 and Isreturned at 1, and both
                    // registration stamps use UTC_TIMESTAMP(). PurchaseAmount, PaidAmount,
                    // JournalID and PVoucherID are filled by the UPDATE after the items are saved.
                    sql = "INSERT INTO `stockintakes_b` ("
                            + "`ID_` "
                            + ",`BatchRefNo`"
                            + ",`isProduction`"
                            + ",`SupplierID` "
                            + ",`WareHouseID` "
                            + ",`DatePurchased` "
                            + ",`Currency` "
                            + ",`UserID` "
                            + ",`ANotes` "
                            + ",`DateRegistered` "
                            + ",`DateRegistered_` "
                            + ",`Isreturned` "
                            + ",`ToGCRate` "
                            + ")"
                            + "VALUES ("
                            + "seq_next_val('stockintakes_b') "
                            + ",?,"
                            + " 0, "
                            + " ?, "
                            + "?, "
                            + "?, "
                            + "'" + CurrencyID + "', "
                            + ""
                            + session.getUserId() + ", "
                            + "?, "
                            + "UTC_TIMESTAMP()" + " , "
                            + "" + "UTC_TIMESTAMP()" + " , "
                            + "" + "1" + " , "
                            + "'" + toGCRate + "' "
                            + ")";

                    // The five placeholders are bound in column order: reference, customer,
                    // warehouse, date and notes. Empty notes become SQL NULL through prepare's
                    // null handling.
                    try (PreparedStatement ps = prepare(db, sql, BatchRefNo, CustomerID, WareHouseID, DatePurchased, ANotes.isEmpty() ? null : ANotes)) {
                        ps.executeUpdate();
                    }

                    // The code treats the last insert id as the new header's ID. It becomes every
                    // line row's BatchID, the reference on both journal entries, the key of the
                    // closing UPDATE and the reply's val attribute.
                    final int NewBatchID = db.getLastInsertId();


                    String NewStockIDS = null;
                    int ix = 0;
                    String ITEMDESC = "";
                    final String Items = ApplicationHelper.getParameter(request, "Items");
                    // ItemsData is read raw, decoded and split on newlines, so each item field
                    // arrives as its own array entry in the order the client's Validate function
                    // wrote them.
                    ItemsRawData = ApplicationHelper.getRawParameter(request, "ItemsData");
                    ItemsRawData = ApplicationHelper.decodeValue(ItemsRawData);
                    final String[] itemssplit = ApplicationHelper.split("\n", ItemsRawData);

                    // nU bounds the loop, which steps by five, so the count is expected to be a
                    // multiple of five entries.
                    int nU = ApplicationHelper.countItems(itemssplit);

                    int i = 0;



                    // each item is sent as 5 lines: product id, qty, unit cost price, unit sold price, notes
                    for (i = 0; i < nU; i += 5) {

                        // For two items the client sends "P1\n2\n10\n15\nnoteA_\nP2\n1\n5\n8\n_",
                        // which splits into ten entries; the loop reads entries 0 to 4 when i is 0
                        // and entries 5 to 9 when i is 5. Each notes entry carries the "_" the
                        // client appends, and the sanitize call uses '_' as its argument.
                        ProductID = ApplicationHelper.trimValue(itemssplit[i + 0]);
                        final double Qty = ApplicationHelper.parseAmount(ApplicationHelper.trimValue(itemssplit[i + 1]));
                        final double UnitCostPrice = ApplicationHelper.parseAmount(ApplicationHelper.trimValue(itemssplit[i + 2]));
                        final double UnitSoldPrice = ApplicationHelper.parseAmount(ApplicationHelper.trimValue(itemssplit[i + 3]));
                        ANotes_ = ApplicationHelper.sanitize(ApplicationHelper.trimValue(itemssplit[i + 4]), '_');


                        // Only a quantity of exactly zero is rejected here, and it aborts the
                        // whole submission naming the product.
                        if (Qty == 0) throw new ValidationException(ApplicationHelper.translate(session, "No Qty Returned was not provided for") + " Product-ID: " + ProductID);


                        // For Qty 2, cost 10 and sold 15, the cost total grows by 20 and Amount
                        // adds 30 to the sales total.
                        _TotalCPrice += Qty * UnitCostPrice;

                        double Amount = Qty * UnitSoldPrice;
                        _TotalAmount += Amount;


                        // The line row starts with StockID 0 because the stock row is only known
                        // after the lookup or insert below; StockID is patched further down once
                        // it is known. Qty and both prices are written as the parsed doubles.
                        sql = "INSERT INTO `stockintakes` ("
                                + "`ID` "
                                + ",`BatchID`"
                                + ",`ProductID` "
                                + ",`StockID` "
                                + ",`Notes`"
                                + ",`Qty` "
                                + ",`UnitCostPrice` "
                                + ",`SellingPrice` "
                                + ")"
                                + "VALUES ("
                                + "seq_next_val('stockintakes') "
                                + ", "
                                + "'" + NewBatchID + "', "
                                + "?, "
                                + "" + (0) + ", "
                                + "?,"
                                + ""
                                + Qty + ", "
                                + ""
                                + UnitCostPrice + ", "
                                + ""
                                + UnitSoldPrice + " "
                                + ")";



                        try (PreparedStatement ps = prepare(db, sql, ProductID, ANotes_)) {
                            ps.executeUpdate();
                        }
                        // This line row's ID is reused three ways: as LastSID on the stock row, as
                        // the key of the StockID patch, and as an entry in NewStockIDS.
                        final String NewTransactionID = "" + db.getLastInsertId();




                        // ix counts saved items; only the value 1 matters, for building ITEMDESC
                        // after the loop.
                        ix++;
                        String StockID = "";

                        // The statement and result set are closed by the finally block because
                        // control may leave through the catch branch, which does its own inserts.
                        sql = "select `ID` from `stocks` where `PID`=? and `WID`=?";
                        final PreparedStatement stockps = prepare(db, sql, ProductID, WareHouseID);
                        final ResultSet stockrs = stockps.executeQuery();

                        // When no stock row matches, reading a column after a false next() raises
                        // an SQLException. That exception, like the explicit blank-ID one, sends
                        // control to the insert branch; any other exception in this block goes
                        // there too.
                        try {
                            stockrs.next();
                            if (ApplicationHelper.isBlank(stockrs.getString("ID"))) {
                                throw new ValidationException("No record found");
                            }
                            StockID = stockrs.getInt("ID") + "";

                            // Stock is increased in place: a row holding 8 units and a returned
                            // Qty of 2 ends at 10, and LastSID points at this line row.
                            sql = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+" + Qty + "," + "`LastSID` = " + NewTransactionID + "" + " WHERE `ID` =" + StockID + " ";

                            db.execute(sql);
                        } catch (final Exception e) {//no stock record yet for this product in this warehouse

                            // A new stock row takes its ID from the database (NULL is passed). It
                            // starts with UnitsInStock equal to this item's Qty, carries this
                            // item's prices, currency and rate, uses the return date as
                            // LastStockDate, and has SupplierID set to 1.
                            sql = "INSERT INTO `stocks` ("
                                    + " `ID` "
                                    + ", `PID` "
                                    + ", `WID` "
                                    + ", `UnitsInStock` "
                                    + ", `UnitCostPrice` "
                                    + ", `SellingPrice` "
                                    + ", `Currency` "
                                    + ", `ToGCRate` "
                                    + ", `LastSID` "
                                    + ", `LastStockDate` "
                                    + ", `SupplierID` "
                                    + ") VALUES ("
                                    + " NULL "
                                    + ", ?, "
                                    + "?, "
                                    + "" + Qty + ", "
                                    + "" + UnitCostPrice + ", "
                                    + "" + UnitSoldPrice + ", "
                                    + "'" + CurrencyID + "', "
                                    + "" + toGCRate + ", "
                                    + ""
                                    + NewTransactionID + ", "
                                    + "?, "
                                    + "" + 1 + " "
                                    + " )";


                            try (PreparedStatement ps = prepare(db, sql, ProductID, WareHouseID, DatePurchased)) {
                                ps.executeUpdate();
                            }
                            //copy the reorder level from the product
                            StockID = db.getLastInsertIdOrZero() + "";
                            // The joined update copies ReOderLevel from the product onto the stock
                            // row just created, identified by the insert id read just above.
                            sql = "update `stocks`,`products` set `stocks`.`ReOderLevel`=`products`.`ReOderLevel` where `stocks`.`PID`=`products`.`ID` and `stocks`.`ID`=" + (StockID);
                            db.execute(sql);
                        } finally {
                            // Both branches reach this point, so the lookup's result set and
                            // statement are always closed before the next item.
                            stockrs.close();
                            stockps.close();
                        }

                        //set the stockid in the transaction table

                        db.execute("UPDATE `stockintakes` SET `StockID` = " + (StockID) + " WHERE `ID` =" + NewTransactionID + "  ");


                        if (NewStockIDS == null) {
                            NewStockIDS = NewTransactionID + "";
                        } else NewStockIDS += "," + NewTransactionID;

                    }

                    // With exactly one item, ITEMDESC becomes ", <product name> <notes>" from the
                    // last ProductID and ANotes_. With two or more items it stays empty, so
                    // remarks, purpose, log and status texts carry only the reference.
                    if (ix == 1) {
                        try (PreparedStatement ps = prepare(db, "select `Name` from `products`  where `ID`=?", ProductID); ResultSet productRow = ps.executeQuery()) {
                            productRow.next();
                            ITEMDESC = ", " + productRow.getString("Name") + " " + ANotes_;
                        }
                    }


                    //journal entries for the sales value and the cost value of the returned goods
                    AccountingUtil.createJournalEntry(request, db, session, NewBatchID, 46, _TotalAmount * toGCRate, DatePurchased, "Sales-Value for Return Inwards with BatchID:" + NewBatchID + " ref no:" + BatchRefNo);

                    // Both entries multiply a transaction-currency total by toGCRate: a sales
                    // total of 30 at rate 2 posts 60, and a cost total of 20 at the same rate
                    // posts 40.
                    AccountingUtil.createJournalEntry(request, db, session, NewBatchID, 47, _TotalCPrice * toGCRate, DatePurchased, "Cost/Stock-Value for Return Inwards with BatchID:" + NewBatchID + " ref no:" + BatchRefNo);




                    // "0" is what the header stores in JournalID or PVoucherID when the matching
                    // delegated write is skipped.
                    String CustomerJournalID = "0";
                    String PVoucherID = "0";

                    // The customer credit journal is written only when the sales total is
                    // positive; a return whose sold prices are all zero skips it.
                    if (_TotalAmount > 0) {
                        // The delegated servlet gets its inputs through request attributes, not
                        // parameters. Its output goes into a new BufferedResponse instead of this
                        // response.
                        request.setAttribute("ign_pre_called_amodule", true);
                        request.setAttribute("Amount", _TotalAmount);
                        request.setAttribute("Remarks", ApplicationHelper.localize(session, "Return inwards with Batch/Ref-No") + ":" + BatchRefNo + ITEMDESC);

                        // 1=cr
                        request.setAttribute("Type", "1");
                        request.setAttribute("Date", ApplicationHelper.convertDate(session.timeZone, DatePurchased, ""));

                        // TransactionCommit is false for each delegated call and is set to true
                        // only after both calls have run.
                        request.setAttribute("TransactionCommit", false);
                        ApplicationHelper.logDebug(session, "calling Credit journal");
                        invokeServletQuietly(request, new BufferedResponse(), db, session, "/Sales_JournalWrite.jsp", null);
                        // Success is read back from the TransactionSuccess attribute the called
                        // servlet leaves on the shared request. A false value throws with the
                        // session's credit account and error detail.
                        final boolean TransactionStatus = ApplicationHelper.asBoolean(request.getAttribute("TransactionSuccess"));

                        if (!TransactionStatus) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Transfered execution for credit " + session.getCreditAccount() + " failed -- " + session.getErrorDetail()));
                        }
                        // NewCustomerJournalID is read only after success, and its value is later
                        // stored in the header's JournalID.
                        CustomerJournalID = request.getAttribute("NewCustomerJournalID").toString();

                        ApplicationHelper.logDebug(session, "Transaction Status:" + TransactionStatus);
                    }


                    // A refund voucher needs three things: the WritePaymentVoucher checkbox set to
                    // 1, a positive sales total, and privilege 157. renderTotalsPayment only
                    // offers the checkbox to users with that same privilege.
                    if (ApplicationHelper.getIntParameterOrZero(request, "WritePaymentVoucher") == 1 && _TotalAmount > 0) {
                        if (session.hasPrivilege(157)) {
                            request.setAttribute("ReceiverType", "1");
                            request.setAttribute("Amount", _TotalAmount);

                            // The receiver text uses the resolved internal customer ID, not an
                            // offline OF ID the user may have typed.
                            request.setAttribute("Receiver", "" + session.getCustomerLabel() + " ID:" + CustomerID);
                            request.setAttribute("PaymentMadeBy", "" + session.getUserName());
                            request.setAttribute("PaymentApprovedBy", "" + session.getUserName());
                            request.setAttribute("Purpose", ApplicationHelper.localize(session, "Refund for return-inwards Batch/Ref-No") + ":" + BatchRefNo + ITEMDESC);


                            // The return date is converted with the session time zone, the same
                            // way as for the credit journal.
                            request.setAttribute("Date", ApplicationHelper.convertDate(session.timeZone, DatePurchased, ""));

                            request.setAttribute("PatchSeconds", "true");



                            ApplicationHelper.logDebug(session, "calling payment voucher");

                            request.setAttribute("TransactionCommit", false);
                            // Like the journal call this reuses the request, so the attributes set
                            // for the journal (Amount, Date, TransactionCommit) are overwritten
                            // here or carried over where not reset.
                            invokeServletQuietly(request, new BufferedResponse(), db, session, "/PVoucher_Write.jsp", PVoucherWriteServlet.class);



                            final boolean TransactionStatus = ApplicationHelper.asBoolean(request.getAttribute("TransactionSuccess"));

                            if (!TransactionStatus) throw new ValidationException(ApplicationHelper.translate(session, "Transfered execution for Payment Voucher failed -- " + session.getErrorDetail()));
                            // NewPVoucherID is read only after success and becomes the header's
                            // PVoucherID.
                            PVoucherID = request.getAttribute("NewPVoucherID").toString();

                            ApplicationHelper.logDebug(session, "Transaction Status:" + TransactionStatus);
                        }
                    }


                    request.setAttribute("TransactionCommit", true);

                    // PurchaseAmount and PaidAmount both get the unconverted sales total, so a
                    // return worth 30 stores 30 in each, together with the journal and voucher IDs
                    // or "0".
                    db.execute("UPDATE `stockintakes_b` SET  "
                            + "`PurchaseAmount` = '" + _TotalAmount + "'"
                            + " ,`PaidAmount` = '" + _TotalAmount + "'"
                            + " ,`JournalID` = '" + CustomerJournalID + "'"
                            + " ,`PVoucherID` = '" + PVoucherID + "'"
                            + " WHERE `ID_` =" + NewBatchID + "  ");




                    // The request is recorded after all writes, and then the connection state is
                    // checked.
                    ApplicationHelper.recordRequest(request, db, session);


                    // A failure recorded on the connection during any of the statements surfaces
                    // here as a ValidationException carrying the database's message.
                    if (!db.isOk()) {
                        throw new ValidationException(db.getErrorMessage());
                    }



                    // The activity log, the user notification and the status message share one
                    // text built from the reference and ITEMDESC.
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.localize(session, "Registered") + " " + ApplicationHelper.localize(session, "return") + " " + ApplicationHelper.localize(session, "inwards") + " " + ApplicationHelper.localize(session, "with") + " " + ApplicationHelper.localize(session, "Batch/Ref-No") + ":" + BatchRefNo + ITEMDESC);
                    ApplicationHelper.notifyUsers(session, db, 10, ApplicationHelper.localize(session, "Registered") + " " + ApplicationHelper.localize(session, "return") + " " + ApplicationHelper.localize(session, "inwards") + " " + ApplicationHelper.localize(session, "with") + " " + ApplicationHelper.localize(session, "Batch/Ref-No") + ":" + BatchRefNo + ITEMDESC);
                    session.setStatusMessage(ApplicationHelper.translate(session, "Return inwards with Batch/Ref-No") + ":" + BatchRefNo + ITEMDESC + "  " + ApplicationHelper.translate(session, "registered"));
                    // For reference R-9 and batch 55 the reply is <TransactionID BatchRefNo="R-9"
                    // tdesc="<customer label> Returned-Inwards - R-9" val="55"  />.
                    replyXml.append("<TransactionID ");
                    replyXml.append("BatchRefNo=\"" + BatchRefNo + "\" ");
                    replyXml.append("tdesc=\"" + session.getCustomerLabel() + " Returned-Inwards" + " - " + BatchRefNo + "\" ");
                    replyXml.append("val=\"" + NewBatchID + "\" ");
                    replyXml.append(" />");

                    // The customer balances are appended after the TransactionID element, inside
                    // the same reply.
                    ApplicationHelper.appendCustomerBalances(db, session, request, replyXml);

                } catch (final SQLException sqlex) {
                    // SQL failures are logged with this servlet's info string; they set no error
                    // message here.
                    ApplicationHelper.logSqlError(db.getConnection(), sqlex, session, this.getServletInfo());
                } catch (final Exception ex) {
                    // Validation failures and every other non-SQL exception end up as the session
                    // error message, which is shown in place of a reply.
                    session.setErrorMessage(ex.getMessage());
                }

                // appendReply runs whether or not the save succeeded, passing an empty string
                // after a failure.
                ApplicationHelper.appendReply(content, session, replyXml.toString());
                break;
            }

            default://shows entry form

                // The form posts back with rpMode 4 to this servlet. Its reset, validate, confirm
                // and print hooks name functions that renderScript defines under pU.ps.FormName.
                ApplicationHelper.writeFormHeader(content, session, FormName, new String[]{
                            "rpMode", "4",
                            "onpostformreset", "pU.ps." + FormName + ".resetform",
                            "action", "StockIntakeReturnInward.jsp",
                            "validator", "pU.ps." + FormName + ".Validate",
                            "confirmmessage", "pU.ps." + FormName + ".confirmmessage",
                            "printpophandler", "pU.ps." + FormName + ".callprint"
                        });

                int index = 0;
                int production;
                // The Production request value only decides whether the totals and payment section
                // is hidden; it is not posted back or saved.
                if (ApplicationHelper.isChecked(ApplicationHelper.getRequestValue(request, "Production"))) {
                    production = 1;
                } else {
                    production = 0;
                }
                String label = "";
                // the totals and payment section is hidden for production
                String totalsStyle;
                if (production == 1) {
                    totalsStyle = "display:none";
                } else {
                    totalsStyle = "";
                }


                // Both layouts call the same render helpers and account pickers. The accordion
                // nests them in three collapsible panels and puts the barcode search under the
                // items table; the grid puts it beside the totals.
                if (session.accordionLayout) {

                    // RETURN INFO
                    ApplicationHelper.appendHtml(content, "<div class=\"panel-group\" id=\"" + FormName + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + FormName + "headingOne\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + FormName + "accordion\" href=\"#" + FormName + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + FormName + "collapseOne\">"
                            + "          " + ApplicationHelper.translate(session, "Return Info")
                            + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + FormName + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + FormName + "headingOne\">"
                            + "<div class=\"panel-body\">"
                            + "");
                    // Return info and reference fields share the first panel, which is the only
                    // one rendered expanded.
                    renderReturnInfo(request, content, session, db, FormName);
                    renderReferenceFields(request, content, session, db, FormName);

                    //ITEMS IN CART
                    ApplicationHelper.appendHtml(content, "</div>"
                            + "    </div>"
                            + "</div>"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + FormName + "headingTwo\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + FormName + "accordion\" href=\"#" + FormName + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + FormName + "collapseTwo\">"
                            + "          " + ApplicationHelper.translate(session, "Items in cart")
                            + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + FormName + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + FormName + "headingTwo\">"
                            + "<div class=\"panel-body\">"
                            + "");
                    // The items table is emitted empty; its rows are added by the script's
                    // addcartrow.
                    renderItemsTable(request, content, session, db, FormName);
                    ApplicationHelper.appendHtml(content, "<hr class=\"clear\" width=\"100%\"/>");
                    renderBarcodeSearch(request, content, session, db, FormName);

                    //TOTALS AND PAYMENT INFO
                    ApplicationHelper.appendHtml(content, "</div>"
                            + "    </div>"
                            + "</div>"
                            + "<div class=\"panel panel-default\" style=\"" + totalsStyle + "\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + FormName + "headingThree\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + FormName + "accordion\" href=\"#" + FormName + "collapseThree\" aria-expanded=\"false\" aria-controls=\"" + FormName + "collapseThree\">"
                            + "          " + ApplicationHelper.translate(session, "Totals and Payment Info")
                            + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + FormName + "collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + FormName + "headingThree\">"
                            + "<div class=\"panel-body padding-lr-20\">"
                            + "");
                    // The totals panel also carries the account pickers, so hiding it for
                    // production hides them too.
                    renderTotalsPayment(request, content, session, db, FormName);
                    AccountingUtil.writeAccountPickers(content, session, db, FormName, 46, 47, 27, 28);
                    ApplicationHelper.appendHtml(content, "</div>"
                            + "    </div>"
                            + "</div>"
                            + "</div>");
                } else {

                    // The grid layout uses two half-width columns for the header fields and later
                    // for totals and barcode search.
                    ApplicationHelper.appendHtml(content, "<div class=\"col-sm-6\" >");



                    // Return date, customer, currency and rate go in the left column.
                    renderReturnInfo(request, content, session, db, FormName);

                    ApplicationHelper.appendHtml(content, "</div>");

                    ApplicationHelper.appendHtml(content, "<div class=\"col-sm-6\" >");
                    // Reference, remarks and warehouse go in the right column.
                    renderReferenceFields(request, content, session, db, FormName);
                    ApplicationHelper.appendHtml(content, "</div>");
                    ApplicationHelper.appendHtml(content, "<hr class=\"clear\" width=\"100%\"/>");

                    renderItemsTable(request, content, session, db, FormName);
                    ApplicationHelper.appendHtml(content, "<hr class=\"clear\" width=\"100%\"/>");
                    // Only the totals column takes totalsStyle; the barcode search beside it stays
                    // visible in production mode.
                    ApplicationHelper.appendHtml(content, "<div class=\"col-sm-6 padding-lr-20\" style=\"" + totalsStyle + "\" >");
                    renderTotalsPayment(request, content, session, db, FormName);
                    ApplicationHelper.appendHtml(content, "</div>");
                    ApplicationHelper.appendHtml(content, "<div class=\"col-sm-6 padding-lr-20\" >");
                    renderBarcodeSearch(request, content, session, db, FormName);
                    ApplicationHelper.appendHtml(content, "</div>");

                    // The same account codes are passed as in the accordion layout.
                    AccountingUtil.writeAccountPickers(content, session, db, FormName, 46, 47, 27, 28);
                }

                // The script comes after the form markup because it immediately appends the first
                // cart row to the SalesItems table, which must already exist.
                renderScript(request, content, session, db, FormName);
                ApplicationHelper.writeFormEnd(content, session, FormName);
                break;

        }
        // The title is built from the translated customer label, and rpMode is passed along so the
        // page renderer also knows the mode.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Register") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "Return Inwards"), content, rpMode);
    }


    // Pressing Enter in the search box or clicking "+" hands the box and the qty field to
    // selectsearchstockid. The qty field starts at "1" when the BarcodeScanner preference is 1,
    // and the scan icon fills the search box through scanbrowser.
    protected void renderBarcodeSearch(final HttpServletRequest request, final StringBuilder b, final UserSession session, final DbConnection db, final String FormName) {

        ApplicationHelper.appendLabeledHtml(b, session, ApplicationHelper.translate(session, "Barcode / ProductID"), ""
                + "<div class=\"input-group\" >"
                + "     <input size=\"6\"  type=\"text\" id=\"" + FormName + "SearchStockID\"   onkeypress=\"doonenter(event,function(){pU.ps." + FormName + ".selectsearchstockid($$('" + FormName + "SearchStockID'),$$('" + FormName + "Qtyf')); return false;})\" />"
                + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + FormName + "SearchStockID')\"/>"
                + "     " + ApplicationHelper.translate(session, "Qty") + ": <input size=\"5\"  type=\"text\" id=\"" + FormName + "Qtyf\" value=\"" + (session.getPreferenceInt("BarcodeScanner") == 1 ? "1" : "") + "\" class=\"numeric\"  />"
                + "<input type=\"button\"   value=\"+\"   onclick=\"pU.ps." + FormName + ".selectsearchstockid($$('" + FormName + "SearchStockID'),$$('" + FormName + "Qtyf')); return false;\"/>"
                + "</div>");

    }

    // The date field is named DatePurchased, which is the parameter the save path reads as the
    // return date. A customer is preselected only when a positive CustomerID comes with the
    // request; otherwise customerNumber stays -1 and the picker starts empty.
    protected void renderReturnInfo(final HttpServletRequest request, final StringBuilder b, final UserSession session, final DbConnection db, final String FormName) {

        ApplicationHelper.appendDateField(b, session, "DatePurchased", "", "", ApplicationHelper.translate(session, "Date Returned"), true);
        int customerNumber = -1;
        if (ApplicationHelper.isPresent(ApplicationHelper.getRequestValue(request, "CustomerID"))) {
            customerNumber = ApplicationHelper.getIntValue(request, "CustomerID");
        }
        ApplicationHelper.writeCustomerPickerWithIds(b, session, db, FormName, true, true, "", (customerNumber > 0 ? customerNumber + "" : ""));
        ApplicationHelper.writeCurrencyInput(b, session, FormName);
        ApplicationHelper.writeToGcRateDefault(b, session, FormName);
    }

    // The reference is prefilled from an InvoiceID request value, so InvoiceID 42 gives "INV-42";
    // otherwise it starts blank and the server generates one if it is left blank.
    protected void renderReferenceFields(final HttpServletRequest request, final StringBuilder b, final UserSession session, final DbConnection db, final String FormName) {

        String invoiceRef = "";
        if (ApplicationHelper.isPresent(ApplicationHelper.getRequestValue(request, "InvoiceID"))) {
            invoiceRef = "INV-" + ApplicationHelper.getStringValue(request, "InvoiceID");
        }
        ApplicationHelper.appendTextField(b, session, "BatchRefNo", invoiceRef, ApplicationHelper.translate(session, "Reference-No (Batch,Invoice)"), FormName + "BatchRefNo", 25);
        ApplicationHelper.appendTextareaField(b, session, "ANotes", "", ApplicationHelper.translate(session, "Remarks"), null, false, new String[]{"maxlength", "250", "rows", "1", "id", FormName + "ANotes"});
        ApplicationHelper.writeWarehousePicker(b, session, db, FormName);
    }

    // The header row is the table's first tr, which is why the script's loops start at index 1.
    // Body rows built by addcartrow have ten cells, the last two hidden: ProductID at index 8 and
    // a running row number at index 9.
    protected void renderItemsTable(final HttpServletRequest request, final StringBuilder b, final UserSession session, final DbConnection db, final String FormName) {

        ApplicationHelper.appendHtml(b, ""
                + "<div  class=\"scrolldiv table-responsive\">"
                + "       <table class=\"table table-condensed table-striped SalesItems\"  id=\"" + FormName + "SalesItems\"  >"
                + "       \t<thead>"
                + "<tr>"
                + "<th>" + ApplicationHelper.translate(session, "S/N") + "</th>"
                + "<th>" + ApplicationHelper.translate(session, "Description") + "</th>"
                + "<th>" + session.getProductLabel() + "</th>"
                + "<th>" + ApplicationHelper.translate(session, "Qty") + "</th>"
                + "<th>" + ApplicationHelper.translate(session, "Unit Cost Price") + "</th>  "
                + "<th>" + ApplicationHelper.translate(session, "Unit Sold Price") + "</th>  "
                + "<th>" + ApplicationHelper.translate(session, "Amount") + "</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
                + "</tbody>"
                + "</table>"
                + "</div>");
    }

    // Items and ItemsData are empty hidden fields that Validate fills just before submit. The
    // Total field is read-only and kept up to date by calcTotal_Vat.
    protected void renderTotalsPayment(final HttpServletRequest request, final StringBuilder b, final UserSession session, final DbConnection db, final String FormName) {
        ApplicationHelper.appendHiddenField(b, session, "Items", "", new String[]{"id", FormName + "Items"});
        ApplicationHelper.appendHiddenField(b, session, "ItemsData", "", new String[]{"id", FormName + "ItemsData"});


        ApplicationHelper.appendHtml(b, "<div class=\"form-group no-margin-bottom\">"
                + ApplicationHelper.translate(session, "Sales Value Of Goods Returned")
                + "</div>");

        ApplicationHelper.appendHtml(b, "<div class=\"form-group\">");
        ApplicationHelper.appendAmountField(b, session, "CustomerPurchase", "0", session.getTotalLabel(), true, FormName, new String[]{"id", FormName + "Total", "readonly", "readonly"});
        ApplicationHelper.appendHtml(b, "</div>");

        if (session.hasPrivilege(157)) {
            // The checkbox is rendered only with privilege 157. Its handler shows or hides the
            // voucher section below, which starts hidden.
            ApplicationHelper.appendCheckboxField(b, session, "WritePaymentVoucher", "1", "", false, ApplicationHelper.translate(session, "Refund the") + " " + session.getCustomerLabel() + " " + ApplicationHelper.translate(session, "and write Payment-Voucher"), "if(this.checked) $('#" + FormName + "paymentvoucherdiv').show(); else $('#" + FormName + "paymentvoucherdiv').hide();", new String[0]);

        }
        ApplicationHelper.appendHtml(b, "<div id=\"" + FormName + "paymentvoucherdiv\" style=\" display:none\">");
        // Mode 0 (cash) hides the bank details block; any other mode shows it and scrolls it into
        // view.
        ApplicationHelper.appendLabeledHtml(b, session, ApplicationHelper.translate(session, "Mode of payment"), "<select  class=\"form-control\" id=\"" + FormName + "Mode\"  val=\"0\" name=\"Mode\" onchange=\"if(this.value==0) $('#" + FormName + "BankInfo').hide(); else $('#" + FormName + "BankInfo').show().get(0).scrollIntoView();\" >"
                + "<option value=\"0\" selected=\" selected\">" + ApplicationHelper.translate(session, "Cash") + "</option>"
                + "<option value=\"1\">" + ApplicationHelper.translate(session, "Bank Transfer") + "</option>"
                + "<option value=\"2\">" + ApplicationHelper.translate(session, "Cheque") + "</option>"
                + "     </select>");


        ApplicationHelper.appendHtml(b, "<div id=\"" + FormName + "BankInfo\" style=\"display:none;\">");
        ApplicationHelper.appendPickerField(b, session, "bankaccountpicker", "BankAccID", ApplicationHelper.translate(session, "Source Bank Account"), new String[]{"id", FormName + "BankAccID", "popupextrahint", FormName + "j28:c1"});

        ApplicationHelper.appendTextInput(b, session, "BankInfo", "", ApplicationHelper.translate(session, "Bank / Transaction Info / Cheque No."), 100);
        ApplicationHelper.appendHtml(b, "</div>");

        // The fund picker sits inside the voucher section, so it is hidden until a refund is
        // chosen.
        ApplicationHelper.appendFundPicker(b, session, db, FormName, ApplicationHelper.translate(session, "Fund"), "24", "41");
        ApplicationHelper.appendHtml(b, "</div>");
    }

    // Builds one script block that defines the cart functions under pU.ps.FormName. They work on
    // the SalesItems table by cell index: 3 qty, 4 cost, 5 sold price, 6 row total, 8 hidden
    // ProductID, 9 hidden row number. The block ends by adding the first blank row.
    protected void renderScript(final HttpServletRequest request, final StringBuilder b, final UserSession session, final DbConnection db, final String FormName) {

        ApplicationHelper.appendHtml(b, "<script type=\"text/javascript\">");

        final StringBuilder JS = new StringBuilder();



        // The shared product picker is created only if no earlier page has created it.
        JS.append("if(!pU[\"productpicker\"])        {"
                + "        pU.create_productpicker();\n"
                + "        }");
        JS.append("pU.ps." + FormName + ".activerow=null;\n");

        // Focus moves to the barcode box only on non-mobile clients with the BarcodeScanner
        // preference set to '1'. window.onfocus re-runs this check whenever the browser window
        // regains focus.
        JS.append("  pU.ps." + FormName + ".focusneeder=function(){"
                + "  if(!pU.AppClientMobile && $$('" + FormName + "SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('" + FormName + "SearchStockID').focus();\n"
                + "};\n");
        JS.append("  pU.ps." + FormName + ".focusneeder2=function(){"
                + " pU.ps." + FormName + ".focusneeder();\n"
                + "};");
        JS.append("    window.onfocus = function () { \n"
                + "       if(pU.ps." + FormName + ") pU.ps." + FormName + ".focusneeder();\n"
                + "      };");
        // The confirmation text shows the currency symbol, the formatted total, the customer ID
        // and the customer name read from the picker's keyname element.
        JS.append("\t  pU.ps." + FormName + ".confirmmessage=function()\n"
                + "{\n"
                + "   var " + FormName + "labela='" + ApplicationHelper.translate(session, "Return Inward") + "';\n"
                + " return '" + ApplicationHelper.translate(session, "About to execute") + " '+" + FormName + "labela+' " + ApplicationHelper.translate(session, "Transaction of Amount") + ": '+getcomboattr($$('" + FormName + "CurrencyID'),'valuesymbol')+' '+$$$('" + FormName + "Total')"
                + "+'<br/> " + ApplicationHelper.translate(session, "from") + " " + session.getCustomerLabel() + ":<br/> ID: '"
                + "+$$$('" + FormName + "CustomerID')+'<br/>'"
                + "+$('#" + FormName + "CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/>"
                + ApplicationHelper.translate(session, "SHOULD I CONTINUE")
                + "?';"
                + "};\n");//end confirmmessage
        // Validate requires a customer, then serialises every row after the header. Rows whose
        // hidden ProductID cell is empty, such as the trailing blank row, are skipped.
        JS.append(" pU.ps." + FormName + ".Validate=function()\n");
        JS.append("{\n");
        JS.append("\tif ($$$('" + FormName + "CustomerID')==\"\" ) {alert('" + ApplicationHelper.translate(session, "Select the") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + "');return false;}\n");
        JS.append("\t\n");


        JS.append("\tvar items=  $(\"#" + FormName + "SalesItems\").find(\"tr\")\n");
        JS.append("\tvar len=items.length;\n");
        JS.append("\tvar itemsdata=\"\";\n");
        JS.append("\tvar i=1;\n");
        JS.append("\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n");
        JS.append("\t{\n");
        JS.append("\t\tvar sitem=$(items[i]).children();\n");
        JS.append("              if(sitem[8].innerHTML=='') continue;\n");
        JS.append("\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n");
        JS.append("\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";\n");

        // The order product id, qty, cost, sold price, notes must match the server loop's i+0 to
        // i+4 reads; the notes cell is index 2 even though it is written last.
        JS.append("\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";\n");
        JS.append("\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";\n");
        JS.append("\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";\n");
        // Each item ends with "_" instead of a newline, and the next item starts with the "\n"
        // added at its beginning.
        JS.append("\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";\n");
        JS.append("\t}\n");

        // Items is set to the number of body rows, which includes the blank trailing row the loop
        // skipped.
        JS.append("$$('" + FormName + "Items').value=(len-1);");
        JS.append("$$('" + FormName + "ItemsData').value=itemsdata;");
        // If every row was skipped, submission stops with an "empty cart" alert.
        JS.append("if(itemsdata=='') {alert('" + ApplicationHelper.translate(session, "the cart is empty") + "'); return false;}");
        JS.append(" return true;");
        JS.append("}\n");




        // Opens the print page for the given BatchID in a tab titled tdesc unless pU.isbhtml is
        // set.
        JS.append(" pU.ps." + FormName + ".callprint=function(BatchID,tdesc)\n");
        JS.append("{\n");
        JS.append("\tif(!pU.isbhtml) pU.load_atag_url(\"StockIntakeReturnInwardPrinter.jsp?BatchID=\"+BatchID,tdesc);\n");
        JS.append("}\n");



        //recalculate the row total after a qty or price change

        JS.append(" pU.ps." + FormName + ".editQtyPrice=function(ele)\n");
        JS.append("{\n");
        // Climbs from the edited input to its row, writes the currency symbol and the formatted
        // Qty times sold price into cell 6 (qty 3 at 12.5 shows 37.5), then recalculates the form
        // total.
        JS.append(" var actrowc=$(ele).parent().parent().children('td');\n");
        JS.append(" var tqty=filter($(actrowc[3]).children().eq(0).val());");
        JS.append("actrowc[6].innerHTML= getcomboattr($$('" + FormName + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[5]).children().eq(0).val())) ;//Total Sold\n");
        JS.append("\tpU.ps." + FormName + ".calcTotal_Vat(true);\n");
        JS.append("}\n");


        //show the product picker for the clicked row
        JS.append("pU.ps." + FormName + ".showItemSelector=function(td)\n");
        JS.append("{\n");
        // The clicked row becomes activerow, so the picker's callback updatecart fills that row.
        // The picker's second filter box is cleared and focused.
        JS.append("pU.ps." + FormName + ".activerow=$(td).parent();");
        JS.append("pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();");
        JS.append("pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));");
        JS.append("pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();");
        JS.append("};\n");





        JS.append(" pU.ps." + FormName + ".selectsearchstockid=function(ele,qty)");
        JS.append("{\n");
        // Only alphanumeric characters are kept and the code is uppercased; an empty result just
        // refocuses the box.
        JS.append("var dat=filterAlphaNumeric(ele.value);\n");
        JS.append("dat=dat.toUpperCase();");
        JS.append(" if(dat=='') {ele.focus();return;}");


        JS.append("pU.ps." + FormName + ".selectsearchstockiddata(dat,qty.value);\n");


        // After adding, qty resets to '1' for scanner users and to empty otherwise, and the search
        // box is cleared for the next scan.
        JS.append("if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n");
        JS.append("ele.value='';\n");
        JS.append("ele.focus();\n");
        JS.append("};\n");

        // Looks the code up in three places in turn: existing cart rows, the product picker's
        // rows, and the server.
        JS.append(" pU.ps." + FormName + ".selectsearchstockiddata=function(dat,qty)");
        JS.append("{\n");

        //check if the product with same StockID has been ordered before
        JS.append("var exists=$(\"tr[pid='R_\"+dat+\"']\",$('#" + FormName + "SalesItems'));");
        JS.append("if(exists.length==0) ");
        JS.append("exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#" + FormName + "SalesItems'));");
        JS.append("if(exists.length>0) ");//existing
        JS.append("{");//existing block
        JS.append("  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);");
        // For a match the quantity is added, so 2 in the cart plus a scanned 1 gives 3, and
        // change() triggers editQtyPrice to update the row total.
        JS.append("    qtyedito.val( (qtyedito.val()*1) + (qty*1) );");
        JS.append(" qtyedito.change();");
        JS.append("} ");//end existing block
        JS.append("else");
        JS.append("{");//new block
        // A new item always lands in activerow, which sortcartitem keeps pointed at the last,
        // blank row.
        JS.append("pU.ps." + FormName + ".activerow.children('td').eq(3).children().eq(0).val(qty);");

        JS.append("  var item=$('tr.R_'+dat,$('#productpopcontents'));");

        JS.append("if(item.length>0) ");
        JS.append("{");
        // When the picker already lists the product, its row fills the cart through the same
        // updatecart used by manual selection.
        JS.append("pU.ps." + FormName + ".updatecart(null,item);");
        JS.append("} ");
        JS.append("else{");

        //not in the product picker: load it from the server
        JS.append("var itemrow=pU.ps." + FormName + ".activerow;");

        // The spinner shows in the description cell while the request runs.
        JS.append("itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + ApplicationHelper.translate(session, "Loading") + "...\");");
        // The code is put into the hidden ProductID cell right away. This makes the row non-blank,
        // so the addcartrow call below appends a new blank row while the request is still pending.
        JS.append("itemrow.children('td').eq(8).text(dat);\n");

        JS.append("$.ajax({");
        JS.append("    type: 'GET',");
        JS.append("   dataType :'xml',");
        JS.append("     url: 'Prod_PopJS.jsp?rpMode=2&BarcodePID='+dat,");
        JS.append("     success: function(data, textStatus)");
        JS.append("{");
        JS.append(" var Result = data.getElementsByTagName('Result').item(0);");
        // A response without a Result element leaves the row showing a "not found" warning, with
        // the typed code still in its ProductID cell.
        JS.append("if(Result==null){ ");
        JS.append("itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + ApplicationHelper.translate(session, "No record found for Barcode or ProductID") + ": \"+dat);");
        JS.append("return;");
        JS.append("}");
        //set the content
        JS.append("var actrowc=itemrow.children('td');\n");
        JS.append("$(actrowc[3]).children().eq(1).text(Result.getAttribute('Measure'));");
        JS.append("$(actrowc[3]).children().eq(0).attr('required','required');\n");
        JS.append("$(actrowc[4]).children().eq(0).attr('required','required');\n");
        JS.append("$(actrowc[5]).children().eq(0).attr('required','required');\n");

        JS.append(" actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n");
        // Server prices are divided by the form's conversion rate to show them in the transaction
        // currency: a CPrice of 100 at rate 2 shows 50.
        JS.append(" $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('CPrice'))/getToGCRate('" + FormName + "')));//UnitCostPrice\n");
        JS.append(" $(actrowc[5]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getToGCRate('" + FormName + "')));//UnitSoldPrice\n");
        // The row's ProductID cell is replaced with the ID from the response, so a scanned barcode
        // is saved as the product's ID.
        JS.append(" actrowc[8].innerHTML=Result.getAttribute('ID');//ProductID\n");
        // A price that formats to '0' is shown as an empty input.
        JS.append("if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n");
        JS.append("if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n");
        // Firing change on the qty input runs editQtyPrice, which fills the row total and
        // recalculates the form total.
        JS.append("$(actrowc[3]).children().eq(0).change();\n");

        JS.append("},");
        JS.append("     error: function (XMLHttpRequest, textStatus) {");
        JS.append("itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + ApplicationHelper.translate(session, "Barcode or ProductID") + ": \"+dat+\" " + ApplicationHelper.translate(session, "Failed") + ":\"+textStatus);");
        JS.append("  }");
        JS.append("   });");
        // Runs right after the request is sent, without waiting for it; the ProductID cell set
        // above lets a fresh blank row be appended.
        JS.append("pU.ps." + FormName + ".addcartrow(false);");
        JS.append("} ");
        JS.append("}");
        JS.append("};\n");



        JS.append(" pU.ps." + FormName + ".updatecart=function(active_element,tr_)\n");
        JS.append("{\n");
        JS.append("var tr=$(tr_);");

        // Copying pid and barcode onto the cart row is what lets later scans find this row as a
        // duplicate.
        JS.append("pU.ps." + FormName + ".activerow.attr('pid',tr.attr('pid'));\n");
        JS.append("pU.ps." + FormName + ".activerow.attr('barcode',tr.attr('barcode'));\n");
        JS.append("\t//update object\n");
        JS.append(" var actrowc=pU.ps." + FormName + ".activerow.children('td');\n");
        JS.append(" var datarowc=tr.children('td');\n");

        // Picker columns map as 0 id, 1 name, 2 sold price, 3 cost price, 4 measure, which appears
        // beside the qty input.
        JS.append("$(actrowc[3]).children().eq(1).text(datarowc[4].innerHTML);        ");
        JS.append("$(actrowc[3]).children().eq(0).attr('required','required');\n");
        JS.append("$(actrowc[4]).children().eq(0).attr('required','required');\n");
        JS.append("$(actrowc[5]).children().eq(0).attr('required','required');\n");

        // The description goes into the span after the hidden picker input, so the cell can still
        // open the picker again.
        JS.append(" actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n");
        // As in the server lookup, picker prices are divided by the conversion rate before being
        // shown.
        JS.append(" $(actrowc[4]).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getToGCRate('" + FormName + "')));//UnitCostPrice\n");
        JS.append(" $(actrowc[5]).children().eq(0).val(format(filter(datarowc[2].innerHTML)/getToGCRate('" + FormName + "')));//UnitSoldPrice\n");
        JS.append(" actrowc[8].innerHTML=datarowc[0].innerHTML;//ProductID\n");
        JS.append("if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n");
        JS.append("if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n");

        // Recalculates the row total from the current qty and the new sold price, then the form
        // total, which also adds a new blank row once this row has a ProductID.
        JS.append("").append("pU.ps." + FormName + ".editQtyPrice($(actrowc[5]).children().eq(0));\n");
        JS.append("actrowc=datarowc=null;\n");
        JS.append("\tpU.ps." + FormName + ".calcTotal_Vat();\n");
        JS.append("}\n");



        // Appends a new blank row only when the table has just its header (textval stays '1') or
        // when the last row already has a ProductID. This keeps at most one blank row at the end.
        JS.append(" pU.ps." + FormName + ".addcartrow=function(fromblur)\n");

        JS.append("{\n");

        JS.append("\tvar len= $(\"#" + FormName + "SalesItems\").find(\"tr\").length;\n");
        JS.append("var textval='1';\n");
        // Reads cell 8 of the last row; for a blank row it is empty and nothing is appended.
        JS.append("if(len>1) try{textval= $(\"#" + FormName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n");
        JS.append("if( textval!=''){");


        JS.append("\t\n");


        JS.append(" var rowlen=0;");
        // The new row number is the last row's hidden cell 9 plus one. For the header row that
        // cell does not exist, its text is '', and 1*'' gives 0, so the first row gets 1. Numbers
        // are never reused: after deleting row 2 of rows 1 to 3 the next row gets 4.
        JS.append(" try{rowlen=1*$(\"#" + FormName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n");
        JS.append("  rowlen+=1;");
        JS.append("\t\n");


        JS.append("\t//construct object\n");
        // The row id FormName+"item_"+rowlen is what deletecartitem removes by.
        JS.append(" var cartitemid='" + FormName + "item_'+rowlen;");
        JS.append(" var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n");
        JS.append(" cartitem +='<td>'+len+'</td>';//S/N\n");
        // Clicking the description cell opens the picker. Its hidden input names updatecart as the
        // callback that fills this row.
        JS.append(" cartitem +='<td class=\"link \"  onclick=\"pU.ps." + FormName + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + FormName + ".updatecart\"/><span>" + ApplicationHelper.translate(session, "Click to select an item") + "</span></td>';//Description\n");
        JS.append(" cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n");
        //this is the quantity
        JS.append(" cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\"\" onchange=\"pU.ps." + FormName + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n");

        JS.append(" cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\"  /></td>';//UnitCostPrice\n");
        JS.append(" cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\"  onchange=\"pU.ps." + FormName + ".editQtyPrice(this)\"/></td>';//UnitSoldPrice\n");
        //Total amount
        JS.append(" cartitem +='<td></td>';//Total\n");
        // The delete link passes this row's fixed number, not its displayed S/N, which
        // sortcartitem rewrites.
        JS.append(" cartitem +='<td><a  onclick=\"pU.ps." + FormName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n");
        JS.append(" cartitem +='<td class=\"hide\"></td>';//ProductID\n");
        JS.append(" cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n");

        JS.append(" cartitem +='</tr>';\t\n");

        //inject
        JS.append("\t//inject into table object\n");
        JS.append("\t$(\"#" + FormName + "SalesItems\").append(cartitem);\n");
        JS.append("cartitem=null;  \n");
        JS.append(" }\n"); //newitem block
        // Whether or not a row was added, S/N values are renumbered, activerow moves to the last
        // row and focus returns to the barcode box.
        JS.append("\tpU.ps." + FormName + ".sortcartitem();\n");
        JS.append("       pU.ps." + FormName + ".focusneeder();\n");
        JS.append("}\n");


        // Sums the numeric part of every row's cell 6 into Total, then calls addcartrow so that
        // any completed row gets a blank row after it.
        JS.append(" pU.ps." + FormName + ".calcTotal_Vat=function(fromblur)\n");
        JS.append("{\n");

        JS.append("\tvar obj= $(\"#" + FormName + "SalesItems\").find(\"tr\")\n");

        JS.append("\tvar len=obj.length;\n");


        JS.append("\tvar i=1;");
        JS.append("   var Amount=0;\n");
        JS.append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n");
        JS.append("\t{\n");
        // filter is applied to strip the currency symbol editQtyPrice writes, so "$ 37.5" counts
        // as 37.5; the blank row's empty cell adds 0.
        JS.append("\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n");
        JS.append("\t}\n");


        JS.append("  $$('" + FormName + "Total').value=Amount;\n");

        JS.append("$$('" + FormName + "Total').value=format($$$('" + FormName + "Total'));");

        JS.append("pU.ps." + FormName + ".addcartrow(fromblur);");

        JS.append("}\n");


        // Removes the row by its fixed number and recalculates, which also restores a blank row if
        // the deleted one was the last filled row.
        JS.append(" pU.ps." + FormName + ".deletecartitem=function(ind)\n");


        JS.append("{\n");
        JS.append("\t//delete item from table \n");
        JS.append("\t$(\"#" + FormName + "item_\"+ind).remove();\n");


        JS.append("\t\n");
        JS.append("\tpU.ps." + FormName + ".calcTotal_Vat();\n");
        JS.append("\treturn false;\n");
        JS.append("\t\n");
        JS.append("}\n");


        // Run after a successful post: clears the cart rows, total, reference and remarks, keeps
        // customer, date and warehouse, and adds a fresh blank row.
        JS.append(" pU.ps." + FormName + ".resetform=function()\n");


        JS.append("{\n");


        JS.append("\t//alert('called');\n");
        // Only rows with class item are removed, so the header row stays.
        JS.append("\t$(\" .item\",$(\"#" + FormName + "SalesItems\")).remove();\n");


        JS.append("\t$$('" + FormName + "Total').value=\"\";\n");
        JS.append("   $$('" + FormName + "BatchRefNo').value='';\n");


        JS.append("   $$('" + FormName + "ANotes').value='';\n");


        JS.append("pU.ps." + FormName + ".addcartrow();");

        JS.append("}\n");


        // Rewrites the visible S/N as 1, 2, 3 in table order, and points activerow at the last row
        // so the next scan or pick fills it.
        JS.append(" pU.ps." + FormName + ".sortcartitem=function()\n");


        JS.append("{\n");

        JS.append("//get number of children in SaleItems\n");

        JS.append("\tvar obj= $(\"#" + FormName + "SalesItems\").find(\"tr\")\n");


        JS.append("\tvar len=obj.length;\n");


        JS.append("\tvar i=1;\n");
        JS.append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n");
        JS.append("\t{\n");
        JS.append("\t\t$(obj[i]).children()[0].innerHTML=(i);\n");
        JS.append("\t}\n");

        JS.append("pU.ps." + FormName + ".activerow=$(obj[len-1]);");
        JS.append("}\n");





        // Adds the first blank row when the script loads, so the cart always has a row ready for
        // input.
        JS.append("pU.ps." + FormName + ".addcartrow();\n");


        JS.append(""
                + "\t\t\t\t  </script> \n");
        ApplicationHelper.appendHtml(b, JS.toString());
    }

    // Binds params to placeholders 1, 2, 3 in order, sending Java null as a VARCHAR NULL and any
    // other value through setObject. The caller owns the returned statement and must close it.
    private static PreparedStatement prepare(final DbConnection db, final String sql, final Object... params) throws SQLException {
        final PreparedStatement ps = db.getConnection().prepareStatement(sql);
        for (int p = 0; p < params.length; p++) {
            if (params[p] == null) {
                ps.setNull(p + 1, Types.VARCHAR);
            } else {
                ps.setObject(p + 1, params[p]);
            }
        }
        return ps;
    }

    // The same string is passed to logSqlError when a save fails with an SQLException.
    @Override
    public String getServletInfo() {
        return "StockIntakeReturnInward";
    }

}
