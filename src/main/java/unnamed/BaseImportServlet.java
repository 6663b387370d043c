package unnamed;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import com.csvreader.CsvReader;

import lombok.SneakyThrows;

/**
 * Import of records from an uploaded CSV file, in three steps: upload form (step 0), the uploaded
 * rows go into a temporary table and the user maps file columns to fields (step 1), then the rows
 * are written into the target table (step 2).
 *
 * A subclass names the target table in the session ("db_import_targettable", custom fields in
 * "db_import_targettable2", keyed by `__ID`, and "db_import_desc") in its setup step and lists
 * its fields. Each step below is reachable under the names the subclasses override; each name
 * hands on to the next, so a subclass overriding one of them (and calling super) stays in the
 * flow.
 */
public class BaseImportServlet extends ApplicationServlet {

	public static final String TEMP_TABLE = "db_import_temptable";

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession user) {
		ApplicationHelper.checkAccess(request, response, user, dbc);
		int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
		StringBuilder out = new StringBuilder();
		// each import names its own tables in its setup step: nothing is carried over from the import before
		for (String key : new String[] {"db_import_targettable", "db_import_targettable2", "db_import_desc"}) user.removeAttribute(key);
		processRequest(request, response, out, dbc, user);
		ApplicationHelper.renderPage(request, response, dbc, user,
				ApplicationHelper.translate(user, "Import") + " " + sessionValue(user, "db_import_desc"), out, rpMode);
	}

	// ---- setup step: subclasses set the target table here and call super ----

	public void processRequest(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		configureImport(request, response, html, db, user);
	}

	public void configureImport(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		onPageStart(request, response, html, db, user);
	}

	public void onPageStart(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		prepareImport(request, response, html, db, user);
	}

	public void prepareImport(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		prepareImportPage(request, response, html, db, user);
	}

	public void prepareImportPage(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		preparePage(request, response, html, db, user);
	}

	public void preparePage(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		process(request, response, html, db, user);
	}

	public void process(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		processImportRequest(request, response, html, db, user);
	}

	public void processImportRequest(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		handleImportRequest(request, response, html, db, user);
	}

	public void handleImportRequest(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		handleImport(request, response, html, db, user);
	}

	public void handleImport(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		startImport(request, response, html, db, user);
	}

	/** After the setup: step 2 runs the import, any other step shows the page. */
	protected void startImport(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		if (ApplicationHelper.getIntParam(request, "step") == 2) {
			runImport(request, response, html, db, user);
		} else {
			renderPage(request, response, html, db, user);
		}
	}

	// ---- page ----

	public void renderPage(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		renderBody(request, response, html, db, user);
	}

	public void renderBody(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		renderImportPage(request, response, html, db, user);
	}

	public void renderImportPage(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		writeImportPage(request, response, html, db, user);
	}

	public void renderBaseImportPage(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		writeImportPage(request, response, html, db, user);
	}

	public void renderImport(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		writeImportPage(request, response, html, db, user);
	}

	public void renderImportForm(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		writeImportPage(request, response, html, db, user);
	}

	/** Step 0 shows the upload form; step 1 loads the uploaded file and shows the column mapping. */
	@SneakyThrows
	public void writeImportPage(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		String action = actionUrl(request);
		ArrayList<ImportColumn> fields = getImportColumns(db, user);
		if (ApplicationHelper.getIntParam(request, "step") == 1) {
			String[] fileColumns = loadUpload(request, db, user);
			html.append("<form method=\"post\" action=\"").append(action).append("\" rpMode=\"4\" targetcontainer=\"1\">")
					.append("<input type=\"hidden\" name=\"step\" value=\"2\" />")
					.append("<h3>").append(ApplicationHelper.translate(user, "Match the columns of your file to the fields")).append("</h3>")
					.append("<table class=\"table table-condensed table-striped\"><thead><tr><th>")
					.append(ApplicationHelper.translate(user, "Field")).append("</th><th>")
					.append(ApplicationHelper.translate(user, "Type")).append("</th><th>")
					.append(ApplicationHelper.translate(user, "Column in file")).append("</th></tr></thead><tbody>");
			for (ImportColumn c : fields) {
				html.append("<tr><td>").append(esc(c.label)).append(c.required ? " <span class=\"redcolor\">*</span>" : "")
						.append("</td><td>").append(esc(c.type)).append(c.maxLength() > 0 ? " (max " + c.maxLength() + ")" : "")
						.append("</td><td><select class=\"form-control\" name=\"").append(esc(c.columnName)).append("\">")
						.append("<option value=\"\"></option>");
				for (String fc : fileColumns) {
					boolean same = fc.equalsIgnoreCase(c.columnName) || fc.equalsIgnoreCase(c.label);
					html.append("<option value=\"").append(esc(fc)).append("\"").append(same ? " selected" : "").append(">")
							.append(esc(fc)).append("</option>");
				}
				html.append("</select></td></tr>");
			}
			html.append("</tbody></table>");
			renderOptions(request, html, db, user, 1, fileColumns);
			html.append("<div><input type=\"submit\" class=\"btn btn-primary\" value=\"")
					.append(ApplicationHelper.translate(user, "Import")).append("\" /></div></form>");
		} else {
			html.append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"").append(action)
					.append("\" rpMode=\"4\" targetcontainer=\"1\">")
					.append("<input type=\"hidden\" name=\"step\" value=\"1\" />")
					.append("<p>").append(ApplicationHelper.translate(user, "Select the CSV file to import")).append(": ")
					.append("<input type=\"file\" name=\"file_csv\" /></p>")
					.append("<p>").append(ApplicationHelper.translate(user, "Delimiter")).append(": <select name=\"Delimiter\">")
					.append("<option value=\",\">,</option><option value=\";\">;</option><option value=\"tab\">Tab</option></select></p>")
					.append("<p><input name=\"rowheader\" type=\"checkbox\" value=\"1\" checked /> ")
					.append(ApplicationHelper.translate(user, "The first row holds the column names")).append("</p>")
					.append("<p>").append(ApplicationHelper.translate(user, "Fields")).append(": ");
			for (int i = 0; i < fields.size(); i++) {
				ImportColumn c = fields.get(i);
				html.append(i > 0 ? ", " : "").append(esc(c.label)).append(c.required ? "*" : "");
			}
			html.append("</p><div><input type=\"submit\" class=\"btn btn-primary\" value=\"")
					.append(ApplicationHelper.translate(user, "Upload")).append("\" /></div></form>");
		}
	}

	/** Extra inputs of the mapping form (step 1), read back when the import runs. */
	public void renderOptions(HttpServletRequest request, StringBuilder html, DbConnection db, UserSession user, int step, String[] fileColumns) {
		renderForm(request, html, db, user, step, fileColumns);
	}

	public void renderForm(HttpServletRequest request, StringBuilder html, DbConnection db, UserSession user, int step, String[] fileColumns) {
	}

	// ---- fields ----

	public ArrayList<ImportColumn> getImportColumns(DbConnection db, UserSession user) { return getFields(db, user); }
	public ArrayList<ImportColumn> getFields(DbConnection db, UserSession user) { return getColumns(db, user); }
	public ArrayList<ImportColumn> getColumns(DbConnection db, UserSession user) { return getImportFields(db, user); }
	public ArrayList<ImportColumn> getImportFields(DbConnection db, UserSession user) { return getAllFields(db, user); }
	public ArrayList<ImportColumn> getAllFields(DbConnection db, UserSession user) { return getAllColumns(db, user); }
	public ArrayList<ImportColumn> getAllColumns(DbConnection db, UserSession user) { return getAllImportColumns(db, user); }
	public ArrayList<ImportColumn> getAllImportColumns(DbConnection db, UserSession user) { return buildColumns(db, user); }

	/** All fields: the standard ones followed by the custom ones. */
	public ArrayList<ImportColumn> buildColumns(DbConnection db, UserSession user) {
		ArrayList<ImportColumn> all = getStandardFields(db, user);
		all.addAll(getCustomFields(db, user));
		return all;
	}

	public ArrayList<ImportColumn> getStandardFields(DbConnection db, UserSession user) { return getStandardImportColumns(db, user); }
	public ArrayList<ImportColumn> getStandardImportColumns(DbConnection db, UserSession user) { return getStandardFieldDefs(db, user); }
	public ArrayList<ImportColumn> getStandardFieldDefs(DbConnection db, UserSession user) { return getStandardColumns(db, user); }
	public ArrayList<ImportColumn> getStandardColumns(DbConnection db, UserSession user) { return getDefaultFields(db, user); }
	public ArrayList<ImportColumn> getDefaultFields(DbConnection db, UserSession user) { return new ArrayList<>(); }

	/** Fields kept in the custom-field table (db_import_targettable2). */
	public ArrayList<ImportColumn> getCustomFields(DbConnection db, UserSession user) { return getCustomImportColumns(db, user); }
	public ArrayList<ImportColumn> getCustomImportColumns(DbConnection db, UserSession user) { return getCustomFieldDefs(db, user); }
	public ArrayList<ImportColumn> getCustomFieldDefs(DbConnection db, UserSession user) { return getCustomColumns(db, user); }
	public ArrayList<ImportColumn> getCustomColumns(DbConnection db, UserSession user) { return new ArrayList<>(); }

	// ---- per row ----

	/** Called after a record was written, with the uploaded row it came from. */
	public void importRow(HttpServletRequest request, DbConnection db, UserSession user, int recordID, QueryResult row) {
		setOpeningBalance(request, db, user, recordID, row);
	}

	public void setOpeningBalance(HttpServletRequest request, DbConnection db, UserSession user, int recordID, QueryResult row) {
	}

	/** False skips the row because its name is taken already. */
	public boolean isNameUnique(HttpServletRequest request, DbConnection db, UserSession user, QueryResult row) {
		return isNameAvailable(request, db, user, row);
	}

	public boolean isNameAvailable(HttpServletRequest request, DbConnection db, UserSession user, QueryResult row) {
		return isUniqueName(request, db, user, row);
	}

	public boolean isUniqueName(HttpServletRequest request, DbConnection db, UserSession user, QueryResult row) {
		return true;
	}

	// ---- import run (step 2) ----

	public void runImport(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		processImport(request, response, html, db, user);
	}

	public void processImport(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		importData(request, response, html, db, user);
	}

	public void importData(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		writeRecords(request, response, html, db, user);
	}

	/**
	 * Writes every uploaded row into the target table (and its custom fields into the second
	 * table), using the mapping posted from the step 1 form. Rows missing a required value or
	 * whose name is taken are skipped.
	 */
	@SneakyThrows
	protected void writeRecords(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession user) {
		String source = sessionValue(user, TEMP_TABLE);
		String target = sessionValue(user, "db_import_targettable");
		String target2 = sessionValue(user, "db_import_targettable2");
		if (source.isEmpty()) {
			throw new ValidationException(ApplicationHelper.translate(user, "No uploaded data found, please upload the file again"));
		}
		if (target.isEmpty()) {
			throw new ValidationException(ApplicationHelper.translate(user, "No import target set"));
		}
		ArrayList<ImportColumn> fields = getImportColumns(db, user);
		List<String> customNames = new ArrayList<>();
		for (ImportColumn c : getCustomFields(db, user)) {
			customNames.add(c.columnName);
		}
		List<ImportColumn> main = new ArrayList<>();
		List<ImportColumn> custom = new ArrayList<>();
		boolean hasName = false;
		for (ImportColumn c : fields) {
			if (ApplicationHelper.getParam(request, c.columnName).isEmpty()) {
				if (c.required) {
					throw new ValidationException(ApplicationHelper.translate(user, "Select the column for") + " " + c.label);
				}
				continue;
			}
			if ("Name".equals(c.columnName)) hasName = true;
			if (customNames.contains(c.columnName) && !target2.isEmpty()) custom.add(c);
			else main.add(c);
		}
		if (main.isEmpty()) {
			throw new ValidationException(ApplicationHelper.translate(user, "No column was matched to a field"));
		}

		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < main.size(); i++) {
			cols.append(i > 0 ? "," : "").append(quoteName(main.get(i).columnName));
			marks.append(i > 0 ? "," : "").append("?");
		}
		String insertSql = "insert into " + target + " (" + cols + ") values (" + marks + ")";
		StringBuilder cols2 = new StringBuilder("`__ID`");
		StringBuilder marks2 = new StringBuilder("?");
		for (ImportColumn c : custom) {
			cols2.append(",").append(quoteName(c.columnName));
			marks2.append(",?");
		}
		String insertSql2 = "insert into " + target2 + " (" + cols2 + ") values (" + marks2 + ")";

		Connection con = db.getConnection();
		int read = 0, written = 0, skipped = 0;
		QueryResult row = db.query("select * from " + source + " order by `__ID`");
		try {
		while (row.next()) {
			read++;
			boolean missing = false;
			for (ImportColumn c : fields) {
				if (c.required && (main.contains(c) || custom.contains(c))
						&& ApplicationHelper.isBlank(row.getString(ApplicationHelper.getParam(request, c.columnName)))) {
					missing = true;
				}
			}
			if (missing || (hasName && !isNameUnique(request, db, user, row))) {
				skipped++;
				continue;
			}
			int newId = 0;
			try (PreparedStatement ps = con.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
				for (int i = 0; i < main.size(); i++) {
					ps.setString(i + 1, cut(row.getString(ApplicationHelper.getParam(request, main.get(i).columnName)), main.get(i)));
				}
				ps.executeUpdate();
				try (ResultSet keys = ps.getGeneratedKeys()) {
					if (keys.next()) newId = keys.getInt(1);
				}
			}
			if (!target2.isEmpty() && newId > 0) {
				try (PreparedStatement ps = con.prepareStatement(insertSql2)) {
					ps.setInt(1, newId);
					for (int i = 0; i < custom.size(); i++) {
						ps.setString(i + 2, cut(row.getString(ApplicationHelper.getParam(request, custom.get(i).columnName)), custom.get(i)));
					}
					ps.executeUpdate();
				}
			}
			written++;
			importRow(request, db, user, newId, row);
		}
		} finally {
		row.close();
		db.execute("drop table if exists " + source);
		user.setValue(TEMP_TABLE, "");
		}
		user.addMessage(written + " " + ApplicationHelper.translate(user, "of") + " " + read + " "
				+ ApplicationHelper.translate(user, "records imported into") + " " + sessionValue(user, "db_import_desc")
				+ (skipped > 0 ? ", " + skipped + " " + ApplicationHelper.translate(user, "skipped") : ""));
		html.append("<p>").append(written).append(" ").append(ApplicationHelper.translate(user, "of")).append(" ").append(read)
				.append(" ").append(ApplicationHelper.translate(user, "records imported")).append("</p>");
	}

	// ---- helpers ----

	/**
	 * Reads the uploaded CSV file into a new temporary table (`__ID` plus one TEXT column per file
	 * column) and returns the file's column names.
	 */
	@SneakyThrows
	protected String[] loadUpload(HttpServletRequest request, DbConnection db, UserSession user) {
		Part part = request.getPart("file_csv");
		if (part == null || part.getSize() == 0) {
			throw new ValidationException(ApplicationHelper.translate(user, "No CSV File Uploaded"));
		}
		String d = ApplicationHelper.getParam(request, "Delimiter");
		char delimiter = "tab".equals(d) ? '\t' : (d.length() == 1 ? d.charAt(0) : ',');
		boolean header = ApplicationHelper.getIntParam(request, "rowheader") == 1;

		String old = sessionValue(user, TEMP_TABLE);
		if (!old.isEmpty()) {
			db.execute("drop table if exists " + old);
		}
		String table = "`temp_" + UUID.randomUUID().toString().replace("-", "") + "`";
		try (InputStream in = part.getInputStream()) {
			CsvReader csv = new CsvReader(in, delimiter, StandardCharsets.UTF_8);
			if (!csv.readRecord()) {
				throw new ValidationException(ApplicationHelper.translate(user, "The file holds no data"));
			}
			String[] first = csv.getValues();
			String[] names = new String[first.length];
			for (int i = 0; i < first.length; i++) {
				String n = header ? first[i].trim().replace("`", "") : "";
				if (n.isEmpty() || "__ID".equalsIgnoreCase(n)) n = "Column_" + (i + 1);
				String base = n;
				for (int k = 2; isTaken(names, i, n); k++) n = base + "_" + k;
				names[i] = n;
			}
			StringBuilder create = new StringBuilder("create table " + table + " (`__ID` BIGINT NOT NULL AUTO_INCREMENT");
			StringBuilder cols = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < names.length; i++) {
				create.append(", ").append(quoteName(names[i])).append(" TEXT NULL");
				cols.append(i > 0 ? "," : "").append(quoteName(names[i]));
				marks.append(i > 0 ? "," : "").append("?");
			}
			create.append(", PRIMARY KEY (`__ID`)) ENGINE=InnoDB");
			db.execute(create.toString());
			user.setValue(TEMP_TABLE, table);

			try (PreparedStatement ps = db.getConnection().prepareStatement(
					"insert into " + table + " (" + cols + ") values (" + marks + ")")) {
				String[] values = header ? null : first;
				do {
					if (values != null) {
						for (int i = 0; i < names.length; i++) {
							ps.setString(i + 1, i < values.length ? values[i] : null);
						}
						ps.executeUpdate();
					}
					values = csv.readRecord() ? csv.getValues() : null;
				} while (values != null);
			}
			csv.close();
			return names;
		}
	}

	protected static String sessionValue(UserSession user, String key) {
		Object v = user.getValue(key);
		return v == null ? "" : v.toString();
	}

	private static boolean isTaken(String[] names, int count, String name) {
		for (int j = 0; j < count; j++) {
			if (names[j].equalsIgnoreCase(name)) return true;
		}
		return false;
	}

	private static String quoteName(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	private static String cut(String value, ImportColumn c) {
		int max = c.maxLength();
		return value != null && max > 0 && value.length() > max ? value.substring(0, max) : value;
	}

	private static String esc(String s) {
		return ApplicationHelper.escapeHtml(s);
	}

	private static String actionUrl(HttpServletRequest request) {
		String p = request.getServletPath();
		return p != null && p.startsWith("/") ? p.substring(1) : p;
	}
}
