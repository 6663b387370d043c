/*
 * Writes the text "Test Page" to the response as HTML. Nothing reads the request, database or
 * session.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "test", urlPatterns = {"/test",
    "/test.jsp"})
public class TestPage extends ApplicationServlet
{

    @Override
    @SneakyThrows
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession session)
    {
        final StringBuilder body = new StringBuilder();

        final PrintWriter out = response.getWriter();
        response.setContentType("text/html");


        // The text goes straight to the writer rather than through body. body stays empty, so the
        // later flush adds nothing.
        out.append("Test Page");

        ApplicationHelper.flushBuilder(out, body);

    }

    @Override
    public String getServletInfo()
    {
        return "Bar code caller";
    }
}
