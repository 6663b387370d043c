package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_TodoViewDone", urlPatterns = { "/User_TodoViewDone",
		"/User_TodoViewDone.jsp" })
public class TodoViewDoneServlet extends ApplicationServlet {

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
			// 1) retrieve parameter values
			String startDate = ApplicationHelper.getStartDate(request, session);
			String stopDate = ApplicationHelper.getStopDate(request, session);
			String startDate2 = ApplicationHelper.getDateOrToday(request, session, "startDate2");
			String stopDate2 = ApplicationHelper.getDateOrToday(request, session, "stopDate2");

			// 3) Compute results

			String filter = "";
			String comment = "";
			String todo = "";
			if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Todo"))) {
				todo = ApplicationHelper.getStringParam(request, "Todo");
			}
			if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Comment"))) {
				comment = ApplicationHelper.getStringParam(request, "Comment");
			}

			// The same QueryParts feeds the select prefix, the limit clause and both
			// page-navigation builders.
			QueryParts qp = ApplicationHelper.createPaging(request, session);
		 
			// Each stop date gets " 23:59:59" appended, so a range ending on some day covers that
			// whole day. The DATE_FORMAT aliases are used only by the XML output; the HTML table
			// formats the raw Date, EndDate and DateDone columns itself.
			String qbase = "SELECT "
					+ qp.getSelectFields()
					+ " `ID`, DATE_FORMAT(`Date`,'%a, %b %d %Y  %r') as `TodoDateTime`,`Date`, DATE_FORMAT(`EndDate`,'%a, %b %d %Y  %r') as `EndDateTime`,`EndDate`, DATE_FORMAT(`DateDone`,'%a, %b %d %Y  %r') as `DoneDateTime`,`DateDone`, `Todo`,`Comment`  FROM `todo`"
					+
					" where  `UserID`='"
					+ session.getUserId()
					+ "' and `DateDone` is  not null"
					+ " and   `Date` BETWEEN '"
					+ startDate
					+ "' and '"
					+ stopDate
					+ " 23:59:59'"
					+ " and    `DateDone` BETWEEN '"
					+ startDate2
					+ "' and '"
					+ stopDate2
					+ " 23:59:59'";
			String q = qbase;

			if (ApplicationHelper.hasText(todo)) {
				// The % on both sides matches the text anywhere in the column, and the input goes
				// through escapeSql first.
				q += " and  `Todo` LIKE '%" + ApplicationHelper.escapeSql(todo) + "%'";
			}

			if (ApplicationHelper.hasText(comment)) {
				q += " and  `Comment` LIKE '%" + ApplicationHelper.escapeSql(comment) + "%'";
			}

			// Newest start date comes first, and the limit clause is appended after ORDER BY so
			// that paging applies to the sorted rows.
			String orderby = " order by   `Date` DESC";
			String query = q + orderby;

			query += " " + qp.limitClause;

			// The query as a whole, limit included, is also passed to the page-navigation helpers
			// below.
			QueryResult resultSet = conn.query(query);

			// render output:
			int rowCount = 0;
			int aggregateType2 = 0;

			if (rpMode == 1) {
				ApplicationHelper.appendRaw(
						out,
						"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
								+ "<thead>" 
								+ "<tr><th st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">"
								+ ApplicationHelper.translate(session, "Start: Date/Time")
								+ "</th>"
								+ "<th class=\"aggdate\" st=\"4\">"
								+ ApplicationHelper.translate(session, "End: Date/Time")
								+ "</th>"
								+ "<th class=\"aggdate\" st=\"4\">"
								+ ApplicationHelper.translate(session, "Done: Date/Time")
								+ "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(session, "Task") + "</th>"
								+ "<th st=\"0\">"
								+ ApplicationHelper.translate(session, "Comment") + "</th>"
								 
								+ "</tr>" + "</thead>" + "<tbody>");
			}
			if (rpMode == 2) {
				// The XML output opens a data element and puts page navigation first; the element
				// is closed after the totals.
				ApplicationHelper.appendRaw(out, "<data>" + ApplicationHelper.pageNavXml(session, conn, qp, query));

			}
			while (resultSet.next()) {
				if (aggregateType2 == 1) {
					aggregateType2 = 0;
				} else {
					aggregateType2 = 1;
				}

				// render row html output:
				rowCount++;
				if (rpMode == 1) {
					ApplicationHelper.appendRaw(
							out,
							"<tr><td>"
									+ resultSet.getString("ID")
									+ "</td>\t\n"
									+ "<td>"
									+ ApplicationHelper.formatDate(session.locale, session.getTimezone(),
											resultSet.getString("Date"))
									+ "</td>\t\n" + "<td>"
									+ ApplicationHelper.formatDate(session.locale, session.getTimezone(),
											resultSet.getString("EndDate"))
									+ "</td>\t\n" + "<td>"
									+ ApplicationHelper.formatDate(session.locale, session.getTimezone(),
											resultSet.getString("DateDone"))
									+ "</td>\t\n" + "<td>"
									+ ApplicationHelper.escapeHtml(resultSet.getString("Todo")) + "</td>\t\t\n"
									+ "<td>" + ApplicationHelper.escapeHtml(resultSet.getString("Comment"))
									+ "</td>" 
									  
									+ "</tr>");
				}
				if (rpMode == 2) {
					ApplicationHelper.appendRaw(out, "<Result" + " SN=\"" + rowCount + "\" "
							+ "ID=\"" + resultSet.getString("ID") + "\" "
							+ "TodoDateTime=\""
							+ resultSet.getString("TodoDateTime") + "\" "
							+ "EndDateTime=\""
							+ resultSet.getString("EndDateTime") + "\" "
							+ "DoneDateTime=\""
							+ resultSet.getString("DoneDateTime") + "\" "
							+ "Todo=\"" + ApplicationHelper.escapeXml(resultSet.getString("Todo")) + "\" "
							+ "Comment=\"" + ApplicationHelper.escapeXml(resultSet.getString("Comment"))
							+ "\" " 							 
							+ " \t\t\t\t/>\t");
				}

			}
			// Closed after the last row has been rendered, before the footers are built.
			resultSet.close();

			// render @ table footer:
			if (rpMode == 1) {
				ApplicationHelper.appendRaw(out, "</tbody></table></div>");

				// Page navigation is built from the same query that produced the rows.
				ApplicationHelper.appendRaw(out, ApplicationHelper.pageNavHtml(session, conn, qp, query));

				ApplicationHelper.appendRaw(out,
						ApplicationHelper.buildTotalsHeader(session, qp,
								ApplicationHelper.translate(session, "Total") + " "+ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber(rowCount)));

			}
			if (rpMode == 2) {
				// Writes the row count as a Totals element and closes the data element.
				ApplicationHelper.appendRaw(out, "<Totals   " + "Name=\"Total Records\" "
						+ "Value=\"" + ApplicationHelper.formatNumber(rowCount) + "\"/>"
						+ "</data>");
			}
			break;
		case 4:
		case 5:
			break;
		default:

			// The search form has no extra parameters; its field names match the ones read by the
			// listing branch.
			ApplicationHelper.appendRpForm(out, session, scriptName, new String[] {});

			ApplicationHelper.appendDateLabel(out, session, "Todo Date");
			ApplicationHelper.writeTextField(out, session, "Todo", ApplicationHelper.hasValue(ApplicationHelper.getParam(request,
					"Todo")) ? ApplicationHelper.getStringParam(request, "Todo") : "",
								ApplicationHelper.translate(session, "Todo"));
			
			// The done-date range uses the startDate2/stopDate2 names that getDateOrToday reads,
			// with empty defaults.
			ApplicationHelper.appendDateRange(out, session, "Done Date",
					"startDate2", "", "stopDate2", "", "");
			// Refills the Comment filter with the value already submitted, if there is one.
			ApplicationHelper.writeTextField(out, session, "Comment", ApplicationHelper.hasValue(ApplicationHelper.getParam(request,
					"Comment")) ? ApplicationHelper.getStringParam(request, "Comment") : "",
								ApplicationHelper.translate(session, "Comment")
							);

			ApplicationHelper.writeFooterNoParams(out, session, scriptName);
			break;
		}

		// Every branch ends here with the same title, so the renderer chooses the final layout
		// from rpMode.
		ApplicationHelper.renderPage(request, response, conn, session,
				ApplicationHelper.translate(session, "View Done Todos"), out, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page User_TodoViewDone";
	}
}
