/*
 * Serves a payment-receipts analyzer page whose output depends on the rpMode request parameter.
 * Any mode outside 1 to 5 builds the filter form (dates, location, currency, optional category or
 * subcategory grouping, period aggregation) and a script that defines the drawchart callback.
 * Modes 1 to 3 read those same filters back and build a table with one row per time period and one
 * summed receipts column, either for the user's currency or for each selected category or
 * subcategory. Modes 4 and 5 add nothing. Every branch appends to one buffer, which is handed to
 * ApplicationHelper.renderPage at the end together with rpMode.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map to this servlet, so either name reaches the same
 * handler.
 */
@WebServlet(name = "Fin_CashINAnalyzer", urlPatterns = {"/Fin_CashINAnalyzer", "/Fin_CashINAnalyzer.jsp"})
public class CashInAnalyzerServlet extends ApplicationServlet {

    // Runs two access checks before any output, then fills the buffer in one switch branch. Every
    // branch reaches the single renderPage call at the end, so modes 4 and 5 still produce a page,
    // only with an empty buffer.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {
        ApplicationHelper.checkAccess(request, response, user, db);
        // The second check passes code "68" and true; the sibling analyzer servlets make the same
        // call with their own codes.
        ApplicationHelper.checkAccess(request, user, db, "68", true);

        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder buffer = new StringBuilder();
        // Whatever getIntParameter returns decides the branch below; only 1 to 5 avoid the default
        // form branch.
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");

        switch (rpMode) {
            case 5:
            case 4:
                break;
            // Modes 3 and 2 have no statements of their own and fall through to mode 1, so all
            // three compute the same table.
            case 3:

            case 2:

            case 1:

                String startDateParam = ApplicationHelper.getStartDate(request, user);
                String endDateParam = ApplicationHelper.getStopDate(request, user);

                // This is the default precision, replaced only when a non-empty CurrencyOption is
                // sent. It feeds getCurrencySql, while the cell values are still formatted with 2
                // decimals.
                int decimalPlaces = 2;

                String currencyOptionParam = ApplicationHelper.getParameter(request, "CurrencyOption");

                if (ApplicationHelper.hasText(currencyOptionParam)) {
                    decimalPlaces = ApplicationHelper.getCurrencyOption(request);
                }

                ApplicationHelper.getScriptName(request);

                int tableColumnsCount = 0;
                String[][] dataTable = null;

                // Empty start or end dates default to today, so a request without dates covers a
                // single day.
                if (ApplicationHelper.isEmpty(startDateParam)) {
                    startDateParam = ApplicationHelper.getToday();
                }

                if (ApplicationHelper.isEmpty(endDateParam)) {
                    endDateParam = ApplicationHelper.getToday();
                }

                String todayDate = ApplicationHelper.getToday();

                // The end date is replaced by today whenever DateUtils.isAfter(todayDate,
                // endDateParam) returns true.
                if (DateUtils.isAfter(todayDate, endDateParam)) {
                    endDateParam = todayDate;
                }

                if (ApplicationHelper.hasText(ApplicationHelper.getParameter(request, "Currency"))) {
                    ApplicationHelper.storeParameter(request, "Currency");
                }

                String invoiceLocationFilterValue;

                // This location id adds a LocationID condition to every cell query, but only when
                // hasValue accepts it.
                invoiceLocationFilterValue = ApplicationHelper.getDefaultLocationId(request, user, db);

                int invoiceCurrencyFilterValue = user.getCurrencyId();

                // The returned fragment is appended straight after `Amount` inside sum(...), so it
                // has to keep that expression valid SQL.
                String invoiceSQL = ApplicationHelper.getCurrencySql(decimalPlaces);

                String datesFilterValue = startDateParam;
                String datesFilterFrom = endDateParam;

                // Grouping comes from the Aggregate By select in the default form; when it is
                // absent it defaults to "0".
                String timeGroupingValue = ApplicationHelper.getParameter(request, "Grouping");

                if (ApplicationHelper.isEmpty(timeGroupingValue)) {
                    timeGroupingValue = "0";
                }

                // The three arrays are used in parallel below: index i gives the row label and the
                // two BETWEEN bounds for row i. The helper is closed before any sum query runs.
                DateUtils dateHelper = new DateUtils(datesFilterValue, datesFilterFrom, timeGroupingValue, db);

                String[] arrayDateLabels = dateHelper.getStartDates();
                String[] arrayFrom = dateHelper.getStartTimes();
                String[] arrayTo = dateHelper.getEndTimes();
                dateHelper.close();

                // In the default layout there is a Dates column plus one amount column. Row 0
                // holds the headers, so the table has one more row than there are periods.
                tableColumnsCount = 2;

                int totalArrayItems = ApplicationHelper.getArrayLength(arrayDateLabels);

                dataTable = new String[totalArrayItems + 1][tableColumnsCount];
                String[] tableName = null;

                // tableName has one entry per value column. Its length, not the earlier column
                // count, drives the inner loop later.
                tableName = new String[tableColumnsCount - 1];

                dataTable[0][0] = "Dates";

                boolean showFilterFields = false;

                // Grouping is only attempted when the Group By radio sends a non-empty value; the
                // None radio sends an empty one.
                if (ApplicationHelper.hasText(ApplicationHelper.getParameter(request, "Category_SubCategoryName"))) {
                    showFilterFields = true;
                }

                String categoryFilterField = null;

                String categoryFilterList = null;

                String categoryTableName = null;

                if (showFilterFields) {
                    categoryFilterField = ApplicationHelper.getSelectedFilter(request, "Category_SubCategoryName");
                    // The selected radio value also serves as the column name in the per-cell
                    // filter. Only CategoryID and SubCategoryID are accepted; any other value
                    // turns grouping off and the single-currency layout is used.
                    if (ApplicationHelper.matchesValue(categoryFilterField, "CategoryID")) {
                        categoryTableName = "expense_category";
                        // The ids from the multi-select are joined with commas and quoted, giving
                        // the list used in both IN (...) clauses below.
                        categoryFilterList = ApplicationHelper.quoteValues(ApplicationHelper.joinValues(",", ApplicationHelper.getParameterValues(request, "CategoryIDs[]")));
                    } else if (ApplicationHelper.matchesValue(categoryFilterField, "SubCategoryID")) {
                        categoryTableName = "expense_subcategory";
                        categoryFilterList = ApplicationHelper.quoteValues(ApplicationHelper.joinValues(",", ApplicationHelper.getParameterValues(request, "SubCategoryIDs[]")));
                    } else {
                        showFilterFields = false;
                    }

                    // one column per selected category or subcategory
                    if (showFilterFields) {
                        // The count sizes the table before the rows are read. With 3 selected
                        // categories, dataTable becomes (periods + 1) by 4 and tableName gets 3
                        // slots.
                        QueryResult queryResult = db.query(" select count(`ID`) as `Data` from `" + categoryTableName + "` where `ID` in (" + categoryFilterList + ")");
                        queryResult.next();
                        int resultCount = queryResult.getInt("Data");
                        queryResult.release();

                        dataTable = new String[totalArrayItems + 1][resultCount + 1];
                        tableName = new String[resultCount];
                        dataTable[0][0] = "Dates";

                        // Each returned row becomes one column: its ID is stored in
                        // tableName[index] for the filter, and its Name becomes the header at
                        // index + 1.
                        queryResult = db.query(" select `ID`, `Name` from `" + categoryTableName + "` where `ID` in (" + categoryFilterList + ")");

                        // Starts at -1 so the pre-increment gives index 0 for the first row.
                        int index = -1;
                        while (queryResult.next()) {
                            index++;
                            tableName[index] = queryResult.getString("ID");
                            dataTable[0][index + 1] = queryResult.getString("Name");
                        }
                        queryResult.release();

                    }
                }

                // Without grouping, the single value column is headed with the user's currency
                // code. tableName[0] is set here but is not read in the filter when grouping is
                // off.
                if (!showFilterFields) {

                    tableName[0] = user.getCurrencyCode(invoiceCurrencyFilterValue);
                    dataTable[0][0 + 1] = "Amount (" + user.getCurrencyCode(invoiceCurrencyFilterValue) + ")";
                }

                tableColumnsCount = ApplicationHelper.getArrayLength(tableName);

                // Fills the table row by row. Column 0 takes the period label and each value
                // column runs its own sum query, so the query count is periods times columns: 12
                // periods and 3 categories give 36 queries.
                for (int i = 0; i < totalArrayItems; i++) {
                    dataTable[i + 1][0] = arrayDateLabels[i];

                    for (int j = 0; j < tableColumnsCount; j++) {
                        String searchType = "";
                        if (showFilterFields) {
                            String categoryFilterID = tableName[j];

                            // Restricts the sum to receipts whose grouping column equals this
                            // column's id, for example and `CategoryID`='7'.
                            searchType = " and `" + categoryFilterField + "`='" + categoryFilterID + "'";

                        }

                        // Both bounds come from DateUtils for the same period index, and BETWEEN
                        // includes both ends.
                        String invoiceFilterValue = searchType + " and `DateTime` BETWEEN '" + arrayFrom[i] + "'" + " and '" + arrayTo[i] + "'";

                        if (ApplicationHelper.hasValue(invoiceLocationFilterValue)) {
                            invoiceFilterValue += " and   `LocationID` = '" + invoiceLocationFilterValue + "'";
                        }

                        // The constant condition 1 >0 lets every filter fragment start with "
                        // and". ifnull turns a period with no receipts into 0 instead of NULL.
                        QueryResult queryResult = db.query(" select ifnull(sum( `Amount`" + invoiceSQL + ") ,0) AS `Amount` FROM `receipts` where 1 >0 " + invoiceFilterValue);
                        queryResult.next();
                        // The sum is formatted to 2 decimals regardless of decimalPlaces.
                        dataTable[i + 1][j + 1] = ApplicationHelper.formatDecimal(queryResult.getDecimal("Amount"), 2);
                        queryResult.release();
                    }
                }

                // The finished array, header row included, is built into a table and appended as
                // this mode's only output.
                ApplicationHelper.appendTable(buffer, ApplicationHelper.buildTable(dataTable));

                break;

            // Builds the interactive page: the filter controls first, then the chart script.
            default:
                // Names the client-side function pU.ps.<scriptName>.drawchart as the callback; the
                // script appended at the end of this branch assigns that function.
                String[] callbackArray = {"callback", "pU.ps." + scriptName + ".drawchart"};
                ApplicationHelper.renderChartCallback(buffer, user, scriptName, callbackArray);

                ApplicationHelper.appendFilterControls(request, buffer, user);
                ApplicationHelper.appendDefaultLocationSelect(buffer, user);
                ApplicationHelper.writeCurrencyField(buffer, user, scriptName);

                // The radio values are the strings the table branch checks in
                // Category_SubCategoryName: empty for none, CategoryID or SubCategoryID. Each
                // radio shows one grouping block and hides the other, using their
                // scriptName-prefixed ids.
                ApplicationHelper.appendCategoryPickerWithValue(buffer, user, ApplicationHelper.localize(user, "Group By"), "<span>"
                        + "<input rbig=\"1\" type=\"radio\" name=\"Category_SubCategoryName\" value=\"\" checked=\"checked\" "
                        + "onclick=\"$('#"
                        + scriptName
                        + "SubCategoryGrouping').hide('slow');"
                        + "$('#"
                        + scriptName
                        + "CategoryGrouping').hide('slow')\" />"
                        + ApplicationHelper.localize(user, "None")
                        + "</span>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<span>"
                        + "<input rbig=\"1\" type=\"radio\" name=\"Category_SubCategoryName\" value=\"CategoryID\" "
                        + "onclick=\"$('#"
                        + scriptName
                        + "SubCategoryGrouping').hide('slow');"
                        + "$('#"
                        + scriptName
                        + "CategoryGrouping').show('slow')\" />"
                        + ApplicationHelper.localize(user, "Category")
                        + "</span>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<span>"
                        + "<input rbig=\"1\" type=\"radio\" name=\"Category_SubCategoryName\" value=\"SubCategoryID\" "
                        + "onclick=\"$('#"
                        + scriptName
                        + "CategoryGrouping').hide('slow'); "
                        + "$('#"
                        + scriptName
                        + "SubCategoryGrouping').show('slow')\"  />"
                        + ApplicationHelper.localize(user, "SubCategory")
                        + "</span>");

                ApplicationHelper.appendHtml(buffer, "          <div id=\"" + scriptName + "CategoryGrouping\"  style=\"display:none;\">");

                // It is named CategoryIDs[] so its selections reach getParameterValues in the
                // table branch. Its options are loaded on page load from the category getter URL.
                ApplicationHelper.appendCategoryPickerWithValue(buffer, user, ApplicationHelper.localize(user, "Select Categories"), "<select class=\"form-control select2\" name=\"CategoryIDs[]\" id=\""
                        + scriptName
                        + "CategoryID2\" multiple=\"multiple\" size=\"10\"></select>"
                        + "<script> pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1','"
                        + scriptName
                        + "CategoryID2')</script>");

                ApplicationHelper.appendHtml(buffer, "          </div>     \n"
                        + "<div id=\""
                        + scriptName
                        + "SubCategoryGrouping\" style=\"display:none;\">");

                // This select has no name, so it is never submitted. Its onchange handler only
                // reloads the subcategory options for the chosen category.
                ApplicationHelper.appendCategoryPickerWithValue(buffer, user, ApplicationHelper.localize(user, "Category"), "<select class=\"form-control\" id=\""
                        + scriptName
                        + "CategoryID\"\n"
                        + "onchange=\"pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID='+this.value,'"
                        + scriptName
                        + "SubCategoryID');\"\n"
                        + " ></select>"
                        + "<script> pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1','"
                        + scriptName
                        + "CategoryID')</script>");

                // It is named SubCategoryIDs[], matching the parameter read for SubCategoryID
                // grouping. It stays empty until a category is picked above.
                ApplicationHelper.appendCategoryPickerWithValue(buffer, user, ApplicationHelper.localize(user, "Select SubCategories"), "<select class=\" form-control select2\" name=\"SubCategoryIDs[]\" id=\""
                        + scriptName
                        + "SubCategoryID\" multiple=\"multiple\" size=\"10\" ></select>");

                ApplicationHelper.appendHtml(buffer, "</div>");

                // The Grouping select supplies timeGroupingValue in the table branch.
                ApplicationHelper.appendCategoryPickerWithValue(buffer, user, ApplicationHelper.localize(user, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\""
                        + scriptName
                        + "Grouping\">"
                        + ApplicationHelper.buildPeriodOptions(user)
                        + "</select>");

                ApplicationHelper.writeFetchDataChart(buffer, user, scriptName);

                // Defines drawchart. The Y title gets the selected currency name when the
                // CurrencyID field is non-empty, and a heading is prepended to the datatarget
                // element. The line chart reads the first table inside that element. Its width is
                // 96% of the enclosing container with a 700 minimum, and its height is fixed at
                // 500.
                ApplicationHelper.appendHtml(buffer, "                     \n     <script> \t\t\t\t   pU.ps."
                        + scriptName
                        + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\tvar titleY='Amount';\n"
                        + "\tif($$$('"
                        + scriptName
                        + "CurrencyID')!=\"\") titleY+=' Received ('+getelementattr($$('"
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
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'Payment Received Analyzer'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script>  \n");

                break;
        }

        // Every mode ends here: the localized title and the buffer's contents are passed together
        // with rpMode.
        ApplicationHelper.renderPage(request, response, db, user, ApplicationHelper.localize(user, "Payment Receipts Analyzer"), buffer, rpMode);
    }

    // Returns the same name used in the @WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Fin_CashINAnalyzer";
    }
}
