/*
 * Builds a stock usage chart page whose modes share one HTML buffer. Modes 1 to 3 build a table of
 * date, used quantity and value. With no Grouping parameter the table comes from one query with
 * one row per DateTime; otherwise DateUtils supplies the period ranges and each range gets its own
 * summed query. The default mode writes the filter pickers, the chart container and a drawchart
 * script, which reads that table and plots it. Modes 4 and 5 add nothing, and every mode ends in
 * ApplicationHelper.renderPage with the buffer and rpMode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "StockUsageCurve",
        urlPatterns = {
            "/StockUsageCurve",
            "/StockUsageCurve.jsp"
        }
)
public class StockUsageCurveServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // The login check runs before the access check, so checkAccess always sees a session that
        // checkLogin has already processed.
        ApplicationHelper.checkLogin(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "248", true);
        String scriptName = ApplicationHelper.getScriptName(request);

        StringBuilder html = new StringBuilder();

        // rpMode picks the switch branch below, and the same value is passed on to renderPage at
        // the end.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String productID = ApplicationHelper.getStringParam(request, "ProductID");
                String locationID = ApplicationHelper.getSelectedLocation(request, session, db);
                String startDate = ApplicationHelper.getStartDate(request, session);
                String stopDate = ApplicationHelper.getStopDate(request, session);
                String currencyID = "";

                // empty dates fall back to today's date
                if (ApplicationHelper.isBlank(startDate)) {
                    startDate = "UTC_DATE()";
                }

                // The "UTC_DATE()" token stays a marker here. The ungrouped branch swaps it for
                // getToday(), while the grouped branch hands it to DateUtils unchanged.
                if (ApplicationHelper.isBlank(stopDate)) {
                    stopDate = "UTC_DATE()";
                }

                if (ApplicationHelper.isNotBlank(ApplicationHelper.getStringParam(request, "Currency"))) {
                    currencyID = ApplicationHelper.getIntParam(request, "Currency") + "";
                }

                // The table id is scriptName plus "charttable", and the value column header
                // carries the session currency code. The body is filled by whichever branch runs
                // below.
                ApplicationHelper.appendRaw(html, "<table class=\"table table-condensed table-striped table-hover\" id=\"" + scriptName + "charttable\">"
                        + "<thead>"
                        + "<tr>"
                        + "    <th>" + ApplicationHelper.translate(session, "Date") + "</th>"
                        + "    <th>" + ApplicationHelper.translate(session, "Used Qty") + "</th>"
                        + "    <th>" + ApplicationHelper.translate(session, "Value") + "(" + session.getCurrencyCode() + ")</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
                Map<String, String> conditions;
                // A blank Grouping gives one row per DateTime value, and any non-blank Grouping
                // gives one row per DateUtils period.
                if (ApplicationHelper.isBlank(ApplicationHelper.getStringParam(request, "Grouping"))) {

                    String startDate1 = startDate, stopDate1 = stopDate;
                    // For example, a blank start date became "UTC_DATE()" above and is replaced
                    // here by getToday(), while an explicit start date passes through unchanged.
                    startDate1 = ApplicationHelper.matchesValue(startDate, "UTC_DATE()") ? ApplicationHelper.getToday() : startDate;
                    stopDate1 = ApplicationHelper.matchesValue(stopDate, "UTC_DATE()") ? ApplicationHelper.getToday() : stopDate;

                    conditions = new HashMap<>();

                    // LocationID is added only when a location is selected, and LocationIDs only
                    // when the session holds a value. ProductID and both dates are always added.
                    if (ApplicationHelper.hasValue(locationID)) {
                        conditions.put("LocationID", locationID);
                    }

                    if (ApplicationHelper.hasValue(session.locationIds)) {
                        conditions.put("LocationIDs", session.locationIds);
                    }

                    conditions.put("ProductID", productID);
                    conditions.put("startDate", startDate1);
                    conditions.put("stopDate", stopDate1);
                    conditions.put("DateObject", "DateTime");

                    // Amount sums Qty times UnitCostPrice times ToGCRate per row, so 3 units at
                    // 2.5 with rate 1 add 7.5. ifnull turns an empty sum into 0. Rows are grouped
                    // by the full DateTime, so two DateTime values on the same day give two rows
                    // with the same Date text.
                    QueryResult rsSum = db.query(" select  Date( `DateTime` ) AS `Date` , "
                            + " ifnull(sum( `Qty` ),0) AS `Qty` ,"
                            + " ifnull(sum( `Qty`*`stock_used`.`UnitCostPrice`*`stock_used`.`ToGCRate` ),0) AS `Amount` "
                            + SqlBuilder.stockUsageSumQuery(conditions)
                            + " GROUP BY `DateTime`"
                            + " ORDER BY `DateTime` ASC\t ");

                    while (rsSum.next()) {

                        // Rows whose summed quantity reads as 0 are left out of the table.
                        if (rsSum.getInt("Qty") == 0) {
                            continue;
                        }
                        ApplicationHelper.appendRaw(html, "<tr><td>" + rsSum.getString("Date") + "</td>"
                                + "<td>" + rsSum.getString("Qty") + "</td>"
                                + "<td>" + rsSum.getString("Amount") + "</td></tr>");

                    }
                    // The result set is released once, after the loop has read every row.
                    rsSum.release();
                } else {

                    String startDate1 = startDate;
                    String stopDate1 = stopDate;
                    String grouping = ApplicationHelper.getStringParam(request, "Grouping");

                    // DateUtils receives the raw start and stop strings, which may still be the
                    // "UTC_DATE()" token, together with the Grouping value. Its labels, start
                    // dates and stop dates are used as parallel arrays indexed by j.
                    DateUtils du = new DateUtils(startDate1, stopDate1, grouping, db);
                    String[] labels = du.getLabels();
                    String[] startDates = du.getStartDates();
                    String[] stopDates = du.getStopDates();
                    du.load();

                    // The loop count comes from labels alone, so startDates and stopDates must be
                    // at least as long as labels.
                    int rangesCount = ApplicationHelper.countItems(labels);

                    for (int j = 0; j < rangesCount; j++) {
                        // The map is rebuilt for each range with the same location and product
                        // filters and that range's own bounds.
                        conditions = new HashMap<>();
                        if (ApplicationHelper.hasValue(locationID)) {
                            conditions.put("LocationID", locationID);
                        }

                        if (ApplicationHelper.hasValue(session.locationIds)) {
                            conditions.put("LocationIDs", session.locationIds);
                        }

                        conditions.put("ProductID", productID);
                        conditions.put("startDate", startDates[j]);
                        conditions.put("stopDate", stopDates[j]);
                        conditions.put("DateObject", "DateTime");

                        // Without a GROUP BY, this aggregate returns exactly one row, which is why
                        // next() is called once and its result is not checked. A range with no
                        // usage yields Qty 0 through ifnull.
                        QueryResult rsSum = db.query(
                                "select ifnull(sum( `Qty` ),0) AS `Qty` "
                                + " , ifnull(sum( `Qty`*`stock_used`.`UnitCostPrice`*`stock_used`.`ToGCRate` ),0) AS `Amount` "
                                + SqlBuilder.stockUsageSumQuery(conditions)
                        );
                        rsSum.next();

                        if (rsSum.getInt("Qty") == 0) {
                            // The release is done here because continue skips the release at the
                            // end of the loop body.
                            rsSum.release();
                            continue;
                        }
                        // The label comes from DateUtils rather than from the database. Qty is
                        // printed with getInt here, whereas the ungrouped branch prints it with
                        // getString.
                        ApplicationHelper.appendRaw(html, "<tr><td>" + labels[j] + "</td>"
                                + "<td>" + rsSum.getInt("Qty") + "</td>"
                                + "<td>" + rsSum.getString("Amount") + "</td></tr>");
                        rsSum.release();
                    }
                }
                // This closes the table opened before the branch, whichever branch filled it.
                ApplicationHelper.appendRaw(html, "</tbody></table>");
                break;

            case 4:
            case 5:
                // These modes add nothing, so renderPage receives an empty buffer.
                break;

            default:
                // The callback names pU.ps.<scriptName>.drawchart, the function defined by the
                // script appended below.
                ApplicationHelper.writeChartScripts(html, session, scriptName, new String[]{"callback", "pU.ps." + scriptName + ".drawchart"});

                // The picker is preselected with the request's ProductID when it is non-blank, and
                // is empty otherwise.
                ApplicationHelper.writeProductPicker(html, session, "productpicker", "ProductID",
                        ApplicationHelper.isNotBlank(ApplicationHelper.getStringParam(request, "ProductID"))
                        ? ApplicationHelper.getParam(request, "ProductID") : "", ApplicationHelper.translate(session, session.getItemLabel()) + "-ID", new String[]{});

                ApplicationHelper.writeLocationPicker(html, session);
                ApplicationHelper.writeDateRangePicker(html, session, scriptName);
                ApplicationHelper.writeDateRange(html, session);
                // The select's name Grouping matches the parameter read in modes 1 to 3. Its id is
                // prefixed with scriptName like the other elements.
                ApplicationHelper.appendCategoryPickerWithValue(html, session, ApplicationHelper.translate(session, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + scriptName + "Grouping\">"
                        + ApplicationHelper.buildPeriodOptions(session)
                        + "</select>");
                ApplicationHelper.writeChartContainer(html, session, scriptName);

                // drawchart adds " Used " to the Y title when the CurrencyID field is non-empty.
                // Width is 96% of the enclosing .mdicell-body, or .content when pU.isbhtml, with a
                // floor of 700, so a 600px panel gives 576 and then 700. Height is fixed at 500.
                // The chart data is the first table inside datatarget.
                ApplicationHelper.appendRaw(html, ""
                        + "                  <script> \t\t\t\t   "
                        + "pU.ps." + scriptName + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\tvar titleY='Qty';\n"
                        + "\tif($$$('" + scriptName + "CurrencyID')!=\"\") titleY+=' Used ';\n"
                        + "var par=$('#" + scriptName + "charttarget');\n"
                        + "var ctable=$('#" + scriptName + "datatarget');\n"
                        + "ctable.prepend('"
                        + "                      <h3 class=\"name underline\">" + ApplicationHelper.translate(session, "Chart Table") + "</h3>  ');\n"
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
                        + "\t\t\t\t,'" + ApplicationHelper.translate(session, "Stock") + " Usage Curve'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script> \n");
                break;
        }

        // Every mode reaches this call, which adds the translated page title to the output.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Stock") + ApplicationHelper.translate(session, "Usage Curve"), html, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "StockUsageCurve";
    }
}
