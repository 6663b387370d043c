/*
 * Reverts a whole stock usage batch when modes 4 or 5 receive a non-blank revert parameter. Each
 * stock_used row of the BatchID is deleted, its Qty is added back to its stock's UnitsInStock, and
 * an audit entry is written for it; the stock_used_b header is deleted afterwards. Standalone, the
 * servlet opens and commits its own transaction and logs, notifies and posts a message. When a
 * caller sets the TransactionCommit attribute false, it joins the caller's work, reports the
 * outcome through the TransactionSuccess attribute and rethrows failures. Other modes render
 * nothing.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(
        name = "StockUsageDelBatch",
        urlPatterns = {
            "/StockUsageDelBatch",
            "/StockUsageDelBatch.jsp"
        }
)
public class StockUsageDelBatchServlet2 extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        ApplicationHelper.checkLogin(request, response, session, db);
        // a call from another module turns both privilege flags off
        boolean enforcePrivilege = true;
        // The attribute must be both present and true. Either check failing leaves privileges
        // enforced.
        if (ApplicationHelper.isPresent(request.getAttribute("ign_pre_called_amodule")) && ApplicationHelper.isTrue(request.getAttribute("ign_pre_called_amodule"))) {
            enforcePrivilege = false;
        }

        // The same flag is passed for both privilege arguments.
        ApplicationHelper.checkModulePrivilege(request, session, db, "250", enforcePrivilege, enforcePrivilege);
        String scriptName = ApplicationHelper.getScriptName(request);

        StringBuilder html = new StringBuilder();

        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:

                // a caller may run this inside its own transaction
                boolean autoCommit = true;
                // With the attribute absent, autoCommit stays true. With it present, its truth
                // value decides, so a caller passes false to keep control of the transaction.
                if (ApplicationHelper.isPresent(request.getAttribute("TransactionCommit"))) {
                    autoCommit = ApplicationHelper.isTrue(request.getAttribute("TransactionCommit"));

                }
                try {
                    if (ApplicationHelper.isNotBlank(ApplicationHelper.getStringParam(request, "revert"))) {
                        // In standalone mode both startTransaction and db.beginTransaction run. In
                        // nested mode neither runs, so every statement below joins the caller's
                        // transaction.
                        if (autoCommit == true) {
                            ApplicationHelper.startTransaction(request, db, session);
                        }

                        int BatchID = ApplicationHelper.getIntParam(request, "BatchID");

                        if (autoCommit) {
                            db.beginTransaction();
                        }
                        QueryResult rs = db.query("SELECT * from `stock_used` where `BatchID`=" + BatchID);
                        while (rs.next()) {
                            String recordID = rs.getString("ID");
                            // Each row is deleted and then its quantity is returned to stock. A
                            // row with Qty 5 on a stock holding 40 leaves 45.
                            db.execute("delete from `stock_used`   WHERE `ID` =" + recordID + " ");
                            String sq = "UPDATE `stocks` SET "
                                    + "`UnitsInStock` = `UnitsInStock` + " + rs.getString("Qty") + "";
                            db.execute(sq + " WHERE `ID` =" + rs.getString("StockID") + " ");

                            // One audit entry is written per deleted row, keyed by that row's ID.
                            AccountingUtil.logAudit(db, session, 0, ApplicationHelper.getRecordKey(recordID), 35);
                        }
                        rs.release();
                        // The header is deleted after all rows, even when the batch had no rows.
                        db.execute("delete  from `stock_used_b` where `ID_`=" + BatchID + "");
                        if (autoCommit) {
                            ApplicationHelper.commitTransaction(request, db, session);
                            // A failed commit becomes a ValidationException, which the generic
                            // catch below logs.
                            if (!db.isSuccess()) {
                                throw new ValidationException(db.getErrorMessage());
                            }
                        }
                        // Only standalone runs log the activity, notify users and post the session
                        // message.
                        if (autoCommit) {
                            ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateForLog(session, "Deleted") + " " + ApplicationHelper.translateForLog(session, "Stock") + " " + ApplicationHelper.translateForLog(session, "usage") + " " + ApplicationHelper.translateForLog(session, "with") + "  " + ApplicationHelper.translateForLog(session, "BatchID") + ":" + BatchID + "");
                            ApplicationHelper.notifyUsers(session, db, 32, ApplicationHelper.translateForLog(session, "Deleted") + " " + ApplicationHelper.translateForLog(session, "Stock") + " " + ApplicationHelper.translateForLog(session, "usage") + " " + ApplicationHelper.translateForLog(session, "with") + " " + ApplicationHelper.translateForLog(session, "BatchID") + ":" + BatchID + "");

                            session.addMessage("Stock Usage with BatchID: '" + BatchID + "'  " + "Deleted" + "");
                        }
                    }
                } catch (SQLException ex) {
                    ApplicationHelper.logSqlException(db.getConnection(), ex, session, getServletInfo());
                    // In nested mode the failure is marked and rethrown so the caller can react.
                    // @SneakyThrows lets the checked exception escape. In standalone mode it is
                    // only logged.
                    if (autoCommit == false) {
                        request.setAttribute("TransactionSuccess", false);
                        throw ex;
                    }
                } catch (Exception ex) {
                    ApplicationHelper.logException(ex, session);
                    session.logMessage(ex.getMessage());
                    if (autoCommit == false) {
                        request.setAttribute("TransactionSuccess", false);
                        throw ex;
                    }
                }
                // This is reached only when nothing was rethrown, so the caller sees true even
                // when revert was blank.
                if (autoCommit == false) {
                    request.setAttribute("TransactionSuccess", true);
                }

                break;

            default:

                int BatchID = ApplicationHelper.getIntParam(request, "BatchID");

                break;
        }

        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, ""), html, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "StockUsageDelBatch";
    }
}
