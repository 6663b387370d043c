/*
 * Adds to or deducts from one product stock record and posts a matching journal entry. The default
 * step loads a stock record by ID or SUID, shows its details and renders a form with quantity,
 * direction, remarks and account pickers that posts with rpMode 4. rpMode 4 or 5 validates the
 * input, re-reads the record under the same location filter and updates UnitsInStock. It then
 * inserts a stocks_adj row and uses that row's ID for the journal entry. plainTextTarget holds the
 * last SQL text built, so it can be recorded when an exception is caught.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockAdj",
   urlPatterns = {"/StockAdj", "/StockAdj.jsp"})
public class StockAdjustment extends ApplicationServlet {

   /**
    * Renders the content for Stock Adjustment
    *
    * @param request
    * @param response
    * @param dbc Database connection
    * @param session
    */
   @Override
   public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession session) {

      StringBuilder pageContent;
      // Access is checked first with the response, then against the code "197".
      ApplicationHelper.checkAccess(request, response, session, dbc);
      ApplicationHelper.checkAccess(request, session, dbc, "197", true);

      final String scriptName = ApplicationHelper.getScriptName(request);
      String plainTextTarget = "";

      pageContent = new StringBuilder();
      // rpMode 1 to 3 render an empty page, 4 and 5 apply the adjustment, and any other value
      // shows the form.
      int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

      switch (rpMode) {
         case 1:
         case 2:
         case 3:
            break;
         case 4:
         case 5:
            // buffer collects the stock items appended after a successful adjustment; on failure
            // it stays empty and the reply below still runs.
            StringBuilder buffer = new StringBuilder();
            try {
               ApplicationHelper.loadSettings(request, dbc, session);

               String uid = ApplicationHelper.getStringParam(request, "SUID");
               String remarks = ApplicationHelper.getStringParam(request, "Remarks");
               // Type 1 means deduct, so the signed adjQty becomes negative: Qty 5 gives -5. Any
               // other type keeps it positive, while qty stays unsigned and is what gets stored in
               // stocks_adj.
               int adjType = ApplicationHelper.getIntValue(request, "Type");
               double qty = ApplicationHelper.getDoubleParam(request, "Qty");
               double adjQty = qty;
               if (adjType == 1) {
                  adjQty = -1 * qty;
               }

               // validation
               if (ApplicationHelper.isBlank(uid)) {
                  throw new ValidationException("Stock Record Not Found");
               }
               if (ApplicationHelper.isBlank(remarks)) {
                  throw new ValidationException("Remarks not provided");
               }
               // Zero and negative quantities are rejected, so the direction comes only from Type.
               if(qty<=0){
                  throw new ValidationException("Quantity to be adjusted not provided");
               }
               Map<String, String> filter = new HashMap<>();
               // Without permission 102 the lookup is restricted to the user's location, so a
               // stock ID from another location finds no row and gives the not-found error.
               filter.put("StockID", uid);
               if (!session.hasPermission(102)) {
                  filter.put("LocationID", "" + session.getLocationId());
               }
               // The query text is kept in plainTextTarget so recordError can store it if a later
               // step fails.
               plainTextTarget = "SELECT " + SqlBuilder.stockRecordQuery(filter);
               QueryResult rsCheck = dbc.executeQuery(plainTextTarget);
               rsCheck.next();
               if (ApplicationHelper.isBlank(rsCheck.getString("ID"))) {
                  throw new ValidationException("The Specified Stock Record Not Found");
               }
               // use the ID as stored in the database for the statements below
               uid = rsCheck.getString("ID");
               // Only deductions are bounded: with 3 units in stock, deducting 5 gives 3 - 5 = -2
               // and is rejected; additions have no upper check.
               if(adjQty<0 && rsCheck.getDouble("UnitsInStock")-qty<0){
                   throw new ValidationException("The Specified Stock does not have up to the specified Quantity:"+qty
                           +" for reduction. It has: "+rsCheck.getString("UnitsInStock")+" Units");
               }

               // begin database udpate
               dbc.beginTransaction();
               // update main stock
               plainTextTarget = "UPDATE `stocks` "
                       + "SET `UnitsInStock` = `UnitsInStock`+(" + adjQty + ") "
                       + " WHERE `ID` =" + uid + " ";
               // adjQty is wrapped in parentheses so a deduction yields UnitsInStock+(-5.0) rather
               // than two adjacent signs.
               dbc.executeUpdate(plainTextTarget);

               // add new stock adjustment entry; quotes in the remarks are escaped
               plainTextTarget = "INSERT INTO `stocks_adj` set "
                       + "`ID` =seq_next_val('stocks_adj')"
                       + ",`StockID`= '" + uid + "'"
                       + ",`Type`= '" + adjType + "'"
                       + ",`DateTime`=UTC_TIMESTAMP() "
                       + ",`DateTime_`=UTC_TIMESTAMP() "
                       + ",`Qty`= '" + qty + "'"
                       + ",`Remarks`= '" + remarks.replace("\\", "\\\\").replace("'", "''") + "'"
                       + ",`UserID`='" + session.getUserId() + "'"
                       + ",`UnitsInStock`= '" + rsCheck.getDouble("UnitsInStock") + "'";
               // The row stores the unsigned qty with its Type, and UnitsInStock holds the level
               // read before this adjustment; backslashes in remarks are doubled before quotes.
               dbc.executeUpdate(plainTextTarget);
               // The stocks_adj ID just generated becomes the journal reference, so it is read
               // immediately after the insert.
               int journalId= dbc.getLastInsertId();
               // The amount is qty times UnitCostPrice times ToGCRate, positive for a deduction
               // and negative for an addition: qty 5, cost 2.0 and rate 1.5 give 15.0 for Type 1
               // and -15.0 for Type 0. Journal type 23 matches the account pickers the form
               // writes.
               AccountingUtil.createJournalEntry(request, dbc, session, journalId, 23,
                       (adjType == 1 ? 1 : -1) * qty * rsCheck.getDouble("UnitCostPrice") * rsCheck.getDouble("ToGCRate"),
                       ApplicationHelper.getAccountCode(),ApplicationHelper.translate(session,"Stock Adjustment")+" "+ApplicationHelper.translate(session,"with")+" ID:"+journalId+" Qty:"+adjQty+" on Stock-ID:"+uid+"");
               // end database update
               ApplicationHelper.saveSettings(request, dbc, session);
               // Statement failures surface here through dbc.isSuccessful; the ValidationException
               // is caught below, so no activity log or notification is written.
               if (!dbc.isSuccessful()) {
                  throw new ValidationException(dbc.getErrorMessage());
               }
               // save audit-trail 
               String errMsg = ApplicationHelper.translate(session, "Stock") + " "
               + ApplicationHelper.translate(session, "Adjustment") + " "
               + ApplicationHelper.translate(session, "of") + " "
               + adjQty + " "
               + ApplicationHelper.translate(session, "Units") + " "
               + ApplicationHelper.translate(session, "of") + " :"
               + rsCheck.getString("Product") + " "
               + ApplicationHelper.translate(session, "from") + " "
               + ApplicationHelper.translate(session, "Stock") + " "
               + ApplicationHelper.translate(session, "Record") + ":"
               + uid;
               // The same text goes to the activity log and to notifyUsers with the code 18.
               ApplicationHelper.logActivity(request, session, dbc, errMsg);
               ApplicationHelper.notifyUsers(session, dbc, 18, errMsg);
               rsCheck.close();
               session.logMessage("Stock Adjustment of  "+adjQty+" Units of :" + rsCheck.getString("Product") + " from Stock Record:" + uid + " ");

               // proceed
               ApplicationHelper.appendStockItems(dbc, session, request, buffer);

            } catch (SQLException e) {
               // SQL errors are logged with the servlet name; other exceptions set the session
               // error and record the last SQL text built, which may be the lookup, the update or
               // the insert.
               ApplicationHelper.logSqlError(dbc.getConnection(), e, session, getServletInfo());
            } catch (Exception e) {
               session.setErrorMessage(e.getMessage());
               ApplicationHelper.recordError(session, plainTextTarget);
            }
            // output return message
            ApplicationHelper.appendReply(pageContent, session, buffer.toString());
            break;
         default:
            // The form step accepts ID and falls back to SUID, the name this form itself posts
            // back.
            String suid = ApplicationHelper.getOptionalParam(request, "ID");
            if (ApplicationHelper.isBlank(suid)) {
               suid = ApplicationHelper.getStringParam(request, "SUID");
            }

            Map<String, String> filter = new HashMap<>();
            // With no stock ID the filter holds at most the location entry, and the first row of
            // the result is shown.
            if (ApplicationHelper.hasValue(suid)) {
               filter.put("StockID", suid);
            }
            if (!session.hasPermission(102)) {
               filter.put("LocationID", "" + session.getLocationId());
            }
            QueryResult rsStocks = dbc.executeQuery("SELECT " + SqlBuilder.stockRecordQuery(filter));
            rsStocks.next();
            int showCost = 0;
            // Unit cost is shown only with permission 243; the selling price is always shown.
            if (session.hasPermission(243)) {
               showCost = 1;
            }
            // The form posts with rpMode 4, which routes it into the adjustment branch.
            ApplicationHelper.appendFormOpen(pageContent, session, scriptName, new String[]{"rpMode", "4"});
            ApplicationHelper.appendHtml(pageContent,
                    "<div>" + // open stock details
                    "<table class=\"table table-condensed table-striped\">"
                    + "<tbody>"
                    + // Supplier
                    "<tr>"
                    + "<td>" + session.getSupplierLabel() + "</td>"
                    + "<td>" + escapeHtml(rsStocks.getString("Supplier")) + "</td>"
                    + "</tr>"
                    + // Product
                    "<tr>"
                    + "<td>" + session.getProductLabel() + "</td>"
                    + "<td>" + escapeHtml(rsStocks.getString("Product")) + "</td>"
                    + "</tr>"
                    + // Units
                    "<tr>"
                    + "<td>" + ApplicationHelper.label(session, "Units In Stock") + "</td>"
                    + "<td>" + ApplicationHelper.formatNumber(rsStocks.getDouble("UnitsInStock"), 2) + "</td>"
                    + "</tr>"
                    + (showCost == 1
                            ? "<tr>"
                            + "<td>" + ApplicationHelper.label(session, "Unit Cost Price") + "</td>"
                            + "<td>" + session.getCurrencySymbol(rsStocks.getInt("Currency")) + " "
                            + ApplicationHelper.formatNumber(rsStocks.getDouble("UnitCostPrice"), 2) + "</td>"
                            + "</tr>" : "")
                    + "<tr>"
                    + // Selling price
                    "<td>"
                    + ApplicationHelper.label(session, "Selling Price") + "</td>"
                    + "<td>" + session.getCurrencySymbol(rsStocks.getInt("Currency")) + " "
                    + ApplicationHelper.formatNumber(rsStocks.getDouble("SellingPrice"), 2) + "</td>"
                    + "</tr>"
                    + // ware house
                    "<tr>"
                    + "<td>" + session.getWarehouseLabel() + "</td>"
                    + "<td>" + escapeHtml(rsStocks.getString("WareHouse")) + "</td>"
                    + "</tr>"
                    + // office-location 
                    "<tr>"
                    + "<td>" + session.getOfficeLabel() + "</td>"
                    + "<td>" + escapeHtml(rsStocks.getString("OfficeLocation")) + "</td>"
                    + "</tr>"
                    + "</tbody>"
            + "</table>" + "</div>");

            ApplicationHelper.appendHtml(pageContent, "<hr class=\"clear\" width=\"100%\" />");
               // The SUID hidden field carries the ID as returned by the database, which the
               // adjustment step reads back.
               ApplicationHelper.appendHiddenIdField(pageContent, session, "SUID", rsStocks.getString("ID"), 
                    "Stock ID",scriptName+"_ID");
            ApplicationHelper.appendQuantityInput(pageContent, session, "Qty", "", ApplicationHelper.label(session, "Quantity to adjust"), true);
            // Type 1, Deduct, is checked by default, matching the branch that negates the
            // quantity.
            ApplicationHelper.appendRadioGroup(pageContent, session, "Adjustment Type",
                    "     <input name=\"Type\"   rbig=\"1\" type=\"radio\" value=\"1\" checked />Deduct Specified Qty\n"
                    + "     <br/>     <input name=\"Type\"   rbig=\"1\" type=\"radio\"  value=\"0\"  />Add Specified Qty\n");
            // Remarks are required in the form and capped at 250 characters; the adjustment step
            // also rejects blank remarks.
            ApplicationHelper.appendTextareaField(pageContent, session, "Remarks", "", ApplicationHelper.label(session, "Remarks"), null, true, new String[]{"rows", "2", "maxlength", "250"});
            // Account pickers use type 23, the same type passed to createJournalEntry.
            AccountingUtil.writeAccountPickers(pageContent, session, dbc, scriptName, 23);
            
            ApplicationHelper.appendSubmitButton(pageContent, session, scriptName);
            
            break;
      }
      // Rendered for every mode, with the reply or form built above as content.
      ApplicationHelper.renderPage(request, response, dbc, session, ApplicationHelper.label(session, "Do Stock Adjustments"), pageContent, rpMode);
   }

   // Escapes ampersand first, then <, >, double and single quotes; a null value prints as "null".
   private static String escapeHtml(String value) {
      return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
              .replace("\"", "&quot;").replace("'", "&#39;");
   }

   @Override
   public String getServletInfo() {
      return "StockAdj";
   }
}
