/*
 * Saves one attendance row for a staff ID chosen with the staff picker, stamped with CURDATE() and
 * UTC_TIMESTAMP(). Any rpMode other than 1 to 5 renders the form, which adds a date field only for
 * users holding privilege 531. rpMode 4 or 5 inserts the row, logs it and sets a session message.
 * A supplied date replaces today only when it lies in the past and the user holds privilege 531,
 * and such entries are labelled as backlogged.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StaffAttendance_Register", urlPatterns = {"/StaffAttendance_Register",
    "/StaffAttendance_Register.jsp"})
public class StaffAttendanceRegisterServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, db);
        ApplicationHelper.checkPermission(request, userSession, db, "530", true);

        String pagename = ApplicationHelper.getScriptName(request);
        StringBuilder replyBuilder = new StringBuilder();

        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    ApplicationHelper.loadSettings(request, db, userSession);
                    int type = ApplicationHelper.getIntValue(request, "Type");
                    // StaffID is read as an int and inserted directly; no staff row is looked up
                    // before saving.
                    int staffID = ApplicationHelper.getIntValue(request, "StaffID");
                    String dateSQL = "CURDATE()";
                    boolean backlog = false;
                    // a past date is only used when the user may register backlogged attendance
                    if (ApplicationHelper.isNotBlank(ApplicationHelper.getParameter(request, "Date"))) {
                        String forDate = ' ' + "DATE('" + escapeSql(ApplicationHelper.getStringParameter(request, "Date")) + "') ";
                        // DATEDIFF(CURDATE(), date) is positive only for past dates: a date three
                        // days back gives 3, and today gives 0. An unparseable date makes DATEDIFF
                        // return NULL, which getInt reads as 0, so CURDATE() is kept.
                        QueryResult dateSetQR = db.query("select DATEDIFF(CURDATE()," + forDate + ") as `Diff`");
                        // A SELECT with no FROM clause returns one row, so next() lands on it.
                        dateSetQR.next();
                        int diff = dateSetQR.getInt("Diff");
                        dateSetQR.close();
                        if (diff > 0 && userSession.hasPrivilege(531)) {
                            dateSQL = forDate;
                            backlog = true;
                        }
                    }
                    // Date_ gets either CURDATE() or the DATE(...) expression checked above, while
                    // Time_ takes UTC_TIMESTAMP(). INSERT IGNORE skips a conflicting row without
                    // raising an error.
                    db.execute("insert ignore into `staffattendance`"
                            + " set `Date_`=" + dateSQL + ""
                            + " ,`Time_`=UTC_TIMESTAMP()"
                            + " ,`Type`='" + type + "'"
                            + " ,`StaffID`='" + staffID + "'"
                            + " ,`UserID`='" + userSession.getUserId() + "'");

                    ApplicationHelper.logActivity(request, userSession, db, "Took " + (backlog ? "Backlogged (" + ApplicationHelper.getStringParameter(request, "Date") + ")" : "") + " Time Attendance for " + userSession.getStaffLabel() + ": " + staffID + "");
                    userSession.setSuccessMessage("" + (backlog ? "Backlogged (" + ApplicationHelper.getStringParameter(request, "Date") + ")" : "") + " Time Attendance for " + userSession.getStaffLabel() + ": " + staffID + " saved Successfully");

                } catch (SQLException ex) {
                    ApplicationHelper.handleError(db.getWriter(), ex, userSession, getServletInfo());
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                    userSession.setErrorMessage(ex.getMessage());
                }
                ApplicationHelper.appendReply(replyBuilder, userSession, null);
                break;

            default:
                ApplicationHelper.writeFormHeader(replyBuilder, userSession, pagename, new String[]{"rpMode", "4",});
                // The date input is offered only to users with privilege 531, the same privilege
                // the save branch requires before using a past date.
                if (userSession.hasPrivilege(531)) {
                    ApplicationHelper.writeSelectField(replyBuilder, userSession, ApplicationHelper.translate(userSession, "Date"), "<input type=\"date\" class=\"form-control\" name=\"Date\" id=\"" + pagename + "cdate\" /> ");
                }
                ApplicationHelper.writeSelectField(replyBuilder, userSession, ApplicationHelper.translate(userSession, "Type"), "<select class=\"form-control\" name=\"Type\" cval=\"1\" id=\"" + pagename + "ctype\"  >" + "<option value='1' selected >CHECK-IN</option><option value='0' >CHECK-OUT</option>" + "</select> ");
                ApplicationHelper.writePicker(replyBuilder, userSession, "staffpicker", "StaffID", ApplicationHelper.translate(userSession, userSession.getStaffLabel() + " -ID"), new String[]{});
                ApplicationHelper.writeFormEnd(replyBuilder, userSession, pagename);
                break;
        }
        ApplicationHelper.renderPage(request, response, db, userSession, ApplicationHelper.translate(userSession, "" + userSession.getStaffLabel() + " Time Attendance Entry Form"), replyBuilder, rpMode);
    }

    // escapes a value for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Here it is applied only to the Date parameter before it is placed inside DATE('...').
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "StaffAttendance_Register";
    }
}
