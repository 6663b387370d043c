/*
 * Manages extra columns on the `suppliers_cust` table and keeps one metadata row per column in
 * `suppliers_cust_fields`, keyed by FieldName. When rpMode is anything other than 1 to 5, the page
 * emits an add form, a hidden edit form and a script. That script loads the field grid by calling
 * back with getfields and rpMode 5, and posts add, edit, delete, flag and order changes back to
 * this servlet with rpMode 4 or 5. In those two modes, request flags pick the actions. Delete
 * builds an XML reply element. Add, edit and order changes set session messages and append a
 * reply. getfields returns the grid HTML. Output collects in one StringBuilder that the final
 * renderPage call emits.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both the plain and the .jsp pattern reach this servlet; the generated forms, grid checkboxes and
 * script calls all target the .jsp form.
 */
@WebServlet(name = "Admin_Sett_CustFields5", urlPatterns = { "/Admin_Sett_CustFields5" ,"/Admin_Sett_CustFields5.jsp" })
public class AdminCustomFieldsServlet3 extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession session) {
		// Both access checks run before any parameter is read, so every mode, including the
		// schema-changing ones, passes through them.
		checkAccess(request, response, session, connection);
		checkAccess(request, session, connection, "171",true);		

		// pre prefixes every generated element id and script function name; the getfields branch
		// may swap it for the scriptname parameter, which the script itself passes so grid
		// handlers call the same prefixed functions.
		String pre=getScriptName(request);
		// TABLE receives the physical columns; TABLE_FIELDS holds their label, type, length, list
		// values, visibility flags and display order.
		final String TABLE = "suppliers_cust";
		final String TABLE_FIELDS = "suppliers_cust_fields";

		StringBuilder stringBuilder = new StringBuilder();

		// Report Mode
		int rpMode = getIntParam(request,"rpMode");

		// Used only inside activity-log messages.
		String pageTitle = session.getAppName()+" Add Fields";
		
		// Modes 1, 2 and 3 add nothing to the output; 4 and 5 share every action handler; any
		// other value renders the full editing page.
		switch (rpMode) {

		case 1:

			break;
			
		case 2:
			
			break;
		
		case 4:
		case 5:
		
			// Deletes one custom column and its metadata row, answering with a reply element that
			// deldatasourcefield parses.
			if (isTrue(getParam(request, "deletefield")))
			{
				String errorcode = "";	
				try {
					String fieldnameinput = getStringParam(request, "Field");
										
					// A blank name becomes a ValidationException, so it ends in the generic catch
					// with Status 0 instead of reaching the ALTER.
					if(isBlank(fieldnameinput))
					{
						throw new ValidationException("No Field  Provided");
					}
					// The column is dropped before its metadata row is deleted; if the DROP
					// throws, control jumps to a catch and the metadata row stays. Doubling
					// backticks keeps the name inside one quoted identifier.
					connection.executeUpdate("ALTER TABLE `" + TABLE + "` DROP `" + fieldnameinput.replace("`", "``") + "`");
					connection.executeUpdate("DELETE FROM `" + TABLE_FIELDS + "` WHERE `FieldName` = '" + quoteSqlString(fieldnameinput) + "' ");
					
					logActivity(request, session, connection,
							translate(session,"Removed") + " " + translate(session,"Field") + " " + fieldnameinput
									+ " " + translate(session,"from") + ":" + pageTitle);

				
					// The session message is set alongside the reply element written below.
					session.setSuccessMessage("Specified Field  Deleted");
					
					// Builds the success reply step by step; the final text is <reply Status="1"
					// Msg="Specified Field  Deleted" />, and the client treats any Status other
					// than "1" as failure.
					errorcode = (new StringBuilder()).append("<reply ").toString();
					errorcode = (new StringBuilder()).append(errorcode)
							.append("Status=\"1\" ")
							.toString();
					errorcode = (new StringBuilder()).append(errorcode)
							.append("Msg=\"Specified Field  Deleted\" ").toString();
					errorcode = (new StringBuilder()).append(errorcode)
							.append(" />").toString();

				} catch (SQLException sqlException) {
					// SQL failures are passed to the shared handler with this servlet's info name,
					// then reported as Status 0 with the message HTML-escaped into both Error and
					// Msg.
					handleSqlException(connection.getErrorWriter(), sqlException, session,getServletInfo());
					errorcode = "<reply Status=\"0\" Error=\"" + escapeHtml(sqlException.getMessage()) + "\" Msg=\"" + escapeHtml(sqlException.getMessage()) + "\" />";
				} catch (Exception exception2) {
					// Any other exception, such as the blank-field ValidationException, also
					// yields Status 0 with its message in Error and Msg.
					errorcode = (new StringBuilder()).append("<reply ").toString();
					errorcode = (new StringBuilder()).append(errorcode).append("Status=\"0\" ")
							.toString();
					errorcode = (new StringBuilder()).append(errorcode).append("Error=")
							.append("\"").append(exception2.getMessage()).append("\" ").toString();
					errorcode = (new StringBuilder()).append(errorcode).append("Msg=")
							.append("\"").append(exception2.getMessage()).append("\" ").toString();
					errorcode = (new StringBuilder()).append(errorcode).append(" />").toString();
				}
				// The reply is written to the response here; the method then goes on to the later
				// flag checks and the final renderPage call.
				appendText(stringBuilder, errorcode);
				writeResponse(response, stringBuilder);
			}
			// Adds new columns in one ALTER and their metadata in one multi-row INSERT, both
			// assembled from the add form's parallel arrays.
			if (isTrue(getParam(request, "addfieldstotable"))) {
				
				try {
					// The loop reads every array at the same index p, so each must have at least
					// as many entries as field[].
					String field[] = getParamValues(request,"field[]");
					String field_type[] = getParamValues(request,"field_type[]");
					String flength[] = getParamValues(request,"length[]");
					String ShowSearch[] = getParamValues(request,"ShowSearch[]");
					String ShowView[] = getParamValues(request,"ShowView[]");
					String ShowOnPrintOut[] = getParamValues(request,"ShowOnPrintOut[]");
					String ListValues[] = getParamValues(request,"ListValues[]");

					// The count of field[] entries bounds the loop; zero entries is rejected
					// before any SQL is built.
					int maxlength = countItems(field);

					if (!(maxlength > 0)) {

						throw new ValidationException("No Additional Fields Provided");
					}
					

					// sql collects comma-separated ADD clauses, and sql2 collects one VALUES tuple
					// per accepted row; both trailing commas are trimmed after the loop.
					String sql = "  ALTER TABLE `" + TABLE + "` ";
					String sql2 = "INSERT INTO `" + TABLE_FIELDS + "` " + "(" + "`FieldLabel` "
							+ ",`FieldName` " + ",`DataType` " + ",`Length` " + ",`ShowSearch` " + ",`ShowView`" + ",`ShowOnPrintOut`" + ",`ListValues`" + ") VALUES ";
					for (int p = 0; p < maxlength; p++) {

						// The cleaned name serves as the column name; its normalized form is used
						// only for the ID check.
						String dname = cleanValue(field[p]);

						// make sure it is not id field
						String item = normalizeName(dname);
						// Rows whose normalized name is ID are skipped in both statements, so the
						// key column can never be added or described through this form.
						if (isType(item, "ID")) {

							continue;

						}


						// The label stored in FieldLabel is the name passed through replaceChars
						// with underscore and space.
						String Display = replaceChars("_"," ", dname);
						// field_type[p] holds a bare type keyword from the generated select (DATE,
						// TIME, DATETIME, VARCHAR, TEXT, LIST, INT, DECIMAL, BOOL, THREESTATES).
						String fieldtype = cleanValue(field_type[p]);
						String length = cleanValue(flength[p]);
						// Length keeps at most its first three characters; for example "2555"
						// becomes "255", which matches the form input's maxlength of 3.
						if (length != null && length.length() > 3)
							length = length.substring(0, 3);

						// Turns the keyword into a column definition. DECIMAL ignores the length
						// and becomes DECIMAL(16,2) NOT NULL DEFAULT '0'. BOOL and THREESTATES
						// become TINYINT(1) with defaults 0 and -1. LIST becomes VARCHAR(length).
						// Other types get "(length) NULL" when a length is present, else " NULL",
						// so VARCHAR with 30 gives VARCHAR(30) NULL and DATE gives DATE NULL.
						if (isType(fieldtype, "DECIMAL"))
							fieldtype = " DECIMAL(16,2) NOT NULL DEFAULT '0'";

						else if (isType(fieldtype, "BOOL"))
							fieldtype = " TINYINT( 1 ) NOT NULL DEFAULT '0'";

						else if (isType(fieldtype, "THREESTATES"))
							fieldtype = " TINYINT( 1 ) NOT NULL DEFAULT -1";
						 
						else if (isType(fieldtype, "LIST")) {
							fieldtype = " VARCHAR( " + length + ") NOT NULL DEFAULT ''";
						} else if (hasLength(length))
							fieldtype = (new StringBuilder()).append(fieldtype).append("(").append(length)
									.append(") NULL").toString();
						else
							fieldtype = (new StringBuilder()).append(fieldtype).append(" NULL").toString();

						// The raw keyword must be letters only; a failure aborts the whole batch,
						// and because both statements run after the loop, nothing is executed.
						if (!cleanValue(field_type[p]).matches("[A-Za-z]+"))
							throw new ValidationException("Invalid Data Type");
						// Each ADD uses the doubled-backtick name and the definition built above,
						// followed by a comma.
						sql += "ADD `" + dname.replace("`", "``") + "` " + fieldtype + " ,";
						// The flag arrays are read at the same index as field[].
						String showSearch = cleanValue(ShowSearch[p]);
						String showView = cleanValue(ShowView[p]);
						
						String showOnPrint = cleanValue(ShowOnPrintOut[p]);
						String listValues = cleanValue(ListValues[p]);
						
						
						// Unticked or missing flags are stored as "0"; list values are stored
						// exactly as cleaned, even when blank.
						if (isBlank(showSearch)) {
							showSearch = "0";
						}
						if (isBlank(showView)) {
							showView = "0";
						}
						
						if (isBlank(showOnPrint)) {
							showOnPrint = "0";
						}

						// The metadata row stores the raw keyword, for example VARCHAR rather than
						// VARCHAR(30) NULL; the getfields grid maps it for display.
						fieldtype = cleanValue(field_type[p]);

						// A blank length is written as SQL NULL; any other length goes into the
						// VALUES tuple unquoted.
						if (isBlank(length))
							length = "NULL";

						// Text values pass through quoteSqlString, so embedded quotes are doubled
						// inside the single-quoted literals.
						sql2 += "('" + quoteSqlString(Display) + "','" + quoteSqlString(dname) + "', '" + quoteSqlString(fieldtype) + "', " + length + ", '"
								+ quoteSqlString(showSearch) + "', '" + quoteSqlString(showView) + "','" + quoteSqlString(showOnPrint) + "', '" + quoteSqlString(listValues) + "') ,";

					}

					// Drops the trailing comma left by the final ADD clause and the final VALUES
					// tuple.
					sql = removeTrailingChar(sql, ',');
					sql2 = removeTrailingChar(sql2, ',');

					// The ALTER runs first, so the INSERT is attempted only after every new column
					// has been created.
					connection.executeUpdate(sql);
					int insertedRows = connection.executeUpdate(sql2);
					// An INSERT that reports zero rows becomes a ValidationException and surfaces
					// as the session error message.
					if (insertedRows == 0)
					{
						
						throw new ValidationException("Could Not Alter Table Reason: ");
					}

					logActivity(request, session, connection,
							translate(session,"Added") + " " + translate(session,"Fields") + " "
									+ translate(session,"to") + ":" + pageTitle);

					session.setSuccessMessage("Specified Fields added");

				} catch (SQLException sqlException) {
					// SQL errors are recorded through the shared handler; the session success
					// message is not set on this path.
					handleSqlException(connection.getErrorWriter(), sqlException, session,getServletInfo());
					
				} catch (Exception exception2) {
					
					// Validation messages such as "No Additional Fields Provided" become the
					// session error shown in the reply.
					session.setErrorMessage(exception2.getMessage());
				}
				// appendReply builds the response from the success or error message left in the
				// session.
				appendReply(stringBuilder, session, null);
			}

			// Renames or redefines existing columns. oldfield[] carries each column's current
			// name, and field[] carries its new name, filled in by editdatasourcefield.
			if (isTrue(getParam(request, "edittablefields"))) {
				
				String errorcode = "";	
				try {
					String oldfield[] = getParamValues(request,"oldfield[]");
					String field[] = getParamValues(request,"field[]");
					String field_type[] = getParamValues(request,"field_type[]");
					String flength[] = getParamValues(request,"length[]");
					String ListValues[] = getParamValues(request,"ListValues[]");

					int maxlength = countItems(field);

					if (!(maxlength > 0)) {

						throw new ValidationException("Fields not provided");
					}
					

					// Collects one CHANGE clause per row into a single ALTER statement.
					String sql = "                ALTER TABLE `" + TABLE + "` ";
					
					for (int p = 0; p < maxlength; p++) {

						// make sure it is not id field
						String dname = cleanValue(field[p]);
						String item = normalizeName(dname);
						// ID rows are skipped here and again in the metadata loop, so both passes
						// touch the same rows.
						if (isType(item, "ID")) {

							continue;

						}
						
						String oldname = cleanValue(oldfield[p]);

						
						String fieldtype = cleanValue(field_type[p]);
						String length = cleanValue(flength[p]);
						if (length != null && length.length() > 3)
							length = length.substring(0, 3);

						if (isType(fieldtype, "DECIMAL"))
							fieldtype = " DECIMAL(16,2) NOT NULL DEFAULT '0'";

						else if (isType(fieldtype, "BOOL"))
							fieldtype = " TINYINT( 1 ) NOT NULL DEFAULT '0'";

						else if (isType(fieldtype, "THREESTATES"))
							fieldtype = " TINYINT( 1 ) NOT NULL DEFAULT -1";
						 
						else if (isType(fieldtype, "LIST")) {
							// The type-to-definition mapping is the same as in the add branch, so
							// an edit can switch a column between any of the offered types.
							fieldtype = " VARCHAR( " + length + ") NOT NULL DEFAULT ''";
						} else if (hasLength(length))
							fieldtype = (new StringBuilder()).append(fieldtype).append("(").append(length)
									.append(") NULL").toString();
						else
							fieldtype = (new StringBuilder()).append(fieldtype).append(" NULL").toString();

						
						// A keyword that is not letters only aborts the batch before the ALTER
						// runs.
						if (!cleanValue(field_type[p]).matches("[A-Za-z]+"))
							throw new ValidationException("Invalid Data Type");
						// CHANGE old new definition renames and retypes in one clause; keeping the
						// old and new names equal only retypes the column.
						sql += "CHANGE `" + oldname.replace("`", "``") + "` `" + cleanValue(dname).replace("`", "``") + "` " + fieldtype + " ,";
						
						
					}

					sql = removeTrailingChar(sql, ',');
					
					// Column changes are applied before the metadata rows, whose WHERE clause
					// still matches the old FieldName.
					connection.executeUpdate(sql);
					
					// The second pass rewrites each metadata row's label, name, raw type, length
					// and list values, and leaves the flags and display order as they were.
					for (int p = 0; p < maxlength; p++) {

						// make sure it is not id field
						String dname = cleanValue(field[p]);
						String item = normalizeName(dname);
						if (isType(item, "ID")) {

							continue;

						}
						
						String oldname = cleanValue(oldfield[p]);

						String Display = replaceChars("_"," ", dname);
						String fieldtype = cleanValue(field_type[p]);
						String length = cleanValue(flength[p]);
						// Length is cut to three characters and stored unquoted, or as NULL when
						// blank, as in the add branch.
						if (length.length() > 3)
							length = length.substring(0, 3);

						String listValues = cleanValue(ListValues[p]);

						if (isBlank(length))
							length = "NULL";

						
						// One UPDATE per row, keyed by the old name, renames FieldName so later
						// grid actions use the new name.
						connection.executeUpdate(
						"UPDATE `" + TABLE_FIELDS + "` SET " +
								"`FieldLabel` = '"+quoteSqlString(Display)+"',"
								+ "`FieldName` = '"+quoteSqlString(dname)+"'," +
								"`DataType` = '"+quoteSqlString(fieldtype)+"'," +
								"`Length` = "+length+"," +
								"`ListValues` = '"+quoteSqlString(listValues)+"'" +
										" where `FieldName` = '"
										+ quoteSqlString(oldname) + "'  ");
						
					}

					// Logging and the success message happen only when every statement has
					// succeeded.
					logActivity(request, session, connection,
							translate(session,"Updated") + " " + translate(session,"Fields") + " "
									+ translate(session,"in") + ":" + pageTitle);

					session.setSuccessMessage("Specified Fields updated");

				} catch (SQLException sqlException) {
					handleSqlException(connection.getErrorWriter(), sqlException, session,getServletInfo());
					
				} catch (Exception exception2) {
					
					session.setErrorMessage(exception2.getMessage());
				}
				appendReply(stringBuilder, session, null);
			}
			// Updates one metadata column for one field, from the grid's checkboxes and order
			// boxes or from a request using the editfieldorder flag.
			if (isTrue(getParam(request, "efp")) || isTrue(getParam(request, "editfieldorder"))) {
				try {
					// fu names the metadata column to change, and val holds its value; order is
					// accepted in place of val.
					String fname = getRequestParam(request, "fieldname");
					String fu = getRequestParam(request, "fu");
					String val = getRequestParam(request, "val");
					if(isBlank(val)) val = getRequestParam(request, "order");
					
					// A blank value is rejected, and so is a field name equal to the column name,
					// compared ignoring case.
					if(isBlank(val)) throw new ValidationException("Wrong data entry");
					if( fname.equalsIgnoreCase(fu)) throw new ValidationException("Wrong data entry");
					// fu is written into the SQL as an unquoted identifier, so it must be one of
					// the four names accepted by isEditableFieldColumn.
					if (!isEditableFieldColumn(fu)) throw new ValidationException("Wrong data entry");
					
					// For example fu=ShowView, val=1 and fieldname=Region give: UPDATE ... SET
					// `ShowView` = '1' where `FieldName` = 'Region'.
					connection.executeUpdate(
							"UPDATE `" + TABLE_FIELDS + "` SET " +
							"`" + fu + "` = '"+quoteSqlString(val)+"'" +
									" where `FieldName` = '"
									+ quoteSqlString(fname) + "'  ");

				} catch (SQLException sqlException) {
					handleSqlException(connection.getErrorWriter(), sqlException, session,getServletInfo());
					
				} catch (Exception exception2) {
					
					session.setErrorMessage(exception2.getMessage());
				}
				appendReply(stringBuilder, session, null);
			}
			
			// Returns the grid of existing fields, which loadtablestructure loads into the
			// existing-fields div.
			if (isTrue(getParam(request, "getfields"))) {
			
				// The replacement prefix must match letters, digits, underscore or $, because it
				// is written straight into handler names in the generated markup.
				if(isPresent(getParam(request, "scriptname")) && getParam(request, "scriptname").matches("[A-Za-z0-9_$]+"))
					pre = getStringParam(request, "scriptname");
				
				String tableHtml="";
				try {
					
					// Get Recordset
					QueryResult qlists = connection.executeQuery("SELECT * FROM `"+TABLE_FIELDS+"` order by `DisplayOrder` asc");

					
					// Opens the table with a leading action column followed by the translated
					// headings.
					tableHtml = (new StringBuilder()).append(tableHtml)
							.append("<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead><tr><th></th> "
									+ "            <th>"+translateLabel(session,"Field Name")+"</th>" +
											"    <th>"+translateLabel(session,"Data Type")+"</th>" +
													"    <th>"+translateLabel(session,"Length")+"</th>" +
															"<th>"+translateLabel(session,"List Values")+"</th>" +
																"       <th title=\"Show In Search Forms\">"+translateLabel(session,"In Search")+"</th>" +
																		"<th title=\"Show When View the table data\">"+translateLabel(session,"In Views")+"</th>" +
																				"<th title=\"Show On Transaction Printouts\">"+translateLabel(session,"On Print Outs")+"</th>" +
																						"<th>"+translateLabel(session,"Display Order")+"</th>" +
																								"</tr>" +
																										"             </thead>" +
																												"<tbody>").toString();

					// Rows arrive in DisplayOrder order, so order changes made in the grid take
					// effect on the next load.
					while(qlists.next())
					{
						
						String lengthText = "";
						String datatype = qlists.getString("DataType");
						
						// Length is shown only when it is positive; a NULL length reads as 0 and
						// shows blank.
						if(qlists.getInt("Length")>0)
							lengthText = qlists.getString("Length");
						// Boolean types display as bool with no length.
						if(isType(normalizeName(datatype),"BOOL"))
						{
							datatype = ("bool");
							lengthText = "";
						}
						
						// VARCHAR displays as STRING; editdatasourcefield maps STRING back to
						// VARCHAR so the type select can match it.
						if(isType(datatype,"VARCHAR"))
						{
							datatype = "STRING";
						}
						// A real type displays as DECIMAL.
						if(isType(datatype,"real"))
						{
							datatype = ("DECIMAL");
						}
					
						String fieldName = qlists.getString("FieldName");
						String listValues = qlists.getString("ListValues");
						 // Each row gets edit and delete links plus live controls. The name and
						 // list values are escaped for script and then for HTML, because they sit
						 // in quoted arguments inside onclick attributes. Each checkbox sends efp
						 // with its column as fu and val 1 or 0, and is checked only when the
						 // stored value equals 1. The order box sends its typed value.
						 tableHtml = (new StringBuilder()).append(tableHtml).append("<tr><td>")
								 .append("<a onclick=\"$(this).parent().parent().remove(); "+pre+"editdatasourcefield('"+escapeHtml(escapeJs(fieldName))+"','"+normalizeName(datatype)+"','"+lengthText+"','"+escapeHtml(escapeJs(listValues))+"');\" title=\"Edit Field: "+escapeHtml(fieldName)+"\">" +
										"<i class=\"taskicon fa fa-pencil\"/>" +
										"</a>" +
									 	"<a onclick=\""+pre+"deldatasourcefield('"+escapeHtml(escapeJs(fieldName))+"','"+normalizeName(datatype)+"','"+lengthText+"');\" title=\"Delete Field: "+escapeHtml(fieldName)+"\">" +
										"<i class=\"taskicon red fa fa-times \"  />" +
										"</a></td>" +
									 "<td>"+escapeHtml(fieldName)+"</td>" +
										"<td>"+normalizeName(datatype)+"</td>" +
												"<td>"+lengthText+"</td>" +
														"<td>"+escapeHtml(listValues)+"</td>" +
									 					"<td><input cbig=\"1\" type=\"checkbox\" value=\"1\"" +
									 					" onchange=\"$.ajax('Admin_Sett_CustFields5.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname="+encodeForUrl(fieldName)+"&val='+(this.checked?1:0))\" "+ (qlists.getInt("ShowSearch")!=1?"":" checked ")+" /></td>" +
									 			"<td><input cbig=\"1\" type=\"checkbox\" value=\"1\"" +
									 			" onchange=\"$.ajax('Admin_Sett_CustFields5.jsp?efp=1&fu=ShowView&rpMode=5&fieldname="+encodeForUrl(fieldName)+"&val='+(this.checked?1:0))\" "+ (qlists.getInt("ShowView")!=1?"":" checked ")+" /></td>" +
									 					"<td><input cbig=\"1\" type=\"checkbox\" value=\"1\"" +
									 					" onchange=\"$.ajax('Admin_Sett_CustFields5.jsp?efp=1&fu=ShowOnPrintOut&rpMode=5&fieldname="+encodeForUrl(fieldName)+"&val='+(this.checked?1:0))\" "+ (qlists.getInt("ShowOnPrintOut")!=1?"":" checked ")+" /></td>" +
									 					"<td><input type=\"text\"  value=\""+qlists.getString("DisplayOrder")+"\"" +
									 					" onchange=\"$.ajax('Admin_Sett_CustFields5.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname="+encodeForUrl(fieldName)+"&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>" +
										 		"</tr>").toString();
						
					}

					// The closing tags are added once after the loop, so an empty metadata table
					// still yields a complete table.
					appendText(stringBuilder,tableHtml+"</tbody></table></div>");
					
					
				} catch (Exception excc) {
					// Any failure here, including SQL errors, only sets the session error message,
					// and the grid is not appended.
					session.setErrorMessage(excc.getMessage());
					
				}
			}
			
			break;
		case 3:

			break;
		default: 
			// Builds the editing page, ending with an open script element that the next two
			// appends fill in.
			appendText(stringBuilder, "");

			// The visible add form posts addfieldstotable, and its "+ Add field" link appends rows
			// whose inputs match the arrays that branch reads. The hidden edit form posts
			// edittablefields. Both carry rpMode 4 and name reset handlers defined in the script.
			appendText(stringBuilder, (new StringBuilder())
					.append("<div id=\""+pre+"datasourceedit\" class=\"datasourcedivs\" >")
					.append("<h3>")
					.append(translateLabel(session,"Existing Fields"))
					.append("</h3>")
					.append(" \t<div id=\""+pre+"exisitngfields\" >")
					.append("</div>")
					
					.append("<form id=\""+pre+"editid\"   rpMode=\"4\" id=\""+pre+"regeditform\" resetHandler=\""+pre+"createreset2\"  action=\"Admin_Sett_CustFields5.jsp\" method=\"post\" class=\"hideonprint \" >")
					.append("<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />")
					.append("<input name=\"Table\" type=\"hidden\" id=\""+pre+"tablenameedit\" value=\"Table\" />")
					.append("<input id=\""+pre+"Description\" value=\"\" name=\"Description\" type=\"hidden\" />")
					.append("<label class='right'>")
					.append(translateLabel(session,"Additional Fields "))
					.append("<a  onclick=\"$('#"+pre+"tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'"+pre+"checkexistingfields(this)\\' /></td> <td>'+"+pre+"type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  <td>"+buildCheckbox("ShowSearch[]")+"</td><td>"+buildCheckbox("ShowView[]")+"</td> <td>"+buildCheckbox("ShowOnPrintOut[]")+"</td> <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ Add field</a></label>")   
					.append("\t<div >")
					.append("<table class=\"table table-condensed table-striped\" >")
					.append("<thead>")
					.append("<tr>")
					.append("<th>")
					.append(translateLabel(session,"Field Name"))
					.append("</th>")
					.append("<th>")
					.append(translateLabel(session,"Data Type"))
					.append("</th>")
					.append("<th>")
					.append(translateLabel(session,"Length"))
					.append("</th>")
					.append("<th>")
					.append(translateLabel(session,"List Values"))
					.append("</th>")
					.append("<th title=\"Show In Search Forms\">")
					.append(translateLabel(session,"In Search"))
					.append("</th>")
					.append("<th title=\"Show When View the table data\">")
					.append(translateLabel(session,"In Views"))
					.append("</th>")
					.append("<th title=\"Show On Transaction Printouts\">")
					.append(translateLabel(session,"On Print Outs"))
					.append("</th>")
					.append("<th></th>")							
					.append("</tr>")
					.append("</thead>")
					.append("<tbody  id=\""+pre+"tablefields2\">")
					.append("</tbody>")
					.append("</table>")
					.append("</div>")
					.append("<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>")	
					
					.append("</form>")
					.append("<form style=\" display: none;\" id=\""+pre+"editfiled\"   rpMode=\"4\"  id=\""+pre+"regeditform\" resetHandler=\""+pre+"createreset3\"  action=\"Admin_Sett_CustFields5.jsp\" method=\"post\" class=\"hideonprint \" >")
					.append("<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />")
					.append("<input name=\"Table\" type=\"hidden\" id=\""+pre+"tablenameedit3\" value=\"\" />")
					.append("<input id=\""+pre+"Description3\" value=\"\" name=\"Description\" type=\"hidden\" />")
					.append("\t<div >")
					.append("<table class=\"table table-condensed table-striped\" >")
					.append("<thead>")
					.append("<tr>")
					.append("<th>")
					.append(translateLabel(session,"Field Name"))
					.append("</th>")
					.append("<th>")
					.append(translateLabel(session,"Data Type"))
					.append("</th>")
					.append("<th>")
					.append(translateLabel(session,"Length"))
					.append("</th>")
					.append("<th>")
					.append(translateLabel(session,"List Values"))
					.append("</th>")
					.append("</tr>")
					.append("</thead>")
					.append("<tbody  id=\""+pre+"tablefields3\">")
					.append("</tbody>")
					.append("</table>")
					.append("</div>")
					.append("<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>")								
					.append("</form>")   
							
							
							.append("</div>")
					.append("     \n")
					.append("   \n")
					.append("   \n")
					.append("<script> ").toString());

	// Writes the existing-columns array into the open script before the functions that read it.
	appendExistingFieldsScript(stringBuilder,pre,connection);		
	
	// Finishes the script. pre+type holds the type select markup. checkexistingfields compares the
	// uppercased input with the existing-columns list and clears it on a match. defaultdatatpe
	// fills the length from the option's default, which is 30 for VARCHAR and LIST, and locks the
	// length and list inputs for other types. Both reset handlers reload the grid.
	// editdatasourcefield swaps the forms and copies the name into oldfield and field.
	// deldatasourcefield posts deletefield and reads the XML reply. The last call loads the grid
	// at page open.
	appendText(stringBuilder, (new StringBuilder()).append("\tvar ")
			.append(pre+"type").append("='<select class=\"valid\" required onchange=\"").append(pre+"defaultdatatpe(this)").append("\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> <option value=\"\">")
			.append(translateLabel(session,"Select")).append("</option><optgroup label=\"DATE and TIME\"><option value=\"DATE\">").append(translateLabel(session,"Date")).append("</option><option value=\"TIME\">")
			.append(translateLabel(session,"Time")).append("</option><option value=\"DATETIME\">").append(translateLabel(session,"DateTime")).append("</option></optgroup><optgroup label=\"TEXT/STRING\"><option value=\"VARCHAR\" default=\"30\">") 
			.append(translateLabel(session,"Text")).append("</option><option value=\"TEXT\">")
			.append(translateLabel(session,"Large Text")).append("</option><option value=\"LIST\" default=\"30\">")
	.append(translateLabel(session,"List")).append("</option></optgroup><optgroup label=\"NUMERIC\"><option value=\"INT\">")
			.append(translateLabel(session,"Integer")).append("</option><option value=\"DECIMAL\">") 
			.append(translateLabel(session,"Decimal")).append("</option></optgroup><optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option><option value=\"THREESTATES\">")
			.append(translateLabel(session,"Three States")).append("</option></optgroup></select>';\n")
			.append("function ").append(pre+"checkexistingfields(caller)\n")
			.append("{\n")
			.append("  if($.inArray($(caller).val().toUpperCase(), ").append(pre+"existingfields)!=-1)\n")
			.append("      {\n")
			.append(" alert(\"Field \"+$(caller).val()+\" already exist in   ").append(session.getAppName()).append(" Main Table\")\n") 
			.append(" $(caller).val('');\n")
			.append("      }\n")
			 
			.append("    else\n")
			.append("{\n")
			.append("   var sdata=$(caller).val();\n")
			.append("sdata=sdata.ATOZatoz_0to9()\n")
			.append("   $(caller).val(sdata);\n")
			.append("  // alert(sdata);\n")
			.append("}\n")
			
			.append("    \n")
			.append("}\n")
			.append("    ").append(pre+"lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n")
			.append("\tfunction ").append(pre+"defaultdatatpe").append("(obj)\n")
			.append("\t {\n")
			.append("\t//get the child\n")
			.append("\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n")
			.append("\tif(data && data!='undefined'); else data=\"\";\n")
			.append("  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n")
			.append(" if(data=='' ) leninput.val(data);\n")
			.append(" if(leninput.val()=='' && data!='' ) leninput.val(data);\n")
			.append(" var labea=$(obj.options[obj.selectedIndex]).attr('value');")
			.append(" if($.inArray(labea, ").append(pre+"lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');")
			.append(" else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');")
			.append("   if(labea=='LIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');")
			.append("   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');")
			.append("\t // alert(data);\n")
			.append("\t }\n")
			.append("\t\n")
			.append("function ").append(pre+"createreset2()\n")
			.append("\t {\n")
			.append("$('#").append(pre+"tablefields2').empty();\n")
			.append(" ").append(pre+"loadtablestructure();\n")
			.append("\t }\n")
			
			.append("function ").append(pre+"createreset3()\n")
			.append("\t {\n")
			.append("$('#").append(pre+"tablefields3').empty();\n")
			.append(" ").append(pre+"loadtablestructure();\n")
			.append("$('#").append(pre+"editid').show();\n")
			.append("  //show edit form\n")
			.append(" $('#").append(pre+"editfiled').hide();\n")
			.append("\t }\n")	
			
			.append("function ").append(pre+"loadtablestructure()\n")
			.append("     {\n")
			.append("pU.geturl('Admin_Sett_CustFields5.jsp?getfields=1&rpMode=5&scriptname=").append(pre).append("'").append("     ,'").append(pre).append("exisitngfields');\n")
			.append("     }\n")
			.append("function ").append(pre+"editdatasourcefield(field,type,len,listvalues)\n")
			.append("{//hide adfield form\n")
			.append("$('#").append(pre+"editid').hide();\n")
			.append("  //show edit form\n")
			.append(" $('#").append(pre+"editfiled').show();\n")
			.append(" //$(this).parent().parent().remove();\n")
			.append("  //update form\n")
			.append("   //\"").append(pre+"tablenameedit3\"\n")
			.append("    // \"").append(pre+"Description3\"\n")
			
			.append("    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'"+pre+"checkexistingfields(this)\\' /></td> <td>'+"+pre+"type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  </tr>');\n")
			.append("$('#").append(pre+"tablefields3').append(tablrow);\n")
			.append("  //inputs=$('input','#").append(pre+"tablefields3');\n")
			
			.append("  inputs=$('input',tablrow);\n")
			.append(" // alert(inputs.size());\n")
			.append("  $(inputs[0]).val(field);\n")
			.append("  $(inputs[1]).val(field);\n")
			.append("  $(inputs[2]).val(len);\n")
			.append("  $(inputs[3]).val(listvalues);\n")
			.append("  // inputs=$('select','#").append(pre+"tablefields3').eq(0);\n")
			.append("   inputs=$('select',tablrow).eq(0);\n")
			.append("   if(type=='STRING') type='VARCHAR';\n")
			.append("   inputs.val(type);\n")
			.append("   inputs.change();\n")
			.append("}\n")
			.append("   function ").append(pre+"deldatasourcefield(field,type,len)\n")
			.append("   {\n")
			.append(" if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n")
			.append(" {\n")
			.append("var obj={\n")
			.append("\t\tField:field,\n")
			.append("save:1,\n")
			.append("deletefield:'1',\n")
			.append("rpMode:'5'\n")
			.append("}\n")
			.append("$.post('Admin_Sett_CustFields5.jsp', obj,\n")
			.append("function(data)\n")
			.append("{\n")
			.append("     //alert(data);\n")
			.append("     var root = data.getElementsByTagName('reply').item(0);\n")
			.append("     //OrgDetails\n")
			.append("     if(root!=null)\n")
			.append("     {\n")
			.append("     status=root.getAttribute('Status');\n")
			.append("     if(status!=\"1\")\n")
			.append("     {\n")
			.append("  pU.showErrorAlert(root.getAttribute('Error'));\n")
			.append("                          if(status==-1) pU.showScreenLoginLock();\n")
			.append("             return;\n")
			.append("     }\n")
			.append("     alert('Specified Coloum  Deleted');\n")
			.append("     ").append(pre+"loadtablestructure();\n")
			.append("     }\n")
			.append("     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n")
			.append("  },\"xml\"\n")
			.append(");\n")
			.append(" }\n")
			.append("   }\n")
			.append("   \n")
			.append("      ").append(pre+"loadtablestructure();\n")
			.append("</script>").toString());

		// Ends the page branch; every mode then reaches the single renderPage call below.
		break;

	}

	// Wraps the collected output with the translated title and the current rpMode.
	ApplicationHelper.renderPage(request, response, connection, session, translateLabel(session,"Manage")+" "+session.getAppName()+" "+translateLabel(session,"Additional Information Fields"), stringBuilder, rpMode);
			
	}
	


	// Emits script that declares pre+existingfields and fills it with every column of `suppliers`,
	// uppercased, plus '__ID'; SneakyThrows lets a failing query propagate as an unchecked
	// exception.
	@SneakyThrows
	public void appendExistingFieldsScript(StringBuilder builder,String script,DbConnection dn){
		
		// Reads the columns of `suppliers`, not the custom table, matching the "Main Table"
		// wording in the duplicate-name alert.
		String TABLE ="`suppliers`";

		// Existing Fields
		appendText(builder, (new StringBuilder())
				.append("    var ").append(script+"existingfields=[];\n")
				.append("  ").append(script+"existingfields.push('__ID');//ID\n")
			
				.append("   \n")
				.toString());
		// limit 0,1 fetches at most one row; only the result metadata is used, which lists the
		// columns even when the table is empty.
		String sql ="SELECT * FROM "+TABLE+" limit 0,1";
		QueryResult qr = dn.executeQuery(sql);
		ResultSetMetaData rsmd = qr.getMetaData();
	    int nCols = rsmd.getColumnCount();
	    // JDBC column indexes start at 1, so the loop runs from 1 to nCols inclusive.
	    for (int i = 1; i <= nCols; i++) {
	      String fname = rsmd.getColumnName(i);
	     // Names are uppercased to match checkexistingfields, which uppercases the typed value
	     // before comparing.
	     appendText(builder, script+"existingfields.push('"+fname.toUpperCase()+"');\n");
	 
	    }
		
	}

	// Accepts only ShowSearch, ShowView, ShowOnPrintOut and DisplayOrder, ignoring case; null
	// gives false.
	private static boolean isEditableFieldColumn(String column) {
		if (column == null)
			return false;
		for (String name : new String[] { "ShowSearch", "ShowView", "ShowOnPrintOut", "DisplayOrder" }) {
			if (name.equalsIgnoreCase(column))
				return true;
		}
		return false;
	}

	// Null becomes an empty string. Backslashes are doubled, then single quotes, so O'Brien\x
	// becomes O''Brien\\x, ready to sit between single quotes.
	private static String quoteSqlString(String value) {
		if (value == null)
			return "";
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	// The same name is passed to handleSqlException in every catch block here.
	@Override
	public String getServletInfo() {
		return "Admin_Sett_CustFields5";
	}

}
