/*
 * Shows one stock record and lets the user edit its price variations, stored in the
 * stocks.PriceVariations column as comma-separated Name:Rate pairs. renderPage branches on rpMode.
 * Modes 4 and 5 save the posted list. Modes 1 to 3 output nothing. Any other value builds the edit
 * form, whose embedded script rebuilds the hidden PriceVariations field after every edit. The
 * save2 value chooses between updating this row only and updating every row with the same PID.
 * Users without permission 102 are limited to stock at their own location, both when viewing and
 * when saving.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet allows the user to edit the price variations of a single stock item
 */
@WebServlet(name = "StockPriceVariationEdit",
            urlPatterns =
{   "/StockPriceVariationEdit",               
    "/StockPriceVariationEdit.jsp"
})
public class StockPriceVariationEdit extends ApplicationServlet
{
 
  // Runs the access check and the permission check with code "113" before reading any other
  // request parameter. All markup is gathered in one buffer, and a single outputPage call at the
  // end writes it.
  @Override
  public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection conn, final UserSession session)
  {
    //begin: Fetch all parameters for doing all processing or fetching necessary data
    ApplicationHelper.checkAccess(request, response, session, conn);
    ApplicationHelper.checkPermission(request, session, conn, "113", true);
    //end: get prerequisite parameters for further processing
   
    //ID of this current stock-Item
    String id = ApplicationHelper.getParam(request, "ID");

    // A blank ID falls back to the SUID parameter, so the page can be opened with either key.
    if (ApplicationHelper.isBlank(id))
    {
      id = ApplicationHelper.getParameter(request, "SUID");//stock-unitcode  i.e  SUID
    }

    // ScriptKey prefixes every element id and every script function name written below, so the
    // script and the markup must use the same value.
    final String ScriptKey = ApplicationHelper.getScriptName(request);


    // Collects the page body; in the save modes it holds only the reply that appendReply adds.
    final StringBuilder tmpstr = new StringBuilder();

    // The form posts rpMode 5, so submitting it lands in the save branch, while any value outside
    // 1 to 5 falls to default and renders the form.
    final int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
    switch (rpMode)
    {
      // These modes leave tmpstr empty, so outputPage receives no body content.
      case 1:
      case 2:
      case 3:
        //nothing to render for these modes
        break;
      // When the AllowSellingPriceVariation setting is not 1, nothing is saved and no reply is
      // appended.
      case 4:
      case 5:
        //save posted data
        if (session.getIntSetting("AllowSellingPriceVariation")==1)
        {
          // The labeled block lets the missing-save2 check skip both the update and the reply with
          // a single break.
          save:
            {
              // The form always posts save2 as a hidden field, with value 1 or 2, so a request
              // without it is treated as a non-save.
              if (!ApplicationHelper.isPresent(ApplicationHelper.getOptionalParam(request, "save2")))//Save option not present,so do nothing
            {
              break save;
            }

            try
            {
              //fetch the parameters
              final String PID = ApplicationHelper.getParam(request, "PID");
              // The raw list passes through replaceChar twice, once with ':' and once with ','. It
              // is later bound as a statement parameter rather than concatenated into the SQL.
              final String PriceVariations = ApplicationHelper.replaceChar(ApplicationHelper.replaceChar(ApplicationHelper.getParameter(request, "PriceVariations"), ':'), ',');

              // Before updating, confirms that a matching stock record exists at the user's
              // location. If none exists, the thrown Exception is caught below and its text
              // becomes the session error message.
              if (!session.hasPermission(102))//otherwise restrict to the user's location
              {
                final Map checkData = new HashMap();
                // The StockID filter is added only when id is non-empty, matching how the form
                // query below is built.
                if (ApplicationHelper.isNotEmpty(id))
                {
                  checkData.put("StockID", id);
                }
                checkData.put("LocationID", "" + session.getLocationId());
                // The result set is released before the found check, so it is freed even on the
                // path that throws.
                final QueryResult rsCheck = conn.executeQuery("SELECT " + SqlBuilder.stockRecordQuery(checkData));
                final boolean found = rsCheck.next();
                rsCheck.release();
                if (!found)
                {
                  throw new Exception("The Specified Stock Record Not Found");
                }
              }


              //default for save2; update this stock record only
              String querystring = "UPDATE `stocks` SET  `PriceVariations` = ?" +
                      " WHERE `ID` = ?  ";
              // recordKey fills the second placeholder; it stays the stock ID unless the
              // product-wide branch replaces it with PID.
              String recordKey = id;

              // Only save2=2 combined with permission 102 widens the update. Any other value, or 2
              // without the permission, keeps the single-row update; for example, save2=2 without
              // 102 still updates WHERE ID = id.
              switch (ApplicationHelper.getIntParameter(request, "save2"))
            {
                // Case 2 has no other effect; the user-facing choice between the two scopes comes
                // from the two submit buttons, which set saveoption to 1 or 2.
                case 2:
                  if (session.hasPermission(102))//User has the permission to change all stock items of the product
                {
                  querystring = "UPDATE `stocks` SET  `PriceVariations` = ?" +
                          " WHERE `PID` = ? ";//change the discounted prices for all stock items 
                  recordKey = PID;
                  // of this product irrespective of the store they belong.
                }
                break;

               
            }
              //execute the update
              try (PreparedStatement statement = conn.getConnection().prepareStatement(querystring))
              {
                // Placeholders are bound in query order: first the list, then the row or product
                // key.
                statement.setString(1, PriceVariations);
                statement.setString(2, recordKey);
                statement.executeUpdate();
              }


              //Log this activity
              ApplicationHelper.logActivity(request, session, conn, ApplicationHelper.localizeWord(session, "Edited") + " " + ApplicationHelper.localizeWord(session, "selling") + " " + ApplicationHelper.localizeWord(session, "price") + " " + ApplicationHelper.localizeWord(session, "variations") + " " + ApplicationHelper.localizeWord(session, "for") + " " + ApplicationHelper.localizeWord(session, "stock") + " " + ApplicationHelper.localizeWord(session, "with") + " ID:" + id);

              //set success message
              session.setSuccessMessage(ApplicationHelper.localizeText(session, "selling price variations rate saved"));



            }
            catch (final SQLException ex)
            {
              // SQL failures go to reportError with this servlet's info string. Other exceptions,
              // including the not-found one, only set the error message. In both cases control
              // continues to appendReply.
              ApplicationHelper.reportError(conn.getConnection(), ex, session, this.getServletInfo());
            }
            catch (final Exception ex)
            {
              session.setErrorMessage(ex.getMessage());
            }

            //whether success or failures append reply to the page
            ApplicationHelper.appendReply(tmpstr, session, null);


          }
        }//end of save section
        break;

      default:
        {
          // The form carries rpMode 5 and targets this same servlet, so a submit returns to the
          // save branch above.
          ApplicationHelper.beginForm(tmpstr, session, ScriptKey, new String[]{"rpMode", "5", "action", "StockPriceVariationEdit.jsp"});

          //  assemble fields in a hashmap
          final Map formData = new HashMap();
          if (ApplicationHelper.isNotEmpty(id))
          {
            formData.put("StockID", id);
          }

          // Users without permission 102 only see stock at their own location; if they open one
          // from elsewhere, the query finds no row.
          if (!session.hasPermission(102))//otherwise restrict to the user's location
          {
            formData.put("LocationID", "" + session.getLocationId());
          }

          final String sql = "SELECT " + SqlBuilder.stockRecordQuery(formData);
          final QueryResult rs1 = conn.executeQuery(sql);
          // If no record is found, the result set is released and the switch exits, leaving only
          // the opened form in tmpstr.
          if (!rs1.next())//stock record not found
          {
            session.setErrorMessage("The Specified Stock Record Not Found");

            //release the recordset
            rs1.release();
            break;
          }



          // This read-only summary of the record is rendered before and regardless of the
          // price-variation setting.
          ApplicationHelper.appendHtml(tmpstr, "       <table  class=\"table table-condensed table-striped\"   >");
          ApplicationHelper.appendHtml(tmpstr, "<tr><td>" + ApplicationHelper.localizeText(session, "Stock") + "-ID:</td><td>" + rs1.getString("ID") + "</td></tr>");
          ApplicationHelper.appendHtml(tmpstr, "<tr><td>" + ApplicationHelper.localizeText(session, session.getSupplierLabel()) + ":</td><td>" + ApplicationHelper.escapeHtml(rs1.getString("Supplier")) + "</td></tr>");
          ApplicationHelper.appendHtml(tmpstr, "<tr><td>" + ApplicationHelper.localizeText(session, session.getProductLabel()) + "-ID:</td><td>" + rs1.getString("PID") + "</td></tr>");
          ApplicationHelper.appendHtml(tmpstr, "<tr><td>" + ApplicationHelper.localizeText(session, session.getProductLabel()) + ":</td><td>" + ApplicationHelper.escapeHtml(rs1.getString("Product")) + "</td></tr>");
          ApplicationHelper.appendHtml(tmpstr, "<tr><td>" + ApplicationHelper.localizeText(session, "Units in stock") + ":</td><td>" + ApplicationHelper.formatQuantityWithUnits(rs1.getDoubleValue("UnitsInStock"), rs1.getString("Measure")) + "</td></tr>");
          // The currency symbol comes from the record's Currency column, and the prices are shown
          // with two decimals.
          ApplicationHelper.appendHtml(tmpstr, "<tr><td>" + ApplicationHelper.localizeText(session, "Unit cost price") + ":</td><td>" + session.getCurrencySymbol(rs1.getInt("Currency"))+ " " + ApplicationHelper.formatDecimal(rs1.getDoubleValue("UnitCostPrice"), 2) + "</td></tr>");
          ApplicationHelper.appendHtml(tmpstr, "<tr><td>" + ApplicationHelper.localizeText(session, "Selling price") + ":</td><td>" + session.getCurrencySymbol(rs1.getInt("Currency"))+ " " + ApplicationHelper.formatDecimal(rs1.getDoubleValue("SellingPrice"), 2) + "</td></tr>");
          ApplicationHelper.appendHtml(tmpstr, "<tr><td>" + ApplicationHelper.localizeText(session, session.getWarehouseLabel()) + ":</td><td>" + ApplicationHelper.escapeHtml(rs1.getString("WareHouse")) + "</td></tr>");
          ApplicationHelper.appendHtml(tmpstr, "<tr><td>" + ApplicationHelper.localizeText(session, session.getLocationLabel()) + ":</td><td>" + ApplicationHelper.escapeHtml(rs1.getString("OfficeLocation")) + "</td></tr>");
          ApplicationHelper.appendHtml(tmpstr, "</table>");


          //components for adding selling price variations to items for this product only if the feature is enabled
          if (session.getIntSetting("AllowSellingPriceVariation")==1)
          {
            // The stored string is also the initial value of the hidden PriceVariations field, so
            // submitting without edits posts the same list back.
            final String Discounts = rs1.getString("PriceVariations");



            ApplicationHelper.appendHtml(tmpstr, "<hr class=\"clear\" width=\"100%\" /><h3 class=\"underline\">" + ApplicationHelper.localizeText(session, "Add/Remove  Price Variation") + "</h3>"
                    + "<div  class=\"scrolldiv table-responsive\" >"
                    + "       <table  class=\"table table-condensed table-striped\"  id=\"" + ScriptKey + "SalesItems\"  >"
                    + "       \t<tbody>"
                    //table header
                    + "<tr>"
                    + "<th>" + ApplicationHelper.localizeText(session, "S/N") + "</th>"
                    + "<th>" + ApplicationHelper.localizeText(session, "Name") + "</th>  "
                    + "<th>" + ApplicationHelper.localizeText(session, "Reduction( + - % )") + "</th>"
                    + "<th>" + ApplicationHelper.localizeText(session, "Selling Price") + "</th>"
                    + "<th></th>"
                    + "</tr>");
            //Begin to generate table body items

            //each item is Name:Rate, items are separated by commas

            int I = 1, ItemsN = 0;
            // Each Name:Rate pair becomes one row whose new price is SellingPrice plus the rate,
            // where a rate containing '%' is taken as a percentage of SellingPrice. For example,
            // with SellingPrice 100, an entry Bulk:-5% gives 100 + 100*(-5)/100 = 95, provided
            // parseAmount reads -5 from "-5%", and an entry VIP:2 gives 102.
            if (ApplicationHelper.isNotEmpty(Discounts))
            {
              final String[] items = Discounts.split(",");
              I = 1;
              // The loop runs countItems(items) times, not items.length times.
              ItemsN = ApplicationHelper.countItems(items);
              for (int i = 0; i < ItemsN; I++, i++)
              {

                final String[] item = items[i].split(":");
                // An entry without a colon, such as the empty first piece of a list that starts
                // with ',', has no rate and produces no row.
                if (item.length == 1)//no rate part
                {
                  continue;
                }
                //the name edit box accepts at most 10 characters
                ApplicationHelper.appendHtml(tmpstr, "<tr class=\"item\" id=\"" + ScriptKey + "item_" + I + "\">"
                        + "<td>" + I + "</td>"
                        + "<td><input class=\"inlineeditor2 \" value=\"" + ApplicationHelper.escapeHtml(item[0]) + "\" maxlength=\"10\" onchange=\"pU.ps." + ScriptKey + ".calcTotal_Vat(true)\"  /></td>"//Name
                        + "<td><span>" + ApplicationHelper.formatPrice(rs1.getDoubleValue("SellingPrice")) + "</span><input class=\"inlineeditor2 \" value=\"" + ApplicationHelper.escapeHtml(item[1]) + "\" onchange=\"pU.ps." + ScriptKey + ".editQtyPrice(this)\"  /></td>"//Reduction in Price( + - % )
                        + "<td><input class=\"inlineeditor2  \" value=\"" + ApplicationHelper.formatDecimal(rs1.getDoubleValue("SellingPrice") + (item[1].contains("%") ? (rs1.getDoubleValue("SellingPrice") * ApplicationHelper.parseAmount(item[1])) / 100 : ApplicationHelper.parseAmount(item[1])), session.decimalPlaces) + "\" onchange=\"pU.ps." + ScriptKey + ".editQtyPrice2(this)\" /></td>"//New Price
                        + "<td><a title=\"Click to remove this item\" onclick=\"pU.ps." + ScriptKey + ".deletecartitem(" + I + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                        //invisible row id value
                        + "<td class=\"hide\">" + I + "</td>"
                        + "</tr>");



              }
            }

            // Closes the variations table and its scrolling div.
            ApplicationHelper.appendHtml(tmpstr, "</tbody></table></div>");


            // The hidden fields carry ID, PID, the current list and save2, which defaults to 1.
            // These are the parameters the save branch reads.
            ApplicationHelper.appendHtml(tmpstr, "<input type=\"hidden\" name=\"ID\" value=\"" + ApplicationHelper.escapeHtml(id) + "\" />"
                    + "<input type=\"hidden\" name=\"PID\" value=\"" + rs1.getString("PID") + "\" />"
                    + "<input id=\"" + ScriptKey + "PriceVariations\" name=\"PriceVariations\" type=\"hidden\" value=\"" + ApplicationHelper.escapeHtml(Discounts) + "\" />"
                    + "<input name=\"save2\" id=\"" + ScriptKey + "saveoption\" type=\"hidden\" value=\"1\" />");



            //write save option buttons
            ApplicationHelper.writeButtons(tmpstr, session, ScriptKey, (session.hasPermission(102)?"<input form=\"" + ScriptKey + "regeditform\" class=\"btn btn-default\" onclick=\"$$('" + ScriptKey + "saveoption').value='2'\"  type=\"submit\" value=\"" + ApplicationHelper.localizeText(session, "Save  price-variations for ALL Stock-Items of this product") + "\" />" : "") + "<input form=\"" + ScriptKey + "regeditform\" class=\"btn btn-primary pull-right\" onclick=\"$$('" + ScriptKey + "saveoption').value='1'\"  type=\"submit\" value=\"" + ApplicationHelper.localizeText(session, "Save  price-variations for only this Stock-Item") + "\" />");
            // The script keeps the page consistent. editQtyPrice turns a rate into a new price.
            // editQtyPrice2 turns a price back into a percentage: a price of 90 against
            // DefaultPrice 100 gives -10%. Both skip rows with an empty name. calcTotal_Vat writes
            // ",Name:Rate" for each named row into the hidden field, so the list starts with a
            // comma. It then calls addcartrow, which appends a blank row and renumbers the rows.
            // The final call on load normalizes the field and adds the first blank row.
            ApplicationHelper.appendHtml(tmpstr, "<script type=\"text/javascript\"> pU.ps." + ScriptKey + ".DefaultPrice=" + rs1.getString("SellingPrice") + ";\n pU.ps." + ScriptKey + ".editQtyPrice=function(ele)\n{\nif(pU.ps." + ScriptKey + ".DefaultPrice<=0) return;\n var actrowc=$(ele).parent().parent().children('td');\n var name=$(actrowc[1]).children().eq(0).val().ATOZatoz_0to9();\n if(name=='') return; var rate=$(actrowc[2]).children().eq(1).val();\n var newprice= pU.ps." + ScriptKey + ".DefaultPrice +   (rate.indexOf('%')>-1?(filter2(rate)/100)*pU.ps." + ScriptKey + ".DefaultPrice :filter2(rate))  ;\n newprice=todecimal(newprice, " + session.decimalPlaces + ");\n  $(actrowc[3]).children().eq(0).val(newprice);\n\tpU.ps." + ScriptKey + ".calcTotal_Vat(true);\n}\n pU.ps." + ScriptKey + ".editQtyPrice2=function(ele)\n{\nif(pU.ps." + ScriptKey + ".DefaultPrice<=0) return;\n var actrowc=$(ele).parent().parent().children('td');\n var name=$(actrowc[1]).children().eq(0).val().ATOZatoz_0to9();\n if(name=='') return; var tprice=filter($(actrowc[3]).children().eq(0).val());\n var newrate= ((tprice-pU.ps." + ScriptKey + ".DefaultPrice)/pU.ps." + ScriptKey + ".DefaultPrice)*100;\n newrate=todecimal(newrate, 2);\n  $(actrowc[2]).children().eq(1).val(newrate+'%');\n\tpU.ps." + ScriptKey + ".calcTotal_Vat(true);\n}\n pU.ps." + ScriptKey + ".addcartrow=function(fromblur)\n{\n" + "\tvar len= $(\"#" + ScriptKey + "SalesItems\").find(\"tr\").length;\n" + "var textval='1';\n" + "if(len>1) try{textval= 1*$(\"#" + ScriptKey + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(1).children().eq(0).val();}catch(exception){}\n" + "if( textval!=0){" + "\t\n var rowlen=0;" + " try{rowlen=1*$(\"#" + ScriptKey + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n  rowlen+=1;" + "\t\n" + "\t//construct object\n " + "var cartitemid='" + ScriptKey + "item_'+rowlen;" + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n " + "cartitem +='<td>'+len+'</td>';//S/N\n " + "cartitem +='<td><input class=\"inlineeditor2 \" value=\"\" maxlength=\"10\" onchange=\"pU.ps." + ScriptKey + ".calcTotal_Vat(true)\"  /></td>';//Name\n" + " cartitem +='<td class=\" \" ><span>'+pU.ps." + ScriptKey + ".DefaultPrice+'</span><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU.ps." + ScriptKey + ".editQtyPrice(this)\" /></td>';//Rate\n " + "cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU.ps." + ScriptKey + ".editQtyPrice2(this)\" /></td>';//New Price\n " + "cartitem +='<td><a  onclick=\"pU.ps." + ScriptKey + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n " + "cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n " + "cartitem +='</tr>';\t\n" + "\t//inject into table object\n" + "\t$(\"#" + ScriptKey + "SalesItems\").append(cartitem);\n" + "cartitem=null;  \n }\n" + "\tpU.ps." + ScriptKey + ".sortcartitem();\n}\n pU.ps." + ScriptKey + ".calcTotal_Vat=function(fromblur)\n{\n\tvar obj= $(\"#" + ScriptKey + "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n" + "\tvar i=1;" + "     var Amount='';\n" + "\tobj= $(\"#" + ScriptKey + "SalesItems\").find(\"tr\")\n" + "\tlen=obj.length;\n" + "\ti=1;" + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n var chil=$(obj[i]).children();\n   var valo=$(chil[1]).children().eq(0).val().ATOZatoz_0to9();\n   var valo2=$(chil[2]).children().eq(1).val();\n     valo2=filter3(valo2);\n " + "\t\tif(valo!='') Amount+=','+valo+':'+valo2;\n" + "\t}\n$$('" + ScriptKey + "PriceVariations').value=Amount;" + "pU.ps." + ScriptKey + ".addcartrow(fromblur);\n" + "}\n pU.ps." + ScriptKey + ".deletecartitem=function(ind)\n" + "{\n" + "\t//delete item from table \n" + "\t$(\"#" + ScriptKey + "item_\"+ind).remove();\n" + "\t\n" + "\tpU.ps." + ScriptKey + ".calcTotal_Vat();\n" + "\treturn false;\n" + "\t\n" + "}\n pU.ps." + ScriptKey + ".sortcartitem=function()\n" + "{\n" + "\tvar obj= $(\"#" + ScriptKey + "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n" + "\tvar i=1;\n" + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n" + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n" + "\t}\n" + "}\n" + "pU.ps." + ScriptKey + ".calcTotal_Vat();\n" + "\t\t\t\t  </script> \n");
          }


          // Closes a div; this is appended on every successful render, whether or not the
          // variation section was written.
          ApplicationHelper.appendHtml(tmpstr, "</div>");


          //release the recordset
          rs1.release();

        }
    }

    // Every mode ends here, with the buffered body, a localized title and rpMode passed through.
    ApplicationHelper.outputPage(request, response, conn, session, ApplicationHelper.localizeText(session, "Stock Specific  Price Variations"), tmpstr, rpMode);
  }

  // The returned text is passed to reportError as context when saving fails with an SQLException.
  @Override
  public String getServletInfo()
  {
    return "Prod_View";
  }
}
