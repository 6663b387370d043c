/*
 * Reverts and deletes one stock-intake record. The default mode shows the record's details and a
 * form that posts ID and revert=1 back in mode 4. Mode 4 or 5 with revert set reloads the record
 * under the same filter and refuses if the stock holds less than the intake's quantity. Otherwise
 * it deletes the intake after beginTransaction and adjusts the stocks row from the newest
 * remaining intake. It then removes an emptied batch and the intake's journal, and logs and
 * notifies users. Errors in modes 4 and 5 become the session error message; anything else is
 * rethrown unchecked.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="StockIntakeDel", urlPatterns={"/StockIntakeDel","/StockIntakeDel.jsp"})
public  class StockIntakeDeleteServlet2 extends ApplicationServlet
{
  @Override
  public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnection conn, UserSession sess)
  {
  try
  {
  ApplicationHelper.checkAccess(req, resp, sess, conn);
  // The permission check happens before any mode is handled.
  ApplicationHelper.checkPermission(req, sess, conn, "184", true);

  String scripturl = ApplicationHelper.getScriptName(req); 
	String stitle="";

StringBuilder sb1=new StringBuilder(); 


int mod=ApplicationHelper.getRpMode(req,"rpMode");

switch (mod) { 
	case 1:
	case 2:
	case 3:
        break;

	case 4://Update Mode
	case 5:
		
		try
		{
		  // Without a revert parameter, modes 4 and 5 change nothing.
		  if(ApplicationHelper.isNotEmpty(ApplicationHelper.getParamValue(req,"revert")))
	{  
      //Revert Mode
      
       ApplicationHelper.verifyFormSubmission(req,conn,sess);
      String sID=ApplicationHelper.getRequestParam(req,"ID");
        
        Map whereMap = new HashMap();  
whereMap.put("ID",sID);
whereMap.put("Editable","1");

// Users holding neither role 90 nor 92 and whose user type is not 1 are limited to their own
// location. The confirmation view uses the same filter, so a record it shows can also be reverted
// here.
if(!sess.hasRoles("90,92") && sess.getUserType()!=1 )whereMap.put("LocationID",""+sess.getLocationId());
        String query="SELECT "

+SqlBuilder.stockIntakeRecordQuery(sess.getSettingValue("StockIntakeEditLimit"), whereMap);
  
  QueryResult  rsd = conn.query(query);
        
            // Any failure reading the first row, including the empty-ID exception thrown inside,
            // becomes the single "not found or no longer editable" message.
            try
            {
            rsd.next();
            
            if(ApplicationHelper.isEmpty(rsd.getString("ID")))
             {
               throw new ValidationException("");
             }
            }
            catch(Exception er)
            {
               throw new ValidationException("Stock-"+sess.getStockLabel()+" record:"+sID+" not found or its no longer editable");
            }
             			//Check if this stock has ever been sold or transfered
//Start Transaction
conn.beginTransaction();
			
			// Transactional writes start only after the record has been found.
			int stockID=0;
			double qty=0,restockQty=0;

            String productName=rsd.getString("Product");
            String batchno=rsd.getString("BatchRefNo");
            int batchid=rsd.getInt("BatchID");
            int isLastSID=0;

       QueryResult rsAs=conn.query("select * from `stocks` where `ID`="+rsd.getInt("StockID"));

          rsAs.next();
           if(ApplicationHelper.isEmpty(rsAs.getString("ID")))
            { throw new ValidationException("The Associated Stock Record Not Found");}
        stockID=rsAs.getInt("ID");
        
        // When stocks.LastSID points at this intake, the stock's last-intake fields must be
        // rewound to the previous intake further down.
        if (ApplicationHelper.isEqualTo(sID,rsAs.getString("LastSID")))
         {
          isLastSID=1;
         
        }
        double stockQty=rsAs.getDouble("UnitsInStock");
      
        double lastQty=0;
            
         // restockQty is the negated intake quantity, so -restockQty-stockQty is the intake's
         // quantity minus the units now in stock. For example, an intake of 10 with 7 in stock
         // gives 3 > 0 and is refused; with 12 in stock it proceeds, and the stock later drops to
         // 2.
         restockQty=-rsd.getDouble("Qty");//Qty of the intake being deleted
         if(-restockQty-stockQty>0)
          {//Stock has been either sold our transfered
            throw new ValidationException("Some part of the product in that stock/"+sess.getWarehouseLabel()+" has been either sold or transfered and thus stockintake cannot be deleted");
           }

             //Delete the intake record
           conn.execute ( "delete from `stockintakes`  "
                +" WHERE `ID` ="+rsd.getInt("ID")+" ");
		    
            //Revert Stock
		   
            String q="";
            //Get Previous Qty
          QueryResult rsp=conn.query("select `stockintakes`.*,`stockintakes_b`.* from `stockintakes`,`stockintakes_b` where `StockID`="+stockID
		+" "
		+" and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` order by `ID` desc limit 1 ");

            // The intake was deleted just before this lookup, so it finds the newest remaining
            // intake of the same stock (highest ID, joined to its batch). Any failure, including
            // none being left, leaves added empty.
            String added;
            try{ 
              rsp.next(); 
              if(ApplicationHelper.isEmpty(rsp.getString("ID")))
               throw new ValidationException("No Previous Stock-"+sess.getStockLabel()+" Found");
              added=rsp.getString("ID");
             
            }
            catch(Exception er){ added=""; }
            double prevQty=0;
            if(ApplicationHelper.hasText(added))
			{
            prevQty=rsp.getDouble("Qty");
			}
        String sql="UPDATE `stocks` SET ";
              
		  // When this intake was not the stock's last, only the quantity and DateOfChange are
		  // changed, using the looked-up intake's DateRegistered.
		  if(isLastSID==0)
		   {//Simple update
			q=(		sql 
        + "`UnitsInStock` =`UnitsInStock`+("+restockQty+"),"
		+"`DateOfChange`=date('"+rsp.getString("DateRegistered")+"'),"//Previous Date
		);
             
		}
		  else
		  {
		  	// With no remaining intake, LastSID and LastStockDate are cleared to NULL.
		  	if(ApplicationHelper.isEmpty(added))//no previous
		     	{
			q=(sql 
               + "`UnitsInStock` =`UnitsInStock`+("+restockQty+"),"
			 +"`LastSID` = NULL,"
			 +"`LastStockDate` = NULL"//Reset to NULL date
		);
                   }
			else
			{//Previous Found
           // For an intake that is not a return (Isreturned 0), cost price, currency, rate, last
           // stock date and supplier are copied from it. LastSID is pointed at it in every case.
           q=(sql 
               + "`UnitsInStock` =`UnitsInStock`+("+restockQty+"),"
			 +""
			 +(rsp.getInt("Isreturned")==0?""
			 +"`UnitCostPrice` = " +rsp.getDouble("UnitCostPrice")+","
             +"`Currency` = '"+rsp.getInt("Currency")+"',"
             +"`ToGCRate` = "+rsp.getDouble("ToGCRate")+","
			 +"`LastStockDate` = '"+rsp.getString("DatePurchased")+"'," 
			 +"`SupplierID` = "+rsp.getInt("SupplierID")+", "
			  :"")
			 +"`LastSID` = '"+ rsp.getString("ID")+"' "
			);
			
			}
		    }//else If
		 // The simple update ends in a comma, for example "...`DateOfChange`=date('x'),".
		 // Stripping it keeps the statement valid before WHERE.
		 q=ApplicationHelper.stripTrailing(q,',');//Strip trailing comma
		conn.execute ( q
                    +" WHERE `ID` ="+stockID+" ");
         //Delete Batch
         QueryResult rsf= conn.query ( "select count(*) as `data`   from `stockintakes` where `BatchID`="+batchid+"");
         
         rsf.next(); 
          // The batch header is deleted only when no intake still references the batch ID.
          if(rsf.getInt("data")==0)
           {
            conn.execute ( "delete  from `stockintakes_b` where `ID_`="+batchid+"");
           } 
			   
		


 // The journal tied to this intake ID with source code 15 is deleted along with the intake.
 AccountingUtil. deleteJournalBySource(conn,sess,0,ApplicationHelper.toIntId(sID),15);   



ApplicationHelper.recordFormSubmission(req,conn,sess);

// Success is checked once, after all writes. A failure is thrown as a ValidationException, which
// the catch below turns into the session error message.
if(!conn.isSuccess())
 {
   throw new ValidationException(conn.getErrorMessage());
 
 }
// The quantity shown is that of the deleted intake.
String description=" "+ApplicationHelper.localizeText(sess,"Stock")+"-ID: "+stockID+" "+ApplicationHelper.localizeText(sess,"Qty")+": "+(-restockQty)+" "+ApplicationHelper.localizeText(sess,"Name")+": "+productName; 
				// The activity log and the user notification (code 12) carry the same text,
				// including the batch reference.
				ApplicationHelper.logActivity(req, sess, conn, ApplicationHelper.localizeText(sess,"Deleted")+" "+ApplicationHelper.localizeText(sess,"Stock")+" "+sess.getStockLabel()+" "+ApplicationHelper.localizeText(sess,"with")+" ID: "+sID+description+" "+ApplicationHelper.localizeText(sess,"in")+" "+ApplicationHelper.localizeText(sess,"Batch/Ref")+": "+batchno+"");
ApplicationHelper.notifyUsers(sess,conn,12,ApplicationHelper.localizeText(sess,"Deleted")+" "+ApplicationHelper.localizeText(sess,"Stock")+" "+sess.getStockLabel()+" "+ApplicationHelper.localizeText(sess,"with")+" ID: "+sID+description+" "+ApplicationHelper.localizeText(sess,"in")+" "+ApplicationHelper.localizeText(sess,"Batch/Ref")+": "+batchno+"");


sess.logEvent("Stock-"+sess.getStockLabel()+" with ID: '"+sID+"'  Deleted");
rsf.close();


   }//end revert mode


		}
        catch(SQLException er)
		{
		    // SQL errors are handled separately from the general catch, with the servlet info
		    // passed along.
		    ApplicationHelper.handleSqlError( conn.getConnection(), er,sess ,  getServletInfo() );
			 
		}
		
		catch(Exception er)
		{//Now catch all exceptions
			// The message is stored on the session instead of propagating, so the page is still
			// sent.
			ApplicationHelper.handleError(er,sess);
        sess.setErrorMessage(er.getMessage());
			
		}

	break;//End Update Mode
	default:
	    ///Display For Confirmation
		   {
               // The confirmation view needs an ID. Without one, the ValidationException leaves
               // through the outer catch.
               String sID=ApplicationHelper.getRequestParam(req,"ID");
		  //Load the stock intake record
        if(ApplicationHelper.isEmpty(sID))throw new ValidationException(" Record Not Found");
        Map whereMap = new HashMap();  
whereMap.put("ID",sID);
whereMap.put("Editable","1");

if(!sess.hasRoles("90,92") && sess.getUserType()!=1 )whereMap.put("LocationID",""+sess.getLocationId());
        String query="SELECT "

+SqlBuilder.stockIntakeRecordQuery(sess.getSettingValue("StockIntakeEditLimit"), whereMap);
  
 QueryResult  rsd = conn.query(query);
        
            rsd.next();
			
			if(ApplicationHelper.isEmpty(rsd.getString("ID")))throw new ValidationException("The Specified Record Not Found");
            String inText="";
			String stext="";
             
			 
             // isProduction equal to 1 labels the date as "Produced"; any other value labels it
             // "Purchased".
             if(rsd.getInt("isProduction")==1)//Produced
                stext="Produced";
              else 
               stext="Purchased";
// Every value read from the record passes through escapeHtml before being placed in the table.
ApplicationHelper.appendHtml(sb1,"<table class=\"table table-condensed table-striped\"><tbody>"
	  +"<tr><td>"+ApplicationHelper.localizeCaption(sess,"Record ID")+": </td><td>"+escapeHtml(rsd.getString("ID"))+"</td></tr>"
	  +"<tr><td>"+ApplicationHelper.localizeCaption(sess,"Stock ID")+": </td><td>"+escapeHtml(rsd.getString("StockID"))+"</td></tr>"
	  +"<tr><td>"+sess.getProductLabel()+":</td><td>"+escapeHtml(rsd.getString("Product"))+"</td></tr>"
	  +"<tr><td>"+ApplicationHelper.localizeCaption(sess,"Batch/Ref-No")+": </td><td>"+escapeHtml(rsd.getString("BatchRefNo"))+"</td></tr>"
	  +"<tr><td>"+ApplicationHelper.localizeCaption(sess,"Date")+" "+stext+":</td><td>"+escapeHtml(rsd.getString("DatePurchased"))+"</td></tr>"
	  +"<tr><td>"+sess.getWarehouseLabel()+":</td><td>"+escapeHtml(rsd.getString("WareHouse"))+"</td></tr>"
	  +"<tr><td>"+sess.getSupplierLabel() +":</td><td>"+escapeHtml(rsd.getString("Supplier"))+"</td></tr>"
	  +"<tr><td>"+sess.getOfficeLabel() +":</td><td>"+escapeHtml(rsd.getString("OfficeLocation"))+"</td></tr>"
	  +"<tr><td>"+ApplicationHelper.localizeCaption(sess,"Quantity")+": </td><td>"+ApplicationHelper.formatDecimal(rsd.getDouble("Qty"),2)+"</td></tr>"
	  +"<tr><td>"+ApplicationHelper.localizeCaption(sess,"Remarks")+": </td><td>"+escapeHtml(rsd.getString("Remarks"))+"</td></tr>"
	  +"</tbody>"
	 +"</table>"

       );
	   
	   // This note appears before the Revert button, so the user sees it before confirming.
	   ApplicationHelper.appendHtml(sb1,"<div class=\"callout callout-info\">Note that the "+sess.getSupplierLabel()+" CREDIT jounal entry  registered when this stock  was intaked will not be updated. To balance the "
	   +sess.getSupplierLabel()+"'s account, you may have to write a DEBIT or CREDIT  journal for the "+sess.getSupplierLabel()+"</div>");
	   
	   
       // The form posts with rpMode 4 and a hidden revert=1, so submitting reaches the revert
       // branch above.
       ApplicationHelper.appendHtml(sb1,
            ("<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >")
           );
		
		ApplicationHelper.writeHiddenInputs(sb1, scripturl, sess);
         ApplicationHelper.appendHtml(sb1,""
           +"<input  type=\"hidden\" name=\"ID\" value=\""+escapeHtml(rsd.getString("ID"))+"\"/>"
           +"     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
           +"<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />"
           +"</form>" );
		
		}
 break;
} //End Plain mode


// The title is built after the switch, so every mode shares it.
String title=ApplicationHelper.localizeCaption(sess,"Cancel  Stock-"+sess.getStockLabel()+" Record"); 

 ApplicationHelper.sendPage(req,resp,conn,sess, title,sb1,mod);

  }
  catch(Throwable thrown)
  {
    // The page body declares no checked exceptions. sneakyThrow lets any Throwable leave unchanged
    // instead of wrapped.
    throw sneakyThrow(thrown);
  }
}


@Override
public String getServletInfo()
  {
    return "StockIntakeDel";
  }

  // Escapes the five HTML-special characters, for use in both text and attribute values: "a<b"
  // becomes "a&lt;b". Null comes back as null.
  private static String escapeHtml(String text)
  {
    if(text==null) return null;
    // The buffer starts at the input length and grows as entities add characters.
    StringBuilder out=new StringBuilder(text.length());
    for(int i=0;i<text.length();i++)
    {
      char ch=text.charAt(i);
      switch(ch)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(ch);
      }
    }
    return out.toString();
  }

  //Rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
//End Of Class

}
