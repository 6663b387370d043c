/*
 * Prints one customer journal entry, debit or credit, as an HTML receipt or, in print mode 2, as
 * structured data in a PrintOptions context. It loads the journal row, from the live table or its
 * "_d" deleted counterpart, then the issuing user's name and signature, the journal's location,
 * and the customer's details with printable custom fields. It writes a header through
 * writeInvoice, then remarks, the amount and the amount in words, optional balances brought
 * forward and carried down, and a footer with an authorisation code. Errors in the inner block
 * become session errors unless debug mode is on; the outer catch rethrows any throwable unchecked.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_JournalPrinter", urlPatterns = {"/Sales_JournalPrinter", "/Sales_JournalPrinter.jsp"})
public class SalesJournalPrinterServlet extends InvoicePrinter {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        try {

            // Checks run inside the outer try, so anything they throw also leaves through
            // sneakyThrow.
            ApplicationHelper.checkAccess(request, response, session, db);

            ApplicationHelper.checkPermission(request, session, db, "84", true);
            String scriptName = ApplicationHelper.getScriptName(request);
            String page = "";
            StringBuilder html = new StringBuilder();
            PrintOptions context = null;
            int pl = 0;
            boolean isDeleted = false;

            // A "del" parameter with a value switches every lookup to the deleted-journal table
            // and first requires permission 227.
            if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "del"))) {
                ApplicationHelper.checkPermission(request, session, db, "227", true);
                isDeleted = true;
            }

            ValidationException ve;
            String reference = "", title, staff, staffName = "", customerName, dateTime, receivedBy, todWords = "";
            String locationName, locAddress, locPhone, locEmail, locWebsite, journalType, tmp, customerLabel, customerPrefLabel, customerAltPrefLabel, remarks, journalDate, customerPhoneNumber, customerAddress, currencyCode = "";
            double balanceBF = 0, balanceCD = 0, amt = 0, fig = 0, balance = 0, invoiceAmount = 0;
            int journalID = 0;
            long lg = 0;
            List<ColumnDef> addInf = null;
            int enableSignature = 0;
            String signature = null;
            int invoiceCurrency = 0;

            try {
                reference = ApplicationHelper.getStringParam(request, "ID");
                if (ApplicationHelper.isBlank(reference)) {
                    // When no ID is given and getxmldata is 1, the reference is taken from the
                    // 'journals' row of sequences_id; a missing row leaves it blank and fails
                    // below.
                    if (ApplicationHelper.getIntParam(request, "getxmldata") == 1) {
                        String nQ = " select `ID` from `sequences_id` where `Name`='journals'";
                        QueryResult nRes = db.query(nQ);
                        if (nRes.next()) {
                            reference = nRes.getString("ID");
                        }
                        nRes.close();
                    }
                }
                if (ApplicationHelper.isBlank(reference)) {
                    ve = new ValidationException("Reference number  not provided");
                    throw ve;
                }

                // Parsing to long turns a non-numeric reference, such as "12a", into a not-found
                // error instead of a query.
                long referenceID;
                try {
                    referenceID = Long.parseLong(reference.trim());
                } catch (NumberFormatException nfe) {
                    ve = new ValidationException(session.getJournalLabel() + " not found for ID:" + reference);
                    throw ve;
                }

                String journalQ = "";
                // The table suffix "_d" selects deleted journals; the ID is inserted from the
                // parsed long, not the raw parameter.
                journalQ = " select * from `journals" + (isDeleted == true ? "_d" : "") + "` "
                    + " where  `ID`='" + referenceID + "'";

                // An optional CustomerID narrows the match, so a journal that belongs to another
                // customer is reported as not found.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "CustomerID"))) {
                    int customerID = ApplicationHelper.getIntParamValue(request, "CustomerID");
                    journalQ += " and `CustomerID`=" + customerID;
                }

                QueryResult journalQResult = db.query(journalQ);
                if (journalQResult.next()) {
                    // A row whose ID reads as 0 is treated the same as no row.
                    if (journalQResult.getInt("ID") == 0) {
                        ve = new ValidationException(session.getJournalLabel() + "  Not Found for ID:" + reference);
                        throw ve;
                    }
                } else {
                    ve = new ValidationException(session.getJournalLabel() + " not found for ID:" + reference);
                    throw ve;
                }

                dateTime = journalQResult.getString("DateTime") + " " + journalQResult.getString("DateTime_");
                // Date and time parts are combined in the session time zone; the epoch value feeds
                // buildAuthCode in the footer.
                lg = ApplicationHelper.toEpochMillis(session.timeZone, journalQResult.getString("DateTime") + " " + journalQResult.getString("DateTime_"));
                // Holds the journal's CustomerID; the value "0" later skips custom fields, hotel
                // room and balances.
                customerLabel = journalQResult.getString("CustomerID");
                invoiceCurrency = journalQResult.getInt("Currency");
                currencyCode = session.getCurrencyCode(invoiceCurrency);
                journalID = journalQResult.getInt("Type");
                // Type 0 prints as DEBIT and any other value as CREDIT, while journalID keeps the
                // raw type for the balance formula.
                journalType = (journalQResult.getInt("Type") == 0) ? "DEBIT" : "CREDIT";
                fig = journalQResult.getDouble("Amount");
                amt = journalQResult.getDouble("Amount");
                balance = journalQResult.getDouble("CurrentBal");
                // ToGCRate is used below as the multiplier on the amount when the balance brought
                // forward is rebuilt.
                invoiceAmount = journalQResult.getDouble("ToGCRate");
                remarks = journalQResult.getString("Remarks");
                journalDate = journalQResult.getString("Date");
                receivedBy = journalQResult.getString("Issuedby");
                // Despite the name, this holds the journal's LocationID and selects the
                // off_locations row.
                staff = journalQResult.getString("LocationID");
                journalQResult.close();

                // Chains users, then staff, then users_cust for the issuer. Any failure is
                // swallowed, so values already read are kept and the rest stay at their defaults:
                // an empty name, no signature, signature flag 0.
                try {
                    QueryResult accQ = db.query(" select `StaffID` from `users`"
                        + "  where  `UID`='" + receivedBy + "'");
                    accQ.next();

                    QueryResult staffQ = db.query(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`"
                        + "  where  `ID`='" + accQ.getString("StaffID") + "'");
                    staffQ.next();
                    accQ.close();

                    // Only Title and FirstName go into the printed staff name.
                    staffName = ApplicationHelper.formatPersonName(staffQ.getString("Title") + " " + staffQ.getString("FirstName"));
                    staffQ.close();
                    QueryResult empCustRow = db.query(" select `ShowSignature`,`Signature` from `users_cust`"
                        + "  where  `ID`='" + receivedBy + "'");
                    empCustRow.next();
                    enableSignature = empCustRow.getInt("ShowSignature");
                    signature = empCustRow.getString("Signature");
                    empCustRow.close();
                } catch (Exception e) {
                }

                // Unlike the staff lookup, a failure here goes to the inner catch and ends the
                // document body with an error.
                QueryResult locQ = db.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`"
                    + "  where  `ID`='" + staff + "'");
                locQ.next();
                locationName = locQ.getString("Name");
                locAddress = locQ.getString("Address");
                locPhone = locQ.getString("PhoneNumber");
                locEmail = locQ.getString("OfficeEmail");
                locWebsite = locQ.getString("OfficeWebsite");
                locQ.close();

                // Joining customers_cust by __ID puts every custom column in the same row, so the
                // printable-field loop can read each one by name.
                QueryResult customerQ = db.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,"
                    + "`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`,`CanReceiveEmail`,`CurrentBal`"
                    + " , `customers_cust`.*"
                    + " from `customers`,`customers_cust` "
                    + "  where  `ID`='" + customerLabel + "' and `customers`.`ID` = `customers_cust`.`__ID`");
                customerQ.next();
                double customerBalance = customerQ.getDouble("CurrentBal");
                customerName = customerQ.getString("CustName");
                customerAltPrefLabel = customerQ.getString("CompanyName");
                customerPrefLabel = ApplicationHelper.formatTitle(customerQ.getString("Title"));
                tmp = "";

                // The mobile number is preferred, and the landline is used only when the mobile is
                // absent.
                if (ApplicationHelper.isPresent(customerQ.getString("MobileNumber"))) {
                    customerPhoneNumber = customerQ.getString("MobileNumber");
                } else {
                    customerPhoneNumber = customerQ.getString("PhoneNumber");
                }
                customerAddress = "" + customerQ.getString("Address") + " " + customerQ.getString("State_Region") + " " + customerQ.getString("Country") + "";


                // Only customers flagged as able to receive email get the address and a
                // transaction summary exposed as request attributes.
                if (customerQ.getInt("CanReceiveEmail") == 1) {
                    request.setAttribute("__email", customerQ.getString("Email"));
                    request.setAttribute("__trdesc", journalType + session.getJournalLabel() + "");
                    request.setAttribute("__cname", customerPrefLabel + " " + customerName + (ApplicationHelper.hasValue(customerAltPrefLabel) ? " (" + customerAltPrefLabel + ")" : ""));
                    request.setAttribute("__tramount", ApplicationHelper.formatMoney(fig, session.getCurrencySymbol(invoiceCurrency)));
                    request.setAttribute("__trdate", journalDate);
                    request.setAttribute("__trstaff", staffName);

                }

                QueryResult custFieldsResult = null;
                // Custom fields and the hotel room apply only to a real customer, never to ID "0".
                if (!customerLabel.equals("0")) {
                    custFieldsResult = db.query("SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc");
                    // addInf is created only when at least one field is configured for printing,
                    // and fields whose value is blank are left out.
                    if (custFieldsResult.rowCount() > 0) {
                        addInf = new ArrayList<ColumnDef>();
                        while (custFieldsResult.next()) {
                            String field = custFieldsResult.getString("FieldLabel");
                            String value = ((customerQ.getString(custFieldsResult.getString("FieldName")) + "").trim());
                            if (!value.isEmpty()) {
                                // DATETIME values are reformatted in the session zone and format.
                                // BOOL "0" prints No and any other value Yes. THREESTATES "1"
                                // prints Completed, "-1" Not Yet, and anything else, such as "0",
                                // In Progress. Other types print as stored.
                                switch (custFieldsResult.getString("DataType")) {
                                    case "DATETIME":
                                        value = ApplicationHelper.formatDateTime(session.timeZone, session.getDateFormat(), value);
                                        break;
                                    case "BOOL":
                                        value = (value.equals("0")) ? "No" : "Yes";
                                        break;
                                    case "THREESTATES":
                                        switch (value) {
                                            case "1":
                                                value = "Completed";
                                                break;
                                            case "-1":
                                                value = "Not Yet";
                                                break;
                                            default:
                                                value = "In Progress";
                                                break;
                                        }
                                        break;
                                }
                                addInf.add(new ColumnDef(field, value));

                            }
                        }
                    }
                    custFieldsResult.close();
                    // In hotel mode the room whose current customer matches is appended, creating
                    // the list if no custom fields produced one.
                    if (session.getHotelMode() == 1) {
                        QueryResult hotelResult = db.query("select `RoomCode` from `ht_rooms` where `CurrentCustomerID`='" + customerLabel + "'");
                        if (hotelResult.next()) {
                            String roomCode = hotelResult.getString("RoomCode");
                            if (addInf == null) {
                                addInf = new ArrayList<ColumnDef>();
                            }
                            addInf.add(new ColumnDef("Hotel Room-No.", roomCode));

                        }
                        hotelResult.close();
                    }
                }
                // Example: a deleted type-1 journal gets the title " DELETED CREDIT " followed by
                // the upper-cased journal label.
                title = "" + ((isDeleted) ? " DELETED " : "") + journalType + " " + session.getJournalLabel().toUpperCase();

                // The session print mode is the default, getxmldata=1 or getjsondata=1 raise it to
                // 2, and an explicit PL parameter overrides both; getxmldata=1&PL=0 yields 0.
                pl = session.getPrintMode();

                if (ApplicationHelper.getIntParam(request, "getxmldata") == 1) {
                    pl = 2;
                }

                if (ApplicationHelper.getIntParam(request, "getjsondata") == 1) {
                    pl = 2;
                }

                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "PL"))) {
                    pl = ApplicationHelper.getIntParam(request, "PL");
                }

                // A context exists only in mode 2, and a non-null context later selects respond
                // over sendDocument.
                if (pl == 2) {
                    context = new PrintOptions();
                }

                // Only the presence of these parameters matters, not their values.
                boolean css4pdfprint = ApplicationHelper.getParameterOrNull(request, "css4pdfprint") != null;
                boolean html4mail = ApplicationHelper.getParameterOrNull(request, "html4mail") != null;

                writeInvoice(html, session, request, db, "sales_journal", title, locationName, locPhone, locAddress, locEmail, locWebsite, staffName, customerName, customerPrefLabel, customerAltPrefLabel, customerPhoneNumber, customerAddress,
                    dateTime, customerLabel, session.getCustomerLabel(), session.getSecondaryCustomerLabel(), session.getTertiaryCustomerLabel(), customerBalance, receivedBy, currencyCode, reference, "", session.getJournalLabel(), pl, invoiceCurrency, dateTime, addInf, null, null, context);

                writeEmpty(html, dateTime, receivedBy);

                // html4mail adds inline float and width styles for mail layout; deleted journals
                // get the hideonprint class; remarks are HTML-escaped.
                ApplicationHelper.writeHtml(html, "<div class=\"clear\">"
                    + "    <hr class=\"clear\" width=\"100%\" /></div>"
                    + "    <div  class=\"clear thankyou_totals " + (isDeleted == true ? "hideonprint" : "") + "\" style=\"" + (html4mail == true ? "float: left;width:100%;" : "") + "\">"
                    + "<div  class=\"receipt_remarks\" style=\"" + (html4mail == true ? "width:51%; float:left;" : "") + "\" >"
                    + "\t <h3 class=\"Remarks\">" + ApplicationHelper.translate(session, "Remarks") + ": </h3>"
                    + "    \t\t<p>  " + ApplicationHelper.escapeHtml(remarks) + "</p>"
                    + "</div>"
                    + "<div  class=\"receipt_paydetails\" style=\"" + (html4mail == true ? "width:48%;float:left;text-align: right;" : "") + "\" >"
                    + "     \n");

                if (ApplicationHelper.hasValue(journalDate)) {
                    ApplicationHelper.writeHtml(html, "<label class=\"row\">" + ApplicationHelper.translate(session, "Date:   ") + "<span  class=\"bold\" >  " + journalDate + "</span>                   </label>" + "<br/>");
                }

                // Words are produced from the amount's default string form, followed by the
                // currency code.
                todWords = ApplicationHelper.amountToWords(fig + "") + " " + currencyCode;

                ApplicationHelper.writeHtml(html,
                    "<label class=\"row\">" + ApplicationHelper.translate(session, "Amount") + ": <strong>  " + session.getCurrencySymbol(invoiceCurrency) + "</strong>"
                        + "     <span  class=\"bold bold2\" id=\"Total\">  " + ApplicationHelper.formatDecimal(fig, 2) + "</span>                   </label>");

                // Balances are computed only for a real customer; for ID "0" both stay 0,
                // including in the structured output.
                if (!customerLabel.equalsIgnoreCase("0")) {

                    // This rebuilds the balance before this journal from CurrentBal. With
                    // CurrentBal 500, Amount 100 and ToGCRate 1, type 1 gives a brought-forward
                    // balance of 400, and any other type gives 600.
                    if (journalID == 1) {
                        balanceBF = balance - (amt * invoiceAmount);
                    } else {
                        balanceBF = balance + (amt * invoiceAmount);
                    }

                    balanceCD = balance;
                    // Balance lines print only when the ShowCustomerBalanceBFCDOnPrintout setting
                    // is 1, and each one only when its value is nonzero.
                    if (session.getIntSetting("ShowCustomerBalanceBFCDOnPrintout") == 1) {

                        if (balanceBF != 0 && balanceBF != 0) {
                            ApplicationHelper.writeHtml(html, "<label class=\"printpaid2 row\"style=\"border-top:#000 1px dotted\" > <br/><br/> "
                                + "Balance B/F: <strong>  " + session.getCurrencyLabel() + "</strong> <span  class=\"bold  \">  " + ApplicationHelper.formatDecimal(balanceBF, 2) + "</span></label>");
                        }
                        if (balanceCD != 0 && balanceCD != 0) {
                            ApplicationHelper.writeHtml(html, "<label class=\"printpaid2 row\" id=\"printpaid2\"> <br/> Balance C/D: <strong>  " + session.getCurrencyLabel() + "</strong> <span  class=\"bold  \">  "
                                + ApplicationHelper.formatDecimal(balanceCD, 2) + "</span>            </label>");
                        }
                    }
                }

                ApplicationHelper.writeHtml(html, "</div>"
                    + "    </div>"
                    + "    <div class=\"clear right amountinwords " + (isDeleted == true ? "hideonprint" : "") + "\" style=\"" + (html4mail == true ? "text-align: right;width: 100%;float: left;" : "") + "\">  \n"
                    + "    \tAmount In Words:<span id=\"toword\"  class=\"bold\" style=\"" + (html4mail == true ? "text-transform:lowercase; font-style:italic" : "") + "\">  " + todWords + "</span>"
                    + "<hr class=\"clear\" width=\"100%\" />"
                    + "     </div>");

                // In mode 2 each value becomes an attribute on its own newly created "transaction"
                // node.
                if (context != null) {
                    context.addChild(context.createNode("transaction"), context.createAttribute("Date", new StringBuilder().append(journalDate).append("").toString()));
                    context.addChild(context.createNode("transaction"), context.createAttribute("Type", new StringBuilder().append(journalID).append("").toString()));
                    context.addChild(context.createNode("transaction"), context.createAttribute("Amount", ApplicationHelper.formatDecimal(fig, 2)));
                    context.addChild(context.createNode("transaction"), context.createAttribute("BalanceBF", ApplicationHelper.formatDecimal(balanceBF, 2)));
                    context.addChild(context.createNode("transaction"), context.createAttribute("BalanceCD", ApplicationHelper.formatDecimal(balanceCD, 2)));
                    context.addChild(context.createNode("transaction"), context.createAttribute("Remarks", remarks));
                    context.addChild(context.createNode("transaction"), context.createAttribute("AmountinWords", todWords));
                }

                // The footer's authorisation code is built from the reference, customer, issuer,
                // timestamp, amount and customer name.
                writeFooter(html, session, staffName, signature, enableSignature, customerName, customerPrefLabel, buildAuthCode(0, 3, reference, customerLabel, receivedBy, lg, amt, customerName, session), "", pl, html4mail, css4pdfprint);

                customerQ.close();
            } catch (Exception e) {
                // In debug mode the exception propagates to the outer catch. Otherwise its message
                // becomes a session error and whatever HTML was built so far is still sent.
                if (session.debugMode) {
                    throw e;
                }
                session.setError(e.getMessage());
            }

            // The document name is the journal label, an underscore and the reference. Mode 2 with
            // a context is rendered through the CustomerJournal.xsl stylesheet, and everything
            // else is sent as the HTML buffer.
            if (pl == 2 && context != null) {
                respond(request, response, db, session, session.getJournalLabel() + "_" + reference, "CustomerJournal.xsl", context, pl);
            } else {
                sendDocument(request, response, db, session, session.getJournalLabel() + "_" + reference, html);
            }
        } catch (Throwable thrown) {
            // Rethrowing through sneakyThrow lets checked exceptions leave renderPage without a
            // throws clause.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getServletInfo() {
        // Also passed by other servlets as the label for SQL error logs.
        return "Sales_JournalPrinter";
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at runtime and the original throwable propagates
        // unchanged; the RuntimeException return type lets callers write throw in front of the
        // call.
        throw (T) thrown;
    }
}
