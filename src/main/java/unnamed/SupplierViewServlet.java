/*
 * Serves the supplier listing. Depending on the integer request parameter rpMode it either emits
 * an advanced search form or runs one filtered, paged supplier query and writes the rows as an
 * HTML table, an XML document or a JSON object. In modes 1 to 3 the request filters are collected
 * into a column-to-value map, which SqlBuilder and the paging helpers turn into SQL. A single pass
 * over the result set then appends format-specific markup to one StringBuilder while summing
 * negative and non-negative balances. Every branch ends in ApplicationHelper.renderPage, which
 * receives the accumulated content and the mode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers on both the bare path and the .jsp-suffixed path, so either form of link
 * reaches the same code.
 */
@WebServlet(name = "Supp_View", urlPatterns = {"/Supp_View", "/Supp_View.jsp"})

public class SupplierViewServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession session) {
		// Both access checks run before any parameter is read or any query is built. This method
		// does not test a return value from either check.
		ApplicationHelper.checkAccess(request, response, session, connection);
		ApplicationHelper.checkPageAccess(request, session, connection, "108", true);

		// The script-name prefix is built into the search form's element ids and passed to the
		// footer scripts, so the radio buttons' onclick handlers and the hidden date div agree on
		// one id.
		String prefix = ApplicationHelper.getScriptName(request);
		String resultHtml = "";
		StringBuilder pageContent = new StringBuilder();
		// The mode picks the branch: 1 for HTML, 2 for XML, 3 for JSON, 4 or 5 for no content, and
		// any other value for the search form.
		int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");

		switch (rpMode) {

		// Cases 1 and 2 have no break and fall through into case 3. All three output formats share
		// the same filter parsing, query and row loop, and later differ only by rpMode checks.
		case 1: // rendering the report view as html

		case 2: // returning report view as xml

		case 3: // returning report view as json
			String sLocationId = "";
			// The location filter is read only when suppliers are attached to locations. Otherwise
			// sLocationId stays empty and never reaches the filter map.
			if (session.getIntSetting("SupplierAttachedToLocation") == 1) {
				sLocationId = ApplicationHelper.getLocationFilter(request, session, connection);
			}

			String sql = "";
			String sqlTotal = "";
			String sqlWhere = "";
			String sqlWhereAdv = "";
			String fields = "";
			String querystring = "";
			int pgNum = 0;

			Object LgCurrentBal = (Object) null;
			String dateObject, currentBal, iID, sContactName, sCompanyName, mNum, sEmail, sStatus, sAddress,
					sState_Region, sCountry, sWebsite;

			// DateObject names the date column the range applies to. The search form offers an
			// empty value, "DateReg" or "LastTransDate".
			if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "DateObject"))) {
				dateObject = ApplicationHelper.getStringParameter(request, "DateObject");
			} else {
				dateObject = "";
			}

			String startDate1 = ApplicationHelper.getStartDate(request, session);
			String stopDate1 = ApplicationHelper.getStopDate(request, session);
			// When no date column is chosen, the start and stop dates from the helper are
			// discarded. A date range then never reaches the filter map without a DateObject
			// beside it.
			if (dateObject.isEmpty()) {
				startDate1 = "";
				stopDate1 = "";
			}
			// Only the sign of CurrentBal matters further down. The form sends 1 for creditors, -1
			// for debtors and 0 for any, and a missing parameter leaves it at 0.
			int CurrentBal = 0;
			if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "CurrentBal"))) {
				CurrentBal = ApplicationHelper.getIntParameter(request, "CurrentBal");
			}

			if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "ID"))) {
				iID = ApplicationHelper.getStringParameter(request, "ID");
			} else {
				iID = "";
			}

			if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "ContactName"))) {
				sContactName = ApplicationHelper.getStringParameter(request, "ContactName");
			} else {
				sContactName = "";
			}

			if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "CompanyName"))) {
				sCompanyName = ApplicationHelper.getStringParameter(request, "CompanyName");
			} else {
				sCompanyName = "";
			}

			if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Status"))) {
				sStatus = ApplicationHelper.getStringParameter(request, "Status");
			} else {
				sStatus = "";
			}

			if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Address"))) {
				sAddress = ApplicationHelper.getStringParameter(request, "Address");
			} else {
				sAddress = "";
			}

			if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "State_Region"))) {
				sState_Region = ApplicationHelper.getStringParameter(request, "State_Region");
			} else {
				sState_Region = "";
			}

			if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Country"))) {
				sCountry = ApplicationHelper.getStringParameter(request, "Country");
			} else {
				sCountry = "";
			}

			if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Email"))) {
				sEmail = ApplicationHelper.getStringParameter(request, "Email");
			} else {
				sEmail = "";
			}

			if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Website"))) {
				sWebsite = ApplicationHelper.getStringParameter(request, "Website");
			} else {
				sWebsite = "";
			}

			if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "MobileNumber"))) {
				mNum = ApplicationHelper.getStringParameter(request, "MobileNumber");
			} else {
				mNum = "";
			}

			// ColumnVals collects only the active filters: each key is added only when its value
			// has text. SqlBuilder.supplierListQuery therefore sees just the conditions the user
			// asked for.
			Map<String, String> ColumnVals = new HashMap<String, String>();
			// The raw request.getParameter is used here so that an absent Status differs from an
			// empty one. When the parameter is missing entirely, enabled records ("1") are the
			// default. Choosing "Any" in the form sends an empty Status, which skips this default
			// and adds no Status filter. A non-empty Status overwrites this entry further down.
			if (request.getParameter("Status") == null) {
				ColumnVals.put("Status", "1");
			}

			if (ApplicationHelper.hasText(iID)) {
				ColumnVals.put("ID", iID);
			}
			// The balance filter is stored as an operator string rather than a number. For
			// example, CurrentBal=-1 puts "<0" under "CurrentBal", and CurrentBal=0 adds nothing.
			if (CurrentBal > 0) {
				ColumnVals.put("CurrentBal", ">" + 0);
			}
			if (CurrentBal < 0) {
				ColumnVals.put("CurrentBal", "<" + 0);
			}
			if (ApplicationHelper.hasText(sContactName)) {
				ColumnVals.put("ContactName", sContactName);
			}
			if (ApplicationHelper.hasText(sCompanyName)) {
				ColumnVals.put("CompanyName", sCompanyName);
			}
			if (ApplicationHelper.hasText(sAddress)) {
				ColumnVals.put("Address", sAddress);
			}
			if (ApplicationHelper.hasText(sState_Region)) {
				ColumnVals.put("State_Region", sState_Region);
			}
			if (ApplicationHelper.hasText(sCountry)) {
				ColumnVals.put("Country", sCountry);
			}
			if (ApplicationHelper.hasText(sEmail)) {
				ColumnVals.put("Email", sEmail);
			}
			if (ApplicationHelper.hasText(sWebsite)) {
				ColumnVals.put("Website", sWebsite);
			}
			if (ApplicationHelper.hasText(mNum)) {
				ColumnVals.put("MobileNumber", mNum);
			}
			// Both dates are present in the map only when DateObject is non-empty, because the
			// dates were cleared above otherwise.
			if (ApplicationHelper.hasText(startDate1)) {
				ColumnVals.put("startDate", startDate1);
			}
			if (ApplicationHelper.hasText(stopDate1)) {
				ColumnVals.put("stopDate", stopDate1);
			}
			if (ApplicationHelper.hasText(dateObject)) {
				ColumnVals.put("DateObject", dateObject);
			}
			if (ApplicationHelper.hasText(sStatus)) {
				ColumnVals.put("Status", sStatus);
			}

			// LocationID enters the map only when the location setting is on and the location
			// filter returned text.
			if (session.getIntSetting("SupplierAttachedToLocation") == 1) {
				if (ApplicationHelper.hasText(sLocationId)) {
					ColumnVals.put("LocationID", sLocationId);
				}
			}
			// qParts supplies the selected column list and the suffix appended last. The same
			// object is later handed to the row-count and page-navigation helpers for each format.
			QueryParts qParts = ApplicationHelper.createPaging(request, session);

			// The statement is assembled in a fixed order: SELECT and the columns, then the
			// supplier query built from the filter map, then the custom field fragment, then the
			// paging suffix. The suffix must stay last.
			sql += "SELECT " + qParts.getColumns() + SqlBuilder.supplierListQuery(ColumnVals);

			sql += ApplicationHelper.buildCustomFieldQuery("suppliers", 4, (Object) null, request, pageContent,
					session, connection);
			sql += " " + qParts.suffix;
			QueryResult rs1 = connection.executeQuery(sql);

			// j counts the rows written. It is the 1-based SN of each XML and JSON record, decides
			// whether a JSON record needs a leading comma, and becomes the record total at the
			// end.
			int j = 0, g = 0;
			// The totals accumulate in the row loop. A negative balance adds to totalDebit; a zero
			// or positive balance adds to totalCredit.
			double totalCredit = 0;
			double totalDebit = 0;
			boolean CanSetLimit = false, CanViewFinInfo = false;
			String sClass = "";

			double LgSCurrentBal = 0;
			// CanViewFinInfo decides whether the last transaction date, balance and credit limit
			// appear in any format. CanSetLimit only turns the HTML credit limit cell into an edit
			// link.
			CanSetLimit = session.hasPrivilege(247);
			CanViewFinInfo = session.hasPrivilege(246);

			ApplicationHelper.countTotalRows(session, connection, qParts, sql);

			// form the columns and headings for the html, xml and json output
			String[] custCols = null, custColTypes = null;
			// HasCF decides whether custom field columns are laid out. When set, each mode loads
			// its own layout into custCols and custColTypes before the loop.
			boolean HasCF = ApplicationHelper.isCustFieldFlagged("suppliers", 55, (Object) null, request, pageContent,
					session, connection);

			// The HTML header cells must follow the same order as the data cells written per row:
			// ID, Status, Contact Name, Company Name, Mobile Number, Email, then the three
			// financial columns only with CanViewFinInfo, then Address, custom fields, the
			// optional location and Date Registered.
			if (rpMode == 1) {
				ApplicationHelper.appendWarningMessage(
						pageContent,
						"<div  class=\"scrolldiv table-responsive\">"
								+ "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
								+ "<thead><tr><th st=\"1\">ID</th>"
								+ "<th st=\"0\">"
								+ ApplicationHelper.localizeLabel(session, "Status")
								+ "</th>  "
								+ "<th st=\"0\">"
								+ ApplicationHelper.localizeLabel(session, "Contact Name")
								+ "</th>"
								+ "<th st=\"0\">"
								+ ApplicationHelper.localizeLabel(session, "Company Name")
								+ "</th>"
								+ "<th st=\"0\">"
								+ ApplicationHelper.localizeLabel(session, "Mobile Number")
								+ "</th>"
								+ "<th st=\"0\">"
								+ ApplicationHelper.localizeLabel(session, "Email")
								+ "</th>"
								+ (CanViewFinInfo ? "<th st=\"3\">"
										+ ApplicationHelper.localizeLabel(session, "Last Trans Date")
										+ "</th>" + "<th st=\"2\">"
										+ ApplicationHelper.localizeLabel(session, "Current Balance")
										+ "</th>" + "<th st=\"2\">"
										+ ApplicationHelper.localizeLabel(session, "Credit Limit")
										+ "</th>" : "") + "<th st=\"0\">"
								+ ApplicationHelper.localizeLabel(session, "Address")
								+ "</th>"
								+ "");
				if (HasCF) {
					// grx[0] holds the custom column names and grx[1] their type codes. The two
					// arrays are parallel and are indexed together in the row loop.
					String grx[][] = ApplicationHelper.getCustFieldLayoutFor("suppliers", 52, (Object) null,
							request, pageContent, session, connection);
					custCols = grx[0];
					custColTypes = grx[1];
				}

				// The location header appears under the same setting that later adds the location
				// cell to each row, so header and row widths match.
				ApplicationHelper
						.appendWarningMessage(
								pageContent,
								""
										+ (session.getIntSetting("SupplierAttachedToLocation") == 1 ? "     <th st=\"0\">"
												+ session.getLocationLabel() + "</th>"
												: "")
										+ "<th st=\"3\">"
										+ ApplicationHelper.localizeLabel(session, "Date Registered")
										+ "</th>"

										+ "</tr>"
										+ "</thead>" + "<tbody>");
			}
			// The XML root opens with paging data and the two permission flags written as 1 or 0.
			// It also carries the location setting as SAL, which tells a reader whether LocationID
			// values are meaningful.
			if (rpMode == 2) {
				ApplicationHelper
						.appendWarningMessage(
								pageContent,
								"<data>"
										+ ApplicationHelper.pageNavXml(session, connection, qParts, sql)
										+ "<CanSetLimit>" + (CanSetLimit ? "1" : "0") + "</CanSetLimit>"
										+ "<CanViewFinInfo>" + (CanViewFinInfo ? "1" : "0") + "</CanViewFinInfo>"
										+ "<SAL>" + session.getIntSetting("SupplierAttachedToLocation") + "</SAL>");
				if (HasCF) {
					String grx[][] = ApplicationHelper.getCustFieldLayoutFor("suppliers", 51, (Object) null,
							request, pageContent, session, connection);
					custCols = grx[0];
					custColTypes = grx[1];
				}
			} // xml

			// The JSON object opens with status, paging and currency fields and leaves the records
			// array open. The array is closed after the loop together with recordcount.
			if (rpMode == 3) {
				ApplicationHelper
						.appendWarningMessage(
								pageContent,
								"{\"status\":\"1\","
										+ ApplicationHelper.pageNavJson(session, connection, qParts, sql)
										+ ",\"Currency\":\"" + session.getCurrencyCode() + "\" "
										+ ",\"CurrencySymbol\":\"" + session.getCurrencySymbol()
										+ "\" "
										+ ",\"records\":[");
				if (HasCF) {
					String grx[][] = ApplicationHelper.getCustFieldLayoutFor("suppliers", 50, (Object) null,
							request, pageContent, session, connection);
					custCols = grx[0];
					custColTypes = grx[1];
				}
			} // json

			while (rs1.next()) {
				// alternate row parity
				if (g == 1) {
					g = 0;
				} else {
					g = 1;

				}

				j = j + 1;

				// sClass colours the HTML balance cell and is sent as the XML class attribute. For
				// example, a balance of -150.5 gives "red" and adds -150.5 to totalDebit, while 0
				// gives "green" and adds nothing to totalCredit.
				LgSCurrentBal = rs1.getDouble("SCurrentBal");
				sClass = "";
				if (LgSCurrentBal < 0) {
					sClass = "red";
				} else {
					sClass = "green";
				}
				// With balances -100, 40 and 0, the loop ends with totalDebit -100 and totalCredit
				// 40.
				if (LgSCurrentBal < 0) {
					totalDebit += LgSCurrentBal;
				} else {
					totalCredit += LgSCurrentBal;
				}

				if (rpMode == 1) {
					// The first cell holds the ID followed by links to the details, rate and edit
					// pages. The mobile and email cells become SMS or mail links only when a value
					// is present and are otherwise empty. A zero balance shows an empty cell. A
					// zero credit limit shows "set limit" as link text when CanSetLimit is set, or
					// nothing when it is not.
					ApplicationHelper.appendWarningMessage(
							pageContent,
							"<tr><td>"
									+ rs1.getString("ID")
									+ "<a href=\"Supp_Details.jsp?_durl=1&ID="
									+ rs1.getString("ID")
									+ "\" "
									+ "title=\""
									+ ApplicationHelper.localizeLabel(session, "Details of")
									+ " "
									+ ApplicationHelper.localizeLabel(session, session.getPartyTerm())
									+ " with ID:"
									+ rs1.getString("ID")
									+ "\"><i class=\"taskicon fa fa-info-circle\"/></a>"
									+ "<a href=\"Supp_Rate.jsp?_durl=1&ID="
									+ rs1.getString("ID")
									+ "\" "
									+ "title=\""
									+ ApplicationHelper.localizeLabel(session, "Supply Rate Analysis for")
									+ " "
									+ ApplicationHelper.localizeLabel(session, session.getPartyName())
									+ " with ID:"
									+ rs1.getString("ID")
									+ "\"><i class=\"taskicon fa fa-line-chart\"/></a>"
									+ "<a href=\"Supp_Edit.jsp?_durl=1&ID="
									+ rs1.getString("ID")
									+ "\" "
									+ "title=\""
									+ ApplicationHelper.localizeLabel(session, "Edit")
									+ " "
									+ ApplicationHelper.localizeLabel(session, session.getPartyTerm())
									+ " with ID:"
									+ rs1.getString("ID")
									+ "\"><i class=\"taskicon fa fa-pencil\"/></a>"
									+ ("")
									+ "</td>"
									+ "<td>"
									+ (rs1.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"
											: "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")
									+ "</td>"
									+ "<td>"
									+ encodeHtml(rs1.getString("ContactName"))
									+ "</td>\t\t\n"
									+ "<td>"
									+ encodeHtml(rs1.getString("CompanyName"))
									+ "</td>"
									+ "<td>"
									+

									(!ApplicationHelper.isPresent(rs1.getString("MobileNumber")) ? ""
											: "<a href=\"User_SMS.jsp?To=" + encodeHtml(rs1.getString("MobileNumber")) + "\" "
													+ "title=\"Send SMS to " + session.getPartyTerm() + " with ID:"
													+ rs1.getString("ID") + " : " + encodeHtml(rs1.getString("ContactName"))
													+ " \"" + ">" + encodeHtml(rs1.getString("MobileNumber"))
													+ "</a>"
											+ ("")
											+ "") +

									"\t\t</td>\t\n"
									+ "<td>"

									+ (!ApplicationHelper.isPresent(rs1.getString("Email")) ? ""
											: "<a href=\"User_Mail.jsp?To=" + encodeHtml(rs1.getString("Email")) + "\" "
													+ "title=\"Send Mail to " + session.getPartyName()
													+ " with ID:" + rs1.getString("ID") + " : "
													+ encodeHtml(rs1.getString("ContactName")) + " \"" + ">"
													+ encodeHtml(rs1.getString("Email")) + "</a>"
											+ ("")
											+ "") +

									"\t\t</td>\t\t\n"
									+

									(CanViewFinInfo ? "<td>"
											+ ApplicationHelper
													.formatDateOrDefault(session
															.dateFormat,
															session.getTimeZone(), rs1
																	.getString("LastTransDate"),
															"")
											+ "</td>\t\t\n" + "<td class='"
											+ sClass
											+ "'>"
											+ (rs1.getDouble("SCurrentBal") != 0 ? ApplicationHelper
													.formatCurrency(rs1.getDouble("SCurrentBal"),
															session.getCurrencySymbol()) : "")
											+ "</td>" + "<td>"
											+ (CanSetLimit ? "<a href=\"Supp_EditCreditLimit.jsp?_durl=1&ID="
													+ rs1.getString("ID") + "\" title=\""
													+ "Edit Credit Limit for " + session.getPartyTerm()
													+ " with ID:" + rs1.getString("ID") + "\" >"
													+ (rs1.getDouble("CreditLimit") != 0 ? ApplicationHelper
															.formatCurrency(rs1.getDouble("CreditLimit"),
																	session.getCurrencySymbol())
															: "set limit")
													+ "</a>"
													: (rs1.getDouble("CreditLimit") != 0 ? ApplicationHelper
															.formatCurrency(rs1.getDouble("CreditLimit"),
																	session.getCurrencySymbol())
															: ""))
											+ "</td>"
											: "")
									+

									"<td>" + encodeHtml(rs1.getString("Address")) + "</td>" + "");
					if (HasCF) {

						// countFields gives the loop bound, and the same index a reads both the
						// column name and its type code.
						int f = ApplicationHelper.countFields(custCols);

						for (int a = 0; a < f; a++) {
							String custColValue = "";
							// Type "1" gives two decimals. Type "3" gives a date that falls back
							// to the row's formatted DateTime. Type "4" gives a date only. Type
							// "2" shows a tick for "1" and a cross otherwise. Type "5" has three
							// icons for "1", "0" and anything else, including null. Any other type
							// gives HTML-encoded text.
							switch (custColTypes[a]) { // datatype
							case "1":
								custColValue = ApplicationHelper.formatDecimal(rs1.getDouble(custCols[a]),
										2);
								break;

							case "3":
								custColValue = ApplicationHelper.formatDateOrDefault(session.dateFormat,
										session.getTimeZone(), rs1.getString(custCols[a]),
										ApplicationHelper.formatTimestamp(rs1.getString("DateTime")));
								break;
							case "4":
								custColValue = ApplicationHelper.formatDateOnly(session.dateFormat,
										session.getTimeZone(), rs1.getString(custCols[a]));
								break;
							case "2":
								String recordClass1 = rs1.getString(custCols[a]);
								if ("1".equals(recordClass1)) {
									custColValue = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
								} else {
									custColValue = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
								}
								break;
							case "5":
								recordClass1 = rs1.getString(custCols[a]);
								if ("1".equals(recordClass1)) {
									custColValue = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
								} else {
									if ("0".equals(recordClass1)) {
										custColValue = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
									} else {
										custColValue = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
									}
								}
								break;
							default:
								custColValue = encodeHtml(rs1.getString(custCols[a]));
							}

							// Each custom cell carries its column name and type code as attributes
							// next to the displayed value.
							ApplicationHelper.appendWarningMessage(pageContent, "<td header=\"" + custCols[a]
									+ "\" type=\"" + custColTypes[a] + "\" >" + custColValue + "</td>");
						}

					}
					// The optional location cell and the registration date close the row, matching
					// the end of the header.
					ApplicationHelper.appendWarningMessage(pageContent,
							(session.getIntSetting("SupplierAttachedToLocation") == 1 ? "                           <td>"
									+ session.getLocationName(rs1.getInt("LocationID")) + "</td>" : "")
									+
									"\t\t\t\t<td>"
									+ ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(),
											rs1.getString("DateReg")) + "</td>"
									+ ""

									+ "</tr>");
				} // html
				if (rpMode == 2) { // xml
					// Each supplier becomes one Result element whose attributes carry the row
					// fields. The financial attributes appear only with CanViewFinInfo, with
					// CurrentBal to two decimals and CreditLimit through formatAmount.
					ApplicationHelper.appendWarningMessage(
							pageContent,
							"<Result SN=\""
									+ j
									+ "\" "
									+ "ID=\""
									+ rs1.getString("ID")
									+ "\" "
									+ "Status=\""
									+ rs1.getString("Status")
									+ "\" "
									+ "LocationID=\""
									+ rs1.getString("LocationID")
									+ "\" "
									+
									"ContactName=\""
									+ ApplicationHelper.escapeXml(rs1.getString("ContactName"))
									+ "\" "
									+
									"CompanyName=\""
									+ ApplicationHelper.escapeXml(rs1.getString("CompanyName"))
									+ "\" "
									+
									"MobileNumber=\""
									+ ApplicationHelper.escapeXml(rs1.getString("MobileNumber"))
									+ "\" "
									+
									"Email=\""
									+ ApplicationHelper.escapeXml(rs1.getString("Email"))
									+ "\" "
									+
									"Website=\""
									+ ApplicationHelper.escapeXml(rs1.getString("Website"))
									+ "\" "
									+
									(CanViewFinInfo ? "LastTransDate=\""
											+ ApplicationHelper
													.formatDateOrDefault(session
															.dateFormat,
															session.getTimeZone(), rs1
																	.getString("LastTransDate"),
															"") + "\" " +

											"CurrentBal=\""
											+ ApplicationHelper
													.formatDecimal(
															rs1.getDouble("SCurrentBal"),
															2)
											+ "\" " +

											"CreditLimit=\""
											+ ApplicationHelper
													.formatAmount(rs1
															.getDouble("CreditLimit"))
											+ "\" "
											: "")
									+
									"DateReg=\""
									+ ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(),
											rs1.getString("DateReg")) + "\" " + "Currency=\" "
									+ session.getCurrencySymbol() + "  \" \n" + "class=\"" + sClass + "\" "
									+ ">\t");

					// In XML, custom fields become AFD child elements tagged with their type code.
					// Unlike HTML, types "2" and "5" carry the stored value itself rather than an
					// icon.
					if (HasCF) {

						int f = ApplicationHelper.countFields(custCols);

						for (int a = 0; a < f; a++) {
							String custColValue = "";
							switch (custColTypes[a]) { // datatype
							case "1":
								custColValue = ApplicationHelper.formatDecimal(rs1.getDouble(custCols[a]),
										2);
								break;
							case "3":
								custColValue = ApplicationHelper.formatDateOrDefault(session.dateFormat,
										session.getTimeZone(), rs1.getString(custCols[a]),
										ApplicationHelper.formatTimestamp(rs1.getString("DateTime")));
								break;
							case "4":
								custColValue = ApplicationHelper.formatDateOnly(session.dateFormat,
										session.getTimeZone(), rs1.getString(custCols[a]));
								break;
							case "2":
							case "5":
								custColValue = rs1.getString(custCols[a]);
								break;
							default:
								custColValue = rs1.getString(custCols[a]);
								break;
							}
							ApplicationHelper.appendWarningMessage(pageContent, "<AFD dt=\"" + custColTypes[a] + "\">"
									+ custColValue + "</AFD>");
						}

					}
					// Closing the element here keeps the AFD children inside their own Result.
					ApplicationHelper.appendWarningMessage(pageContent, "</Result>\t");
				} // xml
				if (rpMode == 3) { // json
					// A comma precedes every record except the first, decided by j. The first
					// record starts with "{" and the third with ",{". Every value is written as a
					// JSON string, and Address, State_Region and Country are included here
					// although the XML rows omit them.
					ApplicationHelper.appendWarningMessage(
							pageContent,
							(j == 1 ? "" : ",") + "{"
									+
									"\"SN\":\""
									+ j
									+ "\" "
									+
									",\"ID\":\""
									+ rs1.getString("ID")
									+ "\" "
									+
									",\"LocationID\":\""
									+ rs1.getString("LocationID")
									+ "\" "
									+
									",\"Status\":\""
									+ rs1.getString("Status")
									+ "\" "
									+
									",\"ContactName\":\""
									+ ApplicationHelper.escapeJson(rs1
											.getString("ContactName")) + "\" " +
									",\"CompanyName\":\""
									+ ApplicationHelper.escapeJson(rs1
											.getString("CompanyName")) + "\" "
									+
									",\"MobileNumber\":\""
									+ ApplicationHelper.escapeJson(rs1.getString("MobileNumber"))
									+ "\" "
									+
									",\"Email\":\""
									+ ApplicationHelper.escapeJson(rs1.getString("Email"))
									+ "\" "
									+
									",\"Website\":\""
									+ ApplicationHelper.escapeJson(rs1.getString("Website"))
									+ "\" "
									+
									",\"Address\":\""
									+ ApplicationHelper.escapeJson(rs1.getString("Address"))
									+ "\" "
									+
									",\"State_Region\":\""
									+ ApplicationHelper.escapeJson(rs1.getString("State_Region"))
									+ "\" "
									+
									",\"Country\":\""
									+ ApplicationHelper.escapeJson(rs1.getString("Country"))
									+ "\" "
									+

									(CanViewFinInfo ? ",\"LastTransDate\":\""
											+ ApplicationHelper
													.formatDateOrDefault(session
															.dateFormat,
															session.getTimeZone(), rs1
																	.getString("LastTransDate"),
															"") + "\" " +

											",\"CurrentBal\":\""
											+ ApplicationHelper
													.formatDecimal(
															rs1.getDouble("SCurrentBal"),
															2)
											+ "\" " +

											",\"CreditLimit\":\""
											+ ApplicationHelper
													.formatAmount(rs1
															.getDouble("CreditLimit"))
											+ "\" "
											: "")
									+
									",\"DateReg\":\""
									+ ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(),
											rs1.getString("DateReg")) + "\" " + "");

					// Custom fields are added as extra keys on the same record object. Type "3"
					// falls back to an empty string here instead of the row timestamp used by HTML
					// and XML.
					if (HasCF) {

						int f = ApplicationHelper.countFields(custCols);

						for (int a = 0; a < f; a++) {
							String custColValue = "";
							switch (custColTypes[a]) { // datatype
							case "1":
								custColValue = ApplicationHelper.formatDecimal(rs1.getDouble(custCols[a]),
										2);
								break;
							case "3":
								custColValue = ApplicationHelper.formatDateOrDefault(session.dateFormat,
										session.getTimeZone(), rs1.getString(custCols[a]), "");
								break;
							case "4":
								custColValue = ApplicationHelper.formatDateOnly(session.dateFormat,
										session.getTimeZone(), rs1.getString(custCols[a]));
								break;
							case "2":
							case "5":
								custColValue = rs1.getString(custCols[a]);
								break;
							default:
								custColValue = rs1.getString(custCols[a]);
								break;
							}
							// Both the column name and the value go through escapeJson, so custom
							// column names cannot break the key quoting.
							ApplicationHelper.appendWarningMessage(pageContent,
									",\"" + ApplicationHelper.escapeJson(custCols[a]) + "\" :\""
											+ ApplicationHelper.escapeJson(custColValue) + "\" ");
						}

					}
					ApplicationHelper.appendWarningMessage(pageContent, "}");
				} // json

			} // endwhile
			// The result set is closed once all rows are written. The totals below depend only on
			// j and the two accumulated sums.
			rs1.close();

			// After the table closes, page navigation and the record total are added. The debit
			// and credit rows appear only with CanViewFinInfo and only when their sum is non-zero.
			if (rpMode == 1) { // html
				ApplicationHelper.appendWarningMessage(pageContent, "</tbody></table></div>");
				ApplicationHelper.appendWarningMessage(pageContent, ApplicationHelper
						.pageNavHtml(session, connection, qParts, sql));
				ApplicationHelper.appendWarningMessage(
						pageContent,
						ApplicationHelper.buildTotalsHeader(
								session,
								qParts,
								(ApplicationHelper.localizeLabel(session, "Total") + " " + ApplicationHelper
										.localizeLabel(session, "Records")),
								ApplicationHelper.formatAmount(j)));
				if (CanViewFinInfo) {
					if (totalDebit != 0) {
						ApplicationHelper
								.appendWarningMessage(
										pageContent,
										ApplicationHelper.buildTotalsRow(
												session,
												ApplicationHelper.localizeLabel(session, "Total")
														+ " "
														+ ApplicationHelper
																.localizeLabel(session, "Debit"),
												ApplicationHelper.formatCurrency(totalDebit,
														session.getCurrencySymbol())));
					}
					if (totalCredit != 0) {
						ApplicationHelper
								.appendWarningMessage(
										pageContent,
										ApplicationHelper.buildTotalsRow(
												session,
												ApplicationHelper.localizeLabel(session, "Total")
														+ " "
														+ ApplicationHelper
																.localizeLabel(session, "Credit"),
												ApplicationHelper.formatCurrency(totalCredit,
														session.getCurrencySymbol())));
					}
				}
			} // html
			// TotalSuppliers is always written. The debit and credit totals, prefixed by the
			// currency symbol and formatted to two decimals, follow only with CanViewFinInfo, and
			// then the data root is closed.
			if (rpMode == 2) {
				ApplicationHelper
						.appendWarningMessage(
								pageContent,
								"<Totals TotalSuppliers=\"" + ApplicationHelper.formatAmount(j) + "\"/>"
										+ (CanViewFinInfo ? "<Totals Name=\"Total Debit\" Value=\"" + session.getCurrencySymbol() + " "
												+ ApplicationHelper.formatDecimal(totalDebit, 2) + "\"/>" +
												"<Totals Name=\"Total Credit\" Value=\"" + session.getCurrencySymbol() + " "
												+ ApplicationHelper.formatDecimal(totalCredit, 2) + "\"/>"
												: "") + "</data>");
			} // xml
			// The records array is closed and recordcount equals j. With no rows the output is
			// "records":[] and recordcount "0".
			if (rpMode == 3) {
				ApplicationHelper.appendWarningMessage(pageContent, "],\"recordcount\":\"" + j + "\" " +
						"}");
			} // json
			break;

		// Modes 4 and 5 append nothing, but still reach renderPage below with an empty content
		// builder.
		case 4:
		case 5:

			break;
		// The form field names match the parameters read in modes 1 to 3 (ID, Status, ContactName,
		// CompanyName, Address, State_Region, Email, Website, CurrentBal and DateObject), so a
		// submitted search feeds the filter map directly.
		default: // displays the html elements for user interaction

			// the advanced search form
			ApplicationHelper.appendFormHeader(pageContent, session, prefix, new String[0]);

			// When custom field search is flagged, the standard filters go in a left column and
			// the custom field inputs in a right column. The wrapper opened here is closed after
			// the custom fields.
			boolean HasCFS = ApplicationHelper.isCustFieldFlagged("suppliers", 22, (Object) null, request,
					pageContent, session, connection);

			if (HasCFS) {
				ApplicationHelper.appendWarningMessage(pageContent,
						"<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
			}

			if (session.getIntSetting("SupplierAttachedToLocation") == 1) {
				ApplicationHelper.appendLocationSelect(pageContent, session);
			}
			ApplicationHelper.appendTextFilter(pageContent, session, "ID",
					ApplicationHelper.localizeLabel(session, "ID"));

			// "Any" has an empty value, so submitting it sends a present but empty Status and
			// bypasses the enabled-only default. "Enabled" is preselected when
			// HideDisabledRecordsinViews is 1.
			ApplicationHelper
					.appendSelectFilter(
							pageContent,
							session,
							ApplicationHelper.localizeLabel(session, "Status"),
							"<select class=\"form-control\" name=\"Status\"><option value=\"\">"
									+ ApplicationHelper.localizeLabel(session, "Any") + "</option>"
									+ "<option value=\"1\" "
									+ (session.getIntSetting("HideDisabledRecordsinViews") == 1 ? "selected" : "")
									+ " >" + ApplicationHelper.localizeLabel(session, "Enabled") + "</option>"
									+ "<option value=\"0\" >"
									+ ApplicationHelper.localizeLabel(session, "Disabled") + "</option>"
									+ "</select>"
									+ ("") + "");
			ApplicationHelper
					.appendTextFilter(pageContent, session, "ContactName",
							ApplicationHelper.localizeLabel(session, "Contact Name"));
			ApplicationHelper
					.appendTextFilter(pageContent, session, "CompanyName",
							ApplicationHelper.localizeLabel(session, "Company Name"));
			ApplicationHelper.appendTextFilter(pageContent, session, "Address",
					ApplicationHelper.localizeLabel(session, "Address"));

			ApplicationHelper
					.appendTextFilter(pageContent, session, "State_Region",
							ApplicationHelper.localizeLabel(session, "State/Region"));

			ApplicationHelper.appendTextFilter(pageContent, session, "Email",
					ApplicationHelper.localizeLabel(session, "Email"));
			ApplicationHelper.appendTextFilter(pageContent, session, "Website",
					ApplicationHelper.localizeLabel(session, "Website"));

			// The option values 0, -1 and 1 feed the sign checks on CurrentBal that pick "<0",
			// ">0" or no balance filter.
			ApplicationHelper.appendSelectFilter(pageContent, session, ApplicationHelper
					.localizeLabel(session, "Current Balance"), "<select class=\"form-control\" name=\"CurrentBal\" "
					+ " >" +
					"<option value='0'>" + ApplicationHelper.localizeLabel(session, "Any") + "</option>" +
					"<option value='-1' >" + ApplicationHelper.localizeLabel(session, "Debtors") + "</option>" +
					"<option value='1' >"
					+ ApplicationHelper.localizeLabel(session, "Creditors") + "</option>" +
					"</select>");

			// The DateObject radios send an empty value, "DateReg" or "LastTransDate". The two
			// date choices show the prefix-named date div and "None", which is checked by default,
			// hides it.
			ApplicationHelper
					.appendSelectFilter(
							pageContent,
							session,
							ApplicationHelper.localizeLabel(session, "Date")
									+ " "
									+ ApplicationHelper.localizeLabel(session, "parameter")
									+ " "
									+ ApplicationHelper.localizeLabel(session, "to")
									+ " "
									+ ApplicationHelper.localizeLabel(session, "use"),
							"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"\" onclick=\"$('#"
									+ prefix
									+ "dateparameter').hide('slow')\" checked "
									+ "   />None &nbsp;&nbsp;" +
									"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateReg\" onclick=\"$('#"
									+ prefix
									+ "dateparameter').show('slow')\" "
									+ "    />Date Registered &nbsp;&nbsp;" +
									"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"LastTransDate\" onclick=\"$('#"
									+ prefix
									+ "dateparameter').show('slow')\" "
									+ "  />Last Transaction Date \n" +
									"");
			// This div's id must equal the one built in the radio onclick handlers. It starts
			// hidden to match the default "None" choice.
			ApplicationHelper.appendWarningMessage(pageContent, "<div id=\"" + prefix
					+ "dateparameter\" style=\"display:none\">   \n");
			ApplicationHelper.appendDateRangeFields(pageContent, session);
			ApplicationHelper.appendWarningMessage(pageContent, "</div>");

			if (HasCFS) {
				ApplicationHelper.appendWarningMessage(pageContent,
						"</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
				// The custom field search inputs fill the right-hand column opened just above.
				ApplicationHelper.renderCustomFields("suppliers", 2, (Object) null, request, pageContent, session,
						connection);
				ApplicationHelper.appendWarningMessage(pageContent, "</div></div>");
			}

			ApplicationHelper.appendFooterScripts(pageContent, session, prefix);
			break;
		} // endswitch

		// Every mode ends here. The title is the localized "View " plus the party term, and rpMode
		// is passed along with the content built above.
		ApplicationHelper.renderPage(request, response, connection, session,
				ApplicationHelper.localizeLabel(session, "View " + session.getPartyTerm()),
				pageContent, rpMode);
	}

	// A null input returns null. Otherwise &, <, >, double quote and single quote become entities
	// and every other character is copied. For example, A&B <Co> becomes A&amp;B &lt;Co&gt;. The
	// builder starts at the input length and grows as entities lengthen the text.
	private static String encodeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Supp_View";
	}
}
