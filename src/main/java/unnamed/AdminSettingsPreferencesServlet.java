/*
 * Shows and saves the company-wide preference settings held in the `companypref` table.
 * `renderPage` runs the access checks, then branches on the `rpMode` request value. Modes 4 and 5
 * read the posted fields and fill defaults for blank ones. They then write a single UPDATE, mark
 * every session row for re-login, and reload the preference row into the user's session. Modes 1
 * to 3 add nothing. Any other mode reads the stored row and writes a four-tab form whose submit
 * posts back with rpMode 5. Every mode ends in one `ApplicationHelper.renderPage` call, and
 * `escapeSqlString` prepares each text value for the quoted SQL literals.
 */
package unnamed;

import java.sql.SQLException;
import java.util.Arrays;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class Admin_Sett_Pref
 */
@WebServlet(name = "Admin_Sett_Pref", urlPatterns = {"/Admin_Sett_Pref", "/Admin_Sett_Pref.jsp"})
public class AdminSettingsPreferencesServlet extends ApplicationServlet {

    // Builds the page body in `htmlbuff`, either as save feedback or as the edit form, and hands
    // it to the shared page renderer. The page title is the same for every mode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection con, UserSession userdata) {
        // Both access checks run before `rpMode` is read, so neither the save branch nor the form
        // is reached before these calls have been made.
        ApplicationHelper.checkAccess(request, response, userdata, con);
        ApplicationHelper.checkAccess(request, userdata, con, "179", true);
        // The script name prefixes the tab ids, the accrual callout id and the
        // `pU.ps.<scriptName>` confirm function, so each generated id and its matching script
        // reference come from this one value.
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder htmlbuff = new StringBuilder();
        // The mode picks the branch below and is also passed on to the final `renderPage` call.
        int rpmode = ApplicationHelper.getRpMode(request, "rpMode");
        // Modes 1, 2 and 3 leave `htmlbuff` empty and go straight to the shared render call after
        // the switch.
        switch (rpmode) {
            case 1:
            case 2:
            case 3:
                break;
            // Mode 4 falls through into mode 5, so both save. The form built in the default branch
            // posts rpMode 5.
            case 4:
            case 5: // save record
                // A `SQLException` is logged through the connection's writer, and any other
                // exception adds its message to the user's errors. In both cases control continues
                // to `closeOutput`, and updates that ran before the failure are not undone here.
                try {
                    if (false) {
                        throw new SQLException();
                    }
                    // Called before any form value is read, so it runs on every save, whichever
                    // fields were posted.
                    ApplicationHelper.prepareSettings(request, con, userdata);
                    // The `lang` value is written only when it has a value (see the `hasValue`
                    // check below). A form rendered without the language select therefore leaves
                    // the stored language unchanged.
                    String paymode = ApplicationHelper.getParam(request, "lang");
                    String MultiOfficeLocation = ApplicationHelper.getParam(request, "MultiOfficeLocation");
                    // A blank or missing flag is stored as "0". For example, a checkbox that was
                    // not ticked and so is absent from the post ends up as
                    // `MultiOfficeLocation`='0'.
                    if (ApplicationHelper.isBlank(MultiOfficeLocation)) {
                        MultiOfficeLocation = "0";
                    }
                    String MultiCurrency = ApplicationHelper.getParam(request, "MultiCurrency");
                    if (ApplicationHelper.isBlank(MultiCurrency)) {
                        MultiCurrency = "0";
                    }
                    String AccrualAccounting = ApplicationHelper.getParam(request, "AccrualAccounting");
                    if (ApplicationHelper.isBlank(AccrualAccounting)) {
                        AccrualAccounting = "0";
                    }
                    // Joins the three period controls with hyphens, e.g. 2004, 12 and 31 give
                    // "2004-12-31". The form splits the stored value on "-" to restore the three
                    // controls, so this order and separator must stay in step with that split.
                    // This value has no blank default, so missing parts become empty segments
                    // between the hyphens.
                    String AccountingPeriodEnds = ApplicationHelper.getParam(request, "AccountingPeriodEnds1") + "-" + ApplicationHelper.getParam(request, "AccountingPeriodEnds2") + "-" + ApplicationHelper.getParam(request, "AccountingPeriodEnds3");
                    String TrackGeoLocation = ApplicationHelper.getParam(request, "TrackGeoLocation");
                    if (ApplicationHelper.isBlank(TrackGeoLocation)) {
                        TrackGeoLocation = "0";
                    }
                    // `AllowAccessAPI` and `TrackGeoLocation` are rendered only when
                    // `showAdvancedOptions` is true. With it false they are not posted, so a save
                    // writes "0" for both.
                    String AllowAccessAPI = ApplicationHelper.getParam(request, "AllowAccessAPI");
                    if (ApplicationHelper.isBlank(AllowAccessAPI)) {
                        AllowAccessAPI = "0";
                    }
                    String PayrollMode = ApplicationHelper.getParam(request, "PayrollMode");
                    if (ApplicationHelper.isBlank(PayrollMode)) {
                        PayrollMode = "0";
                    }
                    // `forcessl` and `BackupFrequency` are rendered only when
                    // `showAdvancedOptions` is false. With it true, a save writes "0" and "120"
                    // for them.
                    String forcessl = ApplicationHelper.getParam(request, "forcessl");
                    if (ApplicationHelper.isBlank(forcessl)) {
                        forcessl = "0";
                    }
                    String BackupFrequency = ApplicationHelper.getParam(request, "BackupFrequency");
                    if (ApplicationHelper.isBlank(BackupFrequency)) {
                        BackupFrequency = "120";
                    }
                    // Defaults to "30" when blank. The form's number input limits the value to
                    // 5–45 in steps of 5, but this branch stores whatever text is posted.
                    String SessionTimeOut = ApplicationHelper.getParam(request, "SessionTimeOut");
                    if (ApplicationHelper.isBlank(SessionTimeOut)) {
                        SessionTimeOut = "30";
                    }
                    String TimeRestrictedAccess = ApplicationHelper.getParam(request, "TimeRestrictedAccess");
                    if (ApplicationHelper.isBlank(TimeRestrictedAccess)) {
                        TimeRestrictedAccess = "0";
                    }
                    // Reads the `UsersAttachedToWareHouse` parameter into this variable and writes
                    // it back to the column of the same name.
                    String usersattachedoofficelocation = ApplicationHelper.getParam(request, "UsersAttachedToWareHouse");
                    if (ApplicationHelper.isBlank(usersattachedoofficelocation)) {
                        usersattachedoofficelocation = "0";
                    }
                    String StockCostValuationMethod = ApplicationHelper.getParam(request, "StockCostValuationMethod");
                    if (ApplicationHelper.isBlank(StockCostValuationMethod)) {
                        StockCostValuationMethod = "0";
                    }
                    String supplierAttachedToLocation = ApplicationHelper.getParam(request, "SupplierAttachedToLocation");
                    if (ApplicationHelper.isBlank(supplierAttachedToLocation)) {
                        supplierAttachedToLocation = "0";
                    }
                    String customerAttachedToLocation = ApplicationHelper.getParam(request, "CustomerAttachedToLocation");
                    if (ApplicationHelper.isBlank(customerAttachedToLocation)) {
                        customerAttachedToLocation = "0";
                    }
                    String UseProductsAttributes = ApplicationHelper.getParam(request, "UseProductsAttributes");
                    if (ApplicationHelper.isBlank(UseProductsAttributes)) {
                        UseProductsAttributes = "0";
                    }
                    String SMSScheduleEnabled = ApplicationHelper.getParam(request, "SMSScheduleEnabled");
                    if (ApplicationHelper.isBlank(SMSScheduleEnabled)) {
                        SMSScheduleEnabled = "0";
                    }
                    // The Send* flags come back as ints from `getIntParam`. They are concatenated
                    // into the SQL without `escapeSqlString` because an int's text holds only
                    // digits and a sign.
                    int SendSMSStaffBirthday = ApplicationHelper.getIntParam(request, "SendSMSStaffBirthday");
                    String SMSStaffBirthday = ApplicationHelper.getParam(request, "SMSStaffBirthday");
                    int SendMailStaffBirthday = ApplicationHelper.getIntParam(request, "SendMailStaffBirthday");
                    String MailStaffBirthdaySubject = ApplicationHelper.getParam(request, "MailStaffBirthdaySubject");
                    // Mail bodies are read with `getHtmlParam`, matching the "htmleditable"
                    // textareas in the form. SMS texts and subjects use plain `getParam`.
                    String MailStaffBirthday = ApplicationHelper.getHtmlParam(request, "MailStaffBirthday");
                    int SendSMSCustomerBirthday = ApplicationHelper.getIntParam(request, "SendSMSCustomerBirthday");
                    String SMSCustomerBirthday = ApplicationHelper.getParam(request, "SMSCustomerBirthday");
                    int SendMailCustomerBirthday = ApplicationHelper.getIntParam(request, "SendMailCustomerBirthday");
                    String MailCustomerBirthdaySubject = ApplicationHelper.getParam(request, "MailCustomerBirthdaySubject");
                    String MailCustomerBirthday = ApplicationHelper.getHtmlParam(request, "MailCustomerBirthday");
                    int SendWelcomeSMSCustomer = ApplicationHelper.getIntParam(request, "SendWelcomeSMSCustomer");
                    String SMSCustomerWelcome = ApplicationHelper.getParam(request, "SMSCustomerWelcome");
                    int SendWelcomeMailCustomer = ApplicationHelper.getIntParam(request, "SendWelcomeMailCustomer");
                    String MailCustomerWelcomeSubject = ApplicationHelper.getParam(request, "MailCustomerWelcomeSubject");
                    String MailCustomerWelcome = ApplicationHelper.getHtmlParam(request, "MailCustomerWelcome");
                    // Unlike the flags above, this one has no "0" default, so a blank value is
                    // written to the column as an empty string.
                    String MailDailyReportEnabled = ApplicationHelper.getParam(request, "MailDailyReportEnabled");

                    // The hidden `UnwantedModuleGrps` field arrives comma-wrapped, e.g. ",4,7,",
                    // after the Allowed Modules checkboxes have edited it. It goes through
                    // `normalizeList` with ',' before storage. The form later parses the stored
                    // text with `Integer.parseInt` on each comma piece.
                    String UnwantedModuleGrps = ApplicationHelper.getParam(request, "UnwantedModuleGrps");
                    UnwantedModuleGrps = ApplicationHelper.normalizeList(UnwantedModuleGrps, ',');

                    if (!ApplicationHelper.showAdvancedOptions) {
                    }
                    // Each column adds a "`name`= 'value'," fragment to `param`. The statement has
                    // no WHERE clause, so the values apply to all rows of `companypref`.
                    String sql = "update `companypref`  set";
                    String param = "";
                    if (ApplicationHelper.hasValue(paymode)) {
                        param += " `lang`= '" + escapeSqlString(paymode) + "',";
                    }
                    param += " `MultiOfficeLocation`= '" + escapeSqlString(MultiOfficeLocation) + "',";
                    param += " `MultiCurrency`= '" + escapeSqlString(MultiCurrency) + "',";
                    param += " `TrackGeoLocation`= '" + escapeSqlString(TrackGeoLocation) + "',";
                    param += " `AllowAccessAPI`= '" + escapeSqlString(AllowAccessAPI) + "',";
                    param += " `AccrualAccounting`= '" + escapeSqlString(AccrualAccounting) + "',";
                    param += " `AccountingPeriodEnds`= '" + escapeSqlString(AccountingPeriodEnds) + "',";

                    param += " `PayrollMode`= '" + escapeSqlString(PayrollMode) + "',";
                    param += " `forcessl`= '" + escapeSqlString(forcessl) + "',";
                    param += " `BackupFrequency`= '" + escapeSqlString(BackupFrequency) + "',";
                    param += " `SessionTimeOut`= '" + escapeSqlString(SessionTimeOut) + "',";
                    param += " `TimeRestrictedAccess`= '" + escapeSqlString(TimeRestrictedAccess) + "',";
                    param += " `SMSScheduleEnabled`= '" + escapeSqlString(SMSScheduleEnabled) + "',";
                    // Int flags are still wrapped in quotes, e.g. `SendSMSStaffBirthday`= '1', in
                    // the same form as the text columns.
                    param += " `SendSMSStaffBirthday`= '" + SendSMSStaffBirthday + "',";
                    param += " `SMSStaffBirthday`= '" + escapeSqlString(SMSStaffBirthday) + "',";
                    param += " `SendMailStaffBirthday`= '" + SendMailStaffBirthday + "',";
                    param += " `MailStaffBirthdaySubject`= '" + escapeSqlString(MailStaffBirthdaySubject) + "',";
                    param += " `MailStaffBirthday`= '" + escapeSqlString(MailStaffBirthday) + "',";
                    param += " `SendSMSCustomerBirthday`= '" + SendSMSCustomerBirthday + "',";
                    param += " `SMSCustomerBirthday`= '" + escapeSqlString(SMSCustomerBirthday) + "',";
                    param += " `SendMailCustomerBirthday`= '" + SendMailCustomerBirthday + "',";
                    param += " `MailCustomerBirthdaySubject`= '" + escapeSqlString(MailCustomerBirthdaySubject) + "',";
                    param += " `MailCustomerBirthday`= '" + escapeSqlString(MailCustomerBirthday) + "',";
                    param += " `SendWelcomeSMSCustomer`= '" + SendWelcomeSMSCustomer + "',";
                    param += " `SMSCustomerWelcome`= '" + escapeSqlString(SMSCustomerWelcome) + "',";
                    param += " `SendWelcomeMailCustomer`= '" + SendWelcomeMailCustomer + "',";
                    param += " `MailCustomerWelcomeSubject`= '" + escapeSqlString(MailCustomerWelcomeSubject) + "',";
                    param += " `MailCustomerWelcome`= '" + escapeSqlString(MailCustomerWelcome) + "',";
                    param += " `StockCostValuationMethod`= '" + escapeSqlString(StockCostValuationMethod) + "',";
                    param += " `UsersAttachedToWareHouse`= '" + escapeSqlString(usersattachedoofficelocation) + "',";

                    param += " `SupplierAttachedToLocation`= '" + escapeSqlString(supplierAttachedToLocation) + "',";
                    param += " `CustomerAttachedToLocation`= '" + escapeSqlString(customerAttachedToLocation) + "',";
                    param += " `UseProductsAttributes`= '" + escapeSqlString(UseProductsAttributes) + "',";

                    param += " `UnwantedModuleGrps`= '" + escapeSqlString(UnwantedModuleGrps) + "',";

                    param += " `MailDailyReportEnabled`= '" + escapeSqlString(MailDailyReportEnabled) + "',";

                    // `param` always ends with the comma left by the `MailDailyReportEnabled`
                    // fragment. Trimming it gives "... `MailDailyReportEnabled`= '1'", which is
                    // valid SET syntax.
                    if (ApplicationHelper.hasValue(param)) {
                        param = ApplicationHelper.trimTrailingChar(param, ',');
                    }
                    if (ApplicationHelper.hasValue(param)) {
                        con.executeUpdate(sql + " " + param + ""); //update preferences based given admin value
                        // Runs only after the preference update returned without an exception. It
                        // sets the flag on every row of `session`, which matches the form's
                        // warning that all logged-in users, including the current one, are logged
                        // out.
                        con.executeUpdate("update `session` set `Widerelogin`=1 ");//redirect all users to login to apply settings
                    }
                    // Prefers the user's own configuration row over the row with ConfigID 1. For
                    // example, with rows 1 and 5 and a user on config 5, the descending order puts
                    // 5 first and the limit keeps it. A user on config 1 gets row 1.
                    sql = " select * from  `companypref` where `ConfigID`=" + userdata.getConfigId() + " OR `ConfigID`=1 order by `ConfigID` desc limit 1";
                    QueryResult rs = con.executeQuery(sql);
                    // The result of `next()` is not checked. `setCompanyPrefs` receives the cursor
                    // positioned on the selected row, and the result is closed right after so the
                    // connection does not keep it open.
                    rs.next();//update user's pref
                    userdata.setCompanyPrefs(rs);
                    rs.close();

                    ApplicationHelper.recordFormSubmission(request, con, userdata);
                    // The activity text is built from localized words plus the localized settings
                    // label, while the success message below uses the fixed English word
                    // "General".
                    ApplicationHelper.logActivity(request, userdata, con, ApplicationHelper.localize(userdata, "Edited") + " " + ApplicationHelper.localize(userdata, "General") + " " + ApplicationHelper.localize(userdata,userdata.getSettingsLabel()) + " " + ApplicationHelper.localize(userdata, "preferences"));

                    userdata.addMessage("General " + userdata.getSettingsLabel() + " preferences Saved ");
                } catch (SQLException e) {
                    ApplicationHelper.logError(con.getWriter(), e, userdata, getServletInfo()); //database error
                } catch (Exception e) {
                    userdata.addError(e.getMessage());
                }
                // Runs after success and after either caught exception, so the save response is
                // always finished before the shared render.
                ApplicationHelper.closeOutput(htmlbuff, userdata, null);
                break;
            default:
                // Reads the first `companypref` row with no ordering or ConfigID filter. This row
                // selection differs from the reload after a save, which prefers the user's
                // ConfigID.
                String sql = "SELECT * FROM `companypref`  limit 1";
                QueryResult rs = con.executeQuery(sql);
                rs.next();

                // Defines a page-scoped function that returns the result of a browser confirm
                // dialog. The next call names it as the form's validator, and its text warns that
                // saving logs out all logged-in users.
                ApplicationHelper.appendHtml(htmlbuff, "<script>   pU.ps." + scriptName + ".config_edit_confirm=function(){return confirm('Should changes be saved? This will logout all logged-in " + userdata.getUserLabel() + " including you');}</script>");
                // Passes rpMode 5 with the form, so submitting it reaches the save branch above.
                ApplicationHelper.writeResponseForm(htmlbuff, userdata, scriptName, new String[]{"rpMode", "5", "validator", "pU.ps." + scriptName + ".config_edit_confirm"});

                // Writes the four tab headers. Each href points to the pane id `scriptName` plus
                // tab1–tab4, and the panes written below must use exactly those ids.
                ApplicationHelper.appendHtml(htmlbuff, "<div id=\"" + scriptName + "tabul\" class=\"nav-tabs-custom\">"
                        + "<ul  class=\"nav nav-tabs\">"
                        + "<li class=\"active\"><a href=\"#" + scriptName + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + ApplicationHelper.localizeCaption(userdata, "General") + "</span></a></li> "
                        + "<li><a href=\"#" + scriptName + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.localizeCaption(userdata, "Allowed Modules") + "</span></a></li>"
                        + "<li><a href=\"#" + scriptName + "tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + userdata.getCustomerLabel() + " " + ApplicationHelper.localizeCaption(userdata, "Scheduled SMS/Mail") + "</span></a></li>"
                        + "<li><a href=\"#" + scriptName + "tab4\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + userdata.getStaffLabel() + " " + ApplicationHelper.localizeCaption(userdata, "Scheduled SMS/Mail") + "</span></a></li>"
                        + "</ul> "
                        + "<div class=\"tab-content\">"
                        + ""
                );

                ApplicationHelper.appendHtml(htmlbuff, "<div id=\"" + scriptName + "tab1\" class=\"tab-pane active\">");

                // With `showLanguageOption` false no `lang` field is posted, and the save branch
                // then leaves the stored language as it is.
                if (ApplicationHelper.showLanguageOption) {
                    ApplicationHelper.appendFormGroupOpen(htmlbuff, userdata, ApplicationHelper.localizeCaption(userdata, "Language for Logs"));
                    ApplicationHelper.appendHtml(htmlbuff, "<select name=\"lang\" class=\"form-control\" required > ");
                    // `languageCodes` and `languageNames` are read by the same index `n`, so
                    // `languageNames` needs at least as many entries as `languageCodes`. The
                    // stored `lang` is matched case-insensitively to mark the selected option.
                    for (int n = 0; n < ApplicationHelper.languageCodes.length; n++) {
                        ApplicationHelper.appendHtml(htmlbuff, "<option value=\"" + ApplicationHelper.languageCodes[n] + "\" " + (rs.getString("lang").equalsIgnoreCase(ApplicationHelper.languageCodes[n]) ? "selected" : "") + ">" + ApplicationHelper.languageNames[n] + "</option>");
                    }
                    ApplicationHelper.appendHtml(htmlbuff, "</select>");
                    ApplicationHelper.appendFormGroupClose(htmlbuff, userdata);
                }

                // Every checkbox of this kind passes "1" and "0" as its values and is pre-checked
                // only when the stored column equals 1. This matches the save branch's "0" default
                // for blank values.
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "MultiOfficeLocation", "1", "0", rs.getInt("MultiOfficeLocation") == 1, "Allow Multi-" + userdata.getOfficeLabel() + " System", null, new String[0]);
                String extraText = "";
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "MultiCurrency", "1", "0", rs.getInt("MultiCurrency") == 1, "Allow Multi-Currency System", null, new String[0]);
                // The inline script shows or hides the accrual callout. That element is written
                // only when the accounting status is 1, and otherwise the selector matches
                // nothing.
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "AccrualAccounting", "1", "0", rs.getInt("AccrualAccounting") == 1, "Use Accrual Accounting System", "if(this.checked) $('#" + scriptName + "initialjournaldiv').show(); else $('#" + scriptName + "initialjournaldiv').hide(); ", new String[0]);
                // The stored value must split into at least three parts. For example, "2004-12-31"
                // gives ["2004","12","31"]. With fewer parts, reading index 1 or 2 below throws
                // `ArrayIndexOutOfBoundsException`.
                String AccountingPeriodEnds[] = rs.getString("AccountingPeriodEnds").split("-");
                // Option values 2004–2001 are labelled Yearly, Bi-Annually, Quarterly and Monthly.
                // No option here has the value 2000, so the hiding of the month and day controls
                // on load applies only to a stored first part of 2000. Months compare as two-digit
                // strings, so a stored "9" would select no month, while "09" selects Sep. The day
                // input is limited to 1–31.
                ApplicationHelper.appendHtmlField(htmlbuff, userdata, ApplicationHelper.localizeCaption(userdata, "Accounting Period Ends"),
                        "<select name=\"AccountingPeriodEnds1\" onchange=\"ACPChange(this.value)\"><option value=\"2004\" " + (AccountingPeriodEnds[0].equals("2004") ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Yearly") + "</option>"
                        + "<option value=\"2003\" " + (AccountingPeriodEnds[0].equals("2003") ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Bi-Annually") + "</option>"
                        + "<option value=\"2002\" " + (AccountingPeriodEnds[0].equals("2002") ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Quarterly") + "</option>"
                        + "<option value=\"2001\" " + (AccountingPeriodEnds[0].equals("2001") ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Monthly") + "</option>"
                        + "</select><select name=\"AccountingPeriodEnds2\" id=\"AccountingPeriodEnds2\" style=\"" + (AccountingPeriodEnds[0].equals("2000") ? "display:none" : "") + "\">"
                        + "<option value=\"12\" " + (AccountingPeriodEnds[1].equals("12") ? "selected" : "") + " >" + ApplicationHelper.localizeCaption(userdata, "Dec") + "</option>"
                        + "<option value=\"11\" " + (AccountingPeriodEnds[1].equals("11") ? "selected" : "") + " >" + ApplicationHelper.localizeCaption(userdata, "Nov") + "</option>"
                        + "<option value=\"10\" " + (AccountingPeriodEnds[1].equals("10") ? "selected" : "") + " >" + ApplicationHelper.localizeCaption(userdata, "Oct") + "</option>"
                        + "<option value=\"09\" " + (AccountingPeriodEnds[1].equals("09") ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Sep") + "</option>"
                        + "<option value=\"08\" " + (AccountingPeriodEnds[1].equals("08") ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Aug") + "</option>"
                        + "<option value=\"07\" " + (AccountingPeriodEnds[1].equals("07") ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Jul") + "</option>"
                        + "<option value=\"06\" " + (AccountingPeriodEnds[1].equals("06") ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Jun") + "</option>"
                        + "<option value=\"05\" " + (AccountingPeriodEnds[1].equals("05") ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "May") + "</option>"
                        + "<option value=\"04\" " + (AccountingPeriodEnds[1].equals("04") ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Apr") + "</option>"
                        + "<option value=\"03\" " + (AccountingPeriodEnds[1].equals("03") ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Mar") + "</option>"
                        + "<option value=\"02\" " + (AccountingPeriodEnds[1].equals("02") ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Feb") + "</option>"
                        + "<option value=\"01\" " + (AccountingPeriodEnds[1].equals("01") ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Jan") + "</option>"
                        + "</select><input  name=\"AccountingPeriodEnds3\" id=\"AccountingPeriodEnds3\" type=\"number\"    value=\"" + AccountingPeriodEnds[2] + "\" max=\"31\" min=\"1\" step=\"1\"  style=\"" + (AccountingPeriodEnds[0].equals("2000") ? "display:none" : "") + "\" /> \n"
                        + "<script>  function ACPChange(val){if(val=='2000'){$('#AccountingPeriodEnds2').hide();$('#AccountingPeriodEnds3').hide();}else{$('#AccountingPeriodEnds2').show();$('#AccountingPeriodEnds3').show();}}</script>"
                );

                // The callout starts hidden and is toggled by the `AccrualAccounting` checkbox
                // script above. Its link asks for confirmation before opening the General-Ledger
                // reset page in a new tab.
                if (userdata.getAccountingStatus() == 1) {
                    ApplicationHelper.appendHtml(htmlbuff, "<div class=\"callout callout-info\" id=\"" + scriptName + "initialjournaldiv\" style=\"display:none;\">"
                            + "<p>" + ApplicationHelper.localizeCaption(userdata, "If you have enabled Accrual-Accounting System for the first time, you may want to ") + "<br/><a class='noaclickevent' target='_blank' onclick=\"return confirm('Are you sure you want reset all existing General-Ledger Accounts?')\" href=\"Account_Journal_Initial.jsp\">" + ApplicationHelper.localizeCaption(userdata, "Reset all General-Ledger Accounts and post your current payables, receivables, stock balances, Fund at Bank, Cash at Hand etc") + "</a> <br/> to reflect in your General-Ledger accounts.</p>"
                            + "</div>");
                }
                // These two options appear only with `showAdvancedOptions`. When they are not
                // posted, the save branch writes "0" for them.
                if (ApplicationHelper.showAdvancedOptions) {
                    ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "AllowAccessAPI", "1", "0", rs.getInt("AllowAccessAPI") == 1, "Allow use/access via API", null, new String[0]);
                    ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "TrackGeoLocation", "1", "0", rs.getInt("TrackGeoLocation") == 1, "Track " + userdata.getUserLabel() + "'s geo-location using GPS or IP-Address", null, new String[0]);
                }
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "PayrollMode", "1", "0", rs.getInt("PayrollMode") == 1, "Payroll Items are attached to " + userdata.getStaffLabel() + " directly", null, new String[0]);

                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "SupplierAttachedToLocation", "1", "0", rs.getInt("SupplierAttachedToLocation") == 1, "" + userdata.getSupplierLabel() + "(s) are  attached to specific " + userdata.getOfficeLabel() + "", null, new String[0]);
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "CustomerAttachedToLocation", "1", "0", rs.getInt("CustomerAttachedToLocation") == 1, "" + userdata.getCustomerLabel() + "(s) are  attached to specific " + userdata.getOfficeLabel() + "", null, new String[0]);
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "UsersAttachedToWareHouse", "1", "0", rs.getInt("UsersAttachedToWareHouse") == 1, "" + userdata.getUserLabel() + "(s) can be attached to specific " + userdata.getWarehouseLabel() + "(s) for Sales", null, new String[0]);

                // Offers values 0, 1 and 2, and the stored int selects the matching option. On
                // save, a blank value becomes "0", which is the first option here.
                ApplicationHelper.appendHtmlField(htmlbuff, userdata, ApplicationHelper.localizeCaption(userdata, "Inventory Stock Valuation method"),
                        "<select name=\"StockCostValuationMethod\" >"
                        + "<option value=\"0\" " + (rs.getInt("StockCostValuationMethod") == 0 ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Use cost price of Last(newest) Stock taken - LIFO") + "</option>"
                        + "<option value=\"1\" " + (rs.getInt("StockCostValuationMethod") == 1 ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Use average cost of existing and new stock taken - WAC") + "</option>"
                        + "<option value=\"2\" " + (rs.getInt("StockCostValuationMethod") == 2 ? "selected" : "") + ">" + ApplicationHelper.localizeCaption(userdata, "Use cost price of First(existing) Stock taken - FIFO") + "</option>"
                        + "</select>"
                );
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "UseProductsAttributes", "1", "0", rs.getInt("UseProductsAttributes") == 1, "Use the additional item attributes", null, new String[0]);

                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "MailDailyReportEnabled", "1", "0", rs.getInt("MailDailyReportEnabled") == 1, "Allow " + userdata.getUserLabel() + " Recieve Daily Reports via Email", null, new String[0]);
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "SMSScheduleEnabled", "1", "0", rs.getInt("SMSScheduleEnabled") == 1, "Allow Scheduling of SMS/Email", null, new String[0]);
                // The number input bounds (5–45, step 5) are applied by the browser only. The save
                // branch stores the posted text and uses 30 when it is blank.
                ApplicationHelper.appendHtmlField(htmlbuff, userdata, ApplicationHelper.localizeCaption(userdata, "Logged-in " + userdata.getUserLabel() + "'s session timeout in minutes(max 45)"),
                        "<input class=\"form-control\" type=\"number\" value=\"" + rs.getString("SessionTimeOut") + "\"  name=\"SessionTimeOut\"  max=\"45\" min=\"5\" step=\"5\"/>");
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "TimeRestrictedAccess", "1", "0", rs.getInt("TimeRestrictedAccess") == 1, "System-Users Time/IP/Device Restricted Access", null, new String[0]);

                // Only when `showAdvancedOptions` is false are `forcessl` and `BackupFrequency`
                // rendered. With it true they are not posted, and a save resets them to "0" and
                // "120".
                if (ApplicationHelper.showAdvancedOptions) {
                } else {
                    ApplicationHelper.appendHtml(htmlbuff, "<hr class=\"clear\" width=\"100%\"/>");
                    ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "forcessl", "1", "0", rs.getInt("forcessl") == 1, "Access over network should be via secured connection", null, new String[0]);
                    ApplicationHelper.appendHtmlField(htmlbuff, userdata, ApplicationHelper.localizeCaption(userdata, "Offline Backup Frequency(in Minutes)"),
                            "<input class=\"form-control\" name=\"BackupFrequency\" type=\"number\"    value=\"" + rs.getInt("BackupFrequency") + "\" max=\"720\" min=\"30\" step=\"30\"  /> \n");
                }
                ApplicationHelper.appendHtml(htmlbuff, "\n</div>");

                ApplicationHelper.appendHtml(htmlbuff, "       <div id=\"" + scriptName + "tab2\" class=\"tab-pane\">");
                ApplicationHelper.appendHtml(htmlbuff, "<table  class=\"table table-condensed table-striped \" >");
                // The array stays null when the column has no value. Each comma piece must be a
                // plain integer, e.g. "4,7" parses to {4,7}. An empty piece such as the first part
                // of ",4" makes `Integer.parseInt` throw `NumberFormatException`.
                int[] UnwantedModuleGrpsIntArray = null;
                if (ApplicationHelper.hasValue(rs.getString("UnwantedModuleGrps"))) {
                    String[] UnwantedModuleGrpsStringArray = rs.getString("UnwantedModuleGrps").split(",");
                    UnwantedModuleGrpsIntArray = Arrays.stream(UnwantedModuleGrpsStringArray).mapToInt(Integer::parseInt).toArray();
                }
                // The module-group table is qualified with the user's database name, so the query
                // runs against that schema and not the connection's default one.
                sql = "SELECT `modulegroup`.`ID`,`modulegroup`.`Description` from `" + userdata.databaseName + "`.`modulegroup` ";
                QueryResult rsm = con.executeQuery(sql);
                while (rsm.next()) {
                    // The module group with ID 3 is never listed, so its membership in the
                    // unwanted list cannot be changed from this form.
                    if (rsm.getInt("ID") == 3) {
                        continue;
                    }
                    // A box is checked when its ID is not in the unwanted list, so checked means
                    // allowed. Each value is "ID,". Checking replaces ",ID," with "," in the
                    // hidden list, and unchecking appends "ID,". For example, ",7," plus
                    // unchecking 4 gives ",7,4,", and then checking 7 gives ",4,". The description
                    // is HTML-escaped.
                    ApplicationHelper.appendHtml(htmlbuff, "<tr ><td><input  onchange=\"if(this.checked) $$('UnwantedModuleGrps').value=$$$('UnwantedModuleGrps').replace(','+this.value,','); else $$('UnwantedModuleGrps').value+=this.value; \" cbig=\"1\" type=\"checkbox\"  " + (ApplicationHelper.containsId(rsm.getInt("ID"), UnwantedModuleGrpsIntArray) ? "" : "checked") + " value=\"" + rsm.getString("ID") + ",\" /></td> <td>" + userdata.escapeHtml(rsm.getString("Description")) + "</td> </tr>");
                }
                rsm.close();
                // Wraps the stored list in commas, e.g. "4,7" becomes ",4,7,". This way each ID,
                // including the first and last, appears as ",ID," for the checkbox scripts to find
                // and replace.
                ApplicationHelper.appendHtml(htmlbuff, "</table><input type=\"hidden\" value=\"," + rs.getString("UnwantedModuleGrps") + ",\" name=\"UnwantedModuleGrps\" id=\"UnwantedModuleGrps\" />");
                ApplicationHelper.appendHtml(htmlbuff, "\n</div>");

                // The customer tab lists the bracketed placeholders that the admin may use in
                // these messages and subjects.
                ApplicationHelper.appendHtml(htmlbuff, "       <div id=\"" + scriptName + "tab3\" class=\"tab-pane\">");
                ApplicationHelper.appendHtml(htmlbuff,
                        "\n<div class='callout callout-info'>"
                        + ApplicationHelper.localizeCaption(userdata, "You can use the following insert-parameters to construct the message/subject") + ": <br/>"
                        + "[Title], [FirstName], [MiddleName], [LastName], [FullName], [CompanyName], [Email], [MobileNumber]"
                        + "</div>"
                );
                // The customer tab has three pairs: birthday SMS, birthday mail and welcome
                // SMS/mail. Each pair has a send flag plus its text, and the names match the
                // parameters the save branch reads.
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "SendSMSCustomerBirthday", "1", "0", rs.getIntValue("SendSMSCustomerBirthday") == 1, "Send Birthday Message to " + userdata.getCustomerLabel() + " via SMS", null, new String[0]);
                ApplicationHelper.appendTextareaInput(htmlbuff, userdata, "SMSCustomerBirthday", rs.getString("SMSCustomerBirthday"), userdata.getCustomerLabel() + " Birthday SMS Message", null, false, new String[]{"rows", "3"});
                ApplicationHelper.appendHtml(htmlbuff, "<hr/>");
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "SendMailCustomerBirthday", "1", "0", rs.getIntValue("SendMailCustomerBirthday") == 1, "Send Birthday Message to " + userdata.getCustomerLabel() + " via E-Mail", null, new String[0]);
                // Subjects are limited to 250 characters by the text input helper, and the save
                // branch does not check this length again.
                ApplicationHelper.appendTextInputMaxLength(htmlbuff, userdata, "MailCustomerBirthdaySubject", rs.getString("MailCustomerBirthdaySubject"), userdata.getCustomerLabel() + " Birthday E-Mail Subject/Title", 250);
                // The "htmleditable" mail bodies pair with `getHtmlParam` when saving. SMS
                // textareas get three rows and no such class.
                ApplicationHelper.appendTextareaInput(htmlbuff, userdata, "MailCustomerBirthday", rs.getString("MailCustomerBirthday"), userdata.getCustomerLabel() + " Birthday E-Mail Message", "htmleditable", false, new String[]{});
                ApplicationHelper.appendHtml(htmlbuff, "<hr/>");
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "SendWelcomeSMSCustomer", "1", "0", rs.getIntValue("SendWelcomeSMSCustomer") == 1, "Send Welcome SMS Message to newly registered " + userdata.getCustomerLabel() + "", null, new String[0]);
                ApplicationHelper.appendTextareaInput(htmlbuff, userdata, "SMSCustomerWelcome", rs.getString("SMSCustomerWelcome"), userdata.getCustomerLabel() + " Welcome SMS Message", null, false, new String[]{"rows", "3"});
                ApplicationHelper.appendHtml(htmlbuff, "<hr/>");
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "SendWelcomeMailCustomer", "1", "0", rs.getIntValue("SendWelcomeMailCustomer") == 1, "Send Welcome E-Mail Message to newly registered " + userdata.getCustomerLabel() + "", null, new String[0]);
                ApplicationHelper.appendTextInputMaxLength(htmlbuff, userdata, "MailCustomerWelcomeSubject", rs.getString("MailCustomerWelcomeSubject"), "Welcome E-Mail Subject/Title", 250);
                ApplicationHelper.appendTextareaInput(htmlbuff, userdata, "MailCustomerWelcome", rs.getString("MailCustomerWelcome"), userdata.getCustomerLabel() + " Welcome E-Mail Message", "htmleditable", false, new String[]{});

                ApplicationHelper.appendHtml(htmlbuff, "</div>");
                // The staff tab repeats the customer layout for the Staff* fields. Its placeholder
                // list offers [Designation] where the customer tab offers [CompanyName].
                ApplicationHelper.appendHtml(htmlbuff, "       <div id=\"" + scriptName + "tab4\" class=\"tab-pane\">");
                ApplicationHelper.appendHtml(htmlbuff,
                        "\n<div class='callout callout-info'>"
                        + ApplicationHelper.localizeCaption(userdata, "You can use the following insert-parameters to construct the message/subject") + ": <br/>"
                        + "[Title], [FirstName], [MiddleName], [LastName], [FullName], [Designation], [Email], [MobileNumber]"
                        + "</div>"
                );
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "SendSMSStaffBirthday", "1", "0", rs.getIntValue("SendSMSStaffBirthday") == 1, "Send Birthday Message to " + userdata.getStaffLabel() + " via SMS", null, new String[0]);
                ApplicationHelper.appendTextareaInput(htmlbuff, userdata, "SMSStaffBirthday", rs.getString("SMSStaffBirthday"), userdata.getStaffLabel() + " Birthday SMS Message", null, false, new String[]{"rows", "3"});
                ApplicationHelper.appendHtml(htmlbuff, "<hr/>");
                ApplicationHelper.appendCheckboxWithScript(htmlbuff, userdata, "SendMailStaffBirthday", "1", "0", rs.getIntValue("SendMailStaffBirthday") == 1, "Send Birthday Message to " + userdata.getStaffLabel() + " via E-Mail", null, new String[0]);
                ApplicationHelper.appendTextInputMaxLength(htmlbuff, userdata, "MailStaffBirthdaySubject", rs.getString("MailStaffBirthdaySubject"), userdata.getStaffLabel() + " Birthday E-Mail Subject/Title", 250);
                ApplicationHelper.appendTextareaInput(htmlbuff, userdata, "MailStaffBirthday", rs.getString("MailStaffBirthday"), userdata.getStaffLabel() + " Birthday E-Mail Message", "htmleditable", false, new String[]{});

                ApplicationHelper.appendHtml(htmlbuff, "</div>");
                // The first closing div ends the tab-content container and the second ends the
                // `scriptName` + "tabul" wrapper opened with the tab headers.
                ApplicationHelper.appendHtml(htmlbuff, "</div></div>");
                ApplicationHelper.writeCancelSubmitButtons(htmlbuff, userdata, scriptName);
                // Closed only after the last tab has been written, because every tab above reads
                // from this same result.
                rs.close();
                break;
        }
        // Reached from every mode, so the title, buffer and rpMode always go through the shared
        // page renderer, whether the buffer holds form markup, save output or nothing.
        ApplicationHelper.renderPage(request, response, con, userdata, ApplicationHelper.localizeCaption(userdata, "Edit General") + " " + userdata.getSettingsLabel() + " " + ApplicationHelper.localizeCaption(userdata, "Preferences"), htmlbuff, rpmode, false);

    }

    // Doubles each backslash and then each single quote, e.g. O'Brien becomes O''Brien and a\b
    // becomes a\\b. The result is placed between single quotes in the UPDATE. A null input returns
    // null, which Java string concatenation writes as the text "null".
    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Returns the same name as the `@WebServlet` annotation. The save branch passes it to
    // `logError` to identify the source of a database error.
    @Override
    public String getServletInfo() {
        return "Admin_Sett_Pref";
    }

}
