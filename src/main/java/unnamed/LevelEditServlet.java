/*
 * Edits an existing `level` row in two steps chosen by rpMode. With no recognised mode, it loads
 * the level named by the ID parameter and pre-fills its fields, an "update staff" checkbox, and
 * the payroll items table. Items already stored on the level are ticked and their stored values
 * filled in by matching positions in the two comma-separated columns. The form carries rpMode "5"
 * and the hidden LID. On submission the save branch rebuilds the item lists, updates the level by
 * LID, and, only when asked and when a level row was affected, copies both salaries onto every
 * `staff` row whose Level equals that LID.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Level record editing servlet
 */
@WebServlet(name = "Admin_LevelEdit", urlPatterns = {"/Admin_LevelEdit", "/Admin_LevelEdit.jsp"})
public class LevelEditServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {
        // check permissions...
        ApplicationHelper.checkAccess(request, response, user, db);
        // Both checks run before any branch, so loading the form and saving an edit are gated
        // alike.
        ApplicationHelper.checkPermission(request, user, db, "29", true);

        String scriptName = ApplicationHelper.getScriptName(request);
        String qsFilter = "";
        StringBuilder sb = new StringBuilder();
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

                    // LID comes from the hidden field written by the form branch, not from the ID
                    // parameter used to load the form.
                    String LID = ApplicationHelper.getStringParam(request, "LID");

                    String Description = ApplicationHelper.getStringParam(request, "Description");
                    String Grade = ApplicationHelper.getStringParam(request, "Grade");
                    double GrossAnnualSalary = ApplicationHelper.getDoubleParam(request, "GrossAnnualSalary");
                    double BasicSalary = ApplicationHelper.getDoubleParam(request, "BasicSalary");
                    // The item and value lists are built exactly as in registration. Ticked IDs
                    // are joined with commas, and each "<id>_V" value is appended in the same
                    // order, so positions line up.
                    String[] pitems = ApplicationHelper.getStringArrayParam(request, "PayrollItems[]");
                    String PayrollItems = "";
                    if (pitems != null && pitems.length > 0) {
                        PayrollItems = ApplicationHelper.joinValues(",", pitems);
                    }

                    String PayrollValues = "";
                    if (pitems != null && pitems.length > 0) {
                        for (String it : pitems) {
                            double iv = ApplicationHelper.getDoubleParam(request, it + "_V");
                            if (PayrollValues.isEmpty()) {
                                PayrollValues = iv + "";
                            } else {
                                PayrollValues += "," + iv;

                            }
                        }

                    }
                    // The checkbox sends "1" when ticked. When it is absent or blank the value
                    // falls back to "0", which skips the staff update.
                    String UpdateStaff = ApplicationHelper.getStringParam(request, "UpdateStaff");
                    if (ApplicationHelper.isBlank(UpdateStaff)) {
                        UpdateStaff = "0";
                    }
                    // perform some value validations...
                    if (ApplicationHelper.isBlank(Description)) {
                        // Thrown before either UPDATE is built, so a blank description changes
                        // neither the level nor any staff row.
                        throw new ValidationException("Description  not provided");
                    }

                    // create sql & execute
                    String updatesql = "update  `level` set  `Description`='" + sqlEscape(Description) + "'"
                            + ",`Grade`='" + sqlEscape(Grade) + "'"
                            + ",`GrossAnnualSalary`='" + GrossAnnualSalary + "'"
                            + ",`BasicSalary`='" + BasicSalary + "'"
                            + ",`PayrollItems`='" + sqlEscape(PayrollItems) + "'"
                            + ",`PayrollValues`='" + sqlEscape(PayrollValues) + "'" + " where `ID`='" + sqlEscape(LID) + "'";
                    // perform update
                    int updatedCount = db.executeUpdate(updatesql);

                    // update staff salary as necessary
                    if (ApplicationHelper.isEqual(UpdateStaff, "1") && updatedCount > 0) {
                        // perform update of staff
                        String updatestaff = "update `staff` set `GrossAnnualSalary`='" + GrossAnnualSalary + "',"
                                + "`BasicSalary`='" + BasicSalary + "' where `Level`='" + sqlEscape(LID) + "'";
                        // perform update
                        db.executeUpdate(updatestaff);
                    }
                    // Runs only when both updates completed without throwing. The log entry and
                    // the message report LID rather than a generated key.
                    ApplicationHelper.finishRequest(request, user, db);
                    ApplicationHelper.logActivity(request, user, db,
                            ApplicationHelper.translate(user, "Updated") + " " + ApplicationHelper.translate(user, "Level")
                            + " " + ApplicationHelper.translate(user, "with") + " ID:" + LID);
                    user.setMessage("Level with ID: '" + LID + "'  Updated");
                } catch (SQLException ex) {
                    // SQL failures are logged against this servlet's name. Any other exception,
                    // including the blank-description validation, is shown to the user.
                    ApplicationHelper.logError(db.getLogger(), ex, user, getServletInfo());
                } catch (Exception e) {
                    user.showError(e.getMessage());
                }
                // Appended on success and failure alike, so the page reports the outcome.
                ApplicationHelper.appendAlerts(sb, user, null);
                break;
            default:
                // The ID parameter comes from the listing page's edit link and selects the level
                // to load.
                String ID = ApplicationHelper.getParam(request, "ID");

                QueryResult QRData = db.query("SELECT * FROM `level` where `ID`='" + sqlEscape(ID) + "'");
                // Only the first row is read. QRData stays open until the whole form has been
                // built, because the stored item lists are taken from it below.
                QRData.next();

                // The hidden rpMode of "5" routes the posted form to the save branch, and LID
                // carries the level's key with it.
                ApplicationHelper.writeHiddenFields(sb, user, scriptName, "rpMode", "5");
                ApplicationHelper.writeHiddenField(sb, user, "LID", QRData.getString("ID"), "Level ID");

                ApplicationHelper.appendRequiredTextInputMaxLength(sb, user, "Description", QRData.getString("Description"), ApplicationHelper.label(user, "Description"), 50);

                ApplicationHelper.appendTextInputMaxLength(sb, user, "Grade", QRData.getString("Grade"), ApplicationHelper.label(user, "Grade"), 10);

                ApplicationHelper.appendCurrencyInput(sb, user, "GrossAnnualSalary", QRData.getString("GrossAnnualSalary"), user.getCurrency(), ApplicationHelper.label(user, "Gross Annual Salary"), false, scriptName);

                ApplicationHelper.appendCurrencyInput(sb, user, "BasicSalary", QRData.getString("BasicSalary"), user.getCurrency(), ApplicationHelper.label(user, "Basic Periodic Salary"), false, scriptName);

                // Posts "1" when ticked and "0" otherwise, which the save branch reads as
                // UpdateStaff.
                ApplicationHelper.appendCheckboxWithScript(sb, user, "UpdateStaff", "1", "0", true, ApplicationHelper.label(user, "Update the Gross-Annual-Salary and Basic-Periodic-Salary  of all") + " " + user.getStaffTerm() + "(s) " + ApplicationHelper.label(user, "that are  mapped to this level"), null);
                ApplicationHelper.appendHtml(sb, "<h3 class=\"redcolor left underline\" style=\""+((user.getIntSetting("PayrollMode") == 1 ? "display:none" : ""))+"\">" + ApplicationHelper.label(user, "PayRoll Items") + "</h3>"
                        + "<div class=\"scrolldiv\" style=\""+((user.getIntSetting("PayrollMode") == 1 ? "display:none" : ""))+"\">      \n"
                        + "<table id=\"" + scriptName + "itemtable\" class=\"table table-condensed table-striped\"  >"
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
                QueryResult qrLItems = db.query("SELECT * FROM `payrollitems` ");
                // The stored lists are split on commas into parallel arrays. For example,
                // PayrollItems "2,5" with PayrollValues "10.0,250.0" gives selItems {"2","5"} and
                // selVals {"10.0","250.0"}.
                String[] selItems = QRData.getString("PayrollItems").split(",");
                String[] selVals = null;
                // selVals stays null when no values are stored, so ticked items then keep an empty
                // value box.
                if (ApplicationHelper.hasValue(QRData.getString("PayrollValues"))) {
                    selVals = QRData.getString("PayrollValues").split(",");
                }
                while (qrLItems.next()) {
                    if (qrAlt) {
                        qrAlt = false;
                    } else {
                        qrAlt = true;
                    }
                    qrCount++;
                    String dcheckval = "";
                    // Item 1 always starts at "0". Every other item starts empty unless a stored
                    // value is found below.
                    if (qrLItems.getInt("ID") == 1) {
                        dcheckval = "0";
                    }

                    String cbchecked = "";

                    // An item is ticked when its ID appears in selItems.
                    if (ApplicationHelper.containsValue(qrLItems.getString("ID"), selItems)) {
                        cbchecked = "checked='checked'";
                        //get value if any
                        if (selVals != null && selVals.length > 0) {
                            // Uses the item's position in selItems to pick the matching value. In
                            // the example above, item "5" sits at index 1 and gets "250.0".
                            dcheckval = selVals[ApplicationHelper.indexOf(selItems, qrLItems.getString("ID"))];

                        }
                    }
                    // Row markup matches the registration form, with checkbox value ID and value
                    // box name "<ID>_V", so the save branch reads it the same way. The only
                    // addition is the checked attribute.
                    ApplicationHelper.appendHtml(sb, "<tr><td><input cbig=\"1\" type=\"checkbox\" name=\"PayrollItems[]\" value=\"" + qrLItems.getString("ID") + "\" " + cbchecked + " />" + qrLItems.getString("ID") + "</td>"
                            + "<td value=\"" + qrLItems.getInt("Type") + "\">" + (qrLItems.getInt("Type") == -1 ? "Tax/ Deductions" : (qrLItems.getInt("Type") == 1 ? "Allowances/ Additions" : "Neutral")) + "</td>"
                            + "<td value=\"" + qrLItems.getInt("Mode") + "\">" + (qrLItems.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount") + "</td>"
                            + "<td><input class='numeric' style=\""+((qrLItems.getInt("ID") == 1 ? "display:none" : ""))+"\" size='5' name=\"" + qrLItems.getString("ID") + "_V\" value=\"" + dcheckval + "\" /></td>"
                            + "<td>" + ApplicationHelper.escapeHtml(qrLItems.getString("Name")) + "</td>"
                            + "<td>" + ApplicationHelper.escapeHtml(qrLItems.getString("Description")) + "</td>"
                            + "</tr>");
                }
                qrLItems.close();
                ApplicationHelper.appendHtml(sb, "</tbody></table>      \n</div>");
                ApplicationHelper.writeScripts(sb, user, scriptName);
                // Closed only after the items loop, because selItems and selVals were read from
                // this row.
                QRData.close();
                break;
        }

        // Runs for every mode, so modes 1 to 3 render a page with an empty body.
        ApplicationHelper.renderPage(request, response, db, user, ApplicationHelper.label(user, "Edit Level"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Admin_LevelEdit";
    }

    // Doubles backslashes and single quotes for use inside a quoted SQL literal, for example
    // O'Neil becomes O''Neil. Null stays null.
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
