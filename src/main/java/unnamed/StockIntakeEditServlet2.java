/*
 * Edits one stock-intake row. The default branch finds the record by ID, or by SUID when ID is
 * blank, within the edit limits and location, and renders an edit form. rpMode 4 or 5 saves the
 * posted supplier, date, currency, rate, quantity and prices. The save moves the matching stock
 * balance by the quantity difference, refuses a decrease larger than the current balance, copies
 * price and supplier data onto the stock only when this intake is its latest, then updates the
 * batch row, the intake row and its journal amount in one transaction. Failures become the session
 * error after a rollback.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Edit Handler for Stock
 *
 */
@WebServlet(name = "StockIntakeEdit", urlPatterns = {"/StockIntakeEdit", "/StockIntakeEdit.jsp"}
)

public class StockIntakeEditServlet2 extends ApplicationServlet {

    /**
     * Shows the edit form, or saves the edited stock-intake when rpMode is 4 or 5.
     *
     * @param request servlet request
     * @param response servlet response
     *
     */
    @Override
    public void renderPage(final HttpServletRequest request,
            final HttpServletResponse response,
            final DbConnection dbConn,
            final UserSession session) {
        // Access is checked before module privilege code "184". Unlike the batch revert, this
        // servlet always passes true and has no internal-call mode.
        ApplicationHelper.checkAccess(request, response, session, dbConn);
        ApplicationHelper.checkModulePrivilege(request, session, dbConn, "184", true);//has access
        final String scriptName = ApplicationHelper.getScriptName(request);
        String pageTitle = "";
        final StringBuilder pageBuilder = new StringBuilder();
        // rpMode 1 to 3 render an empty body, 4 and 5 save, and any other value shows the edit
        // form.
        final int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        String recordTitle = "";
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // Settings are loaded before validation and stored just before the commit, so
                    // they are written in the same transaction.
                    ApplicationHelper.loadSettings(request, dbConn, session);
                    //post from details
                    final String batchId = ApplicationHelper.getStringParam(request, "BatchID");
                    // SUID identifies the intake row for the lookup, the stock match, the journal
                    // and the final UPDATE. The posted BatchID is never used.
                    final String suid = ApplicationHelper.getStringParam(request, "SUID");
                    final String supplier = ApplicationHelper.getStringParam(request, "SupplierID");
                    final String DatePurchased = ApplicationHelper.getDateParam(request, session, "DatePurchased");
                    final double Qty = ApplicationHelper.getDoubleParam(request, "Qty");
                    final double UnitCostPrice = ApplicationHelper.getDoubleParam(request, "UnitCostPrice");
                    final double SellingPrice = ApplicationHelper.getDoubleParam(request, "SellingPrice");
                    final int currency = ApplicationHelper.getCurrencyParam(request, "Currency");
                    if (ApplicationHelper.isMissing(currency)) {
                        throw new ValidationException("Transaction Currency  not provided");
                    }
                    // The rate field's name ends with the currency code, so currency 3 is read
                    // from parameter ToGCRate3. This is why the currency check must come first.
                    final double toGcRate = ApplicationHelper.getDoubleParam(request, "ToGCRate" + currency);//input-name=togcrate+currency
                    if (ApplicationHelper.isBlank(supplier)) {
                        throw new ValidationException("" + session.getSupplierTerm() + "  not provided");
                    }
                    if (ApplicationHelper.isMissing(toGcRate)) {
                        throw new ValidationException("Conversion rate from Transaction's Currency to " + session.getBaseCurrencyCode() + " Currency  not provided");
                    }

                    // Only an exact zero in quantity, unit cost or selling price is rejected at
                    // this point.
                    if (Qty == 0
                            || UnitCostPrice == 0 || SellingPrice == 0) {
                        throw new ValidationException("Either Qty Purchased or Unit Cost Price or Selling Price not provided");
                    }

                    // ID is added to the filter only when SUID has a value. Editable=1 and the
                    // StockIntakeEditLimit setting limit the lookup to rows that are still
                    // editable, and users outside groups "90,92" are limited to their own
                    // location.
                    final Map<String, String> params = new HashMap<String, String>();
                    if (ApplicationHelper.hasValue(suid)) {
                        params.put("ID", suid);//edit-limits
                    }
                    if (!session.isInGroup("90,92")) {
                        params.put("LocationID", session.getLocationId() + "");//location
                    }
                    params.put("Editable", "1");
                    final String query = "SELECT " + SqlBuilder.stockIntakeRecordQuery(session.getSetting("StockIntakeEditLimit"), params);
                    QueryResult rs = dbConn.query(query);
                    // Any failure while reading the first row, including an empty result, becomes
                    // the same "not found or no longer editable" message. The empty
                    // ValidationException raised inside is caught right here and replaced by that
                    // message.
                    try {
                        rs.next();
                        if (ApplicationHelper.isBlank(rs.getString("ID"))) {
                            throw new ValidationException("");
                        }
                    } catch (final Exception ex) {
                        throw new ValidationException("Stock-" + session.getStockTerm() + " record:" + suid + " not found or its no longer editable");
                    }
                    // The transaction begins only after validation and the record lookup, so those
                    // errors leave nothing to undo.
                    dbConn.beginTransaction();
                    int isStockLast = 0;//if stock from stock_register is Last
                    final int ID = ApplicationHelper.toIdOrZero(suid);
                    // The stock record is matched by the intake's ProductID and WareHouseID and
                    // read from its first row. A blank ID means no stock record exists.
                    final QueryResult rs1 = dbConn.query("select * from `stocks` where `PID`=" + rs.getInt("ProductID") + " and `WID`=" + rs.getInt("WareHouseID") + " ");
                    rs1.next();
                    if (ApplicationHelper.isBlank(rs1.getString("ID"))) {//missing stock record
                        throw new ValidationException("The Associated Stock Record Not Found");
                    }
                    final int StockID = rs1.getInt("ID");
                    // The intake is the stock's latest when the SUID text equals LastSID. Only
                    // then are price and supplier columns copied onto the stock.
                    if (ApplicationHelper.sameText(suid, rs1.getString("LastSID"))) {
                        isStockLast = 1;
                    }

                    final double oldq = rs.getDoubleValue("Qty");
                    double newCost = 0.0;
                    double stockBal = rs1.getDoubleValue("UnitsInStock");
                    double val = 0.0;
                    double newq;
                    newq = Qty;
                    int changeCase;
                    // changeCase is 2 when the quantity grows, 3 when it shrinks and 1 when it is
                    // equal. In case 1, val stays 0 and the balance is unchanged.
                    if (newq > oldq) {
                        changeCase = 2;
                    } else if (newq < oldq) {
                        changeCase = 3;
                    } else {//equal
                        changeCase = 1;
                    }
                    switch (changeCase) {
                        case 2:
                            // Example: the old quantity is 10 and the new one 14, so val = 4 and
                            // the stock gains 4.
                            val = (newq - oldq);
//+ve increase stock balance
                            stockBal = stockBal + val;
                            break;
                        case 3: {//less than
                            //val-decrease stock balance
                            double afterDevBal = 0;
                            // Example: the old quantity is 10 and the new one 6, so 4 units must
                            // be removed. With 8 in stock the balance becomes 4 and val becomes
                            // -4. With 3 in stock, 3 - 4 = -1, so the update is refused, reporting
                            // 1 unit sold.
                            val = (oldq - newq);
                            afterDevBal = stockBal - val;
                            val = -1 * val;//flip to minus
                            if (afterDevBal < 0) {
                                // This plain Exception is handled by the general catch, which sets
                                // it as the session error and rolls back.
                                throw new Exception("\nREASON\n " + Math.abs(afterDevBal) + " unit(s) of the product registerd by this stock-intake has been sold and thus stockintake can not be Updated");
                            } else {
                                stockBal = afterDevBal;
                            }
                            break;
                        }
                        default://equal
                            break;
                    }

                    //update query
                    String SqlQuery = "UPDATE `stocks` SET "
                            + "`UnitsInStock` =`UnitsInStock`+(" + val + "),"
                            + "`DateOfChange`=date('" + rs.getString("DateRegistered") + "'),";
                    // When this intake is the latest, the posted cost, selling price, currency,
                    // rate, date and supplier also become the stock's current values.
                    if (isStockLast != 0) {
                        SqlQuery = SqlQuery
                                + "`UnitCostPrice` = " + UnitCostPrice + ","
                                + "`SellingPrice` = " + SellingPrice + ","
                                + "`Currency` = '" + currency + "',"
                                + "`ToGCRate` = " + toGcRate + ","
                                + "`LastStockDate` = '" + DatePurchased + "',"
                                + "`SupplierID` = " + ApplicationHelper.toIdOrZero(supplier) + " ";

                    }
                    // stripTrailing drops the comma left after the DateOfChange clause when no
                    // extra columns follow.
                    SqlQuery = ApplicationHelper.stripTrailing(SqlQuery, ',');// drop the trailing comma
                    SqlQuery = SqlQuery + " WHERE `ID` =" + StockID + " ";// modify stock
                    dbConn.update(SqlQuery);
                    // The batch row is matched by the BatchID stored on the fetched record, not by
                    // any posted value. Supplier, date, currency and rate therefore change for
                    // every row of that batch.
                    SqlQuery = "UPDATE `stockintakes_b` SET "
                            + "`SupplierID` = " + ApplicationHelper.toIdOrZero(supplier) + ","
                            + "`DatePurchased` = '" + DatePurchased + "',"
                            + "`Currency` = '" + currency + "',"
                            + "`ToGCRate` = " + toGcRate + ""
                            + " WHERE `ID_` =" + rs.getInt("BatchID") + " ";// edit batch

                    dbConn.update(SqlQuery);

                    // Quantity and prices are stored per intake row, matched by SUID.
                    SqlQuery = "UPDATE `stockintakes` SET "
                            + "`Qty` = " + Qty + ","
                            + "`UnitCostPrice` = " + UnitCostPrice + ","
                            + "`SellingPrice` = " + SellingPrice + ""
                            + " WHERE `ID` =" + suid + " ";
                    dbConn.update(SqlQuery);//edit register
                    // The row's journals with source code 15 get a base-currency amount of Qty ×
                    // UnitCostPrice × toGcRate, for example 10 × 2.5 × 1.2 = 30, dated with the
                    // posted date.
                    AccountingUtil.updateJournalAmount(dbConn, session, ID, 15, Qty * UnitCostPrice * toGcRate, DatePurchased);// journal amount
                    ApplicationHelper.storeSettings(request, dbConn, session);
                    // If the commit returns false, the resulting ValidationException is caught
                    // below and rolled back.
                    if (!dbConn.commit()) {
                        throw new ValidationException(dbConn.getLastError());
                    }
                    // The activity entry, the audit event (code 11) and the success message are
                    // written only after the commit succeeds.
                    ApplicationHelper.logActivity(request, session, dbConn,
                            ApplicationHelper.translate(session, "Updated") + " "
                                    + ApplicationHelper.translate(session, "Stock") + " "
                                    + session.getStockTerm() + " "
                                    + ApplicationHelper.translate(session, "with") + " ID:" + suid);
                    ApplicationHelper.logAuditEvent(session, dbConn,
                            11,
                            ApplicationHelper.translate(session, "Updated") + " " + ApplicationHelper.translate(session, "Stock") + " "
                                    + session.getStockTerm() + " "
                                    + ApplicationHelper.translate(session, "with") + " ID:" + suid);
                    session.setMessage("Stock-" + session.getStockTerm() + " with ID: '" + suid + "'  Updated");
                    rs.release();
                } catch (final SQLException ex) {
                    // SQL errors are passed to handleSqlError with this servlet's name, then
                    // rolled back. Non-SQL errors only set the session error before the rollback.
                    ApplicationHelper.handleSqlError(dbConn.getConnection(), ex, session, getServletInfo());
                    dbConn.rollback();
                } catch (final Exception ex) {
                    session.setError(ex.getMessage());
                    dbConn.rollback();
                }
                // The save branch renders only the reply built from the session, which shows
                // either the success message or the error.
                ApplicationHelper.appendReply(pageBuilder, session, null);
                break;
            default:
                // The record is taken from ID, or from SUID when ID is blank, and the same
                // edit-limit and location filter as the save path is applied.
                String obj = ApplicationHelper.getParamOrEmpty(request, "ID");
                if (ApplicationHelper.isBlank(obj)) {
                    obj = ApplicationHelper.getStringParam(request, "SUID");
                }
                final Map<String, String> params = new HashMap<String, String>();
                params.put("ID", obj);
                if (!session.isInGroup("90,92")) {
                    params.put("LocationID", session.getLocationId() + "");//location
                }
                params.put("Editable", "1");
                final String query = "SELECT " + SqlBuilder.stockIntakeRecordQuery(session.getSetting("StockIntakeEditLimit"), params);
                final QueryResult rs = dbConn.query(query);
                // When the record is not found, a session error is set and no form fields are
                // added.
                if (!rs.next()) {
                    session.setError(ApplicationHelper.translateLabel(session, "Record") + "  " + ApplicationHelper.translateLabel(session, "not found"));
                    rs.release();
                } else {
                    final String bsCol = "";
                    String disBsCol = "";
                    if (rs.getInt("isProduction") == 1) {
                        disBsCol = "display:none;";
                    }
                    String purchaseLabel = "";
                    // Production records (isProduction 1) are labelled "Produced" instead of
                    // "Purchased", and the page title gets a production suffix.
                    if (rs.getInt("isProduction") == 1) {
                        purchaseLabel = ApplicationHelper.translateLabel(session, "Produced");
                    } else {
                        purchaseLabel = ApplicationHelper.translateLabel(session, "Purchased");
                    }
                    if (rs.getInt("isProduction") == 1) {
                        recordTitle = " (" + session.getProductTerm() + " " + ApplicationHelper.translateLabel(session, "Production") + ") ";
                    }

//display message
                    ApplicationHelper.appendHiddenParams(pageBuilder, session, scriptName, new String[]{"rpMode", "5"});
                    // The callout tells the user to delete the intake instead, because product and
                    // warehouse are shown read-only below and the save never changes them.
                    ApplicationHelper.appendText(pageBuilder, "<div class=\"callout callout-info \">" + ApplicationHelper.translateLabel(session, "If you registered the stock to a wrong product, then you may have to delete the Stock-" + session.getStockTerm() + " it self")
                            + "\n"
                            + "<br/>" + ApplicationHelper.translateLabel(session, "If you registered the stock to a wrong") + " " + session.getWarehouseTerm() + ", " + ApplicationHelper.translateLabel(session, "then you may have to delete the Stock-" + session.getStockTerm() + " it self") + "</div>");
                    // SUID is posted back with the form, and the save path uses it to find this
                    // record again.
                    ApplicationHelper.appendReadonlyField(pageBuilder, session, "SUID", rs.getString("ID"), ApplicationHelper.translateLabel(session, "Stock-Intake") + " ID");
                    ApplicationHelper.appendReadonlyField(pageBuilder, session, "BatchID", rs.getString("BatchID"), ApplicationHelper.translateLabel(session, "Batch") + " ID");
                    ApplicationHelper.appendReadonlyField(pageBuilder, session, "BatchRefNo", rs.getString("BatchRefNo"), ApplicationHelper.translateLabel(session, "Batch/Ref-No"));

                    // The date field's value and label are built from DatePurchased and
                    // DateRegistered_ using the session's date format.
                    ApplicationHelper.appendDateField(pageBuilder, session, "DatePurchased", ApplicationHelper.getDateValue(session.dateFormat, rs.getString("DatePurchased"), rs.getString("DateRegistered_")), ApplicationHelper.getDateLabel(session.dateFormat, rs.getString("DateRegistered_")), ApplicationHelper.translateLabel(session, "Date") + " " + purchaseLabel, true);
// supplier
                    ApplicationHelper.appendSupplierPicker(pageBuilder, session, "supplierpicker", "SupplierID", rs.getString("SupplierID"), session.getSupplierTerm(), rs.getString("Supplier"), new String[0]);
                    ApplicationHelper.appendReadonlyField(pageBuilder, session, "ProductID", rs.getString("ProductID"), session.getProductTerm() + " ID");
                    ApplicationHelper.appendReadonlyField(pageBuilder, session, "", rs.getString("Product"), session.getProductTerm());
                    ApplicationHelper.appendReadonlyField(pageBuilder, session, "WareHouseID", rs.getString("WareHouseID"), session.getWarehouseTerm() + " ID");
                    ApplicationHelper.appendReadonlyField(pageBuilder, session, "", rs.getString("WareHouse") + " / " + rs.getString("OfficeLocation"), session.getWarehouseTerm());
// currency amount
                    ApplicationHelper.writeCurrencyAmount(pageBuilder, session, scriptName, rs.getInt("Currency"), rs.getFloat("ToGCRate"), true, true);
// exchange rate
                    ApplicationHelper.writeToGcRateValue(pageBuilder, session, scriptName, rs.getInt("Currency"), rs.getFloat("ToGCRate"));
                    // The quantity and both prices are shown with two decimals. The unit cost is
                    // labelled with the record's currency name, and the selling price with the
                    // session's price unit.
                    ApplicationHelper.appendQuantityField(pageBuilder, session, "Qty", ApplicationHelper.formatDecimal(rs.getDoubleValue("Qty"), 2), ApplicationHelper.translateLabel(session, "Quantity " + purchaseLabel), true);
                    ApplicationHelper.appendPriceField(pageBuilder, session, "UnitCostPrice", ApplicationHelper.formatDecimal(rs.getDoubleValue("UnitCostPrice"), 2), session.getCurrencyName(rs.getInt("Currency")), ApplicationHelper.translateLabel(session, "Unit Cost Price"), true, scriptName, new String[0]);
                    ApplicationHelper.appendPriceField(pageBuilder, session, "SellingPrice", ApplicationHelper.formatDecimal(rs.getDoubleValue("SellingPrice"), 2), session.getPriceUnit(), ApplicationHelper.translateLabel(session, "Selling Price"), true, scriptName, new String[0]);
                    //form footer
                    ApplicationHelper.writeFormFooter(pageBuilder, session, scriptName);
                    rs.release();
                }
                break;
        }
        // The page title gets the production suffix only when the default branch found a
        // production record.
        ApplicationHelper.outputPage(request, response, dbConn, session,
                ApplicationHelper.translateLabel(session, "Edit Specified")
                        + " " + ApplicationHelper.translateLabel(session, "Stock-" + session.getStockTerm() + "") + " " + recordTitle, pageBuilder, rpMode);
    }

    // handleSqlError in the save branch receives this name.
    @Override
    public String getServletInfo() {
        return "StockIntakeEdit";
    }
}
