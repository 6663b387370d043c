/*
 * Shows and saves one staff member's record through a single servlet, where the rpMode request
 * value chooses the branch. The default branch loads the row named by the ID parameter and builds
 * a tabbed edit form into a shared StringBuilder: main details, payroll details with a
 * payroll-item table, custom fields and a photo picker. Modes 4 and 5 read the submitted fields,
 * check them, write them to `staff` with a prepared UPDATE, then update `staff_cust` with the
 * custom fields. Modes 1 to 3 add nothing. Every branch ends in ApplicationHelper.renderPage,
 * which is given the HTML built so far and the mode.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Admin_StaffEdit controller page.
 */
@WebServlet(name = "Admin_StaffEdit", urlPatterns = {
	"/Admin_StaffEdit",
	"/Admin_StaffEdit.jsp" })
public class StaffEditServlet extends ApplicationServlet
{
    public StaffEditServlet()
    {
    }

    //***********************************************************************
    /**
     * Process All Requests.
     *
     * @param request
     * @param response
     * @param db database connection object.
    *	 @param adminSession Admin Operator Session
     */
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession adminSession)
    {

        // The access check and the module privilege check for "172,174" run before any mode is
        // handled, so both the form and the save branches sit behind them.
        ApplicationHelper.checkAccess(request, response, adminSession, db);
        ApplicationHelper.checkModulePrivilege(request, adminSession, db, "172,174", true);

        // scriptName is used as a prefix for every element id and tab anchor below (for example
        // scriptName + "tab1"), so each tab link matches its pane.
        String scriptName = ApplicationHelper.getScriptName(request);

        String access = "";

        StringBuilder html = new StringBuilder();

        //rpMode attribute takes the integer of 0,1,2,3,4,5, switches between modes
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        // Cases 1, 2 and 3 fall through to a bare break and add nothing to html. Any value not
        // listed, including 0, takes the default branch that renders the form.
        switch (rpMode)
        {
            case 1:
            case 2:
            case 3:
            {
                break;
            }
            default:
            {
            	
                // The ID is turned into a String because the criteria map passed to
                // SqlBuilder.staffQuery holds string values.
                String ID = ApplicationHelper.getIdParameter(request, "ID") + "";
                Map rs_criteria = new HashMap();
                rs_criteria.put("ID", ID);
                // A session without privilege 172 also filters on its own LocationID. A staff
                // record from another location then finds no row and ends in the "not found" error
                // rather than the form.
                if (!adminSession.hasPrivilege(172)) //Not This Location Manager Only
                    rs_criteria.put("LocationID", adminSession.getLocationId() + "");	//Add location Manager
                QueryResult rs = db.executeQuery("SELECT " + SqlBuilder.staffQuery(rs_criteria));
                // Only the first row is used. The whole form is built from this one result, and rs
                // stays open until the release after the if/else.
                if (rs.next())
                {
                    //display the record
                    ApplicationHelper.appendTabHeader(html, adminSession, scriptName, new String[]
                    {
                    	"rpMode", "5"
                    });
                    
                	// The "Payroll Info" tab is hidden with display:none when appkeylevel is above
                	// 0. The matching pane opened further down uses the same test, so the tab and
                	// the pane are hidden together.
                	ApplicationHelper.appendHtml(html, "<div id=\"" + scriptName + "tabul\" class=\"nav-tabs-custom\">"
                			+ "<ul class=\"nav nav-tabs\" >"
                			+ "<li class=\"active\"><a href=\"#" + scriptName + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(adminSession, "Main Info") + "</span></a></li>"                		
                			+ "<li style=\"" + (adminSession.config.getInt("appkeylevel") > 0 ? "display:none" : "") + "\"><a href=\"#" + scriptName + "tab5\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(adminSession, "Payroll Info") + "</span></a></li>"
                			+ "<li><a href=\"#" + scriptName + "tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(adminSession, "Additional Info") + "</span></a></li> "                		
                			+ "<li><a href=\"#" + scriptName + "tab4\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(adminSession, "Photo/Picture") + "</span></a></li> "
                			+ "</ul> "                				
                			+ "<div class=\"tab-content\">"                			
                			+ "" );
                    
                    ApplicationHelper.appendHtml(html, "     <div id=\"" + scriptName + "tab1\" class=\"tab-pane active\">");
                    ApplicationHelper.appendIdField(html, adminSession, "ID", rs.getString("ID"),
                    											 ApplicationHelper.translate(adminSession, adminSession.getAccountType()) + "-ID", scriptName + "SUID");
                    
                	// The checkbox is ticked only when the stored Status is exactly 1. The save
                	// branch turns a missing or non-numeric Status into "0".
                	ApplicationHelper.appendCheckboxField(html,adminSession, "Status", "1", "0", rs.getInt("Status") == 1 , ApplicationHelper.translate(adminSession, "Status(enable/disable)"), null, new String[0]);
                    ApplicationHelper.appendLimitedTextField(html, adminSession, "Title", rs.getString("Title"), ApplicationHelper.translate(adminSession, "Title"), 15);
                    ApplicationHelper.appendTextField(html, adminSession, "FirstName", rs.getString("FirstName"), ApplicationHelper.translate(adminSession, "First Name"), 30);
                    ApplicationHelper.appendLimitedTextField(html, adminSession, "MiddleName", rs.getString("MiddleName"), ApplicationHelper.translate(adminSession, "Middle Name"), 30);
                    ApplicationHelper.appendTextField(html, adminSession, "LastName", rs.getString("LastName"), ApplicationHelper.translate(adminSession, "Last Name"), 30);
                    
                    ApplicationHelper.appendInputField(html, adminSession, "MobileNumber", rs.getString("MobileNumber"), ApplicationHelper.translate(adminSession, "Mobile Number"));
                    ApplicationHelper.appendEmailField(html, adminSession, "ExMail", rs.getString("ExMail"), ApplicationHelper.translate(adminSession, "E-Mail Address"));
                    ApplicationHelper.appendTextArea(html, adminSession, "Address", rs.getString("Address"), ApplicationHelper.translate(adminSession, "Address"), null, true, new String[] {"rows", "2", "maxlength", "200"});
                    
                    // The select is built inline. The empty "Select" option is preselected when
                    // Sex is empty, and "M" or "F" is preselected on an exact match. Any other
                    // stored value leaves no option marked.
                    ApplicationHelper.appendFieldGroup(html, adminSession, ApplicationHelper.translate(adminSession, "Gender"), 
                    	"    <select name=\"Sex\" ><option value=\"\" " + (ApplicationHelper.isEmpty(rs.getString("Sex")) ? " selected" : "") + ">" + ApplicationHelper.translate(adminSession, "Select") + "</option>"
                    	+ "<option value=\"M\"" + (ApplicationHelper.isEqual(rs.getString("Sex"),"M") ? " selected" : "") + " >" + ApplicationHelper.translate(adminSession, "Male") + "</option>"
                    	+ "<option value=\"F\"" + (ApplicationHelper.isEqual(rs.getString("Sex"),"F") ? " selected" : "") +  " >" + ApplicationHelper.translate(adminSession, "Female") + "</option>"
                    	+ "    </select>" + " \t" );
                    // An empty stored birth date is given to formatDate as "-1" instead of an
                    // empty string. The record's DateTime is passed as a second date to both
                    // formatDate and dateHint.
                    String significantDate = rs.getString("DateOfBirth");
                    if (ApplicationHelper.isEmpty(significantDate))
                    {
                        significantDate = "-1";
                    }
                    ApplicationHelper.appendDateField(html, adminSession, "DateOfBirth", ApplicationHelper.formatDate(adminSession.dateFormat, significantDate, ApplicationHelper.toDate(rs.getString("DateTime"))),
                        ApplicationHelper.dateHint(adminSession.dateFormat, ApplicationHelper.toDate(rs.getString("DateTime"))), ApplicationHelper.translate(adminSession, "Date of Birth"));

                    ApplicationHelper.appendLimitedTextField(html, adminSession, "EmployeeID", rs.getString("EmployeeID"), ApplicationHelper.translate(adminSession, "Employee No"), 15);
                    ApplicationHelper.appendPlainField(html, adminSession, "Designation", rs.getString("Designation"), ApplicationHelper.translate(adminSession, "Designation"));

                    // The same "-1" substitution is applied to DateEmployed, and the variable is
                    // reused.
                    significantDate = rs.getString("DateEmployed");
                    if (ApplicationHelper.isEmpty(significantDate))
                    {
                        significantDate = "-1";
                    }
                    ApplicationHelper.appendDateField(html, adminSession, "DateEmployed", ApplicationHelper.formatDate(adminSession.dateFormat, significantDate
                        , ApplicationHelper.toDate(rs.getString("DateTime"))),
                        ApplicationHelper.dateHint(adminSession.dateFormat
                        , ApplicationHelper.toDate(rs.getString("DateTime"))), ApplicationHelper.translate(adminSession, "Date Employed"));

                    ApplicationHelper.appendDeptField(html, adminSession, rs.getString("DeptID"), null);
                    // The location selector is given "172", the same privilege number that decides
                    // location filtering in this servlet.
                    ApplicationHelper.appendLocationField(html, adminSession, rs.getString("LocationID"), "172");				
					
					// This closes the main-info pane and opens the payroll pane, using the
					// appkeylevel test that hid its tab.
					ApplicationHelper.appendHtml(html, " \n       </div>" + 
									"<div id=\"" + scriptName + "tab5\" class=\"tab-pane\" style=\"" + (adminSession.config.getInt("appkeylevel") > 0 ? "display:none" : "") + "\"> " );					
					ApplicationHelper.appendLevelField(html, adminSession, rs.getString("Level"), null);
					// Both salary inputs get ids built from scriptName ("gs" and "bs"). Page
					// scripts can reach them by id, and the suffixes keep the two apart.
					ApplicationHelper.appendSalaryField(html,adminSession,"GrossAnnualSalary",rs.getDecimal("GrossAnnualSalary"),adminSession.getCurrency(),ApplicationHelper.translate(adminSession,"Gross Annual Salary"),false,scriptName,new String[]{"id",scriptName + "gs"});
					ApplicationHelper.appendSalaryField(html,adminSession,"BasicSalary",rs.getDecimal("BasicSalary"),adminSession.getCurrency(),ApplicationHelper.translate(adminSession,"Basic Periodic Salary") ,false,scriptName,new String[]{"id",scriptName + "bs"});
                    ApplicationHelper.appendPlainField(html, adminSession, "BankName", rs.getString("BankName"), ApplicationHelper.translate(adminSession, "Bank Name"));
                    ApplicationHelper.appendLimitedTextField(html, adminSession, "BankAccount", rs.getString("BankAccount"), ApplicationHelper.translate(adminSession, "Bank Account"), 12);
                    ApplicationHelper.appendLimitedTextField(html, adminSession, "SortCode", rs.getString("SortCode"), ApplicationHelper.translate(adminSession, "Sort Code"), 12);
                    ApplicationHelper.appendPlainField(html, adminSession, "PFA", rs.getString("PFA"), ApplicationHelper.translate(adminSession, "Pension Funds Administrator(PFA)"));
                    ApplicationHelper.appendPlainField(html, adminSession, "PSA", rs.getString("PSA"), ApplicationHelper.translate(adminSession, "Pension Scheme Account(PSA)"));
              			
					// When the PayrollMode setting is 0, the heading and the scrolling table
					// wrapper are both hidden. The rows are still rendered and submitted with the
					// form.
					ApplicationHelper.appendHtml(html, 
						"<h3 class=\"redcolor left underline\" style=\"" + (adminSession.getIntSetting("PayrollMode") == 0 ? "display:none" : "") + "\">" + ApplicationHelper.translate(adminSession, "PayRoll Items") + "</h3>" + 
						"<div class=\"scrolldiv\" style=\"" + (adminSession.getIntSetting("PayrollMode") == 0 ? "display:none" : "") + "\">" + "      \n" + 
						"<table id=\"" + scriptName + "itemtable\" class=\"table table-condensed table-striped\" >"
						+ "       <thead>" + ("<tr>") + ("<th>ID</th>") + ("<th>" + ApplicationHelper.translate(adminSession, "Type") + "</th>")
								+ ("<th>" + ApplicationHelper.translate(adminSession, "Mode") + "</th>")
								+ ("<th>" + ApplicationHelper.translate(adminSession, "Amount or Percent") + "</th>")
								+ ("<th>" + ApplicationHelper.translate(adminSession, "Name") + "</th>")
								+ ("<th>" + ApplicationHelper.translate(adminSession, "Description") + "</th>") + ("</tr>") + ("</thead>")
								+ "<tbody>");
					
					// All rows of `payrollitems` are listed, not only the ones assigned to this
					// staff member. Assignment only decides the checkbox state and the prefilled
					// value.
					QueryResult item_rs = db.executeQuery("SELECT * FROM `payrollitems` ");
					int k = 0;
					int alternate = 0;
					String payrollItems[] = null;
					// PayrollItems is split only when present. Otherwise payrollItems stays null,
					// and no row is checked or prefilled.
					if (ApplicationHelper.isPresent(rs.getString("PayrollItems")))
					{
						payrollItems = rs.getString("PayrollItems").split(",");
					}
					// The stored values line up with PayrollItems by position. For example,
					// PayrollItems "2,5" with PayrollValues "10.0,3.5" gives item 5 the value
					// "3.5".
					String payrollValues[] = rs.getString("PayrollValues").split(",");
					while (item_rs.next())
					{
						if (alternate == 1)
						{
							alternate = 0;
						}
						else
						{
							alternate = 1;
						}
						k++;
						String payrollValue = "";
						// Item ID 1 is given the value "0" by default, and its value input is
						// hidden further down. Its checkbox still shows.
						if (item_rs.getInt("ID")==1) 
						{
							payrollValue="0";
						}
						String querybox = "";
						if (payrollItems != null)
						{
							// The item's ID is looked up in the stored list. When found, the
							// checkbox is marked, and the value at the same index in PayrollValues
							// is used.
							if (ApplicationHelper.containsValue((Object) item_rs.getString("ID"), (Object[]) payrollItems))
							{
								querybox = "checked='checked'";
								if (payrollValues != null && payrollValues.length > 0)
								{
									payrollValue = payrollValues[ApplicationHelper.indexOfValue(payrollItems, item_rs.getString("ID"))];
								}
							}
						}
						// Each row names its checkbox "PayrollItems[]" and its value input
						// "<ID>_V". The save branch reads the checked IDs and then looks up each
						// "<ID>_V", so these names must stay in step with it.
						ApplicationHelper.appendHtml(html, 					
							"<tr>" + ("<td><input cbig=\"1\" type=\"checkbox\" name=\"PayrollItems[]\" value=\"" + item_rs.getString("ID") + "\" " + querybox + " />" + (item_rs.getString("ID")) + "</td>")
									+ ("<td value=\"" + (item_rs.getInt("Type")) + "\">" + ((item_rs.getInt("Type") == -1) ? "Tax/ Deductions" : (item_rs.getInt("Type") == 1 ? "Allowances/ Additions" : "Neutral")) + "</td>")
									+ ("<td value=\"" + (item_rs.getInt("Mode")) + "\">" + (item_rs.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount") + "</td>")
									+ ("<td><input class='numeric' style=\"" + (item_rs.getInt("ID")==1 ? "display:none" : "") + "\" size='5' name=\"" + item_rs.getString("ID") + "_V\" value=\"" + payrollValue + "\" /></td>")
									+ ("<td>" + ApplicationHelper.escapeHtml(item_rs.getString("Name")) + "</td>")
									+ ("<td>" + ApplicationHelper.escapeHtml(item_rs.getString("Description")) + "</td>") + ("</tr>"));
					}
					// The item result is released once the loop ends, before the staff result,
					// which is still needed for the custom fields and the photo.
					item_rs.release();
					ApplicationHelper.appendHtml(html, "</tbody></table>" + 
						"       </div>       </div>" + 
						"<div id=\"" + scriptName + "tab3\" class=\"tab-pane\"> ");
					// Custom fields for "staff" are written into the "Additional Info" pane using
					// the still-open staff row.
					ApplicationHelper.renderCustomFields("staff", 0 , rs, request, html,adminSession , db);
					ApplicationHelper.appendHtml(html, "</div>" + "<div id=\"" + scriptName + "tab4\" class=\"tab-pane\"> "); 
					// The preview shows res/img/items/<Photo> when a photo is stored. Otherwise it
					// falls back to an image named after Sex, so "F" gives res/img/F.gif and an
					// empty Sex gives res/img/.gif.
					ApplicationHelper.appendImagePicker(html,adminSession,"imagepicker","Photo",rs.getString("Photo"),"Passport Photo",true,false,
					"<div class=' text-center bordered'>" +"<img src='"+(ApplicationHelper.isPresent(rs.getString("Photo")) ? "res/img/items/"+rs.getString("Photo") : "res/img/"+rs.getString("Sex")+".gif")+"' class='img-squared ThumbImage'/>" + "</div>", new String[0]);
				
					// These three closing tags end the photo pane, the tab-content wrapper and the
					// outer tabs container, in that order.
					ApplicationHelper.appendHtml(html,"</div></div></div>"); 
					ApplicationHelper.appendFooterScripts(html, adminSession, scriptName);
                }
                else
                {
                    // No form is built here, so html stays empty apart from anything added
                    // elsewhere, and the error is shown through the session.
                    adminSession.addError(ApplicationHelper.translate(adminSession, "Record") + "  " + ApplicationHelper.translate(adminSession, "not found"));
                }

                // Runs whether or not a row was found, so the staff result is released on both
                // paths.
                rs.release();
                break;
            }

            // Modes 4 and 5 both save. The form's tab header was given rpMode 5.
            case 4:
            case 5:
            {
                try
                {   
                    // Settings are loaded before any values are read, inside the try, so a failure
                    // there is reported like any other save error.
                    ApplicationHelper.loadSettings(request, db, adminSession);

                    int locationId;
                    // Only a session with privilege 172 may pick the location from the request.
                    // Any other session always saves to its own location.
                    if (adminSession.hasPrivilege(172))
                        locationId = ApplicationHelper.getIntParameter(request, "LocationID");
                    else
                        locationId = adminSession.getLocationId();

                    // A LocationID of 0, which a privileged user gets when the parameter yields 0,
                    // falls back to the session's location.
                    if (locationId == 0)
                        locationId = adminSession.getLocationId();

                    int ID = ApplicationHelper.getIntParameter(request, "ID"); //the staffid
                    // Staff ID 1 is always saved with location 1, whatever was chosen. For
                    // example, ID 1 submitted with LocationID 4 is stored with 1.
                    if (ID == 1 && locationId != 1)		// Always associate Administrator to Head Office Only
                    {
                        locationId = 1;
                    }

                    String deptId = ApplicationHelper.getStringParameter(request, "DeptID");
                    String level = ApplicationHelper.getStringParameter(request, "Level");
                    
                    // An empty department or level takes the saving operator's own department or
                    // level from the session, not the record's stored value.
                    if (ApplicationHelper.isEmpty(deptId))
                        deptId = adminSession.getDeptId() + "";
                        
                    if (ApplicationHelper.isEmpty(level))
                        level = adminSession.getLevel() + "";
                        

                    String designation = ApplicationHelper.getStringParameter(request, "Designation");
                   
                    String title = ApplicationHelper.getStringParameter(request, "Title");
                    String firstName = ApplicationHelper.getStringParameter(request, "FirstName");
                    String middleName = ApplicationHelper.getStringParameter(request, "MiddleName");
                    String lastName = ApplicationHelper.getStringParameter(request, "LastName");
                    String email = ApplicationHelper.getStringParameter(request, "ExMail");
                    
                    String mobileno = ApplicationHelper.getStringParameter(request, "MobileNumber");
                    // Address is read with a limit of 200, the same maxlength given to the form's
                    // textarea.
                    String address = ApplicationHelper.getStringParameter(request, "Address", 200);
                    
                    String dateOfBirth = ApplicationHelper.getStringParameter(request, "DateOfBirth");
                    // An absent birth date becomes null, so setNullableString binds SQL NULL
                    // instead of an empty string.
                    if (!ApplicationHelper.isPresent(dateOfBirth))
                        dateOfBirth = null;
                    
                    String sex = ApplicationHelper.getStringParameter(request, "Sex");
                    String photo = ApplicationHelper.getStringParameter(request, "Photo");                  

                    // A missing gender is saved as "M".
                    if (ApplicationHelper.isEmpty(sex))
                        sex = "M";

                    String status ="";

                    // The raw parameter is tested so that an unticked checkbox, which sends
                    // nothing, or a non-numeric value is stored as "0".
                    if(ApplicationHelper.isNumeric(ApplicationHelper.getRawParameter(request,"Status"))){
                    	status = ApplicationHelper.getStringParameter(request,"Status");
                    }else status="0";
                    
                    String staffid = ApplicationHelper.getStringParameter(request, "EmployeeID");
                    String dateemployed = ApplicationHelper.getStringParameter(request, "DateEmployed");
                    if (!ApplicationHelper.isPresent(dateemployed))
                        dateemployed = null;
                    double grossAnnualSalary = ApplicationHelper.getDoubleParameter(request,"GrossAnnualSalary");
                    double basicSalary = ApplicationHelper.getDoubleParameter(request,"BasicSalary");
                    String bankName = ApplicationHelper.getStringParameter(request, "BankName");
                    String bankAccount = ApplicationHelper.getStringParameter(request, "BankAccount");
                    String sortCode = ApplicationHelper.getStringParameter(request, "SortCode");
                    String pfa = ApplicationHelper.getStringParameter(request, "PFA");
                    String psa = ApplicationHelper.getStringParameter(request, "PSA");

                    // Only first and last name are required. A ValidationException is caught by
                    // the generic handler below, and its message goes to the session errors, so
                    // nothing is written.
                    if (ApplicationHelper.isEmpty(firstName))
                    {
                        throw new ValidationException("FirstName not provided");
                    }
                     if (ApplicationHelper.isEmpty(lastName))
                    {
                        throw new ValidationException("LastName not provided");
                    }
                    // The first string holds 22 placeholders. Their order must match the setXxx
                    // calls in the binding block exactly, because parameters are bound by
                    // position.
                    String condition = "update `staff`  set `LocationID`=?, `DeptID`=?, `Level`=?, `Designation`=?, `MobileNumber`=?, `Title`=?, `FirstName`=?, `MiddleName`=?, `LastName`=?, `ExMail`=?, `Status`=?, `Sex`=?, `Address`=?, " +
						"`EmployeeID`=?, `GrossAnnualSalary`=?, `BasicSalary`=?, `BankName`=?, `BankAccount`=?, `SortCode`=?, `PFA`=?, `PSA`=?, `DateEmployed`=?, ";
						
						//Payroll Items
						String payrollItems[] = ApplicationHelper.getParameterValues(request, "PayrollItems[]");
						// The checked item IDs are joined with commas, for example {"2","5"} gives
						// "2,5". With none checked, items stays "" and clears the stored list.
						String items = "";
						if (payrollItems != null && payrollItems.length > 0)
						{
							items = ApplicationHelper.join(",", payrollItems);
						}
						String values = "";
						// Values are collected in the same order as the IDs, so position k of
						// PayrollValues belongs to position k of PayrollItems, as the form
						// expects. Each double is turned to text by Java, so 12 becomes "12.0".
						if (payrollItems != null && payrollItems.length > 0)
						{							
							for(String ptm : payrollItems){
								double value = ApplicationHelper.getDoubleParameter(request,ptm+"_V");
								if(values.isEmpty()){
									values = value+"";
								}else{
									values += ","+value;
								}
							}
						}
						condition += "`PayrollItems`=?, `PayrollValues`=?, `DateOfBirth`=?";
						
						// The Photo column is added only when a photo was sent, so saving without
						// one keeps the stored photo. The extra placeholder shifts the ID binding
						// from 26 to 27.
						boolean hasPhoto = ApplicationHelper.isPresent(photo);
						if (hasPhoto)
						{
							condition += " ,`Photo`=? ";
						}
						
                    // A session without privilege 172 must find the staff ID at its own location
                    // before the update. If it does not, "Record not found" is reported and
                    // nothing is written.
                    if (!adminSession.hasPrivilege(172)) //Not This Location Manager Only
                    {
                        try (PreparedStatement chk = db.getConnection().prepareStatement("select `ID` from `staff` where `ID`=? and `LocationID`=?"))
                        {
                            chk.setInt(1, ID);
                            chk.setInt(2, adminSession.getLocationId());
                            try (ResultSet crs = chk.executeQuery())
                            {
                                if (!crs.next())
                                    throw new ValidationException("Record not found");
                            }
                        }
                    }
                    // The WHERE placeholder is always last. That is why ID is bound after the
                    // optional photo.
                    condition +=" where `ID`=?";
                    try (PreparedStatement ps = db.getConnection().prepareStatement(condition))
                    {
                        // p counts parameter positions from 1. Each call uses the current value
                        // and then moves on, so adding a column means adding a placeholder and a
                        // binding at the same point.
                        int p = 1;
                        ps.setInt(p++, locationId);
                        ps.setString(p++, deptId);
                        ps.setString(p++, level);
                        ps.setString(p++, designation);
                        ps.setString(p++, mobileno);
                        ps.setString(p++, title);
                        ps.setString(p++, firstName);
                        ps.setString(p++, middleName);
                        ps.setString(p++, lastName);
                        ps.setString(p++, email);
                        ps.setString(p++, status);
                        ps.setString(p++, sex);
                        ps.setString(p++, address);
                        ps.setString(p++, staffid);
                        ps.setDouble(p++, grossAnnualSalary);
                        ps.setDouble(p++, basicSalary);
                        ps.setString(p++, bankName);
                        ps.setString(p++, bankAccount);
                        ps.setString(p++, sortCode);
                        ps.setString(p++, pfa);
                        ps.setString(p++, psa);
                        // Position 22 is DateEmployed, which may be SQL NULL. Items, values and
                        // birth date follow as 23 to 25.
                        setNullableString(ps, p++, dateemployed);
                        ps.setString(p++, items);
                        ps.setString(p++, values);
                        setNullableString(ps, p++, dateOfBirth);
                        if (hasPhoto)
                        {
                            ps.setString(p++, photo);
                        }
                        ps.setInt(p++, ID);
                        ps.executeUpdate();
                    }
                    condition = "update `staff_cust`  set ";
                    // The custom-field SET clause comes from the request. When it is empty, the
                    // staff_cust update is skipped entirely, so no bare "set  where" statement
                    // runs.
                    String customFields = ApplicationHelper.buildCustomFieldQuery("staff", -2, null, request, html, adminSession, db);
                    condition += customFields;
                    // ID is an int here, so the clause ends in a number, for example "where
                    // `__ID`=7".
                    condition += " where `__ID`=" + ID;
                    if(!customFields.equalsIgnoreCase("")){
                    db.executeUpdate(condition);
                    }
                    // The change record and the activity log are written only after both updates
                    // succeed. An exception jumps past them to the catch blocks.
                    ApplicationHelper.recordChange(request, db, adminSession);

                    ApplicationHelper.logActivity(request, adminSession, db, ApplicationHelper.localize(adminSession, "Updated") + " " + ApplicationHelper.localize(adminSession, adminSession.getAccountType()) + " " + ApplicationHelper.localize(adminSession, "with") + " ID:" + ID);
					
					// The success message is added only when every step above completed without
					// throwing.
					adminSession.addMessage("" + adminSession.getAccountType() + " account with ID: " + ID + "  Updated ");
						
               }
                catch (SQLException se)
                {
                    // SQL errors go to the shared handler with the open connection and this
                    // servlet's name from getServletInfo.
                    ApplicationHelper.handleSqlException(db.getConnection(), se, adminSession, getServletInfo());
                }
                catch (Exception e)
                {
                    // Every other failure, including the validation failures above, is reported
                    // only by its message.
                    adminSession.addError(e.getMessage());
                }

                // The reply is added whether the save succeeded or failed, so the result of the
                // save is always shown.
                ApplicationHelper.appendReply(html, adminSession, null);

                break;
            }
        }
        
        // All modes end here, including 1 to 3 with an empty html. The page title is built from
        // the session's account type.
        ApplicationHelper.renderPage(request 
                        , response
                        , db
                        , adminSession
                        , ApplicationHelper.translate(adminSession, "Edit " + " " + adminSession.getAccountType())
                        , html
                        , rpMode);
    }

    // Binds a String, or an SQL NULL typed as VARCHAR when value is null. The date fields use it
    // so that an absent date clears the column rather than storing an empty string.
    private static void setNullableString(PreparedStatement ps, int index, String value) throws SQLException
    {
        if (value == null)
            ps.setNull(index, Types.VARCHAR);
        else
            ps.setString(index, value);
    }

    //***********************************************************************
    /**
     * Returns a short description of the servlet.
     *
     * @return String
     */
    @Override
    public String getServletInfo()
    {
    	// This name is also passed to the SQL error handler in the save branch.
    	return "Admin_StaffEdit";
    }
}
