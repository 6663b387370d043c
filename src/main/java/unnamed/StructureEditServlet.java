/*
 * Lets a user who holds the custom-module privilege view and change the columns of one
 * shared-database table, chosen by TableID. renderPage checks access first, loads the table's row
 * from shareddatabase, then branches on rpMode. Modes 4 and 5 serve inline requests that change
 * one field setting or drop a field; the default mode applies add or edit form posts and then
 * builds the field list, the two forms and their client script. Each schema change pairs an ALTER
 * TABLE on the physical table with a write to shareddatabase_fields, which holds the per-field
 * settings. Output builds up in one StringBuilder that ApplicationHelper.renderPage gets at the
 * end.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both the bare path and the .jsp path are mapped, because every form action and AJAX call built
 * below targets CustomModule_StructureEdit.jsp.
 */
@WebServlet(name = "CustomModule_StructureEdit", urlPatterns = {"/CustomModule_StructureEdit", "/CustomModule_StructureEdit.jsp"})
public class StructureEditServlet extends ApplicationServlet {

    // Builds the whole response for one request: the access checks, a possible change to the table
    // or its field settings, and then, in the default mode, the editor markup. Everything collects
    // in oBuff, which goes to the shared page renderer at the end.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnection db,
            UserSession session) {
        // Both checks run before any parameter is read or any SQL runs, so no branch below is
        // reached without them.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "43", true);//access custom module

        // qs prefixes every element id and JavaScript function name in the generated markup, so
        // the script at the end and the ids it looks up must use the same value.
        String qs = ApplicationHelper.getScriptName(request);
        String action = "";
        StringBuilder oBuff = new StringBuilder();
        // rpMode picks the switch branch below and is also passed to the final renderPage call.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

        // A scriptname parameter overrides qs. Every character outside letters, digits, underscore
        // and dollar is removed so the value can sit inside ids and JS identifiers, e.g. "my-form
        // 1" becomes "myform1".
        if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "scriptname"))) {
            qs = ApplicationHelper.getParam(request, "scriptname").replaceAll("[^A-Za-z0-9_$]", "");
        }

        String tablename = "";
        String tableDesc = "";
        String locationId = "";
        String fields = "";
        int tableId = 0;

        // A TableID of 0 is rejected here, so no query runs without a table id.
        tableId = ApplicationHelper.getIdParam(request, "TableID");
        if (tableId == 0) {
            throw new ValidationException("Table ID not given");
        }
        // tableId is an int from getIdParam, so only digits reach this query text.
        QueryResult rsSc = db.executeQuery("SELECT * FROM `shareddatabase` where `ID`=" + tableId);

        // The first row supplies the physical table name that the ALTER statements below use, and
        // the description that appears in the delete confirmation alert.
        rsSc.next();
        tablename = rsSc.getString("TableName");
        tableDesc = rsSc.getString("Description");
        locationId = rsSc.getString("LocationID");

        // Modes 1 to 3 add nothing to the buffer; 4 and 5 handle the inline requests; any other
        // value renders the full editor after applying a posted add or edit.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // efp sets one settings column (fu) for one field (fn) to val. The checkboxes and
                // display-order boxes in the field list send exactly these parameters with
                // rpMode=5.
                if (ApplicationHelper.isTrue(ApplicationHelper.getParam(request, "efp"))) {

                    try {
                        String v = ApplicationHelper.getRawParam(request, "fn"),
                                f = ApplicationHelper.getRawParam(request, "fu"),
                                val = ApplicationHelper.getRawParam(request, "val");
                        // The key column may not be the target, in any letter case, so this path
                        // can't rename the settings row away from its physical column.
                        if (f.equalsIgnoreCase("FieldName")) {
                            throw new ValidationException("wrong entry");
                        }

                        // The column name goes through quoteIdentifier and the values through
                        // escapeLiteral. Example: fu=Required, fn=Fab12cd34, val=1, tableId 7
                        // gives UPDATE `shareddatabase_fields` SET `Required` = '1' where
                        // `TableID`='7' and `FieldName` = 'Fab12cd34'.
                        db.executeUpdate("UPDATE `shareddatabase_fields` SET "
                                + quoteIdentifier(f) + " = '" + escapeLiteral(val) + "'" + " where "
                                + "`TableID`='" + tableId + "'" + " and `FieldName` = '" + escapeLiteral(v) + "'  ");

                    } catch (SQLException qex) {

                        // SQL failures go to the shared SQL error handler tagged with this
                        // servlet's info string; any other failure becomes the session error.
                        ApplicationHelper.handleSqlError(db.getWriter(), qex, session, getServletInfo());
                    } catch (Exception e) {
                        session.setError(e.getMessage());
                    }
                    // Runs after both success and failure, so the AJAX caller gets a reply body
                    // either way.
                    ApplicationHelper.appendReply(oBuff, session, null);
                }
                // deletefield drops the physical column first and then its settings row; if the
                // ALTER throws, the settings row stays and the list still matches the table.
                if (ApplicationHelper.isTrue(ApplicationHelper.getParam(request, "deletefield"))) {
                    String json = "";
                    try {

                        String fieldName = ApplicationHelper.getStringParam(request, "Field");
                        // The column name is backtick-quoted by quoteIdentifier, so a name with a
                        // backtick stays a single identifier.
                        db.executeUpdate("ALTER TABLE `" + tablename + "` DROP " + quoteIdentifier(fieldName));
                        db.executeUpdate("delete  from `shareddatabase_fields` where  `TableID`='" + tableId + "' and  `FieldName`= '" + escapeLiteral(fieldName) + "'");

                        // Status="1" is what the deldatasourcefield script checks before it
                        // removes the row from the page.
                        json = "<reply ";
                        json += "Status=\"1\" ";
                        json += "Msg=\"Specified Field Deleted\" ";
                        json += " />";
                    } catch (SQLException qex) {

                        // On an SQL failure json stays empty, so the buffer gets only what the
                        // error handler produced.
                        ApplicationHelper.handleSqlError(db.getWriter(), qex, session, getServletInfo());
                    } catch (Exception e) {
                        // Other failures give Status 0 with the message in both Error and Msg; the
                        // client script shows the Error attribute.
                        json = "<reply ";
                        json += "Status=\"" + 0 + "\" ";
                        json += "Error=\"" + e.getMessage() + "\" ";
                        json += "Msg=\"" + e.getMessage() + "\" ";
                        json += " />";

                    }
                    // The reply is written to the response directly here, instead of being left
                    // only in the buffer for the final page render.
                    ApplicationHelper.appendHtml(oBuff, json);
                    ApplicationHelper.writeResponse(response, oBuff);
                }
                break;
            default:

                //Add field
                if (ApplicationHelper.isTrue(ApplicationHelper.getParam(request, "addfieldstotable"))) {
                    try {
                        ApplicationHelper.loadSettings(request, db, session);
                        // FieldName comes from a hidden input filled with "F" plus eight random
                        // characters when the form is rendered, so the user types only the label
                        // and never the physical column name.
                        String fn = ApplicationHelper.getStringParam(request, "FieldName");
                        String flbl = ApplicationHelper.getStringParam(request, "FieldLabel");
                        // DataType is the option index from dataTypeNames; types 4 and 15 are the
                        // ones whose form shows the list values box.
                        int type = ApplicationHelper.getNumericParam(request, "DataType");
                        String values = ApplicationHelper.getStringParam(request, "ListValues");
                        String hint = ApplicationHelper.getStringParam(request, "FieldHint");
                        String group = ApplicationHelper.getStringParam(request, "FieldGroup");
                        String req = ApplicationHelper.getStringParam(request, "Required");
                        String edit = ApplicationHelper.getStringParam(request, "Editable");
                        String searc = ApplicationHelper.getStringParam(request, "Searchable");
                        String show = ApplicationHelper.getStringParam(request, "ShowinView");
                        String lstvals = "";
                        // List values are split on commas, each piece passed through escapeMessage
                        // and prefixed with a comma, then trimSeparator gets the result with ','
                        // as separator. Example: "red,blue" builds ",red,blue" before the trim.
                        if (type == 4 || type == 15) {
                            String[] listValues = values.split(",");
                            for (String listValue : listValues) {
                                lstvals += "," + ApplicationHelper.escapeMessage(listValue);
                            }
                            lstvals = ApplicationHelper.trimSeparator(lstvals, ',');
                        }
                        // The type index is turned into the SQL column type used in the ALTER
                        // statement.
                        String ut = FieldList.sqlTypeFor(type);
                        // A result of -1 from executeUpdate counts as failure; the exception skips
                        // the settings insert, so no settings row is written for a column that was
                        // never added.
                        Integer unt = db.executeUpdate(" ALTER TABLE `" + tablename + "` ADD " + quoteIdentifier(fn) + " " + ut + "  ");
                        if (unt == -1) {
                            throw new ValidationException("Could Not Alter Table Reason: ");
                        }

                        // Required, Editable, Searchable and ShowinView come from the form's
                        // checkboxes, which send "1" when checked and "0" when not.
                        unt = db.executeUpdate("insert  into `shareddatabase_fields` set  `TableID`='" + tableId + "'"
                                + ",`FieldName`= '" + escapeLiteral(fn) + "'" + ",`FieldLabel`= '" + escapeLiteral(flbl) + "'"
                                + ",`DataType`= '" + type + "'" + ",`FieldHint`= '" + escapeLiteral(hint) + "'"
                                + ",`FieldGroup`= '" + escapeLiteral(group) + "'" + ",`Required`= '" + req + "'"
                                + ",`Editable`= '" + edit + "'" + ",`Searchable`= '" + searc + "'"
                                + ",`ShowinView`= '" + show + "'" + ",`ListValues`= '" + lstvals + "'");
                        // The success message is set only after both the ALTER and the insert have
                        // run.
                        session.setMessage("Specified Field added");

                    } catch (SQLException qex) {
                        ApplicationHelper.handleSqlError(db.getWriter(), qex, session, getServletInfo());

                    } catch (Exception e) {
                        session.setError(e.getMessage());
                    }

                }
                //update Table structure
                if (ApplicationHelper.isTrue(ApplicationHelper.getParam(request, "edittablefields"))) {
                    try {
                        ApplicationHelper.loadSettings(request, db, session);
                        String fn = ApplicationHelper.getStringParam(request, "FieldName");
                        String flbl = ApplicationHelper.getStringParam(request, "FieldLabel");
                        int type = ApplicationHelper.getNumericParam(request, "DataType");
                        // DataTypeOld is filled by the edit script with the field's type when
                        // editing began, so the two parameters differ only if the user changed the
                        // type.
                        int oldType = ApplicationHelper.getNumericParam(request, "DataTypeOld");
                        String values = ApplicationHelper.getStringParam(request, "ListValues");
                        String hint = ApplicationHelper.getStringParam(request, "FieldHint");
                        String group = ApplicationHelper.getStringParam(request, "FieldGroup");

                        String lstvals = "";
                        if (type == 4 || type == 15) {
                            String[] listValues = values.split(",");
                            for (String listValue : listValues) {
                                lstvals += "," + ApplicationHelper.escapeMessage(listValue);
                            }
                            lstvals = ApplicationHelper.trimSeparator(lstvals, ',');
                        }
                        String ut = FieldList.sqlTypeFor(type);
                        Integer unt;
                        // The column is altered only when the type changed. CHANGE repeats the
                        // same name so only the type changes, e.g. old type 1 and new type 4 give
                        // CHANGE `Fxxx` `Fxxx` with the SQL type for 4.
                        if (type != oldType) {
                            unt = db.executeUpdate(" ALTER TABLE `" + tablename + "` CHANGE " + quoteIdentifier(fn) + " " + quoteIdentifier(fn) + " " + ut + "  ");
                            if (unt == -1) {
                                throw new ValidationException("Could Not Alter Table Reason: ");
                            }
                        }
                        // Only label, type, hint, group and list values change here; Required,
                        // Editable, Searchable, ShowinView and DisplayOrder change through the efp
                        // requests.
                        unt = db.executeUpdate("update `shareddatabase_fields` set   `FieldLabel`= '" + escapeLiteral(flbl) + "'"
                                + ",`DataType`= '" + type + "'" + ",`FieldHint`= '" + escapeLiteral(hint) + "'"
                                + ",`FieldGroup`= '" + escapeLiteral(group) + "'" + ",`ListValues`= '" + lstvals + "'" + " where "
                                + "`TableID`='" + tableId + "'" + " and `FieldName`= '" + escapeLiteral(fn) + "'");

                        session.setMessage("Specified Field updated");
                    } catch (SQLException qex) {
                        ApplicationHelper.handleSqlError(db.getWriter(), qex, session, getServletInfo());

                    } catch (Exception e) {
                        session.setError(e.getMessage());
                    }
                }
                // The id qs + "exisitngfields" must keep this exact spelling, because
                // editdatasourcefield hides the list by the same id.
                ApplicationHelper.appendHtml(oBuff, "<div id=\"" + qs + "exisitngfields\" >"
                        + "<h3>" + ApplicationHelper.translate(session, "Existing Fields") + "</h3>"
                        + "<div class=\"scrolldiv table-responsive\">"
                        + "<table class=\"table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th></th>"
                        + "<th>" + ApplicationHelper.translate(session, "Field Name") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Data Type") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "List Values") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Hint") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Group") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Compulsory") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Editable") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Searchable") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Show In Views") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Display Order") + "</th>"
                        + "</tr>"
                        + "             </thead>"
                        + "<tbody>"
                );
                // Fields come back ordered by group, then display order, then data type, and the
                // table rows follow that order.
                QueryResult rsOrdfields = db.executeQuery("select *  from `shareddatabase_fields` where  `TableID`='" + tableId + "' order by `FieldGroup` asc, `DisplayOrder` asc ,`DataType` asc");
                // FieldList turns the query result into the entries read in the loop below.
                FieldList flds = new FieldList(rsOrdfields, session);

                for (FieldDef field : flds.entries) {
                    // Entries whose position is 0 are left out of the table.
                    if (field.position == 0) {
                        continue;
                    }
                    // The URL-encoded name goes into the query strings of the inline onchange
                    // requests.
                    String fnUrl = ApplicationHelper.encodeForUrl(field.fieldName);
                    // Names, labels, list values, hints and groups go through escapeJs and then
                    // escapeHtml, because they sit inside JS string literals inside an HTML
                    // attribute. The edit link removes its own row before it opens the edit form.
                    // The four checkboxes send val 1 or 0 through efp with rpMode=5, and the order
                    // box sends its text value.
                    ApplicationHelper.appendHtml(oBuff, "<tr   ><td>\n"
                            + "<a onclick=\"$(this).parent().parent().remove();  " + qs + "editdatasourcefield('"
                            + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(field.fieldName)) + "','" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(field.label)) + "','" + field.dataType + "','" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(field.listValues))
                            + "','" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(field.hint)) + "','" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(field.group))
                            + "');\" "
                            + "                title=\"Edit Field: " + ApplicationHelper.escapeHtml(field.label) + "\" >"
                            + "<i class=\"taskicon fa fa-pencil\"/>"
                            + "</a>"
                            + "<a  onclick=\"" + qs + "deldatasourcefield(this,'" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(field.fieldName)) + "','" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(field.label)) + "');\" "
                            + "title=\"Delete Field: " + ApplicationHelper.escapeHtml(field.label) + "\" >"
                            + "<i class=\"taskicon red fa fa-times \"  />"
                            + "</a>"
                            + "</td>"
                            + "<td>" + ApplicationHelper.escapeHtml(field.label) + "</td>"
                            + "<td>" + field.sqlType + "</td>"
                            + "<td>" + ApplicationHelper.escapeHtml(field.listValues) + "</td>"
                            + "<td>" + ApplicationHelper.escapeHtml(field.hint) + "</td>"
                            + "<td>" + ApplicationHelper.escapeHtml(field.group) + "</td>"
                            + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" "
                            + "onchange=\"$.ajax('CustomModule_StructureEdit.jsp?efp=1&fu=Required&rpMode=5"
                            + "&fn=" + fnUrl + "&TableID=" + tableId + "&val='+(this.checked?1:0))\" "
                            + (field.required ? " checked " : "")
                            + " /></td>"
                            + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" "
                            + "onchange=\"$.ajax('CustomModule_StructureEdit.jsp?efp=1&fu=Editable&rpMode=5"
                            + "&fn=" + fnUrl + "&TableID=" + tableId + "&val='+(this.checked?1:0))\" "
                            + (field.editable ? " checked " : "")
                            + " /></td>"
                            + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" "
                            + "onchange=\"$.ajax('CustomModule_StructureEdit.jsp?efp=1&fu=Searchable&rpMode=5"
                            + "&fn=" + fnUrl + "&TableID=" + tableId + "&val='+(this.checked?1:0))\" "
                            + (field.searchable ? " checked " : "")
                            + " /></td>"
                            + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" "
                            + "onchange=\"$.ajax('CustomModule_StructureEdit.jsp?efp=1&fu=ShowinView&rpMode=5"
                            + "&fn=" + fnUrl + "&TableID=" + tableId + "&val='+(this.checked?1:0))\" "
                            + (field.shownInView ? " checked " : "")
                            + " /></td>"
                            + "<td><input type=\"text\"  value=\"" + field.displayOrder + "\""
                            + " onchange=\"$.ajax('CustomModule_StructureEdit.jsp?efp=1&fu=DisplayOrder&rpMode=5"
                            + "&fn=" + fnUrl + "&TableID=" + tableId + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"
                            + "</tr>");
                }
                // The add form posts back to this servlet with no rpMode field of its own, so its
                // addfieldstotable flag is handled in this default branch.
                ApplicationHelper.appendHtml(oBuff, "</tbody></table></div></div><hr/>"
                        + "             <form id=\"" + qs + "editid\"   targetcontainer=\"1\" "
                        + "action=\"" + "CustomModule_StructureEdit.jsp" + "\" method=\"post\" class=\"dataentryform form-horizontal hideonprint \" >"
                        + "");
                // The shared hidden inputs go in before the form's own fields.
                ApplicationHelper.writeHiddenInputs(oBuff, qs, session);

                // A new random FieldName is made on every render, so each added field gets its own
                // column name starting with F.
                ApplicationHelper.appendHtml(oBuff, "<h3>" + ApplicationHelper.translate(session, "Add Field") + "</h3>"
                        + "    <input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                        + "    <input name=\"TableID\" type=\"hidden\"  value=\"" + (tableId) + "\" />"
                        + "    <input name=\"FieldName\" type=\"hidden\"  value=\"F" + ApplicationHelper.randomId(8) + "\" />");
                ApplicationHelper.appendTextInputMaxLength(oBuff, session, "FieldLabel", "", ApplicationHelper.translate(session, "Field Name"), 64);

                // The add and edit selects both trigger the show/hide of the list values box for
                // types 4 and 15.
                ApplicationHelper.appendFormGroupStart(oBuff, session, ApplicationHelper.translate(session, "Data Type"));
                ApplicationHelper.appendHtml(oBuff, "<select class=\"form-control\"   name=\"DataType\" required  "
                        + "onchange=\"if(this.value==4 || this.value==15) $('#" + qs
                        + "listvaluesadd').show(); else $('#" + qs + "listvaluesadd').hide();\" >"
                        + "<option value=\"\">" + ApplicationHelper.translate(session, "Select") + "</option>");
                // Option values are array indexes and empty names are skipped, so the numbers in
                // the form match the ones sqlTypeFor gets even when the array has gaps.
                String[] dts = FieldList.dataTypeNames(session);
                for (int i = 0; i < dts.length; i++) {
                    if (!dts[i].isEmpty()) {
                        ApplicationHelper.appendHtml(oBuff, "<option value=\"" + i + "\">" + dts[i] + "</option>");
                    }
                }
                ApplicationHelper.appendHtml(oBuff, "</select>");
                ApplicationHelper.appendFormGroupEnd(oBuff, session);
                // This wrapper is the element the select's onchange shows or hides by id.
                ApplicationHelper.appendHtml(oBuff, "<div id=\"" + qs + "listvaluesadd\">");
                ApplicationHelper.appendTextareaInput(oBuff, session, "ListValues", "", ApplicationHelper.translate(session, "List Values(Separated by coma)"), null, false, "maxlength", "65000", "rows", "3");
                ApplicationHelper.appendHtml(oBuff, "</div>");

                ApplicationHelper.appendOptionalTextInputMaxLength(oBuff, session, "FieldHint", "", ApplicationHelper.translate(session, "Field Hint"), 30);
                ApplicationHelper.appendOptionalTextInputMaxLength(oBuff, session, "FieldGroup", "", ApplicationHelper.translate(session, "Field Group"), 64);

                // New fields default to not compulsory but editable, searchable and shown in
                // views.
                ApplicationHelper.appendCheckboxInput(oBuff, session, "Required", "1", "0", false, "Compulsory during record entry", null);
                ApplicationHelper.appendCheckboxInput(oBuff, session, "Editable", "1", "0", true, "Editable during record edit", null);
                ApplicationHelper.appendCheckboxInput(oBuff, session, "Searchable", "1", "0", true, "Searchable during record view", null);
                ApplicationHelper.appendCheckboxInput(oBuff, session, "ShowinView", "1", "0", true, "Show in records view", null);

                // The edit form starts hidden with display none; only editdatasourcefield shows
                // it.
                ApplicationHelper.appendHtml(oBuff, "    <p class='right'> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Save  Field\" /></p>"
                        + "    </form>"
                        + "     <form style=\" display: none;\" id=\"" + qs + "editfiled\" targetcontainer=\"1\""
                        + "   action=\"CustomModule_StructureEdit.jsp\" method=\"post\" class=\"dataentryform form-horizontal hideonprint \" >"
                        + "");
                ApplicationHelper.writeHiddenInputs(oBuff, qs, session);
                // FieldName_ and DataTypeOld_ start empty and are filled by editdatasourcefield
                // before the form can be submitted.
                ApplicationHelper.appendHtml(oBuff, "<h3>" + ApplicationHelper.translate(session, "Edit Specified Field") + "</h3>"
                        + "    <input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                        + "    <input name=\"TableID\" type=\"hidden\"  value=\"" + tableId + "\" />"
                        + "    <input name=\"FieldName\" type=\"hidden\"  value=\"\" id=\"" + qs + "FieldName_\" />"
                        + "    <input name=\"DataTypeOld\" type=\"hidden\"  value=\"\" id=\"" + qs + "DataTypeOld_\" />");
                // Every edit input carries an id ending in an underscore, which the script uses to
                // fill it.
                ApplicationHelper.appendTextInputWithPlaceholderMaxLength(oBuff, session, "FieldLabel", "", ApplicationHelper.translate(session, "Field Name"), qs + "FieldLabel_", 64);
                ApplicationHelper.appendFormGroupStart(oBuff, session, ApplicationHelper.translate(session, "Data Type"));
                ApplicationHelper.appendHtml(oBuff, "<select class=\"form-control\"   name=\"DataType\" required id=\"" + qs + "DataType_\" "
                        + "onchange=\"if(this.value==4 || this.value==15) $('#" + qs + "listvaluesedit').show(); "
                        + "else $('#" + qs + "listvaluesedit').hide();\" >"
                        + "<option value=\"\">" + ApplicationHelper.translate(session, "Select") + "</option>");
                // The same dts array drives this select, so add and edit offer the same types with
                // the same values.
                for (int i = 0; i < dts.length; i++) {
                    if (!dts[i].isEmpty()) {
                        ApplicationHelper.appendHtml(oBuff, "<option value=\"" + i + "\">" + dts[i] + "</option>");
                    }
                }
                ApplicationHelper.appendHtml(oBuff, "</select>");
                ApplicationHelper.appendFormGroupEnd(oBuff, session);
                ApplicationHelper.appendHtml(oBuff, "<div id=\"" + qs + "listvaluesedit\">");
                ApplicationHelper.appendTextareaInput(oBuff, session, "ListValues", "", ApplicationHelper.translate(session, "List Values(Separated by coma)"), null, false, "maxlength", "65000", "rows", "3", "id", qs + "ListValues_");
                ApplicationHelper.appendHtml(oBuff, "</div>");
                ApplicationHelper.appendOptionalTextInputWithIdMaxLength(oBuff, session, "FieldHint", "", ApplicationHelper.translate(session, "Field Hint"), qs + "FieldHint_", 30);
                ApplicationHelper.appendOptionalTextInputWithIdMaxLength(oBuff, session, "FieldGroup", "", ApplicationHelper.translate(session, "Field Group"), qs + "FieldGroup_", 64);

                // editdatasourcefield hides the list and the add form, shows the edit form and
                // copies the row's values into the inputs. It puts the type into both DataType_
                // and DataTypeOld_ and then fires change so the list box matches the type.
                // deldatasourcefield asks for confirmation, posts deletefield with rpMode 5 and
                // reads the XML reply. A non-1 Status shows the Error text, and -1 also shows the
                // login lock; on success it removes the row. tableDesc is written straight into
                // the alert text.
                ApplicationHelper.appendHtml(oBuff, "    <p class='right'> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Save Edited Field\" /></p>"
                        + "    </form>"
                        + "    <script>        \n"
                        + "         function " + qs + "editdatasourcefield(fieldname,fieldlabel,datatype,listvalues,fieldhint,fieldgroup)\n"
                        + "         {"
                        + "           $('#" + qs + "exisitngfields').hide();\n"
                        + "           $('#" + qs + "editid').hide();\n"
                        + "            $('#" + qs + "editfiled').show();\n"
                        + "$$('" + qs + "FieldName_').value=fieldname;\n"
                        + "$$('" + qs + "FieldLabel_').value=fieldlabel;\n"
                        + "$$('" + qs + "DataType_').value=datatype;\n"
                        + "$$('" + qs + "DataTypeOld_').value=datatype;\n"
                        + "$$('" + qs + "FieldHint_').value=fieldhint;\n"
                        + "$$('" + qs + "FieldGroup_').value=fieldgroup;\n"
                        + "$$('" + qs + "ListValues_').value=listvalues;\n"
                        + "$('#" + qs + "DataType_').change();\n"
                        + " "
                        + "         }\n"
                        + "       \n"
                        + "     function " + qs + "deldatasourcefield(ele,field,fieldlabel)\n"
                        + "     {\n"
                        + "            if(confirm('Are you sure you want to delete the Field Coloum: '+fieldlabel+'? \\nthis will delete the entire data in that coloum for all records in the module'))\n"
                        + "            {\n"
                        + "             var     obj={\n"
                        + "\t\tTableID:'" + tableId + "',"
                        + "                Field:field,"
                        + "                save:1,"
                        + "                deletefield:'1',"
                        + "                rpMode:'5'"
                        + "                 }\n"
                        + "                $.post('CustomModule_StructureEdit.jsp', obj,\n"
                        + "                          function(data)\n"
                        + "                          {"
                        + "                                var root = data.getElementsByTagName('reply').item(0);"
                        + "                                if(root!=null)"
                        + "                                {"
                        + "                                      var  status=root.getAttribute('Status');"
                        + "                                        if(status!=\"1\")"
                        + "                                        {"
                        + "                                                pU.showErrorAlert(root.getAttribute('Error'));\n"
                        + "                                               if(status==-1) pU.showScreenLoginLock();\n"
                        + "                                                return;\n"
                        + "                                        }\n"
                        + "                                        alert('Specified coloum in module: " + tableDesc + " deleted');\n"
                        + "                               $(ele).parent().parent().remove();"
                        + "                                }"
                        + "                                else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"
                        + "                    },\"xml\" "
                        + "                  );\n"
                        + "            }\n"
                        + "     }\n"
                        + "    </script>");
                break;
        }
        // Every branch ends here, passing the translated title, the buffer and rpMode to the
        // shared renderer.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Custom Module - Modify Structure"), oBuff, rpMode, false);
    }

    // Wraps a name in backticks and doubles any backtick inside it, e.g. a`b becomes `a``b`, so
    // the name is read as one identifier.
    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    // Backslashes are doubled before quotes are escaped. In the other order the backslash added
    // before each quote would itself be doubled, leaving the quote unescaped. Example: O'Brien
    // becomes O\'Brien.
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // This string is passed to handleSqlError in every SQL catch block above.
    @Override
    public String getServletInfo() {
        return "CustomModule_StructureEdit";
    }
}
