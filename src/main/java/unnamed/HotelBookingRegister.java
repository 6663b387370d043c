/*
 * Shows a form for entering a booking or, when rpMode is 4 or 5, inserts one row into
 * `ht_boooking` from the submitted fields and replies with the new record ID. renderPage first
 * initialises the request and checks access code "263". The rpMode parameter then picks a branch,
 * and each branch appends to htmlContent, which writePage sends out with the page title. Modes 1
 * to 3 add no body. The form is written with rpMode 4, so submitting it brings the request back
 * into the insert branch.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/***** Class Representing Database Table 'ht_boooking'	Register Module *****/
@WebServlet(name = "Hotel_Booking_Register", urlPatterns = { "/Hotel_Booking_Register", "/Hotel_Booking_Register.jsp" })
public class HotelBookingRegister extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
			UserSession session) {
		ApplicationHelper.initRequest(request, response, session, db);
		ApplicationHelper.checkAccess(request, session, db, "263", true);

		String reqParams = ApplicationHelper.getScriptName(request);

		int rpMode = 0;
		String pageTitle = "";
		StringBuilder htmlContent = new StringBuilder();

		// rpMode picks the branch: 1 to 3 add nothing, 4 and 5 insert, and any other value, such
		// as 0, shows the form.
		rpMode = ApplicationHelper.getIntParameter(request, "rpMode"); //get rpMode parameter
		switch (rpMode) {
		case 1:
			break;

		case 2:
			//Xml case
			break;

		case 3:
			//Json case
			break;

		// There is no break here, so case 4 falls into case 5 and POST and GET submissions share
		// one insert path.
		case 4:
			//Submit by POST
		case 5:
			//Submit by GET
			StringBuilder resultBuilder = new StringBuilder();
			try {
				// Both checks run before any field is read. If either throws, the catch blocks
				// below handle it and no row is inserted.
				ApplicationHelper.checkSubmission(request, db, session);
				ApplicationHelper.enforceRecordLimit(db, session, "`ht_room_type`", "Hotel Room-Type");

				String name_n = ApplicationHelper.getStringParam(request, "Name");
				String description_D = ApplicationHelper.getStringParam(request, "Description");
				// The location is looked up only when locations are enabled. A blank result from
				// either path becomes "0", so LocationID is never stored empty.
				String locationID = session.isLocationEnabled() ? ApplicationHelper.getLocationId(request, session, db, "-1") : "";
				if (ApplicationHelper.isBlank(locationID)) {
					locationID = "0";
				}
				String senderInfo = "";
				String thumbImage = ApplicationHelper.getStringParam(request, "ThumbImage");
				String thumbImageUrl = ApplicationHelper.getStringParam(request, "ThumbImageUrl");
				// A ThumbImage value takes priority. Only when it is blank and ThumbImageUrl has a
				// value does downloadThumbnail run, and its return value becomes the stored
				// ThumbImage.
				if (ApplicationHelper.isBlank(thumbImage) && ApplicationHelper.hasValue(thumbImageUrl)) {
					thumbImage = ApplicationHelper.downloadThumbnail(thumbImageUrl, session, false);
				}

				// This check comes after the thumbnail download, so a blank Name still triggers
				// any download first. The exception then reaches the generic catch, which puts its
				// message in the session error, and nothing is inserted.
				if (ApplicationHelper.isBlank(name_n)) {
					throw new ValidationException("Hotel Room-Type's Name not provided");
				}

				// TypeSN is given NULL, and the ID of the new row is read back afterwards with
				// lastInsertId.
				String s = "INSERT INTO `ht_boooking` set  `TypeSN`=NULL"
						+ ",`Name`='" + ApplicationHelper.escapeSql(name_n) + "'  "
						+ ",`Description`='" + ApplicationHelper.escapeSql(description_D) + "'  "
						+ ",`LocationID`='" + ApplicationHelper.escapeSql(locationID) + "'";
				// CustomerID and Status are passed as bound parameters, and each int becomes a
				// String by concatenation with "". For example, choosing Confirmed in the form
				// sends BookingStatus 1, which is bound as "1".
				db.executeUpdate(s + ",`ThumbImage`='" + ApplicationHelper.escapeSql(thumbImage) + "',`CustomerID`=?,`Status`=?",
						"" + ApplicationHelper.getIntParameter(request, "CustomerID"), "" + ApplicationHelper.getIntParameter(request, "BookingStatus"));

				// The ID is read straight after the insert, before the later calls on db.
				int id = db.lastInsertId();
				// The submission is recorded only after a successful insert, pairing it with the
				// checkSubmission call above.
				ApplicationHelper.recordSubmission(request, db, session);
				ApplicationHelper.logActivity(request, session, db, ApplicationHelper.localize(session, "Registered") + " " + ApplicationHelper.localize(session, "Hotel Room-Type") + " " + ApplicationHelper.localize(session, "with") + " ID:" + id);
				session.addMessage("Hotel Room-Type " + ApplicationHelper.localizeCaption(session, "with") + " ID: " + id + "  " + ApplicationHelper.localizeCaption(session, "registered"));
				// In transaction mode the ID is passed to appendTransactionId. Otherwise a
				// RecordID element is written; for example, ID 42 gives <RecordID val="42" />.
				if (session.transactionMode) {
					ApplicationHelper.appendTransactionId(resultBuilder, session, id);
				} else {
					resultBuilder.append("<RecordID val=\"" + id + "\" />");
				}
			} catch (SQLException e) {
				// SQL errors are written to the connection's error writer under this servlet's
				// name. This catch sets no session error message.
				ApplicationHelper.logError(db.getErrorWriter(), e, session, getServletInfo());
			} catch (Exception e) {
				session.setErrorMessage(e.getMessage());
			}
			// appendReply runs after both success and failure. After a failure resultBuilder is
			// still empty, so an empty string is passed.
			ApplicationHelper.appendReply(htmlContent, session, resultBuilder.toString());
			break;

		default:
			// Display Register Form
			ApplicationHelper.writeFormHeader(htmlContent, session, reqParams,
					new String[]{"rpMode", "4"});// last parameter sets rpMode
			ApplicationHelper.writeCustomerPicker(htmlContent, session, db, reqParams, false, true);
			// The select's name, BookingStatus, matches the parameter read on submit. Value 0 is
			// labelled Pending and value 1 carries the localised "Confirmed".
			ApplicationHelper.writeSelectField(htmlContent, session, ApplicationHelper.localizeCaption(session, "Status"), 
					"<select name=\"BookingStatus\" ><option value='0'>Pending</option><option value='1'>"
					+ ApplicationHelper.localizeCaption(session, "Confirmed") + "</option></select>");
			ApplicationHelper.writeTextField(htmlContent, session, "Name", "", ApplicationHelper.localizeCaption(session, "Name"), 50);
			ApplicationHelper.writeTextareaField(htmlContent, session, "Description", "", ApplicationHelper.localizeCaption(session, "Description"), null, false, new String[]{"rows", "3"});
			ApplicationHelper.writeSubmitButtons(htmlContent, session, reqParams);
			break;
		}

		// The title is built the same way for every mode.
		pageTitle = ApplicationHelper.localizeCaption(session, "Register") + " " + "Hotel Booking";
		ApplicationHelper.writePage(request, response, db, session, pageTitle, htmlContent, rpMode);
	}

	// This name is also passed to logError as the source of SQL errors.
	@Override
	public String getServletInfo() {
		return "Hotel_Booking_Register";
	}
}
