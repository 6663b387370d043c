/*
 * Deletes a stock return-inward batch and undoes its effects, or shows the confirmation page for
 * doing so. A GET without an rpMode reaches the default branch. It embeds the printer servlet's
 * output for the batch and adds a form that posts rpMode 4 with revert=1. That post loads the
 * batch rows and, inside one transaction, takes each row's quantity back out of its stock record
 * and adds journal entries. It then moves the batch into the `_d` tables and calls the
 * customer-journal and payment-voucher servlets in-process before it commits.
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
 * Both the plain path and the `.jsp` path reach this servlet, so forms and links that use either
 * form work.
 */
@WebServlet(name = "StockIntakeReturnInwardDelBatch", urlPatterns = {"/StockIntakeReturnInwardDelBatch", "/StockIntakeReturnInwardDelBatch.jsp"})
public class StockIntakeReturnInwardDelBatchServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(final HttpServletRequest rq,
            final HttpServletResponse rs,
            final DbConnection db,
            final UserSession s) {
        // Both access checks run before the request is read, so a denied user reaches neither the
        // delete nor the preview.
        ApplicationHelper.checkAccess(rq, rs, s, db);
        ApplicationHelper.checkModuleAccess(rq, s, db, "136", true);
        final String b = ApplicationHelper.getScriptName(rq),
                title = "";
        final StringBuilder out = new StringBuilder();

        // The mode picks the branch and is also passed to writePage at the end. Modes 1 to 3 fall
        // through with an empty body.
        int recStatus = ApplicationHelper.getRpMode(rq, "rpMode");
        switch (recStatus) {
            case 1:

                break;
            case 2:

                break;
            case 3:

                break;
            case 4:
            case 5:
                try {

                    // Without a truthy `revert` parameter, modes 4 and 5 change nothing and render
                    // an empty page.
                    final boolean revert = ApplicationHelper.isTrue(ApplicationHelper.getParam(rq, "revert"));
                    if (revert) {
                        //reverses the stock added by the return inward and moves the batch to the deleted tables

                        ApplicationHelper.prepareRequest(rq, db, s);
                        final int batchID = ApplicationHelper.getIntParam(rq, "BatchID");

                        Map<String, String> recordParams = new HashMap();
                        recordParams.put("BatchID", batchID + "");
                        // Unless the session holds one of the listed privileges or has user level
                        // 1, the lookup is also filtered by the user's own location. A batch from
                        // another location then comes back as not found.
                        if (!s.hasPrivilege("135,138") && s.getUserLevel() != 1) {
                            recordParams.put("LocationID", s.getLocationId() + "");
                        }
                        // `Editable` and the `StockIntakeEditLimit` setting go to the query
                        // builder. A batch it leaves out ends in the "not found or no longer
                        // editable" error in the else branch.
                        recordParams.put("Editable", "1");
                        final QueryResult ivr = db.query("SELECT "
                                + SqlBuilder.stockReturnInwardQuery(s.getSetting("StockIntakeEditLimit"), false, recordParams));

                        // The batch reference, customer journal ID and payment voucher ID are
                        // taken from the first row only, as batch-level values.
                        if (ivr.next()) {
                            //check and delete whatever is to be deleted
                            final String batchRef = ivr.getString("BatchRefNo");
                            final int customerJournalId=ivr.getInt("JournalID");
                            final int pVoucherID=ivr.getInt("PVoucherID");

                            // The transaction starts before any write. beforeFirst rewinds the
                            // result so the loop below also processes the row just read.
                            db.beginTransaction();
                            ivr.beforeFirst();

                            while (ivr.next()) {
                                final int sid = ivr.getInt("StockID");
                                final double resumed;
                                //decrease the units in stock by the returned quantity
                                QueryResult stkInfo = db.query("select * from `stocks` where `ID`=" + sid);
                                // A missing stock record throws before this row's update, so the
                                // commit further down is never reached.
                                if (!stkInfo.next()) {
                                    stkInfo.closeQuietly();
                                    throw new ValidationException("The Associated Stock Record Not Found");

                                }
                                final int LastSID;
                                // LastSID becomes 1 when this intake row is the one the stock
                                // record names as its `LastSID`, judged by isSameSid. That choice
                                // decides which update form is used below.
                                if (ApplicationHelper.isSameSid(ivr.getInt("ID"), stkInfo.getInt("LastSID"))) {
                                    LastSID = 1;
                                } else {
                                    LastSID = 0;
                                }
                                final double unitsinstk = stkInfo.getDouble("UnitsInStock"), qty = ivr.getDouble("Qty");
                                stkInfo.closeQuietly();
                                // Example: Qty 10 with 6 units in stock gives 10 - 6 = 4 > 0, so
                                // the batch is rejected. Qty 5 with 6 in stock gives resumed = -5,
                                // and the stock drops to 1.
                                if ((qty - unitsinstk) > 0) {
                                    throw new ValidationException("Some part of the product in that stock/" + s.getLocationLabel() + " has been sold and thus return inwards can not be deleted");
                                } else {
                                    resumed = (-1 * qty);

                                }
                                final String q = "UPDATE `stocks` SET ";
                                final String update;
                                // When the stock does not point at this row, only `DateOfChange`
                                // is reset, to the row's `DateRegistered`. When it does, `LastSID`
                                // and `LastStockDate` are cleared instead.
                                if (LastSID == 0) {
                                    update = q + "`UnitsInStock` =`UnitsInStock`+(" + resumed + ")," + "`DateOfChange`=date('" + ivr.getString("DateRegistered") + "')";
                                } else {
                                    update = q + "`UnitsInStock` =`UnitsInStock`+(" + resumed + ")," + "`LastSID` = NULL," + "`LastStockDate` = NULL";
                                }

                                db.execute(update + " WHERE `ID` =" + sid + " ");

                                // Two journal entries are added per item row, keyed by the row
                                // `ID`, with types 20 and 21.
                                AccountingUtil.addJournalEntry(db, s, 0, ivr.getInt("ID"), 20);
                                AccountingUtil.addJournalEntry(db, s, 0, ivr.getInt("ID"), 21);

                            }
                            ivr.closeQuietly();


                            // The rows are copied into the `_d` tables before the deletes.
                            // Reversing the order would leave nothing to copy. Items match on
                            // `BatchID`, while the header matches on `ID_`.
                            db.execute("insert into `stockintakes_d` select * from `stockintakes` where `BatchID`=" + batchID); //--for item details
                            db.execute("insert into `stockintakes_b_d` select * from `stockintakes_b` where `ID_`=" + batchID);
                            db.execute("delete from `stockintakes`   WHERE `BatchID` =" + batchID + " ");
                            db.execute("delete  from `stockintakes_b` where `ID_`=" + batchID + "");
                            //cancelled return inward/credit note
                            AccountingUtil.addJournalEntry(db, s, 0, batchID, 46);
                            AccountingUtil.addJournalEntry(db, s, 0, batchID, 47);

                            // The linked journal is only reverted when the ID is positive and a
                            // `journals` row with that ID still exists.
                            if(customerJournalId>0 && db.query("SELECT `ID` from  `journals` where `ID`=" + customerJournalId + "").next()){
                                ApplicationHelper.logMessage(s, "calling for deletion of customer journal");
                                // Arguments for the invoked servlet travel as request attributes.
                                // `TransactionCommit` is set to false, and the outcome is read
                                // back from `TransactionSuccess` after the call.
                                rq.setAttribute("ign_pre_called_amodule", true);
                                rq.setAttribute("TransactionCommit", false);
                                rq.setAttribute("ID_", customerJournalId);
                                rq.setAttribute("Reason", "Return-Inward Cancled/Deleted");
                                rq.setAttribute("revertjournal", "true");
                                rq.setAttribute("nosavedeleted", "true");
                                // A BufferedResponse with no target collects the invoked page's
                                // output, so none of it reaches this page.
                                invokeServletQuietly(rq, new BufferedResponse(), db, s, "/Cust_TransRevert6.jsp", null);
                                final boolean success = ApplicationHelper.toBoolean(rq.getAttribute("TransactionSuccess"));
                                ApplicationHelper.logMessage(s, "Transaction Status:" + (success));
                                if (!success) {
                                    throw new ValidationException("The associated customer journal could not be reverted");
                                }

                            }

                            //check for payment voucher associated with the credit note(return inwards)
                              if(pVoucherID>0 && db.query("SELECT `ID` from  `pvoucher` where `ID`=" + pVoucherID + "").next()){
                                // The voucher step uses the same attribute protocol as the journal
                                // step. The same request carries both, so `ID_`, `Reason` and the
                                // other keys are overwritten for this call.
                                ApplicationHelper.logMessage(s, "calling for deletion of paymentvoucher");
                                rq.setAttribute("ign_pre_called_amodule", true);
                                rq.setAttribute("TransactionCommit", false);
                                rq.setAttribute("ID_", pVoucherID);

                                rq.setAttribute("Reason", "Return-Inward Cancled/Deleted");
                                rq.setAttribute("revertpvoucher", "true");
                                rq.setAttribute("nosavedeleted", "true");
                                invokeServletQuietly(rq, new BufferedResponse(), db, s, "/PVoucher_Del.jsp", PVoucherDelServlet.class);
                                final boolean success =ApplicationHelper.toBoolean(rq.getAttribute("TransactionSuccess"));
                                ApplicationHelper.logMessage(s, "Transaction Status:" + (success));
                                if (!success) {
                                    throw new ValidationException("The associated payment voucher could not be deleted");
                                }

                            }

                            // Settings are saved inside the still-open transaction, before the
                            // commit.
                            ApplicationHelper.saveSettings(rq, db, s);
                            // If the commit reports failure, the database's last error becomes the
                            // message shown to the user.
                            if (!db.commitTransaction()) {
                                throw new ValidationException(db.getLastError());
                            }
                            // The activity log and the user notification use the same localized
                            // text. Both run only after a successful commit.
                            ApplicationHelper.logActivity(rq, s, db, ApplicationHelper.localize(s, "Deleted") + " " + ApplicationHelper.localize(s, "Return") + " " + ApplicationHelper.localize(s, "Inward") + " " + ApplicationHelper.localize(s, "with") + " BatchID:" + batchID + " " + ApplicationHelper.localize(s, "Batch/Ref") + ":" + batchRef + "");
                            ApplicationHelper.notifyUsers(s, db, 12, ApplicationHelper.localize(s, "Deleted") + " " + ApplicationHelper.localize(s, "Return") + " " + ApplicationHelper.localize(s, "Inward") + " " + ApplicationHelper.localize(s, "with") + " BatchID:" + batchID + " " + ApplicationHelper.localize(s, "Batch/Ref") + ":" + batchRef + "");
                            s.setSuccessMessage("Return Inward with BatchID: '" + batchID + "'  Deleted");

                        ivr.closeQuietly();

                       } else {
                            ivr.closeQuietly();
                            throw new ValidationException("Return Inward record:" + batchID + " not found or its no longer editable");
                       }

                    }

                } catch (SQLException ex) {
                    // SQL errors go to handleSqlException together with the last query. Other
                    // exceptions, including the ValidationExceptions above, are logged and shown
                    // as the error message. Neither path rethrows, so the page still renders.
                    ApplicationHelper.handleSqlException(db.getLastQuery(), ex, s, this.getServletInfo());
                } catch (Exception ex) {
                    ApplicationHelper.logException(ex, s);
                    s.setErrorMessage(ex.getMessage());
                }
                break;
            default:
                // Here `BatchID` is read as a raw string and checked only for blankness before it
                // is used in the preview and the form.
                String IDValue = "";
                if (!ApplicationHelper.isBlank((IDValue = ApplicationHelper.getStringParam(rq, "BatchID")))) {

                    // The printer servlet writes into a BufferedResponse so that its HTML can be
                    // embedded above the confirmation form.
                    final BufferedResponse ss = new BufferedResponse(rs);
                    this.invokeServlet(rq, ss, db, s, "/StockIntakeReturnInwardPrinter.jsp", StockIntakeReturnInwardPrinterServlet.class);
                    ApplicationHelper.appendHtml(out, ss.getContent());

                    // The form posts rpMode 4, which routes the submit into the revert branch
                    // above.
                    ApplicationHelper.appendHtml(out, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                    ApplicationHelper.appendScriptVars(out, b, s);
                    // The request's BatchID is escaped before it goes into the hidden input's
                    // attribute value.
                    ApplicationHelper.appendHtml(out, "<input  type=\"hidden\" name=\"BatchID\" value=\"" + escapeHtml(IDValue) + "\"/>"
                            + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                            + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Cancel/Revert\"    />"
                            + "</form>");
                } else {
                    // This ValidationException lies outside any try block in this method, so it
                    // propagates out of renderPage.
                    throw new ValidationException(" Record Not Found");
                }


        }

        ApplicationHelper.writePage(rq, rs, db, s, ApplicationHelper.translate(s, "Cancel  Returned-Stock Record"), out, recStatus);
    }

    // Escapes the five HTML-special characters and returns null for null. For example, `a<"b`
    // becomes `a&lt;&quot;b`.
    private static String escapeHtml(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int k = 0; k < value.length(); k++) {
            final char ch = value.charAt(k);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    // handleSqlException receives this string as context at the SQL catch above.
    @Override
    public String getServletInfo() {
        return "StockIntakeReturnInwardDelBatch";
    }
}
