/*
 * Edits one `services` row. The default mode loads the row by `ID` through
 * `SqlBuilder.serviceByIdQuery` and renders an edit form whose rp script sets `rpMode` to 5, so
 * submitting returns to the save branch. Modes 4 and 5 read the posted fields and apply defaults,
 * update `services`, and update `services_cust` keyed by `__ID` only when custom fields produce a
 * SET list. They then record the submission, log the activity and set a success message. Category
 * and image fields are read, written and shown only when the `UseProductsAttributes` setting is 1.
 * Modes 1 to 3 add nothing.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//============================	
//Service Edit
//===========
@SuppressWarnings({ "unused","static-access" })
@WebServlet(name = "Admin_ServEdit", urlPatterns = { "/Admin_ServEdit", "/Admin_ServEdit.jsp" })
	public class ServiceEditServlet extends ApplicationServlet {
		
		@Override
		@SuppressWarnings("unchecked")
		public void renderPage(HttpServletRequest request, HttpServletResponse response,DbConnection db,UserSession session){
			PageUtil.prepareRequest(request,response,session,db);
			PageUtil.checkAccess(request,session,db,"1",true);
			String scriptName=PageUtil.getScriptName(request);
			StringBuilder bhtml=new StringBuilder();
			int rpmode=PageUtil.getRpMode(request,"rpMode");
			QueryResult rs;
				switch(rpmode){
						case 1: 
						case 2:
						case 3: 
						break;
						case 4:
						case 5:
							 String __query="";
									try{
									PageUtil.initSettings(request,db,session);
									String p_ID=PageUtil.getParam(request,"ID");
									String p_Name=PageUtil.getParam(request,"Name");
									String p_Description=PageUtil.getTextParam(request,"Description");
									double p_Price=PageUtil.getDoubleParam(request,"Price");
									// A blank barcode becomes null and is later written as SQL
									// `NULL` rather than an empty string. Any other barcode is
									// stored in upper case.
									String p_Barcode=PageUtil.trimOrNull(PageUtil.getParam(request,"Barcode"));
									if(p_Barcode!=null)	p_Barcode=p_Barcode.toUpperCase();
									String p_LocationID="";
									 // The location is read only when the session has locations,
									 // with "-1" passed as the default. A blank result becomes
									 // "0".
									 if(session.hasLocations()){
									 p_LocationID=PageUtil.getLocationId(request,session,db,"-1");
									}
									if(PageUtil.isBlank(p_LocationID)) p_LocationID="0"; 
									String p_Status="";
									// When the raw `Status` parameter has no value, the row is
									// stored with `Status` 0.
									if(PageUtil.hasValue(PageUtil.getRawParam(request,"Status"))){
											 p_Status=PageUtil.getParam(request,"Status");
									}else{
									p_Status="0";
									}
									String p_Taxable="";
									// A missing `Taxable` value stores 1. The form shows the
									// Taxable checkbox only when `TaxEnabled` is 1, so with tax
									// off the row is saved as taxable.
									if(PageUtil.hasValue(PageUtil.getRawParam(request,"Taxable"))){
									 p_Taxable=PageUtil.getParam(request,"Taxable");
									}else{
											p_Taxable="1";
										}
												
									// These defaults never reach the database. The attribute
									// columns are appended to the update only when
									// `UseProductsAttributes` is 1, and in that case every one of
									// these variables has already been overwritten from the
									// request.
									String CategoryID="1";
									String ThumbImage="";
									String Image1="";
									String Image2="";
									String Image3="";
									String Image4="";
									if(session.getSettingValue("UseProductsAttributes")==1){
										CategoryID=PageUtil.getParam(request,"CategoryID");
										ThumbImage=PageUtil.getParam(request,"ThumbImage");
										Image1=PageUtil.getParam(request,"Image1");
										Image2=PageUtil.getParam(request,"Image2");
										Image3=PageUtil.getParam(request,"Image3");
										Image4=PageUtil.getParam(request,"Image4");
									}	
									// The name check throws before any statement runs. The catch
									// below puts the message into the session error, so an empty
									// name saves nothing.
									if(PageUtil.isBlank(p_Name)){
													throw new ValidationException(PageUtil.translate(session,session.getServiceName())+" "+PageUtil.translate(session,"Name not provided"));
												}	
									
									// `Price` comes from `getDoubleParam` and is concatenated as a
									// Java double, so 12 is written as '12.0' and 12.5 as '12.5'.
									__query="update  `services` set  `Status`='"+p_Status+"'"
	                            							+",`Taxable`='"+p_Taxable+"' "
	                            							+",`Name`='"+p_Name+"' "
	                            							+",`Description`='"+p_Description+"' "
	                            							+",`Price`='"+p_Price+"' "
	                            							+",`Barcode`="+(p_Barcode==null?"NULL":"'"+p_Barcode+"'")
	                            							+",`LocationID`='"+p_LocationID+"'";
									if(session.getSettingValue("UseProductsAttributes")==1){
										__query+=",`CategoryID`='"+CategoryID+"'";
										__query+=",`ThumbImage`='"+ThumbImage+"'";
                            			__query+=",`Image1`='"+Image1+"'";
                            			__query+=",`Image2`='"+Image2+"'";
                            			__query+=",`Image3`='"+Image3+"'";
                            			__query+=",`Image4`='"+Image4+"'";
									}
									
									// The base update is executed first. The custom-field update
									// follows only after it succeeds, because an exception skips
									// every later step.
									db.execute(__query+" WHERE `ID`='"+p_ID+"'");
									
									__query="update `services_cust`  set ";
					// `buildCustomFieldQuery` supplies the SET list for `services_cust`. An empty
					// string means there is nothing to set.
					String __customQuery=PageUtil.buildCustomFieldQuery("services",-2,null,request,bhtml,session,db);
					 __query+=__customQuery;
					String __query_where=" where `__ID`='"+p_ID+"'";
					// only update the custom table when there are custom fields to set
					if(!__customQuery.equalsIgnoreCase(""))  db.execute(__query+__query_where);
					// The submission is recorded and the activity logged only after both updates
					// have run without an exception.
					PageUtil.recordSubmission(request,db,session);
							PageUtil.logActivity(request,session,db,PageUtil.translateValue(session,"Updated")+" "+PageUtil.translateValue(session,session.getServiceName())+" "+PageUtil.translateValue(session,"with")+" ID:"+p_ID);
									// The success message carries a script that refreshes the
									// `servicepicker` popup, so pickers show the edited service.
									session.setSuccessMessage(PageUtil.translate(session,"Edited")+" "+PageUtil.translate(session,session.getServiceName())+" "+PageUtil.translate(session,"with")+" ID: "+p_ID+" "+PageUtil.translate(session,"Saved")+"<script> pU.refreshPop('servicepicker');</script>");
									}catch(SQLException e){
										PageUtil.logError(db.getConnection(),e,session,getServletInfo());
									}catch(Exception e){
										session.setErrorMessage(e.getMessage());
									}
										// The notice is written after either outcome, showing
										// whatever success or error message the session now holds.
										PageUtil.writeNotice(bhtml,session,null);
								
						break;
					//Edit Service
					default:
						// The form is built from the single row that `serviceByIdQuery` returns
						// for this `ID`.
						String ID=PageUtil.readStringParam(request,"ID");
							Map<String,String> __queryParams=new HashMap<String,String>();
								__queryParams.put("ID",ID);
								rs =db.query("SELECT "+SqlBuilder.serviceByIdQuery(__queryParams));
								rs.next();
								// Setting `rpMode` to 5 routes the form submission into the save
								// branch above.
								PageUtil.writeRpScript(bhtml,session,scriptName,new String[] {"rpMode","5"});
								PageUtil.appendIdField(bhtml,session,"ID",rs.getString("ID"),"ID");
								// `Status` is checked when the stored value is 1. The checkbox's
								// on and off values are "1" and "0".
								PageUtil.appendCheckbox(bhtml,session,"Status","1","0",rs.getInt("Status")==1,PageUtil.translate(session,"Status(enable/disable)"),null,new String[] {});
								PageUtil.appendTextInput(bhtml,session,"Name",rs.getString("Name"),PageUtil.translate(session,session.getServiceName())+" "+PageUtil.translate(session,"Name"),150);
								// `Price` is read as a decimal and shown with the session's
								// currency symbol.
								PageUtil.appendNumberInput(bhtml,session,"Price",rs.getDecimal("Price"),session.getCurrencySymbol(),PageUtil.translate(session,"Price"),true,null,new String[] {});
								 PageUtil.appendTextarea(bhtml,session,"Description",rs.getString("Description"),PageUtil.translate(session,"Description"),"htmleditable",false,new String[]{"rows","3"});
								// `Taxable` appears only when `TaxEnabled` is 1, which ties into
								// the default of 1 applied on save.
								if(session.getSettingValue("TaxEnabled")==1) PageUtil.appendCheckbox(bhtml,session,"Taxable","1","0",rs.getInt("Taxable")==1,PageUtil.translate(session,"Taxable"),null,new String[] {});
								// The barcode value is HTML-escaped before it goes into the
								// attribute. The scan image calls `scanbrowser` on the entry's id,
								// and the key handler cancels Enter in the field so it does not
								// submit the form.
								PageUtil.appendSelectRow(bhtml,session,PageUtil.translate(session,"Barcode")
										,"<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" value=\""+ApplicationHelper.escapeHtml(PageUtil.toStringOrEmpty(rs.getString("Barcode")))+"\" id=\""+scriptName+"BarcodeEntry\" />"
									+"<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"+scriptName+"BarcodeEntry')\"/>"
									+"<script> $('#"+scriptName+"BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>"
									+"</div>");
									
								
								// Each image picker shows a preview from `res/img/items` only when
								// the stored file name is present.
								if(session.getSettingValue("UseProductsAttributes")==1){
										PageUtil.appendCategoryPickerWithValue(bhtml,session,db,scriptName,rs.getString("CategoryID"));
										PageUtil.appendImagePicker(bhtml,session,"imagepicker","ThumbImage",rs.getString("ThumbImage"),"Thumbnail Image",true,false,PageUtil.isPresent(rs.getString("ThumbImage")) ?"<div class=' text-center bordered'><img src='res/img/items/"+rs.getString("ThumbImage")+"' class='img-squared ThumbImage'/></div>" : "",new String[] {});
										PageUtil.appendImagePicker(bhtml,session,"imagepicker","Image1",rs.getString("Image1"),"Image 1",true,false,PageUtil.isPresent(rs.getString("Image1")) ?"<div class=' text-center bordered'><img src='res/img/items/"+rs.getString("Image1")+"' class='img-squared ThumbImage'/></div>" : "",new String[] {});
										PageUtil.appendImagePicker(bhtml,session,"imagepicker","Image2",rs.getString("Image2"),"Image 2",true,false,PageUtil.isPresent(rs.getString("Image2")) ? "<div class=' text-center bordered'><img src='res/img/items/"+rs.getString("Image2")+"' class='img-squared ThumbImage'/></div>" : "",new String[] {});
										PageUtil.appendImagePicker(bhtml,session,"imagepicker","Image3",rs.getString("Image3"),"Image 3",true,false,PageUtil.isPresent(rs.getString("Image3")) ? "<div class=' text-center bordered'><img src='res/img/items/"+rs.getString("Image3")+"' class='img-squared ThumbImage'/></div>" : "",new String[] {});
										PageUtil.appendImagePicker(bhtml,session,"imagepicker","Image4",rs.getString("Image4"),"Image 4",true,false,PageUtil.isPresent(rs.getString("Image4")) ? "<div class=' text-center bordered'><img src='res/img/items/"+rs.getString("Image4")+"' class='img-squared ThumbImage'/></div>" : "",new String[] {});
								  	
								 } 
								PageUtil.renderCustomFields("services",0,rs,request,bhtml,session,db);
									// The location select uses the same "-1" value that the save
									// branch passes as the default to `getLocationId`.
									if(session.hasLocations()){
									PageUtil.appendHtml(bhtml,"<div class=\"callout callout-info\"><p>"
											+PageUtil.translate(session,"If the "+session.getServiceName()+" is for a particular "+session.getLocationLabel()+" then specify the "+session.getLocationLabel()+"")+"</p>"
									+"</div>");
									PageUtil.appendLocationSelect(bhtml,session,rs.getString("LocationID"),"-1");
										}
											
								PageUtil.writeFooterScript(bhtml,session,scriptName);
								// The result set is released only after `renderCustomFields`,
								// which also reads from it, has finished.
								rs.release();
								
						break;
					}
		// Both the form and the save result render under the "Edit" title with the session's
		// service name.
		PageUtil.renderPage(request,response,db,session,PageUtil.translate(session,"Edit")+" "+session.getServiceName(),bhtml,rpmode);
		 }
		 @Override
		 public String getServletInfo() {
			 return "Admin_ServEdit";
		 }
	 }
