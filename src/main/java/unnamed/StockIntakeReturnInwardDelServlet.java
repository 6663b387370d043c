/*
 * Shows one return-inward intake record with a confirmation form, and on a posted revert deletes
 * it and undoes its effect on stock. The display branch loads the record through
 * editableIntakeSelect and emits a form that posts back with rpMode 4, the ID and revert=1. The
 * revert branch reloads the record under the same conditions, and inside a transaction it does the
 * following: deletes the intake, adjusts the stocks row from the latest remaining intake, drops
 * the batch header if it is now empty, removes journal entries and refreshes balances. After a
 * successful commit it logs and notifies users. Anything thrown outside the revert branch's own
 * catches leaves renderPage through sneakyRethrow.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "StockIntakeReturnInwardDel",
        urlPatterns = {"/StockIntakeReturnInwardDel",
            "/StockIntakeReturnInwardDel.jsp"
        }
)
public class StockIntakeReturnInwardDelServlet extends ApplicationServlet{

    @Override
    public void renderPage(HttpServletRequest rq, HttpServletResponse rp, DbConnection AppDb, UserSession ses) {
        try {

            WebUtil.checkAccess(rq, rp, ses, AppDb);
            // Access checks sit inside the outer try, so their failures are rethrown through
            // sneakyRethrow rather than shown as a session error.
            WebUtil.checkModuleAccess(rq, ses, AppDb, "136", true);
            String cName = WebUtil.getScriptName(rq);

            String ID = "";
            StringBuilder sb = new StringBuilder();
            int rpMode = WebUtil.getRenderMode(rq, "rpMode");
            // Modes 1 to 3 leave sb empty, modes 4 and 5 perform the revert, and any other value
            // shows the record and its form.
            switch (rpMode) {
                case 1:
                case 2:
                case 3:

                    break;

                case 4:
                case 5:
                    try {
                        // Unless revert is set to a true value, modes 4 and 5 render an empty page
                        // and change nothing.
                        boolean revert = WebUtil.isTrue(WebUtil.getParameter(rq, "revert"));
                        if (revert) {
                            // The session is validated before anything is read or changed.
                            WebUtil.validateSession(rq, AppDb, ses);
                            String tID = WebUtil.getRequestParam(rq, "ID");
                            if (WebUtil.isEmpty(tID)) {
                                throw new ValidationException(" Record Not Found");
                            }
                            Map p = new HashMap<>();
                            p.put("ID", tID);
                           
                            // The module string is "135,138". When the session lacks it and its
                            // role level is not 1, the lookup is limited to the session's own
                            // location, so records elsewhere read as not found.
                            if (!ses.hasModule("135"+","+"138") && ses.getRoleLevel() != 1) {
                                p.put("LocationID", "" + ses.getLocationId());
                            }
                            // Editable=1 and the StockIntakeEditLimit setting are the same
                            // arguments the display branch passes. A record shown in the form is
                            // therefore looked up again under the same conditions before it is
                            // changed.
                            p.put("Editable", "1");
                            QueryResult RS = AppDb.query("SELECT " + StockQueries.editableIntakeSelect(ses.getSetting("StockIntakeEditLimit"), false, p));
                            // Any failure here (no row, a read error, or an empty ID) is folded
                            // into one "not found or no longer editable" message, replacing the
                            // blank inner ValidationException.
                            try {
                                RS.next();
                                if (WebUtil.isEmpty(RS.getString("ID"))) {
                                    throw new ValidationException("");
                                }
                            } catch (Exception x) {
                                throw new ValidationException("Return Inward record:" + tID + " not found or its no longer editable");
                            }
                            String ProductNames = RS.getString("Product");
                            // The deletes, the stock update, the journal removal and the balance
                            // refresh below all run between beginTransaction and the commit.
                            AppDb.beginTransaction();
                            int refund = 0;

                            String BatchRefNo = RS.getString("BatchRefNo");
                            int BatchID = RS.getInt("BatchID");
                            boolean isLastInStock = false;

                            // The stocks row is loaded by the intake's StockID, and a missing row
                            // stops the revert before any statement has been executed.
                            QueryResult STOCKRS = AppDb.query("select * from `stocks` where `ID`=" + RS.getInt("StockID"));
                            STOCKRS.next();
                            if (WebUtil.isEmpty(STOCKRS.getString("ID"))) {
                                throw new ValidationException("The Associated Stock Record Not Found");
                            }
                            int stockId = STOCKRS.getInt("ID");
                            // isLastInStock is true when this intake's ID equals the stock's
                            // LastSID, and it decides which UPDATE shape is built below.
                            if (WebUtil.sameValue(tID, STOCKRS.getString("LastSID"))) {
                                isLastInStock = true;
                            }
                            double unitsInStock = STOCKRS.getDoubleValue("UnitsInStock");
                            double fixedq = 0;
                            double QtyReturned = RS.getDoubleValue("Qty");
                            // The revert is refused when it would remove more units than the stock
                            // holds, with fixedq as a zero tolerance. Returning 10 against 6 in
                            // stock gives 4 > 0 and throws, while 10 against 12 gives -2 and
                            // continues.
                            if ((QtyReturned - unitsInStock) > fixedq) {
                                throw new ValidationException("Some part of the product in that stock/" + ses.getWarehouseLabel() + " has been sold and thus return inwards can not be deleted");
                            }
                            double newStockQty = unitsInStock - QtyReturned;
                            //lets modify the stocksrecord
                            QtyReturned = (-QtyReturned);

                            // The intake row is deleted before the search for the latest remaining
                            // intake, so that search cannot return the row being removed.
                            AppDb.execute("delete from `stockintakes`   WHERE `ID` =" + RS.getInt("ID") + " ");

                            String MaxID = "";
                            //find the latest remaining intake of this stock

                            String lastSID = "";
                            // Finds the highest-ID intake left for the same stock, joined to its
                            // batch header by BatchID = ID_.
                            QueryResult findMaxRs = AppDb.query("select `stockintakes`.*,`stockintakes_b`.* from `stockintakes`,`stockintakes_b` where `StockID`=" + stockId + " and  `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` order by `ID` desc limit 1 ");
                            // Any failure here, including having no remaining row, leaves lastSID
                            // empty. The inner ValidationException only serves to reach this
                            // catch.
                            try {
                                findMaxRs.next();
                                if (WebUtil.isEmpty(findMaxRs.getString("ID"))) {
                                    throw new ValidationException("No Previous Return Inward Found");
                                } else {
                                    lastSID = findMaxRs.getString("ID");
                                }
                            } catch (Exception xs) {
                                lastSID = "";
                            }
                            double newLastSQty = 0;
                            if (WebUtil.isNotEmpty(lastSID)) {
                                newLastSQty = findMaxRs.getDoubleValue("Qty");
                            }

                            String ch = "";
                            String ch_ = "UPDATE `stocks` SET ";
                            // When this intake was not the stock's last, the quantity is
                            // subtracted and DateOfChange is set from the latest remaining
                            // intake's DateRegistered. When it was the last and none remain,
                            // LastSID and LastStockDate are cleared. When it was the last and
                            // another remains, LastSID points at that intake's ID.
                            if (isLastInStock == false) {
                                ch = ch_ + "`UnitsInStock` =`UnitsInStock`+(" + QtyReturned + ")," + "`DateOfChange`=date('"+findMaxRs.getString("DateRegistered")+"'),";
                            } else {
                                //check the last sale there.
                                if (WebUtil.isEmpty(lastSID)) {
                                    ch = ch_ + "`UnitsInStock` =`UnitsInStock`+(" + QtyReturned + ")," + "`LastSID` = NULL," + "`LastStockDate` = NULL";
                                } else {
                                    ch = ch_ + "`UnitsInStock` =`UnitsInStock`+(" + QtyReturned + ")," + "`LastSID` = '" + findMaxRs.getString("ID") + "',";
                                }
                            }
                            // The first and third shapes end with a comma and the second does not.
                            // Each passes through removeTrailingChar with ',' before the WHERE
                            // clause is appended.
                            String qry = WebUtil.removeTrailingChar(ch, ',');
                            AppDb.execute(qry + " WHERE `ID` =" + stockId + " ");
                            //check if there is some intake/batch to delete

                            QueryResult intakeB = AppDb.query("select count(*) as `data`   from `stockintakes` where `BatchID`=" + BatchID + "");
                            // When the deleted intake was the batch's only remaining one, the
                            // count is 0 and the batch header row in stockintakes_b is deleted
                            // too.
                            intakeB.next();
                            if (intakeB.getInt("data") == 0) {
                                AppDb.execute("delete  from `stockintakes_b` where `ID_`=" + BatchID + "");
                            }
                           
                            //delete the journal account if any
                            AccountingUtil.deleteJournalBySource(AppDb, ses, 0, WebUtil.toStockId(tID), 20);
                             //delete the journal account if any
                            AccountingUtil.deleteJournalBySource(AppDb, ses, 0, WebUtil.toStockId(tID), 21);
                            
                            // Journal entries of source kinds 20 and 21 for this record were
                            // removed just above. Balances are refreshed after the stock update
                            // and before the commit.
                            WebUtil.refreshStockBalances(rq, AppDb, ses);
                            // The log entry and the notification use the same translated text and
                            // run only after a successful commit. A failed commit throws with the
                            // database's last error, which the catch below turns into the session
                            // error.
                            if (AppDb.commit()) {
                                //log
                                WebUtil.logActivity(rq, ses, AppDb, WebUtil.translateText(ses, "Deleted") + " " + WebUtil.translateText(ses, "Return") + " " + WebUtil.translateText(ses, "Inward") + " " + WebUtil.translateText(ses, "with") + " ID:" + tID + " " + WebUtil.translateText(ses, ses.getProductNameLabel()) + ":" + ProductNames + " " + WebUtil.translateText(ses, "of") + " " + WebUtil.translateText(ses, "Stock") + " " + WebUtil.translateText(ses, "Record") + ": " + stockId + " " + WebUtil.translateText(ses, "in") + " " + WebUtil.translateText(ses, "Batch/Ref") + ":" + BatchRefNo + "");
                                WebUtil.notifyUsers(ses, AppDb, 12, WebUtil.translateText(ses, "Deleted") + " " + WebUtil.translateText(ses, "Return") + " " + WebUtil.translateText(ses, "Inward") + " " + WebUtil.translateText(ses, "with") + " ID:" + tID + " " + WebUtil.translateText(ses, ses.getProductNameLabel()) + ":" + ProductNames + " " + WebUtil.translateText(ses, "of") + " " + WebUtil.translateText(ses, "Stock") + " " + WebUtil.translateText(ses, "Record") + ": " + stockId + " " + WebUtil.translateText(ses, "in") + " " + WebUtil.translateText(ses, "Batch/Ref") + ":" + BatchRefNo + "");

                                ses.setMessage("Return Inward with ID: '" + tID + "'  Deleted");
                                
                            } else {
                                throw new ValidationException(AppDb.getLastError());
                            }
                            intakeB.release();
                        }

                    } catch (SQLException sx) {
                      // SQL errors go to logSqlError with the log writer, the session and this
                      // servlet's info string. All other exceptions are logged and their message
                      // set as the session error.
                      WebUtil.logSqlError(AppDb.getLogWriter(),sx, ses, getServletInfo());

                    } catch (Exception ex) {
                       WebUtil.logException(ex, ses);
                        ses.setError(ex.getMessage());
                    }
                    break;
                // Display branch: the record is looked up with the same ID, location and Editable
                // conditions as the revert, and nothing is changed.
                default:
                    //display the data
                    String tID = WebUtil.getRequestParam(rq, "ID");
                    // This ValidationException is outside the inner catch. It reaches the outer catch and
                    // is rethrown out of renderPage rather than shown as a session error.
                    if (WebUtil.isEmpty(tID)) {
                        throw new ValidationException(" Record Not Found");
                    }
                    Map p = new HashMap<>();
                    p.put("ID", tID);
                   
                    if (!ses.hasModule("135"+","+"138") && ses.getRoleLevel() != 1) {
                        p.put("LocationID", "" + ses.getLocationId());
                    }
                    p.put("Editable", "1");
                    QueryResult RS = AppDb.query("SELECT " + StockQueries.editableIntakeSelect(ses.getSetting("StockIntakeEditLimit"), false, p));
                    RS.next();
                    // A blank ID after next() is reported as not found or no longer editable. Like
                    // the exception above, it is rethrown out of renderPage.
                    if (WebUtil.isEmpty(RS.getString("ID"))) {
                        throw new ValidationException("The Specified Record Not Found or its no longer editable");
                    } else {

                        // Database values go through escapeHtml, and Qty is formatted to two
                        // decimals.
                        WebUtil.appendHtml(sb, "<table class=\"table table-condensed table-striped\">"
                                + "<tbody>"
                                + "<tr><td>" + WebUtil.translate(ses, "Record ID") + ": </td><td>" + escapeHtml(RS.getString("ID")) + "</td></tr>"
                                + "<tr><td>" + WebUtil.translate(ses, "Stock ID") + ": </td><td>" + escapeHtml(RS.getString("StockID")) + "</td></tr>"
                                + "<tr><td>" + ses.getProductNameLabel() + ":</td><td>" + escapeHtml(RS.getString("Product")) + "</td></tr>"
                                + "<tr><td>" + WebUtil.translate(ses, "Batch/Ref-No") + ": </td><td>" + escapeHtml(RS.getString("BatchRefNo")) + "</td></tr>"
                                + "<tr><td>" + WebUtil.translate(ses, "Date Returned") + ": </td><td>" + escapeHtml(RS.getString("DatePurchased")) + "</td></tr>"
                                + "<tr><td>" + ses.getWarehouseLabel() + ":</td><td>" + escapeHtml(RS.getString("WareHouse")) + "</td></tr>"
                                + "<tr><td>" + ses.getSupplierLabel() + ":</td><td>" + escapeHtml(RS.getString("Supplier")) + "</td></tr>"
                                + "<tr><td>" + ses.getOfficeLabel() + ":</td><td>" + escapeHtml(RS.getString("OfficeLocation")) + "</td></tr>"
                                + "<tr><td>" + WebUtil.translate(ses, "Quantity") + ": </td><td>" + WebUtil.formatNumber(RS.getDoubleValue("Qty"), 2) + "</td></tr>"
                                + "<tr><td>" + WebUtil.translate(ses, "Remarks") + ": </td><td>" + escapeHtml(RS.getString("Remarks")) + "</td></tr>"
                                + "</tbody>"
                                + "</table>"
                        );

                        // The notice warns that the refund or payment voucher recorded with the
                        // original return stays as it is.
                        WebUtil.appendHtml(sb, "<div class=\"callout callout-info\">"
                                + "Note that the Payment-Voucher/Refund registered when this stock  "
                                + "was returned will not be updated. To balance the " + ses.getSupplierLabel() + "'s account,"
                                + " you may have to write a DEBIT  " + ses.getDebitLabel() + " for the " + ses.getSupplierLabel() + ""
                                + "</div>"
                        );
                        // The form posts back with rpMode 4 plus the hidden ID and revert=1,
                        // exactly the values the revert branch reads.
                        WebUtil.appendHtml(sb, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                        WebUtil.writeRpModeInputs(sb, cName, ses);
                        WebUtil.appendHtml(sb, ""
                                + "<input  type=\"hidden\" name=\"ID\" value=\"" + escapeHtml(RS.getString("ID")) + "\"/>"
                                + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                                + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />"
                                + "</form>"
                        );
                    }

                    break;
            }
            //render the page
            WebUtil.outputPage(rq, rp, AppDb, ses, WebUtil.translate(ses, "Cancel  Returned-Stock Record"), sb, rpMode);
        } catch (Throwable thrown) {
            // sneakyRethrow always throws, so this throw statement exists only for the compiler.
            // The original Throwable, checked or not, leaves renderPage unchanged.
            throw sneakyRethrow(thrown);
        }
    }

    @Override
    public String getServletInfo() {
        return "StockIntakeReturnInwardDel";
    }

    // Escapes the five HTML-significant characters, so "a<b" becomes "a&lt;b". String.valueOf
    // turns a null value into the text "null".
    private static String escapeHtml(String s) {
        String v = String.valueOf(s);
        StringBuilder out = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so it never fails and the original exception object
        // is thrown. At the call site T is inferred as RuntimeException, so no throws clause is
        // needed.
        throw (T) thrown;
    }
}
