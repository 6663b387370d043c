/*
 * Shows the form for registering one staff member and, when the form is posted back, inserts that
 * member into staff together with a companion staff_cust row. renderPage branches on the rpMode
 * request parameter. The default mode builds a tabbed form holding main, payroll, custom and
 * special-notes fields, plus a hidden rpMode of 4 so that submitting the form returns in insert
 * mode. Modes 4 and 5 read and default the posted values, require a first and last name, bind
 * everything into one parameterised INSERT, and then use the generated ID to create the staff_cust
 * row and fill in any custom fields. Every mode ends by passing the HTML it built to
 * ApplicationHelper.renderPage under a "Register <staff label>" title.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_StaffCreate", urlPatterns = { "/Admin_StaffCreate", "/Admin_StaffCreate.jsp" })
public class StaffCreateServlet extends ApplicationServlet {
    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection dbcon, final UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, dbcon);
        // Both the access check and the module-privilege check run before any mode is handled, so
        // they apply to displaying the form and to inserting a record alike.
        ApplicationHelper.checkModulePrivilege(request, session, dbcon, "172,174", true);
        final String script_name = ApplicationHelper.getScriptName(request);
        final String blank = "";
        final StringBuilder html = new StringBuilder();
        final int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
        default: {
            // Only the user whose ID is 1 sees the link to the bulk import page.
            ApplicationHelper.appendHtml(html, ((session.getUserId() == 1) ? "<p class=\"left\">  <a    href=\"Admin_StaffCreate_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>       Import Data </a>        </p> " : "") + "     \n");
            // The hidden rpMode of 4 is what sends the posted form into the insert branch below.
            ApplicationHelper.appendHiddenFields(html, session, script_name, "rpMode", "4");
            // The Payroll Info tab is still rendered when appkeylevel > 0 and is only hidden with
            // CSS, so its fields are still posted. The Special Notes tab header is emitted only
            // for users holding privilege 188.
            ApplicationHelper.appendHtml(html, "<div id=\"" + script_name + "tabul\" class=\"nav-tabs-custom\">" + "<ul  class=\"nav nav-tabs\">" + "<li class=\"active\"><a href=\"#" + script_name + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + ApplicationHelper.localizeLabel(session, "Main Info") + "</span></a></li>" + "<li style=\"" + ((session.settings.getInt("appkeylevel") > 0) ? "display:none" : "") + "\"><a href=\"#" + script_name + "tab4\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.localizeLabel(session, "Payroll Info") + "</span></a></li>" + "<li><a href=\"#" + script_name + "tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.localizeLabel(session, "Additional Info") + "</span></a></li> " + (session.hasPrivilege(188) ? ("<li><a href=\"#" + script_name + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.localizeLabel(session, "Special Notes") + "</span></a></li>") : "") + "</ul> " + "<div class=\"tab-content\">" + "");
            ApplicationHelper.appendHtml(html, "     <div id=\"" + script_name + "tab1\" class=\"tab-pane active\">");
            ApplicationHelper.appendTextField(html, session, "Title", "", ApplicationHelper.localizeLabel(session, "Title"), 15);
            ApplicationHelper.appendRequiredTextField(html, session, "FirstName", "", ApplicationHelper.localizeLabel(session, "First Name"), 30);
            ApplicationHelper.appendTextField(html, session, "MiddleName", "", ApplicationHelper.localizeLabel(session, "Middle Name"), 30);
            ApplicationHelper.appendRequiredTextField(html, session, "LastName", "", ApplicationHelper.localizeLabel(session, "Last Name"), 30);
            ApplicationHelper.appendRequiredTextField(html, session, "MobileNumber", "", ApplicationHelper.localizeLabel(session, "Mobile Number"));
            ApplicationHelper.appendEmailField(html, session, "ExMail", "", ApplicationHelper.localizeLabel(session, "E-Mail Address"));
            // The 200-character maxlength matches the 200 limit applied by getLimitedParameter
            // when the Address is read back in insert mode.
            ApplicationHelper.appendTextareaField(html, session, "Address", "", ApplicationHelper.localizeLabel(session, "Address"), null, true, "rows", "2", "maxlength", "200");
            // The empty "Select" option posts a blank Sex value, which insert mode replaces with
            // "M".
            ApplicationHelper.appendSelectField(html, session, ApplicationHelper.localizeLabel(session, "Gender"), "    <select name=\"Sex\" >" + "<option value=\"\">" + ApplicationHelper.localizeLabel(session, "Select") + "</option>" + "<option value=\"M\">" + ApplicationHelper.localizeLabel(session, "Male") + "</option>" + "<option value=\"F\">" + ApplicationHelper.localizeLabel(session, "Female") + "</option>" + "    </select>" + " \t");
            ApplicationHelper.appendDateField(html, session, "DateOfBirth", "-1", "", ApplicationHelper.localizeLabel(session, "Date of Birth"));
            ApplicationHelper.appendTextField(html, session, "EmployeeID", "", ApplicationHelper.localizeLabel(session, "Employee No"), 15);
            ApplicationHelper.appendOptionalTextField(html, session, "Designation", "", ApplicationHelper.localizeLabel(session, "Designation"));
            ApplicationHelper.appendDateField(html, session, "DateEmployed", "-1", "", ApplicationHelper.localizeLabel(session, "Date Employed"));
            ApplicationHelper.appendLevelField(html, session, session.getDepartmentId() + "", null);
            ApplicationHelper.appendLocationField(html, session, "172");
            ApplicationHelper.appendImagePicker(html, session, "imagepicker", "Photo", "Passport Photo", new String[0]);
            // The notes textarea is named "body", which insert mode reads back raw. Without
            // privilege 188 it is never rendered, so EmployeeNotes is stored as NULL.
            ApplicationHelper.appendHtml(html, "       </div>" + (session.hasPrivilege(188) ? ("<div id=\"" + script_name + "tab2\" class=\"tab-pane\">" + "<textarea id=\"" + script_name + "body\" class=\"htmleditable\" name=\"body\"  ></textarea>" + "     \n" + "       </div>") : "") + "<div id=\"" + script_name + "tab4\"  class=\"tab-pane\" style=\"" + ((session.settings.getInt("appkeylevel") > 0) ? "display:none" : "") + "\"> ");
            ApplicationHelper.appendGradeField(html, session, session.getLevelId() + "", null);
            ApplicationHelper.appendNumberField(html, session, "GrossAnnualSalary", "0", session.getCurrency(), ApplicationHelper.localizeLabel(session, "Gross Annual Salary"), false, script_name, "id", "" + script_name + "gs");
            ApplicationHelper.appendNumberField(html, session, "BasicSalary", "0", session.getCurrency(), ApplicationHelper.localizeLabel(session, "Basic Periodic Salary"), false, script_name, "id", "" + script_name + "bs");
            ApplicationHelper.appendOptionalTextField(html, session, "BankName", "", ApplicationHelper.localizeLabel(session, "Bank Name"));
            ApplicationHelper.appendTextField(html, session, "BankAccount", "", ApplicationHelper.localizeLabel(session, "Bank Account"), 12);
            ApplicationHelper.appendTextField(html, session, "SortCode", "", ApplicationHelper.localizeLabel(session, "Sort Code"), 12);
            ApplicationHelper.appendOptionalTextField(html, session, "PFA", "", ApplicationHelper.localizeLabel(session, "Pension Funds Administrator(PFA)"));
            ApplicationHelper.appendOptionalTextField(html, session, "PSA", "", ApplicationHelper.localizeLabel(session, "Pension Scheme Account(PSA)"));
            // When PayrollMode is 0, both the heading and the items table are hidden with CSS, but
            // the checkboxes are still present in the form.
            ApplicationHelper.appendHtml(html, "<h3 class=\"redcolor left underline\" style=\"" + ((session.getIntSetting("PayrollMode") == 0) ? "display:none" : "") + "\">" + ApplicationHelper.localizeLabel(session, "PayRoll Items") + "</h3>" + "<div class=\"scrolldiv\" style=\"" + ((session.getIntSetting("PayrollMode") == 0) ? "display:none" : "") + "\">" + "      \n" + "<table id=\"" + script_name + "itemtable\" class=\"table table-condensed table-striped\"   >" + "       <thead>" + "<tr>" + "<th>ID</th>" + "<th>" + ApplicationHelper.localizeLabel(session, "Type") + "</th>" + "<th>" + ApplicationHelper.localizeLabel(session, "Mode") + "</th>" + "<th>" + ApplicationHelper.localizeLabel(session, "Amount or Percent") + "</th>" + "<th>" + ApplicationHelper.localizeLabel(session, "Name") + "</th>" + "<th>" + ApplicationHelper.localizeLabel(session, "Description") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
            // Each payroll item becomes one table row with a checkbox posted as PayrollItems[]
            // (value = item ID) and a numeric input named "<ID>_V". Insert mode reads the input
            // value for every checked ID.
            final QueryResult rsitems = dbcon.executeQuery("SELECT * FROM `payrollitems` ");
            int itemId = 0;
            int tx = 0;
            while (rsitems.next()) {
                if (tx == 1) {
                    tx = 0;
                } else {
                    tx = 1;
                }
                ++itemId;
                String val = "";
                // The prefilled value is chosen per item: item ID 1 always starts at 0 and its
                // input is hidden, Mode 1 items use Percent, and all other items use Amount. For
                // example, an item with ID 7, Mode 1 and Percent 7.5 renders an input named "7_V"
                // holding 7.5.
                if (rsitems.getInt("ID") == 1) {
                    val = "0";
                } else if (rsitems.getInt("Mode") == 1) {
                    val = rsitems.getString("Percent");
                } else {
                    val = rsitems.getString("Amount");
                }
                // A Type of -1 is shown as deductions, a Type of 1 as allowances, and any other
                // value as Neutral. Name and Description are HTML-escaped, but the numeric columns
                // are written as they are.
                ApplicationHelper.appendHtml(html, "<tr><td><input cbig=\"1\" type=\"checkbox\" name=\"PayrollItems[]\" value=\"" + rsitems.getString("ID") + "\"  />" + rsitems.getString("ID") + "</td>" + "<td value=\"" + rsitems.getInt("Type") + "\">" + ((rsitems.getInt("Type") == -1) ? "Tax/ Deductions" : ((rsitems.getInt("Type") == 1) ? "Allowances/ Additions" : "Neutral")) + "</td>" + "<td value=\"" + rsitems.getInt("Mode") + "\">" + ((rsitems.getInt("Mode") == 1) ? "Percent Based" : "Direct Amount") + "</td>" + "<td><input class='numeric' style=\"" + ((rsitems.getInt("ID") == 1) ? "display:none" : "") + "\" size='5' name=\"" + rsitems.getString("ID") + "_V\" value=\"" + val + "\" /></td>" + "<td>" + ApplicationHelper.escapeHtml(rsitems.getString("Name")) + "</td>" + "<td>" + ApplicationHelper.escapeHtml(rsitems.getString("Description")) + "</td>" + "</tr>");
            }
            rsitems.close();
            ApplicationHelper.appendHtml(html, "</tbody></table>       </div>       </div><div id=\"" + script_name + "tab3\" class=\"tab-pane\"> ");
            // Custom staff fields are drawn in the Additional Info tab. Insert mode collects them
            // again through buildCustomFieldQuery.
            ApplicationHelper.renderCustomFields("staff", 1, null, request, html, session, dbcon);
            ApplicationHelper.appendHtml(html, "</div></div></div>");
            ApplicationHelper.appendTabScripts(html, session, script_name);
            break;
        }
        case 4:
        case 5: {
            try {
                ApplicationHelper.loadSettings(request, dbcon, session);
                // The record limit for the staff table is checked before any parameter is read, so
                // a limit failure skips the insert and ends up in the catch blocks.
                ApplicationHelper.enforceRecordLimit(dbcon, session, "`staff`", session.getStaffLabel());
                String locationid = null;
                // Only holders of privilege 172 may choose a location. Everyone else gets their
                // session location, and a blank choice also falls back to it.
                if (session.hasPrivilege(172)) {
                    locationid = ApplicationHelper.getStringParameter(request, "LocationID");
                } else {
                    locationid = session.getLocationId() + "";
                }
                if (ApplicationHelper.isBlank(locationid)) {
                    locationid = session.getLocationId() + "";
                }
                String _departmentid = ApplicationHelper.getStringParameter(request, "DeptID");
                String grade = ApplicationHelper.getStringParameter(request, "Level");
                // A blank department or grade, or one of "0", is replaced by the session's own
                // department or level. For example, DeptID "0" with a session department of 3
                // stores "3".
                if (ApplicationHelper.isBlank(_departmentid) || _departmentid.equalsIgnoreCase("0")) {
                    _departmentid = session.getDepartmentId() + "";
                }
                if (ApplicationHelper.isBlank(grade) || grade.equalsIgnoreCase("0")) {
                    grade = session.getLevelId() + "";
                }
                final String _designation = ApplicationHelper.getStringParameter(request, "Designation");
                final String pwd = ApplicationHelper.getStringParameter(request, "Password");
                String access = ApplicationHelper.getStringParameter(request, "Access");
                final String _title = ApplicationHelper.getStringParameter(request, "Title");
                final String _fname = ApplicationHelper.getStringParameter(request, "FirstName");
                final String _oname = ApplicationHelper.getStringParameter(request, "MiddleName");
                final String _lname = ApplicationHelper.getStringParameter(request, "LastName");
                final String _exmail = ApplicationHelper.getStringParameter(request, "ExMail");
                final String _mobilenumber = ApplicationHelper.getStringParameter(request, "MobileNumber");
                final String _address = ApplicationHelper.getLimitedParameter(request, "Address", 200);
                final String _photo = ApplicationHelper.getStringParameter(request, "Photo");
                final String dob = ApplicationHelper.getStringParameter(request, "DateOfBirth");
                // Empty dates are left as null so that the column receives SQL NULL rather than an
                // empty string.
                String _dob = null;
                if (ApplicationHelper.hasValue(dob)) {
                    _dob = dob;
                }
                String gender = ApplicationHelper.getStringParameter(request, "Sex");
                if (ApplicationHelper.isBlank(gender)) {
                    gender = "M";
                }
                final String _specialnotes = ApplicationHelper.getRawParameter(request, "body");
                String _enotes = null;
                if (ApplicationHelper.hasValue(_specialnotes)) {
                    _enotes = _specialnotes;
                }
                String _employeeid = ApplicationHelper.getStringParameter(request, "EmployeeID");
                final String _dateemployed = ApplicationHelper.getStringParameter(request, "DateEmployed");
                String _demployed = null;
                if (ApplicationHelper.hasValue(_dateemployed)) {
                    _demployed = _dateemployed;
                }
                final double _grossa = ApplicationHelper.getDoubleParameter(request, "GrossAnnualSalary");
                final double _basicsalary = ApplicationHelper.getDoubleParameter(request, "BasicSalary");
                String _bankname = ApplicationHelper.getStringParameter(request, "BankName");
                String _bankaccount = ApplicationHelper.getStringParameter(request, "BankAccount");
                String _sort_code = ApplicationHelper.getStringParameter(request, "SortCode");
                String _pfa = ApplicationHelper.getStringParameter(request, "PFA");
                String _psa = ApplicationHelper.getStringParameter(request, "PSA");
                String payroll_items = "";
                // The checked item IDs are joined with commas. Their values are built below in the
                // same order, so the two stored lists line up position by position.
                String[] items = ApplicationHelper.getParameterValues(request, "PayrollItems[]");
                if (items != null && items.length > 0) {
                    payroll_items = ApplicationHelper.joinValues(",", items);
                } else {
                    payroll_items = "";
                }
                String payroll_values = "";
                if (items != null && items.length > 0) {
                    for (String item : items) {
                        // Each value is a double turned into a string, so for checked items 3 and
                        // 7 with 3_V=1000 and 7_V=7.5, PayrollItems is "3,7" and PayrollValues is
                        // "1000.0,7.5".
                        final double value = ApplicationHelper.getDoubleParameter(request, item + "_V");
                        if (payroll_values.isEmpty()) {
                            payroll_values = value + "";
                        } else {
                            payroll_values = payroll_values + "," + value;
                        }
                    }
                } else {
                    payroll_values = "";
                }
                // The name checks run only after every parameter has been read. The
                // ValidationException is caught by the generic handler below, and its message
                // becomes the session error message.
                if (ApplicationHelper.isBlank(_fname)) {
                    throw new ValidationException("FirstName not provided");
                }
                if (ApplicationHelper.isBlank(_lname)) {
                    throw new ValidationException("LastName not provided");
                }
                // This uses MySQL's INSERT ... SET form. ID is set to NULL so the auto-increment
                // assigns it, DateTime comes from UTC_TIMESTAMP() on the server, and RegisteredBy
                // is the numeric user ID placed directly into the text. The remaining 26
                // placeholders must stay in the same order as the setters below.
                final String sqlquery = " INSERT INTO `staff` set  `ID` =NULL" + ",`LocationID` =? " + ",`DeptID`= ?" + ",`Level`= ?" + ",`Designation` =?" + ",`MobileNumber`=? " + ",`Title`=?" + ",`FirstName`= ?" + ",`MiddleName`= ?" + ",`LastName`= ?" + ",`ExMail`=? " + ",`Photo`=?" + ",`Sex`= ?" + ",`DateTime`= UTC_TIMESTAMP() " + ",`RegisteredBy`= '" + session.getUserId() + "'" + ",`Address`=? " + ",`EmployeeNotes`=?" + ",`EmployeeID`=?" + ",`GrossAnnualSalary`=?" + ",`BasicSalary`=?" + ",`BankName`=?" + ",`BankAccount`=?" + ",`SortCode`=?" + ",`PFA`=?" + ",`PSA`=?" + ",`DateEmployed`=?" + ",`DateOfBirth`=?" + ",`PayrollItems`=?" + ",`PayrollValues`=?";
                final int inid;
                try (PreparedStatement ps = dbcon.getConnection().prepareStatement(sqlquery, Statement.RETURN_GENERATED_KEYS)) {
                    // The running index p ties each setter to the next placeholder, so adding a
                    // column means inserting both the placeholder and its setter at matching
                    // positions.
                    int p = 1;
                    ps.setString(p++, locationid);
                    ps.setString(p++, _departmentid);
                    ps.setString(p++, grade);
                    ps.setString(p++, _designation);
                    ps.setString(p++, _mobilenumber);
                    ps.setString(p++, _title);
                    ps.setString(p++, _fname);
                    ps.setString(p++, _oname);
                    ps.setString(p++, _lname);
                    ps.setString(p++, _exmail);
                    ps.setString(p++, _photo);
                    ps.setString(p++, gender);
                    ps.setString(p++, _address);
                    ps.setString(p++, _enotes);
                    ps.setString(p++, _employeeid);
                    ps.setDouble(p++, _grossa);
                    ps.setDouble(p++, _basicsalary);
                    ps.setString(p++, _bankname);
                    ps.setString(p++, _bankaccount);
                    ps.setString(p++, _sort_code);
                    ps.setString(p++, _pfa);
                    ps.setString(p++, _psa);
                    ps.setString(p++, _demployed);
                    ps.setString(p++, _dob);
                    ps.setString(p++, payroll_items);
                    ps.setString(p++, payroll_values);
                    ps.executeUpdate();
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        // The driver's generated key is used when one is returned, and
                        // getLastInsertId is the fallback. inid is the new staff ID that the
                        // companion row, the log entry and the message all rely on.
                        inid = keys.next() ? keys.getInt(1) : dbcon.getLastInsertId();
                    }
                }
                // A staff_cust row keyed by __ID is created for every new staff record, even when
                // there are no custom values to store.
                dbcon.executeUpdate("INSERT INTO `staff_cust` (`__ID`) values (" + inid + " )");
                String query = "update `staff_cust`  set ";
                final String cfsets = ApplicationHelper.buildCustomFieldQuery("staff", -2, null, request, html, session, dbcon);
                query += cfsets;
                query = query + " where `__ID`=" + inid;
                // The UPDATE runs only when buildCustomFieldQuery returned assignments. Without
                // any, the statement would be "set  where ..." and would not be valid SQL.
                if (ApplicationHelper.hasValue(cfsets)) {
                    dbcon.executeUpdate(query);
                }
                ApplicationHelper.finishSubmission(request, dbcon, session);
                // The activity log and the success message both report the new ID. The appended
                // script asks the page to refresh the staff picker, so the new record appears in
                // it.
                ApplicationHelper.logActivity(request, session, dbcon, ApplicationHelper.translate(session, "Registered") + " " + ApplicationHelper.translate(session, session.getStaffLabel()) + " " + ApplicationHelper.translate(session, "with") + " ID:" + inid);
                String msg = session.getStaffLabel() + " record with ID: " + inid + "  registered";
                msg += "<script> pU.refreshPop('staffpicker');</script>";
                session.setSuccessMessage(msg + "");
            } catch (final SQLException e) {
                ApplicationHelper.handleSqlError(dbcon.getConnection(), e, session, getServletInfo());
            } catch (final Exception e) {
                session.setErrorMessage(e.getMessage());
            }
            // The footer is written whether the insert succeeded or failed.
            ApplicationHelper.writeFooter(html, session, null);
            break;
        }
        // Modes 1–3 add nothing to the page body, so only the page wrapper is rendered.
        case 1:
        case 2:
        case 3: {
            break;
        }
        }
        // The staff label is added to "Register " before localization, so the whole combined
        // string is what gets looked up.
        ApplicationHelper.renderPage(request, response, dbcon, session, ApplicationHelper.localizeLabel(session, "Register " + session.getStaffLabel()), html, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This string is also what handleSqlError receives as context when an SQL error occurs.
        return "Admin_StaffCreate";
    }
}
