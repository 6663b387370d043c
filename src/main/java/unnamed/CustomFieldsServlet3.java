/*
 * Serves an admin screen for managing extra columns on the invoicep_cust table, and keeps a
 * metadata table, invoicep_cust_fields, in step with each add, rename or drop. Without a
 * recognised rpMode, renderPage emits two forms and a script block; that script loads the field
 * listing through rpMode 5 with getfields, and it posts add, edit, delete and quick-edit requests
 * back to the same servlet. In modes 4 and 5, each request flag present runs its own branch.
 * Structural SQL runs before the metadata writes, and outcomes are reported through the session's
 * message or error. appendExistingFieldNames sends the main table's column names to the client,
 * while quoteIdentifier and isNumberOrEmpty guard names and lengths placed into SQL text.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL patterns reach this servlet. The generated forms and AJAX calls all target the .jsp
 * form, so removing either pattern would break the page's own requests.
 */
@WebServlet(name = "Admin_Sett_CustFields4" , urlPatterns = {"/Admin_Sett_CustFields4", "/Admin_Sett_CustFields4.jsp"})
public class CustomFieldsServlet3 extends ApplicationServlet  {

    // Every rpMode, including the empty ones, falls through to the helper renderPage at the end of
    // the method with whatever was buffered in out. The delete branch also writes its XML reply
    // directly before that.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Two access checks run before any output is built. The second passes the code "183" and
        // true, and must stay ahead of every branch, because the branches alter the schema.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "183", true);
        
        // The script name prefixes every element id and JavaScript function or variable the page
        // emits. The getfields branch may replace it with a request value, so the listing's
        // onclick handlers call the same prefixed functions.
        String scriptname = ApplicationHelper.getScriptName(request) ;
        StringBuilder out = new StringBuilder();
        // rpMode selects between rendering the page (default) and processing requests (4 and 5).
        // The add and edit forms carry rpMode="4", while the listing, checkbox toggles and delete
        // call use rpMode=5.
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        String extra = " " + ApplicationHelper.localize(session, "Additional") + " " + ApplicationHelper.localize(session, "Fields");
        String po = ApplicationHelper.localize(session, session.getModuleName());
        // scrname is the localized module name followed by " Additional Fields". It is used only
        // as the target text in activity-log entries for add, edit and delete.
        String scrname = po + extra;
        // t holds the real custom columns and tf holds one metadata row per column, keyed by
        // FieldName. autonumberfield names the column the add and edit loops skip whenever a
        // submitted name normalizes to match it.
        String t = "invoicep_cust";
        String tf = "invoicep_cust_fields";
        String autonumberfield = "ID";

        switch (rpMode) {
            // Any rpMode other than 1–5 renders the management UI. Its buffered HTML and script
            // are handed to the helper renderPage below.
            default: {



                ApplicationHelper.appendOutput(out, "<div id=\"" + scriptname + "datasourceedit\" class=\"datasourcedivs\" >"
                        + "<h3>" + ApplicationHelper.localize(session, "Existing Fields") + "</h3>"
                        + " \t<div id=\"" + scriptname + "exisitngfields\" >"
                        + "</div>");

                // Add form. The hidden addfieldstotable=1 routes the POST to the add branch. Each
                // "Add field" click appends a row whose inputs use array names (field[],
                // field_type[], length[], ListValues[] and the six switches), so the server reads
                // the columns as parallel arrays indexed by row. The length input is capped at
                // maxlength 3, matching the server-side truncation. resetHandler names
                // createreset2, which empties the rows and reloads the listing.
                ApplicationHelper.appendOutput(out, "<form id=\"" + scriptname + "editid\"   rpMode=\"4\"  id=\"" + scriptname + "regeditform\" resetHandler=\"" + scriptname + "createreset2\"  action=\"Admin_Sett_CustFields4.jsp\" "
                        + "method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit\" value=\"Table\" />"
                        + "<input id=\"" + scriptname + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "<label class='right'>" + ApplicationHelper.localize(session, "Additional Fields") + "<a  onclick=\"$('#" + scriptname + "tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td> <td>'+" + scriptname + "type+'</td>"
                        + "<td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td>"
                        + "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>"
                        + " <td>" + ApplicationHelper.buildCheckboxSwitch("ShowSearch[]") + "</td>"
                        + "<td>" + ApplicationHelper.buildCheckboxSwitch("ShowView[]") + "</td>"
                        + "<td>" + ApplicationHelper.buildCheckboxSwitch("ShowWrite[]") + "</td>"
                        + "<td>" + ApplicationHelper.buildCheckboxSwitch("EditOnPrintPage[]") + "</td>"
                        + "<td>" + ApplicationHelper.buildCheckboxSwitch("PrintableOnPrintPage[]") + "</td>"
                        + "<td>" + ApplicationHelper.buildCheckboxSwitch("DisplayPosition[]") + "</td>"
                        + " <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td>"
                        + " </tr>')\">+ " + ApplicationHelper.localize(session, "Add field") + "</a></label>"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + ApplicationHelper.localize(session, "Field Name") + "</th>"
                        + "<th>" + ApplicationHelper.localize(session, "Data Type") + "</th>"
                        + "<th>" + ApplicationHelper.localize(session, "Length") + "</th>"
                        + "<th>" + ApplicationHelper.localize(session, "List Values") + "</th>"
                        + "<th title=\"" + ApplicationHelper.localize(session, "Show In Search Forms") + "\">" + ApplicationHelper.localize(session, "In Search") + "</th>"
                        + "<th title=\"" + ApplicationHelper.localize(session, "Show When View the table data") + "\">" + ApplicationHelper.localize(session, "In Views") + "</th>"
                        + "<th title=\"" + ApplicationHelper.localize(session, "Show In During " + session.getRecordName() + " Writing") + "\">" + ApplicationHelper.localize(session, "Show Write") + "</th>"
                        + "<th title=\"" + ApplicationHelper.localize(session, "Editable On " + session.getRecordName() + " Print Page") + "\">" + ApplicationHelper.localize(session, "Edit On Print Page") + "</th>"
                        + "<th title=\"" + ApplicationHelper.localize(session, "Printable On " + session.getRecordName() + " Print Page") + "\">" + ApplicationHelper.localize(session, "Printable") + "</th>"
                        + "<th title=\"" + ApplicationHelper.localize(session, "Display Position  On " + session.getRecordName() + " Print Page") + "\">" + ApplicationHelper.localize(session, "Display at Top") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptname + "tablefields2\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\""
                        + ApplicationHelper.localize(session, "Save Added Fields") + "\" /></p>"
                        + "</form>");
                // Edit form, hidden until editdatasourcefield shows it. The hidden
                // edittablefields=1 routes the POST to the edit branch. Its rows carry oldfield[]
                // beside field[], so the server can issue CHANGE old new for each row. It has no
                // visibility switches; those are changed through quick edit instead. resetHandler
                // names createreset3, which empties the rows, reloads the listing and swaps the
                // add form back into view.
                ApplicationHelper.appendOutput(out, "<form style=\" display: none;\" id=\"" + scriptname + "editfiled\"   rpMode=\"4\"  id=\"" + scriptname + "regeditform\" resetHandler=\"" + scriptname + "createreset3\"  action=\"Admin_Sett_CustFields4.jsp\" "
                        + "method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit3\" value=\"\" />"
                        + "<input id=\"" + scriptname + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + ApplicationHelper.localize(session, "Field Name") + "</th>"
                        + "<th>" + ApplicationHelper.localize(session, "Data Type") + "</th>"
                        + "<th>" + ApplicationHelper.localize(session, "Length") + "</th>"
                        + "<th>" + ApplicationHelper.localize(session, "List Values") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptname + "tablefields3\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<label > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\""
                        + ApplicationHelper.localize(session, "Save Edited Field(s)") + "\" /></label>"
                        + "</form>");
                ApplicationHelper.appendOutput(out, "</div>");
                ApplicationHelper.appendOutput(out, "<script> ");
                // Emits the existingfields array inside this script block. checkexistingfields,
                // defined below, searches that array when a name input changes.
                appendExistingFieldNames(out, scriptname, db);
                // The type variable holds the select markup that both row builders insert into the
                // data-type cell. Its option values (DATE, VARCHAR, LIST, DECIMAL, BOOL,
                // THREESTATES and others) are what the server's type mapping receives in
                // field_type[]. defaultdatatpe copies an option's default attribute (30 for
                // VARCHAR and LIST) into an empty length cell, leaves the length editable only for
                // DECIMAL, VARCHAR and LIST, and leaves list values editable only for LIST.
                // checkexistingfields clears a name that matches a main-table column and otherwise
                // runs it through ATOZatoz_0to9. editdatasourcefield maps STRING back to VARCHAR,
                // because the listing reports VARCHAR as STRING. The delete handler reads the
                // Status attribute of the XML reply and treats -1 as a login lock.
                ApplicationHelper.appendOutput(out, "\tvar " + scriptname + "type='<select class=\"valid\" required  onchange=\"" + scriptname + "defaultdatatpe(this)\"  name=\"field_type[]\">"
                        + " <option value=\"\">" + ApplicationHelper.localize(session, "Select") + "</option>"
                        + "<optgroup label=\"" + ApplicationHelper.localize(session, "DATE and TIME") + "\">"
                        + "<option value=\"DATE\">" + ApplicationHelper.localize(session, "Date") + "</option>"
                        + "<option value=\"TIME\">" + ApplicationHelper.localize(session, "Time") + "</option>"
                        + "<option value=\"DATETIME\">" + ApplicationHelper.localize(session, "DateTime") + "</option>"
                        + "</optgroup>"
                        + "<optgroup label=\"" + ApplicationHelper.localize(session, "TEXT/STRING") + "\">"
                        + "<option value=\"VARCHAR\" default=\"30\">" + ApplicationHelper.localize(session, "Text") + "</option>"
                        + "<option value=\"TEXT\">" + ApplicationHelper.localize(session, "Large Text") + "</option>"
                        + "<option value=\"LIST\" default=\"30\">" + ApplicationHelper.localize(session, "List") + "</option>"
                        + "</optgroup>"
                        + "<optgroup label=\"" + ApplicationHelper.localize(session, "NUMERIC") + "\">"
                        + "<option value=\"INT\">" + ApplicationHelper.localize(session, "Integer") + "</option>"
                        + "<option value=\"DECIMAL\">" + ApplicationHelper.localize(session, "Decimal") + "</option>"
                        + "</optgroup>"
                        + "<optgroup label=\"" + ApplicationHelper.localize(session, "BOOLEAN") + "\">"
                        + "<option value=\"BOOL\">" + ApplicationHelper.localize(session, "Boolean(YES/NO)") + "</option>"
                        + "<option value=\"THREESTATES\">" + ApplicationHelper.localize(session, "Three States") + "</option>"
                        + "</optgroup>"
                        + "</select>';\n"
                        + "function " + scriptname + "checkexistingfields(caller)\n"
                        + "{\n"
                        + "  if($.inArray($(caller).val().toUpperCase(), " + scriptname + "existingfields)!=-1)\n"
                        + "      {\n"
                        + " alert(\"Field \"+$(caller).val()+\" already exist in the main table\")\n"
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
                        + " var labea=$(obj.options[obj.selectedIndex]).attr('value');"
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
                        + "pU.geturl('Admin_Sett_CustFields4.jsp?getfields=1&rpMode=5&scriptname=" + scriptname + "'"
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
                        + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input required name=\\'field[]\\' class=\\'valid\\' errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td> <td>'+" + scriptname + "type+'</td>"
                        + "<td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td>"
                        + "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>"
                        + "  </tr>');\n"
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
                        + "$.post('Admin_Sett_CustFields4.jsp', obj,\n"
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
                        + "      " + scriptname + "loadtablestructure();\n"//load fields
                        + "</script>");
            }
            break;
            // Modes 1, 2 and 3 add nothing to out, so the closing renderPage call receives an
            // empty buffer for them.
            case 1: {

            }
            break;
            case 2: {

            }
            break;
            case 3: {

            }
            break;
            // Modes 4 and 5 share one body. The flag checks below are independent ifs, not
            // else-ifs, so a request carrying several flags runs each matching branch in this
            // order.
            case 4:
            case 5: {
                // Delete branch, reached by the script's deldatasourcefield POST. Unlike the other
                // branches, it builds its own reply element and writes it immediately, rather than
                // going through appendReply.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "deletefield"))) {
                    String ret = "";
                    try {
                        String fe = ApplicationHelper.getStringParam(request, "Field");
                        // A blank Field is rejected before any SQL runs. The ValidationException
                        // is caught by the generic handler below and becomes a Status="0" reply.
                        if (ApplicationHelper.isEmpty(fe)) {
                            throw new ValidationException(ApplicationHelper.localize(session, "No Field  Provided"));
                        }
                        // The column is dropped first, with its name escaped by quoteIdentifier.
                        // If the DROP throws, the metadata row below is left untouched.
                        String querystatement = "ALTER TABLE `" + t + "` DROP " + quoteIdentifier(fe);
                        db.executeUpdate(querystatement);
                        // The metadata row is matched on FieldName with a bound parameter, so it
                        // needs the exact name that was dropped.
                        querystatement = "DELETE FROM `" + tf + "` WHERE `FieldName` = ? ";
                        try (PreparedStatement ps = db.getConnection().prepareStatement(querystatement)) {
                            ps.setString(1, fe);
                            ps.executeUpdate();
                        }

                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Removed") + " "
                                + ApplicationHelper.translate(session, "Field") + " "
                                + fe
                                + " " + ApplicationHelper.translate(session, "from") + ":" + scrname);
                        session.setMessage("Specified Field  Deleted");
                        // Status="1" is what the client script checks before alerting and
                        // reloading the listing. Any other value makes it show the Error
                        // attribute.
                        ret = "<reply ";
                        ret += "Status=\"1\" ";
                        ret += "Msg=\"" + ApplicationHelper.localize(session, "Specified Field  Deleted") + "\" ";
                        ret += " />";
                    } catch (SQLException ex) {
                        ApplicationHelper.logSqlError(db.getConnection(), ex, session, getServletInfo());
                        ret = "<reply ";
                        ret += "Status=\"0\" ";
                        ret += "Error=\"" + ApplicationHelper.escapeHtml(ex.getMessage()) + "\" ";
                        ret += "Msg=\"" + ApplicationHelper.escapeHtml(ex.getMessage()) + "\" ";
                        ret += " />";
                    } catch (Exception e) {
                        ret = "<reply ";
                        ret += "Status=\"0\" ";
                        ret += "Error=\"" + e.getMessage() + "\" ";
                        ret += "Msg=\"" + e.getMessage() + "\" ";
                        ret += " />";
                    }
                    ApplicationHelper.appendOutput(out, ret);
                    ApplicationHelper.writeResponse(response, out);
                }
                // Add branch, reached from the add form. All submitted rows go into one ALTER
                // TABLE statement and one multi-row INSERT, and the ALTER runs first.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "addfieldstotable"))) {
                    try {
                        // The ten arrays are read in parallel: index i of each is assumed to
                        // belong to the same form row, and the loop indexes them all by i.
                        String[] fields = ApplicationHelper.getParamValues(request, "field[]");
                        String[] type = ApplicationHelper.getParamValues(request, "field_type[]");
                        String[] len = ApplicationHelper.getParamValues(request, "length[]");
                        String[] ShowSearch = ApplicationHelper.getParamValues(request, "ShowSearch[]");
                        String[] ShowView = ApplicationHelper.getParamValues(request, "ShowView[]");
                        String[] ListValues = ApplicationHelper.getParamValues(request, "ListValues[]");
                        String[] ShowWrite = ApplicationHelper.getParamValues(request, "ShowWrite[]");
                        String[] EditOnPrintPage = ApplicationHelper.getParamValues(request, "EditOnPrintPage[]");
                        String[] PrintableOnPrintPage = ApplicationHelper.getParamValues(request, "PrintableOnPrintPage[]");
                        String[] DisplayPosition = ApplicationHelper.getParamValues(request, "DisplayPosition[]");
                        // The row count comes from the field-name array alone. With a count of
                        // zero or less, nothing is built and the ValidationException ends up as
                        // the session error.
                        int cc = ApplicationHelper.countItems(fields);
                        if (cc <= 0) {
                            throw new ValidationException(ApplicationHelper.localize(session, "No additional fields provided"));
                        }
                        // template collects one "ADD name definition ," clause per accepted row,
                        // and template2 collects one VALUES tuple per row. Each tuple has ten
                        // placeholders, with Length written in as a literal.
                        StringBuilder template = new StringBuilder("  ALTER TABLE `" + t + "` ");
                        StringBuilder template2 = new StringBuilder("INSERT INTO `" + tf + "` "
                                + "(`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ListValues`,`ShowWrite` ,`EditOnPrintPage`,`PrintableOnPrintPage`,`DisplayPosition`) VALUES ");
                        List<String> values = new ArrayList<>();
                        // The loop both builds SQL text and fills values. Validation failures
                        // throw mid-loop, so nothing is executed unless every row passes.
                        for (int i = 0; i < cc; i++) {
                            String f = ApplicationHelper.trimValue(fields[i]);
                            String field = ApplicationHelper.normalizeKey(f);
                            // A row whose normalized name matches "ID" is skipped, so it adds
                            // neither a column nor a metadata row.
                            if (ApplicationHelper.matches(field, autonumberfield)) {
                                continue;
                            }
                            String fieldlabel = ApplicationHelper.replaceAll("_", " ", f);
                            String fieldtype = ApplicationHelper.trimValue(type[i]);
                            String fieldlength = ApplicationHelper.trimValue(len[i]);
                            // Lengths are cut to their first three characters before validation,
                            // so "1234" becomes "123" and "12a4" becomes "12a", which then fails
                            // the digit check.
                            if (fieldlength != null && fieldlength.length() > 3) {
                                fieldlength = fieldlength.substring(0, 3);
                            }
                            // Only digits or empty pass. This keeps fieldlength safe to paste into
                            // the column definition and into the INSERT tuple as raw SQL.
                            if (!isNumberOrEmpty(fieldlength)) {
                                throw new ValidationException(ApplicationHelper.localize(session, "Wrong data entry"));
                            }
                            // The types that need a fixed definition are matched first. DECIMAL
                            // becomes (16,2) with default 0, BOOL becomes TINYINT(1) with default
                            // 0, and THREESTATES becomes TINYINT(1) with default -1. LIST is
                            // stored as VARCHAR of the given length with an empty-string default.
                            String input = "";
                            if (ApplicationHelper.matches(fieldtype, "DECIMAL")) {
                                input += " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.matches(fieldtype, "BOOL")) {
                                input += " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.matches(fieldtype, "THREESTATES")) {
                                input += " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } else if (ApplicationHelper.matches(fieldtype, "LIST")) {
                                input += " VARCHAR( " + fieldlength + ") NOT NULL DEFAULT ''";
                            } else {
                                // Any other type is written into the SQL as given, so it must be
                                // letters only. "INT" with length "11" gives "INT(11) NULL", and
                                // "DATE" with no length gives "DATE NULL".
                                if (fieldtype == null || !fieldtype.matches("[A-Za-z]+")) {
                                    throw new ValidationException(ApplicationHelper.localize(session, "Wrong data entry"));
                                }
                                if (ApplicationHelper.hasLength(fieldlength)) {
                                    input += fieldtype + "(" + fieldlength + ") NULL";
                                } else {
                                    input += fieldtype + " NULL";
                                }
                            }
                            // The column name is escaped with quoteIdentifier. The metadata row,
                            // by contrast, stores the same trimmed name f unquoted, so FieldName
                            // matches the real column name.
                            template.append("ADD ").append(quoteIdentifier(f)).append(" ").append(input).append(" ,");

                            String searshow = ApplicationHelper.trimValue(ShowSearch[i]);
                            String viewshow = ApplicationHelper.trimValue(ShowView[i]);
                            String listvalues = ApplicationHelper.trimValue(ListValues[i]);
                            String showwrite = ApplicationHelper.trimValue(ShowWrite[i]);
                            String editonprintpage = ApplicationHelper.trimValue(EditOnPrintPage[i]);
                            String printableonprintpage = ApplicationHelper.trimValue(PrintableOnPrintPage[i]);
                            String displayposition = ApplicationHelper.trimValue(DisplayPosition[i]);
                            // Blank switch values default to "0" so the flag columns receive 0
                            // rather than an empty string. The list values are not defaulted and
                            // are stored as trimmed.
                            if (ApplicationHelper.isEmpty(searshow)) {
                                searshow = "0";
                            }
                            if (ApplicationHelper.isEmpty(viewshow)) {
                                viewshow = "0";
                            }
                            if (ApplicationHelper.isEmpty(showwrite)) {
                                showwrite = "0";
                            }
                            if (ApplicationHelper.isEmpty(editonprintpage)) {
                                editonprintpage = "0";
                            }
                            if (ApplicationHelper.isEmpty(printableonprintpage)) {
                                printableonprintpage = "0";
                            }
                            if (ApplicationHelper.isEmpty(displayposition)) {
                                displayposition = "0";
                            }

                            // The raw trimmed type is stored as DataType, for example "LIST" or
                            // "BOOL", not the SQL definition built above. The listing later maps
                            // some of these names for display.
                            fieldtype = ApplicationHelper.trimValue(type[i]);
                            // An empty length becomes the SQL literal NULL in the tuple. So a DATE
                            // row yields "(?, ?, ?, NULL, ?, ...)", while a VARCHAR row with 30
                            // yields "(?, ?, ?, 30, ...)".
                            if (ApplicationHelper.isEmpty(fieldlength)) {
                                fieldlength = "NULL";
                            }
                            template2.append("(?, ?, ?, ").append(fieldlength).append(", ?, ?, ?, ?, ?, ?, ?) ,");
                            // The ten values must be added in the INSERT's column order, skipping
                            // Length, which is already in the text. Reordering these lines would
                            // shift every later parameter.
                            values.add(fieldlabel);
                            values.add(f);
                            values.add(fieldtype);
                            values.add(searshow);
                            values.add(viewshow);
                            values.add(listvalues);
                            values.add(showwrite);
                            values.add(editonprintpage);
                            values.add(printableonprintpage);
                            values.add(displayposition);
                        }
                        // Each clause and tuple ends with " ,", so removeTrailing is applied with
                        // ',' on both statements before they run.
                        String temp = ApplicationHelper.removeTrailing(template.toString(), ',');
                        String temp2 = ApplicationHelper.removeTrailing(template2.toString(), ',');
                        // The ALTER runs before the INSERT. If the ALTER throws an SQLException,
                        // no metadata rows are written.
                        db.executeUpdate(temp);
                        int inserted;
                        // Placeholders are bound in the order values was filled, starting at 1.
                        // Two accepted rows bind parameters 1–20.
                        try (PreparedStatement ps = db.getConnection().prepareStatement(temp2)) {
                            for (int p = 0; p < values.size(); p++) {
                                ps.setString(p + 1, values.get(p));
                            }
                            inserted = ps.executeUpdate();
                        }
                        // A zero update count is turned into a ValidationException, which the
                        // generic catch stores as the session error.
                        if (inserted == 0) {
                            throw new ValidationException(ApplicationHelper.localize(session, "Could not alter table"));
                        }
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Added")
                                + " " + ApplicationHelper.translate(session, "Field") + " "
                                + ApplicationHelper.translate(session, "to") + ":" + scrname);
                        session.setMessage(ApplicationHelper.localize(session, "Specified Fields added"));
                    } catch (SQLException ex) {
                        ApplicationHelper.logSqlError(db.getConnection(), ex, session, getServletInfo());
                    } catch (Exception e) {
                        session.setError(e.getMessage());
                    }
                    ApplicationHelper.appendReply(out, session, null);
                }
                // Edit branch, reached from the edit form. One ALTER TABLE renames and redefines
                // every submitted column, and then each metadata row is updated by its old name.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "edittablefields"))) {
                    try {
                        String ret = "";
                        String[] oldfieldarray = ApplicationHelper.getParamValues(request, "oldfield[]");
                        String[] fields = ApplicationHelper.getParamValues(request, "field[]");
                        String[] type = ApplicationHelper.getParamValues(request, "field_type[]");
                        String[] len = ApplicationHelper.getParamValues(request, "length[]");
                        String[] ListValues = ApplicationHelper.getParamValues(request, "ListValues[]");
                        int cc = ApplicationHelper.countItems(fields);
                        if (cc <= 0) {
                            throw new ValidationException(ApplicationHelper.localize(session, "Fields not provided"));
                        }
                        // Its clauses take the form "CHANGE old new definition ,". When the name
                        // is unchanged, old and new are the same quoted identifier and only the
                        // definition changes.
                        StringBuilder template = new StringBuilder("                ALTER TABLE `" + t + "` ");
                        for (int i = 0; i < cc; i++) {
                            String f = ApplicationHelper.trimValue(fields[i]);
                            String field = ApplicationHelper.normalizeKey(f);
                            if (ApplicationHelper.matches(field, autonumberfield)) {
                                continue;
                            }
                            // oldfieldname comes from the hidden oldfield[] input, which
                            // editdatasourcefield fills with the name the listing showed.
                            String oldfieldname = ApplicationHelper.trimValue(oldfieldarray[i]);
                            String fieldtype = ApplicationHelper.trimValue(type[i]);
                            String fieldlength = ApplicationHelper.trimValue(len[i]);
                            if (fieldlength != null && fieldlength.length() > 3) {
                                fieldlength = fieldlength.substring(0, 3);
                            }
                            if (!isNumberOrEmpty(fieldlength)) {
                                throw new ValidationException(ApplicationHelper.localize(session, "Wrong data entry"));
                            }
                            String input = "";
                            if (ApplicationHelper.matches(fieldtype, "DECIMAL")) {
                                input += " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.matches(fieldtype, "BOOL")) {
                                input += " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.matches(fieldtype, "THREESTATES")) {
                                input += " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } else if (ApplicationHelper.matches(fieldtype, "LIST")) {
                                input += " VARCHAR( " + fieldlength + ") NOT NULL DEFAULT ''";
                            } else {
                                if (fieldtype == null || !fieldtype.matches("[A-Za-z]+")) {
                                    throw new ValidationException(ApplicationHelper.localize(session, "Wrong data entry"));
                                }
                                if (ApplicationHelper.hasLength(fieldlength)) {
                                    input += fieldtype + "(" + fieldlength + ") NULL";
                                } else {
                                    input += fieldtype + " NULL";
                                }
                            }

                            //append om existing fields
                            template.append("CHANGE ").append(quoteIdentifier(oldfieldname)).append(" ")
                                    .append(quoteIdentifier(ApplicationHelper.trimValue(f))).append(" ").append(input).append(" ,");
                        }
                        // The combined statement runs once, before any metadata update, so an SQL
                        // failure here leaves every metadata row unchanged.
                        String temp = ApplicationHelper.removeTrailing(template.toString(), ',');
                        db.executeUpdate(temp);
                        // The second pass repeats the ID skip and the length truncation and check,
                        // so it visits the same rows as the first pass and builds the same length
                        // text.
                        for (int i = 0; i < cc; i++) {
                            String f = ApplicationHelper.trimValue(fields[i]);
                            String field = ApplicationHelper.normalizeKey(f);
                            if (ApplicationHelper.matches(field, autonumberfield)) {
                                continue;
                            }
                            String oldfieldname = ApplicationHelper.trimValue(oldfieldarray[i]);
                            String fieldlabel = ApplicationHelper.replaceAll("_", " ", f);

                            String fieldtype = ApplicationHelper.trimValue(type[i]);
                            String fieldlength = ApplicationHelper.trimValue(len[i]);
                            if (fieldlength != null && fieldlength.length() > 3) {
                                fieldlength = fieldlength.substring(0, 3);
                            }
                            String listvalues = ApplicationHelper.trimValue(ListValues[i]);
                            if (!isNumberOrEmpty(fieldlength)) {
                                throw new ValidationException(ApplicationHelper.localize(session, "Wrong data entry"));
                            }
                            // As in the add branch, an empty length is written as the literal NULL
                            // in the SET clause.
                            if (ApplicationHelper.isEmpty(fieldlength)) {
                                fieldlength = "NULL";
                            }
                            // Rows are matched by the old name and set to the new name, which
                            // keeps the metadata's FieldName equal to the column renamed just
                            // above. The other metadata columns are left as they were.
                            String query = "UPDATE `" + tf + "` SET "
                                    + "`FieldLabel` = ?,"
                                    + "`FieldName` = ?,"
                                    + "`DataType` = ?,"
                                    + "`Length` = " + fieldlength + ","
                                    + "`ListValues` = ?"
                                    + " where `FieldName` = ?  ";
                            try (PreparedStatement ps = db.getConnection().prepareStatement(query)) {
                                ps.setString(1, fieldlabel);
                                ps.setString(2, f);
                                ps.setString(3, fieldtype);
                                ps.setString(4, listvalues);
                                ps.setString(5, oldfieldname);
                                ps.executeUpdate();
                            }
                        }
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Updated")
                                + " " + ApplicationHelper.translate(session, "Field") + " "
                                + ApplicationHelper.translate(session, "in") + ":" + scrname);
                        session.setMessage(ApplicationHelper.localize(session, "Specified Fields updated"));
                    } catch (SQLException ex) {
                        ApplicationHelper.logSqlError(db.getConnection(), ex, session, getServletInfo());
                    } catch (Exception e) {
                        session.setError(e.getMessage());
                    }
                    ApplicationHelper.appendReply(out, session, null);
                }



                //process quick edit
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "efp")) || ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "editfieldorder"))) {
                    try {
                        String fieldname = ApplicationHelper.getTrimmedParam(request, "fieldname");
                        String fieldupdate = ApplicationHelper.getTrimmedParam(request, "fu");
                        String fieldvalue = ApplicationHelper.getTrimmedParam(request, "val");
                        // val is preferred, and order is used only when val is blank. If both are
                        // blank, nothing is updated.
                        if (ApplicationHelper.isEmpty(fieldvalue)) {
                            fieldvalue = ApplicationHelper.getTrimmedParam(request, "order");
                        }
                        if (ApplicationHelper.isEmpty(fieldvalue)) {
                            throw new ValidationException("Wrong data entry");
                        }
                        // An update column equal to the field name, ignoring case, is rejected
                        // before any SQL is built.
                        if (fieldname.equalsIgnoreCase(fieldupdate)) {
                            throw new ValidationException(ApplicationHelper.localize(session, "Wrong data entry"));
                        }
                        // The target column comes from the request, so it is inserted only through
                        // quoteIdentifier. The new value and the row key are bound as parameters.
                        String query = "UPDATE `" + tf + "` SET "
                                + quoteIdentifier(fieldupdate) + " = ?"
                                + " where `FieldName` = ?  ";
                        try (PreparedStatement ps = db.getConnection().prepareStatement(query)) {
                            ps.setString(1, fieldvalue);
                            ps.setString(2, fieldname);
                            ps.executeUpdate();
                        }
                    } catch (SQLException ex) {
                        ApplicationHelper.logSqlError(db.getConnection(), ex, session, getServletInfo());
                    } catch (Exception e) {
                        session.setError(e.getMessage());
                    }
                    ApplicationHelper.appendReply(out, session, null);
                }
                //return existing data fields
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "getfields"))) {
                    // A supplied scriptname is adopted only when it consists of letters, digits,
                    // underscore or dollar sign. The value is written unescaped into the onclick
                    // handlers, where it forms the prefix of JavaScript function names.
                    if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "scriptname")) && ApplicationHelper.getStringParam(request, "scriptname").matches("[A-Za-z0-9_$]+")) {
                        scriptname = ApplicationHelper.getStringParam(request, "scriptname");
                    }
                    String sql = "";
                    try {
                        QueryResult rs = db.query("SELECT * FROM `" + tf + "` order by `DisplayOrder` asc");
                        sql += "<div class=\"scrolldiv table-responsive\">"
                                + "<table class=\"table table-condensed table-striped table-hover\" >"
                                + "<thead>"
                                + "<tr>"
                                + "<th></th>"
                                + "             <th>" + ApplicationHelper.localize(session, "Field") + " " + ApplicationHelper.localize(session, "Name") + "</th>"
                                + "    <th>" + ApplicationHelper.localize(session, "Data Type") + "</th>"
                                + "    <th>" + ApplicationHelper.localize(session, "Length") + "</th>"
                                + "<th>" + ApplicationHelper.localize(session, "List Values") + "</th>"
                                + "       <th title=\"" + ApplicationHelper.localize(session, "Show In Search Forms") + "\">" + ApplicationHelper.localize(session, "In Search") + "</th>"
                                + "<th title=\"" + ApplicationHelper.localize(session, "Show When Viewing the table data") + "\">" + ApplicationHelper.localize(session, "In Views") + "</th>"
                                + "            \n"
                                + "<th title=\"" + ApplicationHelper.localize(session, "Show During " + session.getRecordName() + " Writing") + "\">" + ApplicationHelper.localize(session, "Show Write") + "</th>"
                                + "<th title=\"" + ApplicationHelper.localize(session, "Editable On " + session.getRecordName() + " Print Page") + "\">" + ApplicationHelper.localize(session, "Edit On Print Page") + "</th>"
                                + "<th title=\"" + ApplicationHelper.localize(session, "Printable On " + session.getRecordName() + " Print Page") + "\">" + ApplicationHelper.localize(session, "Printable") + "</th>"
                                + "<th title=\"" + ApplicationHelper.localize(session, "Display Position  On " + session.getRecordName() + " Print Page") + "\">" + ApplicationHelper.localize(session, "Display at Top") + "</th>"
                                + "<th>" + ApplicationHelper.localize(session, "Display Order") + "</th>"
                                + "</tr>"
                                + "             </thead>"
                                + "<tbody>";
                        // For each row, a display type and length are derived from the stored
                        // values before the markup is built.
                        while (rs.next()) {
                            String len = "";
                            String type = rs.getString("DataType");
                            // A length is shown only when the stored Length is above zero. A NULL
                            // Length leaves the cell empty.
                            if (rs.getInt("Length") > 0) {
                                len = rs.getString("Length");
                            }
                            // BOOL entries are shown as bool with no length. VARCHAR is shown as
                            // STRING, which editdatasourcefield maps back, and real is shown as
                            // DECIMAL.
                            if (ApplicationHelper.matches(ApplicationHelper.normalizeKey(type), "BOOL")) {
                                type = "bool";
                                len = "";
                            }
                            if (ApplicationHelper.matches(type, "VARCHAR")) {
                                type = "STRING";
                            }
                            if (ApplicationHelper.matches(type, "real")) {
                                type = "DECIMAL";
                            }
                            // The field name is encoded three ways. fnJs is JavaScript-escaped and
                            // then HTML-escaped, because it sits in a quoted JS string inside an
                            // HTML attribute. fnHtml goes into element text and the title
                            // attribute, and fnUrl goes into the quick-edit query strings.
                            String fnJs = ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("FieldName")));
                            String fnHtml = ApplicationHelper.escapeHtml(rs.getString("FieldName"));
                            String fnUrl = ApplicationHelper.encodeForUrl(rs.getString("FieldName"));
                            // The pencil link removes its own listing row and loads the field into
                            // the edit form, passing the name, type, length and list values. The
                            // cross link starts the confirm-and-delete call. Each checkbox posts
                            // its new state to the quick-edit branch, and is pre-checked when the
                            // stored flag equals 1.
                            sql += "<tr>"
                                    + "<td><a onclick=\"$(this).parent().parent().remove(); " + scriptname + "editdatasourcefield('" + fnJs
                                    + "','" + (ApplicationHelper.normalizeKey(type)) + "','" + len + "','" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("ListValues"))) + "');\" "
                                    + "title=\"" + ApplicationHelper.localize(session, "Edit Field") + ": " + fnHtml + "\""
                                    + ">"
                                    + "<i class=\"taskicon fa fa-pencil\"/>"
                                    + "</a>"
                                    + "<a onclick=\"" + scriptname + "deldatasourcefield('" + fnJs + "','" + (ApplicationHelper.normalizeKey(type)) + "','" + len + "');\" "
                                    + "title=\"" + ApplicationHelper.localize(session, "Delete Field") + ": " + fnHtml + "\""
                                    + ">"
                                    + "<i class=\"taskicon red fa fa-times \"  />"
                                    + "</a>"
                                    + "</td>"
                                    + "<td>" + fnHtml + "</td>"
                                    + "<td>" + (ApplicationHelper.normalizeKey(type)) + "</td>"
                                    + "<td>" + len + "</td>"
                                    + "<td>" + ApplicationHelper.escapeHtml(rs.getString("ListValues")) + "</td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + fnUrl + "&val='+(this.checked?1:0))\" " + ((rs.getInt("ShowSearch") == 1) ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + fnUrl + "&val='+(this.checked?1:0))\" " + ((rs.getInt("ShowView") == 1) ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=ShowWrite&rpMode=5&fieldname=" + fnUrl + "&val='+(this.checked?1:0))\" " + ((rs.getInt("ShowWrite") == 1) ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=EditOnPrintPage&rpMode=5&fieldname=" + fnUrl + "&val='+(this.checked?1:0))\" " + ((rs.getInt("EditOnPrintPage") == 1) ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=PrintableOnPrintPage&rpMode=5&fieldname=" + fnUrl + "&val='+(this.checked?1:0))\" " + ((rs.getInt("PrintableOnPrintPage") == 1) ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=DisplayPosition&rpMode=5&fieldname=" + fnUrl + "&val='+(this.checked?1:0))\" " + ((rs.getInt("DisplayPosition") == 1) ? " checked " : "") + " /></td>"
                                    + "<td><input type=\"text\"  value=\"" + rs.getString("DisplayOrder") + "\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + fnUrl + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"
                                    + "</tr>";
                        }
                        sql += "</tbody>"
                                + "</table>"
                                + "</div>";
                        ApplicationHelper.appendOutput(out, sql);
                    } catch (Exception ex2) {
                        session.setError(ex2.getMessage());
                    }
                }


                break;
            }
        }
        // Every mode ends here. The title combines the localized words with the raw module name,
        // and it is passed together with the buffered output and rpMode.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localize(session, "Manage") + " " + session.getModuleName() + " " + ApplicationHelper.localize(session, "Additional Information Fields"), out, rpMode);
    }

    // Writes JavaScript that fills the existingfields array with the main table invoicep's column
    // names in upper case, after first pushing '__ID'. For columns ID and Total, it emits pushes
    // of 'ID' and 'TOTAL'. The query reads at most one row, and only its metadata is used to get
    // the names. @SneakyThrows lets an SQLException from the query escape without a throws clause,
    // so it propagates out of renderPage.
    @SneakyThrows
    public void appendExistingFieldNames(StringBuilder out, String scriptname, DbConnection conn) {
        String t = "`invoicep`";
        String existingfields = "    var " + scriptname + "existingfields=[];\n"
                + "  " + scriptname + "existingfields.push('__ID');//ID\n"
                + "   \n";
        ApplicationHelper.appendOutput(out, existingfields);
        QueryResult rs2 = conn.query("SELECT * FROM " + t + " limit 0,1");
        ResultSetMetaData data = rs2.getMetaData();
        int cols = data.getColumnCount();
        for (int i = 1; i <= cols; i++) {
            String field = data.getColumnName(i);
            ApplicationHelper.appendOutput(out, scriptname + "existingfields.push('" + field.toUpperCase() + "');\n");
        }
    }

    // This string is also passed to logSqlError as the source label for every SQL failure logged
    // here.
    @Override
    public String getServletInfo() {
        return "Admin_Sett_CustFields4";
    }

    // Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`. A null
    // name becomes `null` through String.valueOf.
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    // Accepts null, empty or ASCII-digit-only strings, so "30" and "" pass while "3.5", "-1" and
    // "12a" fail.
    private static boolean isNumberOrEmpty(String value) {
        return value == null || value.isEmpty() || value.matches("\\d+");
    }
}
