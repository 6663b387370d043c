/*
 * Shows this month's sales target for the user's location as a dashboard widget. After the access
 * check and the module-225 check, it sets Year, a zero-padded Month, LocationID and rpMode as
 * request attributes. It runs /Target_Location_View.jsp through TargetLocationView against a
 * BufferedResponse wrapper and copies the wrapper's content into a local buffer. It then writes
 * that buffer to the real response with HTML headers and an optional five-minute cache.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.Calendar;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_MyLocationSalesTarget", urlPatterns = {"/Dash_MyLocationSalesTarget", "/Dash_MyLocationSalesTarget.jsp"})
public class MyLocationSalesTargetServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConn, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, dbConn, 2);
        ApplicationHelper.checkModulePrivilege(request, userSession, dbConn, "225", false, false);

        StringBuilder html = new StringBuilder();
        // Calendar.MONTH is zero-based, so the increment gives 1 to 12. The padding below turns 3
        // into "03" and leaves 11 as "11". Both values come from the JVM default time zone.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        month++;
        int year = Calendar.getInstance().get(Calendar.YEAR);
        request.setAttribute("Year", year + "");
        request.setAttribute("Month", (month < 10 ? "0" : "") + month + "");
        request.setAttribute("LocationID",  userSession.getLocationId() + "");
        request.setAttribute("rpMode", "1");
        
        request.setAttribute("_noUI", "1");
        // The view writes into the wrapper, and its content reaches the real response only after
        // the headers below are set.
        BufferedResponse response0 = new BufferedResponse(response);
        invokeServlet(request, response0, dbConn, userSession, "/Target_Location_View.jsp", TargetLocationView.class);
        ApplicationHelper.appendHtml(html, response0.getContent());

        ApplicationHelper.setHtmlHeaders(response);
        if(userSession.cachingEnabled){
            ApplicationHelper.setCache5Minutes(response);
        }
        ApplicationHelper.writeOutput(response.getWriter(), html);

    }

    @Override
    public String getServletInfo() {
        return "Dash_MyLocationSalesTarget";
    }

}
