/*
 * Sends a test mail through the application's mail helper and reports the outcome as uncached
 * plain text. The recipient is a fixed default unless a non-empty "to" parameter replaces it.
 * Failures from the access check or from the sender are caught and written into the body with
 * their stack trace, so a response is still produced.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "mail", urlPatterns = {"/mail",
    "/mail.jsp"
})
public class MailPage extends ApplicationServlet
{

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)
    {
        StringBuilder body = new StringBuilder();
        try
        {
            // The access check runs before anything is appended. If it throws, the catch below
            // writes the error in place of the mail result.
            ApplicationHelper.checkAccess(request, response, session, db, 5, false);
            ApplicationHelper.appendText(body, "About to trigger mailer");

            boolean sent = true;
            String email = "test.recipient@mail.example";

            String r_email = ApplicationHelper.getParam(request, "to");
            if (ApplicationHelper.isNotEmpty(r_email))
            {
                email = r_email;
            }
            String subject = "Test Mail With Custom Mail Server";
            String message = "Hello this mail is from custom mail sever;";

            // A false return appends the error text with the subject and message, then clears sent
            // so the success line is skipped. The helper also receives body and may append its own
            // output to it.
            if (!ApplicationHelper.sendTestMail(db, session, 0, email, subject, message, null, true, true, body))
            {
                ApplicationHelper.appendText(body, "Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  Mail Login Credentials valid"+subject+"\n"+"" +message+"\n");
                sent = false;
            }
            if (sent)
            {
                ApplicationHelper.appendText(body, "Mail Went Successfully");
            }
        }
        catch (Exception e)
        {
            ApplicationHelper.appendText(body, e.getMessage());
            ApplicationHelper.appendStackTrace(e, body);
        }

        PrintWriter out = response.getWriter();
        ApplicationHelper.setPlainTextHeaders(response);
        ApplicationHelper.setNoCacheHeaders(response);

        ApplicationHelper.flushBuilder(out, body);
    }

    @Override
    public String getServletInfo()
    {
        return "Bar code caller";
    }
}
