/*
 * Moves a quantity of one raw-material stock record into the bin and records the matching
 * accounting entry. With no rpMode from 1 to 5, it shows the stock record's details and a form for
 * SUID, Qty and Remarks, plus accounting entry fields for entry type 31, posting back with rpMode
 * 4. On rpMode 4 or 5 it re-reads the stock record and checks that enough units are available.
 * Inside a transaction it then reduces the stock, inserts a bin row that copies the stock's cost,
 * currency and rate, and records an accounting entry for the value moved. Activity logging, user
 * notification and the session message follow only when the connection reports no error.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Transfers raw-material stock to the bin.
 */
@WebServlet(name = "RawM_StockBinReg", urlPatterns = { "/RawM_StockBinReg", "/RawM_StockBinReg.jsp" })
public class StockBinRegServlet extends ApplicationServlet {
    /** 
    * Process a page view request 
    */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, final UserSession session) {
        // Access checks run before any mode is handled, so every branch below assumes an
        // authorised session.
        ApplicationHelper.checkAccess(request, response, session, conn);
        ApplicationHelper.checkMenuAccess(request, session, conn, "168", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String sql = "";
        QueryResult record;
        StringBuilder html = new StringBuilder();

        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
        case 1:
        case 2:
        case 3:
            //perform Nothing
            break;
        case 4:
        case 5:
            try {
                ApplicationHelper.loadSettings(request, conn, session);
                String stockUid = ApplicationHelper.getParam(request, "SUID");
                String remarks = ApplicationHelper.getParam(request, "Remarks");
                // New bin rows are always stored with IsAsset 0; the bin edit page is where that
                // value can later be changed.
                String isAsset = "0";
                double qty = ApplicationHelper.getDoubleParam(request, "Qty");

                if (ApplicationHelper.isBlank(stockUid)) throw new ValidationException("Stock Record Not Found");
                if (ApplicationHelper.isBlank(remarks)) throw new ValidationException("Remarks not provided");
                // Qty here is the amount to move, so zero or a negative value is rejected.
                if (qty <= 0.0) throw new ValidationException("Quantity to be transferred not provided");

                // The numeric check follows the blank check, so an empty SUID and a non-numeric
                // SUID both give the same message.
                if (!ApplicationHelper.isNumeric(stockUid)) throw new ValidationException("Stock Record Not Found");

                Map map = new HashMap<String, String>();
                map.put("StockID", stockUid);
                // Without permission 102 the lookup is limited to the session's location, so a
                // stock record elsewhere is reported as not found.
                if (!session.hasPermission(102))
                    map.put("LocationID", "" + session.getLocationId());
                sql = "SELECT " + SqlBuilder.rawMaterialStockRecordQuery(map);
                record = conn.query(sql);
                record.next();
                if (ApplicationHelper.isBlank(record.getString("ID"))) throw new ValidationException("The Specified Stock Record Not Found");
                // Transferring everything is allowed. Example: with 10 units in stock, qty 10
                // leaves 0 and passes, while qty 12 gives -2 and is rejected.
                if (record.getDoubleValue("UnitsInStock") - qty < 0) {
                    throw new ValidationException("The Specified Stock does not have up to the specified Quantity:" + qty
                            + " for transfer. It has: " + record.getString("UnitsInStock") + " Units");
                }
                //decrease original stock amt
                conn.beginTransaction();
                String stockId = record.getString("ID");
                // The stock row is matched by the ID read back from the query rather than by the
                // submitted SUID.
                sql = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-" + qty + " " + " WHERE `ID` ='" + escapeSql(stockId) + "' ";
                conn.execute(sql);

                //record the transferred quantity in the bin
                sql = "INSERT INTO `stocks_rawm_bin` set `ID` =seq_next_val('stocks_rawm_bin')" +
                        ",`StockID`= '" + escapeSql(stockId) + "'" +
                        ",`DateTime`=UTC_TIMESTAMP() " +
                        ",`DateTime_`=UTC_TIMESTAMP() " +
                        ",`Qty`= '" + qty + "'" +
                        ",`UnitCostPrice`='" + record.getString("UnitCostPrice") + "'" +
                        ",`Currency`='" + record.getInt("Currency") + "'" +
                        ",`ToGCRate` ='" + record.getString("ToGCRate") + "'" +
                        ",`IsAsset` ='" + isAsset + "'" +
                        ",`Remarks`= '" + escapeSql(remarks) + "'" +
                        ",`UserID`='" + session.getUserId() + "'";
                conn.execute(sql);
                // The id the connection reports for this insert links the accounting entry and its
                // description to the new bin row.
                int insertId = conn.getLastInsertId();

                // The entry amount is qty × UnitCostPrice × ToGCRate. Example: 4 units at cost 2.5
                // with rate 1.2 gives 12.0.
                AccountingUtil.recordEntry(request, conn, session, insertId, 31, qty * record.getDoubleValue("UnitCostPrice") * record.getDoubleValue("ToGCRate"), ApplicationHelper.getToday(),
                        ApplicationHelper.translate(session, "Damaged Stock Transfered to Bin") + " " + ApplicationHelper.translate(session, "with") + " ID:" + insertId);

                ApplicationHelper.finishRequest(request, conn, session);
                // A connection that is not OK after finishRequest is reported like a validation
                // failure, so logging, notification and the success message are skipped.
                if (!conn.isOk()) {
                    throw new ValidationException(conn.getErrorMessage());
                }

                String message = ApplicationHelper.translate(session, "Transferred") + " " + qty + " "
                        + ApplicationHelper.translate(session, "units") + " "
                        + ApplicationHelper.translate(session, "of") + " " + record.getString("Material") + " "
                        + ApplicationHelper.translate(session, "from") + " " + ApplicationHelper.translate(session, "Stock")
                        + " " + ApplicationHelper.translate(session, "Record") + ": " + stockUid + " "
                        + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "Bin");

                ApplicationHelper.logActivity(request, session, conn, message);
                // The same translated activity text is sent as a notification under notification
                // type 14.
                ApplicationHelper.notifyUsers(session, conn, 14, message);
                session.addMessage("Transferred: " + qty + " Units of :" + record.getString("Material") + " from Stock Record:" + stockUid
                        + " To Bin");

            } catch (SQLException e) {
                // SQL errors are only logged here. Any other exception, including the validation
                // checks above, becomes the session's error message along with the last SQL text.
                ApplicationHelper.logError(conn.getConnectionInfo(), e, session, getServletInfo());
            } catch (Exception e) {
                session.setErrorMessage(e.getMessage());
                ApplicationHelper.logFailure(session, sql);
            }
            ApplicationHelper.appendReply(html, session, null);
            break;
        default:
            // The stock id is taken from ID first and falls back to SUID when ID is blank.
            String stockUid = ApplicationHelper.getRequestParam(request, "ID");
            if (ApplicationHelper.isBlank(stockUid)) {
                stockUid = ApplicationHelper.getParam(request, "SUID");
            }
            Map map = new HashMap<String, String>();
            map.put("StockID", stockUid);
            if (!session.hasPermission(102))
                map.put("LocationID", "" + session.getLocationId());
            // Unlike the submit branch, this lookup does not check that a row was found before its
            // fields are rendered.
            sql = "SELECT " + SqlBuilder.rawMaterialStockRecordQuery(map);
            record = conn.query(sql);
            record.next();

            int showCost = 0;
            // The unit cost row is added to the details table only for sessions with permission
            // 243.
            if (session.hasPermission(243)) showCost = 1;

            // The form posts back with rpMode 4, which routes the submission into the transfer
            // branch above.
            ApplicationHelper.writeHiddenParams(html, session, scriptName, new String[] { "rpMode", "4" });
            ApplicationHelper.appendHtml(html, "<div class=\"callout callout-info\">" + session.getWarehouseLabel() + " Bin stores Stock that are either damaged, spoilt, unusable, to be returned to factory/manufacturer, to be recycled  etc.</div>");

            ApplicationHelper.appendHtml(html, "<table class=\"table table-condensed table-striped\">" +
                    "<tbody>" +
                    "<tr><td>" + session.getSupplierLabel() + "</td><td>" + record.getString("Supplier") + "</td></tr>" +
                    "<tr><td>" + session.getMaterialLabel() + "</td><td>" + record.getString("Material") + "</td></tr>" +
                    "<tr><td>" + ApplicationHelper.translateCaption(session, "Units In Stock") + "</td><td>" + ApplicationHelper.formatNumber(record.getDoubleValue("UnitsInStock"), 2) + "</td></tr>" +

                    ((showCost == 1) ?
                            "<tr><td>" + ApplicationHelper.translateCaption(session, "Unit Cost Price") + "</td><td>" + session.formatCurrency(record.getInt("Currency")) + " "
                                    + ApplicationHelper.formatNumber(record.getDoubleValue("UnitCostPrice"), 2) + "</td></tr>" : "") +

                    "<tr><td>" + session.getWarehouseLabel() + "</td><td>" + record.getString("WareHouse") + "</td></tr>" +
                    "<tr><td>" + session.getOfficeLocationLabel() + "</td><td>" + record.getString("OfficeLocation") + "</td></tr>" +
                    "</tbody>" +
                    "</table>");

            ApplicationHelper.appendHtml(html, "<hr class=\"clear\" width=\"100%\" />");
            // The SUID field is filled from the loaded record's ID, which the submit branch then
            // validates and looks up again.
            ApplicationHelper.writeInputField(html, session, "SUID", record.getString("ID"), "Stock ID", scriptName + "_ID");
            ApplicationHelper.writeNumberField(html, session, "Qty", "", ApplicationHelper.translateCaption(session, "Quantity to transfer"), true);
            ApplicationHelper.writeTextareaField(html, session, "Remarks", "", ApplicationHelper.translateCaption(session, "Remarks"), null, true,
                    new String[] { "rows", "2", "maxlength", "250" });

            // These fields are written for the same entry type, 31, that the submit branch passes
            // to recordEntry.
            AccountingUtil.writeEntryFields(html, session, conn, scriptName, 31);

            ApplicationHelper.writeSubmitSection(html, session, scriptName);
        }

        // render the HTML page to the client browser
        ApplicationHelper.renderPage(request, response, conn, session, ApplicationHelper.translateCaption(session, "Transfer Stock to " + session.getWarehouseLabel() + "  Bin"),
                html, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This label, which differs from the servlet's mapped name, is passed to the error log
        // when a SQLException is caught.
        return "StockTransferBin";
    }

    /** Escapes a value for use inside a quoted SQL string literal. */
    private static String escapeSql(String value) {
        // Backslashes and single quotes are doubled so the value stays inside its quoted literal,
        // and null is returned unchanged.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
