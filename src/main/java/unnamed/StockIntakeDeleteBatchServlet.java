/*
 * Reverts a whole stock-intake batch. A plain request renders the batch through the printer
 * servlet and adds a confirmation form that posts back with revert=1. An rpMode 4 or 5 request
 * with revert checked undoes the batch: it takes every intake row from the edit-limited view
 * query, subtracts each row's quantity from its stock record, removes the row and batch journals,
 * backs up and deletes the intake and batch rows, then asks other servlets to revert any linked
 * supplier journal, payment voucher and usage batches. With TransactionCommit false it joins the
 * caller's transaction and reports through the TransactionSuccess attribute.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Delete /Revert Handler for Stock-Intake (Batch Based)
 *
 */
@WebServlet(name = "StockIntakeDelBatch", urlPatterns = {"/StockIntakeDelBatch", "/StockIntakeDelBatch.jsp"}
)
public class StockIntakeDeleteBatchServlet extends ApplicationServlet {

    /**
     * Shows the batch with a revert form, or reverts the batch when rpMode is 4 or 5.
     *
     * @param request servlet request
     * @param response servlet response
     *
     */
    @Override
    @SneakyThrows
    public void renderPage(final HttpServletRequest request,
            final HttpServletResponse response,
            final DbConnection dbConn,
            final UserSession session) {

        // The access check runs first, and the module privilege check for code "184" follows it,
        // so neither branch below is reached without both passing.
        ApplicationHelper.checkAccess(request, response, session, dbConn);
        // autoreload starts true and becomes false only when ign_pre_called_amodule is both
        // present and true. This servlet sets that attribute on its own nested requests below. The
        // same flag is passed for both boolean arguments of the privilege check.
        boolean autoreload = true;
        if (ApplicationHelper.isPresent(request.getAttribute("ign_pre_called_amodule"))
                && ApplicationHelper.isTrue(request.getAttribute("ign_pre_called_amodule"))) {
            autoreload = false;
        }
        ApplicationHelper.checkModulePrivilege(request, session, dbConn,
                "184", autoreload, autoreload);

        final String scriptName = ApplicationHelper.getScriptName(request);
        String pageTitle = "";
        final StringBuilder pageBuilder = new StringBuilder();

        // rpMode picks the branch: 1 to 3 leave the page body empty, 4 and 5 perform the revert,
        // and any other value shows the confirmation page.
        final int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:

                // commitTransaction stays true unless the caller supplies TransactionCommit. When
                // it is false, this call does not load or store settings, begin, commit or roll
                // back, and it does not log. The surrounding transaction belongs to the caller.
                boolean commitTransaction = true;
                if (ApplicationHelper.isPresent(request.getAttribute("TransactionCommit"))) {
                    commitTransaction = ApplicationHelper.isTrue(request.getAttribute("TransactionCommit"));
                }
                try {

                    // No write happens unless revert is checked. The confirmation form below sends
                    // revert=1, and the nested calls in this file send "true".
                    final String reverse = ApplicationHelper.getParam(request, "revert");
                    if (ApplicationHelper.isChecked(reverse)) {

                        if (commitTransaction) {

                            // Settings are loaded only when this call owns the transaction. A
                            // nested call relies on its caller to have loaded them and to store
                            // them before committing.
                            ApplicationHelper.loadSettings(request, dbConn, session);

                        }
                        final int batchId = ApplicationHelper.getIntParam(request, "BatchID");
                        // The lookup is limited to batches that are still editable under the
                        // StockIntakeEditLimit setting. Users outside groups "90,92" whose user
                        // type is not 1 also see only batches of their own location, so another
                        // location's batch reads as not found.
                        final Map<String, String> params = new HashMap<String, String>();
                        params.put("BatchID", batchId + "");
                        params.put("Editable", "1");// edit-limits
                        if (!session.isInGroup("90,92") && session.getUserType() != 1) {
                            params.put("LocationID", session.getLocationId() + "");//location
                        }
                        String query = "SELECT " + SqlBuilder.stockIntakeViewQuery(session.getSetting("StockIntakeEditLimit"), false, params);
                        QueryResult rs = dbConn.query(query);
                        // The not-found case throws before the transaction is started and before
                        // any row is changed.
                        if (!rs.next()) {
                            rs.release();
                            throw new ValidationException("Stock-" + session.getStockTerm() + " record:"
                                    + batchId
                                    + " not found or its no longer editable");
                        }
                        // The reference number and the four linked IDs are read from the first row
                        // only. A linked ID is acted on later only when it is above zero.
                        final String batchId_refno = rs.getString("BatchRefNo");
                        final int JournalID = rs.getInt("JournalID");
                        final int PVoucherID = rs.getInt("PVoucherID");
                        final int stockUsageID = rs.getInt("BatchID_rawM");
                        final int stockOutID = rs.getInt("BatchID_stock");
                        // Only ignorestockbal=1 disables the stock-balance check in the loop. Any
                        // other value, or a missing one, keeps the check.
                        final int ignoreStockBal = (ApplicationHelper.getIntParam(request,
                                "ignorestockbal") == 1) ? 1 : 0;
                        double val = 0;

                        if (commitTransaction) {
                            // The transaction begins after the existence check, so a missing batch
                            // throws without one being opened.
                            dbConn.beginTransaction();
                        }
                        // The existence check consumed the first row, so the cursor is rewound and
                        // the loop visits every row of the batch, including the first.
                        rs.beforeFirst();
                        while (rs.next()) {
                            final int StockID = rs.getInt("StockID");
                            int isStockLast = 0;//if stock from stock_register is Last
                            final int ID = rs.getInt("ID");
                            // Each intake row's stock record is read by its StockID. A missing
                            // record releases both results and aborts the revert.
                            final QueryResult rs1 = dbConn.query("select * from `stocks` where `ID`=" + StockID);
                            if (rs1.next() == false) {//missing stock record
                                rs1.release();
                                rs.release();
                                throw new ValidationException("The Associated Stock Record Not Found");
                            } else {
                                // The row counts as the stock's latest intake when its ID equals
                                // the stock's LastSID. This choice decides which columns the
                                // UPDATE below touches.
                                if (ApplicationHelper.sameValue(ID, rs1.getInt("LastSID"))) {
                                    isStockLast = 1;
                                }
                            }
                            val = 0;
                            double registerdQty = rs.getDoubleValue("Qty");
                            final double unitsInStock = rs1.getDoubleValue("UnitsInStock");
                            rs1.release();
                            // Example: a row registered 10 units and the stock now holds 7, so 10
                            // - 7 = 3 > 0 and the revert is refused. With ignorestockbal=1 it goes
                            // ahead and leaves the stock at 7 + (-10) = -3.
                            if ((registerdQty - unitsInStock) > 0 && ignoreStockBal == 0) {
                                throw new ValidationException("Some part of the product in that stock/" + session.getWarehouseTerm() + " has been either sold or used or transfered and thus stock-" + session.getStockTerm() + " cannot be deleted");
                            }

                            // val is the negated quantity, so the UPDATE subtracts by adding. A
                            // row of 10 yields "UnitsInStock+(-10.0)".
                            val = (-1 * registerdQty);
                            String SqlQuery = "UPDATE `stocks` SET ";// universal prefix
                            // For a row that is not the latest intake, DateOfChange is set from
                            // the row's DateRegistered. For the latest intake, LastSID and
                            // LastStockDate are cleared instead and DateOfChange is left as it is.
                            if (isStockLast == 0) {
                                SqlQuery = SqlQuery + "`UnitsInStock` =`UnitsInStock`+(" + val + "),"
                                        + "`DateOfChange`=date('" + rs.getString("DateRegistered") + "')";

                            } else {
                                SqlQuery = SqlQuery + "`UnitsInStock` =`UnitsInStock`+(" + val + "),"
                                        + "`LastSID` = NULL,"
                                        + "`LastStockDate` = NULL";

                            }
                            SqlQuery = SqlQuery + " WHERE `ID` =" + StockID + " ";
                            // Once the stock is adjusted, the journals with source code 15 keyed
                            // by this row's ID are removed. Both writes happen inside the open
                            // transaction.
                            dbConn.update(SqlQuery);
                            //transaction done update stocks

                            // remove the journals of this stock-intake row
                            AccountingUtil.deleteJournalBySource(dbConn, session, 0, ID, 15);

                        }
                        rs.release();
                        // back up
                        if (!ApplicationHelper.isPresent(request.getAttribute("nosavedeleted"))) {
                            // Unless nosavedeleted is present, the intake rows and the batch row
                            // are copied into the _d tables. The copy must run before the deletes
                            // below, or nothing would be left to copy. The nested calls this
                            // servlet makes set nosavedeleted on their requests.
                            dbConn.update("insert into `stockintakes_d` select * from `stockintakes` where `BatchID`=" + batchId);
                            dbConn.update("insert into `stockintakes_b_d` select * from `stockintakes_b` where `ID_`=" + batchId);
                        }
                        {
                            // The intake rows are matched by BatchID, and the batch row by its ID_
                            // column.
                            String query1 = "delete from `stockintakes`   WHERE `BatchID` =" + batchId + " ";
                            dbConn.update(query1);
                            query1 = "delete  from `stockintakes_b` where `ID_`=" + batchId + "";
                            dbConn.update(query1);
                        }
                        // remove the journals of the batch
                        AccountingUtil.deleteJournalBySource(dbConn, session, 0, batchId, 17);
                        // Together with the call just above, this removes the batch-level journals
                        // under source codes 17, 44 and 48. These are keyed by batchId, whereas
                        // the per-row code 15 journals are keyed by each row's ID.
                        AccountingUtil.deleteJournalBySource(dbConn, session, 0, batchId, 44);
                        AccountingUtil.deleteJournalBySource(dbConn, session, 0, batchId, 48);

                        {//revert the supplier transaction
                            // The supplier journal is reverted only when JournalID is positive and
                            // the supp_journals row still exists. Otherwise the step is skipped
                            // and no error is raised.
                            if (JournalID > 0) {
                                query = "SELECT `ID` from  `supp_journals` where `ID`=" + JournalID;
                                rs = dbConn.query(query);
                                final boolean journalFound = rs.next();
                                rs.release();
                                if (journalFound) {
                                    // Each nested call copies the incoming request and marks it as
                                    // internal, which turns off autoreload in the callee's
                                    // privilege check. TransactionCommit false makes the callee
                                    // join this transaction rather than commit or roll back. Its
                                    // page output goes to a BufferedResponse that is never read.
                                    final InternalRequest delirequest = new InternalRequest(request, null);
                                    ApplicationHelper.logMessage(session, "calling for deletion of supp journal");
                                    delirequest.setAttribute("ign_pre_called_amodule", true);
                                    delirequest.setAttribute("TransactionCommit", false);// the caller commits
                                    delirequest.setAttribute("ID_", JournalID);//a journal to nullify/revert
                                    delirequest.setAttribute("Reason", "Stock-" + session.getStockTerm() + " Deleted");
                                    delirequest.setAttribute("revertjournal", "true");
                                    delirequest.setAttribute("nosavedeleted", "true");
                                    invokeServlet(delirequest, new BufferedResponse(), dbConn, session,
                                            "/Supp_TransRevert6.jsp", SuppTransactionRevertPage.class);
                                    // The callee's TransactionSuccess flag is only logged here.
                                    // The revert goes on to the next step unless invokeServlet
                                    // itself throws.
                                    final boolean success = ApplicationHelper.isTrue(delirequest.getAttribute("TransactionSuccess"));
                                    ApplicationHelper.logMessage(session, "Transaction Status:" + success);

                                }
                            }//end
                        }//end

                        {//delete the payment voucher if referenced
                            // The payment voucher follows the same pattern: it is reverted only
                            // when PVoucherID is positive and a pvoucher row with that ID exists.
                            if (PVoucherID > 0) {
                                query = "SELECT `ID` from  `pvoucher` where `ID`=" + PVoucherID;
                                rs = dbConn.query(query);
                                final boolean voucherFound = rs.next();
                                rs.release();
                                if (voucherFound) {
                                    final InternalRequest delirequest = new InternalRequest(request, null);
                                    ApplicationHelper.logMessage(session, "calling for deletion of paymentvoucher");
                                    delirequest.setAttribute("ign_pre_called_amodule", true);
                                    delirequest.setAttribute("TransactionCommit", false);// the caller commits
                                    delirequest.setAttribute("ID_", PVoucherID);//a voucher to nullify/revert
                                    delirequest.setAttribute("Reason", "Stock-" + session.getStockTerm() + " Deleted");
                                    // Here revertpvoucher is the switch the voucher servlet
                                    // receives, in place of revertjournal in the supplier step.
                                    delirequest.setAttribute("revertpvoucher", "true");
                                    delirequest.setAttribute("nosavedeleted", "true");
                                    invokeServlet(delirequest, new BufferedResponse(), dbConn, session,
                                            "/PVoucher_Del.jsp", PVoucherDelServlet.class);
                                    final boolean success = ApplicationHelper.isTrue(delirequest.getAttribute("TransactionSuccess"));
                                    ApplicationHelper.logMessage(session, "Transaction Status:" + success);

                                }
                            }//end
                        }//end

                        {//revert the material usage
                            // No existence query is made for the material-usage batch. The nested
                            // usage servlet gets rpMode 5 and revert true, so it runs its own
                            // revert branch on stockUsageID. This request sets no nosavedeleted
                            // attribute.
                            if (stockUsageID > 0) {
                                final InternalRequest delirequest = new InternalRequest(request, null);
                                ApplicationHelper.logMessage(session, "calling for deletion of Batch-Material Usage");
                                delirequest.setAttribute("ign_pre_called_amodule", true);
                                delirequest.setAttribute("TransactionCommit", false);// the caller commits
                                delirequest.setAttribute("BatchID", stockUsageID);//a usage batch to revert
                                delirequest.setAttribute("Reason", "Stock-" + session.getStockTerm() + " Deleted");
                                delirequest.setAttribute("revert", "true");
                                delirequest.setAttribute("rpMode", "5");
                                invokeServlet(delirequest, new BufferedResponse(), dbConn, session,
                                        "/RawM_StockUsageDelBatch.jsp", StockUsageDelBatchServlet.class);
                                final boolean success = ApplicationHelper.isTrue(delirequest.getAttribute("TransactionSuccess"));
                                ApplicationHelper.logMessage(session, "Transaction Status:" + success);
                            }
                        }//end

                        {// stockout
                            // The stock-out batch is reverted by a different usage servlet, with
                            // the same attributes and rpMode 5, whenever stockOutID is positive.
                            if (stockOutID > 0) {
                                final InternalRequest delirequest = new InternalRequest(request, null);
                                ApplicationHelper.logMessage(session, "calling for deletion of Batch-Product Usage");

                                delirequest.setAttribute("ign_pre_called_amodule", true);
                                delirequest.setAttribute("TransactionCommit", false);// the caller commits

                                delirequest.setAttribute("BatchID", stockOutID);//a usage batch to revert

                                delirequest.setAttribute("Reason", "Stock-" + session.getStockTerm() + " Deleted");
                                delirequest.setAttribute("revert", "true");
                                delirequest.setAttribute("rpMode", "5");
                                invokeServlet(delirequest, new BufferedResponse(), dbConn, session,
                                        "/StockUsageDelBatch.jsp", StockUsageDelBatchServlet2.class);
                                final boolean success = ApplicationHelper.isTrue(delirequest.getAttribute("TransactionSuccess"));
                                ApplicationHelper.logMessage(session, "Transaction Status:" + success);
                            }
                        }//end

                        // Settings are stored before the commit so they go out in the same
                        // transaction. If commit returns false, a ValidationException carries the
                        // last error to the catch below, which rolls back.
                        if (commitTransaction) {
                            ApplicationHelper.storeSettings(request, dbConn, session);
                            if (!dbConn.commit()) {
                                throw new ValidationException(dbConn.getLastError());
                            }
                        }
                        // Activity and audit entries (event code 12) and the session message are
                        // written only after a successful commit by the owning call. A nested
                        // revert leaves them to its caller.
                        if (commitTransaction) {//only log when this call owns the transaction
                            //log activity
                            ApplicationHelper.logActivity(request, session, dbConn,
                                    ApplicationHelper.translate(session, "Deleted") + " "
                                            + ApplicationHelper.translate(session, "Stock") + " "
                                            + session.getStockTerm() + " "
                                            + ApplicationHelper.translate(session, "with") + " BatchID: "
                                            + batchId + " "
                                            + ApplicationHelper.translate(session, "Batch/Ref") + ": "
                                            + batchId_refno + "");
                            //audit
                            ApplicationHelper.logAuditEvent(session, dbConn,
                                    12,
                                    ApplicationHelper.translate(session, "Deleted") + " "
                                            + ApplicationHelper.translate(session, "Stock") + " " + session.getStockTerm() + " "
                                            + ApplicationHelper.translate(session, "with") + " BatchID: "
                                            + batchId + " "
                                            + ApplicationHelper.translate(session, "Batch/Ref") + ": "
                                            + batchId_refno + "");
                            // The message names the batch by its numeric BatchID. The log and
                            // audit entries above also include the reference number.
                            session.setMessage("Stock-" + session.getStockTerm() + " of BatchID: '" + batchId + "'  Deleted");

                        }

                    }
                } catch (final SQLException sqlex) {
                    // In a nested call, SQL errors set TransactionSuccess false and are rethrown
                    // so the caller's catch can roll back the shared transaction. In an owning
                    // call the rollback happens here and the page still renders.
                    ApplicationHelper.handleSqlError(dbConn.getConnection(), sqlex, session, getServletInfo());
                    if (!commitTransaction) {
                        request.setAttribute("TransactionSuccess", false);
                        throw sqlex;
                    } else {
                        dbConn.rollback();
                    }
                } catch (final Exception ex) {
                    // Any other failure, including the ValidationExceptions above, is also stored
                    // as the session error. It then follows the same nested-rethrow or
                    // local-rollback rule.
                    ApplicationHelper.handleError(ex, session);
                    session.setError(ex.getMessage());
                    if (!commitTransaction) {
                        request.setAttribute("TransactionSuccess", false);
                        throw ex;
                    } else {
                        dbConn.rollback();
                    }
                }

                // A nested call reaches this line only when nothing was thrown, so
                // TransactionSuccess becomes true. This includes the case where revert was not
                // checked and nothing was done.
                if (!commitTransaction) {
                    request.setAttribute("TransactionSuccess", true);
                }
                break;
            default:
                // The confirmation branch needs a non-blank BatchID. Otherwise it throws "Record
                // Not Found" without rendering anything.
                final String batchId = ApplicationHelper.getParamOrEmpty(request, "BatchID");
                if (ApplicationHelper.isBlank(batchId)) {
                    throw new ValidationException(" Record Not Found");
                }
// delete confirmation
                final BufferedResponse bufferedResponse = new BufferedResponse(response);
                // The printer servlet renders the batch into a buffered response. Its content is
                // copied into the page ahead of the form.
                includeServlet(request, bufferedResponse, dbConn, session,
                        "/StockIntakePrinter.jsp", StockIntakePrinterServlet2.class);
                ApplicationHelper.appendText(pageBuilder, bufferedResponse.getContent());
                // The form carries rpMode 4, the HTML-escaped BatchID and revert=1, so submitting
                // it enters the revert branch with the checks above.
                ApplicationHelper.appendText(pageBuilder, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                ApplicationHelper.appendNavigation(pageBuilder, scriptName, session);
                ApplicationHelper.appendText(pageBuilder, "<input  type=\"hidden\" name=\"BatchID\" value=\""
                        + ApplicationHelper.escapeHtml(batchId) + "\"/>"
                        + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Cancel/Revert\"    />"
                        + "</form>");

                break;
        }
        // Every branch ends here. For rpMode 1 to 3 the page body is empty, and for the revert
        // branch it is also empty apart from whatever outputPage adds.
        ApplicationHelper.outputPage(request, response, dbConn, session,
                ApplicationHelper.translateLabel(session, "Cancel  Batch Stock-" + session.getStockTerm() + ""),
                pageBuilder, rpMode);

    }

    // handleSqlError above receives this name to identify where a SQL error came from.
    @Override
    public String getServletInfo() {
        return "StockIntakeDelBatch";
    }
}
