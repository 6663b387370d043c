/*
 * Registers a product category. The default view writes a form with a hidden rpMode of 4, so
 * submitting it returns to the insert branch. That branch validates the name, inserts a categories
 * row, refreshes caches, logs the activity and replies with the new ID. rpMode 1 to 3 leave the
 * body empty.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Prod_CatCreate", urlPatterns = { "/Prod_CatCreate", "/Prod_CatCreate.jsp" })
public class ProdCatCreateServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession t) {
		ApplicationHelper.checkAccess(request, response, t, db);
		ApplicationHelper.checkModulePrivilege(request, t, db, "207", true);
		String scriptName = ApplicationHelper.getScriptName(request);
		StringBuilder sb = new StringBuilder();
		int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

		switch (rpMode) {
		case 1: // ignore
		case 2:
		case 3:
			break;
		case 4:
		case 5:
			// Any exception from the helpers or the insert lands in the catch blocks below, which
			// record the error on the session instead of a reply.
			try {
				// keeps the SQLException handler below reachable
				if (false) {
					throw (SQLException) null;
				}
				ApplicationHelper.prepareRequest(request, db, t);
				ApplicationHelper.enforceRecordLimit(db, t, "`categories`",
						ApplicationHelper.translate(t, t.getCategoryLabel()));

				String Name = ApplicationHelper.getStringParam(request, "Name");

				String LocationID = "";
				if (t.hasLocations()) {
					LocationID = ApplicationHelper.getLocationId(request, t, db, "-1");
				}
				// An empty location, including the case where locations are disabled, is stored as
				// 0 rather than as an empty string.
				if (ApplicationHelper.isEmpty(LocationID))
					LocationID = "0";

				// A blank name throws ValidationException, caught by the generic handler, so its
				// message becomes the session error and no row is inserted.
				if (ApplicationHelper.isEmpty(Name)) {
					throw new ValidationException("Name  not provided");
				}

				// CategoryID is sent as NULL so the database assigns it, and getLastInsertId then
				// reads that generated key back for the log and reply.
				db.execute("INSERT INTO `categories` (`CategoryID` ,`Name`,`LocationID` ) VALUES ( NULL , '"
						+ sqlString(Name) + "','" + sqlString(LocationID) + "')");
				int CategoryID = db.getLastInsertId();


				ApplicationHelper.refreshCaches(request, db, t);

				ApplicationHelper.logActivity(request, t, db,
						ApplicationHelper.translatePlain(t, "Registered") + " "
								+ ApplicationHelper.translatePlain(t, t.getCategoryLabel()) + " "
								+ ApplicationHelper.translatePlain(t, "with") + " ID:" + CategoryID);
				// The reply also carries a script that refreshes the prodcategorypicker popup, so
				// the new category can be picked without reloading.
				t.setReply(t.getCategoryLabel() + "with ID: '" + CategoryID + "'  registered"
						+ "<script> pU.refreshPop('prodcategorypicker');</script>");
			} catch (SQLException e) {
				ApplicationHelper.handleSqlException(db.getConnection(), e, t, getServletInfo());
			} catch (Exception e) {
				t.setErrorMessage(e.getMessage());
			}
			// Runs after both success and failure, writing whichever reply or error message was
			// set above.
			ApplicationHelper.appendReply(sb, t, null);
			break;
		default:
			// Show form

			ApplicationHelper.appendHtml(sb,
					"" + ((t.getImportMode() == 1) ? ("<p class=\"left\">  <a   "
							+ " href=\"Prod_CatCreate_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>"
							+ "       " + "Import Data" + " </a>" + "        </p> ") : "") + "" + "");

			// The hidden rpMode of 4 routes the submitted form into the insert branch above.
			ApplicationHelper.appendHiddenFields(sb, t, scriptName, new String[] { "rpMode", "4" });

			ApplicationHelper.appendTextInput(sb, t, "Name", "", ApplicationHelper.translate(t, "Name"), 20);
			if (t.hasLocations()) {

				ApplicationHelper.appendHtml(sb, "<div class=\"callout callout-info\"><p>"
						+ ApplicationHelper.translate(t, "If the") + " " + t.getCategoryLabel() + " "
						+ ApplicationHelper.translate(t, "is for a particular") + " " + t.getLocationLabel() + " "
						+ ApplicationHelper.translate(t, "then specify the") + " " + t.getLocationLabel()
						+ "</p></div>");

				ApplicationHelper.appendLocationPicker(sb, t, "", "-1");
			}

			ApplicationHelper.appendFooterScripts(sb, t, scriptName);

			break;
		}

		ApplicationHelper.renderPage(request, response, db, t, ApplicationHelper.translate(t, "Register Product") + " "
				+ t.getCategoryLabel(), sb, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Prod_CatCreate";
	}

	private static String sqlString(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
