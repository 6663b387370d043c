/*
 * Wraps the sales summary report as a dashboard panel with location and duration pickers.
 * renderPage turns the Duration parameter into start and stop dates, then writes two pickers whose
 * change handlers reload this same page with both values. It then places flags and dates on the
 * request and runs SalesSummaryServlet into a BufferedResponse. The captured content is appended
 * below the pickers.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_SalesSummary", urlPatterns = {"/Dash_SalesSummary", "/Dash_SalesSummary.jsp"})
public class DashSalesSummary extends ApplicationServlet {

    public DashSalesSummary() {
    }

    // Output order is the pickers, a clearing div, then the embedded report. Everything goes to
    // the client in a single write at the end.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, dbConnection);
        ApplicationHelper.checkModulePrivilege(request, userSession, dbConnection, "146", false, false);
        final StringBuilder out = new StringBuilder();
        final String _FX = "";
        // _SN prefixes the element IDs, so each picker's handler can read the other's current
        // value by ID through $$$.
        final String _SN = ApplicationHelper.getScriptName(request);
        String strLocId1;
        strLocId1 = ApplicationHelper.getDefaultLocationId(request, userSession, dbConnection);
        // Any Duration outside 0 to 4 matches no case, leaving the dates and label empty.
        int iType = ApplicationHelper.getIntParameter(request, "Duration");
        String strPeriod = "", strStartDate = "", strLabel = "";

        DateRange oDateRange = DateRangeFactory.getDateRange(dbConnection);
        switch (iType) {
            case 0:
                strStartDate = oDateRange.today;
                strPeriod = oDateRange.today;
                strLabel = "Today";
                break;
            case 1:
                strStartDate = oDateRange.weekStart;
                strPeriod = oDateRange.weekEnd;
                strLabel = "This Week";
                break;
            case 2:
                strStartDate = oDateRange.monthStart;
                strPeriod = oDateRange.monthEnd;
                strLabel = "This Month";
                break;
            case 3:
                strStartDate = oDateRange.quarterStart;
                strPeriod = oDateRange.quarterEnd;
                strLabel = "This Quarter";
                break;
            case 4:
                strStartDate = oDateRange.yearStart;
                strPeriod = oDateRange.yearEnd;
                strLabel = "This Year";
                break;
        }

        // Changing the location reloads the page with the new location and the duration currently
        // chosen in the _SN-prefixed duration select.
        ApplicationHelper.writeLocationPicker(out, userSession, strLocId1, null, "pU.getData(this,'Dash_SalesSummary.jsp?LocationID='+this.value+'&Duration='+$$$('" + _SN + "duration')); ", _SN + "LocationID");
        // Each option is marked selected when it equals iType, so the select shows the period the
        // page was loaded with.
        ApplicationHelper.appendDurationSelect(out, userSession, ApplicationHelper.translate(userSession, "Duration"), "<select  class=\"form-control\" id=\"" + _SN + "duration\" onchange=\"pU.getData(this,'Dash_SalesSummary.jsp?LocationID='+$$$('" + _SN + "LocationID')+'&Duration='+this.value); \">\n"
                + "<option value=\"0\" " + (iType == 0 ? "selected" : "") + ">Today</option>\n"
                + "<option value=\"1\" " + (iType == 1 ? "selected" : "") + ">This Week</option>\n"
                + "<option value=\"2\" " + (iType == 2 ? "selected" : "") + " >This Month</option>\n"
                + "<option value=\"3\" " + (iType == 3 ? "selected" : "") + ">This Quarter</option>\n"
                + "<option value=\"4\" " + (iType == 4 ? "selected" : "") + ">This Year</option>\n"
                + "</select>\n"
        );

        ApplicationHelper.appendHtml(out, "<div class='clear mb10'></div>");
        // These attributes are set before invokeServlet, so they are already on the request object
        // passed to the report servlet.
        request.setAttribute("rpMode", "1");
        request.setAttribute("_noUI", "1");
        request.setAttribute("startDate", strStartDate);
        request.setAttribute("stopDate", strPeriod);
        request.setAttribute("_4mdash", "1");
        // Wrapping the response collects the report's output here rather than sending it to the
        // client, so it can be appended after the pickers in out.
        final BufferedResponse resp = new BufferedResponse(response);
        invokeServlet(request, resp, dbConnection, userSession, "/Sales_Summary.jsp", SalesSummaryServlet.class);
        ApplicationHelper.appendHtml(out, resp.getContent());

        ApplicationHelper.setHtmlHeaders(response);
        if (userSession.printMode) {
            ApplicationHelper.setCache5Minutes(response);
        }
        ApplicationHelper.writeOutput(response.getWriter(), out);
    }

    @Override
    public String getServletInfo() {
        return "Dash_SalesSummary";
    }
}
