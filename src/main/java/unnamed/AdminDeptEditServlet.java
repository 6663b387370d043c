/*
 * Edits an existing department. With no recognised rpMode it loads the depts row named by the ID
 * parameter and renders a form filled with that row's Name and Functions. The form carries the
 * row's ID in a hidden DID field and sets rpMode 5. Submitting it (rpMode 4 or 5) updates that
 * row's Name and Functions, records audit and activity entries and sets a notice, or sets an error
 * when validation or the query fails.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_DeptEdit", urlPatterns = {"/Admin_DeptEdit", "/Admin_DeptEdit.jsp"})
public class AdminDeptEditServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);

        /////DEPARTMENT UPDATE/////////////////////////////////////
        ApplicationHelper.checkAccess(request, session, db, "27", true);

        String P = ApplicationHelper.getScriptName(request);
        String sqlstr = "";
        StringBuilder reply = new StringBuilder();
        // Values 1 to 3 produce an empty body, 4 and 5 process a submission, and anything else
        // shows the edit form.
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
                    // DID comes from the hidden field written by the form below, not from the ID
                    // parameter that was used to load the row.
                    String DID = ApplicationHelper.getOptionalParam(request, "DID");
                    String DName = ApplicationHelper.getOptionalParam(request, "Name");
                    String Functions = ApplicationHelper.getOptionalLimitedParam(request, "Functions", 200);

                    // Only Name and Functions are required. A blank value raises
                    // ValidationException, which is reported through the session error.
                    if (ApplicationHelper.isEmpty(DName) || ApplicationHelper.isEmpty(Functions)) {
                        throw new ValidationException("Either Name, OR Functions  not provided");
                    }

//UPDATE THE DEPT
                    sqlstr = "update  `depts` set  `Name`='" + sqlText(DName) + "' ,"
                            + "`Functions`='" + sqlText(Functions) + "'"
                            + " where `ID`='" + sqlText(DID) + "'";

                    // The affected-row count is not inspected, so the notice below is set whenever
                    // the statement runs without throwing.
                    db.executeUpdate(sqlstr);

                    ApplicationHelper.recordAudit(request, db, session);

                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateWord(session, "Updated") + " " + ApplicationHelper.translateWord(session, session.getRecordName()) + " " + ApplicationHelper.translateWord(session, "with") + " ID:" + DID);

                    // The ID appears in quotes in the notice, e.g. "Department with ID: '7'
                    // Updated".
                    session.setNotice(session.getRecordName() + " with ID: '" + DID + "'  Updated");

                } catch (SQLException ex) {
                    //HANDLE SQL FAILURE
                    ApplicationHelper.handleSqlError(db.getConnection(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    session.setError(ex.getMessage());
                }

                //DISPLAY PROCESSING MESSAGE AND RECORD ACTION
                ApplicationHelper.appendReply(reply, session, null);

                break;
                
            default:
                //HTML FORMAT RETURN
                //QUERY DATABASE
                String DID = ApplicationHelper.getRawParam(request, "ID");
                // The row to edit is chosen by the ID request parameter, which is escaped with
                // sqlText like the update values.
                sqlstr = "SELECT * FROM `depts` where `ID`='" + sqlText(DID) + "'";
                QueryResult rs2 = db.query(sqlstr);

                // The form fields are filled from the first row returned for that ID.
                rs2.next();
                // rpMode 5 routes the submission to the update branch, and the hidden DID keeps
                // the row's ID for the where clause.
                ApplicationHelper.writeHiddenFormFields(reply, session, P, new String[]{"rpMode", "5"});
                ApplicationHelper.appendHiddenInput(reply, session, "DID", rs2.getString("ID"), "ID");
                ApplicationHelper.appendTextField(reply, session, "Name", rs2.getString("Name"), ApplicationHelper.translate(session, "Name"));
                ApplicationHelper.appendTextAreaField(reply, session, "Functions", rs2.getString("Functions"), ApplicationHelper.translate(session, "Functions"), null, true, new String[]{"rows", "2", "maxlength", "200"});
                ApplicationHelper.writeFooterScripts(reply, session, P);
                // The result is released only after every field has been read from it.
                rs2.release();
                break;
        }// END SWITCH DETERMINING FORM PROCESSING MODE & HTML FORM MODE


        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Edit") + " " + session.getRecordName() + "s", reply, rpMode);
    }///END RENDER PAGE

    @Override
    public String getServletInfo() {
        return "Admin_DeptEdit";
    }

    // Doubles each backslash and each single quote for use inside a quoted SQL literal; null gives
    // an empty string, e.g. O'Neil becomes O''Neil.
    private static String sqlText(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }


}// END  Admin_DeptEdit
