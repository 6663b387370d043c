/*
 * Shows one bankacc row as a read-only, two-column table, looked up by the integer ID request
 * parameter. The built markup is passed with rpMode to PageUtils.renderPage, which sends the
 * response. For rpMode 1, 2, 4 or 5 no query runs and an empty body is passed on. Free-text
 * columns are HTML-escaped, labels go through translate, and currency and location text come from
 * the session.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class BankAccDetailsServlet
 */
@WebServlet(name = "Fin_BankAccDetails", urlPatterns = { "/Fin_BankAccDetails",
		"/Fin_BankAccDetails.jsp" })
public class BankAccDetailsServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnection db, UserSession session) {

		// The access check runs before any parameter is read or any query is made.
		PageUtils.checkAccess(request, response, session, db);
		final String cPageTitle = "Bank Account";
		PageUtils.getScriptName(request);
		StringBuilder b = new StringBuilder();

		// This one value both gates the detail block and is passed to renderPage at the end.
		int rpMode = PageUtils.getIntParam(request, "rpMode");

		// modes 1, 2, 4 and 5 produce no detail output
		if ((rpMode != 1) && (rpMode != 2)
				&& (rpMode != 4)
				&& (rpMode != 5)) {
			// ID is parsed as an int, so it is joined into the SQL as a bare number without
			// quotes.
			int _itemnameid = PageUtils.getIntParam(request, "ID");

			QueryResult result = db
					.query("SELECT * FROM `bankacc` where `ID`=" + _itemnameid);
			result.next();
			PageUtils.appendHtml(b,
					"<table class=\"table table-condensed table-striped\">"
							+ "<tr>"
							+ "<td>ID:</td>"
							+ "<td>" + result.getString("ID") + "</td>"
							+ "</tr>"
							+ "<tr>"
							+ "<td>" + PageUtils.translate(session, "Status") + ": </td>"
							+ "<td>");

			// The Status cell reads Enabled when matchesFlag reports flag 1 on the stored value.
			// Any other result reads Disabled.
			if (PageUtils.matchesFlag(result.getString("Status"), 1))
				PageUtils.appendHtml(b, PageUtils.translate(session, "Enabled"));

			else
				PageUtils.appendHtml(b, PageUtils.translate(session, "Disabled"));

			// The leading tags close the Status cell opened by the first append. The numeric
			// Currency column is turned into a name by the session.
			PageUtils.appendHtml(
					b,
					"       </td></tr>"
							+ "<tr><td>"
							+ PageUtils.translate(session, "Account Number") + ":</td>"
							+ "<td>" + PageUtils.escapeHtml(result.getString("AccNumber")) + "</td>"
							+ "</tr>"
							+ "<tr>"
							+ "<td>" + PageUtils.translate(session, "Bank Name") + ":</td>"
							+ "<td>" + PageUtils.escapeHtml(result.getString("BankName")) + "</td>"
							+ "</tr>"
							+ "<tr>"
							+ "<td>" + PageUtils.translate(session, "Account Type") + ":</td>"
							+ "<td>" + PageUtils.escapeHtml(result.getString("AccType")) + "</td>"
							+ "</tr>"
							+ "<tr>"
							+ "<td>" + PageUtils.translate(session, "Account Name") + ":</td>"
							+ "<td>" + PageUtils.escapeHtml(result.getString("AccName")) + "</td>"
							+ "</tr>"
							+ "<tr>"
							+ "<td>" + PageUtils.translate(session, "Currency") + ":</td>"
							+ "<td>"
							+ session
									.getCurrencyName(result.getInt("Currency"))
							+ "</td>"
							+ "</tr>");

			// This row is added only when the session has locations, and its label is the
			// session's location term.
			if (session.hasLocations()) {
				PageUtils.appendHtml(
						b,
						"<tr><td>"
								+ session.getLocationLabel()
								+ " ID:</td>"
								+ "<td>" + result.getString("LocationID")
								+ "</td>"
								+ "</tr>");
			}

			// The table is closed after both the fixed rows and the optional location row.
			PageUtils.appendHtml(b, "</table>  \n");
			result.close();
		}

		// The title is translated "Bank Account" plus "Details". This runs for every mode, so the
		// skipped modes render an empty body.
		PageUtils.renderPage(request, response, db, session, PageUtils.translate(session, cPageTitle)
				+ " " + PageUtils.translate(session, "Details"), b, rpMode);

	}

	@Override
	public String getServletInfo() {
		return "Fin_BankAccDetails";
	}

}
