/*
 * Builds either a sales summary report for a period or the filter form that requests it, chosen by
 * the rpMode request parameter. In report modes it collects location, date, time, date-column and
 * user filters into one map. SqlBuilder turns that map into the FROM/WHERE part of four aggregate
 * queries: products sold, services rendered, payment receipts by type, and VAT totals. Each
 * query's rows are appended as HTML to one StringBuilder, and each result is released before the
 * variable is reused for the next query. After the switch, writePage renders whatever was built,
 * which is nothing for modes 4 and 5.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_Summary", urlPatterns = { "/Sales_Summary",
		"/Sales_Summary.jsp" })
public class SalesSummaryServlet extends ApplicationServlet {

	@Override
	public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db,
			final UserSession s) {

		// Both access checks run before any parameter is read or any query is made.
		ApplicationHelper.checkAccess(request, response, s, db);
		ApplicationHelper.checkAccess(request, s, db, "146", true);
		final String thisScript = ApplicationHelper.getScriptName(request);

		StringBuilder _js = new StringBuilder();
		final String title = "";
		int rpMode;
		// rpMode selects the branch below and is also handed to writePage, so the same value
		// drives both the content and the page rendering.
		rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
		QueryResult rt1;
		String locationID = "", usrID;

		int count = 0;
		// modes 1-3 render the report, any other mode except 4 and 5 renders the filter form
		switch (rpMode) {

		case 1:
		case 2:
		case 3:
			String startDate = ApplicationHelper.getStartDate(request, s);
			String stopDate = ApplicationHelper.getStopDate(request, s);
			String startTime = ApplicationHelper.getStartDateTime(request, s);
			String stopTime = ApplicationHelper.getStopDateTime(request, s);
			locationID = ApplicationHelper.getDefaultLocationId(request, s, db);

			// Defaults to DateTime, the value the filter form's first radio button preselects, so
			// a request without the field behaves like the form's default choice.
			String DateObject = "DateTime";
			if (ApplicationHelper.notEmpty(ApplicationHelper.getRawParam(request, "DateObject"))) {
				DateObject = (ApplicationHelper.getParam(request, "DateObject"));
			}
			String calendar = "";
			if (ApplicationHelper.isValid(ApplicationHelper.getRawParam(request, "UserID"))) {
				usrID = (ApplicationHelper.getParam(request, "UserID"));
			} else {
				usrID = "";
			}

			// Only non-empty values are put in the map, so an absent filter leaves its key out
			// rather than passing an empty string to SqlBuilder.
			Map<String, String> map = new HashMap<String, String>();

			if (ApplicationHelper.notEmpty(locationID)) {
				map.put("LocationID", locationID);
			}
			if (ApplicationHelper.notEmpty(s.locationIds)) {
				map.put("LocationIDs", s.locationIds);
			}
			if (ApplicationHelper.notEmpty(startDate)) {
				map.put("startDate", startDate);
			}
			if (ApplicationHelper.notEmpty(stopDate)) {
				map.put("stopDate", stopDate);
			}
			if (ApplicationHelper.notEmpty(DateObject)) {
				map.put("DateObject", DateObject);
			}
			if (ApplicationHelper.notEmpty(startTime)) {
				map.put("startTime", startTime);
			}

			if (ApplicationHelper.notEmpty(stopTime)) {
				map.put("stopTime", stopTime);
			}

			if (ApplicationHelper.notEmpty(usrID)) {
				map.put("UserID", usrID);
			}

			// without this permission a user only sees his own sales
			if (!s.hasPermission(244)) {
				// put replaces any UserID taken from the request above, so the session user's ID
				// wins whenever the permission is missing.
				map.put("UserID", s.getUserId() + "");
			}
			// The heading shows the plain dates unless a start time was given. In that case each
			// date is joined to its time with a space and formatted in the session's time zone and
			// date-time format.
			String Sdt = startDate, Edt = stopDate;
			if (!startTime.isEmpty()) {
				Sdt = ApplicationHelper.formatDateTime(s.timeZone,
						s.getDateTimeFormat(), (startDate + " " + startTime));
				Edt = ApplicationHelper.formatDateTime(s.timeZone,
						s.getDateTimeFormat(), (stopDate + " " + stopTime));
			}
			// The period heading is written only when the _4mdash parameter is empty or absent.
			if (!ApplicationHelper.notEmpty(ApplicationHelper.getRawParam(request, "_4mdash"))) {
				ApplicationHelper.appendHtml(_js, "<h3 >" + "Between " + Sdt + " and " + Edt + "</h3>");
			}

			// Groups sold lines by product. SumQty totals the quantities, and SumAmount totals the
			// net line value: unit price minus item discount, times quantity, times the invoice's
			// ToGCRate. AvgSoldPrice averages the net unit price converted the same way. For
			// example, two lines of 3 at 10 with a discount of 1 and rate 1 give SumQty 6,
			// SumAmount 54 and AvgSoldPrice 9.
			rt1 = db
					.query("SELECT  `products`.`Name` as `Product`"
							+ ",`products`.`Measure` " + ",sum(`Qty`) as `SumQty` "
							+ " ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`*`invoice`.`ToGCRate`) as `SumAmount` "
							+ " ,avg((`UnitPriceA`-`ItemDiscount`)*`invoice`.`ToGCRate`) as `AvgSoldPrice` "
							+ SqlBuilder.salesFromClause(false, false, false, false, map)
							+ " group by `stocks`.`PID`");
			// next() only tests for at least one row, and beforeFirst() rewinds so the while loop
			// below still visits that first row. With no rows, the whole section, heading
			// included, is skipped.
			if (rt1.next()) {
				rt1.beforeFirst();

				ApplicationHelper.appendHtml(_js, "<h3 >" + "Sold " + ((s.getProductLabel())) + "s" + "</h3>");
				ApplicationHelper.appendHtml(
						_js,
						"<div  class=\"scrolldiv table-responsive\">"
								+ ""
								+ "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
								+ "<thead><tr>" + "<th st=\"0\">"
								+ ApplicationHelper.translate(s, s.getProductLabel())
								+ "</th>"
								+ "<th  st=\"2\" >"
								+ ApplicationHelper.translate(s, "Qty")
								+ "</th>"
								+ "<th  st=\"2\" >"
								+ ApplicationHelper.translate(s, "Unit Price")
								+ "</th>"
								+ "<th  st=\"2\" >"
								+ ApplicationHelper.translate(s, "Amount")
								+ "</th>"
								+ "</tr>" + "</thead>"
								+ "<tbody>");
				// Slot indexes 1 and 3 line up with the Qty and Amount column positions, and the
				// footer reads back those same two slots. The Unit Price column gets no total
				// because averages are not summed.
				CurrencyTotals currencyTotals1 = new CurrencyTotals(0);
				while (rt1.next()) {
					count++;

					currencyTotals1.add(1, rt1
							.readDouble("SumQty"));
					currencyTotals1
							.add(3, rt1.readDouble("SumAmount"));

					// Quantity is formatted with the product's Measure, unlike the services table,
					// which has no measure column.
					ApplicationHelper.appendHtml(_js, "<tr><td>"
							+ rt1.getString("Product")
							+ "</td><td>"
							+ ApplicationHelper.formatQuantity(rt1.readDouble("SumQty"), rt1.getString("Measure"))
							+ "</td><td>"
							+ ApplicationHelper.formatNumber(rt1.readDouble("AvgSoldPrice"))
							+ "</td><td>"
							+ ApplicationHelper.formatNumber(rt1.readDouble("SumAmount"))
							+ "</td>"
							+

							"</tr>");

				}
				ApplicationHelper.appendHtml(_js, "</tbody>" + "<tfoot><tr>" + "<th>"
						+ ApplicationHelper.translate(s, "Totals") + ": </th>"
						+ "<th  >" + ApplicationHelper.formatNumber(currencyTotals1.getTotal(1)) + "</th>" + "<th></th>"
						+ "<th>" + ApplicationHelper.formatNumber(currencyTotals1.getTotal(3)) + "</th>"

						+ "</tr>" + "</tfoot>" + "</table>" + "</div>");

			}
			// Released before rt1 is reassigned to the next query; each of the four results is
			// released this way even when it had no rows.
			rt1.release();

			// Computes the same three aggregates as the product query, but over service lines and
			// grouped by ServiceID.
			rt1 = db
					.query("SELECT  `services`.`Name` as `Service`"
							+ " ,sum(`Qty`) as `SumQty` "
							+ " ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`*`invoice`.`ToGCRate`) as `SumAmount` "
							+ " ,avg((`UnitPriceA`-`ItemDiscount`)*`invoice`.`ToGCRate`) as `AvgSoldPrice` "
							+ SqlBuilder.serviceFromClause(false, false, false, false, map)
							+ " group by `ServiceID`");
			if (rt1.next()) {
				rt1.beforeFirst();

				ApplicationHelper.appendHtml(_js, "<h3 >" + "Rendered " + ((s.getServiceLabel())) + "s" + "</h3>");
				ApplicationHelper.appendHtml(
						_js,
						"<div  class=\"scrolldiv table-responsive\">"
								+ ""
								+ "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
								+ "<thead><tr>" + "<th st=\"0\">"
								+ ApplicationHelper.translate(s, s.getServiceLabel())
								+ "</th>"
								+ "<th  st=\"2\" >"
								+ ApplicationHelper.translate(s, "Qty")
								+ "</th>"
								+ "<th  st=\"2\" >"
								+ ApplicationHelper.translate(s, "Unit Price")
								+ "</th>"
								+ "<th  st=\"2\" >"
								+ ApplicationHelper.translate(s, "Amount")
								+ "</th>"
								+ "</tr>" + "</thead>"
								+ "<tbody>");
				// A fresh totals object, so the service footer does not include the product
				// figures.
				CurrencyTotals currencyTotals1 = new CurrencyTotals(0);
				while (rt1.next()) {
					count++;

					currencyTotals1.add(1, rt1
							.readDouble("SumQty"));
					currencyTotals1
							.add(3, rt1.readDouble("SumAmount"));

					ApplicationHelper.appendHtml(
							_js,
							"<tr><td>"
									+ rt1.getString("Service")
									+ "</td><td>"
									+ ApplicationHelper.formatNumber(rt1.readDouble("SumQty"))
									+ "</td><td>"
									+ ApplicationHelper.formatNumber(rt1.readDouble("AvgSoldPrice"))
									+ "</td><td>"
									+ ApplicationHelper.formatNumber(rt1.readDouble("SumAmount")) + "</td>"
									+ "</tr>");

				}
				ApplicationHelper.appendHtml(_js, "</tbody>" + "<tfoot><tr>" + "<th>"
						+ ApplicationHelper.translate(s, "Totals") + ": </th>"
						+ "<th  >" + ApplicationHelper.formatNumber(currencyTotals1.getTotal(1)) + "</th>" + "<th></th>"
						+ "<th>" + ApplicationHelper.formatNumber(currencyTotals1.getTotal(3)) + "</th>"

						+ "</tr>" + "</tfoot>" + "</table>" + "</div>");

			}
			rt1.release();
			// Sums each receipt amount converted by ToGCRate, grouped by the PaymentMode plus
			// BankPType sum. Here SqlBuilder gets the ReceiptRevertionLimit flag, where the
			// services query passed false.
			rt1 = db
					.query("SELECT sum(`Amount`*`ToGCRate`) as `data`"
							+ ",(`PaymentMode`+`BankPType`) as `PType` "
							+ SqlBuilder.serviceFromClause(false, s.getFlag("ReceiptRevertionLimit"),
									false, false, map)
							+ " group by `PType` ");
			if (rt1.next()) {
				rt1.beforeFirst();
				ApplicationHelper.appendHtml(_js, "<h3 >Payment-Receipts</h3>");
				ApplicationHelper.appendHtml(
						_js,
						"<div >"
								+ "<table class=\" table table-condensed table-striped table-hover\" >"
								+ "<thead><tr><th>" + "Type" + "</th>"
								+ "<th>" + "Amount" + "</th></tr></thead>"
								+ "<tbody>");
				while (rt1.next()) {

					// t1 starts empty, so a PType sum outside 0 to 7 matches no case and renders a
					// blank type cell while its amount is still shown.
					String t1 = "";
					// PType is the payment mode plus the bank payment type
					switch (rt1.getInt("PType")) {
					case 0:
						t1 = "Cash";
						break;
					case 1:
						t1 = "Bank";
						break;
					case 2:
						t1 = "Bank-POS";
						break;
					case 3:
						t1 = "Bank-Transfer";
						break;
					case 4:
						t1 = "Bank-Deposit";
						break;
					case 5:
						t1 = "Bank-Cheque";
						break;
					case 6:
						t1 = "Bank-Others";
						break;
					case 7:
						t1 = "Bank-Payment-Gateway";
						break;

					}

					// Amounts are labelled with the session's default currency; the sums were
					// already multiplied by ToGCRate in SQL.
					ApplicationHelper.appendHtml(_js, "<tr><td>" + t1 + "</td><td>"
							+ ApplicationHelper.formatAmount(rt1.getString("data"), s.getDefaultCurrency())
							+ "</td></tr>");

				}

				ApplicationHelper.appendHtml(_js, "</tbody>" + "    </table>" + "</div>");

			}
			rt1.release();
			// With no group by, this aggregate query yields one row. data is the total VAT and
			// data2 the total of invoice Totals, both converted by ToGCRate, and SqlBuilder gets
			// the InvoiceRevertionLimit flag.
			rt1 = db
					.query("SELECT sum(`Vat`*`ToGCRate`) as `data`"
							+ ",sum(`Total`*`ToGCRate`) as `data2` "
							+ SqlBuilder.salesFromClause(false, s.getFlag("InvoiceRevertionLimit"),
									false, false, map));
			if (rt1.next()) {
				// The tax table is shown only when the VAT sum is positive; zero or negative VAT
				// hides the whole section.
				if (rt1.readDouble("data") > 0) {

					ApplicationHelper.appendHtml(_js, "<h3 >" + "Taxes" + "</h3>");
					ApplicationHelper.appendHtml(
							_js,
							"<div >"
									+ "<table class=\"table table-condensed table-striped table-hover\" >"
									+ "<thead><tr><th>" + "Tax(VAT) Amount"
									+ "</th>" + "<th>" + "Base Amount"
									+ "</th></tr></thead>" + "<tbody>");

					ApplicationHelper.appendHtml(_js, "<tr><td>"
							+ ApplicationHelper.formatAmount(rt1.getString("data"), s.getDefaultCurrency())
							+ "</td><td>"
							+ ApplicationHelper.formatAmount(rt1.getString("data2"), s.getDefaultCurrency())
							+ "</td></tr>");


					ApplicationHelper.appendHtml(_js, "</tbody>" + "    </table>"
							+ "</div>");
				}
			}
			rt1.release();

			break;

		case 4:
		case 5:
			break;

		// Any rpMode other than 1 to 5 shows the filter form, which posts back to this same
		// servlet.
		default:

			ApplicationHelper.openSearchForm(_js, s, thisScript, new String[] {});
			ApplicationHelper.appendStandardFilters(_js, s);

			ApplicationHelper.appendPeriodFilters(_js, s);

			ApplicationHelper
					.appendFormRow(_js,
							s,
							ApplicationHelper.translate(s, "Date")
									+ " "
									+ ApplicationHelper.translate(s, "parameter") + " "
									+ ApplicationHelper.translate(s, "to") + " "
									+ ApplicationHelper.translate(s, "use"),
							"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"
									+ ApplicationHelper.translate(s, "Value") + " "
									+ ApplicationHelper.translate(s, "Date")
									+ "  &nbsp;&nbsp;&nbsp;&nbsp;" +

									"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"
									+ ApplicationHelper.translate(s, "Date")
									+ " "
									+ ApplicationHelper.translate(s, "Written")
									+ " \n");

			// The picker is prefilled with the request's UserID when it is valid, the same check
			// the report branch applies before filtering by user.
			ApplicationHelper
					.appendPicker(_js,
							s,
							"userpicker",
							"UserID",
							(ApplicationHelper
									.isValid(ApplicationHelper
											.getRawParam(request, "UserID")) ? ApplicationHelper
									.getParam(request, "UserID")
									: ""), ApplicationHelper.translate(s, s.getUserLabel())
									+ "-ID",
							new String[] {});

			ApplicationHelper.closeSearchForm(_js, s, thisScript);

		}
		// Runs for every mode; for modes 4 and 5, _js is still empty at this point.
		ApplicationHelper.writePage(
				request,
				response,
				db,
				s,
				ApplicationHelper.translate(s, "View")
						+ " "
						+ ApplicationHelper.translate(s, s.getSalesLabel()) + " " + "Summary", _js,
				rpMode);

	}

	@Override
	public String getServletInfo() {
		// Returns the same name used in the WebServlet annotation.
		return "Sales_Summary";
	}
}
