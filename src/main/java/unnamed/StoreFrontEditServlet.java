/*
 * Edits one storefront_config row, chosen by the integer ID parameter, which is read once at the
 * top and used by both branches. Without a recognised rpMode it loads the row and builds a form
 * covering the store's user account, display options, template, images, contact details and social
 * handles, with a hidden rpMode of 5. Posting that form with mode 4 or 5 validates the chosen
 * user, requires a store name, and writes all 23 settings back in one UPDATE. It then logs the
 * change and the activity and shows the outcome as an alert. Access uses module code "253", the
 * code the view page checks before showing edit and delete links.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SF_Edit",  urlPatterns = {"/SF_Edit", "/SF_Edit.jsp"})
public class StoreFrontEditServlet extends ApplicationServlet {
	
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response,
                           final DbConnection db, final UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkAccess(request, session, db,
			"253",
			true);
		// ourId is the storefront's s_configid, but the save branch also compares it with a staff
		// LocationID. The view page likewise passes s_configid to getLocationName, so each config
		// id is treated as a location id.
		int ourId = ApplicationHelper.getIntParameter(request, "ID");
		final String ourEditURL = ApplicationHelper.getScriptName(request);
		final StringBuilder sb = new StringBuilder();
		
		// As on the other edit pages, 4 and 5 save, 1 to 3 render nothing, and any other value
		// shows the form.
		final int mode = ApplicationHelper.getRpMode(request, "rpMode");
		switch (mode) {
			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5: {
				try {//handle form content here
					// the database helpers throw SQLException without declaring it
					if (false) {
						// Never taken. It exists only so the SQLException catch below compiles.
						throw (SQLException) null;
					}
					ApplicationHelper.loadSettings(request, db, session);
					// The user is checked in a fixed order: nonzero, not 1, and located at ourId.
					// Each failure throws ValidationException, which the generic catch turns into
					// the session error, so no UPDATE runs and no log is written.
					final int UserID = ApplicationHelper.getIntParam(request, "s_UserID");
					if (UserID == 0) throw new ValidationException(ApplicationHelper.localize(session, "Specify a user account"));
					if (UserID == 1) {
						throw new ValidationException(session.getUserTerm() + " ID 1 " + ApplicationHelper.localize(session, "cannnot be used"));
					}
					// The join resolves the user's location by going from users.UID through
					// users.StaffID to staff.ID.
					final QueryResult usr = db.executeQuery("SELECT `LocationID` FROM `users`,`staff` WHERE `users`.`StaffID`=`staff`.`ID` and `users`.`UID`=" + UserID);
					usr.next();
					// For example, with ID=3 and s_UserID=7 whose staff LocationID is 2, this
					// throws "The <user term> must belong to the specified <location term>: 3".
					if (usr.getInt("LocationID") != ourId) {
						throw new ValidationException("The " + session.getUserTerm() + " must belong to the specified " + session.getLocationTerm() + ": " + ourId);
					}
					usr.release();
					// The remaining fields are read only after the user check passes. The checkbox
					// fields carry the 1 or 0 values the form's checkboxes are built with.
					final int s_ItemDisplayType = ApplicationHelper.getIntParam(request, "s_ItemDisplayType");
					final String s_WareHouseIDs = ApplicationHelper.getStringParam(request, "s_WareHouseIDs");
					final int s_ShowItemWithUnits = ApplicationHelper.getIntParam(request, "s_ShowItemWithUnits");
					final int s_ShowItemQty = ApplicationHelper.getIntParam(request, "s_ShowItemQty");
					final int s_ShowItemPrice = ApplicationHelper.getIntParam(request, "s_ShowItemPrice");
					final int s_AllowItemOrderPlacement = ApplicationHelper.getIntParam(request, "s_AllowItemOrderPlacement");
					final int s_AllowCustomerRegLogin = ApplicationHelper.getIntParam(request, "s_AllowCustomerRegLogin");
					final int s_ForceCustomerReg = ApplicationHelper.getIntParam(request, "s_ForceCustomerReg");
					final String s_Logo = ApplicationHelper.getStringParam(request, "s_Logo");
					final String s_HomeBanner = ApplicationHelper.getStringParam(request, "s_HomeBanner");
					final String s_StoreName = ApplicationHelper.getStringParam(request, "s_StoreName");
					final String s_StoreSlogan = ApplicationHelper.getStringParam(request, "s_StoreSlogan");
					final int s_Template = ApplicationHelper.getIntParam(request, "s_Template");
					final int s_ItemsPerPage = ApplicationHelper.getIntParam(request, "s_ItemsPerPage");
					final String s_Address = ApplicationHelper.getStringParam(request, "s_Address");
					final String s_ContactPhoneNumber = ApplicationHelper.getStringParam(request, "s_ContactPhoneNumber");
					final String s_ContactEmail = ApplicationHelper.getStringParam(request, "s_ContactEmail");
					final String s_facebook = ApplicationHelper.getStringParam(request, "s_facebook");
					final String s_instagram = ApplicationHelper.getStringParam(request, "s_instagram");
					final String s_twitter = ApplicationHelper.getStringParam(request, "s_twitter");
					final String s_whatsapp = ApplicationHelper.getStringParam(request, "s_whatsapp");
					final String s_youtube = ApplicationHelper.getStringParam(request, "s_youtube");
					// The store name is the only required setting. It is checked after all fields
					// are read but before the database is touched.
					if (ApplicationHelper.isBlank(s_StoreName))
						throw new ValidationException(ApplicationHelper.localize(session, "Store Name") + " " + ApplicationHelper.localize(session, "not provided"));
					// All 23 columns are set on every save. The placeholder order differs from the
					// form's field order and must stay in step with the set calls below; for
					// example, s_ForceCustomerReg is placeholder 6, just ahead of s_ShowItemPrice
					// at 7.
					try (PreparedStatement ps = db.getConnection().prepareStatement("update `storefront_config` set  "
							+ "`s_Template`=?"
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
							+ ",`s_youtube`=?"
							+ " where `s_configid`=?")) {
						// Indexes 1 to 10 bind ints and 11 to 23 bind strings. Index 24 is the
						// WHERE key, ourId, taken from the request rather than from any posted
						// s_configid.
						ps.setInt(1, s_Template);
						ps.setInt(2, UserID);
						ps.setInt(3, s_ItemDisplayType);
						ps.setInt(4, s_ShowItemWithUnits);
						ps.setInt(5, s_ShowItemQty);
						ps.setInt(6, s_ForceCustomerReg);
						ps.setInt(7, s_ShowItemPrice);
						ps.setInt(8, s_AllowItemOrderPlacement);
						ps.setInt(9, s_AllowCustomerRegLogin);
						ps.setInt(10, s_ItemsPerPage);
						ps.setString(11, s_WareHouseIDs);
						ps.setString(12, s_Logo);
						ps.setString(13, s_HomeBanner);
						ps.setString(14, s_StoreName);
						ps.setString(15, s_StoreSlogan);
						ps.setString(16, s_Address);
						ps.setString(17, s_ContactPhoneNumber);
						ps.setString(18, s_ContactEmail);
						ps.setString(19, s_facebook);
						ps.setString(20, s_instagram);
						ps.setString(21, s_twitter);
						ps.setString(22, s_whatsapp);
						ps.setString(23, s_youtube);
						ps.setInt(24, ourId);
						// The affected row count is not checked, so an ID with no matching row
						// still gets the success message.
						ps.executeUpdate();
					}
					
					// Both log calls run only after executeUpdate returns. The activity text is
					// built with translate, while the message shown to the user is built with
					// localize.
					ApplicationHelper.logChange(request, db, session);
					ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Updated") + " "
						+ ApplicationHelper.translate(session, "Store Front") + " "
						+ ApplicationHelper.translate(session, "with") + " ID:" + ourId);
					
					session.setMessage(
						ApplicationHelper.localize(session, "Store Front") + " "
							+ ApplicationHelper.localize(session, "with") + " ID: "
							+ ourId + " " + ApplicationHelper.localize(session, "updated"));
				} catch (final SQLException e) {
					ApplicationHelper.logSqlError(db.getConnection(), e, session, getServletInfo());
				} catch (final Exception e) {
					session.setError(e.getMessage());
				}
				// The save branch adds only the alert to sb; the form is not shown again.
				ApplicationHelper.appendAlerts(sb, session, null);
				break;
			}
			default: {//existing record form
				// The form is prefilled from this single row, read by column name below. It is
				// released only after appendFormEnd has finished reading it.
				final QueryResult ourRow = db.executeQuery("SELECT * FROM `storefront_config` where `s_configid`=" + ourId);
				ourRow.next();
				
				ApplicationHelper.appendHiddenRpMode(sb, session, ourEditURL, new String[]{"rpMode", "5"});
				// The field is named ID, the parameter read at the top of renderPage, so the save
				// request targets the row that was loaded.
				ApplicationHelper.writeIdField(sb, session, "ID", ourId + "", "Storefront ID");
				
				// The whole note, with the user term already spliced in, is passed to localize as
				// one string. The lookup key therefore changes with the session's user term.
				ApplicationHelper.appendHtml(sb, "<div class=\"callout callout-info\"><p>" +
					ApplicationHelper.localize(session, "Note that the attached "
						+ session.getUserTerm()
						+ " will not be able to login directly. So create/use dedicated "
						+ session.getUserTerm()
						+ " account for each Store-Front")
					+ "</p>"
					+ "</div>");
				// The picker posts s_UserID, the value the save branch validates. Its display text
				// is the stored user's name from session.getUserName.
				ApplicationHelper.appendUserPicker(sb, session, "userpicker", "s_UserID", ourRow.getString("s_UserID"),
					ApplicationHelper.localize(session, "System User"),
					session.getUserName(ourRow.getInt("s_UserID")));
				
				// The stored s_ItemDisplayType selects the matching option: 0 for products only, 1
				// for services only, 2 for both. Any other stored value selects none, so the
				// browser shows the first option.
				ApplicationHelper.appendFieldGroup(sb, session, ApplicationHelper.localize(session, "Type of Items To Display"),
					"<select  name=\"s_ItemDisplayType\"  >" +
						"<option value='0'  " + (ourRow.getInt("s_ItemDisplayType") == 0 ? "selected" : "") + " >" + session.getProductTerm() + " Only</option>" +
						"<option value='1'  " + (ourRow.getInt("s_ItemDisplayType") == 1 ? "selected" : "") + " >" + session.getServiceTerm() + " Only</option>" +
						"<option value='2' " + (ourRow.getInt("s_ItemDisplayType") == 2 ? "selected" : "") + " >" + session.getServiceTerm() + " and " + session.getProductTerm() + "</option>" +
						"</select>");
				
				// The picked warehouses post as s_WareHouseIDs, which the save branch stores
				// unchanged as a string.
				ApplicationHelper.appendWarehousePicker(sb, session, "warehousepicker", "s_WareHouseIDs", ourRow.getString("s_WareHouseIDs"), "Specific " + session.getWarehouseTerm() + " in specified " + session.getLocationTerm() + "", false);
				// Each of these checkboxes uses the values 1 and 0 and is ticked only when its
				// stored column equals 1. The save branch reads each one back with getIntParam.
				ApplicationHelper.appendCheckbox(sb, session, "s_ShowItemWithUnits", "1", "0", (ourRow.getInt("s_ShowItemWithUnits") == 1), "Show only items with available units", null);
				ApplicationHelper.appendCheckbox(sb, session, "s_ShowItemQty", "1", "0", (ourRow.getInt("s_ShowItemQty") == 1), "Show items qty in stock", null);
				ApplicationHelper.appendCheckbox(sb, session, "s_ShowItemPrice", "1", "0", (ourRow.getInt("s_ShowItemPrice") == 1), "Show items price", null);
				ApplicationHelper.appendCheckbox(sb, session, "s_AllowItemOrderPlacement", "1", "0", (ourRow.getInt("s_AllowItemOrderPlacement") == 1), "Allow order placement/Add-to-cart", null);
				ApplicationHelper.appendCheckbox(sb, session, "s_AllowCustomerRegLogin", "1", "0", (ourRow.getInt("s_AllowCustomerRegLogin") == 1), "Allow Customers Login/Register", null);
				ApplicationHelper.appendCheckbox(sb, session, "s_ForceCustomerReg", "1", "0", (ourRow.getInt("s_ForceCustomerReg") == 1), "Force Customers to Register/Create Account", null);
				// Although shown as a plain text field, s_ItemsPerPage is read back with
				// getIntParam and bound as an int.
				ApplicationHelper.appendTextField(sb, session, "s_ItemsPerPage", ourRow.getString("s_ItemsPerPage"),
					ApplicationHelper.localize(session, "No of Items to show per page"));
				// Template values run from 0, labelled Custom, to 3. The stored s_Template selects
				// the matching option.
				ApplicationHelper.appendFieldGroup(sb, session, ApplicationHelper.localize(session, "Store Template"),
					"<select  name=\"s_Template\"  >" +
						"<option value='0' " + (ourRow.getInt("s_Template") == 0 ? "selected" : "") + " >Custom</option>" +
						"<option value='1' " + (ourRow.getInt("s_Template") == 1 ? "selected" : "") + " >T-1</option>" +
						"<option value='2' " + (ourRow.getInt("s_Template") == 2 ? "selected" : "") + " >T-2</option>" +
						"<option value='3' " + (ourRow.getInt("s_Template") == 3 ? "selected" : "") + " >T-3</option>" +
						
						"</select>");
				// A preview thumbnail is added only when isImageSet accepts the stored name. The
				// name is escaped and served from res/img/items/, and the banner picker below
				// follows the same rule.
				ApplicationHelper.appendImagePicker(sb, session, "imagepicker", "s_Logo", ourRow.getString("s_Logo"), "Store Logo Image", true, false,
					ApplicationHelper.isImageSet(ourRow.getString("s_Logo")) ? "<div class=' text-center bordered'><img src='res/img/items/" + ApplicationHelper.escapeHtml(ourRow.getString("s_Logo")) + "' class='img-squared ThumbImage'/></div>" : "");
				ApplicationHelper.appendImagePicker(sb, session, "imagepicker", "s_HomeBanner", ourRow.getString("s_HomeBanner"), "Home Page Banner", true, false,
					ApplicationHelper.isImageSet(ourRow.getString("s_HomeBanner")) ? "<div class=' text-center bordered'><img src='res/img/items/" + ApplicationHelper.escapeHtml(ourRow.getString("s_HomeBanner")) + "' class='img-squared ThumbImage'/></div>" : "");
				// The store name gets a max length of 200 and is the one field the save branch
				// requires to be non-blank.
				ApplicationHelper.appendTextFieldMaxLength(sb, session, "s_StoreName", ourRow.getString("s_StoreName"),
					ApplicationHelper.localize(session, "Store Name"), 200);
				ApplicationHelper.appendTextField(sb, session, "s_StoreSlogan", ourRow.getString("s_StoreSlogan"),
					ApplicationHelper.localize(session, "Store Slogan"), 150);
				ApplicationHelper.appendTextField(sb, session, "s_Address", ourRow.getString("s_Address"),
					ApplicationHelper.localize(session, "Store Address"), 200);
				ApplicationHelper.appendTextField(sb, session, "s_ContactPhoneNumber", ourRow.getString("s_ContactPhoneNumber"),
					ApplicationHelper.localize(session, "Contact Phone Numbers"), 60);
				ApplicationHelper.appendEmailField(sb, session, "s_ContactEmail", ourRow.getString("s_ContactEmail"),
					ApplicationHelper.localize(session, "Contact Email"), true);
				ApplicationHelper.appendHandleField(sb, session, "s_facebook", ourRow.getString("s_facebook"),
					ApplicationHelper.localize(session, "Facebook Handle"));
				ApplicationHelper.appendHandleField(sb, session, "s_instagram", ourRow.getString("s_instagram"),
					ApplicationHelper.localize(session, "Instagram Handle"));
				ApplicationHelper.appendHandleField(sb, session, "s_twitter", ourRow.getString("s_twitter"),
					ApplicationHelper.localize(session, "Twitter Handle"));
				ApplicationHelper.appendHandleField(sb, session, "s_whatsapp", ourRow.getString("s_whatsapp"),
					ApplicationHelper.localize(session, "Whatsapp Handle"));
				ApplicationHelper.appendHandleField(sb, session, "s_youtube", ourRow.getString("s_youtube"),
					ApplicationHelper.localize(session, "Youtube Handle"));
				ApplicationHelper.appendFormEnd(sb, session, ourEditURL);
				ourRow.release();
			}
		}
		// The page title is the localized words "Edit" and "Store-Front" joined by a space.
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localize(session, "Edit")
			+ " " + ApplicationHelper.localize(session, "Store-Front"), sb, mode);
	}
	
	@Override
	public String getServletInfo() {
		return "SF_Edit";
	}
	
}
