/*
 * Builds a per-service summary of invoice items, or the search form that feeds it, chosen by the
 * rpMode request parameter. Any mode other than 1 to 5 draws a search form that posts back to this
 * same script, with inputs named after the request parameters that modes 1 to 3 read back. Modes 1
 * to 3 gather those filters into a parameter map, run one grouped query that sums quantity,
 * discount and amount per ServiceID, and keep running totals. Mode 1 writes an HTML table with a
 * totals footer, mode 2 writes an XML document, mode 3 runs the query and writes nothing, and
 * modes 4 and 5 do nothing. Every mode ends by passing the built content to
 * ApplicationHelper.renderPage along with the mode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewItems_Summary", urlPatterns = {"/Sales_InvoiceViewItems_Summary", "/Sales_InvoiceViewItems_Summary.jsp"})
public class SalesInvoiceItemsSummary extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession user) {
        // The request is initialised before the access check, and both run before any output is
        // built.
        ApplicationHelper.initRequest(request, response, user, connection);
        ApplicationHelper.checkAccess(request, user, connection, "13", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String permission = "";
        StringBuilder builder = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");//Report Output Format

        switch (rpMode) {
            // Although default is listed first, it still handles only values with no case label,
            // such as 0 or 6.
            default:
                //Advanced Search Form
                ApplicationHelper.beginSearchForm(builder, user, scriptName);
                ApplicationHelper.appendDateRangeFields(builder, user);
                // dateObject is declared here but is in scope for the whole switch body, so case 1
                // to 3 reuses it; its initialiser does not run when control jumps straight to
                // those cases.
                String dateObject = "DateTime";//Default
                // The raw value is tested for being non-empty, and only then is the processed
                // value taken with getParameter.
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getRawParameter(request, "DateObject"))) {
                    dateObject = ApplicationHelper.getParameter(request, "DateObject");
                }
                // Builds a three-way radio group: DateTime, DateTimeWritten, or -1, which in modes
                // 1 to 3 clears all date and time bounds. Only the first two options can be
                // rendered checked from the request value.
                ApplicationHelper.appendFormRow(builder, user, ApplicationHelper.translate(user, "Date") + " " + ApplicationHelper.translate(user, "parameter") + " " + ApplicationHelper.translate(user, "to") + " " + ApplicationHelper.translate(user, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " + ((ApplicationHelper.matches(dateObject, "DateTime")) ? "checked" : "") + "    />" + ApplicationHelper.translate(user, "Value") + " " + ApplicationHelper.translate(user, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\" " + ((ApplicationHelper.matches(dateObject, "DateTimeWritten")) ? "checked" : "") + " />" + ApplicationHelper.translate(user, "Date") + " " + ApplicationHelper.translate(user, "Written") + " \n"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + ApplicationHelper.translate(user, "None") + "/" + ApplicationHelper.translate(user, "Ignore") + " " + ApplicationHelper.translate(user, "Date") + " \n");
                ApplicationHelper.appendLocationFields(builder, user);
                // Each field reuses the value from the request so a redisplayed form keeps the
                // user's entries; its name matches the parameter read back in modes 1 to 3.
                ApplicationHelper.appendPicker(builder, user, "customerpicker", "CustomerID", (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "CustomerID")) ? ApplicationHelper.getParameter(request, "CustomerID") : ""), ApplicationHelper.translate(user, user.getCustomerLabel()) + "-ID");
                // In modes 1 to 3, a non-empty AnonymousName turns on the walk-ins-only search and
                // forces CustomerID to 0.
                ApplicationHelper.appendTextField(builder, user, "AnonymousName", (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "AnonymousName")) ? ApplicationHelper.getParameter(request, "AnonymousName") : ""), ApplicationHelper.translate(user, "Walk-In") + " " + ApplicationHelper.translate(user, user.getClientLabel()));//In Search of Walk-Ins Only
                ApplicationHelper.appendTextField(builder, user, "InvoiceID", (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "InvoiceID")) ? ApplicationHelper.getParameter(request, "InvoiceID") : ""), ApplicationHelper.translate(user, user.getInvoiceLabel()) + "-ID");
                ApplicationHelper.appendPicker(builder, user, "servicepicker", "ServiceID", (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "ServiceID")) ? ApplicationHelper.getParameter(request, "ServiceID") : ""), ApplicationHelper.translate(user, user.getServiceLabel()) + "-ID");
                ApplicationHelper.appendTextField(builder, user, "Note", (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "Note")) ? ApplicationHelper.getParameter(request, "Note") : ""), ApplicationHelper.translate(user, user.getServiceLabel()) + ApplicationHelper.translate(user, "Name/Description"));
                // Attribute filter fields are added only when the UseProductsAttributes setting
                // equals 1.
                if (user.getIntSetting("UseProductsAttributes") == 1) {
                    ApplicationHelper.appendAttributeFields(builder, scriptName, user);
                }

                // An empty option means no Paid filter, because modes 1 to 3 add Paid to the map
                // only when it is non-empty. Unlike the text fields, this select does not
                // preselect a value from the request.
                ApplicationHelper.appendFormRow(builder, user, ApplicationHelper.translate(user, "Paid"), "<select class=\"form-control\" name=\"Paid\" ><option value=\"\">" + ApplicationHelper.translate(user, "Any") + "</option><option value=\"1\">" + ApplicationHelper.translate(user, "YES") + "</option><option value=\"0\">" + ApplicationHelper.translate(user, "Pending") + "</option></select>");
                // When getHideRendered() is 1 the Rendered row is hidden with display:none.
                // Controls inside a hidden element are still submitted, so its default empty
                // choice applies.
                ApplicationHelper.append(builder, "<div style=\"" + ((user.getHideRendered() == 1) ? "display:none;" : "") + "\">");
                ApplicationHelper.appendFormRow(builder, user, ApplicationHelper.translate(user, "Rendered"), "<select class=\"form-control\" name=\"Supplied\"  ><option value='' >" + ApplicationHelper.translate(user, "Any") + "</option><option value='1' >" + ApplicationHelper.translate(user, "YES") + "</option><option value='0'>" + ApplicationHelper.translate(user, "NO") + "</option></select>");
                ApplicationHelper.append(builder, "</div>");

                ApplicationHelper.appendTextField(builder, user, "UnitPrice", (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "UnitPrice")) ? ApplicationHelper.getParameter(request, "UnitPrice") : ""), ApplicationHelper.translate(user, "Unit Price"));
                ApplicationHelper.appendPicker(builder, user, "userpicker", "UserID", (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "UserID")) ? ApplicationHelper.getParameter(request, "UserID") : ""), ApplicationHelper.translate(user, user.getUserLabel()) + "-ID");
                // Closes the form opened by beginSearchForm; everything appended between the two
                // calls belongs to the form.
                ApplicationHelper.endSearchForm(builder, user, scriptName);
                break;
            case 1:
            case 2:
            case 3:
                // Date and time bounds come from the helper; the DateObject check below can blank
                // all four of them.
                String startDate = ApplicationHelper.getStartDate(request, user);
                String stopDate = ApplicationHelper.getStopDate(request, user);
                String startTime = ApplicationHelper.getStartDateTime(request, user);
                String stopTime = ApplicationHelper.getStopDateTime(request, user);
                String locationId = ApplicationHelper.getDefaultLocationId(request, user, connection);
                String customerId = "";
                String invoiceId = "";
                String supplied = "";
                String userId = "";
                String serviceId = "";
                String unitPrice = "";
                String note = "";
                String qty = "";
                String categoryId = "";
                String paid = "";
                String anonymousName = "";
                // searchInactive stays false, and walkInsOnly is set only by AnonymousName; both
                // are passed to the FROM-clause builder rather than placed in the map.
                Boolean searchInactive = false;
                boolean walkInsOnly = false;;
                /*"Date Parameter to use"*/
                dateObject = "DateTime";//Default
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getRawParameter(request, "DateObject"))) {
                    dateObject = ApplicationHelper.getParameter(request, "DateObject");
                }

                // DateObject -1 empties all four bounds, so none of the date keys below are put
                // into the map, while DateObject itself still is.
                if (dateObject.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                    startTime = "";
                    stopTime = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "CustomerID"))) {
                    customerId = ApplicationHelper.getParameter(request, "CustomerID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "InvoiceID"))) {
                    invoiceId = ApplicationHelper.getParameter(request, "InvoiceID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "ServiceID"))) {
                    serviceId = ApplicationHelper.getParameter(request, "ServiceID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "Note"))) {
                    note = ApplicationHelper.getParameter(request, "Note");
                }
                // No field in the search form supplies Qty or CategoryID, so these filters apply
                // only when a request carries them directly.
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "Qty"))) {
                    qty = ApplicationHelper.getParameter(request, "Qty");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "UserID"))) {
                    userId = ApplicationHelper.getParameter(request, "UserID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "UnitPrice"))) {
                    unitPrice = ApplicationHelper.getParameter(request, "UnitPrice");
                }

                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "Supplied"))) {
                    supplied = ApplicationHelper.getParameter(request, "Supplied");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "CategoryID"))) {
                    categoryId = ApplicationHelper.getParameter(request, "CategoryID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "Paid"))) {
                    paid = ApplicationHelper.getParameter(request, "Paid");
                }
                // This has to follow the CustomerID read: it overrides any chosen customer with
                // "0" whenever a walk-in name is given. For example, CustomerID=15 together with
                // AnonymousName=Smith searches customer 0 with name Smith.
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getRawParameter(request, "AnonymousName"))) {
                    walkInsOnly = true;
                    anonymousName = ApplicationHelper.getParameter(request, "AnonymousName");
                    customerId = "0";
                }

                // Keys are added only for non-empty values, so a blank field adds nothing to the
                // map.
                Map<String, String> parameters = new HashMap<>();
                if (ApplicationHelper.isNotEmpty(invoiceId)) {
                    parameters.put("InvoiceID", invoiceId);
                }
                if (ApplicationHelper.isNotEmpty(customerId)) {
                    parameters.put("CustomerID", customerId);
                }
                if (ApplicationHelper.isNotEmpty(anonymousName)) {
                    parameters.put("AnonymousName", anonymousName);
                }
                if (ApplicationHelper.isNotEmpty(supplied)) {
                    parameters.put("Supplied", supplied);
                }
                if (ApplicationHelper.isNotEmpty(locationId)) {
                    parameters.put("LocationID", locationId);
                }
                if (ApplicationHelper.isNotEmpty(user.locationIds)) {
                    parameters.put("LocationIDs", user.locationIds);
                }
                // A UserID chosen in the form is placed here but can be replaced by the privilege
                // check further down.
                if (ApplicationHelper.isNotEmpty(userId)) {
                    parameters.put("UserID", userId);
                }
                if (ApplicationHelper.isNotEmpty(serviceId)) {
                    parameters.put("ServiceID", serviceId);
                }
                if (ApplicationHelper.isNotEmpty(note)) {
                    parameters.put("Note", note);
                }
                if (ApplicationHelper.isNotEmpty(qty)) {
                    parameters.put("Qty", qty);
                }
                if (ApplicationHelper.isNotEmpty(unitPrice)) {
                    parameters.put("UnitPrice", unitPrice);
                }
                if (ApplicationHelper.isNotEmpty(startDate)) {
                    parameters.put("startDate", startDate);
                }
                if (ApplicationHelper.isNotEmpty(stopDate)) {
                    parameters.put("stopDate", stopDate);
                }
                if (ApplicationHelper.isNotEmpty(dateObject)) {
                    parameters.put("DateObject", dateObject);
                }
                if (ApplicationHelper.isNotEmpty(startTime)) {
                    parameters.put("startTime", startTime);
                }
                if (ApplicationHelper.isNotEmpty(stopTime)) {
                    parameters.put("stopTime", stopTime);
                }
                if (ApplicationHelper.isNotEmpty(categoryId)) {
                    parameters.put("CategoryID", categoryId);
                }
                if (ApplicationHelper.isNotEmpty(paid)) {
                    parameters.put("Paid", paid);
                }
                //Only privileged users can see Other Sales
                if (!user.hasPrivilege(244)) {
                    parameters.put("UserID", user.getUserId() + "");
                }

                // Groups by ServiceID, converting discount and amount with the invoice's ToGCRate.
                // For example, UnitPriceA 10, ItemDiscount 2, Qty 3 and rate 1.5 give SumDiscount
                // 2*3*1.5 = 9 and SumAmount (10-2)*3*1.5 = 36, while SumQty is 3 and is not
                // converted.
                QueryResult rsTmp = connection.query("SELECT `ServiceID`, `services`.`Name` as `Service`"
                        + " ,sum(`Qty`) as `SumQty` "
                        + " ,sum( `ItemDiscount`*`Qty`*`invoice`.`ToGCRate`) as `SumDiscount` "
                        + " ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`*`invoice`.`ToGCRate`) as `SumAmount` "
                        + SqlBuilder.invoiceServiceItemsFrom(false, false, walkInsOnly, searchInactive, parameters) + " group by `ServiceID`");
                // count numbers the rows, supplying the XML SN attribute and the total record
                // figure.
                int count = 0;
                int bgc = 0;
                // The Discount column appears only when CustomersCanGetDiscountDuringInvoicing is
                // 1. The row and footer test the same setting, so all three must change together
                // to keep the columns aligned.
                if (rpMode == 1) {
                    ApplicationHelper.append(builder, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr><th  st=\"1\" >" + ApplicationHelper.translate(user, user.getServiceLabel()) + " ID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(user, user.getServiceLabel()) + "</th>"
                            + "<th  st=\"2\" >" + ApplicationHelper.translate(user, "Qty") + "</th>"
                            + ((user.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) ? ("<th  st=\"2\">" + ApplicationHelper.translate(user, "Discount") + "</th>") : "")
                            + "<th  st=\"2\" >" + ApplicationHelper.translate(user, "Amount") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    // Opens the XML root and records the two settings as SD and PA so the reader
                    // knows which values apply; the root is closed after the Totals element.
                    ApplicationHelper.append(builder, "<data>"
                            + "<SD>" + user.getSetting("CustomersCanGetDiscountDuringInvoicing") + "</SD>"
                            + "<PA>" + user.getSetting("UseProductsAttributes") + "</PA>");//Use Products Attributes
                }
                // Slots 1, 2 and 3 of these totals hold quantity, discount and amount
                // respectively.
                CurrencyTotals currencyTotals = new CurrencyTotals(0);
                while (rsTmp.next()) {
                    if (bgc == 1) {
                        bgc = 0;
                    } else {
                        bgc = 1;
                    }
                    count++;
                    // Totals are accumulated in every mode, including 3, even though only mode 1
                    // prints them.
                    currencyTotals.add(1, rsTmp.getNumber("SumQty"));//Qty
                    currencyTotals.add(2, rsTmp.getNumber("SumDiscount"));//Discount
                    currencyTotals.add(3, rsTmp.getNumber("SumAmount"));//Amount

                    if (rpMode == 1) {
                        // Only the service name is HTML-escaped; the ServiceID and the numeric
                        // sums are written as returned.
                        ApplicationHelper.append(builder, ""
                                + "<tr><td>" + rsTmp.getString("ServiceID") + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rsTmp.getString("Service")) + "</td>"
                                + "<td>" + ApplicationHelper.toStringOrEmpty(rsTmp.getNumber("SumQty")) + "</td>"
                                + ((user.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) ? ("<td>" + ApplicationHelper.toStringOrEmpty(rsTmp.getNumber("SumDiscount")) + "</td>") : "")
                                + "<td>" + ApplicationHelper.toStringOrEmpty(rsTmp.getNumber("SumAmount")) + "</td>"
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        // SumQty is formatted to two decimals, while SumDiscount and SumAmount are
                        // written through toStringOrEmpty. The service name is XML-escaped because
                        // it sits inside an attribute.
                        ApplicationHelper.append(builder, ""
                                + "<Result SN=\"" + count + "\" "
                                + "ServiceID=\"" + rsTmp.getString("ServiceID") + "\" "
                                + "Service=\"" + ApplicationHelper.escapeXml(rsTmp.getString("Service")) + "\" "
                                + "SumQty=\"" + (ApplicationHelper.formatDecimal(rsTmp.getNumber("SumQty"),2)) + "\" "
                                + "SumDiscount=\"" + ApplicationHelper.toStringOrEmpty(rsTmp.getDouble("SumDiscount")) + "\" "
                                + "SumAmount=\"" + ApplicationHelper.toStringOrEmpty(rsTmp.getNumber("SumAmount")) + "\" "
                                + "/>\t");
                    }
                }
                // The result is closed once every row has been read, before the footer is written.
                rsTmp.closeQuietly();
                if (rpMode == 1) {
                    // colspan=2 spans the ID and name columns so the totals line up under Qty,
                    // Discount and Amount.
                    ApplicationHelper.append(builder, "</tbody>"
                            + "<tfoot>"
                            + "<tr><th colspan=2>" + ApplicationHelper.translate(user, "Totals") + ": </th>"
                            + "<th  >" + ApplicationHelper.toStringOrEmpty(currencyTotals.get(1)) + "</th>"
                            + ((user.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) ? ("<th>" + ApplicationHelper.toStringOrEmpty(currencyTotals.get(2)) + "</th>") : "")
                            + "<th>" + ApplicationHelper.toStringOrEmpty(currencyTotals.get(3)) + "</th>"
                            + "</tr>"
                            + "</tfoot>"
                            + "</table>"
                            + "</div>");
                    // count is cast to double to fit toStringOrEmpty, then shown as a
                    // total-records header below the table.
                    ApplicationHelper.append(builder, ApplicationHelper.buildTotalsHeader(user, ApplicationHelper.translate(user, "Total") + " " + ApplicationHelper.translate(user, "Records"), ApplicationHelper.toStringOrEmpty((double) count)));
                }
                if (rpMode == 2) {
                    // The record count is written as a Totals element with an empty Currency
                    // attribute.
                    ApplicationHelper.append(builder, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.toStringOrEmpty((double) count) + "\"/>");
                }
                if (rpMode == 2) {
                    ApplicationHelper.append(builder, "</data>");
                }
                break;
            case 4:
            case 5:
                //These output modes produce no content here
                break;
        }

        // Runs for every mode, including the form and the empty modes, wrapping whatever the
        // builder holds with a title built from the service label.
        ApplicationHelper.renderPage(request, response, connection, user, ApplicationHelper.translate(user, "Rendered") + " " + user.getServiceLabel() + "s " + ApplicationHelper.translate(user, "Summary"), builder, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same string used as the servlet name.
        return "Sales_InvoiceViewItems_Summary";
    }

}
