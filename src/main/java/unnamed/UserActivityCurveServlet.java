/*
 * Renders a chart page of how many events one user logged over a date range. Modes 1 to 3 build a
 * two-column HTML table of date labels and event counts from `act_log`. Without a `Grouping` value
 * that table comes from one grouped query; with one, it comes from a separate count query for each
 * period that DateUtils produces. Modes 4 and 5 add nothing to the buffer. Any other mode emits
 * the filter form and a `drawchart` script that draws an area chart from the first table inside
 * the data target. In every case the buffer and mode go to `ApplicationHelper.renderPage`.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserActivityCurve", urlPatterns = {"/Admin_UserActivityCurve", "/Admin_UserActivityCurve.jsp"})
public class UserActivityCurveServlet extends ApplicationServlet {

    @Override
	public java.lang.String getServletInfo() {
        return "Servlet/Page Admin_UserActivityCurve";
    }

    // Escapes a value for use inside a single-quoted SQL literal.
    private static String sqlEscape(String value) {
        // Backslashes are doubled and single quotes are doubled, so `O'Brien` becomes `O''Brien`.
        // Neither replacement produces the other's character, so their order does not change the
        // result. Null comes back as null, and string concatenation then writes it as the text
        // null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Both access checks run before the mode is read, ahead of every query and every piece of
        // output. The second check passes the fixed code "74" with a true flag.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "74", true);
        String scriptName = ApplicationHelper.getScriptName(request);

        StringBuilder pagebuffer = new StringBuilder();
        QueryResult lrs = null;
        // `rpMode` picks the output: 1 to 3 build the data table, 4 and 5 add nothing, and every
        // other value builds the form and chart script.
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        String qry;
        switch (rpMode) {
            case 1:         // HTML
            case 2:         // XML
            case 3:
                String UserID = ApplicationHelper.getParameter(request, "UserID");
                String StartDate = ApplicationHelper.getStartDate(request, session);
                String StopDate = ApplicationHelper.getStopDate(request, session);
                // An empty start or stop date is replaced by the text `UTC_DATE()`. That text is
                // then used by both branches below, either placed in the query or passed to
                // DateUtils.
                if (ApplicationHelper.isEmpty(StartDate)) {
                    StartDate = "UTC_DATE()";
                }
                if (ApplicationHelper.isEmpty(StopDate)) {
                    StopDate = "UTC_DATE()";
                }

                // The table id is `scriptName` plus "charttable". The header has two columns, and
                // every row appended below must match them: a date or period label, then an event
                // count.
                ApplicationHelper.appendHtml(pagebuffer, "<table class=\"table table-condensed table-striped table-hover\" id=\"" + scriptName + "charttable\">"
                        + "<thead>"
                        + "<tr>"
                        + "    <th>" + ApplicationHelper.localize(session, "Date") + "</th>"
                        + "    <th>" + ApplicationHelper.localize(session, "Total Events") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");

                // A missing or empty `Grouping` parameter takes the single-query path. Any value,
                // normally one chosen in the form's "Aggregate By" select, takes the per-period
                // path.
                if (ApplicationHelper.isEmpty(ApplicationHelper.getParameter(request, "Grouping"))) {
                    String s1 = StartDate;
                    String s2 = StopDate;
                    if (s1.equalsIgnoreCase("UTC_DATE()")) {
                        s1 = "" + StartDate;
                    } else {
                        s1 = "" + StartDate;
                    }
                    if (s2.equalsIgnoreCase("UTC_DATE()")) {
                        s2 = "" + StopDate;
                    } else {
                        s2 = "" + StopDate;
                    }

                    // The fragment starts with "and" because it follows "where 1 >0", which is
                    // always true. For UserID 12 it reads ` and `UserID`='12' and `DateTime`
                    // BETWEEN '…' and '…'`, with both bounds escaped.
                    String sqry = " and `UserID`='" + sqlEscape(UserID) + "' and `DateTime` BETWEEN '" + sqlEscape(s1) + "' and '" + sqlEscape(s2) + "'";
                    // Rows are grouped by the full `DateTime` value, labelled with
                    // `Date(DateTime)` and returned in ascending `DateTime` order.
                    qry = ""
                            + "\t\t\t select  count(*) AS `Events`, Date( `DateTime` ) AS `Date` FROM `act_log` where 1 >0 " + sqry + ""
                            + " GROUP BY `DateTime`"
                            + " ORDER BY `DateTime` ASC\t ";
                    lrs = db.executeQuery(qry);
                    while (lrs.next()) {
                        // A row whose count is zero gets no table row.
                        if (lrs.getInt("Events") == 0) {
                            continue;
                        }
                        ApplicationHelper.appendHtml(pagebuffer, "<tr><td>" + lrs.getString("Date") + "</td><td>" + lrs.getString("Events") + "</td></tr>");
                    }
                    lrs.close();
                } else {
                    String sDate = StartDate;
                    String eDate = StopDate;

                    String pGroup = ApplicationHelper.getParameter(request, "Grouping");
                    // The label, start and stop arrays are read in parallel. Entry `idx` of the
                    // labels names the period bounded by entry `idx` of the starts and stops.
                    DateUtils dates = new DateUtils(sDate, eDate, pGroup, db);
                    String[] plabels = dates.getLabels();
                    String[] pstarts = dates.getStartTimes();
                    String[] pstops = dates.getEndTimes();
                    dates.prepare();

                    String sQry = null;
                    // The loop bound comes from `countPeriods` on the labels, not from the arrays'
                    // lengths.
                    int periods = ApplicationHelper.countPeriods(plabels);
                    for (int idx = 0; idx < periods; idx++) {
                        String sqry = " and `UserID`='" + sqlEscape(UserID) + "' and `DateTime` BETWEEN '" + sqlEscape(pstarts[idx]) + "'" + " and '" + sqlEscape(pstops[idx]) + "'";
                        sQry = ""
                                + " select count( * ) AS `Events` FROM `act_log` where 1 >0 " + sqry + "";

                        lrs = db.executeQuery(sQry);
                        // Each count query returns one row, so a single `next()` positions on it
                        // before `Events` is read.
                        lrs.next();
                        // Periods with no events are left out, so the table lists only periods
                        // with activity.
                        if (lrs.getInt("Events") == 0) {
                            continue;
                        }
                        ApplicationHelper.appendHtml(pagebuffer, "<tr><td>" + plabels[idx] + "</td><td>" + lrs.getString("Events") + "</td></tr>");
                        lrs.close();
                    }
                }
                // Closes the table for both branches.
                ApplicationHelper.appendHtml(pagebuffer, "</tbody></table>");
                break;
            // Modes 4 and 5 leave the buffer empty, so `renderPage` receives an empty body for
            // them.
            case 4:
            case 5:
                break;
            default:
                // The callback names `pU.ps.<scriptName>.drawchart`, which is the function defined
                // by the script appended at the end of this branch.
                ApplicationHelper.appendChartScripts(pagebuffer, session, scriptName, new String[]{"callback", "pU.ps." + scriptName + ".drawchart"});
                // The picker is prefilled with the request's UserID when that parameter is set,
                // and otherwise left empty.
                ApplicationHelper.appendUserPicker(pagebuffer, session, "userpicker", "UserID", ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "UserID")) ? ApplicationHelper.getParam(request, "UserID") : "", ApplicationHelper.localize(session, session.getUserLabel()) + "-ID", new String[0]);
                ApplicationHelper.appendEmptyDateRange(pagebuffer, session);
                // The select's name is `Grouping`, so its chosen value comes back as the parameter
                // that selects the per-period path above.
                ApplicationHelper.appendLabeledField(pagebuffer, session, ApplicationHelper.localize(session, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + scriptName + "Grouping\">" + ApplicationHelper.buildPeriodOptions(session) + "</select>");
                ApplicationHelper.appendChartScript(pagebuffer, session, scriptName);
                // `drawchart` takes its width from the nearest `.mdicell-body` ancestor, or
                // `.content` when `pU.isbhtml` is set. The width is passed through `filter`,
                // multiplied by 0.96 and raised to at least 700, with a fixed height of 500. For
                // example, 1000 gives 960, while 600 gives 576 and is raised to 700.
                ApplicationHelper.appendHtml(pagebuffer, ""
                        + "                  <script> \t\t\t\t   pU.ps." + scriptName + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\tvar titleY='Events';\n"
                        + "\t\n"
                        + "var par=$('#" + scriptName + "charttarget');\n"
                        + "var ctable=$('#" + scriptName + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">"+ApplicationHelper.localize(session,"Chart Table")+"</h3>  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + "  drawAreaChart(\n"
                        + "\t\t\t\t$('table',$('#" + scriptName + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'User Actvity Curve'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script> \n");
                break;
        }
        // The title is the session's user label followed by "s " and the localized "Activity
        // Curve".
        ApplicationHelper.renderPage(request, response, db, session, session.getUserLabel() + "s " + ApplicationHelper.localize(session, "Activity Curve"), pagebuffer, rpMode);
    }
}
