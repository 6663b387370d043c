/*
 * Lets an administrator add, rename, retype, delete and configure the extra columns of the
 * customer table named by the session's table prefix plus "_cust", while keeping one descriptive
 * row per column in the prefix plus "_cust_fields" table. renderPage branches on rpMode. Any mode
 * other than 1 to 5 emits the management page: an add form, a hidden edit form, and a block of
 * client script. Modes 4 and 5 serve the posts and fetches that this script makes back to the same
 * URL, choosing the action by which request flags are present. Every branch writes into one
 * StringBuilder, which is finally handed to ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL patterns reach this servlet, and the generated client script always posts and fetches
 * using the ".jsp" form.
 */
@WebServlet(name = "Admin_Sett_CustFields", urlPatterns = {"/Admin_Sett_CustFields", "/Admin_Sett_CustFields.jsp"})
public class CustomFieldsServlet2 extends ApplicationServlet {

    // Checks access, then fills sb according to rpMode, then renders it. Cases 1 to 3 leave sb
    // empty, case 4 or 5 runs any of five independent actions, and every other mode builds the
    // full page.
    @Override
    public void renderPage(final HttpServletRequest request,
            final HttpServletResponse response, DbConnection db, final UserSession session) {
        // Two access checks run before any output is built. The second one passes a fixed code and
        // flag to a different overload.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "181", true);
        // scriptname prefixes every generated element id and client function name. The getfields
        // action may replace it later with a request value.
        String scriptname = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // Any rpMode outside 1 to 5 falls to the default branch and produces the full management
        // page.
        int mode = ApplicationHelper.getIntParam(request, "rpMode");
        String title = session.getAppName() + " Add Fields";
        // With a prefix of "p", this gives "p_cust", the table whose columns are altered, and
        // "p_cust_fields", the table holding one metadata row per added column.
        String mainTable = session.getTablePrefix() + "_cust";
        String fieldsTable = session.getTablePrefix() + "_cust_fields";

        switch (mode) {

            // The default branch is listed first but still only runs for modes not matched by a
            // case below.
            default: {
                // Both forms post to Admin_Sett_CustFields.jsp. The add form carries the hidden
                // flag addfieldstotable=1 and the edit form carries edittablefields=1, which
                // select the matching blocks in case 4/5. Rows are inserted on the client, and
                // every row input uses a "[]" name so the server reads parallel arrays indexed by
                // row. The "+ Add field" link concatenates the client variable holding the type
                // select at click time, so that variable only has to exist before the first click.
                ApplicationHelper.appendText(sb, "<div id=\"" + scriptname + "datasourceedit\" class=\"datasourcedivs\" >"
                        //Existing fields
                        + "<h3>"
                        + ApplicationHelper.localizeCaption(session, "Existing Fields")
                        + "</h3>"
                        + " \t<div id=\"" + scriptname + "exisitngfields\" ></div>"
                        //Create form
                        + "<form id=\"" + scriptname + "editid\"   rpMode=\"4\"  "
                        + "id=\"" + scriptname + "regeditform\" resetHandler=\"" + scriptname + "createreset2\"  "
                        + "action=\"Admin_Sett_CustFields.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit\" value=\"Table\" />"
                        + "<input id=\"" + scriptname + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "<label class='right'>"
                        + ApplicationHelper.localizeCaption(session, "Additional Fields ")
                        + "<a  onclick=\"$('#" + scriptname + "tablefields2').append('<tr> "
                        + "<td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  "
                        + "type=\\'text\\' onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td> "
                        + "<td>'+" + scriptname + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td>"
                        + "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\'  size=\\'4\\' class=\\'listvaluesinput\\'  /></td>  "
                        + "<td>" + ApplicationHelper.buildCheckboxSwitch("ShowSearch[]") + "</td><td>"
                        + ApplicationHelper.buildCheckboxSwitch("ShowView[]") + "</td><td>"
                        + ApplicationHelper.buildCheckboxSwitch("ShowQuickForm[]") + "</td><td>"
                        + ApplicationHelper.buildCheckboxSwitch("ShowOnPrintOut[]") + "</td>"
                        + " <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'>"
                        + "<i class=\\'taskicon red fa fa-times \\'  /></span></td> "
                        + "</tr>')\">+ Add field</a></label>"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>"
                        + ApplicationHelper.localizeCaption(session, "Field Name")
                        + "</th>"
                        + "<th>"
                        + ApplicationHelper.localizeCaption(session, "Data Type")
                        + "</th>"
                        + "<th>"
                        + ApplicationHelper.localizeCaption(session, "Length")
                        + "</th>"
                        + "<th>"
                        + ApplicationHelper.localizeCaption(session, "List Values")
                        + "</th>"
                        + "<th title=\"Show In Search Forms\">"
                        + ApplicationHelper.localizeCaption(session, "In Search")
                        + "</th>"
                        + "<th title=\"Show When View the table data\">"
                        + ApplicationHelper.localizeCaption(session, "In Views")
                        + "</th>"
                        + "<th title=\"Show In Quick Reqgistration Form\">"
                        + ApplicationHelper.localizeCaption(session, "In Quick Form")
                        + "</th>"
                        + "<th title=\"Show On Transaction Printouts\">"
                        + ApplicationHelper.localizeCaption(session, "On Print Outs")
                        + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptname + "tablefields2\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<p > <input  class=\"btn btn-primary pull-right\" "
                        + "type=\"submit\" value=\"Save Added Fields\" /></p>"
                        + "</form>"
                        //Edit  Form
                        + "<form style=\" display: none;\" id=\"" + scriptname + "editfiled\"   rpMode=\"4\"  "
                        + "id=\"" + scriptname + "regeditform\" resetHandler=\"" + scriptname + "createreset3\"  "
                        + "action=\"Admin_Sett_CustFields.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit3\" value=\"\" />"
                        + "<input id=\"" + scriptname + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>"
                        + ApplicationHelper.localizeCaption(session, "Field Name")
                        + "</th>"
                        + "<th>"
                        + ApplicationHelper.localizeCaption(session, "Data Type")
                        + "</th>"
                        + "<th>"
                        + ApplicationHelper.localizeCaption(session, "Length")
                        + "</th>"
                        + "<th>"
                        + ApplicationHelper.localizeCaption(session, "List Values")
                        + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptname + "tablefields3\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<p > <input  class=\"btn btn-primary pull-right\" "
                        + "type=\"submit\" value=\"Save Edited Field(s)\" /></p>"
                        + "</form>"
                        + "</div>"
                        + "     \n"
                        + "   \n"
                        + "   \n"
                        + "<script> ");
                // Writes the existingfields array into the script block opened above. The client
                // duplicate check compares names against it.
                this.appendExistingFields(sb, scriptname, db, session);
                // Defines the client helpers. checkexistingfields clears a new name that matches
                // an existing column, compared in upper case, and otherwise replaces the value
                // with the result of ATOZatoz_0to9. defaultdatatpe makes length editable only for
                // DECIMAL, VARCHAR and LIST, and list values editable only for LIST.
                // loadtablestructure fetches the getfields listing with the current scriptname,
                // and is also called once at the end to show the initial listing.
                ApplicationHelper.appendText(sb,
                        "\tvar " + scriptname + "type='<select class=\"valid\" required onchange=\"" + scriptname + "defaultdatatpe(this)\""
                        + " errmsg=\"Select The Fields DataType\" name=\"field_type[]\">"
                        + " <option value=\"\">" + ApplicationHelper.localizeCaption(session, "Select") + "</option>"
                        + "<optgroup label=\"DATE and TIME\">"
                        + "<option value=\"DATE\">" + ApplicationHelper.localizeCaption(session, "Date") + "</option>"
                        + "<option value=\"TIME\">" + ApplicationHelper.localizeCaption(session, "Time") + "</option>"
                        + "<option value=\"DATETIME\">" + ApplicationHelper.localizeCaption(session, "DateTime") + "</option>"
                        + "</optgroup>"
                        + "<optgroup label=\"TEXT/STRING\">"
                        + "<option value=\"VARCHAR\" default=\"30\">" + ApplicationHelper.localizeCaption(session, "Text") + "</option>"
                        + "<option value=\"TEXT\">" + ApplicationHelper.localizeCaption(session, "Large Text") + "</option>"
                        + "<option value=\"LIST\" default=\"30\">" + ApplicationHelper.localizeCaption(session, "List") + "</option>"
                        + "</optgroup>"
                        + "<optgroup label=\"NUMERIC\">"
                        + "<option value=\"INT\">" + ApplicationHelper.localizeCaption(session, "Integer") + "</option>"
                        + "<option value=\"DECIMAL\">" + ApplicationHelper.localizeCaption(session, "Decimal") + "</option>"
                        + "</optgroup>"
                        + "<optgroup label=\"BOOLEAN\">"
                        + "<option value=\"BOOL\">Boolean(YES/NO)</option>"
                        + "<option value=\"THREESTATES\">" + ApplicationHelper.localizeCaption(session, "Three States") + "</option>"
                        + "</optgroup>"
                        + "</select>';\n"
                        + "function " + scriptname + "checkexistingfields(caller)\n"
                        + "{\n"
                        + "  if($.inArray($(caller).val().toUpperCase(), " + scriptname + "existingfields)!=-1)\n"
                        + "      {\n"
                        + " alert(\"Field \"+$(caller).val()+\" already exist in   " + session.getAppName() + " Main Table\")\n"
                        + " $(caller).val('');\n"
                        + "      }\n"
                        + "    else\n"
                        + "{\n"
                        + "   var sdata=$(caller).val();\n"
                        + "sdata=sdata.ATOZatoz_0to9()\n"
                        + "   $(caller).val(sdata);\n"
                        + "  // alert(sdata);\n"
                        + "}\n"
                        + "    \n"
                        + "}\n"
                        + "    " + scriptname + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"
                        + "\tfunction " + scriptname + "defaultdatatpe(obj)\n"
                        + "\t {\n"
                        + "\t//get the child\n"
                        + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
                        + "\tif(data && data!='undefined'); else data=\"\";\n"
                        + "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
                        + " if(data=='' ) leninput.val(data);\n"
                        + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
                        + "var  labea=$(obj.options[obj.selectedIndex]).attr('value');"
                        + " if($.inArray(labea, " + scriptname + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
                        + " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
                        + "   if(labea=='LIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
                        + "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"
                        + "\t // alert(data);\n"
                        + "\t }\n"
                        + "\t\n"
                        + "function " + scriptname + "createreset2()\n"
                        + "\t {\n"
                        + "$('#" + scriptname + "tablefields2').empty();\n"
                        + " " + scriptname + "loadtablestructure();\n"
                        + "\t }\n"
                        + "function " + scriptname + "createreset3()\n"
                        + "\t {\n"
                        + "$('#" + scriptname + "tablefields3').empty();\n"
                        + " " + scriptname + "loadtablestructure();\n"
                        + "$('#" + scriptname + "editid').show();\n"
                        + "  //show edit form\n"
                        + " $('#" + scriptname + "editfiled').hide();\n"
                        + "\t }\n"
                        + "function " + scriptname + "loadtablestructure()\n"
                        + "     {\n"
                        + "pU.geturl('Admin_Sett_CustFields.jsp?getfields=1&rpMode=5&scriptname=" + scriptname + "'"
                        + "     ,'" + scriptname + "exisitngfields');\n"
                        + "     }\n"
                        + "function " + scriptname + "editdatasourcefield(field,type,len,listvalues)\n"
                        + "{//hide adfield form\n"
                        + "$('#" + scriptname + "editid').hide();\n"
                        + "  //show edit form\n"
                        + " $('#" + scriptname + "editfiled').show();\n"
                        + " //$(this).parent().parent().remove();\n"
                        + "  //update form\n"
                        + "   //\"" + scriptname + "tablenameedit3\"\n"
                        + "    // \"" + scriptname + "Description3\"\n"
                        + "    tablrow=$('<tr> "
                        + "<td><input name=\\'oldfield[]\\'  type=\\'hidden\\' />"
                        + "<input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  "
                        + "type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td> "
                        + "<td>'+" + scriptname + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\'  size=\\'4\\' class=\\'listvaluesinput\\'  /></td>  </tr>'"
                        + ");\n"
                        + "$('#" + scriptname + "tablefields3').append(tablrow);\n"
                        + "  //inputs=$('input','#" + scriptname + "tablefields3');\n"
                        + "  inputs=$('input',tablrow);\n"
                        + " // alert(inputs.size());\n"
                        + "  $(inputs[0]).val(field);\n"
                        + "  $(inputs[1]).val(field);\n"
                        + "  $(inputs[2]).val(len);\n"
                        + "  $(inputs[3]).val(listvalues);\n"
                        + "  // inputs=$('select','#" + scriptname + "tablefields3').eq(0);\n"
                        + "   inputs=$('select',tablrow).eq(0);\n"
                        + "   if(type=='STRING') type='VARCHAR';\n"
                        + "   inputs.val(type);\n"
                        + "   inputs.change();\n"
                        + "}\n"
                        + "   function " + scriptname + "deldatasourcefield(field,type,len)\n"
                        + "   {\n"
                        + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
                        + " {\n"
                        + "var obj={\n"
                        + "\t\tField:field,\n"
                        + "save:1,\n"
                        + "deletefield:'1',\n"
                        + "rpMode:'5'\n"
                        + "}\n"
                        + "$.post('Admin_Sett_CustFields.jsp', obj,\n"
                        + "function(data)\n"
                        + "{\n"
                        + "     //enable buttons controls\n"
                        + "     //alert(data);\n"
                        + "     var root = data.getElementsByTagName('reply').item(0);\n"
                        + "     //OrgDetails\n"
                        + "     if(root!=null)\n"
                        + "     {\n"
                        + "     status=root.getAttribute('Status');\n"
                        + "     if(status!=\"1\")\n"
                        + "     {\n"
                        + "                          pU.showErrorAlert(root.getAttribute('Error'));\n"
                        + "                          if(status==-1) pU.showScreenLoginLock();\n"
                        + "             return;\n"
                        + "     }\n"
                        + "     alert('Specified Coloum  Deleted');\n"
                        + "     " + scriptname + "loadtablestructure();\n"
                        + "     }\n"
                        + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"
                        + "  },\"xml\"\n"
                        + ");\n"
                        + " }\n"
                        + "   }\n"
                        + "   \n"
                        + "      " + scriptname + "loadtablestructure();\n"
                        + "</script>"
                );
                // Ends the default branch, so none of the action blocks below run for a page
                // render.
                break;
            }

            case 1:
            case 2:
            // Modes 1 to 3 add nothing to sb, so only the shell produced by the final renderPage
            // call is output.
            case 3: {
                break;
            }

            case 4:
            // Each flag below is tested on its own, so a request carrying several flags runs each
            // matching block in turn, all appending to the same sb.
            case 5: {

                // Delete action, posted by the client deldatasourcefield with Field, deletefield
                // and rpMode 5. The client reads the Status attribute of the XML reply, and "1"
                // means success.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "deletefield"))) {//del field
                    String reply = "";
                    try {
                        String field = ApplicationHelper.getParamValue(request, "Field");
                        // A blank Field raises a ValidationException. The generic catch below
                        // turns it into a Status="0" reply.
                        if (ApplicationHelper.isBlank(field)) {
                            throw new ValidationException("No Field  Provided");
                        }

                        // The column is dropped before its metadata row is removed. If the DROP
                        // throws, the DELETE is skipped and the listing still shows the field.
                        db.executeUpdate("ALTER TABLE `" + mainTable + "` DROP " + quoteIdentifier(field));
                        db.executeUpdate("DELETE FROM `" + fieldsTable + "` WHERE `FieldName` = " + quoteLiteral(field) + " ");
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.localize(session, "Removed") + " "
                                + ApplicationHelper.localize(session, "Field") + " " + field + " " + ApplicationHelper.localize(session, "from") + ":" + title);
                        // On success the same text goes both into the session message and into the
                        // XML reply's Msg attribute.
                        session.setMessage("Specified Field  Deleted");
                        reply = "<reply ";
                        reply += "Status=\"1\" ";
                        reply += "Msg=\"Specified Field  Deleted\" ";
                        reply += " />";
                    } catch (SQLException ex) {
                        // SQL failures go through handleSqlError and then reply with the escaped
                        // driver message as both Error and Msg.
                        ApplicationHelper.handleSqlError(db.getConnection(), ex, session, getServletInfo());
                        reply = "<reply Status=\"0\" Error=\"" + ApplicationHelper.escapeHtml(ex.getMessage()) + "\" Msg=\"" + ApplicationHelper.escapeHtml(ex.getMessage()) + "\" />";
                    } catch (Exception ex) {
                        reply = "<reply ";
                        reply += "Status=\"0\" ";
                        reply += "Error=\"" + ex.getMessage() + "\" ";
                        reply += "Msg=\"" + ex.getMessage() + "\" ";
                        reply += " />";
                    }

                    // The XML reply is written to the response at once. Execution then continues
                    // through the remaining flag checks and the final renderPage call.
                    ApplicationHelper.appendText(sb, reply);
                    ApplicationHelper.writeResponse(response, sb);
                }
                // Add action from the add form. A single ALTER TABLE with one ADD clause per row
                // and a single multi-row INSERT into the metadata table are built, then executed
                // in that order.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "addfieldstotable"))) {
                    try {

                        // The eight arrays are read as parallel lists. Row i of each must belong
                        // to the same client row, and every array needs at least as many entries
                        // as fields.
                        String fields[] = ApplicationHelper.getParamValues(request, "field[]");
                        String field_types[] = ApplicationHelper.getParamValues(request, "field_type[]");
                        String lengths[] = ApplicationHelper.getParamValues(request, "length[]");
                        String ShowSearch[] = ApplicationHelper.getParamValues(request, "ShowSearch[]");
                        String ShowView[] = ApplicationHelper.getParamValues(request, "ShowView[]");
                        String ShowQuickForm[] = ApplicationHelper.getParamValues(request, "ShowQuickForm[]");
                        String ShowOnPrintOut[] = ApplicationHelper.getParamValues(request, "ShowOnPrintOut[]");
                        String ListValues[] = ApplicationHelper.getParamValues(request, "ListValues[]");
                        // The row count comes from fields alone. Zero or fewer raises a
                        // ValidationException that ends up as the session error.
                        int i, arrlength = ApplicationHelper.countItems(fields);
                        if (arrlength <= 0) {
                            throw new ValidationException("No Additional Fields Provided");
                        }
                        //AlTER  THE EXISTING TABLE
                        String field, dataType, lenght;
                        // Holds the ALTER statement; each kept row appends an "ADD ... ," clause
                        // to it.
                        String sql = "  ALTER TABLE `" + mainTable + "` ";
                        String defaulValues;
                            // Holds the INSERT header; each kept row appends one value tuple
                            // followed by a comma.
                            String sql2 = "INSERT INTO `" + fieldsTable
                                    + "` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ShowQuickForm`,`ShowOnPrintOut`,`ListValues`) VALUES ";
                        for (i = 0; i < arrlength; i++) {
                            field = ApplicationHelper.sanitize(fields[i]);
                            // A row whose normalized name matches "ID" is skipped entirely, so it
                            // adds neither a column clause nor a metadata tuple.
                            if (ApplicationHelper.isType(ApplicationHelper.normalize(field), "ID")) {
                                continue;
                            }
                            // The label stored in FieldLabel is built from the field name by
                            // passing "_" and " " to replaceAll.
                            String label = ApplicationHelper.replaceAll("_", " ", field);

                            dataType = ApplicationHelper.sanitize(field_types[i]);
                            // Length is cut to its first three characters, matching maxlength=3 on
                            // the client. For example, "1234" becomes "123".
                            lenght = ApplicationHelper.sanitize(lengths[i]);
                            if (lenght != null && lenght.length() > 3) {
                                lenght = lenght.substring(0, 3);
                            }
                            // DECIMAL, BOOL, THREESTATES and LIST map to fixed column definitions.
                            // For instance, LIST with length "30" yields " VARCHAR( 30) NOT NULL
                            // DEFAULT ''", and THREESTATES defaults to -1 rather than 0.
                            if (ApplicationHelper.isType(dataType, "DECIMAL")) {
                                defaulValues = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.isType(dataType, "BOOL")) {
                                defaulValues = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.isType(dataType, "THREESTATES")) {
                                defaulValues = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } else if (ApplicationHelper.isType(dataType, "LIST")) {
                                defaulValues = " VARCHAR( " + lenght + ") NOT NULL DEFAULT ''";
                            } else if (!dataType.matches("[A-Za-z]+")) {
                                throw new ValidationException("Invalid Data Type");
                            } else if (ApplicationHelper.isNumeric(lenght)) {
                                defaulValues = dataType + "(" + lenght + ") NULL";
                            } else {
                                defaulValues = dataType + " NULL";
                            }

                            // The column name passes through quoteIdentifier. The trailing comma
                            // is stripped once all rows have been handled.
                            sql += ("ADD " + quoteIdentifier(field) + " " + defaulValues + " ,");
                                        
                            String ShowSearchs = ApplicationHelper.sanitize(ShowSearch[i]);
                            String ShowViews = ApplicationHelper.sanitize(ShowView[i]);
                            String ShowQuickForms = ApplicationHelper.sanitize(ShowQuickForm[i]);
                            String ShowOnPrintOuts = ApplicationHelper.sanitize(ShowOnPrintOut[i]);
                            String ListValuess = ApplicationHelper.sanitize(ListValues[i]);
                            // Blank visibility flags are stored as "0".
                            if (ApplicationHelper.isBlank(ShowSearchs)) {
                                ShowSearchs = "0";
                            }
                            if (ApplicationHelper.isBlank(ShowViews)) {
                                ShowViews = "0";
                            }
                               if (ApplicationHelper.isBlank(ShowQuickForms)) {
                                ShowQuickForms = "0";
                            }
                             if (ApplicationHelper.isBlank(ShowOnPrintOuts)) {
                                 ShowOnPrintOuts = "0";
                             } 
                                 // dataType is read again from the raw request value, so the
                                 // INSERT stores what the client sent, such as "LIST", not the SQL
                                 // definition built above.
                                 dataType = ApplicationHelper.sanitize(field_types[i]);
                                 // A blank length becomes the unquoted keyword NULL in the INSERT.
                                 // This happens after the ALTER clause was built, which therefore
                                 // used the no-length form.
                                 if (ApplicationHelper.isBlank(lenght)) {
                                     lenght = "NULL";
                                 }
                                 // Column order in the tuple follows the INSERT column list:
                                 // label, name, type, length, four flags, list values.
                                 sql2 +=("("
                                                 + "'" + label + "',"
                                                 + "'" + field + "', "
                                                 + "'" + dataType + "', "
                             + lenght + ", "
                                                 + "'" + ShowSearchs + "', "
                             + "'" + ShowViews + "',"
                                                 + "'" + ShowQuickForms + "',"
                                                 + "'" + ShowOnPrintOuts + "', "
                                                 + "'" + ListValuess + "'"
                                                 + ") ,");
                              

                        }
                        // Strips the comma left by the last ADD clause so the statement is
                        // complete.
                        sql = ApplicationHelper.removeTrailing(sql, ',');
                     
                        sql2 = ApplicationHelper.removeTrailing(sql2, ',');

                        // The ALTER runs before the INSERT. If the ALTER throws, no metadata rows
                        // are written; if the INSERT reports zero rows, a ValidationException is
                        // raised after the columns already exist.
                        db.executeUpdate(sql);
                        if (db.executeUpdate(sql2) == 0) {
                            throw new ValidationException("Could Not Alter Table Reason: ");
                        }

                        ApplicationHelper.logActivity(request, session, db,
                                ApplicationHelper.localize(session, "Added") + " "
                                + ApplicationHelper.localize(session, "Fields") + " " + ApplicationHelper.localize(session, "to") + ":" + title);
                        // The session message is turned into the reply by appendReply below.
                        session.setMessage("Specified Fields added");
                    } catch (SQLException ex) {
                        ApplicationHelper.handleSqlError(db.getConnection(), ex, session, getServletInfo());
                    } catch (Exception ex) {
                        session.setError(ex.getMessage());
                    }

                    // Builds the reply from whatever message or error the try block left in the
                    // session.
                    ApplicationHelper.appendReply(sb, session, null);
                }

                //update tables
                if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "edittablefields"))) {

                    try {

                        String reply = "";
                        String oldfield[] = ApplicationHelper.getParamValues(request, "oldfield[]");
                        String fields[] = ApplicationHelper.getParamValues(request, "field[]");

                        String field_types[] = ApplicationHelper.getParamValues(request, "field_type[]");
                        String lengths[] = ApplicationHelper.getParamValues(request, "length[]");
                        String ListValues[] = ApplicationHelper.getParamValues(request, "ListValues[]");
                        // As with adding, the row count comes from fields, and oldfield,
                        // field_types, lengths and ListValues are indexed by the same i.
                        int i, arrlength = ApplicationHelper.countItems(fields);
                        if (arrlength <= 0) {
                            throw new ValidationException("Fields not provided");
                        }
                        //AlTER  THE EXISTING TABLE
                        String field, dataType, lenght;
                        // Collects one CHANGE clause per row into a single ALTER TABLE, so every
                        // rename and retype in the post runs as one statement.
                        String sql = "                ALTER TABLE `" + mainTable + "` ";
                        String defaulValues;
                        for (i = 0; i < arrlength; i++) {
                            field = ApplicationHelper.sanitize(fields[i]);
                            if (ApplicationHelper.isType(ApplicationHelper.normalize(field), "ID")) {
                                continue;
                            }
                            String oldField = ApplicationHelper.sanitize(oldfield[i]);

                            dataType = ApplicationHelper.sanitize(field_types[i]);
                            lenght = ApplicationHelper.sanitize(lengths[i]);
                            if (lenght != null && lenght.length() > 3) {
                                lenght = lenght.substring(0, 3);
                            }
                            // Uses the same type mapping as the add action, so an edited column
                            // gets the same definition as a newly added one of that type.
                            if (ApplicationHelper.isType(dataType, "DECIMAL")) {
                                defaulValues = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.isType(dataType, "BOOL")) {
                                defaulValues = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.isType(dataType, "THREESTATES")) {
                                defaulValues = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } else if (ApplicationHelper.isType(dataType, "LIST")) {
                                defaulValues = " VARCHAR( " + lenght + ") NOT NULL DEFAULT ''";
                            } else if (!dataType.matches("[A-Za-z]+")) {
                                throw new ValidationException("Invalid Data Type");
                            } else if (ApplicationHelper.isNumeric(lenght)) {
                                defaulValues = dataType + "(" + lenght + ") NULL";
                            } else {
                                defaulValues = dataType + " NULL";
                            }

                            // For example, renaming Color to Colour as VARCHAR with length 40
                            // appends "CHANGE `Color` `Colour` VARCHAR(40) NULL ,".
                            sql += ("CHANGE " + quoteIdentifier(oldField) + " " + quoteIdentifier(ApplicationHelper.sanitize(field)) + " " + defaulValues + " ,");

                        }
                        //alter the old table
                        db.executeUpdate(ApplicationHelper.removeTrailing(sql, ','));

                        // The second pass repeats the ID skip so that the same rows are handled as
                        // in the ALTER.
                        for (i = 0; i < arrlength; i++) {
                            field = ApplicationHelper.sanitize(fields[i]);
                            if (ApplicationHelper.isType(ApplicationHelper.normalize(field), "ID")) {
                                continue;
                            }
                            String oldField = ApplicationHelper.sanitize(oldfield[i]);
                            String label = ApplicationHelper.replaceAll("_", " ", field);

                            dataType = ApplicationHelper.sanitize(field_types[i]);
                            lenght = ApplicationHelper.sanitize(lengths[i]);
                            // Length is cut to three characters here too, and a blank value then
                            // becomes the keyword NULL for the Length column.
                            if (lenght.length() > 3) {
                                lenght = lenght.substring(0, 3);
                            }
                            String ListValuess = ApplicationHelper.sanitize(ListValues[i]);
                            if (ApplicationHelper.isBlank(lenght)) {
                                lenght = "NULL";
                            }
                            // The UPDATE matches on the old name, so a renamed field's row moves
                            // to its new FieldName and label. The four visibility flags are left
                            // untouched.
                            sql = "UPDATE `" + fieldsTable + "` SET "
                                    + "`FieldLabel` = '" + label + "',"
                                    + "`FieldName` = '" + field + "',"
                                    + "`DataType` = '" + dataType + "',"
                                    + "`Length` = " + lenght + ","
                                    + "`ListValues` = '" + ListValuess + "'"
                                    + " where `FieldName` = '" + oldField + "'  ";
                            db.executeUpdate(sql);

                        }
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.localize(session, "Updated") + " "
                                + ApplicationHelper.localize(session, "Fields") + " "
                                + ApplicationHelper.localize(session, "in") + ":" + title);
                        session.setMessage("Specified Fields updated");
                    } catch (SQLException ex) {
                        ApplicationHelper.handleSqlError(db.getConnection(), ex, session, getServletInfo());
                    } catch (Exception ex) {
                        session.setError(ex.getMessage());
                    }

                    // The reply is built from the session message or error, as in the add action.
                    ApplicationHelper.appendReply(sb, session, null);
                }

                // Updates one setting of one metadata row. The listing's checkboxes and order
                // boxes send efp=1, fu set to the column name, fieldname set to the row, and val
                // set to 1/0 or the typed order.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "efp"))
                        || ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "editfieldorder"))) {
                    // update a single field setting
                    try {

                        String fieldname = ApplicationHelper.getParamStr(request, "fieldname");
                        String fu = ApplicationHelper.getParamStr(request, "fu");
                        String val = ApplicationHelper.getParamStr(request, "val");

                        // When val is blank, the value is taken from the "order" parameter
                        // instead.
                        if (ApplicationHelper.isBlank(val)) {
                            val = ApplicationHelper.getParamStr(request, "order");
                        }

                        if (ApplicationHelper.isBlank(val)) {
                            throw new ValidationException("Wrong data entry");
                        }
                        // A request whose target column name equals the field name, ignoring case,
                        // is rejected with the same message as a blank value.
                        if (fieldname.equalsIgnoreCase(fu)) {
                            throw new ValidationException("Wrong data entry");
                        }

                        // fu is used as the column to set and passes through quoteIdentifier,
                        // while the value and row name pass through quoteLiteral. For example,
                        // fu=ShowView, val=1 and fieldname=Color give "UPDATE `p_cust_fields` SET
                        // `ShowView` = '1' where `FieldName` = 'Color'".
                        String sql = "UPDATE `" + fieldsTable + "` SET "
                                + quoteIdentifier(fu) + " = " + quoteLiteral(val)
                                + " where `FieldName` = " + quoteLiteral(fieldname) + "  ";
                        db.executeUpdate(sql);
                    } catch (SQLException ex) {
                        ApplicationHelper.handleSqlError(db.getConnection(), ex, session, getServletInfo());
                    } catch (Exception ex) {
                        session.setError(ex.getMessage());
                    }
                    ApplicationHelper.appendReply(sb, session, null);
                }

                // Listing action, fetched by loadtablestructure into the existing-fields div. It
                // returns an HTML table whose links and inputs call back into this servlet.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "getfields"))) {
                    // The caller's scriptname is adopted only if it consists of letters, digits,
                    // "_" or "$". The edit and delete links below then call functions that carry
                    // the page's own prefix.
                    if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "scriptname")) && ApplicationHelper.getParamValue(request, "scriptname").matches("[A-Za-z0-9_$]+")) {
                        scriptname = ApplicationHelper.getParamValue(request, "scriptname");
                    }
                    String displayString = "";
                    QueryResult rs;
                    try {

                        // Rows come back sorted by DisplayOrder, the value edited in the last
                        // column of each row.
                        rs = db.executeQuery("SELECT * FROM `" + fieldsTable + "` order by `DisplayOrder` asc");
                        displayString += "<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead><tr>"
                                + "<th></th>" + "             <th>"
                                + ApplicationHelper.localizeCaption(session, "Field Name") + "</th>"
                                + "    <th>"
                                + ApplicationHelper.localizeCaption(session, "Data Type") + "</th>"
                                + "    <th>"
                                + ApplicationHelper.localizeCaption(session, "Length") + "</th>"
                                + "<th>" + ApplicationHelper.localizeCaption(session, "List Values") + "</th>"
                                + "       <th title=\"Show In Search Forms\">"
                                + ApplicationHelper.localizeCaption(session, "In Search") + "</th>"
                                + "<th title=\"Show When View the table data\">"
                                + ApplicationHelper.localizeCaption(session, "In Views") + "</th>"
                                + "            \n"
                                + "<th title=\"Show In Quick Registration Form\">"
                                + ApplicationHelper.localizeCaption(session, "In Quick Form") + "</th>"
                                + "<th title=\"Show On Transaction Printouts\">"
                                + ApplicationHelper.localizeCaption(session, "On Print Outs") + "</th>"
                                + "<th>"
                                + ApplicationHelper.localizeCaption(session, "Display Order") + "</th>"
                                + "</tr>"
                                + "             </thead>"
                                + "<tbody>";
                        while (rs.next()) {
                            String Length = "";
                            String dataType = rs.getString("DataType");
                            // Length is shown only when it is positive. A zero or NULL length
                            // shows as empty.
                            if (rs.getInt("Length") > 0) {
                                Length = rs.getString("Length");
                            }
                            // Display types are rewritten: BOOL becomes "bool" with no length,
                            // VARCHAR becomes "STRING", and real becomes "DECIMAL". The client
                            // editdatasourcefield maps "STRING" back to VARCHAR when filling the
                            // edit form.
                            if (ApplicationHelper.isType(ApplicationHelper.normalize(dataType), "BOOL")) {
                                dataType = "bool";
                                Length = "";
                            }
                            if (ApplicationHelper.isType(dataType, "VARCHAR")) {
                                dataType = "STRING";
                            }
                            if (ApplicationHelper.isType(dataType, "real")) {
                                dataType = "DECIMAL";
                            }
                            // The edit link removes its own row and opens the edit form with the
                            // field's current values. The delete link asks for confirmation and
                            // posts the delete. Values placed inside the quoted JS arguments are
                            // escaped for JS first and then for the HTML attribute that contains
                            // them.
                            displayString += ("<tr><td><a onclick=\"$(this).parent().parent().remove(); "
                                    + scriptname + "editdatasourcefield('"
                                    + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("FieldName"))) + "','"
                                    + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(ApplicationHelper.normalize(dataType))) + "','"
                                    + Length + "','"
                                    + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("ListValues"))) + "');\" "
                                    + "title=\"Edit Field: " + ApplicationHelper.escapeHtml(rs.getString("FieldName")) + "\">"
                                    + "<i class=\"taskicon fa fa-pencil\"/>"
                                    + "</a>"
                                    + "<a onclick=\"" + scriptname + "deldatasourcefield('"
                                    + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("FieldName"))) + "','"
                                    + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(ApplicationHelper.normalize(dataType))) + "','"
                                    + Length + "');\" "
                                    + "title=\"Delete Field: " + ApplicationHelper.escapeHtml(rs.getString("FieldName")) + "\">"
                                           + "<i class=\"taskicon red fa fa-times \"  />"
                                    + "</a>"
                                    + "</td>"
                                    + "<td>" + ApplicationHelper.escapeHtml(rs.getString("FieldName")) + "</td>"
                                    + "<td>" + ApplicationHelper.escapeHtml(ApplicationHelper.normalize(dataType)) + "</td>"
                                    + "<td>" + Length + "</td>"
                                    + "<td>" + ApplicationHelper.escapeHtml(rs.getString("ListValues")) + "</td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" "
                                    + "onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname="
                                    + ApplicationHelper.encodeForUrl(rs.getString("FieldName")) + "&val='+(this.checked?1:0))\" "
                                    + (rs.getInt("ShowSearch") == 1 ? (" checked ") : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" "
                                    + "onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=ShowView&rpMode=5&fieldname="
                                    + ApplicationHelper.encodeForUrl(rs.getString("FieldName"))
                                    + "&val='+(this.checked?1:0))\" "
                                    + (rs.getInt("ShowView") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" "
                                    + "onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=ShowQuickForm&rpMode=5&fieldname="
                                    + ApplicationHelper.encodeForUrl(rs.getString("FieldName"))
                                    + "&val='+(this.checked?1:0))\" "
                                    + (rs.getInt("ShowQuickForm") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" "
                                    + "onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=ShowOnPrintOut&rpMode=5&fieldname="
                                    + ApplicationHelper.encodeForUrl(rs.getString("FieldName"))
                                    + "&val='+(this.checked?1:0))\" "
                                    + (rs.getInt("ShowOnPrintOut") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input type=\"text\"  value=\"" + rs.getString("DisplayOrder") + "\" "
                                    + "onchange=\"$.ajax('Admin_Sett_CustFields.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname="
                                    + ApplicationHelper.encodeForUrl(rs.getString("FieldName"))
                                    + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"
                                    + "</tr>");
                        }
                        // Closes the table opened in the header, even when no rows were returned.
                        displayString += "</tbody></table></div>";

                        ApplicationHelper.appendText(sb, displayString);

                    } catch (Exception ex) {
                        // Any failure here, SQL errors included, is only stored as the session
                        // error; handleSqlError is not called on this path.
                        session.setError(ex.getMessage());
                    }
                }
            }
            // Leaves the case 4/5 block. Every mode then falls through to the shared render below.
            break;
        }

        // Every mode ends here, with the localized page title, the collected sb and the mode.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localizeCaption(session, "Manage")
                + " " + session.getAppName() + " "
                + ApplicationHelper.localizeCaption(session, "Additional Information Fields"), sb, mode);

    }

    // Emits a client array of column names used by the duplicate-name check. It is seeded with
    // '__ID' and followed by every column name of the table named by the session's table prefix,
    // in upper case. @SneakyThrows lets the SQLException from the query or the metadata calls
    // escape without a throws clause.
    @SneakyThrows
    public void appendExistingFields(StringBuilder sb, String scriptName, DbConnection db, UserSession session) {

        String tableName = "`" + session.getTablePrefix() + "`";

        //all application table fields
        ApplicationHelper.appendText(sb,
                "    var " + scriptName + "existingfields=[];\n"
                + "  " + scriptName + "existingfields.push('__ID');//ID\n"
                + "   \n");
        // At most one row is fetched because only the result metadata is read, and column names
        // are available even when the table holds no rows.
        QueryResult result = db.executeQuery("SELECT * FROM " + tableName + " limit 0,1");
        ResultSetMetaData metaData = result.getMetaData();
        int column_count = metaData.getColumnCount();
        String collabel;
        // JDBC column indexes start at 1, hence the inclusive upper bound.
        for (int i = 1; i <= column_count; i++) {

            collabel = metaData.getColumnName(i);
            // Names are upper-cased to match the client check, which upper-cases the typed value
            // before searching the array.
            ApplicationHelper.appendText(sb, scriptName + "existingfields.push('" + collabel.toUpperCase() + "');\n");

        }

    }

    // Wraps a name in backticks and doubles any embedded backtick. For example, a`b becomes
    // `a``b`, and a null name becomes `null` through String.valueOf.
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    // Wraps a value in single quotes after doubling backslashes and single quotes. For example,
    // O'Brien becomes 'O''Brien' and a\b becomes 'a\\b'; a null value becomes the text 'null'.
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // The same string is passed as context to each handleSqlError call in renderPage.
        return "Admin_Sett_CustFields";
    }
}
