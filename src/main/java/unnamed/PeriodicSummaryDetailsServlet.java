/*
 * Renders an HTML table for the current week, one row per day from Monday up to today and per
 * currency, with one column per kind of financial entry. The week is worked out with database date
 * functions, starting from the database server's UTC date. Each day then runs one union query over
 * the sales, journal, expense, banking and voucher tables, filtered by that day and an optional
 * location. Each figure links to a detail page filtered to the same day, currency and location.
 * The finished markup is written to the response in one call at the end.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_WklyFsummaryDetails", urlPatterns = { 
	"/Dash_WklyFsummaryDetails", 
	"/Dash_WklyFsummaryDetails.jsp" })
public class PeriodicSummaryDetailsServlet extends ApplicationServlet
{
	// SneakyThrows lets the checked exceptions from the query and writer calls propagate without
	// being declared on this override.
	@Override
	@SneakyThrows
	public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db,
			UserSession session)
	{
		// The access check and the module-privilege check both run before any query is issued or
		// any markup is built.
		ApplicationHelper.checkAccess(request, response, session, db);
		
		ApplicationHelper.checkModulePrivilege(request, session, db, "52", false, false);
		
		// pagedata collects the whole page and is written to the response only once, at the end.
		StringBuilder pagedata = new StringBuilder();
		StringBuilder widget = null;
		String blank = "";
		StringBuilder reports = null;
		StringBuilder pageReportSubmenu = null;
		StringBuilder filterForm = null;

		// The location starts from the helper's default, and the "l" parameter below can replace
		// it.
		String LocationID = ApplicationHelper.getDefaultLocationId(request, session, db);

		// When "l" is present at all, its value is ignored and the signed-in user's own location
		// id is used instead.
		if (ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "l")))
		{
			LocationID = session.getUserLocationId() + "";
		}

		// The location selector reloads this same page, passing the chosen value as LocationID.
		ApplicationHelper.appendLocationSelect(pagedata, session, LocationID, null, "pU.getData(this,'Dash_WklyFsummaryDetails.jsp?LocationID='+this.value); ");

		ApplicationHelper.appendHtml(pagedata, "<div class='clear'></div>");

		// addOnSql stays empty when there is no location, so every branch of the summary query
		// then covers all locations.
		String addOnSql = "";
		if (ApplicationHelper.isNonEmpty(LocationID))
		{
			// Backslashes are doubled first and quotes second, so the backslashes added by the
			// quote step are not doubled again. For example, a\b'c becomes a\\b''c.
			addOnSql += " and `LocationID`='" + LocationID.replace("\\", "\\\\").replace("'", "''") + "'";
		}

		// There are 15 header cells, in the same order as the 15 cells each data row appends
		// below. Adding or moving a column means changing both places together.
		ApplicationHelper.appendHtml(pagedata,
				"<div class=\"table-responsive\">" +
				"\t\t<table   class=\"table table-condensed table-striped table-hover\"  >  \n" + "<thead>   \t "
						+ "<tr>\t\t\t\t\n"

						+ "<th>" + ApplicationHelper.translate(session, "Date") + "</th>"

						+ "<th class='remove_c_ifempty'>" + session.getCashAccountName() + "</th>"

						+ "<th class='remove_c_ifempty'>" + session.getBankAccountName() + "</th>"

						+ "<th class='remove_c_ifempty'>" + ApplicationHelper.translate(session, "Receipts")
						+ "</th>"

						+ "<th class='remove_c_ifempty'>" + ApplicationHelper.translate(session, "Cash Received")
						+ "</th>"

						+ "<th class='remove_c_ifempty'>" + ApplicationHelper.translate(session, "Paid To Bank")
						+ "</th>"

						+ "<th class='remove_c_ifempty' title=\"Credit " + session.getCurrencySymbol() + "s\" >C. "
						+ session.getCurrencySymbol() + "s" + "</th>"

						+ "<th class='remove_c_ifempty' title=\"Debit " + session.getCurrencySymbol() + "s\" >D. "
						+ session.getCurrencySymbol() + "s" + "</th>"

						+ "<th class='remove_c_ifempty'>Expenses (Cash)</th>"

						+ "<th class='remove_c_ifempty'>Expenses (Bank)</th>"

						+ "<th class='remove_c_ifempty'  title=\"Bank Lodgements\">"
						+ ApplicationHelper.translate(session, "Bank  Lodg.") + "</th>"

						+ "<th class='remove_c_ifempty' title=\"Bank Withdrawals\" >"
						+ ApplicationHelper.translate(session, "Bank Withd.") + "</th>"

						+ "<th class='remove_c_ifempty'  title=\"Payment Voucher Cash\">"
						+ ApplicationHelper.translate(session, "PVC") + "</th>"

						+ "<th class='remove_c_ifempty' title=\"Payment Voucher Bank\" >"
						+ ApplicationHelper.translate(session, "PVB") + "</th>"

						+ "<th class='remove_c_ifempty'>" + ApplicationHelper.translate(session, "Cash Balance")
						+ "</th>  \n" + "    \n" + "</tr> \n" + "       </thead>" + "       <tbody>");

		// "Today" is the database's UTC date, not the application server's local date, so the week
		// boundaries follow UTC.
		QueryResult tdy = db.query("SELECT UTC_DATE() as `Data`");
		tdy.next();

		String today = tdy.getString("Data");
		tdy.close();

		// Get the dates
		QueryResult wkstart = db.query("SELECT DAYOFWEEK('" + today + "') as `Data`");
		// The cursor must be advanced once before reading its single row. The same applies to
		// every one-row query below.
		wkstart.next();
		int day = wkstart.getInt("Data");
		wkstart.close();
		// DAYOFWEEK returns 1 for Sunday through 7 for Saturday. The switch turns that into the
		// number of days since Monday, so Sunday becomes 6, Monday 0 and Wednesday 2.
		switch (day){
			case 1: {
				day = 6;
				break;
			}
			case 2: {
				day = 0;
				break;
			}				
			case 3: {
				day = 1;
				break;
			}				
			case 4: {
				day = 2;
				break;
			}				
			case 5: {
				day = 3;
				break;
			}				
			case 6: {
				day = 4;
				break;
			}				
			case 7: {
				day = 5;
				break;
			}				
		}		
		// The number of days since Monday is subtracted from today to get this week's Monday. For
		// example, on a Wednesday day is 2, so monday is two days earlier.
		QueryResult startDay = db.query("SELECT DATE_SUB('"+today+"', INTERVAL "+day+" DAY) as `Data`");
		startDay.next();
		String monday = startDay.getString("Data");
		startDay.close();
		// days equals the offset from the switch, 0 to 6, so the table covers Monday through today
		// inclusive.
		QueryResult dys = db.query("SELECT DATEDIFF('"+today+"','"+monday+"') as `Data`");
		dys.next();
		int days = dys.getInt("Data");
		dys.close();
		// This guard skips the whole table body if the difference were ever negative, leaving only
		// the header and the closing tags.
		if(days>-1){
			// dt holds days+1 date strings, one for each day from Monday to today. On a Wednesday
			// it is Mon, Tue, Wed.
			String dt[] = new String[days+1];
			dt[0] = monday;
			QueryResult dta;
			// Each later date is produced by the database from Monday plus d days, so month and
			// year rollovers are handled by DATE_ADD.
			for(int d=1;d<days+1;d++){
				dta = db.query("SELECT DATE_ADD('"+monday+"', INTERVAL "+d+" DAY) as `Data`");
				dta.next();
				dt[d] = dta.getString("Data");
				dta.close();
			}
			// The loop below reads dt only up to the count returned here, so that count must not
			// exceed dt.length.
			int ndt = ApplicationHelper.countDates(dt);
			
			// is toggles once per day, not once per row. The first day gets i[1] ("even"), the
			// second i[0] ("odd"), and every currency row of one day shares that day's class.
			int is = 0;
			String i[] = {"odd","even"};		
			for (int dc = 0; dc < ndt; dc++)
			{
				if(is==1){
					is = 0;
				}else{
					is = 1;
				}

				// curDate is a database date string. It is used directly in the WHERE clauses and
				// is reformatted separately for display and for links.
				String curDate = dt[dc];
			
				// The first column shows the date in MySQL's short form: abbreviated weekday, then
				// day of month with its ordinal suffix, a comma, and the abbreviated month.
				QueryResult dts = db.query("SELECT DATE_FORMAT('"+curDate+"','%a %D,%b')as `Data`");
				dts.next();
				String rd = dts.getString("Data");
				dts.close();
				
				//select sales date summary
				String sql = " and `DateTime`='" + curDate + "'" + addOnSql;
				// The tables filter on differently named date columns: banked cash on
				// DateCashReceived, bank withdrawals on DateWithDrawn and payment vouchers on
				// Date. The other branches filter on DateTime.
				String rcbSql =  " and `DateCashReceived`='" + curDate + "'" + addOnSql;
				String wdSql =  " and `DateWithDrawn`='" + curDate + "'" + addOnSql;
				String pvSql =  " and `Date`='" + curDate + "'" + addOnSql;
	
	
				// Each of the 13 union branches fills exactly one total column per currency and
				// sets the rest to 0, and the outer query sums them per currency. Because each
				// branch fills a different column, UNION's duplicate removal can only merge rows
				// that are all zeros, which leaves the sums unchanged. Cash and bank splits come
				// from PaymentMode, FundFrom, FundSource and Mode. Expenses, banked cash and
				// vouchers count only rows with Approved=1.
				QueryResult drec = db.query("\t\t\t select \t\t\t`Currency`\t\t\t,ifnull(sum( `Data`.`TotalQuotations` ),0) AS `TotalQuotations`\t\t\t,ifnull(sum( `Data`.`TotalInvoices` ),0) AS `TotalInvoices`\t\t\t,ifnull(sum(`Data`.`TotalReceipts`),0) AS `TotalReceipts`\t\t\t,ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`\t\t\t,ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`\t\t\t,ifnull(sum( `Data`.`TotalCreditJournals` ) ,0) AS `TotalCreditJournals`\t\t\t,ifnull(sum(`Data`. `TotalDebitJournals` ) ,0) AS `TotalDebitJournals`\t\t\t,ifnull(sum( `Data`.`TotalExpenses` ) ,0) AS `TotalExpenses` \t\t\t,ifnull(sum( `Data`.`TotalExpensesBank` ),0) as `TotalExpensesBank` \t\t\t,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`\t\t\t\t,ifnull(sum( `Data`.`TotalBankWithdrawn`),0)  as `TotalBankWithdrawn`\t\t\t\t\t\t\t\t,ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`\t\t\t\t,ifnull(sum( `Data`.`TotalPVBank`),0)  as `TotalPVBank`\t\t\t\t\t from (\t\t\t                      select                       `Currency`\t\t\t,ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalQuotations` \t\t\t,0 AS `TotalInvoices`\t\t\t,0 AS `TotalReceipts`\t\t\t,0 AS `TotalCashReceived`\t\t\t,0 AS `TotalPaidToBank`\t\t\t,0 AS `TotalCreditJournals` \t\t\t,0 AS `TotalDebitJournals` \t\t\t,0 AS `TotalExpenses` \t\t\t,0 AS `TotalExpensesBank` \t\t\t,0 AS `TotalBankedCash`     ,0 AS `TotalBankWithdrawn`\t\t\t\t\t\t\t\t\t\t\t,0 AS `TotalPVCash`   \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t\t\t\tFROM `invoicep`\t\t\twhere 1 >0 " + sql
								+ "" + "\t\t\tGROUP BY `Currency`\t\t" + "\t\t\t" + "                      union  select "
								+ "                      `Currency`" + "\t\t\t,0 AS `TotalQuotations`"
								+ "\t\t\t,ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalInvoices` "
								+ "\t\t\t,0 AS `TotalReceipts`" + "\t\t\t,0 AS `TotalCashReceived`"
								+ "\t\t\t,0 AS `TotalPaidToBank`" + "\t\t\t,0 AS `TotalCreditJournals` "
								+ "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
								+ "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
								+ " \t\t        ,0 AS `TotalBankWithdrawn`\t\t\t\t\t\t\t\t"
								+ "\t\t\t,0 AS `TotalPVCash` " + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
								+ "\t\t\tFROM `invoice`" + "\t\t\twhere 1 >0 " + sql + ""
								+ "\t\t\tGROUP BY `Currency`\t\t" + "\t\t\t" + "\t\t\tunion  select "
								+ "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
								+ "\t\t\t,0 AS `TotalInvoices` "
								+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalReceipts`"
								+ "\t\t\t,0 AS `TotalCashReceived`" + "\t\t\t,0 AS `TotalPaidToBank`"
								+ "\t\t\t,0 AS `TotalCreditJournals` " + "\t\t\t,0 AS `TotalDebitJournals` "
								+ "\t\t\t,0 AS `TotalExpenses` " + "\t\t\t,0 AS `TotalExpensesBank` "
								+ "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
								+ "\t\t\t,0 AS `TotalPVCash` "
								+ "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" + "\t\t\tFROM `receipts`"
								+ "\t\t\twhere 1 >0 " + sql + "" + "\t\t\tGROUP BY `Currency`\t\t\t"
								+ "\t\t\t" + "\t\t\tunion  select "
								+ "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
								+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
								+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`"
								+ "\t\t\t,0 AS `TotalPaidToBank`" + "\t\t\t,0 AS `TotalCreditJournals` "
								+ "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
								+ "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
								+ "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
								+ "\t\t\t,0 AS `TotalPVCash` "
								+ "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" + "\t\t\tFROM `receipts`"
								+ "\t\t\twhere `PaymentMode`='0' " + sql + ""
								+ "\t\t\tGROUP BY `Currency`\t\t\t" + "\t\t\tunion  select "
								+ "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
								+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
								+ "\t\t\t,0 AS `TotalCashReceived`"
								+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPaidToBank`"
								+ "\t\t\t,0 AS `TotalCreditJournals` " + "\t\t\t,0 AS `TotalDebitJournals` "
								+ "\t\t\t,0 AS `TotalExpenses` " + "\t\t\t,0 AS `TotalExpensesBank` "
								+ "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
								+ "\t\t\t,0 AS `TotalPVCash` "
								+ "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" + "\t\t\tFROM `receipts`"
								+ "\t\t\twhere `PaymentMode`='1' " + sql + ""
								+ "\t\t\tGROUP BY `Currency`\t\t\t" + "\t\t\tunion SELECT "
								+ "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
								+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
								+ "\t\t\t,0 AS `TotalCashReceived`" + "\t\t\t,0 AS `TotalPaidToBank`"
								+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCreditJournals` "
								+ "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
								+ "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
								+ "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
								+ "\t\t\t,0 AS `TotalPVCash` "
								+ "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" + "\t\t\tFROM `journals`"
								+ "\t\t\tWHERE `Type`=1 " + sql + "" + "\t\t\tGROUP BY `Currency`"
								+ "\t\t\t" + "\t\t\tunion SELECT "
								+ "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
								+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
								+ "\t\t\t,0 AS `TotalCashReceived`" + "\t\t\t,0 AS `TotalPaidToBank`"
								+ "\t\t\t,0 AS `TotalCreditJournals` "
								+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalDebitJournals`"
								+ "\t\t\t,0 AS `TotalExpenses` " + "\t\t\t,0 AS `TotalExpensesBank` "
								+ "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
								+ "\t\t\t,0 AS `TotalPVCash` "
								+ "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" + "\t\t\tFROM `journals`"
								+ "\t\t\tWHERE `Type`=0 " + sql + "" + "\t\t\tGROUP BY `Currency`"
								+ "\t\t\t\t\t\t" + "\t\t\tunion SELECT " + "\t\t\t`Currency`"
								+ "\t\t\t,0 AS `TotalQuotations`"
								+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
								+ "\t\t\t,0 AS `TotalCashReceived`" + "\t\t\t,0 AS `TotalPaidToBank`"
								+ "\t\t\t,0 AS `TotalCreditJournals` "
								+ "\t\t\t,0 AS `TotalDebitJournals` "
								+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalExpenses`"
								+ "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
								+ "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
								+ "\t\t\t,0 AS `TotalPVCash` "
								+ "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" + "\t\t\tFROM `expensies`"
								+ "\t\t\twhere `Approved`=1 and `FundFrom`=0 " + sql + ""
								+ "\t\t\tGROUP BY `Currency`" + "\t\t\tunion SELECT "
								+ "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
								+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
								+ "\t\t\t,0 AS `TotalCashReceived`" + "\t\t\t,0 AS `TotalPaidToBank`"
								+ "\t\t\t,0 AS `TotalCreditJournals` "
								+ "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
								+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalExpensesBank`"
								+ "\t\t\t,0 AS `TotalBankedCash` " + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
								+ "\t\t\t,0 AS `TotalPVCash` "
								+ "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" + "\t\t\tFROM `expensies`"
								+ "\t\t\twhere `Approved`=1 and `FundFrom`=1 " + sql + ""
								+ "\t\t\tGROUP BY `Currency`" + "\t\t\t" + "\t\t\tunion SELECT\t"
								+ "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
								+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
								+ "\t\t\t,0 AS `TotalCashReceived`" + "\t\t\t,0 AS `TotalPaidToBank`"
								+ "\t\t\t,0 AS `TotalCreditJournals` "
								+ "\t\t\t,0 AS `TotalDebitJournals` "
								+ "\t\t\t,0 AS `TotalExpenses`" + "\t\t\t,0 AS `TotalExpensesBank` "
								+ "\t\t\t, ifnull(sum( `Amount` ) ,0) AS `TotalBankedCash`"
								+ "\t\t\t,0 AS `TotalBankWithdrawn` \t\t\t"
								+ "\t\t\t,0 AS `TotalPVCash` "
								+ "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" + "\t\t\tFROM `bankedcash`"
								+ "\t\t\twhere `Approved`=1 and `FundSource`=0  " + rcbSql + ""
								+ "\t\t\tGROUP BY `Currency`" + "\t\t\t" + "\t\t\tunion SELECT\t"
								+ "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
								+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
								+ "\t\t\t,0 AS `TotalCashReceived`" + "\t\t\t,0 AS `TotalPaidToBank`"
								+ "\t\t\t,0 AS `TotalCreditJournals` "
								+ "\t\t\t,0 AS `TotalDebitJournals` "
								+ "\t\t\t,0 AS `TotalExpenses`" + "\t\t\t,0 AS `TotalExpensesBank` "
								+ "\t\t\t,0 AS `TotalBankedCash`"
								+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalBankWithdrawn` \t\t\t"
								+ "\t\t\t,0 AS `TotalPVCash` "
								+ "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
								+ "\t\t\tFROM `bankwithdraws`"
								+ "\t\t\twhere 1 >0 " + wdSql + ""
								+ "\t\t\tGROUP BY `Currency`" + "\t\t\tunion  select "
								+ "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
								+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
								+ "\t\t\t,0 AS `TotalCashReceived` "
								+ "\t\t\t,0 AS `TotalPaidToBank`"
								+ "\t\t\t,0 AS `TotalCreditJournals` "
								+ "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
								+ "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
								+ "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
								+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVCash`"
								+ "  \t\t        ,0 AS `TotalPVBank` "
								+ "\t\t\tFROM `pvoucher`"
								+ "\t\t\twhere `Approved`=1 and `Mode`='0' " + pvSql + ""
								+ "\t\t\tGROUP BY `Currency`\t\t\t" + "\t\t\tunion  select "
								+ "\t\t\t`Currency`" + "\t\t\t,0 AS `TotalQuotations`"
								+ "\t\t\t,0 AS `TotalInvoices` " + "\t\t\t,0 AS `TotalReceipts`"
								+ "\t\t\t,0 AS `TotalCashReceived` "
								+ "\t\t\t,0 AS `TotalPaidToBank`"
								+ "\t\t\t,0 AS `TotalCreditJournals` "
								+ "\t\t\t,0 AS `TotalDebitJournals` " + "\t\t\t,0 AS `TotalExpenses` "
								+ "\t\t\t,0 AS `TotalExpensesBank` " + "\t\t\t,0 AS `TotalBankedCash` "
								+ "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
								+ "  \t\t        ,0 AS `TotalPVCash` "
								+ "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVBank`" + "\t\t\tFROM `pvoucher`"
								+ "\t\t\twhere `Approved`=1 and `Mode`!='0' " + pvSql + ""
								+ "\t\t\tGROUP BY `Currency`\t\t\t" + "\t\t\t"
								+ "\t\t\t) as `Data` GROUP BY `Data`.`Currency`\t  ");
				int rowCount = 0;
				// Each result row is one currency that had at least one matching entry on curDate.
				// A day with no entries adds no row, and a day with several currencies adds
				// several rows.
				while (drec.next()){
					rowCount++;
					// Cash balance is cash received minus cash expenses, banked cash and cash
					// vouchers. For example, 500 − 120 − 200 − 30 gives 150. Bank-side columns do
					// not enter it.
					double cashBal = drec.getDouble("TotalCashReceived") - drec.getDouble("TotalExpenses") - drec.getDouble("TotalBankedCash")- drec.getDouble("TotalPVCash");
					double cashBalance = cashBal + 0;
					// Build the data.
					String tdt = ApplicationHelper.formatDate(session.dateFormat, curDate, blank);
					// The currency id is formatted with that currency's code for display and is
					// passed as a raw number in cycurl for the links.
					String cyc = session.getCurrencyCode(drec.getInt("Currency"));
					String cycurl = "&Currency=" + drec.getInt("Currency");
					// The location is URL-encoded for the query strings, while tdt and the
					// currency id are appended as they are.
					String locUrl = encodeUrlParam(LocationID);
	
					// Every amount cell links to its own detail view, filtered by the same
					// currency, startDate equal to stopDate equal to this day, and the location.
					// Extra parameters such as PaymentMode, Type, FundFrom or PMode pick the same
					// split the matching union branch used.
					ApplicationHelper.appendHtml(pagedata,
							"<tr class=\"" + i[is] + "trshown\">" + "<td>" + rd + "</td>"
									+ "<td><a href='Sales_PInvoiceView.jsp?autosubmit=1" + cycurl + "&startDate="
									+ tdt + "&stopDate=" + tdt + "&LocationID=" + locUrl
									+ "' title='View Details'>"
									+ ApplicationHelper.formatCurrency(drec.getDouble("TotalQuotations"), cyc)
									+ "</a></td>" + "<td><a href='Sales_InvoiceView.jsp?autosubmit=1" + cycurl
									+ "&startDate=" + tdt + "&stopDate=" + tdt + "&LocationID=" + locUrl
									+ "' title='View Details'>"
									+ ApplicationHelper.formatCurrency(drec.getDouble("TotalInvoices"), cyc)
									+ "</a></td>" + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + cycurl
									+ "&startDate=" + tdt + "&stopDate=" + tdt + "&LocationID=" + locUrl
									+ "' title='View Details'>"
									+ ApplicationHelper.formatCurrency(drec.getDouble("TotalReceipts"), cyc)
									+ "</a></td>" + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + cycurl
									+ "&PaymentMode=0&startDate=" + tdt + "&stopDate=" + tdt + "&LocationID="
									+ locUrl + "' title='View Details'>"
									+ ApplicationHelper.formatCurrency(drec.getDouble("TotalCashReceived"), cyc)
									+ "</a></td>" + "<td><a href='Sales_ReceiptView.jsp?autosubmit=1" + cycurl
									+ "&PaymentMode=1&startDate=" + tdt + "&stopDate=" + tdt + "&LocationID="
									+ locUrl + "' title='View Details'>"
									+ ApplicationHelper.formatCurrency(drec.getDouble("TotalPaidToBank"), cyc)
									+ "</a></td>" + "<td><a href='Sales_JournalView.jsp?autosubmit=1" + cycurl
									+ "&Type=1&startDate=" + tdt + "&stopDate=" + tdt + "&LocationID=" + locUrl
									+ "' title='View Details'>"
									+ ApplicationHelper.formatCurrency(drec.getDouble("TotalCreditJournals"), cyc)
									+ "</a></td>" + "<td><a href='Sales_JournalView.jsp?autosubmit=1" + cycurl
									+ "&Type=0&startDate=" + tdt + "&stopDate=" + tdt + "&LocationID=" + locUrl
									+ "' title='View Details'>"
									+ ApplicationHelper.formatCurrency(drec.getDouble("TotalDebitJournals"), cyc)
									+ "</a></td>"
									+ "<td><a href='Fin_ExpenseView.jsp?autosubmit=1" + cycurl
									+ "&FundFrom=0&startDate=" + tdt + "&stopDate=" + tdt + "&LocationID=" + locUrl
									+ "' title='View Details'>"
									+ ApplicationHelper.formatCurrency(drec.getDouble("TotalExpenses"), cyc)
									+ "</a></td>" + "<td><a href='Fin_ExpenseView.jsp?autosubmit=1" + cycurl
									+ "&FundFrom=1&startDate=" + tdt + "&stopDate=" + tdt + "&LocationID=" + locUrl
									+ "' title='View Details'>"
									+ ApplicationHelper.formatCurrency(drec.getDouble("TotalExpensesBank"), cyc)
									+ "</a></td>" + "<td><a href='Fin_BankedCashView.jsp?autosubmit=1" + cycurl
									+ "&startDate=" + tdt + "&stopDate=" + tdt + "&LocationID=" + locUrl
									+ "' title='View Details'>"
									+ ApplicationHelper.formatCurrency(drec.getDouble("TotalBankedCash"), cyc)
									+ "</a></td>"
									+ "<td><a href='Fin_BankWithdrawView.jsp?autosubmit=1" + cycurl
									+ "&startDate=" + tdt + "&stopDate=" + tdt + "&LocationID=" + locUrl
									+ "' title='View Details'>"
									+ ApplicationHelper.formatCurrency(drec.getDouble("TotalBankWithdrawn"), cyc)
									+ "</a></td>"
									+ "<td><a href='PVoucher_View.jsp?autosubmit=1" + cycurl
									+ "&PMode=0&startDate=" + tdt + "&stopDate=" + tdt + "&LocationID=" + locUrl
									+ "' title='View Details'>"
									+ ApplicationHelper.formatCurrency(drec.getDouble("TotalPVCash"), cyc)
									+ "</a></td>"
									+ "<td><a href='PVoucher_View.jsp?autosubmit=1" + cycurl
									+ "&PMode=1&startDate=" + tdt + "&stopDate=" + tdt + "&LocationID=" + locUrl
									+ "' title='View Details'>"
									+ ApplicationHelper.formatCurrency(drec.getDouble("TotalPVBank"), cyc)
									+ "</a></td>"
									+ "<td>" + ApplicationHelper.formatCurrency(cashBalance, cyc)
									+ "</td>" + "</tr>");
				}
				// Each day's result is closed before the next day's query is issued.
				drec.close();
			}
		}
		// The table is closed even when the week loop added no rows.
		ApplicationHelper.appendHtml(pagedata, "</tbody>   \n     </table>  \n</div>");
				
		// Headers are set before getWriter is used, because headers cannot change once output has
		// been committed.
		ApplicationHelper.setHtmlHeaders(response);
		// The five-minute cache header is added only when the session has caching enabled.
		// Otherwise only the HTML headers apply.
		if (session.cacheEnabled)
		{
			ApplicationHelper.setCache5Minutes(response);
		}

		ApplicationHelper.writeOutput(response.getWriter(), pagedata);
	}

	// Returns a fixed descriptive label for the servlet container.
	@Override
	public String getServletInfo()
	{
		return "Reports_PeriodicFsummaryDetails";
	}

	// URL-encodes one query-string value as UTF-8 and passes null through unchanged.
	private static String encodeUrlParam(String value)
	{
		if (value == null)
		{
			return null;
		}
		// The Java platform must support UTF-8, so the empty-string fallback in the catch is not
		// reached in practice.
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return "";
		}
	}

}
