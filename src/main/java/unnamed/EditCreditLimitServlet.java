/*
 * Serves the credit-limit page for one customer, chosen by the ID request parameter. renderPage
 * first checks access and the module privilege, then branches on rpMode. Modes 1 to 3 add nothing.
 * Modes 4 and 5 read NewLimit and write its negated value to CreditLimit in the customers table.
 * Any other mode loads the customer record and renders a details table followed by a form that
 * posts rpMode 5 and the ID back to the same script. After the switch, the page built so far is
 * handed to ApplicationHelper.renderPage under a translated title.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped to both the bare path and the .jsp path, so links written either way reach this servlet.
 */
@WebServlet(name = "Cust_EditCreditLimit", urlPatterns = { "/Cust_EditCreditLimit", "/Cust_EditCreditLimit.jsp" })
public class EditCreditLimitServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
			UserSession session) {
		// Both checks run before any parameter is read: general access first, then the privilege
		// for module "205".
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkModulePrivilege(request, session, db, "205", true);

		String scriptName = ApplicationHelper.getScriptName(request);
		StringBuilder mypage = new StringBuilder();

		// rpMode picks the branch below, and any value outside 1 to 5 falls to the default branch,
		// which renders the form.
		int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
		QueryResult rs;
		Map<String, String> dt= new HashMap<>();
		// Read once and shared by the save and render branches. The save branch trims it and
		// parses it with Long.parseLong, so a non-numeric ID raises NumberFormatException, which
		// the generic catch reports through showError.
		String ID = ApplicationHelper.getStringParam(request, "ID");

		switch (rpMode) {
		/*
		 * ==========================================================================
		 * ==========================================================================
		 * NOTHING TO DO FOR THESE MODES
		 */
		case 1:
		case 2:
		case 3:
			break;
		/*
		 * ==========================================================================
		 * ==========================================================================
		 * SAVE THE NEW CREDIT LIMIT
		 */
		case 4:
		case 5:
			try {
				ApplicationHelper.applyDebugFlag(request, db, session);

				// The amount is normalized before the blank check, so the check sees the
				// normalized text rather than the raw parameter.
				String NewLimit = ApplicationHelper.normalizeAmount(ApplicationHelper.getParam(request, "NewLimit"));

				if (ApplicationHelper.isBlank(NewLimit))
					throw new ValidationException("New Limit not provided");

				// The limit is stored negated and the ID is parsed to a long before concatenation:
				// NewLimit 5000 with ID " 42 " gives SET `CreditLimit` = -5000 WHERE `ID` =42.
				String query = "UPDATE `customers` SET `CreditLimit` = -" + NewLimit + ""
						+ " WHERE `ID` =" + Long.parseLong(ID.trim()) + "";

				db.execute(query);

				db.execute(query);
				// The request record and activity log are written only after the update returned;
				// an SQLException jumps past both.
				ApplicationHelper.recordRequest(request, db, session);
				// The log text is assembled from separately translated words and ends with "-"
				// plus NewLimit, matching the negated value written to the table.
				ApplicationHelper.logActivity(request, session, db,
						ApplicationHelper.translateLabel(session, "Changed") + " "
								+ ApplicationHelper.translateLabel(session, "Credit") + " "
								+ ApplicationHelper.translateLabel(session, "Limit") + " "
								+ ApplicationHelper.translateLabel(session, "for") + " "
								+ ApplicationHelper.translateLabel(session, session.getCustomerLabel()) + " "
								+ ApplicationHelper.translateLabel(session, "with") + " ID: " + ID + " "
								+ ApplicationHelper.translateLabel(session, "New") + " "
								+ ApplicationHelper.translateLabel(session, "Limit") + ": -" + NewLimit);
				session.showMessage("" + "Credit Limit for " + session.getCustomerLabel() + " with ID: " + ID
						+ " has been Changed to :-" + NewLimit + "");

			} catch (SQLException e) {
				// Database errors go to logError, tagged with getServletInfo(), instead of
				// showError.
				ApplicationHelper.logError(db.getWriter(), e, session, this.getServletInfo());
			} catch (Exception e) {
				// Catches ValidationException for a blank limit, parse failures on ID, and
				// anything else, and shows each message through showError.
				session.showError(e.getMessage());
			}

			// Runs after both the success path and the failure paths, appending the reply for this
			// request to the page.
			ApplicationHelper.appendReply(mypage, session, null);
			break;
		/*
		 * ==========================================================================
		 * ==========================================================================
		 * RENDER THE CUSTOMER DETAILS AND THE CREDIT LIMIT FORM
		 */
		default:
			/*
			 * Load the customer record and render the normal page
			 */
			dt.put("ID", ID);
			// The lookup criteria map holds only ID, so customerRecordQuery selects by ID alone
			// here.
			rs = db.query("SELECT " + SqlBuilder.customerRecordQuery(dt));
			// Advances to the first row, and every column read below comes from it.
			rs.next();
			ApplicationHelper.appendHtml(mypage, "<table class=\"table table-condensed table-striped\">"
					+ "<tr><td>" + session.getCustomerLabel() + "ID:</td>"
					+ "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("ID")) + "</span></td>" + "</tr>" + "<tr>" + "<td>"
					+ ApplicationHelper.translate(session, "Status") + ": </td>" + "<td><span >");
			// Shows Enabled when hasFlag reports flag 1 in the Status value, and Disabled
			// otherwise.
			if (ApplicationHelper.hasFlag(rs.getString("Status"), 1))
				ApplicationHelper.appendHtml(mypage, "Enabled");
			else
				ApplicationHelper.appendHtml(mypage, "Disabled");
			// Text columns pass through escapeHtml. CreditLimit and CurrentBal are instead read as
			// amounts, formatted with formatMoney and prefixed with the session currency symbol.
			ApplicationHelper.appendHtml(mypage, "</span>     </td></tr>" + "<tr><td>"
					+ ApplicationHelper.translate(session, "Title") + ": </td>" + "<td><span >   "
					+ ApplicationHelper.escapeHtml(ApplicationHelper.formatValue(rs.getString("Title"))) + "</span> </td>" + "</tr>" + "<tr>"
					+ "<td>" + session.getCustNameLabel() + ":</td>"
					+ "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("CustName")) + "</span> </td>" + "</tr>"
					+ "<tr>" + "<td>" + session.getCompanyLabel() + ":</td>"
					+ "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("CompanyName")) + "</span> </td>" + "</tr>"
					+ "<tr>" + "<td>" + ApplicationHelper.translate(session, "Gender") + ": </td>"
					+ "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("Sex")) + "</span> </td>" + "</tr>" + "<tr>"
					+ "<td>" + ApplicationHelper.translate(session, "Address") + ": </td>"
					+ "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("Address")) + "</span> </td>" + "</tr>" + "<tr>"
					+ "<td>" + ApplicationHelper.translate(session, "State/Region") + ": </td>"
					+ "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("State_Region")) + "</span> </td>" + "</tr>"
					+ "<tr>" + "<td>" + ApplicationHelper.translate(session, "Country") + ": </td>"
					+ "<td><span >  " + ApplicationHelper.escapeHtml(rs.getString("Country")) + "</span> </td>" + "</tr>"
					+ "\t\t\t\t      <tr>"
					+ "<td>" + ApplicationHelper.translate(session, "PhoneNumber") + ": </td>"
					+ "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("PhoneNumber")) + "</span>     </td>" + "</tr>" + "<tr>"
					+ "<td>" + ApplicationHelper.translate(session, "MobileNumber") + ": </td>"
					+ "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("MobileNumber")) + "</span>     </td>" + "</tr>"
					+ "<tr>" + "<td>" + ApplicationHelper.translate(session, "Email") + ": </td>"
					+ "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("Email")) + "</span>     </td>" + "</tr>"
					+ "<tr>" + "<td>" + session.getWebsiteLabel() + ": </td>"
					+ "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("Website")) + "</span>     </td>" + "</tr>"
					+ "<tr>" + "<td>&nbsp;</td>" + "<td>&nbsp;</td>" + "</tr>"
					+ "<tr>" + "<td>" + ApplicationHelper.translate(session, "CreditLimit") + ": </td>"
					+ "<td><span >   " + session.getCurrencySymbol() + " "
					+ ApplicationHelper.formatMoney(rs.getAmount("CreditLimit")) + "</span>                        </td>"
					+ "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(session, "CurrentBal") + ": </td>"
					+ "<td><span >   " + session.getCurrencySymbol() + " "
					+ ApplicationHelper.formatMoney(rs.getAmount("CurrentBal")) + "</span>                        </td>"
					+ "</tr>" + "<tr>"
					+ "<td>" + ApplicationHelper.translate(session, "LastTransDate") + ": </td>"
					+ "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("LastTransDate")) + "</span>     </td>" + "</tr>"
					+ "<tr>" + "<td>" + ApplicationHelper.translate(session, "Date Registered") + ": </td>"
					+ "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("DateReg")) + "</span>     </td>" + "</tr></table>  \n");
			// Posting rpMode 5 sends the submitted form into the save branch of this same servlet.
			ApplicationHelper.appendHiddenFields(mypage, session, scriptName, new String[] { "rpMode", "5" });
			// The hidden ID comes from the loaded row rather than the raw request parameter.
			ApplicationHelper.appendHiddenField(mypage, session, "ID", rs.getString("ID"), new String[] {});
			// Prefills the new-limit input with the current CreditLimit, rounded and then
			// formatted. Its element id is scriptName plus "NewLimit".
			ApplicationHelper.appendAmountInput(mypage, session, "NewLimit",
					ApplicationHelper.formatMoney(ApplicationHelper.roundAmount(rs.getAmount("CreditLimit"))) + "",
					session.getCurrencySymbol(), ApplicationHelper.translate(session, "New Credit Limit"), true,
					scriptName, new String[] { "id", scriptName + "NewLimit" });
			ApplicationHelper.appendPageEnd(mypage, session, scriptName);
			// The result set is closed only on this branch, after the last column read.
			rs.close();
			break;
		}

		// Reached for every mode, including 1 to 3 and a failed save, with the page built so far
		// and the mode passed along.
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper
				.translate(session, "Edit Credit Limit for specified") + " " + session.getCustomerLabel(), mypage, rpMode);
	}

	@Override
	public String getServletInfo() {
		// Also used as the source label when the save branch passes an SQLException to logError.
		return "Cust_EditCreditLimit";
	}

}
