/*
 * Shows a form for changing the unit cost price of one stock record. On submission it writes the
 * new price, books the resulting change in inventory value as a journal entry and can also update
 * the product's default cost price. renderPage branches on rpMode: 4 and 5 process a submission, 1
 * to 3 render an empty page, and any other value renders the form, whose link targets rpMode 5.
 * Both branches find the record through SqlBuilder.stockRecordQuery, limited to the user's
 * location unless permission 102 is held. The stock update and the journal entry share one
 * transaction, opened by startTransaction and closed by commit.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Changes the Cost Price
 * 
 */
@WebServlet(name = "StockPriceEdit3", urlPatterns = {"/StockPriceEdit3", "/StockPriceEdit3.jsp"})
public class StockCostPriceEditServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
//==============================================================================
// Initialize Variables
        ApplicationHelper.checkAccess(request, response, session, db);
        // The second access check passes the code "113". Both checks run in every mode, before any
        // request data is read.
        ApplicationHelper.checkAccess(request, session, db, "113", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        // Holds the most recent SQL text so the generic catch below can log the statement that was
        // running when an error occurred.
        String sql = "";
        StringBuilder finalReportBuilder = new StringBuilder();

//==============================================================================
// Screen Mode based rendering
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        // Modes 4 and 5 submit, 1 to 3 fall through to rendering an empty report, and every other
        // value shows the edit form.
        switch (rpMode) {
            case 4:
            case 5:

//==============================================================================
//submit mode
                try {
                    // loadSettings runs before the parameters are parsed; the matching
                    // saveSettings runs inside the transaction, just before the commit.
                    ApplicationHelper.loadSettings(request, db, session);
                    double togcrate = ApplicationHelper.getDoubleParameter(request, "ToGCRate");
                    int suid = ApplicationHelper.getIntParameter(request, "SUID");
                    double newprice = ApplicationHelper.getDoubleParameter(request, "NewPrice");
                    String productid = ApplicationHelper.getStringParameter(request, "ProductID");
                    // UpdateProduct is parsed as an int only when the checkbox is ticked. An
                    // unticked box yields 0, so only a submitted value of 1 triggers the product
                    // update further down.
                    int updateproduct = ApplicationHelper.isChecked(ApplicationHelper.getParameter(request, "UpdateProduct")) ? ApplicationHelper.getIntParameter(request, "UpdateProduct") : 0;

                    if (ApplicationHelper.isMissingNumber(suid)) {
                        throw new ValidationException("Stock Record Not Found");
                    }
                    if (ApplicationHelper.isMissingNumber(newprice)) {
                        throw new ValidationException("New Price not provided");
                    }
                    // where clause
                    Map<String, String> whereMap = new HashMap<>();
                    whereMap.put("StockID", suid + "");
                    // Users without permission 102 can only reach stock records of their own
                    // location; the form branch applies the same filter.
                    if (!session.hasPermission(102)) {
                        whereMap.put("LocationID", session.getLocationId() + "");
                    }
                    String stockQuery = "SELECT " + SqlBuilder.stockRecordQuery(whereMap);
                    sql = stockQuery;
                    QueryResult r1 = db.query(stockQuery);
                    // A row with a blank ID counts as no row at all, and the result is closed
                    // before the exception is thrown.
                    if (!r1.next() || ApplicationHelper.isBlank(r1.getString("ID"))) {
                        r1.close();
                        throw new ValidationException("The Specified Stock Record Not Found");
                    }
                    // The ToGCRate and ProductID sent by the form are replaced by the stored
                    // values, so the journal amount and the product update use the record's own
                    // rate and product.
                    togcrate = r1.getDouble("ToGCRate");
                    productid = r1.getString("PID");
                    double unitCostPrice = r1.getDouble("UnitCostPrice");
                    double unitsInStock = r1.getDouble("UnitsInStock");
                    r1.close();

//==============================================================================
// Everything seems Okay
                    double diff = 0;
                    // Everything from here to the commit runs in one transaction: the price
                    // update, the journal entry and saveSettings.
                    db.startTransaction();
                    // The all-warehouses option takes effect only with permission 102. A
                    // saveoption value posted by any other user falls back to the single-record
                    // update.
                    if (ApplicationHelper.getIntParameter(request, "saveoption") == 1 && session.hasPermission(102)) {
                        sql = "UPDATE `stocks` SET `UnitCostPrice` = ? WHERE `PID` = ?";
                        // The difference is summed over every stock row of the product before the
                        // update runs; afterwards every UnitCostPrice would equal newprice and the
                        // sum would be 0. Example: rows (cost 10, 5 units, rate 1) and (cost 12, 2
                        // units, rate 1) with a new price of 11 give (10-11)*5 + (12-11)*2 = -3.
                        try (PreparedStatement ps = db.getConnection().prepareStatement("select sum( (`UnitCostPrice`-?)*UnitsInStock*ToGCRate) as `Diff` from `stocks` where `PID` = ?")) {
                            ps.setDouble(1, newprice);
                            ps.setString(2, productid);
                            try (ResultSet r = ps.executeQuery()) {
                                r.next();
                                diff = r.getDouble("Diff");
                            }
                        }
                        try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
                            ps.setDouble(1, newprice);
                            ps.setString(2, productid);
                            ps.executeUpdate();
                        }
                    } else {
                        sql = "UPDATE `stocks` SET `UnitCostPrice` = " + newprice + " "
                                + " WHERE `ID` =" + suid + " ";
                        // Single-record difference from the values read above. For example, old
                        // cost 10, new cost 8, 50 units and rate 2 give (10-8)*50*2 = 200; a price
                        // rise gives a negative amount.
                        diff=(unitCostPrice-newprice)*unitsInStock*togcrate;
                        db.execute(sql);
                    }

//==============================================================================
// Accounting of Stock Cost Price
                    double amount = diff;
                    // The journal entry uses type 22 (the same value passed to writeAccountPickers
                    // on the form), the diff as amount and today's date. It is tied to this stock
                    // ID even when every record of the product was changed.
                    AccountingUtil.createJournalEntry(request, db, session, suid, 22, amount, ApplicationHelper.getCurrentDate(), ApplicationHelper.translate(session, "Change of Inventory Cost Price") + " " + ApplicationHelper.translate(session, "with") + " Stock-ID:" + suid);

                    ApplicationHelper.saveSettings(request, db, session);
                    // A failed commit is reported through the generic catch, so the product
                    // update, activity log and notice below are skipped.
                    if (!db.commit()) {
                        throw new ValidationException(db.getErrorMessage());
                    }

                    // This runs after the commit, so the product's CPrice change is not part of
                    // the transaction above. The stored price is newprice converted by the
                    // record's rate and bound as a string; for example, 8 * 2 gives "16.0".
                    if (updateproduct == 1) {
                        sql = "update products set `CPrice` = ? where `ID` = ?";
                        try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
                            ps.setString(1, "" + (newprice * togcrate));
                            ps.setString(2, productid);
                            ps.executeUpdate();
                        }
                    }
                     ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Changed") + " " + ApplicationHelper.translate(session, "Cost") + " " + ApplicationHelper.translate(session, "Price") + " " + ApplicationHelper.translate(session, "of") + " " + ApplicationHelper.translate(session, "Stock") + " ID: " + suid + " " + ApplicationHelper.translate(session, "to") + " :" + newprice);
                    session.addNotice("Cost Price of Stock ID: " + suid + " has been changed to :" + newprice);
                } catch (SQLException e) {
                    // SQL errors go to handleSqlException with this servlet's info string. Other
                    // errors, including the ValidationExceptions above, become the session error,
                    // and the last SQL text is logged.
                    ApplicationHelper.handleSqlException(db.getConnection(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setError(e.getMessage());
                    ApplicationHelper.logEvent(session, (Object) sql);
                }

                // appendReply runs after both success and failure, so the notice or error set
                // above reaches the page.
                ApplicationHelper.appendReply(finalReportBuilder, session, null);
                break;
            case 1:
            case 2:
            case 3:

                break;
            default:
            {
                //default mode where the form to fill is displayed
                String stockId = ApplicationHelper.getTrimmedParameter(request, "ID");
                // The stock ID may arrive as ID or as SUID. When both are blank, no StockID filter
                // is added to the map.
                if (ApplicationHelper.isBlank(stockId)) {
                    stockId = ApplicationHelper.getStringParameter(request, "SUID");
                }
                Map<String, String> whereMap = new HashMap<>();
                if (ApplicationHelper.hasValue(stockId)) {
                    whereMap.put("StockID", stockId);
                }
                if (!session.hasPermission(102)) {
                    whereMap.put("LocationID", session.getLocationId() + "");
                }
                String stockQuery = "SELECT " + SqlBuilder.stockRecordQuery(whereMap);
                QueryResult r2 = db.query(stockQuery);
                // Without a matching row only the error is set; renderPage below still runs, with
                // no form.
                if (!r2.next()) {
                    session.setError("The Specified Stock Record Not Found");
                    r2.close();
                    break;
                }
                // Targets this script with rpMode 5, which the switch handles as a submission.
                ApplicationHelper.appendLink(finalReportBuilder, session, scriptName, new String[]{"rpMode", "5"});

//=============================================================================
// Append the form
                ApplicationHelper.appendHtml(finalReportBuilder, "<table class=\"table table-condensed table-striped\">"
                        + "<tbody><tr><td>" + session.getSupplierLabel() + "</td>"
                        + "<td>" + ApplicationHelper.escapeHtml(r2.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>" + session.getProductLabel() + "</td>"
                        + "<td>" + ApplicationHelper.escapeHtml(r2.getString("Product")) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, "Units In Stock") + "</td>"
                        + "<td>" + (ApplicationHelper.formatQuantity(r2.getDouble("UnitsInStock"), r2.getString("Measure"))) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, "Unit Cost Price") + "</td>"
                        + "<td>" + (session.getCurrencySymbol(r2.getInt("Currency"))) + " " + ApplicationHelper.formatMoney(r2.getDouble("UnitCostPrice"), 2) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, "Selling Price") + "</td>"
                        + "<td>" + (session.getCurrencySymbol(r2.getInt("Currency"))) + " " + ApplicationHelper.formatMoney(r2.getDouble("SellingPrice"), 2) + "</td></tr>"
                        + "<tr><td>" + session.getWarehouseLabel() + "</td>"
                        + "<td>" + ApplicationHelper.escapeHtml(r2.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + session.getOfficeLabel() + "</td>"
                        + "<td>" + ApplicationHelper.escapeHtml(r2.getString("OfficeLocation")) + "</td></tr>"
                        + "</tbody></table>");
                ApplicationHelper.appendHtml(finalReportBuilder, "<hr class=\"clear\" width=\"100%\" />");

                // Sent along with the form, but the submit branch replaces it with the record's
                // stored rate.
                ApplicationHelper.appendHiddenField(finalReportBuilder, session, "ToGCRate", r2.getString("ToGCRate"));

                ApplicationHelper.appendFieldWithLabel(finalReportBuilder, session, "SUID", r2.getString("ID"), "Stock ID", scriptName + "_ID");
                ApplicationHelper.appendFieldWithLabel(finalReportBuilder, session, "ProductID", r2.getString("PID"), "Product ID", scriptName + "_PID");
                ApplicationHelper.appendPriceInput(finalReportBuilder, session, "NewPrice", ApplicationHelper.formatMoney(r2.getDouble("UnitCostPrice"), 2), session.getCurrencySymbol(r2.getInt("Currency")), ApplicationHelper.translateLabel(session, "New Cost Price"), true, scriptName, new String[]{"id", scriptName + "NewPrice"});

                // The all-warehouses checkbox is offered only with permission 102, matching the
                // check in the submit branch.
                if (session.hasPermission(102)) {
                    ApplicationHelper.appendCheckbox(finalReportBuilder, session, "saveoption", "1", "0", false, ApplicationHelper.translateLabel(session, "Update Cost Price for all Stock-Items of this product in all") + " " + session.getWarehouseLabel(), null);
                }
                // The product-update checkbox starts ticked when the session's update scope is 0.
                ApplicationHelper.appendCheckbox(finalReportBuilder, session, "UpdateProduct", "1", "0", session.getUpdateScope() == 0, ApplicationHelper.translateLabel(session, "Update the product's default Cost Price"), null);
                AccountingUtil.writeAccountPickers(finalReportBuilder, session, db, scriptName, 22);
                ApplicationHelper.appendSubmitButtons(finalReportBuilder, session, scriptName);
                // Closed only after every column the form uses has been read.
                r2.close();

                break;
            }

        }

//==============================================================================
// Finally, render page
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translateLabel(session, "Change Stock Cost Price"), finalReportBuilder, rpMode);
//==============================================================================
// End of rendering
    }

    @Override
    public String getServletInfo() {
        // Also passed to handleSqlException as the source name.
        return "StockPriceEdit3";
    }
}
