/*
 * Sends a test email to the address in the To request parameter and reports the outcome as page
 * text. Only rpMode values other than 1 to 5 do any work; those five leave the buffer empty. When
 * the session's mail status is 0, a warning alert is written straight to the response and the
 * method returns without calling writePage. Otherwise the mail is sent with a timestamped subject
 * and body and one attachment. A success line or the error message is then rendered through
 * writePage with the fixed mode 6.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_Mailtest", urlPatterns = {"/User_Mailtest", "/User_Mailtest.jsp"})
public class UserMailTest extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, connection);
        // Module privilege is checked against the ids 82, 213, 216 and 218 before anything else
        // runs.
        ApplicationHelper.checkModulePrivilege(request, session, connection, "82,213,216,218", true);
        ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int rpMode = getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                String To, Reply_To, Subject, BodyHtml;
                if (session.getMailStatus() == 0) {
                    session.addAlert("Email sending not enabled");
                    appendWarningAlert(sb, session);
                    writeResponse(response, sb);
                    return;
                }
                try {

                    To = getParam(request, "To");
                    Reply_To = To;
                    // Subject and body each call currentDateTime, so the two stamps can differ if
                    // the clock moves on between the calls.
                    Subject = "TEST MAIL ON: " + currentDateTime(session.locale, session.getZone());
                    BodyHtml = "TEST MAIL ON: <b>" + currentDateTime(session.locale, session.getZone()) + "</b>";
                    String subf = "/";
                    String pub = ApplicationHelper.joinPath(session.contextPath, "/");
                    String attname = "HTML File Attachment";
                    // The attachment is passed as a two-element array, display name first and path
                    // second; the path is the joined context path, a slash and 404.html.
                    String path = pub + subf + "404.html";

                    // A false result becomes a ValidationException. The generic catch below turns
                    // it into page text.
                    if (false == sendMail(connection, session, 0, To, Subject, BodyHtml, new String[]{attname, path}, true, true, sb)) {
                        throw new ValidationException("Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  Mail Login Credentials valid");
                    } else {
                        append(sb, "MAIL SENT SUCCESSFULLY");
                    }

                } catch (Exception ex) {
                    // Any exception in the send step ends here, including the one thrown for a
                    // false result, and only its message is shown.
                    append(sb, ex.getMessage());
                }
                append(sb, "");
                break;

        }
        writePage(request, response, connection, session, translate(session, ""), sb, 6);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "IMail_composeexec";
    }
}
