/*
 * Serves a static HTML page with a log textarea and a script defining logdata, which appends
 * entries to it. On load the script logs a note when the browser has no fetch API. The request,
 * database and session are not read.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "test_offline", urlPatterns = {"/test_offline",
    "/test_offline.jsp"})
public class TestOfflinePage extends AccountingUtil
{

    @Override
    @SneakyThrows
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession session)
    {
        final StringBuilder body = new StringBuilder();
        // The Java string doubles the backslash so the script receives '\n'. That gives each
        // logged entry its own line in the textarea.
        ApplicationHelper.appendText(body, "<textarea id='logarea' rows='20' style='width:100%'></textarea><script> function logdata(data){document.getElementById('logarea').value=document.getElementById('logarea').value+'\\n'+data;}if(!('fetch' in window)) logdata('fetch not found');</script>");

        final PrintWriter out = response.getWriter();
        response.setContentType("text/html");
        ApplicationHelper.flushBuilder(out, body);
    }

    @Override
    public String getServletInfo()
    {
        return "Bar code caller";
    }
}
