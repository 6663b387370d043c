/*
 * Renders a payment-voucher breakdown page whose content depends on the rpMode request value. For
 * modes 1 to 3 it turns the date range, location, date column and user filters into one map. It
 * then runs four grouped sum queries through SqlBuilder.pvoucherFromWhere, grouped by payment
 * mode, location, registering user and fund category. Each grouping becomes an HTML table whose
 * totals link to a filtered PVoucher_View.jsp list. Modes 4 and 5 add nothing, and any other mode
 * emits the filter form plus a script that draws a pie chart per table; the accumulated HTML
 * always goes to ApplicationHelper.renderPage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map to this servlet, so links written against either name
 * reach the same handler.
 */
@WebServlet(name="PVoucher_ViewBreakdown", urlPatterns = {"/PVoucher_ViewBreakdown", "/PVoucher_ViewBreakdown.jsp"})
public class PVoucherBreakdownServlet extends ApplicationServlet {

    public PVoucherBreakdownServlet() {
    }

    @Override
    public void renderPage(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp, DbConnection conn, UserSession session) {
        // Two access checks run before any HTML is built; the second uses permission code "158",
        // the same code the list query servlet checks.
        ApplicationHelper.checkAccess(req, resp, session, conn);
        ApplicationHelper.checkAccess(req, session, conn, "158", true);
        String scriptname = ApplicationHelper.getScriptName(req);

        StringBuilder html = new StringBuilder();
        // BEGIN *********Generate Report***********************************
        String sql = "";
        // rpMode selects the branch below: 1, 2 and 3 share the report code, 4 and 5 leave html
        // empty, and every other value falls to the filter form.
        int rpMode = ApplicationHelper.getRpMode(req, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String startDate0 = ApplicationHelper.getStartDate(req, session);
                String stopDate0 = ApplicationHelper.getStopDate(req, session);
                String locationID0 = ApplicationHelper.getDefaultLocationId(req, session, conn);
                // DateObject defaults to DateTime and is replaced only by one of the three listed
                // column names, so an unexpected value such as "Amount" is ignored; as a result
                // the map below always carries a DateObject entry.
                String dateObject0 = "DateTime";
                if (ApplicationHelper.hasText(ApplicationHelper.getParameter(req, "DateObject"))) {
                    String requestedDateObject = ApplicationHelper.getStringParam(req, "DateObject");
                    if ("Date".equals(requestedDateObject) || "DateRegistered".equals(requestedDateObject) || "DateTime".equals(requestedDateObject)) {
                        dateObject0 = requestedDateObject;
                    }
                }
                String partyID0 = "";
                String userID0 = "";
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(req, "UserID"))) {
                    String requestedUserID = ApplicationHelper.getStringParam(req, "UserID");
                    // The user filter is kept only when the trimmed value is all digits: " 42 "
                    // becomes "42", while "4a" leaves userID0 empty and no UserID condition is
                    // added.
                    if (requestedUserID != null && requestedUserID.trim().matches("\\d+")) {
                        userID0 = requestedUserID.trim();
                    }
                }
                //get wheres
                Map<String, String> wheres0 = new HashMap<>();
                // Each filter enters wheres0 only when it has text, so an absent location, date or
                // user drops that condition; the one map feeds all four queries, so every table is
                // filtered the same way.
                if (ApplicationHelper.hasText(locationID0)) {
                    wheres0.put("LocationID", locationID0);
                }
                if (ApplicationHelper.hasText(session.locationIds)) {
                    wheres0.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.hasText(startDate0)) {
                    wheres0.put("startDate", startDate0);
                }
                if (ApplicationHelper.hasText(stopDate0)) {
                    wheres0.put("stopDate", stopDate0);
                }
                if (ApplicationHelper.hasText(dateObject0)) {
                    wheres0.put("DateObject", dateObject0);
                }
                if (ApplicationHelper.hasText(userID0)) {
                    wheres0.put("UserID", userID0);
                }
                // The drill-down link carries the dates reformatted with the session's date
                // format, while the heading shows them as received; each row appends its own
                // grouping key, for example Mode=1 gives drillUrl + "&Mode=1".
                String startdate2xx = ApplicationHelper.formatDate(session.dateFormat, startDate0, "");
                String stopdate2xx = ApplicationHelper.formatDate(session.dateFormat, stopDate0, "");
                String drillUrl = "PVoucher_View.jsp?autosubmit=1&startDate=" + startdate2xx + "&stopDate=" + stopdate2xx;
                ApplicationHelper.appendHtml(html, "<h3 >Payment Vouchers between " + startDate0 + " and " + stopDate0 + "</h3>");
                //--***************BEGIN DISTRIBUTION ///
                sql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`Mode` " + SqlBuilder.pvoucherFromWhere(session.getConfig("ExpenseEditLimit"), wheres0) + " group by `Mode` ";
                ApplicationHelper.appendHtml(html, "<div ><h3 class=\"underline\">Distribution of Payment Vouchers by Payment Mode</h3><table class=\" table table-condensed table-striped table-hover\" ><thead><tr><th>Payment Mode</th><th>Amount</th></tr></thead><tbody>");
                // Each amount is multiplied by its ToGCRate before summing, and all four queries
                // share the FROM/WHERE built from the ExpenseEditLimit setting and wheres0, so the
                // tables cover the same vouchers and totals are formatted in the session's base
                // currency.
                QueryResult rs0a = conn.query(sql);
                while (rs0a.next()) {
                    String modeName = "";
                    // Mode codes 0, 1 and 2 get names; any other code still yields a row, with an
                    // empty name cell but a working link.
                    switch (rs0a.getInt("Mode")) {
                        case 0:
                            modeName = "Cash";
                            break;
                        case 1:
                            modeName = "Bank Transfer";
                            break;
                        case 2:
                            modeName = "Cheque";
                            break;
                    }
                    String detalsLink = drillUrl + "&Mode=" + rs0a.getInt("Mode");
                    ApplicationHelper.appendHtml(html, "<tr><td>" + modeName + "</td><td><a href='" + detalsLink + "' title='View Details'>" + ApplicationHelper.formatMoney(rs0a.getString("data"), session.getBaseCurrency()) + "</a></td></tr>");
                }
                rs0a.close();
                ApplicationHelper.appendHtml(html, "</tbody>    </table></div>");
                //----Location distribution ----------------
                sql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pvoucher`.`LocationID` " + SqlBuilder.pvoucherFromWhere(session.getConfig("ExpenseEditLimit"), wheres0) + " group by `LocationID` ";
                ApplicationHelper.appendHtml(html, "<div ><h3 class=\"underline\">Distribution of Payment-Voucher by " + session.getLocationLabel() + "</h3><table class=\" table table-condensed table-striped table-hover\" ><thead><tr><th>" + session.getLocationLabel() + "</th><th>Amount</th></tr></thead><tbody>");
                QueryResult rs0 = conn.query(sql);
                while (rs0.next()) {
                    // Location names come from the session lookup keyed by the grouped LocationID,
                    // and the link filters the list to that one location.
                    String detalsLink = drillUrl + "&LocationID=" + rs0.getInt("LocationID");
                    ApplicationHelper.appendHtml(html, "<tr><td>" + session.getLocationName(rs0.getInt("LocationID")) + "</td><td><a href='" + detalsLink + "' title='View Details'>" + ApplicationHelper.formatMoney(rs0.getString("data"), session.getBaseCurrency()) + "</a></td></tr>");
                }
                rs0.close();

                ApplicationHelper.appendHtml(html, "</tbody>    </table></div>");
                //**---------USERS
                sql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pvoucher`.`UserID` " + SqlBuilder.pvoucherFromWhere(session.getConfig("ExpenseEditLimit"), wheres0) + " group by `UserID` ";
                ApplicationHelper.appendHtml(html, "<div ><h3 class=\"underline\">Distribution of Payment-Vouchers by " + session.getUserLabel() + "-Registration</h3><table class=\" table table-condensed table-striped table-hover\" ><thead><tr><th>" + session.getUserLabel() + "</th><th>Amount</th></tr></thead><tbody>");
                // rs0 is reused for the user and category queries, which is why each earlier
                // result is closed before the variable is reassigned.
                rs0 = conn.query(sql);
                while (rs0.next()) {
                    String detalsLink = drillUrl + "&UserID=" + rs0.getInt("UserID");
                    ApplicationHelper.appendHtml(html, "<tr><td>" + session.getUserName(rs0.getInt("UserID")) + "</td><td><a href='" + detalsLink + "' title='View Details'>" + ApplicationHelper.formatMoney(rs0.getString("data"), session.getBaseCurrency()) + "</a></td></tr>");
                }
                rs0.close();

                ApplicationHelper.appendHtml(html, "</tbody>    </table></div>");
                //**---------FUND CATEGORIES
                sql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pvoucher`.`CategoryID` " + SqlBuilder.pvoucherFromWhere(session.getConfig("ExpenseEditLimit"), wheres0) + " group by `CategoryID` ";
                ApplicationHelper.appendHtml(html, "<div ><h3 class=\"underline\">Distribution of Payment-Vouchers by Fund-Category</h3><table class=\" table table-condensed table-striped table-hover\" ><thead><tr><th>Fund-Category</th><th>Amount</th></tr></thead><tbody>");
                rs0 = conn.query(sql);
                while (rs0.next()) {
                    // The category name costs one extra query per grouped row; an ID with no
                    // expense_category row shows an empty name, and rs00 is closed inside the loop
                    // so each lookup releases its result before the next.
                    QueryResult rs00 = conn.query("SELECT `Name` FROM `expense_category` where `ID`=" + rs0.getInt("CategoryID"));
                    String xx = rs00.next() ? rs00.getString("Name") : "";
                    rs00.close();
                    String detalsLink = drillUrl + "&CategoryID=" + rs0.getInt("CategoryID");
                    ApplicationHelper.appendHtml(html, "<tr><td>" + xx + "</td><td><a href='" + detalsLink + "' title='View Details'>" + ApplicationHelper.formatMoney(rs0.getString("data"), session.getBaseCurrency()) + "</a></td></tr>");
                }

                rs0.close();
                ApplicationHelper.appendHtml(html, "</tbody>    </table></div>");

                //*****************ENDDISTRIBUTION ///
                break;
            case 4:
            case 5:
                break;
            default:
                // The form header receives drawchart, named from scriptname, as its callback;
                // location picker, date range, date-column radio buttons and user picker follow in
                // that order.
                ApplicationHelper.writeChartHeader(html, session, scriptname, new String[]{"callback", "pU.ps." + scriptname + ".drawchart"});
                ApplicationHelper.appendLocationPicker(html, session);
                ApplicationHelper.appendDateRangeSection(html, session);
                // The radio group offers only Date and DateRegistered, with Date checked;
                // DateTime, the server-side default, applies only when no choice is submitted.
                ApplicationHelper.appendRadioGroup(html, session,
                        ApplicationHelper.translate(session, "Date") + " "
                        + ApplicationHelper.translate(session, "parameter") + " "
                        + ApplicationHelper.translate(session, "to") + " "
                        + ApplicationHelper.translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"Date\"  "
                        + "checked    />" + ApplicationHelper.translate(session, "Value") + " " + ApplicationHelper.translate(session, "Date")
                        + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  />"
                        + "" + ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "Written") + " \n");
                // The picker is prefilled with the raw UserID parameter, not the digit-checked
                // value the report branch uses.
                ApplicationHelper.writeUserPicker(html, session, "userpicker", "UserID", ApplicationHelper.isPresent(ApplicationHelper.getParameter(req, "UserID")) ? ApplicationHelper.getStringParam(req, "UserID") : "", ApplicationHelper.translate(session, session.getUserLabel()) + "-ID", new String[0]);

                // The drawchart function sizes each chart to 96% of the enclosing panel width with
                // a 700px floor and a fixed 500px height, so a 1000px panel gives 960 by 500 and a
                // 600px panel gives 700 by 500; containers are numbered 1, 2, 3 in table order.
                ApplicationHelper.appendChartScript(html, session, scriptname);
                // script that draws a pie chart for every table in the data target
                ApplicationHelper.appendHtml(html, "                       "
                        + "<script>   pU.ps." + scriptname + ".drawchart=function()\n\t{"
                        + "var par=$('#" + scriptname + "charttarget');\n"
                        + "var ccc='.mdicell-body';if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " var chartc=0;"
                        + "$('table',$('#" + scriptname + "datatarget')).each(function(){"
                        + "  chartc++;"
                        + "  var tab_=$(this);"
                        + "  var tt='';"
                        + "tab_.parent().append('<div id=\"" + scriptname + "chart_'+chartc+'\"></div>');\n"
                        + "drawPieChart(tab_,'" + scriptname + "chart_'+chartc,w,h,tt);"
                        + "});\n"
                        + "\t}"
                        + "</script>    \n");

                break;

        }

        // Every branch ends here, so modes 4 and 5 render the page with an empty body; rpMode is
        // passed on with the HTML.
        ApplicationHelper.renderPage(req, resp, conn, session, ApplicationHelper.translate(session, "View") + " " + ApplicationHelper.translate(session, "Payment Vouchers") + " Breakdown ", html, rpMode);
        return;
    }

    @Override
    public String getServletInfo() {
        // Returns the same name the servlet is registered under.
        return "PVoucher_ViewBreakdown";
    }
}
