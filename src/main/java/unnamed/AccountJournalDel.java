/*
 * Shows a stored journal entry and lets the user cancel it, over two requests to this same
 * servlet. A request without revertjournal loads the journal header and its lines from
 * account_journal and account_entries and renders them as HTML tables. The page ends with a form
 * that posts the ID, a required reason and revertjournal=1 back here. That post takes the other
 * branch: inside a database transaction it calls the inherited deleteJournalById, commits and logs
 * the reason. Both branches end in one shared page render, and failures surface as session
 * messages.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
@WebServlet(name = "Account_Journal_Del", urlPatterns = { "/Account_Journal_Del",
		"/Account_Journal_Del.jsp" })
public class AccountJournalDel extends AccountingUtil {

	// Access and privilege checks run before any parameter is read. The ID is parsed once and used
	// by both branches, and title stays empty, so renderPage gets a localized empty title.
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkModulePrivilege(request, session, db,"516", true);
		String script_page = ApplicationHelper.getScriptName(request);
		String title = "";
	
		StringBuilder pageHtml = new StringBuilder();
		try {

			int id = ApplicationHelper.getIntParameter(request,"ID");
			// Only a non-empty revertjournal parameter selects the revert branch, and the
			// confirmation form below sets it to 1. Any other request just displays the entry.
			if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request,"revertjournal"))) {

				ApplicationHelper.loadSettings(request, db, session);
				// The delete and commitSession both run inside this transaction and are committed
				// together below. A false result from deleteJournalById or from commit becomes a
				// ValidationException, which ends up as the session error message.
				db.beginTransaction();
				String reason = ApplicationHelper.getStringParameter(request,"Reason");
				if (deleteJournalById(db, session, id) == false) {
					throw new ValidationException("Journal entry could not be reverted");
				}
			
				ApplicationHelper.commitSession(request, db, session);
				if (!db.commit()) {
					throw new ValidationException(db.getErrorMessage());
				}
				// The log line is written only after a successful commit and appends the free-text
				// reason from the form, so a failed revert leaves no activity record.
				ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Reverted/Canceled") + " " + ApplicationHelper.translate(session, "Journal Entry ") + "with ID: " + id + " " + reason);
				session.setInfoMessage("Journal Entry Canceled/Reverted");

			}
			else {
				QueryResult rs = db.executeQuery("select * from `account_journal` where `ID`=" + id);
				// The try/finally closes rs on every path, including the not-found case that
				// throws below.
				try {
				if (rs.getRowCount() > 0) {

					rs.next();

					ApplicationHelper.appendHtml(pageHtml, "<h3 class=\"underline\">" + ApplicationHelper.localize(session, "Transaction Details") + "</h3>"
							+ "<table class=\"table table-condensed table-striped\">"
							+ "     <tbody>"
							+ "<tr>"
							+ "<td>" + ApplicationHelper.localize(session, "Transaction Date") + ": " + "</td><td>" + ApplicationHelper.formatDate(session.timeZone,session.getDateFormat(), rs.getString("ValueDAte")) + "</td></tr>"
							+ "<tr>"
							+ "<td>" + ApplicationHelper.localize(session, "Date/Time of entry") + ": " + "</td><td>" + ApplicationHelper.formatDateTime(session.timeZone,session.getDateFormat(), rs.getString("DateTimeEntry")) + "</td></tr>"
							+ "<tr>"
							+ "<td>" + ApplicationHelper.localize(session, "Description") + ": " + "</td><td>" + escapeHtml(rs.getString("Description")) + "</td></tr>"
							+ "</tbody>"
							+ "</table>"
							+ "<table class=\"table table-condensed table-striped\">"
							+ "<thead>"
							+ "<tr>"
							+ "<th st=\"0\">" + ApplicationHelper.localize(session, "Account") + "</th>"
							+ "<th st=\"2\">" + ApplicationHelper.localize(session, "Debit") + "</th>"
							+ "<th st=\"2\">" + ApplicationHelper.localize(session, "Credit") + "</th>"
							+ "</tr>"
							+ "</thead>"
							+ "       <tbody>");

					// Lines are joined to accounts for code and name and sorted by CType
					// ascending, so CType 0 lines (Debit column) print before CType 1 lines
					// (Credit column).
					QueryResult jentries = db.executeQuery("select `account_entries`.* "
							+ ",`accounts`.`Code` ,`accounts`.`Name` "
							+ " ,`accounts`.`AccountType` "
							+ " FROM `account_entries`,`accounts` WHERE `account_entries`.`JournalID`=" + id + " and `account_entries`.`AccountID`=`accounts`.`ID`" + " order by `CType` asc");

					while (jentries.next()) {
						// CType 0 puts the amount in the Debit column with class in40, and CType 1
						// puts it in the Credit column with class in60. Any other CType also gets
						// in60 but two empty amount cells.
						ApplicationHelper.appendHtml(pageHtml, "<tr><td class='" + (jentries.getInt("CType") == 0 ? "in40" : "in60") + "'>" + escapeHtml(jentries.getString("Code")) + " - " + escapeHtml(jentries.getString("Name")) + "</td>"
								+ "<td>" + (jentries.getInt("CType") == 0 ? ApplicationHelper.formatMoney(jentries.getDouble("Amount"),session.getCurrencySymbol()) : "") + "</td>" + "<td>"
								+ (jentries.getInt("CType") == 1 ? ApplicationHelper.formatMoney(jentries.getDouble("Amount"),session.getCurrencySymbol()) : "") + "</td>" + "</tr>");
					}
					jentries.close();
					// The form posts back to this same servlet, and appendSessionFields adds the
					// session's hidden fields before the user inputs.
					ApplicationHelper.appendHtml(pageHtml, "</tbody></table>"
							+ "<form  method=\"post\"  action=\"Account_Journal_Del.jsp\" targetcontainer=\"1\" >");
					ApplicationHelper.appendSessionFields(pageHtml, script_page, session) ;
					// A Reason already submitted is echoed back escaped. The hidden
					// revertjournal=1 and ID fields make the next submit take the revert branch
					// for this same entry.
					ApplicationHelper.appendHtml(pageHtml, "<p>" + ApplicationHelper.localize(session, "Reason/Purpose for canceling") + ": "
							+ "<textarea    name=\"Reason\" required  rows=\"3\" cols=\"20\" >" + (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request,"Reason")) ? escapeHtml(ApplicationHelper.getStringParameter(request,"Reason")) : "") + "</textarea></p>"
							+ "<input  type=\"hidden\" name=\"revertjournal\" value=\"1\"/>"
							+ "<input  type=\"hidden\" name=\"ID\" value=\"" + id + "\"/>"
							+ "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel\"/>"
							+ "</form>");
				}// /END OF VALID TRANS RECORD
				else {
					// A missing journal row is reported as a validation error, and pageHtml keeps
					// only what was appended before, which here is nothing.
					throw new ValidationException("Transaction Record not found or no longer reverseable");
				}
				} finally {
					rs.close();
				}

			}

		} catch (Exception e) {
			// SQL errors go to the database error handler with this servlet's name. Every other
			// exception, including ValidationException, only sets its message as the session
			// error.
			if (e instanceof SQLException) ApplicationHelper.handleDatabaseError(db.getWriter(), e, session, getServletInfo());
			else session.setErrorMessage(e.getMessage());
		}

		// Reached after either branch and after any caught exception, so the page is rendered with
		// whatever HTML and messages were built.
		ApplicationHelper.renderPage(request, response, db, session,ApplicationHelper.localize(session, title), pageHtml, 0);
	}

	// Escapes the five HTML-special characters for element text and quoted attributes, e.g. a<b
	// becomes a&lt;b. Null is returned as null, which string concatenation prints as "null".
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// The name returned here labels this servlet's SQL failures in handleDatabaseError.
	@Override
	public String getServletInfo() {
		return "Account_Journal_Del";
	}
}
