/*
 * Handles one request for a single achievement record. After the access checks, an optional
 * comment save runs first. The record is then queried again with filters built from the session
 * and request, and its fields are laid out as an HTML table for the shared page renderer. The save
 * branch runs before the display query, so the table already shows the comment just appended. The
 * comment form posts back to this same script with save2 set, which closes that loop.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders the detail view of a daily achievement record and its comments.
 *
 * <p>Served at <code>Achievement_ViewDetails.jsp</code>. When the save flag is present
 * and the viewer holds privilege <code>178</code>, a new comment is persisted, the record's author
 * is notified, and the action is logged.</p>
 */
@WebServlet(name = "Achievement_ViewDetails", urlPatterns = {"/Achievement_ViewDetails", "/Achievement_ViewDetails.jsp"})
public class AchievementDetailsServlet extends ApplicationServlet {

    // Builds the whole response in htmlBuilder and hands it to ApplicationHelper.renderPage at the
    // end; nothing is written to the response directly here.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbCon, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, dbCon);
        // Module privilege check for codes 176 and 177, run after the general access check.
        ApplicationHelper.checkModulePrivilege(request, session, dbCon, "176,177", true);

        String scriptName = ApplicationHelper.getScriptName(request);
        String boxMessageDetails = "";
        StringBuilder htmlBuilder = new StringBuilder();
        // rpMode selects no branch in this servlet; it is only forwarded to renderPage.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        String query;
        QueryResult rs;

        // The save branch is keyed on the presence of save2, which the comment form below posts as
        // a hidden field.
        if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "save2"))) {
            try {
                // A constant-false throw makes SQLException a possible exception in the try body,
                // so the SQLException catch clause compiles whatever the helpers declare.
                if (false) {
                    throw new SQLException();
                }
                // The session is verified before any read or write in this branch.
                ApplicationHelper.verifySession(request, dbCon, session);
                String save2ID = ApplicationHelper.escapeSql(ApplicationHelper.getParam(request, "ID"));
                String comment = ApplicationHelper.getTextParam(request, "Comment");
                // The header carries the current date in the viewer's time zone plus the user type
                // name and id; it has no space before "Commented", so user 12 yields
                // "...ID:12Commented:<br/>".
                String leading = "<br/><br/> On " + ApplicationHelper.formatDate(session.timeZone) + " " + session.getUserTypeName() + "ID:" + session.getUserId() + "Commented:<br/>";
                String save2Query = ApplicationHelper.escapeHtml(leading + comment);

                query = "SELECT * FROM `achievements` where  ID='" + save2ID + "'";
                // Without permission 35 the lookup is limited to the viewer's location, so an ID
                // from another location finds no row.
                if (!session.hasPermission(35)) {
                    query += " and   `LocationID` = '" + session.getLocationId() + "' ";
                }
                rs = dbCon.executeQuery(query);
                // Only the first matching row is used.
                rs.next();
                // Permission 178 gates the write. Without it, the branch reads the record and then
                // only closes the result, adding no message.
                if (session.hasPermission(178)) {
                    // MySQL concat returns NULL if any argument is NULL, so a NULL Comments column
                    // is first turned into an empty string; existing comments are kept and the new
                    // text is appended after a space.
                    dbCon.executeUpdate("UPDATE `achievements` SET `Comments` =concat(if(`Comments` is Null ,'',`Comments`),' " + save2Query + "')" + " where `ID` ='" + rs.getString("ID") + "'  ");
                    String detailsLink = "Achievement_ViewDetails.jsp?_durl=1&ID=" + save2ID + "";
                    // The notification goes to the record's owner (its UserID), and its link opens
                    // this page for the same ID.
                    dbCon.executeUpdate("insert into `notificationqueue`(`UserID`,`Message`,`DetailsLink`) VALUES ('" + rs.getString("UserID") + "','" + session.getUserName() + "Commented on your achievement entry with ID:" + save2ID + "<br/>" + save2Query + "','" + detailsLink + "')");
                    // The log text is assembled from separately translated words so each word
                    // follows the session language.
                    ApplicationHelper.logActivity(request, session, dbCon, ApplicationHelper.safeTranslate(session, "Commented") + " " + ApplicationHelper.safeTranslate(session, "on") + " " + ApplicationHelper.safeTranslate(session, "Achievement") + " " + ApplicationHelper.safeTranslate(session, "log") + " " + ApplicationHelper.safeTranslate(session, "with") + " ID:" + save2ID);
                    session.addSuccessMessage("Comment on Achievement Log with id:" + save2ID + "Saved");
                }
                rs.close();
            } catch (SQLException e) {
                // SQL errors go to the log writer tagged with getServletInfo(); any other failure
                // becomes a session error message. Page rendering continues in both cases.
                ApplicationHelper.logSqlError(dbCon.getLogWriter(), e, session, getServletInfo());
            } catch (Exception e) {
                session.addErrorMessage(e.getMessage());
            }
        }

        String paramID = ApplicationHelper.getSafeParam(request, "ID");
        String userID = "";
        // Without permission 177 the display is limited to the viewer's own records by adding a
        // UserID filter.
        if (!session.hasPermission(177)) {
            userID = session.getUserId() + "";
        }
        String parameterLocationID = ApplicationHelper.getDefaultLocationId(request, session, dbCon);

        // Filter keys are consumed by SqlBuilder.achievementQuery. ID is always added, while the
        // other keys are added only when they have content, so blank values impose no filter.
        Map<String, String> filterFields = new HashMap<>();
        filterFields.put("ID", paramID);
        if (ApplicationHelper.hasContent(userID)) {
            filterFields.put("UserID", userID);
        }
        if (ApplicationHelper.hasContent(parameterLocationID)) {
            filterFields.put("LocationID", parameterLocationID);
        }
        if (ApplicationHelper.hasContent(session.locationIds)) {
            filterFields.put("LocationIDs", session.locationIds);
        }
        // achievementQuery supplies everything after the SELECT keyword.
        query = "SELECT " + SqlBuilder.achievementQuery(filterFields);
        rs = dbCon.executeQuery(query);
        rs.next();
        // The table is built only when the row has an ID; otherwise the page body stays empty.
        if (ApplicationHelper.isPresent(rs.getString("ID"))) {
            ApplicationHelper.appendHtml(htmlBuilder, "<table class=\"table table-condensed table-striped\">" + "<tr><td>" + ApplicationHelper.translate(session, "Log ID") + ": </td>" + "<td>" + rs.getString("ID") + "</td>" + "</tr>" + "<tr>" + "<td>" + session.getUserTypeName() + "-ID:</td>" + "<td>" + rs.getString("UserID") + "</td>" + "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(session, "DateTime Registered") + "</td>" + "<td>" + ApplicationHelper.formatDateTime(session.timeZone, session.getDateFormat(), rs.getString("DateTime")) + "</td>" + "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(session, "Date") + "</td>" + "<td>" + rs.getString("Date") + "</td>" + "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(session, "Achievements") + ": </td>" + "<td><div class=\"messageview\"> " + rs.getString("Achievements") + "</div></td>" + "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(session, "Challenges") + ": </td>" + "<td><div class=\"messageview\"> " + rs.getString("Challenges") + "</div></td>" + "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(session, "Proposed Solutions") + ": </td>" + "<td><div class=\"messageview\">" + rs.getString("ProposedSolutions") + "</div></td>" + "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(session, "Comments") + "</td>" + "<td><div class=\"messageview\"> "
                    + rs.getString("Comments") + "</div></td>" + "</tr>");
            // The comment form is shown under the same permission 178 that the save branch
            // requires.
            if (session.hasPermission(178)) {
                ApplicationHelper.appendHtml(htmlBuilder, "<tr><td>" + ApplicationHelper.translate(session, "Add a Comment") + "</td>" + "<td>" + "<form   method=\"post\" targetcontainer=\"1\" >");
                ApplicationHelper.writeHiddenInputs(htmlBuilder, scriptName, session);
                // The hidden ID and save2 fields route the submitted form into the save branch at
                // the top of this method.
                ApplicationHelper.appendHtml(htmlBuilder, "<input name=\"ID\" type=\"hidden\" value=\"  " + rs.getString("ID") + "\" />" + "<input name=\"save2\" type=\"hidden\" value=\"1\" />");
                // The comment box is limited on the client to 3 rows and 150 characters.
                ApplicationHelper.writeTextareaField(htmlBuilder, session, "Comment", "", ApplicationHelper.translate(session, "Comment"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                ApplicationHelper.appendHtml(htmlBuilder, "     <label> <input class=\"btn btn-primary\"  type=\"submit\" value=\"Submit\" /></label></form></td>    </tr>      \n\t\t   \n");
            }
            ApplicationHelper.appendHtml(htmlBuilder, "</table>");

        }
        rs.close();
        ApplicationHelper.renderPage(request, response, dbCon, session, ApplicationHelper.translate(session, "View Daily Achievements Log's Details"), htmlBuilder, rpMode);
    }

    // This name is also passed to logSqlError as the source label.
    @Override
    public String getServletInfo() {
        return "Achievement_ViewDetails";
    }
}
