/*
 * Edits a pre-defined privilege group owned by the signed-in user. The default rpMode shows a form
 * prefilled from the prepriv row, with a hidden Access field and a module-selection popup, and the
 * form posts back with rpMode 5. Modes 4 and 5 validate the posted form and rewrite the group's
 * Description and Modules. They can also copy the new Modules value into the Access column of
 * users mapped to the group. Save results are reported through session messages, not the html
 * buffer.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserPriv_Edit", urlPatterns = {"/Admin_UserPriv_Edit", "/Admin_UserPriv_Edit.jsp"})
public class AdminUserPrivEditServlet extends ApplicationServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "20,22", true);
        final String recordId = ApplicationHelper.getStringParam(request, "ID");
        final String servletName = ApplicationHelper.getScriptName(request);
        String filter = "";
        StringBuilder html = new StringBuilder();
        final int subMode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (subMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    ApplicationHelper.validateForm(request, db, session);
                    final String name = ApplicationHelper.getOptionalParam(request, "Description");
                    final String grantedPrivs = ApplicationHelper.getOptionalParam(request, "Access");
                    final int updateUsers = ApplicationHelper.getCheckboxParam(request, "UpdateUsers");
                    // A blank name throws ValidationException, which the generic catch below turns
                    // into a session error message, so no update runs.
                    if (ApplicationHelper.isBlank(name) ) {
                        throw new ValidationException("Name or Description not provided");
                    }
                    String encodedPrivs = session.encodeAccess(grantedPrivs);
                    // The stored value is wrapped with a leading "0:" and a trailing colon, so an
                    // encoded value of "3:7" becomes "0:3:7:". This is the colon-separated form
                    // the details page reads back, and that page filters out the 0.
                    String finalPrivs = "0:" + encodedPrivs + ":";
                    // The WHERE clause also matches UserID, so a group belonging to another user
                    // updates zero rows, and updated stays 0.
                    int updated = db.update(" update `prepriv` set     `Description`='" + ApplicationHelper.escapeSql(name) + "'"
                        + "  ,`Modules` ='" + ApplicationHelper.escapeSql(finalPrivs) + "'"
                        + "  where `ID`='" + ApplicationHelper.escapeSql(recordId) + "' and `UserID` =" + session.getUserId() + "");
                    // Mapped users are rewritten only when the box was ticked and the group row
                    // was updated; the user with UID 1 is excluded from the copy.
                    if (updateUsers == 1 && updated > 0) {
                        db.update("update `users` set `Access`='" + ApplicationHelper.escapeSql(finalPrivs) + "' where `UID`!=1 and `AccessGroupID`='" + ApplicationHelper.escapeSql(recordId) + "'");
                    }
                    ApplicationHelper.saveFormFields(request, db, session);
                    session.addSuccessMessage("Pre-defined set of privileges  with ID: " + recordId + " Saved");
                } catch (SQLException ex) {
                    // SQL failures are logged through the raw connection. Every other exception,
                    // including the validation one, becomes an error message for the user.
                    ApplicationHelper.logException(db.getRawConnection(), ex, session, this.getServletInfo());
                } catch (Exception ex) {
                    session.addErrorMessage(ex.getMessage());
                }
                // The footer is appended whether the save succeeded or failed.
                ApplicationHelper.appendPageFooter(html, session, null);
                break;
            default: {
                QueryResult rs = db.query("SELECT * FROM `prepriv` where `ID`='" + ApplicationHelper.escapeSql(recordId) + "' and `UserID` =" + session.getUserId() + "");
                // When no row matches this ID for this user, only an error message is recorded and
                // the html buffer stays empty.
                if (!rs.next()) {
                    session.addErrorMessage(ApplicationHelper.translate(session, "Record") + "  " + ApplicationHelper.translate(session, "not found"));
                    break;
                }
                // The hidden rpMode of 5 sends a submit of this form to the save branch above.
                ApplicationHelper.appendFormHeader(html, session, servletName, new String[]{"rpMode", "5"});
                ApplicationHelper.appendField(html, session, "ID", rs.getString("ID"), new String[]{});

                ApplicationHelper.appendTextField(html, session, "Description", rs.getString("Description"), ApplicationHelper.translate(session, "Description"), 30);
                ApplicationHelper.appendCheckboxField(html, session, "UpdateUsers", "1", "0", true, "Update all " + session.getUserLabel() + "'s that are  mapped to this pre-defined privilege group", null, new String[]{});

                // The current Modules value goes into the hidden Access field, which is posted
                // back and encoded on save. The element ids are built from servletName, the same
                // value passed to the popup builder and popup scripts below.
                ApplicationHelper.appendHtml(html, "<input name=\"Access\" id=\"" + servletName + "Access\" type=\"hidden\" value=\"   "
                    + rs.getString("Modules") + "\" />"
                    + "       <div class=\"scrolldiv \" id=\"" + servletName + "garntedpri\">"
                    + " \n"
                    + "<h3 class=\"header left\">" + ApplicationHelper.translate(session, "Select Privileges ") + "</h3>");
                ModuleAccessPopup.buildAccessPopup(html, session, servletName, db);
                ApplicationHelper.appendHtml(html, "</div>\n");
                ApplicationHelper.appendPopupScripts(html, session, servletName);
                break;
            }
        }
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Edit Pre-defined Privilege Group"), html, subMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserPriv_Edit";
    }
}
