/*
 * Stores and edits the list of raw materials, with quantities, that one service needs per base
 * quantity. The default mode builds an entry form: a service picker or a fixed service, a base
 * quantity, and an editable item table. The table is prefilled from any saved servicerequirements
 * row, and inline JavaScript manages its rows and packs them into the hidden ItemsData field on
 * submit. Modes 4 and 5 read that field back as alternating ID and quantity lines, join them into
 * parallel comma lists and insert one servicerequirements row, or update BaseQty, RIDs and RQtys
 * when the insert hits a duplicate key. Modes 1 to 3 add nothing, and every mode ends in
 * writePage.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
		name = "ServiceReq_Create",
		urlPatterns = {"/ServiceReq_Create",
			"/ServiceReq_Create.jsp"
		}
)
public class ServiceReqCreateServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response,
			DbConnection db,
			UserSession session)
			  {
		// The login check runs first and the access check second, before rpMode is read, so
		// neither the save branch nor the form is reached without passing both.
		ApplicationHelper.checkLogin(request,response,session,db);
		ApplicationHelper.checkAccess(request,session,db,"236",true);
		final String scriptname=ApplicationHelper.getScriptName(request);  		
		final String __default  = "";
		StringBuilder innerhtml=new StringBuilder();
/******************************************************************************/
		final int rpmode= ApplicationHelper.getRpMode(request,"rpMode"); 
        // The cases fall through: 1, 2 and 3 share an empty branch, 4 and 5 share the save branch,
        // and any other value renders the form.
        switch(rpmode)
        {
         case 1://view mode 
         case 2:
         case 3:
         	break;
         case 4: //Create action
         case 5: //Save Changes
	
			String errmsg="";  
			try
			{
			// Settings load inside the try, so a failure here is reported through the same catch
			// blocks as a failed save.
			ApplicationHelper.loadSettings(request,db,session);
			// Without this module nothing is validated or saved and no message is set, but
			// appendReply below still runs.
			if(session.hasModule(236))
			{
			
   			final String ServiceID=  ApplicationHelper.getParameter(request, "ServiceID");
   			final String BaseQty=  ApplicationHelper.getParameter(request, "BaseQty");
			
			if(ApplicationHelper.isBlank(ServiceID))
			{
          		throw new ValidationException(ApplicationHelper.localize(session,session.getServiceLabel()+ " not Selected"  ) );   			  
			}
			
			// A base quantity that is blank or that parseQuantity reads as zero is rejected; the
			// stored value is the raw BaseQty string, not the parsed number.
			if((ApplicationHelper.isBlank(BaseQty))||ApplicationHelper.parseQuantity(BaseQty)==0)
			{
          		throw new ValidationException(ApplicationHelper.localize(session,"Base Quantity not Provided"  ));    			  
			}
			
			String Items= ""; 
			String i="";
			String i2="";
			ApplicationHelper.getParameter(request, "Items");
			// ItemsData holds one value per line, alternating item ID and quantity, as written by
			// the client Validate function; "12\n3\n15\n2" splits into ["12","3","15","2"], read
			// below as the pairs (12,3) and (15,2).
			String[] arritem=ApplicationHelper.splitValues("\n",ApplicationHelper.normalizeLines(ApplicationHelper.getRawParameter(request, "ItemsData")));
			int len=ApplicationHelper.lengthOf(arritem);
			
			int index=0;
			int j=0;
			// The index steps by two, so arritem[index] is always an ID and arritem[index+1] its
			// quantity.
			for(index=0;index<len;index+=2)
			{
	  		  Items=ApplicationHelper.cleanId(arritem[index]);// rawmaterial ID 
			  // The quantity goes through cleanId before parseAmount, and a result of zero aborts
			  // the whole save with an error naming that item ID.
			  double Qty=ApplicationHelper.parseAmount(ApplicationHelper.cleanId(arritem[index+1])); 	
			  if (Qty==0)
			  {
				throw new ValidationException(ApplicationHelper.localize(session,"Qty  not provided for  "+session.getItemLabel()+ " " )+ " ID: "+Items ); 
			  }
  			   // Qty is a double, so each quantity is appended in Java's double form; the pairs
  			   // above give i2 ",3.0,2.0" and i ",12,15".
  			   i2+=","+Qty;  
			  	   i+=","+Items;  
    		}
			
			// Both lists are built with a leading comma and pass through trimDelimiter before use;
			// the two lists keep the same order, so the nth ID belongs with the nth quantity.
			i=ApplicationHelper.trimDelimiter(i,',');  		
			i2=ApplicationHelper.trimDelimiter(i2,',');  		
			
			// If trimming leaves i blank, no item pairs were sent and the save is refused.
			if(ApplicationHelper.isBlank(i))
			{
          		throw new ValidationException(ApplicationHelper.localize(session,"No "+session.getItemLabel()+ " Provided"  ) );    			  
			}
			
			
			// The insert relies on ON DUPLICATE KEY UPDATE to overwrite BaseQty, RIDs and RQtys of
			// the row it collides with, while ServiceID, UserID and DateTime stay as first stored;
			// text values pass through sqlText, and zero affected rows is treated as a failed
			// save.
			if((db.executeUpdate("INSERT INTO `servicerequirements` "+
							"set `ServiceID`= '"+sqlText(ServiceID)+"' "+
								   ",`BaseQty`='"+sqlText(BaseQty)+"' "+
							       ",RIDs='"+sqlText(i)+"' "+
								   ",RQtys='"+sqlText(i2)+"' "+
								   ",`UserID`='"+session.getUserID()+"' "+
								   ",`DateTime`=UTC_TIMESTAMP() "+
							  		" ON DUPLICATE KEY UPDATE "+
										    "`BaseQty`='"+sqlText(BaseQty)+"' "+
									       ",RIDs='"+sqlText(i)+"' "+
										   ",RQtys='"+sqlText(i2)+"' "))==0)
			{

              	 throw new ValidationException(ApplicationHelper.localize(session,session.getServiceLabel()
			  			+" "+session.getItemLabel()+ " requirement Record could not be saved"  ) );			  
			}

	  		// saveChanges runs only after the upsert succeeded and before the activity log and
	  		// user message.
	  		ApplicationHelper.saveChanges(request,db,session);
								
				ApplicationHelper.logActivity(request,session,db,
					ApplicationHelper.localizeForLog(session,"Registered")+" "+
				  	ApplicationHelper.localizeForLog(session,session.getServiceLabel()+" "+session.getItemLabel() )+" "+
				  	ApplicationHelper.localizeForLog(session,"Requirement")+" "+
				  	ApplicationHelper.localizeForLog(session,"for")+" "+
				  	ApplicationHelper.localizeForLog(session,session.getServiceLabel() )+
				  	" ID:"+	ServiceID);
				session.showMessage(
					ApplicationHelper.localize(session,session.getServiceLabel()+" "+session.getItemLabel()+
				  		" Requirement for "+session.getServiceLabel()+ "")+				 
					 " ID:"+	ServiceID+" "+ApplicationHelper.localize(session,"registered") );
	    	 }
			
			
			
			
			}
			catch(SQLException ex)
			{
			  	// SQL errors go to handleException with the servlet info name, while
			  	// ValidationException and any other exception fall to the next catch and show
			  	// their message to the user.
			  	ApplicationHelper.handleException(db.getLogWriter(), ex,session,getServletInfo());
			}
			catch(Exception ex)
			{
				session.showError(ex.getMessage());
			}
			// The reply is appended whether the save succeeded, failed validation or threw.
			ApplicationHelper.appendReply(innerhtml,session,null ); 
        	break;		
        // The form header is written only with the module, but the fields and item table below are
        // written either way.
        default://new form
			 if(session.hasModule(236))
			 {
				// The form posts back with rpMode 4, so submission reaches the save branch; its
				// validator and reset hooks name the Validate and resetform functions defined in
				// the script further down.
				ApplicationHelper.writeFormHeader(innerhtml,session,scriptname,new String[] {
					"rpMode","4",
					"onpostformreset","pU.ps."+scriptname+".resetform",
					"action","ServiceReq_Create.jsp",
					"validator", "pU.ps."+scriptname+".Validate"
					});
						}

			 
		String def="";
		

    	 String ServiceID_=__default;
    	 // A ServiceID in the request, as sent by the edit link on the view page, fixes the
    	 // service: a hidden field keeps the ID and a read-only field shows its name from
    	 // services.
    	 if(ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request,"ServiceID")))
    	 {
      		ServiceID_= ApplicationHelper.getStringParam(request,"ServiceID");
      		QueryResult rsn=db.executeQuery("select `Name` from `services` where `ID`='"+sqlText(ServiceID_)+"'");
			rsn.next();
			String sname=rsn.getString("Name");
			ApplicationHelper.appendHiddenField(innerhtml,session,"ServiceID",ServiceID_, ApplicationHelper.localize(session,session.getServiceLabel())+"-ID",scriptname+"ServiceID");					
			ApplicationHelper.appendReadonlyField(innerhtml,session,"",sname, ApplicationHelper.localize(session,session.getServiceLabel())+" Name");					
    	 }
    	 else
    	 {
 		 // Without a ServiceID the user picks one; the picker's element id, scriptname plus
 		 // "ServiceID", is the one updatecart and resetform read and clear.
 		 ApplicationHelper.appendPicker(innerhtml,session,"servicepicker","ServiceID",ServiceID_, 
		 	ApplicationHelper.localize(session,session.getServiceLabel())+"-ID",true,true,def,  new String[] {"id",scriptname+"ServiceID" });		
    	 }


    	 String BaseQty_=__default;
    	 // The base quantity defaults to "1" and is replaced by a BaseQty request value when one
    	 // is present.
    	 BaseQty_="1";
    	 if(ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request,"BaseQty")))
    	 {
      		BaseQty_= ApplicationHelper.getStringParam(request,"BaseQty")+"";
    	 }
		 ApplicationHelper.appendNumberInput(innerhtml,session,"BaseQty",BaseQty_, ApplicationHelper.localize(session,"Base  Quantity"),scriptname+"BaseQty",true);
				   
		//Other Requirements Table
		{
		// Validate fills these two hidden inputs before submit: Items with the table row count
		// minus the header, ItemsData with the ID and quantity lines read by the save branch.
		ApplicationHelper.appendHiddenInput(innerhtml,session,"Items","",new String[] {"id",scriptname+"Items" });
		ApplicationHelper.appendHiddenInput(innerhtml,session,"ItemsData","",new String[] {"id",scriptname+"ItemsData" });

	    // RIDS maps "_" plus each item ID already in the table to 1, so updatecart can refuse
	    // duplicates; it starts empty here and each prefilled row adds its own key.
	    ApplicationHelper.appendHtml(innerhtml," <script> pU.ps."+scriptname+".RIDS={};\n"+
			"</script>");
				   
		// The table's id, scriptname plus "SalesItems", is what every script function queries, and
		// its header row is row 0, which is why their loops start at 1.
		ApplicationHelper.appendHtml(innerhtml,
		 "     \n"+
		 "<hr class=\"clear\" width=\"100%\" />"+
		 "<div  class=\"scrolldiv table-responsive \">"+
		 "       <table  class=\"table table-condensed table-striped\"  id=\""+scriptname+"SalesItems\"  >"+
		 "       \t<tbody>"+
			 "<tr>"+		  	  	  
				  "<th>"+ApplicationHelper.localize(session,"S/N")+ "</th>"+
				  "<th>"+ApplicationHelper.localize(session,session.getItemLabel()) +"</th>"+
				  "<th>"+ApplicationHelper.localize(session,"Qty") +"</th>"+
				  "<th>"+ApplicationHelper.localize(session,"Unit Measure")+ "</th>"+
				  "<th></th>"+	
			"</tr>"		
		);
									
    	// Existing requirements are loaded only when a service was given in the request, so an
    	// edit starts from what is stored.
    	if(ApplicationHelper.hasValue(ServiceID_))
    	{
			QueryResult rs=db.executeQuery("select * from `servicerequirements` where `ServiceID`= '"+sqlText(ServiceID_)+"' ");
		   
		   if(rs.next()){
		   		String Items= rs.getString("RIDs");
				String Quantities= rs.getString("RQtys");

				// RIDs and RQtys are parallel comma lists; smap pairs them so "12,15" with
				// "3.0,2.0" maps 12 to 3.0 and 15 to 2.0.
				String[] arritems_=ApplicationHelper.splitValues(",",Items);
				String[] arritemsQty_=ApplicationHelper.splitValues(",",Quantities);
				int idx=0;
				int j=0;
				int len2= ApplicationHelper.lengthOf(arritems_);
				Map smap=new HashMap();
			   	for(idx=0;idx<len2;idx++)
				{	smap.put(arritems_[idx],arritemsQty_[idx]);
				}
				
				// Rows arrive in whatever order rawmaterials returns them, so quantities are
				// looked up by ID through smap rather than by position.
				QueryResult rs2=db.executeQuery("select * from `rawmaterials` where `ID` in ("+Items+")");					
				
			 	while(rs2.next())
			 	{
					j++; 
					// Each row has seven cells: serial number, item name, quantity input, measure,
					// delete link, hidden item ID at index 5 and hidden row number at index 6;
					// Validate reads index 5 and the input in index 2, addcartrow reads index 6,
					// and j makes the row id unique.
					ApplicationHelper.appendHtml(innerhtml,
					//also add class to track items...	 
						"<script> pU.ps."+scriptname+".RIDS['_"+rs2.getString("ID")+"']=1;"+
						"</script>"+					
					"<tr class=\"item\" id=\""+scriptname+"item_"+j+"\">"+
						"<td>"+j+"</td>"+
						"<td class=\"link \""+	
							"  onclick=\"pU.ps."+scriptname+".showItemSelector(this)\">"+  							
							" <input class=\"hidden-accessible\""+
								"  popupcallback=\"pU.ps."+scriptname+".updatecart\"/>"+
							"<span>"+rs2.getString("Name")+"</span>"+				
						"</td>"+				   
						"<td class=\" \" >"+
							"<input class=\"inlineeditor2 numeric\" "+
								"value=\""+smap.get(rs2.getString("ID"))+"\""+
								"  errmsg=\"Enter the Qty\"/>"+							
						"</td>"				+									
						"<td>"+(ApplicationHelper.hasValue(rs2.getString("Measure"))?" "+rs2.getString("Measure") :"" )   +"</td>"+
						"<td>"+			
							"<a"+
								"  onclick=\"pU.ps."+scriptname+".deletecartitem("+	j+")\">"+
								"<i class=\"taskicon red fa fa-times \" "+
								" /></a></td>"+
							//add the hidden cells
						"<td class=\"hide\">"+rs2.getString("ID")+"</td>"+//RawMaterialID
						"<td class=\"hide\">"+j+"</td>"+//i for porper row numbering
					"</tr>\t\n");
				}
			}
		}

		
		ApplicationHelper.appendHtml(innerhtml,"</tbody></table></div>");				

		// The client script, and with it row adding, item selection and the submit validator, is
		// emitted only when the session has the module.
		if(session.hasModule(236))
		{
			// The script ends by calling addcartrow, which appends a blank row only when the last
			// row already has an item ID; updatecart rejects an ID already in RIDS, fills the
			// active row, then calls calcTotal_Vat, which just calls addcartrow; new row ids take
			// the last row's hidden number plus one, so they stay unique after deletions, while
			// sortcartitem renumbers the visible serial numbers.
			ApplicationHelper.appendHtml(innerhtml,"\n<script type=\"text/javascript\">");
			String def2="";
				// Validate walks rows from 1, skips rows whose hidden ID cell is empty, and writes
				// an ID line then a quantity line per row, so two filled rows give "12\n3\n15\n2";
				// it stops the submit when nothing was collected or when the user declines the
				// confirm prompt.
				ApplicationHelper.appendHtml(innerhtml,
					     "if(!pU[\"rawmaterialpicker\"])"+
                        "        {"+
						"        pU.create_rawmaterialpicker();"+
						"\n        }"+
						"pU.ps."+scriptname+".activerow=null;\n"+  
					
					" pU.ps."+scriptname+".Validate=function()\n"+
					"{\n"+
					"\t\n"+						
					"\tvar items=  $(\"#"+scriptname+"SalesItems\").find(\"tr\")\n"+
					"\tvar len=items.length;\n"+
					"\tvar itemsdata=\"\";\n"+
					"\tvar i=1;\n"+
					"\tfor(i=1;i<len;i++)"+
					"//i=1 because of the table header it self\n"+
					"\t{\n"+
					"\t\tvar sitem=$(items[i]).children();\n"+
					"      if(sitem[5].innerHTML=='') continue;\n"+//check if the cartitem is properly stored
					"\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"+
					"\t\titemsdata+=\"\" + sitem[5].innerHTML+\"\\n\";\n"+
					"\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val() +\"\";\n"+				
					"\t}\n"+
					"$$('"+scriptname+"Items').value=(len-1);"+
					"$$('"+scriptname+"ItemsData').value=itemsdata;"+
					"if(itemsdata=='') {alert('"+ApplicationHelper.localize(session,"the cart is empty")+"'); return false;}"+
					" var itemdesc=  $('#"+scriptname+"regeditform').find('.popuppickerdesc.updated').text();"+
					"\tif(!confirm('"+ApplicationHelper.localize(session,"About to register  requirements for "+session.getServiceLabel())+": '+itemdesc)) return false;\n"+
					"return true;"+												
					"\t\n"+
					"}\n"+
					"pU.ps."+scriptname+".showItemSelector=function(td)\n"+
					"{\n"+
					"pU.ps."+scriptname+".activerow=$(td).parent();"+
		 			"pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();"+	
 					"pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));"+	
 					"pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();"+
					"};\n" +	
					" pU.ps."+scriptname+".updatecart=function(active_element,tr_)\n"+
					"{\n"+
					"var tr=$(tr_);"+
					"\tif ($$$('"+scriptname+"ServiceID')==\"\") {alert('"+ApplicationHelper.localize(session,"Select "+session.getServiceLabel())+"'); return;}\n"+
					"\t//update object\n"+
					" var actrowc=pU.ps."+scriptname+".activerow.children('td');\n"+
					" var datarowc=tr.children('td');\n"+
					" var RID='_'+datarowc[0].innerHTML;"+
					"if(pU.ps."+scriptname+".RIDS[RID]){ alert('"+
					ApplicationHelper.localize(session,"Selected item is in the list already")
					+"'); return;}"+					
					"pU.ps."+scriptname+".RIDS[RID]=1;\n"+
					" actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"+	 
					"$(actrowc[2]).children().eq(0).attr('required','required');\n"+				
					" actrowc[3].innerHTML=datarowc[4].innerHTML;//Unit of Measure\n"+
					" actrowc[5].innerHTML=datarowc[0].innerHTML;//RawMaterialID\n"+					
					"actrowc=datarowc=null;\n"+
					"\tpU.ps."+scriptname+".calcTotal_Vat();\n"+	
					"}\n"+					
					" //alert('')\n"+					
					" pU.ps."+scriptname+".addcartrow=function(fromblur)\n"+
					"{\n"+
					"\tvar len= $(\"#"+scriptname+"SalesItems\").find(\"tr\").length;\n"+				
					"var textval='1';\n"+					
					"if(len>1) try{textval= $(\"#"+scriptname+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"+			
					"if( textval!=''){"+//test for the last item
					"\t\n"+
					" var rowlen=0;"+					
					" try{rowlen=1*$(\"#"+scriptname+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(6).text();}catch(exception){}\n"+
					"   rowlen+=1;"+
					"\t\n"+					
					"\t//construct object\n"+
					" var cartitemid='"+scriptname+"item_'+rowlen;"+
					" var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"+
					" cartitem +='<td>'+len+'</td>';"+"//S/N\n"+
					" cartitem +='<td class=\"link \"  onclick=\"pU.ps."+scriptname+".showItemSelector(this)\">"+
							   "<input class=\"hidden-accessible\"  popupcallback=\"pU.ps."+scriptname+".updatecart\"/>"+
							   "<span>"+ApplicationHelper.localize(session,"Click to select an item")+"</span></td>';"+"//Description\n"+
					" cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" errmsg=\"Enter the quantity required\" value=\"1\" /></td>';"+"//Qty\n"+
					" cartitem +='<td></td>';"+"//Unit of measure\n"+
					" cartitem +='<td><a"+
								"  onclick=\"pU.ps."+scriptname+".deletecartitem('+rowlen+')\">"+
								"<i class=\"taskicon red fa fa-times \" "+
								" /></a></td>';"+"\n"+
					//add the hidden cells
					" cartitem +='<td class=\"hide\"></td>';"+"//RawMaterialID\n"+
					" cartitem +='<td class=\"hide\">'+rowlen+'</td>';"+"//i for porper row numbering\n"+
					" cartitem +='</tr>';"+"\t\n"+
				"\t//inject into table object\n"+				
				"\t$(\"#"+scriptname+"SalesItems\").append(cartitem);\n"+
				"cartitem=null;"+
				"  \n }\n"+  
					"\tpU.ps."+scriptname+".sortcartitem();\n"+
					"}\n"+					
					" pU.ps."+scriptname+".calcTotal_Vat=function(fromblur)\n"+
					"{\n"+					
								"pU.ps."+scriptname+".addcartrow(fromblur);"+				
					"}\n"+					
					" pU.ps."+scriptname+".deletecartitem=function(ind)\n"+
					"{\n"+					
					"\t//delete item from table \n"+
					"\tdelete pU.ps."+scriptname+".RIDS['_'+$(\"#"+scriptname+"item_\"+ind).children('td').eq(5).text()];\n"+
					"\t$(\"#"+scriptname+"item_\"+ind).remove();\n"+
					"\t\n"+
					"\tpU.ps."+scriptname+".calcTotal_Vat();\n"+					
					"\treturn false;\n"+					
					"\t\n"+
					"}\n"+				
					" pU.ps."+scriptname+".resetform=function()\n"+
					"{\n"+
					"\t//alert('called');\n"+
					"      pU.ps."+scriptname+".RIDS={};\n"+
					"\t$(\" .item\",$(\"#"+scriptname+"SalesItems\")).remove();\n"+ 
					"\t$$('"+scriptname+"BaseQty').value=\"\";\n"+					
					"\t$$('"+scriptname+"ServiceID').value=\"\";\n"+					
					"pU.ps."+scriptname+".addcartrow();"+//add first row
					"}\n"+
			" pU.ps."+scriptname+".sortcartitem=function()\n"+
			"{\n"+
			"//get number of children in SaleItems\n"+
					"\tvar obj= $(\"#"+scriptname+"SalesItems\").find(\"tr\")\n"+				
					"\tvar len=obj.length;\n"+
					"\tvar i=1;\n"+
					"\tfor(i=1;i<len;i++)"+
									"//i=1 because of the tble header it self\n"+					
									"\t{\n"+
					"\t\t$(obj[i]).children()[0].innerHTML=(i);\n"+			
					"\t}\n"+
					"}\n"+
											
					"pU.ps."+scriptname+".addcartrow();\n"+	
				"\t\t\t\t  </script> \n");
		 ApplicationHelper.appendScript(innerhtml,session,scriptname);
		}
	      ApplicationHelper.appendHtml(innerhtml,"</div>");				
        
		}
        };
//************************************************************************************************
		ApplicationHelper.writePage(request,response,db,session,
			ApplicationHelper.localize(session,"Manage")+" "+
			session.getServiceLabel()+" "+session.getItemLabel()+" "+	ApplicationHelper.localize(session,"Requirements"),innerhtml,rpmode  
				  );
	 }

    @Override
    public String getServletInfo() {
        return "ServiceReq_Create";
    }//end of getServletInfo() method

    // Doubles backslashes, then single quotes, so a value fits inside a single-quoted SQL literal:
    // it's becomes it''s and a\b becomes a\\b; null is returned as null.
    private static String sqlText(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
