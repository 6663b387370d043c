/*
 * Serves a report page that compares financial totals across a run of date periods, and the
 * request parameter rpMode decides what the page holds. For rpMode 1 to 3 it splits the chosen
 * date range into periods and runs one aggregate query per period over several transaction tables.
 * It collects the thirteen totals per period into a grid of strings and appends that grid as a
 * table. Any rpMode other than 1 to 5 instead emits the filter form, the chart scripts and a
 * JavaScript drawchart function that plots the table as a line chart. Both results go through the
 * same final renderPage call, and escapeSql quotes text values placed in the SQL.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Two URL patterns are mapped, so both the bare path and the same path with a .jsp suffix reach
 * this servlet; the name matches the string returned by getServletInfo.
 */
@WebServlet(name = "Reports_PeriodicFsummaryCompare", urlPatterns = {"/Reports_PeriodicFsummaryCompare",
        "/Reports_PeriodicFsummaryCompare.jsp"})
public class PeriodicSummaryCompareServlet extends ApplicationServlet {

    // Everything the page shows is written into the StringBuilder sb and handed to
    // ApplicationHelper.renderPage once at the end, whatever rpMode is, so every branch of the
    // switch must only append to sb and then break.
    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection dbConnection, final UserSession userSession) {

        // Access is checked twice before any parameter is read or any query runs, first in the
        // general form and then with the extra arguments "52" and true.
        ApplicationHelper.checkAccess(request, response, userSession, dbConnection);
        ApplicationHelper.checkAccess(request, userSession, dbConnection, "52", true);
        // The script name l serves as a prefix for every element id written by the form branch and
        // as the key of the JavaScript namespace pU.ps.<l>, so the form, the chart callback and
        // the drawchart function find each other through it.
        final String l = ApplicationHelper.getScriptName(request);
        final StringBuilder sb = new StringBuilder();
        // Values 1, 2 and 3 build the data table, 4 and 5 add nothing to the page, and every other
        // value builds the filter form and the chart scripts.
        final int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:

                // A blank start or stop date falls back to today, so a request with no dates
                // yields a range that starts and stops on the same day.
                String startDate = ApplicationHelper.getStartDate(request, userSession);
                String stopDate = ApplicationHelper.getStopDate(request, userSession);
                final String today = ApplicationHelper.getToday();
                if (ApplicationHelper.isBlank(startDate)) {
                    startDate = today;
                }
                if (ApplicationHelper.isBlank(stopDate)) {
                    stopDate = today;
                }
                // The stop date is replaced by today whenever DateUtils.isAfter(today, stopDate)
                // holds; today is the first argument and stopDate the second.
                if (DateUtils.isAfter(today, stopDate)) {
                    stopDate = today;
                }
                // A rejected or absent UserID leaves userId as the empty string, and every
                // per-table user filter in the query is then added only when
                // ApplicationHelper.isSet(userId) holds.
                String userId = "";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "UserID"))) {
                    userId = ApplicationHelper.getParam(request, "UserID");
                    // the id goes unquoted into the query, so only a number is accepted
                    if (!userId.matches("-?\\d+")) {
                        userId = "";
                    }
                }
                // When the request carries any value for "l", the session's own location id
                // replaces the default; only the parameter's presence counts, not its content.
                String locationId = ApplicationHelper.getDefaultLocationId(request, userSession, dbConnection);
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "l"))) {
                    locationId = userSession.getLocationId() + "";
                }

                // A currency is read from the request only for multi-currency sessions, so for
                // other sessions localVOT stays empty and no currency filter is added.
                String localVOT = "";
                if (userSession.isMultiCurrency()) {
                    localVOT = ApplicationHelper.getRequestParam(request, "Currency");
                }
                String withVOT = "";
                String flt = "";

                // With no currency chosen, each summed amount is multiplied by the row's
                // `ToGCRate` column, e.g. Total 100, Vat 16 and ToGCRate 2 add 232 to the
                // quotations sum. With a currency chosen, rows are instead limited to that
                // currency and summed unconverted.
                if (ApplicationHelper.isBlank(localVOT)) {
                    withVOT = "*`ToGCRate`";
                }

                if (ApplicationHelper.getCompareBy(request, "CompareBy") == 0) {
                    int comeBy = 1;
                }

                // A missing Grouping falls back to "0"; the value is passed to DateUtils as it
                // stands and is the same name the form's Aggregate By select submits.
                String grouping = ApplicationHelper.getParam(request, "Grouping");
                if (ApplicationHelper.isBlank(grouping)) {
                    grouping = "0";
                }

                // The loop below reads periods, stardates and enddates with the same index i, so
                // the three arrays must line up period by period and each must hold at least
                // periodCount entries.
                DateUtils dateHelper = new DateUtils(startDate, stopDate, grouping, dbConnection);
                String[] periods = dateHelper.getDates();
                String[] stardates = dateHelper.getStartDates();
                String[] enddates = dateHelper.getEndDates();

                dateHelper.compute();

                // Fourteen columns are one period label plus the thirteen totals the query
                // returns. Row 0 holds the headings, so three periods give a grid of four rows by
                // fourteen columns.
                int cols = 14;

                int periodCount = ApplicationHelper.countRows(periods);
                String mydata[][] = new String[periodCount + 1][cols];
                mydata[0][0] = "Dates";
                // Columns 1 and 2 take their headings from the session rather than from translate,
                // yet they are filled below with the `invoicep` and `invoice` sums.
                mydata[0][1] = userSession.getFirstColumnLabel(); //first col)
                mydata[0][2] = userSession.getSecondColumnLabel();
                mydata[0][3] = ApplicationHelper.translate(userSession, "Receipts");
                mydata[0][4] = ApplicationHelper.translate(userSession, "Cash Received");
                mydata[0][5] = ApplicationHelper.translate(userSession, "Paid To Bank");
                // The headings of columns 6 and 7 are built from the session's document name
                // before translation, so the translated key changes with that name.
                mydata[0][6] = ApplicationHelper.translate(userSession, "Credit " + userSession.getDocumentName() + "s");
                mydata[0][7] = ApplicationHelper.translate(userSession, "Debit " + userSession.getDocumentName() + "s");
                mydata[0][8] = ApplicationHelper.translate(userSession, "Expenses (Cash)");
                mydata[0][9] = ApplicationHelper.translate(userSession, "Expenses (Bank)");
                mydata[0][10] = ApplicationHelper.translate(userSession, "Bank Lodg.");
                mydata[0][11] = ApplicationHelper.translate(userSession, "Bank Withd.");
                mydata[0][12] = ApplicationHelper.translate(userSession, "PV Cash");
                mydata[0][13] = ApplicationHelper.translate(userSession, "PV Bank");
                // One full query runs per period; the row index is i + 1 because row 0 already
                // holds the headings.
                for (int i = 0; i < periodCount; i++) {
                    mydata[i + 1][0] = periods[i];

                    // flt is cleared for each period; without this, the currency and location
                    // filters would be appended again on every pass and repeat in the SQL.
                    flt = "";

                    // Currency and location are placed inside single-quoted literals, so both pass
                    // through escapeSql first.
                    if (!localVOT.isEmpty()) {
                        flt += " and `Currency`= '" + escapeSql(localVOT) + "'";
                    }

                    if (ApplicationHelper.isSet(locationId)) {
                        flt += " and `LocationID`='" + escapeSql(locationId) + "'";
                    }

                    // The four date filters differ only in the date column they test. `DateTime`
                    // is used for invoicep, invoice, receipts, journals and expensies,
                    // `DateCashReceived` for bankedcash, `DateWithDrawn` for bankwithdraws and
                    // `Date` for pvoucher. Each filter ends with the same currency and location
                    // filter.
                    String qv = " and `DateTime` BETWEEN '" + escapeSql(stardates[i]) + "' and '" + escapeSql(enddates[i]) + "'" + flt;

                    String ros = " and `DateCashReceived` BETWEEN '" + escapeSql(stardates[i]) + "' and '" + escapeSql(enddates[i]) + "'" + flt;

                    String rosbank = " and `DateWithDrawn` BETWEEN '" + escapeSql(stardates[i]) + "' and '" + escapeSql(enddates[i]) + "'" + flt;

                    String qry = " and `Date` BETWEEN '" + escapeSql(stardates[i]) + "' and '" + escapeSql(enddates[i]) + "'" + flt;

                    // Each of the thirteen inner selects sums one source into its own column and
                    // returns 0 for the other twelve, and the outer select adds the columns of the
                    // union. UNION drops duplicate rows, but two rows can match only when both are
                    // all zeros, so the sums stay the same. The ifnull calls turn an empty period
                    // into 0. Every inner select opens with a condition such as "1 >0", so each
                    // filter can be added with a leading and.
                    QueryResult qq = dbConnection.executeQuery(

                            "\t\t\t select "
                            + "\t\t\tifnull(sum( `Data`.`TotalQuotations` ),0) AS `TotalQuotations`"
                            + "\t\t\t,ifnull(sum( `Data`.`TotalInvoices` ),0) as `TotalInvoices`"
                            + "\t\t\t,ifnull(sum(`Data`.`TotalReceipts`),0) as `TotalReceipts`"
                            + "\t\t\t,ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`"
                            + "\t\t\t,ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`"
                            + "\t\t\t,ifnull(sum( `Data`.`TotalCreditJournals` ),0) as `TotalCreditJournals`"
                            + "\t\t\t,ifnull(sum(`Data`. `TotalDebitJournals` ),0) as `TotalDebitJournals`"
                            + "\t\t\t,ifnull(sum( `Data`.`TotalExpenses` ),0) as `TotalExpenses` "
                            + "\t\t\t,ifnull(sum( `Data`.`TotalExpensesBank` ),0) as `TotalExpensesBank` "
                            + "\t\t\t,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`"
                            + "\t\t\t\t,ifnull(sum( `Data`.`TotalBankWithdrawn`),0)  as `TotalBankWithdrawn`"
                            + "\t\t\t\t\t\t\t\t,ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`"
                            + "\t\t\t\t,ifnull(sum( `Data`.`TotalPVBank`),0)  as `TotalPVBank`"
                            + "\t\t\t\t\t from ("
                            + "\t\t\t                      select "

                            + "\t\t\tifnull(sum( (`Total` + `Vat`)"
                            + withVOT + " ) ,0) AS `TotalQuotations` "
                            + "\t\t\t,0 AS `TotalInvoices`"
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "    ,0 AS `TotalBankWithdrawn`"
                            + "\t\t\t\t\t\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`"
                            + "\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `invoicep`"
                            + "\t\t\twhere 1 >0 " + qv + ""
                            + (ApplicationHelper.isSet(userId) ? " and `UserID`=" + userId + "" : "") + "\t\t\t"
                            + "                      union  select "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,ifnull(sum( (`Total` + `Vat`)" + withVOT + " ),0) as `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "      \t\t,0 AS `TotalBankWithdrawn`"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank` "
                            + "\t\t\tFROM `invoice`"
                            + "\t\t\twhere 1 >0 " + qv + ""
                            + (ApplicationHelper.isSet(userId) ? " and `UserID`=" + userId + "" : "") + "\t\t\t"
                            + "\t\t\tunion  select "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,ifnull(sum( `Amount`" + withVOT + " ),0) as `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `receipts`"
                            + "\t\t\twhere 1 >0 " + qv + ""
                            + (ApplicationHelper.isSet(userId) ? " and `UserID`=" + userId + "" : "") + "\t\t\t"
                            + "\t\t\tunion  select "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,ifnull(sum( `Amount`" + withVOT + " ) ,0) AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `receipts`"
                            + "\t\t\twhere `PaymentMode`='0' " + qv + ""
                            + (ApplicationHelper.isSet(userId) ? " and `UserID`=" + userId + "" : "")
                            + "\t\t\tunion  select "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,ifnull(sum( `Amount`" + withVOT + " ) ,0) AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `receipts`"
                            + "\t\t\twhere `PaymentMode`='1' " + qv + ""
                            + (ApplicationHelper.isSet(userId) ? " and `UserID`=" + userId + "" : "") + ""
                            + "\t\t\tunion SELECT "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,ifnull(sum( `Amount`" + withVOT + " ),0) as `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `journals`"
                            + "\t\t\tWHERE `Type`=1 " + qv + ""
                            + (ApplicationHelper.isSet(userId) ? " and `Issuedby`=" + userId + "" : "") + "\t\t\t"
                            + "\t\t\tunion SELECT "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,ifnull(sum( `Amount`" + withVOT + " ),0) as `TotalDebitJournals`"
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `journals`"
                            + "\t\t\tWHERE `Type`=0 " + qv + ""
                            + (ApplicationHelper.isSet(userId) ? " and `Issuedby`=" + userId + "" : "") + "\t\t\t\t\t\t"
                            + "\t\t\tunion SELECT "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,ifnull(sum( `Amount`" + withVOT + " ),0) as `TotalExpenses`"
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `expensies`"
                            + "\t\t\twhere `Approved`=1 and `FundFrom`=0 " + qv + ""
                            + (ApplicationHelper.isSet(userId) ? " and `UserID`=" + userId + "" : "") + ""
                            + "\t\t\tunion SELECT "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,ifnull(sum( `Amount`" + withVOT + " ) ,0) AS `TotalExpensesBank`"
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `expensies`"
                            + "\t\t\twhere `Approved`=1 and `FundFrom`=1 " + qv + ""
                            + (ApplicationHelper.isSet(userId) ? " and `UserID`=" + userId + "" : "") + ""
                            + "\t\t\tunion SELECT\t"
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses`"
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t, ifnull(sum( `Amount`" + withVOT + " ),0) as `TotalBankedCash`"
                            + "\t\t\t,0 AS `TotalBankWithdrawn` \t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `bankedcash`"
                            + "\t\t\twhere `Approved`=1 and `FundSource`=0  " + ros + ""
                            + (ApplicationHelper.isSet(userId) ? " and `UserID`=" + userId + "" : "") + ""
                            + "\t\t\tunion SELECT\t"
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses`"
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash`"
                            + "\t\t\t,ifnull(sum( `Amount`" + withVOT + " ),0) as `TotalBankWithdrawn` \t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `bankwithdraws`"
                            + "\t\t\twhere 1 >0 " + rosbank + ""
                            + (ApplicationHelper.isSet(userId) ? " and `UserID`=" + userId + "" : "") + ""
                            + "\t\t\tunion  select "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived` "
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`"
                            + "\t\t\t,ifnull(sum( `Amount`" + withVOT + " ) ,0) AS `TotalPVCash`"
                            + "  \t\t        ,0 AS `TotalPVBank` "
                            + "\t\t\tFROM `pvoucher`"
                            + "\t\t\twhere `Approved`=1 and `Mode`='0' " + qry + ""
                            + (ApplicationHelper.isSet(userId) ? " and `UserID`=" + userId + "" : "") + ""
                            + "\t\t\tunion  select "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived` "
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "  \t\t        ,0 AS `TotalPVCash` "
                            + "\t\t\t,ifnull(sum( `Amount`" + withVOT + " ) ,0) AS `TotalPVBank`"
                            + "\t\t\tFROM `pvoucher`"
                            + "\t\t\twhere `Approved`=1 and `Mode`!='0' " + qry + ""
                            + (ApplicationHelper.isSet(userId) ? " and `UserID`=" + userId + "" : "") + ""
                            + "\t\t\t"
                            + "\t\t\t) as `Data` "
                            + "");

                    // An aggregate select without GROUP BY yields exactly one row, so a single
                    // next() puts the cursor on the only row that holds all thirteen totals.
                    qq.next();

                    // The query's column order maps onto grid columns 1 to 13. Receipts are summed
                    // three times: all rows, PaymentMode '0' as cash received and PaymentMode '1'
                    // as paid to bank. Journals of Type 1 and 0 become credit and debit and are
                    // filtered by `Issuedby`, not `UserID`. Approved expenses split on FundFrom 0
                    // or 1, and approved payment vouchers split on Mode '0' or any other value.
                    // Each total is formatted with the session's rate for localVOT.
                    mydata[i + 1][1] = ApplicationHelper.formatAmount(qq.getString("TotalQuotations"), userSession.getCurrencyRate(localVOT));
                    mydata[i + 1][2] = ApplicationHelper.formatAmount(qq.getString("TotalInvoices"), userSession.getCurrencyRate(localVOT));
                    mydata[i + 1][3] = ApplicationHelper.formatAmount(qq.getString("TotalReceipts"), userSession.getCurrencyRate(localVOT));
                    mydata[i + 1][4] = ApplicationHelper.formatAmount(qq.getString("TotalCashReceived"), userSession.getCurrencyRate(localVOT));
                    mydata[i + 1][5] = ApplicationHelper.formatAmount(qq.getString("TotalPaidToBank"), userSession.getCurrencyRate(localVOT));
                    mydata[i + 1][6] = ApplicationHelper.formatAmount(qq.getString("TotalCreditJournals"), userSession.getCurrencyRate(localVOT));
                    mydata[i + 1][7] = ApplicationHelper.formatAmount(qq.getString("TotalDebitJournals"), userSession.getCurrencyRate(localVOT));
                    mydata[i + 1][8] = ApplicationHelper.formatAmount(qq.getString("TotalExpenses"), userSession.getCurrencyRate(localVOT));
                    mydata[i + 1][9] = ApplicationHelper.formatAmount(qq.getString("TotalExpensesBank"), userSession.getCurrencyRate(localVOT));
                    mydata[i + 1][10] = ApplicationHelper.formatAmount(qq.getString("TotalBankedCash"), userSession.getCurrencyRate(localVOT));
                    mydata[i + 1][11] = ApplicationHelper.formatAmount(qq.getString("TotalBankWithdrawn"), userSession.getCurrencyRate(localVOT));
                    mydata[i + 1][12] = ApplicationHelper.formatAmount(qq.getString("TotalPVCash"), userSession.getCurrencyRate(localVOT));
                    mydata[i + 1][13] = ApplicationHelper.formatAmount(qq.getString("TotalPVBank"), userSession.getCurrencyRate(localVOT));

                    // Closing the result in each pass releases it before the next period's query
                    // is run.
                    qq.close();
                }

                // The finished grid, with its heading row first, is turned into a table and
                // appended to sb; the drawchart function reads the first table under the data
                // target to plot it.
                ApplicationHelper.appendTable(sb, ApplicationHelper.buildTable(mydata));
                break;
            // Modes 4 and 5 append nothing, so the page is rendered with an empty body apart from
            // what renderPage adds.
            case 4:
            case 5:

                break;
            default:
                // The callback passed here names pU.ps.<l>.drawchart, the same function that
                // appendScript defines further down, which ties the chart loading to the table
                // drawing.
                ApplicationHelper.appendChartScripts(sb, userSession, l, new String[]{"callback", "pU.ps." + l + ".drawchart"});

                //show currencies for multicurrency
                if (userSession.isMultiCurrency()) {
                    // The picker's id is l followed by CurrencyID, and drawchart reads that
                    // element to add the picked currency's name to the Y-axis title.
                    ApplicationHelper.appendCurrencyPicker(sb, userSession, "", "", false, ApplicationHelper.translate(userSession, "Transacted Currency"), null, l + "CurrencyID");
                } else {
                    ApplicationHelper.appendSingleCurrency(sb, userSession, l);
                }
                // Blank dates are allowed here because the data branch turns a blank start or stop
                // date into today.
                ApplicationHelper.addEmptyDateRange(sb, userSession);

                // The select's name is Grouping, the parameter the data branch reads and passes to
                // DateUtils.
                ApplicationHelper.appendSelectRow(sb, userSession, ApplicationHelper.translate(userSession, "Aggregate By"),
                        "<select class=\"form-control\" name=\"Grouping\" id=\"" + l + "Grouping\">"
                        + ApplicationHelper.buildPeriodOptions(userSession)
                        + "</select>");

                // Only the presence of a value for "l" changes the location used by the data
                // branch, which then takes the session's location id.
                ApplicationHelper.appendDefaultLocationSelect(sb, userSession);

                // The picker submits under UserID, the parameter the data branch reads, and is
                // prefilled with the current request's value when one is present, so the filter
                // survives a reload.
                ApplicationHelper.appendPicker(sb, userSession,
                        "userpicker", "UserID",
                        ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "UserID"))
                        ? ApplicationHelper.getRequestParam(request, "UserID")
                        : "", ApplicationHelper.translate(userSession, userSession.getUserLabel()), new String[]{"id", l + "UserID"});

                // drawchart looks up the elements with ids l followed by datatarget and
                // charttarget, so this call must produce them for the chart to find its table and
                // its drawing area.
                ApplicationHelper.appendDataTable(sb, userSession, l);
                // The Y title is Amount, plus the picked currency's name in brackets when one is
                // chosen. The width is 96% of the nearest enclosing .mdicell-body, or .content
                // when pU.isbhtml is set, with a floor of 700 pixels: 1000 pixels give 960, and
                // 600 give 576, raised to 700. The height is fixed at 500, and the heading is
                // prepended to the data target before the chart is drawn from its first table.
                ApplicationHelper.appendScript(sb, "\n     <script> \t\t\t\t   pU.ps." + l + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "var \ttitleY='Amount';\n"
                        + "\tif($$$('" + l + "CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('" + l + "CurrencyID'),'valuename')+')';\n"
                        + "\t\n"
                        + "var par=$('#" + l + "charttarget');\n"
                        + "var ctable=$('#" + l + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">" + ApplicationHelper.translate(userSession, "Periodic Financial Summary Comparison") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " drawLineChart(\n"
                        + "\t\t\t\t$('table',$('#" + l + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'Periodic Financial Summary Comparison'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script>  \n");
                break;
        }

        // rpMode is passed on with sb, so the shared renderer receives the same mode that chose
        // which content sb holds.
        ApplicationHelper.renderPage(request, response, dbConnection, userSession, ApplicationHelper.translate(userSession, "Periodic Financial Summary Comparison"), sb, rpMode);

    }

    // escapes a value placed inside a quoted SQL literal
    private static String escapeSql(final String value) {
        // Backslashes are doubled and single quotes are doubled, so O'Brien becomes O''Brien and
        // a\b becomes a\\b. A null value throws a NullPointerException, so every date, currency
        // and location passed in must be non-null.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // The string returned here is the same name that the WebServlet annotation gives this servlet.
    @Override
    public String getServletInfo() {
        return "Reports_PeriodicFsummaryCompare";
    }

}
