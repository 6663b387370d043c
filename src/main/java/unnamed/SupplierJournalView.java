/*
 * Lists supplier journal entries in a format chosen by the rpMode parameter. Modes 1 to 3 build a
 * filter map from request parameters and run the query from SqlBuilder.supplierJournalQuery with
 * paging from createPaging. They add each row's amount to per-currency totals. Mode 1 writes an
 * HTML table with print and revert links, and mode 2 writes the same rows as XML attributes. Mode
 * 3 runs the query and totals but appends nothing. Modes 4 and 5 append nothing, and any other
 * value writes the filter form instead. Every path ends in sendPage, which receives the buffer
 * together with rpMode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_JournalView", urlPatterns = { "/Supp_JournalView", "/Supp_JournalView.jsp" })
public class SupplierJournalView extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession userSession) {
        int rpMode;
        String jsPageName;
        ApplicationHelper.checkSession(request, response, userSession, db);
        ApplicationHelper.checkAccess(request, userSession, db, "110", true);
        jsPageName = ApplicationHelper.getScriptName(request);
        StringBuilder posString = new StringBuilder();
        String gtotalLabel = "";

        // Values 1 to 5 select a branch below; any other value shows the filter form.
        rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1: 
            case 2: 
            case 3: {
                String startDate = ApplicationHelper.getStartDate(request, userSession);
                String endDate = ApplicationHelper.getStopDate(request, userSession);
                String location = ApplicationHelper.getDefaultLocationId(request, userSession, db);
                int currencyMode = ApplicationHelper.getCurrencyOption(request);
                ApplicationHelper.getExtraColumns(currencyMode);
                String valueDate = "";
                String storeNo = "";
                String customerNo = "";
                String amount = "";
                String itemID = "";
                String total = "";
                String itemName = "";
                // Each parameter is read only when present and is "" otherwise. The local names do
                // not match what they hold: orderID holds SupplierID, transactionId holds
                // Currency, description holds Amount, and reference holds Remarks.
                String objectID = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "ID")) ? ApplicationHelper.getRequestValue(request, "ID") : "";
                String orderID = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "SupplierID")) ? ApplicationHelper.getRequestValue(request, "SupplierID") : "";
                String transactionId = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Currency")) ? ApplicationHelper.getRequestValue(request, "Currency") : "";
                String description = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Amount")) ? ApplicationHelper.getRequestValue(request, "Amount") : "";
                String reference = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Remarks")) ? ApplicationHelper.getRequestValue(request, "Remarks") : "";
                String transactionType = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Type")) ? ApplicationHelper.getRequestValue(request, "Type") : "";
                String issuedby = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Issuedby")) ? ApplicationHelper.getRequestValue(request, "Issuedby") : "";
                // Only non-empty values are put into the map, so an absent parameter leaves its
                // key out entirely. Keys are column names plus LocationIDs, startDate and
                // stopDate.
                Map<String, String> filters = new HashMap<>();
                if (ApplicationHelper.hasText(objectID)) {
                    filters.put("ID", objectID);
                }
                if (ApplicationHelper.hasText(orderID)) {
                    filters.put("SupplierID", orderID);
                }
                if (ApplicationHelper.hasText(location)) {
                    filters.put("LocationID", location);
                }
                if (ApplicationHelper.hasText(userSession.locationIds)) {
                    filters.put("LocationIDs", userSession.locationIds);
                }
                if (ApplicationHelper.hasText(description)) {
                    filters.put("Amount", description);
                }
                if (ApplicationHelper.hasText(issuedby)) {
                    filters.put("Issuedby", issuedby);
                }
                if (ApplicationHelper.hasText(transactionType)) {
                    filters.put("Type", transactionType);
                }
                if (ApplicationHelper.hasText(reference)) {
                    filters.put("Remarks", reference);
                }
                if (ApplicationHelper.hasText(transactionId)) {
                    filters.put("Currency", transactionId + "");
                }
                if (ApplicationHelper.hasText(startDate)) {
                    filters.put("startDate", startDate);
                }
                if (ApplicationHelper.hasText(endDate)) {
                    filters.put("stopDate", endDate);
                }
                // The paging object supplies a prefix placed right after SELECT and an ORDER
                // clause appended at the end. allsql is also handed to the page navigation
                // builders.
                QueryParts qp = ApplicationHelper.createPaging(request, userSession);
                // The JournalRevertionLimit setting is passed through to the query builder
                // together with the filters.
                String sql = "SELECT " + qp.selectPrefix() + SqlBuilder.supplierJournalQuery(userSession.getSetting("JournalRevertionLimit"), filters);
                String allsql = sql + " " + qp.orderClause;
                QueryResult rs = db.executeQuery(allsql);
                int count2 = 0;
                int cls = 0;
                // Permission 202 decides whether revert links can appear at all. _allow mirrors it
                // for the XML header flag.
                boolean canRevert = userSession.hasPermission(202);
                boolean _allow = false;
                if (canRevert) {
                    _allow = true;
                }
                if (rpMode == 1) {
                    // The header has eight columns, plus a location column when multi-location
                    // mode is 1. Each row in the loop adds the same location cell under the same
                    // condition, so the column counts stay aligned.
                    ApplicationHelper.appendHtml(posString, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(userSession, "Date/Time") + "</th>" + "<th st=\"2\">" + ApplicationHelper.translate(userSession, userSession.getSupplierLabel()) + "</th>" + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(userSession, "Date") + "</th>" + "<th st=\"1\">" + ApplicationHelper.translate(userSession, "Type") + "</th>" + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(userSession, "Amount") + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(userSession, "Remarks") + "</th>  " + "<th st=\"5\">" + ApplicationHelper.translate(userSession, "Issued by") + "</th>  " + "    " + (userSession.getMultiLocationMode() == 1 ? "<th  st=\"1\" >" + ApplicationHelper.translate(userSession, userSession.getLocationLabel()) + "</th> " : "") + "</tr>" + "</thead>" + "<tbody>");
                }
                if (rpMode == 2) {
                    // This opens the <data> root, which is closed after the totals. The root
                    // carries page navigation, the revert flag and the multi-location mode.
                    ApplicationHelper.appendHtml(posString, "<data>" + ApplicationHelper.pageNavXml(userSession, db, qp, allsql) + "<SupplierLabel1>" + ApplicationHelper.translate(userSession, "Supp") + "</SupplierLabel1>" + "<SupplierLabel>" + ApplicationHelper.translate(userSession, "Supplier") + "</SupplierLabel>" + "<CanRevertTransactions>" + (_allow ? 1 : 0) + "</CanRevertTransactions>" + "<MO>" + userSession.getMultiLocationMode() + "</MO>");
                }
                // Totals are keyed by currency ID. In currency mode 1 every row uses key 0, so
                // there is a single converted total.
                Map<Integer, CurrencyTotals> totalsList = new HashMap<>();
                while (rs.next()) {
                    // count2 numbers rows from 1; it becomes the XML SN attribute and the total
                    // record count.
                    cls = cls == 1 ? 0 : 1;
                    ++count2;
                    boolean modifiable = false;
                    // A row can be reverted only if the user holds the permission, the row's
                    // LocationID equals the session location or the access level is 1, and
                    // Editable is 1. For example, a user at location 3 with access level 2 cannot
                    // revert an editable row from location 5.
                    boolean canRevertTransaction = canRevert && (rs.getInt("LocationID") == userSession.getLocationId() || userSession.getAccessLevel() == 1) && rs.getInt("Editable") == 1;
                    float toggleRate = 1.0f;
                    int currId = 0;
                    // mode 1 converts every row by its rate, otherwise totals are kept per currency
                    switch (currencyMode) {
                        // In mode 1, an Amount of 100 with a ToGCRate of 0.5 adds 50 to bucket 0.
                        // Otherwise the rate stays 1 and the row is bucketed by its Currency.
                        case 1: {
                            toggleRate = rs.getFloatValue("ToGCRate");
                            break;
                        }
                        default: {
                            currId = rs.getInt("Currency");
                        }
                    }
                    // A currency's bucket is created the first time a row in that currency
                    // appears.
                    CurrencyTotals dettotals = totalsList.get(currId);
                    if (dettotals == null) {
                        dettotals = new CurrencyTotals(currId);
                        totalsList.put(currId, dettotals);
                    }
                    // Amounts accumulate in slot 2, which is read back with getTotal(2) when the
                    // totals are written.
                    dettotals.add(2, rs.getDoubleValue("Amount") * toggleRate);
                    if (rpMode == 1) {
                        // The print link opens this journal in Supp_JournalPrinter. The cancel
                        // link to Supp_TransRevert6 appears only when canRevertTransaction is
                        // true. The amount is scaled by toggleRate and shown with the symbol of
                        // currId, which is 0 in currency mode 1.
                        ApplicationHelper.appendHtml(posString, "<tr><td>" + rs.getString("ID") + "              \t <a onclick=\"loadPrintPop('Supp_JournalPrinter.jsp?_durl=1&ID=" + rs.getString("ID") + "','Print " + userSession.getJournalLabel() + " with ID:" + rs.getString("ID") + "')\" title=\"Print " + userSession.getJournalLabel() + " with ID:" + rs.getString("ID") + "\">" + "<i class=\"taskicon fa fa-print\"  />" + "</a>" + (canRevertTransaction ? "                     <a href=\"Supp_TransRevert6.jsp?t=1&ID=" + rs.getString("ID") + "\" title=\"Cancel this " + userSession.getJournalLabel() + "\">" + "                      <i class=\"taskicon red fa fa-times \"  />" + "                     </a>" : "") + "</td>" + "\t\t<td>" + ApplicationHelper.formatDateTime(userSession.dateFormat, userSession.getTimeFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>" + "<td>" + "<a  href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\"Details of " + userSession.getSupplierLabel() + " with ID:" + rs.getString("SupplierID") + "\">" + "" + rs.getString("SupplierID") + " : " + rs.getString("SupplierName") + "</a>" + "</td>" + "<td>" + ApplicationHelper.formatDate(userSession.dateFormat, userSession.getTimeFormat(), rs.getString("Date"), rs.getString("DateTime_")) + "</td>" + "<td>" + (rs.getInt("Type") == 0 ? "DEBIT" : "CREDIT") + "</td>" + "\t\t<td>" + ApplicationHelper.formatMoney(rs.getDoubleValue("Amount") * toggleRate, userSession.getCurrencySymbol(currId)) + "</td>" + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Remarks")) + "</td>" + "<td>" + rs.getString("Issuedby") + " : " + userSession.getUserName(rs.getInt("Issuedby")) + "</td>" + (userSession.getMultiLocationMode() == 1 ? "<td>" + rs.getString("LocationID") + " : " + rs.getString("OfficeLocation") + "</td>" : "") + "</tr>");
                    }
                    if (rpMode == 2) {
                        // Unlike the HTML row, Type is written as its raw stored value. LocationID
                        // is included whatever the multi-location mode. Remarks are escaped with
                        // escapeXml.
                        ApplicationHelper.appendHtml(posString, "<Result SN=\"" + count2 + "\" " + "ID=\"" + rs.getString("ID") + "\" " + "Date=\"" + ApplicationHelper.formatDate(userSession.dateFormat, userSession.getTimeFormat(), rs.getString("Date"), rs.getString("DateTime_")) + "\" " + "DateTime=\"" + ApplicationHelper.formatDateTime(userSession.dateFormat, userSession.getTimeFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" " + "SupplierID=\"" + rs.getString("SupplierID") + "\" " + "SupplierName=\"" + rs.getString("SupplierName") + "\" " + "Type=\"" + rs.getString("Type") + "\" " + "CanRevert=\"" + (canRevertTransaction ? 1 : 0) + "\" " + "Currency=\"" + userSession.getCurrencySymbol(currId) + "\" " + "Amount=\"" + ApplicationHelper.formatDecimal(rs.getDoubleValue("Amount") * toggleRate, 2) + "\" " + "Remarks=\"" + ApplicationHelper.escapeXml(rs.getString("Remarks")) + "\" " + "Issuedby=\"" + rs.getString("Issuedby") + " : " + userSession.getUserName(rs.getInt("Issuedby")) + "\" " + "LocationID=\"" + rs.getString("LocationID") + " : " + rs.getString("OfficeLocation") + "\" " + "/>\t");
                    }
                }
                // The result is released before the footer, because the totals come from
                // totalsList rather than from the rows.
                rs.release();
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(posString, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(posString, ApplicationHelper.pageNavHtml(userSession, db, qp, allsql));
                    // count2 is the number of rows read in the loop above.
                    ApplicationHelper.appendHtml(posString, ApplicationHelper.buildTotalsHeader(userSession, qp, ApplicationHelper.translate(userSession, "Total") + " " + ApplicationHelper.translate(userSession, "Records"), ApplicationHelper.formatCount(count2)));
                }
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(posString, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatCount(count2) + "\"/>");
                }
                // A HashMap gives no fixed iteration order, so when there are several currencies
                // their total lines can appear in any order.
                totalsList.forEach((key, totals) -> {
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(posString, ApplicationHelper.buildTotalLine(userSession, ApplicationHelper.translate(userSession, "Total"), ApplicationHelper.formatMoney(totals.getTotal(2), userSession.getCurrencySymbol(totals.getCurrencyId()))));
                    }
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(posString, "<Totals    Name=\"Total\"  Currency=\"" + userSession.getCurrencySymbol(totals.getCurrencyId()) + " \"" + " Value=\"" + ApplicationHelper.formatDecimal(totals.getTotal(2), 2) + "\"/> \n");
                    }
                    totals.close();
                    totals = null;
                });
                // The map is emptied after each bucket has been closed in the loop above.
                totalsList.clear();
                totalsList = null;
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(posString, "</data>");
                }
                break;
            }
            // Modes 4 and 5 leave posString empty, but sendPage is still called below.
            case 4: 
            case 5: {
                break;
            }
            default: {
                // The filter form prefills each field from the current request when that parameter
                // is present.
                ApplicationHelper.writeFilterBox(posString, userSession, jsPageName, new String[0]);
                ApplicationHelper.writeDateRange(posString, userSession);
                ApplicationHelper.writeCurrencySelect(posString, userSession, ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Currency")) ? ApplicationHelper.getRequestValue(request, "Currency") : "");
                ApplicationHelper.writeLocationFilter(posString, userSession);
                ApplicationHelper.writeTextFilter(posString, userSession, "ID", ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "ID")) ? ApplicationHelper.getRequestValue(request, "ID") : "", ApplicationHelper.translate(userSession, "ID"));
                ApplicationHelper.writePicker(posString, userSession, "userpicker", "Issuedby", ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Issuedby")) ? ApplicationHelper.getRequestValue(request, "Issuedby") : "", ApplicationHelper.translate(userSession, "Issuedby"), new String[0]);
                ApplicationHelper.writePicker(posString, userSession, "supplierpicker", "SupplierID", ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "SupplierID")) ? ApplicationHelper.getRequestValue(request, "SupplierID") : "", ApplicationHelper.translate(userSession, userSession.getSupplierLabel()), new String[0]);
                ApplicationHelper.writeTextFilter(posString, userSession, "Remarks", ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Remarks")) ? ApplicationHelper.getRequestValue(request, "Remarks") : "", ApplicationHelper.translate(userSession, "Remarks"));
                ApplicationHelper.writeTextFilter(posString, userSession, "Amount", ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Amount")) ? ApplicationHelper.getRequestValue(request, "Amount") : "", ApplicationHelper.translate(userSession, "Amount"));
                // Option values 0 and 1 match the mapping used for rows, where 0 shows DEBIT and
                // any other value shows CREDIT.
                ApplicationHelper.writeSelectFilter(posString, userSession, ApplicationHelper.translate(userSession, "Type"), "<select class=\"form-control\" name=\"Type\"><option value=\"\">" + ApplicationHelper.translate(userSession, "Select") + "</option>" + "<option value=\"0\" " + (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Type")) && ApplicationHelper.matchesValue(ApplicationHelper.getRequestValue(request, "Type"), "0") ? " selected=\" selected\"" : "") + " >" + ApplicationHelper.translate(userSession, "DEBIT") + "</option>" + "<option value=\"1\"  " + (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Type")) && ApplicationHelper.matchesValue(ApplicationHelper.getRequestValue(request, "Type"), "1") ? " selected=\" selected\"" : "") + " >" + ApplicationHelper.translate(userSession, "CREDIT") + "</option>" + "</select>");
                ApplicationHelper.writeFilterScript(posString, userSession, jsPageName);
            }
        }
        // Only "View" is translated; the supplier and journal labels are used as they are, with
        // "s" appended. rpMode is passed so sendPage can handle each mode.
        ApplicationHelper.sendPage(request, response, db, userSession, ApplicationHelper.translate(userSession, "View") + " " + userSession.getSupplierLabel() + " " + userSession.getJournalLabel() + "s", posString, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Supp_JournalView";
    }
}
