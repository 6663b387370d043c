/*
 * Moves a quantity of one raw-material stock record into another warehouse and records the
 * transfer. Modes 4 and 5 process a submission; any mode other than 1 to 5 draws the form, which
 * posts with rpMode 4. Processing validates the inputs, loads the source record and the
 * destination warehouse, then in one transaction locks the source row and checks its quantity
 * again. It then either adds to the destination's stock row for the same material or inserts a new
 * row copied from the source, reduces the source, and writes a stocktransfer_rawm row. After the
 * commit it logs the transfer, records an event and shows a success message with the processing
 * report.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Raw material stock transfer servlet
 *
 */
@WebServlet(
name = "RawM_StockTransfer",
urlPatterns = {"/RawM_StockTransfer", "/RawM_StockTransfer.jsp"})
public class RawMaterialStockTransferServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        ApplicationHelper.initRequest(request, response, session, db);
        // Permission 132 is required for both the form and the processing branch.
        ApplicationHelper.checkPermission(request, session, db, "132", true);
        final String scriptName = ApplicationHelper.getScriptName(request);
        String sql = "";
        StringBuilder stringBuilder = new StringBuilder();
        String stockID;
        String dateTransfered;
        double transferQty, currentStockUnits;
        String warehouseID, warehouseName;
        String warehouseLocation;
        int rpMode = ApplicationHelper.readIntParameter(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // The processing report is filled only after a successful commit, and
                // appendMessages shows it together with the session messages.
                StringBuilder processingReport = new StringBuilder(); 
                try {
                    //- process stock transfer
                    ApplicationHelper.validateSubmission(request, db, session);
                    dateTransfered = ApplicationHelper.getDateParameter(request, session, "DateTransfered");
                    // Both ids are reduced to digits because they are concatenated into SQL text
                    // below.
                    stockID = digitsOnly(ApplicationHelper.getStringParameter(request, "SUID"));
                    warehouseID = digitsOnly(ApplicationHelper.getStringParameter(request, "WareHouseID"));
                    transferQty = ApplicationHelper.getDoubleParameter(request, "Qty");
                    if (ApplicationHelper.isEmpty(dateTransfered)) {
                        throw new ValidationException("Date Transfered not provided");
                    }
                    if (ApplicationHelper.isEmpty(stockID)) {
                        throw new ValidationException("" + session.getRawMaterialLabel() + " Stock Record Not Found");
                    }
                    if (ApplicationHelper.isEmpty(warehouseID)) {
                        throw new ValidationException("Destination " + session.getWarehouseLabel() + " ID not provided");
                    }
                    // Zero and negative quantities are rejected alike.
                    if (transferQty <= 0) {
                        throw new ValidationException("Quantity to be transfered not provided");
                    }
                    Map conds = new HashMap();
                    conds.put("StockID", stockID);
                    // Users without permission 130 may transfer only from stock records in their
                    // own location.
                    if (!session.hasPermission(130)) {
                        //- this tranfer initiation can only be done in staff's location
                        conds.put("LocationID", "" + session.getLocationId());
                    }
                    sql = "SELECT " + SqlBuilder.rawMaterialStockRecordQuery(conds);
                    QueryResult stockRecords = db.executeQuery(sql);
                    stockRecords.next();
                    // An empty ID on the current row is taken to mean that the record was not
                    // found.
                    if (ApplicationHelper.isEmpty(stockRecords.getString("ID"))) {
                        throw new ValidationException("The Specified " + session.getRawMaterialLabel() + " Stock Record Not Found");
                    }
                    // This first check runs before any lock is taken. With 10 units, a transfer of
                    // 4 leaves 6 and passes, while a transfer of 12 gives -2 and is rejected.
                    currentStockUnits = stockRecords.getDoubleValue("UnitsInStock") - transferQty;
                    if (currentStockUnits < 0) {
                        throw new ValidationException("The Specified " + session.getRawMaterialLabel() + " Stock does not have up to the specified"
                                + " Quantity:" + transferQty + " for transfer. It has: " + stockRecords.getString("UnitsInStock") + " Units");
                    }
                    currentStockUnits = stockRecords.getDoubleValue("UnitsInStock") - transferQty;
                    // The re-order event uses the remaining units before the transaction begins.
                    // With 6 units left and a re-order level of 8, event 42 is recorded.
                    if (currentStockUnits < (stockRecords.getInt("ReOderLevel"))) {
                        ApplicationHelper.recordEvent(session, db, 42, "Units in stock:" + currentStockUnits
                                + " of Material-Stock-ID:" + stockRecords.getInt("ID") + " " + session.getRawMaterialLabel() + ": " + stockRecords.getString("RawMaterial")
                                + " in " + session.getWarehouseLabel() + ": " + stockRecords.getString("WareHouse") + "  is now below re-order level:" + stockRecords.getInt("ReOderLevel"));
                    }
                    // Users without permission 100 may send stock only to a warehouse in their own
                    // location.
                    if (!session.hasPermission(100)) {
                        sql = "select `LocationID` from `warehouses` where `ID`='" + warehouseID + "'";
                        QueryResult destinationLocation = db.executeQuery(sql);
                        destinationLocation.next();
                        if (destinationLocation.getInt("LocationID") != session.getLocationId()) {
                            throw new ValidationException("Selected Destination " + session.getWarehouseLabel() + " is not in your " + session.getLocationLabel());
                        }
                    }
                    Map conds2 = new HashMap();
                    conds2.put("WareHouseID", warehouseID);
                    sql = "select " + SqlBuilder.rawMaterialTransferWarehouseQuery(conds2);
                    // This lookup supplies the destination name and location, which are used only
                    // in the messages.
                    QueryResult warehouseRecords = db.executeQuery(sql);
                    if (!warehouseRecords.next()) {
                        throw new ValidationException("Destination " + session.getWarehouseLabel() + " Not Found");
                    }
                    warehouseName = warehouseRecords.getString("Name");
                    warehouseLocation = warehouseRecords.getString("OfficeLocation");
                    // The source warehouse id from the record is compared with the digits-only
                    // destination id, and a transfer to the same warehouse is refused.
                    if (ApplicationHelper.isSame(stockRecords.getString("WID"), warehouseID)) {
                        throw new ValidationException("Source  " + session.getWarehouseLabel() + ": " + stockRecords.getString("WareHouse")
                                + " is the same with destination " + session.getWarehouseLabel() + ":" + warehouseName);
                    }
                    db.beginTransaction();
                    // FOR UPDATE holds the source row until the commit or rollback, so a
                    // concurrent transfer of the same row waits. The quantity is then checked
                    // again on the locked value, since the earlier check read it without a lock.
                    sql = "select `UnitsInStock` from `stocks_rawm` where `ID`=" + stockID + " FOR UPDATE";
                    QueryResult lockedSource = db.executeQuery(sql);
                    lockedSource.next();
                    double lockedUnits = lockedSource.getDoubleValue("UnitsInStock");
                    lockedSource.release();
                    if (lockedUnits < transferQty) {
                        throw new ValidationException("The Specified " + session.getRawMaterialLabel() + " Stock does not have up to the specified"
                                + " Quantity:" + transferQty + " for transfer. It has: " + lockedUnits + " Units");
                    }
                    // dsID stays 0 until an existing destination row is found. The catch below
                    // relies on this to tell a missing row from a failed UPDATE.
                    int dsID = 0;
                    // The destination row is matched by the same material id (RID) and the
                    // destination warehouse id (WID).
                    sql = "select `ID`,`Currency` from `stocks_rawm` where `RID`=" + stockRecords.getString("RID") + " and `WID`=" + warehouseID + "";
                    QueryResult destinationStock = db.executeQuery(sql);
                    // A missing destination row, signalled by the empty-message ValidationException,
                    // leads to inserting a new destination row instead; a failed UPDATE of an
                    // existing row is rethrown.
                    try {
                        destinationStock.next();
                        if (ApplicationHelper.isEmpty(destinationStock.getString("ID"))) {
                            throw new ValidationException("");
                        }
                        //- existing stock for the destination warehouse has been found
                        dsID = destinationStock.getInt("ID");
                        // The increment is done in SQL relative to the stored value instead of
                        // writing back a value computed in Java.
                        sql = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+" + transferQty + "";
                        sql += " WHERE `ID` =" + dsID + " ";
                        db.executeUpdate(sql);
                    } catch (Exception e) {
                        if (dsID != 0) {
                            throw e;
                        }
                        //- add new stock record
                        sql = "INSERT INTO `stocks_rawm` ( "
                                + "`ID` , `RID` , `WID` , `UnitsInStock` , `UnitCostPrice` ,"
                                + " `Currency` , `ToGCRate` , "
                                + "`LastSID` , `LastStockDate` , `SupplierID` ) VALUES "
                                + "( NULL , '" + stockRecords.getString("RID") + "', "
                                + "'" + warehouseID + "', "
                                + "" + transferQty + ", "
                                + "" + stockRecords.getDoubleValue("UnitCostPrice") + ", "
                                + "'" + stockRecords.getInt("Currency") + "', "
                                + "" + stockRecords.getDoubleValue("ToGCRate") + ", "
                                + "NULL, "
                                + "'" + stockRecords.getString("LastStockDate") + "', "
                                + "'" + stockRecords.getString("SupplierID") + "'"
                                + " )";

                        db.executeUpdate(sql);
                        // The generated ID becomes the destination id used in the transfer row and
                        // in the messages.
                        dsID = db.getLastInsertId();
                    }
                    //- update quantity in source
                    sql = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-" + transferQty + " "
                            + " WHERE `ID` =" + stockID + " ";
                    // The source is decremented by the same quantity. The shortfall is checked
                    // again under a row lock after the transaction began.
                    db.executeUpdate(sql);
                    //- add transfer record
                    sql = "INSERT INTO `stocktransfer_rawm` "
                            + "(`ID` ,`SSID` ,`DSID` ,`Qty` ,`DateTransfered`,`DateTime` ,`DateTime_` ,`UserID`)"
                            + "VALUES (seq_next_val('stocktransfer_rawm') , '" + stockID + "', '" + dsID + "', '" + transferQty + "'"
                            + ",'" + escapeSql(dateTransfered) + "', UTC_TIMESTAMP() ,UTC_TIMESTAMP() , '" + session.getUserId() + "'   )   ";
                    // The transfer row links the source (SSID) and destination (DSID) stock ids
                    // and stores the quantity, the escaped date, two UTC timestamps and the acting
                    // user. Its id comes from seq_next_val('stocktransfer_rawm').
                    db.executeUpdate(sql);

                    // finishStockUpdate runs inside the transaction, before the commit.
                    ApplicationHelper.finishStockUpdate(request, db, session);
                    // A failed commit becomes a ValidationException with the database error, which
                    // the generic catch shows and then rolls back.
                    if (!db.commitTransaction()) {
                        throw new ValidationException(db.getLastError());
                    }
                    // One translated message built after the commit serves both the activity log
                    // and event 29.
                    String logMSg = ApplicationHelper.translate(session, "Transfered") + ": " + transferQty
                            + " " + ApplicationHelper.translate(session, "Units") + " "
                            + ApplicationHelper.translate(session, "of") + " :" + stockRecords.getString("RawMaterial") + " " + ApplicationHelper.translate(session, "from")
                            + " " + ApplicationHelper.translate(session, session.getRawMaterialLabel()) + " " + ApplicationHelper.translate(session, "Stock") + " " + ApplicationHelper.translate(session, "Record") + ":" + stockID
                            + " " + ApplicationHelper.translate(session, "in") + " "
                            + ApplicationHelper.translate(session, session.getWarehouseLabel()) + ":" + " " + stockRecords.getString("WareHouse")
                            + " " + ApplicationHelper.translate(session, "of") + " "
                            + ApplicationHelper.translate(session, session.getLocationLabel()) + ":" + stockRecords.getString("OfficeLocation")
                            + " " + ApplicationHelper.translate(session, "to") + " "
                            + ApplicationHelper.translate(session, session.getRawMaterialLabel()) + " " + ApplicationHelper.translate(session, "Stock") + " " + ApplicationHelper.translate(session, "Record") + ":" + " " + dsID
                            + " "
                            + ApplicationHelper.translate(session, "in") + " "
                            + ApplicationHelper.translate(session, session.getWarehouseLabel()) + " :"
                            + warehouseID
                            + " " + warehouseName
                            + " " + ApplicationHelper.translate(session, "of") + " "
                            + ApplicationHelper.translate(session, session.getLocationLabel()) + " " + warehouseLocation;

                    ApplicationHelper.logActivity(request, session, db, logMSg);
                    
                    ApplicationHelper.recordEvent(session, db, 29, logMSg);
                    // The success message contains br tags, so it is meant to be rendered as HTML.
                    session.addSuccessMessage("Transfered: " + transferQty + " Units of :" + stockRecords.getString("RawMaterial") + "<br/>"
                            + "From " + session.getRawMaterialLabel() + " Stock Record:" + stockID
                            + " in  " + session.getWarehouseLabel() + ": " + stockRecords.getString("WareHouse")
                            + " of  " + session.getLocationLabel() + ":" + stockRecords.getString("OfficeLocation")
                            + "<br/>"
                            + "To " + session.getRawMaterialLabel() + " Stock Record: " + dsID
                            + " in  " + session.getWarehouseLabel() + " ID:" + warehouseID + " "
                            + warehouseName + "<br/> of  "
                            + session.getLocationLabel() + " " + warehouseLocation + " successfully");

                    stockRecords.release();
                    // The report is appended only when every step above succeeded.
                    ApplicationHelper.appendProcessingReport(db,session,request,processingReport);
                } catch (SQLException e) {
                    ApplicationHelper.logSqlError(db.getConnectionInfo(), e, session, getServletInfo());
                    db.rollback();
                } catch (Exception e) {
                    session.addErrorMessage(e.getMessage());
                    ApplicationHelper.logStatement(session, sql);
                    db.rollback();
                }
                ApplicationHelper.appendMessages(stringBuilder, session, processingReport.toString());
                break;
            default: //- first display the transfer form to the user
                // The record id is taken from the ID query parameter first, then from the SUID
                // form field.
                String strID = ApplicationHelper.getQueryParameter(request, "ID");
                if (ApplicationHelper.isEmpty(strID)) {
                    strID = ApplicationHelper.getStringParameter(request, "SUID");
                }
                Map conds = new HashMap();
                // Unlike the price form, this form always sets the StockID condition, using the
                // digits-only id.
                conds.put("StockID", digitsOnly(strID));
                if (!session.hasPermission(130)) {
                    //- this tranfer initiation can only be done in staff's location
                    conds.put("LocationID", "" + session.getLocationId());
                }
                QueryResult stockRecords = db.executeQuery("SELECT " + SqlBuilder.rawMaterialStockRecordQuery(conds));
                stockRecords.next();
                // The cost-price row is added to the table only for holders of permission 243.
                int costPrice = 0;
                //- show the cost price only if permitted
                if (session.hasPermission(243)) {
                    costPrice = 1;
                }
                // The form carries rpMode 4, which the processing branch accepts together with 5.
                ApplicationHelper.openForm(stringBuilder, session, scriptName, new String[]{"rpMode", "4"});
                // Units in stock are shown with two decimals, and the cost-price row appears only
                // when costPrice is 1.
                ApplicationHelper.appendHtml(stringBuilder, "<table class=\"table table-condensed table-striped\"><tbody>"
                        + "<tr><td>" + session.getSupplierLabel() + "</td><td>" + stockRecords.getString("Supplier") + "</td></tr>"
                        + "<tr><td>" + session.getRawMaterialLabel() + "</td><td>" + stockRecords.getString("RawMaterial") + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, "Units In Stock") + "</td><td>"
                        + ApplicationHelper.formatNumber(stockRecords.getDoubleValue("UnitsInStock"), 2)
                        + "</td></tr>"
                        + (costPrice == 1
                        ? "<tr><td>" + ApplicationHelper.translateLabel(session, "Unit Cost Price") + "</td><td>" + session.getCurrencySymbol(stockRecords.getInt("Currency")) + " "
                        + ApplicationHelper.formatNumber(stockRecords.getDoubleValue("UnitCostPrice"), 2) + "</td></tr>" : "")
                        + "<tr><td>" + session.getWarehouseLabel() + "</td><td>" + stockRecords.getString("WareHouse") + "</td></tr>"
                        + "<tr><td>" + session.getLocationLabel() + "</td><td>" + stockRecords.getString("OfficeLocation") + "</td></tr>"
                        + "</tbody></table>");
                        ApplicationHelper.appendHtml(stringBuilder, "<hr class=\"clear\" width=\"100%\" />");
                        // The SUID field is what processing reads as the source stock ID.
                        ApplicationHelper.addReadOnlyField(
                        stringBuilder,
                        session,
                        "SUID",
                        stockRecords.getString("ID"),
                        "" + session.getRawMaterialLabel() + " Stock ID", scriptName + "_ID");
                
                // The transfer date starts empty, and the field is marked required.
                ApplicationHelper.addDateField(stringBuilder, session, "DateTransfered", "", "",
                        ApplicationHelper.translateLabel(session, "Date Transferred"), true);
                // The warehouse picker supplies WareHouseID, the destination that processing
                // reduces to digits.
                ApplicationHelper.addPicker(stringBuilder, session, "warehousepicker", "WareHouseID", "Destination " + session.getWarehouseLabel());
                ApplicationHelper.addInputField(stringBuilder, session, "Qty", "" , ApplicationHelper.translateLabel(session,"Quantity"), true);
               
                ApplicationHelper.closeForm(stringBuilder, session, scriptName);
                stockRecords.release();
                break;
        }

        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translateLabel(session, session.getWarehouseLabel() + " "
                + session.getRawMaterialLabel()+" Stock Transfer"), stringBuilder, rpMode);
    }

    /**
     * Keeps only the digits of an id that is put into SQL text.
     */
    private static String digitsOnly(String value) {
        // Every non-digit character is removed, so "7-12" becomes "712", and a value with no
        // digits becomes an empty string; null is returned unchanged.
        return value == null ? null : value.replaceAll("[^0-9]", "");
    }

    /**
     * Escapes backslashes and single quotes of a value placed inside a quoted SQL literal.
     */
    private static String escapeSql(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again: O'Brien becomes O\'Brien, and a\b becomes a\\b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String getServletInfo() {
        // The same name is passed to logSqlError when an SQL error is logged.
        return "RawM_StockTransfer";
    }
}
