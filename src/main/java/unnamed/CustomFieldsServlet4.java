package unnamed;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_Sett_CustFields3", urlPatterns = {"/Admin_Sett_CustFields3", "/Admin_Sett_CustFields3.jsp"})
public class CustomFieldsServlet4 extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)  {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "183", true);//check access
        String header = "";

        //get the form mode and the script name
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        String scriptname = ApplicationHelper.getScriptName(request);

        //the main content builder
        StringBuilder contentbuilder = new StringBuilder();

        String logContextTbName = session.getAppName() + " Add Fields";
        String tablename = "invoice_cust";
        String fieldtbname = "invoice_cust_fields";
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                String reply = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "deletefield"))) {
                    try {

                        String fieldtobedeleted = ApplicationHelper.getStringParam(request, "Field");

                        if (ApplicationHelper.isBlank(fieldtobedeleted)) {
                            throw new ValidationException("No Field  Provided");
                        }

                        String sql1 = "ALTER TABLE `" + tablename + "` DROP `" + escapeSqlName(fieldtobedeleted) + "`";
                        //alter table 
                        db.executeUpdate(sql1);
                        //update the fieldsstable
                        sql1 = "DELETE FROM `" + fieldtbname + "` WHERE `FieldName` = '" + escapeSqlText(fieldtobedeleted) + "' ";
                        db.executeUpdate(sql1);

                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateForLog(session, "Removed") + " " + ApplicationHelper.translateForLog(session, "Field") + " " + fieldtobedeleted + " " + ApplicationHelper.translateForLog(session, "from") + ":" + logContextTbName);
                        session.setStatusMessage("Specified Field  Deleted");
                        reply += "<reply ";
                        reply += "Status=\"1\" ";
                        reply += "Msg=\"Specified Field  Deleted\" ";
                        reply += " />";

                    } catch (SQLException sqlex) {
                        ApplicationHelper.logError(db.getWriter(), sqlex, session, getServletInfo());
                        reply = "<reply Status=\"0\" Error=\"" + ApplicationHelper.escapeHtml(sqlex.getMessage()) + "\" Msg=\"" + ApplicationHelper.escapeHtml(sqlex.getMessage()) + "\" />";
                    } catch (Exception ex) {
                        reply = "<reply ";
                        reply += "Status=\"0\" ";
                        reply += "Error=\"" + ex.getMessage() + "\" ";
                        reply += "Msg=\"" + ex.getMessage() + "\" ";
                        reply += " />";
                    }

                    // Output the content to the user
                    ApplicationHelper.appendText(contentbuilder, reply);
                    //now write the output to the user
                    ApplicationHelper.writeResponse(response, contentbuilder);
                }
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "addfieldstotable"))) {
                    try {
                        String[] fields = ApplicationHelper.getParamValues(request, "field[]");
                        String[] datatype = ApplicationHelper.getParamValues(request, "field_type[]");
                        String[] datatypelenght = ApplicationHelper.getParamValues(request, "length[]");
                        String[] searchable = ApplicationHelper.getParamValues(request, "ShowSearch[]");
                        String[] viewable = ApplicationHelper.getParamValues(request, "ShowView[]");
                        String[] listvalues = ApplicationHelper.getParamValues(request, "ListValues[]");
                        String[] writeable = ApplicationHelper.getParamValues(request, "ShowWrite[]");

                        String[] editPrintpage = ApplicationHelper.getParamValues(request, "EditOnPrintPage[]");
                        String[] printableonprintpage = ApplicationHelper.getParamValues(request, "PrintableOnPrintPage[]");
                        String[] displayatposition = ApplicationHelper.getParamValues(request, "DisplayPosition[]");

                        int arraylengh = ApplicationHelper.countValues(fields);
                        if (arraylengh <= 0) {
                            throw new ValidationException("No Additional Fields Provided");
                        }
                        String sql1 = "  ALTER TABLE `" + tablename + "` ";
                        String sql3 = "ALTER TABLE `" + tablename + "` ";
                        String sql2 = "INSERT INTO `" + fieldtbname + "` "
                                + "(`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch`"
                                + " ,`ShowView`,`ListValues`,`ShowWrite`"
                                + " ,`EditOnPrintPage`,`PrintableOnPrintPage`,`DisplayPosition`)"
                                + " VALUES ";
                        for (int ik = 0; ik < arraylengh; ik++) {
                            String field = ApplicationHelper.sanitize(fields[ik]);
                            // the ID column is never added
                            if (ApplicationHelper.matchesIgnoreCase(ApplicationHelper.normalizeCase(field), "ID")) {
                                continue;
                            }
                            String fieldlabel = ApplicationHelper.replaceText("_", " ", field);
                            String fieldDataType = ApplicationHelper.sanitize(datatype[ik]);

                            String datafieldlength = ApplicationHelper.sanitize(datatypelenght[ik]);

                            if (datafieldlength != null && datafieldlength.length() > 3) {
                                datafieldlength = datafieldlength.substring(0, 3);
                            }
                            String tempdatatype;
                            if (ApplicationHelper.matchesIgnoreCase(fieldDataType, "DECIMAL")) {
                                //handle decimals
                                tempdatatype = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.matchesIgnoreCase(fieldDataType, "BOOL")) {
                                tempdatatype = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.matchesIgnoreCase(fieldDataType, "THREESTATES")) {
                                tempdatatype = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                            } else if (ApplicationHelper.matchesIgnoreCase(fieldDataType, "LIST")) {
                                tempdatatype = " VARCHAR( " + datafieldlength + ") NOT NULL DEFAULT ''";
                            } else {
                                if (!fieldDataType.matches("[A-Za-z]+")) {
                                    throw new ValidationException("Wrong data entry");
                                }
                                if (ApplicationHelper.hasValue(datafieldlength)) {//varchar(datafieldlength),number(datafieldlength)
                                    tempdatatype = fieldDataType + "(" + datafieldlength + ") NULL";
                                } else {
                                    tempdatatype = fieldDataType + " NULL";
                                }

                            }

                            sql1 += "" + "ADD `" + escapeSqlName(field) + "` " + tempdatatype + " ,";
                            sql3 += "DROP `" + escapeSqlName(field) + "` ,";
                            //handle the table fields insert
                            String fsvisbiltitysearch = ApplicationHelper.sanitize(searchable[ik]);
                            String fdvisbiltityview = ApplicationHelper.sanitize(viewable[ik]);
                            String flistvalues = ApplicationHelper.sanitize(listvalues[ik]);
                            String fdvisbiltitywrite = ApplicationHelper.sanitize(writeable[ik]);

                            String editOnPrintPage = ApplicationHelper.sanitize(editPrintpage[ik]);
                            String pritableOnPrint = ApplicationHelper.sanitize(printableonprintpage[ik]);
                            String displayAtPosition = ApplicationHelper.sanitize(displayatposition[ik]);

                           
                            if (ApplicationHelper.isBlank(fsvisbiltitysearch)) {
                               fsvisbiltitysearch="0";
                            }
                            if (ApplicationHelper.isBlank(fdvisbiltityview)) {
                                fdvisbiltityview="0";
                            }
                            if (ApplicationHelper.isBlank(fdvisbiltitywrite)) {
                               fdvisbiltitywrite="0";
                            }                   
                            if (ApplicationHelper.isBlank(editOnPrintPage)) {
                               editOnPrintPage="0";
                            }                   
                            if (ApplicationHelper.isBlank(pritableOnPrint)) {
                               pritableOnPrint="0";
                            }                   
                            if (ApplicationHelper.isBlank(displayAtPosition)) {
                               displayAtPosition="0";
                            }

                            fieldDataType = ApplicationHelper.sanitize(datatype[ik]);
                            if (ApplicationHelper.isBlank(datafieldlength)) {
                                datafieldlength = "NULL";
                            }
                            sql2 += "('" + fieldlabel + "','" + field + "', '" + fieldDataType + "', " + datafieldlength + ", "
                                    + "'" + fsvisbiltitysearch + "', '" + fdvisbiltityview + "', '" + flistvalues + "'"
                                    + ",'" + fdvisbiltitywrite + "'"
                                    + " ,'" + editOnPrintPage + "','" + pritableOnPrint + "','" + displayAtPosition + "') ,";

                        }

                        sql1 = ApplicationHelper.removeTrailingChar(sql1, ',');
                        sql2 = ApplicationHelper.removeTrailingChar(sql2, ',');
                        sql3 = ApplicationHelper.removeTrailingChar(sql3, ',');
                        //alter table 
                        db.executeUpdate(sql1);
                        //update the fieldsstable
                        try {
                            if (db.executeUpdate(sql2) == 0) {
                                throw new ValidationException("Could Not Alter Table Reason: ");
                            }
                        } catch (Exception insertex) {
                            // remove the added columns again
                            db.executeUpdate(sql3);
                            throw insertex;
                        }
                        // Now log the data  
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateForLog(session, "Added") + " " + ApplicationHelper.translateForLog(session, "Fields") + " " + ApplicationHelper.translateForLog(session, "to") + ":" + logContextTbName);
                        session.setStatusMessage("Specified Fields added");
                    } catch (SQLException sqlex) {
                        ApplicationHelper.logError(db.getWriter(), sqlex, session, getServletInfo());
                    } catch (Exception ex) {
                        session.setErrorMessage(ex.getMessage());
                    }
                    //now Append some text to the output                    
                    ApplicationHelper.appendReply(contentbuilder, session, null);
                }//end adding fields
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "edittablefields"))) {
                    try {
                        String[] fieldstarr = ApplicationHelper.getParamValues(request, "oldfield[]");
                        String[] fields = ApplicationHelper.getParamValues(request, "field[]");
                        String[] datatype = ApplicationHelper.getParamValues(request, "field_type[]");
                        String[] datatypelenght = ApplicationHelper.getParamValues(request, "length[]");
                        String[] listvalues = ApplicationHelper.getParamValues(request, "ListValues[]");

                        int arraylengh = ApplicationHelper.countValues(fields);
                        if (arraylengh <= 0) {
                            throw new ValidationException("Fields not provided");
                        }
                        String sql1 = "                ALTER TABLE `" + tablename + "` ";
                        for (int ik = 0; ik < arraylengh; ik++) {
                            String field = ApplicationHelper.sanitize(fields[ik]);
                            if (ApplicationHelper.matchesIgnoreCase(ApplicationHelper.normalizeCase(field), "ID")) {
                                continue;
                            }

                            String fieldout = ApplicationHelper.sanitize(fieldstarr[ik]);

                            String fd = ApplicationHelper.sanitize(datatype[ik]);
                            String fl = ApplicationHelper.sanitize(datatypelenght[ik]);

                            if (fl != null && fl.length() > 3) {
                                fl = fl.substring(0, 3);
                            }
                            if (ApplicationHelper.matchesIgnoreCase(fd, "DECIMAL")) {
                                //handle decimals
                                fd = " DECIMAL(16,2) NOT NULL DEFAULT '0'";
                            } else if (ApplicationHelper.matchesIgnoreCase(fd, "BOOL")) {
                                fd = " TINYINT( 1 ) NOT NULL DEFAULT '0'";

                            } else if (ApplicationHelper.matchesIgnoreCase(fd, "THREESTATES")) {
                                fd = " TINYINT( 1 ) NOT NULL DEFAULT -1";

                            } else if (ApplicationHelper.matchesIgnoreCase(fd, "LIST")) {
                                fd = " VARCHAR( " + fl + ") NOT NULL DEFAULT ''";
                            } else {
                                if (!fd.matches("[A-Za-z]+")) {
                                    throw new ValidationException("Wrong data entry");
                                }
                                if (ApplicationHelper.hasValue(fl)) {//varchar(fl),number(fl)
                                    fd = fd + "(" + fl + ") NULL";
                                } else {
                                    fd = fd + " NULL";
                                }
                            }

                            sql1 += "" + "CHANGE `" + escapeSqlName(fieldout) + "` `" + escapeSqlName(ApplicationHelper.sanitize(field)) + "` " + fd + " ,";

                        }

                        sql1 = ApplicationHelper.removeTrailingChar(sql1, ',');

                        //alter table 
                        db.executeUpdate(sql1);
                        String sql2="";
                        for (int ik = 0; ik < arraylengh; ik++) {
                            String field = ApplicationHelper.sanitize(fields[ik]);
                            if (ApplicationHelper.matchesIgnoreCase(ApplicationHelper.normalizeCase(field), "ID")) {
                                continue;
                            }

                            String fieldout = ApplicationHelper.sanitize(fieldstarr[ik]);

                            String fieldlabel = ApplicationHelper.replaceText("_", " ", field);
                            String fieldDataType = ApplicationHelper.sanitize(datatype[ik]);

                            String datafieldlength = ApplicationHelper.sanitize(datatypelenght[ik]);
                            if (datafieldlength.length() > 3) {
                                datafieldlength = datafieldlength.substring(0, 3);
                            }
                            String flistvalues = ApplicationHelper.sanitize(listvalues[ik]);

                            if (ApplicationHelper.isBlank(datafieldlength)) {
                                datafieldlength = "NULL";
                            }
                            sql2 = "UPDATE `" + fieldtbname + "` SET "
                                    + "`FieldLabel` = '" + fieldlabel + "',"
                                    + "`FieldName` = '" + field + "',"
                                    + "`DataType` = '" + fieldDataType + "',"
                                    + "`Length` = " + datafieldlength + ","
                                    + "`ListValues` = '" + flistvalues + "'"
                                    + " where `FieldName` = '" + fieldout + "'  ";

                            db.executeUpdate(sql2);
                        }
                        // Now log the data  
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateForLog(session, "Updated") + " " + ApplicationHelper.translateForLog(session, "Fields") + " " + ApplicationHelper.translateForLog(session, "in") + ":" + logContextTbName);
                        session.setStatusMessage("Specified Fields updated");
                    } catch (SQLException sqlex) {
                        ApplicationHelper.logError(db.getWriter(), sqlex, session, getServletInfo());
                    } catch (Exception ex) {
                        session.setErrorMessage(ex.getMessage());
                    }
                    //now Append some text to the output                    
                   ApplicationHelper.appendReply(contentbuilder, session, null);
                }//end editing fields
                //edit a single field property
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "efp")) || ApplicationHelper.isSet(ApplicationHelper.getParam(request, "editfieldorder"))) {
                    try {

                        String fieldname = ApplicationHelper.getRawParam(request, "fieldname");
                        String column = ApplicationHelper.getRawParam(request, "fu");

                        String val = ApplicationHelper.getRawParam(request, "val");

                        if (ApplicationHelper.isBlank(val)) {
                            val = ApplicationHelper.getRawParam(request, "order");
                        }

                        //field cannot be empty
                        if (ApplicationHelper.isBlank(val)) {
                            throw new ValidationException("Wrong data entry");
                        }
                        if (fieldname.equalsIgnoreCase(column)) {
                            throw new ValidationException("Wrong data entry");
                        }

                        String sql2 = "UPDATE `" + fieldtbname + "` SET "
                                + "`" + escapeSqlName(column) + "` = '" + escapeSqlText(val) + "'"
                                + " where `FieldName` = '" + escapeSqlText(fieldname) + "'  ";

                        db.executeUpdate(sql2);

                    } catch (SQLException sqlex) {
                        ApplicationHelper.logError(db.getWriter(), sqlex, session, getServletInfo());
                    } catch (Exception ex) {
                        session.setErrorMessage(ex.getMessage());
                    }
                    //now Append some text to the output                    
                     ApplicationHelper.appendReply(contentbuilder, session, null);
                }//end editing field property

                //getfields
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "getfields"))) {
                    if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "scriptname")) && ApplicationHelper.getStringParam(request, "scriptname").matches("[A-Za-z0-9_$]+")) {
                        scriptname = ApplicationHelper.getStringParam(request, "scriptname");
                    }
                    try {//select fields from table all
                        QueryResult dr = db.executeQuery("SELECT * FROM `" + fieldtbname + "` order by `DisplayOrder` asc");
                        header += "<div class=\"scrolldiv table-responsive\">";
                        header += "<table class=\"table table-condensed table-striped table-hover\" >"
                                + "<thead>"
                                + "<tr>"
                                + "<th></th> "
                                + "            <th>" + ApplicationHelper.translate(session, "Field Name") + "</th>"
                                + "    <th>" + ApplicationHelper.translate(session, "Data Type") + "</th>"
                                + "    <th>" + ApplicationHelper.translate(session, "Length") + "</th>"
                                + "<th>" + ApplicationHelper.translate(session, "List Values") + "</th>"
                                + "       <th title=\"Show In Search Forms\">" + ApplicationHelper.translate(session, "In Search") + "</th>"
                                + "<th title=\"Show When View the table data\">" + ApplicationHelper.translate(session, "In Views") + "</th>"
                                + "            \n"
                                + "<th title=\"Show In During Invoice Writing\">" + ApplicationHelper.translate(session, "Show Write") + "</th>"
                                + "<th title=\"Editable On Invoice Print Page\">" + ApplicationHelper.translate(session, "Edit On Print Page") + "</th>"
                                + "<th title=\"Printable On Invoice Print Page\">" + ApplicationHelper.translate(session, "Printable") + "</th>"
                                + "<th title=\"Display Position  On Invoice Print Page\">" + ApplicationHelper.translate(session, "Display at Top") + "</th>"
                                + "<th>" + ApplicationHelper.translate(session, "Display Order") + "</th>"
                                + "</tr>"
                                + "             </thead>"
                                + "<tbody>";

                        while (dr.next()) {
                            String datatypelenght = "";
                            String datatype = dr.getString("DataType");
                            if (dr.getInt("Length") > 0) {
                                datatypelenght = dr.getString("Length");
                            }
                            if (ApplicationHelper.matchesIgnoreCase(ApplicationHelper.normalizeCase(datatype), "BOOL")) {
                                datatype = "bool";
                                datatypelenght = "";
                            }
                            if (ApplicationHelper.matchesIgnoreCase(datatype, "VARCHAR")) {
                                datatype = "STRING";
                            }
                            if (ApplicationHelper.matchesIgnoreCase(datatype, "real")) {
                                datatype = "DECIMAL";
                            }
                            header
                                    += "<tr><td><a onclick=\"$(this).parent().parent().remove(); " + scriptname + "editdatasourcefield('" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(dr.getString("FieldName"))) + "','" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(ApplicationHelper.normalizeCase(datatype))) + "','" + datatypelenght + "','" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(dr.getString("ListValues"))) + "');\" title=\"Edit Field: " + ApplicationHelper.escapeHtml(dr.getString("FieldName")) + "\">"
                                    + "<i class=\"taskicon fa fa-pencil\"/>"
                                    + "</a>"
                                    + "<a onclick=\"" + scriptname + "deldatasourcefield('" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(dr.getString("FieldName"))) + "','" + ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(ApplicationHelper.normalizeCase(datatype))) + "','" + datatypelenght + "');\" title=\"Delete Field: " + ApplicationHelper.escapeHtml(dr.getString("FieldName")) + "\">"
                                    + "<i class=\"taskicon red fa fa-times \"  />"
                                    + "</a>"
                                    + "</td>"
                                    + "<td>" + ApplicationHelper.escapeHtml(dr.getString("FieldName")) + "</td>"
                                    + "<td>" + ApplicationHelper.escapeHtml(ApplicationHelper.normalizeCase(datatype)) + "</td>"
                                    + "<td>" + datatypelenght + "</td>"
                                    + "<td>" + ApplicationHelper.escapeHtml(dr.getString("ListValues")) + "</td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + ApplicationHelper.encodeForUrl(dr.getString("FieldName")) + "&val='+(this.checked?1:0))\" " + (dr.getInt("ShowSearch") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + ApplicationHelper.encodeForUrl(dr.getString("FieldName")) + "&val='+(this.checked?1:0))\" " + (dr.getInt("ShowView") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=ShowWrite&rpMode=5&fieldname=" + ApplicationHelper.encodeForUrl(dr.getString("FieldName")) + "&val='+(this.checked?1:0))\" " + (dr.getInt("ShowWrite") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=EditOnPrintPage&rpMode=5&fieldname=" + ApplicationHelper.encodeForUrl(dr.getString("FieldName")) + "&val='+(this.checked?1:0))\" " + (dr.getInt("EditOnPrintPage") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=PrintableOnPrintPage&rpMode=5&fieldname=" + ApplicationHelper.encodeForUrl(dr.getString("FieldName")) + "&val='+(this.checked?1:0))\" " + (dr.getInt("PrintableOnPrintPage") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=DisplayPosition&rpMode=5&fieldname=" + ApplicationHelper.encodeForUrl(dr.getString("FieldName")) + "&val='+(this.checked?1:0))\" " + (dr.getInt("DisplayPosition") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input type=\"text\"  value=\"" + dr.getString("DisplayOrder") + "\" onchange=\"$.ajax('Admin_Sett_CustFields3.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + ApplicationHelper.encodeForUrl(dr.getString("FieldName")) + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"
                                    + "</tr>";

                        }

                        //now return the output to the user     
                        ApplicationHelper.appendText(contentbuilder, header + "</tbody></table></div>");
                    } catch (Exception ex) {
                        session.setErrorMessage(ex.getMessage());
                    }

                }

                break;
            default:

                ApplicationHelper.appendText(contentbuilder, "");

                //form to add fields to the table
                ApplicationHelper.appendText(contentbuilder,
                        "<div id=\"" + scriptname + "datasourceedit\" class=\"datasourcedivs\" >"
                        + "<h3>" + ApplicationHelper.translate(session, "Existing Fields") + "</h3>"
                        + " \t<div id=\"" + scriptname + "exisitngfields\" >"
                        + "</div>"
                        + "<form id=\"" + scriptname + "editid\"   rpMode=\"4\" id=\"" + scriptname + "regeditform\" resetHandler=\"" + scriptname + "createreset2\"  action=\"Admin_Sett_CustFields3.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit\" value=\"Table\" />"
                        + "<input id=\"" + scriptname + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "<label class='right'>" + ApplicationHelper.translate(session, "Additional Fields") + " <a  onclick=\"$('#" + scriptname + "tablefields2')"
                        + ".append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td> "
                        + "<td>'+" + scriptname + "type+'</td>"
                        + "<td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\'  class=\\'datatypelenghtinput\\'  /></td>"
                        + "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>"
                        + " <td>" + ApplicationHelper.buildCheckboxSwitch("ShowSearch[]") + "</td>"
                        + "<td>" + ApplicationHelper.buildCheckboxSwitch("ShowView[]") + "</td>"
                        + "<td>" + ApplicationHelper.buildCheckboxSwitch("ShowWrite[]") + "</td>"
                        + "<td>" + ApplicationHelper.buildCheckboxSwitch("EditOnPrintPage[]") + "</td>"
                        + "<td>" + ApplicationHelper.buildCheckboxSwitch("PrintableOnPrintPage[]") + "</td>"
                        + "<td>" + ApplicationHelper.buildCheckboxSwitch("DisplayPosition[]") + "</td>"
                        + " <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td>"
                        + " </tr>')\">+ " + ApplicationHelper.translate(session, "Add field") + "</a></label>"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + ApplicationHelper.translate(session, "Field Name") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Data Type") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Length") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "List Values") + "</th>"
                        + "<th title=\"Show In Search Forms\">" + ApplicationHelper.translate(session, "In Search") + "</th>"
                        + "<th title=\"Show When View the table data\">" + ApplicationHelper.translate(session, "In Views") + "</th>"
                        + "<th title=\"Show In During Invoice Writing\">" + ApplicationHelper.translate(session, "Show Write") + "</th>"
                        + "<th title=\"Editable On Invoice Print Page\">" + ApplicationHelper.translate(session, "Edit On Print Page") + "</th>"
                        + "<th title=\"Printable On Invoice Print Page\">" + ApplicationHelper.translate(session, "Printable") + "</th>"
                        + "<th title=\"Display Position  On Invoice Print Page\">" + ApplicationHelper.translate(session, "Display at Top") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptname + "tablefields2\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"
                        + "</form>"
                        + "<form style=\" display: none;\" id=\"" + scriptname + "editfiled\"   rpMode=\"4\"  id=\"" + scriptname + "regeditform\" resetHandler=\"" + scriptname + "createreset3\"  action=\"Admin_Sett_CustFields3.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit3\" value=\"\" />"
                        + "<input id=\"" + scriptname + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + ApplicationHelper.translate(session, "Field Name") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Data Type") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Length") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "List Values") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptname + "tablefields3\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<label > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></label>"
                        + "</form>"
                        + "</div>"
                        + "     \n"
                        + "   \n"
                        + "   \n"
                        + "<script> "
                );

                appendExistingFieldsScript(contentbuilder, scriptname, db);
                ApplicationHelper.appendText(contentbuilder,
                        "\tvar " + scriptname + "type='<select class=\"valid\" required  onchange=\"" + scriptname + "defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\">"
                        + " <option value=\"\">" + ApplicationHelper.translate(session, "Select") + "</option>"
                        + "<optgroup label=\"DATE and TIME\">"
                        + "<option value=\"DATE\">" + ApplicationHelper.translate(session, "Date") + "</option>"
                        + "<option value=\"TIME\">" + ApplicationHelper.translate(session, "Time") + "</option>"
                        + "<option value=\"DATETIME\">" + ApplicationHelper.translate(session, "DateTime") + "</option>"
                        + "</optgroup>"
                        + "<optgroup label=\"TEXT/STRING\">"
                        + "<option value=\"VARCHAR\" default=\"30\">" + ApplicationHelper.translate(session, "Text") + "</option>"
                        + "<option value=\"TEXT\">" + ApplicationHelper.translate(session, "Large Text") + "</option>"
                        + "<option value=\"LIST\" default=\"30\">" + ApplicationHelper.translate(session, "List") + "</option>"
                        + "</optgroup>"
                        + "<optgroup label=\"NUMERIC\">"
                        + "<option value=\"INT\">" + ApplicationHelper.translate(session, "Integer") + "</option>"
                        + "<option value=\"DECIMAL\">" + ApplicationHelper.translate(session, "Decimal") + "</option>"
                        + "</optgroup>"
                        + "<optgroup label=\"BOOLEAN\">"
                        + "<option value=\"BOOL\">Boolean(YES/NO)</option>"
                        + "<option value=\"THREESTATES\">" + ApplicationHelper.translate(session, "Three States") + "</option>"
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
                        + "pU.geturl('Admin_Sett_CustFields3.jsp?getfields=1&rpMode=5&scriptname=" + scriptname + "'"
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
                        + "<td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td> "
                        + "<td>'+" + scriptname + "type+'</td>"
                        + "<td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td>"
                        + "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>"
                        + " </tr>');\n"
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
                        + "$.post('Admin_Sett_CustFields3.jsp', obj,\n"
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
                        + "</script>");

                break;
        }

        // Now render the page 
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Manage") + " " + session.getAppName() + " " + ApplicationHelper.translate(session, "Additional Information Fields"), contentbuilder, rpMode);

    }

    public void appendExistingFieldsScript(StringBuilder contentbuilder, String scriptname, DbConnection db) {
        try {
            String maintable = "`invoice`";
            ApplicationHelper.appendText(contentbuilder, "    var " + scriptname + "existingfields=[];\n"
                    + "  " + scriptname + "existingfields.push('__ID');//ID\n"
                    + "   \n");
            ResultSetMetaData rs = db.executeQuery("SELECT * FROM " + maintable + " limit 0,1").getMetaData();
            int results = rs.getColumnCount();

            for (int ii = 1; ii <= results; ii++) {
                ApplicationHelper.appendText(contentbuilder, scriptname + "existingfields.push('" + rs.getColumnName(ii).toUpperCase() + "');\n");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public String getServletInfo() {
        return "Admin_Sett_CustFields3";
    }

    // escapes a value placed inside a quoted SQL string
    private static String escapeSqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // escapes a name placed inside backticks
    private static String escapeSqlName(String name) {
        return name == null ? null : name.replace("`", "``");
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
