package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_TodoNew", urlPatterns = { "/User_TodoNew",
		"/User_TodoNew.jsp" })
public class TodoNewServlet extends ApplicationServlet {

	/**
	 * {@inheritDoc}
	 * 
	 * @see ApplicationServlet#renderPage(HttpServletRequest,
	 *      HttpServletResponse, DbConnection, UserSession)
	 */
	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnection conn,
			UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, conn);
		ApplicationHelper.checkAccess(request, session, conn, "48", true);

		String scriptName = ApplicationHelper.getScriptName(request);
		String scriptParams = "";

		StringBuilder out = new StringBuilder();
		int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
		switch (rpMode) {
		case 1:
		case 2:
		case 3:
			break;
		case 4:
		case 5:
			try {

				ApplicationHelper.loadRequestState(request, conn, session);
				ApplicationHelper.enforceRecordLimit2(conn, session, "`todo`",
						ApplicationHelper.translate(session, "TODO"));

				// 1) retrieve parameter values
				String dateEstablished = ApplicationHelper.getDateIfPresent(request, session,
						"startDate");
				String endDate = ApplicationHelper.getDateIfPresent(request, session, "stopDate");
				// The 200-character cap matches the textarea's maxlength in the form.
				String todo = ApplicationHelper.getLimitedParam(request, "Todo",200);
		
				// 3) persist updates in DB
				
				conn.update("INSERT INTO `todo` (`ID`,`UserID` ,`Date`,`EndDate` ,`Todo` ,`DateDone` ,`Comment`)"
						+ "VALUES (NULL,'"
						+ session.getUserId() +
						"', '"
						+ dateEstablished
						+ "', '"
						+ endDate
						+ "', '"
						+ ApplicationHelper.escapeSql(todo)
						+ "', NULL , NULL)");
		
				
				// Recorded only if the insert returned without an exception.
				ApplicationHelper.recordSubmission(request, conn, session);

				session.setSuccessMessage("A TODO for: "
						+ ApplicationHelper.formatDate(session.locale, session.getTimezone(),
								dateEstablished) + "  Registered");
			} catch (SQLException e) {
				// SQL errors are logged through closeOutput; any other exception is shown as the
				// session error message.
				ApplicationHelper.closeOutput(conn.getErrorLog(), e, session, getServletInfo());
			} catch (Exception e) {
				session.setErrorMessage(e.getMessage());
			}

			// The footer follows either outcome.
			ApplicationHelper.appendFooter(out, session, null);
			break;
		
		default:
			// Create form for adding a new item
			
			ApplicationHelper.writeRpModeField(out, session, scriptName, new String[] { "rpMode",
					"4" });

			ApplicationHelper.appendEmptyField(out, session);
		
			// The textarea starts empty; it is required, 3 rows high and limited to 200
			// characters.
			ApplicationHelper.appendTextareaInput(out, session, "Todo", "", ApplicationHelper.translate(session, "Task"), null, true, new String[]{"maxlength", "200", "rows", "3"});
			
 
			ApplicationHelper.writeFooter(out, session, scriptName);
			break;
		}

		ApplicationHelper.renderPage(request, response, conn, session,
				ApplicationHelper.translate(session, "Register TODO"), out, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page User_TodoNew";
	}
}
