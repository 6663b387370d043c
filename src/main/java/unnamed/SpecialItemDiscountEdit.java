/*
 * Shows a form for creating or editing one row of special_items_discounts, or saves a posted form
 * back to that table. The rpMode request parameter chooses the branch. Modes 4 and 5 read the
 * posted fields, build an UPDATE when ID is positive or an INSERT otherwise, run it, then log the
 * action and leave a message in the session. Modes 1 to 3 add nothing. Any other value renders the
 * form, pre-filled from the stored row when ID is positive. The form posts back with rpMode 5
 * through a hidden field, so submitting it reaches the save branch. Every branch ends by handing
 * the built HTML to the shared page renderer.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SpecialItemDiscount_Edit", urlPatterns = {"/SpecialItemDiscount_Edit", "/SpecialItemDiscount_Edit.jsp"})
public class SpecialItemDiscountEdit extends ApplicationServlet {

    @Override
    public String getServletInfo() {
        // This name is passed to handleDbError when a statement in the save branch throws
        // SQLException.
        return "SpecialItemDiscount_Edit";
    }

    // escapes a value placed inside a single-quoted SQL literal
    private static String escapeSql(String value) {
        // A null stays null so callers can still test for a missing parameter after escaping.
        if (value == null) {
            return null;
        }
        // Each backslash is doubled, then each single quote is doubled, so O'Brien\x becomes
        // O''Brien\\x.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
        // The request is initialised before the access check, and both run before any parameter is
        // read or any statement is built.
        ApplicationHelper.initRequest(request, response, session, conn);
        ApplicationHelper.checkAccess(request, session, conn, "193", true);
        // The script name prefixes the hidden fields, element ids such as <name>ItemIDS, and the
        // pU.ps.<name> JavaScript namespace used by the form.
        String filename = ApplicationHelper.getScriptName(request);
        StringBuilder html =new StringBuilder();
        // Any value outside 1 to 5 falls to the default branch, which renders the edit form.
        int rpMode=ApplicationHelper.getIntParameter(request,"rpMode");
        switch(rpMode)
        {
            // These modes append no content, so the page renders with an empty body.
            case 1:
            case 2:
            case 3:
                break;
            // Both save modes run the same code; the form's hidden field sends 5.
            case 5:
            case 4:
                try{
                    ApplicationHelper.prepareRequest(request, conn, session);
                    String locationid = ApplicationHelper.getDefaultLocationId(request,session,conn);
                    // An empty default location is stored as 0, which the listing page shows as
                    // ALL.
                    if(locationid == null || locationid.isEmpty()) {
                        locationid ="0";
                    }
                    int id = ApplicationHelper.getIntValue(request,"ID");
                    int ss = ApplicationHelper.getIntValue(request,"Status");
                    // A new record (ID 0) is always saved as enabled, because the form shows the
                    // Status checkbox only for an existing row.
                    if(id==0){
                        ss=1;
                    }
                    String sv =escapeSql(ApplicationHelper.getStringParameter(request,"Discount"));
                    // A blank Discount throws before any statement is built; the generic catch
                    // below turns the message into a session error and nothing is written.
                    if(ApplicationHelper.isBlank(sv)) {
                        throw new ValidationException("Discount value cannot be empty");
                    }
                    String currency =escapeSql(ApplicationHelper.getStringParameter(request,"Currency"));
                    // -1 is stored when no currency is chosen; the listing shows any Currency not
                    // above -1 as Any.
                    if(currency == null || currency.isEmpty()) {
                        currency ="-1";
                    }
                    int minqty = ApplicationHelper.getIntValue(request,"MinimumQty");
                    String itemtype = escapeSql(ApplicationHelper.getStringParameter(request,"ItemType"));
                    // -1 matches the form's Any option for item type.
                    if(itemtype == null || itemtype.isEmpty()) {
                        itemtype ="-1";
                    }
                    // The list is normalised on commas before escaping; the picker script builds
                    // it as comma-prefixed entries such as ,p12.
                    String itemids = escapeSql(ApplicationHelper.normalizeList(ApplicationHelper.getStringParameter(request,"ItemIDS"),','));
                    String description = escapeSql(ApplicationHelper.getStringParameter(request,"Desc"));
                    String startDate = ApplicationHelper.getStringParameter(request,"startDate");
                    // A blank field becomes the bare word NULL, so the column is cleared; any
                    // other text is escaped and wrapped in single quotes. The next three fields
                    // follow the same rule.
                    if(ApplicationHelper.isBlank(startDate)) {
                        startDate ="NULL";
                    } else {
                        startDate="'"+escapeSql(startDate)+"'";
                    }
                    String stopDate = ApplicationHelper.getStringParameter(request,"stopDate");
                    if(ApplicationHelper.isBlank(stopDate)) {
                        stopDate ="NULL";
                    } else {
                        stopDate="'"+escapeSql(stopDate)+"'";
                    }
                    String startTime = ApplicationHelper.getStringParameter(request,"startTime");
                    if(ApplicationHelper.isBlank(startTime)) {
                        startTime ="NULL";
                    } else {
                        startTime="'"+escapeSql(startTime)+"'";
                    }
                    String stopTime = ApplicationHelper.getStringParameter(request,"stopTime");
                    if(ApplicationHelper.isBlank(stopTime)) {
                        stopTime ="NULL";
                    } else {
                        stopTime="'"+escapeSql(stopTime)+"'";
                    }
                    String sql ="";
                    // Without permission 35, the WHERE clause also requires the row's LocationID
                    // to be the session's location or 0, so an ID outside that scope updates no
                    // row.
                    if(id>0){
                        sql="update `special_items_discounts`  set"
                                + "`LocationID`="+locationid+","
                                + "`Status`="+ss+","
                                + "`Discount`='"+sv+"',"
                                + "`Currency`='"+currency+"' ,"
                                + "`MinimumQty`="+minqty+","
                                + "`ItemType`='"+itemtype+"',"
                                + "`ItemIDS`='"+itemids+"',"
                                + "`Desc`='"+description+"',"
                                + "`StartDate`="+startDate+","
                                + "`StopDate`="+stopDate+","
                                + "`StartTime`="+startTime+","
                                + "`StopTime`="+stopTime+""
                                + " where `ID`="+id+(session.hasPermission(35)?"":" and (`LocationID`="+session.getLocationId()+" OR `LocationID`=0)");
                    } else {
                        // MySQL-style INSERT ... SET syntax; no ID column is given, so the
                        // database assigns it, and Status is 1 here.
                        sql="insert into `special_items_discounts`  set"
                                + "`LocationID`="+locationid+","
                                + "`Status`="+ss+","
                                + "`Discount`='"+sv+"',"
                                + "`Currency`='"+currency+"' ,"
                                + "`MinimumQty`="+minqty+","
                                + "`ItemType`='"+itemtype+"',"
                                + "`ItemIDS`='"+itemids+"',"
                                + "`Desc`='"+description+"',"
                                + "`StartDate`="+startDate+","
                                + "`StopDate`="+stopDate+","
                                + "`StartTime`="+startTime+","
                                + "`StopTime`="+stopTime+"";
                    }
                    conn.execute(sql);
                     // update id in case of insert
                    if(id==0){
                        // The generated key replaces 0 so the log entry and message name the new
                        // row.
                        id = conn.lastInsertId();
                    }
                    // Settings are saved only after the statement succeeded, since any exception
                    // above skips this line.
                    ApplicationHelper.saveSettings(request, conn, session);
                    ApplicationHelper.logActivity(request,session,conn,ApplicationHelper.localize(session,"Updated")+" Special Discount "+ApplicationHelper.localize(session,"with")+" ID:"+id);
                    // The message says Updated for inserts as well.
                    session.setMessage("Specified  Special Discount with ID:"+id+" Updated");
                } catch(SQLException sqle){
                    // SQL failures are handed to the shared handler with the connection's last
                    // error; other exceptions, including ValidationException, become a session
                    // error showing only their message.
                    ApplicationHelper.handleDbError(conn.getLastError(),sqle,session,this.getServletInfo());
                } catch(Exception e){
                    session.setError(e.getMessage());
                }
                // The reply is appended after success or failure alike, reflecting whatever
                // message or error the session now holds.
                ApplicationHelper.appendReply(html,session,null);
                break;
            default:
                // ID 0 or below means a new record: no row is read and the form starts empty.
                int dashboardId= ApplicationHelper.getIntParam(request, "ID");
                QueryResult result =null;
                if(dashboardId>0){
                    // The same location restriction as the update is applied, so a row outside the
                    // session's scope is reported as not found.
                    result = conn.query("SELECT * FROM `special_items_discounts` where  `ID`="+dashboardId+ (session.hasPermission(35)?"":" and (`LocationID`="+session.getLocationId()+" OR `LocationID`=0)"));
                    // With no matching row, an error is set, the result is closed and the switch
                    // is left, so the page renders without a form.
                    if(!result.next()){
                        session.setError(ApplicationHelper.translate(session,"Record")+"  "+ApplicationHelper.translate(session,"not found"));
                        result.close();
                        break;
                    }
                }
                // rpMode 5 in the hidden fields sends the submitted form to the save branch.
                ApplicationHelper.appendHiddenFields(html,session,filename,new String[]{"rpMode","5"});
                // ID and Status appear only for an existing row; inside this block result is never
                // null, so the inner null checks always pick the stored values.
                if(result!=null)
                {
                    ApplicationHelper.appendTextField(html, session,"ID", (result!=null?result.getString("ID"):""),
                            ApplicationHelper.translate(session,"Special Discount") +" ID",filename+"_ID");
                    ApplicationHelper.appendCheckboxField(html, session,"Status", "1", "0",
                            result!=null?result.getInt("Status")==1:true,ApplicationHelper.translate(session,"Status")+"("+ApplicationHelper.translate(session,"enable")+"/"+ApplicationHelper.translate(session,"disable")+")",null,new String[0]);
                }
                // Discount is kept as text and may hold either an amount or a percentage.
                ApplicationHelper.appendTextInput(html, session,"Discount", (result!=null?result.getString("Discount"):""),
                        ApplicationHelper.translate(session,"Discount (direct amount or %)"));
                ApplicationHelper.appendTextInputMaxLength(html, session,"Desc", (result!=null?result.getString("Desc"):""),ApplicationHelper.translate(session,"Description"),100);
                ApplicationHelper.appendLocationSelect(html,session,result!=null?result.getString("LocationID"):"",null,"");
                // -1 is passed as the currency for a new record, matching the value the save
                // branch stores for no currency.
                ApplicationHelper.writeCurrencyByIndexFlag(html,session, filename, result!=null?result.getInt("Currency"):-1,false);
                ApplicationHelper.appendIntegerInputField(html, session,"MinimumQty",result!=null?result.getString("MinimumQty"):"0",
                        ApplicationHelper.translate(session,"Minimum Qty"),false);
                // Option values -1, 0 and 1 match the listing: -1 shows Any, 1 the service name,
                // anything else the product name. On a new record no option is marked selected, so
                // the first one, Any, is shown.
                ApplicationHelper.appendSelectRow(html, session,ApplicationHelper.translate(session,"Item Type"),
                    "<select class=\"form-control\" name=\"ItemType\" >"+
                            "<option value=\"-1\" "+(result!=null && result.getInt("ItemType")==-1?"selected":"")+" >Any</option>"+
                            "<option value=\"0\" "+(result!=null && result.getInt("ItemType")==0?"selected":"")+" >"+session.getProductName() +" Only</option>"+
                            "<option value=\"1\" "+(result!=null && result.getInt("ItemType")==1?" selected":"")+" >"+session.getServiceName()+" Only</option>"+
                     "</select>");
                // The field is read-only; it is filled only by the picker links below or emptied
                // by Clear items.
                ApplicationHelper.appendPickerField(html, session, "", "ItemIDS", result!=null?result.getString("ItemIDS"):"",
                ApplicationHelper.translate(session,"Specific Items ID (Optional)"),false,new String[]{"id",filename+"ItemIDS","readonly","readonly"});
            // Item mode 2 shows both add links, 1 shows only the 'p' link, 0 only the 's' link;
            // the 'c' link appears when the UseProductsAttributes setting is 1. Each picker is
            // created only if pU does not already hold it. showItemSelector clears and re-filters
            // the picker's second filter input, opens the picker bound to the link's hidden input,
            // then focuses that filter. updatecart appends a comma, the input's pstype and the
            // chosen row's first cell, so picking row 12 from the 'p' picker appends ,p12.
            int itemmode=session.getItemMode();
            ApplicationHelper.appendRaw(html,"<div class=\"right\"><p class=\"link inline mr20\" onclick=\"$$('"+filename+"ItemIDS').value=''\"><span>Clear items</span></p>"+
                    ((itemmode==1 || itemmode==2)?
                    "<p class=\"link inline mr10\" onclick=\"pU.ps." + filename + ".showItemSelector(this,'p')\"><input pstype=\"p\" class=\"hidden-accessible\"  popupcallback=\"pU.ps."+filename+".updatecart\"/><span>Add "+session.getServiceName()+"-item </span></p>":"")+
                    ((itemmode==0 || itemmode==2)?
                    "<p class=\"link inline\" onclick=\"pU.ps." + filename + ".showItemSelector(this,'s')\"><input pstype=\"s\" class=\"hidden-accessible\"  popupcallback=\"pU.ps."+filename+".updatecart\"/><span>Add "+session.getProductName()+"-item </span></p>":"")+
                    ((session.getIntSetting("UseProductsAttributes")==1)?
                    "<p class=\"link inline ml10\" onclick=\"pU.ps." + filename + ".showItemSelector(this,'c')\"><input pstype=\"c\" class=\"hidden-accessible\"  popupcallback=\"pU.ps."+filename+".updatecart\"/><span>Add item-"+session.getAttributeName()+" </span></p>":"")+
                    "</div>"+
                  "<script>"+(
                          (itemmode==1 || itemmode==2)?
                          "if(!pU[\"productpicker\"])" +
                        "        {" +
                        "        pU.create_productpicker();\n" +
                        "        }":"")
                         +((itemmode==0 || itemmode==2)?
                        "if(!pU[\"servicepicker\"])" +
                        "        {" +
                        "        pU.create_servicepicker();\n" +
                          "        }":"")
                        +(session.getIntSetting("UseProductsAttributes")==1?
                        "if(!pU[\"prodcategorypicker\"])" +
                        "        {" +
                        "        pU.create_prodcategorypicker();\n" +
                          "        }":"")
                        +
                        "pU.ps."+filename+".showItemSelector=function(td,type)\n" +
                        "{\n"+
                        " if(type=='p'){"+
                        "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();" +
                        "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));" +
                        "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();" +
                        "   }"+
                        " else if(type=='s'){"+
                        "pU.servicepicker.dpDiv.find('.servicepoptable input.filter').eq(1).val('').keyup();" +
                        "pU.servicepicker.setCurrentinstance_Show($(td).children('input').eq(0));" +
                        "pU.servicepicker.dpDiv.find('.servicepoptable input.filter').eq(1).focus();" +
                        "    }"+
                        " else{"+
                        "pU.prodcategorypicker.dpDiv.find('.prodcategorypoptable input.filter').eq(1).val('').keyup();" +
                        "pU.prodcategorypicker.setCurrentinstance_Show($(td).children('input').eq(0));" +
                        "pU.prodcategorypicker.dpDiv.find('.prodcategorypoptable input.filter').eq(1).focus();" +
                            "   }"+
                        "};\n"+
                        " pU.ps."+filename+".updatecart=function(active_element,tr_)\n" +
                        "{\n"+
                        "var type_=','+$(active_element).attr('pstype')+$(tr_).children('td')[0].innerHTML;" +
                        "$$('"+filename+"ItemIDS').value+=type_;" +
                        "}\n"+
                  "</script>");

                // Stored NULL dates and times, as well as new records, pass -1 to the range
                // widgets.
                ApplicationHelper.appendDateRange(html,session,ApplicationHelper.translate(session,"Date Period"),
                        (result!=null?ApplicationHelper.orDefault(result.getString("StartDate"),"-1"):"-1"),
                        (result!=null?ApplicationHelper.orDefault(result.getString("StopDate"),"-1"):"-1"),"");
                ApplicationHelper.appendTimeRange(html,session,ApplicationHelper.translate(session,"Time Period"),
                        (result!=null?ApplicationHelper.orDefault(result.getString("StartTime"),"-1"):"-1"),
                        (result!=null?ApplicationHelper.orDefault(result.getString("StopTime"),"-1"):"-1"));
                ApplicationHelper.appendFormScript(html,session,filename);
                // The result is closed only after the last field has read from it.
                if(result!=null)
                    result.close();
                break;
        }
        // Runs for every mode, so save replies, errors and the form all reach the client through
        // this one call.
        ApplicationHelper.renderPage(request, response, conn, session, ApplicationHelper.translate(session,"Edit")+" "
                +ApplicationHelper.translate(session,"Special Item Discount"),html,rpMode);
    }

}
