/*
 * Registers a bulk production intake: the servlet draws an entry form with a client-side cart
 * script, and when the form posts back it stores the batch, its item rows, the warehouse stock
 * changes and a journal entry. renderPage chooses the branch from the rpMode parameter. In the
 * default branch the render helpers write the form, and the form's Validate script serializes cart
 * rows into the hidden ItemsData field. With rpMode 4 or 5 the server reads ItemsData back six
 * lines per item. The helpers share only the m_Region prefix, which goes in front of every element
 * id and names the pU.ps object holding the page's script handlers. Text bound for SQL passes
 * through sqlText before it is concatenated into statements.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers on both the plain path and the .jsp-suffixed path; the form written in the
 * default branch posts to the .jsp one.
 */
@WebServlet(name="StockIntakeReg_ProdBulk",urlPatterns={"/StockIntakeReg_ProdBulk","/StockIntakeReg_ProdBulk.jsp"})
public class StockIntakeRegProdBulk extends ApplicationServlet {
    // Handles every request after the access checks. rpMode 1 to 3 add nothing to the reply, and 4
    // or 5 save a posted intake and reply with a TransactionID fragment. Any other value, such as
    // 0, renders the empty form. Whichever branch ran, the collected reply goes to
    // ApplicationHelper.renderPage along with the translated page title and the mode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,DbConnection db,UserSession session) {
        int rpMode = 0;
        // reply collects the output of whichever branch runs and is passed whole to the final
        // renderPage call.
        StringBuilder reply = new StringBuilder();
        String extraAttrs="", m_Region;
        // Both access checks run before any parameter is read; the second is made against the code
        // "92" with the flag set to true.
        ApplicationHelper.checkAccess(request, response,session, db);
        ApplicationHelper.checkAccess(request,session, db,"92",true);
        // m_Region comes from the request's script name; every element id and script handler name
        // written later is prefixed with it.
        m_Region = ApplicationHelper.getScriptName(request);
        rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
            // Modes 1 to 3 leave the reply empty, so the final renderPage call gets an empty body
            // for them.
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            // Save branch. rpMode 4 is the value the form posts, and 5 shares the same path. The
            // try either completes and fills saveInfo or ends in one of the two catch blocks,
            // which put the error on the session; on failure saveInfo stays empty.
            case 5: {
                StringBuilder saveInfo = new StringBuilder();
                try {
                    ApplicationHelper.loadRequestSettings(request, db, session);
                    // The record limit for the stockintakes_b table is enforced before any input
                    // is parsed, with "Production Intake" as the translated label for its message.
                    ApplicationHelper.enforceRecordLimit2(db, session, "`stockintakes_b`", ApplicationHelper.translate(session, "Production Intake"));
                    int UpdateProduct = 0;
                    // UpdateProduct stays 0 unless the parameter is present; only the value 1
                    // later rewrites the product's default prices, and the checkbox in
                    // renderTotalsSection is written with the value "1".
                    if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "UpdateProduct"))) {
                        UpdateProduct = ApplicationHelper.getIntValue(request, "UpdateProduct");
                    }
                    String SupplierID = ApplicationHelper.getStringParam(request, "SupplierID");
                    String WareHouseID = ApplicationHelper.getStringParam(request, "WareHouseID");
                    String DatePurchased = ApplicationHelper.getDateParam(request, session, "DatePurchased");
                    int CurrencyID = ApplicationHelper.getIntValue(request, "Currency");
                    if (ApplicationHelper.isMissing(CurrencyID)) {
                        // A missing currency stops the save before the supplier, date and
                        // warehouse checks below are reached.
                        throw new ValidationException(ApplicationHelper.translate(session, "Transaction currency " + " not provided"));
                    }
                    String ANotes = ApplicationHelper.getStringParam(request, "ANotes");
                    // Only a produced date later than today is rejected; a date equal to today
                    // passes because isBefore must find today strictly earlier.
                    if (DateUtils.isBefore(ApplicationHelper.getToday(), DatePurchased)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Specified date is in the future"));
                    }
                    // ToGCRate multiplies amounts in the transaction currency before they are
                    // written to products and to the journal, and divides the weighted-average
                    // cost back into the transaction currency.
                    float ToGCRate = ApplicationHelper.getToGCRate(request, session, CurrencyID);
                    // SupplierPurchase accumulates Qty × UnitCostPrice for every item, in base
                    // units and the transaction currency; it is multiplied by ToGCRate only when
                    // posted to the journal.
                    double SupplierPurchase = 0;
                    String BatchRefNo = ApplicationHelper.getStringParam(request, "BatchRefNo");
                    // When no reference is given, one is built from today's date in the user's
                    // time zone (yyyyMMdd/), four random digits and the user id, for example
                    // "yyyyMMdd/0371/12" for user 12. The duplicate check below still applies to a
                    // generated number.
                    if (ApplicationHelper.isBlank(BatchRefNo)) {
                        BatchRefNo = ApplicationHelper.formatDate(session.timeZone, "yyyyMMdd/") + ApplicationHelper.randomDigits(4) + "/" + session.getUserId();
                    }
                    // Supplier, produced date and warehouse are each required, and these checks,
                    // like those above, run before any write.
                    if (ApplicationHelper.isBlank(SupplierID)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Supplier not selected"));
                    }
                    if (ApplicationHelper.isBlank(DatePurchased)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Date Produced not provided"));
                    }
                    if (ApplicationHelper.isBlank(WareHouseID)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "WareHouse not selected"));
                    }
                    // The escaped copies are built once and reused in every statement, including
                    // those inside the item loop; the raw BatchRefNo still appears in messages and
                    // in the reply.
                    String batchRefNoSql = sqlText(BatchRefNo);
                    String supplierIdSql = sqlText(SupplierID);
                    String wareHouseIdSql = sqlText(WareHouseID);
                    String aNotesSql = sqlText(ANotes);
                    String datePurchasedSql = sqlText(DatePurchased);
                    int PID = 0;
                    double Qty = 0, UnitCostPrice = 0, SellingPrice = 0;
                    String Notes = "";
                    Object CustomCost = null;

                    QueryResult rs2 = null;
                    // Users without right 100 may only book into a warehouse whose LocationID
                    // equals their session location. The message is assembled from the session's
                    // own labels for warehouse and location.
                    if (!session.hasPermission(100)) {
                        rs2 = db.query("select `LocationID` from `warehouses` where `ID`='" + wareHouseIdSql + "'");
                        rs2.next();
                        if (rs2.getInt("LocationID") != session.getLocationId()) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Selected") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + " " + ApplicationHelper.translate(session, "is not in your") + " " + ApplicationHelper.translate(session, session.getLocationLabel()) + "");
                        }
                        rs2.release();
                    }
                    // A reference number may appear on only one stockintakes_b row, so any
                    // existing match aborts the save before anything is written.
                    rs2 = db.query("select `ID_` from `stockintakes_b` where `BatchRefNo`='" + batchRefNoSql + "'"); //Ref No
                    if (rs2.next()) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Batch/Reference/Invoice No") + ": " + BatchRefNo + " " + ApplicationHelper.translate(session, "has been used before for, and cannot be reused again"));
                    }
                    rs2.release();
                    // begin is reached only after every validation above has passed, so a request
                    // rejected earlier has issued nothing but reads. All writes from here up to
                    // the isSuccess check are made on the same db connection.
                    db.begin();
                    // Batch header row: isProduction is fixed at 1 and the ID comes from
                    // seq_next_val. Both registration columns get the database's UTC time, and
                    // empty remarks are stored as NULL rather than an empty string.
                    db.execute("INSERT INTO `stockintakes_b` (`ID_` ,`BatchRefNo`,`isProduction`,`SupplierID` ,`WareHouseID` ,`DatePurchased` ,`Currency` ,`UserID` ,`ANotes` ,`DateRegistered` ,`DateRegistered_` ,`ToGCRate` )VALUES (seq_next_val('stockintakes_b') ,'" + batchRefNoSql + "',"
                            + " 1, "
                            + " '" + supplierIdSql + "', "
                            + "'" + wareHouseIdSql + "', "
                            + "'" + datePurchasedSql + "', "
                            + "'" + CurrencyID + "', "
                            + "" + session.getUserId() + ", "
                            + "" + (ANotes.isEmpty() ? "NULL," : "'" + aNotesSql + "', ") + "UTC_TIMESTAMP() , "
                            + "UTC_TIMESTAMP() , "
                            + "'" + ToGCRate + "' "
                            + ")");
                    // The new batch ID ties together every stockintakes row through BatchID, the
                    // journal entry and the val attribute of the reply.
                    int stockbatch_m = db.lastInsertId();
                    // StockID is kept as a string because it is concatenated into SQL and compared
                    // with "0" in the catch block below.
                    String StockID = null, ItemList = null;
                    int i = 0,  DeliveryNo = 0;
                    String itemname = "";
                    // ItemsData holds one value per line, in the order the script's Validate
                    // writes them: product ID, unit factor, quantity, unit cost, selling price and
                    // notes. fieldCount gives the number of lines, so a cart of 3 rows yields 18
                    // and the loop runs for k = 0, 6 and 12.
                    String[] DeliveryNo_Items = ApplicationHelper.splitText("\n", ApplicationHelper.normalizeValue(ApplicationHelper.getRequestParam(request, "ItemsData")));
                    int DeliveryNo_ItemsLen = ApplicationHelper.fieldCount(DeliveryNo_Items);
                    // Each pass consumes one cart row of six lines. The variables declared before
                    // the loop keep the last row's PID and Notes after it ends, and the
                    // single-item message uses them.
                    for (int k = 0; k < DeliveryNo_ItemsLen; k += 6) {
                        PID = ApplicationHelper.parseIntSafe(ApplicationHelper.trimValue(DeliveryNo_Items[k]));
                        // factor of the selected measure unit
                        int unitMultiplier = ApplicationHelper.parseIntSafe(ApplicationHelper.trimValue(DeliveryNo_Items[k + 1]));
                        // A unit factor of 0 is read as 1, the same rule the client applies before
                        // posting, so quantities and prices are then taken in the base unit.
                        if (unitMultiplier == 0) {
                            unitMultiplier = 1;
                        }
                        // Quantities and prices arrive per selected unit and are converted to the
                        // base unit. With a box factor of 12, 3 boxes at a cost of 24 and a
                        // selling price of 30 become 36 units at 2 and 2.5.
                        Qty = ApplicationHelper.parseDoubleSafe(ApplicationHelper.trimValue(DeliveryNo_Items[k + 2]))*unitMultiplier;
                        UnitCostPrice = ApplicationHelper.parseDoubleSafe(ApplicationHelper.trimValue(DeliveryNo_Items[k + 3]))/unitMultiplier;
                        SellingPrice = ApplicationHelper.parseDoubleSafe(ApplicationHelper.trimValue(DeliveryNo_Items[k + 4]))/unitMultiplier;
                        // The client ends each notes value with "_"; here the trimmed notes go
                        // through replaceChars with '_' before being stored.
                        Notes = ApplicationHelper.replaceChars(ApplicationHelper.trimValue(DeliveryNo_Items[k + 5]), '_');
                        // A product ID of 0 aborts the whole batch, including rows already written
                        // in earlier passes of this loop.
                        if (PID == 0) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Product ID not given"));
                        }
                        // A zero quantity after scaling rejects the batch with the offending
                        // product ID in the message.
                        if (Qty == 0) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Qty Produced not provided for Product ID") + ": " + PID);
                        }
                        //get cost 
                        SupplierPurchase += (Qty * UnitCostPrice);
                        //write the entry
                        StockID = "0";// initially 0, to be updated when in stock table
                        QueryResult rs = db.query("select `Name` from `products` where `ID`='" + PID + "'");
                        rs.next();
                        // The item row first records StockID 0. The catch block relies on StockID
                        // still being "0" to tell a missing stock row apart from a failure after
                        // one was found. Once the stock ID is known, the row is pointed at it.
                        db.execute("INSERT INTO `stockintakes` (`ID` ,`BatchID`,`ProductID` ,`StockID` ,`Notes`,`Qty` ,`UnitCostPrice` ,`SellingPrice` )VALUES (seq_next_val('stockintakes') ,'" + stockbatch_m + "',"
                                + "'" + PID + "', "
                                + "" + StockID + ", "
                                + "'" + sqlText(Notes) + "',"
                                + "" + Qty + ", "
                                + "" + UnitCostPrice + ", "
                                + "" + SellingPrice + " "
                                + ")");
                        // stockintakemaxid identifies this item row. It becomes LastSID on the
                        // stock row, selects the row whose StockID is patched later, and is
                        // collected into ItemList.
                        int stockintakemaxid = db.lastInsertId();

                        // DeliveryNo counts processed rows and is only compared with 1 after the
                        // loop.
                        DeliveryNo++;
                        //update selling and cost price of product 
                        if (UpdateProduct == 1) {
                            // Product defaults are written in the general currency, so the
                            // per-base-unit prices are multiplied by ToGCRate: a cost of 2 at rate
                            // 3.5 is saved as 7.
                            db.execute("update `products` set "
                                    + "`Price`='" + (SellingPrice * ToGCRate) + "' "
                                    + ",`CPrice`='" + (UnitCostPrice * ToGCRate) + "' "
                                    + " where `ID`=" + PID + "");
                        }
                        //update stock table
                        rs = db.query("select `ID`  ,`UnitCostPrice`,`ToGCRate`,`UnitsInStock`,`Currency` from `stocks` where `PID`=" + PID + " and `WID`='" + wareHouseIdSql + "'");
                        try {
                            rs.next();
                            // An empty or blank ID raises a ValidationException while StockID is
                            // still "0". That routes control to the catch block, which creates the
                            // stock row.
                            if(ApplicationHelper.isBlank(rs.getString("ID"))){
                                throw new ValidationException("No record found");
                            }
                            // From here on StockID holds a real ID, so any later failure in this
                            // block is rethrown instead of inserting a second stock row.
                            StockID = rs.getInt("ID") + "";
                            // Adds the new quantity and overwrites cost, selling price, currency,
                            // rate, last intake, last date and supplier with this intake's values.
                            // The valuation switch that follows may then replace the cost columns.
                            db.execute("UPDATE `stocks` SET "
                                    + "`UnitsInStock` = `UnitsInStock`+" + Qty + ","
                                    + "`UnitCostPrice` = " + UnitCostPrice + ","
                                    + "`SellingPrice` = " + SellingPrice + ","
                                    + "`Currency` = '" + CurrencyID + "',"
                                    + "`ToGCRate` = " + ToGCRate + ","
                                    + "`LastSID` = " + stockintakemaxid + ","
                                    + "`LastStockDate` = '" + datePurchasedSql + "',"
                                    + "`SupplierID` = '" + supplierIdSql + "' "
                                    + " WHERE `ID` =" + StockID + " ");
                            //update unit cost price per stock as per valuation method
                            if (rs.getDoubleValue("UnitsInStock") > 0) {
                                // Runs only when stock was on hand before this intake, judged by
                                // the UnitsInStock read above. Otherwise the cost just written
                                // stands, as it also does for setting values other than 1 and 2.
                                switch (session.getSettingInt("StockCostValuationMethod")) {
                                    case 1: {//Weighted average costing method
                                        // Weighted average in the general currency, converted back
                                        // by dividing by the new rate. With 10 units on hand at 5
                                        // (rate 1) and 5 new units at 8 (rate 1), (50 + 40) / 15 =
                                        // 6 is stored. With a new rate of 2 and old rate 1, 10 at
                                        // 5 plus 5 at 8 gives (50 + 80) / 15 / 2 ≈ 4.33.
                                        double ActualPurchasePrice = (rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("ToGCRate") * rs.getDoubleValue("UnitsInStock") //total of existing stock val
                                                + UnitCostPrice * ToGCRate * Qty) //cost of new units
                                                / (rs.getDoubleValue("UnitsInStock") + Qty)/ToGCRate; //denominator=total number of units
                                        db.execute("UPDATE `stocks` SET "
                                                + "`UnitCostPrice` = " + ActualPurchasePrice + ""
                                                + " WHERE `ID` =" + StockID + " ");
                                        break;
                                    }
                                    case 2: {//First in first out , FIFO method
                                        // This branch writes back the cost, currency and rate read
                                        // before this intake, so the stock row keeps its older
                                        // cost. The quantity, selling price, supplier and
                                        // last-intake fields keep the values just written.
                                        db.execute("UPDATE `stocks` SET "
                                                + "`UnitCostPrice` = " + rs.getDoubleValue("UnitCostPrice") + ""
                                                + ",`Currency` = '" + rs.getInt("Currency") + "'"
                                                + ",`ToGCRate` = " + rs.getFloatValue("ToGCRate") + ""
                                                + " WHERE `ID` =" + StockID + " ");
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        } catch (Exception ex) {
                            // Only the "no stock row yet" case is handled here. Once StockID holds
                            // a real ID, the exception goes on to the outer catch blocks and
                            // becomes the session error.
                            if (!"0".equals(StockID)) {
                                throw ex;
                            }
                            //creates the stocks entry when there is none yet
                            db.execute("INSERT INTO `stocks` ( `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `SellingPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `SupplierID` ) VALUES ( "
                                    + "NULL , "
                                    + "'" + PID + "', "
                                    + "'" + wareHouseIdSql + "', "
                                    + "" + Qty + ", "
                                    + "" + UnitCostPrice + ", "
                                    + "" + SellingPrice + ", "
                                    + "'" + CurrencyID + "', "
                                    + "" + ToGCRate + ", "
                                    + "" + stockintakemaxid + ", "
                                    + "'" + datePurchasedSql + "', "
                                    + "'" + supplierIdSql + "' "
                                    + " )");
                            // lastGeneratedId supplies the ID assigned to the NULL column; it is
                            // used for the reorder-level copy and for the item row update below.
                            StockID = db.lastGeneratedId() + "";
                            // Only a newly created stock row gets its ReOderLevel copied from the
                            // product; an existing row keeps its own level.
                            db.execute("update `stocks`,`products` set `stocks`.`ReOderLevel`=`products`.`ReOderLevel` where `stocks`.`PID`=`products`.`ID` and `stocks`.`ID`=" + StockID);
                        }
                        //update stockintakes entry
                        db.execute("UPDATE `stockintakes` SET "
                                + "`StockID` = " + StockID + ""
                                + " WHERE `ID` =" + stockintakemaxid + "");
                        //collect the stock intake ids for the participants link
                        if (ItemList == null) {
                            ItemList = stockintakemaxid + "";
                        } else {
                            ItemList += "," + stockintakemaxid;
                        }
                        // rs is released once per pass; on the path where a stock row is created,
                        // it is still the result of the stock lookup.
                        rs.release();
                    }
                    // Only a single-item intake gets the product name and that item's notes
                    // appended to the messages. PID and Notes here still hold the last row's
                    // values, which for one item is the only row.
                    if (DeliveryNo == 1) {
                        QueryResult rs = db.query("select `Name` from `products`  where `ID`=" + PID);
                        rs.next();
                        itemname = ", " + rs.getString("Name") + " " + Notes;
                        rs.release();
                    }
                    // Posts journal type 17 for the batch. With 36 units at a cost of 2 and rate
                    // 3.5, SupplierPurchase is 72 and 252 is posted. The entered produced date is
                    // used rather than today's.
                    JournalPoster.createJournalEntry(request, db, session, stockbatch_m, 17, SupplierPurchase * ToGCRate, DatePurchased, //entered date
                            ApplicationHelper.localize(session, "Production Intake") + " with BatchID:" + stockbatch_m + " ref no:" + BatchRefNo);
                    ApplicationHelper.logRequest(request, db,session);
                    // The messages and reply are built only if db reports success. Otherwise db's
                    // error message is raised as a ValidationException, stored on the session by
                    // the catch below, and saveInfo stays empty.
                    if (db.isSuccess()) {
                        ApplicationHelper.logActivity(request, session, db,
                                ApplicationHelper.localize(session, "Registered") + " " +
                                ApplicationHelper.localize(session, "Production") + " " +
                                ApplicationHelper.localize(session, "intake") + " " +
                                ApplicationHelper.localize(session, "with") + " " +
                                ApplicationHelper.localize(session, "Batch/Ref-No") + ":" + BatchRefNo + itemname
                        );
                        // Users are notified under code 10 with the same text that went to the
                        // activity log.
                        ApplicationHelper.notifyUsers(session, db, 10,
                                ApplicationHelper.localize(session, "Registered") + " " +
                                ApplicationHelper.localize(session, "Production") + " " +
                                ApplicationHelper.localize(session, "intake") + " " +
                                ApplicationHelper.localize(session, "with") + " " +
                                ApplicationHelper.localize(session, "Batch/Ref-No") + ":" + BatchRefNo + itemname
                        );
                        String addmorelink = "";
                        if (session.hasPermission(238)) {//register production participants
                            // The link passes every item row ID from this batch so participants
                            // can be registered against them in one step.
                            addmorelink += "<br/><a  href='ProdParticipants_Reg.jsp?SIIDS=" + ItemList + "' title='" + ApplicationHelper.translate(session, "Register production participants for") + " :" + BatchRefNo + "'>" + ApplicationHelper.translate(session, "You may register the production participants") + "</a>";
                        }
                        // The success message carries the reference, the single-item name when
                        // there is one, and the optional participants link.
                        session.setMessage(ApplicationHelper.translate(session, "Registered Production-Intake with Batch/Ref-No") + ":" + BatchRefNo + itemname + addmorelink);
                        // The reply fragment holds the reference, a description and the batch ID
                        // in val. The form's print hook, callprint, takes a batch ID and a
                        // description and opens StockIntakePrinter.jsp with that batch ID.
                        saveInfo.append("<TransactionID ");
                        saveInfo.append("BatchRefNo=\"" + BatchRefNo + "\" ");
                        saveInfo.append("tdesc=\"Production-Intakes - " + BatchRefNo + "\" ");
                        saveInfo.append("val=\"" + stockbatch_m + "\" ");
                        saveInfo.append(" />");
                    } else {
                        throw new ValidationException(db.getErrorMessage());
                    }
                } catch (SQLException sql) {
                    // SQL errors go to handleSqlError together with the name returned by
                    // getServletInfo.
                    ApplicationHelper.handleSqlError(db.getRequest(), sql, session, getServletInfo());
                } catch (Exception ex) {
                    // Validation failures and any other exception, including one rethrown from the
                    // stock block, end up as the session's error message.
                    session.setError(ex.getMessage());
                }
                // Appended on every outcome of the save; after a failure the fragment passed here
                // is empty.
                ApplicationHelper.appendReply(reply, session, saveInfo.toString());
                break;
            }
            // Form branch. The form posts rpMode 4 back to this servlet, and its reset,
            // validation, confirmation and print hooks name script functions that renderScript
            // defines under pU.ps plus the region.
            default:
                ApplicationHelper.writeFormAttributes(reply, session, m_Region, new String[]{"rpMode", "4", "onpostformreset", "pU.ps."+m_Region+".resetform", "action", "StockIntakeReg_ProdBulk.jsp",
                        "validator", new StringBuilder().append("pU.ps.").append(m_Region).append(".Validate").toString(),
                        "confirmmessage", new StringBuilder().append("pU.ps.").append(m_Region).append(".confirmmessage").toString(),
                        "printpophandler", new StringBuilder().append("pU.ps.").append(m_Region).append(".callprint").toString()});
                // Accordion mode puts the header and reference fields in a first panel that starts
                // expanded. The cart, totals, search and account pickers go in a second panel that
                // starts collapsed. Otherwise the same parts sit in two-column rows, and both
                // layouts call the helpers in the same order.
                if (session.accordionMode) {
                    ApplicationHelper.appendHtml(reply, new StringBuilder().append("<div class=\"panel-group\" id=\"").append(m_Region).append("accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"").append(m_Region).append("headingOne\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(m_Region).append("accordion\" href=\"#").append(m_Region).append("collapseOne\" aria-expanded=\"true\" aria-controls=\"").append(m_Region).append("collapseOne\">"
                            + "          ").append(ApplicationHelper.translate(session, "Supply Info")).append("</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"").append(m_Region).append("collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"").append(m_Region).append("headingOne\">"
                            + "<div class=\"panel-body\">"
                            + "").toString());
                    renderHeaderFields(request, reply, session, db, m_Region);
                    renderReferenceFields(request, reply, session, db, m_Region);
                    ApplicationHelper.appendHtml(reply, new StringBuilder().append("</div>"
                            + "    </div>"
                            + "</div>"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"").append(m_Region).append("headingTwo\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(m_Region).append("accordion\" href=\"#").append(m_Region).append("collapseTwo\" aria-expanded=\"false\" aria-controls=\"").append(m_Region).append("collapseTwo\">"
                            + "          ").append(ApplicationHelper.translate(session, "Items in cart")).append("</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"").append(m_Region).append("collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"").append(m_Region).append("headingTwo\">"
                            + "<div class=\"panel-body\">"
                            + "").toString());
                    renderItemsTable(request, reply, session, db, m_Region);
                    ApplicationHelper.appendHtml(reply, "<hr class=\"clear\" width=\"100%\"/>");
                    renderTotalsSection(request, reply, session, db, m_Region);
                    renderItemSearch(request, reply, session, db, m_Region);
                    // Account pickers are written for journal type 17, the same type the save
                    // branch posts.
                    JournalPoster.writeAccountPickers(reply, session, db, m_Region, 17);
                    ApplicationHelper.appendHtml(reply, "</div>"
                            + "    </div>"
                            + "</div>"
                            + "</div>");
                } else {
                    ApplicationHelper.appendHtml(reply, "<div class=\"col-sm-6\" >");
                    renderHeaderFields(request, reply, session, db, m_Region);
                    ApplicationHelper.appendHtml(reply, "</div>");
                    ApplicationHelper.appendHtml(reply, "<div class=\"col-sm-6\" >");
                    renderReferenceFields(request, reply, session, db, m_Region);
                    ApplicationHelper.appendHtml(reply, "</div>");
                    ApplicationHelper.appendHtml(reply, "<hr class=\"clear\" width=\"100%\"/>");
                    renderItemsTable(request, reply, session, db, m_Region);
                    ApplicationHelper.appendHtml(reply, "<hr class=\"clear\" width=\"100%\"/>");
                    ApplicationHelper.appendHtml(reply, "<div class=\"col-sm-6 padding-lr-20\" >");
                    renderTotalsSection(request, reply, session, db, m_Region);
                    ApplicationHelper.appendHtml(reply, "</div>");
                    ApplicationHelper.appendHtml(reply, "<div class=\"col-sm-6 padding-lr-20\" >");
                    renderItemSearch(request, reply, session, db, m_Region);
                    ApplicationHelper.appendHtml(reply, "</div>");
                    JournalPoster.writeAccountPickers(reply, session, db, m_Region, 17);
                }
                // The script is written after the markup, so elements it looks up while loading,
                // such as the CSV input and the items table, already exist. It ends by adding the
                // first cart row.
                renderScript(request, reply, session, db, m_Region);
                ApplicationHelper.writeFooterScript(reply,session, m_Region);
                break;
        }

        // Every branch ends here, so modes 1 to 3 and failed saves still render a page, with
        // whatever reply and session messages were collected.
        ApplicationHelper.renderPage(request, response, db, session,  ApplicationHelper.translate(session, "Register Production-Intake Bulk"), reply, rpMode);
    }

    // Writes the quick-add controls: a barcode or product ID box with a scan icon, a quantity box
    // prefilled with 1 when the BarcodeScanner setting is 1, and a "+" button. Pressing Enter in
    // the ID box or clicking the button calls selectsearchstockid. The CSV file input sits in a
    // wrapper div that the script removes when the browser lacks the File API.
    protected void renderItemSearch(HttpServletRequest request, StringBuilder reply, UserSession session, DbConnection db, String m_Region) {
        ApplicationHelper.appendLabeledContent(reply, session, ApplicationHelper.translate(session, "Barcode / ProductID"),
                new StringBuilder().append("<div class=\"input-group\" >"
                        + "     <input size=\"6\"  type=\"text\" id=\"").append(m_Region).append("SearchStockID\"  "
                        + " onkeypress=\"doonenter(event,function(){pU.ps.").append(m_Region).append(".selectsearchstockid($$('").append(m_Region).append("SearchStockID'),$$('").append(m_Region).append("Qtyf')); return false;})\" />"
                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('").append(m_Region).append("SearchStockID')\"/>"
                        + "     ").append(ApplicationHelper.translate(session, "Qty")).append(": <input size=\"5\"  type=\"text\" id=\"").append(m_Region).append("Qtyf\" value=\"").append(session.getSettingInt("BarcodeScanner") == 1 ? "1" : "").append("\" class=\"numeric\"  />"
                        + "<input type=\"button\"  "
                        + " value=\"+\" title=\"").append(ApplicationHelper.translate(session, "Add to cart")).append("\"  onclick=\"pU.ps.").append(m_Region).append(".selectsearchstockid($$('").append(m_Region).append("SearchStockID'),$$('").append(m_Region).append("Qtyf')); return false;\"/>"
                        + "</div>").toString());
        ApplicationHelper.appendHtml(reply, "<div id=\"" + m_Region + "csvfileinputlabel\">");
        ApplicationHelper.appendHtml(reply, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(session, "Load Products from a CSV(Product-ID,Qty) file") + "</div>");
        ApplicationHelper.appendHtml(reply, new StringBuilder().append("<div class=\"form-group\">"
                + "<input class=\"form-control\" type=\"file\" id=\"").append(m_Region).append("csvfileinput\" />"
                + "</div>").toString());
        ApplicationHelper.appendHtml(reply, "</div>");
    }

    // Writes the required produced-date field and the location pickers, then, inside a hidden div,
    // the currency fields preset to the session's currency code.
    protected void renderHeaderFields(HttpServletRequest request, StringBuilder reply, UserSession session, DbConnection db, String m_Region) {
        ApplicationHelper.appendDateField(reply, session, "DatePurchased", "", "", ApplicationHelper.translate(session, "Date Produced"), true);
        ApplicationHelper.appendLocationPickers(reply, session, db, m_Region);
        ApplicationHelper.appendHtml(reply, "<div class=\"hide\">");
        ApplicationHelper.appendHiddenCurrency(reply, session, m_Region, session.getCurrencyCode());
        ApplicationHelper.appendHiddenCurrencyCode(reply, session, m_Region, session.getCurrencyCode());
        ApplicationHelper.appendHtml(reply, "</div>");
    }

    // Writes the reference field, limited to 25 characters, and a one-row remarks area limited to
    // 250, both with region-prefixed ids that resetform clears, followed by the warehouse picker.
    protected void renderReferenceFields(HttpServletRequest request, StringBuilder reply, UserSession session, DbConnection db, String m_Region) {
        ApplicationHelper.appendTextInputMaxLength(reply, session, "BatchRefNo", "", ApplicationHelper.translate(session, "Reference-No (Batch,Invoice)"), m_Region + "BatchRefNo", 25);
        ApplicationHelper.appendTextareaInput(reply, session, "ANotes", "", ApplicationHelper.translate(session, "Remarks"), null, false,
                new String[]{"maxlength", "250", "rows", "1", "id", m_Region + "ANotes"});
        ApplicationHelper.writeWarehousePicker(reply, session, db, m_Region);
    }

    // Writes only the header and an empty body. Rows added by addcartrow have eleven cells: the
    // eight under these headings plus hidden cells for product ID, row counter and percent markup.
    // The script addresses cells by these positions, so column changes must be made in both
    // places.
    protected void renderItemsTable(HttpServletRequest request, StringBuilder reply, UserSession session, DbConnection db, String m_Region) {
        ApplicationHelper.appendHtml(reply, new StringBuilder().append("<div  class=\"scrolldiv table-responsive\">"
                + "       <table class=\"table table-condensed table-striped SalesItems\"  id=\"").append(m_Region).append("SalesItems\"  >"
                + "       \t<thead>"
                + "<tr>"
                + "<th>").append(ApplicationHelper.translate(session, "S/N")).append("</th>"
                + "<th>").append(ApplicationHelper.translate(session, "Description")).append("</th>"
                + "<th>").append(session.getUnitLabel()).append("</th>"
                + "<th>").append(ApplicationHelper.translate(session, "Qty")).append("</th>"
                + "<th>").append(ApplicationHelper.translate(session, "Unit Cost Price")).append("</th>  "
                + "<th>").append(ApplicationHelper.translate(session, "Unit Sell.Price")).append("</th>  "
                + "<th>").append(ApplicationHelper.translate(session, "Amount")).append("</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
                + "</tbody>"
                + "</table>"
                + "</div>").toString());
    }

    // The hidden Items and ItemsData inputs stay empty until Validate fills them on submit. The
    // Total field is read-only and recalculated by calcTotal_Vat. The UpdateProduct checkbox
    // carries the value "1" that the save branch tests for.
    protected void renderTotalsSection(HttpServletRequest request, StringBuilder reply, UserSession session, DbConnection db, String m_Region) {
        ApplicationHelper.appendHiddenInput(reply, session, "Items", "", new String[]{"id", m_Region + "Items"});
        ApplicationHelper.appendHiddenInput(reply, session, "ItemsData", "", new String[]{"id", m_Region + "ItemsData"});
        ApplicationHelper.appendHtml(reply, new StringBuilder().append("<div class=\"form-group no-margin-bottom\">"
                + "").append(ApplicationHelper.translate(session, "Cost of Goods Produced")).append("(Value of ").append(session.getUsedItemLabel()).append(" used)"
                + "</div>").toString());
        ApplicationHelper.appendHtml(reply, "<div class=\"form-group\">");
        ApplicationHelper.appendTotalInput(reply, session, "SupplierPurchase", "0", session.getTotalSupplierPurchase(), true, m_Region,
                new String[]{"id", m_Region + "Total", "readonly", "readonly"});
        ApplicationHelper.appendHtml(reply, "</div>");
        ApplicationHelper.appendCheckbox(reply, session, "UpdateProduct", "1", "0", session.getProductUpdateMode() == 0,
                ApplicationHelper.translate(session, "Update the product's default cost and selling price"), null, new String[]{});
    }

    // Emits the page's client script, with every handler hung on pU.ps plus the region.
    // selectsearchstockiddata first looks for a row whose pid, then barcode, attribute is "R_"
    // plus the code, and adds the quantity to it. Otherwise it fills the active row from the
    // picker's table or from an XML lookup on Prod_PopJS.jsp. Before that request it writes the
    // code into the hidden product cell, so addcartrow sees a filled row and appends the next
    // blank row without waiting for the reply.
    protected void renderScript(HttpServletRequest request, StringBuilder reply, UserSession session, DbConnection db, String m_Region) {
        // Everything up to the closing tag runs when the page loads. It creates the product picker
        // if needed, refocuses the barcode box on window focus when the scanner preference is set,
        // and wires the CSV input only when File, FileReader, FileList and Blob all exist.
        ApplicationHelper.appendHtml(reply, "<script type=\"text/javascript\">");
        // extraAttrs is inserted into the cost input of every new cart row; here it is empty.
        String extraAttrs = "";
        // Validate skips rows whose hidden product cell is empty and emits six lines per row in
        // the server's order, with notes ending in "_". It replaces a zero unit factor with 1 and
        // refuses an empty cart. editQtyPrice resets cost and selling price to factor × initval
        // for a nonzero factor and sets the amount to quantity × cost. When called from the cost
        // field, it applies any positive markup, so a cost of 20 with 25 percent gives 25.
        // showmeasurecscaled turns "12_Box,10_Carton" into options 1, 12 and 120. The CSV loader
        // strips spaces and quotes and adds only rows whose ID and quantity are both positive.
        StringBuilder scriptBuilder = new StringBuilder()
                .append("if(!pU[\"productpicker\"])        {        pU.create_productpicker();\n        }  pU.ps.").append(m_Region).append(".focusneeder=function(){"
                        + "  if(!pU.AppClientMobile && $$('").append(m_Region).append("SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('").append(m_Region).append("SearchStockID').focus();\n"
                        + "};\n"
                        + "  pU.ps.").append(m_Region).append(".focusneeder2=function(){"
                        + " pU.ps.").append(m_Region).append(".focusneeder();\n"
                        + "};\n"
                        + "    window.onfocus = function () { \n"
                        + "      if(pU.ps.").append(m_Region).append(") pU.ps.").append(m_Region).append(".focusneeder();\n"
                        + "      };\n"
                        + "   pU.ps.").append(m_Region).append(".readSingleFile=function(evt) {\n"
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
                        + "pU.ps.").append(m_Region).append(".loadstockfromproductidcsv(contents);\n"
                        + "      }\n"
                        + "     r.readAsText(f);\n"
                        + "    } \n"
                        + "  }\n"
                        + "// Check for the various File API support.\n"
                        + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"
                        + "\t    document.getElementById('").append(m_Region).append("csvfileinput').addEventListener('change', pU.ps.").append(m_Region).append(".readSingleFile, false);\n"
                        + "} else {\n"
                        + "$('#").append(m_Region).append("csvfileinputlabel').remove();"
                        + "};\n"
                        + "pU.ps.").append(m_Region).append(".activerow=null;\n"
                        + "\t  pU.ps.").append(m_Region).append(".confirmmessage=function()\n"
                        + "{\n"
                        + "   var ").append(m_Region).append("labela='").append(ApplicationHelper.translate(session, "Production-Intake")).append("';\n"
                        + " return '").append(ApplicationHelper.translate(session, "About to execute")).append(" '+").append(m_Region).append("labela+' ")
                        .append(ApplicationHelper.translate(session, "Transaction of Amount")).append(": '")
                        .append("+getcomboattr($$('").append(m_Region).append("CurrencyID'),'valuesymbol')+' '")
                        .append("+$$$('").append(m_Region).append("Total')")
                        .append("+'<br/> ").append(ApplicationHelper.translate(session, "from")).append(" ").append(ApplicationHelper.translate(session, session.getSupplierLabel()))
                        .append(":<br/> ID: '").append("+$$$('").append(m_Region).append("SupplierID')+'<br/>'")
                        .append("+$('#").append(m_Region).append("SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/>")
                        .append(ApplicationHelper.translate(session, "SHOULD I CONTINUE")).append("?';")
                        .append("};\n"
                                + " pU.ps.").append(m_Region).append(".Validate=function()\n"
                                + "{\n"
                                + "\tif ($$$('").append(m_Region).append("SupplierID')==\"\" ) {alert('").append(ApplicationHelper.translate(session, "Select the").concat(" ").concat(ApplicationHelper.translate(session, session.getSupplierLabel()))).append("');return false;}\n"
                                + "\tif ($$$('").append(m_Region).append("WareHouseID')==\"\" ) {alert('").append(ApplicationHelper.translate(session, "Select the").concat(" ").concat(ApplicationHelper.translate(session, session.getWarehouseLabel()))).append("');return false;}\n"
                                + "\t\n"
                                + "\tvar items=  $(\"#").append(m_Region).append("SalesItems\").find(\"tr\")\n"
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
                                + "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";\n"
                                + "\t}\n"
                                + "$$('").append(m_Region).append("Items').value=(len-1);")
                                .append("$$('").append(m_Region).append("ItemsData').value=itemsdata;")
                                .append("if(itemsdata=='') {alert('").append(ApplicationHelper.translate(session, "the cart is empty")).append("'); return false;}")
                                .append("return true;")
                                .append("}\n"
                                        + " pU.ps.").append(m_Region).append(".callprint=function(BatchID,tdesc)\n"
                                                + "{\n"
                                                + "\tif(!pU.isbhtml) pU.load_atag_url(\"StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
                                                + "}\n"
                                                + " pU.ps.").append(m_Region).append(".editQtyPrice=function(ele,domarkup)\n"
                                                        + "{\n"
                                                        + " var actrowc=$(ele).parent().parent().children('td');\n"
                                                        + " var tqty=filter($(actrowc[3]).children().eq(0).val());"
                                                        + " var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}"
                                                        + " if(isNaN(qty_m)) qty_m=0;"
                                                        + " if(qty_m!=0){"
                                                        + "if( !$(actrowc[4]).children().eq(0).hasClass('priceedited'))  $(actrowc[4]).children().eq(0).val(format(qty_m*filter($(actrowc[4]).children().eq(0).attr('initval'))));"
                                                        + "if( !$(actrowc[5]).children().eq(0).hasClass('priceedited'))  $(actrowc[5]).children().eq(0).val(format(qty_m*filter($(actrowc[5]).children().eq(0).attr('initval'))));"
                                                        + "}\n"
                                                        + "actrowc[6].innerHTML= getcomboattr($$('").append(m_Region).append("CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n"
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
                                                        + "\tpU.ps.").append(m_Region).append(".calcTotal_Vat(true);\n"
                                                        + "}\n"
                                                        + "pU.ps.").append(m_Region).append(".showItemSelector=function(td)\n"
                                                        + "{\n"
                                                        + "pU.ps.").append(m_Region).append(".activerow=$(td).parent();"
                                                        + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"
                                                        + "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                                                        + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"
                                                        + "};\n"
                                                        + " pU.ps.").append(m_Region).append(".loadstockfromproductidcsv=function(csvdata)"
                                                        + "{\n"
                                                        + "var   datarow=csvdata.split('\\n');\n"
                                                        + "var  tlen=datarow.length;\n"
                                                        + " var i=0;\n"
                                                        + "for(i=0;i<tlen;i++)\n"
                                                        + "{\n"
                                                        + "   try{\n"
                                                        + "if (datarow[i]=='') continue;"
                                                        + "      var datac=datarow[i].split(',');\n"
                                                        + "datac[0]=datac[0].replace(/ /g,'');\n"
                                                        + "datac[0]=datac[0].replace(/\"/g,'');\n"
                                                        + "datac[1]=datac[1].replace(/ /g,'');\n"
                                                        + "datac[1]=datac[1].replace(/\"/g,'');\n"
                                                        + "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>0) pU.ps.").append(m_Region).append(".selectsearchstockiddata(datac[0],datac[1]);\n"
                                                        + "  }catch(exception){\n"
                                                        + "   }\n"
                                                        + "}\n"
                                                        + "};\n"
                                                        + " pU.ps.").append(m_Region).append(".selectsearchstockid=function(ele,qty)"
                                                        + "{\n"
                                                        + "var dat=filterAlphaNumeric(ele.value);\n"
                                                        + "dat=dat.toUpperCase();"
                                                        + " if(dat=='') {ele.focus();return;}"
                                                        + "pU.ps.").append(m_Region).append(".selectsearchstockiddata(dat,qty.value);\n"
                                                        + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                                                        + "ele.value='';\n"
                                                        + "ele.focus();\n"
                                                        + "};\n"
                                                        + " pU.ps.").append(m_Region).append(".selectsearchstockiddata=function(dat,qty)"
                                                        + "{\n"
                                                        + "var exists=$(\"tr[pid='R_\"+dat+\"']\",$('#").append(m_Region).append("SalesItems'));"
                                                        + "if(exists.length==0) "
                                                        + "exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#").append(m_Region).append("SalesItems'));"
                                                        + "if(exists.length>0) "
                                                        + "{"
                                                        + "  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);"
                                                        + "    qtyedito.val( (qtyedito.val()*1) + (qty*1) );"
                                                        + " qtyedito.change();"
                                                        + "} "
                                                        + "else{"
                                                        + "pU.ps.").append(m_Region).append(".activerow.children('td').eq(3).children().eq(0).val(qty);"
                                                        + "  var item=$('tr.R_'+dat,$('#productpopcontents'));"
                                                        + "if(item.length>0) "
                                                        + "{"
                                                        + "pU.ps.").append(m_Region).append(".updatecart(null,item);"
                                                        + "} "
                                                        + "else{"
                                                        + "var itemrow=pU.ps.").append(m_Region).append(".activerow;"
                                                        + "itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> ").append(ApplicationHelper.translate(session, "Loading")).append("...\");"
                                                        + "itemrow.children('td').eq(8).text(dat);\n"
                                                        + "$.ajax({"
                                                        + "    type: 'GET',"
                                                        + "   dataType :'xml',"
                                                        + "     url: 'Prod_PopJS.jsp?rpMode=2&BarcodePID='+dat,"
                                                        + "     success: function(data, textStatus)"
                                                        + "{"
                                                        + " var Result = data.getElementsByTagName('Result').item(0);"
                                                        + "if(Result==null){ "
                                                        + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> ").append(ApplicationHelper.translate(session, "No record found for Barcode or ProductID")).append(": \"+dat);"
                                                        + "return;"
                                                        + "}"
                                                        + "itemrow.attr('pid','R_'+Result.getAttribute('ID'));\n"
                                                        + "itemrow.attr('barcode','R_'+Result.getAttribute('Barcode'));\n"
                                                        + "var actrowc=itemrow.children('td');\n"
                                                        + "pU.ps.").append(m_Region).append(".showmeasurecscaled($(actrowc[3]).children().eq(1),Result.getAttribute('Measure'),Result.getAttribute('MeasureC'));\n"
                                                        + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                                                        + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                                                        + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                                                        + " actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
                                                        + " $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('CPrice'))/getToGCRate('").append(m_Region).append("')));//UnitCostPrice\n"
                                                        + " $(actrowc[5]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getToGCRate('").append(m_Region).append("')));//UnitSellPrice\n"
                                                        + " $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"
                                                        + " $(actrowc[5]).children().eq(0).attr('initval',$(actrowc[5]).children().eq(0).val());"
                                                        + " actrowc[8].innerHTML=Result.getAttribute('ID');//ProductID\n"
                                                        + " actrowc[10].innerHTML=Result.getAttribute('PMarkup');//Percent MArkup\n"
                                                        + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                                                        + "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
                                                        + "$(actrowc[3]).children().eq(0).change();\n"
                                                        + "},"
                                                        + "     error: function (XMLHttpRequest, textStatus) {"
                                                        + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> ").append(ApplicationHelper.translate(session, "Barcode or ProductID")).append(": \"+dat+\" ").append(ApplicationHelper.translate(session, "Failed")).append(":\"+textStatus);"
                                                        + "  }"
                                                        + "   });"
                                                        + "pU.ps.").append(m_Region).append(".addcartrow(false);"
                                                        + "} "
                                                        + "} "
                                                        + "}\n"
                                                        + " pU.ps.").append(m_Region).append(".showmeasurecscaled=function(active_element,m,mc)\n"
                                                                + "{\n"
                                                                + "active_element.text(m);        "
                                                                + "if(mc!=''){"
                                                                + "var MeasureC=mc.split(',');\n"
                                                                + "var  sele=\"<select style='max-width: 50px;' onchange='pU.ps.").append(m_Region).append(".editQtyPrice($(this).parent().prev())'><option value='1'>\"+m+\"</option>\";"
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
                                                                + " pU.ps.").append(m_Region).append(".updatecart=function(active_element,tr_)\n"
                                                                        + "{\n"
                                                                        + "var tr=$(tr_);"
                                                                        + "\t//update object\n"
                                                                        + "pU.ps.").append(m_Region).append(".activerow.attr('pid',tr.attr('pid'));\n"
                                                                        + "pU.ps.").append(m_Region).append(".activerow.attr('barcode',tr.attr('barcode'));\n"
                                                                        + " var actrowc=pU.ps.").append(m_Region).append(".activerow.children('td');\n"
                                                                        + " var datarowc=tr.children('td');\n"
                                                                        + "pU.ps.").append(m_Region).append(".showmeasurecscaled($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[6].innerHTML);\n"
                                                                        + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                                                                        + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                                                                        + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                                                                        + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
                                                                        + " $(actrowc[4]).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getToGCRate('").append(m_Region).append("')));//UnitCostPrice\n"
                                                                        + " $(actrowc[5]).children().eq(0).val(format(filter(datarowc[2].innerHTML)/getToGCRate('").append(m_Region).append("')));//UnitSellPrice\n"
                                                                        + " $(actrowc[4]).children().eq(0).attr('initval',$(actrowc[4]).children().eq(0).val());"
                                                                        + " $(actrowc[5]).children().eq(0).attr('initval',$(actrowc[5]).children().eq(0).val());"
                                                                        + " actrowc[8].innerHTML=datarowc[0].innerHTML;//ProductID\n"
                                                                        + " actrowc[10].innerHTML=datarowc[5].innerHTML;//Percent MArkup\n"
                                                                        + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                                                                        + "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
                                                                        + ""
                                                                        + "pU.ps.").append(m_Region).append(".editQtyPrice($(actrowc[4]).children().eq(0),false);\n"
                                                                        + "actrowc=datarowc=null;\n"
                                                                        + "\tpU.ps.").append(m_Region).append(".calcTotal_Vat();\n"
                                                                        + "};\n"
                                                                        + " pU.ps.").append(m_Region).append(".addcartrow=function(fromblur)\n"
                                                                        + "{\n");
        // addcartrow appends a blank row only when the last row already has a product, or when
        // only the header exists. Its id uses the last row's hidden counter plus one, so ids stay
        // unique after deletions while sortcartitem renumbers the S/N column and makes the last
        // row active. calcTotal_Vat sums the amount cells into Total and then calls addcartrow, so
        // every edit keeps a trailing blank row. resetform clears the items, total, reference and
        // remarks and starts a fresh row.
        ApplicationHelper.appendHtml(reply, scriptBuilder.append(
                  "\tvar len= $(\"#").append(m_Region).append("SalesItems\").find(\"tr\").length;\n"
                + "var textval='1';\n"
                + "if(len>1) try{textval= $(\"#").append(m_Region).append("SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n"
                + "if( textval!=''){"
                + "\t\n"
                + " var rowlen=0;"
                + " try{rowlen=1*$(\"#").append(m_Region).append("SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
                + "  rowlen+=1;"
                + "\t\n"
                + "\t//construct object\n"
                + " var cartitemid='").append(m_Region).append("item_'+rowlen;"
                + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                + " cartitem +='<td>'+len+'</td>';//S/N\n"
                + " cartitem +='<td class=\"link \"  onclick=\"pU.ps.").append(m_Region).append(".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps.").append(m_Region).append(".updatecart\"/><span>").append(ApplicationHelper.translate(session, "Click to select an item")).append("</span></td>';//Description\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\"\" onchange=\"pU.ps.").append(m_Region).append(".editQtyPrice(this)\"/><span></span></td>';//Qty\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\" ").append(extraAttrs).append(" onchange=\"pU.ps.").append(m_Region).append(".editQtyPrice(this,true)\"/></td>';//UnitCostPrice\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\"  /></td>';//UnitSellingPrice\n"
                + " cartitem +='<td></td>';//Total\n"
                + " cartitem +='<td><a  onclick=\"pU.ps.").append(m_Region).append(".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                + " cartitem +='<td class=\"hide\"></td>';//ProductID\n"
                + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                + " cartitem +='<td class=\"hide\"></td>';//Percent markup\n"
                + " cartitem +='</tr>';\t\n"
                + "\t//inject into table object\n"
                + "\t$(\"#").append(m_Region).append("SalesItems\").append(cartitem);\n"
                + "cartitem=null;  \n"
                + " }\n"
                + "\tpU.ps.").append(m_Region).append(".sortcartitem();\n"
                + "       pU.ps.").append(m_Region).append(".focusneeder();\n"
                + "};\n"
                + " pU.ps.").append(m_Region).append(".calcTotal_Vat=function(fromblur)\n"
                + "{\n"
                + "\tvar obj= $(\"#").append(m_Region).append("SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;"
                + "   var Amount=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n"
                + "\t}\n"
                + "  $$('").append(m_Region).append("Total').value=Amount;\n"
                + "$$('").append(m_Region).append("Total').value=format($$$('").append(m_Region).append("Total'));"
                + "pU.ps.").append(m_Region).append(".addcartrow(fromblur);"
                + "};\n"
                + " pU.ps.").append(m_Region).append(".deletecartitem=function(ind)\n"
                + "{\n"
                + "\t//delete item from table \n"
                + "\t$(\"#").append(m_Region).append("item_\"+ind).remove();\n"
                + "\t\n"
                + "\tpU.ps.").append(m_Region).append(".calcTotal_Vat();\n"
                + "\treturn false;\n"
                + "\t\n"
                + "};\n"
                + " pU.ps.").append(m_Region).append(".resetform=function()\n"
                + "{\n"
                + "\t//alert('called');\n"
                + "\t$(\" .item\",$(\"#").append(m_Region).append("SalesItems\")).remove();\n"
                + "\t$$('").append(m_Region).append("Total').value=\"\";\n"
                + "   $$('").append(m_Region).append("BatchRefNo').value='';\n"
                + "   $$('").append(m_Region).append("ANotes').value='';\n"
                + "pU.ps.").append(m_Region).append(".addcartrow();"
                + "};\n"
                + " pU.ps.").append(m_Region).append(".sortcartitem=function()\n"
                + "{\n"
                + "//get number of children in SaleItems\n"
                + "\tvar obj= $(\"#").append(m_Region).append("SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;\n"
                + "      var $j=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                + "\t}\n"
                + "pU.ps.").append(m_Region).append(".activerow=$(obj[len-1]);"
                + "};\n"
                + "pU.ps.").append(m_Region).append(".addcartrow();\n"
                + "</script> \n").toString());
    }

    // Doubles backslashes and single quotes so the value fits inside a single-quoted SQL literal,
    // and returns null unchanged. For example, O'Neil\ becomes O''Neil\\.
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // The returned name is what the save branch passes to handleSqlError when reporting SQL
    // errors.
    @Override
    public String getServletInfo() {
        return "StockIntakeReg_ProdBulk";
    }
}
