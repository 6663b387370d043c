/*
 * Serves the barcode-label print page and the item list that feeds it, choosing its output by the
 * rpMode request parameter. Mode 0, and any value outside 1 to 5, builds a search form, a second
 * form of label options, a client script and an iframe that draws and prints the labels. Modes 1
 * to 3 run a paged query, over raw materials or over products depending on the user's privileges,
 * and only mode 1 writes the rows as an HTML table. The client script reads that table's cells by
 * position and hands the result to the iframe. Every mode ends in one call to
 * ApplicationHelper.renderPage with the HTML gathered in a shared StringBuilder.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this one servlet, so old links to the .jsp path keep working.
 */
@WebServlet(name = "RawM_BarcodePrint", urlPatterns = {"/RawM_BarcodePrint", "/RawM_BarcodePrint.jsp"})  
public class BarcodePrintServlet extends ApplicationServlet
{
	// Builds the whole page body into sb, then hands it to ApplicationHelper.renderPage with
	// rpMode.
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession userSession)
	{
		 // Both checks run before any HTML is built, so no output is assembled for a request they
		 // reject.
		 ApplicationHelper.checkAccess(request, response, userSession, dbConnection);
		ApplicationHelper.checkModulePrivilege(request,userSession,dbConnection,"120,121",true);
		String scriptName=ApplicationHelper.getScriptName(request);
		StringBuilder sb=new StringBuilder();
		String errorMsg="";
		// Selects the branch of the switch below: 0 and any unlisted value give the search form, 1
		// to 3 run the query, 4 and 5 add nothing.
		int rpMode=ApplicationHelper.getIntParameter(request,"rpMode");
		String staff_location_id="";
		switch(rpMode)
		{
			case 0: // find
			default:
			ApplicationHelper.beginSearchForm(sb,userSession,scriptName);

			// Each field is prefilled with its submitted value, read through getSafeParameter,
			// when present, so the form keeps its filters after a search.
			ApplicationHelper.addTextField(sb,userSession,"ID",ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "ID"))?ApplicationHelper.getSafeParameter(request, "ID") :"",ApplicationHelper.translate(userSession, userSession.getItemLabel())+"-ID");
			ApplicationHelper.addTextField(sb,userSession,"Name",ApplicationHelper.hasValue(ApplicationHelper.getParameter( request, "Name"))?ApplicationHelper.getSafeParameter(request, "Name") :"",ApplicationHelper.translate(userSession, "Name"));
			ApplicationHelper.addTextField(sb,userSession,"Barcode",ApplicationHelper.hasValue(ApplicationHelper.getParameter( request, "Barcode"))?ApplicationHelper.getSafeParameter(request, "Barcode") :"",ApplicationHelper.translate(userSession, "Barcode"));

			// The blank option means any status; option 1 starts selected when the
			// HideDisabledRecordsinViews setting is 1, and the chosen value becomes the Status
			// filter in list mode.
			ApplicationHelper.addFormRow(sb,userSession,ApplicationHelper.translate(userSession, "Status"),
			"<select class=\"form-control\" name=\"Status\"><option value=\"\">"+ApplicationHelper.translate(userSession, "Any")+"</option>"+
			"     <option value=\"1\" "+(userSession.getIntSetting("HideDisabledRecordsinViews")==1?"selected":"")+" >"+ApplicationHelper.translate(userSession, "Enabled")+"</option>"+
			"     <option value=\"0\"  >"+ApplicationHelper.translate(userSession, "Disabled")+"</option>"+
			"</select>"
			);

			// Attribute and location filters are only offered when the matching session settings
			// are on.
			if(userSession.getIntSetting("UseProductsAttributes")==1)
			{
				ApplicationHelper.addAttributeFilters(sb,scriptName,userSession);
			}
			if(userSession.usesLocations())
			{
				ApplicationHelper.addLocationPicker(sb,userSession,"","-1");				
			}
			ApplicationHelper.addPicker(sb,userSession,"warehousepicker","WareHouseID", ApplicationHelper.translate(userSession, userSession.getWarehouseLabel()));

			ApplicationHelper.endSearchForm(sb,userSession,scriptName);
			
			// The controls in this second form are read by the client script through ids prefixed
			// with scriptName; both buttons return false, so the form is never submitted.
			ApplicationHelper.appendHtml(sb,"<hr class='clear'/><div class=\"clear mt10 right\" >"+
				"<form class=\"datasearchform form-horizontal\" >"+
			"<div class=\"col-sm-6 \" >");

			// The script reads this as a number into pc.ctype, so 1 or 2 reaches the frame.
			ApplicationHelper.addFormRow(sb,userSession,ApplicationHelper.translate(userSession, "Code Type"),
					" <select class=\"form-control\" id=\""+scriptName+"CType\">\n"+
					" <option value=\"1\" selected >1D Barcode</option>\n"+
					" <option value=\"2\">QRCode</option>\n"+
					"        </select>"
			);

			// A blank size leaves pc.extra_fontsize empty; 10 gives "font-size: 10px;line-height:
			// 10px;".
			ApplicationHelper.addFormRow(sb,userSession,ApplicationHelper.translate(userSession, "Text Font Size"),"<input type=\"number\" min=\"6\" step=\"1\" value=\"\" class=\"form-control\" id=\""+scriptName+"fontsize\" >\n");

			// The value 50 shows the ContinuousFeed panel and, in the script, turns on the paper
			// and margin styles; any other value hides the panel, and the blank choice becomes 0
			// after the script's *1.
			ApplicationHelper.addFormRow(sb,userSession,ApplicationHelper.translate(userSession, "Paper Format/Layout"),
					" <select class=\"form-control\" id=\""+scriptName+"Layout\" onchange=\"if(this.value==50)$('#"+scriptName+"ContinuousFeed').show();else $('#"+scriptName+"ContinuousFeed').hide();\">\n"+
					"<option value=\"\" selected >Please Select</option>\n"+
					"<option value=\"50\">Continuous feed</option>\n"+
					"<option value=\"56\">56 per sheet (a4) (1.98\" x 0.72\")</option>\n"+
					"<option value=\"40\">40 per sheet (a4) (1.799\" x 1.003\")</option>\n"+
					"<option value=\"30\">30 per sheet (2.756\" x 1.181\")</option>\n"+
					"<option value=\"24\">24 per sheet (a4) (2.48\" x 1.334\")</option>\n"+
					"<option value=\"20\">20 per sheet (4\" x 1\")</option>\n"+
					"<option value=\"18\">18 per sheet (a4) (2.5\" x 1.835\")</option>\n"+
					"<option value=\"14\">14 per sheet (4\" x 1.33\")</option>\n"+
					"<option value=\"12\">12 per sheet (a4) (2.5\" x 2.834\")</option>\n"+
					"<option value=\"10\">10 per sheet (4\" x 2\")</option>\n"+
					"</select>"
					);
			
	
			ApplicationHelper.appendHtml(sb,"</div><div class=\"col-sm-6 right\" >");

			// The script sends ShowCoyName and ShowName as 1 or 0, but ShowCode as the raw checked
			// boolean.
			ApplicationHelper.addCheckbox(sb,userSession,"ShowCoyName","1","0",false,"Show "+userSession.getCompanyLabel()+" Name",null,new String[]{"id",scriptName+"ShowCoyName"});	
			ApplicationHelper.addCheckbox(sb,userSession,"ShowName","1","0",false,"Show "+userSession.getItemLabel()+" Name",null,new String[]{"id",scriptName+"ShowName"});	
			ApplicationHelper.addCheckbox(sb,userSession,"ShowCode","1","0",true,"Show Barcode Text",null,new String[]{"id",scriptName+"ShowCode"});

			ApplicationHelper.appendHtml(sb,"</div>");
			ApplicationHelper.appendHtml(sb,"<div class='clear'/>");
			// This panel starts hidden, and the script ignores its values unless the layout is 50.
			ApplicationHelper.appendHtml(sb,"<div id=\""+scriptName+"ContinuousFeed\" style=\"display:none\">");
			ApplicationHelper.appendHtml(sb,"<div class=\"col-sm-6 \" >");
			// The value (mm, cm, in or pt) is appended to every size below as its CSS unit;
			// changing it rewrites every bc_uom span, for example to Millimeters.
			ApplicationHelper.addFormRow(sb,userSession,ApplicationHelper.translate(userSession, "Unit of Measurement"),
					"<select  class=\"form-control\" id=\""+scriptName+"bc_unitm\" onchange=\"$('.bc_uom').text(this.options[this.selectedIndex].text)\">\n"+
					"<option value=\"mm\">Millimeters</option>\n"+
					"<option value=\"cm\">Centimeters</option>\n"+
					"<option value=\"in\" selected>Inches</option>\n"+
					"<option value=\"pt\">Points</option>\n"+
					"</select>\n"
			)
			;
			// A blank size adds nothing; width 2 and height 1 in inches give " width: 2in;
			// height: 1in; ". If both display-area sizes are blank, the display area copies the
			// paper style.
			ApplicationHelper.addFormRow(sb,userSession,ApplicationHelper.translate(userSession, "Paper Width (<span class='bc_uom'>Inches</span>)"),"<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"bc_width\" >\n");
			ApplicationHelper.addFormRow(sb,userSession,ApplicationHelper.translate(userSession, "Paper Height (<span class='bc_uom'>Inches</span>)"),"<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"bc_height\" >\n");
			ApplicationHelper.addFormRow(sb,userSession,ApplicationHelper.translate(userSession, "Display Area Width (<span class='bc_uom'>Inches</span>)"),"<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"pa_width\" >\n");
			ApplicationHelper.addFormRow(sb,userSession,ApplicationHelper.translate(userSession, "Display Area Height (<span class='bc_uom'>Inches</span>)"),"<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"pa_height\" >\n");
			ApplicationHelper.appendHtml(sb,"</div>");
			ApplicationHelper.appendHtml(sb,"<div class=\"col-sm-6 \" >");
			// Landscape (1) adds "transform: rotate(-90deg)" to the display-area style; Portrait
			// adds nothing.
			ApplicationHelper.addFormRow(sb,userSession,ApplicationHelper.translate(userSession, "Orientation"),
					"<select  class=\"form-control\" id=\""+scriptName+"bc_orientation\" >\n"+
					"<option value=\"0\">Portrait</option>\n"+
					"<option value=\"1\">Landscape</option>\n"+
					"</select>\n"
					)
			;
			// The script joins the margins in CSS order top, right, bottom, left, with a blank as
			// 0. Only top set to 0.1 inches gives "margin: 0.1in 0 0 0 "; all blank gives "0 0 0 0
			// ", which becomes "margin: auto auto". Overflow hidden is always added when the
			// layout is 50.
			ApplicationHelper.addFormRow(sb,userSession,ApplicationHelper.translate(userSession, "Margin Left(<span class='bc_uom'>Inches</span>)"),"<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"dam_left\" >\n");
			ApplicationHelper.addFormRow(sb,userSession,ApplicationHelper.translate(userSession, "Margin Right(<span class='bc_uom'>Inches</span>)"),"<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"dam_right\" >\n");
			ApplicationHelper.addFormRow(sb,userSession,ApplicationHelper.translate(userSession, "Margin Top(<span class='bc_uom'>Inches</span>)"),"<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"dam_top\" >\n");		
			ApplicationHelper.addFormRow(sb,userSession,ApplicationHelper.translate(userSession, "Margin Bottom(<span class='bc_uom'>Inches</span>)"),"<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"dam_bottom\" >\n");		
			ApplicationHelper.appendHtml(sb,"</div>");
			
			// The script that follows takes only rows of table_barcode_SalesItems that have the
			// class trshown and a nonzero label quantity, numbering them from 1 in sn. If it finds
			// none, it alerts and does not call the frame.
			ApplicationHelper.appendHtml(sb,"</div>");
			
			// buttons, label-generation script and the printable frame are emitted in one piece
			ApplicationHelper.appendHtml(sb,"<div class='clear'/><input type=\"button\" onclick=\"pU.ps."+scriptName+".preparegenlabels();return false;\"  class=\"btn btn-primary\" value=\"Generate Labels\" /> "+
			" <input type=\"button\" onclick=\"window.frames['"+scriptName+"__barcodeframe'].printFrame();return false;\"  class=\"btn btn-primary\" value=\"Print\" />"+
			"</div>"+
			"</form>"+
			"<script>"+
			"pU.ps."+scriptName+".preparegenlabels=function()\n{\n"+
			"var pc={};\n"+
			"pc.showcoyname=$$('"+scriptName+"ShowCoyName').checked?1:0;\n"+
			"pc.showname=$$('"+scriptName+"ShowName').checked?1:0;\n"+
			"pc.showprice=0;\n"+
			"pc.showcode=$$('"+scriptName+"ShowCode').checked;\n"+
			"pc.layout=$$$('"+scriptName+"Layout')*1;\n"+
			"pc.ctype=$$$('"+scriptName+"CType')*1;\n"+
			" pc.extra_paper_style='';"+
			" pc.extra_da_style='';"+
			" if(pc.layout==50) {"+
			"var uom=$$$('"+scriptName+"bc_unitm');"+
				" if($$$('"+scriptName+"bc_width')!='') pc.extra_paper_style+=' width: '+$$$('"+scriptName+"bc_width')+uom+'; ';"+
				" if($$$('"+scriptName+"bc_height')!='') pc.extra_paper_style+=' height: '+$$$('"+scriptName+"bc_height')+uom+'; ';"+
				" if($$$('"+scriptName+"pa_width')!='') pc.extra_da_style+=' width: '+$$$('"+scriptName+"pa_width')+uom+'; ';"+
				" if($$$('"+scriptName+"pa_height')!='') pc.extra_da_style+=' height: '+$$$('"+scriptName+"pa_height')+uom+'; ';"+
				"if(pc.extra_da_style=='') pc.extra_da_style=pc.extra_paper_style;"+
				"var dam='';"+
				" if($$$('"+scriptName+"dam_top')=='') dam+='0 '; else dam+=$$$('"+scriptName+"dam_top')+uom+' ';"+
				" if($$$('"+scriptName+"dam_right')=='')dam+='0 '; else  dam+=$$$('"+scriptName+"dam_right')+uom+' ';"+
				" if($$$('"+scriptName+"dam_bottom')=='')dam+='0 '; else  dam+=$$$('"+scriptName+"dam_bottom')+uom+' ';"+
				" if($$$('"+scriptName+"dam_left')=='')dam+='0 '; else  dam+=$$$('"+scriptName+"dam_left')+uom+' ';"+
				" if(dam=='' || dam=='0 0 0 0 ') pc.extra_da_style+=' margin: auto auto;';"+
				" else "+
				"pc.extra_da_style+=' margin: '+dam+'; ';"+
				"pc.extra_da_style+=' overflow: hidden;';"+
				" if($$$('"+scriptName+"bc_orientation')==1) pc.extra_da_style+=' transform: rotate(-90deg); ';"+
			" }"+

			"pc.extra_fontsize='';"+
			" if($$$('"+scriptName+"fontsize')!='') pc.extra_fontsize+=' font-size: '+$$$('"+scriptName+"fontsize')+'px;line-height: '+$$$('"+scriptName+"fontsize')+'px; ';"+

			"pc.items=[];"+

			"\tvar items=  $(\"#table_barcode_SalesItems tbody\").find(\"tr.trshown\")\n"+
			"\tvar len=items.length;\n"+
			"\tvar i=0;\n"+
			"\tvar sn=0;\n"+
			"\tfor(i=0;i<len;i++)\n"+
			"\t{\n"+
			"\t\tvar sitem=items.eq(i).children();\n"+
			" var qty=sitem.eq(6).children().eq(0).val()*1;"+
			"               if(qty==0) continue;\n"+

			" sn++;"+
			"              var itemsdata={"+
			"'sn':sn"+
				",'name':sitem[2].innerHTML"+
				",'price':' '"+
				",'code':sitem[4].innerHTML"+
				",'qty':qty"+
			"};\n"+

			"pc.items.push(itemsdata);"+
			"\t}\n"+
			"if(sn==0){alert('Enter qty of labels for the displayed "+userSession.getItemLabel()+"(s)');return;}"+
			"window.frames['"+scriptName+"__barcodeframe'].generateLabels(pc);"+
			"};\n"+
			"</script>"+

			"<hr class='clear'/>"+

			"       <div class=\"myIframe\"  >"+
			"<iframe printable=\"1\" id=\""+scriptName+"_barcodeframe\" name=\""+scriptName+"__barcodeframe\"  src=\"Prod_BarcodeFrame.jsp\" ></iframe>"+
			"</div>");

			// The buttons and script find the frame by its name, scriptName plus two underscores,
			// not by its id with one underscore, so the name must stay as written.
			break;
			// Modes 1 to 3 run the same query; only mode 1 writes table HTML.
			case 1: // display list
			case 2:
			case 3:
				
			// Exactly one of these flags is true. It decides the filter keys, the ordering key,
			// the query builder, the location privilege and which result columns give ID and name.
			boolean products_barcode_from_raw=userSession.hasPrivilege("130,131");
			boolean products_barcode_from_stock=!products_barcode_from_raw;
			// Without locations, staff_location_id stays empty and LocationID is left out of the
			// filters.
			if(userSession.usesLocations())
			{
				if(products_barcode_from_raw)
				{
					staff_location_id=ApplicationHelper.getLocationId(request,userSession,dbConnection,"130");
				}else
				{
					staff_location_id=ApplicationHelper.getLocationId(request,userSession,dbConnection,"-1");
				}
			}
			{
				// desc, sex, condition and age_group hold the ID, Name, Barcode and Status
				// filters; each stays empty when its parameter is absent, which keeps it out of
				// the map.
				String desc="",sex="",condition="",age_group="";

					if(ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "ID"))) desc=ApplicationHelper.getSafeParameter(request, "ID");
					if(ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "Name"))) sex=ApplicationHelper.getSafeParameter(request, "Name");
					if(ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "Barcode"))) condition=ApplicationHelper.getSafeParameter(request, "Barcode");
					if(ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "Status"))) age_group=ApplicationHelper.getSafeParameter(request, "Status");
					String productCategory="";
					String warehouse="";

					if(ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "CategoryID"))) 
					{
	productCategory=ApplicationHelper.getSafeParameter(request, "CategoryID");
				}

			if(ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "WareHouseID"))) 
			{
				warehouse=ApplicationHelper.getSafeParameter(request, "WareHouseID");
			}	

			// Keys depend on the source: an ID filter of A1 is stored as "ID" for products and as
			// "RID" for raw materials.
			Map<String,String> sqlparameters = new HashMap<>(); 
			if(ApplicationHelper.isNotEmpty(desc)&&products_barcode_from_stock)
			{
				sqlparameters.put("ID",desc);
			}
			if(ApplicationHelper.isNotEmpty(desc)&&products_barcode_from_raw)
			{
				sqlparameters.put("RID",desc);
			}			
			if(ApplicationHelper.isNotEmpty(sex)&&products_barcode_from_stock)
			{
				sqlparameters.put("Name",sex);
			}
			if(ApplicationHelper.isNotEmpty(sex)&&products_barcode_from_raw)
			{
				sqlparameters.put("RawMaterial",sex);
			}
			if(ApplicationHelper.isNotEmpty(age_group))
			{

				sqlparameters.put("Status",age_group);
			}
			if(ApplicationHelper.isNotEmpty(condition))
			{
				sqlparameters.put("Barcode",condition);
			}
			if(ApplicationHelper.isNotEmpty(productCategory))
			{
				sqlparameters.put("CategoryID",productCategory);
			}
			if(ApplicationHelper.isNotEmpty(warehouse))
			{
				sqlparameters.put("WareHouseID",warehouse);
			}
			if(ApplicationHelper.isNotEmpty(staff_location_id))
			{
				sqlparameters.put("LocationID", staff_location_id);
			}			
			// The session's locationIds are added on their own, whether or not LocationID was set.
			if(ApplicationHelper.isNotEmpty(userSession.locationIds))
			{
				sqlparameters.put("LocationIDs", userSession.locationIds);
			}
			// The two query builders take different ordering keys.
			if(products_barcode_from_raw)
			{
				sqlparameters.put("orderbypid","1");
			}else
			{
				sqlparameters.put("orderby","1");
			}
			// pgn gives the select modifier and limit clause used below, and is also passed to the
			// row count, the page navigation and the totals header.
			QueryParts pgn=ApplicationHelper.createPaging(request, userSession,200);		

			// The query is "SELECT ", then the paging modifier, the builder's text and, after a
			// space, the limit clause.
			String sqlQuery=(products_barcode_from_raw)?("SELECT "+pgn.getSelectModifier()+SqlBuilder.rawMaterialBarcodeQuery(sqlparameters)):("SELECT "+pgn.getSelectModifier()+SqlBuilder.productBarcodeQuery(sqlparameters));
			sqlQuery+=" "+pgn.limitClause;

			QueryResult resultSet=dbConnection.executeQuery(sqlQuery);

			// rTotal counts only the rows returned for this page, and it is the number shown in
			// the totals header.
			int rTotal=0;		
			ApplicationHelper.countTotalRows(userSession,dbConnection,pgn,sqlQuery);

			if(rpMode==1)
			{
				// The column order must match the cells written below and the positions the client
				// script reads: 2 for the name, 4 for the barcode, 6 for the label quantity. The
				// category column is hidden by class but still present, so those positions do not
				// shift.
				ApplicationHelper.appendHtml(sb,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" id=\"table_barcode_SalesItems\" ><thead>"
				+"<tr><th st=\"0\" class=\""+(userSession.getIntSetting("UseProductsAttributes")==0?"hide":"")+"\">"+ApplicationHelper.translate(userSession, userSession.getCategoryLabel())+"</th>"
				+"<th st=\"1\">ID</th>"
				+"<th st=\"0\">"+ApplicationHelper.translate(userSession, "Name")+"</th>"
				+"<th title=\""+ApplicationHelper.translate(userSession,"Unit of measure")+"\">"+ApplicationHelper.translate(userSession,"UOM")+"</th>"
				+"<th  st=\"0\"  >"+ApplicationHelper.translate(userSession, "Barcode")+"</th>"
				+"<th  st=\"0\"  title=\""+ApplicationHelper.translate(userSession,"Units In Stock")+"\" >"+ApplicationHelper.translate(userSession, "Qty")+"</th>"
				+"<th  st=\"0\"  >"+ApplicationHelper.translate(userSession, "Qty of labels")+"</th>"
				+"</tr>"
				+ "</thead>"
				+ "<tbody>" );
			}		

			while(resultSet.next())
			{
				
				rTotal++;
				
				if(rpMode==1)
				{
					// Every text cell is escaped. Stock quantity is shown only for raw materials
					// and is blank otherwise. The last cell's number input is read with val()*1,
					// so a blank input counts as 0 and its row is skipped.
					ApplicationHelper.appendHtml(sb,"<tr>"
							+ "<td class=\""+(userSession.getIntSetting("UseProductsAttributes")==0?"hide":"")+"\">" + ApplicationHelper.escapeHtml(resultSet.getString("Category")) + "</td>"
					+ "<td>" + ApplicationHelper.escapeHtml(resultSet.getString((products_barcode_from_raw?"RID":"ID"))) + "</td>"
					+ "<td>" + ApplicationHelper.escapeHtml(resultSet.getString((products_barcode_from_raw?"RawMaterial":"Name"))) + "</td>"
                                                + "<td>" + ApplicationHelper.escapeHtml(resultSet.getString("Measure")) + "</td>" +
					"<td>" + ApplicationHelper.escapeHtml(resultSet.getString("BarcodeG")) + "</td>" +
					"<td>" + (products_barcode_from_raw?ApplicationHelper.formatNumber(resultSet.getDouble("UnitsInStock")):"") + "</td>" +
							"<td><input type=\"number\" min=\"0\" step=\"1\" /></td>"+
					"</tr>"
					
					);
				}
				
					

			}
			// The result set is closed once all rows have been read, before the navigation and
			// totals are built.
			resultSet.close();
			if(rpMode==1)
			{
				ApplicationHelper.appendHtml(sb,"</tbody></table></div>");
				// Navigation comes first, then the totals header with this page's row count.
				ApplicationHelper.appendHtml(sb,ApplicationHelper.pageNavHtml(userSession, dbConnection, pgn,sqlQuery));
				ApplicationHelper.appendHtml(sb,ApplicationHelper.buildTotalsHeader(userSession,pgn,ApplicationHelper.translate(userSession,"Total")+" "+ApplicationHelper.translate(userSession,"Records"),ApplicationHelper.formatNumber((double) rTotal)));
			}
		}
		// Cases 1 to 3 have no break of their own, so they run on into these cases and leave the
		// switch at the break below.
		case 4:
		case 5: 

		break;
		}
		// Every mode ends here. For modes 2 to 5, sb holds no HTML from this method.
		ApplicationHelper.renderPage(request,response,dbConnection,userSession,ApplicationHelper.translate(userSession, "Print ")+userSession.getItemLabel()+" Barcode/Price-tags",sb,rpMode);
	}
	// Returns the same name as the WebServlet annotation.
	@Override
	public String getServletInfo()
	{
		return "RawM_BarcodePrint";
	}
}
