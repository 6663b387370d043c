/*
 * Records a quantity of stock sent back to its supplier and writes the matching accounting
 * entries. With an rpMode outside 1 to 5, the method looks up one stock record, shows its details
 * and emits a form carrying the record ID, revert=1, NewQty and Notes. When that form comes back
 * in case 4 or 5, the quantity is checked against UnitsInStock. Then, inside one database
 * transaction, the code inserts a stocks_returned row, lowers the stock, runs
 * SupplierJournalWriteServlet for a supplier debit and creates a split journal entry for group 19.
 * Errors become session messages, and the page is rendered through ApplicationHelper.renderPage
 * after the switch.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registers stock returned outward to a supplier.
 */
@WebServlet(name = "StockIntakeReturnOutward", urlPatterns = {"/StockIntakeReturnOutward", "/StockIntakeReturnOutward.jsp"})
public class StockIntakeReturnOutward extends ApplicationServlet {

    // Dispatches on rpMode: 1 to 3 add nothing to the page body, 4 and 5 process a submitted
    // return, and any other value builds the entry form.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        QueryResult rs = null;
        // Access and privilege "139" are checked before any parameter is read or any query runs.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPrivilege(request, session, db, "139", true);
        final String SCRIPT_NAME = ApplicationHelper.getScriptName(request);
        String fieldValue = "";
        StringBuilder pageOutput = new StringBuilder(); //contains the html buffer
        int rpMode = ApplicationHelper.getParamInt(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                try {
                    // Only a request carrying the hidden revert field does any work; without it,
                    // case 4 or 5 renders an empty page body.
                    if (ApplicationHelper.isTrue(ApplicationHelper.getParam(request, "revert"))) { // the return form was submitted
                        ApplicationHelper.loadSettings(request, db, session);
                        String stockId = ApplicationHelper.getParamString(request, "ID");
                        double qty = ApplicationHelper.getParamDouble(request, "NewQty");

                        String notes = ApplicationHelper.getParamString(request, "Notes");
                        // look up the current stock record
                        Map searchCriteria = new HashMap();
                        searchCriteria.put("StockID", stockId);
                        // Users without privilege 102 only see stock at their own location, so an
                        // ID from another location finds no row and ends in the not-found error
                        // below.
                        if (session.hasPrivilege(102) == false) {
                            searchCriteria.put("LocationID", "" + session.getLocationId());
                        }
                        rs = db.query("SELECT " + SqlBuilder.stockRecordQuery(searchCriteria));

                        // The result of next() is not tested directly; an empty ID or any
                        // exception while reading the row is turned into the single not-found
                        // ValidationException, which replaces the inner empty message.
                        try {
                            rs.next();
                            if (ApplicationHelper.isEmpty(rs.getString("ID"))) {
                                throw new ValidationException("");
                            }
                        } catch (Exception exception) {
                            throw new ValidationException("Stock  record:" + stockId + " not found or its not accessible");
                        }

                        // Both checks run before the transaction opens, so a rejected quantity
                        // changes nothing; with 10 units in stock, NewQty 12 fails here and NewQty
                        // 0 fails on the next check.
                        if (qty > rs.getDoubleValue("UnitsInStock")) {
                            throw new ValidationException("Returned quantity exceeds the units in stock");
                        }
                        if (qty <= 0) {
                            throw new ValidationException("Returned Qty  not provided");
                        }

                        // This transaction covers the insert, the stock decrement and both journal
                        // writes; the journal servlet is later passed TransactionCommit=false.
                        db.beginTransaction();

                        // Summary text reused in the supplier journal remarks and the activity
                        // log; the amount is qty × UnitCostPrice in the record's currency, e.g. 3
                        // × 12.5 = 37.5.
                        String remarks = " " + ApplicationHelper.translate(session, "Stock") + "-ID: " + stockId + " "
                                + ApplicationHelper.translate(session, session.getSupplierLabel())
                                + "-ID: " + rs.getString("SupplierID")
                                + ":" + rs.getString("Supplier") + " "
                                + notes + " " + ApplicationHelper.translate(session, "Qty") + ": " + qty + " "
                                + ApplicationHelper.translate(session, "Amount") + ": " + session.getCurrencyCode(rs.getInt("Currency")) + " " + (qty * rs.getDoubleValue("UnitCostPrice"));

                        int supplierId = rs.getInt("SupplierID");
                        int stockRecordId = rs.getInt("ID");
                        double unitCostPrice = rs.getDoubleValue("UnitCostPrice");
                        int currencyId = rs.getInt("Currency");
                        double rateToGc = rs.getDoubleValue("ToGCRate");

                        // Both DateTime columns get UTC_TIMESTAMP() and the ID comes from
                        // seq_next_val; the free-text notes go through escapeSqlLiteral because
                        // they sit inside quotes, and the other values are numbers.
                        db.executeUpdate("INSERT INTO `stocks_returned` (`ID` ,"
                                + "`SupplierID` ,`StockID` ,`DateTime` ,`DateTime_` ,`Qty` ,`UnitCostPrice` ,`Currency` ,"
                                + "`UserID` ,`Remarks` ,`ToGCRate` "
                                + ")VALUES (seq_next_val('stocks_returned') , '" + supplierId + "', " + stockRecordId + ", UTC_TIMESTAMP(), "
                                + "UTC_TIMESTAMP(), " + qty + ", "
                                + unitCostPrice + ", "
                                + "'" + currencyId + "', "
                                + session.getUserId() + ", '" + escapeSqlLiteral(notes) + "', "
                                + "'" + rateToGc + "' "
                                + ")");
                        // The new return ID is the source ID of the split journal entry below; the
                        // delete servlet removes journals by this same ID and group 19.
                        int stockReturn_ID = db.lastInsertId();

                        // The decrement is computed in SQL against the current column value rather
                        // than writing back the value read earlier.
                        db.executeUpdate("update `stocks` set "
                                + " `UnitsInStock`=`UnitsInStock`-" + qty
                                + " " + " where `ID`=" + stockRecordId);

                        //create a debit journal
                        boolean havePrivilegeToAct = session.hasPrivilege(109);

                        // Without privilege 109 a ValidationException ends processing before the
                        // journal servlet is called.
                        if (havePrivilegeToAct == false) {
                            throw new ValidationException("You need to have the privilege for Writing " + session.getSupplierLabel() + " " + session.getPayableLabel());
                        }

                        //call journal write servlet
                        String journalDate = ApplicationHelper.formatDate(session.currentDate);
                        double journalAmount = qty * rs.getDoubleValue("UnitCostPrice");
                        request.setAttribute("ToGCRate", rs.getDoubleValue("ToGCRate"));
                        request.setAttribute("SupplierID", rs.getString("SupplierID"));
                        request.setAttribute("Currency", rs.getInt("Currency"));
                        request.setAttribute("Amount", journalAmount);
                        request.setAttribute("Remarks", "Returned To Supplier:" + remarks);
                        request.setAttribute("Type", "0");
                        request.setAttribute("Date", journalDate);
                        request.setAttribute("TransactionCommit", false);

                        ApplicationHelper.logDebug(session, (Object) "calling debit journal");

                        //write journal entry
                        invokeServlet(request, new BufferedResponse(), db, session, "/Supp_JournalWrite.jsp", SupplierJournalWriteServlet.class);
                        boolean results = ApplicationHelper.toBoolean(request.getAttribute("TransactionSuccess"));

                        // A false result aborts with the session's error message appended.
                        if (results == false) {
                            throw new ValidationException("Transfered Execution For Debit " + session.getPayableLabel() + " Failed -- " + session.getErrorMessage());
                        }
                        ApplicationHelper.logDebug(session, (Object) ("Transaction Status:" + results));

                        // look up the supplier's ledger account
                        int supplierAccountId = 0;
                        // The supplier row must exist; dRs is released on both the error path and
                        // the success path before going on.
                        QueryResult dRs = db.query(" select `ID`,`SGLAM` from `suppliers`  where "
                                + " `ID`='" + supplierId + "'");

                        if (dRs.next() == false) {
                            dRs.release();
                            throw new ValidationException(ApplicationHelper.translateCaption(session, session.getSupplierLabel())
                                    + " " + ApplicationHelper.translateCaption(session, "Account not found for")
                                    + " ID:" + supplierId);
                        }
                        supplierAccountId = dRs.getInt("SGLAM");
                        dRs.release();
                        // An SGLAM of zero or less leaves DiD_19_Man unset on the request that is
                        // handed to createSplitJournalEntry.
                        if (supplierAccountId > 0) {
                            request.setAttribute("DiD_19_Man", supplierAccountId);
                        }

                        // The amount is converted by ToGCRate before the split entry is made, e.g.
                        // 37.5 × 2.0 = 75.0, and group 19 matches the account pickers written on
                        // the form.
                        AccountingUtil.createSplitJournalEntry(request, db, session, stockReturn_ID, 19, (journalAmount * rateToGc), journalDate,
                                "Return Outward to " + session.getSupplierLabel() + " with ID:" + stockReturn_ID);
                        // finishRequest runs first, and db.isSuccess() then decides whether the
                        // operation is reported as failed with db.getError().
                        ApplicationHelper.finishRequest(request, db, session);
                        if (db.isSuccess() == false) {
                            throw new ValidationException(db.getError());
                        }

                        // Logging and the status message are reached only after every write above
                        // succeeded.
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Registered") + " " + ApplicationHelper.translate(session, "Return") + "-" + ApplicationHelper.translate(session, "to") + "-" + ApplicationHelper.translate(session, session.getSupplierLabel()) + " " + remarks);
                        session.setStatus("Return-to-" + session.getSupplierLabel() + " Registered");
                        rs.release();
                    }
                } catch (SQLException e) {
                    // SQLExceptions go to reportError through the connection's writer; any other
                    // exception, ValidationException included, is stored as the session error.
                    ApplicationHelper.reportError(db.getWriter(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setError(e.getMessage());
                }
                break;
            }
            default: {
                // The ID read here is both the lookup key and the value echoed into the form's
                // hidden ID field.
                String stockId_ = ApplicationHelper.getParamStringSafe(request, "ID");
                Map searchCriteria = new HashMap();
                searchCriteria.put("StockID", stockId_);
                if (session.hasPrivilege(102) == false) {
                    searchCriteria.put("LocationID", "" + session.getLocationId());
                }
                rs = db.query("SELECT " + SqlBuilder.stockRecordQuery(searchCriteria));

                // With no matching row the method sets an error and breaks, so the page renders
                // with an empty body.
                if (rs.next() == false) {
                    session.setError(ApplicationHelper.translateCaption(session, "Record") + "  " + ApplicationHelper.translateCaption(session, "not found"));
                    rs.release();
                    break;//no record was found
                }

                // The opening form tag carries rpMode="4", matching the branch that handles the
                // submission.
                ApplicationHelper.appendHtml(pageOutput, new StringBuilder().append("<table class=\"table table-condensed table-striped\">").
                        append("\n<tbody><tr><td>").append(ApplicationHelper.translateCaption(session, "Stock ID")).append(": </td><td>").append(rs.getString("ID")).append("</td></tr>").
                        append("<tr><td>").append(session.getProductLabel()).append(":</td><td>").append(rs.getString("PID")).append(" : ").append(rs.getString("Product")).append("</td></tr>").
                        append("<tr><td>").append(session.getWarehouseLabel()).append(":</td><td>").append(rs.getString("WID")).append(" : ").append(ApplicationHelper.escapeHtml(rs.getString("WareHouse"))).append("</td></tr>").
                        append("<tr><td>").append(session.getSupplierLabel()).append(":</td><td>").append(rs.getString("SupplierID")).append(" : ").append(ApplicationHelper.escapeHtml(rs.getString("Supplier"))).append("</td></tr>").
                        append("<tr><td>").append(ApplicationHelper.translateCaption(session, "Last Stock Date")).append(": </td><td>").append(rs.getString("LastStockDate")).append("</td></tr>").
                        append("<tr><td>").append(ApplicationHelper.translateCaption(session, "Units In Stock")).append(": </td><td>").append(ApplicationHelper.formatNumber(rs.getDoubleValue("UnitsInStock"), 2)).append("</td></tr>").
                        append("</tbody>").
                        append("</table>").
                        append("<form rpMode=\"4\" method=\"post\" action=\"StockIntakeReturnOutward.jsp\" targetcontainer=\"1\" >").toString());
                ApplicationHelper.appendNavigation(pageOutput, SCRIPT_NAME, session);
                // The hidden revert and ID fields are exactly what the case 4 branch reads.
                ApplicationHelper.appendHtml(pageOutput, "<input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input  type=\"hidden\" name=\"ID\" value=\"" + stockId_ + "\"/>");
                // NewQty starts at "0", which the submit branch rejects as not provided unless the
                // user changes it.
                ApplicationHelper.appendNumberInput(pageOutput, session, "NewQty", "0", ApplicationHelper.translateCaption(session, "Quantity Returned"), true);
                // Notes are capped at 150 characters in the browser through the maxlength
                // attribute.
                ApplicationHelper.appendTextareaField(pageOutput, session, "Notes", "", ApplicationHelper.translateCaption(session, "Notes"), null, false, new String[]{"rows", "3", "maxlength", "150"});
                // add an account picker
                AccountingUtil.writeAccountPickers(pageOutput, session, db, SCRIPT_NAME, 19);
                ApplicationHelper.appendHtml(pageOutput, "<input class=\"btn btn-primary\" type=\"submit\" value=\"Register Returned  Items\"/></form>");
                rs.release();
            }//end of default case

        }//end of request switch

        // Reached by every branch, including those that leave pageOutput empty.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translateCaption(session, "Register Quantity Returned to Supplier"), pageOutput, rpMode);

    }//end of method

    @Override
    public String getServletInfo() {
        // The name passed to reportError when an SQLException is caught.
        return "StockIntakeReturnOutward";
    }

    // escapes backslashes and single quotes for use inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // Backslashes are doubled first so the backslash added before a quote is not doubled
        // again; "it's" becomes "it\'s", "a\b" becomes "a\\b", and null is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
