/*
 * Creates one storefront_config row for a location. Without a recognized rpMode it renders an
 * entry form that posts back with rpMode 4. Modes 4 and 5 validate the posted values, insert the
 * row inside a transaction, log the action and queue a message; modes 1 to 3 add no content. The
 * checks run in order: no existing row for the location, a user ID other than 0 or 1, that user's
 * staff record in the same location, then a non-blank store name. Any failure is caught and shown
 * through the session's error or exception reporting.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map to this servlet; the form posts back to scriptLoc.
 */
@WebServlet(
  name = "SF_Create",
  urlPatterns = {"/SF_Create", "/SF_Create.jsp"}
)
public class StorefrontCreateServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection con, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, con);
        // The module check with code "253" runs before rpMode is read, so the form and the save
        // path are gated alike.
        ApplicationHelper.checkModulePrivilege(request, userSession, con, "253", true);
        int rpMode = 0;
        String scriptLoc = ApplicationHelper.getScriptName(request);
        StringBuilder html = new StringBuilder();
        // rs is reused for both lookups in the save path and is closed after each, including right
        // before each validation throw that follows a lookup.
        QueryResult rs = null;

        rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            // Case 5 shares the save path with case 4; the form itself submits 4.
            case 5:
            case 4: // save new
                try {
                    // the helpers declare no SQLException; this keeps the handler below legal
                    if (false) {
                        throw (SQLException) null;
                    }
                    // The transaction begins before any lookup, so the duplicate check, the user
                    // check and the insert all fall within one begin/end pair. If any step throws,
                    // control jumps to the catch blocks and the endTransaction below is not
                    // reached.
                    ApplicationHelper.beginTransaction(request, con, userSession);
                    // The location chosen in the form arrives as LocationID and is stored as
                    // s_configid, so the duplicate check below allows a location at most one
                    // storefront row.
                    int configID = ApplicationHelper.getIntParam(request, "LocationID");
                    int s_UserID = ApplicationHelper.getIntParam(request, "s_UserID");

                    // A matching row means the location already has a storefront, and the save is
                    // refused with the location label and ID in the message.
                    rs = con.query("SELECT `s_configid` FROM `storefront_config` where `s_configid`=" + configID);
                    if (rs.next()) {
                        rs.close();
                        throw new ValidationException("A storefront entry already exist for specified " + userSession.getLocationLabel() + ": " + configID);
                    }
                    rs.close();

                    // A user ID of 0 is refused as no account chosen, and ID 1 is refused with its
                    // own message before any lookup is made.
                    if (s_UserID == 0) {
                        throw new ValidationException(ApplicationHelper.translate(userSession, "Specify a user account"));
                    }

                    if (s_UserID == 1) {
                        throw new ValidationException(userSession.getUserLabel() + " ID 1 " + ApplicationHelper.translate(userSession, "cannnot be used"));
                    }
                    // Users are joined to staff on StaffID to find the chosen user's location,
                    // which must equal configID. For example, location 7 with a user whose staff
                    // row has LocationID 3 is refused.
                    rs = con.query("SELECT `LocationID` FROM `users`,`staff` WHERE `users`.`StaffID`=`staff`.`ID` and `users`.`UID`=" + s_UserID);
                    rs.next();
                    if (rs.getInt("LocationID") != (configID)) {
                        rs.close();
                        throw new ValidationException("The " + userSession.getUserLabel() + " must belong to the specified "
                          + userSession.getLocationLabel() + ": " + configID);
                    }
                    rs.close();

                    // The remaining settings are read without range checks. The form's checkbox
                    // inputs are built with the values "1" and "0", and the display type and
                    // template selects offer 0 to 2 and 0 to 3.
                    int s_ItemDisplayType = ApplicationHelper.getIntParam(request, "s_ItemDisplayType");
                    String s_WareHouseIDs = ApplicationHelper.getStringParam(request, "s_WareHouseIDs");

                    int s_ShowItemWithUnits = ApplicationHelper.getIntParam(request, "s_ShowItemWithUnits");
                    int s_ShowItemQty = ApplicationHelper.getIntParam(request, "s_ShowItemQty");
                    int s_ShowItemPrice = ApplicationHelper.getIntParam(request, "s_ShowItemPrice");
                    int s_AllowItemOrderPlacement = ApplicationHelper.getIntParam(request, "s_AllowItemOrderPlacement");
                    int s_AllowCustomerRegLogin = ApplicationHelper.getIntParam(request, "s_AllowCustomerRegLogin");
                    int s_ForceCustomerReg = ApplicationHelper.getIntParam(request, "s_ForceCustomerReg");
                    int s_Template = ApplicationHelper.getIntParam(request, "s_Template");
                    String s_Logo = ApplicationHelper.getStringParam(request, "s_Logo");
                    String s_HomeBanner = ApplicationHelper.getStringParam(request, "s_HomeBanner");
                    String s_StoreName = ApplicationHelper.getStringParam(request, "s_StoreName");
                    String s_StoreSlogan = ApplicationHelper.getStringParam(request, "s_StoreSlogan");
                    int s_ItemsPerPage = ApplicationHelper.getIntParam(request, "s_ItemsPerPage");
                    String s_Address = ApplicationHelper.getStringParam(request, "s_Address");
                    String s_ContactPhoneNumber = ApplicationHelper.getStringParam(request, "s_ContactPhoneNumber");
                    String s_ContactEmail = ApplicationHelper.getStringParam(request, "s_ContactEmail");
                    String s_facebook = ApplicationHelper.getStringParam(request, "s_facebook");
                    String s_instagram = ApplicationHelper.getStringParam(request, "s_instagram");
                    String s_twitter = ApplicationHelper.getStringParam(request, "s_twitter");
                    String s_whatsapp = ApplicationHelper.getStringParam(request, "s_whatsapp");
                    String s_youtube = ApplicationHelper.getStringParam(request, "s_youtube");

                    // The store name is the only text field checked here, so every other text
                    // column may be stored empty.
                    if (ApplicationHelper.isBlank(s_StoreName)) {
                        throw new ValidationException(ApplicationHelper.translate(userSession, "Store Name") + " " + ApplicationHelper.translate(userSession, "not provided"));
                    }
                    // The column order in this INSERT ... SET fixes the placeholder positions
                    // bound below: 1 is s_configid, 2 s_Template, 3 s_UserID, and so on up to 24
                    // s_youtube. Adding a column means adding a "?" here and renumbering every
                    // setter after it.
                    String insertStatement = "INSERT INTO `storefront_config` set "
                      + " `s_configid`=?"
                      + ",`s_Template`=?"
                      + ",`s_UserID`=?"
                      + ",`s_ItemDisplayType`=?"
                      + ",`s_ShowItemWithUnits`=?"
                      + ",`s_ShowItemQty`=?"
                      + ",`s_ForceCustomerReg`=?"
                      + ",`s_ShowItemPrice`=?"
                      + ",`s_AllowItemOrderPlacement`=?"
                      + ",`s_AllowCustomerRegLogin`=?"
                      + ",`s_ItemsPerPage`=?"
                      + ",`s_WareHouseIDs`=?"
                      + ",`s_Logo`=?"
                      + ",`s_HomeBanner`=?"
                      + ",`s_StoreName`=?"
                      + ",`s_StoreSlogan`=?"
                      + ",`s_Address`=?"
                      + ",`s_ContactPhoneNumber`=?"
                      + ",`s_ContactEmail`=?"
                      + ",`s_facebook`=?"
                      + ",`s_instagram`=?"
                      + ",`s_twitter`=?"
                      + ",`s_whatsapp`=?"
                      + ",`s_youtube`=?";
                    // try-with-resources closes the statement whether or not executeUpdate throws.
                    // The integers are bound first (1 to 11), then the strings (12 to 24),
                    // matching the column list.
                    try (PreparedStatement ps = con.getConnection().prepareStatement(insertStatement)) {
                        ps.setInt(1, configID);
                        ps.setInt(2, s_Template);
                        ps.setInt(3, s_UserID);
                        ps.setInt(4, s_ItemDisplayType);
                        ps.setInt(5, s_ShowItemWithUnits);
                        ps.setInt(6, s_ShowItemQty);
                        ps.setInt(7, s_ForceCustomerReg);
                        ps.setInt(8, s_ShowItemPrice);
                        ps.setInt(9, s_AllowItemOrderPlacement);
                        ps.setInt(10, s_AllowCustomerRegLogin);
                        ps.setInt(11, s_ItemsPerPage);
                        ps.setString(12, s_WareHouseIDs);
                        ps.setString(13, s_Logo);
                        ps.setString(14, s_HomeBanner);
                        ps.setString(15, s_StoreName);
                        ps.setString(16, s_StoreSlogan);
                        ps.setString(17, s_Address);
                        ps.setString(18, s_ContactPhoneNumber);
                        ps.setString(19, s_ContactEmail);
                        ps.setString(20, s_facebook);
                        ps.setString(21, s_instagram);
                        ps.setString(22, s_twitter);
                        ps.setString(23, s_whatsapp);
                        ps.setString(24, s_youtube);
                        ps.executeUpdate();
                    }
                    // The transaction ends only after the insert returns, and the log entry and
                    // message follow, so both describe a row that was written.
                    ApplicationHelper.endTransaction(request, con, userSession);
                    // The log text is built with translateRaw, while the on-screen message uses
                    // translate; the ID given in both is the location ID stored as s_configid.
                    ApplicationHelper.logActivity(request, userSession, con, ApplicationHelper.translateRaw(userSession, "Created") + " Storefront for " + ApplicationHelper.translateRaw(userSession, userSession.getLocationLabel()) + " " + ApplicationHelper.translateRaw(userSession, "with") + " ID:" + configID);
                    userSession.showMessage("Storefront for " + ApplicationHelper.translate(userSession, userSession.getLocationLabel()) + " "
                      + ApplicationHelper.translate(userSession, "with") + " ID: " + configID + "  " + ApplicationHelper.translate(userSession, "created"));
                } catch (SQLException ex) {
                    // SQL errors go to reportException with the connection, the session and this
                    // servlet's name.
                    ApplicationHelper.reportException(con.getConnection(), ex, userSession, this.getServletInfo());
                } catch (Exception ex) {
                    // Every other exception, including the ValidationException messages built
                    // above, is shown to the user through showError.
                    userSession.showError(ex.getMessage());
                }
                // closeForm runs after a save whether it succeeded or failed.
                ApplicationHelper.closeForm(html, userSession, null);
                break;
            // Modes 1 to 3 produce no content; only the shared renderPage below runs.
            case 2:
            case 3:
            case 1:
                break;
            default:
                // The hidden rpMode value 4 makes the submitted form enter the save case above.
                ApplicationHelper.openForm(html, userSession, scriptLoc, new String[]{"rpMode", "4"});

                // The location select supplies the LocationID that the save path uses as configID.
                ApplicationHelper.appendDefaultLocationSelect(html, userSession);
                ApplicationHelper.appendHtml(html, "<div class=\"callout callout-info\"><p>" + ApplicationHelper.translate(userSession, "Note that the attached " + userSession.getUserLabel() + " will not be able to login directly. So create/use dedicated " + userSession.getUserLabel() + " account for each Store-Front") + "</p>"
                  + "</div>");

                // The picker submits s_UserID. Its label asks for a user in the location chosen
                // above, and the save path checks this again against the staff table.
                ApplicationHelper.appendUserPicker(html, userSession, "userpicker", "s_UserID", ApplicationHelper.translate(userSession, "Attached User in specified " + userSession.getLocationLabel() + " above"), new String[]{});

                // The display type options are 0, 1 and 2, with 2 (both labels) preselected.
                ApplicationHelper.appendLabeledField(html, userSession, ApplicationHelper.translate(userSession, "Type of Items To Display"),
                  "<select  name=\"s_ItemDisplayType\"  >"
                  + "<option value='0'  >" + userSession.getProductLabel() + " Only</option>"
                  + "<option value='1'  >" + userSession.getServiceLabel() + " Only</option>"
                  + "<option value='2' selected >" + userSession.getServiceLabel() + " and " + userSession.getProductLabel() + "</option>"
                  + "</select>");

                // The warehouse picker's value is stored as the s_WareHouseIDs string, unparsed.
                ApplicationHelper.appendWarehousePicker(html, userSession, "warehousepicker", "s_WareHouseIDs", "", "Specific " + userSession.getWarehouseLabel() + " in specified " + userSession.getLocationLabel() + " above", false, new String[]{});
                // The checkbox names match the integer parameters the save path reads.
                // s_ForceCustomerReg alone is built with false in the fifth argument.
                ApplicationHelper.appendCheckboxInput(html, userSession, "s_ShowItemWithUnits", "1", "0", true,
                  "Show only items with available units", null,
                  new String[]{});
                ApplicationHelper.appendCheckboxInput(html, userSession, "s_ShowItemQty", "1", "0", true,
                  "Show items qty in stock", null,
                  new String[]{});
                ApplicationHelper.appendCheckboxInput(html, userSession, "s_ShowItemPrice", "1", "0", true,
                  "Show items price", null,
                  new String[]{});
                ApplicationHelper.appendCheckboxInput(html, userSession, "s_AllowItemOrderPlacement", "1", "0", true,
                  "Allow order placement/Add-to-cart", null,
                  new String[]{});
                ApplicationHelper.appendCheckboxInput(html, userSession, "s_AllowCustomerRegLogin", "1", "0", true,
                  "Allow Customers Login/Register", null,
                  new String[]{});
                ApplicationHelper.appendCheckboxInput(html, userSession, "s_ForceCustomerReg", "1", "0", false,
                  "Force Customers to Register/Create Account", null,
                  new String[]{});

                // The default of "50" is read back as the integer s_ItemsPerPage.
                ApplicationHelper.appendIntegerInput(html, userSession, "s_ItemsPerPage", "50", ApplicationHelper.translate(userSession, "No of Items to show per page"));

                // The option values 0 to 3 are stored as s_Template.
                ApplicationHelper.appendLabeledField(html, userSession, ApplicationHelper.translate(userSession, "Store Template"),
                  "<select  name=\"s_Template\"  >"
                  + "<option value='0'  >Custom</option>"
                  + "<option value='1'  >T-1</option>"
                  + "<option value='2'  >T-2</option>"
                  + "<option value='3'  >T-3</option>"
                  + "</select>");
                // Both image pickers submit strings that are stored as given in s_Logo and
                // s_HomeBanner.
                ApplicationHelper.appendPicker(html, userSession, "imagepicker", "s_Logo", "Store Logo Image", new String[]{});
                ApplicationHelper.appendPicker(html, userSession, "imagepicker", "s_HomeBanner", "Store Home Page Banner", new String[]{});

                // Only the store name uses the required input, which matches the server-side blank
                // check. The maximum lengths given here (200, 150, 200, 60) apply to the form
                // inputs.
                ApplicationHelper.appendRequiredTextInputMaxLength(html, userSession, "s_StoreName", "", ApplicationHelper.translate(userSession, "Store Name"), 200);
                ApplicationHelper.appendTextInputMaxLength(html, userSession, "s_StoreSlogan", "", ApplicationHelper.translate(userSession, "Store Slogan"), 150);
                ApplicationHelper.appendTextInputMaxLength(html, userSession, "s_Address", "", ApplicationHelper.translate(userSession, "Store Address"), 200);
                ApplicationHelper.appendTextInputMaxLength(html, userSession, "s_ContactPhoneNumber", "", ApplicationHelper.translate(userSession, "Contact Phone Numbers"), 60);
                ApplicationHelper.appendEmailInput(html, userSession, "s_ContactEmail", "", ApplicationHelper.translate(userSession, "Contact Email"), true);
                // Each social handle uses a domain input with an empty default, and each is stored
                // as a plain string column.
                ApplicationHelper.appendDomainInput(html, userSession, "s_facebook", "", ApplicationHelper.translate(userSession, "Facebook Handle"));
                ApplicationHelper.appendDomainInput(html, userSession, "s_instagram", "", ApplicationHelper.translate(userSession, "Instagram Handle"));
                ApplicationHelper.appendDomainInput(html, userSession, "s_twitter", "", ApplicationHelper.translate(userSession, "Twitter Handle"));
                ApplicationHelper.appendDomainInput(html, userSession, "s_whatsapp", "", ApplicationHelper.translate(userSession, "Whatsapp Handle"));
                ApplicationHelper.appendDomainInput(html, userSession, "s_youtube", "", ApplicationHelper.translate(userSession, "Youtube Handle"));

                // The footer is written with the same scriptLoc the form was opened with.
                ApplicationHelper.writeFormFooter(html, userSession, scriptLoc);
        }

        // The title "Create Store-Front" is used for every mode, including the page shown after a
        // save.
        ApplicationHelper.renderPage(request, response, con, userSession, ApplicationHelper.translate(userSession, "Create") + " " + ApplicationHelper.translate(userSession, "Store-Front"), html, rpMode);
    }

    // Returns the same string as the annotation's name.
    @Override
    public String getServletInfo() {
        return "SF_Create";
    }

}
