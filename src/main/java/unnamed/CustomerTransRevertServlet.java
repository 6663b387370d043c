/*
 * Cancels a customer invoice in two phases through `renderPage`. The first request shows the
 * invoice and customer details with a form asking for a reason. When that form posts back with
 * `revertinvoice`, the servlet undoes the invoice's effects: customer balance, the
 * last-transaction chain, line items, stock, points, material usage and linked journals. It then
 * deletes the invoice and either archives it in `_d` tables or, when `nosavedeleted` is set, in
 * `_e` tables tied to one `EditSN`. An internal caller can pass `TransactionCommit` false so the
 * work joins its transaction and is reported through the `TransactionSuccess` attribute instead of
 * a page. The servlet calls `JournalRevertServlet` that same way for a linked credit journal.
 * `sqlText` escapes the free text placed inside SQL string literals.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL patterns reach this servlet, so the form built below can post back to the `.jsp` path
 * and land here again for the second phase.
 */
@WebServlet(name = "Cust_TransRevert3", urlPatterns = {"/Cust_TransRevert3", "/Cust_TransRevert3.jsp"})

public class CustomerTransRevertServlet extends ApplicationServlet  {
    
    // Chooses the phase by the raw `revertinvoice` parameter. Either way, the same invoice row,
    // fetched once under the reversion limit, drives every later step. All errors are handled by
    // the two catch blocks at the end rather than being thrown out, except when called internally.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request,
                                   HttpServletResponse response,
                                   DbConnection conn,
                                   UserSession session) {
        
             // Access is checked before any parameter or database row is read.
             ApplicationHelper.checkAccess(request, response, session, conn);

                // An internal caller, such as the credit-journal revert started further down, sets
                // `ign_pre_called_amodule` true, which turns off both pre-checks passed to the
                // privilege check. Both arguments always get the same value.
                boolean checkPre = true;
                 if (ApplicationHelper.isAttributeSet(request.getAttribute("ign_pre_called_amodule")) && ApplicationHelper.isAttributeTrue(request.getAttribute("ign_pre_called_amodule"))) {
                    checkPre = false;
                }
          ApplicationHelper.checkModulePrivilege(request, session, conn, "149", checkPre, checkPre);
        
		// Kept for `writeScriptName`, which places it inside the confirmation form.
		final String scriptName = ApplicationHelper.getScriptName(request);
                final String vsEmpty = "";
                StringBuilder sb = new StringBuilder();                
			
		// Defaults to true, meaning this call owns the database transaction, writes the page, logs
		// and notifies. False means a caller owns the transaction: errors are rethrown, and
		// success or failure is reported through the `TransactionSuccess` request attribute.
		boolean transactionCommit = true;
                if (ApplicationHelper.isAttributeSet(request.getAttribute("TransactionCommit"))) {
                    transactionCommit = ApplicationHelper.isAttributeTrue(request.getAttribute("TransactionCommit"));
                }
                try {
                // A non-empty `ID_` overrides `ID`; internal callers pass `ID_`, while the
                // confirmation form posts `ID`.
                int transactionID = ApplicationHelper.getIntParam(request, "ID");
                if (ApplicationHelper.hasText(ApplicationHelper.getParamValue(request, "ID_"))) {
                    transactionID = ApplicationHelper.getIntParam(request, "ID_");
                }

               // These tokens feed `editableInvoiceQuery`: `ID` picks the invoice and `Editable`
               // is always "1" here.
               Map<String, String> tokenVars = new HashMap<String, String>();

                tokenVars.put("ID", transactionID + "");

                tokenVars.put("Editable", "1");

                 // Prepends a computed `Amount` column to the query produced from the
                 // `InvoiceRevertionLimit` setting. For example, Total 100, Vat 15 and ToGCRate 2
                 // give 230. An invoice outside the limit yields no row.
                 QueryResult rsInvoice = conn.query("select ((`Total`+`Vat`)*`ToGCRate`) as `Amount` , " + SqlBuilder.editableInvoiceQuery(session.getSetting("InvoiceRevertionLimit"), false, false, tokenVars));

                // No row means the invoice is missing or past the limit. The exception is caught
                // below and its message is stored as the session error.
                if (conn.rowCount(rsInvoice) <= 0) {
                    throw new ValidationException("Transaction Record not found or no longer reverseable");
                }
                // Only the first row is used; later steps read `ReceiptID`, `LTID`, `Supplied`,
                // `CR_JournalID` and other columns from it.
                rsInvoice.next();
                // User ID 1 bypasses the location check. For example, an invoice at location 3
                // viewed from location 5 is rejected for user 7 but allowed for user 1.
                if (rsInvoice.getInt("LocationID") != session.getLocationId() && session.getUserId() != 1) {
                    throw new ValidationException("The transaction did not occur in your " + session.getLocationLabel() + " ");
                }
                    // No `revertinvoice` parameter means the details and the reason form are
                    // shown; nothing is changed.
                    if (!ApplicationHelper.hasText(ApplicationHelper.getRawParam(request, "revertinvoice"))) {
                    
                        String PrintID = "";
                        String titleStr = "";
                        String custEmail = "";
                        String custMobile = "";
                        String custPhone = "";
                        String custJobtitle = "";
                        String custCompany = "";
                        int custID = rsInvoice.getInt("CustomerID");

                        // `TRIM` drops the outer spaces left by the concatenation when the first
                        // or last name is empty.
                        QueryResult rsCust = conn.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`   where  `ID`='" + custID + "'");
                        rsCust.next();
                        String custName = rsCust.getString("CustName");
                        custCompany = rsCust.getString("CompanyName");
                        custJobtitle = "";
                        titleStr = ApplicationHelper.formatTitle(rsCust.getString("Title"));
                        // Falls back to the phone number whenever the mobile value fails
                        // `isValidMobile`.
                        if (ApplicationHelper.isValidMobile(rsCust.getString("MobileNumber"))) {
                            custMobile = rsCust.getString("MobileNumber");
                        } else {
                            custMobile = rsCust.getString("PhoneNumber");
                        }
                        
                        String custAddress = rsCust.getString("Address") + " " + rsCust.getString("State_Region") + " " + rsCust.getString("Country");
                       
                        rsCust.close();

                        // the default customer's own details are kept in `customers1`
                        if (ApplicationHelper.isDefaultCustomer(custID, "0")) {
                            // From here `custID` holds the `CustomerIDA` value and is used only to
                            // read `customers1`. The ID row in the table below still prints the
                            // invoice's `CustomerID`. If no `customers1` row exists, the
                            // `customers` values read above are kept.
                            custID = rsInvoice.getInt("CustomerIDA");
                            QueryResult rsCust1 = conn.query("select * from `customers1`   where  `ID`='" + custID + "'");

                            if (rsCust1.next()) {
                                custName = rsCust1.getString("Name");
                                custMobile = rsCust1.getString("Mobile");
                                custAddress = rsCust1.getString("Address");
                                custCompany = null;
                                titleStr = "";
                            }
                            rsCust1.close();
                        }
                  
                    // Customer and invoice text fields go through `escapeHtml` before being placed
                    // in the table. The form opened at the end posts back to this servlet's `.jsp`
                    // path.
                    ApplicationHelper.appendHtml(sb,new StringBuilder().append("<h3 class=\"underline\">").append(session.getTransactionLabel()).append("  Transaction Details</h3>")
                            .append("<table class=\"table table-condensed table-striped\">")
                                    .append("       <tbody>")
                                    .append("<tr><td>").append(session.getCustomerLabel()).append(" ID:</td><td>").append(rsInvoice.getInt("CustomerID")).append("</td></tr>")
                                    .append("<tr><td>").append(ApplicationHelper.label(session, "Phone Number")).append(": </td> <td>").append(ApplicationHelper.escapeHtml(custMobile)).append("</td></tr><tr><td>").append(session.getNameLabel()).append(":</td><td>").append(ApplicationHelper.escapeHtml(titleStr)).append(" ").append(ApplicationHelper.escapeHtml(custName)).append("</td></tr>")
                                    .append("<tr><td>").append(session.getCompanyLabel()).append(":</td><td>").append(ApplicationHelper.escapeHtml(custCompany)).append("</td></tr><tr><td>").append(ApplicationHelper.label(session, "Address")).append(": </td><td>").append(ApplicationHelper.escapeHtml(custAddress)).append("</td>")
                                     .append(" </tr><tr><td>").append(session.getTransactionLabel())
                                    .append(" ID:</td><td>").append(rsInvoice.getInt("ID")).append("</td></tr>")
                                    .append("     <tr><td>").append(ApplicationHelper.label(session, "Date/Time")).append(": </td><td>").append(ApplicationHelper.formatDateTime(session.timeZone, session.getDateFormat(), rsInvoice.getString("DateTime"))).append("</td></tr>")
                                    .append("<tr><td>").append(session.getLocationLabel()).append(" ID:</td><td>").append(rsInvoice.getString("LocationID"))
                                    .append("</td></tr><tr><td>").append(ApplicationHelper.label(session, "Amount")).append(": </td><td>").append(session.getCurrency()).append(" ")
                                    .append(ApplicationHelper.formatDecimal(rsInvoice.getDouble("Amount"), 2))
                                    .append("</td></tr><tr><td>").append(session.getUserLabel()).append(" ID:</td><td>").append(rsInvoice.getString("UserID"))
                                    .append("</td></tr><tr><td>").append(ApplicationHelper.label(session, "Notes/Remarks")).append(": </td><td>").append(ApplicationHelper.escapeHtml(rsInvoice.getString("Notes"))).append("</td></tr>")
                                     .append("</tbody>")
                                                                       
                            .append("</table>").append("<form  method=\"post\"  action=\"Cust_TransRevert3.jsp\" targetcontainer=\"1\" >").toString());
                    // Writes the script name between the table and the form fields, inside the
                    // open form.
                    ApplicationHelper.writeScriptName(sb, scriptName, session);
                             
                    // Refills the reason from a previous submission. The hidden `revertinvoice`
                    // field switches the next request to the revert phase, and the hidden `ID`
                    // carries the ID resolved above.
                    ApplicationHelper.appendHtml(sb,new StringBuilder().append("<p>").append(ApplicationHelper.label(session, "Reason/Purpose for canceling")).append(": <textarea    name=\"Reason\" required  rows=\"3\" cols=\"20\" >").append((ApplicationHelper.hasText(ApplicationHelper.getRawParam(request, "Reason")) ? ApplicationHelper.getParam(request, "Reason") : "")).append("</textarea></p>")
                            .append("<input  type=\"hidden\" name=\"revertinvoice\" value=\"1\"/>")
                            .append("<input  type=\"hidden\" name=\"ID\" value=\"").append(transactionID ).append("\"/>")
                            .append("<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>")
                            .append("</form>").toString());
                    
                    } else {

                        // The transaction is started only when this call owns it; a nested call
                        // runs inside the caller's transaction.
                        if(transactionCommit) {    
                            ApplicationHelper.startTransaction(request, conn, session);
                            
                        }

                        // A missing reason becomes empty. An empty reason is rejected only on the
                        // delete path; on the edit path (`nosavedeleted` set), it may be empty.
                        String reason = ApplicationHelper.getParam(request, "Reason");
                        if(reason == null) {
                            reason = vsEmpty;
                        }                            
                        if (!ApplicationHelper.isAttributeSet(request.getAttribute("nosavedeleted")) && reason.isEmpty()) {
                            throw new ValidationException("You did not specify your reason for canceling this transaction");
                        }
                        // These values are copied from the invoice row now because that row is
                        // deleted further down.
                        int orecID = rsInvoice.getInt("ReceiptID");
                        int orecID2 = rsInvoice.getInt("ReceiptID2");
                        int custID = rsInvoice.getInt("CustomerID");
                        // `custIDA` is the invoice's `CustomerID` here, not the `CustomerIDA`
                        // column used for display.
                        int custIDA  = custID;
                        double amount = rsInvoice.getDouble("Amount");
                        int oLTID = rsInvoice.getInt("LTID");
                        int oLTType = rsInvoice.getInt("LTType");
                        
                        int CR_JournalID = rsInvoice.getInt("CR_JournalID");

                        // Reads the head of the customer's last-transaction chain, as an ID and a
                        // type, before any update touches the customer row.
                        QueryResult rsC = conn.query("SELECT `LTID`,`LTType` from  `customers` where `ID`=" + custIDA);
                        rsC.next();
                        int cLTID = rsC.getInt("LTID");
                        int cLTType = rsC.getInt("LTType");
                        rsC.close();
                        // `beginTransaction` follows `startTransaction`, and both run only when
                        // this call owns the transaction. The reads above come before it.
                        if(transactionCommit) {
                            conn.beginTransaction();
                        }
                        
                        // Summary text for the activity log and notifications, built while the
                        // invoice row can still be read.
                        String tInfo = ApplicationHelper.translate(session, session.getCustomerLabel()) + "-ID: " + custIDA + " " + ApplicationHelper.translate(session, "Type")
                                + ": " + ApplicationHelper.translate(session, session.transactionTypes[1]) + " ID:" + transactionID + " "
                                + ApplicationHelper.translate(session, "Date") + ": " + rsInvoice.getString("DateTime") + " "
                                + ApplicationHelper.translate(session, "Amount")+ ": " + session.getCurrency() + " " + amount 
                                + " " + ApplicationHelper.translate(session, session.getUserLabel()) + ": " + rsInvoice.getString("UserID") + " "
                                + ApplicationHelper.translate(session, "Notes") + ": " + rsInvoice.getString("Notes") + " "
                                + ApplicationHelper.translate(session, "Reason") + ": " + reason;
                        
                        // Adds the invoice amount back to the running balance. For example, a
                        // balance of -500 and an amount of 230 give -270.
                        conn.execute("update `customers` set `CurrentBal`=`CurrentBal` +(" + (amount) + ") where  `ID`='" + (custID) + "'");
                        // When the customer's head link points at this invoice (type 1), the head
                        // is replaced by the invoice's own predecessor link, removing the invoice
                        // from the chain.
                        if (cLTID == transactionID && cLTType == 1) {                            
                            conn.execute("update `customers` set `LTID`='" + oLTID + "',`LTType`='" + oLTType + "'   where  `ID`='" + custID + "'");
                        } else {
                            if(custIDA > 0) {
                                // walk the customer's last-transaction chain until the link to this invoice is found
                                while (cLTID != 0 && cLTType != 0) {
                                    String tbl = "";
                                    // Link types 1, 2, 3 and 10 map to their tables; any other
                                    // type leaves `tbl` empty.
                                    switch (cLTType) {
                                        case 1:
                                            tbl = "invoice";
                                            break;
                                        case 2:
                                            tbl = "receipts";
                                            break;
                                        case 3:
                                            tbl = "journals";
                                            break;
                                        case 10:
                                            tbl = "pvoucher";
                                            break;
                                    }
                                    // The `CustomerID` filter keeps the walk within this
                                    // customer's records. A missing record raises the validation
                                    // error below, which rolls back an owned transaction.
                                    QueryResult rsLTM = conn.query("select  `LTID`,`LTType` from `" + tbl + "` where `ID`=" + cLTID + " and `CustomerID`=" + custIDA);
                                    if (conn.rowCount(rsLTM) > 0) {
                                        rsLTM.next();
                                        int nLTID = rsLTM.getInt("LTID");
                                        int nLTType = rsLTM.getInt("LTType");
                                        rsLTM.close();
                                        // The balance is credited before checking whether this
                                        // record is the one linking to the invoice, so the
                                        // matching record is credited too.
                                        conn.execute("update `" + tbl + "` set `CurrentBal`=`CurrentBal`+(" + (amount) + ") where `ID`=" + cLTID + " and `CustomerID`=" + custIDA);
                                        if (transactionID == nLTID && nLTType == 1) {
                                            conn.execute("update `" + tbl + "` set `LTID`='" + oLTID + "',`LTType`='" + oLTType + "'  where `ID`=" + cLTID + " and `CustomerID`=" + custIDA);
                                            break;
                                        } else {
                                            cLTID = nLTID;
                                            cLTType = nLTType;
                                        }
                                    } else {
                                        throw new ValidationException("Transaction Record(s) in chain not found");
                                    }
                                }
                            }
                        }
                        // Stays 0 on the delete path; on the edit path it becomes the `EditSN` of
                        // the history row.
                        int editSN = 0;
                        if (ApplicationHelper.isAttributeSet(request.getAttribute("nosavedeleted"))) {                                    
                            String updateStr = "Edited by: " + session.getUserId() + " on: " + ApplicationHelper.formatDate(session.timeZone, session.getDateFormat()) + " Reason: " + reason;  
                            // Copies the invoice into `invoice_e` with a new `EditSN` from
                            // `seq_next_val` and the edit text as `Reason`. The update below finds
                            // that copy by the value `lastInsertId` returns.
                            conn.execute("insert into `invoice_e` select * ,seq_next_val('invoice_e')  as `EditSN`,'" + sqlText(updateStr) + "' as `Reason` from `invoice` where `ID`=" + transactionID);
                            editSN = conn.lastInsertId();
                            
                            conn.execute("update `invoice_e` set `Notes`=concat(`Notes`,' ','" + sqlText(updateStr) + "') where `EditSN`=" + editSN);                            
                        }
                        // `hasSerItems` later gates the raw-material and stock-usage reversals,
                        // which apply only to invoices with service items.
                        boolean hasSerItems = false;
                        QueryResult rsServ = conn.query("select * from `servicesitems` where `InvoiceID`=" + transactionID);
                        if (conn.rowCount(rsServ) > 0) {    
                            hasSerItems = true;
                            // Service lines are archived to `servicesitems_d` on the delete path,
                            // or to `servicesitems_e` under the edit number, before being deleted.
                            if (!ApplicationHelper.isAttributeSet(request.getAttribute("nosavedeleted"))) {    
                               conn.execute("insert into `servicesitems_d` select * from `servicesitems` where `InvoiceID`=" + transactionID);
                            } else {
                               conn.execute("insert into `servicesitems_e` select * ,'" + editSN + "' as `EditSN` from `servicesitems` where `InvoiceID`=" + transactionID);
                            }
                            conn.execute("delete from `servicesitems` where `InvoiceID`=" + transactionID);    
                            
                        }
                        rsServ.close();
                        // The join with `invoice` limits the lines to those whose invoice row
                        // still exists, so this must run before the invoice delete further down.
                        QueryResult rsServ1 = conn.query("select `Supplied`,`StockID`,`Qty`,`DateTimeWritten` from `productsitems`,`invoice` where `productsitems`.`InvoiceID`=`invoice`.`ID` and `productsitems`.`InvoiceID`=" + transactionID);
                        if (conn.rowCount(rsServ1) > 0) {
                            // goods already supplied go back into stock
                            if (rsInvoice.getInt("Supplied") == 1) {
                                while (rsServ1.next()) {
                                    conn.execute("update `stocks` set  `UnitsInStock`=`UnitsInStock`+" + rsServ1.getString("Qty")
                                            + ",`DateOfChange`=date('" + rsServ1.getString("DateTimeWritten") + "')" + " where `ID`="
                                            + rsServ1.getInt("StockID"));
                                        }
                            }
                            // Product lines are archived the same way as service lines, then
                            // deleted.
                            if (!ApplicationHelper.isAttributeSet(request.getAttribute("nosavedeleted"))) {                                        
                                conn.execute("insert into `productsitems_d` select * from `productsitems` where `InvoiceID`=" + transactionID);
                            } else {
                                conn.execute("insert into `productsitems_e` select * ,'" + editSN + "' as `EditSN` from `productsitems` where `InvoiceID`=" + transactionID);
                            }
                            conn.execute("delete from `productsitems` where `InvoiceID`=" + transactionID);    
                        }
                        rsServ1.close();

                        // Only the delete path copies the invoice to `invoice_d` and appends the
                        // deletion text to its notes. The edit path already copied it to
                        // `invoice_e`.
                        if (!ApplicationHelper.isAttributeSet(request.getAttribute("nosavedeleted"))) {
                            conn.execute("insert into `invoice_d` select * from `invoice` where `ID`=" + transactionID );                            
                            String udpateStr = "  Deleted by: " + session.getUserId() + " on: " + ApplicationHelper.formatDate(session.timeZone, session.getDateFormat()) + " Reason: " + reason;
                            conn.execute("update `invoice_d` set `Notes`=concat(`Notes`,' ','" + sqlText(udpateStr) + "') where `ID`=" + transactionID);
                                                        
                        }
                        // The invoice row goes last among the invoice data, after its lines were
                        // archived and removed.
                        conn.execute("delete from `invoice` where `ID`=" + transactionID);
                        // Removes the journals linked to this invoice as their source, once for
                        // each of four source codes.
                        AccountingUtil.deleteJournalBySource(conn, session, 0, transactionID, 3);
                        AccountingUtil.deleteJournalBySource(conn, session, 0, transactionID, 38);
                        AccountingUtil.deleteJournalBySource(conn, session, 0, transactionID, 43);

                        AccountingUtil.deleteJournalBySource(conn, session, 0, transactionID, 4);
                        // Participant rows are deleted without being archived, and only when
                        // participant tracking is on.
                        if (session.getIntSetting("TrackServiceParticipants") == 1) {
                             conn.execute("delete from `serviceparticipants` where `InvoiceID`=" + transactionID);
                        }
                        
                        // Each log row contributes `-PType*Points`. For example, rows (PType 1,
                        // 50) and (PType -1, 20) give -50 + 20 = -30, which is added to
                        // `PointBal`. `logID` ends as the ID of the last row read.
                        if (session.getIntSetting("PointAccuSystem") == 1) {
                            double pAdjust = 0;
                            int logID = 0;
                            QueryResult rsPAdjust = conn.query("select `ID`,((-1)*`PType`*`Points`) as `AddValue` from `pointslog` where `InvoiceID`=" + transactionID);
                            while (rsPAdjust.next()) {
                                pAdjust += rsPAdjust.getDouble("AddValue");
                                logID = rsPAdjust.getInt("ID");
                            }
                            rsPAdjust.close();
                            // Runs only when a row with a positive ID was read. Later log rows for
                            // the customer, those with an ID above `logID`, get their running
                            // `Balance` shifted by the same adjustment.
                            if (logID > 0) {
                                conn.execute("update `customers` set `PointBal`=`PointBal`+(" + pAdjust + ") where  `ID`='" + custID + "'");
                                conn.execute("delete from `pointslog` where `InvoiceID`=" + transactionID);
                                conn.execute("update `pointslog` set `Balance`=`Balance`+(" + pAdjust + ") where  `CustomerID`=" + custID + " and `ID`>'" + logID + "'");
                            }
                        }       
                        
                        // Only the first batch row for the invoice is used. Each usage record is
                        // deleted, its quantity is returned to `stocks_rawm`, and its journal is
                        // removed; then the batch row is deleted.
                        if(hasSerItems && session.getRawMaterialsModule() == 1 && session.getIntSetting("MaterialUsageRenderedService")  == 1) {
                            QueryResult rsRMUB = conn.query("select `ID_`  from `rawmaterialsused_b` where `InvoiceID`=" + transactionID + "");
                            if (rsRMUB.next()) {
                                int batchID = rsRMUB.getInt("ID_");
                                rsRMUB.close();
                                if (batchID > 0) {
                                    QueryResult rsRMU = conn.query("select *  from `rawmaterialsused` where `BatchID`=" + batchID + "");
                                    while (rsRMU.next()) {
                                        int recID = rsRMU.getInt("ID");
                                        conn.execute("delete from `rawmaterialsused`   WHERE `ID` =" + recID + " ");
                                        String udpateStrsi = "UPDATE `stocks_rawm` SET " + "`UnitsInStock` = `UnitsInStock` + " + rsRMU.getString("Qty") + "";
                                        conn.execute(udpateStrsi + " WHERE `ID` =" + rsRMU.getString("StockID") + " ");
                                        AccountingUtil.deleteJournalBySource(conn, session, 0, recID, 18);
                                    }
                                    rsRMU.close();
                                    conn.execute("delete  from `rawmaterialsused_b` where `ID_`=" + batchID + "");
                                }
                            }
                        }
                        
                        // Mirrors the raw-material reversal for product usage: quantities return
                        // to `stocks` and each usage journal is removed under its own source code.
                        if(hasSerItems && session.getStockModule() == 1 && session.getIntSetting("ProductUsageRenderedService")  == 1) {
                            QueryResult rsRMUB = conn.query("select `ID_`  from `stock_used_b` where `InvoiceID`=" + transactionID + "");
                            if (rsRMUB.next()) {
                                int batchID = rsRMUB.getInt("ID_");
                                rsRMUB.close();
                                if (batchID > 0) {
                                    QueryResult rsRMU = conn.query("select *  from `stock_used` where `BatchID`=" + batchID + "");
                                    while (rsRMU.next()) {
                                        int recID = rsRMU.getInt("ID");
                                        conn.execute("delete from `stock_used`   WHERE `ID` =" + recID + " ");
                                        String udpateStrsi = "UPDATE `stocks` SET " + "`UnitsInStock` = `UnitsInStock` + " + rsRMU.getString("Qty") + "";
                                        conn.execute(udpateStrsi + " WHERE `ID` =" + rsRMU.getString("StockID") + " ");
                                        AccountingUtil.deleteJournalBySource(conn, session, 0, recID, 35);
                                    }
                                    rsRMU.close();
                                    conn.execute("delete  from `stock_used_b` where `ID_`=" + batchID + "");
                                }
                            }
                        }
                        
                        // revert the linked credit journal inside the same transaction
                        if(CR_JournalID > 0) {
                            // Builds an internal request so that `JournalRevertServlet` runs its
                            // revert phase on `CR_JournalID` inside this transaction, with
                            // pre-checks off and its own commit disabled. Its output goes to a
                            // `BufferedResponse` and is not written here. `nosavedeleted` is
                            // forwarded only when `isAttributeFlagged` holds, and the reason only
                            // when non-empty.
                            InternalRequest ir3 = new InternalRequest(request, null);                    
                            ir3.setAttribute("ign_pre_called_amodule", true);
                            ir3.setAttribute("revertjournal", "1");
                            ir3.setAttribute("ID_", CR_JournalID);
                            if(ApplicationHelper.isAttributeFlagged(request.getAttribute("nosavedeleted"))) {
                               ir3.setAttribute("nosavedeleted", "true");
                            }
                            if (ApplicationHelper.hasText(reason)) {
                                ir3.setAttribute("Reason", reason);
                            }
                            ir3.setAttribute("TransactionCommit", false);
                            ApplicationHelper.logDebug(session, "calling credit journal revertion");
                            invokeServletServlet(ir3, new BufferedResponse(), conn, session, "/Cust_TransRevert6.jsp", JournalRevertServlet.class);
                            // Lowers the customer's counter by one for the reverted credit
                            // journal.
                            conn.execute("update `customers` set `CommisionCount`=`CommisionCount`-1  where `ID`=" + custID);
                        }
                        
                        // A failed finish surfaces as a validation error, which the generic catch
                        // turns into a session error followed by a rollback.
                        if (transactionCommit) {
                            ApplicationHelper.finishTransaction(request, conn, session);
                            if (!conn.transactionSucceeded()) {
                                throw new ValidationException(conn.getErrorMessage());
                            }
                        }
                        
                        if(transactionCommit) {
                            // Logging and notification happen only after an owned transaction
                            // finished successfully, so they never report a rolled-back revert.
                            ApplicationHelper.logActivity(request, session, conn, ApplicationHelper.translate(session, "Reverted") + " " + ApplicationHelper.translate(session, "Transaction") + ":" + tInfo);
                            ApplicationHelper.notifyUsers(session, conn, 9, ApplicationHelper.translate(session, "Reverted") + " " + ApplicationHelper.translate(session, "Transaction") + ":" + tInfo);

                            String revertRecord = "";
                            // If the invoice's receipt still exists, the user is redirected to the
                            // receipt revert page with both receipt IDs. The `return` skips the
                            // page write below.
                            if (orecID > 0) {
                                QueryResult rsRec = conn.query("select * from `receipts` where `ID`=" + orecID);
                                if (conn.rowCount(rsRec) > 0) {
                                    session.addSuccessMessage("Transaction Reverted " + "<div class=\"callout callout-info\">" + "You may also cancel/revert the associated receipt for the amount paid <br/>"
                                            + " if the associated receipt is still within the allowed receipt cancellation period</div>");
                                    rsRec.close();
                                    ApplicationHelper.redirect(request, response, "Cust_TransRevert4.jsp?t=1&ID=" + orecID + "&IDR2=" + orecID2);
                                    return;
                                }
                                rsRec.close();
                            }

                            // In this phase `sb` is still empty, so the page written below carries
                            // only the session messages.
                            session.addSuccessMessage("Transaction Reverted");
                        }
                                        
                    }
                    
                }catch (SQLException ex) {
                     // SQL errors are logged under the servlet's info name. A nested call marks
                     // failure and rethrows, which `@SneakyThrows` allows for the checked
                     // exception. An owned call rolls back and still writes the page.
                     ApplicationHelper.logError(conn.getLogWriter(), ex, session, getServletInfo());    
                     if (!transactionCommit) {
                         request.setAttribute("TransactionSuccess", false);
                         throw ex;
                     } else {
                         conn.rollback();
                     }
                } catch (Exception ex) {
                    // Validation messages reach the user through the session error. Otherwise the
                    // handling matches the SQL branch: rethrow when nested, roll back when owned.
                    session.setError(ex.getMessage());
                    if (!transactionCommit) {
                         request.setAttribute("TransactionSuccess", false);
                         throw ex;
                     } else {
                         conn.rollback();
                     }
                 }

         // A nested call reaches this line only without an exception, so it reports success here
         // instead of rendering.
         if(transactionCommit) {
        ApplicationHelper.writePage(request, response, conn,session,ApplicationHelper.label(session, ""), sb,0);
         } else {
             request.setAttribute("TransactionSuccess", true);
         }

    }
    
    // Returns empty for null, doubles backslashes and single quotes, and strips NUL characters.
    // For example, `O'Brien\x` becomes `O''Brien\\x`.
    private static String sqlText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''").replace("\0", "");
    }

    // Also used as the label when SQL errors are logged in `renderPage`.
    @Override
    public String getServletInfo() {
        return "Cust_TransRevert3";
    }
}
