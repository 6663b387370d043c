/*
 * Writes the session's stored latLon and address as plain, uncached text, showing what the
 * location update has left in the session.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = {"/testpage", "/testpage.jsp"}, name = "testpage")
public class TestPageServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection conn, UserSession session) {
        ApplicationHelper.setPlainTextHeaders(response);
        ApplicationHelper.setNoCacheHeaders(response);

        PrintWriter pw = response.getWriter();
        // Both values are read as they stand on the session, so they print as null if nothing was
        // stored.
        ApplicationHelper.writeText(pw, "Lat/Lon: " + session.latLon + "\n");
        ApplicationHelper.writeText(pw, "Area: " + session.address + "\n");
    }

    @Override
    public String getServletInfo() {
        return "testpage";
    }
}
