/*
 * Registers a fund transfer between two bank accounts, possibly in different currencies, and
 * otherwise renders the entry form. On rpMode 4 or 5 it validates the posted fields and reads each
 * account's balance, currency, GLAM and latest-transaction pointer. It converts the amount through
 * both currency rates and writes a linked pair of banktransfers rows: an IN row (Type 0) on the
 * destination and an OUT row (Type 1) on the source. The rows point to each other through INOUTID
 * and to their account's previous transaction through BLTID/BLTType. Both accounts are then
 * updated, a journal entry is created under the IN row's ID, and users are notified.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankTransferReg", urlPatterns = {"/Fin_BankTransferReg", "/Fin_BankTransferReg.jsp"})
public class BankTransferRegisterServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp,
            DbConnection conn, UserSession selfSession) {


        // Access and module privilege are checked before any parameter is read.
        ApplicationHelper.checkAccess(req, resp, selfSession, conn);

        final String permcode = "118";
        ApplicationHelper.checkModulePrivilege(req, selfSession, conn,
                permcode, true);

        String scriptName = ApplicationHelper.getScriptName(req);

        StringBuilder response = new StringBuilder();

        final String bankAccountLabel = "Bank Account";

        // rpMode 1 to 3 add nothing, 4 and 5 register the transfer, and every other value renders
        // the entry form.
        int rpMode = ApplicationHelper.getRpMode(req, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:

                try {

                    // beginRequest opens the sequence before the record limit check and all reads;
                    // endRequest closes it after the journal entry.
                    ApplicationHelper.beginRequest(req, conn, selfSession);

                    ApplicationHelper.enforceRecordLimit(conn, selfSession,
                            "`banktransfers`",
                            ApplicationHelper.translate(selfSession, "Bank Transfer"));

                    String datetrf = ApplicationHelper.getStringParam(req, selfSession, "DateTransfered");

                    int dbankid = ApplicationHelper.getOptIntParam(req, "DBankAccID");

                    int sbankid = ApplicationHelper.getOptIntParam(req, "SBankAccID");
                    String docno = ApplicationHelper.getStringParam(req, selfSession, "RefNo");
                    double amount = ApplicationHelper.getDoubleParam(req, "Amount");

                    // Notes is limited to 250, the same maximum the form's textarea sets.
                    String notes = ApplicationHelper.getLimitedParam(req, "Notes", 250);

                    //Check if form values were specified.
                    if (dbankid == sbankid) {
                        // A transfer to the same account is rejected before any lookup.
                        throw new ValidationException(ApplicationHelper.translate(selfSession, "Source and destination bank accounts are thesame"));
                    }

                    // A zero or negative amount is rejected, as is a missing one.
                    if (ApplicationHelper.isMissing(amount) || amount <= 0) {
                        throw new ValidationException(ApplicationHelper.translate(selfSession, "Amount") + " " + ApplicationHelper.translate(selfSession, "not provided"));
                    }

                    if (ApplicationHelper.isMissing(sbankid)) {
                        throw new ValidationException(
                                ApplicationHelper.translate(selfSession, bankAccountLabel) + " " + ApplicationHelper.translate(selfSession, "not provided"));
                    }
                    if (ApplicationHelper.isBlank(docno)) {
                        throw new ValidationException(
                                ApplicationHelper.translate(selfSession, "Transaction") + " " + ApplicationHelper.translate(selfSession, "Reference") + " " + ApplicationHelper.translate(selfSession, "Number") + " " + ApplicationHelper.translate(selfSession, "not provided"));
                    }

                    // The future-date message is raised when DateUtils.isAfter(today, datetrf)
                    // holds.
                    if (DateUtils.isAfter(ApplicationHelper.getToday(), datetrf)) {
                        throw new ValidationException(
                                ApplicationHelper.translate(selfSession, "Specified date is in the future"));
                    }

                    QueryResult resultset;
                    int ngcurr = 0, govchargehead = 0, fmgcurrid = 0, trgcurrid = 0;
                    float fmrate = 0;

                    String query = null;

                    //Find the source account
                    query = " select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`='" + sbankid + "'";

                    resultset = conn.executeQuery(query);
                    if (resultset.next() == false) {
                        resultset.release();
                        throw new ValidationException(ApplicationHelper.translate(selfSession, "Source") + " " + ApplicationHelper.translate(selfSession, bankAccountLabel) + " " + ApplicationHelper.translate(selfSession, "not found") + " " + ApplicationHelper.translate(selfSession, "for") + " ID:" + sbankid);
                    }

                    double tofmbal = 0, bfcurrentbal = 0;
                    // The source GLAM is kept for the journal, and its Currency selects the rate
                    // used for conversion.
                    fmgcurrid = resultset.getInt("GLAM");
                    trgcurrid = resultset.getInt("Currency");
                    fmrate = ApplicationHelper.getRateForCurrency(req, selfSession, trgcurrid);
                    //Deduct - Reduce balance of From account

                    bfcurrentbal = resultset.getDouble("CurrentBal");
                    // tofmbal is the source balance after the debit and is stored as the OUT row's
                    // BCurrentBal running balance.
                    tofmbal = bfcurrentbal - amount;
                    // The source's current latest pointer becomes the OUT row's predecessor,
                    // keeping the chain continuous for the delete servlet's walk.
                    int fmbltid = resultset.getInt("BLTID");
                    int fmblttype = resultset.getInt("BLTType"); //Last transaction
                    resultset.release();

                    //To account now
                    query = " select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`='" + dbankid + "'";
                    resultset = conn.executeQuery(query);
                    if (resultset.next() == false) {
                        resultset.release();
                        throw new ValidationException(ApplicationHelper.translate(selfSession, "Destination") + " " + ApplicationHelper.translate(selfSession, bankAccountLabel) + " " + ApplicationHelper.translate(selfSession, "not found") + " " + ApplicationHelper.translate(selfSession, "for") + " ID:" + dbankid);
                    }
                    double toobal = 0;
                    int destGlam = resultset.getInt("GLAM");
                    int otgcurrid = resultset.getInt("Currency");
                    float otrate = ApplicationHelper.getRateForCurrency(req, selfSession, otgcurrid);
                    // The amount is converted through the common rate: amount*fmrate, then divided
                    // by the destination rate. Example: 100 at source rate 1.0 with destination
                    // rate 0.5 credits 200. The form's calcamount uses the same formula.
                    double destAmount = amount * fmrate;
                    destAmount = destAmount / otrate;
                    toobal = resultset.getDouble("CurrentBal");
                    // toobal is the destination balance after the credit, stored as the IN row's
                    // running balance.
                    toobal = toobal + destAmount;
                    int tobltid = resultset.getInt("BLTID");
                    int toblttype = resultset.getInt("BLTType"); //Last transaction
                    resultset.release();

                    // The transaction starts only after both accounts are read and every check has
                    // passed, so the validation errors above throw before any insert.
                    conn.beginTransaction();

                    //1) Insert into banktransfers transaction
                    query = "INSERT INTO `banktransfers`" + " set `ID`=seq_next_val('banktransfers') " + ",`DateTime`=UTC_TIMESTAMP()" + ",`DateTime_`=UTC_TIMESTAMP()" + ",`DateTransfered`='" + datetrf + "' " + ",`Currency`='" + otgcurrid + "' " + ",`ToGCRate`='" + otrate + "' " + ",`Amount`='" + destAmount + "' " + ",`RefNo`='" + docno + "' " + ",`UserID`='" + selfSession.getUserId() + "' " + ",`Notes`='" + notes + "'" + ",`LocationID`='" + selfSession.getLocationId() + "'" + ",`Type`=" + 0 + ",`BankAccID`='" + dbankid + "' " + ",`BLTID`='" + tobltid + "'" + ",`BLTType`='" + toblttype + "'" + ",`BCurrentBal`='" + toobal + "'" + "";

                    // The IN row is stored in the destination currency with destAmount and otrate.
                    // It has no INOUTID yet, because the OUT row does not exist.
                    conn.executeUpdate(query);

                    int inid = conn.getLastInsertId();

                    //2) Insert into banktransfers transaction
                    query = "INSERT INTO `banktransfers`" + " set `ID`=seq_next_val('banktransfers') " + ",`DateTime`=UTC_TIMESTAMP()" + ",`DateTime_`=UTC_TIMESTAMP()" + ",`DateTransfered`='" + datetrf + "' " + ",`Currency`='" + trgcurrid + "' " + ",`ToGCRate`='" + fmrate + "' " + ",`Amount`='" + amount + "' " + ",`RefNo`='" + docno + "' " + ",`UserID`='" + selfSession.getUserId() + "' " + ",`Notes`='" + notes + "'" + ",`LocationID`='" + selfSession.getLocationId() + "'" + ",`Type`=" + 1 + ",`BankAccID`='" + sbankid + "' " + ",`BLTID`='" + fmbltid + "'" + ",`BLTType`='" + fmblttype + "'" + ",`BCurrentBal`='" + tofmbal + "'" + ",`INOUTID`='" + inid + "'" + "";

                    // The OUT row is stored in the source currency with the original amount and
                    // fmrate, already linked to inid.
                    conn.executeUpdate(query);

                    int outid = conn.getLastInsertId();

                    //3) Make Update of First transaction
                    query = "update `banktransfers` set `INOUTID`='" + outid + "' where `ID`=" + inid;

                    // This back-patches the IN row now that outid is known, completing the two-way
                    // link that the delete servlet follows.
                    conn.executeUpdate(query);
                    //4) Update source account balance

                    query = "update `bankacc` set `CurrentBal`=`CurrentBal` - " + amount + ",`BLTID`='" + outid + "',`BLTType`='" + 9 + "'   where  `ID`='" + sbankid + "'";

                    // The source's latest pointer becomes the OUT row with type 9, and below the
                    // destination's becomes the IN row with type 8; the delete servlet maps both
                    // codes to banktransfers.
                    conn.executeUpdate(query);
                    //5) Update To accounts

                    query = "update `bankacc` set `CurrentBal`=`CurrentBal` + " + destAmount + ",`BLTID`='" + inid + "',`BLTType`='" + 8 + "'   where  `ID`='" + dbankid + "'";

                    conn.executeUpdate(query);

                    // The GLAM values are set as request attributes only when positive, before
                    // createJournalEntry runs on the same request.
                    if (fmgcurrid > 0) {
                        req.setAttribute("DiC_50_Man", fmgcurrid);
                    }
                    if (destGlam > 0) {
                        req.setAttribute("DiD_50_Man", destGlam);
                    }
                    // The journal amount amount*fmrate is the transfer at the common rate (100 in
                    // the example). It is filed under inid and 50, which is how the delete servlet
                    // finds it.
                    AccountingUtil.createJournalEntry(req, conn, selfSession, inid, 50, amount * fmrate, ApplicationHelper.getToday(), "Bank to Bank Fund Transfer with ID:" + inid);

                    ApplicationHelper.endRequest(req, conn, selfSession);
                    // Errors recorded on the connection become the session error message through
                    // the catch below.
                    if (!conn.isSuccess()) {
                        throw new ValidationException(conn.getErrorMessage());
                    }
                    ApplicationHelper.logActivity(req, selfSession, conn,
                            ApplicationHelper.translateLabel(selfSession, "Registered") + " " + ApplicationHelper.translateLabel(selfSession, "Bank Transfer") + " " + ApplicationHelper.translateLabel(selfSession, "with") + " " + ApplicationHelper.translateLabel(selfSession, "OUT") + "-ID:" + outid + " " + ApplicationHelper.translateLabel(selfSession, "IN") + "-ID" + inid);

                    // details puts the source currency symbol directly before the amount, then is
                    // passed to notifyUsers with the notes.
                    String details = ApplicationHelper.translateLabel(selfSession, "Registered") + " " + ApplicationHelper.translateLabel(selfSession, "Bank Transfer") + " " + ApplicationHelper.translateLabel(selfSession, "with") + " " + ApplicationHelper.translateLabel(selfSession, "OUT") + "-ID:" + outid + " " + ApplicationHelper.translateLabel(selfSession, "IN") + "-ID" + inid + " " + ApplicationHelper.translateLabel(selfSession, "Amount") + ":" + selfSession.formatCurrency(trgcurrid) + +amount;

                    ApplicationHelper.notifyUsers(selfSession, conn, 22, details, "", notes);
                    selfSession.setSuccessMessage(ApplicationHelper.translate(selfSession, "Bank Transfer") + " " + ApplicationHelper.translate(selfSession, "of") + " : " + selfSession.formatCurrency(trgcurrid) + " " + amount + " " + ApplicationHelper.translate(selfSession, "registered"));

                } catch (SQLException e) {
                    ApplicationHelper.handleSqlError(conn.getConnection(), e, selfSession, getServletInfo());
                } catch (Exception e) {
                    selfSession.setErrorMessage(e.getMessage());
                }
                // appendReply runs after both success and failure, carrying whichever message the
                // session now holds.
                ApplicationHelper.appendReply(response, selfSession, null);

                break;
            default:
                // The form posts back with rpMode 4, which selects the registration branch.
                ApplicationHelper.appendFormOpen(response, selfSession, scriptName,
                        new String[]{"rpMode", "4"});
                ApplicationHelper.appendDatePicker(response, selfSession, "DateTransfered",
                        ApplicationHelper.translate(selfSession, "Date Transfered"));

                // popupcallback names the bankaccselected script function defined below, which
                // fills the source rate.
                ApplicationHelper.appendPicker(response, selfSession, "bankaccountpicker", "SBankAccID", ApplicationHelper.translate(selfSession, "Source Bank Account"),
                        new String[]{"popupcallback", "pU.ps." + scriptName
                            + ".bankaccselected", "popupextrahint", scriptName + "j50:c1"});
                // Editing the source rate field stores the new value in ToGCRate_S and recomputes
                // the destination amount.
                ApplicationHelper.writeToGcRate(response, selfSession, scriptName, "pU.ps." + scriptName + ".ToGCRate_S=this.value;pU.ps." + scriptName + ".calcamount()");
                ApplicationHelper.appendAmountInput(response, selfSession, "Amount", 0.0, selfSession.getDefaultRate(), ApplicationHelper.translate(selfSession, "Amount to deduct"),
                        true, scriptName,
                        new String[]{"id", scriptName + "Amount", "onchange",
                            "pU.ps." + scriptName + ".calcamount()"});

                ApplicationHelper.appendPicker(response, selfSession, "bankaccountpicker", "DBankAccID",
                        ApplicationHelper.translate(selfSession, "Destination Bank Account"),
                        new String[]{"popupcallback", "pU.ps." + scriptName
                            + ".bankaccselected2", "popupextrahint",
                            scriptName + "j50:d1"});

                ApplicationHelper.writeToGcRate(response, selfSession, scriptName + "2", "pU.ps." + scriptName + ".ToGCRate_D=this.value;pU.ps." + scriptName + ".calcamount()");
                // Amount2 is read-only and only displays the converted amount; the server never
                // reads it and recomputes destAmount from Amount and its own rates.
                ApplicationHelper.appendAmountInput(response, selfSession, "Amount2", 0.0, selfSession.getDefaultRate(), ApplicationHelper.translate(selfSession, "Amount to add"), false,
                        scriptName + "2",
                        new String[]{"id", scriptName + "Amount2", "readonly", "readonly"});

                ApplicationHelper.appendTextInput(response, selfSession, "RefNo", "", ApplicationHelper.translate(selfSession, "Ref No(Transaction Id)"), scriptName
                        + "RefNo",
                        20);
                ApplicationHelper.appendTextArea(response, selfSession, "Notes", "", ApplicationHelper.translate(selfSession, "Notes"), null, false,
                        new String[]{"maxlength", "250", "rows", "2"});

                StringBuilder acbuffer = new StringBuilder();
                // The picker callbacks read the chosen row's cells: cell 6 as the currency value,
                // cell 1 as both symbol and name, and cell 8 as the rate. They store the rate,
                // update the currency display through TransactionCurrencyChanged and recompute.
                acbuffer.append("<script type=\"text/javascript\">")
                        .append("pU.ps.").append(scriptName).append(".bankaccselected=function(elem,trobj)\n").append("{\n")
                        .append("var val=$(trobj).children().eq(6).text();\n")
                        .append("var symbol=$(trobj).children().eq(1).text();\n")
                        .append("var name=$(trobj).children().eq(1).text();\n")
                        .append("var togcrate=$(trobj).children().eq(8).text();\n")
                        .append("pU.ps.").append(scriptName).append(".ToGCRate_S=togcrate;")
                        .append("TransactionCurrencyChanged('").append(scriptName).append("',val,name,symbol,togcrate,0);\n")
                        .append("pU.ps.").append(scriptName).append(".calcamount();\n")
                        .append("};\n")
                        .append("pU.ps.").append(scriptName).append(".bankaccselected2=function(elem,trobj)\n").append("{\n")
                        .append("var val=$(trobj).children().eq(6).text();\n")
                        .append("var symbol=$(trobj).children().eq(1).text();\n")
                        .append("var name=$(trobj).children().eq(1).text();\n")
                        .append("var togcrate=$(trobj).children().eq(8).text();\n")
                        .append("pU.ps.").append(scriptName).append(".ToGCRate_D=togcrate;")
                        .append("TransactionCurrencyChanged('").append(scriptName).append("2',val,name,symbol,togcrate,0);\n")
                        .append("pU.ps.").append(scriptName).append(".calcamount();\n")
                        .append("};\n")
                        .append("pU.ps.").append(scriptName).append(".ToGCRate_S=1;")
                        .append("pU.ps.").append(scriptName).append(".ToGCRate_D=1;")
                        .append("pU.ps.").append(scriptName).append(".calcamount=function()\n")
                        .append("{\n")
                        .append("$$('").append(scriptName).append("Amount2').value=format(todecimal((filter($$$('").append(scriptName)
                        .append("Amount'))*pU.ps.").append(scriptName).append(".ToGCRate_S)/pU.ps.").append(scriptName).append(".ToGCRate_D,2));")
                        .append("};\n")
                        .append("</script>");
                // calcamount sets Amount2 to Amount*ToGCRate_S/ToGCRate_D, rounded to 2 places.
                // Both rates start at 1, so Amount2 equals Amount until an account or rate is
                // chosen.
                ApplicationHelper.appendHtml(response, acbuffer.toString());
                // Account pickers are written with 50, the same code used when the journal entry
                // is created.
                AccountingUtil.writeAccountPickers(response, selfSession, conn, scriptName, 50);



                ApplicationHelper.writeFooterButtons(response, selfSession, scriptName);

                break;
        }
        // Every mode renders through this call with the page title; the buffer holds the form, the
        // reply, or nothing for modes 1 to 3.
        ApplicationHelper.renderPage(req, resp, conn, selfSession, ApplicationHelper.translate(selfSession, "Register") + " " + ApplicationHelper.translate(selfSession, "Bank to Bank") + " " + ApplicationHelper.translate(selfSession, "Fund") + " " + ApplicationHelper.translate(selfSession, "Transfer"), response, rpMode);

    }

    @Override
    public String getServletInfo() {
        // This string also identifies the servlet to handleSqlError.
        return "Fin_BankTransferReg";
    }
}
