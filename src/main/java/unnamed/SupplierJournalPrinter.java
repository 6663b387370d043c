/*
 * Prints one supplier journal entry as a document, using the invoice layout from InvoicePrinter.
 * renderPage checks the session and access, then reads the journal row by its numeric ID. It then
 * looks up the issuing user's staff name and signature, the journal's office location and the
 * supplier, and copies summary values into request attributes. The body is built in posString
 * through the inherited writeInvoice, writeEmpty and writeFooter, with the remarks, date and
 * amount blocks appended in between. Any exception in that block is passed to
 * userSession.reportError, and sendDocument still sends whatever had been built.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map here, so the print link built by the journal view
 * ('Supp_JournalPrinter.jsp?_durl=1&ID=...') reaches this servlet.
 */
@WebServlet(name = "Supp_JournalPrinter", urlPatterns = { "/Supp_JournalPrinter", "/Supp_JournalPrinter.jsp" })
public class SupplierJournalPrinter
extends InvoicePrinter {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession userSession) {
        String ObjectType;
        int pmode;
        boolean _toPdf;
        boolean _toEmail;
        // The session check runs before the access check. Access code "110" is the same one the
        // journal view and query servlets require.
        ApplicationHelper.checkSession(request, response, userSession, db);
        ApplicationHelper.checkAccess(request, userSession, db, "110", true);
        ApplicationHelper.getScriptName(request);
        StringBuilder posString = new StringBuilder();
        String nodelabel = "";
        String nodeValue = "";
        String _jl = "";
        String Supplierlabel = "";
        String _actionLabel = "";
        String _customerName = "";
        String _toaddress = "";
        String Currencylabel = "";
        String _customerPhoneno = "";
        String _email = "";
        String salesperson = "";
        String locationLabel = "";
        int showSignature = 0;
        String signature = null;
        String json_paramsString = "";
        String locationName = "";
        String locationAddress = "";
        String locationPhoneno = "";
        String portalAddress = "";
        String comment = "";
        String id = "";
        PrintOptions printoptions = null;

        try {
            String toEmail;
            String companyName;
            String toAddress;
            String toName;
            String toPhone;
            String journalDate;
            String remarks;
            double amount;
            // A null ID becomes "" and fails the parse. Surrounding spaces are trimmed, so " 42 "
            // reads as 42, while "abc" raises the same "not found" ValidationException as a
            // missing row.
            id = ApplicationHelper.getRequestValue(request, "ID");
            String _entityId = "";
            long journalId;
            try {
                journalId = Long.parseLong(id == null ? "" : id.trim());
            }
            catch (NumberFormatException nfe) {
                throw new ValidationException(userSession.getJournalLabel() + " not found for ID:" + id);
            }
            // The query is built from the parsed long, not from the raw request text.
            QueryResult rs2 = db.executeQuery(" select * from `supp_journals`  where  `ID`='" + journalId + "'");
            if (!rs2.next()) {
                throw new ValidationException(userSession.getJournalLabel() + " not found for ID:" + id);
            }
            // This holds the written date and time joined by a space, for example "2020-01-05
            // 14:30:00". It is passed to writeInvoice and writeEmpty, and later replaced by the
            // document name.
            ObjectType = rs2.getString("DateTime") + " " + rs2.getString("DateTime_");
            String supplierId = rs2.getString("SupplierID");
            int currId = rs2.getInt("Currency");
            String currSymbol = userSession.getCurrencyCode(currId);
            // Type 0 maps to DEBIT; every other value maps to CREDIT.
            String transactionType = rs2.getInt("Type") == 0 ? "DEBIT" : "CREDIT";
            amount = rs2.getDoubleValue("Amount");
            remarks = rs2.getString("Remarks");
            journalDate = rs2.getString("Date");
            String issuedBy = rs2.getString("Issuedby");
            String storeNo = rs2.getString("LocationID");

            // The chain goes users to staff to users_cust, and any failure jumps to the empty
            // catch. If the staff lookup succeeds but users_cust fails, salesperson stays set
            // while showSignature stays 0 and signature stays null.
            try {
                QueryResult rs1 = db.executeQuery(" select `StaffID` from `users`  where  `UID`='" + issuedBy + "'");
                rs1.next();
                rs1 = db.executeQuery(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='" + rs1.getString("StaffID") + "'");
                rs1.next();
                salesperson = rs1.getString("LastName") + " " + rs1.getString("FirstName");
                rs1 = db.executeQuery(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='" + issuedBy + "'");
                rs1.next();
                showSignature = rs1.getInt("ShowSignature");
                signature = rs1.getString("Signature");
            }
            catch (Exception exception) {
                // staff name and signature are optional on the printout
            }
            // rs2 is reused here because every field needed from the journal row was copied into
            // locals above.
            rs2 = db.executeQuery(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + storeNo + "'");
            rs2.next();
            locationName = rs2.getString("Name");
            locationAddress = rs2.getString("Address");
            locationPhoneno = rs2.getString("PhoneNumber");
            _email = rs2.getString("OfficeEmail");
            portalAddress = rs2.getString("OfficeWebsite");
            rs2 = db.executeQuery(" select `ContactName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email` from `suppliers`   where  `ID`='" + supplierId + "'");
            rs2.next();
            toName = rs2.getString("ContactName");
            companyName = rs2.getString("CompanyName");
            toEmail = "";
            String clientSubject = "";
            // The mobile number is used when it is present; otherwise the landline PhoneNumber is
            // used.
            if (ApplicationHelper.isPresent(rs2.getString("MobileNumber"))) {
                toPhone = rs2.getString("MobileNumber");
            } else {
                toPhone = rs2.getString("PhoneNumber");
            }
            toAddress = rs2.getString("Address") + " " + rs2.getString("State_Region") + " " + rs2.getString("Country");
            String _entitypaddress = toAddress;
            // toEmail is always "" at this point, so title is empty and __cname starts with a
            // space. For example, contact "Ann" with company "Acme" gives " Ann (Acme)", and with
            // no company gives " Ann".
            String title = toEmail;
            String clientSubjectLabel = toName;
            String subjectname = companyName;
            String subjectphone = toPhone;
            // __email comes from the supplier's Email column, even though toEmail stays empty.
            request.setAttribute("__email", rs2.getString("Email"));
            request.setAttribute("__trdesc", transactionType + " " + userSession.getJournalLabel().toUpperCase());
            request.setAttribute("__cname", title + " " + clientSubjectLabel + (ApplicationHelper.hasText(subjectname) ? " (" + subjectname + ")" : ""));
            // The amount attribute uses getCurrencySymbol. currSymbol, passed to writeInvoice and
            // used in the words line, comes from getCurrencyCode instead.
            request.setAttribute("__tramount", ApplicationHelper.formatMoney(amount, userSession.getCurrencySymbol(currId)));
            request.setAttribute("__trdate", journalDate);
            request.setAttribute("__trstaff", salesperson);
            String fornameLabel = userSession.getSupplierLabel();
            nodeValue = "Contact Name";
            nodelabel = "Company Name";
            String documentTitle = transactionType + " " + userSession.getJournalLabel().toUpperCase();
            // The session's print mode applies unless the PL parameter has text.
            pmode = userSession.getPrintMode();
            if (ApplicationHelper.hasText(ApplicationHelper.getOptionalParam(request, "PL"))) {
                pmode = ApplicationHelper.getIntParam(request, "PL");
            }
            // Both flags depend only on whether the parameter is present; its value is never read.
            _toPdf = ApplicationHelper.getOptionalParam(request, "css4pdfprint") != null;
            _toEmail = ApplicationHelper.getOptionalParam(request, "html4mail") != null;
            writeInvoice(posString, userSession, request, db, "supp_journal", documentTitle, locationName, locationPhoneno, locationAddress, _email, portalAddress, salesperson, clientSubjectLabel, title, subjectname, subjectphone, _entitypaddress, ObjectType, supplierId, fornameLabel, nodeValue, nodelabel, 0.0, issuedBy, currSymbol, id, "", userSession.getJournalLabel(), pmode, currId, ObjectType, null, null, null, printoptions);
            writeEmpty(posString, ObjectType, issuedBy);
            // The receipt_paydetails div opened at the end of this string is closed by the amount
            // block below. Remarks are HTML-escaped here.
            ApplicationHelper.appendHtml(posString, "<div class=\"clear\">    <hr class=\"clear\" width=\"100%\" /></div>    <div  class=\"clear thankyou_totals \" ><div  class=\"receipt_remarks\" >\t <h3 class=\"Remarks\">" + ApplicationHelper.translate(userSession, "Remarks") + ": </h3>" + "    \t\t<p>  " + ApplicationHelper.escapeHtml(remarks) + "</p>" + "</div>" + "<div  class=\"receipt_paydetails\" >" + "     \n");
            // The date label is written only when the journal has a value date.
            if (ApplicationHelper.hasText(journalDate)) {
                ApplicationHelper.appendHtml(posString, "<label class=\"row\">" + ApplicationHelper.translate(userSession, "Date:   ") + "<span  class=\"bold\" >  " + journalDate + "</span>                   </label>" + "<br/>");
            }
            // amount + "" uses Double.toString, so 1500.0 becomes "1500.0" before
            // formatNumberText. The currency code from getCurrencyCode is then appended after a
            // space.
            String tosign = ApplicationHelper.formatNumberText(amount + "") + " " + currSymbol;
            ApplicationHelper.appendHtml(posString, "<label class=\"row\">" + ApplicationHelper.translate(userSession, "Amount") + ": <strong>  " + userSession.getCurrencySymbol(currId) + "</strong>" + "     <span  class=\"bold bold2\" id=\"Total\">  " + ApplicationHelper.formatDecimal(amount, 2) + "</span>                   </label>" + "   \n" + "</div>" + "    </div>" + "    <div class=\"clear right amountinwords\">  \n" + "    \tAmount In Words:<span id=\"toword\"  class=\"bold\">  " + tosign + "</span>" + "<hr class=\"clear\" width=\"100%\" />" + "     </div>");
            writeFooter(posString, userSession, salesperson, signature, showSignature, clientSubjectLabel, _jl, Supplierlabel, _actionLabel, pmode, _toEmail, _toPdf);
            // Only the supplier result held in rs2 is released; rs1 and the earlier rs2 results
            // are not released here.
            rs2.release();
        }
        catch (Exception excp) {
            // The error is not rethrown, so control still reaches sendDocument below.
            userSession.reportError(excp.getMessage());
        }
        // This is the document name passed to sendDocument. For example, label "Journal" and ID
        // "42" give "Journal_42".
        ObjectType = userSession.getJournalLabel() + "_" + id;
        sendDocument(request, response, db, userSession, ObjectType, posString);
    }

    @Override
    public String getServletInfo() {
        return "Supp_JournalPrinter";
    }
}
