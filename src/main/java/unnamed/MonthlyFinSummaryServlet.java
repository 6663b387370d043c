/*
 * Derives the first day of the current UTC month and today's UTC date through database queries. It
 * stores both, formatted with the user's date format, as the startDate and stopDate request
 * attributes. It then delegates quietly to /Dash_PFinSummary.jsp via DashPFinSummaryServlet, which
 * gives a month-to-date range.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_MnthlyFinSummary", urlPatterns = {"/Dash_MnthlyFinSummary", "/Dash_MnthlyFinSummary.jsp"})
public class MonthlyFinSummaryServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConn, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, dbConn);
        QueryResult rsDt;
        String additionNote="";

        String startDt = "", stopDt = "";
        rsDt = dbConn.executeQuery("SELECT DAYOFMONTH(UTC_DATE()) as `data2`,"
                + " UTC_DATE() as `data`");
        rsDt.next();
        stopDt = rsDt.getString("data");
        startDt = stopDt;
        int day=rsDt.getInt("data2");
        // On the first of the month, start and stop stay equal. Otherwise day-1 days are
        // subtracted, so a day of month of 15 subtracts 14 and lands on day 1 of the same month.
        if(day!=1){
            rsDt = dbConn.executeQuery("SELECT DATE_SUB('"+startDt+"', INTERVAL " + (day-1) +" DAY) as `Data`");
            rsDt.next();
            startDt = rsDt.getString("Data");
        }
        request.setAttribute("startDate",ApplicationHelper.formatDate(userSession.dateFormat, startDt, ""));
         request.setAttribute("stopDate",ApplicationHelper.formatDate(userSession.dateFormat, stopDt, ""));
        invokeServletQuietly(request, response, dbConn, userSession, "/Dash_PFinSummary.jsp",DashPFinSummaryServlet.class);


    }

    @Override
    public String getServletInfo() {
         return "Dash_MnthlyFinSummary";
    }
}
