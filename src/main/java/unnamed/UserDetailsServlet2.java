/*
 * Builds an admin page that shows one user account's details as HTML. renderPage reads the
 * request, queries the user row by its ID, and appends a profile table. When time-restricted
 * access applies, it adds an access-limits table, then the granted privileges, grouped by menu and
 * by group. Everything goes into one StringBuilder, which ApplicationHelper.renderPage wraps with
 * a title. escapeHtml encodes text taken from the database before it is placed in element content
 * or attribute values.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the servlet path and the .jsp-style path reach this same servlet.
 */
@WebServlet(name = "Admin_UserDetails", urlPatterns = {"/Admin_UserDetails", "/Admin_UserDetails.jsp"})
public class UserDetailsServlet2 extends ApplicationServlet {

    // Runs the two access checks before reading any parameter, then fills str according to rpMode.
    // str is handed to ApplicationHelper.renderPage in every case, even when nothing was appended
    // to it.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "24", true);
        ApplicationHelper.getScriptName(request);
        String message = "";
        QueryResult staff;
        StringBuilder str = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        // Modes 1 to 5 append nothing, so only the outer page is rendered for them, with rpMode
        // passed through; every other value tries to show the user details.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                String id = ApplicationHelper.getParameter(request, "ID");
                // Without an ID parameter no query runs and the body stays empty.
                if (ApplicationHelper.hasValue(id)) {

                    // The lookup condition keys the UID column to the requested ID;
                    // SqlBuilder.userListQuery turns this map into the text after SELECT.
                    Map<String, Object> qualify = new HashMap();
                    qualify.put("UID", id);
                    staff = db.query("SELECT " + SqlBuilder.userListQuery(qualify));
                    staff.next();
                    // Whether the details are shown depends on the row's ID column having a value,
                    // not on the result of next().
                    if (ApplicationHelper.hasValue(staff.getString("ID"))) {
                        String location, dpt;
                        location = staff.getString("OfficeLocation");
                        dpt = staff.getString("Depts");

                        ApplicationHelper.appendHtml(str, "<table class=\"table table-condensed table-striped\"><tr><td colspan=\"2\" class=\"center\">           ");
                        // A stored photo is served through getClientRes by its ID. Otherwise the
                        // image is named from the Sex column, so "Male" gives res/img/Male.gif.
                        if (ApplicationHelper.hasValue(staff.getString("Photo"))) {
                            ApplicationHelper.appendHtml(str, "<img  class=\"img-square userimage\" src=\"getClientRes?ID=" + escapeHtml(staff.getString("Photo")) + "\"  alt=\"User Image\"  /> ");
                        } else {
                            ApplicationHelper.appendHtml(str, "<img  class=\"img-square userimage\" src=\"res/img/" + escapeHtml(staff.getString("Sex")) + ".gif\"  alt=\"User Image\"  />");
                        }
                        // The UID links to the edit page and the StaffID links to the staff
                        // details page; both values are escaped where they appear in URLs and
                        // text.
                        ApplicationHelper.appendHtml(str, "                         </td>   \n</tr><tr><td>" + session.getEntityName() + " ID:</td>"
                                + "<td><span >   " + escapeHtml(staff.getString("UID")) + "</span> &nbsp;<a href=\"Admin_UserEdit.jsp?_durl=1&ID=" + escapeHtml(staff.getString("UID")) + "\">" + ApplicationHelper.translate(session, "Edit") + "</a></td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + session.getEntityLabel() + " ID:</td>"
                                + "<td><span >  &nbsp;<a title=\"View " + session.getEntityLabel() + " Details\" href=\"Admin_StaffDetails.jsp?_durl=1&ID=" + escapeHtml(staff.getString("StaffID")) + "\">" + escapeHtml(staff.getString("StaffID")) + "</a> </span></td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, "Status") + ": </td>"
                                + "<td><span >");
                        // Only the value 1 shows "Enabled"; every other value, including 0, shows
                        // "Disabled", and neither word is passed through translate.
                        if (staff.getInt("Enabled") == 1) {
                            ApplicationHelper.appendHtml(str, "Enabled");
                        } else {
                            ApplicationHelper.appendHtml(str, "Disabled");
                        }
                        // Mobile and email become SMS and mail links only when the column is
                        // non-empty; otherwise the cell is left blank. The registration date is
                        // not escaped but formatted with the session's time zone and date format.
                        ApplicationHelper.appendHtml(str, "</span>     </td></tr>"
                                + "<tr><td>" + ApplicationHelper.translate(session, "Location Base") + ": </td>"
                                + "<td><span >   " + escapeHtml(location) + "</span> </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, "Designation") + ": </td>"
                                + "<td><span >   " + escapeHtml(staff.getString("Designation")) + "</span> </td>"
                                + "       </tr>"
                                + "<tr>"
                                + "<td>" + session.getDeptLabel() + ":</td>"
                                + "<td><span >   " + escapeHtml(dpt) + "</span> </td>"
                                + "       </tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, "Gender") + ": </td>"
                                + "<td><span >   " + escapeHtml(staff.getString("Sex")) + "</span> </td>"
                                + "</tr>"
                                + "<tr>"
                                + "    <td>" + ApplicationHelper.translate(session, "Date Of Birth:") + " </td>"
                                + "    <td><span >   " + escapeHtml(staff.getString("DateOfBirth")) + "</span> </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, "Title") + ": </td>"
                                + "<td><span >   " + escapeHtml(staff.getString("Title")) + "</span> </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, "First Name") + ": </td>"
                                + "<td><span >   " + escapeHtml(staff.getString("FirstName")) + "</span> </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, "Last Name") + ": </td>"
                                + "<td><span >  " + escapeHtml(staff.getString("LastName")) + "</span> </td>"
                                + "</tr>"
                                + "\t\t\t\t      <tr>"
                                + "<td>" + ApplicationHelper.translate(session, "Mobile Number") + ": </td>"
                                + "<td><span > " + (!staff.getString("MobileNumber").isEmpty() ? "<a href=\"User_SMS.jsp?To=" + escapeHtml(staff.getString("MobileNumber")) + "\" title=\"Send SMS\">" + escapeHtml(staff.getString("MobileNumber")) + "</a>" : "") + "</span>     </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, "Email") + ": </td>"
                                + "<td><span >  " + (!staff.getString("ExMail").isEmpty() ? "<a href=\"User_Mail.jsp?To=" + escapeHtml(staff.getString("ExMail")) + "\" title=\"Send Email\">" + escapeHtml(staff.getString("ExMail")) + "</a>" : "") + "</span>     </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, "Address") + ": </td>"
                                + "<td><span >   " + escapeHtml(staff.getString("Address")) + "</span>     </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, "Date") + " " + session.getEntityName() + " " + ApplicationHelper.translate(session, "was Registered") + ": </td>"
                                + "<td><span >   " + ApplicationHelper.formatDate(session.timeZone, session.getDateFormat(), staff.getString("DateUACreated")) + "</span>     </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, "Registered By") + ": </td>"
                                + "<td><span >  " + escapeHtml(staff.getString("UACreatedBy")) + "</span>   </td>"
                                + "</tr>"
                                + "</table>"
                                + "     \n");

                        // The access-limits section is skipped for the account with UID 1 and
                        // whenever the TimeRestrictedAccess setting is anything but 1.
                        if (staff.getInt("UID") != 1 && session.getIntSetting("TimeRestrictedAccess") == 1) {
                            // ApplicationHelper.dayIndex must return 0 to 6 for each stored entry,
                            // since its result indexes this seven-name array directly.
                            String[] ddays = new String[]{"Mon", "Tue", "Wed", "Thur", "Fri", "Sat", "Sun"};
                            String days = staff.getString("AccessDays");

                            // d keeps a trailing comma; if dayIndex gave 0 and 2 for two entries,
                            // the cell would read "Mon,Tue" style names as "Mon,Wed,".
                            String d = "";
                            // A null or empty AccessDays leaves d empty, so the Allowed Days cell
                            // shows nothing.
                            if (days != null && !days.isEmpty()) {
                                // each stored day index becomes its short name, followed by a comma
                                for (String day : days.split(",")) {
                                    d += ddays[ApplicationHelper.dayIndex(day)] + ",";
                                }
                            }

                            // The IP and device lists are escaped first and only then have commas
                            // replaced by <br/>, so the inserted line breaks stay as markup and
                            // each entry shows on its own line. Start and end times are formatted
                            // in the session's time zone.
                            ApplicationHelper.appendHtml(str, "<div class=\"clear\"></div>    \n    <div>   \n    <h3 class=\"name underline\">" + ApplicationHelper.translate(session, "System Access Time/IP/Device") + "</h3>"
                                    + "<table class=\"table table-condensed table-striped\">"
                                    + "<tr>"
                                    + "<td>" + ApplicationHelper.translate(session, "Allowed  Time/Period") + ": </td>"
                                    + "<td><span > " + ApplicationHelper.formatTime(session.timeZone, staff.getString("AccessStartTime")) + " - " + ApplicationHelper.formatTime(session.timeZone, staff.getString("AccessEndTime")) + "</span> </td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + ApplicationHelper.translate(session, "Allowed  Days") + ": </td>"
                                    + "<td><span > " + d + "</span> </td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + ApplicationHelper.translate(session, "Allowed IP Addresses") + ": </td>"
                                    + "<td><span > " + escapeHtml(staff.getString("AccessIPs")).replace(",", "<br/>") + "</span> </td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + ApplicationHelper.translate(session, "Allowed Devices/Browsers") + ": </td>"
                                    + "<td><span > " + escapeHtml(staff.getString("AccessDevices")).replace(",", "<br/>") + "</span> </td>"
                                    + "</tr>"
                                    + "</table>"
                                    + "    </div>   \n");
                        }
                        // The privileges heading and its div appear even when the Access column is
                        // empty; the div is closed after the privilege tables.
                        ApplicationHelper.appendHtml(str, "<div class=\"clear\"></div>    \n    <div>   \n    <h3 class=\"name underline\">" + ApplicationHelper.translate(session, "Granted Privileges") + "</h3>");
                        if (ApplicationHelper.isNotEmpty(staff.getString("Access"))) {
                            // The stored Access list goes through replaceSeparator and
                            // normalizeList with ',' before being placed inside the IN clause of
                            // both module queries below.
                            String mods = ApplicationHelper.normalizeList(ApplicationHelper.replaceSeparator(":", ",", staff.getString("Access")), ',');
                            // Ordering by modulemenu ID keeps rows of one menu together. The loop
                            // opens a table only when GroupMenuID changes, so each menu gets one
                            // table, even though this query returns a row per module.
                            QueryResult modules = db.query("SELECT " + SqlBuilder.moduleAccessQuery(session.adminDbName) + " and `modules`.`ID` in (" + mods + " ) order by `modulemenu`.`ID` ASC   ");
                            int j = 0;
                            String menu = "";
                            while (modules.next()) {

                                // menu starts empty, so the first row opens a table unless its
                                // GroupMenuID is itself empty; the comparison ignores case.
                                if (!menu.equalsIgnoreCase(modules.getString("GroupMenuID"))) {
                                    menu = modules.getString("GroupMenuID");
                                    String groupLabel = session.translateText(modules.getString("GroupMenuLabel"));
                                    String groupID = modules.getString("GroupMenuID");
                                    j++;

                                    ApplicationHelper.appendHtml(str, "<table class=\"table table-condensed table-striped span_userpref_apply\" >"
                                            + "\t<tr>"
                                            + "\t<th></th>"
                                            + "\t<th>  " + groupLabel + "</th>"
                                            + "\t</tr>");

                                    int rowBg = 0;

                                    // The second query fetches that menu's modules again, sorted
                                    // by GID and then Name. Each group's modules therefore follow
                                    // one heading, in name order.
                                    QueryResult moRs = db.query("SELECT " + SqlBuilder.moduleAccessQuery(session.adminDbName) + " and `modules`.`ID` in (" + mods + " ) and `modulemenu`.`ID`=" + groupID + "  order by `modulemenu`.`ID` ASC ,`GID` asc,`Name` asc");
                                    // -1 makes the first row always emit a group heading, assuming
                                    // no group uses GID -1.
                                    int oGID = -1;
                                    while (moRs.next()) {
                                        // A new heading row is written each time GID differs from
                                        // the previous row's, which the GID ordering turns into
                                        // once per group.
                                        if (oGID != moRs.getInt("GID")) {
                                            oGID = moRs.getInt("GID");
                                            ApplicationHelper.appendHtml(str, "<tr><td colspan='2' class=\"center underline\">" + session.translateText(moRs.getString("GroupDescription")) + "</td> </tr>");
                                        }

                                        if (rowBg == 1) {
                                            rowBg = 0;
                                        } else {
                                            rowBg = 1;
                                        }

                                        ApplicationHelper.appendHtml(str, "<tr><td></td> <td>" + session.translateText(moRs.getString("Name")) + "</td> </tr>");
                                    }
                                    // Each per-menu result is closed before the outer loop moves
                                    // on, so at most one inner result is open at a time.
                                    moRs.close();
                                    ApplicationHelper.appendHtml(str, "</table>");
                                }
                            }
                            modules.close();
                        }

                        // Closes the div opened with the Granted Privileges heading.
                        ApplicationHelper.appendHtml(str, "</div>                          ");
                    }
                    // The user result is closed whenever the query ran, whether or not its ID
                    // column had a value.
                    staff.close();
                }
                break;
        }
        // The title joins the translated "View", the session's entity name and the translated
        // "Details" with spaces.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View") + " " + session.getEntityName() + " " + ApplicationHelper.translate(session, "Details"), str, rpMode);
    }

    // Replaces the five characters <, >, &, " and ' with entities and copies all others unchanged,
    // so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". A null input returns null rather than an
    // empty string.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    // Returns the fixed text "Servlet/Page Admin_UserDetails".
    @Override
    public String getServletInfo() {
        return "Servlet/Page " + "Admin_UserDetails";
    }
}
