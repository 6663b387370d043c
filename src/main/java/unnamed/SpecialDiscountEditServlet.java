/*
 * Saves one special discount row, or shows its edit form, depending on rpMode. Modes 4 and 5 read
 * the posted fields, validate and normalise them, then run a prepared update when ID is positive
 * or an insert when it is zero. The default mode loads the row when an ID is given and renders a
 * form that posts back with rpMode 5. Modes 1 to 3 add no content. After the switch, writePage
 * renders whatever HTML was built.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SpecialDiscount_Edit", urlPatterns = {
		"/SpecialDiscount_Edit", "/SpecialDiscount_Edit.jsp" })
public class SpecialDiscountEditServlet extends ApplicationServlet {

	@Override
	public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db,
			final UserSession s) {

		ApplicationHelper.checkAccess(request, response, s, db);
		ApplicationHelper.checkAccess(request, s, db, "193", true);
		final String thisScript = ApplicationHelper.getScriptName(request);
		StringBuilder _js = new StringBuilder();
		int rpMode;
		rpMode = ApplicationHelper.getIntParameter(request, "rpMode");

		QueryResult rt1;
		String query;
		switch (rpMode) {

		case 1:
		case 2:
		case 3:
			break;
		case 4:
		case 5:

			try {
				// Runs inside the try, so anything it throws is reported through the catch blocks
				// below rather than escaping.
				ApplicationHelper.checkWriteAccess(request, db, s);
				String bc = ApplicationHelper
						.getDefaultLocationId(request, s, db);
				// A missing default location is stored as 0, a value the update's location
				// condition also accepts.
				if ((bc == null) || bc.isEmpty()) {
					bc = "0";
				}
				// ID 0 means a new record and selects the insert; a positive ID selects the
				// update.
				int ID = ApplicationHelper.parseIntParam(request, "ID");
				int Status = ApplicationHelper.parseIntParam(request, "Status");
				// new records are always enabled
				if (ID == 0) {
					Status = 1;
				}
				String Discount = ApplicationHelper.getStringParam(request,
						"Discount");
				// A blank discount aborts the save before any SQL runs. The generic catch below
				// handles the ValidationException, and its message becomes a session error.
				if (ApplicationHelper.isBlank(Discount)) {
					throw new ValidationException(
							"Discount value cannot be empty");
				}
				String Currency = ApplicationHelper.getStringParam(request,
						"Currency");
				if ((Currency == null) || Currency.isEmpty()) {
					// -1 is also the currency the form preselects for a new record.
					Currency = "-1";
				}
				int MinimumAmount = ApplicationHelper.parseIntParam(request,
						"MinimumAmount");

				String Desc = ApplicationHelper.getStringParam(request, "Desc");

				String Sdt = ApplicationHelper.getStringParam(request,
						"startDate");
				// Blank dates and times become null, so setString writes SQL NULL instead of an
				// empty string.
				if (ApplicationHelper.isBlank(Sdt)) {
					Sdt = null;
				}
				String Edt = ApplicationHelper.getStringParam(request, "stopDate");
				if (ApplicationHelper.isBlank(Edt)) {
					Edt = null;
				}
				String startTime = ApplicationHelper.getStringParam(request, "startTime");
				String Stt;
				if (ApplicationHelper.isBlank(startTime)) {
					Stt = null;
				} else {
					Stt = startTime;
				}
				String stopTime = ApplicationHelper.getStringParam(request, "stopTime");
				String Ett;
				if (ApplicationHelper.isBlank(stopTime)) {
					Ett = null;
				} else {
					Ett = stopTime;
				}
				String columns = "`LocationID`=?," + "`Status`=?,"
						+ "`Discount`=?," + "`Currency`=?,"
						+ "`MinimumAmount`=?," + "`Desc`=?,"
						+ "`StartDate`=?," + "`StopDate`=?,"
						+ "`StartTime`=?," + "`StopTime`=?";
				// Without permission 35, the update also requires the row's LocationID to be the
				// user's location or 0, so rows of other locations are left unchanged.
				if (ID > 0) {
					query = ("update `special_discounts`  set" + columns
							+ " where `ID`=?"
							+ (!s.hasPermission(35) ? " and (`LocationID`=? OR `LocationID`=0)" : ""));
				} else {
					query = ("insert into `special_discounts`  set" + columns);
				}

				PreparedStatement ps = db.getConnection().prepareStatement(query);
				try {
					// Parameters 1 to 10 follow the order of the columns string, and 11 is the ID.
					// Parameter 12 is bound only under the same permission check that added the
					// location clause, so the two checks must stay in step or the placeholder
					// count will not match.
					ps.setString(1, bc);
					ps.setInt(2, Status);
					ps.setString(3, Discount);
					ps.setString(4, Currency);
					ps.setInt(5, MinimumAmount);
					ps.setString(6, Desc);
					ps.setString(7, Sdt);
					ps.setString(8, Edt);
					ps.setString(9, Stt);
					ps.setString(10, Ett);
					if (ID > 0) {
						ps.setInt(11, ID);
						if (!s.hasPermission(35)) {
							ps.setString(12, String.valueOf(s.getLocationId()));
						}
					}
					ps.executeUpdate();
				} finally {
					// Closed in finally so the statement is released even when executeUpdate
					// throws.
					ps.close();
				}
				if (ID == 0) {
					// For an insert, the new key is read back from the same connection right after
					// the statement, so the log entry and message show the real ID.
					ID = db.getLastInsertId();
				}

				ApplicationHelper.finishWrite(request, db, s);

				ApplicationHelper.logActivity(request, s, db,
						ApplicationHelper.label(s, "Updated") + " Special Discount "
								+ ApplicationHelper.label(s, "with") + " ID:" + ID);
				s.addMessage("Specified  Special Discount with ID:" + ID + " Updated");
			} catch (SQLException e) {

				ApplicationHelper.handleSqlError(db.getConnection(), e, s, getServletInfo());
			} catch (Exception e) {

				s.addError(e.getMessage());
			}

			// Runs after success and after either catch, so the save result shows whatever
			// messages or errors the session collected.
			ApplicationHelper.appendSaveResult(_js, s, null);

			break;

		default:
			int ID = ApplicationHelper.readIntParam(request, "ID");
			rt1 = null;

			// Only a positive ID loads a row, under the same location restriction as the update.
			// Otherwise rt1 stays null and the form opens empty for a new record.
			if (ID > 0) {
				rt1 = db
						.query("SELECT * FROM `special_discounts` where "
								+ " `ID`="
								+ ID
								+ ((!s.hasPermission(35) ? " and (`LocationID`="
										+ s.getLocationId()
										+ " OR `LocationID`=0)"
										: "")));
				if (!rt1.next()) {
					s.addError(ApplicationHelper.translate(s, "Record") + "  "
							+ ApplicationHelper.translate(s, "not found"));

					rt1.release();
					// Breaking here skips the form, so the page shows only the not-found error.
					break;

				}

			}

			ApplicationHelper
					.openEditForm(_js, s, thisScript, new String[] { "rpMode", "5"

					});

			// The ID and Status fields appear only when editing; a new record saves with ID 0 and
			// Status forced to 1.
			if (rt1 != null) {
				ApplicationHelper
						.appendIdField(_js,
								s,
								"ID",
								(rt1 != null ? rt1.getString("ID") : ""),
								ApplicationHelper.translate(s, "Special Discount")
										+ " ID", (thisScript
										+ "_ID"));
				ApplicationHelper.appendCheckbox(
						_js,
						s,
						"Status",
						"1",
						"0",
						(rt1 != null ? (rt1.getInt("Status") == 1) :

						true),
						ApplicationHelper.translate(s, "Status") + "("
								+ ApplicationHelper.translate(s, "enable") + "/"
								+ ApplicationHelper.translate(s, "disable") + ")",
						(null), new String[] {});

			}
			ApplicationHelper
					.appendTextField(_js, s, "Discount",
							(rt1 != null ? rt1.getString("Discount")
									: ""), ApplicationHelper.translate(s, "Discount (direct amount or %)"));
			ApplicationHelper.appendInputField(_js, s, "Desc",
					(rt1 != null ? rt1.getString("Desc") : ""),
					ApplicationHelper.translate(s, "Description"), 100);
			ApplicationHelper
					.appendLocationSelect(_js,
							s,
							(rt1 != null ? rt1.getString("LocationID")
									: ""), (null), "");

			ApplicationHelper
					.appendCurrencySelect(_js, s, thisScript,
							(rt1 != null ? rt1.getInt("Currency")
									: -1), false);

			// A new record shows a minimum of 0 in the session's default currency; an existing one
			// uses the currency stored on the row.
			ApplicationHelper
					.appendAmountField(_js,
							s,
							"MinimumAmount",
							(rt1 != null ? rt1.readDouble("MinimumAmount")
									: 0),
							(rt1 != null ? s
									.getCurrency(rt1
											.getInt("Currency"))
									: (s.getDefaultCurrency())),
							ApplicationHelper.translate(s, "Minimum Amount"), false,
							thisScript, new String[] {});

			// -1 is passed for a new record; for an existing one, valueOrDefault is given -1 as
			// the fallback for each stored date, and the time range below does the same.
			ApplicationHelper
					.appendDateRange(_js, s,
							ApplicationHelper.translate(s, "Date Period"),
							(rt1 != null ? ApplicationHelper.valueOrDefault(rt1.getString("StartDate"),
									"-1") : "-1"),
							(rt1 != null ? ApplicationHelper.valueOrDefault(rt1.getString("StopDate"),
									"-1") : "-1"), "");

			ApplicationHelper
					.appendTimeRange(_js, s,
							ApplicationHelper.translate(s, "Time Period"),
							(rt1 != null ? ApplicationHelper.valueOrDefault(rt1.getString("StartTime"),
									"-1") : "-1"),
							(rt1 != null ? ApplicationHelper.valueOrDefault(rt1.getString("StopTime"),
									"-1") : "-1"));

			ApplicationHelper.closeEditForm(_js, s, thisScript);

			// Released only after every form field has read from it.
			if (rt1 != null) {
				rt1.release();
			}
			break;
		}

		ApplicationHelper.writePage(
				request,
				response,
				db,
				s,
				ApplicationHelper.translate(s, "Edit")
						+ " "
						+ ApplicationHelper.translate(s, "Special Discount"),
				_js, rpMode);

	}

	@Override
	public String getServletInfo() {
		return "SpecialDiscount_Edit";
	}

}
