package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "User_TodoDone", urlPatterns = {"/User_TodoDone"
    ,
    "/User_TodoDone.jsp"})
public class UserTodoDonePage extends ApplicationServlet
{

    @Override
    @SneakyThrows
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession session)
    {
        QueryResult rs = null;
        ApplicationHelper.checkAccess(request, response, session, db);
        final String currentScript = ApplicationHelper.getScriptName(request);
        String forwardTo = "";
        final StringBuilder bodyBuffer = new StringBuilder();

        final int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        // Modes 1 to 3 do nothing here and render an empty body.
        switch (rpMode)
        {
            case 1:
            case 2:
            case 3:
                break;

            case 4:
            case 5:
                try
                {
                    // The submission is verified before any record is read or changed.
                    ApplicationHelper.verifySubmission(request, db, session);
                    final String recordID = ApplicationHelper.getStringParam(request, "ID");
                    // Confirms the item belongs to this user and is still open. The update below
                    // keys only on ID, so this check is what limits it to the user's open items.
                    final QueryResult todoRs = db.query("SELECT * FROM `todo` where `ID`='" + escapeSqlText(recordID) + "' and `UserID`='" + session.getUserId() + "' and `DateDone` is null limit 1");
                    if (todoRs.next())
                    {

                    }
                    else
                    {
                        throw new ValidationException("Item Not Found or Has been marked as Done");
                    }
                    // The done date is parsed using the session. The comment is truncated to 200
                    // characters, matching the form's maxlength.
                    final String dateTimeDone = ApplicationHelper.getDateTimeParam(request, session, "Date");
                    String commIt = ApplicationHelper.getParamTruncated(request, "Comment", 200);

                    // TimeStamp converts the submitted text into a datetime in SQL. Every quoted
                    // value passes through escapeSqlText.
                    db.execute(
                            "UPDATE `todo` SET `DateDone` = TimeStamp('" + escapeSqlText(dateTimeDone) + "')"
                            + ",`Comment` = '" + escapeSqlText(commIt) + "'" + " WHERE `ID` ='" + escapeSqlText(recordID) + "'  ;");
                    ApplicationHelper.finishTransaction(request, db, session);
                    session.setMessage("A TODO for: " + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimezone(), todoRs.getString("Date")) + "  Marked Done at :" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimezone(), dateTimeDone));
                    todoRs.release();
                }
                catch (Exception error)
                {
                    // database errors are logged, anything else is shown to the user
                    if (error instanceof SQLException)
                    {
                        ApplicationHelper.logError(db.getConnection(), (SQLException) error, session, getServletInfo());
                    }
                    else
                    {
                        session.setError(error.getMessage());
                    }
                }
                // The reply is appended after both success and failure, so whichever session
                // message or error was set is shown.
                ApplicationHelper.appendReply(bodyBuffer, session, null);

                break;
            default:
                // Cancelling needs both ID and can to be non-empty. The delete removes at most one
                // open item belonging to this user.
                if (ApplicationHelper.hasText(ApplicationHelper.getParamValue(request, "ID")) && ApplicationHelper.hasText(ApplicationHelper.getParamValue(request, "can")))
                {
                    final String recordID = ApplicationHelper.getStringParam(request, "ID");
                    db.execute("delete FROM `todo` where `ID`='" + escapeSqlText(recordID) + "' and `UserID`='" + session.getUserId() + "' and `DateDone` is null limit 1");
                    session.setMessage("The Specified TODO Has been canceled");

                    ApplicationHelper.redirect(request, response, "/User_TodoView.jsp");
                    ApplicationHelper.sendResponse(response, bodyBuffer);
                }

                // Loads the open item for the form. If it is missing or already done, the user is
                // sent to the done list with an error.
                if (ApplicationHelper.hasText(ApplicationHelper.getParamValue(request, "ID")))
                {
                    final String recordID = ApplicationHelper.getStringParam(request, "ID");
                    rs = db.query("SELECT * FROM `todo` where `ID`='" + escapeSqlText(recordID) + "' and `UserID`='" + session.getUserId() + "' and `DateDone` is null limit 1");
                    if (!rs.next())
                    {
                        session.setError("Item Not Found or Has been marked as Done");
                        rs.release();

                        ApplicationHelper.redirect(request, response, "/User_TodoViewDone.jsp");
                        ApplicationHelper.sendResponse(response, bodyBuffer);
                    }
                }
                else
                {
                    session.setError("Item Not Found or Has been marked as Done");
                    ApplicationHelper.redirect(request, response, "/User_TodoViewDone.jsp");
                    ApplicationHelper.sendResponse(response, bodyBuffer);
                }

                // The header carries the pair rpMode=5, so the submitted form takes the update
                // branch above.
                ApplicationHelper.appendSectionHeader(bodyBuffer, session, currentScript, new String[]
                        {
                            "rpMode",
                            "5"});

                // Start and end dates use the session's date format and timezone. The task text is
                // HTML-escaped.
                ApplicationHelper.appendText(bodyBuffer, "<table class=\"table table-condensed table-striped\">"
                        + "<tbody>"
                        + "<tr><td>"
                        + ApplicationHelper.caption(session, "Start Date/Time") + "</td><td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimezone(), rs.getString("Date")) + "</td></tr>"
                        + "<tr><td>"
                        + ApplicationHelper.caption(session, "End Date/Time") + "</td><td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimezone(), rs.getString("EndDate")) + "</td></tr>"
                        + "<tr><td>"
                        + ApplicationHelper.caption(session, "Task") + "</td><td>" + ApplicationHelper.escapeHtml(rs.getString("Todo")) + "</td></tr>"
                        + "</tbody>"
                        + "</table>");

                ApplicationHelper.appendText(bodyBuffer, "<hr class=\"clear\" width=\"100%\" />");
                // The read-only ID field carries the record ID back to the update branch.
                ApplicationHelper.appendReadOnlyField(bodyBuffer, session, "ID", rs.getString("ID"), "ID");
                ApplicationHelper.appendDateField(bodyBuffer, session, "Date/Time Done");
                // The 200-character maxlength matches the truncation applied to Comment on submit.
                ApplicationHelper.appendTextarea(bodyBuffer, session, "Comment", "", ApplicationHelper.caption(session, "Comment"), null, true, new String[]
                        {
                            "maxlength", "200",
                            "rows", "3"});
                ApplicationHelper.appendPageFooter(bodyBuffer, session, currentScript);
                rs.release();

                break;
        }
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.caption(session, "Mark A TODO as Done/Comment"), bodyBuffer, rpMode);
    }

    // Doubles backslashes and then single quotes for use inside quoted SQL text. For example, it's
    // becomes it''s and a\b becomes a\\b. A null input stays null, which string concatenation
    // writes as null.
    private static String escapeSqlText(final String value)
    {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo()
    {
        return "Servlet/Page User_TodoDone";
    } // getServletInfo ()

}
