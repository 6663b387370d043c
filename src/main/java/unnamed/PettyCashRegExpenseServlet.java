/*
 * Records a petty-cash expense against the signed-in user's own account. The default mode renders
 * an entry form that posts with rpMode 4. Modes 4 and 5 validate the input, then in one database
 * transaction insert a type 2 pettycashitem row and lower the pettycash balance by the converted
 * amount. The new row stores the running balance after the expense and becomes the account's last
 * transaction. Outcomes are stored as session messages and written into the page.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Fin_PettyCashRegExpense",
        urlPatterns = {"/Fin_PettyCashRegExpense", "/Fin_PettyCashRegExpense.jsp"}
)
public class PettyCashRegExpenseServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request,
                           HttpServletResponse response,
                           DbConnection dbConn,
                           UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, dbConn);
        // Privilege 502 is checked in addition to the general access check.
        ApplicationHelper.checkAccess(request, session, dbConn, "502", true);
        String pageUrl = ApplicationHelper.getScriptName(request);
        StringBuilder html = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        // Modes 1 to 3 append nothing, so they render an empty page.
        switch (rpMode) {
            case 1: // html
            case 2: // xml
            case 3:
                break;
            case 4:// Save
            case 5:
                try {
                    //permit to add
                    ApplicationHelper.checkAddPermission(request, dbConn, session);
                    //Enforce Record Limit
                    ApplicationHelper.enforceRecordLimit2(dbConn, session, "`pettycashitem`", ApplicationHelper.translate(session, "Petty Cash"));
                    // The expense is always booked to the caller; no request parameter selects
                    // another user.
                    int uid = session.getUserId();
                    String date = ApplicationHelper.getDateParameter(request, session, "Date");
                    double amount = ApplicationHelper.getDoubleParameter(request, "Amount");
                    String purpose = ApplicationHelper.getStringParameter(request, "Purpose");
                    String catID = ApplicationHelper.getStringParameter(request, "CategoryID");
                    String subCatID = ApplicationHelper.getStringParameter(request, "SubCategoryID");
                    int transCurrency = ApplicationHelper.readIntParameter(request, "Currency");
                    // Currency is checked first because the rate lookup below needs it.
                    if (ApplicationHelper.isEmpty(transCurrency)) {
                        throw new ValidationException("Transaction Currency  not provided");
                    }
                    float transactionToGCRate = ApplicationHelper.getToGcRate(request, session, transCurrency);
                    // Example: an amount of 20 at a rate of 1.5 deducts 30 from the balance. The
                    // rate is a float, so the product carries float precision.
                    double amount_gc = amount * transactionToGCRate;
                    // Validation order is user id first, then amount; a zero, negative or missing
                    // amount is rejected.
                    if (uid == 0) {
                        throw new ValidationException(session.getUserLabel() + "-ID  not provided");
                    } else if (ApplicationHelper.isEmpty(amount) || amount <= 0) {
                        throw new ValidationException(" Amount   not provided");
                    }
                    // A category needs a subcategory. With no category, both are stored as 0,
                    // discarding a subcategory sent on its own.
                    if (ApplicationHelper.isBlank(subCatID) && ApplicationHelper.isNotBlank(catID)) {
                        throw new ValidationException("Category Selected but the corresponding subcategry not selected");
                    }
                    if (ApplicationHelper.isBlank(catID)) {
                        catID = subCatID = "0";//clear
                    }
                    // The transaction starts before the balance is read, so the read, insert,
                    // update and journal entry are committed together.
                    dbConn.beginTransaction();
                    QueryResult rs = dbConn.query("select `CurrentBal`,`LTID` from  `pettycash` where `UserID`=" + uid + "");
                    // A user with no pettycash row gets the same insufficient-funds message as one
                    // whose balance is too low.
                    if (rs.next()) {
                        double currentBal = rs.getDoubleValue("CurrentBal");
                        int lastTransactionID = rs.getInt("LTID");
                        // The check compares the converted amount, and an expense equal to the
                        // balance is allowed. Example: a balance of 30 and an amount_gc of 30 pass
                        // and leave 0.
                        if (currentBal < amount_gc) {
                            throw new ValidationException(" You do not have sufficient funds in your account for this expenditure");
                        }
                        // Amount and Currency stay in the transaction currency with ToGCRate
                        // alongside. CurrentBal is the running balance the ledger reads, and LTID
                        // points to the previous last transaction.
                        dbConn.execute("insert into  `pettycashitem`  set   `ID` =seq_next_val('pettycashitem') ,`UserID` ='" + uid + "'" +
                                " ,`DateTime`=UTC_TIMESTAMP()" +
                                " ,`DateTime_`=UTC_TIMESTAMP()" +
                                " ,`Date`='" + date + "'" +
                                " ,`LocationID` ='" + session.getLocationId() + "'" +
                                " ,`Type` =2" +
                                " ,`Amount`='" + amount + "'" +
                                " ,`Currency` ='" + transCurrency + "'" +
                                " ,`Purpose` ='" + purpose + "'" +
                                " ,`CategoryID`='" + catID + "'" +
                                " ,`SubCategoryID` ='" + subCatID + "'" +
                                " ,`ToGCRate` =" + transactionToGCRate + "" +
                                " ,`LTID`='" + lastTransactionID + "'" +
                                " ,`CurrentBal`=" + (currentBal - amount_gc) + " ");
                        // The new row's id is the expense id used for the account update, the
                        // journal entry and the activity log.
                        int txID = dbConn.getLastInsertId();
                        // The account balance is reduced in SQL from the stored column, while the
                        // item row above got the value computed from the earlier read.
                        dbConn.execute("update `pettycash` set `LastTransDate`=UTC_TIMESTAMP()," +
                                "`CurrentBal`=`CurrentBal`-" + amount_gc + " ," +
                                "`LTID`=" + txID + " where `UserID`=" + uid + "");
                        // Journal type 34 matches the account pickers written on the entry form.
                        if (session.getIntSetting("AccrualAccounting") == 1) {
                            AccountingUtil.createJournalEntry(request, dbConn, session, txID, 34, amount_gc,
                                    date, "Petty-Cash Expense: " + purpose);
                        }
                        ApplicationHelper.afterSave(request, dbConn, session);
                        // The activity log and success message are written only after a successful
                        // commit; a failed commit turns the connection's last error into an error
                        // message.
                        if (dbConn.commit()) {
                            ApplicationHelper.logActivity(request, session, dbConn, ApplicationHelper.getLabel(session, "Registered") + " " + ApplicationHelper.getLabel(session, "Petty-Cash")
                                    + " " + ApplicationHelper.getLabel(session, "Expense") + " " + ApplicationHelper.getLabel(session, "with") + " " + "ID:" + txID);
                            session.addSuccessMessage("Petty-Cash Expense of  '" + session.getCurrencyCode(transCurrency) + " " + amount + "'  registered");
                        } else {
                            throw new ValidationException(dbConn.getLastError());
                        }
                    } else {
                        throw new ValidationException(" You do not have sufficient funds in your account for this expenditure");
                    }
                } catch (SQLException e) {
                    // SQL errors are reported with the last statement and this servlet's name; any
                    // other exception, including the validation errors above, becomes a plain
                    // session error message.
                    ApplicationHelper.handleSqlException(dbConn.getLastSql(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.addErrorMessage(e.getMessage());
                }
                // Success and error messages alike are written into the page returned for the save
                // request.
                ApplicationHelper.writeMessages(html, session, null);
                break;
            default:
                // The form posts rpMode 4, which selects the save branch above.
                ApplicationHelper.startForm(html, session, pageUrl, new String[]{"rpMode", "4"});
                ApplicationHelper.writeDateField(html, session, "Date", "", "",
                        "Date of Expenditure", true);
                ApplicationHelper.writeCategorySelect(html, session, pageUrl);//categories
                ApplicationHelper.writeSubCategorySelect(html, session, pageUrl);//subcategories
                ApplicationHelper.writeNumberField(html, session, "Amount", "", session.getCurrencySymbol(), ApplicationHelper.translate(session, "Amount"), true, pageUrl,
                        new String[]{"id", pageUrl + "Amount"});
                ApplicationHelper.writeCurrencySelect(html, session, dbConn, pageUrl);//Currency
                //text area
                ApplicationHelper.writeTextArea(html, session, "Purpose", "", ApplicationHelper.translate(session, "Purpose"), null, true,
                        new String[]{"maxlength", "100", "rows", "3"});
                // Type 34 here matches the journal entry created on save under accrual accounting.
                AccountingUtil.writeAccountPickers(html, session, dbConn, pageUrl, 34);
                ApplicationHelper.endForm(html, session, pageUrl);

        }
        ApplicationHelper.renderPage(request, response, dbConn, session,
                ApplicationHelper.translate(session, "Register My Petty Cash Expenditure"), html, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Fin_PettyCashRegExpense";
    }
}
