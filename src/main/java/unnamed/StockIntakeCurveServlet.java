/*
 * Renders a raw material intake chart page and the data table that feeds it. The default mode
 * writes the filter form, a chart container and a JavaScript drawchart function that turns the
 * first table in the data target into an area chart. Modes 1 to 3 build that table of Date, Qty
 * and Price rows, either one per purchase date or one per period supplied by DateUtils. Modes 4
 * and 5 add nothing, and every mode ends with the shared renderPage call carrying rpMode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockIntakeCurve", urlPatterns = {"/RawM_StockIntakeCurve", "/RawM_StockIntakeCurve.jsp"})
public class StockIntakeCurveServlet extends ApplicationServlet {

   @Override
   public void renderPage(HttpServletRequest hreq, HttpServletResponse hresp, DbConnection db, UserSession session) {
      ApplicationHelper.checkAccess(hreq, hresp, session, db);  //Application Access Check              
      ApplicationHelper.checkModuleAccess(hreq, session, db, "124,126,125,127", true); //Raw Materials MODULE Access Check
      final String scriptname = ApplicationHelper.getScriptName(hreq);
      final String title = "";
      final StringBuilder sb = new StringBuilder();
      // Selects between the data table (1–3), an empty body (4–5) and the form with chart script
      // (anything else).
      int rpMode = ApplicationHelper.getModeParam(hreq, "rpMode");
      switch (rpMode) {
         case 1:
         case 2:
         case 3:
            {
               String rid = ApplicationHelper.getParamValue(hreq, "RawMaterialID");
               String loc_ = ApplicationHelper.getLocationFilter(hreq, session, db, "124,126");
               String startdate = ApplicationHelper.getStartDate(hreq, session);
               String stopdate = ApplicationHelper.getStopDate(hreq, session);
               int currencyid = 0;
               // A blank start or stop date becomes the SQL expression UTC_DATE().
               if (ApplicationHelper.isBlank(startdate)) startdate = "UTC_DATE()";
               if (ApplicationHelper.isBlank(stopdate)) stopdate = "UTC_DATE()";
               if (ApplicationHelper.hasText(ApplicationHelper.getParamValue(hreq, "Currency"))) currencyid = ApplicationHelper.getIntParam(hreq, "Currency");
               // The table id is the script name plus "charttable".
               ApplicationHelper.appendHtml(sb, "<table class=\"table table-condensed table-striped table-hover\" id=\"" + scriptname + "charttable\">" + "<thead>" + "<tr>" + "    <th>" + ApplicationHelper.translateLabel(session, "Date") + "</th>" + "    <th>" + ApplicationHelper.translateLabel(session, "Qty") + "</th>" + "    <th>" + ApplicationHelper.translateLabel(session, "Price") + "(" + session.getCurrencyCode() + ")" + "</th>"
                       + "</tr>" + "</thead>" + "<tbody>");
               String grouping = ApplicationHelper.getParamValue(hreq, "Grouping");
               // Without grouping, a single query groups by purchase date; UTC_DATE() is replaced
               // with today's date string here so the query builder receives concrete dates.
               if (ApplicationHelper.isBlank(grouping)) {
                  String sd = "";
                  if (ApplicationHelper.valueEquals(startdate, "UTC_DATE()")) {
                     sd = ApplicationHelper.todayDate();
                  } else {
                     sd = startdate;
                  }
                  String e_d = "";
                  if (ApplicationHelper.valueEquals(stopdate, "UTC_DATE()")) {
                     e_d = ApplicationHelper.todayDate();
                  } else {
                     e_d = stopdate;
                  }
                  Map whmap = new HashMap();
                  // Location filters are added only when present, while material, date range and
                  // the date column are always set.
                  if (ApplicationHelper.hasValue(loc_)) whmap.put("LocationID", loc_);
                  if (ApplicationHelper.hasValue(session.locationIds)) whmap.put("LocationIDs", session.locationIds);
                  whmap.put("RawMaterialID", rid);
                  whmap.put("startDate", sd);
                  whmap.put("stopDate", e_d);
                  whmap.put("DateObject", "DatePurchased");
                  // Qty is summed and Price is the average of UnitCostPrice*ToGCRate; rows priced
                  // 10 at rate 2 and 20 at rate 1 average to 20.
                  QueryResult qr = db.query(" select "
                          + " `DatePurchased` " + " AS `Date` , "
                          + " ifnull(sum( `Qty` ),0) AS `Qty` , avg( `UnitCostPrice`*`ToGCRate` ) AS `Price` "
                          + SqlBuilder.rawMaterialIntakeChartQuery(whmap) + " GROUP BY `DatePurchased`" + " ORDER BY `DatePurchased` ASC\t ");

                  while (qr.next()) {
                     // Dates with zero quantity produce no row.
                     if (qr.getInt("Qty") == 0) continue;
                     ApplicationHelper.appendHtml(sb, "<tr><td>" + qr.getString("Date") + "</td>"
                             + "<td>" + qr.getString("Qty") + "</td>"
                             + "<td>" + qr.getString("Price") + "</td></tr>");
                  }
                  qr.close();
               } else {
                  String sd = startdate;
                  String e_ = stopdate;
                  String p = ApplicationHelper.getParamValue(hreq, "Grouping");
                  // DateUtils yields parallel arrays of labels and period bounds; it is released
                  // as soon as they are copied out.
                  DateUtils dateUtil = new DateUtils(sd, e_, p, db);
                  String labels[] = dateUtil.getLabels();
                  String startDates[] = dateUtil.getStartDates();
                  String stopDates[] = dateUtil.getStopDates();
                  dateUtil.release();
                  dateUtil = null;
                  QueryResult qr = null;
                  // Periods are counted from labels, and startDates and stopDates are read with
                  // the same index.
                  int j = ApplicationHelper.countItems(labels);
                  for (int i = 0; i < j; i++) {
                     Map whmap = new HashMap();
                     if (ApplicationHelper.hasValue(loc_)) whmap.put("LocationID", loc_);
                     if (ApplicationHelper.hasValue(session.locationIds)) whmap.put("LocationIDs", session.locationIds);
                     whmap.put("RawMaterialID", rid);
                     whmap.put("startDate", startDates[i]);
                     whmap.put("stopDate", stopDates[i]);
                     whmap.put("DateObject", "DatePurchased");
                     // No GROUP BY, so each period yields one aggregate row, which qr.next() then
                     // reads.
                     qr = db.query("select ifnull(sum( `Qty` ),0) AS `Qty` "
                             + " ,  avg( `UnitCostPrice`*`ToGCRate` ) AS `Price` "
                             + SqlBuilder.rawMaterialIntakeChartQuery(whmap));
                     qr.next();
                     // Periods with zero quantity are skipped, closing their result first.
                     if (qr.getInt("Qty") == 0) {
                        qr.close();
                        continue;
                     }
                     // The period label, not a date, fills the Date column.
                     ApplicationHelper.appendHtml(sb, "<tr><td>" + labels[i] + "</td>" + "<td>" + qr.getInt("Qty") + "</td>"
                             + "<td>" + qr.getString("Price") + "</td></tr>");
                     qr.close();
                  }
               }
               ApplicationHelper.appendHtml(sb, "</tbody></table>");
            }
            break;
         // Modes 4 and 5 pass an empty body to renderPage.
         case 4:
         case 5:
            break;
         default:
            // Registers pU.ps.<scriptname>.drawchart as the callback that draws the chart.
            ApplicationHelper.writeCallbackScripts(sb, session, scriptname, new String[]{"callback", "pU.ps." + scriptname + ".drawchart"});
            String pickerLabel = ApplicationHelper.translateLabel(session, session.getItemLabel()) + "-ID";
            ApplicationHelper.writePicker(sb, session, "rawmaterialpicker", "RawMaterialID", ApplicationHelper.hasText(ApplicationHelper.getParamValue(hreq, "RawMaterialID")) ? ApplicationHelper.getParamOrNull(hreq, "RawMaterialID") : "", pickerLabel);
            ApplicationHelper.writeCategoryFilter(sb, session, "124,126");
            ApplicationHelper.writeCurrencyField(sb, session, scriptname);
            ApplicationHelper.writeDateRangeFilter(sb, session);
            // The select's name "Grouping" is the parameter read in the data modes to choose
            // per-period rows.
            ApplicationHelper.appendSelectRow(sb, session, ApplicationHelper.translateLabel(session, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + scriptname + "Grouping\">" + ApplicationHelper.buildPeriodOptions(session) + "</select>");
            ApplicationHelper.writeChartContainer(sb, session, scriptname);

            // Chart width is 96% of the enclosing .mdicell-body (or .content when pU.isbhtml),
            // with a minimum of 700, and the height is fixed at 500; a 600px container gives 576,
            // raised to 700.
            ApplicationHelper.appendHtml(sb, "                  <script> " + "\t\t\t\t   pU.ps." + scriptname + ".drawchart=function()\n" + "\t{\t\t\t\n" + "\t//alert('Draw chart caled');\n" + "\tvar titleY='Qty';\n" + "var par=$('#" + scriptname + "charttarget');\n" + "var ctable=$('#" + scriptname + "datatarget');\n" + "ctable.prepend('<h3 class=\"name underline\">" + ApplicationHelper.translateLabel(session, "Chart Table") + "</h3>  ');\n" + "var ccc='.mdicell-body';" + "if(pU.isbhtml) ccc='.content';" + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" + " if(w<700) w=700;" + "var h=500;" + "  drawAreaChart(\n"
                    + "\t\t\t\t$('table',$('#" + scriptname + "datatarget')).eq(0)\n"
                    + "\t\t\t\t,par.attr('id')\n"
                    //w
                    + "\t\t\t\t,w\n"
                    //h
                    + "\t\t\t\t,h\n"
                    //titleY
                    + "\t\t\t\t,titleY\n"
                    //titleX
                    + "\t\t\t\t,'" + "Date" + "'\n"
                    //chart title
                    + "\t\t\t\t,'" + ApplicationHelper.translateLabel(session, session.getItemLabel()) + " " + session.getModuleName() + " Analysis'\n"
                    + "\t\t\t\t\n"
                    + "\t\t\t\t);\n" + "\t\t}\n" + "</script> \n");
            break;
      }
      // Used by every mode, including the empty ones.
      final String pageTitle = ApplicationHelper.translateLabel(session, session.getItemLabel()) + " " + ApplicationHelper.translateLabel(session, session.getModuleName() + " Analysis");
      ApplicationHelper.renderPage(hreq, hresp, db, session, pageTitle, sb, rpMode);
   }

   @Override
   public String getServletInfo() {
      // Matches the servlet name in the annotation.
      return "RawM_StockIntakeCurve";
   }
}
