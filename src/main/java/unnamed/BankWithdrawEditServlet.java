/*
 * Lets the user who registered a bank withdrawal change its date, amount, reference, beneficiary
 * and notes while it still matches the editable filter, and keeps the account's running balances
 * in step. With no save mode, renderPage looks the record up through editableWithdrawal and writes
 * a form that posts back with rpMode 5. In mode 4 or 5 it re-fetches the same record, validates
 * the posted values, and inside one database transaction rewrites the withdrawal, the account
 * balance, the accounting entry and each record linked ahead of it in the account's chain. Both
 * paths share editableWithdrawal and notEditableMessage, so showing and saving apply the same
 * lookup rules.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web servlet extension used inorder to implement bank with draw item editing
 */

@WebServlet(name = "Fin_BankWithdrawEdit", urlPatterns = {"/Fin_BankWithdrawEdit", "/Fin_BankWithdrawEdit.jsp"})
public class BankWithdrawEditServlet extends ApplicationServlet {

    // Dispatches on rpMode: 1 to 3 add nothing to the page, 4 and 5 save a posted edit and reply
    // with the session's message or error, and any other value renders the edit form; every path
    // ends in the shared page render at the bottom.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Access is checked before anything is read, and privilege code 36 gates both viewing and
        // saving.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPrivilege(request, session, db, "36", true);
        
        final String SCRIPT_NAME = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        final int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        int X = 0;
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // Settings are loaded here and saved near the end of the same try block, after
                    // all database updates have run.
                    ApplicationHelper.loadSettings(request, db, session);
                    int BID = ApplicationHelper.getIntValue(request, "BID");
                    String DateWithDrawn = ApplicationHelper.getDateParam(request, session, "DateWithDrawn");
                    int BankCurrency = ApplicationHelper.getIntValue(request, "BankCurrency");                    
                    String RefNo = ApplicationHelper.getTrimmedParam(request, "RefNo");
                    // Notes are cut to 250 characters, the same limit the form's textarea sets
                    // with maxlength.
                    String Notes = ApplicationHelper.getLimitedParam(request, "Notes", 250);
                    String Beneficiary = ApplicationHelper.getTrimmedParam(request, "Beneficiary");
                    double Amount = ApplicationHelper.getDoubleParam(request, "Amount");
                    // The record is fetched again with the same owner and editability filters the
                    // form used, so a posted BID this user may not edit is rejected here; the
                    // stored Amount, not any posted value, is the baseline for the difference.
                    QueryResult ownerQr = editableWithdrawal(db, session, BID);
                    if (!ownerQr.next()) {
                        ownerQr.dispose();
                        throw new ValidationException(notEditableMessage(session));
                    }
                    String BankAccID = String.valueOf(ownerQr.getInt("BankAccID"));
                    //-------Variables for use by transfer chaining ----------------------------------
                    double AmountOld = ownerQr.getDoubleValue("Amount");
                    ownerQr.dispose();
                    // Difference applied to every running balance: old 100 and new 150 give 50, so
                    // the account and each later balance drop by 50; new 80 gives -20 and they
                    // rise by 20.
                    double UpdatedBCurrentBal = Amount - AmountOld;
                    
                    // Amount must be present and strictly positive; zero or a negative value stops
                    // the save before any write.
                    if (ApplicationHelper.isMissing(Amount) || Amount <= 0) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Amount") + " " + ApplicationHelper.translate(session, "not provided"));
                    }

                    if (ApplicationHelper.isMissing(BID)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "ID") + " " + ApplicationHelper.translate(session, "not provided"));
                    }
                    
                    if (ApplicationHelper.isBlank(RefNo)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Transaction") + " " + ApplicationHelper.translate(session, "Reference") + " " + ApplicationHelper.translate(session, "Number") + " " + ApplicationHelper.translate(session, "not provided"));
                    }

                    // The withdrawal date is compared with today's date from ApplicationHelper; a
                    // later date is refused.
                    if (DateUtils.isFuture(ApplicationHelper.getToday(), DateWithDrawn)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Specified date is in the future"));
                    }
                    
                    // All writes below share one transaction, and every validation above has
                    // already passed before it begins.
                    db.beginTransaction();
                    
                    // An unchanged amount skips both the account update and the chain walk, since
                    // no running balance moves.
                    if (UpdatedBCurrentBal != 0) {
                        db.execute("update `bankacc` set `CurrentBal`=`CurrentBal`-(" + UpdatedBCurrentBal + ")   where  `ID`='" + BankAccID + "'");
                    }
                    
                    // The withdrawal's own BCurrentBal shifts by the same difference; each text
                    // value goes through sqlText before being placed between quotes.
                    db.execute("update `bankwithdraws`  set `DateWithDrawn`='" + sqlText(DateWithDrawn) + "'  ,"
                            + "\t`Amount`='" + Amount + "' ,"
                            + "\t`BCurrentBal`=`BCurrentBal`-(" + UpdatedBCurrentBal + ") ,"
                            + "`RefNo`='" + sqlText(RefNo) + "'  ,"
                            + "`Beneficiary`='" + sqlText(Beneficiary) + "',"
                            + "`Notes`='" + sqlText(Notes) + "' "
                            + " where `ID`=" + BID + "");

                    // The accounting entry of type 8 is rewritten in the general currency: the new
                    // amount times the rate posted as ToGCRate followed by the currency id, e.g.
                    // 150 at rate 0.5 gives 75; BankCurrency comes from the hidden field the form
                    // writes from the record.
                    AccountingUtil.updateTransaction(db, session, BID, 8, Amount * ApplicationHelper.getFloatParam(request, "ToGCRate" + BankCurrency), DateWithDrawn);

                    if (UpdatedBCurrentBal != 0) {
                        // bankacc's BLTID and BLTType name the head of the account's chain, and
                        // each record's own pair names the next record along it.
                        QueryResult qr = db.query("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`=" + BankAccID);
                        qr.next();
                        int bankAccBLTID = qr.getInt("BLTID");
                        int bankAccBLTTYPE = qr.getInt("BLTType");
                        qr.dispose();

                        // When the head is this withdrawal, nothing sits ahead of it, so no other
                        // balance needs changing.
                        if (bankAccBLTID != BID || bankAccBLTTYPE != 6) { //if its not at the end
                            while (true) {
                                //TableName
                                String tableName = "";
                                // Maps the link type to the table holding that record: 2 receipts,
                                // 5 bankedcash, 6 bankwithdraws, 8 and 9 banktransfers, 10
                                // pvoucher; the other listed types leave the name empty.
                                switch (bankAccBLTTYPE) {
                                    case 1:
                                        break;
                                    case 2:
                                        tableName = "receipts";
                                        break;
                                    case 3:
                                        break;
                                    case 4:
                                        break;
                                    case 5:
                                        tableName = "bankedcash";
                                        break;
                                    case 6:
                                        tableName = "bankwithdraws";
                                        break;
                                    case 7:
                                        break;
                                    case 8:
                                    case 9:
                                        tableName = "banktransfers";
                                        break;
                                    case 10:
                                        tableName = "pvoucher";
                                        break;
                                }

                                // Both ID and BankAccID must match, so a link into another
                                // account's records counts as a broken chain.
                                qr = db.query("select  `BLTID`,`BLTType` from `" + tableName + "` where `ID`=" + bankAccBLTID + " and `BankAccID`=" + BankAccID);

                                // A missing link aborts the save with a translated chain error,
                                // which the catch below turns into the session error.
                                if (db.countRows(qr) <= 0) {
                                    throw new ValidationException(ApplicationHelper.translate(session, "Transaction") + " " + ApplicationHelper.translate(session, "Record") + "(s) " + ApplicationHelper.translate(session, "in") + " " + ApplicationHelper.translate(session, "chain") + " " + ApplicationHelper.translate(session, "not found"));
                                }

                                qr.next();

                                // The next link is read before this record's balance is updated
                                // and the result disposed.
                                int bankAccBLTID1 = qr.getInt("BLTID");
                                int bankAccBLTTYPE1 = qr.getInt("BLTType");
                                qr.dispose();

                                //Update aand take 1 step closer to end of chain
                                db.execute("update `" + tableName + "` set `BCurrentBal`=`BCurrentBal`-(" + UpdatedBCurrentBal + ") where `ID`=" + bankAccBLTID + " and `BankAccID`=" + BankAccID);

                                //Are we there yet?
                                if (BID == bankAccBLTID1 && bankAccBLTTYPE1 == 6) {
                                    // Example: head receipt 12 links to transfer 30, which links
                                    // to (BID, 6); receipt 12 and transfer 30 both get the
                                    // difference subtracted, and the loop ends after transfer 30.
                                    break; //yes, we are
                                }

                                bankAccBLTID = bankAccBLTID1;
                                bankAccBLTTYPE = bankAccBLTTYPE1;
                            }//end while loop
                        }
                    }
                    
                    // Settings are saved after the chain walk; an error recorded on the connection
                    // then becomes the user-visible error instead of the success log.
                    ApplicationHelper.saveSettings(request, db, session);

                    if (!db.isOk()) {
                        throw new ValidationException(db.getError());
                    }

                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateLabel(session, "Edited") + " " + ApplicationHelper.translateLabel(session, "Bank Withdrawal") + " " + ApplicationHelper.translateLabel(session, "with") + " ID:" + BID);
                    session.logMessage(ApplicationHelper.translate(session, "Bank Withdrawal") + " " + ApplicationHelper.translate(session, "of") + " :" + session.getCurrencyCode(BankCurrency) + " " + Amount + " " + ApplicationHelper.translate(session, "updated"));

                } catch (SQLException ex) {
                    // SQL errors are logged under this servlet's info name; every other exception,
                    // validation failures included, becomes the session error.
                    ApplicationHelper.logException(db.getLogger(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    session.setError(ex.getMessage());
                }

                // The reply for modes 4 and 5 carries whatever message or error the session now
                // holds.
                ApplicationHelper.appendReply(sb, session, null);
                break;
            default:
                int ID = ApplicationHelper.getIntParam(request, "ID");
                QueryResult qr = editableWithdrawal(db, session, ID);

                // When nothing matches, the error is set and the switch ends, so the page renders
                // with an empty body and that error.
                if (!qr.next()) {
                    session.setError(notEditableMessage(session));
                    qr.dispose();
                    break;
                }

                // The form posts back with rpMode 5, which sends a submission into the save
                // branch.
                ApplicationHelper.writeFormStart(sb, session, SCRIPT_NAME, new String[]{"rpMode", "5"});
                ApplicationHelper.writeHiddenField(sb, session, "BID", qr.getString("ID"), "ID", SCRIPT_NAME + "_ID");
                ApplicationHelper.writeDateField(sb, session, "DateWithDrawn", ApplicationHelper.formatDateTime(session.dateFormat, qr.getString("DateWithDrawn"), qr.getString("DateTime_")), ApplicationHelper.formatTime(session.dateFormat, qr.getString("DateTime_")), ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "WithDrawn"), true);
                ApplicationHelper.writeHiddenField(sb, session, "BankAccID", qr.getString("BankAccID"), ApplicationHelper.translate(session, "Bank Account") + " ID", SCRIPT_NAME + "_ID");
                ApplicationHelper.writeTextField(sb, session, "RefNo", qr.getString("RefNo"), ApplicationHelper.translate(session, "Ref No") + "(" + ApplicationHelper.translate(session, "Cheque No") + "," + ApplicationHelper.translate(session, "Transaction") + " ID)", SCRIPT_NAME + "RefNo", 20);
                // BankCurrency is read on save to choose the rate parameter and the currency code
                // in the success message.
                ApplicationHelper.appendHtml(sb, "<input type=\"hidden\" name=\"BankCurrency\" value=\"" + qr.getInt("Currency") + "\" />"
                        + "<input type=\"hidden\" name=\"AmountOld\" value=\"" + qr.getDoubleValue("Amount") + "\" />");

                ApplicationHelper.writeToGcRateValue(sb, session, SCRIPT_NAME, qr.getInt("Currency"), qr.getFloat("ToGCRate"));
                ApplicationHelper.writeAmountField(sb, session, "Amount", qr.getDoubleValue("Amount"), session.getCurrencyCode(qr.getInt("Currency")), ApplicationHelper.translate(session, "Amount"), true, SCRIPT_NAME, new String[]{"id", SCRIPT_NAME + "Amount"});
                ApplicationHelper.writeLabeledField(sb, session, "Beneficiary", qr.getString("Beneficiary"), ApplicationHelper.translate(session, "Beneficiary"));
                // The 250 maxlength matches the server-side cut applied to Notes on save.
                ApplicationHelper.writeTextArea(sb, session, "Notes", qr.getString("Notes"), ApplicationHelper.translate(session, "Notes"), null, false, new String[]{"maxlength", "250", "rows", "2"});
                ApplicationHelper.writeFormEnd(sb, session, SCRIPT_NAME);
                qr.dispose();
                break;
        }
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Edit") + " " + ApplicationHelper.translate(session, "Bank Withdrawal") + "s", sb, rpMode);
    }

    /** the withdrawal with this ID, if this user registered it and it can still be edited */
    private static QueryResult editableWithdrawal(DbConnection db, UserSession session, int id) {
        // Filters on this ID, on the current user as registrant and on the editable flag; the
        // BankTransRevertionLimit setting is also handed to SqlBuilder. The caller must call next
        // and dispose the result.
        Map connectors = new HashMap();
        connectors.put("ID", id + "");
        connectors.put("UserID", session.getUserId() + "");
        connectors.put("Editable", "1");
        return db.query("SELECT " + SqlBuilder.buildBankWithdrawQuery(session.getSetting("BankTransRevertionLimit"), connectors));
    }

    private static String notEditableMessage(UserSession session) {
        // Built fragment by fragment so each piece goes through translation, the session's user
        // label included.
        return ApplicationHelper.translate(session, "Bank Withdrawal") + " " + ApplicationHelper.translate(session, "Item not found") + " " + ApplicationHelper.translate(session, "or") + " " + ApplicationHelper.translate(session, "can only be edited by the") + " " + ApplicationHelper.translate(session, session.getUserLabel()) + " " + ApplicationHelper.translate(session, "that registered it");
    }

    // Escapes text for a single-quoted SQL literal by doubling backslashes and quotes, e.g. a'b\c
    // becomes a''b\\c; null is returned unchanged.
    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // Used as the source tag when SQL exceptions are logged.
        return "Fin_BankWithdrawEdit";
    }

}
