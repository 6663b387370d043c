/*
 * Renders the inbox dashboard widget as one HTML table of the current user's messages dated today
 * in UTC. After the access check and the module-46 privilege check, it builds the header row, adds
 * up to 20 message rows and closes the table. Only then are the headers, the optional caching and
 * the body written to the response, so nothing reaches the client until the whole table exists.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_Imailview", urlPatterns = {"/Dash_Imailview", "/Dash_Imailview.jsp"})
public class InboxViewServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConn, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, dbConn, 2);
        ApplicationHelper.checkModulePrivilege(request, userSession, dbConn, "46", false, false);
        StringBuilder html = new StringBuilder();
        int isResult0 = 0;
        String additionNote2="";
        ApplicationHelper.appendHtml(html,"<table  class=\"advtablesorter table table-condensed table-striped table-hover removeifemptybody\"  >"
                + "     <thead><tr><th>" + ApplicationHelper.translateLabel(userSession, "Time") + "</th>"
                + "<th>" + ApplicationHelper.translateLabel(userSession, "Sender's Name") + "</th>"
                + "<th>" + ApplicationHelper.translateLabel(userSession, "Subject") + "</th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
        );
        // The receiver filter is appended to the date, ordering and limit clauses at the call
        // below. Lower Status values sort first, so a 0 comes before a 1, and rows within each
        // status run newest first.
        String sql = "SELECT * FROM `message` where `ReceiverID`=" + userSession.getUserId() + "";
        QueryResult rsResult = dbConn.executeQuery(sql + " and   `DateTime` = UTC_DATE() order by `Status` asc, `DateTime_` desc limit 20");
        int cnt = 0, nread = 0;
        while (rsResult.next()) {
            if (isResult0 == 1) {
                isResult0 = 0;
            } else {
                isResult0 = 1;
            }
            cnt++;
            String stext = "";
            // A Status of exactly 1 leaves the subject cell unstyled. Any other value gives the
            // cell the munread class and increments nread.
            if (rsResult.getByte("Status") == 1) {
            } else {
                stext = "munread";
                nread++;
            }
            // Sender name and subject are truncated, with bounds 0 to 20 and 0 to 70, before HTML
            // escaping, so a cut never splits an escape sequence.
            ApplicationHelper.appendHtml(html,"<tr><td>" + ApplicationHelper.formatDateTime(userSession.dateFormat, rsResult.getString("DateTime_")) + "</td>"
                    + "<td>" + ApplicationHelper.escapeHtml(ApplicationHelper.truncate(rsResult.getString("Name"), 0, 20)) + "</td>"
                    + "<td class=\"" + stext + "\"><a href=\"IMail_inboxdetails.jsp?_durl=1&ID=" + rsResult.getString("ID") + "\">" + ApplicationHelper.escapeHtml(ApplicationHelper.truncate(rsResult.getString("Subject"), 0, 70)) + "</a></td>"
                    + "</tr>");

        }
        rsResult.close();
        ApplicationHelper.appendHtml(html,"</tbody>    </table>");

        // Headers and the optional two-minute cache are set before getWriter, so they go out ahead
        // of the body.
        ApplicationHelper.setHtmlHeaders(response);
        if(userSession.cachingEnabled){
            ApplicationHelper.setCache2Minutes(response);
        }
        ApplicationHelper.writeOutput(response.getWriter(), html);

    }

    @Override
    public String getServletInfo() {
        return "Dash_Imailview";
    }

}
