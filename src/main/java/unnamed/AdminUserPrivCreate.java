/*
 * Creates a named, predefined set of module privileges that the user-edit page can later offer as
 * a choice. After the access and privilege checks, rpMode 4 or 5 validates the description and
 * access code and inserts a prepriv row owned by the current user. Other modes show a form that
 * posts back with rpMode 4. The Modules value uses the same "0:code:" form the user-edit page
 * writes to users.Access, and that page copies Modules into its Access field when a group is
 * chosen.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserPriv_Create", urlPatterns = {"/Admin_UserPriv_Create", "/Admin_UserPriv_Create.jsp"})
public class AdminUserPrivCreate extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response, DbConnection db, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "20,22",true);

        String bp = ApplicationHelper.getScriptName(request);
        String js = "";
        StringBuilder h = new StringBuilder();
        int rpmode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpmode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    ApplicationHelper.verifyRequest(request, db, session);
                    String _Description = ApplicationHelper.getParameter(request, "Description");
                    String _access = ApplicationHelper.getParameter(request, "Access");

                    // Validation
                    if (ApplicationHelper.isBlank(_Description)) {
                        throw new ValidationException("Name or Description not provided");
                    }

                    // The posted code is passed through the session's validation, then wrapped as
                    // "0:" + code + ":"; a validated code abc is stored as 0:abc:.
                    String validgcode = session.validateAccessCode(_access);
                    String _newAccess = "0" + ":" + validgcode + ":";

                    // ID=null lets the database assign the key, and DateTimeCreated uses the
                    // database's UTC clock, not the server's.
                    String sql = " INSERT INTO `prepriv` set  "
                            + "`ID`=null "
                            + " ,`UserID` =" + session.getUserId() + ""
                            + " ,`Description`='" + sqlText(_Description) + "'"
                            + " ,`Modules` ='" + sqlText(_newAccess) + "'"
                            + " ,`DateTimeCreated`=UTC_TIMESTAMP()";

                    db.execute(sql);

                    int NewID = db.getLastInsertId();
                    // An insert ID of 0 counts as a failed save and reaches the generic catch as a
                    // session error.
                    if (NewID == 0) {
                        throw new ValidationException("Could Not Save Record");
                    }

                    ApplicationHelper.saveSettings(request, db, session);

                    session.setSuccess("Pre-defined set of privileges " + " with ID: " + NewID + " registered");

                } catch (SQLException eb) {
                    ApplicationHelper.handleSqlError(db.getLastSql(), eb, session, getServletInfo());
                } catch (Exception e) {
                    session.setError(e.getMessage());
                }

                ApplicationHelper.appendReply(h, session, null);
                break;
            default:

                // rpMode 4 sends the submitted form to the insert branch.
                ApplicationHelper.writeHiddenParams(h, session, bp, new String[]{"rpMode", "4"});

                ApplicationHelper.appendTextField(h, session, "Description", "",
                        ApplicationHelper.translate(session, "Description"), 30);

                // The hidden Access field starts as a single space until the module popup fills it
                // in.
                ApplicationHelper.appendRaw(h, ""
                        + "<input name=\"Access\" id=\"" + bp + "Access\" type=\"hidden\" value=\" \" />"
                        + "       <div class=\"scrolldiv removeifmobile\" id=\"" + bp + "garntedpri\">"
                        + "<h3 class=\"header left\">"
                        + ApplicationHelper.translate(session, "Select Privileges ") + "</h3>");

                ModuleAccessPopup.buildAccessPopup(h, session, bp, db);

                ApplicationHelper.appendRaw(h, "</div>\n");

                ApplicationHelper.writeFooterBlock(h, session, bp);

                break;
        }

        String pageTitle = ApplicationHelper.translate(session, "Create Pre-defined Privilege Group");
        ApplicationHelper.writePage(request, response, db, session, pageTitle, h, rpmode);

    }

    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserPriv_Create";
    }
}
