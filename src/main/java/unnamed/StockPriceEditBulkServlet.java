/*
 * Builds a page for changing the selling prices of stock in one warehouse, either all at once or
 * item by item, and applies the submitted changes. The `rpMode` request parameter picks the path.
 * With no mode, the full form is built: a warehouse picker, two tabs and client script. Picking a
 * warehouse makes that script fetch the same servlet with `rpMode=1`, which returns the stock
 * table into the second tab. The form posts back with `rpMode=4`. That request either runs one SQL
 * update over the whole warehouse, or updates each `SUID[]`/`NewPrice[]` pair inside one
 * transaction.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockPriceEditBulk", urlPatterns = {"/StockPriceEditBulk", "/StockPriceEditBulk.jsp"})
public class StockPriceEditBulkServlet  extends ApplicationServlet
{

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection mydb, UserSession session) 
	{
		// The three access checks run before any parameter is read, so every mode, including the
		// row-fragment modes, is gated by the same permission "113" and module "102,103" checks.
		ApplicationHelper.checkAccess(request, response, session, mydb) ;
		ApplicationHelper.checkPermission(request, session, mydb, "113", true);	 
		ApplicationHelper.checkModulePrivilege(request, session, mydb, "102,103", true);			
		String scriptname=ApplicationHelper.getScriptName(request) ;
		String sql="", html="" ;
		 StringBuilder myhtml=new  StringBuilder(); 

		 int rpmode=ApplicationHelper.getIntParam(request, "rpMode");
		 switch(rpmode)
		 {
		  // Modes 1 to 3 return only the stock-row table, which the client script loads into the
		  // `stockrecords` div of the second tab.
		  case 1: case 2: case 3: 
		  { 
			  scriptname=ApplicationHelper.getStringParam(request, "scriptname") ;
			  // The script name is put into attribute names, element ids and script text below, so
			  // only letters, digits and underscore are kept; a null value passes through
			  // unchanged.
			  if(scriptname!=null) scriptname=scriptname.replaceAll("[^A-Za-z0-9_]", "");
			 int warehouseID=ApplicationHelper.getIntParamOrZero(request, "WareHouseID");
 	     	 // Category and class are read only when the raw parameter has a value, so a missing
 	     	 // one ends up as "" and adds no filter.
 	     	 String categoryID=ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "CategoryID") )?ApplicationHelper.getParamValue(request, "CategoryID"):"";
     	     String classID=ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "ClassID") )?ApplicationHelper.getParamValue(request, "ClassID"):"";
			 String defaultlocationID=ApplicationHelper.getLocationId(request,session,mydb,"102");		   
			 Map<String,String> params= new HashMap<String,String>();
			 if(ApplicationHelper.isNotEmpty(defaultlocationID)) params.put("LocationID",defaultlocationID); 
			 if(ApplicationHelper.isNotEmpty(session.locationIds)) params.put("LocationIDs",session.locationIds);
			 if(ApplicationHelper.isNotEmpty(categoryID)) params.put("CategoryID",categoryID);			  			 
			 if(ApplicationHelper.isNotEmpty(classID)) params.put("ClassID",classID);
			   // The warehouse filter is always set, as "0" when the parameter is absent, while
			   // location, category and class filters are added only when non-empty.
			   params.put("WareHouseID",warehouseID+"");
			   params.put("WareHouseEnabled","1");
			   params.put("Status","1");
			   params.put("UnitsInStock","0");
			   params.put("orderby","1");			   
			   QueryParts qparts=ApplicationHelper.createPaging(request, session, 3000);
			 
			   String select = "SELECT "+SqlBuilder.stockRecordQuery(params);  			 
			   
			   // The limit clause from `createPaging` is appended after the generated select, so
			   // the table shows one page of matching stock records.
			   QueryResult qr=mydb.executeQuery(select+" "+qparts.limitClause);
				 			
				 //and fill the data					
				 ApplicationHelper.appendHtml(myhtml,"<div class=\"callout callout-info\"><p>"+ApplicationHelper.translate( session, "Only enter new price for the stock items you want to change")+"</p>"
				 +"</div>"
				 +"<div  class=\"scrolldiv table-responsive\">"
				 +"<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
				 +"<thead>"
				 +"<tr>"
				 +"<th>"+ApplicationHelper.translate( session, "Stock")+" ID</th>"
				 +"<th>"+ApplicationHelper.translate( session,session.getProductLabel())+"</th>"
				 +"<th>"+ApplicationHelper.translate( session, "Qty")+"</th>"
				 +"<th>"+ApplicationHelper.translate( session, "Selling Price")+"</th>"
				 +"<th>"+ApplicationHelper.translate( session, "New Price")+"</th>"
				 +"</tr>"
				 +"</thead>"
				 +"<tbody>");
				 	 
				 while(qr.next())
				 {
			 	 
				 // Each row pairs a hidden `SUID[]` input with a `NewPrice[]` input, and the
				 // per-item branch of mode 4/5 relies on that same-index pairing. The
				 // `stockid<scriptname>` attribute holds "S" plus the ID, which the CSV loader
				 // uses to find the price box for a given stock ID.
				 ApplicationHelper.appendHtml(myhtml,"<tr><td>"+qr.getString("ID")+"<input name='SUID[]' value='"+qr.getString("ID")+"' type='hidden'></td>"
				 +"<td>"+ ApplicationHelper.escapeHtml(qr.getString("Product")) +"</td>"
				 +"<td>"+ApplicationHelper.formatQuantity(qr.getDouble("UnitsInStock"), qr.getString("Measure"))+"</td>"
				 +"<td>"+ ApplicationHelper.formatAmount(qr.getDouble("SellingPrice"), session.getCurrencySymbol(qr.getInt("Currency")))+"</td>"
				 +"<td><input stockid"+scriptname+"='S"+qr.getString("ID")+"' name='NewPrice[]' class=\"inlineeditor inlineeditor2 priceentry\" ></td>"
				 +"</tr>");						
				 } 


				 ApplicationHelper.appendHtml(myhtml,"</tbody></table></div>"); 
				 qr.close();
				 
				   //javascript code here
				 ApplicationHelper.appendHtml(myhtml,"<script> $('#"+scriptname+"csvfileinputlabel').show();</script>"); 	
  			 
			 }
			 break;
			 // Modes 4 and 5 apply a submitted form; every failure is caught below and reported
			 // through the session.
			 case 4: case 5:
			 {   
				try
				{	 
					ApplicationHelper.verifySubmission(request, mydb, session) ;
					int swarehouseID=ApplicationHelper.getIntParamOrZero(request, "WareHouseID");
					// A missing or zero warehouse stops both the bulk and the per-item paths.
					if(swarehouseID==0) throw new ValidationException("No "+session.getWarehouseLabel()+" Specified"); 
					// Both `PercentAction` and `Percent` must be non-empty to choose the bulk
					// path. Clicking the "Specific Stock Items" tab clears `PercentAction`, which
					// sends a submission from that tab into the per-item branch.
					if((ApplicationHelper.isNotEmpty(ApplicationHelper.getStringParam(request, "PercentAction")))&& (ApplicationHelper.isNotEmpty(ApplicationHelper.getStringParam(request, "Percent")))) // bulk action
					{
						int percentaction=ApplicationHelper.getIntParamOrZero(request, "PercentAction");
						int percentdiscount=ApplicationHelper.getIntParamOrZero(request, "Percent");
						// Both values are parsed as integers, with zero on failure, so a
						// fractional or non-numeric amount ends here as "not specified".
						if(percentaction==0||percentdiscount==0) throw new ValidationException("Percentage value/Fixed Amount not specified"); 
						Map<String,String>params= new HashMap<String,String>();
						params.put("WareHouseID",swarehouseID+"");
						// Without module 102, the warehouse lookup is limited to the session's own
						// location, so a warehouse elsewhere reads as not found.
						if(!session.hasModule(102))  params.put("LocationID",""+session.getLocationId());
						sql="SELECT "+SqlBuilder.warehouseByIdQuery(params);
						QueryResult qr=mydb.executeQuery(sql);
						// The warehouse must return a row with a non-empty ID; both the empty-ID
						// case and the no-row case raise the same not-found message.
						if(qr.next()) 
						{
							if(ApplicationHelper.isEmpty(qr.getString("ID"))) throw new ValidationException(session.getWarehouseLabel()+" Specified was not found");
						}
						else
						{
							throw new ValidationException(session.getWarehouseLabel()+" Specified was not found");
						}
						qr.close();
						String categoryID="", classID="";
						// Category and class narrowing is read only when the
						// `UseProductsAttributes` setting is 1; otherwise the update covers the
						// whole warehouse.
						if(session.getIntSetting("UseProductsAttributes")==1)
						{
							categoryID=ApplicationHelper.getSafeParam(request, "CategoryID") ; 	   
							classID=ApplicationHelper.getSafeParam(request, "ClassID"); 
						}
					 
					   String priceUpdate="";
						String returnlabel="";
						switch(percentaction)  
						{
							case 1: // increase by perc
							{
								// Example: `Percent` 10 on a price of 200 gives 200 + (10/100)*200
								// = 220, and case 2 gives 180.
								priceUpdate= " `stocks`.`SellingPrice` = `stocks`.`SellingPrice` + (("+percentdiscount+"/100)*`stocks`.`SellingPrice`) "; 							 
								returnlabel= "Increased by "+percentdiscount+"%";
							}
							break;
							case 2: //decrease by perc
							{
								priceUpdate= " `stocks`.`SellingPrice` = `stocks`.`SellingPrice` - (("+percentdiscount+"/100)*`stocks`.`SellingPrice`) ";
								 returnlabel= "Decreased by "+percentdiscount+"%";
							}
							break;
							case 3: // increase by fixed amount
							{
								// The fixed-amount cases add or subtract the raw integer, so
								// `Percent` 5 on 200 gives 205 for case 3 and 195 for case 4.
								priceUpdate= " `stocks`.`SellingPrice` = `stocks`.`SellingPrice` + "+percentdiscount+" ";  
								 returnlabel= "Increased by "+percentdiscount+"";
							}
							break;
							case 4: //decrease by fixed amount
							{
								priceUpdate= " `stocks`.`SellingPrice` = `stocks`.`SellingPrice` - "+percentdiscount+" ";  
								 returnlabel= "Decreased by "+percentdiscount+"";
							}
							break;
						}
						// When a category or class filter is present, the update joins products,
						// categories and class so that stock rows can be matched by those IDs.
						if(ApplicationHelper.isNotEmpty(categoryID)||ApplicationHelper.isNotEmpty(classID)) 
						{
							 sql="UPDATE `stocks`,`products`,`categories`,`class` SET "+priceUpdate+" WHERE `stocks`.`PID` = `products`.`ID` "+
									 " and  `products`.`CategoryID` = `categories`.`CategoryID`"+
									 " and `products`.`ClassID` = `class`.`ClassID`"+
									 "and `WID` ="+swarehouseID+" ";
							 
							 // The filters arrive as comma-separated ID lists; each entry is
							 // trimmed when bound below.
							 String[] categoryIDs=ApplicationHelper.isNotEmpty(categoryID)?categoryID.split(","):new String[0];
							 String[] classIDs=ApplicationHelper.isNotEmpty(classID)?classID.split(","):new String[0];
							 // Each `IN` list starts with a literal 0, then one placeholder per
							 // ID, so two categories give "in (0,?,?)".
							 if(categoryIDs.length>0) sql+=" and `categories`.`CategoryID` in (0,"+placeholders(categoryIDs.length)+")";
							 if(classIDs.length>0) sql+=" and `class`.`ClassID` in (0,"+placeholders(classIDs.length)+")";
							 try (PreparedStatement ps = mydb.getConnection().prepareStatement(sql))
							 {
								 // The binding order must match the order of the clauses above:
								 // all category IDs first, then all class IDs.
								 int idx=1;
								 for(String c : categoryIDs) ps.setString(idx++, c.trim());
								 for(String c : classIDs) ps.setString(idx++, c.trim());
								 ps.executeUpdate();
							 }
						}
						else
						{
							// With no filters, every stock row in the warehouse gets the same
							// expression.
							sql="UPDATE `stocks` SET "+priceUpdate+" WHERE `WID` ="+swarehouseID+" ";
							mydb.executeUpdate(sql);
						}
						// The activity log and the user message both use `returnlabel`, for
						// example "Increased by 10%", and the warehouse ID.
						ApplicationHelper.logActivity(request, session, mydb, returnlabel+ApplicationHelper.translateForLog( session,"Selling" )+" "+ApplicationHelper.translateForLog( session,"Price") +" of all stock in "+session.getWarehouseLabel()+" "+swarehouseID );
						session.addMessage( ApplicationHelper.translate( session,"Selling" )+" "+ApplicationHelper.translate( session,"Price") +" of all stock in "+session.getWarehouseLabel()+" "+swarehouseID+" "+returnlabel);
					}
					
					else
					{
						// `numleft` counts the stock rows that were actually updated; zero aborts
						// the submission below.
						int numleft=0;
						// These two arrays come from the table rows in matching order, so index p
						// of one belongs to index p of the other.
						String[] stockids=ApplicationHelper.getParamValues(request, "SUID[]") ;
						String[] newprices=ApplicationHelper.getParamValues(request, "NewPrice[]") ;
						if(stockids==null || stockids.length<=0) throw new ValidationException("No stock record provided");
						// All per-item updates share one transaction, and its commit is checked
						// only after the loop.
						mydb.beginTransaction();
						for( int p=0; p<stockids.length; p++)  
						{
							int stockid=ApplicationHelper.parseStockId(stockids[p]);
							// Rows with an empty price, a zero stock ID or a price of zero or less
							// are skipped quietly. For example, a price of "0" leaves that item
							// unchanged.
							if(ApplicationHelper.isEmpty(newprices[p]))continue; 
							double newprice=ApplicationHelper.parseAmount(newprices[p]);
							if(stockid==0||newprice<=0 ) continue;
 						 		
							//verify que id
							Map<String,String>params= new HashMap<String,String>();
							params.put("StockID",stockid+"");
							// The stock ID is looked up again through the query builder, with the
							// same location restriction as before, and the row is updated only if
							// that lookup returns a non-empty ID.
							if(!session.hasModule(102))  params.put("LocationID",""+session.getLocationId());
							sql="SELECT "+SqlBuilder.stockRecordQuery(params);					
							QueryResult qr=mydb.executeQuery(sql);
						 
							qr.next();
							String foundID=qr.getString("ID");
							qr.close();
							if(!ApplicationHelper.isEmpty(foundID) )
							{
								sql="UPDATE `stocks` SET `SellingPrice` = "+newprice+" "+" WHERE `ID` ="+stockid+" ";
								mydb.executeUpdate(sql);
								numleft++;
								
								ApplicationHelper.logActivity(request, session, mydb, ApplicationHelper.translateForLog( session,"Changed")+" "+ApplicationHelper.translateForLog( session, "Selling" )+" "+ApplicationHelper.translateForLog( session,"Price") +" "+ApplicationHelper.translateForLog( session,"of")+" "+ApplicationHelper.translateForLog( session,"Stock")+" ID: "+stockid+" "+ApplicationHelper.translateForLog( session,"to")+" :"+newprice  );
							} 
						 }
						// This throw happens before the commit, so a submission in which every row
						// was skipped reports an error instead of a success message.
						if(numleft==0) throw new ValidationException("No stock price was changed check your entries");
						ApplicationHelper.recordSubmission(request, mydb, session) ;
						 // A failed commit becomes a `ValidationException` carrying the
						 // connection's last error, and the catch below puts that message on the
						 // session.
						 if(mydb.commitSucceeded()==false)
							  {
								  throw new ValidationException(mydb.getLastError());
							  }	
						session.addMessage( "Bulk Stock Price Change Done ");
						
					}
			  	}
				catch (SQLException e) 
				{
					// SQL errors go to `logSqlError` together with the servlet name. Every other
					// exception, including validation failures, puts its message on the session
					// and logs the SQL text last assigned to `sql`.
					ApplicationHelper.logSqlError(mydb.getConnection(), e, session, getServletInfo());
				}	 
				catch(Exception e) 
				{
					session.setError(e.getMessage()); 
					ApplicationHelper.logFailedQuery(session, sql);
				}	  
				// The reply is appended after both success and failure, so the client always gets
				// a response to the post.
				ApplicationHelper.appendReply(myhtml, session, null);
				break; 
			}
		   default:	
	 
		    // The form posts `rpMode` 4 and registers the `resetform` and `Validate` functions
		    // that the script below defines under `pU.ps.<scriptname>`.
		    ApplicationHelper.writeResponseForm(myhtml, session, scriptname,  new String[] {"rpMode","4", "onpostformreset","pU.ps."+scriptname+".resetform", "validator","pU.ps."+scriptname+".Validate"});
		    if(session.getIntSetting("UseProductsAttributes")==1) 
			{
			     // The picker element ids `<scriptname>CategoryID1` and `<scriptname>ClassID1` are
			     // the ones `changecallback` reads when it builds the fetch URL.
			     ApplicationHelper.appendPopupPicker( myhtml, session,"prodcategorypicker","", ApplicationHelper.translate( session,session.getCategoryLabel()),new String[] {"onchangecallback","pU.ps."+scriptname+".changecallback();","id",(scriptname+"CategoryID1")});
			     ApplicationHelper.appendPopupPicker( myhtml, session,"prodclasspicker","", ApplicationHelper.translate( session,session.getClassLabel()),new String[] {"onchangecallback","pU.ps."+scriptname+".changecallback();","id",(scriptname+"ClassID1")});
			}
			
			ApplicationHelper.appendPopupPickerGroup( myhtml, session,"warehousepicker","WareHouseID","", ApplicationHelper.translate( session,session.getWarehouseLabel()),true,true,"",new String[] {"onchangecallback","pU.ps."+scriptname+".changecallback();","id",(scriptname+"WareHouseID")});
			
			//table changes
			html="<script> \t"; 
		 	// `changecallback` does nothing until a warehouse is chosen. It then shows a loading
		 	// text and fetches the `rpMode=1` table for that warehouse into the `stockrecords`
		 	// div, adding category and class only when attributes are enabled.
		 	html+="  pU.ps."+scriptname+".changecallback=function()\n";
		    html+="{\n"; 
		    html+="if($$$('"+scriptname+"WareHouseID')=='') return;";
		    html+="$('#"+scriptname+"stockrecords').html('...Loading stock records in specified "+session.getWarehouseLabel() +"');";
 		    html+="var url_='StockPriceEditBulk.jsp?rpMode=1&scriptname="+scriptname+"&WareHouseID='+$$$('"+scriptname+"WareHouseID');"; 		
			if(session.getIntSetting("UseProductsAttributes")==1) 
			{
			 html+="url_+='&CategoryID='+$$$('"+scriptname+"CategoryID1');";
			 html+="url_+='&ClassID='+$$$('"+scriptname+"ClassID1');";	
	       }
	 	 html+="pU.geturldata(url_,'"+scriptname+"stockrecords');";
	     html+="  };\n";
	      
	     html+="</script>";

    	 ApplicationHelper.appendHtml(myhtml,html);
    	 ApplicationHelper.appendHtml(myhtml,"<hr class=\"clear\" width=\"100%\" />" );		
				  

		 // The first tab holds the bulk action and amount, and the second holds the per-item
		 // table. Clicking the second tab's label empties the action select, so the bulk branch is
		 // not chosen.
		 ApplicationHelper.appendHtml(myhtml,"<div id=\""+scriptname+"tabul\" class=\"nav-tabs-custom\">"
	+	"<ul  class=\"nav nav-tabs\">"
	+	"<li  class=\"active\"><a href=\"#"+scriptname+"tab1\" data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>"+ApplicationHelper.translate( session, "All Stock Items")+"</span></a></li> "
	+  "<li ><a href=\"#"+scriptname+"tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span onclick=\"$$('"+scriptname+"PercentAction').value=''\">"+ApplicationHelper.translate( session, "Specific Stock Items")+"</span></a></li> "
	+"</ul> "
	+"<div class=\"tab-content\">"
	+"");
		 ApplicationHelper.appendHtml(myhtml,"     <div id=\""+scriptname+"tab1\" class=\"tab-pane active\">");

		 ApplicationHelper.appendFormGroupWithHtml(myhtml,session,ApplicationHelper.translate( session,"Action"),
											 "<select class=\"form-control\"  name=\"PercentAction\" id=\""+scriptname+"PercentAction\" >" 
											+ "<option value=\"\" selected>"+ApplicationHelper.translate( session, "Select")+"</option>" 
											+ "<option value=\"1\" >"+ApplicationHelper.translate( session, "Increase Selling Price By Percentage")+"</option>"
											+ "<option value=\"2\">"+ ApplicationHelper.translate( session, "Decrease Selling Price By Percentage")+"</option>" 
											+ "<option value=\"3\" >"+ApplicationHelper.translate( session, "Increase Selling Price By Fixed Amount")+"</option>" 
											+ "<option value=\"4\">"+ApplicationHelper.translate( session, "Decrease Selling Price By Fixed Amount")+"</option>" 
											+ "     </select>");
		 // The amount is an integer input, which matches the integer parsing of `Percent` in mode
		 // 4.
		 ApplicationHelper.appendIntegerInput(myhtml,session, "Percent","", "Percentage/Fixed Amount") ;
										     
		 if(session.getIntSetting("UseProductsAttributes")==1) 
			{ 
					ApplicationHelper.appendHtml(myhtml,	
							"<div class=\"callout callout-info\"><p>"+ApplicationHelper.translate( session, "You can narrow the stock-items to be updated  by specifying "+session.getCategoryLabel()+" and/or "+session.getClassLabel())+"</p>"
							+"</div>");  
			     // These pickers narrow the bulk update only; they are separate from the
			     // `CategoryID1`/`ClassID1` pickers used to load the per-item table.
			     ApplicationHelper.appendCategoryPicker( myhtml, scriptname,session, true,true);
			     ApplicationHelper.appendClassPicker( myhtml, scriptname, session, true,true);
			}	  
		ApplicationHelper.appendHtml(myhtml,"</div><div id=\""+scriptname+"tab2\" class=\"tab-pane\">"
		+"<div id=\""+scriptname+"stockrecords\"> </div>") ;
		ApplicationHelper.appendHtml(myhtml,"<div id=\""+scriptname+"csvfileinputlabel\" class=\"p10 m10\" style=\"display:none;\">");
		ApplicationHelper.appendHtml(myhtml,"<div class=\"form-group no-margin-bottom\">"+ApplicationHelper.translate( session, "Load Stock Prices from a CSV( Stock-ID, Price ) file")+"</div>" ) ;
		ApplicationHelper.appendHtml(myhtml,"<div class=\"form-group\"><input class=\"form-control\" type=\"file\" id=\""+scriptname+"csvfileinput\" />"
		+"</div>" ) ;
		ApplicationHelper.appendHtml(myhtml,"</div>" ) ; 
  		ApplicationHelper.appendHtml(myhtml,"</div></div></div>" ) ; 	
		html="<script> \t ";		
		html+=" pU.ps."+scriptname+".Validate=function()\n"; 
		html+="{\n"; 
		// Before submit, `Validate` removes every table row whose new-price box is empty, together
		// with its hidden `SUID[]` input, so only the rows that were filled in are posted.
		html+="$('#"+scriptname+"stockrecords table.advtablesorter input.priceentry').each(function(){if($(this).val()=='')$(this).parent().parent().remove()});\n";
		html+=" return true;";
		html+="};\n";
		html+=" pU.ps."+scriptname+".resetform=function()\n"; 
		html+="{\n"; 
		html+="\t$(\"#"+scriptname+"stockrecords\").empty();\n";
		html+="\t$(\"#"+scriptname+"csvfileinputlabel\").hide();\n";
	 
		html+="};\n";
		
	 	
		// `readSingleFile` reads the chosen file as text and passes its contents to
		// `loadstockfromstockidcsv`; if no file is selected, it shows an alert instead.
		html+="   pU.ps."+scriptname+".readSingleFile=function(evt) {\n";
		html+="    //Retrieve the first (and only!) File from the FileList object\n";
		html+="    var f = evt.target.files[0]; \n";
		html+="\tif (!f) {\n"; 
		html+="        alert(\"Failed to load file\");\n";
		html+="    } ";
		html+="else \n";
		html+="   {\n";
		html+="      var r = new FileReader();\n";
		html+="      r.onload = function(e) { \n";
		html+="\t      var contents = e.target.result;\n";
		html+="pU.ps."+scriptname+".loadstockfromstockidcsv(contents);\n";
		html+="      }\n";
		html+="     r.readAsText(f);\n";
		html+="    } \n";		
		html+="  };\n";		

 		// Each line is split on commas into a stock ID and a price. Only the first space and the
 		// first double quote of each field are removed. Example: the line "12,45.5" puts 45.5 into
 		// the price box whose attribute is "S12", while IDs with no matching row in the table are
 		// ignored.
 		html+=" pU.ps."+scriptname+".loadstockfromstockidcsv=function(csvdata)";
 		html+="{\n";
  		html+="var   datarow=csvdata.split('\\n');\n";
		html+="var  tlen=datarow.length;\n" ;   
        html+=" var i=0;\n";
		html+="for(i=0;i<tlen;i++)\n";
		html+="{\n";
		html+="   try{\n";
		html+="if (datarow[i]=='') continue;";
		html+="      var datac=datarow[i].split(',');\n";
		html+="datac[0]=datac[0].replace(' ','');\n";
		html+="datac[0]=datac[0].replace('\"','');\n";
		html+="datac[1]=datac[1].replace(' ','');\n";
		html+="datac[1]=datac[1].replace('\"','');\n";
		html+="if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>=0)";
		html+="{";
		html+="var ele=$('input[stockid"+scriptname+"=S'+datac[0]+']').eq(0)[0];";
		 
	   	html+="if(ele){";
		html+="ele.value=datac[1];";
		html+="}";
		html+="}";
 	  
		// A malformed line, such as one with no comma, throws inside the loop and is skipped by
		// this empty catch, so the rest of the file is still read.
		html+="  }catch(exception){\n";
		html+="   }\n";
		html+="}\n";
		html+="};\n";
		
		html+="// Check for the various File API support.\n";
		// Without the browser File API, the CSV block is removed and the page works with manual
		// entry only.
		html+="if (window.File && window.FileReader && window.FileList && window.Blob) {\n";
 		html+="\t    document.getElementById('"+scriptname+"csvfileinput').addEventListener('change', pU.ps."+scriptname+".readSingleFile, false);\n";
		html+="} else {\n";
		html+="$('#"+scriptname+"csvfileinputlabel').remove();";
		html+="};\n";  
		html+="</script>";
		ApplicationHelper.appendHtml(myhtml,html);	 
		
		ApplicationHelper.appendValidationScript(myhtml,session,scriptname);
		break;
   		 }
	 // Every mode ends here: the page title is translated and `rpmode` is passed so that the
	 // fragment and reply modes are rendered differently from the full form.
	 ApplicationHelper.renderPage(request, response, mydb, session,ApplicationHelper.translate( session,"Do Bulk Stock Price Edit"), myhtml, rpmode);
   	}
   // Builds the list of `?` markers that follow the literal 0 in the `IN` lists; a count of 3
   // gives "?,?,?", and 0 gives "".
   private static String placeholders(int count)
   {
	   StringBuilder sb=new StringBuilder();
	   for(int i=0;i<count;i++) sb.append(i==0?"?":",?");
	   return sb.toString();
   }

   // The returned name also labels SQL errors logged by `renderPage`.
   @Override
   public String getServletInfo() { return "StockPriceEditBulk"; }
}
