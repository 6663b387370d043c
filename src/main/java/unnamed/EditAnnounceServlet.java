/*
 * Creates or edits one notice-board announcement in `userannouncements`. The default mode loads
 * the row named by ID and emits a form that posts back with rpMode 5. Modes 4 and 5 read the
 * submitted fields, update the row when ID is above 0 and insert a new row otherwise, then log the
 * change and queue a session message. Modes 1 to 3 add nothing to the page body, and every mode
 * passes the builder to ApplicationHelper.renderPage with the same rpMode.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path reach this servlet; ManageAnnounceServlet links to the .jsp
 * path with ID=0 to start a new announcement.
 */
@WebServlet(name = "Coy_EditAnnounce", urlPatterns = {"/Coy_EditAnnounce", "/Coy_EditAnnounce.jsp"})
public class EditAnnounceServlet extends ApplicationServlet {

    @Override
    public String getServletInfo() {
        return "Coy_EditAnnounce";
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession session) {
        String actionNotes;
        ApplicationHelper.checkLogin(request, response, session, dbConnection);

        // Verify Access Permissions
        ApplicationHelper.checkAccess(request, session, dbConnection, "245", true);

        String scriptName;

        scriptName = ApplicationHelper.getScriptName(request);

        StringBuilder sbBuilder = new StringBuilder();  // Create Stringbuilder for page output

        // Check rpMode, and enforce a valid rpMode value
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;

            case 4:
            case 5:
                try {
                    ApplicationHelper.initRequest(request, dbConnection, session);

                    // locID starts as "0", so when no default location is found the record is
                    // saved with LocationID 0, which the location filters in this file and in
                    // ManageAnnounceServlet let users of every location see.
                    String locID = "0";

                    String retrSession = ApplicationHelper.getDefaultLocationId(request, session, dbConnection);
                    if (!(retrSession == null || retrSession.isEmpty())) {
                        locID = retrSession;
                    }

                    // ID selects the branch below: a value above 0 updates that row, and 0 inserts
                    // a new one.
                    int ID = ApplicationHelper.getIntParam(request, "ID");

                    String ShowFrom = ApplicationHelper.getDateParam(request, session, "ShowFrom");
                    String ShowTo = ApplicationHelper.getDateParam(request, session, "ShowTo");
                    String Subject = ApplicationHelper.getStringParam(request, "Subject");
                    String Body = ApplicationHelper.getStringParam(request, "Body");

                    if (ID > 0) {
                        // The update carries the same location condition as the loader, so without
                        // permission 35 an ID that belongs to another location matches no row.
                        dbConnection.executeUpdate("update `userannouncements`  set" + "`LocationID`=" + locID + "," + "`ShowFrom`='" + ShowFrom + "'," + "`ShowTo`='" + ShowTo + "'," + "`Subject`='" + Subject + "' ," + "`Body`='" + Body + "' " + " where `ID`=" + ID + (session.hasPermission(35) ? "" : " and (`LocationID`=" + session.getLocationId() + " OR `LocationID`=0)"));
                    } else {
                        dbConnection.executeUpdate("insert into `userannouncements`  set" + "`LocationID`=" + locID + "," + "`ShowFrom`='" + ShowFrom + "'," + "`ShowTo`='" + ShowTo + "'," + "`Subject`='" + Subject + "' ," + "`Body`='" + Body + "' ");
                    }

                    // After an insert the new key is read back from the connection so the log and
                    // the message name the created record; for example, posting ID=0 that becomes
                    // row 17 logs "ID:17".
                    if (ID == 0) {
                        ID = dbConnection.getLastInsertId();
                    }

                    ApplicationHelper.applyChanges(request, dbConnection, session);

                    ///////  Log successful hit on page
                    actionNotes = ApplicationHelper.translateLabel(session, "Updated") + " " + ApplicationHelper.translateLabel(session, session.getCompanyLabel()) + " " + ApplicationHelper.translateLabel(session, "Announcement") + " " + ApplicationHelper.translateLabel(session, "with") + " ID:" + ID;
                    ApplicationHelper.logActivity(request, session, dbConnection, actionNotes);

                    session.addMessage("Specified  " + session.getCompanyLabel() + " announcement with ID:" + ID + " Updated");
                } catch (SQLException e) {
                    ApplicationHelper.logException(dbConnection.getLastSql(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.addError(e.getMessage());
                }

                // The footer is written after the try block, so it appears whether the save
                // succeeded or failed.
                ApplicationHelper.writeRecordFooter(sbBuilder, session, null);  // Finish with a footer

                break;

            default:
                int ntID = ApplicationHelper.getIdParam(request, "ID");
                // rs stays null for a new record (ID 0), and each field below falls back to an
                // empty string in that case.
                QueryResult rs = null;

                // Load the existing record, if an ID was given
                if (ntID > 0) {
                    StringBuilder sqlBuilder = new StringBuilder();
                    sqlBuilder.append("SELECT * FROM `userannouncements` where  `ID`=");
                    sqlBuilder.append(ntID);
                    if (!session.hasPermission(35)) { // Without permission 35, restrict to the user's location
                        sqlBuilder.append(" and (`LocationID`=");
                        sqlBuilder.append(session.getLocationId());
                        sqlBuilder.append(" OR `LocationID`=0)");
                    }
                    rs = dbConnection.executeQuery(sqlBuilder.toString());

                    // A missing row, or one hidden by the location filter, adds an error, closes
                    // the result and leaves the switch before any form is written, so the page
                    // shows only the error.
                    if (!rs.next()) {
                        session.addError(ApplicationHelper.translateCaption(session, "Record") + "  " + ApplicationHelper.translateCaption(session, "not found"));
                        rs.close();
                        break;
                    }

                }

                // The hidden rpMode of 5 sends the submitted form into the save branch above.
                ApplicationHelper.appendHiddenFields(sbBuilder, session, scriptName,
                        new String[]{"rpMode", "5"}); // Setup as form for updating

                ApplicationHelper.appendLocationHidden(sbBuilder, session, rs != null ? rs.getString("LocationID") : "", null, "");

                ApplicationHelper.appendIdField(sbBuilder, session, "ID", rs != null ? rs.getString("ID") : "", ApplicationHelper.translateCaption(session, "Announcement") + " ID", scriptName + "_ID");  // Display the ID Field Row

                // Stored dates are formatted with the session date format for display, and the
                // save branch reads them back through getDateParam with the same session.
                ApplicationHelper.appendDurationField(sbBuilder, session, "Show Duration", "ShowFrom", rs != null ? ApplicationHelper.formatDate(session.dateFormat, rs.getString("ShowFrom")) : "", "ShowTo", rs != null ? ApplicationHelper.formatDate(session.dateFormat, rs.getString("ShowTo")) : "", true);

                ApplicationHelper.appendSubjectField(sbBuilder, session, "Subject", rs != null ? rs.getString("Subject") : "", ApplicationHelper.translateCaption(session, "Subject"));
                // The extra attributes limit the body to 500 characters in the browser and show it
                // in a three-row box.
                ApplicationHelper.appendBodyField(sbBuilder, session, "Body", rs != null ? rs.getString("Body") : "", ApplicationHelper.translateCaption(session, "Content"), null, true, new String[]{"maxlength", "500", "rows", "3"});

                ApplicationHelper.appendFormFooter(sbBuilder, session, scriptName); // Close HTML Formatting

                // The result is closed only when a query actually ran; for a new record rs is
                // still null.
                if (rs != null) rs.close();

                break;
        }

        // Render the Page
        // ---------------
        ApplicationHelper.renderPage(request, response, dbConnection, session, ApplicationHelper.translateCaption(session, "Edit") + " " + session.getCompanyLabel() + " " + ApplicationHelper.translateCaption(session, "Notice Board Item"), sbBuilder, rpMode);
    }
}
