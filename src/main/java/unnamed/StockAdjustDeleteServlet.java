/*
 * Deletes one raw-material stock adjustment and undoes its stock change. By default it looks up
 * the adjustment by ID through a query that also takes the Editable flag and the
 * StockIntakeEditLimit setting, and it shows a confirmation form that posts rpMode 4 with
 * revert=1. In mode 4 or 5 with revert set, it reads the record again, computes the opposite
 * quantity and checks that the current balance stays non-negative. Inside a transaction it then
 * updates the stock record, deletes the adjustment, removes the matching journal entries and
 * notifies users. Modes 1 to 3 write nothing.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "RawM_StockAdjDel", urlPatterns = {"/RawM_StockAdjDel", "/RawM_StockAdjDel.jsp"})
public class StockAdjustDeleteServlet extends ApplicationServlet {

    // With no catch in this method, any exception thrown below, including validation errors,
    // leaves renderPage; @SneakyThrows lets checked ones do so without a throws clause.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request , HttpServletResponse response  , DbConnection con, UserSession session )
    {
		 PageHelper.checkAccess(request,response,session,con);
		 PageHelper.checkPermission(request,session,con,"233",true);
	 
		String scriptname=PageHelper.getScriptName(request);	
		int adjustmentId=0;
		 String sql="";
	     StringBuilder w2=new StringBuilder();
	     int rpmode=PageHelper.getRpMode(request,"rpMode");
	    switch(rpmode)
	    	{
	    	case 1:
	    	case 2:
	    	case 3:
	    		break;
	    	case 4:
	    	case 5:
	    		// Without a non-blank revert parameter, a post does nothing and writePage gets an
	    		// empty body.
	    		if(PageHelper.isNotBlank(PageHelper.getRawParam(request,"revert")))
	    		 {
	    		 PageHelper.loadSettings(request,con,session);     		 
	    		    	 	adjustmentId=PageHelper.getIntParam(request,"ID");
	    		    		
							 if(PageHelper.isMissingId(adjustmentId))throw new ValidationException("Adjustment Stock Record Not Found");
							
		    				 Map<String,String>fw=new HashMap<String,String>();
		    				 fw.put("ID",adjustmentId+"");
		    				  fw.put("Editable","1");
			    			   // User ID 1 sees adjustments from every location; every other user
			    			   // is limited to their own location.
			    			   if(session.getUserId()!=1)
		    				    {
		    				      fw.put("LocationID",session.getLocationId()+"");
		                        }
	    				   
	    				   // A record comes back only if the query judges it still revertible,
	    				   // based on the Editable flag and the StockIntakeEditLimit setting
	    				   // passed in.
	    				   sql="SELECT "+SqlBuilder.rawMaterialAdjustmentToRevertQuery(session.getSetting("StockIntakeEditLimit"),fw);
	    				   QueryResult ors=con.query(sql);
						   ors.next();
						   
						   if(PageHelper.isEmpty(ors.getString("ID")))throw new ValidationException("The Specified Stock-Adjustment Record Not Found or its no longer reversable");
						   int stockid=ors.getInt("StockID");
						   int type=ors.getInt("Type");
						   double qty=ors.getDouble("Qty");
						   // reverting an addition removes the quantity again
						   double adjust_=qty;
						   // Example: type 0 with qty 5 gives -5 and type 1 with qty 5 gives +5.
						   // Types other than 0 are treated as subtractions being restored.
						   if(type==0)adjust_*=-1;
						   // The balance is read fresh from the stock record, because sales or
						   // transfers since the adjustment may have changed it.
						   QueryResult rs=con.query("select `UnitsInStock` from `stocks_rawm` where `ID`="+stockid);
						   rs.next();
						   double unitsInStock=rs.getDouble("UnitsInStock");
						   rs.release();
			                rs=null;
						   // Example: 3 units on hand while reverting an addition of 5 gives 3 - 5
						   // = -2, so the request is rejected before the transaction starts.
						   if((unitsInStock+adjust_)<0) throw new ValidationException("Some part of the material in that stock/"+session.getWarehouseLabel()+" has been either sold or transfered and thus stock-adjustment cannot be deleted");
	    		       		 
	    		       con.beginTransaction() ;   
			      	   // DateOfChange is set to the date part of the adjustment's DateTime in the
			      	   // same statement that applies the quantity.
			      	   con.execute(("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+("+adjust_+") "+
			           		            ",`DateOfChange`=date('"+ors.getString("DateTime")+"')"+
			      		                " WHERE `ID` ="+stockid+" ")
			              );
			           con.execute("delete from  `stocks_adj_rawm` where `ID`="+adjustmentId);
			           // Source type 36 and the adjustment ID match the journal entry created by
			           // the bulk adjustment page.
			           AccountingUtil.deleteJournalBySource(con, session, 0,adjustmentId,36);
			          
			            PageHelper.saveSettings(request,con,session);
			    
	    			
	    			 // The connection's error state is checked after all three writes and turned
	    			 // into a validation error.
	    			 if(!con.isOk())
	    	        	{
	    					throw new ValidationException(con.getErrorMessage());
	    	        	}
	    			String message=(PageHelper.translateWord(session, "Deleted")+" "+PageHelper.translateWord(session,"Stock")+"-"+PageHelper.translateWord(session,"Adjustment")+" "+PageHelper.translateWord(session,"Record")+" ID:"+adjustmentId+" Qty: "+qty+" "+PageHelper.translateWord(session,session.getProductLabel())+": "+ors.getString("Material")+" "+PageHelper.translateWord(session,"of")+" "+PageHelper.translateWord(session,"Stock")+" "+PageHelper.translateWord(session,"Record")+": "+stockid+"");
			     	PageHelper.appendAudioAlertText(request,session,con,message);
			       	// The result goes out as an audio alert and as a type-18 notification.
			       	PageHelper.notifyUsers(session ,con,18,message);
					session.setMessage("Deleted: Stock-Adjustment Record ID:"+adjustmentId+" "+session.getProductLabel()+":"+ors.getString("Material")+" of  Stock Record: "+stockid+"");	    			 
					// The adjustment row is released only after the messages have read its
					// Material column.
					ors.release();
	    		 }
	    		break;
	    	default:
	    		// The confirmation view needs a non-empty ID and applies the same filters as the
	    		// revert branch, so only records that can still be reverted are shown.
	    		String id=PageHelper.getParamString(request,"ID");
			    if(PageHelper.isEmpty(id))throw new ValidationException("Stock-Adjustment Record Not Found");
			    
			    Map<String,String>fw2=new HashMap<String,String>();
			    fw2.put("ID",id);
			    fw2.put("Editable","1");    			 
			    if(session.getUserId()!=1)fw2.put("LocationID",session.getLocationId()+"");
				 sql="SELECT "+SqlBuilder.rawMaterialAdjustmentToRevertQuery(session.getSetting("StockIntakeEditLimit"),fw2);
			   	 QueryResult ors=con.query(sql);
				  ors.next();
				  
				  if(PageHelper.isEmpty(ors.getString("ID")))throw new ValidationException("The Specified Stock-Adjustment Not Found or its no longer reversable");

				  // The form posts rpMode 4, and the hidden revert field written after the table
				  // makes that post take the delete path.
				  PageHelper.appendHtml(w2,"<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
								 
				  PageHelper.writeHiddenFields(w2,scriptname,session); 
				  String type="";
				  // Type 1 is shown as a deduction and any other value as an addition, which
				  // matches the sign rule used when reverting.
				  if(ors.getInt("Type")==1)
				    type="Deducted Specified Qty";
				  else type="Added Specified Qty";
				  PageHelper.appendHtml(w2," \n<table class=\"table table-condensed table-striped\" >"+
						                 "<tr><td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\""+ors.getString("ID")+"\" readonly   /></td></tr>"+
				                       "<tr><td>"+PageHelper.localizeText(session,"Stock ID")+": </td><td>"+ors.getString("StockID")+"</td></tr>"+
						               "<tr><td>"+session.getProductLabel()+":</td><td>"+PageHelper.escapeHtml(ors.getString("Material"))+"</td></tr>"+
						               "<tr><td>"+session.getWarehouseLabel()+":</td><td>"+PageHelper.escapeHtml(ors.getString("WareHouse"))+"</td></tr>"+
						               "<tr><td>"+session.getOfficeLocationLabel()+":</td><td>"+PageHelper.escapeHtml(ors.getString("OfficeLocation"))+"</td></tr>"+
						                "<tr><td>"+PageHelper.localizeText(session,"Qty")+": </td><td>"+PageHelper.formatDecimal(ors.getDouble("Qty"),2)+"</td></tr>"+
						                "<tr><td>"+PageHelper.localizeText(session,"Adjustment Type")+": </td><td>"+type+"</td></tr>"+
						                "<tr><td>"+PageHelper.localizeText(session,"Remarks")+": </td><td>"+PageHelper.escapeHtml(ors.getString("Remarks"))+"</td></tr>"+
						           "</table> \n"); 
				  PageHelper.appendHtml(w2,"     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"+"<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    /></form>");
				  ors.release();
	    		 break;
	    	}
	   PageHelper.writePage(request,response,con,session,PageHelper.localizeText(session,"Delete  "+session.getProductLabel()+"-Stock-Adjustment Record and revert its quantity in the stock"),w2,rpmode);
	   }   
	  
	@Override
	public String getServletInfo() {
		// This name is returned as the servlet info string.
		return "RawM_StockAdjDel";
	}

}
