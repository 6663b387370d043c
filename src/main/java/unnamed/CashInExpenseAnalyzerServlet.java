/*
 * Serves a comparison page showing summed payment receipts, expenses and payment vouchers side by
 * side for each time period. Outside rpMode 1 to 5 it renders the date, location, currency and
 * aggregation controls and the drawchart script. Modes 1 to 3 build a table with a Dates column
 * and three amount columns, running one sum query per period and source table. Modes 4 and 5
 * append nothing. All branches end in one renderPage call with the shared buffer.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders cash in diagram page
 */
@WebServlet(name = "Fin_CashIN_ExpenseAnalyzer", urlPatterns = {"/Fin_CashIN_ExpenseAnalyzer", "/Fin_CashIN_ExpenseAnalyzer.jsp"})
public class CashInExpenseAnalyzerServlet extends ApplicationServlet {

    // Follows the same request flow as the receipts analyzer, but with access code "70" and fixed
    // source-table columns instead of category grouping.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {
        ApplicationHelper.checkAccess(request, response, user, db);
        ApplicationHelper.checkAccess(request, user, db, "70", true);

        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder buffer = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");

        switch (rpMode) {
            case 5:
            case 4:
                break;
            // Modes 3 and 2 fall through to mode 1.
            case 3:

            case 2:

            case 1:

                String startDateParam = ApplicationHelper.getStartDate(request, user);
                String endDateParam = ApplicationHelper.getStopDate(request, user);

                // This is the default precision for getCurrencySql; the cells are still formatted
                // with 2 decimals.
                int decimalPlaces = 2;

                String currencyOptionParam = ApplicationHelper.getParameter(request, "CurrencyOption");

                if (ApplicationHelper.hasText(currencyOptionParam)) {
                    decimalPlaces = ApplicationHelper.getCurrencyOption(request);
                }

                ApplicationHelper.getScriptName(request);

                int tableColumnsCount = 0;
                String[][] dataTable = null;

                // Empty dates default to today. The end date is then replaced by today whenever
                // DateUtils.isAfter(todayDate, endDateParam) is true.
                if (ApplicationHelper.isEmpty(startDateParam)) {
                    startDateParam = ApplicationHelper.getToday();
                }

                if (ApplicationHelper.isEmpty(endDateParam)) {
                    endDateParam = ApplicationHelper.getToday();
                }

                String todayDate = ApplicationHelper.getToday();

                if (DateUtils.isAfter(todayDate, endDateParam)) {
                    endDateParam = todayDate;
                }

                if (ApplicationHelper.hasText(ApplicationHelper.getParameter(request, "Currency"))) {
                    ApplicationHelper.storeParameter(request, "Currency");
                }

                String invoiceLocationFilterValue;

                invoiceLocationFilterValue = ApplicationHelper.getDefaultLocationId(request, user, db);

                int invoiceCurrencyFilterValue = user.getCurrencyId();

                String invoiceSQL = ApplicationHelper.getCurrencySql(decimalPlaces);

                String datesFilterValue = startDateParam;
                String datesFilterFrom = endDateParam;

                String timeGroupingValue = ApplicationHelper.getParameter(request, "Grouping");

                if (ApplicationHelper.isEmpty(timeGroupingValue)) {
                    timeGroupingValue = "0";
                }

                // Index i of the three arrays gives the row label and the BETWEEN bounds for row
                // i. The helper is closed before the sum queries run.
                DateUtils dateHelper = new DateUtils(datesFilterValue, datesFilterFrom, timeGroupingValue, db);

                String[] arrayDateLabels = dateHelper.getStartDates();
                String[] arrayFrom = dateHelper.getStartTimes();
                String[] arrayTo = dateHelper.getEndTimes();
                dateHelper.close();

                // There is a Dates column plus three value columns, so tableName gets 3 entries,
                // one per source table.
                tableColumnsCount = 4;

                int totalArrayItems = ApplicationHelper.getArrayLength(arrayDateLabels);

                dataTable = new String[totalArrayItems + 1][tableColumnsCount];
                String[] tableName = null;

                tableName = new String[tableColumnsCount - 1];

                dataTable[0][0] = "Dates";
                // Each tableName entry is used verbatim as the FROM table of its column, so the
                // header at j + 1 has to describe the table at j.
                tableName[0] = "receipts";
                dataTable[0][0 + 1] = "Payment Received (" + user.getCurrencyCode(invoiceCurrencyFilterValue) + ")";

                tableName[1] = "expensies";
                dataTable[0][1 + 1] = "Expense" + "(" + user.getCurrencyCode(invoiceCurrencyFilterValue) + ")";

                tableName[2] = "pvoucher";
                dataTable[0][2 + 1] = "Payment-Voucher" + "(" + user.getCurrencyCode(invoiceCurrencyFilterValue) + ")";

                tableColumnsCount = ApplicationHelper.getArrayLength(tableName);

                for (int i = 0; i < totalArrayItems; i++) {
                    dataTable[i + 1][0] = arrayDateLabels[i];

                    for (int j = 0; j < tableColumnsCount; j++) {
                        String searchType = "";

                        // tableName[j] is the table queried for column j + 1. The date-column
                        // choice below depends on index 2 holding pvoucher, so reordering
                        // tableName means changing that index too.
                        String categoryFilterID = tableName[j];

                        String invoiceFilterValue;

                        // payment vouchers are dated by `Date`, the other tables by `DateTime`
                        if (j == 2) {
                            invoiceFilterValue = searchType + " and `Date` BETWEEN '" + arrayFrom[i] + "'" + " and '" + arrayTo[i] + "'";
                        } else {
                            invoiceFilterValue = searchType + " and `DateTime` BETWEEN '" + arrayFrom[i] + "'" + " and '" + arrayTo[i] + "'";
                        }
                        // The location condition is added only when hasValue accepts the default
                        // location id.
                        if (ApplicationHelper.hasValue(invoiceLocationFilterValue)) {
                            invoiceFilterValue += " and   `LocationID` = '" + invoiceLocationFilterValue + "'";
                        }

                        // Sums `Amount` plus the currency fragment from this column's table. The
                        // condition 1 >0 lets the filter start with " and", and ifnull yields 0
                        // for an empty period. With 4 periods this runs 12 queries.
                        QueryResult queryResult = db.query(" select ifnull(sum( `Amount`" + invoiceSQL + ") ,0) AS `Amount` FROM `" + categoryFilterID + "` where 1 >0 " + invoiceFilterValue);
                        queryResult.next();
                        dataTable[i + 1][j + 1] = ApplicationHelper.formatDecimal(queryResult.getDecimal("Amount"), 2);
                        queryResult.release();
                    }
                }

                // The array, header row included, becomes this mode's only output.
                ApplicationHelper.appendTable(buffer, ApplicationHelper.buildTable(dataTable));

                break;

            // Builds the form and chart script. Unlike the receipts analyzer, it uses
            // appendEmptyDateRange and offers no category grouping.
            default:
                // Registers pU.ps.<scriptName>.drawchart as the callback; the script at the end of
                // this branch defines that function.
                String[] callbackArray = {"callback", "pU.ps." + scriptName + ".drawchart"};
                ApplicationHelper.renderChartCallback(buffer, user, scriptName, callbackArray);

                ApplicationHelper.appendEmptyDateRange(buffer, user);

                ApplicationHelper.appendDefaultLocationSelect(buffer, user);
                ApplicationHelper.writeCurrencyField(buffer, user, scriptName);

                // The Grouping select supplies timeGroupingValue, which defaults to "0" when
                // absent.
                ApplicationHelper.appendCategoryPickerWithValue(buffer, user, ApplicationHelper.localize(user, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\""
                        + scriptName
                        + "Grouping\">"
                        + ApplicationHelper.buildPeriodOptions(user)
                        + "</select>");

                ApplicationHelper.writeFetchDataChart(buffer, user, scriptName);

                // The chart reads the first table in the datatarget element. It is sized to 96% of
                // its container with a 700 minimum width and a fixed height of 500, and the Y
                // title adds the currency name when one is selected.
                ApplicationHelper.appendHtml(buffer, "                       <script> \t\t\t\t   pU.ps."
                        + scriptName
                        + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\t//return;\n"
                        + "\tvar titleY='Amount';\n"
                        + "\tif($$$('"
                        + scriptName
                        + "CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('"
                        + scriptName
                        + "CurrencyID'),'valuename')+')';\n"
                        + "var par=$('#"
                        + scriptName
                        + "charttarget');\n"
                        + "var ctable=$('#"
                        + scriptName
                        + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">"
                        + ApplicationHelper.localize(user, "Chart Table") + "</h3>  ');\n" + "var ccc='.mdicell-body';" + "if(pU.isbhtml) ccc='.content';" + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " drawLineChart(\n"
                        + "\t\t\t\t$('table',$('#"
                        + scriptName
                        + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'CashIn/Expense/Payment-Voucher Analyzer'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script>    \n");

                break;
        }

        // Every mode ends here with the localized title, the buffer and rpMode.
        ApplicationHelper.renderPage(request, response, db, user, ApplicationHelper.localize(user, "Payment Receipts / Expense/ Payment-Voucher Comparison"), buffer, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Fin_CashIN_ExpenseAnalyzer";
    }
}
