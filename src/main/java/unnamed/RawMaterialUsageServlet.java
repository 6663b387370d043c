/*
 * Registers a batch of raw-material stock usage and renders the form that collects it.
 * `renderPage` branches on `rpMode`. Modes 4 and 5 parse the newline-separated cart posted in
 * `ItemsData`, insert a batch header, consume stock once per cart line, optionally post a journal
 * entry per line, and reply with a small XML fragment. Modes 1–3 add nothing. Any other value
 * writes the entry form with inline JavaScript that builds the cart and serializes it on submit.
 * Every branch fills the same builder `b`, which is handed to the shared page renderer once at the
 * end.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns are mapped because the generated form posts to "RawM_StockUsageReg.jsp" while
 * the page itself may be opened without the suffix.
 */
@WebServlet(name = "RawM_StockUsageReg", urlPatterns = {"/RawM_StockUsageReg", "/RawM_StockUsageReg.jsp"})
public class RawMaterialUsageServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request,
		HttpServletResponse response,
		DbConnection db, UserSession session)
	{
		// Both access checks run before any parameter is read, so they apply equally to the form
		// and to the save path.
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkAccess(request, session, db, "128", true);

		// Every element id and every client function (`pU.ps.<scriptName>.*`) below is prefixed
		// with this value, so the markup and the script must be generated from the same name.
		String scriptName = ApplicationHelper.getScriptName(request);
		String out = "";
		StringBuilder b = new StringBuilder();
		
		// The form written in the default branch submits `rpMode` 4; a request with any value
		// outside 1–5 gets the empty entry form.
		int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
		switch (rpMode) {
			// These modes fall through to the final render with an empty builder.
			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5: {
				// Filled only after every save step succeeds; if anything throws, the empty string
				// is what gets appended to the reply.
				StringBuilder txXml = new StringBuilder();
				try {
					ApplicationHelper.loadSettings(request, db, session);
					// The record limit is checked against the usage table before the transaction
					// begins or any row is written.
					ApplicationHelper.enforceRecordLimit2(db, session, "`rawmaterialsused_b`", 
						ApplicationHelper.translate(session,session.getItemTerm()) + " " + ApplicationHelper.translate(session,"Usage"));
					String Items = ApplicationHelper.getRequestValue(request, "Items");
					// The cart actually parsed comes from `ItemsData`; the `Items` value read just
					// above, which the client sets to the table's row count, is replaced here.
					Items = ApplicationHelper.normalizeItems( ApplicationHelper.getRawParam(request, "ItemsData"));
					String DateTime = ApplicationHelper.getDateTimeParam(request, session, "DateTime");
					String ANotes = ApplicationHelper.getRequestValue(request, "ANotes");
					String BatchRefNo = ApplicationHelper.getRequestValue(request, "BatchRefNo");
					// A blank reference is generated as the current date in "yyyyMMdd/" form, then
					// four random digits, a slash and the company code, so every batch gets a
					// reference.
					if (ApplicationHelper.isBlank(BatchRefNo)) {
						BatchRefNo = ApplicationHelper.formatDateWithPattern(session.currentDate, "yyyyMMdd/") + ApplicationHelper.randomDigits(4) + "/" + session.getCompanyCode();
					}
					
					int ForProduction=0;
					// Production mode is honoured only for module type 1 and only when the raw
					// parameter is numeric; in every other case it stays 0 and journal entries are
					// posted below.
					if (session.getModuleType()==1 &&
						ApplicationHelper.isNumeric(ApplicationHelper.getRawParam(request, "ForProduction")) ) {
						ForProduction= ApplicationHelper.getOptionalIntParam(request, "ForProduction");
					}

					// Validate on the client writes four lines per cart row: stock id, measure
					// multiplier, quantity, then the item description and notes joined by a space.
					String[] Items_p = ApplicationHelper.splitValues("\n", Items);
					int len = ApplicationHelper.countEntries(Items_p);

					int x=0;
					// each item takes four lines: StockID, quantity multiplier, quantity, notes
					String s_amt[] = new String[len / 4];
					double c_amt[] = new double[len / 4];
					String itemnotes[] = new String[len / 4];
					int i_counter = -1;
					for (int k = 0; k < len; k += 4) {
						i_counter++;
						x=0;
						s_amt[i_counter] = ApplicationHelper.cleanValue(Items_p[k + x]);
						x++;
						// The multiplier is the value of the measure dropdown built by
						// `showmeasurecscaled`. For a conversion string "12_box,10_crate" the
						// options are 1, 12 and 120, each the running product of the factors. A
						// zero multiplier is treated as 1, as Validate does on the client.
						int got_qty_n=ApplicationHelper.parseInteger(ApplicationHelper.cleanValue(Items_p[k + x]));
						if(got_qty_n==0) got_qty_n=1;
						
						x++;
						// The stored quantity is in base units: multiplier 12 and quantity 3 give
						// 36.
						c_amt[i_counter] = got_qty_n * ApplicationHelper.parseDecimal(ApplicationHelper.cleanValue(Items_p[k + x]));
						x++;
						itemnotes[i_counter] = ApplicationHelper.cleanValue(Items_p[k + x]);
					}

					// The batch header is inserted first so that its id can be passed to every
					// consumed line that follows.
					db.beginTransaction();
					int BatchID = ApplicationHelper.insertRawMaterialUsed(db, session, 0, BatchRefNo, DateTime, ANotes);
					int id = -1;
					// `Total` is passed into `consumeRawMaterialStock`, and its value after the
					// call is used as the journal amount for that line.
					Accumulator Total = new Accumulator();
					// Collects the returned ids as a comma list, with no leading comma for the
					// first, e.g. "17,18,19".
					String sTransIDS = null;
					for (int y = 0, ll = ApplicationHelper.countEntries(s_amt); y < ll; y++) {
						int StockID = ApplicationHelper.consumeRawMaterialStock(db, session, Total, BatchID, s_amt[y], "", ApplicationHelper.formatNumber(
							c_amt[y]), itemnotes[y]);
						id = StockID;
						if (sTransIDS == null) {
							sTransIDS = id + "";
						} else {
							sTransIDS += "," + StockID;
						}
						
						// Journal entries are skipped for production usage. The type value 18 is
						// the same one passed to `writeAccountPickers` on the form.
						if(ForProduction==0){
							AccountingUtil.createJournalEntry(request, 
								db, 
								session, StockID, 
								18, 
								Total.getTotal(), 
								ApplicationHelper.formatDisplayDate(DateTime), 
								ApplicationHelper.translatePlain(session,session.getItemTerm()) + " " + ApplicationHelper.translatePlain(session,"Usage") + " with ID:" + StockID + " ref no:" + BatchRefNo);
						}
						// Reset after each line so the next item's journal amount does not include
						// this one's value.
						Total.setTotal(0.0);
					}
					ApplicationHelper.saveGlobalSession(request, db, session);
					
					// Database failures are checked once, after all lines. Throwing here skips the
					// log, the notification, the status message and the XML, and lands in the
					// catch below.
					if (!db.isSuccess()) {
						throw new ValidationException(db.getErrorMessage());
					}
					ApplicationHelper.logActivity(request, session,db,
						ApplicationHelper.translatePlain(session,"Registered") + " "
						+ ApplicationHelper.translatePlain(session,session.getItemTerm()) + " " + ApplicationHelper.translatePlain(session,"usage") + " "
						+ ApplicationHelper.translatePlain(session,"with") + " " + ApplicationHelper.translatePlain(session,"Batch/Ref-No") + ":" + BatchRefNo);

					ApplicationHelper.notifyUsers(session,db, 30,
						ApplicationHelper.translatePlain(session,"Registered") + " "
						+ ApplicationHelper.translatePlain(session,session.getItemTerm()) + " " + ApplicationHelper.translatePlain(session,"usage") + " "
						+ ApplicationHelper.translatePlain(session,"with") + " " + ApplicationHelper.translatePlain(session,"Batch/Ref-No") + ":" + BatchRefNo);
					// The reference is escaped because the status message is shown as markup.
					session.setStatusMessage(ApplicationHelper.translate(session,session.getItemTerm()) + " " + ApplicationHelper.translate(session,"Usage Batch/Ref-No") + ": '" + escapeMarkup(BatchRefNo) + "'  "
						+ ApplicationHelper.translate(session,"registered"));
					// The fragment carries the reference, a description and the batch id. Each
					// attribute value is escaped because it sits inside double quotes.
					txXml.append("<TransactionID ");
					txXml.append("BatchRefNo=\"" + escapeMarkup(BatchRefNo) + "\" ");
					txXml.append("tdesc=\"" + escapeMarkup(session.getItemTerm() + " Usage" + " - " + BatchRefNo) + "\" ");
					txXml.append("val=\"" + BatchID + "\" ");
					txXml.append(" />");

					ApplicationHelper.appendStockUnits(db, session, request, txXml);
				} catch (Exception e) {
					// Any failure, including the validation failure above, is reported through the
					// session rather than propagated; the reply below is still written.
					session.setErrorMessage(e.getMessage());
				}
				ApplicationHelper.appendReply(b, session, txXml.toString());
			}
			break;

			default: {
				// Besides the `rpMode` 4 hidden value, the form is wired to three client callbacks
				// defined in the script below. Validate serializes the cart and asks for
				// confirmation, `callprint` opens the usage printer for a batch id, and
				// `resetform` clears the reference, notes and cart rows after a post.
				ApplicationHelper.writeFormStart(b, session, scriptName, 
					new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + scriptName + ".resetform", 
						"action", "RawM_StockUsageReg.jsp", 
						"validator", "pU.ps." + scriptName + ".Validate", 
						"printpophandler", "pU.ps." + scriptName + ".callprint"});
				// The checkbox appears only for module type 1, matching the only case in which the
				// save path reads it.
				if(session.getModuleType()==1){
					ApplicationHelper.writeCheckboxField(b,session,"ForProduction","1","0",false,
						ApplicationHelper.translate(session,"Used for "+session.getPartyName()+"'s Production"),null,new String[0]);
				}

				
				ApplicationHelper.addDateTimeInput(b,session, "DateTime", ApplicationHelper.formatDateTime(session.currentDate),
					ApplicationHelper.translate(session,"Date/Time Used"), true);

				// The 25-character limit on the reference applies only to what is typed; generated
				// references are built on the server.
				ApplicationHelper.writeTextInputMaxLength(b,session,"BatchRefNo","",
					ApplicationHelper.translate(session,"Batch / Reference No"),scriptName+
					"BatchRefNo",25);
				// `addprodrequrement` writes into this field: it starts it with "For: " when
				// empty, otherwise appends ", " and the next quantity, measure and product name.
				ApplicationHelper.writeTextareaField(b,session,"ANotes","",ApplicationHelper.translate(session,"Remarks"),null,false,
					new String[]{"maxlength", "250", "rows", "1","id",scriptName+"ANotes"});
				
				// Only seven columns are visible, but each cart row built by `addcartrow` has
				// eleven cells. Indexes 7 to 10 are hidden and hold the stock id, units in stock,
				// a running row number used for element ids, and a flag set to 1 once an item is
				// chosen. The client script addresses these cells by index, so the header and the
				// row layout must change together.
				ApplicationHelper.writeHtml(b, "<hr class=\"clear\" width=\"100%\" />" +
						"<div  class=\"scrolldiv table-responsive\">" +
						"       <table  class=\"table table-condensed table-striped SalesItems\"  id=\"" + scriptName + "SalesItems\"  >" +
						"<thead>" +
						"<tr>" +
						"<th>" + ApplicationHelper.translate(session,"S/N") + "</th>" +
						"<th>" + ApplicationHelper.translate(session,"Description") + "</th>" +
						"<th>" + ApplicationHelper.translate(session,"Notes") + "</th>" +
						"<th>" + ApplicationHelper.translate(session,"Qty") + "</th>" +
						"<th>" + ApplicationHelper.translate(session, "Cost Price") + "</th>  " +
						"<th>" + ApplicationHelper.translate(session,"Amount") + "</th>" +
						"<th></th>" +
						"</tr>" +
						"</thead>" +
						"<tbody>" +
						"</tbody>" +
						"</table>" +
						"</div>" +
						"<hr class=\"clear\" width=\"100%\" />");
				//entered Items
				ApplicationHelper.writeHiddenField(b,session,"Items","", new String[]{"id", scriptName + "Items"});
				// Validate fills this field with the four-lines-per-row text parsed by the save
				// path; rows whose hidden stock-id cell is empty are left out.
				ApplicationHelper.writeHiddenField(b,session,"ItemsData","", new String[]{"id", scriptName + "ItemsData"});
				
				ApplicationHelper.writeHtml(b, "<div class=\"col-sm-6 padding-lr-20\" >");
				ApplicationHelper.writeHtml(b, "<div class=\"form-group no-margin-bottom\">" + 
					ApplicationHelper.translate(session,"Value of " + session.getItemTerm() + " Used") + "</div>");
				ApplicationHelper.writeHtml(b, "<div class=\"form-group\">");
				// The value shown here is recomputed by `calcTotal_Vat`, which sums the Amount
				// column of every row after the header and formats the result.
				ApplicationHelper.writeTotalField(b, session, "TotalValue", "0", session.getCurrencySymbol(), true,
					scriptName, new String[]{"id", scriptName + "Total", "readonly", "readonly"});
				ApplicationHelper.writeHtml(b, "</div>");
				ApplicationHelper.writeHtml(b, "</div>");
				if(session.getModuleType()==1){
					 ApplicationHelper.writeHtml(b, "<div class=\"col-sm-6 padding-lr-20\" >");
					 ApplicationHelper.writeHtml(b, "<div class=\"form-group no-margin-bottom \">" + ApplicationHelper.translate(session,"Production Requirement Entries") + ":</div>"); 
					 ApplicationHelper.writeLabel(b,session,ApplicationHelper.translate(session,session.getPartyName()));                    

					// Picking a product copies its base quantity into the quantity box, so
					// pressing Add with no edit scales its requirements by exactly 1.
					ApplicationHelper.writeHtml(b, "<select class=\"form-control\" id=\"" + scriptName + "ProductionRequirement\" onchange=\"$$('"+scriptName+"QtyP').value=this.options[this.selectedIndex].attributes['baseqty'].value\" >" +
						"<option value='' baseqty=''></option>");
					// Only products with a non-empty requirement list are offered. `RIDs` and
					// `RQtys` are parallel comma lists of stock ids and per-base-quantity amounts,
					// which the Add handler splits by position.
					QueryResult rs2 = db.query("SELECT `prodrequirements`.*,`products`.`Name`,`products`.`Measure` FROM `prodrequirements`,`products` where  " +
												" `products`.`ID`=`prodrequirements`.`ProductID` " + " && `prodrequirements`.`RIDs`!='' ");
					while (rs2.next()) {
						// Every value lands in a single-quoted attribute or option text, so each
						// is escaped; `escapeMarkup` also encodes the single quote.
						ApplicationHelper.writeHtml(b, "<option value='" + escapeMarkup(rs2.getString("ProductID")) + "'" + "name='" + escapeMarkup(rs2.getString("Name")) + "'" +
						"measure='" + escapeMarkup(rs2.getString("Measure")) + "'" + "baseqty='" + escapeMarkup(rs2.getString("BaseQty")) + "'" + "rids='" + escapeMarkup(rs2.getString("RIDs")) + "'"
						+ "rqtys='" + escapeMarkup(rs2.getString("RQtys")) + "'" + " >" + escapeMarkup(rs2.getString("Name")) + escapeMarkup(rs2.getString("Measure")) + "</option>");
					}
					rs2.close();
					ApplicationHelper.writeHtml(b, "</select>");
					ApplicationHelper.writeFormGroupEnd(b, session);
					ApplicationHelper.writeLabel(b, session, ApplicationHelper.translate(session,"Quantity"));
					ApplicationHelper.writeHtml(b, "<div class=\"input-group\" >" +
						"     <input size=\"3\"   type=\"text\" id=\"" + scriptName + "QtyP\"    />" +
						" <input type=\"button\"  class=\"btn btn-default ml10\" value=\"" + ApplicationHelper.translate(session,"Add") + "\" onclick=\"pU.ps." + scriptName + ".addprodrequrement(); return false;\"  />" +
						"</div>");
					ApplicationHelper.writeFormGroupEnd(b, session);
					ApplicationHelper.writeHtml(b, "</div>");        
				}
				// The script defines the cart behaviour and ends by calling `addcartrow`, so the
				// table always starts with one empty row. `addcartrow` appends a row only when the
				// last row already has a stock id, keeping exactly one blank row at the end.
				// Choosing an item runs `updatecart`, which fills the active row and then calls
				// `addcartrow`. In `addprodrequrement` the ratio is quantity over base quantity:
				// base 10, quantity 25 and a requirement of 4 give 10.00 for that material.
				// `editQtyPrice` warns, without blocking, when the scaled quantity exceeds units
				// in stock.
				ApplicationHelper.writeHtml(b, "<script type=\"text/javascript\">" +
					   "if(!pU[\"rawmaterialusagepoppicker\"])        {        pU.createPopupPicker('rawmaterialusagepoppicker','rawmaterialusagepop','RawM_UsageItemsPop.jsp',3,0,null);        }" +
					   "pU.ps." + scriptName + ".activerow=null;\n" +
					   
					    

					   " pU.ps." + scriptName + ".Validate=function()\n" +
					   "{\n" +
					   "\t\n" +
					   "\tvar items=  $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n" +
					   "\tvar len=items.length;\n" +
					   "\tvar itemsdata=\"\";\n" +
					   "\tvar i=1;\n" +
					   "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n" +
					   "\t{\n" +
					   "\t\tvar sitem=$(items[i]).children();\n" +
					   "      if(sitem[7].innerHTML=='') continue;\n" +
					   "\n" +
					   "var qty_m=1;"+
					   " try{qty_m=1*$(sitem[3]).children().eq(1).children().eq(0).val() ;}catch(exception){}"+
					   " if(qty_m==0) qty_m=1;"+
					   "\n" +
					   "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n" +
					   "\t\titemsdata+=\"\" + sitem[7].innerHTML+\"\\n\";\n" +
					   "\t\titemsdata+=\"\" + qty_m+\"\\n\";" +
					   "\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";\n" +
					   "\t        itemsdata+=\"\" + sitem.eq(1).children().eq(1)[0].innerHTML +\" \"+$(sitem[2]).children().eq(0).val() + \"\";\n" +
					   "\t}\n" +
					   "$$('" + scriptName + "Items').value=(len-1);" +
					   "$$('" + scriptName + "ItemsData').value=itemsdata;" +
					   "if(itemsdata=='') {alert('" + ApplicationHelper.translate(session,"the cart is empty") + "'); return false;}" +
					   "if(!confirm('" + ApplicationHelper.translate(session,"About to execute " + session.getItemTerm() + " Usage Entry") + "\\n " + ApplicationHelper.translate(session, "SHOULD I CONTINUE") + "?')) return false;\n" +
					   "return true;" +
					   "\t\n" +
					   "}\n" +

					   " pU.ps." + scriptName + ".callprint=function(BatchID,tdesc)\n" +
					   "{\n" +
					   "\tif(!pU.isbhtml) pU.load_atag_url(\"RawM_StockUsagePrinter.jsp?BatchID=\"+BatchID,tdesc);\n" +
					   "}\n" +

					   " pU.ps." + scriptName + ".editQtyPrice=function(ele)\n" +
					   "{\n" +
					   " var  actrowc=$(ele).parent().parent().children('td');\n" +
					   " var tqty=filter($(actrowc[3]).children().eq(0).val());"+
					   " var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}"+
					   " if(isNaN(qty_m)) qty_m=0;"+
					   " if(qty_m!=0){"+
					   "actrowc[4].innerHTML=format(qty_m*filter($(actrowc[4]).attr('initval')));"+
					   "}\n" +

					   "   actrowc[5].innerHTML= format( tqty*filter(actrowc[4].innerHTML)) ;//Total\n" +
					   "tqty=tqty*qty_m;"+
					   " if(actrowc[10].innerHTML=='1'" +
					   " &&  tqty > filter(actrowc[8].innerHTML)){ " +
					   "alert('" + ApplicationHelper.translate(session,"Units In Stock") + ": '+actrowc[8].innerHTML+' " + ApplicationHelper.translate(session,"of stock item") + ": '+unescape(actrowc.eq(1).children().eq(1).text())+' \\n" + ApplicationHelper.translate(session,"is lesser than the specified  Qty") + ": '+tqty+'\\n " + ApplicationHelper.translate(session,"This transaction may not execute") + "!'); }\n" +
					   "\tpU.ps." + scriptName + ".calcTotal_Vat(true);\n" +
					   "};\n" +

					   " pU.ps." + scriptName + ".calcTotal_Vat=function(fromblur)\n" +
					   "{\n" +
					   "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n" +
					   "\tvar len=obj.length;\n" +
					   "\tvar i=1;" +
					   " var Amount=0;\n" +
					   "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" +
					   "\t{\n" +
					   "\t\tAmount+=(1*filter($(obj[i]).children()[5].innerHTML));\n" +
					   "\t}\n" +
					   "  $$('" + scriptName + "Total').value=Amount;\n" +
					   "$$('" + scriptName + "Total').value=format($$$('" + scriptName + "Total'));" +
					   "};\n" +
					   
					   "pU.ps." + scriptName + ".showItemSelector=function(td)\n" +
					   "{\n" +
					   "pU.ps." + scriptName + ".activerow=$(td).parent();"+
					   "pU.rawmaterialusagepoppicker.dpDiv.find('.stock_rawpoptable input.filter').eq(1).val('').keyup();"+
					   "pU.rawmaterialusagepoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"+
					   "pU.rawmaterialusagepoppicker.dpDiv.find('.stock_rawpoptable input.filter').eq(1).focus();"+
					   "};\n" +
					   
					   
					   " pU.ps." + scriptName + ".addprodrequrement=function()" +
					   "{\n    var sele=$$('" + scriptName + "ProductionRequirement'); " +
					   "   var qty=$$$('" + scriptName + "QtyP'); " +
					   " if(sele.value=='' || qty=='' || qty==0) return false;"+
					   "var name= sele.options[sele.selectedIndex].attributes['name'].value;"+
					   "var measure= sele.options[sele.selectedIndex].attributes['measure'].value;"+
					   "var baseqty= sele.options[sele.selectedIndex].attributes['baseqty'].value;"+
					   "var rids= sele.options[sele.selectedIndex].attributes['rids'].value;"+
					   "var rqtys= sele.options[sele.selectedIndex].attributes['rqtys'].value;"+
					   "       var rids_=rids.split(',');\n" +
					   "       var rqtys_=rqtys.split(',');\n" +
					   "       var $len=rids_.length;\n" +
					   "       var $i;\n" +
					   "      var ratio=qty/baseqty;\n" +
					   "      for($i=0;$i<$len;$i++)\n" +
					   "      {\n"+
					   " var aqty_ele=pU.ps."+scriptName+".activerow.children('td').eq(3).children().eq(0);"+                   
					   "aqty_ele.val(todecimal(ratio*rqtys_[$i],2));"+
					   "          var item=$('tr.RID__'+rids_[$i],$('#rawmaterialusagepopcontents'));" + 
					   "if(item.length>0) "+
					   "{"+
					   "var ind=0;"+
					   " if(item.length>1){"+
					   "for(var j=0;j<item.length;j++) if(item.eq(j).children('td').eq(2).text()!=='') {ind=j;break;}"+
					   "}"+
					   "pU.ps." + scriptName + ".updatecart(null,item.eq(ind));"+
					   "pU.ps." + scriptName + ".editQtyPrice(aqty_ele);"+
					   "} "+
					   "      }\n" +
					   
					   "if($$$('" + scriptName + "ANotes')=='') $$('" + scriptName + "ANotes').value='For: '+qty+measure+' of '+name; "+
					   " else $$('" + scriptName + "ANotes').value+=', '+qty+measure+' of '+name; "+
					   
					   " return false;"+
					   "}\n" +
					   

					   " pU.ps." + scriptName + ".showmeasurecscaled=function(active_element,m,mc)\n" +
					   "{\n" +
					   "active_element.text(m);        "+
					   "if(mc!=''){"+
					   "var MeasureC=mc.split(',');\n"+
					   "var  sele=\"<select style='max-width: 50px;' onchange='pU.ps." + scriptName + ".editQtyPrice($(this).parent().prev())'><option value='1'>\"+m+\"</option>\";"+
					   " var qtym=1;"+
					   "for(i=0;i<MeasureC.length;i++)\n" +
					   "{"+
					   "var it=MeasureC[i].split('_');"+
					   "qtym*=it[0];"+
					   "sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;"+
					   "}"+
					   "sele+='<select>';"+
					   "active_element.html(sele);"+
					   "}"+
					   "}\n" +
					   
					   
					   " pU.ps." + scriptName + ".updatecart=function(active_element,tr_)\n" +
					   "{\n" +
					   "var tr=$(tr_);"+
					   "\t//update object\n" +
					   " var actrowc=pU.ps." + scriptName + ".activerow.children('td');\n" +
					   " var datarowc=tr.children('td');\n" +
					   "$(actrowc[3]).children().eq(0).attr('required','required');\n"+
					   "pU.ps."+scriptName+".showmeasurecscaled($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[6].innerHTML);\n"+
					   " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML+' / '+datarowc[3].innerHTML;//Description/Warehouse\n" +
					   " actrowc[4].innerHTML=datarowc[5].innerHTML;//Cost Price\n" +
					   " $(actrowc[4]).attr('initval',actrowc[4].innerHTML);"+
					   " actrowc[7].innerHTML=datarowc[0].innerHTML;//Service/StockID\n" +
					   "" +
					   " actrowc[8].innerHTML=datarowc[2].innerHTML;//UnistInStock\n" +
					   " actrowc[10].innerHTML=1;//updated\n" +
					   "actrowc=datarowc=null;\n" +
					   "pU.ps." + scriptName + ".addcartrow();" +
					   "}\n" +
					   
					   
					   " pU.ps." + scriptName + ".addcartrow=function()\n" +
					   "{\n" +
					   "\t//alert('add cartrow called');\n" +
					   "\tvar len= $(\"#" + scriptName + "SalesItems\").find(\"tr\").length;\n" +
					   "var textval='1';\n"+
					   "if(len>1) try{textval= $(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(7).text();}catch(exception){}\n"+
					   "if( textval!=''){" +
					   "\t\n" +
					   " var rowlen=0;" +
					   " try{rowlen=1*$(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n" +
					   "  rowlen+=1;" +
					   "\t\n" +
					   "\t//construct object\n" +
					   " var cartitemid='" + scriptName + "item_'+rowlen;" +
					   " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n" +
					   " cartitem +='<td>'+len+'</td>';//S/N\n" +
					   " cartitem +='<td class=\"link \" onclick=\"pU.ps." + scriptName + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>" + ApplicationHelper.translate(session,"Click to select an item") + "</span></td>';//Description\n" +
					   " cartitem +='<td class=\" \" ><input class=\"inlineeditor\" maxlength=\"50\" /></td>';//Notes\n" +
					   " cartitem +='<td class=\" \" ><input class=\"inlineeditor2\" value=\"\" errmsg=\"Enter the quantity\" onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n" +
					   " cartitem +='<td></td>';//UnitCostPrice\n" +
					   " cartitem +='<td></td>';//Total\n" +
					   " cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n" +
					   " cartitem +='<td class=\"hide\"></td>';//Service/StockID\n" +
					   " cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n" +
					   " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n" +
					   " cartitem +='<td class=\"hide\">0</td>';//empty record\n" +
					   " cartitem +='</tr>';\t\n" +
					   "\t//inject into table object\n" +
					   "\t$(\"#" + scriptName + "SalesItems\").append(cartitem);\n" +
					   "cartitem=null;  \n" +
					   " }\n" +
					   "\tpU.ps." + scriptName + ".sortcartitem();\n" +
					   "}\n" +
					   " pU.ps." + scriptName + ".deletecartitem=function(ind)\n" +
					   "{\n" +
					   "\t//delete item from table \n" +
					   "\t$(\"#" + scriptName + "item_\"+ind).remove();\n" +
					   "\t\n" +
					   "pU.ps." + scriptName + ".addcartrow();\n" +
					   "\treturn false;\n" +
					   "\t\n" +
					   "}\n" +
					   
					   
					   " pU.ps." + scriptName + ".resetform=function()\n" +
					   "{\n" +
					   "\t//alert('called');\n" +
					   "   $$('" + scriptName + "BatchRefNo').value='';\n" +
					   "   $$('" + scriptName + "ANotes').value='';\n" +
					   "\t$(\" .item\",$(\"#" + scriptName + "SalesItems\")).remove();\n" +
					   "pU.ps." + scriptName + ".addcartrow();" +
					   "}\n" +
					   " pU.ps." + scriptName + ".sortcartitem=function()\n" +
					   "{\n" +
					   "//get number of children in SaleItems\n" +
					   "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n" +
					   "\tvar len=obj.length;\n" +
					   "\tvar i=1;\n" +
					   "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" +
					   "\t{\n" +
					   "\t\t$(obj[i]).children()[0].innerHTML=(i);\n" +
					   "\t}\n" +
					   "pU.ps." + scriptName + ".activerow=$(obj[len-1]);" +
					   
					   "}\n" +
					   
					   "pU.ps." + scriptName + ".addcartrow();\n" +
					   "\t\t\t\t  </script> \n");
						
				// Adds the account pickers for the same type value used by the journal entries
				// posted on save.
				AccountingUtil.writeAccountPickers(b, session, db,scriptName, 18);
				
				ApplicationHelper.writeFooterScripts(b, session, scriptName);
			}
			break;
		}
		// Runs for every mode, including the save reply, with the builder filled by whichever
		// branch ran.
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session,"Register " + session.getItemTerm() + "s Usage"), b, rpMode);
	}

	@Override
	public String getServletInfo() {
		// Returns the same name used as the servlet's registered name and URL pattern.
		return "RawM_StockUsageReg";
	}

	// Encodes the five characters that can break HTML text or attributes in either quote style,
	// and returns an empty string for null. For example, "a<b & 'c'" becomes "a&lt;b &amp;
	// &#39;c&#39;".
	private static String escapeMarkup(String value) {
		if (value == null) {
			return "";
		}
		// Sized to the input length as a starting capacity; the builder grows when entities make
		// the output longer.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				// Every other character, including non-ASCII text, is copied unchanged.
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


}
