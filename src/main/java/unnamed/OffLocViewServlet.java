/*
 * Lists office location records. Modes 1 to 3 read optional ID, Status, Name, Address and
 * PhoneNumber filters, add them to a query on off_locations restricted to ID > 0, and then append
 * an HTML table (mode 1) or an XML document (mode 2). Mode 3 runs the query without output, and
 * modes 4 and 5 do nothing. Any other value writes the search form, whose Status selector can
 * start on "Enabled" depending on a session setting.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_OffLocView", urlPatterns = {"/Admin_OffLocView", "/Admin_OffLocView.jsp"})
public class OffLocViewServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, db);
		// Access code "26" gates this listing.
		ApplicationHelper.checkAccess(request, session, db, "26", true);
		String scriptName = ApplicationHelper.getScriptName(request);
		StringBuilder PageBuffer = new StringBuilder();
		int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
		
		switch (rpMode) {
			case 1:
			case 2:
			case 3:
				// Each filter defaults to an empty string when its parameter is absent, and empty
				// filters are skipped when the query is built.
				String ID = null;
				if (ApplicationHelper.isPresent(ApplicationHelper.getParamOrNull(request, "ID"))) {
					ID = ApplicationHelper.getParam(request, "ID");
				}
				else ID = "";
				String Name = null;
				if (ApplicationHelper.isPresent(ApplicationHelper.getParamOrNull(request, "Name"))) {
					Name = ApplicationHelper.getParam(request, "Name");
				}
				else Name = "";
				String Address = null;
				if (ApplicationHelper.isPresent(ApplicationHelper.getParamOrNull(request, "Address"))) {
					Address = ApplicationHelper.getParam(request, "Address");
				}
				else Address = "";
				String PhoneNumber = null;
				if (ApplicationHelper.isPresent(ApplicationHelper.getParamOrNull(request, "PhoneNumber"))) {
					PhoneNumber = ApplicationHelper.getParam(request, "PhoneNumber");
				}
				else PhoneNumber = "";
				String Status = null;
				if (ApplicationHelper.isPresent(ApplicationHelper.getParamOrNull(request, "Status"))) {
					Status = ApplicationHelper.getParam(request, "Status");
				}
				else Status = "";
				// parts provides the select prefix and the limit clause, and the navigation
				// helpers reuse it so that paging matches this query.
				QueryParts parts = ApplicationHelper.buildQueryParts(request, session);
				String queryBase = "SELECT " + parts.getSelectPrefix();
				// The base condition `ID`>0 lets every optional filter below begin with " and".
				String query = "* FROM `off_locations` where `ID`>0";
				// ID and Status are exact matches, while Name, Address and PhoneNumber match
				// substrings. For example, Name "North" adds `Name` LIKE '%North%'.
				if (ApplicationHelper.isNotEmpty(ID)) {
					query += " and   `ID` = '" + ID + "' ";
				}
				if (ApplicationHelper.isNotEmpty(Status)) {
					query += " and   `Status` = '" + Status + "' ";
				}
				if (ApplicationHelper.isNotEmpty(Name)) {
					query += " and   `Name` LIKE '%" + Name + "%' ";
				}
				if (ApplicationHelper.isNotEmpty(Address)) {
					query += " and   `Address` LIKE '%" + Address + "%' ";
				}
				if (ApplicationHelper.isNotEmpty(PhoneNumber)) {
					query += " and   `PhoneNumber` LIKE '%" + PhoneNumber + "%' ";
				}
				query += " order by `ID` DESC";
				// The limit clause is appended last, after the descending ID order.
				query = queryBase + query + " " + parts.limitClause;
				QueryResult res = db.query(query);
				int rowCount = 0;
				if (rpMode == 1) {
					// The seven header columns match, in order, the seven cells written for each
					// row below.
					ApplicationHelper.appendOutput(PageBuffer, "<div  class=\"scrolldiv table-responsive\">" + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>" + "<tr><th st=\"1\">ID</th><th st=\"0\">" + ApplicationHelper.translate(session, "Status") + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(session, "Name") + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(session, "Address") + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(session, "Phone Numbers") + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(session, "Email") + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(session, "Website") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
				}
			
				if (rpMode == 2) {
					// The XML root opened here is closed together with the Totals element after
					// the loop.
					ApplicationHelper.appendOutput(PageBuffer, "<data>" + ApplicationHelper.pageNavXml(session, db, parts, query));
				}
				while (res.next()) {
					rowCount += 1;
					if (rpMode == 1) {
						// Status 1 shows a green check and any other value shows a red cross. The
						// ID cell links to the edit page for that row.
						ApplicationHelper.appendOutput(PageBuffer, "<tr><td>" + res.getString("ID") + "<a href=\"Admin_OffLocEdit.jsp?_durl=1&ID=" + res.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Edit") + " " + ApplicationHelper.translate(session, session.getLocationLabel()) + " with ID:" + res.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>" + "<td>" + (res.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>" + "<td>" + ApplicationHelper.escapeXml(res.getString("Name")) + "</td>" + "<td>" + res.getString("Address") + "</td>" + "<td>" + ApplicationHelper.escapeXml(res.getString("PhoneNumber")) + "</td>" + "<td>" + ApplicationHelper.escapeXml(res.getString("OfficeEmail")) + "</td>" + "<td>" + ApplicationHelper.escapeXml(res.getString("OfficeWebsite")) + "</td>" + "</tr>");
					}
			
					if (rpMode == 2) {
						// SN is the 1-based running count of rows in this result.
						ApplicationHelper.appendOutput(PageBuffer, "<Result SN=\"" + rowCount + "\" " + "\t\tID=\"" + res.getString("ID") + "\"\n " + "\t\tName=\"" + res.getString("Name") + "\" \n " + "\t\tAddress=\"" + ApplicationHelper.escapeXml(res.getString("Address")) + "\" \n " + "\t\tPhoneNumber=\"" + res.getString("PhoneNumber") + "\" \n " + "\t\tOfficeEmail=\"" + res.getString("OfficeEmail") + "\" \n " + "\t\tOfficeWebsite=\"" + res.getString("OfficeWebsite") + "\" \n " + "\t/>\t");
					}
			
				}
				if (rpMode == 1) {
					ApplicationHelper.appendOutput(PageBuffer, "</tbody></table></div>");
					ApplicationHelper.appendOutput(PageBuffer, ApplicationHelper.pageNavHtml(session, db, parts, query));
			
					// rowCount counts the rows this query returned, so with a limit it is the
					// count for the current page.
					ApplicationHelper.appendOutput(PageBuffer, ApplicationHelper.buildTotalsHeader(session, parts, "" + ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), "" + ApplicationHelper.formatNumber((double) rowCount) + ""));
				}
				if (rpMode == 2) {
					// Unlike the budget listing, this Totals element is written even when no rows
					// matched.
					ApplicationHelper.appendOutput(PageBuffer, "<Totals TotalLocations=\"" + ApplicationHelper.formatNumber((double) rowCount) + "\"/>" + "</data>");
				}
				res.close();
				break;
				
			case 4:
			case 5:
				break;
				
			default:
				// Each search field below is prefilled from the request, so a redisplayed form
				// keeps the previous filter values.
				ApplicationHelper.writeSearchForm(PageBuffer, session, scriptName, new String[0]);
				String ID_value = "";
				if (ApplicationHelper.isPresent(ApplicationHelper.getParamOrNull(request, "ID"))) {
					ID_value = ApplicationHelper.getParam(request, "ID");
				}
				ApplicationHelper.writeTextField(PageBuffer, session, "ID", ID_value, ApplicationHelper.translate(session, session.getLocationLabel()) + "-ID");
				// The "Any" option submits an empty Status, which turns the Status filter off.
				// When the HideDisabledRecordsinViews setting is 1, "Enabled" is preselected, so a
				// search submitted as shown lists only Status 1 rows.
				ApplicationHelper.writeLabeledField(PageBuffer, session, ApplicationHelper.translate(session, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + (ApplicationHelper.translate(session, "Any")) + "</option>" + "     <option value=\"1\" " + (session.getIntSetting("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + (ApplicationHelper.translate(session, "Enabled")) + "</option>" + "     <option value=\"0\"  >" + (ApplicationHelper.translate(session, "Disabled")) + "</option>" + "</select>");
				String Name_value = "";
				if (ApplicationHelper.isPresent(ApplicationHelper.getParamOrNull(request, "Name"))) {
					Name_value = ApplicationHelper.getParam(request, "Name");
				}
				ApplicationHelper.writeTextField(PageBuffer, session, "Name", Name_value, ApplicationHelper.translate(session, "Name"));
				String Address_value = "";
				if (ApplicationHelper.isPresent(ApplicationHelper.getParamOrNull(request, "Address"))) {
					Address_value = ApplicationHelper.getParam(request, "Address");
				}
				ApplicationHelper.writeTextField(PageBuffer, session, "Address", Address_value, ApplicationHelper.translate(session, "Address"));
				String PhoneNumber_value = "";
				if (ApplicationHelper.isPresent(ApplicationHelper.getParamOrNull(request, "PhoneNumber"))) {
					PhoneNumber_value = ApplicationHelper.getParam(request, "PhoneNumber");
				}
				ApplicationHelper.writeTextField(PageBuffer, session, "PhoneNumber", PhoneNumber_value, ApplicationHelper.translate(session, "Phone Numbers"));
				ApplicationHelper.writeFormEnd(PageBuffer, session, scriptName);
				break;
		}
		
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View") + " " + ApplicationHelper.translate(session, session.getLocationLabel()), PageBuffer, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Admin_OffLocView";
	}

}
