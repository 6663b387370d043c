/*
 * Shows a form for registering one service record and, when that form is posted back, stores the
 * record. The access and privilege checks run first, then rpMode picks the branch. Modes 4 and 5
 * validate the submission and insert a row into `services`. They also insert a companion
 * `services_cust` row that holds custom-field values. Modes 1 to 3 add nothing, and any other
 * value renders the entry form. Every branch writes into one StringBuilder, which
 * ApplicationHelper.renderPage sends at the end. A name that already exists is not inserted again;
 * the existing ID is reported instead.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_ServCreate", urlPatterns = { "/Admin_ServCreate", "/Admin_ServCreate.jsp" })
public class AdminServiceCreate extends ApplicationServlet {
	
	
	
	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnection db, UserSession session) {

		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkModulePrivilege(request, session,db, "1",true);
		String scriptname = ApplicationHelper.getScriptName(request);
		String msg="";
		StringBuilder out = new StringBuilder();
		// The form's hidden field posts rpMode 4, so a submitted form lands in the insert branch
		// while a plain visit falls to the default form.
		int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
		switch(rpMode){
			case 1: //View Record/s
			case 2: //XMLData
			case 3:
				break;
				
			case 4:       
			case 5:
				//For Add Single Record
				StringBuilder sb=new StringBuilder();
				try{
					
						// Called before any field is read; finishSubmission at the end of a
						// successful insert is its matching closing call.
						ApplicationHelper.validateSubmission(request, db, session);
						ApplicationHelper.enforceRecordLimit(db, session, "`services`", session.getServiceLabel());
						
						// Any non-empty frompopJS value marks a popup submission, which later
						// suppresses the refresh script in the success message.
						boolean isFromPopup=ApplicationHelper.isNotEmpty(ApplicationHelper.getStringParameter(request, "frompopJS"));
						String Name = ApplicationHelper.getStringParameter(request, "Name");
						String Description = ApplicationHelper.getTextParameter(request, "Description");
						
						double Price = ApplicationHelper.getDoubleParameter(request, "Price");
						String Barcode = ApplicationHelper.getStringParameter(request, "Barcode");
						// A barcode that trimToNull turns into null is written as SQL NULL rather
						// than as a quoted string.
						Barcode=ApplicationHelper.trimToNull(Barcode);
						
						
						// Upper-casing stores a typed "ab12" as "AB12".
						if(Barcode!=null) Barcode=Barcode.toUpperCase();
						// Single-location sessions always store "0"; multi-location sessions read
						// the picker, passing "-1" as the same default the form's location picker
						// uses.
						String LocationID="0";
						if(session.isMultiLocation()) {
						LocationID = ApplicationHelper.getLocationId(request, session, db, "-1");
						}
					
					// A blank result from getLocationId is also stored as "0".
					if(ApplicationHelper.isBlank(LocationID)) LocationID="0";
					// Taxable stays 1 unless tax is enabled and the request carries a Taxable
					// value, so with tax disabled every service is stored as taxable.
					int Taxable = 1;
					if(session.getIntSetting("TaxEnabled") == 1) {
						if(ApplicationHelper.hasValue(ApplicationHelper.getParameterValue(request,"Taxable")))
							Taxable = ApplicationHelper.parseIntParameter(request,"Taxable");
					}
						// These defaults apply when product attributes are off: category 1 and
						// empty image names.
						int CategoryID=1; String ThumbImage=""; String Image1=""; String Image2=""; String Image3=""; String Image4=""; 
						if(session.getIntSetting("UseProductsAttributes") == 1) {
							CategoryID = ApplicationHelper.getOrCreateCategoryId(db, session, ApplicationHelper.parseIntParameter(request, "CategoryID"), ApplicationHelper.getStringParameter(request, "Category"));
						// getOrCreateCategoryId returning 0 is mapped to category 1, so the stored
						// CategoryID is never 0.
						if(CategoryID==0) CategoryID=1;
						ThumbImage = ApplicationHelper.getStringParameter(request, "ThumbImage");
						
						String ThumbImageUrl = ApplicationHelper.getStringParameter(request, "ThumbImageUrl");
						// An uploaded or picked thumbnail wins; the URL field is only used when
						// ThumbImage is blank.
						if(ApplicationHelper.isBlank(ThumbImage) && ApplicationHelper.isNotEmpty(ThumbImageUrl))
							ThumbImage = ApplicationHelper.getImageUrl(ThumbImageUrl,session,false);
						 Image1 = ApplicationHelper.getStringParameter(request, "Image1");
						 Image2 = ApplicationHelper.getStringParameter(request, "Image2");
						 Image3 = ApplicationHelper.getStringParameter(request, "Image3");
						 Image4 = ApplicationHelper.getStringParameter(request, "Image4");
						}
						
						// The ValidationException is caught by the generic catch below, so a blank
						// name becomes a session error and nothing is inserted or replied.
						if(ApplicationHelper.isBlank(Name)) throw new ValidationException(ApplicationHelper.translate(session,session.getServiceLabel())+" "+ApplicationHelper.translate(session,"name not provided"));
						else {
							int InsId=0;
				            // Exact name match; if found, InsId takes the existing ID, a message
				            // is added and the insert is skipped, but the ID is still returned
				            // below.
				            QueryResult s=db.query("select `ID` from `services` where `Name`='"+sqlText(Name)+"' limit 1");
				            if (s.next()){
				            	InsId=s.getInt("ID");
				            	session.addMessage("Specified "+session.getServiceLabel()+" already exist with ID:"+InsId);
				            }
				            else {
					     // `ID`=NULL lets the database assign the key. Status is always 1, and
					     // Price is written from the parsed double.
					     String insertSQL="INSERT INTO `services` set `ID`=NULL"
					     		+ " ,`Name`= '"+sqlText(Name)+"'"					
					     		+ ",`Description`='"+sqlText(Description)+"' "
					     		+ ",`Price`= '"+Price+"'"
					     		+ ",`Status`=1"
					     		+ ",`Taxable`= "+Taxable+""
								+ ",`Barcode`="+(Barcode==null?"NULL":"'"+sqlText(Barcode)+"'")
					     		+ ",`LocationID`='"+sqlText(LocationID)+"'"
					     		;
					     insertSQL +=",`CategoryID`='"+CategoryID+"'" 
								+ ",`ThumbImage`='"+sqlText(ThumbImage)+"'"
								+ ",`Image1`='"+sqlText(Image1)+"'"
								+ ",`Image2`='"+sqlText(Image2)+"'" 
								+ ",`Image3`='"+sqlText(Image3)+"'"
								+ ",`Image4`='"+sqlText(Image4)+"'"
								;
					     		
					     db.execute(insertSQL);
					// Read right after the `services` insert and before the `services_cust`
					// insert, so it is the new service's ID.
					InsId = db.getLastInsertId();
					// The companion row is keyed by `__ID` equal to the service ID, and the
					// custom-field values are then set on it with an UPDATE.
					db.execute("INSERT INTO `services_cust` (`__ID`)"+" values ("+InsId+" )");
				     String uq="update `services_cust`  set ";
				     String query=ApplicationHelper.buildCustomFieldQuery("services", -2, null, request, out, session, db);
				     uq+=query; uq+=" where `__ID`="+InsId;
				      // buildCustomFieldQuery returns the SET list; when it is empty, no custom
				      // fields were sent and the UPDATE is skipped.
				      if(ApplicationHelper.isNotEmpty(query))db.execute(uq);
					ApplicationHelper.finishSubmission(request, db, session);
					ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateLabel(session,"Registered") +" "+ApplicationHelper.translateLabel(session,session.getServiceLabel())+" "+ApplicationHelper.translateLabel(session,"with")+" ID:"+InsId);
					// The refresh script is appended only for browser requests that did not come
					// from the popup.
					session.addMessage(ApplicationHelper.translate(session,session.getServiceLabel())+" "+ApplicationHelper.translate(session,"with")+" ID: "+InsId+" "+ApplicationHelper.translate(session,"registered")+((!session.apiRequest&&!isFromPopup)?"<script> pU.refreshPop('servicepicker');</script>":""));
						}
				            // InsId is either the new ID or the existing duplicate's ID. API
				            // callers get a transaction ID entry; others get a ServiceID element.
				            if (session.apiRequest) {
				            	ApplicationHelper.appendTransactionId(sb, session, InsId);
				            } else {
				            	sb.append("<ServiceID val=\"" + InsId + "\" />");
				            }
				        }
				    }catch(SQLException sqe){
						// Database errors go to reportError under the servlet-info name, and every
						// other exception becomes a session error. In both cases the reply below
						// is still appended, possibly empty.
						ApplicationHelper.reportError(db.getDatabaseName(), sqe, session, this.getServletInfo());
				    } catch(Exception e){
				    	session.addError(e.getMessage()); 			
				    }
					ApplicationHelper.appendReply(out, session, sb.toString());
					break;
					
				default:  //Display FORM
					// The import link is shown only to user level 1.
					ApplicationHelper.appendHtml(out,"       \n"+(session.getUserLevel()==1?"<p class=\"left\">  <a    href=\"Admin_ServCreate_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/> "+ApplicationHelper.translate(session,"Import Data")+"</a></p>":""));
					ApplicationHelper.appendHiddenFields(out, session, scriptname,  
							"rpMode","4");
					// On blur, the name-check element shows a spinner and then loads
					// checkentitynameexists.jsp with e=2 and the URI-encoded name.
					ApplicationHelper.appendTextField(out, session,true, ApplicationHelper.translate(session,"Name"),150, "name","Name","value","","onblur","$('#"+scriptname+"namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name').load('checkentitynameexists.jsp?e=2&n='+encodeURI(this.value))");
					ApplicationHelper.appendHtml(out,"<p id='"+scriptname+"namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><p>");
					ApplicationHelper.appendEditorField(out, session, "Description", "", ApplicationHelper.translate(session,"Description"), "htmleditable",false,"rows","3");
					ApplicationHelper.appendNumberField(out, session, "Price", "0", session.getPriceFormat(), ApplicationHelper.translate(session,"Price"), true,scriptname);

					if(session.getIntSetting("TaxEnabled") == 1) {
						ApplicationHelper.appendCheckboxField(out, session, "Taxable", "1","0",true, ApplicationHelper.translate(session,"Taxable"),null);
					}

					// The key handler cancels Enter (keyCode 13) in the barcode box, so pressing
					// it there does not submit the form.
					ApplicationHelper.appendLabeledHtml(out, session, ApplicationHelper.translate(session,"Barcode"), "<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" id=\""+scriptname+"BarcodeEntry\" maxlength=\"30\" />" +
							"<img src=\"res/img/scan.png\" "
							+ "style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"+scriptname+"BarcodeEntry')\"/>"+
						"<script> $('#"+scriptname+"BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>"+
						"</div>");
					
					// Shows the same category and image fields that the insert branch reads only
					// under this setting.
					if(session.getIntSetting("UseProductsAttributes") == 1) {
						ApplicationHelper.appendCategoryPicker(out, session, db, scriptname);
						ApplicationHelper.appendImagePicker(out, session, "imagepicker", "ThumbImage", "Thumbnail Image");
						ApplicationHelper.appendImagePicker(out, session, "imagepicker", "Image1", "Image 1");
						ApplicationHelper.appendImagePicker(out, session, "imagepicker", "Image2", "Image 2");
						ApplicationHelper.appendImagePicker(out, session, "imagepicker", "Image3", "Image 3");
						ApplicationHelper.appendImagePicker(out, session, "imagepicker", "Image4", "Image 4");
					}
					
					/* to append form elements for custom fields */
					ApplicationHelper.renderCustomFields("services", 1, null, request, out, session, db);
					
					// The location picker defaults to "-1", matching the default passed to
					// getLocationId on insert.
					if(session.isMultiLocation()) { 
						ApplicationHelper.appendHtml(out,"<div class=\"callout callout-info\"><p>"+ApplicationHelper.translate(session,"If the "+session.getServiceLabel()+" is for a particular "+session.getLocationLabel()+" then specify the "+session.getLocationLabel()+"")+"</p>"+
								"</div>");
						ApplicationHelper.appendLocationPicker(out, session, "", "-1");
						}
		
					ApplicationHelper.appendScripts(out, session, scriptname);
					break;
		}
		// Reached by every mode, so each request renders a page titled "Register" plus the
		// translated service label.
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session,"Register")+" "+ApplicationHelper.translate(session,session.getServiceLabel()), out, rpMode);

	}
	// Escapes through ApplicationHelper.escapeSql and returns null for null input.
	private static String sqlText(String value) {
		return value == null ? null : ApplicationHelper.escapeSql(value);
	}
	// This name is also the label passed to reportError on database failures.
	@Override
		public String getServletInfo() {
			return "Admin_ServCreate";
		}
}
