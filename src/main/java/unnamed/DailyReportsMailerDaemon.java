/*
 * Runs today's daily mailing for every enabled client of type 1 or 6 that has a database name and
 * an unexpired licence. One connection and one UserSession are switched to each client's database
 * before mailReports is called with today as both dates. A failure for one client is logged with a
 * timestamp and the loop moves on. After the last client, the connection is closed and the log is
 * written.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "DailyReportsMailerDaemon", urlPatterns = {"/DailyReportsMailerDaemon"})
public class DailyReportsMailerDaemon extends DailyReportsMailer {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection daemonConn, UserSession daemonUser) {

        StringBuilder out = new StringBuilder();

        //loop over all enabled clients of type 1 and 6 and run the report for today's date
        String today = ApplicationHelper.getToday();

        QueryResult rs = daemonConn.query("select `ID`,`DB_NAME` from `erprev_posrev`.`clients2` where `Enabled`=1 and (`Type`=1 OR `Type`=6 )  and `DB_NAME`!='' and `LicenseExpires` > UTC_TIMESTAMP()");
        while (rs.next()) {
            try {//even if error continue to the next client
                ApplicationHelper.appendHtml(out, ApplicationHelper.getTimestamp() + " Executing for client " + rs.getString("ID") + " " + rs.getString("DB_NAME") + "<br/>");
                // The DBName property and the active database are switched together, before
                // mailReports loads that client's company settings into the shared user.
                daemonUser.connectionProps.setProperty("DBName", rs.getString("DB_NAME"));
                daemonConn.useDatabase(rs.getString("DB_NAME"));
                mailReports(request, response, daemonConn, daemonUser, out, today, today);
            } catch (Exception e) {//catch all and report the reason
                ApplicationHelper.appendHtml(out, ApplicationHelper.getTimestamp() + " " + e.getMessage() + "<br/>");
            }
        }
        rs.closeStatement();
        daemonConn.closeConnection();
        response.setContentType("text/html");
        ApplicationHelper.writeOutput(response.getWriter(), out);
    }

    @Override
    public String getServletInfo() {
        return "About Page for the applcation";
    }
}
