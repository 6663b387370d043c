/*
 * Emits a calendar panel of service bookings. The page writes only a div and a script that starts
 * a fullCalendar widget on it. The widget loads its events from ServiceBooking_ViewChart.jsp and
 * opens a booking's details page when an event is clicked. No database query runs in this servlet;
 * the browser fetches the data from the event feed.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_ServiceBooking", urlPatterns = {"/Dash_ServiceBooking", "/Dash_ServiceBooking.jsp"})
public class DashServiceBooking extends ApplicationServlet {

    public DashServiceBooking() {
    }

    // Writes static markup and script apart from the _SN prefix, then sends it with the usual
    // headers.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, dbConnection, 2);
        ApplicationHelper.checkModulePrivilege(request, userSession, dbConnection, "164", false, false);
        final StringBuilder out = new StringBuilder();
        final String _FX = "";
        final String _SN = ApplicationHelper.getScriptName(request);

        // The div ID is prefixed with the script name, and the jQuery selector uses the same
        // prefix, so the widget attaches to this panel's div. The widget opens in week agenda
        // view, is not editable, and loads its events from the feed URL. A click loads the details
        // page for event.id with event.title, and returning false stops the browser's default
        // click handling.
        ApplicationHelper.appendHtml(out, "<div id='" + _SN + "sbookcalendar'></div>"
                + "<script> \n"
                + "$('#" + _SN + "sbookcalendar').fullCalendar({\n"
                + "\t\t\theader: {\n"
                + "\t\t\t\tright: 'month,agendaWeek,agendaDay,listWeek'\n"
                + "\t\t\t}\n"
                + "\t\t\t,defaultView: 'agendaWeek'\n"
                + ",nowIndicator:true\n"
                + "\t\t\t,editable: false\n"
                + "                       ,businessHours: true\n"
                + "\t\t\t,navLinks: true \n"
                + "\t\t\t,eventLimit: true \n"
                + "\t\t\t,events: {\n"
                + "\t\t\t\turl: 'ServiceBooking_ViewChart.jsp?rpMode=3&_noUI=1&self=1',\n"
                + "\t\t\t\terror: function() {\n"
                + "\t\t\t\t}\n"
                + "\t\t\t}\n"
                + "                       ,eventClick: function(event) {\n"
                + "            pU.load_atag_url('ServiceBooking_Details.jsp?_durl=1&ID='+event.id,event.title);\n"
                + "            return false;\n"
                + "    }\n"
                + "\t\t});\n"
                + "</script>"
        );

        // In print mode the response is marked cacheable for five minutes before the buffer is
        // written.
        ApplicationHelper.setHtmlHeaders(response);
        if (userSession.printMode) {
            ApplicationHelper.setCache5Minutes(response
            );
        }
        ApplicationHelper.writeOutput(response.getWriter(), out);
    }

    @Override
    public String getServletInfo() {
        return "Dash_ServiceBooking";
    }
}
