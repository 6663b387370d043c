/*
 * Serves an admin page that edits one location's row in the companypref table, choosing its
 * behaviour from the rpMode request value. For most modes it loads the row for the chosen
 * location, first cloning row 1 when that location has none, and builds a tabbed form whose field
 * names match the table's columns. Modes 4 and 5 read the same fields back, check the mail
 * settings and write them with one UPDATE built from quoted fragments. After saving, it flags that
 * location's session rows, reloads preferences into the user session and logs the edit. Once the
 * switch finishes, the collected HTML goes to ApplicationHelper.renderPage.
 */
package unnamed;

import lombok.SneakyThrows;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registers the servlet under two URL patterns, with and without a .jsp suffix. The location
 * picker's onchange reloads through the .jsp form. The servlet name is also the string
 * getServletInfo returns, and the save branch passes that string to logSqlError.
 */
@WebServlet(urlPatterns = {"/Admin_Sett_Pref_Loc", "/Admin_Sett_Pref_Loc.jsp"}, name = "Admin_Sett_Pref_Loc")

/**
 * Admin_Sett_Pref_Loc
 *
 */
public class AdminLocationPrefsServlet extends ApplicationServlet {

    // Single entry point for the page. It resolves the target location, then switches on rpMode.
    // Modes 4 and 5 save the submitted values and append only a section end, modes 1 to 3 append
    // nothing, and any other value builds the edit form from the stored row. All branches share
    // the html builder, and renderPage receives it at the end. Exceptions thrown outside the save
    // branch's try block leave this method; @SneakyThrows lets checked ones escape without a
    // throws clause.
    @Override
    @SneakyThrows
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession usess) {

        // Both access checks run before any request value is read or any query is issued. The
        // second overload also receives a code string and a true flag.
        ApplicationHelper.checkAccess(request, response, usess, db);
        ApplicationHelper.checkAccess(request, usess, db, "179", true);

        // Shared by the save branch, which reloads the session's preferences through it, and the
        // default branch, which reads every form value from it. Each branch closes it itself.
        QueryResult rs = null;

        // The script name prefixes every element id emitted below: tab panes, toggled divs and the
        // point-rate inputs. The toggleDiv calls and onchange handlers build the same prefixed
        // ids, so renaming an id means changing both sides.
        String prefix = ApplicationHelper.getScriptName(request);

        // Helpers append the page body to this builder, and renderPage receives it at the end. In
        // the save modes it ends up holding only the section end written after the try block.
        StringBuilder html = new StringBuilder();

        //render mode... default=normal            
        int rpMode = ApplicationHelper.getIntParamValue(request, "rpMode");

        // LocationID picks which companypref row is shown or updated. A blank value falls back to
        // the session's config id, so a request without a picker choice edits the user's own
        // location. A non-blank value must be numeric, or Long.parseLong throws
        // NumberFormatException before the switch runs and nothing is read or written.
        String locid = ApplicationHelper.getParam(request, "LocationID");
        //-----------------------LOCATION ----------------------------------
        if (ApplicationHelper.isBlank(locid)) {
            locid = usess.getConfigId() + "";
        } else {
            // Trimming comes first because parseLong rejects whitespace. Round-tripping through
            // long then drops leading zeros and a leading plus sign. For example, ' 0042 ' becomes
            // '42' and '+7' becomes '7', so the text later placed into the WHERE clauses and the
            // session update is plain digits with an optional minus sign.
            locid = String.valueOf(Long.parseLong(locid.trim()));
        }

        // Modes 1, 2 and 3 leave html empty, modes 4 and 5 save, and any value outside 1 to 5
        // renders the form.
        switch (rpMode) {

            // Modes 1, 2 and 3 break at once, so renderPage is called with an empty builder and
            // the page title only.
            case 1:

                break;

            case 2:

                break;

            case 3:
                break;

            // Modes 4 and 5 share one save path, and the form's hidden rpMode field posts 5. The
            // whole save sits in one try block. A validation failure or SQL error stops it before
            // the session reload, saveSettings and the success message, but control still reaches
            // writeSectionEnd after the catches.
            case 4:
            case 5:
                try {

                    // prepareSettings pairs with saveSettings near the end of this block; both
                    // take the same request, connection and session. If anything between them
                    // throws, saveSettings is skipped.
                    ApplicationHelper.prepareSettings(request, db, usess);

                    //---NEW VALUES-------------------
                    String renderServices = ApplicationHelper.getStringParam(request, "RenderServices");
                    // RenderServices and these business-type flags are read as strings, unlike the
                    // int toggles that follow. Each is written back quoted, exactly as received,
                    // on every save.
                    String useRawMaterials = ApplicationHelper.getStringParam(request, "UseRawMaterials");
                    String buySellProducts = ApplicationHelper.getStringParam(request, "BuySellProducts");
                    String produceProducts = ApplicationHelper.getStringParam(request, "ProduceProducts");
                    String useProductAsMaterial = ApplicationHelper.getStringParam(request, "UseProductAsMaterial");
                    String UseHotelRoomsManagement = ApplicationHelper.getStringParam(request, "UseHotelRoomsManagement");

                    // Currency stays 0 unless the session is multi-currency, mirroring the form,
                    // which shows the Currency combo only in that case. The UPDATE still writes
                    // the column, so a save from a single-currency session stores '0'.
                    int currency = 0;
                    if (usess.isMultiCurrency()) {
                        currency = ApplicationHelper.getIntParam(request, "Currency");
                    }

                    // Rebuilds the offset from the three selects in sign, hour, colon, minute
                    // form. For example, '+', '01' and '30' give '+01:30'. The form reader depends
                    // on this layout: it takes characters 1 and 2 as hours and everything from
                    // index 4 on as minutes.
                    String tZone = ApplicationHelper.getStringParam(request, "TZone1") + ApplicationHelper.getStringParam(request, "TZone2") + ":" + ApplicationHelper.getStringParam(request, "TZone3");

                    // Print toggles. Every one of these is written unconditionally in the UPDATE
                    // below, so each save stores whatever getIntParam yields for its name, posted
                    // or not.
                    int printCompanyLogo = ApplicationHelper.getIntParam(request, "PrintCompanyLogo");
                    int printCompanyName = ApplicationHelper.getIntParam(request, "PrintCompanyName");
                    int printLocationNameAsCompanyName = ApplicationHelper.getIntParam(request, "PrintLocationNameAsCompanyName");
                    int printLocationSpecific = ApplicationHelper.getIntParam(request, "PrintLocationSpecific");
                    int barcodeScanner = ApplicationHelper.getIntParam(request, "BarcodeScanner");
                    String backgroundImagePrint = ApplicationHelper.getStringParam(request, "BackgroundImagePrint");
                    int printWaterMark = ApplicationHelper.getIntParam(request, "PrintWaterMark");
                    int logShowReopenedPrintouts = ApplicationHelper.getIntParam(request, "LogShowReopenedPrintouts");

                    // Payment-behaviour flags, all written unconditionally. The
                    // DefaultPaymentMethod select posts 1 for Bank/POS and 0 for Cash.
                    int regCustomerPaysComplete = ApplicationHelper.getIntParam(request, "RegCustomerPaysComplete");
                    int treatOverPaymentAsChange = ApplicationHelper.getIntParam(request, "TreatOverPaymentAsChange");
                    int customersMakePaymentsDuringInvoicing = ApplicationHelper.getIntParam(request, "CustomersMakePaymentsDuringInvoicing");
                    int defaultPaymentMethod = ApplicationHelper.getIntParam(request, "DefaultPaymentMethod");
                    int uniqueBankRefNo = ApplicationHelper.getIntParam(request, "UniqueBankRefNo");

                    // Discount and broadcast toggles. The discount ones are always written.
                    // InvoicePrintWareHouse and the three broadcast flags are written only when
                    // ApplicationHelper.isSet accepts them.
                    int customersCanGetDiscountDuringInvoicing = ApplicationHelper.getIntParam(request, "CustomersCanGetDiscountDuringInvoicing");
                    int allowItemDiscountsOnWrite = ApplicationHelper.getIntParam(request, "AllowItemDiscountsOnWrite");
                    int showItemDiscountsOnPrintout = ApplicationHelper.getIntParam(request, "ShowItemDiscountsOnPrintout");
                    int directDiscountEntryAllowed = ApplicationHelper.getIntParam(request, "DirectDiscountEntryAllowed");
                    int specialDiscountAllowed = ApplicationHelper.getIntParam(request, "SpecialDiscountAllowed");
                    int customersCanProdSpecDiscRate = ApplicationHelper.getIntParam(request, "CustomersCanProdSpecDiscRate");
                    int invoicePrintWareHouse = ApplicationHelper.getIntParam(request, "InvoicePrintWareHouse");
                    int evetBroadCastAllowed = ApplicationHelper.getIntParam(request, "EvetBroadCastAllowed");
                    int smsnotibroadCastAllowed = ApplicationHelper.getIntParam(request, "SMSNotiBroadCastAllowed");
                    int emailnotibroadCastAllowed = ApplicationHelper.getIntParam(request, "EMailNotiBroadCastAllowed");

                    // Approval and customer-record rules. PrintedTransactionAuthenticity is read
                    // as a string here even though its checkbox posts 1 or 0.
                    int expenseAutoApproved = ApplicationHelper.getIntParam(request, "ExpenseAutoApproved");
                    int pVoucherAutoApproved = ApplicationHelper.getIntParam(request, "PVoucherAutoApproved");
                    int BankLodgementAutoApproved = ApplicationHelper.getIntParam(request, "BankLodgementAutoApproved");
                    String printedTransactionAuthenticity = ApplicationHelper.getStringParam(request, "PrintedTransactionAuthenticity");
                    int useDefaultRegisteredCustomer = ApplicationHelper.getIntParam(request, "UseDefaultRegisteredCustomer");
                    int useWalkinCustomer = ApplicationHelper.getIntParam(request, "UseWalkinCustomer");
                    int customerMobileNumberCompulsory = ApplicationHelper.getIntParam(request, "CustomerMobileNumberCompulsory");
                    int uniqueMobileNumbers = ApplicationHelper.getIntParam(request, "UniqueMobileNumbers");
                    // The fixed mobile-number length is capped at 15 before saving, so 20 is
                    // stored as 15. Only the upper bound is applied here. The form tells users to
                    // enter 0 to ignore the length.
                    int mobileNumberLength = ApplicationHelper.getIntParam(request, "MobileNumberLength");
                    if (mobileNumberLength > 15) {
                        mobileNumberLength = 15;
                    }

                    // Customer e-mail and company-name rules, each written on every save.
                    int uniqueCustomerEmails = ApplicationHelper.getIntParam(request, "UniqueCustomerEmails");
                    int customerEmailCompulsory = ApplicationHelper.getIntParam(request, "CustomerEmailCompulsory");
                    int customerCoyNameUse = ApplicationHelper.getIntParam(request, "CustomerCoyNameUse");
                    int customerCoyNameCompulsory = ApplicationHelper.getIntParam(request, "CustomerCoyNameCompulsory");
                    int uniqueCustomerCoyName = ApplicationHelper.getIntParam(request, "UniqueCustomerCoyName");

                    // Pricing switches. CheckPreventSellingBelowCost and StockExpires are saved
                    // even when the form omits their checkboxes, which happens when neither
                    // products nor stock is enabled.
                    int allowRCustomerPrice = ApplicationHelper.getIntParam(request, "AllowRCustomerPrice");
                    int allowWholeSalePriceSwitching = ApplicationHelper.getIntParam(request, "AllowWholeSalePriceSwitching");
                    int allowSellingPriceVariation = ApplicationHelper.getIntParam(request, "AllowSellingPriceVariation");

                    int checkPreventSellingBelowCost = ApplicationHelper.getIntParam(request, "CheckPreventSellingBelowCost");
                    int allowDiscountPriceLevels = ApplicationHelper.getIntParam(request, "AllowDiscountPriceLevels");
                    int stockExpires = ApplicationHelper.getIntParam(request, "StockExpires");
                    int trackServiceParticipants = ApplicationHelper.getIntParam(request, "TrackServiceParticipants");

                    // Service-usage flags. Their checkboxes depend on the session's module flags,
                    // but the columns are written on every save.
                    int materialUsageRenderedService = ApplicationHelper.getIntParam(request, "MaterialUsageRenderedService");
                    int productUsageRenderedService = ApplicationHelper.getIntParam(request, "ProductUsageRenderedService");
                    int allowAddNotesToInvoiceItems = ApplicationHelper.getIntParam(request, "AllowAddNotesToInvoiceItems");

                    // Credit-limit, supplier default and invoicing display flags.
                    // EmailCustomerTransactionPDF is 1 for a PDF attachment and 0 for HTML in the
                    // mail body.
                    int enforceCreditLimitation = ApplicationHelper.getIntParam(request, "EnforceCreditLimitation");
                    int enforceSupplierCreditLimitation = ApplicationHelper.getIntParam(request, "EnforceSupplierCreditLimitation");
                    int useDefaultRegisteredSupplier = ApplicationHelper.getIntParam(request, "UseDefaultRegisteredSupplier");
                    int showProductsDescInInv = ApplicationHelper.getIntParam(request, "ShowProductsDescInInv");
                    int showProductsImageInInv = ApplicationHelper.getIntParam(request, "ShowProductsImageInInv");
                    int useVisualInvoicing = ApplicationHelper.getIntParam(request, "UseVisualInvoicing");
                    int showOnlyStockAvailableInInvoicing = ApplicationHelper.getIntParam(request, "ShowOnlyStockAvailableInInvoicing");
                    int emailSupplierTransaction = ApplicationHelper.getIntParam(request, "EmailSupplierTransaction");
                    int emailCustomerTransaction = ApplicationHelper.getIntParam(request, "EmailCustomerTransaction");
                    int emailCustomerTransactionPDF = ApplicationHelper.getIntParam(request, "EmailCustomerTransactionPDF");

                    // TaxEnabled drives the two adjustments below, so it must be read before
                    // VatRate and VatInclusive are finalised.
                    int WHTaxEnabled = ApplicationHelper.getIntParam(request, "WHTaxEnabled");
                    int TaxEnabled = ApplicationHelper.getIntParam(request, "TaxEnabled");

                    // With tax disabled, the rate is forced to zero whatever was typed. For
                    // example, TaxEnabled 0 and VatRate 7.5 store VatRate '0.0', which is how Java
                    // prints a float zero in string concatenation.
                    float VatRate = ApplicationHelper.getFloatParam(request, "VatRate");
                    if (TaxEnabled == 0) {
                        VatRate = 0.0f;
                    }

                    // Tax off also forces VatInclusive to 1. The form labels that option 'Vat
                    // Inclusive', where VAT is calculated but not added to the amount to be paid.
                    int VatInclusive = ApplicationHelper.getIntParam(request, "VatInclusive");
                    if (TaxEnabled == 0) {
                        VatInclusive = 1;
                    }

                    // SMS settings. SMSInvoice is the registered-customer message and SMSInvoiceW
                    // the walk-in one, and the four message texts are written unconditionally.
                    int smsEnabled = ApplicationHelper.getIntParam(request, "SMSEnabled");
                    String SMSSender = ApplicationHelper.getStringParam(request, "SMSSender");
                    // SMSAPIURL and MailPassword are the only values read with getRawParam. They
                    // are also the only two passed through escapeSqlString when the UPDATE is
                    // built.
                    String SMSAPIURL = ApplicationHelper.getRawParam(request, "SMSAPIURL");
                    int smsCustomerTransaction = ApplicationHelper.getIntParam(request, "SMSCustomerTransaction");
                    String SMSInvoice = ApplicationHelper.getStringParam(request, "SMSInvoice");
                    String SMSInvoiceW = ApplicationHelper.getStringParam(request, "SMSInvoiceW");
                    String SMSReceipt = ApplicationHelper.getStringParam(request, "SMSReceipt");
                    String SMSFundNote = ApplicationHelper.getStringParam(request, "SMSFundNote");

                    // Printout display flags and the supplier-journal expense flag, all written on
                    // every save.
                    int showCASH_CREDITonInvoice = ApplicationHelper.getIntParam(request, "ShowCASH_CREDITonInvoice");
                    int showCustomerInfoOnPrintout = ApplicationHelper.getIntParam(request, "ShowCustomerInfoOnPrintout");
                    int showCustomerBalanceOnPrintout = ApplicationHelper.getIntParam(request, "ShowCustomerBalanceOnPrintout");
                    int showCustomerBalanceBFCDOnPrintout = ApplicationHelper.getIntParam(request, "ShowCustomerBalanceBFCDOnPrintout");
                    int supplierJournalAutoExpense = ApplicationHelper.getIntParam(request, "SupplierJournalAutoExpense");

                    // The select and the column share the spelling DateFormart. The value is
                    // written only when it has text, so an empty submission keeps the stored
                    // pattern.
                    String datFormat = ApplicationHelper.getStringParam(request, "DateFormart");
                    String printedTransactionAuthenticityBCode = ApplicationHelper.getStringParam(request, "PrintedTransactionAuthenticityBCode");

                    // Label overrides start here. Each label is written only when it has text, so
                    // submitting an empty label keeps the stored one rather than clearing it.
                    String quotationLabel = ApplicationHelper.getStringParam(request, "QuotationLabel");
                    String fundNoteLabel = ApplicationHelper.getStringParam(request, "FundNoteLabel");
                    String staffLabel = ApplicationHelper.getStringParam(request, "StaffLabel");
                    String departmentLabel = ApplicationHelper.getStringParam(request, "DepartmentLabel");
                    String userLabel = ApplicationHelper.getStringParam(request, "UserLabel");
                    String customerLabel = ApplicationHelper.getStringParam(request, "CustomerLabel");
                    String contactNameLabel = ApplicationHelper.getStringParam(request, "ContactNameLabel");
                    String companyNameLabel = ApplicationHelper.getStringParam(request, "CompanyNameLabel");
                    String websiteLabel = ApplicationHelper.getStringParam(request, "WebsiteLabel");
                    String specialNotesLabel = ApplicationHelper.getStringParam(request, "SpecialNotesLabel");
                    String productLabel = ApplicationHelper.getStringParam(request, "ProductLabel");
                    String serviceLabel = ApplicationHelper.getStringParam(request, "ServiceLabel");
                    String apptLabel = ApplicationHelper.getStringParam(request, "ApptLabel");
                    String materialLabel = ApplicationHelper.getStringParam(request, "MaterialLabel");
                    String categoryLabel = ApplicationHelper.getStringParam(request, "CategoryLabel");
                    String classLabel = ApplicationHelper.getStringParam(request, "ClassLabel");
                    String itemNotesLabel = ApplicationHelper.getStringParam(request, "ItemNotesLabel");
                    // ThankYouMessage and the two points e-mail bodies are the fields read with
                    // getHtmlParam. They are also the textareas rendered with the htmleditable
                    // class.
                    String thankYouMessage = ApplicationHelper.getHtmlParam(request, "ThankYouMessage");

                    // More labels with the same write-only-when-non-blank rule.
                    String SalesLabel = ApplicationHelper.getStringParam(request, "SalesLabel");
                    String invoiceLabel = ApplicationHelper.getStringParam(request, "InvoiceLabel");
                    String WayBillLabel = ApplicationHelper.getStringParam(request, "WayBillLabel");
                    String PatronizationLabel = ApplicationHelper.getStringParam(request, "PatronizationLabel");

                    // Unlike the labels around it, the walk-in customer name is written
                    // unconditionally, so clearing the field does clear the column.
                    String defaultWalkinCustomerName = ApplicationHelper.getStringParam(request, "DefaultWalkinCustomerName");

                    // Organisation labels. The session later shows them through getters such as
                    // getLocationLabel, which also forms the success message.
                    String CompanyLabel = ApplicationHelper.getStringParam(request, "CompanyLabel");
                    String Office_LocationLabel = ApplicationHelper.getStringParam(request, "Office_LocationLabel");
                    String WareHouseLabel = ApplicationHelper.getStringParam(request, "WareHouseLabel");
                    String SupplierLabel = ApplicationHelper.getStringParam(request, "SupplierLabel");
                    String IntakeLabel = ApplicationHelper.getStringParam(request, "IntakeLabel");

                    // PrintLayout to PrintLayout5 come from selects whose values are 0 to 3. Each
                    // is written only when non-blank.
                    String printLayout = ApplicationHelper.getStringParam(request, "PrintLayout");
                    String printLayout2 = ApplicationHelper.getStringParam(request, "PrintLayout2");
                    String printLayout3 = ApplicationHelper.getStringParam(request, "PrintLayout3");
                    String printLayout4 = ApplicationHelper.getStringParam(request, "PrintLayout4");
                    String printLayout5 = ApplicationHelper.getStringParam(request, "PrintLayout5");

                    // Read with getIntSetting and written only when isSet holds. The variable
                    // names differ from the columns: LinePrinterFontSize is the POS font size in
                    // px, and LinePrinterWidth is the POS page width in inches.
                    int invoiceLinesPerPage = ApplicationHelper.getIntSetting(request, "LinePrinterFontSize");
                    int invoiceLineWidth = ApplicationHelper.getIntSetting(request, "LinePrinterWidth");

                    // The normal-printer size is read as doubles. Like the POS values, each is
                    // written only when isSet accepts it.
                    double a4invoiceWidth = ApplicationHelper.getDoubleParam(request, "NormalPrinterWidth");
                    double a4invoiceHeight = ApplicationHelper.getDoubleParam(request, "NormalPrinterHeight");
                    
                    // Day limits for reversals and edits. The form's note says 0 disables the
                    // action. Each limit is written only when isSet holds, so whether a submitted
                    // 0 reaches the table depends on how isSet treats zero.
                    int invoiceRevertionLimit = ApplicationHelper.getIntSetting(request, "InvoiceRevertionLimit");
                    int receiptRevertionLimit = ApplicationHelper.getIntSetting(request, "ReceiptRevertionLimit");
                    int expenseEditLimit = ApplicationHelper.getIntSetting(request, "ExpenseEditLimit");
                    int stockIntakeEditLimit = ApplicationHelper.getIntSetting(request, "StockIntakeEditLimit");
                    int journalRevertionLimit = ApplicationHelper.getIntSetting(request, "JournalRevertionLimit");                    
                    int bankTransRevertionLimit = ApplicationHelper.getIntSetting(request, "BankTransRevertionLimit");

                    //mail controls
                    int mailProvider = ApplicationHelper.getIntParam(request, "MailProvider");
                    // Mail settings. Every one of them is written only when non-blank or set, so
                    // the mail columns are never cleared by an empty field.
                    String mailUserName = ApplicationHelper.getStringParam(request, "MailUserName");
                    // Read raw and escaped at write time. Because the form always renders this box
                    // empty, a missing value here means the password is unchanged, not cleared.
                    String mailPassword = ApplicationHelper.getRawParam(request, "MailPassword");
                    String mailHost = ApplicationHelper.getStringParam(request, "MailHost");
                    String mailPort = ApplicationHelper.getStringParam(request, "MailPort");
                    int mailUseSSL = ApplicationHelper.getIntParam(request, "MailUseSSL");
                    int mailEnabled = ApplicationHelper.getIntParam(request, "MailEnabled");

                    // The SMTP host is required only when mail is on and the provider is not 5.
                    // The form offers value 5 only when erpMailEnabled is true. For example,
                    // MailEnabled 1, provider 0 and a blank host throw here. The throw lands in
                    // the generic catch before any SQL is built, so nothing is written and the
                    // message becomes the session error.
                    if (mailEnabled == 1 && mailProvider != 5 && ApplicationHelper.isBlank(mailHost)) {
                        throw new ValidationException("Mail SMTP HOST not provided");
                    }
                    // The reply-to username is required for every provider once mail is enabled.
                    // This is why the form keeps MailUserName outside the provider-specific div,
                    // where it stays visible for any provider.
                    if (mailEnabled == 1 && ApplicationHelper.isBlank(mailUserName)) {
                        throw new ValidationException("Mail Username(Reply-To Address) not provided");
                    }
                    // Both flags are written only when isSet holds. MailByUsersAcctEnabled is
                    // rendered inside the custom-host block and BCCAllMailToUserName outside it.
                    int mailByUsersAcctEnabled = ApplicationHelper.getIntParam(request, "MailByUsersAcctEnabled");
                    int bccAllMailToUserName = ApplicationHelper.getIntParam(request, "BCCAllMailToUserName");

                    // NoPrintHeaderOffset is the blank top margin in inches, used when the page
                    // header is not printed. It and the neighbouring invoicing and loyalty flags
                    // are written only when isSet accepts them.
                    int printHeader = ApplicationHelper.getIntParam(request, "PrintHeader");
                    double noPrintHeaderOffset = ApplicationHelper.getDoubleParam(request, "NoPrintHeaderOffset");
                    int buyNXqtyGetNFree = ApplicationHelper.getIntParam(request, "BuyNXqtyGetNFree");
                    int invoicedItemsAutoSupplied = ApplicationHelper.getIntParam(request, "InvoicedItemsAutoSupplied");
                    int invoicedItemsNeedWHMApproval = ApplicationHelper.getIntParam(request, "InvoicedItemsNeedWHMApproval");
                    int pointAccuSystem = ApplicationHelper.getIntParam(request, "PointAccuSystem");
                    // Point rates arrive as one 'left=right' string assembled in the browser from
                    // the two rate boxes.
                    String invoiceToPointRate = ApplicationHelper.getStringParam(request, "InvoiceToPointRate");
                    String pointToDiscountRate = ApplicationHelper.getStringParam(request, "PointToDiscountRate");
                    //point rates
                    if (invoiceToPointRate != null && invoiceToPointRate.equals("=")) {
                        // The hidden field is rebuilt client-side as left + '=' + right, so
                        // clearing both boxes posts a bare '='. That is replaced with defaults:
                        // 100=1 for invoice amount to points and 1=10 for points to discount. This
                        // also keeps the form reader working, because '='.split("=") is an empty
                        // array and indexing [0] on it would throw.
                        invoiceToPointRate = "100=1";
                    }
                    if (pointToDiscountRate != null && pointToDiscountRate.equals("=")) {
                        pointToDiscountRate = "1=10";
                    }
                    // Loyalty thresholds and alert switches, each written only when isSet holds.
                    int minimumPointsRequired = ApplicationHelper.getIntParam(request, "MinimumPointsRequired");
                    int sendPointsEarnedSMS = ApplicationHelper.getIntParam(request, "SendPointsEarnedSMS");
                    int sendPointsEarnedEMail = ApplicationHelper.getIntParam(request, "SendPointsEarnedEMail");

                    // AutoPriceDPlaces is 0 for whole-number prices and 2 for fractions.
                    // PrintHeaderStyle takes the codes 0 to 5 from its select.
                    int autoPriceDPlaces = ApplicationHelper.getIntSetting(request, "AutoPriceDPlaces");
                    String printPageFontFamily = ApplicationHelper.getStringParam(request, "PrintPageFontFamily");
                    int printHeaderStyle = ApplicationHelper.getIntSetting(request, "PrintHeaderStyle");

                    // Referral-commission settings. CR_Commision stays a string so it can hold a
                    // plain amount or a percentage, and all four are written on every save.
                    int CR_Allowed = ApplicationHelper.getIntParam(request, "CR_Allowed");
                    String CR_Commision = ApplicationHelper.getStringParam(request, "CR_Commision");
                    int CR_MaxFrequency = ApplicationHelper.getIntParam(request, "CR_MaxFrequency");
                    int CR_MinimumAmount = ApplicationHelper.getIntParam(request, "CR_MinimumAmount");

                    // Loyalty message texts. All six are written unconditionally, so an empty
                    // textarea clears its column.
                    String PointsEarnedSMS = ApplicationHelper.getStringParam(request, "PointsEarnedSMS");
                    String PointsEarnedEMailSubject = ApplicationHelper.getStringParam(request, "PointsEarnedEMailSubject");
                    String PointsEarnedEMail = ApplicationHelper.getHtmlParam(request, "PointsEarnedEMail");
                    String PointsUsedSMS = ApplicationHelper.getStringParam(request, "PointsUsedSMS");
                    String PointsUsedEMailSubject = ApplicationHelper.getStringParam(request, "PointsUsedEMailSubject");
                    String PointsUsedEMail = ApplicationHelper.getHtmlParam(request, "PointsUsedEMail");

                    // Written on every save, although its checkbox appears only when products or
                    // stock are enabled.
                    int useInvoiceVerificationApp = ApplicationHelper.getIntSetting(request, "UseInvoiceVerificationApp");

                    //-------------NOW BUILD QUERY------------------------------------------------------------------
                    String sqlQry = "update `companypref`  set";
                    // condition stays empty until the phrase has been checked. It then becomes the
                    // WHERE clause bound to locid, so the UPDATE touches only the edited
                    // location's row.
                    String condition = "";
                    // Every fragment has the form space, backquoted column, '= ', quoted value,
                    // comma; numbers are quoted too, e.g. `MobileNumberLength`= '10',. This first
                    // fragment is unconditional, so phrase is never blank when it is tested later,
                    // and the trailing comma of whichever fragment comes last is stripped before
                    // execution.
                    String phrase = " `RenderServices`= '" + renderServices + "',";
                    phrase = phrase + " `UseRawMaterials`= '" + useRawMaterials + "',";
                    phrase = phrase + " `BuySellProducts`= '" + buySellProducts + "',";
                    phrase = phrase + " `ProduceProducts`= '" + produceProducts + "',";

                    phrase = phrase + " `UseProductAsMaterial`= '" + useProductAsMaterial + "',";
                    phrase = phrase + " `UseHotelRoomsManagement`= '" + UseHotelRoomsManagement + "',";
                    // Always written, so a single-currency save stores the 0 set above.
                    phrase = phrase + " `Currency`= '" + currency + "',";
                    phrase = phrase + " `TZone`= '" + tZone + "',";
                    phrase = phrase + " `PrintCompanyLogo`= '" + printCompanyLogo + "',";
                    phrase = phrase + " `PrintCompanyName`= '" + printCompanyName + "',";
                    phrase = phrase + " `PrintLocationNameAsCompanyName`= '" + printLocationNameAsCompanyName + "',";
                    phrase = phrase + " `PrintLocationSpecific`= '" + printLocationSpecific + "',";
                    phrase = phrase + " `PrintWaterMark`= '" + printWaterMark + "',";
                    phrase = phrase + " `BackgroundImagePrint`= '" + backgroundImagePrint + "',";
                    phrase = phrase + " `LogShowReopenedPrintouts`= '" + logShowReopenedPrintouts + "',";

                    phrase = phrase + " `BarcodeScanner`= '" + barcodeScanner + "',";

                    // The three tax columns are written together from the adjusted values, so
                    // disabling tax always stores rate 0.0 and VatInclusive 1.
                    phrase = phrase + " `TaxEnabled`= '" + TaxEnabled + "',";
                    phrase = phrase + " `VatRate`= '" + VatRate + "',";
                    phrase = phrase + " `VatInclusive`= '" + VatInclusive + "',";

                    phrase = phrase + " `WHTaxEnabled`= '" + WHTaxEnabled + "',";

                    phrase = phrase + " `SMSEnabled`= '" + smsEnabled + "',";
                    phrase = phrase + " `SMSSender`= '" + SMSSender + "',";
                    // The URL template carries the [MOBILE], [SENDER] and [MESSAGE] tokens the
                    // form describes. It is escaped before quoting because it was read raw.
                    phrase = phrase + " `SMSAPIURL`= '" + escapeSqlString(SMSAPIURL) + "',";
                    phrase = phrase + " `SMSCustomerTransaction`= '" + smsCustomerTransaction + "',";
                    phrase = phrase + " `SMSInvoice`= '" + SMSInvoice + "',";
                    phrase = phrase + " `SMSInvoiceW`= '" + SMSInvoiceW + "',";
                    phrase = phrase + " `SMSReceipt`= '" + SMSReceipt + "',";
                    phrase = phrase + " `SMSFundNote`= '" + SMSFundNote + "',";

                    // Only a non-blank format replaces the stored one; the select always posts one
                    // of its listed patterns.
                    if (ApplicationHelper.hasText(datFormat)) {
                        phrase = phrase + " `DateFormart`= '" + datFormat + "',";
                    }

                    phrase = phrase + " `UseDefaultRegisteredCustomer`= '" + useDefaultRegisteredCustomer + "',";
                    phrase = phrase + " `UseWalkinCustomer`= '" + useWalkinCustomer + "',";
                    phrase = phrase + " `CustomerMobileNumberCompulsory`= '" + customerMobileNumberCompulsory + "',";
                    phrase = phrase + " `UniqueMobileNumbers`= '" + uniqueMobileNumbers + "',";
                    // Stores the value capped at 15 above.
                    phrase = phrase + " `MobileNumberLength`= '" + mobileNumberLength + "',";

                    phrase = phrase + " `UniqueCustomerEmails`= '" + uniqueCustomerEmails + "',";
                    phrase = phrase + " `CustomerEmailCompulsory`= '" + customerEmailCompulsory + "',";
                    phrase = phrase + " `CustomerCoyNameUse`= '" + customerCoyNameUse + "',";
                    phrase = phrase + " `CustomerCoyNameCompulsory`= '" + customerCoyNameCompulsory + "',";
                    phrase = phrase + " `UniqueCustomerCoyName`= '" + uniqueCustomerCoyName + "',";

                    phrase = phrase + " `AllowRCustomerPrice`= '" + allowRCustomerPrice + "',";
                    phrase = phrase + " `AllowWholeSalePriceSwitching`= '" + allowWholeSalePriceSwitching + "',";
                    phrase = phrase + " `AllowSellingPriceVariation`= '" + allowSellingPriceVariation + "',";

                    phrase = phrase + " `CheckPreventSellingBelowCost`= '" + checkPreventSellingBelowCost + "',";
                    phrase = phrase + " `AllowDiscountPriceLevels`= '" + allowDiscountPriceLevels + "',";
                    // Payment, discount and approval flags follow, all unconditional.
                    phrase = phrase + " `RegCustomerPaysComplete`= '" + regCustomerPaysComplete + "',";
                    phrase = phrase + " `TreatOverPaymentAsChange`= '" + treatOverPaymentAsChange + "',";
                    phrase = phrase + " `CustomersMakePaymentsDuringInvoicing`= '" + customersMakePaymentsDuringInvoicing + "',";
                    phrase = phrase + " `DefaultPaymentMethod`= '" + defaultPaymentMethod + "',";
                    phrase = phrase + " `UniqueBankRefNo`= '" + uniqueBankRefNo + "',";
                    phrase = phrase + " `CustomersCanGetDiscountDuringInvoicing`= '" + customersCanGetDiscountDuringInvoicing + "',";
                    phrase = phrase + " `AllowItemDiscountsOnWrite`= '" + allowItemDiscountsOnWrite + "',";
                    phrase = phrase + " `ShowItemDiscountsOnPrintout`= '" + showItemDiscountsOnPrintout + "',";
                    phrase = phrase + " `DirectDiscountEntryAllowed`= '" + directDiscountEntryAllowed + "',";
                    phrase = phrase + " `SpecialDiscountAllowed`= '" + specialDiscountAllowed + "',";
                    phrase = phrase + " `CustomersCanProdSpecDiscRate`= '" + customersCanProdSpecDiscRate + "',";
                    phrase = phrase + " `ExpenseAutoApproved`= '" + expenseAutoApproved + "',";
                    phrase = phrase + " `PVoucherAutoApproved`= '" + pVoucherAutoApproved + "',";
                    phrase = phrase + " `BankLodgementAutoApproved`= '" + BankLodgementAutoApproved + "',";
                    // The authenticity flag is always written, while its barcode type below is
                    // written only when non-blank.
                    phrase = phrase + " `PrintedTransactionAuthenticity`= '" + printedTransactionAuthenticity + "',";
                    if (ApplicationHelper.hasText(printedTransactionAuthenticityBCode)) {
                        phrase = phrase + " `PrintedTransactionAuthenticityBCode`= '" + printedTransactionAuthenticityBCode + "',";
                    }

                    // Stock, service and invoicing flags, all unconditional whatever module flags
                    // the form used to decide which checkboxes to show.
                    phrase = phrase + " `StockExpires`= '" + stockExpires + "',";
                    phrase = phrase + " `TrackServiceParticipants`= '" + trackServiceParticipants + "',";
                    phrase = phrase + " `MaterialUsageRenderedService`= '" + materialUsageRenderedService + "',";
                    phrase = phrase + " `ProductUsageRenderedService`= '" + productUsageRenderedService + "',";
                    phrase = phrase + " `AllowAddNotesToInvoiceItems`= '" + allowAddNotesToInvoiceItems + "',";
                    phrase = phrase + " `EnforceCreditLimitation`= '" + enforceCreditLimitation + "',";
                    phrase = phrase + " `EnforceSupplierCreditLimitation`= '" + enforceSupplierCreditLimitation + "',";
                    phrase = phrase + " `UseDefaultRegisteredSupplier`= '" + useDefaultRegisteredSupplier + "',";
                    phrase = phrase + " `ShowProductsDescInInv`= '" + showProductsDescInInv + "',";
                    phrase = phrase + " `ShowProductsImageInInv`= '" + showProductsImageInInv + "',";
                    phrase = phrase + " `UseVisualInvoicing`= '" + useVisualInvoicing + "',";
                    phrase = phrase + " `ShowOnlyStockAvailableInInvoicing`= '" + showOnlyStockAvailableInInvoicing + "',";
                    phrase = phrase + " `EmailSupplierTransaction`= '" + emailSupplierTransaction + "',";
                    phrase = phrase + " `EmailCustomerTransaction`= '" + emailCustomerTransaction + "',";
                    phrase = phrase + " `EmailCustomerTransactionPDF`= '" + emailCustomerTransactionPDF + "',";
                    phrase = phrase + " `ShowCASH_CREDITonInvoice`= '" + showCASH_CREDITonInvoice + "',";
                    phrase = phrase + " `ShowCustomerInfoOnPrintout`= '" + showCustomerInfoOnPrintout + "',";
                    phrase = phrase + " `ShowCustomerBalanceOnPrintout`= '" + showCustomerBalanceOnPrintout + "',";
                    phrase = phrase + " `ShowCustomerBalanceBFCDOnPrintout`= '" + showCustomerBalanceBFCDOnPrintout + "',";
                    phrase = phrase + " `SupplierJournalAutoExpense`= '" + supplierJournalAutoExpense + "',";
                    phrase = phrase + " `AutoPriceDPlaces`= '" + autoPriceDPlaces + "',";
                    // Referral settings, written every time.
                    phrase = phrase + " `CR_Allowed`= '" + CR_Allowed + "',";
                    phrase = phrase + " `CR_Commision`= '" + CR_Commision + "',";
                    phrase = phrase + " `CR_MaxFrequency`= '" + CR_MaxFrequency + "',";
                    phrase = phrase + " `CR_MinimumAmount`= '" + CR_MinimumAmount + "',";

                    // From here to the layouts, each label is written only if non-blank.
                    if (ApplicationHelper.hasText(quotationLabel)) {
                        phrase = phrase + " `QuotationLabel`= '" + quotationLabel + "',";
                    }
                    if (ApplicationHelper.hasText(fundNoteLabel)) {
                        phrase = phrase + " `FundNoteLabel`= '" + fundNoteLabel + "',";
                    }
                    if (ApplicationHelper.hasText(staffLabel)) {
                        phrase = phrase + " `StaffLabel`= '" + staffLabel + "',";
                    }
                    if (ApplicationHelper.hasText(departmentLabel)) {
                        phrase = phrase + " `DepartmentLabel`= '" + departmentLabel + "',";
                    }
                    if (ApplicationHelper.hasText(userLabel)) {
                        phrase = phrase + " `UserLabel`= '" + userLabel + "',";
                    }
                    if (ApplicationHelper.hasText(customerLabel)) {
                        phrase = phrase + " `CustomerLabel`= '" + customerLabel + "',";
                    }
                    if (ApplicationHelper.hasText(contactNameLabel)) {
                        phrase = phrase + " `ContactNameLabel`= '" + contactNameLabel + "',";
                    }
                    if (ApplicationHelper.hasText(companyNameLabel)) {
                        phrase = phrase + " `CompanyNameLabel`= '" + companyNameLabel + "',";
                    }
                    if (ApplicationHelper.hasText(websiteLabel)) {
                        phrase = phrase + " `WebsiteLabel`= '" + websiteLabel + "',";
                    }
                    if (ApplicationHelper.hasText(specialNotesLabel)) {
                        phrase = phrase + " `SpecialNotesLabel`= '" + specialNotesLabel + "',";
                    }
                    if (ApplicationHelper.hasText(productLabel)) {
                        phrase = phrase + " `ProductLabel`= '" + productLabel + "',";
                    }
                    if (ApplicationHelper.hasText(serviceLabel)) {
                        phrase = phrase + " `ServiceLabel`= '" + serviceLabel + "',";
                    }
                    if (ApplicationHelper.hasText(apptLabel)) {
                        phrase = phrase + " `ApptLabel`= '" + apptLabel + "',";
                    }
                    if (ApplicationHelper.hasText(materialLabel)) {
                        phrase = phrase + " `MaterialLabel`= '" + materialLabel + "',";
                    }
                    if (ApplicationHelper.hasText(categoryLabel)) {
                        phrase = phrase + " `CategoryLabel`= '" + categoryLabel + "',";
                    }
                    if (ApplicationHelper.hasText(classLabel)) {
                        phrase = phrase + " `ClassLabel`= '" + classLabel + "',";
                    }
                    if (ApplicationHelper.hasText(itemNotesLabel)) {
                        phrase = phrase + " `ItemNotesLabel`= '" + itemNotesLabel + "',";
                    }
                    // The thank-you message follows the same rule, so an emptied editor leaves the
                    // old message in place.
                    if (ApplicationHelper.hasText(thankYouMessage)) {
                        phrase = phrase + " `ThankYouMessage`= '" + thankYouMessage + "',";
                    }
                    if (ApplicationHelper.hasText(SalesLabel)) {
                        phrase = phrase + " `SalesLabel`= '" + SalesLabel + "',";
                    }
                    if (ApplicationHelper.hasText(invoiceLabel)) {
                        phrase = phrase + " `InvoiceLabel`= '" + invoiceLabel + "',";
                    }
                    if (ApplicationHelper.hasText(WayBillLabel)) {
                        phrase = phrase + " `WayBillLabel`= '" + WayBillLabel + "',";
                    }
                    if (ApplicationHelper.hasText(PatronizationLabel)) {
                        phrase = phrase + " `PatronizationLabel`= '" + PatronizationLabel + "',";
                    }
                    // The walk-in name is the one unconditional entry in this stretch.
                    phrase = phrase + " `DefaultWalkinCustomerName`= '" + defaultWalkinCustomerName + "',";
                    if (ApplicationHelper.hasText(CompanyLabel)) {
                        phrase = phrase + " `CompanyLabel`= '" + CompanyLabel + "',";
                    }
                    if (ApplicationHelper.hasText(Office_LocationLabel)) {
                        phrase = phrase + " `Office_LocationLabel`= '" + Office_LocationLabel + "',";
                    }
                    if (ApplicationHelper.hasText(WareHouseLabel)) {
                        phrase = phrase + " `WareHouseLabel`= '" + WareHouseLabel + "',";
                    }
                    if (ApplicationHelper.hasText(SupplierLabel)) {
                        phrase = phrase + " `SupplierLabel`= '" + SupplierLabel + "',";
                    }
                    if (ApplicationHelper.hasText(IntakeLabel)) {
                        phrase = phrase + " `IntakeLabel`= '" + IntakeLabel + "',";
                    }

                    // Layout codes are added only when posted with text.
                    if (ApplicationHelper.hasText(printLayout)) {
                        phrase = phrase + " `PrintLayout`= '" + printLayout + "',";
                    }
                    if (ApplicationHelper.hasText(printLayout2)) {
                        phrase = phrase + " `PrintLayout2`= '" + printLayout2 + "',";
                    }
                    if (ApplicationHelper.hasText(printLayout3)) {
                        phrase = phrase + " `PrintLayout3`= '" + printLayout3 + "',";
                    }
                    if (ApplicationHelper.hasText(printLayout4)) {
                        phrase = phrase + " `PrintLayout4`= '" + printLayout4 + "',";
                    }
                    if (ApplicationHelper.hasText(printLayout5)) {
                        phrase = phrase + " `PrintLayout5`= '" + printLayout5 + "',";
                    }
                    // Numeric printer and limit settings are included only when isSet holds.
                    if (ApplicationHelper.isSet(invoiceLinesPerPage)) {
                        phrase = phrase + " `LinePrinterFontSize`= '" + invoiceLinesPerPage + "',";
                    }
                    if (ApplicationHelper.isSet(invoiceLineWidth)) {
                        phrase = phrase + " `LinePrinterWidth`= '" + invoiceLineWidth + "',";
                    }

                    // Doubles go through an isSet overload.
                    if (ApplicationHelper.isSet(a4invoiceWidth)) {
                        phrase = phrase + " `NormalPrinterWidth`= '" + a4invoiceWidth + "',";
                    }
                    if (ApplicationHelper.isSet(a4invoiceHeight)) {
                        phrase = phrase + " `NormalPrinterHeight`= '" + a4invoiceHeight + "',";
                    }

                    if (ApplicationHelper.hasText(printPageFontFamily)) {
                        phrase = phrase + " `PrintPageFontFamily`= '" + printPageFontFamily + "',";
                    }
                    // Header style codes 0 to 5.
                    if (ApplicationHelper.isSet(printHeaderStyle)) {
                        phrase = phrase + " `PrintHeaderStyle`= '" + printHeaderStyle + "',";
                    }

                    // The six reversal and edit limits follow, each guarded by isSet.
                    if (ApplicationHelper.isSet(invoiceRevertionLimit)) {
                        phrase = phrase + " `InvoiceRevertionLimit`= '" + invoiceRevertionLimit + "',";
                    }

                    if (ApplicationHelper.isSet(receiptRevertionLimit)) {
                        phrase = phrase + " `ReceiptRevertionLimit`= '" + receiptRevertionLimit + "',";
                    }
                    if (ApplicationHelper.isSet(expenseEditLimit)) {
                        phrase = phrase + " `ExpenseEditLimit`= '" + expenseEditLimit + "',";
                    }
                    if (ApplicationHelper.isSet(stockIntakeEditLimit)) {
                        phrase = phrase + " `StockIntakeEditLimit`= '" + stockIntakeEditLimit + "',";
                    }
                    if (ApplicationHelper.isSet(journalRevertionLimit)) {
                        phrase = phrase + " `JournalRevertionLimit`= '" + journalRevertionLimit + "',";
                    }                    
                    if (ApplicationHelper.isSet(bankTransRevertionLimit)) {
                        phrase = phrase + " `BankTransRevertionLimit`= '" + bankTransRevertionLimit + "',";
                    }
                    
                    // Mail values are added only when present, which is why the validation above
                    // runs on the raw posted values rather than the stored ones.
                    if (ApplicationHelper.isSet(mailProvider)) {
                        phrase = phrase + " `MailProvider`= '" + mailProvider + "',";
                    }
                    if (ApplicationHelper.hasText(mailUserName)) {
                        phrase = phrase + " `MailUserName`= '" + mailUserName + "',";
                    }
                    // The form always renders MailPassword empty, so this branch runs only when
                    // the user types a new password. Otherwise the stored password is left as it
                    // is.
                    if (ApplicationHelper.hasText(mailPassword)) {
                        phrase = phrase + " `MailPassword`= '" + escapeSqlString(mailPassword) + "',";
                    }
                    if (ApplicationHelper.hasText(mailHost)) {
                        phrase = phrase + " `MailHost`= '" + mailHost + "',";
                    }
                    if (ApplicationHelper.hasText(mailPort)) {
                        phrase = phrase + " `MailPort`= '" + mailPort + "',";
                    }
                    // The SSL mode codes are 0 for none, 1 for SSL/TLS and 2 for STARTTLS.
                    if (ApplicationHelper.isSet(mailUseSSL)) {
                        phrase = phrase + " `MailUseSSL`= '" + mailUseSSL + "',";
                    }
                    if (ApplicationHelper.isSet(mailEnabled)) {
                        phrase = phrase + " `MailEnabled`= '" + mailEnabled + "',";
                    }
                    if (ApplicationHelper.isSet(mailByUsersAcctEnabled)) {
                        phrase = phrase + " `MailByUsersAcctEnabled`= '" + mailByUsersAcctEnabled + "',";
                    }
                    if (ApplicationHelper.isSet(bccAllMailToUserName)) {
                        phrase = phrase + " `BCCAllMailToUserName`= '" + bccAllMailToUserName + "',";
                    }

                    // Header printing and its blank-offset value are guarded separately, so either
                    // can be saved without the other.
                    if (ApplicationHelper.isSet(printHeader)) {
                        phrase = phrase + " `PrintHeader`= '" + printHeader + "',";
                    }
                    if (ApplicationHelper.isSet(noPrintHeaderOffset)) {
                        phrase = phrase + " `NoPrintHeaderOffset`= '" + noPrintHeaderOffset + "',";
                    }
                    // Invoicing flags guarded by isSet, unlike the unconditional toggles written
                    // earlier.
                    if (ApplicationHelper.isSet(invoicedItemsAutoSupplied)) {
                        phrase = phrase + " `InvoicedItemsAutoSupplied`= '" + invoicedItemsAutoSupplied + "',";
                    }
                    if (ApplicationHelper.isSet(buyNXqtyGetNFree)) {
                        phrase = phrase + " `BuyNXqtyGetNFree`= '" + buyNXqtyGetNFree + "',";
                    }
                    if (ApplicationHelper.isSet(invoicedItemsNeedWHMApproval)) {
                        phrase = phrase + " `InvoicedItemsNeedWHMApproval`= '" + invoicedItemsNeedWHMApproval + "',";
                    }
                    // These four print and broadcast toggles are written only when isSet holds,
                    // while the discount flags beside them on the form were written
                    // unconditionally.
                    if (ApplicationHelper.isSet(invoicePrintWareHouse)) {
                        phrase = phrase + " `InvoicePrintWareHouse`= '" + invoicePrintWareHouse + "',";
                    }
                    if (ApplicationHelper.isSet(evetBroadCastAllowed)) {
                        phrase = phrase + " `EvetBroadCastAllowed`= '" + evetBroadCastAllowed + "',";
                    }
                    //SMSNotiBroadCastAllowed EMailNotiBroadCastAllowed
                    if (ApplicationHelper.isSet(smsnotibroadCastAllowed)) {
                        phrase = phrase + " `SMSNotiBroadCastAllowed`= '" + smsnotibroadCastAllowed + "',";
                    }
                    if (ApplicationHelper.isSet(emailnotibroadCastAllowed)) {
                        phrase = phrase + " `EMailNotiBroadCastAllowed`= '" + emailnotibroadCastAllowed + "',";
                    }

                    // Loyalty settings, guarded by isSet.
                    if (ApplicationHelper.isSet(pointAccuSystem)) {
                        phrase = phrase + " `PointAccuSystem`= '" + pointAccuSystem + "',";
                    }
                    // The rates arrive here already defaulted if they were a bare '=', and are
                    // then written only when non-blank.
                    if (ApplicationHelper.hasText(invoiceToPointRate)) {
                        phrase = phrase + " `InvoiceToPointRate`= '" + invoiceToPointRate + "',";
                    }
                    if (ApplicationHelper.hasText(pointToDiscountRate)) {
                        phrase = phrase + " `PointToDiscountRate`= '" + pointToDiscountRate + "',";
                    }
                    if (ApplicationHelper.isSet(minimumPointsRequired)) {
                        phrase = phrase + " `MinimumPointsRequired`= '" + minimumPointsRequired + "',";
                    }
                    if (ApplicationHelper.isSet(sendPointsEarnedSMS)) {
                        phrase = phrase + " `SendPointsEarnedSMS`= '" + sendPointsEarnedSMS + "',";
                    }
                    if (ApplicationHelper.isSet(sendPointsEarnedEMail)) {
                        phrase = phrase + " `SendPointsEarnedEMail`= '" + sendPointsEarnedEMail + "',";
                    }
                    // The six loyalty message texts go in unconditionally.
                    phrase = phrase + " `PointsEarnedSMS`= '" + PointsEarnedSMS + "',";
                    phrase = phrase + " `PointsEarnedEMailSubject`= '" + PointsEarnedEMailSubject + "',";
                    phrase = phrase + " `PointsEarnedEMail`= '" + PointsEarnedEMail + "',";
                    phrase = phrase + " `PointsUsedSMS`= '" + PointsUsedSMS + "',";
                    phrase = phrase + " `PointsUsedEMailSubject`= '" + PointsUsedEMailSubject + "',";
                    phrase = phrase + " `PointsUsedEMail`= '" + PointsUsedEMail + "',";
                    // The last fragment, which leaves the trailing comma that the trim below
                    // removes.
                    phrase = phrase + " `UseInvoiceVerificationApp`= '" + useInvoiceVerificationApp + "',";

                    // Attaches the WHERE clause and strips the dangling comma left by the last
                    // fragment. With locid 7 the finished statement reads: update `companypref`
                    // set `RenderServices`= '1', ... `UseInvoiceVerificationApp`= '0' where
                    // `ConfigID`=7.
                    if (ApplicationHelper.hasText(phrase)) {
                        condition = " where `ConfigID`=" + locid + " ";

                        phrase = ApplicationHelper.trimTrailing(phrase, ',');
                    }

                    // The update and the session flag run in this order. If the UPDATE throws, the
                    // session rows are left untouched.
                    if (ApplicationHelper.hasText(phrase)) {

                        sqlQry = sqlQry + " " + phrase + condition;
                        db.execute(sqlQry);

                        // After the preference row changes, every session row whose LID equals the
                        // edited location gets Widerelogin set to 1.
                        String shortquery = "update `session` set `Widerelogin`=1 where `LID`=" + locid;
                        db.execute(shortquery);
                    }
                    // Reloads the current user's preferences, which may not be the edited
                    // location's. It picks the session's own ConfigID row when present, else row
                    // 1, because the descending sort puts the higher id first and limit 1 keeps
                    // it. With session config 7 and rows 1 and 7 present, row 7 is loaded; if row
                    // 7 is missing, row 1 is. next() is called once to position on that row.
                    rs = db.query(" select * from  `companypref` where `ConfigID`=" + usess.getConfigId() + " OR `ConfigID`=1 order by `ConfigID` desc limit 1");
                    rs.next();

                    // The session's cached preferences are replaced from this row before
                    // saveSettings runs and before the log and message read labels from the
                    // session.
                    usess.loadFromResult(rs);
                    rs.close();

                    ApplicationHelper.saveSettings(request, db, usess);
                    // Logs a sentence built from separately translated words plus the location id.
                    // For example: Edited, the location label, specific, preferences, for, the
                    // location label again, then 7.
                    ApplicationHelper.logActivity(request, usess, db, ApplicationHelper.translateLabel(usess, "Edited") + " "
                            + ApplicationHelper.translateLabel(usess, usess.getLocationLabel()) + " " + ApplicationHelper.translateLabel(usess, "specific") + " "
                            + ApplicationHelper.translateLabel(usess, "preferences") + " " + ApplicationHelper.translateLabel(usess, "for") + " "
                            + ApplicationHelper.translateLabel(usess, usess.getLocationLabel()) + " " + locid);

                    // The success message is set only after every step above has completed without
                    // an exception.
                    usess.setMessage("" + usess.getLocationLabel() + " specific preferences saved ");

                } catch (SQLException sqlx) {

                    // SQL failures go to logSqlError with the connection, the session and this
                    // servlet's info string. This branch sets no message of its own, and the
                    // reload and saveSettings are skipped.
                    ApplicationHelper.logSqlError(db.getConnection(), sqlx, usess, getServletInfo());

                } catch (Exception sqlx) {

                    // Any other failure, notably the ValidationException from the mail checks,
                    // puts its message on the session. A mail-check failure happens before any SQL
                    // runs, so nothing is written.
                    usess.setErrorMessage(sqlx.getMessage());
                }

                // Runs after both success and a caught failure, so every save request returns this
                // short section end rather than the form.
                ApplicationHelper.writeSectionEnd(html, usess, null);
                break;

            // Any mode other than 1 to 5 renders the editing form for locid.
            default:
                //check if existing

                rs = db.query(" select * from  `companypref` where `ConfigID`=" + locid + "");
                // When the location has no preference row yet, row 1 serves as the template. It is
                // copied into a temporary table, its ConfigID is changed and it is inserted back,
                // which copies every column without naming any. The temporary table is dropped
                // straight away, since CREATE TEMPORARY TABLE fails on a connection that still
                // holds one with that name. If row 1 itself is absent, the copy is empty and the
                // query below finds no row.
                if (!rs.next()) {

                    db.execute("CREATE TEMPORARY TABLE `temp_records` select * from `companypref` where `ConfigID`=1");
                    db.execute("update `temp_records` set `ConfigID`=" + locid);
                    db.execute("insert into `companypref` select * from `temp_records`");
                    db.execute("drop TABLE `temp_records`");

                    // Re-queries so rs points at the newly inserted row; all the form code below
                    // reads straight from it.
                    rs = db.query(" select * from  `companypref` where `ConfigID`=" + locid + "");
                    rs.next();
                }

                ApplicationHelper.appendHtml(html, "");

                // The hidden rpMode value of 5 makes submitting this form take the save branch.
                ApplicationHelper.writeHiddenFields(html, usess, prefix, new String[]{"rpMode", "5"});
                // Changing the picker re-requests this page with only a LocationID parameter, so
                // the form is rebuilt for the chosen location.
                ApplicationHelper.writeLocationPicker(html, usess, locid,
                        null, "pU.loadcustomurl(this, 'Admin_Sett_Pref_Loc.jsp?LocationID='+this.value)");

                // **************Page Form************                    
                ApplicationHelper.appendHtml(html, "<div id=\"" + prefix + "tabul\" class=\"nav-tabs-custom\">"
                        + "<ul  class=\"nav nav-tabs\">"
                        + "<li class=\"active\"><a href=\"#" + prefix + "tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(usess, "General") + "</span></a></li> "
                        + "<li><a href=\"#" + prefix + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(usess, "Labels") + "</span></a></li>"
                        + "<li><a href=\"#" + prefix + "tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(usess, "Printing") + "</span></a></li> "
                        + "<li><a href=\"#" + prefix + "tab5\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(usess, "E-Mail") + "</span></a></li> "
                        + "<li><a href=\"#" + prefix + "tab9\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(usess, "SMS") + "</span></a></li> "
                        + "<li><a href=\"#" + prefix + "tab6\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(usess, "Reversals") + "</span></a></li> "
                        + "<li><a href=\"#" + prefix + "tab7\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + usess.getReversalLabel() + "</span></a></li> "
                        + "<li><a href=\"#" + prefix + "tab8\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(usess, "Others") + "</span></a></li> "
                        + "</ul> "
                        + "<div class=\"tab-content\">"
                        + "");

                // The tab panes follow in this order: General, Labels, Printing, tab8 (Others),
                // tab5 (E-Mail), tab9 (SMS), tab6 (Reversals) and tab7. The nav list orders them
                // differently; the prefixed ids, not the order, link each link to its pane.
                ApplicationHelper.appendHtml(html, "<div id=\"" + prefix + "tab1\" class=\"tab-pane active\">");                  // <--------tab

                // Each checkbox is given '1' and '0' and is pre-checked when the stored column
                // equals 1. The save branch reads the same names back, mostly with getIntParam.
                ApplicationHelper.writeCheckbox(html, usess, "RenderServices", "1", "0", rs.getInt("RenderServices") == 1, "We Render Services",
                        null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "UseRawMaterials", "1", "0", rs.getInt("UseRawMaterials") == 1, "We Use Raw Materials",
                        null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "BuySellProducts", "1", "0", rs.getInt("BuySellProducts") == 1, "We buy and sell Products",
                        null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "ProduceProducts", "1", "0", rs.getInt("ProduceProducts") == 1, "We produce what we sell",
                        null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "UseProductAsMaterial", "1", "0", rs.getInt("UseProductAsMaterial") == 1, "We use Products as Raw Materials",
                        null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "UseHotelRoomsManagement", "1", "0", rs.getInt("UseHotelRoomsManagement") == 1, "Use Hotel Room Reservation and Management",
                        null, new String[0]);

                // Shown only for multi-currency sessions, matching the save branch, which reads
                // Currency only then.
                if (usess.isMultiCurrency()) {
                    ApplicationHelper.writeComboField(html, usess, "Currency", rs.getString("Currency"), false,
                            "Default Currency for transactions", null, "");
                }

                // The TaxEnabled checkbox toggles the vatdiv block, which starts hidden when the
                // stored flag is 0. VatRate and VatInclusive live inside it.
                ApplicationHelper.writeCheckbox(html, usess, "TaxEnabled", "1", "0", (rs.getInt("TaxEnabled") == 1), "Use Tax System",
                        "toggleDiv('" + prefix + "vatdiv')", new String[0]);
                ApplicationHelper.appendHtml(html, "<div id=\"" + prefix + "vatdiv\"  style=\"" + (rs.getInt("TaxEnabled") == 0 ? "display:none;" : "") + "\">");
                ApplicationHelper.writeTextInput(html, usess, "VatRate", rs.getString("VatRate"),
                        ApplicationHelper.translate(usess, "Tax Rate(VAT RATE in percentage)"));

                // Option 1 is inclusive: VAT is calculated but not added to the total due. Option
                // 0 is exclusive: VAT is added.
                ApplicationHelper.appendHtml(html, usess,
                        ApplicationHelper.translate(usess, usess.getCustomerLabel() + " VAT Payment Option"),
                        "<select class=\"form-control\" name=\"VatInclusive\" >"
                        + "<option value=\"1\"" + (rs.getInt("VatInclusive") == 1 ? " selected " : "") + " title=\"During transactions, VAT is calculated but not added to the total amout to be paid\" >" + ApplicationHelper.translate(usess, "Vat Inclusive") + "</option>"
                        + "<option value=\"0\"" + (rs.getInt("VatInclusive") == 0 ? " selected " : "") + " title=\"During transactions, VAT is calculated and added to the total amout to be paid\" >" + ApplicationHelper.translate(usess, "Vat Exclusive") + "</option>"
                        + "</select>");

                ApplicationHelper.appendHtml(html, "</div>");

                ApplicationHelper.writeCheckbox(html, usess, "WHTaxEnabled", "1", "0", (rs.getInt("WHTaxEnabled") == 1), "Allow WithHolding-Tax On Invoice/Puchases",
                        null, new String[0]);

                // The stored TZone must be non-null and at least four characters in the '+hh:mm'
                // shape written by the save branch; a shorter value throws from substring. For
                // '-05:45', the sign select gets '-', the hour select 5 and the minute select 45.
                String tZone = rs.getString("TZone");

                int tZone2 = ApplicationHelper.parseInt(tZone.substring(1, 3));
                int tZone3 = ApplicationHelper.parseInt(tZone.substring(4));

                // The hour select offers 00 to 18 and the minute select only 00, 15, 30 and 45. A
                // stored value outside these leaves that select with no option marked selected.
                ApplicationHelper.writeSectionLabel(html, usess, ApplicationHelper.translate(usess, "Time Zone Offset"));
                ApplicationHelper.appendHtml(html, "<span>" + ApplicationHelper.translate(usess, "UTC ") + "</span>"
                        + "<select name=\"TZone1\" > "
                        + "<option value=\"+\" " + (tZone.charAt(0) == '+' ? " selected " : "") + ">+</option>"
                        + "<option value=\"-\" " + (tZone.charAt(0) == '-' ? " selected " : "") + ">-</option>"
                        + "</select> "
                        + "<select name=\"TZone2\" > "
                        + "<option value=\"00\" " + (tZone2 == 0 ? " selected " : "") + ">00</option>"
                        + "<option value=\"01\" " + (tZone2 == 1 ? " selected " : "") + ">01</option>"
                        + "<option value=\"02\" " + (tZone2 == 2 ? " selected " : "") + ">02</option>"
                        + "<option value=\"03\" " + (tZone2 == 3 ? " selected " : "") + ">03</option>"
                        + "<option value=\"04\" " + (tZone2 == 4 ? " selected " : "") + ">04</option>"
                        + "<option value=\"05\" " + (tZone2 == 5 ? " selected " : "") + ">05</option>"
                        + "<option value=\"06\" " + (tZone2 == 6 ? " selected " : "") + ">06</option>"
                        + "<option value=\"07\" " + (tZone2 == 7 ? " selected " : "") + ">07</option>"
                        + "<option value=\"08\" " + (tZone2 == 8 ? " selected " : "") + ">08</option>"
                        + "<option value=\"09\" " + (tZone2 == 9 ? " selected " : "") + ">09</option>"
                        + "<option value=\"10\" " + (tZone2 == 10 ? " selected " : "") + ">10</option>"
                        + "<option value=\"11\" " + (tZone2 == 11 ? " selected " : "") + ">11</option>"
                        + "<option value=\"12\" " + (tZone2 == 12 ? " selected " : "") + ">12</option>"
                        + "<option value=\"13\" " + (tZone2 == 13 ? " selected " : "") + ">13</option>"
                        + "<option value=\"14\" " + (tZone2 == 14 ? " selected " : "") + ">14</option>"
                        + "<option value=\"15\" " + (tZone2 == 15 ? " selected " : "") + ">15</option>"
                        + "<option value=\"16\" " + (tZone2 == 16 ? " selected " : "") + ">16</option>"
                        + "<option value=\"17\" " + (tZone2 == 17 ? " selected " : "") + ">17</option>"
                        + "<option value=\"18\" " + (tZone2 == 18 ? " selected " : "") + ">18</option>"
                        + "</select> "
                        + "<span>:</span>"
                        + "<select name=\"TZone3\" > "
                        + "<option value=\"00\" " + (tZone3 == 0 ? " selected " : "") + ">00</option>"
                        + "<option value=\"15\" " + (tZone3 == 15 ? " selected " : "") + ">15</option>"
                        + "<option value=\"30\" " + (tZone3 == 30 ? " selected " : "") + ">30</option>"
                        + "<option value=\"45\" " + (tZone3 == 45 ? " selected " : "") + ">45</option>"
                        + "</select> ");

                ApplicationHelper.closeFormGroup(html, usess);

                // DateFormart must be non-null here, because equalsIgnoreCase is called on it.
                // Each option's value is the pattern string itself, and a stored pattern not in
                // the list leaves none selected.
                String datFormat = rs.getString("DateFormart");
                ApplicationHelper.appendHtml(html, usess, ApplicationHelper.translate(usess, "Preferred Date Format"), "<select class=\"form-control\" name=\"DateFormart\" >"
                        + " <option value=\"MMM dd, yyyy\" " + (datFormat.equalsIgnoreCase("MMM dd, yyyy") ? " selected " : "") + ">" + ApplicationHelper.translateOption("MMM dd, yyyy") + "</option>"
                        + "<option value=\"yyyy-MM-dd\" " + (datFormat.equalsIgnoreCase("yyyy-MM-dd") ? " selected " : "") + ">" + ApplicationHelper.translateOption("yyyy-MM-dd") + "</option>"
                        + "<option value=\"yyyy/MM/dd\" " + (datFormat.equalsIgnoreCase("yyyy/MM/dd") ? " selected " : "") + ">" + ApplicationHelper.translateOption("yyyy/MM/dd") + "</option>"
                        + "<option value=\"yyyy-MMM-dd\" " + (datFormat.equalsIgnoreCase("yyyy-MMM-dd") ? " selected " : "") + ">" + ApplicationHelper.translateOption("yyyy-MMM-dd") + "</option>"
                        + "<option value=\"dd-MM-yyyy\" " + (datFormat.equalsIgnoreCase("dd-MM-yyyy") ? " selected " : "") + ">" + ApplicationHelper.translateOption("dd-MM-yyyy") + "</option>"
                        + "<option value=\"dd/MM/yyyy\" " + (datFormat.equalsIgnoreCase("dd/MM/yyyy") ? " selected " : "") + ">" + ApplicationHelper.translateOption("dd/MM/yyyy") + "</option>"
                        + "<option value=\"dd-MMM-yyyy\" " + (datFormat.equalsIgnoreCase("dd-MMM-yyyy") ? " selected " : "") + ">" + ApplicationHelper.translateOption("dd-MMM-yyyy") + "</option>"
                        + "<option value=\"MM-dd-yyyy\" " + (datFormat.equalsIgnoreCase("MM-dd-yyyy") ? " selected " : "") + ">" + ApplicationHelper.translateOption("MM-dd-yyyy") + "</option>"
                        + "<option value=\"MM/dd/yyyy\" " + (datFormat.equalsIgnoreCase("MM/dd/yyyy") ? " selected " : "") + ">" + ApplicationHelper.translateOption("MM/dd/yyyy") + "</option>"
                        + "<option value=\"MMM-dd-yyyy\" " + (datFormat.equalsIgnoreCase("MMM-dd-yyyy") ? " selected " : "") + ">" + ApplicationHelper.translateOption("MMM-dd-yyyy") + "</option>"
                        + "<option value=\"dd MMM, yyyy\" " + (datFormat.equalsIgnoreCase("dd MMM, yyyy") ? " selected " : "") + ">" + ApplicationHelper.translateOption("dd MMM, yyyy") + "</option>"
                        + "<option value=\"yy-MMM-dd\" " + (datFormat.equalsIgnoreCase("yy-MMM-dd") ? " selected " : "") + ">" + ApplicationHelper.translateOption("yy-MMM-dd") + "</option>"
                        + "<option value=\"yy/MMM/dd\" " + (datFormat.equalsIgnoreCase("yy/MMM/dd") ? " selected " : "") + ">" + ApplicationHelper.translateOption("yy/MMM/dd") + "</option>"
                        + "<option value=\"dd-MMM-yy\" " + (datFormat.equalsIgnoreCase("dd-MMM-yy") ? " selected " : "") + ">" + ApplicationHelper.translateOption("dd-MMM-yy") + "</option>"
                        + "<option value=\"dd/MMM/yy\" " + (datFormat.equalsIgnoreCase("dd/MMM/yy") ? " selected " : "") + ">" + ApplicationHelper.translateOption("dd/MMM/yy") + "</option>"
                        + "<option value=\"dd MMM, yy\" " + (datFormat.equalsIgnoreCase("dd MMM, yy") ? " selected " : "") + ">" + ApplicationHelper.translateOption("dd MMM, yy") + "</option>"
                        + "<option value=\"MMM-dd-yy\" " + (datFormat.equalsIgnoreCase("MMM-dd-yy") ? " selected " : "") + ">" + ApplicationHelper.translateOption("MMM-dd-yy") + "</option>"
                        + "<option value=\"MMM/dd/yy\" " + (datFormat.equalsIgnoreCase("MMM/dd/yy") ? " selected " : "") + ">" + ApplicationHelper.translateOption("MMM/dd/yy") + "</option>"
                        + "<option value=\"MMM dd, yy\" " + (datFormat.equalsIgnoreCase("MMM dd, yy") ? " selected " : "") + ">" + ApplicationHelper.translateOption("MMM dd, yy") + "</option>"
                        + "</select> ");
                //EvetBroadCastAllowed
                ApplicationHelper.writeCheckbox(html, usess, "EvetBroadCastAllowed", "1", "0", (rs.getInt("EvetBroadCastAllowed") == 1), "Allow Notification BroadCasts ",
                        null, new String[0]);
                
                //SMSNotiBroadCastAllowed EMailNotiBroadCastAllowed
                ApplicationHelper.writeCheckbox(html, usess, "SMSNotiBroadCastAllowed", "1", "0", (rs.getInt("SMSNotiBroadCastAllowed") == 1), "Allow Notification BroadCasts via SMS ",
                        null, new String[0]);
                // The three broadcast checkboxes are saved only when isSet holds.
                ApplicationHelper.writeCheckbox(html, usess, "EMailNotiBroadCastAllowed", "1", "0", (rs.getInt("EMailNotiBroadCastAllowed") == 1), "Allow Notification BroadCasts via EMail",
                        null, new String[0]);
                ApplicationHelper.appendHtml(html, "\n</div>");              // <----------tab  

                //--------------------------TAB2
                ApplicationHelper.appendHtml(html, "       <div id=\"" + prefix + "tab2\" class=\"tab-pane\">\t"); // <--------tab

                // Labels tab. Inputs are sized 30. On save each label is written only when
                // non-blank, so an emptied box leaves the old label in place.
                ApplicationHelper.writeTextInputSized(html, usess, "CompanyLabel", rs.getString("CompanyLabel"), ApplicationHelper.translate(usess, "Preferred Company Label"), 30);
                ApplicationHelper.writeTextInputSized(html, usess, "Office_LocationLabel", rs.getString("Office_LocationLabel"), ApplicationHelper.translate(usess, "Preferred Office Location Label"), 30);

                ApplicationHelper.writeTextInputSized(html, usess, "DepartmentLabel", rs.getString("DepartmentLabel"), ApplicationHelper.translate(usess, "Preferred Department Label"), 30);
                ApplicationHelper.writeTextInputSized(html, usess, "UserLabel", rs.getString("UserLabel"), ApplicationHelper.translate(usess, "Preferred User Label"), 30);
                ApplicationHelper.writeTextInputSized(html, usess, "StaffLabel", rs.getString("StaffLabel"), ApplicationHelper.translate(usess, "Preferred Staff Label"), 30);

                ApplicationHelper.writeTextInputSized(html, usess, "WareHouseLabel", rs.getString("WareHouseLabel"), ApplicationHelper.translate(usess, "Preferred WareHouse Label"), 30);
                ApplicationHelper.writeTextInputSized(html, usess, "SupplierLabel", rs.getString("SupplierLabel"), ApplicationHelper.translate(usess, "Preferred Supplier Label"), 30);

                ApplicationHelper.writeTextInputSized(html, usess, "IntakeLabel", rs.getString("IntakeLabel"), ApplicationHelper.translate(usess, "Preferred Intake(Purchase) Label"), 30);

                ApplicationHelper.writeTextInputSized(html, usess, "ProductLabel", rs.getString("ProductLabel"), ApplicationHelper.translate(usess, "Preferred Product Label"), 30);

                ApplicationHelper.writeTextInputSized(html, usess, "ServiceLabel", rs.getString("ServiceLabel"), ApplicationHelper.translate(usess, "Preferred Service Label"), 30);

                ApplicationHelper.writeTextInputSized(html, usess, "ApptLabel", rs.getString("ApptLabel"), ApplicationHelper.translate(usess, "Preferred Service Appointment Label"), 30);

                ApplicationHelper.writeTextInputSized(html, usess, "MaterialLabel", rs.getString("MaterialLabel"), ApplicationHelper.translate(usess, "Preferred Material Label"), 30);

                ApplicationHelper.writeTextInputSized(html, usess, "CategoryLabel", rs.getString("CategoryLabel"), ApplicationHelper.translate(usess, "Preferred Item-Category Label"), 30);

                ApplicationHelper.writeTextInputSized(html, usess, "ClassLabel", rs.getString("ClassLabel"), ApplicationHelper.translate(usess, "Preferred Item-Class Label"), 30);

                ApplicationHelper.writeTextInputSized(html, usess, "ItemNotesLabel", rs.getString("ItemNotesLabel"), ApplicationHelper.translate(usess, "Preferred Item-Notes Label"), 30);

                ApplicationHelper.appendHtml(html, "<h3>" + ApplicationHelper.translate(usess, "Customer Fields/Display Label Customization") + "</h3>");

                // Rendered with the unsized text input. Unlike the labels, its save is
                // unconditional.
                ApplicationHelper.writeTextInput(html, usess, "DefaultWalkinCustomerName", rs.getString("DefaultWalkinCustomerName"), ApplicationHelper.translate(usess, "Default Walkin Customer's Name"));

                ApplicationHelper.writeTextInputSized(html, usess, "CustomerLabel", rs.getString("CustomerLabel"), ApplicationHelper.translate(usess, "Preferred Customer Label"), 30);

                ApplicationHelper.writeTextInputSized(html, usess, "ContactNameLabel", rs.getString("ContactNameLabel"), ApplicationHelper.translate(usess, "Preferred Contact-Name Label"), 30);

                ApplicationHelper.writeTextInputSized(html, usess, "CompanyNameLabel", rs.getString("CompanyNameLabel"), ApplicationHelper.translate(usess, "Preferred Company-Name Label"), 30);

                ApplicationHelper.writeTextInputSized(html, usess, "WebsiteLabel", rs.getString("WebsiteLabel"), ApplicationHelper.translate(usess, "Preferred Website  Label"), 30);

                ApplicationHelper.writeTextInputSized(html, usess, "SpecialNotesLabel", rs.getString("SpecialNotesLabel"), ApplicationHelper.translate(usess, "Preferred Special-Notes  Label"), 30);
                ApplicationHelper.writeTextInputSized(html, usess, "PatronizationLabel", rs.getString("PatronizationLabel"), ApplicationHelper.translate(usess, "Preferred Patronization Label"), 30);

                ApplicationHelper.appendHtml(html, "<h3>" + ApplicationHelper.translate(usess, "Sales Display Label Customization") + "</h3>");
                // The sales document labels follow the same non-blank rule on save.
                ApplicationHelper.writeTextInputSized(html, usess, "SalesLabel", rs.getString("SalesLabel"), ApplicationHelper.translate(usess, "Preferred Sales Label"), 30);
                ApplicationHelper.writeTextInputSized(html, usess, "InvoiceLabel", rs.getString("InvoiceLabel"), ApplicationHelper.translate(usess, "Preferred Invoice Label"), 30);
                ApplicationHelper.writeTextInputSized(html, usess, "QuotationLabel", rs.getString("QuotationLabel"), ApplicationHelper.translate(usess, "Preferred Quotation Label"), 30);
                ApplicationHelper.writeTextInputSized(html, usess, "FundNoteLabel", rs.getString("FundNoteLabel"), ApplicationHelper.translate(usess, "Preferred Fund-Note Label"), 30);
                ApplicationHelper.writeTextInputSized(html, usess, "WayBillLabel", rs.getString("WayBillLabel"), ApplicationHelper.translate(usess, "Preferred WayBill Label"), 30);

                ApplicationHelper.appendHtml(html, "     </div>");              // <----------tab  

                //--------------------------TAB3
                ApplicationHelper.appendHtml(html, "    <div id=\"" + prefix + "tab3\" class=\"tab-pane\">   \n");

                // The label combines the session's customer label with the translated text. The
                // htmleditable class marks it as one of the fields saved through getHtmlParam.
                ApplicationHelper.writeTextarea(html, usess, "ThankYouMessage", rs.getString("ThankYouMessage"), usess.getCustomerLabel() + "'s " + ApplicationHelper.translate(usess, "Printout Thank You Message"), "htmleditable", false, new String[]{"rows", "2"});

                // All layout selects use the same codes: 0 common page sizes, 1 POS, 3 POS-2, 2
                // custom, listed in that order. The stored integer picks the selected option.
                ApplicationHelper.appendHtml(html, usess, usess.getInvoiceLabel() + " " + ApplicationHelper.translate(usess, "Print-out Layout"), "<select class=\"form-control\" name=\"PrintLayout\"  >"
                        + "<option value=\"0\"" + (rs.getInt("PrintLayout") == 0 ? " selected" : "") + " >Common Layout (A4 , Legal,A5 etc)</option>"
                        + "<option value=\"1\" " + (rs.getInt("PrintLayout") == 1 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "POS Layout") + "</option>"
                        + "<option value=\"3\" " + (rs.getInt("PrintLayout") == 3 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "POS-2 Layout") + "</option>"
                        + "<option value=\"2\" " + (rs.getInt("PrintLayout") == 2 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "Custom Print Layout") + "</option>"
                        + "    </select>");

                // Field naming is not sequential by document: PrintLayout3 is the return printout,
                // PrintLayout2 receipts, PrintLayout4 fund journals and PrintLayout5 payment
                // vouchers.
                ApplicationHelper.appendHtml(html, usess, usess.getReturnLabel() + " " + ApplicationHelper.translate(usess, "Print-out Layout"), "<select class=\"form-control\" name=\"PrintLayout3\"  >"
                        + "<option value=\"0\"" + (rs.getInt("PrintLayout3") == 0 ? " selected" : "") + " >Common Layout (A4 , Legal,A5 etc)</option>"
                        + "<option value=\"1\" " + (rs.getInt("PrintLayout3") == 1 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "POS Layout") + "</option>"
                        + "<option value=\"3\" " + (rs.getInt("PrintLayout3") == 3 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "POS-2 Layout") + "</option>"
                        + "<option value=\"2\" " + (rs.getInt("PrintLayout3") == 2 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "Custom Print Layout") + "</option>"
                        + "    </select>");
                ApplicationHelper.appendHtml(html, usess, ApplicationHelper.translate(usess, "Receipts") + " " + ApplicationHelper.translate(usess, "Print-out Layout"), "<select class=\"form-control\" name=\"PrintLayout2\" >"
                        + "<option value=\"0\"" + (rs.getInt("PrintLayout2") == 0 ? " selected" : "") + " >Common Layout (A4 , Legal,A5 etc)</option>"
                        + "<option value=\"1\" " + (rs.getInt("PrintLayout2") == 1 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "POS Printer") + "</option>"
                        + "<option value=\"3\" " + (rs.getInt("PrintLayout2") == 3 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "POS-2 Layout") + "</option>"
                        + "<option value=\"2\" " + (rs.getInt("PrintLayout2") == 2 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "Custom Print Layout") + "</option>"
                        + "    </select> \n");

                ApplicationHelper.appendHtml(html, usess, "Fund " + usess.getJournalLabel() + "s " + ApplicationHelper.translate(usess, "Print-out Layout"), "<select class=\"form-control\" name=\"PrintLayout4\" >"
                        + "<option value=\"0\"" + (rs.getInt("PrintLayout4") == 0 ? " selected" : "") + " >Common Layout (A4 , Legal,A5 etc)</option>"
                        + "<option value=\"1\" " + (rs.getInt("PrintLayout4") == 1 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "POS Layout") + "</option>"
                        + "<option value=\"3\" " + (rs.getInt("PrintLayout4") == 3 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "POS-2 Layout") + "</option>"
                        + "<option value=\"2\" " + (rs.getInt("PrintLayout4") == 2 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "Custom Print Layout") + "</option>"
                        + "    </select> \n");

                ApplicationHelper.appendHtml(html, usess, "Payment-Voucher " + ApplicationHelper.translate(usess, "Print-out Layout"), "<select class=\"form-control\" name=\"PrintLayout5\" >"
                        + "<option value=\"0\"" + (rs.getInt("PrintLayout5") == 0 ? " selected" : "") + " >Common Layout (A4 , Legal,A5 etc)</option>"
                        + "<option value=\"1\" " + (rs.getInt("PrintLayout5") == 1 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "POS Layout") + "</option>"
                        + "<option value=\"3\" " + (rs.getInt("PrintLayout5") == 3 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "POS-2 Layout") + "</option>"
                        + "<option value=\"2\" " + (rs.getInt("PrintLayout5") == 2 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "Custom Print Layout") + "</option>"
                        + "    </select> \n");

                // POS sizing inputs. Their values go back through getIntSetting and are written
                // only when isSet holds.
                ApplicationHelper.appendHtml(html, "    <div id=\"" + prefix + "posprinter\" > ");
                ApplicationHelper.writeTextInput(html, usess, "LinePrinterFontSize", rs.getString("LinePrinterFontSize"),
                        ApplicationHelper.translate(usess, "POS Layout Font Size(in PX)"));
                ApplicationHelper.writeTextInput(html, usess, "LinePrinterWidth", rs.getString("LinePrinterWidth"),
                        ApplicationHelper.translate(usess, "POS Layout Page Width (in Inches)"));
                ApplicationHelper.appendHtml(html, "</div> ");

                // The preview thumbnail is emitted only when an image name is stored, and it is
                // loaded from res/img/items.
                ApplicationHelper.writeImagePicker(html, usess, "imagepicker", "BackgroundImagePrint", rs.getString("BackgroundImagePrint"),
                        "Background Image on Printouts", false, false,
                        (ApplicationHelper.hasText(rs.getString("BackgroundImagePrint"))
                                ? "<div class=' text-center bordered'><img src='res/img/items/" + rs.getString("BackgroundImagePrint")
                                + "' class='img-squared ThumbImage'/></div>" : ""), new String[0]);

                // The option list is colon-separated, with ':' as the delimiter argument, because
                // the font-family entries themselves contain commas. For example,
                // 'Arial,Tahoma,Helvetica,sans-serif' is one option. The extra attributes cap the
                // input at 50 characters.
                ApplicationHelper.comboField(html, usess, "PrintPageFontFamily", rs.getString("PrintPageFontFamily"), "Print Page Font Family", true,
                        "Arial,Tahoma,Helvetica,sans-serif:Arial,sans-serif:Arial Black, sans-serif:Comic Sans-MS, sans-serif:cursive, sans-serif:Verdana, sans-serif:Geneva, sans-serif:Impact, sans-serif:Charcoal, sans-serif:Trebuchet MS, sans-serif:Helvetica, sans-serif:Helvetica Neue, sans-serif:Lato, sans-serif:Roboto, sans-serif:sans-serif:Times New Roman, serif:Times, serif:Georgia, serif:Palatino Linotype, serif:Book Antiqua, serif:Palatino, serif:serif:Courier, monospace:Courier New, monospace:Lucida Console, monospace:Monaco, monospace:monospace",
                        ":", new String[]{"maxlength", "50"});

                // The checkbox toggles both option blocks at once, and they start in opposite
                // states. noprintheaderoptions is hidden when PrintHeader is 1 and
                // printheaderoptions when it is 0, so exactly one is visible at a time.
                ApplicationHelper.writeCheckbox(html, usess, "PrintHeader", "1", "0", (rs.getInt("PrintHeader") == 1),
                        "Transaction Printout, print page header", "toggleDiv('" + prefix + "noprintheaderoptions');toggleDiv('" + prefix + "printheaderoptions');",
                        new String[0]);
                ApplicationHelper.appendHtml(html, "<div id=\"" + prefix + "noprintheaderoptions\" style=\"" + (rs.getInt("PrintHeader") == 1 ? "display:none;" : "") + "\" >");
                ApplicationHelper.appendHtml(html, "<p class=\"center right\">" + ApplicationHelper.translate(usess, "What offset/margin should be left blank at the top") + "</p>");
                // The inch offset goes back as a double and is written when isSet holds.
                ApplicationHelper.writeTextInput(html, usess, "NoPrintHeaderOffset", rs.getString("NoPrintHeaderOffset"),
                        ApplicationHelper.translate(usess, "Blank header print offset (in inches)"));
                ApplicationHelper.appendHtml(html, "</div>");

                ApplicationHelper.appendHtml(html, "<div id=\"" + prefix + "printheaderoptions\" style=\"border:1px solid #ccc;padding-left:20px;padding-top:10px;" + (rs.getInt("PrintHeader") == 0 ? "display:none;" : "") + "\" >");
                // Header style codes 0 to 5 each describe a logo, company-info and title
                // arrangement.
                ApplicationHelper.appendHtml(html, usess, ApplicationHelper.translate(usess, " Header Style"), "<select class=\"form-control\" name=\"PrintHeaderStyle\"  >"
                        + "<option value=\"0\"" + (rs.getInt("PrintHeaderStyle") == 0 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "Company info left centered, Logo right") + "</option>"
                        + "<option value=\"1\" " + (rs.getInt("PrintHeaderStyle") == 1 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "Company info right centered, Logo left") + "</option>"
                        + "<option value=\"2\" " + (rs.getInt("PrintHeaderStyle") == 2 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "Big Logo left, Company info right and small,Transaction Title under ") + "</option>"
                        + "<option value=\"3\" " + (rs.getInt("PrintHeaderStyle") == 3 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "Big Logo right, Company info left and small,Transaction Title under ") + "</option>"
                        + "<option value=\"4\" " + (rs.getInt("PrintHeaderStyle") == 4 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "Transaction Title right, Big Logo left, Company info left and small ") + "</option>"
                        + "<option value=\"5\" " + (rs.getInt("PrintHeaderStyle") == 5 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "Transaction Title left, Big Logo right, Company info right and small") + "</option>"

                        + "    </select>");
                // These print toggles sit inside printheaderoptions, so they are visible only
                // while the header is printed.
                ApplicationHelper.writeCheckbox(html, usess, "PrintCompanyLogo", "1", "0", (rs.getInt("PrintCompanyLogo") == 1),
                        "Print " + usess.getCompanyLabel() + " logo",
                        null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "PrintCompanyName", "1", "0", (rs.getInt("PrintCompanyName") == 1),
                        "Print " + usess.getCompanyLabel() + " name",
                        null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "PrintLocationNameAsCompanyName", "1", "0", (rs.getInt("PrintLocationNameAsCompanyName") == 1),
                        "Print " + usess.getLocationLabel() + " name as " + usess.getCompanyLabel() + " name",
                        null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "PrintLocationSpecific", "1", "0", (rs.getInt("PrintLocationSpecific") == 1),
                        "Print " + usess.getLocationLabel() + " specific information",
                        null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "PrintWaterMark", "1", "0", (rs.getInt("PrintWaterMark") == 1),
                        "Print " + usess.getCompanyLabel() + " name as background watermark", null, new String[0]);
                // Closes printheaderoptions.
                ApplicationHelper.appendHtml(html, "</div>");

                // The customer printout toggles sit outside both header blocks and are always
                // visible.
                ApplicationHelper.writeCheckbox(html, usess, "ShowCustomerInfoOnPrintout", "1", "0", (rs.getInt("ShowCustomerInfoOnPrintout") == 1),
                        "Transaction Printouts, show  " + usess.getCustomerLabel() + "'s Information", null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "ShowCustomerBalanceOnPrintout", "1", "0", (rs.getInt("ShowCustomerBalanceOnPrintout") == 1),
                        "Transaction Printouts, show  " + usess.getCustomerLabel() + "'s Current Balance", null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "ShowCustomerBalanceBFCDOnPrintout", "1", "0", (rs.getInt("ShowCustomerBalanceBFCDOnPrintout") == 1),
                        "Transaction Printouts, show " + usess.getCustomerLabel() + "'s Balance Brought Forward/Carried Down", null, new String[0]);

                // The getter labels are interpolated untranslated into these captions.
                ApplicationHelper.writeCheckbox(html, usess, "ShowCASH_CREDITonInvoice", "1", "0", (rs.getInt("ShowCASH_CREDITonInvoice") == 1),
                        "" + usess.getInvoiceLabel() + " Printouts, add  CASH or CREDIT  to " + usess.getInvoiceLabel() + " Title", null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "InvoicePrintWareHouse", "1", "0", (rs.getInt("InvoicePrintWareHouse") == 1),
                        "" + usess.getInvoiceLabel() + " Printout, print the " + usess.getWarehouseLabel() + " column", null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "ShowProductsDescInInv", "1", "0", (rs.getInt("ShowProductsDescInInv") == 1),
                        "Show Product/" + usess.getItemLabel() + " full description in " + usess.getInvoiceLabel()+" print-outs", null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "ShowProductsImageInInv", "1", "0", (rs.getInt("ShowProductsImageInInv") == 1),
                        "Show Product/" + usess.getItemLabel() + " image in " + usess.getInvoiceLabel()+" print-outs", null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "LogShowReopenedPrintouts", "1", "0", (rs.getInt("LogShowReopenedPrintouts") == 1),
                        "Log and Show Re-Opened Transaction Printouts", null, new String[0]);

                // Toggles BARCODEdiv, which starts hidden when the flag is 0.
                ApplicationHelper.writeCheckbox(html, usess, "PrintedTransactionAuthenticity", "1", "0", (rs.getInt("PrintedTransactionAuthenticity") == 1),
                        "Printout Authenticity Verification System",
                        "toggleDiv('" + prefix + "BARCODEdiv')", new String[0]);

                // Must be non-null, because equalsIgnoreCase is called on it below.
                String barcodeType = rs.getString("PrintedTransactionAuthenticityBCode");

                ApplicationHelper.appendHtml(html, "<div id=\"" + prefix + "BARCODEdiv\" style=\"" + (rs.getInt("PrintedTransactionAuthenticity") == 0 ? "display:none;" : "") + "\" >");
                // Barcode options are QR, Code128, Code128A and Code128B. The save writes the
                // choice only when non-blank.
                ApplicationHelper.appendHtml(html, usess, ApplicationHelper.translate(usess, "Printout authenticity verification BARCODE type"), "<select class=\"form-control\" name=\"PrintedTransactionAuthenticityBCode\" > "
                        + "\t\t\t\t<option value=\"QR\" " + (barcodeType.equalsIgnoreCase("QR") ? " selected " : "") + ">" + ApplicationHelper.translate(usess, "QR Code") + "</option>"
                        + "\t\t\t\t<option value=\"Code128\" " + (barcodeType.equalsIgnoreCase("Code128") ? " selected " : "") + ">" + ApplicationHelper.translate(usess, "Code128") + "</option>"
                        + "\t\t\t\t<option value=\"Code128A\" " + (barcodeType.equalsIgnoreCase("Code128A") ? " selected " : "") + ">" + ApplicationHelper.translate(usess, "Code128A") + "</option>"
                        + "\t\t\t\t<option value=\"Code128B\" " + (barcodeType.equalsIgnoreCase("Code128B") ? " selected " : "") + ">" + ApplicationHelper.translate(usess, "Code128B") + "</option>"
                        + "</select> ");
                // Closes BARCODEdiv. The next append closes the Printing pane and opens tab8 in
                // the same string.
                ApplicationHelper.appendHtml(html, "</div>");

                //--------------------------TAB8
                ApplicationHelper.appendHtml(html, "</div><div id=\"" + prefix + "tab8\" class=\"tab-pane\">   \n");

                // Others tab: auto-approval switches for expenses, payment vouchers and bank
                // lodgements.
                ApplicationHelper.writeCheckbox(html, usess, "ExpenseAutoApproved", "1", "0", (rs.getInt("ExpenseAutoApproved") == 1),
                        "Expenses are automatically approved", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "PVoucherAutoApproved", "1", "0", (rs.getInt("PVoucherAutoApproved") == 1),
                        "Payment Vouchers are automatically approved", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "BankLodgementAutoApproved", "1", "0", (rs.getInt("BankLodgementAutoApproved") == 1),
                        "Bank Lodgements are automatically approved", null, new String[0]);

                // Supplier options, saved unconditionally.
                ApplicationHelper.writeCheckbox(html, usess, "UseDefaultRegisteredSupplier", "1", "0", (rs.getInt("UseDefaultRegisteredSupplier") == 1),
                        "Show Default Registered " + usess.getSupplierLabel() + " During Transactions", null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "EnforceSupplierCreditLimitation", "1", "0", (rs.getInt("EnforceSupplierCreditLimitation") == 1),
                        "Enforce " + usess.getSupplierLabel() + "s Credit Limitation During Transactions", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "SupplierJournalAutoExpense", "1", "0", (rs.getInt("SupplierJournalAutoExpense") == 1),
                        "Always register expenditure when writing " + usess.getSupplierLabel() + "s DEBIT journal", null, new String[0]);

                // These three checkboxes appear only when products or stock are enabled, yet the
                // save branch writes StockExpires, BarcodeScanner and UseInvoiceVerificationApp on
                // every submit. With both modules off, the stored values follow what the helpers
                // return for names that were not posted.
                if (usess.isProductsEnabled() == 1 || usess.isStockEnabled() == 1) {
                    ApplicationHelper.writeCheckbox(html, usess, "StockExpires", "1", "0", (rs.getInt("StockExpires") == 1), "Products/Stocks Can Expire",
                            null, new String[0]);

                    ApplicationHelper.writeCheckbox(html, usess, "BarcodeScanner", "1", "0", (rs.getInt("BarcodeScanner") == 1), "Use BarCode Scanner",
                            null, new String[0]);

                    ApplicationHelper.writeCheckbox(html, usess, "UseInvoiceVerificationApp", "1", "0", (rs.getInt("UseInvoiceVerificationApp") == 1), "Use " + usess.getInvoiceLabel() + " Verification App",
                            null, new String[0]);

                }

                // Closes the Others pane, before the E-Mail pane opens.
                ApplicationHelper.appendHtml(html, "\n</div>");              // <----------tab
                //--------------------------TAB5
                ApplicationHelper.appendHtml(html, "    <div id=\"" + prefix + "tab5\" class=\"tab-pane\">   \n");

                // E-Mail tab. MailEnabled gates the host and username checks in the save branch.
                ApplicationHelper.writeCheckbox(html, usess, "MailEnabled", "1", "0", (rs.getInt("MailEnabled") == 1), "Allow Mail Sending", null, new String[0]);
                
                ApplicationHelper.writeCheckbox(html, usess, "EmailSupplierTransaction", "1", "0", (rs.getInt("EmailSupplierTransaction") == 1),
                        "Instantly send " + usess.getSupplierLabel() + " Transaction Printouts via Email", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "EmailCustomerTransaction", "1", "0", (rs.getInt("EmailCustomerTransaction") == 1),
                        "Instantly send " + usess.getCustomerLabel() + " Transaction Printouts via Email", null, new String[0]);

                // The value 1 sends a PDF attachment and 0 puts HTML in the mail body.
                ApplicationHelper.appendHtml(html, usess, usess.getSupplierLabel() + "/" + usess.getCustomerLabel() + " " + ApplicationHelper.translate(usess, "Transaction Email content format"), "<select class=\"form-control\" name=\"EmailCustomerTransactionPDF\" >"
                        + "<option value=\"1\"" + (rs.getInt("EmailCustomerTransactionPDF") == 1 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "PDF attachment") + "</option>"
                        + "<option value=\"0\"" + (rs.getInt("EmailCustomerTransactionPDF") == 0 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "HTML in mail body") + "</option>"
                        + "    </select>");
                //mailProvider
                ApplicationHelper.appendHtml(html, usess, ApplicationHelper.translate(usess, "Mail Service Provider"), "<select class=\"form-control\" name=\"MailProvider\" "
                        + "onchange=\" if(this.value=='0') $('#" + prefix + "othermailproviders').show(); else $('#" + prefix + "othermailproviders').hide(); \" > "
                        + "    <option value=\"0\" " + (rs.getInt("MailProvider") == 0 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "Custom Mail Host") + "</option> "
                        + (ApplicationHelper.erpMailEnabled ? "     <option value=\"5\" " + (rs.getInt("MailProvider") == 5 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "ERPREV Mail Service ") + "</option> " : "")
                        + "</select> ");

                // Kept outside the provider-specific div so it stays visible for any provider,
                // matching the save check that requires it whenever mail is enabled.
                ApplicationHelper.writeEmailInput(html, usess, "MailUserName", rs.getString("MailUserName"),
                        ApplicationHelper.translate(usess, "Mail Username(Reply-To Address)"));

                // othermailproviders holds the password, host, port, SSL and personal-account
                // options. It starts hidden only when erpMailEnabled is true and the stored
                // provider is above 0. The provider select's onchange shows it for value 0 and
                // hides it otherwise. This matches the save check, which waives the host only for
                // provider 5.
                ApplicationHelper.appendHtml(html, "    <div id=\"" + prefix + "othermailproviders\" style=\"");
                if (ApplicationHelper.erpMailEnabled && rs.getInt("MailProvider") > 0) {
                    ApplicationHelper.appendHtml(html, "display:none");
                }
                ApplicationHelper.appendHtml(html, "\"> ");
                // Always rendered empty, so a save without a typed password keeps the stored one.
                ApplicationHelper.writeTextInput(html, usess, "MailPassword", "", ApplicationHelper.translate(usess, "Mail Password"));
                ApplicationHelper.writeEmailInputFlag(html, usess, "MailHost", rs.getString("MailHost"),
                        ApplicationHelper.translate(usess, "Mail Host"), false);
                ApplicationHelper.writeTextInput(html, usess, "MailPort", rs.getString("MailPort"), ApplicationHelper.translate(usess, "Mail Port"));
                // The codes and captions are given as parallel comma lists: 0 None, 1 SSL/TLS, 2
                // STARTTLS.
                ApplicationHelper.writeSelectOptions(html, usess, "MailUseSSL", rs.getString("MailUseSSL"),
                        "Mail server requires SSL/TLS connection", false, "0,1,2", "None,SSL/TLS,STARTTLS", new String[0]);

                // Inside the custom-host block, so it is hidden along with that block.
                ApplicationHelper.writeCheckbox(html, usess, "MailByUsersAcctEnabled", "1", "0", (rs.getInt("MailByUsersAcctEnabled") == 1),
                        "Allow " + usess.getUserLabel() + "s  use their personal e-mail accounts for  sending emails", null, new String[0]);
                // Closes othermailproviders.
                ApplicationHelper.appendHtml(html, "\n</div> \n");

                // Outside the custom-host block; it refers to the MailUserName field, which stays
                // visible.
                ApplicationHelper.writeCheckbox(html, usess, "BCCAllMailToUserName", "1", "0", (rs.getInt("BCCAllMailToUserName") == 1),
                        "BCC All Sent Mails to the Mail-Username specified above", null, new String[0]);

                ApplicationHelper.appendHtml(html, "\n</div>");              // <----------tab

                //--------------------------TAB9
                ApplicationHelper.appendHtml(html, "    <div id=\"" + prefix + "tab9\" class=\"tab-pane\">   \n");
                // SMS tab. SMSEnabled is saved unconditionally.
                ApplicationHelper.writeCheckbox(html, usess, "SMSEnabled", "1", "0", (rs.getInt("SMSEnabled") == 1),
                        "Allow Sending of SMS", null, new String[0]);

                // The sender input is sized 11.
                ApplicationHelper.writeTextInputSized(html, usess, "SMSSender", rs.getString("SMSSender"), ApplicationHelper.translate(usess, "Sender Name/Title"), 11);

                // Explains the tokens the stored API URL must contain: [MOBILE], [SENDER] and
                // [MESSAGE].
                ApplicationHelper.appendHtml(html, "<div class='callout callout-info '>"
                        + ApplicationHelper.translate(usess, "The part where the Mobile Number would be should be replaced with") + " [MOBILE]<br/>"
                        + ApplicationHelper.translate(usess, "The part where the Sender would be should be replaced with") + " [SENDER]<br/>"
                        + ApplicationHelper.translate(usess, "The part where the Message would be should be replaced with") + " [MESSAGE] "
                        + "<br/>eg http://thesmsapiurl.com/sms?username=username&password=password&mobile=[MOBILE]&sender=[SENDER]&message=[MESSAGE]"
                        + "</div>");
                // Rendered as plain text and saved raw, then escaped into the UPDATE.
                ApplicationHelper.writeTextarea(html, usess, "SMSAPIURL", rs.getString("SMSAPIURL"),
                        ApplicationHelper.translate(usess, "SMS API"), null, false, new String[]{"rows", "4"});
                ApplicationHelper.writeCheckbox(html, usess, "SMSCustomerTransaction", "1", "0", (rs.getInt("SMSCustomerTransaction") == 1),
                        "Instantly send " + usess.getCustomerLabel() + " Transaction status via SMS", null, new String[0]);

                // Lists the insert tokens available to the four transaction messages below.
                ApplicationHelper.appendHtml(html, "\n<div class='callout callout-info'>"
                        + ApplicationHelper.translate(usess, "You can use the following insert-parameters to construct the message") + ": <br/>"
                        + "[CONTACTNAME], [TRANSACTIONTYPE], [TRANSACTIONID], [AMOUNT], [CUSTOMERID], [DESCRIPTION], [AMOUNTPAID], [CURRENTBALANCE]"
                        + "</div>");

                // The registered-customer and walk-in invoice messages are stored separately, as
                // SMSInvoice and SMSInvoiceW.
                ApplicationHelper.writeTextarea(html, usess, "SMSInvoice", rs.getString("SMSInvoice"),
                        ApplicationHelper.translate(usess, "Registered") + " " + usess.getCustomerLabel() + "'s " + usess.getInvoiceLabel() + " " + ApplicationHelper.translate(usess, "transaction alert message"), null, false, new String[]{"rows", "3"});
                
                ApplicationHelper.writeTextarea(html, usess, "SMSInvoiceW", rs.getString("SMSInvoiceW"),
                        ApplicationHelper.translate(usess, "Walkin") + " " + usess.getCustomerLabel() + "'s " + usess.getInvoiceLabel() + " " + ApplicationHelper.translate(usess, "transaction alert message"), null, false, new String[]{"rows", "3"});

                // Receipt and journal messages; both are written unconditionally on save.
                ApplicationHelper.writeTextarea(html, usess, "SMSReceipt", rs.getString("SMSReceipt"),
                        ApplicationHelper.translate(usess, "Payment Receipt") + " " + ApplicationHelper.translate(usess, "transaction alert message"), null, false, new String[]{"rows", "3"});

                ApplicationHelper.writeTextarea(html, usess, "SMSFundNote", rs.getString("SMSFundNote"),
                        usess.getJournalLabel() + " " + ApplicationHelper.translate(usess, "transaction alert message"), null, false, new String[]{"rows", "3"});

                // Closes the SMS pane and opens tab6, Reversals, in one append, with a note that 0
                // disables the action.
                ApplicationHelper.appendHtml(html, "</div><div id=\"" + prefix + "tab6\" class=\"tab-pane\"> "//<--------tab
                        + "<div class='callout callout-info center'>"
                        + ApplicationHelper.translate(usess, "NOTE: You can enter 0 to completely disable Revertion/Cancellation/Editing/Deletion  where applicable")
                        + "</div>");
                // Each limit is an integer day count, and the same trailing argument, 2000, is
                // passed to all six fields.
                ApplicationHelper.writeIntegerField(html, usess, "InvoiceRevertionLimit", rs.getString("InvoiceRevertionLimit"),
                        ApplicationHelper.translate(usess, "Days after which an " + usess.getInvoiceLabel() + "/" + usess.getReturnLabel() + " cannot be Reverted/Canceled"), 2000);
                ApplicationHelper.writeIntegerField(html, usess, "ReceiptRevertionLimit", rs.getString("ReceiptRevertionLimit"),
                        ApplicationHelper.translate(usess, "Days after which a Payment Receipt  cannot be Reverted/Canceled"), 2000);

                ApplicationHelper.writeIntegerField(html, usess, "JournalRevertionLimit", rs.getString("JournalRevertionLimit"),
                        ApplicationHelper.translate(usess, "Days after which a " + usess.getJournalLabel() + " Transaction  cannot be Reverted/Canceled"), 2000);

                ApplicationHelper.writeIntegerField(html, usess, "ExpenseEditLimit", rs.getString("ExpenseEditLimit"),
                        ApplicationHelper.translate(usess, "Days after which an Expense/Payment-Voucher record  cannot be Edited/Deleted"), 2000);
                
                ApplicationHelper.writeIntegerField(html, usess, "StockIntakeEditLimit", rs.getString("StockIntakeEditLimit"),
                        ApplicationHelper.translate(usess, "Days after which a Stock-Intake/Transfers/Adjustment Record   cannot be Edited/Deleted"), 2000);

                ApplicationHelper.writeIntegerField(html, usess, "BankTransRevertionLimit", rs.getString("BankTransRevertionLimit"),
                        ApplicationHelper.translate(usess, "Days after which Bank Lodgements/Withdrawals   cannot be Edited/Deleted"), 2000);
                

                // Closes Reversals and opens tab7, whose tab caption comes from getReversalLabel.
                ApplicationHelper.appendHtml(html, "</div>"+ "<div id=\"" + prefix + "tab7\" class=\"tab-pane\"> ");                  // <--------tab     
                // The service checkboxes depend on the session's module flags. Participant
                // tracking needs services, material usage needs materials and services, and
                // product usage needs product usage and services.
                if (usess.isServicesEnabled() == 1) {
                    ApplicationHelper.writeCheckbox(html, usess, "TrackServiceParticipants", "1", "0", (rs.getInt("TrackServiceParticipants") == 1),
                            "Track " + usess.getStaffLabel() + " participation in rendered " + usess.getItemLabel() + "(s)", null, new String[0]);
                }
                if (usess.isMaterialsEnabled() == 1 && usess.isServicesEnabled() == 1) {
                    ApplicationHelper.writeCheckbox(html, usess, "MaterialUsageRenderedService", "1", "0", (rs.getInt("MaterialUsageRenderedService") == 1),
                            "Auto register " + usess.getMaterialLabel() + " usage for rendered " + usess.getItemLabel() + "(s)", null, new String[0]);
                }
                if (usess.isProductUsageEnabled() == 1 && usess.isServicesEnabled() == 1) {
                    ApplicationHelper.writeCheckbox(html, usess, "ProductUsageRenderedService", "1", "0", (rs.getInt("ProductUsageRenderedService") == 1),
                            "Auto register " + usess.getProductLabel() + " usage for rendered " + usess.getItemLabel() + "(s)", null, new String[0]);
                }
                // Customer credit and record rules; every one is saved unconditionally.
                ApplicationHelper.writeCheckbox(html, usess, "EnforceCreditLimitation", "1", "0", (rs.getInt("EnforceCreditLimitation") == 1),
                        "Enforce Registered " + usess.getCustomerLabel() + "s Credit Limitation During Transactions", null, new String[0]);

                // Mobile-number rules, which the length field below completes.
                ApplicationHelper.writeCheckbox(html, usess, "CustomerMobileNumberCompulsory", "1", "0", (rs.getInt("CustomerMobileNumberCompulsory") == 1),
                        ""+usess.getCustomerLabel() + " Mobile Number is compulsory" , null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "UniqueMobileNumbers", "1", "0", (rs.getInt("UniqueMobileNumbers") == 1),
                        ""+usess.getCustomerLabel() + " Mobile Numbers should be unique", null, new String[0]);

                // The label says 0 means ignore, and the save caps values above 15.
                ApplicationHelper.writeNumberField(html, usess, "MobileNumberLength", rs.getString("MobileNumberLength"),
                        ApplicationHelper.translate(usess, "Mobile Number Fixed Length ( enter 0 to ignore )"));

                ApplicationHelper.writeCheckbox(html, usess, "CustomerEmailCompulsory", "1", "0", (rs.getInt("CustomerEmailCompulsory") == 1),
                        ""+usess.getCustomerLabel() + " E-Mail is compulsory" , null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "UniqueCustomerEmails", "1", "0", (rs.getInt("UniqueCustomerEmails") == 1),
                        ""+usess.getCustomerLabel() + " E-Mail should be unique", null, new String[0]);
                // The three company-name rules use getCoyNameLabel in their captions.
                ApplicationHelper.writeCheckbox(html, usess, "CustomerCoyNameUse", "1", "0", (rs.getInt("CustomerCoyNameUse") == 1),
                        "Allow use of " + usess.getCustomerLabel() + " " + usess.getCoyNameLabel() + "", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "CustomerCoyNameCompulsory", "1", "0", (rs.getInt("CustomerCoyNameCompulsory") == 1),
                        ""+usess.getCustomerLabel() + " " + usess.getCoyNameLabel() + " is compulsory", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "UniqueCustomerCoyName", "1", "0", (rs.getInt("UniqueCustomerCoyName") == 1),
                        ""+usess.getCustomerLabel() + " " + usess.getCoyNameLabel() + " should be unique", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "UseDefaultRegisteredCustomer", "1", "0", (rs.getInt("UseDefaultRegisteredCustomer") == 1),
                        "Show Default Registered " + usess.getCustomerLabel() + " During Transactions", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "UseWalkinCustomer", "1", "0", (rs.getInt("UseWalkinCustomer") == 1),
                        "Allow use of Walkin-" + usess.getCustomerLabel() + " During Transactions", null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "AllowAddNotesToInvoiceItems", "1", "0", (rs.getInt("AllowAddNotesToInvoiceItems") == 1),
                        "Allow additional notes in " + usess.getInvoiceLabel() + " items", null, new String[0]);

                // Price-rate and price-switching options; each checkbox maps one-to-one to a
                // column.
                ApplicationHelper.writeCheckbox(html, usess, "CustomersCanProdSpecDiscRate", "1", "0", (rs.getInt("CustomersCanProdSpecDiscRate") == 1),
                        "" + usess.getCustomerLabel() + "s  can get  Specific  Price-Rates for " + usess.getProductLabel() + "(s)/" + usess.getItemLabel() + "(s)",
                        null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "AllowDiscountPriceLevels", "1", "0", (rs.getInt("AllowDiscountPriceLevels") == 1),
                        "Allow " + usess.getCustomerLabel() + " Price Level Reduction Switching", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "AllowRCustomerPrice", "1", "0", (rs.getInt("AllowRCustomerPrice") == 1),
                        "Allow Registered-" + usess.getCustomerLabel() + "'s Selling Price", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "AllowWholeSalePriceSwitching", "1", "0", (rs.getInt("AllowWholeSalePriceSwitching") == 1),
                        "Allow Whole Sale Price Switching", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "AllowSellingPriceVariation", "1", "0", (rs.getInt("AllowSellingPriceVariation") == 1),
                        "Allow Selling Price Variations", null, new String[0]);

                // Shown only with products or stock enabled, though the column is saved on every
                // submit.
                if (usess.isProductsEnabled() == 1 || usess.isStockEnabled() == 1) {
                    ApplicationHelper.writeCheckbox(html, usess, "CheckPreventSellingBelowCost", "1", "0", (rs.getInt("CheckPreventSellingBelowCost") == 1),
                            "Check/Prevent Selling below Cost Price", null, new String[0]);
                }
                // The value 0 allows whole numbers only and 2 allows fractions.
                ApplicationHelper.appendHtml(html, usess, ApplicationHelper.translate(usess, "Auto Calculated Price Mode"), "<select class=\"form-control\" name=\"AutoPriceDPlaces\" >"
                        + "<option value=\"0\"" + (rs.getInt("AutoPriceDPlaces") == 0 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "Whole number only") + "</option>"
                        + "<option value=\"2\"" + (rs.getInt("AutoPriceDPlaces") == 2 ? " selected" : "") + " >" + ApplicationHelper.translate(usess, "Fraction Allowed") + "</option>"
                        + "    </select>");
                // These three stock-related checkboxes share the products-or-stock condition.
                if (usess.isProductsEnabled() == 1 || usess.isStockEnabled() == 1) {
                    ApplicationHelper.writeCheckbox(html, usess, "BuyNXqtyGetNFree", "1", "0", (rs.getInt("BuyNXqtyGetNFree") == 1),
                            ""+usess.getCustomerLabel() + "'s can get FREE qty of certain products when they buy certain qty", null, new String[0]);

                    ApplicationHelper.writeCheckbox(html, usess, "InvoicedItemsNeedWHMApproval", "1", "0", (rs.getInt("InvoicedItemsNeedWHMApproval") == 1),
                            "Allow " + usess.getWarehouseLabel() + "-Manager's approval of collected " + usess.getInvoiceLabel() + " items", null, new String[0]);

                    ApplicationHelper.writeCheckbox(html, usess, "ShowOnlyStockAvailableInInvoicing", "1", "0", (rs.getInt("ShowOnlyStockAvailableInInvoicing") == 1),
                            "Show only items available in stock during " + usess.getInvoiceLabel() + " writing", null, new String[0]);
                }
                // Always shown; saved only when isSet holds.
                ApplicationHelper.writeCheckbox(html, usess, "InvoicedItemsAutoSupplied", "1", "0", (rs.getInt("InvoicedItemsAutoSupplied") == 1),
                        ""+usess.getInvoiceLabel() + " items/" + usess.getItemLabel() + " are supplied/rendered instantly on purchase", null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "UseVisualInvoicing", "1", "0", (rs.getInt("UseVisualInvoicing") == 1),
                        "Allow use of Touch-Only Invoicing Interface", null, new String[0]);
                // Payment-during-invoicing options and the default method select follow.
                ApplicationHelper.writeCheckbox(html, usess, "CustomersMakePaymentsDuringInvoicing", "1", "0", (rs.getInt("CustomersMakePaymentsDuringInvoicing") == 1),
                        ""+usess.getCustomerLabel() + "s pay during " + usess.getInvoiceLabel() + " writing", null, new String[0]);

                // The value 1 is Bank/POS and 0 is Cash.
                ApplicationHelper.appendHtml(html, usess, ApplicationHelper.translate(usess, "Default Payment Method"), "<select class=\"form-control\" name=\"DefaultPaymentMethod\" >"
                        + "<option value=\"1\"" + (rs.getInt("DefaultPaymentMethod") == 1 ? " selected " : "") + "  >" + ApplicationHelper.translate(usess, "Bank/POS") + "</option>"
                        + "<option value=\"0\"" + (rs.getInt("DefaultPaymentMethod") == 0 ? " selected " : "") + "  >" + ApplicationHelper.translate(usess, "Cash") + "</option>"
                        + "</select>");

                // Payment behaviour flags, all saved unconditionally.
                ApplicationHelper.writeCheckbox(html, usess, "UniqueBankRefNo", "1", "0", (rs.getInt("UniqueBankRefNo") == 1),
                        "RefNo of Bank Payments should be unique", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "RegCustomerPaysComplete", "1", "0", (rs.getInt("RegCustomerPaysComplete") == 1),
                        "Registered " + usess.getCustomerLabel() + "s usually pay completely during " + usess.getInvoiceLabel() + " writing", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "TreatOverPaymentAsChange", "1", "0", (rs.getInt("TreatOverPaymentAsChange") == 1),
                        "Treat Cash Overpayment as change during " + usess.getInvoiceLabel() + " writing", null, new String[0]);

                // Toggles discountoptions, which starts hidden when the stored flag is 0.
                ApplicationHelper.writeCheckbox(html, usess, "CustomersCanGetDiscountDuringInvoicing", "1", "0", (rs.getInt("CustomersCanGetDiscountDuringInvoicing") == 1),
                        "" + usess.getCustomerLabel() + "s can get DISCOUNT during " + usess.getInvoiceLabel() + " writing", "toggleDiv('" + prefix + "discountoptions')", new String[0]);

                // This div is not closed until the loyalty-points section ends below, so the
                // points checkbox and its block are rendered inside the discount options.
                ApplicationHelper.appendHtml(html, "<div id=\"" + prefix + "discountoptions\"  style=\"border: 1px solid #ccc; " + (rs.getInt("CustomersCanGetDiscountDuringInvoicing") == 0 ? "display:none;" : "") + "\">");
                ApplicationHelper.writeCheckbox(html, usess, "DirectDiscountEntryAllowed", "1", "0", (rs.getInt("DirectDiscountEntryAllowed") == 1),
                        "Allow " + usess.getUserLabel() + "s enter DISCOUNT-amount directly during " + usess.getInvoiceLabel() + " writing", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "AllowItemDiscountsOnWrite", "1", "0", (rs.getInt("AllowItemDiscountsOnWrite") == 1),
                        "Allow items specific discount  during " + usess.getInvoiceLabel() + "/" + usess.getReturnLabel() + " writing", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "ShowItemDiscountsOnPrintout", "1", "0", (rs.getInt("ShowItemDiscountsOnPrintout") == 1),
                        "Show items discount amount/percentage on " + usess.getInvoiceLabel() + "/" + usess.getReturnLabel() + " print page", null, new String[0]);
                ApplicationHelper.writeCheckbox(html, usess, "SpecialDiscountAllowed", "1", "0", (rs.getInt("SpecialDiscountAllowed") == 1),
                        "Allow Special-Admin-Controlled Auto Discounts", null, new String[0]);

                //point discounts
                ApplicationHelper.writeCheckbox(html, usess, "PointAccuSystem", "1", "0",
                        (rs.getInt("PointAccuSystem") == 1),
                        "Use the Loyalty Points-Accumulation-Discount system",
                        "toggleDiv('" + prefix + "pointdiv')",
                        new String[0]);

                // pointdiv starts hidden when the stored PointAccuSystem flag is 0.
                ApplicationHelper.appendHtml(html, "<div id=\"" + prefix + "pointdiv\"  style=\"" + (rs.getInt("PointAccuSystem") == 0 ? "display:none;" : "") + "\">");

                // The rate is stored as one 'left=right' string in a hidden input named
                // InvoiceToPointRate. The two visible boxes have no name, and their onchange
                // handlers rebuild the hidden value as left + '=' + right; for example, 100 and 1
                // give '100=1'. The right part uses split with limit -1, so '100=' still has an
                // index 1, an empty string. A stored value with no '=' would throw here.
                ApplicationHelper.appendHtml(html, usess,
                        "" + usess.getInvoiceLabel() + "-Amount To Points Rate",
                        "<div class=\"form-group\">"
                        + "<input id=\"" + prefix + "InvoiceToPointRate\" name=\"InvoiceToPointRate\" type=\"hidden\" value=\"" + rs.getString("InvoiceToPointRate") + "\"/>"
                        + ""+usess.getCurrencySymbol()
                        + "<input class=\"form-control2\" id=\"" + prefix + "InvoiceToPointRate0\"  type=\"text\" size=\"5\"  value=\"" + (rs.getString("InvoiceToPointRate").split("=")[0]) + "\""
                        + " onchange=\"$$('" + prefix + "InvoiceToPointRate').value=$$$('" + prefix + "InvoiceToPointRate0')+'='+$$$('" + prefix + "InvoiceToPointRate1')\"/>"
                        + "="
                        + "<input class=\"form-control2\" id=\"" + prefix + "InvoiceToPointRate1\"  type=\"text\" size=\"5\"  value=\"" + (rs.getString("InvoiceToPointRate").split("=", -1)[1]) + "\""
                        + " onchange=\"$$('" + prefix + "InvoiceToPointRate').value=$$$('" + prefix + "InvoiceToPointRate0')+'='+$$$('" + prefix + "InvoiceToPointRate1')\" />Point(s)"
                        + "</div>");

                // Same scheme, with the points on the left and the discount amount on the right,
                // e.g. 1 point = 10. The currency symbol sits between the two boxes.
                ApplicationHelper.appendHtml(html, usess,
                        "Points To Discount-Amount Rate",
                        "<div class=\"form-group\">"
                        + "<input id=\"" + prefix + "PointToDiscountRate\" name=\"PointToDiscountRate\" type=\"hidden\" value=\"" + rs.getString("PointToDiscountRate") + "\"/>"
                        + "<input class=\"form-control2\" id=\"" + prefix + "PointToDiscountRate0\"  type=\"text\" size=\"5\"  value=\"" + (rs.getString("PointToDiscountRate").split("=")[0]) + "\""
                        + " onchange=\"$$('" + prefix + "PointToDiscountRate').value=$$$('" + prefix + "PointToDiscountRate0')+'='+$$$('" + prefix + "PointToDiscountRate1')\"/> Point(s)"
                        + " = "+usess.getCurrencySymbol()
                        + "<input class=\"form-control2\" id=\"" + prefix + "PointToDiscountRate1\"  type=\"text\" size=\"5\"  value=\"" + (rs.getString("PointToDiscountRate").split("=", -1)[1]) + "\""
                        + " onchange=\"$$('" + prefix + "PointToDiscountRate').value=$$$('" + prefix + "PointToDiscountRate0')+'='+$$$('" + prefix + "PointToDiscountRate1')\" />Discount"
                        + "</div>");

                // Saved only when isSet holds.
                ApplicationHelper.writeNumberField(html, usess, "MinimumPointsRequired", rs.getString("MinimumPointsRequired"),
                        ApplicationHelper.translate(usess, "Minimum points needed before point-based-discount can be given"));

                // These two flags are read with getIntValue rather than getInt.
                ApplicationHelper.writeCheckbox(html, usess, "SendPointsEarnedSMS", "1", "0", (rs.getIntValue("SendPointsEarnedSMS") == 1),
                        "Send earned/used loyalty-points alert to " + usess.getCustomerLabel() + " via SMS", null, new String[0]);

                ApplicationHelper.writeCheckbox(html, usess, "SendPointsEarnedEMail", "1", "0", (rs.getIntValue("SendPointsEarnedEMail") == 1),
                        "Send earned/used loyalty-points alert to  " + usess.getCustomerLabel() + " via E-Mail", null, new String[0]);
                // Lists the tokens available to the loyalty messages below.
                ApplicationHelper.appendHtml(html, "\n<div class='callout callout-info'>"
                        + ApplicationHelper.translate(usess, "You can use the following insert-parameters to construct the message") + ": <br/>"
                        + "[CONTACTNAME], [AMOUNT], [NEWPOINTS], [USEDPOINTS], [POINTBALANCE], [POINTBALANCEVALUE] ,[COMPANYNAME]"
                        + "</div>");

                // The SMS, subject and e-mail texts are written unconditionally on save; the two
                // e-mail bodies are html-editable.
                ApplicationHelper.writeTextarea(html, usess, "PointsEarnedSMS", rs.getString("PointsEarnedSMS"),
                        ApplicationHelper.translate(usess, "Points Earned SMS Message"), null, false, new String[]{"rows", "3"});
                ApplicationHelper.writeTextarea(html, usess, "PointsUsedSMS", rs.getString("PointsUsedSMS"),
                        ApplicationHelper.translate(usess, "Points Used SMS Message"), null, false, new String[]{"rows", "3"});
                ApplicationHelper.writeTextarea(html, usess, "PointsEarnedEMailSubject", rs.getString("PointsEarnedEMailSubject"),
                        ApplicationHelper.translate(usess, "Points Earned EMail Subject"), null, false, new String[]{"rows", "2"});
                ApplicationHelper.writeTextarea(html, usess, "PointsEarnedEMail", rs.getString("PointsEarnedEMail"),
                        ApplicationHelper.translate(usess, "Points Earned EMail Message"), "htmleditable", false, new String[]{"rows", "2"});
                ApplicationHelper.writeTextarea(html, usess, "PointsUsedEMailSubject", rs.getString("PointsUsedEMailSubject"),
                        ApplicationHelper.translate(usess, "Points Used EMail Subject"), null, false, new String[]{"rows", "2"});
                ApplicationHelper.writeTextarea(html, usess, "PointsUsedEMail", rs.getString("PointsUsedEMail"),
                        ApplicationHelper.translate(usess, "Points Used EMail Message"), "htmleditable", false, new String[]{"rows", "2"});

                // Closes pointdiv and then the discountoptions div opened above.
                ApplicationHelper.appendHtml(html, "</div></div>");              // <----------tab

                // Toggles CustomerRefoptions, which starts hidden when CR_Allowed is 0.
                ApplicationHelper.writeCheckbox(html, usess, "CR_Allowed", "1", "0", (rs.getInt("CR_Allowed") == 1), "Use " + usess.getCustomerLabel() + "-Referral-Commission System ", "toggleDiv('" + prefix + "CustomerRefoptions')", new String[0]);
                ApplicationHelper.appendHtml(html, "<div id=\"" + prefix + "CustomerRefoptions\"  style=\"border: 1px solid #ccc; " + (rs.getInt("CR_Allowed") == 0 ? "display:none;" : "") + "\">");

                // Stored as text so it can hold a plain amount or a percentage, and saved
                // unconditionally.
                ApplicationHelper.writeMoneyField(html, usess, "CR_Commision", rs.getString("CR_Commision"),
                        ApplicationHelper.translate(usess, "Referral Commission (direct amount or %)"));
                // Rendered as a float input with the currency symbol. The save branch reads
                // CR_MinimumAmount through getIntParam.
                ApplicationHelper.writeFloatInput(html, usess, "CR_MinimumAmount", rs.getFloatValue("CR_MinimumAmount"),
                        usess.getCurrencySymbol(),
                        ApplicationHelper.translate(usess, "Minimum "+usess.getInvoiceLabel()+" Amount before commission can be given"), false, prefix, new String[0]);
                // The label says 0 means no limit; saved unconditionally.
                ApplicationHelper.writeNumberField(html, usess, "CR_MaxFrequency", rs.getString("CR_MaxFrequency"),
                        ApplicationHelper.translate(usess, "Maximum No. of times commission can be given( Enter 0 to ignore )"));

                // Closes CustomerRefoptions.
                ApplicationHelper.appendHtml(html, "</div>");

                // Closes tab7, the tab-content wrapper and the outer tab container opened before
                // tab1.
                ApplicationHelper.appendHtml(html, "</div></div></div>");
                // The footer is written after all panes, so it sits below the tab container.
                ApplicationHelper.writeFormFooter(html, usess, prefix);

                // Closes the row read for the form; every value has been copied into html by now.
                rs.close();

                break;
        }
        // Runs for every mode that gets this far. The title joins translated 'Edit' and 'Specific
        // Preferences' around the location label, and rpMode is passed along with the builder.
        ApplicationHelper.renderPage(request, response, db, usess, ApplicationHelper.translate(usess, "Edit") + " " + usess.getLocationLabel() + " " + ApplicationHelper.translate(usess, "Specific Preferences"), html, rpMode, false);

    }

    // Returns the same string used as the servlet name in the annotation; the save branch passes
    // it to logSqlError.
    @Override
    public String getServletInfo() {
        return "Admin_Sett_Pref_Loc";
    }

    // Prepares a value for a single-quoted MySQL literal. Backslashes are doubled first, then each
    // single quote becomes two. For a\'b the result is a\\''b, which MySQL reads back as a\'b. A
    // null input is returned as null.
    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
