/*
 * Reports the room usage log in one of three formats chosen by rpMode: 1 builds an HTML table, 2
 * an XML data document and 3 a JSON object. Any other value renders the filter form for dates,
 * location, action, room, customer and user. For modes 1 to 3, the request and session values that
 * are present are gathered into a filter map, SqlBuilder turns the map into query text, and
 * createPaging supplies the select list and a trailing clause. The rows are then walked once, each
 * format appending its own markup per row, and each format ends with its own footer carrying the
 * row count.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RoomUsageViewServlet - Hotel_RoomUsage_View
 * Lists the room check-in/check-out log as an HTML table, XML or JSON, or shows the filter form.
 */
@WebServlet(name = "Hotel_RoomUsage_View", urlPatterns = {"/Hotel_RoomUsage_View", "/Hotel_RoomUsage_View.jsp"})
public class RoomUsageViewServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
            UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPrivilege(request, session, db, "260", true);
        String scriptName = ApplicationHelper.getScriptName(request);

        StringBuilder bodyBuffer = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (rpMode) {

            case 1:
            case 2:
            case 3: {
                String locationId = "";
                String startDate = "";
                String stopDate = "";
                String userId = "";
                String roomCode = "";
                String action = "";
                String customerId = "";
                String sql = "";
                int rowNum = 0;
                locationId = ApplicationHelper.getDefaultLocationId(request, session, db);
                startDate = ApplicationHelper.getStartDate(request, session);
                stopDate = ApplicationHelper.getStopDate(request, session);
                // Each optional filter is the trimmed request value when the parameter has a
                // value, and an empty string otherwise.
                userId = ApplicationHelper.hasValue(
                        ApplicationHelper.getParamValue(request, "UserID"))
                        ? ApplicationHelper.getTrimmedParam(request, "UserID")
                        : "";
                roomCode = ApplicationHelper.hasValue(
                        ApplicationHelper.getParamValue(request, "RoomCode"))
                        ? ApplicationHelper.getTrimmedParam(request, "RoomCode")
                        : "";
                action = ApplicationHelper.hasValue(
                        ApplicationHelper.getParamValue(request, "Action"))
                        ? ApplicationHelper.getTrimmedParam(request, "Action")
                        : "";
                customerId = ApplicationHelper.hasValue(
                        ApplicationHelper.getParamValue(request, "CustomerID"))
                        ? ApplicationHelper.getTrimmedParam(request, "CustomerID")
                        : "";
                // Only present values are put in the map, so the form's "Any" choice, which posts
                // an empty Action, adds no Action entry.
                Map<String, Object> filters = new HashMap<>();
                if (ApplicationHelper.isPresent(startDate)) {
                    filters.put("startDate", startDate);
                }
                if (ApplicationHelper.isPresent(stopDate)) {
                    filters.put("stopDate", stopDate);
                }
                if (ApplicationHelper.isPresent(locationId)) {
                    filters.put("LocationID", locationId);
                }
                // When present, the session's list of location IDs is passed alongside the single
                // LocationID.
                if (ApplicationHelper.isPresent(session.locationIds)) {
                    filters.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.isPresent(userId)) {
                    filters.put("UserID", userId);
                }
                if (ApplicationHelper.isPresent(roomCode)) {
                    filters.put("RoomCode", roomCode);
                }
                if (ApplicationHelper.isPresent(action)) {
                    filters.put("Action", action);
                }
                if (ApplicationHelper.isPresent(customerId)) {
                    filters.put("CustomerID", customerId);
                }
                // orderby is always added, with the value "1".
                filters.put("orderby", "1");
                QueryParts qp = ApplicationHelper.createPaging(request, session);
                // The query is the paging select list followed by the text SqlBuilder builds from
                // the filters; the paging fromClause is then appended after a space.
                sql = "SELECT " + qp.getSelectList()
                        + SqlBuilder.roomUsageLogQuery(filters);
                // The same string is run for the rows and handed to every page-navigation helper,
                // so those helpers receive exactly the query that produced this page.
                String countSql = sql + " " + qp.fromClause;
                QueryResult rs = db.query(countSql);
                if (rpMode == 1) {
                    // The header columns follow the order of the cells written per row: ID, date,
                    // time, room, action, customer and user.
                    ApplicationHelper.appendText(bodyBuffer,
                            "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"aggregateable  aggregatecount\" st=\"1\">ID</th><th  class=\"aggdate\" st=\"3\">" + ApplicationHelper.localize(session, "Date") + "</th>"
                            + "<th  class=\"aggdate\" st=\"4\">" + ApplicationHelper.localize(session, "Time") + "</th>"
                            + "<th  st=\"0\">" + ApplicationHelper.localize(session, "Room") + "</th>"
                            + "<th  st=\"0\">" + ApplicationHelper.localize(session, "Action") + "</th>"
                            + "<th  st=\"5\">" + ApplicationHelper.localize(session, session.getCustomerLabel()) + "</th>"
                            + "<th  st=\"5\">" + ApplicationHelper.localize(session, session.getUserLabel()) + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    // The XML output opens the data element with the page navigation; the matching
                    // closing tag is written after the Totals element.
                    ApplicationHelper.appendText(bodyBuffer, "<data>" + ApplicationHelper.pageNavXml(session, db, qp, countSql));
                }
                if (rpMode == 3) {
                    // The JSON object opens with the status and navigation and leaves the records
                    // array open for the row loop to fill.
                    ApplicationHelper.appendText(bodyBuffer, "{\"status\":\"1\"," + ApplicationHelper.pageNavJson(session, db, qp, countSql) + ",\"records\":[");
                }
                // 1 when user IDs are rendered as links to the user details page
                int userLinks = 0;
                // Users holding privilege 24 see each user ID as a link to the user details page;
                // everyone else sees plain text.
                if (session.hasPrivilege(24)) {
                    userLinks = 1;
                }
                // rowNum counts the rows of this result; it numbers each XML and JSON record and
                // ends up as the reported total.
                while (rs.next()) {
                    rowNum++;
                    if (rpMode == 1) {

                        // The date cell is formatted from both Date_ and Time_ using the session's
                        // zone and date format, and the time cell from Time_ alone. RoomCode, room
                        // Name and the merged customer name are HTML-escaped. An Action of 1 shows
                        // Check-Out, and every other value shows Check-In.
                        ApplicationHelper.appendText(bodyBuffer,
                                "<tr><td>" + rs.getString("ID") + "</td>"
                                + "<td>" + ApplicationHelper.formatDateTime(session.zone, session.getDateFormat(), rs.getString("Date_"), rs.getString("Time_")) + "</td>"
                                + "<td>" + ApplicationHelper.formatTime(session.zone, rs.getString("Time_")) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rs.getString("RoomCode")) + " : " + ApplicationHelper.escapeHtml(rs.getString("Name")) + "</td>    "
                                + "<td>" + ((rs.getInt("Action") == 1) ? "Check-Out" : "Check-In") + "</td>    "
                                + "<td><a href=\"Cust_Details.jsp?_durl=1&ID=" + rs.getString("CustomerID") + "\" title=\"Details of " + session.getCustomerLabel() + " with ID:" + rs.getString("CustomerID") + "\">" + rs.getString("CustomerID") + ":" + ApplicationHelper.escapeHtml(rs.getString("CustomerNameMerged")) + "</a></td>"
                                + "<td>" + ((userLinks == 0)
                                        ? rs.getString("UserID") + ":" + session.getUserName(rs.getInt("UserID"))
                                        : "<a href='Admin_UserDetails.jsp?_durl=1&ID=" + rs.getString("UserID") + "' title='Details of " + session.getUserLabel() + " with ID=" + rs.getString("UserID") + "'>" + rs.getString("UserID") + ":" + session.getUserName(rs.getInt("UserID")) + "</a>")
                                + "</td>"
                                + "</tr>");
                    }

                    if (rpMode == 2) {
                        // XML records carry the raw Action value, escape only RoomCode and room
                        // Name, and number SN from 1.
                        ApplicationHelper.appendText(bodyBuffer,
                                "<Result SN=\"" + rowNum + "\" ID=\"" + rs.getString("ID") + "\" Date_=\"" + ApplicationHelper.formatDateTime(session.zone, session.getDateFormat(), rs.getString("Date_"), rs.getString("Time_")) + "\" Time_=\"" + ApplicationHelper.formatTime(session.zone, rs.getString("Time_")) + "\" UserID=\"" + rs.getString("UserID") + "\" Action=\"" + rs.getString("Action") + "\" CustomerID=\"" + rs.getString("CustomerID") + "\" RoomCode=\"" + ApplicationHelper.escapeXml(rs.getString("RoomCode")) + "\" RoomName=\"" + ApplicationHelper.escapeXml(rs.getString("Name")) + "\" />\t");
                    }
                    if (rpMode == 3) {
                        // A comma precedes every record after the first, so rows 1, 2 and 3 give
                        // {..},{..},{..}. Only RoomCode and room Name go through jsonEscape, and
                        // every value, numbers included, is written as a string.
                        ApplicationHelper.appendText(bodyBuffer,
                                ((rowNum == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + rowNum + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"Date_\":\"" + ApplicationHelper.formatDateTime(session.zone, session.getDateFormat(), rs.getString("Date_"), rs.getString("Time_")) + "\" "
                                + ",\"Time_\":\"" + ApplicationHelper.formatTime(session.zone, rs.getString("Time_")) + "\" "
                                + ",\"UserID\":\"" + rs.getString("UserID") + "\" "
                                + ",\"Action\":\"" + rs.getString("Action") + "\" "
                                + ",\"CustomerID\":\"" + rs.getString("CustomerID") + "\" "
                                + ",\"RoomCode\":\"" + ApplicationHelper.jsonEscape(rs.getString("RoomCode")) + "\" "
                                + ",\"RoomName\":\"" + ApplicationHelper.jsonEscape(rs.getString("Name")) + "\" "
                                + "}");
                    }
                }
                if (rpMode == 1) {
                    // The table is closed before the navigation and totals are appended after it.
                    ApplicationHelper.appendText(bodyBuffer, "</tbody></table></div>");
                    ApplicationHelper.appendText(bodyBuffer, ApplicationHelper.pageNavHtml(session, db, qp, countSql));
                    // Total Records shows rowNum, the number of rows read in the loop above,
                    // formatted by formatCount.
                    ApplicationHelper.appendText(bodyBuffer, ApplicationHelper.buildTotalsHeader(session, qp, ApplicationHelper.localize(session, "Total Records"), ApplicationHelper.formatCount((double) rowNum)));
                }
                if (rpMode == 2) {
                    // The XML totals use the same formatCount value and then close the data
                    // element.
                    ApplicationHelper.appendText(bodyBuffer,
                            "<Totals TotalRecords=\"" + ApplicationHelper.formatCount((double) rowNum) + "\"/>"
                            + "</data>");
                }
                if (rpMode == 3) {
                    // With no rows, the JSON ends as "records":[] with "recordcount":"0".
                    ApplicationHelper.appendText(bodyBuffer,
                            "],\"recordcount\":\"" + rowNum + "\" "
                            + "}");
                }
                // Only this branch opens a result; the default branch runs no query.
                rs.close();
                break;
            }

            default: {
                ApplicationHelper.writeFilterPanel(bodyBuffer, session, scriptName, new String[]{});
                ApplicationHelper.appendDateFilters(bodyBuffer, session);
                ApplicationHelper.appendLocationSelect(bodyBuffer, session);
                // The Action choices post 1 for Check-Out and 0 for Check-In, the same values the
                // check-in/out servlet writes to the log; the empty "Any" option leaves Action out
                // of the filters.
                ApplicationHelper.writeSelectField(bodyBuffer, session, ApplicationHelper.localize(session, "Action"), "<select class=\"form-control\" name=\"Action\"><option value=\"\">" + ApplicationHelper.localize(session, "Any") + "</option>    <option value=\"1\" >" + ApplicationHelper.localize(session, "Check-Out") + "</option>    <option value=\"0\" >" + ApplicationHelper.localize(session, "Check-In") + "</option></select>");
                ApplicationHelper.appendTextField(bodyBuffer, session, "RoomCode", "Room Number");
                // The pickers fill CustomerID and UserID, the parameter names read by modes 1 to
                // 3.
                ApplicationHelper.appendPicker(bodyBuffer, session, "customerpicker", "CustomerID", ApplicationHelper.localize(session, session.getCustomerLabel()) + "-ID", new String[0]);
                ApplicationHelper.appendPicker(bodyBuffer, session, "userpicker", "UserID", ApplicationHelper.localize(session, session.getUserLabel()) + "-ID", new String[0]);
                ApplicationHelper.writeDataTableScript(bodyBuffer, session, scriptName);
                break;
            }
        }

        ApplicationHelper.renderPage(request, response, db, session,
                ApplicationHelper.localize(session, "View") + " " + ApplicationHelper.localize(session, session.getUserLabel()) + "s " + ApplicationHelper.localize(session, "Activity Log"),
                bodyBuffer, rpMode);
    }

    // The name returned here identifies this servlet.
    @Override
    public String getServletInfo() {
        return "Hotel_RoomUsage_View";
    }
}
