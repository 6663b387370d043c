/*
 * Serves a bulk stock-adjustment page for raw-material stock records, choosing its work from the
 * rpMode parameter. Any rpMode other than 1 to 5 writes the form: warehouse and optional category
 * pickers, an empty records container, a CSV loader, remarks, account pickers and client script.
 * Picking a warehouse makes that script request rpMode 1 from this same servlet, which returns a
 * table whose rows carry the parallel SUID[], Qty[] and Type[] inputs. The form posts with rpMode
 * 4. Each posted row with a positive quantity then changes the stock balance, adds an adjustment
 * record and a journal entry, and sends notifications, all inside one transaction. Every branch
 * collects HTML in w2 and hands it to writePage at the end.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map to this servlet, and the client script in the form
 * requests the .jsp path with rpMode=1.
 */
@WebServlet(name = "RawM_StockAdjBulk", urlPatterns = {"/RawM_StockAdjBulk", "/RawM_StockAdjBulk.jsp"})
public class BulkStockAdjustServlet extends ApplicationServlet {


	@Override
	public void renderPage(HttpServletRequest request , HttpServletResponse response  , DbConnection con, UserSession session )
	{
		 // The access, permission and module-privilege checks run before any branch, so the table
		 // fragment and the save are checked too; the codes are passed through as given.
		 PageHelper.checkAccess(request,response,session,con);
		 PageHelper.checkPermission(request,session,con,"233",true);
		 PageHelper.checkModulePrivilege(request,session,con,"130,131",true);
		
		String scriptname=PageHelper.getScriptName(request);
	     String  sql="";
	     StringBuilder w2=new  StringBuilder();
	     // Modes 1 to 3 return the rows fragment, modes 4 and 5 save the adjustments, and every
	     // other value writes the form.
	     int rpmode=PageHelper.getRpMode(request,"rpMode");
	     switch(rpmode)
	    	{
	    	case 1:
	    	case 2:
	    	case 3:
	    	{
	    		// This name comes from the request's scriptname parameter, which changecallback
	    		// fills with the form's own script name, so the row handlers bind to that page's
	    		// pU.ps namespace.
	    		String  scriptname2=PageHelper.getStringParam(request,"scriptname");
	    		// the script name is used as a JavaScript member name and element id prefix
	    		scriptname2=(scriptname2==null)?"":scriptname2.replaceAll("[^A-Za-z0-9_$]","");
	    		int warehouseid=PageHelper.getIntParam(request,"WareHouseID");
	    		String categoryid="";
	    		// The category filter is added only when the raw parameter is non-blank; otherwise
	    		// rows from every category in the warehouse are listed.
	    		if(PageHelper.isNotBlank(PageHelper.getRawParam(request,"CategoryID")))
	    		 categoryid=PageHelper.getParamString(request,"CategoryID");
		    	String loccheck="130";
		    	String locationid=PageHelper.getSelectedLocationId(request,session,con,loccheck);
		    	Map<String,String>fw=new HashMap<String,String>();
		    	if(PageHelper.hasValue(locationid))
		    			fw.put("LocationID",locationid);		   	 
		    	 if(PageHelper.hasValue(session.locationIds))
		    			 fw.put("LocationIDs",session.locationIds);		   	 
		    	if(PageHelper.hasValue(categoryid))
		    			fw.put("CategoryID",categoryid);		    	
		    	// The warehouse ID is always put into the filter map as text, even when it is 0,
		    	// together with fixed filters for enabled warehouses, status and ordering.
		    	fw.put("WareHouseID",warehouseid+"");
			   fw.put("WareHouseEnabled","1");
			   fw.put("Status","1");
			   fw.put("orderby","1");
			   
			   // The builder supplies everything after the SELECT keyword, so the keyword is
			   // prefixed here; the save branch uses the same builder.
			   sql="SELECT "+SqlBuilder.rawMaterialStockListQuery(fw);
		    	QueryResult rs=con.query(sql);
		        // The column order is relied on by the client script, which reads cell 4 as the
		        // units in stock, cell 5 as the quantity input, cell 6 as the type select and cell
		        // 7 as the balance input. Moving a column breaks those handlers.
		        PageHelper.appendHtml(w2,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"+
		                              "<tr><th>"+PageHelper.localizeText(session,"Stock")+" ID</th><th>"+PageHelper.localizeText(session,session.getProductLabel())+"</th><th class='hide'>"+PageHelper.localizeText(session,"Barcode")+"</th><th title='Unit of Measure'>"+PageHelper.localizeText(session,"UOM")+"</th><th>"+PageHelper.localizeText(session,"Units In Stock")+"</th><th>"+PageHelper.localizeText(session,"Adjustment")+"</th><th>"+PageHelper.localizeText(session,"Type")+"</th><th>"+PageHelper.localizeText(session,"Balance after adjustment")+"</th>"+
		                              "</tr>"+	       	
		                              "</thead>"+
		                              "<tbody>");
		        while(rs.next())
		        	{
		        		// The hidden SUID[], the Qty[] input and the Type[] select in each row
		        		// post as three arrays in row order, so index i of each array describes
		        		// the same stock record. The balance input carries a per-page stockid
		        		// attribute of "S" plus the ID, which the CSV loader uses to find the row.
		        		PageHelper.appendHtml(w2,"<tr>"+
							             "<td>"+PageHelper.escapeHtml(rs.getString("ID"))+"<input name='SUID[]' value='"+PageHelper.escapeHtml(rs.getString("ID"))+"' type='hidden'></td>"+
							             "<td>"+PageHelper.escapeHtml(rs.getString("RawMaterial"))+"</td>"+
							             "<td class='hide'>"+PageHelper.escapeHtml(rs.getString("BarcodeG"))+"</td>"+
							             "<td>"+PageHelper.escapeHtml(rs.getString("Measure"))+"</td>"+
							             "<td>"+PageHelper.formatNumber(rs.getDouble("UnitsInStock"))+"</td>"+
							             "<td><input name='Qty[]' class=\"inlineeditor inlineeditor2 qtyentry\" onchange=\"pU.ps."+scriptname2+".stockadjchange(this)\" onkeypress=\"doonenter(event,function(){})\" ></td>"+
							             "<td><select name='Type[]' onchange=\"pU.ps."+scriptname2+".stockadjchange(this)\" ><option value='0'>"+PageHelper.localizeText(session,"Add")+"</option><option value='1'>"+PageHelper.localizeText(session,"Subtract")+"</option></select></td>"+
							             "<td><input stockid"+scriptname2+"='S"+rs.getString("ID")+"' class=\"inlineeditor inlineeditor2\" onchange=\"pU.ps."+scriptname2+".stockadjchange2(this)\" onkeypress=\"doonenter(event,function(){})\" ></td>"+
							       	     "</tr>");
		        	}
		       PageHelper.appendHtml(w2,"</tbody></table></div>");
		       rs.close();
		       // The CSV loader block starts hidden in the form and is shown only once a records
		       // table has been loaded.
		       PageHelper.appendHtml(w2,"<script> $('#"+scriptname2+"csvfileinputlabel').show();"+
		    			         "</script>");
	    		break;
	    	}
	    	case 4:
	    	case 5:
               // w3 collects the stock-units output written after a successful save and is passed
               // to appendReply whether the save succeeded or not.
               StringBuilder w3=new StringBuilder();    		
	    		 // adjusts counts only the rows actually written, so rows skipped for a
	    		 // non-positive quantity do not count.
	    		 int adjusts=0,warehouse=0,stockid=0, type=0;
	    		 double qty=0;
	    		 
	    		  try
	    			 {
		    	    	// Settings are loaded here and saved only after every row has been
		    	    	// processed.
		    	    	PageHelper.loadSettings(request,con,session);  
		    			warehouse=PageHelper.getIntParam(request,"WareHouseID"); 

						 // A warehouse ID of 0 stops the request before any database work is done.
						 if(warehouse==0)throw new ValidationException("No "+session.getWarehouseLabel()+" Specified");
 
						 String remarks=PageHelper.getTrimmedParam(request,"Remarks");
						 // Remarks are required; the form prefills them with a dated default text.
						 if(PageHelper.isEmpty(remarks)) throw new ValidationException("Remarks not provided");

 
						 // The three arrays are read by the same index in the loop below, which
						 // runs over the length of SUID[].
						 String[] suid=PageHelper.getParamValues(request,"SUID[]");
						 String[] qty_=PageHelper.getParamValues(request,"Qty[]");
						 String[] type_=PageHelper.getParamValues(request,"Type[]");
							double adjust_=0;

						 
						 // A missing or empty SUID[] array is rejected before the transaction
						 // begins.
						 if(suid==null|| suid.length<=0)throw new ValidationException("No stock record provided");

						 con.beginTransaction();
						 String alertText="";
	                     for(int i1=0;i1<suid.length;i1++)
	    		           {
	                    	  // Example: SUID "12", Qty "5" and Type "1" give stockid 12, qty 5.0
	                    	  // and, after the sign step, adjust_ -5.0. A Type of 0 or any other
	                    	  // value keeps adjust_ positive.
	                    	  stockid=PageHelper.parseIntSafe(suid[i1]);
	                    	  type=PageHelper.parseIntSafe(type_[i1]);
							  qty=PageHelper.parseDoubleSafe(qty_[i1]);
							  // type 1 subtracts the entered quantity
							  adjust_=qty;
							  if(type==1)adjust_*=-1;
							  
							  // A zero stock ID aborts the whole batch, not just this row. Because
							  // this check comes before the quantity check, a row with a zero ID
							  // and an empty quantity still fails.
							  if(stockid==0)throw new ValidationException("Stock Record Not Found");
								 
							  // A row with a quantity of zero or less is skipped without any write
							  // and without counting toward adjusts.
							  if(qty<=0) continue;
							 
						 	   // The stock lookup is limited to the user's own location unless the
						 	   // session has location access 130.
						 	   Map<String,String>fw=new HashMap<String,String>();
						 	   fw.put("StockID",stockid+"");
							   if(!session.hasLocationAccess(130))
							   fw.put("LocationID",session.getLocationId()+"");
							   	 
				    		    sql="SELECT "+SqlBuilder.rawMaterialStockListQuery(fw);
				    		   
					    	   QueryResult ors=con.query(sql);
					    	   ors.next();
					    	   // An empty ID on the first row means no matching stock record was
					    	   // found for this user, and the batch stops.
					    	   if(PageHelper.isEmpty(ors.getString("ID"))){ors.close();throw new ValidationException("The Specified Stock Record Not Found");}
					    	    // The stock-on-hand check applies only to subtractions. Example: 3
					    	    // units in stock and a subtraction of 5 give 3 - 5 = -2, so the
					    	    // request is rejected and the message reports 3 units.
					    	    if((adjust_)<0)
                                    if((ors.getDouble("UnitsInStock")-(qty))<0)
	                                      {String instock=ors.getString("UnitsInStock");ors.close();
	                                      throw new ValidationException("The Specified Stock does not have up to the specified Quantity:"+qty+" for reduction. It has: "+instock+" Units");}
                                    	   
						        // The signed adjust_ is added in SQL, so a subtraction of 5
						        // becomes UnitsInStock+(-5.0) rather than a separate subtraction
						        // statement.
						        sql="UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+("+adjust_+") "+
					            		" WHERE `ID` ="+stockid+" ";
						      
						       	con.execute(sql);
					            
						       	 
						       	// The adjustment record keeps the unsigned qty together with its
						       	// type, and its UnitsInStock is the balance read before this row's
						       	// update. Backslashes are doubled first and single quotes second
						       	// so the remarks fit inside the quoted literal.
						       	sql="INSERT INTO `stocks_adj_rawm` set `ID` =seq_next_val('stocks_adj'),`StockID`= '"+stockid+"'"+
					                                                        ",`Type`= '"+type+"'"+
							                                                ",`DateTime`=UTC_TIMESTAMP() "+
							                                                ",`DateTime_`=UTC_TIMESTAMP() "+
							                                                ",`Qty`= '"+qty+"'"+
							                                                ",`Remarks`= '"+remarks.replace("\\","\\\\").replace("'","''")+"'"+
							                                                ",`UserID`='"+session.getUserId()+"'"+
							                                                ",`UnitsInStock`= '"+ors.getDouble("UnitsInStock")+"'";
						       	con.execute(sql);
						       	// The new adjustment ID ties the journal entry to this record; the
						       	// delete servlet removes that entry by the same ID with source
						       	// type 36.
						       	int unique_id=con.lastInsertId();
						       	adjusts++;
						       	// The journal amount has the opposite sign to the stock change.
						       	// Example: subtracting 2 units with a unit cost of 10 and a rate
						       	// of 1.5 posts +30, and adding them posts -30. Source type 36
						       	// matches the account pickers written in the form.
						       	AccountingUtil.createJournalEntry(request, con,session, unique_id,36,(((type==1)?1:-1)*qty*ors.getDouble("UnitCostPrice")*ors.getDouble("ToGCRate")),PageHelper.getCurrentDate(),
									   		PageHelper.translateWord(session,session.getProductLabel()+" Stock Adjustment")+" "+PageHelper.translateWord(session, "with")+" ID:"+unique_id+" Qty:"+adjust_+ " on Stock-ID:" +stockid+"");

						       	// The alert uses the signed adjust_ and is rebuilt for each row,
						       	// so every row sends its own audio alert and a type-40
						       	// notification.
						       	alertText=session.getProductLabel()+" "+PageHelper.translateWord(session,"Stock")+" "+PageHelper.translateWord(session,"Adjustment")+" "+PageHelper.translateWord(session,"of")+" "+adjust_+" "+PageHelper.translateWord(session,"Units")+" "+PageHelper.translateWord(session,"of")+" :"+ors.getString("RawMaterial")+" "+PageHelper.translateWord(session,"from")+" "+PageHelper.translateWord(session,"Stock")+" "+PageHelper.translateWord(session,"Record")+":"+stockid;
						     	PageHelper.appendAudioAlertText(request,session,con,alertText);
						       	PageHelper.notifyUsers(session ,con,40,alertText);
						       	// The lookup result stays open until here because the journal
						       	// entry and the alert both read its columns.
						       	ors.close();
	    		           }
		       	// If every row was skipped for a non-positive quantity, the request fails even
		       	// though no row was in error.
		       	if(adjusts==0)
		      		  throw new ValidationException("No stock record was adjusted check your entries");
		       	PageHelper.saveSettings(request,con,session);			
						// The connection's error state is checked once, after all rows, and turned
						// into a validation error with the connection's message.
						if(!con.isOk())
           	        	{
							throw new ValidationException(con.getErrorMessage());
	           	        }
						 

							
							session.setMessage("Bulk "+session.getProductLabel()+" Stock Adjustment Done ");
							     		              
	         PageHelper.appendStockUnits(con,session,request,w3);
	         
		   }
	       catch(SQLException ex)
	              {
		              // SQL errors go to handleSqlError together with this servlet's info name.
		              PageHelper.handleSqlError(con.getConnection(),ex,session,getServletInfo());
		    	  
	              }
	          catch(Exception  ex) 
	             {
		              // Validation and other errors become the session error message, and the last
		              // SQL string built is logged.
		              session.setError(ex.getMessage());
		              PageHelper.logError(session,sql);
		              
	             }
	    		// The reply is written on both success and failure; after a failure w3 is empty.
	    		PageHelper.appendReply(w2,session,w3.toString());
	    		break;
	    	default:
		    	// The form header makes the post use rpMode 4 and hooks resetform and Validate
		    	// from the script below.
		    	PageHelper.writeFormHeader(w2,session,scriptname,new String[]{"rpMode","4","onpostformreset","pU.ps."+scriptname+".resetform","validator","pU.ps."+scriptname+".Validate"});
		      	  // The category picker appears only when UseProductsAttributes is 1, which is
		      	  // also the only case in which changecallback adds CategoryID to the request.
		      	  if(session.getIntSetting("UseProductsAttributes")==1)
		        	   PageHelper.writeCategoryPicker(w2,session,"prodcategorypicker","CategoryID",PageHelper.localizeText(session,session.getCategoryLabel()),new String[]{"onchangecallback","pU.ps."+scriptname+".changecallback();","id",scriptname+"CategoryID"});
        		 PageHelper.writeFieldPicker(w2,session,"warehousepicker","WareHouseID","",PageHelper.localizeText(session,session.getWarehouseLabel()),true,true,"",new String[]{"onchangecallback","pU.ps."+scriptname+".changecallback();","id",scriptname+"WareHouseID"});

			    	
        		 // changecallback returns early while no warehouse is chosen. Otherwise it shows a
        		 // loading text and loads the rpMode 1 fragment for the chosen warehouse into the
        		 // stockrecords container.
        		 PageHelper.appendHtml(w2,"<script> \t  pU.ps."+scriptname+".changecallback=function()\n"+
			    	              "{\n"+		
        		                   "if($$$('"+scriptname+"WareHouseID')=='') return;"+
							          "$('#"+scriptname+"stockrecords').html('...Loading stock records in specified "+session.getWarehouseLabel()+"');"+
			    			          "var url_='RawM_StockAdjBulk.jsp?rpMode=1&scriptname="+scriptname+"&WareHouseID='+$$$('"+scriptname+"WareHouseID');"+
			    			          (session.getIntSetting("UseProductsAttributes")==1?"url_+='&CategoryID='+$$$('"+scriptname+"CategoryID');":"")+
			    			          "pU.geturldata(url_,'"+scriptname+"stockrecords');"+
			    			       "  };\n"+
			    			 "</script>");
			    	// The container is empty at first and is filled by changecallback, then
			    	// emptied again by resetform.
			    	PageHelper.appendHtml(w2,"<hr class=\"clear\" width=\"100%\" />"+
			    			            "<div id=\""+scriptname+"stockrecords\"> "+
			    			      "</div>");
			    	PageHelper.appendHtml(w2,"<div id=\""+scriptname+"csvfileinputlabel\" class=\"p10 m10\" style=\"display:none;\">");
			    	PageHelper.appendHtml(w2,"<div class=\"form-group no-margin-bottom\">"+PageHelper.localizeText(session,"Load Stock Balances from a CSV( Stock-ID, Balance ) file")+"</div>");
				    PageHelper.appendHtml(w2,"<div class=\"form-group\"><input class=\"form-control\" type=\"file\" id=\""+scriptname+"csvfileinput\" />"+
				    		                  "</div>");
				    PageHelper.appendHtml(w2,"</div>");
			    	// Validate removes rows whose quantity is empty or "0" before submitting, so
			    	// the three arrays stay aligned. stockadjchange computes the balance as stock
			    	// plus the signed adjustment; with 10 in stock, 4 and Subtract give 6, while a
			    	// negative result raises an alert and clears the row. stockadjchange2 works
			    	// backward from a typed balance: a balance of 7 against 10 in stock gives adj
			    	// -3, which becomes type 1 and quantity 3. The CSV loader treats each line as
			    	// "StockID,Balance", finds the matching balance input and applies
			    	// stockadjchange2 to it; lines that throw are skipped silently.
			    	PageHelper.appendHtml(w2,"<script> \t  pU.ps."+scriptname+".Validate=function()\n"+
			    			          "{\n"+
			    	                    "$('#"+scriptname+"stockrecords table.advtablesorter input.qtyentry').each(function(){if($(this).val()=='' || $(this).val()=='0' )$(this).parent().parent().remove()});\n"+	
					    			    " return true;"+
			    			          "};\n"+
			    	
			    	" pU.ps."+scriptname+".resetform=function()\n"+
				    		        "{\n"+
				    		               "\t$(\"#"+scriptname+"stockrecords\").empty();\n"+
				    		               "\t$(\"#"+scriptname+"csvfileinputlabel\").hide();\n"+
				    		       "};\n"+
			    	
			    	" pU.ps."+scriptname+".stockadjchange=function(ele)"+
						                 "{"+
			    			          "var tr=$(ele).parent().parent();"+
			    			          "var instock=filter(tr.children().eq(4).text());"+
			    			          "var adj=filter(tr.children().eq(5).children().eq(0).val());"+
			    			          "if(adj==0) "+
			    			            "{"+
			    			                 "tr.children().eq(5).children().eq(0).val('');"+
			    			                 "tr.children().eq(7).children().eq(0).val('');"+
			    			                 "return;"+
			    			            "}"+
                                      "var type=tr.children().eq(6).children().eq(0).val();"+			    			         
			    			          "if(type==1) adj=adj*(-1); "+
			    			          " var newval=instock+adj;"+
			    			          "if(newval<0) {"+
			    			               "alert('Adjusting qty '+adj+' will make the balance to be less than 0') ;"+
			    			                 "tr.children().eq(5).children().eq(0).val('');"+
		    			                     "tr.children().eq(7).children().eq(0).val('');"+
		    			                     "return;"+
		    			          "}"+
			    			          "tr.children().eq(7).children().eq(0).val(newval);"+
			    			        "};"+
			    	" pU.ps."+scriptname+".stockadjchange2=function(ele)"+
				    			                "{"+
				    			          "var tr=$(ele).parent().parent();"+
				    			          " var finalval=ele.value;"+
				    			          "if(finalval=='') "+
				    			            "{"+
				    			                   "tr.children().eq(5).children().eq(0).val('');"+
				    			                   "tr.children().eq(7).children().eq(0).val('');"+
	    			                     "return;"+
	    			            "}"+	    			           
				    			          " finalval=filter(finalval);"+
				   		                 "var instock=filter(tr.children().eq(4).text());"+
				   		                 "var adj=finalval-instock;"+
								         "var type=0;"+
				   		                 "if(adj<0) {type=1; adj=adj*(-1); }"+
				   		                 "tr.children().eq(5).children().eq(0).val(adj);"+
									     "tr.children().eq(6).children().eq(0).val(type);"+
				        		   "};"+
			    	
			    	
			    	"   pU.ps."+scriptname+".readSingleFile=function(evt) {\n"+
			    			         "    //Retrieve the first (and only!) File from the FileList object\n"+
			    			         "    var f = evt.target.files[0]; \n"+


			    			         "\tif (!f) {\n"+
			    			         "        alert(\"Failed to load file\");\n"+
			    			         "    } "+
			    			         "else \n"+
			    			         "   {\n"+
			    			         "      var r = new FileReader();\n"+
				    			     "      r.onload = function(e) { \n"+
				    			     "\t      var contents = e.target.result;\n"+			    			
				    			     "pU.ps." +scriptname+".loadstockfromstockidcsv(contents);\n"+			    			    		   
				    			     "      }\n"+
				    			     "     r.readAsText(f);\n"+
				    			     "    } \n"+
				    			 "  };\n"+
			    	
			    	" pU.ps."+scriptname+".loadstockfromstockidcsv=function(csvdata)"+
				    			           "{\n"+
                                                 "var   datarow=csvdata.split('\\n');\n"+    			                         
                                                 "var  tlen=datarow.length;\n"+
                                                 " var i=0;\n"+
                                                 "for(i=0;i<tlen;i++)\n"+
                                                    "{\n"+
                                                      "   try{\n"+
                                                          "if (datarow[i]=='') continue;"+
                                                            "      var datac=datarow[i].split(',');\n"+
                                                            "datac[0]=datac[0].replace(' ','');\n"+
                                                            "datac[0]=datac[0].replace('\"','');\n"+                          
				    			                            "datac[1]=datac[1].replace(' ','');\n"+
				    			                            "datac[1]=datac[1].replace('\"','');\n"+   
				    	                                     "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>=0)"+
				    	                                        "{"+ 
				    	                                            "var ele=$('input[stockid"+scriptname+"=S'+datac[0]+']').eq(0)[0];"+
				   	                                      			  "if(ele){"+

                                                                      		  "ele.value=datac[1];"+			   	                                      			                              		
                                                                      		  "pU.ps."+scriptname+".stockadjchange2(ele);"+
                                                                      	  "}"+
				    	                                      	"}"+  	 

                                                            "  }catch(exception){\n"+               		   
                                                            "   }\n"+
                                                    "}\n"+
                                             "};\n"+
			   
                                  		            "// Check for the various File API support.\n"+
                                  		            "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"+
                                  		            "\t    document.getElementById('"+scriptname+"csvfileinput').addEventListener('change', pU.ps."+scriptname+".readSingleFile, false);\n"+
                                  		           "} else {\n"+
                                  		           "$('#"+scriptname+"csvfileinputlabel').remove();"+
                                  		           "};\n"+ 		    	      
                                  		    	"</script>");
			    	
		      
		    	// The remarks default to a dated text with a 250-character limit, so the save
		    	// branch's remarks check passes unless the user clears the field.
		    	PageHelper.writeTextArea(w2,session,"Remarks",("Stock Reconciliations/Adjustments on "+PageHelper.getCurrentDate()),PageHelper.localizeText(session,"Remarks"),null,true,new String[]{"rows","2","maxlength","250"});
		    	// The account pickers use source type 36, the same type the save branch passes
		    	// when it creates journal entries.
		    	AccountingUtil.writeAccountPickers(w2, session, con,scriptname,36);
		    	PageHelper.writeScriptBlock(w2,session,scriptname);
		    	break;
	    	}
	     
	       // Every mode ends here, passing its collected w2 and the rpmode value to writePage.
	       PageHelper.writePage(request,response,con,session,PageHelper.localizeText(session,"Do Bulk "+session.getProductLabel()+"-Stock Adjustments"),w2,rpmode);
	       
	}

	

	@Override
	public String getServletInfo() {
		// This name is also passed to handleSqlError in the save branch.
		return "RawM_StockAdjBulk";
	}

}
