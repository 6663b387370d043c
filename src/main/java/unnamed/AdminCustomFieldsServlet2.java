/*
 * Manages the extra columns of a purchase-order add table. It renders an admin page, and on
 * requests with rpMode 4 or 5 it adds, retypes, renames or drops columns in porder_b_cust while
 * keeping one metadata row per column in porder_b_cust_fields, matched by FieldName. renderPage
 * dispatches on rpMode. The default branch emits forms plus inline JavaScript that call back into
 * the same URL with the getfields, deletefield, addfieldstotable, edittablefields and efp flags.
 * The add, edit and delete actions run their ALTER TABLE before the matching metadata statement.
 * appendExistingFieldNames feeds the main table's column names to the page script, and all output
 * collects in one StringBuilder handed to ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped under two URL patterns. The generated page script and the checkbox handlers address the
 * servlet through the .jsp alias.
 */
@WebServlet(name = "Admin_Sett_CustFields9",
		urlPatterns = { 
				"/Admin_Sett_CustFields9", 
				"/Admin_Sett_CustFields9.jsp"
		
		})
public class AdminCustomFieldsServlet2 extends ApplicationServlet {

	/**
	 * Render response
	 */
	@Override
	public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection conn,
			final UserSession session) {
		
		// Both access checks run before any request parameter is read, so every mode, including
		// the AJAX actions, passes through them.
		ApplicationHelper.checkAccess(request, response, session, conn);
		ApplicationHelper.checkAccess(request, session, conn, "171",true);
		
		// scriptName prefixes every DOM id and JavaScript function name the default branch
		// generates. The getfields handler uses it, or a validated override, to name the callbacks
		// in the table it returns.
		final String scriptName = ApplicationHelper.getScriptName(request);		
		StringBuilder sBuild = new StringBuilder();
		
		int rpMode 			= 0;
		// The initial 0 is overwritten here. rpMode 1 to 3 append nothing, 4 and 5 run the action
		// handlers, and any other value renders the full page.
		rpMode = ApplicationHelper.getIntParam(request, "rpMode");
		
		  final String  tableTitle="Purchase-Order Add Fields";
		  
		  // tableName holds the data columns themselves, and ctableName holds their descriptive
		  // rows (label, type, length, display flags, order), keyed by FieldName.
		  final String   tableName="porder_b_cust";
		  final String   ctableName="porder_b_cust_fields";
		  
		
		
		// Cases 1 and 2 fall through to the break in case 3, and case 5 falls into case 4. Inside
		// case 4 each flag is tested on its own, so one request could trigger several actions in
		// order: delete, add, edit, setting update, field list.
		switch(rpMode) { 
			case 1:
			
			 case 2:
			
			 case 3:
				break;
			
			 case 5:
				
			 case 4:
				
				// Delete handler. Its reply is a single reply element whose Status attribute the
				// page's deldatasourcefield callback reads from the XML response.
				if(ApplicationHelper.isEnabled(ApplicationHelper.getParam(request,"deletefield")))
				{    String dataSaved="";

						try 
						{
							// A blank name is rejected before any SQL runs. The
							// ValidationException lands in the generic catch and yields a Status 0
							// reply.
							String  fieldName = ApplicationHelper.getTrimmedParam(request, "Field");
							if (ApplicationHelper.isBlank(fieldName) ) 
							{
								throw  new ValidationException("No Field  Provided");
							}
								
							// escapeIdentifier doubles backticks so the name stays inside the
							// quoted identifier. The column is dropped before its metadata row, so
							// if the DROP throws, the metadata row is left in place.
							conn.executeUpdate("ALTER TABLE `"+tableName+"` DROP `"+escapeIdentifier(fieldName)+"`");
							
							
								// The same name is matched as a string literal here, so it goes
								// through escapeLiteral instead of escapeIdentifier.
								conn.executeUpdate(
										"DELETE FROM `"+ctableName+"` "
									+	"WHERE `FieldName` = '"+escapeLiteral(fieldName)+"' ");
								ApplicationHelper.logActivity(request, session, conn, 
										ApplicationHelper.translate(session,"Removed")+" "+ApplicationHelper.translate(session,"Field")+" "+fieldName+" "+ApplicationHelper.translate(session, "from")+":"+tableTitle); 
								
								

							// The session message is queued alongside the XML reply. The page
							// script only looks at the reply's Status attribute.
							session.addMessage("Specified Field  Deleted");
							
							
					
							// Status 1 is the only value the client treats as success. Any other
							// value makes it show the Error attribute.
							dataSaved = "<reply ";
							dataSaved += "Status=\"1\" ";
							dataSaved += "Msg=\""+"Specified Field  Deleted"+"\" ";
							dataSaved += " />"; 

						} catch (SQLException s) 
						{
							// Database failures are logged under getServletInfo() and reported
							// with the HTML-escaped driver message in both Error and Msg.
							ApplicationHelper.logException(conn.getWriter(), s, session, getServletInfo());
							dataSaved = "<reply Status=\"0\" Error=\"" + ApplicationHelper.escapeHtml(s.getMessage()) + "\" Msg=\"" + ApplicationHelper.escapeHtml(s.getMessage()) + "\" />";
						} catch (Exception e)
						{
							// Reached by the blank-field ValidationException and any other non-SQL
							// exception, with the exception message used for both attributes.
							dataSaved = "<reply ";
							dataSaved += "Status=\"0\" ";
							dataSaved += "Error=\""+e.getMessage()+"\" ";
							dataSaved += "Msg=\""+e.getMessage()+"\" ";
							dataSaved += " />";
						}
						// The reply is appended and written to the response here, inside the
						// delete branch, instead of only at the end of renderPage.
						ApplicationHelper.appendMessage(sBuild, dataSaved);
						ApplicationHelper.writeResponse(response, sBuild);

						
				}
				// Add handler. The ten request arrays are parallel: index ik of each describes the
				// same new column, and field[] alone sets the count. Every other array must
				// therefore hold at least count entries.
				if(ApplicationHelper.isEnabled(ApplicationHelper.getParam(request,"addfieldstotable")))
				{  
						try 
						{
								String[] fields = ApplicationHelper.getParamValues(request, "field[]");
								 String[] type = ApplicationHelper.getParamValues(request, "field_type[]");
								  
								 String[] length = ApplicationHelper.getParamValues(request, "length[]");
								 final String[] ShowSearch = ApplicationHelper.getParamValues(request, "ShowSearch[]");
								 final String[] ShowView = ApplicationHelper.getParamValues(request, "ShowView[]");
								 final String[] ListValues = ApplicationHelper.getParamValues(request, "ListValues[]");
								 final String[] ShowWrite = ApplicationHelper.getParamValues(request, "ShowWrite[]");
								 final String[] EditOnPrintPage = ApplicationHelper.getParamValues(request, "EditOnPrintPage[]");
								 final String[] PrintableOnPrintPage = ApplicationHelper.getParamValues(request, "PrintableOnPrintPage[]");
								 final String[] DisplayPosition = ApplicationHelper.getParamValues(request, "DisplayPosition[]");
								
								 
								  // A count of zero or less stops the handler before any statement
								  // is built, with the message going to the session errors.
								  int count = ApplicationHelper.countItems(fields);
								
								
								if(count<=0)
								{
									throw  new ValidationException("No Additional Fields Provided");
								}
								
							
								
								
								// Both statements are built in one pass: a single ALTER TABLE with
								// one ADD clause per field, and a multi-row INSERT with one tuple
								// per field.
								String sql = "  ALTER TABLE `"+tableName+"` " ;
								String sql2 =   "INSERT INTO `"+ctableName+"` ("
										+ "`FieldLabel` ,"
										+ "`FieldName` ,"
										+ "`DataType` ," 
										+"`Length` ," 
										+"`ShowSearch` ,"
										+"`ShowView`,"
										+"`ListValues`,"
										+"`ShowWrite` ,"
										+"`EditOnPrintPage`,"
										+"`PrintableOnPrintPage`,"
										+"`DisplayPosition`) "
										+ "VALUES "; // separate by comma
								
								
								
								for (int ik = 0;ik < count; ik++) 
								{
									// A name whose normalized form matches ID is skipped in both
									// statements, so neither a column nor a metadata row is
									// produced for it.
									String fieldName = ApplicationHelper.sanitize(fields[ik]);
									
									if(ApplicationHelper.matches(ApplicationHelper.normalize(fieldName),"ID")) continue;
									
									// The display label is derived from the name via replaceChars
									// with underscore and space, and is stored only in the
									// metadata row.
									String fieldLabel =ApplicationHelper.replaceChars("_", " ",fieldName);
									
									String dataType =  ApplicationHelper.sanitize(type[ik]);
									String datalength =  ApplicationHelper.sanitize(length[ik]);
									
									// Lengths are cut to their first three characters, matching
									// the form's maxlength of 3. For example "1000" becomes "100".
									if(datalength!=null&&datalength.length()>3) 
									{
									
									
										datalength=  datalength.substring(0, 3);
									}
									
									String columnDefinition;
									// DECIMAL, BOOL and THREESTATES get fixed definitions and
									// ignore the length. LIST becomes a VARCHAR of the given
									// length. THREESTATES defaults to -1 where BOOL defaults to 0.
									if(ApplicationHelper.matches(dataType, "DECIMAL"))
									{
										 columnDefinition=  " DECIMAL(16,2) NOT NULL DEFAULT '0'";
									}
									else if(ApplicationHelper.matches(dataType, "BOOL"))
									{
										 columnDefinition=  " TINYINT( 1 ) NOT NULL DEFAULT '0'";
									}else if(ApplicationHelper.matches(dataType, "THREESTATES"))
									{
										 columnDefinition=  " TINYINT( 1 ) NOT NULL DEFAULT -1";
									}
									else if(ApplicationHelper.matches(dataType, "LIST"))
									{
										 columnDefinition=  " VARCHAR( "+datalength+") NOT NULL DEFAULT ''";
									}
									else  {
										 
										
										// Any other type must be letters only before it is written
										// into the DDL unquoted. For example INT with length "11"
										// gives "INT(11) NULL", and DATE with no length gives
										// "DATE NULL".
										if (!dataType.matches("[A-Za-z]+"))
										{
											throw  new ValidationException("Wrong data entry");
										}
										if (ApplicationHelper.hasLength(datalength))
										{
											columnDefinition = dataType + "(" + datalength + ") NULL";
										}
										else 
										{
											columnDefinition = dataType + " NULL";
										}
										
									}
									// Each clause ends with a comma. The last comma is stripped
									// after the loop.
									sql +="ADD `"+escapeIdentifier(fieldName)+"` "+columnDefinition+" ," ;
									
									
									 String ShowSearch1 = ApplicationHelper.sanitize(ShowSearch[ik]) ; 
									 String ShowView1 =  ApplicationHelper.sanitize( ShowView[ik]);
									 String ListValues1 = ApplicationHelper.sanitize( ListValues[ik])  ;
									 String ShowWrite1 =   ApplicationHelper.sanitize( ShowWrite[ik]); 
									 String EditOnPrintPage1 = ApplicationHelper.sanitize(  EditOnPrintPage[ik]); 
									 String PrintableOnPrintPage1 =  ApplicationHelper.sanitize(  PrintableOnPrintPage[ik]) ;
									 String DisplayPosition1 =  ApplicationHelper.sanitize( DisplayPosition[ik]) ;
									
									
									 // Unset display flags default to "0". ListValues gets no
									 // default and is stored as sent.
									 if(ApplicationHelper.isBlank(ShowSearch1)  )ShowSearch1 = "0";
									 if(ApplicationHelper.isBlank(ShowView1) )ShowView1=  "0";
									 if(ApplicationHelper.isBlank(ShowWrite1) )ShowWrite1 ="0";
									 if(ApplicationHelper.isBlank(EditOnPrintPage1) )EditOnPrintPage1= "0";
									 if(ApplicationHelper.isBlank(PrintableOnPrintPage1) )PrintableOnPrintPage1 = "0";
									 if(ApplicationHelper.isBlank(DisplayPosition1) )DisplayPosition1 = "0";
									
									 // The metadata keeps the requested type name (for example
									 // LIST or THREESTATES), not the SQL definition. The getfields
									 // display maps some of these names back for the edit form.
									 dataType = ApplicationHelper.sanitize(type[ik]) ;
									 
									 // A blank length becomes the bare keyword NULL, which works
									 // because Length is inserted without quotes. "30" is inserted
									 // as the number 30.
									 if (ApplicationHelper.isBlank(datalength)  )datalength="NULL";
									 
									sql2 +="("
											+ "'"+fieldLabel+"',"
											+ "'"+fieldName+"', "
											+ "'"+dataType+"', "
											+ ""+datalength+", "
											+ "'" + ShowSearch1  +"', "
											+ "'" + ShowView1 +"', "
											+ "'" + ListValues1+"',"
											+"'" +ShowWrite1  +"' ,"
											+ "'" + EditOnPrintPage1 +"',"
											+ "'" + PrintableOnPrintPage1 +"',"
											+ "'" + DisplayPosition1 +"'"
											+ ") ,";
								}
								
							
								// Removes the trailing comma from the last ADD clause and the last
								// value tuple so both statements parse.
								sql  = ApplicationHelper.stripTrailing(sql, ',');
								sql2  = ApplicationHelper.stripTrailing(sql2, ',');
								
							
							

								 // The ALTER runs first. If the INSERT then reports zero affected
								 // rows, the columns already exist and the handler reports a
								 // ValidationException.
								 conn.executeUpdate(sql);
								 if (conn.executeUpdate(sql2)==0)
								 {
									 throw new ValidationException("Could Not Alter Table Reason: ");
								 }
								
								// The activity log and success message are reached only when both
								// statements completed without an exception.
								ApplicationHelper.logActivity(request, session, conn, 
										ApplicationHelper.translate(session,"Added")+" "+ApplicationHelper.translate(session,"Fields")+" "+ApplicationHelper.translate(session, "to")+":"+tableTitle); 
								session.addMessage("Specified Fields added");

								
						} catch (SQLException s) 
						{
							// SQL failures are logged only. Unlike the generic catch below, no
							// session error is added.
							ApplicationHelper.logException(conn.getWriter(), s, session, getServletInfo());
 

						} catch (Exception e)
						{
							session.addError(e.getMessage());
						}
						// Runs after either outcome, so this request always appends a reply built
						// by appendReply.
						ApplicationHelper.appendReply(sBuild, session, null);
				}
				
				// Edit handler. oldfield[] carries each column's current name beside its new name
				// in field[]. The work is done in two passes: one ALTER TABLE with a CHANGE clause
				// per field, then one UPDATE per metadata row.
				if(ApplicationHelper.isEnabled(ApplicationHelper.getParam(request,"edittablefields")))
				{  
						try 
						{	String dataSaved = "";
						String[] oldfields = ApplicationHelper.getParamValues(request, "oldfield[]");
								String[] fields = ApplicationHelper.getParamValues(request, "field[]");
								 String[] type = ApplicationHelper.getParamValues(request, "field_type[]");
								
								 String[] length = ApplicationHelper.getParamValues(request, "length[]");
								
								 final String[] ListValues = ApplicationHelper.getParamValues(request, "ListValues[]");
								
								 
								  int count = ApplicationHelper.countItems(fields);
									
									
								// With no fields the handler stops before building SQL.
								if(count<=0)
								{
									throw  new ValidationException("Fields not provided");
								}
								
								
								String sql = "                ALTER TABLE `"+tableName+"` " ;
							
								
								
								for (int ik = 0;ik < count; ik++) 
								{
									String fieldName = ApplicationHelper.sanitize(fields[ik]);
									
									// ID-like names are skipped here and in the second loop alike,
									// so the two passes cover the same indexes.
									if(ApplicationHelper.matches(ApplicationHelper.normalize(fieldName),"ID")) continue;
									
									String oldfieldName = ApplicationHelper.sanitize(oldfields[ik]);
									
									
									
									String dataType =  ApplicationHelper.sanitize(type[ik]);
									String datalength =  ApplicationHelper.sanitize(length[ik]);
									
									if(datalength!=null&&datalength.length()>3) 
									{
									
									
										datalength=  datalength.substring(0, 3);
									}
									
									
									// In this loop datalength is reused to hold the whole column
									// definition. The second loop re-reads length[] so the
									// metadata stores the raw length, not this definition.
									if(ApplicationHelper.matches(dataType, "DECIMAL"))
									{
										 datalength=  " DECIMAL(16,2) NOT NULL DEFAULT '0'";
									}
									else if(ApplicationHelper.matches(dataType, "BOOL"))
									{
										 datalength=  " TINYINT( 1 ) NOT NULL DEFAULT '0'";
									}else if(ApplicationHelper.matches(dataType, "THREESTATES"))
									{
										 datalength=  " TINYINT( 1 ) NOT NULL DEFAULT -1";
									}
									else if(ApplicationHelper.matches(dataType, "LIST"))
									{
										 datalength=  " VARCHAR( "+datalength+") NOT NULL DEFAULT ''";
									}
									else  {
										 
										
										if (!dataType.matches("[A-Za-z]+"))
										{
											throw  new ValidationException("Wrong data entry");
										}
										if (ApplicationHelper.hasLength(datalength))
										{
											datalength = dataType + "(" + datalength + ") NULL";
										}
										else 
										{
											datalength = dataType + " NULL";
										}
										
									}
									// CHANGE takes the old name, the new name and the full
									// definition. When the name is unchanged, only the type or
									// length changes.
									sql +="CHANGE `"+escapeIdentifier(oldfieldName)+"` `"+escapeIdentifier(ApplicationHelper.sanitize(fieldName))+"` "+datalength+" ," ;
									
								}
								
								
								 sql  = ApplicationHelper.stripTrailing(sql, ',');
								 // All column changes go in one statement. If it throws, the
								 // metadata loop below never runs.
								 conn.executeUpdate(sql);
								
								for (int ik = 0;ik < count; ik++) 
								{
									String fieldName = ApplicationHelper.sanitize(fields[ik]);
									
									if(ApplicationHelper.matches(ApplicationHelper.normalize(fieldName),"ID")) continue;
									
									String oldfieldName = ApplicationHelper.sanitize(oldfields[ik]);
									
									String fieldLabel =ApplicationHelper.replaceChars("_", " ",fieldName);
									
									String dataType =  ApplicationHelper.sanitize(type[ik]);
									String datalength =  ApplicationHelper.sanitize(length[ik]);
									// The same three-character cut as the first pass keeps the
									// stored Length equal to the one used in the column
									// definition.
									if(datalength.length()>3) datalength=  datalength.substring(0, 3);
									
									String ListValues1 = ApplicationHelper.sanitize( ListValues[ik])  ;
								
									 
									 
									 if (ApplicationHelper.isBlank(datalength)  )datalength="NULL";
								
									 // Each row is matched by its old name and given the new name,
									 // label, type, length and list values. Display flags and
									 // DisplayOrder are left untouched.
									 String qry = "UPDATE `"+ctableName+"` SET "
												+ "`FieldLabel` = '"+fieldLabel+"',"
												+ "`FieldName` = '"+fieldName+"',"
												+ "`DataType` = '"+dataType+"',"  
												+"`Length` = " +datalength+","  
												+"`ListValues` = '"+ListValues1  +"'"  
												+ " where `FieldName` = '"+oldfieldName+"'  ";
									 
									 conn.executeUpdate(qry);
								}
								
							
								
								
									ApplicationHelper.logActivity(request, session, conn, 
										ApplicationHelper.translate(session,"Updated")+" "+ApplicationHelper.translate(session,"Fields")+" "+ApplicationHelper.translate(session, "in")+":"+tableTitle); 
									session.addMessage("Specified Fields updated");
									
								
						} catch (SQLException s) 
						{
							ApplicationHelper.logException(conn.getWriter(), s,session,getServletInfo());
							

						} catch (Exception e)
						{
							session.addError(e.getMessage());
						}
						ApplicationHelper.appendReply(sBuild, session, null);
							
				}
				
				
				// Single-setting update sent by the checkboxes and order inputs in the getfields
				// table. It accepts either flag name, and takes the value from val, falling back
				// to order.
				if(ApplicationHelper.isEnabled(ApplicationHelper.getParam(request,"efp"))
						||ApplicationHelper.isEnabled(ApplicationHelper.getParam(request,"editfieldorder")))
				{  
						try 
						{
								String fieldname = ApplicationHelper.getParamValue(request, "fieldname");
								String fieldupdate = ApplicationHelper.getParamValue(request, "fu");
								
								String order = ApplicationHelper.getParamValue(request, "val");
								if(ApplicationHelper.isBlank(order))
								order = ApplicationHelper.getParamValue(request, "order");
								
								// A blank value is refused. So is a target column equal, ignoring
								// case, to the field name.
								if (ApplicationHelper.isBlank(order))throw  new ValidationException("Wrong data entry");
								if (fieldname.equalsIgnoreCase(fieldupdate))throw  new ValidationException("Wrong data entry");
								// fu is placed inside backticks unescaped, so only the seven names
								// in isFieldSetting are allowed through. For example fu=ShowView
								// with val=1 sets ShowView to '1' for that field.
								if (!isFieldSetting(fieldupdate))throw  new ValidationException("Wrong data entry");
								
								String qry = "UPDATE `"+ctableName+"` SET "
										+  "`"+fieldupdate+"` = '"+escapeLiteral(order)+"'"
										+ " where `FieldName` = '"+escapeLiteral(fieldname)+"'  ";
							
								
									conn.executeUpdate(qry );
								
						} catch (SQLException s) 
						{
							ApplicationHelper.logException(conn.getWriter(), s,session,getServletInfo());
							

						} catch (Exception e)
						{
							session.addError(e.getMessage());
						}
						ApplicationHelper.appendReply(sBuild, session, null);
							
				}
				
				
				
				if(ApplicationHelper.isEnabled(ApplicationHelper.getParam(request,"getfields"))) 
				{
					String funcname = scriptName;
					// An override is used only if it consists of letters, digits, underscore or
					// dollar, because it is written into onclick handlers as a function-name
					// prefix.
					if(ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "scriptname")) && ApplicationHelper.getParam(request, "scriptname").matches("[A-Za-z0-9_$]+"))
					{
						
						 funcname = ApplicationHelper.getTrimmedParam(request, "scriptname");
						 
					}
						
						String table = "";
						try {
							
							// Rows come back in DisplayOrder, which is the order they appear in
							// the management table.
							QueryResult rs = conn.executeQuery("SELECT * FROM `"+ctableName+"` order by `DisplayOrder` asc");
							table +="<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead><tr>" +
									 "<th></th>" +
									"             <th>"+ApplicationHelper.localizeLabel(session,"Field Name")+"</th>" +
									"    <th>"+ApplicationHelper.localizeLabel(session,"Data Type")+"</th>" +
									"    <th>"+ApplicationHelper.localizeLabel(session,"Length")+"</th>" +
									"<th>"+ApplicationHelper.localizeLabel(session,"List Values")+"</th>" +
											
									"       <th title=\"Show In Search Forms\">"+ApplicationHelper.localizeLabel(session,"In Search")+"</th>" +
									"<th title=\"Show When View the table data\">"+ApplicationHelper.localizeLabel(session,"In Views")+"</th>" +
									"            \n" +
									"<th title=\"Show In During Purchase-Order Writing\">"+ApplicationHelper.localizeLabel(session,"Show Write")+"</th>" +
									"<th title=\"Editable On Purchase-Order Print Page\">"+ApplicationHelper.localizeLabel(session,"Edit On Print Page")+"</th>" +
									"<th title=\"Printable On Purchase-Order Print Page\">"+ApplicationHelper.localizeLabel(session,"Printable")+"</th>" +
									"<th title=\"Display Position  On Purchase-Order Print Page\">"+ApplicationHelper.localizeLabel(session,"Display at Top")+"</th>" +

									"<th>"+ApplicationHelper.localizeLabel(session,"Display Order")+"</th>" +
									"</tr>" +
									"             </thead>" ;
									table+= "<tbody>";		
							while (rs.next()) 
							{ 	String datalengthstr="";
									
								String datatype= rs.getString("DataType");
									
									// A Length of zero or NULL shows as blank, since getInt
									// returns 0 for SQL NULL.
									if(rs.getInt("Length")>0) 
									{
										datalengthstr = rs.getString("Length");
									}
									
									// Boolean types are shown as bool without a length. VARCHAR is
									// shown as STRING, which editdatasourcefield maps back to
									// VARCHAR. real is shown as DECIMAL.
									if(ApplicationHelper.matches(ApplicationHelper.normalize(datatype), "BOOL")) 
									{
										datatype="bool";
										datalengthstr ="";
									}
									
									
									if(ApplicationHelper.matches(datatype, "VARCHAR")) 
									{
										datatype="STRING";
									}
									
									if(ApplicationHelper.matches(datatype, "real")) 
									{
										datatype="DECIMAL";
									}
									
									
									// Each row has an edit link and a delete link that pass the
									// field, type and length to the page's callbacks, with the
									// edit link also passing the list values. It also has one
									// checkbox per flag that posts efp with fu set to that column
									// and val of 1 or 0, and a DisplayOrder box that posts its
									// typed value.
									table+="<tr>"
									 		+ "<td><a onclick=\"$(this).parent().parent().remove(); "+funcname+"editdatasourcefield('"+ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("FieldName")))
										+"','"+ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(ApplicationHelper.normalize(datatype)))+""
										+"','"+datalengthstr
										+"','"+ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("ListValues")))
										+"');\""
										+" title=\"Edit Field: "+ApplicationHelper.escapeHtml(rs.getString("FieldName"))+"\""
												+">"
												+"<i class=\"taskicon fa fa-pencil\"/>"

											+"</a>"
											
											+"<a onclick=\""+funcname+"deldatasourcefield('"+ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("FieldName")))
											+"','"+ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(ApplicationHelper.normalize(datatype)))+""
											+"','"+datalengthstr+"');\" "
											+"title=\"Delete Field: "+ApplicationHelper.escapeHtml(rs.getString("FieldName"))+"\""
													+">"
													+"<i class=\"taskicon red fa fa-times \"  />"

												+"</a>"
									 		+"</td>"
											+"<td>"+ApplicationHelper.escapeHtml(rs.getString("FieldName"))+"</td>"
											+"<td>"+ApplicationHelper.escapeHtml(ApplicationHelper.normalize(datatype))+"</td>"
											
											+"<td>"+datalengthstr+"</td>"
											
											+"<td>"+ApplicationHelper.escapeHtml(rs.getString("ListValues"))+"</td>"
											
											+"<td><input cbig=\"1\" type=\"checkbox\" value=\"1\""
											+" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=ShowSearch&rpMode=5"
											+"&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+(this.checked?1:0))\" "
											+(rs.getInt("ShowSearch")==1?" checked ":"")+" /></td>"
											+"<td>"
											
											
										+"<input cbig=\"1\" type=\"checkbox\" value=\"1\""
									+" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=ShowView&rpMode=5"
									+"&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+(this.checked?1:0))\" "
									+(rs.getInt("ShowView")==1?" checked ":"")
									+" /></td>"
									
									+"<td><input cbig=\"1\" type=\"checkbox\" value=\"1\""
									+" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=ShowWrite&rpMode=5"
									+"&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+(this.checked?1:0))\" "
									+(rs.getInt("ShowWrite")==1?" checked ":"")
									+" /></td>"
									
									+"<td><input cbig=\"1\" type=\"checkbox\" value=\"1\""
									+" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=EditOnPrintPage&rpMode=5"
									+"&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+(this.checked?1:0))\" "
									+(rs.getInt("EditOnPrintPage")==1?" checked ":"")
									+" /></td>"
									
									+"<td><input cbig=\"1\" type=\"checkbox\" value=\"1\""
									+" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=PrintableOnPrintPage&rpMode=5"
									+"&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+(this.checked?1:0))\" "
									+(rs.getInt("PrintableOnPrintPage")==1?" checked ":"")
									+" /></td>"
									
									+"<td><input cbig=\"1\" type=\"checkbox\" value=\"1\""
									+" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=DisplayPosition&rpMode=5"
									+"&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+(this.checked?1:0))\" "
									+(rs.getInt("DisplayPosition")==1?" checked ":"")
									+" /></td>"
									
									+"<td><input type=\"text\"  value=\""+rs.getString("DisplayOrder")
									+"\" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+this.value)\" "
									+" size=\"2\" maxlength=\"2\" /></td>"
									 		
									+"</tr>";
								
							}
							table+="</tbody></table></div>";
							// The table is appended only once the whole result set has been
							// rendered.
							ApplicationHelper.appendMessage(sBuild, table);
						
					
					} catch (Exception e) 
					{
						// Any failure while reading or rendering drops the whole table and leaves
						// only a session error.
						session.addError(e.getMessage());
					}
					
				}
				 
				break;
			// Full page. It has the existing-fields container filled by loadtablestructure, the
			// add form posting addfieldstotable with rpMode 4, and the hidden edit form posting
			// edittablefields. The script block is opened at the end of this string.
			default :
				ApplicationHelper.appendMessage(sBuild, "");
				ApplicationHelper.appendMessage(sBuild,
					//page BEGIN
				"<div id=\""+scriptName+"datasourceedit\" class=\"datasourcedivs\" >"
				+"<h3>"
				+ApplicationHelper.localizeLabel(session,"Existing Fields")
				+"</h3>"
				+ " \t<div id=\""+scriptName+"exisitngfields\" >"
				+"</div>"
				+"<form id=\""+scriptName+"editid\"  "
						+"" 
							+" rpMode=\"4\" id=\""+scriptName+"regeditform\" resetHandler=\""+scriptName+"createreset2\"  action=\"Admin_Sett_CustFields9.jsp\" method=\"post\" class=\"hideonprint \" >"
					      +"<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />" 
						+"<input name=\"Table\" type=\"hidden\" id=\""+scriptName+"tablenameedit\" value=\"Table\" />"+
				       "<input id=\""+scriptName+"Description\" value=\"\" name=\"Description\" type=\"hidden\" />"+
				      "<label class='right'>" +ApplicationHelper.localizeLabel(session,"Additional Fields")+" <a  onclick=\"$('#"+scriptName+"tablefields2').append('"
				      +"<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'"+scriptName+"checkexistingfields(this)\\' /></td> <td>'+"+scriptName+"type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td> <td>"+(ApplicationHelper.buildCheckbox("ShowSearch[]"))+"</td>"
				      +"<td>"+(ApplicationHelper.buildCheckbox("ShowView[]"))+"</td><td>"
				      		+(ApplicationHelper.buildCheckbox("ShowWrite[]"))+"</td><td>"
				      		+(ApplicationHelper.buildCheckbox("EditOnPrintPage[]"))+"</td><td>"
				      		+(ApplicationHelper.buildCheckbox("PrintableOnPrintPage[]"))+"</td><td>"
				      		+(ApplicationHelper.buildCheckbox("DisplayPosition[]"))+"</td>"
				      		+" <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td>"
				      		+" </tr>"
				      +"')\">+ "+ApplicationHelper.localizeLabel(session,"Add field")+"</a></label>"
				      +"\t<div >"
				      +"<table class=\"table table-condensed table-striped\" >"
				      +"<thead>"
				      +"<tr>"
				      +"<th>"+ApplicationHelper.localizeLabel(session,"Field Name")+"</th>"
				      +"<th>"+ApplicationHelper.localizeLabel(session,"Data Type")+"</th>"
				      +"<th>"+ApplicationHelper.localizeLabel(session,"Length")+"</th>"
				      +"<th>"+ApplicationHelper.localizeLabel(session,"List Values")+"</th>"
				      +"<th title=\"Show In Search Forms\">"+ApplicationHelper.localizeLabel(session,"In Search")+"</th>"
				      +"<th title=\"Show When View the table data\">"+ApplicationHelper.localizeLabel(session,"In Views")+"</th>" 
				      +"<th title=\"Show In During Purchase-Order Writing\">"+ApplicationHelper.localizeLabel(session,"Show Write")+"</th>" 
				      +"<th title=\"Editable On Purchase-Order Print Page\">"+ApplicationHelper.localizeLabel(session,"Edit On Print Page")+"</th>" 
				      +"<th title=\"Printable On Purchase-Order Print Page\">"+ApplicationHelper.localizeLabel(session,"Printable")+"</th>" 
				      +"<th title=\"Display Position  On Purchase-Order Print Page\">"+ApplicationHelper.localizeLabel(session,"Display at Top")+"</th>"
				      +"<th></th>"
				      +"</tr>"
				      +"</thead>"
				      +"<tbody  id=\""+scriptName+"tablefields2\">" +
				      ""
				      +"</tbody>"
					+"</table>" +
					"</div>" +
					    		"<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>" +
					    		"</form>"
					    +"<form style=\" display: none;\" id=\""+scriptName+"editfiled\"  "
								+"" 
			   					+" rpMode=\"4\"  id=\""+scriptName+"regeditform\" resetHandler=\""+scriptName+"createreset3\"  action=\""
			   					+"Admin_Sett_CustFields9.jsp\" method=\"post\" class=\"hideonprint \" >"
								+"<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />" 
					      		+"<input name=\"Table\" type=\"hidden\" id=\""+scriptName+"tablenameedit3\" value=\"\" />"
					          +"<input id=\""+scriptName+"Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
					    +"\t<div >"
	+"<table class=\"table table-condensed table-striped\" >"
	+"<thead>" +
			"<tr>" +
			"<th>"+ApplicationHelper.localizeLabel(session,"Field Name")+"</th>" +
			"<th>"+ApplicationHelper.localizeLabel(session,"Data Type")+"</th>" +
			"<th>"+ApplicationHelper.localizeLabel(session,"Length")+"</th>" +
			"<th>"+ApplicationHelper.localizeLabel(session,"List Values")+"</th>" +
			"" +
			"" +
			"" +
			"" +
			"</tr>" +
			"</thead>" +
			"<tbody  id=\""+scriptName+"tablefields3\">"
				+""
			+"</tbody>"
			+"</table>" +
			"</div>" +
			    		"<label > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></label>" +
			    		"</form>"
			    		+"</div>" 
			     +"     \n"
			     +"   \n"
			     +"   \n"
			+"<script> ");
				// Must sit between the two appends, because it writes JavaScript statements into
				// the script element opened above and closed by the next append.
				this.appendExistingFieldNames(sBuild, scriptName, conn);        
					
				// The first script line defines the type select used by new rows, whose option
				// values feed the mapping in the add and edit handlers. defaultdatatpe unlocks the
				// length input for DECIMAL, VARCHAR and LIST, and the list-values input for LIST
				// only. Both reset handlers reload the field table after a form is saved.
				ApplicationHelper.appendMessage(sBuild,
							
							"\tvar "+scriptName+"type='<select class=\"valid\" required  onchange=\""+scriptName+"defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> <option value=\"\">" +ApplicationHelper.localizeLabel(session,"Select") +"</option>"
							+"<optgroup label=\"DATE and TIME\">"
							+"<option value=\"DATE\">"+ApplicationHelper.localizeLabel(session,"Date") +"</option>"
							+"<option value=\"TIME\">"+ApplicationHelper.localizeLabel(session,"Time") +"</option>"
							+"<option value=\"DATETIME\">"+ApplicationHelper.localizeLabel(session,"DateTime") +"</option>"
							+"</optgroup>"
							+"<optgroup label=\"TEXT/STRING\">"
							+"<option value=\"VARCHAR\" default=\"30\">"+ApplicationHelper.localizeLabel(session,"Text") +"</option>"
							+"<option value=\"TEXT\">"+ApplicationHelper.localizeLabel(session,"Large Text") +"</option>"
							+"<option value=\"LIST\" default=\"30\">"+ApplicationHelper.localizeLabel(session,"List") +"</option>"
							
							+"</optgroup>"
							+"<optgroup label=\"NUMERIC\">"
							+"<option value=\"INT\">"+ApplicationHelper.localizeLabel(session,"Integer") +"</option>"
							+"<option value=\"DECIMAL\">"+ApplicationHelper.localizeLabel(session,"Decimal") +"</option>"
							+"</optgroup>"
							+"<optgroup label=\"BOOLEAN\">"
							+"<option value=\"BOOL\">Boolean(YES/NO)</option>"
							
							+"<option value=\"THREESTATES\">"+ApplicationHelper.localizeLabel(session,"Three States") +"</option>"
							+"</optgroup>"
							+"</select>';\n"
							+"function "+scriptName+"checkexistingfields(caller)\n" 
							+"{\n"
							+"  if($.inArray($(caller).val().toUpperCase(), "+scriptName+"existingfields)!=-1)\n"
							+"      {\n"
							+" alert(\"Field \"+$(caller).val()+\" already exist in the Main Table\")\n"
							+" $(caller).val('');\n"
							+"      }\n"
							+"    else\n"
							+"{\n"
							+"   var sdata=$(caller).val();\n"
							+"sdata=sdata.ATOZatoz_0to9()\n"
							+"   $(caller).val(sdata);\n"
							+"  // alert(sdata);\n"
							+"}\n"
							+"    \n"
							+"}\n"
							+"    "+scriptName+"lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"
							+"\tfunction "+scriptName+"defaultdatatpe(obj)\n"
							+"\t {\n"
							+"\t//get the child\n"
							+"\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
							+"\tif(data && data!='undefined'); else data=\"\";\n"
							+"  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
							+" if(data=='' ) leninput.val(data);\n"
							+" if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
							+" var labea=$(obj.options[obj.selectedIndex]).attr('value');"
							+" if($.inArray(labea, "+scriptName+"lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
							+" else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
							+"   if(labea=='LIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
							+"   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"+
							"\t // alert(data);\n"
							+"\t }\n"
							+"\t\n"
							+"function "+scriptName+"createreset2()\n"
							+"\t {\n"
							+"$('#"+scriptName+"tablefields2').empty();\n"
							+" "+scriptName+"loadtablestructure();\n"
					
							+"\t }\n"
							+"function "+scriptName+"createreset3()\n"
							+"\t {\n"
							+"$('#"+scriptName+"tablefields3').empty();\n"
							+" "+scriptName+"loadtablestructure();\n"
							+"$('#"+scriptName+"editid').show();\n"
							+"  //show edit form\n"
							+" $('#"+scriptName+"editfiled').hide();\n"
							+"\t }\n"
							+"function "+scriptName+"loadtablestructure()\n"
							+"     {\n"
							+"pU.geturl('Admin_Sett_CustFields9.jsp?getfields=1"
							+"&rpMode=5&scriptname="+scriptName+"'"
							+"     ,'"+scriptName+"exisitngfields');\n"
							+"     }\n"
							+"function "+scriptName+"editdatasourcefield(field,type,len,listvalues)\n"
							+"{//hide adfield form\n"
							+"$('#"+scriptName+"editid').hide();\n"
							+"  //show edit form\n"
							+" $('#"+scriptName+"editfiled').show();\n"
							+" //$(this).parent().parent().remove();\n"
							+"  //update form\n"
							+"   //\""+scriptName+"tablenameedit3\"\n"
							+"    // \""+scriptName+"Description3\"\n"
							+"    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'"+scriptName+"checkexistingfields(this)\\' /></td> <td>'+"+scriptName+"type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td> </tr>');\n"
							+"$('#"+scriptName+"tablefields3').append(tablrow);\n"
							+"  //inputs=$('input','#"+scriptName+"tablefields3');\n"
							+"  inputs=$('input',tablrow);\n"
							+" // alert(inputs.size());\n"
							+"  $(inputs[0]).val(field);\n"
							+"  $(inputs[1]).val(field);\n"
							+"  $(inputs[2]).val(len);\n"
							+"  $(inputs[3]).val(listvalues);\n"
							+"  // inputs=$('select','#"+scriptName+"tablefields3').eq(0);\n"
							+"   inputs=$('select',tablrow).eq(0);\n"
							+"   if(type=='STRING') type='VARCHAR';\n"
							+"   inputs.val(type);\n"
							+"   inputs.change();\n"
							+"}\n"
							+"   function "+scriptName+"deldatasourcefield(field,type,len)\n"
							+"   {\n"
							+" if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
							+" {\n"
							+"var obj={\n"
							+"\t\tField:field,\n"
							+"save:1,\n"
							+"deletefield:'1',\n"
							+"rpMode:'5'\n"
							+"}\n"
							+"$.post('Admin_Sett_CustFields9.jsp', obj,\n"
							+"function(data)\n"
							+"{\n"
							+"     //alert(data);\n"
							+"     var root = data.getElementsByTagName('reply').item(0);\n"
							+"     //OrgDetails\n"
							+"     if(root!=null)\n"
							+"     {\n"
							+"     status=root.getAttribute('Status');\n"
							+"     if(status!=\"1\")\n"
							+"     {\n"
							+"                          pU.showErrorAlert(root.getAttribute('Error'));\n"
							+"                          if(status==-1) pU.showScreenLoginLock();\n"
							+"             return;\n"
							+"     }\n"
							+"     alert('Specified Coloum  Deleted');\n"
							+"     "+scriptName+"loadtablestructure();\n"
							+"     }\n"
							+"     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"
							+"  },\"xml\"\n"
							+");\n"
 							+" }\n"
							+"   }\n"
							+"   \n"
							+"      "+scriptName+"loadtablestructure();\n"
							+"</script>"
							//page END
							);
				 
				 break;
		}
		// Everything appended to sBuild, whichever branch ran, is passed with the page title and
		// rpMode to the shared renderer.
		ApplicationHelper.renderPage(request, response, conn, session, 
				ApplicationHelper.localizeLabel(session,"Manage")+" "+"Purchase-Order"+" "+ApplicationHelper.localizeLabel(session,"Additional Information Fields"), 
	            sBuild, 
	            rpMode);
	}
 
	 
	// Writes JavaScript that fills the scriptName-prefixed existingfields array with "__ID" and
	// every column name of porder_b in upper case. checkexistingfields compares the user's
	// upper-cased input against this array. Names come from result metadata, not row values, so
	// the one-row LIMIT query is enough.
	public void appendExistingFieldNames(StringBuilder sBuild, final String scriptName, final DbConnection conn)
	{
		// Any failure, including SQLException, leaves through sneakyThrow as the original
		// throwable and propagates out of renderPage.
		try 
		{    
			// Reads the main purchase-order table, not porder_b_cust. The backticks are part of
			// the constant.
			final String tableName =  "`porder_b`";
			String table = "";
			table += "    var "+scriptName+"existingfields=[];\n";
			
			table += "  "+scriptName+"existingfields.push('__ID');//ID\n";
			
			table += "   \n";
			
			ApplicationHelper.appendMessage(sBuild,table);
			
			  final String sql = "SELECT * FROM "+tableName+" limit 0,1";
			  final QueryResult qr =	 conn.executeQuery(sql);
			  final ResultSetMetaData metaData = qr.getMetaData();
			  int totalCount = metaData.getColumnCount();
			  // JDBC column indexes start at 1, so the loop runs from 1 to the column count
			  // inclusive.
			  for (int ik = 1;   ik <= totalCount; ik++)
			  {
				   String columeName   = metaData.getColumnName(ik);
				   
				   ApplicationHelper.appendMessage(sBuild, 
				           scriptName+"existingfields.push('"+columeName.toUpperCase()+"');\n");
			  }

		} catch (Throwable e) 
		{
			// rethrow without declaring checked exceptions
			throw sneakyThrow(e);
		}
	}
  	 
	
	// Returns the same string as the servlet name. Every logException call in this class passes it
	// as the source tag.
	@Override
	public String getServletInfo()
	{
		return "Admin_Sett_CustFields9";
	}

	// Whitelist of the only metadata columns the single-setting update may write. Matching is
	// case-sensitive through List.contains.
	private static boolean isFieldSetting(final String column)
	{
		return Arrays.asList("ShowSearch", "ShowView", "ShowWrite", "EditOnPrintPage",
				"PrintableOnPrintPage", "DisplayPosition", "DisplayOrder").contains(column);
	}

	// Doubles backslashes, then single quotes, for use inside a quoted SQL literal. For example
	// O'Brien\ becomes O''Brien\\.
	private static String escapeLiteral(final String value)
	{
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	// Doubles backticks so the value stays inside a quoted identifier. For example a`b becomes
	// a``b.
	private static String escapeIdentifier(final String value)
	{
		return value.replace("`", "``");
	}

	// The cast to T is erased at runtime, so the original throwable is thrown unchanged, and T is
	// inferred as unchecked at the call site. The method never returns. Its return type only lets
	// callers write throw sneakyThrow(e).
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
