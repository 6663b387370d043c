/*
 * Builds an expense breakdown page whose content depends on the rpMode request parameter. Modes 1
 * to 3 read date, location, date-column and user filters into one shared condition map. They then
 * run four grouped sum queries through SqlBuilder.expenseFromWhere and render each as a table
 * whose totals link to Fin_ExpenseView.jsp for that group. Modes 4 and 5 add nothing, and any
 * other mode writes the filter form plus a script that draws a pie chart from each table. Every
 * mode ends in ApplicationHelper.renderPage with the collected HTML and the mode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpenseViewBreakdown", urlPatterns = {"/Fin_ExpenseViewBreakdown", "/Fin_ExpenseViewBreakdown.jsp"})
public class ExpenseViewBreakdownServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Both access checks, the general one and the one for code "69" with the flag true, run
        // before any parameter is read or any query is built.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "69", true);

        //---------------------parameters processing ---------------
        String scriptName = ApplicationHelper.getScriptName(request);
        String PageTitle = "";
        StringBuilder sb = new StringBuilder();
        // rpMode picks the branch below: 1, 2 and 3 share the report code, 4 and 5 leave the body
        // empty, and every other value, including 0, writes the filter form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String startDate = ApplicationHelper.getStartDate(request, session);
                String stopDate = ApplicationHelper.getStopDate(request, session);
                String locationID = ApplicationHelper.getDefaultLocationId(request, session, db);
                // The date column defaults to DateTime and changes only when a DateObject
                // parameter has a value; the radio group in the default branch offers DateTime and
                // DateTimeRegistered.
                String DateTimeString = "DateTime";
                if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "DateObject"))) {
                    DateTimeString = ApplicationHelper.getParam(request, "DateObject");
                }
                String userid = "";
                if (ApplicationHelper.isNonBlank(ApplicationHelper.getRawParam(request, "UserID"))) {
                    userid = ApplicationHelper.getParam(request, "UserID");
                }
                //------Begin processing conditions-----------------------
                Map conditionAndParams = new HashMap();
                // One map feeds all four queries, so every table is filtered the same way; a key
                // is added only when its value is present, so an empty start date adds no
                // startDate entry.
                if (ApplicationHelper.hasValue(locationID)) {
                    conditionAndParams.put("LocationID", locationID);
                }
                if (ApplicationHelper.hasValue(session.locationIds)) {
                    conditionAndParams.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.hasValue(startDate)) {
                    conditionAndParams.put("startDate", startDate);
                }
                if (ApplicationHelper.hasValue(stopDate)) {
                    conditionAndParams.put("stopDate", stopDate);
                }
                if (ApplicationHelper.hasValue(DateTimeString)) {
                    conditionAndParams.put("DateObject", DateTimeString);
                }

                if (ApplicationHelper.hasValue(userid)) {
                    conditionAndParams.put("UserID", userid);
                }
                // Without privilege 244 the UserID key is overwritten with the session user's own
                // ID, so the UserID parameter is ignored; for example, user 3 asking for user 7
                // still gets only user 3's totals.
                if (!session.hasPrivilege(244)) {
                    conditionAndParams.put("UserID", session.getUserId() + "");
                }
                // The drill-down links carry the dates reformatted with the session date format,
                // with "" passed as the default, while the heading below shows the raw values.
                String startDateX = ApplicationHelper.formatDateOrDefault(session.dateFormat, startDate, "");
                String stopDateX = ApplicationHelper.formatDateOrDefault(session.dateFormat, stopDate, "");
                // Every group link starts from this URL and appends one filter, such as
                // &FundFrom=1; only the date range is carried over, not the location, user or
                // date-column choice.
                String baseUrl = "Fin_ExpenseView.jsp?autosubmit=1&startDate=" + startDateX + "&stopDate=" + stopDateX;
                ApplicationHelper.appendHtml(sb, "<h3 >Expense between " + startDate + " and " + stopDate + "</h3>");
                //Distribution by Fund type
                String query10 = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`FundFrom` " + SqlBuilder.expenseFromWhere(session.getConfigValue("ExpenseEditLimit"), conditionAndParams) + " group by `FundFrom` ";
                ApplicationHelper.appendHtml(sb, "<div ><h3 class=\"underline\">Distribution of Expense by Fund Types</h3><table class=\" table table-condensed table-striped table-hover\" ><thead><tr><th>Fund Type</th><th>Amount</th></tr></thead><tbody>");
                // Each query sums Amount times ToGCRate per group, so rows of 100 at rate 1.0 and
                // 50 at rate 2.0 in the same fund total 200; all four queries share this
                // expression and the condition map, and differ only in the grouping column.
                QueryResult rs10 = db.query(query10);
                while (rs10.next()) {
                    String FundTypeStr = "";
                    // Only fund codes 0, 1 and 2 get a label; any other code leaves the name cell
                    // blank but still writes the row and its link.
                    switch (rs10.getInt("FundFrom")) {
                        case 0:
                            FundTypeStr = "Cash";
                            break;
                        case 1:
                            FundTypeStr = "Bank";
                            break;
                        case 2:
                            FundTypeStr = "PREPAYMENT";
                            break;
                    }
                    String details_10_url = baseUrl + "&FundFrom=" + rs10.getInt("FundFrom");
                    ApplicationHelper.appendHtml(sb, "<tr><td>" + FundTypeStr + "</td><td><a href='" + details_10_url + "' title='View Details'>" + ApplicationHelper.formatFixed(rs10.getString("data"), session.getDecimalPlaces()) + "</a></td></tr>");
                }
                // Each result set is released once its rows are written, before the next query
                // runs.
                rs10.release();
                ApplicationHelper.appendHtml(sb, "</tbody>    </table></div>");
                //----Distribution by location
                String query20 = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`expensies`.`LocationID` " + SqlBuilder.expenseFromWhere(session.getConfigValue("ExpenseEditLimit"), conditionAndParams) + " group by `LocationID` ";
                ApplicationHelper.appendHtml(sb, "<div ><h3 class=\"underline\">Distribution of Expense by " + session.getLocationLabel() + "</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + session.getLocationLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                QueryResult rs20 = db.query(query20);
                while (rs20.next()) {
                    String details_10_url = baseUrl + "&LocationID=" + rs20.getInt("LocationID");
                    // Location names come from session.getLocationName by ID rather than from a
                    // join, and the group value is appended to the link as &LocationID.
                    ApplicationHelper.appendHtml(sb, "<tr><td>" + session.getLocationName(rs20.getInt("LocationID")) + "</td><td><a href='" + details_10_url + "' title='View Details'>" + ApplicationHelper.formatFixed(rs20.getString("data"), session.getDecimalPlaces()) + "</a></td></tr>");
                }
                rs20.release();
                ApplicationHelper.appendHtml(sb, "</tbody>    </table></div>");

                //----Distribution by User
                String query30 = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`expensies`.`UserID` " + SqlBuilder.expenseFromWhere(session.getConfigValue("ExpenseEditLimit"), conditionAndParams) + " group by `UserID` ";
                ApplicationHelper.appendHtml(sb, "<div ><h3 class=\"underline\">Distribution of Expense by " + session.getUserLabel() + "-Registration</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + session.getUserLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                QueryResult rs30 = db.query(query30);
                while (rs30.next()) {
                    String details_30_url = baseUrl + "&UserID=" + rs30.getInt("UserID");
                    // User rows follow the same pattern: the name comes from
                    // session.getUserNameById and the header text from the session's user label.
                    ApplicationHelper.appendHtml(sb, "<tr><td>" + session.getUserNameById(rs30.getInt("UserID")) + "</td><td><a href='" + details_30_url + "' title='View Details'>" + ApplicationHelper.formatFixed(rs30.getString("data"), session.getDecimalPlaces()) + "</a></td></tr>");
                }
                rs30.release();
                ApplicationHelper.appendHtml(sb, "</tbody>    </table></div>");

                //Distribution by Fund Category ---------------------
                String query40 = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`expensies`.`CategoryID` " + SqlBuilder.expenseFromWhere(session.getConfigValue("ExpenseEditLimit"), conditionAndParams) + " group by `CategoryID` ";
                ApplicationHelper.appendHtml(sb, "<div ><h3 class=\"underline\">Distribution of Expense by Fund-Category</h3><table class=\" table table-condensed table-striped table-hover\" ><thead><tr><th>Fund-Category</th><th>Amount</th></tr></thead><tbody>");
                QueryResult rs40 = db.query(query40);
                while (rs40.next()) {

                    // One extra query per category row fetches the category Name by ID, so N
                    // categories cost N+1 queries; the inner result is released before the row is
                    // written.
                    QueryResult qry = db.query("SELECT `Name` FROM `expense_category` where `ID`=" + rs40.getInt("CategoryID"));
                    qry.next();
                    String cat = qry.getString("Name");
                    qry.release();
                    String details_40_url = baseUrl + "&CategoryID=" + rs40.getInt("CategoryID");
                    ApplicationHelper.appendHtml(sb, "<tr><td>" + cat + "</td><td><a href='" + details_40_url + "' title='View Details'>" + ApplicationHelper.formatFixed(rs40.getString("data"), session.getDecimalPlaces()) + "</a></td></tr>");
                }
                rs40.release();
                ApplicationHelper.appendHtml(sb, "</tbody>    </table></div>");
                break;
            // Modes 4 and 5 leave sb empty, so renderPage below receives no content for them.
            case 4:
            case 5:

                break;
            default:

                // Registers pU.ps.<scriptName>.drawchart as the chart callback, and the script
                // written at the end of this branch defines that same function, so the two names
                // must match.
                ApplicationHelper.appendChartScripts(sb, session, scriptName, new String[]{"callback","pU.ps." + scriptName + ".drawchart"});

                ApplicationHelper.appendLocationFilter(sb, session);
                ApplicationHelper.appendDateFilter(sb, session);
                // choice of the date column the filter applies to
                ApplicationHelper.appendRadioGroup(sb, session,
                        ApplicationHelper.translate(session, "Date") + " " +
                        ApplicationHelper.translate(session, "parameter") + " " +
                        ApplicationHelper.translate(session, "to") + " " +
                        ApplicationHelper.translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + ApplicationHelper.translate(session, "Value") + " " + ApplicationHelper.translate(session, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeRegistered\"  />" + ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "Written") + " \n");
                // The user picker is prefilled with the UserID parameter when it is non-blank, and
                // otherwise left empty.
                ApplicationHelper.appendUserPicker(sb, session, "userpicker", "UserID", ApplicationHelper.isNonBlank(ApplicationHelper.getRawParam(request, "UserID")) ? ApplicationHelper.getParam(request, "UserID") : "", ApplicationHelper.translate(session, session.getUserLabel()) + "-ID");
                ApplicationHelper.writeChartScript(sb, session, scriptName);
                // The drawing function sizes charts to 96% of the enclosing .mdicell-body, or
                // .content when pU.isbhtml is set, with a floor of 700 and a fixed height of 500.
                // A 1000px container gives 960, and a 600px one gives 576, which is raised to 700.
                // Each table in the data target gets its own appended chart div, numbered from 1,
                // and is passed to drawPieChart.
                ApplicationHelper.appendHtml(sb, "                       <script>"
                        + "   "
                        + "pU.ps." + scriptName + ".drawchart=function()\n"
                        + "\t{"
                        + "var par=$('#" + scriptName + "charttarget');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " var chartc=0;"
                        + "$('table',$('#" + scriptName + "datatarget')).each(function(){"
                        + "  chartc++;"
                        + "  var tab_=$(this);"
                        + "  var tt='';"
                        + "tab_.parent().append('<div id=\"" + scriptName + "chart_'+chartc+'\"></div>');\n"
                        + "drawPieChart(tab_,'" + scriptName + "chart_'+chartc,w,h,tt);"
                        + "});\n"
                        + "\t}"
                        + "</script>    \n");

                break;

        }//end render mode
        // Runs for every mode and passes the title, the collected HTML and rpMode.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View") + " " + ApplicationHelper.translate(session, "Expense") + " Breakdown ", sb, rpMode);

    }

    @Override
    public String getServletInfo() {
        // Same string as the servlet name in the annotation.
        return "Fin_ExpenseViewBreakdown";
    }
}
