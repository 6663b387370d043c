/*
 * Handles both the level registration form and its submission, selected by the integer request
 * parameter rpMode. With no recognised mode, it renders inputs for description, grade and the two
 * salaries, plus a table of every row in `payrollitems` with a checkbox and a value box for each
 * item. The form carries rpMode "4", so submitting it reaches the save branch. That branch reads
 * the fields and the ticked items, builds two parallel comma-separated lists of item IDs and their
 * values, and inserts one `level` row. In every mode the collected markup goes to
 * ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Level registration servlet
 */
@WebServlet(name = "Admin_LevelCreate", urlPatterns = {"/Admin_LevelCreate","/Admin_LevelCreate.jsp"})
public class LevelCreateServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {
        // check permissions...
        ApplicationHelper.checkAccess(request, response, user, db);
        // Both checks run before rpMode is read, so the form and the save branch are gated alike.
        ApplicationHelper.checkPermission(request, user, db, "29", true);

        String scriptName = ApplicationHelper.getScriptName(request);
        String qsFilter = "";
        StringBuilder sb = new StringBuilder();
        // Modes 1 to 3 append nothing, 4 and 5 save a submission, and any other value, including a
        // missing one, shows the blank form.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // confirm request contents...
                    ApplicationHelper.validateRequest(request, db, user);

                    // Description and Grade stay raw strings until sqlEscape is applied. Both
                    // salaries are parsed as doubles and later concatenated directly into the
                    // statement.
                    String Description = ApplicationHelper.getStringParam(request, "Description");
                    String Grade = ApplicationHelper.getStringParam(request, "Grade");
                    double GrossAnnualSalary = ApplicationHelper.getDoubleParam(request, "GrossAnnualSalary");
                    double BasicSalary = ApplicationHelper.getDoubleParam(request, "BasicSalary");

                    // Each ticked checkbox in the items table submits its payroll item ID under
                    // this array name. When none is ticked, PayrollItems stays empty.
                    String[] pitems = ApplicationHelper.getStringArrayParam(request, "PayrollItems[]");
                    String PayrollItems = "";
                    if (pitems != null && pitems.length > 0) {
                        PayrollItems = ApplicationHelper.joinValues(",", pitems);
                    }

                    // Values are collected in the same order as pitems, so position n in
                    // PayrollValues belongs to item n in PayrollItems. For example, ticked items
                    // {"2","5"} with 2_V=10 and 5_V=250 give PayrollItems "2,5" and PayrollValues
                    // "10.0,250.0", because a double is concatenated with a trailing ".0".
                    String PayrollValues = "";
                    if (pitems != null && pitems.length > 0) {
                        for (String it : pitems) {
                            // The parameter name "<id>_V" matches the name given to each value box
                            // when the table is rendered below.
                            double iv = ApplicationHelper.getDoubleParam(request, it + "_V");
                            if (PayrollValues.isEmpty()) {
                                PayrollValues = iv + "";
                            } else {
                                PayrollValues += "," + iv;

                            }
                        }

                    }

                    // perform some value validations...
                    if (ApplicationHelper.isBlank(Description)) {
                        // The check comes after all parameters are read but before any SQL runs,
                        // so a blank description inserts nothing. The exception lands in the
                        // generic catch and is shown to the user.
                        throw new ValidationException("Description  not provided");
                    }

                    // create sql & execute
                    String insertsql = "INSERT INTO `level` set  `ID`=null "
                            + " ,`Description`='" + sqlEscape(Description) + "'"
                            + " ,`Grade`='" + sqlEscape(Grade) + "'"
                            + ",`GrossAnnualSalary`='" + GrossAnnualSalary + "'"
                            + ",`BasicSalary`='" + BasicSalary + "'"
                            + ",`PayrollItems`='" + sqlEscape(PayrollItems) + "'"
                            + ",`PayrollValues`='" + sqlEscape(PayrollValues) + "'";
                    // `ID` is set to null so the database assigns the key. Only the text fields
                    // pass through sqlEscape.
                    db.executeUpdate(insertsql);

                    // The new key is read straight after the insert on the same connection, then
                    // used in both the activity log entry and the user message.
                    int lastInsertId = db.getLastInsertId();
                    ApplicationHelper.finishRequest(request, user, db);

                    ApplicationHelper.logActivity(request, user, db,
                            ApplicationHelper.translate(user, "Registered") + " " + ApplicationHelper.translate(user, "Level")
                            + " " + ApplicationHelper.translate(user, "with") + " ID:" + lastInsertId);
                    user.setMessage("Level with ID: " + lastInsertId + "  registered");
                } catch (SQLException ex) {
                    // SQL failures go to the connection's logger tagged with this servlet's name.
                    // Any other exception, including the validation one, becomes an error shown to
                    // the user.
                    ApplicationHelper.logError(db.getLogger(), ex, user, getServletInfo());
                } catch (Exception e) {
                    user.showError(e.getMessage());
                }

                // Alerts are appended whether the save succeeded or failed, so the response shows
                // either the success message or the error.
                ApplicationHelper.appendAlerts(sb, user, null);
                break;
            default:
                // The hidden rpMode of "4" routes the posted form to the save branch.
                ApplicationHelper.writeHiddenFields(sb, user, scriptName, "rpMode", "4");
                ApplicationHelper.appendRequiredTextInputMaxLength(sb, user, "Description", "", ApplicationHelper.label(user, "Description"), 50);
                ApplicationHelper.appendTextInputMaxLength(sb, user, "Grade", "", ApplicationHelper.label(user, "Grade"), 10);
                // Both salary inputs start at "0" and are labelled with the session's currency.
                ApplicationHelper.appendCurrencyInput(sb, user, "GrossAnnualSalary", "0", user.getCurrency(), ApplicationHelper.label(user, "Gross Annual Salary"), false, scriptName);
                ApplicationHelper.appendCurrencyInput(sb, user, "BasicSalary", "0", user.getCurrency(), ApplicationHelper.label(user, "Basic Periodic Salary"), false, scriptName);

                // When the PayrollMode setting is 1, the heading and the items table are hidden
                // with inline styles. They are still part of the form, so their fields are still
                // submitted.
                ApplicationHelper.appendHtml(sb, "<h3 class=\"redcolor left underline\" style=\""+((user.getIntSetting("PayrollMode") == 1 ? "display:none" : ""))+"\">" + ApplicationHelper.label(user, "PayRoll Items") + "</h3>"
                        + "<div class=\"scrolldiv\" style=\""+((user.getIntSetting("PayrollMode") == 1 ? "display:none" : ""))+"\">      \n"
                        + "<table id=\"" + scriptName + "itemtable\" class=\"table table-condensed table-striped\" >"
                        + "       <thead>"
                        + "<tr>"
                        + "<th>ID</th>"
                        + "<th>" + ApplicationHelper.label(user, "Type") + "</th>"
                        + "<th>" + ApplicationHelper.label(user, "Mode") + "</th>"
                        + "<th>" + ApplicationHelper.label(user, "Amount or Percent") + "</th>"
                        + "<th>" + ApplicationHelper.label(user, "Name") + "</th>"
                        + "<th>" + ApplicationHelper.label(user, "Description") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
                int qrCount = 0;
                boolean qrAlt = false;

                // Every payroll item is listed, and none is pre-ticked on a new level.
                QueryResult QRData = db.query("SELECT * FROM `payrollitems` ");

                while (QRData.next()) {
                    if (qrAlt) {
                        qrAlt = false;
                    } else {
                        qrAlt = true;
                    }
                    qrCount++;
                    String dcheckval = "";
                    // Item 1 always defaults to "0", and its value box is hidden below. Any other
                    // item takes its Percent column when Mode is 1 and its Amount column
                    // otherwise.
                    if (QRData.getInt("ID") == 1) {
                        dcheckval = "0";
                    } else {
                        if (QRData.getInt("Mode") == 1) {
                            dcheckval = QRData.getString("Percent");
                        } else {
                            dcheckval = QRData.getString("Amount");
                        }
                    }

                    // The checkbox value is the item ID, and the value box is named "<ID>_V". The
                    // save branch depends on both names. Type -1 is shown as deductions, 1 as
                    // allowances, and any other value as neutral.
                    ApplicationHelper.appendHtml(sb, "<tr><td><input cbig=\"1\" type=\"checkbox\" name=\"PayrollItems[]\" value=\"" + QRData.getString("ID") + "\" />" + QRData.getString("ID") + "</td>"
                            + "<td value=\"" + QRData.getInt("Type") + "\">" + (QRData.getInt("Type") == -1 ? "Tax/ Deductions" : (QRData.getInt("Type") == 1 ? "Allowances/ Additions" : "Neutral")) + "</td>"
                            + "<td value=\"" + QRData.getInt("Mode") + "\">" + (QRData.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount") + "</td>"
                            + "<td><input  class='numeric' style=\""+((QRData.getInt("ID") == 1 ? "display:none" : ""))+"\" size='5' name=\"" + QRData.getString("ID") + "_V\" value=\"" + dcheckval + "\" /></td>"
                            + "<td>" + ApplicationHelper.escapeHtml(QRData.getString("Name")) + "</td>"
                            + "<td>" + ApplicationHelper.escapeHtml(QRData.getString("Description")) + "</td>"
                            + "</tr>");
                }
                QRData.close();
                ApplicationHelper.appendHtml(sb, "</tbody></table>      \n</div>");
                // The items table is closed before the scripts are written after it.
                ApplicationHelper.writeScripts(sb, user, scriptName);

        }

        // Runs for every mode, so modes 1 to 3 render a page with an empty body.
        ApplicationHelper.renderPage(request, response, db, user, ApplicationHelper.label(user, "Register Level"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Admin_LevelCreate";
    }

    // Doubles backslashes and single quotes before a value is placed inside a quoted SQL literal,
    // for example O'Neil becomes O''Neil. Null passes through as null.
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
