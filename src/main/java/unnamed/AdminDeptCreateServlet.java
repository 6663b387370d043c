/*
 * Registers a new department. With no recognised rpMode it renders an entry form whose hidden
 * rpMode is 4. Submitting it (rpMode 4 or 5) validates Name and Functions, inserts a row into
 * depts, records audit and activity entries, and sets a notice or an error on the session. Modes 1
 * to 3 add nothing, and every mode ends by passing the collected reply to renderPage.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_DeptCreate", urlPatterns = {"/Admin_DeptCreate", "/Admin_DeptCreate.jsp"})
public class AdminDeptCreateServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // The general session check runs first, then the check for code "27", both before any mode
        // is handled.
        ApplicationHelper.checkAccess(request, response, session, db);
        /////DEPARTMENT CREATION/////////////////////////////////////
        ApplicationHelper.checkAccess(request, session, db, "27", true);

        String P = ApplicationHelper.getScriptName(request);
        String sqlstr = "";
        StringBuilder reply = new StringBuilder();
        // Any value other than 1 to 5 shows the form; 4 and 5 handle its submission.
        final int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    if (false) {
                        throw (SQLException) null;
                    }

                    ApplicationHelper.loadSettings(request, db, session);
                    // Functions is read with a limit of 200, the same as the maxlength on the
                    // form's text area.
                    String DName = ApplicationHelper.getRequiredParam(request, "Name");
                    String Functions = ApplicationHelper.getLimitedParam(request, "Functions", 200);

                    // A blank value in either field raises a ValidationException, which the
                    // generic catch below turns into the session error message.
                    if (ApplicationHelper.isEmpty(DName) || ApplicationHelper.isEmpty(Functions)) {
                        throw new ValidationException("Either Name, OR Functions  not provided");
                    }

                    //INSERT
                    sqlstr = "INSERT INTO `depts` (`ID` ,`Name` ,`Functions`) VALUES ( NULL , '" + sqlText(DName) + "', '" + sqlText(Functions) + "')";


                    // NULL is given for ID and the new key is read back right after the insert. If
                    // the update reports zero rows affected, that counts as a failure and becomes
                    // the session error.
                    if (db.executeUpdate(sqlstr) <= 0) {
                        throw new ValidationException("Database Transaction failed");
                    }
                    //ID OF THE NEW DEPARTMENT
                    int LastID = db.getLastInsertId();

                    ApplicationHelper.recordAudit(request, db, session);

                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateWord(session, "Registered") + " " + ApplicationHelper.translateWord(session, session.getRecordName()) + " " + ApplicationHelper.translateWord(session, "with") + " ID:" + LastID);

                    // The notice carries the new key, e.g. "Department with ID: 12  registered"
                    // when getRecordName returns Department and the insert produced 12.
                    session.setNotice(session.getRecordName() + " with ID: " + LastID + "  registered");

                } catch (SQLException ex) {
                    //HANDLE SQL FAILURE
                    ApplicationHelper.handleSqlError(db.getConnection(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    // Validation and database failures surface only as the session error, and
                    // appendReply below shows whichever notice or error was set.
                    session.setError(ex.getMessage());
                }

                //DISPLAY PROCESSING MESSAGE AND RECORD ACTION
                ApplicationHelper.appendReply(reply, session, null);

                break;
            default:
                // The import link is added only for the user whose ID is 1; for everyone else an
                // empty string is appended.
                ApplicationHelper.appendHtml(reply, "" + (session.getUserId() == 1 ? "<p class=\"left\">  <a    href=\"Admin_DeptCreate_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>       Import Data </a>        </p> " : ""));
                // The hidden rpMode of 4 sends the form's submission to the insert branch.
                ApplicationHelper.writeHiddenFormFields(reply, session, P, new String[]{"rpMode", "4"});
                ApplicationHelper.appendTextField(reply, session, "Name", "", ApplicationHelper.translate(session, "Name"));
                ApplicationHelper.appendTextAreaField(reply, session, "Functions", "", ApplicationHelper.translate(session, "Functions"), null, true, new String[]{"rows", "2", "maxlength", "200"});
                ApplicationHelper.writeFooterScripts(reply, session, P);
                break;
        }// END SWITCH

        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Register")+" "+session.getRecordName()+"s", reply, rpMode);
    }//END PROCESS REQUEST

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return ("Admin_DeptCreate");
    }

    // Doubles each backslash and each single quote before the value is placed inside a quoted SQL
    // literal; null gives an empty string. Example: it's becomes it''s.
    private static String sqlText(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }


}// END   Admin_DeptCreate
