/*
 * Shows one raw-material return-to-supplier record and, when the revert post arrives, undoes it by
 * adding the returned quantity back to its stock row, deleting the return row and removing the
 * journal entries linked to it. The default branch renders a detail table and a form that posts
 * the record ID and revert=1 with rpMode 4, which selects the revert branch. Both branches find
 * the record through SqlBuilder.rawMaterialReturnOutwardQuery with the same ID filter, plus a
 * LocationID filter when the company id is not 1. HTML collects in mBuffer and
 * ReportHelper.renderPage writes it after the switch.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "RawM_StockIntakeReturnOutwardDel", urlPatterns = {"/RawM_StockIntakeReturnOutwardDel", "/RawM_StockIntakeReturnOutwardDel.jsp"})
public class StockReturnOutwardDelServlet extends BaseReportServlet {

    // @SneakyThrows lets checked exceptions raised outside the try block of modes 4 and 5 leave
    // the method without a throws clause.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest hsr, HttpServletResponse hsr1, DbConnection DB, UserSession app) {
        // Both access checks run before any branch, so no record is read or changed for a user who
        // fails them.
        ReportHelper.checkAccess(hsr, hsr1, app, DB);
        ReportHelper.checkModulePrivilege(hsr, app, DB, "165", true);

        String scriptName = ReportHelper.getScriptName(hsr);
        String bodyAttr = "";
        StringBuilder mBuffer = new StringBuilder();
        // Modes 1 to 3 add nothing, 4 and 5 perform the revert, and any other value shows the
        // confirmation page.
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

                    // The revert flag must be present, so a mode 4 or 5 request without it changes
                    // nothing and renders an empty page.
                    if (ReportHelper.isSet(ReportHelper.getStringParam(hsr, "revert"))) {
                        ReportHelper.prepareRequest(hsr, DB, app);
                        String id = ReportHelper.getParam(hsr, "ID");
                        if (ReportHelper.isBlank(id)) {
                            throw new ValidationException("Record Not Found");
                        }
                        //Check if the id exists
                        Map filters = new HashMap();
                        filters.put("ID", id);
                        // Users of a company other than 1 can only find, and so only revert,
                        // records from their own location.
                        if (app.getCompanyId() != 1) {
                            filters.put("LocationID", app.getLocationId() + "");
                        }
                        String sql = "SELECT " + SqlBuilder.rawMaterialReturnOutwardQuery(filters);
                        QueryResult rec = DB.query(sql);
                        // The ID check below decides whether a row was found, not the return value
                        // of next().
                        rec.next();
                        if (ReportHelper.isBlank(rec.getString("ID"))) {
                            throw new ValidationException("The Specified  Record Not Found");
                        }

                        // Stock ID and quantity are read before the transaction because the
                        // update, the logs and the messages all need them.
                        int stockId = rec.getInt("StockID");
                        double qty = rec.getDouble("Qty");

                        // The stock update, the delete and the journal removal follow this call,
                        // and DB.isSuccess after saveSession decides whether the revert is
                        // reported as failed.
                        DB.beginTransaction();

                        // Adds the returned quantity back to the stock row, so a stock of 20 with
                        // a return of 5 becomes 25, and sets DateOfChange to the date part of the
                        // return's DateTime.
                        String sql3 = "UPDATE `stocks_rawm` SET "
                                + "`UnitsInStock` = `UnitsInStock`+(" + qty + ") "
                                + ",`DateOfChange`=date('" + rec.getString("DateTime") + "')"
                                + " WHERE `ID` =" + stockId + " ";
                        DB.execute(sql3);

                        // Deletes by the ID read from the filtered lookup, so only a row that
                        // passed the location filter is removed.
                        sql = "delete from  `stocks_rawm_returned` "
                                + "where `ID`=" + rec.getInt("ID");
                        DB.execute(sql);
                        //Disconnect the debit
                        //Journal DELETE
                        int type = 0;
                        int id1 = ReportHelper.parseId(id);
                        int jType = 30;
                        // Journal type 30 and the return row's id are the same values the
                        // registering servlet passes to JournalPoster.createJournalEntry, which
                        // links this deletion to that entry.
                        JournalPoster.deleteJournalBySource(DB, app, type, id1, jType);

                        ReportHelper.saveSession(hsr, DB, app);
                        // A failed database step becomes a ValidationException, which the catch
                        // below turns into the session error message.
                        if (!DB.isSuccess()) {
                            throw new ValidationException(DB.getErrorMessage());
                        }

                        // The activity log text is built from localized words, while the message
                        // passed to app.logAction below stays in fixed English.
                        String logDesc = ReportHelper.localize(app, "Reverted") + " "
                                + ReportHelper.localize(app, "Returned") + "-" + ReportHelper.localize(app, "Stock") + "-" + ReportHelper.localize(app, "Record") + " "
                                + "ID:" + id + " "
                                + ReportHelper.localize(app, "Qty") + ": " + qty + " "
                                + ReportHelper.localize(app, app.getMaterialLabel()) + ": " + rec.getString("Material") + " "
                                + ReportHelper.localize(app, "of") + " " + ReportHelper.localize(app, "Stock") + " " + ReportHelper.localize(app, "Record") + ": " + stockId + "";

                        ReportHelper.logActivity(hsr, app, DB, logDesc);

                        String logMsg = "Canceled/Reverted  Returned-Stock-Record" + " "
                                + "ID:" + id + " "
                                + "Qty: " + qty + " "
                                + "Material:" + rec.getString("Material") + " "
                                + "of" + "  " + "Stock" + " " + "Record" + ": " + stockId + "";
                        app.logAction(logMsg);
                    }
                } catch (SQLException sqlx) {
                    // SQL errors go to handleSqlError with this servlet's name; all other
                    // exceptions only set the session error.
                    ReportHelper.handleSqlError(DB.getConnection(), sqlx, app, getServletInfo());
                } catch (Exception e) {
                    app.setError(e.getMessage());
                }
                break;
            default:
                // In this branch a blank ID throws outside any catch, so the page is not rendered.
                String id = ReportHelper.getRequestParam(hsr, "ID");
                if (ReportHelper.isBlank(id)) {
                    throw new ValidationException(" Record Not Found");
                }
                //Check if the id exists
                Map filters = new HashMap();
                filters.put("ID", id);
                if (app.getCompanyId() != 1) {
                    filters.put("LocationID", app.getLocationId() + "");
                }
                String sql = "SELECT " + SqlBuilder.rawMaterialReturnOutwardQuery(filters);
                QueryResult rec = DB.query(sql);
                System.out.println(sql);
                rec.next();
                if (ReportHelper.isBlank(rec.getString("ID"))) {
                    throw new ValidationException("The Specified Record Not Found");
                }

                // Text fields from the record go through escapeHtml; the quantity is formatted
                // with two decimals.
                ReportHelper.appendHtml(mBuffer, "<table class=\"table table-condensed table-striped\">"
                        + "<tbody>"
                        + "<tr><td>" + ReportHelper.localizeCaption(app, "Record ID") + ": " + "</td><td>" + rec.getString("ID") + "</td></tr>"
                        + "<tr><td>" + ReportHelper.localizeCaption(app, "Stock ID") + ": " + "</td><td>" + rec.getString("StockID") + "</td></tr>"
                        + "<tr><td>" + app.getMaterialLabel() + ": " + "</td><td>" + escapeHtml(rec.getString("Material")) + "</td></tr>"
                        + "<tr><td>" + app.getWarehouseLabel() + ":" + "</td><td>" + escapeHtml(rec.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + app.getSupplierLabel() + ":" + "</td><td>" + escapeHtml(rec.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>" + app.getLocationLabel() + ":" + "</td><td>" + rec.getString("OfficeLocation") + "</td></tr>"
                        + "<tr><td>" + ReportHelper.localizeCaption(app, "Quantity") + ": " + "</td><td>" + ReportHelper.formatNumber(rec.getDouble("Qty"), 2) + "</td></tr>"
                        + "<tr><td>" + ReportHelper.localizeCaption(app, "Remarks") + ": " + "</td><td>" + escapeHtml(rec.getString("Remarks")) + "</td></tr>"
                        + "</tbody>"
                        + "</table>"
                );
                //Callout info
                ReportHelper.appendHtml(mBuffer, "<div class=\"callout callout-info\">" + ReportHelper.localizeCaption(app, "Note that the") + " " + app.getSupplierLabel() + " " + ReportHelper.localizeCaption(app, "DEBIT") + " " + app.getAccountLabel() + " " + ReportHelper.localizeCaption(app, "entry  registered when this stock  was returned will not be updated. To balance the") + " " + app.getSupplierLabel() + "'s account, you may have to write a CREDIT  journal for the " + app.getSupplierLabel() + "</div>");
                // The rpMode="4" on this form selects the revert branch, and the hidden ID and
                // revert=1 written below meet its checks.
                ReportHelper.appendHtml(mBuffer, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                ReportHelper.writeHiddenScript(mBuffer, scriptName, app);
                // The hidden ID comes from the found record rather than the request, escaped for
                // the attribute.
                ReportHelper.appendHtml(mBuffer, "<input  type=\"hidden\" name=\"ID\" value=\"" + escapeHtml(rec.getString("ID")) + "\"/>"
                        + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />"
                        + "</form>");
        }
        // Reached by every mode except a default request with a blank or unknown ID.
        String title = ReportHelper.localizeCaption(app, "Cancel  Returned-Stock Record");
        ReportHelper.renderPage(hsr, hsr1, DB, app, title, mBuffer, mode);
    }

    // Encodes a value for use as HTML text or inside a quoted attribute
    private static String escapeHtml(String value) {
        // A null value stays null, which Java string concatenation then writes as the text "null".
        if (value == null) {
            return null;
        }
        // & is replaced first so the entities added afterwards are not escaped again; for example,
        // a"b becomes a&quot;b.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to handleSqlError when a SQLException occurs.
        return "RawM_StockIntakeReturnOutwardDel";
    }
}
