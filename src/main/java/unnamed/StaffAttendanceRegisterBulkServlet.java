/*
 * Registers many attendance rows in one submission, each with its own date, time, type and staff
 * ID. The default page builds an editable table whose rows are added and renumbered by inline
 * JavaScript. Before posting with rpMode 4, Validate packs the filled rows into the hidden
 * ItemsData field. The server splits that text, fills blank dates and times with today and the
 * current time, and rejects future dates. It inserts each row inside one transaction and rolls
 * back when any step throws. Only user ID 1 sees the link to the import page.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StaffAttendance_RegisterBulk", urlPatterns = {"/StaffAttendance_RegisterBulk",
    "/StaffAttendance_RegisterBulk.jsp"})
public class StaffAttendanceRegisterBulkServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, db);
        ApplicationHelper.checkPermission(request, userSession, db, "531", true);

        String pagename = ApplicationHelper.getScriptName(request);
        String readonly = "";
        StringBuilder replyBuilder = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                {
                    StringBuilder builder = new StringBuilder();
                    try {
                        ApplicationHelper.loadSettings(request, db, userSession);
                        String staffID = "";
                        String logtext = "";
                        String logid = "";
                        String type = "";
                        // All rows of the request share this transaction. Either catch below calls
                        // rollback, so one future-dated row discards the rows already inserted in
                        // the same request.
                        db.beginTransaction();
                        String itemsCount = ApplicationHelper.getStringParameter(request, "Items");
                        // each row is sent as four lines: date, time, type, staff id
                        String data[] = ApplicationHelper.split("\n", ApplicationHelper.decodeParam(ApplicationHelper.getRawParameter(request, "ItemsData")));
                        int len = ApplicationHelper.countItems(data);
                        int num = 0;
                        // Two rows arrive as d1, t1, 1, 12_, d2, t2, 0, 15_. The loop visits i = 0
                        // and i = 4 and reads data[i] to data[i + 3] each time.
                        for (int i = 0; i < len; i += 4) {
                            String dt = ApplicationHelper.trimValue(data[i]);
                            String date = ApplicationHelper.lookupValue(userSession.settings, dt, "");//the blank means if the date isnt set now, today is used as default
                            if (ApplicationHelper.isEmpty(date)) {
                                date = ApplicationHelper.getToday();
                            }
                            dt = ApplicationHelper.trimValue(data[i + 1]);
                            String time = ApplicationHelper.lookupTimeValue(userSession.settings, dt);//blank means the current time is used as default
                            if (ApplicationHelper.isEmpty(time)) {
                                time = ApplicationHelper.getCurrentTime();
                            }
                            type = ApplicationHelper.trimValue(data[i + 2]);
                            // The client script writes '_' after each staff ID, and '_' is the
                            // character handed to normalizeValue here.
                            staffID = ApplicationHelper.normalizeValue(ApplicationHelper.trimValue(data[i + 3]), '_');

                            // The check runs after defaulting, so a blank date is compared as
                            // today. Throwing here aborts and rolls back the whole batch.
                            if (DateUtils.isFutureDate(ApplicationHelper.getToday(), date)) {
                                throw new ValidationException(ApplicationHelper.translate(userSession, "Specified date is in the future"));
                            }

                            // All four values are quoted and go through escapeSql. INSERT IGNORE
                            // skips a row that clashes with a unique key without failing the
                            // batch, and the activity log line is still written for that row.
                            db.execute("insert ignore into `staffattendance`"
                                    + " set `Date_`='" + escapeSql(date) + "'"
                                    + " ,`Time_`='" + escapeSql(time) + "'"
                                    + " ,`Type`='" + escapeSql(type) + "'"
                                    + " ,`StaffID`='" + escapeSql(staffID) + "'"
                                    + " ,`UserID`='" + userSession.getUserId() + "'"
                            );
                            ApplicationHelper.logActivity(request, userSession, db, "Registered  Time Attendance for " + userSession.getStaffLabel() + ": " + staffID + "");

                        }
                        // saveItems runs once after the loop. A failure recorded on the connection
                        // is then raised as a ValidationException carrying its message, which
                        // leads to the rollback.
                        ApplicationHelper.saveItems(request, db, userSession);
                        if (!db.isSuccessful()) {
                            throw new ValidationException(db.getErrorMessage());
                        }

                        userSession.setSuccessMessage(ApplicationHelper.translate(userSession, "Bulk Attendance Registered"));

                        // On success the reply payload is a TransactionID element carrying the
                        // user ID. After an error the builder stays empty, and appendReply gets an
                        // empty string.
                        builder.append("<TransactionID ");
                        builder.append("UserID=\"" + userSession.getUserId() + "\" ");
                        builder.append(" />");
                    } catch (SQLException ex) {

                        ApplicationHelper.handleError(db.getWriter(), ex, userSession, getServletInfo());
                        db.rollback();
                    } catch (Exception ex) {
                        userSession.setErrorMessage(ex.getMessage());
                        db.rollback();
                    }
                    ApplicationHelper.appendReply(replyBuilder, userSession, builder.toString());

                    break;
                }

            default:
                ApplicationHelper.appendRaw(replyBuilder, "" + ((userSession.getUserId() == 1) ? "<p class=\"left\">  <a    href=\"StaffAttendance_Register_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>" + ApplicationHelper.translate(userSession, "Import Data") + "</a>        </p> " : ""));
                // The form posts to this page with rpMode 4, runs Validate before sending, and
                // calls resetform after a reset.
                ApplicationHelper.writeFormHeader(replyBuilder, userSession, pagename, new String[]{"rpMode", "4",
                    "onpostformreset", "pU.ps." + pagename + ".resetform",
                    "action", "StaffAttendance_RegisterBulk.jsp", "validator", "pU.ps." + pagename + ".Validate"
                });

                ApplicationHelper.appendRaw(replyBuilder, "<hr class=\"clear\" width=\"100%\"/>");
                renderItemsTable(request, replyBuilder, userSession, db, pagename);
                ApplicationHelper.appendRaw(replyBuilder, "<hr class=\"clear\" width=\"100%\"/>");
                ApplicationHelper.appendRaw(replyBuilder, "<div class=\"col-sm-6 pull-right\" >");
                renderHiddenInputs(request, replyBuilder, userSession, db, pagename);
                ApplicationHelper.appendRaw(replyBuilder, "</div>");
                renderScripts(request, replyBuilder, userSession, db, pagename);
                ApplicationHelper.writeFormEnd(replyBuilder, userSession, pagename);
                break;
        }
        ApplicationHelper.renderPage(request, response, db, userSession, ApplicationHelper.translate(userSession, "Register Bulk Attendance "), replyBuilder, rpMode);
    }

    // Writes only the header row; the body starts empty and the script fills it. Columns run S/N,
    // date, time, type, staff ID and a delete link, and Validate reads cells 1 to 4 by index.
    protected void renderItemsTable(HttpServletRequest request, StringBuilder replyBuilder, UserSession userSession, DbConnection db, String pagename) {
        ApplicationHelper.appendRaw(replyBuilder, ""
                + "<div  class=\"scrolldiv table-responsive\">"
                + "       <table class=\"table table-condensed table-striped SalesDescriptions\"  id=\"" + pagename + "SalesDescriptions\"  >"
                + "       \t<thead>"
                + "<tr>"
                + "<th>" + ApplicationHelper.translate(userSession, "S/N") + "</th>"
                + "<th >" + ApplicationHelper.translate(userSession, "Date") + "</th>"
                + "<th>" + ApplicationHelper.translate(userSession, "Time") + "</th>"
                + "<th>" + ApplicationHelper.translate(userSession, "Type") + "</th>  "
                + "<th>" + ApplicationHelper.translate(userSession, "StaffID") + "</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
                + "</tbody>"
                + "</table>"
                + "</div>"
        );
    }

    // Both fields stay empty until Validate sets them. Items gets the row count minus the header
    // and the trailing row, and ItemsData gets the packed row text read by the rpMode 4 branch.
    protected void renderHiddenInputs(HttpServletRequest request, StringBuilder replyBuilder, UserSession userSession, DbConnection db, String pagename) {

        ApplicationHelper.appendHiddenField(replyBuilder, userSession, "Items", "", new String[]{"id", pagename + "Items"});
        ApplicationHelper.appendHiddenField(replyBuilder, userSession, "ItemsData", "", new String[]{"id", pagename + "ItemsData"});

    }

    // The script is written in pieces because the date and time cells of the row template are HTML
    // from appendSelectBox and appendSelectInput. That HTML is spliced into the single-quoted
    // JavaScript string that builds each new row.
    protected void renderScripts(HttpServletRequest request, StringBuilder replyBuilder, UserSession userSession, DbConnection db, String pagename) {
        ApplicationHelper.appendRaw(replyBuilder, "<script type=\"text/javascript\">");


        // The staff picker is created only if pU has none yet. Validate walks rows 1 to len-2,
        // skipping the header and the last row, and also skips rows whose staff field is empty.
        // Items is set to len-2 regardless of skipped rows. An empty ItemsData stops the post with
        // an alert; otherwise the user must confirm. addcartrow adds a row only when the last
        // row's staff field is filled, or when only the header exists and textval stays '1'. So a
        // new blank row appears only after the last one is filled.
        ApplicationHelper.appendRaw(replyBuilder, ""
                + "if(!pU[\"staffpicker\"])"
                + "        {"
                + "        pU.create_staffpicker();\n"
                + "        }"
                + "pU.ps." + pagename + ".activerow=null;\n"
                + " pU.ps." + pagename + ".Validate=function()\n"
                + "{\n"
                + "\tvar items=  $(\"#" + pagename + "SalesDescriptions\").find(\"tr\")\n"
                + "\tvar len=items.length;\n"
                + "\tvar itemsdata=\"\";\n"
                + "\tvar i=1;\n"
                + "\tfor(i=1;i<len-1;i++)//i=1 because of the table header it self\n"
                + "\t{\n"
                + "\t\tvar sitem=$(items[i]).children();\n"
                + "              if(sitem.eq(4).children().eq(0).val()=='') continue;\n"
                + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                + "\t\titemsdata+=\"" + "\" + sitem.eq(1).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"" + "\" + sitem.eq(2).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"" + "\" + sitem.eq(3).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"" + "\" + sitem.eq(4).children().eq(0).val()+\"_\";\n"
                + "\t}\n"
                + "$$('" + pagename + "Items').value=(len-2);"
                + "$$('" + pagename + "ItemsData').value=itemsdata;"
                + "if(itemsdata=='') {alert('" + ApplicationHelper.translate(userSession, "No item was entered") + "'); return false;}"
                + "\tif(!confirm('" + ApplicationHelper.translate(userSession, "About to Register bulk") + " " + ApplicationHelper.translate(userSession, "Attendance") + "'"
                + "+'\\n" + ApplicationHelper.translate(userSession, "SHOULD I CONTINUE") + "?'" + ")) return false;\n"
                + "return true;"
                + "}\n"
                + " pU.ps." + pagename + ".addcartrow=function(fromblur)\n"
                + "{\n"
                + "\tvar len= $(\"#" + pagename + "SalesDescriptions\").find(\"tr\").length;\n"
                + "var textval='1';\n"
                + "if(len>1) try{textval= $(\"#" + pagename + "SalesDescriptions\").find('tr').eq(len-1).children('td').eq(4).children().eq(0).val();}catch(exception){}\n"
                + "if( textval!=''){"
                + " var cartitem='<tr class=\"item\" >';\n"
                + " cartitem +='<td>'+len+'</td>';//S/N\n"
                + " cartitem +='<td >");
        // The date cell's select is written straight into the JavaScript string, with options
        // built from the session settings.
        ApplicationHelper.appendSelectBox(replyBuilder, userSession, "", ApplicationHelper.buildOptions(userSession.settings), "", false);
        ApplicationHelper.appendRaw(replyBuilder, "</td>';//Date\n cartitem +='<td>");
        // The time cell is written the same way, with options from buildTimeOptions.
        ApplicationHelper.appendSelectInput(replyBuilder, userSession, "", ApplicationHelper.buildTimeOptions(userSession.settings), false);
        // The type select sends 1 for IN and 0 for OUT. Choosing a staff ID fires onchange, which
        // calls addcartrow to add the next blank row. The description span id is built from len
        // and the previous row's staff value. deletecartitem and resetform both end in addcartrow,
        // so removing the trailing blank row or clearing the table brings a fresh one back.
        // sortcartitem renumbers the S/N column from 1 and stores the last row as activerow. The
        // final addcartrow call creates the first row on load.
        ApplicationHelper.appendRaw(replyBuilder, ""
                + "</td>';//time\n cartitem +='<td><select style=\"max-width: 60px;\"><option value=\"1\">" + ApplicationHelper.translate(userSession, "IN") + "</option><option value=\"0\">" + ApplicationHelper.translate(userSession, "OUT") + "</option></select></td>';\n"
                + " cartitem +='<td><input title=\"Click to select a Staff\" style=\"max-width:60px\" onclick=\"pU.staffpicker.setCurrentinstance_Show($(this))\" setaltdata=\"1\"  altdata=\"#" + pagename + "popuppickerdesc'+len+textval+'\" onchange=\"pU.ps." + pagename + ".addcartrow(true)\" /><span id=\"" + pagename + "popuppickerdesc'+len+textval+'\" class=\"popuppickerdesc\" ></span></td>';//staffid\n"
                + " cartitem +='<td><a  onclick=\"pU.ps." + pagename + ".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                + " cartitem +='</tr>';\t\n"
                + " $(\"#" + pagename + "SalesDescriptions\").append(cartitem);\n"
                + "cartitem=null;  \n"
                + " }\n"
                + "pU.ps." + pagename + ".sortcartitem();\n"
                + "};\n"
                + " pU.ps." + pagename + ".deletecartitem=function(ind)\n"
                + "{\n"
                + "\t$(ind).parents('tr').eq(0).remove();\n"
                + "\tpU.ps." + pagename + ".addcartrow();\n"
                + "\treturn false;\n"
                + "\t\n"
                + "};\n"
                + " pU.ps." + pagename + ".resetform=function()\n"
                + "{\n"
                + "\t//alert('called');\n"
                + "\t$(\" .item\",$(\"#" + pagename + "SalesDescriptions\")).remove();\n"
                + "pU.ps." + pagename + ".addcartrow();"
                + "};\n"
                + " pU.ps." + pagename + ".sortcartitem=function()\n"
                + "{\n"
                + "//get number of children in SaleDescriptions\n"
                + "\tvar obj= $(\"#" + pagename + "SalesDescriptions\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;\n"
                + "      var $j=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                + "\t}\n"
                + "pU.ps." + pagename + ".activerow=$(obj[len-1]);"
                + "};\n"
                + "pU.ps." + pagename + ".addcartrow();\n"
                + "</script> \n");
    }

    // escapes a value for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // O'Brien becomes O''Brien and each backslash becomes two; null is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "StaffAttendance_RegisterBulk";
    }

}
