/*
 * Deletes a raw-material usage batch and undoes its stock effect. In modes 4 and 5, with the
 * revert flag set, it reads every usage row of the batch. For each row it deletes the row, adds
 * its Qty back to the referenced stock row's UnitsInStock and deletes that row's journal entry. It
 * then deletes the batch header. A TransactionCommit request attribute that is present and false
 * makes the code run inside a caller's transaction. In that case it skips settings loading,
 * begin/finish transaction, logging, notifications and the user message, and reports the outcome
 * in the TransactionSuccess request attribute.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockUsageDelBatch", urlPatterns = {
    "/RawM_StockUsageDelBatch",
    "/RawM_StockUsageDelBatch.jsp"
})
public class StockUsageDelBatchServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection db, UserSession session) {

        String sql;
        ApplicationHelper.checkAccess(request, response, session, db);

        // pre defaults to true. When the ign_pre_called_amodule attribute is present, pre becomes
        // the negation of its truth value, so a true attribute gives false. The same value is
        // passed as both of the last two privilege arguments.
        boolean pre = true;
        if (ApplicationHelper.isPresent(request.getAttribute("ign_pre_called_amodule"))) {
            pre = ApplicationHelper.isTrue(request.getAttribute("ign_pre_called_amodule"));
            pre = !pre;
        }

        ApplicationHelper.checkModulePrivilege(request, session, db, "128", pre, pre);

        ApplicationHelper.getScriptName(request);
        String pageTitle = "";
        // initialize string buffer
        StringBuilder replyBuffer = new StringBuilder();

        //get request mode
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        // Modes 1 to 3 do nothing here. Only modes 4 and 5 delete anything, and every mode still
        // renders the page with an empty reply buffer.
        switch (rpMode) {
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                break;
            }
            case 4:
            case 5: {

                // commit stays true unless the caller set TransactionCommit. When it is true, this
                // servlet opens, finishes and, on error, rolls back its own transaction.
                boolean commit = true;
                if (ApplicationHelper.isPresent(request.getAttribute("TransactionCommit"))) {
                    commit = ApplicationHelper.isTrue(request.getAttribute("TransactionCommit"));
                }

                try {

                    // handle input params
                    String revert = ApplicationHelper.getParam(request, "revert");
                    // Without the revert flag, nothing is deleted and control goes straight on to
                    // the TransactionSuccess marking.
                    if (ApplicationHelper.isFlagSet(revert)) {
                        // load account settings
                        if (commit) {
                            ApplicationHelper.loadSettings(request, db, session);
                        }
                        int batchNo = ApplicationHelper.getIdParam(request, "BatchID");
                        if (commit) {
                            db.beginTransaction();
                        }

                        String stockUsageId;
                        // Each usage row is undone before the batch header is deleted. For
                        // example, a row with Qty 3 and StockID 7 adds 3 to stock 7's UnitsInStock
                        // and removes the journal entry whose source is that row's ID.
                        QueryResult uses = db.executeQuery("SELECT * from `rawmaterialsused` where `BatchID`=" + batchNo);
                        while (uses.next()) {
                            stockUsageId = uses.getString("ID");
                            // delete stock usage
                            sql = "delete from `rawmaterialsused`   WHERE `ID` =" + stockUsageId + " ";
                            db.executeUpdate(sql);

                            // add back  to stock
                            sql = "UPDATE `stocks_rawm` SET "
                                    + "`UnitsInStock` = `UnitsInStock` + " + uses.getString("Qty") + "";
                            sql += " WHERE `ID` =" + uses.getString("StockID") + " ";
                            db.executeUpdate(sql);

                            // delete the associated journal entry
                            AccountingUtil.deleteJournalBySource(db, session,
                                    0, ApplicationHelper.toId(stockUsageId),
                                    18);
                        }
                        uses.release();
                        // delete stockusage batch
                        sql = "delete  from `rawmaterialsused_b` where `ID_`=" + batchNo + "";
                        db.executeUpdate(sql);

                        if (commit) {
                            // close transaction
                            ApplicationHelper.finishTransaction(request, db, session);
                            // If the connection reports no commit after finishTransaction, its
                            // error message is raised as a ValidationException. The general catch
                            // below then records it and rolls back.
                            if (!db.isCommitted()) {
                                throw new ValidationException(db.getErrorMessage());
                            }
                        }

                        if (commit) {
                            // log activity
                            ApplicationHelper.logActivity(request, session, db,
                                    ApplicationHelper.translate(session, "Deleted") + " "
                                    + ApplicationHelper.translate(session, session.getItemLabel()) + " "
                                    + ApplicationHelper.translate(session, "usage") + " "
                                    + ApplicationHelper.translate(session, "with") + "  "
                                    + ApplicationHelper.translate(session, "BatchID") + ":" + batchNo);

                            // send message
                            ApplicationHelper.notifyUsers(session, db, 32,
                                    ApplicationHelper.translate(session, "Deleted") + " "
                                    + ApplicationHelper.translate(session, session.getItemLabel()) + " "
                                    + ApplicationHelper.translate(session, "usage") + " "
                                    + ApplicationHelper.translate(session, "with") + " "
                                    + ApplicationHelper.translate(session, "BatchID") + ":" + batchNo);

                            // show message
                            session.setMessage(session.getItemLabel() + " Usage with BatchID"
                                    + ": '" + batchNo + "' " + " Deleted");
                        }
                    }
                } catch (SQLException ex) {
                    // SQL failures are always logged. Inside a caller's transaction, the code
                    // marks TransactionSuccess false and rethrows wrapped in a RuntimeException
                    // instead of rolling back; otherwise it rolls back here.
                    ApplicationHelper.logError(db.getConnection(), ex, session, getServletInfo());
                    if (!commit) {
                        request.setAttribute("TransactionSuccess", false);
                        throw new RuntimeException(ex);
                    } else {
                        db.rollback();
                    }
                } catch (Exception ex) {
                    // Other failures also set the session error message. When nested they are
                    // rethrown unchanged after TransactionSuccess is set to false.
                    ApplicationHelper.handleError(ex, session);
                    session.setError(ex.getMessage());
                    if (!commit) {
                        request.setAttribute("TransactionSuccess", false);
                        throw ex;
                    } else {
                        db.rollback();
                    }
                }
                // This is reached only when nothing propagated, so a nested caller sees
                // TransactionSuccess true. That includes the case where revert was not set.
                if (!commit) {
                    request.setAttribute("TransactionSuccess", true);
                }
                break;
            }
            default:
                // The default mode reads BatchID but does not keep the value.
                ApplicationHelper.getIdParam(request, "BatchID");
                break;
        }
        String layout = ApplicationHelper.localize(session, "");
        // render page
        ApplicationHelper.renderPage(request, response, db, session, layout, replyBuffer, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "RawM_StockUsageDelBatch";
    }
}
