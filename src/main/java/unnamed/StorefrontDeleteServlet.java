/*
 * Deletes the storefront_config row whose s_configid equals the ID parameter. Without a recognized
 * rpMode it loads that row, shows its ID, attached user and store name, and builds a form that
 * posts back with rpMode 4, revertjournal=1 and the same ID. In modes 4 and 5 the delete runs
 * inside a transaction only when revertjournal is present, and is then logged and reported to the
 * user.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
  name = "SF_Del",
  urlPatterns = {"/SF_Del", "/SF_Del.jsp"}
)
public class StorefrontDeleteServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection con, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, con);
        ApplicationHelper.checkModulePrivilege(request, userSession, con, "253", true);
        // ID is read once, before the switch, and serves both the confirmation lookup and the
        // delete.
        int ID = ApplicationHelper.getIdParam(request, "ID");
        int rpMode = 0;
        String scriptLoc = ApplicationHelper.getScriptName(request);
        StringBuilder html = new StringBuilder();

        rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 5:
            case 4: // delete
                try {
                    // the helpers declare no SQLException; this keeps the handler below legal
                    if (false) {
                        throw (SQLException) null;
                    }
                    // The delete runs only when revertjournal is set. A mode 4 or 5 request
                    // without it does nothing except close the form.
                    if (ApplicationHelper.isSet(ApplicationHelper.getParamRaw(request, "revertjournal"))) {
                        ApplicationHelper.beginTransaction(request, con, userSession);
                        // The row is matched on s_configid, the key the create servlet fills from
                        // the chosen location.
                        String deleteStatement = "delete from `storefront_config` where "
                          + "`s_configid`=" + ID;
                        con.execute(deleteStatement);
                        ApplicationHelper.endTransaction(request, con, userSession);
                        ApplicationHelper.logActivity(request, userSession, con, ApplicationHelper.translateRaw(userSession, "Deleted") + " " + ApplicationHelper.translateRaw(userSession, "Store Front") + " " + ApplicationHelper.translateRaw(userSession, "with") + " ID:" + ID);
                        userSession.showMessage(ApplicationHelper.translate(userSession, "Store Front") + " "
                          + ApplicationHelper.translate(userSession, "with") + " ID: " + ID + " " + ApplicationHelper.translate(userSession, "Deleted"));
                    }
                } catch (SQLException ex) {
                    // SQL errors go to reportException; any other exception message is shown
                    // through showError below.
                    ApplicationHelper.reportException(con.getConnection(), ex, userSession, this.getServletInfo());
                } catch (Exception ex) {
                    userSession.showError(ex.getMessage());
                }
                // closeForm runs whether or not a delete happened.
                ApplicationHelper.closeForm(html, userSession, null);
                break;
            case 2:
            case 3:
            case 1:
                break;
            default:
                // The row is loaded only to fill the confirmation view; these inputs are shown,
                // not submitted.
                QueryResult x = con.query("SELECT * FROM `storefront_config` where `s_configid`=" + ID);
                x.next();
                ApplicationHelper.appendReadonlyTextInput(html, userSession, "ID", ID + "", "Storefront ID");
                // The user picker shows the stored s_UserID together with the name the session
                // resolves for it.
                ApplicationHelper.appendSelectedUserPicker(html, userSession, "userpicker", "s_UserID", x.getString("s_UserID"), ApplicationHelper.translate(userSession, "System User"), userSession.getUserName(x.getInt("s_UserID")), new String[]{});

                ApplicationHelper.appendRequiredTextInputMaxLength(html, userSession, "s_StoreName", x.getString("s_StoreName"), ApplicationHelper.translate(userSession, "Store Name"), 200);
                x.close();
                // rpMode 4 is set as a form attribute. The hidden revertjournal and ID inputs
                // carry the delete condition and the key.
                ApplicationHelper.appendHtml(html, "<form rpMode=\"4\" method=\"post\"  action=\"SF_Del.jsp\" targetcontainer=\"1\" >");
                ApplicationHelper.writeHiddenInputs(html, scriptLoc, userSession);
                ApplicationHelper.appendHtml(html,
                  "<input  type=\"hidden\" name=\"revertjournal\" value=\"1\"/>"
                  + "<input  type=\"hidden\" name=\"ID\" value=\"" + ID + "\"/>"
                  + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Delete\"/>"
                  + "</form>");
        }

        // The title "Delete Store-Front" is used for every mode, including the page shown after a
        // delete.
        ApplicationHelper.renderPage(request, response, con, userSession, ApplicationHelper.translate(userSession, "Delete") + " " + ApplicationHelper.translate(userSession, "Store-Front"), html, rpMode);
    }

    // Returns the same string as the annotation's name.
    @Override
    public String getServletInfo() {
        return "SF_Del";
    }

}
