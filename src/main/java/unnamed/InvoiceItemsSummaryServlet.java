/*
 * Builds a per-service summary of sales invoice items, or the filter form that requests it. In the
 * data modes it reads filter values from the request and puts the non-blank ones into one map.
 * SqlBuilder turns that map into the FROM/WHERE part of a query grouped by service. Each grouped
 * row is then written into a single StringBuilder, either as an HTML table row or as an XML
 * element. Other modes write the form inputs instead, prefilled from the request. After the
 * switch, the buffer and mode are handed to ApplicationHelper.renderPage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Two URL patterns are mapped, the bare path and the same path with a .jsp suffix, so requests to
 * either address reach this servlet.
 */
@WebServlet(name = "Sales_PInvoiceViewItems_Summary", urlPatterns = {"/Sales_PInvoiceViewItems_Summary", "/Sales_PInvoiceViewItems_Summary.jsp"})
public class InvoiceItemsSummaryServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession us) {
        // Both access checks run before any parameter is read or any query is executed. The second
        // one passes an extra code and flag to a different overload.
        ApplicationHelper.checkAccess(request, response, us, dbc);
        ApplicationHelper.checkAccess(request, us, dbc, "15", true);
        // The script name is only used by the form-building helpers in the default branch.
        String scriptName = ApplicationHelper.getScriptName(request);
        String Hint = "";
        StringBuilder bf = new StringBuilder();
        // 1 renders an HTML table, 2 renders XML data; other modes show the filter form
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        // Mode 3 follows the same path as 1 and 2 and runs the query, but none of the
        // mode-specific branches below append anything for it.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                // The four date bounds are read through helpers that take both the request and the
                // session. They may be cleared again a few lines below.
                String FromDate = ApplicationHelper.getStartDate(request, us);
                String ToDate = ApplicationHelper.getStopDate(request, us);
                String FromDateTime = ApplicationHelper.getStartDateTime(request, us);
                String ToDateTime = ApplicationHelper.getStopDateTime(request, us);
                String LocationID = ApplicationHelper.getDefaultLocationId(request, us, dbc);
                String Orderby = "";
                String Orderdir = "";
                String HistoryID = "";
                String Qry = "";
                String QryBy = "";
                String QryBy2 = "";
                String HEADER = "";
                String en__ = "";
                // The date mode defaults to "DateTime" when the request carries no non-blank
                // DateObject value.
                String DateObject = "DateTime";
                if (ApplicationHelper.isNotBlank(ApplicationHelper.getParameter(request, "DateObject"))) {
                    DateObject = ApplicationHelper.getParamValue(request, "DateObject");
                }
                // "-1" is the value of the form's None/Ignore radio. It blanks all four bounds, so
                // the checks below leave startDate, stopDate, startTime and stopTime out of the
                // map. DateObject=-1 itself is still passed on.
                if (DateObject.equalsIgnoreCase("-1")) {
                    FromDate = "";
                    ToDate = "";
                    FromDateTime = "";
                    ToDateTime = "";
                }
                // Each filter starts as an empty string and is only overwritten when the request
                // carries that parameter, so the later map checks never see an unset value.
                String CustomerID = "";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "CustomerID"))) {
                    CustomerID = ApplicationHelper.getParamValue(request, "CustomerID");
                }
                String PInvoiceID = "";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "PInvoiceID"))) {
                    PInvoiceID = ApplicationHelper.getParamValue(request, "PInvoiceID");
                }
                String ServiceID = "";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "ServiceID"))) {
                    ServiceID = ApplicationHelper.getParamValue(request, "ServiceID");
                }
                String Note = "";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "Note"))) {
                    Note = ApplicationHelper.getParamValue(request, "Note");
                }
                String Qty = "";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "Qty"))) {
                    Qty = ApplicationHelper.getParamValue(request, "Qty");
                }
                String UserID = "";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "UserID"))) {
                    UserID = ApplicationHelper.getParamValue(request, "UserID");
                }
                String UnitPrice = "";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "UnitPrice"))) {
                    UnitPrice = ApplicationHelper.getParamValue(request, "UnitPrice");
                }
                String Supplied = "";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "Supplied"))) {
                    Supplied = ApplicationHelper.getParamValue(request, "Supplied");
                }
                String CategoryID = "";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "CategoryID"))) {
                    CategoryID = ApplicationHelper.getParamValue(request, "CategoryID");
                }
                String ManufID = "";
                String Paid = "";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "Paid"))) {
                    Paid = ApplicationHelper.getParamValue(request, "Paid");
                }
                // A non-blank walk-in name overrides any CustomerID filter. For example,
                // CustomerID=17 with AnonymousName=X yields map entries CustomerID=0 and
                // AnonymousName=X, and walkIn=true goes to the SQL builder as its second flag.
                boolean walkIn = false;
                String AnonymousName = "";
                if (ApplicationHelper.isNotBlank(ApplicationHelper.getParameter(request, "AnonymousName"))) {
                    AnonymousName = ApplicationHelper.getParamValue(request, "AnonymousName");
                    CustomerID = "0";
                    walkIn = true;
                } else {
                    AnonymousName = "";
                }
                // The map holds only filters that passed the isNotBlank checks. Because it is a
                // HashMap, a later put with the same key replaces the earlier value.
                Map<String, String> params = new HashMap<>();
                if (ApplicationHelper.isNotBlank(PInvoiceID)) {
                    params.put("PInvoiceID", PInvoiceID);
                }
                if (ApplicationHelper.isNotBlank(CustomerID)) {
                    params.put("CustomerID", CustomerID);
                }
                if (ApplicationHelper.isNotBlank(AnonymousName)) {
                    params.put("AnonymousName", AnonymousName);
                }
                if (ApplicationHelper.isNotBlank(Supplied)) {
                    params.put("Supplied", Supplied);
                }
                // LocationID and the session's LocationIDs use separate keys, so both can reach
                // the SQL builder together.
                if (ApplicationHelper.isNotBlank(LocationID)) {
                    params.put("LocationID", LocationID);
                }
                if (ApplicationHelper.isNotBlank(us.locationIds)) {
                    params.put("LocationIDs", us.locationIds);
                }
                if (ApplicationHelper.isNotBlank(UserID)) {
                    params.put("UserID", UserID);
                }
                if (ApplicationHelper.isNotBlank(ServiceID)) {
                    params.put("ServiceID", ServiceID);
                }
                if (ApplicationHelper.isNotBlank(Note)) {
                    params.put("Note", Note);
                }
                if (ApplicationHelper.isNotBlank(Qty)) {
                    params.put("Qty", Qty);
                }
                if (ApplicationHelper.isNotBlank(UnitPrice)) {
                    params.put("UnitPrice", UnitPrice);
                }
                if (ApplicationHelper.isNotBlank(FromDate)) {
                    params.put("startDate", FromDate);
                }
                if (ApplicationHelper.isNotBlank(ToDate)) {
                    params.put("stopDate", ToDate);
                }
                if (ApplicationHelper.isNotBlank(DateObject)) {
                    params.put("DateObject", DateObject);
                }
                if (ApplicationHelper.isNotBlank(FromDateTime)) {
                    params.put("startTime", FromDateTime);
                }
                if (ApplicationHelper.isNotBlank(ToDateTime)) {
                    params.put("stopTime", ToDateTime);
                }
                if (ApplicationHelper.isNotBlank(CategoryID)) {
                    params.put("CategoryID", CategoryID);
                }
                if (ApplicationHelper.isNotBlank(Paid)) {
                    params.put("Paid", Paid);
                }
                // without this permission the report is limited to the current user's own items
                if (!us.hasPermission(244)) {
                    // This put replaces any UserID filter taken from the request, so a user
                    // without the permission cannot widen the report to another user.
                    params.put("UserID", us.getUserId() + "");
                }

                // Lines are grouped by ServiceID, and every line is converted with its invoice's
                // ToGCRate. Example: two lines of one service with Qty 2 and 3, UnitPriceA 10,
                // ItemDiscount 1 and rate 1 give SumQty 5, SumDiscount (1*2+1*3)=5 and SumAmount
                // (9*2+9*3)=45.
                QueryResult r = dbc.executeQuery("SELECT `ServiceID`, `services`.`Name` as `Service` ,sum(`Qty`) as `SumQty`  ,sum( `ItemDiscount`*`Qty`*`invoicep`.`ToGCRate`) as `SumDiscount`  ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`*`invoicep`.`ToGCRate`) as `SumAmount` "
                        + SqlBuilder.pInvoiceServiceItemsFrom(false, walkIn, false, params) + " group by `ServiceID`");
                // Cc counts the grouped rows. It gives each XML row its SN and gives the totals
                // their record count.
                int Cc = 0;
                int tgClass = 0;
                if (rpMode == 1) {
                    // The discount column header appears only when
                    // CustomersCanGetDiscountDuringInvoicing is 1. Each row below checks the same
                    // setting, so header and cell counts stay aligned.
                    ApplicationHelper.appendHtml(bf, ("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th  st=\"1\" >" + ApplicationHelper.translate(us, us.getServiceTerm()) + " ID") + "</th>" + ("<th st=\"0\">" + ApplicationHelper.translate(us, us.getServiceTerm()) + "</th>") + "<th  st=\"2\" >" + ApplicationHelper.translate(us, "Sum(Qty)") + "</th>" + (us.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1 ? ("<th  st=\"2\">" + ApplicationHelper.translate(us, "Sum(Discount)") + "</th>") : "") + ("<th  st=\"2\" >" + ApplicationHelper.translate(us, "Sum(Amount)") + "</th>") + "</tr>" + "</thead>" + "<tbody>");
                }
                if (rpMode == 2) {
                    // The XML root opens with the discount and product-attribute settings as
                    // integers in SD and PA, ahead of any Result element.
                    ApplicationHelper.appendHtml(bf, ("<data>" + "<SD>" + us.getIntSetting("CustomersCanGetDiscountDuringInvoicing") + "</SD>") + ("<PA>" + us.getIntSetting("UseProductsAttributes") + "</PA>"));
                }
                // Each iteration handles one service group from the grouped query.
                while (r.next()) {
                    if (tgClass == 1) {
                        tgClass = 0;
                    } else {
                        tgClass = 1;
                    }
                    // Cc is incremented before the row is written, so the first XML row gets
                    // SN="1".
                    Cc++;
                    if (rpMode == 1) {
                        // Quantity and amount are read as decimals and discount as a double, all
                        // formatted with formatAmount. The discount cell follows the same setting
                        // check as its header.
                        ApplicationHelper.appendHtml(bf, ("<tr><td>" + r.getString("ServiceID") + "</td>" + "<td>" + r.getString("Service") + "</td>") + ("<td>" + ApplicationHelper.formatAmount(r.getDecimal("SumQty")) + "</td>") + (us.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1 ? ("<td>" + ApplicationHelper.formatAmount(r.getDouble("SumDiscount")) + "</td>") : "") + ("<td>" + ApplicationHelper.formatAmount(r.getDecimal("SumAmount")) + "</td>") + "</tr>");
                    }
                    if (rpMode == 2) {
                        // Text values are passed through escapeHtml because they sit inside quoted
                        // XML attributes. SumQty uses formatDecimal with 2 places while the sums
                        // use formatAmount. SumDiscount is always written here, whatever the
                        // discount setting.
                        ApplicationHelper.appendHtml(bf, ("<Result SN=\"" + Cc + "\" ") + ("ServiceID=\"" + ApplicationHelper.escapeHtml(r.getString("ServiceID")) + "\" ") + ("Service=\"" + ApplicationHelper.escapeHtml(r.getString("Service")) + "\" ") + ("SumQty=\"" + ApplicationHelper.formatDecimal(r.getDecimal("SumQty"), 2) + "\" ") + ("SumDiscount=\"" + ApplicationHelper.formatAmount(r.getDouble("SumDiscount")) + "\" ") + ("SumAmount=\"" + ApplicationHelper.formatAmount(r.getDecimal("SumAmount")) + "\" ") + "/>\t");
                    }
                }
                // The result set is closed once all rows are read. The totals that follow need
                // only Cc.
                r.close();
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(bf, "</tbody></table></div>");
                    // The totals block after the table shows the record count, so three service
                    // groups show formatAmount(3) under "Total Records".
                    ApplicationHelper.appendHtml(bf, ApplicationHelper.buildTotalsHeader(us, ApplicationHelper.translate(us, "Total") + " " + ApplicationHelper.translate(us, "Records"), ApplicationHelper.formatAmount(Cc)));
                }
                if (rpMode == 2) {
                    // The Totals element must be written before the root is closed below, so this
                    // branch has to stay ahead of the closing tag.
                    ApplicationHelper.appendHtml(bf, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatAmount(Cc) + "\"/>");
                }
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(bf, "</data>");
                }
                break;
            // Modes 4 and 5 append nothing, so renderPage receives an empty buffer for them.
            case 4:
                break;
            case 5:
                break;
            default:
                // The script section and form header are written first so the rows appended below
                // land inside the form.
                ApplicationHelper.appendScriptSection(bf, us, scriptName);
                ApplicationHelper.writeFormHeader(bf, us);
                // The same "DateTime" default is used here as in the data modes, so the checked
                // radio matches the date handling the report will apply.
                String _DO = "DateTime";
                if (ApplicationHelper.isNotBlank(ApplicationHelper.getParameter(request, "DateObject"))) {
                    _DO = ApplicationHelper.getParamValue(request, "DateObject");
                }
                // The two radio values, "DateTime" and "-1", are the only DateObject values the
                // data modes treat specially.
                ApplicationHelper.appendFormRow(bf, us, ApplicationHelper.translate(us, "Date") + " " + ApplicationHelper.translate(us, "parameter") + " " + ApplicationHelper.translate(us, "to") + " " + ApplicationHelper.translate(us, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " + (ApplicationHelper.isEqual(_DO, "DateTime") ? "checked" : "") + "    />" + ApplicationHelper.translate(us, "Value") + " " + ApplicationHelper.translate(us, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  " + (ApplicationHelper.isEqual(_DO, "-1") ? "checked" : "") + " /> " + ApplicationHelper.translate(us, "None") + "/" + ApplicationHelper.translate(us, "Ignore") + " " + ApplicationHelper.translate(us, "Date") + " \n");
                ApplicationHelper.writeLocationPicker(bf, us);
                // Every input is prefilled from the matching request parameter, so a redisplayed
                // form keeps the filters last submitted.
                ApplicationHelper.appendPicker(bf, us, "customerpicker", "CustomerID", ((ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "CustomerID"))) ? ApplicationHelper.getParamValue(request, "CustomerID") : ""), ApplicationHelper.translate(us, us.getCustomerTerm()) + "-ID");
                ApplicationHelper.appendTextInput(bf, us, "AnonymousName", ((ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "AnonymousName"))) ? ApplicationHelper.getParamValue(request, "AnonymousName") : ""), ApplicationHelper.translate(us, "Walk-In") + " " + ApplicationHelper.translate(us, us.getWalkInTerm()));
                ApplicationHelper.appendTextInput(bf, us, "PInvoiceID", ((ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "PInvoiceID"))) ? ApplicationHelper.getParamValue(request, "PInvoiceID") : ""), ApplicationHelper.translate(us, us.getInvoiceTerm()) + "-ID");
                ApplicationHelper.appendPicker(bf, us, "servicepicker", "ServiceID", ((ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "ServiceID"))) ? ApplicationHelper.getParamValue(request, "ServiceID") : ""), ApplicationHelper.translate(us, us.getServiceTerm()) + "-ID");
                ApplicationHelper.appendTextInput(bf, us, "Note", ((ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "Note"))) ? ApplicationHelper.getParamValue(request, "Note") : ""), ApplicationHelper.translate(us, "Name/Description"));
                // The attribute script block is added only when UseProductsAttributes is 1, the
                // same setting reported as PA in the XML output.
                if (us.getIntSetting("UseProductsAttributes") == 1) {
                    ApplicationHelper.appendScriptBlock(bf, scriptName, us);
                }
                ApplicationHelper.appendPicker(bf, us, "userpicker", "UserID", ((ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "UserID"))) ? ApplicationHelper.getParamValue(request, "UserID") : ""), ApplicationHelper.translate(us, us.getUserTerm()) + "-ID");
                ApplicationHelper.writeScriptBlock(bf, us, scriptName);
                break;
        }
        // The page title is the invoice term, then the service term with "s" appended, then the
        // translated "Summary". It is passed with the buffer and rpMode.
        ApplicationHelper.renderPage(request, response, dbc, us, us.getInvoiceTerm() + " " + us.getServiceTerm() + "s " + ApplicationHelper.translate(us, "Summary"), bf, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name as the one given in the WebServlet annotation.
        return "Sales_PInvoiceViewItems_Summary";
    }

}
