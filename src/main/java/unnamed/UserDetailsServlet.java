/*
 * Shows the signed-in user's own profile and the modules that user may access. In the default mode
 * it loads the user row for the session's user ID, writes a details table, and then lists
 * privileges grouped by menu. The user's Access value is turned into an ID list that limits two
 * module queries. The outer query finds each new menu, and for each one the inner query lists that
 * menu's modules under group headings. rpMode 1 to 5 produce an empty body, and a missing user row
 * sets a not-found error.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_Details", urlPatterns = {"/User_Details", "/User_Details.jsp"})


public class UserDetailsServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Only the general session check runs here; no module code is checked before the profile
        // is loaded.
        ApplicationHelper.checkAccess(request, response, session, db);

        String P = ApplicationHelper.getScriptName(request);
        String sqlstr = "";
        StringBuilder reply = new StringBuilder();
        final int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                QueryResult rs2;
                Map<String, String> map;
                map = new HashMap<>();
                // The query is keyed only by the session's user ID, so the page shows the caller's
                // own row. SqlBuilder supplies everything after SELECT.
                map.put("UID", session.getUserId() + "");
                sqlstr = "SELECT " + SqlBuilder.userListQuery(map);
                rs2 = db.query(sqlstr);

                if (rs2.next()) {
                    String CurOffice = rs2.getString("OfficeLocation");
                    String AllDepts = rs2.getString("Depts");

                    ApplicationHelper.appendHtml(reply, "<table class=\"table table-condensed table-striped\"><tr><td colspan=\"2\" class=\"center\">           ");
                    // A stored photo is served through getClientRes by its value. Otherwise a
                    // default image named after Sex is used, e.g. res/img/F.gif for F.
                    if (ApplicationHelper.hasValue(rs2.getString("Photo"))) {
                        ApplicationHelper.appendHtml(reply, "<img  class=\"img-square userimage\" src=\"getClientRes?ID=" + rs2.getString("Photo") + "\"  alt=\"User Image\"  /> ");
                    } else {

                        ApplicationHelper.appendHtml(reply, "<img  class=\"img-square userimage\" src=\"res/img/" + rs2.getString("Sex") + ".gif\"  alt=\"User Image\"  />");
                    }

                    ApplicationHelper.appendHtml(reply, "                         </td>   \n</tr><tr><td>" + session.getIdLabel() + "ID:</td>"
                            + "<td><span >   " + rs2.getString("ID") + "</span></td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + session.getStaffLabel() + "ID:" + "</td>"
                            + "<td><span >   " + rs2.getString("StaffID") + "</span>"
                            + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + ApplicationHelper.translate(session, "Status") + ": </td>"
                            + "<td><span >");
                    // An Enabled value of 1 shows Enabled; any other value, including 0, shows
                    // Disabled.
                    if (rs2.getInt("Enabled") == 1) {
                        ApplicationHelper.appendHtml(reply, "Enabled");
                    } else {
                        ApplicationHelper.appendHtml(reply, "Disabled");
                    }
                    ApplicationHelper.appendHtml(reply, """
                                                             </span>     </td></tr><tr><td>"""
                            + ApplicationHelper.translate(session, "Location Base") + ": </td>"
                            + "<td><span >   " + CurOffice + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + ApplicationHelper.translate(session, "Designation") + ": " + "</td>"
                            + "<td><span >   " + ApplicationHelper.escapeHtml(rs2.getString("Designation")) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + ApplicationHelper.translate(session, "Dept") + ": </td>"
                            + "    <td><span >   " + AllDepts + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + ApplicationHelper.translate(session, "Date Of Birth:") + " </td>"
                            + "    <td><span >   " + rs2.getString("DateOfBirth") + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>" + ApplicationHelper.translate(session, "Title") + ": </td>"
                            + "<td><span >   " + ApplicationHelper.escapeHtml(rs2.getString("Title")) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + ApplicationHelper.translate(session, "First Name") + ": </td>"
                            + "    <td><span >   " + ApplicationHelper.escapeHtml(rs2.getString("FirstName")) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + ApplicationHelper.translate(session, "Last Name") + ": </td>"
                            + "    <td><span >  " + ApplicationHelper.escapeHtml(rs2.getString("LastName")) + "</span> </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + ApplicationHelper.translate(session, "Mobile Number") + ": </td>"
                            + "    <td><span >   " + ApplicationHelper.escapeHtml(rs2.getString("MobileNumber")) + "</span>     </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + ApplicationHelper.translate(session, "Email") + ": </td>"
                            + "    <td><span >   " + ApplicationHelper.escapeHtml(rs2.getString("ExMail")) + "</span>     </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + ApplicationHelper.translate(session, "Address") + ": </td>"
                            + "    <td><span >   " + ApplicationHelper.escapeHtml(rs2.getString("Address")) + "</span>     </td>"
                            + "</tr>"
                            + "<tr>"
                            + "    <td>" + ApplicationHelper.translate(session, "Date Registered") + ": </td>"
                            + "    <td><span >   " + rs2.getString("DateTime") + "</span>     </td>"
                            + "</tr>"
                            + "</table>"
                            + "<div class=\"clear\"></div>"
                            + "    \n"
                            + "    <div>           \n"
                    //PRIVILEGES DISPLAY START
                            + "<h3 class=\"name underline\" >" + ApplicationHelper.translate(session, "Granted Privileges") + "</h3>");
//QUERY SYSTEM MODULE DETAILS

                    String AccessString = ApplicationHelper.splitPairs(":", ",", rs2.getString("Access"));

                    // The Access value is reduced by splitPairs and then turned by toIdList into a
                    // comma-separated list, which goes inside IN (...) in both module queries
                    // below.
                    AccessString = ApplicationHelper.toIdList(AccessString, ',');

                    // Rows are ordered by menu ID. A new table starts each time GroupMenuID
                    // differs from the previous row's value, compared without regard to case.
                    QueryResult rs3 = db.query("SELECT " + SqlBuilder.moduleAccessQuery(session.adminDbName) + " and `modules`.`ID` in (" + AccessString + ") order by `modulemenu`.`ID` ASC   ");
                    int i = 0;

                    String oldmenu = "";
                    String[] cls = new String[]{"odd", "even"};

                    while (rs3.next()) {

                        if (!oldmenu.equalsIgnoreCase(rs3.getString("GroupMenuID"))) {

                            oldmenu = rs3.getString("GroupMenuID");

                            String GroupMenuLabel = session.translate(rs3.getString("GroupMenuLabel"));
                            String GroupMenuID = rs3.getString("GroupMenuID");
                            i++;

                            ApplicationHelper.appendHtml(reply, "<table class=\"table table-condensed table-striped span_userpref_apply oddeven\" width=\"90%\">\t<tr>\t<th></th>\t<th>  " + GroupMenuLabel + "</th>"
                                    + "\t</tr>");
                            int j = 0;
                            // For each new menu, a second query fetches only that menu's permitted
                            // modules, ordered by GID and then Name, so the modules of one group
                            // come out together.
                            QueryResult rs5 = db.query("SELECT " + SqlBuilder.moduleAccessQuery(session.adminDbName) + " and `modules`.`ID` in (" + AccessString + ") and `modulemenu`.`ID`=" + GroupMenuID + " order by `modulemenu`.`ID` ASC ,`GID` asc,`Name` asc");
                            // LastGID starts at -1, so the first module row writes its group
                            // heading unless its GID is -1.
                            int LastGID = -1;

                            while (rs5.next()) {
                                // A heading row with the translated GroupDescription is written
                                // each time GID changes.
                                if (LastGID != rs5.getInt("GID")) {
                                    LastGID = rs5.getInt("GID");

                                    //JUST DISPLAY THE GROUP  TITLE IN LINES
                                    ApplicationHelper.appendHtml(reply, "<tr>"
                                            + "<td colspan='2' class=\"center underline\">" + session.translate(rs5.getString("GroupDescription")) + "</td> "
                                            + "</tr>");
                                }

                                if (j == 1) {
                                    j = 0;
                                } else {
                                    j = 1;
                                }
                                // Each module name is translated through the session before it is
                                // written.
                                ApplicationHelper.appendHtml(reply, "<tr><td></td> "
                                        + "<td>" + session.translate(rs5.getString("Name")) + "</td> "
                                        + "</tr>");

                            }
                            // The inner result is released and its table closed before the outer
                            // loop reads its next row.
                            rs5.release();
                            ApplicationHelper.appendHtml(reply, "</table>");

                        }
                    }
                    // The outer result is released once all menus are written, and the div opened
                    // in the details HTML is closed.
                    rs3.release();
                    ApplicationHelper.appendHtml(reply, "</div>   ");

                    //END OF PRIVILEGES DISPLAY

                } else {//USER NOT FOUND
                    // Reached when no user row matches the session's ID; the reply stays empty and
                    // only the error is shown.
                    session.setError(ApplicationHelper.translate(session, "Record") + "  " + ApplicationHelper.translate(session, "not found"));
                }
                // rs2 is released on both the found and the not-found paths.
                rs2.release();
                break;

        }
        // Every mode reaches renderPage with the translated title My Profile.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "My Profile"), reply, rpMode);
    }

//END PROCESS REQUEST

/**
 * Returns a short description of the servlet.
 *
 * @return a String containing servlet description
 */
    @Override
    public String getServletInfo() {
        return ("User_Details");
    }

}// END  User_DETAILS
