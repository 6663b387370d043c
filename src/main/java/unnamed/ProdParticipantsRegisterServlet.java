/*
 * Links stock intakes to staff members as production participants. The default mode renders an
 * entry form with a stock-intake ID field, a staff picker and a hidden rpMode of 4. The posted
 * form comes back in mode 4, which splits both comma-separated lists and inserts one
 * prodparticipans row for each valid stock-intake ID paired with each staff ID. It then calls
 * saveChanges, logs the action and sets a success message, or sets the error message on failure.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Register Production Participants
 * can be one record to many Staffs
 * or many records to one Staffs or
 * many records to many Staffs
 * records are stock intakes
 */
@WebServlet(name = "ProdParticipants_Reg", urlPatterns = {"/ProdParticipants_Reg", "/ProdParticipants_Reg.jsp"})
public class ProdParticipantsRegisterServlet extends ApplicationServlet
{

    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession session)
    {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.requirePrivilege(request, session, db, "238", true);
        // read the script name from request
        final String thisScript = ApplicationHelper.getScriptName(request);
        String query = "";
        QueryResult res = null;
        final StringBuilder content = new StringBuilder();

        final int formMode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (formMode)
        {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
            {
                try
                {
                    // Workaround to avoid compile time error
                    if (false)
                        throw new SQLException();
                    ApplicationHelper.prepareSession(request, db, session);

                    // Both lists are required; an empty one stops the request before any insert.
                    final String StockIntakeIDs = ApplicationHelper.getParamOrEmpty(request, "SIIDS");
                    final String StaffIDs = ApplicationHelper.getParamOrEmpty(request, "StaffIDS");
                    if (StaffIDs.isEmpty() || StockIntakeIDs.isEmpty())
                    {
                        throw new ValidationException("Form not filled completely");
                    }
                    // The second length check catches parameters that have text but yield no items
                    // once normalised and split.
                    final String[] StockIntakeIDarray = ApplicationHelper.splitValues(",", ApplicationHelper.normalizeList(StockIntakeIDs, ','));
                    final String[] StaffIDs_arr = ApplicationHelper.splitValues(",", ApplicationHelper.normalizeList(StaffIDs, ','));

                    if (StaffIDs_arr.length == 0 || StockIntakeIDarray.length == 0)
                    {
                        throw new ValidationException("No record provided");
                    }
                    // Every pair is inserted: SIIDS 5,9 with StaffIDS 3,4,8 runs six inserts and
                    // numLinkedRecords ends at 6. A stock-intake ID that parseId returns as zero
                    // or less is skipped together with all its staff.
                    int numLinkedRecords = 0;
                    for (String StockIntakeID : StockIntakeIDarray)
                    {
                        int stockintakeID = ApplicationHelper.parseId(StockIntakeID);
                        if (stockintakeID > 0)
                        {
                            for (String staffID : StaffIDs_arr)
                            {
                                // The stock-intake ID is the parsed int, the staff ID is quoted
                                // text with backslashes and single quotes doubled, and RegisterdBy
                                // is the current user ID.
                                query = "INSERT INTO `prodparticipans` set  "
                                        + "`StockIntakeID`='" + stockintakeID + "'"
                                        + ",`StaffID`='" + staffID.replace("\\", "\\\\").replace("'", "''") + "'"
                                        + ",`RegisterdBy`=" + session.getUserId();

                                db.executeUpdate(query);
                                numLinkedRecords++;
                            }
                        }
                    }
                    // If every stock-intake ID was skipped, nothing was inserted, so the request
                    // fails instead of reporting success.
                    if (numLinkedRecords == 0)
                    {
                        throw new ValidationException("No record was saved, check the data provided");
                    }

                    // Reached only when every insert ran without an exception; any failure skips
                    // this, the log and the success message.
                    ApplicationHelper.saveChanges(request, db, session);

                    ApplicationHelper.logActivity(request, session, db,
                            ApplicationHelper.translate(session, "Registered") + " "
                                    + ApplicationHelper.translate(session, "Production") + " "
                                    + ApplicationHelper.translate(session, "Participants") + " "
                                    + ApplicationHelper.translate(session, "for") + " "
                                    + ApplicationHelper.translate(session, "Stock") + "-"
                                    + ApplicationHelper.translate(session, "Intake") + ":" + StockIntakeIDs);

                    session.setSuccessMessage("Specified Production Participants for Stock-Intakes:" + StockIntakeIDs + " Registered");

                }
                catch (final SQLException ex)
                {
                    ApplicationHelper.handleSqlException(db.getConnection(), ex, session, getServletInfo());
                }
                catch (final Exception ex)
                {
                    // Non-SQL failures, including the validation messages, only set the session
                    // error message.
                    session.setErrorMessage(ex.getMessage());
                }
                // Runs after success or failure alike.
                ApplicationHelper.appendReply(content, session, null);
                break;
            }
            default:
            {
              
                // The hidden rpMode of 4 sends the submitted form back into the insert branch.
                ApplicationHelper.writeHiddenParams(content, session, thisScript, new String[]
                {
                    "rpMode", "4"
                });
      
                // A SIIDS request parameter pre-fills the stock-intake field.
                ApplicationHelper.writeLabeledInput(content, session, "SIIDS", (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "SIIDS")) ? ApplicationHelper.getParamValue(request, "SIIDS") : ""),
                        ApplicationHelper.translateLabel(session, "Production Stock-Intake") + " ID(s)"); 
                ApplicationHelper.writeStaffPicker(content, session, "staffpicker", "StaffIDS", "", ApplicationHelper.translateLabel(session, "Participated Staff"), true,
                        new String[]
                        {
                        });
                //script footer    
                ApplicationHelper.writeScriptFooter(content, session, thisScript);
                break;
            }
        }

        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translateLabel(session, "Register Production Participants"), content, formMode);
    }

    @Override
    public String getServletInfo()
    {
        return "ProdParticipants_Reg";
    }
}
