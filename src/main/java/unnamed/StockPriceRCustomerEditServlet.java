/*
 * Edits the registered-customer price value of one stock record. With no mode, the record is
 * looked up by `ID` or `SUID` and its details are shown in a form that posts back with `rpMode=5`.
 * Modes 4 and 5 check that the stock record exists for this user's location, then update that one
 * record. If `saveoption` is 1 and module 102 is enabled, they instead update every stock row of
 * the same product, using the `ProductID` hidden field. Modes 1 to 3 add no content.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockPriceRCustomerEdit", urlPatterns = {"/StockPriceRCustomerEdit", "/StockPriceRCustomerEdit.jsp"})
public class StockPriceRCustomerEditServlet  extends ApplicationServlet
{

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection mydb, UserSession session) 
	{
		ApplicationHelper.checkAccess(request, response, session, mydb) ;
		ApplicationHelper.checkPermission(request, session, mydb, "113", true);	 
		String scriptname=ApplicationHelper.getScriptName(request) ;
		String sql="" ;
		 StringBuilder myhtml=new  StringBuilder(); 

		 int rpmode=ApplicationHelper.getIntParam(request, "rpMode");
		 switch(rpmode)
		 {
		  case 1: case 2: case 3: 
		  { 
			 break;
		 }
		 case 4: case 5:
		 {    
		 
				try
				{	 
				   ApplicationHelper.verifySubmission(request, mydb, session);
					// The price is kept and bound as the submitted string, not parsed as a number.
					String SUID_=ApplicationHelper.getSafeParam(request, "SUID");
					String RCustomerPrice_=ApplicationHelper.getSafeParam(request, "RCustomerPrice");
					String ProductID_=ApplicationHelper.getSafeParam(request, "ProductID"); 
					if(ApplicationHelper.isEmpty(SUID_)) throw new ValidationException("Stock Record Not Found");
					if(ApplicationHelper.isEmpty(RCustomerPrice_)) throw new ValidationException("Registered "+session.getCustomerLabel()+" Price not provided");
					Map<String,String>params= new HashMap<String,String>();
					params.put("StockID",SUID_);
					// Without module 102, the check only finds stock at the session's own
					// location, so a record elsewhere is reported as not found.
					if(!session.hasModule(102))  params.put("LocationID",""+session.getLocationId());

					sql="SELECT "+SqlBuilder.stockRecordQuery(params);	 
					QueryResult qr=mydb.executeQuery(sql);
					// The result is closed on each path before throwing, whether the row is
					// missing or its ID is empty.
					if(qr.next()) 
						{
							if(ApplicationHelper.isEmpty(qr.getString("ID"))) 
   						{ qr.close(); throw new ValidationException("The Specified Stock Record Not Found"); }
					}
					else
					{
						qr.close();
						throw new ValidationException("The Specified Stock Record Not Found");
					}
					qr.close();
				   mydb.beginTransaction();
					String recordKey_;
					// The product-wide option applies only when module 102 is present, matching
					// the condition under which the checkbox is shown. Otherwise only the row with
					// this stock ID changes.
					if(ApplicationHelper.getIntParamOrZero(request, "saveoption")==1 && session.hasModule(102))
					{
											sql="UPDATE `stocks` SET `RCustomerPrice` = ? WHERE `PID` = ? ";
											recordKey_=ProductID_;
					}
					else 
					{
						sql="UPDATE `stocks` SET `RCustomerPrice` = ? WHERE `ID` = ? ";
						recordKey_=SUID_;
					}
					try (PreparedStatement ps = mydb.getConnection().prepareStatement(sql))
					{
						ps.setString(1, RCustomerPrice_);
						ps.setString(2, recordKey_);
						ps.executeUpdate();
					}
										  
					ApplicationHelper.recordSubmission(request, mydb, session) ;
					// A failed commit is turned into a `ValidationException`, so the log entry and
					// success message below are written only after a successful commit.
					if(mydb.commitSucceeded()==false)
					{
					  throw new ValidationException(mydb.getLastError());
					}		 
				  
				   ApplicationHelper.logActivity(request, session, mydb, ApplicationHelper.translateForLog( session,"Changed")+" Registered "+session.getCustomerLabel()+" "+ApplicationHelper.translateForLog( session, "Price") +" "+ApplicationHelper.translateForLog( session,"of")+" "+ApplicationHelper.translateForLog( session,"Stock")+" ID: "+SUID_+" "+ApplicationHelper.translateForLog( session,"to")+" :"+RCustomerPrice_  );
				  session.addMessage( "Registered "+session.getCustomerLabel()+" Price of Stock ID: "+SUID_+" has been changed to :"+RCustomerPrice_);

                 					
				}
			   catch (SQLException e) 
			   {
					ApplicationHelper.logSqlError(mydb.getConnection(), e, session, getServletInfo());
			   }
			   catch(Exception e) 
			   {
					session.setError(e.getMessage()); 
					ApplicationHelper.logFailedQuery(session, sql);
			    }	  
				ApplicationHelper.appendReply(myhtml, session,null);
			    break;
		 }
		 default:
			{	
				// The `ID` parameter comes first, with `SUID` as the fallback; when neither is
				// given, no `StockID` filter is passed to the query builder.
				String id_=ApplicationHelper.getParamValue(request, "ID");
				if(ApplicationHelper.isEmpty(id_))  
				{
					id_=ApplicationHelper.getSafeParam(request, "SUID");
				}
				Map<String,String>params= new HashMap<String,String>();
				if(ApplicationHelper.isNotEmpty(id_))  params.put("StockID",id_); 
				if(!session.hasModule(102))  params.put("LocationID",""+session.getLocationId());
			
				QueryResult qr=mydb.executeQuery("SELECT "+SqlBuilder.stockRecordQuery(params));
				// If a row is found, the labeled break continues to the form. If not, the plain
				// `break` leaves the whole switch, so no form is written and the page shows only
				// the error.
				_processquery: {
				if(qr.next()) 
				{
				   break _processquery;
				} 
				else
				{
					session.setError("The Specified Stock Record Not Found");
					qr.close();
					break;
				}
				}
				
			 	// The form posts back `rpMode` 5, which is handled by the update branch above.
			 	ApplicationHelper.writeResponseForm(myhtml, session, scriptname, new String[] {"rpMode","5"});		
			   ApplicationHelper.appendHtml(myhtml,"<table class=\"table table-condensed table-striped\"><tbody>"
					+"<tr><td>"+session.getOfficeLabel()+"</td><td>"+ApplicationHelper.escapeHtml(qr.getString("OfficeLocation"))+"</td></tr>"
					+"<tr><td>"+session.getSupplierLabel()+"</td><td>"+ApplicationHelper.escapeHtml(qr.getString("Supplier"))+"</td></tr>"
					+"<tr><td>"+session.getWarehouseLabel()+"</td><td>"+ApplicationHelper.escapeHtml(qr.getString("WareHouse"))+"</td></tr>"
					+"<tr><td>"+session.getProductLabel()+"</td><td>"+ApplicationHelper.escapeHtml(qr.getString("Product"))+"</td></tr>"
						+"<tr><td>"+ApplicationHelper.translate( session,"Units In Stock")+"</td><td>"+ApplicationHelper.formatQuantity(qr.getDouble("UnitsInStock"), qr.getString("Measure"))+"</td></tr>"
					+"<tr><td>"+ApplicationHelper.translate( session,"Unit Cost Price")+"</td><td>"+session.getCurrencySymbol(qr.getInt("Currency"))+" "+ApplicationHelper.formatDecimal(qr.getDouble("UnitCostPrice"),2)+"</td></tr>"
					+"<tr><td>"+ApplicationHelper.translate( session,"Selling Price")+"</td><td>"+session.getCurrencySymbol(qr.getInt("Currency"))+" "+ApplicationHelper.formatDecimal(qr.getDouble("SellingPrice"),2)+"</td></tr>"
					+"<tr><td>Registered "+session.getCustomerLabel()+" Price Reduction( + - % )</td><td><input name=\"RCustomerPrice\" value=\""+ApplicationHelper.escapeHtml(qr.getString("RCustomerPrice"))+"\" required /></td></tr>"
					+"</tbody>"
					+"</table>"); 
			  ApplicationHelper.appendHiddenInput(myhtml, session,  "ToGCRate", qr.getString("ToGCRate") ); 		
			   // The hidden `SUID` and `ProductID` values become the keys for the single-row and
			   // product-wide updates in mode 4/5.
			   ApplicationHelper.appendHiddenInput(myhtml, session,  "SUID", qr.getString("ID") );
			   ApplicationHelper.appendHiddenInput(myhtml, session,  "ProductID", qr.getString("PID") );
			   qr.close();
			   
			   if(session.hasModule(102))  
			   {
			   ApplicationHelper.appendCheckboxWithScript(myhtml, session, "saveoption",  "1", "0", false, ApplicationHelper.translate( session, "Update Registered "+session.getCustomerLabel()+" Price for all Stock-Items of this product in all")+" "+session.getWarehouseLabel(), null) ;
									
			   }
			   ApplicationHelper.appendValidationScript(myhtml,session,scriptname);
		   }
			break;

   		 }
	 
	 // Every mode ends here, with the customer label from the session placed in the page title.
	 ApplicationHelper.renderPage(request, response, mydb, session,ApplicationHelper.translate( session,"Change Stock Registered "+session.getCustomerLabel()+" Price"), myhtml, rpmode);
   	}
		
   @Override
   public String getServletInfo() { return "StockPriceRCustomerEdit"; }
	
}
