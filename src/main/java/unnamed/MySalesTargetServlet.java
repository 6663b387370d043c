/*
 * Shows the current user's sales target for this month as a dashboard widget. It checks access and
 * module 79, then sets Year, a two-digit Month, UserID and rpMode for /Target_User_View.jsp. It
 * runs that view through TargetUserView into a BufferedResponse and reads the result back with
 * getContent. It sends the result with HTML headers, adding a five-minute cache when caching is
 * enabled.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.Calendar;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_MySalesTarget", urlPatterns = {"/Dash_MySalesTarget", "/Dash_MySalesTarget.jsp"})
public class MySalesTargetServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConn, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, dbConn, 2);
        ApplicationHelper.checkModulePrivilege(request, userSession, dbConn, "79", false, false);
        
        StringBuilder html = new StringBuilder();
        // The month is zero-based in Calendar, hence the increment. For example, a raw 0 becomes
        // "01" after padding, while 10 and 11 become "11" and "12".
        int month = Calendar.getInstance().get(Calendar.MONTH);
        month++;
        int year = Calendar.getInstance().get(Calendar.YEAR);
        request.setAttribute("Year", year + "");
        request.setAttribute("Month", (month < 10 ? "0" : "") + month + "");
        request.setAttribute("UserID",  userSession.getUserId() + "");
        request.setAttribute("rpMode", "1");
        
        request.setAttribute("_noUI", "1");
        // The real response is left untouched until the captured output is copied and the headers
        // are set.
        BufferedResponse response0 = new BufferedResponse(response);
        invokeServlet(request, response0, dbConn, userSession, "/Target_User_View.jsp", TargetUserView.class);
        ApplicationHelper.appendHtml(html, response0.getContent());

        ApplicationHelper.setHtmlHeaders(response);
        if(userSession.cachingEnabled){
            ApplicationHelper.setCache5Minutes(response);
        }
        ApplicationHelper.writeOutput(response.getWriter(), html);

    }

    @Override
    public String getServletInfo() {
        return "Dash_MySalesTarget";
    }

}
