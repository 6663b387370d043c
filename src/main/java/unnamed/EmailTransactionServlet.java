/*
 * Renders a sales or purchase document into a buffer and emails it to an address given in the
 * request, either as a PDF attachment or as the HTML body. renderPage first needs email mode 1 on
 * the session. It then picks a printer servlet from the last path segment of parameter a, runs it
 * into a BufferedResponse with marker attributes on the request, and builds the subject from the
 * transaction parameters. In PDF mode the buffered HTML becomes a temporary PDF sent with a styled
 * summary message; in HTML mode the buffered page is itself the mail body. Each outcome, errors
 * included, is reported as a message written to the response.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.File;
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "emailtransaction", urlPatterns = {
    "/emailtransaction",
    "/emailtransaction.jsp"
})
public class EmailTransactionServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnection db,
            UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.setHtmlHeaders(response);
        ApplicationHelper.setNoCacheHeaders(response);
        PrintWriter out = response.getWriter();
        try {
            // Any email mode other than 1 skips all rendering and only reports that sending is not
            // enabled.
            if (session.getEmailMode() == 1) {
                final String a = ApplicationHelper.getParam(request, "a");
                final String transactionID = ApplicationHelper.getParam(request, "ID");
                final String path = ApplicationHelper.afterLast(a, '/');
                // htmlresponse is handed to the chosen printer below, and its getContent later
                // seeds the mail body.
                BufferedResponse htmlresponse = new BufferedResponse(response);
                // These attributes are set before the printer runs so that it finds them on the
                // shared request.
                request.setAttribute("__mailattacher", "true");
                request.setAttribute("css4pdfprint", "true");
                boolean usePDF = true;
                boolean useHTML = false;
                // Only a stored value of 0 selects HTML; every other value keeps PDF.
                if (session.getIntPref("EmailCustomerTransactionPDF") == 0) {
                    useHTML = true;
                    usePDF = false;
                }
                // html4mail is added only in HTML mode, on top of the two attributes that every
                // mode gets.
                if (useHTML) {
                    request.setAttribute("html4mail", "true");
                }
                // A path that matches no case invokes nothing, so the mail is built from whatever
                // htmlresponse holds without a printer run. The first three cases pass null as the
                // class, while the last three name a servlet class.
                switch (path) {
                    case "Sales_ReceiptPrinter.jsp":
                        invokeServlet(request, htmlresponse, db, session, "/Sales_ReceiptPrinter.jsp", null);
                        break;
                    case "Sales_InvoicePrinter.jsp":
                        invokeServlet(request, htmlresponse, db, session, "/Sales_InvoicePrinter.jsp", null);
                        break;
                    case "Sales_JournalPrinter.jsp":
                        invokeServlet(request, htmlresponse, db, session, "/Sales_JournalPrinter.jsp", null);
                        break;
                    case "PVoucher_Printer.jsp":
                        invokeServlet(request, htmlresponse, db, session, "/PVoucher_Printer.jsp", PVoucherPrinter.class);
                        break;
                    case "POrder_Printer.jsp":
                        invokeServlet(request, htmlresponse, db, session, "/POrder_Printer.jsp", PurchaseOrderPrinterServlet.class);
                        break;
                    case "Supp_JournalPrinter.jsp":
                        invokeServlet(request, htmlresponse, db, session, "/Supp_JournalPrinter.jsp", SupplierJournalPrinter.class);
                        break;
                    default:
                        break;
                }
                final String email = ApplicationHelper.getParam(request, "__email");
                final String trdesc = ApplicationHelper.getParam(request, "__trdesc");
                final String cname = ApplicationHelper.getParam(request, "__cname");
                final String tramount = ApplicationHelper.getParam(request, "__tramount");
                final String trdate = ApplicationHelper.getParam(request, "__trdate");
                final String trstaff = ApplicationHelper.getParam(request, "__trstaff");
                // Example: trdesc "Invoice" and ID "42" give "Invoice", the translated words for
                // transaction and with, then "reference number 42". The subject is built even when
                // the address is rejected later.
                final String subject = trdesc + " " + ApplicationHelper.translate(session, "transaction") + " " + ApplicationHelper.translate(session, "with") + " reference number " + transactionID;
                // An empty or malformed address skips building the mail and reports the address as
                // invalid.
                if (ApplicationHelper.isNotEmpty(email) && SmtpMailer.isValidEmail(email)) {
                    boolean wassent =false;
                    // body starts as a copy of the printed page; only the PDF branch edits it, and
                    // the HTML branch sends it unchanged.
                    StringBuilder body = new StringBuilder(htmlresponse.getContent());
                    // errorMsg is passed to sendMail, and its text is appended to the failure
                    // message when wassent stays false.
                    StringBuilder errorMsg = new StringBuilder();
                    // the temporary copy of the mail: the description and ID keep only file-name characters
                    final String tmpFile = ApplicationHelper.joinPath(session.dataPath, "tmp/") + "/" + trdesc.replaceAll("[^A-Za-z0-9_-]", "") + "_" + String.valueOf(transactionID).replaceAll("[^A-Za-z0-9_-]", "") + "_" + Math.round(Math.random() * 1000000);
                    if (usePDF) {
                        // The entity is replaced by the letter N only on this path, before
                        // writePdf runs; HTML mails keep the entity as printed.
                        ApplicationHelper.replaceAll(body, "&#x20A6;", "N");
                        // Example: trdesc "Sales Invoice", ID "INV/12" and a random suffix of 4821
                        // give SalesInvoice_INV12_4821.pdf in the tmp folder under the session
                        // data path; the suffix comes from Math.round and lies between 0 and
                        // 1000000 inclusive.
                        final String pdfFile = tmpFile + ".pdf";
                        // The archive path is taken from the request and given to writePdf
                        // together with the temporary PDF name.
                        final String arhiveFile = ApplicationHelper.getArchivePath(request);
                        ApplicationHelper.writePdf(body, pdfFile, arhiveFile);
                        // mailbody stays null if building it throws, and sendMail is then never
                        // reached.
                        String mailbody=null; 
                        try {
                            // cname, trdesc, tramount, trdate and trstaff from the request fill
                            // the template in place. The logo block appears only when getShowLogo
                            // is 1, and the footer is the custom one when hasCustomFooter is true,
                            // else the default.
                            mailbody = "<div style=\"background: #fbfbfb\"> "
                                    + (session.getShowLogo() == 1 ? "\t<div> \t\t<div style=\"padding: 2% 3%; max-width: 150px; max-height: 100px\">"
                                            + "\t\t\t<img style=\"max-width: 100%; height: auto; max-height: 100px;object-fit: contain;\" alt=\" \" name=\"Logo\" src=\""
                                            + session.getLogoUrl()
                                            + "\">"
                                            + "\t\t</div>"
                                            + "\t</div>" : "")
                                    + "\t<div style=\"padding: 3%; text-align: center; background: #4190f2\"> "
                                    + "\t\t<div style=\"color: #fff; font-size: 20px; font-weight: 500\">" + trdesc + " #" + transactionID
                                    + "</div>" + "\t</div>"
                                    + "\t<div style=\"max-width: 560px; margin: auto; padding: 0 3%\"> "
                                    + "\t\t<div style=\"padding: 30px 0; color: #555; line-height: 1.7\">Dear "
                                    + cname + ", " + "<br><br>" + "A " + trdesc
                                    + " occured on your account with us."
                                    + "<br>Attached is a PDF copy  " + "                   <br>"
                                    + "\t\t</div>"
                                    + "\t\t<div style=\"padding: 3%; background: #fefff1; border: 1px solid #e8deb5; color: #333\"> "
                                    + "\t\t\t<div style=\"padding: 0 3% 3%; border-bottom: 1px solid #e8deb5; text-align: center\"> "
                                    + "\t\t\t\t<h4 style=\"margin-bottom: 0\"> " + trdesc
                                    + " Amount</h4> \n"
                                    + "\t\t\t\t<h2 style=\"color: #D61916; margin-top: 10px\">"
                                    + tramount + "</h2> " + "\t\t\t</div>"
                                    + "\t\t\t<div style=\"margin: auto; max-width: 350px; padding: 3%; border-bottom: 1px solid #e8deb5;\"> "
                                    + "\t\t\t\t<p><span style=\"width: 35%; padding-left: 10%; float: left\">"
                                    + trdesc
                                    + " No</span><span style=\"width: 40%; padding-left: 10%; display: inline-block\"><b>"
                                    + transactionID + "</b></span>" + "\t\t\t\t</p>"
                                    + "\t\t\t\t<p><span style=\"width: 35%; padding-left: 10%; float: left\">"
                                    + trdesc
                                    + " Date</span><span style=\"width: 40%; padding-left: 10%\"><b>"
                                    + trdate + "</b></span>" + "\t\t\t\t</p>" + "\t\t\t</div>"
                                    + "\t\t\t<div style=\"margin: auto;  padding: 3%\"> "
                                    + session.getCompanyInfoHtml() + "\t\t\t</div>" + "\t\t</div>"
                                    + "\t\t<br>" + "\t\t<div style=\"padding: 3% 0; line-height: 1.6;\"> Regards, "
                                    + "\t\t\t<div style=\"\">" + trstaff + "</div>" + "\t\t\t<div style=\"\">"
                                    + session.getCompanyName() + "</div>"
                                    + "\t\t</div>" + "\t</div>"
                                    + "\t<div style=\"padding: 3%; \">"
                                    + (session.hasCustomFooter() ? ApplicationHelper.getCustomFooter(session)
                                            : ApplicationHelper.getDefaultFooter(session))
                                    + "\t</div>" + "</div>";
                            // In debug mode the recipient, subject, PDF path and full message are
                            // printed to standard output.
                            if (session.debug) {
                                System.out.println("EMAIl-PDF  background job: " + email
                                        + "\nSubject:" + subject + "\n Filepath:" + pdfFile
                                        + "\n mailbody:" + mailbody);
                            }
                            // The PDF goes out as the single attachment, given as a label and a
                            // path. wassent takes sendMail's result, while an exception leaves it
                            // false.
                            wassent= ApplicationHelper.sendMail(db, session, 0, email, subject,mailbody,
                                    new String[]{"File Attachment", pdfFile}, true, false, errorMsg);

                        } catch (Exception ex) {
                            // The exception message is written to the client, and the stack trace
                            // goes to standard output only in debug mode.
                            ApplicationHelper.printMessage(out, ex.getMessage());
                            if (session.debug) {
                                ex.printStackTrace(System.out);
                            }
                        }
                        // The PDF is deleted after the send attempt whether or not it succeeded;
                        // debug mode keeps it on disk.
                        if (!session.debug) {
                            new File(pdfFile).delete();
                        }
                    }else{
                        try {
                        // Only debug mode writes an .html copy of the body into the same tmp
                        // folder and logs its path.
                        if (session.debug) {
                            String htmlFile = tmpFile + ".html";
                            ApplicationHelper.writeTextFile(htmlFile, body.toString());
                            System.out.println("EMAIl  background job: " + email
                                    + "\nSubject:" + subject + "\n Filepath:" + htmlFile);
                        }
                       // HTML mode sends the printed page as the body, with null in place of an
                       // attachment.
                       wassent= ApplicationHelper.sendMail(db, session, 0, email, subject,body.toString(),
                                    null, true, false, errorMsg);

                        } catch (Exception ex) {
                                // In this branch the stack trace is printed whether or not debug
                                // is on.
                                ApplicationHelper.printMessage(out, ex.getMessage());
                                ex.printStackTrace(System.out);
                        }
                    }
                    // The result line depends only on wassent, so an exception in either branch
                    // also ends here as a failure, with whatever errorMsg holds.
                    if (wassent) {
                        ApplicationHelper.printMessage(out, " Transaction sent to " + session.getRecipientLabel() + " email: " + email);
                    } else {
                        ApplicationHelper.printMessage(out, " Could not send mail to  " + email + " " + errorMsg);
                    }
                } else {
                    ApplicationHelper.printMessage(out, " Invalid email: " + email);
                }
            } else {
                ApplicationHelper.printMessage(out, "email sending not enabled");
            }
        } catch (Exception ex) {
            // Catches anything thrown above, including from the printer run, and reports its
            // message in place of the normal result.
            ApplicationHelper.printMessage(out, ex.getMessage());
            if (session.debug) {
                ex.printStackTrace(System.out);
            }
        }
    }

    @Override
    public String getServletInfo() {
        return "emailtransaction";
    }
}
