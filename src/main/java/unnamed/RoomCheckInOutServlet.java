/*
 * Applies one room action per request when rpMode is 4 or 5, chosen by the numeric "action"
 * parameter: check-in (0), check-out (1), check-out of every occupied room at the session's
 * location (2), or marking a room ready (3). Check-in and check-out each first write a row to
 * ht_room_usagelog, with Action 0 or 1 and the session user, and then update the room's
 * UsageStatus and current customer in ht_rooms. Marking ready updates ht_rooms only. Check-in sets
 * status 2, check-out sets 3 and the ready action sets 1, and the bulk check-out selects rooms in
 * status 2. Outcomes reach the page as a session message or error, and any other rpMode renders
 * the page with an empty body.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RoomCheckInOutServlet - Hotel_Room_Check
 * Checks customers in and out of rooms and marks rooms as cleaned.
 */
@WebServlet(name = "Hotel_Room_Check", urlPatterns = {"/Hotel_Room_Check", "/Hotel_Room_Check.jsp"})
public class RoomCheckInOutServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
            UserSession session) {

        // Access and privilege checks run first, ahead of any parameter read or database write.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPrivilege(request, session, db, "261", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String locationId = "";

        StringBuilder bodyBuffer = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

        // Only modes 4 and 5 do any work; every other mode leaves bodyBuffer empty.
        switch (rpMode) {

            case 4:
            case 5: {
                StringBuilder output = new StringBuilder();
                try {
                    String roomCode = ApplicationHelper.getStringParam(request, "RoomCode");
                    String customerId = ApplicationHelper.getStringParam(request, "CustomerID");
                    // RoomCode and CustomerID are read for every action, but the bulk check-out
                    // (2) ignores both and takes rooms and customers from the database instead.
                    switch (ApplicationHelper.getNumericParam(request, "action")) {
                        case 0:
                            // The log row is written before the room update, as a separate call;
                            // if the update throws, the inserted log row stays and the
                            // SQLException handler below reports the failure.
                            db.executeUpdate("INSERT INTO `ht_room_usagelog` set  `ID`=NULL,`Action`=0 ,`Date_`=UTC_TIMESTAMP(),`Time_`=UTC_TIMESTAMP(),`RoomCode`=?  "
                                    + ",`CustomerID`=?  "
                                    + ",`UserID`='" + session.getUserId() + "'", roomCode, customerId);
                            // CurrentCheckinDate is stamped with the database's UTC time, the same
                            // clock used for the log row just written.
                            db.executeUpdate("update `ht_rooms` set `UsageStatus`=2,`CurrentCustomerID`=?,`CurrentCheckinDate`=UTC_TIMESTAMP() where `RoomCode`=?", customerId, roomCode);
                            ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Checked-In") + " Customer ID:" + customerId + " to room:" + roomCode);
                            session.recordMessage("Customer ID:" + customerId + " Checked-In to room:" + roomCode);
                            break;
                        case 1:
                            db.executeUpdate("INSERT INTO `ht_room_usagelog` set  `ID`=NULL,`Action`=1 ,`Date_`=UTC_TIMESTAMP(),`Time_`=UTC_TIMESTAMP(),`RoomCode`=?  "
                                    + ",`CustomerID`=?  "
                                    + ",`UserID`='" + session.getUserId() + "'", roomCode, customerId);
                            // Check-out resets CurrentCustomerID to 0 and moves the room to status
                            // 3, which the ready action (3) later turns into 1. CurrentCheckinDate
                            // is left unchanged.
                            db.executeUpdate("update `ht_rooms` set `UsageStatus`=3,`CurrentCustomerID`=0 where `RoomCode`=?", roomCode);
                            ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Checked-Out") + " Customer ID:" + customerId + " from room:" + roomCode);
                            session.recordMessage("Customer ID:" + customerId + " Checked-Out from room:" + roomCode);
                            break;
                        case 2: {
                            // check out every occupied room of the current location
                            String rowRoom = "";
                            String rowCustomer = "";
                            // The location is taken from the room's type through the TypeNo =
                            // TypeSN join, and only rooms in status 2 at the session's location
                            // are picked up.
                            QueryResult rs2 = db.query("SELECT `ht_rooms`.*,`ht_room_type`.`LocationID` FROM `ht_rooms`,`ht_room_type` where `ht_rooms`.`TypeNo`=`ht_room_type`.`TypeSN`  and   `UsageStatus` =2  and   `LocationID` = '" + session.getLocationId() + "' ");
                            while (rs2.next()) {
                                rowRoom = rs2.getString("RoomCode");
                                rowCustomer = rs2.getString("CurrentCustomerID");
                                // Each room is logged with the customer it held. For example,
                                // three occupied rooms give three Action 1 log rows and three
                                // status updates.
                                db.executeUpdate("INSERT INTO `ht_room_usagelog` set  `ID`=NULL,`Action`=1 ,`Date_`=UTC_TIMESTAMP(),`Time_`=UTC_TIMESTAMP(),`RoomCode`=?  " + ",`CustomerID`=?  " + ",`UserID`='" + session.getUserId() + "'", rowRoom, rowCustomer);
                                db.executeUpdate("update `ht_rooms` set `UsageStatus`=3,`CurrentCustomerID`=0 where `RoomCode`=?", rowRoom);
                            }
                            // The activity log entry and the message are written even when no room
                            // matched the query.
                            ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Checked-Out") + " all Customer from all rooms:");
                            session.recordMessage("All Customers Checked-Out from all rooms:");
                            break;
                        }
                        case 3: {
                            // No usage-log row is written here, so marking a room ready does not
                            // appear in the check-in/out log.
                            db.executeUpdate("update `ht_rooms` set `UsageStatus`=1 where `RoomCode`=?", roomCode);
                            ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Marked") + " room:" + roomCode + " as Cleaned/Ready for Use");
                            session.recordMessage("Room:" + roomCode + " Marked as Cleaned/Ready for use");
                            break;
                        }
                        // An unknown action writes nothing and sets no message.
                        default:
                            break;
                    }
                } catch (SQLException e) {
                    // SQL failures go to the shared handler along with this servlet's name; any
                    // other exception stores its message as the session error.
                    ApplicationHelper.handleSqlError(db.getConnection(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setError(e.getMessage());
                }
                // The result is appended whether or not the action succeeded, so the page shows
                // whichever session message or error was set.
                ApplicationHelper.appendResult(bodyBuffer, session, output.toString());
                break;
            }
            default:
                break;
        }

        ApplicationHelper.renderPage(request, response, db, session, "Hotel Room Check-In/Out", bodyBuffer, rpMode);
    }

    // The name returned here is the one passed to the SQL error handler in renderPage.
    @Override
    public String getServletInfo() {
        return "Hotel_Room_Check";
    }
}
