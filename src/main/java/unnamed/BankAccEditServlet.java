/*
 * Edits one bankacc row in two passes. The default mode loads the row by ID and builds a form
 * whose hidden rpMode is 5. rpMode 4 or 5 reads the submitted fields, checks the required ones,
 * runs an UPDATE, logs it and queues a session message. Modes 1 and 2 build no body. Every path
 * ends in PageUtils.renderPage, titled Edit plus the page title, after the access check and
 * privilege "6" are applied first.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class BankAccEditServlet
 */
@WebServlet(name = "Fin_BankAccEdit", urlPatterns = { "/Fin_BankAccEdit",
		"/Fin_BankAccEdit.jsp" })
public class BankAccEditServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnection db, UserSession session) {

		PageUtils.checkAccess(request, response, session, db);
		PageUtils.requirePrivileges(request, session, db, "6", true);
		final String cPageTitle = "Bank Account";
		final String scriptName = PageUtils.getScriptName(request);
		StringBuilder b = new StringBuilder();

		int rpMode = PageUtils.getIntParam(request, "rpMode");

		// The empty branch makes modes 1 and 2 reach renderPage with an empty body.
		if ((rpMode == 1) || (rpMode == 2)) {
			// nothing to output in these modes
		}

		// modes 4 and 5 save the submitted record
		else if ((rpMode == 4) || (rpMode == 5)) {

			try {

				{
					// prepareRequest runs before any submitted field is read.
					PageUtils.prepareRequest(request, db, session);

					String _ID = PageUtils.getOptionalString(request, "ID");
					int _Currency = PageUtils.getIntValue(request, "Currency");
					String _BankName = PageUtils.getOptionalString(
							request, "BankName"), _AccName = PageUtils.getOptionalString(
							request, "AccName"), _AccNumber = PageUtils.getOptionalString(
							request, "AccNumber"), _AccType = PageUtils.getOptionalString(
							request, "AccType");

					int _Status;

					// If no Status parameter is sent, 0 is stored. The form ticks its checkbox
					// only for a stored 1, so that row will show unticked next time.
					if (PageUtils.isPresent(PageUtils.getParamOrNull(request, "Status")))
						_Status = PageUtils.getIntValueStrict(request, "Status");
					else
						_Status = 0;

					int _GLAM = PageUtils.getIntValue(request, "GLAM");

					// _LocationID begins empty. With no locations, or a blank result from
					// getLocationId, it becomes "0", so the UPDATE always writes a non-blank
					// LocationID. Example: a session without locations stores '0'.
					String _LocationID = "";
					if (session.hasLocations())
						_LocationID = PageUtils.getLocationId(request, session, db, "-1");

					if (PageUtils.isBlank(_LocationID))
						_LocationID = "0";

					// necessary fields
					if (PageUtils.isBlank(_ID)) {

						throw new ValidationException(PageUtils.translate(session, "Record")
								+ "-ID " + PageUtils.translate(session, "not provided"));

					}

					if (PageUtils.isBlank(_BankName)) {
						throw new ValidationException(
								PageUtils.translate(session, "Bank Name")
										+ " "
										+ PageUtils.translate(session, "not provided"));
					}

					if (PageUtils.isBlank(_AccNumber)) {
						throw new ValidationException(
								PageUtils.translate(session, "Account Number")
										+ " "
										+ PageUtils.translate(session, "not provided"));
					}

					if (PageUtils.isBlank(_AccName)) {
						throw new ValidationException(
								PageUtils.translate(session, "Account Name")
										+ " "
										+ PageUtils.translate(session, "not provided"));
					}

					// Currency is an int from getIntValue, so its "not provided" test is
					// isEmptyValue rather than isBlank.
					if (PageUtils.isEmptyValue(_Currency)) {
						throw new ValidationException(PageUtils.translate(session, "Currency")
								+ " " + PageUtils.translate(session, "not provided"));
					}

					{
						// Each string column is passed through escapeSql inside single quotes.
						// Status is written unquoted, and Currency and GLAM are quoted ints. The
						// row is matched by the escaped ID string.
						db
								.execute("update  `bankacc` set  `Status`="
										+ _Status
										+ ""
										+ ",`BankName`='"
										+ PageUtils.escapeSql(_BankName)
										+ "'"
										+ ", `AccName`='"
										+ PageUtils.escapeSql(_AccName)
										+ "'"
										+ ", `AccNumber`='"
										+ PageUtils.escapeSql(_AccNumber)
										+ "'"
										+ ", `AccType`='"
										+ PageUtils.escapeSql(_AccType)
										+ "' "
										+ ", `LocationID`='"
										+ PageUtils.escapeSql(_LocationID)
										+ "'"
										+ ", `Currency`='"
										+ _Currency + "'" + ", `GLAM`='" + _GLAM
										+ "'" + "  where `ID`='" + PageUtils.escapeSql(_ID) + "'");
						// Logging and the success message run only if execute returned without
						// throwing.
						PageUtils.logUpdate(request, db, session);
						PageUtils.logActivity(request, session, db, PageUtils.localizeText(session,
								"Updated") + " "
								+ PageUtils.localizeText(session, cPageTitle) + " "
								+ PageUtils.localizeText(session, "with") + " ID:"
								+ _ID);

						session.addMessage(PageUtils.translate(session, "Bank account") + " "
								+ PageUtils.translate(session, "with") + " ID: "
								+ _ID + " " + PageUtils.translate(session, "updated"));
					}

				}
			}
			catch (SQLException e) {
				// SQL failures go to logSqlError, tagged with getServletInfo. Every other
				// exception, including ValidationException, becomes a session error below.
				PageUtils.logSqlError(db.getConnection(), e, session, getServletInfo());
			}

			catch (Exception e1) {
				session.addError(e1.getMessage());

			}

			// This runs after success or failure alike, so the body holds whichever messages the
			// session gathered.
			PageUtils.appendMessages(b, session, null);

		} else {
			// In form mode ID is read as a string and escaped inside quotes, unlike the integer
			// read on the details page.
			String _itemnameid = PageUtils.getStringParam(request, "ID");

			QueryResult result = db
					.query("SELECT * FROM `bankacc` where `ID`='" + PageUtils.escapeSql(_itemnameid) + "'");
			result.next();
			// The hidden rpMode of 5 sends the submitted form into the save branch above.
			PageUtils.appendHiddenParams(b, session, scriptName, new String[] { "rpMode",
					"5" });

			PageUtils.appendReadonlyField(b, session, "ID", result.getString("ID"), "ID");

			// The checkbox submits "1" or "0" and starts ticked only when the stored Status equals
			// 1.
			PageUtils.appendCheckboxField(
					b,
					session,
					"Status",
					"1",
					"0",
					result.getInt("Status") == 1,
					PageUtils.translate(session, "Status")
							+ "("
							+ PageUtils.translate(session, "enable")
							+ "/"
							+ PageUtils.translate(session, "disable")
							+ ")", null);

			PageUtils.appendCurrencyValue(b, session, result.getString("Currency"));

			// The text inputs are capped at 40, 40 and 20 characters. AccType uses
			// appendTextFieldWithLimit with 10.
			PageUtils.appendTextFieldMax(b, session, "BankName",
					result.getString("BankName"),
					PageUtils.translate(session, "Bank Name"), 40);

			PageUtils.appendTextFieldMax(b, session, "AccName",
					result.getString("AccName"),
					PageUtils.translate(session, "Account Name"), 40);

			PageUtils.appendTextFieldMax(b, session, "AccNumber",
					result.getString("AccNumber"),
					PageUtils.translate(session, "Account Number"), 20);

			PageUtils.appendTextFieldWithLimit(b, session, "AccType",
					result.getString("AccType"),
					PageUtils.translate(session, "Account Type"), 10);

			// The GLAM picker appears only when the AccrualAccounting setting is 1. Its
			// description is looked up only for GLAM > 0 and is shown as "Name - Code". Otherwise
			// it stays empty.
			if (session.getIntSetting("AccrualAccounting") == 1) {
				String _GLAMdesc = "";
				if (result.getInt("GLAM") > 0) {
					// lookup General Ledger Account -Description
					QueryResult resacc = db.query("SELECT * FROM `accounts` where `ID`="
							+ result.getString("GLAM"));
					resacc.next();
					_GLAMdesc = resacc.getString("Name") + " - "
							+ resacc.getString("Code");
					resacc.close();
				}
				PageUtils.appendAccountPicker(b, session, "accountpicker", "GLAM",
						result.getString("GLAM"),
						PageUtils.translate(session, "Mapped General Ledger Account"),
						true, false, _GLAMdesc);
			}

			if (session.hasLocations()) {
				PageUtils.appendHtml(
						b,
						"<div class=\"callout callout-info\"><p>"
								+ PageUtils.translate(
										session,
										"If the Bank-Account is for a particular "
												+ session.getLocationLabel()
												+ " then specify the "
												+ session.getLocationLabel()) + "</p>"
								+ "</div>");
				// The "-1" default matches the one the save branch passes to getLocationId.
				PageUtils.appendLocationSelect(b, session, result.getString("LocationID"),
						"-1");
			}

			PageUtils.appendBottom(b, session, scriptName);

			// The row is closed only after every read, including the GLAM lookup.
			result.close();
		}

		PageUtils.renderPage(request, response, db, session, PageUtils.translate(session, "Edit")
				+ " " + PageUtils.translate(session, cPageTitle), b, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Fin_BankAccEdit";
	}

}
