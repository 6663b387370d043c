/*
 * Receives the browser's coordinates (ll), address and optional accuracy (acur) for a user with
 * access level 3. It stores them with the client's IP address when geolocation is enabled. It
 * answers with a small JSON object built from the session's geoId and address.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = {"/updateGPSLoc", "/updateGPSLoc.jsp"}, name = "updateGPSLoc")
public class UpdateGpsLocServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection conn, UserSession session) {
        ApplicationHelper.checkAccessLevel(request, response, session, conn, 3, false);
        String ll = ApplicationHelper.getRequiredParameter(request, "ll");
        String address = ApplicationHelper.getRequiredParameter(request, "address");
        // acur is only printed in debug mode and is not passed on for storage.
        String acur = ApplicationHelper.getOptionalParameter(request, "acur");

        if (session.debugMode) {
            System.out.println("Location:" + ll + "-" + acur + " " + address);
        }

        // With geolocation disabled nothing is stored, but the reply below is still sent from the
        // session's existing values.
        if (ApplicationHelper.geoLocationEnabled) {
            ApplicationHelper.storeGeoLocation(conn, session, request.getRemoteAddr(), ll, address, null);
        }

        ApplicationHelper.setJsonHeaders(response);
        ApplicationHelper.setNoCacheHeaders(response);

        // The JSON values are read from the session after storeGeoLocation, not echoed from the
        // request parameters.
        ApplicationHelper.writeText(response.getWriter(), new StringBuilder()
                .append("{ \"geoid\":\"").append(session.geoId).append("\" ")
                .append(",\"address\":\"").append(session.address).append("\" ")
                .append("}").toString());
    }

    @Override
    public String getServletInfo() {
        return "updateGPSLoc";
    }
}
