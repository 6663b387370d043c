/*
 * Serves a bulk stock-adjustment screen and processes its submission, branching on the rpMode
 * request parameter. The default branch writes a form with warehouse pickers, optional category
 * and class pickers, and client script. When a picker changes, the script fetches rpMode=1 from
 * this same servlet and places the returned table inside the stockrecords container. Modes 1 to 3
 * build that table, one row per stock record, each posting parallel SUID[], Qty[] and Type[]
 * fields. Modes 4 and 5 walk those arrays by index and, for each row, update the balance, insert
 * an adjustment row, post a journal entry and log and notify, inside one transaction.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockAdjBulk", urlPatterns = {"/StockAdjBulk", "/StockAdjBulk.jsp"})
public class StockAdjBulkServlet extends ApplicationServlet 
{
 
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)
	{
		// Access, permission code 197 and module privileges 102,103 are checked on every call
		// before rpMode is read, so every branch below sits behind them.
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkPermission(request, session, db, "197", true);
		ApplicationHelper.checkModulePrivilege(request, session, db, "102,103", true);
		String scriptName = ApplicationHelper.getScriptName(request);
		String sql = "";
		StringBuilder html = new StringBuilder();
		// Any rpMode other than 1 to 5 falls to the default branch that writes the entry form.
		int rpMode = ApplicationHelper.getIntParameter(request,"rpMode");
		
		switch (rpMode)
		{
			// Submission path: the form written by the default branch posts rpMode 4.
			case 4:
			case 5:
			{
				// msg receives extra reply content from appendStockItems, and appendReply sends it
				// after the try even when an exception ended processing early.
				StringBuilder msg = new StringBuilder();
				try
				{
					ApplicationHelper.verifySession(request, db, session);
					// A zero warehouse ID is rejected before any database work starts.
					if(ApplicationHelper.getRequestInt(request,"WareHouseID")==0 )
						throw new ValidationException("No "+session.getWarehouseLabel()+" Specified"); 
					String Remarks=ApplicationHelper.getTextParameter(request,"Remarks");
					if(ApplicationHelper.isEmpty(Remarks)) throw new ValidationException("Remarks not provided");
					int cc=0;
					// The three arrays are read as parallel by index i, which holds because each
					// table row posts exactly one of each and the client Validate removes whole
					// rows rather than single inputs.
					String SUIDs[]=ApplicationHelper.getParameterValues(request,"SUID[]");
					String Qtys[]=ApplicationHelper.getParameterValues(request,"Qty[]");
					String Types[]=ApplicationHelper.getParameterValues(request,"Type[]");
					
					if(SUIDs==null || SUIDs.length<=0) throw new ValidationException("No stock record provided");
					// The transaction opens only after the request-level checks, so those failures
					// change no data.
					db.beginTransaction();
					for(int i=0;i<SUIDs.length;i++)
					{
						int SUID=ApplicationHelper.toInt(SUIDs[i]);
						int type=ApplicationHelper.toInt(Types[i]);
						double Qty=ApplicationHelper.toDouble(Qtys[i]);
						// Qty_ is the signed delta applied to the balance: Qty 5 with type 1
						// (Subtract) gives -5, while type 0 leaves +5.
						double Qty_=Qty;
						if(type==1) Qty_*=-1;
						// A zero stock ID aborts the whole batch, whereas the next line merely
						// skips a row whose quantity is zero, negative or blank.
						if(SUID==0) throw new ValidationException("Stock Record Not Found");
						if(Qty<=0) continue;
						HashMap<String,String> filter=new HashMap<>();
						filter.put("StockID", SUID+"");
						// Without module 102 the lookup is also filtered by the user's own
						// location, so a record from another location yields an empty ID and fails
						// the check below.
						if(!session.hasModule(102))
						{
							filter.put("LocationID", "" + session.getLocationId());
						}
						sql="SELECT " + SqlBuilder.stockRecordQuery(filter);
						QueryResult rs=db.query(sql);
						// The result of next() is not used; existence is judged instead by whether
						// the ID column is empty.
						rs.next();
						if(ApplicationHelper.isEmpty(rs.getString("ID"))) throw new ValidationException("The Specified Stock Record Not Found");
						// The unsigned Qty is compared with the balance read above: with 3 units
						// in stock, subtracting 5 gives 3 - 5 = -2, so the batch throws.
						if(Qty_<0 && (rs.getDouble("UnitsInStock")-Qty)<0) throw new ValidationException("The Specified Stock does not have up to the specified Quantity:"+Qty + " for reduction. It has: " + rs.getString("UnitsInStock") + " Units");
						// The signed delta is added in SQL relative to the stored value, not
						// written as an absolute balance.
						sql="UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+("+Qty_+") "+
						" WHERE `ID` ="+SUID+" ";
						db.execute(sql);
						// quotes and backslashes in the remarks are escaped for the SQL literal
						sql="INSERT INTO `stocks_adj`"+ 
						" set `ID` =seq_next_val('stocks_adj')"+
						",`StockID`= '"+SUID+"'"+
						",`Type`= '"+type+"'"+
						",`DateTime`=UTC_TIMESTAMP() "+
						",`DateTime_`=UTC_TIMESTAMP() "+
						",`Qty`= '"+Qty+"'"+
						",`Remarks`= '"+Remarks.replace("\\", "\\\\").replace("'", "\\'")+"'" +
						",`UserID`='"+session.getUserId()+"'" +
						",`UnitsInStock`= '"+rs.getDouble("UnitsInStock")+"'";
						// The row stores the unsigned Qty with its Type, and UnitsInStock is the
						// balance read before the UPDATE, so it records the pre-adjustment figure.
						db.execute(sql);
						
						// The new adjustment ID becomes the journal source ID and appears in the
						// description, so it must be read right after the insert.
						int id_=db.getLastInsertId();
						cc++;
						// Amount is the sign times Qty times UnitCostPrice times ToGCRate, with +1
						// for Subtract and -1 for Add: Qty 4, cost 2.5 and rate 1 give 10 when
						// subtracting and -10 when adding. Source type 23 is the same value
						// StockAdjDel uses to delete these entries.
						AccountingUtil.createJournalEntry(request,db,session
								, id_
								, 23
										,(type==1?1:-1) * Qty*rs.getDouble("UnitCostPrice")*rs.getDouble("ToGCRate")
								, ApplicationHelper.getCurrentDate()
								, ApplicationHelper.getLabelText(session, "Stock Adjustment" )
										+ " " + ApplicationHelper.getLabelText(session, "with" )
										+ " ID:"+ id_+" Qty:"+Qty_+" on Stock-ID:"+SUID+"");
						 
						// One message text is shared by the activity log and the notification,
						// which uses code 18.
						String msgx = ApplicationHelper.getLabelText(session, "Stock" )+ " "+ApplicationHelper.getLabelText(session, "Adjustment")+ " "+ApplicationHelper.getLabelText(session, "of")+" "+Qty_+" "+ApplicationHelper.getLabelText(session, "Units")+" "+ApplicationHelper.getLabelText(session, "of")+" :"+rs.getString("Product")+" "+ApplicationHelper.getLabelText(session, "from")+" "+ApplicationHelper.getLabelText(session, "Stock")+" "+ApplicationHelper.getLabelText(session, "Record")+":"+SUID;  
						ApplicationHelper.logActivity(request,session, db,msgx);					
						ApplicationHelper.notifyUsers(session, db, 18, msgx);					
						// Each row's result is released inside the loop, since a fresh query runs
						// on every iteration.
						rs.release();
					}
					// cc counts only rows that were actually adjusted, so a batch where every
					// quantity was zero or blank is reported as a failure.
					if(cc==0) throw new ValidationException("No stock record was adjusted check your entries");
					ApplicationHelper.saveSettings(request, db, session);	
					// Any failed statement recorded on the connection surfaces here as a
					// ValidationException carrying the database's message.
					if(db.isSuccess() == false)
						throw new ValidationException(db.getErrorMessage());
					session.setInfoMessage("Bulk Stock Adjustment Done ");
					ApplicationHelper.appendStockItems(db, session, request, msg);	
				}
				catch(SQLException ee)
				{
					// SQL errors go to the shared handler, tagged with this servlet's info string.
					ApplicationHelper.handleSqlException(db.getErrorWriter(), ee, session, this.getServletInfo());
				}
				catch(Exception ee)
				{
					// Every other failure, including each ValidationException above, becomes the
					// session error message, and the last SQL text built is logged; that text is
					// empty if the failure came before the first query.
					session.setErrorMessage(ee.getMessage());
					ApplicationHelper.logFailure(session, (Object)sql);
				}
				ApplicationHelper.appendReply(html, session, msg.toString());
				break;				
			}
			// Returns only the table fragment that changecallback loads into the stockrecords
			// container.
			case 1:
			case 2:
			case 3:
			{
				// The script name is placed inside inline JavaScript handler names and attributes,
				// so every character except letters, digits, underscore and dollar is stripped;
				// "abc-1" becomes "abc1".
				String scriptname_ = toScriptIdentifier(ApplicationHelper.getStringParameter(request, "scriptname"));
				int WareHouseID = ApplicationHelper.getRequestInt(request, "WareHouseID");
				String CategoryID = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "CategoryID")) ? ApplicationHelper.getParameterValue(request, "CategoryID") : "";
				String ClassID = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "ClassID")) ? ApplicationHelper.getParameterValue(request, "ClassID") : "";
				String LocationID = ApplicationHelper.getRequestLocationId(request, session, db, "102");
				Map<String, String> filter = new HashMap<>();
				if (ApplicationHelper.hasValue(LocationID))
				{
					filter.put("LocationID", LocationID);
				}
				if (ApplicationHelper.hasValue(session.locationIds))
				{
					filter.put("LocationIDs", session.locationIds);
				}
				if (ApplicationHelper.hasValue(CategoryID))
				{
					filter.put("CategoryID", CategoryID);
				}
				if (ApplicationHelper.hasValue(ClassID))
				{
					filter.put("ClassID", ClassID);
				}
				// Warehouse, enabled, status and ordering filters are added on every call, even
				// when WareHouseID is 0.
				filter.put("WareHouseID", WareHouseID + "");
				filter.put("WareHouseEnabled", "1");
				filter.put("Status", "1");
				filter.put("orderby", "1");
				QueryParts query = ApplicationHelper.createPaging(request, session, 3000);
				sql = "SELECT " + SqlBuilder.stockRecordQuery(filter);
				// The limit clause from createPaging, given 3000, is appended after the stock
				// query.
				QueryResult rs = db.query(sql + " " + query.limitClause);
				ApplicationHelper.appendHtml(html, "<div  class=\"scrolldiv table-responsive\">"
						+ "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
						+ "<thead><tr>"
						+ "<th>" + ApplicationHelper.translate(session, "Stock") + " ID</th>"
						+ "<th>" + ApplicationHelper.translate(session, session.getProductLabel()) + "</th>"
						+ "<th>" + ApplicationHelper.translate(session, "Barcode") + "</th>"
						+ "<th title='Unit of Measure'>" + ApplicationHelper.translate(session, "UOM") + "</th>"
						+ "<th>" + ApplicationHelper.translate(session, "Units In Stock") + "</th>"
						+ "<th>" + ApplicationHelper.translate(session, "Adjustment") + "</th>"
						+ "<th>" + ApplicationHelper.translate(session, "Type") + "</th>"
						+ "<th>" + ApplicationHelper.translate(session, "Balance after adjustment") + "</th>"
						+ "</tr>"
						+ "</thead>"
						+ "<tbody>");
				// Cell order is relied on by the client script: index 4 holds the balance text, 5
				// the quantity input, 6 the type select and 7 the target balance input. Reordering
				// columns breaks stockadjchange and stockadjchange2.
				while (rs.next())
				{
					// The target-balance input carries a stockid attribute of "S" plus the record
					// ID, which the CSV loader uses to find the row for a given stock ID.
					ApplicationHelper.appendHtml(html, "<tr>"
							+ "<td>" + rs.getString("ID") + "<input name='SUID[]' value='" + rs.getString("ID") + "' type='hidden'></td>"
							+ "<td>" + ApplicationHelper.escapeHtml(rs.getString("Product")) + "</td>"
							+ "<td>" + ApplicationHelper.escapeHtml(rs.getString("BarcodeG")) + "</td>"
							+ "<td>" + ApplicationHelper.escapeHtml(rs.getString("Measure")) + "</td>"
							+ "<td>" + ApplicationHelper.toStringOrEmpty(rs.getDouble("UnitsInStock")) + "</td>"
							+ "<td><input name='Qty[]' class=\"inlineeditor inlineeditor2 qtyentry\" onchange=\"pU.ps." + scriptname_ + ".stockadjchange(this)\" onkeypress=\"doonenter(event,function(){})\" ></td>"
							+ "<td><select name='Type[]' onchange=\"pU.ps." + scriptname_ + ".stockadjchange(this)\" ><option value='0'>" + ApplicationHelper.translate(session, "Add") + "</option><option value='1'>" + ApplicationHelper.translate(session, "Subtract") + "</option></select></td>"
							+ "<td><input stockid" + scriptname_ + "='S" + rs.getString("ID") + "' class=\"inlineeditor inlineeditor2\" onchange=\"pU.ps." + scriptname_ + ".stockadjchange2(this)\" onkeypress=\"doonenter(event,function(){})\" ></td>"
							+ "</tr>");
				}
				ApplicationHelper.appendHtml(html, "</tbody>"
						+ "</table>"
						+ "</div>");
				rs.release();
				// The CSV upload section, hidden by default, is shown only once a table has been
				// loaded.
				ApplicationHelper.appendHtml(html, "<script> $('#" + scriptname_ + "csvfileinputlabel').show();</script>");
				break;
			}
			default:
			{
				// The form posts rpMode 4 and wires the client resetform and Validate functions
				// defined further down.
				ApplicationHelper.writeFormFields(html, session, scriptName,
						"rpMode", "4",
						"onpostformreset","pU.ps."+scriptName+".resetform",
						"validator","pU.ps."+scriptName+".Validate"
						);
				// The same UseProductsAttributes setting also decides whether changecallback
				// appends CategoryID and ClassID to the request URL, keeping pickers and URL in
				// step.
				if(session.getIntSetting("UseProductsAttributes")==1)
				{
					ApplicationHelper.appendPicker(html, session, "prodcategorypicker", "CategoryID", ApplicationHelper.translate(session, session.getCategoryLabel()),
							"onchangecallback","pU.ps."+scriptName+".changecallback();",
									"id", scriptName + "CategoryID");
							ApplicationHelper.appendPicker(html, session, "prodclasspicker", "ClassID", ApplicationHelper.translate(session, session.getClassLabel()),
									"onchangecallback","pU.ps."+scriptName+".changecallback();",
									"id", scriptName + "ClassID");
				}
				ApplicationHelper.appendPickerFull(html, session, "warehousepicker", "WareHouseID", "",
						ApplicationHelper.translate(session, session.getWarehouseLabel()), true, true,"",
						"onchangecallback","pU.ps."+scriptName+".changecallback();", 
						"id", scriptName + "WareHouseID");
				
				// changecallback does nothing while no warehouse is chosen. Otherwise it shows a
				// loading text and fetches the rpMode=1 table for the chosen filters.
				ApplicationHelper.appendHtml(html, "<script> " +
		                "\t  pU.ps."+scriptName+".changecallback=function()\n"+
		                "{\n"+
		                        "if($$$('"+scriptName+"WareHouseID')=='') return;"+
		                		"$('#"+scriptName+"stockrecords').html('...Loading stock records in specified " + session.getWarehouseLabel() +"');"+
								"var url_='StockAdjBulk.jsp?rpMode=1&scriptname="+scriptName+"&WareHouseID='+$$$('"+scriptName+"WareHouseID');" +
										(session.getIntSetting("UseProductsAttributes")==1 ?
												"url_+='&CategoryID='+$$$('"+scriptName+"CategoryID');"+
												"url_+='&ClassID='+$$$('"+scriptName+"ClassID');" : "") +
								"pU.geturldata(url_,'"+scriptName+"stockrecords');"+	
		                "  };\n"+
		                "</script>");  
				
				// Empty container that receives the fetched table.
				ApplicationHelper.appendHtml(html, "<hr class=\"clear\" width=\"100%\" /><div id=\""+scriptName+"stockrecords\"> "+"</div>");
				ApplicationHelper.appendHtml(html, "<div id=\""+scriptName+ ("csvfileinputlabel") +"\" class=\"p10 m10\" style=\"display:none;\">");
				ApplicationHelper.appendHtml(html, "<div class=\"form-group no-margin-bottom\">"+ApplicationHelper.translate(session, "Load Stock Balances from a CSV( Stock-ID, Balance ) file")+"</div>");
				ApplicationHelper.appendHtml(html, "<div class=\"form-group\"><input class=\"form-control\" type=\"file\" id=\"" + scriptName+"csvfileinput\" />"+
						"</div>");
				ApplicationHelper.appendHtml(html, "</div>");
				
				// Validate removes rows whose quantity is blank or '0' before posting.
				// stockadjchange computes balance plus or minus the adjustment and clears both
				// inputs if the result would go below zero. stockadjchange2 works backwards from a
				// target balance: target 7 with 10 in stock gives -3, so it sets quantity 3 and
				// type Subtract. The CSV loader reads "stock-id,balance" lines, skips rows whose
				// first value is not positive or whose balance is negative, and feeds each match
				// through stockadjchange2.
				ApplicationHelper.appendHtml(html, "<script> " +
		                "\t  pU.ps."+scriptName+".Validate=function()\n"+
		                "{\n"+
		                "$('#"+scriptName+"stockrecords table.advtablesorter input.qtyentry').each(function(){if($(this).val()=='' || $(this).val()=='0' )$(this).parent().parent().remove()});\n"+
		                " return true;"+                
		                "};\n"+
		                
		                " pU.ps."+scriptName+".resetform=function()\n"+
		                "{\n"+
		                "\t$(\"#"+scriptName+"stockrecords\").empty();\n"+
		                "\t$(\"#"+scriptName+"csvfileinputlabel\").hide();\n"+
		                "};\n"+
		                
		                " pU.ps."+scriptName+".stockadjchange=function(ele)"+		  
		                "{"+
		                "var tr=$(ele).parent().parent();" +
		                  "var instock=filter(tr.children().eq(4).text());" + 
		                 "var adj=filter(tr.children().eq(5).children().eq(0).val());"	+ 
		                 "if(adj==0) "+ 
		                 "{"+ 
		                 "tr.children().eq(5).children().eq(0).val('');"+ 
		                 "tr.children().eq(7).children().eq(0).val('');"+
		                 "return;"+ 
		                 "}"+
		                "var type=tr.children().eq(6).children().eq(0).val();"	+ 
		                 "if(type==1) adj=adj*(-1); "+ 
		                 " var newval=instock+adj;" +
		                 "if(newval<0) {"+ 
		                 "alert('Adjusting qty '+adj+' will make the balance to be less than 0') ;"+ 
		                 "tr.children().eq(5).children().eq(0).val('');"+ 
		                 "tr.children().eq(7).children().eq(0).val('');"+ 
		                 "return;"+ 
		                 "}"+
		                 "tr.children().eq(7).children().eq(0).val(newval);"+				
			                "};"+
		               
			                " pU.ps."+scriptName+".stockadjchange2=function(ele)"+  
			                "{"+
			                "var tr=$(ele).parent().parent();"+
			                " var finalval=ele.value;" +
			                "if(finalval=='') "+ 
			                "{"+ 
			                "tr.children().eq(5).children().eq(0).val('');"+ 
			                "tr.children().eq(7).children().eq(0).val('');"+
			                "return;"+ 
			                "}"+
			                " finalval=filter(finalval);"+
			                 "var instock=filter(tr.children().eq(4).text());" +
			                 "var adj=finalval-instock;"	+  
			                 "var type=0;" + 
			                 "if(adj<0) {type=1; adj=adj*(-1); }" +	
			                 "tr.children().eq(5).children().eq(0).val(adj);" +
			                 "tr.children().eq(6).children().eq(0).val(type);" +
						     "};" +		
			                 
			                 "   pU.ps."+scriptName+".readSingleFile=function(evt) {\n" +
			                 "    //Retrieve the first (and only!) File from the FileList object\n" +
			                 "    var f = evt.target.files[0]; \n" +
			                  "\tif (!f) {\n" +
			                  "        alert(\"Failed to load file\");\n" +
			                  "    } " +
			                  "else \n"  +
			                  "   {\n" +
			                  "      var r = new FileReader();\n" +
			                 "      r.onload = function(e) { \n" +
			                  "\t      var contents = e.target.result;\n" +			
			                  "pU.ps."+scriptName+".loadstockfromstockidcsv(contents);\n" +			
			                  "      }\n"+
			                  "     r.readAsText(f);\n" +
			                  "    } \n" +
			                 "  };\n" +
			                 
			                  " pU.ps."+scriptName+".loadstockfromstockidcsv=function(csvdata)"+
			                 "{\n" +
			                 "var   datarow=csvdata.split('\\n');\n" +
			                 "var  tlen=datarow.length;\n" +
			                  " var i=0;\n" +
			                  "for(i=0;i<tlen;i++)\n" +
			                  "{\n" +
			                  "   try{\n" +
			                  "if (datarow[i]=='') continue;" +
			                  "      var datac=datarow[i].split(',');\n" +
			                  "datac[0]=datac[0].replace(' ','');\n" +
			                  "datac[0]=datac[0].replace('\"','');\n" +
			                  "datac[1]=datac[1].replace(' ','');\n" +
			                  "datac[1]=datac[1].replace('\"','');\n" +
			                  "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>=0)"+
			                  "{"+
			                  "var ele=$('input[stockid"+scriptName+"=S'+datac[0]+']').eq(0)[0];"+
			                  "if(ele){"+
			                  "ele.value=datac[1];"+  
			                  "pU.ps."+scriptName+".stockadjchange2(ele);"+
			                  "}"+  
			                  "}"+
			                  "  }catch(exception){\n" +
			                  "   }\n" +
			                  "}\n" +
			                  "};\n" +
			                  "// Check for the various File API support.\n" +
			                  "if (window.File && window.FileReader && window.FileList && window.Blob) {\n" +
			                  "\t    document.getElementById('"+scriptName+"csvfileinput').addEventListener('change', pU.ps."+scriptName+".readSingleFile, false);\n" +
			                  "} else {\n" +
			                  "$('#"+scriptName+"csvfileinputlabel').remove();" +
			                  "};\n" +
		                "</script>");  
				
				// The Remarks field is prefilled with the current date and capped at 250
				// characters, and the submit path rejects an empty value.
				ApplicationHelper.appendTextareaField(html, session, "Remarks",
						"Stock Reconciliations/Adjustments on " + ApplicationHelper.getCurrentDate(),
						ApplicationHelper.translate(session, "Remarks"),
						null, true
						,"rows","2"
						,"maxlength","250"
						);
				// The account select is written for source type 23, the same type the submit path
				// passes to createJournalEntry.
				AccountingUtil.writeAccountSelect(html,session, db, scriptName,23);
				ApplicationHelper.appendStockBlock(html, session, scriptName);
				break;
			}
		}
		// Every branch ends here, passing its collected HTML and the rpMode to writePage.
		ApplicationHelper.writePage(request, response, db, session, ApplicationHelper.translate(session, "Do Bulk Stock Adjustments"), html, rpMode);
	  }

    // A null name is returned as null, and other input is cut down to letters, digits, underscore
    // and dollar.
    private static String toScriptIdentifier(String name) {
        return name == null ? null : name.replaceAll("[^A-Za-z0-9_$]", "");
    }

    @Override
    public String getServletInfo() {
        // This string is also passed to handleSqlException in the submit path.
        return "StockAdjBulk";
    }
}
