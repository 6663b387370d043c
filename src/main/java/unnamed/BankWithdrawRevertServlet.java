/*
 * Reverses a bank withdrawal: shows its details with a confirm button, and on submission deletes
 * it, gives the amount back to the bank account and to each record linked ahead of it in the
 * account's chain, splices it out of that chain and annuls its accounting entry. It can run on its
 * own or inside a caller's transaction: a false TransactionCommit request attribute makes it skip
 * loading and saving settings, starting the transaction, logging and notifications, and report
 * through the TransactionSuccess attribute, rethrowing failures. The lookup uses the same
 * SqlBuilder query and BankTransRevertionLimit setting as the edit servlet but without a UserID
 * filter; a location check follows instead.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Web servlet extension used inorder to implement bank withdraw reversion
 */

@WebServlet(name = "Fin_BankWithdrawDel", urlPatterns = {"/Fin_BankWithdrawDel", "/Fin_BankWithdrawDel.jsp"})
public class BankWithdrawRevertServlet extends ApplicationServlet {    

    // SneakyThrows lets the catch block rethrow the checked Exception it caught when autoCommit is
    // off, without declaring it on renderPage.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);

        // When a caller sets the request attribute ign_pre_called_amodule to a true value, both
        // check flags passed for module privilege 204 become false.
        boolean checkPre = true;
        if (ApplicationHelper.hasValue(request.getAttribute("ign_pre_called_amodule"))
                && ApplicationHelper.isTrueValue(request.getAttribute("ign_pre_called_amodule"))) {
            checkPre = false;
        }
        ApplicationHelper.checkModulesPrivilege(request, session, db, "204", checkPre, checkPre);

        final String SCRIPT_NAME = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        final int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        // This ID drives the lookup, the delete and the chain match, and the same connectors map
        // serves both the details view and the revert.
        final int id = ApplicationHelper.getIntParam(request, "ID");
        Map connectors = new HashMap();
        connectors.put("ID", id + "");
        connectors.put("Editable", "1");

        // Runs its own transaction by default; only an explicit TransactionCommit attribute
        // changes that.
        boolean autoCommit = true;
        if (ApplicationHelper.hasValue(request.getAttribute("TransactionCommit"))) {
            autoCommit = ApplicationHelper.isTrueValue(request.getAttribute("TransactionCommit"));
        }

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // The row is looked up again on submit, so a record that no longer matches the
                    // editable filter is refused.
                    QueryResult qr = db.query("SELECT " + SqlBuilder.buildBankWithdrawQuery(session.getSetting("BankTransRevertionLimit"), connectors));
                    if (!qr.next()) {
                        qr.dispose();
                        throw new ValidationException(ApplicationHelper.translate(session, "Transaction") + " " + ApplicationHelper.translate(session, "Record") + " " + ApplicationHelper.translate(session, "not found") + " " + ApplicationHelper.translate(session, "or") + " " + ApplicationHelper.translate(session, "no longer") + " " + ApplicationHelper.translate(session, "reverseable"));
                    }

                    // Only user 1 may revert a withdrawal recorded at a location other than the
                    // session's.
                    if (qr.getInt("LocationID") != session.getLocationId() && session.getUserId() != 1) {
                        qr.dispose();
                        throw new ValidationException(ApplicationHelper.translate(session, "the") + " " + ApplicationHelper.translate(session, "transaction") + " " + ApplicationHelper.translate(session, "did") + " " + ApplicationHelper.translate(session, "not occur")
                                + " " + ApplicationHelper.translate(session, "in") + " " + ApplicationHelper.translate(session, "your") + " " + ApplicationHelper.translate(session, session.getLocationLabel()));
                    }

                    if (ApplicationHelper.parseBoolean(ApplicationHelper.getStringParam(request, "reverttrans"))) {

                        if (autoCommit) {
                            ApplicationHelper.loadSettings(request, db, session);
                        }
                        if (autoCommit) {
                            db.beginTransaction();
                        }
                        // The log text is taken from the fetched row before the delete, capturing
                        // every field the messages report.
                        String transactionLog = ApplicationHelper.translateLabel(session, "Bank Withdrawal") + " ID:" + id
                                + " " + ApplicationHelper.translateLabel(session, "Date") + ": " + qr.getString("DateTime")
                                + " " + ApplicationHelper.translateLabel(session, "Date WithDrawn") + ": " + qr.getString("DateWithDrawn")
                                + " " + ApplicationHelper.translateLabel(session, session.getLocationLabel()) + ": " + qr.getInt("LocationID")
                                + " " + ApplicationHelper.translateLabel(session, "Amount") + ": " + session.getCurrencyCode(qr.getInt("Currency")) + " " + qr.getDoubleValue("Amount")
                                + " " + ApplicationHelper.translateLabel(session, "Beneficiary") + ": " + qr.getString("Beneficiary")
                                + " " + ApplicationHelper.translateLabel(session, session.getUserLabel()) + ": " + qr.getString("UserID")
                                + " " + ApplicationHelper.translateLabel(session, "Notes") + ": " + qr.getString("Notes");

                        // The delete runs first; the values below are still read from the already
                        // fetched result.
                        db.execute("delete from `bankwithdraws` where `ID`=" + id);

                        String bankAccID = qr.getString("BankAccID");
                        double Amount = qr.getDoubleValue("Amount");
                        // The withdrawal's own link, the record after it in the chain, is kept to
                        // close the gap it leaves.
                        int bankrecBLTID = qr.getInt("BLTID");
                        int bankrecBLTTYPE = qr.getInt("BLTType");
                        qr.dispose();

                        //Update Bank Account Balance
                        db.execute("update `bankacc` set `CurrentBal`=`CurrentBal`+(" + Amount + ")   where  `ID`='" + bankAccID + "'");
                        //end Update Bank Account Balance Completed

                        //cater for the case of this withdrawal being at the end of the chain
                        qr = db.query("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`=" + bankAccID);
                        // After the account balance is raised by Amount, the chain head is read
                        // from bankacc.
                        qr.next();
                        int bankaccBLTID = qr.getInt("BLTID");
                        int bankaccBLTTYPE = qr.getInt("BLTType");
                        qr.dispose();

                        // If the head is not this withdrawal, walk from the head adding Amount to
                        // each record's BCurrentBal until the one that links to it; otherwise only
                        // the account's own link needs repointing.
                        if (bankaccBLTID != id || bankaccBLTTYPE != 6) //check if not at the end
                        { //if its not at the end run looped updates
                            while (true) {
                                //TableName
                                String tableName = "";
                                // Same type-to-table mapping as the edit servlet's chain walk.
                                switch (bankaccBLTTYPE) {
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
                                //end TableName

                                if (bankaccBLTTYPE == 0) {
                                    // A link type of 0 ends the walk without relinking anything.
                                    break; //exit while loop
                                }

                                //  Pick the next recordID and table
                                qr = db.query("select  `BLTID`,`BLTType` from `" + tableName + "` where `ID`=" + bankaccBLTID + " and `BankAccID`=" + bankAccID);

                                // A missing link aborts the revert; when embedded, the caller
                                // receives the exception with TransactionSuccess false.
                                if (!qr.next()) {
                                    throw new ValidationException(ApplicationHelper.translate(session, "Transaction") + " " + ApplicationHelper.translate(session, "Record") + "(s) " + ApplicationHelper.translate(session, "in") + " " + ApplicationHelper.translate(session, "chain") + " " + ApplicationHelper.translate(session, "not found"));
                                }

                                int nextbankaccBLTID1 = qr.getInt("BLTID");
                                int nextbankaccBLTTYPE1 = qr.getInt("BLTType");
                                qr.dispose();

                                //Update aand take 1 step closer to end of chain
                                db.execute("update `" + tableName + "` set `BCurrentBal`=`BCurrentBal`+(" + Amount + ") where `ID`=" + bankaccBLTID + " and `BankAccID`=" + bankAccID);

                                //Are we there yet?
                                if (id == nextbankaccBLTID1 && nextbankaccBLTTYPE1 == 6) {
                                    //relink the previous record in the chain to this withdrawal's BLTID and BLTType
                                    db.execute("update `" + tableName + "` set `BLTID`='" + bankrecBLTID + "',`BLTType`='" + bankrecBLTTYPE + "'  where `ID`=" + bankaccBLTID + " and `BankAccID`=" + bankAccID);
                                    // Example: head receipt 12 links to withdrawal 7 (type 6),
                                    // whose own link is bankedcash 3 (type 5); reverting 7 with
                                    // Amount 40 adds 40 to receipt 12's BCurrentBal and repoints
                                    // receipt 12 to (3, 5).
                                    break; //yes, we are
                                }

                                // Advance one link toward this withdrawal.
                                bankaccBLTID = nextbankaccBLTID1;
                                bankaccBLTTYPE = nextbankaccBLTTYPE1;
                            }//end while loop
                        } else { //at the end of chain update run near instaneous update
                            // The withdrawal was the head, so the account itself now points at the
                            // withdrawal's successor, e.g. (3, 5) in the example above.
                            db.execute("update `bankacc` set `BLTID`='" + bankrecBLTID + "',`BLTType`='" + bankrecBLTTYPE + "'  where `ID`=" + bankAccID);
                        }

                        //annul accounting transaction
                        AccountingUtil.annulTransaction(db, session, 0, id, 8);

                        // The annulment just above uses type 8, the same code the edit servlet
                        // updates; with autoCommit off, saving settings, the error check, logging
                        // and notification 23 are left to the caller.
                        if (autoCommit) {
                            ApplicationHelper.saveSettings(request, db, session);

                            if (!db.isOk()) {
                                throw new ValidationException(db.getError());
                            }

                            ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateLabel(session, "Reverted") + " " + ApplicationHelper.translateLabel(session, "Transaction") + ":" + transactionLog);
                            ApplicationHelper.notifyUsers(session, db, 23, ApplicationHelper.translateLabel(session, "Reverted") + " " + ApplicationHelper.translateLabel(session, "Transaction") + ":" + transactionLog);

                            session.logMessage("Reverted Transaction: " + transactionLog);
                        } else {
                            // Signals success to the embedding caller, which owns the transaction.
                            request.setAttribute("TransactionSuccess", true);
                        }
                    } else {
                        // A submission without a true reverttrans changes nothing; the result is
                        // only disposed.
                        qr.dispose();
                    }
                } catch (SQLException ex) {
                    // SQL errors are only logged here; they are not rethrown and set no
                    // TransactionSuccess value.
                    ApplicationHelper.logException(db.getLogger(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    session.setError(ex.getMessage());

                    // When embedded, the failure is marked and rethrown so it reaches the caller.
                    if (!autoCommit) {
                        request.setAttribute("TransactionSuccess", false);
                        throw ex;
                    }
                }
                break;
            default:
                // Without a save mode, the withdrawal is shown read-only with a confirm form.
                QueryResult qr = db.query("SELECT " + SqlBuilder.buildBankWithdrawQuery(session.getSetting("BankTransRevertionLimit"), connectors));
                if (!qr.next()) {
                    session.setError(ApplicationHelper.translate(session, "Record") + "  " + ApplicationHelper.translate(session, "not found"));
                    qr.dispose();
                    break;
                }
                // Beneficiary and Notes are HTML-escaped; the other cells are ids, dates and
                // formatted values written as read from the row.
                ApplicationHelper.appendHtml(sb, "<h3 class=\"underline\">" + ApplicationHelper.translate(session, "Bank Withdrawal Transaction Details") + "</h3>"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "      \t\n"
                        + "<tr>"
                        + "<td>ID:</td>"
                        + "<td><span >   " + qr.getString("ID") + "</span></td>"
                        + "</tr>    \n"
                        + "   \n"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, "Amount") + ":  </td>"
                        + "<td><span >   " + session.getCurrencyCode(qr.getInt("Currency")) + " " + ApplicationHelper.formatMoney(qr.getDoubleValue("Amount")) + "</span></td>"
                        + "</tr>"
                        + "    \n"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, "Beneficiary") + ":</td>"
                        + "<td><span >   " + ApplicationHelper.escapeHtml(qr.getString("Beneficiary")) + "</span></td>"
                        + "</tr>    \n"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "WithDrawn") + ":</td>"
                        + "<td><span >   " + qr.getString("DateWithDrawn") + "</span></td>"
                        + "</tr>    \n"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, "Date/Time") + " " + ApplicationHelper.translate(session, "Registered") + ":</td>"
                        + "<td><span >   " + qr.getString("DateTime") + "</span>"
                        + "</td>"
                        + "</tr>     \n"
                        + "    <tr>"
                        + "<td>" + ApplicationHelper.translate(session, session.getLocationLabel()) + " ID:\n"
                        + "</td>"
                        + "<td><span>" + qr.getString("LocationID") + "</span></td>"
                        + "    </tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, "Registered By") + ":\n"
                        + "</td>"
                        + "<td><span>" + session.getUserName(qr.getInt("UserID")) + "</span>"
                        + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, "Notes") + ":\n"
                        + "</td>"
                        + "<td><span>" + ApplicationHelper.escapeHtml(qr.getString("Notes")) + "</span>"
                        + "</td>"
                        + "</tr>"
                        + "</table> \n"
                );
                qr.dispose();
                // The confirm form carries rpMode 4 as a form attribute plus hidden reverttrans=1
                // and ID fields, which together select the revert path; its button is labelled
                // Cancel.
                ApplicationHelper.appendHtml(sb, "<form  method=\"post\" rpMode=\"4\" action=\"Fin_BankWithdrawDel.jsp\" targetcontainer=\"1\" >");
                ApplicationHelper.writeSessionField(sb, SCRIPT_NAME, session);
                ApplicationHelper.appendHtml(sb, "<input  type=\"hidden\" name=\"reverttrans\" value=\"1\"/><input  type=\"hidden\" name=\"ID\" value=\"" + id + "\"/>"
                        + "<input class=\"btn btn-primary\" type=\"submit\" value=\"" + ApplicationHelper.translate(session, "Cancel") + "\"/>"
                        + "</form>");

                break;
        }

        // Every mode, including the not-found case, ends in this shared render.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Bank Withdrawal") + " " + ApplicationHelper.translate(session, "Transaction") + " " + ApplicationHelper.translate(session, "Details"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Used as the source tag when SQL exceptions are logged.
        return "Fin_BankWithdrawDel";
    }
}
