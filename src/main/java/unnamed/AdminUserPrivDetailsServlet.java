/*
 * Renders a read-only detail page for one pre-defined privilege group owned by the signed-in user.
 * In the default rpMode branch it loads the prepriv row and lists the modules its Modules value
 * grants, grouped first by menu and then by GID. It then lists the users whose AccessGroupID
 * points at the group. Modes 1 to 5 add nothing, so the shared renderPage call receives an empty
 * buffer for them. All output is gathered in one StringBuilder and handed to
 * ApplicationHelper.renderPage at the end.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserPriv_Details", urlPatterns = {"/Admin_UserPriv_Details", "/Admin_UserPriv_Details.jsp"})
public class AdminUserPrivDetailsServlet extends ApplicationServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Access and module-privilege checks run before any request parameter is read or any query
        // is made.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "20,22", true);
        ApplicationHelper.getScriptName(request);
        String  keyId = "";
        String filter = "";
        StringBuilder html = new StringBuilder();

        final int subMode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (subMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default: {

                keyId = ApplicationHelper.getStringParam(request, "ID");
                // The lookup also matches UserID against the session user, so an ID belonging to
                // another user's group finds no row.
                QueryResult rs = db.query("SELECT * FROM `prepriv` where `ID`='" + ApplicationHelper.escapeSql(keyId) + "' and `UserID` =" + session.getUserId() + "");
                rs.next();
                ApplicationHelper.appendHtml(html, "<label>    ID:<input type=\"text\" readonly=\"readonly\" name=\"ID\" value=\"  "
                    + session.escapeHtml(rs.getString("ID")) + "\" />             </label>" + "<br/>"
                    + "   \t<label>" + ApplicationHelper.translate(session, "Name or Description") + ": <input name=\"Description\" value=\"   "
                    + session.escapeHtml(rs.getString("Description")) + "\"  type=\"text\"  /> </label>"
                    + "       <div class=\"scrolldiv \" >");

                // The stored Modules value is turned into an ID list for the IN clause. The edit
                // page saves it as "0:" followed by the encoded IDs and a trailing colon, and the
                // `modules`.`ID` > 0 condition keeps that leading 0 out of the listing.
                String accessRights = ApplicationHelper.replaceDelimiters(":", ",", rs.getString("Modules"));
                String inClause = ApplicationHelper.toIdList(accessRights, ',');
                QueryResult trs1 = db.query("SELECT " + SqlBuilder.moduleAccessQuery(session.adminDbName) + " and `modules`.`ID` in (" + inClause + " ) and `modules`.`ID` > 0   order by `modulemenu`.`ID` ASC  ");
                int accessCount = 0;
                String groupMenu = "";
                while (trs1.next()) {
                    // Rows arrive ordered by menu ID, so rows of one menu are adjacent, and
                    // skipping a row whose GroupMenuID equals the previous one yields one table
                    // per menu. For menu IDs 2, 2, 5 the loop builds two tables, one for 2 and one
                    // for 5.
                    if (groupMenu.equalsIgnoreCase(trs1.getString("GroupMenuID"))) {
                        continue;
                    }
                    groupMenu = trs1.getString("GroupMenuID");
                    String menuLabel = session.escapeHtml(trs1.getString("GroupMenuLabel"));
                    String menuId = trs1.getString("GroupMenuID");
                    accessCount += 1;
                    ApplicationHelper.appendHtml(html, "<table class=\"table table-condensed table-striped span_userpref_apply\" >"
                        + "\t<tr>"
                        + "\t<th></th>"
                        + "\t<th>  " + menuLabel + "</th>"
                        + "\t</tr>");
                    int seq = 0;
                    // A second query fetches every granted module of this one menu, ordered by GID
                    // and then Name, to fill the table rows.
                    QueryResult trs2 = db.query("SELECT " + SqlBuilder.moduleAccessQuery(session.adminDbName) + " and `modules`.`ID` in (" + inClause + " ) and `modules`.`ID` > 0 and `modulemenu`.`ID`=" + menuId + "  order by `modulemenu`.`ID` ASC ,`GID` asc,`Name` asc");
                    // The initial -1 makes the first row open a group heading for any GID other
                    // than -1. After that a heading is printed only when GID changes, so GIDs 1,
                    // 1, 3 give headings before the first and third rows.
                    int currentGroup = -1;
                    while (trs2.next()) {
                        if (currentGroup != trs2.getInt("GID")) {
                            currentGroup = trs2.getInt("GID");
                            ApplicationHelper.appendHtml(html, "<tr><td colspan='2' class=\"center underline\">"
                                + session.escapeHtml(trs2.getString("GroupDescription")) + "</td> </tr>");
                        }
                        if (seq == 1) {
                            seq = 0;
                        } else {
                            seq = 1;
                        }
                        ApplicationHelper.appendHtml(html, "<tr><td></td> <td>" + session.escapeHtml(trs2.getString("Name")) + "</td> </tr>");
                    }
                    trs2.close();
                    ApplicationHelper.appendHtml(html, "</table>");
                }
                trs1.close();
                ApplicationHelper.appendHtml(html, "</div>");

                // Decides whether each mapped user's name links to the user detail page; without
                // this privilege the anchor is written with an empty href.
                boolean editAllowed = session.hasPrivilege(24);

                Map<String, Object> params = new HashMap<>();
                params.put("AccessGroupID", keyId);
                // Users are selected by AccessGroupID equal to this group's ID, the same column
                // the edit page matches when it copies new privileges to mapped users.
                QueryResult trs3 = db.query("SELECT " + SqlBuilder.userListQuery(params));

                ApplicationHelper.appendHtml(html, "<h3>" + session.getUserLabel() + "(s) currently mapped to this group</h3>"
                    + "<table class=\"table table-condensed table-striped\">"
                    + "<thead>"
                    + "<tr><th>" + session.getUserLabel() + "-ID</th><th>" + ApplicationHelper.translate(session, "Name") + "</th><th>" + session.getDeptLabel() + "</th><th>" + session.getLocationLabel() + "</th></tr>"
                    + "</thead><tbody>");
                while (trs3.next()) {
                    ApplicationHelper.appendHtml(html, "<tr><td>" + session.escapeHtml(trs3.getString("UID")) + "</td>"
                        + "<td><a href=\"" + (editAllowed ? "Admin_UserDetails.jsp?_durl=1&ID=" + session.escapeHtml(trs3.getString("UID")) : "") + "\" >" + session.escapeHtml(trs3.getString("FullName")) + "</a></td>"
                        + "<td>" + session.escapeHtml(trs3.getString("Depts")) + "</td>"
                        + "<td>" + session.escapeHtml(trs3.getString("OfficeLocation")) + "</td>"
                        + "</tr>");
                }
                trs3.close();
                ApplicationHelper.appendHtml(html, "</tbody></table>");
                rs.close();
                break;
            }
        }
        // Every mode reaches this call, passing subMode along with the html buffer, which may be
        // empty.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Details of  Pre-defined Privilege Group"), html, subMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserPriv_Details";
    }
}
