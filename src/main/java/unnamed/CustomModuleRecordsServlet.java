/*
 * Serves a generic record manager for user-defined tables: a row in `shareddatabase` names the
 * data table, and rows in `shareddatabase_fields` describe its columns. Each request first loads
 * that table definition, limited by location and an optional user list. It then works out per-user
 * add, edit, delete and view flags and wraps the field metadata in a FieldList. The rpMode
 * parameter then picks one path: the default mode builds either a single record's edit form or the
 * main page with its search, add and delete forms; modes 4 and 5 apply delete, insert or update
 * submissions; modes 1 to 3 show one record's details or the filtered data grid. Every path
 * appends to one StringBuilder that appendPageEnd emits at the end. Form fields are named by each
 * column's 1-based position in the FieldList, so the forms and their handlers must walk the same
 * field order.
 */
package unnamed;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.math.BigDecimal;
import lombok.SneakyThrows;

/**
 * Multipart limits in bytes: uploads larger than 2 MiB (2097152) are written to disk rather than
 * held in memory, a single file may be at most 10 MiB (10485760), and a whole request at most 50
 * MiB (52428800). Multipart parsing is needed because the add and edit forms post as
 * multipart/form-data so that type-14 fields can carry file uploads.
 */
@MultipartConfig(fileSizeThreshold = 2097152, maxFileSize = 10485760L, maxRequestSize = 52428800L)
@WebServlet(name = "CustomModule_Records", urlPatterns = {"/CustomModule_Records", "/CustomModule_Records.jsp"})
public class CustomModuleRecordsServlet extends ApplicationServlet {

    // Single entry point for every mode. It resolves the custom table and its fields, then
    // dispatches on rpMode. A branch may leave html empty; for example, a missing record on the
    // edit path only sets an error message. Even then the method falls through to appendPageEnd,
    // so the page frame and any session messages are always produced.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Access and module-privilege checks run first, before any parameter is read or any table
        // query is built, with module codes "44,55" passed as they stand.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "44,55", true);


        String scriptName = ApplicationHelper.getScriptName(request);
        String tranStat = "";
        QueryResult rs;
        // Collects all markup produced by every branch; nothing is written to the response here,
        // because appendPageEnd receives this buffer at the very end.
        StringBuilder html = new StringBuilder();
        // Selects the branch: 1, 2 and 3 show data, 4 and 5 accept submissions, and any other
        // value, including 0, uses the default page-building branch.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        // The client may override the script name, but only with letters, digits and underscores.
        // scriptName is pasted into element ids, CSS class names and JavaScript names such as
        // pU.ps.<scriptName>.Details, so "grid_2" is taken as given while "a-b" or "x'y" is
        // ignored and the default stays.
        if (ApplicationHelper.hasText(ApplicationHelper.getParam(request, "scriptname")) && ApplicationHelper.getParam(request, "scriptname").matches("[A-Za-z0-9_]+")) {
            scriptName = ApplicationHelper.getParam(request, "scriptname");
        }

        // These locals are shared across branches: where holds the last grid query, nickname the
        // table description used in the add log, and x is reused as the field count by each loop.
        String where = "";
        String nickname = "";
        int x = 0;
//<editor-fold defaultstate="collapsed" desc="Get Table Details">

        String tbid = ApplicationHelper.getStringParam(request, "TableID");
        // Without a TableID nothing can be resolved, so the request stops with a
        // ValidationException before any SQL is built.
        if (ApplicationHelper.isBlank(tbid)) {
            throw new ValidationException("Table ID not given");
        }
        // Looks up the table definition by ID, escaped through sqlEscape because the value comes
        // straight from the request.
        String tableidwhere = "SELECT * FROM `shareddatabase` where `ID`='" + sqlEscape(tbid) + "'";
        // Limits the definition to the caller's location or to LocationID 0, which every location
        // can see. The next query also requires `UserIDS` to be null or to hold the user ID as a
        // whole list entry. Wrapping the list in commas makes partial IDs fail: with UserIDS
        // "3,14", user 14 matches ",3,14," via ",14," but user 4 does not, since ",4," is absent.
        tableidwhere += " and (`LocationID`=" + session.getLocationId() + " OR `LocationID`=0)";

        //if specific users are allowed access to this db only
        rs = db.query(tableidwhere + " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%," + session.getUserId() + ",%' )");
        // No definition row means the table is unknown, belongs to another location, or excludes
        // this user; all three get the same message.
        if (!rs.next()) {
            throw new ValidationException("Custom module not found or you are not allowed to access it");
        }
        // UseTemplate is read now because rs is reassigned below. A value of 1 switches the detail
        // view to XML/XSL output, and 0 keeps the plain HTML table.
        int UseTemplate = rs.getInt("UseTemplate");
        // tbid is replaced with the stored ID, so the hidden fields, links and later queries all
        // carry the value from the database rather than the raw parameter.
        tbid = rs.getString("ID");
        String tbname = rs.getString("TableName");

        String TableDesc = rs.getString("Description");
        // A definition with a blank TableName has nothing to query, so it is reported exactly like
        // a missing definition.
        if (ApplicationHelper.isBlank(tbname)) {
            throw new ValidationException("Custom module not found or you are not allowed to access it");
        }
        // All four action flags start at 1, so tables without a user list allow every action,
        // still subject to the session permission checks further down. For tables with a user
        // list, the caller's row in `shareddatabase_users` narrows each flag. If the caller has no
        // row, the flags stay at 1. Any exception during this lookup is caught and ignored, which
        // also leaves the flags as they were.
        int canAdd = 1, canView = 1, canEdit = 1, canDelete = 1;
        try {
            // Only a non-blank UserIDS column triggers the per-user permission lookup; this reads
            // the definition row before rs is overwritten.
            if (ApplicationHelper.hasText(rs.getString("UserIDS"))) {//check acess permissions
                rs = db.query("select *  from `shareddatabase_users` where " + " `TableID`='" + sqlEscape(tbid) + "' and `UID`=" + session.getUserId());
                if (rs.next()) {
                    // Each flag becomes 1 only when its column is exactly 1; 0, 2 or any other
                    // stored number turns the action off.
                    canAdd = (rs.getInt("A") == 1) ? 1 : 0;
                    canEdit = (rs.getInt("E") == 1) ? 1 : 0;
                    canDelete = (rs.getInt("D") == 1) ? 1 : 0;
                    canView = (rs.getInt("V") == 1) ? 1 : 0;
                }
            }
        } catch (Exception ex) {
        }

        // Loads the field definitions ordered by group, then display order, then data type. This
        // order fixes the 1-based index i that every loop uses to name inputs, so a form and its
        // handler agree only while both use this same FieldList. Keeping fields of one group
        // adjacent is also what makes the group headings appear once per group.
        QueryResult fieldsRs = db.query("select *  from `shareddatabase_fields` where " + " `TableID`='" + sqlEscape(tbid) + "' order by `FieldGroup` asc,`DisplayOrder` asc ,`DataType` asc");
        // cfields is the shared metadata source for every branch: label, hint, data type, group,
        // list values and the editable, required, searchable and shown-in-view flags, all looked
        // up by position.
        FieldList cfields = new FieldList(fieldsRs, session);
//</editor-fold>

        switch (rpMode) {
            // Default mode, covering rpMode 0 and any unlisted value. It renders either just the
            // edit form for one record or the full management page.
            default: {

                // The edit form is fetched into the page by the loadeditor script using
                // geteditform=1. It emits only the form and breaks out, so the main page below is
                // not built for that request.
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "geteditform"))) {
//<editor-fold defaultstate="collapsed" desc="Show Edit Form">
                    //iterate the fields and display them
                    int rid = ApplicationHelper.getIdParam(request, "ID");
                    // The record ID comes from getIdParam and is concatenated as a number into the
                    // query.
                    rs = db.query("SELECT * FROM `" + tbname + "` where `ID`=" + rid);

                    // A missing record only sets an error message. fieldsRs is closed and the
                    // switch is left with html empty, so the caller sees just the message.
                    if (!rs.next()) {
                        session.setErrorMessage(ApplicationHelper.translateCaption(session, "Record") + "  " + ApplicationHelper.translateCaption(session, "not found"));
                        fieldsRs.close();
                        break;
                    }
                    // The edit form posts with rpMode 5 as multipart so that replacement files for
                    // type-14 fields can travel with it; the editrecord flag below selects the
                    // update handler.
                    ApplicationHelper.appendFormOpen(html, session, scriptName, "rpMode", "5", "enctype", "multipart/form-data");
                    ApplicationHelper.writeHiddenFields(html, scriptName, session);
                    ApplicationHelper.appendHtml(html, ""
                            + "                     <input type=\"hidden\" name=\"TableID\" value=\"" + tbid + "\" />"
                            + "                      <input type=\"hidden\" name=\"editrecord\" value=\"1\" />");
                    ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, "Record ID"));
                    // The record ID travels as the read-only edit_input_0. The update handler
                    // reads it back with getCondParam and rejects 0.
                    ApplicationHelper.appendHtml(html, "<input class=\"form-control editcontrol\" value=\"" + rid + "\"  name=\"edit_input_0\" type=\"text\" readonly=\"readonly\"/>");

                    // Closes the form group that appendFieldLabel opened for the record ID; the
                    // field cases below pair label and close in the same way.
                    ApplicationHelper.appendGroupClose(html, session);
                    // grp tracks the group of the previous field; an empty start means the first
                    // field with a non-empty group always gets a heading.
                    String grp = "";
                    x = cfields.size();
                    // Starts at index 2. Index 1 never appears in the add or edit forms or in the
                    // insert and update statements, which set or match `ID` themselves.
                    for (int i = 2; i <= x; i++) {
                        // Skipping non-editable fields here matches the update handler, which
                        // skips the same fields, so their stored values are never sent or
                        // overwritten.
                        if (!cfields.isEditable(i)) {//not editable
                            continue;
                        }
                        String title = cfields.label(i);
                        int dtype = cfields.dataType(i);
                        String hint = cfields.hint(i);
                        // A non-empty hint is shown after the label in parentheses; label "Weight"
                        // with hint "kg" becomes "Weight (kg)" before translation.
                        if (!hint.isEmpty()) {
                            title += " (" + hint + ")";
                        }
                        String vals = cfields.listValues(i);

                        // A heading is printed only when the group changes, compared without case.
                        // Text after the first colon is shown, so "2:Contact" displays "Contact"
                        // and "a:b:c" displays "b:c". An empty group resets grp but prints
                        // nothing.
                        if (!grp.equalsIgnoreCase(cfields.group(i))) {
                            grp = cfields.group(i);

                            if (!grp.isEmpty()) {
                                String gp = grp;
                                if (grp.contains(":")) {
                                    gp = grp.substring(grp.indexOf(":") + 1);
                                }
                                ApplicationHelper.appendHtml(html, "<h3 class='underline'><b>" + gp + "</b></h3>");
                            }
                        }

                        switch (dtype) {
                            // Type 0 shows the stored value as a number using the session currency
                            // format.
                            case 0: {
                                ApplicationHelper.appendNumberInput(html, session, "edit_input_" + i, rs.getDouble(cfields.fieldName(i)), session.getCurrencyFormat(), ApplicationHelper.translateCaption(session, title), cfields.isRequired(i), scriptName);
                                break;
                            }
                            // Type 2 is a plain textarea holding the stored text as read.
                            case 2: {
                                ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                                ApplicationHelper.appendHtml(html, "<textarea class=\"editcontrol form-control\" "
                                        + " name=\"edit_input_" + i + "\" " + ((cfields.isRequired(i)) ? "required" : "") + " >" + rs.getString(cfields.fieldName(i)) + "</textarea>");
                                ApplicationHelper.appendGroupClose(html, session);
                                break;
                            }
                            // Type 3 uses the htmleditable textarea class; the grid later prints
                            // this type unescaped.
                            case 3: {
                                ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                                ApplicationHelper.appendHtml(html, "<textarea class=\"form-control htmleditable\" "
                                        + " name=\"edit_input_" + i + "\" " + ((cfields.isRequired(i)) ? "required" : "") + ">" + rs.getString(cfields.fieldName(i)) + "</textarea>");
                                ApplicationHelper.appendGroupClose(html, session);
                                break;
                            }
                            // Type 4 is a drop-down built from the field's comma-separated list
                            // values. An option is marked selected when it equals the stored value
                            // ignoring case, so list "Red,Green" with stored "green" selects
                            // Green.
                            case 4: {
                                ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                                String[] xvals = vals.split(",");
                                ApplicationHelper.appendHtml(html, "<select  class=\"editcontrol form-control\" name=\"edit_input_" + i + "\" " + ((cfields.isRequired(i)) ? "required" : "") + " >");
                                String value = rs.getString(cfields.fieldName(i));
                                for (String au : xvals) {
                                    ApplicationHelper.appendHtml(html, "<option value='" + au + "' " + ((value.equalsIgnoreCase(au)) ? "selected" : "") + ">" + au + "</option>");
                                }
                                ApplicationHelper.appendHtml(html, "</select>");
                                ApplicationHelper.appendGroupClose(html, session);
                                break;
                            }
                            // Type 5 is rendered through appendTextField with the stored string.
                            case 5: {
                                ApplicationHelper.appendTextField(html, session, "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), cfields.isRequired(i));
                                break;
                            }
                            // Type 6 uses appendDateField, passing an empty string for its extra
                            // argument.
                            case 6: {

                                ApplicationHelper.appendDateField(html, session, "edit_input_" + i, rs.getString(cfields.fieldName(i)), "", ApplicationHelper.translateCaption(session, title), cfields.isRequired(i));
                                break;
                            }
                            // Type 7 uses appendTimeField with the stored string.
                            case 7: {

                                ApplicationHelper.appendTimeField(html, session, "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), cfields.isRequired(i));
                                break;

                            }
                            // Type 8 uses appendInputField; on save this type is converted to a
                            // whole number.
                            case 8: {

                                ApplicationHelper.appendInputField(html, session, "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), cfields.isRequired(i));
                                break;
                            }
                            // Type 9 uses appendDecimalField; on save it is stored through
                            // toDecimalText like type 0.
                            case 9: {
                                ApplicationHelper.appendDecimalField(html, session, "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), cfields.isRequired(i));
                                break;
                            }
                            // Types 10 and 11 use the month and week field helpers with the stored
                            // string.
                            case 10: {
                                ApplicationHelper.appendMonthField(html, session, "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), cfields.isRequired(i));
                                break;
                            }
                            case 11: {
                                ApplicationHelper.appendWeekField(html, session, "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), cfields.isRequired(i));
                                break;
                            }
                            // Type 12 is a pair of radios with values 1 and 0. A stored value
                            // outside 0 and 1 leaves neither checked.
                            case 12: {
                                int val = rs.getInt(cfields.fieldName(i));
                                ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                                ApplicationHelper.appendHtml(html, "<input id=\"" + scriptName + "edit_input_t" + i + "\" name=\"edit_input_" + i + "\" rbig=\"1\" type=\"radio\" value=\"1\" " + ((val == 1) ? "checked" : "") + "/>Yes &nbsp&nbsp&nbsp&nbsp"
                                        + "<input id=\"" + scriptName + "edit_input_f" + i + "\"  name=\"edit_input_" + i + "\" rbig=\"1\" type=\"radio\" value=\"0\" " + ((val == 0) ? "checked" : "") + " />No ");
                                ApplicationHelper.appendGroupClose(html, session);
                                break;
                            }
                            // Type 13 is a three-way radio set with values -1, 0 and 1. The detail
                            // view treats any value other than 0 or 1 as "Not Yet".
                            case 13: {
                                int vals2 = rs.getInt(cfields.fieldName(i));
                                ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                                ApplicationHelper.appendHtml(html, "<input id=\"" + scriptName + "edit_input_s1" + i + "\" name=\"edit_input_" + i + "\" rbig=\"1\" type=\"radio\" value=\"-1\" " + ((vals2 == -1) ? "checked" : "") + " />NOT-YET &nbsp&nbsp&nbsp&nbsp"
                                        + "<input id=\"" + scriptName + "edit_input_s2" + i + "\"  name=\"edit_input_" + i + "\" rbig=\"1\" type=\"radio\" value=\"0\" " + ((vals2 == 0) ? "checked" : "") + "/>IN-PROGRESS"
                                        + "<input id=\"" + scriptName + "edit_input_s3" + i + "\"  name=\"edit_input_" + i + "\" rbig=\"1\" type=\"radio\" value=\"1\" " + ((vals2 == 1) ? "checked" : "") + "/>COMPLETED");
                                ApplicationHelper.appendGroupClose(html, session);
                                break;
                            }
                            // Type 14 stores only a file name; it is prefixed with the image
                            // folder res/img/items/ for preview, or passed as null when blank so
                            // no preview is shown.
                            case 14: {
                                String logs = (ApplicationHelper.hasText(rs.getString(cfields.fieldName(i)))) ? ("res/img/items/" + rs.getString(cfields.fieldName(i))) : null;
                                ApplicationHelper.appendImageField(html, session, "edit_input_" + i, logs, ApplicationHelper.translateCaption(session, title), null);
                                break;
                            }
                            // Type 15 is a multi-choice field stored as comma-wrapped list
                            // indexes. A hidden input holds the string and each checkbox has the
                            // value "index,". Starting from ",", ticking item 0 gives ",0,",
                            // ticking item 2 gives ",0,2,", and unticking 0 replaces ",0," with
                            // "," to leave ",2,".
                            case 15: {
                                ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                                String[] xvals = vals.split(",");

                                String value = rs.getString(cfields.fieldName(i));
                                // The stored value is split on commas into index tokens before the
                                // empty-value substitution below, so an empty value yields no
                                // ticked boxes.
                                String[] vs = ApplicationHelper.normalizeSeparator(value, ',').split(",");
                                // An empty value is replaced by ",", so the first tick still
                                // produces a leading comma; the untick script relies on that comma
                                // to remove an entry.
                                if (value.isEmpty()) {
                                    value = ",";
                                }
                                ApplicationHelper.appendHtml(html, "<input type=\"hidden\" value=\"" + value + "\" name=\"edit_input_" + i + "\" id=\"edit_input_" + i + "_" + scriptName + "\" " + ((cfields.isRequired(i)) ? "required" : "") + "/>");
                                for (int xy = 0; xy < xvals.length; xy++) {
                                    // A box is ticked when its position index appears among the
                                    // stored tokens; the label shows the list value at that
                                    // position.
                                    ApplicationHelper.appendHtml(html, "<input cbig=\"1\" type=\"checkbox\" value='" + xy + ",'" + ((ApplicationHelper.containsValue(xy + "", (Object[]) vs)) ? "checked" : "")
                                            + " onchange=\"if(this.checked) $$('" + "edit_input_" + i + "_" + scriptName + "').value+=this.value; else $$('"
                                            + "edit_input_" + i + "_" + scriptName + "').value=$$$('" + "edit_input_" + i + "_" + scriptName + "').replace(','+this.value,','); \""
                                            + " />"
                                            + " <label class=\"control-label2\">" + xvals[xy] + "</label><br/>");
                                }

                                ApplicationHelper.appendGroupClose(html, session);
                                break;
                            }

                            // Types 17 to 26, except 20, all use appendEntityPicker and differ
                            // only in the picker name passed: customer, supplier, warehouse,
                            // staff, user, product, raw material, bank account or service. The
                            // detail and grid views look up display names for these in the
                            // matching tables.
                            case 17: {
                                ApplicationHelper.appendEntityPicker(html, session, "customerpicker", "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");

                                break;
                            }
                            case 18: {
                                ApplicationHelper.appendEntityPicker(html, session, "supplierpicker", "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");

                                break;
                            }
                            case 19: {

                                ApplicationHelper.appendEntityPicker(html, session, "warehousepicker", "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");
                                break;
                            }
                            case 20: {

                                // Type 20 is a select field with no option source argument; its
                                // stored ID is resolved against `off_locations` in the detail and
                                // grid views.
                                ApplicationHelper.appendSelectField(html, session, "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), cfields.isRequired(i), (String) null);
                                break;
                            }

                            case 21: {
                                ApplicationHelper.appendEntityPicker(html, session, "staffpicker", "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");

                                break;
                            }
                            case 22: {
                                ApplicationHelper.appendEntityPicker(html, session, "userpicker", "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");

                                break;
                            }
                            case 23: {
                                ApplicationHelper.appendEntityPicker(html, session, "productpicker", "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");

                                break;
                            }
                            case 24: {
                                ApplicationHelper.appendEntityPicker(html, session, "rawmaterialpicker", "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");

                                break;
                            }
                            case 25: {
                                ApplicationHelper.appendEntityPicker(html, session, "bankaccountpicker", "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");

                                break;
                            }
                            case 26: {
                                ApplicationHelper.appendEntityPicker(html, session, "servicepicker", "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");

                                break;
                            }
                            // Any other type falls back to a 150-character text input, using the
                            // required variant when the field is marked required.
                            default: {

                                if (cfields.isRequired(i)) {
                                    ApplicationHelper.appendTextInputMaxLength(html, session,
                                            "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), 150);
                                } else {
                                    ApplicationHelper.appendInputMaxLength(html, session,
                                            "edit_input_" + i, rs.getString(cfields.fieldName(i)), ApplicationHelper.translateCaption(session, title), 150);
                                }
                                break;
                            }

                        }
                    }

                    // Submit button and form close for the edit form.
                    ApplicationHelper.appendHtml(html, "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Save\" />         </form><div>");
//</editor-fold>

                    fieldsRs.close();
                    // Ends the edit-form request without building the main page.
                    break;

                }

                // Toolbar links, each shown only when both the session permission and the module
                // flag allow it. View Records needs permission 44 and canView, Add Records needs
                // 55 and canAdd, and Import Records needs 144 and canAdd. The first two only
                // toggle which datasourcedivs panel is visible; Import navigates to the import
                // page for this TableID.
                ApplicationHelper.appendHtml(html, "<p class=\"hideonprint\">"
                        + ((session.hasPermission(44) && canView != 0) ? ""
                        + "                           <a class=\"p5 nline\"  onclick=\"$('." + scriptName + "datasourcedivs').hide(); $('#" + scriptName + "datasourceview').show(); \" title=\"View  Records\">"
                        + "<i class=\"taskicon fa fa-table\"/> View Records</a>" : "")
                        + ((session.hasPermission(55) && canAdd != 0) ? ""
                        + "                           <a class=\"p5 nline\"  onclick=\"$('." + scriptName + "datasourcedivs').hide(); $('#" + scriptName + "datasourceadd').show();\">"
                        + "<i class=\"taskicon green fa  fa-plus-square\"/> Add Records</a>" : "")
                        + ((session.hasPermission(144) && canAdd != 0) ? ""
                        + "<a class=\"p5 nline\" title=\"Import records into table: " + TableDesc + "\" href=\"CustomModule_ImportData.jsp?TableID=" + tbid + "\" >"
                        + "<i class=\"taskicon fa fa-upload\"/> Import Records</a>" : "")
                        + "</p>");

//View data
                ApplicationHelper.appendHtml(html, "     <div id=\"" + scriptName + "datasourceview\" class=\"" + scriptName + "datasourcedivs\" style=\"" + ((!ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "action2"))) ? "" : "display:none") + "\" >");
                // Opens the search form inside the view panel. The panel is visible unless action2
                // was sent, in which case the add panel is shown instead. The hidden getdata flag
                // is what the grid branch tests before running a search.
                ApplicationHelper.appendFormBody(html, session, scriptName);
                ApplicationHelper.appendHtml(html, ""
                        + "                     <input type=\"hidden\" name=\"scriptname\" value=\"" + scriptName + "\" />"
                        + "                     <input type=\"hidden\" name=\"TableID\" value=\"" + tbid + "\" />"
                        + "                      <input type=\"hidden\" name=\"getdata\" value=\"1\" />"
                        + "<input type=\"hidden\" name=\"advsearch\" value=\"1\" />" + "          ");


                // Four condition menus. Their option values are indexes into the operator array
                // used by the grid handler. The first is for free text and defaults to 7
                // (contains). The second is for pickers and defaults to 1 (equal). The third
                // offers only 1 (=) for fixed choices. The fourth offers only 13 (between) for the
                // two-value ranges.
                String condtions = "<option value=\"\" ></option>"
                        + "             <option value=\"1\" >" + ApplicationHelper.translateCaption(session, "Equal to") + "</option>"
                        + "             <option value=\"2\">" + ApplicationHelper.translateCaption(session, "Not Equal to") + "</option>"
                        + "             <option value=\"3\">" + ApplicationHelper.translateCaption(session, "Greater Than") + "</option>"
                        + "             <option value=\"4\">" + ApplicationHelper.translateCaption(session, "Greater Than or Equal to") + "</option>"
                        + "             <option value=\"5\">" + ApplicationHelper.translateCaption(session, "Less Than") + "</option>"
                        + "             <option value=\"6\">" + ApplicationHelper.translateCaption(session, "Less Than or Equal to") + "</option>"
                        + "             <option value=\"7\" selected >" + ApplicationHelper.translateCaption(session, "Contains") + "</option>"
                        + "             <option value=\"8\">" + ApplicationHelper.translateCaption(session, "Does Not Contain") + "</option>"
                        + "             <option value=\"9\">" + ApplicationHelper.translateCaption(session, "Starts With") + "</option>"
                        + "             <option value=\"10\">" + ApplicationHelper.translateCaption(session, "Does Not Start With") + "</option>"
                        + "             <option value=\"11\">" + ApplicationHelper.translateCaption(session, "Ends With") + "</option>"
                        + "             <option value=\"12\">" + ApplicationHelper.translateCaption(session, "Does Not End With") + "</option>";

                String condtions2 = "<option value=\"\" ></option>"
                        + "             <option value=\"1\" selected >" + ApplicationHelper.translateCaption(session, "Equal to") + "</option>"
                        + "             <option value=\"2\">" + ApplicationHelper.translateCaption(session, "Not Equal to") + "</option>"
                        + "             <option value=\"3\">" + ApplicationHelper.translateCaption(session, "Greater Than") + "</option>"
                        + "             <option value=\"4\">" + ApplicationHelper.translateCaption(session, "Greater Than or Equal to") + "</option>"
                        + "             <option value=\"5\">" + ApplicationHelper.translateCaption(session, "Less Than") + "</option>"
                        + "             <option value=\"6\">" + ApplicationHelper.translateCaption(session, "Less Than or Equal to") + "</option>"
                        + "             <option value=\"7\">" + ApplicationHelper.translateCaption(session, "Contains") + "</option>"
                        + "             <option value=\"8\">" + ApplicationHelper.translateCaption(session, "Does Not Contain") + "</option>"
                        + "             <option value=\"9\">" + ApplicationHelper.translateCaption(session, "Starts With") + "</option>"
                        + "             <option value=\"10\">" + ApplicationHelper.translateCaption(session, "Does Not Start With") + "</option>"
                        + "             <option value=\"11\">" + ApplicationHelper.translateCaption(session, "Ends With") + "</option>"
                        + "             <option value=\"12\">" + ApplicationHelper.translateCaption(session, "Does Not End With") + "</option>";

                String condtions3 = "<option value=\"\" ></option>"
                        + "             <option value=\"1\" selected >=</option>";
                String condtions4 = "<option value=\"\" ></option>"
                        + "             <option value=\"13\" selected >" + ApplicationHelper.translateCaption(session, "Between") + "</option>";


                // The search form starts at index 1, unlike the add and edit forms, so the first
                // field can be filtered too.
                x = cfields.size();

                String where2 = "";
                // Each searchable field gets a condition select named cond_i and a value input
                // named input_i. The grid handler reads both by the same index and ignores fields
                // whose input is blank.
                for (int i = 1; i <= x; i++) {


                    if (!cfields.isSearchable(i)) {
                        continue;
                    }

                    String fname = cfields.fieldName(i);
                    String title = cfields.label(i);
                    int dtype = cfields.dataType(i);

                    String vals = cfields.listValues(i);

                    switch (dtype) {

                        // Type 4 is searched by exact value from its list; the leading empty
                        // option sends a blank input, which adds no filter.
                        case 4: {
                            ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));

                            String[] xvals = vals.split(",");

                            ApplicationHelper.appendHtml(html, "<div class=\" form-group editor edit_" + i + "\">");

                            ApplicationHelper.appendHtml(html, "<select style=\"width:50px\" name=\"cond_" + i + "\">" + condtions3 + "</select>"
                                    + "<select  style=\"width:100px\"  name=\"input_" + i + "\" >"
                                    + "<option value=''></option>");
                            for (String au : xvals) {
                                ApplicationHelper.appendHtml(html, "<option value='" + au + "'>" + au + "</option>");
                            }
                            ApplicationHelper.appendHtml(html, "</select>");


                            ApplicationHelper.appendHtml(html, "</div>");

                            ApplicationHelper.appendGroupClose(html, session);
                            break;
                        }
                        // Types 6 and 7 take a range: input_i is the lower bound and input_i_2 the
                        // upper. The handler copies the lower bound into a blank upper bound.
                        case 6: {
                            ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));

                            ApplicationHelper.appendHtml(html, "<div class=\" form-group edit_" + i + "\">");

                            ApplicationHelper.appendHtml(html, "<select style=\"width:100px\" name=\"cond_" + i + "\">" + condtions4 + "</select>");

                            ApplicationHelper.appendRequiredTextInput(html, session, "input_" + i, "", "", false);
                            ApplicationHelper.appendHtml(html, "<span style='margin-left:10px;margin-right:10px;'>" + ApplicationHelper.translateCaption(session, "and") + "</span>");
                            ApplicationHelper.appendRequiredTextInput(html, session, "input_" + i + "_2", "", "", false);

                            ApplicationHelper.appendHtml(html, "</div>");

                            ApplicationHelper.appendGroupClose(html, session);
                            break;
                        }
                        case 7: {
                            ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));

                            ApplicationHelper.appendHtml(html, "<div class=\" form-group edit_" + i + "\">");

                            ApplicationHelper.appendHtml(html, "<select style=\"width:100px\" name=\"cond_" + i + "\">" + condtions4 + "</select>");
                            ApplicationHelper.appendRequiredTextInput(html, session, "input_" + i, "", "", false);
                            ApplicationHelper.appendHtml(html, "<span style='margin-left:10px;margin-right:10px;'>" + ApplicationHelper.translateCaption(session, "and") + "</span>");
                            ApplicationHelper.appendRequiredTextInput(html, session, "input_" + i + "_2", "", "", false);
                            ApplicationHelper.appendHtml(html, "</div>");

                            ApplicationHelper.appendGroupClose(html, session);
                            break;
                        }

                        // Type 12 searches on the stored 1 or 0 through a YES/NO select.
                        case 12: {
                            ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                            ApplicationHelper.appendHtml(html, "<div class=\" form-group edit_" + i + "\">");
                            ApplicationHelper.appendHtml(html, "<select style=\"width:50px\" name=\"cond_" + i + "\">" + condtions3 + "</select>"
                                    + "<select style=\"width:50px\" name=\"input_" + i + "\" >"
                                    + "<option value=''></option>"
                                    + "<option value='1'>" + ApplicationHelper.translateCaption(session, "YES") + "</option>"
                                    + "<option value='0'>" + ApplicationHelper.translateCaption(session, "NO") + "</option>"
                                    + "</select>");
                            ApplicationHelper.appendHtml(html, "</div>");
                            ApplicationHelper.appendGroupClose(html, session);
                            break;
                        }
                        // Type 13 searches on -1, 0 or 1, the same values the edit radios store.
                        case 13: {
                            ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                            ApplicationHelper.appendHtml(html, "<div class=\" form-group edit_" + i + "\">");
                            ApplicationHelper.appendHtml(html, "<select style=\"width:50px\" name=\"cond_" + i + "\">" + condtions3 + "</select>"
                                    + "<select style=\"width:100px\"  name=\"input_" + i + "\" >"
                                    + "<option value=''></option>"
                                    + "<option value='-1'>" + ApplicationHelper.translateCaption(session, "NOT-YET") + "</option>"
                                    + "<option value='0'>" + ApplicationHelper.translateCaption(session, "IN-PROGRESS") + "</option>"
                                    + "<option value='1'>" + ApplicationHelper.translateCaption(session, "COMPLETED") + "</option>"
                                    + "</select>");
                            ApplicationHelper.appendHtml(html, "</div>");
                            ApplicationHelper.appendGroupClose(html, session);
                            break;
                        }
                        // Type 14 holds file names, so no search control is rendered; the grid
                        // handler also skips this type.
                        case 14: {//uploads

                            break;
                        }
                        // Type 15 options carry the index wrapped in commas, such as ",2,",
                        // matching the form in which multi-choice values are stored.
                        case 15: {

                            ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));

                            String[] xvals = vals.split(",");

                            ApplicationHelper.appendHtml(html, "<div class=\" form-group editor edit_" + i + "\">");

                            ApplicationHelper.appendHtml(html, "<select style=\"width:50px\" name=\"cond_" + i + "\">" + condtions3 + "</select>"
                                    + "<select  style=\"width:100px\"  name=\"input_" + i + "\" >"
                                    + "<option value=''></option>");
                            for (int au = 0; au < xvals.length; au++) {
                                ApplicationHelper.appendHtml(html, "<option value='," + au + ",'>" + xvals[au] + "</option>");
                            }
                            ApplicationHelper.appendHtml(html, "</select>");
                            ApplicationHelper.appendHtml(html, "</div>");
                            ApplicationHelper.appendGroupClose(html, session);

                            break;
                        }

                        // Picker types reuse appendSearchPicker. The condition select is passed
                        // inside the label text so it renders next to the caption, defaulting to
                        // equal.
                        case 17: {
                            ApplicationHelper.appendSearchPicker(html, session, "customerpicker", "input_" + i, ApplicationHelper.translateCaption(session, title) + " <select style=\"width:100px\" name=\"cond_" + i + "\">" + condtions2 + "</select>");

                            break;
                        }
                        case 18: {
                            ApplicationHelper.appendSearchPicker(html, session, "supplierpicker", "input_" + i, ApplicationHelper.translateCaption(session, title) + " <select style=\"width:100px\" name=\"cond_" + i + "\">" + condtions2 + "</select>");

                            break;
                        }
                        case 19: {
                            ApplicationHelper.appendSearchPicker(html, session, "warehousepicker", "input_" + i, ApplicationHelper.translateCaption(session, title) + " <select style=\"width:100px\" name=\"cond_" + i + "\">" + condtions2 + "</select>");

                            break;
                        }
                        case 20: {

                            ApplicationHelper.appendSelectField(html, session, "input_" + i, "", ApplicationHelper.translateCaption(session, title) + " <select style=\"width:100px\" name=\"cond_" + i + "\">" + condtions2 + "</select>", false, (String) null);

                            break;
                        }
                        case 21: {
                            ApplicationHelper.appendSearchPicker(html, session, "staffpicker", "input_" + i, ApplicationHelper.translateCaption(session, title) + " <select style=\"width:100px\" name=\"cond_" + i + "\">" + condtions2 + "</select>");

                            break;
                        }
                        case 22: {
                            ApplicationHelper.appendSearchPicker(html, session, "userpicker", "input_" + i, ApplicationHelper.translateCaption(session, title) + " <select style=\"width:100px\" name=\"cond_" + i + "\">" + condtions2 + "</select>");

                            break;
                        }

                        case 23: {
                            ApplicationHelper.appendSearchPicker(html, session, "productpicker", "input_" + i, ApplicationHelper.translateCaption(session, title) + " <select style=\"width:100px\" name=\"cond_" + i + "\">" + condtions2 + "</select>");

                            break;
                        }
                        case 24: {
                            ApplicationHelper.appendSearchPicker(html, session, "rawmaterialpicker", "input_" + i, ApplicationHelper.translateCaption(session, title) + " <select style=\"width:100px\" name=\"cond_" + i + "\">" + condtions2 + "</select>");

                            break;
                        }
                        case 25: {
                            ApplicationHelper.appendSearchPicker(html, session, "bankaccountpicker", "input_" + i, ApplicationHelper.translateCaption(session, title) + " <select style=\"width:100px\" name=\"cond_" + i + "\">" + condtions2 + "</select>");

                            break;
                        }
                        case 26: {
                            ApplicationHelper.appendSearchPicker(html, session, "servicepicker", "input_" + i, ApplicationHelper.translateCaption(session, title) + " <select style=\"width:100px\" name=\"cond_" + i + "\">" + condtions2 + "</select>");

                            break;
                        }
                        // Any other type gets a plain text box with the full condition list,
                        // defaulting to contains.
                        default: {
                            ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                            ApplicationHelper.appendHtml(html, "<div class=\" form-group edit_" + i + "\">");
                            ApplicationHelper.appendHtml(html, "<select style=\"width:100px\" name=\"cond_" + i + "\">" + condtions + "</select>"
                                    + "<input  name=\"input_" + i + "\" type=\"text\" />");
                            ApplicationHelper.appendHtml(html, "</div>");
                            ApplicationHelper.appendGroupClose(html, session);
                            break;
                        }

                    }
                }
                // Closes the search form, then the view panel, and opens the add panel, visible
                // only when action2 was sent and adding is allowed.
                ApplicationHelper.appendFormEnd(html, session, scriptName);
                ApplicationHelper.appendHtml(html, "    </div>"
                        + "    <div id=\"" + scriptName + "datasourceadd\" class=\"" + scriptName + "datasourcedivs hideonprint\" style=\"" + ((ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "action2"))) && canAdd != 0 ? "" : "display:none") + "\">");

//<editor-fold defaultstate="collapsed" desc="Add Key Value Fields">
                ApplicationHelper.appendFormOpen(html, session, scriptName, "rpMode", "4", "enctype", "multipart/form-data");
                ApplicationHelper.appendHtml(html, ""
                        + "                     <input type=\"hidden\" name=\"scriptname\" value=\"" + scriptName + "\" />"
                        + "                     <input type=\"hidden\" name=\"TableID\" value=\"" + tbid + "\" />"
                        + "                      <input type=\"hidden\" name=\"addrecord\" value=\"1\" />"
                        + "         ");

                //AUTO ADD ID FIELD
                ApplicationHelper.appendReadonlyField(html, session, "ID", "AUTO ASSIGNED", "ID");

                // Group tracking restarts for the add form so its headings are computed
                // independently of the search form.
                String grp = "";
                String title2 = "";
                x = cfields.size();
                // The add form shows every field from index 2 without testing isEditable; the
                // insert handler likewise writes every field from index 2.
                for (int i = 2; i <= x; i++) {
                    String title = cfields.label(i);
                    int dtype = cfields.dataType(i);
                    String hint = cfields.hint(i);
                    if (!hint.isEmpty()) {
                        title += " (" + hint + ")";
                    }
                    String vals = cfields.listValues(i);

                    if (!grp.equalsIgnoreCase(cfields.group(i))) {
                        grp = cfields.group(i);

                        if (!grp.isEmpty()) {
                            String gp = grp;
                            if (grp.contains(":")) {
                                gp = grp.substring(grp.indexOf(":") + 1);
                            }
                            ApplicationHelper.appendHtml(html, "<h3 class='underline'><b>" + gp + "</b></h3>");
                        }
                    }

                    switch (dtype) {
                        case 0: {
                            // New numeric fields start at 0 rather than blank.
                            ApplicationHelper.appendNumberInput(html, session, "add_input_" + i, 0D, session.getCurrencyFormat(), ApplicationHelper.translateCaption(session, title), cfields.isRequired(i), scriptName);
                            break;
                        }
                        case 2: {
                            ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                            ApplicationHelper.appendHtml(html, "<textarea class=\"form-control\" "
                                    + " name=\"add_input_" + i + "\" " + ((cfields.isRequired(i)) ? "required" : "") + "></textarea>");
                            ApplicationHelper.appendGroupClose(html, session);
                            break;
                        }
                        case 3: {
                            ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                            ApplicationHelper.appendHtml(html, "<textarea class=\"form-control htmleditable\" "
                                    + " name=\"add_input_" + i + "\" " + ((cfields.isRequired(i)) ? "required" : "") + "></textarea>");
                            ApplicationHelper.appendGroupClose(html, session);
                            break;
                        }
                        case 4: {
                            ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                            String[] xvals = vals.split(",");
                            ApplicationHelper.appendHtml(html, "<select class=\"form-control\"  name=\"add_input_" + i + "\" " + ((cfields.isRequired(i)) ? "required" : "") + ">");
                            for (String au : xvals) {
                                ApplicationHelper.appendHtml(html, "<option value='" + au + "'>" + au + "</option>");
                            }
                            ApplicationHelper.appendHtml(html, "</select>");
                            ApplicationHelper.appendGroupClose(html, session);
                            break;
                        }
                        case 5: {
                            ApplicationHelper.appendTextField(html, session, "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), cfields.isRequired(i));
                            break;
                        }
                        case 6: {
                            ApplicationHelper.appendDateField(html, session, "add_input_" + i, "", "", ApplicationHelper.translateCaption(session, title), cfields.isRequired(i));
                            break;
                        }
                        case 7: {
                            ApplicationHelper.appendTimeField(html, session, "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), cfields.isRequired(i));
                            break;
                        }
                        case 8: {
                            ApplicationHelper.appendInputField(html, session, "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), cfields.isRequired(i));
                            break;
                        }
                        case 9: {
                            ApplicationHelper.appendDecimalField(html, session, "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), cfields.isRequired(i));
                            break;
                        }
                        case 10: {
                            ApplicationHelper.appendMonthField(html, session, "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), cfields.isRequired(i));
                            break;
                        }
                        case 11: {
                            ApplicationHelper.appendWeekField(html, session, "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), cfields.isRequired(i));
                            break;
                        }

                        // New yes/no fields default to the No radio (0), so an untouched field
                        // saves as 0.
                        case 12: {

                            ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                            ApplicationHelper.appendHtml(html, ""
                                    + "<input  name=\"add_input_" + i + "\" rbig=\"1\" type=\"radio\" value=\"1\"/>" + ApplicationHelper.translateCaption(session, "Yes") + " &nbsp&nbsp&nbsp&nbsp "
                                    + "<input  name=\"add_input_" + i + "\" rbig=\"1\" type=\"radio\" checked value=\"0\"/>" + ApplicationHelper.translateCaption(session, "No") + "");

                            ApplicationHelper.appendGroupClose(html, session);
                            break;
                        }
                        // New three-way fields default to the middle radio, value 0, shown as
                        // IN-PROGRESS.
                        case 13: {

                            ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                            ApplicationHelper.appendHtml(html, ""
                                    + "<input  name=\"add_input_" + i + "\" rbig=\"1\" type=\"radio\" value=\"-1\"/>" + ApplicationHelper.translateCaption(session, "NOT-YET") + " &nbsp&nbsp&nbsp&nbsp "
                                    + "<input  name=\"add_input_" + i + "\" rbig=\"1\" type=\"radio\" checked value=\"0\"/>" + ApplicationHelper.translateCaption(session, "IN-PROGRESS") + " &nbsp&nbsp&nbsp&nbsp "
                                    + "<input  name=\"add_input_" + i + "\" rbig=\"1\" type=\"radio\" value=\"1\"/>" + ApplicationHelper.translateCaption(session, "COMPLETED") + "");

                            ApplicationHelper.appendGroupClose(html, session);
                            break;
                        }
                        case 14: {
                            // A new record has no existing file, so the image field gets no
                            // preview.
                            String logs = null;
                            ApplicationHelper.appendImageField(html, session, "add_input_" + i, logs, ApplicationHelper.translateCaption(session, title), null);
                            break;
                        }
                        // The hidden value starts as "," so ticked indexes accumulate in the same
                        // ",0,2," form the edit form produces.
                        case 15: {
                            ApplicationHelper.appendFieldLabel(html, session, ApplicationHelper.translateCaption(session, title));
                            String[] xvals = vals.split(",");

                            ApplicationHelper.appendHtml(html, "<input type=\"hidden\" value=\",\" name=\"add_input_" + i + "\" id=\"add_input_" + i + "_" + scriptName + "\" " + ((cfields.isRequired(i)) ? "required" : "") + "/>");
                            for (int xy = 0; xy < xvals.length; xy++) {
                                ApplicationHelper.appendHtml(html, "<input cbig=\"1\" type=\"checkbox\" value='" + xy + ",'"
                                        + " onchange=\"if(this.checked) $$('" + "add_input_" + i + "_" + scriptName + "').value+=this.value; else $$('"
                                        + "add_input_" + i + "_" + scriptName + "').value=$$$('" + "add_input_" + i + "_" + scriptName + "').replace(','+this.value,','); \""
                                        + " />"
                                        + " <label class=\"control-label2\">" + xvals[xy] + "</label><br/>");
                            }

                            ApplicationHelper.appendGroupClose(html, session);
                            break;
                        }

                        case 17: {
                            ApplicationHelper.appendEntityPicker(html, session, "customerpicker", "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");
                            break;
                        }
                        case 18: {
                            ApplicationHelper.appendEntityPicker(html, session, "supplierpicker", "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");
                            break;
                        }
                        case 19: {
                            ApplicationHelper.appendEntityPicker(html, session, "warehousepicker", "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");
                            break;
                        }
                        case 20: {
                            ApplicationHelper.appendSelectField(html, session, "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), cfields.isRequired(i), (String) null);
                            break;
                        }
                        case 21: {
                            ApplicationHelper.appendEntityPicker(html, session, "staffpicker", "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");
                            break;
                        }
                        case 22: {
                            ApplicationHelper.appendEntityPicker(html, session, "userpicker", "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");
                            break;
                        }
                        case 23: {
                            ApplicationHelper.appendEntityPicker(html, session, "productpicker", "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");
                            break;
                        }
                        case 24: {
                            ApplicationHelper.appendEntityPicker(html, session, "rawmaterialpicker", "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");
                            break;
                        }
                        case 25: {
                            ApplicationHelper.appendEntityPicker(html, session, "bankaccountpicker", "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");
                            break;
                        }
                        case 26: {
                            ApplicationHelper.appendEntityPicker(html, session, "servicepicker", "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), true, cfields.isRequired(i), "");
                            break;
                        }

                        // Fallback for unlisted types: a 150-character text input, with the
                        // required variant when the field is required.
                        default: {

                            if (cfields.isRequired(i)) {
                                ApplicationHelper.appendTextInputMaxLength(html, session,
                                        "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), 150);
                            } else {
                                ApplicationHelper.appendInputMaxLength(html, session,
                                        "add_input_" + i, "", ApplicationHelper.translateCaption(session, title), 150);
                            }
                            break;
                        }
                    }

                }
//</editor-fold>

                ApplicationHelper.appendHtml(html, ""
                        + "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Add\" />"
                        + "         </form></div>"
                        + "</div>" + "    <div id=\"" + scriptName + "datasourceedit\" class=\"" + scriptName + "datasourcedivs hideonprint\" style=\"\">"
                        + "</div>"
                        + "<div id=\"" + scriptName + "datasourcedeleterecord\" class=\"" + scriptName + "datasourcedivs\" style=\"display:none\">"
                        + "<form  id=\"" + scriptName + "datasourcedeleterecordform\"   rpMode=\"5\" " + " method=\"post\" "
                        + " action=\"CustomModule_Records.jsp" + "\" >" + "");
                // The delete panel stays hidden. The Delete script below fills its recordid box
                // and submits it, so users never type into it directly.
                ApplicationHelper.writeHiddenFields(html, scriptName, session);
                // Inline scripts under pU.ps.<scriptName>. Details loads one record through
                // rpMode=1 with showrecord=1. Delete asks for confirmation, removes the grid row
                // from the page and submits the hidden delete form. loadeditor clears and shows
                // the edit panel, removes the row, and fetches the geteditform markup with
                // rpMode=0 into it.
                ApplicationHelper.appendHtml(html, ""
                        + "                     <input type=\"hidden\" name=\"scriptname\" value=\"" + scriptName + "\" />"
                        + "                     <input type=\"hidden\" name=\"TableID\" value=\"" + tbid + "\" />"
                        + "                      <input type=\"hidden\" name=\"deleterecord\" value=\"1\" />"
                        + "                      \t<h3>" + ApplicationHelper.translateCaption(session, "Delete specied record") + "</h3>"
                        + "<p>" + ApplicationHelper.translateCaption(session, "NOTE: this action cannot be reverted") + "</p>"
                        + "<label>" + ApplicationHelper.translateCaption(session, "Record") + ": <input type=\"text\" name=\"recordid\" value=\"\" "
                        + "id=\"" + scriptName + "deleterecordid\"  /></label>"
                        + "          "
                        + "      "
                        + "          "
                        + "<input type=\"submit\" "
                        + "  class=\"btn btn-primary pull-right\" value=\"Delete Record\" />"
                        + "         "
                        + "</form>"
                        + "</div>"
                        + "       <script> "
                        + " pU.ps." + scriptName + ".cleardataview=function()\n{\n"
                        + "$('#" + scriptName + "datatarget').empty();\n}\n"
                        + " pU.ps." + scriptName + ".Details=function(obj,id)\n"
                        + "{\n"
                        + "   pU.load_atag_url('CustomModule_Records.jsp?rid='+id+'&TableID=" + tbid + "&showrecord=1&rpMode=1','"
                        + ApplicationHelper.translateCaption(session, "Details of Record with") + " ID:'+id+' in " + TableDesc + "');"
                        + "}\n"
                        + " pU.ps." + scriptName + ".Delete=function(obj,id)\n"
                        + "{\n"
                        + "if(!confirm('are you sure you want to delete specified record with id: '+id)) return false;\n"
                        + "$(obj).parent().parent().remove();\n"
                        + "$$('" + scriptName + "deleterecordid').value=id;\n"
                        + "$('#" + scriptName + "datasourcedeleterecordform').submit();\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".editorfinished=function()\n{\n"
                        + "alert('editor finished');"
                        + "}\n"
                        + " pU.ps." + scriptName + ".loadeditor=function(obj,id)\n"
                        + "{\n"
                        + "$('#" + scriptName + "datasourceedit').empty();"
                        + "$('." + scriptName + "datasourcedivs').hide(); $('#" + scriptName + "datasourceedit').show();"
                        + "$(obj).parent().parent().remove();\n"
                        + "   pU.geturldata('CustomModule_Records.jsp?geteditform=1&ID='+id+'&TableID=" + tbid + "&_durl=1&rpMode=0&_noUI=1','" + scriptName + "datasourceedit');"
                        + "}\n"
                        + "</script> ");
                // End of the default branch; the page end is appended after the switch.
                break;
            }
            // Modes 4 and 5 share one handler. The action is chosen by the deleterecord, addrecord
            // and editrecord flags rather than by the mode number. Each block runs when its flag
            // equals "1" and its permissions allow it, in the order delete, add, edit.
            case 5:
            case 4:
                // Deleting needs permission 143 together with the module's canDelete flag.
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "deleterecord")) && ApplicationHelper.getRawParam(request, "deleterecord").equals("1") && session.hasPermission(143) && canDelete != 0) {
//<editor-fold defaultstate="collapsed" desc="Delete Record">
                    try {
                        // verifySubmission runs before any parameter is used to change data; if it
                        // throws, the catch below turns it into an error message.
                        ApplicationHelper.verifySubmission(request, db, session);
                        String ID = ApplicationHelper.getTextParam(request, "recordid");
                        // A blank record ID stops the delete before any SQL runs.
                        if (ID.isEmpty()) {
                            throw new ValidationException("Record not provided");
                        }


                        // Deletes at most one row by ID. Only a -1 result counts as failure, so an
                        // ID that matches no row still reports success.
                        if (db.update("delete from `" + tbname + "` where `ID`='" + sqlEscape(ID) + "'  limit 1 ") == -1) {
                            throw new ValidationException("Record could not be deleteed");
                        }


                        // The activity log line is built from translated words plus the record ID
                        // and table description.
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Deleted")
                                + " " + ApplicationHelper.translate(session, "record") + " " + ApplicationHelper.translate(session, "with")
                                + " ID: " + ID + " " + ApplicationHelper.translate(session, "in") + " " + ApplicationHelper.translate(session, "Custom Module")
                                + " " + ApplicationHelper.translate(session, "table") + ":" + TableDesc);

                        session.setSuccessMessage("Specified record with ID: " + ID + " in the specified database table has been deleted");
                    } catch (Exception ex) {
                        // Any failure, whether validation or database, becomes the session error
                        // message; appendReply runs in both outcomes.
                        session.setErrorMessage(ex.getMessage());
                    }

                    ApplicationHelper.appendReply(html, session, null);
                }
//</editor-fold>

                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "addrecord")) && ApplicationHelper.getRawParam(request, "addrecord").equals("1") && session.hasPermission(55) && canAdd != 0) {
//<editor-fold defaultstate="collapsed" desc="Save Record">
                    try {
                        // The submission check and then the record limit check both run before the
                        // insert statement is assembled.
                        ApplicationHelper.verifySubmission(request, db, session);
                        ApplicationHelper.enforceRecordLimit(db, session, "`" + tbname + "`", TableDesc);
                        x = cfields.size();
                        // Builds an INSERT ... SET statement with `ID`=NULL so the database
                        // assigns the key. Each field adds ",`column`=value", giving for example
                        // "INSERT INTO `t` set `ID`=NULL ,`A`='5' ,`B`= NULL".
                        String stmts = "INSERT INTO `" + tbname + "`  set `ID`=NULL ";
                        for (int i = 2; i <= x; i++) {
                            String stval = "";
                            String add_input = "add_input_" + i;
                            String input2 = "";
                            int dtype = cfields.dataType(i);
                            switch (dtype) {
                                // Types 0 and 9 are parsed into a double and written as a plain
                                // decimal string through toDecimalText, always quoted, never NULL.
                                case 0:
                                case 9:
                                    input2 = toDecimalText(ApplicationHelper.getTextParam(request, add_input));
                                    stval = "'" + input2 + "'";
                                    break;
                                // Type 8 is converted by toLongValue and stored as a whole number
                                // in quotes.
                                case 8:
                                    input2 = ApplicationHelper.toLongValue(ApplicationHelper.getTextParam(request, add_input)) + "";
                                    stval = "'" + input2 + "'";
                                    break;

                                // Type 3 is trimmed first; if nothing remains it stores NULL
                                // rather than an empty string.
                                case 3:
                                    input2 = ApplicationHelper.getTrimmedParam(request, add_input);
                                    if (ApplicationHelper.hasText(input2)) {
                                        stval = "'" + sqlEscape(input2) + "'";
                                    } else {
                                        stval = " NULL";
                                    }
                                    break;
                                // Types 5, 6 and 7 go through the date, time and date-time
                                // parameter helpers with the session for formatting. A null or
                                // empty result stores NULL.
                                case 5:
                                    input2 = ApplicationHelper.getDateParam(request, session, add_input);
                                    if (input2 != null && !input2.isEmpty()) {
                                        stval = "'" + sqlEscape(input2) + "'";
                                    } else {
                                        stval = " NULL";
                                    }

                                    break;
                                case 6:
                                    input2 = ApplicationHelper.getTimeParam(request, session, add_input);
                                    if (input2 != null && !input2.isEmpty()) {
                                        stval = "'" + sqlEscape(input2) + "'";
                                    } else {
                                        stval = " NULL";
                                    }
                                    break;
                                case 7:
                                    input2 = ApplicationHelper.getDateTimeParam(request, session, add_input);
                                    if (input2 != null && !input2.isEmpty()) {
                                        stval = "'" + sqlEscape(input2) + "'";
                                    } else {
                                        stval = " NULL";
                                    }
                                    break;

                                // Type 14 stores the uploaded file name. With no upload, continue
                                // moves on to the next field entirely, so the column is left out
                                // of the statement and keeps its default.
                                case 14:
                                    String ip = ApplicationHelper.getUploadedFileName(request, session, add_input, false);
                                    if (ip.isEmpty()) {
                                        continue;
                                    } else {
                                        stval = "'" + sqlEscape(ip) + "'";
                                    }

                                    break;
                                // Every other type stores the escaped text, or NULL when the
                                // parameter is empty.
                                default:
                                    input2 = ApplicationHelper.getTextParam(request, add_input);
                                    if (input2 != null && !input2.isEmpty()) {
                                        stval = "'" + sqlEscape(input2) + "'";
                                    } else {
                                        stval = " NULL";
                                    }
                                    break;

                            }
                            stmts += " ,`" + cfields.fieldName(i) + "`=" + stval;
                        }

                        // Only a -1 result from update is treated as a failed insert.
                        if (db.update(stmts) == -1) {
                            throw new ValidationException("Could not save record");
                        }

                        // The generated ID is read straight after the insert, on the same
                        // connection, for the log and the message.
                        int rid2 = db.lastInsertId();
                        nickname = TableDesc;
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Added")
                                + " " + ApplicationHelper.translate(session, "record") + " " + ApplicationHelper.translate(session, "with")
                                + " ID: " + rid2 + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "Custom Module")
                                + ":" + nickname);

                        session.setSuccessMessage("Record with ID: " + rid2 + "  Added");
                    } catch (Exception ex) {
                        session.setErrorMessage(ex.getMessage());

                    }

                    ApplicationHelper.appendReply(html, session, null);
//</editor-fold>
                }

                // Updating needs permission 59 and the module's canEdit flag, and runs only for
                // the editrecord flag sent by the edit form.
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "editrecord")) && ApplicationHelper.getRawParam(request, "editrecord").equals("1") && session.hasPermission(59) && canEdit != 0) {
//<editor-fold defaultstate="collapsed" desc="Update Record">
                    try {
                        ApplicationHelper.verifySubmission(request, db, session);

                        // The record ID comes from the read-only edit_input_0; 0, which a missing
                        // value also yields here, is rejected.
                        int rid2 = ApplicationHelper.getCondParam(request, "edit_input_0");
                        if (rid2 == 0) {
                            throw new ValidationException("Record ID not provided");
                        }

                        x = cfields.size();
                        // Each written column adds "`column`=value ,". The trailing comma is
                        // trimmed before the WHERE clause, so "set `A`='1' , `B`= NULL ," ends as
                        // "set `A`='1' , `B`= NULL".
                        String stmts = "update `" + tbname + "`  set  ";
                        for (int i = 2; i <= x; i++) {
                            // Non-editable fields are skipped exactly as in the edit form, so the
                            // statement never overwrites them.
                            if (!cfields.isEditable(i)) {
                                continue;
                            }
                            String stval = "";
                            String add_input = "edit_input_" + i;
                            String input2 = "";
                            int dtype = cfields.dataType(i);
                            switch (dtype) {
                                case 0:
                                case 9:
                                    input2 = toDecimalText(ApplicationHelper.getTextParam(request, add_input));
                                    stval = "'" + input2 + "'";
                                    break;
                                case 8:
                                    input2 = ApplicationHelper.toLongValue(ApplicationHelper.getTextParam(request, add_input)) + "";
                                    stval = "'" + input2 + "'";
                                    break;

                                case 3:
                                    input2 = ApplicationHelper.getTrimmedParam(request, add_input);
                                    if (ApplicationHelper.hasText(input2)) {
                                        stval = "'" + sqlEscape(input2) + "'";
                                    } else {
                                        stval = " NULL";
                                    }
                                    break;
                                case 5:
                                    input2 = ApplicationHelper.getDateParam(request, session, add_input);
                                    if (input2 != null && !input2.isEmpty()) {
                                        stval = "'" + sqlEscape(input2) + "'";
                                    } else {
                                        stval = " NULL";
                                    }

                                    break;
                                case 6:
                                    input2 = ApplicationHelper.getTimeParam(request, session, add_input);
                                    if (input2 != null && !input2.isEmpty()) {
                                        stval = "'" + sqlEscape(input2) + "'";
                                    } else {
                                        stval = " NULL";
                                    }
                                    break;
                                case 7:
                                    input2 = ApplicationHelper.getDateTimeParam(request, session, add_input);
                                    if (input2 != null && !input2.isEmpty()) {
                                        stval = "'" + sqlEscape(input2) + "'";
                                    } else {
                                        stval = " NULL";
                                    }
                                    break;

                                // As with insert, an empty upload continues to the next field, so
                                // the existing file name is kept unless a new file arrives.
                                case 14:
                                    String ip = ApplicationHelper.getUploadedFileName(request, session, add_input, false);
                                    if (ip.isEmpty()) {
                                        continue;
                                    } else {
                                        stval = "'" + sqlEscape(ip) + "'";
                                    }

                                    break;
                                default:
                                    input2 = ApplicationHelper.getTextParam(request, add_input);
                                    if (input2 != null && !input2.isEmpty()) {
                                        stval = "'" + sqlEscape(input2) + "'";
                                    } else {
                                        stval = " NULL";
                                    }
                                    break;

                            }
                            stmts += " `" + cfields.fieldName(i) + "`=" + stval + " ,";
                        }

                        stmts = ApplicationHelper.trimTrailing(stmts, ',');
                        // The numeric record ID is appended directly as the WHERE clause after the
                        // trailing comma is removed.
                        if (db.update(stmts + " where `ID`=" + rid2) == -1) {
                            throw new ValidationException("Could not save data");
                        }


                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Edited")
                                + " " + ApplicationHelper.translate(session, "record") + " " + ApplicationHelper.translate(session, "with")
                                + " ID: " + rid2 + " " + ApplicationHelper.translate(session, "in") + " " + ApplicationHelper.translate(session, "Custom Module")
                                + ":" + TableDesc);

                        session.setSuccessMessage("Record with ID: " + rid2 + "  Updated");
                    } catch (Exception ex) {
                        session.setErrorMessage(ex.getMessage());
                    }
                    ApplicationHelper.appendReply(html, session, null);
//</editor-fold>
                }

                break;


            // Modes 1 to 3 are read-only: the showrecord block prints one record, and the getdata
            // block prints the filtered grid. Both need permission 44 and canView.
            case 1:
            case 2:
            case 3://view details

//<editor-fold defaultstate="collapsed" desc="Display Record">
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "showrecord")) && session.hasPermission(44) && canView != 0) {
                    //SHOW RECORD DETAILS WITH SPECIFIC ID
                    int rid = ApplicationHelper.getIdParam(request, "rid");
                    // With no rid, the first row that the table returns, with no ordering, is used
                    // only when getxmldata=1; otherwise nothing is shown.
                    if (rid == 0) {
                        //return first record
                        if (ApplicationHelper.getIntParam(request, "getxmldata") == 1) {
                            rs = db.query(" select `ID` from `" + tbname + "` limit 1");
                            if (rs.next()) {
                                rid = rs.getInt("ID");
                            }
                            rs.close();
                        }
                    }

                    if (rid > 0) {
                        XmlBuilder xml = null;
                        rs = db.query("SELECT * FROM `" + tbname + "` where `ID`=" + rid);
                        if (rs.next()) {
                            // A template table collects values into XML for an XSL print template,
                            // while a table with UseTemplate 0 renders an HTML key/value table
                            // directly.
                            if (UseTemplate == 1) {
                                xml = new XmlBuilder();
                            }

                            if (UseTemplate == 0) {
                                ApplicationHelper.appendHtml(html, ""
                                        + "<div  class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><tbody>");

                            }


                            x = cfields.size();
                            String grp = "";
                            // The detail view includes index 1, unlike the forms.
                            for (int i = 1; i <= x; i++) {
                                String inputx = "";
                                int dtype = cfields.dataType(i);
                                switch (dtype) {
                                    // Type 0 is formatted as money with the session currency
                                    // format.
                                    case 0: {
                                        inputx = ApplicationHelper.formatAmount(rs.getDoubleValue(cfields.fieldName(i)), session.getCurrencyFormat());
                                        break;
                                    }
                                    // Type 5 goes through formatDateValue; types 6 and 7 use the
                                    // session date format and time zone, with type 6 passing "" as
                                    // the default.
                                    case 5: {
                                        inputx = ApplicationHelper.formatDateValue(rs.getString(cfields.fieldName(i)));
                                        break;
                                    }
                                    case 6: {
                                        inputx = ApplicationHelper.formatDataValue(session.dateFormat, session.getTimeZone(), rs.getString(cfields.fieldName(i)), "");
                                        break;
                                    }
                                    case 7: {
                                        inputx = ApplicationHelper.formatDataValueNoDefault(session.dateFormat, session.getTimeZone(), rs.getString(cfields.fieldName(i)));
                                        break;
                                    }
                                    // Types 8 and 9 are both shown with two decimals.
                                    case 9:
                                    case 8: {
                                        inputx = ApplicationHelper.formatDecimal(rs.getDoubleValue(cfields.fieldName(i)), 2);
                                        break;
                                    }
                                    // Only a stored 1 reads YES; 0, NULL or any other number reads
                                    // NO.
                                    case 12: {
                                        int val = rs.getInt(cfields.fieldName(i));
                                        inputx = (val == 1) ? "YES" : "NO";
                                        break;

                                    }
                                    // 0 reads In Progress and 1 Completed; -1 and any other value
                                    // fall to Not Yet.
                                    case 13: {
                                        int vals = rs.getInt(cfields.fieldName(i));
                                        switch (vals) {
                                            case 0: {
                                                inputx = "In Progress";
                                                break;
                                            }
                                            case 1: {
                                                inputx = "Completed";
                                                break;
                                            }
                                            default:
                                                inputx = "Not Yet";
                                        }

                                        break;
                                    }

                                    // A non-empty type-14 file name becomes an img tag pointing
                                    // into res/img/items/.
                                    case 14: {
                                        inputx = rs.getString(cfields.fieldName(i));
                                        if (!inputx.isEmpty()) {
                                            inputx = "<img  class=\"img-squared DisplayImage\" src=\"res/img/items/" + inputx + "\"  alt=\"\"  /> ";

                                        }
                                        break;
                                    }
                                    // Converts stored indexes back into list labels. With list
                                    // "Red,Green,Blue" and stored tokens 0 and 2, items 0 and 2
                                    // match, and the labels are joined with " ," to give "Red
                                    // ,Blue". Indexes beyond the list are ignored.
                                    case 15: {
                                        String[] xvals = cfields.listValues(i).split(",");
                                        String[] vs = ApplicationHelper.normalizeSeparator(rs.getString(cfields.fieldName(i)), ',').split(",");
                                        inputx = "";
                                        String stb = "";

                                        for (int xy = 0; xy < xvals.length; xy++) {
                                            if (ApplicationHelper.containsValue(xy + "", (Object[]) vs)) {
                                                stb = (stb.isEmpty()) ? xvals[xy] : (stb + " ," + xvals[xy]);
                                            }
                                        }
                                        inputx = stb;
                                        break;
                                    }
                                    // Picker types print the stored ID followed by a name read
                                    // from the referenced table; customers add the person name and
                                    // company in parentheses.
                                    case 17: {
                                        inputx = rs.getString(cfields.fieldName(i));
                                        if (!inputx.isEmpty()) {
                                            String sql8 = "select `CompanyName`,concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `CustomerName` from `customers` where `ID`='" + sqlEscape(inputx) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            inputx += " - " + rs8.getString("CustomerName") + " (" + rs8.getString("CompanyName") + ")";
                                        }
                                        break;
                                    }
                                    case 18: {
                                        inputx = rs.getString(cfields.fieldName(i));
                                        if (!inputx.isEmpty()) {
                                            String sql8 = "select `CompanyName`,`ContactName` from `suppliers` where `ID`='" + sqlEscape(inputx) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            inputx += " - " + rs8.getString("CompanyName") + " (" + rs8.getString("ContactName") + ")";
                                        }
                                        break;
                                    }
                                    case 19: {
                                        inputx = rs.getString(cfields.fieldName(i));
                                        if (!inputx.isEmpty()) {
                                            String sql8 = "select `Name` from `warehouses` where `ID`='" + sqlEscape(inputx) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            inputx += " - " + rs8.getString("Name");
                                        }
                                        break;
                                    }
                                    case 20: {
                                        inputx = rs.getString(cfields.fieldName(i));
                                        if (!inputx.isEmpty()) {
                                            String sql8 = "select `Name` from `off_locations` where `ID`='" + sqlEscape(inputx) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            inputx += " - " + rs8.getString("Name");
                                        }
                                        break;
                                    }
                                    case 21: {
                                        inputx = rs.getString(cfields.fieldName(i));
                                        if (!inputx.isEmpty()) {
                                            String sql8 = "select concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `Name` from `staff` where `ID`='" + sqlEscape(inputx) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            inputx += " - " + rs8.getString("Name");
                                        }
                                        break;
                                    }
                                    case 22: {
                                        inputx = rs.getString(cfields.fieldName(i));
                                        if (!inputx.isEmpty()) {
                                            // User pickers store a user ID, so the name comes from
                                            // joining `users` to `staff` on StaffID.
                                            String sql8 = "select concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `Name` from `users`,`staff` where `users`.`StaffID`=`staff`.`ID` and  `UID`='" + sqlEscape(inputx) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            inputx += " - " + rs8.getString("Name");
                                        }
                                        break;
                                    }

                                    case 23: {
                                        inputx = rs.getString(cfields.fieldName(i));
                                        if (!inputx.isEmpty()) {
                                            String sql8 = "select `Name` from `products` where `ID`='" + sqlEscape(inputx) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            inputx += " - " + rs8.getString("Name");
                                        }
                                        break;
                                    }
                                    case 24: {
                                        inputx = rs.getString(cfields.fieldName(i));
                                        if (!inputx.isEmpty()) {
                                            String sql8 = "select `Name` from `rawmaterials` where `ID`='" + sqlEscape(inputx) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            inputx += " - " + rs8.getString("Name");
                                        }
                                        break;
                                    }
                                    case 25: {
                                        inputx = rs.getString(cfields.fieldName(i));
                                        if (!inputx.isEmpty()) {
                                            String sql8 = "select concat(`AccName`,'-',`AccNumber`,'-',`BankName`)  as `Name` from `bankacc` where `ID`='" + sqlEscape(inputx) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            inputx += " - " + rs8.getString("Name");
                                        }
                                        break;
                                    }
                                    case 26: {
                                        inputx = rs.getString(cfields.fieldName(i));
                                        if (!inputx.isEmpty()) {
                                            String sql8 = "select `Name` from `services` where `ID`='" + sqlEscape(inputx) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            inputx += " - " + rs8.getString("Name");
                                        }
                                        break;
                                    }

                                    default:
                                        // Any other type prints the stored string as read.
                                        inputx = rs.getString(cfields.fieldName(i));

                                }

                                //process data and display the given record id
                                if (UseTemplate == 0) {
                                    // HTML mode repeats the group heading logic of the forms in a
                                    // three-column row: label, value and hint.
                                    if (!grp.equalsIgnoreCase(cfields.group(i))) {
                                        grp = cfields.group(i);

                                        if (!grp.isEmpty()) {
                                            String gp = grp;
                                            if (grp.contains(":")) {
                                                gp = grp.substring(grp.indexOf(":") + 1);
                                            }
                                            ApplicationHelper.appendHtml(html, "<tr><td colspan='3'><h3><b>" + gp + "</b></h3></td></tr>");
                                        }
                                    }
                                    // Label and hint pass through escapeHtml, while the value goes
                                    // in as built, since several types above produce img or other
                                    // markup.
                                    ApplicationHelper.appendHtml(html, "<tr><td>" + ApplicationHelper.escapeHtml(cfields.label(i)) + ":</td><td>" + inputx + "</td><td>" + ApplicationHelper.escapeHtml(cfields.hint(i)) + "</td></tr>");
                                } else {
                                    // Template mode adds four entries per column keyed by the
                                    // column name: Label, Value, Hint and Group.
                                    xml.addField(xml.createItem(cfields.fieldName(i)), xml.createField("Label", cfields.label(i)));
                                    xml.addField(xml.createItem(cfields.fieldName(i)), xml.createField("Value", inputx));
                                    xml.addField(xml.createItem(cfields.fieldName(i)), xml.createField("Hint", cfields.hint(i)));
                                    xml.addField(xml.createItem(cfields.fieldName(i)), xml.createField("Group", cfields.group(i)));
                                }

                            }

                            // The record result is released after all columns are read, including
                            // the per-field lookups above.
                            rs.release();
                            if (UseTemplate == 0) {
                                ApplicationHelper.appendHtml(html, "</tbody></table></div>");
                            }


                            //process the template
                            if (UseTemplate == 1) {
                                // getxmldata=1 returns the raw XML. Otherwise the XML is rendered
                                // through the table's XSL file, found at
                                // ClientResPath/ClientRes/PrintTemplates/<TableName>.xsl, inside a
                                // maincontentdiv.
                                if (ApplicationHelper.getIntParam(request, "getxmldata") == 1) {
                                    ApplicationHelper.appendHtml(html, xml.toXml());
                                } else {
                                    ApplicationHelper.appendHtml(html, "<div class=\"maincontentdiv\">");
                                    html.append(xml.renderXsl((session.properties.getProperty("ClientResPath") + "/ClientRes/PrintTemplates/" + tbname + ".xsl"
                                    )));
                                    ApplicationHelper.appendHtml(html, "</div>");
                                }

                            }

                        }
                    }
                }
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="Load Data Grid">
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "getdata")) && session.hasPermission(44) && canView != 0) {
                    //setup DataTable var headers and rows
                    ApplicationHelper.appendHtml(html, "<div  class=\"scrolldiv table-responsive\"><table  class=\"advtablesorter table table-condensed table-striped table-hover colsnotdeletable\" >"
                            + "<thead>"
                            + "    <tr>"
                            + "\t    \t<th class=\"notaggregateable hideonprint px40\" ></th>"
                    );
                    // Any failure while building the grid is caught at the end and shown as the
                    // session error message, leaving whatever markup was already appended.
                    try {
                        // These two flags decide per row whether the edit and delete icons appear;
                        // each needs both the session permission and the module flag.
                        boolean canEditx = (session.hasPermission(59) && canEdit != 0);
                        boolean canDeletex = session.hasPermission(143) && canDelete != 0;

                        int cols = 0;
                        // Maps each condition value sent by the search form to its SQL operator by
                        // array index. Values 7 to 12 share like or not like, and the wildcard
                        // step below sets where the % goes. Index 13 is between, and index 0 is
                        // empty.
                        String[] conditions = new String[]{"", "=", "!=", ">", ">=", "<", "<=", " like ", " not like ", " like ", " not like ", " like ", " not like ", " between "};

                        String input1;
                        int pos1;
                        x = cfields.size();

                        // The filter starts as "1" so that every condition can be added as " and
                        // ..." without a special first case.
                        String where2 = "1";
                        for (int i = 1; i <= x; i++) {
                            if (!cfields.isSearchable(i)) {
                                continue;
                            }
                            int dtype = cfields.dataType(i);
                            // Type-14 file fields are never filtered, matching the search form,
                            // which draws no control for them.
                            if (dtype == 14) {
                                continue;
                            }
                            String input = "input_" + i;
                            input1 = ApplicationHelper.getTextParam(request, input);
                            String cond = "cond_" + i;
                            pos1 = ApplicationHelper.getCondParam(request, cond);
                            // A blank value adds no filter whatever condition was chosen.
                            if (ApplicationHelper.hasText(input1)) {

                                switch (pos1) {
                                    // Wildcards follow the condition: contains wraps the text,
                                    // starts-with appends %, and ends-with prepends %. So
                                    // condition 9 with "Ab" gives `Name` like 'Ab%', and condition
                                    // 12 with "xy" gives not like '%xy'.
                                    case 7:
                                        input1 = "%" + input1 + "%";
                                        break;
                                    case 8:
                                        input1 = "%" + input1 + "%";
                                        break;
                                    case 9:
                                        input1 += "%";
                                        break;
                                    case 10:
                                        input1 += "%";
                                        break;
                                    case 11:
                                        input1 = "%" + input1;
                                        break;
                                    case 12:
                                        input1 = "%" + input1;
                                        break;
                                }

                                // Between uses input_i_2 as the upper bound, falling back to the
                                // lower bound when blank. Appending " 23:59:59" to the upper bound
                                // makes a date-only range include rows timed during its last day,
                                // so a one-day range covers that whole day.
                                if (pos1 == 13) {
                                    String input3 = ApplicationHelper.getTextParam(request, input + "_2");
                                    if (ApplicationHelper.isBlank(input3)) {
                                        input3 = input1;
                                    }
                                    where2 += " and `" + cfields.fieldName(i) + "`  " + conditions[pos1] + " '" + sqlEscape(input1) + "' and '" + sqlEscape(input3) + " 23:59:59'";
                                } else {
                                    // Every other condition compares the column to the single
                                    // escaped value with the operator from the array.
                                    where2 += " and `" + cfields.fieldName(i) + "`  " + conditions[pos1] + " '" + sqlEscape(input1) + "'";
                                }
                            }

                        }

                        // getQueryParts supplies the select prefix and the limit clause used for
                        // paging. The unlimited query stays in where, and where1 adds the limit
                        // for this page.
                        QueryParts query = ApplicationHelper.getQueryParts(request, session);
                        where = "SELECT " + query.selectPrefix() + "* FROM `" + tbname + "` where " + where2;
                        String where1 = where + " " + query.limitClause;
                        rs = db.query(where1);

                        // countTotalRows gets the same paged query text used to fetch the rows.
                        ApplicationHelper.countTotalRows(session, db, query, where1);


                        x = cfields.size();
                        // Header cells tag columns for the client-side table. Column 1 gets
                        // aggregatecount, numeric types 0, 8 and 9 get aggregateable, and types 6
                        // and 7 get aggdate. Columns not shown in the view get hide, so they stay
                        // in the markup but are not visible.
                        for (int i = 1; i <= x; i++) {
                            String clss = "";
                            if (i == 1) {
                                clss += " aggregatecount";
                            }
                            String stat = "0";
                            int dtype = cfields.dataType(i);
                            switch (dtype) {
                                case 0: {
                                    stat = "2";
                                    clss += " aggregateable ";
                                    break;
                                }
                                case 5: {
                                    stat = "6";
                                    break;
                                }
                                case 6: {
                                    stat = "3";
                                    clss += " aggdate ";
                                    break;

                                }
                                case 7: {
                                    stat = "4";
                                    clss += " aggdate ";
                                    break;
                                }
                                case 8:
                                case 9: {
                                    stat = "1";
                                    clss += " aggregateable ";
                                    break;
                                }
                                case 12:
                                case 13:
                                case 14: {
                                    stat = "0";
                                    break;
                                }

                            }
                            // The hint is appended in parentheses, and label plus hint are escaped
                            // together for the header.
                            String hint = cfields.hint(i);
                            if (!hint.isEmpty()) {
                                hint = " (" + hint + ")";
                            }
                            ApplicationHelper.appendHtml(html, "<th st='" + stat + "' class='" + clss + " " + ((cfields.isShownInView(i)) ? "" : " hide ") + "' >" + ApplicationHelper.escapeHtml(cfields.label(i) + hint) + "</th>");

                        }
                        ApplicationHelper.appendHtml(html, ""
                                + "     </tr>"
                                + "</thead>"
                                + "<tbody>"
                        );
                        String input;
                        // One running total per field, indexed i-1. Only types 0, 8 and 9 add to
                        // it while rows are printed.
                        double sums[] = new double[x];
                        cols = x;
                        int rowCount = 0;
                        // rs.getInt(1), the first column of each row, serves as the record ID for
                        // the row class and for the details, edit and delete links.
                        while (rs.next()) {
                            rowCount++;
                            ApplicationHelper.appendHtml(html, "<tr class='" + rs.getInt(1) + "'>"
                                    + "<td class='hideonprint'>"
                                    + "<a onclick=\"pU.ps." + scriptName + ".Details(this," + rs.getInt(1) + ")\" "
                                    + " title=\"View Details of Record with ID:" + rs.getInt(1) + "\" "
                                    + "            ><i class=\"taskicon fa fa-info-circle\"/></a>"
                                    + ((canEditx) ? ("<a onclick=\"pU.ps." + scriptName + ".loadeditor(this," + rs.getInt(1) + ")\" "
                                    + " title=\"Edit record with ID:" + rs.getInt(1) + " in " + TableDesc + "\" "
                                    + "            ><i class=\"taskicon fa fa-pencil\"/></a>") : "")
                                    + ((canDeletex) ? ("<a onclick=\"pU.ps." + scriptName + ".Delete(this," + rs.getInt(1) + ")\" "
                                    + " title=\"Delete this record\""
                                    + "            ><i class=\"taskicon red fa fa-times \"  /></a>") : "")
                                    + "</td>"
                            );


                            //print datatable var rows
                            for (int i = 1; i <= cols; i++) {
                                input = "";
                                int dtype = cfields.dataType(i);
                                switch (dtype) {
                                    // Type 0 cells show currency-formatted money, and the raw
                                    // value is added to that column's total.
                                    case 0: {
                                        input = ApplicationHelper.formatAmount(rs.getDoubleValue(cfields.fieldName(i)), session.getCurrencyFormat());
                                        sums[i - 1] += rs.getDoubleValue(cfields.fieldName(i));
                                        break;
                                    }
                                    case 5: {
                                        input = ApplicationHelper.formatDateValue(rs.getString(cfields.fieldName(i)));

                                        break;
                                    }
                                    case 6: {
                                        input = ApplicationHelper.formatDataValue(session.dateFormat, session.getTimeZone(), rs.getString(cfields.fieldName(i)), "");

                                        break;
                                    }
                                    case 7: {
                                        input = ApplicationHelper.formatDataValueNoDefault(session.dateFormat, session.getTimeZone(), rs.getString(cfields.fieldName(i)));

                                        break;
                                    }
                                    // Types 8 and 9 show two decimals and also add to the column
                                    // total.
                                    case 9:
                                    case 8: {
                                        input = ApplicationHelper.formatDecimal(rs.getDoubleValue(cfields.fieldName(i)), 2);
                                        sums[i - 1] += rs.getDoubleValue(cfields.fieldName(i));
                                        break;
                                    }
                                    // Type 12 shows a check icon for 1 and a cross for any other
                                    // value.
                                    case 12: {
                                        String val = rs.getString(cfields.fieldName(i));
                                        input = (rs.getInt(cfields.fieldName(i)) == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \"  alt=\"0\" />";

                                        break;
                                    }
                                    // Type 13 maps 0 and 1 to icons; -1 and any other value get
                                    // the Not Yet warning icon.
                                    case 13: {
                                        String val = rs.getString(cfields.fieldName(i));
                                        int vals = rs.getInt(cfields.fieldName(i));
                                        switch (vals) {
                                            case 0: {
                                                input = "<i class=\"taskicon fa fa-gears \" title=\"In Progress\"/>";
                                                break;
                                            }
                                            case 1: {
                                                input = "<i class=\"taskicon green fa fa-check \" title=\"Completed\"/>";
                                                break;
                                            }
                                            default:
                                                input = "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Not Yet\"/>";
                                        }

                                        break;
                                    }

                                    // Type 14 shows a thumbnail image from res/img/items/ when a
                                    // file name is stored.
                                    case 14: {
                                        input = rs.getString(cfields.fieldName(i));
                                        if (!input.isEmpty()) {
                                            input = "<img  class=\"img-squared ThumbImage\" src=\"res/img/items/" + input + "\"  alt=\"\"  /> ";

                                        }
                                        break;
                                    }
                                    // Type 15 decodes stored indexes into labels joined with " ,"
                                    // as in the detail view.
                                    case 15: {
                                        String[] xvals = cfields.listValues(i).split(",");
                                        String value = rs.getString(cfields.fieldName(i));
                                        String[] vs = ApplicationHelper.normalizeSeparator(value, ',').split(",");
                                        input = "";
                                        String stb = "";

                                        for (int xy = 0; xy < xvals.length; xy++) {
                                            if (ApplicationHelper.containsValue(xy + "", (Object[]) vs)) {
                                                stb = (stb.isEmpty()) ? xvals[xy] : (stb + " ," + xvals[xy]);
                                            }
                                        }
                                        input = stb;
                                        break;
                                    }
                                    // Picker cells look up a display name for each row and close
                                    // that lookup result immediately, since this runs once per row
                                    // and per picker column.
                                    case 17: {
                                        input = rs.getString(cfields.fieldName(i));
                                        if (!input.isEmpty()) {
                                            String sql8 = "select `CompanyName`,concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `CustomerName` from `customers` where `ID`='" + sqlEscape(input) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            input += " - " + rs8.getString("CustomerName") + " (" + rs8.getString("CompanyName") + ")";
                                            rs8.close();
                                        }
                                        break;
                                    }
                                    case 18: {
                                        input = rs.getString(cfields.fieldName(i));
                                        if (!input.isEmpty()) {
                                            String sql8 = "select `CompanyName`,`ContactName` from `suppliers` where `ID`='" + sqlEscape(input) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            input += " - " + rs8.getString("CompanyName") + " (" + rs8.getString("ContactName") + ")";
                                            rs8.close();
                                        }
                                        break;
                                    }
                                    case 19: {
                                        input = rs.getString(cfields.fieldName(i));
                                        if (!input.isEmpty()) {
                                            String sql8 = "select `Name` from `warehouses` where `ID`='" + sqlEscape(input) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            input += " - " + rs8.getString("Name");
                                            rs8.close();
                                        }
                                        break;
                                    }
                                    case 20: {
                                        input = rs.getString(cfields.fieldName(i));
                                        if (!input.isEmpty()) {
                                            String sql8 = "select `Name` from `off_locations` where `ID`='" + sqlEscape(input) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            input += " - " + rs8.getString("Name");
                                            rs8.close();
                                        }
                                        break;
                                    }
                                    case 21: {
                                        input = rs.getString(cfields.fieldName(i));
                                        if (!input.isEmpty()) {
                                            String sql8 = "select concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `Name` from `staff` where `ID`='" + sqlEscape(input) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            input += " - " + rs8.getString("Name");
                                            rs8.close();
                                        }
                                        break;
                                    }
                                    case 22: {
                                        input = rs.getString(cfields.fieldName(i));
                                        if (!input.isEmpty()) {
                                            String sql8 = "select concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `Name` from `users`,`staff` where `users`.`StaffID`=`staff`.`ID` and  `UID`='" + sqlEscape(input) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            input += " - " + rs8.getString("Name");
                                            rs8.close();
                                        }
                                        break;
                                    }
                                    case 23: {
                                        input = rs.getString(cfields.fieldName(i));
                                        if (!input.isEmpty()) {
                                            String sql8 = "select `Name` from `products` where `ID`='" + sqlEscape(input) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            input += " - " + rs8.getString("Name");
                                            rs8.close();
                                        }
                                        break;
                                    }
                                    case 24: {
                                        input = rs.getString(cfields.fieldName(i));
                                        if (!input.isEmpty()) {
                                            String sql8 = "select `Name` from `rawmaterials` where `ID`='" + sqlEscape(input) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            input += " - " + rs8.getString("Name");
                                            rs8.close();
                                        }
                                        break;
                                    }
                                    case 25: {
                                        input = rs.getString(cfields.fieldName(i));
                                        if (!input.isEmpty()) {
                                            String sql8 = "select concat(`AccName`,'-',`AccNumber`,'-',`BankName`)  as `Name` from `bankacc` where `ID`='" + sqlEscape(input) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            input += " - " + rs8.getString("Name");
                                            rs8.close();
                                        }
                                        break;
                                    }
                                    case 26: {
                                        input = rs.getString(cfields.fieldName(i));
                                        if (!input.isEmpty()) {
                                            String sql8 = "select `Name` from `services` where `ID`='" + sqlEscape(input) + "'";
                                            QueryResult rs8 = db.query(sql8);
                                            rs8.next();
                                            input += " - " + rs8.getString("Name");
                                            rs8.close();
                                        }
                                        break;
                                    }

                                    // Type 3 holds rich HTML and is printed as stored; every other
                                    // remaining type is escaped before output.
                                    default:
                                        input = (dtype == 3) ? rs.getString(cfields.fieldName(i)) : ApplicationHelper.escapeHtml(rs.getString(cfields.fieldName(i)));
                                }

                                // Each cell carries the same hide class as its header so hidden
                                // columns stay aligned.
                                ApplicationHelper.appendHtml(html, "<td class='" + ((cfields.isShownInView(i)) ? "" : " hide ") + "'>" + input + "</td>");
                            }


                        }


                        // The page's rows are released before the navigation and totals, which run
                        // their own queries.
                        rs.release();
                        ApplicationHelper.appendHtml(html, ""
                                + "</tbody></table></div>");

                        // Page navigation is built from the same paging parts and query text.
                        ApplicationHelper.appendHtml(html, ApplicationHelper.pageNavHtml(session, db, query, where1));



                        //aggregation for numeric and numered fields
                        ApplicationHelper.appendHtml(html, ApplicationHelper.buildTotalsHeader(session, query, ApplicationHelper.translateCaption(session, "Total") + " "
                                + ApplicationHelper.translateCaption(session, "Records"), ApplicationHelper.formatNumber((double) rowCount)));
                        // Totals start from index 2 and print only for sums above zero, so a
                        // numeric column totalling 0 or less gets no row. Money uses the currency
                        // format and types 8 and 9 a plain number. The record count above is
                        // rowCount, the rows on this page.
                        double tmpd;
                        for (int i = 2; i <= cols; i++) {
                            if (sums[i - 1] > 0) {
                                switch (cfields.dataType(i)) {
                                    case 0: {
                                        tmpd = sums[i - 1];
                                        ApplicationHelper.appendHtml(html, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translateCaption(session, "Sum") + " " + cfields.label(i), ApplicationHelper.formatAmount(tmpd, session.getCurrencyFormat())));
                                        break;
                                    }
                                    case 8:
                                    case 9: {
                                        tmpd = sums[i - 1];
                                        ApplicationHelper.appendHtml(html, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translateCaption(session, "Sum") + " " + cfields.label(i), ApplicationHelper.formatNumber(tmpd)));
                                        break;
                                    }
                                }
                            }
                        }


                    } catch (Exception ex) {
                        // The exception message becomes the session error shown with the partial
                        // grid.
                        session.setErrorMessage(ex.getMessage());
                    }

                }
//</editor-fold>
        }

        // Wraps everything collected in html into the final page, titled with the translated table
        // description and told which rpMode produced it.
        ApplicationHelper.appendPageEnd(request, response, db, session, ApplicationHelper.translateCaption(session, TableDesc), html, rpMode);



    }

    // Escapes a value for a single-quoted SQL literal by doubling backslashes and single quotes:
    // "it's" becomes "it''s" and "a\b" becomes "a\\b". Null is returned unchanged.
    private static String sqlEscape(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private static String toDecimalText(String value) {
        return BigDecimal.valueOf(ApplicationHelper.toDoubleValue(value)).toPlainString();
    }

    // Returns the same name given to the servlet in its @WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "CustomModule_Records";
    }
}
