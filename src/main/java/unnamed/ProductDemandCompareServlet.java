/*
 * Compares the demand for several products across time periods. For rpMode 1–3 it builds a table
 * with one row per period from DateUtils and one column per matching product, filling each cell
 * with a summed quantity from a `SqlBuilder.productDemandQuery` query, and returns the table as
 * HTML. The default mode renders the picker, date range and grouping form, plus a script that
 * draws a line chart from that table. rpMode 4 and 5 produce no content. `idList` restricts the
 * ProductID list to digits and commas before it reaches the IN clauses.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
    name = "Prod_DemandCompare",
    urlPatterns = {
      "/Prod_DemandCompare",
      "/Prod_DemandCompare.jsp"
    })
public class ProductDemandCompareServlet extends ApplicationServlet {

  @Override
  public String getServletInfo() {
    return "Prod_DemandCompare";
  }

  @Override
  public void renderPage(
      HttpServletRequest request, HttpServletResponse response, DbConnection db,
      UserSession session) {

    ApplicationHelper.checkAccess(request, response, session, db);
    ApplicationHelper.checkAccess(request, session, db, "97", true);
    String scriptName = ApplicationHelper.getScriptName(request);
    String pageTitle = "";
    StringBuilder pageContent = new StringBuilder();
    int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");

    switch (rpMode) {
      case 1:
      case 2:
      case 3:
        String PIDs = idList(ApplicationHelper.getParameter(request, "ProductID"));
        int PIDCount = 0;
        String LocationID = ApplicationHelper.getDefaultLocationId(request, session, db);

        String StartDate = ApplicationHelper.getStartDate(request, session);
        String StopDate = ApplicationHelper.getStopDate(request, session);
        // A missing start or stop date becomes today, so with no dates at all the range is a
        // single day.
        if (ApplicationHelper.isEmpty(StartDate))
          StartDate = ApplicationHelper.getToday();
        if (ApplicationHelper.isEmpty(StopDate))
          StopDate = ApplicationHelper.getToday();

        // A numeric Currency is applied to the request, and a numeric LocationID overrides the
        // default location.
        if (ApplicationHelper.isNumeric(ApplicationHelper.getParameter(request, "Currency")))
          ApplicationHelper.applyParameter(request, "Currency");
        if (ApplicationHelper.isNumeric(ApplicationHelper.getParameter(request, "LocationID")))
          LocationID = ApplicationHelper.getParameterValue(request, "LocationID");

        if (ApplicationHelper.isNotEmpty(PIDs)) {
          String xstartDate = StartDate;
          String xstopDate = StopDate;
          String aggregateBy = ApplicationHelper.getParameter(request, "Grouping");
          // A missing Grouping is sent to DateUtils as "0".
          if (ApplicationHelper.isEmpty(aggregateBy))
            aggregateBy = "0";
          // DateUtils provides parallel arrays: one label, start date and stop date per period.
          // `getPeriodCount` on the labels sets how many rows are filled.
          DateUtils dutils = new DateUtils(xstartDate, xstopDate, aggregateBy, db);
          String[] labels = dutils.getLabels();
          String[] startArr = dutils.getStartDates();
          String[] stopsArr = dutils.getStopDates();
          dutils.compute();
          String[][] rawData = null;
          // The column count comes from how many of the IDs exist in `products`, so unknown IDs
          // get no column.
          QueryResult rs = db.executeQuery(
              " select count(`ID`) as `Data` from `products` where `ID` in (" + PIDs + ")");
          rs.next();
          int products = rs.getInt("Data");

          int periods = ApplicationHelper.getPeriodCount(labels);
          rs.release();
          // Row 0 holds "Dates" followed by the product names, column 0 holds the period labels,
          // and cell [i+1][ii+1] holds the quantity. For example, 3 periods and 2 products give a
          // 4×3 array.
          String[][] tablesArr = new String[periods + 1][products + 1];
          String[] dataPIDArr = new String[products];
          tablesArr[0][0] = "Dates";
          rs = db.executeQuery(
              " select `ID`, `Name` from `products` where `ID` in (" + PIDs + ")");
          // `p` starts at -1 and is incremented before use, so the first product lands at index 0.
          // The names query must return the same rows the count query counted.
          int p = -1;
          while (rs.next()) {
            p++;
            dataPIDArr[p] = rs.getString("ID");
            tablesArr[0][p + 1] = rs.getString("Name");
          }

          rs.release();
          for (int i = 0; i < periods; i++) {
            tablesArr[i + 1][0] = labels[i];
            for (int ii = 0; ii < products; ii++) {
              String pid = dataPIDArr[ii];
              // One demand query runs per cell, so 3 periods and 2 products cost 6 queries. The
              // session's LocationIDs are added whenever they are non-empty.
              Map<String, String> map = new HashMap<>();
              if (ApplicationHelper.isNotEmpty(LocationID))
                map.put("LocationID", LocationID);
              if (ApplicationHelper.isNotEmpty(session.locationIds))
                map.put("LocationIDs", session.locationIds);
              map.put("ProductID", pid);
              map.put("startDate", startArr[i]);
              map.put("stopDate", stopsArr[i]);
              map.put("DateObject", "DateTime");
              rs = db.executeQuery("select ifnull(sum( `Qty` ),0) AS `Qty` , "
                  + SqlBuilder.productDemandQuery(map));
              rs.next();
              // `ifnull` turns a period with no rows into 0, so every cell gets a number.
              tablesArr[i + 1][ii + 1] = (rs.getInt("Qty") * 1) + "";
              rs.release();
            }
          }

          // The finished table is wrapped by `appendWarningMessage`; the chart script reads the
          // first table inside the data target.
          ApplicationHelper.appendWarningMessage(pageContent,
              ApplicationHelper.toTableHtml(tablesArr));
        }
        break;
      case 4:
      case 5:
        break;
      default:
        // The callback names `pU.ps.<scriptName>.drawchart`, which the script appended below
        // defines.
        ApplicationHelper.addChartCallback(pageContent, session, scriptName,
            new String[] { "callback", "pU.ps." + scriptName + ".drawchart" });

        ApplicationHelper.appendPickerInput(pageContent, session, "productpicker", "ProductID", "",
            ApplicationHelper.localizeCaption(session, session.getEntityName()) + "(s)", false,
            new String[0]);

        ApplicationHelper.appendChartContainer(pageContent, session, scriptName);
        ApplicationHelper.appendEmptyDateRange(pageContent, session);

        ApplicationHelper.appendFormRow(pageContent, session,
            ApplicationHelper.localizeCaption(session, "Aggregate By"),
            "<select class=\"form-control\" name=\"Grouping\" id=\"" + scriptName + "Grouping\">"
                + ApplicationHelper.getAggregateOptions(session) + "</select>");

        ApplicationHelper.appendChartScripts(pageContent, session, scriptName);
        // The chart title is "Qty", plus the chosen currency's name when the currency field is
        // set. Its width is 96% of the enclosing panel but at least 700, its height is 500, and
        // `drawLineChart` reads the first table in the data target.
        ApplicationHelper.appendRawHtml(pageContent,
                "                  <script> \t\t\t\t   pU.ps." + scriptName + ".drawchart=function()\n"
                + "\t{\t\t\t\n" + "\t//alert('Draw chart caled');\n" + "\t//return;\n"
                + "\tvar titleY='Qty';\n" + "\tif($$$('" + scriptName + "CurrencyID')!=\"\") titleY+=' Invoiced ('+getelementattr($$('" + scriptName + "CurrencyID'),'valuename')+')';\n" + "var par=$('#" + scriptName + "charttarget');\n"
                + "var ctable=$('#" + scriptName + "datatarget');\n" + "ctable.prepend('                      <h3 class=\"name underline\">"
                + ApplicationHelper.localizeCaption(session, "Chart Table") + "</h3>  ');\n" + "var ccc='.mdicell-body';" + "if(pU.isbhtml) ccc='.content';"
                + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" + " if(w<700) w=700;" + "var h=500;" + "  drawLineChart(\n"
                + "\t\t\t\t$('table',$('#" + scriptName + "datatarget')).eq(0)\n" + "\t\t\t\t,par.attr('id')\n" + "\t\t\t\t,w\n"
                + "\t\t\t\t,h\n" + "\t\t\t\n" + "\t\t\t\t,titleY\n" + "\t\t\t\t,'Date'\n" + "\t\t\t\t," + "'" + session.getEntityName()
            + "s Demand Comparison'\n" + "\t\t\t\t\n"
            + "\t\t\t\t);\n" + "\t\t}\n" + "</script>  \n");
        break;
    }

    ApplicationHelper.writePage(request, response, db, session,
        session.getEntityName() + "s " + ApplicationHelper.localizeCaption(session, " Demand Comparison"), pageContent, rpMode);
  }

  // Splits on commas, trims each part and keeps only all-digit parts. For example, " 3, x,12,,5 "
  // gives "3,12,5". Null stays null, and input with no valid part gives "", which skips the query
  // block.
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
