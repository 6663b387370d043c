package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@WebServlet(name = "User_TodoView", urlPatterns = { "/User_TodoView",
		"/User_TodoView.jsp" })
public class TodoViewServlet2 extends ApplicationServlet {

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
			// The array is created and filled only in rpMode 3, the only mode that reads it.
			JSONArray data = null;

			// 1) retrieve parameter values
			String startDate = ApplicationHelper.getStartDate(request, session);
			String stopDate = ApplicationHelper.getStopDate(request, session);

			// 3) Compute results

			String filter = "";
			String todo = "";
			if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Todo"))) {
				todo = ApplicationHelper.getStringParam(request, "Todo");
			}

			// Supplies the select-list prefix, the limit clause and the page navigation for this
			// query.
			QueryParts qp = ApplicationHelper.createPaging(request, session);
		
			// The DATE_FORMAT aliases feed only the XML output; the table and the JSON read the
			// raw Date and EndDate.
			String qbase = "SELECT "
					+ qp.getSelectFields()
					+ " `ID`, DATE_FORMAT(`Date`,'%I:%i %p %a, %b %d %Y') as `DateTime`,`Date`,"
					+ "DATE_FORMAT(`EndDate`,'%I:%i %p %a, %b %d %Y') as `EndDateTime`,`EndDate`,"
					+ " `Todo` FROM `todo` where  `UserID`='"
					+ session.getUserId() + "' and `DateDone` is null ";
			
			// the JSON calendar feed also matches items whose end date lies in the range
			String qBetween = 
					rpMode == 3 
					?	
					
					" and   (         (`Date` >= '" + startDate + "' and   `Date` <= '"
					+ stopDate + " 23:59:59')"
					+ "    or (`EndDate` >= '" + startDate + "' and   `EndDate` <= '"
					+ stopDate + " 23:59:59')" + ")"
					:
					"and   `Date` BETWEEN '" + startDate + "' and '"
					+ stopDate + " 23:59:59'";

			// Example: an item starting before startDate but ending inside the range appears in
			// the rpMode 3 feed, yet not in the table or XML, which test Date alone. Both forms
			// extend the stop date to 23:59:59.
			String q = qbase + qBetween;

			if (ApplicationHelper.hasText(todo)) {
				q += " and  `Todo` LIKE '%" + ApplicationHelper.escapeSql(todo) + "%'";
			}

			String orderby = " order by   `Date` DESC";
			String query = q + orderby;

 

			// The limit follows ORDER BY, so each page holds consecutive rows of the newest-first
			// order.
			query += " " + qp.limitClause;

			QueryResult resultSet = conn.query(query);

			// render output:
			int rowCount = 0;
			int aggregateType2 = 0;

			if (rpMode == 1) {
				ApplicationHelper.appendRaw(out, "<div  class=\"scrolldiv table-responsive\">"
						+ "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
						+ "<thead>" 
						+ "<tr><th st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">"
						+ ApplicationHelper.translate(session, "Start Date/Time") + "</th>"
						+ "<th class=\"aggdate\" st=\"4\">"
						+ ApplicationHelper.translate(session, "End: Date/Time") + "</th>"
						+ "<th st=\"0\">" + ApplicationHelper.translate(session, "Task") + "</th>"
						 
						+ "</tr>" 
						+ "</thead>" 
						+ "<tbody>");
			}
			if (rpMode == 2) {
				ApplicationHelper.appendRaw(out, "<data>");
			}
			if (rpMode == 3) {
				 data = new JSONArray();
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
					// The ID cell holds the ID and three links keyed by it: mark done on
					// User_TodoDone.jsp, edit on User_TodoPPone.jsp, and cancel on
					// User_TodoDone.jsp with can=true.
					ApplicationHelper.appendRaw(out,"<tr><td>"+ resultSet.getString("ID")+
							"<a href=\"User_TodoDone.jsp?_durl=1&ID="+resultSet.getString("ID")+"\" "+
							" title=\"" + ApplicationHelper.translate(session, "Mark as Done")+" "+ApplicationHelper.translate(session, "Todo") + " with ID:"+resultSet.getString("ID")+"\">"+
							"<img class=\"taskicon\" src=\"res/img/tick.gif\" alt=\"Done\" /></a>"+"</a>"+

							"<a href=\"User_TodoPPone.jsp?_durl=1&ID="+resultSet.getString("ID")+"\" "+
							" title=\"" + ApplicationHelper.translate(session, "Edit")+" "+ApplicationHelper.translate(session, "Todo") + " with ID:"+resultSet.getString("ID")+"\">"+
							"<i class=\"taskicon fa fa-pencil\"/>"+"</a>"+

							"<a href=\"User_TodoDone.jsp?_durl=1&ID="+resultSet.getString("ID")+"&can=true\""+
							" title=\"" + ApplicationHelper.translate(session, "Cancel")+" "+ApplicationHelper.translate(session, "Todo") + " with ID:"+resultSet.getString("ID")+"\">"+
							"<i class=\"taskicon red fa fa-times\"/>"+"</a>"+


							"</td>" 
							+ "<td>"
							+ ApplicationHelper.formatDate(session.locale, session.getTimezone(), resultSet
									.getString("Date"))
							+ "</td>"
							+ "<td>"
							+ ApplicationHelper.formatDate(session.locale, session.getTimezone(), resultSet
									.getString("EndDate"))
							+ "</td>" 
							+ "<td>"
							+ ApplicationHelper.escapeHtml(resultSet.getString("Todo")) + "</td>" 
							 
							+ "</tr>");
				}
				if (rpMode == 2) {
					ApplicationHelper.appendRaw(out, "<Result"+  " SN=\""
							 + rowCount
							+ "\" " + "ID=\"" 
							+ resultSet.getString("ID")
							+ "\" " + "DateTime=\"" 
							+ resultSet.getString("DateTime")
							+ "\" " + "EndDateTime=\"" 
							+ resultSet.getString("EndDateTime")
							+ "\" " + "Todo=\"" 
							+ ApplicationHelper.escapeXml(resultSet.getString("Todo"))
							+ "\" "
							 
							+ " \t\t\t\t/>\t");
				}
				if (rpMode == 3) {

					// Each event has id, title, start, end, an empty url and allDay false. start
					// and end are date-only strings formatted with the session locale.
					JSONObject o = new JSONObject();
					o.put("id", resultSet.getString("ID"));
					o.put("title", resultSet.getString("Todo"));  
					o.put("start", ApplicationHelper.formatDateOnly(session.locale,
							resultSet.getString("Date")));
					o.put("end", ApplicationHelper.formatDateOnly(session.locale,
							resultSet.getString("EndDate")));
					o.put("url", "");
					o.put("allDay", false); 

					data.add(o);

				}
			}
			// Closed after the loop, before the footers that run their own navigation queries.
			resultSet.close();

			// render @ table footer:
			if (rpMode == 1) {
				ApplicationHelper.appendRaw(out, "</tbody></table></div>");

				// Page navigation uses the same full query, limit included.
				ApplicationHelper.appendRaw(out, ApplicationHelper.pageNavHtml(session, conn, qp, query));

				ApplicationHelper.appendRaw(out, ApplicationHelper.buildTotalsHeader(session, qp,
						ApplicationHelper.translate(session, "Total") + " "+ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber(rowCount)));

			}
			// render @ xml footer:
			if (rpMode == 2) {
				// Writes the row count as a Totals element and closes the data element opened
				// before the loop.
				ApplicationHelper.appendRaw(out, "<Totals   " + "Name=\"Total Todo(s)\" " + "Value=\""
						+ ApplicationHelper.formatNumber(rowCount) + "\"/>';\n" + " \t\t\n" +

						" \t\t\t \n" +

						"     </data>");
			}
			if (rpMode == 3) {


				// In rpMode 3 the JSON array is the whole body; no table or XML wrapper is
				// written.
				ApplicationHelper.appendJsonArray(out,  data);

			}
			
			break;
		case 4:
		case 5:
			break;
		default:
			ApplicationHelper.appendRpForm(out, session, scriptName, new String[] {  });
			ApplicationHelper.appendClearFields(out, session);
			ApplicationHelper.writeTextField(out, session, "Todo", ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Todo")) ? ApplicationHelper.getStringParam(request, "Todo")  
					: "",						 
								ApplicationHelper.translate(session, "Todo")				);
			ApplicationHelper.writeFooterNoParams(out, session, scriptName);
			break;
		}
		
		ApplicationHelper.renderPage(request, response, conn, session, 
				ApplicationHelper.translate(session, "View ToDo List"), out, rpMode);
		 
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page User_TodoView";
	}
}
