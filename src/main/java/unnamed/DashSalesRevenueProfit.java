/*
 * Computes sales, cost of sales, gross profit, expenses and net profit for one period and an
 * optional location, and renders them as a single table row. The Duration parameter selects start
 * and end dates from a DateRange obtained through the database connection. Three aggregate queries
 * then fill the totals: product invoice lines, service invoice lines and approved expenses. Gross
 * and net profit are derived from those totals, and the row is left out when all three totals sum
 * to zero.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_SalesRevenueProfit", urlPatterns = {"/Dash_SalesRevenueProfit", "/Dash_SalesRevenueProfit.jsp"})
public class DashSalesRevenueProfit extends ApplicationServlet {

    public DashSalesRevenueProfit() {
    }

    // Runs three aggregate queries in sequence, each reusing rsData, and renders at most one data
    // row from their totals.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession userSession) {
        QueryResult rsData;
        ApplicationHelper.checkAccess(request, response, userSession, dbConnection);
        ApplicationHelper.checkModulePrivilege(request, userSession, dbConnection, "85", false, false);
        final StringBuilder out = new StringBuilder();
        final String _FX = "";
        ApplicationHelper.getScriptName(request);
        String strSql1;
        String strLocId1;
        double dRevenue = 0.0, dSalesGross = 0.0, dOpeExpenses = 0.0;
        // A default location that has a value but is not numeric is replaced by the session's own
        // location. An empty value is kept and means none of the queries below get a location
        // filter.
        strLocId1 = ApplicationHelper.getDefaultLocationId(request, userSession, dbConnection);
        if (ApplicationHelper.hasValue(strLocId1) && !ApplicationHelper.isNumeric(strLocId1)) {
            strLocId1 = userSession.getLocationId() + "";
        }
        // Duration values 0 to 4 select today, week, month, quarter or year. Any other value
        // matches no case, which leaves both dates and the label as empty strings.
        int iType = ApplicationHelper.getIntParameter(request, "Duration");
        String strPeriod = "", strStartDate = "", strLabel = "";

        DateRange oDateRange = DateRangeFactory.getDateRange(dbConnection);
        switch (iType) {
            case 0:
                strStartDate = oDateRange.today;
                strPeriod = oDateRange.today;
                strLabel = "Today";
                break;
            case 1:
                strStartDate = oDateRange.weekStart;
                strPeriod = oDateRange.weekEnd;
                strLabel = "This Week";
                break;
            case 2:
                strStartDate = oDateRange.monthStart;
                strPeriod = oDateRange.monthEnd;
                strLabel = "This Month";
                break;
            case 3:
                strStartDate = oDateRange.quarterStart;
                strPeriod = oDateRange.quarterEnd;
                strLabel = "This Quarter";
                break;
            case 4:
                strStartDate = oDateRange.yearStart;
                strPeriod = oDateRange.yearEnd;
                strLabel = "This Year";
                break;
        }

        ApplicationHelper.appendHtml(out, "\t\t<table  class=\"table table-condensed table-striped table-hover\"   >  \n"
                + "<thead>"
                + " <tr>\t\t\t\t\n"
                + "<th class='hide'>Period</th><th class='remove_c_ifempty'>Sales-Made</th><th class='remove_c_ifempty'>Cost-of-Sales</th><th class='remove_c_ifempty'>Gross-Profit</th><th class='remove_c_ifempty'>Expenses</th><th class='remove_c_ifempty'>Net-Profit</th>"
                + "</tr> \n"
                + "</thead>"
                + "<tbody>"
        );
        // Product lines are joined to their invoices so the invoice DateTime limits the period.
        // Sales per line are (UnitPriceA − ItemDiscount) × ToGCRate × Qty, and cost is
        // UnitCostPrice × ToGCRate × Qty. For example, price 10, discount 1, rate 2 and qty 3 give
        // sales of 54.
        strSql1 = "select sum( (`UnitPriceA`-`ItemDiscount`)*`ToGCRate`*`Qty` )  as `SalesMade` ,sum( `UnitCostPrice`*`ToGCRate`*`Qty` )  as `CostOfSales`  from `productsitems`,`invoice` where `productsitems`.`InvoiceID` = `invoice`.`ID` and `DateTime` BETWEEN '" + strStartDate + "' and '" + strPeriod + "'";
        if (ApplicationHelper.hasValue(strLocId1)) {
            strSql1 = strSql1 + " and `LocationID`='" + strLocId1 + "'";
        }
        rsData = dbConnection.query(strSql1);
        // An aggregate query without GROUP BY yields exactly one row, so next() is called once
        // without checking its result.
        rsData.next();

        dSalesGross += rsData.getDouble("SalesMade");    //sales made
        // dRevenue collects the cost of sales; it is the amount subtracted from sales to give
        // gross profit.
        dRevenue += rsData.getDouble("CostOfSales");     //cost of goods

        // Service lines add to sales only. No cost of sales is taken for them, so they raise gross
        // profit by their full amount.
        strSql1 = "select sum( (`UnitPriceA`-`ItemDiscount`)*`ToGCRate`*`Qty` )  as `SalesMade`  from `servicesitems`,`invoice` where `servicesitems`.`InvoiceID` = `invoice`.`ID` and `DateTime` BETWEEN '" + strStartDate + "' and '" + strPeriod + "'";
        if (ApplicationHelper.hasValue(strLocId1)) {
            strSql1 = strSql1 + " and `LocationID`='" + strLocId1 + "'";
        }
        rsData = dbConnection.query(strSql1);
        rsData.next();
        dSalesGross += rsData.getDouble("SalesMade");

        // Only expenses with Approved=1 count, and their amounts are scaled by ToGCRate like the
        // sales figures.
        strSql1 = "select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies` where `DateTime` BETWEEN '" + strStartDate + "' and '" + strPeriod + "' and `Approved`=1 ";
        if (ApplicationHelper.hasValue(strLocId1)) {
            strSql1 = strSql1 + " and `LocationID`='" + strLocId1 + "'";
        }
        rsData = dbConnection.query(strSql1);
        rsData.next();
        // This is a plain assignment because the expenses query is the only source for this total.
        dOpeExpenses = rsData.getDouble("OpeExpenses");

        // The row is written only when the three totals do not sum to zero. For example, sales 54,
        // cost 30 and expenses 10 show gross profit 24 and net profit 14.
        if ((dSalesGross + dRevenue + dOpeExpenses) != 0.0) {
            // The first cell carries the period label and currency code but is hidden by its
            // class.
            ApplicationHelper.appendHtml(out, " <tr><td class=\"hide\">" + strLabel + " (" + userSession.getCurrencyCode() + ")</td>"
                    + "<td>" + ApplicationHelper.formatAmount(dSalesGross, userSession.getCurrencyCode()) + "</td>"
                    + "<td>" + ApplicationHelper.formatAmount(dRevenue, userSession.getCurrencyCode()) + "</td>"
                    + "<td>" + ApplicationHelper.formatAmount(dSalesGross - dRevenue, userSession.getCurrencyCode()) + "</td>"
                    + "<td>" + ApplicationHelper.formatAmount(dOpeExpenses, userSession.getCurrencyCode()) + "</td>"
                    + "<td>" + ApplicationHelper.formatAmount(dSalesGross - dRevenue - dOpeExpenses, userSession.getCurrencyCode()) + "</td></tr> \n"
            );
        }
        ApplicationHelper.appendHtml(out, "</tbody>    </table>  \n");

        ApplicationHelper.setHtmlHeaders(response);
        if (userSession.printMode) {
            ApplicationHelper.setCache5Minutes(response);
        }
        ApplicationHelper.writeOutput(response.getWriter(), out);
    }

    @Override
    public String getServletInfo() {
        return "Dash_SalesRevenueProfit";
    }
}
