/*
 * Edits a supplier. The default branch loads the record and emits a two-tab form, main fields and
 * custom fields, whose hidden rpMode 5 sends the submission back to the save branch. Modes 4 and 5
 * read the posted fields with length caps, validate them, update the suppliers row, update the
 * matching suppliers_cust row when the custom fields yield a SET list, then log and report. The
 * location and ledger-account inputs appear only when the settings SupplierAttachedToLocation and
 * AccrualAccounting equal 1, and the save branch follows the same location setting when it chooses
 * LocationID.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_Edit", urlPatterns = {"/Supp_Edit", "/Supp_Edit.jsp"})
public class SupplierEditServlet extends ApplicationServlet {

    public SupplierEditServlet() {
        super();
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection c, UserSession session) {
        ApplicationHelper.checkSession(request, response, session, c);
        // This servlet uses checkAccess with the single code "107", where the details page uses
        // checkModulePrivilege with "107,108".
        ApplicationHelper.checkAccess(request, session, c, "107", true);
        String myurl = ApplicationHelper.getScriptName(request);

        String datasql = "";
        QueryResult rs = null;

        StringBuilder info = new StringBuilder();

        int mode = ApplicationHelper.getIntParam(request, "rpMode");

        // Modes 1 to 3 do nothing, 4 and 5 save, and any other value renders the edit form.
        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;

            case 4:
            case 5:
                try {
                    // Request settings are loaded before the fields are read; saving them happens
                    // only after both updates succeed.
                    ApplicationHelper.loadRequestSettings(request, c, session);
                    //FIELDS
                    String ID = String.valueOf(Integer.parseInt(ApplicationHelper.getParamValue(request, "ID").trim()));
                    // The caps line up with the form's limits for the same fields: 150 for
                    // CompanyName and Address, 20 for State_Region and PhoneNumber, 40 for
                    // Website. Country is read without a cap.
                    String ContactName = ApplicationHelper.getLimitedParam(request, "ContactName", 50);
                    String CompanyName = ApplicationHelper.getLimitedParam(request, "CompanyName", 150);
                    String Address = ApplicationHelper.getLimitedParam(request, "Address", 150);
                    String State_Region = ApplicationHelper.getLimitedParam(request, "State_Region", 20);
                    String Country = ApplicationHelper.getParamValue(request, "Country");
                    String PhoneNumber = ApplicationHelper.getLimitedParam(request, "PhoneNumber", 20);
                    String MobileNumber = ApplicationHelper.getLimitedParam(request, "MobileNumber", 20);
                    String Email = ApplicationHelper.getLimitedParam(request, "Email", 40);
                    String Website = ApplicationHelper.getLimitedParam(request, "Website", 40);
                    // Status stays "0" when the raw parameter has no value, which covers an unset
                    // toggle whose on value is "1". A present value is parsed as an integer, so "
                    // 1 " becomes "1", while "x" throws NumberFormatException and surfaces through
                    // showError.
                    String Status = "0";
                    if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "Status"))) {
                        Status = String.valueOf(Integer.parseInt(ApplicationHelper.getParamValue(request, "Status").trim()));
                    }
                    // SGLAM arrives as an int and is written into SQL inside quotes.
                    int SGLAM = ApplicationHelper.getRequestInt(request, "SGLAM");

                    //DATA VALIDATION
                    if ((ApplicationHelper.isBlank(ContactName) && ApplicationHelper.isBlank(CompanyName))
                            || ApplicationHelper.isBlank(State_Region) || ApplicationHelper.isBlank(Address)) {
                        // At least one of the two names is required, and State_Region and Address
                        // are both required. A blank ContactName with CompanyName, State_Region
                        // and Address all set passes; a blank Address always fails.
                        throw new ValidationException("Either Contact Name or Company Name, or State_Region or Address not provided");
                    }

                    // Without the location setting the row gets LocationID "1". With it, the
                    // location chosen in the request is used, falling back to the session's
                    // default location, so a blank choice and a default of 3 give "3".
                    String LocationID = "1";
                    if (session.getIntSetting("SupplierAttachedToLocation") == 1) {
                        LocationID = ApplicationHelper.getDefaultLocationId(request, session, c);
                        if (ApplicationHelper.isBlank(LocationID)) {
                            LocationID = session.getDefaultLocation() + "";
                        }
                    } //else use default value

                    // Text values are escaped with escapeSql and quoted, Status is an unquoted
                    // integer, and the WHERE clause is appended when the statement is executed.
                    datasql = "update "
                            + "`suppliers` "
                            + " set "
                            + "`ContactName`='" + ApplicationHelper.escapeSql(ContactName) + "', "
                            + "`Address`='" + ApplicationHelper.escapeSql(Address) + "', "
                            + "`State_Region`= '" + ApplicationHelper.escapeSql(State_Region) + "',"
                            + "`Country`= '" + ApplicationHelper.escapeSql(Country) + "',"
                            + "`CompanyName`= '" + ApplicationHelper.escapeSql(CompanyName) + "', "
                            + "`PhoneNumber`='" + ApplicationHelper.escapeSql(PhoneNumber) + "', "
                            + "`MobileNumber`='" + ApplicationHelper.escapeSql(MobileNumber) + "', "
                            + "`Email`='" + ApplicationHelper.escapeSql(Email) + "',"
                            + "`Website`= '" + ApplicationHelper.escapeSql(Website) + "',"
                            + "`LocationID`= '" + LocationID + "',"
                            + "`SGLAM`='" + SGLAM + "',"
                            + "`Status`=" + Status + " ";

                    // ID came from Integer.parseInt, so a non-numeric ID throws before any update
                    // runs and is reported by the generic handler.
                    c.executeUpdate(datasql + " where "
                            + "\t`ID`=" + ID);

                    //update custom fields
                    String pref = "update "
                            + "`" + "suppliers" + "_cust` "
                            + " set ";

                    // buildCustomFieldQuery returns only the SET assignments, built from the
                    // posted request; -2 is passed as given.
                    String fields = ApplicationHelper.buildCustomFieldQuery("suppliers", -2, null, request, info, session, c);

                    String sql = pref + fields;

                    sql = sql + " where `__ID`=" + ID;
                    // The update is skipped when no assignments came back, because the statement
                    // would otherwise read "set  where ..." and fail.
                    if (!fields.equalsIgnoreCase("")) {
                        c.executeUpdate(sql);
                    }

                    ApplicationHelper.saveRequestSettings(request, c, session);
                    // The log entry is assembled from separately translated words around the saved
                    // ID.
                    ApplicationHelper.logActivity(request, session, c, ApplicationHelper.translateWord(session, "Edited") + " "
                            + ApplicationHelper.translateWord(session, session.getEntityName()) + " "
                            + ApplicationHelper.translateWord(session, "with") + " ID:" + ID);
                    session.showMessage(session.getEntityName() + " account with ID: " + ID + "  saved");

                } catch (SQLException se) {
                    // SQL errors from either update are logged with the servlet name and do not
                    // call showError here.
                    ApplicationHelper.logException(c.getWriter(), se, session, getServletInfo());
                } catch (Exception ex) {
                    // Validation failures and number-format errors from the ID or Status parse
                    // show their message to the user.
                    session.showError(ex.getMessage());
                }

                // The reply is appended after every save attempt so that queued messages or errors
                // reach the output.
                ApplicationHelper.appendReply(info, session, null);
                break;
            default:

                //FIELDS
                String RecordID = ApplicationHelper.getStringParam(request, "ID");

                // The record query takes named values, so the string ID is passed in a map and the
                // builder supplies everything after SELECT.
                Map<String, String> vMap = new HashMap<String, String>();
                vMap.put("ID", RecordID);

                rs = c.executeQuery("SELECT " + SqlBuilder.supplierRecordQuery(vMap));
                // The cursor must be on the row before the field writers below read its columns.
                rs.next();

                //FORM
                ApplicationHelper.writeHiddenFields(info, session, myurl, new String[]{"rpMode", "5"});

                // Tab ids are the script name plus "tab1" or "tab2", and the links point at "#"
                // plus the same strings, so each link finds its pane. Four divs open here and in
                // the next step (the wrapper, tab-content and tab1) and are closed later in a
                // fixed order.
                ApplicationHelper.appendHtml(info, "<div id=\"" + myurl + "tabul\" class=\"nav-tabs-custom\">"
                        + "<ul class=\"nav nav-tabs\" >"
                        + "<li class=\"active\"><a href=\"#" + myurl + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(session, "Main Info") + "</span></a></li>"
                        + "<li><a href=\"#" + myurl + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(session, "Additional Info") + "</span></a></li> "
                        + "</ul> "
                        + "<div class=\"tab-content\">"
                        + ""
                );

                //main info

                ApplicationHelper.appendHtml(info, "     <div id=\"" + myurl + "tab1\" class=\"tab-pane active\">");

                // The location picker is shown only under the same setting that makes the save
                // branch take LocationID from the request, and it is preselected with the stored
                // LocationID.
                if (session.getIntSetting("SupplierAttachedToLocation") == 1) {

                    ApplicationHelper.writeLocationPicker(info, session, rs.getString("LocationID"), null, "");
                }

                ApplicationHelper.writeTextField(info, session, "ID", rs.getString("ID"), "ID", myurl + "_ID");
                // The toggle posts "1" when on and is checked only when the stored Status equals
                // 1; when it is off the save branch falls back to "0".
                ApplicationHelper.writeToggleField(info, session, "Status", "1", "0", rs.getInt("Status") == 1, ApplicationHelper.translate(session, "Status(enable/disable)"), null, new String[0]);
                ApplicationHelper.writeRequiredField(info, session, "ContactName", rs.getString("ContactName"), ApplicationHelper.translate(session, "Contact Name"));
                ApplicationHelper.writeTextFieldMaxLength(info, session, "CompanyName", rs.getString("CompanyName"), ApplicationHelper.translate(session, "Company Name"), 150);
                ApplicationHelper.writeTextareaField(info, session, "Address", rs.getString("Address"), ApplicationHelper.translate(session, "Address"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                ApplicationHelper.writeTextFieldMaxLength(info, session, "State_Region", rs.getString("State_Region"), ApplicationHelper.translate(session, "State/Region"), 20);
                ApplicationHelper.writeCountryField(info, session, rs.getString("Country"));
                ApplicationHelper.writeSimpleField(info, session, "MobileNumber", rs.getString("MobileNumber"), ApplicationHelper.translate(session, "Mobile Number"));
                ApplicationHelper.writeInputField(info, session, "PhoneNumber", rs.getString("PhoneNumber"), ApplicationHelper.translate(session, "Phone Number"), 20);
                ApplicationHelper.writeEmailField(info, session, "Email", rs.getString("Email"), ApplicationHelper.translate(session, "Email"));
                ApplicationHelper.writeInputField(info, session, "Website", rs.getString("Website"), ApplicationHelper.translate(session, "Website"), 40);

                // The ledger-account picker appears only under AccrualAccounting = 1, so without
                // it the form posts no SGLAM value.
                if (session.getIntSetting("AccrualAccounting") == 1) {
                    QueryResult acc = null;
                    String SelectedIndex = "";
                    // Only a positive SGLAM triggers the account lookup, whose label is "Name -
                    // Code"; zero or a negative value leaves the label empty.
                    if (rs.getInt("SGLAM") > 0) {
                        acc = c.executeQuery("SELECT * FROM `accounts` where `ID`=" + rs.getString("SGLAM"));
                        acc.next();

                        SelectedIndex = acc.getString("Name") + " - " + acc.getString("Code");
                        acc.close();
                    }
                    ApplicationHelper.writeAccountPicker(info, session, "accountpicker", "SGLAM", rs.getString("SGLAM"), ApplicationHelper.translate(session, "Mapped General Ledger Account"), true, false, SelectedIndex, new String[0]);
                }

                // Closes the main-info pane and opens the custom-fields pane that
                // renderCustomFields fills.
                ApplicationHelper.appendHtml(info, "       </div><div id=\"" + myurl + "tab2\" class=\"tab-pane\"> ");

                ApplicationHelper.renderCustomFields("suppliers", 0, rs, request, info, session, c);

                // Closes the second pane, tab-content and the tab wrapper, in that order.
                ApplicationHelper.appendHtml(info, "</div></div></div>");

                ApplicationHelper.writeTabsClose(info, session, myurl);

                // rs is closed only after renderCustomFields has read from it.
                rs.close();

                break;
        }

        //output
        String title = ApplicationHelper.translate(session, "Edit " + session.getEntityName());
        // The title key embeds the entity name, as in the other supplier pages.
        ApplicationHelper.writePage(request, response, c, session, title, info, mode);
    }

    @Override
    public String getServletInfo() {
        return "Supp_Edit";
    }

}
