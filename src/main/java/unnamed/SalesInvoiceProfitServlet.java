/*
 * Serves a sales line-item report that lists each sold invoice item with its cost, sale price,
 * discount and profit, and totals those figures per currency. renderPage reads rpMode: values 1 to
 * 3 gather filter parameters into a map, build one paged SQL statement through
 * SqlBuilder.invoiceItemsQuery and walk the result once, appending an HTML table (mode 1) or XML
 * (mode 2) to a shared StringBuilder while adding each row into CurrencyTotals buckets. Values
 * outside 1 to 5 append a filter form that posts back to the same script. Every path ends by
 * handing the builder and rpMode to ApplicationHelper.outputPage, and escapeMarkup encodes
 * database text placed into the markup.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Displays profit/details/records of each invoice line item
 */
@WebServlet(name = "Sales_InvoiceViewItems_Profit", urlPatterns = { "/Sales_InvoiceViewItems_Profit",
		"/Sales_InvoiceViewItems_Profit.jsp" })
public class SalesInvoiceProfitServlet extends ApplicationServlet {

	/**
	 * Renders the sold products / profit report (HTML or XML) or its filter form
	 */
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
							  UserSession session) {
		// Session verification runs first, then the access check on form 105, and both run before
		// any filter is read or any query is issued.
		ApplicationHelper.verifySession(request, response, session, db);
		// formAccessID reaches checkAccess as the string "105". safeoperation 244 is the
		// permission checked before the UserID override further down.
		final int formAccessID = 105,
				safeoperation = 244;

		ApplicationHelper.checkAccess(request, session, db, "" + formAccessID, true);

		// scriptName is used only by the filter form, where it goes to startForm, the category and
		// class fields, and endForm.
		String scriptName = ApplicationHelper.getScriptName(request);
		String pageHeader = "";

		// Every branch only appends markup to outpr. The builder is passed to outputPage once, at
		// the very end.
		StringBuilder outpr = new StringBuilder();
		// BEGIN MODE SELECTOR
		int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");// Get
		// Report Execution Mode
		switch (rpMode) {
			// Modes 1 (HTML), 2 (XML) and 3 share the whole query and totalling path. Mode 3 takes
			// none of the mode-1 or mode-2 append branches, so this block adds nothing to outpr
			// for it.
			case 1:
			case 2:
			case 3: { // 1,2,3
				String startDate;
				String stopDate;

				// The dates are read from the request or the session through the helpers. Both are
				// blanked a few lines down when DateObject is -1.
				startDate = ApplicationHelper.getStartDate(request, session);
				stopDate = ApplicationHelper.getStopDate(request, session);

				String locationid = "";

				locationid = ApplicationHelper.getLocationId(request, session, db);

				int currencyIndex;
				// currencyIndex 1 makes the row loop multiply every amount by the row's ToGCRate
				// and pool all rows into one total. Any other value keeps each row in its own
				// Currency at rate 1.
				currencyIndex = ApplicationHelper.getCurrencyOption(request);

				// Prepare Display Query addon
				ApplicationHelper.getExtraColumns(currencyIndex);
				String sql0 = "", sql1 = "", sql2 = "", sql3 = "", sql4 = "";
				String sql5 = "", sql6 = "", sql7 = "", sql8 = "", sql_DateObject = "";

				// DateObject names the date the range applies to. The form offers DateTime,
				// DateTimeWritten and -1, and DateTime is used whenever the parameter is empty.
				sql_DateObject = "DateTime";
				if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "DateObject")))
					sql_DateObject = ApplicationHelper.getSafeParameter(request, "DateObject");

				// With -1 both dates become empty, so startDate and stopDate are left out of
				// queryparams below while DateObject=-1 itself is still passed on.
				if (sql_DateObject.equalsIgnoreCase("-1")) {
					startDate = "";
					stopDate = "";
				}// User selected ignore Date
				String sql_CustomerID, sql_InvoiceID, sql_Currency, sql_ProductID, sql_Note, sql_Qty, sql_UserID,
						sql_UnitPrice;
				String sql_Supplied, sql_Paid, sql_SupplierID, sql_CategoryID, sql_ClassID, sql_AnonymousName;
				sql_CustomerID = "";
				sql_InvoiceID = "";
				sql_Currency = "";
				sql_ProductID = "";
				sql_Note = "";
				sql_Qty = "";
				sql_UserID = "";
				sql_UnitPrice = "";
				sql_Supplied = "";
				sql_SupplierID = "";
				sql_CategoryID = "";
				sql_ClassID = "";
				sql_Paid = "";
				sql_AnonymousName = "";
				// is_walkin becomes true only through a non-empty AnonymousName and is passed as
				// the first argument to SqlBuilder.invoiceItemsQuery.
				boolean is_walkin = false;

				// input check begin
				if (ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "CustomerID")))
					sql_CustomerID = ApplicationHelper.getSafeParameter(request, "CustomerID");
				// As with CustomerID above, each filter here is taken only when its raw value
				// passes isValid, and it is then read again through getSafeParameter. Otherwise it
				// keeps its empty default and is skipped when the map is built.
				if (ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "InvoiceID")))
					sql_InvoiceID = ApplicationHelper.getSafeParameter(request, "InvoiceID");
				if (ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "Currency")))
					sql_Currency = ApplicationHelper.getSafeParameter(request, "Currency");
				if (ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "ProductID")))
					sql_ProductID = ApplicationHelper.getSafeParameter(request, "ProductID");
				if (ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "Note")))
					sql_Note = ApplicationHelper.getSafeParameter(request, "Note");
				if (ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "Qty")))
					sql_Qty = ApplicationHelper.getSafeParameter(request, "Qty");
				if (ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "UserID")))
					sql_UserID = ApplicationHelper.getSafeParameter(request, "UserID");
				if (ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "UnitPrice")))
					sql_UnitPrice = ApplicationHelper.getSafeParameter(request, "UnitPrice");
				if (ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "Supplied")))
					sql_Supplied = ApplicationHelper.getSafeParameter(request, "Supplied");
				if (ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "SupplierID")))
					sql_SupplierID = ApplicationHelper.getSafeParameter(request, "SupplierID");
				if (ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "CategoryID")))
					sql_CategoryID = ApplicationHelper.getSafeParameter(request, "CategoryID");
				if (ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "ClassID")))
					sql_ClassID = ApplicationHelper.getSafeParameter(request, "ClassID");
				if (ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "Paid")))
					sql_Paid = ApplicationHelper.getSafeParameter(request, "Paid");

				// AnonymousName is checked with isNotEmpty rather than isValid. When present it
				// replaces any picked CustomerID with "0" and flags the query as walk-in, so a
				// walk-in name always takes precedence over a chosen customer.
				if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "AnonymousName"))) {
					sql_AnonymousName = ApplicationHelper.getSafeParameter(request, "AnonymousName");
					sql_CustomerID = "0";
					is_walkin = true;
				}

				// Empty filters are never put into queryparams, so invoiceItemsQuery sees only the
				// keys that carry a value. Keys match the request parameter names, except that
				// startDate, stopDate, orderby and LocationIDs come from helpers or the session.
				Map<String, String> queryparams = new HashMap<>();
				if (ApplicationHelper.isNotEmpty(sql_InvoiceID))
					queryparams.put("InvoiceID", sql_InvoiceID);
				if (ApplicationHelper.isNotEmpty(sql_CustomerID))
					queryparams.put("CustomerID", sql_CustomerID);
				if (ApplicationHelper.isNotEmpty(sql_AnonymousName))
					queryparams.put("AnonymousName", sql_AnonymousName);
				if (ApplicationHelper.isNotEmpty(sql_Supplied))
					queryparams.put("Supplied", sql_Supplied);
				if (ApplicationHelper.isNotEmpty(sql_SupplierID))
					queryparams.put("SupplierID", sql_SupplierID);
				if (ApplicationHelper.isNotEmpty(locationid))
					queryparams.put("LocationID", locationid);
				// LocationIDs comes from the session rather than the request and is added
				// alongside any single LocationID the helper returned.
				if (ApplicationHelper.isNotEmpty(session.locationIds))
					queryparams.put("LocationIDs", session.locationIds);
				if (ApplicationHelper.isNotEmpty(sql_UserID))
					queryparams.put("UserID", sql_UserID);
				if (ApplicationHelper.isNotEmpty(sql_ProductID))
					queryparams.put("ProductID", sql_ProductID);
				if (ApplicationHelper.isNotEmpty(sql_Note))
					queryparams.put("Note", sql_Note);
				if (ApplicationHelper.isNotEmpty(sql_Currency))
					queryparams.put("Currency", sql_Currency + "");
				if (ApplicationHelper.isNotEmpty(sql_Qty))
					queryparams.put("Qty", sql_Qty);
				if (ApplicationHelper.isNotEmpty(sql_UnitPrice))
					queryparams.put("UnitPrice", sql_UnitPrice);
				if (ApplicationHelper.isNotEmpty(startDate))
					queryparams.put("startDate", startDate);
				if (ApplicationHelper.isNotEmpty(stopDate))
					queryparams.put("stopDate", stopDate);
				if (ApplicationHelper.isNotEmpty(sql_DateObject))
					queryparams.put("DateObject", sql_DateObject);
				if (ApplicationHelper.isNotEmpty(sql_CategoryID))
					queryparams.put("CategoryID", sql_CategoryID);
				if (ApplicationHelper.isNotEmpty(sql_ClassID))
					queryparams.put("ClassID", sql_ClassID);
				if (ApplicationHelper.isNotEmpty(sql_Paid))
					queryparams.put("Paid", sql_Paid);

				// without this permission a user only sees own records
				if (!session.hasPermission(safeoperation))
					queryparams.put("UserID", session.getUserId() + "");

				// HashMap.put replaces existing values, so the permission check just above
				// overwrites any user-picked UserID with the session user's own ID. orderby is
				// always "1" for this report.
				queryparams.put("orderby", "1");
				// createPaging supplies both the SELECT column list and the limit clause. sql0 is
				// therefore columns, then the query body from invoiceItemsQuery, then the limit,
				// and that same text is later handed to pagingXml and pagingHtml.
				QueryParts paging_display = ApplicationHelper.createPaging(request, session);
				sql0 = "SELECT " + paging_display.getColumns() + SqlBuilder.invoiceItemsQuery(is_walkin, false, queryparams);
				sql0 += " " + paging_display.limitClause;
				// Populate the record set
				QueryResult srs0 = db.query(sql0);
				// counter numbers the rows fetched for this page. It feeds the XML SN attribute
				// and the Total Records figure.
				int counter = 0;
				int altern = 0;

				// canviewsplied is 1 unless the session hides supplied status. It decides both the
				// Sup header cell and the matching row cell, and XML clients receive it as
				// CanViewSupplied.
				int canviewsplied = 1;
				if (session.getHideSupplied() == 1)
					canviewsplied = 0;

				// BEGIN BASIC
				if (rpMode == 1) {
					// Header cells depend on the same three conditions as the row cells: supplied
					// visibility, CustomersCanGetDiscountDuringInvoicing, which adds two columns
					// (Discount and %), and UseProductsAttributes, which adds Category and Class.
					// Changing a condition on one side without the other shifts every later column
					// out of line.
					ApplicationHelper.append(outpr, "<div  class=\"scrolldiv table-responsive\">" + "<table "
							+ "class=\"advtablesorter table table-condensed table-striped table-hover\" >"
							+ "<thead><tr>"

							// not to be summed up
							+ "<th  class=\"notaggregateable\" st=\"1\">" + ApplicationHelper.translate(session, session.getInvoiceLabel())
							+ " ID</th>" +

							"<th st=\"0\">" + ApplicationHelper.translate(session, session.getCustomerLabel()) + "</th>" + "<th class=\"aggdate\" st=\"4\">"
							+ ApplicationHelper.translate(session, "Date/Time") + "</th>" +

							(canviewsplied == 1
									? "<th title=\"" + ApplicationHelper.translate(session, "Supplied") + "\" st=\"0\">"
									+ ApplicationHelper.translate(session, "Sup") + "</th>"
									: "")
							+ "<th title=\"" + ApplicationHelper.translate(session, "Paid") + "\" st=\"0\">PD</th>" +

							"<th st=\"0\">" + ApplicationHelper.translate(session, "Name") + "</th>" +

							"<th class=\"aggregateable\" st=\"2\" >" + ApplicationHelper.translate(session, "Qty") + "</th>" +

							"<th st=\"2\">" + ApplicationHelper.translate(session, "Unit Cost Price") + "</th>"
							+ "<th st=\"2\">" + ApplicationHelper.translate(session, "Unit Sold Price") + "</th>"
							+ "<th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Amount")
							+ "</th>" +

							(session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1
									? "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Discount") + "</th>"
									+ "<th st=\"1\">%</th>"
									: "")
							+ "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Cost Price") + "</th>"
							+ "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Profit Margin") + "</th>"

							+ "<th st=\"1\">" + ApplicationHelper.translate(session, "Stock") + " ID</th>" +

							"<th title=\"" + ApplicationHelper.translate(session, session.getProductLabel()) + " ID\" st=\"1\">PID</th>"
							+ "<th title=\"" + ApplicationHelper.translate(session, "Written By") + "\" st=\"1\">UID</th>" +

							(session.getIntSetting("UseProductsAttributes") == 1
									? "<th st=\"0\">" + ApplicationHelper.translate(session, session.getCategoryLabel()) + "</th>" + "<th st=\"0\">"
									+ ApplicationHelper.translate(session, session.getClassLabel()) + "</th>"
									: "")

							+ "<th title=\"" + ApplicationHelper.translate(session, session.getSupplierLabel()) + " ID\" st=\"0\">SID</th>" + "</tr>"
							+ "</thead>" +

							"<tbody>");
				}

				// BEGIN XML
				if (rpMode == 2) {
					// Opens a data element that is closed only after the totals. pagingXml gets
					// the same sql0, and SD and PA echo the two settings that decide the optional
					// HTML columns.
					ApplicationHelper.append(outpr,

							"<data>" + ApplicationHelper.pagingXml(session, db, paging_display, sql0)
									+ "<CanViewSupplied>" + canviewsplied + "</CanViewSupplied>" +

									"<SD>" + session.getSetting("CustomersCanGetDiscountDuringInvoicing") + "</SD>" +

									"<PA>" + session.getSetting("UseProductsAttributes") + "</PA>" +

									""

					);
				}

				// Aggregate Sums per currency
				Map<Integer, CurrencyTotals> sums = new HashMap<>();
				// Both values are reset at the start of every row, so a rate or currency never
				// carries over from the previous row.
				float conversion_rate = 1;
				int reported_currency = 0;
				// iterate results
				while (srs0.next()) {

					if (altern == 1) {
						altern = 0;
					} else {
						altern = 1;
					}
					counter++;

					conversion_rate = 1;
					reported_currency = 0;

					// With currencyIndex 1 the rate is the row's ToGCRate and every row lands in
					// bucket 0. Otherwise the rate stays 1 and the bucket key is the row's
					// Currency. For example, rows with Currency 2, 2 and 5 make two buckets, while
					// the same rows under currencyIndex 1 make one.
					switch (currencyIndex) {

						case 1:
							// Every money figure on this row, in cells, attributes and bucket
							// sums, is multiplied by this rate. A rate of 0.5 turns a 12 unit
							// price into 6.
							conversion_rate = srs0.readFloat("ToGCRate");
							break;
						default: {
							// The row's Currency keys both its bucket and the symbol formatMoney
							// shows on this row.
							reported_currency = srs0.getInt("Currency");
						}
						break;
					}

					// Buckets are created on first use, so sums holds one CurrencyTotals per
					// currency seen in this page. With no rows it stays empty and no Sum lines are
					// produced. Slots 1 to 5 hold quantity, amount, profit, discount and cost, as
					// the comments below show.
					CurrencyTotals currencies = sums.get(reported_currency);
					if (currencies == null)
					{
						currencies = new CurrencyTotals(reported_currency);
						sums.put(reported_currency,currencies);
					}
					// 1 is aggregate qty
					currencies.add(1, srs0.readNumber("Qty"));
					// 2 is aggregate money
					currencies.add(2, srs0.readNumber("UnitPriceE") * srs0.readNumber("Qty") * conversion_rate);
					// 3 is aggregate profit
					currencies.add(3, (srs0.readNumber("UnitPriceA") - srs0.readNumber("UnitCostPrice") - srs0.readNumber("ItemDiscount"))
							* srs0.readNumber("Qty") * conversion_rate);
					// 4 is aggregate discount
					currencies.add(4, (srs0.readNumber("ItemDiscount")) * srs0.readNumber("Qty") * conversion_rate);
					// 5 is aggregate wholesale money
					currencies.add(5, (srs0.readNumber("UnitCostPrice")) * srs0.readNumber("Qty") * conversion_rate);

					// BEGIN BASIC
					if (rpMode == 1) {
						// The cells repeat the bucket formulas. With Qty 3, UnitPriceE 12,
						// UnitPriceA 10, UnitCostPrice 6, ItemDiscount 1 and rate 1, they show
						// Amount 36, Discount 3, Cost Price 18 and Profit (10-6-1)*3 = 9. Amount
						// uses UnitPriceE while profit uses UnitPriceA. A CustomerID 0 row shows
						// the ID and name without a Cust_Details link. Names, notes, measures,
						// category and class text pass through escapeMarkup.
						ApplicationHelper.append(outpr, "<tr>" +

								"         <td><a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID="
								+ srs0.getString("InvoiceID") + "&rto=1','Print " + session.getInvoiceLabel() + ":"
								+ srs0.getString("InvoiceID") + "')\" " + "title=\"View Details/Print: ID="
								+ srs0.getString("InvoiceID") + "\">" + ""
								+ srs0.getString("InvoiceID") + "</a>"
								+ "</td>" +

								"<td>"
								+ (srs0.getInt("CustomerID") == 0
								? (srs0.getString("CustomerID") + " : " + escapeMarkup(srs0.getString("CustomerNameMerged")))
								: ("<a href=\"Cust_Details.jsp?_durl=1&ID=" + srs0.getString("CustomerID") + "\" title=\""
								+ ApplicationHelper.translate(session, "Details of") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " with ID:"
								+ srs0.getString("CustomerID") + "\">" + escapeMarkup(srs0.getString("CustomerNameMerged"))
								+ "</a>"))
								+ "</td>"

								+ "<td>"
								+ ApplicationHelper.formatDateTime(session.locale, session.getTimeZone(),
								srs0.getString("DateTime") + " " + srs0.getString("DateTime_"))
								+ "</td>"
								+ (canviewsplied == 1
								? "<td>" + (srs0.getInt("Supplied") == 1
								? "<i class=\"taskicon green fa fa-check \" title=\"Supplied\" "
								+ "alt=\"1\"/>"
								: "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\" "
								+ " alt=\"0\"/>")
								+ "</td>"
								: "")
								+ "<td>" + (srs0.getInt("Paid") == 1
								? "<i class=\"taskicon green fa fa-check \" title=\"Yes\" "
								+ " alt=\"Yes\"/>"
								: "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\" "
								+ " alt=\"No\"/>")
								+ "</td>"

								+ "<td>" + escapeMarkup(srs0.getString("Product")) + " " + escapeMarkup(srs0.getString("Note"))
								+ "</td>\t\n" +

								"<td>"
								+ ApplicationHelper.formatQuantity(srs0.readNumber("Qty"), escapeMarkup(srs0.getString("Measure")))
								+ "</td>" +

								"<td>"
								+ ApplicationHelper.formatMoney(
								(srs0.readNumber("UnitCostPrice")) * conversion_rate,
								session.getCurrencySymbol(reported_currency))
								+ "</td>" +
								"<td>" + ApplicationHelper.formatMoney(srs0.readNumber("UnitPriceE") * conversion_rate, session.getCurrencySymbol(reported_currency)) + "</td>"
								+ "<td>" + ApplicationHelper.formatMoney(srs0.readNumber("UnitPriceE") * srs0.readNumber("Qty") * conversion_rate, session.getCurrencySymbol(reported_currency)) + "</td>" +

								(session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1
										? "<td>" + ApplicationHelper.formatMoney((srs0.readNumber("ItemDiscount")) * srs0.readNumber("Qty") * conversion_rate, session.getCurrencySymbol(reported_currency)) + "</td>"
										+ "<td>" + ApplicationHelper.formatValue(srs0.getDouble("DPercent")) + "</td>"
										: "")
								+ "<td>" + ApplicationHelper.formatMoney((srs0.readNumber("UnitCostPrice")) * srs0.readNumber("Qty") * conversion_rate, session.getCurrencySymbol(reported_currency)) + "</td>" +

								"<td>" + ApplicationHelper.formatMoney((srs0.readNumber("UnitPriceA") - srs0.readNumber("UnitCostPrice") - srs0.readNumber("ItemDiscount")) *
								srs0.readNumber("Qty") * conversion_rate, session.getCurrencySymbol(reported_currency)) +
								"</td>" +

								"<td>" + "<a href=\"StockCard.jsp?_durl=1&ID=" + srs0.getString("StockID")
								+ "\" title=\"View Stock Card/History\">" + "" + srs0.getString("StockID")
								+ "" + "</a>" + "</td>" +

								"<td>" + "<a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + srs0.getString("ProductID") + "\" title=\""
								+ "Details of Product with ID:" + srs0.getString("ProductID") + "\">" + "" + srs0.getString("ProductID")
								+ "" + "</a>" + "</td>" +
								"<td>" + srs0.getString("UserID") + " : " + escapeMarkup(session.getUserName(srs0.getInt("UserID"))) + "</td>" +

								// Here we check for Products attributes
								(session.getIntSetting("UseProductsAttributes") == 1
										? "<td>" + escapeMarkup(srs0.getString("Category")) + "</td>" + "<td>" + escapeMarkup(srs0.getString("Class")) + "</td>"
										: "")
								+ "<td><a " + " href=\"Supp_Details.jsp?_durl=1&ID=" + srs0.getString("SupplierID") + "\" " + "title=\"Details of "
								+ session.getSupplierLabel() + " with ID:" + srs0.getString("SupplierID") + "\">" + "" + srs0.getString("SupplierID") + ""
								+ "</a>" + "</td>\t" +

								"</tr>");
					}
					// END BASIC

					// BEGIN XML
					if (rpMode == 2) {
						// Each Result element carries the HTML row's figures as attributes,
						// formatted to two decimals by formatNumber. It adds DateTimeWritten plus
						// the category and class IDs and names, and the discount and category
						// attributes are written whatever the two settings say.
						ApplicationHelper.append(outpr,

								("<Result " + "SN=\"" + (counter) + "\" " + "CustomerID=\"" + srs0.getString("CustomerID") + "\" "
										+ "Supplied=\"" + srs0.getInt("Supplied") + "\" " + "Paid=\"" + srs0.getInt("Paid") + "\" "
										+ "CustomerName=\"" + escapeMarkup(srs0.getString("CustomerNameMerged")) + "\" "+
										"InvoiceID=\"" +

										srs0.getString("InvoiceID") + "\" " + "StockID=\"" + srs0.getString("StockID") + "\" "
										+ "DateTime=\""

										+ ApplicationHelper.formatDateTime(session.locale, session.getTimeZone(),
										srs0.getString("DateTime") + " " + srs0.getString("DateTime_"))
										+ "\" " + "DateTimeWritten=\""
										+ ApplicationHelper.formatDateTime(session.locale, session.getTimeZone(),
										srs0.getString("DateTimeWritten")
												+ " " + srs0.getString("DateTimeWritten_"))
										+ "\" "

										+ "ProductID=\"" + srs0.getString("ProductID") + "\" " + "Measure=\" "
										+ escapeMarkup(srs0.getString("Measure")) + "\" " +

										"Note=\"" + escapeMarkup(srs0.getString("Note")) + "\" " + "Product=\"" + escapeMarkup(srs0.getString("Product")) + "\" "
										+ "Qty=\"" + ApplicationHelper.formatNumber(srs0.readNumber("Qty"), 2) + "\" "
										+ "UserID=\"" + srs0.getString("UserID") + " : " + escapeMarkup(session.getUserName(srs0.getInt("UserID"))) + "\" "

										+ "CategoryID=\"" + srs0.getString("CategoryID") + "\" " + "ClassID=\"" + srs0.getString("ClassID") + "\" "
										+ "Category=\"" + escapeMarkup(srs0.getString("Category")) + "\" " + "Class=\"" + escapeMarkup(srs0.getString("Class")) + "\" "
										+ "SupplierID=\"" + srs0.getString("SupplierID") + "\" "

										+ "Currency=\"" + session.getCurrencySymbol(reported_currency) + " \" " +
										"\n" +

										"UnitCostPrice=\""
										+ ApplicationHelper.formatNumber(
										(srs0.readNumber("UnitCostPrice")) * conversion_rate, 2)
										+ "\" " +

										"UnitSoldPrice=\""
										+ ApplicationHelper.formatNumber(
										(srs0.readNumber("UnitPriceE")) * conversion_rate, 2)
										+ "\" " +

										"Amount=\""
										+ ApplicationHelper.formatNumber(
										(srs0.readNumber("UnitPriceE")) * srs0.readNumber("Qty")
												* conversion_rate, 2)
										+ "\" " + "Discount=\""
										+ ApplicationHelper.formatNumber(
										(srs0.readNumber("ItemDiscount")) * srs0.readNumber("Qty")
												* conversion_rate, 2)
										+ "\" " + "CostPrice=\""
										+ ApplicationHelper.formatNumber(
										(srs0.readNumber("UnitCostPrice")) * srs0.readNumber("Qty")
												* conversion_rate, 2)
										+ "\" "

										+ "TotalProfit=\""
										+ ApplicationHelper.formatNumber(
										(srs0.readNumber("UnitPriceA")
												- srs0.readNumber("UnitCostPrice")
												- srs0.readNumber("ItemDiscount"))
												* srs0.readNumber("Qty") * conversion_rate, 2)
										+ "\" "

										+ "/>\t"

										));

					}

					// END XML

				}

				// The result set is released once the loop ends. From here on only the in-memory
				// sums are read.
				srs0.release();

				// BEGIN BASIC
				if (rpMode == 1) {
					// The table is closed before the paging links and the record count, both built
					// from the same paging_display and sql0.
					ApplicationHelper.append(outpr, "</tbody></table></div>");
					ApplicationHelper.append(outpr, ApplicationHelper.pagingHtml(session, db, paging_display, sql0));
					// counter only counts rows fetched under the limit clause, so Total Records is
					// the size of this page.
					ApplicationHelper.append(outpr, ApplicationHelper.pagedSummary(session, paging_display,
							ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"),
							ApplicationHelper.formatValue((double) counter)));
				}
				// END BASIC

				// BEGIN XML
				if (rpMode == 2) {
					// Currency is left empty because the record count spans all buckets.
					ApplicationHelper.append(outpr, "<Totals Currency=\"\" " + "Name=\"Total Records\" "
							+ "Value=\"" + ApplicationHelper.formatValue((double) counter) + "\"/>");
				}

				// totals per currency
				sums.forEach((curr_key,certain_currency_results) -> {

					// BEGIN BASIC
					if (rpMode == 1) {

						// HashMap iteration decides the order in which currency groups print. Each
						// group lists Qty, Amount, optional Discount, Cost Price (slot 5) and
						// Profit Margin (slot 3), all with that bucket's symbol.
						ApplicationHelper.append(outpr,
								ApplicationHelper.summaryLine(session,
										ApplicationHelper.translate(session, "Sum") + " " + "(" + ApplicationHelper.translate(session, "Qty") + ")",
										ApplicationHelper.formatNumber(certain_currency_results.get(1), 2)));

						ApplicationHelper.append(outpr,
								ApplicationHelper.summaryLine(session,
										ApplicationHelper.translate(session, "Sum") + " " + "(" + ApplicationHelper.translate(session, "Amount") + ")",
										ApplicationHelper.formatMoney(certain_currency_results.get(2), session.getCurrencySymbol(certain_currency_results.getCurrency()))));

						// The discount total appears only when discounts are enabled, the same
						// rule that adds the Discount column.
						if (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) {
							ApplicationHelper.append(outpr,
									ApplicationHelper.summaryLine(session,
											ApplicationHelper.translate(session, "Sum") + " " + "(" + ApplicationHelper.translate(session, "Discount") + ")",
											ApplicationHelper.formatMoney(certain_currency_results.get(4), session.getCurrencySymbol(certain_currency_results.getCurrency()))));
						}
						ApplicationHelper.append(outpr,
								ApplicationHelper.summaryLine(session,
										ApplicationHelper.translate(session, "Sum") + " " + "(" + ApplicationHelper.translate(session, "Cost Price") + ")",
										ApplicationHelper.formatMoney(certain_currency_results.get(5), session.getCurrencySymbol(certain_currency_results.getCurrency()))));

						ApplicationHelper.append(outpr,
								ApplicationHelper.summaryLine(session,
										ApplicationHelper.translate(session, "Sum") + " " + "(" + ApplicationHelper.translate(session, "Profit Margin") + ")",
										ApplicationHelper.formatMoney(certain_currency_results.get(3), session.getCurrencySymbol(certain_currency_results.getCurrency()))));

					}
					// END BASIC

					// BEGIN XML
					if (rpMode == 2) {
						// XML totals give Qty without a Currency attribute, then Amount and Profit
						// Margin with the bucket's symbol. Unlike the HTML summary, they include
						// no cost price total.
						ApplicationHelper.append(outpr,
								"<Totals    Name=\"Sum (Qty)\" Value=\"" + ApplicationHelper.formatNumber(certain_currency_results.get(1), 2)
										+ "\" />" +

										"<Totals    Name=\"Sum (Amount)\" " +

										" Currency=\"" + session.getCurrencySymbol(certain_currency_results.getCurrency()) + " \"" +

										" Value=\"" + ApplicationHelper.formatNumber(certain_currency_results.get(2), 2) + "\"/> \n" +

										"<Totals    Name=\"Sum (Profit Margin)\" " +

										" Currency=\"" + session.getCurrencySymbol(certain_currency_results.getCurrency()) + " \"" +

										" Value=\"" + ApplicationHelper.formatNumber(certain_currency_results.get(3), 2) + "\"/> \n"

						);

						// The discount total follows the others under the same setting used by the
						// HTML summary.
						if (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) {
							ApplicationHelper.append(outpr,
									"<Totals    Name=\"Sum (Discount)\" " +

											" Currency=\"" + session.getCurrencySymbol(certain_currency_results.getCurrency()) + " \"" +

											" Value=\"" + ApplicationHelper.formatNumber(certain_currency_results.get(4), 2) + "\"/> \n");
						}
					}
					// END XML

					certain_currency_results.clear();
					certain_currency_results = null;
				});//foreach currency group

				// clear and release the totals
				sums.clear();
				sums = null;

				// BEGIN XML
				if (rpMode == 2) {
					// Closes the data element opened before the loop, after every Result and
					// Totals entry.
					ApplicationHelper.append(outpr, "</data>");
				}
				// END XML

			}
			break;
			case 4:
			case 5: {

			}
			break;
			// Any rpMode outside 1 to 5 shows the filter form. Text and picker fields are
			// prefilled from request values that pass isValid, so a resubmitted form keeps those
			// entries.
			default: {// Begin Default
				ApplicationHelper.startForm(outpr, session, scriptName);
				ApplicationHelper.addDateRange(outpr, session);
				// The three radio values are exactly the DateObject values the report branch
				// handles. DateTime is always the pre-checked choice, and -1 blanks both dates.
				ApplicationHelper.addFormRow(outpr, session, ApplicationHelper.translate(session, "Date") + " "
						+ ApplicationHelper.translate(session, "parameter") + " " + ApplicationHelper.translate(session, "to") + " "
						+ ApplicationHelper.translate(session, "use"), "<input rbig=\"1\" type=\"radio\" "
						+ "name=\"DateObject\" value=\"DateTime\" " + "  checked " + "    />" + ApplicationHelper.translate(session, "Value") + " "
						+ ApplicationHelper.translate(session, "Date")

						+ "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" "
						+ "name=\"DateObject\" value=\"DateTimeWritten\" " + "/>" + ApplicationHelper.translate(session, "Date") + " "
						+ ApplicationHelper.translate(session, "Written") + " \n"

						+ " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" "
						+ "name=\"DateObject\" value=\"-1\"  />" + " " + ApplicationHelper.translate(session, "None") + "/"
						+ ApplicationHelper.translate(session, "Ignore") + " " + ApplicationHelper.translate(session, "Date") + " \n"

				);

				ApplicationHelper.addCurrencyField(outpr, session,

						ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "Currency"))
								? ApplicationHelper.getSafeParameter(request, "Currency")
								: "");

				ApplicationHelper.addLocationField(outpr, session);

				ApplicationHelper.addPicker(outpr, session, "customerpicker", "CustomerID",
						ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "CustomerID")) ? ApplicationHelper.getSafeParameter(request, "CustomerID") : "",
						ApplicationHelper.translate(session, session.getCustomerLabel()) + "-ID");

				// The walk-in name field supplies AnonymousName, which overrides the customer
				// picker when the report runs.
				ApplicationHelper.addTextField(outpr, session, "AnonymousName",
						ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "AnonymousName")) ? ApplicationHelper.getSafeParameter(request, "AnonymousName") : "",
						ApplicationHelper.translate(session, "Walk-In") + " " + ApplicationHelper.translate(session, session.getClientLabel()));

				ApplicationHelper.addTextField(outpr, session, "InvoiceID",
						ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "InvoiceID")) ? ApplicationHelper.getSafeParameter(request, "InvoiceID") : "",
						ApplicationHelper.translate(session, session.getInvoiceLabel()) + "-ID");

				ApplicationHelper.addPicker(outpr, session, "productpicker", "ProductID",
						ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "ProductID")) ? ApplicationHelper.getSafeParameter(request, "ProductID") : "",
						ApplicationHelper.translate(session, session.getProductLabel()));

				ApplicationHelper.addTextField(outpr, session, "Note", ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "Note")) ? ApplicationHelper.getSafeParameter(request, "Note") : "",

						ApplicationHelper.translate(session, "Name/Description"));

				// Category and class filters appear only when product attributes are on, the same
				// setting that adds those columns to the report.
				if (session.getIntSetting("UseProductsAttributes") == 1) {
					ApplicationHelper.addCategoryField(outpr, scriptName, session);
					ApplicationHelper.addClassField(outpr, scriptName, session);
				}

				ApplicationHelper.addTextField(outpr, session, "Qty", ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "Qty")) ? ApplicationHelper.getSafeParameter(request, "Qty") : "",
						ApplicationHelper.translate(session, "Qty"));

				// The Paid and Supplied selects send empty, 1 or 0. They are not prefilled from
				// the request, so they always start on Any.
				ApplicationHelper.addFormRow(outpr, session, ApplicationHelper.translate(session, "Paid"),

						"<select class=\"form-control\" name=\"Paid\" ><option value=\"\">" + ApplicationHelper.translate(session, "Any")
								+ "</option><option value=\"1\">" + ApplicationHelper.translate(session, "YES")
								+ "</option><option value=\"0\">" + ApplicationHelper.translate(session, "Pending") + "</option></select>");

				// When supplied status is hidden, the Supplied select is wrapped in a display:none
				// div. It remains part of the form and is still submitted with its selected value.
				ApplicationHelper.append(outpr, "<div style=\""
				+ (session.getHideSupplied() == 1 ? "display:none;" : "") + "\">");

				ApplicationHelper.addFormRow(outpr, session,

						ApplicationHelper.translate(session, "Supplied"),

						"<select class=\"form-control\" name=\"Supplied\"  >" +

								"<option value='' >" + ApplicationHelper.translate(session, "Any") + "</option>" +

								"<option value='1' >" + ApplicationHelper.translate(session, "YES") + "</option>" +

								"<option value='0'>" + ApplicationHelper.translate(session, "NO") + "</option>" +

								"</select>"

				);

				ApplicationHelper.append(outpr, "</div>");

				ApplicationHelper.addTextField(outpr, session, "UnitPrice",
						ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "UnitPrice")) ? ApplicationHelper.getSafeParameter(request, "UnitPrice") : "",
						ApplicationHelper.translate(session, "Unit Price"));

				ApplicationHelper.addPicker(outpr, session, "supplierpicker", "SupplierID",
						ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "SupplierID")) ? ApplicationHelper.getSafeParameter(request, "SupplierID") : "",
						ApplicationHelper.translate(session, session.getSupplierLabel()));

				ApplicationHelper.addPicker(outpr, session, "userpicker", "UserID",
						ApplicationHelper.isValid(ApplicationHelper.getParameter(request, "UserID")) ? ApplicationHelper.getSafeParameter(request, "UserID") : "",
						ApplicationHelper.translate(session, session.getUserLabel()) + "-ID");

				ApplicationHelper.endForm(outpr, session, scriptName);

			}// End Default
			// END OF MODE SELECTOR
			break;
		}
		// Finalize Page Output Here
		pageHeader = ApplicationHelper.translate(session, "View Sold Products/Profit On Sales");

		// Every mode, the form included, ends here, passing the translated header, the collected
		// markup and rpMode to outputPage.
		ApplicationHelper.outputPage(request, response, db, session, pageHeader, outpr, rpMode);

	}

	/**
	 * Encodes plain text for use in HTML/XML element content and attribute values
	 */
	private static String escapeMarkup(String value) {
		// A null input comes back as null.
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Five characters are replaced with entities, so one function serves element text and
			// attribute values in both HTML and XML. For example, a<b & 'c' becomes a&lt;b &amp;
			// &#39;c&#39;, and all other characters are copied unchanged.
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

	@Override
	public String getServletInfo() {
		// Returns a fixed description string.
		return "Sales_InvoiceViewItems";
	}

}
