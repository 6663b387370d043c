/*
 * Serves the customer edit page. Modes 4 and 5 save a submitted form, the default mode loads one
 * customer and renders a tabbed edit form, and modes 1 to 3 add nothing. The save path reads each
 * field and fills defaults. It then applies validations switched on by session settings and can
 * reject mobile numbers, emails or company names already held by another customer. Finally it
 * updates the customers row, plus custom fields in customers_cust. The form posts rpMode 5 back to
 * this script, using the parameter names the save path reads. After the switch,
 * ApplicationHelper.renderPage emits the page for every mode.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped to both the bare path and the .jsp path.
 */
@WebServlet(name = "Cust_Edit", urlPatterns = {"/Cust_Edit", "/Cust_Edit.jsp"})
public class EditCustomerServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
			UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, db);
		// A second checkAccess overload, this one with "49" and true, runs after the general
		// access check.
		ApplicationHelper.checkAccess(request, session, db, "49", true);

		String scriptName = ApplicationHelper.getScriptName(request);
		StringBuilder mypage = new StringBuilder();
		// Selects the branch; values outside 1 to 5 render the edit form.
		int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

		switch (rpMode) {
		/*
		 * ==========================================================================
		 * ==========================================================================
		 * NOTHING TO DO FOR THESE MODES
		 */
		case 1:
		case 2:
		case 3:
			break;
		/*
		 * ==========================================================================
		 * ==========================================================================
		 * SAVE THE SUBMITTED CHANGES
		 */
		case 4:
		case 5:
			try {
				// Applied before any field is read or any query runs in the save branch.
				ApplicationHelper.applyDebugFlag(request, db, session);
				/* Get submitted data if any */
				int custId = ApplicationHelper.getIntParam(request, "ID");
				// The limits passed here for Title, CompanyName, Address, State_Region,
				// PhoneNumber and Website match the sizes the edit form below gives those fields.
				String title = ApplicationHelper.getLimitedParam(request, "Title", 20);
				String firstName = ApplicationHelper.getParam(request, "FirstName");
				String middleName = ApplicationHelper.getParam(request, "MiddleName");
				String lastName = ApplicationHelper.getParam(request, "LastName");
				String coyName = ApplicationHelper.getLimitedParam(request, "CompanyName", 150);
				// A missing company name becomes "", so the compulsory check, the uniqueness check
				// and the update all see an empty string.
				if (coyName == null) {
					coyName = "";
				}
				String address = ApplicationHelper.getLimitedParam(request, "Address", 250);
				String stateRegion = ApplicationHelper.getLimitedParam(request, "State_Region", 20);
				String country = ApplicationHelper.getParam(request, "Country");
				String phoneNumber = ApplicationHelper.getLimitedParam(request, "PhoneNumber", 20);
				String mobileNumber = ApplicationHelper.getLimitedParam(request, "MobileNumber", 20);
				String email = ApplicationHelper.getLimitedParam(request, "Email", 40);
				String website = ApplicationHelper.getLimitedParam(request, "Website", 40);
				String uid = ApplicationHelper.getParam(request, "UserID");
				String dob = ApplicationHelper.getParam(request, "DateOfBirth");
				// Holds either the bare SQL keyword NULL or a quoted date. For example
				// "1990-05-12" becomes '1990-05-12', while an empty or absent value becomes NULL.
				String dob_sql;
				if (ApplicationHelper.hasValue(dob)) {
					if ("2020--".equals(dob)) {
						dob_sql = "NULL";
					} else {
						dob_sql = "'" + dob + "'";
					}
				} else {
					dob_sql = "NULL";
				}
				// Catches any date with an empty part, not just the literal above. For example
				// "1990--" first becomes '1990--', contains "--", and is reset to NULL.
				if (dob_sql.contains("--")) {
					dob_sql = "NULL";
				}
				String sex = ApplicationHelper.getParam(request, "Sex");
				// A blank Sex defaults to "M".
				if (ApplicationHelper.isBlank(sex))
					sex = "M";
				String photo = ApplicationHelper.getParam(request, "Photo");
				// Each flag defaults to "0" and takes the submitted value only when isFlagSet
				// accepts the raw parameter. The form's checkboxes submit "1" or "0".
				String status = "0";
				if (ApplicationHelper.isFlagSet(ApplicationHelper.getRawParam(request, "Status")))
					status = ApplicationHelper.getParam(request, "Status");
				String canReceiveEmail = "0";
				if (ApplicationHelper.isFlagSet(ApplicationHelper.getRawParam(request, "CanReceiveEmail")))
					canReceiveEmail = ApplicationHelper.getParam(request, "CanReceiveEmail");
				String canReceiveSMS = "0";
				if (ApplicationHelper.isFlagSet(ApplicationHelper.getRawParam(request, "CanReceiveSMS")))
					canReceiveSMS = ApplicationHelper.getParam(request, "CanReceiveSMS");
				// Location defaults to "1". Only when the CustomerAttachedToLocation setting is 1
				// is it read from the request, falling back to the session's location if blank.
				String locationId = "1";
				if (session.getIntSetting("CustomerAttachedToLocation") == 1) {
					locationId = ApplicationHelper.getParam(request, "LocationID");
					if (ApplicationHelper.isBlank(locationId))
						locationId = session.getLocationId() + "";
				}
				// Discount level and percent stay 0 and "0" unless AllowDiscountPriceLevels is 1.
				// A blank percent also becomes "0".
				int dlevel = 0;
				String pdpercent = "0";
				if (session.getIntSetting("AllowDiscountPriceLevels") == 1) {
					dlevel = ApplicationHelper.getIntParam(request, "PriceDiscountLevel");
					pdpercent = ApplicationHelper.getParam(request, "PriceDiscountPercent");
					if (ApplicationHelper.isBlank(pdpercent))
						pdpercent = "0";
				}
				// Stays null unless CR_Allowed is 1. The update adds the ReferredBy column only
				// when hasValue accepts this value.
				String referedBy = null;
				if (session.getIntSetting("CR_Allowed") == 1) {
					referedBy = ApplicationHelper.getParam(request, "ReferredBy");
				}
				// Validations throw in this order, and the first failure skips every write and is
				// shown through the generic catch.
				if (custId == 0)
					throw new ValidationException(session.getCustomerLabel() + " reference number was not provided");

				if (ApplicationHelper.isBlank(firstName))
					throw new ValidationException(session.getCustNameLabel() + " not provided");

				if (session.getIntSetting("CustomerCoyNameCompulsory") == 1 && ApplicationHelper.isBlank(coyName))
					throw new ValidationException(session.getCompanyLabel() + " not provided");

				if (session.getIntSetting("CustomerMobileNumberCompulsory") == 1 && ApplicationHelper.isBlank(mobileNumber))
					throw new ValidationException("Mobile Number not provided");

				// The length is read only after the blank check above, so a missing mobile number
				// with the setting on fails there instead of here. A 10-character number such as
				// "0801234567" is rejected.
				if (session.getIntSetting("CustomerMobileNumberCompulsory") == 1 && mobileNumber.length() < 11)
					throw new ValidationException("Mobile Number not correctly provided");

				if (session.getIntSetting("CustomerEmailCompulsory") == 1 && ApplicationHelper.isBlank(email))
					throw new ValidationException("Email address not provided");

				// A title of the text "null" in any case is cleared like a missing one.
				if (title == null || title.equalsIgnoreCase("null")) {
					title = "";
				}
				// These nulls are cleared because string concatenation would otherwise write the
				// text "null" into the columns.
				if (firstName == null) {
					firstName = "";
				}
				if (middleName == null) {
					middleName = "";
				}
				if (lastName == null) {
					lastName = "";
				}
				// Each uniqueness check excludes the record being edited (`ID`!=custId) and
				// reports the ID of the first other match.
				if (session.getIntSetting("UniqueMobileNumbers") == 1) {
					if (ApplicationHelper.hasValue(mobileNumber)) {
						QueryResult xrs = db.query("select `ID` from `customers` where  `ID`!=" + custId
								+ " and `MobileNumber`='" + mobileNumber + "' limit 1");
						if (xrs.next()) {
							throw new ValidationException(
									"A record already exist with the given mobile-number Record-ID:"
											+ xrs.getString("ID"));
						}
					}
				}
				if (session.getIntSetting("UniqueCustomerEmails") == 1) {
					if (ApplicationHelper.hasValue(email)) {
						QueryResult xrs = db.query("select `ID` from `customers` where  `ID`!=" + custId
								+ " and `Email`='" + email + "' limit 1");
						if (xrs.next()) {
							throw new ValidationException("A record already exist with the given Email Record-ID:"
									+ xrs.getString("ID"));
						}
					}
				}
				if (session.getIntSetting("UniqueCustomerCoyName") == 1) {
					if (ApplicationHelper.hasValue(coyName)) {
						QueryResult xrs = db.query("select `ID` from `customers` where  `ID`!=" + custId
								+ " and `CompanyName`='" + coyName + "' limit 1");
						if (xrs.next()) {
							throw new ValidationException("A record already exist with the given "
									+ session.getCompanyLabel() + " Record-ID:" + xrs.getString("ID"));
						}
					}
				}
				// A single UPDATE covers every column. Status, PriceDiscountLevel and the two
				// CanReceive flags go in unquoted, and DateOfBirth comes last without a trailing
				// comma so the optional Photo clause can start with one.
				String query = "update `customers`  set `Title`='" + title + "'," + "`FirstName`='" + firstName + "',"
						+ "`MiddleName`='" + middleName + "'," + "`LastName`='" + lastName + "'," + "`Sex`='" + sex
						+ "', " + "`Address`='" + address + "', " + "`State_Region`= '" + stateRegion + "',"
						+ "`Country`= '" + country + "'," + "`CompanyName`= '" + coyName + "', "
						+ "`PhoneNumber`='" + phoneNumber + "', " + "`MobileNumber`='" + mobileNumber + "', "
						+ "`Email`='" + email + "'," + "`Website`= '" + website + "'," + "`Status`=" + status + ", "
						+ "`PriceDiscountLevel`=" + dlevel + "," + "`PriceDiscountPercent`='" + pdpercent + "',"
						+ "`CanReceiveEmail`=" + canReceiveEmail + ", " + "`CanReceiveSMS`=" + canReceiveSMS + ", "
						+ "`UserID`='" + uid + "'," + "`LocationID`= '" + locationId + "',"
						+ (ApplicationHelper.hasValue(referedBy) ? "`ReferredBy`='" + referedBy + "'," : "")
						+ "`DateOfBirth`=" + dob_sql + "";
				// Photo is updated only when a value was submitted, so an empty submission keeps
				// the stored photo.
				if (ApplicationHelper.hasValue(photo))
					query += " ,`Photo`='" + photo + "' ";

				// The WHERE clause is appended last, after the optional Photo clause.
				query += " where \t`ID`=" + custId;
				db.execute(query);
				String iquery = "update `customers_cust`  set ";
				// The custom-field SET list comes from buildCustomFieldQuery. customers_cust is
				// updated by `__ID` only when that list is non-empty, since an empty list would
				// leave "set" followed directly by "where".
				String additionalQuery = ApplicationHelper.buildCustomFieldQuery(-2, null, request, mypage, session, db);
				iquery += additionalQuery+"";
				iquery += " where `__ID`=" + custId;
				if (ApplicationHelper.hasValue(additionalQuery))
					db.execute(iquery);
				// Recording and logging happen only after both updates returned without an
				// exception.
				ApplicationHelper.recordRequest(request, db, session);

				ApplicationHelper.logActivity(request, session, db,
						ApplicationHelper.translateLabel(session, "Updated") + " "
								+ ApplicationHelper.translateLabel(session, session.getCustomerLabel()) + " "
								+ ApplicationHelper.translateLabel(session, "with") + " ID:" + custId);
				// The success message links to the invoice and proforma-style invoice writers,
				// each carrying this customer as CustomerID.
				session.showMessage("" + session.getCustomerLabel() + " account with ID: " + custId + "  Saved"
						+ "<br/><a href='Sales_InvoiceWrite.jsp?CustomerID=" + custId + "' title='Write "
						+ session.getInvoiceLabel() + " for " + session.getCustomerLabel() + ": " + custId + "'"
						+ ">Write " + session.getInvoiceLabel() + " for this " + session.getCustomerLabel() + "</a>"
						+ "<br/><a href='Sales_PInvoiceWrite.jsp?CustomerID=" + custId + "' title='Write "
						+ session.getPInvoiceLabel() + " for " + session.getCustomerLabel() + ": " + custId + "'"
						+ ">Write " + session.getPInvoiceLabel() + " for this " + session.getCustomerLabel() + "</a>");
			} catch (SQLException e) {
				// Database errors are passed to logError with getServletInfo() instead of
				// showError.
				ApplicationHelper.logError(db.getWriter(), e, session, this.getServletInfo());
			} catch (Exception e) {
				// Validation failures and other exceptions surface their message through
				// showError.
				session.showError(e.getMessage());
			}

			// Runs after the success path and the failure paths alike.
			ApplicationHelper.appendReply(mypage, session, null);
			break;
		/*
		 * ==========================================================================
		 * ==========================================================================
		 * RENDER THE EDIT FORM
		 */
		default:
			/*
			 * Load the customer record and render the edit form
			 */
			String ID = ApplicationHelper.getStringParam(request, "ID");
			// The lookup map always holds ID and may also hold UserID.
			QueryResult rs;
			Map<String, String> dt = new HashMap<>();
			dt.put("ID", ID);
			// Without permission 80, the current user's ID joins the lookup criteria passed to
			// customerRecordQuery. The error text below tells the user that only the registering
			// owner can edit the record.
			if (!session.hasPermission(80))
				dt.put("UserID", session.getUserId() + "");
			rs = db.query("SELECT " + SqlBuilder.customerRecordQuery(dt));
			// When no row matches, an error is shown and the branch ends early, though renderPage
			// after the switch still runs.
			if (!rs.next()) {
				session.showError(ApplicationHelper.translate(session, "Record")
						+ ApplicationHelper.translate(session, "not found") + " "
						+ ApplicationHelper.translate(session, "or") + " "
						+ ApplicationHelper.translate(session, "Can only be edited by the") + " "
						+ ApplicationHelper.translate(session, session.getOwnerLabel()) + " "
						+ ApplicationHelper.translate(session, "that registered it"));
				rs.close();
				break;
			}
			// Hidden rpMode 5 routes the submitted form into the save branch.
			ApplicationHelper.appendHiddenFields(mypage, session, scriptName, new String[] { "rpMode", "5" });
			// Opens four tabs whose ids are prefixed with scriptName. Their panes are opened in
			// the same order below: tab1 here, tab2, tab3 and tab4 further down.
			ApplicationHelper.appendHtml(mypage,
					"<div id=\"" + scriptName + "tabul\" class=\"nav-tabs-custom\">" + "<ul  class=\"nav nav-tabs\">"
							+ "<li class=\"active\"><a href=\"#" + scriptName
							+ "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>"
							+ ApplicationHelper.translate(session, "Main Details") + "</span></a></li> "
							+ "<li><a href=\"#" + scriptName
							+ "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"
							+ ApplicationHelper.translate(session, "Other Details") + "</span></a></li>" + "<li><a href=\"#"
							+ scriptName + "tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"
							+ ApplicationHelper.translate(session, "Additional Info") + "</span></a></li> "
							+ "<li><a href=\"#" + scriptName
							+ "tab4\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"
							+ ApplicationHelper.translate(session, "Photo/Picture") + "</span></a></li> " + "</ul> "
							+ "<div class=\"tab-content\">" + "");
			ApplicationHelper.appendHtml(mypage, "     <div id=\"" + scriptName + "tab1\" class=\"tab-pane active\">");
			ApplicationHelper.appendReadonlyField(mypage, session, "ID", rs.getString("ID"),
					ApplicationHelper.translate(session, session.getCustomerLabel()) + "-ID", scriptName + "_ID");
			// The checkbox submits "1" or "0", and it is checked when the stored Status is exactly
			// 1.
			ApplicationHelper.appendCheckboxField(mypage, session, "Status", "1", "0", rs.getInt("Status") == 1,
					ApplicationHelper.translate(session, "Status(enable/disable)"), null, new String[0]);
			if (session.getIntSetting("CR_Allowed") == 1) {
				// Shown under the same CR_Allowed setting that makes the save read ReferredBy. A
				// stored value of 0 or less is shown as empty.
				ApplicationHelper.writeCustomerPickerFull(mypage, session, db, scriptName, true, false, null,
						rs.getInt("ReferredBy") > 0 ? rs.getString("ReferredBy") : "", "ReferredBy",
						ApplicationHelper.translate(session, "Referred By"));
			}
			if (session.getIntSetting("AllowDiscountPriceLevels") == 1) {
				ApplicationHelper.appendLabelHeader(mypage, session,
						ApplicationHelper.translate(session, "Price Reduction Level"));
				// On change, the pcent attribute of the chosen option is copied into the hidden
				// PriceDiscountPercent field, so level and percent are submitted together. "None"
				// carries level 0 and percent 0.
				ApplicationHelper.appendHtml(mypage,
						"    <select class=\"form-control\" name=\"PriceDiscountLevel\" onchange=\"$('#" + scriptName
								+ "PriceDiscountPercent').val(this.options[this.selectedIndex].attributes['pcent'].value)\">"
								+ "<option value=\"0\" pcent=\"0\">"
								+ ApplicationHelper.translate(session, "None") + "</option>");
				// Each customer_dlevel row becomes an option, selected when its ID equals the
				// stored PriceDiscountLevel.
				QueryResult rso = db.query("select * from `customer_dlevel`");
				while (rso.next()) {
					ApplicationHelper.appendHtml(mypage,
							"<option pcent=\"" + rso.getString("PercentDiscount") + "\" value=\"" + rso.getString("ID")
									+ "\" " + (rs.getInt("PriceDiscountLevel") == rso.getInt("ID") ? "selected" : "")
									+ ">" + rso.getString("Name") + "</option>");
				}
				ApplicationHelper.appendHtml(mypage, "    </select> \t");
				ApplicationHelper.appendFormGroupClose(mypage, session);
				// Its id, scriptName plus "PriceDiscountPercent", is the target of the select's
				// onchange handler.
				ApplicationHelper.appendHiddenField(mypage, session, "PriceDiscountPercent",
						rs.getString("PriceDiscountPercent"),
						new String[] { "id", scriptName + "PriceDiscountPercent" });
			}
			if (session.getIntSetting("CustomerAttachedToLocation") == 1) {
				ApplicationHelper.appendLocationField(mypage, session, rs.getString("LocationID"), null, "");
			}
			ApplicationHelper.appendTextField(mypage, session, "Title", rs.getString("Title"),
					ApplicationHelper.translate(session, "Title"), 20);
			ApplicationHelper.appendTextFieldWithId(mypage, session, "FirstName", rs.getString("FirstName"),
					ApplicationHelper.translate(session, "First Name"), scriptName + "FirstName", 20);
			ApplicationHelper.appendTextField(mypage, session, "MiddleName", rs.getString("MiddleName"),
					ApplicationHelper.translate(session, "Middle Name"), 20);
			ApplicationHelper.appendTextField(mypage, session, "LastName", rs.getString("LastName"),
					ApplicationHelper.translate(session, "Last Name"), 20);

			// The company field appears only when CustomerCoyNameUse is 1. It uses the required
			// variant when CustomerCoyNameCompulsory is 1, the setting the save path also checks.
			if (session.getIntSetting("CustomerCoyNameUse") == 1) {
				if (session.getIntSetting("CustomerCoyNameCompulsory") == 1)
					ApplicationHelper.appendTextFieldWithId(mypage, session, "CompanyName", rs.getString("CompanyName"),
							ApplicationHelper.translate(session, session.getCompanyLabel()), scriptName + "CompanyName", 150);
				else
					ApplicationHelper.appendOptionalTextFieldWithId(mypage, session, "CompanyName",
							rs.getString("CompanyName"), ApplicationHelper.translate(session, session.getCompanyLabel()),
							scriptName + "CompanyName", 150);
			}

			// Sex

			ApplicationHelper.appendSelectHtml(mypage, session, ApplicationHelper.translate(session, "Gender"),
					"    <select name=\"Sex\" class=\"form-control\">" + "<option value=\"\" "
							+ (ApplicationHelper.isBlank(rs.getString("Sex")) ? " selected" : "") + ">"
							+ ApplicationHelper.translate(session, "Select") + "</option>" + "<option value=\"M\""
							+ (ApplicationHelper.equalsValue(rs.getString("Sex"), "M") ? " selected" : "") + " >"
							+ ApplicationHelper.translate(session, "Male") + "</option>" + "<option value=\"F\""
							+ (ApplicationHelper.equalsValue(rs.getString("Sex"), "F") ? " selected" : "") + " >"
							+ ApplicationHelper.translate(session, "Female") + "</option>" + "    </select>"
							+ " \t");
			// A blank stored date of birth is passed to appendDateField as "-1".
			String bdate = rs.getString("DateOfBirth");
			if (ApplicationHelper.isBlank(bdate))
				bdate = "-1";
			ApplicationHelper.appendDateField(mypage, session, "DateOfBirth", bdate, "",
					ApplicationHelper.translate(session, "Date of Birth"));
			ApplicationHelper.appendTextField(mypage, session, "Address", rs.getString("Address"),
					ApplicationHelper.translate(session, "Address"), 250);
			ApplicationHelper.appendTextField(mypage, session, "State_Region", rs.getString("State_Region"),
					ApplicationHelper.translate(session, "State/Region"), 20);
			ApplicationHelper.appendCountryField(mypage, session, rs.getString("Country"));
			// The required flags for mobile and email come from the same settings the save path
			// validates.
			ApplicationHelper.appendMobileField(mypage, session, "MobileNumber", rs.getString("MobileNumber"),
					ApplicationHelper.translate(session, "Mobile Number"),
					session.getIntSetting("CustomerMobileNumberCompulsory") == 1);
			ApplicationHelper.appendEmailField(mypage, session, "Email", rs.getString("Email"),
					ApplicationHelper.translate(session, "Email"), session.getIntSetting("CustomerEmailCompulsory") == 1);
			// The picker submits UserID, which the save path writes back to the UserID column.
			ApplicationHelper.appendUserPicker(mypage, session, "userpicker", "UserID", rs.getString("UserID"),
					ApplicationHelper.translate(session, "Registerd By"), session.getUserName(rs.getInt("UserID")), new String[]{});
			// Closes the main tab and opens tab2.
			ApplicationHelper.appendHtml(mypage, "</div><div id=\"" + scriptName + "tab2\" class=\"tab-pane\">");
			ApplicationHelper.appendTextField(mypage, session, "PhoneNumber", rs.getString("PhoneNumber"),
					ApplicationHelper.translate(session, "Phone Number"), 20);
			ApplicationHelper.appendCheckboxField(mypage, session, "CanReceiveEmail", "1", "0",
					rs.getInt("CanReceiveEmail") == 1, ApplicationHelper.translate(session, "Can Receive Email"), null,
					new String[0]);
			ApplicationHelper.appendCheckboxField(mypage, session, "CanReceiveSMS", "1", "0",
					rs.getInt("CanReceiveSMS") == 1, ApplicationHelper.translate(session, "Can Receive SMS"), null,
					new String[0]);
			ApplicationHelper.appendTextField(mypage, session, "Website", rs.getString("Website"),
					ApplicationHelper.translate(session, session.getWebsiteLabel()), 40);
			ApplicationHelper.appendHtml(mypage, "     </div><div id=\"" + scriptName + "tab3\" class=\"tab-pane\"> ");
			// Custom fields go in tab3; the save path rebuilds their SET list with
			// buildCustomFieldQuery.
			ApplicationHelper.renderCustomFields(0, rs, request, mypage, session, db);
			ApplicationHelper.appendHtml(mypage, "</div><div id=\"" + scriptName + "tab4\" class=\"tab-pane\"> ");
			// The preview shows res/img/items/ plus the stored Photo when one is set. Otherwise it
			// shows a file named after Sex, for example res/img/F.gif for "F".
			ApplicationHelper.appendImagePicker(mypage, session, "imagepicker", "Photo", rs.getString("Photo"),
					"Passport Photo", true, false,
					"<div class=' text-center bordered'><img src='"
							+ (ApplicationHelper.hasValue(rs.getString("Photo")) ? "res/img/items/" + rs.getString("Photo")
									: "res/img/" + rs.getString("Sex") + ".gif")
							+ "' class='img-squared ThumbImage'/></div>",
					new String[0]);
			// Closes tab4, the tab-content container and the outer tabs container.
			ApplicationHelper.appendHtml(mypage, "</div></div></div>");
			ApplicationHelper.appendPageEnd(mypage, session, scriptName);
			rs.close();
			break;
		}
		// Reached for every mode, including the record-not-found break.
		ApplicationHelper.renderPage(request, response, db, session,
				ApplicationHelper.translate(session, "Edit") + " " + session.getCustomerLabel(), mypage, rpMode);
	}

	@Override
	public String getServletInfo() {
		// Also used as the source label passed to logError.
		return "Cust_Edit";
	}

}
