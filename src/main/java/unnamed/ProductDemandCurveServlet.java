/*
 * Shows one demand curve for the selected products. For rpMode 1–3 it emits a Date/Qty table.
 * Without Grouping, one query grouped by DateTime produces one row per returned group; with
 * Grouping, one `productDemandQuery` sum runs per DateUtils period. Rows whose quantity is 0 are
 * left out in both paths. The default mode renders the picker, date range and grouping form, plus
 * a script that draws an area chart from that table. rpMode 4 and 5 produce no content.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
    name = "Prod_DemandCurve",
    urlPatterns = {
      "/Prod_DemandCurve",
      "/Prod_DemandCurve.jsp"
    })
public class ProductDemandCurveServlet extends ApplicationServlet {

  @Override
  public String getServletInfo() {
    return "Prod_DemandCurve";
  }

  @Override
  public void renderPage(
      HttpServletRequest request, HttpServletResponse response, DbConnection db,
      UserSession session) {

    ApplicationHelper.checkAccess(request, response, session, db);
    ApplicationHelper.checkAccess(request, session, db, "96", true);
    String scriptName = ApplicationHelper.getScriptName(request);
    String pageTitle = "";
    StringBuilder pageContent = new StringBuilder();
    int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");

    switch (rpMode) {
      case 1:
      case 2:
      case 3:
        String qry = "";
        String PIDs = idList(ApplicationHelper.getParameter(request, "ProductID"));
        String LocationID = ApplicationHelper.getDefaultLocationId(request, session, db);
        String StartDate = ApplicationHelper.getStartDate(request, session);
        String StopDate = ApplicationHelper.getStopDate(request, session);

        int PIDCount = 0;
        // Missing dates are marked with the literal "UTC_DATE()". The ungrouped branch turns that
        // marker into today through `isDefaultValue`, while the grouped branch passes it to
        // DateUtils unchanged.
        if (ApplicationHelper.isEmpty(StartDate))
          StartDate = "UTC_DATE()";
        if (ApplicationHelper.isEmpty(StopDate))
          StopDate = "UTC_DATE()";
        if (ApplicationHelper.isNumeric(ApplicationHelper.getParameter(request, "Currency")))
          ApplicationHelper.applyParameter(request, "Currency");
        // The table opens with two header columns, Date and the currency label followed by " Qty".
        // Each branch below only adds body rows, and the closing tags are appended after both.
        ApplicationHelper.appendRawHtml(pageContent,
                "<table class=\"table table-condensed table-striped table-hover\" id=\"" + scriptName + "charttable\">" + "<thead>"
                + "<tr>" + "    <th>" + ApplicationHelper.localizeCaption(session, "Date") + "</th>" + "    <th>"
                + ApplicationHelper.localizeCaption(session, session.getCurrencyLabel()) + " Qty" + "</th>" + "</tr>" + "</thead>"
                + "<tbody>");
        // With no Grouping, a single query returns all rows; with Grouping, each period is summed
        // separately.
        if (ApplicationHelper.isEmpty(ApplicationHelper.getParameter(request, "Grouping"))) {
          String xstartDate =
              (ApplicationHelper.isDefaultValue(StartDate, "UTC_DATE()") ? ApplicationHelper.getToday() : StartDate);
          String xstopDate =
              (ApplicationHelper.isDefaultValue(StopDate, "UTC_DATE()") ? ApplicationHelper.getToday() : StopDate);
          Map<String, String> map = new HashMap<>();
          if (ApplicationHelper.isNotEmpty(LocationID))
            map.put("LocationID", LocationID);
          if (ApplicationHelper.isNotEmpty(session.locationIds))
            map.put("LocationIDs", session.locationIds);
          // The whole comma list goes into one map, so the selected products are summed together
          // into one curve, unlike the per-product columns of the comparison page.
          map.put("ProductID", PIDs);
          map.put("startDate", xstartDate);
          map.put("stopDate", xstopDate);
          map.put("DateObject", "DateTime");
          // Rows are grouped by the full DateTime value while the label shows only its date part,
          // so each distinct DateTime gives its own row in ascending order.
          QueryResult rs = db.executeQuery(
              "select  Date( `DateTime` ) AS `Date` ,  ifnull(sum( `Qty` ),0) AS `Qty` , "
              + SqlBuilder.productDemandQuery(map) + " GROUP BY `DateTime`" + " ORDER BY `DateTime` ASC\t ");
          while (rs.next()) {
            // Groups that sum to 0 produce no table row.
            if (rs.getInt("Qty") == 0)
              continue;
            ApplicationHelper.appendRawHtml(pageContent,
                "<tr><td>" + rs.getString("Date") + "</td><td>" + rs.getString("Qty") + "</td></tr>");
          }

          rs.release();
        } else {
          String xstartDate = StartDate;
          String xstopDate = StopDate;
          String aggregateBy = ApplicationHelper.getParameter(request, "Grouping");
          // The raw Grouping value is passed to DateUtils, which supplies the period labels and
          // matching start and stop dates.
          DateUtils dutils = new DateUtils(xstartDate, xstopDate, aggregateBy, db);
          String[] labels = dutils.getLabels();
          String[] startArr = dutils.getStartDates();
          String[] stopsArr = dutils.getStopDates();
          dutils.compute();
          String[][] rawData = null;
          int periods = ApplicationHelper.getPeriodCount(labels);
          QueryResult rs;
          for (int i = 0; i < periods; i++) {
            Map<String, String> map = new HashMap<>();
            if (ApplicationHelper.isNotEmpty(LocationID))
              map.put("LocationID", LocationID);
            if (ApplicationHelper.isNotEmpty(session.locationIds))
              map.put("LocationIDs", session.locationIds);
            map.put("ProductID", PIDs);
            map.put("startDate", startArr[i]);
            map.put("stopDate", stopsArr[i]);
            map.put("DateObject", "DateTime");
            rs = db.executeQuery(" select ifnull(sum( `Qty` ),0) AS `Qty` , "
                + SqlBuilder.productDemandQuery(map));
            rs.next();
            // The result is released before `continue` because `rs` is reassigned on the next
            // pass; zero periods get no row.
            if (rs.getInt("Qty") == 0) {
              rs.release();
              continue;
            }
            ApplicationHelper.appendRawHtml(pageContent,
                "<tr><td>" + labels[i] + "</td><td>" + rs.getInt("Qty") + "</td></tr>");

            rs.release();
          }
        }
        ApplicationHelper.appendRawHtml(pageContent, "</tbody></table>");

        break;
      case 4:
      case 5:
        break;
      default:
        ApplicationHelper.addChartCallback(pageContent, session, scriptName,
            new String[] { "callback", "pU.ps." + scriptName + ".drawchart" });
        // The picker is prefilled only when the ProductID parameter passes `isNumeric`; otherwise
        // it starts empty.
        ApplicationHelper.appendPickerInput(pageContent, session, "productpicker", "ProductID",
            (ApplicationHelper.isNumeric(ApplicationHelper.getParameter(request, "ProductID"))
                ? ApplicationHelper.getParameterValue(request, "ProductID") : ""),
            ApplicationHelper.localizeCaption(session, session.getEntityName()) + "-ID",
            new String[0]);

        ApplicationHelper.appendChartContainer(pageContent, session, scriptName);
        ApplicationHelper.appendEmptyDateRange(pageContent, session);

        ApplicationHelper.appendFormRow(pageContent, session,
            ApplicationHelper.localizeCaption(session, "Aggregate By"),
            "<select class=\"form-control\" name=\"Grouping\" id=\"" + scriptName + "Grouping\">"
                + ApplicationHelper.getAggregateOptions(session) + "</select>");

        ApplicationHelper.appendChartScripts(pageContent, session, scriptName);
        // The same sizing as the comparison page is used (96% of the panel, at least 700 wide, 500
        // high), but `drawAreaChart` draws the first table in the data target.
        ApplicationHelper.appendRawHtml(pageContent,
                "                  <script> \t\t\t\t   pU.ps." + scriptName + ".drawchart=function()\n"
                + "\t{\t\t\t\n" + "\t//alert('Draw chart caled');\n" + "var \ttitleY='Qty';\n" + "\tif($$$('" + scriptName + "CurrencyID')!=\"\") titleY+=' Invoiced ('+getelementattr($$('" + scriptName + "CurrencyID'),'valuename')+')';\n"
                + "var par=$('#" + scriptName + "charttarget');\n" + "var ctable=$('#" + scriptName + "datatarget');\n"
                + "ctable.prepend('                      <h3 class=\"name underline\">" + ApplicationHelper.localizeCaption(session, "Chart Table") + "</h3>  ');\n" + "var ccc='.mdicell-body';" + "if(pU.isbhtml) ccc='.content';"
                + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" + " if(w<700) w=700;" + "var h=500;"
                + "  drawAreaChart(\n" + "\t\t\t\t$('table',$('#" + scriptName + "datatarget')).eq(0)\n"
                + "\t\t\t\t,par.attr('id')\n" + "\t\t\t\t,w\n" + "\t\t\t\t,h\n" + "\t\t\t\t,titleY\n"
                + "\t\t\t\t,'Date'\n" + "\t\t\t\t," + "'" + session.getEntityName() + " Demand Curve'\n" + "\t\t\t\t\n" + "\t\t\t\t);\n" + "\t\t}\n"
                + "</script> \n");

        break;
    }

    ApplicationHelper.writePage(request, response, db, session, session.getEntityName() + ApplicationHelper.localizeCaption(session, " Demand Curve"),
        pageContent, rpMode);
  }

  // Splits on commas, trims each part and keeps only all-digit parts. For example, "4, 9a, 10"
  // gives "4,10". Null stays null, and input with no valid part gives "".
  private static String idList(String ids) {
    if (ids == null)
      return null;
    StringBuilder sb = new StringBuilder();
    for (String part : ids.split(",")) {
      String t = part.trim();
      if (t.matches("\\d+")) {
        if (sb.length() > 0)
          sb.append(',');
        sb.append(t);
      }
    }
    return sb.toString();
  }
}
