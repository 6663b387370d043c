/*
 * Serves a filtered listing of stock held in bins, with rpMode choosing the output: a search form
 * by default, an HTML table for 1, an XML document for 2, and for 3 a query run that writes no row
 * markup; 4 and 5 add nothing. For modes 1 to 3, request parameters are gathered into a filter
 * map, SqlBuilder.rawMaterialBinQuery turns the map into the query text that follows the column
 * list, and the paging parts from createPaging wrap it before execution. Each row is written in
 * the chosen format, and its quantity and stock value are added to a CurrencyTotals for its
 * currency; those totals are written after all rows. Every path ends in
 * ApplicationHelper.renderPage, which receives the built content and rpMode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet is mapped to the bare object name and to the same name ending in ".jsp", so links in
 * either form reach this class.
 */
@WebServlet(name = StocksBinViewServlet.OBJECT_NAME, urlPatterns = {"/" + StocksBinViewServlet.OBJECT_NAME, "/" + StocksBinViewServlet.OBJECT_NAME + ".jsp"})
public class StocksBinViewServlet extends ApplicationServlet {

	// Used both in the servlet mapping above and as the value returned by getServletInfo.
	public static final String OBJECT_NAME = "RawM_StocksBinView";

	// The access check and the module privilege check run before any parameter is read or any
	// content is built. The method then branches on rpMode, and every branch falls through to the
	// single renderPage call at the end.
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkModulePrivilege(request, session, db, "169", true);
		String scriptname = ApplicationHelper.getScriptName(request);
		String queryMsg = "";
		StringBuilder pageContent = new StringBuilder();
		// Any value outside 1 to 5 falls to the default branch, which builds the search form.
		int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
		switch (rpMode) {
			// In these modes pageContent stays empty, so renderPage receives only the title and an
			// empty body.
			case 4:
			case 5: {
				break; //do nothing
			}
			case 1:
			case 2:
			case 3: {//view
				// Start and stop dates come through helpers that also take the session, and the
				// location helper receives the same "130" argument that the location picker in the
				// form receives.
				String StartDate = ApplicationHelper.getStartDate(request, session);
				String StopDate = ApplicationHelper.getStopDate(request, session);
				String LocationID = ApplicationHelper.getLocationId(request, session, db, "130");
				int currencyType = ApplicationHelper.getCurrencyOption(request);
				ApplicationHelper.getExtraColumns(currencyType);
				String PriceID = "";
				// Defaults to "DateTime", which is also the value of the form's checked radio
				// button. The form's other button sends "-1".
				String DateObject = "DateTime";
				if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "DateObject"))) {
					DateObject = ApplicationHelper.getRequestValue(request, "DateObject");
				}
				// "-1" is the form's "ignore date" choice. Blanking both dates keeps startDate and
				// stopDate out of qryMap further down, but DateObject itself is still passed on.
				if (DateObject.equalsIgnoreCase("-1")) {
					StartDate = "";
					StopDate = "";
				}
				String ID = "";
				// Each optional filter stays empty unless hasValue accepts the parameter. The
				// MaterialID parameter is stored in RID and reaches the query builder under the
				// key "RID".
				if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "ID"))) {
					ID = ApplicationHelper.getRequestValue(request, "ID");
				}
				String StockID = "";
				if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "StockID"))) {
					StockID = ApplicationHelper.getRequestValue(request, "StockID");
				}
				String Remarks = "";
				if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "Remarks"))) {
					Remarks = ApplicationHelper.getRequestValue(request, "Remarks");
				}
				String SupplierID = "";
				if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "SupplierID"))) {
					SupplierID = ApplicationHelper.getRequestValue(request, "SupplierID");
				}
				String RID = "";
				if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "MaterialID"))) {
					RID = ApplicationHelper.getRequestValue(request, "MaterialID");
				}
				String WareHouseID = "";
				if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "WareHouseID"))) {
					WareHouseID = ApplicationHelper.getRequestValue(request, "WareHouseID");
				}
				String reportCurrency = "";
				if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "Currency"))) {
					reportCurrency = ApplicationHelper.getRequestValue(request, "Currency");
				}

				// per table parameters
				Map qryMap = new HashMap();
				if (ApplicationHelper.isNotEmpty(ID)) {
					qryMap.put("ID", ID);
				}
				if (ApplicationHelper.isNotEmpty(StockID)) {
					qryMap.put("StockID", StockID);
				}
				if (ApplicationHelper.isNotEmpty(Remarks)) {
					qryMap.put("Remarks", Remarks);
				}
				if (ApplicationHelper.isNotEmpty(SupplierID)) {
					qryMap.put("SupplierID", SupplierID);
				}
				if (ApplicationHelper.isNotEmpty(LocationID)) {
					qryMap.put("LocationID", LocationID);
				}
				if (ApplicationHelper.isNotEmpty(session.locationIds)) {
					qryMap.put("LocationIDs", session.locationIds);
				}
				if (ApplicationHelper.isNotEmpty(RID)) {
					qryMap.put("RID", RID);
				}
				if (ApplicationHelper.isNotEmpty(WareHouseID)) {
					qryMap.put("WareHouseID", WareHouseID);
				}
				if (ApplicationHelper.isNotEmpty(reportCurrency)) {
					qryMap.put("Currency", reportCurrency + "");
				}
				if (ApplicationHelper.isNotEmpty(StartDate)) {
					qryMap.put("startDate", StartDate);
				}
				if (ApplicationHelper.isNotEmpty(StopDate)) {
					qryMap.put("stopDate", StopDate);
				}
				if (ApplicationHelper.isNotEmpty(DateObject)) {
					qryMap.put("DateObject", DateObject);
				}

				// whereClause is placed directly after the paging column list, and qParts.clause
				// is appended after it. The builder's text must therefore supply everything
				// between the columns and that trailing clause.
				QueryParts qParts = ApplicationHelper.createPaging(request, session);
				String whereClause = SqlBuilder.rawMaterialBinQuery(qryMap);
				String mysqlString = "SELECT " + qParts.getColumns() + whereClause;
				mysqlString += " " + qParts.clause;
				QueryResult rs = db.executeQuery(mysqlString);
				int resultCount = 0;
				// Table mode writes the header once. The office column appears only when
				// getOfficeFlag() is 1, and the row cells further down test the same flag, so
				// header and body keep the same column count.
				if (rpMode == 1) {
					ApplicationHelper.appendWarningMessage(pageContent, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
							+ "<th class=\"notaggregateable\" st=\"1\">"
							+ "ID</th>"
							+ "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time") + "</th>"
							+ "<th st=\"1\" >" + ApplicationHelper.translate(session, "Stock") + " ID</th>"
							+ "<th st=\"0\">" + ApplicationHelper.translate(session, session.getMaterialLabel()) + "</th>"
							+ "<th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Qty") + "</th>"
							+ "<th st=\"2\">" + ApplicationHelper.translate(session, "Unit Cost") + "</th>"
							+ "<th st=\"2\">" + ApplicationHelper.translate(session, "Stock Value") + "</th>"
							+ "<th class=\"notaggregateable\" st=\"0\">" + ApplicationHelper.translate(session, "Remarks") + "</th>"
							+ "<th  st=\"0\">" + ApplicationHelper.translate(session, session.getWarehouseLabel()) + "</th>"
							+ (session.getOfficeFlag() == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(session, session.getOfficeLabel()) + "</th>" : "")
							+ "<th  st=\"0\" >" + ApplicationHelper.translate(session, session.getSupplierLabel()) + "</th>"
							+ "</tr>" + "</thead>" + "<tbody>");
				}
				// XML mode opens the data element with paging navigation built from the same query
				// string. MO carries the office flag, so the client can tell whether
				// OfficeLocation is meaningful.
				if (rpMode == 2) {
					ApplicationHelper.appendWarningMessage(pageContent, "<data>"
							+ ApplicationHelper.pageNavXml(session, db, qParts, mysqlString)
							+ "<MO>" + session.getOfficeFlag() + "</MO>");
				}
				int i = 0;
				// Permission 199 is checked once, outside the loop. A row is editable only if that
				// permission is held and either the row's LocationID equals the session location
				// or the access level is 1. For example, with the permission held, row location 5,
				// session location 3 and access level 2, canEdit stays 0.
				int canUseMaterialWorkflow = (session.hasPermission(199) ? 1 : 0);
				Map totalsMap = new HashMap();
				while (rs.next()) {
					resultCount++;
					int canEdit = 0;
					if (canUseMaterialWorkflow == 1 && (rs.getInt("LocationID") == session.getLocationId() || session.getAccessLevel() == 1)) {
						canEdit = 1;
					}
					// A table row is written in three stages: these first five cells, then the two
					// currency cells from the switch, then the remaining cells. This order has to
					// match the header columns.
					if (rpMode == 1) { //table design
						ApplicationHelper.appendWarningMessage(pageContent, "<tr><td>" + escapeMarkup(rs.getString("ID"))
								+ (canEdit == 1 ? "<a href=\"RawM_StockBinDel.jsp?_durl=1&ID=" + escapeMarkup(rs.getString("ID")) + "\" title=\"Delete  Stock in Bin with ID:" + escapeMarkup(rs.getString("ID")) + "\">"
								+ "                   <i class=\"taskicon red fa fa-times \"  />"
								+ "                   </a>" : "")
								+ "\t</td>"
								+ "       <td>" + escapeMarkup(ApplicationHelper.formatDateTime(session.locale, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "</td>"
								+ "       <td>" + escapeMarkup(rs.getString("StockID")) + "</td>"
								+ "       <td>" + escapeMarkup(rs.getString("Material")) + "</td>"
								+ "       <td>" + ApplicationHelper.formatDecimal(rs.getDouble("Qty"), 2) + "</td>"
								+ "");
					}
					// The Result element is opened here with a 1-based SN, but it is left
					// unclosed. The currency switch adds the price attributes, and the "/>"
					// written after the totals update closes the element.
					if (rpMode == 2) { //xml design
						ApplicationHelper.appendWarningMessage(pageContent, "<Result SN=\"" + resultCount + "\" "
								+ "scriptname=\"" + escapeMarkup(ApplicationHelper.getRequestValue(request, "scriptname")) + "\" "
								+ "ID=\"" + escapeMarkup(rs.getString("ID")) + "\" "
								+ "DateTime=\"" + escapeMarkup(ApplicationHelper.formatDateTime(session.locale, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "\" "
								+ "StockID=\"" + escapeMarkup(rs.getString("StockID")) + "\" "
								+ "Supplier=\"" + escapeMarkup(rs.getString("Supplier")) + "\" "
								+ "Material=\"" + escapeMarkup(rs.getString("Material")) + "\" "
								+ "SupplierID=\"" + escapeMarkup(rs.getString("SupplierID")) + "\" "
								+ "MaterialID=\"" + escapeMarkup(rs.getString("RID")) + "\" "
								+ "Qty=\"" + ApplicationHelper.formatDecimal(rs.getDouble("Qty"), 2) + "\" "
								+ "Remarks=\"" + escapeMarkup(rs.getString("Remarks")) + "\" "
								+ "WareHouse=\"" + escapeMarkup(rs.getString("WareHouse")) + "\" "
								+ "OfficeLocation=\"" + escapeMarkup(rs.getString("OfficeLocation")) + "\" "
								+ "CanEdit=\"" + canEdit + "\" "
								+ "");

					}
					// convo and currencyID decide how the row is totalled. With the global
					// currency (currencyType 1), values are multiplied by ToGCRate and grouped
					// under currencyID 0. Otherwise the row's own Currency column is the key and
					// convo stays 1. Example: UnitCostPrice 2.5, Qty 4 and ToGCRate 1.2 give a
					// unit cost of 3.00 and a stock value of 12.00 in global mode, and 10.00 in
					// local mode.
					float convo = 1;
					int currencyID = 0;
					switch (currencyType) {
						case 1: //global currency
							if (rpMode == 1) {
								ApplicationHelper.appendWarningMessage(pageContent, "<td>" + ApplicationHelper.formatCurrency(rs.getDouble("UnitCostPrice") * rs.getFloat("ToGCRate"), session.getCurrencyCode()) + "</td>");
								ApplicationHelper.appendWarningMessage(pageContent, "<td>"
										+ ApplicationHelper.formatCurrency(rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * rs.getFloat("ToGCRate"), session.getCurrencyCode())
										+ "</td>");
							}
							if (rpMode == 2) {
								ApplicationHelper.appendWarningMessage(pageContent, "UnitCostPrice=\"" + ApplicationHelper.formatDecimal(rs.getDouble("UnitCostPrice") * rs.getFloat("ToGCRate"), 2) + "\" "
										+ "StockValue=\"" + ApplicationHelper.formatDecimal(rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * rs.getFloat("ToGCRate"), 2) + "\" "
										+ "Currency=\"" + session.getCurrencyCode() + " \" \n");
							}
							convo = rs.getFloat("ToGCRate");
							break;
						default: //local currency
							if (rpMode == 1) {
								ApplicationHelper.appendWarningMessage(pageContent, "<td>" + ApplicationHelper.formatCurrency(rs.getDouble("UnitCostPrice"), session.getCurrencySymbol(rs.getInt("Currency"))) + "</td>");
								ApplicationHelper.appendWarningMessage(pageContent, "<td>" + ApplicationHelper.formatCurrency(rs.getDouble("UnitCostPrice") * rs.getDouble("Qty"), session.getCurrencySymbol(rs.getInt("Currency"))) + "</td>");
							}
							if (rpMode == 2) {
								ApplicationHelper.appendWarningMessage(pageContent, "UnitCostPrice=\"" + ApplicationHelper.formatDecimal(rs.getDouble("UnitCostPrice"), 2) + "\" "
										+ "StockValue=\"" + ApplicationHelper.formatDecimal(rs.getDouble("UnitCostPrice") * rs.getDouble("Qty"), 2) + "\" "
										+ "Currency=\"" + session.getCurrencySymbol(rs.getInt("Currency")) + " \" \n");
							}
							currencyID = rs.getInt("Currency");
							break;
					}
					// A row's totals accumulator is created the first time its currency key is
					// seen. In global mode every row shares key 0, so there is one set of totals.
					// In local mode there is one set per distinct currency.
					CurrencyTotals ot = (CurrencyTotals) totalsMap.get(currencyID);
					if (ot == null) {
						ot = new CurrencyTotals(currencyID);
						totalsMap.put(currencyID, ot);
					}
					// Slot 1 sums quantity and slot 2 sums stock value. Quantity is added
					// unconverted, while stock value is scaled by convo, matching the figures
					// shown for the row.
					ot.add(1, rs.getDouble("Qty"));
					ot.add(2, rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * convo);
					// These cells follow the currency cells. The supplier name links to the
					// supplier details page, with SupplierID passed as the ID.
					if (rpMode == 1) { //table design
						ApplicationHelper.appendWarningMessage(pageContent,
								"<td>" + escapeMarkup(rs.getString("Remarks")) + "</td>"
								+ "<td>" + escapeMarkup(rs.getString("WareHouse")) + "</td>"
								+ (session.getOfficeFlag() == 1 ? "<td>" + escapeMarkup(rs.getString("OfficeLocation")) + "</td>" : "")
								+ "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + escapeMarkup(rs.getString("SupplierID")) + "\" title=\"Details of " + session.getSupplierLabel() + " with ID:" + escapeMarkup(rs.getString("SupplierID")) + "\">"
								+ ("") + escapeMarkup(rs.getString("Supplier")) + "</a>" + "</td>"
								+ "</tr>");
					}
					if (rpMode == 2) {  //xml design
						ApplicationHelper.appendWarningMessage(pageContent, "/>");
					}
				} //end of while(rs.next())
				// After the rows, table mode closes the table, then adds page navigation and the
				// record count. The per-currency sums come after these.
				if (rpMode == 1) { //table design
					ApplicationHelper.appendWarningMessage(pageContent, "</tbody></table></div>");
					ApplicationHelper.appendWarningMessage(pageContent, ApplicationHelper.pageNavHtml(session, db, qParts, mysqlString));
					//total records
					ApplicationHelper.appendWarningMessage(pageContent, ApplicationHelper.buildTotalsHeader(session, qParts, (ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records")), ApplicationHelper.formatNumber(resultCount)));
				}
				if (rpMode == 2) { //xml design
					// XML mode reports the row count as a Totals element with an empty currency.
					ApplicationHelper.appendWarningMessage(pageContent, "<Totals Currency=\"\" Name=\"Total Stocks Items\" Value=\"" + ApplicationHelper.formatNumber(resultCount) + "\"/>");
				}
				// Iterates a HashMap, so the order of the currency groups in the output is not
				// defined. Each group writes a quantity sum and a stock value sum labelled with
				// that currency's symbol, and is reset once it has been written.
				totalsMap.forEach((BiConsumer<Integer, CurrencyTotals>) (currencyKey, ot) -> {
					if (rpMode == 1) {
						ApplicationHelper.appendWarningMessage(pageContent, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session, "Sum (Qty)"), ApplicationHelper.formatNumber(ot.total(1))));
						ApplicationHelper.appendWarningMessage(pageContent, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session, "Sum (Stock Value)"), ApplicationHelper.formatCurrency(ot.total(2), session.getCurrencySymbol(ot.currencyId()))));
					}
					if (rpMode == 2) {
						ApplicationHelper.appendWarningMessage(pageContent, "<Totals "
								+ "   Name=\"Sum (Qty)\" Value=\"" + ApplicationHelper.formatDecimal(ot.total(1), 2) + "\" />"
								+ "<Totals "
								+ "   Name=\"Sum (Stock Value)\"  Currency=\"" + session.getCurrencySymbol(ot.currencyId()) + " \""
								+ " Value=\"" + ApplicationHelper.formatDecimal(ot.total(2), 2) + "\"/> \n");
					}
					ot.reset();
					ot = null;
				});
				totalsMap.clear();
				totalsMap = null;
				// The data element is closed only after the per-currency totals, so those totals
				// sit inside it.
				if (rpMode == 2) {
					ApplicationHelper.appendWarningMessage(pageContent, "</data>");
				}

				// The result is closed only after the rows and the totals have all been written.
				rs.close();
				break;
			}	//end of rpMode 1, 2, 3
			// Builds the search form. Most fields are prefilled from the current request, so
			// resubmitting keeps the user's earlier choices. The hidden autosubmit field carries
			// "1" only when the request already had that parameter.
			default: {
				int autoSubmit = (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "autosubmit")) ? 1 : 0);
				ApplicationHelper.writeHiddenSearchFields(pageContent, session, scriptname, new String[]{"autosubmit",
					(autoSubmit == 1 ? "1" : "")});
				ApplicationHelper.appendFilterFields(request, pageContent, session);

				// The radio values "DateTime" and "-1" are the two values the view branch tests
				// for DateObject.
				ApplicationHelper.writeRadioChoice(pageContent, session, ApplicationHelper.translate(session, "Date") + " "
						+ ApplicationHelper.translate(session, "parameter") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use"),
						"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />Date Registered \n"
						+ " &nbsp;&nbsp;&nbsp;&nbsp;"
						+ "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
						+ ApplicationHelper.translate(session, "None") + "/" + ApplicationHelper.translate(session, "Ignore") + " "
						+ ApplicationHelper.translate(session, "Date") + " \n");

				ApplicationHelper.writeCurrencySelectOnly(pageContent, session, scriptname);
				// Receives the same "130" argument as getLocationId in the view branch.
				ApplicationHelper.writeLocationPicker(pageContent, session, ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "LocationID")) ? ApplicationHelper.getRequestValue(request, "LocationID") : "", "130");
				ApplicationHelper.writeTextField(pageContent, session, "ID", ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "ID")) ? ApplicationHelper.getRequestValue(request, "ID") : "", ApplicationHelper.translate(session, "ID"));
				ApplicationHelper.writeTextField(pageContent, session, "StockID", ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "StockID")) ? ApplicationHelper.getRequestValue(request, "StockID") : "", ApplicationHelper.translate(session, "Stock") + "-ID");
				ApplicationHelper.writeTextField(pageContent, session, "Remarks", "", ApplicationHelper.translate(session, "Remarks"));
				ApplicationHelper.writePickerField(pageContent, session, "warehousepicker", "WareHouseID", ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "WareHouseID")) ? ApplicationHelper.getRequestValue(request, "WareHouseID") : "", ApplicationHelper.translate(session, session.getWarehouseLabel()), new String[]{});
				ApplicationHelper.writePickerField(pageContent, session, "rawmaterialpicker", "MaterialID", ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "MaterialID")) ? ApplicationHelper.getRequestValue(request, "MaterialID") : "", ApplicationHelper.translate(session, session.getMaterialLabel()), new String[]{});
				ApplicationHelper.writePickerField(pageContent, session, "supplierpicker", "SupplierID", ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "SupplierID")) ? ApplicationHelper.getRequestValue(request, "SupplierID") : "", ApplicationHelper.translate(session, session.getSupplierLabel()), new String[]{});
				ApplicationHelper.writeFooterScripts(pageContent, session, scriptname);
				break;
			}
		}
		// Called for every mode. The title phrase is assembled with the session's warehouse label
		// before it is translated.
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View Stocks in " + session.getWarehouseLabel() + " Bin"), pageContent, rpMode);

	}

	// Replaces each of &, <, >, double quote and single quote with its entity, so the result fits
	// both element text and double-quoted attributes. For example, a<b & "c" becomes a&lt;b &amp;
	// &quot;c&quot;. A null value comes back as null, and string concatenation then writes it as
	// the text "null".
	private static String escapeMarkup(String value) {
		if (value == null) {
			return null;
		}
		// The starting capacity equals the input length, and the builder grows as entities
		// lengthen the output.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Reports the same object name that the servlet mapping uses.
	@Override
	public String getServletInfo() {
		return OBJECT_NAME;
	}

}
