/*
 * Edits one office location chosen by the ID request parameter. The default branch loads that row
 * and writes a prefilled form that posts back with rpMode 5. Modes 4 and 5 validate the posted
 * fields, update every column including Status, and reload the session's location list. Modes 1 to
 * 3 produce no content, and each branch ends in ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_OffLocEdit", urlPatterns = {"/Admin_OffLocEdit", "/Admin_OffLocEdit.jsp"})
public class OffLocEditServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkAccess(request, session, db, "25", true);
		// ID is read before branching because both the update and the form load need it. Both
		// later parse it with Long.parseLong, so it must be numeric.
		String ID = ApplicationHelper.getParam(request, "ID");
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
					String Name = ApplicationHelper.getParamString(request, "Name");
					String Address = ApplicationHelper.getParamText(request, "Address");
					String PhoneNumber = ApplicationHelper.getParamString(request, "PhoneNumber");
					String OfficeEmail = ApplicationHelper.getParamString(request, "OfficeEmail");
					String OfficeWebsite = ApplicationHelper.getParamString(request, "OfficeWebsite");
					String Status = null;
					// A missing Status parameter is treated as "0", so the update always sets
					// Status. Integer.parseInt then requires the value to be numeric.
					if (ApplicationHelper.isPresent(ApplicationHelper.getParamRaw(request, "Status"))) {
						Status = ApplicationHelper.getParamString(request, "Status");
					}
					else Status = "0";
					// Name is validated before Address, so when both are blank only the Name error
					// is raised.
					if (!ApplicationHelper.isBlank(Name)) {
						if (!ApplicationHelper.isBlank(Address)) {
							// Status and ID are parsed inside the string concatenation, so a
							// non-numeric value throws NumberFormatException before executeUpdate
							// runs, and the generic catch turns it into a session error.
							String query = "update  `off_locations` set " + " `Name`='" + Name + "' ," + "`Status`=" + Integer.parseInt(Status) + "," + "`Address`='" + Address + "', " + "`PhoneNumber`='" + PhoneNumber + "'," + "`OfficeEmail`='" + OfficeEmail + "'," + "`OfficeWebsite`='" + OfficeWebsite + "'" + " where `ID`=" + Long.parseLong(ID);
							db.executeUpdate(query);
							// The session's location list is reloaded so that name and status
							// changes show up in later pages of this session.
							session.setLocations(db.query("SELECT `ID`, `Name`,`Status` FROM `off_locations` where `ID`>0"));
							ApplicationHelper.recordSubmission(request, db, session);
					
							ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateText(session, "Updated") + " " + ApplicationHelper.translateText(session, session.getLocationLabel()) + " " + ApplicationHelper.translateText(session, "with") + " ID:" + ID);
							session.addMessage(ApplicationHelper.translate(session, session.getLocationLabel()) + " " + ApplicationHelper.translate(session, "with") + " ID: " + ID + " " + ApplicationHelper.translate(session, "updated"));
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
				// The reply is appended whether or not the update succeeded.
				ApplicationHelper.appendReply(PageBuffer, session, null);
				break;
			default:
				// The form branch loads the full row by numeric ID and moves to it before any
				// field reads it.
				QueryResult res = db.query("SELECT * FROM `off_locations` where `ID`=" + Long.parseLong(ID));
				res.next();
				// The hidden rpMode of 5 routes the submitted form into the update branch.
				ApplicationHelper.writeHiddenForm(PageBuffer, session, scriptName, new String[] {"rpMode", "5"});
				ApplicationHelper.writeReadonlyField(PageBuffer, session, "ID", res.getString("ID"), "ID", scriptName + "_ID");
				// The toggle submits "1" or "0" and starts checked only when the stored Status is
				// 1.
				ApplicationHelper.writeToggleField(PageBuffer, session, "Status", "1", "0", res.getInt("Status") == 1, ApplicationHelper.translate(session, "Status") + "(" + ApplicationHelper.translate(session, "enable") + "/" + ApplicationHelper.translate(session, "disable") + ")", null, new String[0]);
				ApplicationHelper.writeNameField(PageBuffer, session, "Name", res.getString("Name"), ApplicationHelper.translate(session, "Name"));
				ApplicationHelper.writeAreaField(
						PageBuffer,
						session,
						"Address",
						res.getString("Address"),
						ApplicationHelper.translate(session, "Address"),
						"htmleditable",
						true,
						new String[] {"maxlength", "500", "rows", "2"}
				);
				ApplicationHelper.writeTextField(PageBuffer, session, "PhoneNumber", res.getString("PhoneNumber"), ApplicationHelper.translate(session, "Phone Numbers"));
				ApplicationHelper.writeEmailField(PageBuffer, session, "OfficeEmail", res.getString("OfficeEmail"), ApplicationHelper.translate(session, "Contact Email"));
				ApplicationHelper.writeTextField(PageBuffer, session, "OfficeWebsite", res.getString("OfficeWebsite"), ApplicationHelper.translate(session, "Website"));
				ApplicationHelper.writeFormFooter(PageBuffer, session, scriptName);
				// The result set is closed only after every field of the form has been read from
				// it.
				res.close();
				break;
		}
		
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Edit") + " " + ApplicationHelper.translate(session, session.getLocationLabel()), PageBuffer, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Admin_OffLocEdit";
	}

}
