/*
 * Edits one row of the payment_gateways table across two requests. With no recognised rpMode it
 * loads the row named by the ID parameter and builds a prefilled form whose hidden rpMode is 5.
 * Posting that form with mode 4 or 5 reads the fields back, updates the row keyed by the posted
 * Gw_No, logs the activity and shows the outcome as an alert. Modes 1 to 3 add nothing to the
 * page. Each branch then hands the built HTML, a localized title and the mode to
 * ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SF_EditPGateway",  urlPatterns = {"/SF_EditPGateway", "/SF_EditPGateway.jsp"})
public class PaymentGatewayEditServlet extends ApplicationServlet {
	
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response,
                           final DbConnection db, final UserSession session) {

		// Both access checks run before any request data is read. The gateway list page passes the
		// same module code "255" with the same flag.
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkAccess(request, session, db,
			"255",
			true);
		
		// ourEditURL serves as the form's post target and as the prefix of the Gw_No field id,
		// ourEditURL + "_ID".
		final String ourEditURL = ApplicationHelper.getScriptName(request);
		final StringBuilder sb = new StringBuilder();

		// rpMode picks the branch: 4 and 5 save, 1 to 3 render nothing, and any other value shows
		// the edit form, which posts 5.
		int mode = ApplicationHelper.getRpMode(request, "rpMode");
		switch (mode) {
			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5: {
				try {//handle form content here
					// the database helpers throw SQLException without declaring it
					if (false) {
						throw (SQLException) null;
					}
					ApplicationHelper.loadSettings(request, db, session);
					final String Gw_No = ApplicationHelper.getStringParam(request, "Gw_No");
					final String Status = ApplicationHelper.getStringParam(request, "Status");
					final String Name = ApplicationHelper.getStringParam(request, "Name");
					final String SKey = ApplicationHelper.getStringParam(request, "SKey");
					final String PKey = ApplicationHelper.getStringParam(request, "PKey");
					final String Desc = ApplicationHelper.getStringParam(request, "Desc");
					// Instruction alone is read with getHtmlParam. It matches the textarea the
					// form marks "htmleditable"; Desc is a plain textarea and is read with
					// getStringParam.
					final String Instruction = ApplicationHelper.getHtmlParam(request, "Instruction");
					// Every column is overwritten on each save. The WHERE key is the posted Gw_No
					// field, not the ID query parameter used to load the form, so editing Gw_No in
					// the form changes which row is updated.
					try (PreparedStatement ps = db.getConnection().prepareStatement("update `payment_gateways`  set"
							+ "`Status`=?,"
							+ "\t`Name`=? ,"
							+ "`SKey`=? ,"
							+ "`PKey`=? ,"
							+ "`Desc`=? ,"
							+ "`Instruction`=? "
							+ " where `Gw_No`=? ")) {
						ps.setString(1, Status);
						ps.setString(2, Name);
						ps.setString(3, SKey);
						ps.setString(4, PKey);
						ps.setString(5, Desc);
						ps.setString(6, Instruction);
						ps.setString(7, Gw_No);
						// The affected row count is not checked, so a Gw_No that matches no row
						// still reaches the success message.
						ps.executeUpdate();
					}
					ApplicationHelper.logActivity(request, session, db, "Updated Payment Gateway with ID:" + Gw_No);
					session.setMessage("Specified Payment Gateway with ID:" + Gw_No + " Updated");
				} catch (final SQLException e) {
					ApplicationHelper.logSqlError(db.getConnection(), e, session, getServletInfo());
				} catch (final Exception e) {
					session.setError(e.getMessage());
				}
				// The save branch adds only this alert to sb, not the form, so the session message
				// or error is all the branch contributes.
				ApplicationHelper.appendAlerts(sb, session, null);
				break;
			}
			default: {//existing record form
				// The form is keyed by the ID query parameter, the one the list page puts into
				// each edit link.
				final String ourId = ApplicationHelper.getStringParameter(request, "ID");
				try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT * FROM `payment_gateways` where  `Gw_No`=?")) {
				ps.setString(1, ourId);
				final ResultSet r = ps.executeQuery();
				// When no row matches, the error is set and break leaves the switch with sb still
				// empty. The try-with-resources still closes the statement.
				if (!r.next()) {
					session.setError(ApplicationHelper.localize(session, "Record") + "  " + ApplicationHelper.localize(session, "not found"));
					r.close();
					break;
				}
				// This hidden rpMode of 5 is what sends the submitted form into the save branch.
				ApplicationHelper.appendHiddenRpMode(sb, session, ourEditURL, new String[]{"rpMode", "5"});
				ApplicationHelper.appendTextFieldWithId(sb, session, "Gw_No", r.getString("Gw_No"),
					ApplicationHelper.localize(session, "Record") + " Number", ourEditURL + "_" + "ID");
				// The checkbox takes the values 1 and 0 and is ticked only when the stored Status
				// equals 1.
				ApplicationHelper.appendCheckbox(sb, session, "Status", "1", "0", (r.getInt("Status") == 1), ApplicationHelper.localize(session, "Status(enable/disable)"), null);
				ApplicationHelper.appendTextField(sb, session, "Name", r.getString("Name"),
					ApplicationHelper.localize(session, "Name"), 50);

				ApplicationHelper.appendTextField(sb, session, "SKey", r.getString("SKey"),
					ApplicationHelper.localize(session, "Secret Key"), 100);
				ApplicationHelper.appendTextField(sb, session, "PKey", r.getString("PKey"),
					ApplicationHelper.localize(session, "Public Key"), 100);
				ApplicationHelper.appendTextarea(sb, session, "Desc", r.getString("Desc"),
					ApplicationHelper.localize(session, "Description"),
					null, false,
					new String[]{"rows", "2"});
				ApplicationHelper.appendTextarea(sb, session, "Instruction", r.getString("Instruction"),
					ApplicationHelper.localize(session, "Payment Instructions"),
					"htmleditable", false,
					new String[]{"rows", "5"}
					);
				// r is closed by hand because only the statement is managed by try-with-resources.
				r.close();
				ApplicationHelper.appendFormEnd(sb, session, ourEditURL);
				} catch (final SQLException e) {
					ApplicationHelper.logSqlError(db.getConnection(), e, session, getServletInfo());
				}

			}
		}
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localize(session, "Edit Online Payment Gateway"), sb, mode);
	}
	@Override
	public String getServletInfo() {
		return "SF_EditPGateway";
	}
	
}
