/*
 * Builds a summary of sold products: for a filtered set of invoice item lines it sums quantity,
 * discount, sales amount and cost per product, each converted by the invoice's ToGCRate, and
 * outputs an HTML table, a tag-based data block, or a filter form. The integer request parameter
 * rpMode picks the path. Modes 1 to 3 read the filter parameters into a map, pass it to SqlBuilder
 * for the FROM and WHERE part, run one grouped query and walk its rows; any value other than 1 to
 * 5 draws the form. Two CurrencyTotals objects keep running sums across the row loop: one for the
 * whole report and one that restarts for each category or class group. All output goes into one
 * StringBuilder, which is handed to ApplicationHelper.renderPage at the end along with a title and
 * rpMode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns, with and without the .jsp suffix, map to this one servlet.
 */
@WebServlet(name = "Sales_InvoiceViewItems_Pro_Summary", urlPatterns = {"/Sales_InvoiceViewItems_Pro_Summary", "/Sales_InvoiceViewItems_Pro_Summary.jsp"})
public class InvoiceItemsSummaryServlet2 extends ApplicationServlet {

    // Called with an open DbConnection and the caller's UserSession; output is collected in
    // tableBuilder and passed on at the end rather than written here.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        // Both access checks run before any parameter is read or any query is issued; the second
        // passes a fixed code and a true flag whose handling lives in ApplicationHelper.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "13", true);

        // Only the form path uses scriptName, for the filter header, the attribute widgets and the
        // export script.
        String scriptName = ApplicationHelper.getScriptName(request);

        // One buffer serves every mode, and it is passed to renderPage even when it stays empty.
        StringBuilder tableBuilder = new StringBuilder();

        // Mode 1 builds an HTML table and mode 2 a tag-based data block. Mode 3 runs the query and
        // sums the totals but appends nothing. Modes 4 and 5 leave the buffer empty, and every
        // other value shows the filter form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpMode) {

            case 1:
            case 2:
            case 3:
                // The date range and times come from the helpers; they are cleared further down
                // when the caller chooses to ignore dates.
                String fromDate = ApplicationHelper.getStartDate(request, session);
                String toDate = ApplicationHelper.getStopDate(request, session);
                String fromTime = ApplicationHelper.getStartDateTime(request, session);
                String toTime = ApplicationHelper.getStopDateTime(request, session);

                // When it has a value, this location id is sent as the LocationID filter; the
                // session's location list goes under its own key.
                String locationId = ApplicationHelper.getDefaultLocationId(request, session, db);

                // Every filter starts as an empty string, so an absent parameter keeps its key out
                // of filterParams below.
                String wareHouse = "";
                String wareHouseID = "";
                String customerID = "";
                String invoiceID = "";
                String productID = "";
                String stockID = "";
                String userID = "";

                String note = "";
                String qty = "";
                String unitPrice = "";
                String supplied = "";
                String supplierID = "";
                String categoryID = "";
                String classID = "";
                String paid = "";
                String anonymousName = "";
                int groupBy = 0;

                // DateObject names the date field that the range applies to. It falls back to
                // DateTime, and the form offers DateTime, DateTimeWritten and -1.
                String dateObject = "DateTime";

                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "DateObject"))) {
                    dateObject = ApplicationHelper.getParamValue(request, "DateObject");
                }

                // With -1 all four range values become empty, so none of startDate, stopDate,
                // startTime or stopTime enters the map. DateObject itself is still passed on as
                // -1.
                if (dateObject.equalsIgnoreCase("-1")) {
                    fromDate = "";
                    toDate = "";
                    fromTime = "";
                    toTime = "";

                }

                // These plain filters are copied only when isPresent accepts the parameter,
                // whereas DateObject and AnonymousName are tested with hasValue.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "WareHouse"))) {
                    wareHouse = ApplicationHelper.getParamValue(request, "WareHouse");
                }

                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "WareHouseID"))) {
                    wareHouseID = ApplicationHelper.getParamValue(request, "WareHouseID");
                }

                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "CustomerID"))) {
                    customerID = ApplicationHelper.getParamValue(request, "CustomerID");
                }

                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "InvoiceID"))) {
                    invoiceID = ApplicationHelper.getParamValue(request, "InvoiceID");
                }

                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "ProductID"))) {
                    productID = ApplicationHelper.getParamValue(request, "ProductID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "StockID"))) {
                    stockID = ApplicationHelper.getParamValue(request, "StockID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "UserID"))) {
                    userID = ApplicationHelper.getParamValue(request, "UserID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Note"))) {
                    note = ApplicationHelper.getParamValue(request, "Note");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Qty"))) {
                    qty = ApplicationHelper.getParamValue(request, "Qty");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "UnitPrice"))) {
                    unitPrice = ApplicationHelper.getParamValue(request, "UnitPrice");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Supplied"))) {
                    supplied = ApplicationHelper.getParamValue(request, "Supplied");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "SupplierID"))) {
                    supplierID = ApplicationHelper.getParamValue(request, "SupplierID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "CategoryID"))) {
                    categoryID = ApplicationHelper.getParamValue(request, "CategoryID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "ClassID"))) {
                    classID = ApplicationHelper.getParamValue(request, "ClassID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Paid"))) {
                    paid = ApplicationHelper.getParamValue(request, "Paid");
                }

                // GroupBy 1 groups by category and 2 by class. Each of these two values adds the
                // matching name and id columns and an ORDER BY clause to the query.
                groupBy = ApplicationHelper.getIntParam(request, "GroupBy");

                // Set only when a walk-in name is given; it is passed as the third flag to
                // SqlBuilder.invoiceProductItemsFrom, alongside the AnonymousName entry in the
                // map.
                boolean getAnonimous = false;

                // A walk-in name overrides any CustomerID the request carried. For example,
                // CustomerID=15 with AnonymousName=Ann filters on customer 0 and the name Ann.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "AnonymousName"))) {
                    anonymousName = ApplicationHelper.getParamValue(request, "AnonymousName");
                    // walk-in sales are stored under customer 0
                    customerID = "0";
                    getAnonimous = true;
                }

                // Entries are added only for values that hasValue accepts, so an empty string
                // means no filter on that field; the map is passed to SqlBuilder by key name.
                Map<String, String> filterParams = new HashMap<>();

                if (ApplicationHelper.hasValue(invoiceID)) {
                    filterParams.put("InvoiceID", invoiceID);
                }

                if (ApplicationHelper.hasValue(customerID)) {
                    filterParams.put("CustomerID", customerID);
                }

                if (ApplicationHelper.hasValue(anonymousName)) {
                    filterParams.put("AnonymousName", anonymousName);
                }

                if (ApplicationHelper.hasValue(supplied)) {
                    filterParams.put("Supplied", supplied);
                }

                if (ApplicationHelper.hasValue(supplierID)) {
                    filterParams.put("SupplierID", supplierID);
                }

                if (ApplicationHelper.hasValue(locationId)) {
                    filterParams.put("LocationID", locationId);
                }

                // The session's location list goes in under LocationIDs, in addition to the single
                // LocationID above.
                if (ApplicationHelper.hasValue(session.locationIds)) {
                    filterParams.put("LocationIDs", session.locationIds);
                }

                if (ApplicationHelper.hasValue(stockID)) {
                    filterParams.put("StockID", stockID);
                }

                if (ApplicationHelper.hasValue(userID)) {
                    filterParams.put("UserID", userID);
                }

                if (ApplicationHelper.hasValue(productID)) {
                    filterParams.put("ProductID", productID);
                }

                if (ApplicationHelper.hasValue(note)) {
                    filterParams.put("Note", note);
                }

                if (ApplicationHelper.hasValue(qty)) {
                    filterParams.put("Qty", qty);
                }

                if (ApplicationHelper.hasValue(unitPrice)) {
                    filterParams.put("UnitPrice", unitPrice);
                }

                if (ApplicationHelper.hasValue(wareHouse)) {
                    filterParams.put("WareHouse", wareHouse);
                }

                if (ApplicationHelper.hasValue(wareHouseID)) {
                    filterParams.put("WareHouseID", wareHouseID);
                }

                // Dates and times are stored as startDate/stopDate and startTime/stopTime, which
                // differ from the request parameter names.
                if (ApplicationHelper.hasValue(fromDate)) {
                    filterParams.put("startDate", fromDate);
                }

                if (ApplicationHelper.hasValue(toDate)) {
                    filterParams.put("stopDate", toDate);
                }

                if (ApplicationHelper.hasValue(dateObject)) {
                    filterParams.put("DateObject", dateObject);
                }

                if (ApplicationHelper.hasValue(fromTime)) {
                    filterParams.put("startTime", fromTime);
                }

                if (ApplicationHelper.hasValue(toTime)) {
                    filterParams.put("stopTime", toTime);
                }

                if (ApplicationHelper.hasValue(categoryID)) {
                    filterParams.put("CategoryID", categoryID);
                }

                if (ApplicationHelper.hasValue(classID)) {
                    filterParams.put("ClassID", classID);
                }

                if (ApplicationHelper.hasValue(paid)) {
                    filterParams.put("Paid", paid);
                }

                // without this permission only the user's own sales are listed
                if (!session.hasPermission(244)) {
                    // Because put replaces an existing key, this overwrites any UserID taken from
                    // the request. A user with id 12 who lacks permission 244 and asks for
                    // UserID=7 still gets only user 12's rows.
                    filterParams.put("UserID", session.getUserId() + "");
                }

                // Sums invoice item lines per stocks.PID, with amounts computed as (UnitPriceA -
                // ItemDiscount) times Qty times the invoice's ToGCRate. Example: price 10,
                // discount 1, quantity 3 and rate 2 give SumAmount 54 and SumDiscount 6; with unit
                // cost 4, SumCostOfGoods is 24. Both averages are taken per item line and are not
                // weighted by quantity. The ORDER BY on the group id keeps each category or class
                // together, which the group-change logic in the loop relies on.
                QueryResult rs = db.query("SELECT `stocks`.`PID` as `ProductID`, `products`.`Name` as `Product`,`products`.`Measure`"
                        + (groupBy == 1 ? ",`categories`.`Name` as `Category`,`products`.`CategoryID`" : groupBy == 2 ? ",`class`.`Name` as `Class`,`products`.`ClassID`" : "")
                        + " ,sum(`Qty`) as `SumQty` "
                        + " ,sum( `ItemDiscount`*`Qty`*`invoice`.`ToGCRate`) as `SumDiscount` "
                        + " ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`*`invoice`.`ToGCRate`) as `SumAmount` "
                        + " ,sum(`productsitems`.`UnitCostPrice`*`Qty`*`invoice`.`ToGCRate`) as `SumCostOfGoods` "
                        + " ,avg(`productsitems`.`UnitCostPrice`*`invoice`.`ToGCRate`) as `AvgCostPrice` "
                        + " ,avg((`UnitPriceA`-`ItemDiscount`)*`invoice`.`ToGCRate`) as `AvgSoldPrice` "
                        + SqlBuilder.invoiceProductItemsFrom(false, false, getAnonimous, false, filterParams)
                        + " group by `stocks`.`PID`"
                        + (groupBy == 1 ? " order by `CategoryID` asc " : groupBy == 2 ? " order by `ClassID` asc " : ""));

                // recCount counts product rows and also supplies the SN number in data mode,
                // starting at 1.
                int recCount = 0;
                int alternate = 0;

                // Permission 105 controls four cost columns in the header, each row, each subtotal
                // and the footer, plus three cost attributes in data mode. All of these test this
                // one flag, so the column counts stay aligned.
                boolean canViewCostValue = session.hasPermission(105);

                // Header columns are id, name, quantity, an optional discount, amount, then four
                // cost columns. The discount column appears only when
                // CustomersCanGetDiscountDuringInvoicing is 1, and every row, subtotal and footer
                // repeats both conditions so cells line up. Grouped tables get the
                // removeablecolumns class instead of advtablesorter.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(tableBuilder, "<div  class=\"scrolldiv table-responsive\">"

                            + "<table class=\"" + (groupBy > 0 ? "removeablecolumns" : "advtablesorter") + " table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th  st=\"1\" >" + ApplicationHelper.translate(session, session.getProductTerm()) + " ID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getProductTerm()) + "</th>"
                            + "<th  st=\"2\" >" + ApplicationHelper.translate(session, "Qty") + "</th>"
                            + (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<th  st=\"2\">" + ApplicationHelper.translate(session, "Discount") + "</th>" : "")
                            + "<th  st=\"2\" >" + ApplicationHelper.translate(session, "Amount") + "</th>"
                            + (canViewCostValue ? ""
                            + "<th  st=\"2\" >" + ApplicationHelper.translate(session, "Cost Of Goods") + "</th>"
                            + "<th  st=\"2\" >" + ApplicationHelper.translate(session, "Profit Margin") + "</th>"
                            + "<th  st=\"2\" >" + ApplicationHelper.translate(session, "Avg. Cost Price") + "</th>"
                            + "<th  st=\"2\" >" + ApplicationHelper.translate(session, "Avg. Sold Price") + "</th>"
                            + "" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                // Data mode opens with the raw discount setting in SD and the grouping value in
                // PA, before any Result element.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(tableBuilder, "<data><SD>" + session.getSetting("CustomersCanGetDiscountDuringInvoicing") + "</SD>"
                            + "<PA>" + groupBy + "</PA>");
                }

                // Both totals objects use the same slot numbers: 1 quantity, 2 discount, 3 amount,
                // 4 cost of goods, 5 profit (amount minus cost).
                CurrencyTotals recTotals = new CurrencyTotals(0);
                CurrencyTotals groupTotal = new CurrencyTotals(0);

                // lastCatId and catName remember the previous row's group, so a finished group's
                // subtotal can be labelled after its rows have gone by.
                int lastCatId = 0;
                String catName = "";
                // The column names default to the category aliases and switch to the class aliases
                // for GroupBy 2, matching what the query selected.
                String catIdName = "CategoryID";
                String catName2 = "Category";

                if (groupBy == 2) {
                    catIdName = "ClassID";
                    catName2 = "Class";
                }

                while (rs.next()) {

                    if (alternate == 1) {
                        alternate = 0;
                    } else {
                        alternate = 1;
                    }

                    // Report totals are summed for every row in every mode, including mode 3,
                    // where nothing is printed.
                    recCount += 1;
                    recTotals.add(1, rs.getNumber("SumQty"));
                    recTotals.add(2, rs.getNumber("SumDiscount"));
                    recTotals.add(3, rs.getNumber("SumAmount"));
                    recTotals.add(4, rs.getNumber("SumCostOfGoods"));
                    recTotals.add(5, (rs.getNumber("SumAmount") - rs.getNumber("SumCostOfGoods")));

                    if (rpMode == 1) {
                        if (groupBy > 0) {
                            // A new group starts when the id differs from the previous row's. With
                            // ids 3, 3, 5 the output is heading 3, two product rows, subtotal 3,
                            // heading 5, one product row, and then the last subtotal after the
                            // loop. Because lastCatId starts at 0, the first group gets a heading
                            // only if its id is not 0.
                            if (lastCatId != rs.getInt(catIdName)) {
                                // A subtotal row is written only when groupTotal reports a nonzero
                                // count; it is then cleared so the next group sums from zero.
                                if (groupTotal.getCount() != 0) {
                                    ApplicationHelper.appendHtml(tableBuilder, "<tr><td></td><td  class='in20'>Total " + escapeMarkup(catName) + "</td>"
                                            + "<td class='total'>" + ApplicationHelper.formatAmount(groupTotal.get(1)) + "</td>"
                                            + (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td class='total'>" + ApplicationHelper.formatAmount(groupTotal.get(2)) + "</td>" : "")
                                            + "<td class='total'>" + ApplicationHelper.formatAmount(groupTotal.get(3)) + "</td>"
                                            + (canViewCostValue ? ""
                                            + "<td class='total'>" + ApplicationHelper.formatAmount(groupTotal.get(4)) + "</td>"
                                            + "<td class='total'>" + ApplicationHelper.formatAmount(groupTotal.get(5)) + "</td>"
                                            + "<td></td>"
                                            + "<td></td>"
                                            + "" : "")
                                            + "</tr>");
                                    groupTotal.clear();
                                }
                                // The group heading row spans the remaining columns, and its name
                                // is escaped before insertion.
                                ApplicationHelper.appendHtml(tableBuilder, "<tr><td></td><td colspan='9'>" + escapeMarkup(rs.getString(catName2)) + "</td>" + "</tr>");
                            }

                            // These are updated on every row, not only on a change, so catName
                            // always names the group whose sums groupTotal holds.
                            lastCatId = rs.getInt(catIdName);
                            catName = rs.getString(catName2);
                            // startGroup gets the current id on each row of the group before that
                            // row's values are added.
                            groupTotal.startGroup(lastCatId);
                            groupTotal.add(1, rs.getNumber("SumQty"));
                            groupTotal.add(2, rs.getNumber("SumDiscount"));
                            groupTotal.add(3, rs.getNumber("SumAmount"));
                            groupTotal.add(4, rs.getNumber("SumCostOfGoods"));
                            groupTotal.add(5, (rs.getNumber("SumAmount") - rs.getNumber("SumCostOfGoods")));
                        }

                        // The quantity cell uses formatQuantity with the product's Measure, while
                        // the footer's quantity total uses formatAmount. Profit here is computed
                        // in Java as SumAmount minus SumCostOfGoods.
                        ApplicationHelper.appendHtml(tableBuilder, "<tr>"
                                + "<td>" + escapeMarkup(rs.getString("ProductID")) + "</td>"
                                + "<td class='in40'>" + escapeMarkup(rs.getString("Product")) + "</td>"
                                + "<td>" + ApplicationHelper.formatQuantity(rs.getNumber("SumQty"), rs.getString("Measure")) + "</td>"
                                + (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td>" + ApplicationHelper.formatAmount(rs.getNumber("SumDiscount")) + "</td>" : "")
                                + "<td>" + ApplicationHelper.formatAmount(rs.getNumber("SumAmount")) + "</td>"
                                + (canViewCostValue ? ""
                                + "<td>" + ApplicationHelper.formatAmount(rs.getNumber("SumCostOfGoods")) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(rs.getNumber("SumAmount") - rs.getNumber("SumCostOfGoods")) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(rs.getNumber("AvgCostPrice")) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(rs.getNumber("AvgSoldPrice")) + "</td>"
                                + "" : "")
                                + "</tr>");

                    }
                    // Each product becomes one self-closing Result element followed by a tab. Text
                    // values are escaped for use in attributes, SumQty is formatted to 2 decimals,
                    // and profit is not sent in this mode.
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(tableBuilder, "<Result SN=\"" + recCount + "\" "
                                + "ProductID=\"" + escapeMarkup(rs.getString("ProductID")) + "\" "
                                + "Product=\"" + escapeMarkup(rs.getString("Product")) + "\" "
                                + "Measure=\" " + escapeMarkup(rs.getString("Measure")) + "\" "
                                + "SumQty=\"" + ApplicationHelper.formatDecimal(rs.getNumber("SumQty"), 2) + "\" "
                                + "SumDiscount=\"" + ApplicationHelper.formatAmount(rs.getDouble("SumDiscount")) + "\" "
                                + "SumAmount=\"" + ApplicationHelper.formatAmount(rs.getNumber("SumAmount")) + "\" "
                                + (canViewCostValue ? ""
                                + "SumCostOfGoods=\"" + ApplicationHelper.formatAmount(rs.getNumber("SumCostOfGoods")) + "\" "
                                + "AvgCostPrice=\"" + ApplicationHelper.formatAmount(rs.getNumber("AvgCostPrice")) + "\" "
                                + "AvgSoldPrice=\"" + ApplicationHelper.formatAmount(rs.getNumber("AvgSoldPrice")) + "\" "
                                + "" : "")

                                + "/>" + "\t");
                    }
                }
                // The result set is closed before the totals are written; nothing below reads rs.
                rs.close();
                if (rpMode == 1) {
                    // The loop writes a group's subtotal only when the next group begins, so the
                    // last group's subtotal is written here.
                    if (groupBy > 0 && groupTotal.getCount() != 0) {
                        ApplicationHelper.appendHtml(tableBuilder, "<tr><td></td><td class='in20'>Total " + escapeMarkup(catName) + "</td>"
                                + "<td class='total'>" + ApplicationHelper.formatAmount(groupTotal.get(1)) + "</td>"
                                + (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td class='total'>" + ApplicationHelper.formatAmount(groupTotal.get(2)) + "</td>" : "")
                                + "<td class='total'>" + ApplicationHelper.formatAmount(groupTotal.get(3)) + "</td>"
                                + (canViewCostValue ? ""
                                + "<td class='total'>" + ApplicationHelper.formatAmount(groupTotal.get(4)) + "</td>"
                                + "<td class='total'>" + ApplicationHelper.formatAmount(groupTotal.get(5)) + "</td>"
                                + "<td></td>"
                                + "<td></td>"
                                + "" : "")
                                + "</tr>");
                        groupTotal.clear();
                    }

                    // The footer holds report-wide totals from recTotals, with the label in the id
                    // column and a blank cell under the name.
                    ApplicationHelper.appendHtml(tableBuilder, "</tbody>"
                            + "<tfoot>"
                            + "<tr><th>" + ApplicationHelper.translate(session, "Totals") + ": </th>"

                            + "<th></th>"
                            + "<th  >" + ApplicationHelper.formatAmount(recTotals.get(1)) + "</th>"
                            + (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<th>" + ApplicationHelper.formatAmount(recTotals.get(2)) + "</th>" : "")
                            + "<th>" + ApplicationHelper.formatAmount(recTotals.get(3)) + "</th>"
                            + (canViewCostValue ? ""
                            + "<th>" + ApplicationHelper.formatAmount(recTotals.get(4)) + "</th>"
                            + "<th>" + ApplicationHelper.formatAmount(recTotals.get(5)) + "</th>"
                            + "<th></th>"
                            + "<th></th>"
                            + "" : "")

                            + "</tr>"
                            + "</tfoot>"
                            + "</table>"
                            + "</div>");

                    // The record-count line follows the table only in ungrouped output.
                    if (groupBy == 0) {
                        ApplicationHelper.appendHtml(tableBuilder, ApplicationHelper.buildTotalsHeader(session, (ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records")), ApplicationHelper.formatAmount((double) recCount)));
                    }
                }
                // Data mode ends with one Totals element carrying the record count, then the
                // closing data tag.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(tableBuilder, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatAmount((double) recCount) + "\"/>");
                }

                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(tableBuilder, "</data>");
                }

                break;

            // Modes 4 and 5 skip all work; the empty buffer is still passed to renderPage.
            case 4:
            case 5:
                break;

            // Builds the filter form. Each field is prefilled from the current request, so values
            // sent earlier appear again.
            default:
                ApplicationHelper.appendFilterHeader(tableBuilder, session, scriptName, new String[]{});
                ApplicationHelper.appendReportHeader(tableBuilder, session);

                // dateObject is declared in the case 1 to 3 section. Because a switch body is one
                // scope, the name is visible here, but it is not definitely assigned on this path,
                // so this assignment is needed to compile.
                dateObject = "DateTime";

                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "DateObject"))) {
                    dateObject = ApplicationHelper.getParamValue(request, "DateObject");
                }

                // DateTime is checked when no DateObject was sent, because of the fallback above;
                // the -1 option has no checked test.
                ApplicationHelper.appendFormRow(tableBuilder, session, ((ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "parameter") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use"))),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " + (ApplicationHelper.isSelected(dateObject, "DateTime") ? "checked" : "") + "    />" + ApplicationHelper.translate(session, "Value") + " " + ApplicationHelper.translate(session, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\" " + (ApplicationHelper.isSelected(dateObject, "DateTimeWritten") ? "checked" : "") + " />" + ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "Written") + " "
                        + "\n &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + ApplicationHelper.translate(session, "None") + "/" + ApplicationHelper.translate(session, "Ignore") + " " + ApplicationHelper.translate(session, "Date") + " "
                        + "\n");

                // Unlike the pickers below, the location picker takes no request value to
                // preselect.
                ApplicationHelper.appendLocationPicker(tableBuilder, session);

                ApplicationHelper.appendPickerField(tableBuilder, session, "warehousepicker", "WareHouseID", ((ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "WareHouseID")) ? ApplicationHelper.getParamValue(request, "WareHouseID") : "")), ApplicationHelper.translate(session, session.getWarehouseTerm()), new String[]{});

                ApplicationHelper.appendPickerField(tableBuilder, session, "customerpicker", "CustomerID", ((ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "CustomerID")) ? ApplicationHelper.getParamValue(request, "CustomerID") : "")), (ApplicationHelper.translate(session, session.getCustomerTerm()) + "-ID"), new String[]{});

                ApplicationHelper.appendTextField(tableBuilder, session, "AnonymousName", ((ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "AnonymousName")) ? ApplicationHelper.getParamValue(request, "AnonymousName") : "")), (ApplicationHelper.translate(session, "Walk-In") + " " + ApplicationHelper.translate(session, session.getNameTerm())));

                ApplicationHelper.appendTextField(tableBuilder, session, "InvoiceID", ((ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "InvoiceID")) ? ApplicationHelper.getParamValue(request, "InvoiceID") : "")), (ApplicationHelper.translate(session, session.getInvoiceTerm()) + "-ID"));

                ApplicationHelper.appendPickerField(tableBuilder, session, "productpicker", "ProductID", ((ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "ProductID")) ? ApplicationHelper.getParamValue(request, "ProductID") : "")), ApplicationHelper.translate(session, session.getProductTerm()), new String[]{});

                ApplicationHelper.appendTextField(tableBuilder, session, "StockID", ((ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "StockID")) ? ApplicationHelper.getParamValue(request, "StockID") : "")), (ApplicationHelper.translate(session, "Stock") + "-ID"));

                ApplicationHelper.appendTextField(tableBuilder, session, "Note", ((ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Note")) ? ApplicationHelper.getParamValue(request, "Note") : "")), (ApplicationHelper.translate(session, "Name/Description")));

                // The attribute filter, the attribute options and the Group By select appear only
                // when UseProductsAttributes is 1. The select marks option 1 as selected, so a
                // submitted form groups by category unless the user changes it.
                if (session.getIntSetting("UseProductsAttributes") == 1) {
                    ApplicationHelper.appendAttributeFilter(tableBuilder, scriptName, session);

                    ApplicationHelper.appendAttributeOptions(tableBuilder, scriptName, session);
                    ApplicationHelper.appendFormRow(tableBuilder, session, ApplicationHelper.translate(session, "Group By"),
                            "<select class=\"form-control\" name=\"GroupBy\"  ><option value='0' >" + ApplicationHelper.translate(session, "None") + "</option><option value='1'  selected >" + ApplicationHelper.translate(session, session.getCategoryTerm()) + "</option><option value='2'>" + ApplicationHelper.translate(session, session.getClassTerm()) + "</option></select>");
                }

                // An empty Paid value means any; 1 and 0 are passed on as the Paid filter.
                ApplicationHelper.appendFormRow(tableBuilder, session, ApplicationHelper.translate(session, "Paid"),
                        "<select class=\"form-control\" name=\"Paid\" ><option value=\"\">" + ApplicationHelper.translate(session, "Any") + "</option><option value=\"1\">" + ApplicationHelper.translate(session, "YES") + "</option><option value=\"0\">" + ApplicationHelper.translate(session, "Pending") + "</option></select>");

                // The Supplied select is hidden by CSS when getSuppliedVisibility returns 1, but a
                // field hidden this way is still submitted with the form.
                ApplicationHelper.appendHtml(tableBuilder, "<div style=\"" + (session.getSuppliedVisibility() == 1 ? "display:none;"
                        : "") + "\">");

                ApplicationHelper.appendFormRow(tableBuilder, session, ApplicationHelper.translate(session, "Supplied"),
                        "<select class=\"form-control\" name=\"Supplied\"  ><option value='' >" + ApplicationHelper.translate(session, "Any") + "</option><option value='1' >" + ApplicationHelper.translate(session, "YES") + "</option><option value='0'>" + ApplicationHelper.translate(session, "NO") + "</option></select>");

                ApplicationHelper.appendHtml(tableBuilder, "</div>");

                ApplicationHelper.appendTextField(tableBuilder, session, "UnitPrice", ((ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "UnitPrice")) ? ApplicationHelper.getParamValue(request, "UnitPrice") : "")), (ApplicationHelper.translate(session, "Unit Price")));

                ApplicationHelper.appendPickerField(tableBuilder, session, "supplierpicker", "SupplierID", ((ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "SupplierID")) ? ApplicationHelper.getParamValue(request, "SupplierID") : "")), ApplicationHelper.translate(session, session.getSupplierTerm()), new String[]{});

                ApplicationHelper.appendPickerField(tableBuilder, session, "userpicker", "UserID", ((ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "UserID")) ? ApplicationHelper.getParamValue(request, "UserID") : "")), (ApplicationHelper.translate(session, session.getUserTerm()) + "-ID"), new String[]{});

                // The export script is appended last, after all form fields.
                ApplicationHelper.appendExportScript(tableBuilder, session, scriptName);
                break;

        }

        // The title is built from the session's product term with an s appended and translated as
        // one phrase; rpMode is passed along with the buffer.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Sold " + session.getProductTerm() + "s Summary"), tableBuilder, rpMode
        );
    }

    // Replaces the five characters that are special in HTML and XML text with entities, so names
    // and ids can sit inside element text or in double- or single-quoted attributes. For example,
    // A&B "x" becomes A&amp;B &quot;x&quot;. Other characters are copied unchanged, and a null
    // input returns null.
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    // Returns a fixed description string.
    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewItems";
    }
}
