/*
 * Deletes one editable supplier invoice and reverses what hangs off it: journal entries created
 * from the invoice, its supplier journal and its payment voucher. Without the revertinvoice
 * parameter, renderPage only lists the invoice and emits a form asking for a reason; submitting
 * that form sends revertinvoice=1 and the ID back here. The linked journal and voucher are
 * reversed by running other servlets in-process through InternalRequest and invokeServletQuietly,
 * passing the same db and TransactionCommit=false, while this servlet opens and commits the
 * transaction. The transactional flag decides whether it renders a page or only reports through
 * the TransactionSuccess attribute.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Deletes a supplier invoice, identified by ID, and reverts the supplier
 * journal and payment voucher linked to it.
 *
 */
@WebServlet(name = "Supp_SInvoiceDel", urlPatterns = {"/Supp_SInvoiceDel", "/Supp_SInvoiceDel.jsp"})
public class SupplierInvoiceDeleteServlet extends ApplicationServlet {

    // SneakyThrows lets the catch blocks rethrow a checked SQLException even though renderPage
    // does not declare it.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        //==============================================================================
        // Initialize Variables
        ApplicationHelper.checkAccess(request, response, session, db);
        // Access also requires the code "535", on top of the general check.
        ApplicationHelper.checkAccess(request, session, db, "535", true);

        String scriptName = ApplicationHelper.getScriptName(request);
        String sql = "", message = "";
        StringBuilder finalReportBuilder = new StringBuilder();

        // Set to 1 here, so the servlet loads settings, owns the transaction, commits, logs,
        // notifies and renders. The paths for 0 instead set TransactionSuccess and rethrow errors
        // to a caller.
        int transactional = 1;

        try {
            int invoiceId = ApplicationHelper.getIdParameter(request, "ID");
            // A non-empty ID_ overrides ID. ID_ is also the key this servlet sets when it invokes
            // the journal and voucher pages below.
            if (ApplicationHelper.hasValue(ApplicationHelper.getRawParameter(request, "ID_"))) {
                invoiceId = ApplicationHelper.getIdParameter(request, "ID_");
            }
            Map<String, String> whereMap = new HashMap<>();
            whereMap.put("ID", invoiceId + "");
            // Editable=1 limits the lookup to invoices that can still be reversed, so a locked
            // invoice gives the same error as a missing one.
            whereMap.put("Editable", "1");

            QueryResult r1 = db.query("select " + SqlBuilder.supplierInvoiceQuery(whereMap));
            // No row means the invoice is missing or not editable. A row from another location is
            // rejected unless the session role is 1.
            if (!r1.next()) {
                throw new ValidationException("Transaction Record not found or no longer reverseable");
            } else if (r1.getInt("LocationID") != session.getLocationId() && session.getRole() != 1) {
                throw new ValidationException("The transaction did not occur in your " + session.getOfficeLabel() + " ");
            } else {
                //==============================================================================
                // Everything seems Okay, Do the Process
                if (ApplicationHelper.hasValue(ApplicationHelper.getOptionalParameter(request, "revertinvoice"))) {
                    //======================================================================
                    // Supplier invoice deletion
                    if (transactional != 0) {
                        ApplicationHelper.loadSettings(request, db, session);
                    }

                    // A missing Reason becomes an empty string, so the emptiness check below never
                    // sees null.
                    String reason = ApplicationHelper.getTrimmedParameter(request, "Reason");
                    if (reason == null) {
                        reason = "";
                    }
                    // An empty reason is refused only when isAttributeMissing does not report the
                    // nosavedeleted attribute as missing.
                    if (!ApplicationHelper.isAttributeMissing(request.getAttribute("nosavedeleted")) && reason.isEmpty()) {
                        throw new ValidationException("You did not specify your reason for canceling this transaction");
                    }

                    // Links to the supplier, supplier journal and payment voucher. Values of 0 or
                    // below skip the matching reversal, because the checks further down require
                    // positive IDs.
                    int supplierId = r1.getInt("SupplierID");
                    int journalid = r1.getInt("JournalID");
                    int vid = r1.getInt("PVoucherID");

                    // The transaction covers the invoice delete, the journal-entry delete and both
                    // nested reversals, which are told not to commit.
                    if (transactional != 0) {
                        db.startTransaction();
                    }

                    //create details for final transaction report
                    String details = ApplicationHelper.translate(session, session.getSupplierLabel()) + "-ID: " + supplierId
                            + " ID:" + invoiceId
                            + " " + ApplicationHelper.translate(session, "Date") + ": " + r1.getString("DateTime")
                            + " " + ApplicationHelper.translate(session, "Amount") + ": " + session.getCurrencySymbol(r1.getInt("Currency"))
                            + ApplicationHelper.formatMoney(r1.getDouble("Amount"), 2)
                            + " " + ApplicationHelper.translate(session, session.getUserLabel()) + ": " + r1.getString("UserID")
                            + " " + ApplicationHelper.translate(session, "Notes") + ": " + r1.getString("Description")
                            + " " + ApplicationHelper.translate(session, "Reason") + ": " + reason;

                    // The invoice row is deleted first. The details text was already built from
                    // r1, so the log still carries the invoice's date, amount and notes.
                    db.execute("delete from `supplier_invoice` where `ID`=" + invoiceId);
                    //delete any journal entries created
                    AccountingUtil.deleteJournalBySource(db, session, 0, invoiceId, 51);

                    // The journal is reversed only if its ID is positive and the row still exists
                    // in supp_journals.
                    if (journalid > 0 && db.query("SELECT `ID` from  `supp_journals` where `ID`=" + journalid).next()) {

                        // Wraps the current request. The attributes set on it name the journal
                        // (ID_), ask for its reversal (revertjournal) and pass
                        // TransactionCommit=false.
                        InternalRequest request2 = new InternalRequest(request, null);
                        request2.setAttribute("ign_pre_called_amodule", true);
                        request2.setAttribute("revertjournal", "1");
                        request2.setAttribute("ID_", journalid);

                        // Forwards nosavedeleted and a non-empty reason to the nested call.
                        if (ApplicationHelper.isAttributePresent(request.getAttribute("nosavedeleted"))) {
                            request2.setAttribute("nosavedeleted", "true");
                        }
                        if (ApplicationHelper.hasValue(reason)) {
                            request2.setAttribute("Reason", reason);
                        }
                        request2.setAttribute("TransactionCommit", false);

                        ApplicationHelper.logEvent(session, (Object) "calling credit journal revertion");
                        // The nested page writes into a BufferedResponse, not into this response.
                        // Its TransactionSuccess attribute is only logged and does not stop the
                        // commit below.
                        invokeServletQuietly(request2, new BufferedResponse(), db, session, "/Supp_TransRevert6.jsp", SuppTransactionRevertPage.class);
                        boolean success = ApplicationHelper.isTrue(request2.getAttribute("TransactionSuccess"));
                        ApplicationHelper.logEvent(session, (Object) ("Transaction Status:" + success));

                    }

                    // The voucher follows the same pattern: it needs a positive ID and a row still
                    // present in pvoucher.
                    if (vid > 0 && db.query("SELECT `ID` from  `pvoucher` where `ID`=" + vid).next()) {

                        InternalRequest request2 = new InternalRequest(request, null);
                        ApplicationHelper.logEvent(session, (Object) "calling for deletion of paymentvoucher");
                        request2.setAttribute("ign_pre_called_amodule", true);
                        request2.setAttribute("TransactionCommit", false);

                        request2.setAttribute("ID_", vid);
                        if (ApplicationHelper.hasValue(reason)) {
                            request2.setAttribute("Reason", reason);
                        }
                        request2.setAttribute("revertpvoucher", "true");
                        // Unlike the journal call, nosavedeleted is always set here, whatever the
                        // incoming request carried.
                        request2.setAttribute("nosavedeleted", "true");
                        invokeServletQuietly(request2, new BufferedResponse(), db, session, "/PVoucher_Del.jsp", PVoucherDelServlet.class);
                        boolean success = ApplicationHelper.isTrue(request2.getAttribute("TransactionSuccess"));
                        ApplicationHelper.logEvent(session, (Object) ("Transaction Status:" + success));
                    }
                    if (transactional != 0) {
                        ApplicationHelper.saveSettings(request, db, session);
                        // A failed commit raises a ValidationException, which the generic catch
                        // turns into the session error.
                        if (!db.commit()) {
                            throw new ValidationException(db.getErrorMessage());
                        }
                    }
                    if (transactional != 0) {
                        //insert transaction logs
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Reverted") + " " + ApplicationHelper.translate(session, "Transaction") + ":" + details);
                        // Users are notified with the same details text that goes to the activity
                        // log.
                        ApplicationHelper.notifyUsers(session, db, 9, ApplicationHelper.translate(session, "Reverted") + " " + ApplicationHelper.translate(session, "Transaction") + ":" + details);
                        //end of logging activity
                        message = "";
                        //set confirmation message to be displayed
                        session.addNotice("Transaction Reverted");
                    }

                } else {
                    //==============================================================================
                    // Show the transaction details and the cancel form
                    ApplicationHelper.appendHtml(finalReportBuilder, "<h3 class=\"underline\">Transaction Details</h3>"
                            + "<table class=\"table table-condensed table-striped\">"
                            + "     <tr><td>" + ApplicationHelper.translateLabel(session, "ID") + ": </td>"
                            + "<td>" + r1.getString("ID") + "</td>"
                            + "     </tr>"
                            + "<tr>"
                            + "<td>" + ApplicationHelper.translateLabel(session, "Payment Status") + "</td>"
                            + "<td>\n");
                    // PaymentStatus 1 shows the paid icon; any other value shows pending.
                    if (r1.getInt("PaymentStatus") == 1) {
                        ApplicationHelper.appendHtml(finalReportBuilder, "<i class=\"taskicon green fa fa-check \" title=\"Paid\"/>");
                    } else {
                        ApplicationHelper.appendHtml(finalReportBuilder, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
                    }
                    ApplicationHelper.appendHtml(finalReportBuilder, "\t </td>"
                            + "     </tr>"
                            + "<tr><td>" + ApplicationHelper.translateLabel(session, "Date") + "</td>"
                            + "<td>" + ApplicationHelper.formatDate(session.dateFormat, session.getLocale(), r1.getString("Date"), r1.getString("DateTime_")) + "</td>"
                            + "     </tr>"
                            + "<tr>"
                            + "<td>" + ApplicationHelper.translateLabel(session, "Payment Due Date") + "</td>"
                            + "<td>" + ApplicationHelper.formatDate(session.dateFormat, session.getLocale(), r1.getString("PaymentDueDate"), r1.getString("DateTime_")) + "</td>"
                            + "     </tr>"
                            + "     <tr>"
                            + "<td>" + session.getSupplierLabel() + ":</td>"
                            + "<td>" + r1.getString("SupplierID") + " : " + escapeHtml(r1.getString("SupplierName")) + "</td>"
                            + "     </tr>"
                            + "<tr>"
                            + "<td>" + ApplicationHelper.translateLabel(session, "Registered By") + "</td>"
                            + "<td>" + r1.getString("UserID") + "::" + session.getUserName(r1.getInt("UserID")) + "</td>"
                            + "     </tr>"
                            + "<tr>"
                            + "<td>" + ApplicationHelper.translateLabel(session, "DateTime Registered") + "</td>"
                            + "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getLocale(), r1.getString("DateTime") + " " + r1.getString("DateTime_")) + "</td>"
                            + "     </tr>"
                            + "<tr>"
                            + "<td>" + ApplicationHelper.translateLabel(session, "Batch RefNo") + "</td>"
                            + "<td>" + escapeHtml(r1.getString("BatchRefNo")) + "</td>"
                            + "     </tr>"
                            + "<tr>"
                            + "<td>" + ApplicationHelper.translateLabel(session, "Description") + "</td>"
                            + "<td>" + escapeHtml(r1.getString("Description")) + "</td>"
                            + "     </tr>"
                            + "<tr>"
                            + "<td>" + ApplicationHelper.translateLabel(session, "Amount") + "</td>"
                            + "<td>" + session.getCurrencySymbol(r1.getInt("Currency")) + ApplicationHelper.formatMoney(r1.getDouble("Amount"), 2) + "</td>"
                            + "     </tr>"
                            + "</table>"
                            + "<form  method=\"post\"  action=\"Supp_SInvoiceDel.jsp\" targetcontainer=\"1\" >");
                    ApplicationHelper.appendHiddenInputs(finalReportBuilder, scriptName, session);
                    // The textarea is refilled with the escaped previous Reason. The hidden
                    // revertinvoice=1 and ID fields make the next post take the deletion branch
                    // for this same invoice.
                    ApplicationHelper.appendHtml(finalReportBuilder, "<p>" + ApplicationHelper.translateLabel(session, "Reason/Purpose for canceling") + ": <textarea "
                            + "   name=\"Reason\" required "
                            + " rows=\"3\" cols=\"20\" >" + (ApplicationHelper.hasValue(ApplicationHelper.getOptionalParameter(request, "Reason")) ? escapeHtml(ApplicationHelper.getTrimmedParameter(request, "Reason")) : "") + "</textarea></p>"
                            + "<input "
                            + " type=\"hidden\" name=\"revertinvoice\" value=\"1\"/>"
                            + "<input "
                            + " type=\"hidden\" name=\"ID\" value=\"" + invoiceId + "\"/>"
                            + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>"
                            + "</form>");
                }

            }
            r1.close();

        } catch (SQLException e) {
            // handleSqlException reports SQL errors. With transactional 0, the caller would also
            // get TransactionSuccess=false and the rethrown exception.
            ApplicationHelper.handleSqlException(db.getConnection(), e, session, getServletInfo());
            if (transactional == 0) {
                request.setAttribute("TransactionSuccess", false);
                throw e;
            }

        } catch (Exception e) {
            // Validation messages, such as a missing reason or a failed commit, become the session
            // error that renderPage shows below.
            session.setError(e.getMessage());

            if (transactional == 0) {
                request.setAttribute("TransactionSuccess", false);
                throw e;
            }
        }
        if (transactional != 0) {
            // The page is rendered with rpMode 0 whether or not an error occurred.
            ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translateLabel(session, ""), finalReportBuilder, 0);
        } else {
            request.setAttribute("TransactionSuccess", true);
        }
    }

    @Override
    public String getServletInfo() {
        return "Supp_SInvoiceDel";
    }

    // Escapes text for use inside HTML markup
    private static String escapeHtml(String text) {
        // Null passes through as null instead of failing.
        if (text == null) {
            return null;
        }
        // & is replaced first so the ampersands of the later entities are not escaped again. For
        // example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
