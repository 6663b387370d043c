/*
 * Shows one customer's details with an editable table of per-item price adjustments, and saves the
 * edited list back to that customer's row. The adjustments are kept as one comma-separated string
 * in the customer's SDiscount column. Each entry is a type letter (p or s), an item ID, a colon
 * and a rate, which is either a plain amount or a percentage. The view branch parses that string,
 * looks up each item's name and price to show the resulting price, and emits browser script that
 * rebuilds the string into a hidden SDiscount field whenever a row changes. The form posts back
 * with rpMode 5, and the save branch writes the field to customers.SDiscount; both branches fill
 * one HTML buffer that a single render call sends at the end.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet class for managing Customer Specific Rates.
 * 
 * This servlet handles the viewing, editing, and saving of specific pricing rates
 * for a customer. It supports adding, removing, and modifying rates for products
 * and services associated with a customer.
 * 
 * @see ApplicationServlet
 */
@WebServlet(name = "Cust_CustomPriceRate", urlPatterns = {"/Cust_CustomPriceRate", "/Cust_CustomPriceRate.jsp"})
public class CustomPriceRateServlet extends ApplicationServlet
{

    /**
     * Renders the customer specific rates page.
     * 
     * In view mode (default), displays a form with the customer's information and
     * a table of existing specific rates. The rates are editable, and new items
     * can be added or removed.
     * 
     * In save mode (rpMode 4 or 5), processes the updated rates, saves them to the
     * database and sets a success message.
     * 
     * @param request  The HttpServletRequest instance
     * @param response The HttpServletResponse instance
     * @param db       The database connection
     * @param usr      The current user session
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession usr)
    {
        // Access is checked twice, first in general and then against the code "209" with a true
        // flag, before any parameter is read or any query runs.
        ApplicationHelper.checkAccess(request, response, usr, db);
        ApplicationHelper.checkAccess(request, usr, db, "209", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder htm = new StringBuilder();
        // rpMode picks the branch below: 4 and 5 save, 1 to 3 add nothing, and any other value
        // shows the view page.
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        // The same customer ID drives the lookup in the view branch, is echoed into a hidden
        // field, and keys the UPDATE in the save branch, so a saved form writes back to the
        // customer it showed.
        String custID = ApplicationHelper.getParameter(request, "ID");
        // 0: services only, 1: products only, otherwise both
        int itemMode = usr.getItemTypeMode();
        // Labels both item kinds unless the item mode narrows it; with labels "Service" and
        // "Product", mode 0 gives "Service", mode 1 gives "Product" and any other mode gives
        // "Service/Product". This text appears in the heading, the activity log and the save
        // message.
        String rateTypes = usr.getServiceLabel() + "/" + usr.getProductLabel();
        if (itemMode == 0)
        {
            rateTypes = usr.getServiceLabel();
        }
        if (itemMode == 1)
        {
            rateTypes = usr.getProductLabel();
        }
        // Cases 1 to 3 break at once, so htm stays empty and only the final render call runs. The
        // default label sits before cases 4 and 5, but Java matches by label, not position, and
        // the break at the end of the view branch stops it from running into the save code.
        switch (rpMode)
        {
            case 1:
            case 2:
            case 3:
                break;
            //View Page
            default:
                // The form posts rpMode 5, so a submit from this page lands in the save branch.
                ApplicationHelper.appendHiddenFields(htm, usr, scriptName, new String[]
                {
                    "rpMode", "5", "action", "Cust_CustomPriceRate.jsp"
                });

                Map<String, String> filter = new HashMap<String, String>();
                filter.put("ID", custID);
                // The filter map carries only the customer ID into the query builder. Only the
                // first row returned is read, and its columns fill the summary table and supply
                // the stored rate string.
                QueryResult customer = db.executeQuery("SELECT " + SqlBuilder.customPriceRateCustomerQuery(filter));
                customer.next();

                ApplicationHelper.appendText(htm, "<table class=\"table table-condensed table-striped\">"
                        + "<tr>"
                        + "<td>" + usr.getCustomerLabel() + "ID:</td>"
                        + "<td>" + customer.getString("ID") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translateEscaped(usr, "Status") + ": </td>"
                        + "<td>");
                // Status is shown as Enabled when isFlagSet reports flag 1 set on the stored
                // value, and as Disabled otherwise.
                if (ApplicationHelper.isFlagSet(customer.getString("Status"), 1))
                {
                    ApplicationHelper.appendText(htm, "Enabled");
                } else
                {
                    ApplicationHelper.appendText(htm, "Disabled");
                }
                // Phone, mobile and email become links to the SMS or mail pages only when they are
                // not empty. Credit limit and balance are prefixed with the user's currency symbol
                // and formatted through formatDecimal.
                ApplicationHelper.appendText(htm, "</td></tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translateEscaped(usr, "Full") + " " + ApplicationHelper.translateEscaped(usr, usr.getCustomerNameLabel()) + ":</td>"
                        + "<td>" + customer.getString("CustName") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translateEscaped(usr, usr.getCompanyLabel()) + ":</td>"
                        + "<td>" + customer.getString("CompanyName") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translateEscaped(usr, "Phone Number") + ": </td>"
                        + "<td>" + (!customer.getString("PhoneNumber").isEmpty() ? "<a href=\"User_SMS.jsp?To=" + customer.getString("PhoneNumber") + "\" title=\"Send SMS\">" + customer.getString("PhoneNumber") + "</a>" : "") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translateEscaped(usr, "Mobile Number") + ": </td>"
                        + "<td>" + (!customer.getString("MobileNumber").isEmpty() ? "<a href=\"User_SMS.jsp?To=" + customer.getString("MobileNumber") + "\" title=\"Send SMS\">" + customer.getString("MobileNumber") + "</a>" : "") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translateEscaped(usr, "Email") + ": </td>"
                        + "<td>" + (!customer.getString("Email").isEmpty() ? "<a href=\"User_Mail.jsp?To=" + customer.getString("Email") + "\" title=\"Send Email\">" + customer.getString("Email") + "</a>" : "") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translateEscaped(usr, "Credit Limit") + ": </td>"
                        + "<td>" + usr.getCurrencySymbol() + " " + ApplicationHelper.formatDecimal(customer.getDouble("CreditLimit")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translateEscaped(usr, "Current Balance") + ": </td>"
                        + "<td>" + usr.getCurrencySymbol() + " " + ApplicationHelper.formatDecimal(customer.getDouble("CurrentBal")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translateEscaped(usr, "Last Transaction Date") + ": </td>"
                        + "<td>" + customer.getString("LastTransDate") + "</td>"
                        + "</tr>"
                        + "</table>  \n");

                // When the customer rates mode is 0, the rates section is only hidden by its CSS
                // class. It is still rendered, and its hidden SDiscount field is still submitted.
                ApplicationHelper.appendText(htm, "<div class='" + (usr.getCustomerRatesMode() == 0 ? "hide" : "") + "'>"
                        + "<h3 class=\"underline \">" + ApplicationHelper.translateEscaped(usr, "Add/Remove " + rateTypes + " Specific Rates") + "</h3>");
                // The rate string must be read before the result set is closed on the next line.
                // It is used both to build the table rows and as the starting value of the hidden
                // SDiscount field.
                String discounts = customer.getString("SDiscount");

                customer.close();

                // The browser script addresses cells by position, so this column order must match
                // every row: 0 serial number, 1 product name, 2 service name, 3 ID, 4 price, 5
                // rate input, 6 new price input, 7 remove link, and then two hidden cells, 8 for
                // the type letter and 9 for the row number.
                ApplicationHelper.appendText(htm, "   \n"
                        + "<div  class=\"scrolldiv table-responsive\" > "
                        + "    <table  class=\"table table-condensed table-striped \"  id=\"" + scriptName + "SalesItems\"  >"
                        + "     \t<tbody>"
                        + "<tr>"
                        + "<th>" + ApplicationHelper.translateEscaped(usr, "S/N") + "</th>"
                        + "<th class='" + (itemMode == 0 ? "hide" : "") + "' >" + ApplicationHelper.translateEscaped(usr, usr.getProductLabel()) + "</th>  "
                        + "<th class='" + (itemMode == 1 ? "hide" : "") + "' >" + ApplicationHelper.translateEscaped(usr, usr.getServiceLabel()) + "</th>  "
                        + "<th>ID</th>"
                        + "<th>" + ApplicationHelper.translateEscaped(usr, "Price") + "</th>"
                        + "<th>" + ApplicationHelper.translateEscaped(usr, "Reduction") + " (+ - %)</th>"
                        + "<th>" + ApplicationHelper.translateEscaped(usr, "New Price") + "</th>"
                        + "<th>" + "</th>"
                        + "</tr>");

                // An empty stored string yields a table with only the header, and the script run
                // on load then adds one blank row.
                if (ApplicationHelper.hasValue(discounts))
                {
                    // An entry such as "p12:5%" is split on the colon into "p12" and "5%". The
                    // first character picks the table, and the rest of the first part is the item
                    // ID.
                    String[] items = discounts.split(",");
                    String[] itemdetail;
                    // The loop bound comes from countItems rather than items.length, so it is
                    // whatever that helper reports for the split array.
                    int num_of_items = ApplicationHelper.countItems(items);
                    int rowNumber = 0;
                    for (int i = 0; i < num_of_items; i++)
                    {
                        // The counter advances before an entry can be skipped, so skipped or
                        // unknown entries leave gaps in the row IDs. The script's sortcartitem
                        // later renumbers the visible serial column, but the item_ IDs keep their
                        // gaps.
                        rowNumber++;
                        //split into item key and rate
                        itemdetail = items[i].split(":");
                        // An entry with no colon, including an empty entry between two commas, has
                        // a single part and produces no row. With extra colons, only the text
                        // between the first and second colon is used as the rate.
                        if (itemdetail.length == 1)
                        {
                            continue;
                        }
                        // Only 'p' (products) and 's' (services) produce a row; any other leading
                        // letter is ignored.
                        switch (itemdetail[0].charAt(0))
                        {
                            case 'p':
                                // The item ID is quote-escaped before it goes into the literal,
                                // and only the first matching row is read.
                                QueryResult Sprod = db.executeQuery("SELECT * FROM `products` where " + "   `ID` = '" + escapeSqlString(itemdetail[0].substring(1)) + "'");
                                Sprod.next();
                                // New price is price plus the rate: a percentage rate adds price
                                // times rate over 100, otherwise the rate is added as an amount.
                                // With price 200, if parseRate reads "-10%" as -10, the result is
                                // 200 + 200 * -10 / 100 = 180; a rate of "5" gives 205. The hidden
                                // trailing cells hold the type letter and row number that the
                                // script reads back.
                                ApplicationHelper.appendText(htm, "<tr class=\"item\" id=\"" + scriptName + "item_" + rowNumber + "\">"
                                        + "<td>" + rowNumber + "</td>"
                                        + "<td class='" + (itemMode == 0 ? "hide" : "") + "'>" + Sprod.getString("Name") + "</td>  "
                                        + "<td class='" + (itemMode == 1 ? "hide" : "") + "'></td>"
                                        + "<td>" + Sprod.getString("ID") + "</td>"
                                        + "<td>" + usr.getCurrencySymbol() + " " + ApplicationHelper.formatDecimal(Sprod.getDouble("Price")) + "</td>"
                                        + "<td><input class=\"inlineeditor2 \" value=\"" + ApplicationHelper.escapeHtml(itemdetail[1]) + "\" onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\"  /></td>"
                                        + "<td><input class=\"inlineeditor2  \" value=\"" + ApplicationHelper.formatNumber(Sprod.getDouble("Price") + (itemdetail[1].contains("%") ? (Sprod.getDouble("Price") * ApplicationHelper.parseRate(itemdetail[1]) / 100.0) : ApplicationHelper.parseRate(itemdetail[1])), usr.decimalPlaces) + "\" onchange=\"pU.ps." + scriptName + ".editQtyPrice2(this)\" /></td>"
                                        + "<td><a title=\"Click to remove this item\" onclick=\"pU.ps." + scriptName + ".deletecartitem(" + rowNumber + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                        + "<td class=\"hide\">p</td>"
                                        + "<td class=\"hide\">" + rowNumber + "</td>"
                                        + "</tr>");
                                // Each item lookup is closed inside its own case, so only one item
                                // result set is open at a time during the loop.
                                Sprod.close();
                                break;
                            case 's':
                                QueryResult Sserv = db.executeQuery("SELECT * FROM `services` where " + "   `ID` = '" + escapeSqlString(itemdetail[0].substring(1)) + "'");
                                Sserv.next();
                                // This row mirrors the product row but puts the name in the
                                // service column. The displayed price is formatted from the string
                                // value through formatPrice, while the new price is computed from
                                // getDouble.
                                ApplicationHelper.appendText(htm, "<tr class=\"item\" id=\"" + scriptName + "item_" + rowNumber + "\">"
                                        + "<td>" + rowNumber + "</td>"
                                        + "<td class='" + (itemMode == 0 ? "hide" : "") + "'></td>  "
                                        + "<td class='" + (itemMode == 1 ? "hide" : "") + "'>" + Sserv.getString("Name") + "</td>"
                                        + "<td>" + Sserv.getString("ID") + "</td>"
                                        + "<td>" + usr.getCurrencySymbol() + " " + ApplicationHelper.formatPrice(Sserv.getString("Price")) + "</td>"
                                        + "<td><input class=\"inlineeditor2  \" value=\"" + ApplicationHelper.escapeHtml(itemdetail[1]) + "\" onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\" /></td>"
                                        + "<td><input class=\"inlineeditor2  \" value=\"" + ApplicationHelper.formatNumber(Sserv.getDouble("Price") + (itemdetail[1].contains("%") ? (Sserv.getDouble("Price") * ApplicationHelper.parseRate(itemdetail[1]) / 100.0) : ApplicationHelper.parseRate(itemdetail[1])), usr.decimalPlaces) + "\" onchange=\"pU.ps." + scriptName + ".editQtyPrice2(this)\" /></td>"
                                        + "<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem(" + rowNumber + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                        + "<td class=\"hide\">s</td>"
                                        + "<td class=\"hide\">" + rowNumber + "</td>"
                                        + "</tr>");
                                Sserv.close();
                                break;
                            // Unknown type letters add no row, but they have already advanced
                            // rowNumber.
                            default:
                                break;
                        }
                    }
                }
                // Closes the table body, the table, the scroll container and the rates-mode div
                // opened before the heading.
                ApplicationHelper.appendText(htm, "</tbody></table></div></div>");

                // SDiscount starts with the stored string unchanged. The calcTotal_Vat call at the
                // end of the script rewrites it on load from the rows actually shown, so entries
                // that produced no row are dropped from what gets saved.
                ApplicationHelper.appendText(htm, "    <input type=\"hidden\" name=\"ID\" value=\"" + custID + "\" />"
                        + "    <input id=\"" + scriptName + "SDiscount\" name=\"SDiscount\" type=\"hidden\" value=\"" + ApplicationHelper.escapeHtml(discounts) + "\" />"
                );
                // The submit input is tied by its form attribute to the element ID built from the
                // script name plus "regeditform", so it can sit outside that element.
                ApplicationHelper.appendSubmitButton(htm, usr, scriptName, "<input form=\"" + scriptName + "regeditform\" class=\"btn btn-primary pull-right\"  type=\"submit\" value=\"" + ApplicationHelper.translateEscaped(usr, "Save Discount Rates") + "\" />");
                // Pickers are created only for item kinds the mode shows. editQtyPrice turns a
                // typed rate into a new price, and editQtyPrice2 turns a typed price back into a
                // percentage rounded to 2 places; old 200 and new 180 give -10%. Picking an item
                // runs updatecart, which fills the active row's name, ID, price and type.
                // calcTotal_Vat joins type, ID, colon and rate for every row that has an ID into
                // SDiscount, then addcartrow appends a blank row whenever the last row has an ID.
                ApplicationHelper.appendText(htm, "<script type=\"text/javascript\">"
                        + ((itemMode != 1 && itemMode != 2) ? "" : "if(!pU[\"productpicker\"])        {        pU.create_productpicker();\n        }")
                        + ((itemMode != 0 && itemMode != 2) ? "" : "if(!pU[\"servicepicker\"])        {        pU.create_servicepicker();\n        }")
                        + "pU.ps." + scriptName + ".activerow=null;\n"
                        + " pU.ps." + scriptName + ".editQtyPrice=function(ele)\n"
                        + "{\n"
                        + "var actrowc=$(ele).parent().parent().children('td');\n"
                        + "var rate=$(actrowc[5]).children().eq(0).val();\n"
                        + "var newprice=filter(actrowc[4].innerHTML)+    (rate.indexOf('%')>-1?(filter2(rate)/100)*filter(actrowc[4].innerHTML):filter2(rate))   ;\n"
                        + "newprice=todecimal(newprice, " + usr.decimalPlaces + ");\n"
                        + "$(actrowc[6]).children().eq(0).val(newprice);\n"
                        + "\tpU.ps." + scriptName + ".calcTotal_Vat(true);\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".editQtyPrice2=function(ele)\n"
                        + "{\n"
                        + "var actrowc=$(ele).parent().parent().children('td');\n"
                        + "var tprice=filter2($(actrowc[6]).children().eq(0).val());\n"
                        + "var oldprice=filter(actrowc[4].innerHTML);\n"
                        + "var newrate= ((tprice-oldprice)/oldprice)*100;\n"
                        + "newrate=todecimal(newrate, 2);\n"
                        + "$(actrowc[5]).children().eq(0).val(newrate+'%');\n"
                        + "\tpU.ps." + scriptName + ".calcTotal_Vat(true);\n"
                        + "}\n"
                        + "pU.ps." + scriptName + ".showItemSelector=function(td,type)\n"
                        + "{\n"
                        + "    if(type==1){"
                        + "pU.ps." + scriptName + ".activerow=$(td).parent();"
                        + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"
                        + "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                        + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"
                        + "            }"
                        + "    else{"
                        + "pU.ps." + scriptName + ".activerow=$(td).parent();"
                        + "pU.servicepicker.dpDiv.find('.servicepoptable input.filter').eq(1).val('').keyup();"
                        + "pU.servicepicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                        + "pU.servicepicker.dpDiv.find('.servicepoptable input.filter').eq(1).focus();"
                        + "    }"
                        + "};\n"
                        + " pU.ps." + scriptName + ".updatecart=function(active_element,tr_)\n"
                        + "{\n"
                        + "var tr=$(tr_);"
                        + "var type_=($(active_element).attr('pstype')=='1'?'p':'s');"
                        + "\t//update object\n"
                        + "var actrowc=pU.ps." + scriptName + ".activerow.children('td');\n"
                        + "var  datarowc=tr.children('td');\n"
                        + "actrowc.eq(1).children().eq(1)[0].innerHTML=(type_=='p'?datarowc[1].innerHTML:'');        "
                        + "actrowc.eq(2).children().eq(1)[0].innerHTML=(type_=='s'?datarowc[1].innerHTML:'');        "
                        + "actrowc[3].innerHTML=datarowc[0].innerHTML;\n"
                        + "actrowc[4].innerHTML=datarowc[2].innerHTML;\n"
                        + "actrowc[8].innerHTML=type_;\n"
                        + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                        + "actrowc=datarowc=null;\n"
                        + "\tpU.ps." + scriptName + ".calcTotal_Vat();\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".addcartrow=function(fromblur)\n"
                        + "{\n"
                        + "\tvar len= $(\"#" + scriptName + "SalesItems\").find(\"tr\").length;\n"
                        + "var textval='1';\n"
                        + "if(len>1) try{textval= $(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(3).text();}catch(exception){}\n"
                        + "if( textval!=''){"
                        + "\t\n"
                        + "var rowlen=0;"
                        + "try{rowlen=1*$(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
                        + "rowlen+=1;"
                        + "\t\n"
                        + "\t//construct object\n"
                        + "var cartitemid='" + scriptName + "item_'+rowlen;"
                        + "var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                        + "cartitem +='<td>'+len+'</td>';//S/N\n"
                        + "cartitem +='<td class=\"link " + (itemMode == 0 ? "hide" : "") + "\" onclick=\"pU.ps." + scriptName + ".showItemSelector(this,1)\"><input pstype=\"1\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>" + ApplicationHelper.translateEscaped(usr, "Click to select") + " " + usr.getProductLabel() + " " + ApplicationHelper.translateEscaped(usr, "item") + "</span></td>';//Product Name\n"
                        + "cartitem +='<td class=\"link " + (itemMode == 1 ? "hide" : "") + "\" onclick=\"pU.ps." + scriptName + ".showItemSelector(this,0)\" ><input pstype=\"0\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>" + ApplicationHelper.translateEscaped(usr, "Click to select") + " " + usr.getServiceLabel() + " " + ApplicationHelper.translateEscaped(usr, "item") + "</span></td>';//Service Name\n"
                        + "cartitem +='<td class=\" \" ></td>';//ID\n"
                        + "cartitem +='<td class=\" \" ></td>';//Price\n"
                        + "cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\" /></td>';//Rate\n"
                        + "cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU.ps." + scriptName + ".editQtyPrice2(this)\" /></td>';//New Price\n"
                        + "cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                        + "cartitem +='<td class=\"hide\"></td>';//type:s or p\n"
                        + "cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                        + "cartitem +='</tr>';\t\n"
                        + "\t//inject into table object\n"
                        + "\t$(\"#" + scriptName + "SalesItems\").append(cartitem);\n"
                        + "cartitem=null;  \n"
                        + "}\n"
                        + "\tpU.ps." + scriptName + ".sortcartitem();\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".calcTotal_Vat=function(fromblur)\n"
                        + "{\n"
                        + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=1;"
                        + "   var Amount='';\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "\t{\n"
                        + "var chil=$(obj[i]).children();\n"
                        + " var valo=$(chil[5]).children().eq(0).val();\n"
                        + "   valo=filter3(valo);\n "
                        + "\t\tif(chil[3].innerHTML!='') Amount+=(Amount==''?'':',')+chil[8].innerHTML+chil[3].innerHTML+':'+valo;\n"
                        + "\t}\n"
                        + "      $$('" + scriptName + "SDiscount').value=Amount;"
                        + "pU.ps." + scriptName + ".addcartrow(fromblur);\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".deletecartitem2=function(ind)\n"
                        + "      {\n"
                        + "pU.ps." + scriptName + ".deletecartitem(ind+'_2');\n"
                        + "      }\n"
                        + " pU.ps." + scriptName + ".deletecartitem=function(ind)\n"
                        + "{\n"
                        + "\t//delete item from table \n"
                        + "\t$(\"#" + scriptName + "item_\"+ind).remove();\n"
                        + "\t\n"
                        + "\tpU.ps." + scriptName + ".calcTotal_Vat();\n"
                        + "\treturn false;\n"
                        + "\t\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".sortcartitem=function()\n"
                        + "{\n"
                        + "//get number of children in SaleItems\n"
                        + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=1;\n"
                        + "   var $j=0;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "\t{\n"
                        + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                        + "\t}\n"
                        + "pU.ps." + scriptName + ".activerow=$(obj[len-1]);"
                        + "}\n"
                        + "pU.ps." + scriptName + ".calcTotal_Vat();\n"
                        + "</script> \n");
                // Ends the view branch so it does not run on into the save cases below.
                break;
            case 4:
            case 5:
                try
                {
                    // The raw posted string goes through encodeChar for ':' and then for ','
                    // before it is quote-escaped and stored. The stored value is then this encoded
                    // form rather than the text as posted.
                    String disct = ApplicationHelper.encodeChar(ApplicationHelper.encodeChar(ApplicationHelper.getRawParameter(request, "SDiscount"), ':'), ',');
                    // The update is keyed only on the posted customer ID, and the number of
                    // affected rows is not checked, so an unknown ID still goes on to log and
                    // report success.
                    db.executeUpdate("UPDATE `customers` SET `SDiscount` ='" + escapeSqlString(disct) + "'"
                            + " where `ID` ='" + escapeSqlString(custID) + "'  ");
                    // Logging and the success message follow the update inside the try, so a
                    // failed update skips both and only the error path below runs.
                    ApplicationHelper.logActivity(request, usr, db, ApplicationHelper.translate(usr, "Edited") + " " + ApplicationHelper.translate(usr, "specific") + " " + ApplicationHelper.translate(usr, rateTypes) + " " + ApplicationHelper.translate(usr, "rates") + " " + ApplicationHelper.translate(usr, "for") + " " + ApplicationHelper.translate(usr, usr.getCustomerLabel()) + " " + ApplicationHelper.translate(usr, "with") + " ID:" + custID);
                    usr.addInfoMessage(ApplicationHelper.translateEscaped(usr, "Specified") + " " + ApplicationHelper.translateEscaped(usr, rateTypes) + " " + ApplicationHelper.translateEscaped(usr, "rates") + " " + ApplicationHelper.translateEscaped(usr, "saved"));
                } catch (SQLException r)
                {
                    // Database errors go to the shared reporter tagged with this servlet's info
                    // string. Any other exception becomes a user error message built from its
                    // getMessage text.
                    ApplicationHelper.reportSqlError(db.getOutput(), r, usr, getServletInfo());
                } catch (Exception r)
                {
                    usr.addErrorMessage(r.getMessage());
                }
                // With no content of its own, the save response carries only the reply built from
                // the messages queued on the session.
                ApplicationHelper.appendReply(htm, usr, null);
                break;
        }
        // Both branches end here: the title joins the customer label with the translated "Specific
        // Rates", and rpMode is passed through to the shared renderer.
        ApplicationHelper.renderPage(request, response, db, usr, usr.getCustomerLabel() + " " + ApplicationHelper.translateEscaped(usr, "Specific Rates"), htm, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     * 
     * @return A string describing the servlet
     */
    @Override
    public String getServletInfo()
    {
        // This string also tags SQL error reports raised in the save branch.
        return "Cust_CustomPriceRate";
    }

    /**
     * Escapes a value for use inside a single-quoted SQL string literal.
     */
    private static String escapeSqlString(String value)
    {
        // A null input returns null, and when concatenated between quotes it becomes the text
        // null.
        if (value == null)
        {
            return null;
        }
        // Each backslash is doubled and each single quote is doubled, so O'Brien\x becomes
        // O''Brien\\x inside the quoted literal.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
