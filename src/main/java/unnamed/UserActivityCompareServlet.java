/*
 * Serves a page that compares how many activity-log events each chosen user produced in each time
 * period. With no report mode it renders the form: a user picker, filters, an aggregation select
 * and a chart-drawing script. With modes 1–3 it builds a table from the request. The table's first
 * row holds user names, the first column holds period labels, and each cell holds one count query
 * result, which the chart script then plots as a line chart.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the servlet path and the .jsp-style path map to this same servlet.
 */
@WebServlet(name = "Admin_UserActivityCompare", urlPatterns = { "/Admin_UserActivityCompare", "/Admin_UserActivityCompare.jsp" })
public class UserActivityCompareServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
			UserSession session) {
		StringBuilder builder;
		// Both access checks run before any output or query, so a refused request never reaches
		// the report logic.
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkAccess(request, session, db, "75", true);

		String prefix = ApplicationHelper.getScriptName(request);
		builder = new StringBuilder();

		QueryResult rows;
		String query;
		// Selects the branch: modes 1–3 compute the comparison table, modes 4–5 add nothing, and
		// any other value renders the form and the chart script.
		int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
		switch (rpMode) {
		case 1:
		case 2:
		case 3:
			// "UserID" and, below, "Grouping" are the field names the form branch creates, so the
			// form's submission feeds this branch.
			String userIds = ApplicationHelper.normalizeList(ApplicationHelper.getParameter(request, "UserID"), ',');
			String startDate = ApplicationHelper.getStartDate(request, session);
			String stopDate = ApplicationHelper.getStopDate(request, session);

			//pick today
			if (ApplicationHelper.isBlank(startDate)) {
				// A blank start or stop date falls back to today, so a request with no dates
				// reports just the current day.
				startDate = ApplicationHelper.getToday();
			}
			if (ApplicationHelper.isBlank(stopDate)) {
				stopDate = ApplicationHelper.getToday();
			}
			// Without any user IDs nothing is appended, and the page renders with an empty body.
			if (ApplicationHelper.hasValue(userIds)) {
				String start = startDate;
				String stop = stopDate;
				String grouping = ApplicationHelper.getParameter(request, "Grouping");
				// A missing Grouping is passed to DateUtils as "0".
				if (ApplicationHelper.isBlank(grouping)) {
					grouping = "0";
				}
				// The three arrays are parallel: labels[p] names the period from starts[p] to
				// ends[p].
				DateUtils dates = new DateUtils(start, stop, grouping, db);
				String[] labels = dates.getLabels();
				String[] starts = dates.getStartTimes();
				String[] ends = dates.getEndTimes();
				dates.calculate();
				String[][] data = null;
				// Quoted form reused in both user queries, so each ID is compared as a string
				// literal.
				String userIdValues = quoteList(userIds);
				// The user count sizes the table: 3 users over 7 periods gives an 8×4 array, with
				// row 0 for names and column 0 for labels.
				QueryResult countResult = db
						.query(" select count(`UID`) as `Data` from `users` where `UID` in (" + userIdValues + ")");
				countResult.next();
				int userCount = countResult.getInt("Data");
				int periodCount = ApplicationHelper.countItems(labels);
				data = new String[periodCount + 1][userCount + 1];
				String[] userIdList = new String[userCount];
				countResult.close();
				data[0][0] = "Dates";

				// #1 column Users
				Map map = new HashMap();
				if (ApplicationHelper.hasValue(userIds)) {
					map.put("UIDs", userIds);
				}
				// Each returned row fills the next column, so this query must return no more users
				// than the count above. Its row order sets the column order that userIdList
				// records.
				query = " select `UID`, concat(`FirstName`,' ',`LastName`) as `Name`,"
						+ SqlBuilder.userNamesQuery(map) + " and `UID` in (" + userIdValues + ")";

				rows = db.query(query);
				int rowIndex = -1;
				while (rows.next()) {
					rowIndex++;
					userIdList[rowIndex] = rows.getString("UID");
					data[0][rowIndex + 1] = rows.getString("Name");
				}
				rows.close();

				// Runs one count query for each period and user pair, so 7 periods and 3 users
				// cost 21 queries.
				for (int p = 0; p < periodCount; p++) {
					data[p + 1][0] = labels[p];
					//data reference for each user
					for (int u = 0; u < userCount; u++) {
						String userId = userIdList[u];
						// Each user's count covers the period's start and end timestamps, both
						// inclusive under BETWEEN.
						String where = " and `UserID`='" + userId + "' and `DateTime` BETWEEN '" + starts[p] + "'"
								+ " and '" + ends[p] + "'";
						rows = db.query(" select count( * ) AS `Events` FROM `act_log` where 1 >0 " + where);
						rows.next();
						// The integer `* 1 / 1` leaves the count unchanged; the cell stores it as
						// text.
						data[p + 1][u + 1] = ((rows.getInt("Events") * 1 / 1) + "");
						rows.close();
					}
				}
				rows.close();
				// The finished array is turned into an HTML table and appended through the
				// warning-message helper.
				ApplicationHelper.appendWarningMessage(builder, ApplicationHelper.tableToHtml(data));
			}
			break;
		case 4:
		case 5:

			break;
		default:

			// Registers pU.ps.<prefix>.drawchart, defined further down, as the callback to run
			// once chart data is present.
			ApplicationHelper.appendChartSetup(builder, session, prefix, new String[] { "callback",
					"pU.ps." + prefix + ".drawchart" });
			ApplicationHelper.appendUserPicker(builder, session, "userpicker", "UserID", "",
					ApplicationHelper.localize(session, session.getUserLabel()) + "(s)", false, new String[0]);
			ApplicationHelper.appendFilters(builder, session);
			// The select id prefix + "Grouping" and the name "Grouping" are what the data branch
			// reads back.
			ApplicationHelper.appendSelectBox(builder, session, ApplicationHelper.localize(session, "Aggregate By"),
					"<select class=\"form-control\" name=\"Grouping\" id=\"" + prefix + "Grouping\">"
							+ ApplicationHelper.getCurrencyOption(session) + "</select>");
			ApplicationHelper.appendChartTargets(builder, session, prefix);
			// drawchart plots the first table in the data target. Its width is 96% of the
			// enclosing .mdicell-body (or .content when pU.isbhtml), with a floor of 700 and a
			// fixed height of 500. For example, a 1000px cell gives 960, and a 600px cell gives
			// 576, which is raised to 700.
			ApplicationHelper
					.appendScript(
							builder,
							new StringBuilder()
									.append("                  <script> \t\t\t\t   pU.ps.")
									.append(prefix)
									.append(".drawchart=function()\n")
									.append("\t{\t\t\t\n")
									.append("\t//alert('Draw chart caled');\n")
									.append("\t//return;\n")
									.append("\tvar titleY='Total Events';\n")
									.append("\t\n")
									.append("var par=$('#")
									.append(prefix)
									.append("charttarget');\n")
									.append("var ctable=$('#")
									.append(prefix)
									.append("datatarget');\n")
									.append("ctable.prepend('                      <h3 class=\"name underline\">")
									.append(ApplicationHelper.localize(session, "Chart Table"))
									.append("</h3>  ');\n")
									.append("var ccc='.mdicell-body';")
									.append("if(pU.isbhtml) ccc='.content';")
									.append("var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;")
									.append(" if(w<700) w=700;")
									.append("var h=500;")
									.append("  drawLineChart(\n")
									.append("\t\t\t\t$('table',$('#")
									.append(prefix)
									.append("datatarget')).eq(0)\n")
									.append("\t\t\t\t,par.attr('id')\n")
									.append("\t\t\t\t,w\n")
									.append("\t\t\t\t,h\n")
									.append("\t\t\t\n")
									.append("\t\t\t\t,titleY\n")
									.append("\t\t\t\t,'Date'\n")
									.append("\t\t\t\t,UserPreferences['UserLabel']+' Actvity  Comparison'\n")
									.append("\t\t\t\t\n")
									.append("\t\t\t\t);\n")
									.append("\t\t}\n")
									.append("</script>  \n").toString());
			break;
		}
		// Every mode ends here, with the rpMode passed along and the title built from the user
		// label plus "s Activity Comparison".
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localize(session,
				session.getUserLabel() + "s Activity Comparison"), builder, rpMode);
	}

	// Turns a comma list into quoted SQL literals, trimming each item and dropping empty ones: "5,
	// 9,,x'y" becomes '5','9','x\'y'. If every item is blank, it returns an empty string.
	private static String quoteList(String list) {
		StringBuilder quoted = new StringBuilder();
		for (String item : list.split(",")) {
			String value = item.trim();
			if (value.isEmpty()) {
				continue;
			}
			if (quoted.length() > 0) {
				quoted.append(',');
			}
			// Backslashes are doubled before quotes are escaped. Done the other way round, the
			// backslash added in front of a quote would itself be doubled, leaving the quote
			// unescaped.
			quoted.append('\'').append(value.replace("\\", "\\\\").replace("'", "\\'")).append('\'');
		}
		return quoted.toString();
	}

	/**
	 * @return <tt>String</tt> information about this servlet
	 * @see javax.servlet.Servlet#getServletInfo()
	 */
	@Override
	public String getServletInfo() {
		return "Servlet/Page Admin_UserActivityCompare";
	}
}
