/*
 * Answers a ping in plain text: the session's status pair when the access-level check passes, or
 * "1" when it throws.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "pingserver", urlPatterns = "/pingserver"
)
public class PingServlet extends ApplicationServlet {

    /**
     * The body is empty, so the base class's after-render step does nothing for pings.
     */
    @Override
    public void afterRender(HttpServletRequest request,
            HttpServletResponse response,
            DbConnection db,
            UserSession session) {
    }

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnection db,
            UserSession session) {
        String status = "1";
        // Any exception from the check is swallowed and leaves status at "1".
        try {
            ApplicationHelper.checkAccessLevel(request, response, session, db,5,false);
            status = session.statusKey + '=' + session.statusValue;
        } catch (Exception ex) {
        }

        // Headers are set after the check, so both results are sent with the same headers.
        ApplicationHelper.setPlainTextHeaders(response);
        ApplicationHelper.setNoCacheHeaders(response);
        response.getWriter().write(status);
    }
}
