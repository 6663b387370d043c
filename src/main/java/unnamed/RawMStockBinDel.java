/*
 * Deletes one raw-material bin stock record and adds its quantity back to the stock record it came
 * from. In the default mode it loads the record, limited to the current location unless the user
 * level is 1, and shows a read-only confirmation form. That form posts rpMode 4 with a hidden
 * revert flag. The revert path reloads the record under the same rules and then, in one
 * transaction, raises the stock's units, deletes the bin row, removes the related journal entries
 * and persists the session. It logs and reports only after a successful commit, and every error
 * rolls the transaction back.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "RawM_StockBinDel", urlPatterns = {"/RawM_StockBinDel", "/RawM_StockBinDel.jsp"})
public class RawMStockBinDel extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response, DbConnection db, UserSession us) {
        // Access is checked first, then permission "168", before any record is loaded or changed.
        ApplicationHelper.checkAccess(request, response, us, db);
        ApplicationHelper.checkPermission(request, us, db, "168", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String strMsg = "";
        StringBuilder html = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        String id = "";

        switch (rpMode) {
            case 1:
            case 2:
            case 3:

                break;

            case 4:
            case 5:
                // Both catch blocks roll back, so any failure after beginTransaction leaves the
                // stock and bin rows unchanged.
                try {
                    // Nothing happens in modes 4 or 5 unless the revert flag is present; the
                    // confirmation form below sends it as a hidden field.
                    if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "revert"))) {
                        ApplicationHelper.loadRequestSettings(request, db, us);

                        int binstockid = ApplicationHelper.getIntParam(request, "ID");
                        // The ValidationException thrown here is caught below, where its message
                        // becomes a session error.
                        if (ApplicationHelper.isNullValue(binstockid)) {
                            throw new ValidationException("Bin Stock Record Not Found");
                        }
                        Map recselect = new HashMap<String, String>();
                        recselect.put("ID", binstockid + "");
                        // Users whose level is not 1 only find records at their current location;
                        // a record at another location ends in "Not Found".
                        if (us.getUserLevel() != 1) {
                            recselect.put("LocationID", us.getCurrentLocationId() + "");
                        }
                        QueryResult binrec = db.executeQuery("SELECT " + SqlBuilder.rawMaterialBinStock(recselect));
                        binrec.next();
                        // Whether the record exists is decided by testing the ID column after
                        // next(), not by the value that next() returns.
                        if (ApplicationHelper.isEmptyString(binrec.getString("ID"))) {
                            throw new ValidationException("The Specified Bin Stock Record Not Found");
                        }
                        int stockid = binrec.getInt("StockID");
                        // All the reads and checks happen before the transaction starts. The stock
                        // update then adds the bin's Qty to UnitsInStock and sets DateOfChange to
                        // the date part of the bin's DateTime; for example, 20 in stock with a bin
                        // Qty of 5 leaves 25.
                        db.beginTransaction();

                        // return the binned quantity to its stock record
                        db.executeUpdate("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+(" + binrec.getDouble("Qty") + ") "
                                + ",`DateOfChange`=date('" + binrec.getString("DateTime") + "')"
                                + " WHERE `ID` =" + stockid + " ");
                        db.executeUpdate("delete from  `stocks_rawm_bin` where `ID`=" + binstockid + "");

                        // Journal entries recorded against this bin ID under source code 31 are
                        // removed in the same transaction, so they are removed together with the
                        // bin row.
                        AccountingUtil.deleteJournalBySource(db, us, 0, binstockid, 31);
                        ApplicationHelper.persistSession(request, db, us);
                        // A commit that returns false is turned into a ValidationException
                        // carrying the database's last error, which sends it to the rollback in
                        // the catch block below.
                        if (!db.commit()) {
                            throw new ValidationException(db.getLastError());
                        }

                        // The activity log and the user message are written only after a
                        // successful commit, so a rolled-back delete leaves neither behind.
                        ApplicationHelper.logActivity(request, us, db, ApplicationHelper.localize(us, "Deleted") + " "
                                + ApplicationHelper.localize(us, "Stock") + " " + ApplicationHelper.localize(us, "in") + " "
                                + ApplicationHelper.localize(us, "Bin") + " ID:" + binstockid + " " + ApplicationHelper.localize(us, us.getMaterialLabel()) + ": " + binrec.getString("Material") + " "
                                + ApplicationHelper.localize(us, "of") + " " + ApplicationHelper.localize(us, "Stock") + " " + ApplicationHelper.localize(us, "Record") + ": " + stockid + "");
                        us.addMessage("Deleted: Stock in Bin ID:" + binstockid + " " + us.getMaterialLabel() + ":" + binrec.getString("Material") + " of  Stock Record: " + stockid + "");
                    }

                } catch (SQLException exs) {
                    // SQL errors are reported with the last statement executed and this servlet's
                    // name before rolling back.
                    ApplicationHelper.handleSqlError(db.getLastStatement(), exs, us, getServletInfo());
                    db.rollback();
                } catch (Exception ex) {
                    us.addError(ex.getMessage());
                    db.rollback();
                }
                break;
            default:

                // The default branch needs an ID. This throw sits outside the try block, so it
                // leaves renderPage instead of becoming a session error.
                id = ApplicationHelper.getParam(request, "ID");
                if (ApplicationHelper.isEmptyString(id)) {
                    throw new ValidationException("Bin Stock Record Not Found");
                }
                Map select = new HashMap<String, String>();
                select.put("ID", id);
                if (us.getUserLevel() != 1) {
                    select.put("LocationID", us.getCurrentLocationId() + "");
                }
                QueryResult rs = db.executeQuery("SELECT " + SqlBuilder.rawMaterialBinStock(select));
                rs.next();
                if (ApplicationHelper.isEmptyString(rs.getString("ID"))) {
                    throw new ValidationException("The Specified Bin Stock Record Not Found");
                }
                // The form sets rpMode to 4 so that its submission lands in the revert branch
                // above.
                ApplicationHelper.appendHtml(html, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >"
                        + "<div class=\"callout callout-info\">" + ApplicationHelper.translate(us,
                        "NOTE: This will delete the Item form Bin and return the Qty back to its Stock Record") + "</div>");
                ApplicationHelper.writeFormHiddenFields(html, scriptName, us);

                String isasset = "";
                if (rs.getInt("IsAsset") == 1) {
                    isasset = "Yes";
                } else {
                    isasset = "No";
                }
                // ID is a read-only input so that it is posted back for the revert; every other
                // value is display only.
                ApplicationHelper.appendHtml(html, " \n"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<tr><td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\"" + encodeText(rs.getString("ID")) + "\" readonly   /></td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(us, "Stock ID") + ": </td><td>" + encodeText(rs.getString("StockID")) + "</td></tr>"
                        + "<tr><td>" + us.getMaterialLabel() + ":</td><td>" + encodeText(rs.getString("Material")) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(us, "Unit Cost Price") + ": </td><td>" + ApplicationHelper.formatMoney(rs.getDouble("UnitCostPrice"), us.getCurrency(rs.getInt("Currency"))) + "</td></tr>"
                        + "<tr><td>" + us.getWarehouseLabel() + ":</td><td>" + encodeText(rs.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + us.getSupplierLabel() + ":</td><td>" + encodeText(rs.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>" + us.getOfficeLocationLabel() + ":</td><td>" + encodeText(rs.getString("OfficeLocation")) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(us, "Qty") + ": </td><td>" + ApplicationHelper.formatDecimal(rs.getDouble("Qty"), 2) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(us, "Remarks") + ": </td><td>" + encodeText(rs.getString("Remarks")) + "</td></tr>"
                        + "</table> \n"
                );
                ApplicationHelper.appendHtml(html, "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/><input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    /></form>");
                break;
        }

        // The page title uses the session's warehouse label; rpMode is passed on so renderPage can
        // match the mode.
        ApplicationHelper.renderPage(request, response, db, us, ApplicationHelper.translate(us, "Delete")
                + " " + us.getWarehouseLabel() + " " + ApplicationHelper.translate(us, "Bin Stock Item"), html, rpMode);
    }

    // The same encoder as in the listing servlet: a null value becomes "null", and the five
    // HTML-special characters become entities, so it works in both text and quoted attribute
    // values.
    private static String encodeText(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // This name is the source label that handleSqlError receives when an SQL error occurs during
    // the revert.
    @Override
    public String getServletInfo() {
        return "RawM_StockBinDel";
    }

}
