/*
 * Searches and lists achievement log entries. After access and module privilege checks
 * ("176,177"), no mode draws a filter form. Modes 1 to 3 turn the request into a map of non-empty
 * filters and pass it to SqlBuilder.achievementQuery. The result is wrapped with the paging
 * columns and clause from createPaging, then written as an HTML table for mode 1 or as a `<data>`
 * XML document of `<Result>` elements for mode 2. Mode 3 runs the query and reads the rows but
 * writes nothing. stripTags removes markup from stored text before it is shortened for display.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * View Achievement Logs
 */
@WebServlet(name = "Achievement_View", urlPatterns = {"/Achievement_View", "/Achievement_View.jsp"})
public class AchievementViewServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "176,177", true);
        String formAction = ApplicationHelper.getScriptName(request), statusMsg = "";
        StringBuilder contentBuffer = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5:
                break;
            case 1:
            case 2:
            case 3:
                // These dates are added to the filter only when non-empty, under the keys
                // startDate and stopDate.
                String startDate = ApplicationHelper.getStartDate(request, session), stopDate = ApplicationHelper.getStopDate(request, session);
                String id = null, achievements = null, challenges = null, proposedSolutions = null, userId = null, comments = null;
                // Each text filter falls back to "" when the parameter is absent, so the
                // isNonEmpty checks below leave it out of the map.
                id = (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "ID"))) ? ApplicationHelper.getParamValue(request, "ID") : "";
                userId = (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "UserID"))) ? ApplicationHelper.getParamValue(request, "UserID") : "";
                achievements = (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Achievements"))) ? ApplicationHelper.getParamValue(request, "Achievements") : "";
                challenges = (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Challenges"))) ? ApplicationHelper.getParamValue(request, "Challenges") : "";
                proposedSolutions = (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "ProposedSolutions"))) ? ApplicationHelper.getParamValue(request, "ProposedSolutions") : "";
                comments = (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Comments"))) ? ApplicationHelper.getParamValue(request, "Comments") : "";
                // Without privilege 177 the UserID filter is overwritten with the caller's own ID,
                // whatever was posted. For example, user 42 asking for UserID=7 still gets the
                // filter value "42", so such users only see their own entries.
                if (!session.hasPrivilege(177)) {
                    userId = session.getUserId() + "";
                }
                String loc = ApplicationHelper.getLocationFilter(request, session, db);
                // Keys are the names SqlBuilder.achievementQuery looks up, and only non-empty
                // values are stored. An empty search therefore passes at most the forced UserID
                // and the location entries.
                Map<String, String> filter = new HashMap<String, String>();
                if (ApplicationHelper.isNonEmpty(id)) {
                    filter.put("ID", id);
                }
                if (ApplicationHelper.isNonEmpty(userId)) {
                    filter.put("UserID", userId);
                }
                if (ApplicationHelper.isNonEmpty(loc)) {
                    filter.put("LocationID", loc);
                }
                // The session's location list is added separately from the single location chosen
                // in the form, so both can restrict the same query.
                if (ApplicationHelper.isNonEmpty(session.locationIds)) {
                    filter.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.isNonEmpty(achievements)) {
                    filter.put("Achievements", achievements);
                }
                if (ApplicationHelper.isNonEmpty(challenges)) {
                    filter.put("Challenges", challenges);
                }
                if (ApplicationHelper.isNonEmpty(comments)) {
                    filter.put("Comments", comments);
                }
                if (ApplicationHelper.isNonEmpty(proposedSolutions)) {
                    filter.put("ProposedSolutions", proposedSolutions);
                }
                if (ApplicationHelper.isNonEmpty(startDate)) {
                    filter.put("startDate", startDate);
                }
                if (ApplicationHelper.isNonEmpty(stopDate)) {
                    filter.put("stopDate", stopDate);
                }
                // The query is built as "SELECT" plus the paging columns plus the filtered body,
                // and the paging part's fromClause is appended after it. The same text is passed
                // again to the page navigation helpers.
                QueryParts queryParts = ApplicationHelper.createPaging(request, session);
                String sqlHead = "SELECT " + queryParts.selectColumns()
                        + SqlBuilder.achievementQuery(filter);
                String sql = sqlHead + " " + queryParts.fromClause;
                QueryResult rs = db.executeQuery(sql);
                // i counts the rows read and doubles as the 1-based SN in the XML output.
                int i = 0, m = 0;
                // The location header is written only when the location mode is 1, and the row
                // cells below use the same test so the columns stay aligned.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(contentBuffer, ("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
                            + "<tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th st=\"5\">" + ApplicationHelper.translate(session, session.getUserLabel()) + " ID</th>"
                            + ((session.getLocationMode() == 1) ? "<th st=\"0\">" + ApplicationHelper.translate(session, session.getLocationLabel()) + " ID</th>" : "")
                            + ""
                            + "<th st=\"3\">" + ApplicationHelper.translate(session, "Date") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Achievements") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Challenges") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Proposed Solutions") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "DateTime Registered") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"));
                }
                if (rpMode == 2) {
                    // Opens the XML document with the page navigation and the location mode in
                    // `<MO>`; it is closed only after the totals in the footer below.
                    ApplicationHelper.appendHtml(contentBuffer, ("<data>" + ApplicationHelper.pageNavXml(session, db, queryParts, sqlHead + " " + queryParts.fromClause) + "<MO>" + session.getLocationMode() + "</MO>"));

                }
                String[] amCl = new String[]{"odd", "even"};
                while (rs.next()) {
                    // alternates the row parity
                    if (m == 1) {
                        m = 0;
                    } else {
                        m = 1;
                    }
                    i++;
                    if (rpMode == 1) {
                        // Stored text has its tags removed before truncate is applied, so a cut
                        // cannot leave half a tag in the cell. Every such cell ends with " ... ",
                        // even when the text is short.
                        ApplicationHelper.appendHtml(contentBuffer, ("<tr>"
                                + "<td>" + rs.getString("ID") + "<a href=\"Achievement_ViewDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Details of") + " " + ApplicationHelper.translate(session, "Achievements Log") + " with ID: " + rs.getString("ID") + "\"><i class=\"taskicon fa fa-info-circle\"/></a></td>"
                                + "<td>" + rs.getString("UserID") + ": " + session.getUserName(rs.getInt("UserID")) + "</td>"
                                + ((session.getLocationMode() == 1) ? ("                      <td>" + rs.getString("LocationID") + "</td>") : "")
                                + "<td>" + rs.getString("Date") + "</td>"
                                + "<td>" + ApplicationHelper.truncate(stripTags(rs.getString("Achievements")), 0, 100) + " ... </td>"
                                + "<td>" + ApplicationHelper.truncate(stripTags(rs.getString("Challenges")), 0, 100) + " ... </td>"
                                + "<td>" + ApplicationHelper.truncate(stripTags(rs.getString("ProposedSolutions")), 0, 100) + " ... </td>"
                                + "<td>" + ApplicationHelper.formatLocalDateTime(session.timeZone, session.getDateFormat(), rs.getString("DateTime")) + "</td>"
                                + "</tr>"));
                    }
                    if (rpMode == 2) {
                        // The three text columns are passed through escapeHtml because they are
                        // placed inside double-quoted attributes. LocationID is always emitted
                        // here, unlike the table, where it depends on the location mode.
                        ApplicationHelper.appendHtml(contentBuffer, ("<Result "
                                + "SN=\"" + i + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "UserID=\"" + rs.getString("UserID") + "\" "
                                + "DateTime=\"" + ApplicationHelper.formatLocalDateTime(session.timeZone, session.getDateFormat(), rs.getString("DateTime")) + "\" "
                                + "Date=\"" + rs.getString("Date") + "\" "
                                + "Achievements=\"" + ApplicationHelper.escapeHtml(ApplicationHelper.truncate(stripTags(rs.getString("Achievements")), 0, 100)) + "\" "
                                + "Challenges=\"" + ApplicationHelper.escapeHtml(ApplicationHelper.truncate(stripTags(rs.getString("Challenges")), 0, 100)) + "\" "
                                + "ProposedSolutions=\"" + ApplicationHelper.escapeHtml(ApplicationHelper.truncate(stripTags(rs.getString("ProposedSolutions")), 0, 100)) + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + "\" "
                                + "/>\t"));
                    }
                }
                rs.close();
                // The table footer adds page navigation and a record total taken from i, the
                // number of rows this query returned.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(contentBuffer, ("</tbody></table></div>"));
                    ApplicationHelper.appendHtml(contentBuffer, ApplicationHelper.pageNavHtml(session, db, queryParts, sqlHead + " " + queryParts.fromClause));
                    ApplicationHelper.appendHtml(contentBuffer, (ApplicationHelper.buildTotalsHeader(session, queryParts, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatCount(i))));
                }
                if (rpMode == 2) {
                    // The XML total also comes from i, the rows read by this query.
                    ApplicationHelper.appendHtml(contentBuffer, ("<Totals TotalLogs=\"" + i + "\"/>"));
                    ApplicationHelper.appendHtml(contentBuffer, ("</data>"));
                }
                break;

            default:
                // The field names here match the parameters read in the search branch, so a
                // submitted form maps directly onto the filter keys.
                ApplicationHelper.writePageHeader(contentBuffer, session, formAction);
                ApplicationHelper.writeHiddenDateFields(contentBuffer, session);
                ApplicationHelper.writeLocationSelect(contentBuffer, session);
                ApplicationHelper.writeTextField(contentBuffer, session, "ID", ApplicationHelper.translate(session, "ID"));
                ApplicationHelper.writeTextField(contentBuffer, session, "UserID", ApplicationHelper.translate(session, session.getUserLabel()) + "-ID");
                ApplicationHelper.writeTextField(contentBuffer, session, "Achievements", ApplicationHelper.translate(session, "Achievements"));
                ApplicationHelper.writeTextField(contentBuffer, session, "Challenges", ApplicationHelper.translate(session, "Challenges"));
                ApplicationHelper.writeTextField(contentBuffer, session, "ProposedSolutions", ApplicationHelper.translate(session, "Proposed Solutions"));
                ApplicationHelper.writeTextField(contentBuffer, session, "Comments", ApplicationHelper.translate(session, "Comments"));
                ApplicationHelper.writeFormFooter(contentBuffer, session, formAction);
                break;

        }
        // Called for every mode; for modes 4 and 5 the buffer is empty.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View Daily Achievements Log"), contentBuffer, rpMode);

    }

    // A null value stays null. Otherwise each run from '<' up to the next '>' is removed:
    // "<b>Met</b> target" becomes "Met target", while a lone "<" with no closing '>' is left in
    // place.
    private static String stripTags(String s) {
        return s == null ? null : s.replaceAll("<[^>]*>", "");
    }

    @Override
    public String getServletInfo() {
        return "Achievement_View";
    }

}
