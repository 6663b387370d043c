/*
 * Shows one received memo. Only the default mode does work; modes 1–5 render an empty body. The
 * row is matched on both the requested ID and the viewer's user id as receiver, so another user's
 * message is reported as not found. An unread row is marked read and its sender is notified before
 * the page is built. The reply and forward links pass the sender, date, stored file Path and a
 * prefixed subject to the compose page, which reads the body back from that Path.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Displays one message from the current user's inbox and updates its read status.
 *
 *
 * Served at <code>IMail_inboxdetails.jsp</code>. The servlet authenticates the current session,
 * resolves the requested inbox record by <code>ID</code>, and renders the message metadata and body content.
 * When the message is still unread, it marks it as read and notifies the original sender.
 */
@WebServlet(name = "IMail_inboxdetails", urlPatterns = {"/IMail_inboxdetails", "/IMail_inboxdetails.jsp"})
public class InboxDetailsServlet extends ApplicationServlet {
    // Lombok's SneakyThrows rethrows checked exceptions from the body without a throws clause.
    // Nothing is caught here, so a thrown exception, such as the not-found case, skips the
    // renderPage call below.
    @Override
    @SneakyThrows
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
                break;
            case 5:
                break;
            default:
                String paramID = ApplicationHelper.getSafeParam(request, "ID");
                QueryResult rsS = dbCon.executeQuery("SELECT * FROM `message` where `ReceiverID`=" + session.getUserId() + " and `ID`='" + ApplicationHelper.encodeForDb(paramID) + "'");
                if (rsS.next()) {
                    // Only status 0 changes to read, so later views of the same memo neither
                    // update the row nor notify the sender again.
                    if (rsS.getInt("Status") == 0) {
                        // The update repeats the receiver condition, so it can only touch the row
                        // just read.
                        dbCon.executeUpdate("UPDATE `message` SET `Status` = '1' where `ReceiverID`=" + session.getUserId() + " and `ID`='" + ApplicationHelper.encodeForDb(paramID) + "'");
                        ApplicationHelper.queueNotification(session, dbCon, 25, 0, rsS.getString("SenderID"), session.getUserName() + " has read MEMO: " + rsS.getString("Subject"), "", "", false);
                    }
                    // DateTime and DateTime_ are joined with a space and formatted as one string
                    // in the viewer's time zone and date format.
                    ApplicationHelper.appendHtml(htmlBuilder, "<table class=\"table table-condensed table-striped\" >" + "<tr><td>" + ApplicationHelper.translate(session, "Date/Time Received") + ": </td>"
                            + "<td>" + ApplicationHelper.formatDateTime(session.timeZone, session.getDateFormat(), rsS.getString("DateTime") + " " + rsS.getString("DateTime_")) + "         </td>" + "</tr>"
                            + "<tr>" + "<td>" + ApplicationHelper.translate(session, "Sender's ID") + ": </td>"
                            + "<td>" + rsS.getString("SenderID")
                            + "<a href=\"IMail_compose.jsp?RID=" + rsS.getString("SenderID") + "&Subject=" + ApplicationHelper.encodeForUrl("RE:" + rsS.getString("Subject")) + "&Reply=" + rsS.getString("SenderID") + "&Date=" + rsS.getString("DateTime") + "&Path=" + rsS.getString("Path") + "\" title=\"Reply To This Message\">" + ApplicationHelper.translate(session, "Reply") + "</a>&nbsp;&nbsp;&nbsp;"
                            + " <a href=\"IMail_compose.jsp?From=" + rsS.getString("SenderID") + "&Date=" + rsS.getString("DateTime") + "&Path=" + rsS.getString("Path") + "&Subject=" + ApplicationHelper.encodeForUrl("FWD:" + rsS.getString("Subject")) + "\" title=\"Forward This Message\">" + ApplicationHelper.translate(session, "Forward") + "</a>" + "</td>" + "</tr>"
                            + "<tr>" + "<td>" + ApplicationHelper.translate(session, "Name") + ": </td>"
                            + "<td> " + ApplicationHelper.escapeHtml(rsS.getString("Name")) + "\n" + "</td>" + "</tr>"
                            + "<tr class=\"od\">" + "<td>" + ApplicationHelper.translate(session, "Subject") + ": </td>"
                            + "<td> " + ApplicationHelper.escapeHtml(rsS.getString("Subject")) + "\n" + "</td>" + "</tr>"
                            + "<tr>" + "<td colspan='2'>" + "<div  class=\"messageview\">");


                    // The memo body is the text file stored under ClientRes at the row's relative
                    // Path.
                    ApplicationHelper.appendFileLinks(htmlBuilder, session.properties.getProperty("ClientResPath") + "/ClientRes/" + rsS.getString("Path"));
                    ApplicationHelper.appendHtml(htmlBuilder, "</div></td></tr>" + "</table>");
                } else {
                    // The result is closed here because the close after this block is skipped once
                    // the exception is thrown.
                    rsS.close();
                    throw new ValidationException("Record not Found");
                }
                rsS.close();

        }

        ApplicationHelper.renderPage(request, response, dbCon, session, ApplicationHelper.translate(session, "Received Memo Details"), htmlBuilder, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "IMail_inboxdetails";
    }
}
