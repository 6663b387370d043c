/*
 * Builds a petty cash expense breakdown with one row per active expense category and two columns
 * per location: an amount and its share of that location's total. An All/Global column pair is
 * added when more than one location is listed, and the last row holds totals. For modes 1 to 3 it
 * queries the locations and categories, then runs one sum query per category and location pair. It
 * fills totals and percentages, and formats the cells only after all arithmetic is done. Any other
 * mode except 4 and 5 emits the form and a script that draws one pie chart per location column.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class Fin_PettyExpensesAnalytics
 */
@WebServlet(name = "Fin_PettyExpensesAnalytics",
        urlPatterns = { "/Fin_PettyExpensesAnalytics",
        "/Fin_PettyExpensesAnalytics.jsp" })
public class PettyExpensesAnalyticsServlet extends ApplicationServlet {

	public PettyExpensesAnalyticsServlet() {
		super();
	}

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {
        ApplicationHelper.checkAccess(request,response,user,db);
        // Both access checks run first; the second uses a fixed permission code string and a true
        // flag.
        ApplicationHelper.checkAccess(request,user, db,"501",true);
        QueryResult rs;
        String script_name= ApplicationHelper.getScriptName(request);
        StringBuilder htmlbuf=new StringBuilder();

        int rpMode = ApplicationHelper.readIntParam(request, "rpMode");

        switch(rpMode){
            case 1:
            case 2:
            case 3:
                String sd = ApplicationHelper.getStartDate(request, user);
                String ed = ApplicationHelper.getStopDate(request, user);
                String td = ApplicationHelper.getTodayDate();
                // Each date is moved to today whenever today is after it, so a start date last
                // week with an end date next week becomes a range from today to next week.
                if (DateUtils.isAfter(td, sd)) sd = td;
                if (DateUtils.isAfter(td, ed)) ed = td;
                String locationid = ApplicationHelper.getDefaultLocationId(request, user, db);

                // 1 adds an "All/Global" column summing every location
                int b = 1;

                Object extraHeaderBuffer = null;

                Object extraheader3 = null;

                // Only active locations with a positive ID are listed, narrowed to the selected
                // location and to the user's allowed location ids when those have text.
                String loc = " select `ID`, `Name`  from `off_locations` where `Status`=1 and `ID`>0 " + (ApplicationHelper.hasText(locationid) ? " and `ID`=" + locationid : "");
                if (ApplicationHelper.hasText(user.allowedLocationIds)) {
                    loc += " and `ID` in (" + user.allowedLocationIds + ")";
                }

                rs = db.executeQuery(loc);
                int size1 = rs.countRows();
                int size2;

                // Each location takes two columns, and more than one location adds a pair for
                // All/Global. Three locations give size2 = 8, so each row is 9 cells wide
                // including the label column; a single location gives size2 = 2 and no All column.
                if (size1 == 1) {
                    b = 0;
                    size2 = size1 * 2;
                } else {
                    size2 = (size1 + 1) * 2;//this includes the option to view all the locations at once
                }

                QueryResult categories = db.executeQuery(" select `ID`, `Name`  from `expense_category` where `Status`=1");
                int catcount = categories.countRows();

                // Rows are the header, one per category, and the TOTAL row at index catcount + 1.
                String[][] data = new String[catcount + 2][size2 + 1];

                data[0][0] = "";
                data[catcount + 1][0] = "TOTAL";


                // Location names go into odd columns 2u+1, and the even column after each one is
                // the blank percentage header.
                int u = -1;
                rs.beforeFirst();
                while (rs.next()) {
                    u++;
                    data[0][2 * u + 1] = rs.getString("Name");

                    data[0][2 * u + 2] = "";
                }
                if (b != 0) {
                    u++;
                    data[0][2 * u + 1] = "All/Global";
                    data[0][2 * u + 2] = "";
                }

                u = -1;

                categories.beforeFirst();
                while (categories.next()) {

                    u++;
                    data[u + 1][0] = categories.getString("Name");
                    int catid = categories.getInt("ID");
                    int l = -1;
                    rs.beforeFirst();
                    while (rs.next()) {
                        l++;
                        // Sums Type 2 items in the date range for this location and category, with
                        // each amount multiplied by its ToGCRate before summing.
                        QueryResult rs1 = db.executeQuery("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `pettycashitem` where `Date` BETWEEN '" + sd + "' and '" + ed + "' and `LocationID`='" + rs.getInt("ID") + "' and `CategoryID`='" + catid + "' and `Type`=2");
                        rs1.next();
                        data[u + 1][2 * l + 1] = rs1.getDouble("OpeExpenses") + "";
                        rs1.close();
                    }

                }

                categories.close();
                rs.close();


                // Fills TOTAL for every odd amount column. The All/Global cells are filled only
                // after this loop, and the next block then overwrites the All column's TOTAL cell
                // with the sum of the location totals.
                for (int v = 1; v < size2; v += 2) {
                    double total = 0;
                    for (int z2 = 1; z2 < catcount + 1; z2++) {
                        total += ApplicationHelper.toDouble(data[z2][v]);
                    }
                    data[catcount + 1][v] = total + "";
                }

                if (b != 0) {
                    for (int v2 = 1; v2 < catcount + 2; v2++) {
                        double total = 0;
                        // Steps through location amount columns only, stopping before the All
                        // column at size2 - 1 so it is not added to itself.
                        for (int z2 = 1; z2 < size2 - 1; z2 += 2) {
                            total += ApplicationHelper.toDouble(data[v2][z2]);
                        }

                        data[v2][size2 - 1] = total + "";
                    }
                }


                // Each category's percentage is its amount divided by the column's TOTAL times
                // 100, so 25 of 200 gives 12.5. A zero total leaves the cell blank rather than
                // dividing by zero.
                for (int v = 2; v < size2 + 2; v += 2) {
                    double total = ApplicationHelper.toDouble(data[catcount + 1][v - 1]);
                    for (int z2 = 1; z2 < catcount + 1; z2++) {
                        if (total == 0) {
                            data[z2][v] = "";
                        } else {
                            data[z2][v] = (ApplicationHelper.toDouble(data[z2][v - 1]) / total) * 100 + "";
                        }

                    }
                }

                // Formatting runs last because the earlier loops parse these cells back into
                // doubles; amounts get the user's decimal places and percentage cells get a "%"
                // appended.
                for (int v2 = 1; v2 < catcount + 2; v2++) {
                    for (int v = 1; v < size2; v += 2) {
                        data[v2][v] = ApplicationHelper.formatNumber(data[v2][v], user.getDecimalPlaces());
                    }

                    for (int v = 2; v < size2 + 2; v += 2) {
                        data[v2][v] = ApplicationHelper.appendPercent(data[v2][v], "%");
                    }
                }
				ApplicationHelper.appendTable(htmlbuf,ApplicationHelper.toHtmlTable(data),false,true,true,1);
            break;

            case 4:
            case 5:
                break;
            default:
                // Registers the drawchart function defined in the script below.
                ApplicationHelper.appendChartCallbacks(htmlbuf, user, script_name, new String[]{"callback", "pU.ps." + script_name + ".drawchart"});
                ApplicationHelper.writeDefaultLocationSelect(htmlbuf, user);
                ApplicationHelper.addEmptyDateRange(htmlbuf, user);

                ApplicationHelper.appendChartScript(htmlbuf, user, script_name);
                // For each odd column, which holds a location or the All/Global amounts, the
                // script builds a category and amount table from rows 2 up to the second last. It
                // draws a pie chart in a div whose id is a hash of the column's header text.
                ApplicationHelper.appendHtml(htmlbuf, "                       <script>   pU.ps." + script_name + ".drawchart=function()\n"
                        + "\t{"
                        + "var par=$('#" + script_name + "charttarget');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" + " if(w<700) w=700;"
                        + "var h=500;"
                        + "par.empty();\n"
                        + "var st= $('table',$('#" + script_name + "datatarget')).eq(0)[0];\n"
                        + " var rowcount=st.rows.length;\n"
                        + " var colcount=st.rows[0].cells.length;\n"
                        + " for (var j = 1; j < colcount; j=j+2) {\n"
                        + "    var locname=st.rows[0].cells[j].innerHTML;\n"
                        + "    var newTable = '<table><thead><tr><th>Category</th><th>'+locname+'</th></tr></thead><tbody>'; \n"
                        + "     for (var i = 2; i < rowcount-1; i++) {\n"
                        + "        var cells = st.rows[i].cells;\n"
                        + "       newTable += '<tr><td>' + cells[0].innerHTML + '</td><td>' + filter(cells[j].innerHTML) + '</td></tr>'; \n"
                        + "   }\n"
                        + "   newTable+='</tbody></table>';\n"
                        + "   var locid=pU.hashCode(locname);\n"
                        + "par.append('<div id=\"" + script_name + "chart_'+locid+'\"></div>');\n"
                        + "drawPieChart($(newTable),'" + script_name + "chart_'+locid,w,h,'Petty-Cash Expense Chart for '+locname);"
                        + "}\n"
                        + "\t}"
                        + "</script>    \n");

                break;
        }

        ApplicationHelper.renderPage(request, response, db, user, ApplicationHelper.localizeText(user, "Petty Expense Analytics") , htmlbuf, rpMode);

	}
	/**
	 * @see HttpServlet#getServletInfo()
	 */
	@Override
	public String getServletInfo() {
		return "Fin_PettyExpensesAnalytics";
	}
}
