/*
 * Lets a signed-in user choose a second authentication factor. The default branch renders a form
 * that shows the current type and offers new ones. For the app option it also creates a fresh TOTP
 * secret and QR code. Modes 4 and 5 take the submitted choice, run the checks that type needs,
 * store the type and secret in users_pw and copy them into the session. The form posts back with
 * rpMode 5 and the generated secret in a hidden twofa_token field, so the secret checked on submit
 * is the one the QR code showed. Every path ends in the shared renderPage call.
 */
package unnamed;

import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;
import com.warrenstrange.googleauth.GoogleAuthenticatorQRGenerator;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_2faConfig", urlPatterns = {"/User_2faConfig", "/User_2faConfig.jsp"})
public class User2faConfigServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession session) {
		// Runs before the mode switch, so every mode, including the submit branch, goes through
		// it.
		ApplicationHelper.checkAccess(request, response, session, connection);
		// The prefix namespaces element ids and the validator name, so ids such as prefix +
		// "twofa_selector" match the ids the inline script looks up.
		String prefix = ApplicationHelper.getScriptName(request);
		String scriptlets = "";
		StringBuilder pageContent = new StringBuilder();

		int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
		// Modes 1 to 3 add nothing, so pageContent stays empty and only the page frame is
		// rendered.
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
					String optVal = ApplicationHelper.getParameter(request, "twofa");
					if (ApplicationHelper.isBlank(optVal)) {
						throw new ValidationException("no option was provided");
					}
					// The parsed number picks the branch below: 0 disables 2FA, 3 is the
					// authenticator app, 4 is email and 5 is SMS.
					int twofaType = ApplicationHelper.parseTwofaOption(optVal);
					String twofaToken = ApplicationHelper.getParameter(request, "twofa_token");
					String twofaDesc = "";

					// Any other value from parseTwofaOption matches no case, so it passes with an
					// empty description and is still stored.
					switch (twofaType) {
						case 0: {
							twofaDesc = "NONE/DISABLED";
							break;
						}
						case 3: {
							twofaDesc = "Authentication-Apps";
							// A value of 0 counts as no code entered.
							int optCode = ApplicationHelper.getOptionalInt(request, "test_token");
							if (optCode == 0) {
								throw new ValidationException("App Generated Token code was not provided");
							}
							// Checks the entered code against the secret that came back in the
							// hidden twofa_token field, which createCredentials made when the form
							// was rendered.
							if (!new GoogleAuthenticator().authorize(twofaToken, optCode)) {
								throw new ValidationException("Could not validate the given token code. You may try again");
							}
							break;
						}
						case 4: {
							twofaDesc = "EMail-Authentication-Code";
							String email = session.getEmail();
							// Only the session's email address is checked on the server; the
							// entered test code is compared in the browser against local_token.
							if (!SmtpMailer.isValidEmail(email)) {
								throw new ValidationException("Your email: " + email + " is invalid and thus cannot be used");
							}
							break;
						}
						case 5: {
							twofaDesc = "SMS-Authentication-Code";
							// These three SMS conditions match the ones the form checks before it
							// offers the SMS option, so the two places must be changed together.
							if (session.getIntSetting("SMSEnabled") == 0) {
								throw new ValidationException("SMS sending not enabled and thus cannot be used");
							}
							if (session.getStringSetting("SMSAPIURL").isEmpty()) {
								throw new ValidationException("SMS API not PROVIDED and thus cannot be used");
							}
							if (!session.hasPrivilege(212)) {
								throw new ValidationException("You dont have the privilege for sending SMS thus cannot be used");
							}
							String mobile = session.getMobile();
							if (!ApplicationHelper.isValidMobile(mobile)) {
								throw new ValidationException("Your mobile: " + mobile + " is invalid and thus cannot be used");
							}
							break;
						}
					}
					//escape the client supplied token before it goes into the SQL
					String escapedToken = twofaToken == null ? null : twofaToken.replace("\\", "\\\\").replace("'", "\\'");
					// Only the escaped copy goes into the SQL text; the session gets the raw token
					// below.
					connection.executeUpdate("update `users_pw` set `twofa`='" + twofaType + "'" + ",`twofa_token`='" + escapedToken + "'" + " where `UID`= '" + session.getUserId() + "'");
					// Updating the session means the current-type selector shows the new type on
					// the next render without reading the database again.
					session.twofaType = twofaType;
					session.twofaToken = twofaToken;
					String recoveryCode = "";
					if (twofaType != 0) {
						// The phrase is built from "type token". For example, type 3 with secret S
						// is encoded from "3 S" and then upper-cased.
						StringBuilder code = new StringBuilder(ApplicationHelper.encodeKey(session.twofaType + " " + session.twofaToken).toUpperCase());
						//split the recovery phrase with hyphens
						int len = code.length();
						// len stays at the original length while each insert shifts later
						// characters. For ABCDEFGHIJ: i=4 puts a hyphen at 5, giving ABCDE-FGHIJ,
						// and i=9 puts one at 10, giving ABCDE-FGHI-J. The first group keeps five
						// characters and later groups four.
						for (int i = 4; i < len; i += 5) {
							code.insert(i + 1, "-");
						}
						recoveryCode = code.toString();
					}
					ApplicationHelper.saveSettings(request, connection, session);
					ApplicationHelper.logActivity(request, session, connection, ApplicationHelper.translate(session, "Changed") + " " + ApplicationHelper.translate(session, "2FA info"));
					// The script removes the wrapper div the default branch opens around the form,
					// so the form is not shown again next to the success message.
					session.setMessage("Second factor for authentication changed to " + twofaDesc
										+ "<script>$('#twofa_container_removeable').remove();</script>"
										+ ((twofaType != 0) ? "<br/><br/>Your recovery phrase: <code>" + recoveryCode + "</code><br/>Keep it in a safe/secure place. Should you loose access to your 2fa authentication device, you will need this to access your account and reset your 2fa" : ""));
				} catch (SQLException e) {
					// A database error is only logged; no user message is set in this branch.
					ApplicationHelper.logException(connection.getConnection(), e, session, getServletInfo());
				} catch (Exception e) {
					// Validation failures reach the user as the session error, which appendAlerts
					// then adds to the page.
					session.setError(e.getMessage());
				}
				ApplicationHelper.appendAlerts(pageContent, session, null);
				break;
			}

			default: {
				// The client validator is called before submit. For email and SMS it compares the
				// entered code with local_token, which is defined further down in the page.
				ApplicationHelper.appendHtml(pageContent,
									"<script type=\"text/javascript\">"
									+ "\t  pU.ps." + prefix + ".Validate=function()\n{\n"
									+ "var c=$$$('" + prefix + "twofa_selector')*1;"
									+ "switch(c){"
									+ "     case 3:if($$$('" + prefix + "test_token_topt')==''){alert('Enter token code generated by the app');return false;}\n"
									+ "     break;\n"
									+ "     case 4:\n"
									+ "             if($$$('" + prefix + "test_token_mail')==''){alert('Enter token code sent to your email');return false;}\n"
									+ "             if($$$('" + prefix + "test_token_mail')!=local_token){alert('Entered token code is not correct');return false;}\n"
									+ "     break;\n"
									+ "     case 5:\n"
									+ "             if($$$('" + prefix + "test_token_sms')==''){alert('Enter token code sent to mobile number');return false;}\n"
									+ "             if($$$('" + prefix + "test_token_sms')!=local_token){alert('Entered token code is not correct');return false;}\n"
									+ "     break;\n"
									+ "}" + "\t\treturn true;\n}\n</script>");
				// These hidden fields send the form back to this servlet with rpMode 5, the submit
				// branch.
				ApplicationHelper.appendFormHiddenFields(pageContent, session, prefix, new String[]{"rpMode", "5", "action", "User_2faConfig.jsp", "validator", "pU.ps." + prefix + ".Validate"});
				ApplicationHelper.appendHtml(pageContent, "<div id=\"twofa_container_removeable\"><div class=\"callout callout-info\">          <p >" + ApplicationHelper.translateLabel(session, "Second Factor Authentication(2FA) adds an extra layer of security/protection from un-authorized access of your account ") + "</p>" + "</div>");
				// A disabled, display-only selector that marks the option matching
				// session.twofaType.
				ApplicationHelper.appendFormRow(pageContent, session, ApplicationHelper.translateLabel(session, "Current Authentication Type"), "<select class=\"form-control\" disabled>"
									+ "<option " + ((session.twofaType == 0) ? "selected" : "") + ">None/Disabled</option>"
									+ "<option " + ((session.twofaType == 1) ? "selected" : "") + " >" + ApplicationHelper.translateLabel(session, "Hardware Token") + "</option>"
									+ "<option " + ((session.twofaType == 3) ? "selected" : "") + " >" + ApplicationHelper.translateLabel(session, "Authentication Apps( Google-Authenticator, Authy, LastPass etc)") + "</option>"
									+ "<option " + ((session.twofaType == 4) ? "selected" : "") + " >" + ApplicationHelper.translateLabel(session, "E-Mail Authentication Code") + "</option>"
									+ "<option " + ((session.twofaType == 5) ? "selected" : "") + " >" + ApplicationHelper.translateLabel(session, "SMS Authentication Code") + "</option>"
									+ "</select>");
				// On change it hides every config panel and shows the one whose class ends in the
				// chosen value, e.g. twofactor_config3 for value 3.
				ApplicationHelper.appendFormRow(pageContent, session, ApplicationHelper.translateLabel(session, "Switch to"), "<select class=\"form-control\" name=\"twofa\" required id=\"" + prefix + "twofa_selector\" "
									+ "onchange=\"$('.twofactor_config').hide();$('.twofactor_config'+this.value).show();\""
									+ " >"
									+ "<option value=\"\" >Select</option>"
									+ "<option value=\"0\" >None/Disabled</option>"
									+ "<option value=\"1\" disabled >" + ApplicationHelper.translateLabel(session, "Hardware Token") + "</option>"
									+ "<option value=\"3\" >" + ApplicationHelper.translateLabel(session, "Authentication Apps( Google-Authenticator, Authy, LastPass etc)") + "</option>"
									+ "<option value=\"4\" >" + ApplicationHelper.translateLabel(session, "E-Mail Authentication Code") + "</option>"
									+ "<option value=\"5\" >" + ApplicationHelper.translateLabel(session, "SMS Authentication Code") + "</option>"
									+ "</select>");

				ApplicationHelper.appendHtml(pageContent, "<div class=\"twofactor_config twofactor_config0 twofactor_config_na \"></div>");
				ApplicationHelper.appendHtml(pageContent, "<div class=\"twofactor_config twofactor_config1\" style=\"display:none;\"><p>Hardware token config not yet available</p></div>");
				ApplicationHelper.appendHtml(pageContent, "<div class=\"twofactor_config twofactor_config2\" style=\"display:none;\"><p>ERPRev Authentication App</p></div>");
				ApplicationHelper.appendHtml(pageContent, "<div class=\"twofactor_config twofactor_config3\" style=\"display:none;text-align:center;\">");

				// A new key is created on every render, so reloading the page replaces the secret
				// the user must scan.
				GoogleAuthenticator gAuth = new GoogleAuthenticator();
				final GoogleAuthenticatorKey key = gAuth.createCredentials();
				String twofa_token = key.getKey();
				String otpAuthURL = GoogleAuthenticatorQRGenerator.getOtpAuthURL(session.getUserId() + "-" + session.getUsername(), ApplicationHelper.truncate(session.getAccountName(), 0, 15), key);
				// tpass is the current TOTP code for the new secret and is also used as the email
				// and SMS test code.
				int tpass = gAuth.getTotpPassword(twofa_token);
				// Exposes the code to the validator script as local_token.
				ApplicationHelper.appendHtml(pageContent, "<script>var local_token='" + tpass + "';</script>");
				// Carries the secret back on submit; the submit branch stores it and checks the
				// app code against it.
				ApplicationHelper.appendHtml(pageContent, "<input type=\"hidden\" name=\"twofa_token\" value=\"" + twofa_token + "\"/>");
				// The otpauth URL goes into the frame's query string for qrcodeframe.jsp to draw.
				ApplicationHelper.appendHtml(pageContent, "<iframe src=\"qrcodeframe.jsp?w=200&h=200&qr=" + otpAuthURL + "\" style=\"width:220px;height:220px;border:none;\" ></iframe>");
				ApplicationHelper.appendHtml(pageContent, "<p>Install on your mobile-device any TOTP compatible app like Google-Authenticator, Authy, LastPass etc</p>");
				ApplicationHelper.appendHtml(pageContent, "<p>Using the app, add an account and scan the QR code displayed above</p>");
				ApplicationHelper.appendHtml(pageContent, "<p>Enter the code generated by the app into the box below </p>");
				ApplicationHelper.appendTokenInput(pageContent, session, "test_token", "", "Enter token code", prefix + "test_token_topt", false);
				ApplicationHelper.appendHtml(pageContent, "</div>");

				ApplicationHelper.appendHtml(pageContent, "<div class=\"twofactor_config twofactor_config4\" style=\"display:none;text-align:right;\">");
				// Any failed check hides the send link and the code input, leaving only the
				// warning.
				boolean ok_to_send_mail = true;
				String email = session.getEmail();
				ApplicationHelper.appendHtml(pageContent, "<p>Email: " + email + "</p>");
				if (!SmtpMailer.isValidEmail(email)) {
					ok_to_send_mail = false;
					ApplicationHelper.appendHtml(pageContent, "<p class='text-warning'>Your email: " + email + " is invalid and thus cannot be used</p>");
				}

				if (ok_to_send_mail) {
					// The link opens User_Mail.jsp in rpMode 4 with tpass in the body and the
					// session email as recipient.
					ApplicationHelper.appendHtml(pageContent, "<a class=\"btn btn-success\" target=\"blank\" href=\"User_Mail.jsp?Subject=Authentication Test code&body=Authentication Test code: " + tpass + "&To=" + email + "&rpMode=4\">Click here to send a test Mail to your EMail address</a>");
					ApplicationHelper.appendHtml(pageContent, "<p>Enter the code sent to your email into the box below </p>");
					ApplicationHelper.appendTokenInput(pageContent, session, "test_token_mail", "", "Enter EMail token code", prefix + "test_token_mail", false);
				}
				ApplicationHelper.appendHtml(pageContent, "</div>");

				ApplicationHelper.appendHtml(pageContent, "<div class=\"twofactor_config twofactor_config5\" style=\"display:none;text-align:right;\">");
				// Each failed condition adds its own warning, so several can show at once.
				boolean ok_to_send_sms = true;
				if (session.getIntSetting("SMSEnabled") == 0) {
					ok_to_send_sms = false;
					ApplicationHelper.appendHtml(pageContent, "<p class='text-warning'>SMS sending not enabled and thus cannot be used</p>");
				}
				if (session.getStringSetting("SMSAPIURL").isEmpty()) {
					ok_to_send_sms = false;
					ApplicationHelper.appendHtml(pageContent, "<p class='text-warning'>SMS API not PROVIDED and thus cannot be used</p>");
				}
				if (!session.hasPrivilege(212)) {
					ok_to_send_sms = false;
					ApplicationHelper.appendHtml(pageContent, "<p class='text-warning'>You dont have the priviledge for sending SMS thus cannot be used</p>");
				}
				String mobile = session.getMobile();
				ApplicationHelper.appendHtml(pageContent, "<p>Mobile Number: " + mobile + "</p>");
				if (!ApplicationHelper.isValidMobile(mobile)) {
					ok_to_send_sms = false;
					ApplicationHelper.appendHtml(pageContent, "<p class='text-warning'>Your mobile: " + mobile + " is invalid and thus cannot be used</p>");
				}
				if (ok_to_send_sms) {
					// Same pattern as the email link, sent through User_SMS.jsp to the session's
					// mobile number.
					ApplicationHelper.appendHtml(pageContent, "<a class=\"btn btn-success\"  target=\"blank\" href=\"User_SMS.jsp?body=SMS Authentication Test code: " + tpass + "&To=" + mobile + "&rpMode=4\">Click here to send a test SMS to your number</a>");
					ApplicationHelper.appendHtml(pageContent, "<p>Enter the code sent to your mobile number into the box below </p>");
					ApplicationHelper.appendTokenInput(pageContent, session, "test_token_sms", "", "Enter SMS token code", prefix + "test_token_sms", false);
				}
				ApplicationHelper.appendHtml(pageContent, "</div>");
				// Closes the twofa_container_removeable wrapper that the success message's script
				// removes.
				ApplicationHelper.appendHtml(pageContent, "</div>");
				ApplicationHelper.appendFormEnd(pageContent, session, prefix);
				break;
			}
		}
		ApplicationHelper.renderPage(request, response, connection, session, ApplicationHelper.translateLabel(session, "Second Factor Authentication(2FA)"), pageContent, rpMode, false);
	}

	@Override
	public String getServletInfo() {
		// Also passed as the source name when logging database errors.
		return "User_2faConfig";
	}

}
