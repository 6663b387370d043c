/*
 * Works out the current week from the database's UTC date, from Monday through today. It stores
 * both dates, formatted for the session, as the startDate and stopDate request attributes. It then
 * hands the same request and response to the periodic financial summary servlet.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_WklyFinSummary", urlPatterns = {"/Dash_WklyFinSummary", "/Dash_WklyFinSummary.jsp"})
public class WeeklyFinSummaryServlet extends ApplicationServlet {
    
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)  {
        ApplicationHelper.checkAccess(request, response, session, db);
        // Variable declarations and initialization
        String sql="";
        // Today's date is taken from the database in UTC, not from the JVM clock.
        sql="SELECT UTC_DATE() as `data`";
        QueryResult rs= db.query(sql);
        rs.next();
        String date=rs.getString("data");
        sql="SELECT DAYOFWEEK('"+date+"') as `data`";

        rs= db.query(sql);
        rs.next(); 
        // MySQL's DAYOFWEEK returns 1 for Sunday through 7 for Saturday.
        int day=rs.getInt("data");
        // Convert the day of week to the number of days since Monday
        switch (day) {
            case 1:
                day=6;
                break;
            case 2:
                day=0;
                break;
            case 3:
                day=1;
                break;
            case 4:
                day=2;
                break;
            case 5:
                day=3;
                break;
            case 6:
                day=4;
                break;
            case 7:
                day=5;
                break;
            default:
                break;
        }
        // Subtracting that offset from today gives the week's Monday; on a Monday the offset is 0,
        // so start and stop are the same day.
        sql="SELECT DATE_SUB('"+date+"', INTERVAL "+day+" DAY) as `data`";
        rs= db.query(sql);
        rs.next();
        String startDate=rs.getString("data");
        request.setAttribute("startDate", ApplicationHelper.formatDate(session.dateFormat, startDate,""));
        request.setAttribute("stopDate", ApplicationHelper.formatDate(session.dateFormat, date,""));
        // The summary servlet picks up the two request attributes set above and writes directly to
        // this response.
        invokeServletQuietly(request,response,db,session,"/Dash_PFinSummary.jsp",DashPFinSummaryServlet.class);
    }
    @Override
    public String getServletInfo() {
        return "Reports_PeriodicFsummaryDetails";
    }
}
