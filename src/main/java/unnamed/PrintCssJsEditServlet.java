/*
 * Edits the print-page CSS and JavaScript kept in `companypref`. The default mode reads PrintCSS
 * and PrintJS from the first row and shows them in two textareas inside a form that posts rpMode
 * 5. Modes 4 and 5 write both submitted values back to the table and copy them into the session
 * preferences. Modes 1 to 3 leave the body empty.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Print_CSSJS_Edit", urlPatterns = {"/Print_CSSJS_Edit", "/Print_CSSJS_Edit.jsp"})
public class PrintCssJsEditServlet extends ApplicationServlet {

    @Override
    public String getServletInfo() {
        return "Print_CSSJS_Edit";
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession session) {
        String actionNotes;
        ApplicationHelper.checkLogin(request, response, session, dbConnection);

        // Verify Access Permissions
        ApplicationHelper.checkAccess(request, session, dbConnection, "50", true);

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

                    // The parameter names match the textarea names that the default branch writes.
                    String PrintCSS = ApplicationHelper.getParamHtml(request, "PrintCSS");
                    String PrintJS = ApplicationHelper.getParamHtml(request, "PrintJS");

                    // Both values go through escapeSql to form the quoted SQL literals; with no
                    // where clause, every row in `companypref` receives them.
                    String sqlString = "update `companypref`  set " + "`PrintCSS`= '" + ApplicationHelper.escapeSql(PrintCSS) + "'" + " ,`PrintJS`= '" + ApplicationHelper.escapeSql(PrintJS) + "'";

                    dbConnection.executeUpdate(sqlString);

                    // The session copies use escapeValue rather than the SQL-escaped text, so the
                    // current session gets the new values without reading the table again.
                    session.setPreference("PrintCSS", ApplicationHelper.escapeValue(PrintCSS));
                    session.setPreference("PrintJS", ApplicationHelper.escapeValue(PrintJS));

                    ApplicationHelper.applyChanges(request, dbConnection, session);

                    ///////  Log successful hit on page
                    actionNotes = ApplicationHelper.translateLabel(session, "Edited") + " " + ApplicationHelper.translateLabel(session, "Print Page") + " " + ApplicationHelper.translateLabel(session, "CSS/JS");
                    ApplicationHelper.logActivity(request, session, dbConnection, actionNotes);

                    session.addMessage("Print Page CSS/JS Saved ");
                } catch (SQLException e) {
                    ApplicationHelper.logException(dbConnection.getLastSql(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.addError(e.getMessage());
                }

                // The footer is written whether or not the save succeeded.
                ApplicationHelper.writeRecordFooter(sbBuilder, session, null);  // Finish with a footer
                break;

            default: {
                // "limit 1" makes the form show only one row's values, even though a save writes
                // every row.
                String sqlString = "SELECT `PrintCSS`,`PrintJS` FROM `companypref`  limit 1";

                // Read only the first row returned
                QueryResult rs = dbConnection.executeQuery(sqlString);
                rs.next(); // cursor to next record

                ApplicationHelper.appendHiddenFields(sbBuilder, session, scriptName, new String[]{"rpMode", "5"}); // Setup as form for updating

                // The two textareas share one row as two half-width columns, and their names are
                // the ones the save branch reads.
                ApplicationHelper.appendHtml(sbBuilder, "<div class=\"col-sm-6\" ><h3>" + ApplicationHelper.translateCaption(session, "Print Page CSS") + "</h3>"
                        + "<textarea style=\"width:100%;height:300px\" name=\"PrintCSS\" >" + rs.getString("PrintCSS") + "</textarea>"
                        + "</div><div class=\"col-sm-6\" ><h3>" + ApplicationHelper.translateCaption(session, "Print Page Javascript") + "</h3>"
                        + "<textarea style=\"width:100%;height:300px\" name=\"PrintJS\" >" + rs.getString("PrintJS") + "</textarea>"
                        + "</div>");

                ApplicationHelper.appendFormFooter(sbBuilder, session, scriptName); // Close HTML Formatting

                // The result is closed after both columns have been read.
                rs.close();
                break;
            }

        }

        // Render the Page
        // ---------------
        ApplicationHelper.renderPage(request, response, dbConnection, session, ApplicationHelper.translateCaption(session, "Edit Print Page CSS/JS"), sbBuilder, rpMode, false);
    }

}
