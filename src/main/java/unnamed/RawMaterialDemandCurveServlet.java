/*
 * Builds a raw-material usage report as a table, a chart, or both. For rpMode 1 to 3 it sums used
 * quantity and value (Qty × UnitCostPrice × ToGCRate) for one raw material within a date range and
 * location filter, producing one row per DateTime value, or one row per period when a Grouping is
 * chosen. The default mode renders the filter form and defines a JavaScript drawchart callback
 * that plots the first table found in the data target as an area chart. Modes 4 and 5 leave the
 * body empty. In every mode the access and privilege checks run first, and the assembled
 * StringBuilder is passed to ApplicationHelper.renderPage along with the mode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the ".jsp" path are served by this same servlet.
 */
@WebServlet(name = "RawM_DemandCurve", urlPatterns = {"/RawM_DemandCurve", "/RawM_DemandCurve.jsp"})
public class RawMaterialDemandCurveServlet extends ApplicationServlet {

    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession userSession) {
        // These checks run before any parameter is read, so no query or output happens until both
        // have been called.
        ApplicationHelper.checkAccess(request, response, userSession, db);
        ApplicationHelper.checkModulePrivilege(request, userSession, db, "122", true);

        final String thisPageUrl = ApplicationHelper.getScriptName(request);
        String DocumentCode = "";
        final StringBuilder page = new StringBuilder();
        // The value 1, 2 or 3 produces the data table, 4 or 5 produces nothing, and any other
        // value falls through to the default filter and chart page.
        final int mode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
                final String dRawMaterialId = ApplicationHelper.getStringParam(request, "RawMaterialID");
                final String dlocationId = ApplicationHelper.getDefaultLocationId(request, userSession, db);
                // A blank date becomes the literal marker "UTC_DATE()". The ungrouped path later
                // swaps that marker for ApplicationHelper.getUtcDate(), while the grouped path
                // passes it to DateUtils unchanged.
                String startDate = ApplicationHelper.getStartDate(request, userSession);
                String stopDate = ApplicationHelper.getStopDate(request, userSession);
                int Qty = 0;
                if (ApplicationHelper.isBlank(startDate)) {
                    startDate = "UTC_DATE()";
                }
                if (ApplicationHelper.isBlank(stopDate)) {
                    stopDate = "UTC_DATE()";
                }

                // This runs before the header row is built, and that header prints
                // userSession.getCurrencyCode() in the Value column.
                if (ApplicationHelper.hasValue(ApplicationHelper.getStringParam(request, "Currency"))) {
                    ApplicationHelper.setCurrency(request, "Currency");
                }
                // The three header columns (Date, Used Qty, Value) must stay in step with the
                // three cells each row appends below.
                ApplicationHelper.appendHtml(page, "<table class=\"table table-condensed table-striped table-hover\" id=\"" + thisPageUrl + "charttable\">" + "<thead>" + "<tr>" + "    <th>" + ApplicationHelper.translate(userSession, "Date") + "</th>" + "    <th>" + ApplicationHelper.translate(userSession, "Used Qty") + "</th>" + "    <th>" + ApplicationHelper.translate(userSession, "Value") + "(" + userSession.getCurrencyCode() + ")" + "</th>" + "</tr>" + "</thead>" + "<tbody>");

                // When no Grouping is given, there is one row per DateTime value. Otherwise the
                // range is split into the periods that DateUtils produces.
                final boolean isNormalList = ApplicationHelper.isBlank(ApplicationHelper.getStringParam(request, "Grouping"));
                if (isNormalList) {
                    String startD;
                    if (ApplicationHelper.matches(startDate, "UTC_DATE()")) {
                        startD = ApplicationHelper.getUtcDate();
                    } else {
                        startD = startDate;
                    }
                    String stopD;
                    if (ApplicationHelper.matches(stopDate, "UTC_DATE()")) {
                        stopD = ApplicationHelper.getUtcDate();
                    } else {
                        stopD = stopDate;
                    }
                    // LocationID and LocationIDs are added only when non-blank, so
                    // SqlBuilder.rawMaterialDemandFromWhere receives only the location filters
                    // that are actually set.
                    final Map<String, String> dParam = new HashMap<>();
                    if (ApplicationHelper.isNotBlank(dlocationId)) {
                        dParam.put("LocationID", dlocationId);
                    }
                    if (ApplicationHelper.isNotBlank(userSession.locationIds)) {
                        dParam.put("LocationIDs", userSession.locationIds);
                    }
                    dParam.put("RawMaterialID", dRawMaterialId);
                    dParam.put("startDate", startD);
                    dParam.put("stopDate", stopD);
                    dParam.put("DateObject", "DateTime");
                    // The query groups by the raw DateTime but labels each row with
                    // Date(DateTime), so two records on the same day at different times appear as
                    // two rows with the same date. For example, Qty 4 at UnitCostPrice 2.5 and
                    // ToGCRate 1 gives Amount 10.
                    final QueryResult dResults = db.query(" select  Date( `DateTime` ) AS `Date` ,  ifnull(sum( `Qty` ),0) AS `Qty` , ifnull(sum( `Qty`*`rawmaterialsused`.`UnitCostPrice`*`rawmaterialsused`.`ToGCRate` ),0) AS `Amount` " + SqlBuilder.rawMaterialDemandFromWhere(dParam) + " GROUP BY `DateTime`" + " ORDER BY `DateTime` ASC\t ");
                    while (dResults.next()) {
                        // Rows whose summed Qty reads as 0 through getInt are left out of the
                        // table and therefore out of the chart.
                        Qty = dResults.getInt("Qty");
                        if (Qty == 0) {
                            continue;
                        }
                        ApplicationHelper.appendHtml(page, "<tr><td>" + dResults.getString("Date") + "</td><td>" + dResults.getString("Qty") + "</td><td>" + dResults.getString("Amount") + "</td></tr>");
                    }
                    dResults.close();
                } else {
                    final String startD = startDate;
                    final String stopD = stopDate;
                    final String groups = ApplicationHelper.getStringParam(request, "Grouping");
                    // The label array and the StartDates and StopDates arrays are read by the same
                    // index i, so entry i of each describes one period.
                    final DateUtils df = new DateUtils(startD, stopD, groups, db);
                    final String[] dates = df.getLabels();
                    final String[] StartDates = df.getStartDates();
                    final String[] StopDates = df.getStopDates();
                    df.calculate();
                    QueryResult dResults = null;
                    // The loop is bounded by the label count, so StartDates and StopDates need at
                    // least that many entries.
                    int c = ApplicationHelper.countItems(dates);
                    for (int i = 0; i < c; ++i) {
                        final Map<String, String> dParam = new HashMap<>();
                        if (ApplicationHelper.isNotBlank(dlocationId)) {
                            dParam.put("LocationID", dlocationId);
                        }
                        if (ApplicationHelper.isNotBlank(userSession.locationIds)) {
                            dParam.put("LocationIDs", userSession.locationIds);
                        }
                        dParam.put("RawMaterialID", dRawMaterialId);
                        dParam.put("startDate", StartDates[i]);
                        dParam.put("stopDate", StopDates[i]);
                        dParam.put("DateObject", "DateTime");
                        // With no GROUP BY, this aggregate returns exactly one row per period. The
                        // sums fall back to 0 through ifnull, so a single next() is enough.
                        dResults = db.query("select ifnull(sum( `Qty` ),0) AS `Qty`  , ifnull(sum( `Qty`*`rawmaterialsused`.`UnitCostPrice`*`rawmaterialsused`.`ToGCRate` ),0) AS `Amount` " + SqlBuilder.rawMaterialDemandFromWhere(dParam));
                        dResults.next();
                        Qty = dResults.getInt("Qty");
                        // The result is closed on both the skip path and the normal path, so each
                        // per-period query is released before the next one opens.
                        if (Qty == 0) {
                            dResults.close();
                            continue;
                        }
                        ApplicationHelper.appendHtml(page, "<tr><td>" + dates[i] + "</td><td>" + dResults.getInt("Qty") + "</td><td>" + dResults.getString("Amount") + "</td></tr>");
                        dResults.close();
                    }
                }

                // The table is closed after both branches, so even an empty result yields a valid
                // table with only a header.
                ApplicationHelper.appendHtml(page, "</tbody></table>");
                break;
            case 4:
            case 5:
                break;
            default:
                // The callback name passed to the script block must equal the function that the
                // script appended below assigns to pU.ps.<page>.drawchart.
                final String chartScript = "pU.ps." + thisPageUrl + ".drawchart";
                ApplicationHelper.writeScriptBlock(page, userSession, thisPageUrl, new String[]{"callback", chartScript});

                // The raw material picker is pre-selected only when the request already carries a
                // RawMaterialID.
                final String RawMaterialId = ApplicationHelper.hasValue(ApplicationHelper.getStringParam(request, "RawMaterialID")) ? ApplicationHelper.getRawParam(request, "RawMaterialID") : "";
                ApplicationHelper.appendRawMaterialPicker(page, userSession, "rawmaterialpicker", "RawMaterialID", RawMaterialId, ApplicationHelper.translate(userSession, userSession.getItemName()) + "-ID", new String[0]);
                ApplicationHelper.appendDefaultLocationSelect(page, userSession);
                ApplicationHelper.appendPeriodFilter(page, userSession, thisPageUrl);
                ApplicationHelper.appendDateRangeDefault(page, userSession);

                // This select submits the Grouping parameter, and a blank value there sends the
                // report down the ungrouped branch.
                final String oldgroupsOpt = "<select class=\"form-control\" name=\"Grouping\" id=\"" + thisPageUrl + "Grouping\">" + ApplicationHelper.buildPeriodOptions(userSession) + "</select>";
                ApplicationHelper.appendFormGroup(page, userSession, ApplicationHelper.translate(userSession, "Aggregate By"), oldgroupsOpt);
                ApplicationHelper.appendChartInit(page, userSession, thisPageUrl);
                // The chart width is 96% of the enclosing panel, with a floor of 700, and the
                // height is fixed at 500. For example, a 600px panel gives 576, which is raised to
                // 700. The Y title gains " Used " when the CurrencyID element is non-empty.
                ApplicationHelper.appendHtml(page, new StringBuilder().append("                  <script> \t\t\t\t   pU.ps.")
                        .append(thisPageUrl).append(".drawchart=function()\n").append("\t{\t\t\t\n")
                        .append("\t//alert('Draw chart caled');\n").append("\tvar titleY='Qty';\n").append("\tif($$$('")
                        .append(thisPageUrl).append("CurrencyID')!=\"\") titleY+=' Used ';\n")
                        .append("var par=$('#").append(thisPageUrl).append("charttarget');\n").append("var ctable=$('#").append(thisPageUrl).append("datatarget');\n")
                        .append("ctable.prepend('                      <h3 class=\"name underline\">").append(ApplicationHelper.translate(userSession, "Chart Table"))
                        .append("</h3>  ');\n").append("var ccc='.mdicell-body';").append("if(pU.isbhtml) ccc='.content';")
                        .append("var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;").append(" if(w<700) w=700;")
                        .append("var h=500;").append("  drawAreaChart(\n").append("\t\t\t\t$('table',$('#").append(thisPageUrl).append("datatarget')).eq(0)\n")
                        .append("\t\t\t\t,par.attr('id')\n").append("\t\t\t\t,w\n").append("\t\t\t\t,h\n").append("\t\t\t\t,titleY\n")
                        .append("\t\t\t\t,'Date'\n").append("\t\t\t\t,'")
                        .append(ApplicationHelper.translate(userSession, userSession.getItemName())).append(" Usage Curve'\n").append("\t\t\t\t\n")
                        .append("\t\t\t\t);\n").append("\t\t}\n").append("</script> \n").toString());
                break;
        }
        // The title is computed after the switch, so every mode gets the same title.
        String title = ApplicationHelper.translate(userSession, userSession.getItemName()) + ApplicationHelper.translate(userSession, "Usage Curve");

        ApplicationHelper.renderPage(request, response, db, userSession, title, page, mode);
    }

    // Returns the fixed identifier "RawM_DemandCurve", the same name the @WebServlet annotation
    // registers.
    @Override
    public String getServletInfo() {
        return "RawM_DemandCurve";
    }
}
