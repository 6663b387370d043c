/*
 * Searches hotel rooms joined with their room types, filtered by room code, type name, status and
 * location. It returns matches as an HTML table (rpMode 1), an XML data document (rpMode 2) or a
 * JSON object (rpMode 3). rpMode 4 and 5 give an empty body, and any other value shows the search
 * form. That form's fields carry the same parameter names the query branch reads. Each format
 * opens its wrapper before the row loop, writes one element per row, and closes with the record
 * count.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Hotel_Room_View", urlPatterns = { "/Hotel_Room_View", "/Hotel_Room_View.jsp" })
public class HotelRoomViewServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession t) {
		// Access and the module privilege 258 are checked before any filter is read or query run.
		ApplicationHelper.checkAccess(request, response, t, db);
		ApplicationHelper.checkModulePrivilege(request, t, db, "258", true);
		String scriptName = ApplicationHelper.getScriptName(request);
		String fd = "";
		StringBuilder sb = new StringBuilder();
		int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

		switch (rpMode) {
		case 4:
			break;
		case 5:
			break;

		case 1:
		case 2:
		case 3:
			// Prepare Query

			String LocationID = "";
			if (t.hasLocations()) {
				LocationID = ApplicationHelper.getLocationId(request, t, db, "-1");
			}

			// Each filter starts empty and is set only when its parameter is present, so an absent
			// parameter adds no condition.
			String ParamRoomCode = "";
			if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "RoomCode"))) {
				ParamRoomCode = ApplicationHelper.getParamValue(request, "RoomCode");
			}

			String ParamName = "";
			if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Name"))) {
				ParamName = ApplicationHelper.getParamValue(request, "Name");
			}

			String ParamStatus = "";
			if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Status"))) {
				ParamStatus = ApplicationHelper.getParamValue(request, "Status");
			}

			// Filters are ANDed onto the join. RoomCode and Name match as substrings through LIKE
			// '%…%'; for example RoomCode 10 matches 101 and 210. LocationID and Status must match
			// exactly. sqlString leaves % and _ unchanged, so they still act as LIKE wildcards.
			String query = "SELECT `ht_rooms`.*,`ht_room_type`.* FROM `ht_rooms`,`ht_room_type` where `ht_rooms`.`TypeNo`=`ht_room_type`.`TypeSN`";
			if (ApplicationHelper.isNotEmpty(ParamRoomCode)) {
				query += " and   `RoomCode` LIKE '%" + sqlString(ParamRoomCode) + "%' ";
			}

			if (ApplicationHelper.isNotEmpty(LocationID)) {
				query += " and   `LocationID` = '" + sqlString(LocationID) + "' ";
			}

			// The form's Any option sends an empty Status, which skips this condition; Enabled
			// sends 1 and Disabled sends 0.
			if (ApplicationHelper.isNotEmpty(ParamStatus)) {
				query += " and   `Status` = '" + sqlString(ParamStatus) + "' ";
			}

			if (ApplicationHelper.isNotEmpty(ParamName)) {
				query += " and   `Name` LIKE '%" + sqlString(ParamName) + "%' ";
			}

			QueryResult results = db.query(query);

			int recordcount = 0;
			// Prepare Header
			if (rpMode == 1) {
				// The location header is added under the same hasLocations test as the row cells,
				// keeping header and body column counts equal.
				ApplicationHelper.appendHtml(sb,
						"<div  class=\"" + "scrolldiv table-responsive"
								+ "\"><table class=\"" + "advtablesorter table table-condensed table-striped table-hover"
								+ "\" ><thead><tr>"
								+ "<th st=\"1\">" + "RoomCode" + "</th>" + "<th st=\"0\">"
								+ ApplicationHelper.translate(t, "Status") + "</th>" + "<th st=\"0\">"
								+ ApplicationHelper.translate(t, "Name") + "</th>" + "<th st=\"0\">"
								+ ApplicationHelper.translate(t, "Condition") + "</th>"
								+ ((t.hasLocations())
										? ("<th  title=\""
												+ ApplicationHelper.translate(t, t.getLocationLabel()) + " -ID"
												+ "\" st=\"0\">" + t.getLocationLabel() + "</th>")
										: "")
								+ "");
				ApplicationHelper.appendHtml(sb, "</tr></thead><tbody>");
			}
			if (rpMode == 2) {
				ApplicationHelper.appendHtml(sb, "<data>");
			}
			if (rpMode == 3) {
				ApplicationHelper.appendHtml(sb, "{\"status\":\"1\",\"records\":[");
			}


			while (results.next()) {
				recordcount++;
				if (rpMode == 1) {
					// The room code is XML-escaped for display and URL-encoded inside the edit
					// link's query string. The location cell shows the location name, or stays
					// empty when LocationID is 0.
					ApplicationHelper.appendHtml(sb,
							"<tr><td>" + ApplicationHelper.escapeXml(results.getString("RoomCode")) + "<a href=\"" + "Hotel_Room_Edit.jsp"
									+ "?_durl=1&RoomCode=" + ApplicationHelper.encodeForUrl(results.getString("RoomCode")) + "\" title=\""
									+ ApplicationHelper.translate(t, "Edit") + " "
									+ ApplicationHelper.translate(t, "Hotel Room") + " : "
									+ ApplicationHelper.escapeXml(results.getString("RoomCode"))
									+ "\"><i class=\"taskicon fa fa-pencil\"/></a>" + "<" + "/td>" + "<td>"
									+ ((results.getInt("Status") == 1)
											? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"
											: "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")
									+ "<" + "/td>" + "<td>" + ApplicationHelper.escapeXml(results.getString("Name")) + "<" + "/td>" + "<td>"
									+ ApplicationHelper.escapeXml(results.getString("Condition")) + "<" + "/td>"
									+ ((t.hasLocations())
											? ("<td>" + ((results.getInt("LocationID") != 0)
													? t.getLocationName(results.getInt("LocationID"))
													: "") + "<" + "/td>")
											: "")
									+ "");
					ApplicationHelper.appendHtml(sb, "<" + "/tr>");
				}

				if (rpMode == 2) {
					// Each Result carries a 1-based serial taken from recordcount, with the raw
					// Status value written as stored.
					ApplicationHelper.appendHtml(sb, "<Result SN=\"" + recordcount + "\" " + "RoomCode=\""
							+ ApplicationHelper.escapeXml(results.getString("RoomCode")) + "\" " + "Status=\"" + results.getString("Status") + "\" "
							+ "Name=\"" + ApplicationHelper.escapeXml(results.getString("Name")) + "\" " + ">" + "\t");
					ApplicationHelper.appendHtml(sb, "<" + "/Result>" + "\t");
				}

				if (rpMode == 3) {
					// recordcount is already incremented here, so only the first record (1) gets
					// no leading comma. For example, three rows give {…},{…},{…} inside records.
					ApplicationHelper.appendHtml(sb, ((recordcount == 1) ? "" : ",")
							+ "{" + "\"SN\":\"" + recordcount + "\" " + ",\"RoomCode\":\""
							+ ApplicationHelper.escapeJson(results.getString("RoomCode")) + "\" " + ",\"Status\":\"" + results.getString("Status")
							+ "\" " + ",\"Name\":\"" + ApplicationHelper.escapeJson(results.getString("Name"))
							+ "\" " + "");
					ApplicationHelper.appendHtml(sb, "}");
				}
			}
   
			results.close();

			if (rpMode == 1) {
				ApplicationHelper.appendHtml(sb, "</tbody></table></div>");
				// The totals line reports the number of rows written into the table.
				ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsHeader(t,
						ApplicationHelper.translate(t, "Total") + " "
								+ ApplicationHelper.translate(t, "Records"),
						ApplicationHelper.formatNumber(recordcount)));
			}

			if (rpMode == 2) {
				// The XML totals pass the count through formatNumber, while the JSON below writes
				// the raw integer.
				ApplicationHelper.appendHtml(sb, "<Totals TotalProducts=\"" + ApplicationHelper.formatNumber(recordcount)
						+ "\"/>" + "</data>" + "");
			}
			if (rpMode == 3) {
				ApplicationHelper.appendHtml(sb, "],\"recordcount\":\"" + recordcount + "\" " + "}");
			}

			break;
		default:
			// Show search form
			ApplicationHelper.appendFormHeader(sb, t, scriptName, new String[0]);

			// Text fields are pre-filled from the current request, so a redisplayed form keeps the
			// last search terms.
			ApplicationHelper.appendTextField(sb, t, "RoomCode",
					(ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "RoomCode")))
							? ApplicationHelper.getParamValue(request, "RoomCode")
							: "",
					ApplicationHelper.translate(t, "Hotel Room") + " Number");

			ApplicationHelper.appendTextField(sb, t, "Name",
					(ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Name")))
							? ApplicationHelper.getParamValue(request, "Name")
							: "",
					ApplicationHelper.translate(t, "Type Name"));
			ApplicationHelper.appendSelectField(sb, t, ApplicationHelper.translate(t, "Status"),
					"<select class=\"form-control\" name=\"Status\"><option value=\"\">"
							+ ApplicationHelper.translate(t, "Any") + "</option>" + "     <option value=\"1\" "
							+ "" + ">" + ApplicationHelper.translate(t, "Enabled") + "</option>"
							+ "     <option value=\"0\"  " + "" + ">" + ApplicationHelper.translate(t, "Disabled")
							+ "</option>" + "</select>");

			
			if (t.hasLocations()) {
				ApplicationHelper.appendLocationPicker(sb, t, "", "-1");
			}


			ApplicationHelper.appendSearchScripts(sb, t, scriptName);			

			break;
		}

		ApplicationHelper.renderPage(request, response, db, t, ApplicationHelper.translate(t, "View ") + "Hotel Room",
				sb, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Hotel_Room_View";
	}

	// Same quoting as the status page: backslashes and single quotes are doubled, and null stays
	// null.
	private static String sqlString(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
