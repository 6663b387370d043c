/*
 * Shows a balance sheet as at one date, and supplies appendBalanceSheet, which
 * AccountBalanceSheetCompareServlet calls once per period column. Depending on rpMode, renderPage
 * either writes the filter form or works out start and stop dates and passes them to
 * appendBalanceSheet. That method writes one HTML table into the caller's StringBuilder. For each
 * group of account types it lists the accounts, takes each account's latest stored balance on or
 * before the stop date, and sums the group. Asset, liability and equity totals follow, and equity
 * also takes the period's net income from writeProfitAndLossSummary.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers on both the plain path and the .jsp path. writePeriodHeader and
 * writeProfitAndLossSummary are inherited from AccountingUtil.
 */
@WebServlet(name = "Account_BalanceSheet", urlPatterns = {"/Account_BalanceSheet", "/Account_BalanceSheet.jsp"})
public class AccountBalanceSheetServlet extends AccountingUtil {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
			UserSession session) {
		// Access and module-privilege checks run before any query is made or any HTML is built.
		ServletUtil.checkAccess(request, response, session, db);
		ServletUtil.checkModulePrivilege(request, session, db, "513", true);
		String scriptName = ServletUtil.getScriptName(request);
		StringBuilder body = new StringBuilder();
		// rpMode picks the branch: 1 to 3 build the report, 4 and 5 leave the body empty, and any
		// other value shows the filter form.
		int rpMode = ServletUtil.getRpMode(request, "rpMode");
		switch(rpMode)
		{
			case 1:
			case 2:
			case 3:
		
				String startDate,stopDate;
				// Start and stop dates come from the request first. When more than one period is
				// set up, period bounds replace them.
				startDate = ServletUtil.getStartDate(request,session);
				stopDate = ServletUtil.getStopDate(request,session);
				if(session.periods.size() > 1){
					// The stop date is looked up in the period list, and the entry after it, plus
					// one day, becomes the start. If stopDate is not in the list, indexOf gives -1
					// and the first entry is used. If stopDate is the last entry, get(size)
					// throws.
					stopDate = ServletUtil.getDateParam(request,session,"stopDate");
					startDate = DateUtil.shiftDate(session.periods.get(session.periods.indexOf(stopDate)+1), 1, db);
				}
				
				String today = ServletUtil.getToday();
				
				// The cap is applied after the start date is derived. A future period end
				// therefore keeps its own period start, while balances are read only up to today.
				if(DateUtil.isBefore(today, stopDate)){
					stopDate = today; // cap future expectations
				}
				
				// A start later than the stop date leaves an empty range, so an error alert
				// replaces the table.
				if(DateUtil.isBefore(stopDate, startDate))
				{
					session.addError("Period's startdate should be less than its end date");
					ServletUtil.appendErrorAlert(body, session);
				}else {
					// ShowAccounts=1 adds a row per non-zero account. Any other value shows only
					// the group totals.
					appendBalanceSheet(body, db,session,ServletUtil.getIntParam(request, "ShowAccounts") == 1, startDate,stopDate);					
				}
			break;
			
			// Modes 4 and 5 add nothing to the body, but writePage below still runs with the same
			// mode.
			case 4:
			case 5:
			break;
			
			default:
				// The filter form is built here: report filters, the period selector, then the
				// ShowAccounts checkbox with 1 and 0 as its checked and unchecked values.
				ServletUtil.writeReportFilters(body, session, scriptName, new String[] {});
				writePeriodHeader(body, db, session);
				ServletUtil.writeShowAccountsCheckbox(body,session,"ShowAccounts","1","0",false,"Show Individual Accounts",null);
				ServletUtil.writeFooterScripts(body,session,scriptName);
			break;
		}
		// writePage runs after every branch, so the title and mode are applied even to empty
		// bodies and error bodies.
		ServletUtil.writePage(request, response,db,session,ServletUtil.translate(session,"View")+" "+ServletUtil.translate(session,"Balance Sheet"),body,rpMode);
	}
	
	// Writes one complete, closed table into body, so callers can wrap each call in their own
	// container. dateStop is the as-at date for the heading and for every balance lookup.
	// dateStart is used only for the net-income range. Each group repeats the same block, so
	// adding a group means copying one block and adding its total to the right sum.
	public void appendBalanceSheet(StringBuilder body, DbConnection db,UserSession session,boolean showAccounts, String dateStart, String dateStop){
		ServletUtil.appendHtml(body,"<h3 class='underline'>As at "+dateStop+"</h3>"+
"<div  class=\"scrolldiv table-responsive\">" +
		"<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"+
"<tbody>");
		
		ServletUtil.appendHtml(body,"<tr><td colspan='2'>" + ServletUtil.translate(session, "ASSETS") + ": </td></tr>");
		
		// Group headings use the in20 indent, account rows use in60, and subtotals use in40,
		// giving three visible levels.
		ServletUtil.appendHtml(body,"<tr><td class='in20' colspan='2'>" + ServletUtil.translate(session, "Bank and Cash Accounts") + ": </td></tr>");	
		// Groups are chosen by numeric AccountType. The same steps repeat below for every group:
		// list the accounts, fetch one balance each, and add it to the group total.
		QueryResult bankAccountsRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=6");
		double banksTotal = 0.00;
		while(bankAccountsRS.next()){
			double accountBalance = 0.0;
			// account_bal holds dated balance rows. Ordering by Date descending with limit 1 takes
			// the newest row on or before dateStop. For example, with rows dated before, on and
			// after dateStop, the row on dateStop is used and the later one is ignored.
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+bankAccountsRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			// An account with no row up to dateStop keeps 0.0, adds nothing to the total and is
			// not listed.
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				banksTotal += accountBalance;
			}
			balanceRS.close();
			// Zero-balance accounts stay hidden even when individual accounts are requested.
			if(showAccounts && accountBalance != 0.0){
				ServletUtil.appendHtml(body,"<tr><td class='in60'>" +ServletUtil.escapeHtml(bankAccountsRS.getString("Name")+" - "+bankAccountsRS.getString("Code"))+"</td>"+
						"<td>"+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+"</td>"+
						"</tr>");				
			}
		}
		// The outer result is closed only after its loop, because it is still being read while
		// each inner balance query is opened and closed per account.
		bankAccountsRS.close();
		// The subtotal appears only when non-zero, but the group heading above is always written,
		// so an empty group shows as a bare heading.
		if(banksTotal != 0.00){
			ServletUtil.appendHtml(body,"<tr><td class='in40'>" + ServletUtil.translate(session, "Total Bank and Cash Accounts") + ": </td><td class='bold'>"+
					ServletUtil.formatAmount(banksTotal,session.getCurrencyFormat())+
					"</td></tr>");	
			
		}
		
		ServletUtil.appendHtml(body,"<tr><td class='in20' colspan='2'>" + ServletUtil.translate(session, "Receivables") + ": </td></tr>");	
		QueryResult receivablesRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=4");
		double receivablesTotal = 0.00;
		while(receivablesRS.next()){
			double accountBalance = 0.0;
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+receivablesRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				receivablesTotal += accountBalance;
			}
			balanceRS.close();
			if(showAccounts && accountBalance != 0.0){
				ServletUtil.appendHtml(body,"<tr><td class='in60'>" +ServletUtil.escapeHtml(receivablesRS.getString("Name")+" - "+receivablesRS.getString("Code"))+"</td>"+
						"<td>"+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+"</td>"+
						"</tr>");				
			}
		}
		receivablesRS.close();
		if(receivablesTotal != 0.00){
			ServletUtil.appendHtml(body,"<tr><td class='in40'>" + ServletUtil.translate(session, "Total Receivables") + ": </td><td class='bold'>"+
					ServletUtil.formatAmount(receivablesTotal,session.getCurrencyFormat())+
					"</td></tr>");	
			
		}
		
		ServletUtil.appendHtml(body,"<tr><td class='in20' colspan='2'>" + ServletUtil.translate(session, "Current Assets") + ": </td></tr>");	
		QueryResult currentAssetsRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=2");
		double currentAssetsTotal = 0.00;
		while(currentAssetsRS.next()){
			double accountBalance = 0.0;
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+currentAssetsRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				currentAssetsTotal += accountBalance;
			}
			balanceRS.close();
			if(showAccounts && accountBalance != 0.0){
				ServletUtil.appendHtml(body,"<tr><td class='in60'>" +ServletUtil.escapeHtml(currentAssetsRS.getString("Name")+" - "+currentAssetsRS.getString("Code"))+"</td>"+
						"<td>"+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+"</td>"+
						"</tr>");				
			}
		}
		currentAssetsRS.close();
		if(currentAssetsTotal != 0.00){
			ServletUtil.appendHtml(body,"<tr><td class='in40'>" + ServletUtil.translate(session, "Total Current Assets") + ": </td><td class='bold'>"+
					ServletUtil.formatAmount(currentAssetsTotal,session.getCurrencyFormat())+
					"</td></tr>");	
			
		}
		
		ServletUtil.appendHtml(body,"<tr><td class='in20' colspan='2'>" + ServletUtil.translate(session, "Prepayments") + ": </td></tr>");	
		QueryResult prepaymentsRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=5");
		double prepaymentsTotal = 0.00;
		while(prepaymentsRS.next()){
			double accountBalance = 0.0;
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+prepaymentsRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				prepaymentsTotal += accountBalance;
			}
			balanceRS.close();
			if(showAccounts && accountBalance != 0.0){
				ServletUtil.appendHtml(body,"<tr><td class='in60'>" +ServletUtil.escapeHtml(prepaymentsRS.getString("Name")+" - "+prepaymentsRS.getString("Code"))+"</td>"+
						"<td>"+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+"</td>"+
						"</tr>");				
			}
		}
		prepaymentsRS.close();
		if(prepaymentsTotal != 0.00){
			ServletUtil.appendHtml(body,"<tr><td class='in40'>" + ServletUtil.translate(session, "Total Prepayments") + ": </td><td class='bold'>"+
					ServletUtil.formatAmount(prepaymentsTotal,session.getCurrencyFormat())+
					"</td></tr>");	
			
		}

		ServletUtil.appendHtml(body,"<tr><td class='in20' colspan='2'>" + ServletUtil.translate(session, "Fixed Assets") + ": </td></tr>");	
		QueryResult fixedAssetsRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=1");
		double fixedAssetsTotal = 0.00;
		while(fixedAssetsRS.next()){
			double accountBalance = 0.0;
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+fixedAssetsRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				fixedAssetsTotal += accountBalance;
			}
			balanceRS.close();
			if(showAccounts && accountBalance != 0.0){
				ServletUtil.appendHtml(body,"<tr><td class='in60'>" +ServletUtil.escapeHtml(fixedAssetsRS.getString("Name")+" - "+fixedAssetsRS.getString("Code"))+"</td>"+
						"<td>"+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+"</td>"+
						"</tr>");				
			}
		}
		fixedAssetsRS.close();
		// fetch depreciations
		
		QueryResult depreciationRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=15");
		// Depreciation accounts have no heading of their own. They are listed under Fixed Assets
		// and subtracted from that group's total.
		double depreciationTotal = 0.00;
		while(depreciationRS.next()){
			double accountBalance = 0.0;
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+depreciationRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				depreciationTotal += accountBalance;
			}
			balanceRS.close();
			if(showAccounts && accountBalance != 0.0){
				// Deducted balances are shown in parentheses in an indented cell. The stored value
				// is then subtracted, so a positive stored depreciation lowers the fixed-asset
				// figure.
				ServletUtil.appendHtml(body,"<tr><td class='in60'>" +ServletUtil.escapeHtml(depreciationRS.getString("Name")+" - "+depreciationRS.getString("Code"))+"</td>"+
						"<td class='in40'>("+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+")</td>"+
						"</tr>");				
			}
		}
		
		depreciationRS.close();
		// For example, fixed balances of 10,000 and depreciation of 2,500 give 7,500. When the two
		// cancel out, no subtotal row is written.
		double netFixedAssets = fixedAssetsTotal - depreciationTotal;
		if(netFixedAssets != 0.00){
			ServletUtil.appendHtml(body,"<tr><td class='in40'>" + ServletUtil.translate(session, "Total Fixed Assets") + ": </td><td class='bold'>"+
					ServletUtil.formatAmount(netFixedAssets,session.getCurrencyFormat())+
					"</td></tr>");	
			
		}

		ServletUtil.appendHtml(body,"<tr><td class='in20' colspan='2'>" + ServletUtil.translate(session, "Intangible Assets") + ": </td></tr>");	
		QueryResult intangibleAssetsRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=25");
		double intangibleAssetsTotal = 0.00;
		while(intangibleAssetsRS.next()){
			double accountBalance = 0.0;
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+intangibleAssetsRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				intangibleAssetsTotal += accountBalance;
			}
			balanceRS.close();
			if(showAccounts && accountBalance != 0.0){
				ServletUtil.appendHtml(body,"<tr><td class='in60'>" +ServletUtil.escapeHtml(intangibleAssetsRS.getString("Name")+" - "+intangibleAssetsRS.getString("Code"))+"</td>"+
						"<td>"+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+"</td>"+
						"</tr>");				
			}
		}
		
		intangibleAssetsRS.close();
		// Amortization mirrors depreciation: it is listed under Intangible Assets in parentheses
		// and subtracted in netIntangibleAssets.
		QueryResult amortizationRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=24");
		double amortizationTotal = 0.00;
		while(amortizationRS.next()){
			double accountBalance = 0.0;
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+amortizationRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				amortizationTotal += accountBalance;
			}
			balanceRS.close();
			if(showAccounts && accountBalance != 0.0){
				ServletUtil.appendHtml(body,"<tr><td class='in60'>" +ServletUtil.escapeHtml(amortizationRS.getString("Name")+" - "+amortizationRS.getString("Code"))+"</td>"+
						"<td class='in40'>("+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+")</td>"+
						"</tr>");				
			}
		}
		
		amortizationRS.close();
		double netIntangibleAssets = intangibleAssetsTotal-amortizationTotal;
		if(netIntangibleAssets != 0.00){
			ServletUtil.appendHtml(body,"<tr><td class='in40'>" + ServletUtil.translate(session, "Total Intangible Assets") + ": </td><td class='bold'>"+
					ServletUtil.formatAmount(netIntangibleAssets,session.getCurrencyFormat())+
					"</td></tr>");	
			
		}

		
		ServletUtil.appendHtml(body,"<tr><td class='in20' colspan='2'>" + ServletUtil.translate(session, "Non-current Assets") + ": </td></tr>");	
		QueryResult nonCurrentAssetsRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=3");
		double nonCurrentAssetsTotal = 0.00;
		while(nonCurrentAssetsRS.next()){
			double accountBalance = 0.0;
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+nonCurrentAssetsRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				nonCurrentAssetsTotal += accountBalance;
			}
			balanceRS.close();
			if(showAccounts && accountBalance != 0.0){
				ServletUtil.appendHtml(body,"<tr><td class='in60'>" +ServletUtil.escapeHtml(nonCurrentAssetsRS.getString("Name")+" - "+nonCurrentAssetsRS.getString("Code"))+"</td>"+
						"<td>"+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+"</td>"+
						"</tr>");				
			}
		}
		nonCurrentAssetsRS.close();
		if(nonCurrentAssetsTotal != 0.00){
			ServletUtil.appendHtml(body,"<tr><td class='in40'>" + ServletUtil.translate(session, "Total Non-current Assets") + ": </td><td class='bold'>"+
					ServletUtil.formatAmount(nonCurrentAssetsTotal,session.getCurrencyFormat())+
					"</td></tr>");	
			
		}
		
		// Total assets uses the net fixed and net intangible figures rather than the gross ones,
		// and it is written even when zero. For example, banks 1,000, receivables 500, net fixed
		// 7,500 and everything else zero give 9,000.
		double totalAssets = banksTotal+receivablesTotal+currentAssetsTotal+prepaymentsTotal+netFixedAssets+netIntangibleAssets+nonCurrentAssetsTotal;
		ServletUtil.appendHtml(body,	"<tr><td class=''>" + ServletUtil.translate(session, "Total ASSETS") + ": </td><td class='bold bold2'>"+
				ServletUtil.formatAmount(totalAssets,session.getCurrencyFormat())+
				"</td></tr>");		
		// Two spacer rows separate the asset section from the liabilities heading.
		ServletUtil.appendHtml(body,	"<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
		
		
		ServletUtil.appendHtml(body,	"<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
		ServletUtil.appendHtml(body,	"<tr><td colspan='2'>" + ServletUtil.translate(session, "LIABILITIES") + ": </td></tr>");
		
		ServletUtil.appendHtml(body,		"<tr><td class='in20' colspan='2'>" + ServletUtil.translate(session, "Current Liabilities") + ": </td></tr>");	
		QueryResult curLiabilitiesRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=8");
		double curLiabilitiesTotal = 0.00;
		while(curLiabilitiesRS.next()){
			double accountBalance = 0.0;
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+curLiabilitiesRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				curLiabilitiesTotal += accountBalance;
			}
			balanceRS.close();
			if(showAccounts && accountBalance != 0.0){
				ServletUtil.appendHtml(body,"<tr><td class='in60'>" +ServletUtil.escapeHtml(curLiabilitiesRS.getString("Name")+" - "+curLiabilitiesRS.getString("Code"))+"</td>"+
						"<td>"+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+"</td>"+
						"</tr>");				
			}
		}
		curLiabilitiesRS.close();
		if(curLiabilitiesTotal != 0.00){
			ServletUtil.appendHtml(body,"<tr><td class='in40'>" + ServletUtil.translate(session, "Total Current Liabilities") + ": </td><td class='bold'>"+
					ServletUtil.formatAmount(curLiabilitiesTotal,session.getCurrencyFormat())+
					"</td></tr>");	
			
		}
		
		
		ServletUtil.appendHtml(body,"<tr><td class='in20' colspan='2'>" + ServletUtil.translate(session, "Payables") + ": </td></tr>");	
		QueryResult payablesRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=7");
		double payablesTotal = 0.00;
		while(payablesRS.next()){
			double accountBalance = 0.0;
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+payablesRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				payablesTotal += accountBalance;
			}
			balanceRS.close();
			if(showAccounts && accountBalance != 0.0){
				ServletUtil.appendHtml(body,"<tr><td class='in60'>" +ServletUtil.escapeHtml(payablesRS.getString("Name")+" - "+payablesRS.getString("Code"))+"</td>"+
						"<td>"+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+"</td>"+
						"</tr>");				
			}
		}
		payablesRS.close();
		if(payablesTotal != 0.00){
			ServletUtil.appendHtml(body,"<tr><td class='in40'>" + ServletUtil.translate(session, "Total Payables") + ": </td><td class='bold'>"+
					ServletUtil.formatAmount(payablesTotal,session.getCurrencyFormat())+
					"</td></tr>");	
			
		}
		
		
		ServletUtil.appendHtml(body,"<tr><td class='in20' colspan='2'>" + ServletUtil.translate(session, "Non-current Liabilities") + ": </td></tr>");	
		QueryResult nonCurLiabilitiesRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=9");
		double nonCurLiabilitiesTotal = 0.00;
		while(nonCurLiabilitiesRS.next()){
			double accountBalance = 0.0;
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+nonCurLiabilitiesRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				nonCurLiabilitiesTotal += accountBalance;
			}
			balanceRS.close();
			if(showAccounts && accountBalance != 0.0){
				ServletUtil.appendHtml(body,"<tr><td class='in60'>" +ServletUtil.escapeHtml(nonCurLiabilitiesRS.getString("Name")+" - "+nonCurLiabilitiesRS.getString("Code"))+"</td>"+
						"<td>"+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+"</td>"+
						"</tr>");				
			}
		}
		nonCurLiabilitiesRS.close();
		if(nonCurLiabilitiesTotal != 0.00){
			ServletUtil.appendHtml(body,"<tr><td class='in40'>" + ServletUtil.translate(session, "Total Non-current Liabilities") + ": </td><td class='bold'>"+
					ServletUtil.formatAmount(nonCurLiabilitiesTotal,session.getCurrencyFormat())+
					"</td></tr>");	
			
		}

		// Liability groups have no deductions, so their totals are simply added. The total row is
		// always written.
		double totalLiabilities = curLiabilitiesTotal+payablesTotal+nonCurLiabilitiesTotal;
		ServletUtil.appendHtml(body,	"<tr><td class=''>" + ServletUtil.translate(session, "Total LIABILITIES") + ": </td><td class='bold bold2'>"+
				ServletUtil.formatAmount(totalLiabilities,session.getCurrencyFormat())+
				"</td></tr>");		
		
		ServletUtil.appendHtml(body,	"<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
		ServletUtil.appendHtml(body,	"<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
		ServletUtil.appendHtml(body,	"<tr><td colspan='2'>" + ServletUtil.translate(session, "EQUITY") + ": </td></tr>");
		
		// accounts of Type Equity
		QueryResult equitiesRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=12");
		// Equity-type accounts get no sub-heading and no subtotal row; their sum only feeds
		// totalEquity. Their account rows use in40 rather than in60.
		double equityTotal = 0.00;
		while(equitiesRS.next()){
			double accountBalance = 0.0;
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+equitiesRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				equityTotal += accountBalance;
			}
			balanceRS.close();
			if(showAccounts && accountBalance != 0.0){
				ServletUtil.appendHtml(body,"<tr><td class='in40'>" +ServletUtil.escapeHtml(equitiesRS.getString("Name")+" - "+equitiesRS.getString("Code"))+"</td>"+
						"<td>"+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+"</td>"+
						"</tr>");				
			}
		}

		equitiesRS.close();
		// reserve's and retained earnings
		QueryResult reserveRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where (`AccountType`=16 OR `AccountType`=23)");
		// Both account types are pooled into a single reserve total.
		double reserveTotal = 0.00;
		while(reserveRS.next()){
			double accountBalance = 0.0;
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+reserveRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				reserveTotal += accountBalance;
			}
			balanceRS.close();
			if(showAccounts && accountBalance != 0.0){
				ServletUtil.appendHtml(body,"<tr><td class='in40'>" +ServletUtil.escapeHtml(reserveRS.getString("Name")+" - "+reserveRS.getString("Code"))+"</td>"+
						"<td>"+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+"</td>"+
						"</tr>");				
			}
		}
		
		reserveRS.close();
		// Dividens and Drawings
		QueryResult drawingRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where (`AccountType`=19 OR `AccountType`=22)");
		// Both types are pooled, shown in parentheses and later subtracted from reserves.
		double drawingTotal = 0.00;
		while(drawingRS.next()){
			double accountBalance = 0.0;
			QueryResult balanceRS = db.query("select  `Balance` from `account_bal` where `AccountID`= "+drawingRS.getString("ID")+" and `Date`<='"+dateStop+"' order by `Date` desc limit 1");
			if(balanceRS.getRowCount() > 0) {
				balanceRS.next();
				accountBalance = balanceRS.getDouble("Balance");
				drawingTotal += accountBalance;
			}
			balanceRS.close();
			if(showAccounts && accountBalance != 0.0){
				ServletUtil.appendHtml(body,"<tr><td class='in40'>" +ServletUtil.escapeHtml(drawingRS.getString("Name")+" - "+drawingRS.getString("Code"))+"</td>"+
						"<td class='in40'>("+ServletUtil.formatAmount(accountBalance,session.getCurrencyFormat())+")</td>"+
						"</tr>");				
			}
		}
		
		// For example, reserves of 3,000 and drawings of 800 give netReserves of 2,200.
		double netReserves = reserveTotal-drawingTotal;

		// Now add income statement for the period.
		double periodNetIncome = writeProfitAndLossSummary(null,db, session, dateStart, dateStop,false);
		// Net income comes from writeProfitAndLossSummary over dateStart to dateStop, called with
		// a null builder, and only its returned figure is used here. Its row appears only when
		// ShowAccounts is set and the result is non-zero.
		if(showAccounts && periodNetIncome !=0.00)
			ServletUtil.appendHtml(body,	"<tr><td class='in40'>" +ServletUtil.translate(session,"Period's Earnings/Net-Income")+"</td><td>"+
					ServletUtil.formatAmount(periodNetIncome,session.getCurrencyFormat())+
					"</td></tr>");		
	
		// Equity is plain equity plus net reserves plus the period's income. For example, 5,000 +
		// 2,200 + 1,800 = 9,000.
		double totalEquity = equityTotal+netReserves+periodNetIncome;
	
		ServletUtil.appendHtml(body,	"<tr><td class=''>" + ServletUtil.translate(session, "Total EQUITY") + ": </td><td class='bold bold2'>"+
				ServletUtil.formatAmount(totalEquity,session.getCurrencyFormat())+
				"</td></tr>");		

		ServletUtil.appendHtml(body,	"<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
		// The two totals are added and shown. No check against totalAssets is made, so any
		// difference is left for the reader to see.
		ServletUtil.appendHtml(body,"<tr><td class=''>" + ServletUtil.translate(session, "Total LIABILITIES and EQUITY") + ": </td><td class='bold bold2'>"+
				ServletUtil.formatAmount(totalLiabilities+totalEquity,session.getCurrencyFormat())+
				"</td></tr>");		
		
		// These tags close the div and table opened at the top, leaving body balanced for the
		// compare view's column wrappers.
		ServletUtil.appendHtml(body,"</tbody></table></div>");
		drawingRS.close();
	}

	@Override
	public String getServletInfo(){
	    // The compare subclass overrides this name and uses its own when logging SQL errors.
	    return "Account_BalanceSheet";
	}
}
