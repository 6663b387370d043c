/*
 * Renders one payment voucher record either as HTML or, in print mode 2, as an XML document that
 * is sent with the PVoucher.xsl stylesheet. renderPage checks access, resolves the voucher ID,
 * loads the pvoucher row, and then looks up the cashier, signature, office location and payee. The
 * payee is a supplier, a customer or student, or just the free-text receiver. It passes these to
 * the inherited writeInvoice, writeEmpty and writeFooter helpers. Payment details, balances and
 * the amount are appended to one StringBuilder and, when an XmlBuilder exists, copied as
 * transaction fields. Any exception is reported to the session, and whatever was built before it
 * is still sent.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain servlet path and the .jsp path map here, so links written in either form reach
 * this page.
 */
@WebServlet(name = "PVoucher_Printer", urlPatterns = {
	"/PVoucher_Printer", "/PVoucher_Printer.jsp"
})
public class PVoucherPrinter extends InvoicePrinter {

	// All output goes into body (and doc in XML mode), and one response is sent after the try
	// block, so an error part-way still produces a page with the content appended up to that
	// point.
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
		// Access is checked twice, first generally and then with the page-specific arguments on
		// the next line.
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkAccess(request, session, db, "158", true);
		ApplicationHelper.getScriptName(request);

		String tarikh = "", tarikhh = "", purpose = "", customerName = "", fullAddress = "";
		String mobileNumber = "", paymentRec = "", cashierName = "";
		String bankInfo = "", contactTitle = "", customerName2 = "", email = "", location = "", locationPhone = "", locationAddress = "";
		long time = 0L;
		double customerBalance = 0.0;
		String temp = "";
		List data = null;
		// showSignature stays 0 and signature stays null when the cashier lookup below fails, so
		// the footer is written without a signature.
		int showSignature = 0, res;
		String signature = null;
		String ref = "", locationno2 = "";
		StringBuilder body = new StringBuilder();
		XmlBuilder doc = null;
		// printOption starts at 0, so if an exception occurs before the mode is read, the final
		// branch falls back to sending the HTML body.
		int printOption = 0;

		try {
			ref = ApplicationHelper.getParam(request, "ID");
			// When getxmldata=1 and no ID is given, the ID stored under Name 'pvoucher' in
			// sequences_id is used, so an XML request without an ID still selects a record.
			if (ApplicationHelper.isBlank(ref) && ApplicationHelper.getIntParam(request, "getxmldata") == 1) {
				QueryResult rs = db.query(" select `ID` from `sequences_id` where `Name`='pvoucher'");
				if (rs.next()) ref = rs.getString("ID");
				rs.release();
			}
			// A blank reference throws, the catch at the end reports it, and an empty body is
			// sent.
			if (ApplicationHelper.isBlank(ref)) throw new ValidationException("Record  reference not provided");

			// A non-empty location filter is appended unquoted as a LocationID condition,
			// narrowing which vouchers can be found.
			String ll = ApplicationHelper.getLocationFilter(request, session, db);
			// the reference comes from the request, so quotes and backslashes are escaped
			String qy = " select * from `pvoucher`  where  `ID`='" + ref.replace("\\", "\\\\").replace("'", "''") + "'";
			if (ApplicationHelper.hasValue(ll)) qy += " and `LocationID`=" + ll;
			// If the request carries a value under the session's location column name, it is
			// parsed as an int before being added as a second equality condition, so only a number
			// reaches the query text.
			if (ApplicationHelper.hasValue(ApplicationHelper.getParamOrNull(request, session.getLocationColumn()))) {
				res = ApplicationHelper.getParamInt(request, session.getLocationColumn());
				qy += " and `" + session.getLocationColumn() + "`=" + res;
			}
			QueryResult recs = db.query(qy);
			// No row (unknown ID, or a voucher excluded by the location conditions) ends rendering
			// with this message.
			if (!recs.next()) throw new ValidationException("Payment Voucher Record  not found ");

			tarikh = recs.getString("Date");
			// tarikhh joins the date and time columns with a space; the same text parsed with the
			// session date format gives time, which later feeds buildAuthCode.
			tarikhh = recs.getString("DateRegistered") + " " + recs.getString("DateRegistered_");
			time = ApplicationHelper.toTimestamp(session.dateFormat, recs.getString("DateRegistered") + " " + recs.getString("DateRegistered_"));
			String date = recs.getString("DateRegistered") + " " + recs.getString("DateRegistered_");
			String userid = recs.getString("UserID");
			locationno2 = recs.getString("LocationID");
			int supplierId = recs.getInt("SupplierID");
			// tempCustId starts as the customer column's text and is replaced by the supplier ID
			// when one is set, so it identifies whichever party the voucher is for; "0" later
			// means neither.
			int custId = recs.getInt(session.getCustomerColumn());
			String tempCustId = recs.getString(session.getCustomerColumn());
			if (supplierId > 0) tempCustId = supplierId + "";
			int currencyId = recs.getInt("Currency");
			String currency = session.getCurrencyCode(currencyId);
			String payAmount = ApplicationHelper.formatAmount(recs.getString("Amount")) + " " + currency;
			purpose = recs.getString("Purpose");
			int pay = recs.getInt("Mode");
			bankInfo = recs.getString("BankInfo");
			double amount = recs.getDoubleByName("Amount");
			double rate = recs.getDoubleByName("ToGCRate");
			// bf is the balance stored on the voucher; supplier vouchers read SCurrentBal instead.
			double bf = recs.getDoubleByName("CurrentBal");
			if (supplierId > 0) bf = recs.getDoubleByName("SCurrentBal");
			paymentRec = recs.getString("Receiver");
			String by = recs.getString("PaymentMadeBy");

			// cashier
			try {
				// The cashier name is found through users.StaffID and then staff; the signature
				// flag and image come from users_cust under the same user ID. A failure anywhere
				// in this block leaves cashierName empty and the signature defaults unchanged.
				QueryResult user = db.query(" select `StaffID` from `users`  where  `UID`='" + userid + "'");
				user.next();
				QueryResult staff = db.query(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='" + user.getString("StaffID") + "'");
				staff.next();
				cashierName = ApplicationHelper.formatPersonName(staff.getString("Title") + " " + staff.getString("FirstName"));

				{ // get signature
					QueryResult rc = db.query(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='" + userid + "'");
					rc.next();
					showSignature = rc.getInt("ShowSignature");
					signature = rc.getString("Signature");
				}

			} catch (Exception e) {
			}

			// The office details of the voucher's LocationID supply the header's location name,
			// address, phone, email and website.
			QueryResult row = db.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + locationno2 + "'");
			row.next();
			location = row.getString("Name");
			locationAddress = row.getString("Address");
			locationPhone = row.getString("PhoneNumber");
			email = row.getString("OfficeEmail");
			String website = row.getString("OfficeWebsite");
			String selectedidlabel;
			String selectednamelabel;
			String selectedcoylabel;

			// A supplier ID takes priority over a customer ID; with neither, only the receiver
			// text identifies the payee.
			if (supplierId > 0) {
				// suppliers_cust.* is joined in so that the custom field values read below by
				// FieldName come from this same row.
				row = db.query(" select `ContactName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`, `suppliers_cust`.*  from `suppliers`,`suppliers_cust`   where  `ID`='" + supplierId + "' and `suppliers`.`ID` = `suppliers_cust`.`__ID`");
				row.next();
				customerName = row.getString("ContactName");
				customerName2 = row.getString("CompanyName");
				contactTitle = "";
				String phone;
				// The mobile number is preferred, and the phone number is used only when the
				// mobile is blank.
				if (ApplicationHelper.isNonBlank(row.getString("MobileNumber"))) phone = row.getString("MobileNumber");
				else
					phone = row.getString("PhoneNumber");
				fullAddress = row.getString("Address") + " " + row.getString("State_Region") + " " + row.getString("Country");

				// For suppliers these request attributes are always set; the customer branch sets
				// them only when CanReceiveEmail is 1. cashierName is already resolved at this
				// point.
				request.setAttribute("__email", row.getString("Email"));
				request.setAttribute("__trdesc", "Payment Voucher");
				request.setAttribute("__cname", contactTitle + " " + customerName + (ApplicationHelper.hasValue(customerName2) ? " (" + customerName2 + ")" : ""));
				request.setAttribute("__tramount", ApplicationHelper.formatAmountWithCurrency(amount, session.getCurrencySymbol(currencyId)));

				request.setAttribute("__trdate", tarikh);
				request.setAttribute("__trstaff", cashierName);
				mobileNumber = phone;
				selectedidlabel = session.getSupplierIdLabel();
				selectednamelabel = "Contact Name";
				selectedcoylabel = "Company Name";

				// additional fields
				QueryResult customFields = db.query("SELECT * FROM `suppliers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc");
				// data stays null when no field definitions exist; otherwise it collects one
				// ColumnDef per non-blank label/value pair.
				if (customFields.getRowCount() > 0) {
					data = new ArrayList();
					while (customFields.next()) {
						String label = customFields.getString("FieldLabel"), value = row.getString(customFields.getString("FieldName")) + "";
						value = value.trim();
						// Values that are blank after trimming are skipped, so the printout lists
						// only filled fields.
						if (value.isEmpty()) continue;
						// DataTypes other than the three below pass through unchanged. For BOOL,
						// "0" becomes No and any other value becomes Yes. For THREESTATES, "1"
						// becomes Completed, "-1" becomes Not Yet, and anything else, for example
						// "0", becomes In Progress.
						switch (customFields.getString("DataType")) {
							case "DATETIME": {
								value = ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeFormat(), value);
								break;
							}
							case "BOOL": {
								value = value.equals("0") ? "No" : "Yes";
								break;
							}
							case "THREESTATES": {
								switch (value) {
									case "1":
										value = "Completed";
										break;
									case "-1":
										value = "Not Yet";
										break;
									default:
										value = "In Progress";
										break;
								}
								break;
							}
						}
						data.add(new ColumnDef(label, value));
					}
				}
				customFields.release();

			} else if (custId > 0) {

				String q2 = " select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`,`CanReceiveEmail`,`CurrentBal` , `customers_cust`.* from `customers`,`customers_cust`   where  `ID`='" + tempCustId + "' and `customers`.`ID` = `customers_cust`.`__ID`";
				// For memberType 2 the students table is queried instead. Columns are aliased to
				// the customer names (AdmissionNumber as CompanyName, SMobileNumber as
				// MobileNumber, empty title and address, CanReceiveEmail fixed to 1), so the code
				// below reads both the same way.
				if (session.memberType == 2) q2 = " select '' as `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,'' as `Address`,'' as `State_Region`,'' as `Country`, `AdmissionNumber` as `CompanyName`, `SMobileNumber` as `MobileNumber`,'' as `PhoneNumber`,`SEmail` as `Email`,1 as `CanReceiveEmail`,`CurrentBal` , `students_cust`.* from `students`,`students_cust`   where  `ID`='" + tempCustId + "' and `students`.`ID` = `students_cust`.`__ID`";

				row = db.query(q2);
				row.next();
				// Only this branch sets customerBalance; supplier and receiver-only vouchers pass
				// 0.0 to writeInvoice.
				customerBalance = row.getDoubleByName("CurrentBal");
				customerName = row.getString("CustName");
				customerName2 = row.getString("CompanyName");
				contactTitle = ApplicationHelper.formatTitle(row.getString("Title"));
				String phone;
				if (ApplicationHelper.isNonBlank(row.getString("MobileNumber"))) phone = row.getString("MobileNumber");
				else
					phone = row.getString("PhoneNumber");
				fullAddress = row.getString("Address") + " " + row.getString("State_Region") + " " + row.getString("Country");
				if (row.getInt("CanReceiveEmail") == 1) {
					request.setAttribute("__email", row.getString("Email"));
					request.setAttribute("__trdesc", "Payment Voucher");
					request.setAttribute("__cname", contactTitle + " " + customerName + (ApplicationHelper.hasValue(customerName2) ? " (" + customerName2 + ")" : ""));
					request.setAttribute("__tramount", ApplicationHelper.formatAmountWithCurrency(amount, session.getCurrencySymbol(currencyId)));

					request.setAttribute("__trdate", tarikh);
					request.setAttribute("__trstaff", cashierName);
				}
				mobileNumber = phone;
				selectedidlabel = session.getCustomerIdLabel();
				selectednamelabel = session.getContactNameLabel();
				// The student labels match the aliased columns, with Name for the contact and
				// Admission Number in the company slot.
				if (session.memberType == 2) selectednamelabel = "Name";
				selectedcoylabel = session.getCompanyNameLabel();
				if (session.memberType == 2) selectedcoylabel = "Admission Number";

				// additional fields
				String qq = "SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc";
				if (session.memberType == 2) qq = "SELECT * FROM `students_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc";
				QueryResult customFields = db.query(qq);
				if (customFields.getRowCount() > 0) {
					data = new ArrayList();
					while (customFields.next()) {
						String label = customFields.getString("FieldLabel"), value = row.getString(customFields.getString("FieldName")) + "";
						value = value.trim();
						if (value.isEmpty()) continue;
						switch (customFields.getString("DataType")) {
							case "DATETIME": {
								value = ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeFormat(), value);
								break;
							}
							case "BOOL": {
								value = value.equals("0") ? "No" : "Yes";
								break;
							}
							case "THREESTATES": {
								switch (value) {
									case "1":
										value = "Completed";
										break;
									case "-1":
										value = "Not Yet";
										break;
									default:
										value = "In Progress";
										break;
								}
								break;
							}
						}
						data.add(new ColumnDef(label, value));
					}
				}
				customFields.release();

			} else {
				// With no supplier or customer, the free-text receiver fills both name fields,
				// contact details are blank, and no ID label is shown.
				customerName = paymentRec;
				customerName2 = paymentRec;
				contactTitle = "";
				mobileNumber = "";
				fullAddress = "";
				selectedidlabel = "";
				selectednamelabel = "Name";
				selectedcoylabel = session.getCompanyNameLabel();

			}

			String title = "PAYMENT VOUCHER";
			printOption = session.getPrintMode();
			// The session mode is the default, getxmldata=1 forces mode 2, and an explicit PL
			// overrides both. For example, getxmldata=1 with PL=0 gives 0, so HTML is sent.
			if (ApplicationHelper.getIntParam(request, "getxmldata") == 1) {
				printOption = 2;
			}
			if (ApplicationHelper.hasValue(ApplicationHelper.getParamOrNull(request, "PL"))) printOption = ApplicationHelper.getIntParam(request, "PL");
			// Only mode 2 creates doc; every XML step below, and the final response choice,
			// depends on doc being non-null.
			if (printOption == 2) doc = new XmlBuilder();
			// now format the output
			boolean css4pdfprint = ApplicationHelper.getParamOrNull(request, "css4pdfprint") != null, html4mail = ApplicationHelper.getParamOrNull(request, "html4mail") != null;
			writeInvoice(body, session, request, db, "pvoucher", title, location, locationPhone, locationAddress, email, website, cashierName, customerName, contactTitle, customerName2, mobileNumber, fullAddress, tarikhh, tempCustId, selectedidlabel, selectednamelabel, selectedcoylabel, customerBalance, userid, currency, ref, "", "Payment Voucher", printOption, currencyId, date, data, null, null, doc);

			writeEmpty(body, tarikhh, userid);

			ApplicationHelper.appendHtml(body, "<div class=\"clear\">"
					+ "    <hr class=\"clear\" width=\"100%\" /></div>" + "    <div  class=\"clear thankyou_totals_receipt \" style=\"" + (html4mail ? "width:100%; margin-top:10px; float:left;" : "") + "\">"
					+ "<div  class=\"receipt_remarks\" style=\"" + (html4mail ? "width:51%; " + "float:left;" : "") + "\">" + "    \t\n" + "\t <h3 class=\"Remarks\">" + ApplicationHelper.translate(session, "Purpose") + ": </h3>" + "    \t\t<p>  " + escapeHtml(purpose) + "</p>" + "</div>" + "<div  class=\"receipt_paydetails\" style=\"" + (html4mail ? "width:48%;" + "float:left;    text-align: right;" : "") + "\" >");
			// Mode 0 prints CASH, 1 prints BANK TRANSFER, and any other value prints CHEQUE.
			ApplicationHelper.appendHtml(body, "<label class=\"row\">" + ApplicationHelper.translate(session, "Date") + ":<span  class=\"bold\" >  " + escapeHtml(tarikh) + "</span></label>" + "<br/>" + "<label class=\"row\">" + ApplicationHelper.translate(session, "Payment Made By") + ":<span  class=\"bold\" >  " + escapeHtml(by) + "</span></label>" + "<br/>" + "<label class=\"row\">" + ApplicationHelper.translate(session, "Payment Received By") + ":<span  class=\"bold\" >  " + escapeHtml(paymentRec) + "</span></label>" + "<br/>" + "<label class=\"row\">" + ApplicationHelper.translate(session, "Payment Mode:  ") + "<span  class=\"bold\" >  " + (pay == 0 ? "CASH" : pay == 1 ? "BANK TRANSFER" : "CHEQUE") + "</span></label><br/>");

			// Bank details are printed for every non-cash mode.
			if (pay > 0) ApplicationHelper.appendHtml(body, "<br/><label class=\"row\"><span  class=\"bold\" >  " + escapeHtml(bankInfo) + "</span> </label>");
			// words holds the formatted amount followed by the currency code; it fills both the
			// Amount In Words span and the AmountinWords XML field.
			String words = ApplicationHelper.formatAmount(amount + "") + " " + currency;

			ApplicationHelper.appendHtml(body, "<br/><label class=\"row\">" + ApplicationHelper.translate(session, "Amount") + ": <strong>  " + session.getCurrencySymbol(currencyId) + "</strong>" + "     <span  class=\"bold bold2\" id=\"Total\">  " + ApplicationHelper.formatDecimal(amount, 2) + "</span>                   </label>");
			double balancebf = 0.0, balancecd = 0.0;
			// Balances are computed only when a supplier or customer is linked; otherwise both
			// stay 0.0, and the XML still receives those zeros.
			if (!tempCustId.equalsIgnoreCase("0")) {
				// B/F is the stored balance minus the amount converted by ToGCRate, and C/D is the
				// stored balance. For example, bf 500, amount 100 and rate 2 give B/F 300 and C/D
				// 500.
				balancebf = bf - amount * rate;
				balancecd = bf;
				// The HTML lines need the setting to equal 1 and apply to customer vouchers only;
				// a zero value omits its line.
				if (session.getSettingValue("ShowCustomerBalanceBFCDOnPrintout") == 1 && supplierId == 0) {
					if (balancebf != 0 && balancebf != 0) ApplicationHelper.appendHtml(body, "<label class=\"printpaid2 row\" style=\"border-top:#000 1px dotted;\"> <br/> <br/>" + ApplicationHelper.translate(session, "Balance B/F") + ": <strong>  " + session.getBaseCurrency() + "</strong> <span  class=\"bold  \">  " + ApplicationHelper.formatDecimal(balancebf, 2) + "</span></label>");
					if (balancecd != 0 && balancecd != 0) ApplicationHelper.appendHtml(body, "<label class=\"printpaid2 row\" id=\"printpaid2\"> <br/> Balance C/D: <strong>  " + session.getBaseCurrency() + "</strong> <span  class=\"bold  \">  " + ApplicationHelper.formatDecimal(balancecd, 2) + "</span>            </label>");
				}
			}
			ApplicationHelper.appendHtml(body, "</div>    </div>    <div class=\"clear right amountinwords_receipt\" style=\"" + (html4mail ? "text-align: right;width: 100%;" + "float: left;" : "") + "\">  \n" + "    \tAmount In Words:<span id=\"toword\"  class=\"bold\" style=\"" + (html4mail ? "text-transform:lowercase; font-style:italic" : "") + "\">  " + words + "</span>" + "<hr class=\"clear\" width=\"100%\" />" + "     </div>");
			// Each field is added with doc.createSection("transaction"). PaymentMode is written as
			// the raw number, not the CASH/BANK TRANSFER/CHEQUE label.
			if (doc != null) {
				doc.addChild(doc.createSection("transaction"), doc.createField("Date", tarikh + ""));
				doc.addChild(doc.createSection("transaction"), doc.createField("PaymentMadeBy", by + ""));
				doc.addChild(doc.createSection("transaction"), doc.createField("Receiver", paymentRec + ""));
				doc.addChild(doc.createSection("transaction"), doc.createField("PaymentMode", pay + ""));
				doc.addChild(doc.createSection("transaction"), doc.createField("Amount", ApplicationHelper.formatDecimal(amount, 2)));
				doc.addChild(doc.createSection("transaction"), doc.createField("BalanceBF", ApplicationHelper.formatDecimal(balancebf, 2)));
				doc.addChild(doc.createSection("transaction"), doc.createField("BalanceCD", ApplicationHelper.formatDecimal(balancecd, 2)));
				doc.addChild(doc.createSection("transaction"), doc.createField("Purpose", purpose));
				doc.addChild(doc.createSection("transaction"), doc.createField("AmountinWords", words));
				doc.addChild(doc.createSection("transaction"), doc.createField("BankInfo", bankInfo));
			}
			// The footer's code is built from the reference, party ID, user, registration
			// timestamp, amount and payee name.
			String code = buildAuthCode(0, 2, ref, tempCustId, userid, time, amount, customerName, session);
			writeFooter(body, session, cashierName, signature, showSignature, customerName, contactTitle, code, temp, printOption, html4mail, css4pdfprint);

			row.release();

		} catch (Exception e) {
			// Only the message is reported; the response below is still sent with whatever body
			// holds.
			session.reportError(e.getMessage());
		}

		// XML goes through respond with PVoucher.xsl only when mode 2 is active and doc was
		// created; every other case sends the HTML body under the same PAYMENT_VOUCHER__ name.
		if (printOption == 2 && doc != null) {
			respond(request, response, db, session, "PAYMENT_VOUCHER__" + ref, "PVoucher.xsl", doc, printOption);
		} else sendDocument(request, response, db, session, "PAYMENT_VOUCHER__" + ref, body);

	}

	@Override
	public String getServletInfo() {
		return "PVoucher_Printer";
	}

	// Each of & < > " ' is replaced by its entity, and String.valueOf turns null into the text
	// "null". For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	private static String escapeHtml(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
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

}
