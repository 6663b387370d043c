/*
 * Serves a per-customer rate analysis. The default mode renders a search form (customer picker,
 * date range, grouping select) and a script defining the drawchart callback. Modes 1 to 3 return
 * an HTML table of invoice amounts, (Total + Vat) * ToGCRate, per day or per grouped period for
 * one customer. Modes 4 and 5 add nothing. Every branch only appends to sb, and the single
 * renderPage call at the end wraps it with the title and rpMode.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Cust_Rate", urlPatterns = {"/Cust_Rate", "/Cust_Rate.jsp"})
public class CustomerRateServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dB, UserSession session) {
        // The general session check runs first, then the check on privilege "67" with the flag
        // true.
        ApplicationHelper.checkAccess(request, response, session, dB);
        ApplicationHelper.checkAccess(request, session, dB, "67", true);
        // id prefixes every element id ("charttable", "charttarget", "datatarget", "Grouping") and
        // the callback name, so the form, the table and the drawchart script find each other.
        String id = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String tz = "0";
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "t"))) {
                    tz = ApplicationHelper.getParam(request, "t");
                } else if (ApplicationHelper.isBlank(tz)) {
                    tz = "0";
                }
                // A blank CustomerID raises ValidationException with the entity label, e.g.
                // "Customer not specified".
                String cuid = ApplicationHelper.getParam(request, "CustomerID");
                if (ApplicationHelper.isBlank(cuid)) {
                    throw new ValidationException(session.getEntityLabel() + " not specified");
                } else if (!session.hasAccess(244) &&
                        !dB.query("SELECT * FROM `customers` where `ID`='" + toSqlText(cuid) + "' and `UserID`=" + session.getUserId()).next()) {
                    session.setErrorMessage("You are not allowed to view info for the specified record");
                    ApplicationHelper.writeMessages(sb, session, null);
                    break;
                } else {


                    // A blank start or stop becomes the marker "UTC_DATE()". The ungrouped branch
                    // swaps it for todayDate(), and the grouped branch passes it to DateUtils as
                    // it is.
                    String startDate = ApplicationHelper.getStartDate(request, session);
                    String stopDate = ApplicationHelper.getStopDate(request, session);
                    if (ApplicationHelper.isBlank(startDate)) {
                        startDate = "UTC_DATE()";
                    }
                    if (ApplicationHelper.isBlank(stopDate)) {
                        stopDate = "UTC_DATE()";
                    }
                    // The header's second column joins the localized balance label with "Amount".
                    ApplicationHelper.appendText(sb, "<table class=\"table table-condensed table-striped table-hover\" id=\"" + id + "charttable\">" +
                            "<thead>" +
                            "<tr>" +
                            "    <th>" + ApplicationHelper.localizeCaption(session, "Date") + "</th>" +
                            "    <th>" + ApplicationHelper.localizeCaption(session, session.getBalanceLabel()) + " " + ApplicationHelper.localizeCaption(session, "Amount") + "</th>" +
                            "</tr>" +
                            "</thead>" +
                            "<tbody>");

                    // With no Grouping parameter, rows are grouped on the full DateTime value,
                    // each labelled with its date part.
                    if (ApplicationHelper.isBlank(ApplicationHelper.getParam(request, "Grouping"))) {
                        String query;
                        String a;
                        if (ApplicationHelper.matches(startDate, "UTC_DATE()")) {
                            a = ApplicationHelper.todayDate();
                        }
                        else {
                            a = startDate;
                        }

                        String b;
                        if (ApplicationHelper.matches(stopDate, "UTC_DATE()")) {
                            b = ApplicationHelper.todayDate();
                        }
                        else {
                            b = stopDate;
                        }

                        // BETWEEN includes both bounds. cuid is passed through toSqlText. a and b
                        // are inserted as given.
                        query = " and `CustomerID`='" + toSqlText(cuid) + "' and `DateTime` BETWEEN '" + a + "' and '" + b + "'";
                        QueryResult r = dB.query("" +
                                "\t\t\t select Date( `DateTime` ) AS" +
                                " `Date` ,ifnull(sum( (`Total` + `Vat`)*`ToGCRate` ),0) AS `Amount` from `invoice` where 1 >0 " + query + "" +
                                "GROUP BY `DateTime`" +
                                "ORDER BY `DateTime` ASC\t ");

                        while (r.next()) {
                            // ifnull turns an empty sum into 0, and rows whose amount is 0 are
                            // left out of the table.
                            if (r.getDouble("Amount") == 0) {
                                continue;
                            }
                            // Amounts are shown with 2 decimals, e.g. 1234.5 becomes 1234.50 in
                            // formatDecimal's style.
                            ApplicationHelper.appendText(sb, "<tr><td>" + r.getString("Date") + "</td><td>" + ApplicationHelper.formatDecimal(r.getDouble("Amount"), 2) + "</td></tr>");
                        }
                        r.close();
                    } else {
                        String a = startDate;
                        String b = stopDate;
                        String g = ApplicationHelper.getParam(request, "Grouping");
                        // DateUtils yields three arrays matched by index: period labels, start
                        // bounds and end bounds. It is closed right after they are read.
                        DateUtils d = new DateUtils(a, b, g, dB);
                        String[] g_names = d.getLabels();
                        String[] g_start = d.getStarts();
                        String[] g_end = d.getEnds();
                        d.close();
                        String dstartd_ = null;
                        String dendd_ = null;
                        int g__count = ApplicationHelper.countOf(g_names);
                        // One query runs per period. A SUM without GROUP BY returns exactly one
                        // row, so r.next() is called without checking its result.
                        for (int g_ = 0; g_ < g__count; g_++) {
                            String query = " and `CustomerID`='" + toSqlText(cuid) + "' and `DateTime` BETWEEN '" + g_start[g_] + "'" +
                                    " and '" + g_end[g_] + "'";
                            QueryResult r = dB.query(" select ifnull(sum( (`Total` + `Vat`)*`ToGCRate` ),0) AS `Amount` " +
                                    "FROM `invoice` where 1 >0 " + query);
                            r.next();

                            // The result is closed before continue, so each period's query is
                            // closed whether or not its row is shown.
                            if (r.getDouble("Amount") == 0) {
                                r.close();
                                continue;
                            }
                            ApplicationHelper.appendText(sb, "<tr><td>" + g_names[g_] + "</td><td>" + ApplicationHelper.formatDecimal(r.getDouble("Amount"), 2) + "</td></tr>");
                            r.close();
                        }
                    }
                    ApplicationHelper.appendText(sb, "</tbody></table>");
                }
                break;
            }
            // Modes 4 and 5 leave sb empty and go straight to renderPage.
            case 4:
            case 5:
                break;
            default: {
                // The callback names the pU.ps.<id>.drawchart function defined in the script
                // below.
                ApplicationHelper.writeSearchBox(sb, session, id, new String[]{"callback", "pU.ps." + id + ".drawchart"});
                // The customer picker is prefilled from the "ID" parameter when present, otherwise
                // empty.
                ApplicationHelper.writePicker(sb, session, "customerpicker", "CustomerID", ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "ID")) ? ApplicationHelper.getRawParam(request, "ID") : "", ApplicationHelper.localizeCaption(session, session.getEntityLabel()) + "-ID", new String[]{});
                ApplicationHelper.addEmptyRange(sb, session);
                ApplicationHelper.appendSelectWithLabel(sb, session, ApplicationHelper.localizeCaption(session, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + id + "Grouping\">" +
                        ApplicationHelper.buildPeriodOptions(session) +
                        "</select>");
                ApplicationHelper.writeChartInit(sb, session, id);
                // The script adds a heading above the data table, then draws an area chart from
                // the first table inside datatarget. Width is 96% of the enclosing panel, at least
                // 700. For example, 1000 gives 960 and 600 gives 576, raised to 700. Height is
                // fixed at 500.
                ApplicationHelper.appendText(sb, "                      <script> \t\t\t\t   pU.ps." + id + ".drawchart=function()\n" +
                        "\t{\t\t\t\n" +
                        "\t//alert('Draw chart caled');\n" +
                        "var par=$('#" + id + "charttarget');\n" +
                        "var ctable=$('#" + id + "datatarget');\n" +
                        "ctable.prepend('" +
                        "                      <h3 class=\"name underline\">" + ApplicationHelper.localizeCaption(session, "Chart Table") + "</h3>" +
                        "  ');\n" +
                        "var ccc='.mdicell-body';" +
                        "if(pU.isbhtml) ccc='.content';" +
                        "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" +
                        " if(w<700) w=700;" +
                        "var h=500;" +
                        "drawAreaChart(\n" +
                        "\t\t\t\t$('table',$('#" + id + "datatarget')).eq(0)\n" +
                        "\t\t\t\t,par.attr('id')\n" +
                        "\t\t\t\t,w\n" +
                        "\t\t\t\t,h\n" +
                        "\t\t\t\t,'Amount (" + session.getCurrencyName() + ")'\n" +
                        "\t\t\t\t,'Date'\n" +
                        "\t\t\t\t,'" + session.getCurrencyCode() +
                        "Rate Analysis" +
                        "  '\n" +
                        "\t\t\t\t);\n" +
                        "\t\t}\n" +
                        "</script>  \n");
                break;
            }

        }
        // The title joins the entity label, the currency code and the localized "Rate Analysis".
        ApplicationHelper.renderPage(request, response, dB, session, session.getEntityLabel() + " " + session.getCurrencyCode() + " " + ApplicationHelper.localizeCaption(session, "Rate Analysis"), sb, rpMode);
    }

    // Backslashes are doubled and single quotes are doubled, e.g. O'Neil becomes O''Neil and a\b
    // becomes a\\b, so the value stays inside its quoted SQL literal.
    private static String toSqlText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Cust_Rate";
    }
}
