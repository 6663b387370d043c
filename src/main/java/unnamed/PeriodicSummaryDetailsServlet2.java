/*
 * Builds an HTML report of daily financial totals over a date range, with one table row per
 * currency per day and each amount linking to a detail page filtered to that day, currency, user
 * and location. renderPage checks access and reads the report mode. Unless the mode is 1 to 5, it
 * reads the user, location and date filters, asks the database for every date in the range, and
 * runs one aggregate query per date. Each query unions thirteen per-table sums and groups them by
 * currency. Rows go into one StringBuilder, which is handed with the mode to
 * ApplicationHelper.renderPage for output.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the same path ending in .jsp reach this servlet, so links built either
 * way land here.
 */
@WebServlet(
        name = "Reports_PeriodicFsummaryDetails",
        urlPatterns = {"/Reports_PeriodicFsummaryDetails", "/Reports_PeriodicFsummaryDetails.jsp"}
)
public class PeriodicSummaryDetailsServlet2 extends ApplicationServlet {
    // Builds the whole page in pageContent and ends with one call to ApplicationHelper.renderPage,
    // which runs for every mode. For modes 1 to 5, pageContent stays empty. The database is
    // queried once for the day count, once per day after the first to produce its date, and once
    // per day for the totals.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession userSession) {
        // Both access checks run before any parameter is read or any query is issued, so a request
        // they stop never reaches the report SQL.
        ApplicationHelper.checkAccess(request, response, userSession, dbConnection);
        ApplicationHelper.checkAccess(request, userSession, dbConnection, "52", true);
        ApplicationHelper.getScriptName(request);
        StringBuilder pageContent = new StringBuilder();
        String userIdFilter = "";
        QueryResult queryResult = null;

        // The same mode value is passed on to ApplicationHelper.renderPage at the end, whichever
        // branch ran.
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");

        // modes 1 to 5 render no report content
        boolean modeHandled = false;

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                modeHandled = true;
                break;
        }

        // Everything from here to the closing table tags runs only for modes outside 1 to 5. The
        // opening and closing table markup are therefore both inside this branch and stay
        // balanced.
        if (!modeHandled) {
            // UserID is taken only when present. Each query branch adds a user condition only when
            // isValidId accepts it; otherwise records of all users are totalled. The HTML-escaped
            // value, even when empty, is still placed in every drill-down link.
            if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "UserID"))) {
                userIdFilter = ApplicationHelper.escapeHtml(ApplicationHelper.getParameter(request, "UserID"));
            }
            String startDateParam = null;
            String stopDateParam = null;

            String locationIdFilterSuffix = "";
            String locationIdFilter;
            // The location starts as the escaped default location for this request and session.
            // The drill-down links carry it even when it is not used in the SQL.
            locationIdFilter = ApplicationHelper.escapeHtml(ApplicationHelper.getDefaultLocationId(request, userSession, dbConnection));
            // Only the presence of "l" matters, not its value. When present, the session's current
            // location replaces the default.
            if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "l"))) {
                locationIdFilter = userSession.getCurrentLocationId() + "";
            }
            // The location condition is added only when isValidId accepts the value. Otherwise
            // every query totals all locations. The same suffix is appended to each of the four
            // date clauses below, so all thirteen sums share one location rule.
            if (ApplicationHelper.isValidId(locationIdFilter)) {
                locationIdFilterSuffix = " and `LocationID`='" + locationIdFilter + "'";
            }

            // Both dates come back as strings and are placed as given into DATEDIFF, DATE_ADD and
            // the date equality clauses. The database therefore decides how they compare.
            startDateParam = ApplicationHelper.getDateParam(request, userSession, "startDate");
            stopDateParam = ApplicationHelper.getDateParam(request, userSession, "stopDate");

            // Fifteen header cells match the fifteen cells each row appends later, in the same
            // order. The first two data columns, under the session's cash and bank headers,
            // receive the invoicep and invoice sums. Every column except Date carries
            // remove_c_ifempty.
            ApplicationHelper.appendHtml(pageContent, "<h3 class='underline'>" + ApplicationHelper.translate(userSession, "Financial details for the specified duration") + "</h3>" + "    <div class=\"scrolldiv table-responsive\">" + "\t\t<table   class=\"advtablesorter table table-condensed table-striped table-hover\"   >  \n" + "    <thead>" + "    \t <tr>\t\t\t\t\n" + "<th>" + ApplicationHelper.translate(userSession, "Date") + "</th>" + "<th class='remove_c_ifempty'>" + userSession.getCashHeader() + "</th>" + "<th class='remove_c_ifempty'>" + userSession.getBankHeader() + "</th>" + "<th class='remove_c_ifempty'>" + ApplicationHelper.translate(userSession, "Receipts") + "</th>" + "<th class='remove_c_ifempty'>" + ApplicationHelper.translate(userSession, "Cash Received") + "</th>" + "<th class='remove_c_ifempty'>" + ApplicationHelper.translate(userSession, "Paid To Bank") + "</th>" + "<th class='remove_c_ifempty' title=\"Credit " + userSession.getCurrencySymbol() + "\" >C. " + userSession.getCurrencySymbol() + "</th>" + "<th class='remove_c_ifempty' title=\"Debit " + userSession.getCurrencySymbol() + "\" >D. " + userSession.getCurrencySymbol() + "</th>" + "<th class='remove_c_ifempty'>Expenses (Cash)</th>" + "<th class='remove_c_ifempty'>Expenses (Bank)</th>" + "<th class='remove_c_ifempty'  title=\"Bank Lodgements\">" + ApplicationHelper.translate(userSession, "Bank  Lodg.") + "</th>" + "<th class='remove_c_ifempty' title=\"Bank Withdrawals\" >" + ApplicationHelper.translate(userSession, "Bank Withd.") + "</th>" + "<th class='remove_c_ifempty'  title=\"Payment Voucher Cash\">" + ApplicationHelper.translate(userSession, "PVC") + "</th>" + "<th class='remove_c_ifempty' title=\"Payment Voucher Bank\" >" + ApplicationHelper.translate(userSession, "PVB") + "</th>" + "<th class='remove_c_ifempty'>" + ApplicationHelper.translate(userSession, "Cash Balance") + "</th>  \n" + "     \n" + "</tr> \n" + "</thead>" + "<tbody>");

            // DATEDIFF(stop, start) counts the days from start to stop. For example, a stop date
            // three days after the start gives 3, and a stop date one day before it gives -1.
            queryResult = dbConnection.executeQuery("SELECT DATEDIFF('" + stopDateParam + "','" + startDateParam + "') as `data`");
            // A SELECT with no FROM yields exactly one row, so next() is called without checking
            // its result.
            queryResult.next();
            int numDays = queryResult.getInt("data");
            queryResult.close();
            String[] dataList2 = null;
            // A negative count means the stop date is before the start date. No date list is built
            // and no rows are written, but the table is still closed below. A count of 0 gives one
            // row set, for the start date alone.
            if (numDays > -1) {
                // every date from the start date up to the stop date
                dataList2 = new String[numDays + 1];
                int i = 0;
                // Entry 0 is the start string exactly as received, while entries 1 onward are the
                // strings the database returns from DATE_ADD.
                dataList2[0] = startDateParam;
                // Entry i is start plus i days. With a count of 3 the loop asks for intervals 1, 2
                // and 3, so each day after the first costs one query.
                for (i = 1; i < (numDays + 1); i++) {
                    queryResult = dbConnection.executeQuery("SELECT DATE_ADD('" + startDateParam + "', INTERVAL " + i + " DAY) as `Data`");
                    queryResult.next();
                    dataList2[i] = queryResult.getString("Data");
                    queryResult.close();
                }
                queryResult = null;

                // getLength returns the array's numDays + 1 entries, so the loop below visits each
                // date once, in order.
                i = ApplicationHelper.getLength(dataList2);
                int i2;
                for (i2 = 0; i2 < i; i2++) {
                    String dateParam2 = dataList2[i2];

                    // Each source table keeps its date in a different column. DateTime is used for
                    // invoicep, invoice, receipts, journals and expensies, DateCashReceived for
                    // bankedcash, DateWithDrawn for bankwithdraws, and Date for pvoucher. Each
                    // clause is an exact match on one day, followed by the location suffix.
                    String dateSuffixClause = " and `DateTime`='" + dateParam2 + "'" + locationIdFilterSuffix;
                    String receiptDateSuffixClause = " and `DateCashReceived`='" + dateParam2 + "'" + locationIdFilterSuffix;
                    String bankDateSuffixClause = " and `DateWithDrawn`='" + dateParam2 + "'" + locationIdFilterSuffix;
                    String pVDateSuffixClause = " and `Date`='" + dateParam2 + "'" + locationIdFilterSuffix;
                    String currency = "";
                    // per-currency totals of the day from all financial tables
                    queryResult = dbConnection.executeQuery("\t\t\t select \t\t\t`Currency`\t\t\t,ifnull(sum( `Data`.`TotalQuotations` ),0) AS `TotalQuotations`"
                            + "\t\t\t,ifnull(sum( `Data`.`TotalInvoices` ),0) AS `TotalInvoices`"
                            + "\t\t\t,ifnull(sum(`Data`.`TotalReceipts`),0) AS `TotalReceipts`"
                            + "\t\t\t,ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`"
                            + "\t\t\t,ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`"
                            + "\t\t\t,ifnull(sum( `Data`.`TotalCreditJournals` ) ,0) AS `TotalCreditJournals`"
                            + "\t\t\t,ifnull(sum(`Data`. `TotalDebitJournals` ) ,0) AS `TotalDebitJournals`"
                            + "\t\t\t,ifnull(sum( `Data`.`TotalExpenses` ) ,0) AS `TotalExpenses` "
                            + "\t\t\t,ifnull(sum( `Data`.`TotalExpensesBank` ),0) as `TotalExpensesBank` "
                            + "\t\t\t,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`"
                            + "\t\t\t\t,ifnull(sum( `Data`.`TotalBankWithdrawn`),0)  as `TotalBankWithdrawn`"
                            + "\t\t\t\t\t\t\t\t,ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`"
                            + "\t\t\t\t,ifnull(sum( `Data`.`TotalPVBank`),0)  as `TotalPVBank`"
                            + "\t\t\t\t\t from (\t\t\t                      select                       `Currency`"
                            + "\t\t\t,ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalQuotations` "
                            + "\t\t\t,0 AS `TotalInvoices`\t\t\t,0 AS `TotalReceipts`\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`\t\t\t,0 AS `TotalCreditJournals` \t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` \t\t\t,0 AS `TotalExpensesBank` \t\t\t,0 AS `TotalBankedCash`"
                            + "     ,0 AS `TotalBankWithdrawn`\t\t\t\t\t\t\t\t\t\t\t,0 AS `TotalPVCash`"
                            + "   \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t\t\t\tFROM `invoicep`\t\t\twhere 1 >0 "
                            + dateSuffixClause + "" + (ApplicationHelper.isValidId(userIdFilter) ? " and `UserID`=" + userIdFilter + "" : "")
                            + "\t\t\tGROUP BY `Currency`\t\t" + "\t\t\t"
                            + "                       union  select "
                            + "                      `Currency`" + "\t\t\t,0 AS `TotalQuotations`"
                            + "\t\t\t,ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
                            + "  \t\t        ,0 AS `TotalBankWithdrawn`\t\t\t\t\t\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `invoice`" + "\t\t\twhere 1 >0 " + dateSuffixClause + ""
                            + (ApplicationHelper.isValidId(userIdFilter) ? " and `UserID`=" + userIdFilter + "" : "")
                            + "\t\t\tGROUP BY `Currency`\t\t" + "\t\t\t"
                            + "\t\t\tunion  select " + "\t\t\t`Currency`"
                            + "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`" + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `receipts`" + "\t\t\twhere 1 >0 " + dateSuffixClause + ""
                            + (ApplicationHelper.isValidId(userIdFilter) ? " and `UserID`=" + userIdFilter + "" : "")
                            + "\t\t\tGROUP BY `Currency`\t\t\t" + "\t\t\t"
                            + "\t\t\tunion  select " + "\t\t\t`Currency`"
                            + "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `receipts`" + "\t\t\twhere `PaymentMode`='0' " + dateSuffixClause
                            + "" + (ApplicationHelper.isValidId(userIdFilter) ? " and `UserID`=" + userIdFilter + "" : "")
                            + "\t\t\tGROUP BY `Currency`\t\t\t" + "\t\t\tunion  select "
                            + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `receipts`" + "\t\t\twhere `PaymentMode`='1' " + dateSuffixClause
                            + "" + (ApplicationHelper.isValidId(userIdFilter) ? " and `UserID`=" + userIdFilter + "" : "")
                            + "\t\t\tGROUP BY `Currency`\t\t\t" + "\t\t\tunion SELECT "
                            + "\t\t\t\t\t\t" + "\t\t\t`Currency`"
                            + "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `journals`" + "\t\t\tWHERE `Type`=1 " + dateSuffixClause
                            + "" + (ApplicationHelper.isValidId(userIdFilter) ? " and `Issuedby`=" + userIdFilter + "" : "")
                            + "\t\t\tGROUP BY `Currency`" + "\t\t\t" + "\t\t\tunion SELECT "
                            + "\t\t\t\t\t" + "\t\t\t`Currency`"
                            + "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalDebitJournals`"
                            + "\t\t\t,0 AS `TotalExpenses` " + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `journals`" + "\t\t\tWHERE `Type`=0 " + dateSuffixClause
                            + "" + (ApplicationHelper.isValidId(userIdFilter) ? " and `Issuedby`=" + userIdFilter + "" : "")
                            + "\t\t\tGROUP BY `Currency`" + "\t\t\t\t\t\t"
                            + "\t\t\tunion SELECT " + "\t\t\t\t\t" + "\t\t\t`Currency`"
                            + "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalExpenses`"
                            + "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `expensies`"
                            + "\t\t\twhere `Approved`=1 and `FundFrom`=0 " + dateSuffixClause + ""
                            + (ApplicationHelper.isValidId(userIdFilter) ? " and `UserID`=" + userIdFilter + "" : "")
                            + "\t\t\tGROUP BY `Currency`" + "\t\t\tunion SELECT "
                            + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`" + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalExpensesBank`"
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `expensies`"
                            + "\t\t\twhere `Approved`=1 and `FundFrom`=1 " + dateSuffixClause + ""
                            + (ApplicationHelper.isValidId(userIdFilter) ? " and `UserID`=" + userIdFilter + "" : "")
                            + "\t\t\tGROUP BY `Currency`" + "\t\t\t" + "\t\t\tunion SELECT\t"
                            + "\t\t\t\t\t" + "\t\t\t`Currency`"
                            + "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses`"
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t, ifnull(sum( `Amount` ) ,0) AS `TotalBankedCash`"
                            + "\t\t\t,0 AS `TotalBankWithdrawn` \t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `bankedcash`"
                            + "\t\t\twhere `Approved`=1 and `FundSource`=0  " + receiptDateSuffixClause + ""
                            + (ApplicationHelper.isValidId(userIdFilter) ? " and `UserID`=" + userIdFilter + "" : "")
                            + "\t\t\tGROUP BY `Currency`" + "\t\t\t" + "\t\t\tunion SELECT\t"
                            + "\t\t\t\t\t" + "\t\t\t`Currency`"
                            + "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses`"
                            + "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash`"
                            + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalBankWithdrawn` \t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `bankwithdraws`" + "\t\t\twhere 1 >0 " + bankDateSuffixClause
                            + "" + (ApplicationHelper.isValidId(userIdFilter) ? " and `UserID`=" + userIdFilter + "" : "")
                            + "\t\t\tGROUP BY `Currency`" + "\t\t\tunion  select "
                            + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived` " + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVCash`"
                            + "  \t\t        ,0 AS `TotalPVBank` " + "\t\t\tFROM `pvoucher`"
                            + "\t\t\twhere `Approved`=1 and `Mode`='0' " + pVDateSuffixClause + ""
                            + (ApplicationHelper.isValidId(userIdFilter) ? " and `UserID`=" + userIdFilter + "" : "")
                            + "\t\t\tGROUP BY `Currency`\t\t\t" + "\t\t\tunion  select "
                            + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived` " + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "  \t\t        ,0 AS `TotalPVCash` "
                            + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVBank`"
                            + "\t\t\tFROM `pvoucher`" + "\t\t\twhere `Approved`=1 and `Mode`!='0' "
                            + pVDateSuffixClause + "" + (ApplicationHelper.isValidId(userIdFilter) ? " and `UserID`=" + userIdFilter + "" : "")
                            + "\t\t\tGROUP BY `Currency`\t\t\t" + "\t\t\t"
                            + "\t\t\t) as `Data` GROUP BY `Data`.`Currency`\t  ");
                    int intTrue = 0;
                    int intFalse = 0;
                    String[] strArray2 =
                            new String[]{"odd", "even"};
                    // The loop produces one table row per currency returned for this day. All rows
                    // of a day show the same date cell.
                    while (queryResult.next()) {
                        if (intFalse == 1) {
                            intFalse = 0;
                        } else {
                            intFalse = 1;
                        }
                        String recordData = "";
                        intTrue++;
                        // Only cash received, cash expenses, banked cash and cash payment vouchers
                        // enter this balance. The bank, journal, invoice and withdrawal columns
                        // are shown but not counted. For example, 500 received, 120 spent, 200
                        // banked and 30 paid by voucher gives 500 - 120 - 200 - 30 = 150. The
                        // balance covers this day and currency only and is not carried over to the
                        // next day.
                        double CashClosingBalance = queryResult.getDouble("TotalCashReceived") - queryResult.getDouble("TotalExpenses") - queryResult.getDouble("TotalBankedCash") - queryResult.getDouble("TotalPVCash");

                        // Adding 0 turns a negative zero, for example from 200 - 200 - 0 - 0
                        // computed in an order that ends at -0.0, into positive zero under IEEE
                        // 754 arithmetic. Without it the formatter could receive a signed zero.
                        CashClosingBalance = (CashClosingBalance + 0);
                        // The date is reformatted with the user's date format for display and for
                        // the links. The SQL above used the unformatted dateParam2.
                        String recordDate = ApplicationHelper.formatDate(userSession.dateFormat, dateParam2, "");

                        recordData += "<tr><td>" + recordDate + "</td>";
                        // The currency name comes from the session by the row's currency id and is
                        // passed to every formatCurrency call in this row.
                        currency = userSession.getCurrencyName(queryResult.getInt("Currency"));
                        // The numeric currency id, not the name, goes into the links so the detail
                        // page filters on the same id the query grouped by.
                        String intStr = "&Currency=" + queryResult.getInt("Currency");
                        // Each link sets autosubmit=1 and uses the displayed date as both
                        // startDate and stopDate, which limits the detail page to this one day. It
                        // also carries the same user and location values used for this report.
                        recordData += "<td><a href='Sales_PInvoiceView.jsp?autosubmit=1" + intStr + "&startDate=" + recordDate + "&stopDate=" + recordDate + "&UserID=" + userIdFilter + "&LocationID=" + locationIdFilter + "' title='View Details'>" + ApplicationHelper.formatCurrency(queryResult.getDouble("TotalQuotations"), currency) + "</a></td>";
                        recordData += "<td><a href='Sales_InvoiceView.jsp?autosubmit=1" + intStr + "&startDate=" + recordDate + "&stopDate=" + recordDate + "&UserID=" + userIdFilter + "&LocationID=" + locationIdFilter + "' title='View Details'>" + ApplicationHelper.formatCurrency(queryResult.getDouble("TotalInvoices"), currency) + "</a></td>";
                        recordData += "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + intStr + "&startDate=" + recordDate + "&stopDate=" + recordDate + "&UserID=" + userIdFilter + "&LocationID=" + locationIdFilter + "' title='View Details'>" + ApplicationHelper.formatCurrency(queryResult.getDouble("TotalReceipts"), currency) + "</a></td>";
                        // The two PaymentMode links mirror the receipts branches of the query:
                        // mode 0 feeds Cash Received and mode 1 feeds Paid To Bank.
                        recordData += "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + intStr + "&PaymentMode=0&startDate=" + recordDate + "&stopDate=" + recordDate + "&UserID=" + userIdFilter + "&LocationID=" + locationIdFilter + "' title='View Details'>" + ApplicationHelper.formatCurrency(queryResult.getDouble("TotalCashReceived"), currency) + "</a></td>";
                        recordData += "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + intStr + "&PaymentMode=1&startDate=" + recordDate + "&stopDate=" + recordDate + "&UserID=" + userIdFilter + "&LocationID=" + locationIdFilter + "' title='View Details'>" + ApplicationHelper.formatCurrency(queryResult.getDouble("TotalPaidToBank"), currency) + "</a></td>";
                        // The journal links pass the user as Issuedby, matching the column the
                        // journal branches of the query filter on. Type 1 gives the credit total
                        // and Type 0 the debit total.
                        recordData += "<td><a href='Sales_JournalView.jsp?autosubmit=1" + intStr + "&Type=1&startDate=" + recordDate + "&stopDate=" + recordDate + "&Issuedby=" + userIdFilter + "&LocationID=" + locationIdFilter + "' title='View Details'>" + ApplicationHelper.formatCurrency(queryResult.getDouble("TotalCreditJournals"), currency) + "</a></td>";
                        recordData += "<td><a href='Sales_JournalView.jsp?autosubmit=1" + intStr + "&Type=0&startDate=" + recordDate + "&stopDate=" + recordDate + "&Issuedby=" + userIdFilter + "&LocationID=" + locationIdFilter + "' title='View Details'>" + ApplicationHelper.formatCurrency(queryResult.getDouble("TotalDebitJournals"), currency) + "</a></td>";
                        // FundFrom 0 and 1 select the cash and bank expense totals, matching the
                        // two expensies branches. Those branches also require Approved=1, which
                        // the link does not pass.
                        recordData += "<td><a href='Fin_ExpenseView.jsp?autosubmit=1" + intStr + "&FundFrom=0&startDate=" + recordDate + "&stopDate=" + recordDate + "&UserID=" + userIdFilter + "&LocationID=" + locationIdFilter + "' title='View Details'>" + ApplicationHelper.formatCurrency(queryResult.getDouble("TotalExpenses"), currency) + "</a></td>";
                        recordData += "<td><a href='Fin_ExpenseView.jsp?autosubmit=1" + intStr + "&FundFrom=1&startDate=" + recordDate + "&stopDate=" + recordDate + "&UserID=" + userIdFilter + "&LocationID=" + locationIdFilter + "' title='View Details'>" + ApplicationHelper.formatCurrency(queryResult.getDouble("TotalExpensesBank"), currency) + "</a></td>";
                        recordData += "<td><a href='Fin_BankedCashView.jsp?autosubmit=1" + intStr + "&startDate=" + recordDate + "&stopDate=" + recordDate + "&UserID=" + userIdFilter + "&LocationID=" + locationIdFilter + "' title='View Details'>" + ApplicationHelper.formatCurrency(queryResult.getDouble("TotalBankedCash"), currency) + "</a></td>";
                        recordData += "<td><a href='Fin_BankWithdrawView.jsp?autosubmit=1" + intStr + "&startDate=" + recordDate + "&stopDate=" + recordDate + "&UserID=" + userIdFilter + "&LocationID=" + locationIdFilter + "' title='View Details'>" + ApplicationHelper.formatCurrency(queryResult.getDouble("TotalBankWithdrawn"), currency) + "</a></td>";
                        // PMode 0 and 1 select the cash and bank voucher totals. In the query, the
                        // bank branch takes every Mode other than '0', not only 1.
                        recordData += "<td><a href='PVoucher_View.jsp?autosubmit=1" + intStr + "&PMode=0&startDate=" + recordDate + "&stopDate=" + recordDate + "&UserID=" + userIdFilter + "&LocationID=" + locationIdFilter + "' title='View Details'>" + ApplicationHelper.formatCurrency(queryResult.getDouble("TotalPVCash"), currency) + "</a></td>";
                        recordData += "<td><a href='PVoucher_View.jsp?autosubmit=1" + intStr + "&PMode=1&startDate=" + recordDate + "&stopDate=" + recordDate + "&UserID=" + userIdFilter + "&LocationID=" + locationIdFilter + "' title='View Details'>" + ApplicationHelper.formatCurrency(queryResult.getDouble("TotalPVBank"), currency) + "</a></td>";
                        // The balance cell has no link because no single detail page holds its
                        // four inputs.
                        recordData += "<td>" + ApplicationHelper.formatCurrency(CashClosingBalance, currency) + "</td>";

                        recordData += "</tr>";
                        // Each row is appended as soon as it is built, so the table shows days in
                        // date order and, within a day, currencies in the order the result set
                        // returns them.
                        ApplicationHelper.appendHtml(pageContent, recordData);
                        recordData = "";

                    }
                    // The result set is closed before the next day's query reuses the variable, so
                    // only one result set stays open at a time.
                    queryResult.close();
                    queryResult = null;
                }
            }
            // The closing tags are appended even when the date range produced no rows, leaving an
            // empty but well-formed table.
            ApplicationHelper.appendHtml(pageContent, "</tbody>    \n" + "</table>  \n    </div> \n");
        }
        // This call runs for every mode. For modes 1 to 5 it receives an empty pageContent, and in
        // every case it receives the mode read at the start.
        ApplicationHelper.renderPage(request, response, dbConnection, userSession, ApplicationHelper.translate(userSession, ""), pageContent, rpMode);

    }

    @Override
    public String getServletInfo() {
        // Returns the same name the servlet is registered under in its annotation.
        return "Reports_PeriodicFsummaryDetails";
    }
}
