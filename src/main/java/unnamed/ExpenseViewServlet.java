/*
 * Renders an HTML fragment listing the ten expense records with the highest IDs, above a location
 * selector whose change handler requests this same page with the chosen LocationID. After the
 * access and privilege checks, every piece of markup is appended to one StringBuilder. Rows come
 * from SqlBuilder.expenseQuery, filtered by the default location and the session's location list.
 * Response headers are set, and the buffer is written, only once the table is complete. Database
 * text passes through escapeHtml before it is placed in the page.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_ExpenseView", urlPatterns = {"/Dash_ExpenseView", "/Dash_ExpenseView.jsp"})
public class ExpenseViewServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Both checks come before any query or markup, so nothing is read or built until they have
        // run.
        ApplicationHelper.checkAccess(request, response, session, db, 2);
        ApplicationHelper.checkModulePrivilege(request, session, db, "11", false, false);

        StringBuilder sb = new StringBuilder();
        String html = "";
        ApplicationHelper.getScriptName(request);
        QueryResult rs;
        int counter = 0;
        String locationId;

        // Last expenses
        locationId = ApplicationHelper.getDefaultLocationId(request, session, db);
        // The onchange script targets Dash_ExpenseView.jsp, one of this servlet's URL patterns, so
        // picking a location reloads this list for that LocationID.
        ApplicationHelper.appendLocationSelect(sb, session, locationId, null, "pU.getData(this,'Dash_ExpenseView.jsp?LocationID='+this.value); ");
        ApplicationHelper.appendHtml(sb, "<div class='clear mb10'></div>");
        // The header cells set the column order: Purpose, Amount, Status, Date, Beneficiary, UID.
        // Each row below must append its cells in the same order.
        html = "<div class=\"table-responsive\"><table   class=\"table table-condensed table-striped table-hover removeifemptybody\" >"
                + "<thead>       <tr>"
                + "<th>" + ApplicationHelper.localize(session, "Purpose") + "</th>"
                + "<th>" + ApplicationHelper.localize(session, "Amount") + "</th>"
                + "<th>" + ApplicationHelper.localize(session, "Status") + "</th>"
                + "<th>" + ApplicationHelper.localize(session, "Date") + "</th>"
                + "<th>" + ApplicationHelper.localize(session, "Beneficiary") + "</th>"
                + "<th>UID</th>"
                + "       </tr>"
                + "</thead>"
                + "       <tbody>";
        ApplicationHelper.appendHtml(sb, html);
        // A key is added only when its value is non-empty. With no default location and no session
        // location list, the map passed to expenseQuery stays empty.
        Map extraArgs = new HashMap();
        if (ApplicationHelper.isNotEmpty(locationId)) {
            extraArgs.put("LocationID", locationId);
        }
        if (ApplicationHelper.isNotEmpty(session.locationIDs)) {
            extraArgs.put("LocationIDs", session.locationIDs);
        }
        // expenseQuery supplies everything after SELECT, built from the ExpenseEditLimit setting
        // and the location map. The ordering and limit are appended to that text on the next line.
        String SQL = "SELECT " + SqlBuilder.expenseQuery(session.getSetting("ExpenseEditLimit"), extraArgs);
        // Sorting on ID descending and keeping 10 rows means that, for IDs 1 to 25, the rows shown
        // are 25 down to 16.
        rs = db.executeQuery(SQL + " order by `ID` desc limit 10 ");
        int inc = 0;
        while (rs.next()) {
            if (inc == 1) {
                inc = 0;
            } else {
                inc = 1;
            }
            counter++;
            html = "<tr>"
                    + "<td><a title=\"Details\" href=\"Fin_ExpenseViewDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\">" + escapeHtml(rs.getString("Purpose")) + "</a></td>"
                    + "<td>" + session.formatCurrency(rs.getInt("Currency")) + " " + ApplicationHelper.formatAmount(rs.getDouble("Amount"), 2) + "</td>"
                    + "<td>";
            ApplicationHelper.appendHtml(sb, html);
            // Approved equal to 1 shows the check icon and -1 the canceled icon. Any other value,
            // such as 0, falls through to pending.
            if (rs.getInt("Approved") == 1) {
                ApplicationHelper.appendHtml(sb, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
            } else if (rs.getInt("Approved") == -1) {
                ApplicationHelper.appendHtml(sb, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
            } else {
                ApplicationHelper.appendHtml(sb, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
            }
            // Both DateTime and DateTimeRegistered_ go to formatDateTime, together with the
            // session's time zone and date format.
            html = "</td><td>" + ApplicationHelper.formatDateTime(session.timeZone, session.getDateFormat(), rs.getString("DateTime"), rs.getString("DateTimeRegistered_")) + "</td>"
                    + "<td>" + escapeHtml(rs.getString("Beneficiary")) + "</td>"
                    + "<td>" + escapeHtml(rs.getString("UserID")) + "</td>"
                    + "       </tr>";
            ApplicationHelper.appendHtml(sb, html);
        }
        rs.close();
        html = "</tbody>     </table></div>";
        ApplicationHelper.appendHtml(sb, html);

        // Headers are set after the whole body has been built. The five-minute cache header is
        // added only when caching is enabled for the session.
        ApplicationHelper.setHtmlHeaders(response);
        if (session.cacheEnabled) {
            ApplicationHelper.setCache5Minutes(response);
        }
        ApplicationHelper.writeOutput(response.getWriter(), sb);
    }

    @Override
    public String getServletInfo() {
        return "Dash_ExpenseView";
    }

    // Escapes the five characters that matter in HTML so database text can sit in element content
    // or a double-quoted attribute. Null stays null. Example: a<b & "c" becomes a&lt;b &amp;
    // &quot;c&quot;.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // The buffer starts at the input length and grows as each five- or six-character entity
        // replaces a single character.
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
