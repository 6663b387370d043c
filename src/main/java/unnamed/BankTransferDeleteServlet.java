/*
 * Shows one bank transfer record and, on confirmation, reverses it together with its paired
 * record. A plain request loads the record through SqlBuilder.bankTransferQuery and renders its
 * details plus a form that posts reverttrans=1 and the ID back. When rpMode is 4 or 5 and that
 * flag is set, both banktransfers rows linked through INOUTID are deleted in two passes. Each pass
 * restores the account's CurrentBal, walks the account's BLTID/BLTType chain to adjust later
 * running balances and relink around the removed row, and logs and notifies. The journal created
 * under the IN row's ID is then deleted.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankTransferDel", urlPatterns = {"/Fin_BankTransferDel", "/Fin_BankTransferDel.jsp"})
public class BankTransferDeleteServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp,
            DbConnection conn, UserSession selfSession) {


        // Access and module privilege are checked before any request parameter is read.
        ApplicationHelper.checkAccess(req, resp, selfSession, conn);

        final String permcode = "204";
        ApplicationHelper.checkModulePrivilege(req, selfSession, conn,
                permcode, true);

        String scriptName = ApplicationHelper.getScriptName(req);

        StringBuilder response = new StringBuilder();
        QueryResult rcdst = null;

        // rpMode 1 to 3 add nothing to the page, 4 and 5 run the reversal, and every other value
        // shows the details and confirmation form.
        int rpMode = ApplicationHelper.getRpMode(req, "rpMode");

        int id = ApplicationHelper.getIntParam(req, "ID");

    
        // The same parameters, ID plus Editable "1", feed the lookup in both the reversal path and
        // the details path, so both branches build the same query.
        Map queryParams = new HashMap();

        queryParams.put("ID", id + "");
        queryParams.put("Editable", "1");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:

                //Check if the bank transfer id specified exists
                try {
                    // The query also receives the BankTransRevertionLimit setting. No row back is
                    // reported as not found or no longer reversible, before anything is changed.
                    rcdst = conn.executeQuery("SELECT " + SqlBuilder.bankTransferQuery(selfSession.getSetting("BankTransRevertionLimit"), queryParams));
                    if (rcdst.next() == false) {
                        throw new ValidationException(ApplicationHelper.translate(selfSession, "Transaction") + " " + ApplicationHelper.translate(selfSession, "Record") + " " + ApplicationHelper.translate(selfSession, "not found")
                                + " " + ApplicationHelper.translate(selfSession, "or") + " " + ApplicationHelper.translate(selfSession, "no longer") + " " + ApplicationHelper.translate(selfSession, "reverseable"));
                    }

                    // Users may reverse only transfers recorded at their own location; the user
                    // whose ID is 1 passes this check regardless.
                    if (rcdst.getInt("LocationID") != selfSession.getLocationId() && selfSession.getUserId() != 1) {
                        throw new ValidationException(ApplicationHelper.translate(selfSession, "the") + " " + ApplicationHelper.translate(selfSession, "transaction") + " " + ApplicationHelper.translate(selfSession, "did") + " " + ApplicationHelper.translate(selfSession, "not occur") + " " + ApplicationHelper.translate(selfSession, "in") + " " + ApplicationHelper.translate(selfSession, "your") + " " + ApplicationHelper.translate(selfSession, selfSession.getLocationLabelKey()));
                    }
                    
                    
                    // Without the reverttrans flag, modes 4 and 5 only validate the record and
                    // change nothing.
                    if (ApplicationHelper.isChecked(ApplicationHelper.getParam(req, "reverttrans"))) {

                        ApplicationHelper.beginRequest(req, conn, selfSession);
                        int cinoutid = 0, bfcurrentbal = 0, direction = 0, ntrsfid = 0;
                        int ledgerType = 0, pairLedgerType = 0;

                        int linktrnid, sign;

                        int inId;

                        String query;

                        // ID of the paired transfer record
                        int inoutid = rcdst.getInt("INOUTID");

                        linktrnid = inoutid;

                        // inId always ends as the ID of the IN row (Type 0) and linktrnid as the
                        // OUT row, whichever side was requested. inId keys the journal deletion,
                        // and both IDs appear in the success message.
                        inId = id;

                        sign = -1;
                        // Type 0 is the IN row that credited the destination (ledger type 8) and
                        // Type 1 is the OUT row that debited the source (ledger type 9), matching
                        // what the register servlet writes. Example: the source paid 100 and the
                        // destination got 80 as IN ID 12, paired with OUT ID 13. Passing ID 12
                        // gives sign -1, so the first pass takes 80 off the destination. The
                        // second pass flips sign to +1, switches id to 13 and adds 100 back to the
                        // source.
                        if (rcdst.getInt("Type") == 0) {

                            ledgerType = 8;
                            pairLedgerType = 9;

                        } else {
                            inId = inoutid;
                            linktrnid = id;
                            sign = 1;
                            ledgerType = 9;
                            pairLedgerType = 8;

                        }

                        // cinoutid holds the ledger type of the row removed in the current pass.
                        // The chain walk matches on ID and type together, because rows in
                        // different tables can share an ID.
                        cinoutid = ledgerType;
                        //Revert both transactions
                        conn.beginTransaction();
                        // Exactly two passes: counter 0 handles the requested row and counter 1
                        // handles its paired row.
                        for (int counter = 0; counter <= 1; counter++) {

                            if (counter == 1) {

                                // Flipping sign makes the paired account move opposite to the
                                // first one, undoing the debit on one side and the credit on the
                                // other.
                                sign = sign * -1;
                                id = inoutid;

                                cinoutid = pairLedgerType;

                                queryParams = new HashMap();

                                if (ApplicationHelper.isPresent(id)) {
                                    queryParams.put("ID", id + "");
                                }

                                queryParams.put("Editable", "1");
                                // The previous result is released before the paired row is loaded
                                // into rcdst; the finally block releases whichever result is held
                                // last.
                                rcdst.release();
                                rcdst = conn.executeQuery("SELECT " + SqlBuilder.bankTransferQuery(selfSession.getSetting("BankTransRevertionLimit"), queryParams));

                                rcdst.next();

                            }

                            // Log the bank transfer transaction activity details
                            StringBuilder bobuffer = new StringBuilder();
                            // The description is read from the row of the current pass and reused
                            // for both the activity log and the notification at the end of that
                            // pass.
                            bobuffer.append(ApplicationHelper.translateLabel(selfSession, "Bank Transfer"));
                            bobuffer.append(" ID: ").append(id).append(" ");
                            bobuffer.append(ApplicationHelper.translateLabel(selfSession, "Date"));
                            bobuffer.append(":").append(rcdst.getString("DateTime")).append(" "); //date registered
                            bobuffer.append(ApplicationHelper.translateLabel(selfSession, "Date Transfered")).append(": ").append(rcdst.getString("DateTransfered")).append(" "); //date transfered
                            bobuffer.append(ApplicationHelper.translateLabel(selfSession, selfSession.getLocationLabelKey())).append(": ").append(rcdst.getInt("LocationID")).append(" "); //Location
                            bobuffer.append(ApplicationHelper.translateLabel(selfSession, "Amount"));
                            bobuffer.append(": ").append(selfSession.formatCurrency(rcdst.getInt("Currency"))).append(" ").append(rcdst.getDouble("Amount")).append(" "); //Amount
                            bobuffer.append(ApplicationHelper.translateLabel(selfSession, selfSession.getUserLabelKey())).append(": ").append(rcdst.getString("UserID")).append(" "); //teller
                            bobuffer.append(ApplicationHelper.translateLabel(selfSession, "Notes"));
                            bobuffer.append(": ").append(rcdst.getString("Notes")); //notes

                            //Delete the transfer record, then reverse the account balance
                            query = "delete from `banktransfers` where `ID`=" + id;
                            // The row is deleted first; the fields read from rcdst afterwards come
                            // from the result already fetched.
                            conn.executeUpdate(query);
                            //Reverse the balance change

                        String baccid = rcdst.getString("BankAccID");

                        // amnt is the Amount stored on this side's row, in that row's currency, so
                        // each account gets back exactly what it was charged or credited.
                        double amnt = rcdst.getDouble("Amount");

                        // These are the removed row's own predecessor pointer, used to splice the
                        // chain once the row is gone.
                        int bltid1 = rcdst.getInt("BLTID");
                        int bltype = rcdst.getInt("BLTType");

                        // With sign -1 and amnt 80 the expression becomes CurrentBal+(-1*80),
                        // taking 80 off the account.
                        query = "update `bankacc` set `CurrentBal`=`CurrentBal`+(" + sign + "*" + amnt + ")   where  `ID`='" + baccid + "'";

                        conn.executeUpdate(query);

                        //Retrieve the latest BLT INFO
                        QueryResult rstLBI = conn.executeQuery("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`=" + baccid);

                        // BLTID/BLTType on bankacc name the account's latest balance-affecting
                        // transaction; the test below decides whether later transactions must be
                        // walked.
                        rstLBI.next();

                        int bltid = rstLBI.getInt("BLTID");
                        int blttp = rstLBI.getInt("BLTType");

                        rstLBI.release();
                        String tblname = "";
                        //2=receipts,5=banked cash,6=bank withdraws,8 and 9=fund transfers,10=payment vouchers

                        //Find the last balance change for the main account before saving new current balance details
                        if (bltid != id || blttp != cinoutid) {
                            // Walks back from the account's latest transaction, since each row's
                            // BLTID/BLTType points to its predecessor. Every row visited before
                            // the removed row gets its BCurrentBal running balance shifted by
                            // sign*amnt. When a row's predecessor is the removed row, that row is
                            // relinked to the removed row's predecessor (bltid1, bltype) and the
                            // walk stops. A BLTType of 0 ends it as well.
                            while (true) {

                                tblname = "";
                                // Maps the current link's type code to the table that holds that
                                // transaction.
                                switch (blttp) {
                                    case 6:
                                        tblname = "bankwithdraws";
                                        break;
                                    case 5:
                                        tblname = "bankedcash";
                                        break;
                                    case 2:
                                        tblname = "receipts";
                                        break;
                                    case 10:
                                        tblname = "pvoucher";
                                        break;
                                    case 8:
                                    case 9:
                                        tblname = "banktransfers";
                                        break;

                                }

                                if (blttp == 0) {
                                    break;
                                }

                                rstLBI = conn.executeQuery("select  `BLTID`,`BLTType` from `" + tblname + "` where `ID`=" + bltid + " and `BankAccID`=" + baccid);
                                // A link that cannot be found stops the reversal, and its message
                                // reaches the user through the generic catch below.
                                if (rstLBI.next() == false) {
                                    throw new ValidationException(ApplicationHelper.translate(selfSession, "Transaction") + " " + ApplicationHelper.translate(selfSession, "Record") + "(s) " + ApplicationHelper.translate(selfSession, "in") + " " + ApplicationHelper.translate(selfSession, "chain") + " " + "not" + " " + ApplicationHelper.translate(selfSession, "found"));
                                }
                                int bltid2 = rstLBI.getInt("BLTID");
                                int blttp2 = rstLBI.getInt("BLTType");
                                rstLBI.release();

                                //Update the bank balance running total of the chained transaction
                                query = "update `" + tblname + "` set `BCurrentBal`=`BCurrentBal`+(" + sign + "*" + amnt + ") where `ID`=" + bltid + " and `BankAccID`=" + baccid;
                                conn.executeUpdate(query);

                                // Relinking needs both the ID and the type to match the removed
                                // row.
                                if (id == bltid2 && blttp2 == cinoutid) {
                                    //Update it
                                    query = "update `" + tblname + "` set `BLTID`='" + bltid1 + "',`BLTType`='" + bltype + "'  where `ID`=" + bltid + " and `BankAccID`=" + baccid;
                                    conn.executeUpdate(query);
                                    break;
                                }

                                // Steps to the predecessor and continues the walk.
                                bltid = bltid2;
                                blttp = blttp2;

                            }
                        } else {

                            //Update it
                            query = "update `bankacc` set `BLTID`='" + bltid1 + "',`BLTType`='" + bltype + "'  where `ID`=" + baccid;
                            // When the removed row is itself the latest, the account pointer moves
                            // straight to its predecessor and no running balance needs adjusting.
                            conn.executeUpdate(query);
                        }

                        // Logging and notifying happen once per pass, so one reversal produces two
                        // entries, one for each side.
                        ApplicationHelper.logActivity(req, selfSession, conn, ApplicationHelper.translateLabel(selfSession, "Reverted") + " " + ApplicationHelper.translateLabel(selfSession, "Transaction") + ":" + bobuffer.toString());
                            ApplicationHelper.sendNotification(selfSession, conn, 23, ApplicationHelper.translateLabel(selfSession, "Reverted") + " " + ApplicationHelper.translateLabel(selfSession, "Transaction") + ":" + bobuffer.toString());

                        }

                        // The register servlet creates the journal entry with the IN row's ID and
                        // 50, so inId is used here whichever side was requested.
                        AccountingUtil.deleteJournalBySource(conn, selfSession, 0, inId, 50);
                        ApplicationHelper.endRequest(req, conn, selfSession);

                        // Errors recorded on the connection during the sequence are raised as a
                        // ValidationException, which the catch below turns into the session error
                        // message.
                        if (conn.isSuccess() == false) {
                            throw new ValidationException(conn.getErrorMessage());
                        }
                        selfSession.setSuccessMessage(ApplicationHelper.translate(selfSession, "Reverted") + " " + ApplicationHelper.translate(selfSession, "Bank Transfer") + " " + ApplicationHelper.translate(selfSession, "Transaction") + " ID: " + inId + " " + ApplicationHelper.translate(selfSession, "IN-OUT") + "-ID: " + linktrnid);
                    }

                } catch (SQLException e) {
                    // SQL errors go to handleSqlError; any other exception, including the
                    // validation messages above, only sets the session error message.
                    ApplicationHelper.handleSqlError(conn.getConnection(), e, selfSession, getServletInfo());
                } catch (Exception e) {
                    selfSession.setErrorMessage(e.getMessage());
                } finally {
                    if (rcdst != null) {
                        rcdst.release();
                    }
                }

                break;
            default:

                // This is the same lookup as the reversal path; with no row, only an error message
                // is set and the page renders empty.
                rcdst = conn.executeQuery("SELECT " + SqlBuilder.bankTransferQuery(selfSession.getSetting("BankTransRevertionLimit"), queryParams));

                if (rcdst.next() == false) {
                    selfSession.setErrorMessage(ApplicationHelper.translate(selfSession, "Record") + "  " + ApplicationHelper.translate(selfSession, "not found"));
                    rcdst.release();
                    break;
                }
                StringBuilder acbuffer = new   StringBuilder();
                acbuffer.append("<h3 class=\"underline\">").append(ApplicationHelper.translate(selfSession, "Bank Transfer Transaction Details")).append("</h3>");
                acbuffer.append("<table class=\"table table-condensed table-striped\" >").append("      \t\n");

                acbuffer.append("<tr>").append("<td>").append("ID").append(":").append("</td>").append("<td>").append("<span >   ").append(rcdst.getString("ID")).append("</span>").append("</td>").append("</tr>    \n");

                acbuffer.append("   \n").append("").append("<tr>").append("<td>").append(ApplicationHelper.translate(selfSession, "Amount")).append(":  </td>").append("<td>").append("<span >").append(ApplicationHelper.formatAmountWith(rcdst.getDouble("Amount"), selfSession.formatCurrency(rcdst.getInt("Currency")))).append("</span>").append("</td>").append("</tr>");

                acbuffer.append("<tr>").append("<td>").append(ApplicationHelper.translate(selfSession, "Date")).append(" ").append(ApplicationHelper.translate(selfSession, "Transfered")).append(":").append("</td>").append("<td>").append("<span >   ").append(rcdst.getString("DateTransfered")).append("</span>").append("</td>").append("</tr>    \n");

                acbuffer.append("<tr>").append("<td>").append(ApplicationHelper.translate(selfSession, "Date")).append("/").append(ApplicationHelper.translate(selfSession, "Time")).append(" ").append(ApplicationHelper.translate(selfSession, "Registered")).append(":").append("</td>").append("<td>").append("<span >   ").append(rcdst.getString("DateTime")).append("</span>").append("</td>").append("</tr>     \n");

                // UserID is shown as a user name through getUserName, and Notes goes through
                // escapeHtml.
                acbuffer.append("    <tr>").append("<td>").append(ApplicationHelper.translate(selfSession, selfSession.getLocationLabelKey())).append(" ID:\n").append("</td>").append("<td>").append("<span >  ").append(rcdst.getString("LocationID")).append("</span>   \n").append("</td>").append("    </tr>").append("<tr>").append("<td>").append(ApplicationHelper.translate(selfSession, "Registered")).append(" ").append(ApplicationHelper.translate(selfSession, "By")).append(":\n").append("</td>").append("<td>").append("<span > \n").append(selfSession.getUserName(rcdst.getInt("UserID"))).append("</span> \n").append("</td>").append("</tr>").append("   \n").append("<tr>").append("<td>").append(ApplicationHelper.translate(selfSession, "Notes")).append(":\n").append("</td>").append("<td>").append("<span>   ").append(ApplicationHelper.escapeHtml(rcdst.getString("Notes"))).append("</span>").append("</td>").append("</tr>")
                        .append("</table> \n");

                ApplicationHelper.appendHtml(response, acbuffer.toString());

                rcdst.release();

                //append the revert form
                ApplicationHelper.appendHtml(response, "<form  method=\"post\" " + "rpMode=\"4\" " + " action=\"Fin_BankTransferDel.jsp\" targetcontainer=\"1\" >");
                ApplicationHelper.writeFormHeader(response, scriptName, selfSession);
                // The hidden reverttrans=1 satisfies the check in the reversal path, and ID
                // carries the requested row; either side of the pair can be submitted.
                ApplicationHelper.appendHtml(response, "<input  type=\"hidden\" name=\"reverttrans\" value=\"1\"/>" + "<input  type=\"hidden\" name=\"ID\" value=\"" + id + "\"/>" + "" + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel\"/>" + "</form>");

                break;
        }
        // Every mode renders through this call, and the buffer stays empty unless the default
        // branch filled it.
        ApplicationHelper.renderPage(req, resp, conn, selfSession, ApplicationHelper.translate(selfSession, "Bank Transfer") + " " + ApplicationHelper.translate(selfSession, "Transaction") + " " + ApplicationHelper.translate(selfSession, "Details"), response, rpMode);

    }

    @Override
    public String getServletInfo() {
        // This string also identifies the servlet to handleSqlError.
        return "Fin_BankTransferDel";
    }
}
