/*
 * Serves a user-picker popup. With no recognised mode it writes a search form. With rpMode 1 or 2
 * it reads the submitted filters into a map, runs one paged query built from
 * SqlBuilder.userListQuery, and writes the matching users as an HTML table (mode 1) or as XML
 * (mode 2). Every branch leaves its text in a single StringBuilder, which goes to
 * ApplicationHelper.renderPage together with rpMode at the end. Database values pass through
 * escapeMarkup before they are placed in markup.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map here, so links using either name reach this servlet.
 */
@WebServlet(name = "Admin_UserpopJS", urlPatterns = {"/Admin_UserpopJS", "/Admin_UserpopJS.jsp"})
public class AdminUserPopServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConn,
                           UserSession session) {

        // The access check runs before any parameter is read or any query is built, so nothing is
        // produced ahead of it.
        ApplicationHelper.checkAccess(request, response, session, dbConn); //Check access
        String pageTitle;
        String scriptName = ApplicationHelper.getScriptName(request);

        String executionError = "";
        StringBuilder builder = new StringBuilder();
        // rpMode chooses the output. 1 gives the HTML table, 2 gives XML, 3 runs the query and
        // counts rows without writing them, and 4 or 5 write nothing. Any other value falls to the
        // default and shows the search form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            // A default label matches only values that no case label lists, even though it is
            // written first.
            default: {

                // This overrides the name read from the request, so the picker always posts to
                // Admin_UserpopJS.jsp whichever URL pattern was used.
                scriptName = "Admin_UserpopJS.jsp";
                // The name "userpicker" must match the pU.userpicker call in each result row. If
                // one is renamed without the other, clicking a row no longer reaches this picker.
                ApplicationHelper.writePopupPicker(builder, session, "userpicker", "userpop", scriptName);
                //Display the Form
                ApplicationHelper.writeFormField(builder, session, "ID", ApplicationHelper.translate(session,"User-ID"));
                // The "21" passed here is the same value that getLocationId receives when results
                // are read, so the form and the query stay in step.
                ApplicationHelper.writeLocationPicker(builder, session, "21");
                ApplicationHelper.writeDeptPicker(builder, session);
                ApplicationHelper.writeLevelPicker(builder, session);
                ApplicationHelper.writeFormField(builder, session, "FirstName", ApplicationHelper.translate(session,"First Name"));
                ApplicationHelper.writeFormField(builder, session, "LastName", ApplicationHelper.translate(session,"Last Name"));
                ApplicationHelper.writeFormField(builder, session, "MobileNumber", ApplicationHelper.translate(session,"Mobile Number"));
                ApplicationHelper.writeFormEnd(builder, session);
                //Display Form End
                break;
            }
            case 1:
            case 2:
            case 3:
                //Generate Result-Set


                String id = "";
                String deptid = "";
                String lastname = "";
                String firstname = "";
                String mnumber = "";
                String loclevel = "";
                // The location is resolved through the helper rather than read as a raw parameter.
                // It is filled even when the other fields are blank.
                String locationID = ApplicationHelper.getLocationId(request, session, dbConn, "21");
                // Each field is taken only when its raw parameter is non-empty, and it is then
                // re-read trimmed. A blank field keeps "" and is skipped when the map is built.
                if (ApplicationHelper.isNonEmptyParam(ApplicationHelper.getRequestParam(request, "ID")))
                    id = ApplicationHelper.getRequestParamTrimmed(request, "ID");
                if (ApplicationHelper.isNonEmptyParam(ApplicationHelper.getRequestParam(request, "DeptID")))
                    deptid = ApplicationHelper.getRequestParamTrimmed(request, "DeptID");
                if (ApplicationHelper.isNonEmptyParam(ApplicationHelper.getRequestParam(request, "Level")))
                    loclevel = ApplicationHelper.getRequestParamTrimmed(request, "Level");
                if (ApplicationHelper.isNonEmptyParam(ApplicationHelper.getRequestParam(request, "MobileNumber")))
                    mnumber = ApplicationHelper.getRequestParamTrimmed(request, "MobileNumber");
                if (ApplicationHelper.isNonEmptyParam(ApplicationHelper.getRequestParam(request, "FirstName")))
                    firstname = ApplicationHelper.getRequestParamTrimmed(request, "FirstName");
                if (ApplicationHelper.isNonEmptyParam(ApplicationHelper.getRequestParam(request, "LastName")))
                    lastname = ApplicationHelper.getRequestParamTrimmed(request, "LastName");

                // Search filters for the WHERE clause
                Map<String, String> map1 = new HashMap<>();
                // Only non-empty values become keys, so a blank form adds no form filters. The
                // keys are the names userListQuery reads: the ID field is stored as "UID", not
                // "ID".
                if (ApplicationHelper.isNonEmpty(id))
                    map1.put("UID", id);
                if (ApplicationHelper.isNonEmpty(deptid))
                    map1.put("DeptID", deptid);
                if (ApplicationHelper.isNonEmpty(loclevel))
                    map1.put("Level", loclevel);
                if (ApplicationHelper.isNonEmpty(locationID))
                    map1.put("LocationID", locationID);
                // The session's location list is added whenever it is non-empty, alongside any
                // single location chosen in the form.
                if (ApplicationHelper.isNonEmpty(session.locationIds))
                    map1.put("LocationIDs", session.locationIds);
                if (ApplicationHelper.isNonEmpty(mnumber))
                    map1.put("MobileNumber", mnumber);
                if (ApplicationHelper.isNonEmpty(firstname))
                    map1.put("FirstName", firstname);
                if (ApplicationHelper.isNonEmpty(lastname))
                    map1.put("LastName", lastname);

                // The one report object supplies both the select fields and the limit clause. It
                // is later passed again to page navigation and to the totals header.
                QueryParts report = ApplicationHelper.createPaging(request, session);

                // The query is "SELECT", then the paging fields, then the text userListQuery
                // returns for the filter map. Ordering by UID keeps page boundaries the same from
                // one request to the next.
                String sql = "SELECT " + report.getSelectFields() + SqlBuilder.userListQuery(map1);
                sql += " order by `UID` asc ";
                // The limit goes after ORDER BY. finalQuery, which includes the limit, is what the
                // navigation helpers receive.
                String finalQuery = sql + " " + report.limitClause;

                QueryResult rs = dbConn.executeQuery(finalQuery);

                // tcnt counts only the rows of this page, because the query carries the limit. For
                // example, a page showing 20 of 55 matches ends with tcnt at 20.
                int tcnt = 0;
                // The header is written before the loop so that the rows fall inside tbody. The
                // location column appears only under display mode 1, the same test each row uses.
                if (rpMode == 1) {

                    ApplicationHelper.appendOutput(builder, "<div  class=\"scrolldiv table-responsive\">" +
                            "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"1\">ID</th><th  st=\"0\">" + ApplicationHelper.translate(session,session.getDeptLabel())
                            + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session,"Designation") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session,"Name") + "</th>"
                            + " "
                            + ((session.getLocationDisplayMode() == 1) ? "<th st=\"0\">" + ApplicationHelper.translate(session,session.getLocationLabel()) + "</th>" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                } else if (rpMode == 2) {
                    // The XML root starts with the navigation block and an MO element holding the
                    // location display mode.
                    ApplicationHelper.appendOutput(builder, "<data>" + ApplicationHelper.pageNavXml(session, dbConn, report, finalQuery)
                            + "<MO>" + session.getLocationDisplayMode() + "</MO>");

                }

                // Every row is counted. Only modes 1 and 2 write it.
                while (rs.next()) {
                    tcnt++;

                    if (rpMode == 1) {

                        // Clicking a row passes the row element to the picker, and the first cell
                        // holds the UID. The name cell joins Title, LastName and FirstName in that
                        // order.
                        ApplicationHelper.appendOutput(builder, "<tr onclick=\"pU.userpicker.setSelectedValue_Hide(this)\" class=\"link\">"
                                + "<td>" + escapeMarkup(rs.getString("UID")) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("Depts")) + "</td>"

                                + "<td>" + escapeMarkup(rs.getString("Designation")) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("Title")) + " " + escapeMarkup(rs.getString("LastName")) + " " + escapeMarkup(rs.getString("FirstName")) + "</td>"
                                + (session.getLocationDisplayMode() == 1 ? ("<td>" + escapeMarkup(rs.getString("OfficeLocation")) + "</td>") : "")
                                + "</tr>");
                    }
                    if (rpMode == 2) {

                        // SN is the row's 1-based position on this page, taken from tcnt after the
                        // increment.
                        ApplicationHelper.appendOutput(builder, "<Result SN=\"" + tcnt + "\" "
                                + "ID=\"" + escapeMarkup(rs.getString("UID")) + "\" "
                                + "OfficeLocation=\"" + escapeMarkup(rs.getString("OfficeLocation")) + "\" "
                                + "Depts=\"" + escapeMarkup(rs.getString("Depts")) + "\" "

                                + "Designation=\"" + escapeMarkup(rs.getString("Designation")) + "\" "
                                + "Name=\"" + escapeMarkup(rs.getString("Title")) + " " + escapeMarkup(rs.getString("LastName")) + " " + escapeMarkup(rs.getString("FirstName")) + "\" "
                                + " \t\t\t\t/>\t");
                    }
                }

                // Navigation and the totals line follow the closed table. Both use the same report
                // and finalQuery as the header.
                if (rpMode == 1) {
                    ApplicationHelper.appendOutput(builder, ""
                            + "</tbody>"
                            + "</table></div>");

                    ApplicationHelper.appendOutput(builder, ApplicationHelper.pageNavHtml(session, dbConn, report, finalQuery));
                    ApplicationHelper.appendOutput(builder, ApplicationHelper.buildTotalsHeader(session, report, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber(tcnt)));
                }

                if (rpMode == 2) {

                    // The Totals element closes the data root opened before the loop.
                    ApplicationHelper.appendOutput(builder, "<Totals TotalUsers=\"" + ApplicationHelper.formatNumber(tcnt) + "  \"/>" + "</data>");
                }
                // The result is closed only after the loop has read every row.
                rs.close();
                break;
            case 4:
            case 5:
                break;
        }
        pageTitle = ApplicationHelper.translate(session, "");
        // Every branch reaches this call. For modes 4 and 5, builder is still empty when it is
        // handed over with rpMode.
        ApplicationHelper.renderPage(request, response, dbConn, session, pageTitle, builder, rpMode, 1);
    }

    // Replaces &, <, >, double quote and single quote with entities, so database text cannot end
    // an attribute value or open a tag. For example, O'Neil & Co becomes O&#39;Neil &amp; Co. A
    // null input is returned as null.
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        // The initial capacity is the input length. When replacements make the text longer, the
        // builder simply grows.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            // Each character is examined once, so text that is already escaped is escaped again:
            // &amp; becomes &amp;amp;.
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

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_Pop";
    }
}
