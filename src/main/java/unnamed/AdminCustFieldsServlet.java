/*
 * Serves an admin page for adding, renaming, retyping and dropping extra columns on the
 * products_cust table, with one matching metadata row per column in products_cust_fields.
 * renderPage dispatches on rpMode. The default case emits the page's forms and a client script.
 * Modes 4 and 5 handle the form posts and ajax calls that script makes, each picked by a flag
 * parameter such as deletefield, addfieldstotable, edittablefields, efp or getfields. Every
 * generated element id and JavaScript function name is prefixed with the script name, so the
 * client code and the server handlers refer to the same elements. SQL is built by string
 * concatenation: names go through quoteIdentifier, values through quoteLiteral, and types are
 * checked by isTypeName.
 */
package unnamed;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both the servlet name and the .jsp path map here; the generated forms and ajax calls all target
 * Admin_Sett_CustFields7.jsp.
 */
@WebServlet(name = "Admin_Sett_CustFields7", urlPatterns = {"/Admin_Sett_CustFields7", "/Admin_Sett_CustFields7.jsp"})
public class AdminCustFieldsServlet extends ApplicationServlet {
    
  
    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response, DbConnection db,
            UserSession session) {
        // Both access checks run before any request parameter is read or any statement is
        // executed.
        ApplicationHelper.checkAccess(request , response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "170", true );
      
        
        // Assigned only by the efp/editfieldorder handler and read nowhere else.
        String fieldname = "";
        // Default prefix for every generated element id and client function name; the getfields
        // handler may replace it with a checked scriptname parameter so the listing's onclick
        // calls match the page that loaded it.
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder body = new StringBuilder();
        // Any value other than 1 to 5 reaches the default branch, which builds the full page.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        // Used only in activity-log text; an app name of Shop gives Shop Add Fields.
        String appname=session.getAppName()+" Add Fields";
        
        // Physical table whose columns the handlers below add, change and drop.
        String mtn="products_cust";
        // Metadata table with one row per added column, matched on FieldName, holding label, type,
        // length, list values, the three show flags and DisplayOrder.
        String mtf="products_cust_fields";
              
        
        
       
        // Modes 1 to 3 add nothing to the body, but the page is still rendered by the call after
        // the switch.
        switch (rpMode) {
            case 1:
                break;

            case 2:
                break;

            case 3:

                break;

          
            // Modes 4 and 5 share one handler: the add and edit forms carry rpMode 4, and the ajax
            // calls in the generated script send 5. Each flag below is tested on its own, so one
            // request can run several handlers in the order delete, add, edit, single-value
            // update, listing.
            case 4:
            case 5:

                // Delete handler called by the client deldatasourcefield function through $.post;
                // it answers with one XML reply element that the client parses.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "deletefield"))) {
                    String reply = "";
                    try {

                        String Field = "";


                        // Field is the column name; it is quoted as an identifier for the DROP and
                        // as a literal for the metadata delete, so both statements name the same
                        // field.
                        Field = ApplicationHelper.getParameterValue(request, "Field");
                        if (ApplicationHelper.isEmpty(Field)) {
                            throw new ValidationException("No Field  Provided");
                        }
                        // The column is dropped before its metadata row is deleted; if the DROP
                        // throws, the DELETE is skipped and the metadata row stays.
                        db.executeUpdate("ALTER TABLE `" + mtn + "` DROP " + quoteIdentifier(Field));
                        db.executeUpdate("DELETE FROM `" + mtf + "` WHERE `FieldName` = " + quoteLiteral(Field) + " ");
                        ApplicationHelper.logActivity(
                                request,
                                session,
                                db,ApplicationHelper.localize(session, "Removed") + " " + ApplicationHelper.localize(session, "Field") + " " + Field + " " + ApplicationHelper.localize(session, "from") + ":" + appname);
                        session.addMessage("Specified Field  Deleted");
                        // The client checks only Status: 1 counts as success, any other value
                        // shows the Error attribute, and -1 also shows the login lock screen.
                        reply = "<reply ";
                        reply += "Status=\"1\" ";
                        reply += "Msg=\"" + "Specified Field  Deleted" + "\" ";
                        reply += " />";


                    } catch (SQLException ex_pt) {
                        // SQL failures are logged, and their message is HTML-escaped into both the
                        // Error and Msg attributes with Status 0.
                        ApplicationHelper.logError(db.getLogWriter(), ex_pt, session, getServletInfo());
                        reply = "<reply Status=\"0\" Error=\"" + ApplicationHelper.escapeHtml(ex_pt.getMessage()) + "\" Msg=\"" + ApplicationHelper.escapeHtml(ex_pt.getMessage()) + "\" />";
                    } catch (Exception ex) {
                        // Other failures, such as the ValidationException for a missing Field,
                        // also return Status 0 with the exception message.
                        reply = "<reply ";
                        reply += "Status=\"0\" ";
                        reply += "Error=\"" + ex.getMessage() + "\" ";
                        reply += "Msg=\"" + ex.getMessage() + "\" ";
                        reply += " />";
                    }
                    // The XML reply is written here, but execution still goes on to the remaining
                    // flag checks and to the page render after the switch.
                    ApplicationHelper.appendText(body, reply);
                    ApplicationHelper.writeResponse(response, body);

                }

                // add fields to data source table columns
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "addfieldstotable"))) {

                    try {


                        // Parallel arrays from the rows added by the + Add field link: index i of
                        // each array belongs to the same row.
                        String[] fields = ApplicationHelper.getParameterValues(request, "field[]");
                       
                        String[] fielddatatype = ApplicationHelper.getParameterValues(request, "field_type[]");
                        String[] fieldlength = ApplicationHelper.getParameterValues(request, "length[]");
                        
                        String[] fieldShowSearch = ApplicationHelper.getParameterValues(request, "ShowSearch[]");
                        String[] fieldShowView = ApplicationHelper.getParameterValues(request, "ShowView[]");
                        String[] fieldShowOnPrintOut = ApplicationHelper.getParameterValues(request, "ShowOnPrintOut[]");
                        String[] fieldListValues = ApplicationHelper.getParameterValues(request, "ListValues[]");
                        

                        // The row count comes from field[] alone; every other array is indexed up
                        // to the same count.
                        int max = ApplicationHelper.countItems(fields);
                        if (max <= 0) {
                            throw new ValidationException("No Additional Fields Provided");
                        }
                        // Every new column goes into this one ALTER TABLE statement, so all
                        // columns of a request are added together.
                        String tabledata = "  ALTER TABLE `" + mtn + "` ";
                        // Likewise, one multi-row INSERT writes a metadata row for each added
                        // column.
                        String dbdata = "INSERT INTO `" + mtf
                                + "` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ShowOnPrintOut`,`ListValues`) VALUES ";
                        // add it to both data source fields table and current
                        // table
                        String tempString = "";
                        for (int count = 0; count < max; count++) {
                        	
                        	String thefield = ApplicationHelper.cleanValue(fields[count]);
                        	// The name goes through normalizeType, underscores are removed, and
                        	// the result is compared to ID ignoring case; a result of __ID becomes
                        	// ID and that row is skipped without error.
                        	String dTthefield=ApplicationHelper.normalizeType(thefield);
                            // the ID column is never touched
                            if(dTthefield != null && dTthefield.replace("_", "").equalsIgnoreCase("ID"))	continue;
                            String label = thefield;
                            // The label is the field name with underscores turned into spaces:
                            // Serial_No gives Serial No.
                            label = ApplicationHelper.replaceChars("_", " ", label);
                            String datatype = ApplicationHelper.cleanValue(fielddatatype[count]);
                            String datatypelength = ApplicationHelper.cleanValue(fieldlength[count]);
                            // Only the first three characters of the length are kept, matching the
                            // client input's maxlength of 3: 1000 becomes 100.
                            if (datatypelength != null && datatypelength.length() > 3) datatypelength = datatypelength.substring(0, 3);
                            // Type names must be letters only, so a value like VARCHAR(30) is
                            // rejected here; the length has to come from the length field.
                            if (!isTypeName(datatype)) {
                                throw new ValidationException("Invalid Data Type");
                            }
                            // An empty length is allowed; a non-empty one must be numeric.
                            if (!ApplicationHelper.isEmpty(datatypelength) && !ApplicationHelper.isNumeric(datatypelength)) {
                                throw new ValidationException("Invalid Field Length");
                            }
                          
                            // The definition is chosen by substring match in this order, and the
                            // first match wins. DECIMAL, BOOL and THREESTATES get fixed
                            // definitions and ignore the length. LIST becomes a VARCHAR of the
                            // given length. Any other type uses the raw name, plus the length when
                            // numeric. For example, INT with 11 gives INT(11) NULL, TEXT with an
                            // empty length gives TEXT NULL, and LIST with 30 gives VARCHAR( 30)
                            // NOT NULL DEFAULT ''.
                            if(ApplicationHelper.containsIgnoreCase(datatype, "DECIMAL")) 
                                tempString = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            else if(ApplicationHelper.containsIgnoreCase(datatype, "BOOL")) 
                            	tempString = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            else if(ApplicationHelper.containsIgnoreCase(datatype, "THREESTATES")) 
                            	tempString = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            else if(ApplicationHelper.containsIgnoreCase(datatype, "LIST")) 
                            	tempString = " VARCHAR( " + datatypelength + ") NOT NULL DEFAULT ''";
                            else if (ApplicationHelper.isNumeric(datatypelength)) tempString = datatype + "(" + datatypelength + ") NULL";
                            else tempString = datatype + " NULL";

                            // Each column becomes an ADD clause ending in a space and comma, such
                            // as ADD `Serial_No` INT(11) NULL ,; the final comma is handled after
                            // the loop.
                            tabledata += "ADD " + quoteIdentifier(thefield) + " " + tempString
                                    + " ,";
                            
                            String fieldshowsearch=ApplicationHelper.cleanValue(fieldShowSearch[count]);
                            String fieldshowview=ApplicationHelper.cleanValue(fieldShowView[count]);
                            String fieldshowonprintout=ApplicationHelper.cleanValue(fieldShowOnPrintOut[count]);
                            String fieldlistvalues=ApplicationHelper.cleanValue(fieldListValues[count]);
                            // Missing show flags default to '0'; list values have no default.
                            if(ApplicationHelper.isEmpty(fieldshowsearch))fieldshowsearch="0";
                            if(ApplicationHelper.isEmpty(fieldshowview))fieldshowview="0";
                            if(ApplicationHelper.isEmpty(fieldshowonprintout))fieldshowonprintout="0";
                            //update db fields
                            datatype=ApplicationHelper.cleanValue(fielddatatype[count]);
                            // A non-numeric or empty length is written as an unquoted NULL, and a
                            // numeric one is also unquoted, so the Length column receives a number
                            // or SQL NULL.
                            if(!ApplicationHelper.isNumeric(datatypelength)) datatypelength="NULL";
                            // For field Serial_No, type INT, length 11 and unset flags, this
                            // appends ('Serial No','Serial_No', 'INT', 11, '0', '0','0', '') ,.
                            dbdata += "(" + quoteLiteral(label) + "," + quoteLiteral(thefield) + ", "
                                    + quoteLiteral(datatype) + ", " + datatypelength + ", "
                                    + quoteLiteral(fieldshowsearch)+", "+quoteLiteral(fieldshowview)+","+quoteLiteral(fieldshowonprintout)+", "+quoteLiteral(fieldlistvalues)+") ,";

                        }
                        // Both statements end with a comma after their last clause or row, so
                        // stripTrailing is given ',' for each.
                        tabledata = ApplicationHelper.stripTrailing(tabledata, ',');
                        dbdata = ApplicationHelper.stripTrailing(dbdata, ',');
                        // The ALTER runs first; if it throws, the INSERT is never executed and no
                        // metadata rows are written for that request.
                        db.executeUpdate(tabledata);
                        
                        int inserted = db.executeUpdate(dbdata);
                        // An INSERT that reports zero affected rows is turned into a validation
                        // error.
                        if (inserted == 0) {
                            throw new ValidationException("Could Not Alter Table Reason: ");
                        }
                      

                      
                        ApplicationHelper.logActivity(
                                request,
                                session,
                                db,
                                 ApplicationHelper.localize(session, "Added") + " " + ApplicationHelper.localize(session, "Fields") + " " + ApplicationHelper.localize(session, "to") + ":" + appname);
                        session.addMessage("Specified Fields added");


                    } catch (SQLException ex_pt) {
                        // SQL failures here are only logged; unlike other exceptions, they do not
                        // set a session error.
                        ApplicationHelper.logError(db.getLogWriter(), ex_pt, session, getServletInfo());
                    } catch (Exception ex) {
                        session.setError(ex.getMessage());
                    }
                    // Whatever message or error the session collected above is passed to
                    // appendAlerts with the body.
                    ApplicationHelper.appendAlerts(body, session, null);
                }
                
                
                // Edit handler for the hidden second form, which editdatasourcefield fills with
                // one row per field: oldfield[] carries the current column name and field[] the
                // new one.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "edittablefields"))) {

                    try {

                        String tabledata = "";
                        // oldfields must line up with fields by index, because each CHANGE clause
                        // and metadata UPDATE pairs oldfields[i] with fields[i].
                        String[] oldfields = ApplicationHelper.getParameterValues(request, "oldfield[]");
                        String[] fields = ApplicationHelper.getParameterValues(request, "field[]");
                       
                        String[] fielddatatype = ApplicationHelper.getParameterValues(request, "field_type[]");
                        String[] fieldlength = ApplicationHelper.getParameterValues(request, "length[]");
                        String[] fieldListValues = ApplicationHelper.getParameterValues(request, "ListValues[]");
                        

                        int max = ApplicationHelper.countItems(fields);
                        if (max <= 0) {
                            throw new ValidationException("Fields not provided");
                        }


                        // table update

                        tabledata = "                ALTER TABLE `" + mtn
                                + "` ";

                        String datatype = "";
                        
                        String datatypelength="";
                        
                        String tempString="";
                        
                        // The first pass validates every row and builds one ALTER TABLE with a
                        // CHANGE clause per field; a validation error throws before any statement
                        // runs.
                        for (int count = 0; count < max; count++) {
                        	String thefield = ApplicationHelper.cleanValue(fields[count]);
                        	String dTthefield=ApplicationHelper.normalizeType(thefield);
                            if(dTthefield != null && dTthefield.replace("_", "").equalsIgnoreCase("ID")) continue;
                            String oldfield = ApplicationHelper.cleanValue(oldfields[count]);
                            
                            datatype = ApplicationHelper.cleanValue(fielddatatype[count]);
                            datatypelength = ApplicationHelper.cleanValue(fieldlength[count]);
                            // Same three-character truncation as in the add handler.
                            if (datatypelength != null && datatypelength.length() > 3) datatypelength = datatypelength.substring(0, 3);
                            if (!isTypeName(datatype)) {
                                throw new ValidationException("Invalid Data Type");
                            }
                            if (!ApplicationHelper.isEmpty(datatypelength) && !ApplicationHelper.isNumeric(datatypelength)) {
                                throw new ValidationException("Invalid Field Length");
                            }
                            
                            
                           
                          
                            // Same definition rules as the add handler; renaming Color to Colour
                            // as LIST with length 20 yields CHANGE `Color` `Colour`  VARCHAR( 20)
                            // NOT NULL DEFAULT '' ,.
                            if(ApplicationHelper.containsIgnoreCase(datatype, "DECIMAL")) 
                                tempString = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            else if(ApplicationHelper.containsIgnoreCase(datatype, "BOOL")) 
                            	tempString = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            else if(ApplicationHelper.containsIgnoreCase(datatype, "THREESTATES")) 
                            	tempString = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            else if(ApplicationHelper.containsIgnoreCase(datatype, "LIST")) 
                            	tempString = " VARCHAR( " + datatypelength + ") NOT NULL DEFAULT ''";
                            else if (ApplicationHelper.isNumeric(datatypelength)) tempString = datatype + "(" + datatypelength + ") NULL";
                            else tempString = datatype + " NULL";
                            
                            // CHANGE both renames and redefines; when the name is unchanged,
                            // oldfield equals thefield and only the definition is rewritten.
                            tabledata += "CHANGE " + quoteIdentifier(oldfield) + " " + quoteIdentifier(ApplicationHelper.cleanValue(thefield)) + " " + tempString
                            + " ,";

                        }
                        

                        tabledata = ApplicationHelper.stripTrailing(tabledata, ',');
                        
                        // The column change runs before any metadata update, so the second pass
                        // runs only after the table already carries the new names.
                        db.executeUpdate(tabledata);

                        String tempdata = "";
                        
                        
                        
                        // The second pass issues one UPDATE per field, matching the metadata row
                        // on its old name so a rename carries FieldName along with the column. The
                        // show flags and DisplayOrder are left as they were.
                        for (int count = 0; count < max; count++) {
                        	
                        	String thefield = ApplicationHelper.cleanValue(fields[count]);
                        	String dTthefield=ApplicationHelper.normalizeType(thefield);
                            if(dTthefield != null && dTthefield.replace("_", "").equalsIgnoreCase("ID")) continue;
                        	
                            
                            String oldfield = ApplicationHelper.cleanValue(oldfields[count]);
                            
                           
                            String label = ApplicationHelper.replaceChars("_", " ", thefield);
                            datatype = ApplicationHelper.cleanValue(fielddatatype[count]);
                            datatypelength=ApplicationHelper.cleanValue(fieldlength[count]);
                            if (datatypelength != null && datatypelength.length() > 3) datatypelength = datatypelength.substring(0, 3);
                            String listvalues=ApplicationHelper.cleanValue(fieldListValues[count]);
                            // As in the add handler, a non-numeric length is stored as SQL NULL.
                            if(!ApplicationHelper.isNumeric(datatypelength)) datatypelength="NULL";
                            tempdata = "UPDATE `" + mtf + "` SET "
                            		+ "`FieldLabel` = " + quoteLiteral(label) + "," + "`FieldName` = "
                                    + quoteLiteral(thefield) + "," + "`DataType` = " + quoteLiteral(datatype) + ","
                                    + "`Length` = " + datatypelength + ","
                                    + "`ListValues` = " + quoteLiteral(listvalues)
                                    + " where `FieldName` = "
                                    + quoteLiteral(oldfield) + "  ";
                            
                            db.executeUpdate(tempdata);
                            
                          
                        }

                        ApplicationHelper.logActivity(
                                request,
                                session,
                                db,ApplicationHelper.localize(session, "Updated") + " " + ApplicationHelper.localize(session, "Fields") + " " + ApplicationHelper.localize(session, "in")
                                                + ":" + appname);
                        session.addMessage("Specified Fields updated");

                    } catch (SQLException ex_sqlp) {
                        ApplicationHelper.logError(db.getLogWriter(), ex_sqlp, session, getServletInfo());
                    } catch (Exception ex) {
                        session.setError(ex.getMessage());
                    }
                    ApplicationHelper.appendAlerts(body, session, null);
                }

                // Single-value update used by the listing's checkboxes and DisplayOrder inputs: fu
                // names the metadata column, val the new value, and fieldname the row.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "efp"))||ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "editfieldorder"))) {
                    try {

                        fieldname = ApplicationHelper.getParamValue(request, "fieldname");
                        String fieldupdate = ApplicationHelper.getParamValue(request, "fu");
                        String val = ApplicationHelper.getParamValue(request, "val");
                        // val falls back to the order parameter when it is empty.
                        if (ApplicationHelper.isEmpty(val)) val = ApplicationHelper.getParamValue(request, "order");
                        // Rejects an empty value, and a target column equal to the field's own
                        // name ignoring case. For example, fu=ShowView, fieldname=Color and val=1
                        // passes and sets ShowView to '1' on the Color row.
                        if (ApplicationHelper.isEmpty(val) || fieldname.equalsIgnoreCase(fieldupdate)) {
                            throw new ValidationException("Wrong data entry");
                        }

                        // The value is always written as a quoted literal, so DisplayOrder also
                        // receives a string such as '3'.
                        String tempdata = "UPDATE `" + mtf + "` SET "
                                + quoteIdentifier(fieldupdate) + " = " + quoteLiteral(val)
                                + " where `FieldName` = "
                                + quoteLiteral(fieldname) + "  ";
                        
                      

                        db.executeUpdate(tempdata);

                    } catch (SQLException ex_pt) {
                        ApplicationHelper.logError(db.getLogWriter(), ex_pt, session, getServletInfo());
                    } catch (Exception ex) {
                        session.setError(ex.getMessage());
                    }
                    ApplicationHelper.appendAlerts(body, session, null);

                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "getfields"))) {

                    // A supplied scriptname replaces the default prefix only if it contains
                    // nothing but letters, digits, underscores and dollar signs, the characters
                    // allowed in the JavaScript function names it prefixes.
                    if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "scriptname")) && ApplicationHelper.getParameterValue(request, "scriptname").matches("[A-Za-z0-9_$]+")) {
                        scriptName = ApplicationHelper.getParameterValue(request, "scriptname");
                    }
                    String tableHtml = "";
                    try {
                        // Rows come back in DisplayOrder, so the table follows the order edited
                        // through its own inputs.
                        QueryResult rs = db.executeQuery("SELECT * FROM `" + mtf
                                + "` order by `DisplayOrder` asc");

                        tableHtml += "<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead><tr><th></th>             <th>"+ApplicationHelper.localizeCaption(session,"Field Name") +"</th>    <th>"+ApplicationHelper.localizeCaption(session,"Data Type")+"</th>    <th>"+ApplicationHelper.localizeCaption(session,"Length")+"</th><th>"+ApplicationHelper.localizeCaption(session,"List Values")+"</th>       <th title=\"Show In Search Forms\">"+ApplicationHelper.localizeCaption(session,"In Search")+"</th><th title=\"Show When View the table data\">"+ApplicationHelper.localizeCaption(session,"In Views")+"</th><th title=\"Show On Transaction Printouts\">"+ApplicationHelper.localizeCaption(session,"On Print Outs")+"</th><th>"+ApplicationHelper.localizeCaption(session,"Display Order")+"</th></tr>             </thead><tbody>";
                        while (rs.next()) {
                            String datatypelength="";
                            String datatype=rs.getString("DataType");
                            // The length is shown only when positive; a NULL or zero length leaves
                            // the cell blank.
                            if(rs.getInt("Length")>0)datatypelength=rs.getString("Length");
                            // Stored types are mapped to the names the client uses. A type
                            // containing BOOL after normalizeType shows as bool with no length,
                            // any VARCHAR shows as STRING, and anything containing real shows as
                            // DECIMAL. editdatasourcefield turns STRING back into VARCHAR.
                            if(ApplicationHelper.containsIgnoreCase(ApplicationHelper.normalizeType(datatype), "BOOL")) {
                            	datatype="bool";
                            	datatypelength="";
                            }
                            if(ApplicationHelper.containsIgnoreCase(datatype,"VARCHAR"))datatype="STRING";
                            if(ApplicationHelper.containsIgnoreCase(datatype,"real"))datatype="DECIMAL";
                         

                            // Values inside onclick JavaScript strings are JS-escaped and then
                            // HTML-escaped, since they sit in a string inside an attribute. Names
                            // in cell text and titles are only HTML-escaped, and those in ajax
                            // URLs are URL-encoded. Each checkbox calls back with efp=1, rpMode=5,
                            // fu naming its flag column and val 1 or 0; the DisplayOrder input
                            // sends its text.
                            tableHtml += "<tr><td>"
                                    + "<a onclick=\"$(this).parent().parent().remove(); "
                                    + scriptName
                                    + "editdatasourcefield('"
                                    + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("FieldName")))
                                    + "','"
                                    + ApplicationHelper.normalizeType(datatype) + "','"+datatypelength+"','"+ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("ListValues")))+"');\" title=\"Edit Field: " + ApplicationHelper.escapeHtml(rs.getString("FieldName")) + "\">"
                                    + "<i class=\"taskicon fa fa-pencil\"/>"
                                    + "</a>"
                                    + "<a onclick=\""
                                    + scriptName
                                    + "deldatasourcefield('"
                                    + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("FieldName")))
                                    + "','"
                                    + ApplicationHelper.normalizeType(datatype) + "','"+datatypelength+"'"
                                    + ");\" title=\"Delete Field: " + ApplicationHelper.escapeHtml(rs.getString("FieldName")) + "\">"
                                    + "<i class=\"taskicon red fa fa-times \"  />"
                                    + "</a>"
                                    + "</td><td>"
                                    + ApplicationHelper.escapeHtml(rs.getString("FieldName"))
                                    + "</td><td>"
                                    + ApplicationHelper.normalizeType(datatype)
                                    + "</td><td>"
                                    +datatypelength
                                    + "</td><td>"
                                    +ApplicationHelper.escapeHtml(rs.getString("ListValues"))
                                    + "</td>"
                                    + "<td>"
                                    + "<input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields7.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + ApplicationHelper.encodeForUrl(rs.getString("FieldName")) + "&val='+(this.checked?1:0))\" "
                                    +(rs.getInt("ShowSearch")==1?" checked ":"")+" /></td>"
                                    + "<td>"
                                    + "<input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields7.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + ApplicationHelper.encodeForUrl(rs.getString("FieldName")) + "&val='+(this.checked?1:0))\" "
                                    +(rs.getInt("ShowView")==1?" checked ":"")+" /></td>"
                                    + "<td>"
                                    + "<input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields7.jsp?efp=1&fu=ShowOnPrintOut&rpMode=5&fieldname=" + ApplicationHelper.encodeForUrl(rs.getString("FieldName")) + "&val='+(this.checked?1:0))\" "
                                    +(rs.getInt("ShowOnPrintOut")==1?" checked ":"")+" /></td>"
                                    + "<td>"
                                    + "<input type=\"text\"  value=\"" + rs.getString("DisplayOrder") + "\" onchange=\"$.ajax('Admin_Sett_CustFields7.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + ApplicationHelper.encodeForUrl(rs.getString("FieldName")) + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" />"
                                    + "</td>"
                                    + "</tr>";
                        }
                        tableHtml += "</tbody></table></div>";

                        ApplicationHelper.appendText(body, tableHtml);
                    } catch (Exception ex) {
                        // A failure while building the listing only sets the session error; the
                        // partly built table text is never appended.
                        session.setError(ex.getMessage());
}
                }

                break;
            default:
                ApplicationHelper.appendText(body, "");

                // The body holds the existing-fields div filled by ajax, the add form posting
                // addfieldstotable, and a hidden edit form posting edittablefields; each form's
                // resetHandler names a client function defined below. The + Add field link appends
                // a row whose input names match the arrays the add handler reads by index. This
                // text ends by opening the script element that the following appends fill.
                ApplicationHelper.appendText(body,
                        "<div id=\"" + scriptName + "datasourceedit\" class=\"datasourcedivs\" >"
                                + "<h3>"+ApplicationHelper.localizeCaption(session,"Existing Fields")+"</h3>"
                                + " \t<div id=\"" + scriptName + "exisitngfields\" >" // ajax
                                +
                                "</div>"
                                + "<form id=\""+scriptName+"editid\"   rpMode=\"4\" id=\"" + scriptName
                                        + "regeditform\" resetHandler=\""+scriptName+"createreset2\"  action=\"Admin_Sett_CustFields7.jsp\" method=\"post\" class=\"hideonprint \" >"
                                        + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptName + "tablenameedit\" value=\"Table\" />"
                                        + "<input id=\"" + scriptName + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                                        + "<label class='right'>"+ApplicationHelper.localizeCaption(session,"Additional Fields ")+"<a  onclick=\"$('#" + scriptName +"tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'"+scriptName+"checkexistingfields(this)\\' /></td> <td>'+"+scriptName+"type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  <td>"+ApplicationHelper.buildCheckboxSwitch("ShowSearch[]")+"</td><td>"+ApplicationHelper.buildCheckboxSwitch("ShowView[]")+"</td><td>"+ApplicationHelper.buildCheckboxSwitch("ShowOnPrintOut[]")+"</td>  <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ Add field</a></label>"
                                        + "\t<div >"
                                        + "<table class=\"table table-condensed table-striped\" >"
                                        + "<thead>"
                                        + "<tr>"
                                        + "<th>"+ApplicationHelper.localizeCaption(session,"Field Name")+"</th>"
                                        + "<th>"+ApplicationHelper.localizeCaption(session,"Data Type")+"</th>"
                                        + "<th>"+ApplicationHelper.localizeCaption(session,"Length")+"</th>"
                                        + "<th>"+ApplicationHelper.localizeCaption(session,"List Values")+"</th>"
                                        + "<th title=\"Show In Search Forms\">"+ApplicationHelper.localizeCaption(session,"In Search")+"</th>"
                                        + "<th title=\"Show When View the table data\">"+ApplicationHelper.localizeCaption(session,"In Views")+"</th>"
                                        + "<th title=\"Show On Transaction Printouts\">"+ApplicationHelper.localizeCaption(session,"On Print Outs")+"</th>"
                                        + "<th></th>"
                                        + "</tr>"
                                        + "</thead>"
                                        + "<tbody  id=\""+scriptName+"tablefields2\">"
                                        + "</tbody>"
                                        + "</table>"
                                        +
                                        "</div>"

                                        + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"
                                        + "</form>"
                                        + "<form style=\" display: none;\" id=\""+scriptName+"editfiled\"   rpMode=\"4\"  id=\"" + scriptName
                                        + "regeditform\" resetHandler=\""+scriptName+"createreset3\"  action=\"Admin_Sett_CustFields7.jsp\" method=\"post\" class=\"hideonprint \" >"
                                        + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptName + "tablenameedit3\" value=\"\" />"
                                        + "<input id=\"" + scriptName + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
                                        + "\t<div >"
                                        + "<table class=\"table table-condensed table-striped\" >"
                                        + "<thead>"
                                        + "<tr>"
                                        + "<th>"+ApplicationHelper.localizeCaption(session,"Field Name")+"</th>"
                                        + "<th>"+ApplicationHelper.localizeCaption(session,"Data Type")+"</th>"
                                        + "<th>"+ApplicationHelper.localizeCaption(session,"Length")+"</th>"
                                        + "<th>"+ApplicationHelper.localizeCaption(session,"List Values")+"</th>"
                                        + "</tr>"
                                        + "</thead>"
                                        + "<tbody  id=\""+scriptName+"tablefields3\">"
                                        + "</tbody>"
                                        + "</table>"
                                        + "</div>"
                                       
                                        + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>"
                                        + "</form>"
                                        + "</div>"
                                        + "     \n"
                                        + "   \n"
                                        + "   \n"
                                        + "<script> "
                        );
                
                // Writes the existingfields array into the open script element, ahead of the
                // client functions that read it.
                appendExistingFieldsScript(body,scriptName,db);
                
                // The type select is kept as a string variable shared by the add and edit row
                // templates. checkexistingfields uppercases the typed name and clears it if it is
                // already in existingfields. defaultdatatpe copies the option's default attribute
                // (30 for VARCHAR and LIST) into an empty length and clears the length when the
                // option has no default. It makes the length editable only for DECIMAL, VARCHAR
                // and LIST, and list values only for LIST. Both reset handlers empty their rows
                // and call loadtablestructure, which fetches getfields with rpMode 5.
                ApplicationHelper.appendText(body,
                        "\tvar "+ scriptName+"type='<select class=\"valid\" required onchange=\""+scriptName+"defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> <option value=\"\">"+ApplicationHelper.localizeCaption(session,"Select")+"</option><optgroup label=\"DATE and TIME\"><option value=\"DATE\">"+ApplicationHelper.localizeCaption(session,"Date")+"</option><option value=\"TIME\">"+ApplicationHelper.localizeCaption(session,"Time")+"</option><option value=\"DATETIME\">"+ApplicationHelper.localizeCaption(session,"DateTime")+"</option></optgroup><optgroup label=\"TEXT/STRING\"><option value=\"VARCHAR\" default=\"30\">"+ApplicationHelper.localizeCaption(session,"Text")+"</option><option value=\"TEXT\">"+ApplicationHelper.localizeCaption(session,"Large Text")+"</option><option value=\"LIST\" default=\"30\">"+ApplicationHelper.localizeCaption(session,"List")+"</option></optgroup><optgroup label=\"NUMERIC\"><option value=\"INT\">"+ApplicationHelper.localizeCaption(session,"Integer")+"</option><option value=\"DECIMAL\">"+ApplicationHelper.localizeCaption(session,"Decimal")+"</option></optgroup><optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option><option value=\"THREESTATES\">"+ApplicationHelper.localizeCaption(session,"Three States")+"</option></optgroup></select>';\n"+
                           "function "+scriptName+"checkexistingfields(caller)\n"+
"{\n"+
"  if($.inArray($(caller).val().toUpperCase(), "+scriptName+"existingfields)!=-1)\n"+
"      {\n"+
" alert(\"Field \"+$(caller).val()+\" already exist in   "+session.getAppName()+" Main Table\")\n"+
" $(caller).val('');\n"+
"      }\n"+
"    else\n"+
"{\n"+
"   var sdata=$(caller).val();\n"+
"sdata=sdata.ATOZatoz_0to9()\n"+
"   $(caller).val(sdata);\n"+
"  // alert(sdata);\n"+
"}\n"+
"    \n"+
"}\n"+
"    "+scriptName+"lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"+


"\tfunction "+scriptName+"defaultdatatpe(obj)\n"+
"\t {\n"+
"\t//get the child\n"+
"\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"+
"\tif(data && data!='undefined'); else data=\"\";\n"+
"  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"+ 
" if(data=='' ) leninput.val(data);\n"+
" if(leninput.val()=='' && data!='' ) leninput.val(data);\n"+
" var labea=$(obj.options[obj.selectedIndex]).attr('value');"+
" if($.inArray(labea, "+scriptName+"lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"+
" else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"+

"   if(labea=='LIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"+
"   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"+

"\t // alert(data);\n"+
"\t }\n"+
"\t\n"+

"function "+scriptName+"createreset2()\n"+
"\t {\n"+
"$('#"+scriptName+"tablefields2').empty();\n"+
" "+scriptName+"loadtablestructure();\n"+
"\t }\n"+

"function "+scriptName+"createreset3()\n"+
"\t {\n"+
"$('#"+scriptName+"tablefields3').empty();\n"+
" "+scriptName+"loadtablestructure();\n"+
"$('#"+scriptName+"editid').show();\n"+
"  //show edit form\n"+
" $('#"+scriptName+"editfiled').hide();\n"+
"\t }\n"+
"function "+scriptName+"loadtablestructure()\n"+
"     {\n"+
"pU.geturl('Admin_Sett_CustFields7.jsp?getfields=1&rpMode=5&scriptname="+scriptName+"'"+
               "     ,'"+scriptName+"exisitngfields');\n"+
"     }\n"+
"function "+scriptName +"editdatasourcefield(field,type,len,listvalues)\n"+
"{//hide adfield form\n"+
"$('#"+scriptName+"editid').hide();\n"+
"  //show edit form\n"+
" $('#"+scriptName+"editfiled').show();\n"+
" //$(this).parent().parent().remove();\n"+
"  //update form\n"+
"   //\""+scriptName+"tablenameedit3\"\n"+
 "    // \""+scriptName+"Description3\"\n"+
"    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'"+scriptName+"checkexistingfields(this)\\' /></td> <td>'+"+scriptName+"type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  </tr>');\n"+
 "$('#"+scriptName+"tablefields3').append(tablrow);\n"+
"  //inputs=$('input','#"+scriptName+"tablefields3');\n"+
"  inputs=$('input',tablrow);\n"+
" // alert(inputs.size());\n"+
"  $(inputs[0]).val(field);\n"+
"  $(inputs[1]).val(field);\n"+
 "  $(inputs[2]).val(len);\n"+
  "  $(inputs[3]).val(listvalues);\n"+
"  // inputs=$('select','#"+scriptName+"tablefields3').eq(0);\n"+
"   inputs=$('select',tablrow).eq(0);\n"+
"   if(type=='STRING') type='VARCHAR';\n"+
"   inputs.val(type);\n"+
"   inputs.change();\n"+
"}\n"+
"   function "+ scriptName+"deldatasourcefield(field,type,len)\n"+
"   {\n"+
" if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"+
" {\n"+
"var obj={\n"+
"\t\tField:field,\n"+
"save:1,\n"+
"deletefield:'1',\n"+
"rpMode:'5'\n"+
"}\n"+

"$.post('Admin_Sett_CustFields7.jsp', obj,\n"+
"function(data)\n"+
"{\n"+
"     //alert(data);\n"+
"     var root = data.getElementsByTagName('reply').item(0);\n"+
"     //OrgDetails\n"+
"     if(root!=null)\n"+
 "     {\n"+
"     status=root.getAttribute('Status');\n"+
"     if(status!=\"1\")\n"+
"     {\n"+
"  pU.showErrorAlert(root.getAttribute('Error'));\n"+
                        "                          if(status==-1) pU.showScreenLoginLock();\n"+
"             return;\n"+
"     }\n"+
"     alert('Specified Coloum  Deleted');\n"+
"     "+scriptName+"loadtablestructure();\n"+

"     }\n"+
"     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"+
 "  },\"xml\"\n"+
");\n"+

" }\n"+


"   }\n"+
"   \n"+
"      "+scriptName+"loadtablestructure();\n"+
"</script>");
                // The finished script ends by calling loadtablestructure, so the listing loads
                // with the page. editdatasourcefield puts a field's name into both oldfield[] and
                // field[] and fires the select's change so the defaults apply. deldatasourcefield
                // posts deletefield with rpMode 5 and reloads the listing on Status 1.
                break;
        }
        // Runs for every mode, including after the delete handler has already written its XML
        // reply; the title combines localized captions with the app name.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localizeCaption(session,"Manage") + " " + session.getAppName() + " "+ApplicationHelper.localizeCaption(session,"Additional Information Fields"), body,rpMode);
    }
    
    
    // lists the products table's columns so the client can reject field names that already exist
    @SneakyThrows
    public void appendExistingFieldsScript(StringBuilder body,String functionname,DbConnection db){
    	  // Reads the products table, which is a different table from the products_cust table the
    	  // handlers alter.
    	  String tblname="`products`";
    	// __ID is pushed first; the client compares uppercased input against this array, so every
    	// entry is uppercase.
    	ApplicationHelper.appendText(body,
                "    var "+functionname+"existingfields=[];\n"+
"  "+functionname+"existingfields.push('__ID');//ID\n"+
"   \n");
    	
        // Only the column metadata of this query is used; LIMIT 0,1 keeps it to at most one row,
        // and @SneakyThrows lets a SQLException escape without a throws clause.
        QueryResult  rs=db.executeQuery("SELECT * FROM "+tblname+" limit 0,1");
        
			ResultSetMetaData rmt = rs.getMetaData();		
      	  int columnCount = rmt.getColumnCount();
      	 
      	
				// JDBC numbers columns from 1, hence the loop from 1 to the column count
				// inclusive.
				for (int i = 1; i <= columnCount; i++ )
				  {
				    // Each name is uppercased to match checkexistingfields, which uppercases the
				    // typed name before calling $.inArray.
				    String name = rmt.getColumnName(i);
				   
				   
				    ApplicationHelper.appendText(body, 
				    		functionname+"existingfields.push('"+name.toUpperCase()+"');\n"
				    
                      );
      	 }
    }
  
      
    // Wraps the name in backticks and doubles any backtick inside it: a`b becomes `a``b`. A null
    // name becomes `null` through String.valueOf.
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    // Doubles backslashes and then single quotes before wrapping in quotes: O'Neil becomes
    // 'O''Neil' and a\b becomes 'a\\b'. A null value becomes the text 'null', not SQL NULL.
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    // True only for a non-null string of one or more ASCII letters, so VARCHAR passes but
    // VARCHAR(30), DOUBLE PRECISION and the empty string fail.
    private static boolean isTypeName(String type) {
        return type != null && type.matches("[A-Za-z]+");
    }

    @Override
    public String getServletInfo() {
        // This name is passed to logError by every SQL error handler above.
        return "Admin_Sett_CustFields7";
    }

    
   
  
}
