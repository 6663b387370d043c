/*
 * Charts raw-material demand quantities across time periods for one or more selected materials.
 * The default mode renders the material picker, date range and grouping controls, plus a drawchart
 * script registered as the callback. Modes 1 to 3 compute the data. That step cleans the posted ID
 * list, splits the date range into periods with DateUtils, and fills a table whose first row holds
 * material names and whose first column holds period labels, running one summed-quantity query per
 * cell. The table is emitted as HTML, and the script reads it back to draw a line chart.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_DemandCompare", urlPatterns = {"/RawM_DemandCompare", "/RawM_DemandCompare.jsp"})
public class RawMaterialDemandCompareServlet extends ApplicationServlet {
    @Override
    public void renderPage(
            HttpServletRequest request,
            HttpServletResponse response,
            DbConnection db,
            UserSession Usession
    ) {
        PageUtil.validateSession(request, response, Usession, db);
        PageUtil.checkAccess(request, Usession, db, "123", true);
        final String script = PageUtil.getScriptName(request);
        String idKey = "";
        StringBuilder bF = new StringBuilder();
        final int rpMode = PageUtil.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:

            case 2:
            case 3: {
                // The posted IDs are reduced to comma-separated digit runs, which lets the list go
                // straight into the IN clauses below.
                String rawMaterialIds = toIdList(PageUtil.getStringParam(request, "RawMaterialID"));
                String locationId = PageUtil.getSelectedLocationId(request, Usession, db);
                String startDate = PageUtil.getStartDate(request, Usession);
                String endDate = PageUtil.getEndDate(request, Usession);
                // A missing start or end date becomes today, so with neither set the range covers
                // only the current day.
                if (PageUtil.isBlank(startDate)) startDate = PageUtil.today();
                if (PageUtil.isBlank(endDate)) endDate = PageUtil.today();
                if (PageUtil.hasValue(PageUtil.getStringParam(request, "Currency"))) {
                    PageUtil.loadParam(request, "Currency");
                }
                if (PageUtil.hasValue(PageUtil.getStringParam(request, "LocationID"))) {
                    locationId = PageUtil.getLocationParam(request, "LocationID");
                }
                // When no valid ID remains, nothing is appended, and the chart gets no table.
                if (PageUtil.isPresent(rawMaterialIds)) {
                    String grouping = PageUtil.getStringParam(request, "Grouping");
                    if (PageUtil.isBlank(grouping)) grouping = "0";
                    // Grouping "0" is the default. DateUtils yields parallel arrays of labels,
                    // start dates and stop dates, which are read out before it is closed.
                    DateUtils periods = new DateUtils(startDate, endDate, grouping, db);
                    String[] periodLabels = periods.getLabels();
                    String[] periodStarts = periods.getStartDates();
                    String[] periodStops = periods.getStopDates();
                    periods.close();
                    // The count sets the table width. Column order then follows the row order of
                    // the name query, not the order in which IDs were posted.
                    QueryResult countResult = db.executeQuery(" select count(`ID`) as `Data` from `rawmaterials` where `ID` in (" + rawMaterialIds + ")");
                    countResult.next();
                    int materialCount = countResult.getInt("Data");
                    int periodCount = PageUtil.countEntries(periodLabels);
                    countResult.close();
                    // first row holds the material names, first column the period labels
                    String[][] table = new String[periodCount + 1][materialCount + 1];
                    String[] materialIds = new String[materialCount];
                    table[0][0] = "Dates";
                    QueryResult nameResult = db.executeQuery(" select `ID`, `Name` from `rawmaterials` where `ID` in (" + rawMaterialIds + ")");
                    // Starting at -1 means the first increment puts the first material at index 0
                    // of materialIds and in column 1 of the table.
                    int column = -1;
                    while (nameResult.next()) {
                        column++;
                        materialIds[column] = nameResult.getString("ID");
                        table[0][column + 1] = nameResult.getString("Name");
                    }
                    nameResult.close();
                    for (int row = 0; row < periodCount; row++) {
                        table[row + 1][0] = periodLabels[row];
                        for (int col = 0; col < materialCount; col++) {
                            String materialId = materialIds[col];
                            // A new filter map is built for each cell and turned into a FROM/WHERE
                            // clause by SqlBuilder. For example, 3 periods and 2 materials run 6
                            // queries.
                            Map filters = new HashMap<>();
                            if (PageUtil.isPresent(locationId)) {
                                filters.put("LocationID", locationId);
                            }
                            if (PageUtil.isPresent(Usession.locationIds)) {
                                filters.put("LocationIDs", Usession.locationIds);
                            }
                            filters.put("RawMaterialID", materialId);
                            filters.put("startDate", periodStarts[row]);
                            filters.put("stopDate", periodStops[row]);
                            filters.put("DateObject", "DateTime");
                            QueryResult qtyResult = db.executeQuery("select ifnull(sum( `Qty` ),0) AS `Qty`  " + SqlBuilder.rawMaterialDemandFromWhere(filters));
                            qtyResult.next();
                            // ifnull turns a period with no demand into 0, and the sum is read as
                            // an int before being stored as text.
                            table[row + 1][col + 1] = qtyResult.getInt("Qty") * 1 + "";
                            qtyResult.close();
                        }
                    }
                    PageUtil.appendChartData(bF, PageUtil.toHtmlTable(table));
                }

                break;
            }

            case 4:
            case 5: {

                break;
            }
            default: {
                     // The callback points at the drawchart function defined in the script below.
                     PageUtil.appendScriptParams(bF,  Usession,script,new String[]{"callback","pU.ps."+script+".drawchart"});
                PageUtil.appendPickerField(bF,Usession, "rawmaterialpicker", "RawMaterialID","", PageUtil.localize(Usession, Usession.getEntityLabel())+"(s)", false, new String[0]);
                PageUtil.appendPeriodSelect(bF, Usession);
                PageUtil.appendHiddenBlock(bF,Usession, script);
                PageUtil.appendDefaultDateRange(bF, Usession);
                
                
                PageUtil.appendFormGroup(bF,Usession,PageUtil.localize(Usession, "Aggregate By"),
                "<select class=\"form-control\" name=\"Grouping\" id=\""+script+"Grouping\">"
                +PageUtil.buildPeriodOptions(Usession)+"</select>" 
                );
             
                PageUtil.appendRefreshButton(bF, Usession,  script);
// The chart width is 96% of the enclosing panel but at least 700 pixels, and the height is 500.
// When a currency is selected, " Used " is appended to the Y-axis title "Qty".
PageUtil.appendHtml(bF,
"                  <script> \t\t\t\t"
+"   pU.ps."+script+".drawchart=function()\n"
+"\t{\t\t\t"+"\n"
            +"\t//alert('Draw chart caled');"+"\n"
             +"\t//return;"+"\n"
           +"\tvar titleY='Qty';"+"\n"
     +"\tif($$$('"+script+"CurrencyID')!=\"\") titleY+=' Used ';"+"\n"
+"var par=$('#"+script+"charttarget');"+""
+""+"\n"+"var ctable=$('#"+script+"datatarget');"+"\n"
+"ctable.prepend('<h3 class=\"name underline\">"+PageUtil.localize(Usession, "Chart Table")+"</h3>  ');"+"\n"
+"var ccc='.mdicell-body';"+""
+"if(pU.isbhtml) ccc='.content';"
+"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
+" if(w<700) w=700;"
+"var h=500;"
+"  drawLineChart(\n"
             +"\t\t\t\t$('table',$('#"+script+"datatarget')).eq(0)\n"
+"\t\t\t\t,par.attr('id')\n"
+"\t\t\t\t,w\n"
+"\t\t\t\t,h\n"
+"\t\t\t\n"
+"\t\t\t\t,titleY\n"
+"\t\t\t\t,'Date'"+"\n"
+"\t\t\t\t,'"+PageUtil.localize(Usession, Usession.getEntityLabel())+" Usage Comparison'\n"
+"\t\t\t\t\n"            
             +"\t\t\t\t);\n"
             +"\t\t}\n"
          +"</script>  \n"         
         );
		
                break;
            }
        }

        PageUtil.writePage(request, response, db, Usession,
                 PageUtil.localize(Usession,  Usession.getEntityLabel())+ PageUtil.localize(Usession, "Usage Comparison"),
                bF, rpMode);
    }

    // Keeps only trimmed parts made entirely of digits. For example, " 4, x,12" becomes "4,12",
    // and null becomes "".
    private static String toIdList(String ids) {
        StringBuilder out = new StringBuilder();
        if (ids == null) {
            return "";
        }
        for (String part : ids.split(",")) {
            String id = part.trim();
            if (id.matches("\\d+")) {
                if (out.length() > 0) {
                    out.append(',');
                }
                out.append(id);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        return "RawM_DemandCompare";
    }
}
