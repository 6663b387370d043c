/*
 * Renders a sample payment voucher layout from fixed placeholder values and a zero amount, using
 * the current session location for the header. The payment detail spans are left empty with
 * print_* IDs. A trailing script defines putContent(pc), which fills those spans in the browser
 * with text from a data object, so one server-rendered template can display different vouchers.
 * XML output is never produced: doc stays null and the page is always sent as HTML.
 */
package unnamed;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Only the .jsp path maps here.
 */
@WebServlet(name = "PVoucher_PrinterTemplate", urlPatterns = "/PVoucher_PrinterTemplate.jsp")
public class PVoucherPrinterTemplate extends InvoicePrinter {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, db);

		StringBuilder body = new StringBuilder();
		XmlBuilder doc = null;
		// These fixed sample values fill the header and footer until putContent replaces the
		// matching print_* elements.
		String cashierName = session.getCompanyName(), contactTitle = "Mr.", customerName = "FirstName LastName";
		String customerName2 = "COYNAME HERE", mobileNumber = "23489084848", fullAddress = "", tarikhh = "", tempCustId = "OF_1234557";
		double bf = 0.0;
		String userid = session.getUserId() + "";
		String date = "";
		List data = null;
		int showSignature = 0;
		String signature = null;
		String ref = "";

		String currency, purpose;
		String locationno, locationPhone, locationAddress, email, location, selectedidlabel, selectednamelabel, selectedcoylabel;
		String website;
		double amount;
		int pay;
		int printOption;
		try {
			ref = "OF_123456";
			int currencyId = 0;
			currency = session.getCurrencyCode(currencyId);
			amount = 0.0;
			purpose = "Dummy Purpose";
			// pay = 1 makes the mode span initially read BANK; the real mode text comes from
			// pc.paymentmode.
			pay = 1;
			locationno = session.getLocationId() + "";
			// The header uses the logged-in session's location rather than any voucher's location.
			QueryResult row = db.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + locationno + "'");
			row.next();
			location = row.getString("Name");
			locationAddress = row.getString("Address");
			locationPhone = row.getString("PhoneNumber");
			email = row.getString("OfficeEmail");
			website = row.getString("OfficeWebsite");

			selectedidlabel = "";
			selectednamelabel = session.getContactNameLabel();
			selectedcoylabel = session.getCompanyNameLabel();
			String title2 = "PAYMENT VOUCHER";
			// Mode 2 is turned into 0 because doc is never created here, so only the HTML path is
			// available.
			printOption = session.getPrintOption();
			if(printOption == 2) {
				printOption = 0;
			}
			writeInvoice(body, session, request, db, "pvoucher", title2, location, locationPhone, locationAddress, email, website, cashierName, customerName, contactTitle, customerName2, mobileNumber, fullAddress, tarikhh, tempCustId, selectedidlabel, selectednamelabel, selectedcoylabel, bf, userid, currency, ref, "", "Payment Voucher", printOption,currencyId, date,data,null,null,doc);

			writeEmpty(body, tarikhh, userid);

			ApplicationHelper.appendHtml(body, "<div class=\"clear\">"
					+ "    <hr class=\"clear\" width=\"100%\" /></div>" + "    <div  class=\"clear thankyou_totals_receipt \" >" + "<div  class=\"receipt_remarks\" >" + "    \t\n" + "\t <h3 class=\"Remarks\">" + ApplicationHelper.translate(session, "Purpose") + ": </h3>" + "    \t\t<p id=\"print_purpose\">  " + purpose + "</p>" + "</div>" + "<div  class=\"receipt_paydetails\" >"
					+ "<label class=\"row\">" + ApplicationHelper.translate(session, "Date") + ":<span  class=\"bold\" id=\"print_date\" ></span></label>" + "<br/>" + "<label class=\"row\">" + ApplicationHelper.translate(session, "Payment Made By") + ":<span  class=\"bold\" id=\"print_paymentmadeby\"></span></label>" + "<br/>" + "<label class=\"row\">" + ApplicationHelper.translate(session, "Payment Received By") + ":<span  class=\"bold\" id=\"print_receiver\" ></span></label>" + "<br/>" + "<label class=\"row\">" + ApplicationHelper.translate(session, "Payment Mode:  ") + "<span  class=\"bold\" id=\"print_paymentmode\">  " + (pay == 1 ? "BANK" : "CASH") + "</span>                   </label><br/>");

			// The bank info row is always written; putContent removes its parent when pc.bankinfo
			// is empty.
			ApplicationHelper.appendHtml(body, "<br/><label class=\"row\"><span  class=\"bold\" id=\"print_bankinfo\"> </span> </label>");
			String words = ApplicationHelper.formatAmount(amount + "") + " " + currency;

			ApplicationHelper.appendHtml(body, "             <br/>        \n" + "<label class=\"row\">" + ApplicationHelper.translate(session, "Amount") + ": <strong id=\"print_currency\">  " + session.getCurrencySymbol(currencyId) + "</strong>" + "     <span  class=\"bold bold2\" id=\"print_amount\">  " + ApplicationHelper.formatDecimal(amount, 2) + "</span>                   </label>");
			ApplicationHelper.appendHtml(body, "</div>    </div>    <div class=\"clear right amountinwords_receipt \">  \n" + "    \tAmount In Words:<span id=\"toword\"  class=\"bold\">  " + words + "</span>" + "<hr class=\"clear\" width=\"100%\" />" + "     </div>");
			// Empty code and temp values make the footer carry no authentication code.
			String code="", temp="";
			writeFooter(body, session, cashierName, signature, showSignature, customerName, contactTitle, code, temp, printOption, false, false);

			// client-side filler for the printed placeholders
			ApplicationHelper.appendHtml(body, "<script type=\"text/javascript\"> var contentinserted=0;"
					+ "function putContent(pc){"
					+ "if(contentinserted>0) {contentinserted++; console.log('additional call:'+contentinserted); return;}"
					+ "$('#print_customerid').text(pc.customerid);"
					+ "$('#print_customername').text(pc.customername);"
					+ "$('#print_customernamesign').text(pc.customername);"
					+ "$('#print_customermobile').text(pc.mobile);if(pc.mobile=='') $('#print_customermobile').parent().remove();"
					+ "$('#print_customercoyname').text(pc.companyname);if(pc.companyname=='') $('#print_customercoyname').parent().remove();"
					+ "if(pc.bankinfo=='') $('#print_bankinfo').parent().remove();"
					+ "$('#print_bankinfo').text(pc.bankinfo);"
					+ "$('#print_date').text(pc.date);"
					+ "$('#print_paymentmadeby').text(pc.paymentmadeby);"
					+ "$('#print_receiver').text(pc.receiver);"
					+ "$('#print_tid').text(pc.tid);"
					+ "$('#print_tdatetime').text(pc.datetime);"
					+ "$('#print_purpose').text(pc.purpose);"
					+ "$('#print_paymentmode').text(pc.paymentmode);"
					+ "$('#print_currency').text(pc.currency);"
					+ "$('#print_amount').text(pc.amount);"
					+ "$('#toword').text(pc.amountinwords); contentinserted++;customcodeonready();\n" + "}" + "</script>"
					+ "<style> a.otherlinksnearprint{display:none;}</style>");

		} catch (Exception e) {
			// Errors are only reported; the page below is sent even when it is incomplete.
			session.reportError(e.getMessage());
		}

		// The document name becomes PAYMENT_RECEIPT_OF_123456, since ref is set to the fixed
		// sample value at the start of the try block.
		sendDocument(request, response, db, session, "PAYMENT_RECEIPT_" + ref, body);

	}

	@Override
	public String getServletInfo() {
		return "PVoucher_Printer";
	}
}
