/*
 * Records one daily achievement entry for the signed-in user. renderPage checks access and
 * privilege "176", then branches on rpMode. With no recognised mode it writes an entry form that
 * posts back with rpMode 4. Mode 4 or 5 validates the posted fields, inserts a row into
 * `achievements` tagged with the session's user and location, and logs the new ID. Every branch
 * ends by handing the content buffer, page title and mode to ApplicationHelper.renderPage, and
 * modes 1 to 3 add no content of their own.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Register Achievement
 */
@WebServlet(name = "Achievement_Reg", urlPatterns = {"/Achievement_Reg", "/Achievement_Reg.jsp"})
public class AchievementRegServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Both checks run before any request parameter is read, so an unauthorised request never
        // reaches the insert below.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPrivilege(request, session, db, "176", true);
        String formAction = ApplicationHelper.getScriptName(request), statusMsg = "";
        StringBuilder contentBuffer = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        // Modes 4 and 5 save, modes 1 to 3 leave the buffer empty, and every other value falls to
        // the default branch that draws the blank form.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // The session is opened before the record limit check and the insert;
                    // finishDbSession is reached only after a successful insert, so any thrown
                    // exception skips it.
                    ApplicationHelper.initDbSession(request, db, session);
                    // The limit check runs before the fields are even read, so it applies whether
                    // or not validation later fails.
                    ApplicationHelper.enforceRecordLimit2(db, session, "`achievements`", ApplicationHelper.translate(session, "Achievement Log"));
                    String date = ApplicationHelper.getDateParam(request, session, "Date");
                    String achievements = ApplicationHelper.getMultilineParam(request, "Achievements");
                    String challenges = ApplicationHelper.getMultilineParam(request, "Challenges");
                    String proposedSolutions = ApplicationHelper.getMultilineParam(request, "ProposedSolutions");
                    // Only Date and Achievements are required, which matches the required flags on
                    // the form fields below (true for those two, false for Challenges and
                    // ProposedSolutions).
                    if (ApplicationHelper.isBlank(date)) {
                        throw new ValidationException("No Date Specified ");
                    }
                    if (ApplicationHelper.isBlank(achievements)) {
                        throw new ValidationException("No Achievements Specified ");
                    }
                    // Stays 0 unless the driver returns a generated key, and 0 is treated as a
                    // failed save further down.
                    int loggedId = 0;
                    // `ID` is set to NULL so the database assigns it, `DateTime` is taken from the
                    // server's UTC clock, and RETURN_GENERATED_KEYS is what lets getGeneratedKeys
                    // report the new ID.
                    PreparedStatement ps = db.getConnection().prepareStatement("INSERT INTO `achievements` set `ID`=NULL, "
                            + "`UserID`=?, `LocationID`=?, "
                            + "`Date`=?"
                            + ", `DateTime`=UTC_TIMESTAMP()"
                            + ", `Achievements`=?"
                            + ", `Challenges`=?"
                            + ", `ProposedSolutions`=?"
                            + "", Statement.RETURN_GENERATED_KEYS);
                    try {
                        ps.setObject(1, session.getUserId());
                        ps.setObject(2, session.getLocationId());
                        ps.setString(3, date);
                        ps.setString(4, achievements);
                        ps.setString(5, challenges);
                        ps.setString(6, proposedSolutions);
                        ps.executeUpdate();
                        ResultSet keys = ps.getGeneratedKeys();
                        // Nested finally blocks close the key result set and then the statement,
                        // even when executeUpdate or getInt throws.
                        try {
                            if (keys.next()) {
                                loggedId = keys.getInt(1);
                            }
                        } finally {
                            keys.close();
                        }
                    } finally {
                        ps.close();
                    }

                    if (loggedId == 0) {
                        // This ValidationException, like the two above, is caught by the generic
                        // handler below, and its message becomes the session error.
                        throw new ValidationException("Could Not Save Record");
                    }
                    ApplicationHelper.finishDbSession(request, db, session);
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translatePhrase(session, "Registered") + " " + ApplicationHelper.translatePhrase(session, "Achievement") + " " + ApplicationHelper.translatePhrase(session, "Log") + " " + ApplicationHelper.translatePhrase(session, "with") + " ID:" + loggedId);
                    session.setNotice("Achievement Log with ID:" + loggedId + "Registered");
                } catch (SQLException sqx) {
                    // SQL failures go to handleSqlError with this servlet's info string
                    // "Achievement_Reg" as context; all other exceptions only set the session
                    // error.
                    ApplicationHelper.handleSqlError(db.getConnection(), sqx, session, getServletInfo());
                } catch (Exception ex) {
                    session.setError(ex.getMessage());
                }
                // Runs after both catch blocks, so the reply is appended whether the save
                // succeeded or failed.
                ApplicationHelper.appendReply(contentBuffer, session, null);
                break;

            default:
                // The hidden rpMode of 4 makes a submit of this form land in the save branch
                // above.
                ApplicationHelper.writeFormHeader(contentBuffer, session, formAction, new String[]{"rpMode", "4"});
                ApplicationHelper.writeDateInput(contentBuffer, session, "Date", "-1", "", "Date", true);
                ApplicationHelper.writeTextareaField(contentBuffer, session, "Achievements", "", ApplicationHelper.translate(session, "Achievements"), "htmleditable", true, new String[]{"rows", "3"});
                ApplicationHelper.writeTextareaField(contentBuffer, session, "Challenges", "", ApplicationHelper.translate(session, "Challenges"), "htmleditable", false, new String[]{"rows", "3"});
                ApplicationHelper.writeTextareaField(contentBuffer, session, "ProposedSolutions", "", ApplicationHelper.translate(session, "Proposed Solutions"), "htmleditable", false, new String[]{"rows", "3"});
                ApplicationHelper.writeFormClose(contentBuffer, session, formAction);
                break;

        }
        // Called for every mode, including 1 to 3 where the buffer is still empty.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Register Daily Achievements"), contentBuffer, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Achievement_Reg";
    }

}
