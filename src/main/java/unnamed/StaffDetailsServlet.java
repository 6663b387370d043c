/*
 * Shows one staff record as an HTML detail page and lets permitted users append dated notes to it.
 * renderPage runs the access and permission checks first. If the posted save2 flag is set, it
 * appends a note, and only then loads the record, so a note saved in this request already appears
 * in the page it returns. The record's fields are written into the shared StringBuilder as tables:
 * identity, payroll (depending on a key-level setting), custom fields, notes and the note form.
 * The finished content is handed to ApplicationHelper.renderPage for the surrounding layout. Every
 * value taken from the record passes through escapeHtml before it goes into markup, except dates,
 * money and the stored notes.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The StaffDetailsServlet is used to view expanded details of a specific staff /Employee
 */
@WebServlet(name = "Admin_StaffDetails", urlPatterns = {"/Admin_StaffDetails", "/Admin_StaffDetails.jsp"})
public class StaffDetailsServlet extends ApplicationServlet {


    // Builds the whole response in lc and hands it to the shared page renderer at the end; the
    // note-saving step must come before the SELECT so the refreshed notes are read back.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession session) {
        // The access check runs before the permission check for "175"; both receive the session
        // and connection so they can record outcomes there.
        ApplicationHelper.checkAccess(request, response, session, dbConnection);
        ApplicationHelper.checkPermission(request, session, dbConnection, "175", true);

        // The script name namespaces the textarea id and the client validator function below, so
        // the same page can sit beside others without id clashes.
        String div = ApplicationHelper.getScriptName(request);
        String lpc = "";
        StringBuilder lc = new StringBuilder();  // page content
        // Read once here and passed unchanged to renderPage at the end.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        // The same ID parameter serves both the initial view link and the note form, which posts
        // it back in a hidden field.
        String staffId = ApplicationHelper.getParam(request, "ID");
        // A missing ID adds an error alert to the page content, but processing goes on; the later
        // lookup then runs with that blank value.
        if (ApplicationHelper.isBlank(staffId)) {
            session.addError("Staff Record not provided");
            ApplicationHelper.appendAlerts(lc, session);
        }

        // A note is saved only when the user holds permission 188 and the form's hidden save2
        // field is set; 188 is also the permission that shows the form below, so the two stay in
        // step.
        if (session.hasPermission(188) && ApplicationHelper.isFlagSet(ApplicationHelper.getFormValue(request, "save2"))) {
            try {
                // The token checked here is the one written into the form by appendFormToken.
                ApplicationHelper.verifyFormToken(request, dbConnection, session);
                String body = ApplicationHelper.getHtmlParam(request, "body");

                // An empty or whitespace-only body skips the update, so no note, log entry or
                // success message is produced.
                if (ApplicationHelper.hasText(body)) {

                    // Prefixes the note with the current time in the user's time zone, the user's
                    // name and id, so each appended entry is attributed.
                    String tm = "<span class='cdd'> On " + ApplicationHelper.formatNow(session.timeZone) + " " + session.getUserName() + "-ID:" + session.getUserId() + " Added:</span>";

                    // The whole wrapped note is SQL-escaped once, after the HTML wrapper is added,
                    // because it goes into a quoted literal in the UPDATE.
                    tm = ApplicationHelper.escapeSql("<div class='cdiv'>" + tm + body + "</div>");
                    // The if(... is Null ...) guard is needed because MySQL CONCAT returns NULL if
                    // any argument is NULL, which would leave a first note on an empty record
                    // unsaved; new notes are appended after a space and never replace earlier
                    // ones.
                    String acc = "UPDATE `staff` SET  `EmployeeNotes` =concat(if(`EmployeeNotes` is Null ,'',`EmployeeNotes`),' " + tm + "')" + " WHERE `ID` ='" + ApplicationHelper.escapeSql(staffId) + "'  ";
                    dbConnection.executeUpdate(acc);
                    // Logs the action using translated words, so the log text follows the user's
                    // language, and includes the staff ID.
                    ApplicationHelper.logActivity(request, session, dbConnection, ApplicationHelper.translatePlain(session, "Added") + " " + ApplicationHelper.translatePlain(session, "Special Notes") + "/" + ApplicationHelper.translatePlain(session, "Comments") + " " + ApplicationHelper.translatePlain(session, "for") + " " + ApplicationHelper.translatePlain(session, session.getStaffLabel()) + " " + ApplicationHelper.translatePlain(session, "with") + " ID:" + staffId);
                    session.addMessage("Special Notes/Comments Added");
                }

            } catch (SQLException sqle) {
                // SQL failures go to the shared handler with this servlet's info string as
                // context; other exceptions only turn their message into a page error.
                ApplicationHelper.handleSqlException(dbConnection.getConnection(), sqle, session, getServletInfo());
            } catch (Exception ex) {
                session.addError(ex.getMessage());
            }
        }


        // The map carries the requested ID into the query builder, whose result is appended after
        // "SELECT".
        Map<String,String> m=new HashMap<String, String>();
         m.put("ID",staffId);

        QueryResult rs = dbConnection.executeQuery("SELECT " + SqlBuilder.staffQuery(m));
        // When no row comes back, the error alert is sent straight to the response with
        // sendResponse.
        if (!rs.next()) {
            session.addError("" + session.getStaffLabel() + " Record Not Found, Or you Dont have the privilage to view " + session.getStaffLabel() + " Details");
            ApplicationHelper.appendAlerts(lc, session);
            ApplicationHelper.sendResponse(response, lc);

        }

        ApplicationHelper.appendHtml(lc, "<table class=\"table table-condensed table-striped\"><tr>");

        ApplicationHelper.appendHtml(lc, "    <td colspan=\"2\" class=\"center\">           ");

        // A stored photo id is served through getClientRes; with no photo, a gender image is used,
        // e.g. Sex "Female" gives res/img/Female.gif.
        if (ApplicationHelper.hasText(rs.getString("Photo"))) {
            ApplicationHelper.appendHtml(lc, "<img  class=\"img-square userimage\" src=\"getClientRes?ID=" + escapeHtml(rs.getString("Photo")) + "\"  alt=\"User Image\"  /> ");
        } else {
            ApplicationHelper.appendHtml(lc, "<img  class=\"img-square userimage\" src=\"res/img/" + escapeHtml(rs.getString("Sex")) + ".gif\"  alt=\"User Image\"  />");
        }
        // These three values are escaped once and reused in the tables below.
        String of = escapeHtml(rs.getString("OfficeLocation"));
        String dept = escapeHtml(rs.getString("Depts"));
        String levelDescription = escapeHtml(rs.getString("LevelDescription"));
        // The ID cell also links to the edit page for the same record.
        ApplicationHelper.appendHtml(lc, "                         </td>    \n" +
                "</tr>" +
                "<tr>    <td>" + session.getStaffLabel() + " ID:</td>" +
                "    <td><span >   " + escapeHtml(rs.getString("ID")) + "</span> &nbsp;<a href=\"Admin_StaffEdit.jsp?_durl=1&ID=" + escapeHtml(rs.getString("ID")) + "\">" + ApplicationHelper.translate(session, "Edit") + "</a></td>" +
                "</tr>" +
                "<tr><td>" + ApplicationHelper.translate(session, "Employee No") + ": </td><td><span >" + escapeHtml(rs.getString("EmployeeID")) + "</span>     </td> </tr>" +
                "<tr>" +
                "    <td>" + ApplicationHelper.translate(session, "Status") + ": </td>" +
                "    <td><span >");

        // Only a Status of exactly 1 shows Enabled; 0, 2 or any other value shows Disabled.
        if (rs.getInt("Status")==1) {
            ApplicationHelper.appendHtml(lc, "Enabled");
        } else {
            ApplicationHelper.appendHtml(lc, "Disabled");
        }
        // Date of birth is formatted with the user's zone and format; DateTime is passed as a
        // second date argument to formatDate.
        ApplicationHelper.appendHtml(lc, "</span>     </td></tr>" +
                "<tr>" +
                "    <td>" + ApplicationHelper.translate(session, "Location Base") + ": </td>" +
                "    <td><span >   " + of + "</span> </td>" +
                "</tr><tr>" +
                "    <td>" + ApplicationHelper.translate(session, "Designation") + ": </td>" +
                "    <td><span >   " + escapeHtml(rs.getString("Designation")) + "</span> </td>" +
                "</tr>" +
                "<tr>" +
                "    <td>" + session.getDepartmentLabel() + ":</td>" +
                "    <td><span >   " + dept + "</span> </td>" +
                "</tr><tr>" +
                "    <td>" + ApplicationHelper.translate(session, "Gender") + ": </td>" +
                "    <td><span >   " + escapeHtml(rs.getString("Sex")) + "</span> </td>" +
                "</tr>" +
                "    <tr>" +
                "     <td>" + ApplicationHelper.translate(session, "Date Of Birth:") + " </td>" +
                "     <td><span >   " + ApplicationHelper.formatDate(session.timeZone, session.getDateFormat(), rs.getString("DateOfBirth"), ApplicationHelper.toDate(rs.getString("DateTime"))) + "</span> </td>" +
                "</tr>" +
                "<tr>" +
                "    <td>" + ApplicationHelper.translate(session, "Title") + ": </td>" +
                "    <td><span >   " + escapeHtml(rs.getString("Title")) + "</span> </td>" +
                "</tr><tr>" +
                "    <td>" + ApplicationHelper.translate(session, "First Name") + ": </td>" +
                "    <td><span >   " + escapeHtml(rs.getString("FirstName")) + "</span> </td>" +
                "</tr><tr>" +
                "    <td>" + ApplicationHelper.translate(session, "Middle Name") + ": </td>" +
                "    <td><span >   " + escapeHtml(rs.getString("MiddleName")) + "</span> </td>" +
                "</tr><tr>" +
                "    <td>" + ApplicationHelper.translate(session, "Last Name") + ": </td>" +
                "    <td><span >  " + escapeHtml(rs.getString("LastName")) + "</span> </td>" +
                "</tr>" +
                "\t\t   <tr>" +
                "    <td>" + ApplicationHelper.translate(session, "Mobile Number") + ": </td>" +
                "    <td><span >  " + (!rs.getString("MobileNumber").isEmpty() ? "<a href=\"User_SMS.jsp?To=" + escapeHtml(rs.getString("MobileNumber")) + "\" title=\"Send SMS\">" + escapeHtml(rs.getString("MobileNumber")) + "</a>" : "") + "</span>     </td>" +
                "</tr><tr>" +
                "    <td>" + ApplicationHelper.translate(session, "Email") + ": </td>" +
                "    <td><span >  " + (!rs.getString("ExMail").isEmpty() ? "<a href=\"User_Mail.jsp?To=" + escapeHtml(rs.getString("ExMail")) + "\" title=\"Send Email\">" + escapeHtml(rs.getString("ExMail")) + "</a>" : "") + "</span>     </td>" +
                "</tr><tr>" +
                "    <td>" + ApplicationHelper.translate(session, "Address") + ": </td>" +
                "    <td><span >   " + escapeHtml(rs.getString("Address")) + "</span>     </td>" +
                "</tr><tr>" +
                "    <td>" + ApplicationHelper.translate(session, "Date Registered") + ": </td>" +
                "    <td><span >   " + ApplicationHelper.formatDateTime(session.timeZone, session.getDateFormat(), rs.getString("DateTime")) + "</span>     </td>" +
                "</tr><tr>" +
                "    <td>" + ApplicationHelper.translate(session, "Registered By") + ": </td>" +
                "    <td><span >  " + escapeHtml(rs.getString("RegisteredBy")) + "</span>   </td>" +
                "</tr>" +
                "</table>" +
                "     \n");

                        // Reads the key level from session settings on every request, so changing
                        // the setting takes effect without a restart.
                        if (session.settings.getInt("appkeylevel")>1) {
                          // payroll information is not shown above key level 1
                        } else {

                            // Salaries are read as amounts and formatted with the session
                            // currency; bank and pension fields are plain escaped text.
                            ApplicationHelper.appendHtml(lc, "<h3 class=\"underline\">" + ApplicationHelper.translate(session, "Payroll Information") + "</h3>" +
                               "     <table class=\"table table-condensed table-striped\">" +
                                "<tr><td>" + ApplicationHelper.translate(session, "Date Employed") + ": </td><td><span >" + ApplicationHelper.formatDate(session.timeZone, session.getDateFormat(), rs.getString("DateEmployed"), ApplicationHelper.toDate(rs.getString("DateTime"))) + "</span>     </td> </tr>" +
                                "<tr>" +
                                "    <td>" + ApplicationHelper.translate(session, "Level") + ": </td>" +
                                "    <td><span >   " + levelDescription + "</span> </td>" +
                               "</tr><tr><td>" + ApplicationHelper.translate(session, "Gross Annual Salary") + ": </td><td><span >" + ApplicationHelper.formatMoney(rs.getAmount("GrossAnnualSalary"), session.getCurrency()) + "</span>     </td> </tr>" +
                                "<tr><td>" + ApplicationHelper.translate(session, "Basic Periodic Salary") + ": </td><td><span >" + ApplicationHelper.formatMoney(rs.getAmount("BasicSalary"), session.getCurrency()) + "</span>     </td> </tr>" +
                                "<tr><td>" + ApplicationHelper.translate(session, "Bank Name") + ": </td><td><span >" + escapeHtml(rs.getString("BankName")) + "</span>     </td> </tr>" +
                                "<tr><td>" + ApplicationHelper.translate(session, "Bank Account") + ": </td><td><span >" + escapeHtml(rs.getString("BankAccount")) + "</span>     </td> </tr>" +
                                "<tr><td>" + ApplicationHelper.translate(session, "Bank Sort Code") + ": </td><td><span >" + escapeHtml(rs.getString("SortCode")) + "</span>     </td> </tr>" +
                                "<tr><td>" + ApplicationHelper.translate(session, "Pension Funds Administrator(PFA)") + ": </td><td><span >" + escapeHtml(rs.getString("PFA")) + "</span>     </td> </tr>" +
                                "<tr><td>" + ApplicationHelper.translate(session, "Pension Scheme Account(PSA)") + ": </td><td><span >" + escapeHtml(rs.getString("PSA")) + "</span>     </td> </tr>" +
                                "     </table>");

                        }

 // The custom fields are rendered between this opening table tag and the closing one written after
 // them, so the helper must only emit rows.
 ApplicationHelper.appendHtml(lc, "<h3 class=\"underline\">" + ApplicationHelper.translate(session, "Additional Information") + "</h3>" +
				"     <table class=\"table table-condensed table-striped\" >");
         
                    /* custom fields */

                  ApplicationHelper.renderCustomFields("staff", 3, rs, request, lc, session, dbConnection);
 // Closes the table opened above the custom fields.
 ApplicationHelper.appendHtml(lc, "     </table>        ");

        // Notes are shown through displayHtml rather than escapeHtml because each stored entry
        // already contains the HTML wrapper built at save time.
        if (session.hasPermission(187)) {
            ApplicationHelper.appendHtml(lc, "<h3 class=\"underline\">" + ApplicationHelper.translate(session, "Special Notes/Comments") + "</h3>" +
                    "<div class=\"messageview\">" + ApplicationHelper.displayHtml(rs.getString("EmployeeNotes")) + "</div>");

        }

        if (session.hasPermission(188)) {
            // The form posts back to this same page with a fresh no-cache token in the URL, and
            // names a validator function inside the div namespace.
            ApplicationHelper.appendHtml(lc, "<h3 class=\"underline\">" + ApplicationHelper.translate(session, "Add Special Notes/Comments") + "</h3>" +
                    "<form method=\"post\"  targetcontainer=\"1\"    action=\"Admin_StaffDetails.jsp?diy=" + ApplicationHelper.nocacheToken() + "\"  validator=\"pU.ps." + div + ".Validate\" >");
            // Writes the token that verifyFormToken checks when the form comes back.
            ApplicationHelper.appendFormToken(lc, div, session);

            // The hidden save2 and ID fields make the post take the save branch above and reload
            // the same record. The script blocks submission when the textarea is empty, matching
            // the server-side hasText check.
            ApplicationHelper.appendHtml(lc, "<input name=\"save2\" type=\"hidden\" value=\"1\" /><input type=\"hidden\" name=\"ID\" value=\"" + escapeHtml(staffId) + "\" />" +
                    "<textarea id=\"" + div + "body\" class=\"htmleditable\" name=\"body\"  ></textarea>" +
                    "<p> <input class=\"btn btn-primary\"  type=\"submit\" value=\"Add Special Notes/Comments\" /></p>" +
                    "</form>" +
                    "<script type=\"text/javascript\">" +
                    "  pU.ps." + div + ".Validate=function()\n" +
                    " {\n" +
                    " \t//alert($$$('" + div + "body'))\n" +
                    "  if ($$('" + div + "body').value==\"\") {alert('Please Enter Message');return false;}\n" +
                    " \t//$$('mailcomposer').submit();\n" +
                    " \treturn true;\n" +
                    " }\n" +
                    "</script>");
        }

        // Releases the result set once every field has been read; no rs access may follow this
        // line.
        rs.release();

        // The page title is translated from a phrase built with the configurable staff label, e.g.
        // "View Employee Details".
        ApplicationHelper.renderPage(request, response, dbConnection, session, ApplicationHelper.translate(session, "View " + session.getStaffLabel() + " Details"), lc, rpMode);

    }


    // Also passed as the context name to the SQL exception handler in renderPage.
    @Override
    public String getServletInfo() {
        return "Admin_StaffDetails";
    }

    // Escapes the five HTML-special characters so record values are safe inside text and quoted
    // attributes; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
    private static String escapeHtml(String s) {
        // String.valueOf turns a null input into the four letters null, so a null column shows
        // that text instead of throwing.
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The single quote is escaped as a numeric reference, so values stay intact inside
                // single-quoted attributes too.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
