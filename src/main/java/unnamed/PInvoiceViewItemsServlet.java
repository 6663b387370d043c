/*
 * Serves a listing of invoice line items, either as a search form or as query results built from
 * that form's parameters. renderPage branches on rpMode: mode 1 builds an HTML table, mode 2
 * builds an XML document, mode 3 passes through the same query block, modes 4 and 5 add nothing,
 * and any other value draws the filter form. In the query modes, request parameters are gathered
 * into a map, turned into SQL by SqlBuilder, and each row is rendered while per-currency totals
 * are added up. The totals are written after the rows. Every branch hands its accumulated markup
 * to ApplicationHelper.renderResponse together with rpMode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain name and the ".jsp" name are mapped, so either URL reaches renderPage.
 */
@WebServlet(name = "Sales_PInvoiceViewItems_Pro", urlPatterns = {"/Sales_PInvoiceViewItems_Pro", "/Sales_PInvoiceViewItems_Pro.jsp"})
public class PInvoiceViewItemsServlet extends ApplicationServlet {

    /**
     * Renders the invoice items page with its search form and results.
     *
     * @param request  the HTTP servlet request
     * @param response the HTTP servlet response
     * @param db       database connection
     * @param session  user session
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Request setup and the access check run before any parameter is read or any query is
        // built. What happens to a user who fails the check is decided inside ApplicationHelper.
        ApplicationHelper.initRequest(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "15", true); // check user access rights.

        // pageName is used only by the form branch, for startForm, the category and class fields
        // and endForm. query stays empty unless a mode from 1 to 3 sets it.
        String pageName = ApplicationHelper.getPageName(request);
        String query = "";

        // Collects all output of whichever branch runs; it is passed to renderResponse at the end.
        StringBuilder pageData = new StringBuilder();


        // Picks the branch below: 1 gives an HTML table, 2 gives XML, 3 shares the query block, 4
        // and 5 do nothing, and any other value draws the search form.
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {

                //other parameters
                String requestDate = ApplicationHelper.getStartDate(request, session);
                // The date and time bounds come from the request or the session through
                // ApplicationHelper; they are later sent to the SQL builder as startDate,
                // stopDate, startTime and stopTime.
                String dueDate = ApplicationHelper.getStopDate(request, session);
                String requestTime = ApplicationHelper.getStartTime(request, session);
                String dueTime = ApplicationHelper.getStopTime(request, session);
                String locationID = ApplicationHelper.getLocationId(request, session, db);
                // i_calcMode decides how each row's money is converted in the loop. With 1,
                // amounts are scaled by the row's ToGCRate and all rows share currency key 0. Any
                // other value keeps each row's own Currency column with a rate of 1.
                int i_calcMode = ApplicationHelper.getCalcMode(request);
                String calcMode = ApplicationHelper.getCalcModeName(i_calcMode);

                String WareHouse = "";
                String WareHouseID = "";
                String CustomerID = "";
                String PInvoiceID = "";
                String Currency = "";
                String ProductID = "";
                String StockID = "";
                String UserID = "";
                String Note = "";
                String Qty = "";
                String UnitPrice = "";
                String Supplied = "";
                String SupplierID = "";
                String CategoryID = "";
                String ClassID = "";
                String Paid = "";

                // The default "DateTime" is kept unless a non-empty DateObject parameter is sent.
                // The form's radio buttons send either "DateTime" or "-1".
                String DateObject = "DateTime";


                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "DateObject")))
                    DateObject = ApplicationHelper.readParameter(request, "DateObject");
                // "-1" blanks all four date and time bounds, so none of the startDate, stopDate,
                // startTime or stopTime keys reach sqlParams. DateObject itself is still passed on
                // as "-1".
                if (DateObject.equalsIgnoreCase("-1")) {
                    requestDate = "";
                    dueDate = "";
                    requestTime = "";
                    dueTime = "";
                }
                // Each filter starts as an empty string and is read only when its parameter is
                // present. The later isNotEmpty checks decide whether it goes into sqlParams.
                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "WareHouse"))) {
                    WareHouse = ApplicationHelper.readParameter(request, "WareHouse");
                }
                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "WareHouseID"))) {
                    WareHouseID = ApplicationHelper.readParameter(request, "WareHouseID");
                }
                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "CustomerID"))) {
                    CustomerID = ApplicationHelper.readParameter(request, "CustomerID");
                }
                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "PInvoiceID"))) {
                    PInvoiceID = ApplicationHelper.readParameter(request, "PInvoiceID");
                }
                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "Currency"))) {
                    Currency = ApplicationHelper.readParameter(request, "Currency");
                }

                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "ProductID"))) {
                    ProductID = ApplicationHelper.readParameter(request, "ProductID");
                }
                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "StockID"))) {
                    StockID = ApplicationHelper.readParameter(request, "StockID");
                }
                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "UserID"))) {
                    UserID = ApplicationHelper.readParameter(request, "UserID");
                }
                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "Note"))) {
                    Note = ApplicationHelper.readParameter(request, "Note");
                }
                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "Qty"))) {
                    Qty = ApplicationHelper.readParameter(request, "Qty");
                }
                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "UnitPrice"))) {
                    UnitPrice = ApplicationHelper.readParameter(request, "UnitPrice");
                }

                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "Supplied"))) {
                    Supplied = ApplicationHelper.readParameter(request, "Supplied");
                }

                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "SupplierID"))) {
                    SupplierID = ApplicationHelper.readParameter(request, "SupplierID");
                }

                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "CategoryID"))) {
                    CategoryID = ApplicationHelper.readParameter(request, "CategoryID");
                }
                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "ClassID"))) {
                    ClassID = ApplicationHelper.readParameter(request, "ClassID");
                }

                if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "Paid"))) {
                    Paid = ApplicationHelper.readParameter(request, "Paid");
                }


                // Holds a walk-in customer name; empty unless the AnonymousName parameter has a
                // value.
                String AnonymousName = "";

                // Passed as the first argument to SqlBuilder.pInvoiceItemsQuery to pick the
                // walk-in form of the query.
                boolean WalkIn = false;

                //////////////////// --- special case for walk in -- ////////////////////////////////////
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "AnonymousName"))) {
                    AnonymousName = ApplicationHelper.readParameter(request, "AnonymousName");
                    CustomerID = "0"; //set the customer id to zero
                    WalkIn = true;
                }
                // The map is the only filter input to SqlBuilder.pInvoiceItemsQuery. Only filters
                // with a non-empty value become keys, so a blank form field adds no entry.
                Map<String, String> sqlParams = new HashMap<>();
                if (ApplicationHelper.isNotEmpty(PInvoiceID)) {
                    sqlParams.put("PInvoiceID", PInvoiceID);
                }
                if (ApplicationHelper.isNotEmpty(CustomerID)) {
                    sqlParams.put("CustomerID", CustomerID);
                }
                if (ApplicationHelper.isNotEmpty(AnonymousName)) {
                    sqlParams.put("AnonymousName", AnonymousName);
                }

                if (ApplicationHelper.isNotEmpty(Supplied)) {
                    sqlParams.put("Supplied", Supplied);
                }
                if (ApplicationHelper.isNotEmpty(SupplierID)) {
                    sqlParams.put("SupplierID", SupplierID);
                }

                // Both the single location from getLocationId and the session's locationIds list
                // can be present at once, under separate keys.
                if (ApplicationHelper.isNotEmpty(locationID)) {
                    sqlParams.put("LocationID", locationID);
                }

                if (ApplicationHelper.isNotEmpty(session.locationIds)) {
                    sqlParams.put("LocationIDs", session.locationIds);
                }


                if (ApplicationHelper.isNotEmpty(StockID)) {
                    sqlParams.put("StockID", StockID);
                }
                if (ApplicationHelper.isNotEmpty(UserID)) {
                    sqlParams.put("UserID", UserID);
                }
                if (ApplicationHelper.isNotEmpty(ProductID)) {
                    sqlParams.put("ProductID", ProductID);
                }
                if (ApplicationHelper.isNotEmpty(Note)) {
                    sqlParams.put("Note", Note);
                }
                if (ApplicationHelper.isNotEmpty(Currency)) {
                    // Appending "" yields the same string, so Currency is stored as read.
                    sqlParams.put("Currency", Currency + "");
                }
                if (ApplicationHelper.isNotEmpty(Qty)) {
                    sqlParams.put("Qty", Qty);
                }
                if (ApplicationHelper.isNotEmpty(UnitPrice)) {
                    sqlParams.put("UnitPrice", UnitPrice);
                }

                if (ApplicationHelper.isNotEmpty(WareHouse)) {
                    sqlParams.put("WareHouse", WareHouse);
                }
                if (ApplicationHelper.isNotEmpty(WareHouseID)) {
                    sqlParams.put("WareHouseID", WareHouseID);
                }
                // The date and time values are stored under the builder's own key names,
                // startDate, stopDate, startTime and stopTime, not under the local variable names.
                if (ApplicationHelper.isNotEmpty(requestDate)) {
                    sqlParams.put("startDate", requestDate);
                }
                if (ApplicationHelper.isNotEmpty(dueDate)) {
                    sqlParams.put("stopDate", dueDate);
                }
                if (ApplicationHelper.isNotEmpty(DateObject)) {
                    sqlParams.put("DateObject", DateObject);
                }
                if (ApplicationHelper.isNotEmpty(requestTime)) {
                    sqlParams.put("startTime", requestTime);
                }
                if (ApplicationHelper.isNotEmpty(dueTime)) {
                    sqlParams.put("stopTime", dueTime);
                }


                if (ApplicationHelper.isNotEmpty(CategoryID)) {
                    sqlParams.put("CategoryID", CategoryID);
                }
                if (ApplicationHelper.isNotEmpty(ClassID)) {
                    sqlParams.put("ClassID", ClassID);
                }
                if (ApplicationHelper.isNotEmpty(Paid)) {
                    sqlParams.put("Paid", Paid);
                }


                // Without permission 244, the UserID key is replaced with the session's own user
                // id, whatever UserID the request carried. This works only because it runs after
                // the earlier put of UserID, so it wins.
                if (!session.hasPermission(244)) {
                    sqlParams.put("UserID", session.getUserId() + "");
                }

                // Always set, so every query in this block gets the same orderby value no matter
                // which filters were sent.
                sqlParams.put("orderby", "1");


                // parts supplies the column list and a suffix. The final text is "SELECT " plus
                // the columns, then the builder's output, then a space and the suffix. The same
                // query string is later handed to pagingXml or pagingHtml.
                QueryParts parts = ApplicationHelper.getQueryParts(request, session);
                query = "SELECT " + parts.getColumns()
                        + SqlBuilder.pInvoiceItemsQuery(WalkIn, false, sqlParams);
                query = query + " " + parts.suffix;

                // The result is read row by row below and released once the loop ends, before the
                // totals are written.
                QueryResult r = db.executeQuery(query);

                // results counts the rows read; it becomes the SN attribute in XML and the record
                // count shown after the rows.
                int results = 0;
                int rowStyle = 0;

                // The header's optional columns depend on the same two settings as the row cells:
                // the discount pair when CustomersCanGetDiscountDuringInvoicing is 1, and category
                // and class when UseProductsAttributes is 1. Changing one side without the other
                // shifts the table's columns.
                if (rpMode == 1) {
                    ApplicationHelper.append(pageData, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "       <th class=\"notaggregateable\" st=\"1\" >" + ApplicationHelper.translate(session, session.getPInvoiceLabel()) + " ID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getCustomerLabel()) + "</th>"

                            + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Name") + "</th>"
                            + "<th st=\"0\">" + session.getNoteLabel() + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + ApplicationHelper.translate(session, "Qty") + "</th>"
                            + (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Discount") + "</th>" + "<th st=\"1\">%</th>" : "")
                            + "<th st=\"2\">" + ApplicationHelper.translate(session, "Unit Price") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + ApplicationHelper.translate(session, "Amount") + "</th>"
                            + "<th st=\"1\">" + ApplicationHelper.translate(session, "Stock") + " ID</th>"
                            + "<th  title=\"" + ApplicationHelper.translate(session, session.getProductLabel()) + " ID\" st=\"1\">PID</th>"
                            + "<th  st=\"0\">" + ApplicationHelper.translate(session, session.getWareHouseLabel()) + "</th>"

                            + "    "
                            + "<th title=\"" + ApplicationHelper.translate(session, "Written By") + "\" st=\"1\" >UID</th>"
                            + (session.getIntSetting("UseProductsAttributes") == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(session, session.getCategoryLabel()) + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getClassLabel()) + "</th>" : "")
                            + "<th title=\"" + session.getSupplierLabel() + " ID\" st=\"0\">SID</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                // Opens the data element with paging XML and the raw values of the two settings
                // that control optional columns. The element is closed after the totals.
                if (rpMode == 2) {
                    ApplicationHelper.append(pageData, "<data>" + ApplicationHelper.pagingXml(session, db, parts, query) + "<SD>" + session.getSetting("CustomersCanGetDiscountDuringInvoicing") + "</SD>"
                            + "<PA>" + session.getSetting("UseProductsAttributes") + "</PA>"
                    );
                }

                // One CurrencyTotals per currency key. In calc mode 1 every row stays under key 0
                // because Currency_ is never read from the row.
                Map<Integer, CurrencyTotals> cTotals = new HashMap<>();

                while (r.next()) {
                    // rowStyle alternates 1, 0, 1, 0 and so on, taking 1 on the first row.
                    if (rowStyle == 1) {
                        rowStyle = 0;
                    } else {
                        rowStyle = 1;
                    }

                    results = results + 1;

                    // Currency_ and cRate start at 0 and 1.0 for each row. Example: in calc mode 1
                    // with ToGCRate 0.5, UnitPriceE 20 and Qty 3, the amount is 20 × 3 × 0.5 = 30
                    // under key 0. In any other mode with Currency 2, the same row gives 60 under
                    // key 2.
                    int Currency_ = 0;
                    float cRate = 1.0f;  //the currency rate
                    switch (i_calcMode) {
                        case 1: // to GC Rate
                        {
                            cRate = r.getFloatValue("ToGCRate");
                            break;
                        }
                        default: {
                            Currency_ = r.getInt("Currency");
                            break;
                        }
                    }

                    // The totals object for a currency is created the first time a row with that
                    // key appears, so only currencies present in the result get total rows.
                    CurrencyTotals rcTotals = cTotals.get(Currency_);
                    if (rcTotals == null) {
                        rcTotals = new CurrencyTotals(Currency_);
                        cTotals.put(Currency_, rcTotals);
                    }

                    // Slot 1 holds quantity, slot 2 amount and slot 3 discount, matching the
                    // value.get(1), get(2) and get(3) reads below. Discount is per-unit
                    // ItemDiscount × Qty × rate, so 1.5 off each of 4 units at rate 1 adds 6.
                    rcTotals.add(1, r.getDoubleValue("Qty"));
                    rcTotals.add(2, r.getDoubleValue("UnitPriceE") * r.getDoubleValue("Qty") * cRate);
                    rcTotals.add(3, r.getDoubleValue("ItemDiscount") * r.getDoubleValue("Qty") * cRate);


                    // A CustomerID of 0 (the walk-in case) shows the id and the merged name
                    // without a link; other customers link to their details page. The date cell
                    // formats the DateTime and DateTime_ columns joined with a space.
                    if (rpMode == 1) {
                        ApplicationHelper.append(pageData, "<tr>"
                                + "       <td>"
                                + "<a  onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + r.getString("PInvoiceID") + "&type=p','Print " + session.getPInvoiceLabel() + ":" + r.getString("PInvoiceID") + "')\" title=\"Details/Print ID:" + r.getString("PInvoiceID") + "\">"
                                + (rowStyle == 1 ? "" : "") + r.getString("PInvoiceID") + "</a>"
                                + "</td>"
                                + "<td>" + (r.getInt("CustomerID") == 0 ? r.getString("CustomerID") + " : " + escapeMarkup(r.getString("CustomerNameMerged")) : "<a href=\"Cust_Details.jsp?_durl=1&ID=" + r.getString("CustomerID") + "\" title=\"" + ApplicationHelper.translate(session, "Details of") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " with ID:" + r.getString("CustomerID") + "\">" + escapeMarkup(r.getString("CustomerNameMerged")) + "</a>") + "</td>"
                                + "<td>" + ApplicationHelper.formatDateTime(session.timeZone, session.getDateFormat(), r.getString("DateTime") + " " + r.getString("DateTime_")) + "</td>"
                                + " "

                                + "<td>" + escapeMarkup(r.getString("Product")) + "</td>\t\n"

                                + "<td>" + escapeMarkup(r.getString("Note")) + "</td>\t\n"

                                + "<td>" + ApplicationHelper.formatQuantity(r.getDoubleValue("Qty"), r.getString("Measure")) + "</td>"
                                + (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td>" + ApplicationHelper.formatMoney(r.getDoubleValue("ItemDiscount") * r.getDoubleValue("Qty") * cRate, session.getCurrencySymbol(Currency_)) + "</td>"
                                + "<td>" + ApplicationHelper.formatNumber(r.getDouble("DPercent")) + "</td>" : "")
                                + "<td>" + ApplicationHelper.formatMoney(r.getDoubleValue("UnitPriceE") * cRate, session.getCurrencySymbol(Currency_)) + "</td>"
                                + "<td>" + ApplicationHelper.formatMoney(r.getDoubleValue("UnitPriceE") * r.getDoubleValue("Qty") * cRate, session.getCurrencySymbol(Currency_)) + "</td>"
                                + "<td>" + "<a href=\"StockCard.jsp?_durl=1&ID=" + r.getString("StockID") + "\" title=\"View Stock Card/History\">" + (rowStyle == 1 ? "" : "") + r.getString("StockID") + "" + "</a>" + (rowStyle == 1 ? "" : "") + "</td>"
                                + "<td>" + "<a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + r.getString("ProductID") + "\" title=\"Details of Product with ID:" + r.getString("ProductID") + "\">" + (rowStyle == 1 ? "" : "") + r.getString("ProductID") + "" + "</a>" + "</td>"
                                + "<td>" + escapeMarkup(r.getString("WareHouse")) + "</td>"
                                + "<td>" + r.getString("UserID") + " : " + escapeMarkup(session.getUserName(r.getInt("UserID"))) + "</td>"
                                + (session.getIntSetting("UseProductsAttributes") == 1 ? "<td>" + escapeMarkup(r.getString("Category")) + "</td>" + "<td>" + escapeMarkup(r.getString("Class")) + "</td>" : "")
                                + "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + r.getString("SupplierID") + "\" title=\"Details of " + session.getSupplierLabel() + " with ID:" + r.getString("SupplierID") + "\">" + (rowStyle == 1 ? "" : "") + r.getString("SupplierID") + "" + "</a>" + "</td>\t"
                                + "</tr>");
                    }
                    // One self-closing Result element per row. Money attributes are scaled by
                    // cRate and rounded to two decimals, and Amount uses UnitPriceE × Qty, the
                    // same figure added to totals slot 2. Text columns go through escapeMarkup
                    // because they sit inside attribute quotes.
                    if (rpMode == 2) {
                        ApplicationHelper.append(pageData,

                                "<Result SN=\"" + results + "\" "
                                        + "ID=\"" + r.getString("PIID") + "\" "
                                        + "CustomerID=\"" + r.getString("CustomerID") + "\" "
                                        + "CustomerName=\"" + escapeMarkup(r.getString("CustomerNameMerged")) + "\" "

                                        + "PInvoiceID=\"" + r.getString("PInvoiceID") + "\" "
                                        + "StockID=\"" + r.getString("StockID") + "\" "
                                        + "DateTime=\"" + ApplicationHelper.formatDateTime(session.timeZone, session.getDateFormat(), r.getString("DateTime") + " " + r.getString("DateTime_")) + "\" "
                                        + "ProductID=\"" + r.getString("ProductID") + "\" "
                                        + "Measure=\" " + escapeMarkup(r.getString("Measure")) + "\" "
                                        + "Note=\"" + escapeMarkup(r.getString("Note")) + "\" "
                                        + "Product=\"" + escapeMarkup(r.getString("Product")) + "\" "
                                        + "Qty=\"" + ApplicationHelper.formatDecimal(r.getDoubleValue("Qty"), 2) + "\" "
                                        + "WareHouse=\"" + escapeMarkup(r.getString("WareHouse")) + "\" "
                                        + "UserID=\"" + r.getString("UserID") + " : " + escapeMarkup(session.getUserName(r.getInt("UserID"))) + "\" "
                                        + "CategoryID=\"" + r.getString("CategoryID") + "\" "
                                        + "ClassID=\"" + r.getString("ClassID") + "\" "
                                        + "Category=\"" + escapeMarkup(r.getString("Category")) + "\" "
                                        + "Class=\"" + escapeMarkup(r.getString("Class")) + "\" "
                                        + "SupplierID=\"" + r.getString("SupplierID") + "\" "
                                        + "Currency=\"" + session.getCurrencySymbol(Currency_) + " \" " + "\n"
                                        + "Discount=\"" + ApplicationHelper.formatDecimal(r.getDoubleValue("ItemDiscount") * r.getDoubleValue("Qty") * cRate, 2) + "\" "
                                        + "UnitPrice=\"" + ApplicationHelper.formatDecimal(r.getDoubleValue("UnitPrice") * cRate, 2) + "\" "
                                        + "UnitPriceE=\"" + ApplicationHelper.formatDecimal(r.getDoubleValue("UnitPriceE") * cRate, 2) + "\" "
                                        + "UnitPriceA=\"" + ApplicationHelper.formatDecimal(r.getDoubleValue("UnitPriceA") * cRate, 2) + "\" "
                                        + "Amount=\"" + ApplicationHelper.formatDecimal(r.getDoubleValue("UnitPriceE") * r.getDoubleValue("Qty") * cRate, 2) + "\" "
                                        + "/>\t");

                    }
                }
                // Released once all rows are read. The totals below come only from cTotals, so no
                // row data is needed after this.
                r.release();

                // Closes the table, then appends paging links and the total record count built
                // from results.
                if (rpMode == 1) {
                    ApplicationHelper.append(pageData, "</tbody></table>"
                            + "</div>");

                    // Paging is built from the same parts and query that produced the rows.
                    ApplicationHelper.append(pageData, ApplicationHelper.pagingHtml(session, db, parts, query));

                    // the record count
                    ApplicationHelper.append(pageData, ApplicationHelper.recordCountRow(session, parts, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber((double) results)));
                }
                // In XML the record count is a Totals element with an empty Currency attribute,
                // written before the per-currency sums.
                if (rpMode == 2) {
                    ApplicationHelper.append(pageData, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatNumber((double) results) + "\"/>");
                }

                // Writes one group of sums per currency key. HashMap gives no set iteration order,
                // so with several currencies the groups can appear in any order. The discount sum
                // appears only when the discount setting is 1, as with its column.
                cTotals.forEach((key, value) -> {
                    if (rpMode == 1) {
                        ApplicationHelper.append(pageData, ApplicationHelper.totalRow(session, ApplicationHelper.translate(session, "Sum (Qty)"), ApplicationHelper.formatDecimal(value.get(1), 2)));
                        ApplicationHelper.append(pageData, ApplicationHelper.totalRow(session, ApplicationHelper.translate(session, "Sum (Amount)"), ApplicationHelper.formatMoney(value.get(2), session.getCurrencySymbol(value.getCurrency()))));
                        if (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            ApplicationHelper.append(pageData, ApplicationHelper.totalRow(session, ApplicationHelper.translate(session, "Sum (Discount)"), ApplicationHelper.formatMoney(value.get(3), session.getCurrencySymbol(value.getCurrency()))));
                        }
                    }
                    if (rpMode == 2) {
                        ApplicationHelper.append(pageData, "<Totals    Name=\"Sum (Qty)\" Value=\"" + ApplicationHelper.formatDecimal(value.get(1), 2) + "\" />"
                                + "<Totals    Name=\"Sum (Amount)\" " + " Currency=\"" + (session.getCurrencySymbol(value.getCurrency())) + " \"" + " Value=\"" + ApplicationHelper.formatDecimal(value.get(2), 2) + "\"/> \n");
                        if (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            ApplicationHelper.append(pageData, "<Totals    Name=\"Sum (Discount)\"  Currency=\"" + (session.getCurrencySymbol(value.getCurrency())) + " \"" + " Value=\"" + ApplicationHelper.formatDecimal(value.get(3), 2) + "\"/> \n");
                        }
                    }
                    // Resets each totals object once its values have been written.
                    value.reset();
                    value = null;
                });

                // Empties the map after all totals are written.
                cTotals.clear(); // clear it


                // Closes the data element opened before the rows.
                if (rpMode == 2) ApplicationHelper.append(pageData, "</data>");
                break;
            }

            // Nothing is appended in these modes, so renderResponse receives empty pageData with
            // rpMode 4 or 5.
            case 4:
            case 5: {
                break;
            }

            //default state , no report mode = drawForm
            default: {

                // The autosubmit form value is "1" when an autosubmit parameter was sent, and
                // empty otherwise.
                ApplicationHelper.startForm(pageData, session, pageName, new String[]{
                        "autosubmit", ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "autosubmit")) ? "1" : "",
                });

                ApplicationHelper.appendDateRangeFields(request, pageData, session);

                // Read the same way as in the query block, so the value-date radio is preselected
                // when DateObject is "DateTime", which is also the default.
                String DateObject = "DateTime";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "DateObject")))
                    DateObject = ApplicationHelper.readParameter(request, "DateObject");
                ApplicationHelper.appendFormRow(pageData, session, ApplicationHelper.translate(session, "Date")
                        + " " + ApplicationHelper.translate(session, "parameter")
                        + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " + (ApplicationHelper.valueEquals(DateObject, "DateTime") ? "checked" : "") + "    />" + ApplicationHelper.translate(session, "Value") + " " + ApplicationHelper.translate(session, "Date") + "  " + "&nbsp;&nbsp;&nbsp;&nbsp;" + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + ApplicationHelper.translate(session, "None") + "/" + ApplicationHelper.translate(session, "Ignore") + " " + ApplicationHelper.translate(session, "Date") + " \n");

                // Each field is refilled with the value the request carried, or empty when the
                // parameter is absent, so the form shows the last filters used.
                ApplicationHelper.appendCurrencyField(pageData, session, ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "Currency")) ? ApplicationHelper.readParameter(request, "Currency") : "");
                ApplicationHelper.appendLocationField(pageData, session, ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "LocationID")) ? ApplicationHelper.readParameter(request, "LocationID") : "");

                ApplicationHelper.appendPicker(pageData, session, "warehousepicker", "WareHouseID", (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "WareHouseID")) ? ApplicationHelper.readParameter(request, "WareHouseID") : ""), ApplicationHelper.translate(session, session.getWareHouseLabel()));

                ApplicationHelper.appendPicker(pageData, session, "customerpicker", "CustomerID", (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "CustomerID")) ? ApplicationHelper.readParameter(request, "CustomerID") : ""), ApplicationHelper.translate(session, session.getCustomerLabel()) + "-ID");

                // Filling this field makes the query block switch to walk-in mode and force
                // CustomerID to "0".
                ApplicationHelper.appendTextField(pageData, session, "AnonymousName", (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "AnonymousName")) ? ApplicationHelper.readParameter(request, "AnonymousName") : ""), ApplicationHelper.translate(session, "Walk-In") + " " + ApplicationHelper.translate(session, session.getClientLabel()));

                ApplicationHelper.appendTextField(pageData, session, "PInvoiceID", (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "PInvoiceID")) ? ApplicationHelper.readParameter(request, "PInvoiceID") : ""), ApplicationHelper.translate(session, session.getPInvoiceLabel()) + "-ID");
                ApplicationHelper.appendPicker(pageData, session, "productpicker", "ProductID", (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "ProductID")) ? ApplicationHelper.readParameter(request, "ProductID") : ""), ApplicationHelper.translate(session, session.getProductLabel()));
                ApplicationHelper.appendTextField(pageData, session, "StockID", (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "StockID")) ? ApplicationHelper.readParameter(request, "StockID") : ""), ApplicationHelper.translate(session, "Stock") + "-ID");

                ApplicationHelper.appendTextField(pageData, session, "Note", (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "Note")) ? ApplicationHelper.readParameter(request, "Note") : ""), ApplicationHelper.translate(session, session.getNoteLabel()));
                // Category and class filters are offered only under the same setting that adds
                // those columns to the results.
                if (session.getIntSetting("UseProductsAttributes") == 1) {
                    ApplicationHelper.appendCategoryField(pageData, pageName, session);
                    ApplicationHelper.appendClassField(pageData, pageName, session);
                }

                ApplicationHelper.appendTextField(pageData, session, "Qty", (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "Qty")) ? ApplicationHelper.readParameter(request, "Qty") : ""), ApplicationHelper.translate(session, "Qty"));
                ApplicationHelper.appendTextField(pageData, session, "UnitPrice", (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "UnitPrice")) ? ApplicationHelper.readParameter(request, "UnitPrice") : ""), ApplicationHelper.translate(session, "Unit Price"));
                ApplicationHelper.appendPicker(pageData, session, "supplierpicker", "SupplierID", (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "SupplierID")) ? ApplicationHelper.readParameter(request, "SupplierID") : ""), ApplicationHelper.translate(session, session.getSupplierLabel()));

                ApplicationHelper.appendPicker(pageData, session, "userpicker", "UserID", (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "UserID")) ? ApplicationHelper.readParameter(request, "UserID") : ""), ApplicationHelper.translate(session, session.getUserLabel()) + "-ID");

                ApplicationHelper.endForm(pageData, session, pageName);
                break;
            }

        }


        // Every branch ends here. The title is built from translated text and session labels, and
        // rpMode is passed on together with the accumulated markup.
        ApplicationHelper.renderResponse(request, response, db, session, ApplicationHelper.translate(session, "View") + " " + session.getPInvoiceLabel() + " " + session.getProductLabel() + "s", pageData, rpMode);

    }

    // Replaces &, <, >, double quote and single quote with entities so text fits inside HTML
    // content and quoted XML attributes. String.valueOf turns null into the text "null". Example:
    // A&"B' becomes A&amp;&quot;B&#39;.
    private static String escapeMarkup(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        // Returns a fixed descriptive name for the servlet.
        return "Sales_PInvoiceViewItems";
    }
}
