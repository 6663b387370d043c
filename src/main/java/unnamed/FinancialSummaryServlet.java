/*
 * Builds a one-day financial summary as an HTML table with one row per currency. A single SQL
 * query unions thirteen per-table subqueries; each fills one total column and sets the rest to
 * zero, and the outer select sums them by currency. The day, location and optional user filters
 * are built first as text fragments and spliced into every branch. Each result row yields a
 * derived cash balance and one link per total to a detail page filtered to the same currency, day,
 * user and location. All markup is buffered and written only after the response headers and
 * optional caching are set.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map to this one servlet, so links using either form reach
 * the same page.
 */
@WebServlet(name = "Dash_DFinSummary", urlPatterns = { "/Dash_DFinSummary",
		"/Dash_DFinSummary.jsp" })
public class FinancialSummaryServlet extends ApplicationServlet {

	// Overrides the base servlet's page hook, which receives the request, the response, the
	// database connection and the user session. Lombok's @SneakyThrows lets checked exceptions
	// from the query, the result reads and getWriter propagate without a throws clause.
	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest p, HttpServletResponse o,
			DbConnection c, UserSession s) {
		// The access check and the module check run before any parameter is read or any query is
		// built. This method does not read a result from either call.
		ApplicationHelper.checkAccess(p, o, s, c, 2);
		ApplicationHelper.checkModulesPrivilege(p, s, c, "51,52", false, false);
		StringBuilder str = new StringBuilder();
		String showhistory = "";
		ApplicationHelper.getScriptName(p);
		String startdate = null;
		String stopdate = null;
		String dateparam = null;
		String currencyparam = "";
		String userparam = "";
		// An absent or empty UserID leaves userparam empty. That drops the user filter from all
		// thirteen branches and leaves UserID= (or Issuedby=) blank in every link.
		if (ApplicationHelper.isNotEmpty(ApplicationHelper.getRequestParam(p,
				"UserID"))) {
			userparam = ApplicationHelper.getRequestParam(p, "UserID");
			// the id goes unquoted into the query and the links, so only digits are accepted
			if (!userparam.matches("\\d+")) {
				userparam = "";
			}
		}
		// The location starts as the helper's default for this request and session. It is the
		// value used both in the SQL filter and in the LocationID link parameter.
		String locationparam = ApplicationHelper.getDefaultLocationId(p, s, c);
		// Any non-empty l parameter replaces the default with the session's own location id. The
		// parameter's value is never read, only its presence.
		if (ApplicationHelper.isNotEmpty(ApplicationHelper.getRequestParam(p,
				"l"))) {
			locationparam = s.getLocationId() + "";
		}
		// Acts as a 0/1 flag. Any non-empty sd parameter switches the first column from a hidden
		// currency cell to a visible date cell, in both the header and the body.
		int display_date = 0;
		if (ApplicationHelper.isNotEmpty(ApplicationHelper.getRequestParam(p,
				"sd"))) {
			display_date = 1;
		}
		String finallocationparam = "";
		// With no location value the fragment stays empty, so every branch sums across all
		// locations. Otherwise the id is added as a quoted equality on LocationID.
		if (ApplicationHelper.hasValue(locationparam)) {
			finallocationparam = " and `LocationID`='" + locationparam + "'";
		}
		StringBuilder data = null;
		QueryResult r = null;
		String date = null;
		// The Date parameter is honoured only when the session holds privilege 52 and the
		// parameter is non-empty. getRequestDate parses it in the context of the session.
		if (s.hasPrivilege(52)
				&& ApplicationHelper.isNotEmpty(ApplicationHelper
						.getRequestParam(p, "Date")))
			date = ApplicationHelper.getRequestDate(p, s, "Date");
		// This covers both a skipped Date parameter and a parse that came back empty, so date is
		// never empty below. The four fragments that follow then differ only in the column they
		// compare.
		if (ApplicationHelper.isEmpty(date)) {
			date = ApplicationHelper.getToday();
		}
		// UTC_DATE() is an SQL expression and goes in unquoted
		String datequeryparam = null;
		// This fragment, comparing DateTime, serves the nine branches from quotations through
		// bank-paid expenses.
		if (ApplicationHelper.isEqual(date, "UTC_DATE()"))
			datequeryparam = " and `DateTime`=" + date + " "
					+ finallocationparam;
		else
			datequeryparam = " and `DateTime`='" + date + "' "
					+ finallocationparam;
		// Same day and location filter, but on bankedcash's DateCashReceived column. Only the
		// lodgement branch uses it.
		String cashdate = null;
		if (ApplicationHelper.isEqual(date, "UTC_DATE()"))
			cashdate = " and `DateCashReceived`=" + date + " "
					+ finallocationparam;
		else
			cashdate = " and `DateCashReceived`='" + date + "' "
					+ finallocationparam;
		// Same filter on bankwithdraws' DateWithDrawn column, used only by the withdrawal branch.
		String bankdate = null;
		if (ApplicationHelper.isEqual(date, "UTC_DATE()"))
			bankdate = " and `DateWithDrawn`=" + date + " "
					+ finallocationparam;
		else
			bankdate = " and `DateWithDrawn`='" + date + "' "
					+ finallocationparam;
		// Same filter on pvoucher's Date column, shared by the cash and non-cash voucher branches.
		String pvdate = null;
		if (ApplicationHelper.isEqual(date, "UTC_DATE()"))
			pvdate = " and `Date`=" + date + " " + finallocationparam;
		else
			pvdate = " and `Date`='" + date + "' " + finallocationparam;
		// Each branch groups its own table by Currency and returns fourteen columns: the currency,
		// its one real sum, and zeros in the other twelve positions. The outer query then adds
		// these up per currency, so a currency with invoices 300 and receipts 120 gets one row
		// with both values. Plain UNION drops duplicate rows, but two rows from different branches
		// can match only when both of their sums are 0, so the totals are unaffected. The user
		// filter uses UserID in every branch except the two journal branches, which use Issuedby.
		r = c.query(" select \t\t\t`Currency`\t\t\t,ifnull(sum( `Data`.`TotalQuotations` ),0) AS `TotalQuotations`\t\t\t,ifnull(sum( `Data`.`TotalInvoices` ),0) AS `TotalInvoices`\t\t\t,ifnull(sum(`Data`.`TotalReceipts`),0) AS `TotalReceipts`\t\t\t,ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`\t\t\t,ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`\t\t\t,ifnull(sum( `Data`.`TotalCreditJournals` ),0) AS `TotalCreditJournals`\t\t\t,ifnull(sum(`Data`. `TotalDebitJournals` ) ,0) AS `TotalDebitJournals`\t\t\t,ifnull(sum( `Data`.`TotalExpenses` ) ,0) AS `TotalExpenses` \t\t\t,ifnull(sum( `Data`.`TotalExpensesBank` ),0) as `TotalExpensesBank` \t\t\t,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`\t\t\t\t,ifnull(sum( `Data`.`TotalBankWithdrawn`),0)  as `TotalBankWithdrawn`\t\t\t\t\t\t\t\t,ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`\t\t\t\t,ifnull(sum( `Data`.`TotalPVBank`),0)  as `TotalPVBank`\t\t\t\t\t from (\n"
				+

				// quotations
				"\t\t\t                      select                       `Currency`\t\t\t,ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalQuotations` \t\t\t,0 AS `TotalInvoices`\t\t\t,0 AS `TotalReceipts`\t\t\t,0 AS `TotalCashReceived`\t\t\t,0 AS `TotalPaidToBank`\t\t\t,0 AS `TotalCreditJournals` \t\t\t,0 AS `TotalDebitJournals` \t\t\t,0 AS `TotalExpenses` \t\t\t,0 AS `TotalExpensesBank` \t\t\t,0 AS `TotalBankedCash`     ,0 AS `TotalBankWithdrawn`\t\t\t\t\t\t\t\t\t\t\t,0 AS `TotalPVCash`   \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t\t\t\tFROM `invoicep`\t\t\twhere 1 >0 " + datequeryparam
				+ (ApplicationHelper.hasValue(userparam) ? " and `UserID`=" + userparam + "" : "")
				+ "\t\t\tGROUP BY `Currency`"
				+ "\n"
				+ "\t\t\t"
				+

				// invoices
				"                      union  select " + "                      `Currency`"
				+ "\t\t\t,0 AS `TotalQuotations`"
				+ "\t\t\t,ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalInvoices` "
				+ "\t\t\t,0 AS `TotalReceipts`"
				+ "\t\t\t,0 AS `TotalCashReceived`"
				+ "\t\t\t,0 AS `TotalPaidToBank`"
				+ "\t\t\t,0 AS `TotalCreditJournals` "
				+ "\t\t\t,0 AS `TotalDebitJournals` "
				+ "\t\t\t,0 AS `TotalExpenses` "
				+ "\t\t\t,0 AS `TotalExpensesBank` "
				+ "\t\t\t,0 AS `TotalBankedCash` "
				+ "    ,0 AS `TotalBankWithdrawn`\t\t\t\t\t\t\t\t"
				+ "\t\t\t,0 AS `TotalPVCash` "
				+ "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
				+ "\t\t\tFROM `invoice`"
				+ "\t\t\twhere 1 >0 "
				+ datequeryparam
				+ (ApplicationHelper.hasValue(userparam) ? " and `UserID`=" + userparam + "" : "")
				+ "\t\t\tGROUP BY `Currency`"
				+ "\n"
				+ "\t\t\t"
				+

				// receipts
				"\t\t\tunion  select " + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
				+ "\t\t\t,0 AS `TotalInvoices` "
				+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalReceipts`"
				+ "\t\t\t,0 AS `TotalCashReceived`" + "\t\t\t,0 AS `TotalPaidToBank`"
				+ "\t\t\t,0 AS `TotalCreditJournals` " + "\t\t\t,0 AS `TotalDebitJournals` "
				+ "\t\t\t,0 AS `TotalExpenses` " + "\t\t\t,0 AS `TotalExpensesBank` "
				+ "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
				+ "\t\t\t,0 AS `TotalPVCash` " + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
				+ "\t\t\tFROM `receipts`" + "\t\t\twhere 1 >0 " + datequeryparam
				+ (ApplicationHelper.hasValue(userparam) ? " and `UserID`=" + userparam + "" : "")
				+ "\t\t\tGROUP BY `Currency`" + "\n" + "\t\t\t"
				+

				// cash receipts
				"\t\t\tunion  select " + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
				+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
				+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`"
				+ "\t\t\t,0 AS `TotalPaidToBank`" + "\t\t\t,0 AS `TotalCreditJournals` "
				+ "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
				+ "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
				+ "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" + "\t\t\t,0 AS `TotalPVCash` "
				+ "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
				+ "\t\t\tFROM `receipts`" + "\t\t\twhere `PaymentMode`='0' " + datequeryparam
				+ (ApplicationHelper.hasValue(userparam) ? " and `UserID`=" + userparam + "" : "")
				+ "\t\t\tGROUP BY `Currency`" + "\n"
				+

				// receipts paid to bank
				"\t\t\tunion  select " + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
				+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
				+ "\t\t\t,0 AS `TotalCashReceived`"
				+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPaidToBank`"
				+ "\t\t\t,0 AS `TotalCreditJournals` " + "\t\t\t,0 AS `TotalDebitJournals` "
				+ "\t\t\t,0 AS `TotalExpenses` " + "\t\t\t,0 AS `TotalExpensesBank` "
				+ "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
				+ "\t\t\t,0 AS `TotalPVCash` " + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
				+ "\t\t\tFROM `receipts`" + "\t\t\twhere `PaymentMode`='1' " + datequeryparam
				+ (ApplicationHelper.hasValue(userparam) ? " and `UserID`=" + userparam + "" : "")
				+ "\t\t\tGROUP BY `Currency`"
				+ "\n"
				+ "\t\t\t"
				+

				// credit journals
				"\t\t\tunion SELECT " + "\t\t\t\t\t\t" + "\t\t\t`Currency`"
				+ "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
				+ "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
				+ "\t\t\t,0 AS `TotalPaidToBank`"
				+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCreditJournals` "
				+ "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
				+ "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
				+ "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" + "\t\t\t,0 AS `TotalPVCash` "
				+ "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
				+ "\t\t\tFROM `journals`" + "\t\t\tWHERE `Type`=1 " + datequeryparam
				+ (ApplicationHelper.hasValue(userparam) ? " and `Issuedby`=" + userparam + "" : "")
				+ "\t\t\tGROUP BY `Currency`" + "\n"
				+ "\t\t\t"
				+

				// debit journals
				"\t\t\tunion SELECT " + "\t\t\t\t\t" + "\t\t\t`Currency`"
				+ "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
				+ "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
				+ "\t\t\t,0 AS `TotalPaidToBank`" + "\t\t\t,0 AS `TotalCreditJournals` "
				+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalDebitJournals`"
				+ "\t\t\t,0 AS `TotalExpenses` " + "\t\t\t,0 AS `TotalExpensesBank` "
				+ "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
				+ "\t\t\t,0 AS `TotalPVCash` " + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
				+ "\t\t\tFROM `journals`" + "\t\t\tWHERE `Type`=0 " + datequeryparam
				+ (ApplicationHelper.hasValue(userparam) ? " and `Issuedby`=" + userparam + "" : "")
				+ "\t\t\tGROUP BY `Currency`" + "\n"
				+ "\t\t\t\t\t\t"
				+

				// expenses paid in cash
				"\t\t\tunion SELECT " + "\t\t\t\t\t" + "\t\t\t`Currency`"
				+ "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
				+ "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
				+ "\t\t\t,0 AS `TotalPaidToBank`" + "\t\t\t,0 AS `TotalCreditJournals` "
				+ "\t\t\t,0 AS `TotalDebitJournals` "
				+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalExpenses`"
				+ "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
				+ "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" + "\t\t\t,0 AS `TotalPVCash` "
				+ "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
				+ "\t\t\tFROM `expensies`" + "\t\t\twhere `Approved`=1 and `FundFrom`=0 " + datequeryparam
				+ (ApplicationHelper.hasValue(userparam) ? " and `UserID`=" + userparam + "" : "")
				+ "\t\t\tGROUP BY `Currency`"
				+ "\n"
				+

				// expenses paid from the bank
				"\t\t\tunion SELECT " + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
				+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
				+ "\t\t\t,0 AS `TotalCashReceived`" + "\t\t\t,0 AS `TotalPaidToBank`"
				+ "\t\t\t,0 AS `TotalCreditJournals` " + "\t\t\t,0 AS `TotalDebitJournals` "
				+ "\t\t\t,0 AS `TotalExpenses` "
				+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalExpensesBank`"
				+ "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
				+ "\t\t\t,0 AS `TotalPVCash` " + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
				+ "\t\t\tFROM `expensies`" + "\t\t\twhere `Approved`=1 and `FundFrom`=1 " + datequeryparam
				+ (ApplicationHelper.hasValue(userparam) ? " and `UserID`=" + userparam + "" : "")
				+ "\t\t\tGROUP BY `Currency`"
				+ "\n"
				+ "\t\t\t"
				+

				// cash lodged at the bank
				"\t\t\tunion SELECT\t" + "\t\t\t\t\t" + "\t\t\t`Currency`"
				+ "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
				+ "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
				+ "\t\t\t,0 AS `TotalPaidToBank`" + "\t\t\t,0 AS `TotalCreditJournals` "
				+ "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses`"
				+ "\t\t\t,0 AS `TotalExpensesBank` "
				+ "\t\t\t, ifnull(sum( `Amount` ) ,0) AS `TotalBankedCash`"
				+ "\t\t\t,0 AS `TotalBankWithdrawn` \t\t\t" + "\t\t\t,0 AS `TotalPVCash` "
				+ "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
				+ "\t\t\tFROM `bankedcash`" + "\t\t\twhere `Approved`=1 and `FundSource`=0 " + cashdate
				+ (ApplicationHelper.hasValue(userparam) ? " and `UserID`=" + userparam + "" : "")
				+ "\t\t\tGROUP BY `Currency`" + "\n"
				+ "\t\t\t"
				+

				// bank withdrawals
				"\t\t\tunion SELECT\t" + "\t\t\t\t\t" + "\t\t\t`Currency`"
				+ "\t\t\t,0 AS `TotalQuotations`" + "\t\t\t,0 AS `TotalInvoices` "
				+ "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
				+ "\t\t\t,0 AS `TotalPaidToBank`" + "\t\t\t,0 AS `TotalCreditJournals` "
				+ "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses`"
				+ "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash`"
				+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalBankWithdrawn` \t\t\t"
				+ "\t\t\t,0 AS `TotalPVCash` " + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
				+ "\t\t\tFROM `bankwithdraws`" + "\t\t\twhere 1 >0 " + bankdate
				+ (ApplicationHelper.hasValue(userparam) ? " and `UserID`=" + userparam + "" : "")
				+ "\t\t\tGROUP BY `Currency`"
				+ "\n"
				+

				// payment vouchers paid in cash
				"\t\t\tunion  select " + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
				+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
				+ "\t\t\t,0 AS `TotalCashReceived` " + "\t\t\t,0 AS `TotalPaidToBank`"
				+ "\t\t\t,0 AS `TotalCreditJournals` " + "\t\t\t,0 AS `TotalDebitJournals` "
				+ "\t\t\t,0 AS `TotalExpenses` " + "\t\t\t,0 AS `TotalExpensesBank` "
				+ "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
				+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVCash`" + "  \t\t        ,0 AS `TotalPVBank` "
				+ "\t\t\tFROM `pvoucher`" + "\t\t\twhere `Approved`=1 and `Mode`='0' " + pvdate
				+ (ApplicationHelper.hasValue(userparam) ? " and `UserID`=" + userparam + "" : "")
				+ "\t\t\tGROUP BY `Currency`" + "\n"
				+

				// payment vouchers paid otherwise
				"\t\t\tunion  select " + "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
				+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
				+ "\t\t\t,0 AS `TotalCashReceived` " + "\t\t\t,0 AS `TotalPaidToBank`"
				+ "\t\t\t,0 AS `TotalCreditJournals` " + "\t\t\t,0 AS `TotalDebitJournals` "
				+ "\t\t\t,0 AS `TotalExpenses` " + "\t\t\t,0 AS `TotalExpensesBank` "
				+ "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
				+ "  \t\t        ,0 AS `TotalPVCash` "
				+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVBank`"
				+ "\t\t\tFROM `pvoucher`" + "\t\t\twhere `Approved`=1 and `Mode`!='0' " + pvdate
				+ (ApplicationHelper.hasValue(userparam) ? " and `UserID`=" + userparam + "" : "")
				+ "\t\t\tGROUP BY `Currency`" + "\n"
				+ "\t\t\t"
				+

				"\t\t\t) as `Data` GROUP BY `Data`.`Currency`\t  ");
		// The table is opened before the loop, so an empty result still produces a table with only
		// its header row.
		ApplicationHelper.appendHtml(str, "<div class=\"scrolldiv table-responsive\"><table  class=\"table table-condensed table-striped table-hover \"   >  <thead><tr>");

		// header row

		if (display_date != 0) {
			// When sd is absent, a hidden header keeps the header row at fifteen cells. That
			// matches the body, whose first cell is then a hidden currency code.
			ApplicationHelper.appendHtml(str, "<th>"
					+ ApplicationHelper.localize(s, "Date") + "</th>");
		} else {
			ApplicationHelper.appendHtml(str, "<th class='hide' ></th>");
		}

		// The fourteen headers follow the order of the thirteen link cells plus the balance cell
		// written per row. Reordering either side shifts the columns. Quotation, invoice and
		// journal captions come from session labels, with an s appended for journals. The two
		// expense captions are fixed text, and the rest pass through localize.
		ApplicationHelper.appendHtml(str,
				"\n" + "<th class='remove_c_ifempty'>"
						+ s.getQuotationLabel() + "</th>"
						+ "<th class='remove_c_ifempty'>"
						+ s.getInvoiceLabel() + "</th>"
						+ "<th class='remove_c_ifempty'>"
						+ ApplicationHelper.localize(s, "Receipts") + "</th>"
						+ "<th class='remove_c_ifempty'>"
						+ ApplicationHelper.localize(s, "Cash Received")
						+ "</th>"
						+ "<th class='remove_c_ifempty'>"
						+ ApplicationHelper.localize(s, "Paid To Bank")
						+ "</th>"
						+ "<th class='remove_c_ifempty' title=\"Credit "
						+ s.getJournalLabel() + "s\" >C. "
						+ s.getJournalLabel() + "s</th>"
						+ "<th class='remove_c_ifempty' title=\"Debit "
						+ s.getJournalLabel() + "s\" >D. "
						+ s.getJournalLabel() + "s</th>"
						+ "<th class='remove_c_ifempty'>Expenses (Cash)</th>"
						+ "<th class='remove_c_ifempty'>Expenses (Bank)</th>"
						+ "<th class='remove_c_ifempty'  title=\"Bank Lodgements\">"
						+ ApplicationHelper.localize(s, "Bank  Lodg.")
						+ "</th>"
						+ "<th class='remove_c_ifempty' title=\"Bank Withdrawals\" >"
						+ ApplicationHelper.localize(s, "Bank Withd.")
						+ "</th>"
						+ "<th class='remove_c_ifempty'  title=\"Payment Voucher Cash\">"
						+ ApplicationHelper.localize(s, "PVC") + "</th>"
						+ "<th class='remove_c_ifempty' title=\"Payment Voucher Bank\" >"
						+ ApplicationHelper.localize(s, "PVB") + "</th>"
						+ "<th class='remove_c_ifempty'>"
						+ ApplicationHelper.localize(s, "Cash Balance")
						+ "</th>  \n");

		ApplicationHelper.appendHtml(str, "</tr>    </thead><tbody>   ");

		// cssindex alternates between the two entries of cssclasses and picks the row's class.
		int counter = 0;
		int cssindex = 0;
		String cssclasses[] = { "odd", "even" };

		// Each row is one currency, in the order the grouped outer query returns them.
		while (r.next()) {

			// The toggle runs before the row is written, so the first row uses index 1 ("even"),
			// the second index 0 ("odd"), and so on.
			if (cssindex == 1) {
				cssindex = 0;
			} else
				cssindex = 1;

			counter += 1;
			{
				// cash balance: cash received less cash expenses, lodgements and cash vouchers
				double difference = r.getDouble("TotalCashReceived")
						- r.getDouble("TotalExpenses")
						- r.getDouble("TotalBankedCash")
						- r.getDouble("TotalPVCash");
				double balance = difference + 0.00;
				// dateparam is the same day re-formatted with the session's date format. It is
				// recomputed per row but never changes, and every link uses it as both startDate
				// and stopDate, so each detail view covers that single day.
				dateparam = ApplicationHelper.formatDate(s.dateFormat, date, "");

				// The currency code is used only to format amounts. The links carry the numeric
				// currency id in currencyparam, which starts with & so it can follow autosubmit=1
				// directly.
				String currencycode = s.getCurrencyCode(r.getInt("Currency"));
				currencyparam = "&" + "Currency" + "=" + r.getInt("Currency");
				ApplicationHelper.appendHtml(str, "<tr class=\"" + cssclasses[cssindex] + "trshown\">");

				{
					// Shows the formatted date when sd was given. Otherwise it writes a hidden
					// cell holding the currency code.
					if (display_date != 0) {
						ApplicationHelper.appendHtml(str, "<td>" + dateparam + "</td>");
					} else {
						ApplicationHelper.appendHtml(str, "<td class='hide' >" + s.getCurrencyCode(r.getInt("Currency")) + "</td>");
					}
					// Each amount cell wraps the formatted total in a link to its detail page. The
					// link carries the same currency, day, user and location that filtered the
					// matching query branch.
					ApplicationHelper.appendHtml(str,
							" \n<td>"
									+ "<"
									+ "a href='Sales_PInvoiceView.jsp?autosubmit=1"
									+ currencyparam
									+ "&"
									+ "startDate="
									+ dateparam
									+ "&"
									+ "stopDate="
									+ dateparam
									+ "&"
									+ "UserID="
									+ userparam
									+ "&"
									+ "LocationID="
									+ locationparam
									+ "' "
									+ "title='View Details'>"
									+ ApplicationHelper.formatAmount(
											r.getDouble("TotalQuotations"),
											currencycode) + "</a>" + "</td>"
					);

					// Links invoice totals to the invoice list with the same filters as the
					// quotation cell.
					ApplicationHelper.appendHtml(str,
							"<"
									+ "td"
									+ ">"
									+ "<"
									+ "a href='Sales_InvoiceView.jsp?autosubmit=1"
									+ currencyparam
									+ "&"
									+ "startDate="
									+ dateparam
									+ "&"
									+ "stopDate="
									+ dateparam
									+ "&"
									+ "UserID="
									+ userparam
									+ "&"
									+ "LocationID="
									+ locationparam
									+ "' "
									+ "title='View Details'>"
									+ ApplicationHelper.formatAmount(
											r.getDouble("TotalInvoices"),
											currencycode) + "</a>" + "</td>"

					);

					// Links the all-modes receipt total to the receipt list. No PaymentMode is
					// passed because the matching branch has no mode filter.
					ApplicationHelper.appendHtml(str,
							"<"
									+ "td"
									+ ">"
									+ "<"
									+ "a href='Sales_ReceiptView.jsp?autosubmit=1"
									+ currencyparam
									+ "&"
									+ "startDate="
									+ dateparam
									+ "&"
									+ "stopDate="
									+ dateparam
									+ "&"
									+ "UserID="
									+ userparam
									+ "&"
									+ "LocationID="
									+ locationparam
									+ "' "
									+ "title='View Details'>"
									+ ApplicationHelper.formatAmount(
											r.getDouble("TotalReceipts"),
											currencycode) + "</a>" + "</td>"

					);

					// PaymentMode=0 matches the cash-receipts branch's PaymentMode='0' condition.
					ApplicationHelper.appendHtml(str,
							"<"
									+ "td"
									+ ">"
									+ "<"
									+ "a href='Sales_ReceiptView.jsp?autosubmit=1"
									+ currencyparam
									+ "&"
									+ "PaymentMode=0&startDate="
									+ dateparam
									+ "&"
									+ "stopDate="
									+ dateparam
									+ "&"
									+ "UserID="
									+ userparam
									+ "&"
									+ "LocationID="
									+ locationparam
									+ "' "
									+ "title='View Details'>"
									+ ApplicationHelper.formatAmount(
											r.getDouble("TotalCashReceived"),
											currencycode) + "</a>" + "</td>"

					);

					// PaymentMode=1 matches the paid-to-bank branch's PaymentMode='1' condition.
					ApplicationHelper.appendHtml(str,
							"<"
									+ "td"
									+ ">"
									+ "<"
									+ "a href='Sales_ReceiptView.jsp?autosubmit=1"
									+ currencyparam
									+ "&"
									+ "PaymentMode=1&startDate="
									+ dateparam
									+ "&"
									+ "stopDate="
									+ dateparam
									+ "&"
									+ "UserID="
									+ userparam
									+ "&"
									+ "LocationID="
									+ locationparam
									+ "' "
									+ "title='View Details'>"
									+ ApplicationHelper.formatAmount(
											r.getDouble("TotalPaidToBank"),
											currencycode) + "</a>" + "</td>"

					);

					// Journal links pass the user as Issuedby rather than UserID, mirroring the
					// column the journal branches filter on. Type=1 matches the credit branch.
					ApplicationHelper.appendHtml(str,
							"<"
									+ "td"
									+ ">"
									+ "<"
									+ "a href='Sales_JournalView.jsp?autosubmit=1"
									+ currencyparam
									+ "&"
									+ "Type=1&Issuedby="
									+ userparam
									+ "&LocationID="
									+ locationparam
									+ "&startDate="
									+ dateparam
									+ "&"
									+ "stopDate="
									+ dateparam
									+ "' "
									+ "title='View Details'>"
									+ ApplicationHelper.formatAmount(
											r.getDouble("TotalCreditJournals"),
											currencycode) + "</a>" + "</td>"

					);

					// Type=0 matches the debit-journal branch.
					ApplicationHelper.appendHtml(str,
							"<"
									+ "td"
									+ ">"
									+ "<"
									+ "a href='Sales_JournalView.jsp?autosubmit=1"
									+ currencyparam
									+ "&"
									+ "Type=0&Issuedby="
									+ userparam
									+ "&LocationID="
									+ locationparam
									+ "&startDate="
									+ dateparam
									+ "&"
									+ "stopDate="
									+ dateparam
									+ "' "
									+ "title='View Details'>"
									+ ApplicationHelper.formatAmount(
											r.getDouble("TotalDebitJournals"),
											currencycode) + "</a>" + "</td>"

					);

					// FundFrom=0 matches the cash-expense branch. The branch also requires
					// Approved=1, which the link does not pass.
					ApplicationHelper.appendHtml(str,
							"<"
									+ "td"
									+ ">"
									+ "<"
									+ "a href='Fin_ExpenseView.jsp?autosubmit=1"
									+ currencyparam
									+ "&"
									+ "FundFrom=0&startDate="
									+ dateparam
									+ "&"
									+ "stopDate="
									+ dateparam
									+ "&"
									+ "UserID="
									+ userparam
									+ "&"
									+ "LocationID="
									+ locationparam
									+ "' "
									+ "title='View Details'>"
									+ ApplicationHelper.formatAmount(
											r.getDouble("TotalExpenses"),
											currencycode) + "</a>" + "</td>"

					);

					// FundFrom=1 matches the bank-expense branch's FundFrom=1 condition.
					ApplicationHelper.appendHtml(str,
							"<"
									+ "td"
									+ ">"
									+ "<"
									+ "a href='Fin_ExpenseView.jsp?autosubmit=1"
									+ currencyparam
									+ "&"
									+ "FundFrom=1&startDate="
									+ dateparam
									+ "&"
									+ "stopDate="
									+ dateparam
									+ "&"
									+ "UserID="
									+ userparam
									+ "&"
									+ "LocationID="
									+ locationparam
									+ "' "
									+ "title='View Details'>"
									+ ApplicationHelper.formatAmount(
											r.getDouble("TotalExpensesBank"),
											currencycode) + "</a>" + "</td>"

					);

					// Links lodgements to the banked-cash list. The link passes no equivalent of
					// the branch's Approved and FundSource conditions.
					ApplicationHelper.appendHtml(str,
							"<"
									+ "td"
									+ ">"
									+ "<"
									+ "a href='Fin_BankedCashView.jsp?autosubmit=1"
									+ currencyparam
									+ "&"
									+ "startDate="
									+ dateparam
									+ "&"
									+ "stopDate="
									+ dateparam
									+ "&"
									+ "UserID="
									+ userparam
									+ "&"
									+ "LocationID="
									+ locationparam
									+ "' "
									+ "title='View Details'>"
									+ ApplicationHelper.formatAmount(
											r.getDouble("TotalBankedCash"),
											currencycode) + "</a>" + "</td>"

					);

					// Links withdrawals to the withdrawal list with the standard currency, day,
					// user and location filters.
					ApplicationHelper.appendHtml(str,
							"<"
									+ "td"
									+ ">"
									+ "<"
									+ "a href='Fin_BankWithdrawView.jsp?autosubmit=1"
									+ currencyparam
									+ "&"
									+ "startDate="
									+ dateparam
									+ "&"
									+ "stopDate="
									+ dateparam
									+ "&"
									+ "UserID="
									+ userparam
									+ "&"
									+ "LocationID="
									+ locationparam
									+ "' "
									+ "title='View Details'>"
									+ ApplicationHelper.formatAmount(
											r.getDouble("TotalBankWithdrawn"),
											currencycode) + "</a>" + "</td>"

					);

					// PMode=0 corresponds to the cash-voucher branch's Mode='0' condition.
					ApplicationHelper.appendHtml(str,
							"<"
									+ "td"
									+ ">"
									+ "<"
									+ "a href='PVoucher_View.jsp?autosubmit=1"
									+ currencyparam
									+ "&"
									+ "PMode=0&startDate="
									+ dateparam
									+ "&"
									+ "stopDate="
									+ dateparam
									+ "&"
									+ "UserID="
									+ userparam
									+ "&"
									+ "LocationID="
									+ locationparam
									+ "' "
									+ "title='View Details'>"
									+ ApplicationHelper.formatAmount(
											r.getDouble("TotalPVCash"),
											currencycode) + "</a>" + "</td>"

					);

					// The bank voucher link passes PMode=1, while its query branch sums every
					// approved voucher whose Mode is not '0'.
					ApplicationHelper.appendHtml(str,
							"<"
									+ "td"
									+ ">"
									+ "<"
									+ "a href='PVoucher_View.jsp?autosubmit=1"
									+ currencyparam
									+ "&"
									+ "PMode=1&startDate="
									+ dateparam
									+ "&"
									+ "stopDate="
									+ dateparam
									+ "&"
									+ "UserID="
									+ userparam
									+ "&"
									+ "LocationID="
									+ locationparam
									+ "' "
									+ "title='View Details'>"
									+ ApplicationHelper.formatAmount(
											r.getDouble("TotalPVBank"),
											currencycode) + "</a>" + "</td>"

					);

					// The balance is the one plain cell with no link. It is formatted in the row's
					// currency like the other amounts.
					ApplicationHelper.appendHtml(str, "<td>" + ApplicationHelper.formatAmount(difference, currencycode) + "</td>");
					ApplicationHelper.appendHtml(str, "</tr>");
				}

			}

		}

		// Closes the table and its wrapper once all rows are written, whether or not there were
		// any.
		ApplicationHelper.appendHtml(str, "</tbody> </table></div>");

		// The result is closed only after the loop, since the loop reads every column from the
		// current row.
		r.close();

		// Headers and caching must be set before getWriter output begins, which is why the markup
		// was buffered rather than streamed.
		ApplicationHelper.setHtmlHeaders(o);
		// The five-minute cache header is added only when the session is marked cacheable.
		if (s.cacheable) {
			ApplicationHelper.setCache5Minutes(o);
		}
		// Sends the whole buffered table in one write.
		ApplicationHelper.writeOutput(o.getWriter(), str);

	}

	@Override
	public String getServletInfo() {
		// Returns the same name the servlet is registered under in its annotation.
		return "Dash_DFinSummary";
	}

}
