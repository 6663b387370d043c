/*
 * Lets a logged-in user replace their password. The default branch renders current and new
 * password fields with a client validator and posts back with rpMode 4. Modes 4 and 5 check the
 * current password against the salted hash in users_pw, write a new hash and salt, and log the
 * change. A failed check or any other non-database error logs the user out and sends the browser
 * to login.jsp. The session's forcePasswordChange flag shows a warning on the form and is cleared
 * after a successful change.
 */
package unnamed;

import java.security.SecureRandom;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_Cpass", urlPatterns = {"/User_Cpass", "/User_Cpass.jsp"})
public class UserPasswordChangeServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession session) {

		// The flag is set aside so checkAccess sees it as false during its call. It is restored
		// right after so the rest of this method uses the real value.
		boolean forcePasswordChange=session.forcePasswordChange;
		session.forcePasswordChange=false;
		ApplicationHelper.checkAccess(request, response, session, connection);
		session.forcePasswordChange=forcePasswordChange;

		String prefix = ApplicationHelper.getScriptName(request);
		String scriptlets = "";
		StringBuilder pageContent = new StringBuilder();

		int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
		switch (rpMode) {
			case 1:
			case 2:
			case 3: {
				break;
			}

			case 4:
			case 5: {
				try {
					ApplicationHelper.prepareRequest(request, connection, session);
					String oldPassword = ApplicationHelper.getRequiredParameter(request, "OPassword");
					String newPassword = ApplicationHelper.getRequiredParameter(request, "NPassword");
					// Both values are escaped because they are pasted into quoted SQL literals.
					String escapedOldPassword = escapeSqlString(oldPassword);
					String escapedNewPassword = escapeSqlString(newPassword);

					// Matches only if sha2(sha1(sha1(old)) concatenated with the stored salt Sa,
					// 256) equals the stored hash for this user.
					QueryResult mQuery = connection.executeQuery("SELECT `UID`  from `users_pw` "
										+ "where `UID`=" + session.getUserId() + " and `Password`=sha2(concat( sha1(sha1('" + escapedOldPassword + "')),`Sa`),256) ");
					// Any failure here, whether no row or an error from first(), becomes the same
					// message, which the outer catch turns into a logout.
					try {
						if (!mQuery.first()) {
							throw new ValidationException("");
						}
					} catch (Exception e) {
						throw new ValidationException("Invalid Password <br/> Change Denied <br/> You have been logged out of the system.");
					}

					// The seed appears twice in the salt text. For example, seed 42 with new
					// password Ab1! gives sha1('42Ab1!42').
					long seed = new SecureRandom().nextLong();
					// Password and Sa use the same salt expression, so the check query above
					// matches the new password on the next change.
					connection.executeUpdate("update `users_pw` set "
										+ " `Password` = sha2( concat(sha1(sha1('" + escapedNewPassword + "')),sha1('" + seed + escapedNewPassword + seed + "')) ,256)"
										+ " ,`Sa`=sha1('" + seed + escapedNewPassword + seed + "')"
										+ " ,`LastChanged`=UTC_TIMESTAMP()"
										+ " where `UID`= '" + session.getUserId() + "'");

					ApplicationHelper.saveSettings(request, connection, session);
					ApplicationHelper.logActivity(request, session, connection, ApplicationHelper.translate(session, "Changed") + " " + ApplicationHelper.translate(session, "Password"));
					session.setMessage("Password changed<br/><br/><a href='User_2faConfig.jsp'>Configure or change your second factor for authentication</a>");
					// Uses the restored flag: user id 1 under a forced change is sent to
					// BasicConfiguration, and canunload is set first.
					if ((session.getUserId() == 1) && session.forcePasswordChange) {
						ApplicationHelper.appendHtml(pageContent, "<script type=\"text/javascript\">try{top.pU.canunload=true;}catch(exception){}top.window.location=\"BasicConfiguration\";</script>");
					}
					// Cleared only on success; on failure the outer catch logs the user out
					// instead.
					session.forcePasswordChange=false;

				} catch (SQLException e) {
					ApplicationHelper.logException(connection.getConnection(), e, session, getServletInfo());
				} catch (Exception ex) {
					// Login state 0, the detail message and the redirect script together log the
					// user out and send the browser to login.jsp.
					session.setLoginState(0);
					session.setErrorDetail(ex.getMessage());
					session.setError("<script type='text/javascript'> alert('Reloading Page'); window.location='login.jsp';</script>");
				}
				ApplicationHelper.appendAlerts(pageContent, session, null);
				break;
			}

			default: {
				ApplicationHelper.appendHtml(pageContent,
									"<script type=\"text/javascript\">"
									+ "\t  pU.ps." + prefix + ".Validate=function()\n{\n"
									+ "if($('#" + prefix + "NPassword').attr('password_score')<50) "
									+ " {alert('The password is not strong enough');return false;}\n"
									+ "" + "\t\tif($$$('" + prefix + "OPassword')==$$$('" + prefix + "NPassword') )"
									+ " {alert('Old and new passwords are thesame');return false;}\n"
									+ "\t\treturn true;\n}\n</script>");
				// The hidden rpMode of 4 sends the submit to the change branch.
				ApplicationHelper.appendFormHiddenFields(pageContent, session, prefix, new String[]{"rpMode", "4", "action", "User_Cpass.jsp", "validator", "pU.ps." + prefix + ".Validate"});
				if (session.forcePasswordChange) {
					ApplicationHelper.appendHtml(pageContent, "<div class=\"callout callout-warning\">          <p >" + ApplicationHelper.translateLabel(session, "You have to change your password before you can proceed with anything else!") + "</p>" + "</div>");
				}
				ApplicationHelper.appendHtml(pageContent, "<div class=\"callout callout-info\">          <p >" + ApplicationHelper.translateLabel(session, "Your password should be at least 8 characters long. ") + "<br/>"
									+ ApplicationHelper.translateLabel(session, "It should contain at least one CAPITAL letter, one small letter, one NUMBER, and  one special character. ") + "<br/>"
									+ ApplicationHelper.translateLabel(session, "Special characters such as ") + "<code>, . [ ] { } ! @ # $ % ^ * ( ) - _ + ; : </code>" + ApplicationHelper.translateLabel(session, "can be used") + "</p>" + "</div>");

				// The attributes block paste, drop, drag and copy on the current-password field.
				ApplicationHelper.appendPasswordField(pageContent, session, true, ApplicationHelper.translateLabel(session, "Current Password"), new String[]{"id", "" + prefix + "OPassword", "name", "OPassword", "type", "password", "autocomplete", "off", "onpaste", "return false", "ondrop", "return false", "ondrag", "return false", "oncopy", "return false"});
				ApplicationHelper.appendFormRow(pageContent, session, ApplicationHelper.translateLabel(session, "New Password"), "<input class=\"form-control\" onblur=\"checkPasswordVal(this,'span." + prefix + "complexity')\""
									+ " onkeyup=\"checkPasswordVal(this,'span." + prefix + "complexity')\""
									+ " name=\"NPassword\" type=\"text\""
									+ " id=\"" + prefix + "NPassword\" " + ApplicationHelper.getInputAttributes() + " required /> "
									+ "<span class=\"" + prefix + "complexity default\"></span>");
				ApplicationHelper.appendFormEnd(pageContent, session, prefix);

				break;
			}
		}
		ApplicationHelper.renderPage(request, response, connection, session, ApplicationHelper.translateLabel(session, "Change Password"), pageContent, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "User_Cpass";
	}

	// Backslashes are doubled before quotes are escaped, so the backslash added before a quote is
	// not doubled again. For example, a'b becomes a\'b, and null is returned as null.
	private static String escapeSqlString(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
