/*
 * Lets an administrator edit a service's list of named selling-price variations, kept in the
 * PriceVariations column as comma-separated name:rate pairs. Each rate is a fixed amount, or a
 * percentage of the base price when it holds '%'. In the default mode the page loads the service
 * row; when the AllowSellingPriceVariation setting is 1, it renders one editable table row per
 * stored pair plus an inline script. That script keeps the hidden PriceVariations field in step
 * with the table as rows are edited, added or removed. The form posts back with rpMode 5, so the
 * save branch writes that field to the row and logs the change.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="Admin_ServPriceVariationEdit",urlPatterns={"/Admin_ServPriceVariationEdit","/Admin_ServPriceVariationEdit.jsp"})
public class AdminServPriceVariationEdit extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, db);
        ApplicationHelper.checkAccess(request, userSession, db, "1", true);
        String ID = ApplicationHelper.getParam(request, "ID");
// A blank ID falls back to the SUID parameter.
ID=(ApplicationHelper.isBlank(ID))?ApplicationHelper.getFallbackParam(request, "SUID"):ID;
        String ScriptName = ApplicationHelper.getScriptName(request);
        String hidstr = "";
        StringBuilder msgbox = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        // Modes 1 to 3 render an empty body, mode 4 falls through into the save mode 5, and any
        // other value shows the editor.
        switch (rpMode) {
            case 1:
               
            case 2:
                
            case 3: 
                 
                break;
            case 4:
                
            case 5: 
                
		 
                // The same setting that shows the variation table also gates saving, and save2
                // must be non-empty; otherwise this mode adds nothing to msgbox.
                if (userSession.getIntSetting("AllowSellingPriceVariation") == 1 && ApplicationHelper.hasValue(ApplicationHelper.getFormValue(request, "save2"))) {
												   
                     
                    try {
                        String Value = ApplicationHelper.getFallbackParam(request, "PriceVariations");
                        // The posted list is passed through replaceChar with ':' and then with
                        // ','.
                        Value=ApplicationHelper.replaceChar( ApplicationHelper.replaceChar(Value,':'),',');
                        // The whole list is written as one escaped string to the row chosen by the
                        // escaped ID.
                        db.executeUpdate("UPDATE `services` SET  `PriceVariations` ='" + escapeSql(Value) + "'" + " WHERE `ID` ='" + escapeSql(ID) + "'  ");
                        ApplicationHelper.logActivity(request, userSession, db, ApplicationHelper.translateWord(userSession, "Edited") + " " + ApplicationHelper.translateWord(userSession, "selling") + " " + ApplicationHelper.translateWord(userSession, "price") + " " + ApplicationHelper.translateWord(userSession, "variations") + " " + ApplicationHelper.translateWord(userSession, "for") + " " + userSession.getServiceLabel() + " " + ApplicationHelper.translateWord(userSession, "with") + " ID:" + ID);
                        userSession.setMessage(ApplicationHelper.translate(userSession, "selling price variations rate saved"));
                        
                    } catch (SQLException ex) {
                        // Database failures go to the shared error handler; other exceptions only
                        // set the session error text.
                        ApplicationHelper.handleError(db.getWriter(), ex, userSession, getServletInfo());  
                    } catch (Exception ex) {
                        userSession.setError(ex.getMessage());
                    }
                    // Shows whichever message or error the try block left on the session.
                    ApplicationHelper.appendAlerts(msgbox, userSession, null);

                }
                break;
            default:

                // The hidden rpMode of 5 sends the submitted form to the save branch.
                ApplicationHelper.appendHiddenFields(msgbox, userSession, ScriptName, new String[]{"rpMode", "5", "action", "Admin_ServPriceVariationEdit.jsp"});

                String SQLQry = "select * from `services` where `ID`='" + escapeSql(ID) + "'";

                QueryResult rs = db.executeQuery(SQLQry);

                // A missing row ends the mode with only the not-found alert.
                if (!rs.next()) {
                    userSession.setError(ApplicationHelper.translate(userSession, "Record") + "  " + ApplicationHelper.translate(userSession, "not found"));
                    ApplicationHelper.appendAlerts(msgbox, userSession, null);
                    break;
                }
                ApplicationHelper.appendHtml(msgbox, "       <table  class=\"table table-condensed table-striped\"   >");
                ApplicationHelper.appendHtml(msgbox, "<tr><td>ID:</td><td>" + rs.getString("ID") + "</td></tr>");                                                                          
                ApplicationHelper.appendHtml(msgbox, "<tr><td>" + ApplicationHelper.translate(userSession, "Name") + ":</td><td>" + escapeHtml(rs.getString("Name")) + "</td></tr>");
                ApplicationHelper.appendHtml(msgbox, "<tr><td>" + ApplicationHelper.translate(userSession, "Price") + ":</td><td>" + userSession.getCurrencySymbol() + " " + ApplicationHelper.formatNumber( rs.getDouble("Price"),2)+ "</td></tr>");
                
                ApplicationHelper.appendHtml(msgbox, "</table>");
				
			// When this setting is not 1, the variation table, hidden fields, save button and
			// script are all left out, and the page shows only the read-only summary.
			if (userSession.getIntSetting("AllowSellingPriceVariation") == 1)
			{
					// The stored list seeds both the table rows and the hidden field that is
					// posted back.
					String PriceVariations = rs.getString("PriceVariations");

					// Header columns are serial number, name, rate, resulting price and delete;
					// each row also carries a hidden sixth cell with its counter.
					ApplicationHelper.appendHtml(msgbox, "<hr class=\"clear\" width=\"100%\" /><h3 class=\"underline\">" + ApplicationHelper.translate(userSession, "Add/Remove  Price Variation") + "</h3><div  class=\"scrolldiv table-responsive\" >"
							+ "       <table  class=\"table table-condensed table-striped\"  id=\"" + ScriptName + "SalesItems\"  >"
							+ "       \t<tbody>"
							+ "<tr>"
							+ "<th>" + ApplicationHelper.translate(userSession, "S/N") + "</th>"
							+ "<th>" + ApplicationHelper.translate(userSession, "Name") + "</th>  "
							+ "<th>" + ApplicationHelper.translate(userSession, "Reduction( + - % )") + "</th>"
							+ "<th>" + ApplicationHelper.translate(userSession, "Price") + "</th>"
							+ "<th></th>"
							+ "</tr>"
							
						);

					// An empty or missing list produces only the header, and the script then
					// appends one blank row.
					if (ApplicationHelper.hasText(PriceVariations)) {
						// For example, ",Large:10%,Small:-5" splits into "", "Large:10%" and
						// "Small:-5".
						String[] PriceVariationArr = PriceVariations.split(",");
						int PriceVariationArrLen = ApplicationHelper.countItems(PriceVariationArr);
						int SN = 0;
						for (int i = 0; i < PriceVariationArrLen; i++) {
							// SN rises before the skip check, so with a leading comma the first
							// shown row gets 2; SN feeds the row id, the delete call and the
							// hidden counter, while the script's sortcartitem resets the visible
							// numbers.
							SN++;
						String[] PriceVariationArrItem = PriceVariationArr[i].split(":");
						int PriceVariationArrItemLen = PriceVariationArrItem.length;
						// Entries without a colon, including the empty one produced by a leading
						// comma, make no row; entries with extra colons use only their first two
						// parts.
						if (PriceVariationArrItemLen == 1) {
							continue;
						}
						  
						// The price cell is the base Price plus either Price times the parsed rate
						// over 100, when the rate contains '%', or the parsed rate itself. With
						// Price 200 and a parsed rate of 10, "10%" gives 220 and "10" gives 210,
						// formatted to the session's decimal places.
						ApplicationHelper.appendHtml(msgbox, 
								"<tr class=\"item\" id=\"" + ScriptName + "item_" + SN + "\">"
								+ "<td>" + SN + "</td>"//S/N
								+ "<td><input class=\"inlineeditor2 \" value=\"" + escapeHtml(PriceVariationArrItem[0]) + "\" maxlength=\"10\" onchange=\"pU.ps." + ScriptName + ".calcTotal_Vat(true)\"  /></td>"//Name
								+ "<td><span>" + ApplicationHelper.formatPrice(rs.getDouble("Price")) + "</span><input class=\"inlineeditor2 \" value=\"" + escapeHtml(PriceVariationArrItem[1]) + "\" onchange=\"pU.ps." + ScriptName + ".editQtyPrice(this)\"  /></td>"//Rate
								+ "<td><input class=\"inlineeditor2  \" value=\"" + ApplicationHelper.formatNumber(rs.getDouble("Price") + ((PriceVariationArrItem[1].contains("%")) ? (((rs.getDouble("Price") * ApplicationHelper.parseAmount(PriceVariationArrItem[1])) / 100)) : (ApplicationHelper.parseAmount(PriceVariationArrItem[1]))), userSession.decimalPlaces) + "\" onchange=\"pU.ps." + ScriptName + ".editQtyPrice2(this)\" /></td>"//New Price
								+ "<td><a title=\"Click to remove this item\" onclick=\"pU.ps." + ScriptName + ".deletecartitem(" + SN + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
								+ "<td class=\"hide\">" + SN + "</td>"//i for porper row numbering
								+ "</tr>"
								
							);
					}

				}

				// Closes the variation table and its scrolling container.
				ApplicationHelper.appendHtml(msgbox, "</tbody></table></div>");
				// The hidden PriceVariations field starts with the stored list. The script's
				// calcTotal_Vat then overwrites it with ',' + name + ':' + rate for each named
				// row, so the posted value begins with a comma, and that empty first entry is
				// skipped when the page is shown again.
				ApplicationHelper.appendHtml(msgbox, "<input type=\"hidden\" name=\"ID\" value=\"" + escapeHtml(ID) + "\" />" + "<input type=\"hidden\" name=\"PID\" value=\"" + escapeHtml(rs.getString("PID")) + "\" />"
                        + "<input id=\"" + ScriptName + "PriceVariations\" name=\"PriceVariations\" type=\"hidden\" value=\"" + escapeHtml(PriceVariations) + "\" />"
                        + "<input name=\"save2\" id=\"" + ScriptName + "saveoption\" type=\"hidden\" value=\"1\" />");
                
				// The button's click sets saveoption back to 1 before submitting, so the save
				// condition holds.
				ApplicationHelper.appendSubmitButton(msgbox, userSession, ScriptName, "<input form=\"" + ScriptName + "regeditform\" class=\"btn btn-primary pull-right\" onclick=\"$$('" + ScriptName + "saveoption').value='1'\"  type=\"submit\" value=\"" + ApplicationHelper.translate(userSession, "Save  price-variations") + "\" />");
               
				// The script stores the base price in DefaultPrice. editQtyPrice turns a row's
				// rate into a price: base 200 with 10% gives 220. editQtyPrice2 turns an entered
				// price back into a percentage rate: 230 gives 15%. Both stop when the base is not
				// above zero, which keeps editQtyPrice2 from dividing by zero. calcTotal_Vat
				// rebuilds the hidden field and calls addcartrow, which appends a blank row unless
				// the last row's name converts to zero, as an empty name does. The closing call
				// runs this once on load.
				ApplicationHelper.appendHtml(msgbox, "<script type=\"text/javascript\"> pU.ps." + ScriptName + ".DefaultPrice=" + rs.getString("Price") + ";\n"
						+ " pU.ps." + ScriptName + ".editQtyPrice=function(ele)\n"
						+ "{\n"
						+ "if(pU.ps." + ScriptName + ".DefaultPrice<=0) return;\n"
						+ " var actrowc=$(ele).parent().parent().children('td');\n"
						+ " var name=$(actrowc[1]).children().eq(0).val().ATOZatoz_0to9();\n"
						+ " if(name=='') return;"
						+ " var rate=$(actrowc[2]).children().eq(1).val();\n"
						+ " var newprice= pU.ps." + ScriptName + ".DefaultPrice +   (rate.indexOf('%')>-1?(filter2(rate)/100)*pU.ps." + ScriptName + ".DefaultPrice :filter2(rate))  ;\n"
						+ " newprice=todecimal(newprice, " + userSession.decimalPlaces + ");\n"
						+ "  $(actrowc[3]).children().eq(0).val(newprice);\n"
						+ "\tpU.ps." + ScriptName + ".calcTotal_Vat(true);\n"
						+ "}\n"
						
						+ " pU.ps." + ScriptName + ".editQtyPrice2=function(ele)\n"
						+ "{\n"
						+ "if(pU.ps." + ScriptName + ".DefaultPrice<=0) return;\n"
						+ " var actrowc=$(ele).parent().parent().children('td');\n"
						+ " var name=$(actrowc[1]).children().eq(0).val().ATOZatoz_0to9();\n"
						+ " if(name=='') return;"
						+ " var tprice=filter($(actrowc[3]).children().eq(0).val());\n"
						+ " var newrate= ((tprice-pU.ps." + ScriptName + ".DefaultPrice)/pU.ps." + ScriptName + ".DefaultPrice)*100;\n"
						+ " newrate=todecimal(newrate, 2);\n"
						+ "  $(actrowc[2]).children().eq(1).val(newrate+'%');\n"
						+ "\tpU.ps." + ScriptName + ".calcTotal_Vat(true);\n"
						+ "}\n"
						
						+ " pU.ps." + ScriptName + ".addcartrow=function(fromblur)\n"
						+ "{\n"
						+ "\tvar len= $(\"#" + ScriptName + "SalesItems\").find(\"tr\").length;\n"
						+ "var textval='1';\n"
						+ "if(len>1) try{textval= 1*$(\"#" + ScriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(1).children().eq(0).val();}catch(exception){}\n"// fetch size entered
						+ "if( textval!=0){"
						+ "\t\n"
						+ " var rowlen=0;"// fecth latest row increamenter
						+ " try{rowlen=1*$(\"#" + ScriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
						+ "  rowlen+=1;"
						+ "\t\n"
						+ "\t//construct object\n"
						+ " var cartitemid='" + ScriptName + "item_'+rowlen;"
						+ " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
						+ " cartitem +='<td>'+len+'</td>';//S/N\n"
						+ " cartitem +='<td><input class=\"inlineeditor2 \" value=\"\" maxlength=\"10\" onchange=\"pU.ps." + ScriptName + ".calcTotal_Vat(true)\"  /></td>';//Name\n"
						+ " cartitem +='<td class=\" \" ><span>'+pU.ps." + ScriptName + ".DefaultPrice+'</span><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU.ps." + ScriptName + ".editQtyPrice(this)\" /></td>';//Rate\n"
						+ " cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU.ps." + ScriptName + ".editQtyPrice2(this)\" /></td>';//New Price\n"
						+ " cartitem +='<td><a  onclick=\"pU.ps." + ScriptName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
						+ " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
						+ " cartitem +='</tr>';\t\n"
						+ "\t//inject into table object\n"
						+ "\t$(\"#" + ScriptName + "SalesItems\").append(cartitem);\n"
						+ "cartitem=null;  \n"
						+ " }\n"
						+ "\tpU.ps." + ScriptName + ".sortcartitem();\n"
						+ "}\n"
						+ " pU.ps." + ScriptName + ".calcTotal_Vat=function(fromblur)\n"
						+ "{\n"
						+ "\tvar obj= $(\"#" + ScriptName + "SalesItems\").find(\"tr\")\n"//length of row
						+ "\tvar len=obj.length;\n"
						+ "\tvar i=1;"
						+ "     var Amount='';\n"
						+ "\tobj= $(\"#" + ScriptName + "SalesItems\").find(\"tr\")\n"//length of row
						+ "\tlen=obj.length;\n"
						+ "\ti=1;"
						+ "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
						+ "\t{\n"
						+ " var chil=$(obj[i]).children();\n"
						+ "   var valo=$(chil[1]).children().eq(0).val().ATOZatoz_0to9();\n"
						+ "   var valo2=$(chil[2]).children().eq(1).val();\n"
						+ "     valo2=filter3(valo2);\n "
						+ "\t\tif(valo!='') Amount+=','+valo+':'+valo2;\n"
						+ "\t}\n"
						+ "$$('" + ScriptName + "PriceVariations').value=Amount;"
						+ "pU.ps." + ScriptName + ".addcartrow(fromblur);\n"
						+ "}\n"
						
						+ " pU.ps." + ScriptName + ".deletecartitem=function(ind)\n"
						+ "{\n"
						+ "\t//delete item from table \n"
						+ "\t$(\"#" + ScriptName + "item_\"+ind).remove();\n"
						+ "\t\n"
						+ "\tpU.ps." + ScriptName + ".calcTotal_Vat();\n"
						+ "\treturn false;\n"
						+ "\t\n"
						+ "}\n"
						
						+ " pU.ps." + ScriptName + ".sortcartitem=function()\n"
						+ "{\n"
						+ "\tvar obj= $(\"#" + ScriptName + "SalesItems\").find(\"tr\")\n"//length of row
						+ "\tvar len=obj.length;\n"
						+ "\tvar i=1;\n"
						+ "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
						+ "\t{\n"
						+ "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"//count number
						+ "\t}\n"
						+ "}\n"
						+ "pU.ps." + ScriptName + ".calcTotal_Vat();\n"
						+ "\t\t\t\t  </script> \n"
					);
				}
                // Appended whether or not the variation block was rendered.
                ApplicationHelper.appendHtml(msgbox, "</div>");
                rs.close();
                break;
        }
        // Rendered on every path with whatever msgbox collected.
        ApplicationHelper.renderPage(request, response, db, userSession, userSession.getServiceLabel() + ApplicationHelper.translate(userSession, " Specific  Price Variations"), msgbox, rpMode);
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String escapeSql(String value) {
        // Doubling each backslash and single quote keeps the value inside its quoted literal: a\'b
        // becomes a\\''b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // Encodes a text value for use inside HTML content or a quoted attribute
    private static String escapeHtml(String value) {
        // Null is returned as null; otherwise & goes first so that later entities stay intact, and
        // 'x' becomes &#39;x&#39;.
        return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String getServletInfo() {
        // This string is passed to the error handler when a save fails with a database error.
        return "Prod_View";
    }

}
