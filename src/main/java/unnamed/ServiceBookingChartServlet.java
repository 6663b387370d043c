/*
 * Serves a calendar of service bookings from one URL, with rpMode choosing among three behaviours.
 * Modes 1 to 3 return a JSON array of booking events built from a query. Modes 4 and 5 update one
 * booking's start and duration. Any other value emits a fullCalendar widget whose event feed calls
 * this servlet back with rpMode=3, and whose drag and resize handlers call it with rpMode=5.
 * Access and module-privilege checks run before every mode, and every branch ends in the same
 * ApplicationHelper.renderPage call with rpMode passed along.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ServiceBooking_ViewChart", urlPatterns = {"/ServiceBooking_ViewChart", "/ServiceBooking_ViewChart.jsp"})
public class ServiceBookingChartServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {
        // These checks run before rpMode is read, so the JSON feed and the update modes are
        // guarded just like the calendar page. The privilege list is passed as one comma-separated
        // string.
        ApplicationHelper.checkAccess(request, response, user, db);
        ApplicationHelper.checkModulePrivilege(request, user, db, "162,163,164", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String l_name = "";
        StringBuilder html = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        // Any rpMode other than 1 to 5 falls through to the default branch, which builds the
        // calendar page.
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                // JSON event feed for the calendar
                String strStartDate = ApplicationHelper.getStringParam(request, "start");
                String strEndDate = ApplicationHelper.getStringParam(request, "end");
                // Only the start value is checked for a "T". When a value holds a date and time
                // joined by T, only the part before T is kept. An end value without T stays whole,
                // because split then returns the full string.
                if (strStartDate.contains("T")) {
                    strStartDate = strStartDate.split("T")[0];
                    strEndDate = strEndDate.split("T")[0];
                }
                String startDate = ApplicationHelper.formatDateParam(user.dateFormat, strStartDate, "");
                String stopDate = ApplicationHelper.formatDateParam(user.dateFormat, strEndDate, "");
                String locationId = ApplicationHelper.getLocationId(request, user, db, "162");
                String name = "", departmentId = "";
                int self = 0;
                String dateObject = "DateAppointment";
                String id = "";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ID"))) {
                    id = ApplicationHelper.getParamText(request, "ID");
                }
                String staffId = "";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "StaffID"))) {
                    staffId = ApplicationHelper.getParamText(request, "StaffID");
                }
                // A user who has neither privilege 162 nor 163 is limited to their own bookings:
                // StaffID is set to their user id, replacing any StaffID sent in the request.
                if (!user.hasPrivilege(162) && !user.hasPrivilege(163)) {
                    staffId = user.getUserId() + "";
                }
                // A non-empty self parameter also forces StaffID to the current user, and it
                // switches event titles to name the customer instead of the staff member and
                // address.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParamText(request, "self"))) {
                    self = 1;
                    staffId = user.getUserId() + "";
                }
                // Only non-empty values go into the map. DateObject is always added because it is
                // a fixed non-empty string, and orderby is always "1".
                Map<String, String> parameters = new HashMap<>();
                if (ApplicationHelper.hasText(id)) {
                    parameters.put("ID", id);
                }
                if (ApplicationHelper.hasText(staffId)) {
                    parameters.put("StaffID", staffId);
                }
                if (ApplicationHelper.hasText(locationId)) {
                    parameters.put("LocationID", locationId);
                }
                if (ApplicationHelper.hasText(user.locationIds)) {
                    parameters.put("LocationIDs", user.locationIds);
                }
                if (ApplicationHelper.hasText(startDate)) {
                    parameters.put("startDate", startDate);
                }
                if (ApplicationHelper.hasText(stopDate)) {
                    parameters.put("stopDate", stopDate);
                }
                if (ApplicationHelper.hasText(dateObject)) {
                    parameters.put("DateObject", dateObject);
                }
                parameters.put("orderby", "1");

                // createPaging supplies the column list, and SqlBuilder builds the rest of the
                // query from the parameter map.
                QueryParts query = ApplicationHelper.createPaging(request, user);
                QueryResult rs = db.query("SELECT " + query.getColumns() + SqlBuilder.serviceBookingChartQuery(parameters));
                int count = 0;
                // count puts a comma before every event after the first. With no rows the output
                // is just "[]".
                ApplicationHelper.appendHtml(html, "[");
                while (rs.next()) {
                    count++;
                    String content = "";
                    String title = "";
                    if (self != 0) {
                        title += rs.getString("Service") + " for " + rs.getString("CustomerName");
                    } else {
                        title += rs.getString("Service") + " by " + rs.getString("StaffName") + " @" + rs.getString("Address");
                    }
                    String tooltip = rs.getString("Service") + " for " + rs.getString("CustomerName") + " by " + rs.getString("StaffName") + " @" + rs.getString("Address");
                    if (count > 1) {
                        ApplicationHelper.appendHtml(html, ",");
                    }
                    // Only the title goes through escapeJson. The id and both dates are inserted
                    // as returned. The start joins DateAppointment and DateAppointment_ with a
                    // space before formatting.
                    ApplicationHelper.appendHtml(html, new StringBuilder()
                            .append("  {\n ")
                            .append("\"id\": \"").append(rs.getString("ID")).append("\" ")
                            .append(", \"title\": \"").append(ApplicationHelper.escapeJson(title)).append("\" ")
                            .append(", \"start\": \"").append(ApplicationHelper.formatDateTime(user.dateFormat, rs.getString("DateAppointment")+" "+ rs.getString("DateAppointment_"))).append("\" ")
                            .append(", \"end\": \"").append(ApplicationHelper.formatDateTime(user.dateFormat, rs.getString("DateAppointmentEnd"))).append("\" ")
                            .append("  }").toString());
                }
                ApplicationHelper.appendHtml(html, "]");
            }
            break;
            case 4:
            case 5: {
                // moves or resizes a booking dragged in the calendar
                if (user.hasPrivilege(161) && ApplicationHelper.hasText(ApplicationHelper.getRequestParam(request, "dt"))) {
                    int id = ApplicationHelper.readIntParam(request, "ID");
                    String dt = ApplicationHelper.getDateTimeParam(request, user, "dt");
                    int dm = ApplicationHelper.readIntParam(request, "dm");
                    if (id > 0 && !dt.isEmpty()) {
                        db.execute("update `servicebooking` set `DateAppointment`='" + dt + "' "
                                + ",`DateAppointment_`='" + dt + "' "
                                + ",`DurationMinutes` ='" + dm + "'"
                                + " where `ID`=" + id);
                    }
                }
            }
            break;
            default: {
                // The div id and the jQuery selector are both built from scriptName plus
                // "sbookcalendar", so they must stay identical. Events are editable only with
                // privilege 161, the same privilege the update mode checks. The feed URL adds
                // self=1 when self is present, so the feed filters the same way as the page.
                ApplicationHelper.appendHtml(html, new StringBuilder()
                        .append("<div id='").append(scriptName).append("sbookcalendar'></div>")
                        .append("<script> \n")
                        .append("$('#").append(scriptName).append("sbookcalendar').fullCalendar({\n")
                        .append("\t\t\theader: {\n")
                        .append("\t\t\t\tright: 'prev,next today month,agendaWeek,agendaDay,listWeek'\n")
                        .append("\t\t\t}\n")
                        .append(!user.noFixedHeight? ",height: 'parent'\n":"")
                        .append("\t\t\t,defaultView: 'month'\n")
                        .append(",nowIndicator:true\n")
                        .append("\t\t\t,editable: "+ user.hasPrivilege(161) +"\n")
                        .append("                       ,businessHours: true\n")
                        .append("\t\t\t,navLinks: true \n")
                        .append("\t\t\t,eventLimit: true \n")
                        .append("\t\t\t,events: {\n")
                        .append("\t\t\t\turl: 'ServiceBooking_ViewChart.jsp?rpMode=3&_noUI=1&")
                        .append(ApplicationHelper.hasValue(ApplicationHelper.getParamText(request, "self")) ? "self=1" : "")
                        .append("',\n")
                        .append("\t\t\t\terror: function() {\n")
                        .append("\t\t\t\t}\n")
                        .append("\t\t\t}\n")
                        .append("                       ,eventClick: function(event) {\n")
                        .append("            pU.load_atag_url('ServiceBooking_Details.jsp?_durl=1&ID='+event.id,event.title);\n")
                        .append("            return false;\n")
                        .append("    }\n")
                        .append(",eventResize: function(event, delta, revertFunc) {\n")
                        .append("  $.ajax('ServiceBooking_ViewChart.jsp?rpMode=5&_noUI=1&ID='+event.id+'&dt='+event.start.format()+'&dm='+((event.end-event.start)/60000));\n")
                        .append("    }")
                        .append(",eventDrop: function(event, delta, revertFunc) {\n")
                        .append("  $.ajax('ServiceBooking_ViewChart.jsp?rpMode=5&_noUI=1&ID='+event.id+'&dt='+event.start.format()+'&dm='+((event.end-event.start)/60000));\n")
                        .append("    }")
                        .append("\t\t});\n")
                        .append("</script>")
                        .toString());
            }

        }
        // Every branch, including the JSON feed and the update modes, goes through this call with
        // the translated title and rpMode.
        ApplicationHelper.renderPage(request, response, db, user, ApplicationHelper.translate(user, "View " + user.getModuleLabel() + " Calender"), html, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "ServiceBooking_ViewChart";
    }

}
