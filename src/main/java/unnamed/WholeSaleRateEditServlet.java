/*
 * Shows and saves one service's wholesale price tiers, which are stored as a single
 * comma-separated string of "minimumQty:reduction" pairs in the SDiscount column of the services
 * table. With no known rpMode it loads the service row and shows its ID, name and price. Role 1
 * sessions also get an editable tier table and inline JavaScript that keeps a hidden SDiscount
 * field in step with the rows. Submitting posts rpMode 5 with save2, ID and SDiscount back here,
 * and the save branch, again only for role 1, writes the string back. Every mode ends by passing
 * the built content to writePage.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the ".jsp" path are mapped, so the hidden "action" value
 * "Admin_ServPriceWSaleEdit.jsp" written by the form view reaches this same servlet.
 */
@WebServlet(name = "Admin_ServPriceWSaleEdit", 
urlPatterns = { "/Admin_ServPriceWSaleEdit", "/Admin_ServPriceWSaleEdit.jsp" })
public class WholeSaleRateEditServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
            UserSession session) {
        // Both checks run before any request parameter is read or any query is issued, so the save
        // and the load below sit behind them.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPermission(request, session, db, "1", true);

        // The form view posts the product as "ID", and "SUID" is read only when ID is blank; the
        // chosen value is used both to load and to update the row.
        String productID = ApplicationHelper.getStringParam(request, "ID");
        if (ApplicationHelper.isBlank(productID))
            productID = ApplicationHelper.getRawParam(request, "SUID");
        // The script name prefixes every element id and the pU.ps.<script> JavaScript namespace,
        // so ids such as <script>SDiscount and <script>SalesItems belong to this page.
        String script = ApplicationHelper.getScriptName(request);

        String rErrorMsg = "";
        QueryResult resultSet = null;
        StringBuilder content = new StringBuilder();
        // tempit and len are filled only in the form view, from the split SDiscount string.
        String[] tempit = null;
        int len = 0;
        // Modes 1 to 3 add nothing to the page, 4 and 5 take the save branch, and any other value
        // falls to the default form view.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
            case 5:
                // The role check is repeated here, so only role 1 sessions can write, matching the
                // form view, which shows the tier editor only to role 1.
                if (session.getRole() == 1) {
                    // "save2" is the hidden field the form always posts with value "1", and the
                    // save button sets it to "1" again; the update runs only when isChecked
                    // accepts it.
                    boolean save1 = ApplicationHelper.isChecked(ApplicationHelper.getFormValue(request, "save2"));

                    if (save1) {
                        try {
                            // calcTotal_Vat in the page script writes a comma before every pair,
                            // for example ",10:5,20:3%", which is why a ',' trim follows the ':'
                            // trim.
                            String WS = ApplicationHelper.getRawParam(request, "SDiscount");
                            WS = ApplicationHelper.trimChar(WS, ':');
                            WS = ApplicationHelper.trimChar(WS, ',');
                            // Both the new string and the product id pass through escapeSql before
                            // being placed inside single quotes, and only the row whose ID matches
                            // is changed.
                            db.execute("UPDATE `services` SET  `SDiscount` ='" + escapeSql(WS) + "'"
                                    + " WHERE `ID` ='" + escapeSql(productID) + "'  "); 
                            // The activity entry joins localized words with the module name and
                            // the product id, for example "Edited whole sale price switching rate
                            // for <module> with ID:42", and is written only after the update has
                            // not thrown.
                            ApplicationHelper.logActivity(request, session, db,
                                    ApplicationHelper.localize(session, "Edited") + " "
                                            + ApplicationHelper.localize(session, "whole sale") + " "
                                            + ApplicationHelper.localize(session, "price") + " "
                                            + ApplicationHelper.localize(session, "switching") + " "
                                            + ApplicationHelper.localize(session, "rate") + " "
                                            + ApplicationHelper.localize(session, "for") + " "
                                            + session.getModuleName() + " "
                                            + ApplicationHelper.localize(session, "with") + " ID:" + productID);
                            // The success message is set last, so a failure in the update or in
                            // logging leaves it unset.
                            session.setSuccessMessage(
                                    ApplicationHelper.localizeCaption(session, "Whole sale price switching rate saved"));
                        } catch (SQLException ex) {
                            // A database error is only logged, with getServletInfo as the source
                            // label, and no session message is set, whereas any other exception
                            // shows its message to the user.
                            ApplicationHelper.logError(db.getDbSource(), ex, session, getServletInfo());
                        } catch (Exception extz) {
                            session.setErrorMessage(extz.getMessage());
                        }
                        // This runs after success or failure and shows whatever message the
                        // session now holds; when save2 is not checked nothing is appended at all.
                        ApplicationHelper.appendReply(content, session, null);
                    }
                }
                break;
            // The hidden rpMode of 5 makes the next submit of this form take the save branch.
            default:
                // bring up the fields
                ApplicationHelper.writeHiddenFields(content, session, script, new String[] {
                        "rpMode" , "5" , "action" , "Admin_ServPriceWSaleEdit.jsp" });
                resultSet = db.query("select * from `services` where `ID`='" + escapeSql(productID) + "'");

                // With no matching row only the error reply is added and the switch ends, so no
                // table is drawn, but writePage below still renders the page.
                if (!resultSet.next()) {
                    session.setErrorMessage(ApplicationHelper.localizeCaption(session, "Record not found"));
                    ApplicationHelper.appendReply(content, session, null);
                    break;
                }

                // edit table
                ApplicationHelper.appendHtml(content,
                        "       <table  class=\"table table-condensed table-striped\"   >");
                // 1. product ID
                ApplicationHelper.appendHtml(content, "<tr><td>ID:</td><td>"
                        + ApplicationHelper.escapeAttr(resultSet.getString("ID")) + "</td></tr>");

                // 2.service name
                ApplicationHelper.appendHtml(content, "<tr><td>" + ApplicationHelper.localizeCaption(session, "Name")
                        + ":</td><td>" + ApplicationHelper.escapeAttr(resultSet.getString("Name")) + "</td></tr>");

                // 3.Price
                ApplicationHelper.appendHtml(content, "<tr><td>" + ApplicationHelper.localizeCaption(session, "Price")
                        + ":</td><td>" + session.getCurrencySymbol() + " "
                        + ApplicationHelper.formatNumber(resultSet.getDouble("Price"), 2) + "</td></tr>");
                // ID, name and price show for every role; the tier editor below is added only for
                // role 1.
                ApplicationHelper.appendHtml(content, "</table>");

                if (session.getRole() == 1) {
                    // The stored string can be null or empty for a product that has no tiers, and
                    // hasText keeps the split from running on it.
                    String discount = resultSet.getString("SDiscount");

                    // discount/freebies
                    ApplicationHelper.appendHtml(content, "<hr class=\"clear\" width=\"100%\" /><h3 class=\"underline\">"
                            + ApplicationHelper.localizeCaption(session, "Add/Remove  Whole Sale Price Switching Rates")
                            + "</h3>"
                            + "<p class='notice center'>" + ApplicationHelper.localizeCaption(session,
                                    "Please ensure that the minimum quantities are entered in ascending order")
                            + "</p>  "
                            + "<div  class=\"scrolldiv table-responsive\" >"
                            + "       <table  class=\"table table-condensed table-striped\"  id=\""
                            + script + "SalesItems\"  >"
                            + "       \t<tbody>"
                            + "<tr>"
                            // srl num
                            + "<th>" + ApplicationHelper.localizeCaption(session, "S/N") + "</th>"
                            // qty
                            + "<th>" + ApplicationHelper.localizeCaption(session, "Minimum Quantity") + "</th>  "
                            // rate
                            + "<th>" + ApplicationHelper.localizeCaption(session, "Reduction( Amount or % )") + "</th>"
                            // price
                            + "<th>" + ApplicationHelper.localizeCaption(session, "Price") + "</th>"
                            // delete button
                            + "<th></th>"
                            + "</tr>");
                    // lsrlno counts every split entry, including skipped ones, so row ids can have
                    // gaps; the S/N cells are renumbered by sortcartitem when the script runs on
                    // load.
                    int lsrlno = 0;
                    if (ApplicationHelper.hasText(discount)) {
                        tempit = discount.split(",");
                        // Only the first len entries, as counted by countItems, are turned into
                        // rows.
                        len = ApplicationHelper.countItems(tempit);

                        for (int i = 0; i < len; i++) {
                            lsrlno++;
                            // each entry is "minimumQty:reduction"
                            String[] parts = tempit[i].split(":");
                            // An entry with no ':' gives one part and is skipped. "10:5" gives
                            // quantity 10 and reduction 5. The price cell takes a reduction
                            // containing "%" as a percentage of Price and any other as a flat
                            // amount: with Price 200, "5%" shows 190 and "15" shows 185. The
                            // hidden last cell holds lsrlno, and addcartrow reads it to number the
                            // next row.
                            if (parts.length != 1) {
                                ApplicationHelper.appendHtml(content,
                                        "<tr class=\"item\" id=\"" + script + "item_" + lsrlno + "\">"
                                        // srl num
                                        + "<td>" + (lsrlno) + "</td>"
                                        // qty
                                        + "<td>" + "<input class=\"inlineeditor2 \" value=\""
                                        + ApplicationHelper.escapeAttr(parts[0]) + "\" onchange=\"pU.ps." + script
                                        + ".calcTotal_Vat(true)\" errmsg=\"Enter the Minimum Qty\" /></td>"
                                        // rate
                                        + "<td><span>" + ApplicationHelper.formatPriceText(resultSet.getDouble("Price")) + " - </span>"
                                        + "<input class=\"inlineeditor2 \" value=\"" + ApplicationHelper.escapeAttr(parts[1])
                                        + "\" onchange=\"pU.ps." + script
                                        + ".editQtyPrice(this)\" errmsg=\"Enter the Reduction Rate\" /></td>"
                                        // price
                                        + "<td><input class=\"inlineeditor2  \" value=\""
                                        + ApplicationHelper.formatNumber(resultSet.getDouble("Price") - (parts[1].contains("%")
                                                ? resultSet.getDouble("Price") * ApplicationHelper.parseRate(parts[1]) / 100.0
                                                : ApplicationHelper.parseRate(parts[1])),
                                                session.decimalPlaces)
                                        + "\" onchange=\"pU.ps." + script
                                        + ".editQtyPrice2(this)\" /></td>"
                                        // tools
                                        + "<td><a title=\"Click to remove this item\" onclick=\"pU.ps." + script
                                        + ".deletecartitem(" + lsrlno
                                        + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                        // row number
                                        + "<td class=\"hide\">" + lsrlno + "</td>"
                                        + "</tr>");
                            }
                        }
                    }

                    // The tier table closes after the saved rows, and the script adds one blank
                    // row on load.
                    ApplicationHelper.appendHtml(content, "</tbody></table></div>");
                    // The hidden SDiscount starts with the stored string, but the calcTotal_Vat
                    // call at the end of the script rebuilds it from the rows straight away. Only
                    // rows with a nonzero quantity are kept, each as ",qty:rate", so deleted or
                    // blank rows drop out of what is posted.
                    ApplicationHelper.appendHtml(content, "<input type=\"hidden\" name=\"ID\" value=\""
                            + ApplicationHelper.escapeAttr(productID) + "\" />"
                            + "<input id=\"" + script + "SDiscount\" name=\"SDiscount\" "
                            + "type=\"hidden\" value=\"" + ApplicationHelper.escapeAttr(discount) + "\" />"
                            + "<input name=\"save2\" id=\"" + script
                            + "saveoption\" type=\"hidden\" value=\"1\" />");

                    // The button sets saveoption, the save2 field, to "1" and submits the form
                    // with id <script>regeditform. In the script, editQtyPrice turns a reduction
                    // into a price (DefaultPrice 200 and "5%" give 190), and editQtyPrice2 caps an
                    // entered price at DefaultPrice and turns it into a percentage (150 gives
                    // "25%"). Both do nothing when DefaultPrice is 0 or less, and editQtyPrice2
                    // also does nothing when the quantity is 0. addcartrow adds an empty row
                    // unless the last row's quantity is 0.
                    ApplicationHelper.appendSaveButton(content, session, script,
                            "<input form=\""+script+"regeditform\" class=\"btn btn-primary pull-right\" onclick=\"$$('" + script
                                    + "saveoption').value='1'\"  type=\"submit\" value=\""
                                    + ApplicationHelper.localizeCaption(session, "Save  rates") + "\" />");

                    // javascript for editing the freebies a.k.a discount rate table
                    ApplicationHelper.appendHtml(content, "<script type=\"text/javascript\"> pU.ps." + script
                            + ".DefaultPrice="
                            + resultSet.getString("Price") + ";\n"

                            + " pU.ps." + script + ".editQtyPrice=function(ele)\n"
                            + "{\n"
                            + "if(pU.ps." + script + ".DefaultPrice<=0) return;\n"
                            + " var actrowc=$(ele).parent().parent().children('td');\n"
                            + " var tqty1=1*filter($(actrowc[1]).children().eq(0).val());\n"
                            + " var rate=$(actrowc[2]).children().eq(1).val();\n"
                            + " var newprice= pU.ps." + script
                            + ".DefaultPrice -   (rate.indexOf('%')>-1?(filter(rate)/100)*pU.ps." + script
                            + ".DefaultPrice :filter(rate))  ;\n"
                            + " newprice=todecimal(newprice, " + session.decimalPlaces
                            + ");\n"
                            + "  $(actrowc[3]).children().eq(0).val(newprice);\n"
                            + "	pU.ps." + script + ".calcTotal_Vat(true);\n"
                            + "}\n"

                            + " pU.ps." + script + ".editQtyPrice2=function(ele)\n"
                            + "{\n"
                            + "if(pU.ps." + script + ".DefaultPrice<=0) return;\n"
                            + " var actrowc=$(ele).parent().parent().children('td');\n"
                            + " var tqty1=1*filter($(actrowc[1]).children().eq(0).val());\n"
                            + " if(tqty1==0) return;" // we cant create new row where quantity is zero
                            + " var tprice=filter($(actrowc[3]).children().eq(0).val());\n"
                            + " if(tprice>pU.ps." + script
                            + ".DefaultPrice) tprice=pU.ps." + script + ".DefaultPrice;\n"
                            + " var newrate= ((pU.ps." + script
                            + ".DefaultPrice-tprice)/pU.ps." + script + ".DefaultPrice)*100;\n"
                            + " newrate=todecimal(newrate, 2);\n"
                            + "  $(actrowc[2]).children().eq(1).val(newrate+'%');\n"
                            + "	pU.ps." + script + ".calcTotal_Vat(true);\n"
                            + "}\n"

                            + " pU.ps." + script
                            + ".addcartrow=function(fromblur)\n"
                            + "{\n"
                            + "	var len= $(\"#"+ script + "SalesItems\").find(\"tr\").length;\n"
                            + "var textval='1';\n"
                            + "if(len>1) try{textval= 1*$(\"#"+ script + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(1).children().eq(0).val();}catch(exception){}\n"
                            + "if( textval!=0){"
                            + "	\n"
                            + " var rowlen=0;"
                            + " try{rowlen=1*$(\"#"+ script + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
                            + "  rowlen+=1;"
                            + "	\n"
                            + "	//construct object\n"
                            + " var cartitemid='" + script + "item_'+rowlen;"
                            + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                            + " cartitem +='<td>'+len+'</td>';//S/N\n"
                            + " cartitem +='<td><input class=\"inlineeditor2 \" value=\"\" onchange=\"pU.ps." + script + ".calcTotal_Vat(true)\"  /></td>';//Minimum Qty\n"
                            + " cartitem +='<td class=\" \" ><span>'+pU.ps." + script + ".DefaultPrice+' - </span><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU.ps." + script + ".editQtyPrice(this)\" errmsg=\"Enter the reduction rate\"/></td>';//Rate\n"
                            + " cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU.ps." + script + ".editQtyPrice2(this)\" errmsg=\"Enter the New Price\"/></td>';//New Price\n"
                            + " cartitem +='<td><a  onclick=\"pU.ps." + script + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                            + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                            + " cartitem +='</tr>';	\n"
                            + "	//inject into table object\n"
                            + "	$(\"#" + script + "SalesItems\").append(cartitem);\n"
                            + "cartitem=null;  \n"
                            + " }\n" + "	pU.ps." + script
                            + ".sortcartitem();\n"
                            + "}\n"

                            + " pU.ps." + script + ".calcTotal_Vat=function(fromblur)\n"
                            + "{\n"
                            + "	var obj= $(\"#" + script + "SalesItems\").find(\"tr\")\n"
                            + "	var len=obj.length;\n"
                            + "	var i=1;"
                            + "     var Amount='';\n"
                            + "	obj= $(\"#" + script + "SalesItems\").find(\"tr\")\n"
                            + "	len=obj.length;\n"
                            + "	i=1;"
                            + "	for(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "	{\n"
                            + " var chil=$(obj[i]).children();\n"
                            + "   var valo=$(chil[1]).children().eq(0).val();\n"
                            + "   var valo2=$(chil[2]).children().eq(1).val();\n"
                            + "     valo=filter(valo);\n "
                            + "     valo2=filter3(valo2);\n "
                            + "		if(valo!=0) Amount+=','+valo+':'+valo2;\n"
                            + "	}\n"
                            + "$$('" + script + "SDiscount').value=Amount;"
                            + "pU.ps." + script + ".addcartrow(fromblur);\n"
                            + "}\n"

                            + " pU.ps." + script + ".deletecartitem=function(ind)\n"
                            + "{\n"
                            + "	//delete item from table \n"
                            + "	$(\"#" + script + "item_\"+ind).remove();\n"
                            + "	\n"
                            + "	pU.ps." + script
                            + ".calcTotal_Vat();\n"
                            + "	return false;\n" + "	\n" + "}\n"

                            + " pU.ps." + script + ".sortcartitem=function()\n"
                            + "{\n"
                            + "	var obj= $(\"#" + script + "SalesItems\").find(\"tr\")\n"
                            + "	var len=obj.length;\n"
                            + "	var i=1;\n"
                            + "	for(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "	{\n"
                            + "		$(obj[i]).children()[0].innerHTML=(i);\n" + "	}\n"
                            + "}\n"
                            + "pU.ps." + script + ".calcTotal_Vat();\n"
                            + "				  </script> \n");
                }
                // resultSet is closed here, on the path where the row was found and the page was
                // drawn.
                ApplicationHelper.appendHtml(content, "</div>");
                resultSet.close();
                break;
        }

        // Every rpMode ends here, and the title is the module name plus a fixed suffix passed
        // through localizeCaption.
        ApplicationHelper.writePage(request, response, db, session,
                ApplicationHelper.localizeCaption(session, session.getModuleName() + " Specific Whole-Sale Price Rates"),
                content, rpMode);
    }

    // escapes a value for use inside a quoted MySQL string literal
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled and each single quote becomes two, so "it's" becomes "it''s" and
        // "a\b" becomes "a\\b" inside the quoted literal; null is returned unchanged.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // The save branch passes this string to logError as the source of the error.
        return "Prod_View";
    }
}
