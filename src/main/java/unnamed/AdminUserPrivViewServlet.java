/*
 * Lists the signed-in user's pre-defined privilege groups. Without an rpMode from 1 to 5 it
 * renders a search form on ID and Description. Modes 1 to 3 run a query filtered by those fields;
 * mode 1 renders an HTML table with detail and edit links, while mode 2 emits XML with paging data
 * and a total. Paging columns and the order clause come from the QueryParts object created by
 * createPaging, and the same ordered SQL is handed to the paging builders.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserPriv_View", urlPatterns = {"/Admin_UserPriv_View", "/Admin_UserPriv_View.jsp"})
public class AdminUserPrivViewServlet extends ApplicationServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "20,22", true);
        final String servletName = ApplicationHelper.getScriptName(request);
        String filter = "";
        StringBuilder html = new StringBuilder();
        final int subMode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (subMode) {
            case 1:
            case 2:
            case 3: {
                // A parameter counts only when its raw value has text; otherwise the filter is an
                // empty string and is left out of the query.
                final String recid = ApplicationHelper.hasText(ApplicationHelper.getRawParam(request, "ID")) ? ApplicationHelper.getStringParam(request, "ID") : "";
                final String recDescription = ApplicationHelper.hasText(ApplicationHelper.getRawParam(request, "Description")) ? ApplicationHelper.getStringParam(request, "Description") : "";
                QueryParts queryParts = ApplicationHelper.createPaging(request, session);
                // The base query restricts rows to the current user, and buildColumns supplies the
                // text placed before the *.
                String sql = "SELECT " + queryParts.buildColumns() + "* FROM `prepriv` where   `UserID` =" + session.getUserId() + "";
                List<String> values = new ArrayList<>();
                // Each optional filter appends a ? placeholder and adds its value in the same
                // order, keeping placeholders and the values array aligned.
                if (ApplicationHelper.hasValue(recid)) {
                    sql += " and   `ID` = ? ";
                    values.add(recid);
                }
                if (ApplicationHelper.hasValue(recDescription)) {
                    sql += " and   `Description` LIKE ? ";
                    // Description matches as a substring: "admin" becomes "%admin%", which matches
                    // a description such as "Site admins".
                    values.add("%" + recDescription + "%");
                }
                // The order clause from createPaging is appended last, after every WHERE
                // condition.
                String orderedSql = sql + " " + queryParts.orderClause;
                QueryResult rs = db.query(orderedSql, values.toArray(new String[0]));
                int count = 0;
                if (subMode == 1) {
                    ApplicationHelper.appendHtml(html, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th st=\"1\">ID</th><th st=\"0\">" + ApplicationHelper.translate(session, "Description") + "</th>"
                        + "<th st=\"3\">" + ApplicationHelper.translate(session, "Date Created") + "</th>"
                        + "             "
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
                }
                if (subMode == 2) {
                    // Mode 2 opens the XML root element, and its paging data is built from the
                    // same ordered SQL used to fetch the rows.
                    ApplicationHelper.appendHtml(html, "<data>" + ApplicationHelper.buildPagingXml(session, db, queryParts, orderedSql));
                }
                while (rs.next()) {
                    // count numbers the returned rows from 1. It serves as the SN attribute in the
                    // XML and as the final total in both formats.
                    count++;
                    if (subMode == 1) {
                        // The ID cell carries links to the detail and edit pages, each passing the
                        // row ID in the query string.
                        ApplicationHelper.appendHtml(html, "<tr><td>" + rs.getString("ID")
                            + "<a href=\"Admin_UserPriv_Details.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Details") + " " + ApplicationHelper.translate(session, "Pre-defined Privileges") + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-info-circle\"/></a>"
                            + "<a href=\"Admin_UserPriv_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Edit") + " " + ApplicationHelper.translate(session, "Pre-defined Privileges") + " ID=" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>"
                            + "</td>"
                            + "\t\t\t\t<td>" + ApplicationHelper.escapeHtml(rs.getString("Description")) + "</td>"
                            + "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTimeCreated")) + "</td>"
                            + "</tr>");
                    }
                    if (subMode == 2) {
                        ApplicationHelper.appendHtml(html, "<Result SN=\"" + count + "\" "
                            + "ID=\"" + rs.getString("ID") + "\" "
                            + "Description=\"" + ApplicationHelper.escapeHtml(rs.getString("Description")) + "\" "
                            + "DateTimeCreated=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTimeCreated")) + "\" "
                            + "/>\t");
                    }
                }
                rs.close();


                if (subMode == 1) {
                    ApplicationHelper.appendHtml(html,
                        "</tbody></table></div>");

                    // Paging controls and the record total follow the closed table.
                    ApplicationHelper.appendHtml(html, ApplicationHelper.buildPagingHtml(session, db, queryParts, orderedSql));
                    ApplicationHelper.appendHtml(html, ApplicationHelper.buildTotalsHeader(session, queryParts, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber(count)));

                }
                if (subMode == 2) {
                    // The XML closes with a Totals element holding the row count, followed by the
                    // closing data tag.
                    ApplicationHelper.appendHtml(html, "<Totals TotalPriv=\"" + count + "\"/></data>");
                }
                break;
            }
            // Modes 4 and 5 produce no output, so the page renders with an empty buffer.
            case 4:
            case 5: {

            }
            break;
            default:
                // The default mode renders the search form and refills each field with any value
                // already present in the request.
                ApplicationHelper.appendSearchForm(html, session, servletName, new String[]{});
                ApplicationHelper.appendSearchField(html, session, "ID", ApplicationHelper.hasText(ApplicationHelper.getRawParam(request, "ID")) ? ApplicationHelper.getStringParam(request, "ID") : "", ApplicationHelper.translate(session, "ID"));
                ApplicationHelper.appendSearchField(html, session, "Description", ApplicationHelper.hasText(ApplicationHelper.getRawParam(request, "Description")) ? ApplicationHelper.getStringParam(request, "Description") : "", ApplicationHelper.translate(session, "Description"));
                ApplicationHelper.appendSearchFormEnd(html, session, servletName);
                break;
        }
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View Pre-defined Privileges"), html, subMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserPriv_View";
    }

}
