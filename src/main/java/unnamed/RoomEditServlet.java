/*
 * Edits a single ht_rooms row. Unless rpMode is 1 to 5, it loads the room named by the RoomCode
 * parameter and renders a form with its Status checkbox, code, room-type select and Condition; the
 * form posts back with rpMode 5. Modes 4 and 5 read the posted fields and rewrite Status, TypeNo,
 * RoomCode and Condition for the row whose RoomCode matches the posted one, passing each value
 * through escapeSql into the statement text. After a successful update the change is logged and a
 * saved message is set. Modes 1 to 3 render an empty body.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RoomEditServlet - Hotel_Room_Edit
 * Shows and saves the edit form of a hotel room.
 */
@WebServlet(name = "Hotel_Room_Edit", urlPatterns = {"/Hotel_Room_Edit", "/Hotel_Room_Edit.jsp"})
public class RoomEditServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
            UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPrivilege(request, session, db, "257", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String locationId = "";

        StringBuilder bodyBuffer = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (rpMode) {

            // Modes 1 to 3 are accepted but do nothing, leaving the page body empty.
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                String errorMsg = "";
                try {
                    // checkSubmission runs before the update and recordSubmission after it, so a
                    // failing update never reaches recordSubmission.
                    ApplicationHelper.checkSubmission(request, db, session);
                    String roomCode = ApplicationHelper.getStringParam(request, "RoomCode");
                    String typeNo = ApplicationHelper.getStringParam(request, "TypeNo");
                    String condition = ApplicationHelper.getStringParam(request, "Condition");
                    // Browsers do not send an unticked checkbox, so a missing Status becomes "0";
                    // the form's checkbox sends "1" when it is ticked.
                    String status = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "Status")) ? ApplicationHelper.getStringParam(request, "Status") : "0";
                    // A missing RoomCode throws ValidationException, whose message the generic
                    // catch stores as the session error.
                    if (ApplicationHelper.isMissing(roomCode)) {
                        throw new ValidationException("RoomCode not provided");
                    }
                    // The posted RoomCode both selects the row and is written back, so it
                    // identifies the room rather than renaming it. A code that matches no row
                    // updates nothing.
                    String sql = "update  `ht_rooms` set  `Status`='" + ApplicationHelper.escapeSql(status) + "' ,`TypeNo`='" + ApplicationHelper.escapeSql(typeNo) + "' ,`RoomCode`='" + ApplicationHelper.escapeSql(roomCode) + "' ,`Condition`='" + ApplicationHelper.escapeSql(condition) + "' ";
                    db.execute(sql + " where `RoomCode`='" + ApplicationHelper.escapeSql(roomCode) + "'");
                    ApplicationHelper.recordSubmission(request, db, session);
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Updated") + " " + ApplicationHelper.translate(session, "Hotel Room") + " " + ApplicationHelper.translate(session, "with") + " Number:" + roomCode);
                    session.recordMessage(new StringBuilder().append(ApplicationHelper.localize(session, "Edited")).append(" ").append("Hotel Room").append(" ").append(ApplicationHelper.localize(session, "with")).append(" Number: ").append(roomCode).append("  ").append(ApplicationHelper.localize(session, "Saved")).toString());
                } catch (SQLException e) {
                    ApplicationHelper.handleSqlError(db.getConnection(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setError(e.getMessage());
                }
                ApplicationHelper.appendResult(bodyBuffer, session, null);
                break;
            }

            default: {
                String roomCode = ApplicationHelper.getTrimmedParam(request, "RoomCode");
                // The form is filled from the first row found for the trimmed RoomCode.
                QueryResult rs = db.query("SELECT * FROM `ht_rooms` where `RoomCode`='" + ApplicationHelper.escapeSql(roomCode) + "'");
                rs.next();
                // The hidden rpMode 5 sends the submitted form to the save branch.
                ApplicationHelper.writeFormHeader(bodyBuffer, session, scriptName, new String[]{"rpMode", "5"});
                // The box starts ticked only when the stored Status is exactly 1.
                ApplicationHelper.appendCheckboxField(bodyBuffer, session, "Status", "1", "0", rs.getInt("Status") == 1, ApplicationHelper.localize(session, "Status") + "(" + ApplicationHelper.localize(session, "enable") + "/" + ApplicationHelper.localize(session, "disable") + ")", null, new String[0]);
                ApplicationHelper.appendTextFieldMaxLength(bodyBuffer, session, "RoomCode", rs.getString("RoomCode"), ApplicationHelper.localize(session, "RoomCode"), 10);
                ApplicationHelper.appendLabelRow(bodyBuffer, session, ApplicationHelper.localize(session, "Room-Type"), true);
                ApplicationHelper.appendText(bodyBuffer, "    <select class=\"form-control\" name=\"TypeNo\" required >");
                QueryResult rs2 = db.query("select * from `ht_room_type`");
                while (rs2.next()) {
                    // The room's current type is preselected by comparing TypeSN with the room's
                    // TypeNo as integers. For example, TypeNo 3 selects the option whose TypeSN is
                    // 3.
                    ApplicationHelper.appendText(bodyBuffer, "<option  value=\"" + rs2.getString("TypeSN") + "\" " + ((rs2.getInt("TypeSN") == rs.getInt("TypeNo")) ? "selected" : "") + ">" + rs2.getString("TypeSN") + " : " + rs2.getString("Name") + "</option>");
                }
                ApplicationHelper.appendText(bodyBuffer, "    </select> \t");
                ApplicationHelper.appendFormGroupClose(bodyBuffer, session);
                ApplicationHelper.appendTextInput(bodyBuffer, session, "Condition", rs.getString("Condition"), ApplicationHelper.localize(session, "Condition"), 150);
                ApplicationHelper.writeFormFooter(bodyBuffer, session, scriptName);
                rs.close();

                break;
            }
        }

        ApplicationHelper.renderPage(request, response, db, session, new StringBuilder().append(ApplicationHelper.localize(session, "Edit")).append(" ").append("Hotel Room").toString(), bodyBuffer, rpMode);
    }

    // The name returned here is the one passed to the SQL error handler in renderPage.
    @Override
    public String getServletInfo() {
        return "Hotel_Room_Edit";
    }
}
