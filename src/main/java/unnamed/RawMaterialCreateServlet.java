/*
 * Registers one raw material, either by drawing the entry form or by saving a submitted one, with
 * the rpMode request value choosing which. The form path writes HTML into a shared buffer: up to
 * three unit-of-measure conversion rows, and an optional category picker and location filter. The
 * form posts back with rpMode 4. Modes 4 and 5 read and check those fields, insert a
 * `rawmaterials` row, then a `rawmaterials_cust` row keyed by the new ID, and fill its custom
 * fields. Session validation and the access check run before any mode, and every path ends by
 * passing the buffer to PageUtil.writePage.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_Create", urlPatterns = { "/RawM_Create", "/RawM_Create.jsp" })
public class RawMaterialCreateServlet extends ApplicationServlet {
   
    @Override
    public void renderPage(
            HttpServletRequest request,
            HttpServletResponse response,
            DbConnection db,
            UserSession Usession
    ) {
        PageUtil.validateSession(request, response, Usession, db);
        PageUtil.checkAccess(request, Usession, db, "120", true);
        String script = PageUtil.getScriptName(request);
        String idKey = "";
        StringBuilder bF = new StringBuilder();
        // Modes 1 to 3 add nothing to the buffer, 4 and 5 save a submission, and any other value
        // renders the form.
        final int rpMode = PageUtil.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                
                break;
            }
            case 4:
            case 5: {
                StringBuilder response_content = new StringBuilder();
                try {
                	// Request verification and the record-limit check run before any field is
                	// read, so when either throws, the generic catch below reports it and no row
                	// is inserted.
                	PageUtil.verifyRequest(request,db,Usession); 
                	PageUtil.enforceRecordLimit(db, Usession, "`rawmaterials`", Usession.getEntityLabel());
                    boolean 
                    fromPopup=PageUtil.isPresent(PageUtil.getParam(request, "frompopJS"));
                    String Name = PageUtil.getParam(request, "Name");
                    String Measure = PageUtil.getParam(request, "Measure");
                    String ReOderLevel = PageUtil.getParam(request,"ReOderLevel");
                    double Price = PageUtil.getDoubleParam(request, "Price");
                    String Barcode = PageUtil.cleanString(PageUtil.getParam(request, "Barcode"));
                    if (Barcode!=null)
                    	Barcode=Barcode.toUpperCase();
                    Measure=Measure.toUpperCase();
                    String useUOMS="";
	                int uomqty1=PageUtil.getIntParam(request,"UOMQTY_1");
	                String uom1=PageUtil.getParam(request,"UOM_1");
	                int uomqty2=PageUtil.getIntParam(request,"UOMQTY_2");
	                String uom2=PageUtil.getParam(request,"UOM_2");
	                int uomqty3=PageUtil.getIntParam(request,"UOMQTY_3");
	                String uom3=PageUtil.getParam(request,"UOM_3");
	                // A conversion row is kept only when its quantity is positive and its unit is
	                // present, and it is stored as qty_unit. For example, 1000/KG and 12/BOX give
	                // "1000_KG,12_BOX". When row 1 is skipped but row 2 is kept, the string starts
	                // with a comma, as in ",12_BOX", before joinList is applied.
	                if (uomqty1>0 && PageUtil.isPresent(uom1)){
	                	useUOMS=""+uomqty1+"_"+uom1;
	                }
	                if (uomqty2>0 && PageUtil.isPresent(uom2)){
	                	useUOMS=useUOMS+","+uomqty2+"_"+uom2;
	                }
	                if (uomqty3>0 && PageUtil.isPresent(uom3)){
	                	useUOMS=useUOMS+","+uomqty3+"_"+uom3;
	                }
	                useUOMS=PageUtil.joinList(useUOMS,',');
	             
                    
                    String LocationID="";
                    if (Usession.usesLocations())
                    	LocationID=PageUtil.getLocationId(request, Usession, db, "-1");
                    // When locations are off, or no location was chosen, LocationID falls back to
                    // "0".
                    if (PageUtil.isBlank(LocationID)) LocationID="0";
                    // This check runs only after every field has been read. A blank name or a
                    // non-positive price throws ValidationException, whose message reaches the
                    // user through the generic catch and Usession.addError.
                    if (PageUtil.isBlank(Name) || PageUtil.isNonPositive(Price))
                    	throw new ValidationException("Either RawMaterial's Name, OR Price  not provided");
                	// Category 1 is the default. With UseProductsAttributes set to 1, the posted
                	// CategoryID or Category name is resolved through getOrCreateCategoryId, and a
                	// result of 0 is mapped back to 1.
                	int CategoryID=1;
                    if(Usession.getIntSetting("UseProductsAttributes")==1){
                    	CategoryID=PageUtil.getOrCreateCategoryId(db, Usession, PageUtil.getIntParam(request, "CategoryID"), PageUtil.getParam(request,"Category"));
                    	if (CategoryID==0) CategoryID=1;
                    }
                    
                    // Text values pass through escapeSql before they are concatenated. Price and
                    // CategoryID are numbers and go in as they are. ID is NULL so that the
                    // database assigns it.
                    db.executeUpdate("INSERT INTO `rawmaterials` "
                            + "set `ID`= NULL "
                            + ",`Name`='" + PageUtil.escapeSql(Name) + "'"
                            + ", `Measure`= '" + PageUtil.escapeSql(Measure) + "'"
                            + ",`MeasureC`='" + PageUtil.escapeSql(useUOMS) + "'"
                            + ",`Price`='" + Price + "' "
                            + ",`ReOderLevel`='" + (ReOderLevel == null ? null : PageUtil.escapeSql(ReOderLevel)) + "'"
                            + ",`Status`=1"                      
                            + ",`Barcode`='" + (Barcode == null ? null : PageUtil.escapeSql(Barcode)) + "'"
                            + ",`LocationID`='" + PageUtil.escapeSql(LocationID) + "'"
                            + ",`CategoryID`='" + CategoryID + "'"
                    );
                    // The new ID is read right after the insert. The companion `rawmaterials_cust`
                    // row must exist under that ID before the custom-field update below can target
                    // it.
                    int rawm_id = db.getLastInsertId();
                    db.executeUpdate("INSERT INTO `rawmaterials_cust` (`__ID`) values (" + rawm_id + " )");
                    String ILquery = "update `rawmaterials_cust` "
                            + " set ";
                    // The SET clause is built from the posted custom fields. When it is empty, the
                    // update is skipped, because "set  where ..." would not be a valid statement.
                    String customUpdate = PageUtil.buildCustomFieldQuery("rawmaterials", -2, null, request, bF, Usession, db);
                    ILquery += customUpdate + " where `__ID`=" + rawm_id;
                    if (PageUtil.isPresent(customUpdate)) {
                        db.executeUpdate(ILquery);
                    }
                    PageUtil.logSubmission(request, db, Usession);
                    PageUtil.logActivity(request, Usession, db, PageUtil.translate(Usession, "Registered") + " " +
                    		PageUtil.translate(Usession, Usession.getEntityLabel()) + " " + PageUtil.translate(Usession,"with") + " ID:" + rawm_id);
                    // The message carries a script that refreshes the raw-material picker only
                    // when the frompopJS parameter was absent.
                    Usession.addMessage(" "+
                    Usession.getEntityLabel()
                    + "  with ID: " + rawm_id 
                    + "  registered"
                    + (!fromPopup?"<script> pU.refreshPop('rawmaterialpicker');</script>":""));
                    // The new ID goes back to the caller as a RawmaterialID element in the reply.
                    response_content.append("<RawmaterialID val=\"" + rawm_id + "\" />");
                	
                } catch (SQLException sq) {
                   // Any failure in either catch happens before the append above, so
                   // response_content stays empty and the reply carries no RawmaterialID.
                   PageUtil.handleSqlError(db.getConnection(), sq, Usession, getServletInfo());
                } 
                catch (Exception e) {
                    Usession.addError(e.getMessage());
                }
                 // The reply is appended whether or not the save succeeded, so queued errors and
                 // messages are sent either way.
                 PageUtil.appendReply(bF, Usession, response_content.toString());
    
                break;
            }
            default:{
            // The import link appears only for access level 1.
            PageUtil.appendHtml(bF, " "
                    + (Usession.getAccessLevel() == 1 ? "<p class=\"left\">  <a    href=\"RawM_Create_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>       Import Data </a>        </p> " : "")
            );    
            // The hidden rpMode value of 4 sends the submitted form to the save branch.
            PageUtil.appendHiddenFields(bF, Usession, script, new String[]{"rpMode", "4"});
            // On blur, the typed name is URI-encoded and sent with e=3 to
            // checkentitynameexists.jsp. The result is loaded into the namecheck paragraph below,
            // which shows a spinner until then.
            PageUtil.appendTextInput(bF,  Usession, true, PageUtil.localize(Usession, "Name"), 150,
                    new String[]{"name", "Name","value", "",
                    "onblur", "$('#" + script + "namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name')"
                    + ".load('checkentitynameexists.jsp?e=3&n='+encodeURI(this.value))"}
              );
            PageUtil.appendHtml(bF, "<p id='" + script + "namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><p>");             
            // Changing the unit copies it into every UOM1 span. That way, the first conversion row
            // and the price label both show the base unit.
            PageUtil.appendTextInput(bF,  Usession, false, PageUtil.localize(Usession, "Unit of measure")
            +" (eg CTN, PCS, PKT,DZN etc)", 5,
                    new String[]{"name", "Measure","value", "",
                    "onchange",  "$('."+script+"UOM1').text(this.value)"}
              );      	
            	// The link reveals the hidden conversion block and removes its own paragraph, so
            	// it can be used only once.
            	PageUtil.appendHtml(bF, "<p style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><a   onclick=\"$('#"+script+"moreuom').show();$(this).parent().remove();\" >"+PageUtil.localize(Usession, "add More UOM")+"</a><p>");
            	PageUtil.appendHtml(bF, "<div id=\""+script+"moreuom\" style='display:none'>");
            // Each row's unit input relabels the next row's span, which chains the units: row 1
            // states how many base units make one UOM_1, and row 2 how many UOM_1 make one UOM_2.
            // The input names match the UOMQTY_n and UOM_n parameters read on save.
            PageUtil.appendFormGroup(bF, Usession, "Unit of measure Conversions",
            "<div class=\"form-group\">"
            +"<input class=\"form-control2\"  name=\"UOMQTY_1\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='"+script+"UOM1'>G</span> = 1 "
            +"<input class=\"form-control2\" name=\"UOM_1\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" "
            + "onchange=\"$('."+script+"UOM2').text(this.value)\" />"
            									+"</div>"
            									
            + "<div class=\"form-group\">"
            +"<input class=\"form-control2\" name=\"UOMQTY_2\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='"+script+"UOM2'>G</span> = 1 "
            +"<input class=\"form-control2\" name=\"UOM_2\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" "
            + "onchange=\"$('."+script+"UOM3').text(this.value)\" />"
            									+"</div>"
            									
           + "<div class=\"form-group\">"
            +"<input class=\"form-control2\" name=\"UOMQTY_3\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='"+script+"UOM3'>G</span> = 1 "
            +"<input class=\"form-control2\" name=\"UOM_3\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" />"
            									+"</div>"
            									);
            
            PageUtil.appendHtml(bF, "</div>");  
            
          
                     
           // The label holds a UOM1 span, so the price is shown as the cost of one base unit as
           // typed in Measure.
           PageUtil.appendNumberInput(bF, Usession, "Price", "0", Usession.getDecimalPlaces(), 
        		   PageUtil.localize(Usession, "Cost Price (for 1 <span class='"+script+"UOM1'></span>)"), true, script, new String[0]);  
           PageUtil.appendNumberField(bF, Usession, "ReOderLevel", "0", PageUtil.localize(Usession, "ReOrder Level"), true);
            
            
            
            // The key handler cancels Enter in the barcode input, so an Enter keystroke, such as a
            // scanner's, does not submit the form.
            PageUtil.appendFormGroup(bF, Usession, PageUtil.localize(Usession, "Barcode"),
                    "<div class=\"form-group\">"
                    + "<input name=\"Barcode\" class=\"form-control2\"  type=\"text\" id=\"" + script + "BarcodeEntry\" maxlength=\"30\" />"
                    + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;"
                    + "\" onclick=\"scanbrowser('" + script + "BarcodeEntry')\"/>"
                    + "<script> $('#" + script + "BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>"
                    + "</div>" //".form-group"
            
            );  
            
            if(Usession.getIntSetting("UseProductsAttributes")==1){
            	PageUtil.appendCategoryPicker(bF, Usession, db, script);
            }
            
           PageUtil.renderCustomFields("rawmaterials",1,null, request,bF,Usession,db);
            // The location filter defaults to "-1", the same default the save branch passes to
            // getLocationId.
            if (Usession.usesLocations()){
            PageUtil.appendHtml(bF,"<div class=\"callout callout-info\"><p>" 
            +PageUtil.localize(Usession, "If the")+" "+Usession.getEntityLabel()
            +" "+PageUtil.localize(Usession, "is for a particular")+" "
            + ""+Usession.getLocationLabel()
            +" "+PageUtil.localize(Usession, "then specify the")+" "+Usession.getLocationLabel()+"</p>"
            +"</div>");
            PageUtil.appendLocationFilter(bF,Usession, "","-1");
            }
            PageUtil.appendRefreshScript(bF,Usession,script);
            
        }
        }
        PageUtil.writePage(request, response, db, Usession,
                PageUtil.localize(Usession, "Register  " + Usession.getEntityLabel()),
                bF, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "RawM_Create";
    }
}
