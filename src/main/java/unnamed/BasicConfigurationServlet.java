/*
 * Handles the company's basic configuration screen: a request carrying the hidden "submited" field
 * saves settings, and any other request renders the settings form. The save path optionally stores
 * an uploaded logo in companyinfo, reads every form field, and rewrites the companypref columns in
 * one UPDATE. It then reloads the preference row into the UserSession and sends the browser to
 * home.jsp. The render path reads one companypref row and pre-selects each control from it. It
 * splits the controls across four panels that a small script steps through like a wizard,
 * submitting everything from the last panel.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Under servlet multipart rules, an upload larger than fileSizeThreshold is written to disk
 * instead of being held in memory. Files above maxFileSize and requests above maxRequestSize are
 * rejected by the container before this code runs.
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB 
maxFileSize = 1024 * 1024 * 10, // 10MB 
maxRequestSize = 1024 * 1024 * 50) // 50MB 
@WebServlet(name = "BasicConfiguration", urlPatterns = {"/BasicConfiguration"})
public class BasicConfigurationServlet extends ApplicationServlet {

    // @SneakyThrows lets checked exceptions from the database and upload calls escape without
    // being declared, so a failure part-way through either branch propagates out of renderPage
    // instead of writing a page.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
        // Both access checks run before any request value is read or any SQL is issued, so neither
        // branch can act before they have been applied. The privilege check passes module code
        // "179" and the flag true as given.
        functions.checkAccess(request, response, session, conn);
        functions.checkModulePrivilege(request, session, conn, "179", true);
        // The script name prefixes the id of the tax section, and the same value is used in the
        // toggleDiv call that shows and hides it, so the two always match.
        String requesturl = functions.getScriptName(request);
        StringBuilder page = new StringBuilder();
        // The form rendered below always posts the hidden field submited=submited. A form
        // submission therefore takes the save branch, while a plain visit (no such parameter)
        // takes the render branch.
        if (functions.isNotEmpty(functions.getRequestValue(request, "submited"))) {

            // The result is treated as the stored image path. An empty result leaves the existing
            // LogoPath and session logo untouched, so the user can save settings without uploading
            // a new logo.
            String croppedpath = functions.saveUploadedFile(request, session, false);

            if (functions.isNotEmpty(croppedpath)) {
                // The UPDATE has no WHERE and is capped at one row. Updating the session as well
                // means the current user sees the new logo without logging in again.
                conn.executeUpdate("update `companyinfo`  set `LogoPath`='" + escapeSql(croppedpath) + "'" + " limit 1");
                session.setLogoPath(croppedpath);
            }

            // The checkboxes are rendered with the values "1" and "0". These string flags are
            // passed through escapeSql because they are placed inside quoted literals in the SET
            // list built below.
            String mptolcchk = escapeSql(functions.getRequestString(request, "MultiOfficeLocation"));

            String mcurrchk = escapeSql(functions.getRequestString(request, "MultiCurrency"));

            String accchk = escapeSql(functions.getRequestString(request, "AccrualAccounting"));
            String rchk = escapeSql(functions.getRequestString(request, "RenderServices"));
            String usechk = escapeSql(functions.getRequestString(request, "UseRawMaterials"));
            String buychk = escapeSql(functions.getRequestString(request, "BuySellProducts"));
            String producechk = escapeSql(functions.getRequestString(request, "ProduceProducts"));

            String alsoareuse = escapeSql(functions.getRequestString(request, "UseProductAsMaterial"));

            // The three time-zone selects are stored as one string. For example, "+", "05" and
            // "30" become "+05:30" when the SET clause is built.
            String CompanyTZoneH1 = escapeSql(functions.getRequestString(request, "TZone1"));
            String CompanyTZoneX = escapeSql(functions.getRequestString(request, "TZone2"));
            String CompanyTZone = escapeSql(functions.getRequestString(request, "TZone3"));

            // These are the customer and scanner options from panel Q3. They are read as ints and
            // written straight into the SET list without escaping, since an int cannot carry a
            // quote.
            int usedefaultregcustomer = functions.getRequestInt(request, "UseDefaultRegisteredCustomer");
            int usewalcustomer = functions.getRequestInt(request, "UseWalkinCustomer");
            int makemobileco = functions.getRequestInt(request, "CustomerMobileNumberCompulsory");
            int uniquemobileco = functions.getRequestInt(request, "UniqueMobileNumbers");
            int uniqueemailco = functions.getRequestInt(request, "UniqueCustomerEmails");
            int mmakeemailco = functions.getRequestInt(request, "CustomerEmailCompulsory");
            int mcoyname = functions.getRequestInt(request, "CustomerCoyNameUse");
            int mcoynamecompul = functions.getRequestInt(request, "CustomerCoyNameCompulsory");
            int uniquecoyname = functions.getRequestInt(request, "UniqueCustomerCoyName");

            //---Withholding Tax
            int blwhtaxchk = functions.getRequestInt(request, "WHTaxEnabled");
            //--vat
            int blvatchk = functions.getRequestInt(request, "TaxEnabled");
            // The rate is read as a float so fractional percentages such as 7.5 are kept. It is
            // written back through float-to-string conversion, so 7.5 is stored as '7.5'.
            float vatrate = functions.getRequestFloat(request, "VatRate");

            // With tax switched off the submitted rate is discarded. For example, TaxEnabled=0
            // with VatRate=7.5 still stores 0.0.
            if (blvatchk == 0) {
                vatrate = 0;
            }
            int vatinc = functions.getRequestInt(request, "VatInclusive");
            // With tax disabled, VatInclusive is forced to 1 whatever the select sent. Under the
            // option titles below, 1 means VAT is computed but not added to the total.
            if (blvatchk == 0) {
                vatinc = 1;
            }

            // The parameter and column keep the spelling DateFormart. Renaming one side only would
            // stop the saved format from reaching the form.
            String datef = escapeSql(functions.getRequestString(request, "DateFormart"));
            int barcodeScanner = functions.getRequestInt(request, "BarcodeScanner");
            int useprodattr = functions.getRequestInt(request, "UseProductsAttributes");

            // The SET list is accumulated in t, and every clause ends with a comma. The trailing
            // comma is stripped once before the query is sent.
            String update = "update `companypref`  set";
            String t = "";

            t = t + " `MultiOfficeLocation`= '" + mptolcchk + "',";
            t = t + " `MultiCurrency`= '" + mcurrchk + "',";
            t = t + " `AccrualAccounting`= '" + accchk + "',";
            t = t + " `RenderServices`= '" + rchk + "',";
            t = t + " `UseRawMaterials`= '" + usechk + "',";
            t = t + " `BuySellProducts`= '" + buychk + "',";
            t = t + " `ProduceProducts`= '" + producechk + "',";
            t = t + " `UseProductAsMaterial`= '" + alsoareuse + "',";

            // Sign, hours, ":" and minutes are joined into one value, e.g. '+05:30'. The render
            // branch depends on this exact layout when it slices the stored string back apart.
            t = t + " `TZone`= '" + CompanyTZoneH1 + CompanyTZoneX + ":" + CompanyTZone + "',";
            t = t + " `TaxEnabled`= '" + blvatchk + "',";
            t = t + " `VatRate`= '" + vatrate + "',";
            t = t + " `VatInclusive`= '" + vatinc + "',";

            t = t + " `WHTaxEnabled`= '" + blwhtaxchk + "',";
            // The date format is only written when a value arrived, so an empty field keeps the
            // stored format instead of blanking it.
            if (functions.isNotEmpty(datef)) {
                t = t + " `DateFormart`= '" + datef + "',";
            }

            t = t + " `UseDefaultRegisteredCustomer`= '" + usedefaultregcustomer + "',";
            t = t + " `UseWalkinCustomer`= '" + usewalcustomer + "',";
            t = t + " `CustomerMobileNumberCompulsory`= '" + makemobileco + "',";
            t = t + " `UniqueMobileNumbers`= '" + uniquemobileco + "',";
            t = t + " `UniqueCustomerEmails`= '" + uniqueemailco + "',";
            t = t + " `CustomerEmailCompulsory`= '" + mmakeemailco + "',";
            t = t + " `CustomerCoyNameUse`= '" + mcoyname + "',";
            t = t + " `CustomerCoyNameCompulsory`= '" + mcoynamecompul + "',";
            t = t + " `UniqueCustomerCoyName`= '" + uniquecoyname + "',";
            t = t + " `BarcodeScanner`= '" + barcodeScanner + "',";
            t = t + " `UseProductsAttributes`= '" + useprodattr + "',";

            // t always holds the fixed clauses by this point, so this is never empty here.
            // removeTrailing drops the final comma that would otherwise make the SET list invalid.
            if (functions.isNotEmpty(t)) {
                t = functions.removeTrailing(t, ',');
            }

            // With no WHERE clause, the statement sets these columns on every row of companypref.
            conn.executeUpdate(update + " " + t);
            // Descending ConfigID with limit 1 picks the higher of the session's ConfigID and 1
            // among the rows that exist. For example, a session ConfigID of 3 loads row 3 if it
            // exists and otherwise row 1.
            QueryResult rs = conn.executeQuery(" select * from  `companypref` where `ConfigID`=" + session.getConfigId() + " OR `ConfigID`=" + 1 + " order by `ConfigID` desc limit 1");
            // The result of next() is not checked; loadCompanyPref reads from whatever row the
            // cursor is now on.
            rs.next();

            // Refreshing the session from the freshly read row applies the new preferences to this
            // session's later pages without logging in again.
            session.loadCompanyPref(rs);
            rs.close();
            // The save branch writes only this script. Assigning top.window.location makes the
            // whole window, not just an enclosing frame, move to home.jsp after saving.
            functions.appendHtml(page, "<script type=\"text/javascript\">" + "top.window.location=\"home.jsp\";" + "</script>");
        } else {

            // Without ORDER BY, the row returned when companypref holds several rows is whichever
            // the database yields first. The save branch sets the same values on all rows, so they
            // normally agree.
            QueryResult rs = conn.executeQuery("SELECT * FROM `companypref`  limit 1");
            rs.next();

            // The document head is written in this order: start, title, meta, CSS, jQuery, head
            // end. jQuery must be in the page before the wizard script at the bottom, which calls
            // $().
            functions.writeHtmlStart(page, session);
            functions.writeTitle(page, session, "Basic Configuration/Settings");
            functions.writeMeta(page, session);
            functions.writeCss(page, session);
            functions.writeJquery(page, session);
            functions.writeHeadEnd(page, session);
            functions.appendHtml(page, "<body class=\"hold-transition login-page\">"
                    + "<div class=\"login-box\" style='width: 90%;margin: 2% auto;'>");
            functions.appendHtml(page, "<div class=\"login-box-body\">"
                    + "    <p class=\"login-box-msg\">Basic Configuration/Settings</p>");

            // The multipart enctype is needed for the logo file field in panel Q4, and it is what
            // makes the servlet's MultipartConfig apply. The form posts back to this same servlet.
            functions.appendHtml(page, "    <form  class=\" form-horizontal \" method=\"post\" enctype=\"multipart/form-data\" action=\"BasicConfiguration\" id=\"BasicConfigurationForm\"  >"
                    + "<input type='hidden' name='submited' value='submited' />"
                    + "<div class=\"pagediv\" id=\"Q1\">");

            // The stored zone is expected in the layout the save branch writes, sign followed by
            // HH:MM. For "+05:30", substring(1,3) gives "05" and substring(4) gives "30", which
            // parse to 5 and 30.
            String glibh = rs.getString("TZone");
            int tzoneh1 = functions.parseIntSafe(glibh.substring(1, 3));
            int tzoneh2 = functions.parseIntSafe(glibh.substring(4));
            functions.writeLabel(page, session, functions.translate(session, "Time Zone Offset"));
            // Each option is marked selected by comparing it with the parsed stored value. A
            // stored hour above 18, or minutes outside 00/15/30/45, leaves that select on its
            // first option.
            functions.appendHtml(page, "<span>" + functions.translate(session, "UTC ") + "</span>"
                    + "<select name=\"TZone1\" > "
                    + "<option value=\"+\" " + (glibh.charAt(0) == '+' ? " selected " : "") + ">+</option>"
                    + "<option value=\"-\" " + (glibh.charAt(0) == '-' ? " selected " : "") + ">-</option>"
                    + "</select> "
                    + "<select name=\"TZone2\" > "
                    + "<option value=\"00\" " + (tzoneh1 == 0 ? " selected " : "") + ">00</option>"
                    + "<option value=\"01\" " + (tzoneh1 == 1 ? " selected " : "") + ">01</option>"
                    + "<option value=\"02\" " + (tzoneh1 == 2 ? " selected " : "") + ">02</option>"
                    + "<option value=\"03\" " + (tzoneh1 == 3 ? " selected " : "") + ">03</option>"
                    + "<option value=\"04\" " + (tzoneh1 == 4 ? " selected " : "") + ">04</option>"
                    + "<option value=\"05\" " + (tzoneh1 == 5 ? " selected " : "") + ">05</option>"
                    + "<option value=\"06\" " + (tzoneh1 == 6 ? " selected " : "") + ">06</option>"
                    + "<option value=\"07\" " + (tzoneh1 == 7 ? " selected " : "") + ">07</option>"
                    + "<option value=\"08\" " + (tzoneh1 == 8 ? " selected " : "") + ">08</option>"
                    + "<option value=\"09\" " + (tzoneh1 == 9 ? " selected " : "") + ">09</option>"
                    + "<option value=\"10\" " + (tzoneh1 == 10 ? " selected " : "") + ">10</option>"
                    + "<option value=\"11\" " + (tzoneh1 == 11 ? " selected " : "") + ">11</option>"
                    + "<option value=\"12\" " + (tzoneh1 == 12 ? " selected " : "") + ">12</option>"
                    + "<option value=\"13\" " + (tzoneh1 == 13 ? " selected " : "") + ">13</option>"
                    + "<option value=\"14\" " + (tzoneh1 == 14 ? " selected " : "") + ">14</option>"
                    + "<option value=\"15\" " + (tzoneh1 == 15 ? " selected " : "") + ">15</option>"
                    + "<option value=\"16\" " + (tzoneh1 == 16 ? " selected " : "") + ">16</option>"
                    + "<option value=\"17\" " + (tzoneh1 == 17 ? " selected " : "") + ">17</option>"
                    + "<option value=\"18\" " + (tzoneh1 == 18 ? " selected " : "") + ">18</option>"
                    + "</select> "
                    + "<span>:</span>"
                    + "<select name=\"TZone3\" > "
                    + "<option value=\"00\" " + (tzoneh2 == 0 ? " selected " : "") + ">00</option>"
                    + "<option value=\"15\" " + (tzoneh2 == 15 ? " selected " : "") + ">15</option>"
                    + "<option value=\"30\" " + (tzoneh2 == 30 ? " selected " : "") + ">30</option>"
                    + "<option value=\"45\" " + (tzoneh2 == 45 ? " selected " : "") + ">45</option>"
                    + "</select> ");
            // This closes the form group opened by writeLabel above.
            functions.writeFormGroupClose(page, session);

            // The option values are the pattern strings that get stored, while localizeValue only
            // changes the visible text. The case-insensitive match selects the stored pattern even
            // if its letter case differs.
            String datep = rs.getString("DateFormart");
            functions.appendCategoryPickerWithValue(page, session, functions.translate(session, "Preferred Date Format"), "<select class=\"form-control\" name=\"DateFormart\" > "
                    + "<option value=\"MMM dd, yyyy\" " + (datep.equalsIgnoreCase("MMM dd, yyyy") ? " selected " : "") + ">" + functions.localizeValue("MMM dd, yyyy") + "</option>"
                    + "<option value=\"yyyy-MM-dd\" " + (datep.equalsIgnoreCase("yyyy-MM-dd") ? " selected " : "") + ">" + functions.localizeValue("yyyy-MM-dd") + "</option>"
                    + "<option value=\"yyyy/MM/dd\" " + (datep.equalsIgnoreCase("yyyy/MM/dd") ? " selected " : "") + ">" + functions.localizeValue("yyyy/MM/dd") + "</option>"
                    + "<option value=\"yyyy-MMM-dd\" " + (datep.equalsIgnoreCase("yyyy-MMM-dd") ? " selected " : "") + ">" + functions.localizeValue("yyyy-MMM-dd") + "</option>"
                    + "<option value=\"dd-MM-yyyy\" " + (datep.equalsIgnoreCase("dd-MM-yyyy") ? " selected " : "") + ">" + functions.localizeValue("dd-MM-yyyy") + "</option>"
                    + "<option value=\"dd/MM/yyyy\" " + (datep.equalsIgnoreCase("dd/MM/yyyy") ? " selected " : "") + ">" + functions.localizeValue("dd/MM/yyyy") + "</option>"
                    + "<option value=\"dd-MMM-yyyy\" " + (datep.equalsIgnoreCase("dd-MMM-yyyy") ? " selected " : "") + ">" + functions.localizeValue("dd-MMM-yyyy") + "</option>"
                    + "<option value=\"MM-dd-yyyy\" " + (datep.equalsIgnoreCase("MM-dd-yyyy") ? " selected " : "") + ">" + functions.localizeValue("MM-dd-yyyy") + "</option>"
                    + "<option value=\"MM/dd/yyyy\" " + (datep.equalsIgnoreCase("MM/dd/yyyy") ? " selected " : "") + ">" + functions.localizeValue("MM/dd/yyyy") + "</option>"
                    + "<option value=\"MMM-dd-yyyy\" " + (datep.equalsIgnoreCase("MMM-dd-yyyy") ? " selected " : "") + ">" + functions.localizeValue("MMM-dd-yyyy") + "</option>"
                    + "<option value=\"dd MMM, yyyy\" " + (datep.equalsIgnoreCase("dd MMM, yyyy") ? " selected " : "") + ">" + functions.localizeValue("dd MMM, yyyy") + "</option>"
                    + "<option value=\"yy-MMM-dd\" " + (datep.equalsIgnoreCase("yy-MMM-dd") ? " selected " : "") + ">" + functions.localizeValue("yy-MMM-dd") + "</option>"
                    + "<option value=\"yy/MMM/dd\" " + (datep.equalsIgnoreCase("yy/MMM/dd") ? " selected " : "") + ">" + functions.localizeValue("yy/MMM/dd") + "</option>"
                    + "<option value=\"dd-MMM-yy\" " + (datep.equalsIgnoreCase("dd-MMM-yy") ? " selected " : "") + ">" + functions.localizeValue("dd-MMM-yy") + "</option>"
                    + "<option value=\"dd/MMM/yy\" " + (datep.equalsIgnoreCase("dd/MMM/yy") ? " selected " : "") + ">" + functions.localizeValue("dd/MMM/yy") + "</option>"
                    + "<option value=\"dd MMM, yy\" " + (datep.equalsIgnoreCase("dd MMM, yy") ? " selected " : "") + ">" + functions.localizeValue("dd MMM, yy") + "</option>"
                    + "<option value=\"MMM-dd-yy\" " + (datep.equalsIgnoreCase("MMM-dd-yy") ? " selected " : "") + ">" + functions.localizeValue("MMM-dd-yy") + "</option>"
                    + "<option value=\"MMM/dd/yy\" " + (datep.equalsIgnoreCase("MMM/dd/yy") ? " selected " : "") + ">" + functions.localizeValue("MMM/dd/yy") + "</option>"
                    + "<option value=\"MMM dd, yy\" " + (datep.equalsIgnoreCase("MMM dd, yy") ? " selected " : "") + ">" + functions.localizeValue("MMM dd, yy") + "</option>"
                    + "</select> ");

            // Each checkbox name matches both its companypref column and the parameter read in the
            // save branch, and it is checked when the stored column equals 1. Renaming one side
            // alone breaks the round trip.
            functions.writeCheckbox(page, session, "MultiOfficeLocation", "1", "0", (rs.getInt("MultiOfficeLocation") == 1), "Allow Multi-" + session.getLocationLabel() + " System", null);
            String class1 = "";
            functions.writeCheckbox(page, session, "MultiCurrency", "1", "0", (rs.getInt("MultiCurrency") == 1), "Allow Multi-Currency System", null);

            functions.writeCheckbox(page, session, "AccrualAccounting", "1", "0", (rs.getInt("AccrualAccounting") == 1), "Use Accrual Accounting System", null);
            
            functions.writeCheckbox(page, session, "UseProductsAttributes", "1", "0", (rs.getInt("UseProductsAttributes") == 1), "Use additional item attributes(Category,Class,Image)", null);

            // Clicking the tax checkbox calls toggleDiv with the id of the tax section written
            // just below, showing or hiding the rate and VAT option fields.
            functions.writeCheckbox(page, session, "TaxEnabled", "1", "0", (rs.getInt("TaxEnabled") == 1), "Use Tax System", "toggleDiv('" + requesturl + "vatdiv')");

            // The tax section starts hidden when tax is disabled, so the initial view matches the
            // stored setting before any toggle.
            functions.appendHtml(page, "<div id=\"" + requesturl + "vatdiv\"  style=\"" + (rs.getInt("TaxEnabled") == 0 ? "display:none;" : "") + "\">");

            // The rate is pre-filled with the stored text. On save it is re-read as a float and
            // forced to 0 when tax is off.
            functions.writeTextField(page, session, "VatRate", rs.getString("VatRate"), functions.translate(session, "Tax Rate(in percentage)"));

            // The option titles define the stored values: 1 means VAT is calculated but not added
            // to the total, and 0 means it is added.
            functions.appendCategoryPickerWithValue(page, session, functions.translate(session, session.getCustomerLabel() + " VAT Payment Option"), "<select class=\"form-control\" name=\"VatInclusive\" >"
                    + "<option value=\"1\"" + (rs.getInt("VatInclusive") == 1 ? " selected " : "") + " title=\"During transactions, VAT is calculated but not added to the total amout to be paid\" >" + functions.translate(session, "Vat Inclusive") + "</option>"
                    + "<option value=\"0\"" + (rs.getInt("VatInclusive") == 0 ? " selected " : "") + " title=\"During transactions, VAT is calculated and added to the total amout to be paid\" >" + functions.translate(session, "Vat Exclusive") + "</option>"
                    + "</select>");

            functions.appendHtml(page, "</div>");

            functions.writeCheckbox(page, session, "WHTaxEnabled", "1", "0", (rs.getInt("WHTaxEnabled") == 1), "Allow WithHolding-Tax On Invoice/Puchases", null);

            // Panels Q2 to Q4 start hidden, but all four sit inside one form. Every field is
            // therefore submitted together whichever panel is showing.
            functions.appendHtml(page, "</div>"
                    + "<div class=\"pagediv\" id=\"Q2\" style='display:none'>");

            // These business-type flags are the string-valued columns of the save branch.
            functions.writeCheckbox(page, session, "RenderServices", "1", "0", (rs.getInt("RenderServices") == 1), "We Render Services", null);
            functions.writeCheckbox(page, session, "UseRawMaterials", "1", "0", (rs.getInt("UseRawMaterials") == 1), "We Use Raw Materials", null);
            functions.writeCheckbox(page, session, "BuySellProducts", "1", "0", (rs.getInt("BuySellProducts") == 1), "We buy and sell Products", null);
            functions.writeCheckbox(page, session, "ProduceProducts", "1", "0", (rs.getInt("ProduceProducts") == 1), "We produce what we sell", null);

            functions.writeCheckbox(page, session, "UseProductAsMaterial", "1", "0", (rs.getInt("UseProductAsMaterial") == 1), "We use Products as Raw Materials", null);

            functions.appendHtml(page, "</div>"
                    + "<div class=\"pagediv\" id=\"Q3\" style='display:none'>");

            // The customer rules in panel Q3 use the session's customer and company-name labels,
            // so the text follows the configured terminology.
            functions.writeCheckbox(page, session, "CustomerMobileNumberCompulsory", "1", "0", (rs.getInt("CustomerMobileNumberCompulsory") == 1), "" + session.getCustomerLabel() + " Mobile Number is compulsory", null);
            functions.writeCheckbox(page, session, "UniqueMobileNumbers", "1", "0", (rs.getInt("UniqueMobileNumbers") == 1), "" + session.getCustomerLabel() + " Mobile Numbers should be unique", null);
            functions.writeCheckbox(page, session, "CustomerEmailCompulsory", "1", "0", (rs.getInt("CustomerEmailCompulsory") == 1), "" + session.getCustomerLabel() + " E-Mail is compulsory", null);
            functions.writeCheckbox(page, session, "UniqueCustomerEmails", "1", "0", (rs.getInt("UniqueCustomerEmails") == 1), "" + session.getCustomerLabel() + " E-Mail should be unique", null);
            functions.writeCheckbox(page, session, "CustomerCoyNameUse", "1", "0", (rs.getInt("CustomerCoyNameUse") == 1), "Allow use of " + session.getCustomerLabel() + " " + session.getCoyNameLabel() + "", null);
            functions.writeCheckbox(page, session, "CustomerCoyNameCompulsory", "1", "0", (rs.getInt("CustomerCoyNameCompulsory") == 1), "" + session.getCustomerLabel() + " " + session.getCoyNameLabel() + " is compulsory", null);
            functions.writeCheckbox(page, session, "UniqueCustomerCoyName", "1", "0", (rs.getInt("UniqueCustomerCoyName") == 1), "" + session.getCustomerLabel() + " " + session.getCoyNameLabel() + " should be unique", null);
            functions.writeCheckbox(page, session, "UseDefaultRegisteredCustomer", "1", "0", (rs.getInt("UseDefaultRegisteredCustomer") == 1), "Show Default Registered " + session.getCustomerLabel() + " During Transactions", null);
            functions.writeCheckbox(page, session, "UseWalkinCustomer", "1", "0", (rs.getInt("UseWalkinCustomer") == 1), "Allow use of Walkin-" + session.getCustomerLabel() + " During Transactions", null);

            // The barcode option is the last item in panel Q3.
            functions.writeCheckbox(page, session, "BarcodeScanner", "1", "0", (rs.getInt("BarcodeScanner") == 1), "Use BarCode Scanner", null);

            //this is Q4
            functions.appendHtml(page, "</div>"
                    + "<div class=\"pagediv\" id=\"Q4\" style='display:none'>");
            // Panel Q4 holds only the logo upload.
            functions.appendHtml(page, "<h3>" + functions.translate(session, "Upload") + " " + session.getCompanyLabel() + " " + functions.translate(session, "Logo") + "</h3>");

            // The file field is named "Photo", and getClientRes?ID with the company id is passed
            // alongside it as an image URL. The label states the accepted types and the 200px
            // limit to the user.
            functions.writeFileField(page, session, "Photo", "getClientRes?ID=" + session.getCompanyId(), functions.translate(session, "Logo Image") + " (.jpg, .gif, .png)( 200px by 200px max)", null);

            // Both buttons are type="button", so pressing them never submits on its own.
            // Submission happens only through next() on the last panel.
            functions.appendHtml(page, "</div>"
                    + "<div class=\"row\">"
                    + "<div class=\"col-xs-4\"> <a href='home.jsp'>" + functions.translate(session, "Proceed to Home Screen") + "</a>"
                    + "</div>"
                    + "<div class=\"col-xs-8 right\">"
                    + "          <button  type=\"button\" class=\"btn btn-primary btn-flat\" "
                    + "onclick='prev()'>" + functions.translate(session, "Prev")
                    + "</button>"
                    + "          <button  type=\"button\" class=\"btn btn-primary btn-flat\" "
                    + "onclick='next()' id='submiter' >" + functions.translate(session, "Next") + "</button>"
                    + "</div>"
                    + "</div>"
                    + "    </form>"
                    + "</div>"
                    + "");
            functions.appendHtml(page, "</div><!-- /.login-box -->");
            functions.writeFooter(page, session);
            functions.writeFooterScripts(page, session);

            // The script tracks the visible panel in curpage (1 to 4). Tracing from 4, next()
            // submits the form, then increments to 5, which wraps to 1. prev() stops at 1 rather
            // than going to 0.
            functions.appendHtml(page, "<script type=\"text/javascript\" language=\"JavaScript\">"
                    + "var curpage=1;"
                    + "var npages=4;"
                    + "function next(){"
                    + "if(curpage==npages){"
                    + "$('#BasicConfigurationForm').submit();"//this triggers the submission of the form
                    + "}"
                    + "curpage++;"
                    + "if(curpage==npages+1) curpage=1;"
                    + "$('div.pagediv').hide();"
                    + "$('div#Q'+curpage).show();"
                    + "if(curpage==npages)$('#submiter').text('Save/Submit');"
                    + "}"
                    + "function prev(){"
                    + "curpage--;"
                    + "if(curpage==0) curpage=1;"
                    + "$('div.pagediv').hide();"
                    + "$('div#Q'+curpage).show();"
                    + "if(curpage!=npages)$('#submiter').text('Next');"
                    + "}"
                    + "</script>");

            // The result set stays open through the whole render because the controls above read
            // it field by field, so it is closed only after the last read.
            rs.close();
            functions.writePageEnd(page, session);
            // HTML headers are set only in the render branch, before the single write below.
            functions.setHtmlHeaders(response);
        }
        // Both branches end here, and the builder is written to the response once.
        functions.writeOutput(response.getWriter(), page);
        page = null;
    }

    // escapes a request value for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Null passes through unchanged, so a missing parameter is concatenated as the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first and quotes second. For example, O'Brien becomes O''Brien,
        // and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // The returned text matches the name given in @WebServlet.
    @Override
    public String getServletInfo() {
        return "BasicConfiguration";
    }

}
