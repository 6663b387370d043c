package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Bulk stock transfers between warehouses.
 */
@WebServlet(name = "StockTransferBulk", urlPatterns = {"/StockTransferBulk", "/StockTransferBulk.jsp"})
public class StockTransferBulkServlet2 extends ApplicationServlet {
  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {
    
    ApplicationHelper.checkAccess(request, response, user, db);
    ApplicationHelper.checkModulePrivilege(request, user, db,  "104",true);
    String scriptName = ApplicationHelper.getScriptName(request);

    String sqlerrormsg = "";

    StringBuilder content = new StringBuilder();
    StringBuilder oContent;
    int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
    switch (rpMode) {
      case 4:
      case 5:
        //update
        oContent = new StringBuilder();
        try {
          ApplicationHelper.applyDebugFlag(request, db, user);
          String DateTransfered = "";
          if(user.hasPrivilege(235))
           DateTransfered = ApplicationHelper.getDateIfPresent(request, user, "DateTransfered");

          if (DateTransfered.isEmpty()) DateTransfered = ApplicationHelper.getToday();
          String SWareHouseID = ApplicationHelper.getStringParam(request, "WareHouseID");
          String DWareHouseID = ApplicationHelper.getStringParam(request, "DestWareHouseID");
          String Remarks= ApplicationHelper.getTextParam(request, "Remarks", 200);
          if (ApplicationHelper.isBlank(DateTransfered))
            throw new ValidationException("Date Transfered not provided");

          if (ApplicationHelper.isBlank(DWareHouseID))
            throw new ValidationException("Source " + user.getWarehouseLabel() + " not Selected");

          if (ApplicationHelper.isBlank(Remarks))
            throw new ValidationException("Remarks not provided");

          if (DWareHouseID.equalsIgnoreCase(SWareHouseID))
            throw new ValidationException(ApplicationHelper.translate(user, "Source and Destination") + " " + ApplicationHelper.translate(user, user.getWarehouseLabel()) + " " + ApplicationHelper.translate(user, "are the same"));

          if (!user.hasPrivilege(100)) {
            //must be a destination within the location
            QueryResult locationRst = db.query("select `LocationID` from `warehouses` where `ID`='" + escapeSql(DWareHouseID) + "'");
            locationRst.next();
            if (locationRst.getInt("LocationID") != user.getLocationId()) {
              throw new ValidationException(ApplicationHelper.translate(user, "Selected Destination") + "  " + ApplicationHelper.translate(user, user.getWarehouseLabel()) + " "
                + ApplicationHelper.translate(user, "is not in your") + " " + ApplicationHelper.translate(user, user.getLocationLabel()));
            }
          }


          int ppc=0;
          if(ApplicationHelper.isTrue(ApplicationHelper.getParam(request, "Updateprices")))
           ppc = ApplicationHelper.parseIntParam(request, "Updateprices");
          db.beginTransaction();
          String transferIDs=null;
          List<String> notices = new ArrayList<>();
          String[] items = ApplicationHelper.split("\n", ApplicationHelper.normalize(ApplicationHelper.getParam(request, "ItemsData")));
          int len=ApplicationHelper.countArray(items);
          for (int i=0;i<len;i++) {//len%3==0
            String ssid = ApplicationHelper.trimValue(items[i]);
            int mc =ApplicationHelper. parseIntOrZero(  ApplicationHelper.trimValue(items[++i]));
            if (mc == 0) mc = 1;
            double qty = ApplicationHelper. parseDoubleOrZero(ApplicationHelper. trimValue(items[++i]));

            double asked = mc * qty;
            if (asked <= 0)
              throw new ValidationException( ApplicationHelper.translate(user, "Quantity to be transferred not provided"));

            //lets make sure we indeed have this


            Map stmtmap = new HashMap();
            stmtmap.put("StockID", ssid);
            if (!user.hasPrivilege(102)) stmtmap.put("LocationID", user.getLocationId() + "");
            QueryResult srst = db.query("SELECT " + SqlBuilder.stockRecordQuery(stmtmap));
            srst.next();
            if (ApplicationHelper.isBlank(srst.getString("ID")))
              throw new ValidationException( ApplicationHelper.translate(user, "The specified stock record not found"));

            if ((srst.getDouble("UnitsInStock") - asked) < 0)
              throw new ValidationException(ApplicationHelper.translate(user, "The specified stock-record does not have up to the specified quantity") + ":" + asked + " " + ApplicationHelper.translate(user, "for transfer. It has") + ": " + srst.getString("UnitsInStock") + " " + ApplicationHelper.translate(user, "Units"));

            //lets handle the reduction
            double currentqty = srst.getDouble("UnitsInStock") - asked;
            if (currentqty < srst.getInt("ReOderLevel")) {
              //notify re-order level
              notices.add("Units in stock:" + currentqty + " of Stock-ID:" + srst.getInt("ID") + " " + user.getProductLabel() + ": " + srst.getString("Product") + " in " + user.getWarehouseLabel() + ": " + srst.getString("WareHouse") + "  is now below re-order level:" + srst.getInt("ReOderLevel"));
            }


            if (ApplicationHelper.sameValue(srst.getString("WID"), DWareHouseID)) {
              throw new ValidationException(ApplicationHelper.translate(user, "Source") + "  " + ApplicationHelper.translate(user, user.getWarehouseLabel()) + ": " + srst.getString("WareHouse") + " " + ApplicationHelper.translate(user, "is the same with destination") + " " + ApplicationHelper.translate(user, user.getWarehouseLabel()));
            }


            //now retreive the corresponding DSID,if not there, create a new record
            int DSID=0;
            QueryResult srstr = db.query("select `ID`,`Currency` from `stocks` where `PID`=" + srst.getString("PID") + " and `WID`='" + escapeSql(DWareHouseID) + "'");

            try {
              srstr.next();

              if (ApplicationHelper.isBlank(srstr.getString("ID")))//No record found
                throw new ValidationException("No record found");

              //record exists,get the SID
              DSID = srstr.getInt("ID");
              String query = ("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+" + asked + "");
              if(ppc==1) query+=(",`UnitCostPrice` =" + srst.getDouble("UnitCostPrice") + " " + ",`SellingPrice` =" + srst.getDouble("SellingPrice") + " " + ",`Currency` ='" + srst.getInt("Currency") + "' " + ",`ToGCRate` =" + srst.getDouble("ToGCRate") + " ");
              db.execute(query + " WHERE `ID` =" + DSID + " ");
            } catch (Exception e) {
              if (DSID != 0) throw e;
              //record doesnt exist,create it
              db.execute("INSERT INTO `stocks` (" + " `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `SellingPrice` , `Currency` , `ToGCRate` ," + " `LastSID` , `LastStockDate` , `ReOderLevel`, `SupplierID` )" + " VALUES ( NULL , '" + srst.getString("PID") + "', " + "'" + escapeSql(DWareHouseID) + "', " + "" + asked + ", " + "" + srst.getDouble("UnitCostPrice") + ", " + "" + srst.getDouble("SellingPrice") + ", " + "'" + srst.getInt("Currency") + "', " + "" + srst.getDouble("ToGCRate") + ", " + "NULL, " + (ApplicationHelper.isBlank(srst.getString("LastStockDate")) ? "NULL, " : "'" + srst.getString("LastStockDate") + "', ") + "'" + srst.getString("ReOderLevel") + "', " + "'" + srst.getString("SupplierID") + "'" + " )");
              DSID = db.getLastInsertId();
            }

            //square firat the source
            db.execute("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + asked + " " + " WHERE `ID` ='" + escapeSql(ssid) + "' ");
            QueryResult chkrst = db.query("SELECT `UnitsInStock` FROM `stocks` WHERE `ID` ='" + escapeSql(ssid) + "' FOR UPDATE");
            chkrst.next();
            if (chkrst.getDouble("UnitsInStock") < 0)
              throw new ValidationException(ApplicationHelper.translate(user, "The specified stock-record does not have up to the specified quantity") + ":" + asked + " " + ApplicationHelper.translate(user, "for transfer. It has") + ": " + (chkrst.getDouble("UnitsInStock") + asked) + " " + ApplicationHelper.translate(user, "Units"));

            //lets save this data
            db.execute("INSERT INTO `stocktransfer` (" + "`ID` ," + "`SSID` ," + "`DSID` ," + "`Qty` ," + "`Currency` ," + "`UnitCostPrice` ," + "`ToGCRate` ," + "`Remarks`," + "`DateTransfered`," + "`DateTime` ," + "`DateTime_` ," + "`UserID`" + ")" + "VALUES (seq_next_val('stocktransfer')  , '" + escapeSql(ssid) + "'" + ", '" + DSID + "'" + ", '" + asked + "'" + ", '" + srst.getInt("Currency") + "'" + ", '" + srst.getDouble("UnitCostPrice") + "'" + ", '" + srst.getDouble("ToGCRate") + "'" + ",'" + escapeSql(Remarks) + "'" + ", '" + escapeSql(DateTransfered) + "'" + ",UTC_TIMESTAMP() " + ",UTC_TIMESTAMP() " + ", '" + user.getUserId() + "' " + "  )   ");
            int ri=db.getLastSequenceValue();
            if(transferIDs==null) transferIDs=ri+"";
            else
            transferIDs+=","+ri;
            
          }


          ApplicationHelper.getSessionUser(request, db, user);
          if (db.commit()) {
            for (String notice : notices) ApplicationHelper.notifyUsers(user, db, 41, notice);
            ApplicationHelper.logActivity(request, user, db, ApplicationHelper.getStringLabel(user, "Registered") + " " + ApplicationHelper.getStringLabel(user, "stock") + " " + ApplicationHelper.getStringLabel(user, "transfers") + " " + ApplicationHelper.getStringLabel(user, "with") + " ID:" + transferIDs);
            ApplicationHelper.notifyUsers(user, db, 13,ApplicationHelper.translate(user, "Registered") + " " + ApplicationHelper.getStringLabel(user, "stock") + " " + ApplicationHelper.getStringLabel(user, "transfers") + " " + ApplicationHelper.getStringLabel(user, "with") + " ID:" + transferIDs);
            user.setSuccessMessage(ApplicationHelper.translate(user, "Stock transfers with") + " IDs:" + transferIDs + " " + ApplicationHelper.translate(user, "registered") + "<br/> <a  href='StockTransferPrint.jsp?_durl=1&IDs=" + transferIDs + "'>" + ApplicationHelper.translate(user, "Open for Print") + "</a>");
            ApplicationHelper.appendStockItems(db, user, request, oContent);
          } else {
            throw new ValidationException(db.getLastError());
          }

        } catch (SQLException ex) {
          ApplicationHelper.reportError(db.getLastQuery(), ex, user, getServletInfo());
        } catch (Exception ex) {
          user.setErrorMessage(ex.getMessage());
        }
        ApplicationHelper.appendSection(content, user, oContent.toString());
        break;
      case 1:
      case 2:
      case 3:
        break;
      default:

        ApplicationHelper.writeHeaderInputs(content, user, scriptName, new String[]{
          "rpMode", "4",
          "onpostformreset", "pU.ps." + scriptName + ".resetform",
          "action", "StockTransferBulk.jsp",
          "validator", "pU.ps." + scriptName + ".Validate",
          "confirmmessage", "pU.ps." + scriptName + ".confirmmessage"});


        if(user.hasPrivilege(235))
        ApplicationHelper.writeDateField(content, user, "DateTransfered", "", "", ApplicationHelper.translate(user, "Date Transferred"), true);
        //we need a source store
        ApplicationHelper.writePickerWithCallback(content, user, "warehousepicker", "WareHouseID", "", ApplicationHelper.translate(user, "Source") + " " + ApplicationHelper.translate(user, user.getWarehouseLabel()), true, true, "", new String[]{"onchangecallback",
          "pU.ps." + scriptName + ".resetform0();"
            + "$$('SaleItemPopWareHouseID').value=$$$('" + scriptName + "WareHouseID');"
            + "$$('SaleItemPopShowStockOnly').value='1';"
            + "$('#invoiceitempop_form').submit();",
          "id", scriptName + "WareHouseID"});

        ApplicationHelper.writePickerWithCallback(content, user, "warehousepicker", "DestWareHouseID", "", ApplicationHelper.translate(user, "Destination") + " " + ApplicationHelper.translate(user, user.getWarehouseLabel()), true, true, "", new String[]{
          "id", (scriptName + "DestWareHouseID")});

        ApplicationHelper.writeSearchInput(content, user,  ApplicationHelper.translate(user, "Barcode /StockID"), "<div class=\"input-group\" > "
            + "    <input size=\"6\"  type=\"text\" id=\"" + scriptName + "SearchStockID\"   onkeypress=\"doonenter(event,function(){pU.ps." + scriptName + ".selectsearchstockid($$('" + scriptName + "SearchStockID'),$$('" + scriptName + "Qtyf'));"
            + " return false;})\" />"
            
            + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + scriptName + "SearchStockID')\"/>"
            
            + "     " + ApplicationHelper.translate(user, "Qty") + ": <input size=\"5\"  type=\"text\" id=\"" + scriptName + "Qtyf\" value=\"" + (user.getPreferenceInt("BarcodeScanner") == 1 ? "1" : "") + "\" class=\"numeric\" "
            
            + " onkeypress=\"doonenter(event,function(){pU.ps." + scriptName + ".selectsearchstockid($$('" + scriptName + "SearchStockID'),$$('" + scriptName + "Qtyf')); return false;})\" />"
            + "<input type=\"button\"   value=\"+\" title=\"" + ApplicationHelper.translate(user, "Add to cart") + "\"  "
            + "onclick=\"pU.ps." + scriptName + ".selectsearchstockid($$('" + scriptName + "SearchStockID'),$$('" + scriptName + "Qtyf')); return false;\"/>"
            + "</div>");

        //write the table headers;
        ApplicationHelper.appendRaw(content, "     \n" + "<hr class=\"clear\" width=\"100%\" /><div  class=\"scrolldiv table-responsive\">       <table  class=\"table table-condensed table-striped SalesItems\"  id=\"" + scriptName + "SalesItems\" >" + "<thead>" + "<tr>" + "<th>" + ApplicationHelper.translate(user, "S/N") + "</th>" + "<th>" + ApplicationHelper.translate(user, "Description") + "</th>" + "<th>" + ApplicationHelper.translate(user, "Qty") + "</th>" + "<th>" + ApplicationHelper.translate(user, "Units In Stock") + "</th>" + "<th></th>" + "</tr>" + "</thead>" + "<tbody>" + "</tbody>" + "</table>" + "</div>");
        //add fields to hold the data
        ApplicationHelper.writeHiddenField(content, user, "Items", "", new String[]{
          "id", (scriptName + "Items")});
        //the data
        ApplicationHelper.writeHiddenField(content, user, "ItemsData", "", new String[]{
          "id", (scriptName + "ItemsData")});




        ApplicationHelper.writeTextArea(content, user, "Remarks", "", ApplicationHelper.translate(user, "Remarks"), null, true, new String[]{
          "maxlength", "200",
          "rows", "3"});

        ApplicationHelper.writeCheckbox(content, user, "Updateprices", "1", "0", false, ApplicationHelper.translate(user, "Update destination stock-record's cost and selling price"), null, new String[]{});

        ApplicationHelper.writeFormButtons(content, user, scriptName, ApplicationHelper.translate(user, "Cancel"), ApplicationHelper.translate(user, "Do Transfer"));
        ApplicationHelper.appendRaw(content, "<script type=\"text/javascript\">");

        //some javascript
        String scriptcontent = "";
        ApplicationHelper.appendRaw(content, "if(!pU[\"invoiceitempoppicker\"]) "
            + "       { "
            + "       pU.createPopupPicker('invoiceitempoppicker','invoiceitempop','InvoiceSalesItemsPopJS.jsp',3,0,null); "
            + "       }pU.ps." + scriptName + ".activerow=null;\n"
            + "\t  pU.ps." + scriptName + ".confirmmessage=function()\n"
            + "{\n"
           + " return '"+ApplicationHelper.translate(user, "About to execute bulk stock transfer") +".\\n"+ApplicationHelper.translate(user, "SHOULD I CONTINUE") +"?';"
            + "};\n"
            + " pU." + "ps." + scriptName + ".Validate=function()\n"
            + "{\n"
            + "\tif ($$$('" + scriptName + "WareHouseID')==\"\" ) {alert('" + ApplicationHelper.translate(user, "Select the  source") + " " + ApplicationHelper.translate(user, user.getWarehouseLabel()) + "');return false;}\n"
            + "\tif ($$$('" + scriptName + "DestWareHouseID')==\"\" ) {alert('" + ApplicationHelper.translate(user, "Select the  destination") + " " + ApplicationHelper.translate(user, user.getWarehouseLabel()) + "');return false;}\n"
            + "\tif ($$$('" + scriptName + "WareHouseID')==$$$('" + scriptName + "DestWareHouseID')) {alert('" + ApplicationHelper.translate(user, "Source") + " " + ApplicationHelper.translate(user, user.getWarehouseLabel()) + " " + ApplicationHelper.translate(user, "and destination") + " " + ApplicationHelper.translate(user, user.getWarehouseLabel()) + " " + ApplicationHelper.translate(user, "are the same") + "');return false;}\n"
            + "\t\n"
           
            + "\t\n"
            + "\tvar items=  $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
            + "\tvar len=items.length;\n"
            + "\tvar itemsdata=\"\";\n"
            + "\tvar i=1;\n"
            + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
            + "\t{\n"
            + "\t\tvar sitem=$(items[i]).children();\n"
            + "      if(sitem[5].innerHTML=='') continue;\n"
            + "\n"
            + "var qty_m=1;"
            + " try{qty_m=1*$(sitem[2]).children().eq(1).children().eq(0).val() ;}catch(exception){}"
            + " if(qty_m==0) qty_m=1;" + "\n"
            + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
            + "\t\titemsdata+=\"\" + sitem[5].innerHTML+\"\\n\";\n"
            + "\t\titemsdata+=\"\" + qty_m+\"\\n\";" //measure count
            + "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val() +\"\";\n"//unit count
            + "\t}\n"
            + "$$('" + scriptName + "Items').value=(len-1);"
            + "$$('" + scriptName + "ItemsData').value=itemsdata;"
            + "if(itemsdata=='') {alert('"+ApplicationHelper.translate(user, "the cart is empty")+"'); return false;}"
            + "return true;"
            + "}\n"
            + "pU." + "ps." + scriptName + ".showItemSelector=function(td)\n"
            + "{\n"
            + "pU.ps." + scriptName + ".activerow=$(td).parent();"
            + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).val('').keyup();"
            + "pU.invoiceitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
            + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).focus();"
            + "};\n"
            + "pU." + "ps." + scriptName + ".selectsearchstockid=function(ele,qty)"
            + "{\n"
            + "var dat=filterAlphaNumeric(ele.value);\n"
             + "dat=dat.toUpperCase();"
            + " if(dat=='') {ele.focus();return;}"
            + "if(qty.value=='') {alert('"+ApplicationHelper.translate(user, "Enter a quantity")+"');$('#" + scriptName + "Qtyf').focus();return false;}"
            //search to ensure the specified stock-record id is not already there
            + "var exists=$(\"tr[ssid='R_1_\"+dat+\"']\",$('#" + scriptName + "SalesItems'));"
            + "if(exists.length==0) "
            + "exists=$(\"tr[barcode='R_1_\"+dat+\"']\",$('#" + scriptName + "SalesItems'));"
            + "if(exists.length==0) "
            + "exists=$(\"tr.bc_\"+dat,$('#" + scriptName + "SalesItems'));"
            + "if(exists.length>0) "
            + "{"
            + "  var qtyedito=exists.eq(0).children('td').eq(2).children().eq(0);"
            + "    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );"
            + " qtyedito.change();"
            + "} "
            + "else{"
            + "pU.ps." + scriptName + ".activerow.children('td').eq(2).children().eq(0).val(qty.value);"
            + "  var item=$('.invoiceitempoptable tr.R_1_'+dat);"
            + "if(item.length==0) "
            + "item=$('.invoiceitempoptable tr.bc_'+dat).eq(0);"
            + "if(item.length>0) "
            + "{"
            + "pU.ps." + scriptName + ".updatecart(null,item);"
            + "} "
            + "} "
            + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
            + "ele.value='';\n"
            + "ele.focus();\n"
            + "};\n"
            + " pU.ps." + scriptName + ".showmeasurecscaled=function(active_element,m,mc)\n"
            + "{\n"
            + "active_element.text(m);        "
            + "if(mc!=''){"
            + "var MeasureC=mc.split(',');\n"
            + "var  sele=\"<select style='max-width: 50px;' ><option value='1'>\"+m+\"</option>\";"
            + " var qtym=1;"
            + "for(i=0;i<MeasureC.length;i++)\n"
            + "{"
            + "var it=MeasureC[i].split('_');"
            + "qtym*=it[0];"
            + "sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;"
            + "}"
            + "sele+='<select>';"
            + "active_element.html(sele);"
            + "}"
            + "}\n"
            + " pU.ps." + scriptName + ".updatecart=function(active_element,tr_)\n"
            + "{\n"
            + "var tr=$(tr_);"
            + "\tif ($$$('" + scriptName + "WareHouseID')==\"\") {alert('" + ApplicationHelper.translate(user, "Select the source") + " " + user.getWarehouseLabel() + "'); return;}\n"
            + "\tif ($$$('" + scriptName + "DestWareHouseID')==\"\") {alert('" + ApplicationHelper.translate(user, "Select a destination") + " " + user.getWarehouseLabel() + "'); return;}\n"
            + "pU.ps." + scriptName + ".activerow.attr('ssid',tr.attr('ssid'));\n"
            + "pU.ps." + scriptName + ".activerow.attr('barcode',tr.attr('barcode'));\n"
            + "pU.ps." + scriptName + ".activerow.addClass(tr.attr('barcodevaried'));\n"
            + "\t//update object\n"
            + " var actrowc=pU.ps." + scriptName + ".activerow.children('td');\n"
            + " var datarowc=tr.children('td');\n"
            + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[0].innerHTML;//Description\n"
            +"$(actrowc[2]).children().eq(0).attr('required','required');\n"
            + "pU.ps." + scriptName + ".showmeasurecscaled($(actrowc[2]).children().eq(1),datarowc[7].innerHTML,datarowc[15].innerHTML);\n"
            + " actrowc[3].innerHTML=datarowc[4].innerHTML;//units in stock\n"
            + " actrowc[5].innerHTML=datarowc[3].innerHTML;//StockID\n"
            + "actrowc=datarowc=null;\n"
            + "pU.ps." + scriptName + ".addcartrow(false);"
            + "}\n"
            + " pU." + "ps." + scriptName + ".addcartrow=function(fromblur)\n"
            + "{\n"
            + "\tvar len= $(\"#" + scriptName + "SalesItems\").find(\"tr\").length;\n"
            + "var textval='1';\n"
            + "if(len>1) try{textval= $(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"// check if an item has been selected for the last in the list
            + "if( textval!=''){"
            + "\t\n"
           + " var rowlen=0;"
            + " try{rowlen=1*$(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(6).text();}catch(exception){}\n"//get the last i in the list
            + "  rowlen+=1;"
            + "\t\n"
            + "\t//construct object\n"
            + " var cartitemid='" + scriptName + "item_'+rowlen;"
            + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
            + " cartitem +='<td>'+len+'</td>';//S/N\n"
            + " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + scriptName + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptName + ".updatecart\"/><span>"+ApplicationHelper.translate(user, "Click to select an item") +"</span></td>';//Description\n"
            + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\" errmsg=\"Enter the quantity \" value=\"\" /><span></span></td>';//Qty\n"
            + " cartitem +='<td></td>';//Units in stock\n"
            + " cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
            + " cartitem +='<td class=\"hide\"></td>';//StockID\n"
            + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
            + " cartitem +='</tr>';\t\n"
            + "\t//inject into table object\n"
            + "\t$(\"#" + scriptName + "SalesItems\").append(cartitem);\n"
            + "cartitem=null;  \n"
            + "$('.keydivfocused',$('#" + scriptName + "invoiceform')).removeClass('keydivfocused');\n"
            + "$('#'+cartitemid).children('td').eq(1).addClass('keydivfocused').prev().removeClass('keydivfocused');\n"
            + " }\n"
            + "\tpU.ps." + scriptName + ".sortcartitem();\n"
            + "}\n"
            + " pU." + "ps." + scriptName + ".deletecartitem=function(ind)\n"
            + "{\n"
            + "\t//delete item from table \n"
            + "\t$(\"#" + scriptName + "item_\"+ind).remove();\n"
            + "\t\n"
            + "pU.ps." + scriptName + ".addcartrow(false);"
            + "\treturn false;\n"
            + "\t\n"
            + "}\n"
            + " pU." + "ps." + scriptName + ".resetform0=function()\n"
            + "{\n"
            + "\t$(\" .item\",$(\"#" + scriptName + "SalesItems\")).remove();\n"
            + "pU.ps." + scriptName + ".addcartrow();"
            
            
            + "}\n"
            + " pU." + "ps." + scriptName + ".resetform=function()\n"
            + "{\n"
            + "\t//alert('called');\n"
            + "\t$(\" .item\",$(\"#" + scriptName + "SalesItems\")).remove();\n"
            + "pU.ps." + scriptName + ".addcartrow();"
            + "  if($$('" + scriptName + "DestWareHouseID'))    $$('" + scriptName + "DestWareHouseID').value=''; \n"
            + "};\n"
            + " pU." + "ps." + scriptName + ".sortcartitem=function()\n"
            + "{\n"
            + "//get number of children in SaleItems\n"
            + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
            + "\tvar len=obj.length;\n"
            + "\tvar i=1;\n"
            + "      var $j=0;\n"
            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
            + "\t{\n"
            + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
            + "\t}\n"
            + "pU.ps." + scriptName + ".activerow=$(obj[len-1]);"
            + "}\n"
            + "pU." + "ps." + scriptName + ".addcartrow();\n"
            + "\t\t\t\t  </script> \n");

        break;
    }

    ApplicationHelper.renderPage(request, response, db, user,
       ApplicationHelper.translate(user, "Bulk")+" " +ApplicationHelper.translate(user, user.getWarehouseLabel()) + " " + ApplicationHelper.translate(user, "Stock Transfer") , content, rpMode);



  }

  private static String escapeSql(String value) {
    if (value == null) return "";
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * The servlet info.
   *
   * @return "StockTransferBulk"
   */
  @Override
  public String getServletInfo() {
    return "StockTransferBulk";
  }

}
