/*
 * Registers rooms in ht_rooms. The default mode renders a form with a room-type select and a
 * comma-separated list of room numbers, which posts with rpMode 4. Modes 4 and 5 call
 * checkSubmission and the ht_rooms record limit, then insert one row per room code with the chosen
 * TypeNo through insertRoom, and finally log and report the list as posted. Modes 1 to 3 render an
 * empty body.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RoomRegisterServlet - Hotel_Room_Register
 * Registers one or more hotel rooms of a room type.
 */
@WebServlet(name = "Hotel_Room_Register", urlPatterns = {"/Hotel_Room_Register", "/Hotel_Room_Register.jsp"})
public class RoomRegisterServlet extends ApplicationServlet {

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

            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                StringBuilder output = new StringBuilder();
                try {
                    ApplicationHelper.checkSubmission(request, db, session);
                    // The limit check runs once for the whole request, before any insert, whatever
                    // the number of codes.
                    ApplicationHelper.enforceRecordLimit(db, session, "`ht_rooms`", "Hotel Room");
                    int typeNo = ApplicationHelper.getNumericParam(request, "TypeNo");
                    String roomCodes = ApplicationHelper.getStringParam(request, "RoomCodes");
                    // A missing list throws ValidationException, which the generic catch reports
                    // as the session error.
                    if (ApplicationHelper.isMissing(roomCodes)) {
                        throw new ValidationException("Hotel Room-Code not provided");
                    }
                    // a comma separated list registers one room per entry
                    if (roomCodes.contains(",")) {
                        // Entries are trimmed and empty ones skipped, so "101, 102,,103" inserts
                        // 101, 102 and 103. A value with no comma skips this loop and is inserted
                        // as read, without this trim or empty check.
                        for (String code : roomCodes.split(",")) {
                            if (code != null && !code.trim().isEmpty()) {
                                // Inserts run one at a time. If one throws, rows already inserted
                                // stay, and the rest of the list and recordSubmission are skipped.
                                insertRoom(db, typeNo, code.trim());
                            }
                        }
                    } else {
                        insertRoom(db, typeNo, roomCodes);
                    }
                    ApplicationHelper.recordSubmission(request, db, session);
                    // The log entry and the message show the list exactly as posted, including
                    // spaces and empty entries.
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Registered") + " " + ApplicationHelper.translate(session, "Hotel Room") + " " + ApplicationHelper.translate(session, "with") + " No:" + roomCodes);
                    session.recordMessage("Hotel Room " + ApplicationHelper.localize(session, "with") + " No: " + roomCodes + "  " + ApplicationHelper.localize(session, "registered"));
                } catch (SQLException e) {
                    ApplicationHelper.handleSqlError(db.getConnection(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setError(e.getMessage());
                }
                ApplicationHelper.appendResult(bodyBuffer, session, output.toString());
                break;
            }
            default: {
                // The hidden rpMode 4 sends the submitted form to the insert branch.
                ApplicationHelper.writeFormHeader(bodyBuffer, session, scriptName, new String[]{"rpMode", "4"});
                ApplicationHelper.appendLabelRow(bodyBuffer, session, ApplicationHelper.localize(session, "Room-Type"), true);
                ApplicationHelper.appendText(bodyBuffer, "    <select class=\"form-control\" name=\"TypeNo\" required >");
                QueryResult rs = db.query("select * from `ht_room_type`");
                while (rs.next()) {
                    // Every room type is listed with no preselection, and the value posted as
                    // TypeNo is the type's TypeSN.
                    ApplicationHelper.appendText(bodyBuffer, "<option  value=\"" + rs.getString("TypeSN") + "\">" + rs.getString("TypeSN") + " : " + rs.getString("Name") + "</option>");
                }
                ApplicationHelper.appendText(bodyBuffer, "    </select> \t");
                ApplicationHelper.appendFormGroupClose(bodyBuffer, session);
                ApplicationHelper.appendTextFieldMaxLength(bodyBuffer, session, "RoomCodes", "", ApplicationHelper.localize(session, "Room Numbers(comma separated)"), 120);
                ApplicationHelper.writeFormFooter(bodyBuffer, session, scriptName);
                break;
            }
        }

        ApplicationHelper.renderPage(request, response, db, session, new StringBuilder().append(ApplicationHelper.localize(session, "Register")).append(" ").append("Hotel Room").toString(), bodyBuffer, rpMode);
    }

    // Inserts one room with a parameterised statement. Try-with-resources closes the statement
    // whether or not the insert throws, and an SQLException propagates to the caller's handler.
    private static void insertRoom(DbConnection db, int typeNo, String code) throws SQLException {
        try (PreparedStatement ps = db.getConnection().prepareStatement("INSERT INTO `ht_rooms` set `TypeNo`=?, `RoomCode`=?")) {
            ps.setInt(1, typeNo);
            ps.setString(2, code);
            ps.executeUpdate();
        }
    }

    // The name returned here is the one passed to the SQL error handler in renderPage.
    @Override
    public String getServletInfo() {
        return "Hotel_Room_Register";
    }
}
