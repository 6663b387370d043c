/*
 * Records raw material returned to its supplier. A request without rpMode 4 or 5 looks up the
 * stock row by ID, restricted to the user's location without privilege 102, and renders its
 * details with a form for quantity, notes and account pickers. Posting that form with revert=1
 * checks the quantity against UnitsInStock, inserts a stocks_rawm_returned row and lowers the
 * stock. It then posts a supplier journal by handing request attributes to
 * SupplierJournalWriteServlet, and a second entry through JournalPoster.createJournalEntry. All of
 * this follows DB.beginTransaction, and every exception caught in that branch calls DB.rollback.
 * Request attributes are the only channel between this servlet and the two journal writers.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The form in the default branch posts to the .jsp path, so both patterns are needed.
 */
@WebServlet(name = "RawM_StockIntakeReturnOutward", urlPatterns = {"/RawM_StockIntakeReturnOutward", "/RawM_StockIntakeReturnOutward.jsp"})
public class StockReturnOutwardServlet extends BaseReportServlet {

    @Override
    public void renderPage(HttpServletRequest hsr, HttpServletResponse hsr1, DbConnection DB, UserSession app) {
        ReportHelper.checkAccess(hsr, hsr1, app, DB);
        ReportHelper.checkModulePrivilege(hsr, app, DB, "165", true);
        String scriptName = ReportHelper.getScriptName(hsr);
        String bodyAttr = "";
        StringBuilder mBuffer = new StringBuilder();
        // Modes 1 to 3 add nothing, 4 and 5 register the return, and any other value shows the
        // entry form.
        int mode = ReportHelper.getIntParam(hsr, "rpMode");
        switch (mode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // The revert flag sent by the form here means "register the return", not undo.
                    if (ReportHelper.isSet(ReportHelper.getStringParam(hsr, "revert"))) {
                        ReportHelper.prepareRequest(hsr, DB, app);
                        // This ID names a stocks_rawm row, not a return row.
                        String stockId = ReportHelper.getParam(hsr, "ID");
                        double qty = ReportHelper.getDoubleParam(hsr, "NewQty");
                        String remarks = ReportHelper.getParam(hsr, "Notes");
                        Map filters = new HashMap();
                        filters.put("StockID", stockId);
                        // Without privilege 102 the lookup is limited to the user's location, so
                        // other locations' stock reads as not found.
                        if (!app.hasPrivilege(102)) {
                            filters.put("LocationID", app.getLocationId() + "");
                        }
                        String sql = "SELECT " + SqlBuilder.rawMaterialStockRecordQuery(filters);
                        QueryResult rec = DB.query(sql);
                        // Any failure in reading the row, including the blank-ID case thrown
                        // inside, becomes one not-found message naming the requested ID.
                        try {
                            rec.next();
                            if (ReportHelper.isBlank(rec.getString("ID"))) {
                                throw new ValidationException("");
                            }
                        } catch (Exception e) {
                            throw new ValidationException("Stock  record:" + stockId + " not found or its not accessible");
                        }
                        // The quantity must satisfy 0 < qty <= UnitsInStock; with 20 in stock, 20
                        // passes, while 20.5, 0 and -1 are rejected, negative values by the second
                        // check.
                        if (qty > rec.getDouble("UnitsInStock")) {
                            throw new ValidationException("Returned quantity exceeds the units in stock");
                        }
                        if (qty <= 0) {
                            throw new ValidationException("Returned Qty  not provided");
                        }

                        // The transaction starts only after validation, so rejected input writes
                        // nothing.
                        DB.beginTransaction();
                        // stockDesc is reused in the journal text and the activity log; its amount
                        // is qty times UnitCostPrice in the record's currency, so 4 at 12.5 gives
                        // 50.
                        String stockDesc = " " + ReportHelper.localize(app, "Stock") + "-ID: " + stockId + " " + ReportHelper.localize(app, app.getSupplierLabel()) + "-ID: " + rec.getString("SupplierID") + ":" + rec.getString("Supplier") + " " + remarks + " " + ReportHelper.localize(app, "Qty") + ": " + qty + " " + ReportHelper.localize(app, "Amount") + ": " + app.getCurrencyCode(rec.getInt("Currency")) + " " + qty * rec.getDouble("UnitCostPrice");
                        // The return row copies supplier, cost, currency and rate from the stock
                        // row, takes its ID from seq_next_val, and stores the notes through
                        // escapeSqlText.
                        sql = ""
                                + "INSERT INTO `stocks_rawm_returned` "
                                + "(`ID` "
                                + ",`SupplierID` "
                                + ",`StockID` "
                                + ",`DateTime` "
                                + ",`DateTime_` "
                                + ",`Qty` "
                                + ",`UnitCostPrice` "
                                + ",`Currency` "
                                + ",`UserID` "
                                + ",`Remarks` "
                                + ",`ToGCRate` "
                                + ")"
                                + "VALUES "
                                + "("
                                + "seq_next_val('stocks_rawm_returned') "
                                + ", '" + rec.getInt("SupplierID") + "', "
                                + "" + rec.getInt("ID") + ", "
                                + "UTC_TIMESTAMP(), "
                                + "UTC_TIMESTAMP(), "
                                + "" + qty + ", "
                                + "" + rec.getDouble("UnitCostPrice") + ", "
                                + "'" + rec.getInt("Currency") + "', "
                                + "" + app.getUserId() + ", "
                                + "'" + escapeSqlText(remarks) + "', "
                                + "'" + rec.getDouble("ToGCRate") + "' "
                                + ")";
                        DB.execute(sql);
                        // transId becomes the journal id and appears in the journal source text.
                        int transId = DB.getLastInsertId();
                        // Lowers the stock by the returned quantity, so 20 minus 4 leaves 16.
                        String sql2 = "update `stocks_rawm` "
                                + "set  `UnitsInStock`=`UnitsInStock`-" + qty + " "
                                + " where `ID`=" + rec.getInt("ID");

                        DB.execute(sql2);
                        //write journal
                        if (!app.hasPrivilege(109)) {
                            throw new ValidationException("You need to have the privilege for Writing " + app.getSupplierLabel() + " " + app.getAccountLabel());
                        }
                        String jDesc = "Returned To Supplier:" + stockDesc;
                        String jDate = ReportHelper.getCurrentDate(app.systemDate);
                        double jAmount = qty * rec.getDouble("UnitCostPrice");
                        // These attributes are the input read by the invoked journal writer;
                        // Amount is in the stock's currency and Type is "0".
                        hsr.setAttribute("ToGCRate", rec.getDouble("ToGCRate"));
                        hsr.setAttribute("SupplierID", rec.getString("SupplierID"));
                        hsr.setAttribute("Currency", rec.getInt("Currency"));
                        hsr.setAttribute("Amount", jAmount);
                        hsr.setAttribute("Remarks", jDesc);
                        hsr.setAttribute("Type", "0");
                        hsr.setAttribute("Date", jDate);
                        hsr.setAttribute("TransactionCommit", false);

                        String jsp = "/Supp_JournalWrite.jsp";
                        ReportHelper.logDebug(app, "calling debit journal");
                        // The invoked servlet writes to a separate BufferedResponse rather than
                        // hsr1, and its outcome returns through the TransactionSuccess attribute.
                        invokeServletQuietly(hsr, new BufferedResponse(), DB, app, jsp, SupplierJournalWriteServlet.class);
                        boolean transRes = ReportHelper.toBoolean(hsr.getAttribute("TransactionSuccess"));
                        // A failed or missing journal result throws, which triggers the rollback
                        // below.
                        if (transRes == false) {
                            throw new ValidationException("Transfered Execution For Debit " + app.getAccountLabel() + " Failed -- " + app.getLastError());
                        }

                        ReportHelper.logDebug(app, "Transaction Status:" + transRes);
                        //Journal logs
                        int diCount = 0;
                        //Get the accCATID
                        sql = " select "
                                + "`ID`,"
                                + "`SGLAM` "
                                + "from `suppliers`  "
                                + "where  `ID`='" + rec.getInt("SupplierID") + "'";

                        // The supplier's SGLAM value, when positive, is stored as DiD_30_Man for
                        // the journal entry; zero or less leaves it unset, and a missing supplier
                        // throws.
                        QueryResult supplierRec = DB.query(sql);
                        if (supplierRec.next()) {
                            int accCatId = supplierRec.getInt("SGLAM");

                            if (accCatId > 0) {
                                //Debit
                                hsr.setAttribute("DiD_30_Man", accCatId);
                            }

                        } else {
                            throw new ValidationException(ReportHelper.localizeCaption(app, app.getSupplierLabel()) + " " + ReportHelper.localizeCaption(app, "Account not found for") + " " + "ID:" + rec.getInt("SupplierID"));

                        }
                        supplierRec.close();

                        //Journal As Stapled...
                        int id = transId;
                        int type = 30;
                        // The amount is multiplied by the record's ToGCRate, so 50 at a rate of
                        // 0.8 gives 40.
                        double amount = jAmount * rec.getDouble("ToGCRate");
                        String date = jDate;
                        String source = "Return Outward to " + app.getSupplierLabel() + " with ID:" + transId;
                        // Type 30 with the return row's id is what the revert servlet later passes
                        // to deleteJournalBySource.
                        JournalPoster.createJournalEntry(hsr, DB, app, id, type, amount, date, source);
                        //End
                        ReportHelper.saveSession(hsr, DB, app);
                        // A failed database step is turned into a ValidationException so the catch
                        // rolls everything back.
                        if (!DB.isSuccess()) {
                            throw new ValidationException(DB.getErrorMessage());
                        }
                        ReportHelper.logActivity(hsr, app, DB, ReportHelper.localize(app, "Registered") + " " + ReportHelper.localize(app, "Return") + "-" + ReportHelper.localize(app, "to") + "-" + ReportHelper.localize(app, app.getSupplierLabel()) + " " + stockDesc);
                        app.logAction("Return-to-" + app.getSupplierLabel() + " Registered");

                        rec.close();
                    }
                } catch (SQLException sqlx) {
                    // Both catches roll back, so a failure in any step leaves the stock, the
                    // return table and the journals as they were.
                    ReportHelper.handleSqlError(DB.getConnection(), sqlx, app, getServletInfo());
                    DB.rollback();
                } catch (Exception e) {
                    app.setError(e.getMessage());
                    DB.rollback();
                }
                break;
            default:
                // Uses the same stock filter as the post branch, so a stock row that shows up here
                // will also be found when the form is posted.
                String stockId = ReportHelper.getRequestParam(hsr, "ID");
                Map filters = new HashMap();

                filters.put("StockID", stockId);
                if (!app.hasPrivilege(102)) {
                    filters.put("LocationID", app.getLocationId() + "");
                }

                String sql = "SELECT " + SqlBuilder.rawMaterialStockRecordQuery(filters);
                QueryResult rec = DB.query(sql);
                // A missing row sets the error and breaks, so the page renders with an empty body.
                if (!rec.next()) {
                    app.setError(ReportHelper.localizeCaption(app, "Record") + "  " + ReportHelper.localizeCaption(app, "not found"));
                    rec.close();
                    break;
                }
                ReportHelper.appendHtml(mBuffer, "<table class=\"table table-condensed table-striped\"\n"
                        + "<tbody>"
                        + "<tr><td>" + ReportHelper.localizeCaption(app, "Stock ID") + ": " + "</td><td>" + rec.getString("ID") + "</td></tr>"
                        + "<tr><td>" + app.getMaterialLabel() + ":" + "</td><td>" + rec.getString("RID") + " : " + escapeHtml(rec.getString("Material")) + "</td></tr>"
                        + "<tr><td>" + app.getWarehouseLabel() + ":" + "</td><td>" + rec.getString("WID") + " : " + escapeHtml(rec.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + app.getSupplierLabel() + ":" + "</td><td>" + rec.getString("SupplierID") + " : " + escapeHtml(rec.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>" + ReportHelper.localizeCaption(app, "Last Stock Date") + ": " + "</td><td>" + rec.getString("LastStockDate") + "</td></tr>"
                        + "<tr><td>" + ReportHelper.localizeCaption(app, "Units In Stock") + ": " + "</td><td>" + ReportHelper.formatNumber(rec.getDouble("UnitsInStock"), 2) + "</td></tr>"
                        + "</tbody>"
                        + "</table>"
                        + "<form rpMode=\"4\" method=\"post\" action=\"RawM_StockIntakeReturnOutward.jsp\" targetcontainer=\"1\" >"
                );
                ReportHelper.writeHiddenScript(mBuffer, scriptName, app);
                // The hidden ID repeats the requested stock ID, escaped for the attribute, so the
                // post looks up the same row.
                ReportHelper.appendHtml(mBuffer, "<input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input  type=\"hidden\" name=\"ID\" value=\"" + escapeHtml(stockId) + "\"/>"
                );
                // The quantity starts at 0, which the post rejects if it is submitted unchanged.
                ReportHelper.appendNumberField(mBuffer, app, "NewQty", "0", ReportHelper.localizeCaption(app, "Quantity Returned"), true);
                ReportHelper.appendTextAreaField(mBuffer, app, "Notes", "", ReportHelper.localizeCaption(app, "Notes"), null, false, new String[]{"rows", "3", "maxlength", "150"});
                // Account pickers are written for journal type 30, the same type the post branch
                // uses for its entry.
                JournalPoster.writeAccountPickers(mBuffer, app, DB, scriptName, 30);
                ReportHelper.appendHtml(mBuffer, "<input class=\"btn btn-primary\" type=\"submit\" value=\"Register Returned  Items\"/>"
                        + "</form>"
                );
                rec.close();
                break;
        }

        String title = ReportHelper.localizeCaption(app, "Register Quantity Returned to Supplier");
        ReportHelper.renderPage(hsr, hsr1, DB, app, title, mBuffer, mode);
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String escapeSqlText(String value) {
        // A null value stays null and is concatenated into the SQL as the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled and single quotes become two quotes, so O'Brien becomes O''Brien
        // and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Encodes a value for use as HTML text or inside a quoted attribute
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // & is replaced first so the entities added afterwards are not escaped again; for example,
        // <a&b> becomes &lt;a&amp;b&gt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to handleSqlError when a SQLException occurs.
        return "RawM_StockIntakeReturnOutward";
    }
}
