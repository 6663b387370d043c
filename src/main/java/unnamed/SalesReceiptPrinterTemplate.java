/*
 * Builds a payment receipt page from fixed literal values and adds a script that later replaces
 * them with real data in the browser. renderPage reads only the office location of the session,
 * feeds the literals through the inherited writeInvoice, writeEmpty and writeFooter, and tags the
 * purpose, payment mode, currency and amount elements with ids. The appended putContent function
 * writes the fields of an object it receives into elements by id, only on its first call. Errors
 * are reported through the session, and whatever was buffered is always sent as HTML.
 */
package unnamed;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is reached only through the .jsp path.
 */
@WebServlet(name = "Sales_ReceiptPrinterTemplate", urlPatterns = {"/Sales_ReceiptPrinterTemplate.jsp"})
public class SalesReceiptPrinterTemplate extends InvoicePrinter {

  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbo, UserSession session) {

    // Login is checked before the office location query runs.
    ApplicationHelper.checkLogin(request, response, session, dbo);

    StringBuilder bc = new StringBuilder();
    XmlBuilder xml = null;

    String calltype = "";
    String vn = "";
    String cn = "";
    String ccompanyname = "COYNAME HERE";
    String cPhone = "23489084848";
    String cAddress = "";
    double cCurrentBal = 0;
    String salestaffname = session.getCompanyName();
    String CustomerTitle = "Mr.";

    String datetime = "";
    String UserID = session.getUserId() + "";
    String Currency = "";
    String payfrom = "";
    String CustName = "FirstName LastName";
    String Title = "";

    String ofid = "OF_1234557";
    double PaidAmount = 0;
    double Amount = 0;
    String AmountWords = "";

    long QdateTimems = 0;
    String dateTimeWritten = "";
    List PrintoutCustFields = null;

    int ShowSignature = 0;
    String Signature = null;
    String employeeTitle = "";

    String id = "";

    try {
      //default demo id
      id = "OF_123456";

      String purpose = "Dummy Purpose";

      int PayType = 1;
      int bankid = 1;

      int currency = 0;
      Currency = session.getCurrencyCode(currency);

      double money = 0;
      double gcrate = 1;

      PaidAmount = 0;
      Amount = 0;

      String bankname = "";
      String bankbranch = "";
      String refno = "";
      String depositor = "";
      String chequeDate = "";

      // The location comes from the session, since no receipt row is read here.
      String _OFLocID = session.getLocationId() + "";

      QueryResult rsloc = dbo.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + _OFLocID + "'");
      rsloc.next();

      String OFLOC_NAME = rsloc.getString("Name");
      String ADDRESS_ = rsloc.getString("Address");
      String PHONENUMBER = rsloc.getString("PhoneNumber");
      String OfficeEmail = rsloc.getString("OfficeEmail");
      String OfficeWebsite = rsloc.getString("OfficeWebsite");

      String ln1 = session.getCompanyLine1();
      String ln2 = session.getCompanyLine2();
      String ln3 = session.getCompanyLine3();
      String title = "PAYMENT RECEIPT";

      // print layout 2 (XML) falls back to layout 0 for the template
      offlineQrEnabled = true;
      int PrintMode = session.getPrintLayout();

      if (PrintMode == 2) {
        PrintMode = 0;
      }

      // xml is still null, so writeInvoice gets only the HTML buffer to write into, with no custom
      // printout fields.
      writeInvoice(bc, session, request, dbo, "receipts", title, OFLOC_NAME, PHONENUMBER, ADDRESS_, OfficeEmail, OfficeWebsite, salestaffname, CustName, CustomerTitle, ccompanyname, cPhone, cAddress, datetime, ofid, ln1, ln2, ln3, cCurrentBal, UserID, Currency, id, "", "Receipt", PrintMode, currency, dateTimeWritten, PrintoutCustFields, null, null, xml);

      writeEmpty(bc, datetime, UserID);
      // The print_purpose, print_paymentmode, print_currency and print_amount ids let putContent
      // replace these texts later.
      ApplicationHelper.appendHtml(bc, "<div class=\"clear\">    <hr class=\"clear\" width=\"100%\" /></div>"
                    + "    <div  class=\"clear thankyou_totals_receipt \" >"
                    + "<div  class=\"receipt_remarks\" >"
                    + "    \t\n"
                    + "\t <h3 class=\"Remarks\">" + ApplicationHelper.translate(session, "Being Payment for") + ": </h3>"
                    + "    \t\t<p id=\"print_purpose\">  " + purpose + "</p>"
                    + "</div>"
                    + "<div  class=\"receipt_paydetails\" >"
                    + "<label class=\"row\">" + ApplicationHelper.translate(session, "Payment Mode:  ") + "<span  class=\"bold\" id=\"print_paymentmode\">  "
                    + (PayType == 1 ? "BANK" : "CASH") + "</span>                   </label><br/>");

      AmountWords = ApplicationHelper.amountInWords(PaidAmount + "") + " " + Currency;
      ApplicationHelper.appendHtml(bc,"             <br/>        \n"
                    + "<label class=\"row\">" + ApplicationHelper.translate(session, "Amount") + ": <strong id=\"print_currency\">  " + session.getCurrencySymbol(currency) + "</strong>"
                    + "     <span  class=\"bold bold2\" id=\"print_amount\">  " + ApplicationHelper.formatNumber(PaidAmount,2) + "</span>"
                    + "                   </label>"
      );

      ApplicationHelper.appendHtml(bc, "</div>    </div>"
                    + "    <div class=\"clear right amountinwords_receipt \">  \n    \tAmount In Words:<span id=\"toword\"  class=\"bold\">  " + AmountWords + "</span>"
                    + "<hr class=\"clear\" width=\"100%\" />"
                    + "     </div>");

      // The QR text is passed only when the session has QR enabled, and an empty string otherwise.
      writeFooter(bc, session, salestaffname, Signature, ShowSignature, CustName, CustomerTitle, session.isQrEnabled() ? "78098_3_OF/343466_34" : "", "", PrintMode, false, false);

      // The contentinserted counter means only the first putContent call fills the page; later
      // calls just count and log. Empty mobile or company values remove their parent elements, and
      // the printed time is set from the browser clock.
      ApplicationHelper.appendHtml(bc, "<script type=\"text/javascript\"> var contentinserted=0;function putContent(pc){"
                    + "if(contentinserted>0) {contentinserted++; console.log('additional call:'+contentinserted); return;}"
                    + "$('#print_customerid').text(pc.customerid);$('#print_customername').text(pc.customername);$('#print_customernamesign').text(pc.customername);$('#print_customermobile').text(pc.mobile);if(pc.mobile=='') $('#print_customermobile').parent().remove();$('#print_customercoyname').text(pc.companyname);if(pc.companyname=='') $('#print_customercoyname').parent().remove();$('#print_tid').text(pc.tid);$('#print_tdatetime').text(pc.datetime);$('#print_purpose').text(pc.purpose);$('#print_paymentmode').text(pc.paymentmode);$('#print_currency').text(pc.currency);$('#print_amount').text(pc.amount);$('#toword').text(pc.amountinwords); contentinserted++;customcodeonready();\n"
                    + (session.isQrEnabled() ? "generateQRBarcodeOffline(pc.tid,2," + session.getUserId() + ");\n" : "")
                    + "$('.timeprinted').text('Time Printed: '+(new Date()).toLocaleString());"
                    + "}"
                    + "</script><style> a.otherlinksnearprint{display:none;}</style>");

    } catch (Exception e) {

      // A failure is only reported here; the partial buffer is still sent below.
      session.reportError(e.getMessage());

    }

    // The document name uses the fixed ID set at the start of the try.
    this.sendDocument(request, response, dbo, session, "PAYMENT_RECEIPT_" + id, bc);

  }

  @Override
  public String getServletInfo() {
    return "Sales_ReceiptPrinter";
  }

}
