/*
 * Reverts (deletes) a bank lodgement and undoes its effect on the bank account. A request with an
 * rpMode outside 1–5 shows the lodgement's details and a form that posts back with rpMode 4 and a
 * reverttrans flag. That post re-reads the row and checks its location. Inside a transaction it
 * then deletes the row, subtracts the amount from the account balance and from each later running
 * balance in the account's transaction chain, and splices the lodgement out of that chain. It then
 * deletes its journal entries and logs and notifies on success.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankedCashDel", urlPatterns = {
        "/Fin_BankedCashDel",
        "/Fin_BankedCashDel.jsp"
})
public class BankedCashRevertServlet extends ApplicationServlet {

    public BankedCashRevertServlet(){}

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, connection);
        // Access is checked first, then module privilege "204", before the ID or any other input
        // is used.
        ApplicationHelper.checkModulePrivilege(request, userSession, connection, "204", true);
        String formName = ApplicationHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        int id = ApplicationHelper.getIdParam(request, "ID");

        // Unlike the edit servlet, the lookup passes no RegBy filter, so the location rule below
        // decides who may revert.
        Map params = new HashMap();
        params.put("ID", id + "");
        params.put("Editable", "1");
        QueryResult rs;

        switch (rpMode) {
            case 4:
            case 5:
                rs = null;
                try {
                    String sql = SqlBuilder.bankedCashQuery(userSession.getSetting("BankTransRevertionLimit"), params);

                    rs = connection.executeQuery("SELECT " + sql);

                    // An empty result means the row is missing or falls outside the reversion
                    // limit setting.
                    if (!rs.next()) {
                        throw new ValidationException("Transaction Record not found or no longer reverseable");
                    } else {
                        // A lodgement from another location is refused unless the current user's
                        // ID is 1.
                        if (rs.getInt("LocationID") != userSession.getLocationId() && userSession.getUserId() != 1) {
                            throw new ValidationException("The transaction did not occur in your " + userSession.getLocationLabel() + " and you dont have the global privilege to Revert/Cancle It");
                        }
                    }

                    // Without the confirmation flag nothing is changed. The break still passes
                    // through the finally block, which releases the result.
                    if (!ApplicationHelper.isChecked(ApplicationHelper.getParameterValue(request, "reverttrans"))) {
                        break;
                    }

                    // The row is read before this point, so a missing row or a location mismatch
                    // never opens a transaction.
                    ApplicationHelper.prepareRequest(request, connection, userSession);
                    //Cancel/Revert the lodgement.
                    connection.beginTransaction();
                    // The description is built from the fetched row before the delete, and it is
                    // reused for the activity log, the notification and the status message.
                    String desc = ApplicationHelper.translateLabel(userSession, "Bank Lodgement") + " ID: " + id + " " + ApplicationHelper.translateLabel(userSession, "Date") + ": " + rs.getString("DateTime") + " " + ApplicationHelper.translateLabel(userSession, "Date Deposited") + ": " + rs.getString("DateDeposited") + " " + ApplicationHelper.translateLabel(userSession, userSession.getLocationLabel()) + ": " + rs.getInt("LocationID") + " " + ApplicationHelper.translateLabel(userSession, "Amount") + ": " + userSession.getCurrencyCode(rs.getInt("Currency")) + " " + rs.getDoubleByLabel("Amount") + " " + ApplicationHelper.translateLabel(userSession, userSession.getUserLabel()) + ": " + rs.getString("UserID") + " " + ApplicationHelper.translateLabel(userSession, "Notes") + ": " + rs.getString("Notes");

                    // The lodgement's fields are still read from the result after this delete,
                    // which is why the result is held open until the finally block.
                    connection.executeUpdate("delete from `bankedcash` where `ID`=" + id);

                    //Now update the bank accounts accordingly...first adjust the cash reported as banked in this lodgement...
                    String bankAccID = rs.getString("BankAccID");
                    String dateDeposited = rs.getString("DateDeposited");
                    double amount = rs.getDoubleByLabel("Amount");
                    // The lodgement's own link is kept so the row that pointed at this lodgement
                    // can be made to point past it.
                    int bltid = rs.getInt("BLTID");

                    int blttype = rs.getInt("BLTType");
                    int FundSource = rs.getInt("FundSource");

                    // The full amount is taken off the account balance. For example, reverting a
                    // 650 lodgement on a balance of 2,000 leaves 1,350.
                    connection.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`-(" + amount + ")   where  `ID`='" + bankAccID + "'");
                    QueryResult rsact = connection.executeQuery("SELECT `BLTID`,`BLTType` from  `bankacc` where `ID`=" + bankAccID);
                    rsact.next();
                    int xbltid = rsact.getInt("BLTID");
                    int xblttype = rsact.getInt("BLTType");
                    rsact.release();

                    String table;
                    // When the account's head link is this lodgement, there are no later
                    // transactions, and only the account's head is relinked (see the else branch).
                    if (xbltid != id || xblttype != 5) {
                        while (true) {
                            table = "";

                            // This uses the same link type to table mapping as the edit servlet: 2
                            // is receipts, 5 is bankedcash, 6 is bankwithdraws, 8 and 9 are
                            // banktransfers, and 10 is pvoucher.
                            switch (xblttype) {
                                case 2:
                                    table = "receipts";
                                    break;
                                case 5:
                                    table = "bankedcash";
                                    break;
                                case 6:
                                    table = "bankwithdraws";
                                    break;
                                case 8:
                                case 9:
                                    table = "banktransfers";
                                    break;
                                case 10:
                                    table = "pvoucher";
                                    break;
                            }

                            // Link type 0 ends the walk without finding a row that points at this
                            // lodgement, so no relink happens.
                            if (xblttype == 0) {
                                break;
                            }

                            QueryResult rschild = connection.executeQuery("select  `BLTID`,`BLTType` from `" + table + "` where `ID`=" + xbltid + " and `BankAccID`=" + bankAccID);

                            // A missing chain row throws, so finishRequest is skipped and the
                            // error is reported.
                            if (!rschild.next()) {
                                rschild.release();
                                throw new ValidationException("Transaction Record(s) in chain not found");
                            }

                            int nxbltid = rschild.getInt("BLTID");
                            int nxblttype = rschild.getInt("BLTType");
                            rschild.release();

                            // Each later transaction's recorded running balance loses the full
                            // lodgement amount, just as the account balance did.
                            connection.executeUpdate("update `" + table + "` set `BCurrentBal`=`BCurrentBal`-(" + amount + ") where `ID`=" + xbltid + " and `BankAccID`=" + bankAccID);

                            // The row that pointed at this lodgement takes over the lodgement's
                            // own link. For example, if W links to L and L links to R, then W now
                            // links to R and the chain stays unbroken without L.
                            if (id == nxbltid && nxblttype == 5) {
                                connection.executeUpdate("update `" + table + "` set `BLTID`='" + bltid + "',`BLTType`='" + blttype + "'  where `ID`=" + xbltid + " and `BankAccID`=" + bankAccID);
                                break;
                            }

                            xbltid = nxbltid;
                            xblttype = nxblttype;
                        }
                    } else {
                        // The account's head pointed straight at this lodgement, so it now points
                        // to whatever the lodgement linked to.
                        connection.executeUpdate("update `bankacc` set `BLTID`='" + bltid + "',`BLTType`='" + blttype + "'  where `ID`=" + bankAccID);
                    }

                    //clear the corresponding journal entries
                    if (FundSource == 0) {
                        AccountingUtil.deleteJournalBySource(connection, userSession, 0, id, 7);
                    } else {
                        AccountingUtil.deleteJournalBySource(connection, userSession, 0, id, 37);
                    }

                    // finishRequest runs before the success check, so a failure recorded on the
                    // connection is raised as an error and the log, notification and status
                    // message are skipped.
                    ApplicationHelper.finishRequest(request, connection, userSession);
                    if (!connection.isSuccessful()) {
                        throw new ValidationException(connection.getErrorMessage());
                    }
                    ApplicationHelper.logActivity(request, userSession, connection, ApplicationHelper.translateLabel(userSession, "Reverted") + " " + ApplicationHelper.translateLabel(userSession, "Transaction") + ":" + desc);
                    ApplicationHelper.notifyUsers(userSession, connection, 23, ApplicationHelper.translateLabel(userSession, "Reverted") + " " + ApplicationHelper.translateLabel(userSession, "Transaction") + ":" + desc);
                    userSession.setStatusMessage("Reverted Transaction: " + desc);
                } catch (SQLException e) {
                    ApplicationHelper.closeOutput(connection.getConnection(), e, userSession, getServletInfo());
                } catch (Exception e) {
                    userSession.setErrorMessage(e.getMessage());
                } finally {
                    // The finally block releases the lodgement result on every exit from the save
                    // branch: early break, exception or success.
                    if (rs != null) {
                        rs.release();
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
                break;
            default:
                //Display     confirmation/cancellation form...
                String sql = SqlBuilder.bankedCashQuery(userSession.getSetting("BankTransRevertionLimit"), params);
                rs = connection.executeQuery("SELECT " + sql);
                if (!rs.next()) {
                    userSession.setErrorMessage(ApplicationHelper.translateCaption(userSession, "Record") + "  " + ApplicationHelper.translateCaption(userSession, "not found"));
                    rs.release();
                } else {
                    ApplicationHelper.appendRaw(output, "<h3 class=\"underline\">"
                            + ApplicationHelper.translateCaption(userSession, "Bank Lodgment")
                            + " "
                            + ApplicationHelper.translateCaption(userSession, "Transaction")
                            + " " + ApplicationHelper.translateCaption(userSession, "Details")
                            + "</h3>"
                            + "<table class=\"table table-condensed table-striped\" >"
                            + "      \t\n" + "<tr>"
                            + "<td>ID:</td>"
                            + "<td><span >   "
                            + rs.getString("ID")
                            + "</span></td>"
                            + "</tr>    \n" + "   \n"
                            + "<tr>" + "<td>"
                            + ApplicationHelper.translateCaption(userSession, "Amount")
                            + ":  </td>" + "<td><span >"
                            + ApplicationHelper.formatCurrencyAmount(rs.getDoubleByLabel("Amount"), userSession.getCurrencyCode(rs.getInt("Currency")))
                            + "</span></td>" + "</tr>"
                            + "<tr>" + "<td>"
                            + ApplicationHelper.translateCaption(userSession, "Date")
                            + " " + ApplicationHelper.translateCaption(userSession, "Deposited")
                            + ":</td>" + "<td><span >   "
                            + rs.getString("DateDeposited")
                            + "</span></td>" + "</tr>    \n"
                            + "<tr>" + "<td>"
                            + ApplicationHelper.translateCaption(userSession, "Date")
                            + " " + ApplicationHelper.translateCaption(userSession, "Cash-Received")
                            + ":</td>" + "<td><span >   "
                            + rs.getString("DateCashReceived")
                            + "</span></td>" + "</tr>    \n"
                            + "<tr>" + "<td>"
                            + ApplicationHelper.translateCaption(userSession, "Date")
                            + "/"
                            + ApplicationHelper.translateCaption(userSession, "Time")
                            + " " + ApplicationHelper.translateCaption(userSession, "Registered")
                            + ":</td>" + "<td><span >"
                            + rs.getString("DateTime")
                            + "</span>" + "</td>"
                            + "</tr>     \n" + "    <tr>"
                            + "<td>"
                            + ApplicationHelper.translateCaption(userSession, userSession.getLocationLabel())
                            + " ID:\n" + "</td>" + "<td>"
                            + "<span >  "
                            + rs.getString("LocationID")
                            + "</span>   \n" + "</td>"
                            + "    </tr>"
                            + "   \t      \n" + "<tr>"
                            + "<td>"
                            + ApplicationHelper.translateCaption(userSession, "Registered By")
                            + ":\n" + "</td>"
                            + "<td><span> \n"
                            + userSession.getUserName(rs.getInt("UserID"))
                            + "</span> \n" + "</td>"
                            + "</tr>" + "<tr>"
                            + "<td>"
                            + ApplicationHelper.translateCaption(userSession, "Notes")
                            + ":\n" + "</td>" + "<td><span>   "
                            + ApplicationHelper.escapeHtml(rs.getString("Notes"))
                            + "</span>" + "</td>" + "</tr>"
                            + "</table> \n");
                    rs.release();

                    // The form posts rpMode 4 with reverttrans set to 1 and the ID, which is
                    // exactly what the save branch needs before it changes anything. Its submit
                    // button is labelled "Cancel".
                    ApplicationHelper.appendRaw(output, "<form  method=\"post\" rpMode=\"4\" " + "action=\"Fin_BankedCashDel.jsp\" targetcontainer=\"1\"" + " >");
                    ApplicationHelper.appendFormHiddenScript(output, formName, userSession);
                    ApplicationHelper.appendRaw(output, "<input  type=\"hidden\" name=\"reverttrans\" value=\"1\"/><input  type=\"hidden\" name=\"ID\" value=\"" + id + "\"/>" + "<input class=\"btn btn-primary\" type=\"submit\" value=\"" + ApplicationHelper.translateCaption(userSession, "Cancel") + "\"/>" + "</form>");
                }
                break;

        }
        // All rpMode values end in one writePage call with the same title, whether the buffer
        // holds details, nothing or only a reply.
        ApplicationHelper.writePage(request, response, connection, userSession, ApplicationHelper.translateCaption(userSession, "Bank Lodgment") + " " + ApplicationHelper.translateCaption(userSession, "Transaction") + " " + ApplicationHelper.translateCaption(userSession, "Details"), output, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Fin_BankedCashDel";
    }
}
