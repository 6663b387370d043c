/*
 * Overrides handleRequest rather than renderPage, so it gets no database connection or session,
 * and writes two fixed lines of plain text with caching disabled.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = {"/testpage2", "/testpage2.jsp"}, name = "testpage2")
public class TestPage2Servlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void handleRequest(HttpServletRequest request,
            HttpServletResponse response) {
        ApplicationHelper.setPlainTextHeaders(response);
        ApplicationHelper.setNoCacheHeaders(response);
        PrintWriter pw = response.getWriter();
        ApplicationHelper.writeText(pw, "Sample page content");

        ApplicationHelper.writeText(pw, "Content 2\n");
    }
}
