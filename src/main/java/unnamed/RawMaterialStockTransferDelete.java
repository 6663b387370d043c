/*
 * Serves a two-step reversal of a raw-material stock transfer. With any rpMode outside 1 to 5, it
 * looks up one transfer by the ID parameter, shows its details and renders a form that posts back
 * with rpMode 4, the same ID and revert=1. With rpMode 4 or 5 and revert checked, it re-reads the
 * transfer and locks the destination stock row. It then moves the quantity back from destination
 * to source stock, deletes the transfer row, and logs and notifies. Both steps build the lookup
 * with the same filter, so a transfer must still pass the Editable and location entries when it is
 * deleted, not only when the form was shown.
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
 * Mapped to both the plain path and the .jsp path, so either URL reaches the same renderPage.
 */
@WebServlet(name = "RawM_StockTransferDel",
        urlPatterns = {"/RawM_StockTransferDel", "/RawM_StockTransferDel.jsp"})
public class RawMaterialStockTransferDelete extends ApplicationServlet {

    /**
     * Renders the content for stock Transfer Delete
     *
     * @param request
     * @param response
     * @param dbc Database connection
     * @param userSession
     */
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection dbc, UserSession userSession) {

        // Access is checked twice before any parameter is read: first the general check with the
        // response, then a check against the code "132".
        ApplicationHelper.checkAccess(request, response, userSession, dbc);
        ApplicationHelper.checkAccess(request, userSession, dbc, "132", true);

        String scriptName = ApplicationHelper.getScriptName(request);
        String plainTextTarget = "";

        StringBuilder pageContent = new StringBuilder();
        // rpMode selects the step: 1 to 3 add nothing, so only the page frame with empty content
        // is rendered; 4 and 5 perform the deletion; any other value shows the confirmation.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // The deletion runs only when revert is checked; rpMode 4 without revert ends
                    // the branch and the page renders with empty content.
                    boolean revert = ApplicationHelper.isChecked(ApplicationHelper.getRequestParam(request, "revert"));
                    if (revert) {
                        // loadSettings here is paired with saveSettings after the updates, and the
                        // lookup below reads the StockIntakeEditLimit setting from the session.
                        ApplicationHelper.loadSettings(request, dbc, userSession);

                        String transferUid = ApplicationHelper.getStringParam(request, "ID");
                        if (ApplicationHelper.isBlank(transferUid)) {
                            throw new ValidationException("Stock-Transfer Record Not Found");
                        }
                        // Editable is set to "1" and the edit-limit setting is passed to the query
                        // builder; a transfer that fails this lookup is reported as not found or
                        // no longer reversable.
                        Map<String, String> filterData = new HashMap<>();
                        filterData.put("TransferID", transferUid);

                        filterData.put("Editable", "1");
                        // Every user except user ID 1 is further limited to transfers whose source
                        // location is their own location ID.
                        if (userSession.getUserId() != 1) {
                            filterData.put("SourceLocationID", "" + userSession.getLocationId());
                        }

                        // Only the first row is read, and an empty ID column is treated as no
                        // match.
                        QueryResult rsTransfer = dbc.executeQuery("SELECT " + SqlBuilder.rawMaterialTransferQuery(userSession.getSetting("StockIntakeEditLimit"), filterData));
                        rsTransfer.next();
                        if (ApplicationHelper.isBlank(rsTransfer.getString("ID"))) {
                            throw new ValidationException("The Specified Stock-Transfer Record Not Found or its no longer reversable");
                        }
                        // use the ID as stored in the database for the statements below
                        transferUid = rsTransfer.getString("ID");
                        // Qty, DSID and SSID are the transferred amount and the destination and
                        // source stock record IDs that the updates below adjust.
                        double qty = rsTransfer.getDouble("Qty");
                        int destinationStockUID = rsTransfer.getInt("DSID");
                        int sourceStockUID = rsTransfer.getInt("SSID");

                        // The transaction starts after all lookups, so the row lock from the
                        // following for update select covers the destination row through both
                        // updates and the delete.
                        dbc.beginTransaction();
                        // The destination row is checked because the reversal takes stock out of
                        // it. With 10 units and a transfer of 4, 10 - 4 = 6 passes, while 3 units
                        // give -1 and the deletion is rejected.
                        QueryResult rsSourceStock = dbc.executeQuery("select `UnitsInStock` from `stocks_rawm` where `ID`=" + destinationStockUID + " for update");
                        rsSourceStock.next();
                        double unitsInStock = rsSourceStock.getDouble("UnitsInStock");
                        if ((unitsInStock - qty) < 0) {
                            throw new ValidationException("Some part of the Material in the destination stock/"
                                    + userSession.getWarehouseLabel() + " has been either sold or transfered and thus stock-transfer cannot be deleted");
                        }
                        // The stock result is released once its one value has been read.
                        rsSourceStock.dispose();
                        rsSourceStock = null;
                        // Both stock rows get DateOfChange set to the date part of the transfer's
                        // DateTime, not the current date.
                        dbc.executeUpdate("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-" + qty + "" + ",`DateOfChange`=date('"
                                + rsTransfer.getString("DateTime") + "')"
                                + " WHERE `ID` =" + destinationStockUID + " ");

                        // Adding the same qty to the source row mirrors the subtraction above, so
                        // the total across the two rows is unchanged.
                        dbc.executeUpdate("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+" + qty + " "
                                + ",`DateOfChange`=date('"
                                + rsTransfer.getString("DateTime") + "')"
                                + " WHERE `ID` =" + sourceStockUID + " ");

                        // The transfer row is deleted by the ID re-read from the database, not the
                        // raw request value.
                        dbc.executeUpdate("delete from  `stocktransfer_rawm` where `ID`=" + transferUid);
                        ApplicationHelper.saveSettings(request, dbc, userSession);
                        // Statement failures are detected here through dbc.isSuccessful rather
                        // than per statement; the ValidationException is caught below and shown as
                        // the session error, so no log or notification is written.
                        if (!dbc.isSuccessful()) {
                            throw new ValidationException(dbc.getErrorMessage());
                        }

                        // The activity text is assembled from translated words, the quantity, the
                        // material name and both stock record IDs; the same text goes to
                        // logActivity and to notifyUsers with the code 29.
                        String logMsg = ApplicationHelper.translate(userSession, "Deleted") + " "
                                + ApplicationHelper.translate(userSession, "Stock") + "-"
                                + ApplicationHelper.translate(userSession, "Transfer") + " " + ApplicationHelper.translate(userSession, "Record")
                                + " ID:" + transferUid + " Qty: " + qty + " " + ApplicationHelper.translate(userSession, userSession.getRawMaterialLabel())
                                + ": " + rsTransfer.getString("RawMaterial") + " " + ApplicationHelper.translate(userSession, "of")
                                + " " + ApplicationHelper.translate(userSession, "Source") + " "
                                + ApplicationHelper.translate(userSession, "Stock") + "-" + ApplicationHelper.translate(userSession, "Record") + ": "
                                + sourceStockUID + " " + ApplicationHelper.translate(userSession, "and") + " "
                                + ApplicationHelper.translate(userSession, "Destination") + " "
                                + ApplicationHelper.translate(userSession, "Stock") + "-" + ApplicationHelper.translate(userSession, "Record") + ": "
                                + destinationStockUID + "";
                        ApplicationHelper.logActivity(request, userSession, dbc, logMsg);
                        ApplicationHelper.notifyUsers(userSession, dbc, 29, logMsg);
                        // logMessage receives an untranslated English version of the same facts.
                        userSession.logMessage("Deleted: Stock-Transfer Record ID:" + transferUid + " "
                                + userSession.getRawMaterialLabel() + ":" + rsTransfer.getString("RawMaterial")
                                + " of  Source Stock-Record: " + sourceStockUID + " and Destination Stock-Record: " + destinationStockUID + "");

                    }
                } catch (SQLException e) {
                    // SQL errors go to logSqlError with this servlet's name from getServletInfo;
                    // every other exception, including the ValidationExceptions above, becomes the
                    // session error message and the page still renders.
                    ApplicationHelper.logSqlError(dbc.getConnection(), e, userSession, getServletInfo());
                } catch (Exception e) {
                    userSession.setErrorMessage(e.getMessage());
                }
                break;
            default:
                // The confirmation step reads ID as an optional parameter; a blank value throws
                // here outside any try block, so the ValidationException leaves renderPage instead
                // of becoming a session error message.
                String transferUid = ApplicationHelper.getOptionalParam(request, "ID");

                if (ApplicationHelper.isBlank(transferUid)) {
                    throw new ValidationException("Stock-Transfer Record Not Found");
                }
                // Same filter as the delete step, so the form is only offered for a transfer that
                // the delete step would also find.
                Map<String, String> filterData = new HashMap<>();
                filterData.put("TransferID", transferUid);

                filterData.put("Editable", "1");
                if (userSession.getUserId() != 1) {
                    filterData.put("SourceLocationID", "" + userSession.getLocationId());
                }
                QueryResult rsTransfer = dbc.executeQuery("SELECT " + SqlBuilder.rawMaterialTransferQuery(userSession.getSetting("StockIntakeEditLimit"), filterData));
                rsTransfer.next();
                if (ApplicationHelper.isBlank(rsTransfer.getString("ID"))) {
                    throw new ValidationException("The Specified Stock-Transfer Not Found  or its no longer reversable");
                }
                // A UnitConverter built with 1 is passed to formatQuantityWithUnits together with
                // the Measure and MeasureC columns to produce the displayed quantity text.
                UnitConverter measurer = new UnitConverter(1);
                String qtyDisplay = ApplicationHelper.formatQuantityWithUnits(rsTransfer.getDouble("Qty"), rsTransfer.getString("Measure"),
                        rsTransfer.getString("MeasureC"), measurer);
                // Material, warehouse, office and user-name text goes through escapeHtml; IDs,
                // dates and the formatted quantity are inserted as returned. Office rows appear
                // only when the session's location mode is 1.
                ApplicationHelper.appendHtml(pageContent, " \n<table class=\"table table-condensed table-striped\" >"
                        + // Stock Transfer ID
                        "<tr><td>" + ApplicationHelper.label(userSession, "Stock Transfer ID")
                        + ": </td><td><span >" + rsTransfer.getString("ID") + "</span> </td></tr>"
                        + // Raw Material Name
                        "<tr><td>" + userSession.getRawMaterialLabel() + ":</td><td><span >" + escapeHtml(rsTransfer.getString("RawMaterial")) + "</span></td></tr>"
                        + // Quantity
                        "<tr><td>" + ApplicationHelper.label(userSession, "Quantity:  ")
                        + "</td><td><span >" + qtyDisplay + "</span></td></tr>"
                        + // Date/Time
                        "<tr><td>" + ApplicationHelper.label(userSession, "Date/Time")
                        + ": </td><td><span >" + rsTransfer.getString("DateTime") + " " + rsTransfer.getString("DateTime_") + "</span></td></tr>"
                        + // empty line
                        "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"
                        + // Source Stock ID
                        "<tr><td>" + ApplicationHelper.label(userSession, "Source Stock ID") + ": </td><td><span >  " + rsTransfer.getString("SSID") + "</span></td></tr>"
                        + // Source warehouse
                        "<tr><td>" + ApplicationHelper.label(userSession, "Source") + " " + userSession.getWarehouseLabel() + ":</td><td><span >" + escapeHtml(rsTransfer.getString("SourceWareHouse")) + "</span></td></tr>"
                        // Source Office Location
                        + (userSession.getLocationMode() == 1 ? "<tr><td>" + ApplicationHelper.label(userSession, "Source") + " " + userSession.getOfficeLabel() + ":</td><td><span >" + escapeHtml(rsTransfer.getString("SourceOfficeLocation")) + "</span></td></tr>"
                        : "") // end Source Office Location
                        + // empty line
                        "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"
                        + // Destination Stock ID
                        "<tr><td>" + ApplicationHelper.label(userSession, "Destination Stock ID") + ": </td><td><span >  " + rsTransfer.getString("DSID") + "</span></td></tr>"
                        + // Destination warehouse
                        "<tr><td>" + ApplicationHelper.label(userSession, "Destination") + " " + userSession.getWarehouseLabel() + ":</td><td><span >" + escapeHtml(rsTransfer.getString("DestWareHouse")) + "</span></td></tr>"
                        // Destination Office Location
                        + (userSession.getLocationMode() == 1 ? "<tr><td>" + ApplicationHelper.label(userSession, "Destination") + " " + userSession.getOfficeLabel() + ":</td><td><span >" + escapeHtml(rsTransfer.getString("DestOfficeLocation")) + "</span></td></tr>"
                        : "") // end Destination  Office Location
                        + // empty line
                        "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"
                        + // Transfered By
                        "<tr><td>" + ApplicationHelper.label(userSession, "Transfered By")
                        + ": </td><td><span >" + rsTransfer.getString("UserID")
                        + " : " + escapeHtml(userSession.getUserName(rsTransfer.getInt("UserID"))) + "</span></td></tr>"
                        + "</table> \n");
                // The form carries rpMode="4" as an attribute, plus the field from
                // appendRpModeField, the transfer ID and revert=1, which together route the post
                // into the deletion branch.
                ApplicationHelper.appendHtml(pageContent, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                ApplicationHelper.appendRpModeField(pageContent, scriptName, userSession);
                ApplicationHelper.appendHtml(pageContent, "<input type=\"hidden\" name=\"ID\" value=\"" + rsTransfer.getString("ID") + "\"  /> "
                        + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    />"
                        + "</form>");
                break;
        } // switch
        // Every branch reaches this call, so the page frame is rendered even when content is empty
        // or an error message was set.
        ApplicationHelper.renderPage(request, response, dbc, userSession, ApplicationHelper.label(userSession, "Delete  Stock-Transfer Record"),
                pageContent, rpMode);
    }

    // Escapes the five HTML-special characters, ampersand first so the entities added afterwards
    // are not escaped again; for example a<b&c becomes a&lt;b&amp;c. String.valueOf turns null
    // into the text "null".
    private static String escapeHtml(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String getServletInfo() {
        // The same name is passed to logSqlError when a SQL error is caught.
        return "RawM_StockTransferDel";
    }

}
