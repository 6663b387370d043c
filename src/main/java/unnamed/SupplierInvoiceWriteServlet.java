/*
 * Registers a service invoice owed to a supplier and posts its accounting entries in the same
 * request. With rpMode 4 or 5 it validates the posted form, looks up the supplier, inserts the
 * supplier_invoice row and writes a split journal entry. It then runs SupplierJournalWriteServlet
 * to credit the supplier and stores the resulting journal ID. For an invoice entered as paid it
 * also runs PVoucherWriteServlet and records the voucher, all between one begin and
 * finishTransaction. rpMode values outside 1 to 5 render the entry form, whose hidden rpMode of 4
 * sends the submission back into the save branch.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers on both the plain path and its .jsp form.
 */
@WebServlet(name = "Supp_SInvoiceWrite", urlPatterns =
{
        "/Supp_SInvoiceWrite",
        "/Supp_SInvoiceWrite.jsp"
})

public class SupplierInvoiceWriteServlet extends ApplicationServlet {
    
        @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession s)  {
    ApplicationHelper.initRequest(request, response, s, dbc);
        // Access code 533 guards both the form and the save; permission 157 separately gates the
        // payment fields and the voucher.
        ApplicationHelper.checkAccess(request, s, dbc, "533", true);
        String u = ApplicationHelper.getScriptName(request);
        String who = "";
        StringBuilder html = new StringBuilder();
        // rpMode picks the branch: 1 to 3 add nothing to the page, 4 and 5 save, and anything
        // else, including a first visit without rpMode, shows the form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
                
                break;
            case 2:
                
                break;
            case 3:
                break;
            case 4:
            case 5:
                // register the invoice, post its journal and, if marked paid, issue a payment voucher
                StringBuilder replyXml = new StringBuilder();
                try {
                    ApplicationHelper.verifySubmission(request, dbc, s);

                    // The record limit is enforced before any input is read, so a refusal there
                    // comes before any validation message.
                    ApplicationHelper.enforceRecordLimit(request, dbc, s, "`supplier_invoice`", 
                            s.getSupplierTerm()+" Service Invoice");
                   
                   String SupplierID = ApplicationHelper.getParamText(request, "SupplierID");
                   double AmountMain =  ApplicationHelper.getDoubleParam(request, "AmountMain");
                   double Tax =  ApplicationHelper.getDoubleParam(request, "WHTax");
                   int PaymentStatus = ApplicationHelper.getIntParam(request, "PaymentStatus"); 
                   // SupplierAmount is the sum paid now and is only used when PaymentStatus is 1.
                   double SupplierAmount = ApplicationHelper.getAmountParam(request, "SupplierAmount");
                   String BatchRefNo = ApplicationHelper.getParamText(request, "BatchRefNo");
                   String Description = ApplicationHelper.getParamText(request, "Description");
                   int Currency = ApplicationHelper.getIntParam(request, "Currency");
            
                if (ApplicationHelper.isMissing(Currency)) {
                    throw new ValidationException(ApplicationHelper.translate(s, "Transaction Currency  not provided"));
                }
             // The ToGCRate for the chosen currency multiplies both journal amounts below and is
             // stored on the invoice row.
             float currencyrate = ApplicationHelper.getToGcRate(request, s, Currency);
                   
              // An empty Date falls back to getToday().
              String Date = ApplicationHelper.getDateParam(request, s, "Date");
              if(Date.isEmpty()) {
              Date = ApplicationHelper.getToday();
              }
              
              String PaymentDueDate = ApplicationHelper.getDateParam(request, s, "PaymentDueDate");
              // A paid invoice gets no separate due date: the due date is forced to the invoice
              // date, as it is when none was entered.
              if(PaymentDueDate.isEmpty() || PaymentStatus == 1) {
              PaymentDueDate = Date;
              }
                   
                   
            // Checks stop at the first failure, in this order: supplier, then an amount above
            // zero, then description; WHTax is not checked.
            if (ApplicationHelper.isBlank(SupplierID)) {
                throw new ValidationException(ApplicationHelper.translate(s,s.getSupplierTerm())+" "+ApplicationHelper.translate(s,"not provided"));
            } else if (ApplicationHelper.isMissing(AmountMain) || AmountMain<=0) {
                throw new ValidationException(ApplicationHelper.translate(s, "Amount   not provided"));
            } else if (ApplicationHelper.isBlank(Description)) {
                throw new ValidationException(ApplicationHelper.translate(s, "Description  not provided"));
            } 
            
   
            
              String Email="",CompanyName="";
              int SGLAM=0;
       
           int businessid=0;
            // The supplier is looked up before the transaction begins, so an unknown ID throws
            // without writing anything.
            QueryResult qs0 = dbc.query(" select `ID`,`SGLAM`,`CompanyName`,`Email` from `suppliers` "+
                                 " where  `ID`='" + ApplicationHelper.escapeSql(SupplierID) + "'");
            if (qs0.next()) {
              // SGLAM, when positive, is handed to the journal entry below, and CompanyName goes
              // into the journal narration.
              SGLAM=qs0.getInt("SGLAM");
               Email=qs0.getString("Email");
               CompanyName=qs0.getString("CompanyName");
               
              } else {
                  throw new ValidationException(ApplicationHelper.translate(s,s.getSupplierTerm())+" "+ApplicationHelper.translate(s,"Account not found for")+" ID:" + SupplierID );
                 }
 
            // Everything from the insert to finishTransaction runs in this one transaction,
            // including the nested journal and voucher writes.
            dbc.begin();
       
   // The ID comes from seq_next_val('supplier_invoice') and both timestamp columns from
   // UTC_TIMESTAMP(); Amount and WHTax are stored in the invoice currency, unconverted.
   dbc.execute("INSERT INTO `supplier_invoice` set "
                          + "`ID`=seq_next_val('supplier_invoice')," + "`Date`='" + ApplicationHelper.escapeSql(Date) + "'"
                          + ",`SupplierID`='" + ApplicationHelper.escapeSql(SupplierID) + "'"
                          + ",`PaymentDueDate`='" + ApplicationHelper.escapeSql(PaymentDueDate) + "'"
                          + ",`PaymentStatus`='" + PaymentStatus + "'"
                          + ",`BatchRefNo`='" + ApplicationHelper.escapeSql(BatchRefNo) + "'"
                          + ",`Description`='" +  ApplicationHelper.escapeSql(Description) + "'"
                          + ",`Currency`='" + Currency + "'"
                          + ",`Amount`='" + AmountMain + "'"
                           + ",`WHTax`='" + Tax + "'"
                          + ",`UserID`='" + s.getUserId() + "'"
                          + ",`LocationID`='" + s.getLocationId() + "'"
                          + ",`ToGCRate`=" + currencyrate + ""
                          + ",`DateTime`=UTC_TIMESTAMP() "
                          + " ,`DateTime_`=UTC_TIMESTAMP() "); 
// newID links the journal and voucher back to this row and is returned in the reply.
int newID = dbc.getLastInsertId();
            
               // Sets the request attribute DiC_51_Man, keyed with the same 51 passed to
               // createSplitJournalEntry; a zero or negative SGLAM leaves it unset.
               if (SGLAM > 0) {
                       request.setAttribute("DiC_" + 51 + "_Man", SGLAM);
                   }
                // Both parts are converted with currencyrate: AmountMain 1000, Tax 50 and rate 2
                // give 1900 for the net part and 100 for the tax part.
                AccountingUtil.createSplitJournalEntry(request, dbc, s, newID, 51, (AmountMain-Tax)*currencyrate, Tax*currencyrate, 
                        Date, "Service-Invoice with ID:" + newID + "  ref no:" + BatchRefNo + " Name:" + CompanyName);

            request.setAttribute("ign_pre_called_amodule", true);
      
       // The net figure is passed as text because AmountMain - Tax is computed before the string
       // join, so 1000 and 50 give "950.0".
       request.setAttribute("Amount", AmountMain-Tax+"");
       request.setAttribute("Remarks", "Service Invoice :" + BatchRefNo + " " + Description);
       request.setAttribute("Type", "1");
        // TransactionCommit false is set before each nested call, and the result comes back
        // through TransactionSuccess.
        request.setAttribute("TransactionCommit", false);
       ApplicationHelper.logDebug(s, "calling credit journal");
                    // The credit journal servlet writes into a separate BufferedResponse; its new
                    // ID is read from NewSuppJournalID.
                    invokeServletQuietly(request, new BufferedResponse(), dbc, s, "/Supp_JournalWrite.jsp", SupplierJournalWriteServlet.class);
                    boolean tstatus = ApplicationHelper.isTrue(request.getAttribute("TransactionSuccess"));
                    // A failed journal throws and skips the voucher; the message includes
                    // s.getLastError().
                    if (!tstatus) {
                        throw new ValidationException("Transfered Execution For Credit "+s.getCreditTerm()+" Failed -- " + s.getLastError());
                    }
                    ApplicationHelper.logDebug(s, "Transaction Status:" + tstatus);

String jid = request.getAttribute("NewSuppJournalID").toString();
                // Stores the journal ID on the invoice row inserted above.
                dbc.execute("UPDATE `supplier_invoice` SET `JournalID` = '"+jid+"'"+ " WHERE `ID` =" + newID + "  ");
              
String pvid = "";  
  // A voucher is issued only when the invoice is entered as paid, a positive amount was paid and
  // permission 157 is held; otherwise PaidAmount and PVoucherID are left unset.
  if(PaymentStatus == 1 && SupplierAmount> 0 && s.hasPermission(157)){  
      request.setAttribute("ReceiverType", "0");
      request.setAttribute("Amount", SupplierAmount);
      request.setAttribute("Receiver", ""+s.getSupplierTerm()+" ID:" + SupplierID );
      request.setAttribute("PaymentMadeBy", "" + s.getUserName());
      request.setAttribute("PaymentApprovedBy", "" + s.getUserName());
      // Unlike the journal call, the voucher also receives PatchSeconds as "true" and the invoice
      // date reformatted by formatDateInput.
      request.setAttribute("PatchSeconds", "true");
      request.setAttribute("Purpose", ApplicationHelper.localize(s,"Money paid for Service Invoice") + ":" + BatchRefNo +" "+ Description);
      request.setAttribute("Date", ApplicationHelper.formatDateInput(s.locale, Date, ""));

        ApplicationHelper.logDebug(s,"calling payment voucher");
                    request.setAttribute("TransactionCommit", false);
                     invokeServletQuietly(request, new BufferedResponse(), dbc, s, "/PVoucher_Write.jsp", PVoucherWriteServlet.class);
        boolean pstatus = ApplicationHelper.isTrue(request.getAttribute("TransactionSuccess"));
    if(!pstatus) {
             throw new ValidationException(ApplicationHelper.translate(s, "Transfered execution for Payment Voucher failed -- " + s.getLastError()) );
             }
        // NewPVoucherID comes back from the voucher servlet; pvid stays empty when no voucher is
        // issued.
        pvid = request.getAttribute("NewPVoucherID").toString();
                    ApplicationHelper.logDebug(s,"Transaction Status:"+pstatus);
            
            // PaymentStatus was already stored by the insert, so this update only adds the paid
            // amount and the voucher link.
            dbc.execute("UPDATE `supplier_invoice` SET " + "`PaidAmount` = '"+SupplierAmount+"'" + " ,`PVoucherID` = '"+pvid+"'"+ " WHERE `ID` =" + newID + "  ");

  }  

            // Closes the transaction; isSuccess is checked afterwards and a failure is raised with
            // the database error.
            ApplicationHelper.finishTransaction(request, dbc,s);
            
            if (!dbc.isSuccess()) {
                throw new ValidationException(dbc.getError());
            }
                  
         ApplicationHelper.logActivity(request, s, dbc, ApplicationHelper.localize(s,"Registered")+" " + ApplicationHelper.localize(s,s.getSupplierTerm()) + "  Service Invoice " + ApplicationHelper.localize(s,"with") + " ID:" + newID + " " + ApplicationHelper.localize(s,"for") + " " + ApplicationHelper.localize(s,s.getSupplierTerm()) + ": " + SupplierID + " Amount:" + s.getCurrencySymbol(Currency) + AmountMain);
         s.logMessage(""+s.getSupplierTerm()+"  Service Invoice " + ApplicationHelper.translate(s,"with")+" ID: " + newID + "  " + ApplicationHelper.translate(s,"Registered") );
          // TransactionID carries newID back to the client, followed by the supplier balances that
          // appendSupplierBalances adds.
          replyXml.append("<TransactionID val=\"" + newID + "\" "
                  + " />");
          ApplicationHelper.appendSupplierBalances(dbc, s, request, replyXml);
                    qs0.close();

                } catch (SQLException e) {
                    // SQL errors are logged under this servlet's info string; other failures,
                    // including every ValidationException above, go to the session error.
                    ApplicationHelper.logError(dbc.getConnection(), e, s, this.getServletInfo());
                } catch (Exception e) {
                    s.setError(e.getMessage());
                }
                // appendReply runs after both catch blocks, so a reply is written on success and
                // on failure.
                ApplicationHelper.appendReply(html, s, replyXml.toString());
                break;
            default:
                // Hidden fields set rpMode to 4 for the submit and name the client Validate and
                // confirmmessage functions defined in the script below.
                ApplicationHelper.appendHiddenInputs(html, s, u, new String[]{
                    "rpMode", "4",
                    "validator", "pU.ps." + u + ".Validate",
                    "confirmmessage", "pU.ps." + u + ".confirmmessage"
                });
                ApplicationHelper.appendDateField(html, s, "Date","", "", ApplicationHelper.translate(s,"Transaction Date"), true);

                // The picker's element ID, u plus SupplierID, is what the Validate and confirm
                // scripts read.
                ApplicationHelper.appendSupplierPicker(html, s,  "supplierpicker", "SupplierID", ApplicationHelper.translate(s,s.getSupplierTerm()), new String[]{"id",u+"SupplierID","popupextrahint",u+"j51:c1,"+u+"j13:d1,"+u+"j14:d1"});
 ApplicationHelper.appendSupplierExtras(html, s, u);
 
              ApplicationHelper.appendPaymentExtras(html, s, u);

                // Element ID u plus Amount is read by the Validate and confirm scripts; the field
                // is required.
                ApplicationHelper.appendAmountField(html, s, "AmountMain","", s.getNumberFormat(), ApplicationHelper.translate(s,"Amount"), true, u, new String[]{"id", u + "Amount"});

                // The withholding tax field is always rendered but hidden when WHTaxEnabled is 0,
                // so WHTax then posts its default of 0.
                ApplicationHelper.appendHtml(html, "<div style=\""+ (s.getConfigInt("WHTaxEnabled") == 0 ? "display:none;":"") +" \" >");         
                
                ApplicationHelper.appendAmountField(html, s, "WHTax","0", s.getNumberFormat(), ApplicationHelper.translate(s,"WithHolding Tax"), false, u, new String[]{"id", u + "WHTax"});
   
                ApplicationHelper.appendHtml(html, "</div>");      
                
                // The reference is capped at 25 characters here and the description at 250 below.
                ApplicationHelper.appendTextFieldWithMax(html, s, "BatchRefNo", "", ApplicationHelper.translate(s,"Reference-No (Batch,Invoice)"),u + "BatchRefNo", 25);
                
                ApplicationHelper.appendTextAreaField(html, s, "Description", "", ApplicationHelper.translate(s,"Description (services rendered, purpose)"), null, true, new String[]{"maxlength", "250", "rows", "3"});
             // Without permission 157 there is no Payment Status selector, so the paid fields
             // below stay hidden.
             if(s.hasPermission(157)) {   
                    // Changing the status toggles every element with class u plus AsPaymentMade,
                    // swapping the due date block for the payment block.
                    ApplicationHelper.appendSelectField(html, s, ApplicationHelper.translate(s,"Payment Status"), "<select class=\"form-control\"  val=\"0\" name=\"PaymentStatus\" "
         + "  onchange=\"$('." + u + "AsPaymentMade').toggle();\" >" +
"<option value=\"0\" selected=\" selected\">"+ApplicationHelper.translate(s,"Pending")+"</option><option value=\"1\">"+ApplicationHelper.translate(s,"Paid")+"</option></select>");
           
         }        
                // Two blocks share this class: this one starts visible and the next starts hidden,
                // so each toggle shows exactly one of them.
                ApplicationHelper.appendHtml(html, "<div class=\"" + u +  "AsPaymentMade\" >");
                ApplicationHelper.appendDateField(html, s, "PaymentDueDate","", "", ApplicationHelper.translate(s,"Payment Due Date"), true);   
                ApplicationHelper.appendHtml(html, "</div>");
                ApplicationHelper.appendHtml(html, "<div class=\"" + u +  "AsPaymentMade\" style=\"display:none;\">");
                 
   ApplicationHelper.appendAmountField(html, s, "SupplierAmount","0", s.getNumberFormat(), ApplicationHelper.translate(s,"Amount Paid to "+s.getSupplierTerm()+""), false, u, new String[]{"id", u+"Paid"});
                                               
         // Choosing Cash (0) hides the bank details block; Bank Transfer (1) or Cheque (2) shows
         // it and scrolls it into view.
         ApplicationHelper.appendSelectField(html, s, ApplicationHelper.translate(s,"Mode of payment"), "<select  class=\"form-control\" id=\""+u+"Mode\" " +
      " val=\"0\" name=\"Mode\" "
      + "onchange=\"if(this.value==0) $('#" + u + "BankInfo').hide(); else $('#" + u + "BankInfo').show().get(0).scrollIntoView();\" >"
                        +"<option value=\"0\" selected=\" selected\">" + ApplicationHelper.translate(s,"Cash") + "</option>" 
                        +"<option value=\"1\">" + ApplicationHelper.translate(s,"Bank Transfer") + "</option>" 
                        +"<option value=\"2\">" + ApplicationHelper.translate(s,"Cheque") + "</option>     </select>"
                        );
            ApplicationHelper.appendHtml(html,(("<div id=\"" + u +  "BankInfo\" style=\"display:none;\">")));
            
            ApplicationHelper.appendPickerField(html, s, "bankaccountpicker", "BankAccID", ApplicationHelper.translate(s,"Source Bank Account"), new String[]{"id",u + "BankAccID","popupextrahint",u+"j14:c1"});
            
            ApplicationHelper.appendTextField(html, s, "BankInfo", "", ApplicationHelper.translate(s,"Transaction Info / Cheque No."), 100);
         
            ApplicationHelper.appendHtml(html,  "</div>");
            
             ApplicationHelper.appendFundPicker(html, s, dbc, u, ApplicationHelper.translate(s,"Fund"),"24","41");
          // Closes the second AsPaymentMade block opened above.
          ApplicationHelper.appendHtml(html,  "</div>");
                
                    
             // confirmmessage builds the prompt from the currency symbol, amount and chosen
             // supplier; Validate blocks the submit when the supplier is empty or the amount is 0
             // or less.
             ApplicationHelper.appendHtml(html,   "\t\t\t\t\t\t<script type=\"text/javascript\">"
                      + "\t  pU.ps." + u + ".confirmmessage=function()\n"
                      + "{\n"
                      + " return '" + ApplicationHelper.translate(s,"About to execute  a") + " '+' "+s.getSupplierTerm()+" Service Invoice " + ApplicationHelper.translate(s,"Transaction of Amount") + ": '+getcomboattr($$('" + u + "CurrencyID'),'valuesymbol')+' '+$$$('" + u + "Amount')+'<br/> " + ApplicationHelper.translate(s,"for") + " "+s.getSupplierTerm()+":<br/> ID: '+$$$('" + u + "SupplierID')+'<br/>'+$('#" + u + "SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/> " + ApplicationHelper.translate(s,"SHOULD I CONTINUE") + "?';"
                      + "};\n"
                      + "\t  pU.ps." + u + ".Validate=function()\n"
                      + "{\n"        + "if ($$$('" + u + "SupplierID')==\"\" ) "
                      + "{alert('" + ApplicationHelper.translate(s,"select a registered") + " "+s.getSupplierTerm()+"');return false;}\n"                         
                      + "if($$$('" + u + "Amount')<=0) {alert('" + ApplicationHelper.translate(s,"Amount cannot be 0") + "'); return false;}\n"
                      + " return true;"
                      + "};\n"
                      + "</script>");
 // Account pickers are written for 51, 13 and 14, matching the j51, j13 and j14 hints given to the
 // supplier picker.
 AccountingUtil.writeAccountPickers(html, s, dbc, u,51,13,14);
         ApplicationHelper.appendPostScript(html, s, u);
                break;
        }
        
        // The same title wraps every branch, including the empty output of rpMode 1 to 3.
        ApplicationHelper.renderPage(request, response, dbc, s,  ApplicationHelper.translate(s,"Register "+s.getSupplierTerm()+"'s Service Invoice"), html,rpMode);
    }

    // The returned string is what logError records for SQL failures in this servlet.
    @Override
    public String getServletInfo() {
    return "Servlet/Page Supp_SInvoiceWrite";
    }

    

}
