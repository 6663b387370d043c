/*
 * Edits one raw-material usage record. The default mode looks the record up through
 * SqlBuilder.rawMaterialUsageQuery, filtered by usage ID, the session location and an Editable
 * flag. It renders a read-only summary and a form whose fields post back with rpMode 5. Modes 4
 * and 5 repeat the same lookup. Then, in one transaction, they update the batch date and
 * reference, the usage quantity, the journal amount and the stock row, which is changed by the
 * difference between the new and old quantity. Failures roll back and surface through the session
 * error, and both paths end by rendering the reply buffer.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockUsageEdit", urlPatterns = {
    "/RawM_StockUsageEdit",
    "/RawM_StockUsageEdit.jsp"
})
public class StockUsageEditServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection db, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "128", true);

        String scriptName = ApplicationHelper.getScriptName(request);
        String pageTitle = "";
        // initialize string buffer
        StringBuilder replyBuffer = new StringBuilder();

        //get request mode
        String sql;
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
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
                try {
                    // load account settings
                    ApplicationHelper.loadSettings(request, db, session);
                    // handle input params

                    String BatchRefno = ApplicationHelper.getStringParam(request, "BatchRefNo");
                    String stockUsegeId = ApplicationHelper.getStringParam(request, "SUID");

                    String usageDate = ApplicationHelper.getDateParam(request, session, "DateTime");

                    // A zero quantity is rejected before any lookup or write takes place.
                    double newQty = ApplicationHelper.getDoubleParam(request, "Qty");
                    if (newQty == 0) {
                        throw new ValidationException("Qty Used  not provided");
                    }

                    // The same criteria and StockIntakeEditLimit setting as the form view are
                    // used, so the update works on whatever record that query returns for this
                    // session location.
                    Map criteria = new HashMap();
                    criteria.put("StockUsageID", stockUsegeId);
                    criteria.put("LocationID", session.getLocationId() + "");
                    criteria.put("Editable", "1");
                    sql = "SELECT " + SqlBuilder.rawMaterialUsageQuery(session.getSetting("StockIntakeEditLimit"), criteria);

                    QueryResult stockUsages = db.executeQuery(sql);
                    // Any failure here becomes one not-found message naming the usage ID and the
                    // office label. That covers no row, a blank ID, or an exception thrown by next
                    // or getString.
                    try {
                        stockUsages.next();
                        if (ApplicationHelper.isBlank(stockUsages.getString("ID"))) {
                            throw new ValidationException("");
                        }
                    } catch (Exception e) {
                        throw new ValidationException(ApplicationHelper.localize(session, session.getItemLabel()) + " Usage record:" + stockUsegeId + " not found in your " + session.getOfficeLabel() + "");
                    }

                    // All writes below share this transaction. Any exception before
                    // finishTransaction reaches a catch block that rolls it back.
                    db.beginTransaction();

                    // update stock usage batch
                    sql = "UPDATE `rawmaterialsused_b` SET `DateTime` = '" + escapeSqlLiteral(usageDate) + "',"
                            + "`BatchRefNo` = '" + escapeSqlLiteral(BatchRefno) + "'"
                            + " WHERE `ID_` =" + Long.parseLong(stockUsages.getString("BatchID").trim()) + " ";
                    db.executeUpdate(sql);

                    // update stock usage
                    sql = "UPDATE `rawmaterialsused` SET `Qty` = " + newQty + "";
                    sql += " WHERE `ID` =" + Long.parseLong(stockUsegeId.trim()) + " ";
                    db.executeUpdate(sql);
                    // update associated journal

                    AccountingUtil.updateJournalAmount(db, session,
                            ApplicationHelper.toId(stockUsegeId),
                            18,
                            newQty* stockUsages.getDoubleValue("UnitCostPrice")* stockUsages.getDoubleValue("ToGCRate"),
                            ApplicationHelper.toDbDateTime(usageDate));

                    // update stock
                    if (newQty != stockUsages.getDoubleValue("Qty")) {
                        // Stock moves only by the change in quantity. An old Qty of 5 with a new
                        // Qty of 8 gives 3, which is deducted. An old Qty of 5 with a new Qty of 2
                        // gives -3, so 3 is added back.
                        double difference = newQty - stockUsages.getDoubleValue("Qty");
                        // An increase must be covered by the current UnitsInStock. For example, 2
                        // in stock with a difference of 3 leaves -1, and the update is rejected.
                        if (difference > 0) {
                            // check if this added amount can cover from the related stock record
                            String stockID = stockUsages.getInt("StockID") + "";

                            sql = "select * from `stocks_rawm` where `ID`=" + stockID + "";
                            QueryResult stocks = db.executeQuery(sql);
                            stocks.next();

                            // A blank ID on the stock row is treated as a missing stock record.
                            if (ApplicationHelper.isBlank(stocks.getString("ID"))) {
                                throw new ValidationException("The Associated " + session.getItemLabel() + " Stock Record Not Found");
                            } else {
                                double remainUnits = stocks.getDoubleValue("UnitsInStock");
                                remainUnits = remainUnits - difference;
                                if (remainUnits < 0) {
                                    // This plain Exception goes to the general catch, which shows
                                    // its message and rolls back.
                                    throw new Exception("The " + ApplicationHelper.formatNumber(remainUnits) + " unit(s) to make up the additional Used Qty of:" + difference + " of the " + session.getItemLabel() + "  is not available in the " + session.getItemLabel() + " Stock Record of the specified " + session.getWarehouseLabel() + " and thus " + session.getItemLabel() + " Usage can not be Updated");
                                }
                            }
                            stocks.release();

                            sql = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock` - " + difference + "";
                            sql += " WHERE `ID` =" + stockUsages.getInt("StockID") + " ";
                            db.executeUpdate(sql);

                        } else if (difference < 0) {
                            // A decrease returns the negated difference to stock with no
                            // availability check.
                            sql = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock` + " + (-difference) + "";
                            sql += " WHERE `ID` =" + stockUsages.getInt("StockID") + " ";
                            db.executeUpdate(sql);
                        }
                    }

                    // close transaction
                    ApplicationHelper.finishTransaction(request, db, session);
                    // A connection that is not committed after finishTransaction turns its error
                    // message into a ValidationException, which is caught below and rolled back.
                    if (!db.isCommitted()) {
                        throw new ValidationException(db.getErrorMessage());
                    }
                    // log activity
                    ApplicationHelper.logActivity(request, session, db,
                            ApplicationHelper.translate(session, "Updated") + " " + ApplicationHelper.translate(session, session.getItemLabel()) + " " + ApplicationHelper.translate(session, "usage")
                            + " "
                            + ApplicationHelper.translate(session, "with")
                            + " ID:" + stockUsegeId
                    );

                    // send message
                    ApplicationHelper.notifyUsers(session, db, 31,
                            ApplicationHelper.translate(session, "Updated") + " " + ApplicationHelper.translate(session, session.getItemLabel()) + " " + ApplicationHelper.translate(session, "usage")
                            + " "
                            + ApplicationHelper.translate(session, "with")
                            + " ID:" + stockUsegeId
                    );

                    // show message
                    session.setMessage(session.getItemLabel() + " Usage with ID" + ": '" + stockUsegeId + "' " + " " + "Updated");
                    stockUsages.release();
                } catch (SQLException ex) {
                    // SQL errors are logged under the servlet info name and rolled back. Other
                    // exceptions instead put their message into the session error before rolling
                    // back.
                    ApplicationHelper.logError(db.getConnection(), ex, session, getServletInfo());
                    db.rollback();
                } catch (Exception ex) {
                    session.setError(ex.getMessage());
                    db.rollback();
                }
                // The reply is appended whether the update succeeded or failed.
                ApplicationHelper.appendReply(replyBuffer, session, null);
                break;
            }
            default:
                //get current resource id to edit
                String sID = ApplicationHelper.getOptionalParam(request, "ID");
                if (ApplicationHelper.isBlank(sID)) {
                    sID = ApplicationHelper.getStringParam(request, "SUID");
                }

                Map criteria = new HashMap();
                criteria.put("StockUsageID", sID);
                criteria.put("LocationID", session.getLocationId() + "");
                criteria.put("Editable", "1");
                sql = "SELECT " + SqlBuilder.rawMaterialUsageQuery(session.getSetting("StockIntakeEditLimit"), criteria);

                // handle data query
                QueryResult stockUsages = db.executeQuery(sql);
                // With no matching row, only the error is set and no form is built.
                if (!stockUsages.next()) {
                    session.setError(ApplicationHelper.localize(session, "Record") + " "
                            + " " + ApplicationHelper.localize(session, "not found"));
                    stockUsages.release();
                    break;
                }
                // input script params for delete, edit, and refresh
                ApplicationHelper.appendScriptParams(replyBuffer, session, scriptName, new String[]{"rpMode", "5"});
                ApplicationHelper.appendHtml(replyBuffer, "<table class=\"table table-condensed table-striped\"><tbody>"
                        + "<tr><td>" + ApplicationHelper.localize(session, "Stock ID") + "</td><td>" + stockUsages.getString("StockID") + "</td>"
                        + "</tr>"
                        + "<tr><td>" + session.getItemLabel() + " ID" + "</td><td>" + stockUsages.getString("RawMaterialID") + "</td>"
                        + "</tr>"
                        + "<tr><td>" + session.getItemLabel() + "</td><td>" + ApplicationHelper.escapeHtml(stockUsages.getString("Note")) + "</td>"
                        + "</tr>"
                        //warehouse
                        + "<tr><td>" + session.getWarehouseLabel() + "</td><td>" + ApplicationHelper.escapeHtml(stockUsages.getString("WareHouse")) + "</td>"
                        + "</tr>"
                        //office location
                        + "<tr><td>" + session.getOfficeLabel() + "</td><td>" + ApplicationHelper.escapeHtml(stockUsages.getString("OfficeLocation")) + "</td>"
                        + "</tr>"
                        + "</tbody>"
                        + "</table>");

                ApplicationHelper.appendHtml(replyBuffer,
                        "<div class=\"callout callout-info \">"
                        + "If you registered  a wrong " + session.getItemLabel() + " Usage, then you may have to delete the "
                        + session.getItemLabel() + " Usage entry it self"
                        + "<br/>If you registered the " + session.getItemLabel() + " Usage from a  wrong " + session.getWarehouseLabel() + ", then you may have to delete the "
                        + session.getItemLabel() + " Usage entry it self</div>"
                );

                // SUID is the field that the update branch reads. The BatchID field is shown, but
                // the update uses the BatchID of the row it looks up itself.
                ApplicationHelper.appendInputRow(replyBuffer, session, "SUID", stockUsages.getString("ID"), "Stock Usage-ID", scriptName + "_ID");
                ApplicationHelper.appendInputRow(replyBuffer, session, "BatchID", stockUsages.getString("BatchID"), "Batch ID", scriptName + "BatchID");
                ApplicationHelper.appendTextRow(replyBuffer, session, "BatchRefNo", stockUsages.getString("BatchRefNo"), ApplicationHelper.localize(session, "Batch/Ref-No"));
                // The separate DateTime and DateTime_ columns are joined with a space, then
                // formatted in the session time zone.
                ApplicationHelper.appendDateTimeRow(replyBuffer, session, "DateTime",
                        ApplicationHelper.formatDateTime(session.timeZone, stockUsages.getString("DateTime") + " " + stockUsages.getString("DateTime_")), "Date/Time Used", true);

                ApplicationHelper.appendNumberRow(replyBuffer, session, "Qty", ApplicationHelper.formatDecimal(stockUsages.getDoubleValue("Qty"), 2), ApplicationHelper.localize(session, "Quantity Used"), true);

                ApplicationHelper.appendRowEnd(replyBuffer, session, scriptName);

                stockUsages.release();
                break;
        }
        String layout = ApplicationHelper.localize(session, "Edit Specified " + session.getItemLabel() + " Usage");
        // render page
        ApplicationHelper.renderPage(request, response, db, session, layout, replyBuffer, rpMode);
    }

    // escapes a value for use inside a quoted SQL string literal
    private static String escapeSqlLiteral(String value) {
        // Backslashes are doubled before single quotes are doubled. For example, a'b\c becomes
        // a''b\\c, and null is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "RawM_StockUsageEdit";
    }
}
