/*
 * Edits one `ht_room_type` row. Without a submit mode, it loads the row named by TypeSN and writes
 * a form filled with that row's values. With rpMode 4 or 5, it writes the submitted values back to
 * the row. Access code "257" is checked right after initRequest, before any branch. The form is
 * written with rpMode 5 and includes a TypeSN field, so saving brings the request back into the
 * update branch for the same row. recordNumber turns the raw TypeSN into either a number or the
 * text NULL for the load query.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/***** Class Representing Database Table 'ht_room_type'	Edit Module *****/
@WebServlet(name = "Hotel_RType_Edit", urlPatterns = { "/Hotel_RType_Edit", "/Hotel_RType_Edit.jsp" })
public class HotelRoomTypeEdit extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
			UserSession session) {
		ApplicationHelper.initRequest(request, response, session, db);
		ApplicationHelper.checkAccess(request, session, db, "257", true);

		String reqParams = ApplicationHelper.getScriptName(request);

		int rpMode = 0;
		String pageTitle = "";
		StringBuilder htmlContent = new StringBuilder();

		rpMode = ApplicationHelper.getIntParameter(request, "rpMode"); //get rpMode parameter
		switch (rpMode) {
		case 1:
			//view
			break;

		case 2:
			//Xml case
			break;

		case 3:
			//Json case
			break;

		// Case 4 has no break and falls into case 5, so both submit methods run the same update.
		case 4:
			//Submit by POST
		case 5:
			//Submit by GET
			try {
				ApplicationHelper.checkSubmission(request, db, session);
				String typeSN = ApplicationHelper.getStringParam(request, "TypeSN");
				// TypeSN must parse as a long after trimming; for example, " 12 " becomes "12". A
				// value that cannot be parsed throws before any update, and the generic catch
				// turns the error into the session error message.
				typeSN = String.valueOf(Long.parseLong(typeSN.trim()));
				String name_n = ApplicationHelper.getStringParam(request, "Name");
				String description_D = ApplicationHelper.getStringParam(request, "Description");
				// The location is looked up only when locations are enabled. A blank result
				// becomes "0".
				String locationID = session.isLocationEnabled() ? ApplicationHelper.getLocationId(request, session, db, "-1") : "";
				if (ApplicationHelper.isBlank(locationID)) {
					locationID = "0";
				}
				String senderInfo = "";
				// The ThumbImage parameter is used directly; unlike the register page, no URL
				// download happens here.
				String thumbImage = ApplicationHelper.getStringParam(request, "ThumbImage");

				// The Name check runs before the update, so a blank name leaves the row unchanged.
				if (ApplicationHelper.isBlank(name_n)) {
					throw new ValidationException("Record Name not provided");
				}
				String s = "update  `ht_room_type` set " 
						+ " `Name`='" + name_n + "' "
						+ ",`Description`='" + description_D + "' "
						+ ",`LocationID`='" + locationID + "'";
				// The WHERE clause uses the parsed typeSN, so only the row with that number is
				// targeted.
				db.execute(s + ",`ThumbImage`='" + thumbImage + "'" + " where `TypeSN`=" + typeSN );
				// The submission is recorded and the activity logged only after the update has run
				// without throwing.
				ApplicationHelper.recordSubmission(request, db, session);
				ApplicationHelper.logActivity(request, session, db, ApplicationHelper.localize(session, "Updated") + " " + ApplicationHelper.localize(session, "Hotel Room-Type") + " " + ApplicationHelper.localize(session, "with") + " SN:" + typeSN);
				session.addMessage(ApplicationHelper.localizeCaption(session, "Edited") + " " + "Hotel Room-Type" 
						+ " " + ApplicationHelper.localizeCaption(session, "with") 
						+ " SN: " + typeSN + "  " 
						+ ApplicationHelper.localizeCaption(session, "Saved"));
			} catch (SQLException e) {
				ApplicationHelper.logError(db.getErrorWriter(), e, session, getServletInfo());
			} catch (Exception e) {
				session.setErrorMessage(e.getMessage());
			}
			// null is passed because an edit has no new record ID to report.
			ApplicationHelper.appendReply(htmlContent, session, null);
			break;

		default:
			// Display Edit Form
			String recordSN_u = ApplicationHelper.getRawParam(request, "TypeSN");
			String s_ = "SELECT * FROM `ht_room_type` where `TypeSN`=" + recordNumber(recordSN_u);
			QueryResult _rs = db.query(s_);
			// next() moves to the first matching row, and every getString call below reads from
			// that row.
			_rs.next();

			// The form carries rpMode 5, so saving it goes to the update branch above.
			ApplicationHelper.writeFormHeader(htmlContent, session, reqParams, new String[]{"rpMode", "5"});
			ApplicationHelper.writeFieldWithLabel(htmlContent, session, "TypeSN", _rs.getString("TypeSN"), "Type SN", reqParams + "_TypeSN");
			ApplicationHelper.writeTextField(htmlContent, session, "Name", _rs.getString("Name"), ApplicationHelper.localizeCaption(session, "Name"), 50);
			ApplicationHelper.writeTextareaField(htmlContent, session, "Description", _rs.getString("Description"), 
					ApplicationHelper.localizeCaption(session, "Description"), null, false, new String[]{"rows", "3"});
			//Add the room type's picture
			ApplicationHelper.writeImagePickerWithValue(htmlContent, session, "imagepicker", "ThumbImage", 
					_rs.getString("ThumbImage"), "Thumbnail Image", true, false, 
					/*additional content to append editor/picker*/ 
					ApplicationHelper.hasValue(_rs.getString("ThumbImage")) 
					? "<div class=' text-center bordered'><img src='res/img/items/" + ApplicationHelper.escapeHtml(_rs.getString("ThumbImage")) + "' class='img-squared ThumbImage'/></div>" : "", new String[0]);
			//Select the room type's location
			if (session.isLocationEnabled()) {
				// The location select is preselected with the row's stored LocationID.
				ApplicationHelper.writeLocationSelect(htmlContent, session, _rs.getString("LocationID"), "-1");
			}
			ApplicationHelper.writeSubmitButtons(htmlContent, session, reqParams);
			// The result is closed only after every field has been read from it.
			_rs.close();
			break;
		}

		pageTitle = ApplicationHelper.localizeCaption(session, "Edit") + " " + "Hotel Room-Type";
		ApplicationHelper.writePage(request, response, db, session, pageTitle, htmlContent, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Hotel_RType_Edit";
	}

	// Turns a raw value into text for SQL. For example, " 7 " becomes "7", while "abc" and null
	// both become the unquoted word NULL.
	private static String recordNumber(String value) {
		if (value == null) {
			return "NULL";
		}
		try {
			return String.valueOf(Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			return "NULL";
		}
	}
}
