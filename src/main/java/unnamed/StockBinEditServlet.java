/*
 * Shows an edit form for one bin stock record and applies the edited values back to the database.
 * With no rpMode from 1 to 5, it loads the bin row and renders its details with fields for ID,
 * Qty, an asset/liability choice and Remarks, and the form posts back with rpMode 5. On rpMode 4
 * or 5 it re-reads the bin row and its parent stock row. Inside a transaction it then moves the
 * quantity difference between them, so stock falls by whatever the bin gains. Modes 1 to 3 only
 * render the page shell.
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
 * Edits a raw-material stock record held in the bin.
 */
@WebServlet(name = "RawM_StockBinEdit", urlPatterns = { "/RawM_StockBinEdit", "/RawM_StockBinEdit.jsp" })
public class StockBinEditServlet extends ApplicationServlet {
    /** 
    * Process a page view request 
    */
    @Override
    @SneakyThrows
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
                String recordId = ApplicationHelper.getParam(request, "ID");
                String remarks = ApplicationHelper.getParam(request, "Remarks");
                String isAsset = ApplicationHelper.getParam(request, "IsAsset");

                double qty = ApplicationHelper.getDoubleParam(request, "Qty");

                // Qty is the new total for the bin row, not an increment, so zero or a negative
                // value is rejected rather than treated as emptying the bin.
                if (ApplicationHelper.isBlank(recordId)) throw new ValidationException("Stock Record Not Found");
                if (ApplicationHelper.isBlank(remarks)) throw new ValidationException("Remarks not provided");
                if (qty <= 0) throw new ValidationException("Quantity  not provided");

                Map map = new HashMap<String, String>();
                map.put("ID", recordId + "");
                // The bin lookup is limited to the session's location for every user except user
                // id 1.
                if (session.getUserId() != 1) {
                    map.put("LocationID", "" + session.getLocationId());
                }
                sql = "SELECT " + SqlBuilder.rawMaterialBinStock(map);
                record = conn.query(sql);
                // The ID check that follows is what detects a missing row, not the result of
                // next().
                record.next();
                if (ApplicationHelper.isBlank(record.getString("ID"))) throw new ValidationException("The Specified Bin Stock Record Not Found");

                int stockId = record.getInt("StockID");

                map = new HashMap<String, String>();
                // LocationID is always added here, even for user id 1, so the parent stock row
                // must belong to the session's location.
                if (ApplicationHelper.isSet(stockId)) {
                    map.put("StockID", stockId + "");
                }
                map.put("LocationID", "" + session.getLocationId());
                sql = "SELECT " + SqlBuilder.rawMaterialStockRecordQuery(map);
                QueryResult stockRecord = conn.query(sql);
                stockRecord.next();
                if (ApplicationHelper.isBlank(stockRecord.getString("ID"))) throw new ValidationException("The Specified Stock Record Not Found");

                // A positive diff moves units from stock into the bin and a negative diff moves
                // them back. Example: bin Qty 5 edited to 8 gives diff 3, and stock must hold at
                // least 3 units. Edited to 2, diff is -3, and that is not checked against stock
                // because stock only grows.
                double diff = qty - record.getDoubleValue("Qty");//+ increased qty -decreased qty
                if (diff > 0 && stockRecord.getDoubleValue("UnitsInStock") - diff < 0) {
                    throw new ValidationException("The Specified Stock does not have up to the specified additional Quantity:" + diff
                            + " for transfer. It has: " + stockRecord.getString("UnitsInStock") + " Units");
                }
                //decrease original stock amt
                conn.beginTransaction();
                // When diff is 0 the stock row is left alone, but the bin update below still runs
                // so IsAsset and Remarks are saved.
                if (diff != 0) {
                    // Subtracting a negative diff adds units back to stock. DateOfChange takes the
                    // date part of the bin row's DateTime, not the current time.
                    sql = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-(" + diff + ") " + ",`DateOfChange`=date('"
                            + record.getString("DateTime") + "')"
                            + " WHERE `ID` =" + stockId + " ";
                    conn.execute(sql);
                }

                //adjust the bin record by the same difference
                sql = "update `stocks_rawm_bin` set" + " `Qty`=`Qty`+(" + diff + ")" + ",`IsAsset` ='" + escapeSql(isAsset) + "'" + ",`Remarks`= '"
                        + escapeSql(remarks) + "'"
                        + " where `ID`='" + escapeSql(recordId) + "'";
                // Adding diff to the stored Qty leaves the bin row at exactly the submitted qty.
                // Example: 5 + 3 = 8.
                conn.execute(sql);

                ApplicationHelper.finishRequest(request, conn, session);
                // A connection that is not OK after finishRequest is reported like a validation
                // failure, so no success message or activity log is written.
                if (!conn.isOk()) {
                    throw new ValidationException(conn.getErrorMessage());
                }

                // The activity log text is built from translated words, while the session message
                // below is fixed English.
                String message = ApplicationHelper.translate(session, "Edited") + " " + ApplicationHelper.translate(session, "Stock") + " " + ApplicationHelper.translate(session, "in") + " " + ApplicationHelper.translate(session, "Bin")
                        + " ID:" + recordId + " , " + record.getString("Material")
                        + " " + ApplicationHelper.translate(session, "of") + " " + ApplicationHelper.translate(session, "Stock")
                        + " " + ApplicationHelper.translate(session, "Record") + ": " + stockId + "";

                ApplicationHelper.logActivity(request, session, conn, message);
                session.addMessage("Edited: Stock in Bin ID:" + recordId + " , " + record.getString("Material")
                        + " of  Stock Record:" + stockId + "");

            } catch (SQLException e) {
                // SQL errors are only logged here, with no message set on the session. Any other
                // exception, including the validation checks above, becomes the session's error
                // message along with the last SQL text.
                ApplicationHelper.logError(conn.getConnectionInfo(), e, session, getServletInfo());
            } catch (Exception e) {
                session.setErrorMessage(e.getMessage());
                ApplicationHelper.logFailure(session, sql);
            }
            // Whatever message or error the session now holds is appended as the reply for both
            // submit modes.
            ApplicationHelper.appendReply(html, session, null);
            break;
        default:
            String id = ApplicationHelper.getRequestParam(request, "ID");
            Map map = new HashMap<String, String>();
            map.put("ID", id + "");
            if (session.getUserId() != 1) {
                map.put("LocationID", "" + session.getLocationId());
            }
            sql = "SELECT " + SqlBuilder.rawMaterialBinStock(map);
            record = conn.query(sql);
            record.next();
            // This check sits outside any try, so a missing row leaves renderPage as an exception.
            // @SneakyThrows lets checked exceptions out without a throws clause.
            if (ApplicationHelper.isBlank(record.getString("ID"))) throw new ValidationException("The Specified Bin Stock Record Not Found");

            // The form posts back with rpMode 5, which routes the submission into the update
            // branch above.
            ApplicationHelper.writeHiddenParams(html, session, scriptName, new String[] { "rpMode", "5" });

            ApplicationHelper.appendHtml(html, "<table class=\"table table-condensed table-striped\">" +
                    "<tbody>" +
                    "<tr><td>" + ApplicationHelper.translateCaption(session, "Stock ID") + "</td><td>" + record.getString("StockID") + "</td></tr>" +

                    "<tr><td>" + session.getMaterialLabel() + "</td><td>" + record.getString("Material") + "</td></tr>" +
                    "<tr><td>" + session.getSupplierLabel() + "</td><td>" + record.getString("Supplier") + "</td></tr>" +
                    "<tr><td>" + session.getWarehouseLabel() + "</td><td>" + record.getString("WareHouse") + "</td></tr>" +
                    "<tr><td>" + session.getOfficeLocationLabel() + "</td><td>" + record.getString("OfficeLocation") + "</td></tr>" +
                    "</tbody>" +
                    "</table>");

            String checkedAsset = "";
            String checkedLiability = "";
            // Only a stored value of 1 selects the asset option; any other value selects the
            // liability option.
            if (record.getInt("IsAsset") == 1) {
                checkedAsset = "checked";
            }
            else {
                checkedLiability = "checked";
            }

            ApplicationHelper.appendHtml(html, "      <hr class=\"clear\" width=\"100%\" />\n");
            ApplicationHelper.writeInputField(html, session, "ID", record.getString("ID"), "Record ID", scriptName + "_ID");
            // Qty is prefilled with the current bin quantity at two decimals. The user edits the
            // total, and the submit branch works out the difference.
            ApplicationHelper.writeNumberField(html, session, "Qty", ApplicationHelper.formatNumber(record.getDoubleValue("Qty"), 2),
                    ApplicationHelper.translateCaption(session, "Quantity to transfer"), true);
            ApplicationHelper.writeLabeledHtml(html, session, "Stock Value", "     <input name=\"IsAsset\"   rbig=\"1\" type=\"radio\" value=\"1\" " + checkedAsset + " />" + "Is Asset(Can still be sold later)\n" +
                    "     <br/>\n" +
                    "     <input name=\"IsAsset\"   rbig=\"1\" type=\"radio\"  value=\"0\" " + checkedLiability + " />" + "Is Liability(Totally Damaged)\n");
            ApplicationHelper.writeTextareaField(html, session, "Remarks", record.getString("Remarks"), ApplicationHelper.translateCaption(session, "Remarks"), null, true,
                    new String[] { "rows", "2", "maxlength", "250" });

            ApplicationHelper.writeSubmitSection(html, session, scriptName);
        }

        // render the HTML page to the client browser
        ApplicationHelper.renderPage(request, response, conn, session, ApplicationHelper.translateCaption(session, "Edit") + " " + session.getWarehouseLabel() + " " + ApplicationHelper.translateCaption(session, "Bin Stock Item"),
                html, rpMode);
    }

    // This name is passed to the error log when a SQLException is caught during submission.
    @Override
    public String getServletInfo() {
        return "RawM_StockBinEdit";
    }

    /** Escapes a value for use inside a quoted SQL string literal. */
    private static String escapeSql(String value) {
        // Backslashes and single quotes are doubled so the value stays inside its quoted literal,
        // and null is returned unchanged. Example: a\b'c becomes a\\b''c.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
