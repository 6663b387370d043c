/*
 * Renders the petty-cash expense breakdown report, choosing its output by the rpMode request
 * parameter. Modes 1 to 3 run three grouped sum queries over one shared filter map and emit a
 * table per grouping: location, user and category. Modes 4 and 5 add nothing. Every other value
 * builds the filter form with location, date range and user pickers, plus a drawchart script that
 * draws one pie chart per table in the data target. Every branch then hands the buffer to
 * writeReportPage together with rpMode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PettyCashViewEntriesBreakdown", urlPatterns = {"/Fin_PettyCashViewEntriesBreakdown", "/Fin_PettyCashViewEntriesBreakdown.jsp"})
public class PettyCashBreakdownServlet extends ApplicationServlet 
{
	@Override
         public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {
        // Both access checks run before any output is built. The second one passes the key "501",
        // the same key the entries query servlet checks.
        ApplicationHelper.checkAccess(request, response, user,db);
        ApplicationHelper.checkAccess(request, user, db, "501", true);
        
        String sn = ApplicationHelper.getScriptName(request);
        QueryResult rs;
        // Reused for each table row built in the result loops.
        String aa = "";

        StringBuilder sb = new StringBuilder();
        //'Report Parameters
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String start = ApplicationHelper.getStartDate(request, user);
                String stop = ApplicationHelper.getStopDate(request, user);
                String lc = ApplicationHelper.getDefaultLocationId(request, user, db);

                
                String entrypoint = "";
                // An empty string stands in when the UserID parameter is absent.
                String uid=ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "UserID"))?ApplicationHelper.getParameterValue(request, "UserID"):"";
     
                
                // All three queries read this one map, so every table sums the same filtered set
                // of entries. Type is always "2", and each other filter is added only when it has
                // a value.
                Map<String, String> params = new HashMap<>();
                params.put("Type", "2");
                if (ApplicationHelper.hasValue(lc)) {
                    params.put("LocationID", lc);
                }
                if (ApplicationHelper.hasValue(user.locationIds)) {
                    params.put("LocationIDs", user.locationIds);
                }
                if (ApplicationHelper.hasValue(start)) {
                    params.put("startDate",start);
                }
                if (ApplicationHelper.hasValue(stop)) {
                    params.put("stopDate",stop);
                }
                if (ApplicationHelper.hasValue(uid)) {
                    params.put("UserID",uid);
                }

                // The dates are escaped before they go into the heading.
                ApplicationHelper.appendHtml(sb, "<h3 >Petty-Cash-Expense between " + escapeHtml(start) + " and " + escapeHtml(stop) + "</h3>");
                // The builder's text follows the select list and comes before the group by, so it
                // supplies the rest of the statement. Each amount is converted by its own rate
                // before summing. For example, 10 at rate 2 plus 5 at rate 1 in the same location
                // gives 25.
                String sql1 = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pettycashitem`.`LocationID` "
                + SqlBuilder.pettyCashEntriesSql(false,user.getSetting("ExpenseEditLimit"),params) + " group by `LocationID` ";
                ApplicationHelper.appendHtml(sb, "<div ><h3 class=\"underline\">Distribution of Petty-Cash-Expense by " + user.getLocationLabel() + "</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + user.getLocationLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                rs = db.query(sql1);
                while (rs.next()) {
                    aa = "<tr><td>" + user.getLocationName(rs.getInt("LocationID")) + "</td><td>" + ApplicationHelper.formatAmountText(rs.getString("data"), user.getAmountFormat()) + "</td></tr>";
                    ApplicationHelper.appendHtml(sb,aa );
                }
                // Closed before rs is reassigned to the next query.
                rs.close();
                ApplicationHelper.appendHtml(sb, "</tbody>    </table></div>");
                
                // Same filter and same converted sum as the location table, grouped by the user
                // who registered the entry.
                String sql2 = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pettycashitem`.`UserID` "
                + SqlBuilder.pettyCashEntriesSql(false,user.getSetting("ExpenseEditLimit"),params) + " group by `UserID` ";
                
                ApplicationHelper.appendHtml(sb, "<div ><h3 class=\"underline\">Distribution of Petty-Cash-Expense by " + user.getUserLabel() + "-Registration</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + user.getUserLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                rs = db.query(sql2);
                while (rs.next()) {
                    // Turns the numeric UserID into a display name through the session.
                    aa = "<tr><td>" + user.getUserName(rs.getInt("UserID"))
                    + "</td><td>" + ApplicationHelper.formatAmountText(rs.getString("data"), user.getAmountFormat())
                    + "</td></tr>";
                    ApplicationHelper.appendHtml(sb,aa );
                }
                rs.close();
                ApplicationHelper.appendHtml(sb, "</tbody>    </table></div>");
                
                
                String sql3 = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pettycashitem`.`CategoryID` "
                + SqlBuilder.pettyCashEntriesSql(false,user.getSetting("ExpenseEditLimit"),params) + " group by `CategoryID` ";
                ApplicationHelper.appendHtml(sb, "<div ><h3 class=\"underline\">Distribution of Petty-Cash-Expense by Fund-Category</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>Fund-Category</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                // Category names are not in the grouped result, so each row triggers its own
                // lookup below.
                rs = db.query(sql3);
                while (rs.next()) {
                    // look up the category name for each grouped row
                    QueryResult rs_ = db.query("SELECT `Name` FROM `expense_category` where `ID`=" + rs.getInt("CategoryID"));
                    // A category with no matching row shows an empty name rather than failing.
                    String cn = rs_.next() ? rs_.getString("Name") : "";
                    // Closed on every iteration, so only one lookup result is open at a time.
                    rs_.close();
                    ApplicationHelper.appendHtml(sb, "<tr><td>" + cn + "</td><td>" + ApplicationHelper.formatAmountText(rs.getString("data"), user.getAmountFormat()) + "</td></tr>");
                }
                rs.close();
                ApplicationHelper.appendHtml(sb, "</tbody>    </table></div>");
                
                break;
            }
            // These modes leave the buffer empty, yet the report page is still written below.
            case 4:
            case 5:

                
                break;

            default:
                 // Registers pU.ps.<sn>.drawchart as the callback, which is the function defined
                 // in the script below.
                 ApplicationHelper.writeChartCallbacks(sb, user, sn, new String[]{"callback", "pU.ps." + sn + ".drawchart"});
                ApplicationHelper.appendDefaultLocationSelect(sb, user);
                ApplicationHelper.addEmptyDateRange(sb,user);
        
                
                // Same parameter rule as the report branch, used here to preselect the user
                // picker.
                String uid = (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "UserID")))?ApplicationHelper.getParameterValue(request, "UserID"):"";
                ApplicationHelper.appendPopupPicker(sb, user, "userpicker", "UserID",uid, ApplicationHelper.localizeCaption(user, user.getUserLabel()) + "-ID");
                
                ApplicationHelper.writeFetchDataChart(sb,user, sn);
                
                // drawchart sizes the charts from the enclosing panel: .content when pU.isbhtml is
                // set, else .mdicell-body. The width is 96% of that panel, at least 700 and 500
                // high. For example, a 600 px panel gives 576, which is raised to 700. Each table
                // gets a numbered sibling div to hold its pie chart.
                ApplicationHelper.appendHtml(sb, "                       "
                        + "<script>   "
                        + "pU.ps." + sn + ".drawchart=function()\n"
                        + "	{"
                        + "var par=$('#" + sn + "charttarget');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " var chartc=0;"
                        + "$('table',$('#" + sn + "datatarget')).each(function(){"
                        + "  chartc++;"
                        + "  var tab_=$(this);"
                        + "  var tt='';"
                        + "tab_.parent().append('<div id=\"" + sn + "chart_'+chartc+'\"></div>');\n"
                        + "drawPieChart(tab_,'" + sn + "chart_'+chartc,w,h,tt);"
                        + "});\n"
                        + "	}"
                        + "</script>    \n");

                break;
        }
        // The title is assembled from localized captions, and rpMode is passed so the page can
        // tell the form apart from result output.
        ApplicationHelper.writeReportPage(request,response,db,user,ApplicationHelper.localizeCaption(user, "View") + " "+ ApplicationHelper.localizeCaption(
                user, "Expense") + " Breakdown ", sb, rpMode);
    }
    // Replaces the five HTML-special characters with entities and copies everything else. For
    // example, a<b becomes a&lt;b. Null returns null instead of throwing.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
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

    @Override
    public String getServletInfo() {
        return "Fin_PettyCashViewEntriesBreakdown";
    }
}
