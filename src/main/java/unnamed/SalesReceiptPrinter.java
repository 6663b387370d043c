/*
 * Serves one stored payment receipt for screen, print, email or data export. renderPage checks
 * login and access, then loads the receipt row from receipts, or from receipts_d when the del
 * parameter is present. It then looks up cashier, office location, bank and customer details with
 * further queries. The inherited writeInvoice writes the header, and this method appends the
 * remarks, payment mode, amount and balance blocks as HTML to one buffer, adding matching elements
 * to an XmlBuilder only when print mode is 2. Failures are reported through the session unless
 * debug is on, and then either the XML or the HTML buffer is sent.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL patterns, with and without the .jsp suffix, are mapped to this one servlet.
 */
@WebServlet(name = "Sales_ReceiptPrinter", urlPatterns = {"/Sales_ReceiptPrinter", "/Sales_ReceiptPrinter.jsp"})
public class SalesReceiptPrinter extends InvoicePrinter {

  // Renders a stored payment receipt as HTML or, for print layout 2, as XML.
  @Override
  @SneakyThrows
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbo, UserSession session) {

    // Login and access are checked before any parameter is read or any query is run.
    ApplicationHelper.checkLogin(request, response, session, dbo);
    ApplicationHelper.checkAccess(request, session, dbo, "83", true);
    ApplicationHelper.getScriptName(request);
    String Sq = "";

    StringBuilder bc = new StringBuilder();

    XmlBuilder xml = null;

    // Declared outside the try because the choice of output after it depends on this value; if an
    // exception is thrown before it is set, it stays 0 and the HTML buffer is sent.
    int PrintMode = 0;
    int DoDeleted = 0;
    // Any value of del, even an empty one, counts as present; it needs a second access check and
    // switches the table to receipts_d, the title to DELETED and the totals blocks to hideonprint.
    if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "del"))) {
      ApplicationHelper.checkAccess(request, session, dbo, "221", true);
      DoDeleted = 1;
    }

    String calltype = "";
    String vn = "";
    String cn = "";
    String ccompanyname = "";
    String cPhone = "";

    String cAddress = "";
    double cCurrentBal = 0;
    String salestaffname = "";
    String CustomerTitle = "";

    String datetime = "";
    String UserID = "";
    String Currency = "";
    String payfrom = "";
    String CustName = "";
    String Title = "";

    String ofid = "";
    double PaidAmount = 0;
    double Amount = 0;
    String AmountWords = "";

    long sigcheck_threadid = 0;
    String clientIP = "";
    List PrintoutCustFields = null;

    int ShowSignature = 0;
    String Signature = null;
    String employeeTitle = "";

    String id = "";
    try {
      id = ApplicationHelper.getStringParam(request, "ID");

      // With no ID and getxmldata=1, the ID stored in the sequences_id row named receipts is used
      // instead.
      if (ApplicationHelper.isBlank(id) && ApplicationHelper.parseIntParam(request, "getxmldata") == 1) {
        QueryResult rsd = dbo.query(" select `ID` from `sequences_id` where `Name`='receipts'");
        if (rsd.next()) {
          id = rsd.getString("ID");
        }
        rsd.release();
      }

      // A blank ID throws here; the catch below reports the message, and the empty buffer is still
      // sent.
      if (ApplicationHelper.isBlank(id)) {
        throw new ValidationException("Reference number  not provided");
      }

      String filter = "";

      // escapeSql doubles quotes and backslashes in the ID, so O'Neil becomes O''Neil inside the
      // quoted literal.
      String sql = " select * from `receipts" + (DoDeleted != 0 ? "_d" : "") + "`  where  `ID`='" + escapeSql(id) + "'";
      // Without that permission, only receipts whose UserID matches the logged-in user can match.
      if (!session.hasPermission(244)) {
        sql += " and `UserID`=" + session.getUserId();
      }
      if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "CustomerID"))) {
        // getIntParam turns the parameter into an int, so only a number is appended to the filter.
        int customerid = ApplicationHelper.getIntParam(request, "CustomerID");
        sql += " and `CustomerID`=" + customerid;
      }

      QueryResult rs = dbo.query(sql);

      if (rs.next()) {

        // A row whose ID reads as 0 is treated the same as no row at all.
        if (rs.getInt("ID") == 0) {
          throw new ValidationException("Receipt  Not Found for ID:" + id);
        }

        ofid = rs.getString("OF_ID");
        // The date and time columns are joined with a space; the same joined string is parsed into
        // milliseconds for the auth code passed to writeFooter.
        datetime = rs.getString("DateTime") + " " + rs.getString("DateTime_");

        long QdateTimems = ApplicationHelper.parseDateTime(session.dateFormat, rs.getString("DateTime") + " " + rs.getString("DateTime_"));

        String dateTimeWritten = rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_");

        String cid = rs.getString("CustomerID");
        String cid2 = rs.getString("CustomerIDA");

        int currency = rs.getInt("Currency");
        Currency = session.getCurrencyCode(currency);
        // PaidAmount drives the printed amount, the amount in words, the balances and the XML;
        // Amount is used only for the email attribute.
        PaidAmount = rs.getDouble("Amount");
        Amount = rs.getDouble("Amount");
        // CurrentBal and ToGCRate from the receipt row are kept to compute Balance B/F further
        // down.
        double money = rs.getDouble("CurrentBal");
        double gcrate = rs.getDouble("ToGCRate");
        String purpose = rs.getString("Purpose");

        int PayType = rs.getInt("PaymentMode");
        int bankid = rs.getInt("BankAccID");

        int TPType = rs.getInt("BankPType");
        String __TPTypeStr = "";
        // The suffix is appended to BANK in the payment mode; a code outside 1 to 6 leaves it
        // empty, so the receipt shows just BANK.
        switch (TPType) {

          case 1:
            __TPTypeStr = "-POS";
            break;
          case 2:
            __TPTypeStr = "-Transfer";
            break;
          case 3:
            __TPTypeStr = "-Deposit";
            break;
          case 4:
            __TPTypeStr = "-Cheque";
            break;
          case 5:
            __TPTypeStr = "-Others";
            break;
          case 6:
            __TPTypeStr = "-Payment-Gateway";
            break;
          default:
            break;
        }

        String bankname = "";
        String bankbranch = rs.getString("BankBranch");
        String refno = rs.getString("RefNo");
        String depositor = rs.getString("BankDepositor");
        String chequeDate = rs.getString("BankDate");

        String _uid = rs.getString("UserID");
        String _OFLocID = rs.getString("LocationID");
        // Every receipt column has been copied into locals, so the result can be released before
        // the next queries.
        rs.release();

        // With no bank account, every bank field becomes null: the HTML bank block is skipped by
        // the same test, and the XML elements get null values.
        if (bankid > 0) {

          QueryResult rsb = dbo.query(" select `BankName` from `bankacc`  where  `ID`='" + bankid + "'");
          rsb.next();
          bankname = rsb.getString("BankName");
          rsb.release();

        } else {
          bankname = bankbranch = refno = depositor = chequeDate = null;

        }

        //get cashier name and signature
        try {
          // Cashier lookup runs in three steps, users to staff by StaffID and then users_cust by
          // UID; if any step throws, the name stays empty, ShowSignature 0 and Signature null, and
          // rendering goes on.
          QueryResult rsu = dbo.query(" select `StaffID` from `users`  where  `UID`='" + _uid + "'");
          rsu.next();

          QueryResult rsc = dbo.query(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='" + rsu.getString("StaffID") + "'");
          rsc.next();
          rsu.release();

          // Only the title and first name make up the cashier name.
          salestaffname = ApplicationHelper.formatName(rsc.getString("Title") + " " + rsc.getString("FirstName"));
          rsc.release();

          QueryResult rusu = dbo.query(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='" + _uid + "'");
          rusu.next();
          ShowSignature = rusu.getInt("ShowSignature");
          Signature = rusu.getString("Signature");
          rusu.release();
        } catch (Exception qe) {
        }

        // The office details come from the receipt's own LocationID, not from the session's
        // location.
        QueryResult rsloc = dbo.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + _OFLocID + "'");
        rsloc.next();

        String OFLOC_NAME = rsloc.getString("Name");
        String ADDRESS_ = rsloc.getString("Address");
        String PHONENUMBER = rsloc.getString("PhoneNumber");
        String OfficeEmail = rsloc.getString("OfficeEmail");
        String OfficeWebsite = rsloc.getString("OfficeWebsite");
        rsloc.release();

        //get customer name
        QueryResult csql = dbo.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`,`CanReceiveEmail`,`CurrentBal` , `customers_cust`.* from `customers`,`customers_cust`   where  `ID`='" + cid + "' and `customers`.`ID` = `customers_cust`.`__ID`");
        csql.next();
        cCurrentBal = csql.getDouble("CurrentBal");
        CustName = csql.getString("CustName");
        ccompanyname = csql.getString("CompanyName");
        CustomerTitle = ApplicationHelper.formatTitle(csql.getString("Title"));
        cPhone = "";

        // A mobile number is preferred; the phone number is used only when the mobile has no
        // value.
        if (ApplicationHelper.hasValue(csql.getString("MobileNumber"))) {
          cPhone = csql.getString("MobileNumber");
        } else {
          cPhone = csql.getString("PhoneNumber");
        }

        cAddress = csql.getString("Address") + " " + csql.getString("State_Region") + " " + csql.getString("Country");

        // The email attributes are set only when CanReceiveEmail is 1; the amount is formatted
        // with the receipt's own currency symbol.
        if (csql.getInt("CanReceiveEmail") == 1) {
          request.setAttribute("__email", csql.getString("Email"));
          request.setAttribute("__trdesc", "Payment Receipt");
          request.setAttribute("__cname", CustomerTitle + " " + CustName + (ApplicationHelper.isPresent(ccompanyname) ? " (" + ccompanyname + ")" : ""));
          request.setAttribute("__tramount", ApplicationHelper.formatMoney(Amount, session.getCurrencySymbol(currency)));
          request.setAttribute("__trdate", datetime);
          request.setAttribute("__trstaff", salestaffname);
        }

        // Custom printout fields and the hotel room apply only when the customer ID is not the
        // string 0.
        if (!cid.equals("0")) {
          sql = "SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc";
          QueryResult crs = dbo.query(sql);

          // The list is created only when at least one field is flagged ShowOnPrintOut, so it
          // stays null when none is and is passed to writeInvoice as null.
          if (crs.getRowCount() > 0) {
            PrintoutCustFields = new ArrayList();
            while (crs.next()) {

              String fieldname = crs.getString("FieldLabel");
              // Each field's value is read from the customer row using that field's FieldName;
              // values that are empty after trimming are skipped.
              String fieldvalue = csql.getString(crs.getString("FieldName")) + "";
              fieldvalue = fieldvalue.trim();
              if (!fieldvalue.isEmpty()) {
                // BOOL shows "0" as No and anything else as Yes; THREESTATES shows "1" as
                // Completed, "-1" as Not Yet and any other value as In Progress; other types are
                // printed unchanged.
                switch (crs.getString("DataType")) {
                  case "DATETIME":
                    fieldvalue = ApplicationHelper.formatDateValue(session.dateFormat, session.getTimeFormat(), fieldvalue);
                    break;
                  case "BOOL":
                    fieldvalue = fieldvalue.equals("0") ? "No" : "Yes";
                    break;
                  case "THREESTATES":
                    switch (fieldvalue) {

                      case "1":
                        fieldvalue = "Completed";
                        break;
                      case "-1":
                        fieldvalue = "Not Yet";
                        break;
                      default:
                        fieldvalue = "In Progress";
                        break;

                    }
                    break;

                }
                PrintoutCustFields.add(new ColumnDef(fieldname, fieldvalue));
              }
            }
          }
          crs.release();

          // In hotel mode 1, the customer's current room is added as one more row, and the list is
          // created first if no custom field added one.
          if (session.getHotelMode() == 1) {
            QueryResult rsroom = dbo.query("select `RoomCode` from `ht_rooms` where `CurrentCustomerID`='" + cid + "'");

            if (rsroom.next()) {
              String roomcode = rsroom.getString("RoomCode");

              if (PrintoutCustFields == null) {
                PrintoutCustFields = new ArrayList();
              }
              PrintoutCustFields.add(new ColumnDef("Hotel Room-No.", roomcode));

            }

            rsroom.release();
          }

        }

        // For customer ID 0, the balance is zeroed and the name, mobile and address come from
        // customers1 using CustomerIDA; if no row is found there, the earlier values are kept.
        if (ApplicationHelper.isEqual(cid, "0")) {

          cCurrentBal = 0;

          csql.release();
          csql = dbo.query("select * from `customers1`   where  `ID`='" + cid2 + "'");
          if (csql.next()) {
            CustName = (csql.getString("Name"));
            cPhone = (csql.getString("Mobile"));
            cAddress = (csql.getString("Address"));
            ccompanyname = null;
            CustomerTitle = "";
          }

        }

        String ln1 = session.getCompanyLine1();
        String ln2 = session.getCompanyLine2();
        String ln3 = session.getCompanyLine3();
        // For a deleted receipt this gives " DELETED PAYMENT RECEIPT", with a leading space.
        String title = "" + (DoDeleted != 0 ? " DELETED " : "") + "PAYMENT RECEIPT";

        // The session layout comes first, getxmldata=1 or getjsondata=1 then force 2, and an
        // explicit PL overrides both; for example getxmldata=1&PL=0 gives 0 and HTML output.
        PrintMode = session.getPrintLayout();
        if (ApplicationHelper.parseIntParam(request, "getxmldata") == 1) {
          PrintMode = 2;
        }

        if (ApplicationHelper.parseIntParam(request, "getjsondata") == 1) {
          PrintMode = 2;
        }

        if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "PL"))) {
          PrintMode = ApplicationHelper.parseIntParam(request, "PL");
        }

        // The builder exists only in mode 2, and every later XML step checks that it is not null.
        if (PrintMode == 2) {
          xml = new XmlBuilder();
        }

        boolean ForPDF = false;
        boolean ForMail = false;

        // Only whether these parameters are present matters, not their values; ForMail adds inline
        // widths and floats to the blocks below, and ForPDF is only passed on to writeFooter.
        if (ApplicationHelper.getRawParam(request, "css4pdfprint") != null) {
          ForPDF = true;
        }

        if (ApplicationHelper.getRawParam(request, "html4mail") != null) {
          ForMail = true;
        }

        writeInvoice(bc, session, request, dbo, "receipts" + (DoDeleted != 0 ? "_d" : ""), title, OFLOC_NAME, PHONENUMBER, ADDRESS_, OfficeEmail, OfficeWebsite, salestaffname, CustName, CustomerTitle, ccompanyname, cPhone, cAddress, datetime, cid, ln1, ln2, ln3, cCurrentBal, _uid, Currency, id, ofid, "Receipt", PrintMode, currency, dateTimeWritten, PrintoutCustFields, null, null, xml);

        writeEmpty(bc, datetime, _uid);
        // Deleted receipts get hideonprint on the totals block and on the amount-in-words block.
        ApplicationHelper.appendHtml(bc, "<div class=\"clear\">    <hr class=\"clear\" width=\"100%\" /></div>"
                + "    <div  class=\"clear thankyou_totals_receipt "+(DoDeleted!=0?"hideonprint":"")+"\" style=\""+(ForMail?"width:100%; margin-top:10px; float:left;":"")+"\">"
                + "<div  class=\"receipt_remarks\" style=\""+(ForMail?"width:51%; float:left;":"")+"\">"
                + "    \t\n"
                + "\t <h3 class=\"Remarks\">" + ApplicationHelper.translate(session, "Being Payment for") + ": </h3>"
                + "    \t\t<p>  " + escapeHtml(purpose) + "</p>"
                + "</div>"
                + "<div  class=\"receipt_paydetails\" style=\""+(ForMail?"width:48%;float:left;    text-align: right;":"")+"\" >"
                + "<label class=\"row\">" + ApplicationHelper.translate(session, "Payment Mode:  ") + "<span  class=\"bold\" >  "
                + (PayType == 1 ? "BANK" + __TPTypeStr : "CASH") + "</span>                   </label><br/>");
        // The bank block uses the same test as the lookup above, so bankname is loaded whenever it
        // is printed; the date row appears only when the cheque date has a value.
        if (bankid > 0) {
          ApplicationHelper.appendHtml(bc, "                   <br/><label class=\"row\">" + ApplicationHelper.translate(session, "Bank Name:  ") + "<span  class=\"bold\" >  " + escapeHtml(bankname) + " " + escapeHtml(bankbranch) + "</span>                   </label>     ");
          if (ApplicationHelper.hasValue(chequeDate)) {
            ApplicationHelper.appendHtml(bc, "<br/><label class=\"row\">" + ApplicationHelper.translate(session, "Date:  ") + "<span  class=\"bold\" >  " + escapeHtml(chequeDate) + "</span>                   </label>");
          }
          ApplicationHelper.appendHtml(bc, "<br/><label class=\"row\">" + ApplicationHelper.translate(session, "Payer:  ") + "<span  class=\"bold\" >  " + escapeHtml(depositor) + "</span>                   </label>");
          ApplicationHelper.appendHtml(bc, "<br/><label class=\"row\">" + ApplicationHelper.translate(session, "RefNo:  ") + "<span  class=\"bold\" >  " + escapeHtml(refno) + "</span>                   </label>");
        }
        // The amount is passed as Java's string form of the double, for example 1500.0 becomes
        // "1500.0", and the currency code is appended to the words.
        AmountWords = ApplicationHelper.amountInWords(PaidAmount + "") + " " + Currency;
        ApplicationHelper.appendHtml(bc,"             <br/>        \n"
                + "<label class=\"row\">" + ApplicationHelper.translate(session, "Amount") + ": <strong>  " + session.getCurrencySymbol(currency) + "</strong>"
                + "     <span  class=\"bold bold2\" id=\"Total\">  " + ApplicationHelper.formatNumber(PaidAmount,2) + "</span>"
                + "                   </label>"
        );
        // Both balances stay 0 for customer ID 0, and those zeros are also what the XML receives.
        double BalanceBF = 0;
        double BalanceCD = 0;
        if (!cid.equalsIgnoreCase("0")) {
          // With CurrentBal 5000, a paid amount of 2000 and a rate of 1, B/F is 5000 - 2000 = 3000
          // and C/D is 5000.
          BalanceBF = (money - (PaidAmount * gcrate));
          BalanceCD = money;
          // The balances are printed only when the ShowCustomerBalanceBFCDOnPrintout setting is 1,
          // and each is left out when it is zero.
          if (session.getIntSetting("ShowCustomerBalanceBFCDOnPrintout") == 1) {
            if ((!(BalanceBF == 0 || BalanceBF == -0))) {
              ApplicationHelper.appendHtml(bc, "<label class=\"printpaid2 row\" style=\"border-top:#000 1px dotted;\"> <br/> <br/>" + ApplicationHelper.translate(session, "Balance B/F") + ": <strong>  " + session.getCurrencyLabel() + "</strong> <span  class=\"bold  \">  " + ApplicationHelper.formatNumber(BalanceBF, 2) + "</span></label>");
            }

            if ((!(BalanceCD == 0 || BalanceCD == -0))) {
              ApplicationHelper.appendHtml(bc, "<label class=\"printpaid2 row\" id=\"printpaid2\"> <br/> Balance C/D: <strong>  " + session.getCurrencyLabel() + "</strong> <span  class=\"bold  \">  " + ApplicationHelper.formatNumber(BalanceCD, 2) + "</span>            </label>");
            }
          }
        }

        ApplicationHelper.appendHtml(bc, "</div>    </div>"
                + "    <div class=\"clear right amountinwords_receipt "+(DoDeleted!=0?"hideonprint":"")+"\" style=\""+(ForMail?"text-align: right;width: 100%;float: left;":"")+"\">  \n    \tAmount In Words:<span id=\"toword\"  class=\"bold\" style=\""+(ForMail?"text-transform:lowercase; font-style:italic":"")+"\">  " + AmountWords + "</span>"
                + "<hr class=\"clear\" width=\"100%\" />"
                + "     </div>");
        if (xml != null) {
          // These elements are added whatever the balance setting is; BankPType carries the suffix
          // text, such as -Cheque, and not the numeric code.
          xml.appendChild(xml.getElement("transaction"), xml.createElement("PaymentMode", PayType + ""));
          xml.appendChild(xml.getElement("transaction"), xml.createElement("BankPType", __TPTypeStr + ""));
          xml.appendChild(xml.getElement("transaction"), xml.createElement("Amount", ApplicationHelper.formatNumber(PaidAmount, 2)));

          xml.appendChild(xml.getElement("transaction"), xml.createElement("BalanceBF", ApplicationHelper.formatNumber(BalanceBF, 2)));

          xml.appendChild(xml.getElement("transaction"), xml.createElement("BalanceCD", ApplicationHelper.formatNumber(BalanceCD, 2)));

          xml.appendChild(xml.getElement("transaction"), xml.createElement("Remarks", purpose));

          xml.appendChild(xml.getElement("transaction"), xml.createElement("AmountinWords", AmountWords));

          xml.appendChild(xml.getElement("transaction"), xml.createElement("BankName", bankname));

          xml.appendChild(xml.getElement("transaction"), xml.createElement("BankDate", chequeDate));

          xml.appendChild(xml.getElement("transaction"), xml.createElement("BankBranch", bankbranch));

          xml.appendChild(xml.getElement("transaction"), xml.createElement("BankRefNo", refno));

        }

        // The auth code is built from the receipt ID, customer ID, cashier ID, the parsed
        // date-time, the paid amount and the customer name.
        writeFooter(bc, session, salestaffname, Signature, ShowSignature, CustName, CustomerTitle, this.buildAuthCode(0, 2, id, cid, _uid, QdateTimems, PaidAmount, CustName, session), "", PrintMode, ForMail, ForPDF);
        csql.release();

      } else {

        throw new ValidationException("Receipt not found for ID:" + id);
      }

    } catch (Exception e) {

      // In debug mode the exception is rethrown, which @SneakyThrows allows for checked ones;
      // otherwise only its message is reported and the page is still sent.
      if (session.debug) {
        throw e;
      }

      session.reportError(e.getMessage());

    }

    // After an early error xml can still be null even in mode 2, so the HTML buffer is sent
    // instead; the XML document name uses a double underscore.
    if (PrintMode == 2 && xml != null) {
      this.respond(request, response, dbo, session, "PAYMENT_RECEIPT__" + id, "Receipt.xsl", xml, PrintMode);
    } else {
      this.sendDocument(request, response, dbo, session, "PAYMENT_RECEIPT_" + id, bc);

    }

  }

  @Override
  public String getServletInfo() {
    return "Sales_ReceiptPrinter";
  }

  // Encodes a plain text value for output inside HTML.
  private static String escapeHtml(String value) {
    // String.valueOf turns a null argument into the text null, so the loop always has a string;
    // for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
    String s = String.valueOf(value);
    StringBuilder out = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '&': out.append("&amp;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  // Escapes a value for use inside a quoted SQL string literal.
  private static String escapeSql(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are doubled before quotes so the two replacements cannot affect each other; a\'b
    // becomes a\\''b, and null is returned unchanged.
    return value.replace("\\", "\\\\").replace("'", "''");
  }

}
