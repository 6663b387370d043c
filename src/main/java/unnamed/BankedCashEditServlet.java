/*
 * Edits an existing bank lodgement (a `bankedcash` row) in two steps. A request with an rpMode
 * outside 1–5 loads the row and renders an edit form whose hidden fields carry the original
 * deposit date, fund source and currency. Submitting that form with rpMode 5 validates the input
 * and opens a transaction. It then shifts the bank account balance and the lodgement's running
 * balance by the change in amount, and rewrites the matching journal entry. Next it walks the
 * account's chain of linked transactions so that each running balance recorded after this
 * lodgement moves by the same difference. Finally it finishes the request and logs and notifies on
 * success.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankedCashEdit", urlPatterns = {
        "/Fin_BankedCashEdit",
        "/Fin_BankedCashEdit.jsp"
})
public class BankedCashEditServlet extends ApplicationServlet {

    public BankedCashEditServlet() {}

    // Every branch appends to one output buffer, and the single writePage call at the end renders
    // it, so even a failed save still produces a page.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession userSession) {
        // The access check runs before the privilege check for "8", and both run before any
        // parameter is read, so the rest of the method assumes an authorised session.
        ApplicationHelper.checkAccess(request, response, userSession, connection);
        ApplicationHelper.checkPrivilege(request, userSession, connection, "8", true);
        String formName = ApplicationHelper.getScriptName(request);

        StringBuilder output = new StringBuilder();
        // The rpMode value picks the branch. Values 4 and 5 save the posted form, 1 to 3 do
        // nothing here, and any other value renders the edit form, which posts back with rpMode 5.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        String sql;
        switch (rpMode) {
            case 4:
            case 5:
                try {
                    ApplicationHelper.prepareRequest(request, connection, userSession);
                    int bankedCashItemId = ApplicationHelper.getFormIntParam(request, "BID");
                    String dateDeposited = ApplicationHelper.getDateParam(request, userSession, "DateDeposited");
                    String oldDateDeposited = ApplicationHelper.getDateParam(request, userSession, "DateDepositedOld");
                    // Without privilege 76 the submitted deposit date is ignored and the hidden
                    // original date is kept. This matches the form, which only shows the
                    // DateDeposited field to holders of 76.
                    if (!userSession.hasPrivilege(76)) {
                        dateDeposited = oldDateDeposited;
                    }
                    String dateCashReceived = ApplicationHelper.getDateParam(request, userSession, "DateCashReceived");
                    // A blank cash-received date falls back to the effective deposit date, so it
                    // is never stored empty. For example, if only 2 of a month's dates is given,
                    // both dates become that day.
                    if (ApplicationHelper.isBlank(dateCashReceived)) {
                        dateCashReceived = dateDeposited;
                    }
                    String refNo = ApplicationHelper.getStringParam(request, "RefNo");
                    String bankBranch = ApplicationHelper.getStringParam(request, "BankBranch");
                    int currency = ApplicationHelper.getFormIntParam(request, "BankCurrency");
                    double amount = ApplicationHelper.getDoubleParam(request, "Amount");
                    String depositor = ApplicationHelper.getStringParam(request, "Depositor");
                    String notes = ApplicationHelper.getStringParam(request, "Notes");
                    int fundSource =ApplicationHelper.getFormIntParam(request, "FundSource");

                    int bankAccId;
                    double amtdelta;
                    QueryResult rs;

                    // The checks run in this order and the first failure throws, so only one
                    // message reaches the user. An amount of 0 or below counts the same as a
                    // missing amount.
                    if (ApplicationHelper.isNotProvided(amount) || amount <= 0) {
                        throw new ValidationException(ApplicationHelper.translateCaption(userSession, "Amount") + " " + ApplicationHelper.translateCaption(userSession, "not provided"));
                    }
                    if (ApplicationHelper.isNotProvided(bankedCashItemId)) {
                        throw new ValidationException(ApplicationHelper.translateCaption(userSession, "ID") + " " + ApplicationHelper.translateCaption(userSession, "not provided"));
                    }
                    if (ApplicationHelper.isBlank(refNo)) {
                        throw new ValidationException(ApplicationHelper.translateCaption(userSession, "Transaction") + " " + ApplicationHelper.translateCaption(userSession, "Reference") + " " + ApplicationHelper.translateCaption(userSession, "Number") + " " + ApplicationHelper.translateCaption(userSession, "not provided"));
                    }
                    if (ApplicationHelper.isBlank(depositor)) {
                        throw new ValidationException(ApplicationHelper.translateCaption(userSession, "Depositor") + " " + ApplicationHelper.translateCaption(userSession, "not provided"));
                    }
                    // The check uses the effective deposit date, so a user without privilege 76 is
                    // checked against the original date they could not change.
                    if (DateUtils.isDateAfter(ApplicationHelper.getToday(), dateDeposited)) {
                        throw new ValidationException(ApplicationHelper.translateCaption(userSession, "Specified date is in the future"));
                    }

                    // These filters match the ones the form display used, so a save re-checks that
                    // the row is still found, still editable and still within the reversion limit
                    // setting. This guards against it having changed since the form was shown.
                    Map params = new HashMap();
                    params.put("ID", bankedCashItemId + "");
                    params.put("RegBy", userSession.getUserId() + "");
                    params.put("Editable", "1");
                    sql = "SELECT " + SqlBuilder.bankedCashQuery(userSession.getSetting("BankTransRevertionLimit"), params);
                    int autoApproved = userSession.getIntSetting("BankLodgementAutoApproved") == 1 ? 1
                            : 0;
                    rs = connection.executeQuery(sql);
                    // An empty result, or an already approved row when auto-approval is off, both
                    // give the same combined "not found or only the registering user may edit"
                    // error. The result is released before throwing.
                    if (!rs.next() || (autoApproved == 0 && rs.getInt("Approved") != 0)) {
                        rs.release();
                        throw new ValidationException(ApplicationHelper.translateCaption(userSession, "Bank Lodgment") + " " + ApplicationHelper.translateCaption(userSession, "Item") + " " + ApplicationHelper.translateCaption(userSession, "not found") + " " + ApplicationHelper.translateCaption(userSession, "or") + " " + ApplicationHelper.translateCaption(userSession, "Can only be edited by the") + " " + ApplicationHelper.translateCaption(userSession, userSession.getUserLabel()) + " " + ApplicationHelper.translateCaption(userSession, "that registered it"));
                    }
                    bankAccId = rs.getInt("BankAccID");
                    // amtdelta is the new amount minus the stored amount. For example, a stored
                    // 500 edited to 650 gives +150, and 650 edited down to 400 gives -250. Every
                    // balance change below adds this same delta.
                    amtdelta = amount - rs.getDoubleByLabel("Amount");
                    rs.release();
                    // The transaction starts only after the read-only checks pass, so a validation
                    // failure above writes nothing.
                    connection.beginTransaction();
                    //change the amount for the banked cash item with the above id thereby updating the bank accounts accordingly...first adjust the cash reported as banked in this lodgement...
                    if (amtdelta != 0) {
                        // The account's current balance moves only by the difference, not by the
                        // full amount. When the amount is unchanged this update is skipped.
                        connection.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`+(" + amtdelta + ")   where  `ID`='" + bankAccId + "'");
                    }
                    // The lodgement's own running balance (`BCurrentBal`) shifts by the same delta
                    // as the account, keeping the two consistent. Text values pass through sqlText
                    // before being placed in quotes.
                    connection.executeUpdate(
                            "update `bankedcash`  set\t`DateDeposited`='" + sqlText(dateDeposited) + "' ," + "      `DateCashReceived`='" + sqlText(dateCashReceived) + "',"
                            + "\t`Depositor`='" + sqlText(depositor) + "' ," + "\t`Amount`='" + amount + "' ,"
                            + "\t`BCurrentBal`=`BCurrentBal`+(" + amtdelta + ") ," + "\t`RefNo`='" + sqlText(refNo) + "'  ,"
                            + "\t`BankBranch`='" + sqlText(bankBranch) + "' ," + "\t`Notes`='" + sqlText(notes) + "'"
                            + " where `ID`=" + bankedCashItemId
                    );
                    // The rate parameter name is built from the posted currency. Currency 3 reads
                    // "ToGCRate3", which is the field name the form writes for that currency.
                    double toGcRate = ApplicationHelper.getRateParam(request, "ToGCRate" + currency);//get conversion rate

                    //update the corresponding journal entries
                    if(fundSource == 0) {
                        AccountingUtil.updateJournalAmount(connection, userSession, bankedCashItemId, 7, amount * toGcRate, dateDeposited);
                    } else {
                        AccountingUtil.updateJournalAmount(connection, userSession, bankedCashItemId, 37, amount * toGcRate, dateDeposited);
                    }

                    // When the amount changed, later transactions on the same account also carry
                    // running balances that include this lodgement. The loop below walks from the
                    // account's head link back to this lodgement, shifting each one.
                    if (amtdelta != 0) {
                        rs = connection.executeQuery("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`=" + bankAccId);
                        rs.next();
                        int bltid = rs.getInt("BLTID");
                        int blttype = rs.getInt("BLTType");
                        rs.release();

                        // If the account's head link already names this lodgement (type 5, same
                        // ID), no later transactions exist and its balance was already shifted in
                        // the update above.
                        if (bltid != bankedCashItemId || blttype != 5) {
                            while (true) {
                                String tblName = "";
                                // Link types map to tables: 2 is receipts, 5 is bankedcash, 6 is
                                // bankwithdraws, 8 and 9 are banktransfers, and 10 is pvoucher.
                                switch (blttype) {
                                    case 2:
                                        tblName = "receipts";
                                        break;
                                    case 5:
                                        tblName = "bankedcash";
                                        break;
                                    case 6:
                                        tblName = "bankwithdraws";
                                        break;
                                    case 8:
                                    case 9:
                                        tblName = "banktransfers";
                                        break;
                                    case 10:
                                        tblName = "pvoucher";
                                        break;
                                }

                                rs = connection.executeQuery("select  `BLTID`,`BLTType` from `" + tblName + "` where `ID`=" + bltid + " and `BankAccID`=" + bankAccId);

                                // A missing link row aborts with an exception before finishRequest
                                // is reached, so the caught error is reported and the save does
                                // not complete.
                                if (!(connection.countRows(rs) > 0)) {
                                    rs.release();
                                    throw new ValidationException(ApplicationHelper.translateCaption(userSession, "Transaction") + " " + ApplicationHelper.translateCaption(userSession, "Record") + "(s) " + ApplicationHelper.translateCaption(userSession, "in") + " " + ApplicationHelper.translateCaption(userSession, "chain") + " " + ApplicationHelper.translateCaption(userSession, "not found"));
                                }
                                rs.next();
                                int nxbltid = rs.getInt("BLTID");
                                int nxblttype = rs.getInt("BLTType");
                                rs.release();

                                // Each visited row gets the same delta. For example, with a delta
                                // of +150 a later withdrawal's recorded balance of 1,000 becomes
                                // 1,150.
                                connection.executeUpdate("update `" + tblName + "` set `BCurrentBal`=`BCurrentBal`+(" + amtdelta + ") where `ID`=" + bltid + " and `BankAccID`=" + bankAccId);

                                // The walk ends after updating the row whose own link points at
                                // this lodgement, because this lodgement and everything before it
                                // need no change.
                                if (bankedCashItemId == nxbltid && nxblttype == 5) {
                                    break;
                                }

                                bltid = nxbltid;
                                blttype = nxblttype;
                            }
                        }
                    }
                    // finishRequest runs before the success check, and any error recorded on the
                    // connection turns into a ValidationException. Because of that, the log, the
                    // notification and the status message only happen on success.
                    ApplicationHelper.finishRequest(request, connection, userSession);
                    if (!connection.isSuccessful()) {
                        throw new ValidationException(connection.getErrorMessage());
                    }
                    ApplicationHelper.logActivity(request, userSession, connection, ApplicationHelper.translateLabel(userSession, "Edited") + " " + ApplicationHelper.translateLabel(userSession, "Bank Lodgment") + " " + ApplicationHelper.translateLabel(userSession, "with") + " ID:" + bankedCashItemId);
                    ApplicationHelper.notifyUsers(userSession, connection, 16, ApplicationHelper.translateLabel(userSession, "Edited") + " " + ApplicationHelper.translateLabel(userSession, "Bank Lodgment") + " " + ApplicationHelper.translateLabel(userSession, "with") + " ID:" + bankedCashItemId + " Amount" + amount + " " + depositor + " " + notes);
                    userSession.setStatusMessage(ApplicationHelper.translateCaption(userSession, "Bank Lodgment") + " " + ApplicationHelper.translateCaption(userSession, "with") + " ID: " + bankedCashItemId + " " + ApplicationHelper.translateCaption(userSession, "updated"));
                } catch (SQLException ex) {
                    // SQL failures go through closeOutput, while every other exception, including
                    // the ValidationExceptions above, becomes the session's error message.
                    ApplicationHelper.closeOutput(connection.getConnection(), ex, userSession, getServletInfo());
                } catch (Exception e) {
                    userSession.setErrorMessage(e.getMessage());
                }
                // The reply is appended on both success and failure, carrying whichever status or
                // error message was set on the session.
                ApplicationHelper.appendReply(output, userSession, null);
                break;
            case 1:
            case 2:
            case 3:
                break;
            default:
                // The form branch uses the same lookup and approval rule as the save branch, so a
                // row shown here passes the same checks when submitted, unless it changes in
                // between.
                String id = ApplicationHelper.getRequestParam(request, "ID");
                Map params = new HashMap();
                params.put("ID", id + "");
                params.put("RegBy", userSession.getUserId() + "");
                params.put("Editable", "1");
                sql = "SELECT " + SqlBuilder.bankedCashQuery(userSession.getSetting("BankTransRevertionLimit"), params);
                int autoApproved = userSession.getIntSetting("BankLodgementAutoApproved") == 1 ? 1
                        : 0;
                QueryResult rs;
                rs = connection.executeQuery(sql);
                if (!rs.next() || (autoApproved == 0 && rs.getInt("Approved") != 0)) {
                    userSession.setErrorMessage(ApplicationHelper.translateCaption(userSession, "Bank Lodgment") + " " + ApplicationHelper.translateCaption(userSession, "Item") + " " + ApplicationHelper.translateCaption(userSession, "not found") + " " + ApplicationHelper.translateCaption(userSession, "or") + " " + ApplicationHelper.translateCaption(userSession, "Can only be edited by the") + " " + ApplicationHelper.translateCaption(userSession, userSession.getUserLabel()) + " " + ApplicationHelper.translateCaption(userSession, "that registered it"));
                    rs.release();
                } else {
                    // The form posts back with rpMode 5, which the save branch handles.
                    ApplicationHelper.writeRpFormFields(output, userSession, formName, new String[]{"rpMode", "5"});
                    ApplicationHelper.appendIdField(output, userSession, "BID", rs.getString("ID"), "ID", formName + "_ID");

                    // Only holders of privilege 76 see the deposit date field. Everyone else
                    // submits just the hidden DateDepositedOld value, which the save branch falls
                    // back to.
                    if (userSession.hasPrivilege(76)) {
                        ApplicationHelper.appendDateField(output, userSession, "DateDeposited", ApplicationHelper.buildDateValue(userSession.dateFormat, rs.getString("DateDeposited"), rs.getString("DateTime_")), ApplicationHelper.buildTimeValue(userSession.dateFormat, rs.getString("DateTime_")), ApplicationHelper.translateCaption(userSession, "Date Deposited"), true);
                    }
                    ApplicationHelper.appendDateField(output, userSession, "DateCashReceived", ApplicationHelper.buildDateValue(userSession.dateFormat, rs.getString("DateCashReceived"), rs.getString("DateTime_")), ApplicationHelper.buildTimeValue(userSession.dateFormat, rs.getString("DateTime_")), ApplicationHelper.translateCaption(userSession, "Date Cash-Received"), false);
                    // These hidden fields feed the save step. DateDepositedOld replaces the date
                    // when privilege 76 is missing, and FundSource chooses between journal source
                    // types 7 and 37.
                    ApplicationHelper.appendRaw(output, "<input type=\"hidden\" name=\"DateDepositedOld\" value=\"" + ApplicationHelper.buildDateValue(userSession.dateFormat, rs.getString("DateDeposited"), rs.getString("DateTime_")) + "\" />"
                            + "<input type=\"hidden\" name=\"LocationID\" value=\"" + rs.getString("LocationID") + "\" />"
                            + "<input type=\"hidden\" name=\"FundSource\" value=\"" + rs.getString("FundSource") + "\" />");
                    ApplicationHelper.appendIdField(output, userSession, "BankAccID", rs.getString("BankAccID"), ApplicationHelper.translateCaption(userSession, "Bank Account") + " ID", formName + "_ID");
                    ApplicationHelper.appendTextField(output, userSession, "BankBranch", rs.getString("BankBranch"), ApplicationHelper.translateCaption(userSession, "Bank Branch"), 20);
                    ApplicationHelper.appendTextFieldWithId(output, userSession, "RefNo", rs.getString("RefNo"), ApplicationHelper.translateCaption(userSession, "Ref No") + "(" + ApplicationHelper.translateCaption(userSession, "Teller No") + ")", formName + "RefNo", 20);
                    ApplicationHelper.appendRaw(output, "<input type=\"hidden\" name=\"BankCurrency\" value=\"" + rs.getInt("Currency") + "\" />"
                            + "<input type=\"hidden\" name=\"AmountOld\" value=\"" + rs.getDoubleByLabel("Amount") + "\" />");
                    // The stored conversion rate is written for this row's currency, and the save
                    // step reads it back as "ToGCRate" plus the posted BankCurrency.
                    ApplicationHelper.writeToGcRateValue(output, userSession, formName, rs.getInt("Currency"), rs.getFloat("ToGCRate"));
                    ApplicationHelper.appendCurrencyAmountField(output, userSession, "Amount", rs.getDoubleByLabel("Amount"), userSession.getCurrencyCode(rs.getInt("Currency")), ApplicationHelper.translateCaption(userSession, "Amount"), true, formName, new String[]{"id", formName + "Amount"});
                    ApplicationHelper.appendTextFieldWithLength(output, userSession, "Depositor", rs.getString("Depositor"), ApplicationHelper.translateCaption(userSession, "Depositor"), 40);
                    ApplicationHelper.appendTextAreaField(output, userSession, "Notes", rs.getString("Notes"), ApplicationHelper.translateCaption(userSession, "Notes"), null, false, new String[]{"maxlength", "250", "rows", "2"});
                    ApplicationHelper.appendRpModeHidden(output, userSession, formName);
                    rs.release();
                }
                break;

        }
        // Every rpMode, including 1 to 3 with an empty buffer, ends by writing the page with the
        // same title.
        ApplicationHelper.writePage(request, response, connection, userSession, ApplicationHelper.translateCaption(userSession, "Edit") + " " + ApplicationHelper.translateCaption(userSession, "Bank Lodgment"), output, rpMode);
    }

    // Doubles each backslash, then puts a backslash before each single quote, so a value like
    // O'Brien becomes O\'Brien. Backslashes are handled first so the ones added for quotes are not
    // doubled again. A null value returns null.
    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String getServletInfo() {
        return "Fin_BankedCashEdit";
    }
}
