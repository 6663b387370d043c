/*
 * Serves a budget listing whose output depends on rpMode: 1 appends an HTML table, 2 appends an
 * XML document, 3 runs the query but appends nothing, 4 and 5 do nothing, and any other value
 * writes a search form. Modes 1 to 3 share one parameterized query built from the start and stop
 * dates plus optional description and location filters, and read its result set once. The access
 * and module privilege checks run before any branch. Every branch ends by handing the buffer and
 * rpMode to ApplicationHelper.renderPage.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BudgetView", urlPatterns = {"/Fin_BudgetView", "/Fin_BudgetView.jsp"})
public class BudgetViewServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, db);
		// Module privilege codes "62,63" are checked before any query or form output is built.
		ApplicationHelper.checkModulePrivilege(request, session, db, "62,63", true);
		String scriptName = ApplicationHelper.getScriptName(request);
		StringBuilder PageBuffer = new StringBuilder();
		int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
		
		// Modes 1, 2 and 3 fall through to the same query code and differ only in the rpMode
		// checks inside it.
		switch (rpMode) {
			case 1:
			case 2:
			case 3:
				String StartDate = ApplicationHelper.getStartDate(request, session);
				String StopDate = ApplicationHelper.getStopDate(request, session);
				String Description = null;
				// A missing Description parameter becomes an empty string, which makes the LIKE
				// filter below be skipped.
				if (ApplicationHelper.isPresent(ApplicationHelper.getParamOrNull(request, "Description"))) {
					Description = ApplicationHelper.getParam(request, "Description");
				}
				else Description = "";
				// An empty LocationID means the listing is not narrowed to one location.
				String LocationID = ApplicationHelper.getLocationId(request, session, db, "63");
				// parts supplies both the select prefix and the limit clause, and is passed again
				// to the page-navigation helpers so that paging is computed from the same query.
				QueryParts parts = ApplicationHelper.buildQueryParts(request, session);
				String queryBase = "SELECT " + parts.getSelectPrefix();
				// The filters appended below all begin with " and", so the fragment from
				// budgetFromWhere has to end inside a WHERE clause that accepts more AND terms.
				String query = SqlBuilder.budgetFromWhere();
				String queryOrder =  " and  ( `StartDate` >=?" +
									 " and `StopDate` <=?" +
									 " )";
				// Bind values must follow placeholder order: StartDate, StopDate, then
				// Description, then LocationID. For example, Description "rent" and LocationID "3"
				// give [start, stop, "%rent%", "3"].
				List<String> values = new ArrayList<>(Arrays.asList(StartDate, StopDate));
				if (ApplicationHelper.isNotEmpty(Description)) {
					queryOrder += " and  `Description` LIKE ?";
					// Percent signs on both sides make LIKE match the text anywhere in the
					// description.
					values.add("%" + Description + "%");
				}
				if (ApplicationHelper.isNotEmpty(LocationID)) {
					queryOrder += " and  `LocationID` = ?";
					values.add(LocationID);
				}
				queryOrder += " order by `ID` DESC";
				query += queryOrder;
				// The final statement is "SELECT " + prefix + from/where + filters + order by +
				// limit, so the limit clause always comes after the ordering.
				query = queryBase + query + " " + parts.limitClause;
				QueryResult res = db.query(query, values.toArray(new String[0]));
				int rowCount = 0;
				int colSpan = 0;
				if (rpMode == 1) {
					// The Type and location header columns appear only when multi-office is 1, and
					// the row cells below use the same test so that columns stay aligned.
					ApplicationHelper.appendOutput(PageBuffer, "<div  class=\"scrolldiv table-responsive\">" + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>" + "<tr>" + "<th st=\"1\">ID</th>" + (session.getMultiOffice() == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(session, "Type") + "</th>" : "") + "<th st=\"0\">" + ApplicationHelper.translate(session, "Description") + "</th>" + (session.getMultiOffice() == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(session, session.getLocationLabel()) + "</th>" : "") + "<th st=\"3\">" + ApplicationHelper.translate(session, "Start Date") + "</th>" + "<th st=\"3\">" + ApplicationHelper.translate(session, "Stop Date") + "</th>" + "<th st=\"2\">" + ApplicationHelper.translate(session, "Target Sales") + "</th>" + "<th st=\"2\">" + ApplicationHelper.translate(session, "Target Payment-Receipts") + "</th>" + "<th st=\"2\">" + ApplicationHelper.translate(session, "Target Payment-Vouchers") + "</th>" + "<th st=\"2\">" + ApplicationHelper.translate(session, "Target Expense") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
				}
			
				if (rpMode == 2) {
					// The XML root opened here is closed after the loop, and MO passes the
					// multi-office flag to the client along with the rows.
					ApplicationHelper.appendOutput(PageBuffer, "<data>" + ApplicationHelper.pageNavXml(session, db, parts, query) + "<MO>" + session.getMultiOffice() + "</MO>");
				}
				boolean userCanEdit = false;
				// The edit privilege ("60,61") is read once before the loop and controls both the
				// pencil link in the HTML and the CanEdit attribute in the XML.
				userCanEdit = session.hasPrivilege("60,61");
				while (res.next()) {
					rowCount += 1;
					if (rpMode == 1) {
						// The ID cell always links to the printer page and adds the edit link only
						// for editors. Type 0 shows "Global", and any other value shows the
						// location label plus "Specific". Each amount is formatted with the
						// currency looked up from that row's Currency code.
						ApplicationHelper.appendOutput(PageBuffer, "<tr>" + "<td>" + res.getString("ID") + "" + "             \t <a  href=\"Fin_BudgetPrinter.jsp?_durl=1&ID=" + res.getString("ID") + "\" title=\"" + ApplicationHelper.escapeHtml(res.getString("Description")) + "\">" + "<i class=\"taskicon fa fa-info-circle\"/></a>" + (userCanEdit ? "               \t <a  href=\"Fin_BudgetEdit.jsp?_durl=1&ID=" + res.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Edit") + " " + ApplicationHelper.translate(session, "Budget") + " ID:" + res.getString("ID") + "\" >" + "<i class=\"taskicon fa fa-pencil\"/>" + "</a>" : "") + "</td>" + (session.getMultiOffice() == 1 ? "                   <td>\n" + (res.getInt("Type") == 0 ? ApplicationHelper.translate(session, "Global") : ApplicationHelper.translate(session, session.getLocationLabel()) + " " + ApplicationHelper.translate(session, "Specific")) + "</td>" : "") + "<td>" + ApplicationHelper.escapeHtml(res.getString("Description")) + "</td>" + (session.getMultiOffice() == 1 ? "<td>" + ApplicationHelper.escapeHtml(res.getString("Location")) + "</td>" : "") + "<td>" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), res.getString("StartDate"), "") + "</td>\t\n" + "<td>" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), res.getString("StopDate"), "") + "</td>\t\t\n" + "<td class=\"green\" >" + ApplicationHelper.formatMoney(res.getDecimal("TargetSales"), session.getCurrency(res.getInt("Currency"))) + "</td>" + "<td class=\"green\" >" + ApplicationHelper.formatMoney(res.getDecimal("TargetIncome"), session.getCurrency(res.getInt("Currency"))) + "</td>" + "<td class=\"red\" >" + ApplicationHelper.formatMoney(res.getDecimal("TargetPVoucher"), session.getCurrency(res.getInt("Currency"))) + "</td>" + "<td class=\"red\" >" + ApplicationHelper.formatMoney(res.getDecimal("TargetExpense"), session.getCurrency(res.getInt("Currency"))) + "</td>" + "\t\t" + "</tr>");
					}
			
					if (rpMode == 2) {
						// SN is the 1-based running row count. Amounts are written with two
						// decimals and no currency, and the currency is given in its own
						// attribute.
						ApplicationHelper.appendOutput(PageBuffer, "<Result SN=\"" + rowCount + "\" " + "    \t\t\tID=\"" + res.getString("ID") + "\" " + "Description=\"" + ApplicationHelper.escapeXml(res.getString("Description")) + "\" " + "StartDate=\"" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), res.getString("StartDate"), "") + "\" " + "StopDate=\"" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), res.getString("StopDate"), "") + "\" " + "TargetSales=\"" + ApplicationHelper.formatDecimal(res.getDecimal("TargetSales"), 2) + "\" " + "TargetIncome=\"" + ApplicationHelper.formatDecimal(res.getDecimal("TargetIncome"), 2) + "\" " + "TargetPVoucher=\"" + ApplicationHelper.formatDecimal(res.getDecimal("TargetPVoucher"), 2) + "\" " + "TargetExpense=\"" + ApplicationHelper.formatDecimal(res.getDecimal("TargetExpense"), 2) + "\" " + "Currency=\"" + session.getCurrency(res.getInt("Currency")) + "\" " + "LocationID=\"" + res.getString("LocationID") + "\" " + "Location=\"" + ApplicationHelper.escapeXml(res.getString("Location")) + "\" " + "Type=\"" + res.getString("Type") + "\" " + "CanEdit=\"" + (userCanEdit ? "1" : "0") + "\" " + "/>\t");
					}
			
				}
				if (rpMode == 1) {
					ApplicationHelper.appendOutput(PageBuffer, "</tbody></table></div>");
					// Page navigation is computed from the same parts and the final query, limit
					// included.
					ApplicationHelper.appendOutput(PageBuffer, ApplicationHelper.pageNavHtml(session, db, parts, query));
			
					// rowCount counts only the rows this query returned, so with a limit the total
					// is the row count of the current page.
					ApplicationHelper.appendOutput(PageBuffer, ApplicationHelper.buildTotalsHeader(session, parts, "" + ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), "" + ApplicationHelper.formatNumber((double) rowCount) + ""));
				}
				if (rpMode == 2) {
					// The Totals element is omitted when nothing matched, but the root element is
					// closed in every case.
					if (rowCount > 0) {
						ApplicationHelper.appendOutput(PageBuffer, "<Totals    Name=\"Total Budgets\"" + " Value=\"" + ApplicationHelper.formatNumber((double) rowCount) + "\"/>");
					}
					ApplicationHelper.appendOutput(PageBuffer, "</data>");
				}
				// The result set is closed in every listing mode, including mode 3, which emits
				// nothing.
				res.close();
				break;
				
			case 4:
			case 5:
				break;
			default:
				ApplicationHelper.writeSearchForm(PageBuffer, session, scriptName, new String[0]);
				ApplicationHelper.writeModuleCheck(PageBuffer, session, "60,63");
				// The default start and stop dates come from relativeDate with first arguments -1
				// and 1.
				ApplicationHelper.writeDateRangeFilter(
						PageBuffer,
						session, 
						"", 
						"", 
						ApplicationHelper.relativeDate(-1, 0, 0),
						"",
						ApplicationHelper.relativeDate(1, 0, 0),
						"", 
						false, 
						false
				);
				
				String Description_value = "";
				// The Description box is prefilled from the request, so a redisplayed form keeps
				// the last search text.
				if (ApplicationHelper.isPresent(ApplicationHelper.getParamOrNull(request, "Description"))) {
					Description_value = ApplicationHelper.getParam(request, "Description");
				}
				ApplicationHelper.writeTextField(PageBuffer, session, "Description", Description_value, ApplicationHelper.translate(session, "Description"));
				ApplicationHelper.writeFormEnd(PageBuffer, session, scriptName);
				break;
		}
		
		// The page title is built from two translated words, and rpMode is passed through to the
		// page renderer.
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View") + " " + ApplicationHelper.translate(session, "Budgets"), PageBuffer, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Fin_BudgetView";
	}

}
