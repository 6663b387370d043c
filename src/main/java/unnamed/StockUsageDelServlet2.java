/*
 * Reverts a single stock usage record. The default mode looks the record up through
 * SqlBuilder.stockUsageQuery by ID, with the Editable flag and, for any role id other than 1, the
 * session location. It shows the record's details and a form that posts back in mode 4 with
 * revert=1. Modes 4 and 5 repeat the same lookup, then delete the row and return its quantity to
 * stock. They drop the batch header once the batch is empty, write an audit entry, commit, and
 * then log and notify. Failures in those modes are logged rather than thrown, while the default
 * mode throws when the record is missing.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(
        name = "StockUsageDel",
        urlPatterns = {
            "/StockUsageDel",
            "/StockUsageDel.jsp"
        }
)
public class StockUsageDelServlet2 extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        ApplicationHelper.checkLogin(request, response, session, db);
        // This servlet checks access code "250", the same code the batch revert servlet checks as
        // a module privilege.
        ApplicationHelper.checkAccess(request, session, db, "250", true);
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
                try {
                    if (ApplicationHelper.isNotBlank(ApplicationHelper.getStringParam(request, "revert"))) {

                        // startTransaction runs before the lookup, and db.beginTransaction runs
                        // only once the record is confirmed.
                        ApplicationHelper.startTransaction(request, db, session);
                        String recordID = ApplicationHelper.getParam(request, "ID");
                        Map<String, String> conditions = new HashMap();
                        conditions.put("StockUsageID", recordID);
                        // Any role id other than 1 is limited to its own session location.
                        if (session.getRoleId() != 1 ) {
                            conditions.put("LocationID", "" + session.getLocationId());
                        }
                        // These are the same conditions the default mode uses, so a revert only
                        // reaches a record that the confirmation page could have shown.
                        conditions.put("Editable", "1");
                        QueryResult rs = db.query("SELECT " + SqlBuilder.stockUsageQuery(session.getSetting("StockIntakeEditLimit"), conditions));
                        try {
                            // Both a missing row and a blank ID land in the catch. The empty
                            // ValidationException only serves as a signal that is replaced by the
                            // located "not found" message.
                            rs.next();
                            if (ApplicationHelper.isBlank(rs.getString("ID"))) {
                                throw new ValidationException("");
                            }

                        } catch (Exception es) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Stock") + " Usage record:" + recordID + " not found in your " + session.getLocationLabel() + "");
                        }
                        db.beginTransaction();
                        // BatchID is read before the delete because the emptiness check below
                        // needs it.
                        int BatchID = rs.getInt("BatchID");
                        // the ID read back from the database, not the raw request value
                        db.execute("delete from `stock_used`   WHERE `ID` =" + rs.getString("ID") + " ");
                        String sq = "UPDATE `stocks` SET "
                                + "`UnitsInStock` = `UnitsInStock` + " + rs.getString("Qty") + "";

                        db.execute(sq + " WHERE `ID` =" + rs.getString("StockID") + " ");
                        // The count runs after the delete on the same connection, so the removed
                        // row is not included.
                        QueryResult dr = db.query("select count(*) as `data`   from "
                                + "`stock_used` "
                                + "where `BatchID`=" + BatchID + "");

                        dr.next();
                        // the batch header goes once its last usage row is gone
                        if (dr.getInt("data") == 0) {
                            // For example, when this was the batch's last row the count is 0 and
                            // the header is removed. When other rows remain, the header stays.
                            db.execute("delete  from `stock_used_b` where `ID_`=" + BatchID + "");
                        }
                        // The audit key is built from the request ID, which the lookup matched.
                        AccountingUtil.logAudit(db, session, 0, ApplicationHelper.getRecordKey(recordID), 35);

                        // If the commit fails, the ValidationException thrown next is caught
                        // below, so no activity log, notification or message is produced.
                        ApplicationHelper.commitTransaction(request, db, session);
                        if (!db.isSuccess()) {
                            throw new ValidationException(db.getErrorMessage());
                        }
                        // The log and notification text take StockID, BatchRefNo, Qty and Note
                        // from the lookup row.
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateForLog(session, "Deleted") + " " + ApplicationHelper.translateForLog(session, "Stock") + " " + ApplicationHelper.translateForLog(session, "usage") + " " + ApplicationHelper.translateForLog(session, "with") + " ID:" + recordID + " " + ApplicationHelper.translateForLog(session, "Stock") + "-ID:" + rs.getString("StockID") + " " + ApplicationHelper.translateForLog(session, "in") + " " + ApplicationHelper.translateForLog(session, "Batch/Ref") + ":" + rs.getString("BatchRefNo") + " " + ApplicationHelper.translateForLog(session, "Qty") + ":" + rs.getString("Qty") + " " + ApplicationHelper.translateForLog(session, "Description") + ":" + rs.getString("Note") + "");
                        ApplicationHelper.notifyUsers(session, db, 32, ApplicationHelper.translateForLog(session, "Deleted") + " " + ApplicationHelper.translateForLog(session, "Stock") + " " + ApplicationHelper.translateForLog(session, "usage") + " " + ApplicationHelper.translateForLog(session, "with") + " ID: " + recordID + " " + ApplicationHelper.translateForLog(session, "Stock") + "-ID:" + rs.getString("StockID") + " " + ApplicationHelper.translateForLog(session, "in") + " " + ApplicationHelper.translateForLog(session, "Batch/Ref") + ":" + rs.getString("BatchRefNo") + " " + ApplicationHelper.translateForLog(session, "Qty") + ":" + rs.getString("Qty") + " " + ApplicationHelper.translateForLog(session, "Description") + ":" + rs.getString("Note"));

                        session.addMessage("Stock Usage with ID: '" + recordID + "'  Deleted");
                        dr.release();
                    }
                } catch (SQLException ex) {
                    // Both catches log and continue, so renderPage still runs with an empty
                    // buffer.
                    ApplicationHelper.logSqlException(db.getConnection(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    ApplicationHelper.logException(ex, session);
                    session.logMessage(ex.getMessage());
                }
                break;
            default:

                String recordID = ApplicationHelper.getParam(request, "ID");
                // A blank ID is rejected before any query runs.
                if (ApplicationHelper.isBlank(recordID)) {
                    throw new ValidationException(" Record Not Found");
                }
                Map<String, String> conditions = new HashMap();
                conditions.put("StockUsageID", recordID);

                if (session.getRoleId() != 1) {
                    conditions.put("LocationID", "" + session.getLocationId());
                }
                conditions.put("Editable", "1");

                // Without a matching row, the ID reads blank and the lookup throws the not-found
                // error.
                QueryResult rs = db.query("SELECT " + SqlBuilder.stockUsageQuery(session.getSetting("StockIntakeEditLimit"), conditions));
                rs.next();
                if (ApplicationHelper.isBlank(rs.getString("ID"))) {
                    throw new ValidationException("The Specified Record Not Found");
                }

                // Date Purchased joins the DateTime and DateTime_ columns with a space and formats
                // them with the session date format and time zone. Quantity is shown with 2
                // decimals.
                ApplicationHelper.appendRaw(html, ""
                        + "<table class=\"table table-condensed table-striped\"><tbody><tr><td>" + ApplicationHelper.translate(session, "Record ID") + ": </td><td>" + (rs.getString("ID")) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Stock ID") + ": </td><td>" + (rs.getString("StockID")) + "</td></tr>"
                        + "<tr><td>" + ("Stock") + ":</td><td>" + ApplicationHelper.escapeHtml(rs.getString("Product")) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Notes") + ": </td><td>" + ApplicationHelper.escapeHtml(rs.getString("Note")) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Batch/Ref-No") + ": </td><td>" + ApplicationHelper.escapeHtml(rs.getString("BatchRefNo")) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Date Purchased") + ": </td><td>"
                        + (ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "</td></tr>"
                        + "<tr><td>" + session.getWarehouseLabel() + ":</td><td>" + ApplicationHelper.escapeHtml(rs.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + session.getLocationLabel() + ":</td><td>" + ApplicationHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Quantity") + ": </td><td>" + ApplicationHelper.formatQuantity(rs.getDecimal("Qty"), 2) + "</td></tr>"
                        + "</tbody>"
                        + "</table>");

                // rpMode 4 on the form routes the submit into the revert branch above.
                ApplicationHelper.appendRaw(html, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                ApplicationHelper.writeRecordHeader(html, scriptName, session);

                // The hidden ID is the one read back from the lookup, and revert=1 is non-blank,
                // which the revert branch requires.
                ApplicationHelper.appendRaw(html, ""
                        + "<input  type=\"hidden\" name=\"ID\" value=\"" + rs.getString("ID") + "\"/>"
                        + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />"
                        + "</form>");

                break;
        }

        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, ""), html, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "StockUsageDel";
    }
}
