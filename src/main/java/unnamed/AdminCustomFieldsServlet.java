/*
 * Lets an administrator add, edit, delete and configure extra columns on the services_cust table,
 * keeping one metadata row per column in services_cust_fields in step with the schema. renderPage
 * checks access and a permission, then branches on rpMode. The default mode writes the page: two
 * forms plus an inline script whose loadtablestructure calls back with getfields=1&rpMode=5 to
 * fetch the field list into the existing-fields div. Mode 4 falls into mode 5, where each request
 * flag (deletefield, addfieldstotable, edittablefields, efp or editfieldorder, getfields) is
 * tested on its own, so one request can run several handlers. After the switch, the collected
 * output always goes to ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both the bare path and the .jsp path map here; the generated forms, Ajax calls and the delete
 * post all target the .jsp form.
 */
@WebServlet(name = "Admin_Sett_CustFields6", urlPatterns = {"/Admin_Sett_CustFields6", "/Admin_Sett_CustFields6.jsp"})
public class AdminCustomFieldsServlet extends ApplicationServlet
{

	// Builds all output into one StringBuilder and hands it to ApplicationHelper.renderPage at the
	// end. Modes 1 to 3 leave the builder empty. Every action request passes through the same
	// access and permission checks as the page itself.
	@Override
	public void renderPage(HttpServletRequest req, HttpServletResponse res,
			DbConnection db, UserSession session) 
	{

		// Access is checked before the permission, and both run before any request parameter is
		// read, so every mode below goes through them.
		ApplicationHelper.checkAccess(req, res, session, db);
		ApplicationHelper.checkPermission(req, session, db, "170", true);

		// The script name is prefixed to every generated element id and JavaScript function name,
		// which is how the markup, the inline script and the getfields output find each other.
		String script = ApplicationHelper.getScriptName(req);
		StringBuilder outString = new StringBuilder();
		// Selects the branch: 1 to 3 produce nothing, 4 and 5 run the action handlers, and any
		// other value (including a missing one, if getIntParam yields something outside 1 to 5)
		// renders the full page.
		int rpMode = ApplicationHelper.getIntParam(req, "rpMode");
		// Used only as the suffix of activity-log messages for delete, add and update.
		String title = session.getAppName() + " Add Fields";
		// maintable holds the real data columns; fieldsTable holds one metadata row per added
		// column, matched by its FieldName value.
		String maintable = "services_cust";
		String fieldsTable = "services_cust_fields";
		switch (rpMode) 
		{
			// These modes fall straight to the final renderPage with empty output.
			case 1:
			case 2:
			case 3:
				break;

			default:
				// display page
				ApplicationHelper.appendText(outString,"");
				// The first form posts addfieldstotable=1. Its "+ Add field" link appends a row
				// whose inputs are named field[], field_type[] (from the select held in the
				// script-prefixed type variable), length[], ListValues[] and three display
				// checkboxes, so the server receives parallel arrays with one entry per row. The
				// second form starts hidden, posts edittablefields=1, and is filled row by row by
				// editdatasourcefield.
				ApplicationHelper
						.appendText(
								outString,
								"<div id=\""
										+ script
										+ "datasourceedit\" class=\"datasourcedivs\" >"
										+ "<h3>"
										+ ApplicationHelper.translateLabel(session, "Existing Fields")
										+ "</h3>"
										+ " \t<div id=\""
										+ script
										+ "exisitngfields\" >"
										+ "</div>"
										+ "<form id=\""
										+ script
										+ "editid\"  "
										+ " rpMode=\"4\" id=\""
										+ script
										+ "regeditform\" resetHandler=\""
										+ script
										+ "createreset2\"  action=\"Admin_Sett_CustFields6.jsp\" method=\"post\" class=\"hideonprint \" >"
										+ "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
										+ "<input name=\"Table\" type=\"hidden\" id=\""
										+ script
										+ "tablenameedit\" value=\"Table\" />"
										+ "<input id=\""
										+ script
										+ "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
										+ "<label class='right'>"
										+ ApplicationHelper.translateLabel(session, "Additional Fields ")
										+ "<a  onclick=\"$('#"
										+ script
										+ "tablefields2')"
										+ ".append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'"+script+"checkexistingfields(this)\\' /></td> <td>'+"
										+ script
										+ "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\'  class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  <td>"+ApplicationHelper.buildCheckbox("ShowSearch[]")+"</td><td>"+ApplicationHelper.buildCheckbox("ShowView[]")+"</td><td>"+ApplicationHelper.buildCheckbox("ShowOnPrintOut[]")+"</td>  <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ Add field</a></label>"
										+ "\t<div >"
										+ "<table class=\"table table-condensed table-striped\" >"
										+ "<thead>" + "<tr>"
										+ "<th>"
										+ ApplicationHelper.translateLabel(session, "Field Name")
										+ "</th>" + "<th>"
										+ ApplicationHelper.translateLabel(session, "Data Type")
										+ "</th>" + "<th>"
										+ ApplicationHelper.translateLabel(session, "Length")
										+ "</th>" + "<th>"
										+ ApplicationHelper.translateLabel(session, "List Values")
										+ "</th>" + "<th title=\"Show In Search Forms\">"
										+ ApplicationHelper.translateLabel(session, "In Search")
										+ "</th>" + "<th title=\"Show When View the table data\">"
										+ ApplicationHelper.translateLabel(session, "In Views")
										+ "</th>" + "<th title=\"Show On Transaction Printouts\">"
										+ ApplicationHelper.translateLabel(session, "On Print Outs")
										+ "</th>"
										+
								
										"<th></th>"
										+ "</tr>"
										+ "</thead>"
										+ "<tbody  id=\""
										+ script
										+ "tablefields2\">"
										+ "</tbody>"
										+ "</table>"
										+ "</div>"
										+ "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"
										+ "</form>"
										+ "<form style=\" display: none;\" id=\""
										+ script
										+ "editfiled\"  "
										+ " rpMode=\"4\"  id=\""
										+ script
										+ "regeditform\" resetHandler=\""
										+ script
										+ "createreset3\"  action=\"Admin_Sett_CustFields6.jsp\" method=\"post\" class=\"hideonprint \" >"
										+ "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
										+ "<input name=\"Table\" type=\"hidden\" id=\""
										+ script
										+ "tablenameedit3\" value=\"\" />"
										+ "<input id=\""
										+ script
										+ "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
										+ "\t<div >"
										+ "<table class=\"table table-condensed table-striped\" >"
										+ "<thead>"
										+ "<tr>"
										+ "<th>"
										+ ApplicationHelper.translateLabel(session, "Field Name")
										+ "</th>"
										+ "<th>"
										+ ApplicationHelper.translateLabel(session, "Data Type")
										+ "</th>"
										+ "<th>"
										+ ApplicationHelper.translateLabel(session, "Length")
										+ "</th>"
										+ "<th>"
										+ ApplicationHelper.translateLabel(session, "List Values")
										+ "</th>"
										+ "</tr>"
										+ "</thead>"
										+ "<tbody  id=\""
										+ script
										+ "tablefields3\">"
										+ "</tbody>"
										+ "</table>"
										+ "</div>"
										+ "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>"
										+ "</form>" + "</div>" + "     \n"
										+ "   \n" + "   \n" + "<script> ");

				// Must run after the opening script tag and before checkexistingfields is defined,
				// because that function reads the existingfields array this call declares.
				appendExistingFieldsScript(outString, script, db);
						// The select gives VARCHAR and LIST a default length of 30 through the
						// default attribute, which defaultdatatpe copies into an empty length box.
						// The length box is editable only for DECIMAL, VARCHAR and LIST, and list
						// values only for LIST. checkexistingfields compares the upper-cased name
						// with existingfields and clears it on a match. editdatasourcefield turns
						// STRING back into VARCHAR because getfields shows VARCHAR as STRING.
						// deldatasourcefield reads the Status attribute of the XML reply: 1 is
						// success and -1 shows the login lock. The last statement loads the field
						// list as soon as the page loads.
						ApplicationHelper
						.appendText(
								outString,
										"\tvar "
										+ script
										+ "type='<select class=\"valid\" required onchange=\""
										+ script
										+ "defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\">"
										+ " <option value=\"\">"
										+ ApplicationHelper.translateLabel(session, "Select")
										+ "</option>"
										+ "<optgroup label=\"DATE and TIME\">"
										+ "<option value=\"DATE\">"
										+ ApplicationHelper.translateLabel(session, "Date")
										+ "</option>"
										+ "<option value=\"TIME\">"
										+ ApplicationHelper.translateLabel(session, "Time")
										+ "</option>"
										+ "<option value=\"DATETIME\">"
										+ ApplicationHelper.translateLabel(session, "DateTime")
										+ "</option>"
										+ "</optgroup>"
										+ "<optgroup label=\"TEXT/STRING\">"
										+ "<option value=\"VARCHAR\" default=\"30\">"
										+ ApplicationHelper.translateLabel(session, "Text")
										+ "</option>"
										+ "<option value=\"TEXT\">"
										+ ApplicationHelper.translateLabel(session, "Large Text")
										+ "</option>"
										+ "<option value=\"LIST\" default=\"30\">"
										+ ApplicationHelper.translateLabel(session, "List")
										+ "</option>"
										+ "</optgroup>"
										+ "<optgroup label=\"NUMERIC\">"
										+ "<option value=\"INT\">"
										+ ApplicationHelper.translateLabel(session, "Integer")
										+ "</option>"
										+ "<option value=\"DECIMAL\">"
										+ ApplicationHelper.translateLabel(session, "Decimal")
										+ "</option>"
										+ "</optgroup>"
										+ "<optgroup label=\"BOOLEAN\">"
										+ "<option value=\"BOOL\">Boolean(YES/NO)</option>"
										+ "<option value=\"THREESTATES\">"
										+ ApplicationHelper.translateLabel(session, "Three States")
										+ "</option>"
										+ "</optgroup></select>';\n"
										+ "function "
										+ script
										+ "checkexistingfields(caller)\n"
										+ "{\n"
										+ "  if($.inArray($(caller).val().toUpperCase(), "
										+ script
										+ "existingfields)!=-1)\n"
										+ "      {\n"
										+ " alert(\"Field \"+$(caller).val()+\" already exist in   "
										+ session.getAppName()
										+ " Main Table\")\n"
										+ " $(caller).val('');\n"
										+ "      }\n" + "    else\n" + "{\n"
										+ "   var sdata=$(caller).val();\n"
										+ "sdata=sdata.ATOZatoz_0to9()\n"
										+ "   $(caller).val(sdata);\n"
										+ "  // alert(sdata);\n" + "}\n"
										+ "    \n" + "}\n" + "    " + script
										+ "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"
										+ "\tfunction "
										+ script
										+ "defaultdatatpe(obj)\n"
										+ "\t {\n"
										+ "\t//get the child\n"
										+ "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
										+ "\tif(data && data!='undefined'); else data=\"\";\n"
										+ "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
										+ " if(data=='' ) leninput.val(data);\n"
										+ " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
										+ " var labea=$(obj.options[obj.selectedIndex]).attr('value');"
										+ " if($.inArray(labea, "
										+ script
										+ "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
										+ " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
										+ "   if(labea=='LIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
										+ "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"
										+ "\t // alert(data);\n"
										+ "\t }\n"
										+ "\t\n"
										+ "function "
										+ script
										+ "createreset2()\n"
										+ "\t {\n"
										+ "$('#"
										+ script
										+ "tablefields2').empty();\n"
										+ " "
										+ script
										+ "loadtablestructure();\n"
										+ "\t }\n"
										+ "function "
										+ script
										+ "createreset3()\n"
										+ "\t {\n"
										+ "$('#"
										+ script
										+ "tablefields3').empty();\n"
										+ " "
										+ script
										+ "loadtablestructure();\n"
										+ "$('#"
										+ script
										+ "editid').show();\n"
										+ "  //show edit form\n"
										+ " $('#"
										+ script
										+ "editfiled').hide();\n"
										+ "\t }\n"
										+ "function "
										+ script
										+ "loadtablestructure()\n"
										+ "     {\n"
										+ "pU.geturl('Admin_Sett_CustFields6.jsp?getfields=1&rpMode=5&scriptname="
										+ script
										+ "'"
										+ "     ,'"
										+ script
										+ "exisitngfields');\n"
										+ "     }\n"
										+ "function "
										+ script
										+ "editdatasourcefield(field,type,len,listvalues)\n"
										+ "{//hide adfield form\n"
										+ "$('#"
										+ script
										+ "editid').hide();\n"
										+ "  //show edit form\n"
										+ " $('#"
										+ script
										+ "editfiled').show();\n"
										+ " //$(this).parent().parent().remove();\n"
										+ "  //update form\n"
										+ "   //\""
										+ script
										+ "tablenameedit3\"\n"
										+ "    // \""
										+ script
										+ "Description3\"\n"
										+
										"    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'"+script+"checkexistingfields(this)\\' /></td> <td>'+"
										+ script
										+ "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  </tr>');\n"
										+

										"$('#"
										+ script
										+ "tablefields3').append(tablrow);\n"
										+ "  //inputs=$('input','#"
										+ script
										+ "tablefields3');\n"
										+ "  inputs=$('input',tablrow);\n"
										+ " // alert(inputs.size());\n"
										+ "  $(inputs[0]).val(field);\n"
										+ "  $(inputs[1]).val(field);\n"
										+ "  $(inputs[2]).val(len);\n"
										+ "  $(inputs[3]).val(listvalues);\n"
										+ "  // inputs=$('select','#"
										+ script
										+ "tablefields3').eq(0);\n"
										+ "   inputs=$('select',tablrow).eq(0);\n"
										+ "   if(type=='STRING') type='VARCHAR';\n"
										+ "   inputs.val(type);\n"
										+ "   inputs.change();\n" + "}\n" +

										"   function "
										+ script
										+ "deldatasourcefield(field,type,len)\n"
										+ "   {\n"
										+ " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
										+ " {\n"
										+ "var obj={\n"
										+ "\t\tField:field,\n"
										+ "save:1,\n"
										+ "deletefield:'1',\n"
										+ "rpMode:'5'\n"
										+ "}\n"
										+ "$.post('Admin_Sett_CustFields6.jsp', obj,\n"
										+ "function(data)\n"
										+ "{\n"
										+ "     //alert(data);\n"
										+ "     var root = data.getElementsByTagName('reply').item(0);\n"
										+ "     //OrgDetails\n"
										+ "     if(root!=null)\n"
										+ "     {\n"
										+ "     status=root.getAttribute('Status');\n"
										+ "     if(status!=\"1\")\n"
										+ "     {\n"
										+ "  pU.showErrorAlert(root.getAttribute('Error'));\n"
										+ "                          if(status==-1) pU.showScreenLoginLock();\n"
										+ "             return;\n"
										+ "     }\n"
										+ "     alert('Specified Coloum  Deleted');\n"
										+ "     "
										+ script
										+ "loadtablestructure();\n"
										+ "     }\n"
										+ "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"
										+ "  },\"xml\"\n"
										+ ");\n" + " }\n" + "   }\n"
										+ "   \n" +

										"      "
										+ script
										+ "loadtablestructure();\n"
										+ "</script>");

				break;
			// No statements here, so mode 4 falls through and runs exactly the same flag handlers
			// as mode 5.
			case 4:
				
			case 5:
				//delete field 
				if (ApplicationHelper.isTrue(ApplicationHelper.getParam(req, "deletefield")))
				{
						// Holds the XML reply that the client-side deldatasourcefield callback
						// parses.
						String str = "";
						try 
						{
							// A blank name raises ValidationException, which the generic catch
							// below turns into a Status="0" reply.
							String Field=ApplicationHelper.sanitize(ApplicationHelper.getTrimmedParam(req, "Field"));
							if(ApplicationHelper.isBlank(Field)) throw new ValidationException("No Field  Provided");
							// The column is dropped before its metadata row is removed. If the
							// ALTER fails, the SQLException skips the metadata delete and the
							// activity log, so both tables stay as they were. Doubling backticks
							// keeps the name inside the quoted identifier.
							db.executeUpdate("ALTER TABLE `"+maintable+"` DROP `"+Field.replace("`", "``")+"`");
							db.executeUpdate("DELETE FROM `"+fieldsTable+"` WHERE `FieldName` = '"+Field+"' ");
							ApplicationHelper.logActivity(req,session,db,ApplicationHelper.translate(session,"Removed")+" "+
									ApplicationHelper.translate(session,"Field")+" "+
									Field+" "+ApplicationHelper.translate(session,"from")+":"+title);
							session.addMessage("Specified Field  Deleted");
							// Status="1" is the only value the client treats as success.
							str = "<reply ";
							str += "Status=\"1\" ";
							str += "Msg=\"" + "Specified Field  Deleted" + "\" ";
							str += " />";
						} catch (SQLException e) 
						{
							ApplicationHelper.logError(db.getWriter(), e, session,getServletInfo());
							// SQL failures are logged and their message is HTML-escaped into both
							// the Error and Msg attributes.
							str = "<reply Status=\"0\" Error=\"" + ApplicationHelper.escapeHtml(e.getMessage()) + "\" Msg=\"" + ApplicationHelper.escapeHtml(e.getMessage()) + "\" />";
						} catch (Exception e) 
						{
							str = "<reply ";
							str += "Status=\"0\" ";
							str += "Error=\"" + e.getMessage() + "\" ";
							str += "Msg=\"" + e.getMessage() + "\" ";
							str += " />";
						}
						ApplicationHelper.appendText(outString, str);
						// The reply is written here, but execution continues into the remaining
						// flag checks and the final renderPage call.
						ApplicationHelper.writeResponse(res,outString);
					
				}

				if (ApplicationHelper.isTrue(ApplicationHelper.getParam(req, "addfieldstotable"))) 
				{

					
					try 
					{
						// Every array is read at the same index i, so the loop relies on each one
						// being at least as long as fields[]; n comes only from fields[].
						String[] fields = ApplicationHelper.getParamValues(req, "field[]");
						String[] field_types = ApplicationHelper.getParamValues(req,"field_type[]");
						String[] lengths = ApplicationHelper.getParamValues(req,"length[]");
						String[] showSearch = ApplicationHelper.getParamValues(req, "ShowSearch[]");
						String[] showView = ApplicationHelper.getParamValues(req, "ShowView[]");
						String[] showOnPrintOut = ApplicationHelper.getParamValues(req, "ShowOnPrintOut[]");
						String[] listValues = ApplicationHelper.getParamValues(req, "ListValues[]");
						int n = ApplicationHelper.countItems(fields);
						
						// An empty submission becomes a session error through the generic catch,
						// not an exception to the caller.
						if (n <= 0) throw new ValidationException("No Additional Fields Provided");
						// Collects one ADD clause per field so that all new columns are created in
						// a single ALTER statement. The trailing comma is trimmed after the loop.
						String sql = "  ALTER TABLE `" + maintable + "` ";
						String sqlInsert = "INSERT INTO `"+fieldsTable+"` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ShowOnPrintOut`,`ListValues`) VALUES ";
						for (int i = 0; i < n; i++) 
						{
							String field = ApplicationHelper.sanitize(fields[i]);
							// A field that normalizeType maps to the text ID is skipped in both
							// the ALTER and the INSERT.
							if (ApplicationHelper.isSameText(
									ApplicationHelper.normalizeType(field), "ID"))
								continue;
							// The label stored in FieldLabel is derived from the field name by
							// replaceChars, while the name itself is stored unchanged in
							// FieldName.
							String fieldname = ApplicationHelper.replaceChars("_", " ", field);
							String field_type = ApplicationHelper.sanitize(field_types[i]);
							String flen = ApplicationHelper.sanitize(lengths[i]);
							// Lengths are cut to three characters, matching the client's maxlength
							// of 3; for example, "2550" becomes "255".
							if (flen != null) 
							{
								if (flen.length() > 3)
									flen = flen.substring(0, 3);
							}
							// Maps the submitted type to a column definition. DECIMAL ignores the
							// length and becomes DECIMAL(16,2) with default 0. BOOL and
							// THREESTATES become TINYINT(1) with defaults 0 and -1. LIST becomes
							// VARCHAR of the given length. Any other type must be letters only, or
							// the whole batch is rejected before any SQL runs. For example,
							// VARCHAR with length 30 gives "VARCHAR(30) NULL", and TEXT with a
							// blank length gives "TEXT NULL".
							if (ApplicationHelper.isSameText(field_type, "DECIMAL"))
									field_type = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
							else if (ApplicationHelper.isSameText(field_type, "BOOL"))
									field_type = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
							else if (ApplicationHelper.isSameText(field_type, "THREESTATES"))
								field_type = " TINYINT( 1 ) NOT NULL DEFAULT -1";
							else if (ApplicationHelper.isSameText(field_type, "LIST"))
								field_type = " VARCHAR( " + flen + ") NOT NULL DEFAULT ''";
							else if (!field_type.matches("[A-Za-z]+"))
								throw new ValidationException("Invalid Data Type");
							else 
								field_type = ApplicationHelper.isPresent(flen) ? (field_type
								+"("+ flen +") NULL"):(field_type+" NULL");
							// Each clause ends with a comma, and the last one is removed by
							// trimTrailing after the loop.
							sql += "ADD `" + field.replace("`", "``") + "` " + field_type + " ,";
							// displays
							String fshow_in_search = ApplicationHelper.sanitize(showSearch[i]);
							// The display flags come from the checkbox arrays at the same index as
							// the field.
							String fshow_in_view = ApplicationHelper.sanitize(showView[i]);
							String fshow_on_print = ApplicationHelper.sanitize(showOnPrintOut[i]);
							String flist_values = ApplicationHelper.sanitize(listValues[i]); 
							
							// A blank display flag is stored as "0".
							if(ApplicationHelper.isBlank(fshow_in_search)) fshow_in_search = "0";
							if(ApplicationHelper.isBlank(fshow_in_view)) fshow_in_view = "0";
							if(ApplicationHelper.isBlank(fshow_on_print)) fshow_on_print = "0";
							
							// field_type is reset to the raw submitted type, so DataType stores
							// the user-facing name such as DECIMAL rather than the column
							// definition built above.
							field_type = ApplicationHelper.sanitize(field_types[i]);
							// A blank length is written as an unquoted SQL NULL; any other length
							// is also inserted unquoted, as a number.
							if(ApplicationHelper.isBlank(flen)) flen="NULL";
							// One value tuple per field, joined by commas and trimmed after the
							// loop, gives a single multi-row INSERT.
							sqlInsert += "('" + fieldname + "','" + field + "', '" + field_type + "'"
									+ ", " + flen + ", '" + fshow_in_search + "', '"+ fshow_in_view +"'"
											+","
											+ "'"+ fshow_on_print + "', '"+ flist_values + "') ,";
						}
						sql = ApplicationHelper.trimTrailing(sql, ',');
						sqlInsert = ApplicationHelper.trimTrailing(sqlInsert, ',');
						// The ALTER runs first, so if it throws, no metadata rows are inserted. A
						// zero row count from the INSERT is turned into a session error message.
						db.executeUpdate(sql);
						if(db.executeUpdate(sqlInsert)==0)throw new ValidationException("Could Not Alter Table Reason: ");
						ApplicationHelper.logActivity(req,session,db,ApplicationHelper.translate(session,"Added")+" "+
								ApplicationHelper.translate(session,"Fields")+" "+ApplicationHelper.translate(session,"to")+":"+title);
						session.addMessage("Specified Fields added");
					} catch (SQLException e) 
					{
						// SQL errors are only logged; unlike other failures, no session error is
						// added here.
						ApplicationHelper.logError(db.getWriter(), e, session,getServletInfo());
					} catch (Exception e1) 
					{
						session.addError(e1.getMessage());
					}
					// The reply is built from whatever messages or errors the session collected
					// above.
					ApplicationHelper.appendReply(outString, session, null);

				}
				if (ApplicationHelper.isTrue(ApplicationHelper.getParam(req,"edittablefields")))
				{
					try 
					{
						String str = "";
						// oldfield[] carries each field's original name, set by
						// editdatasourcefield into a hidden input; it is the key both for the
						// CHANGE clause and for the metadata update.
						String[] oldfields = ApplicationHelper.getParamValues(req,"oldfield[]");
						String[] fields = ApplicationHelper.getParamValues(req,"field[]");
						String[] field_types = ApplicationHelper.getParamValues(req,"field_type[]"); 
						String[] lengths = ApplicationHelper.getParamValues(req,"length[]");
						String[] listValues = ApplicationHelper.getParamValues(req,"ListValues[]");
						
						int n = ApplicationHelper.countItems(fields);
						if (n <= 0) throw new ValidationException("Fields not provided");
						String oldfield, field, field_type, flen,listvalue;

						// One CHANGE clause per field renames oldfield to field and applies the
						// new definition, using the same type mapping as the add handler.
						String sql = "                ALTER TABLE `" + maintable + "` ";
						for (int i = 0; i < n; i++) 
						{
							field = ApplicationHelper.sanitize(fields[i]);
							if (ApplicationHelper.isSameText(ApplicationHelper.normalizeType(field), "ID"))
								continue;
							oldfield = ApplicationHelper.sanitize(oldfields[i]);
							field_type = ApplicationHelper.sanitize(field_types[i]);
							flen = ApplicationHelper.sanitize(lengths[i]);
							if (flen != null) 
							{
								if (flen.length() > 3)
									flen = flen.substring(0, 3);
							}
							if (ApplicationHelper.isSameText(field_type, "DECIMAL"))
									field_type = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
							else if (ApplicationHelper.isSameText(field_type, "BOOL"))
									field_type = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
							else if (ApplicationHelper.isSameText(field_type, "THREESTATES"))
								field_type = " TINYINT( 1 ) NOT NULL DEFAULT -1";
							else if (ApplicationHelper.isSameText(field_type, "LIST"))
								field_type = " VARCHAR( " + flen + ") NOT NULL DEFAULT ''";
							else if (!field_type.matches("[A-Za-z]+"))
								throw new ValidationException("Invalid Data Type");
							else 
								field_type = ApplicationHelper.isPresent(flen) ? (field_type+"("+ flen +") NULL"):(field_type+" NULL");
							sql += "CHANGE `" + oldfield.replace("`", "``") + "` `" + ApplicationHelper.sanitize(field).replace("`", "``") + "` "
								+ field_type + " ,";
						}
						sql = ApplicationHelper.trimTrailing(sql, ',');
						// All column changes run as one ALTER. Only after it succeeds does the
						// loop below update the metadata rows.
						db.executeUpdate(sql);

						// Repeats the skip and sanitising steps from the first loop, so that the
						// metadata rows line up with the columns just changed.
						for (int i = 0; i < n; i++) 
						{
							field = ApplicationHelper.sanitize(fields[i]);
							if (ApplicationHelper.isSameText(ApplicationHelper.normalizeType(field), "ID"))	continue;
							oldfield = ApplicationHelper.sanitize(oldfields[i]);
							String fieldname= ApplicationHelper.replaceChars("_", " ", field);
							field_type = ApplicationHelper.sanitize(field_types[i]);
							flen = ApplicationHelper.sanitize(lengths[i]);
							if (flen.length() > 3) flen = flen.substring(0, 3);
							listvalue = ApplicationHelper.sanitize(listValues[i]); 
							
							// As in the add handler, a blank length becomes an unquoted NULL.
							if(ApplicationHelper.isBlank(flen)) flen="NULL";
							// Updates the label, name, raw type, length and list values of the row
							// found by its old name; the display flags and DisplayOrder are left
							// untouched.
							db.executeUpdate("UPDATE `"+fieldsTable+"` SET "
							+"`FieldLabel` = '"+fieldname+"',"
							+"`FieldName` = '"+field+"',"
							+"`DataType` = '"+field_type+"',"
							+"`Length` = "+ flen+","
											+"`ListValues` = '"+listvalue+"'"
											+" where `FieldName` = '"+oldfield+"'  ");
							 
						}
							ApplicationHelper.logActivity(req,session,db,ApplicationHelper.translate(session,"Updated")+" "+
									ApplicationHelper.translate(session,"Fields")+" "+ApplicationHelper.translate(session,"in")+":"+title);
							session.addMessage("Specified Fields updated");

					} catch (SQLException e) 
					{
						ApplicationHelper.logError(db.getWriter(), e, session,getServletInfo());
					} catch (Exception e1) 
					{
						session.addError(e1.getMessage());
					}
					ApplicationHelper.appendReply(outString, session, null);
				}
				//register field change
				if (ApplicationHelper.isTrue(ApplicationHelper.getParam(req,"efp")) || ApplicationHelper.isTrue(ApplicationHelper.getParam(req,"editfieldorder")))
				{
					try 
					{
						// fieldname selects the metadata row, and fu names the metadata column to
						// set. The getfields output sends ShowSearch, ShowView, ShowOnPrintOut or
						// DisplayOrder as fu.
						String field = ApplicationHelper.sanitize(ApplicationHelper.getRawParam(req,"fieldname"));
						String fu=ApplicationHelper.sanitize(ApplicationHelper.getRawParam(req,"fu"));
						String value= ApplicationHelper.sanitize(ApplicationHelper.getRawParam(req,"val"));
						// The value is taken from val and falls back to order when val is blank.
						if(ApplicationHelper.isBlank(value)) value= ApplicationHelper.sanitize(ApplicationHelper.getRawParam(req,"order"));
												
						if(ApplicationHelper.isBlank(value))
							throw new ValidationException("Wrong data entry");
						// Rejects a request whose fu equals the field name, ignoring case; for
						// example, fieldname=Color with fu=color is refused.
						if(field.equalsIgnoreCase(fu)) throw new ValidationException("Wrong data entry");
						// One UPDATE sets a single metadata column of a single row; nothing in the
						// real data table changes.
						db.executeUpdate("UPDATE `"+fieldsTable+"` SET "
						+"`"+fu+"` = '"+value+"'"
						+" where `FieldName` = '"+field+"'  ");
							
					} catch (SQLException e) 
					{
						ApplicationHelper.logError(db.getWriter(), e, session,getServletInfo());
					} catch (Exception e1) 
					{
						
						session.addError(e1.getMessage());
					}
					ApplicationHelper.appendReply(outString, session, null);
				}
				
				if(ApplicationHelper.isTrue(ApplicationHelper.getParam(req, "getfields")))
				{
					// The caller's scriptname replaces the local prefix only when it matches
					// [A-Za-z0-9_$]+, so the generated onclick handlers call the functions the
					// page defined under that prefix.
					if(ApplicationHelper.isPresent(ApplicationHelper.getParam(req,"scriptname")) && ApplicationHelper.getParam(req,"scriptname").matches("[A-Za-z0-9_$]+"))
						script = ApplicationHelper.getTrimmedParam(req,"scriptname");
					String str = "";
					try 
					{
						// Rows come in DisplayOrder order, which the display-order inputs below
						// change.
						QueryResult rs = db.executeQuery("SELECT * FROM `"+fieldsTable+"` order by `DisplayOrder` asc");
						
						str +="<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" >"
								+"<thead>"
								+"<tr><th></th>"+
								"             <th>"+ApplicationHelper.translateLabel(session,"Field Name")+"</th>"
										+ "    <th>"+ApplicationHelper.translateLabel(session,"Data Type")+"</th>"
										+ "    <th>"+ApplicationHelper.translateLabel(session,"Length")+"</th>"
										+ "<th>"+ApplicationHelper.translateLabel(session,"List Values")+"</th>"
										+ "       <th title=\"Show In Search Forms\">"+ApplicationHelper.translateLabel(session,"In Search")+"</th>"+
										"<th title=\"Show When View the table data\">"+ApplicationHelper.translateLabel(session,"In Views")+"</th>"+
										"<th title=\"Show On Transaction Printouts\">"+ApplicationHelper.translateLabel(session,"On Print Outs")+"</th>"+
										"<th>"+ApplicationHelper.translateLabel(session,"Display Order")+"</th>"
										+ "</tr>"
										+ "             </thead>"
										+ "<tbody>";
					
					String lengths="";
					while (rs.next()) 
					{
						// Reset for every row, so a row with no length never shows the previous
						// row's value.
						lengths = "";
						 String datatype=rs.getString("DataType");
							// A length is shown only when it is greater than 0, so NULL or 0
							// lengths appear blank.
							if( rs.getInt("Length")>0) lengths = rs.getString("Length");
							// Boolean types are shown as bool with no length, VARCHAR as STRING
							// and real as DECIMAL; editdatasourcefield maps STRING back to VARCHAR
							// when the row is edited.
							if(ApplicationHelper.isSameText(ApplicationHelper.normalizeType(datatype), "BOOL"))
							{
								datatype="bool";
								lengths="";
							}
							if(ApplicationHelper.isSameText(datatype,"VARCHAR")) 
								datatype="STRING";
							if(ApplicationHelper.isSameText(datatype,"real")) datatype="DECIMAL";
							
									// The edit link removes its own row and fills the edit form.
									// Names pass through escapeJs and then escapeHtml because they
									// sit inside a JavaScript string inside an HTML attribute.
									// Each checkbox posts efp=1 with its column as fu and val set
									// to 1 or 0. The display-order box sends its text on change.
									str += "<tr><td><a onclick=\"$(this)."
									+ "parent().parent().remove(); "
									+ script
									+ "editdatasourcefield('"+ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("FieldName")))+"','"+
									ApplicationHelper.normalizeType(datatype)+"','"+lengths+"','"+
									ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("ListValues")))+"');\" title=\"Edit Field: "
								
											+ ApplicationHelper.escapeHtml(rs.getString("FieldName")) +  "\">"
											+ "<i class=\"taskicon fa fa-pencil\"/>"
											+ "</a>"
											+
										"<a onclick=\""+script+"deldatasourcefield('"+
										ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("FieldName")))+"','"+ApplicationHelper.normalizeType(datatype)+"','"+lengths+"');\" title=\"Delete Field: "
								
										+ ApplicationHelper.escapeHtml(rs.getString("FieldName")) +  "\">"+
											"<i class=\"taskicon red fa fa-times \"  />"+
										"</a>"+
									"</td>"	+
									"<td>"+ApplicationHelper.escapeHtml(rs.getString("FieldName"))+"</td>" + "<td>"+ApplicationHelper.normalizeType(datatype)+"</td>"
											+ "<td>"+lengths+"</td>"+ "<td>"+ApplicationHelper.escapeHtml(rs.getString("ListValues"))+"</td><td>"+
											
											"<input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields6.jsp?"+
											"efp=1&fu=ShowSearch&rpMode=5&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+(this.checked?1:0))\" "+
											(rs.getInt("ShowSearch") == 1 ? " checked " : "") + " /></td>"
													
													+
													"<td>"+
													
													"<input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields6.jsp?"+
													"efp=1&fu=ShowView&rpMode=5&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+(this.checked?1:0))\" "+
													(rs.getInt("ShowView")== 1 ? " checked " : "") + " /></td>"
															+"<td>"+
													"<input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields6.jsp?"+
													"efp=1&fu=ShowOnPrintOut&rpMode=5&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+(this.checked?1:0))\" "+
													(rs.getInt("ShowOnPrintOut")== 1 ? " checked " : "") + " /></td>"		
															+
													"<td>"+"<input type=\"text\"  value=\""+rs.getString("DisplayOrder")+"\" onchange=\"$.ajax('Admin_Sett_CustFields6.jsp?"+
													"efp=1&fu=DisplayOrder&rpMode=5&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"+
													"</tr>";
						}
						
					// Closes the table only when every row was read; on an exception, the partial
					// markup is dropped.
					str += "</tbody></table></div>";	
					ApplicationHelper.appendText(outString, str);
					} catch (Exception e) 
					{
						// Every failure, SQL errors included, becomes a session error here rather
						// than being logged.
						session.addError(e.getMessage());
					}
				}
				break;
		}

		
		// Called in every mode. The same page title is passed whether the output is the full page,
		// an XML reply or the field list.
		ApplicationHelper.renderPage(req, res, db, session, ApplicationHelper.translateLabel(session, "Manage") + " " + session.getAppName() + " " + ApplicationHelper.translateLabel(session, "Additional Information Fields"), outString, rpMode);
		
	}

	// Writes JavaScript that declares the prefixed existingfields array, seeds it with '__ID',
	// then pushes the upper-cased name of each column in the services table. Names are upper-cased
	// to match checkexistingfields, which compares the upper-cased input. SneakyThrows lets
	// SQLException escape without a throws clause.
	@SneakyThrows
	public void appendExistingFieldsScript(StringBuilder outString,String script,
			DbConnection db) 
	{
		// Get the table structure.
		String tablename = "`services`";

		ApplicationHelper
				.appendText(
						outString,
						"    var "
								+ script
								+ "existingfields=[];\n"
								+ "  "
								+ script
								+ "existingfields.push('__ID');//ID\n"
								+ "   \n");

		// At most one row is fetched, since only the column metadata is used, and that metadata is
		// available even when the table has no rows.
		QueryResult rs = db.executeQuery("SELECT * FROM " + tablename
				+ " limit 0,1");
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnCount = rsmd.getColumnCount();
		String columnName = ""; // This is a temp variable.
		// JDBC column indexes are 1-based, so the loop runs from 1 through columnCount inclusive.
		for (int i = 1; i <= columnCount; i++) 
		{
			columnName = rsmd.getColumnName(i);
			ApplicationHelper.appendText(outString, script+ "existingfields.push('"+columnName.toUpperCase()+"');\n");
		}
	}

	
	// The value returned here is passed to logError in every SQL catch block above.
	@Override
	public String getServletInfo() 
	{
		return "Admin_Sett_CustFields6";
	}

}
