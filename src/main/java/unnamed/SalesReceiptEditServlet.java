/*
 * Edits an existing customer receipt. The default mode renders a form prefilled from the
 * editable-receipt query, and rpMode 4 or 5 saves it; the form itself posts rpMode 5. Saving
 * validates the input, reloads the receipt through the same editable query and opens a database
 * transaction. It then runs ReceiptRevertServlet in-process to revert the original and inserts the
 * receipt again under its old ID, keeping its dates, currency and rate. Customer and bank balances
 * and their last-transaction links are updated, a journal entry is posted, and the transaction is
 * committed. Any failure becomes a session error that appendReply reports.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_ReceiptEdit", urlPatterns = {"/Sales_ReceiptEdit", "/Sales_ReceiptEdit.jsp"})
public class SalesReceiptEditServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
            UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        // The access check and the module check run before either the save or the form branch.
        ApplicationHelper.checkModuleAccess(request, session, db, "229", true);
        String formPrefix = ApplicationHelper.getScriptName(request);
        String pageerror = "";
        StringBuilder htmlContent = new StringBuilder();
        QueryResult result;
        String q;
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        // Modes 1 to 3 build nothing, 4 and 5 save, and any other value shows the edit form.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                StringBuilder results = new StringBuilder();
                try {
                    // The session is verified before any submitted value is read or used.
                    ApplicationHelper.verifySession(request, db, session);
                    int ID = ApplicationHelper.getFormInt(request, "ReceiptID");
                    double amount = ApplicationHelper.getDoubleParameter(request, "Amount");
                    String purpose = ApplicationHelper.getTextParameter(request, "Purpose");
                    int paymentMode = ApplicationHelper.getFormInt(request, "Poption");
                    String bankbranch = ApplicationHelper.getTextParameter(request, "BankBranch");
                    String refno = ApplicationHelper.getTextParameter(request, "RefNo");
                    String depositor = ApplicationHelper.getTextParameter(request, "BankDepositor");
                    int bankaccID = ApplicationHelper.getFormInt(request, "BankAccID");
                    int poption = ApplicationHelper.getFormInt(request, "BankPType");
                    // date1 becomes a quoted SQL literal, such as 'd' for a parsed date d, or the
                    // bare word NULL when no date was given.
                    String date1 = ApplicationHelper.getDateParameter(request, session, "BankDate");
                    if (ApplicationHelper.isNotEmpty(date1)) {
                        date1 = "'" + date1 + "'";
                    } else {
                        date1 = "NULL";
                    }

                    // The first failing rule throws. The amount must be a valid number above zero,
                    // and bank mode 1 also needs a reference number and a nonzero bank account.
                    if (ApplicationHelper.isInvalidNumber(amount) || (amount <= 0)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Amount   not provided"));
                    } else if (ApplicationHelper.isBlank(purpose)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Purpose  not provided"));
                    } else if (paymentMode == 1 && ApplicationHelper.isBlank(refno)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Payment Mode: BANK specified, but no Bank Transaction Refrence Number Provided"));
                    } else if (paymentMode == 1 && bankaccID == 0) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Payment Mode: BANK specified, but no Bank Account was specified"));
                    }

                    String q1;
                    String q2;
                    String x1;
                    // Cash mode 0 stores NULL for branch, reference, depositor and bank date even
                    // if they were submitted. Other modes wrap the raw text in quotes.
                    if (paymentMode == 0) {
                        q1 = "NULL";
                        q2 = "NULL";
                        x1 = "NULL";
                        date1 = "NULL";
                    } else {
                        q1 = "'" + bankbranch + "'";
                        q2 = "'" + refno + "'";
                        x1 = "'" + depositor + "'";
                    }
                    // The filter limits the lookup to the user's own receipts unless permission
                    // 244 is held. It always adds the current location and Editable, and the
                    // ReceiptRevertionLimit setting goes to the same query builder.
                    Map MAP = new HashMap<>();
                    MAP.put("ID", ID + "");
                    if (!session.hasPermission(244)) {
                        MAP.put("UserID", session.getUserId() + "");
                    }
                    MAP.put("LocationID", session.getLocationId() + "");
                    MAP.put("Editable", "1");
                    result = db.query("SELECT " + SqlBuilder.editableReceiptQuery(session.getSetting("ReceiptRevertionLimit"), false, false, MAP));

                    // Only the first row is read; no row means the receipt is missing or past its
                    // edit limit.
                    if (!result.next()) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Receipt") + " " + ApplicationHelper.translate(session, "not found or no longer editable"));
                    } else {
                        // The transaction starts only after the receipt is confirmed editable, and
                        // every write up to commitTransaction runs inside it.
                        db.beginTransaction();
                        int id = ID;
                        // Currency, ToGCRate, customer, categories, dates and OF_ID come from the
                        // stored receipt; only the amount, purpose and bank details come from the
                        // form.
                        int currency = (result.getInt("Currency"));
                        double iamount = result.getDoubleValue("Amount");
                        float XRate = (result.getFloat("ToGCRate"));

                        int customerID = (result.getInt("CustomerID"));

                        int ucategory = (result.getInt("CategoryID"));
                        int uscategory = (result.getInt("SubCategoryID"));
                        String vdate = (result.getString("DateTime"));
                        // date and date2 join each date column with its time column into one
                        // quoted literal. vdate keeps only the date part for the journal entry.
                        String date = "'" + (result.getString("DateTime")) + " " + (result.getString("DateTime_")) + "'";
                        String date2 = "'" + (result.getString("DateTimeWritten")) + " " + (result.getString("DateTimeWritten_")) + "'";
                        String x = result.getString("OF_ID");
                        if (ApplicationHelper.isNotEmpty(x)) {
                            x = "'" + x + "'";
                        } else {
                            x = "NULL";
                        }
                        // revert the original receipt, then insert it again under the same ID with the edited values
                        ApplicationHelper.logDebug(session, (Object) "calling for deletion of entire receipt");
                        // These request attributes are the inputs of the revert call, including
                        // the receipt ID under ID_. They must be set before invokeServletQuietly
                        // runs.
                        request.setAttribute("ign_pre_called_amodule", true);
                        request.setAttribute("CheckEditableLImit", false);
                        request.setAttribute("TransactionCommit", false);
                        request.setAttribute("ID_", ID);
                        request.setAttribute("revertreceipt", "true");
                        request.setAttribute("nosavedeleted", "true");
                        // The revert writes into a separate BufferedResponse, not into this page's
                        // response.
                        invokeServletQuietly(request, new BufferedResponse(), db, session, "/Cust_TransRevert4.jsp", ReceiptRevertServlet.class);
                        // Success is read back from the TransactionSuccess attribute the revert
                        // sets, and a failure adds session.getLastError() to the message.
                        if (!ApplicationHelper.isTrueValue(request.getAttribute("TransactionSuccess"))) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Transfered execution") + " " + ApplicationHelper.translate(session, "for")+" "+  ApplicationHelper.translate(session, "receipt") + " " + ApplicationHelper.translate(session, "cancelation failed") + " -- " + session.getLastError());
                        } else {
                            // The customer row is read after the revert has run; its LTID and
                            // LTType become the new receipt's backward link.
                            q = " select `ID`,`CurrentBal`,`LTID`,`LTType` from `customers`  where  `ID`='" + customerID + "'";
                            QueryResult accountResult = db.query(q);
                            if (accountResult.next()) {
                                int lastTransId = accountResult.getInt("LTID");
                                int lastTransType = accountResult.getInt("LTType");

                                double ocash = accountResult.getDoubleValue("CurrentBal");
                                // The edited amount is converted with the stored rate. For
                                // example, amount 100 at rate 1.5 gives xamount 150, and a balance
                                // of 40 gives ncash 190, stored as the receipt's CurrentBal.
                                double xamount = amount * (XRate);
                                double ncash = ocash + (xamount);
                                double bankCurrentBal = 0;
                                int bankLastTransId = 0;
                                int bankLastTransType = 0;
                                int cocurrency = 0;
                                int bankgl = 0;
                                // The bank lookup adds the unconverted amount to the bank balance
                                // and requires the bank currency to equal the receipt currency.
                                // Both throws happen inside the open transaction and skip
                                // commitTransaction.
                                if (paymentMode == 1) {
                                    q = " select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`='" + bankaccID + "'";
                                    accountResult = db.query(q);
                                    if (accountResult.next()) {
                                        bankgl = accountResult.getInt("GLAM");
                                        cocurrency = accountResult.getInt("Currency");
                                        bankCurrentBal = accountResult.getDoubleValue("CurrentBal") + amount;
                                        bankLastTransId = accountResult.getInt("BLTID");
                                        bankLastTransType = accountResult.getInt("BLTType");
                                        if (cocurrency != currency) {
                                            throw new ValidationException(ApplicationHelper.translate(session, "Transaction  Currency") + ": " + (currency) + " " + ApplicationHelper.translate(session, "is Different from the Specified Bank Account Currency") + ": " + cocurrency + "");
                                        }
                                    } else {
                                        throw new ValidationException(ApplicationHelper.translate(session, "Bank Account") + " " + ApplicationHelper.translate(session, "not found") + ApplicationHelper.translate(session, "for")+ " "+  "ID" + ":" + bankaccID);
                                    }
                                }

                                if (paymentMode == 1) {
                                    // The bank balance grows by the raw amount in the receipt's
                                    // currency, not by xamount.
                                    db.execute("update `bankacc` set `CurrentBal`=`CurrentBal`+'" + amount + "'   where  `ID`='" + bankaccID + "'");
                                } else {
                                    // Cash receipts record 0 as BCurrentBal.
                                    bankCurrentBal = 0;
                                }

                                // The receipt is inserted again with its original ID, OF_ID and
                                // dates, and each date and time column pair gets the same combined
                                // literal. BankAccID is written only when it is positive. UserID
                                // becomes the editing user, and DateLastEdited is set to
                                // UTC_TIMESTAMP().
                                q = "INSERT INTO `receipts` set `ID`=" + id + ",`OF_ID`=" + x + ",`CustomerID` ='" + customerID + "'"
                                        + ",`Amount`='" + amount + "' "
                                        + ",`Currency`='" + currency + "' "
                                        + ",`Purpose` ='" + purpose + "'"
                                        + ",`PaymentMode` ='" + paymentMode + "'" + (bankaccID > 0 ? (",`BankAccID` =" + bankaccID + "") : "")
                                        + ",`BankPType` =" + poption + ""
                                        + ",`BankBranch` =" + q1 + ""
                                        + ",`RefNo`=" + q2 + " "
                                        + ",`BankDepositor`=" + x1 + " "
                                        + ",`BankDate`=" + date1 + ""
                                        + ",`CurrentBal`='" + ncash + "' "
                                        + ",`UserID`='" + session.getUserId() + "' "
                                        + ",`DateTime`=" + date + ""
                                        + ",`DateTime_`=" + date + ""
                                        + ",`LocationID`='" + (session.getLocationId()) + "'"
                                        + ",`BCurrentBal`='" + bankCurrentBal + "'"
                                        + ",`CategoryID`=" + (ucategory) + ""
                                        + ",`SubCategoryID`=" + (uscategory) + ""
                                        + ",`ToGCRate`=" + XRate + ""
                                        + ",`LTID`=" + lastTransId + ""
                                        + ",`LTType`=" + lastTransType + ""
                                        + ",`DateTimeWritten`=" + date2 + ""
                                        + ",`DateTimeWritten_`=" + date2 + ""
                                        + ",`DateLastEdited`=UTC_TIMESTAMP()";

                                db.execute(q);
                                // The customer balance grows by the same xamount, and the
                                // customer's LTID and LTType now point at this receipt (type 2).
                                // The receipt's own LTID holds the previous one, which keeps a
                                // chain of links.
                                db.execute("update `customers` set `CurrentBal`=`CurrentBal`+'" + xamount + "', `LTID`=" + id + ",`LTType`='" + 2 + "'   where  `ID`='" + customerID + "'");
                                if (paymentMode == 1) {
                                    // The bank link follows the same pattern: the receipt stores
                                    // the bank's previous BLTID and BLTType, then the bank account
                                    // points at this receipt.
                                    db.execute("update `receipts` set `BLTID`='" + bankLastTransId + "',`BLTType`='" + bankLastTransType + "'   where  `ID`=" + id + "");
                                    db.execute("update `bankacc` set `BLTID`=" + id + ",`BLTType`='" + 2 + "'   where  `ID`='" + bankaccID + "'");

                                }
                                if (paymentMode == 1 && bankgl > 0) {
                                    // The bank's GLAM value goes through the request to the
                                    // journal call below, but only for bank mode with a positive
                                    // GLAM.
                                    request.setAttribute("DiD_6_Man", bankgl);
                                }

                                // Journal type 5 is used for cash and 6 for bank. The posted
                                // amount is the converted amount, dated with the receipt's
                                // original value date.
                                AccountingUtil.createJournalEntry(request, db, session, id,
                                        (paymentMode == 0 ? 5 : 6), amount * XRate, ApplicationHelper.parseDateTime(vdate),
                                        ApplicationHelper.localize(session, "Payment Receipt") + " " + ApplicationHelper.localize(session, "with") + " ID:" + id);
                                ApplicationHelper.finalizeRequest(request, db, session);
                                // A failed commit throws the database error message, which the
                                // generic catch turns into a session error.
                                if (db.commitTransaction()) {
                                    String tname = ApplicationHelper.localize(session, "Edited") + " ";
                                    ApplicationHelper.logActivity(request, session, db, tname + ApplicationHelper.localize(session, "Payment Receipt") + " " + ApplicationHelper.localize(session, "with") + " ID:" + id
                                            + " " + ApplicationHelper.localize(session, "for") + " " +  ApplicationHelper.localize(session, session.getCustomerLabel()) + ": " + customerID + " " + ApplicationHelper.localize(session, "Amount") + ": " + session.getCurrencySymbol(currency) + amount);
                                    session.setMessage(ApplicationHelper.translate(session, "Payment Receipt with") + " ID: " + id + "  " + ApplicationHelper.translate(session, "Updated! Amount") + ": " + session.getCurrencySymbol(currency) + amount);
                                } else {
                                    throw new ValidationException(db.getErrorMessage());
                                }
                                // Both results are freed only on this success path; every throw
                                // above skips these calls.
                                result.free();
                                accountResult.free();
                                results.append("<TransactionID val=\"").append(id).append("\" ").append(" />");
                            } else {
                                throw new ValidationException(ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "Account not found for") + " ID:" + customerID);
                            }
                        }
                    }
                } catch (SQLException e) {
                    ApplicationHelper.handleSqlError(db.getConnection(), e, session, getServletInfo());
                } catch (Exception ex) {
                    session.setError(ex.getMessage());
                }
                // The reply is appended after both success and failure, so the client always
                // receives a response for a save.
                ApplicationHelper.appendReply(htmlContent, session, null);
                break;
            default:
                // The ID comes straight from the request, and the filter is the same one the save
                // uses, so the form appears only for receipts the save would accept. The form also
                // needs a nonzero CustomerID.
                String id = ApplicationHelper.getParam(request, "ID");
                Map MAP = new HashMap<>();
                MAP.put("ID", id + "");
                if (!session.hasPermission(244)) {
                    MAP.put("UserID", session.getUserId() + "");
                }
                MAP.put("LocationID", session.getLocationId() + "");
                MAP.put("Editable", "1");
                result = db.query("SELECT " + SqlBuilder.editableReceiptQuery(session.getSetting("ReceiptRevertionLimit"), false, false, MAP));

                if (result.next() && result.getInt("CustomerID") != 0) {

                    // The hidden rpMode 5 sends the submit into the save branch. validator and
                    // printpophandler name the JavaScript functions defined further down.
                    ApplicationHelper.appendFormHeader(htmlContent, session, formPrefix,
                            new String[]{"rpMode", "5",
                                "validator", "pU.ps." + formPrefix + ".Validate",
                                "printpophandler", "pU.ps." + formPrefix + ".callprint"});
                    // This read-only field carries the receipt ID that the save reads back as
                    // ReceiptID.
                    ApplicationHelper.appendReadonlyField(htmlContent, session, "ReceiptID", result.getString("ID"), "Receipt-ID");
                    ApplicationHelper.appendTextRow(htmlContent, session, session.getCustomerLabel(), "" + (result.getString("CustomerID")) + " : " + (result.getString("CustomerNameMerged")));

                    ApplicationHelper.appendTextRow(htmlContent, session, "Value Date/Time", "" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), (result.getString("DateTime")) + " " + (result.getString("DateTime_"))));
                    ApplicationHelper.appendTextRow(htmlContent, session, "Date/Time Written", "" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), (result.getString("DateTimeWritten")) + " " + (result.getString("DateTimeWritten_"))));

                    ApplicationHelper.appendCurrencyAmountField(htmlContent, session, "Amount", result.getDoubleValue("Amount"), session.getCurrencySymbol(result.getInt("Currency")), ApplicationHelper.translate(session, "Amount"), true, formPrefix, new String[]{"id", formPrefix + "Amount"});
                    ApplicationHelper.appendTextareaField(htmlContent, session, "Purpose", result.getString("Purpose"), ApplicationHelper.translate(session, "Purpose"), null, true, new String[]{"maxlength", "500", "rows", "3", "id", formPrefix + "Purpose"});
                    // The radio values 0 and 1 become Poption on save and show or hide the bank
                    // section when changed.
                    ApplicationHelper.appendTextRow(htmlContent, session, ApplicationHelper.translate(session, "Method of payment"),
                            "<span>    <input rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"0\" id=\"" + formPrefix + "Poption_0\"  "
                            + (result.getInt("PaymentMode") == 0 ? " checked=\"checked\" " : "")
                            + "   onchange=\"$('#" + formPrefix + "bankinfodisplay').hide()\"/>"
                            + "    " + ApplicationHelper.translate(session, "CASH") + "</span>"
                            + "<span>"
                            + "    <input rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"1\" id=\"" + formPrefix + "Poption_1\"  "
                            + (result.getInt("PaymentMode") == 1 ? " checked=\"checked\" " : "") + " onchange=\"$('#" + formPrefix + "bankinfodisplay').show()\"/>"
                            + "    " + ApplicationHelper.translate(session, "BANK") + "</span>");
                    // The bank section starts hidden when the stored mode is 0, matching the radio
                    // that is checked.
                    ApplicationHelper.appendHtml(htmlContent, "<div id=\"" + formPrefix + "bankinfodisplay\" style=\"" + (result.getInt("PaymentMode") == 0 ? " display:none " : "") + "\" >");
                    ApplicationHelper.appendAccountPicker(htmlContent, session, "bankaccountpicker", "BankAccID", result.getString("BankAccID"), ApplicationHelper.translate(session, "Bank Account"), new String[]{"id", formPrefix + "BankAccID", "popupextrahint", formPrefix + "j6:d1"});
                    // The option list lists value 6 before 5, and the stored BankPType picks the
                    // selected option.
                    ApplicationHelper.appendTextRow(htmlContent, session, ApplicationHelper.translate(session, "Payment Type"),
                            "<select name=\"BankPType\" ><option value='0' " + (result.getInt("BankPType") == 0 ? "selected" : "") + " > </option>"
                            + "<option value='1' " + (result.getInt("BankPType") == 1 ? "selected" : "") + " >" + ApplicationHelper.translate(session, "POS") + "</option>"
                            + "<option value='2' " + (result.getInt("BankPType") == 2 ? "selected" : "") + " >" + ApplicationHelper.translate(session, "Transfer") + "</option>"
                            + "<option value='3' " + (result.getInt("BankPType") == 3 ? "selected" : "") + " >" + ApplicationHelper.translate(session, "Deposit") + "</option>"
                            + "<option value='4' " + (result.getInt("BankPType") == 4 ? "selected" : "") + " >" + ApplicationHelper.translate(session, "Cheque") + "</option>"
                            + "<option value='6' " + (result.getInt("BankPType") == 6 ? "selected" : "") + " >" + ApplicationHelper.translate(session, "Payment-Gateway") + "</option>"
                            + "<option value='5' " + (result.getInt("BankPType") == 5 ? "selected" : "") + " >" + ApplicationHelper.translate(session, "Others") + "</option>"
                            + "</select>");
                    ApplicationHelper.appendTextFieldMax(htmlContent, session, "BankBranch", result.getString("BankBranch"), ApplicationHelper.translate(session, "Bank Branch"), 20);
                    ApplicationHelper.appendDateField(htmlContent, session, "BankDate", result.getString("BankDate"), "", ApplicationHelper.translate(session, "Date of Bank Transaction"));
                    ApplicationHelper.appendTextField(htmlContent, session, "BankDepositor", result.getString("BankDepositor"), ApplicationHelper.translate(session, "Payer/Depositor"), formPrefix + "BankDepositor", 40);
                    ApplicationHelper.appendTextField(htmlContent, session, "RefNo", result.getString("RefNo"), ApplicationHelper.translate(session, "Transaction Ref No"), formPrefix + "RefNo", 20);
                    ApplicationHelper.appendHtml(htmlContent, "</div>");
                    // Client checks: the amount must be above 0, and in bank mode the account,
                    // depositor and reference must be filled in before submit.
                    ApplicationHelper.appendHtml(htmlContent, "<script type=\"text/javascript\">"
                            + "\t  pU.ps." + formPrefix + ".Validate=function()\n"
                            + "{\n"
                            + "if($$$('" + formPrefix + "Amount')<=0) {alert('Amount cannot be 0'); return false;}\n"
                            + " if($$('" + formPrefix + "Poption_1').checked && $$$('" + formPrefix + "BankAccID')==\"\") {alert('" + ApplicationHelper.translate(session, "Select the Bank Account") + "');return false;}\n"
                            + " if($$('" + formPrefix + "Poption_1').checked && $$$('" + formPrefix + "BankDepositor')==\"\") {alert('" + ApplicationHelper.translate(session, "Enter the name of the payer or depositor of the bank related transaction") + "');return false;}\n"
                            + " if($$('" + formPrefix + "Poption_1').checked && $$$('" + formPrefix + "RefNo')==\"\") {alert('" + ApplicationHelper.translate(session, "Enter the Reference/Teller/Cheque number of the bank related transaction") + "');return false;}\n"
                            + " return true;"
                            + "};\n"
                            + " pU.ps." + formPrefix + ".callprint=function(nid)\n"
                            + "{\n"
                            + "loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=\"+nid,\"Print Receipt\");\n"
                            + "}\n");
                    ApplicationHelper.appendHtml(htmlContent, "</script>    ");
                    // Account pickers are written for journal types 5 and 6, the same types the
                    // save uses for cash and bank.
                    AccountingUtil.writeAccountPickers(htmlContent, session, db, formPrefix, 5, 6);
                    ApplicationHelper.appendSubmitRow(htmlContent, session, formPrefix);

                } else {
                    // When no editable row is found, only an error is set and no form is built.
                    session.setError(ApplicationHelper.translate(session, "Receipt") + " " + ApplicationHelper.translate(session, "not found or no longer editable"));
                    result.free();
                }
                break;
        }

        // The same page title is used for both the form and the save reply.
        ApplicationHelper.writePage(request, response, db, session, ApplicationHelper.translate(session, "Edit Receipt"), htmlContent, rpMode);

    }

    @Override
    public String getServletInfo() {
        // This returns the same name as the servlet mapping.
        return "Sales_ReceiptEdit";
    }

}
