/*
 * Registers a new supplier. The default branch builds a two-tab form, with main fields on one tab
 * and custom fields on the other, and the form carries rpMode 4. Submitting it comes back in
 * rpMode 4 or 5. That path validates the input, inserts a `suppliers` row, creates its companion
 * `suppliers_cust` row keyed by the new ID, and fills that row with any custom-field values. On
 * success it records the submission, logs the activity and sets a success message; failures become
 * error messages. Both branches pass the gathered HTML to the shared page renderer.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_Create", urlPatterns = {"/Supp_Create", "/Supp_Create.jsp"})
public class SupplierCreateServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Access and permission are checked before anything is read or written.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPermission(request, session, db, "107", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String fd = "";
        StringBuilder out = new StringBuilder();

        // Values 4 and 5 save the supplier; values outside 1 to 5 show the registration form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {

            }
            break;
            case 4:
            case 5: {
                try {
                    // An exception here or in the next call lands in the catch blocks, so no
                    // insert runs.
                    ApplicationHelper.verifyFormSubmission(request, db, session);
                    // The record limit is checked before any parameter is read or any row is
                    // inserted.
                    ApplicationHelper.enforceRecordLimit(db, session, "`suppliers`", session.getSupplierLabel());
                    // Each value is trimmed and cut to the given length. Several limits match the
                    // form: 150 for CompanyName and Address, 20 for State_Region and PhoneNumber,
                    // 40 for Website.
                    String ContactName = ApplicationHelper.getTrimmedParam(request, "ContactName", 50);
                    String CompanyName = ApplicationHelper.getTrimmedParam(request, "CompanyName", 150);
                    String Address = ApplicationHelper.getTrimmedParam(request, "Address", 150);
                    String State_Region = ApplicationHelper.getTrimmedParam(request, "State_Region", 20);
                    String Country = ApplicationHelper.getCountryParam(request, "Country");
                    String PhoneNumber = ApplicationHelper.getTrimmedParam(request, "PhoneNumber", 20);
                    String MobileNumber = ApplicationHelper.getTrimmedParam(request, "MobileNumber", 20);
                    String Email = ApplicationHelper.getTrimmedParam(request, "Email", 40);
                    String Website = ApplicationHelper.getTrimmedParam(request, "Website", 40);
                    // SGLAM comes from the ledger-account picker, which the form shows only when
                    // AccrualAccounting is 1.
                    int SGLAM = ApplicationHelper.getIntParam(request, "SGLAM");
                    // At least one of ContactName and CompanyName must be filled, and both
                    // State_Region and Address must be filled. For example, an empty ContactName
                    // with a CompanyName, State_Region and Address passes. Empty ContactName and
                    // CompanyName fail whatever else is given.
                    if ((ApplicationHelper.isEmpty(ContactName) && ApplicationHelper.isEmpty(CompanyName)) || ApplicationHelper.isEmpty(State_Region) || ApplicationHelper.isEmpty(Address)) {
                        throw new ValidationException("Either Contact Name or Company Name, or State_Region or Address not provided");
                    }
                    // Location "1" is kept unless SupplierAttachedToLocation is 1.
                    String LocationID = "1";

                    // When suppliers are tied to a location, the value comes from the
                    // default-location select, which the form shows only under this same setting.
                    // If none is chosen, the session's own location is used.
                    if (session.getSettingValue("SupplierAttachedToLocation") == 1) {
                        LocationID = ApplicationHelper.getDefaultLocationId(request, session, db);
                        if (ApplicationHelper.isEmpty(LocationID)) {
                            LocationID = session.getLocationId() + "";
                        }
                    }

                    // `ID`=NULL, together with the last-insert-ID read that follows, relies on the
                    // database generating the key. DateReg takes the database clock and Status
                    // starts at 1.
                    db.executeUpdate("INSERT INTO `suppliers` set `ID`=NULL "
                            + ",`ContactName`= '" + ApplicationHelper.escapeSql(ContactName) + "'" + ",`Address`= '" + ApplicationHelper.escapeSql(Address) + "'" + ",`State_Region`= '" + ApplicationHelper.escapeSql(State_Region) + "'" + ",`Country`= '" + ApplicationHelper.escapeSql(Country) + "'"
                            + ",`CompanyName`= '" + ApplicationHelper.escapeSql(CompanyName) + "'" + ",`PhoneNumber`= '" + ApplicationHelper.escapeSql(PhoneNumber) + "'" + ",`MobileNumber`= '" + ApplicationHelper.escapeSql(MobileNumber) + "'" + ",`Email`= '" + ApplicationHelper.escapeSql(Email) + "'" + ",`Website`= '" + ApplicationHelper.escapeSql(Website) + "'" + ",`DateReg`= CURRENT_TIMESTAMP" + ",`Status`=  1"
                            + ",`LocationID`='" + ApplicationHelper.escapeSql(LocationID) + "'" + ",`SGLAM`='" + SGLAM + "'");

                    // The ID is read right after the supplier insert and before the second INSERT
                    // below.
                    int regId = db.getLastInsertId();

                    // The companion row is always created, so the conditional update below has a
                    // row to change.
                    db.executeUpdate("INSERT INTO `suppliers_cust` (`__ID`) values (" + regId + " )");
                    String reqSQL = "update `suppliers_cust`  set ";
                    // The SET fragment for the supplier custom fields is built from the request.
                    // An empty result means nothing was submitted.
                    String customFields = ApplicationHelper.buildCustomFieldQuery("suppliers", -2, null, request, out, session, db);
                    reqSQL += customFields;
                    reqSQL += " where `__ID`=" + regId;
                    // only update when custom fields were submitted
                    if (ApplicationHelper.isPresent(customFields)) {

                        // Without the isPresent check, the statement would read "set  where",
                        // which MySQL rejects.
                        db.executeUpdate(reqSQL);
                    }
                    // Reached only when every statement above has succeeded.
                    ApplicationHelper.recordFormSubmission(request, db, session);
                    // The activity entry names the localized supplier label and the new ID.
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.localizeText(session, "Registered") + " " + ApplicationHelper.localizeText(session, session.getSupplierLabel()) + " " + ApplicationHelper.localizeText(session, "with") + " ID:" + regId);
                    // The message carries a script that calls pU.refreshPop for 'supplierpicker'
                    // along with the new ID.
                    session.setSuccessMessage(session.getSupplierLabel() + " account with ID: " + regId + "  registered" + "<script> pU.refreshPop('supplierpicker');</script>");

                } catch (SQLException e) {
                    // SQL failures go to closeOutput with the connection's log. Any other
                    // exception, including the validation failure, shows its own message.
                    ApplicationHelper.closeOutput(db.getLog(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setErrorMessage(e.getMessage());
                }
                // Runs after both the success path and the failure path.
                ApplicationHelper.appendReply(out, session, null);
            }
            break;
            default: {
                // The import link is shown only when the session role is 1.
                ApplicationHelper.appendHtml(out, "" + ("" + (session.getRole() == 1 ? ("<p class=\"left\">  <a    href=\"Supp_Create_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>       Import Data </a>        </p> ") : "")));

                // The form carries rpMode 4, so submitting it reaches the save branch above.
                ApplicationHelper.writeResponseForm(out, session, scriptName, new String[]{"rpMode", "4"});
                // The tab anchors are built from scriptName, so #<script>tab1 and #<script>tab2
                // match the pane ids opened at this line's successors.
                ApplicationHelper.appendHtml(out, "" + ("<div id=\"" + scriptName + "tabul\" class=\"nav-tabs-custom\">" + "<ul  class=\"nav nav-tabs\">" + "<li class=\"active\"><a href=\"#" + scriptName + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + ApplicationHelper.localize(session, "Main Info") + "</span></a></li>" + "<li><a href=\"#" + scriptName + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.localize(session, "Additional Info") + "</span></a></li> " + "</ul> " + "<div class=\"tab-content\">" + ""));
                ApplicationHelper.appendHtml(out, "" + ("     <div id=\"" + scriptName + "tab1\" class=\"tab-pane active\">"));

                if (session.getSettingValue("SupplierAttachedToLocation") == 1) {
                    ApplicationHelper.appendDefaultLocationSelect(out, session);
                }
                // The form marks ContactName and CompanyName as required. The server check above
                // is looser and accepts either one alone.
                ApplicationHelper.appendRequiredTextInput(out, session, "ContactName", "", ApplicationHelper.localize(session, "Contact Name"));

                ApplicationHelper.appendRequiredTextInputMaxLength(out, session, "CompanyName", "", ApplicationHelper.localize(session, "Company Name"), 150);

                ApplicationHelper.appendTextareaInput(out, session, "Address", "", ApplicationHelper.localize(session, "Address"), null, true, new String[]{"rows", "3", "maxlength", "150"});

                ApplicationHelper.appendRequiredTextInputMaxLength(out, session, "State_Region", "", ApplicationHelper.localize(session, "State/Region"), 20);
                ApplicationHelper.appendCountryField(out, session);

                ApplicationHelper.appendTextInput(out, session, "MobileNumber", "", ApplicationHelper.localize(session, "Mobile Number"));
                ApplicationHelper.appendTextInputMaxLength(out, session, "PhoneNumber", "", ApplicationHelper.localize(session, "Phone Number"), 20);

                ApplicationHelper.appendEmailInput(out, session, "Email", "", ApplicationHelper.localize(session, "Email"));
                ApplicationHelper.appendTextInputMaxLength(out, session, "Website", "", ApplicationHelper.localize(session, "Website"), 40);

                // Without AccrualAccounting no SGLAM field is sent.
                if (session.getSettingValue("AccrualAccounting") == 1) {
                    ApplicationHelper.appendPopupPicker(out, session, "accountpicker", "SGLAM", ApplicationHelper.localize(session, "Mapped General Ledger Account"), new String[0]);

                }

                // Closes the main pane and opens the Additional Info pane.
                ApplicationHelper.appendHtml(out, "" + ("       </div><div id=\"" + scriptName + "tab2\" class=\"tab-pane\"> "));

                // The custom fields are drawn into the second tab. Their values are read back by
                // buildCustomFieldQuery on save.
                ApplicationHelper.renderCustomFields("suppliers", 1, null, request, out, session, db);
                // Closes the second pane, the tab-content div and the tab container.
                ApplicationHelper.appendHtml(out, "" + ("</div></div></div>"));

                ApplicationHelper.appendCancelSubmitButtons(out, session, scriptName);
            }

        }

        // The label is joined to "Register " before localizing, so a label of "Vendor" looks up
        // "Register Vendor" as one string.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localize(session, "Register " + session.getSupplierLabel()), out, rpMode);

    }

    @Override
    public String getServletInfo() {
        // The same name is passed to closeOutput when an SQL error is reported.
        return "Supp_Create";
    }
}
