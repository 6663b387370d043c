/*
 * Records a single staff check-in or check-out, where the staff ID is typed in or read from a QR
 * code in the browser. Any rpMode other than 1 to 5 renders the entry form, along with inline
 * JavaScript that drives a camera scanner. When the scanner decodes a code, it fills the StaffID
 * field and submits the form with rpMode 4. That submission looks the staff member up among rows
 * with Status 1 and inserts one staffattendance row stamped with UTC_TIMESTAMP(). It then logs the
 * activity and puts a success message with the name and photo into the session. Errors become
 * session messages, and every mode ends in the shared renderPage call.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StaffAttendance_RegisterAuto", urlPatterns = {"/StaffAttendance_RegisterAuto",
    "/StaffAttendance_RegisterAuto.jsp"})
public class StaffAttendanceRegisterAutoServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, db);
        ApplicationHelper.checkPermission(request, userSession, db, "530", true);

        String pagename = ApplicationHelper.getScriptName(request);
        StringBuilder replyBuilder = new StringBuilder();

        // rpMode selects the work: 1 to 3 add nothing to the reply, 4 and 5 save a scan, and any
        // other value renders the form.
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
                    String staffID = ApplicationHelper.getOptionalParameter(request, "StaffID");
                    // The form sends 1 for CHECK-IN and 0 for CHECK-OUT; the log text and the
                    // message below treat every value other than 1 as CHECK-OUT.
                    int type = ApplicationHelper.getIntValue(request, "Type");
                    // Only rows with Status 1 match. The ID goes through escapeSql inside quotes,
                    // so an ID like O'Brien is sent as 'O''Brien'.
                    QueryResult staffQR = db.query("select `ID`,`FirstName`,`MiddleName`,`LastName`,`Photo`,`Sex` from `staff` where `Status`=1 and `ID`='" + escapeSql(staffID) + "'");
                    // A missing or inactive ID throws ValidationException, which the general catch
                    // turns into the session error message, so no row is inserted.
                    if (!staffQR.next()) {
                        throw new ValidationException(userSession.getStaffLabel() + " with ID:" + ApplicationHelper.escapeHtml(staffID) + " not found");
                    }
                    String photo = staffQR.getString("Photo");
                    String sex = staffQR.getString("Sex");
                    String staffName = staffQR.getString("FirstName") + " " + staffQR.getString("MiddleName") + " " + staffQR.getString("LastName");
                    staffQR.close();

                    // Date_ and Time_ both take UTC_TIMESTAMP(). With INSERT IGNORE, a row that
                    // clashes with a unique key is skipped without an error, so the success
                    // message below is still set.
                    db.execute("insert ignore into `staffattendance`"
                            + " set `Date_`=UTC_TIMESTAMP()"
                            + " ,`Time_`=UTC_TIMESTAMP()"
                            + " ,`Type`='" + type + "'"
                            + " ,`StaffID`='" + escapeSql(staffID) + "'"
                            + " ,`UserID`='" + userSession.getUserId() + "'");

                    ApplicationHelper.logActivity(request, userSession, db, "Took Auto Time " + (type == 1 ? "CHECK-IN" : "CHECK-OUT") + " Attendance for " + userSession.getStaffLabel() + ": " + staffID + "");
                    // The message carries HTML: the escaped ID, the name, and an image. The image
                    // uses the stored Photo value through getClientRes when it is not blank, and
                    // otherwise res/img/<Sex>.gif.
                    userSession.setSuccessMessage("" + userSession.getStaffLabel() + "'s " + (type == 1 ? "CHECK-IN" : "CHECK-OUT") + " attendance saved successfully"
                            + "<br/>" + "Staff ID: " + ApplicationHelper.escapeHtml(staffID) + " <br/> Name: " + staffName + " <br/>" + (ApplicationHelper.isNotBlank(photo)
                            ? "<img  class=\" userimage\" src=\"getClientRes?ID=" + photo + "\"  alt=\"" + userSession.getStaffLabel() + "  Photo\" />"
                            : "<img  class=\"img-square userimage\" src=\"res/img/" + sex + ".gif\"  alt=\"" + userSession.getStaffLabel() + "  Photo\" />"));

                } catch (SQLException ex) {

                    // SQL failures go to handleError with the name from getServletInfo. Any other
                    // exception, including the not-found check above, only sets the session error
                    // message.
                    ApplicationHelper.handleError(db.getWriter(), ex, userSession, getServletInfo());
                } catch (Exception ex) {
                    userSession.setErrorMessage(ex.getMessage());
                }
                ApplicationHelper.appendReply(replyBuilder, userSession, null);
                break;

            default:
                // The form posts with rpMode 4. It passes the script's resetform and
                // processingerror functions under the onpostformreset and onprocessingerror keys,
                // so scan state can be cleared around each submission.
                ApplicationHelper.writeFormHeader(replyBuilder, userSession, pagename, new String[]{"rpMode", "4",
                    "onpostformreset", "pU.ps." + pagename + ".resetform",
                    "onprocessingerror", "pU.ps." + pagename + ".processingerror",});

                // cval holds the last chosen type: onchange copies the value into it and calls
                // processingerror, and resetform later restores the select from cval.
                ApplicationHelper.writeSelectField(replyBuilder, userSession, ApplicationHelper.translate(userSession, "Type"), "<select class=\"form-control\" name=\"Type\" cval=\"1\" id=\"" + pagename + "ctype\" onchange=\"$(this).attr('cval',this.value);pU.ps." + pagename + ".processingerror()\"  >" + "<option value='1' selected >CHECK-IN</option><option value='0' >CHECK-OUT</option>" + "</select> ");
                // The video stays hidden until the link is clicked. The click shows the video,
                // starts the scanner, and removes the link and the element after it, so the
                // scanner is started at most once per rendered page.
                ApplicationHelper.writeSelectField(replyBuilder, userSession, ApplicationHelper.translate(userSession, "Scan the QR CODE"), "<video  muted autoplay playsinline id=\"" + pagename + "qr-video\" style=\" max-width: 100%; height: auto; max-height:250px; min-width:200px; display:none;\"></video>"
                        + "<a class=\"btn noaclickevent\" onclick=\"$('#" + pagename + "qr-video').show(); pU.ps." + pagename + ".startscan1(); $(this).next().remove();$(this).remove();\">Start QR SCANNER</a>");
                ApplicationHelper.appendSearchInput(replyBuilder, userSession, true, ApplicationHelper.translate(userSession, "Enter/Scan the " + userSession.getStaffLabel() + "'s ID"), 19, new String[]{"name", "StaffID", "id", pagename + "StaffID"});

                // Scan state lives on pU.ps.<pagename>: scanmode turns true once a camera starts,
                // hasresult blocks further scans until resetform runs, and prevresult holds the
                // last submitted code. setResult ignores a scan while hasresult is set or when the
                // code equals prevresult, so the same QR code is not submitted twice in a row
                // until processingerror clears prevresult. With more than one camera the second
                // one is used, otherwise the first. beforeunload stops a running scanner.
                ApplicationHelper.appendRaw(replyBuilder, "<script src=\"res/js/instascan.min.js\" ></script>"
                        + "<script type=\"text/javascript\">"
                        + "pU.ps." + pagename + ".scanmode=false;"
                        + "pU.ps." + pagename + ".hasresult=false;"
                        + "pU.ps." + pagename + ".prevresult='';"
                        + "pU.ps." + pagename + ".scanner=null;"
                        + " pU.ps." + pagename + ".beforeunload=function()\n"
                        + "{\n"
                        + "if(pU.ps." + pagename + ".scanner!==null)" + " pU.ps." + pagename + ".scanner.stop();"
                        + "};\n"
                        + " pU.ps." + pagename + ".startscan1=function()\n"
                        + "{\n"
                        + "    pU.ps." + pagename + ".scanner = new Instascan.Scanner({ video: document.getElementById('" + pagename + "qr-video'),"
                        + "scanPeriod: 5 });\n"
                        + "      pU.ps." + pagename + ".scanner.addListener('scan', function (content) {\n"
                        + "       pU.ps." + pagename + ".setResult(content)"
                        + "      });\n"
                        + "      Instascan.Camera.getCameras().then(function (cameras) {\n"
                        + "        if (cameras.length > 0) {\n"
                        + "if (cameras.length > 1)"
                        + "pU.ps." + pagename + ".scanner.start(cameras[1]);\n"
                        + "else "
                        + "pU.ps." + pagename + ".scanner.start(cameras[0]);\n"
                        + "pU.ps." + pagename + ".scanmode=true;"
                        + "        } else {\n"
                        + "          console.error('No cameras found.');\n"
                        + "        }\n"
                        + "      }).catch(function (e) {\n"
                        + "        console.error(e);\n"
                        + "      });"
                        + "};\n"
                        + " pU.ps." + pagename + ".setResult=function(result)\n"
                        + "{\n"
                        + "if(pU.ps." + pagename + ".hasresult) return;"
                        + "if(pU.ps." + pagename + ".prevresult===result){"
                        + " return;"
                        + "}"
                        + "pU.ps." + pagename + ".hasresult=true;"
                        + "$$('" + pagename + "StaffID').value=result;\n"
                        + "pU.ps." + pagename + ".prevresult=result;"
                        + "pU.playtone(4);"
                        + "$('#" + pagename + "regeditform').submit();"
                        + "};\n"
                        + " pU.ps." + pagename + ".processingerror=function()\n"
                        + "{\n"
                        + "pU.ps." + pagename + ".hasresult=false;"
                        + "pU.ps." + pagename + ".prevresult='';"
                        + "$$('" + pagename + "StaffID').value='';"
                        + "};\n"
                        + " pU.ps." + pagename + ".resetform=function()\n"
                        + "{\n"
                        + "$('#" + pagename + "ctype').val($('#" + pagename + "ctype').attr('cval'));"
                        + "pU.ps." + pagename + ".hasresult=false;"
                        + "if(pU.ps." + pagename + ".scanmode)" + ";"
                        + "else "
                        + "$$('" + pagename + "StaffID').focus();\n"
                        + "};\n"
                        + "pU.ps." + pagename + ".resetform();"
                );
                ApplicationHelper.appendRaw(replyBuilder, "</script>");

                ApplicationHelper.writeFormEnd(replyBuilder, userSession, pagename);
                break;
        }
        // Every mode ends here, including 1 to 3 with an empty reply, and rpMode is passed on to
        // renderPage.
        ApplicationHelper.renderPage(request, response, db, userSession, ApplicationHelper.translate(userSession, "" + userSession.getStaffLabel() + " Time Attendance Entry Form"), replyBuilder, rpMode);
    }

    // escapes a value for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Backslashes and single quotes are each doubled, so a\b'c becomes a\\b''c; null is
        // returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "StaffAttendance_RegisterAuto";
    }
}
