/*
 * Renders balance sheets side by side, one column per accounting period, by calling the inherited
 * appendBalanceSheet once for each period in session.periods. Modes 1 to 3 build the columns.
 * Modes 4 and 5 leave the body empty. Any other mode writes the filter form with the ShowAccounts
 * checkbox. writePage then wraps the body in every case.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_BalanceSheetCompare", urlPatterns = {"/Account_BalanceSheetCompare", "/Account_BalanceSheetCompare.jsp"})
public class AccountBalanceSheetCompareServlet extends AccountBalanceSheetServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
			UserSession session) {
		
		ServletUtil.checkAccess(request, response, session, db);
		ServletUtil.checkModulePrivilege(request, session, db, "513", true);
		String scriptName = ServletUtil.getScriptName(request);
		StringBuilder body = new StringBuilder();
		int rpMode = ServletUtil.getRpMode(request, "rpMode");
		switch(rpMode)
		{
			case 1:
			case 2:
			case 3:
		
				ensurePeriodLoaded(db, session);
				
				// At least two period entries are needed, because each column's opening date comes
				// from the entry after its closing date.
				if(session.periods.size() <=1 ){
					session.addWarning("Accounting Periods not enabled, so no comparison doable");
					break;
				}
				
				boolean showAccounts = ServletUtil.getIntParam(request, "ShowAccounts") ==1;
				
				String today = ServletUtil.getToday();

				// Loop thru eecah period to generate Balance Sheets
				ServletUtil.appendHtml(body,"<div class=\"row\">");
				
				// Entry i is the as-at date and entry i+1 plus one day is the opening date, so the
				// loop stops one short of the end. With three entries it draws two columns, and
				// the last entry only bounds the older one.
				for(int i =0;i< session.periods.size()-1;i++){
					String dateStart = session.periods.get(i);
					String dateStop = DateUtil.shiftDate(session.periods.get(i+1), 1, db);
					
					//cap the limit to today's date
					if(DateUtil.isBefore(today, dateStart))
						dateStart= today;
					
					ServletUtil.appendHtml(body,"<div class=\"col-sm-4 col-md-3\">");
					try {
						// appendBalanceSheet declares no checked exception; this keeps the handler legal
						if (false) {
							throw (SQLException) null;
						}
						// The arguments go in as (opening, as-at), matching appendBalanceSheet's
						// (dateStart, dateStop), even though the local names read the other way
						// round.
						appendBalanceSheet(body, db, session,showAccounts, dateStop,dateStart);
					} catch (SQLException e) {
						ServletUtil.logSqlError(db.getConnection(), e, session, getServletInfo());
					}
					ServletUtil.appendHtml(body,"</div>");
				}
				
				ServletUtil.appendHtml(body,"</div>");
				break;
			
			case 4:
			case 5:
			break;
			
			default:
				ServletUtil.writeReportFilters(body, session, scriptName, new String[] {});
				ServletUtil.writeShowAccountsCheckbox(body,session,"ShowAccounts","1","0",false,"Show Individual Accounts",null);
				ServletUtil.writeFooterScripts(body,session,scriptName);
			break;
		}
		ServletUtil.writePage(request, response,db,session,ServletUtil.translate(session,"Compare")+" "+ServletUtil.translate(session,"Balance Sheets"),body,rpMode);
	}

	@Override
	public String getServletInfo(){
	    return "Account_BalanceSheetCompare";
	}
}
