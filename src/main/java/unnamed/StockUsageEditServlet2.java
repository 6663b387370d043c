/*
 * Shows one stock-usage record as an edit form and saves changes to it. The default mode finds the
 * record by request ID, limited to the user's location and to editable rows, then renders
 * read-only details plus input fields that post back with rpMode 5. Modes 4 and 5 read the same
 * record again with the same filter and, after beginTransaction, update the batch row's date and
 * reference and the usage row's quantity. They then record a stock journal entry and move
 * stocks.UnitsInStock by the difference between the new and old quantity. Any failure becomes a
 * session error, and every mode ends in ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockUsageEdit", urlPatterns = {"/StockUsageEdit", "/StockUsageEdit.jsp"})
public class StockUsageEditServlet2 extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // get request vars
        ApplicationHelper.checkAccess(request, response, session, db);
        // Page privilege "250" is checked before any mode runs, so view and save share one gate.
        ApplicationHelper.checkPagePrivilege(request, session, db, "250", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String message = "";
        StringBuilder ob = new StringBuilder();
        // An absent or unrecognised rpMode falls to the default branch, which builds the form.
        int mode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (mode) {
            default: {
                String SUID="";
                // The record key comes from the ID parameter first; if that is blank, the SUID
                // parameter (the form's own field name) is used instead.
                SUID = ApplicationHelper.getStringParam(request, "ID");
                if (ApplicationHelper.isBlank(SUID)) {
                    SUID=ApplicationHelper.getParamValue(request, "SUID");
                }
                
                // The filter limits the lookup to the given usage ID, the session's location and
                // rows flagged editable; modes 4 and 5 build the same filter so a save only
                // reaches a record this form could show.
                Map<String, String> filter = new HashMap<>();
                filter.put("StockUsageID", SUID);
                filter.put("LocationID", session.getLocationId() +"");
                filter.put("Editable", "1");
                // The StockIntakeEditLimit setting is handed to the query builder as its
                // limit-time input, next to the Editable flag.
                String storedLmitTimeField = session.getSetting("StockIntakeEditLimit");
                QueryResult rs = db.query("SELECT " + SqlBuilder.stockUsageQuery(storedLmitTimeField,filter));
                // With no matching row the form is not built; the session error is set and the
                // page renders with an empty body.
                if (!rs.next()) {
                    session.setError(ApplicationHelper.translate(session, "Record") + "  " + ApplicationHelper.translate(session, "not found") );
                    rs.closeQuery();
                    break;
                }
                // The hidden rpMode=5 makes the form's submit land in the update branch.
                ApplicationHelper.appendFormStart(ob, session, scriptName, new String[]{"rpMode", "5"});
                String preHTMLBlock ="<table class=\"table table-condensed table-striped\">"
                        + "<tbody>"
                        + "<tr>"
                        + "<td>"+ApplicationHelper.translate(session, "Stock ID")+"</td>"
                        + "<td>"+rs.getString("StockID")+"</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+session.getProductLabel()+" ID"+"</td>"
                        + "<td>"+rs.getString("ProductID")+"</td>"
                        + "</tr>"
                                + "<tr>"
                        + "<td>"+session.getProductLabel()+"</td>"
                        + "<td>"+ApplicationHelper.escapeHtml(rs.getString("Note"))+"</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+session.getWarehouseLabel()+"</td>"
                        + "<td>"+ApplicationHelper.escapeHtml(rs.getString("WareHouse"))+"</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>"+session.getOfficeLabel()+"</td>"
                        + "<td>"+ApplicationHelper.escapeHtml(rs.getString("OfficeLocation"))+"</td>"
                        + "</tr>"
                        + "</tbody>"
                        + "</table>";
                ApplicationHelper.appendHtml(ob, preHTMLBlock);
                ApplicationHelper.appendHtml(ob, "<div class=\"callout callout-info \">"
                        + "If you registered  a wrong Stock Usage, then you may have to delete the Stock Usage entry it self"
                        + "<br/>If you registered the Stock Usage from a  wrong "+session.getWarehouseLabel()+", then you may have to delete the "+"Stock"+" Usage entry it self"
                        + "</div>");
                ApplicationHelper.appendInputField(ob, session, "SUID", rs.getString("ID"), "Stock Usage-ID", scriptName+"_ID");
                ApplicationHelper.appendInputField(ob, session, "BatchID", rs.getString("BatchID"), "Batch ID", scriptName+"BatchID");
                ApplicationHelper.appendTextField(ob, session, "BatchRefNo", rs.getString("BatchRefNo"), ApplicationHelper.translate(session, "Batch/Ref-No"));
                // The date and time come from two columns, DateTime and DateTime_, joined with a
                // space and then formatted in the session's time zone.
                ApplicationHelper.appendDateField(ob, session, "DateTime", ApplicationHelper.formatDateTime(session.timeZone, rs.getString("DateTime") + " " + rs.getString("DateTime_")), "Date/Time Used", true);
                // The stored quantity is shown rounded to two decimals.
                ApplicationHelper.appendNumberField(ob, session, "Qty", ApplicationHelper.formatNumber(rs.getDoubleValue("Qty"), 2), ApplicationHelper.translate(session, "Quantity Used"), true);
                ApplicationHelper.appendSubmitButtons(ob, session, scriptName);
                rs.closeQuery();
                break;
            }
            // Modes 1 to 3 produce no output for this page.
            case 1:
            case 2:
            case 3: {
                //nothing here
                break;
            }
            case 4:
            case 5: {
                try {
                    
                    // prepareRequest runs before any parameter is read for the save.
                    ApplicationHelper.prepareRequest(request, db, session);
                    String storeRefNo = ApplicationHelper.getParamValue(request, "BatchRefNo");
                    String SUID = ApplicationHelper.getParamValue(request, "SUID");
                    String DateTimeUsed = ApplicationHelper.getDateIfPresent(request, session, "DateTime");
                    double qtyUsed = ApplicationHelper.getDoubleParam(request, "Qty");
                    // Only an exact zero quantity is rejected here.
                    if (qtyUsed == 0) {
                        throw new ValidationException("Qty Used  not provided");
                    }
                    Map<String, String> filter = new HashMap<>();
                    filter.put("StockUsageID", SUID);
                    filter.put("LocationID", session.getLocationId() +"");
                    filter.put("Editable", "1");
                    String storedLmitTimeField = session.getSetting("StockIntakeEditLimit");
                    QueryResult Usagerecord = db.query("SELECT " + SqlBuilder.stockUsageQuery(storedLmitTimeField,filter));
                    // If no row comes back, reading ID either throws or yields blank; both paths
                    // end in the catch below, which replaces the error with a not-found message
                    // that names the usage ID and office label.
                    try {
                        Usagerecord.next();
                        // make sure the usage record was found
                        if (ApplicationHelper.isBlank(Usagerecord.getString("ID"))) {
                            throw new ValidationException("");
                        }
                    } catch (Exception ex) {
                        throw new ValidationException(""+ApplicationHelper.translate(session, "Stock") + " Usage record:" + SUID+" not found in your "+session.getOfficeLabel()+"");
                    }
                    // The transaction starts only after validation, so a missing record or zero
                    // quantity leaves the database untouched.
                    db.beginTransaction();
                    // sqlText escapes the date and reference; sqlId turns the batch ID into a
                    // plain long, so a non-numeric value throws and ends as a session error.
                    String sql1Batch = "UPDATE `stock_used_b` "
                            + "SET "
                            + "`DateTime` = '" + sqlText(DateTimeUsed) + "',"
                            + "`BatchRefNo` = '" + sqlText(storeRefNo) + "'"
                            + " WHERE `ID_` =" + sqlId(Usagerecord.getString("BatchID")) + " ";
                    db.executeUpdate(sql1Batch);
                    String sql1setp = "UPDATE `stock_used` SET "
                            + "`Qty` = " + qtyUsed + ""
                            + " WHERE `ID` =" + sqlId(SUID) + " ";
                    db.executeUpdate(sql1setp);
                    // The journal amount is quantity × unit cost × ToGCRate, for example 4 × 2.5 ×
                    // 1.0 = 10, dated from the submitted date and using code 35.
                    AccountingUtil.recordStockJournal(db, session, ApplicationHelper.getStockIdOf(SUID), 35,  qtyUsed * Usagerecord.getDoubleValue("UnitCostPrice") * Usagerecord.getDoubleValue("ToGCRate"), ApplicationHelper.parseDate(DateTimeUsed));
                    // Stock is adjusted only by the change in quantity. For example, old 10 and
                    // new 12 gives localDiff 2, which is taken from UnitsInStock; new 7 gives -3,
                    // and 3 units are returned.
                    if (qtyUsed != Usagerecord.getDoubleValue("Qty")) {
                        double localDiff = qtyUsed - Usagerecord.getDoubleValue("Qty");
                        if (localDiff > 0) {
                            //then we are sure we can decrement usunits
                            QueryResult StockItem = db.query("select * from `stocks` where `ID`=" + Usagerecord.getInt("StockID") + "");
                            StockItem.next();
                            //another data check on associated stock item and Quantity 
                            if (ApplicationHelper.isBlank(StockItem.getString("ID"))) {
                                throw new ValidationException("The Associated Stock Stock Record Not Found");
                            }
                            
                            // For example, 5 units in stock with localDiff 2 leaves Remain 3 and
                            // the decrement goes ahead; with 1 unit in stock Remain is -1 and the
                            // exception below stops the save.
                            double Remain=StockItem.getDoubleValue("UnitsInStock")-localDiff;
                            StockItem.closeQuery();
                            if(Remain < 0){
                                throw new Exception("The "+ApplicationHelper.formatDecimal(Remain)+" unit(s) to make up the additional Used Qty of:"+localDiff+" of the "+"Stock"+"  is not available in the "+"Stock"+" Stock Record of the specified "+session.getWarehouseLabel()+" and thus "+"Stock"+" Usage can not be Updated");
                            }
                            String sql1_update_QtyUnitsInStock = "UPDATE `stocks`"
                                    + " SET `UnitsInStock` = `UnitsInStock` - " + localDiff + ""
                                    + " WHERE `ID` =" + Usagerecord.getInt("StockID") + " ";
                            db.executeUpdate(sql1_update_QtyUnitsInStock);
                        } else if (localDiff < 0) {
                            String sql1setp2 = "UPDATE `stocks` SET "
                                    + "`UnitsInStock` = `UnitsInStock` + " + ApplicationHelper.formatDecimal(-localDiff) + ""
                                    + " WHERE `ID` =" + Usagerecord.getInt("StockID") + " ";
                            db.executeUpdate(sql1setp2);
                        }
                    }
                    // applyRequestChanges runs after every update statement. If isCommitted() then
                    // reports false, the database's last error is raised as a ValidationException.
                    ApplicationHelper.applyRequestChanges(request, db, session);
                    if (db.isCommitted()) {
                    } else {
                        throw new ValidationException(db.getLastError());
                    }
                    
                    // Logging, notifying (code 31) and the success message happen only after the
                    // commit check passes.
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateForLog(session, "Updated") + " " + ApplicationHelper.translateForLog(session, "Stock") + " " + ApplicationHelper.translateForLog(session, "usage") + " " + ApplicationHelper.translateForLog(session, "with") + " ID:" + SUID);
                    ApplicationHelper.notifyUsers(session, db, 31, ApplicationHelper.translateForLog(session, "Updated") + " " + ApplicationHelper.translateForLog(session, "Stock") + " " + ApplicationHelper.translateForLog(session, "usage") + " " + ApplicationHelper.translateForLog(session, "with") + " ID:" + SUID);
                    session.setMessage("Stock Usage with ID: '" + SUID + "'  Updated");
                    Usagerecord.closeQuery();
                } catch (SQLException ex) {
                    // SQL errors go to closeOutput with the connection and the servlet info; any
                    // other exception, including validation and number-format failures, only sets
                    // the session error.
                    ApplicationHelper.closeOutput(db.getConnection(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    session.setError(ex.getMessage());
                }
                // The reply block is appended after success or failure, so the message or error
                // set above appears on the page.
                ApplicationHelper.appendReply(ob, session, null);
                break;
            }
        }
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Edit Specified Stock Usage"), ob, mode);
    }//end method

    @Override
    public String getServletInfo() {
        return "StockUsageEdit";
    }

    // Doubles backslashes first, then single quotes, so O'Neil becomes O''Neil; a null value
    // becomes the text "null".
    private static String sqlText(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    // Trims and parses as a long, so " 42 " becomes "42"; anything that is not an integer throws
    // NumberFormatException.
    private static String sqlId(String value) {
        return Long.toString(Long.parseLong(String.valueOf(value).trim()));
    }
}
