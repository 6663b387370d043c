/*
 * Keeps a double-entry ledger in SQL tables and renders accounting HTML from it. Journal headers
 * live in account_journal, their debit and credit lines in account_entries, and a dated running
 * balance per account in account_bal. Posting goes through createJournalEntry or
 * createSplitJournalEntry, which resolve accounts from account_mapping and the request and then
 * call addJournalEntry for each line. updateJournalAmount and deleteJournalBySource undo and redo
 * the same balance shifts, so every writer must keep one rule: a Mode 0 line lowers each balance
 * row from its value date onward, and any other mode raises them. Reports read that series back:
 * the profit and loss table caches its net figure in account_netincome, and buildPeriodDates fills
 * session.periodDates for writePeriodHeader.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

/**
 * Every member is static and takes the connection and session as arguments; state survives between
 * calls only in the session's periodDates and in the database.
 */
public class AccountingUtil extends ApplicationServlet {

	/**
	 * Loads the period list at most once per session: a non-null periodDates, even an empty one,
	 * stops any further attempt.
	 */
	public static void ensurePeriodLoaded(DbConnection dbc, UserSession session){
		if (session.periodDates == null) {
			try{
				loadAccountingPeriod(dbc, session);
			}catch (Exception e){
				// A malformed setting or a failed query leaves an empty list, so writePeriodHeader
				// falls back to its plain label row instead of a date picker.
				session.periodDates = new ArrayList<String>();
			}
		}
	}


	/**
	 * Wraps a SQL date expression in LAST_DAY when the period ends on a month's last day. Without
	 * it, date_add from a 30th stays on the 30th even in a 31-day month. For example, "x" with
	 * last=true gives "LAST_DAY(x)".
	 */
	public static String wrapLastDay(String string, boolean last){
		if (last){
			return "LAST_DAY("+string+")";
		}
		return string;

	}

	/**
	 * Makes text fit a single-quoted SQL literal by doubling backslashes and then single quotes,
	 * so it's becomes it''s; a null argument becomes the four letters null through String.valueOf.
	 */
	private static String sqlText(String value){
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}
	/**
	 * Any exception from reading or parsing the setting reaches the caller; ensurePeriodLoaded is
	 * the caller that catches it.
	 */
	public static void loadAccountingPeriod(DbConnection dbc, UserSession session){

		//DEFINE ACCOUNTING PERIOD
		buildPeriodDates(dbc, session, session.getSetting("AccountingPeriodEnds"));
	}

	/**
	 * pps holds three dash-separated integers: a period kind, a month and a day. Kind 2000 yields
	 * only today. Kind 2001 steps one month at a time from the current month's end date. Kinds
	 * 2002, 2003 and 2004 step 3 months, 6 months and one year from this year's configured month
	 * and day. The result replaces session.periodDates, newest first.
	 */
	public static void buildPeriodDates(DbConnection dbc, UserSession session, String pps){
		// pps must have at least three fields; a shorter value fails at the index reads below.
		String[] ppsArray = pps.split("-");
		int perP = ApplicationHelper.toInt(ppsArray[0]);
		int month = ApplicationHelper.toInt(ppsArray[1]);
		int day = ApplicationHelper.toInt(ppsArray[2]);

		// theLastDay is set only for month-end settings and decides whether the offset dates are
		// wrapped in LAST_DAY.
		boolean theLastDay = false;

		// A day of 30 or more, or 28 or more in February, is treated as a month end: day is pushed
		// to 31 and later steps go through LAST_DAY. For example, month 04 with day 30 becomes day
		// 31, and the query then settles April 31 on April 30.
		if (day >= 30 || (month == 2 && day >= 28)) { 
			day = 31;
			theLastDay = true;
		}


		// Data pairs the current year with the configured month and is the period end for the
		// 2002–2004 kinds. Data2 pairs the current year with the current month and is used only
		// for kind 2001. The month text from the setting is spliced in exactly as written.
		String sql1 = "select " +
				" CURDATE() as `Today`," +
				"ifnull( date(concat(YEAR(CURDATE()),'-" + ppsArray[1] + "-" + day + "')) " +
				",ifnull(" +
				"date(concat(YEAR(CURDATE()),'" +
				"-" + ppsArray[1] + "-" + (day - 1) + "'))" +
				",ifnull(" +
				"date(concat(YEAR(CURDATE()),'" +
				"-" + ppsArray[1] + "-" + (day - 2) + "'))" +
				",date(concat(YEAR(CURDATE()),'" +
				"-" + ppsArray[1] + "-" + (day - 3) + "'))" +
				")" +
				")" +
				") as `Data`" +
				",ifnull(" +
				" date(concat(YEAR(CURDATE()),'-',MONTH(CURDATE()),'-" + day + "'))" +
				",ifnull(" +
				"date(concat(YEAR(CURDATE()),'-',MONTH(CURDATE()),'-" + (day - 1) + "'))" +
				",ifnull(" +
				"date(concat(YEAR(CURDATE()),'-',MONTH(CURDATE()),'-" + (day - 2) + "'))" +
				",date(concat(YEAR(CURDATE()),'-',MONTH(CURDATE()),'-" + (day - 3) + "'))" +
				")" +
				")" +
				") as `Data2`";
		// PERIOD END IN THE CURRENT YEAR AND IN THE CURRENT MONTH, A DAY THAT DOES NOT EXIST FALLS BACK UP TO THREE DAYS EARLIER

		String sql = sql1;

		QueryResult result = dbc.query(sql1);
		// A SELECT with no FROM clause yields exactly one row, and next() moves onto it.
		result.next();
		String periodEnd = result.getString("Data");
		String monthPeriodEnd = result.getString("Data2");
		// nd is the database's current date and serves below as "today", so comparisons follow the
		// database clock rather than the JVM's.
		String nd = result.getString("Today");

		switch (perP){
		case 2000:
			break;
		// Monthly stepping measures from this month's end date instead of this year's configured
		// month.
		case 2001:
			periodEnd = monthPeriodEnd;
			// min1–min5 are the five earlier period ends and add1–add4 the four later ones, each
			// produced by date_add from periodEnd and wrapped in LAST_DAY for month-end settings.
			sql = " select  " +

					wrapLastDay("date_add('" + periodEnd + "',interval -1 month)",theLastDay)+" as `min1`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval -2 month)",theLastDay)+" as `min2`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval -3 month)",theLastDay)+" as `min3`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval -4 month)",theLastDay)+" as `min4`,"+ 
					wrapLastDay("date_add('" + periodEnd + "',interval -5 month)",theLastDay)+" as `min5`,"+

					wrapLastDay("date_add('" + periodEnd + "',interval 1 month)",theLastDay)+" as `add1`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval 2 month)",theLastDay)+" as `add2`,"+ 
					wrapLastDay("date_add('" + periodEnd + "',interval 3 month)",theLastDay)+" as `add3`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval 4 month)",theLastDay)+" as `add4`";

			break;
		case 2002:
			// Same layout with 3-month steps, so min5 lies 15 months before periodEnd and add4
			// lies 12 months after it.
			sql = " select  " +
					wrapLastDay("date_add('" + periodEnd + "',interval -3 month)",theLastDay)+" as `min1`,"+ 
					wrapLastDay("date_add('" + periodEnd + "',interval -6 month)",theLastDay)+" as `min2`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval -9 month)",theLastDay)+" as `min3`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval -12 month)",theLastDay)+" as `min4`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval -15 month)",theLastDay)+" as `min5`,"+

					wrapLastDay("date_add('" + periodEnd + "',interval 3 month)",theLastDay)+" as `add1`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval 6 month)",theLastDay)+" as `add2`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval 9 month)",theLastDay)+" as `add3`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval 12 month)",theLastDay)+" as `add4`";

			break;
		case 2003:
			// Same layout with 6-month steps: min5 lies 30 months back and add4 lies 24 months
			// ahead.
			sql = " select  " +
					wrapLastDay("date_add('" + periodEnd + "',interval -6 month)",theLastDay)+" as `min1`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval -12 month)",theLastDay)+" as `min2`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval -18 month)",theLastDay)+" as `min3`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval -24 month)",theLastDay)+" as `min4`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval -30 month)",theLastDay)+" as `min5`,"+

					wrapLastDay("date_add('" + periodEnd + "',interval 6 month)",theLastDay)+" as `add1`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval 12 month)",theLastDay)+" as `add2`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval 18 month)",theLastDay)+" as `add3`,"+
					wrapLastDay("date_add('" + periodEnd + "',interval 24 month)",theLastDay)+" as `add4`";

			break;
		case 2004:
			// Yearly steps use plain date_add without LAST_DAY; date_add clamps a day past the
			// target month's end, so February 29 moves to February 28 in a non-leap year.
			sql = " select  " +
					"date_add('" + periodEnd + "',interval -1 year) as `min1`," +
					"date_add('" + periodEnd + "',interval -2 year) as `min2`," +
					"date_add('" + periodEnd + "',interval -3 year) as `min3`," +
					"date_add('" + periodEnd + "',interval -4 year) as `min4`," +
					"date_add('" + periodEnd + "',interval -5 year) as `min5`," +
					"date_add('" + periodEnd + "',interval 1 year) as `add1`," +
					"date_add('" + periodEnd + "',interval 2 year) as `add2`," +
					"date_add('" + periodEnd + "',interval 3 year) as `add3`," +
					"date_add('" + periodEnd + "',interval 4 year) as `add4`";

			break;
		}

		// Starts a new list; every branch below adds dates newest first.
		session.periodDates = new ArrayList<String>();
		// Kind 2000 needs no offsets, so the second query is skipped and the single "today" entry
		// makes writePeriodHeader show no period choice.
		if (perP == 2000){
			session.periodDates.add(nd);
		}else{
			QueryResult stD = dbc.query(sql);
			stD.next();
			// The list head is the newest candidate not after today, followed by every older one
			// down to min5. When periodEnd is not after today, the list has six entries: periodEnd
			// and min1–min5.
			if (DateUtils.isNotAfter(periodEnd,nd)) {
				session.periodDates.add(periodEnd);
				session.periodDates.add(stD.getString("min1"));
				session.periodDates.add(stD.getString("min2"));
				session.periodDates.add(stD.getString("min3"));
				session.periodDates.add(stD.getString("min4"));
				session.periodDates.add(stD.getString("min5"));
			} else {
				// If periodEnd is after today, add1, add2 and add3 are tested in that order, and
				// the first one not after today heads the list.
				if (DateUtils.isNotAfter(stD.getString("add1"),nd)) {
					session.periodDates.add(stD.getString("add1"));
					session.periodDates.add(periodEnd);
					session.periodDates.add(stD.getString("min1"));
					session.periodDates.add(stD.getString("min2"));
					session.periodDates.add(stD.getString("min3"));
					session.periodDates.add(stD.getString("min4"));
					session.periodDates.add(stD.getString("min5"));
				} else {
					if (DateUtils.isNotAfter(stD.getString("add2"),nd)) {
						session.periodDates.add(stD.getString("add2"));
						session.periodDates.add(stD.getString("add1"));
						session.periodDates.add(periodEnd);
						session.periodDates.add(stD.getString("min1"));
						session.periodDates.add(stD.getString("min2"));
						session.periodDates.add(stD.getString("min3"));
						session.periodDates.add(stD.getString("min4"));
						session.periodDates.add(stD.getString("min5"));
					} else {
						if (DateUtils.isNotAfter(stD.getString("add3"),nd)) {
							session.periodDates.add(stD.getString("add3"));
							session.periodDates.add(stD.getString("add2"));
							session.periodDates.add(stD.getString("add1"));
							session.periodDates.add(periodEnd);
							session.periodDates.add(stD.getString("min1"));
							session.periodDates.add(stD.getString("min2"));
							session.periodDates.add(stD.getString("min3"));
							session.periodDates.add(stD.getString("min4"));
							session.periodDates.add(stD.getString("min5"));
						} else {
							// Reached when periodEnd and add1–add3 are all after today; add4 then
							// heads a ten-entry list.
							session.periodDates.add(stD.getString("add4"));
							session.periodDates.add(stD.getString("add3"));
							session.periodDates.add(stD.getString("add2"));
							session.periodDates.add(stD.getString("add1"));
							session.periodDates.add(periodEnd);
							session.periodDates.add(stD.getString("min1"));
							session.periodDates.add(stD.getString("min2"));
							session.periodDates.add(stD.getString("min3"));
							session.periodDates.add(stD.getString("min4"));
							session.periodDates.add(stD.getString("min5"));
						}
					}
				}
			}
		}

	}

	/**
	 * Returns the net income cached in account_netincome for this exact pair of dates. On a miss,
	 * it computes the profit and loss figures without HTML output, which stores the row, and then
	 * calls itself again to read that row.
	 */
	public static double getNetIncome(DbConnection dbc, UserSession session, String previousValueDate, String selectedValueDate){
		// The two dates form the cache key; previousValueDate plays no other part in the figures,
		// which read balances only up to selectedValueDate.
		QueryResult result = dbc.query("select * from `account_netincome` where `startDate`='"+sqlText(previousValueDate)+"' and `Date`='"+sqlText(selectedValueDate)+"'");
		if (result.next()){
			return result.getDouble("Balance");
		}else{
			// A null builder makes writeProfitAndLossTable use a throwaway one. showAll=false
			// skips per-account rows, and it is the analyticsMode=false argument that makes the
			// table write the cache row.
			writeProfitAndLossSummary(null,dbc,session,previousValueDate, selectedValueDate, false);
			return getNetIncome(dbc, session,previousValueDate, selectedValueDate);
		}
		
	}
	
	/**
	 * Non-analytics variant; besides returning net income, it writes that figure to
	 * account_netincome.
	 */
	public static double writeProfitAndLossSummary(StringBuilder sb,DbConnection dbc, UserSession session, String previousValueDate, String selectedValueDate, boolean showAll){
		return writeProfitAndLossTable(sb, dbc,session,previousValueDate,selectedValueDate,showAll,false);
	}

	/**
	 * Renders the profit and loss table into sb and returns net income, built in stages. Revenues
	 * minus cost of revenues gives gross profit; minus operational expenses gives operating
	 * income; plus other income and minus other expenses gives profit before tax; minus tax gives
	 * net income. For example, 1000 revenue, 400 cost, 150 operational, 50 other income, 20 other
	 * expenses and 80 tax give 600, 450, 480 and finally 400.
	 */
	@SneakyThrows
	public static double writeProfitAndLossTable(StringBuilder sb,DbConnection dbc, UserSession session, String previousValueDate, String selectedValueDate, boolean showAll, boolean analyticsMode){
		if (sb == null) sb = new StringBuilder(); // callers that only need the figure pass no buffer
		// temp holds each section's total in turn, and netIncome is the running figure shown at
		// each subtotal row.
		double temp = 0; 
		double netIncome = 0;

		ApplicationHelper.appendHtml(sb, "<div "+" class=\"scrolldiv table-responsive\""+">"+
				""+
				"<table class=\"advtablesorter1 table table-condensed table-striped table-hover\""+
				" >"+
				"<tbody>");
		// FOR REVENUES
		ApplicationHelper.appendHtml(sb, "<tr><td colspan='2'>"+ApplicationHelper.translate(session,"REVENUES")+": "+"</td></tr>");

		// Each section passes a comma-separated list of AccountType codes, which
		// sumAccountTypeBalances drops into an SQL IN list.
		temp = sumAccountTypeBalances(sb,dbc,session,previousValueDate,selectedValueDate, showAll, analyticsMode,"14");

		// A section total row appears only when the total is non-zero, or always in analytics
		// mode; the section heading above it is written either way.
		if (temp != 0 || analyticsMode) {
			ApplicationHelper.appendHtml(sb, "<tr><td class='in20'>"+ApplicationHelper.translate(session,"Total Revenues")+": "+"</td><td class='bold'>"+ApplicationHelper.formatMoney(temp,session.getNumberFormat())+"</td></tr>");
		}

		netIncome += temp;
		// FOR COST OF REVENUE

		ApplicationHelper.appendHtml(sb, "<tr><td colspan='2'>"+ApplicationHelper.translate(session,"COST OF REVENUES")+": "+"</td></tr>");

		temp = sumAccountTypeBalances(sb,dbc,session,previousValueDate,selectedValueDate, showAll, analyticsMode,"10");

		if (temp != 0 || analyticsMode){
			ApplicationHelper.appendHtml(sb, "<tr><td class='in20'>"+ApplicationHelper.translate(session,"Total Cost of Revenue")+": "+"</td><td class='bold'>"+ApplicationHelper.formatMoney(temp,session.getNumberFormat())+"</td></tr>");
		}
		
		// Signs come from the section, not from the data: every section's balances are summed as
		// stored, then added or subtracted here and below.
		netIncome -= temp;

		// GROSS PROFIT CALCULATION

		ApplicationHelper.appendHtml(sb, "<tr><td>"+ApplicationHelper.translate(session,"GROSS PROFIT")+": "+"</td><td class='bold'>"+ApplicationHelper.formatMoney(netIncome,session.getNumberFormat())+"</td></tr>"); // netIncome stands as gross profit for now
		ApplicationHelper.appendHtml(sb, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");

		// FOR OPERATIONAL EXPENSES

		ApplicationHelper.appendHtml(sb, "<tr><td colspan='2'>"+ApplicationHelper.translate(session,"OPERATIONAL EXPENSES")+": "+"</td></tr>");
		
		// Three account types are pooled into the single operational expenses total.
		temp = sumAccountTypeBalances(sb,dbc,session,previousValueDate,selectedValueDate, showAll, analyticsMode,"11,20,21");


		if (temp != 0 || analyticsMode){
			ApplicationHelper.appendHtml(sb, "<tr><td class='in20'>"+ApplicationHelper.translate(session,"Total Operational Expenses")+": "+"</td><td class='bold'>"+ApplicationHelper.formatMoney(temp,session.getNumberFormat())+"</td></tr>");
		}
		netIncome -= temp;
		ApplicationHelper.appendHtml(sb, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");

		// OPERATING INCOME CALCULATION

		ApplicationHelper.appendHtml(sb, "<tr><td>"+ApplicationHelper.translate(session,"OPERATING INCOME")+": "+"</td><td class='bold'>"+ApplicationHelper.formatMoney(netIncome,session.getNumberFormat())+"</td></tr>"); 
		ApplicationHelper.appendHtml(sb, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");

		// FOR OTHER INCOMES/REVENUES
		ApplicationHelper.appendHtml(sb, "<tr><td colspan='2'>"+ApplicationHelper.translate(session,"OTHER INCOMES/REVENUE")+": "+"</td></tr>");

		temp = sumAccountTypeBalances(sb,dbc,session,previousValueDate,selectedValueDate, showAll, analyticsMode,"13");

		if (temp != 0 || analyticsMode){
			ApplicationHelper.appendHtml(sb, "<tr><td class='in20'>"+ApplicationHelper.translate(session,"Total of other Income/Revenues")+": "+"</td><td class='bold'>"+ApplicationHelper.formatMoney(temp,session.getNumberFormat())+"</td></tr>");
		}
		// Other income is the only section after gross profit that raises the running figure.
		netIncome += temp;

		// FOR OTHER EXPENSES

		ApplicationHelper.appendHtml(sb, "<tr><td colspan='2'>"+ApplicationHelper.translate(session,"OTHER EXPENSES")+": "+"</td></tr>");
		
		temp = sumAccountTypeBalances(sb,dbc,session,previousValueDate,selectedValueDate, showAll, analyticsMode,"17");


		if (temp != 0 || analyticsMode){
			ApplicationHelper.appendHtml(sb, "<tr><td class='in20'>"+ApplicationHelper.translate(session,"Total of other Expenses")+": "+"</td><td class='bold'>"+ApplicationHelper.formatMoney(temp,session.getNumberFormat())+"</td></tr>");
		}

		netIncome -= temp;
		ApplicationHelper.appendHtml(sb, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");

		// PROFIT BEFORE TAX CALCULATION

		ApplicationHelper.appendHtml(sb, "<tr><td>"+ApplicationHelper.translate(session,"PROFIT BEFORE TAX")+": "+"</td><td class='bold'>"+ApplicationHelper.formatMoney(netIncome,session.getNumberFormat())+"</td></tr>"); // netIncome stands as profit before tax for now
		ApplicationHelper.appendHtml(sb, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");

		// FOR TAX EXPENSES

		ApplicationHelper.appendHtml(sb, "<tr><td colspan='2'>"+ApplicationHelper.translate(session,"TAX EXPENSES")+": "+"</td></tr>");

		temp = sumAccountTypeBalances(sb,dbc,session,previousValueDate,selectedValueDate, showAll, analyticsMode,"18");

		if (temp != 0 || analyticsMode){
			ApplicationHelper.appendHtml(sb, "<tr><td class='in20'>"+ApplicationHelper.translate(session,"Total of Tax Expenses")+": "+"</td><td class='bold'>"+ApplicationHelper.formatMoney(temp,session.getNumberFormat())+"</td></tr>");
		}

		ApplicationHelper.appendHtml(sb, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
		netIncome -= temp;

		// NET PROFIT/INCOME CALCULATION

		ApplicationHelper.appendHtml(sb, "<tr><td>"+ApplicationHelper.translate(session,"NET INCOME/PROFIT")+": "+"</td><td class='bold'>"+ApplicationHelper.formatMoney(netIncome,session.getNumberFormat())+"</td></tr>"); // netIncome stands as net income for now
		// Analytics figures add closing-entry changes on top of balances, so only the plain figure
		// goes into the cache that getNetIncome reads.
		if (!analyticsMode){
			dbc.execute("replace into `account_netincome` set `startDate`='"+sqlText(previousValueDate)+"',`Date`='"+sqlText(selectedValueDate)+"', `Balance`="+netIncome+"");
		}

		ApplicationHelper.appendHtml(sb, "</tbody>" +
				"</table>"+
				"</div>"); // End of div scrolldiv
		
		return netIncome;
	}


	/**
	 * Sums over every account whose AccountType is in accountTypes, for example "11,20,21".
	 * Accounts with no balance row on or before selectedValueDate add nothing. With showAll, an
	 * account gets its own HTML row when its figure is non-zero, and every account gets one in
	 * analytics mode.
	 */
	public static double sumAccountTypeBalances(StringBuilder sb,DbConnection dbc, UserSession session, String previousValueDate, String selectedValueDate, boolean showAll, boolean analyticsMode, String accountTypes){
		//FUNCTION SUMS THE LATEST BALANCE UP TO selectedValueDate OF EVERY ACCOUNT OF THE GIVEN TYPES
		String sql = "";
		double returned = 0;
		double temp = 0;
		String sql2 = "SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType` in ("+accountTypes+")"; 
		QueryResult a_acc_rs2 = dbc.query(sql2);
		while (a_acc_rs2.next()) {
			// Reset for each account, so an account without a balance row shows and adds zero
			// instead of the previous account's figure.
			temp = 0;
			sql = "select  `Balance` from `account_bal` where `AccountID`= "+a_acc_rs2.getString("ID")+" and `Date`<='"+sqlText(selectedValueDate)+"' order by `Date` desc limit 1";
			QueryResult a_acc_rs = dbc.query(sql);
			if (a_acc_rs.next()){
				temp = a_acc_rs.getDouble("Balance"); // latest balance on or before selectedValueDate

				if (analyticsMode){
					// Analytics mode adds the net of this account's closing-entry lines dated
					// exactly on selectedValueDate.
					temp += sumJournalChanges(dbc,selectedValueDate,a_acc_rs2.getInt("ID"));
				}
				
				returned += temp;
			}
			a_acc_rs.close();
			

			// sb must be non-null whenever showAll is true; writeProfitAndLossTable ensures this
			// by replacing a null builder.
			if ( showAll &&  (temp != 0 || analyticsMode))
			{
				ApplicationHelper.appendHtml(sb, 
						"<tr>"+
						"<td class='in20'>"+ApplicationHelper.escapeHtml(a_acc_rs2.getString("Name")+
						" - "+a_acc_rs2.getString("Code"))+"</td>"+
						"<td>"+ApplicationHelper.formatMoney(temp,session.getNumberFormat())+"</td>"+
						"</tr>");
			}
		}

		a_acc_rs2.close();
		return returned;
	}
	
	/**
	 * For each journal flagged ClosingEntry=1 on selectedValueDate, reads this account's first
	 * line in that journal and adds it, with Mode 1 lines negated. For example, a Mode 1 line of
	 * 200 and a Mode 0 line of 50 in two such journals give -150.
	 */
	public static double sumJournalChanges(DbConnection dbc,String selectedValueDate, int AccountID){
		//FUNCTION SUMS THE CHANGES OF AN ACCOUNT FROM CLOSING ENTRIES ON selectedValueDate
		String sql = "";
		double returned = 0;
		double temp = 0;
		QueryResult a_acc_rs2 = dbc.query("select `ID` from `account_journal` where `ValueDate`='"+sqlText(selectedValueDate)+"' and `ClosingEntry`=1");
		while (a_acc_rs2.next()) {
			temp = 0;
			// Here Mode 1 counts as negative, the opposite of mode 0 in computeAccountBalances,
			// which negates Mode 0 lines.
			sql = "SELECT IF(`Mode` = 1, -1*`Amount`,`Amount`) as `Change`  FROM `account_entries` where `JournalID`="+a_acc_rs2.getString("ID")+" and `AccountID`="+AccountID;
			QueryResult a_acc_rs = dbc.query(sql);
			if (a_acc_rs.next()){

				temp = a_acc_rs.getDouble("Change"); 
				returned += temp;
			}
			a_acc_rs.close();
		}
		a_acc_rs2.close();
		return returned;
	}


	/**
	 * Returns {change, opening, closing} for all accounts of one AccountType. Opening sums each
	 * account's latest balance dated strictly before openDate. Change sums the lines of journals
	 * whose ValueDate lies between openDate and closeDate inclusive. Closing is opening plus
	 * change. For example, an opening of 500 with changes of 100 and -30 gives {70, 500, 570}.
	 */
	public static double[] computeAccountBalances(int modeToCompute, DbConnection dbc, int accountType, String openDate, String closeDate){
		// MODE -1 - ENTRIES WITH MODE 0, 0 - SIGNED CHANGE, 1 - ENTRIES WITH MODE 1, 2 - ALL ENTRIES
		double balanceOpen=0;
		double balanceClose=0;
		double TotalAmount=0;

		// The journal list is loaded once and rescanned for every account, which is why its cursor
		// is rewound with beforeFirst before each pass.
		QueryResult a_acc_rs2 = dbc.query("select `ID` from `account_journal` where `ValueDate` between '"+sqlText(openDate)+"' and '"+sqlText(closeDate)+"'");
		QueryResult a_acc_rs3 = dbc.query("SELECT `ID` FROM `accounts` where `AccountType`="+accountType);
		String sql = "";
		while (a_acc_rs3.next()) {
			// The filter is strictly before openDate because a balance row dated on openDate
			// already includes that day's postings, which the change total counts; using <= would
			// count them twice.
			sql = "select  `Balance` from `account_bal` where `AccountID`= "+a_acc_rs3.getString("ID")+" and `Date`<'"+sqlText(openDate)+"' order by `Date` desc limit 1";
			QueryResult a_acc_rs = dbc.query(sql);
			if (a_acc_rs.next()){
				balanceOpen += a_acc_rs.getDouble("Balance");
				a_acc_rs.close();
			}

			a_acc_rs2.beforeFirst();
			while (a_acc_rs2.next()){
				switch (modeToCompute){
				case -1:
					sql = "SELECT `Amount` as `Change`  FROM `account_entries` where `Mode` = 0 and `JournalID`="+a_acc_rs2.getString("ID")+" and `AccountID`="+a_acc_rs3.getString("ID");
					break;
				case 0:
					// Mode 0 lines count as negative and all others as positive.
					sql = "SELECT IF(`Mode` = 0, -1*`Amount`,`Amount`) as `Change`  FROM `account_entries` where `JournalID`="+a_acc_rs2.getString("ID")+" and `AccountID`="+a_acc_rs3.getString("ID");
					break;
				case 1:
					sql = "SELECT `Amount` as `Change`  FROM `account_entries` where `Mode` = 1 and `JournalID`="+a_acc_rs2.getString("ID")+" and `AccountID`="+a_acc_rs3.getString("ID");
					break;
				case 2:
					sql = "SELECT `Amount` as `Change`  FROM `account_entries` where  `JournalID`="+a_acc_rs2.getString("ID")+" and `AccountID`="+a_acc_rs3.getString("ID");
					break;

				}
				a_acc_rs = dbc.query(sql);
				// Only the first matching line per journal and account is read, so a journal with
				// two lines on the same account contributes just one of them.
				if (a_acc_rs.next()){
					TotalAmount += a_acc_rs.getDouble("Change");
				}
				a_acc_rs.close();
			}
		}
		a_acc_rs3.close();
		a_acc_rs2.close();
		// Closing is derived rather than read, so it matches the latest balance row only if every
		// counted line moved the balance in the same direction as its sign here.
		balanceClose = balanceOpen+TotalAmount;
		return new double[]{TotalAmount,balanceOpen,balanceClose};

	}
	
	/**
	 * Same {change, opening, closing} result as computeAccountBalances, but for one account id, so
	 * the journal list is read in a single pass without rewinding.
	 */
	public static double[] computeSingleAccountBalances(int modeToCompute, DbConnection dbc, int accountID, String openDate, String closeDate){
		// MODE -1 - ENTRIES WITH MODE 0, 0 - SIGNED CHANGE, 1 - ENTRIES WITH MODE 1, 2 - ALL ENTRIES
		double balanceOpen=0;
		double balanceClose=0;
		double TotalAmount=0;


		String sql = "";
		
		// Opening uses the same strictly-before rule as computeAccountBalances, so postings dated
		// on openDate fall into the change total.
		sql = "select  `Balance` from `account_bal` where `AccountID`= "+accountID+" and `Date`<'"+sqlText(openDate)+"' order by `Date` desc limit 1";
		QueryResult a_acc_rs = dbc.query(sql);
		if (a_acc_rs.next()){
			balanceOpen += a_acc_rs.getDouble("Balance");
			a_acc_rs.close();
		}
		
		sql = "select `ID` from `account_journal` where `ValueDate` between '"+sqlText(openDate)+"' and '"+sqlText(closeDate)+"'";
		QueryResult a_acc_rs2 = dbc.query(sql);

		while (a_acc_rs2.next()){
			switch (modeToCompute){
			case -1:
				sql = "SELECT `Amount` as `Change`  FROM `account_entries` where `Mode` = 0 and `JournalID`="+a_acc_rs2.getString("ID")+" and `AccountID`="+accountID;
				break;
			case 0:
				sql = "SELECT IF(`Mode` = 0, -1*`Amount`,`Amount`) as `Change`  FROM `account_entries` where `JournalID`="+a_acc_rs2.getString("ID")+" and `AccountID`="+accountID;
				break;
			case 1:
				sql = "SELECT `Amount` as `Change`  FROM `account_entries` where `Mode` = 1 and `JournalID`="+a_acc_rs2.getString("ID")+" and `AccountID`="+accountID;
				break;
			case 2:
				sql = "SELECT `Amount` as `Change`  FROM `account_entries` where `JournalID`="+a_acc_rs2.getString("ID")+" and `AccountID`="+accountID;
				break;

			}
			a_acc_rs = dbc.query(sql);
			if (a_acc_rs.next()){
				TotalAmount += a_acc_rs.getDouble("Change");
			}
			a_acc_rs.close();
		}
		
		a_acc_rs2.close();
		balanceClose = balanceOpen+TotalAmount;
		return new double[]{TotalAmount,balanceOpen,balanceClose};

	}
	

	/**
	 * Formats with the session's number format through formatMoney, the same way the profit and
	 * loss figures are formatted.
	 */
	public static String formatAmount(double amount, UserSession session){

		return ApplicationHelper.formatMoney(amount,session.getNumberFormat());
	}


	/**
	 * SourceID 0 skips the source lookup, so only the given JournalID is used; a JournalID of 0
	 * returns false.
	 */
	public static boolean deleteJournalById(DbConnection con, UserSession session, int JournalID){
		return deleteJournalBySource(con,session,JournalID,0,0);
	}

	/**
	 * Removes one journal and reverses its effect on account_bal. A non-zero JournalID wins;
	 * otherwise SourceID with JournalType finds the first matching journal. Returns false when no
	 * journal is found and true after deleting. Each line's amount is added back (Mode 0) or
	 * subtracted (other modes) on every balance row of its account dated on or after the journal's
	 * value date, which undoes addJournalEntry.
	 */
	@SneakyThrows
	public static boolean deleteJournalBySource(DbConnection con,UserSession session, int JournalID, int SourceID, int JournalType){
		// the source is only looked up when no JournalID is given
		String valueDate = "";
		// dbv stays true while the value date still has to be read by ID; the source lookup
		// already fetches it together with the ID.
		boolean dbv = true;
		if (JournalID == 0 && SourceID!=0){
			QueryResult a_acc_rs2 = con.query("select `ID`,`ValueDate` from `account_journal` where `SourceID`='"+SourceID+"' and `JournalType`="+JournalType+"");
			if (a_acc_rs2.next()){
				JournalID=a_acc_rs2.getInt("ID");
				valueDate=a_acc_rs2.getString("ValueDate");
				dbv=false;
			}
			a_acc_rs2.close();
		}
		// Reached with 0 when neither an ID nor a matching source journal was found.
		if (JournalID == 0 ) return false;
		if (dbv){
			QueryResult a_acc_rs2 = con.query("select `ValueDate` from `account_journal` where `ID`="+JournalID);
			if (a_acc_rs2.size()==0){
				a_acc_rs2.close();
				return false;
			} else{
				a_acc_rs2.next();
				valueDate=a_acc_rs2.getString("ValueDate");
			}
			a_acc_rs2.close();
		}

		QueryResult a_acc_rs = con.query("select * from `account_entries`  where `JournalID`="+JournalID);
		while(a_acc_rs.next()){
			int idacc = a_acc_rs.getInt("AccountID");
			int mod = a_acc_rs.getInt("Mode");
			double amount = a_acc_rs.getDouble("Amount");
			// Example: a Mode 0 line of 100 had lowered its account's balances by 100 from the
			// value date on, so this adds 100 to each of those rows.
			con.execute("update `account_bal` set `Balance`=`Balance` "+(mod==0?"+":"-")+" ("+amount+")   where  `AccountID`='"+idacc+"' and `Date`>='"+valueDate+"'");
		}
		a_acc_rs.close();
		// Balances are adjusted before the journal and its lines are deleted, because the lines
		// supply the accounts, modes and amounts to reverse.
		con.execute("delete from `account_journal` where `ID`="+JournalID);
		con.execute("delete from `account_entries` where `JournalID`="+JournalID);
		return true;
	}

	/**
	 * Changes the amount and value date of the journal found by SourceID and JournalType, and
	 * moves its balance effects with it. Returns false when AccrualAccounting is 0, when no
	 * journal matches, or when neither the amount nor the day changed; returns true after
	 * rewriting.
	 */
	@SneakyThrows
	public static boolean updateJournalAmount(DbConnection con, UserSession session, int SourceID, int JournalType, double newAmount, String newValueDate ){
		int JournalID = 0;
		String oldValueDate = "";
		double oldAmount=0;

		if (session.getIntSetting("AccrualAccounting")==0){
			return false;
		}

		// Only the first matching journal is used, and its TransactionAmount is taken as the
		// amount of every line.
		QueryResult a_acc_rs2 = con.query("select `ID`,`ValueDate`,`TransactionAmount` from `account_journal` where `SourceID`='"+SourceID+"' and `JournalType`="+JournalType+"");
		if (a_acc_rs2.next()){
			JournalID=a_acc_rs2.getInt("ID");
			oldValueDate=a_acc_rs2.getString("ValueDate");
			oldAmount=a_acc_rs2.getDouble("TransactionAmount");
		}
		a_acc_rs2.close();

		// A journal ID of 0 means nothing matched, which relies on real journal IDs never being 0.
		if (JournalID == 0 ) return false;

		// Proceeds when the amount differs or the value date moves to another day; the same day
		// with the same amount changes nothing.
		if (!( oldAmount == newAmount && DateUtils.isSameDay(oldValueDate,newValueDate)) ) {

			QueryResult a_acc_rs = con.query("select * from `account_entries`  where `JournalID`="+JournalID);
			while(a_acc_rs.next()){
				int idacc = a_acc_rs.getInt("AccountID");
				int mod = a_acc_rs.getInt("Mode");
				// First removes the old amount from every balance row dated on or after the old
				// value date, mirroring deleteJournalBySource.
				con.execute("update `account_bal` set `Balance`=`Balance` "+(mod==0?"+":"-")+" ("+oldAmount+")   where  `AccountID`='"+idacc+"' and `Date`>='"+oldValueDate+"'");

				// Then applies the new amount at the new date the way addJournalEntry does. It
				// adjusts an existing same-day row, inserts a new row based on the nearest earlier
				// balance, or inserts one starting from zero when the account has no earlier row.
				a_acc_rs2 = con.query("SELECT `Date`,`Balance` from `account_bal` where   `AccountID`='"+idacc+"' and `Date`<='"+sqlText(newValueDate)+"' order by `Date` desc limit 1");

				if (a_acc_rs2.next()){
					if (DateUtils.isSameDay(a_acc_rs2.getString("Date"),newValueDate)){
						con.execute("update `account_bal` set `Balance`=`Balance` "+(mod==0?"-":"+")+" ("+newAmount+")   where  `AccountID`='"+idacc+"' and `Date`='"+sqlText(newValueDate)+"'");
					} else {
						double prevBal = a_acc_rs2.getDouble("Balance");
						con.execute("insert into `account_bal` set `AccountID`="+idacc+", "+"`Date`='"+sqlText(newValueDate)+"', `Balance`="+prevBal+(mod==0?"-":"+")+" ("+newAmount+")");
					}					
				} else {
					con.execute("insert into `account_bal` set `AccountID`="+idacc+", "+"`Date`='"+sqlText(newValueDate)+"', `Balance`="+((mod==0?"-":"+")+" ("+newAmount+")"));
				}

				a_acc_rs2.close();
				// Rows strictly after the new date are shifted separately because the same-day row
				// was handled above; using >= would apply the amount to that row twice.
				con.execute("update `account_bal` set `Balance`=`Balance` "+(mod==0?"-":"+")+" ("+newAmount+")   where  `AccountID`='"+idacc+"' and `Date`>'"+sqlText(newValueDate)+"'");
			}

			a_acc_rs.close();
			// Every line of the journal is set to newAmount, matching the single TransactionAmount
			// that the reversal above assumes.
			con.execute("update `account_entries` set `Amount`=("+newAmount+") where `JournalID`="+JournalID);
			con.execute("update `account_journal` set `TransactionAmount`=("+newAmount+"),`ValueDate`='"+sqlText(newValueDate)+"' where `ID`="+JournalID);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes the optional table for overriding a journal's accounts. It has one row per journal
	 * type in jType whose account_mapping sets both Debit and Credit, with clickable Debit,
	 * Debit2, Credit and Credit2 cells. Nothing is written when jType is null, AccrualAccounting
	 * is 0 or the session lacks privilege 515. The hidden inputs are named D_<type>_M, D2_, C_ and
	 * C2_, which are the request parameters the journal creators read.
	 */
	public static void writeAccountPickers(StringBuilder sb, UserSession session, DbConnection dbc, String prefix, int ...jType){
		if (jType == null) return;

		// Returns before any HTML, so a page shows no override form at all unless the
		// AccrualAccounting setting is non-zero.
		if (session.getIntSetting("AccrualAccounting")==0){
			return;
		}




		if (session.hasPrivilege(515)){
			// The script creates the account picker on pU only when pU lacks one, so repeated
			// calls on a page do not rebuild it. The button reveals the hidden block that follows
			// it and removes its own wrapper.
			ApplicationHelper.appendHtml(sb, "<script type=\"text/javascript\">"+
					"if(!pU[\"accountpicker\"])"+
					"        {"+
					"        pU.create_accountpicker();\n"+ 
					"        }"+
					"</script> \n"+
					""+

					"<div class='form-group'>"+
					"<button class='link  btn btn-primary pull-right right' onclick='$(this).parent().next().show();$(this).parent().remove(); return false;'>"+ApplicationHelper.translate(session,"Specify accounts to be debited/credited")+"</button>"+
					"</div>"+ //END FORM GROUP

					"<div  style='display:none;'>"+
					"    <hr class=\"clear\" width=\"100%\" />"+
					"<h3>"+ApplicationHelper.translate(session,"Specify accounts to be  debited/credited")+"</h3>" +


					"<div "+" class=\"scrolldiv table-responsive\""+" >"+
					""+
					"     <table  class=\"table table-condensed table-striped \""+
					"    >"+
					"     \t<tbody>"+
					// START HEADER OF PICKERS TABLE
					"<tr>"+
					"<th>"+ApplicationHelper.translate(session,"Transaction")+"</th>  "+
					"<th colspan='2' class='center'>"+ApplicationHelper.translate(session,"Debit")+" "+ApplicationHelper.translate(session,"Accounts")+"</th>"+
					"<th colspan='2' class='center bl1'>"+ApplicationHelper.translate(session,"Credit")+" "+ApplicationHelper.translate(session,"Accounts")+"</th>"+
					// END HEADER OF PICKERS TABLE
					"</tr>");



			String accountSelector = "";

			String debitName = "";
			String debit2Name = "";
			String creditName = "";
			String credit2Name = "";


			// Active accounts with a non-zero type are loaded once, with their type name, and
			// rescanned for each journal type.
			QueryResult a_acc_rs = dbc.query("SELECT `accounts`.*,`accounttypes`.`TypeName` FROM `accounts`,`accounttypes` where  `Status`=1 and `AccountType`!=0 and `accounts`.`AccountType`=`accounttypes`.`TypeID`");

			for (int i = 0; i < jType.length; i++){
				QueryResult a_acc_rs2 = dbc.query("SELECT * from `account_mapping`  where   `JournalType`='"+jType[i]+"'");
				if (a_acc_rs2.next()) {
					// Types without a mapping row, or with Debit or Credit at 0, get no row. The
					// mapping cursor is closed before continue because the close at the end of the
					// loop body is skipped.
					if ( (a_acc_rs2.getInt("Debit")==0 || a_acc_rs2.getInt("Credit")==0) ) { a_acc_rs2.close(); continue; }

					// Reset for each journal type so a previous type's names do not carry over.
					// Debit2 and Credit2 default to empty, which later selects a bare placeholder
					// cell.
					debitName = "Click to select an account";
					debit2Name = "";
					creditName = "Click to select an account";
					credit2Name = "";

					String debitType = "";
					String debit2Type = "";
					String creditType = "";
					String credit2Type = "";


					// Rewinds the account list, since the previous journal type left its cursor at
					// the end.
					a_acc_rs.beforeFirst();
					while (a_acc_rs.next()){

						// The four checks are independent, so one account fills several sides when
						// the mapping repeats its id.
						if (a_acc_rs2.getInt("Debit") == a_acc_rs.getInt("ID")) { 
							debitName = ApplicationHelper.escapeHtml(a_acc_rs.getString("Name")+" - "+a_acc_rs.getString("Code"));
							debitType = a_acc_rs.getString("TypeName");
						}

						if (a_acc_rs2.getInt("Debit2") == a_acc_rs.getInt("ID")) { 
							debit2Name = ApplicationHelper.escapeHtml(a_acc_rs.getString("Name")+" - "+a_acc_rs.getString("Code"));
							debit2Type = a_acc_rs.getString("TypeName");
						}

						if (a_acc_rs2.getInt("Credit") == a_acc_rs.getInt("ID")) {
							creditName = ApplicationHelper.escapeHtml(a_acc_rs.getString("Name")+" - "+a_acc_rs.getString("Code"));
							creditType = a_acc_rs.getString("TypeName");
						}

						if (a_acc_rs2.getInt("Credit2") == a_acc_rs.getInt("ID")) { 
							credit2Name = ApplicationHelper.escapeHtml(a_acc_rs.getString("Name")+" - "+a_acc_rs.getString("Code"));
							credit2Type = a_acc_rs.getString("TypeName");
						}


					}
					// The row class joins prefix, "j" and the journal type, so prefix "inv" with
					// type 12 gives "invj12". Input values default to the mapped ids, each span
					// keeps the mapped name in its default attribute, and ga_sAS receives the
					// account type name.
					accountSelector ="<tr class=\" "+prefix+"j"+jType[i]+" \""+
							">"+
							//TRANSACTION NAME
							"<td>"+a_acc_rs2.getString("TypeDescription")+"</td>  "+
							//START OF DEBIT ACCOUNT 1 COLUMN
							"<td "+

							"title=\"Click to select an account\" "+
							"class=\"link d1\" "+
							"onclick=\"ga_sAS(this,'"+debitType+"')\" "+
							">"+
							"<input "+
							"name=\"D_"+jType[i]+"_M\" "+
							"value=\""+a_acc_rs2.getInt("Debit")+"\" "+
							"class=\"hidden-accessible\"  "+
							"setaltdata=\"1\"  "+
							"altdata=\"#"+prefix+"popuppickerdesc"+jType[i]+"_D\" "+
							" />"+
							"<span id=\""+prefix+"popuppickerdesc"+jType[i]+"_D\" "+
							"class=\"popuppickerdesc\" "+
							"default=\""+
							debitName+
							"\" >"+
							debitName+
							"</span>"+
							"</td>"+

							// START OF DEBIT ACCOUNT 2 COLUMN
							(!debit2Name.isEmpty()
									?
											"<td "+

											"title=\"Click to select an account\" "+
											"class=\"link d2\" "+
											"onclick=\"ga_sAS(this,'"+debit2Type+"')\" "+
											">"+
											"<input "+
											"name=\"D2_"+jType[i]+"_M\" "+
											"value=\""+a_acc_rs2.getInt("Debit2")+"\" "+
											"class=\"hidden-accessible\"  "+
											"setaltdata=\"1\"  "+
											"altdata=\"#"+prefix+"popuppickerdesc"+jType[i]+"_D2\" "+
											" />"+
											"<span id=\""+prefix+"popuppickerdesc"+jType[i]+"_D2\" "+
											"class=\"popuppickerdesc\" "+
											"default=\""+
											debit2Name+
											"\" >"+
											debit2Name+
											"</span>"+
											"</td>"

											:
												"<td class=\"d2\"></td>"
									)+

									// START OF CREDIT ACCOUNT 1 COLUMN
									"<td "+

									"title=\"Click to select an account\" "+
									"class=\"link c1 bl1\" "+
									"onclick=\"ga_sAS(this,'"+creditType+"')\" "+
									">"+
									"<input "+
									"name=\"C_"+jType[i]+"_M\" "+
									"value=\""+a_acc_rs2.getInt("Credit")+"\" "+
									"class=\"hidden-accessible\"  "+
									"setaltdata=\"1\"  "+
									"altdata=\"#"+prefix+"popuppickerdesc"+jType[i]+"_C\" "+
									" />"+
									"<span id=\""+prefix+"popuppickerdesc"+jType[i]+"_C\" "+
									"class=\"popuppickerdesc\" "+
									"default=\""+
									creditName+
									"\" >"+
									creditName+
									"</span>"+
									"</td>"+
									// START OF CREDIT ACCOUNT 2 COLUMN

									(!credit2Name.isEmpty()
											?
													"<td "+

													"title=\"Click to select an account\" "+
													"class=\"link c2\" "+
													"onclick=\"ga_sAS(this,'"+credit2Type+"')\" "+
													">"+
													"<input "+
													"name=\"C2_"+jType[i]+"_M\" "+
													"value=\""+a_acc_rs2.getInt("Credit2")+"\" "+
													"class=\"hidden-accessible\"  "+
													"setaltdata=\"1\"  "+
													"altdata=\"#"+prefix+"popuppickerdesc"+jType[i]+"_C2\" "+
													" />"+
													"<span id=\""+prefix+"popuppickerdesc"+jType[i]+"_C2\" "+
													"class=\"popuppickerdesc\" "+
													"default=\""+
													credit2Name+
													"\" >"+
													credit2Name+
													"</span>"+
													"</td>"

													:
														"<td class=\"c2\"></td>"
											)+
											"</tr>";

					ApplicationHelper.appendHtml(sb, accountSelector);


				}
				a_acc_rs2.close();

			} // END OF JTYPE FOR LOOP
			a_acc_rs.close();


			ApplicationHelper.appendHtml(sb, "</tbody>" +
					"</table>"+
					"</div>"+ 
					"</div>"); // End of div scrolldiv

		}

	}

	/**
	 * Posts a two-line journal and returns its new ID, or 0 when nothing is posted. Accounts and
	 * modes start from the account_mapping row for the journal type. Request attributes may
	 * replace the accounts. For sessions with privilege 515, request parameters D_<type>_M and
	 * C_<type>_M may also replace them, and the chosen account's BaseType then decides the mode.
	 */
	@SneakyThrows
	public static int createJournalEntry(HttpServletRequest request, DbConnection dbc, UserSession session, int SourceID, int JournalType, double amount,String valueDate, String description){

		// No journal, entry or balance row is written unless the AccrualAccounting setting is
		// non-zero.
		if (session.getIntSetting("AccrualAccounting")==0){
			return 0;
		}

		// A zero amount posts nothing; negative amounts are handled further down by swapping
		// sides.
		if (amount == 0) return 0;

		int DA = 0;
		int CA = 0;
		int dM = -1;
		int cM = -1;
		QueryResult a_acc_rs = dbc.query("SELECT * from `account_mapping`  where   `JournalType`='"+JournalType+"'");
		if (a_acc_rs.next()) {
			DA = a_acc_rs.getInt("Debit");
			dM = a_acc_rs.getInt("DebitMode");
			CA = a_acc_rs.getInt("Credit");
			cM = a_acc_rs.getInt("CreditMode");
		}
		int i = 0;
		
		// ACCOUNTS GIVEN DIRECTLY IN THE REQUEST
		if (request != null){
			// Attribute overrides change only the account and keep the mapping's modes, unlike the
			// parameter overrides below.
			i = manualAccount(request,"DiD_"+JournalType+"_Man");
			if (i > 0){
				DA = i;
			}
			i = manualAccount(request,"DiC_"+JournalType+"_Man");
			if (i > 0){
				CA = i;
			}
		}

		if (request != null && session.hasPrivilege(515)){ // Different Accounts than by default & 515 - grant access
			i = ApplicationHelper.getIntParam(request,"D_"+JournalType+"_M");
			// A parameter equal to the current account keeps the mapped mode; a different account
			// gets its mode recomputed by getModeForSide from its BaseType.
			if  (i > 0 && DA != i){
				DA = i;
				a_acc_rs = dbc.query("SELECT `BaseType` FROM `accounts`,`accounttypes` where `accounts`.`ID`="+i+" and  `accounts`.`AccountType`=`accounttypes`.`TypeID`");
				// The chosen id must exist and join to an accounttypes row for next() to land on
				// the BaseType being read.
				a_acc_rs.next();
				dM = getModeForSide(true,a_acc_rs.getInt("BaseType"));
				a_acc_rs.close();
			}

			i = ApplicationHelper.getIntParam(request,"C_"+JournalType+"_M");
			if (i > 0 && CA != i){
				CA = i;
				a_acc_rs = dbc.query("SELECT `BaseType` FROM `accounts`,`accounttypes` where `accounts`.`ID`="+i+" and  `accounts`.`AccountType`=`accounttypes`.`TypeID`");
				a_acc_rs.next();
				cM = getModeForSide(false,a_acc_rs.getInt("BaseType"));
				a_acc_rs.close();
			}
		}		

		// A missing mapping leaves both accounts at 0, so nothing is posted unless overrides
		// supplied both sides.
		if (DA == 0 || CA == 0) return 0;
		if (DA == CA) return 0; // return if debitor is equal to creditor

		// AMOUNT SIGN CHECK
		if (amount < 0){
			// A negative amount becomes positive with debit and credit swapped, and each new mode
			// is 1 minus the other side's old mode. For example, -50 with DA=3, dM=1, CA=7, cM=0
			// posts 50 with DA=7, dM=1, CA=3, cM=0.
			amount = -1*amount;
			// REVERSE -- REVERSE THE ACCOUNTS FOR THE JOURNAL
			int t = DA;
			DA = CA;
			CA = t;
			t = dM;
			dM = 1 - cM;
			cM = 1 - t;
		}

		// The journal ID comes from seq_next_val in the database and is read back through
		// lastInsertId. The description is cut to 150 characters before escaping.
		dbc.execute("insert into `account_journal` set " +

				"`ID`=seq_next_val('account_journal')," +
				"`TransactionAmount`='" + amount + "'," +
				"`Description`='" + sqlText(ApplicationHelper.truncate(description, 150)) + "'," +
				"`ValueDate`='" + sqlText(valueDate) + "'," +
				"`JournalType`='" + JournalType + "'," +
				"`SourceID`='" + SourceID + "'," +
				"`DateTimeEntry`=UTC_TIMESTAMP()");

		int jid = dbc.lastInsertId();
		// CType 0 marks the debit line and 1 the credit line; each call also rolls the amount
		// through that account's balance series.
		addJournalEntry(dbc, session,jid,DA,dM,0,amount,valueDate);
		addJournalEntry(dbc, session,jid,CA,cM,1,amount,valueDate);

		return jid; 
	}

	/**
	 * Posts a journal that splits between a primary pair carrying amount and secondary accounts
	 * carrying amount2, and returns the journal ID or 0. With amount2 of 0 it behaves exactly like
	 * createJournalEntry. Secondary accounts come from Debit2 and Credit2 in the mapping, from
	 * DiD2_ and DiC2_ request attributes, or, with privilege 515, from D2_ and C2_ parameters,
	 * which change the account but not the mode.
	 */
	@SneakyThrows
	public static int createSplitJournalEntry(HttpServletRequest request, DbConnection dbc, UserSession session, int SourceID, int JournalType, double amount,double amount2, String valueDate, String description){

		if (amount2 == 0){
			return createJournalEntry(request,dbc,session,SourceID,JournalType,amount,valueDate,description);
		}
		
		// Checked after the delegation above because createJournalEntry runs the same check
		// itself.
		if (session.getIntSetting("AccrualAccounting")==0){
			return 0;
		}

		if (amount == 0 && amount2 == 0) return 0;

		int DA = 0;
		int CA = 0;
		int DA2 = 0;
		int CA2 = 0;
		int dM = -1;
		int cM = -1;
		QueryResult a_acc_rs = dbc.query("SELECT * from `account_mapping`  where   `JournalType`='"+JournalType+"'");
		if (a_acc_rs.next()) {
			DA = a_acc_rs.getInt("Debit");
			DA2 = a_acc_rs.getInt("Debit2");
			dM = a_acc_rs.getInt("DebitMode");
			CA = a_acc_rs.getInt("Credit");
			CA2 = a_acc_rs.getInt("Credit2");
			cM = a_acc_rs.getInt("CreditMode");
		}
		int i = 0;
		
		// ACCOUNTS GIVEN DIRECTLY IN THE REQUEST
		if (request != null){
			i = manualAccount(request,"DiD_"+JournalType+"_Man");
			if (i > 0){
				DA = i;
			}
			i = manualAccount(request,"DiD2_"+JournalType+"_Man");
			if (i > 0){
				DA2 = i;
			}
			i = manualAccount(request,"DiC_"+JournalType+"_Man");
			if (i > 0){
				CA = i;
			}
			i = manualAccount(request,"DiC2_"+JournalType+"_Man");
			if (i > 0){
				CA2 = i;
			}
		}

		if (request != null && session.hasPrivilege(515)){ // Different Accounts than by default & 515 - grant access
			i = ApplicationHelper.getIntParam(request,"D_"+JournalType+"_M");
			if  (i > 0 && DA != i){
				DA = i;
				a_acc_rs = dbc.query("SELECT `BaseType` FROM `accounts`,`accounttypes` where `accounts`.`ID`="+i+" and  `accounts`.`AccountType`=`accounttypes`.`TypeID`");
				a_acc_rs.next();
				dM = getModeForSide(true,a_acc_rs.getInt("BaseType"));
				a_acc_rs.close();
			}
			i = ApplicationHelper.getIntParam(request,"D2_"+JournalType+"_M");
			if (i > 0){
				DA2 = i;
			}

			i = ApplicationHelper.getIntParam(request,"C_"+JournalType+"_M");
			if (i > 0 && CA != i){
				CA = i;
				a_acc_rs = dbc.query("SELECT `BaseType` FROM `accounts`,`accounttypes` where `accounts`.`ID`="+i+" and  `accounts`.`AccountType`=`accounttypes`.`TypeID`");
				a_acc_rs.next();
				cM = getModeForSide(false,a_acc_rs.getInt("BaseType"));
				a_acc_rs.close();
			}
			i = ApplicationHelper.getIntParam(request,"C2_"+JournalType+"_M");
			if (i > 0){
				CA2 = i;
			}
		}		

		if (DA == 0 || CA == 0) return 0;
		// At least one secondary account must be set; both at -1 also posts nothing.
		if (DA2 == 0 && CA2 == 0) return 0;
		if (DA2 == -1 && CA2 == -1) return 0;
		
		if (DA == CA) return 0; // return if debitor is equal to creditor

		if (DA2 == CA2) return 0; // return if secondary debitor is equal to secondary creditor

		// Secondary modes copy the primary modes after any overrides but before the sign flips, so
		// each pair is reversed independently of the other.
		int dM2 = dM;
		int cM2 = cM;
		// AMOUNT SIGN CHECK
		if (amount < 0){
			amount = -1*amount;
			// REVERSE -- REVERSE THE ACCOUNTS FOR THE JOURNAL
			int t = DA;
			DA = CA;
			CA = t;
			t = dM;
			dM = 1 - cM;
			cM = 1 - t;
		}
		
		if (amount2 < 0){
			amount2 = -1*amount2;
			// REVERSE -- REVERSE THE ACCOUNTS FOR THE JOURNAL
			int t = DA2;
			DA2 = CA2;
			CA2 = t;
			t = dM2;
			dM2 = 1 - cM2;
			cM2 = 1 - t;
		}
		
		// The journal header records the sum of both parts after any sign flips, so it is always
		// the sum of two non-negative values.
		double totalTransactionAmount = amount+amount2;
		dbc.execute("insert into `account_journal` set " +
				"`ID`=seq_next_val('account_journal')," +
				"`TransactionAmount`='" + (totalTransactionAmount) + "'," +
				"`Description`='" + sqlText(ApplicationHelper.truncate(description, 150)) + "'," +
				"`ValueDate`='" + sqlText(valueDate) + "'," +
				"`JournalType`='" + JournalType + "'," +
				"`SourceID`='" + SourceID + "'," +
				"`DateTimeEntry`=UTC_TIMESTAMP()");

		int jid = dbc.lastInsertId();
		// With both secondary accounts set, two balanced pairs are posted. With only CA2 set, DA
		// is debited the total while CA and CA2 share the credit. Otherwise DA and DA2 share the
		// debit and CA is credited the total. For example, amount 100, amount2 20 and only CA2 set
		// give a DA debit of 120, a CA credit of 100 and a CA2 credit of 20.
		if (DA2 > 0 && CA2 > 0){
			addJournalEntry(dbc, session,jid,DA,dM,0,amount,valueDate);
			addJournalEntry(dbc, session,jid,CA,cM,1,amount,valueDate);
			addJournalEntry(dbc, session,jid,DA2,dM2,0,amount2,valueDate);
			addJournalEntry(dbc, session,jid,CA2,cM2,1,amount2,valueDate);
		} else {
			if (CA2 > 0){
				addJournalEntry(dbc, session,jid,DA,dM,0,totalTransactionAmount,valueDate);
				addJournalEntry(dbc, session,jid,CA,cM,1,amount,valueDate);
				addJournalEntry(dbc, session,jid,CA2,cM2,1,amount2,valueDate);
			}else{
				addJournalEntry(dbc, session,jid,DA,dM,0,amount,valueDate);
				addJournalEntry(dbc, session,jid,DA2,dM2,0,amount2,valueDate);
				addJournalEntry(dbc, session,jid,CA,cM,1,totalTransactionAmount,valueDate);
			}
		}
		return jid; 
	}

	/**
	 * Inserts one journal line and keeps the account's dated balance series consistent. Mode 0
	 * subtracts the amount and any other mode adds it, both on the row for valueDate and on every
	 * later row. An empty date throws ValidationException before anything is written.
	 */
	@SneakyThrows
	public static void addJournalEntry(DbConnection dbc, UserSession session, int journalID, int accountID, int accMode, int creditOrDebit,double amount, String valueDate){
		if (valueDate.isEmpty()){
			throw new ValidationException("Journal Entry Date is empty");
		}
		dbc.execute("insert into `account_entries` set " +
				"`JournalID`='" + journalID + "'," +
				"`AccountID`='" + accountID + "'," +
				"`Mode`='" + accMode + "'," +
				"`CType`='" + creditOrDebit + "'," +
				"`Amount`='" + amount + "'");


		// Example: with rows day 1 = 100 and day 10 = 150, a Mode 1 line of 30 on day 5 inserts a
		// day-5 row of 100 + 30 = 130 and raises the day-10 row to 180.
		double prevBal = 0;
		QueryResult a_acc_rs = dbc.query("SELECT `Date`,`Balance` from `account_bal` where   `AccountID`='"+accountID+"' and `Date`<='"+sqlText(valueDate)+"' order by `Date` desc limit 1");
		if (a_acc_rs.next()) {
			// A row already dated on the same day is adjusted in place; otherwise a new row is
			// inserted starting from the closest earlier balance.
			if (DateUtils.isSameDay(a_acc_rs.getString("Date"),valueDate)){
				dbc.execute("update `account_bal` set `Balance`=`Balance` "+(accMode==0?"-":"+")+" ("+amount+")   where  `AccountID`='"+accountID+"' and `Date`='"+sqlText(valueDate)+"'");
			} else {
				prevBal = a_acc_rs.getDouble("Balance");
				dbc.execute("insert into `account_bal` set `AccountID`="+accountID+", "+"`Date`='"+sqlText(valueDate)+"', `Balance`="+prevBal+(accMode==0?"-":"+")+" ("+amount+")");
			}
		} else {
			// With no earlier row the account starts from zero, so the new row's balance is just
			// plus or minus the amount.
			dbc.execute("insert into `account_bal` set `AccountID`="+accountID+", "+"`Date`='"+sqlText(valueDate)+"', `Balance`="+((accMode==0?"-":"+")+" ("+amount+")"));	
		}
		// Only rows strictly later than valueDate are shifted, because the row for valueDate was
		// already set above.
		dbc.execute("update `account_bal` set `Balance`=`Balance` "+(accMode==0?"-":"+")+" ("+amount+")   where  `AccountID`='"+accountID+"' and `Date`>'"+sqlText(valueDate)+"'");

	}

	/**
	 * Maps an account type code to mode 0 or 1 as the case comments show; any other code gives -1.
	 */
	public static int getModeForType(int accountType){
		int dM = -1;

		switch (accountType){
		case 1:
			dM = 0;	//Assets
			break;
		case 5:
			dM = 0;	//Expenses
			break;
		case 7:
			dM = 0;	//Cost of goods sold
			break;
		case 2:
			dM = 1;	//Liabilities
			break;
		case 3:
			dM = 1;	//Income
			break;
		case 4:
			dM = 1;	//Tax
			break;
		case 6:
			dM = 1; //Owners Equity
			break;
		}
		return dM;
	}

	/**
	 * The credit side gives the same mode as getModeForType and the debit side gives the opposite
	 * one. Combined with addJournalEntry, a debit to a type-1 account gets mode 1 and raises its
	 * balance, while a credit to it gets mode 0 and lowers it.
	 */
	public static int getModeForSide(boolean isDebit, int accountType){
		int dM = -1;

		if (isDebit){
			switch (accountType){
			case 1:
				dM = 1;	//Assets
				break;
			case 5:
				dM = 1;	//Expenses
				break;
			case 7:
				dM = 1;	//Cost of goods sold
				break;
			case 2:
				dM = 0;	//Liabilities
				break;
			case 3:
				dM = 0;	//Income
				break;
			case 4:
				dM = 0;	//Tax
				break;
			case 6:
				dM = 0; //Owners Equity
				break;
			}
		} else {
			switch (accountType){
			case 1:
				dM = 0;	//Assets
				break;
			case 5:
				dM = 0;	//Expenses
				break;
			case 7:
				dM = 0;	//Cost of goods sold
				break;
			case 2:
				dM = 1;	//Liabilities
				break;
			case 3:
				dM = 1;	//Income
				break;
			case 4:
				dM = 1;	//Tax
				break;
			case 6:
				dM = 1; //Owners Equity
				break;
			}
		}
		return dM;
	}
	
	public static void writePeriodHeader(StringBuilder sb, DbConnection con, UserSession session){
		ensurePeriodLoaded(con,session);
		// An empty list, or the single "today" entry of kind 2000, produces only a label row.
		if (session.periodDates.size() <= 1){
			ApplicationHelper.appendLabelRow(sb, session, "Period Between", true);
		}else{
			String x ="";
			// Joins every entry except the oldest, newest first. For example, six dates P0–P5 give
			// "P0,P1,P2,P3,P4", which is passed as both lists to the picker with P0 preselected.
			for (int i = 0; i < session.periodDates.size()-1; i++){
				if (x.isEmpty()){
					x = session.periodDates.get(i);
				}else{
					x += ","+session.periodDates.get(i);
				}
			}
			ApplicationHelper.appendDatePicker(sb,session,"stopDate",session.periodDates.get(0), ApplicationHelper.translate(session,"Period Ending"), true, x, x, new String[0]);
		}
	}
	

	/**
	 * Same as writeProfitAndLossSummary, including writing the cached net income.
	 */
	public static double computeNetIncome(StringBuilder sb, DbConnection dbc, UserSession session, String previousValueDate, String selectedValueDate, boolean showAll) { return writeProfitAndLossSummary(sb, dbc, session, previousValueDate, selectedValueDate, showAll); }

	/**
	 * This overload takes no second amount and posts a plain two-line journal through
	 * createJournalEntry.
	 */
	public static int createSplitJournalEntry(HttpServletRequest request, DbConnection dbc, UserSession session, int SourceID, int JournalType, double amount, String valueDate, String description) { return createJournalEntry(request, dbc, session, SourceID, JournalType, amount, valueDate, description); }

	/**
	 * Forwards unchanged to updateJournalAmount, with the same accrual check and return values.
	 */
	public static boolean updateTransaction(DbConnection con, UserSession session, int sourceID, int journalType, double newAmount, String newValueDate) { return updateJournalAmount(con, session, sourceID, journalType, newAmount, newValueDate); }
	/**
	 * Forwards to deleteJournalBySource, which removes the journal and reverses its balance
	 * effects.
	 */
	public static boolean annulTransaction(DbConnection con, UserSession session, int journalID, int sourceID, int journalType) { return deleteJournalBySource(con, session, journalID, sourceID, journalType); }

	/**
	 * Also forwards to deleteJournalBySource, so a call deletes the matched journal and reverses
	 * its balances.
	 */
	public static boolean logAudit(DbConnection con, UserSession session, int JournalID, int SourceID, int JournalType) { return deleteJournalBySource(con, session, JournalID, SourceID, JournalType); }

	/**
	 * Forwards to updateJournalAmount, which changes an existing journal instead of creating one.
	 */
	public static boolean recordStockJournal(DbConnection con, UserSession session, int SourceID, int JournalType, double newAmount, String newValueDate) { return updateJournalAmount(con, session, SourceID, JournalType, newAmount, newValueDate); }

	/** an account the writing page sets for the journal (request attribute) */
	static int manualAccount(HttpServletRequest request, String name) {
		// A missing attribute yields 0, which callers treat as "keep the mapped account" because
		// they override only on values above 0.
		Object v = request.getAttribute(name);
		// The attribute may be any object; its string form is what parseId reads.
		return v != null ? ApplicationHelper.parseId(String.valueOf(v)) : 0;
	}

	/**
	 * Forwards to writeAccountPickers with the same prefix and journal types.
	 */
	public static void writeAccountSelect(StringBuilder sb, UserSession session, DbConnection dbc, String prefix, int... jType) { writeAccountPickers(sb, session, dbc, prefix, jType); }

	/**
	 * Forwards to createJournalEntry and returns its journal ID, or 0 when nothing was posted.
	 */
	public static int recordEntry(HttpServletRequest request, DbConnection dbc, UserSession session, int SourceID, int JournalType, double amount, String valueDate, String description) { return createJournalEntry(request, dbc, session, SourceID, JournalType, amount, valueDate, description); }
	/**
	 * Forwards to writeAccountPickers, writing the same override table.
	 */
	public static void writeEntryFields(StringBuilder sb, UserSession session, DbConnection dbc, String prefix, int... jType) { writeAccountPickers(sb, session, dbc, prefix, jType); }

	/**
	 * This five-argument overload deletes a journal through deleteJournalBySource; posting a line
	 * goes through the eight-argument addJournalEntry.
	 */
	public static boolean addJournalEntry(DbConnection con, UserSession session, int journalID, int sourceID, int journalType) { return deleteJournalBySource(con, session, journalID, sourceID, journalType); }
}
