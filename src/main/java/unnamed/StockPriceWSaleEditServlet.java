/*
 * Shows one stock record with its wholesale price-switching rates and saves an edited rate list
 * back to the stocks table. In the default branch, the servlet looks up the stock row and prints
 * its details. For user level 1 it also prints an editable rate table and client-side script.
 * rpMode 1 to 3 add nothing of their own. The script keeps a hidden SDiscount field holding
 * ",qty:rate" pairs and posts it with rpMode 5, which reaches the save branch. That branch writes
 * the string to SDiscount for this stock or, with privilege 102 and save option 2, for every stock
 * of the product, then logs the action; every branch ends at the shared page renderer.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockPriceWSaleEdit", urlPatterns = { "/StockPriceWSaleEdit", "/StockPriceWSaleEdit.jsp" }) public class StockPriceWSaleEditServlet extends ApplicationServlet
{
    // Builds the whole page body in outputBuilder and hands it to ApplicationHelper.renderPage at
    // the end; each switch branch only appends to the builder or sets a session success or error
    // message.
    @Override public void renderPage( HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)
    {
		// Both access checks run before any request parameter is read; the second passes the
		// privilege code "113" together with true.
		ApplicationHelper.checkAccess( request, response, session, db);	
		ApplicationHelper.checkAccess( request,  session, db, "113", true); 
        //get the stock id
        String StockID = ApplicationHelper.getRequestParam( request, "ID");

        //fall back to SUID when no ID was passed
        if (ApplicationHelper.isBlank(StockID)) StockID =  ApplicationHelper.getParamFallback( request, "SUID");

        // scriptName prefixes every generated element id and the pU.ps namespace of the emitted
        // functions, and the script finds its table and hidden field through these prefixed ids,
        // so HTML and script must be built with the same value.
        String scriptName = ApplicationHelper.getScriptName( request);
        String box = "";
        StringBuilder outputBuilder = new StringBuilder();
		//get the required report layout
        int rpmode = ApplicationHelper.getIntParam( request, "rpMode");
		// rpMode picks the branch: 1 to 3 fall straight to the renderer, 4 and 5 save, and every
		// other value shows the record and editor.
		switch (rpmode)
        {
            case 1:
			case 2:
			case 3: 
				break;
			// Saving needs user level 1 and a set save2 parameter; otherwise the branch breaks
			// with no reply appended.
			case 4:
			case 5:
                //save the rates
				if (session.getUserLevel()!=1 || !ApplicationHelper.isSet(ApplicationHelper.getParam( request, "save2"))) break;
				
				try
                {
                    // PID comes from the hidden field written by the display branch and is used
                    // only by the whole-product update.
                    String itemID = ApplicationHelper.getRequestParam( request, "PID");
                    // The posted rate string goes through replaceChar once with ':' and once with
                    // ','; the result is stored in SDiscount after sqlText escaping.
                    String value = ApplicationHelper.replaceChar( ApplicationHelper.replaceChar( ApplicationHelper.getParamFallback( request, "SDiscount"),':'),',');
                    String sql;
                    // Option 2 with privilege 102 updates every stocks row sharing the PID.
                    // Without that privilege case 2 has no break of its own, so control falls into
                    // default and only the row with this stock ID changes, as for option 1 or any
                    // other value.
                    switch (ApplicationHelper.getSaveOption( request, "save2"))
                    {
                        case 2://save the same rate for all stock items of the product
                            if (session.hasPrivilege(102))
                            {
                                sql =
                                    "UPDATE `stocks` SET  `SDiscount` ='" + sqlText(value) + "'" +
                                    " WHERE `PID` ='" + sqlText(itemID) + "' ";
                                break;
                            }
                            default:
                            sql = "UPDATE `stocks` SET  `SDiscount` ='" + sqlText(value) + "'" +
                                    " WHERE `ID` ='" + sqlText(StockID) + "'  ";
                            break;
                    }
                    // Each path through the inner switch assigns sql exactly once before this
                    // call.
                    db.execute( sql);

                    // The activity text is joined from separately localized words plus the stock
                    // ID, e.g. "Edited whole sale price switching rate for stock with ID:15" when
                    // each word localizes to itself.
                    String action = ApplicationHelper.localize( session,"Edited") + " " + ApplicationHelper.localize( session, "whole sale") + " " + ApplicationHelper.localize( session, "price") + " " +
                            ApplicationHelper.localize( session, "switching") + " " + ApplicationHelper.localize( session, "rate") + " " + ApplicationHelper.localize( session, "for") + " " +
                            ApplicationHelper.localize( session, "stock") + " " + ApplicationHelper.localize( session, "with") + " ID:" + StockID;

                    ApplicationHelper.logActivity( request, session, db, action);

                    session.setSuccess( ApplicationHelper.localizeCaption( session, "Whole sale price switching rate saved"));
                }
                catch (SQLException ex)
                {
                    // Database errors go to closeOutput with the log writer and this servlet's
                    // info string; any other exception only becomes the session error, and the
                    // reply below is appended in every case.
                    ApplicationHelper.closeOutput( db.getLogWriter(), ex, session, getServletInfo());
                }
                catch (Exception ex)
                {
                    session.setError( ex.getMessage());
                }
				//write the reply
                ApplicationHelper.appendReply( outputBuilder, session, null);
                break;
        
			default: 

                // The form header is appended before the lookup, so it stays in the output even
                // when the record is missing; its hidden rpMode 5 sends the submitted form to the
                // save branch.
                ApplicationHelper.writeFormHeader( outputBuilder, session, scriptName, new String[]{"rpMode" , "5" , "action", "StockPriceWSaleEdit.jsp" });

                // Filters for SqlBuilder.stockRecordQuery: the stock ID when one was given, and
                // the user's location unless they hold privilege 102, so such a user gets "not
                // found" for a stock held at another location.
                Map paramsList = new HashMap();
                //StockID
                if (ApplicationHelper.isNotBlank( StockID)) paramsList.put("StockID", StockID);
                //LocationID 
                if (!session.hasPrivilege( 102))
                {
                    paramsList.put("LocationID", "" + session.getLocationId());
                }
                //prepare the mysql query string
                QueryResult rs = db.query( "SELECT " + SqlBuilder.stockRecordQuery( paramsList));
                // No matching row: set the error, release the result and skip the rest of the
                // page.
                if (!rs.next())
                {
                    session.setError( "The Specified Stock Record Not Found");
                    rs.release();
                    break;
                }


                //display the stock details
                ApplicationHelper.appendLine( outputBuilder, "       <table  class=\"table table-condensed table-striped\"   >");
                // The detail rows use the session's own supplier, product, warehouse and office
                // labels, passed through localizeCaption like the fixed captions.
                ApplicationHelper.appendLine( outputBuilder, "<tr><td>" + ApplicationHelper.localizeCaption( session,"Stock") + "-ID:</td><td>" + rs.getString("ID") + "</td></tr>");
                ApplicationHelper.appendLine( outputBuilder, "<tr><td>" + ApplicationHelper.localizeCaption( session,session.getSupplierLabel()) + ":</td><td>" + ApplicationHelper.escapeHtml(rs.getString("Supplier")) + "</td></tr>");
                ApplicationHelper.appendLine( outputBuilder, "<tr><td>" + ApplicationHelper.localizeCaption( session,session.getProductLabel()) + "-ID:</td><td>" + rs.getString("PID") + "</td></tr>");
                ApplicationHelper.appendLine( outputBuilder, "<tr><td>" + ApplicationHelper.localizeCaption( session,session.getProductLabel()) + ":</td><td>" + ApplicationHelper.escapeHtml(rs.getString("Product")) + "</td></tr>");

                //UnitsInStock
                ApplicationHelper.appendLine( outputBuilder, "<tr><td>" + ApplicationHelper.localizeCaption( session,"Units in stock") + ":</td><td>" + ApplicationHelper.formatStockUnits(  rs.getDoubleValue("UnitsInStock"), rs.getString("Measure")) + "</td></tr>");
                //UnitCostPrice
                 ApplicationHelper.appendLine( outputBuilder, "<tr><td>" + ApplicationHelper.localizeCaption( session,"Unit cost price") + ":</td><td>" + session.formatCurrency(rs.getInt("Currency")) + " " + ApplicationHelper.formatDecimal( rs.getDoubleValue("UnitCostPrice"),2) + "</td></tr>");
                //SellingPrice
                 ApplicationHelper.appendLine( outputBuilder, "<tr><td>" + ApplicationHelper.localizeCaption( session,"Selling price") + ":</td><td>" + session.formatCurrency(rs.getInt("Currency")) + " " + ApplicationHelper.formatDecimal( rs.getDoubleValue("SellingPrice"),2) + "</td></tr>");
                //WareHouse
                 ApplicationHelper.appendLine( outputBuilder, "<tr><td>" + ApplicationHelper.localizeCaption( session,session.getWarehouseLabel()) + ":</td><td>" + ApplicationHelper.escapeHtml(rs.getString("WareHouse")) + "</td></tr>");

                //OfficeLocation
                 ApplicationHelper.appendLine( outputBuilder, "<tr><td>" + ApplicationHelper.localizeCaption( session,session.getOfficeLabel()) + ":</td><td>" + ApplicationHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td></tr>");
                 ApplicationHelper.appendLine( outputBuilder, "</table>");
                 
                 // Only level-1 users get the rate editor. The emitted script takes DefaultPrice
                 // from SellingPrice. Editing a reduction recomputes the price cell. Editing a
                 // price recomputes a percentage: price 150 on DefaultPrice 200 gives
                 // (200-150)/200*100 = 25%, and a price above DefaultPrice is capped to it. Both
                 // return early when DefaultPrice is 0 or below. Each change calls calcTotal_Vat,
                 // which rebuilds the hidden field from rows with a nonzero quantity. It then
                 // appends an empty row when the last row's quantity is not 0; the call at the end
                 // of the script does this on load.
                 if( session.getUserLevel()==1)//allow editing only for user level 1
                 {
                    // SDiscount holds "minimumQty:reduction" pairs separated by commas; a
                    // reduction containing % is a percentage of the selling price, otherwise an
                    // amount.
                    String SDiscount=rs.getString("SDiscount");
                    ApplicationHelper.appendLine( outputBuilder, "<hr class=\"clear\" width=\"100%\" /><h3 class=\"underline\">" +ApplicationHelper.localizeCaption( session,"Add/Remove  Whole Sale Price Switching Rates")+"</h3><p class='notice center'>"+ApplicationHelper.localizeCaption( session,"Please ensure that the minimum quantities are entered in ascending order")+"</p>  " +
                    "<div  class=\"scrolldiv table-responsive\" >" +
                    "       <table  class=\"table table-condensed table-striped\"  id=\"" + scriptName + "SalesItems\"  >" +
                    "       \t<tbody>" +
                    //table header
					"<tr>" +
					"<th>"+ApplicationHelper.localizeCaption( session,"S/N")+"</th>" +
					"<th>"+ApplicationHelper.localizeCaption( session,"Minimum Quantity")+"</th>  " +
					"<th>"+ApplicationHelper.localizeCaption( session,"Reduction( Amount or % )")+"</th>" +
                    "<th>"+ApplicationHelper.localizeCaption( session,"Selling Price")+"</th>" +
					"<th></th>" +
					"</tr>");
                    //display the saved rates
                    if( ApplicationHelper.isNotBlank( SDiscount))
                    {
                        // When the string starts with a comma, as calcTotal_Vat builds it, the
                        // first element is empty. Example: ",10:5%,50:3" splits into "", "10:5%"
                        // and "50:3".
                        String Amounts[]=SDiscount.split(",");
                        int len=ApplicationHelper.countElements( Amounts);
                        int j=0;                        
                        //display table of item
                        for(int i=0;i<len;i++)
                        {   
                            // j counts every element, skipped ones included, and serves as both
                            // the row id suffix and the deletecartitem argument; in the example
                            // above the shown rows are item_2 and item_3.
                            ++j;//row number
                            //skip entries without a rate
                            String deci[]=Amounts[i].split(":");
                            // An element without ':' has no reduction and is not shown, so the
                            // next save drops it, because calcTotal_Vat rebuilds the string from
                            // visible rows only. Each shown row prices the item as selling price
                            // minus reduction: with SellingPrice 200, "5%" gives 200 - 200*5/100 =
                            // 190 and "15" gives 185, if parseRate reads the number from the text.
                            if(deci.length ==1) continue;
                           
                            //write the item in a row
                            ApplicationHelper.appendLine( outputBuilder, "<tr class=\"item\" id=\"" +scriptName+"item_" + j + "\">" +
                            "<td>" + j + "</td>" +
                            "<td><input class=\"inlineeditor2 \" value=\"" +ApplicationHelper.escapeAttribute( deci[0]) + "\" onchange=\"pU.ps."+ scriptName +".calcTotal_Vat(true)\" errmsg=\"Enter the Minimum Qty\" /></td>" +
                            "<td><span>" + ApplicationHelper.formatDouble( rs.getDoubleValue("SellingPrice") ) + " - </span><input class=\"inlineeditor2 \" value=\"" +ApplicationHelper.escapeAttribute( deci[1])+ "\" onchange=\"pU.ps."+scriptName+".editQtyPrice(this)\" errmsg=\"Enter the Reduction Rate\" /></td>" +
                            "<td><input class=\"inlineeditor2  \" value=\"" +ApplicationHelper.formatDecimal( rs.getDoubleValue("SellingPrice") - (deci[1].contains("%")? rs.getDoubleValue("SellingPrice")*ApplicationHelper.parseRate(deci[1])/100:ApplicationHelper.parseRate(deci[1]))  ,session.decimalPlaces)   +"\" onchange=\"pU.ps."+scriptName+".editQtyPrice2(this)\" /></td>" +
                            "<td><a title=\"Click to remove this item\" onclick=\"pU.ps." + scriptName + ".deletecartitem(" + j + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>" +
                            "<td class=\"hide\">" + j + "</td>" +
                            "</tr>");                                
                            
                        }
                    }

                    // The hidden fields that follow carry ID, PID, the rate string and the save
                    // option to the save branch. save2 starts at 1 and each submit button sets it
                    // to 2 or 1 before submitting. The whole-product button is offered only with
                    // privilege 102, which the save branch checks again.
                    ApplicationHelper.appendLine( outputBuilder, "</tbody></table></div>");
                    //the hidden field which contains the rates string, will be used when submitted
                    ApplicationHelper.appendLine( outputBuilder, "<input type=\"hidden\" name=\"ID\" value=\"" + ApplicationHelper.escapeAttribute( StockID) + "\" />" +
                                                    "<input type=\"hidden\" name=\"PID\" value=\"" + rs.getString("PID") + "\" />" +
                                                    "<input id=\"" + scriptName + "SDiscount\" name=\"SDiscount\" type=\"hidden\" value=\"" + ApplicationHelper.escapeAttribute( SDiscount) + "\" />" +
                                                    "<input name=\"save2\" id=\"" + scriptName + "saveoption\" type=\"hidden\" value=\"1\" />");


                    //display save button
                    ApplicationHelper.writeSaveButtons( outputBuilder, session, scriptName, (session.hasPrivilege(102)? ("<input form=\""+scriptName+"regeditform\" class=\"btn btn-default\" onclick=\"$$('"+scriptName+"saveoption').value='2'\"  type=\"submit\" value=\"" + ApplicationHelper.localizeCaption( session,"Save  rates for ALL Stock-Items of this product") + "\" />"): "") + 
                                                    "<input form=\"" + scriptName + "regeditform\" class=\"btn btn-primary pull-right\" onclick=\"$$('" + scriptName + "saveoption').value='1'\"  type=\"submit\" value=\"" + ApplicationHelper.localizeCaption( session,"Save  rates for only this Stock-Item") + "\" />"
                                            );
                    //write the various functions for editing the rates
                    ApplicationHelper.appendLine( outputBuilder, "<script type=\"text/javascript\"> pU.ps." + scriptName + ".DefaultPrice=" + rs.getString("SellingPrice") + ";\n" +

                    //editing for new rate
                    " pU.ps." + scriptName + ".editQtyPrice=function(ele)\n" +
                            "{\n" +
                            "if(pU.ps." + scriptName + ".DefaultPrice<=0) return;\n" +
                            " var actrowc=$(ele).parent().parent().children('td');\n" +
                            " var tqty1=1*filter($(actrowc[1]).children().eq(0).val());\n" +
                            " var rate=$(actrowc[2]).children().eq(1).val();\n" +
                            " var newprice= pU.ps." + scriptName + ".DefaultPrice -   (rate.indexOf('%')>-1?(filter(rate)/100)*pU.ps." + scriptName + ".DefaultPrice :filter(rate))  ;\n" +
                            " newprice=todecimal(newprice, "+session.decimalPlaces+");\n" +
                            "  $(actrowc[3]).children().eq(0).val(newprice);\n" +
                            //recalculate inputed field
                            "\tpU.ps." + scriptName + ".calcTotal_Vat(true);\n" +
                            "}\n" +

                    //editing for new price
                    " pU.ps." + scriptName + ".editQtyPrice2=function(ele)\n" +
                            "{\n" +
                            "if(pU.ps." + scriptName + ".DefaultPrice<=0) return;\n" +
                            " var actrowc=$(ele).parent().parent().children('td');\n" +
                            " var tqty1=1*filter($(actrowc[1]).children().eq(0).val());\n" +
                             " if(tqty1==0) return;" +
                            
                            " var tprice=filter($(actrowc[3]).children().eq(0).val());\n" +
                             " if(tprice>pU.ps." + scriptName + ".DefaultPrice) tprice=pU.ps." + scriptName + ".DefaultPrice;\n" +
                            " var newrate= ((pU.ps." + scriptName + ".DefaultPrice-tprice)/pU.ps." + scriptName + ".DefaultPrice)*100;\n" +
                            " newrate=todecimal(newrate, 2);\n" +
                            "  $(actrowc[2]).children().eq(1).val(newrate+'%');\n" +
                            //recalculate inputed field
                            "\tpU.ps." + scriptName + ".calcTotal_Vat(true);\n" +
                            "}\n" +

                            //add-cart items to the table
                            " pU.ps." + scriptName + ".addcartrow=function(fromblur)\n" +
                            "{\n" +
                            "\tvar len= $(\"#" + scriptName + "SalesItems\").find(\"tr\").length;\n" +
                            "var textval='1';\n" +
                                        "if(len>1) try{textval= 1*$(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(1).children().eq(0).val();}catch(exception){}\n" +
                            "if( textval!=0){" +
                            "\t\n" +
                                        " var rowlen=0;" +
                                        " try{rowlen=1*$(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n" +
                            "  rowlen+=1;" +
                            "\t\n" +
                            "\t//construct object\n" +
                            " var cartitemid='" + scriptName + "item_'+rowlen;" +
                            " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n" +
                            " cartitem +='<td>'+len+'</td>';//S/N\n" +
                            " cartitem +='<td><input class=\"inlineeditor2 \" value=\"\" onchange=\"pU.ps." + scriptName + ".calcTotal_Vat(true)\"  /></td>';//Minimum Qty\n" +
                            //we minus the 'Selling Price' 
                            " cartitem +='<td class=\" \" ><span>'+pU.ps." + scriptName + ".DefaultPrice+' - </span><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\" errmsg=\"Enter the reduction rate\"/></td>';//Rate\n" +
                            " cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU.ps." + scriptName + ".editQtyPrice2(this)\" errmsg=\"Enter the New Price\"/></td>';//New Price\n" +
                            " cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n" +
                            " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n" +
                            " cartitem +='</tr>';\t\n" +
                            "\t//inject into table object\n" +
                            "\t$(\"#" + scriptName + "SalesItems\").append(cartitem);\n" +
                            "cartitem=null;  \n" +
                            " }\n" +
                            "\tpU.ps." + scriptName + ".sortcartitem();\n" +
                            "}\n" +

                            //collect the rates into the hidden field
                            " pU.ps." + scriptName + ".calcTotal_Vat=function(fromblur)\n" +
                            "{\n" +
                            "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n" +
                            "\tvar len=obj.length;\n" +
                            "\tvar i=1;" +

                            "     var Amount='';\n" +
                            "\tobj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n" +
                            "\tlen=obj.length;\n" +
                            "\ti=1;" +
                            "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" +
                            "\t{\n" +
                            " var chil=$(obj[i]).children();\n" +
                            "   var valo=$(chil[1]).children().eq(0).val();\n" +
                            "   var valo2=$(chil[2]).children().eq(1).val();\n" +
                            "     valo=filter(valo);\n " +
                            "     valo2=filter3(valo2);\n " +
                            "\t\tif(valo!=0) Amount+=','+valo+':'+valo2;\n" +
                            "\t}\n" +
                                                        "$$('" + scriptName + "SDiscount').value=Amount;" +
                            //add a new empty row when needed
                            "pU.ps." + scriptName + ".addcartrow(fromblur);\n" +
                            "}\n" +

                            //remove an item from the table
                            " pU.ps." + scriptName + ".deletecartitem=function(ind)\n" +
                            "{\n" +
                            "\t//delete item from table \n" +
                            "\t$(\"#" + scriptName + "item_\"+ind).remove();\n" +
                            "\t\n" +
                            "\tpU.ps." + scriptName + ".calcTotal_Vat();\n" +
                            "\treturn false;\n" +
                            "\t\n" +
                            "}\n" +

                            //renumber the table rows
                            " pU.ps." + scriptName + ".sortcartitem=function()\n" +
                            "{\n" +
                            "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n" +
                            "\tvar len=obj.length;\n" +
                            "\tvar i=1;\n" +
                            "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" +
                            "\t{\n" +
                            "\t\t$(obj[i]).children()[0].innerHTML=(i);\n" +
                            "\t}\n" +
                            "}\n" +
                            "pU.ps." + scriptName + ".calcTotal_Vat();\n" +

                            "\t\t\t\t  </script> \n");
                 }//end of user level check
			    
                ApplicationHelper.appendLine( outputBuilder, "</div>");
                // The result set is released only here, after the editor has read SellingPrice,
                // PID and SDiscount from it.
                rs.release();

				break;
				
                }
        // Every branch ends here, including the early break for a missing record; the builder, the
        // page title and rpmode go to the shared renderer.
        ApplicationHelper.renderPage( request, response, db, session, ApplicationHelper.localizeCaption( session,"Stock Specific Whole-Sale Price Rates"), outputBuilder ,rpmode );

    }
    // This string is passed to closeOutput when a save fails with an SQLException.
    @Override public String getServletInfo()
    {
        return "Prod_View";
    }
    // Prepares text for a single-quoted SQL literal by doubling backslashes and then single
    // quotes, e.g. a'b\ becomes a''b\\; null is returned as null.
    private static String sqlText(String value)
    {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
