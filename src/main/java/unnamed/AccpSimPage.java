/*
 * Serves a plain-text page listing thirty generated six-character codes, each prefixed with its
 * index. A separate method prepares period dates for a given time and then writes a heading
 * followed by the session's messages.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "accp_sim", urlPatterns = {"/accp_sim",
    "/accp_sim.jsp"
})
public class AccpSimPage extends AccountingUtil
{

    // Runs buildPeriodDates before it reads session.messages, then writes a heading for time and
    // one line per message. An empty message list leaves only the heading.
    public void appendDetails(StringBuilder body, DbConnection db, UserSession session, String time)
    {

        buildPeriodDates(db, session, time);

        ApplicationHelper.appendText(body, "\n\nFor " + time + "\n");
        for (int i = 0; i < session.messages.size(); i++)
        {
            ApplicationHelper.appendText(body, " \n" + session.messages.get(i));
        }
    }

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)
    {
        StringBuilder body = new StringBuilder();

        // Indices run from 0 to 29, so the first line reads "0: " followed by a six-character
        // code.
        for (int i = 0; i < 30; i += 1)
        {
            ApplicationHelper.appendText(body, i+": "+ApplicationHelper.generateCode(6)+"\n");
        }

        PrintWriter out = response.getWriter();
        response.setContentType("text/plain");
        ApplicationHelper.flushBuilder(out, body);
    }

    @Override
    public String getServletInfo()
    {
        return "Bar code caller";
    }
}
