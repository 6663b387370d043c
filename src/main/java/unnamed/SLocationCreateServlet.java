/*
 * Adds one shipping location cost row to `shipping_locations_cost`. The default mode shows a form
 * with a location picker, a cost field and a name field that posts rpMode 4. Modes 4 and 5
 * validate the input, insert the row, log the action and queue a session message. Modes 1 to 3 add
 * nothing to the body.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SF_SLocationCreate", urlPatterns = {"/SF_SLocationCreate", "/SF_SLocationCreate.jsp"})
public class SLocationCreateServlet extends ApplicationServlet {

    @Override
    public String getServletInfo() {
        return "SF_SLocationCreate";
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession session) {
        String actionNotes;
        ApplicationHelper.checkLogin(request, response, session, dbConnection);

        // Verify Access Permissions
        ApplicationHelper.checkAccess(request, session, dbConnection, "253", true);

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

                    // A LocationID of 0 counts as "not provided" in the check below, for example
                    // when no location was picked.
                    int LocationID = ApplicationHelper.getIntParam(request, "LocationID");
                    String Name = ApplicationHelper.getStringParam(request, "Name");
                    int Cost = ApplicationHelper.getIntParam(request, "Cost");

                    // The location is checked before the name, and the throw stops at the first
                    // failure, so only one message is reported. The general catch shows that
                    // message as a session error, and no row is inserted.
                    if (LocationID == 0) {
                        throw new ValidationException(session.getLocationLabel() + " " + ApplicationHelper.translateCaption(session, "not provided"));
                    } else if (ApplicationHelper.isBlank(Name)) {
                        throw new ValidationException(ApplicationHelper.translateCaption(session, "Name") + " " + ApplicationHelper.translateCaption(session, "not provided"));
                    }

                    // Cost and LocationID are ints, so they cannot break out of their quoted
                    // literals, while Name goes through escapeSql; SN is set to NULL explicitly.
                    String sqlString = "INSERT INTO `shipping_locations_cost` set "
                            + " `SN`=NULL"
                            + ",`Cost`='" + Cost + "'"
                            + ",`Name`='" + ApplicationHelper.escapeSql(Name) + "'"
                            + ",`LocationID`='" + LocationID + "'";

                    dbConnection.executeUpdate(sqlString);

                    ApplicationHelper.applyChanges(request, dbConnection, session);

                    ///////  Log successful hit on page
                    actionNotes = ApplicationHelper.translateLabel(session, "Added") + " Shipping Location " + " Cost ";
                    ApplicationHelper.logActivity(request, session, dbConnection, actionNotes);

                    session.addMessage("Shipping Location Cost " + " " + ApplicationHelper.translateCaption(session, "added"));
                } catch (SQLException e) {
                    // A SQL failure is logged with the last statement run instead of the
                    // validation-style message.
                    ApplicationHelper.logException(dbConnection.getLastSql(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.addError(e.getMessage());
                }

                // The footer is written whether the insert succeeded, failed validation or hit a
                // SQL error.
                ApplicationHelper.writeRecordFooter(sbBuilder, session, null);  // Finish with a footer
                break;

            default:
                // The hidden rpMode of 4 makes the submitted form take the insert branch above.
                ApplicationHelper.appendHiddenFields(sbBuilder, session, scriptName, new String[]{"rpMode", "4"}); // Setup as addition form
                ApplicationHelper.appendLocationPicker(sbBuilder, session);
                // The cost field starts empty and is passed true as its last argument.
                ApplicationHelper.appendCostField(sbBuilder, session, "Cost", "", ApplicationHelper.translateCaption(session, "Cost"), true);
                ApplicationHelper.appendNameField(sbBuilder, session, "Name", "", ApplicationHelper.translateCaption(session, "Shipping Location"), 200);
                ApplicationHelper.appendFormFooter(sbBuilder, session, scriptName); // Close HTML Formatting
                break;
        }

        // Render the Page
        // ---------------
        ApplicationHelper.renderPage(request, response, dbConnection, session, ApplicationHelper.translateCaption(session, "Add") + " " + ApplicationHelper.translateCaption(session, "Shipping Location Cost"), sbBuilder, rpMode);
    }
}
