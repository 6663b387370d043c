/*
 * Serves an admin page that either shows a form for picking a user and typing a new password, or
 * applies a submitted password to that user. renderPage runs the access checks, branches on
 * rpMode, builds HTML into one StringBuilder, and then always hands that buffer to
 * ApplicationHelper.renderPage. The form's hidden rpMode of 4 sends its submission to the update
 * branch. Submitted values are passed through escapeSql before they are placed inside the SQL
 * string literals.
 */
package unnamed;

import java.security.SecureRandom;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets a new password for the specified user.
 * @requires 34
 */
@WebServlet(name = "Admin_UserResetPass", urlPatterns = {"/Admin_UserResetPass", "/Admin_UserResetPass.jsp"})
public class ResetPasswordServlet extends ApplicationServlet {

    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Both access checks run before the switch, so every mode, including plain form display,
        // passes through them.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "34", true);
        String tabId = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // Modes 1 to 3 add nothing to the buffer, 4 and 5 perform the update, and any other value
        // renders the form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    ApplicationHelper.loadSettings(request, db, session);
                    String ID = ApplicationHelper.getStringParam(request, "ID");
                    String Pword = ApplicationHelper.getPasswordParam(request, "Pword");
                    // An empty ID or password throws a ValidationException, which the generic
                    // catch below turns into a session error, so no update runs.
                    if (ApplicationHelper.isEmpty(ID) || ApplicationHelper.isEmpty(Pword)) {
                        throw new ValidationException("Either " + session.getUserLabel() + "ID, OR Password  not provided");
                    }
                    // R is written as decimal text both before and after the password, for example
                    // R=42 and password abc give sha1('42abc42'); a negative R includes its minus
                    // sign.
                    long R = RANDOM.nextLong();  //Random number for use in the Slow Hash
                    String safeId = escapeSql(ID);
                    String safePword = escapeSql(Pword);

                    // The stored Password is the SHA-256 of sha1(sha1(password)) joined to
                    // sha1(R+password+R), and Sa holds that second sha1 value. The same statement
                    // also zeroes twofa, clears twofa_token and stamps LastChanged in UTC.
                    String query =
                            "UPDATE `users_pw` SET  "
                            + "`Password` = sha2( concat(sha1(sha1('" + safePword + "')),sha1('" + R + safePword + R + "')) ,256)"
                            + " ,`Sa`=sha1('" + R + safePword + R + "')"
                            + " ,`LastChanged`=UTC_TIMESTAMP()"
                            + " ,`twofa`=0"
                            + " ,`twofa_token`=NULL"
                            + " WHERE `UID` ='" + safeId + "'  ;";
                    db.executeUpdate(query);
                    // Runs only after the password update succeeds, and sets Widerelogin on every
                    // session row for that UID.
                    query = "update `session` set `Widerelogin`=1 where `UID`='" + safeId + "'";
                    db.executeUpdate(query);

                    // Recording, logging and the success message happen only when both updates
                    // complete, because any exception skips straight to a catch.
                    ApplicationHelper.recordAction(request, db, session);
                    ApplicationHelper.logActivity(request, session, db,
                            ApplicationHelper.translateLabel(session, "Change") + " "
                            + ApplicationHelper.translateLabel(session, "Password") + " "
                            + ApplicationHelper.translateLabel(session, "for") + " "
                            + ApplicationHelper.translateLabel(session, session.getUserLabel()) + ": " + ID);
                    session.addMessage("Password for " + session.getUserLabel() + ": " + ID + " Changed");
                } catch (SQLException ex) {
                    // SQL failures go to handleSqlError, and every other exception becomes a
                    // session error message.
                    ApplicationHelper.handleSqlError(db.getWriter(), ex, session, this.getServletInfo());
                } catch (Exception e) {
                    session.addError((e.getMessage()));
                }
                // Runs whether the update succeeded or failed, so the reply is built in both
                // cases.
                ApplicationHelper.appendReply(sb, session, null);
                break;
            default:
                // Defines the validator under pU.ps.<tabId>, which refuses submission when the
                // input's password_score attribute is below 50.
                ApplicationHelper.appendRawHtml(sb, "<script type=\"text/javascript\">"
                        + "\t  pU.ps." + tabId + ".Validate=function()\n"
                        + "{\n"
                        + "if($('#" + tabId + "NPassword').attr('password_score')<50)  {alert('The password is not strong enough');return false;}\n"
                        // Put any other client side validation here
                        + "\t\treturn true;\n"
                        + "}\n"
                        + "</script>");
                // Pairs are name then value: rpMode 4 routes the submit to the update branch, and
                // validator names the function defined above.
                ApplicationHelper.appendHiddenFields(sb, session, tabId, new String[] {"rpMode", "4", "validator", "pU.ps." + tabId + ".Validate"});

                ApplicationHelper.appendRawHtml(sb, "<div class=\"callout callout-info\">" +
                        "          <p >" + ApplicationHelper.translate(session, "Password should be at least 8 characters long. ")
                        + "<br/>" + ApplicationHelper.translate(session, "It should contain at least one CAPITAL letter, one small letter, one NUMBER, and  one special character. ") + "<br/>" + ApplicationHelper.translate(session, "Special characters such as ") + "<code> , . [ ] { } ! @ # $ % ^ * ( ) - _ + ; : </code>" + ApplicationHelper.translate(session, "can be used") + "</p>"
                        + "</div>"
                );
                ApplicationHelper.appendUserPicker(sb, session, "userpicker", "ID", ApplicationHelper.translate(session, session.getUserLabel()) + "-ID", new String[] {});
                // The input name Pword and the picker field ID match the parameters read in the
                // update branch, and the element id matches the validator's selector.
                ApplicationHelper.appendInputGroup(sb, session, ApplicationHelper.translate(session, "New Password"),
                        "<input class=\"form-control\" " +
                                "onblur=\"checkPasswordVal(this,'span." + tabId + "complexity')\" " +
                                "onkeyup=\"checkPasswordVal(this,'span." + tabId + "complexity')\" " +
                                "name=\"Pword\" type=\"text\" id=\"" + tabId + "NPassword\" " + ApplicationHelper.getAutocompleteAttr() + " required /> " +
                                "<span class=\"" + tabId + "complexity default\"></span>");
                ApplicationHelper.writePasswordScripts(sb, session, tabId);
                break;
        }

        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session,
                "Reset") + " " + session.getUserLabel() + " " + ApplicationHelper.translate(session,
                "Password"), sb, rpMode);
    }

    /**
     * Escapes a value for use inside a single-quoted MySQL string literal.
     */
    private static String escapeSql(String value) {
        // Backslashes are doubled first, then single quotes, so O'Brien becomes O''Brien and a\b
        // becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // This value is also passed to handleSqlError when an update fails.
        return "Admin_UserResetPass";
    }
}
