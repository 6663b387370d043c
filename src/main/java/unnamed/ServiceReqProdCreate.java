/*
 * Builds and handles a form that records which products, and how many of each, a service needs for
 * a base quantity. When rpMode is outside 1 to 5, renderPage writes the form. The form holds a
 * fixed or pickable service, a base-quantity input, an items table pre-filled from any stored
 * requirement, and client script that edits the rows and serializes them into hidden fields on
 * submit. The form posts back with rpMode 4. That mode, and mode 5, parse the posted ItemsData as
 * alternating product ID and quantity lines, validate them, and upsert the service's row in
 * servicerequirementsprod. Every path ends by passing the accumulated HTML and the mode to
 * ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registers the products, with their quantities, that a service requires for a base quantity.
 */
@WebServlet(name = "ServiceReqProd_Create", urlPatterns = {"/ServiceReqProd_Create", "/ServiceReqProd_Create.jsp"})
public class ServiceReqProdCreate extends ApplicationServlet {

    // Access and module-privilege checks run before anything is read from the request. Two
    // switches on the same mode follow: the first builds the form, the second saves. Modes 1 to 3
    // match neither switch's work, so they only render an empty page body.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "263", true);
        String script = ApplicationHelper.getScriptName(request);
        String errorMessage = "";

        StringBuilder pageHtml = new StringBuilder();
        int RpMode = 0;

        // The form written below sets rpMode to 4, so a submit skips the form branch and runs the
        // save branch in the second switch.
        RpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        // Modes 1 to 5 skip the form. Every other value builds it.
        switch(RpMode){
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            break;
            default:{
                // The form open tag is written only with privilege 236, and the client script
                // below is gated the same way. It wires the form's reset and submit validation to
                // the resetform and Validate functions defined in that script.
                if (session.hasPrivilege(236)) {
                    ApplicationHelper.writeFormOpen(pageHtml, session, script, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + script + ".resetform", "action", "ServiceReqProd_Create.jsp", "validator", "pU.ps." + script + ".Validate"});
                }
                String serviceID = "";
                String serviceName = "";

                //show the service name when a service ID was passed in
                if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "ServiceID"))) {
                    // A passed ServiceID fixes the service: it is kept in a hidden field and shown
                    // read-only instead of offering the picker.
                    serviceID = ApplicationHelper.getRawStringParam(request, "ServiceID");
                    try {
                        // If the lookup fails, the error is logged and serviceName stays empty, so
                        // the read-only field shows nothing.
                        serviceName = lookupServiceName(db, serviceID);
                    } catch (SQLException ex) {
                        ApplicationHelper.logError(db.getConnection(), ex, session, getServletInfo());
                    }
                    // The element id script+"ServiceID" is what the client script reads in
                    // updatecart and clears in resetform.
                    ApplicationHelper.writeHiddenIdField(pageHtml, session, "ServiceID", serviceID, ApplicationHelper.translate(session, session.getServiceTerm()) + "-ID", script + "ServiceID");
                    ApplicationHelper.appendReadonlyField(pageHtml, session, "", serviceName, ApplicationHelper.translate(session, session.getServiceTerm()) + " Name");
                } else {
                    //prompt for the service
                    ApplicationHelper.appendServicePicker(pageHtml, session, "servicepicker", "ServiceID", serviceID, ApplicationHelper.translate(session, session.getServiceTerm()) + "-ID", true, true, "", new String[]{"id", script + "ServiceID"});
                }
                // Defaults to "1" unless BaseQty was passed, as the edit link on the view page
                // does.
                String baseQty="1" ;
                if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "BaseQty"))) {
                    baseQty=ApplicationHelper.getRawStringParam(request, "BaseQty")+"";
                }
                {
                    // The element id script+"BaseQty" is cleared by resetform on the client.
                    ApplicationHelper.appendQuantityInput(pageHtml, session, "BaseQty", baseQty, ApplicationHelper.translate(session, "Base " + " Quantity"), script + "BaseQty", true);
                }
                
                // Items and ItemsData start empty. Validate fills them just before submit: Items
                // with the table row count minus the header, and ItemsData with the
                // newline-separated ID and quantity lines.
                ApplicationHelper.appendHiddenField(pageHtml, session, "Items", "", new String[]{"id", script + "Items"});
                ApplicationHelper.appendHiddenField(pageHtml, session, "ItemsData", "", new String[]{"id", script + "ItemsData"});
                // PIDS acts as a client-side set keyed by "_" plus the product ID. It lets
                // updatecart reject a product already in the list, and deletecartitem removes
                // entries from it.
                ApplicationHelper.appendHtml(pageHtml, " <script> pU.ps." + script + ".PIDS={};\n</script>");// used to store all the Product Objects
                
                // The table id script+"SalesItems" is how every client function finds the rows.
                // Its header row is the first tr, which is why the scripts start counting at index
                // 1.
                ApplicationHelper.appendHtml(pageHtml, "     \n"
                        + "<hr class=\"clear\" width=\"100%\" />"
                        + "<div  class=\"scrolldiv table-responsive \">       <table  class=\"table table-condensed table-striped\" "
                        + " id=\"" + script + "SalesItems\"  >"
                        + "       \t<tbody>"
                        + "<tr>"
                        + "<th>" + ApplicationHelper.translate(session, "S/N") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, session.getProductTerm()) + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Qty") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Unit Measure") + "</th>"
                        + "<th></th>"//waste basket
                        + "</tr>");

                // Pre-filling happens only when a service was passed in.
                if (ApplicationHelper.hasValue(serviceID)) {
                    String[] requirement = null;
                    try {
                        // requirement stays null both when no row exists for the service and when
                        // the query fails, so in either case no rows are pre-filled.
                        requirement = lookupRequirement(db, serviceID);
                    } catch (SQLException ex) {
                        ApplicationHelper.logError(db.getConnection(), ex, session, getServletInfo());
                    }
                    if (requirement != null) {
                        String PID = requirement[0];
                        String PQ = requirement[1];
                        // PIDs and PQtys are parallel comma lists. For example, "12,7" and "2,0.5"
                        // split into ["12","7"] and ["2","0.5"].
                        String[] PIDA = ApplicationHelper.split(",", PID);
                        String[] PQA = ApplicationHelper.split(",", PQ);
                        int len2 = 0;
                        int len1 = ApplicationHelper.arrayLength(PIDA);
                                   // Each product ID is mapped to the quantity at the same
                                   // position, giving 12→2 and 7→0.5. Rows below look the quantity
                                   // up by the ID string the products query returns.
                                   Map<String,String> PIDQ= new HashMap<String,String> ();
                                   for(int j=0;j<len1;j++)
                                   {
                                       PIDQ.put(PIDA[j], PQA[j]);
                                   }

                            
                        // Rows come back in the order the database returns them, not the stored
                        // list order. The quantities still match because they are looked up
                        // through PIDQ.
                        QueryResult rst = db.query("select * from `products` where `ID` in (" + PID + ")");
                        while (rst.next()) {
                            // len2 is the 1-based row number. It is used for the S/N cell, the row
                            // id item_N, the deletecartitem(N) argument and the hidden counter
                            // cell.
                            len2 +=1;
                            // Each pre-filled row registers its ID in PIDS and uses the same cell
                            // order that addcartrow builds. Cell 2 holds the quantity input, cell
                            // 5 the hidden product ID and cell 6 the hidden row counter, which
                            // Validate, addcartrow and deletecartitem read by index.
                            ApplicationHelper.appendHtml(pageHtml, new StringBuilder() 
                                    .append("<script> pU.ps.").append(script).append(".PIDS['_").append(rst.getString("ID")).append("']=1;</script>")
                                    .append("<tr class=\"item\" id=\"").append(script).append("item_").append(len2).append("\">")
                                    .append("<td>").append(len2).append("</td>")//S/N
                                    .append("<td class=\"link \"  onclick=\"pU.ps.").append(script).append(".showItemSelector(this)\">")
                                    .append(" <input class=\"hidden-accessible\"  popupcallback=\"pU.ps.").append(script).append(".updatecart\"/>")
                                    .append("<span>").append(ApplicationHelper.escapeHtml(rst.getString("Name"))).append("</span>")
                                    .append("</td>")//Description
                                    .append("<td class=\" \" >").append("<input class=\"inlineeditor2 numeric\" value=\"").
                                    append(PIDQ.get(rst.getString("ID"))).append("\"  errmsg=\"Enter the Qty\"/></td>")//Qty
                                    .append("<td>").append(ApplicationHelper.hasValue(rst.getString("Measure")) ? (" " + rst.getString("Measure")) : "").append("</td>")                                   
                                    .append("<td>")//waste basket
                                    .append("<a  onclick=\"pU.ps.").append(script).append(".deletecartitem(").append(len2).append(")\">")
                                    .append("<i class=\"taskicon red fa fa-times \"  /></a>")
                                    .append("</td>")
                                    .append("<td class=\"hide\">").append(rst.getString("ID")).append("</td>")//ProductID
                                    .append("<td class=\"hide\">").append(len2).append("</td>")//i for proper row numbering
                                    .append("</tr>\t\n").toString());
                        }  
                    }
                }
                //close the items table
                ApplicationHelper.appendHtml(pageHtml, "</tbody></table></div>");
                // The script, like the form open tag, is emitted only with privilege 236. Without
                // it, the table shows but cannot be edited or submitted.
                if (session.hasPrivilege(236)) {

                    // showItemSelector remembers the clicked row as activerow and opens the
                    // product picker on that row's hidden input, whose popupcallback is
                    // updatecart. updatecart requires a selected service and reads the picker row:
                    // cell 0 is the product ID, 1 the description and 4 the measure. It rejects
                    // IDs already in PIDS, fills the active row, marks its quantity required, and
                    // calls calcTotal_Vat, which only calls addcartrow.
                    ApplicationHelper.appendHtml(pageHtml, "\n<script type=\"text/javascript\">");
                    String tmp = "";
                    // Validate walks the rows from index 1 and skips any row whose hidden product
                    // cell is empty, such as the blank trailing row. For each other row it appends
                    // the ID line and then the quantity line. For example, rows for product 12
                    // with quantity 2 and product 7 with quantity 0.5 give "12\n2\n7\n0.5". An
                    // empty result alerts and cancels the submit; otherwise the user must confirm
                    // using the picked service description.
                    ApplicationHelper.appendHtml(pageHtml, new StringBuilder()
                            .append("if(!pU[\"productpicker\"])        {        pU.create_productpicker();\n"
                                    + "        }")
                            .append("pU.ps.").append(script).append(".activerow=null;\n")
                            .append(" pU.ps.").append(script).append(".Validate=function()\n")
                            .append("{\n")
                            .append("\t\n")
                            .append("\tvar items=  $(\"#").append(script).append("SalesItems\").find(\"tr\")\n")
                            .append("\tvar len=items.length;\n")
                            .append("\tvar itemsdata=\"\";\n")
                            .append("\tvar i=1;\n")
                            .append("\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n")
                            .append("\t{\n")
                            .append("\t\tvar sitem=$(items[i]).children();\n")
                            .append("      if(sitem[5].innerHTML=='') continue;\n")
                            .append("\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n")
                            .append("\t\titemsdata+=\"\" + sitem[5].innerHTML+\"\\n\";\n")
                            .append("\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val() +\"\";\n")
                            .append("\t}\n")
                            .append("$$('").append(script).append("Items').value=(len-1);")
                            .append("$$('").append(script).append("ItemsData').value=itemsdata;")
                            .append("if(itemsdata=='') {alert('").append(ApplicationHelper.translate(session, "the cart is empty")).append("'); return false;}")
                            .append(" var itemdesc=  $('#").append(script).append("regeditform').find('.popuppickerdesc.updated').text();")
                            .append("\tif(!confirm('").append(ApplicationHelper.translate(session, "About to register  requirements for " + session.getServiceTerm())).append(": '+itemdesc)").
                                    append(") return false;\n")
                            .append("return true;")
                            .append("\t\n")
                            .append("}\n")
                            .append("pU.ps.").append(script).append(".showItemSelector=function(td)\n")
                            .append("{\n")
                            .append("pU.ps.").append(script).append(".activerow=$(td).parent();")
                            .append("pU.productpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();")
                            .append("pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));")
                            .append("pU.productpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();")
                            .append("};\n")
                            .append(" pU.ps.").append(script).append(".updatecart=function(active_element,tr_)\n")
                            .append("{\n")
                            .append("var tr=$(tr_);")
                            .append("\tif ($$$('").append(script).append("ServiceID')==\"\") {alert('").append(ApplicationHelper.translate(session, "Select " + session.getServiceTerm())).append("'); return;}\n")
                            .append("\t//update object\n")
                            .append(" var actrowc=pU.ps.").append(script).append(".activerow.children('td');\n")
                            .append(" var datarowc=tr.children('td');\n")
                            .append(" var PID='_'+datarowc[0].innerHTML;")
                            .append("if(pU.ps.").append(script).append(".PIDS[PID]){ alert('").append(ApplicationHelper.translate(session, "Selected item is in the list already")).append("'); return;}")
                            .append("pU.ps.").append(script).append(".PIDS[PID]=1;\n")
                            .append(" actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n")
                            .append("$(actrowc[2]).children().eq(0).attr('required','required');\n")//Qty
                            .append(" actrowc[3].innerHTML=datarowc[4].innerHTML;//Unit of Measure\n")
                            .append(" actrowc[5].innerHTML=datarowc[0].innerHTML;//ProductID\n")
                            .append("actrowc=datarowc=null;\n")
                            .append("\tpU.ps.").append(script).append(".calcTotal_Vat();\n")
                            .append("}\n")
                            .append(" //alert('')\n")
                            .append(" pU.ps.").append(script).append(".addcartrow=function(fromblur)\n")
                            .append("{\n")
                            .append("\tvar len= $(\"#").append(script).append("SalesItems\").find(\"tr\").length;\n")
                            .append("var textval='1';\n")
                            .append("if(len>1) try{textval= $(\"#").append(script).append("SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n")
                            .append("if( textval!=''){")
                            .append("\t\n")
                            .append(" var rowlen=0;").append(" try{rowlen=1*$(\"#").append(script).append("SalesItems\").find(\"tr\").eq(len-1).children('td').eq(6).text();}catch(exception){}\n")
                            .append("   rowlen+=1;").append("\t\n")
                            .append("\t//construct object\n")
                            .append(" var cartitemid='").append(script).append("item_'+rowlen;")
                            .append(" var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n")
                            .append(" cartitem +='<td>'+len+'</td>';//S/N\n")
                            .append(" cartitem +='<td class=\"link \"  onclick=\"pU.ps.").append(script).append(".showItemSelector(this)\">")
                            .append("<input class=\"hidden-accessible\"  popupcallback=\"pU.ps.").append(script).append(".updatecart\"/>")
                            .append("<span>").append(ApplicationHelper.translate(session, "Click to select an item")).append("</span>")
                            .append("</td>';//Description\n")
                            .append(" cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" errmsg=\"Enter the quantity required\" value=\"1\" /></td>';//Qty\n")
                            .append(" cartitem +='<td></td>';//Unit of measure\n")
                            .append(" cartitem +='<td><a  onclick=\"pU.ps.").append(script).append(".deletecartitem('+rowlen+')\">")
                            .append("<i class=\"taskicon red fa fa-times \"  /></a></td>';\n")//waste basket
                            .append(" cartitem +='<td class=\"hide\"></td>';//ProductID\n")
                            .append(" cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n")
                            .append(" cartitem +='</tr>';\t\n")
                            .append("\t//inject into table object\n")
                            .append("\t$(\"#").append(script).append("SalesItems\").append(cartitem);\n")
                            .append("cartitem=null;  \n")
                            .append(" }\n")
                            .append("\tpU.ps.").append(script).append(".sortcartitem();\n")
                            .append("}\n")
                            .append(" pU.ps.").append(script).append(".calcTotal_Vat=function(fromblur)\n")
                            .append("{\n")
                            .append("pU.ps.").append(script).append(".addcartrow(fromblur);")
                            .append("}\n")
                            .append(" pU.ps.").append(script).append(".deletecartitem=function(ind)\n")
                            .append("{\n")
                            .append("\t//delete item from table \n")
                            .append("\tvar row=$(\"#").append(script).append("item_\"+ind);\n")
                            .append("\tdelete pU.ps.").append(script).append(".PIDS['_'+row.children('td').eq(5).text()];\n")
                            .append("\trow.remove();\n")
                            .append("\t\n")
                            .append("\tpU.ps.").append(script).append(".calcTotal_Vat();\n")
                            .append("\treturn false;\n")
                            .append("\t\n")
                            .append("}\n")
                            .append(" pU.ps.").append(script).append(".resetform=function()\n")
                            .append("{\n")
                            .append("\t//alert('called');\n")
                            .append("      pU.ps.").append(script).append(".PIDS={};\n")
                            .append("\t$(\" .item\",$(\"#").append(script).append("SalesItems\")).remove();\n")
                            .append("\t$$('").append(script).append("BaseQty').value=\"\";\n")
                            .append("\t$$('").append(script).append("ServiceID').value=\"\";\n")
                            .append("pU.ps.").append(script).append(".addcartrow();")
                            .append("}\n")
                            .append(" pU.ps.").append(script).append(".sortcartitem=function()\n")
                            .append("{\n")
                            .append("//get number of children in SaleItems\n")
                            .append("\tvar obj= $(\"#").append(script).append("SalesItems\").find(\"tr\")\n")
                            .append("\tvar len=obj.length;\n")
                            .append("\tvar i=1;\n")
                            .append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n")
                            .append("\t{\n")
                            .append("\t\t$(obj[i]).children()[0].innerHTML=(i);\n")
                            .append("\t}\n")
                            .append("}\n")
                            .append("pU.ps.").append(script).append(".addcartrow();\n")
                            .append("</script> \n").toString());
                    // In the script above, addcartrow adds a blank row only when the last row
                    // already has a product, or when only the header exists. It numbers the new
                    // row from the last row's hidden counter plus one, so ids stay unique after
                    // deletions. deletecartitem removes the row and its PIDS entry and then
                    // ensures a blank row again. resetform clears everything and adds one blank
                    // row. The final addcartrow call runs on load, so a blank row always follows
                    // the pre-filled ones.
                    ApplicationHelper.writeScriptFooter(pageHtml, session, script);
                }
                ApplicationHelper.appendHtml(pageHtml, "</div>");

            }
        }


        // Only modes 4 and 5 save. All other modes go straight to rendering.
        switch (RpMode) {
            case 4:
            case 5:{//register
                // Both lists are built with a leading comma before each entry, which is trimmed
                // after the loop.
                String productList="";
                String productQTY="";
                 try
                {
            
       
                 ApplicationHelper.applyDebugFlag(request,db,session);
                // Without privilege 236, nothing is validated or saved, and only the reply below
                // is appended.
                if (session.hasPrivilege(236)) {
                    String ServiceID=ApplicationHelper.getStringParam( request, "ServiceID");
                     String BaseQty=ApplicationHelper.getStringParam( request, "BaseQty");
                    
                      // Each ValidationException thrown in this block is caught below, and its
                      // message becomes the session error, so nothing is saved.
                      if(ApplicationHelper.isBlank(ServiceID))
                            throw new ValidationException( ApplicationHelper.translate(session,
                                    session.getServiceTerm()+" not Selected"));
                    
                     // The base quantity must be non-blank and must not parse to zero. For
                     // example, "0" is rejected with the same message as an empty value.
                     if(ApplicationHelper.isBlank(BaseQty)||ApplicationHelper.parseQuantity(BaseQty)==0)
                            throw new ValidationException( ApplicationHelper.translate(session,
                                    "Base Quantity not Provided"));
               
                   
                    ApplicationHelper.getStringParam( request, "Items");
                            
                      // The raw ItemsData is passed through normalizeLines before it is split on
                      // "\n".
                      String rawData = ApplicationHelper.getRawParam(request, "ItemsData");
                      rawData = ApplicationHelper.normalizeLines(rawData);
                      // lines alternate: product ID, then its quantity
                      String[] itemparts = ApplicationHelper.split("\n", rawData);
                         int len0 = ApplicationHelper.arrayLength(itemparts);
                         int len=0;
                         String itemsStr="";
                            
                         // Lines come in pairs: index c is the product ID and index c+1 is its
                         // quantity. For example, "12\n2\n7\n0.5" yields the pairs (12, 2) and (7,
                         // 0.5).
                         for(int c=0;c<len0;c+=2)
                         {                          
                            String pid= ApplicationHelper.cleanId(itemparts[c]);
                            String quantity=  ApplicationHelper.cleanId( itemparts[c+1]);
                            // A quantity that parses to zero rejects the whole submission, and the
                            // message names that product ID.
                            double dquantity=ApplicationHelper.parseDouble(quantity);
                            if(dquantity!=0.0)
                            {                          
                                 // The quantity is appended as the double's string form, so "2" is
                                 // stored as "2.0" and "0.5" as "0.5". For the earlier example the
                                 // lists become ",12,7" and ",2.0,0.5".
                                 productList+=","+pid;
                                 productQTY+="," + dquantity;
                            } else
                                throw new ValidationException( ApplicationHelper.translate(session,
                                          "Qty "+" not provided for "+" "+session.getProductTerm()+" ")+" ID: "+pid
                               );                              
                         }
                    // Drops the leading comma that the loop adds before each entry.
                    productList=ApplicationHelper.trimDelimiter(productList, ',');
                    productQTY=ApplicationHelper.trimDelimiter(productQTY, ',');
     
                   // The product list is empty when ItemsData held no pairs.
                   if(ApplicationHelper.isBlank(productList))
                            throw new ValidationException( ApplicationHelper.translate(session,
                                    "No "+session.getProductTerm()+" Provided"));
                    // This is an insert-or-update. When the insert hits an existing key, only
                    // BaseQty, PIDs and PQtys are replaced, so UserID and DateTime keep the values
                    // from the first registration.
                    String SQL="INSERT INTO `servicerequirementsprod` set "
                                +"`ServiceID`= ? "
                                +",`BaseQty`=? "       
                                +",PIDs=? "        
                                +",PQtys=? "        
                                +",`UserID`=? "
                                +",`DateTime`=UTC_TIMESTAMP() "
                                +" ON DUPLICATE KEY UPDATE "
                                +"`BaseQty`=? "        
                                +",PIDs=? "        
                                +",PQtys=? "        
                                ;
                   
                     int adRet;
                     // Parameters 6 to 8 repeat 2 to 4 for the ON DUPLICATE KEY UPDATE part, so
                     // their order must follow the placeholders in the SQL.
                     try (PreparedStatement ps = db.getConnection().prepareStatement(SQL)) {
                         ps.setString(1, ServiceID);
                         ps.setString(2, BaseQty);
                         ps.setString(3, productList);
                         ps.setString(4, productQTY);
                         ps.setString(5, String.valueOf(session.getUserId()));
                         ps.setString(6, BaseQty);
                         ps.setString(7, productList);
                         ps.setString(8, productQTY);
                         adRet = ps.executeUpdate();
                     }
            
                      // A count of zero means the statement neither inserted nor changed a row.
                      // That is reported as a failure to save.
                      if (adRet == 0) 
                                throw new ValidationException( ApplicationHelper.translate(session,
                                        session.getServiceTerm()+" "+session.getProductTerm()+" requirement Record could not be saved")
                                );
                    // This step and the log and message below run only after a successful save.
                    ApplicationHelper.recordSubmission(request,db,session);                                         
                            
                    ApplicationHelper.logActivity(request, session,db, ApplicationHelper.localize(session,"Registered") + " " + 
                            ApplicationHelper.localize(session,session.getServiceTerm()+" "+ session.getProductTerm()) + " " + 
                            ApplicationHelper.localize(session,"Requirement") + " "+
                            ApplicationHelper.localize(session,"for") + " " + 
                            ApplicationHelper.localize(session,session.getServiceTerm()) + " ID:"+
                            ServiceID);
                          session.addMessage(ApplicationHelper.translate(session,session.getServiceTerm()+
                                   " "+ session.getProductTerm() +" Requirement for "+session.getServiceTerm()+"")+  " ID:"+ServiceID+" "+
                                 ApplicationHelper.translate(session,
                                   "registered")); 

                }
                }
                    catch (SQLException ex) {
                        // SQL failures are only logged. No session error is set for them.
                        ApplicationHelper.logError(db.getConnection(), ex, session, getServletInfo());
                    } catch (Exception ex) {
                        // Every other exception, including the validation failures above, becomes
                        // the session error with its message.
                        session.setError(ex.getMessage());
                    }                
                
                
                 // The reply is appended whatever the outcome of the save.
                 ApplicationHelper.appendReply(pageHtml, session,null);  
                 

             break;      
            }
          
        } 

        // The title reads "Manage" followed by the service and product terms and "Requirements".
        // The mode is passed along with the built HTML.
        ApplicationHelper.renderPage(request, response, db, session,
            ApplicationHelper.translate(session, "Manage") + " " 
            + session.getServiceTerm() +" "+ session.getProductTerm() + " " + 

            ApplicationHelper.translate(session, "Requirements"), pageHtml, RpMode);

    }

    // Returns the Name of the matching services row. It does not check whether a row was found.
    // Any SQLException goes to the caller, which logs it and keeps the name empty.
    private String lookupServiceName(DbConnection db, String serviceID) throws SQLException {
        try (PreparedStatement ps = db.getConnection().prepareStatement("select `Name` from `services` where `ID`=?")) {
            ps.setString(1, serviceID);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getString("Name");
            }
        }
    }

    // Returns {PIDs, PQtys} from the first requirement row for the service, or null when none
    // exists. The two strings are the parallel comma lists that the save branch writes.
    private String[] lookupRequirement(DbConnection db, String serviceID) throws SQLException {
        try (PreparedStatement ps = db.getConnection().prepareStatement("select `PIDs`, `PQtys` from `servicerequirementsprod` where `ServiceID`= ?")) {
            ps.setString(1, serviceID);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                return new String[]{rs.getString("PIDs"), rs.getString("PQtys")};
            }
        }
    }

    // This name is also passed to logError as the source of logged errors.
    @Override
    public String getServletInfo() {
        return "ServiceReqProd_Create";
    }
}
