/*
 * Reverses a customer payment receipt: without a "revertreceipt" parameter it shows the receipt's
 * details and a reason form, and with it it undoes the receipt's balance effects and removes the
 * row. renderPage checks access and the module privilege, then loads the receipt through a listing
 * query. In the revert branch it subtracts the amount from the customer balance and from the
 * running balances of linked transactions, and it does the same on the bank account when
 * PaymentMode is 1. It then archives and deletes the row and deletes its journal. The request
 * attributes TransactionCommit, CheckEditableLImit and nosavedeleted let a calling module run this
 * inside its own transaction, drop the editable filter or skip archiving. With commit false, the
 * result is reported through the TransactionSuccess attribute instead of a rendered page.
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
 * The .jsp pattern is the address that the form below and the second-receipt link post back to.
 */
@WebServlet(name = "Cust_TransRevert4", urlPatterns = {"/Cust_TransRevert4", "/Cust_TransRevert4.jsp"})
public class ReceiptRevertServlet extends ApplicationServlet {  
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response,DbConnection connection,UserSession session) { 
        ApplicationHelper.checkAccess(request, response, session, connection);
        // When another module calls this (ign_pre_called_amodule is true), fullaccess turns false,
        // and the privilege check receives false for both of its flags.
        boolean fullaccess = true;
        if (ApplicationHelper.isPresent(request.getAttribute("ign_pre_called_amodule"))&&ApplicationHelper.isTrue(request.getAttribute("ign_pre_called_amodule"))) {
            fullaccess = false;
        }
        ApplicationHelper.checkModulePrivilege(request, session, connection, "149", fullaccess, fullaccess);
       String pageUrl=ApplicationHelper.getScriptName(request);
        String title = "";
       StringBuilder builder=new StringBuilder();
      
 // When a caller sets TransactionCommit false, this servlet skips beginTransaction, the
 // transaction access check, clearPendingChanges, logging and page rendering, leaving them to the
 // caller.
 boolean commit=true;
   if(ApplicationHelper.isPresent(request.getAttribute("TransactionCommit"))){
       commit=ApplicationHelper.isTrue(request.getAttribute("TransactionCommit"));
   }
// While this stays true, the filter Editable=1 is added, so the listing query only finds receipts
// still inside the ReceiptRevertionLimit setting.
boolean commitcheck=true;
   if(ApplicationHelper.isPresent(request.getAttribute("CheckEditableLImit"))){
       commitcheck=ApplicationHelper.isTrue(request.getAttribute("CheckEditableLImit"));
   }
   try{
// IDR2 is a second receipt id carried through the form; after a successful revert it is offered as
// a follow-up link.
int idr2=ApplicationHelper.getIntParam(request, "IDR2");
      int id=ApplicationHelper.getIntParam(request, "ID");
     
         // A non-empty ID_ overrides ID; the second-receipt link uses ID_.
         if (ApplicationHelper.hasValue(ApplicationHelper.getStringParam(request, "ID_"))) {
             id=ApplicationHelper.getIntParam(request,"ID_");
         }
         
           // These are the filters handed to receiptListQuery. The prefix adds AmountG =
           // Amount*ToGCRate, so 100 at rate 1.5 gives 150.
           Map map = new HashMap();
                map.put("ID", (id+""));
  
     if(commitcheck){
         map.put("Editable", "1");
     }
     QueryResult rs=connection.executeQuery("SELECT (`Amount`*`ToGCRate`) as `AmountG` ,"+SqlBuilder.receiptListQuery(session.getSetting("ReceiptRevertionLimit"), false, false, map));
     // Zero rows means the receipt is missing or outside the editable limit, which ends in the
     // ValidationException at the bottom.
     if(connection.rowCount(rs)>0){
         rs.next();
         // A receipt from another location is blocked unless the user level is 1.
         if(rs.getInt("LocationID") != session.getLocationId() && session.getUserLevel() != 1) {  
                        throw new ValidationException("The transaction did not occur in your " + session.getLocationLabel() + " ");
          }
        String purpose="";
 
// The form below sets revertreceipt as a hidden field, so a submission takes this branch and a
// plain visit takes the display branch.
if(ApplicationHelper.hasValue(ApplicationHelper.getParameterValue(request, "revertreceipt"))){
        
        if(commit){
         ApplicationHelper.checkTransactionAccess(request, connection, session);
        }
         purpose=ApplicationHelper.getTrimmedParam(request,"Reason");
         if(purpose==null){
             purpose="";
         }
         // A reason is mandatory unless the caller set nosavedeleted.
         if(!ApplicationHelper.isPresent(request.getAttribute("nosavedeleted"))&&purpose.isEmpty()){
         throw new ValidationException("You did not specify your reason for canceling this transaction");
         }
        int cid=rs.getInt("CustomerID");
        
        // agtot, the converted amount, adjusts the customer side and linked transactions, while
        // tot, the raw amount, adjusts the bank side.
        int custid=cid;  double agtot=rs.getDouble("AmountG");double tot=rs.getDouble("Amount");

        // LTID/LTType name the transaction before this receipt in the customer's chain, and
        // BLTID/BLTType do the same in the bank account's chain; these are spliced in when the
        // receipt is removed.
        int  ltid=rs.getInt("LTID");  int  lttype=rs.getInt("LTType");    int  bltid=rs.getInt("BLTID");   int  blttype=rs.getInt("BLTType"); 
//customer
 QueryResult rsc=connection.executeQuery("SELECT `LTID`,`LTType` from  `customers` where `ID`="+custid);
     rsc.next();
 int  ltidc=rsc.getInt("LTID");int  ltypec=rsc.getInt("LTType");   
      rsc.close();
        if(commit){
        // The transaction starts only after the reads, so every update and delete below falls
        // inside it.
        connection.beginTransaction(); 
        }
     // fulldet is assembled before the row is deleted, because it reads fields from rs; it feeds
     // both the activity log and the event log.
     String fulldet=ApplicationHelper.translate(session, session.getCustomerLabel()) + "-ID: "+custid+" "+ApplicationHelper.translate(session,  "Type")+": "+ApplicationHelper.translate(session, session.fieldLabels[2])+" ID:"+id +" "+ApplicationHelper.translate(session,  "Date")+": "+rs.getString("DateTime")+" "+ApplicationHelper.translate(session,  "Amount")+": "+session.getCurrencySymbol()+" "+agtot+" "+ApplicationHelper.translate(session,  session.getUserLabel())+": "+rs.getString("UserID")+" "+ApplicationHelper.translate(session,  "Notes")+": "+rs.getString("Notes")+" "+ApplicationHelper.translate(session, "Reason")+": "+purpose;

      connection.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal` -("+agtot+") where  `ID`='"+cid+"'");
 
              // If the customer's newest link is this receipt (type 2 maps to receipts below), the
              // customer is pointed at the receipt's predecessor and no walk is needed.
              if(ltidc==id&& ltypec==2){
                  connection.executeUpdate("update `customers` set `LTID`='"+ltid+"',`LTType`='"+lttype+"'   where  `ID`='"+cid+"'");
              }else{//check tables for the chain
              if(custid>0){
              // The walk goes back from the newest transaction. Each newer record visited loses
              // agtot from CurrentBal, because its running balance included this receipt. Example:
              // customer -> invoice 7 -> receipt 5 -> journal 3. Invoice 7 is reduced and relinked
              // to journal 3, then the loop breaks. The loop also ends when an id or type of 0 is
              // reached.
              while(ltidc!=0&& ltypec!=0){
              String tbl="";
              // Chain type codes map to tables: 1 invoice, 2 receipts, 3 journals, 10 pvoucher.
              switch(ltypec){
              case 1:tbl="invoice";break;
              case 2:tbl="receipts";break;
              case 3:tbl="journals";break;
              case 10:tbl="pvoucher";break;
              }
            // The CustomerID filter keeps the walk within this customer. A missing link throws,
            // and the catch below turns that into a session error.
            QueryResult chkltid=connection.executeQuery("select  `LTID`,`LTType` from `"+tbl+"` where `ID`="+ltidc+" and `CustomerID`="+custid);  
              if(connection.rowCount(chkltid)>0){
              chkltid.next();  int cltid=chkltid.getInt("LTID");int cltype= chkltid.getInt("LTType"); chkltid.close();
              connection.executeUpdate("update `"+tbl+"` set `CurrentBal`=`CurrentBal`-("+agtot+") where `ID`="+ltidc+" and `CustomerID`="+custid);
              if(id==cltid&& cltype==2){
              connection.executeUpdate("update `"+tbl+"` set `LTID`='"+ltid+"',`LTType`='"+lttype+"'  where `ID`="+ltidc+" and `CustomerID`="+custid);  
              break;
              } else{
                  ltidc=cltid; ltypec=cltype;
              }
              
              }else{throw new ValidationException("Transaction Record(s) in chain not found");} 
              }
              }
              }
              
        int acctype=rs.getInt("PaymentMode"); String baccid=rs.getString("BankAccID");
        // Only PaymentMode 1 touches the bank account and its chain.
        if(acctype==1){
        
        connection.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`-'"+tot+"'   where  `ID`='"+baccid+"'");
              
        QueryResult rsb=connection.executeQuery("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`="+baccid);
     rsb.next();
 int  bltidb=rsb.getInt("BLTID");int  blttypeb=rsb.getInt("BLTType");   
      rsb.close();    
              if(bltidb==id&& blttypeb==2){
              connection.executeUpdate("update `bankacc` set `BLTID`='"+bltid+"',`BLTType`='"+blttype+"'  where `ID`="+baccid);
              }else{//check tables for the chain
              // This is the same splice as the customer chain, but over BLTID/BLTType and
              // BCurrentBal, subtracting tot. It stops when the record linking to this receipt is
              // found or the type becomes 0.
              while(true){
              String tbl="";
              switch(blttypeb){    
              case 1:break;//invoice
              case 2:tbl="receipts";break;
              case 3:break;//journal
              case 5:tbl="bankedcash";break;
              case 6:tbl="bankwithdraws";break;
              case 8:case 9:tbl="banktransfers";break;
              case 10:tbl="pvoucher";break;
              }
              // Type 0 marks the end of the bank chain, and it is checked after the switch.
              if(blttypeb==0){
                    break;
                    }    
              
            QueryResult chkltid=connection.executeQuery("select  `BLTID`,`BLTType` from `"+tbl+"` where `ID`="+bltidb+" and `BankAccID`="+baccid);  
              if(connection.rowCount(chkltid)>0){
              chkltid.next();  int cltid=chkltid.getInt("BLTID");int cltype= chkltid.getInt("BLTType"); chkltid.close();
              connection.executeUpdate("update `"+tbl+"` set `BCurrentBal`=`BCurrentBal`-'"+tot+"' where `ID`="+bltidb+" and `BankAccID`="+baccid);
              if(id==cltid&& cltype==2){
              connection.executeUpdate("update `"+tbl+"` set `BLTID`='"+bltid+"',`BLTType`='"+blttype+"'  where `ID`="+bltidb+" and `BankAccID`="+baccid);  
              break;} else{
                  bltidb=cltid; blttypeb=cltype;
              }
              
              }else{throw new ValidationException("Transaction Record(s) in chain not found");} 
              
               
              }//end while
              
          
              }
              
        
        }
         // With nosavedeleted set, both archiving into receipts_d and the invoice cleanup are
         // skipped, but the row is still deleted below.
         if (!ApplicationHelper.isPresent(request.getAttribute("nosavedeleted"))) {
         connection.executeUpdate("insert into `receipts_d` select * from `receipts` where `ID`="+id);
     // The appended note records the user level, the current formatted time and the reason.
     String str="  Deleted by: " + session.getUserLevel() + " on: " + ApplicationHelper.formatDate(session.timeZone, session.getLocale()) + " Reason: " + purpose;
                
                // The note is escaped first so that quotes in the reason stay inside the SQL
                // literal.
                connection.executeUpdate("update `receipts_d` set `Purpose`=concat(`Purpose`,' ','" + escapeSqlString(str) + "') where `ID`="+id);
         
         
         // Only when exactly one invoice references this receipt is that invoice's Paid reduced by
         // agtot.
         QueryResult rr=connection.executeQuery("select  `ID`,`ReceiptID`,`ReceiptID2` from `invoice` where `ReceiptID`="+id+" or  `ReceiptID2`="+id);
        if(rr.count()==1){rr.next();
         // Only the matching reference field is zeroed. For an invoice with ReceiptID=5 and
         // ReceiptID2=8, reverting 5 sets Paid to Paid-agtot and ReceiptID to 0, and leaves
         // ReceiptID2 at 8.
         connection.executeUpdate("update `invoice` set `Paid`=`Paid`-'"+agtot+"'"+(""+(rr.getInt("ReceiptID")==id?",`ReceiptID`=0":""))+(""+(rr.getInt("ReceiptID2")==id?",`ReceiptID2`=0":""))+" where `ID`="+rr.getInt("ID"));  }
        rr.close();
         }
         
        connection.executeUpdate("delete from `receipts` where `ID`="+id);

// The source type passed is 5 when PaymentMode is 0 and 6 otherwise.
AccountingUtil.deleteJournalBySource(connection, session, 0, id, (acctype==0?5:6));
if(commit){
         ApplicationHelper.clearPendingChanges(request, connection, session);
         // Any error recorded on the connection by now becomes a ValidationException, which the
         // catch reports.
         if(!connection.isOk()){
        throw new ValidationException(connection.getErrorMessage());
        }
        }
         
if(commit){
 
   
   ApplicationHelper.logActivity(request, session, connection, ApplicationHelper.translate(session, "Reverted") + " " + ApplicationHelper.translate(session, "Transaction") + ":" + fulldet);
               ApplicationHelper.logEvent(session, connection, 9, ApplicationHelper.translate(session, "Reverted") + " " + ApplicationHelper.translate(session, "Transaction") + ":" + fulldet);   
session.setMessage("Transaction Reverted");

// The second receipt is offered only if it still exists, and the message then replaces the plain
// one.
if(idr2>0){//has receipt 2

QueryResult cc=connection.executeQuery("select * from `receipts` where  `ID`="+idr2+"");
if(connection.rowCount(cc)>0) {
    String msg="<div class=\"callout callout-info\">You may also cancel/revert the  second receipt for the amount paid <br/><br/> <a href=\"Cust_TransRevert4.jsp?t=1&ID_="+(idr2)+"\" >"+ApplicationHelper.translateLabel(session,  "Cancel/Revert the  Second Receipt")+"</a></div>";
 session.setMessage("Transaction Reverted " + msg);       
              
}
cc.close();

}

}
}

else{//show here
    
    String agent="",orderinfo="",token="",orderid="";
        String custname="";String address="";String phone="";
        
                // The display branch reads the customer from customers first; when CustomerID is
                // zero, customers1 is used via CustomerIDA instead.
                int cid=rs.getInt("CustomerID");
                QueryResult rsl=connection.executeQuery(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`   where  `ID`='"+cid+"'");
                rsl.next();
                custname = rsl.getString("CustName");
                String companyName = rsl.getString("CompanyName");
                String prefix = "";
                String titleString = ApplicationHelper.getTitleText(rsl.getString("Title"));
                
                // The mobile number is shown when present, otherwise the landline.
                if (ApplicationHelper.hasNonEmptyValue(rsl.getString("MobileNumber"))) {
                                phone = rsl.getString("MobileNumber");
                            } else {
                                phone = rsl.getString("PhoneNumber");
                            }
                address = rsl.getString("Address") + " " + rsl.getString("State_Region") + " " + rsl.getString("Country");
                rsl.close();
                    
               
                // The customers1 row overwrites name, phone and address, and it clears company and
                // title so nothing from the first lookup leaks through.
                if (ApplicationHelper.matchesZero(cid, "0")) {
                                int cidb=rs.getInt("CustomerIDA");
                                
                               QueryResult r=connection.executeQuery("select * from `customers1`   where  `ID`='"+cidb+"'");
                                if (r.next()) {
                                    custname = r.getString("Name");
                                    phone =  r.getString("Mobile");
                                    address = r.getString("Address");
                                    companyName=null;
                                    titleString="";
                                }
                                r.close();
                            }
                    
                // Text fields from the database are HTML-escaped, while the ids are written as
                // numbers.
                ApplicationHelper.appendHtml(builder, "<h3 class=\"underline\">" + ApplicationHelper.translateLabel(session, "Payment Receipt Transaction Details") + "</h3>"
                
                + "<table class=\"table table-condensed table-striped\">       <tbody>"
                + "<tr><td>" + session.getCustomerLabel() + " ID:</td>"
                + "<td>" + rs.getInt("CustomerID") + "</td></tr>"
                + "<tr><td>" + ApplicationHelper.translateLabel(session, "Phone Number") + ": </td> <td>" + ApplicationHelper.escapeHtml(phone) + "</td></tr>"
                + "<tr><td>" + session.getTitleLabel() + ":</td><td>" + ApplicationHelper.escapeHtml(titleString) + " " + ApplicationHelper.escapeHtml(custname) + "</td></tr>"
                + "<tr><td>" + session.getCompanyLabel() + ":</td><td>" + ApplicationHelper.escapeHtml(companyName) + "</td></tr>"
                + "<tr><td>" + ApplicationHelper.translateLabel(session, "Address") + ": </td><td>" + ApplicationHelper.escapeHtml(address) + "</td> </tr>"
                                + "<tr><td>" + ApplicationHelper.translateLabel(session, "Receipt ID") + ": </td><td>" + rs.getInt("ID") + "</td></tr>"
                
                + "     <tr><td>" + ApplicationHelper.translateLabel(session, "Date/Time") + ": </td><td>" + ApplicationHelper.formatDateTime(session.timeZone, session.getLocale(), rs.getString("DateTime")) + "</td></tr>"
                
                + "<tr><td>" + session.getLocationLabel() + " ID:</td><td>" + rs.getString("LocationID") + "</td></tr>"
                + "<tr><td>" + ApplicationHelper.translateLabel(session, "Amount") + ": </td><td>" + session.getCurrencySymbol() + " " + ApplicationHelper.formatDecimal(rs.getDouble("Amount"), 2) + "</td></tr>"
                + "<tr><td>" + session.getUserLabel() + " ID:</td><td>" + rs.getString("UserID") + "</td></tr>"
                + "<tr><td>" + ApplicationHelper.translateLabel(session, "Notes/Remarks") + ": </td><td>" + ApplicationHelper.escapeHtml(rs.getString("Notes")) + "</td></tr>"
                + "</tbody></table>"
                + "<form  method=\"post\"  action=\"Cust_TransRevert4.jsp\" targetcontainer=\"1\" >");
                   ApplicationHelper.appendHiddenFields(builder, pageUrl, session);

                // The Reason text is refilled from the request so a rejected submission keeps it.
                // The hidden revertreceipt, ID and IDR2 make the resubmission take the revert
                // branch for the same receipts.
                ApplicationHelper.appendHtml(builder, "<p>" + ApplicationHelper.translateLabel(session, "Reason/Purpose for canceling") + ": <textarea  "
                + "  name=\"Reason\" required rows=\"3\" cols=\"20\" >" + (ApplicationHelper.hasValue(ApplicationHelper.getParameterValue(request, "Reason")) ? ApplicationHelper.escapeHtml(ApplicationHelper.getTrimmedParam(request, "Reason")) : "") + "</textarea></p>"
                + "<input  type=\"hidden\" name=\"revertreceipt\" value=\"1\"/>"
                + "<input  type=\"hidden\" name=\"ID\" value=\"" + (id) + "\"/>"
                + "<input  type=\"hidden\" name=\"IDR2\" value=\"" + (idr2) + "\"/>"
                + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>"
                + "</form>");
    
}



               
}else{throw new ValidationException("Transaction Record not found or no longer reverseable");}
    
  }catch(SQLException ree){
   // SQL errors are logged and shown; with commit true they are swallowed and the page renders the
   // error, otherwise they are rethrown after TransactionSuccess is set to false.
   ApplicationHelper.logSqlError(connection.getWriter(), ree, session, this.getServletInfo());
   session.setError(ree.getMessage());
   if(!commit){
   request.setAttribute("TransactionSuccess", false);
   throw ree;
   }
      }catch (Exception ree) { 
                           
             // This also catches the ValidationExceptions thrown above, so their messages reach
             // the user as session errors.
             session.setError(ree.getMessage());
             if(!commit){
   request.setAttribute("TransactionSuccess", false);
   throw ree;
   }
        }
 // In the revert branch builder stays empty, so the rendered page carries only the session message
 // or error.
 if(commit){
 ApplicationHelper.renderPage(  request,  response,   connection,   session,  ApplicationHelper.translateLabel(session,  title),  builder,  0);
 }else{
 request.setAttribute("TransactionSuccess", true);
 }
 
    }

 

    // Backslashes are doubled and single quotes become two quotes, so it's becomes it''s.
    private static String escapeSqlString(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // The returned name also labels SQL errors passed to logSqlError.
        return "Cust_TransRevert4";
    }
}
