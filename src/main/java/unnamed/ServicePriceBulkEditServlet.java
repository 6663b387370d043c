/*
 * Changes service prices in bulk, either by applying one percentage or fixed-amount change in a
 * single UPDATE, optionally limited to chosen categories, or by setting new prices per service
 * inside a transaction. For rpModes 1 to 3 it writes nothing. Any rpMode it does not list writes a
 * two-tab form that posts back with rpMode 4, a table of services with Status 1 holding a hidden
 * ID and a new-price input per row, and browser script that can fill those inputs from a CSV file.
 * rpMode 4 or 5 applies the submitted form and reports the result through the session message or
 * error.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_ServPriceEditBulk", urlPatterns = {"/Admin_ServPriceEditBulk", "/Admin_ServPriceEditBulk.jsp"})
public class ServicePriceBulkEditServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // The general access check runs first, followed by two more checks with the codes "1" and
        // "2". All three run before any parameter is read.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "1", true);
        ApplicationHelper.checkAccess(request, session, db, "2", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String sqlt = "";
        StringBuilder html = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            // rpModes 1 to 3 add nothing, but the page is still rendered with an empty body.
            case 3: {
                break;
            }
            default: {
                // The form posts back to this same script with rpMode 4, and it registers
                // resetform, defined in the script below, as its onpostformreset handler.
                ApplicationHelper.openFormWithAttributes(html, session, scriptName, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + scriptName + ".resetform"});
                // Clicking the second tab clears the PercentAction select. Because the submit
                // branch needs both PercentAction and Percent to run the global update, an empty
                // select sends the post to the per-service branch instead.
                ApplicationHelper.appendHtml(html, ""
                        + "<div id=\"" + scriptName + "tabul\" class=\"nav-tabs-custom\">"
                        + "<ul  class=\"nav nav-tabs\">"
                        + "<li  class=\"active\"><a href=\"#" + scriptName + "tab1\" data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + ApplicationHelper.localizeLabel(session, "All " + session.getServiceLabel() + "") + "</span></a></li> "
                        + "<li ><a href=\"#" + scriptName + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span onclick=\"$$('" + scriptName + "PercentAction').value=''\">" + ApplicationHelper.localizeLabel(session, "Specific ") + session.getServiceLabel() + "</span></a></li> "
                        + "</ul> "
                        + "<div class=\"tab-content\">"
                        + "");
                ApplicationHelper.appendHtml(html, "     <div id=\"" + scriptName + "tab1\" class=\"tab-pane active\">");
                // Option values 1 to 4 are the PercentAction codes handled by the switch in the
                // submit branch. The empty "Select" option keeps the global update off.
                ApplicationHelper.appendCategoryPickerWithValue(html, session, ApplicationHelper.localizeLabel(session, "Action"), ""
                        + "<select class=\"form-control\"  name=\"PercentAction\" id=\"" + scriptName + "PercentAction\" >"
                        + "<option value=\"\" selected>" + ApplicationHelper.localizeLabel(session, "Select") + "</option>"
                        + "<option value=\"1\" >" + ApplicationHelper.localizeLabel(session, "Increase Price By Percentage") + "</option>"
                        + "<option value=\"2\">" + ApplicationHelper.localizeLabel(session, "Decrease Price By Percentage") + "</option>"
                        + "<option value=\"3\" >" + ApplicationHelper.localizeLabel(session, "Increase Price By Fixed Amount") + "</option>"
                        + "<option value=\"4\">" + ApplicationHelper.localizeLabel(session, "Decrease Price By Fixed Amount") + "</option>"
                        + "     </select>");
                // One Percent field serves both kinds of change; PercentAction decides whether it
                // is read as a percentage or as an amount.
                ApplicationHelper.appendFormField(html, session, "Percent", "", "Percentage/Fixed Amount");
                // The category filter is offered only when UseProductsAttributes is 1, and the
                // same setting decides whether CategoryID is read on submit.
                if (session.getIntSetting("UseProductsAttributes") == 1) {
                    ApplicationHelper.appendHtml(html, ""
                            + "<div class=\"callout callout-info\"><p>" + ApplicationHelper.localizeLabel(session, "You can narrow the items to be updated  by specifying ") + "" + session.getCategoryLabel() + "</p>"
                            + "</div>");
                    ApplicationHelper.appendCategoryFilter(html, scriptName, session, true, true);
                }
                ApplicationHelper.appendHtml(html, ""
                        + "</div>"
                        + "<div id=\"" + scriptName + "tab2\" class=\"tab-pane\">"
                        + "<div id=\"" + scriptName + "records\"> ");
                // Only services with Status 1 are listed for editing.
                QueryResult records = db.query("SELECT * from `services` where `Status`=1");
                ApplicationHelper.appendHtml(html, ""
                        + "<div class=\"callout callout-info\"><p>" + ApplicationHelper.localizeLabel(session, "Only enter new price for the records you want to change") + "</p>"
                        + "</div>"
                        + "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + ApplicationHelper.localizeLabel(session, session.getServiceLabel()) + " ID</th>"
                        + "<th>" + ApplicationHelper.localizeLabel(session, "Name") + "</th>"
                        + "<th>" + ApplicationHelper.localizeLabel(session, "Price") + "</th>"
                        + "<th>" + ApplicationHelper.localizeLabel(session, "New Price") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
                // Every row submits one SUID[] and one NewPrice[] value in the same order, so
                // index i pairs an ID with its new price. The serviceid<scriptName>='S<ID>'
                // attribute lets the CSV script find each input.
                while (records.next()) {
                    ApplicationHelper.appendHtml(html, ""
                            + "<tr><td>" + records.getString("ID") + "<input name='SUID[]' value='" + records.getString("ID") + "' type='hidden'></td>"
                            + "<td>" + ApplicationHelper.escapeHtml(records.getString("Name")) + "</td>"
                            + "<td>" + ApplicationHelper.formatAmount(records.getAmount("Price"), session.getCurrency()) + "</td>"
                            + "<td><input serviceid" + scriptName + "='S" + records.getString("ID") + "' name='NewPrice[]' class=\"inlineeditor inlineeditor2 priceentry\" ></td>"
                            + "</tr>");
                }
                ApplicationHelper.appendHtml(html, "</tbody></table></div>");
                records.closeQuietly();
                // The CSV section starts hidden and is shown by this script once the table is
                // written; resetform hides it again.
                ApplicationHelper.appendHtml(html, ""
                        + "<script> $('#" + scriptName + "csvfileinputlabel').show();"
                        + "</script>"
                        + "</div>");
                // Load prices from a CSV file
                ApplicationHelper.appendHtml(html, "<div id=\"" + scriptName + "csvfileinputlabel\" class=\"p10 m10\" style=\"display:none;\">");
                ApplicationHelper.appendHtml(html, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.localizeLabel(session, "Load Prices from a CSV( " + session.getServiceLabel() + "-ID, Price ) file") + "</div>");
                ApplicationHelper.appendHtml(html, ""
                        + "<div class=\"form-group\"><input class=\"form-control\" type=\"file\" id=\"" + scriptName + "csvfileinput\" />"
                        + "</div>");
                ApplicationHelper.appendHtml(html, "</div>");
                ApplicationHelper.appendHtml(html, "</div></div></div>");
                // The CSV reader splits the file text on newlines and splits each line on commas,
                // taking the ID from the first column and the price from the second. JavaScript's
                // replace with a string pattern removes only the first space and the first quote
                // in each. A line is used only when the ID is above 0 and the price is at least 0;
                // for example, "12, 9.50" sets the input tagged S12 to 9.50. Lines that throw are
                // skipped. Without File API support, the CSV section is removed.
                ApplicationHelper.appendHtml(html, ""
                        + "<script>  pU.ps." + scriptName + ".resetform=function()\n"
                        + "{\n"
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
                        + "pU.ps." + scriptName + ".loadstockfromserviceidcsv(contents);\n"
                        + "      }\n"
                        + "     r.readAsText(f);\n"
                        + "    } \n"
                        + "  };\n"
                        + " pU.ps." + scriptName + ".loadstockfromserviceidcsv=function(csvdata)"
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
                        + "datac[0]=datac[0].replace('\"','');\n"
                        + "datac[1]=datac[1].replace(' ','');\n"
                        + "datac[1]=datac[1].replace('\"','');\n"
                        + "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>=0)"
                        + "{"
                        + "var ele=$('input[serviceid" + scriptName + "=S'+datac[0]+']').eq(0)[0];"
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
                ApplicationHelper.writeBulkEditScript(html, session, scriptName);
                break;
            }
            case 4:
            case 5: {
                try {
                    // The request is validated before any form value is read or any update is run.
                    ApplicationHelper.validateRequest(request, db, session);
                    // The global update runs only when both PercentAction and Percent are
                    // non-empty; in every other case the per-service prices are used.
                    if (ApplicationHelper.hasValue(ApplicationHelper.readParameter(request, "PercentAction")) && ApplicationHelper.hasValue(ApplicationHelper.readParameter(request, "Percent"))) {
                        int PercentAction = ApplicationHelper.getIntParameter(request, "PercentAction");
                        double Percent = ApplicationHelper.parsePrice(ApplicationHelper.readParameter(request, "Percent"));
                        // A zero action or amount is rejected. For example, Percent "0" raises a
                        // ValidationException, which the generic catch below turns into the
                        // session error.
                        if (PercentAction == 0 || Percent == 0) {
                            throw new ValidationException("Percentage value/Fixed Amount not specified");
                        }
                        String CategoryID = "";
                        if (session.getIntSetting("UseProductsAttributes") == 1) {
                            CategoryID = ApplicationHelper.readCategoryId(request, "CategoryID");
                        }
                        // PercentAction 1: Increase by Percent  PercentAction 2: Decrease by Percent   PercentAction 3:Increase by Fixed Amount  PercentAction 4: Decrease by Fixed Amount
                        String actionPerformed = "";
                        String sqlPart = "";
                        // With Percent 10 and a price of 50, action 1 gives 50 + (10/100)*50 = 55,
                        // action 2 gives 45, action 3 gives 60 and action 4 gives 40. Percent is a
                        // double, so it appears in the SQL as 10.0.
                        switch (PercentAction) {
                            case 1:
                                sqlPart = " `services`.`Price` = `services`.`Price` + ((" + Percent + "/100)*`services`.`Price`) ";
                                actionPerformed = "Increased by " + Percent + "% ";
                                break;
                            case 2:
                                sqlPart = " `services`.`Price` = `services`.`Price` - ((" + Percent + "/100)*`services`.`Price`) ";
                                actionPerformed = "Decreased by " + Percent + "% ";
                                break;
                            case 3:
                                sqlPart = " `services`.`Price` = `services`.`Price` + " + Percent + " ";
                                actionPerformed = "Increased by " + Percent + " ";
                                break;
                            case 4:
                                sqlPart = " `services`.`Price` = `services`.`Price` - " + Percent + " ";
                                actionPerformed = "Decreased by " + Percent + " ";
                                break;
                        }
                        // toIdList turns "3,7" into ",3,7", so the list becomes in (0,3,7). The
                        // leading 0 keeps the list well formed when toIdList returns an empty
                        // string.
                        if (ApplicationHelper.hasValue(CategoryID)) {
                            sqlt = "UPDATE `services`,`categories` SET " + sqlPart
                                    + " WHERE `services`.`CategoryID` = `categories`.`CategoryID`"
                                    + " and `categories`.`CategoryID` in (0" + toIdList(CategoryID) + ")";
                            db.executeUpdate(sqlt);
                        } else {
                            // Without a category, the statement has no WHERE clause, so it changes
                            // every row of services whatever its Status.
                            sqlt = "UPDATE `services` SET " + sqlPart;
                            db.executeUpdate(sqlt);
                        }
                        // The same actionPerformed text is used in both the activity log entry and
                        // the session message.
                        ApplicationHelper.logActivity(request, session, db, actionPerformed + ApplicationHelper.translate(session, "Price") + " of all " + session.getServiceLabel() + "");
                        session.setMessage(ApplicationHelper.localizeLabel(session, "Price") + " of all " + session.getServiceLabel() + " " + actionPerformed);

                    } else {
                        int y = 0;
                        // The two arrays are read as parallel: NewPrices is indexed with the same
                        // i as SUID.
                        String SUID[] = ApplicationHelper.getParameterValues(request, "SUID[]");
                        String NewPrices[] = ApplicationHelper.getParameterValues(request, "NewPrice[]");
                        // A missing or empty ID list is rejected before the transaction starts.
                        if (SUID == null || SUID.length <= 0) {
                            throw new ValidationException("No record provided");
                        }
                        // Every per-service update runs inside this transaction, and it is
                        // committed only after the loop and the price-change log.
                        db.beginTransaction();
                        for (int i = 0; i < SUID.length; i++) {
                            int suid = ApplicationHelper.parseId(SUID[i]);
                            // A blank price is skipped, and so is an entry whose ID parses to 0 or
                            // whose price is not above 0. Only applied updates count toward y.
                            if (!ApplicationHelper.isEmpty(NewPrices[i])) {
                                double newprice = ApplicationHelper.parsePrice(NewPrices[i]);
                                if (suid != 0 && newprice > 0) {
                                    sqlt = "UPDATE `services` SET `Price` = " + newprice + " "
                                            + " WHERE `ID` =" + suid + " ";
                                    db.executeUpdate(sqlt);
                                    y++;
                                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Changed") + " " + ApplicationHelper.translate(session, "Price") + " " + ApplicationHelper.translate(session, "of") + " " + session.getServiceLabel() + " ID: " + suid + " " + ApplicationHelper.translate(session, "to") + " :" + newprice);
                                }
                            }
                        }
                        // If every entry was skipped, for example when all new prices were left
                        // blank, the request fails with a message instead of committing.
                        if (y == 0) {
                            throw new ValidationException("No price was changed check your entries");
                        }
                        ApplicationHelper.logPriceChange(request, db, session);
                        // A false return from commit is turned into a ValidationException carrying
                        // the connection's last error.
                        if (db.commit()) {
                            session.setMessage("Bulk Price Change Done ");
                        } else {
                            throw new ValidationException(db.getLastError());
                        }
                    }
                } catch (SQLException sqlExp) {
                    // SQL errors are passed to logSqlError with this servlet's info string. Any
                    // other exception sets the session error and reports sqlt, the last statement
                    // built.
                    ApplicationHelper.logSqlError(db.getConnection(), sqlExp, session, getServletInfo());
                } catch (Exception ex) {
                    session.setError(ex.getMessage());
                    ApplicationHelper.reportError(session, (Object) sqlt);
                }
                // The outcome is written from whatever message or error the session now holds.
                ApplicationHelper.appendResultStatus(html, session,null);
                break;
            }
        }
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localizeLabel(session, "Do Bulk " + session.getServiceLabel() + " Price Edit"), html, rpMode);
    }

    // Splits the category list on commas, trims each part and skips empty ones, then writes each
    // part as a parsed long with a leading comma. For example, " 3, ,7" gives ",3,7", while "3,x"
    // throws "Invalid category". Empty input gives an empty string.
    private static String toIdList(String ids) throws ValidationException {
        StringBuilder list = new StringBuilder();
        for (String part : ids.split(",")) {
            String id = part.trim();
            if (id.isEmpty()) {
                continue;
            }
            try {
                list.append(',').append(Long.parseLong(id));
            } catch (NumberFormatException e) {
                throw new ValidationException("Invalid category");
            }
        }
        return list.toString();
    }

    @Override
    public String getServletInfo() {
        return "Admin_ServPriceEditBulk";
    }
}
