/*
 * Renders an edit form for one stock intake batch and saves the edited batch, choosing the path by
 * rpMode in renderPage. The form path loads the batch's rows with one query and passes that same
 * cursor to the section renderers. They read batch-level columns from the current row, while
 * renderCartItems walks every row and then puts the cursor back on the first; renderScripts adds
 * client code that packs the cart into the ItemsData field, six lines per item. The save path
 * parses those lines, deletes the whole batch through a nested delete servlet, re-inserts the
 * header and items, adjusts stock rows and their cost valuation, and writes journal, supplier
 * credit and optional payment voucher entries. Nested servlets share state with it through request
 * attributes: TransactionCommit stays false until the final step, and each nested call reports
 * back through TransactionSuccess.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for editing a stock intake batch (StockIntakeEditBatch.jsp).
 */
@WebServlet(name = "StockIntakeEditBatch", urlPatterns = {"/StockIntakeEditBatch", "/StockIntakeEditBatch.jsp"})
public class StockIntakeEditBatchServlet extends ApplicationServlet {

    // Entry point for every mode. Modes 1 to 3 add nothing to the page, the default mode builds
    // the edit form, and modes 4 and 5 save it. Whatever the mode, writePage at the end sends the
    // collected html with the translated "Register Stock-" title and the same rpMode. On the save
    // path that html holds only the reply added by appendReply.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession session) {
        // The page access check and the function access check both run before the mode switch, so
        // the form and the save path go through the same checks; the function code is passed as
        // "184" with true as the last argument.
        ApplicationHelper.checkAccess(request, response, session, connection);

        // check function access for current application page.
        ApplicationHelper.checkFunctionAccess(request, session, connection, "184", true);
        // The script name becomes the prefix of every element id and of the client object
        // pU.ps.<prefix>. The ids written by the section renderers and the ids looked up in
        // renderScripts must therefore be built from this same value.
        String prefix = ApplicationHelper.getScriptName(request);
        String gracefulScript = "";

        StringBuilder html = new StringBuilder();
        // check for a requested render task.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        // rpMode comes from the "rpMode" parameter; the form header posts 5, which lands in the
        // save case below.
        switch (rpMode) {
            // Modes 1, 2 and 3 only break, leaving html empty for writePage.
            case 1:
            case 2:
            case 3:
                break;
            default: {
                //show the form
                String batchid = ApplicationHelper.getStringParam(request, "BatchID");
                // verify that the batch is editable
                Map<String, String> criteria = new HashMap<>();
                // The criteria map goes to SqlBuilder.stockIntakeRecordQuery together with the
                // StockIntakeEditLimit setting. BatchID is always set, LocationID only for users
                // without right "100", and Editable is fixed at "1".
                criteria.put("BatchID", batchid);
                // restrict to the user's location if he has no global stock access
                if (!session.hasAccessRight("100")) {
                    // Users lacking access right "100" can only open batches whose location
                    // matches their session location; the id is turned into a string by appending
                    // "".
                    criteria.put("LocationID", session.getLocationId() + "");
                }
                criteria.put("Editable", "1");
                // The builder supplies everything after "SELECT". The result carries one row per
                // intake item. Batch columns such as DatePurchased, SupplierID and Currency are
                // read from whichever row is current, while renderCartItems reads Qty, Product and
                // prices from each row in turn.
                QueryResult rs = connection.query("SELECT " + SqlBuilder.stockIntakeRecordQuery(session.getSettingValue("StockIntakeEditLimit"), criteria));
                // A single test decides between the form and the error. A batch that does not
                // exist, is not editable or lies at another location therefore ends in the same
                // "Record not found" message.
                if (rs.next()) {
                    // Production intakes are refused before any markup is written; break leaves
                    // html empty, so the page carries only the session error.
                    if (rs.getInt("isProduction") == 1) {
                        session.setError(ApplicationHelper.translate(session, "Production Intakes are not to be batch edited"));
                        // The close has to happen here because the break jumps past the
                        // closeQuietly call that follows the renderers.
                        rs.closeQuietly();
                        break;
                    }

                    // The header pairs tie the form to the client script. rpMode 5 routes the
                    // submit to the save case, and the reset, validator, confirm message and print
                    // handlers name functions that renderScripts defines on pU.ps.<prefix>.
                    // Renaming any of them on one side without the other leaves the form calling
                    // an undefined function.
                    ApplicationHelper.writeFormHeader(html, session, prefix, new String[]{"rpMode", "5",
                            "onpostformreset", "pU.ps." + prefix + ".resetform",
                            "action", "StockIntakeEditBatch.jsp",
                            "validator", "pU.ps." + prefix + ".Validate",
                            "confirmmessage", "pU.ps." + prefix + ".confirmmessage",
                            "printpophandler", "pU.ps." + prefix + ".callprint"});

                    // Both layouts call the same section renderers. The accordion groups them in
                    // three panels: supply and batch info; cart and scan input; and totals,
                    // payment and account pickers. The grid layout places them in col-sm-6 columns
                    // and puts totals before the scan input.
                    if (session.accordionLayout) {
                        // Each heading's href and aria-controls point at the collapse div with the
                        // same prefixed id, and data-parent ties all panels to the prefixed
                        // panel-group so Bootstrap keeps one open at a time. The first panel has
                        // class "in" and so starts expanded.
                        ApplicationHelper.appendHtml(html, "<div class=\"panel-group\" id=\"" + prefix
                                + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
                                + "<div class=\"panel panel-default\">"
                                + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + prefix + "headingOne\">"
                                + "<h4 class=\"panel-title\">"
                                + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + prefix + "accordion\" href=\"#" + prefix + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + prefix + "collapseOne\">"
                                + "          " +ApplicationHelper.translate(session, "Supply Info")+ ""
                                + "</a>"
                                + "</h4>"
                                + "    </div>"
                                + "    <div id=\"" + prefix + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + prefix + "headingOne\">"
                                + "<div class=\"panel-body\">"
                                + "");
                        // The supply and batch-info renderers read the row that rs.next() above
                        // moved to, so they run while the cursor is still on that first row.
                        renderSupplySection(rs, request, html, session, connection, prefix);
//batch info
                        renderBatchInfoSection(rs, request, html, session, connection, prefix);

                        // Closes the first panel's body, collapse div and panel, then opens the
                        // cart panel. The "collapsed" class on its link and aria-expanded false
                        // match its collapse div lacking "in", so it starts closed.
                        ApplicationHelper.appendHtml(html, "</div>    </div></div><div class=\"panel panel-default\">"
                                + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + prefix + "headingTwo\">"
                                + "<h4 class=\"panel-title\">"
                                + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + prefix + "accordion\" href=\"#" + prefix + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + prefix + "collapseTwo\">"
                                + "          " +ApplicationHelper.translate(session, "Items in cart")+ ""
                                + "</a>"
                                + "</h4>"
                                + "    </div>"
                                + "    <div id=\"" + prefix + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + prefix + "headingTwo\">"
                                + "<div class=\"panel-body\">"
                                + "");
//cart
                        renderCartItems(rs, request, html, session, connection, prefix);

//scan input
                        ApplicationHelper.appendHtml(html, "<hr class=\"clear\" width=\"100%\"/>");
                        // In the accordion, the scan and CSV inputs sit inside the cart panel,
                        // under the table they add rows to.
                        renderScanInput(request, html, session, connection, prefix);
                        // Closes the cart panel and opens the collapsed totals panel, whose body
                        // gets the padding-lr-20 class that the grid layout puts on its columns.
                        ApplicationHelper.appendHtml(html, "</div>    </div></div><div class=\"panel panel-default\" >"
                                + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + prefix + "headingThree\">"
                                + "<h4 class=\"panel-title\">"
                                + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + prefix + "accordion\" href=\"#" + prefix + "collapseThree\" aria-expanded=\"false\" aria-controls=\"" + prefix + "collapseThree\">"
                                + "          " + ApplicationHelper.translate(session, "Totals and Payment Info") + ""
                                + "</a>"
                                + "</h4>"
                                + "    </div>"
                                + "    <div id=\"" + prefix + "collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + prefix + "headingThree\">"
                                + "<div class=\"panel-body padding-lr-20\">"
                                + "");
//totals
                        renderTotalsSection(rs, request, html, session, connection, prefix);
//account picker
                        AccountingUtil.writeAccountPickers(html, session, connection, prefix, 44, 13, 14);
                        // The four closing tags end the totals panel's body, its collapse div, the
                        // panel itself and the panel-group opened at the start of the accordion.
                        ApplicationHelper.appendHtml(html, "</div>    </div></div></div>");

                    } else {
                        // Grid layout: supply info and batch info sit side by side in two
                        // half-width columns.
                        ApplicationHelper.appendHtml(html, "<div class=\"col-sm-6\" >");
//supply info
                        renderSupplySection(rs, request, html, session, connection, prefix);
                        ApplicationHelper.appendHtml(html, "</div>");
                        ApplicationHelper.appendHtml(html, "<div class=\"col-sm-6\" >");
//batch info
                        renderBatchInfoSection(rs, request, html, session, connection, prefix);
                        ApplicationHelper.appendHtml(html, "</div>");
                        ApplicationHelper.appendHtml(html, "<hr class=\"clear\" width=\"100%\"/>");
//cart
                        renderCartItems(rs, request, html, session, connection, prefix);
                        ApplicationHelper.appendHtml(html, "<hr class=\"clear\" width=\"100%\"/>");
//totals
                        ApplicationHelper.appendHtml(html, "<div class=\"col-sm-6 padding-lr-20\" >");
                        // Runs after renderCartItems, which rewinds the cursor and moves it back
                        // to the first row. The totals therefore read PurchaseAmount, WHTax,
                        // PaidAmount and Currency from a valid row.
                        renderTotalsSection(rs, request, html, session, connection, prefix);
                        ApplicationHelper.appendHtml(html, "</div>");
//scan input
                        ApplicationHelper.appendHtml(html, "<div class=\"col-sm-6 padding-lr-20\" >");
                        renderScanInput(request, html, session, connection, prefix);
                        ApplicationHelper.appendHtml(html, "</div>");
//account picker
                        AccountingUtil.writeAccountPickers(html, session, connection, prefix, 44, 13, 14);
                    }
                    // The script is appended after all markup. When it runs it looks up
                    // csvfileinput by id and appends the first empty row to the SalesItems table,
                    // so the elements it targets must already be written above it.
                    renderScripts(request, html, session, connection, prefix);
                    // Closed only after the last renderer that reads it has run.
                    rs.closeQuietly();
                    ApplicationHelper.writeFooter(html, session, prefix);
                } else {
                    // The message joins two translated fragments with two spaces; no form markup
                    // is written in this case.
                    session.setError(ApplicationHelper.translate(session, "Record") + "  " + ApplicationHelper.translate(session, "not found"));
                    rs.closeQuietly();
                }
                break;
            }
            // Save path. Case 4 shares it with case 5, the mode the form posts.
            case 4://save the edited batch
            case 5: {
                // Holds the XML reply. It stays empty when any step throws, and appendReply still
                // receives it next to the session error set by the catch.
                StringBuilder itd = new StringBuilder();
                try {
                    // load request context.
                    ApplicationHelper.initRequestContext(request, connection, session);

                    int BatchID = ApplicationHelper.getIntParam(request, "BatchID");
                    String BatchRefNo = ApplicationHelper.getStringParam(request, "BatchRefNo");
                    // UpdateProduct is 0 when the parameter is absent or empty; only the value 1
                    // makes the item loop overwrite product prices.
                    int UpdateProduct = (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "UpdateProduct")))
                            ? ApplicationHelper.getIntParam(request, "UpdateProduct") : 0;
                    String SupplierID = ApplicationHelper.getStringParam(request, "SupplierID");
                    // The parameter name keeps the capital H used by the warehouse picker field in
                    // renderBatchInfoSection.
                    String WarehouseID = ApplicationHelper.getStringParam(request, "WareHouseID");
                    String DatePurchased = ApplicationHelper.getDateParam(request, session, "DatePurchased");
                    int Currency = ApplicationHelper.getIntParam(request, "Currency");
                    // PaidAmount is read from the form's SupplierAmount field, labelled as the
                    // amount paid to the supplier. It decides whether a voucher is written and is
                    // stored in the batch header.
                    double PaidAmount = ApplicationHelper.getDoubleParam(request, "SupplierAmount");
                    ApplicationHelper.getDoubleParam(request, "SupplierPurchase");
                    // WHTax is read with getAmountParam, unlike the double parameters above, and
                    // is subtracted from the purchase total in both the journal entry and the
                    // supplier credit.
                    double WHTax = ApplicationHelper.getAmountParam(request, "WHTax");
                    String ANotes = ApplicationHelper.getStringParam(request, "ANotes");

                    //check the date is not in the future
                    if (DateUtils.isFutureDate(ApplicationHelper.getToday(), DatePurchased)) {
                        // The future-date test runs before the required-field checks, so a future
                        // date is reported even when supplier or warehouse is also missing.
                        throw new ValidationException(ApplicationHelper.translate(session, "Specified date is in the future"));
                    }

                    // ToGCRate belongs to the posted currency. It multiplies the prices written to
                    // products, enters the average-cost formula and scales the journal amounts,
                    // while intake and stock rows keep prices in the batch currency next to their
                    // stored rate.
                    float ToGCRate = ApplicationHelper.getToGCRate(request, session, Currency);

                    // check required parameters.
                    if (ApplicationHelper.isEmptyStr(SupplierID)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Supplier not selected"));
                    }
                    if (ApplicationHelper.isEmptyStr(DatePurchased)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Date Purchased not provided"));
                    }
                    if (ApplicationHelper.isEmptyStr(WarehouseID)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "WareHouse not selected"));
                    }
                    // These variables live outside the loop. After it ends, PID and notes still
                    // hold the last item's values, which the single-item note below relies on;
                    // total sums quantity times unit cost in the batch currency.
                    double total = 0d;
                    double UnitsInStock = 0d;
                    double UnitCostPrice = 0d;
                    double UnitSellPrice = 0d;
                    int PID = 0;
                    String notes = "";
                    String line = null;
                    // Users without access 100 must pick a warehouse at their own location; a
                    // warehouse at another location stops the save before the transaction starts.
                    if (!session.hasAccess(100)) {
                        // sqlText doubles quotes and backslashes so the id can sit inside the
                        // quoted literal.
                        QueryResult rs = connection.query("select `LocationID` from `warehouses` where `ID`='" + sqlText(WarehouseID) + "'");
                        rs.next();
                        if (rs.getInt("LocationID") != session.getLocationId()) {
                            rs.closeQuietly();
                            throw new ValidationException(ApplicationHelper.translate(session, "Selected") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + " " + ApplicationHelper.translate(session, "is not in your") + " " + ApplicationHelper.translate(session, session.getLocationLabel()) + "");
                        }
                        rs.closeQuietly();
                    }

                    // The supplier must exist; its SGLAM value is kept for the journal step
                    // further down.
                    QueryResult rs = connection.query(" select `ID`,`SGLAM` from `suppliers`  where  `ID`='" + sqlText(SupplierID) + "'");
                    if (!rs.next()) {
                        rs.closeQuietly();
                        throw new ValidationException(ApplicationHelper.translate(session, session.getSupplierLabel()) + " " + ApplicationHelper.translate(session, "Account not found for") + " ID:" + SupplierID);
                    }
                    int SGLAM = rs.getInt("SGLAM");
                    rs.closeQuietly();
                    // open db transaction.
                    connection.beginTransaction();

                    //delete the entire stock batch including its related transactions
                    ApplicationHelper.logDebug(session, "calling for deletion of entire batch stockintake");
                    // These attributes configure the nested delete servlet before it runs; the
                    // other flags are passed through as they are. TransactionCommit is false here
                    // and switches to true only just before finishRequest. The deletion and
                    // everything re-inserted below therefore fall between beginTransaction and
                    // that final step.
                    request.setAttribute("ign_pre_called_amodule", true);
                    request.setAttribute("TransactionCommit", false);
                    request.setAttribute("revert", "true");
                    request.setAttribute("nosavedeleted", "true");
                    request.setAttribute("ignorestockbal", "1");
                    // The delete servlet writes to a separate BufferedResponse, so none of its
                    // output reaches this page; it runs on the same connection and session.
                    invokeServletQuietly(request, new BufferedResponse(), connection, session, "/StockIntakeDelBatch.jsp", StockIntakeDeleteBatchServlet.class);
                    // Success is read back from the TransactionSuccess attribute the delete
                    // servlet leaves on the request. On failure, the session's last error is
                    // appended to the message.
                    if (!ApplicationHelper.isTrueValue(request.getAttribute("TransactionSuccess"))) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Transfered execution") + " " + ApplicationHelper.translate(session, "for") + " " + ApplicationHelper.translate(session, session.getStockLabel()) + " " + ApplicationHelper.translate(session, "cancelation failed") + " -- " + session.getLastError());
                    }

                    // re-insert the batch header into the stockintakes_b table.
                    connection.execute("INSERT INTO `stockintakes_b` (`ID_` ,`BatchRefNo`,`isProduction`,`SupplierID` ,`WareHouseID` ,`DatePurchased` ,`Currency` ,`UserID` ,`ANotes` ,`DateRegistered` ,`DateRegistered_` ,`ToGCRate` )VALUES ("
                            + BatchID + " ,"
                            + "'" + sqlText(BatchRefNo) + "',"
                            + " 0, "
                            + " '" + sqlText(SupplierID) + "', "
                            + "'" + sqlText(WarehouseID) + "', "
                            + "'" + sqlText(DatePurchased) + "', "
                            + "'" + Currency + "', "
                            + "" + session.getUserId() + ", "
                            + (ANotes.isEmpty() ? "NULL," : "'" + sqlText(ANotes) + "', ")
                            + "UTC_TIMESTAMP() , "
                            + "UTC_TIMESTAMP() , "
                            + "'" + ToGCRate + "' "
                            + ")");
                    // The header was re-inserted above under the old BatchID, with isProduction 0,
                    // the current user and fresh UTC timestamps. last_sid holds the id of the
                    // intake row just inserted, and items_affected counts inserted rows.
                    String last_sid = null;
                    int items_affected = 0;
                    String bitem_notes = "";
                    // ItemsData is the string Validate builds on the client. For each cart row
                    // that has a product id, it writes six newline-separated values and joins rows
                    // with newlines, so two items give twelve lines.
                    String stockintake_bdata_of_items = ApplicationHelper.cleanText(ApplicationHelper.getRawParam(request, "ItemsData"));
                    String[] sdata = ApplicationHelper.splitLines("\n", stockintake_bdata_of_items);
                    int data_length = ApplicationHelper.countRows(sdata);
                    int BatchPID = 0;
                    // each item takes six lines: product id, measure factor, qty, cost price, selling price, notes
                    for (int i = 0; i < data_length; i += 6) {
                        // Lines i to i+5 hold product id, measure factor, quantity, unit cost,
                        // unit selling price and notes, in the order Validate writes them.
                        PID = ApplicationHelper.parseIntValue(ApplicationHelper.trimValue(sdata[i]));
                        // The factor is the value of the unit select built by showmeasurecscaled,
                        // which is the product of the MeasureC multipliers up to the chosen unit.
                        // A value of 0 is treated as 1, so quantity and prices stay as entered.
                        int MeasureQty = ApplicationHelper.parseIntValue(ApplicationHelper.trimValue(sdata[i + 1]));
                        if (MeasureQty == 0) {
                            MeasureQty = 1;//dont do multiplication
                        }
                        // Quantity is converted to base units and prices to per-base-unit values.
                        // For example, 2 boxes with factor 12 at cost 60 and price 84 per box
                        // become 24 units at 5 and 7.
                        UnitsInStock = ApplicationHelper.parseDoubleValue(ApplicationHelper.trimValue(sdata[i + 2])) * MeasureQty;
                        UnitCostPrice = ApplicationHelper.parseDoubleValue(ApplicationHelper.trimValue(sdata[i + 3])) / MeasureQty;
                        UnitSellPrice = ApplicationHelper.parseDoubleValue(ApplicationHelper.trimValue(sdata[i + 4])) / MeasureQty;
                        // The notes line carries the "_" that Validate appends after it, and it is
                        // passed through replaceChar with '_'.
                        notes = ApplicationHelper.replaceChar(ApplicationHelper.trimValue(sdata[i + 5]), '_');
                        // A zero product id or zero quantity throws before the commit flag is set,
                        // so the whole save stops with this message.
                        if (PID == 0) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Product ID not given"));
                        }
                        if (UnitsInStock == 0) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Qty Purchased not provided for ProductID") + ": " + PID);
                        }

                        // total stays in the batch currency; with the example above it grows by 24
                        // × 5 = 120.
                        total += UnitsInStock * UnitCostPrice;
                        // The intake row is inserted with StockID 0 and linked to its stock row
                        // further down, once that row is known.
                        connection.execute("INSERT INTO `stockintakes` (`ID` ,`BatchID`,`ProductID` ,`StockID` ,`Notes`,`Qty` ,`UnitCostPrice` ,`SellingPrice` )VALUES (seq_next_val('stockintakes') ,'"
                                + BatchID + "',"
                                + "'" + PID + "', "
                                + "" + 0 + ", "
                                + "'" + sqlText(notes) + "',"
                                + "" + UnitsInStock + ", "
                                + "" + UnitCostPrice + ", "
                                + "" + UnitSellPrice + " "
                                + ")");


                        //id of the intake just inserted
                        int last_sid_int = connection.getLastIntakeId();
                        last_sid = last_sid_int + "";
                        items_affected += 1;
                        BatchPID = PID;//the last intake product ID
//alter products price as from this purchase
                        if (UpdateProduct == 1) {
                            // Product prices are stored after multiplying by ToGCRate. The client
                            // divides Price and CPrice by getToGCRate when it fills a row, so the
                            // two conversions mirror each other; for example, 7 at rate 2 is
                            // stored as 14.
                            connection.execute("update `products` set `Price`='" + (UnitSellPrice * ToGCRate) + "' "
                                    + ",`CPrice`='" + (UnitCostPrice * ToGCRate) + "' "
                                    + " where `ID`=" + PID + "");
                        }
                        //perform stock update if there exist a stock record else create a new stock record
                        rs = connection.query("select `ID`  ,`UnitCostPrice`,`ToGCRate`,`UnitsInStock`,`Currency` from `stocks` where `PID`=" + PID + " and `WID`='" + sqlText(WarehouseID) + "'");
                        // stockid stays 0 until a stock row is found. The catch below uses this to
                        // tell a missing row apart from a failure in the update statements.
                        int stockid = 0;
                        // Any exception raised before stockid is set, including the
                        // ValidationException for an empty ID, is taken to mean there is no stock
                        // row yet. The catch then inserts one.
                        try {
                            //try updating the existing stock record; if it does not exist an
                            //error is thrown and a new one is created below
                            rs.next();
                            if (ApplicationHelper.isEmptyStr(rs.getString("ID"))) {
                                throw new ValidationException("No record found");
                            }
//get actual stockID as we will update the intake with it
                            stockid = rs.getInt("ID");
                            // The stock row gains the new units and takes over the new cost,
                            // selling price, currency, rate, last intake id, date and supplier;
                            // the valuation switch below may then rewrite the cost. rs still holds
                            // the values read before this update.
                            connection.execute("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+" + UnitsInStock + ","
                                    + "`UnitCostPrice` = " + UnitCostPrice + ","
                                    + "`SellingPrice` = " + UnitSellPrice + ","
                                    + "`Currency` = '" + Currency + "',"
                                    + "`ToGCRate` = " + ToGCRate + ","
                                    + "`LastSID` = " + last_sid + ","
                                    + "`LastStockDate` = '" + sqlText(DatePurchased) + "',"
                                    + "`SupplierID` = '" + sqlText(SupplierID) + "' "
                                    + " WHERE `ID` =" + stockid + " ");

                            //Update the UnitCost price by Average calculated from all instocks and new incoming qty using
                            //AVG ( ( (old unitcostprice * old togcrate * qty_left_in_store)  + (new unitcostprice * new togcrate * new qty_being_added) / (qty_left_in_store + qty_being_added)  )
                            //          / in_new_togcrate )  //change the old unitcostprice_in_gc to equivalent in the current order's currency unitcostprice
                            if (rs.getDoubleValue("UnitsInStock") > 0d) {
                                // Revaluation happens only when the stock had units before this
                                // intake. StockCostValuationMethod 1 averages, 2 restores the old
                                // cost, and any other value keeps the new cost set above.
                                switch (session.getIntSetting("StockCostValuationMethod")) {
                                    case 1: //AVG
                                        // Weighted average expressed in the new currency: old and
                                        // new costs are scaled by their rates, weighted by units,
                                        // then divided by the new rate. For example, with 10 old
                                        // units at 4 (rate 1) and 24 new units at 5 (rate 2):
                                        // (4×1×10 + 5×2×24) / 34 = 280 / 34 ≈ 8.235, and dividing
                                        // by 2 gives ≈ 4.118.
                                        double NewUnitCP = ((((rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("ToGCRate") * rs.getDoubleValue("UnitsInStock")) + (UnitCostPrice * ToGCRate * UnitsInStock)) / (rs.getDoubleValue("UnitsInStock") + UnitsInStock)) / ToGCRate);
                                        //set the new unit cost price on the stock
                                        connection.execute("UPDATE `stocks` SET `UnitCostPrice` = " + NewUnitCP + ""
                                                + " WHERE `ID` =" + stockid + " ");
                                        break;
                                    case 2: //FIRST  Here just return all those values back to the current values of stock //Currency & ToGCRate & UnitCostPrice
                                        // Puts back the cost, currency and rate the stock had
                                        // before this intake. The added units, selling price, last
                                        // intake id, date and supplier from the update above stay.
                                        connection.execute("UPDATE `stocks` SET `UnitCostPrice` = " + rs.getDoubleValue("UnitCostPrice") + ""
                                                + ",`Currency` = '" + rs.getInt("Currency") + "'"
                                                + ",`ToGCRate` = " + rs.getFloatValue("ToGCRate") + ""
                                                + " WHERE `ID` =" + stockid + " ");
                                        break;
                                    default: //LAST so nothing to do, the update above already set the new values
                                        break;
                                }
                            }

                        } catch (Exception e) { //no stock record yet: insert one
                            // Once stockid is set, the exception came from an update on an
                            // existing row. It is rethrown to the outer catch instead of inserting
                            // a second stock row for the same product and warehouse.
                            if (stockid > 0) {
                                throw e;
                            }
                            // The new stock row starts with this intake's units, prices, currency
                            // and rate; ID is NULL so the database assigns it.
                            connection.execute("INSERT INTO `stocks` ( `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `SellingPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `SupplierID` ) VALUES ( NULL , "
                                    + "'" + PID + "', "
                                    + "'" + sqlText(WarehouseID) + "', "
                                    + "" + UnitsInStock + ", "
                                    + "" + UnitCostPrice + ", "
                                    + "" + UnitSellPrice + ", "
                                    + "'" + Currency + "', "
                                    + "" + ToGCRate + ", "
                                    + "" + last_sid + ", "
                                    + "'" + sqlText(DatePurchased) + "', "
                                    + "'" + sqlText(SupplierID) + "' "
                                    + " )");

                            // The assigned id is fetched for the link step below, and the
                            // product's reorder level is then copied onto the new stock row.
                            stockid = connection.getLastStockId();
                            //copy the product's reorder level to the new stock record
                            connection.execute("update `stocks`,`products` set `stocks`.`ReOderLevel`=`products`.`ReOderLevel` where `stocks`.`PID`=`products`.`ID` and `stocks`.`ID`=" + stockid);
                        }

                        //link the intake to its stock record
                        connection.execute("UPDATE `stockintakes` SET `StockID` = " + stockid + " WHERE `ID` =" + last_sid + " ");

                        //collect the ids of the inserted intakes
                        if (line == null) {
                            // line collects the inserted intake ids as a comma list, e.g. "501"
                            // after the first item and "501,502" after the second.
                            line = last_sid + "";
                        } else {
                            line += "," + last_sid;
                        }
                        // rs is reassigned on every item, so this item's stock query result is
                        // closed before the next iteration opens a new one.
                        rs.closeQuietly();
                    }
                    //for a single item add its name to the notes
                    if (items_affected == 1) {
                        // With exactly one item, the product's name and that item's notes are
                        // added to the remarks, log and notice texts. BatchPID and notes still
                        // hold that single item's values.
                        rs = connection.query("select `Name` from `products`  where `ID`=" + BatchPID + "");
                        rs.next();
                        // bitem_notes starts with ", " so it can be appended directly after the
                        // reference number in every message below.
                        bitem_notes = ", " + rs.getString("Name") + " " + notes;
                    }

                    // A positive SGLAM is passed to the journal writer under DiC_44_Man. The split
                    // journal entry then posts (total − WHTax) × ToGCRate and WHTax × ToGCRate;
                    // for example, total 120, WHTax 20 and rate 2 give 200 and 40.
                    if (SGLAM > 0) {
                        request.setAttribute("DiC_44_Man", SGLAM);
                    }

                    //Create Double entry into journal for this purchase
                    AccountingUtil.createSplitJournalEntry(request, connection, session, BatchID, 44, (total - WHTax) * ToGCRate, WHTax * ToGCRate, DatePurchased, ApplicationHelper.translateText(session, "Stock "+ session.getStockLabel() +"") + " with BatchID:" + BatchID + "  ref no:" + BatchRefNo + "");

                    // "0" is what the batch header stores when no supplier journal or voucher is
                    // written.
                    String pui_JournalID = "0";
                    //credit the supplier and get the new supplier journal id
                    String pui_PVoucherID = "0";
                    // The supplier is credited only when the total is positive. The credited
                    // amount is total − WHTax in the batch currency, not scaled by ToGCRate.
                    if (total > 0d) {
                        //invoke supplier crediting
                        request.setAttribute("ign_pre_called_amodule", true);
                        request.setAttribute("Amount", total - WHTax);
                        request.setAttribute("Remarks", ApplicationHelper.translateText(session, "Goods purchased  Batch/Ref-No") + ":" + BatchRefNo + bitem_notes);
                        // Type "1" marks a credit. The date is DatePurchased reformatted with the
                        // session's date format, and TransactionCommit is reset to false before
                        // this call, as before the delete.
                        request.setAttribute("Type", "1");//credit
                        request.setAttribute("Date", ApplicationHelper.formatDate(session.dateFormat, DatePurchased, ""));
                        request.setAttribute("TransactionCommit", false);
                        ApplicationHelper.logDebug(session, "calling Credit journal");
                        // Like the delete call, the credit writer runs on the same connection and
                        // session and writes to its own BufferedResponse.
                        invokeServletQuietly(request, new BufferedResponse(), connection, session, "/Supp_JournalWrite.jsp", SupplierJournalWriteServlet.class);
                        //check errors
                        boolean ts = ApplicationHelper.isTrueValue(request.getAttribute("TransactionSuccess"));
                        if (!ts) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Transfered execution for credit " + session.getCreditLabel() + " failed -- " + session.getLastError()));
                        }
                        // The new supplier journal id comes from NewSuppJournalID, which the
                        // nested writer leaves on the request, and is stored in the batch header
                        // below.
                        pui_JournalID = request.getAttribute("NewSuppJournalID").toString();
                        ApplicationHelper.logDebug(session, "Transaction Status:" + ts);
                    }

                    //PAYMENT Voucher
                    //write the payment voucher if requested
                    if (ApplicationHelper.getIntParam(request, "WritePaymentVoucher") == 1 && PaidAmount > 0d && session.hasAccess(157)) {
                        // Reached only when the payment checkbox posted 1, the paid amount is
                        // positive and the user has access 157, the same right that shows the
                        // checkbox in renderTotalsSection.
                        request.setAttribute("ReceiverType", "0");
                        request.setAttribute("Amount", PaidAmount);
                        // The receiver is described by the supplier label and id; the current user
                        // is recorded as both payer and approver.
                        request.setAttribute("Receiver", "" + session.getSupplierLabel() + " ID:" + SupplierID);
                        request.setAttribute("PaymentMadeBy", "" + session.getUserName() + "");
                        request.setAttribute("PaymentApprovedBy", "" + session.getUserName() + "");
                        request.setAttribute("PatchSeconds", "true");
                        request.setAttribute("Purpose", ApplicationHelper.translateText(session, "Money paid for stock-"+ session.getStockLabel() +" Batch/Ref-No") + ":" + BatchRefNo + bitem_notes);
                        request.setAttribute("Date", ApplicationHelper.formatDate(session.dateFormat, DatePurchased, ""));
                        ApplicationHelper.logDebug(session, "calling payment voucher");

                        // As for the other nested calls, TransactionCommit is set to false right
                        // before the voucher writer is invoked.
                        request.setAttribute("TransactionCommit", false);
                        invokeServletQuietly(request, new BufferedResponse(), connection, session, "/PVoucher_Write.jsp", PVoucherWriteServlet.class);
                        //check errors
                        boolean ts = ApplicationHelper.isTrueValue(request.getAttribute("TransactionSuccess"));
                        if (!ts) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Transfered execution for Payment Voucher failed -- " + session.getLastError()));
                        }
                        // The new voucher id comes from NewPVoucherID and replaces the "0" default
                        // stored in the header.
                        pui_PVoucherID = request.getAttribute("NewPVoucherID").toString();
                        ApplicationHelper.logDebug(session, "Transaction Status:" + ts);
                    }
                    //store the batch totals
                    request.setAttribute("TransactionCommit", true);
                    // TransactionCommit has just turned true. The header then receives the
                    // recomputed purchase total, WHTax, paid amount, and the journal and voucher
                    // ids, with "0" where none was written.
                    connection.execute("UPDATE `stockintakes_b` SET  `PurchaseAmount` = '" + total + "'"
                            + " ,`WHTax` = '" + WHTax + "'"
                            + " ,`PaidAmount` = '" + PaidAmount + "'"
                            + " ,`JournalID` = '" + pui_JournalID + "'"
                            + " ,`PVoucherID` = '" + pui_PVoucherID + "'"
                            + " WHERE `ID_` =" + BatchID + "  ");

                    // finishRequest ends the request's database work. If the connection then
                    // reports that it is not committed, its error message becomes the save's
                    // error.
                    ApplicationHelper.finishRequest(request, connection, session);
                    if (!connection.isCommitted()) {
                        throw new ValidationException(connection.getErrorMessage());
                    }

                    // register log activity.
                    ApplicationHelper.logActivity(request,session,connection, ApplicationHelper.translateText(session, "Edited") + " " + ApplicationHelper.translateText(session, "stock") + " " + session.getStockLabel() + " " + ApplicationHelper.translateText(session, "with") + " " + ApplicationHelper.translateText(session, "Batch/Ref-No") + ":" + BatchRefNo + bitem_notes);

                    // notify users.
                    ApplicationHelper.notifyUsers(session, connection, 10,
                            ApplicationHelper.translateText(session, "Edited") + " " + ApplicationHelper.translateText(session, "stock") + " " + session.getStockLabel() + " " + ApplicationHelper.translateText(session, "with") + " " + ApplicationHelper.translateText(session, "Batch/Ref-No") + ":" + BatchRefNo + bitem_notes);

                    // The success notice repeats the reference number and, for single-item
                    // batches, the product note.
                    session.setNotice(ApplicationHelper.translate(session, "Edited stock-" + session.getStockLabel() + " with Batch/Ref-No") + ":" + BatchRefNo + bitem_notes);

                    // render XML response.
                    itd.append("<TransactionID ");
                    // The reply element carries the reference number, a print description and the
                    // batch id in val; the stock items and supplier balances are appended after
                    // it.
                    itd.append("BatchRefNo=\"" + BatchRefNo + "\" ");
                    itd.append("tdesc=\"Stock-" + session.getStockLabel() + " - " + BatchRefNo + "\" ");
                    itd.append("val=\"" + BatchID + "\" ");

                    itd.append(" />");
                    ApplicationHelper.appendStockItems(connection, session, request, itd);
                    ApplicationHelper.appendSupplierBalances(connection, session, request, itd);
                } catch (SQLException ex) {
                    // SQL errors are only logged through the connection's writer, labelled with
                    // this servlet's info string. Unlike other exceptions, they set no session
                    // error here.
                    ApplicationHelper.logSqlError(connection.getWriter(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    // Any other exception, including the ValidationExceptions thrown above,
                    // becomes the session error through its message.
                    session.setError(ex.getMessage());
                }
                // Runs for success and failure alike.
                ApplicationHelper.appendReply(html, session, itd.toString());
                break;
            }
        }

        // render HTML response.
        ApplicationHelper.writePage(request, response, connection, session, ApplicationHelper.translate(session, "Register") + " " + ApplicationHelper.translate(session, "Stock-" + session.getStockLabel() + ""), html, rpMode);
    }

    // Builds the manual entry row: a barcode or product-id box and a quantity box, both feeding
    // selectsearchstockid on Enter or through the "+" button. It also adds a CSV upload block and
    // the UpdateProduct checkbox the save path reads. The quantity box starts at "1" when the
    // BarcodeScanner setting is 1.
    protected void renderScanInput(HttpServletRequest request, StringBuilder html, UserSession session, DbConnection connection, String prefix) {
        ApplicationHelper.appendFormRow(html, session, ApplicationHelper.translate(session, "Barcode") + " / " + session.getProductLabel() + "-ID",
                "<div class=\"input-group\" >"
                + "     <input size=\"6\"  type=\"text\" id=\"" + prefix + "SearchStockID\"   onkeypress=\"doonenter(event,function(){pU.ps." + prefix + ".selectsearchstockid($$('" + prefix + "SearchStockID'),$$('" + prefix + "Qtyf')); return false;})\" />"
                + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + prefix + "SearchStockID')\"/>"
                + "     " + ApplicationHelper.translate(session, "Qty") + ": <input size=\"5\"  type=\"text\" id=\"" + prefix + "Qtyf\" value=\"" + ((session.getIntSetting("BarcodeScanner") == 1) ? "1" : "") + "\" class=\"numeric\"  />"
                + "<input type=\"button\"   value=\"+\" title=\"" + ApplicationHelper.translate(session, "Add to cart") + "\"  onclick=\"pU.ps." + prefix + ".selectsearchstockid($$('" + prefix + "SearchStockID'),$$('" + prefix + "Qtyf')); return false;\"/>"
                + "</div>");
        //csv file input
        ApplicationHelper.appendHtml(html, "<div id=\"" + prefix + "csvfileinputlabel\">");
        // The CSV is read line by line as product id, quantity. loadstockfromproductidcsv strips
        // one space and one double quote from each field and skips lines whose fields are empty or
        // not positive.
        ApplicationHelper.appendHtml(html, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(session, "Load") + " " + session.getProductLabel() + "s " + ApplicationHelper.translate(session, "from a") + " CSV(" + session.getProductLabel() + "-ID,Qty) " + ApplicationHelper.translate(session, "file") + "</div>");
        // This id must match the one the script binds its change listener to. Where the browser
        // lacks the File API, the script removes the surrounding csvfileinputlabel block instead.
        ApplicationHelper.appendHtml(html, "<div class=\"form-group\">"
                + "<input class=\"form-control\" type=\"file\" id=\"" + prefix + "csvfileinput\" />"
                + "</div>");
        ApplicationHelper.appendHtml(html, "</div>");
        // The checkbox starts checked when getDefaultFlag() is 0, and "1" and "0" are passed as
        // its two values; only a posted 1 makes the save update product prices.
        ApplicationHelper.appendCheckboxField(html, session, "UpdateProduct", "1", "0", (session.getDefaultFlag() == 0), ApplicationHelper.translate(session, "Update default cost and selling price for the") + " " + session.getProductLabel() + "s", null, new String[0]);
    }

    /**
     * Renders supply info.
     *
     * @param rs query result.
     * @param request The calling http request.
     * @param html generated HTML code.
     * @param session user-session bean.
     * @param connection database connection.
     * @param prefix form prefix.
     */
    protected void renderSupplySection(QueryResult rs, HttpServletRequest request, StringBuilder html, UserSession session, DbConnection connection, String prefix) {
//supply info
        ApplicationHelper.appendDateField(html, session, "DatePurchased", ApplicationHelper.formatDate(session.dateFormat, rs.getString("DatePurchased"), rs.getString("DateRegistered_")), "", ApplicationHelper.translate(session, "Date Purchased"), true);
//supplier
        ApplicationHelper.appendPickerField(html, session, "supplierpicker", "SupplierID", rs.getString("SupplierID"), ApplicationHelper.translate(session, session.getSupplierLabel()), rs.getString("Supplier"), new String[]{"id", prefix + "SupplierID", "popupextrahint", (prefix + "j44:c1," + prefix + "j13:d1," + prefix + "j14:d1")});
        // Both the currency select and the rate field receive the batch's stored Currency, so the
        // form opens in the currency the intake was recorded in.
        ApplicationHelper.writeCurrencyByIndex(html, session, prefix, rs.getInt("Currency"));
        ApplicationHelper.writeToGcRateByIndex(html, session, prefix, rs.getInt("Currency"));
    }

    /**
     * Renders stock-batch details info.
     *
     * @param rs query result.
     * @param request The calling http request.
     * @param html generated HTML code.
     * @param session user-session bean.
     * @param connection database connection.
     * @param prefix form prefix.
     */
    protected void renderBatchInfoSection(QueryResult rs, HttpServletRequest request, StringBuilder html, UserSession session, DbConnection connection, String prefix) {
        // BatchID and BatchRefNo are shown read-only. The save path reads both parameters and
        // re-creates the header under that same id and reference.
        ApplicationHelper.appendReadonlyField(html, session, "BatchID", rs.getString("BatchID"), ApplicationHelper.translate(session, "Batch") + " ID");
        ApplicationHelper.appendReadonlyField(html, session, "BatchRefNo", rs.getString("BatchRefNo"), ApplicationHelper.translate(session, "Batch/Ref-No"));
        // ANotes is capped at 250 characters; an empty value is stored as NULL on save.
        ApplicationHelper.appendTextAreaField(html, session, "ANotes", rs.getString("ANotes"), ApplicationHelper.translate(session, "Remarks"), null, false, new String[]{"maxlength", "250", "rows", "1", "id", prefix + "ANotes"});
//warehouse
        ApplicationHelper.appendPickerField(html, session, "warehousepicker", "WareHouseID", rs.getString("WareHouseID"), ApplicationHelper.translate(session, session.getWarehouseLabel()), rs.getString("WareHouse") + " : " + rs.getString("OfficeLocation"), new String[]{"id", prefix + "WareHouseID"});
    }

    /**
     * render the cart items
     *
     * @param rs query result.
     * @param request The calling http request.
     * @param html generated HTML code.
     * @param session user-session bean.
     * @param connection database connection.
     * @param prefix form prefix.
     */
    protected void renderCartItems(QueryResult rs, HttpServletRequest request, StringBuilder html, UserSession session, DbConnection connection, String prefix) {
        // The header shows eight cells, but each body row has eleven. The last three are hidden
        // and hold product id (index 8), row number (index 9) and markup (index 10), which the
        // script reads by position.
        ApplicationHelper.appendHtml(html, "<div  class=\"scrolldiv table-responsive\">"
                + "       <table class=\"table table-condensed table-striped SalesItems\"  id=\"" + prefix + "SalesItems\"  >"
                + "       \t<thead>"
                + "<tr>"
                + "<th>" + ApplicationHelper.translate(session, "S/N") + "</th>"
                + "<th>" + ApplicationHelper.translate(session, "Description") + "</th>"
                + "<th>" + session.getItemColumnLabel() + "</th>"
                + "<th>" + ApplicationHelper.translate(session, "Qty") + "</th>"
                + "<th>" + ApplicationHelper.translate(session, "Unit Cost Price") + "</th>  "
                + "<th>" + ApplicationHelper.translate(session, "Unit Sell.Price") + "</th>  "
                + "<th>" + ApplicationHelper.translate(session, "Amount") + "</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
                + "");
        String gracefulScript = "";
        // Rewinding first brings back the row renderPage already moved to, so every item is
        // listed.
        rs.beforeFirst();
        // i + 1 serves as the S/N, as the item_<n> id suffix and as the argument to
        // deletecartitem, which keeps each delete link tied to its own row.
        for (int i = 0; rs.next(); i++) {
            ColumnDef unitDef = new ColumnDef();
            // formatQuantityOptions returns the quantity markup and fills unitDef with the unit
            // label and factor. Shown prices are the stored unit prices times that factor, while
            // initval keeps the stored value; for example, cost 5 with factor 12 shows 60.00 with
            // initval 5.00.
            String qtyHtml = ApplicationHelper.formatQuantityOptions(rs.getDoubleValue("Qty"), rs.getString("Measure"), rs.getString("MeasureC"), unitDef);
            // The Amount cell is stored unit cost times stored quantity. The hidden markup cell is
            // left empty for rows loaded from the database.
            ApplicationHelper.appendHtml(html, "<tr class=\"item\" id=\"" + prefix + "item_" + (i + 1) + "\">"
                    + "<td>" + (i + 1) + "</td>"
                    + "<td class=\"link \"  onclick=\"pU.ps." + prefix + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + prefix + ".updatecart\"/><span>" + rs.getString("Product") + "</span></td>"
                    + "<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"" + rs.getString("Notes") + "\" /></td>"
                    + "<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\"" + qtyHtml + "\" onchange=\"pU.ps." + prefix + ".editQtyPrice(this)\"/><span>" + unitDef.unitLabel + "</span></td>"
                    + "<td class=\" \" ><input class=\"inlineeditor  numeric \" initval=\"" + ApplicationHelper.formatDecimal(rs.getDoubleValue("UnitCostPrice"), 2) + "\" value=\"" + ApplicationHelper.formatDecimal((rs.getDoubleValue("UnitCostPrice") * unitDef.factor), 2) + "\" " + gracefulScript + " onchange=\"$(this).addClass('priceedited');pU.ps." + prefix + ".editQtyPrice(this,true)\"/></td>"
                    + "<td class=\" \" ><input class=\"inlineeditor  numeric \"  initval=\"" + ApplicationHelper.formatDecimal(rs.getDoubleValue("SellingPrice"), 2) + "\"  value=\"" + ApplicationHelper.formatDecimal((rs.getDoubleValue("SellingPrice") * unitDef.factor), 2) + "\" onchange=\"$(this).addClass('priceedited');\" /></td>"
                    + "<td>" + ApplicationHelper.formatMoney(rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty")) + "</td>"
                    + "<td><a  onclick=\"pU.ps." + prefix + ".deletecartitem(" + (i + 1) + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                    + "<td class=\"hide\">" + rs.getString("ProductID") + "</td>"
                    + "<td class=\"hide\">" + (i + 1) + "</td>"
                    + "<td class=\"hide\"></td>"
                    + "</tr>"
                    + "");
        }
        //reset cursor
        rs.beforeFirst();
        // Rewinds and steps to the first row again so renderTotalsSection reads batch columns from
        // a valid row. renderPage only calls this after finding a row, so the step always has one
        // to land on.
        rs.next();
        // Closes the tbody, table and scroll wrapper opened at the start of this method.
        ApplicationHelper.appendHtml(html, "</tbody></table></div>");
    }

    /**
     * Renders totals and payment info.
     *
     * @param rs query result.
     * @param request The calling http request.
     * @param html generated HTML code.
     * @param session user-session bean.
     * @param connection database connection.
     * @param prefix form prefix.
     */
    protected void renderTotalsSection(QueryResult rs, HttpServletRequest request, StringBuilder html, UserSession session, DbConnection connection, String prefix) {
        // Items and ItemsData start empty; Validate fills them with the row count and the packed
        // cart just before the form is submitted.
        ApplicationHelper.appendHiddenField(html, session, "Items", "", new String[]{"id", prefix + "Items"});
        ApplicationHelper.appendHiddenField(html, session, "ItemsData", "", new String[]{"id", prefix + "ItemsData"});
        ApplicationHelper.appendHtml(html, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(session, "Value Of Goods Purchased") + "</div>");
        ApplicationHelper.appendHtml(html, "<div class=\"form-group\">");
        // SupplierPurchase is read-only under id prefix+Total, which calcTotal_Vat rewrites from
        // the row amounts. The save path computes its own total from ItemsData.
        ApplicationHelper.appendAmountField(html, session, "SupplierPurchase", ApplicationHelper.formatDecimal(rs.getDoubleValue("PurchaseAmount"), 2), session.getCurrencySymbol(rs.getInt("Currency")), true, prefix, new String[]{"id", prefix + "Total", "readonly", "readonly"});
        ApplicationHelper.appendHtml(html, "</div>");
        // With WHTaxEnabled 0 the tax field is only hidden, so it still stays in the form.
        ApplicationHelper.appendHtml(html, "<div style=\"" + ((session.getIntSetting("WHTaxEnabled") == 0) ? "display:none;" : "") + " \" >");
        ApplicationHelper.appendHtml(html, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(session, "WithHolding Tax") + "</div>");
        ApplicationHelper.appendHtml(html, "<div class=\"form-group\">");
        ApplicationHelper.appendAmountField(html, session, "WHTax", ApplicationHelper.formatDecimal(rs.getDoubleValue("WHTax"), 2), session.getCurrencySymbol(rs.getInt("Currency")), false, prefix, new String[]{"id", prefix + "WHTax"});

        ApplicationHelper.appendHtml(html, "</div>");
        ApplicationHelper.appendHtml(html, "</div>");
//payment info
        if (session.hasAccess(157)) {
            // The checkbox starts checked when the batch already had a paid amount, and it toggles
            // the payment block below.
            ApplicationHelper.appendCheckboxField(html, session, "WritePaymentVoucher", "1", "", rs.getDoubleValue("PaidAmount") > 0d, ApplicationHelper.translate(session, "Payment was made, write Payment-Voucher for the") + " " + session.getSupplierLabel(), "if(this.checked) $('#" + prefix + "paymentvoucherdiv').show(); else $('#" + prefix + "paymentvoucherdiv').hide();", new String[0]);
        }
        //payment div
        ApplicationHelper.appendHtml(html, "<div id=\"" + prefix + "paymentvoucherdiv\" style=\" " + ((rs.getDoubleValue("PaidAmount") > 0d) ? "" : "display:none") + "\">");
        //payment
        ApplicationHelper.appendHtml(html, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(session, "Amount Paid to "+ session.getSupplierLabel() +"") + "</div>");
        ApplicationHelper.appendHtml(html, "<div class=\"form-group\">");
        // The paid field uses id prefix+Paid, which resetform sets to "0"; the save path reads it
        // under the name SupplierAmount.
        ApplicationHelper.appendAmountField(html, session, "SupplierAmount", ApplicationHelper.formatDecimal(rs.getDoubleValue("PaidAmount"), 2), session.getCurrencySymbol(rs.getInt("Currency")), false, prefix, new String[]{"id", prefix + "Paid"});
        ApplicationHelper.appendHtml(html, "</div>");
        //mode of payment
        ApplicationHelper.appendFormRow(html, session, ApplicationHelper.translate(session, "Mode of payment"),
                "<select  class=\"form-control\" id=\"" + prefix + "Mode\"  val=\"0\" name=\"Mode\" onchange=\"if(this.value==0) $('#" + prefix + "BankInfo').hide(); else $('#" + prefix + "BankInfo').show().get(0).scrollIntoView();\" >"
                + "<option value=\"0\" selected=\" selected\">" + ApplicationHelper.translate(session, "Cash") + "</option>"
                + "<option value=\"1\">" + ApplicationHelper.translate(session, "Bank Transfer") + "</option>"
                + "<option value=\"2\">" + ApplicationHelper.translate(session, "Cheque") + "</option>"
                + "     </select>");
        // bank info, shown for non-cash modes
        ApplicationHelper.appendHtml(html, "<div id=\"" + prefix + "BankInfo\" style=\"display:none;\">");
        // The bank block starts hidden and is shown by the Mode select for any value other than 0,
        // the cash option.
        ApplicationHelper.appendPopupPickerField(html, session, "bankaccountpicker", "BankAccID", ApplicationHelper.translate(session, "Source Bank Account"), new String[]{"id", prefix + "BankAccID", "popupextrahint", (prefix + "j14:c1")});
        ApplicationHelper.appendTextField(html, session, "BankInfo", "", ApplicationHelper.translate(session, "Transaction Info / Cheque No."), 100);
        ApplicationHelper.appendHtml(html, "</div>");
//fund account
        ApplicationHelper.appendLedgerField(html, session, connection, prefix,
                ApplicationHelper.translate(session, "Fund"), "24", "41");
        //end of payment div
        ApplicationHelper.appendHtml(html, "</div>");
    }

    // Emits one inline script that defines the page's functions on pU.ps.<prefix>. These cover
    // keeping the scan box focused, loading the CSV, the confirm message and Validate named in the
    // form header, quantity and price recalculation, product lookup, and cart row management. It
    // ends by calling addcartrow, which gives the cart a blank row for the next item.
    protected void renderScripts(HttpServletRequest request, StringBuilder html, UserSession session, DbConnection connection, String prefix) {
        // The opening tag is appended here and the closing tag ends the script builder, so the
        // builder's text has to be appended in between.
        ApplicationHelper.appendHtml(html, "<script type=\"text/javascript\">");
        // gracefulScript is empty and is spliced into the cost input of each new row. Further
        // down, selectsearchstockiddata first looks for a row whose pid or barcode attribute is
        // "R_" plus the code and adds the quantity to it. Otherwise it fills the active row from
        // the product popup or from an XML lookup on Prod_PopJS.jsp, then appends a fresh row.
        String gracefulScript = "";

        // Validate walks every row after the header and skips rows whose hidden product cell
        // (index 8) is empty. For each other row it writes product id, unit factor (0 becomes 1),
        // quantity, filtered cost, filtered price, and notes plus "_"; an empty result cancels the
        // submit. editQtyPrice rescales prices from initval by the chosen factor unless the input
        // has the priceedited class, then sets the row amount to quantity times cost.
        StringBuilder script = new StringBuilder();
        //load product autocomplete
        script.append("if(!pU[\"productpicker\"])        {        pU.create_productpicker();\n"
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
                + "\t  pU.ps." + prefix + ".confirmmessage=function()\n"
                + "{\n"
                + "   var " + prefix + "labela='" + ApplicationHelper.translate(session, "Stock-Intake") + "';\n"
                + " return '" + ApplicationHelper.translate(session, "About to execute") + " '+" + prefix + "labela+' " + ApplicationHelper.translate(session, "Transaction of Amount") + ": '+getcomboattr($$('" + prefix + "CurrencyID'),'valuesymbol')+' '+$$$('" + prefix + "Total')"
                + "+'<br/> " + ApplicationHelper.translate(session, "from") + " " + ApplicationHelper.translate(session, session.getSupplierLabel()) + ":<br/> ID: '"
                + "+$$$('" + prefix + "SupplierID')+'<br/>'"
                + "+$('#" + prefix + "SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/>"
                + ApplicationHelper.translate(session, "SHOULD I CONTINUE") + "?';"
                + "};\n"
                + " pU.ps." + prefix + ".Validate=function()\n"
                + "{\n"
                + "\tif ($$$('" + prefix + "SupplierID')==\"\" ) {alert('" + ApplicationHelper.translate(session, "Select the") + " " + ApplicationHelper.translate(session, session.getSupplierLabel()) + "');return false;}\n"
                + "\tif ($$$('" + prefix + "WareHouseID')==\"\" ) {alert('" + ApplicationHelper.translate(session, "Select the") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + "');return false;}\n"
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
                + "\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";"
                + "\t\titemsdata+=\"\" + qty_m+\"\\n\";"
                + "\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";"
                + "\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";"
                + "\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";"
                + "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";"
                + "\t}\n"
                + "$$('" + prefix + "Items').value=(len-1);"
                + "$$('" + prefix + "ItemsData').value=itemsdata;"
                + "if(itemsdata=='') {alert('" + ApplicationHelper.translate(session, "the cart is empty") + "'); return false;}"
                + "return true;"
                + "}\n"
                + " pU.ps." + prefix + ".callprint=function(BatchID,tdesc)\n"
                + "{\n"
                + "\tif(!pU.isbhtml) pU.load_atag_url(\"StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
                + "}\n"
                + " pU.ps." + prefix + ".editQtyPrice=function(ele,domarkup)\n"
                + "{\n"
                + " var actrowc=$(ele).parent().parent().children('td');\n"
                + " var tqty=filter($(actrowc[3]).children().eq(0).val());"
                + " var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}"
                + " if(isNaN(qty_m)) qty_m=0;"
                + " if(qty_m!=0){"
                + "if( !$(actrowc[4]).children().eq(0).hasClass('priceedited'))  $(actrowc[4]).children().eq(0).val(format(qty_m*filter($(actrowc[4]).children().eq(0).attr('initval'))));"
                + "if( !$(actrowc[5]).children().eq(0).hasClass('priceedited'))  $(actrowc[5]).children().eq(0).val(format(qty_m*filter($(actrowc[5]).children().eq(0).attr('initval'))));"
                + "}\n"
                + "actrowc[6].innerHTML= getcomboattr($$('" + prefix + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n"
                + "\tpU.ps." + prefix + ".calcTotal_Vat(true);\n"
                + "}\n"
                + "pU.ps." + prefix + ".showItemSelector=function(td)\n"
                + "{\n"
                + "pU.ps." + prefix + ".activerow=$(td).parent();"
                + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"
                + "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"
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
                + "dat=dat.toUpperCase();" + " if(dat=='') {ele.focus();return;}"
                + "pU.ps." + prefix + ".selectsearchstockiddata(dat,qty.value);\n"
                + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                + "ele.value='';\n"
                + "ele.focus();\n"
                + "};\n"
                + " pU.ps." + prefix + ".selectsearchstockiddata=function(dat,qty)"
                + "{\n"
                + "var exists=$(\"tr[pid='R_\"+dat+\"']\",$('#" + prefix + "SalesItems'));"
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
                + "  var item=$('tr.R_'+dat,$('#productpopcontents'));"
                + "if(item.length>0) "
                + "{"
                + "pU.ps." + prefix + ".updatecart(null,item);"
                + "} "
                + "else{"
                + "var itemrow=pU.ps." + prefix + ".activerow;"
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
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + ApplicationHelper.translate(session, "No record found for Barcode or ProductID") + ": \"+dat);"
                + "return;"
                + "}"
                + "itemrow.attr('pid','R_'+Result.getAttribute('ID'));\n"
                + "itemrow.attr('barcode','R_'+Result.getAttribute('Barcode'));\n"
                + "var actrowc=itemrow.children('td');\n"
                + "pU.ps." + prefix + ".showmeasurecscaled($(actrowc[3]).children().eq(1),Result.getAttribute('Measure'),Result.getAttribute('MeasureC'));\n"
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                + " actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
                + " $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('CPrice'))/getToGCRate('" + prefix + "')));//UnitCostPrice\n"
                + " $(actrowc[5]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getToGCRate('" + prefix + "')));//UnitSellPrice\n"
                + " $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"
                + " $(actrowc[5]).children().eq(0).attr('initval',$(actrowc[5]).children().eq(0).val());"
                + " actrowc[8].innerHTML=Result.getAttribute('ID');//ProductID\n"
                + " actrowc[10].innerHTML=Result.getAttribute('PMarkup');//Percent MArkup\n"
                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                + "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
                + "$(actrowc[3]).children().eq(0).change();\n"
                + "},"
                + "     error: function (XMLHttpRequest, textStatus) {"
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + ApplicationHelper.translate(session, "Barcode or ProductID") + ": \"+dat+\" " + ApplicationHelper.translate(session, "Failed") + ":\"+textStatus);"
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
                + "\t//update object\n"
                + "pU.ps." + prefix + ".activerow.attr('pid',tr.attr('pid'));\n"
                + "pU.ps." + prefix + ".activerow.attr('barcode',tr.attr('barcode'));\n"
                + " var actrowc=pU.ps." + prefix + ".activerow.children('td');\n"
                + " var datarowc=tr.children('td');\n"
                + "pU.ps." + prefix + ".showmeasurecscaled($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[6].innerHTML);\n"
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
                + " $(actrowc[4]).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getToGCRate('" + prefix + "')));//UnitCostPrice\n"
                + " $(actrowc[5]).children().eq(0).val(format(filter(datarowc[2].innerHTML)/getToGCRate('" + prefix + "')));//UnitSellPrice\n"
                + " $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"
                + " $(actrowc[5]).children().eq(0).attr('initval',$(actrowc[5]).children().eq(0).val());"
                + " actrowc[8].innerHTML=datarowc[0].innerHTML;//ProductID\n"
                + " actrowc[10].innerHTML=datarowc[5].innerHTML;//Percent MArkup\n"
                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                + "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
                + ""
                + "pU.ps." + prefix + ".editQtyPrice($(actrowc[4]).children().eq(0),false);\n"
                + "actrowc=datarowc=null;\n"
                + "\tpU.ps." + prefix + ".calcTotal_Vat();\n"
                + "};\n"
                //adds an empty row at the end of the cart
                + " pU.ps." + prefix + ".addcartrow=function(fromblur)\n"
                + "{\n"
                + "\tvar len= $(\"#" + prefix + "SalesItems\").find(\"tr\").length;\n"
                + "var textval='1';\n"
                + "if(len>1) try{textval= $(\"#" + prefix + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n"
                + "if( textval!=''){"
                + "\t\n"
                + " var rowlen=0;");
        // addcartrow appends a row only when the last row's hidden product cell is non-empty, so
        // at most one blank row trails the cart. A new row is numbered from the last row's hidden
        // cell 9 plus one, not from the row count, so ids stay unique after deletions. For
        // example, with item_1 to item_3 and item_2 deleted, the next row is item_4, while
        // sortcartitem renumbers the visible S/N and makes the last row the active one.
        ApplicationHelper.appendHtml(html, script.append(" try{rowlen=1*$(\"#" + prefix + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
                + "  rowlen+=1;"
                + "\t\n"
                + "\t//construct object\n"
                + " var cartitemid='" + prefix + "item_'+rowlen;"
                + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                + " cartitem +='<td>'+len+'</td>';//S/N\n"
                + " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + prefix + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + prefix + ".updatecart\"/><span>" + ApplicationHelper.translate(session, "Click to select an item") + "</span></td>';//Description\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\"\" onchange=\"pU.ps." + prefix + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\" " + gracefulScript + " onchange=\"$(this).addClass(\\'priceedited\\');pU.ps." + prefix + ".editQtyPrice(this,true)\"/></td>';//UnitCostPrice\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\" onchange=\"$(this).addClass(\\'priceedited\\');\" /></td>';//UnitSellingPrice\n"
                + " cartitem +='<td></td>';//Total\n"
                + " cartitem +='<td><a  onclick=\"pU.ps." + prefix + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                + " cartitem +='<td class=\"hide\"></td>';//ProductID\n"
                + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                + " cartitem +='<td class=\"hide\"></td>';//Percent markup\n"
                + " cartitem +='</tr>';\t\n"
                + "\t//inject into table object\n"
                + "\t$(\"#" + prefix + "SalesItems\").append(cartitem);\n"
                //remove local cartitem memory
                + "cartitem=null;  \n"
                + " }\n"
                + "\tpU.ps." + prefix + ".sortcartitem();\n"
                + "       pU.ps." + prefix + ".focusneeder();\n"
                + "};\n"
                //sums the row totals into the total field
                + " pU.ps." + prefix + ".calcTotal_Vat=function(fromblur)\n"
                + "{\n"
                + "\tvar obj= $(\"#" + prefix + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;"
                + "   var Amount=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n"
                + "\t}\n"
                + "  $$('" + prefix + "Total').value=Amount;\n"
                + "$$('" + prefix + "Total').value=format($$$('" + prefix + "Total'));"
                //if last then add a row
                + "pU.ps." + prefix + ".addcartrow(fromblur);"
                + "};\n"
                // remove this item and sort the table
                + " pU.ps." + prefix + ".deletecartitem=function(ind)\n"
                + "{\n"
                + "\t//delete item from table \n"
                + "\t$(\"#" + prefix + "item_\"+ind).remove();\n"
                + "\t\n"
                + "\tpU.ps." + prefix + ".calcTotal_Vat();\n"
                + "\treturn false;\n"
                + "\t\n"
                + "};\n"
                + " pU.ps." + prefix + ".resetform=function()\n"
                + "{\n"
                + "\t//alert('called');\n"
                + "\t$(\" .item\",$(\"#" + prefix + "SalesItems\")).remove();\n"
                + "\t$$('" + prefix + "Total').value=\"\";\n"
                + "  $$('" + prefix + "Paid').value=\"0\";\n"
                + "pU.ps." + prefix + ".addcartrow();"
                + "};\n"
                + " pU.ps." + prefix + ".sortcartitem=function()\n"
                + "{\n"
                + "//get number of children in SaleItems\n"
                + "\tvar obj= $(\"#" + prefix + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;\n"
                + "      var $j=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"//S/N
                + "\t}\n"
                + "      pU.ps." + prefix + ".activerow=$(obj[len-1]);"
                + "};\n"
                + "pU.ps." + prefix + ".addcartrow();\n"
                + "</script> \n").toString());
    }

    // Doubles every backslash and then every single quote so the value can sit inside a quoted SQL
    // literal; null is returned unchanged. For example, it's becomes it''s and a\b becomes a\\b.
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // The returned name is also the label passed along with logged SQL errors in the save path.
    @Override
    public String getServletInfo() {
        return "StockIntakeEditBatch";
    }
}
