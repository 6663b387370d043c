/*
 * Shows one editable payment voucher and, once confirmed with a reason, reverts it. Without
 * revertpvoucher it renders the voucher's details and a form asking for the reason. With it, a
 * nonzero Mode adds the amount back to the bank account and its linked transactions. The voucher
 * row and its source journals are then deleted. A linked supplier or customer journal is reverted
 * through another servlet; without one, the matching ledger chain is walked and its balances
 * restored. When the TransactionCommit attribute is false the servlet runs nested in a caller's
 * transaction: it neither commits nor renders, rethrows errors, and reports the outcome in the
 * TransactionSuccess attribute.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(urlPatterns = {"/PVoucher_Del", "/PVoucher_Del.jsp"}, name = "PVoucher_Del")
public class PVoucherDelServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection conn, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, conn);
        // When a calling servlet sets ign_pre_called_amodule to true, both privilege-check flags
        // below are passed as false.
        boolean doCheck = true;
        if (ApplicationHelper.hasAttribute(request.getAttribute("ign_pre_called_amodule"))) {
            if (ApplicationHelper.getBooleanAttribute(request.getAttribute("ign_pre_called_amodule"))) {
                doCheck = false;
            }
        }
        ApplicationHelper.checkModulesPrivilege(request, session, conn, "159", doCheck, doCheck);

        String scriptName = ApplicationHelper.getScriptName(request);
        String pageTitle = "";
        StringBuilder htmlOut = new StringBuilder();
        // Defaults to managing its own transaction; a false TransactionCommit attribute means a
        // calling servlet owns the transaction and output.
        boolean doCommit = true;
        if (ApplicationHelper.hasAttribute(request.getAttribute("TransactionCommit"))) {
            /* transaction control value override */
            doCommit = ApplicationHelper.getBooleanAttribute(request.getAttribute("TransactionCommit"));
        }
        try {
            int id = ApplicationHelper.parseIntParameter(request, "ID");
            // A non-empty ID_ value takes precedence over ID.
            if (ApplicationHelper.hasValue(ApplicationHelper.getOptionalParameter(request, "ID_"))) {
                id = ApplicationHelper.parseIntParameter(request, "ID_");
            }
            Map<String, String> map = new HashMap<>();
            map.put("ID", id + "");
            map.put("Editable", "1");
            // AmountG is the amount converted by the stored ToGCRate, e.g. Amount 100 at rate 1.5
            // gives 150; supplier and customer balances use it, while the bank side uses the raw
            // Amount.
            QueryResult res = conn.executeQuery("SELECT (`ToGCRate`*`Amount`) as `AmountG`, " + SqlBuilder.pvoucherListQuery(session.getSetting("ExpenseEditLimit"), map));
            // The Editable filter means a voucher that exists but is no longer reversible is
            // reported the same way as a missing one.
            if (conn.countRows(res) <= 0) {
                throw new ValidationException("Transaction Record not found or no longer reverseable");
            }
            res.next();
            // Only vouchers of the user's own location may be touched, except by user ID 1.
            if (res.getInt("LocationID") != session.getLocationId() && session.getUserId() != 1) {
                throw new ValidationException("The transaction did not occur in your " + session.getLocationName() + " ");
            }
            // The form rendered in the else branch posts revertpvoucher=1 back to this script,
            // which selects this branch.
            if (ApplicationHelper.isTrue(ApplicationHelper.getParameter(request, "revertpvoucher"))) {
                if (doCommit) {
                    ApplicationHelper.beginTransaction(request, conn, session);
                }
                String Reason = ApplicationHelper.getStringParameter(request, "Reason");
                if (Reason == null) {
                    Reason = "";
                }
                // An absent Reason is treated as empty, so both cases stop here before anything is
                // modified.
                if (Reason.isEmpty()) {
                    throw new ValidationException("You did not specify your reason for canceling this transaction");
                }

                int suppId = res.getInt("SupplierID");
                int custId = res.getInt(session.getCustomerIdColumn());
                if (doCommit) {
                    conn.begin();
                }
                // The details are read from the voucher row now because the row is deleted below;
                // they are used only for the log and the notification after a successful commit.
                String tranDetails = "" + " " + ApplicationHelper.translateForLog(session, "Type") + ": " + ApplicationHelper.translateForLog(session, session.fieldNames[10]) + " ID:" + id + " " + ApplicationHelper.translateForLog(session, "Date") + ": " + res.getString("Date") + ""
                        + " " + ApplicationHelper.translateForLog(session, "Amount") + ": " + session.getCurrencyCode(res.getInt("Currency")) + " " + res.getDoubleValue("Amount") + ""
                        + " " + ApplicationHelper.translateForLog(session, session.getUserLabel()) + ": " + res.getString("UserID") + " " + ApplicationHelper.translateForLog(session, "Notes") + ": " + res.getString("Purpose") + ""
                        + " " + ApplicationHelper.translateForLog(session, "Reason") + ": " + Reason;
                int Mode = res.getInt("Mode");
                String bankID = res.getString("BankAccID");

                // Only a nonzero Mode touches a bank account; with Mode 0 the bank steps are
                // skipped and the journal codes below take their Mode 0 variant.
                if (Mode != 0) {
                    int blt = 0;
                    int bltID = 0;

                    // Despite its name, this AmountG holds the raw Amount; rBLTID and rBLTType are
                    // the voucher's own link to its predecessor in the bank chain.
                    double AmountG = res.getDoubleValue("Amount");
                    int rBLTID = res.getInt("BLTID");
                    int rBLTType = res.getInt("BLTType");
                    conn.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`+'" + AmountG + "'   where  `ID`='" + bankID + "'");
                    // The account row holds the chain head; note that blt receives the BLTID and
                    // bltID the BLTType.
                    QueryResult bankRes = conn.executeQuery("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`=" + bankID);
                    bankRes.next();
                    blt = bankRes.getInt("BLTID");
                    bltID = bankRes.getInt("BLTType");
                    bankRes.closeQuery();

                    // If the head is this voucher (ID id, type 10), the else branch simply moves
                    // the head to the voucher's predecessor; otherwise the chain is walked from
                    // the head.
                    if (blt != id || bltID != 10) {

                        // walk the linked bank transactions back to this voucher, restoring each running balance
                        while (true) {
                            String tblName = "";
                            // Maps the link type code to its table; type 10 is the voucher table,
                            // matching the head test above.
                            switch (bltID) {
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

                            // Type 0 marks the end of the chain, so the loop stops there even if
                            // the voucher was never reached.
                            if (bltID == 0) {
                                break;
                            }
                            QueryResult chainRes = conn.executeQuery("select  `BLTID`,`BLTType` from `" + tblName + "` where `ID`=" + blt + " and `BankAccID`=" + bankID);
                            // A broken link aborts the whole revert with an exception, which leads
                            // to a rollback or a failure report below.
                            if (conn.countRows(chainRes) <= 0) {
                                throw new ValidationException("Transaction Record(s) in chain not found");
                            }

                            chainRes.next();

                            int nbltID = chainRes.getInt("BLTID");
                            bltID = chainRes.getInt("BLTType");
                            chainRes.closeQuery();

                            // Every row passed on the way down has its running balance raised by
                            // the amount, e.g. a later receipt showing 800 after a 200 payment
                            // becomes 1000.
                            conn.executeUpdate("update `" + tblName + "` set `BCurrentBal`=`BCurrentBal`+'" + AmountG + "' where `ID`=" + blt + " and `BankAccID`=" + bankID);

                            // When this row's link points at the voucher, the row is relinked to
                            // the voucher's predecessor, cutting the voucher out of the chain.
                            if (id == nbltID && bltID == 10) {
                                conn.executeUpdate("update `" + tblName + "` set `BLTID`='" + rBLTID + "',`BLTType`='" + rBLTType + "'  where `ID`=" + blt + " and `BankAccID`=" + bankID);
                                break;
                            } else {
                                blt = nbltID;
                            }
                        }
                    } else {
                        conn.executeUpdate("update `bankacc` set `BLTID`='" + rBLTID + "',`BLTType`='" + rBLTType + "'  where `ID`=" + bankID);
                    }
                }
                // Deletion follows the bank relinking, because the walk above compares links
                // against this ID.
                conn.executeUpdate("delete from `pvoucher` where `ID`=" + id);
                // A voucher with neither supplier nor customer gets its journals removed by source
                // with a code chosen by Mode.
                if (suppId == 0 && custId == 0) {
                    AccountingUtil.deleteJournalBySource(conn, session, 0, id, (Mode == 0) ? 39 : 40);
                }

                if (suppId > 0) {
                    AccountingUtil.deleteJournalBySource(conn, session, 0, id, (Mode == 0) ? 13 : 14);

                    // With a linked journal, the supplier balance is left to the nested revert
                    // servlet; the chain walk in the else branch runs only when there is no linked
                    // journal. If the linked ID has no supp_journals row, neither happens.
                    if (res.getInt("SupplierJournalID") > 0) {
                        if (conn.executeQuery("SELECT `ID` from  `supp_journals` where `ID`=" + res.getInt("SupplierJournalID")).next()) {
                            ApplicationHelper.logDebug(session, "calling for deletion of supp journal");
                            // These attributes make the nested servlet skip its own commit and
                            // output, revert the given journal, and report back through
                            // TransactionSuccess in this request.
                            request.setAttribute("TransactionCommit", false);
                            request.setAttribute("ID_", res.getString("SupplierJournalID"));
                            request.setAttribute("revertjournal", "true");
                            request.setAttribute("nosavedeleted", "true");
                            invokeServletQuietly(request, new BufferedResponse(), conn, session, "/Supp_TransRevert6.jsp", SuppTransactionRevertPage.class);
                            boolean execd = ApplicationHelper.getBooleanAttribute(request.getAttribute("TransactionSuccess"));
                            ApplicationHelper.logDebug(session, "Transaction Status:" + execd);
                            // A failed nested revert aborts this revert too, so the voucher and
                            // journal are rolled back together.
                            if (!execd) {
                                throw new ValidationException("Linked journal could not be reverted");
                            }

                        }
                    } else {

                        // Here blt and bltID hold the voucher's own predecessor in the supplier
                        // chain, used below to relink around it.
                        double AmountG = res.getDoubleValue("AmountG");
                        int blt = res.getInt("SLTID");
                        int bltID = res.getInt("SLTType");

                        QueryResult suppRes = conn.executeQuery("SELECT `SLTID`,`SLTType` from  `suppliers` where `ID`=" + suppId);
                        suppRes.next();
                        int chainId = suppRes.getInt("SLTID");
                        int chainType = suppRes.getInt("SLTType");
                        suppRes.closeQuery();
                        conn.executeUpdate("update `suppliers` set `SCurrentBal`=`SCurrentBal` +(" + AmountG + ") where  `ID`='" + suppId + "'");

                        // Same walk as for the bank, over supplier links: type 3 is supp_journals
                        // and type 10 the voucher table, and a zero ID or type ends it.
                        if (chainId != id || chainType != 10) {
                            // walk the supplier ledger chain back to this voucher
                            while (true) {
                                String tblName = "";
                                switch (chainType) {
                                    case 3:
                                        tblName = "supp_journals";
                                        break;
                                    case 10:
                                        tblName = "pvoucher";
                                        break;
                                }

                                if (chainId == 0 || chainType == 0) {
                                    break;
                                }
                                QueryResult chainRes = conn.executeQuery("select  `SLTID`,`SLTType` from `" + tblName + "` where `ID`=" + chainId + " and `SupplierID`=" + suppId);
                                if (conn.countRows(chainRes) <= 0) {
                                    throw new ValidationException("Transaction Record(s) in chain not found");
                                }
                                chainRes.next();

                                int nextChainId = chainRes.getInt("SLTID");
                                int nextChainType = chainRes.getInt("SLTType");
                                chainRes.closeQuery();

                                // Each supplier row newer than the voucher gets the converted
                                // amount added to its running balance.
                                conn.executeUpdate("update `" + tblName + "` set `SCurrentBal`=`SCurrentBal`+(" + AmountG + ") where `ID`=" + chainId + " and `SupplierID`=" + suppId);

                                if (id == nextChainId && nextChainType == 10) {
                                    conn.executeUpdate("update `" + tblName + "` set `SLTID`='" + blt + "',`SLTType`='" + bltID + "'  where `ID`=" + chainId + " and `SupplierID`=" + suppId);
                                    break;
                                } else {
                                    chainId = nextChainId;
                                    chainType = nextChainType;
                                }
                            }
                        } else {
                            conn.executeUpdate("update `suppliers` set `SLTID`='" + blt + "',`SLTType`='" + bltID + "'   where  `ID`='" + suppId + "'");
                        }

                    }
                }

                // The customer side mirrors the supplier side, using the session's customer table
                // and column, the LTID/LTType links and the journals table.
                if (custId > 0) {
                    AccountingUtil.deleteJournalBySource(conn, session, 0, id, (Mode == 0) ? 27 : 28);

                    // The linked journal ID is read from SupplierJournalID for customers as well,
                    // but its existence is checked in the journals table.
                    if (res.getInt("SupplierJournalID") > 0) {

                        if (conn.executeQuery("SELECT `ID` from  `journals` where `ID`=" + res.getInt("SupplierJournalID")).next()) {
                            ApplicationHelper.logDebug(session, "calling for deletion of supp journal");
                            request.setAttribute("TransactionCommit", false);
                            request.setAttribute("ID_", res.getString("SupplierJournalID"));
                            request.setAttribute("revertjournal", "true");
                            request.setAttribute("nosavedeleted", "true");
                            // Delegates to JournalRevertServlet with the same nested-call
                            // attributes set just above.
                            invokeServletQuietly(request, new BufferedResponse(), conn, session, "/Cust_TransRevert6.jsp", JournalRevertServlet.class);
                            boolean execd = ApplicationHelper.getBooleanAttribute(request.getAttribute("TransactionSuccess"));
                            ApplicationHelper.logDebug(session, "Transaction Status:" + execd);
                            if (!execd) {
                                throw new ValidationException("Linked journal could not be reverted");
                            }
                        }
                    } else {

                        double AmountG = res.getDoubleValue("AmountG");
                        int blt = res.getInt("LTID");
                        int bltID = res.getInt("LTType");

                        QueryResult custRes = conn.executeQuery("SELECT `LTID`,`LTType` from  `" + session.getCustomerTable() + "` where `ID`=" + custId);
                        custRes.next();
                        int chainId = custRes.getInt("LTID");
                        int chainType = custRes.getInt("LTType");
                        custRes.closeQuery();
                        conn.executeUpdate("update `" + session.getCustomerTable() + "` set `CurrentBal`=`CurrentBal` +(" + AmountG + ") where  `ID`='" + custId + "'");

                        if (chainId != id || chainType != 10) {
                            // walk the customer ledger chain back to this voucher
                            while (true) {
                                String tblName = "";
                                // Customer chain links may lead through invoice (1), receipts (2),
                                // journals (3) or voucher (10) rows.
                                switch (chainType) {
                                    case 1:
                                        tblName = "invoice";
                                        break;
                                    case 2:
                                        tblName = "receipts";
                                        break;
                                    case 3:
                                        tblName = "journals";
                                        break;
                                    case 10:
                                        tblName = "pvoucher";
                                        break;
                                }

                                if (chainId == 0 || chainType == 0) {
                                    break;
                                }
                                QueryResult chainRes = conn.executeQuery("select  `LTID`,`LTType` from `" + tblName + "` where `ID`=" + chainId + " and `CustomerID`=" + custId);
                                if (conn.countRows(chainRes) <= 0) {
                                    throw new ValidationException("Transaction Record(s) in chain not found");
                                }
                                chainRes.next();

                                int nextChainId = chainRes.getInt("LTID");
                                int nextChainType = chainRes.getInt("LTType");
                                chainRes.closeQuery();

                                conn.executeUpdate("update `" + tblName + "` set `CurrentBal`=`CurrentBal`+(" + AmountG + ") where `ID`=" + chainId + " and `CustomerID`=" + custId);

                                if (id == nextChainId && nextChainType == 10) {
                                    conn.executeUpdate("update `" + tblName + "` set `LTID`='" + blt + "',`LTType`='" + bltID + "'  where `ID`=" + chainId + " and `CustomerID`=" + custId);
                                    break;
                                } else {
                                    chainId = nextChainId;
                                    chainType = nextChainType;
                                }
                            }
                        } else {
                            conn.executeUpdate("update `" + session.getCustomerTable() + "` set `LTID`='" + blt + "',`LTType`='" + bltID + "'   where  `ID`='" + custId + "'");
                        }

                    }
                }
                // Only a self-managed run commits, logs, notifies and sets the message; a nested
                // run leaves all of that to its caller.
                if (doCommit) {
                    ApplicationHelper.commitTransaction(request, conn, session);
                    if (!conn.isOk()) {
                        throw new ValidationException(conn.getErrorMessage());
                    }
                    ApplicationHelper.logActivity(request, session, conn, ApplicationHelper.translateForLog(session, "Reverted") + " " + ApplicationHelper.translateForLog(session, "Transaction") + ":" + tranDetails);
                    ApplicationHelper.notifyUsers(session, conn, 34, ApplicationHelper.translateForLog(session, "Reverted") + " " + ApplicationHelper.translateForLog(session, "Transaction") + ":" + tranDetails);

                    session.setMessage("Transaction Reverted");

                }
            } else {
                // View branch: shows the voucher and the confirmation form without changing
                // anything.
                int suppId = res.getInt("SupplierID");
                int custId = res.getInt(session.getCustomerIdColumn());
                ApplicationHelper.appendHtml(htmlOut, new StringBuilder()
                        .append("<h3 class=\"underline\">").append(ApplicationHelper.translate(session, "Payment Voucher Transaction Details"))
                        .append("</h3>").append("<table class=\"table table-condensed table-striped\">")
                        .append("       <tbody>")
                        .append("<tr><td>").append(ApplicationHelper.translate(session, "Payment Voucher ID")).append(": </td><td>").append(res.getInt("ID"))
                        .append("</td></tr>")
                        .append("     <tr><td>").append(ApplicationHelper.translate(session, "Date")).append(": </td><td>")
                        .append(ApplicationHelper.formatDate(session.dateFormat, session.getTimeFormat(), res.getString("Date")))
                        .append("</td></tr>")
                        .append("     <tr><td>").append(ApplicationHelper.translate(session, "Date/Time Registered")).append(": </td><td>")
                        .append(ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeFormat(), res.getString("DateRegistered") + " " + res.getString("DateRegistered_")))
                        .append("</td></tr>").append("<tr><td>").append(session.getLocationName()).append(" ID:</td><td>").append(res.getString("LocationID"))
                        .append("</td></tr>").append("<tr><td>").append(ApplicationHelper.translate(session, "Amount")).append(": </td><td>").append(session.getCurrencySymbol()).append(" ")
                        .append(ApplicationHelper.formatDecimal(res.getDoubleValue("Amount"), 2)).append("</td></tr>")
                        .append("<tr><td>").append(ApplicationHelper.translate(session, "Reg By")).append(session.getUserLabel()).append("-ID:</td><td>")
                        .append(res.getString("UserID")).append("</td></tr>")
                        .append((suppId > 0 ? ("<tr><td>" + session.getSupplierLabel() + " ID:</td><td>"
                        + res.getInt("SupplierID") + "</td></tr>") : "")).append((custId > 0 ? ("<tr><td>" + session.getCustomerLabel() + " ID:</td><td>"
                        + res.getInt(session.getCustomerIdColumn()) + "</td></tr>") : ""))
                        .append("<tr><td>").append(ApplicationHelper.translate(session, "Receiver")).append(": </td> <td>").append(ApplicationHelper.escapeHtml(res.getString("Receiver")))
                        .append("</td></tr>").append("<tr><td>").append(ApplicationHelper.translate(session, "Payment MadeBy")).append(": </td><td>").append(ApplicationHelper.escapeHtml(res.getString("PaymentMadeBy")))
                        .append("</td></tr>")
                        .append("<tr><td>").append(ApplicationHelper.translate(session, "Payment ApprovedBy")).append(": </td><td>").append(ApplicationHelper.escapeHtml(res.getString("PaymentApprovedBy")))
                        .append("</td></tr>")
                        .append("<tr><td>").append(ApplicationHelper.translate(session, "Purpose")).append(": </td><td>").append(ApplicationHelper.escapeHtml(res.getString("Purpose")))
                        .append("</td></tr>")
                        .append("</tbody>").append("</table>")
                        .append("<form  method=\"post\"  action=\"PVoucher_Del.jsp\" targetcontainer=\"1\" >").toString());
                // The context is written between the details table and the form fields, so it
                // lands inside the form.
                ApplicationHelper.writeContext(htmlOut, scriptName, session);
                // form elements
                ApplicationHelper.appendHtml(htmlOut, new StringBuilder()
                        .append("<p>").append(ApplicationHelper.translate(session, "Reason/Purpose for canceling")).append(": <textarea    name=\"Reason\" required rows=\"3\" cols=\"20\" ></textarea></p>")
                        .append("<input  type=\"hidden\" name=\"revertpvoucher\" value=\"1\"/>")
                        .append("<input  type=\"hidden\" name=\"ID\" value=\"").append(id).append("\"/>")
                        .append("<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>")
                        .append("</form>").toString());
            }
            // The voucher result is closed only when no exception was thrown.
            res.closeQuery();
        } catch (SQLException sqle) {
            ApplicationHelper.logError(conn.getLogWriter(), sqle, session, this.getServletInfo());
            // In a nested run, failure is flagged and the exception rethrown (SneakyThrows allows
            // the checked one) so the caller can roll back; a self-managed run rolls back itself.
            if (!doCommit) {
                request.setAttribute("TransactionSuccess", false);
                throw sqle;
            } else {
                conn.rollback();
            }
        } catch (Exception e) {
            session.setError(e.getMessage());
            if (!doCommit) {
                request.setAttribute("TransactionSuccess", false);
                throw e;
            } else {
                conn.rollback();
            }
        }

        // A nested run writes no page and reports success only after reaching this point without
        // an exception; a self-managed run renders the page even after an error, showing the
        // session error.
        if (doCommit) {
            ApplicationHelper.outputPage(request, response, conn, session, ApplicationHelper.translate(session, pageTitle), htmlOut, 0);
        } else {
            request.setAttribute("TransactionSuccess", true);
        }
    }

    @Override
    public String getServletInfo() {
        return "PVoucher_Del";
    }
}
