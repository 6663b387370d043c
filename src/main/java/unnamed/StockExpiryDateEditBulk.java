/*
 * Edits the expiry dates of many stock records in one warehouse in three stages. The default mode
 * renders a form that posts with rpMode 4, along with warehouse and optional category/class
 * pickers; a change to any picker runs a client-side changecallback that fetches this servlet in
 * rpMode 1 into the stockrecords div. Modes 1 to 3 return a table of matching records; each row
 * pairs a hidden SUID[] with a NewDate[] input tagged by stock ID, so that a CSV file can fill the
 * inputs in the browser. Before posting, the client Validate step drops rows with no new date.
 * Modes 4 and 5 then update every remaining pair in one transaction, logging each change, and fail
 * if nothing changed.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockExpiryDateEditBulk", urlPatterns = {"/StockExpiryDateEditBulk", "/StockExpiryDateEditBulk.jsp"})
public class StockExpiryDateEditBulk
        extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection db, UserSession session) {
        // Access, permission and module checks run first, with the same codes as the single-record
        // editor.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPermission(request, session, db, "252", true);
        ApplicationHelper.checkModulePrivilege(request, session, db, "102,103", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String s = "";
        StringBuilder builder = new StringBuilder();
        int rpmode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpmode) {
            case 4:
            case 5: {
                // save the new expiry dates
                try {
                    ApplicationHelper.loadSettings(request, db, session);
                    // A WareHouseID of 0 is rejected before any stock array is read.
                    if (ApplicationHelper.getIdParam(request, "WareHouseID") == 0) {
                        throw new ValidationException("No " + session.getWarehouseLabel() + " Specified");
                    }
                    int reccount = 0;
                    // SUID[] and NewDate[] are parallel arrays paired by index, one of each per
                    // table row; rows that Validate removed take both fields with them, which
                    // keeps the pairing intact.
                    String[] sustockid = ApplicationHelper.getParamValues(request, "SUID[]");
                    String[] newexpdates = ApplicationHelper.getParamValues(request, "NewDate[]");
                    if (sustockid == null || sustockid.length <= 0) {
                        throw new ValidationException("No stock expiry-date was provided");
                    }
                    // All rows are updated in a single transaction, which is committed once by
                    // flushChanges after the loop.
                    db.beginTransaction();
                    for (int ii = 0; ii < sustockid.length; ii++) {
                        int stockID = ApplicationHelper.parseId(sustockid[ii]);
                        // Rows whose date is blank are skipped without error.
                        if (!ApplicationHelper.isBlank(newexpdates[ii])) {
                            // normalizeDate converts the entered date from the session format; a
                            // null or empty result, or a stock ID that parses to 0, skips the row
                            // silently.
                            String newDate = ApplicationHelper.normalizeDate(session, newexpdates[ii]);
                            if (stockID == 0 || newDate == null || newDate.isEmpty()) {
                                continue;
                            }
                            Map pp = new HashMap();
                            pp.put("StockID", stockID + "");
                            // As in the single-record editor, without access 102 the lookup is
                            // restricted to the session's location, so records outside it are
                            // skipped.
                            if (!session.hasAccess(102)) {
                                pp.put("LocationID", "" + session.getLocationId());
                            }
                            s = ("SELECT " + SqlBuilder.stockRecordQuery(pp));
                            QueryResult rs0 = db.executeQuery(s);
                            rs0.next();
                            // A record counts as found only when the lookup returns a non-blank
                            // ID; otherwise the row is skipped rather than failing the batch.
                            boolean stockFound = !ApplicationHelper.isBlank(rs0.getString("ID"));
                            rs0.close();
                            if (!stockFound) {
                                continue;
                            }
                            // The date literal is escaped the same way as in the single edit:
                            // backslashes doubled and single quotes doubled.
                            s = ("UPDATE `stocks` SET `ExpireDate_` = '" + newDate.replace("\\", "\\\\").replace("'", "''") + "' "
                                    + " WHERE `ID` =" + stockID + " ");
                            db.executeUpdate(s);
                            // reccount counts only rows that reached the UPDATE, and decides below
                            // whether the batch counts as a change.
                            reccount++;
                            // log activity
                            ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Changed") + " "
                                    + ApplicationHelper.translate(session, "Expiry") + " " + ApplicationHelper.translate(session, "Date") + " "
                                    + ApplicationHelper.translate(session, "of") + " " + ApplicationHelper.translate(session, "Stock") + " ID: " + stockID
                                    + " " + ApplicationHelper.translate(session, "to") + " :" + newDate);
                        }
                    }
                    // If no row was updated, the batch fails here before flushChanges, so the
                    // success message is never shown for an empty batch.
                    if (reccount == 0) {
                        throw new ValidationException("No stock expiry-date was changed check your entries");
                    }
                    ApplicationHelper.flushChanges(request, db, session);
                    // A transaction that did not commit surfaces the database error message
                    // through the generic catch below.
                    if (!db.isCommitted()) {
                        throw new ValidationException(db.getErrorMessage());
                    }
                    session.addSuccessMessage("Bulk Stock Expiry-Date Change Done ");
                } catch (SQLException sqe) {
                    ApplicationHelper.reportSqlError(db.getErrorLog(), sqe, session, getServletInfo());
                } catch (Exception E) {
                    // Validation and other errors become session messages, and the last SQL text
                    // built in s is logged with them.
                    session.addErrorMessage(E.getMessage());
                    ApplicationHelper.logQuery(session, s);
                }
                // The save modes return only the reply from appendReply; the form page already
                // exists in the browser.
                ApplicationHelper.appendReply(builder, session, null);
                break;
            }
            case 1:
            case 2:
            case 3: {
                String scriptname = ApplicationHelper.getParam(request, "scriptname");
                if (scriptname != null) {
                    // the name is used as part of the pU.ps.<name> script identifiers
                    scriptname = scriptname.replaceAll("[^A-Za-z0-9_$]", "");
                }
                // return exp.dates list
                int warehouseID = ApplicationHelper.getIdParam(request, "WareHouseID");
                // CategoryID and ClassID become empty strings unless the request carries them, and
                // an empty value leaves that filter out of the query.
                String CategoryID = ApplicationHelper.isPresent(ApplicationHelper.getParamValue(request, "CategoryID"))
                        ? ApplicationHelper.getRequestParam(request, "CategoryID") : "";
                String ClassID = ApplicationHelper.isPresent(ApplicationHelper.getParamValue(request, "ClassID"))
                        ? ApplicationHelper.getRequestParam(request, "ClassID") : "";
                // The location filter comes from getLocationId with privilege code 102, and the
                // session's locationIds list is added when it has a value.
                String locID_ = ApplicationHelper.getLocationId(request, session, db, "102");
                Map pp = new HashMap();
                if (ApplicationHelper.hasValue(locID_)) {
                    pp.put("LocationID", locID_);
                }
                if (ApplicationHelper.hasValue(session.locationIds)) {
                    pp.put("LocationIDs", session.locationIds);
                }

                if (ApplicationHelper.hasValue(CategoryID)) {
                    pp.put("CategoryID", CategoryID);
                }
                if (ApplicationHelper.hasValue(ClassID)) {
                    pp.put("ClassID", ClassID);
                }
                // These fixed filter values are always passed to stockRecordQuery as strings,
                // alongside the warehouse ID.
                pp.put("WareHouseID", warehouseID + "");
                pp.put("WareHouseEnabled", "1");
                pp.put("Status", "1");
                pp.put("UnitsInStock", "0");
                pp.put("orderby", "1");
                // The paging clause from createPaging is appended directly after the composed
                // query.
                QueryParts qparts = ApplicationHelper.createPaging(request, session, 3000);
                String compositeQ = "SELECT " + SqlBuilder.stockRecordQuery(pp);
                QueryResult rs0 = db.executeQuery(compositeQ + " " + qparts.pagingClause);
                // The instruction callout and the table header are written before the rows, and
                // the closing tags follow the loop.
                ApplicationHelper.appendHtml(builder,
                        "<div class=\"callout callout-info\">"
                        + "<p>" + ApplicationHelper.translateLabel(session, "Only enter Expiry-Date for the stock items you want to change") + "</p></div>"
                        + "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>"
                        + ApplicationHelper.translateLabel(session, "Stock") + " ID"
                        + "</th>"
                        + "<th>"
                        + ApplicationHelper.translateLabel(session, session.getProductLabel())
                        + "</th>"
                        + "<th>"
                        + ApplicationHelper.translateLabel(session, "Qty")
                        + "</th>"
                        + "<th>"
                        + ApplicationHelper.translateLabel(session, "Expiry-Date")
                        + "</th>"
                        + "<th>"
                        + ApplicationHelper.translateLabel(session, "New Expiry-Date")
                        + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
                // Each row writes a hidden SUID[] and a NewDate[] input tagged with the attribute
                // stockid plus scriptname; with scriptname X and ID 57 the tag is stockidX='S57',
                // which the CSV loader finds with input[stockidX=S57].
                while (rs0.next()) {
                    ApplicationHelper.appendHtml(builder,
                            "<tr><td>"
                            + rs0.getString("ID")
                            + "<input name='SUID[]' value='" + rs0.getString("ID") + "' type='hidden'>"
                            + "</td>"
                            + "<td>"
                            + ApplicationHelper.escapeHtml(rs0.getString("Product"))
                            + "</td>"
                            + "<td>"
                            + ApplicationHelper.formatQuantity(rs0.getNumber("UnitsInStock"), rs0.getString("Measure"))
                            + "</td>"
                            + "<td>"
                            + ApplicationHelper.formatDateValue(session.dateFormat, rs0.getString("ExpireDate_"), "")
                            + "</td>"
                            + "<td>"
                            + "<input stockid" + scriptname + "='S" + rs0.getString("ID") + "' name='NewDate[]' type=\"date\" datepicker=\"1\" class=\"inlineeditor inlineeditor2 custom-date-control newdateentry\" >"
                            + "</td>"
                            + "</tr>");
                }
                ApplicationHelper.appendHtml(builder, "</tbody>"
                        + "</table>"
                        + "</div>");
                rs0.close();
                // Once the records have loaded, the fragment reveals the CSV section of the page;
                // it finds that section through the scriptname that changecallback sent.
                ApplicationHelper.appendHtml(builder, "<script> $('#" + scriptname + "csvfileinputlabel').show();"
                        + "</script>");
                break;

            }
            default: {
                // pickers and CSV loader; the stock records are loaded by changecallback
                ApplicationHelper.writeFormHeader(builder, session, scriptName, new String[]{"rpMode", "4",
                    "onpostformreset", "pU.ps." + scriptName + ".resetform", "validator", "pU.ps." + scriptName + ".Validate"});
                // The category and class pickers appear only when the UseProductsAttributes
                // setting is 1, and each one reloads the records on change.
                if (session.getIntSetting("UseProductsAttributes") == 1) {
                    ApplicationHelper.appendPicker(builder, session, "prodcategorypicker", "CategoryID",
                            ApplicationHelper.translateLabel(session, session.getCategoryLabel()),
                            new String[]{"onchangecallback", "pU.ps." + scriptName + ".changecallback();", "id", scriptName + "CategoryID"});
                    // class
                    ApplicationHelper.appendPicker(builder, session, "prodclasspicker", "ClassID",
                            ApplicationHelper.translateLabel(session, session.getClassLabel()),
                            new String[]{"onchangecallback", "pU.ps." + scriptName + ".changecallback();", "id", scriptName + "ClassID"});

                }
                //warehouse picker
                ApplicationHelper.appendPickerField(builder, session, "warehousepicker", "WareHouseID", ""
                        , ApplicationHelper.translateLabel(session, session.getWarehouseLabel())
                        , true
                        , true
                        , ""
                        , new String[]{"onchangecallback", "pU.ps." + scriptName + ".changecallback();", "id", scriptName + "WareHouseID"
                        });
                // stock records
                ApplicationHelper.appendHtml(builder, "<script> \t  pU.ps." + scriptName + ".changecallback=function()\n"
                        + "{\n"
                        + "if($$$('" + scriptName + "WareHouseID')=='') return;"
                        + "$('#" + scriptName + "stockrecords').html('...Loading stock records in specified " + session.getWarehouseLabel() + "');"
                        + "var url_='StockExpiryDateEditBulk.jsp?rpMode=1&scriptname=" + scriptName + "&WareHouseID='+$$$('" + scriptName + "WareHouseID');"
                        + ((session.getIntSetting("UseProductsAttributes") == 1)
                        ? ("url_+='&CategoryID='+$$$('" + scriptName + "CategoryID');"
                        + "url_+='&ClassID='+$$$('" + scriptName + "ClassID');") : "")
                        + "pU.geturldata(url_,'" + scriptName + "stockrecords');"
                        + "  };\n"
                        + "</script>");
                ApplicationHelper.appendHtml(builder, "<hr class=\"clear\" width=\"100%\" />");
                // The stockrecords div starts empty and receives the table fragment from rpMode 1.
                ApplicationHelper.appendHtml(builder, "<div id=\"" + scriptName + "stockrecords\"> "
                        + "</div>");
// csv file reader
                ApplicationHelper.appendHtml(builder, "<div id=\"" + scriptName + "csvfileinputlabel\" class=\"p10 m10\" style=\"display:none;\">");
                ApplicationHelper.appendHtml(builder, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translateLabel(session, "Load Stock Expiry-Dates from a CSV( Stock-ID, Expiry-Date ) file") + "</div>");
                // The file input is bound to readSingleFile by the script below, or its section is
                // removed when the browser lacks the File API.
                ApplicationHelper.appendHtml(builder, "<div class=\"form-group\">"
                        + "<input class=\"form-control\" type=\"file\" id=\"" + scriptName + "csvfileinput\" />"
                        + "</div>");
                ApplicationHelper.appendHtml(builder, "</div>");
                // scripts
                ApplicationHelper.appendHtml(builder,
                        "<script> \t  pU.ps." + scriptName + ".Validate=function()\n"
                        + "{\n"
                        + "$('#" + scriptName + "stockrecords table.advtablesorter input.newdateentry').each(function(){if($(this).val()=='')$(this).parent().parent().remove()});\n"
                        + " return true;"
                        + "};\n"
                        + " pU.ps." + scriptName + ".resetform=function()\n"
                        + "{\n"
                        + "\t$(\"#" + scriptName + "stockrecords\").empty();\n"
                        + "\t$(\"#" + scriptName + "csvfileinputlabel\").hide();\n"
                        + "};\n"
                        + "   pU.ps." + scriptName + ".readSingleFile=function(evt) {\n"
                        + "    //Retrieve the first (and only!) File from the FileList object\n"
                        + "    var f = evt.target.files[0]; \n"
                        + "\tif (!f) {\n"
                        + "        alert(\"Failed to load file\");\n"
                        + "    } "
                        + "else \n"
                        + "   {\n"
                        + "      var r = new FileReader();\n"
                        + "      r.onload = function(e) { \n"
                        + "\t      var contents = e.target.result;\n"
                        + "pU.ps." + scriptName + ".loadstockfromstockidcsv(contents);\n"
                        + "      }\n"
                        + "     r.readAsText(f);\n"
                        + "    } \n"
                        + "  };\n"
                        + " pU.ps." + scriptName + ".loadstockfromstockidcsv=function(csvdata)"
                        + "{\n"
                        + "var   datarow=csvdata.split('\\n');\n"
                        + "var  tlen=datarow.length;\n"
                        + " var i=0;\n"
                        + "for(i=0;i<tlen;i++)\n"
                        + "{\n"
                        + "   try{\n"
                        + "if (datarow[i]=='') continue;"
                        + "      var datac=datarow[i].split(',');\n"
                        + "datac[0]=datac[0].replace(' ','');\n"
                        + "datac[0]=datac[0].replace(/\"/g,'');\n"
                        + "datac[1]=datac[1].replace(' ','');\n"
                        + "datac[1]=datac[1].replace(/\"/g,'');\n"
                        + "if(datac[0]!='' && datac[0]>0 && datac[1]!='')"
                        + "{"
                        + "var ele=$('input[stockid" + scriptName + "=S'+datac[0]+']').eq(0)[0];"
                        + "if(ele){"
                        + "ele.value=datac[1];"
                        + "}"
                        + "}"
                        + "  }catch(exception){\n"
                        + "   }\n"
                        + "}\n"
                        + "};\n"
                        + "// Check for the various File API support.\n"
                        + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"
                        + "\t    document.getElementById('" + scriptName + "csvfileinput').addEventListener('change', pU.ps." + scriptName + ".readSingleFile, false);\n"
                        + "} else {\n"
                        + "$('#" + scriptName + "csvfileinputlabel').remove();"
                        + "};\n"
                        + "</script>");

                ApplicationHelper.writeFooter(builder, session, scriptName);
                break;
            }
        }
        // Every mode, including the fragment modes 1 to 3, is written through writePage with
        // rpmode, and writePage decides how much page wrapping to send.
        ApplicationHelper.writePage(request, response, db, session, ApplicationHelper.translateLabel(session, "Do Bulk Stock Expiry-Date Edit"), builder, rpmode);
    }

    @Override
    public String getServletInfo() {
        return "StockExpiryDateEditBulk";
    }
}
