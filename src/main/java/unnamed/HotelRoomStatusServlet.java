/*
 * Gates the hotel room status dashboard widget behind the access check, flags the request with
 * _noUI, and hands all rendering to /Hotel_Room_Status.jsp through HotelRoomStatusServlet2.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_Hotel_Room_Status", urlPatterns = {"/Dash_Hotel_Room_Status", "/Dash_Hotel_Room_Status.jsp"})
public class HotelRoomStatusServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConn, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, dbConn);
        // Set before invokeServlet so that the delegated page can read it from this same request.
        request.setAttribute("_noUI", "1");
        invokeServlet(request, response, dbConn, userSession, "/Hotel_Room_Status.jsp", HotelRoomStatusServlet2.class);
    }

    @Override
    public String getServletInfo() {
        return "Dash_Hotel_Room_Status";
    }
}
