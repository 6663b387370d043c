/*
 * Handles registration of the staff who took part in each service item on a sales invoice. Every
 * request first passes access and privilege checks; a positive ID then loads the invoice row into
 * q and decides whether the request is a fresh registration or an edit. The rpMode switch either
 * saves the submitted selections (modes 4 and 5) or renders the invoice details and a participant
 * form (default). The rendered form names its selects SID_<itemID>[], which is exactly what the
 * save branch reads back. All branches end in a single sendPage call with the accumulated html.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL patterns map here, so the form actions below that post to
 * Sales_ServiceParticipantsRegister.jsp reach this same servlet.
 */
@WebServlet(name = "Sales_ServiceParticipantsRegister", urlPatterns = {"/Sales_ServiceParticipantsRegister", "/Sales_ServiceParticipantsRegister.jsp"})
public class SalesServiceParticipantsRegisterServlet extends ApplicationServlet {
  
  public SalesServiceParticipantsRegisterServlet() {
  }
  
  @Override
  @SneakyThrows
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
    
    // Access is checked before privilege "87"; both run before any parameter is read, so every
    // mode, including the plain ID-entry form, requires them.
    ApplicationHelper.checkAccess(request, response, session, db);
    ApplicationHelper.checkPrivilege(request, session, db, "87", true);
    
    String scriptName=ApplicationHelper.getScriptName(request);
    String error="";
    StringBuilder html=new StringBuilder();

  // sales invoice id should be set
    QueryResult q=null;
    // Becomes true only when the invoice already has SRPartReg=1; it then drives both the
    // delete-before-insert on save and the prefill of existing selections on render.
    boolean isEdit_=false;
        
    // Only a positive ID loads an invoice; otherwise q stays null and the default branch shows the
    // ID-entry form instead of the details.
    int invoiceID = ApplicationHelper.getIntParameter(request, "ID");
   
    if(invoiceID>0)
    {
        Map map=new HashMap();
        
        map.put("ID",invoiceID+"");

        
      // Prepends a computed Amount column to the invoice query, e.g. Total 100, Vat 15, ToGCRate 2
      // gives (100+15)*2 = 230, later shown as 230.00. q keeps this row for the render branch,
      // which reads CustomerID, CustomerIDA, DateTime and Notes from it.
      q=db.executeQuery("select ((`Total`+`Vat`)*`ToGCRate`) as `Amount` , "+SqlBuilder.participantsInvoiceQuery(session.getSetting("InvoiceRevertionLimit"), false, false, map));

        // The query is built with the InvoiceRevertionLimit setting, so zero rows is reported with
        // the same not-found-or-not-reversible message.
        if(db.getRowCount(q)<=0)
          throw new ValidationException("Transaction Record not found or no longer reverseable");
      

      // Positions q on the invoice row; the default branch later reads from q without calling next
      // again, relying on this step.
      q.next();

        // Rejects invoices recorded at a different location than the session's, before any edit or
        // save logic runs.
        if(q.getInt("LocationID")!=session.getLocationId())
      throw new ValidationException("The specified "+session.getTransactionName()+" transaction:"+invoiceID+" did not occur in your "+session.getLocationName()+" ");
      
   
        // An invoice already marked as registered may only be reopened by users holding privilege
        // 150.
        if(q.getInt("SRPartReg")==1)
      {
              if(!session.hasPrivilege(150))
          throw new AbortException("You dont have the privilege to edit "+session.getTransactionName()+" so Particpants records for the specified "+session.getTransactionName()+
              " with ID:"+invoiceID+" cannot be edited");
            
        isEdit_=true;
      
      }

        // Editable is consulted only in edit mode, so a first registration proceeds regardless of
        // that flag.
        if(isEdit_&&q.getInt("Editable")==0)
        throw new ValidationException("Particpants records for the specified "+session.getTransactionName()+" with ID:"+invoiceID+" Can no longer be edited");

        }
        
          
    // switch on each rpmode                           
    int rpMode=ApplicationHelper.getRpMode(request, "rpMode");                 
    
        switch(rpMode)
        {
        
            // Modes 4 and 5 share the save path and then reply with messages only, not with the
            // form.
            case 4:
            case 5:
            
            try
            {
            
                if(invoiceID>0)
                { 
            
              // The registerparticipants hidden field is emitted by the form only when the invoice
              // has at least one service item, so an empty invoice never reaches the save logic.
              if(ApplicationHelper.hasValue(ApplicationHelper.getStringParameter(request,"registerparticipants")))
              {
                
                ApplicationHelper.loadSettings(request, db, session);
                  
                // Delete, inserts, the SRPartReg update and the settings store all run inside one
                // transaction and become visible together at commit.
                db.beginTransaction();
                
                QueryResult q1;  
                
                // In edit mode the whole previous set is deleted first, so the submission fully
                // replaces it; an item submitted with no selects ends up with no rows.
                if(isEdit_)
                {
                  // delete previously registered participants
                db.executeUpdate("delete from `serviceparticipants` where `InvoiceID`="+invoiceID);
                }

                // Walks every service item of the invoice and looks up its submitted selects by
                // the item's own ID.
                q1=db.executeQuery("select * from `servicesitems` where `InvoiceID`="+invoiceID);
                while(q1.next())
                {
                  
                  // The parameter name matches the select name built by the addParticipant script,
                  // SID_<itemID>[].
                  String [] iArray=ApplicationHelper.getParameterValues(request, "SID_"+q1.getString("ID")+"[]");
                  if(iArray!=null&&iArray.length>0)
                  {
                    
                    
                    String sid=q1.getString("ID");
                    
                     // Keyed by the staff ID itself, so choosing the same staff member twice for
                     // one item yields a single entry; blank selections are skipped.
                     Map myMap=new HashMap();
                      
                    for(int count=0;count<iArray.length;count++)
                    {
                      
                      if(!iArray[count].isEmpty())
                        myMap.put(iArray[count], iArray[count]);
                    }
                    
                    // Example: submitted values "12", "", "12", "7" leave keys 12 and 7, so
                    // sumParticipants is 2 and each inserted row stores Participants=2.
                    int sumParticipants=myMap.size();
             
                   // SQLExceptions thrown inside this lambda are rethrown wrapped in
                   // RuntimeException, so they reach the generic catch below and go to
                   // session.setError rather than to reportException.
                   myMap.forEach((key, val) -> { 
           
                       // staff ids are numeric; anything else would end up as raw SQL
                       if(!key.toString().matches("\\d+"))
                         return;
                       try {
                        db.executeUpdate("insert into `serviceparticipants` set `ID`=null,`InvoiceID`="+invoiceID+",`SID`="+q1.getString("ID")+",`StaffID`="+key.toString()+",`Participants`="+sumParticipants); 
                      } catch (SQLException e) { throw new RuntimeException(e.getMessage(), e); }
                    });
                  }
                  
                  
                }
                  
               // Released only after the loop, since the lambda reads q1's current row for the SID
               // column.
               q1.release();// free

                // mark the invoice as having its participants registered
                
               db.executeUpdate("update `invoice` set `SRPartReg`=1 where `ID`="+invoiceID);

                // Stored inside the transaction, after the settings were loaded at the start of
                // the save.
                ApplicationHelper.storeSettings(request, db, session);
            
              // A failed commit surfaces as a ValidationException, which the generic catch turns
              // into a session error, so no activity log or success message is recorded.
              if(!db.commitTransaction())
                throw new ValidationException(db.getLastError());
                
                // The activity log is built from localized fragments and is written only after a
                // successful commit.
                ApplicationHelper.logActivity(request,session,db,ApplicationHelper.localize(session,"Registered")+" "+ApplicationHelper.localize(session,"rendered")+" "+ApplicationHelper.localize(session,session.getParticipantName())+" "+ApplicationHelper.localize(session,"participants")+" "+ApplicationHelper.localize(session,"for")+" "+ApplicationHelper.localize(session,session.getTransactionName())+":"+invoiceID+"");
                
                 session.recordMessage("Rendered "+session.getParticipantName()+" participants for "+session.getTransactionName()+":"+invoiceID+" saved");
      
          }         
                    
            }
            }
            catch (SQLException ae) { ApplicationHelper.reportException(db.getErrorWriter(), ae, session, getServletInfo()); }
            catch(Exception e1){session.setError(e1.getMessage());}
                
                
      // Runs after both catches, so either the success message or the error set in a catch is
      // passed into the reply.
      ApplicationHelper.appendReply(html,session,null); // pass messages
                 
                break;
      
            // Modes 1 to 3 add nothing, so sendPage receives an empty html buffer for them.
            case 1:
      case 2:
      case 3:
            break;
        
            default:
                   
                try  
                {
                    
                    if(invoiceID>0)
                    {       
                      
                      String customerType="";
                        String customerInfo="";
                        String customerTitle="";
                        String customerName="";
                        String customerCompany="";
                        
                        // q is still positioned on the invoice row loaded at the top of the
                        // method.
                        int customerID=q.getInt("CustomerID");
                
                        QueryResult customerRecord=db.executeQuery(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`"+" from `customers`   where  `ID`='"+customerID+"'");

                        
                        customerRecord.next();
                        
                        
                        
                         customerName=customerRecord.getString("CustName");
                        customerCompany=ApplicationHelper.nullToEmpty(customerRecord.getString("CompanyName"));
                        customerInfo="";
                        customerTitle =ApplicationHelper.nullToEmpty(customerRecord.getString("Title"));
                        
                        String customerPhone="";
                        // Falls back to PhoneNumber when MobileNumber has no text.
                        if(ApplicationHelper.hasText(customerRecord.getString("MobileNumber")))
                        customerPhone=customerRecord.getString("MobileNumber");
                        else
                        customerPhone=customerRecord.getString("PhoneNumber");
                        
                        String customerAddress = customerRecord.getString("Address")+" "+customerRecord.getString("State_Region")+" "+customerRecord.getString("Country");
                        
                        
                        customerRecord.release();
                        
                         // For the default customer the displayed name, phone and address come
                         // from customers1 via CustomerIDA. Company and title are blanked only
                         // when that row exists; otherwise the customers values stay.
                         if(ApplicationHelper.isDefaultCustomer(customerID,"0"))
                {
                  int customerIDTrue=q.getInt("CustomerIDA");
         
                  QueryResult altCustomerRecord=db.executeQuery("select * from `customers1`   where  `ID`='"+customerIDTrue+"'");
                        
                        if(altCustomerRecord.next())
                        {
                          customerName=altCustomerRecord.getString("Name");
                          customerPhone=altCustomerRecord.getString("Mobile");
                          customerAddress=altCustomerRecord.getString("Address");
                          customerCompany="";
                          customerTitle=""; 
                        }
                  
                          altCustomerRecord.release();
                                  
                  } 
                        
                                              
                        // The response-target div declared first is the element the form's target
                        // attribute points at. The form is tagged rpMode="5" so that its
                        // submission is meant for the save branch.
                        ApplicationHelper.appendHtml(html, ""
                    + "<div id=\""+scriptName+"responsetarget\" class=\"responsetarget\" > </div> \n"
                    + "<h3 class=\"underline\">"+session.getTransactionName()+"  Transaction Details</h3>"
                    + "     <table class=\"table table-condensed table-striped\">"
                    + "       <tbody>"
                    + "<tr><td>"+session.getCustomerLabel()+" ID:</td><td>"+q.getInt("CustomerID")+"</td></tr>"
                    + "<tr><td>"+ApplicationHelper.translate(session, "Phone Number")+": </td> <td>"+escapeHtml(customerPhone)+"</td></tr>"
                    + "<tr><td>"+session.getNameLabel()+":</td><td>"+escapeHtml(customerTitle)+" "+escapeHtml(customerName)+"</td></tr>"
                    + "<tr><td>"+session.getCompanyLabel()+":</td><td>"+escapeHtml(customerCompany)+"</td></tr>"
                    + "<tr><td>"+ApplicationHelper.translate(session, "Address")+": </td><td>"+escapeHtml(customerAddress)+"</td> </tr>"
                    + "<tr><td>"+session.getTransactionName()+" ID:</td><td>"+q.getInt("ID")+"</td></tr>"
                    + "     <tr><td>"+ApplicationHelper.translate(session, "Date/Time")+": </td><td>"+ApplicationHelper.formatDateTime(session.dateFormat,session.getTimeZone(),q.getString("DateTime"))+"</td></tr>"
                    + "<tr><td>"+ApplicationHelper.translate(session, "Amount")+": </td><td>"+session.getCurrencyCode()+" "+ApplicationHelper.formatDecimal(q.getDecimal("Amount"),2)+"</td></tr>"
                    + "<tr><td>"+ApplicationHelper.translate(session, "Notes/Remarks")+": </td><td>"+escapeHtml(q.getString("Notes"))+"</td></tr>"
                    + "</tbody>"
                    + "</table>"
                    + "<h3 class=\"underline\">"+session.getParticipantName()+"(s) Rendered</h3>"
                    + "<form  method=\"post\"  action=\"Sales_ServiceParticipantsRegister.jsp\" rpMode=\"5\" target=\"#"+scriptName+"responsetarget\">");
                    
                    ApplicationHelper.appendResponseTarget(html,scriptName,session);  
                    
                        
                    ApplicationHelper.appendHtml(html, "<table id=\""+scriptName+"entrytable\" class=\"table table-condensed table-striped\">"
          + "<thead>"
          + "<tr>"
          + "<th>S/N</th>"
          + "<th>"+session.getParticipantName()+" Descripton</th>"
                    + "<th>"+ApplicationHelper.translate(session,"Participants")+"</th>"
                    + "<th></th>"
          + "</tr>"
                    + "</thead>"
                    + "<tbody>");
          
                    // Joins services only to show each item's Name; the row ID is what links the
                    // form fields back to servicesitems.
                    QueryResult q1=db.executeQuery("select `servicesitems`.*,`services`.`Name` from `servicesitems`,`services` where `servicesitems`.`ServiceID`=`services`.`ID` and `servicesitems`.`InvoiceID`="+invoiceID+"");
                      int counter=0;
                    while(q1.next())
                    {
                        
                        counter++;
                        
                       // The third cell carries two classes: SID_<itemID> is the selector used to
                       // prefill existing participants, and plain SID_ is styled by the td.SID_
                       // rule at the end.
                       ApplicationHelper.appendHtml(html, "<tr><td>"+counter+"</td>"
                      + "<td>"+escapeHtml(q1.getString("Name"))+" "+escapeHtml(q1.getString("Note"))+"</td>"
                      + "<td class='SID_ SID_"+q1.getString("ID")+"'></td>"
                      + "<td><a  onclick='"+scriptName+"addParticipant($(this).parent().prev(),"+q1.getString("ID")+",\""+""+"\"); return false;'>"+ApplicationHelper.translate(session,"Add")+"</a></td>"   
                        + "</tr>");
          
                       
                    }
          
          q1.release();
          q1=null;
                    
                    
            ApplicationHelper.appendHtml(html, "</tbody></table>");
                       
         
            // The hidden fields, submit button and script are emitted only when at least one
            // service item exists.
            if(counter>0)
            {
              
              ApplicationHelper.appendHtml(html, "<input  type=\"hidden\" name=\"registerparticipants\" value=\"1\"/>"
                + "<input  type=\"hidden\" name=\"ID\" value=\""+invoiceID+"\"/>"
                  +(isEdit_?"<input  type=\"hidden\" name=\"edit\" value=\"1\"/>":"")
                    +"<input class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Participants\"/>"
                    + "<script> "
                    + "var "+scriptName+"staffdropdown=\"<option value=''></option>");

              
                // Only staff with Status=1 appear in the dropdown, ordered by first name.
                QueryResult q3=db.executeQuery("select `ID`,`FirstName`,`LastName` from `staff` where `Status`=1 order by `FirstName` asc");  
                while(q3.next())
                { 

                    // Each value is escaped, including single quotes, because the option markup
                    // sits in single-quoted attributes inside a double-quoted script string.
                    ApplicationHelper.appendHtml(html,"<option value='"+escapeHtml(q3.getString("ID"))+"'>"+escapeHtml(q3.getString("FirstName"))+" "+escapeHtml(q3.getString("LastName"))+" - "+escapeHtml(q3.getString("ID"))+"</option>");
                    
                }

                q3.release();
                
              // addParticipant appends a removable select named SID_<sid>[] to the given cell and
              // preselects val when it is non-empty; clicking X removes that select so it is not
              // submitted.
              ApplicationHelper.appendHtml(html,"\";function "+scriptName+"addParticipant(ele,sid,val)"+"{"
              + " var txt2=$(\"<div class='closeableele'><select  name='SID_\"+sid+\"[]'>\"+"+scriptName+"staffdropdown+\"</select> "
              + "<span title='Remove' onclick='$(this).parent().remove()'>X</span></div>\");"
              + "if(val!=''){txt2.children('select').eq(0).val(val);}"
              + "ele.append(txt2);"
              + "}\n");

                 // In edit mode each stored participant row replays addParticipant into its item's
                 // cell, restoring the saved selections before the user changes them.
                 if(isEdit_)
          {
                 q3=db.executeQuery("select * from `serviceparticipants` where `InvoiceID`="+invoiceID);
                  while(q3.next())
                { 

                    ApplicationHelper.appendHtml(html,scriptName+"addParticipant($('#"+scriptName+"entrytable td.SID_"+q3.getString("SID")+"').eq(0),"+q3.getString("SID")+",'"+q3.getString("StaffID")+"');\n");
           
                }
                q3.release();
                
        }
        
          
                  
               // Closes the script opened with the staff dropdown and adds the styles for the
               // removable selects and participant cells.
               ApplicationHelper.appendHtml(html,"</script>"
                  + "<style> "
                   + "div.closeableele { border:1px dotted; margin:5px;padding:5px; display:inline;} "
                   + "div.closeableele select { width:100px; margin:0;padding:0;border:0;} "
               + "div.closeableele span{  cursor:pointer; } "
               + "td.SID_{padding:10px;}</style>");
              
            }
            else
              ApplicationHelper.appendHtml(html,"The "+session.getTransactionName()+" has no rendered "+session.getParticipantName()+" in it");        
          
              // Closes the form in both the items and no-items cases, since the form was opened
              // before the item table.
              ApplicationHelper.appendHtml(html,"</form>");
                    
            }
                        
            else
            {
                        
                        // Without an invoice ID the page only offers a numeric ID field that
                        // reposts to this servlet.
                        ApplicationHelper.appendHtml(html, "<hr class=\"clear mtb10\"/><form  method=\"post\"  action=\"Sales_ServiceParticipantsRegister.jsp\" targetcontainer=\"1\" >"
                  + "<p>"
                + " "+session.getTransactionName()+"-ID:<input  type=\"text\" class=\"numeric\" name=\"ID\" value=\"\"/>"
            + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Open Form\"/>"
            + "</p>"
                  + "</form>");
                    }
                    
           
                }
                catch(Exception e1){session.setError(e1.getMessage());}
                break;
                
                }

        // Every mode ends here, so all output, including modes that add nothing, goes through
        // sendPage with the translated title and the rpMode.
        ApplicationHelper.sendPage(request,response,db,session,ApplicationHelper.translate(session,"Register Rendered")+" "+ApplicationHelper.translate(session,session.getParticipantName())+" "+ApplicationHelper.translate(session,"Participants"),html,rpMode);
    
    
    }

 

  // Replaces the five HTML-special characters with entities so database text can sit in element
  // content and in quoted attributes.
  private static String escapeHtml(String text) {
    // String.valueOf turns null into the text "null", so a null column value is rendered as that
    // word rather than throwing.
    String s = String.valueOf(text);
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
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

  @Override
  public String getServletInfo() {
        // Also passed as the servlet info when the save branch reports a SQLException.
        return "Sales_ServiceParticipantsRegister";
    }
 
}
