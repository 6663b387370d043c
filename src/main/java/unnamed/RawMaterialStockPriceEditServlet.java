/*
 * Changes the unit cost price of one raw-material stock record, or of every stock record of the
 * same material, and books the value difference as an accounting entry. renderPage branches on
 * rpMode. Modes 1 to 3 add nothing to the page body. Modes 4 and 5 process a submitted price. Any
 * other value draws the entry form, which posts back with rpMode 5. Processing reloads the stock
 * record, runs the UPDATE, the journal entry and finishStockUpdate in one transaction, and only
 * after the commit may also rewrite the material's base price. Messages and form HTML collect in
 * one StringBuilder that ApplicationHelper.renderPage writes out at the end.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Raw material stock cost price edit servlet
 *
 */
@WebServlet(
name = "RawM_StockPriceEdit3",
urlPatterns = {"/RawM_StockPriceEdit3", "/RawM_StockPriceEdit3.jsp"})
public class RawMaterialStockPriceEditServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        ApplicationHelper.initRequest(request, response, session, db);
        // Permission 124 is checked again further down: it lifts the location restriction on the
        // record lookup and unlocks the option to reprice all stock records of the material.
        ApplicationHelper.checkPermissions(request, session, db, "124,125", true);
        final String scriptName = ApplicationHelper.getScriptName(request);
        // Declared outside the try so that the catch block can log whichever statement was built
        // last when an exception occurs.
        String sql = "";
        StringBuilder stringBuilder = new StringBuilder();
        int stockID;
        String materialID;
        double barterConvRate;
        double newPrice, totalMaterialValue = 0.0;
        // Stays 0 unless UpdateMaterial arrives as a number, and only the value 1 triggers the
        // base-price update after the commit.
        int updateCPrice = 0;
        int rpMode = ApplicationHelper.readIntParameter(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: 
                try {
                    //- process price change
                    ApplicationHelper.validateSubmission(request, db, session);
                    stockID = ApplicationHelper.getIntParameter(request, "SUID");
                    newPrice = ApplicationHelper.getDoubleParameter(request, "NewPrice");
                    // The raw value is tested first, so an absent or non-numeric checkbox value
                    // leaves updateCPrice at 0 instead of being parsed.
                    if (ApplicationHelper.isNumeric(ApplicationHelper.getRawParameter(request, "UpdateMaterial"))) {
                        updateCPrice = ApplicationHelper.getIntParameter(request, "UpdateMaterial");
                    }

                    if (ApplicationHelper.isUnset(stockID)) {
                        throw new ValidationException("Stock Record Not Found");
                    }
                    if (ApplicationHelper.isUnset(newPrice)) {
                        throw new ValidationException("New Price not provided");
                    }
                    // The keys StockID and LocationID are the conditions that
                    // SqlBuilder.rawMaterialStockRecordQuery turns into the record filter.
                    Map conds = new HashMap();
                    conds.put("StockID", stockID + "");
                    if (!session.hasPermission(124)) {
                        //- limit to the staff's location
                        conds.put("LocationID", "" + session.getLocationId());
                    }
                    sql = "SELECT " + SqlBuilder.rawMaterialStockRecordQuery(conds);
                    QueryResult existingx = db.executeQuery(sql);
                    // No row and a row with an empty ID are both treated as not found, and the
                    // result is released before the exception is thrown.
                    if (!(existingx.next()) || ApplicationHelper.isEmpty(existingx.getString("ID"))) {
                        existingx.release();
                        throw new ValidationException("The Specified Stock Record Not Found");
                    }
                    barterConvRate = existingx.getDoubleValue("ToGCRate");
                    // Only the digits of RID are kept, because the value is concatenated straight
                    // into the UPDATE and SUM statements below.
                    materialID = digitsOnly(existingx.getString("RID"));
                    double priceVariance = 0;
                    // The cost UPDATE, the journal entry and finishStockUpdate share this
                    // transaction, so a failure in any of them is undone by the rollback in the
                    // catch blocks.
                    db.beginTransaction();
                    // Even if the form sends saveoption=1, the all-records path runs only when the
                    // user also holds permission 124; otherwise only the single record is changed.
                    if (ApplicationHelper.getIntParameter(request, "saveoption") == 1 && session.hasPermission(124)) {
                        //- all stock price changes
                        sql = "UPDATE `stocks_rawm` SET `UnitCostPrice` = " + newPrice + " "
                                + " WHERE `RID` =" + materialID + " ";
                        // The sum runs before the UPDATE executes at the line below, so it still
                        // sees the old prices. Each record is weighted by its own units and rate:
                        // old prices 10 and 12, a new price of 11, units 5 and 2, and rates 1 and
                        // 2 give (10-11)*5*1 + (12-11)*2*2 = -1.
                        QueryResult varianceResult = db.executeQuery("select sum( (`UnitCostPrice`-" + newPrice + ")*UnitsInStock*ToGCRate) as `Diff` from `stocks_rawm` where `RID` =" + materialID + " ");
                        varianceResult.next();
                        priceVariance = varianceResult.getDoubleValue("Diff");
                        varianceResult.release();
                    } else {
                        //- just this stock item
                        sql = "UPDATE `stocks_rawm` SET `UnitCostPrice` = " + newPrice + " "
                                + " WHERE `ID` =" + stockID + " ";
                        // A single record uses the stored ToGCRate of this stock record.
                        // Example: price 12 raised to 15 with 4 units
                        // at rate 1.5 gives (12-15)*4*1.5 = -18, so a price rise yields a negative
                        // variance.
                        priceVariance = (existingx.getDoubleValue("UnitCostPrice") - newPrice)
                                * existingx.getDoubleValue("UnitsInStock")
                                * barterConvRate;
                    }
                    db.executeUpdate(sql);

                    // The variance is posted under code 29, the same code whose account pickers
                    // the form shows. The description always names the submitted stock ID, even
                    // when all records of the material were repriced.
                    AccountingUtil.createJournalEntry(request, db, session, stockID, 29, priceVariance,
                            ApplicationHelper.getCurrentDate(),
                            ApplicationHelper.translate(session, "Change of " + session.getRawMaterialLabel() + "-Inventory Cost Price")+" "+ApplicationHelper.translate(session,"with" )
                            + " Stock-ID:"+stockID);
                    ApplicationHelper.finishStockUpdate(request, db, session);

                    // A failed commit is turned into a ValidationException carrying the database
                    // error, so it reaches the generic catch, which shows the message and rolls
                    // back.
                    if (!db.commitTransaction()) {
                        throw new ValidationException(db.getLastError());
                    }
                    // This update runs after the commit and outside the transaction. The base
                    // price stored is the new price times this record's rate: 15 at a ToGCRate of
                    // 1.5 stores 22.5.
                    if (updateCPrice == 1) {
                        //- now update the base price of the material as well
                        sql = "update `rawmaterials` set `Price`='" + (newPrice * barterConvRate) + "' "
                                + " where `ID`=" + materialID;

                        db.executeUpdate(sql);
                    }
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Changed") + " "
                            +ApplicationHelper.translate(session,"Cost") + " "+ApplicationHelper.translate(session,"Price")+" " +ApplicationHelper.translate(session,"of")
                            + " "+ApplicationHelper.translate(session,"Stock") +" ID: " + stockID + " "+ApplicationHelper.translate(session,"to")+" :" + newPrice);
                    session.addSuccessMessage("Cost Price of " + session.getRawMaterialLabel() + " Stock-ID: " + stockID + " has been changed"
                            + " to :" + newPrice);

                    existingx.release();
                } catch (SQLException e) {
                    ApplicationHelper.logSqlError(db.getConnectionInfo(), e, session, getServletInfo());
                    db.rollback();
                } catch (Exception e) {
                    session.addErrorMessage(e.getMessage());
                    ApplicationHelper.logStatement(session, sql);
                    db.rollback();
                }
                ApplicationHelper.appendMessages(stringBuilder, session, null);

                break;
            default: //- first display the price form to the user
                // The record id is taken from the ID query parameter first, then from the SUID
                // form field.
                String strID = ApplicationHelper.getQueryParameter(request, "ID");
                if (ApplicationHelper.isEmpty(strID)) {
                    strID = ApplicationHelper.getStringParameter(request, "SUID");
                }
                Map conds = new HashMap();
                // With no id, the StockID condition is left out, and the form is built from the
                // first row the query returns under the remaining conditions.
                if (ApplicationHelper.isNotEmpty(strID)) {
                    conds.put("StockID", digitsOnly(strID));
                }
                if (!session.hasPermission(124)) {
                    //- limit to the staff's location
                    conds.put("LocationID", "" + session.getLocationId());
                }
                QueryResult existingx = db.executeQuery("SELECT " + SqlBuilder.rawMaterialStockRecordQuery(conds));
                if (!(existingx.next())) {
                    session.addErrorMessage("The Specified Stock Record Not Found");
                    existingx.release();
                    break;
                }

                // The form carries rpMode 5, so submitting it leads into the processing branch
                // above.
                ApplicationHelper.openForm(stringBuilder, session, scriptName, new String[]{"rpMode", "5"});
                ApplicationHelper.appendHtml(stringBuilder, "<table class=\"table table-condensed table-striped\"><tbody>"
                                    + "<tr><td>"+session.getSupplierLabel()+"</td><td>"+existingx.getString("Supplier")+"</td></tr>"
                                    + "<tr><td>"+session.getRawMaterialLabel()+"</td><td>"+existingx.getString("RawMaterial")+"</td></tr>"
                                    + "<tr><td>"+ApplicationHelper.translateLabel(session,"Units In Stock")+"</td><td>"
                                    + ApplicationHelper.formatQuantity(existingx.getDoubleValue("UnitsInStock"), existingx.getString("Measure"))+
                                    "</td></tr>"
                                    + "<tr><td>"+ApplicationHelper.translateLabel(session,"Unit Cost Price")+"</td>"
                                    + "<td>"+session.getCurrencySymbol(existingx.getInt("Currency"))+" "+ApplicationHelper.formatNumber(existingx.getDoubleValue("UnitCostPrice"), 2)+"</td></tr>"
                                     + "<tr><td>"+session.getWarehouseLabel()+"</td><td>"+existingx.getString("WareHouse")+"</td></tr>"
                                     + "<tr><td>"+session.getLocationLabel()+"</td><td>"+existingx.getString("OfficeLocation")+"</td></tr>"
                                    + "</tbody></table>" );
                    ApplicationHelper.appendHtml(stringBuilder, "<hr class=\"clear\" width=\"100%\" />");
                    // Processing does not read this field; it reads the rate again from the stock
                    // record in the database.
                    ApplicationHelper.addHiddenField(stringBuilder, session, "ToGCRate", existingx.getString("ToGCRate"));
                    // The SUID field is what processing reads as the stock ID to change.
                    ApplicationHelper.addReadOnlyField(
                            stringBuilder,
                            session,
                            "SUID",
                            existingx.getString("ID"),
                            "Stock ID",
                            scriptName + "_ID");
                    ApplicationHelper.addReadOnlyField(
                            stringBuilder,
                            session,
                            "MaterialID",
                            existingx.getString("RID"),
                            "Material ID",
                            scriptName + "_RID");

                    // The new price is prefilled with the current unit cost price, formatted to
                    // two decimals.
                    ApplicationHelper.addCurrencyField(stringBuilder, session, "NewPrice", 
                            ApplicationHelper.formatNumber(existingx.getDoubleValue("UnitCostPrice"), 2),
                            session.getCurrencySymbol(existingx.getInt("Currency")), 
                            ApplicationHelper.translateLabel(session,"New Cost Price"), true, scriptName, new String[]{"id", scriptName + "NewPrice"});
                    // The all-records checkbox is offered only to holders of permission 124, the
                    // same permission the processing branch requires.
                    if (session.hasPermission(124)) {
                        ApplicationHelper.addCheckbox(stringBuilder, session, "saveoption", "1", "0", false,
                                ApplicationHelper.translateLabel(session,"Update Cost Price for all Stock-Items of this")+" " 
                                + session.getRawMaterialLabel() + " "+ApplicationHelper.translateLabel(session,"in all")
                                + " " + session.getWarehouseLabel(), null);

                    }

                    // The checkbox starts ticked when the session's price update setting is 0.
                    ApplicationHelper.addCheckbox(stringBuilder, session, "UpdateMaterial", "1", "0", session.getPriceUpdateSetting() == 0, ApplicationHelper.translateLabel(session,"Update the") + " "
                            + session.getRawMaterialLabel() + "'s "+ApplicationHelper.translateLabel(session,"default Cost Price"), null);

                    AccountingUtil.writeAccountPickers(stringBuilder, session, db, scriptName, 29);
                    ApplicationHelper.closeForm(stringBuilder, session, scriptName);
                    existingx.release();
                    
                break;
        }

        ApplicationHelper.renderPage(request, response, db, session, 
                ApplicationHelper.translateLabel(session,"Change") + " " + session.getRawMaterialLabel()
                + " "+ApplicationHelper.translateLabel(session,"Stock Cost Price"), stringBuilder, rpMode);
    }

    /**
     * Keeps only the digits of an id that is put into SQL text.
     */
    private static String digitsOnly(String value) {
        // Every non-digit character is removed, so "12a3" becomes "123", and a value with no
        // digits becomes an empty string; null is returned unchanged.
        return value == null ? null : value.replaceAll("[^0-9]", "");
    }

    @Override
    public String getServletInfo() {
        // The same name is passed to logSqlError when an SQL error is logged.
        return "RawM_StockPriceEdit3";
    }
}
