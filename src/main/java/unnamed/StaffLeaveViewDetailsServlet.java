/*
 * Shows a single staff leave request and handles the two actions posted back from that same page.
 * On each request the handlers run first: save2 records an approval or cancellation for a pending
 * request, and save3 appends an HR comment. Each handler reloads the leave row by ID through
 * SqlBuilder.staffLeaveQuery and checks its own permission code. The page then loads the row
 * again, so it shows any change just saved, and renders a detail table whose forms post back with
 * the ID and the matching save flag. Errors in the handlers are reported through the session and
 * do not stop the page.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Staff_Leave_ViewDetails", urlPatterns = {"/Staff_Leave_ViewDetails",
    "/Staff_Leave_ViewDetails.jsp"})
public class StaffLeaveViewDetailsServlet extends ApplicationServlet {

    // Also passed as the source name when SQL errors are logged.
    @Override
    public String getServletInfo() {
        return "Staff_Leave_ViewDetails";
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn,
            UserSession userSession) {
        // Two gates run before anything else: the general session check, then permission code 526
        // for this page. The actions below test their own codes, 528 and 527, separately.
        ApplicationHelper.checkAccess(request, response, userSession, conn);
        ApplicationHelper.checkAccess(request, userSession, conn, "526", true);

        String current_url = ApplicationHelper.getScriptName(request);
        StringBuilder pageHtml = new StringBuilder();
        QueryResult rs;
        String strSQL;

        // Passed on unchanged to the final renderPage call.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        // Handles the approve/cancel form. The posted ID is used to reload the row, and the
        // update's where clause takes the ID from that loaded row.
        if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "save2"))) {
            try {
                if (false) {
                    throw (SQLException) null;
                }
                String ID, Comment, Type, ApprovalStatus = "";
                Map<String, String> whereConditions;
                ApplicationHelper.prepareRequest(request, conn, userSession);
                ID = ApplicationHelper.getStringParam(request, "ID");
                Comment = ApplicationHelper.getStringParam(request, "Comment");
                Type = ApplicationHelper.getStringParam(request, "Type");

                whereConditions = new HashMap<>();
                whereConditions.put("ID", ID);
                strSQL = "SELECT " + SqlBuilder.staffLeaveQuery(whereConditions);

                rs = conn.query(strSQL);
                rs.next();
                // A decision is written only when the user holds permission 528 and the row is
                // still pending (status 0), so an approved or canceled request cannot be changed
                // through this form. Otherwise the handler does nothing and adds no message.
                if (userSession.hasPermission(528)) {
                    if (rs.getInt("ApprovalStatus") == 0) {
                        // Type comes from the select in the form below, whose options are 1 and
                        // -1, the same codes the display treats as approved and canceled. The
                        // approval time is stored as UTC_TIMESTAMP() and the approver as the
                        // current user ID.
                        strSQL = "UPDATE `staffleave` SET `ApprovalStatus` = '" + ApplicationHelper.escapeSql(Type) + "' ," + "`DateApproved` ="
                                + " UTC_TIMESTAMP() ," + "`ApprovedBy` =" + " '" + userSession.getUserId() + "'"
                                + "," + "`Approval_Denial_Comment` =" + " '" + ApplicationHelper.escapeSql(Comment) + "' " + " where "
                                + "`staffleave`.`ID` ='" + rs.getString("ID") + "'  ";

                        conn.executeUpdate(strSQL);
                        // The label used in the log entry and the message is chosen from Type; any
                        // value that isNotEmpty(Type, "1") rejects gets the cancel label.
                        if (ApplicationHelper.isNotEmpty(Type, "1")) {
                            ApprovalStatus = "Approved";
                        } else {
                            ApprovalStatus = "Cancled";
                        }
                        ApplicationHelper.touchSession(request, conn, userSession);
                        ApplicationHelper.logActivity(request, userSession, conn,
                                ApplicationHelper.translateForLog(userSession, ApprovalStatus) + " "
                                + ApplicationHelper.translateForLog(userSession, "Leave-Request") + " "
                                + ApplicationHelper.translateForLog(userSession, "with") + " ID:" + ID);
                        userSession.addMessage("Leave-Request with id:" + ID + " " + ApprovalStatus);
                    }
                }
                rs.close();
            } catch (SQLException sqex) {
                // SQL errors are logged under this servlet's name, while other exceptions become
                // session error messages; in both cases the page still renders below.
                ApplicationHelper.logError(conn.getConnection(), sqex, userSession, getServletInfo());
            } catch (Exception ex) {
                userSession.addError(ex.getMessage());
            }
        }
        // Handles the HR comment form. It does not depend on save2, so both run, save2 first, if
        // both flags are posted.
        if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "save3"))) {
            try {
                if (false) {
                    throw (SQLException) null;
                }
                String ID, Comment;
                Map<String, String> whereConditions;
                ApplicationHelper.prepareRequest(request, conn, userSession);
                ID = ApplicationHelper.getStringParam(request, "ID");
                Comment = ApplicationHelper.getStringParam(request, "Comment");

                whereConditions = new HashMap<>();
                whereConditions.put("ID", ID);
                strSQL = "SELECT " + SqlBuilder.staffLeaveQuery(whereConditions);

                rs = conn.query(strSQL);
                rs.next();
                // Needs only permission 527; unlike save2 there is no status check, so comments
                // can be added at any stage.
                if (userSession.hasPermission(527)) {
                    // The new entry is appended to the existing text, with a null column treated
                    // as empty. It begins with "<br/> On", the current date in the user's time
                    // zone, the user name and the user ID. The comment is HTML-escaped before
                    // SQL-escaping, so the stored column holds the added line-break markup plus
                    // escaped text; "a<b" is stored as "a&lt;b".
                    strSQL = "UPDATE `staffleave` SET  `HR_Office_Comment` =concat(if(`HR_Office_Comment` is "
                            + "Null ,'',`HR_Office_Comment`),'<br/> On " + ApplicationHelper.currentDate(userSession.timeZone) + " "
                            + ApplicationHelper.escapeSql(userSession.getUserName()) + "ID: " + userSession.getUserId() + " Added: "
                            + ApplicationHelper.escapeSql(ApplicationHelper.escapeHtml(Comment)) + "')" + " where " + "`staffleave`.`ID` ='" + rs.getString("ID")
                            + "'  ";

                    conn.executeUpdate(strSQL);
                    ApplicationHelper.touchSession(request, conn, userSession);
                    ApplicationHelper.logActivity(request, userSession, conn,
                            ApplicationHelper.translateForLog(userSession, "Added") + " "
                            + ApplicationHelper.translateForLog(userSession, "comments") + " "
                            + ApplicationHelper.translateForLog(userSession, "to") + " "
                            + ApplicationHelper.translateForLog(userSession, "Leave-Request") + " "
                            + ApplicationHelper.translateForLog(userSession, "with") + " ID:" + ID);
                    userSession.addMessage("Comments added to Leave-Request with id:" + ID);
                }
                rs.close();
            } catch (SQLException sqex) {
                ApplicationHelper.logError(conn.getConnection(), sqex, userSession, getServletInfo());
            } catch (Exception ex) {
                userSession.addError(ex.getMessage());
            }
        }
        // Read after the handlers so the table shows any values just saved. A missing ID becomes
        // empty and still goes to the query; the table is drawn only if the loaded row has an ID.
        String ID;
        ID = ApplicationHelper.getStringParamOrEmpty(request, "ID");
        Map<String, String> whereConditions = new HashMap<>();
        whereConditions.put("ID", ID);
        strSQL = "SELECT " + SqlBuilder.staffLeaveQuery(whereConditions);
        rs = conn.query(strSQL);
        rs.next();
        if (ApplicationHelper.isPresent(rs.getString("ID"))) {
            // A LeaveType code outside 1 to 9 leaves the cell empty.
            String LeaveType = "";
            //1=Annual,2=Sick, 3=Maternity, 4=Paternity, 5=Casual, 6=Vacation, 7=Compensational, 8=Compassionate, 9=Others
            switch (rs.getInt("LeaveType")) {
                case 1:
                    LeaveType = ApplicationHelper.translate(userSession, "Annual");
                    break;
                case 2:
                    LeaveType = ApplicationHelper.translate(userSession, "Sick");
                    break;
                case 3:
                    LeaveType = ApplicationHelper.translate(userSession, "Maternity");
                    break;
                case 4:
                    LeaveType = ApplicationHelper.translate(userSession, "Paternity");
                    break;
                case 5:
                    LeaveType = ApplicationHelper.translate(userSession, "Casual");
                    break;
                case 6:
                    LeaveType = ApplicationHelper.translate(userSession, "Vacation");
                    break;
                case 7:
                    LeaveType = ApplicationHelper.translate(userSession, "Compensational");
                    break;
                case 8:
                    LeaveType = ApplicationHelper.translate(userSession, "Compassionate");
                    break;
                case 9:
                    LeaveType = ApplicationHelper.translate(userSession, "Others");
                    break;
            }
            ApplicationHelper.appendHtml(pageHtml, "<table class=\"table table-condensed table-striped\">"
                    + "     <tr>" + "<td>" + ApplicationHelper.translate(userSession, "Leave-Request ID") + ": </td>"
                    + "<td>" + rs.getString("ID") + "</td>" + "     </tr>" + "<tr>" + "<td>"
                    + ApplicationHelper.translate(userSession, "ApprovalStatus") + "</td>" + "<td>\n");

            // Status 1 shows a check, -1 a cross, and any other value, including 0, the pending
            // icon.
            if (rs.getInt("ApprovalStatus") == 1) {//approved
                ApplicationHelper.appendHtml(pageHtml, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
            } else if (rs.getInt("ApprovalStatus") == -1) {//canceled
                ApplicationHelper.appendHtml(pageHtml, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
            } else {//pending
                ApplicationHelper.appendHtml(pageHtml, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
            }
            // Dates go through formatDate with the user's time zone and date format. The reason
            // and supervisor remarks are HTML-escaped, while other columns are written as stored.
            // The location row is included only when the session's location mode is 1.
            ApplicationHelper.appendHtml(pageHtml, "\t </td>" + "     </tr>" + "<tr>" + "<td>"
                    + ApplicationHelper.translate(userSession, "Leave Type") + "</td>" + "<td>" + LeaveType + "</td>"
                    + "     </tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(userSession, "Date Of Request") + "</td>"
                    + "<td>" + ApplicationHelper.formatDate(userSession.timeZone, userSession.getDateFormat(), rs.getString("DateOfRequest")) + "</td>"
                    + "</tr>\n" + "<tr>" + "<td>" + ApplicationHelper.translate(userSession, "Days Requested") + "</td>"
                    + "<td>" + rs.getString("DaysRequested") + "</td>" + "</tr>" + "<tr>" + "<td>"
                    + ApplicationHelper.translate(userSession, "Start Date") + "</td>" + "<td>" + ApplicationHelper.formatDate(userSession.timeZone, userSession.getDateFormat(), rs.getString("StartDate")) + "</td>"
                    + "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(userSession, "End Date") + "</td>" + "<td>"
                    + ApplicationHelper.formatDate(userSession.timeZone, userSession.getDateFormat(), rs.getString("EndDate")) + "</td>" + "</tr>"
                    + "<tr>" + "<td>" + ApplicationHelper.translate(userSession, "Leave Days Initialy/Already Observed") + "</td>" + "<td>"
                    + rs.getString("DaysAlreadyObserved") + "</td>" + "</tr>" + "<tr>" + "<td>"
                    + ApplicationHelper.translate(userSession, "Reason For Leave") + "</td>" + "<td>" + ApplicationHelper.escapeHtml(rs.getString("ReasonForLeave"))
                    + "</td>" + "</tr>" + "<tr>" + "<td>"
                    + ApplicationHelper.translate(userSession, "HOD/Supervisor Remarks") + "</td>" + "<td>"
                    + ApplicationHelper.escapeHtml(rs.getString("HOD_Supervisor_Remarks")) + "</td>" + "</tr>" + "<tr>" + "<td>"
                    + ApplicationHelper.translate(userSession, userSession.getStaffLabel()) + "</td>" + "<td>"
                    + rs.getString("StaffID") + " : " + rs.getString("StaffName") + "</td>"
                    + "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(userSession, "Employee No") + "</td>"
                    + "<td>" + rs.getString("EmployeeID") + "</td>" + "</tr>" + "<tr>" + "<td>Designation</td>"
                    + "<td>" + rs.getString("Designation") + "</td>" + "</tr>" + "<tr>" + "<td>"
                    + userSession.getDeptLabel() + "</td>" + "<td>" + rs.getString("Depts") + "</td>"
                    + "</tr>" + (userSession.getLocationMode() == 1 ? ("<tr>" + "<td>"
                    + userSession.getLocationLabel() + "</td>" + "<td>" + rs.getString("LocationID") + " : "
                    + userSession.getLocationName(rs.getInt("LocationID")) + "</td>" + "</tr>" + ("")) : "") + "<tr>"
                    + "<td>" + ApplicationHelper.translate(userSession, "Registered By") + "</td>" + "<td>" + rs.getString("WrittenBy")
                    + "::" + userSession.getUserNameById(rs.getInt("WrittenBy")) + "</td>" + "     </tr>"
                    + "     \n" + "<tr>" + "<td>");

            // For a pending request the label cells of the date row and the by-user row stay
            // empty, while DateApproved is still written as stored.
            if (rs.getInt("ApprovalStatus") == -1) {//canceled
                ApplicationHelper.appendHtml(pageHtml, "Date Canceled:");
            } else if (rs.getInt("ApprovalStatus") == 1) {//approved
                ApplicationHelper.appendHtml(pageHtml, "Date Approved:");
            }
            ApplicationHelper.appendHtml(pageHtml, "       </td>" + "<td>" + rs.getString("DateApproved") + "</td>" + "     </tr>"
                    + "<tr>" + "<td>");
            if (rs.getInt("ApprovalStatus") == -1) {//canceled
                ApplicationHelper.appendHtml(pageHtml, "Canceled By:");
            } else if (rs.getInt("ApprovalStatus") == 1) {//approved
                ApplicationHelper.appendHtml(pageHtml, "Approved By:");
            }
            ApplicationHelper.appendHtml(pageHtml, "</td>" + "<td>");
            // The approver's ID and name appear only when ApprovedBy is not empty.
            if (ApplicationHelper.isNotEmpty(rs.getString("ApprovedBy"))) {
                ApplicationHelper.appendHtml(pageHtml, rs.getString("ApprovedBy") + "::"
                        + userSession.getUserNameById(rs.getInt("ApprovedBy")));
            }
            ApplicationHelper.appendHtml(pageHtml, "</td>" + "     </tr>" + "<tr>" + "<td>"
                    + ApplicationHelper.translate(userSession, "Approval/Denial Comment") + "</td>" + "<td>\n");

            // The decision form appears under the same test the save2 handler makes, permission
            // 528 and status 0; otherwise the saved comment is shown escaped. Both forms post back
            // to this page with the row's ID in a hidden field.
            if (userSession.hasPermission(528)
                    && rs.getInt("ApprovalStatus") == 0) {

                ApplicationHelper.appendHtml(pageHtml, "\t<form    method=\"post\" targetcontainer=\"1\" >"
                        + "   \t<input name=\"ID\" type=\"hidden\" value=\"" + rs.getString("ID")
                        + "\" />" + "       <input name=\"save2\" type=\"hidden\" value=\"1\" />");
                ApplicationHelper.writeHiddenFields(pageHtml, current_url, userSession);
                // The option values 1 and -1 become the Type parameter that save2 stores as
                // ApprovalStatus.
                ApplicationHelper.appendSelectRow(pageHtml, userSession, "Approve/Cancel",
                        "<select name=\"Type\" class=\"form-control\">"
                        + "<option value=\"1\">" + ApplicationHelper.translate(userSession, "Approve")
                        + "</option>" + "<option value=\"-1\">"
                        + ApplicationHelper.translate(userSession, "Cancel") + "</option>" + "</select>");

                // The 150-character limit is set on the textarea; the save2 handler reads the
                // comment as it is posted.
                ApplicationHelper.appendTextarea(pageHtml, userSession, "Comment", "", ApplicationHelper.translate(userSession, "Write your Comment"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                ApplicationHelper.appendHtml(pageHtml, "<p class='pull-right'>"
                        + " <input  class=\"btn btn-primary\" type=\"submit\" value=\"Submit\" /></p></form>\t\t"
                        + "   \n");
            } else {
                ApplicationHelper.appendHtml(pageHtml, ApplicationHelper.escapeHtml(rs.getString("Approval_Denial_Comment")));
            }
            ApplicationHelper.appendHtml(pageHtml, "</td>" + "     </tr>" + "<tr>" + "<td>"
                    + ApplicationHelper.translate(userSession, "HR-Office Comments") + "</td>" + "<td>\n");
            // Written without escaping because save3 stores each entry already HTML-escaped,
            // together with its own line-break markup.
            ApplicationHelper.appendHtml(pageHtml, rs.getString("HR_Office_Comment"));
            // Users with permission 527 see all past comments plus a form to add one; the save3
            // flag routes the post to that handler.
            if (userSession.hasPermission(527)) {
                ApplicationHelper.appendHtml(pageHtml, "\t<hr/><form    method=\"post\" targetcontainer=\"1\" >"
                        + "   \t<input name=\"ID\" type=\"hidden\" value=\"" + rs.getString("ID")
                        + "\" />" + "       <input name=\"save3\" type=\"hidden\" value=\"1\" />");
                ApplicationHelper.writeHiddenFields(pageHtml, current_url, userSession);
                ApplicationHelper.appendTextarea(pageHtml, userSession, "Comment", "", ApplicationHelper.translate(userSession, "Write your Comment"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                ApplicationHelper.appendHtml(pageHtml, "<p class='pull-right'>"
                        + " <input  class=\"btn btn-primary\" type=\"submit\" value=\"Submit\" /></p>"
                        + "   \n" + "</form>   \n\t\t" + "   \n");
            }
            ApplicationHelper.appendHtml(pageHtml, "</td>" + "     </tr>" + "</table>");
        }
        rs.close();
        // The page title is translated and rpMode is passed on; the body is what was built above,
        // empty when no row was found.
        ApplicationHelper.renderPage(request, response, conn, userSession,
                ApplicationHelper.translate(userSession, "View Leave-Requests Details"), pageHtml, rpMode);
    }
}
