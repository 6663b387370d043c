/*
 * Renders a dashboard fragment that lists the ten most recent requisitions as an HTML table. After
 * the access and module checks, renderPage builds a parameter map that narrows the query by
 * location and, for users without wider access, by their own user ID. It passes that map to
 * SqlBuilder to get the select body. Each result row becomes a table row with a details link, a
 * computed amount, a status icon, a priority word and a formatted deadline. The page is built in a
 * StringBuilder and written to the response only after the headers are set.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers on both the bare path and the .jsp-suffixed path, so links that use either
 * form reach this same page.
 */
@WebServlet(name = "Dash_Requisitionview", urlPatterns = {"/Dash_Requisitionview", "/Dash_Requisitionview.jsp"})
public class DashRequisitionView extends ApplicationServlet {

    public DashRequisitionView() {
    }

    // Builds the whole table into a local buffer, then sets the headers and writes the buffer in
    // one call at the end.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession userSession) {
        QueryResult rsData;
        String strSql;
        // Both privilege checks run before any parameter is read or any query is built.
        ApplicationHelper.checkAccess(request, response, userSession, dbConnection, 2);
        ApplicationHelper.checkModulesPrivilege(request, userSession, dbConnection, "56,57,58,64", false, false);
        final StringBuilder out = new StringBuilder();
        final String FX = "";
        ApplicationHelper.getScriptName(request);

        ApplicationHelper.appendHtml(out, "<div class=\"table-responsive\"><table   class=\"table table-condensed table-striped table-hover\" >"
                + "<thead>"
                + "       <tr><th>" + ApplicationHelper.translate(userSession, "Description") + "</th>"
                + "<th>" + ApplicationHelper.translate(userSession, "Amount") + "</th>"
                + "<th>" + ApplicationHelper.translate(userSession, "Status") + "</th>"
                + "<th>" + ApplicationHelper.translate(userSession, "Priority") + "</th>"
                + "<th>" + ApplicationHelper.translate(userSession, "DeadLine") + "</th>"
                + "<th>" + ApplicationHelper.translate(userSession, "Dept") + "</th>"
                + "<th>" + ApplicationHelper.translate(userSession, "Requester") + "</th>"
                + "<th>UID</th>"
                + "       </tr>"
                + "</thead>"
                + "       <tbody>"
        );
        int iColor = 0;
        int iDepts = 0;
        // SqlBuilder.dashRequisitionQuery reads the keys of this map. A later put with the same
        // key replaces the earlier value, so the order of the puts below matters.
        final Map qryParams = new HashMap<>();
        // The location is taken from the request, checked against modules 64 and 57, and used only
        // when it has a value.
        String strLocId1 = ApplicationHelper.getLocationId(request, userSession, dbConnection, "64,57");
        if (ApplicationHelper.hasValue(strLocId1)) {
            qryParams.put("LocationID", strLocId1);
        }
        if (ApplicationHelper.hasValue(userSession.locationIds)) {
            qryParams.put("LocationIDs", userSession.locationIds);
        }
        // Users without location access under 64, 57 and 58 are limited to rows keyed by their own
        // user ID. The ID is turned into a string to match the other map values.
        if (!userSession.hasLocationAccess("64,57,58")) {
            qryParams.put("UserID", "" + userSession.getUserId());
        }
        // This runs after the request-based LocationID was put, so for users without access under
        // 64 and 57 it overwrites that value with the session's own location. A location passed in
        // the request therefore cannot widen their view.
        if (!userSession.hasLocationAccess("64,57")) {
            qryParams.put("LocationID", "" + userSession.getLocationId());
        }

        // SqlBuilder supplies everything after SELECT. The ordering and limit added on the next
        // line return the ten rows with the highest IDs.
        strSql = "SELECT " + SqlBuilder.dashRequisitionQuery(qryParams);
        rsData = dbConnection.query(strSql + " order by `ID` desc limit 10 ");
        while (rsData.next()) {
            if (iColor == 1) {
                iColor = 0;
            } else {
                iColor = 1;
            }
            iDepts++;
            // Amount is UnitPrice times Qty, formatted to two places after the currency symbol for
            // the row's Currency value. For example, 12.5 × 3 shows as 37.50.
            ApplicationHelper.appendHtml(out, "<tr><td><a title=\"Details\" href=\"Fin_RequisitionViewDetails.jsp?_durl=1&ID=" + rsData.getString("ID") + "\">" + ApplicationHelper.escapeHtml(rsData.getString("Description")) + "</a></td>"
                    + "<td>" + userSession.getCurrencySymbol(rsData.getInt("Currency")) + " " + ApplicationHelper.formatNumber(rsData.getDouble("UnitPrice") * rsData.getInt("Qty"), 2) + "</td>"
                    + "<td>"
            );
            // A Status of 1 shows the approved icon and -1 shows the canceled icon. Any other
            // value, including 0, falls through to pending.
            if (rsData.getInt("Status") == 1) {
                ApplicationHelper.appendHtml(out, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
            } else if (rsData.getInt("Status") == -1) {
                ApplicationHelper.appendHtml(out, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
            } else {
                ApplicationHelper.appendHtml(out, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
            }
            // A Priority of 1 reads Low and 2 reads Medium. Every other value, including 0 or 3,
            // reads High.
            ApplicationHelper.appendHtml(out, "</td><td>" + (rsData.getInt("Priority") == 1 ? "Low" : rsData.getInt("Priority") == 2 ? "Medium" : "High") + "</td>"
                    + "<td>" + ApplicationHelper.formatDeadline(userSession.dateFormat, userSession.getLanguage(), rsData.getString("DeadLine"), rsData.getString("DateTime_")) + "</td>"
                    + "<td>" + rsData.getString("Depts") + "</td>"
                    + "<td>" + ApplicationHelper.escapeHtml(rsData.getString("Requester")) + "</td>"
                    + "<td>" + rsData.getString("UserID") + "</td>"
                    + "       </tr>"
            );
        }
        rsData.close();
        ApplicationHelper.appendHtml(out, "</tbody>     </table></div>");
        // The headers are set only after the body is complete. In print mode the response is also
        // marked cacheable for five minutes.
        ApplicationHelper.setHtmlHeaders(response);
        if (userSession.printMode) {
            ApplicationHelper.setCache5Minutes(response);
        }
        ApplicationHelper.writeOutput(response.getWriter(), out);
    }

    @Override
    public String getServletInfo() {
        return "Dash_Requisitionview";
    }
}
