/*
 * Edits one existing product, serving both the edit form and the save of that form. The integer
 * request parameter rpMode picks the branch. Values 1 to 3 add nothing. Values 4 and 5 read the
 * posted fields, update the products row and its products_cust row, log the change and set a
 * success or error message. Any other value loads the product by ID and writes a form whose hidden
 * rpMode is 5, so submitting it takes the save path. Both branches append to one HTML builder,
 * which goes to the shared page renderer with the mode, and session settings decide which optional
 * fields are read, saved and shown.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this same servlet; the name matches the string returned by
 * getServletInfo.
 */
@WebServlet(name = "Prod_Edit", urlPatterns = {"/Prod_Edit","/Prod_Edit.jsp"})
public class ProductEditServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession kSession) {
            // Two access checks run before any parameter is read or query executed: a general one,
            // then one with the arguments "94" and true.
            ApplicationHelper.checkAccess(request,response,kSession,dbConnection);
            ApplicationHelper.checkAccess(request, kSession, dbConnection, "94",true);
            // The script name is used below as a prefix for element ids, CSS class names and
            // generated JavaScript function names.
            String URL = ApplicationHelper.getScriptName(request);
            // DATA first holds the products UPDATE statement, then is reused for the custom-field
            // SET fragment.
            String DATA="";
            StringBuilder responseHtml=new StringBuilder();
            int postdata=ApplicationHelper.getIntParam(request, "rpMode");
            switch(postdata){
                // Modes 1 to 3 append nothing, so the page is rendered with an empty responseHtml.
                case 1:
                case 2:
                case 3:
                    break;
                // Mode 5 is what the form's hidden rpMode field posts; mode 4 shares the same save
                // code.
                case 5:
                case 4:{
                     String emsg="";
                    try {
                    // The request context is loaded before any of the product fields below are
                    // read.
                    ApplicationHelper.loadRequestContext(request, dbConnection, kSession);
                     String ID=ApplicationHelper.getStringParam(request, "ID");
                     String name = ApplicationHelper.getStringParam(request, "Name");
                     String Description = ApplicationHelper.getTextParam(request, "Description");
                     String Measure = ApplicationHelper.getStringParam(request, "Measure");
                     String ReOderLevel = ApplicationHelper.getStringParam(request, "ReOderLevel");
                     double Price = ApplicationHelper.getDoubleParam(request, "Price");
                     double CPrice = ApplicationHelper.getDoubleParam(request, "CPrice");
                     int hasmarkp = ApplicationHelper.getIntParamOrZero(request, "PMarkup");
                     // An empty barcode is turned into null by nullIfEmpty, so null is what gets
                     // bound for Barcode; any other barcode is upper-cased.
                     String barcode =ApplicationHelper.nullIfEmpty(ApplicationHelper.getStringParam(request, "Barcode"));
                            if(barcode!=null)barcode= barcode.toUpperCase();
                     String barcodevaried = ApplicationHelper.getStringParam(request, "BarcodeVaried");
                     Measure=Measure.toUpperCase();
                     String MeasureC="";
                        int UOMQTY_1=ApplicationHelper.getIntParamOrZero(request, "UOMQTY_1");
                        String UOM_1=ApplicationHelper.getStringParam(request, "UOM_1");
                        int UOMQTY_2=ApplicationHelper.getIntParamOrZero(request, "UOMQTY_2");
                        String UOM_2=ApplicationHelper.getStringParam(request, "UOM_2");
                        int UOMQTY_3=ApplicationHelper.getIntParamOrZero(request, "UOMQTY_3");
                        String UOM_3=ApplicationHelper.getStringParam(request, "UOM_3");
                        // MeasureC is built from up to three quantity_unit pairs, each kept only
                        // if its quantity is above zero and its unit has text. For example 12/PCS,
                        // 0/KG, 10/DZN gives "12_PCS,10_DZN". Skipping the first pair but keeping
                        // a later one leaves a leading comma, such as ",10_DZN", before the string
                        // goes through normalizeList with ',' as the separator.
                        if(UOMQTY_1>0 && ApplicationHelper.hasText(UOM_1))MeasureC=""+UOMQTY_1+"_"+UOM_1;
                        if(UOMQTY_2>0 && ApplicationHelper.hasText(UOM_2))MeasureC=MeasureC+","+UOMQTY_2+"_"+UOM_2;
                        if(UOMQTY_3>0 && ApplicationHelper.hasText(UOM_3))MeasureC=MeasureC+","+UOMQTY_3+"_"+UOM_3;
                        MeasureC= ApplicationHelper.normalizeList(MeasureC, ',');
                     String LocationID = "";
                            // A location is read only when the session has locations, with "-1" as
                            // the default argument; an empty result in either case is stored as
                            // "0".
                            if(kSession.hasLocations()){
                                LocationID = ApplicationHelper.getLocationId(request, kSession, dbConnection, "-1");
                            }
                   if(ApplicationHelper.isEmpty(LocationID))LocationID="0"; 
                   // Status and Taxable are concatenated into the SQL text rather than bound, and
                   // the posted value is used only when isNumeric accepts the raw parameter;
                   // otherwise Status becomes "0" and Taxable "1".
                   String Status=ApplicationHelper.isNumeric(ApplicationHelper.getRawParam(request, "Status"))?ApplicationHelper.getStringParam(request,"Status"):"0";
                   String Taxable=ApplicationHelper.isNumeric(ApplicationHelper.getRawParam(request, "Taxable"))?ApplicationHelper.getStringParam(request,"Taxable"):"1";
                            String NXgetNFree="";
                            // The offer value is read only when BuyNXqtyGetNFree is 1, otherwise
                            // it stays "".
                            if(kSession.getIntSetting("BuyNXqtyGetNFree")==1){
                                // keep only a complete "buy:free" pair with a non-zero free part
                                NXgetNFree = ApplicationHelper.getStringParam(request, "NXgetNFree");
                                // Each test clears the value independently. "3:1" and "10:2"
                                // survive, while "3:0", "0:2", "3:", ":2", ":" and "5" all become
                                // empty.
                                if(NXgetNFree.equals(":"))NXgetNFree="";
                                if(NXgetNFree.startsWith("0:"))NXgetNFree="";
                                if(NXgetNFree.endsWith(":0"))NXgetNFree="";
                                if(NXgetNFree.endsWith(":"))NXgetNFree="";
                                if(NXgetNFree.startsWith(":"))NXgetNFree="";
                                if(!NXgetNFree.contains(":"))NXgetNFree="";
                            }
                     
                    // These defaults apply only when the attributes setting is off, in which case
                    // their columns are not added to the UPDATE at all.
                    String ClassID="1";
                     String CategoryID="1";
                     String ThumbImage="";
                     String Image1="";
                     String Image2="";
                     String Image3="";
                     String Image4="";
                     // This condition must match the one that appends the ClassID to Image4
                     // placeholders below, or the placeholder count and the bound values would
                     // differ.
                     if(kSession.getIntSetting("UseProductsAttributes")==1 ){
                        ClassID = ApplicationHelper.getStringParam(request, "ClassID");
                        CategoryID = ApplicationHelper.getStringParam(request, "CategoryID");
                        ThumbImage = ApplicationHelper.getStringParam(request, "ThumbImage");
                        Image1 = ApplicationHelper.getStringParam(request, "Image1");
                        Image2 = ApplicationHelper.getStringParam(request, "Image2");
                        Image3 = ApplicationHelper.getStringParam(request, "Image3");
                        Image4 = ApplicationHelper.getStringParam(request, "Image4");
                    }
                     // A missing name or a zero or null price throws ValidationException. The
                     // generic catch below turns its message into the session error message, and
                     // no UPDATE runs.
                     if(ApplicationHelper.isEmpty(name)|| ApplicationHelper.isZeroOrNull(Price))throw new ValidationException("Either Products Name, OR Price   not provided") ; else 
                      {
                       // Status, Taxable, Price, CPrice and PMarkup are written into the SQL text;
                       // the other columns use ? placeholders. The doubles appear through Java's
                       // default double-to-string conversion, so a price of 12.5 is written as
                       // '12.5'.
                       DATA="update  `products` set "
                       + " `Status`="+Status+" "
                       + ",`Taxable`="+Taxable+" "
                       + ",`Name`=? "
                       + ",`Description`=? "
                       + ",`Measure`=?  "
                       + ",`MeasureC`=?  "
                       + ",`Price`='"+Price+"' "
                       + ",`CPrice`='"+CPrice+"' "
                       + ",`PMarkup`='"+hasmarkp+"' "
                       + ",`ReOderLevel`=? "
                       + ",`Barcode`=?"
                       + ",`BarcodeVaried`=?"
                       + ",`LocationID`=?"
                       + ",`NXgetNFree`= ? ";
                       // Bound values must follow placeholder order: Name, Description, Measure,
                       // MeasureC, ReOderLevel, Barcode, BarcodeVaried, LocationID, NXgetNFree.
                       // NXgetNFree is bound as null when the feature is off or the value was
                       // cleared. The list is copied into an ArrayList because Arrays.asList is
                       // fixed-size and more values are added below.
                       List<String> values=new ArrayList<>(Arrays.asList(name,Description,Measure,MeasureC,ReOderLevel,barcode,barcodevaried,LocationID,kSession.getIntSetting("BuyNXqtyGetNFree")==1 && !NXgetNFree.isEmpty()?NXgetNFree:null));
                        // Seven placeholders are appended in the same order as the seven values
                        // added to the list.
                        if(kSession.getIntSetting("UseProductsAttributes")==1 ){
                            DATA+=",`ClassID`=?,`CategoryID`=?";
                            DATA+=",`ThumbImage`=?";
                            DATA+=",`Image1`=?";
                            DATA+=",`Image2`=?";
                            DATA+=",`Image3`=?";
                            DATA+=",`Image4`=?";
                            values.addAll(Arrays.asList(ClassID,CategoryID,ThumbImage,Image1,Image2,Image3,Image4));
                        }
                       // ID is always the last bound value, matching the WHERE placeholder
                       // appended here.
                       DATA+=" where `ID`=?";
                       values.add(ID);
                       dbConnection.executeUpdate(DATA, values.toArray(new String[0]));
                       
                        String  SQL3="update `products_cust`  set ";
                        // buildCustomFieldQuery returns the SET fragment for the products custom
                        // fields, called with -2 and null; it may also write into responseHtml.
                        DATA=ApplicationHelper.buildCustomFieldQuery("products", -2, null, request, responseHtml, kSession, dbConnection);
                         SQL3=SQL3+DATA;
                         SQL3=SQL3+" where `__ID`=?";
                        // The products_cust update runs only when the fragment is non-empty, since
                        // otherwise nothing would stand between "set" and "where".
                        if(!DATA.equalsIgnoreCase("")){dbConnection.executeUpdate(SQL3, ID);}
                       // Custom fields get a further update after both products and products_cust
                       // have been written.
                       ApplicationHelper.updateCustomFields(request, dbConnection, kSession);  
                       // The activity log entry is built from localized words plus the product ID.
                       ApplicationHelper.logActivity(request, kSession, dbConnection, ApplicationHelper.localize(kSession,"Updated")+" "+ApplicationHelper.localize(kSession,kSession.getItemName())+" "+ApplicationHelper.localize(kSession,"with") +" ID:"+ID);
                       // The success message is HTML. It includes a link to the details page for
                       // this ID and a script that calls pU.refreshPop('productpicker').
                       kSession.setSuccessMessage(ApplicationHelper.localizeCaption(kSession,"Edited")+" "+kSession.getItemName()+" "+ApplicationHelper.localizeCaption(kSession,"with") +" ID: "+ID+"  "+ApplicationHelper.localizeCaption(kSession,"Saved")+"<br/><a  href='Prod_ViewDetails.jsp?_durl=1&ID="+ID+"' >"+ApplicationHelper.localizeCaption(kSession,"View")+" "+kSession.getItemName()
                                  +" "+ApplicationHelper.localizeCaption(kSession,"Details")+"</a>"
                               + "<script> pU.refreshPop('productpicker');</script>");
                      }
                   }  catch (SQLException ex){ApplicationHelper.logError(dbConnection.getConnection(), ex,kSession,getServletInfo());}
                   catch(Exception ex){kSession.setErrorMessage(ex.getMessage());}
                    // This runs after success and after either catch, so the reply carries
                    // whichever message was set. The SQLException catch only logs the error and
                    // sets no session message itself.
                    ApplicationHelper.appendReply(responseHtml, kSession, null);
                }
                break;
                // Any rpMode outside 1 to 5 renders the edit form for the product named by ID.
                default:{
                    String ID=ApplicationHelper.getRequiredParam(request, "ID");
                    Map<String,String> h=new HashMap<>();h.put("ID", ID);
                    // The SELECT body comes from productByIdQuery, given a map holding only the
                    // ID.
                    QueryResult resultSet1=dbConnection.query("SELECT "+(SqlBuilder.productByIdQuery(h)));
                    // The result of next() is not checked; every read below assumes the row
                    // exists.
                    resultSet1.next();
               // The hidden rpMode of 5 sends the submitted form to the save branch.
               ApplicationHelper.writeHiddenInputs(responseHtml, kSession, URL, new String[]{"rpMode","5"});
                ApplicationHelper.writeTextField(responseHtml, kSession, "ID", resultSet1.getString("ID"), "ID", URL+"_ID");
                // The toggle is on when the stored Status is 1 and posts "1" or "0".
                ApplicationHelper.writeToggle(responseHtml, kSession, "Status", "1", "0", resultSet1.getInt("Status")==1, ApplicationHelper.localizeCaption(kSession,"Status")+"("+ApplicationHelper.localizeCaption(kSession,"enable")+"/"+ApplicationHelper.localizeCaption(kSession,"disable")+")", null, new String[0]);

                ApplicationHelper.writeTextField(responseHtml, kSession, "Name", resultSet1.getString("Name"), ApplicationHelper.localizeCaption(kSession,"Name"), 150);

                // Changing the base unit rewrites every element with class URL+"UOM1". That covers
                // the first conversion row's label and the cost and selling price captions.
                ApplicationHelper.writeTextInput(responseHtml, kSession, false, ApplicationHelper.localizeCaption(kSession,"Unit of measure")+" (eg CTN, PCS, PKT,DZN etc)", 5, new String[]{"name","Measure","value",resultSet1.getString("Measure"),"onchange","$('."+URL+"UOM1').text(this.value)"});
                // With no stored conversions, a link is shown that reveals the hidden conversions
                // block and removes its own paragraph; otherwise the block is shown directly.
                if(ApplicationHelper.isEmpty(resultSet1.getString("MeasureC")))ApplicationHelper.appendHtml(responseHtml,"<p style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><a   onclick=\"$('#"+URL+"moreuom').show();$(this).parent().remove();\" >"+ApplicationHelper.localizeCaption(kSession,"add More UOM")+"</a><p>");
                // "12_PCS,10_DZN" splits into ["12_PCS","10_DZN"], and each entry splits on "_"
                // into quantity and unit. An empty string yields [""], which is why each slot is
                // checked with isEmpty.
                String[] MEASURE_C=resultSet1.getString("MeasureC").split(",");
                ApplicationHelper.appendHtml(responseHtml,"<div id=\""+URL+"moreuom\" style='"+(ApplicationHelper.isEmpty(resultSet1.getString("MeasureC"))?"display:none":"")+"'>");
                //UOM
                ApplicationHelper.writeLabeledRow(responseHtml, kSession, "Unit of measure Conversions", "<div class=\"form-group\">"
                +"<input class=\"form-control2\"  value=\""+(MEASURE_C!=null && MEASURE_C.length>0 && !MEASURE_C[0].isEmpty()?MEASURE_C[0].split("_")[0]:"")+"\" name=\"UOMQTY_1\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" />"
                        + "<span class='"+URL+"UOM1'>"+ApplicationHelper.escapeHtml(resultSet1.getString("Measure"))+"</span> = 1 "
                        + "<input class=\"form-control2\" value=\""+(MEASURE_C!=null&& MEASURE_C.length>0 && !MEASURE_C[0].isEmpty()?ApplicationHelper.escapeHtml(MEASURE_C[0].split("_")[1]):"")+"\" name=\"UOM_1\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\"  onchange=\"$('."+URL+"UOM2').text(this.value)\" />"+"</div>"

                +"<div class=\"form-group\">"+"<input class=\"form-control2\" value=\""+(MEASURE_C!=null&&MEASURE_C.length>1 && !MEASURE_C[1].isEmpty()?MEASURE_C[1].split("_")[0]:"")+"\" name=\"UOMQTY_2\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" />"
                        + "<span class='"+URL+"UOM2'>"+(MEASURE_C!=null && MEASURE_C.length>0 && !MEASURE_C[0].isEmpty()?ApplicationHelper.escapeHtml(MEASURE_C[0].split("_")[1]):"")+"</span> = 1 "
                        + "<input class=\"form-control2\" value=\""+(MEASURE_C!=null&&MEASURE_C.length>1 && !MEASURE_C[1].isEmpty()?ApplicationHelper.escapeHtml(MEASURE_C[1].split("_")[1]):"")+"\" name=\"UOM_2\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" onchange=\"$('."+URL+"UOM3').text(this.value)\" />"+"</div>"
                +"<div class=\"form-group\">"+"<input class=\"form-control2\" value=\""+(MEASURE_C!=null&&MEASURE_C.length>2&&!MEASURE_C[2].isEmpty()?MEASURE_C[2].split("_")[0]:"")+"\" name=\"UOMQTY_3\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" />"
                        + "<span class='"+URL+"UOM3'>"+(MEASURE_C!=null&&MEASURE_C.length>1 && !MEASURE_C[1].isEmpty()?ApplicationHelper.escapeHtml(MEASURE_C[1].split("_")[1]):"")+"</span> = 1 "
                        + "<input class=\"form-control2\" value=\""+(MEASURE_C!=null && MEASURE_C.length>2 && !MEASURE_C[2].isEmpty()?ApplicationHelper.escapeHtml(MEASURE_C[2].split("_")[1]):"")+"\" name=\"UOM_3\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" />"+"</div>");                        
                // Closes the conversions block opened before the rows.
                ApplicationHelper.appendHtml(responseHtml,"</div>");
            // The cost price field has id URL+"DCP", and leaving it recalculates the selling price
            // from the markup.
            ApplicationHelper.writeCostInput(responseHtml, kSession, "CPrice", resultSet1.getDouble("CPrice"), kSession.getPriceFormat(), ApplicationHelper.localizeCaption(kSession,"Default Cost Price (for 1 <span class='"+URL+"UOM1'>"+ApplicationHelper.escapeHtml(resultSet1.getString("Measure"))+"</span>)"), false,URL,new String[]{"id",URL+"DCP","onblur",URL+"onupdateCP_SP()"});
                // The markup field has id URL+"DPM", and changing it also recalculates the selling
                // price.
                ApplicationHelper.writeTextInput(responseHtml,kSession, false, ApplicationHelper.localizeCaption(kSession,"Percent Markup"),new String[]{"type","number","name","PMarkup","value",resultSet1.getInt("PMarkup")+"","id",URL+"DPM","pattern","[0-9]+","min","0","step","1","onchange",URL+"onupdateCP_SP()"});

                // The selling price field has id URL+"DSP", and leaving it recalculates the
                // markup.
                ApplicationHelper.writeCostInput(responseHtml, kSession, "Price", resultSet1.getDouble("Price"), kSession.getPriceFormat(), ApplicationHelper.localizeCaption(kSession,"Default Selling Price (for 1 <span class='"+URL+"UOM1'>"+ApplicationHelper.escapeHtml(resultSet1.getString("Measure"))+"</span>)"), false,URL,new String[]{"id",URL+"DSP","onblur",URL+"onupdateSP_PM()"});
                ApplicationHelper.writeNumberInput(responseHtml,kSession, "ReOderLevel", resultSet1.getString("ReOderLevel"), ApplicationHelper.localizeCaption(kSession,"Default Reorder Level"),true);
                // The Taxable toggle appears only when TaxEnabled is 1. Otherwise the save branch
                // falls back to "1" whenever the raw Taxable value is not numeric.
                if(kSession.getIntSetting("TaxEnabled")==1)   ApplicationHelper.writeToggle(responseHtml, kSession, "Taxable", "1", "0", resultSet1.getInt("Taxable")==1, ApplicationHelper.localizeCaption(kSession,"Taxable"), null, new String[0]);
                ApplicationHelper.writeTextArea(responseHtml, kSession, "Description", resultSet1.getString("Description"), ApplicationHelper.localizeCaption(kSession,"Description"), "htmleditable", false, new String[]{"rows","3"});
                // Besides the text field, the barcode row has a scan icon that passes the field id
                // to scanbrowser. Its inline script cancels Enter key events so pressing Enter in
                // the field does not submit the form.
                ApplicationHelper.writeLabeledRow(responseHtml, kSession, ApplicationHelper.localizeCaption(kSession,"Barcode"), "<div class=\"form-group\">"
                        + "<input name=\"Barcode\" class=\"form-control2\"  type=\"text\" value=\""+ApplicationHelper.escapeHtml(resultSet1.getString("Barcode"))+"\" id=\""+URL+"BarcodeEntry\" />"
                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"+URL+"BarcodeEntry')\"/>"
                        + "<script> $('#"+URL+"BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>"
                        + "</div>");
                    ApplicationHelper.writeTextArea(responseHtml, kSession, "BarcodeVaried", resultSet1.getString("BarcodeVaried"), ApplicationHelper.localizeCaption(kSession,"Barcode Variations(seperated by comma)"), null, false, new String[]{"rows", "3"});
                    // The stored offer goes through the same checks as on save but becomes null
                    // when rejected. A stored "3:1" fills buy with "3" and free with "1", while
                    // "3:0" leaves both empty.
                    String NXgetNFree=ApplicationHelper.nullToEmpty(resultSet1.getString("NXgetNFree"));
                    String buy="",free="";
                    if(NXgetNFree.equals(":"))NXgetNFree=null;
                    else if(NXgetNFree.startsWith("0:"))NXgetNFree=null;
                    else if(NXgetNFree.endsWith(":0"))NXgetNFree=null;
                    else if(NXgetNFree.endsWith(":"))NXgetNFree=null;
                    else if(NXgetNFree.startsWith(":"))NXgetNFree=null;
                    else if(!NXgetNFree.contains(":"))NXgetNFree=null;
                    if(NXgetNFree==null || NXgetNFree.isEmpty()){
                    }else{
                        buy=NXgetNFree.split(":")[0];
                        free=NXgetNFree.split(":")[1];
                    }
                    // With the feature off the wrapper only gets the "hide" class, so the hidden
                    // field may still post. The save branch ignores it unless the setting is 1.
                    ApplicationHelper.appendHtml(responseHtml,"<div class=\""+(kSession.getIntSetting("BuyNXqtyGetNFree")==0?"hide":"")+"\">");
                // Only the hidden input has a name, so only it is posted. Editing either visible
                // box rewrites it as buy + ':' + free, so typing 5 and 2 posts "5:2". It starts
                // from the raw stored value, not the cleaned one.
                ApplicationHelper.writeLabeledRow(responseHtml, kSession, "Free quantity on purchase", "<div class=\"form-group\"><input id=\""+URL+"NXgetNFree\" name=\"NXgetNFree\" type=\"hidden\" value=\""+ApplicationHelper.escapeHtml(resultSet1.getString("NXgetNFree"))+"\"/>"
                        + ""+kSession.getCurrencySymbol()+"'s buy:"
                        + "<input id=\""+URL+"NXgetNFree0\" class='form-control2 prevententerkey'  type=\"text\" size=\"5\"  value=\""+ApplicationHelper.escapeHtml(buy)+"\" onchange=\"$$('"+URL+"NXgetNFree').value=$$$('"+URL+"NXgetNFree0')+':'+$$$('"+URL+"NXgetNFree1')\"/>"
                        + " and gets"
                        + "<input id=\""+URL+"NXgetNFree1\"  class='form-control2 prevententerkey' type=\"text\" size=\"5\"  value=\""+ApplicationHelper.escapeHtml(free)+"\" onchange=\"$$('"+URL+"NXgetNFree').value=$$$('"+URL+"NXgetNFree0')+':'+$$$('"+URL+"NXgetNFree1')\" /> FREE"
                        + "</div>");
                    ApplicationHelper.appendHtml(responseHtml,"</div>");

                    // The attributes container is hidden when the setting is off, and the pickers
                    // inside it are written only when the setting is on.
                    ApplicationHelper.appendHtml(responseHtml,"<div id=\""+URL+"productproperties\" style='"+(kSession.getIntSetting("UseProductsAttributes")==1?"":"display:none")+"'>");
                    if(kSession.getIntSetting("UseProductsAttributes")==1){
                    ApplicationHelper.appendCategoryPickerWithValue(responseHtml, kSession, dbConnection, URL, resultSet1.getString("CategoryID"));
                    ApplicationHelper.appendClassPickerWithValue(responseHtml, kSession, dbConnection, URL, resultSet1.getString("ClassID"));

                    // Each image picker shows a preview from res/img/items/ only when the stored
                    // file name has text.
                    ApplicationHelper.writeImagePicker(responseHtml, kSession, "imagepicker", "ThumbImage", resultSet1.getString("ThumbImage"), "Thumbnail Image", true, false,ApplicationHelper.hasText(resultSet1.getString("ThumbImage"))?"<div class=' text-center bordered'><img src='"+"res/img/items/"+ApplicationHelper.escapeHtml(resultSet1.getString("ThumbImage"))+"' class='img-squared ThumbImage'/></div>":"", new String[0]);
                    ApplicationHelper.writeImagePicker(responseHtml, kSession, "imagepicker", "Image1", resultSet1.getString("Image1"), "Image 1", true, false,ApplicationHelper.hasText(resultSet1.getString("Image1"))?"<div class=' text-center bordered'><img src='"+"res/img/items/"+ApplicationHelper.escapeHtml(resultSet1.getString("Image1"))+"' class='img-squared ThumbImage'/></div>":"", new String[0]);
                    ApplicationHelper.writeImagePicker(responseHtml, kSession, "imagepicker", "Image2", resultSet1.getString("Image2"), "Image 2", true, false,ApplicationHelper.hasText(resultSet1.getString("Image2"))?"<div class=' text-center bordered'><img src='"+"res/img/items/"+ApplicationHelper.escapeHtml(resultSet1.getString("Image2"))+"' class='img-squared ThumbImage'/></div>":"", new String[0]);
                    ApplicationHelper.writeImagePicker(responseHtml, kSession, "imagepicker", "Image3", resultSet1.getString("Image3"), "Image 3", true, false,ApplicationHelper.hasText(resultSet1.getString("Image3"))?"<div class=' text-center bordered'><img src='"+"res/img/items/"+ApplicationHelper.escapeHtml(resultSet1.getString("Image3"))+"' class='img-squared ThumbImage'/></div>":"", new String[0]);
                    ApplicationHelper.writeImagePicker(responseHtml, kSession, "imagepicker", "Image4", resultSet1.getString("Image4"), "Image 4", true, false,ApplicationHelper.hasText(resultSet1.getString("Image4"))?"<div class=' text-center bordered'><img src='"+"res/img/items/"+ApplicationHelper.escapeHtml(resultSet1.getString("Image4"))+"' class='img-squared ThumbImage'/></div>":"", new String[0]);
                    }
                    ApplicationHelper.appendHtml(responseHtml,"</div>");
                    // Both functions act only when the markup is above zero. Selling price = cost
                    // + cost × markup / 100, so cost 80 with markup 25 gives 100.00. Markup =
                    // (selling − cost) / cost × 100, so selling 120 with cost 80 gives 50.00.
                    ApplicationHelper.appendHtml(responseHtml,"<script type=\"text/javascript\"> function "+URL+"onupdateCP_SP()\n"+
                                                " {\n"+
                                                "    var DPM=$$$('"+URL+"DPM')*1;\n"+
                                                "    if(DPM>0)\n"+
                                                "    {\n"+
                                                "var newval=1*$$$('"+URL+"DCP')+((DPM/100)*$$$('"+URL+"DCP'));\n"+
                                                "$$('"+URL+"DSP').value=todecimal(newval,2);\n"+
                                                "    }\n"+
                                                " }\n"+
                                                " function "+URL+"onupdateSP_PM()\n"+
                                                " {\n"+
                                                "    var DPM=$$$('"+URL+"DPM')*1;\n"+
                                                "    if(DPM>0)\n"+
                                                "    {\n"+
                                                "var newval=(($$$('"+URL+"DSP')-$$$('"+URL+"DCP'))/$$$('"+URL+"DCP'))*100;\n"+
                                                "$$('"+URL+"DPM').value=todecimal(newval,2);\n"+
                                                "    }\n"+
                                                " }\n"+
                                                "</script>");
                // Custom fields take their current values from resultSet1, so this must run before
                // the result set is closed.
                ApplicationHelper.renderCustomFields("products", 0, resultSet1, request, responseHtml, kSession, dbConnection);
                // The location callout and picker mirror the save branch: shown only when the
                // session has locations, with the same "-1" default.
                if(kSession.hasLocations()){
                    ApplicationHelper.appendHtml(responseHtml, "<div class=\"callout callout-info\"><p>"+ApplicationHelper.localizeCaption(kSession,"If the")+" "+kSession.getItemName()+" "+ApplicationHelper.localizeCaption(kSession,"is for a particular")+" "+kSession.getLocationName()+" "+ApplicationHelper.localizeCaption(kSession,"then specify the")+" "+kSession.getLocationName()+"</p>"
                                     + "</div>");
                    ApplicationHelper.writeLocationPicker(responseHtml, kSession,resultSet1.getString("LocationID"),"-1");
                }

                ApplicationHelper.appendScripts(responseHtml, kSession, URL);
            // The result set is closed only after every field that reads from it has been written.
            resultSet1.close();
            }

            }    
        // The mode is passed along so the shared renderer gets the same rpMode that chose the
        // branch.
        ApplicationHelper.renderPage(request, response, dbConnection, kSession, ApplicationHelper.localizeCaption(kSession,"Edit")+" "+kSession.getItemName(), responseHtml, postdata);

    }
    // The returned name is also passed to logError as the source when the save branch catches an
    // SQLException.
    @Override
    public String getServletInfo() {
        return "Prod_Edit";
    }

}
