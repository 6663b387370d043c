/*
 * Serves a bank-account picker popup. In rpModes 1–3 it builds one filtered query over enabled
 * accounts joined to their currency. It then writes rows as an HTML table (1) or XML Result
 * elements (2), adding paging and totals. Mode 3 walks the rows without writing them. Other modes
 * except 4 and 5 emit the popup shell: filter fields, an optional location filter, and a script
 * hook that copies a chosen row's GLAM into other inputs. Every mode ends in renderPopupPage.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class BankAccPopJsServlet
 */
@WebServlet(name = "Fin_BankAccPopJS", urlPatterns = { "/Fin_BankAccPopJS",
		"/Fin_BankAccPopJS.jsp" })
public class BankAccPopJsServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnection db, UserSession session) {

		PageUtils.checkAccess(request, response, session, db);
		PageUtils.getScriptName(request);
		StringBuilder b = new StringBuilder();

		int rpMode = PageUtils.getIntParam(request, "rpMode");

		// search modes: 1 renders an HTML table, 2 renders XML
		if ((rpMode == 1) || (rpMode == 2)
				|| (rpMode == 3)) {

			// _SearchText1 is set only when the session has locations. It later limits rows to
			// that location or to LocationID 0.
			String _SearchText1 = "";
			if (session.hasLocations())
				_SearchText1 = PageUtils.getLocationId(request, session, db, "-1");

			String _Currency = "";
			String _ID = "";
			String _AccNumber = "";
			String _BankName = "";
			String _AccName = "";
			String _AccType = "";

			// A filter is used only when getFilterParam reports it present. Its value is then read
			// with getStringParam.
			if (PageUtils.isPresent(PageUtils.getFilterParam(request, "ID")))
				_ID = PageUtils.getStringParam(request, "ID");

			// The CurrencyBase parameter filters the bankacc Currency column.
			if (PageUtils.isPresent(PageUtils.getFilterParam(request, "CurrencyBase")))
				_Currency = PageUtils.getStringParam(request, "CurrencyBase");

			if (PageUtils.isPresent(PageUtils.getFilterParam(request, "AccNumber")))
				_AccNumber = PageUtils.getStringParam(request, "AccNumber");

			if (PageUtils.isPresent(PageUtils.getFilterParam(request, "BankName")))
				_BankName = PageUtils.getStringParam(request, "BankName");

			if (PageUtils.isPresent(PageUtils.getFilterParam(request, "AccType")))
				_AccType = PageUtils.getStringParam(request, "AccType");

			if (PageUtils.isPresent(PageUtils.getFilterParam(request, "AccName")))
				_AccName = PageUtils.getStringParam(request, "AccName");

			// filterData supplies the paging select prefix and the order clause placed around the
			// query.
			QueryParts filterData = PageUtils.createPaging(request, session);
			// Joining currency on bankacc.Currency gives each row its ToGCRate. Only Status=1
			// accounts are listed.
			String sq1 = "SELECT " + filterData.getSelectPrefix()
					+ "`bankacc`.*,`ToGCRate` FROM `bankacc`,`currency`";
			sq1 += " where " + " " + " `Status`=1"
					+ " and `bankacc`.`Currency`=`currency`.`ID`";

			// ID and Currency need an exact match. The text filters below use LIKE '%value%', so
			// AccNumber "12" matches "0012345".
			if (PageUtils.hasValue(_ID)) {
				sq1 += " and  " + " `bankacc`.`ID` = '" + PageUtils.escapeSql(_ID) + "'" + " ";
			}

			if (PageUtils.hasValue(_Currency)) {
				sq1 += " and  " + " `Currency` = '" + PageUtils.escapeSql(_Currency) + "'" + " ";
			}

			if (PageUtils.hasValue(_AccNumber)) {
				sq1 += " and  " + " `AccNumber` LIKE " + "'%" + PageUtils.escapeSql(_AccNumber)
						+ "%'" + " ";
			}

			if (PageUtils.hasValue(_BankName)) {
				sq1 += " and  " + " `BankName` LIKE " + "'%" + PageUtils.escapeSql(_BankName) + "%'"
						+ " ";
			}

			if (PageUtils.hasValue(_AccType)) {
				sq1 += " and  " + " `AccType` LIKE " + "'%" + PageUtils.escapeSql(_AccType) + "%'"
						+ " ";
			}

			// OR LocationID=0 keeps accounts with no location alongside those of the chosen
			// location.
			if (PageUtils.hasValue(_SearchText1)) {

				sq1 += " and (`LocationID`='" + _SearchText1
						+ "' OR `LocationID`=0 )";
			}

			if (PageUtils.hasValue(_AccName)) {

				sq1 += " and  " + " `AccName` LIKE " + "'%" + PageUtils.escapeSql(_AccName) + "%'"
						+ " ";
			}

			// The order clause goes last, after every condition.
			sq1 += " " + filterData.orderClause;

			QueryResult dbTempRow = db.query(sq1);
			int printedRowCount = 0;

			// countTotalRows receives the same SQL text that was run for the rows.
			PageUtils.countTotalRows(session, db, filterData, sq1);

			if (rpMode == 1) {

				// Column order counts: ID, currency name, number, bank, type, name, then hidden
				// Currency id, GLAM (index 7), ToGCRate and an optional LID. The popup script
				// reads GLAM at index 7.
				PageUtils.appendHtml(
						b,
						"<div  class=\"scrolldiv table-responsive\">"
								+ "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
								+ "<thead><tr><th st=\"1\">ID</th><th st=\"0\">"
								+ PageUtils.translate(session, "Currency")
								+ "</th>"
								+ "<th st=\"0\">"
								+ PageUtils.translate(session, "Account Number")
								+ "</th>"
								+ "<th st=\"0\">"
								+ PageUtils.translate(session, "Bank Name")
								+ "</th>"
								+ "<th st=\"0\">"
								+ PageUtils.translate(session, "Type")
								+ "</th>"
								+ "<th st=\"0\">"
								+ PageUtils.translate(session, "Account Name")
								+ "</th>"
								+ "<th st=\"0\" class='hide'>"
								+ PageUtils.translate(session, "Currency")
								+ "</th>"
								+ "<th st=\"0\" class='hide'>"
								+ PageUtils.translate(session, "GLAM")
								+ "</th>"
								+ "<th st=\"0\" class='hide'>ToGCRate</th>"
								+ (session.hasLocations() ? ("<th class='hide' title="
										+ "\""
										+ PageUtils.translate(session,
												session.getLocationLabel())
										+ " -ID"
										+ "\""
										+ " st=\"0\">"
										+ PageUtils.translate(session, "LID") + "</th>")
										: "") + "</tr>" + "</thead>"
								+ "<tbody>");
			}

			if (rpMode == 2) {

				// Mode 2 opens a data element with its header. The Totals line below closes it.
				PageUtils.appendHtml(b, "<data>" + PageUtils.buildDataHeader(session, db, filterData, sq1));
			}

			// used in while loop
			String sq2 = "SELECT * FROM `accounts` where `Status`=1"
					+ "  and `AccountType`!=0";
			QueryResult dbTempRow2 = db.query(sq2);

			while (dbTempRow.next()) {

				// lookup Account Description
				String _GLAMdesc = "";
				boolean b_rowfound;
				// The GLAM lookup runs only for GLAM > 0 with AccrualAccounting 1. beforeFirst
				// rewinds the list each time. On a match the break leaves the cursor on that
				// account, so Name and Code are read from it. With no match the description stays
				// empty.
				if ((dbTempRow.getInt("GLAM") > 0)
						&& (session.getIntSetting("AccrualAccounting") == 1)) {
					b_rowfound = false;
					for (dbTempRow2.beforeFirst(); dbTempRow2.next();) {

						if (dbTempRow.getInt("GLAM") == dbTempRow2
								.getInt("ID")) {
							b_rowfound = true;
							break;
						}
					}
					if (b_rowfound)
						_GLAMdesc = dbTempRow2.getString("Name") + " - "
								+ dbTempRow2.getString("Code");
				}

				// Every row walked is counted, in mode 3 too. The count also numbers the XML SN
				// attributes from 1.
				printedRowCount += 1;

				if (rpMode == 1) {
					// Clicking a row calls the bankaccountpicker selector. The hidden GLAM cell
					// carries the description in its desc attribute. A LocationID of 0 shows as an
					// empty cell.
					PageUtils.appendHtml(
							b,
							""
									+ "<tr onclick=\"pU.bankaccountpicker.setSelectedValue_Hide(this)\" class=\"link "
									+ "\">" +
					// columns start
					"        \t\t <td>"
									+ dbTempRow.getString("ID")
									+ "</td>"
									+ "<td>"
									+ session
											.getCurrencyName(dbTempRow
													.getInt("Currency"))
									+ "</td>"
									+ "<td>"
									+ PageUtils.escapeHtml(dbTempRow.getString("AccNumber"))
									+ "</td>"
									+ "<td>"
									+ PageUtils.escapeHtml(dbTempRow.getString("BankName"))
									+ "</td>"
									+ "<td>"
									+ PageUtils.escapeHtml(dbTempRow.getString("AccType"))
									+ "</td>"
									+ "<td>"
									+ PageUtils.escapeHtml(dbTempRow.getString("AccName"))
									+ "</td>"
									+ "<td class='hide'>"
									+ dbTempRow.getString("Currency")
									+ "</td>"
									+ "<td class='hide' desc='"
									+ PageUtils.escapeHtml(_GLAMdesc)
									+ "'>"
									+ dbTempRow.getString("GLAM")
									+ "</td>"
									+ "<td class='hide'>"
									+ dbTempRow.getString("ToGCRate")
									+ "</td>"
									+ (session.hasLocations() ? ("<td class='hide'>"
											+ (dbTempRow
													.getInt("LocationID") != 0 ? dbTempRow
													.getString("LocationID")
													: "") + "</td>")
											: "") + "</tr>");
				}

				if (rpMode == 2) {

					// The attribute values reuse escapeHtml. Currency is given both as its int id
					// and as its session name.
					PageUtils.appendHtml(
							b,
							"<Result SN=\"" + printedRowCount + "\" "
									+ "\t\t\t\t\tID=\""
									+ dbTempRow.getString("ID") + "\" "
									+ "\t\t\t\t\tCurrency=\""
									+ dbTempRow.getInt("Currency") + "\" "
									+ "\t\t\t\t\tCurrencyName=\"" + session
											.getCurrencyName(dbTempRow
													.getInt("Currency"))
									+ "\" "
									+ "\t\t\t\t\tAccNumber=\""
									+ PageUtils.escapeHtml(dbTempRow.getString("AccNumber")) + "\" "
									+ "\t\t\t\t\tBankName=\""
									+ PageUtils.escapeHtml(dbTempRow.getString("BankName")) + "\" "
									+ "\t\t\t\t\tAccType=\""
									+ PageUtils.escapeHtml(dbTempRow.getString("AccType")) + "\" "
									+ "\t\t\t\t\tAccName=\""
									+ PageUtils.escapeHtml(dbTempRow.getString("AccName")) + "\" "
									+ "\t\t\t\t/>\t");
				}

			}

			// After the rows, the table is closed, then page navigation and a record total
			// formatted from printedRowCount are added.
			if (rpMode == 1) {

				PageUtils.appendHtml(b, "</tbody>" + "</table>" + "</div>");

				PageUtils.appendHtml(b, PageUtils.pageNavHtml(session, db, filterData, sq1));
				PageUtils.appendHtml(
						b,
						PageUtils.buildTotalsHeader(session, filterData, PageUtils.translate(
								session, "Total")
								+ " "
								+ PageUtils.translate(session, "Records"), PageUtils.formatCount(
								(double) printedRowCount)));

			}
			if (rpMode == 2) {
				PageUtils.appendHtml(b,
						"<Totals TotalAccounts=\""
								+ PageUtils.formatCount((double) printedRowCount) + "\"/>"
								+ "</data>");
			}

			// Both results are closed, including the accounts list reused across the loop.
			dbTempRow.close();
			dbTempRow2.close();
		}

		else if ((rpMode != 4) && (rpMode != 5)) {

			// The header ties the picker name bankaccountpicker to this servlet's
			// Fin_BankAccPopJS.jsp path, which serves the search modes.
			PageUtils.appendPopupHeader(b, session,"bankaccountpicker","bankaccpop" ,"Fin_BankAccPopJS.jsp");
			PageUtils.appendPopupField(b, session, "ID", PageUtils.translate(session, "Bank Account") + "-ID");
			PageUtils.appendPopupField(b, session, "AccNumber",
					PageUtils.translate(session, "Account Number"));
			PageUtils.appendPopupField(b, session, "BankName",
					PageUtils.translate(session, "Bank Name"));
			PageUtils.appendPopupField(b, session, "AccType",
					PageUtils.translate(session, "Account Type"));
			PageUtils.appendPopupField(b, session, "AccName",
					PageUtils.translate(session, "Account Name"));
            if (session.hasLocations())
            	{
	            // The location filter starts at the company's location id.
	            PageUtils.appendLocationFilter(b, session, session.getCompanyLocationId() + "", null,
	    				"" );
            	}
			// popupextratask is always defined, but its body is filled only when AccrualAccounting
			// is 1. hintdata holds comma-separated row:cell pairs. For "line1:glam" the GLAM value
			// goes into tr.line1 td.glam input and the description into its popuppickerdesc span.
			// The function returns early for empty hintdata or a GLAM of '' or '0'.
			PageUtils.appendHtml(b,
			"<script type=\"text/javascript\">"
					+ "pU['bankaccountpicker'].popupextratask=function(hintdata,selectedrow)"
					+ "\n" + "{" + "\n" + "");
			if(session.getIntSetting("AccrualAccounting")==1)
			PageUtils.appendHtml(
					b,
					" if(hintdata=='') return;var GLAM=$(selectedrow).children().eq(7).text();\nif(GLAM=='' || GLAM=='0') return;var GLAMdesc=$(selectedrow).children().eq(7).attr('desc');\nvar pairs=hintdata.split(',');pairs.forEach(function(pair1) {  "
							+ " var pair = pair1.split(':'); "
							+ "  $('tr.'+pair[0]+' td.'+pair[1]+' input').val(GLAM); "
							+ "  $('tr.'+pair[0]+' td.'+pair[1]+' span.popuppickerdesc').text(GLAMdesc).addClass('updated'); });");
			
			
			// The function is closed in every case, so the script stays well formed whether or not
			// the body was added.
			PageUtils.appendHtml(b, "};\n"
			+"</script>");
			PageUtils.writeFooterScripts(b, session);
		}

		// The popup page gets an empty title, the built body, rpMode and a constant 1.
		PageUtils.renderPopupPage(request, response, db, session, "", b, rpMode, 1);
	}

	@Override
	public String getServletInfo() {
		return "Fin_BankAccPopJS";
	}

}
