/*
 * Registers a new expense, either from its own form or as a nested step of a larger transaction.
 * Modes 4 and 5 validate the input and insert an expensies row, which is auto-approved for role 1.
 * For bank-funded expenses the code hands a withdrawal to BankWithdrawRegServlet and links its ID
 * back to the row. With privilege 194 it can also post a debit through a sales or supplier journal
 * servlet before creating the accounting journal entry. The request attribute TransactionCommit
 * decides who owns the transaction: when it is false, prepareRequest, begin and saveSession are
 * skipped, and the outcome goes back through the TransactionSuccess attribute or a rethrown
 * exception. The servlet applies the same protocol to the servlets it calls by setting
 * TransactionCommit to false before each call. The default mode renders a form that posts back
 * with rpMode 4.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Fin_ExpensesReg", urlPatterns = {"/Fin_ExpensesReg", "/Fin_ExpensesReg.jsp"})
public class ExpensesRegServlet extends ApplicationServlet {
    // SneakyThrows allows the nested-mode catch blocks to rethrow checked exceptions without
    // declaring them.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        // Both access checks run before rpMode is read, so they cover the registration branch and
        // the form branch alike.
        ApplicationHelper.checkAccess(request, session, db, "10",true);

        final String link = ApplicationHelper.getScriptName(request);
        final StringBuilder builder = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            // Modes 1 to 3 add nothing, so only the page frame renders.
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // The servlet commits by default. A caller switches it to nested mode by setting
                // TransactionCommit to a boolean false before invoking it.
                boolean commit = true;
                if (ApplicationHelper.hasBooleanAttribute(request.getAttribute("TransactionCommit"))) {
                    commit = ApplicationHelper.toBoolean(request.getAttribute("TransactionCommit"));
                }
                try {
                    // Request preparation is skipped when nested, leaving that step to the outer
                    // servlet.
                    if (commit) {
                        ApplicationHelper.prepareRequest(request, db, session);
                    }
                    //ensure that the number of registered expenditures is within limit
                    ApplicationHelper.enforceRecordLimit(db, session, "`expensies`",
                            ApplicationHelper.translate(session, "Expense"));

                    // An empty date becomes today, and without privilege 47 any submitted date is
                    // discarded. A chosen expenditure date is therefore kept only for users with
                    // that privilege.
                    String DateTime = ApplicationHelper.getDateTimeParam(request, session, "DateTime");
                    if (DateTime.isEmpty()) {
                        DateTime = ApplicationHelper.getTodayDate();//use only registration date
                    }
                    if (!session.hasPrivilege(47)) {
                        DateTime = ApplicationHelper.getTodayDate();//use only registration date
                    }
                    // The location comes from the session, not the request.
                    final String LocationID = session.getLocationId() + "";
                    String CategoryID = ApplicationHelper.getStringParam(request, "CategoryID");
                    String SubCategoryID = ApplicationHelper.getStringParam(request, "SubCategoryID");
                    final String Beneficiary = ApplicationHelper.getStringParam(request, "Beneficiary");
                    // The form offers 0 for cash and 1 for bank, and users without privilege 36
                    // get no FundFrom field at all.
                    final int FundFrom = ApplicationHelper.getIntParam(request, "FundFrom");
                    final double Amount = ApplicationHelper.getDoubleParam(request, "Amount");
                    int Currency = ApplicationHelper.getIntParam(request, "Currency");
                    if (ApplicationHelper.isMissing(Currency)) {
                        throw new ValidationException("Transaction Currency  not provided");
                    }
                    final String Purpose = ApplicationHelper.getStringParam(request, "Purpose");
                    // A zero or negative amount such as -5 is rejected the same way as a missing
                    // one.
                    if (ApplicationHelper.isMissing(Amount) || Amount <= 0) {
                        throw new ValidationException("Amount not provided");
                    }

                    float ToGCRate = ApplicationHelper.getToGcRate(request, session, Currency);

                    // A category sent without a subcategory is zeroed instead of rejected, so the
                    // expense is stored uncategorised.
                    if (ApplicationHelper.isBlank(SubCategoryID) && ApplicationHelper.hasValue(CategoryID)) {
                        SubCategoryID = "0";
                        CategoryID = "0";
                    }

                    if (ApplicationHelper.isBlank(CategoryID)) {
                        SubCategoryID = "0";
                        CategoryID = "0";
                    }

                    // In practice this check only adds the Purpose requirement, since a missing
                    // Amount already failed the earlier check.
                    if (ApplicationHelper.isMissing(Amount) || ApplicationHelper.isBlank(Purpose)) {
                        throw new ValidationException("Either Purpose, or Amount  not provided");
                    }

                    if (DateUtils.isAfter(ApplicationHelper.getTodayDate(), DateTime)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Specified date is in the future"));
                    }

                    // A bank source requires a bank account ID, which is used later both for the
                    // withdrawal link and for the GL lookup.
                    if (FundFrom == 1 && ApplicationHelper.isBlank(ApplicationHelper.getStringParam(request, "BankAccID"))) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Bank Account") + " " + ApplicationHelper.translate(session, "not provided"));
                    }
                    // The transaction begins only when this servlet owns it. When nested, all
                    // writes below join the caller's transaction.
                    if (commit) {
                        db.begin();
                    }
                    //save expense
                    String Approved;
                    String ApprovedBy;
                    String DateApproved;
                    // These three values are raw SQL fragments spliced unquoted into the INSERT,
                    // so the quotes are added here. For example, user 12 gives ApprovedBy '12' and
                    // DateApproved UTC_TIMESTAMP(), while a non-admin gets SQL NULL for both.
                    final boolean autoApprove = session.getRole() == 1;

                    if (autoApprove) {
                        Approved = "1";
                        ApprovedBy = "'" + session.getUserId() + "'";
                        DateApproved = "UTC_TIMESTAMP()";
                    } else {
                        Approved = "0";
                        ApprovedBy = "NULL";
                        DateApproved = "NULL";
                    }

                    //now write to db
                    db.execute("INSERT INTO `expensies` (`ID` ,`DateTime`,`DateTimeRegistered` ,`DateTimeRegistered_`"
                            + " ,`LocationID` ,`Amount` ,`Currency`,`Purpose` ,`UserID`,`CategoryID`,`SubCategoryID`,`Approved`,`ApprovedBy`,`DateApproved`,`ToGCRate`,`FundFrom`,`Beneficiary`)"
                            + "VALUES (seq_next_val('expensies') ,'" + escapeSql(DateTime) + "',UTC_TIMESTAMP() ,UTC_TIMESTAMP(), '" + LocationID + "', '" + Amount + "','"
                            + Currency + "', '" + escapeSql(Purpose) + "',  '" + session.getUserId() + "','" + escapeSql(CategoryID) + "','" + escapeSql(SubCategoryID) + "'," + Approved + "," + ApprovedBy + "," + DateApproved + "," + ToGCRate + ",'" + FundFrom + "','" + escapeSql(Beneficiary) + "')");

                    // The inserted ID, generated by seq_next_val('expensies'), keys the bank link
                    // update, the journal entry, the log and the notification link.
                    int id = db.getLastInsertId();

                    //update bank account
                    if (FundFrom == 1 && ApplicationHelper.getIntParam(request, "WriteExpense4BW") == 0) {
                        // The withdrawal step runs only when FundFrom is 1 and WriteExpense4BW
                        // reads as 0. Its inputs are passed to the withdrawal servlet as request
                        // attributes.
                        request.setAttribute("IgnoreAcctJournalEntry", "1");
                        request.setAttribute("IsExpense", "1");
                        request.setAttribute("BankCurrency", Currency);
                        request.setAttribute("Notes", "Expense: " + Purpose);
                        request.setAttribute("DateWithDrawn", DateTime);
                        // A blank beneficiary is sent to the withdrawal as N/A, while the expense
                        // row keeps it blank.
                        if (ApplicationHelper.isBlank(Beneficiary)) {
                            request.setAttribute("Beneficiary", "N/A");
                        }
                        // This is the same attribute this servlet reads at the top of modes 4 and
                        // 5, so setting it to false runs the withdrawal inside this transaction.
                        request.setAttribute("TransactionCommit", false);
                        // The withdrawal servlet gets the request wrapped in an AttributeRequest
                        // and writes to its own BufferedResponse, so none of its page output
                        // reaches this response.
                        invokeServletQuietly(new AttributeRequest(request), new BufferedResponse(), db, session, "/Fin_BankWithdrawReg.jsp", BankWithdrawRegServlet.class);
                        // Only this attribute is cleared. IsExpense, Notes and
                        // TransactionCommit=false stay on the request for the journal calls below.
                        request.removeAttribute("IgnoreAcctJournalEntry");//in-case subsequent servlets use this
                        // A false or absent TransactionSuccess aborts the registration, and the
                        // message carries the session's last error.
                        boolean success = ApplicationHelper.toBoolean(request.getAttribute("TransactionSuccess"));
                        if (!success) {
                            throw new ValidationException("Transfered Execution For Bank Withdrawal Failed -- " + session.getLastError());
                        }

                        ApplicationHelper.logDebug(session, "Transaction Status:" + success);
                        // The new withdrawal ID and the bank account are written onto the expense
                        // row, linking the two records.
                        String BankWithdrawID = request.getAttribute("NewBankWithdrawID").toString();
                        int BankAccID = ApplicationHelper.getIntParam(request, "BankAccID");
                        db.execute("update  `expensies` set `BankAccID`='" + BankAccID + "',`BankWID`='" + BankWithdrawID + "'"
                                + " where `ID`=" + id);
                    }

                    //journal posting
                    if (session.hasPrivilege(194)) {
                        // JournalWrite 1 posts a debit through the sales journal and 2 through the
                        // supplier journal. The form's Ignore option, 0, posts nothing.
                        if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "JournalWrite"))) {
                            int DebitorCreditor = ApplicationHelper.getIntValue(request, "JournalWrite");
                            //post to journal
                            if (DebitorCreditor == 1) {
                                // The parameter name itself comes from the session's cash account
                                // key, and the debit is skipped unless the value is positive.
                                int CashAccountKey = ApplicationHelper.getIntValue(request, session.getCashAccountKey());
                                if (CashAccountKey > 0) {
                                    // The journal servlet receives the remarks, type 0, the
                                    // expense date and TransactionCommit false, which keeps its
                                    // writes in this transaction.
                                    request.setAttribute("Remarks", "Debited:" + Purpose);
                                    request.setAttribute("Type", "0");
                                    request.setAttribute("PatchSeconds", "true");
                                    request.setAttribute("Date", DateTime);
                                    request.setAttribute("TransactionCommit", false);
                                    ApplicationHelper.logDebug(session, "calling debit journal");
                                    // Unlike the withdrawal call, this passes the original request
                                    // unwrapped and no servlet class.
                                    invokeServletQuietly(request, new BufferedResponse(), db, session, "/Sales_JournalWrite.jsp", null);
                                    boolean success = ApplicationHelper.toBoolean(request.getAttribute("TransactionSuccess"));
                                    if (!success) {
                                        throw new ValidationException("Transfered Execution For debit " + session.getBankLabel() + " Failed -- " + session.getLastError());
                                    }
                                    ApplicationHelper.logDebug(session, "Transaction Status:" + success);
                                }
                            } else if (DebitorCreditor == 2) {
                                // The supplier debit is skipped unless a positive SupplierID was
                                // picked.
                                int SupplierID = ApplicationHelper.getIntValue(request, "SupplierID");
                                if (SupplierID > 0) {
                                    request.setAttribute("Remarks", "Debited:" + Purpose);
                                    request.setAttribute("Type", "0");
                                    request.setAttribute("PatchSeconds", "true");
                                    request.setAttribute("Date", DateTime);
                                    request.setAttribute("TransactionCommit", false);
                                    ApplicationHelper.logDebug(session, "calling debit journal");
                                    // A false or absent TransactionSuccess aborts the registration
                                    // with the session's last error.
                                    invokeServletQuietly(request, new BufferedResponse(), db, session, "/Supp_JournalWrite.jsp", SupplierJournalWriteServlet.class);
                                    boolean success = ApplicationHelper.toBoolean(request.getAttribute("TransactionSuccess"));
                                    if (!success) {
                                        throw new ValidationException("Transfered Execution For Debit " + session.getBankLabel() + " Failed -- " + session.getLastError());
                                    }
                                    ApplicationHelper.logDebug(session, "Transaction Status:" + success);
                                }
                            }
                        }
                    }

                    // A bank account ID that matches no bankacc row aborts the registration here,
                    // after the withdrawal has already run inside the same transaction.
                    if (FundFrom == 1) {
                        String BankAccID = ApplicationHelper.getStringParam(request, "BankAccID");
                        int GlAccount = 0;
                        QueryResult glrs = db.query(" select `GLAM` from `bankacc`  where  `ID`='" + escapeSql(BankAccID) + "'");
                        if (glrs.next()) {
                            GlAccount = glrs.getInt("GLAM");
                        } else {
                            throw new ValidationException(ApplicationHelper.translate(session, "Bank Account") + " " + ApplicationHelper.translate(session, "not found") + ApplicationHelper.translate(session, "for") + " ID:" + BankAccID);
                        }
                        glrs.release();
                        if (GlAccount > 0) {
                            // Only a GLAM above zero is put on the request as DiC_2_Man.
                            // createJournalEntry below receives the same request, with type 1 for
                            // FundFrom 0 and type 2 otherwise, and an amount of Amount × ToGCRate,
                            // for example 200 × 0.5 = 100.
                            request.setAttribute("DiC_2_Man", GlAccount);
                        }
                    }

                    //write the accounting journal entry, journal type depends on the source of funds
                    AccountingUtil.createJournalEntry(request, db, session, id, ((FundFrom == 0) ? 1 :
                            2), (Amount * ToGCRate), DateTime, ApplicationHelper.localize(session, "Expense") + " " + ApplicationHelper.localize(session, "with") + " ID:" +
                            id + " " + Purpose);
                    //end transaction
                    if (commit) {
                        // Saving and the success check happen only when this servlet owns the
                        // transaction. When nested, the caller commits.
                        ApplicationHelper.saveSession(request, db, session);

                        if (!db.isSuccess()) {
                            throw new ValidationException(db.getErrorMessage());
                        }
                    }

                    //activity log
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.localize(session, "Registered") + " "
                            + ApplicationHelper.localize(session, "Expense") + " " + ApplicationHelper.localize(session, "with") + " ID:" + id + " "
                            + ApplicationHelper.localize(session, "Amount") + ": " + session.getCurrencySymbol(Currency) + Amount);

                    // This detail-page link is attached to the notification so that recipients can
                    // open the new expense.
                    String link2 = "Fin_ExpenseViewDetails.jsp?_durl=1&ID=" + id + "";

                    //notify users
                    ApplicationHelper.notifyUsers(session, db, 7, ApplicationHelper.localize(session, "Registered") + " "
                            + ApplicationHelper.localize(session, "Expense") + " " + ApplicationHelper.localize(session, "with") + " ID: " + id + " "
                            + ApplicationHelper.localize(session, "Amount") + ": " + session.getCurrencySymbol(Currency) + Amount, link2, Purpose);

                    if (commit) {
                        // The confirmation message appears only at top level, so a nested call
                        // adds nothing to the caller's messages on success.
                        session.showMessage("Expense of  '" + session.getCurrencySymbol(Currency) + " " + Amount + "'  registered");
                    }
                } catch (SQLException sqlException) {
                    // When nested, the failure is flagged on the request and rethrown so the
                    // caller can abort its transaction. At top level it is only logged, and the
                    // reply follows.
                    ApplicationHelper.logSqlError(db.getErrorLog(), sqlException, session, getServletInfo());
                    if (!commit) {
                        request.setAttribute("TransactionSuccess", false);
                        throw sqlException;
                    }
                } catch (Exception exception) {
                    // Validation failures follow the same split: at top level they are shown as a
                    // session error, and when nested they are also flagged and rethrown.
                    session.showError(exception.getMessage());
                    if (!commit) {
                        request.setAttribute("TransactionSuccess", false);
                        throw exception;
                    }
                }
                // Only a nested call that raised no exception reaches the else branch, so
                // TransactionSuccess is true exactly when every step succeeded.
                if (commit) {
                    ApplicationHelper.appendReply(builder, session, null);
                } else {
                    request.setAttribute("TransactionSuccess", true);
                }
                break;
            default:
                //show a form to collect information
                ApplicationHelper.writeResponseForm(builder, session, link, new String[]{"rpMode", "4"});
                ApplicationHelper.appendBankSelection(builder, session, db, link);
                // The date input appears only with privilege 47, matching the submit branch, which
                // ignores the date without it.
                if (session.hasPrivilege(47)) {
                    ApplicationHelper.appendDateTimeInput(builder, session, "DateTime", ApplicationHelper.translate(session, "Date of Expenditure"));
                }
                ApplicationHelper.appendCurrencyHidden(builder, session, link);
                ApplicationHelper.appendHiddenFields(builder, session, link);
                ApplicationHelper.writeAmountField(builder, session, "Amount", "", session.getDefaultCurrency(), ApplicationHelper.translate(session, "Amount"), true, link, new String[]{"id",link+"Amount"});
                // With privilege 36 a source-of-fund select is shown. Choosing 1 reveals the
                // hidden BankInfo block and choosing 0 hides it.
                if (session.hasPrivilege(36)) {
                    ApplicationHelper.appendRow(builder, session, ApplicationHelper.translate(session, "Source of fund"), "<select  class=\"form-control\" id=\"" + link + "FundFrom\"  name=\"FundFrom\" onchange=\"if(this.value==0) $('#" + link
                            + "BankInfo').hide(); else $('#" + link + "BankInfo').show();\" >" + "<option value=\"0\" selected=\" selected\">"
                            + ApplicationHelper.translate(session, "From Cash") + "</option>" + "<option value=\"1\">" + ApplicationHelper.translate(session, "From Bank") + "</option>" + "     </select>");
                    ApplicationHelper.appendHtml(builder, "<div id=\"" + link + "BankInfo\" style=\"display:none;\">");
                    // The bank account picker sits inside the hidden block and supplies the
                    // BankAccID that the submit branch requires for bank-funded expenses.
                    ApplicationHelper.appendPopupPicker(builder, session, "bankaccountpicker", "BankAccID", ApplicationHelper.translate(session, "Source Bank Account"), new String[]{"id",link+"BankAccID","popupextrahint",link+"j2:c1"});
                    ApplicationHelper.appendTextInputMaxLength(builder, session, "RefNo", "", ApplicationHelper.translate(session, "Ref No / Cheque No."), 20);
                    ApplicationHelper.appendHtml(builder, "</div>");
                }
                ApplicationHelper.appendTextField(builder, session, "Beneficiary", "", ApplicationHelper.translate(session, "Beneficiary"));
                ApplicationHelper.appendTextArea(builder, session, "Purpose", "", ApplicationHelper.translate(session, "Purpose"), null, true, new String[]{"maxlength", "500","rows","3"});

                // The journal option requires AccrualAccounting to be 0 and privilege 194, and the
                // submit branch checks the same privilege. Its select shows the block whose ID
                // ends in the chosen value, so value 2 reveals AsExpense2 with the supplier
                // picker.
                if (session.getIntSetting("AccrualAccounting") == 0 && session.hasPrivilege(194)) {
                    ApplicationHelper.appendHtml(builder, "     <hr class=\"clear\"  />");
                    ApplicationHelper.appendRow(builder, session, ApplicationHelper.translate(session, "Register the amount as") + " "
                            + session.getCreditLabel() + "/" + session.getSupplierLabel() + " " + ApplicationHelper.translate(session, "Debit") + " " + session.getBankLabel() + "(" + ApplicationHelper.translate(session, "Optional") + ")", "<select class=\"form-control\" id=\""
                            + link + "Type\"   name=\"JournalWrite\" " + " onchange=\" $('." + link + "AsExpense').hide(); $('#" + link + "AsExpense'+this.value).show();\" >" + "<option value=\"0\" selected=\" selected\">" + ApplicationHelper.translate(session, "Ignore") + "</option>" + "<option value=\"1\" >" + ApplicationHelper.translate(session, session.getCreditLabel()) + " " + ApplicationHelper.translate(session, "Debit") + " " + session.getBankLabel() + "</option>"
                            + "<option value=\"2\">" + ApplicationHelper.translate(session, session.getSupplierLabel()) + " " + ApplicationHelper.translate(session, "Debit") + " " + session.getBankLabel() + "</option>" + "     </select>");
                    ApplicationHelper.appendHtml(builder, "<div class=\""+link+"AsExpense\" style=\"display:none;\" id=\""+link+"AsExpense0\"></div><div class=\""+link+"AsExpense\" style=\"display:none;\" id=\""+link+"AsExpense1\">");
                    // The customer picker lives in the AsExpense1 block, which pairs with
                    // JournalWrite 1 on submit.
                    ApplicationHelper.writeCustomerPicker(builder, session, db, link, false, false);
                    ApplicationHelper.appendHtml(builder, "</div><div  class=\""+link+"AsExpense\" style=\"display:none;\" id=\""+link+"AsExpense2\" >");
                    // The SupplierID picker lives in the AsExpense2 block, which pairs with
                    // JournalWrite 2 on submit.
                    ApplicationHelper.appendPopupPicker(builder, session, "supplierpicker", "SupplierID", ApplicationHelper.translate(session, session.getSupplierLabel()), new String[0]);
                    ApplicationHelper.appendHtml(builder, "</div>     <hr class=\"clear\" width=\"100%\" />");
                }

                //add extra values for accounting section
                AccountingUtil.writeAccountPickers(builder, session, db, link, 1, 2);
                ApplicationHelper.appendFormEnd(builder, session, link);
                break;
        }
        //render page
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Register") + " " + ApplicationHelper.translate(session, "Expenditure"), builder, rpMode);

    }

    @Override
    public String getServletInfo() {
        // This name labels SQL error logs in the catch block of renderPage.
        return "Fin_ExpensesReg";
    }

    /**
     * Escapes a value for use inside a quoted SQL string literal.
     */
    private static String escapeSql(String value) {
        // Backslashes are doubled and single quotes are doubled, so O'Brien becomes O''Brien. A
        // null value is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
