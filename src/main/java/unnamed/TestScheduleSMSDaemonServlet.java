/*
 * Runs the scheduled SMS task once on the request thread, using the session's config and a log
 * stream from its context. It then replies in plain text with a timestamp, the name
 * TestScheduleSMSDaemon and the word Finished, and sets no-cache headers. Any exception from the
 * task is caught and dropped, so the same text is written whether or not the run completed
 * normally.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * TestScheduleSMSDaemonServlet - runs the scheduled SMS task once and
 * reports when it has finished
 */
@WebServlet(
        name = "TestScheduleSMSDaemon",
        urlPatterns = {"/TestScheduleSMSDaemon"}
)
public class TestScheduleSMSDaemonServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // The timestamp is taken before the task runs, so the reply shows when the run started.
        String SERVER_IP = ApplicationHelper.getCurrentTimestamp();

        String resourceWithParameters = SERVER_IP + " TestScheduleSMSDaemon";

        try {

            ScheduledSmsTask ms = new ScheduledSmsTask(session.config, 20, ApplicationHelper.devMode, ApplicationHelper.getLogStream(session.context, "System.out"));
            ms.run();
        } catch (Exception e) {
        }
        resourceWithParameters += " Finished";
        ApplicationHelper.setPlainTextHeaders(response);
        ApplicationHelper.setNoCacheHeaders(response);
        PrintWriter out = response.getWriter();
        out.write(resourceWithParameters);
    }
}
