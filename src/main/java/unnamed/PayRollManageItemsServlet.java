/*
 * Serves the payroll-items screen from the payrollitems table. With an rpMode outside 1–5 it
 * builds one HTML page: an add form, a hidden edit form, a small client script and a table of
 * every stored item. With rpMode 4 or 5 it processes a posted add or update and renders nothing of
 * its own; the outcome is reported through info and error messages added to the user session. Both
 * forms post back here and carry rpMode="5". The edit script reads the table cells by position, so
 * the row markup and the editor script must stay in step.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped to both a plain path and a .jsp path, so the forms' action Fin_PayRollManageItems.jsp
 * reaches this servlet.
 */
@WebServlet(name = "Fin_PayRollManageItems", urlPatterns = {"/Fin_PayRollManageItems", "/Fin_PayRollManageItems.jsp"})
public class PayRollManageItemsServlet extends PayslipServlet {

    // Dispatches on rpMode. Modes 1–3 leave customPage empty, 4 and 5 handle form submissions, and
    // any other value builds the full page. Every mode ends in the same
    // ApplicationHelper.renderPage call.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession userSession) {
        // Both access checks run before any parameter is read or any row is written.
        ApplicationHelper.checkAccess(request, response, userSession, connection);
        ApplicationHelper.checkAccess(request, userSession, connection, "503", true);
        // scriptName prefixes every element id and the pU.ps namespace of the generated script, so
        // the forms, the script and the table must all build their ids from it.
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder customPage = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            // Modes 1–3 fall straight through to break and append nothing.
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // Triggered by the hidden Addpayrollitem field of the add form. The add and update
                // checks are separate ifs, so a request carrying both fields runs both.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Addpayrollitem"))) {

                    try {
                        int Type = ApplicationHelper.getIntParam(request, "Type");
                        int Mode = ApplicationHelper.getIntParamSafe(request, "Mode");

                        double Amount = ApplicationHelper.getDoubleParam(request, "Amount");
                        float Percent = ApplicationHelper.getFloatParam(request, "Percent");
                        int Qty = ApplicationHelper.getIntParamSafe(request, "Qty");
                        String Name = ApplicationHelper.getStringParam(request, "Name");
                        String Description = ApplicationHelper.getStringParam(request, "Description");
                        // A quantity of 0 is stored as 1. Mode 1 (percent of basic salary) zeroes
                        // Amount, and Mode 0 (direct amount) zeroes Percent. A percent above 100
                        // becomes 0, so Mode 1 with Percent 150 stores both as 0. Any other Mode
                        // value keeps both numbers.
                        if(0==Qty) Qty=1;
                        if(1==Mode)  Amount = (0d);
                        if(0==Mode)   Percent = (0f);
                        if(Percent >100f)  Percent = (0f);
                        // ID is set to null and the assigned key is read back next. Numbers are
                        // inserted through Java's own string conversion, and the two text fields
                        // pass through sqlString.
                        connection.executeUpdate(
                                "INSERT INTO `payrollitems` SET `ID`=null "
                                + " ," + "`Type` = '" + Type + "'"
                                + " ," + "`Mode` = '" + Mode + "'"
                                + " ," + "`Amount` = '" + Amount + "'"
                                + " ," + "`Percent` = '" + Percent + "'"
                                + " ," + "`Qty` = '" + Qty + "'"
                                + " ," + "`Name` = '" + sqlString(Name) + "'"
                                + " ," + "`Description` = '" + sqlString(Description) + "'");

                        // Read straight after the insert, before logActivity runs, so no other
                        // statement on this connection comes between them.
                        int lastid = connection.lastInsertId();

                        // Each word is translated separately and the numeric ID is appended.
                        // Untranslated, this reads e.g. "Added payroll item with ID:7".
                        ApplicationHelper.logActivity(request, userSession, connection,
                                ApplicationHelper.translateForLog(userSession, "Added") + " "
                                + ApplicationHelper.translateForLog(userSession, "payroll") + " "
                                + ApplicationHelper.translateForLog(userSession, "item") + " "
                                + ApplicationHelper.translateForLog(userSession, "with")
                                + " ID:" + lastid);

                        // Unlike the log entry, this user message is not translated.
                        userSession.addInfo("Payroll item with ID:" + lastid + "  Added");

                    } catch (SQLException e) {
                        // SQL failures are logged under the servlet name from getServletInfo. Any
                        // other exception's message is added to the session as an error.
                        ApplicationHelper.logSqlError(connection.getConnectionInfo(), e, userSession, getServletInfo());
                    } catch (Exception e) {
                        userSession.addError(e.getMessage());
                    }

                }

                // Triggered by the hidden updatepayrollitem field of the edit form.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "updatepayrollitem"))) {
                    try {
                        // MID comes from the edit form's read-only field, which payrollitem_edit
                        // fills from the first cell of the clicked row.
                        int MID = ApplicationHelper.getIntParamSafe(request, "MID");
                        int Type = ApplicationHelper.getIntParam(request, "Type");
                        int Mode = ApplicationHelper.getIntParamSafe(request, "Mode");
                        double Amount = ApplicationHelper.getDoubleParam(request, "Amount");
                        float Percent = ApplicationHelper.getFloatParam(request, "Percent");
                        int Qty = ApplicationHelper.getIntParamSafe(request, "Qty");
                        String Name = ApplicationHelper.getStringParam(request, "Name");
                        String Description = ApplicationHelper.getStringParam(request, "Description");
                        // Same normalisation as the insert branch; a change to one branch should
                        // be mirrored in the other.
                        if(0==Qty) Qty=1;
                        if(1==Mode)  Amount = (0d);
                        if(0==Mode)   Percent = (0f);
                        if(Percent >100f)  Percent = (0f);
                        // items with ID 1 or lower are not editable
                        if (MID > 1) {
                            // A MID of 1 or less writes nothing and adds no message. The table
                            // likewise shows no edit icon for those rows.
                            connection.executeUpdate(
                                    "UPDATE `payrollitems` SET "
                                    + " " + "`Type` = '" + Type + "'"
                                    + " ," + "`Mode` = '" + Mode + "'"
                                    + " ," + "`Amount` = '" + Amount + "'"
                                    + " ," + "`Percent` = '" + Percent + "'"
                                    + " ," + "`Qty` = '" + Qty + "'"
                                    + " ," + "`Name` = '" + sqlString(Name) + "'"
                                    + " ," + "`Description` = '" + sqlString(Description) + "'"
                                    + "  WHERE `ID` ='" + MID + "'");

                            // Logged with MID, since an update creates no new key.
                            ApplicationHelper.logActivity(request, userSession, connection,
                                    ApplicationHelper.translateForLog(userSession, "updated") + " "
                                    + ApplicationHelper.translateForLog(userSession, "payroll") + " "
                                    + ApplicationHelper.translateForLog(userSession, "item") + " "
                                    + ApplicationHelper.translateForLog(userSession, "with")
                                    + " ID:" + MID + "");

                            userSession.addInfo("Specified payroll item with ID:" + MID + "  updated");
                        }
                    } catch (SQLException e) {
                        // Same error handling as the insert branch.
                        ApplicationHelper.logSqlError(connection.getConnectionInfo(), e, userSession, getServletInfo());
                    } catch (Exception e) {
                        userSession.addError(e.getMessage());
                    }
                }
                // customPage stays empty for modes 4 and 5.
                break;
            // Builds the full management page in customPage.
            default: {

                // The link calls payrollitem_add, defined in the script further down. The add form
                // itself starts with the hide class.
                ApplicationHelper.appendHtml(customPage, "<h3><a onclick=\"pU.ps." + scriptName + ".payrollitem_add()\">" + ApplicationHelper.translate(userSession, "Add Payroll Item") + "</a></h3>"
                        + "<form  class=\" dataentryform form-horizontal hide hideonprint \" rpMode=\"5\" id=\"" + scriptName + "payrollitemreg\" action=\"Fin_PayRollManageItems.jsp\" method=\"post\"  targetcontainer=\"1\" >"
                        + "<input name=\"Addpayrollitem\" type=\"hidden\" value=\"1\" />");
                // Option values -1, 0 and 1 are the Type codes the table maps to labels row by
                // row.
                ApplicationHelper.appendCategoryPickerWithValue(customPage, userSession, ApplicationHelper.translate(userSession, "Type"),
                        "<select class=\"form-control\" name=\"Type\" required><option value=\"\">" + ApplicationHelper.translate(userSession, "Select")
                        + "</option>"
                        + "<option value=\"-1\">" + ApplicationHelper.translate(userSession, "Tax/Deductions") + "</option>"
                        + "<option value=\"0\">" + ApplicationHelper.translate(userSession, "Neutral") + "</option>"
                        + "<option value=\"1\">" + ApplicationHelper.translate(userSession, "Allowances/Additions") + "</option>"
                        + "    </select>");
                // Value 1 (percent) and 0 (direct amount) are the codes the server uses to decide
                // which of Amount and Percent to zero.
                ApplicationHelper.appendCategoryPickerWithValue(customPage, userSession, ApplicationHelper.translate(userSession, "Mode"),
                        "    <select class=\"form-control\" name=\"Mode\" required><option value=\"\">" + ApplicationHelper.translate(userSession, "Select") + "</option>"
                        + "<option value=\"1\">" + ApplicationHelper.translate(userSession, "Percent Based on Basic Salary") + "</option>"
                        + "<option value=\"0\">" + ApplicationHelper.translate(userSession, "Direct Amount") + "</option>"
                        + "    </select>");
                ApplicationHelper.appendDatalistInput(customPage, userSession, "Amount", "",   userSession.getCurrencyCode(), ApplicationHelper.translate(userSession, "Default Amount"), false,scriptName);
                ApplicationHelper.appendIntegerInput(customPage, userSession, "Percent", "", ApplicationHelper.translate(userSession, "Default Percent"),100);
                ApplicationHelper.appendIntegerInput(customPage, userSession, "Qty", "1", ApplicationHelper.translate(userSession, "Quantity"),true);
                // Name and Description get maximum lengths of 30 and 100 in both forms.
                ApplicationHelper.appendRequiredTextInputMaxLength(customPage, userSession, "Name", "", ApplicationHelper.translate(userSession, "Name"), 30);
                ApplicationHelper.appendRequiredTextInputMaxLength(customPage, userSession, "Description", "", ApplicationHelper.translate(userSession, "Description"), 100);

                // Closes the add form and opens the edit form, whose hidden updatepayrollitem
                // field selects the update branch.
                ApplicationHelper.appendHtml(customPage, "<p class=\"pull-right\"><input  class=\"btn btn-primary\" type=\"submit\" value=\"Add\" /></p></form>"
                        + "<form class=\"dataentryform form-horizontal hide hideonprint \" rpMode=\"5\" targetcontainer=\"1\" id=\"" + scriptName + "payrollitemeditor\" action=\"Fin_PayRollManageItems.jsp\" method=\"post\" >"
                        + "<input name=\"updatepayrollitem\" type=\"hidden\" value=\"1\" />"
                        + "<h3 class=\"redcolor\" id=\"" + scriptName + "editheader\">" + ApplicationHelper.translate(userSession, "Edit Specified Payroll Item") + "</h3>");
                // Read-only ID field with id scriptName+"MID"; the user never types it, the edit
                // script fills it.
                ApplicationHelper.appendReadonlyTextInputWithId(customPage, userSession, "MID", "", ApplicationHelper.translate(userSession, "Payroll Item") + " ID", scriptName + "MID");

                // Edit-form controls carry ids built as scriptName plus the field name, which
                // payrollitem_edit looks up through $$. The add form's controls have no ids.
                ApplicationHelper.appendCategoryPickerWithValue(customPage, userSession, ApplicationHelper.translate(userSession, "Type"),
                        "    <select class=\"form-control\" name=\"Type\" ID=\"" + scriptName + "Type\" required>"
                        + "<option value=\"\">" + ApplicationHelper.translate(userSession, "Select") + "</option>"
                        + "<option value=\"-1\">" + ApplicationHelper.translate(userSession, "Tax/Deductions") + "</option>"
                        + "<option value=\"0\">" + ApplicationHelper.translate(userSession, "Neutral") + "</option>"
                        + "<option value=\"1\">" + ApplicationHelper.translate(userSession, "Allowances/Additions") + "</option>"
                        + "    </select>");
                ApplicationHelper.appendCategoryPickerWithValue(customPage, userSession, ApplicationHelper.translate(userSession, "Mode"),
                        "    <select class=\"form-control\" name=\"Mode\" ID=\"" + scriptName + "Mode\" required >"
                        + "<option value=\"\">" + ApplicationHelper.translate(userSession, "Select") + "</option>"
                        + "<option value=\"1\">" + ApplicationHelper.translate(userSession, "Percent Based on Basic Salary") + "</option>"
                        + "<option value=\"0\">" + ApplicationHelper.translate(userSession, "Direct Amount") + "</option>"
                        + "    </select>");
                // The extra "id" argument pair gives this Amount input the id scriptName+"Amount"
                // for the edit script.
                ApplicationHelper.appendDatalistInput(customPage, userSession, "Amount", "",   userSession.getCurrencyCode(), ApplicationHelper.translate(userSession, "Default Amount"), false,scriptName,"id",scriptName+"Amount");
                ApplicationHelper.appendIntegerInput(customPage, userSession, "Percent", "", ApplicationHelper.translate(userSession, "Default Percent"),scriptName + "Percent", 100, false);
                ApplicationHelper.appendIntegerInput(customPage, userSession, "Qty", "1", ApplicationHelper.translate(userSession, "Quantity"), scriptName + "Qty",true);
                ApplicationHelper.appendRequiredTextInputWithIdMaxLength(customPage, userSession, "Name", "", ApplicationHelper.translate(userSession, "Name"), scriptName + "Name", 30);
                ApplicationHelper.appendRequiredTextInputWithIdMaxLength(customPage, userSession, "Description", "", ApplicationHelper.translate(userSession, "Description"), scriptName + "Description", 100);

                // payrollitem_add and payrollitem_edit each show one form and hide the other and
                // the list. The edit function reads the clicked row's cells by index: 0 gives the
                // ID, 1 and 2 their value attributes (the raw Type and Mode codes, not labels), 3
                // to 5 their innerHTML, and 6 and 7 text(), so the escaped name and description
                // arrive unescaped. The amount cell holds formatted text, or nothing when the
                // amount is zero. Table sorting is switched on after a 2000 ms delay.
                ApplicationHelper.appendHtml(customPage, "<p class=\"pull-right\"> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Update\" /></p></form><script> pU.ps." + scriptName + ".payrollitem_add=function()\n"
                        + "{"
                        + "$('#" + scriptName + "payrollitemreg').removeClass('hide');\n"
                        + "$('#" + scriptName + "payrollitemeditor').addClass('hide');\n"
                        + "$('#" + scriptName + "payrollitemlist').addClass('hide');\n"
                        + "};"
                        + "pU.ps." + scriptName + ".payrollitem_edit=function(obj)\n"
                        + "{\n"
                        + "$('#" + scriptName + "payrollitemeditor').removeClass('hide');\n"
                        + "$('#" + scriptName + "payrollitemreg').addClass('hide');\n"
                        + "$('#" + scriptName + "payrollitemlist').addClass('hide');\n"
                        + "//$$('" + scriptName + "Status').value=cstatus;\n"
                        + "//alert(obj.tagName+\" \"+$(obj).parents('tr').length);\n"
                        + "var objs= $(obj).parents('tr').eq(0).children('td');\n"
                        + "$$('" + scriptName + "MID').value=objs[0].innerHTML;\n"
                        + "$$('" + scriptName + "Type').value=$(objs[1]).attr('value')+\"\";\n"
                        + "$$('" + scriptName + "Mode').value=$(objs[2]).attr('value')+\"\";\n"
                        + "$$('" + scriptName + "Amount').value=objs[3].innerHTML+\"\";\n"
                        + "$$('" + scriptName + "Percent').value=objs[4].innerHTML+\"\";\n"
                        + "$$('" + scriptName + "Qty').value=objs[5].innerHTML+\"\";\n"
                        + "$$('" + scriptName + "Name').value=$(objs[6]).text()+\"\";\n"
                        + "$$('" + scriptName + "Description').value=$(objs[7]).text()+\"\";\n"
                        + "$$('" + scriptName + "editheader').scrollIntoView(true);\n"
                        + "}\n"
                        + " setTimeout( function () {$('#" + scriptName + "itemtable').addClass('advtablesorter'); tablesorter_fn($('#" + scriptName + "itemtable').parent());}, 2000 );</script>"
                        + "<div class=\"scrolldiv table-responsive\" id=\"" + scriptName + "payrollitemlist\" >"
                        + "      \n"
                        + "<table id=\"" + scriptName + "itemtable\"   " + "" + "class=\"table table-condensed table-striped table-hover\"" + " >"
                        + "       <thead>"
                        + "<tr>"
                        + "<th>" + "ID" + "</th>"
                        + "<th>" + ApplicationHelper.translate(userSession, "Type") + "</th>"
                        + "<th>" + ApplicationHelper.translate(userSession, "Mode") + "</th>"
                        + "<th>" + "DeF.Amount(" + userSession.getCurrencyCode() + " )" + "</th>"
                        + "<th>" + ApplicationHelper.translate(userSession, "DeF.Percent") + "</th>"
                        + "<th>" + ApplicationHelper.translate(userSession, "Qty") + "</th>"
                        + "<th>" + ApplicationHelper.translate(userSession, "Name") + "</th>"
                        + "<th>" + ApplicationHelper.translate(userSession, "Description") + "</th>"
                        + "<th class=\"hideonprint\" scope=\"col\"   ></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>"
                );
                // No ORDER BY, so rows appear in whatever order the database returns them.
                QueryResult payrollItems = connection.query(
                        "SELECT * FROM `payrollitems` "
                );
                int rowcount = 0;
                int rlush = 0;
                while (payrollItems.next()) {
                    if (rlush == 1) {
                        rlush = 0;
                    } else {
                        rlush = 1;
                    }

                    rowcount++;

                    // Any Type other than -1 or 1 shows as Neutral, and any Mode other than 1 as
                    // Direct Amount. An amount of 0 leaves its cell empty, while other amounts are
                    // formatted to two decimals. Name and Description are HTML-escaped. Only rows
                    // with ID above 1 get the edit icon.
                    ApplicationHelper.appendHtml(customPage,
                            "<tr>"
                            + "<td>" + payrollItems.getString("ID") + "</td>"
                            + "<td value=\"" + payrollItems.getInt("Type") + "\">" + ((payrollItems.getInt("Type") == -1) ? "Tax/ Deductions" : ((payrollItems.getInt("Type") == 1) ? "Allowances/ Additions" : "Neutral")) + "</td>"
                            + "<td value=\"" + payrollItems.getInt("Mode") + "\">" + ((payrollItems.getInt("Mode") == 1) ? "Percent Based" : "Direct Amount") + "</td>"
                            + "<td>" + ((payrollItems.getDoubleValue("Amount") != 0) ? ApplicationHelper.formatNumber(payrollItems.getDoubleValue("Amount"), 2) : "") + "</td>"
                            + "<td>" + ApplicationHelper.formatNumber(payrollItems.getDoubleValue("Percent"), 2) + "</td>"
                            + "<td>" + payrollItems.getString("Qty") + "</td>"
                            + "<td>" + ApplicationHelper.escapeHtml(payrollItems.getString("Name")) + "</td>"
                            + "<td>" + ApplicationHelper.escapeHtml(payrollItems.getString("Description")) + "</td>"
                            + (payrollItems.getInt("ID") > 1 ? ("\t   <td class=\"hideonprint link\"  onclick=\"pU.ps." + scriptName + ".payrollitem_edit(this)\"> <i class=\"taskicon fa fa-pencil\"/> </td>")
                            : "         <td class=\"hideonprint \"></td> ")
                            + "</tr>");

                }
                // Closed once every row has been appended.
                payrollItems.closeResult();

                ApplicationHelper.appendHtml(customPage, "</tbody></table>      \n"
                        + "</div>");

            }
        }

        // Called for every rpMode with the translated title and customPage, which is empty for
        // modes 1–5.
        ApplicationHelper.renderPage(request, response, connection, userSession,
                ApplicationHelper.translate(userSession, "Payroll Items Manager"), customPage,rpMode);
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to logSqlError when a statement fails.
        return "Fin_PayRollManageItems";
    }

    // Null becomes an empty string. Backslashes are doubled first, so the backslash added for a
    // NUL character is not doubled again. Single quotes are then doubled, e.g. O'Brien becomes
    // O''Brien.
    private static String sqlString(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''").replace("\0", "\\0");
    }
}
