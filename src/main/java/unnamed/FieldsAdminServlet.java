/*
 * Lets an administrator add, rename, retype, delete and reorder extra columns of the staff_cust
 * table, keeping one description row per column in staff_cust_fields. When rpMode is not 1 to 5,
 * renderPage emits the management page: an add form, a hidden edit form and a script block that
 * holds the column names of staff and client functions that call back into this servlet. Those
 * callbacks use rpMode 5 with a flag parameter (getfields, addfieldstotable, edittablefields, efp
 * or deletefield) that selects a block in the 4/5 case. Each structural change alters staff_cust
 * first and then writes the description table, with names and text values passed through the
 * quoting helpers at the bottom.
 */
package unnamed;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * This servlet is for adding fields at the table level and Arranging them
 */
@WebServlet(name = "Admin_Sett_CustFields2", urlPatterns = { "/Admin_Sett_CustFields2", "/Admin_Sett_CustFields2.jsp" })
public class FieldsAdminServlet extends ApplicationServlet {

    // Single entry point for both the full page and the ajax calls. After the access and
    // permission checks it branches on rpMode, fills htmlpagecontent, and always finishes with
    // ApplicationHelper.renderPage, so ajax replies also pass through that call.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, connection);
        ApplicationHelper.checkPermission(request, session, connection, "182", true);
        StringBuilder htmlpagecontent = new StringBuilder();
        // scriptname prefixes every element id and generated JavaScript function name, so the
        // page's ids and functions carry a common prefix. The getfields block may replace it with
        // the value the page sends back, so the generated onclick handlers call the functions
        // defined by the page.
        String scriptname = ApplicationHelper.getScriptName(request);

        // Values 1 to 3 add no content, 4 and 5 run the ajax blocks below, and any other value
        // builds the full management page.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        String title = session.getProductName() + " Add Fields";
        // tablename holds the real data columns that are altered; fildstb holds one description
        // row per added column, keyed by FieldName.
        String tablename = "staff_cust";
        String fildstb = "staff_cust_fields";
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // Delete path, posted by the page's deldatasourcefield function with Field set to
                // the column name. The reply is a single XML element rather than the session-based
                // reply the other blocks use.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "deletefield"))) {
                    String responsetext = "";
                    try {
                        String field = ApplicationHelper.getRequestParam(request, "Field");
                        if (ApplicationHelper.isBlank(field)) throw new ValidationException(
                                "No Field  Provided");
                        // The column is dropped before its description row is removed, so if the
                        // ALTER throws, the catch is reached and the description row stays in
                        // place.
                        String sql = "ALTER TABLE `" + tablename + "` DROP `" + sqlIdentifier(field) + "`";
                        connection.executeUpdate(sql);
                        sql = "DELETE FROM `" + fildstb + "` WHERE `FieldName` = '" + sqlLiteral(field) + "' ";

                        connection.executeUpdate(sql);
                        ApplicationHelper.logActivity(request, session, connection,
                                ApplicationHelper.translate(session, "Removed") + " " + ApplicationHelper.translate(session, "Field") + " " + field + " "
                                    + ApplicationHelper.translate(session, "from") + ":" + title);
                        session.setMessage("Specified Field  Deleted");
                        // deldatasourcefield reads the Status attribute of this reply element; "1"
                        // makes it show a confirmation and reload the field list.
                        responsetext = "<reply ";
                        responsetext += "Status=\"1\" ";
                        responsetext += "Msg=\"Specified Field  Deleted\" ";

                        responsetext += " />";
                    } catch (SQLException e) {
                        // Database errors are only logged here, with getServletInfo naming the
                        // source.
                        ApplicationHelper.logError(connection.getWriter(), e, session, getServletInfo());
                    } catch (Exception e) {
                        // Any other exception, including the ValidationException for a blank
                        // Field, becomes Status "0" with the message in both Error and Msg; the
                        // client shows the Error attribute and also treats Status -1 as a
                        // lock-screen signal.
                        responsetext = "<reply ";
                        responsetext += "Status=\"0\" ";
                        responsetext += "Error=\"" + e.getMessage() + "\" ";
                        responsetext += "Msg=\"" + e.getMessage() + "\" ";
                        responsetext += " />";
                    }
                    // The XML is written to the response at once. The later flag checks and the
                    // final renderPage call still run in the same request.
                    ApplicationHelper.appendXml(htmlpagecontent, responsetext);
                    ApplicationHelper.writeResponse(response, htmlpagecontent);
                }
                // Add path, posted by the add form. The six arrays are parallel: row i of the form
                // supplies field[i], field_type[i], length[i], ShowSearch[i], ShowView[i] and
                // ListValues[i], so each array must have at least as many entries as field[].
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "addfieldstotable"))) {
                    try {
                        String[] fields = ApplicationHelper.getParamValues(request, "field[]");
                        String[] fieldtype = ApplicationHelper.getParamValues(request, "field_type[]");
                        String[] length = ApplicationHelper.getParamValues(request, "length[]");
                        String[] ShowSrch = ApplicationHelper.getParamValues(request, "ShowSearch[]");
                        String[] Showview = ApplicationHelper.getParamValues(request, "ShowView[]");
                        String[] ListValues = ApplicationHelper.getParamValues(request, "ListValues[]");
                        // The count is taken from field[] only; an empty or missing list is
                        // rejected before any SQL is built.
                        int lustOfFields = ApplicationHelper.countItems(fields);
                        if (lustOfFields <= 0) throw new ValidationException(
                                "No Additional Fields Provided");
                        // One ALTER statement with one ADD clause per field and one multi-row
                        // INSERT are accumulated, so all new columns are added in a single
                        // statement.
                        String SQLcommand = "  ALTER TABLE `" + tablename + "` ";
                        String insertSql = "INSERT INTO `" + fildstb
                            + "` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ListValues`) VALUES ";
                        for (int i = 0; i < lustOfFields; i++) {
                            String zfield = ApplicationHelper.trimValue(fields[i]);
                            // A field whose normalised name matches ID is skipped in both
                            // statements; the page's existing-field list also contains '__ID' for
                            // the same reason.
                            if (ApplicationHelper.isType(ApplicationHelper.normalizeType(zfield), "ID")) continue;
                            String label = ApplicationHelper.replaceAll("_", " ", zfield);
                            String ztype = ApplicationHelper.trimValue(fieldtype[i]);
                            String length_ = ApplicationHelper.trimValue(length[i]);
                            // The length is cut to its first three characters, matching the
                            // maxlength of 3 on the form input; for example "1000" becomes "100".
                            if (length_ != null && length_.length() > 3) {
                                length_ = length_.substring(0, 3);
                            }
                            String fieldCommand = "";
                            // DECIMAL, BOOL and THREESTATES get fixed definitions and ignore the
                            // length. THREESTATES defaults to -1, so a row not yet set differs
                            // from 0 and 1.
                            if (ApplicationHelper.isType(ztype, "DECIMAL")) {

                                fieldCommand = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.isType(ztype, "BOOL")) {
                                fieldCommand = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.isType(ztype, "THREESTATES")) {
                                fieldCommand = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } else if (ApplicationHelper.isType(ztype, "LIST")) {
                                // LIST columns are stored as VARCHAR of the given length, so a
                                // numeric length is required; the allowed values themselves only
                                // go into the ListValues description column.
                                if (!ApplicationHelper.isNumeric(length_)) throw new ValidationException("Enter a valid length for list fields");
                                fieldCommand = " VARCHAR( " + length_ + ") NOT NULL DEFAULT ''";
                            } else {
                                // Any other type is placed verbatim into the SQL, so it must be
                                // one of the six names isOfferedType accepts. For example, INT
                                // with length "11" gives "INT(11) NULL", and TEXT with an empty
                                // length gives "TEXT NULL".
                                if (!isOfferedType(ztype)) throw new ValidationException("Invalid data type");
                                if (ApplicationHelper.isNumeric(length_)) fieldCommand = ztype + "(" + length_ + ") NULL";
                                else fieldCommand = ztype + " NULL";
                            }

                            // Every clause ends with a comma; the trailing one is stripped after
                            // the loop.
                            SQLcommand += "ADD `" + sqlIdentifier(zfield) + "` " + fieldCommand + " ,";
                            String showSearch = ApplicationHelper.trimValue(ShowSrch[i]);
                            String showView = ApplicationHelper.trimValue(Showview[i]);
                            String listValue = ApplicationHelper.trimValue(ListValues[i]);
                            // Unticked or absent switches arrive blank and are stored as "0", so
                            // ShowSearch and ShowView always hold a value.
                            if (ApplicationHelper.isBlank(showSearch)) showSearch = "0";
                            if (ApplicationHelper.isBlank(showView)) showView = "0";
                            String datatype = ApplicationHelper.trimValue(fieldtype[i]);
                            // A non-numeric length is written as the bare keyword NULL, which is
                            // why the Length value is not quoted in the tuple below.
                            if (!ApplicationHelper.isNumeric(length_)) length_ = "NULL";
                            // Each tuple holds label, column name, the type as chosen on the form
                            // (LIST, BOOL and so on, not the SQL definition), the length, both
                            // flags and the list values.
                            insertSql += "('" + sqlLiteral(label) + "','" + sqlLiteral(zfield) + "', '" + sqlLiteral(datatype) + "', " + length_ + ", '"
                                + sqlLiteral(showSearch) + "', '" + sqlLiteral(showView) + "', '" + sqlLiteral(listValue) + "') ,";
                        }
                        SQLcommand = ApplicationHelper.removeTrailingChar(SQLcommand, ',');
                        insertSql = ApplicationHelper.removeTrailingChar(insertSql, ',');
                        // execute the alter table command before recording the
                        // information
                        connection.executeUpdate(SQLcommand);
                        // The INSERT runs only after the ALTER has succeeded. A zero row count
                        // from the INSERT is turned into an error message for the session.
                        if (connection.executeUpdate(insertSql) == 0) {
                            throw new ValidationException("Could Not Alter Table Reason: ");
                        }
                        ApplicationHelper.logActivity(request, session, connection,
                            ApplicationHelper.translate(session, "Added") + " " + ApplicationHelper.translate(session, "Fields") + " "
                                + ApplicationHelper.translate(session, "to") + ":" + title);
                        session.setMessage("Specified Fields added");

                    } catch (SQLException e) {
                        ApplicationHelper.logError(connection.getWriter(), e, session, getServletInfo());
                    } catch (Exception e) {
                        // Validation and other errors become the session error message, which the
                        // reply below is built from.
                        session.setErrorMessage(e.getMessage());
                    }
                    ApplicationHelper.appendReply(htmlpagecontent, session, null);
                }
                // Edit path, posted by the hidden edit form that editdatasourcefield fills.
                // oldfield[i] is the column name when editing began and field[i] is the new name,
                // so a rename and a type change go through the same clause.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "edittablefields"))) {
                    try {
                        String m = "";
                        String[] oldfield = ApplicationHelper.getParamValues(request, "oldfield[]");
                        String[] field = ApplicationHelper.getParamValues(request, "field[]");
                        String[] fieldtype = ApplicationHelper.getParamValues(request, "field_type[]");
                        String[] length = ApplicationHelper.getParamValues(request, "length[]");
                        String[] List_Values = ApplicationHelper.getParamValues(request, "ListValues[]");
                        int lustOfFields = ApplicationHelper.countItems(field);
                        if (lustOfFields <= 0) throw new ValidationException(
                                "Fields not provided");
                        // All CHANGE clauses go into one ALTER statement, built in a first pass
                        // over the rows.
                        String sqlfieldstructure = "                ALTER TABLE `" + tablename + "` ";
                        for (int i = 0; i < lustOfFields; i++) {
                            String zfield = ApplicationHelper.trimValue(field[i]);
                            if (ApplicationHelper.isType(ApplicationHelper.normalizeType(zfield), "ID")) continue;
                            // oldfield[] must be parallel to field[]; each edit row carries one
                            // hidden oldfield input next to its field input.
                            String oldfield_ = ApplicationHelper.trimValue(oldfield[i]);
                            String ztype = ApplicationHelper.trimValue(fieldtype[i]);
                            String Length = ApplicationHelper.trimValue(length[i]);
                            // The length is truncated to three characters for the column
                            // definition, the same way as in the add path.
                            if (Length != null && Length.length() > 3) {
                                Length = Length.substring(0, 3);
                            }

                            String fieldCommand = "";
                            if (ApplicationHelper.isType(ztype, "DECIMAL")) {

                                fieldCommand = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.isType(ztype, "BOOL")) {
                                fieldCommand = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.isType(ztype, "THREESTATES")) {
                                fieldCommand = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } else if (ApplicationHelper.isType(ztype, "LIST")) {
                                if (!ApplicationHelper.isNumeric(Length)) throw new ValidationException("Enter a valid length for list fields");
                                fieldCommand = " VARCHAR( " + Length + ") NOT NULL DEFAULT ''";
                            } else {
                                if (!isOfferedType(ztype)) throw new ValidationException("Invalid data type");
                                if (ApplicationHelper.isNumeric(Length)) fieldCommand = ztype + "(" + Length + ") NULL";
                                else fieldCommand = ztype + " NULL";
                            }

                            // CHANGE `old` `new` definition renames and redefines in one step;
                            // when the two names are equal, only the definition changes.
                            sqlfieldstructure += "CHANGE `" + sqlIdentifier(oldfield_) + "` `" + sqlIdentifier(ApplicationHelper.trimValue(zfield)) + "` "
                                + fieldCommand + " ,";

                        }
                        sqlfieldstructure = ApplicationHelper.removeTrailingChar(sqlfieldstructure, ',');
                        // The ALTER runs before any description row is touched, so a failing
                        // column change leaves staff_cust_fields as it was.
                        connection.executeUpdate(sqlfieldstructure);
                        // A second pass over the same rows updates the description rows. It
                        // repeats the ID skip so the rows it updates are the ones that were
                        // altered.
                        for (int i = 0; i < lustOfFields; i++) {
                            String zfield = ApplicationHelper.trimValue(field[i]);
                            if (ApplicationHelper.isType(ApplicationHelper.normalizeType(zfield), "ID")) continue;
                            String oldfield_ = ApplicationHelper.trimValue(oldfield[i]);
                            String label = ApplicationHelper.replaceAll("_", " ", zfield);
                            String ztype = ApplicationHelper.trimValue(fieldtype[i]);
                            String length_ = ApplicationHelper.trimValue(length[i]);
                            String listvalues = ApplicationHelper.trimValue(List_Values[i]);
                            if (!ApplicationHelper.isNumeric(length_)) length_ = "NULL";
                            // Rows are matched by the old name and given the new name, label,
                            // type, length and list values. ShowSearch, ShowView and DisplayOrder
                            // are not part of this UPDATE and keep their stored values.
                            String updateSql = ("UPDATE `" + fildstb + "` SET " + "`FieldLabel` = '" + sqlLiteral(label) + "',"
                                + "`FieldName` = '" + sqlLiteral(zfield) + "'," + "`DataType` = '" + sqlLiteral(ztype) + "',"
                                + "`Length` = " + length_ + "," + "`ListValues` = '" + sqlLiteral(listvalues) + "'"
                                + " where `FieldName` = '" + sqlLiteral(oldfield_) + "'  ");
                            connection.executeUpdate(updateSql);

                        }
                        ApplicationHelper.logActivity(request, session, connection,
                            ApplicationHelper.translate(session, "Updated") + " " + ApplicationHelper.translate(session, "Fields") + " "
                                + ApplicationHelper.translate(session, "in") + ":" + title);
                        session.setMessage("Specified Fields updated");

                    } catch (SQLException e) {
                        ApplicationHelper.logError(connection.getWriter(), e, session, getServletInfo());
                    } catch (Exception e) {
                        session.setErrorMessage(e.getMessage());
                    }
                    ApplicationHelper.appendReply(htmlpagecontent, session, null);
                }
                // Single-property update sent by the checkboxes and order inputs of the field
                // list: fieldname picks the row, fu names the description column (ShowSearch,
                // ShowView or DisplayOrder in the generated markup) and val is the new value.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "efp"))
                    || ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "editfieldorder"))) {

                    try {
                        String fieldname = ApplicationHelper.getParamOrEmpty(request, "fieldname");//this is the field we that we want to change one of its propertyes
                        String fieldToUpdateProp = ApplicationHelper.getParamOrEmpty(request, "fu");//one of its property e.g show search,show view
                        String value = ApplicationHelper.getParamOrEmpty(request, "val");//the value it will  attain
                        // When val is blank, the order parameter is used, so either name can carry
                        // the value; a blank value from both is rejected.
                        if (ApplicationHelper.isBlank(value)) value = ApplicationHelper.getParamOrEmpty(request, "order");
                        if (ApplicationHelper.isBlank(value)) throw new ValidationException(
                                "Wrong data entry");
                        // fu may not equal the field name, ignoring case; for example fieldname
                        // "ShowView" with fu "showview" is rejected.
                        if (fieldname.equalsIgnoreCase(fieldToUpdateProp)) throw new ValidationException(
                                "Wrong data entry");

                        // fu is used as a column name and is quoted with backticks; the value is
                        // always written as a quoted string, including numbers such as
                        // DisplayOrder.
                        String updateSql = ("UPDATE `" + fildstb + "` SET "
                            + ("`" + sqlIdentifier(fieldToUpdateProp) + "` = '" + sqlLiteral(value) + "'") + " where `FieldName` = '" + sqlLiteral(fieldname) + "'  ");
                        connection.executeUpdate(updateSql);

                    } catch (SQLException e) {
                        ApplicationHelper.logError(connection.getWriter(), e, session, getServletInfo());
                    } catch (Exception e) {
                        session.setErrorMessage(e.getMessage());
                    }
                    ApplicationHelper.appendReply(htmlpagecontent, session, null);
                }
                // Returns the HTML table of existing description rows that loadtablestructure
                // loads into the exisitngfields div.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "getfields"))) {
                    if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "scriptname"))) {
                        scriptname = ApplicationHelper.getRequestParam(request, "scriptname");
                        // The page passes its own prefix back, and only letters, digits,
                        // underscore and dollar are kept, because the value is placed inside
                        // JavaScript function names in the onclick attributes.
                        if (scriptname != null) scriptname = scriptname.replaceAll("[^A-Za-z0-9_$]", "");
                    }
                    String fieldsHtml = "";
                    try {
                        // Rows come back in DisplayOrder order, which is the order the order
                        // inputs edit.
                        QueryResult qresults = connection.executeQuery("SELECT * FROM `" + fildstb + "` order by `DisplayOrder` asc");
                        {
                            fieldsHtml += "<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" >"
                                + "<thead>" + "<tr>"
                                + "<th></th>"
                                + "             <th>"
                                + ApplicationHelper.translateLabel(session, "Field Name")
                                + "</th>"
                                + "    <th>"
                                + ApplicationHelper.translateLabel(session, "Data Type")
                                + "</th>"
                                + "    <th>" + ApplicationHelper.translateLabel(session, "Length") + "</th>"
                                + "<th>" + ApplicationHelper.translateLabel(session, "List Values") + "</th>"
                                + "       <th title=\"Show In Search Forms\">" + ApplicationHelper.translateLabel(session, "In Search") + "</th>"
                                + "<th title=\"Show When View the table data\">" + ApplicationHelper.translateLabel(session, "In Views") + "</th>"
                                + "<th>" + ApplicationHelper.translateLabel(session, "Display Order") + "</th>"
                                + "</tr>"
                                + "             </thead>"
                                + "<tbody>";
                            while (qresults.next()) {
                                String len_ = "";
                                String datatpe = qresults.getString("DataType");
                                // A Length of zero or less (for example a stored NULL read as 0)
                                // is shown as empty.
                                if (qresults.getInt("Length") > 0) len_ = qresults.getString("Length");
                                // The stored type is turned into the value the type select
                                // understands: BOOL-like types become bool with no length, VARCHAR
                                // is shown as STRING (mapped back to VARCHAR by
                                // editdatasourcefield), and real as DECIMAL.
                                if (ApplicationHelper.isType(ApplicationHelper.normalizeType(datatpe), "BOOL")) {
                                    datatpe = "bool";
                                    len_ = "";
                                }
                                if (ApplicationHelper.isType(datatpe, "VARCHAR")) datatpe = "STRING";
                                if (ApplicationHelper.isType(datatpe, "real")) datatpe = "DECIMAL";

                                // The edit link removes its row from the list and opens the edit
                                // form for that field; the delete link asks for confirmation and
                                // posts deletefield. Names and list values pass through escapeJs
                                // and then escapeHtml because they sit inside a JavaScript string
                                // inside an HTML attribute. The two checkboxes send val as 1 or 0,
                                // and the order box sends its text through the efp path.
                                fieldsHtml += "<tr><td><a "
                                    + "onclick=\"$(this).parent().parent().remove(); " + scriptname + "editdatasourcefield" + "('"
                                    + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(qresults.getString("FieldName"))) + "','" + ApplicationHelper.normalizeType(datatpe)
                                    + "','" + len_
                                    + "','" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(qresults.getString("ListValues"))) + "');\" " + "title=\"Edit Field: "
                                    + ApplicationHelper.escapeHtml(qresults.getString("FieldName")) + "\">"
                                    + "<i class=\"taskicon fa fa-pencil\"/>" + "</a>"
                                    + "<a onclick=\"" + scriptname + "deldatasourcefield" + "('" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(qresults.getString("FieldName")))
                                    + "','" + ApplicationHelper.normalizeType(datatpe) + "','" + len_ + "');\" "
                                    + "title=\"Delete Field: " + ApplicationHelper.escapeHtml(qresults.getString("FieldName"))
                                    + "\">"
                                    + "<i class=\"taskicon red fa fa-times \"  />" + "</a>"
                                    + "</td>" + "<td>" + ApplicationHelper.escapeHtml(qresults.getString("FieldName")) + "</td>" + "<td>"
                                    + ApplicationHelper.normalizeType(datatpe) + "</td>" + "<td>" + len_ + "</td>" + "<td>"
                                    + ApplicationHelper.escapeHtml(qresults.getString("ListValues")) + "</td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('"
                                    + "Admin_Sett_CustFields2.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname="
                                    + ApplicationHelper.encodeForUrl(qresults.getString("FieldName")) + "&val='+(this.checked?1:0))\" "
                                    + (qresults.getInt("ShowSearch") == 1 ? " checked " : "") + " /></td>" + "<td>"
                                    + "<input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('"
                                    + "Admin_Sett_CustFields2.jsp?efp=1&fu=ShowView&rpMode=5&fieldname="
                                    + ApplicationHelper.encodeForUrl(qresults.getString("FieldName")) + "&val='+(this.checked?1:0))\" "
                                    + (qresults.getInt("ShowView") == 1 ? " checked " : "") + " /></td>" + "<td>"
                                    + "<input type=\"text\" " + " value=\"" + qresults.getString("DisplayOrder") + "\" "
                                    + "onchange=\"$.ajax('"
                                    + "Admin_Sett_CustFields2.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname="
                                    + ApplicationHelper.encodeForUrl(qresults.getString("FieldName")) + "&val='+this.value)\" "
                                    + " size=\"2\" maxlength=\"2\" /></td>" + "</tr>";
                            }

                            // The closing tags are added here, so the table is only appended when
                            // the query and the loop finish without an exception.
                            ApplicationHelper.appendXml(htmlpagecontent, fieldsHtml + "</tbody></table></div>");
                        }
                    } catch (Exception e) {
                        // Any failure here, including a database error, becomes the session error
                        // message and no table is appended.
                        session.setErrorMessage(e.getMessage());
                    }
                }
                break;
            // Full management page. The markup opens a script element that is filled by
            // writeExistingFields and the script text below and closed at the end of that text.
            default:
                ApplicationHelper.appendXml(htmlpagecontent, "");
                // The first form posts addfieldstotable with one row per click on "+ Add field",
                // each row holding name, type select, length, list values and two switches. The
                // second form, hidden at first, posts edittablefields with the rows that
                // editdatasourcefield appends. Both forms carry the same regeditform id text and
                // name their reset handlers, which clear their rows and reload the field list.
                String scriptfunctions = "<div id=\"" + scriptname + "datasourceedit\" class=\"datasourcedivs\" >" + "<h3>"
                    + ApplicationHelper.translateLabel(session, "Existing Fields") + "</h3>" + " \t<div id=\""
                    + scriptname + "exisitngfields\" >" + "</div>"
                    + "<form id=\"" + scriptname + "editid\" " + "  rpMode=\"4\" id=\"" + scriptname + "regeditform\" "
                    + "resetHandler=\"" + scriptname + "createreset2\"  "
                    + "action=\"Admin_Sett_CustFields2.jsp\" method=\"post\" class=\"hideonprint \" >"
                    + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                    + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit\" value=\"Table\" />"
                    + "<input id=\"" + scriptname + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                    + "<label class='right'>"
                    + ApplicationHelper.translateLabel(session, "Additional Fields ") + "<a  onclick=\"$('#"
                    + scriptname
                    + "tablefields2').append('<tr> <td><input maxlength=\\'60\\' "
                    + "name=\\'field[]\\' "
                    + "class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' "
                    + "onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td> "
                    + "<td>'+" + scriptname + "type+'</td>"
                    + "<td class=\\'datatypelenght\\'>"
                    + "<input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td>"
                    + "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td> "
                    + " <td>"
                    + ApplicationHelper.buildCheckboxSwitch("ShowSearch[]")
                    + "</td>"
                    + "<td>"
                    + ApplicationHelper.buildCheckboxSwitch("ShowView[]")
                    + "</td>"
                    + " <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'>"
                    + "<i class=\\'taskicon red fa fa-times \\'  "
                    + "/></span></td> "
                    + "</tr>')\">+ Add field</a></label>"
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
                    + "<th title=\"Show In Search Forms\">"
                    + ApplicationHelper.translateLabel(session, "In Search")
                    + "</th>"
                    + "<th title=\"Show When View the table data\">"
                    + ApplicationHelper.translateLabel(session, "In Views")
                    + "</th>"
                    + "<th></th>"
                    + "</tr>"
                    + "</thead>"
                    + "<tbody  id=\""
                    + scriptname
                    + "tablefields2"
                    + "\">"
                    + "</tbody>" + "</table>" + "</div>"
                    + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"

                    + "</form>"

                    + "<form style=\" display: none;\" id=\"" + scriptname + "editfiled\" "
                    + "  rpMode=\"4\"  id=\"" + scriptname + "regeditform\" "
                    + "resetHandler=\"" + scriptname + "createreset3\"  "
                    + "action=\"Admin_Sett_CustFields2.jsp\" method=\"post\" class=\"hideonprint \" >"
                    + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                    + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit3\" value=\"\" />"
                    + "<input id=\"" + scriptname + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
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
                    + "</tr>" + "</thead>" + "<tbody  id=\"" + scriptname + "tablefields3\">"
                    + "</tbody>" + "</table>" + "</div>"
                    + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>"

                    + "</form>" +

                    "</div>"
                    + "     \n" + "   \n" + "   \n" + "<script> ";

                // The markup must go in before writeExistingFields, which writes plain JavaScript
                // statements that need the open script element.
                ApplicationHelper.appendXml(htmlpagecontent, scriptfunctions);

                // the existing column names are written inside the script block
                this.writeExistingFields(htmlpagecontent, scriptname, connection);
                // Client side: the shared type select (its option values match the branches of the
                // add and edit paths), checkexistingfields against the collected column names,
                // defaultdatatpe, which fills the default length and enables the length input only
                // for DECIMAL, VARCHAR and LIST and the list input only for LIST, the two reset
                // handlers, loadtablestructure, editdatasourcefield, which fills the hidden
                // oldfield and the new name with the same value, and deldatasourcefield. The last
                // statement loads the field list when the page opens.
                scriptfunctions = "\tvar " + scriptname
                    + "type='<select class=\"valid\" required onchange=\"" + scriptname + "defaultdatatpe(this)\" errmsg=\"Select"
                    + " The Fields DataType\" name=\"field_type[]\"> <option value=\"\">"
                    + ApplicationHelper.translateLabel(session, "Select")
                    + "</option><optgroup label=\"DATE and TIME\"><option value=\"DATE\">"
                    + ApplicationHelper.translateLabel(session, "Date")
                    + "</option><option value=\"TIME\">"
                    + ApplicationHelper.translateLabel(session, "Time")
                    + "</option><option value=\"DATETIME\">"
                    + ApplicationHelper.translateLabel(session, "DateTime")
                    + "</option></optgroup><optgroup label=\"TEXT/STRING\"><option value=\"VARCHAR\" "
                    + "default=\"30\">"
                    + ApplicationHelper.translateLabel(session, "Text")
                    + "</option><option value=\"TEXT\">"
                    + ApplicationHelper.translateLabel(session, "Large Text")
                    + "</option><option value=\"LIST\" default=\"30\">"
                    + ApplicationHelper.translateLabel(session, "List")
                    + "</option></optgroup><optgroup label=\"NUMERIC\">"
                    + "<option value=\"INT\">"
                    + ApplicationHelper.translateLabel(session, "Integer")
                    + "</option><option value=\"DECIMAL\">"
                    + ApplicationHelper.translateLabel(session, "Decimal")
                    + "</option>"
                    + "</optgroup><optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option><option value=\"THREESTATES\">"
                    + ApplicationHelper.translateLabel(session, "Three States")
                    + "</option></optgroup></select>';\n"
                    + "function " + scriptname + "checkexistingfields(caller)\n" + "{\n" + "  if($.inArray($(caller).val().toUpperCase(), "
                    + scriptname + "existingfields)!=-1)\n" + "      {\n" + " alert(\"Field \"+$(caller).val()+\" already exist in   "
                    + session.getProductName() + " Main Table\")\n" + " $(caller).val('');\n" + "      }\n" + "    else\n" + "{\n"
                    + "   var sdata=$(caller).val();\n" + "sdata=sdata.ATOZatoz_0to9()\n" + "   $(caller).val(sdata);\n"
                    + "  // alert(sdata);\n" + "}\n" + "    \n" + "}\n" +

                    "    " + scriptname + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n" + "\tfunction " + scriptname
                    + "defaultdatatpe(obj)\n" + "\t {\n" + "\t//get the child\n"
                    + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n" + "\tif(data && data!='undefined'); else data=\"\";\n"
                    + "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
                    + " if(data=='' ) leninput.val(data);\n" + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
                    + " var labea=$(obj.options[obj.selectedIndex]).attr('value');" + " if($.inArray(labea, " + scriptname
                    + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
                    + " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
                    + "   if(labea=='LIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
                    + "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"
                    + "\t // alert(data);\n" + "\t }\n" + "\t\n" + "function " + scriptname + "createreset2()\n" + "\t {\n"
                    + "$('#" + scriptname + "tablefields2').empty();\n" + " " + scriptname + "loadtablestructure();\n" + "\t }\n"
                    + "function " + scriptname + "createreset3()\n" + "\t {\n" + "$('#" + scriptname + "tablefields3').empty();\n"
                    + " " + scriptname + "loadtablestructure();\n" + "$('#" + scriptname + "editid').show();\n"
                    + "  //show edit form\n" + " $('#" + scriptname + "editfiled').hide();\n" + "\t }\n" + "function " + scriptname
                    + "loadtablestructure()\n" + "     {\n"
                    + "pU.geturl('Admin_Sett_CustFields2.jsp?getfields=1&rpMode=5&scriptname=" + scriptname + "'"
                    + "     ," + "'" + scriptname + "exisitngfields');\n" + "     }\n" + "function " + scriptname
                    + "editdatasourcefield(field,type,len,listvalues)\n" + "{//hide adfield form\n" + "$('#" + scriptname
                    + "editid').hide();\n" + "  //show edit form\n" + " $('#" + scriptname + "editfiled').show();\n"
                    + " //$(this).parent().parent().remove();\n" + "  //update form\n" + "   //\"" + scriptname
                    + "tablenameedit3\"\n" + "    // \"" + scriptname + "Description3\"\n"
                    + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required "
                    + "errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + scriptname
                    + "checkexistingfields(this)\\' /></td> " + "<td>'+" + scriptname + "type+'</td>"
                    + "<td class=\\'datatypelenght\\'>"
                    + "<input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td>"
                    + "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>"
                    + "  </tr>');\n" + "$('#" + scriptname + "tablefields3').append(tablrow);\n" + "  //inputs=$('input','#" + scriptname
                    + "tablefields3');\n" + "  inputs=$('input',tablrow);\n" + " // alert(inputs.size());\n" + "  $(inputs[0]).val(field);\n"
                    + "  $(inputs[1]).val(field);\n" + "  $(inputs[2]).val(len);\n" + "  $(inputs[3]).val(listvalues);\n"
                    + "  // inputs=$('select','#" + scriptname + "tablefields3').eq(0);\n" + "   inputs=$('select',tablrow).eq(0);\n"
                    + "   if(type=='STRING') type='VARCHAR';\n" + "   inputs.val(type);\n" + "   inputs.change();\n" + "}\n"
                    + "   function " + scriptname + "deldatasourcefield(field,type,len)\n" + "   {\n"
                    + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
                    + " {\n" + "var obj={\n" + "\t\tField:field,\n" + "save:1,\n" + "deletefield:'1',\n" + "rpMode:'5'\n"
                    + "}\n" + "$.post('Admin_Sett_CustFields2.jsp', obj,\n" + "function(data)\n" + "{\n" + "     //alert(data);\n"
                    + "     var root = data.getElementsByTagName('reply').item(0);\n" + "     //OrgDetails\n"
                    + "     if(root!=null)\n" + "     {\n" + "     status=root.getAttribute('Status');\n"
                    + "     if(status!=\"1\")\n" + "     {\n" + "  pU.showErrorAlert(root.getAttribute('Error'));\n"
                    + "                          if(status==-1) pU.showScreenLoginLock();\n" + "             return;\n" + "     }\n"
                    + "     alert('Specified Coloum  Deleted');\n" + "     " + scriptname + "loadtablestructure();\n" + "     }\n"
                    + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n" + "  },\"xml\"\n" + ");\n" + " }\n"
                    + "   }\n" + "   \n" + "      " + scriptname + "loadtablestructure();\n" + "</script>";

                // This text ends with the closing script tag that matches the one opened in the
                // markup above.
                ApplicationHelper.appendXml(htmlpagecontent, scriptfunctions);
                break;
        }
                // Runs for every rpMode, including the ajax modes 4 and 5, with the content built
                // above and the rpMode passed on.
                ApplicationHelper.renderPage(request, response, connection, session,
            ApplicationHelper.translateLabel(session, "Manage") + " " + session.getProductName() + " "
                + ApplicationHelper.translateLabel(session, "Additional Information Fields"), htmlpagecontent, rpMode);

    }

    // Writes JavaScript statements that fill the array prefixed by scriptname with the column
    // names of the staff table in upper case, plus '__ID'. checkexistingfields compares the
    // upper-cased input against this array and clears a new field name that is already used. The
    // statements are appended without a script element, so the caller must place them inside one.
    @SneakyThrows
    public void writeExistingFields(StringBuilder htmlpagecontent, String scriptname, DbConnection connection) {
        String table = "`staff`";
        String mainTable = table;

        ApplicationHelper.appendXml(htmlpagecontent, "    var " + scriptname + "existingfields=[];\n");
        ApplicationHelper.appendXml(htmlpagecontent, "  " + scriptname + "existingfields.push('__ID');//ID\n");
        ApplicationHelper.appendXml(htmlpagecontent, "   \n");
        // At most one row is requested because only the result metadata is read; the column list
        // is the same whether or not the table has rows.
        QueryResult fieldsRs = connection.executeQuery("SELECT * FROM " + mainTable + " limit 0,1");
        ResultSetMetaData mainTableMetadata = fieldsRs.getMetaData();
        int mainTCount = mainTableMetadata.getColumnCount();
        for (int i = 1; i <= mainTCount; i++) {
            String fieldName = mainTableMetadata.getColumnName(i);
            // Names are upper-cased here because the client side upper-cases the typed name before
            // looking it up.
            ApplicationHelper.appendXml(htmlpagecontent,
                scriptname + "existingfields.push('" + fieldName.toUpperCase() + "');\n");
        }
    }

    // Quotes a name for use between backticks by doubling each backtick; for example a`b becomes
    // a``b. A null name returns null, which string concatenation then writes as the text null.
    private static String sqlIdentifier(String name) {
        if (name == null) return null;
        return name.replace("`", "``");
    }

    // Prepares a value for use inside single quotes. Backslashes are doubled first and then each
    // single quote is doubled, so O'Brien\ becomes O''Brien\\. Null returns null, which
    // concatenation writes as the text null inside the quotes.
    private static String sqlLiteral(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Accepts, ignoring case, only the six types that reach the last branch of the add and edit
    // paths; DECIMAL, BOOL, THREESTATES and LIST are handled before it. A null type matches
    // nothing and returns false.
    private static boolean isOfferedType(String type) {
        for (String t : new String[] { "DATE", "TIME", "DATETIME", "VARCHAR", "TEXT", "INT" }) {
            if (t.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    // This name is passed to logError as the source of each logged database error.
    @Override
    public String getServletInfo() {
        return "Admin_Sett_CustFields2";
    }

}
