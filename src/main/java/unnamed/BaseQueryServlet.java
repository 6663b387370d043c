package unnamed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Query builder over one data source: the subclass gives the base select (buildSelectSql) and
 * the columns it offers (getColumns); the user picks columns, filters and the order, runs the
 * query and may save it as a custom query (table customquery, run again with qid0=ID).
 *
 * The page step, the select and the column list are each reachable under the names the
 * subclasses override; each name hands on to the next, so a subclass overriding one of them (and
 * calling super) reaches the shared page. The int argument of the page step is the data source
 * number (customquery.DS), then the page URL, the title, and two values passed through; the last
 * one is handed to the select and the column list.
 *
 * With action=6 the page only leaves the request attributes "CoreSQL" (the query with the chosen
 * columns and filters) and "Fields" (the chosen columns), for callers that include the page.
 */
public class BaseQueryServlet extends ApplicationServlet {

	private static final String[] OPERATORS = {"=", "!=", ">", ">=", "<", "<=", "like"};

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession user) {
		ApplicationHelper.checkAccess(request, response, user, dbc);
		int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
		StringBuilder out = new StringBuilder();
		String title = renderPage(request, response, out, dbc, user, rpMode, getServletName(), "",
				ApplicationHelper.getScriptName(request), "");
		ApplicationHelper.renderPage(request, response, dbc, user, title == null ? "" : title, out, rpMode);
	}

	// ---- page step ----

	public String renderPage(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1, String p2) {
		return renderForm(request, response, out, db, user, ds, page, title, p1, p2);
	}

	public String renderForm(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1, String p2) {
		return renderView(request, response, out, db, user, ds, page, title, p1, p2);
	}

	public String renderView(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1, String p2) {
		return renderStockView(request, response, out, db, user, ds, page, title, p1, p2);
	}

	public String renderStockView(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1, String p2) {
		return renderReport(request, response, out, db, user, ds, page, title, p1, p2);
	}

	public String renderReport(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1, String p2) {
		return renderQueryPage(request, response, out, db, user, ds, page, title, p1, p2);
	}

	public String renderQueryPage(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1, String p2) {
		if (overridesShortQueryPage()) {
			return renderQueryPage(request, response, out, db, user, ds, page, title, p1);
		}
		return renderQuery(request, response, out, db, user, ds, page, title, p1, p2);
	}

	/** The page step with one value less to pass through, as some subclasses declare it. */
	public String renderQueryPage(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1) {
		return renderQuery(request, response, out, db, user, ds, page, title, p1, "");
	}

	private boolean overridesShortQueryPage() {
		try {
			return getClass().getMethod("renderQueryPage", HttpServletRequest.class, HttpServletResponse.class, StringBuilder.class,
					DbConnection.class, UserSession.class, int.class, String.class, String.class, String.class)
					.getDeclaringClass() != BaseQueryServlet.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	public String renderQuery(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1, String p2) {
		return render(request, response, out, db, user, ds, page, title, p1, p2);
	}

	public String render(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1, String p2) {
		return queryRecords(request, response, out, db, user, ds, page, title, p1, p2);
	}

	public String queryRecords(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1, String p2) {
		return handleView(request, response, out, db, user, ds, page, title, p1, p2);
	}

	public String handleView(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1, String p2) {
		return buildView(request, response, out, db, user, ds, page, title, p1, p2);
	}

	public String buildView(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1, String p2) {
		return buildQueryPage(request, response, out, db, user, ds, page, title, p1, p2);
	}

	public String buildQueryPage(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1, String p2) {
		return buildPage(request, response, out, db, user, ds, page, title, p1, p2);
	}

	public String buildPage(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1, String p2) {
		return composeQuery(request, response, out, db, user, ds, page, title, p1, p2);
	}

	// ---- base select ----

	public String buildSelectSql(HttpServletRequest request, StringBuilder out, DbConnection db, UserSession user, String arg) {
		return buildSelectQuery(request, out, db, user, arg);
	}

	public String buildSelectQuery(HttpServletRequest request, StringBuilder out, DbConnection db, UserSession user, String arg) {
		return buildQuerySql(request, out, db, user, arg);
	}

	public String buildQuerySql(HttpServletRequest request, StringBuilder out, DbConnection db, UserSession user, String arg) {
		return buildQuery(request, out, db, user, arg);
	}

	public String buildQuery(HttpServletRequest request, StringBuilder out, DbConnection db, UserSession user, String arg) {
		return buildSqlQuery(request, out, db, user, arg);
	}

	public String buildSqlQuery(HttpServletRequest request, StringBuilder out, DbConnection db, UserSession user, String arg) {
		return buildStockQuery(request, out, db, user, arg);
	}

	public String buildStockQuery(HttpServletRequest request, StringBuilder out, DbConnection db, UserSession user, String arg) {
		return buildFilter(request, out, db, user, arg);
	}

	/** The data source's select; a page without one has nothing to query. */
	public String buildFilter(HttpServletRequest request, StringBuilder out, DbConnection db, UserSession user, String arg) {
		return "";
	}

	// ---- columns ----

	public List<ColumnDef> getColumns(DbConnection db, UserSession user, String arg) { return defineColumns(db, user, arg); }
	public List<ColumnDef> defineColumns(DbConnection db, UserSession user, String arg) { return buildColumns(db, user, arg); }
	public List<ColumnDef> buildColumns(DbConnection db, UserSession user, String arg) { return listQueryColumns(db, user, arg); }
	public List<ColumnDef> listQueryColumns(DbConnection db, UserSession user, String arg) { return listFields(db, user, arg); }
	public List<ColumnDef> listFields(DbConnection db, UserSession user, String arg) { return listColumns(db, user, arg); }
	public List<ColumnDef> listColumns(DbConnection db, UserSession user, String arg) { return getTableColumns(db, user, arg); }
	public List<ColumnDef> getTableColumns(DbConnection db, UserSession user, String arg) { return getColumnDefs(db, user, arg); }
	public List<ColumnDef> getColumnDefs(DbConnection db, UserSession user, String arg) { return new ArrayList<>(); }

	// ---- the shared page ----

	/**
	 * Builds the query from the posted (or saved) choice, saves it when asked, and writes the
	 * choice form followed by the result table when the query is run. Returns the page title.
	 */
	@SneakyThrows
	protected String composeQuery(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession user, int ds, String page, String title, String p1, String p2) {
		List<ColumnDef> columns = getColumns(db, user, p2);
		String baseSql = buildSelectSql(request, out, db, user, p2);
		if (baseSql == null || baseSql.trim().isEmpty()) {
			return title;
		}
		Connection con = db.getConnection();

		// a saved query gives the defaults for whatever is not posted
		String savedFields = "", savedFilters = "", savedOrder = "", description = title;
		int qid = ApplicationHelper.getIntParam(request, "qid0");
		if (qid > 0) {
			try (PreparedStatement ps = con.prepareStatement(
					"select `Description`,`Fields`,`Filters`,`OrderBy` from `customquery` where `ID`=? and `UID`=?")) {
				ps.setInt(1, qid);
				ps.setInt(2, user.getUserId());
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						description = nz(rs.getString("Description"));
						savedFields = nz(rs.getString("Fields"));
						savedFilters = nz(rs.getString("Filters"));
						savedOrder = nz(rs.getString("OrderBy"));
					}
				}
			}
		}

		// chosen columns
		String[] posted = request.getParameterValues("Fields[]");
		List<String> chosenNames = new ArrayList<>();
		if (posted != null) {
			for (String f : posted) chosenNames.add(f);
		} else if (!savedFields.isEmpty()) {
			for (String f : savedFields.split(",")) chosenNames.add(f.trim());
		}
		List<ColumnDef> chosen = new ArrayList<>();
		for (ColumnDef c : columns) {
			if (chosenNames.isEmpty() || chosenNames.contains(c.name)) chosen.add(c);
		}
		if (chosen.isEmpty()) chosen.addAll(columns);

		// filters: one operator and value per column
		List<String[]> filters = new ArrayList<>();
		boolean postedFilters = false;
		for (ColumnDef c : columns) {
			if (request.getParameter("val_" + c.name) != null) postedFilters = true;
		}
		if (postedFilters) {
			for (ColumnDef c : columns) {
				String v = ApplicationHelper.getParam(request, "val_" + c.name);
				if (!v.isEmpty()) filters.add(new String[] {c.name, operator(ApplicationHelper.getParam(request, "op_" + c.name)), v});
			}
		} else if (!savedFilters.isEmpty()) {
			for (String line : savedFilters.split("\n")) {
				String[] f = line.split("\\|", 3);
				if (f.length == 3 && findColumn(columns, f[0]) != null) filters.add(new String[] {f[0], operator(f[1]), f[2]});
			}
		}

		// order
		String orderBy = request.getParameter("OrderBy") != null ? ApplicationHelper.getParam(request, "OrderBy") : savedOrder;
		boolean desc = orderBy.endsWith(" desc");
		String orderField = desc ? orderBy.substring(0, orderBy.length() - 5) : orderBy;
		if (findColumn(columns, orderField) == null) orderField = "";
		if (request.getParameter("SortOrder") != null) desc = "desc".equalsIgnoreCase(ApplicationHelper.getParam(request, "SortOrder"));

		StringBuilder select = new StringBuilder("select ");
		for (int i = 0; i < chosen.size(); i++) {
			select.append(i > 0 ? "," : "").append(quoteName(chosen.get(i).name));
		}
		String from = " from (" + baseSql + ") as `cq` where 1>0";
		StringBuilder where = new StringBuilder();
		StringBuilder whereLiteral = new StringBuilder();
		for (String[] f : filters) {
			where.append(" and ").append(quoteName(f[0])).append(" ").append(f[1]).append(" ?");
			whereLiteral.append(" and ").append(quoteName(f[0])).append(" ").append(f[1]).append(" ").append(literal(likeValue(f)));
		}
		String order = orderField.isEmpty() ? "" : " order by " + quoteName(orderField) + (desc ? " desc" : " asc");

		request.setAttribute("CoreSQL", select + from + whereLiteral + order);
		request.setAttribute("Fields", chosen);
		if (ApplicationHelper.getIntParam(request, "action") == 6) {
			return description;
		}

		// save the choice as a custom query
		if (ApplicationHelper.getIntParam(request, "SaveQuery") == 1) {
			String d = ApplicationHelper.getParam(request, "Description");
			if (d.isEmpty()) {
				user.addError(ApplicationHelper.translate(user, "Enter a description to save the query"));
			} else {
				StringBuilder fieldList = new StringBuilder();
				for (ColumnDef c : chosen) fieldList.append(fieldList.length() > 0 ? "," : "").append(c.name);
				StringBuilder filterList = new StringBuilder();
				for (String[] f : filters) filterList.append(filterList.length() > 0 ? "\n" : "").append(f[0]).append("|").append(f[1]).append("|").append(f[2]);
				try (PreparedStatement ps = con.prepareStatement("insert into `customquery` (`UID`,`DS`,`Type`,`ModulePath`,`Description`,`Fields`,`Filters`,`OrderBy`) values (?,?,?,?,?,?,?,?)")) {
					ps.setInt(1, user.getUserId());
					ps.setInt(2, ds);
					ps.setInt(3, ApplicationHelper.getIntParam(request, "Type"));
					ps.setString(4, page);
					ps.setString(5, d);
					ps.setString(6, fieldList.toString());
					ps.setString(7, filterList.toString());
					ps.setString(8, orderField.isEmpty() ? "" : orderField + (desc ? " desc" : ""));
					ps.executeUpdate();
				}
				description = d;
				user.addMessage(ApplicationHelper.translate(user, "Query saved") + ": " + d);
			}
		}

		writeChoiceForm(out, user, page, columns, chosen, filters, orderField, desc, description);

		boolean run = ApplicationHelper.getIntParam(request, "runnow") == 1 || ApplicationHelper.getIntParam(request, "run") == 1
				|| ApplicationHelper.getIntParam(request, "action") == 4;
		if (run) {
			QueryParts q = ApplicationHelper.createPaging(request, user);
			int total = 0;
			try (PreparedStatement ps = con.prepareStatement("select count(*) " + from + where)) {
				bind(ps, filters);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) total = rs.getInt(1);
				}
			}
			int start = Math.max(0, q.start);
			int limit = q.rowLimit > 0 ? q.rowLimit : total;
			double[] sums = new double[chosen.size()];
			out.append("<div class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\"><thead><tr><th>S/N</th>");
			for (ColumnDef c : chosen) out.append("<th>").append(ApplicationHelper.escapeHtml(c.label)).append("</th>");
			out.append("</tr></thead><tbody>");
			int sn = start;
			try (PreparedStatement ps = con.prepareStatement(select + from + where + order + " limit ?,?")) {
				int n = bind(ps, filters);
				ps.setInt(n + 1, start);
				ps.setInt(n + 2, Math.max(limit, 0));
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						sn++;
						out.append("<tr><td>").append(sn).append("</td>");
						for (int i = 0; i < chosen.size(); i++) {
							String v = rs.getString(i + 1);
							out.append("<td>").append(formatCell(chosen.get(i), v)).append("</td>");
							if ("NS".equals(chosen.get(i).type)) sums[i] += toDouble(v);
						}
						out.append("</tr>");
					}
				}
			}
			out.append("</tbody><tfoot><tr><td></td>");
			for (int i = 0; i < chosen.size(); i++) {
				out.append("<td>").append("NS".equals(chosen.get(i).type) ? String.format("%,.2f", sums[i]) : "").append("</td>");
			}
			out.append("</tr></tfoot></table></div>");
			if (total > limit && limit > 0) {
				out.append("<p>").append(ApplicationHelper.translate(user, "Rows")).append(" <b>").append(start + 1).append("</b> - <b>")
						.append(Math.min(start + limit, total)).append("</b> / <b>").append(total).append("</b> ");
				for (int i = 0, p = 1; i < total; i += limit, p++) {
					out.append(i == start ? "<b>" + p + "</b> " : "<a href=\"" + ApplicationHelper.escapeHtml(pageLink(page, request, i, limit, total)) + "\">" + p + "</a> ");
				}
				out.append("</p>");
			}
			out.append("<h3 class=\"redcolor view_totals\">").append(ApplicationHelper.translate(user, "Total Records")).append(": ").append(total).append("</h3>");
		}
		return description;
	}

	private void writeChoiceForm(StringBuilder out, UserSession user, String page, List<ColumnDef> columns, List<ColumnDef> chosen,
			List<String[]> filters, String orderField, boolean desc, String description) {
		out.append("<form method=\"post\" action=\"").append(ApplicationHelper.escapeHtml(page)).append("\" rpMode=\"1\" targetcontainer=\"1\">")
				.append("<input type=\"hidden\" name=\"run\" value=\"1\" />")
				.append("<table class=\"table table-condensed\"><thead><tr><th>").append(ApplicationHelper.translate(user, "Show"))
				.append("</th><th>").append(ApplicationHelper.translate(user, "Column")).append("</th><th>")
				.append(ApplicationHelper.translate(user, "Condition")).append("</th><th>").append(ApplicationHelper.translate(user, "Value"))
				.append("</th></tr></thead><tbody>");
		for (ColumnDef c : columns) {
			String[] f = null;
			for (String[] x : filters) if (x[0].equals(c.name)) f = x;
			out.append("<tr><td><input type=\"checkbox\" name=\"Fields[]\" value=\"").append(ApplicationHelper.escapeHtml(c.name)).append("\"")
					.append(chosen.contains(c) ? " checked" : "").append(" /></td><td>").append(ApplicationHelper.escapeHtml(c.label))
					.append("</td><td><select name=\"op_").append(ApplicationHelper.escapeHtml(c.name)).append("\">");
			for (String op : OPERATORS) {
				out.append("<option value=\"").append(ApplicationHelper.escapeHtml(op)).append("\"")
						.append(f != null && f[1].equals(op) ? " selected" : "").append(">").append(ApplicationHelper.escapeHtml(op)).append("</option>");
			}
			out.append("</select></td><td><input type=\"text\" name=\"val_").append(ApplicationHelper.escapeHtml(c.name)).append("\" value=\"")
					.append(f != null ? ApplicationHelper.escapeHtml(f[2]) : "").append("\" /></td></tr>");
		}
		out.append("</tbody></table><p>").append(ApplicationHelper.translate(user, "Order By")).append(": <select name=\"OrderBy\"><option value=\"\"></option>");
		for (ColumnDef c : columns) {
			out.append("<option value=\"").append(ApplicationHelper.escapeHtml(c.name)).append("\"").append(c.name.equals(orderField) ? " selected" : "")
					.append(">").append(ApplicationHelper.escapeHtml(c.label)).append("</option>");
		}
		out.append("</select> <select name=\"SortOrder\"><option value=\"asc\">").append(ApplicationHelper.translate(user, "Ascending"))
				.append("</option><option value=\"desc\"").append(desc ? " selected" : "").append(">")
				.append(ApplicationHelper.translate(user, "Descending")).append("</option></select></p>")
				.append("<p><input type=\"checkbox\" name=\"SaveQuery\" value=\"1\" /> ").append(ApplicationHelper.translate(user, "Save as"))
				.append(" <input type=\"text\" name=\"Description\" value=\"").append(ApplicationHelper.escapeHtml(description)).append("\" /> ")
				.append("<select name=\"Type\"><option value=\"0\">").append(ApplicationHelper.translate(user, "General View"))
				.append("</option><option value=\"1\">").append(ApplicationHelper.translate(user, "Dash Board Gadget")).append("</option></select></p>")
				.append("<div><input type=\"submit\" class=\"btn btn-primary\" value=\"").append(ApplicationHelper.translate(user, "Run"))
				.append("\" /></div></form>");
	}

	private static int bind(PreparedStatement ps, List<String[]> filters) throws java.sql.SQLException {
		int i = 0;
		for (String[] f : filters) {
			ps.setString(++i, likeValue(f));
		}
		return i;
	}

	private static String likeValue(String[] f) {
		return "like".equals(f[1]) && !f[2].contains("%") ? "%" + f[2] + "%" : f[2];
	}

	private static String operator(String op) {
		for (String o : OPERATORS) {
			if (o.equalsIgnoreCase(op)) return o;
		}
		return "=";
	}

	private static ColumnDef findColumn(List<ColumnDef> columns, String name) {
		for (ColumnDef c : columns) {
			if (c.name.equals(name)) return c;
		}
		return null;
	}

	private static String formatCell(ColumnDef c, String v) {
		if (v == null) return "";
		if ("NS".equals(c.type)) return String.format("%,.2f", toDouble(v));
		if ("B".equals(c.type)) return "1".equals(v) || "true".equalsIgnoreCase(v) ? "Yes" : "No";
		return ApplicationHelper.escapeHtml(v);
	}

	private static double toDouble(String v) {
		try {
			return v == null ? 0 : Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String pageLink(String page, HttpServletRequest request, int start, int limit, int total) {
		StringBuilder link = new StringBuilder(page).append(page.contains("?") ? "&" : "?").append("run=1");
		for (String name : request.getParameterMap().keySet()) {
			if (name.equals("startRow") || name.equals("RowLimit") || name.equals("TotalRecords") || name.equals("run") || name.equals("SaveQuery")) continue;
			for (String v : request.getParameterValues(name)) {
				link.append("&").append(java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8)).append("=")
						.append(java.net.URLEncoder.encode(v, java.nio.charset.StandardCharsets.UTF_8));
			}
		}
		return link.append("&startRow=").append(start).append("&RowLimit=").append(limit).append("&TotalRecords=").append(total).toString();
	}

	private static String quoteName(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	/** A value written into the query text that callers receive as CoreSQL. */
	private static String literal(String v) {
		return "'" + v.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
