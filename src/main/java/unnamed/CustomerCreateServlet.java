/*
 * Renders a customer registration form and saves the submitted customer, with the phase chosen by
 * the rpMode parameter. Modes 1 to 3 add nothing to the page. Modes 4 and 5 run the save path. Any
 * other mode builds the tabbed form, which posts back with rpMode 4. The save path validates the
 * fields, applies the configured uniqueness checks, inserts the customer row and its custom-field
 * row, and may send a welcome SMS and mail. Both phases write into one StringBuilder that
 * ApplicationHelper.renderPage emits at the end. The outcome reaches the user through the
 * session's success or error message plus a reply fragment carrying a customer ID.
 */
package unnamed;

import java.sql.SQLException;
import java.util.Arrays;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Cust_Create", urlPatterns = {"/Cust_Create", "/Cust_Create.jsp"})
public class CustomerCreateServlet extends ApplicationServlet {

    // Access and permission checks run before any markup is built or any input is read.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession stSession) {

        ApplicationHelper.checkAccess(request, response, stSession, dbc);

        ApplicationHelper.checkPermission(request, stSession, dbc, "3", true);
        String SPageName = ApplicationHelper.getScriptName(request);

        StringBuilder out = new StringBuilder();

        // The default label sits between case 3 and case 4, so the form-building code runs for
        // every mode other than 1 to 5 and ends at its own break further down.
        int rpmode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpmode) {
            case 1:
            case 2:
            case 3:
                break;
            default:


        // Only the user with ID 1 gets the import link. For everyone else an empty string is
        // appended.
        ApplicationHelper.appendHtml(out,""+(stSession.getUserId()==1?  "<p class=\"left\">  <a    href=\"Cust_Create_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>" + ApplicationHelper.translate(stSession, "Import Data")+ "</a>        </p> ":"")        );
        // The rpMode/4 pair is handed to the form writer, so submitting the form comes back into
        // the case 4 save branch.
        ApplicationHelper.writeResponseForm(out, stSession, SPageName, new String[]{"rpMode","4"});


        // The nav lists tab1, then tab3, then tab2. Tab2 appears only when feature 190 is on, and
        // its label comes from the SpecialNotesLabel setting.
        ApplicationHelper.appendHtml(out, "<div id=\"" + SPageName + "tabul\" class=\"nav-tabs-custom\">"+
                "<ul  class=\"nav nav-tabs\">"+

                "<li  class=\"active\"><a href=\"#" + SPageName + "tab1\" data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(stSession, "Main Details") + "</span></a></li> "+
                "<li ><a href=\"#" + SPageName + "tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + ApplicationHelper.translate(stSession, "Additional Info") + "</span></a></li> "+
                ( stSession.hasFeature(190)? ("<li ><a href=\"#" + SPageName + "tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" +  stSession.getSetting("SpecialNotesLabel") + "</span></a></li>"):"")+
                "</ul> "+
                "<div class=\"tab-content\">"+

        "");

                // This pane holds the main details. It is closed by the markup appended after the
                // photo picker.
                ApplicationHelper.appendHtml(out, "     <div id=\"" + SPageName + "tab1\" class=\"tab-pane active\">");


        // The referral picker shows only when CR_Allowed is 1. The save path reads ReferredBy
        // under the same setting, so both must change together.
        if(stSession.getIntSetting("CR_Allowed")==1) {
            ApplicationHelper.appendPopupPicker(out,stSession,"customerpicker","ReferredBy",ApplicationHelper.translate(stSession,"Referred By") ,new String[]{});
        }

        // Each option carries its percentage in a pcent attribute. The onchange handler copies it
        // into the PriceDiscountPercent input, so picking a level fills in its percent. The None
        // option submits level 0 and percent 0.
        if (stSession.getIntSetting("AllowDiscountPriceLevels") == 1) {
            ApplicationHelper.appendFormGroupOpen(out,stSession,ApplicationHelper.translate(stSession,"Price Reduction Level"));
            ApplicationHelper.appendHtml(out,  "    <select class=\"form-control\" name=\"PriceDiscountLevel\" onchange=\"$('#"+SPageName+"PriceDiscountPercent').val(this.options[this.selectedIndex].attributes['pcent'].value)\">"+
                    "<option value=\"0\" pcent=\"0\">" + ApplicationHelper.translate(stSession, "None") + "</option>"   );
            // Every row of customer_dlevel becomes one option, in the order the query returns
            // them.
            QueryResult qr = dbc.query("select * from `customer_dlevel`");
            while (qr.next()) {
                ApplicationHelper.appendHtml(out,     "<option pcent=\"" +qr.getString("PercentDiscount") +  "\" value=\"" + qr.getString("ID") + "\">" + qr.getString("Name") + "</option>"               );
            }
            ApplicationHelper.appendHtml(out, "    </select> \t");
            ApplicationHelper.appendFormGroupClose(out, stSession);
            ApplicationHelper.appendInputField(out, stSession, "PriceDiscountPercent", "0", new String[]{"id", SPageName+"PriceDiscountPercent" });
        }


        ApplicationHelper.appendTextInputWithValue(out, stSession, "Title", "", ApplicationHelper.translate(stSession, "Title"));
        // The whole name goes into one field, and the save path splits it into first, middle and
        // last names.
        ApplicationHelper.appendRequiredTextInputWithPlaceholder(out, stSession, "CustName", "", "FirstName  MiddleName  LastName", ApplicationHelper.translate(stSession, stSession.getCustomerNameLabel()),SPageName+"CustName");
       // The company field appears only when CustomerCoyNameUse is 1, and
       // CustomerCoyNameCompulsory picks the required variant. The 150 limit matches the limit
       // applied when the value is read on save.
       if(stSession.getIntSetting("CustomerCoyNameUse")==1) {
           if (stSession.getIntSetting("CustomerCoyNameCompulsory") == 1)
               ApplicationHelper.appendRequiredTextInputWithPlaceholderMaxLength(out, stSession, "CompanyName", "", ApplicationHelper.translate(stSession, stSession.getCompanyLabel()), SPageName + "CompanyName", 150);
           else
               ApplicationHelper.appendTextInputWithPlaceholderMaxLength(out, stSession, "CompanyName", "", ApplicationHelper.translate(stSession, stSession.getCompanyLabel()), SPageName + "CompanyName", 150);
       }
        // The empty Select option is allowed here because the save path substitutes M when Sex is
        // empty.
        ApplicationHelper.appendFormGroupWithHtml(out, stSession,ApplicationHelper.translate(stSession, "Gender") ,"    <select name=\"Sex\" class=\"form-control\" id=\""+SPageName+"Sex\" >"+
                "<option value=\"\">" + ApplicationHelper.translate(stSession, "Select") + "</option>"+
                "<option value=\"M\">" + ApplicationHelper.translate(stSession, "Male") + "</option>"+
                "<option value=\"F\">" + ApplicationHelper.translate(stSession, "Female") + "</option>"+
                "    </select>"+
                " \t");

        ApplicationHelper.appendDateSelect(out, stSession, "DateOfBirth","",
                ApplicationHelper.translate(stSession, "Day/Month of Birth"),false,new String[]{});

        // These maximum lengths (250 and 20) match the limits getLimitedParameter applies on save.
        ApplicationHelper.appendTextInputMaxLength(out, stSession, "Address", "", ApplicationHelper.translate(stSession, "Address"),250);
        ApplicationHelper.appendTextInputMaxLength(out, stSession, "State_Region", "", ApplicationHelper.translate(stSession, "State/Region"),20);

            ApplicationHelper.appendDivider(out, stSession);

            // The required flag follows CustomerMobileNumberCompulsory. The save path enforces the
            // same setting again, including a minimum length of 11.
            ApplicationHelper.appendMobileInput(out, stSession, "MobileNumber", "", ApplicationHelper.translate(stSession, "Mobile Number"),stSession.getIntSetting("CustomerMobileNumberCompulsory") == 1);
            ApplicationHelper.appendTextInputMaxLength(out, stSession, "PhoneNumber", "", ApplicationHelper.translate(stSession, "Phone Number"),20);
            ApplicationHelper.appendEmailInput(out, stSession, "Email", "", ApplicationHelper.translate(stSession, "Email"),stSession.getIntSetting("CustomerEmailCompulsory") == 1);
        ApplicationHelper.appendTextInputMaxLength(out, stSession, "Website", "", ApplicationHelper.translate(stSession, stSession.getWebsiteLabel()),40);
            ApplicationHelper.appendPopupPicker(out, stSession, "imagepicker", "Photo", "Passport Photo", new String[]{});


        // Closes the main pane. When feature 190 is on, it emits the notes pane, whose textarea
        // named body is read raw as Notes on save. It then opens tab3, where the custom fields are
        // rendered.
        ApplicationHelper.appendHtml(out, "</div>"+ (!stSession.hasFeature(190) ?"" :"<div id=\"" + SPageName + "tab2\" class=\"tab-pane\">"+
                "    <textarea id=\""+SPageName+"body\" class=\"htmleditable\" name=\"body\"  ></textarea>"+
                "   \n"+
                "     </div>")+"<div id=\"" + SPageName + "tab3\" class=\"tab-pane\"> ");


        //render custom fields
        ApplicationHelper.renderCustomFields(1, null, request, out, stSession, dbc);


        // Closes tab3, the tab-content wrapper and the tab container opened earlier.
        ApplicationHelper.appendHtml(out, "</div></div></div>");

        ApplicationHelper.appendSubmitButtons(out, stSession, SPageName) ;

                break;//first form render phase, we are done here

            // Modes 4 and 5 share one save path.
            case 4:
            case 5:
                // Collects the reply fragment. A duplicate check writes the existing record's ID
                // here before throwing, so even a rejected request still returns an ID.
                StringBuilder sRespBuffer = new StringBuilder();

                try {
                    // Both calls sit inside the try, so any exception they raise lands in the
                    // catch blocks below and no insert happens.
                    ApplicationHelper.loadUserContext(request, dbc, stSession);

                    ApplicationHelper.enforceRecordLimit(dbc, stSession, "`customers`", stSession.getCustomerLabel() );


                    // Any non-empty frompopJS marks a popup request. That makes ReferredBy
                    // resolvable by ID or mobile, turns duplicates into a success message, and
                    // leaves the invoice links out of the success message.
                    boolean bShowPopupLinks = ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "frompopJS"));
                    // The offline ID is stored in OF_ID on insert. It is also copied onto an
                    // existing duplicate whose OF_ID is empty.
                    String sOFID = ApplicationHelper.getParameter(request, "offlineid");
                    String sTitle = ApplicationHelper.getLimitedParameter(request, "Title", 20);
                    String Fullname = ApplicationHelper.getParameter(request, "CustName");
                    // Keeps the submitted full name for the salutation used in the welcome
                    // templates.
                    String pFullname = Fullname;
                    String CoyName = ApplicationHelper.getLimitedParameter(request, "CompanyName", 150);
                    // CompanyName defaults to an empty string because it is later passed to
                    // String.replace as a replacement, which throws on null.
                    if(CoyName==null) CoyName="";
                    String Address = ApplicationHelper.getLimitedParameter(request, "Address", 250);
                    String State = ApplicationHelper.getLimitedParameter(request, "State_Region",20 );
                    String Country = ApplicationHelper.getParameter(request, "Country");
                    String Mobile1 = ApplicationHelper.getLimitedParameter(request, "MobileNumber", 20);
                    String Mobile2 = ApplicationHelper.getLimitedParameter(request, "PhoneNumber", 20);
                    String Email = ApplicationHelper.getLimitedParameter(request, "Email", 40);
                    String Website = ApplicationHelper.getLimitedParameter(request, "Website",40);

                    // When no password is posted, an 8-character random string is used. The insert
                    // stores it as sha1 of sha1.
                    String sPassword = ApplicationHelper.getParameter(request, "Password");
                    if (sPassword == null || sPassword.isEmpty()) {
                        sPassword = ApplicationHelper.randomString(8);
                    }
                    // New customers always start with a credit limit of 0.00.
                    String CreditLimit = "0.00";
                    // A non-empty date is wrapped in quotes as an SQL literal. An empty value, or
                    // exactly "2020--", becomes SQL NULL.
                    String sDOB = ApplicationHelper.getParameter(request, "DateOfBirth");
                    if (ApplicationHelper.isNotEmpty(sDOB) && !"2020--".equals(sDOB)) {
                        sDOB = "'" + sDOB + "'";
                    } else {
                        sDOB = "NULL";
                    }
                    // Any value still containing "--" becomes NULL. For example, 2020-03-14 stays
                    // '2020-03-14', while 2020--14 becomes NULL.
                    if (sDOB.contains("--")) {
                        sDOB = "NULL";
                    }



                    // When no gender is chosen, M is stored.
                    String sSex = ApplicationHelper.getParameter(request, "Sex");
                    if (ApplicationHelper.isEmpty(sSex)) {
                        sSex = "M";
                    }

                    String PhotoUrl = ApplicationHelper.getParameter(request, "Photo");
                    // Notes become an escaped, quoted literal, or SQL NULL when empty, because the
                    // insert places sNotes unquoted.
                    String sNotes = ApplicationHelper.getRawParameter(request, "body");
                    if(ApplicationHelper.isNotEmpty(sNotes)){
                        sNotes=  "'" + ApplicationHelper.escapeSql(sNotes) + "'";
                    }else{
                        sNotes="NULL";
                    }
                    // When discount levels are off, level 0 and percent "0" are stored regardless
                    // of what was posted.
                    int iPriceReductionLevel = 0;
                    String pPriceReductionPercent = "0";
                    if (stSession.getIntSetting("AllowDiscountPriceLevels") == 1) {
                        iPriceReductionLevel = ApplicationHelper.parseIntParameter(request, "PriceDiscountLevel");
                        pPriceReductionPercent = ApplicationHelper.getParameter(request, "PriceDiscountPercent");
                        if (ApplicationHelper.isEmpty(pPriceReductionPercent)) {
                            pPriceReductionPercent = "0";
                        }
                    }


                    // When CR_Allowed is off, ReferredBy stays "0".
                    String ReferredBy = "0";

                    if(stSession.getIntSetting("CR_Allowed")==1) {
                        ReferredBy = ApplicationHelper.getParameter(request, "ReferredBy");

                        // A missing or empty ReferredBy falls to the else branch, which resets it
                        // to "0".
                        if(ApplicationHelper.isNotEmpty(ReferredBy)) {

                            // Only values longer than 3 characters that start with "OF" are
                            // treated as offline IDs. For example, OF1234 is looked up in OF_ID
                            // and must match exactly one row, while OF1 passes through unchanged.
                            if (ReferredBy.length() > 3 && ReferredBy.substring(0, 2).equals("OF")) {
                                //we have a potential offline ID
                                QueryResult qr = dbc.query("select `ID` from `customers` where `OF_ID`='" + ReferredBy + "'");
                                if (qr.getRowCount() != 1) {
                                    throw (new ValidationException(ApplicationHelper.translate(stSession, "Could not find") + " " + ApplicationHelper.translate(stSession, stSession.getCustomerLabel()) + " " + ApplicationHelper.translate(stSession, " with specified offline") + " ID:" + ReferredBy));
                                } else {
                                    qr.next();
                                    ReferredBy = qr.getString("ID");
                                    qr.close();

                                }
                            }
                            // For popup requests the value, which may already be an ID resolved
                            // above, must match a customer by ID or by mobile number. It is then
                            // replaced by that customer's ID.
                            if(bShowPopupLinks){
                                QueryResult qr = dbc.query("select `ID` from `customers` where (`ID`='" + ReferredBy + "' OR `MobileNumber`='" + ReferredBy + "') limit 1");
                                if (qr.getRowCount() != 1) {
                                    throw (new ValidationException(ApplicationHelper.translate(stSession, "Could not find") + " " + ApplicationHelper.translate(stSession, stSession.getCustomerLabel()) + " " + ApplicationHelper.translate(stSession, " with specified") + " ID or MobileNumber: " + ReferredBy));
                                } else {
                                    qr.next();
                                    ReferredBy = qr.getString("ID");
                                    qr.close();

                                }
                            }
                        }
                        else ReferredBy = "0";
                    }

                    if (ApplicationHelper.isEmpty(CreditLimit)) {
                        CreditLimit = "0";
                    }
                    // Validations run in this order, and the first failure throws. A
                    // ValidationException reaches the generic catch and becomes the error message.
                    if (ApplicationHelper.isEmpty(Fullname)) {
                        throw (new ValidationException(stSession.getCustomerNameLabel() + " not provided"));
                    }

                    if(stSession.getIntSetting("CustomerCoyNameCompulsory") == 1 &&ApplicationHelper.isEmpty(CoyName)){
                        throw (new ValidationException(stSession.getCompanyLabel()+" not provided"));
                    }


                    if(stSession.getIntSetting("CustomerMobileNumberCompulsory") == 1 && ApplicationHelper.isEmpty(Mobile1)){
                        throw (new ValidationException("Mobile Number not provided"));
                    }
                    // When mobile is compulsory, a number shorter than 11 characters is rejected.
                    // The check just above has already thrown for an empty one.
                    if(stSession.getIntSetting("CustomerMobileNumberCompulsory") == 1 && Mobile1.length()<11){
                        throw (new ValidationException("Mobile Number not correctly provided"));
                    }

                    if(stSession.getIntSetting("CustomerEmailCompulsory") == 1 &&ApplicationHelper.isEmpty(Email)){
                        throw (new ValidationException("Email address not provided"));
                    }

                    String Firstname = "";
                    String Middlename = "";
                    String Lastname = "";

                    // The name is split on runs of whitespace. For example, Ada Byron King
                    // Lovelace gives first Ada, middle Byron King, last Lovelace. Ada Lovelace
                    // gives Ada and Lovelace, and a single word fills only the first name. Each
                    // part is then cut to 20 characters.
                    if (ApplicationHelper.isNotEmpty(Fullname)) {
                        String[] sA = Fullname.trim().split("\\s+");
                        Firstname = sA[0];
                        if (sA.length >= 3) {
                            Middlename = String.join(" ", Arrays.copyOfRange(sA, 1, sA.length - 1));
                        }
                        if (sA.length >= 3) {
                            Lastname = sA[sA.length - 1];
                        } else if (sA.length == 2) {
                            Lastname = sA[1];
                        }
                        if (Firstname.length() > 20) {
                            Firstname = Firstname.substring(0, 20);
                        }
                        if (Middlename.length() > 20) {
                            Middlename = Middlename.substring(0, 20);
                        }
                        if (Lastname.length() > 20) {
                            Lastname = Lastname.substring(0, 20);
                        }
                    }
                    // A missing title, or the literal text null, is stored as an empty string.
                    if (sTitle == null || sTitle.equalsIgnoreCase("null")) {
                        sTitle = "";
                    }
                    if (Firstname == null) {
                        Firstname = "";
                    }
                    if (Middlename == null) {
                        Middlename = "";
                    }
                    if (Lastname == null) {
                        Lastname = "";
                    }

                    // This is the first of three uniqueness checks, each gated by its own setting:
                    // mobile, email and company name. On a match, an empty OF_ID is back-filled
                    // before the throw. The existing ID goes into the reply, and the insert never
                    // runs. Popup and embedded callers get a DuplicateRecordException, reported as
                    // a success message. Others get a ValidationException, reported as an error.
                    if ( stSession.getIntSetting("UniqueMobileNumbers") == 1 && ApplicationHelper.isNotEmpty(Mobile1)) {
                        QueryResult q5 = dbc.query("select `ID`,`OF_ID` from `customers` where  `MobileNumber`='" + Mobile1 + "' limit 1" );
                        if (q5.next()) {//possible duplicate found
                            if (ApplicationHelper.isEmpty(q5.getString("OF_ID")) && ApplicationHelper.isNotEmpty(sOFID)) {//updated offline id
                                 dbc.update("update `customers` set `OF_ID`='" +sOFID + "' where `ID`=" + q5.getString("ID"));
                            }
                            if (stSession.embedded) {
                                ApplicationHelper.appendTransactionId(sRespBuffer, stSession, q5.getInt("ID"));
                            } else {
                                sRespBuffer.append("<CustomerID val=\"" + q5.getString("ID") + "\" />");
                            }
                            if (bShowPopupLinks || stSession.embedded) {
                                throw (new DuplicateRecordException("A record already exist with the given mobile-number Record-ID:" + q5.getString("ID")));

                            } else {
                                throw (new ValidationException("A record already exist with the given mobilenumber Record-ID:" + q5.getString("ID")));
                            }
                        }
                    }

                    // Same handling as the mobile check, matched on the email address.
                    if ( stSession.getIntSetting("UniqueCustomerEmails") == 1 && ApplicationHelper.isNotEmpty(Email)) {
                        QueryResult q5 = dbc.query("select `ID`,`OF_ID` from `customers` where  `Email`='" + Email + "' limit 1" );
                        if (q5.next()) {//possible duplicate found
                            if (ApplicationHelper.isEmpty(q5.getString("OF_ID")) && ApplicationHelper.isNotEmpty(sOFID)) {//updated offline id
                                dbc.update("update `customers` set `OF_ID`='" + sOFID + "' where `ID`=" + q5.getString("ID"));
                            }                //we have a match, return this client ID
                            if (stSession.embedded) {
                                ApplicationHelper.appendTransactionId(sRespBuffer, stSession, q5.getInt("ID"));
                            } else {
                                sRespBuffer.append("<CustomerID val=\"" + q5.getString("ID") + "\" />");
                            }
                            if (bShowPopupLinks || stSession.embedded) {
                                throw (new DuplicateRecordException("A record already exist with the given email Record-ID:" + q5.getString("ID")));

                            } else {
                                throw (new ValidationException("A record already exist with the given email Record-ID:" + q5.getString("ID")));
                            }
                        }
                    }


                    // Same handling as the mobile check, matched on the escaped company name.
                    if (stSession.getIntSetting("UniqueCustomerCoyName") == 1 && ApplicationHelper.isNotEmpty(CoyName)) {
                        QueryResult q5 = dbc.query("select `ID`,`OF_ID` from `customers` where   `CompanyName`='"+ApplicationHelper.escapeSql(CoyName)+"' limit 1");
                        if (q5.next()) {//possible duplicate found
                            if (ApplicationHelper.isEmpty(q5.getString("OF_ID")) && ApplicationHelper.isNotEmpty(sOFID)) {//updated offline id
                                dbc.update("update `customers` set `OF_ID`='" +sOFID + "' where `ID`=" + q5.getString("ID"));
                            }
                            if (stSession.embedded) {
                                ApplicationHelper.appendTransactionId(sRespBuffer, stSession, q5.getInt("ID"));
                            } else {
                                sRespBuffer.append("<CustomerID val=\"" + q5.getString("ID") + "\" />");
                            }
                            if (bShowPopupLinks || stSession.embedded) {
                                throw (new DuplicateRecordException("A record already exist with the given " + stSession.getCompanyLabel() + " Record-ID:" + q5.getString("ID")));

                            } else {
                                throw (new ValidationException("A record already exist with the given " + stSession.getCompanyLabel() + " Record-ID:" + q5.getString("ID")));
                            }
                        }
                    }


                    // Inserts the customer with status 1, today's UTC date as registration date,
                    // and the session's user and location. ID is set to null so the database
                    // assigns it.
                    dbc.update("INSERT INTO `customers`  set `ID`=null,`OF_ID`=" + (ApplicationHelper.isNotEmpty(sOFID)?"'" + sOFID + "'":"NULL") + ","
                            + "`Title`='" + sTitle + "',"
                            + "`FirstName`='" + ApplicationHelper.escapeSql(Firstname) + "',"
                            + "`MiddleName`='" + ApplicationHelper.escapeSql(Middlename) + "',"
                            + "`LastName`='" + ApplicationHelper.escapeSql(Lastname) + "',"
                            + "`Sex`='" + sSex + "', "
                            + "`Address`='" + ApplicationHelper.escapeSql(Address) + "', "
                            +"`State_Region`='"+ApplicationHelper.escapeSql(State)+"',"
			            +"`Country`= '"+ApplicationHelper.escapeSql(Country)+"',"
                            +"`CompanyName`='"+ApplicationHelper.escapeSql(CoyName)+"', "
                            +"`PhoneNumber`='"+Mobile2+"', "
                            +"`MobileNumber`='"+Mobile1+"', "
                            +"`Email`='"+Email+"',"
                            +"`Website`='"+Website+"',"
                            + "`Status`=1 , "
                            + "`Photo`='" + PhotoUrl + "', "
                            + "`DateReg`=UTC_DATE()," + "`CreditLimit`='" + CreditLimit + "',"
                            + "`Notes`=" + sNotes + ","
                            + "`PriceDiscountLevel`=" + iPriceReductionLevel + ","
                            + "`PriceDiscountPercent`='" + pPriceReductionPercent + "',"
                            + "`UserID`='" + stSession.getUserId() + "',"
                            + "`LocationID`='" + stSession.getLocationId() + "'," +
                            "`ReferredBy`='" + ReferredBy + "'," + "`Password`=sha1(sha1('" + ApplicationHelper.escapeSql(sPassword) + "'))," +
                            "`DateOfBirth`=" + sDOB + ""
                    );
                    // The new ID must be read right after the customer insert, before the
                    // custom-field insert that follows.
                    int iTmp =   dbc.getLastInsertId();

                    //we have a cust record to populate
                    dbc.update("INSERT INTO `customers_cust` (`__ID`) values (" + iTmp + " )");//insert into the customercust table

                    // The custom-field row is always created for the new ID. The SET list from
                    // buildCustFieldValues is applied only when it is non-empty. For example, with
                    // no custom values the statement would read set where `__ID`=42 and is
                    // skipped.
                    String sTemp = "update `customers_cust`  set ";//cust is short form of custom

                    String sTemp1 = ApplicationHelper.buildCustFieldValues(-2, null, request, out, stSession, dbc);

                    sTemp += sTemp1;

                    sTemp += " where `__ID`=" + iTmp;
                    if (ApplicationHelper.isNotEmpty(sTemp1)) {
                        dbc.update(sTemp); //because no compulsory field may update nothing
                    }

                    // The salutation is built from the title plus the name exactly as submitted,
                    // not from the split parts.
                    String sSalutation=ApplicationHelper.makeFullName(sTitle+" "+pFullname);

                    //send an sms to customers
                    if ( stSession.getIntSetting("SendWelcomeSMSCustomer") == 1
                            && stSession.getSmsEnabled() == 1
                            && ApplicationHelper.isValidPhone(Mobile1)) {
                        // Sent only when the welcome setting is on, SMS is enabled and the mobile
                        // number is valid. The template's placeholders are replaced with the new
                        // customer's values.
                        ApplicationHelper.sendSms(stSession,Mobile1,stSession.getSetting("SMSCustomerWelcome").replace("[Title]",sTitle)
                                .replace("[FirstName]",Firstname)
                                .replace("[MiddleName]",Middlename)
                                .replace("[LastName]",Lastname)
                                .replace("[FullName]",sSalutation)
                                .replace("[CompanyName]",CoyName)
                                .replace("[Email]",Email)
                                .replace("[MobileNumber]",Mobile1), 60);

                    }

                    if ( stSession.getIntSetting("SendWelcomeMailCustomer") == 1
                            &&  stSession.getMailEnabled()== 1
                            && ApplicationHelper.isNotEmpty(Email) && (SmtpMailer.isValidEmail(Email) ) ) {

                        //send a mail
                        String sMsg  =  stSession.getSetting("MailCustomerWelcome");
                        // The subject and the body get the same placeholder replacements as the
                        // SMS template.
                        String pSubject  =   stSession.getSetting("MailCustomerWelcomeSubject");
                        sMsg=sMsg.replace("[Title]",sTitle)
                                .replace("[FirstName]",Firstname)
                                .replace("[MiddleName]",Middlename)
                                .replace("[LastName]",Lastname)
                                .replace("[FullName]",sSalutation)
                                .replace("[CompanyName]",CoyName)
                                .replace("[Email]",Email)
                                .replace("[MobileNumber]",Mobile1);
                        ApplicationHelper.sendMail(stSession,Email,pSubject.replace("[Title]",sTitle)
                                .replace("[FirstName]",Firstname)
                                .replace("[MiddleName]",Middlename)
                                .replace("[LastName]",Lastname)
                                .replace("[FullName]",sSalutation)
                                .replace("[CompanyName]",CoyName)
                                .replace("[Email]",Email)
                                .replace("[MobileNumber]",Mobile1)
                                ,sMsg,60);

                    }
                     // Request recording and the activity log run only after a successful insert,
                     // since every rejection above throws first.
                     ApplicationHelper.recordRequest(request, dbc, stSession);
                    ApplicationHelper.logActivity(request, stSession, dbc, ApplicationHelper.localize(stSession, "Registered") + " " + ApplicationHelper.localize(stSession, stSession.getCustomerLabel()) + " " + ApplicationHelper.localize(stSession, "with") + " ID:" + iTmp);
                    // The invoice and proforma links and the picker-refresh script are added only
                    // for standard page requests, not for embedded or popup callers.
                    stSession.setSuccessMessage("" + stSession.getCustomerLabel() + " account with ID: " + iTmp + " registered" +
                            (stSession.embedded || bShowPopupLinks ? (""):
                            (
                                    "<br/><a  href='Sales_InvoiceWrite.jsp?CustomerID=" + iTmp + "' title='Write " + stSession.getInvoiceLabel() + " for " + stSession.getCustomerLabel() + ": " + iTmp + "'>"
                                  + "Write " + stSession.getInvoiceLabel() + " for this " + stSession.getCustomerLabel() + "</a>" +
                                    "<br/><a  href='Sales_PInvoiceWrite.jsp?CustomerID=" + iTmp + "' title='Write " + stSession.getPInvoiceLabel() + " for " + stSession.getCustomerLabel() + ": " + iTmp + "'>"
                                    + "Write " + stSession.getPInvoiceLabel() + " for this " + stSession.getCustomerLabel() + "</a>"
                                    +"<script> pU.refreshPop('customerpicker');</script>"
                            )));
                    
                    // Embedded sessions get the ID through appendTransactionId. Other callers get
                    // a CustomerID tag.
                    if (stSession.embedded) {
                        ApplicationHelper.appendTransactionId(sRespBuffer, stSession, iTmp);
                    } else {
                        sRespBuffer.append("<CustomerID val=\"" + iTmp + "\" />");
                    }
                } catch (SQLException ex) {
                    // The servlet info string is passed to the error handler to identify this
                    // page.
                    ApplicationHelper.handleError(dbc.getLogger(), ex, stSession, this.getServletInfo());
                } catch (DuplicateRecordException ex) {
                    // A duplicate is reported as success, because the existing record's ID is
                    // already in the reply.
                    stSession.setSuccessMessage(ex.getMessage());
                } catch (Exception ex) {

                    // Validation failures and any other exception end here as the error message.
                    stSession.setErrorMessage( ex.getMessage());
                }
                // Runs after every save outcome, so the reply is appended even when empty.
                ApplicationHelper.appendReply(out, stSession, sRespBuffer.toString());
            break; //we are done with writing the customer
        }


        // Every mode ends here. The page title is the translated Register followed by the customer
        // label, and rpmode is passed through.
        ApplicationHelper.renderPage(request, response, dbc, stSession, ApplicationHelper.translate(stSession,"Register") + " " + stSession.getCustomerLabel(), out, rpmode);

    }

    @Override
    public String getServletInfo() {
        // Also used as the source name when SQL errors are handled.
        return "Cust_Create";
    }

}
