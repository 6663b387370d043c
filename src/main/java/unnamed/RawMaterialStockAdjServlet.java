/*
 * Handles stock adjustments for raw-material stock records. The default mode shows one record's
 * details with a form for quantity, direction and remarks, and modes 4 and 5 validate that form
 * and commit the change. The commit reads the record and refuses reductions below zero. Then,
 * after opening a transaction, it updates the units, inserts an adjustment row, posts a journal
 * entry keyed on that row's id, and records the request before checking the commit. The outcome is
 * written as a session message, while modes 1 to 3 produce only the page render.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @responsibility
 * 		 commit a stock adjustment request
 * 
 *
 */

@WebServlet(name = "RawM_StockAdj", urlPatterns = {"/RawM_StockAdj", "/RawM_StockAdj.jsp" })

public class RawMaterialStockAdjServlet extends ApplicationServlet {
@Override
    public void renderPage(final HttpServletRequest request,HttpServletResponse response, DbConnection db, UserSession baseUser) {
        // Two access checks run before any mode: general access first, then permission "233" with
        // the flag set to true.
        ApplicationHelper.checkAccess(request, response, baseUser, db);
        // check permissions
        ApplicationHelper.checkAccess(request, baseUser, db, "233", true);
        String local = ApplicationHelper.getScriptName(request);
        String sql = "";
        StringBuilder resp = new StringBuilder();
        // request parameters
        int readMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (readMode) {
        case 1:

       case 2:
       
       case 3:  
       break;

       case 4:
       case 5:
           // restxt collects the quick stock report shown after the message. It stays empty when
           // validation or the commit fails.
           StringBuilder restxt = new StringBuilder();
           try {
               // check integrity
               ApplicationHelper.loadRequestState(request, db, baseUser);

               // data fields
               final String suid = ApplicationHelper.getStringParam(request, "SUID");
               final String remarks = ApplicationHelper.getStringParam(request, "Remarks");
               // Type 1 means deduct, which is the form's default radio, and flips the sign. Qty 5
               // with Type 1 gives newQty -5, while Type 0 keeps +5. The positive qty is what gets
               // stored in the adjustment row.
               final int type = ApplicationHelper.readIntParam(request, "Type");
               final double qty = ApplicationHelper.getDoubleParam(request, "Qty");
               double newQty = qty;
               if (type ==1 ) {
                   newQty = newQty * (-1);
               }
               
               if (ApplicationHelper.isBlank(suid))
                   throw new ValidationException("Stock Record Not Found");

               if (ApplicationHelper.isBlank(remarks))
                   throw new ValidationException("Remarks not provided");
               
               // This test uses the unsigned qty, so zero and negative input are refused whatever
               // the type.
               if (qty <= 0)
                   throw new ValidationException("Quantity to be adjusted not provided");

               // Without privilege 130 the lookup is limited to the user's location, so a record
               // held elsewhere reads as not found.
               final Map whereParams = new HashMap();
               whereParams.put("StockID", suid);
               if (!baseUser.hasPrivilege(130)) {
                   whereParams.put("LocationID", "" + baseUser.getLocationId());
               }
               sql = "SELECT " + SqlBuilder.rawMaterialStockRecordQuery(whereParams);
               final QueryResult stock = db.query(sql);
               stock.next();
               if (ApplicationHelper.isBlank(stock.getString("ID")))
                   throw new ValidationException("The Specified Stock Record Not Found");

               // Only reductions are checked against stock. With 3 units on hand, deducting 5
               // gives 3 - 5 < 0 and is refused; additions have no limit.
               if (newQty < 0 && (stock.getDouble("UnitsInStock") - qty < 0))
                   throw new ValidationException("The Specified Stock does not have up to the specified Quantity:" + qty + " for reduction. It has: " + stock.getString("UnitsInStock") + " Units");

               // escape user input embedded in SQL literals
               final String sqlSuid = suid.replace("\\", "\\\\").replace("'", "''");
               // Backslashes are doubled first, then single quotes, so input such as it's becomes
               // it''s inside the quoted literals below.
               final String sqlRemarks = remarks.replace("\\", "\\\\").replace("'", "''");
               // construct the query
               db.beginTransaction();
               // The update is relative, adding newQty to UnitsInStock, so a negative newQty
               // deducts. It runs inside the transaction opened just above.
               sql = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+(" + newQty + ") " + " WHERE `ID` ='" + sqlSuid + "' ";
               db.execute(sql);
               // record the adjustment
               sql = "INSERT INTO `stocks_adj_rawm` set `ID` =seq_next_val('stocks_adj')," + "`StockID`= '" + sqlSuid + "'";
               sql += ",`Type`= '" + type + "'";
               sql += ",`DateTime`=UTC_TIMESTAMP() ";
               sql += ",`DateTime_`=UTC_TIMESTAMP() ";
               sql += ",`Qty`= '" + qty + "'";
               sql += ",`Remarks`= '" + sqlRemarks + "'";
               sql += ",`UserID`='" + baseUser.getUserId() + "'";
               // The adjustment row stores the stock level read before this change, not the
               // updated one.
               sql += ",`UnitsInStock`= '" + stock.getDouble("UnitsInStock") + "'";

               db.execute(sql);
               // The new adjustment id keys the journal entry and appears in its description. The
               // journal amount is qty × UnitCostPrice × ToGCRate, positive for a deduction and
               // negative for an addition. For example, 5 units at cost 2 and rate 1 give 10 when
               // deducting and -10 when adding.
               int key = db.getLastInsertId();

               // do transaction
               AccountingUtil.createJournalEntry(request, db, baseUser, key, 36, (type == 1 ? 1 : -1) * qty * stock.getDouble("UnitCostPrice") * stock.getDouble("ToGCRate"), 
            		   ApplicationHelper.getDefaultRate(),
                       ApplicationHelper.localizeText(baseUser, baseUser.getItemLabel() + " Stock Adjustment")
                               + " " + ApplicationHelper.localizeText(baseUser, "with") + " ID:" + key + " Qty:" + newQty + " on Stock-ID:" + suid + "");

               // If the connection reports the transaction as not committed, its error text is
               // thrown as a validation error. The generic catch below then handles it, so no
               // activity is logged and no users are notified.
               ApplicationHelper.recordRequest(request, db, baseUser);
               if (db.isCommitted() == false)
                   throw new ValidationException(db.getErrorMessage());

               // 5: log activity
               String atxt = baseUser.getItemLabel() + " " + ApplicationHelper.localizeText(baseUser, "Stock") + " " + ApplicationHelper.localizeText(baseUser, "Adjustment") + " " + ApplicationHelper.localizeText(baseUser, "of") + " " + newQty + " " + ApplicationHelper.localizeText(baseUser, "Units") + " " + ApplicationHelper.localizeText(baseUser, "of") + " :"
                       + stock.getString("Material") + " " + ApplicationHelper.localizeText(baseUser, "from") + " " + ApplicationHelper.localizeText(baseUser, "Stock") + " " + ApplicationHelper.localizeText(baseUser, "Record") + ":" + suid;
               // The activity log and the type 40 notification receive the same text.
               ApplicationHelper.logActivity(request, baseUser, db, atxt);
               // 6: notify users
               ApplicationHelper.notifyUsers(baseUser, db, 40, atxt);
               stock.close();
               // write success notice to the screen
               baseUser.setSuccessMessage(baseUser.getItemLabel() + " Stock Adjustment of  " + newQty + " Units of :" + stock.getString("Material") + " from Stock Record:" + suid + " ");
               // Quick report
               ApplicationHelper.appendStockUnits(db, baseUser, request, restxt);
           } catch (SQLException ex) {
               // SQL errors go to the handler, which is given this servlet's info string. Every
               // other exception, validation included, becomes the session error message, and the
               // last SQL text is logged; that text is empty if the failure came before the first
               // query.
               ApplicationHelper.handleSqlError(db.getLogWriter(), ex, baseUser, this.getServletInfo());
           } catch (Exception ex) {
               baseUser.setErrorMessage(ex.getMessage());
               ApplicationHelper.logError(baseUser, sql);
           }
           // The message is written in both outcomes, followed by any stock report in restxt.
           ApplicationHelper.writeMessage(resp, baseUser, restxt.toString());
       break;
       
       
       // The ID parameter is tried first and SUID is the fallback. If both are blank, no StockID
       // filter is set, and the form shows whichever row the query returns first.
       default:
           // preload the requested item
            String suid = "";
           // read the suid from the product link
            suid= ApplicationHelper.getParamValue(request, "ID");
           if (ApplicationHelper.isBlank(suid)) {
               suid= ApplicationHelper.getStringParam(request, "SUID");
          }
           // load the stock record
           final Map filters = new HashMap();
           if (ApplicationHelper.isNotEmpty(suid)) {
               filters.put("StockID", suid);
           }
           // This view widens beyond the user's location with privilege 102, while the commit
           // branch checks privilege 130.
           if (!baseUser.hasPrivilege(102)) {
               filters.put("LocationID", "" + baseUser.getLocationId());
           }
           QueryResult stock = db.query("SELECT " + SqlBuilder.rawMaterialStockRecordQuery(filters));
           stock.next();

           // show the cost price when permitted
           int panelMode = 0;
           
           // The cost price row is shown only with privilege 243, using the currency symbol of the
           // record's own currency.
           if (baseUser.hasPrivilege(243))
               panelMode = 1;
           // 2: the top panel
           ApplicationHelper.writeHiddenFields(resp, baseUser, local, new String[] { "rpMode", "4" });
           ApplicationHelper.appendHtml(resp, "<div>" + "<table class=\"table table-condensed table-striped\">" + "<tbody>" + "<tr>" + "<td>" + baseUser.getSupplierLabel() + "</td>" + "<td>" + ApplicationHelper.escapeHtml(stock.getString("Supplier")) + "</td>" + "</tr>" + "<tr>" + "<td>" + baseUser.getItemLabel()+ "</td>" + "<td>" + ApplicationHelper.escapeHtml(stock.getString("RawMaterial")) + "</td>" + "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(baseUser, "Units In Stock") + "</td>" + "<td>" + ApplicationHelper.formatDecimal(stock.getDouble("UnitsInStock"), 2) + "</td>" + "</tr>"
                   + ((panelMode == 1) ? ("<tr>" + "<td>" + ApplicationHelper.translate(baseUser, "Unit Cost Price") + "</td>" + "<td>" + baseUser.getCurrencySymbol(stock.getInt("Currency")) + " " + ApplicationHelper.formatDecimal(stock.getDouble("UnitCostPrice"), 2) + "</td>" + "</tr>") : "") + "<tr>" + "<td>" + baseUser.getWarehouseLabel()
                   + "</td>" + "<td>" + ApplicationHelper.escapeHtml(stock.getString("WareHouse")) + "</td>" + "</tr>" + "<tr>" + "<td>" + baseUser.getLocationLabel() + "</td>" + "<td>" + ApplicationHelper.escapeHtml(stock.getString("OfficeLocation")) + "</td>" + "</tr>" + "</tbody>" + "</table>" + "</div>");

           ApplicationHelper.appendHtml(resp, "<hr class=\"clear\" width=\"100%\" />");
           // The record id is written as the SUID field and a hidden rpMode of 4 is set above.
           // Submitting therefore routes back to the commit branch with the id it validates.
           ApplicationHelper.writeFormRow(resp, baseUser, "SUID", stock.getString("ID"), "Stock ID", local + "_ID");
           stock.close();
           ApplicationHelper.writeNumberInput(resp, baseUser, "Qty", "", ApplicationHelper.translate(baseUser, "Quantity to adjust"), true);
           // The radio values match Type in the commit: 1 deducts and is checked by default, and 0
           // adds.
           ApplicationHelper.writeCustomHtmlField(resp, baseUser, "Adjustment Type","     <input name=\"Type\"   rbig=\"1\" type=\"radio\" value=\"1\" checked />Deduct Specified Qty\n" + "     <br/>" + "     <input name=\"Type\"   rbig=\"1\" type=\"radio\"  value=\"0\"  />Add Specified Qty\n");
           // Remarks are required and capped at 250 characters, and the commit also refuses them
           // when blank.
           ApplicationHelper.writeTextAreaField(resp, baseUser, "Remarks", "", ApplicationHelper.translate(baseUser, "Remarks"), null, true,new String[]{"rows","2","maxlength","250"});
           // The account pickers use type 36, the same code the commit passes when creating the
           // journal entry.
           AccountingUtil.writeAccountPickers(resp, baseUser, db, local, 36);
           
           ApplicationHelper.writeFormActions(resp, baseUser, local);
           break;
       }
       // render the page content
       ApplicationHelper.renderPage(request, response, db, baseUser, ApplicationHelper.translate(baseUser, "Do " + baseUser.getItemLabel() + "-Stock Adjustments"), resp, readMode);
   }

    @Override
    public String getServletInfo() {
        // This name is what the SQL error handler receives as the source of a failure.
        return "RawM_StockAdj";
    }

}
