package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_TodoPPone", urlPatterns = { "/User_TodoPPone",
		"/User_TodoPPone.jsp" })
public class TodoEditServlet extends ApplicationServlet {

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
		// Both access checks run before any parameter is read or any query runs; the second one
		// passes the code "48" and the flag true.
		ApplicationHelper.checkAccess(request, response, session, conn);
		ApplicationHelper.checkAccess(request, session, conn, "48", true);

		String scriptName = ApplicationHelper.getScriptName(request);
		String scriptParams = "";

		StringBuilder out = new StringBuilder();
		// Any value other than 1 to 5 reaches the default branch, which builds the edit form.
		int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
		switch (rpMode) {
		case 1:
		case 2:
		case 3:
			break;
		case 4:
		case 5:
			try {

				// Request state is loaded before the form values are read.
				ApplicationHelper.loadRequestState(request, conn, session);

				String id = ApplicationHelper.getStringParam(request, "ID");

				{
					// double check with user id
					QueryResult sel = conn
							.query("SELECT * FROM `todo` where `ID`=?"
									+ " and `UserID`='"
									+ session.getUserId()
									+ "' and `DateDone` is null limit 1", id);
					boolean found = sel.next();
					sel.close();
					if (!found) {
						throw new ValidationException(
								"Item Not Found or Has been marked as Done");
					}
				}

				// 1) retrieve parameter values
				String dateEstablished = ApplicationHelper.getDateIfPresent(request, session,
						"startDate");
				String endDate = ApplicationHelper.getDateIfPresent(request, session, "stopDate");
				// Caps the task text at 200 characters, the same maxlength that the form's
				// textarea sets.
				String todo = ApplicationHelper.getLimitedParam(request, "Todo",200);
		
				// 3) persist updates in DB
				conn.executeUpdate("UPDATE `todo` SET "
											+ " `Date` = ?,"+ " `EndDate` = ? ,"+ " `Todo`=?"+ " WHERE `ID` =?  ;",
									dateEstablished, endDate, todo, id);
				
				// Runs only after the update has returned without an exception.
				ApplicationHelper.recordSubmission(request, conn, session);

				session.setSuccessMessage("Specified TODO for: "
						+ ApplicationHelper.formatDate(session.locale, session.getTimezone(),
								dateEstablished) + "  Saved ");
			} catch (SQLException e) {
				// SQL errors go to the connection's error log through closeOutput; any other
				// exception becomes the session error message.
				ApplicationHelper.closeOutput(conn.getErrorLog(), e, session, getServletInfo());
			} catch (Exception e) {
				session.setErrorMessage(e.getMessage());
			}

			// The footer is appended whether the save succeeded or failed.
			ApplicationHelper.appendFooter(out, session, null);
			break;

		default:
			// Create form for editing an existing item

			// Initial values:
			QueryResult resultSet = null;
			// Without an ID parameter no query runs and resultSet stays null, which the next check
			// treats the same as a missing row.
			if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ID"))) {
				String id = ApplicationHelper.getStringParam(request, "ID");
				resultSet = conn
						.query("SELECT * FROM `todo` where `ID`=?"
								+ " and `UserID`='"
								+ session.getUserId()
								+ "' and `DateDone` is null limit 1", id);
			}
			if (resultSet == null || !resultSet.next()) {
				session.setErrorMessage("Item Not Found or Has been marked as Done");
				ApplicationHelper.forwardTo(request, response, "/User_TodoViewDone.jsp");
				ApplicationHelper.sendResponse(response, out);
			}

			// The hidden rpMode of 5 sends the submitted form into the update branch.
			ApplicationHelper.writeRpModeField(out, session, scriptName, new String[] { "rpMode",
					"5" });

			// Carries the item ID into the update request, where it is checked again against the
			// user.
			ApplicationHelper.appendField(out, session, "ID", resultSet.getString("ID"), "ID");
 
			// Prefills the start and end dates using date-only formatting of the stored Date and
			// EndDate columns.
			ApplicationHelper.appendField(out, session, ApplicationHelper.formatDateOnly(session.locale,
					resultSet.getString("Date")), ApplicationHelper.formatDateOnly(session.locale,
					resultSet.getString("EndDate"))
			
			);

			
			ApplicationHelper.appendTextareaInput(out, session, "Todo", resultSet.getString("Todo"), ApplicationHelper.translate(session, "Task"), null, true, new String[]{"maxlength", "200", "rows", "3"});
					
			ApplicationHelper.writeFooter(out, session, scriptName);
			// Closed only after every column of the row has been read into the form.
			resultSet.close();
			break;
		}

		ApplicationHelper.renderPage(request, response, conn, session,
				ApplicationHelper.translate(session, "Edit Specified TODO"), out, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page User_TodoPPone";
	}
}
