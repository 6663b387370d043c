/*
 * Shows one service invoice from supplier_invoice and, while it is still pending, lets a permitted
 * user mark it paid. A post carrying save2 re-reads the invoice and runs PVoucherWriteServlet
 * inside a database transaction to issue a payment voucher. It then stamps the invoice with status
 * 1, the paid amount and the voucher ID. Control then falls through to the display path, which
 * queries the invoice again so the page shows any change just saved. That path builds a details
 * table and, for a pending invoice, appends a mark-paid form whose submission returns to this same
 * servlet with save2 set.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers on both the plain path and its .jsp form, so either URL reaches the same handler.
 */
@WebServlet(name = "Supp_SInvoiceViewDetails", urlPatterns =
{
    "/Supp_SInvoiceViewDetails",
    "/Supp_SInvoiceViewDetails.jsp"
})
public class SupplierInvoiceViewServlet extends ApplicationServlet{
    

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession s)  {
      ApplicationHelper.initRequest(request, response, s, dbc);
    // Access is checked with code 534 before anything is read; the mark-paid step below also needs
    // permissions 533 and 157.
    ApplicationHelper.checkAccess(request, s, dbc, "534", true);
    // u is used below as a prefix for element IDs such as Mode, BankInfo and BankAccID, so the
    // client scripts address this page's own elements.
    String u = ApplicationHelper.getScriptName(request);
    // rpMode stays 0 because this page has a single display mode, whether or not a save ran first.
    int rpMode = 0;
     
    StringBuilder html = new StringBuilder();

       // The save path runs only when save2 is present, which the mark-paid form below posts as a
       // hidden field.
       if (ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "save2")))  {
            try {
            ApplicationHelper.verifySubmission(request, dbc, s);
            
            // Parsing and re-printing normalises the ID, so " 0042 " becomes "42"; a non-numeric
            // ID throws and ends in the generic catch below.
            String id = String.valueOf(Long.parseLong(ApplicationHelper.getParamText(request, "ID").trim()));
                  
            Map<String,String> wa2 = new HashMap<>();            
            wa2.put("ID", id);
            
            // The invoice is re-read from the database, so the status check and the supplier,
            // currency and reference handed to the voucher come from the stored row rather than
            // from the form.
            QueryResult qs = dbc.query("SELECT "+ SqlBuilder.supplierInvoiceQuery(wa2));
            qs.next();

    // mark the pending invoice as paid by issuing a payment voucher
    if(s.hasPermission(533) && qs.getInt("PaymentStatus") == 0 && s.hasPermission(157)) {
            // Opens the transaction that the voucher write and the status update share;
            // finishTransaction below closes it.
            dbc.begin();         
                
        // The paid amount is what the user typed into SupplierAmount, which may differ from the
        // invoice's stored Amount.
        double amd = ApplicationHelper.getAmountParam(request, "SupplierAmount");
        
        // These request attributes are the inputs handed to the nested payment voucher servlet;
        // payer and approver are both the current user.
        request.setAttribute("SupplierID", qs.getString("SupplierID"));
       
        request.setAttribute("Currency", qs.getString("Currency"));
        request.setAttribute("ReceiverType", "0");
        request.setAttribute("Amount", amd);
        request.setAttribute("Receiver", ""+s.getSupplierTerm()+" ID:" + qs.getString("SupplierID"));
        request.setAttribute("PaymentMadeBy", "" + s.getUserName());
        request.setAttribute("PaymentApprovedBy", "" + s.getUserName());
        request.setAttribute("Purpose", ApplicationHelper.localize(s,"Money paid for Service Invoice") + ":" + qs.getString("BatchRefNo") +" "+ qs.getString("Description"));

        ApplicationHelper.logDebug(s,"calling payment voucher");
                    // TransactionCommit is set to false before the nested call, and the outcome is
                    // read back from TransactionSuccess rather than from the call itself.
                    request.setAttribute("TransactionCommit", false);
                     // The voucher servlet writes into a separate BufferedResponse, so its page
                     // output does not go into this response.
                     invokeServletQuietly(request, new BufferedResponse(), dbc, s, "/PVoucher_Write.jsp", PVoucherWriteServlet.class);
        boolean tstatus = ApplicationHelper.isTrue(request.getAttribute("TransactionSuccess"));
    // A failed voucher throws before the invoice update, and the generic catch below moves the
    // message into the session error.
    if(!tstatus) {
             throw new ValidationException(ApplicationHelper.translate(s, "Transfered execution for Payment Voucher failed -- " + s.getLastError()) );
             }
        // NewPVoucherID is read from the request after the nested voucher servlet returns, and it
        // links the invoice to its voucher.
        String pvid = request.getAttribute("NewPVoucherID").toString();
                    ApplicationHelper.logDebug(s,"Transaction Status:"+tstatus);
            
            // Setting PaymentStatus to 1 makes both the save condition above and the form below
            // skip this invoice on later requests.
            dbc.execute("UPDATE `supplier_invoice` SET `PaymentStatus` = 1 ," + "`PaidAmount` = '"+amd+"'" + " ,`PVoucherID` = '"+pvid+"'"+ " WHERE `ID` =" + id + "  ");
              ApplicationHelper.finishTransaction(request, dbc,s);
            
            // isSuccess is checked after finishTransaction; a failure there is raised with the
            // database's error text.
            if (!dbc.isSuccess()) {
                throw new ValidationException(dbc.getError());
            }                                                       

          ApplicationHelper.logActivity(request, s, dbc, "Marked Paid  " + ApplicationHelper.localize(s,"Service Invoice") + " " + ApplicationHelper.localize(s,"with") + " ID:" + id);
           
            s.logMessage("Service Invoice with id:" + id + " Marked Paid");
            }
            qs.close();
        } catch (SQLException e) {
            ApplicationHelper.logError(dbc.getConnection(), e, s, this.getServletInfo());
        } catch (Exception e) {
            s.setError(e.getMessage());
        }
    }

    // The display reads ID again, as an empty string when it is absent, and runs after the save
    // path so the table shows the status as it now stands.
    String id = ApplicationHelper.getParamOrEmpty(request, "ID");
    
        Map<String,String> wa = new HashMap<>();            
            wa.put("ID", id);
            
            QueryResult rs = dbc.query("SELECT "+ SqlBuilder.supplierInvoiceQuery(wa));
            rs.next();

        // Nothing is rendered unless the query yields a row with an ID; an unknown ID leaves html
        // empty.
        if (ApplicationHelper.isPresent(rs.getString("ID"))) {
            
           ApplicationHelper.appendHtml(html,  "<table class=\"table table-condensed table-striped\">     <tr><td>"+ApplicationHelper.translate(s,"ID")+": </td><td>" + rs.getString("ID") + "</td>     </tr><tr>" +
"<td>"+ApplicationHelper.translate(s,"Payment Status")+"</td><td>\n" );
           // Only status 1 shows the paid icon; every other value shows as pending.
           if (rs.getInt("PaymentStatus") == 1) {
        ApplicationHelper.appendHtml(html, "<i class=\"taskicon green fa fa-check \" title=\"Paid\"/>");
                    } else {
        ApplicationHelper.appendHtml(html, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
                    }
                    // Supplier name, reference and description pass through escapeHtml; both dates
                    // are formatted with the DateTime_ column alongside the stored value.
                    ApplicationHelper.appendHtml(html,  "\t </td>"+
"     </tr><tr><td>"+ApplicationHelper.translate(s,"Date")+"</td>" +
"<td>" + ApplicationHelper.formatDate(s.locale, s.getDateFormat(), rs.getString("Date"), rs.getString("DateTime_")) + "</td>" +
"     </tr><tr>" +
"<td>"+ApplicationHelper.translate(s,"Payment Due Date")+"</td><td>" + ApplicationHelper.formatDate(s.locale, s.getDateFormat(), rs.getString("PaymentDueDate"), rs.getString("DateTime_")) + "</td>" +
"     </tr>     <tr><td>"+s.getSupplierTerm()+":</td>"+
"<td>" + rs.getString("SupplierID") + " : "+ ApplicationHelper.escapeHtml(rs.getString("SupplierName")) + "</td>" +
"     </tr><tr>" +
"<td>"+ApplicationHelper.translate(s,"Registered By")+"</td><td>" + rs.getString("UserID") + "::" + s.getUserNameById(rs.getInt("UserID")) + "</td>" +
"     </tr><tr>" +
"<td>"+ApplicationHelper.translate(s,"DateTime Registered")+"</td><td>" + ApplicationHelper.formatDateTime(s.locale, s.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>" +
        "     </tr><tr>" +
"<td>"+ApplicationHelper.translate(s,"Batch RefNo")+"</td><td>" + ApplicationHelper.escapeHtml(rs.getString("BatchRefNo")) + "</td>" +
"     </tr><tr>" +
"<td>"+ApplicationHelper.translate(s,"Description")+"</td><td>" + ApplicationHelper.escapeHtml(rs.getString("Description")) + "</td>" +
"     </tr><tr>" +
"<td>"+ApplicationHelper.translate(s,"Amount")+"</td><td>" + s.getCurrencySymbol(rs.getInt("Currency")) + ApplicationHelper.formatDecimal(rs.getDouble("Amount"), 2) + "</td>" +
"     </tr></table>" );

                // The form appears only for a pending invoice and only with permissions 231 and
                // 157.
                if (s.hasPermission(231) && rs.getInt("PaymentStatus") == 0 && s.hasPermission(157)) {
                    ApplicationHelper.appendHtml(html,"<h3 class=\"underline\">"+ApplicationHelper.translate(s,"Mark Invoice as Paid")+"</h3>");
                // Posts back to this servlet with the invoice ID and save2=1, which is what
                // triggers the save branch above.
                ApplicationHelper.appendHtml(html,   "\t<form "
                        + " class=\"dataentryform form-horizontal hideonprint\" "
                        + " method=\"post\" targetcontainer=\"1\" rpMode=\"4\" "
                        + " >   "
                        + "\t<input name=\"ID\" type=\"hidden\" value=\"" + rs.getString("ID") + "\" />"

                        + "       <input name=\"save2\" type=\"hidden\" value=\"1\" />");

                ApplicationHelper.writeHiddenFields(html, u, s);

                ApplicationHelper.appendDateField(html, s, "Date", "", "", ApplicationHelper.translate(s,"Date"), true);

            // SupplierAmount defaults to 0 and is read back by getAmountParam in the save branch.
            ApplicationHelper.appendAmountField(html, s, "SupplierAmount","0", s.getNumberFormat(), ApplicationHelper.translate(s,"Amount Paid to "+s.getSupplierTerm()+""), false, u, new String[]{"id", u+"Paid"});
            
            // Choosing Cash (0) hides the bank details block; Bank Transfer (1) or Cheque (2)
            // shows it and scrolls it into view.
            ApplicationHelper.appendSelectField(html, s, ApplicationHelper.translate(s,"Mode of payment"), "<select  class=\"form-control\" id=\""+u+"Mode\" " +
      " val=\"0\" name=\"Mode\" "
      + "onchange=\"if(this.value==0) $('#" + u + "BankInfo').hide(); else $('#" + u + "BankInfo').show().get(0).scrollIntoView();\" >"
                        +"<option value=\"0\" selected=\" selected\">" + ApplicationHelper.translate(s,"Cash") + "</option>" 
                        +"<option value=\"1\">" + ApplicationHelper.translate(s,"Bank Transfer") + "</option>" 
                        +"<option value=\"2\">" + ApplicationHelper.translate(s,"Cheque") + "</option>     </select>"
                        );
            // Starts hidden to match the Cash option that is selected by default.
            ApplicationHelper.appendHtml(html,(("<div id=\"" + u +  "BankInfo\" style=\"display:none;\">")));
            
            ApplicationHelper.appendPickerField(html, s, "bankaccountpicker", "BankAccID", ApplicationHelper.translate(s,"Source Bank Account"), new String[]{"id",u + "BankAccID","popupextrahint",u+"j14:c1"});

            ApplicationHelper.appendTextField(html, s, "BankInfo", "", ApplicationHelper.translate(s,"Transaction Info / Cheque No."), 100);
            
            ApplicationHelper.appendHtml(html,  "</div>");
             
        ApplicationHelper.appendFundPicker(html, s, dbc, u, ApplicationHelper.translate(s,"Fund"),"24","41");

            AccountingUtil.writeAccountPickers(html, s, dbc, u,13,14);
            
               ApplicationHelper.appendHtml(html,  "<div class='form-group'><p class='pull-right'> <input " +
        " class=\"btn btn-primary\" type=\"submit\" value=\"Mark Paid\" /></p></div></form>"
                         + "\t\t   \n");
         }
        }

// rs is closed whether or not a row was found.
rs.close();
      // The page is wrapped under the translated title, with the html built above as its body.
      ApplicationHelper.renderPage(request, response, dbc, s,  ApplicationHelper.translate(s,"View Service Invoice Details"), html,rpMode);
  }

    // The returned name is what logError records for SQL failures in this servlet.
    @Override
    public String getServletInfo() {
        return "Supp_SInvoiceViewDetails";
    }

    
    }
