/*
 * Renders a ten-field form that posts back to the same URL. On every request it logs the first
 * field's submitted value and shows the form action as a warning above the form.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "get_post", urlPatterns = {"/get_post",
    "/get_post.jsp"
})
public class GetPostPage extends ApplicationServlet
{

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)
    {
        StringBuilder body = new StringBuilder();

        // This runs before the form is built, so a value posted from name_0 is recorded when the
        // form comes back.
        ApplicationHelper.logValue( ApplicationHelper.getParamValue(request, "name_0"));

        PrintWriter out = response.getWriter();
        response.setContentType("text/html");

        ApplicationHelper.appendWarningMessage(body,ApplicationHelper.getFormAction(request) );
        ApplicationHelper.appendText(body, "<form method='post'>");
        // Fields are named name_0 through name_9, and each is paired with label_0 through label_9.
        for (int i = 0; i < 10; i += 1)
        {
            ApplicationHelper.appendLabeledField(body, session, "name_" + i, "label_" + i);
        }
        ApplicationHelper.appendText(body, "<input type='submit' value='submit'/></form>");

        ApplicationHelper.flushBuilder(out, body);
    }

    @Override
    public String getServletInfo()
    {
        return "Bar code caller";
    }
}
