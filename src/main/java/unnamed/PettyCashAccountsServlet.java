/*
 * Serves the petty cash accounts listing in one of three forms, chosen by the integer request
 * parameter rpMode: a filter form (0 or any unlisted value), an HTML table (1) or an XML document
 * (2). For the listing modes, renderPage gathers the optional filters into a map and asks
 * SqlBuilder for the query body. It puts the paged select columns in front, runs the query and
 * appends each row to one StringBuilder. That builder and the mode are then handed to
 * ApplicationHelper.renderPage, which produces the response. Free-text columns pass through
 * escapeMarkup before they enter the markup.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PettyCashViewAccounts", urlPatterns = {"/Fin_PettyCashViewAccounts","/Fin_PettyCashViewAccounts.jsp"})
public class PettyCashAccountsServlet extends ApplicationServlet {

    /**
     * Builds the filter form, the HTML table or the XML data of the petty cash
     * accounts, depending on <code>rpMode</code>.
     *
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
        // Both access checks run before any parameter is read, so the query is built only after
        // they have been called; the string code and the flag of the second check are passed
        // through as given.
        ApplicationHelper.checkAccess(request, response, session, conn);
        ApplicationHelper.checkAccess(request, session, conn, "501", true);
        String pageName = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // The value chosen here selects the branch below; cases 4 and 5 add nothing to sb, so
        // their page is rendered with an empty body.
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String locID = ApplicationHelper.getDefaultLocationId(request, session, conn);
                // Each filter is read only when its raw parameter is present, and otherwise falls
                // back to "", which the isSet checks below then keep out of the match map.
                String ID = (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "ID"))) ? ApplicationHelper.getParameter(request, "ID") : "";
                String deptID = (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "DeptID"))) ? ApplicationHelper.getParameter(request, "DeptID") : "";
                String firstName = (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "FirstName"))) ? ApplicationHelper.getParameter(request, "FirstName") : "";
                String lastName = (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "LastName"))) ? ApplicationHelper.getParameter(request, "LastName") : "";
                // The keys of this map are the filter names that SqlBuilder.pettyCashAccountsSql
                // receives; a key is added only when its value is set, so a missing filter never
                // reaches the builder.
                Map<String, Object> match = new HashMap<>();
                if (ApplicationHelper.isSet(ID)) {
                    match.put("UID", ID);
                }
                if (ApplicationHelper.isSet(locID)) {
                    match.put("LocationID", locID);
                }
                // The session's own location list is added next to the single default location, so
                // both can reach the SQL builder in the same request.
                if (ApplicationHelper.isSet(session.locationIds)) {
                    match.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.isSet(deptID)) {
                    match.put("DeptID", deptID);
                }
                if (ApplicationHelper.isSet(firstName)) {
                    match.put("FirstName", firstName);
                }
                if (ApplicationHelper.isSet(lastName)) {
                    match.put("LastName", lastName);
                }
                // createPaging supplies both the column list and the limit clause; the same
                // queryParts goes to the page navigation helpers later, so the navigation
                // describes the page that was actually fetched.
                QueryParts queryParts = ApplicationHelper.createPaging(request, session);
                String query = "SELECT " + queryParts.selectColumns() + SqlBuilder.pettyCashAccountsSql(match);
                // The full select plus the limit clause; this one string is both executed here and
                // passed to pageNavXml and pageNavHtml.
                String countQ = query + " " + queryParts.limitClause;
                QueryResult rs = conn.executeQuery(countQ);
                // Counts rows as they are read from the limited query: the value becomes each XML
                // row's SN and, after the loop, the total record figure, so it reflects the rows
                // of this page.
                int count = 0;
                if (rpMode == 1) {
                    // The header cells must line up with the cells written for each row; the
                    // location column uses the same location-mode test as the row, so both appear
                    // or neither does.
                    ApplicationHelper.appendOutput(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th st=\"1\">" + ApplicationHelper.localize(session, session.getUserLabel()) + "-ID" + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.localize(session, "Name") + "</th>"
                            + "<th st=\"3\">" + ApplicationHelper.localize(session, "Last Transaction Date") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.localize(session, "Current Balance") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.localize(session, session.getDeptLabel()) + "</th>"
                            + ((session.getLocationMode() == 1) ? "<th st=\"0\">" + ApplicationHelper.localize(session, session.getLocationLabel()) + "</th>" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");  //table data
                }
                if (rpMode == 2) {
                    // Opens the <data> root with the page navigation and the location mode; the
                    // root stays open until the totals are written after the loop.
                    ApplicationHelper.appendOutput(sb, "<data>" + ApplicationHelper.pageNavXml(session, conn, queryParts, countQ)
                            + "<MO>" + session.getLocationMode() + "</MO>");
                }
                int canViewDetails = 0;
                // Evaluated once before the loop so every row uses the same flag: in HTML it
                // decides whether the details link is drawn, in XML it is sent as the
                // CanViewDetails attribute.
                canViewDetails = (session.hasAccess(24)) ? 1 : 0;
                while (rs.next()) {
                    count++;
                    if (rpMode == 1) {
                        // One table row: the user id cell always carries the ledger link and
                        // carries the details link only when canViewDetails is 1, and the name,
                        // department and location columns pass through escapeMarkup.
                        ApplicationHelper.appendOutput(sb, "<tr>"
                                + "<td>" + rs.getString("UserID")
                                + ""
                                + "    <a href=\"Fin_PettyCashLedger.jsp?_durl=1&ID=" + rs.getString("UserID") + "\""
                                + " title=\"View Petty Cash Ledger for " + session.getUserLabel() + " with ID:" + rs.getString("UserID") + "\""
                                + "><i class=\"taskicon fa fa-book\"/></a>"
                                + ((canViewDetails == 1) ? "<a href=\"Admin_UserDetails.jsp?_durl=1&ID=" + rs.getString("UserID") + "\""
                                        + " title=\"Details of  " + session.getUserLabel() + " with ID:" + rs.getString("UserID") + "\""
                                        + "><i class=\"taskicon fa fa-info-circle\"/></a>" : "")
                                + "\t\t\t\t"
                                + "</td>"
                                + "\t\t\t\t<td>" + escapeMarkup(rs.getString("FullName")) + "</td>"
                                + "\t\t\t\t<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("LastTransDate")) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(rs.getDouble("CurrentBal"), session.getCurrencyCode()) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("Depts")) + "</td>"
                                + ((session.getLocationMode() == 1) ? "<td>" + escapeMarkup(rs.getString("OfficeLocation")) + "</td>" : "")
                                + "\t\t\t\t"
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        // Unlike the HTML cell, the XML balance uses formatDecimal with two places
                        // and sends the currency code as its own attribute; the first row read
                        // gets SN="1", the second SN="2".
                        ApplicationHelper.appendOutput(sb, "<Result SN=\"" + count + "\" "
                                + "ID=\"" + rs.getString("UserID") + "\" "
                                + "Location=\"" + escapeMarkup(rs.getString("OfficeLocation")) + "\" "
                                + "Dept=\"" + escapeMarkup(rs.getString("Depts")) + "\" "
                                + "FullName=\"" + escapeMarkup(rs.getString("FullName")) + "\" "
                                + "LastTransDate=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("LastTransDate")) + "\" "
                                + "CurrentBal=\"" + ApplicationHelper.formatDecimal(rs.getDouble("CurrentBal"), 2) + "\" "
                                + "Currency=\"" + session.getCurrencyCode() + "\" "
                                + "CanViewDetails=\"" + canViewDetails + "\" "
                                + "/>\t");
                    }
                }
                // The table is closed before the navigation and the totals header are appended, so
                // both render below the table.
                if (rpMode == 1) {
                    ApplicationHelper.appendOutput(sb, "</tbody></table></div>");
                    ApplicationHelper.appendOutput(sb, ApplicationHelper.pageNavHtml(session, conn, queryParts, countQ));
                    ApplicationHelper.appendOutput(sb, ApplicationHelper.buildTotalsHeader(session, queryParts,
                            ApplicationHelper.localize(session, "Total") + " " + ApplicationHelper.localize(session, "Records"),
                            ApplicationHelper.formatNumber(count)));
                }
                if (rpMode == 2) {
                    ApplicationHelper.appendOutput(sb, "<Totals TotalUsers=\"" + ApplicationHelper.formatNumber(count) + "\"/>"
                            + "</data>");
                }
                // Closed only after all rows have been turned into output, since the loop reads
                // from it to the end.
                rs.close();
                break;
            case 4:
            case 5:
                break;
            case 0:
            default:
                // Filter form: header, user picker, location and department pickers, name fields
                // and footer; any value already in the request is written back into its field, so
                // a repeated search keeps the earlier input.
                ApplicationHelper.writeFilterHeader(sb, session, pageName, new String[]{});
                ApplicationHelper.writeUserPicker(sb, session, "userpicker", "ID", (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "ID"))) ? ApplicationHelper.getParameter(request, "ID") : "", ApplicationHelper.localize(session, session.getUserLabel()) + "-ID", new String[]{});
                ApplicationHelper.appendLocationPicker(sb, session);
                ApplicationHelper.appendDepartmentPicker(sb, session);
                ApplicationHelper.appendTextFilter(sb, session, "FirstName", (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "FirstName"))) ? ApplicationHelper.getParameter(request, "FirstName") : "", ApplicationHelper.localize(session, "First Name"));
                ApplicationHelper.appendTextFilter(sb, session, "LastName", (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "LastName"))) ? ApplicationHelper.getParameter(request, "LastName") : "", ApplicationHelper.localize(session, "Last Name"));
                ApplicationHelper.appendSearchFooter(sb, session, pageName);
                break;
        }
        // Runs for every mode, including 4 and 5, passing the page title and rpMode so the helper
        // can decide how sb is wrapped.
        ApplicationHelper.renderPage(request, response, conn, session,  ApplicationHelper.localize(session, "View Petty Cash Accounts/Ledgers"), sb, rpMode);
    }

    // Replaces the five markup characters so the text fits in element content and in single- or
    // double-quoted attributes. Input is processed one char at a time, so an existing "&amp;"
    // becomes "&amp;amp;" and is never left alone. Example: O'Neil & Co becomes O&#39;Neil &amp;
    // Co. Null comes back as null, and string concatenation prints it as "null".
    private static String escapeMarkup(String s) {
        if (s == null) {
            return null;
        }
        // Sized to the input length, and the builder grows as entities make the output longer.
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Matches the servlet name given in the @WebServlet annotation.
        return "Fin_PettyCashViewAccounts";
    }
}
