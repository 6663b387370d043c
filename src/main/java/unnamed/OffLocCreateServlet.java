/*
 * Registers a new office location record. When rpMode is 4 or 5, the servlet reads the posted
 * fields, requires Name and Address, inserts a row into off_locations, reloads the session's
 * location list and reports the new ID. Modes 1 to 3 produce no content, and any other value
 * writes the entry form, which posts back with rpMode 4. Validation and database failures become
 * session errors, and every branch ends in ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_OffLocCreate", urlPatterns = {"/Admin_OffLocCreate", "/Admin_OffLocCreate.jsp"})
public class OffLocCreateServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, db);
		// Access code "25" gates this page.
		ApplicationHelper.checkAccess(request, session, db, "25", true);
		String scriptName = ApplicationHelper.getScriptName(request);
		StringBuilder PageBuffer = new StringBuilder();
		int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
		
		switch (rpMode) {
			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5:
				try {
					ApplicationHelper.validateRequest(request, db, session);
					// The record limit check runs before any field is read or written, so if it
					// throws, control goes straight to the catch blocks and no insert happens.
					ApplicationHelper.enforceRecordLimit(db, session, 1, "`off_locations`", session.getLocationLabel());
					String Name = ApplicationHelper.getParamString(request, "Name");
					String Address = ApplicationHelper.getParamText(request, "Address");
					String PhoneNumber = ApplicationHelper.getParamString(request, "PhoneNumber");
					String OfficeEmail = ApplicationHelper.getParamString(request, "OfficeEmail");
					String OfficeWebsite = ApplicationHelper.getParamString(request, "OfficeWebsite");
					// Name is checked before Address, so when both are blank only the Name error
					// is raised.
					if (!ApplicationHelper.isBlank(Name)) {
						if (!ApplicationHelper.isBlank(Address)) {
							// ID is passed as NULL so that the database assigns it, and
							// getLastInsertId reads that value back just after the insert.
							String query = "INSERT INTO `off_locations` (`ID` ,`Name` ,`Address` ,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite`) VALUES ( NULL , '" + Name + "', '" + Address + "', '" + PhoneNumber + "', '" + OfficeEmail + "', '" + OfficeWebsite + "')";
							db.executeUpdate(query);
							int INSERTID = db.getLastInsertId();
							// The session's cached location list is reloaded from every row with
							// ID > 0, so the new location is included in later pages of this
							// session.
							session.setLocations(db.query("SELECT `ID`, `Name`,`Status` FROM `off_locations` where `ID`>0"));
							ApplicationHelper.recordSubmission(request, db, session);
					
							ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateText(session, "Registered") + " " + ApplicationHelper.translateText(session, session.getLocationLabel()) + " " + ApplicationHelper.translateText(session, "with") + " ID:" + INSERTID);
							session.addMessage(ApplicationHelper.translate(session, session.getLocationLabel()) + " " + ApplicationHelper.translate(session, "with") + " ID: " + INSERTID + "  " + ApplicationHelper.translate(session, "registered"));
						}
						else {
							throw new ValidationException(ApplicationHelper.translate(session, "Address") + " " + ApplicationHelper.translate(session, "not provided"));
						}
					}
					else {
						throw new ValidationException(ApplicationHelper.translate(session, "Name") + " " + ApplicationHelper.translate(session, "not provided"));
					}
				}
				catch (SQLException SQLEx) {
					ApplicationHelper.handleSqlError(db.getLastQuery(), SQLEx, session, getServletInfo());
				}
				catch (Exception Ex) {
					session.addError(Ex.getMessage());
				}
				// The reply is appended on both success and failure, after the session message or
				// error has been set.
				ApplicationHelper.appendReply(PageBuffer, session, null);
				break;
			default:
				// The hidden rpMode of 4 sends the submitted form back into the insert branch of
				// this servlet.
				ApplicationHelper.writeHiddenForm(PageBuffer, session, scriptName, new String[] {"rpMode", "4"});
				ApplicationHelper.writeNameField(PageBuffer, session, "Name", "", ApplicationHelper.translate(session, "Name"));
				// The Address field is limited to 500 characters and shown with two rows.
				ApplicationHelper.writeAreaField(
						PageBuffer,
						session,
						"Address",
						"",
						ApplicationHelper.translate(session, "Address"),
						"htmleditable",
						true,
						new String[] {"maxlength", "500", "rows", "2"}
				);
				ApplicationHelper.writeTextField(PageBuffer, session, "PhoneNumber", "", ApplicationHelper.translate(session, "Phone Numbers"));
				ApplicationHelper.writeEmailField(PageBuffer, session, "OfficeEmail", "", ApplicationHelper.translate(session, "Contact Email"));
				ApplicationHelper.writeTextField(PageBuffer, session, "OfficeWebsite", "", ApplicationHelper.translate(session, "Website"));
				ApplicationHelper.writeFormFooter(PageBuffer, session, scriptName);
				break;
		}
		
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Register") + " " + ApplicationHelper.translate(session, session.getLocationLabel()), PageBuffer, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Admin_OffLocCreate";
	}

}
