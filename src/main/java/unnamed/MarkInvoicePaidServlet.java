/*
 * Shows a lookup form for an unpaid invoice ID and records that invoice as paid against one or two
 * payment receipts. A first post with an ID loads the invoice, checks it, and shows its details
 * with a confirmation form. That form posts back with a hidden payinvoice flag and the same ID, so
 * the lookup and checks run again before the update. The update runs inside the request's database
 * transaction, and any failure's message is stored as the session error.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Marks an unpaid invoice as paid by providing the invoice reference number
 *
 */
@WebServlet(name = "Sales_ReceiptMarkInvoiceAsPaid", urlPatterns = {"/Sales_ReceiptMarkInvoiceAsPaid","/Sales_ReceiptMarkInvoiceAsPaid.jsp"})
public class MarkInvoicePaidServlet extends InvoiceWriteBase {


	// Builds HTML into bld and hands it to the shared page renderer in every mode; only the
	// default mode adds content to bld.
	@Override
	public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnection conn, UserSession session) {
		// The access and module-privilege checks come before any parameter is read or any query
		// runs; "16" is passed as given to the privilege check.
		ApplicationHelper.checkAccess(req, resp, session, conn);
		ApplicationHelper.checkModulePrivilege(req, session, conn, "16", true);
		ApplicationHelper.getScriptName(req);
		String title = "";
		StringBuilder bld = new StringBuilder();
		int rpmode = ApplicationHelper.getRpMode(req, "rpMode");
		String scriptName = ApplicationHelper.getParam(req, "scriptname");

		// Modes 1 to 5 add no content, so the page is rendered with an empty body.
		switch (rpmode) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				break;
			default:
				String ID = "";
				// ID stays "" unless the request carries a non-empty ID, which also keeps the
				// lookup below from running on a blank value.
				if (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(req, "ID"))) {
					ID = ApplicationHelper.getParam(req, "ID");
				}
				// The lookup form posts back to this servlet and puts the current ID back in the
				// text box, escaped so quotes or angle brackets cannot break the attribute.
				ApplicationHelper.appendHtml(bld, "<div   style=\"display:block; margin:0\"><form "
						+ " method=\"post\" class=\"left \" targetcontainer=\"1\"  action=\"Sales_ReceiptMarkInvoiceAsPaid.jsp\" >"
						+ "<input type=\"hidden\" name=\"scriptname\" value=\"" + escapeAttribute(scriptName) + "\" />"
						+ "<label> Enter the UNPAID " + session.getInvoiceLabel() + "-ID: "
						+ " <input id=\"" + escapeAttribute(scriptName)
						+ "codeinput\" type=\"text\" name=\"ID\" value=\"" + escapeAttribute(ID)
						+ "\"/>"
						+ " <input type=\"submit\"  class=\"btn btn-primary\" value=\"Open\"  /></label>"
						+ "</form>" + "</div>" + "    </div>          \n"
				);
				try {

					if (ApplicationHelper.isPresent(ID)) {
						Map keyValue = new HashMap();
						// An ID longer than three characters that starts with "OF" is matched on
						// OF_ID and anything else on ID. For example, "OF1024" uses OF_ID, while
						// "OF12" (length 4) also uses OF_ID, and "OF1" (length 3) falls back to
						// ID.
						if (ID.length() > 3 && ID.substring(0, 2).equals("OF")) {
							keyValue.put("OF_ID", (ID + ""));
						} else {
							keyValue.put("ID", (ID + ""));
						}
						// Amount is computed as Total plus Vat, so an invoice with Total 100 and
						// Vat 15 shows 115; the rest of the query, including the
						// InvoiceRevertionLimit setting, comes from SqlBuilder.
						QueryResult rsInvoice = conn.executeQuery("select ((`Total`+`Vat`)) as `Amount` , " + SqlBuilder.invoiceToMarkPaidQuery(session.getSetting("InvoiceRevertionLimit"), false, false, keyValue));
						// Each ValidationException here is caught by the generic catch below, so
						// the user sees the message as the session error and no update runs.
						if (conn.getRowCount(rsInvoice) <= 0) {
							throw new ValidationException("Transaction Record not found");
						}
						rsInvoice.next();
						// A non-zero ReceiptID means a receipt is already attached, so the invoice
						// is rejected as already paid.
						if (rsInvoice.getInt("ReceiptID") != 0) {
							throw new ValidationException("The " + session.getInvoiceLabel() + " already has a RECEIPT associated with it");
						}
						if (rsInvoice.getInt("LocationID") != session.getLocationId()) {
							throw new ValidationException("The transaction did not occur in your " + session.getLocationLabel() + "");
						}
						// payinvoice is only sent by the confirmation form built in the else
						// branch, so its presence marks the second, committing post.
						if (ApplicationHelper.isPresent(ApplicationHelper.getParamRaw(req, "payinvoice"))) {
							// The transaction begun here is closed by finishTransaction after the
							// update block, whether or not an update ran.
							ApplicationHelper.beginTransaction(req, conn, session);
							int iID = rsInvoice.getInt("ID");
							int receiptID1 = ApplicationHelper.getIntParam(req, "ReceiptID1");
							int receiptID2 = ApplicationHelper.getIntParam(req, "ReceiptID2");

							// Both amounts are summed into one Paid value. For example, Paid1 80
							// and Paid2 35 store 115.
							double paidAmount = ApplicationHelper.getDoubleParam(req, "Paid1") + ApplicationHelper.getDoubleParam(req, "Paid2");
							int currencyId = rsInvoice.getInt("Currency");
							int Iinvoicecustomer = rsInvoice.getInt("CustomerID");
							Object receiptData = null;

							// Nothing is written unless a first receipt number and a positive
							// total amount are given. Each given receipt must exist as exactly one
							// row and match the invoice's location, customer and currency.
							if (receiptID1 > 0 && paidAmount > 0 ) {
								if (receiptID1 > 0) {
									QueryResult rsReceipt = conn.executeQuery("select * from `receipts` where `ID`='" + receiptID1 + "'");
									if (rsReceipt.getRowCount() != 1) {
										throw new ValidationException(ApplicationHelper.translate(session, "Specified") + " " + ApplicationHelper.translate(session, "Receipt") + ": " + receiptID1 + ApplicationHelper.translate(session, " does not exist or maybe it has been deleted"));
									}
									rsReceipt.next();
									if (rsReceipt.getInt("LocationID") != session.getLocationId()) {
										throw new ValidationException(ApplicationHelper.translate(session, "Specified") + " " + ApplicationHelper.translate(session, "Receipt") + ": " + receiptID1 + ApplicationHelper.translate(session, " was not issued in your") + " " + ApplicationHelper.translate(session, session.getLocationLabel()));
									}
									if (rsReceipt.getInt("CustomerID") != Iinvoicecustomer) {
										throw new ValidationException(ApplicationHelper.translate(session, "Specified") + " " + ApplicationHelper.translate(session, "Receipt") + ": " + receiptID1 + ApplicationHelper.translate(session, " does not belong to the specifed") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()));
									}
									if (rsReceipt.getInt("Currency") != currencyId) {
										throw new ValidationException(ApplicationHelper.translate(session, "Specified") + " " + ApplicationHelper.translate(session, "Receipt") + ": " + receiptID1 + ApplicationHelper.translate(session, " was issued using a different Currency"));
									}
								}
								// A second receipt is optional. Its value of 0 skips these checks
								// but is still written as ReceiptID2.
								if (receiptID2 > 0) {
									QueryResult rsReceipt = conn.executeQuery("select * from `receipts` where `ID`='" + receiptID2 + "'");
									if (rsReceipt.getRowCount() != 1) {
										throw new ValidationException(ApplicationHelper.translate(session, "Specified") + " " + ApplicationHelper.translate(session, "Receipt") + ": " + receiptID2 + ApplicationHelper.translate(session, " does not exist or maybe it has been deleted"));
									}
									rsReceipt.next();
									if (rsReceipt.getInt("LocationID") != session.getLocationId()) {
										throw new ValidationException(ApplicationHelper.translate(session, "Specified") + " " + ApplicationHelper.translate(session, "Receipt") + ": " + receiptID2 + ApplicationHelper.translate(session, " was not issued in your") + " " + ApplicationHelper.translate(session, session.getLocationLabel()));
									}
									if (rsReceipt.getInt("CustomerID") != Iinvoicecustomer) {
										throw new ValidationException(ApplicationHelper.translate(session, "Specified") + " " + ApplicationHelper.translate(session, "Receipt") + ": " + receiptID2 + ApplicationHelper.translate(session, " does not belong to the specifed") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()));
									}
									if (rsReceipt.getInt("Currency") != currencyId) {
										throw new ValidationException(ApplicationHelper.translate(session, "Specified") + " " + ApplicationHelper.translate(session, "Receipt") + ": " + receiptID2 + ApplicationHelper.translate(session, " was issued using a different Currency"));
									}
								}
								// Execute the invoice payment update-statement

								conn.executeUpdate(
									"update `invoice` set "
										+ "`Paid`=" + paidAmount + ""
										+ " ,`ReceiptID`=" + receiptID1 + ""
										+ " ,`ReceiptID2`=" + receiptID2 + ""
									+ "  where  `ID`='" + iID + "'");
								// The second receipt is appended only when present. For example,
								// with invoice 42 and receipts 7 and 9 the text ends
								// "Receipt-Number:7 , 9".
								String logStmt = "Marked " + session.getInvoiceLabel() + " ID:" + iID + " as Paid using Receipt-Number:" + receiptID1
									+ ((receiptID2 > 0) ? " , " + receiptID2 : "");
								// The same text goes to the activity log and to the user's message
								// list.
								ApplicationHelper.logActivity(req, session, conn, logStmt);
								session.addMessage(logStmt);
							}

							//Finish DB Transaction block
							ApplicationHelper.finishTransaction(req, conn, session);
						}
						//Confirm form for the AutoSearched/Queried-Up click-Button
						else {
							String nameNotes = "";
							String origin = "";
							String percentData = "";
							String datatable = "";
							String maxDate = "";
							int customerID = rsInvoice.getInt("CustomerID");
							// Looks up contact details for the invoice's customer. A mobile number
							// is shown when present, otherwise the phone number.
							QueryResult rsOI = conn.executeQuery(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`   where  `ID`='" + customerID + "'");
							rsOI.next();
							String fullName = rsOI.getString("CustName");
							String companyName = rsOI.getString("CompanyName"), phone = "", otitle = ApplicationHelper.nullToEmpty(rsOI.getString("Title"));
							if (ApplicationHelper.isNonEmpty(rsOI.getString("MobileNumber"))) {
								phone = rsOI.getString("MobileNumber");
							} else {
								phone = rsOI.getString("PhoneNumber");
							}
							String colvalkeyaddress =rsOI.getString("Address") + " " + rsOI.getString("State_Region") + " " + rsOI.getString("Country");
							rsOI.close();
							// When CustomerID is 0, the details come from customers1 via
							// CustomerIDA instead. This replaces name, phone and address and
							// blanks the company and title; nothing changes if no such row exists.
							if (ApplicationHelper.valueEquals(customerID, "0")) {
								int customerId_s = rsInvoice.getInt("CustomerIDA");
								QueryResult rsOIs = conn.executeQuery("select * from `customers1`   where  `ID`='" + customerId_s + "'");
								if (rsOIs.next()) {
									fullName = rsOIs.getString("Name");
									phone = rsOIs.getString("Mobile");
									colvalkeyaddress = rsOIs.getString("Address");
									companyName = null;
									otitle = "";
								}
								rsOIs.close();
							}

							// Database text shown in the table passes through escapeAttribute. The
							// amount uses two decimals after the invoice's currency code.
							ApplicationHelper.appendHtml(bld, "<h3 class=\"underline\">" + session.getInvoiceLabel() + "  Transaction Details</h3>"
								+ "     <table class=\"table table-condensed table-striped\">"
								+ "       <tbody>"
								+ "<tr><td class=\"bold2\">" + session.getInvoiceLabel() + " ID:</td><td class=\"username bold2\">" + rsInvoice.getInt("ID") + "</td></tr>"
								+ "<tr><td>" + session.getCustomerLabel() + " ID:</td><td>" + rsInvoice.getInt("CustomerID") + "</td></tr>"
								+ "<tr><td>" + ApplicationHelper.translate(session, "Phone Number") + ": </td> <td>" + escapeAttribute(phone) + "</td></tr>"
								+ "<tr><td>" + session.getNameLabel() + ":</td><td>" + escapeAttribute(otitle) + " " + escapeAttribute(fullName) + "</td></tr>"
								+ "<tr><td>" + session.getCompanyLabel() + ":</td><td>" + escapeAttribute(companyName) + "</td></tr>"
								+ "<tr><td>" + ApplicationHelper.translate(session, "Address") + ": </td><td>" + escapeAttribute(colvalkeyaddress) + "</td> </tr>"
								+ "     <tr><td>" + ApplicationHelper.translate(session, "Date/Time") + ": </td><td>" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rsInvoice.getString("DateTime")) + "</td></tr>"
								+ "     <tr><td>" + ApplicationHelper.translate(session, "Date/Time Written") + ": </td><td>" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rsInvoice.getString("DateTimeWritten")) + "</td></tr>"
								+ "<tr><td>" + session.getLocationLabel() + " ID:</td><td>" + rsInvoice.getString("LocationID") + "</td></tr>"
								+ "<tr><td class=\"bold2\">" + ApplicationHelper.translate(session, "Amount") + ": </td><td class=\"username bold2\">" + session.getCurrencyCode(rsInvoice.getInt("Currency")) + " " + ApplicationHelper.formatAmount(rsInvoice.getDoubleValue("Amount"), 2) + "</td></tr>"
								+ "<tr><td>" + ApplicationHelper.translate(session, "Written By") + "(" + session.getUserLabel() + " ID):</td><td>" + rsInvoice.getString("UserID") + " : " + session.getUserName(rsInvoice.getInt("UserID")) + "</td></tr>"
								+ "<tr><td>" + ApplicationHelper.translate(session, "Notes/Remarks") + ": </td><td>" + escapeAttribute(rsInvoice.getString("Notes")) + "</td></tr>"
								+ "</tbody>"
								+ "</table>"
								+ "<hr class=\"clear\" width=\"100%\" />"
								+ "<form"
								+ " class=\"dataentryform form-horizontal hideonprint\" "
								+ " method=\"post\" "
								+ " action=\"Sales_ReceiptMarkInvoiceAsPaid.jsp\" targetcontainer=\"1\" >");
							ApplicationHelper.appendScriptName(bld, scriptName, session);
							// The hidden ID repeats the looked-up value, so the committing post
							// re-runs the same invoice lookup and checks.
							ApplicationHelper.appendHtml(bld, "<input "
								+ " type=\"hidden\" name=\"payinvoice\" value=\"1\"/>"
								+ "<input "
								+ " type=\"hidden\" name=\"ID\" value=\"" + escapeAttribute(ID) + "\"/>");
							ApplicationHelper.appendField(bld, session, ApplicationHelper.translate(session, "Amount to PAY"), "<span class=\"bold2\">" + ApplicationHelper.formatAmountWithCurrency(rsInvoice.getDoubleValue("Amount"), session.getCurrencyCode(rsInvoice.getInt("Currency"))) + "</span>");
							// The first receipt and amount fields start empty. The second pair
							// starts at "0" so the second receipt can be left unused.
							ApplicationHelper.appendInputField(bld, session, "ReceiptID1", "", ApplicationHelper.translate(session, "Payment Receipt Number"), true);
							ApplicationHelper.appendAmountField(bld, session, "Paid1", "", session.getCurrencyCode(rsInvoice.getInt("Currency")), ApplicationHelper.translate(session, "Amount From Receipt"), true, scriptName);
							ApplicationHelper.appendInputField(bld, session, "ReceiptID2", "0", ApplicationHelper.translate(session, "Second Payment Receipt Number(if applicable)"), false);
							ApplicationHelper.appendAmountField(bld, session, "Paid2", "0", session.getCurrencyCode(rsInvoice.getInt("Currency")), ApplicationHelper.translate(session, "Amount From Second Receipt "), false, scriptName);
							ApplicationHelper.appendHtml(bld, "<p class=\"pull-right\">"
								+ "<input class=\"btn btn-primary\" type=\"submit\" value=\"Mark Paid\"/></p></form>");
						}
					}
				} catch (SQLException ex) {
					ApplicationHelper.handleSqlError(conn.getConnection(), ex, session, getServletInfo());
				} catch (Exception ex) {
					session.setError(ex.getMessage());
				}
				break;
		}

		// The page title joins the translated "Mark" and "as paid" around the session's invoice
		// label.
		ApplicationHelper.renderPage(req, resp, conn, session, ApplicationHelper.translate(session, "Mark") + " " + session.getInvoiceLabel() + " " + ApplicationHelper.translate(session, "as paid"), bld, rpmode);
	}


	// The returned name matches the servlet's declared name and is passed to the SQL error
	// handler.
	@Override
	public String getServletInfo() {
		return "Sales_ReceiptMarkInvoiceAsPaid";
	}

	// Escapes &, <, >, double and single quotes for use in HTML text or quoted attributes. For
	// example, a"b<c becomes a&quot;b&lt;c.
	private static String escapeAttribute(String value) {
		// String.valueOf turns null into the text "null", so a null value renders as that word
		// rather than throwing.
		String text = String.valueOf(value);
		// The builder starts at the input length and grows when entities make the output longer.
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
