/*
 * Sends short notification messages to several users at once. Modes 4 and 5 send, the default mode
 * renders the form, and modes 1–3 add nothing to the page body. Sending builds a single multi-row
 * INSERT into notificationqueue with one tuple per comma-separated recipient id. All tuples share
 * the same message text prefixed with the sender's id and name, and each has an empty DetailsLink.
 * The form posts back with rpMode 4, so submitting it lands in the send branch.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Delivers internal quick notifications from the current user to one or more recipients.
 *
 * <p>
 * Served at <code>IMail_quicknotice.jsp</code>. By default the page renders the quick-notice form.
 * In the save modes (<code>rpMode=4</code> and <code>rpMode=5</code>) the servlet reads the posted
 * <code>RID</code> recipient list and <code>Message</code> text, queues one <code>notificationqueue</code>
 * row per recipient and records a success message on the session.
 * </p>
 */
@WebServlet(name = "IMail_quicknotice", urlPatterns = {"/IMail_quicknotice", "/IMail_quicknotice.jsp"})
public class QuickNoticeServlet extends ApplicationServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbCon, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, dbCon);
        ApplicationHelper.checkAccess(request, session, dbCon, "46", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String msg = "";
        StringBuilder htmlBuilder = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // A constant-false throw makes SQLException a possible exception in the try
                    // body, so its catch clause compiles.
                    if (false) {
                        throw new SQLException();
                    }
                    String destination = ApplicationHelper.getParam(request, "RID");
                    // The message is read with a limit of 200, the same number as the form's
                    // maxlength.
                    String message = ApplicationHelper.getLimitedParam(request, "Message", 200);
                    if (ApplicationHelper.isEmpty(destination) || ApplicationHelper.isEmpty(message)) {
                        throw new ValidationException("Either Message  or recievers not provided");
                    }
                    // User 12 sending "hi" produces "From :12 - " followed by the user name, then
                    // " ::: hi", encoded once and reused for every recipient.
                    String encodedMessage = ApplicationHelper.encodeForDb("From :" + session.getUserId() + " - " + session.getUserName() + " ::: " + message);

                    // Every tuple is appended with a trailing comma, and removeTrailingChar strips
                    // the last one. RID "3,9" therefore yields VALUES ('3',...,''),('9',...,'').
                    String sQuery = "insert into `notificationqueue`(`UserID`,`Message`,`DetailsLink`) VALUES ";
                    for (String AssignID : ApplicationHelper.splitList(",", destination)) {
                        sQuery = sQuery + "('" + ApplicationHelper.encodeForDb(AssignID) + "','" + encodedMessage + "',''),";
                    }

                    dbCon.executeUpdate(ApplicationHelper.removeTrailingChar(sQuery, ','));
                    // The success message is added only after the update returns without throwing.
                    session.addSuccessMessage("Quick Notification Message  sent");
                } catch (SQLException e) {
                    ApplicationHelper.logSqlError(dbCon.getLogWriter(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.addErrorMessage(e.getMessage());
                }
                // The reply is appended after either outcome, including validation failures.
                ApplicationHelper.appendReply(htmlBuilder, session, null);
                break;
            default:
                ApplicationHelper.openForm(htmlBuilder, session, scriptName, new String[]{"rpMode", "4"});
                ApplicationHelper.writeUserPicker(htmlBuilder, session, "userpicker", "RID", ApplicationHelper.hasContent(ApplicationHelper.getRawParam(request, "RID")) ? ApplicationHelper.getSafeParam(request, "RID") : "", ApplicationHelper.translate(session, "Recipients"), true, new String[0]);
                // The 200-character maxlength matches the limit used when the message is read in
                // the send branch.
                ApplicationHelper.writeTextareaField(htmlBuilder, session, "Message", "", ApplicationHelper.translate(session, "Message"), null, true, new String[]{"rows", "2", "maxlength", "200"});
                ApplicationHelper.writeSubmitButtons(htmlBuilder, session, scriptName, ApplicationHelper.translate(session, "Cancel/Reset"), ApplicationHelper.translate(session, "Send"));
                break;
        }

        ApplicationHelper.renderPage(request, response, dbCon, session, ApplicationHelper.translate(session, "Send Quick Notification Message"), htmlBuilder, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "IMail_quicknotice";
    }
}
