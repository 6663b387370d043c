/*
 * Shows an expense record and, on a confirmed request, reverts it. The revert deletes the expense
 * row and its journal entries and, when a bank withdrawal that still exists funded the expense,
 * runs the withdrawal revert servlet inside the same transaction. renderPage branches on rpMode.
 * The default branch renders the details, adding approval rows when the session's approval mode is
 * 0, and ends with a form posting revertjournal=1 and the ID. Modes 4 and 5 reload the record
 * through SqlBuilder.expenseQuery and perform the revert, and modes 1 to 3 do nothing. Success is
 * recorded as an activity, a user notification and a session message, while failures become the
 * session error.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(
    name = "Fin_ExpenseTransRevert",
    urlPatterns = {
        "/Fin_ExpenseTransRevert",
        "/Fin_ExpenseTransRevert.jsp"
    }
)
public class ExpenseTransRevertServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbCon, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, dbCon);
        ApplicationHelper.checkAccess(request, session, dbCon, "203", true);


        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

        // ID is required in every mode: a zero value throws before rpMode is looked at, so modes 1
        // to 3 also fail without it.
        int intId = ApplicationHelper.getIntValue(request, "ID");
        if (intId == 0) {
            throw new ValidationException("No reference number provided");
        }

        String sql;
        // The same map, with Editable=1 and the ExpenseEditLimit setting, feeds
        // SqlBuilder.expenseQuery in both the revert and the details branch. The details page
        // therefore offers the Cancel form only for records the revert branch can load.
        Map selparams = new HashMap();
        selparams.put("ID", intId + "");

        selparams.put("Editable", "1");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
         


                try {
                     sql = "SELECT " + SqlBuilder.expenseQuery(session.getSetting("ExpenseEditLimit"), selparams);
                    QueryResult expenseRs = dbCon.query(sql);

                    // A missing row becomes a ValidationException, which the generic catch shows
                    // as the page error.
                    if (!expenseRs.next()) {
                        expenseRs.close();
                        throw new ValidationException("Transaction Record not found or no longer reverseable");
                    }
                    // Privilege level 1 lifts the location rule; a level-2 user at location 3 is
                    // refused for an expense with LocationID 5.
                    if ((expenseRs.getInt("LocationID") != session.getLocationId()) && session.getPrivilegeLevel() != 1) {
                        throw new ValidationException("The transaction did not occur in your " + session.getLocationLabel() + " and you dont have the global privilege to Revert/Cancle It");
                    }

                    // Unless revertjournal is a true value, modes 4 and 5 stop after the checks
                    // above and change nothing; the details form sends revertjournal=1.
                    String hasreject = ApplicationHelper.getStringParam(request, "revertjournal");
                    if (ApplicationHelper.isTrueValue(hasreject)) {
                        
                        ApplicationHelper.saveSettings(request, dbCon, session);
                       
                        // The delete, the journal removal and the nested withdrawal revert all use
                        // this dbCon between beginTransaction and commitRecords.
                        dbCon.beginTransaction();

                        
                        // Built from the row before the delete and used only after the commit
                        // check, this text also carries the expense's Comment as Notes.
                        StringBuilder buildDescriptionForActivity = new StringBuilder().append(ApplicationHelper.translate(session, "Expense")).append(" ID: ").append(intId).append(" ").append(ApplicationHelper.translate(session, "Date")).append(": ").append(expenseRs.getString("DateTime")).append(" ").append(ApplicationHelper.translate(session, session.getLocationLabel())).append(": ").append(expenseRs.getInt("LocationID")).append(" ").append(ApplicationHelper.translate(session, "Amount")).append(": ").append(session.formatCurrency(expenseRs.getInt("Currency"))).append(" ").append(expenseRs.getDecimal("Amount")).append(" ").append(ApplicationHelper.translate(session, session.getUserLabel())).append(": ").append(expenseRs.getString("UserID")).append(" ").append(ApplicationHelper.translate(session, "Notes")).append(": ").append(expenseRs.getString("Comment"));

                       
                        sql = "delete from `expensies` where `ID`=" + intId;
                        dbCon.execute(sql);

                       //source account to credit on reversal
                        int fundFrom = 1;
                        // Maps FundFrom to the journal source type to delete: 0 gives 1, 1 gives
                        // 2, 2 gives 54, and any other value keeps the default 1. For example,
                        // FundFrom 1 removes entries of source type 2 for this expense ID.
                        switch (expenseRs.getInt("FundFrom")) {
                            case 0: {
                                fundFrom = 1;
                                break;
                            }
                            case 1: {
                                fundFrom = 2;
                                break;
                            }
                            case 2: {
                                fundFrom = 54;
                                break;
                            }
                        }
                        
                        AccountingUtil.deleteJournalBySource(dbCon, session, 0, intId, fundFrom);

                        //reverse bankwithdrawal meant to fund the expense
                        //else no need reversing it
                        int bankwid = expenseRs.getInt("BankWID");
                        // BankWID of zero or less means no withdrawal funded the expense. A
                        // positive ID with no bankwithdraws row is also skipped, and only the
                        // lookup is closed.
                        if (bankwid > 0) {
                            QueryResult withdrawal = dbCon.query("SELECT `ID` from  `bankwithdraws` where `ID`=" + bankwid);
                            if (withdrawal.next()) {

                                // The nested request wraps the incoming one and carries its own
                                // inputs as attributes: the withdrawal ID, a reason, reverttrans,
                                // nosavedeleted, rpMode 5 and TransactionCommit false. It is
                                // dispatched with the same dbCon and session to
                                // BankWithdrawRevertServlet through /Fin_BankWithdrawDel.jsp, and
                                // that servlet's output goes to a separate BufferedResponse.
                                InternalRequest withdrawalRequest = new InternalRequest(request, null);
                                ApplicationHelper.logMessage(session,"calling for deletion of bankwithdrawal");
                                withdrawalRequest.setAttribute("ign_pre_called_amodule", true);
                                withdrawalRequest.setAttribute("TransactionCommit", false);

                                withdrawalRequest.setAttribute("ID", bankwid);
                                withdrawalRequest.setAttribute("Reason", "Expense Cancled/Deleted");
                                withdrawalRequest.setAttribute("reverttrans", "true");
                                withdrawalRequest.setAttribute("nosavedeleted", "true");
                                withdrawalRequest.setAttribute("rpMode", "5");
                                invokeServletQuietly(new AttributeRequest(withdrawalRequest), new BufferedResponse(), dbCon, session, "/Fin_BankWithdrawDel.jsp", BankWithdrawRevertServlet.class);
                                // A false status stops the revert before the commit below, so the
                                // expense stays with its withdrawal.
                                boolean resaved = ApplicationHelper.toBoolean(withdrawalRequest.getAttribute("TransactionSuccess"));
                                // The status comes back as the TransactionSuccess attribute on
                                // withdrawalRequest after the call, is converted with toBoolean,
                                // and on failure the session's last error is appended to the
                                // exception message.
                                ApplicationHelper.logMessage(session,"Transaction Status:" + resaved);
                                if (!resaved) {
                                    throw new ValidationException("Transfered Execution For Bank Withdrawal Revert Failed -- " + session.getLastError());
                                }

                            }
                            withdrawal.close();

                        }


                        // A failed commit shows through dbCon.isSuccess and becomes a
                        // ValidationException, so logging, notification and the success message
                        // run only after a clean commit.
                        ApplicationHelper.commitRecords(request, dbCon, session);

                        if (!dbCon.isSuccess()) {
                            throw new ValidationException(dbCon.getErrorMessage());
                        }

                    
                        String activity = ApplicationHelper.translate(session, "Reverted") + " " + ApplicationHelper.translate(session, "Transaction") + ": " + buildDescriptionForActivity.toString();
                        ApplicationHelper.logActivity(request, session, dbCon, activity);
                        // The same activity text is sent to users under notification code 20.
                        ApplicationHelper.notifyUsers(session, dbCon, 20, activity);
                        session.setMessage("Reverted Transaction successfully");

                    }
                    // Reached both when revertjournal was set and when it was not, so the loaded
                    // row is closed on either normal path.
                    expenseRs.close();

                } catch (SQLException se) {
                    // SQL errors go to the log under this servlet's name and are also shown as the
                    // page error.
                    ApplicationHelper.logSqlError(dbCon.getLogWriter(), se, session, this.getServletInfo());
                    session.setError(se.getMessage());
                   
                } catch (Exception e) {
                    // ValidationException and other non-SQL failures, including a failed
                    // withdrawal revert, set their message as the page error.
                    session.setError(e.getMessage());
                }
                break;
            default:
             
                sql = "SELECT " + SqlBuilder.expenseQuery(session.getSetting("ExpenseEditLimit"), selparams);
               
                
                QueryResult pd = dbCon.query(sql);
               
                // An empty result sets a "Record not found" error and leaves sb without details or
                // form.
                if (!pd.next()) {
                    session.setError(ApplicationHelper.translateLabel(session, "Record") + "  " + ApplicationHelper.translateLabel(session, "not found"));
                    pd.close();
                } else {

                    // OfficeLocation, Category, SubCategory and Purpose go through escapeHtml.
                    // Amount follows the currency text for the Currency code, and the registered
                    // date and time come from two columns joined by a space.
                    ApplicationHelper.appendHtml(sb, new StringBuilder().append("<h3 class=\"underline\">").append(ApplicationHelper.translateLabel(session, "Expense Transaction Details")).append("</h3>").append("<table").append(" class=\"").append("table table-condensed table-striped").append("\" >").append("       \t\n").append("<tr>").append("<td>").append(ApplicationHelper.translateLabel(session, "Expense ID")).append(": ").append("</td>").append("<td><span >   ").append(pd.getString("ID")).append("</span></td>").append("</tr>    \n").append("    \n").append("<tr>").append("<td>").append(ApplicationHelper.translateLabel(session, "Amount:  ")).append("</td>").append("<td><span >   ").append(session.formatCurrency(pd.getInt("Currency"))).append(ApplicationHelper.formatAmount(pd.getDecimal("Amount"))).append("</span></td>").append("</tr>").append("     \n").append("    \n").append("<tr>").append("<td>").append(ApplicationHelper.translateLabel(session, "Date of Expense")).append(": ").append("</td>").append("<td><span >   ").append(pd.getString("DateTime")).append("</span></td>").append("    ").append("</tr>    \n").append("<tr>").append("<td>").append(ApplicationHelper.translateLabel(session, "Date/Time Registered")).append(": ").append("</td>").append("<td><span >   ").append(pd.getString("DateTimeRegistered")).append(" ").append(pd.getString("DateTimeRegistered_")).append("</span>").append("</td>").append("    ").append("</tr>     ")

                            .append("\n").append("   \n").append("     <tr>").append("       <td>").append("Location").append(" ").append("ID").append(":\n").append("       </td>").append("       <td>").append("<span >  ").append(escapeHtml(pd.getString("OfficeLocation"))).append("</span>   \n").append("       </td>").append("     </tr>").append("    <tr>").append("<td>").append("Category").append(":\n").append("</td>").append("<td><span >   ").append(escapeHtml(pd.getString("Category"))).append("</span>").append("<td>").append("</td>").append("</tr>     \n").append("<tr>").append("<td>").append("SubCategory").append(":\n").append("</td>").append("<td><span >   ").append(escapeHtml(pd.getString("SubCategory"))).append("</span>").append("</td>").append("    </tr>").append("    \t      \n").append("<tr>").append("<td>").append("Registered By").append(":\n").append("</td>").append("<td><span > \n").append(session.getUserName(pd.getInt("UserID"))).append("</span> \n").append("</td>").append("    </tr>").append("    \n").append("<tr>").append("<td>").append("Purpose").append(":\n").append("</td>").append("<td><span>   ").append(escapeHtml(pd.getString("Purpose"))).append("</span>").append("</td>").append("    </tr>").toString());
                    // Approval rows are added only when the session's approval mode is 0, and they
                    // go inside the same table before it is closed below.
                    if (session.getApprovalMode() == 0) {
                         ApplicationHelper.appendHtml(sb, new StringBuilder().append("<tr><td>").append(ApplicationHelper.translateLabel(session, "Approval Status") + ": ").append("</td> ").append("<td>").toString());
                        // Approved 1 shows the approved icon, -1 the canceled icon, and any other
                        // value, such as 0, the pending icon.
                        if (pd.getInt("Approved") == 1) {
                             ApplicationHelper.appendHtml(sb, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
                        } else if (pd.getInt("Approved") == -1) {
                             ApplicationHelper.appendHtml(sb, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
                        } else {
                             ApplicationHelper.appendHtml(sb, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
                        }
                         ApplicationHelper.appendHtml(sb, new StringBuilder().append("\t\t</td> ").append("</tr>").append("<tr>").append("<td>").append(ApplicationHelper.translateLabel(session, "ApprovedBy")).append(": ").append("</td> ").append("<td>").append(session.getUserName(pd.getInt("ApprovedBy"))).append("</td> ").append("</tr>").append("<tr>").append("<td>").toString());
                        // The date label is written only for approved (1) or canceled (-1)
                        // records; a pending record gets an empty label cell, but DateApproved is
                        // still formatted into the next cell.
                        if (pd.getInt("Approved") == -1) {
                             ApplicationHelper.appendHtml(sb, new StringBuilder().append("Date Canceled").append(":").toString());

                        } else if (pd.getInt("Approved") == 1) {
                             ApplicationHelper.appendHtml(sb, new StringBuilder().append("Date Approved").append(":").toString());
                        }


                         ApplicationHelper.appendHtml(sb, new StringBuilder().append("            </td> ").append("<td>").append(ApplicationHelper.formatDate(pd.getString("DateApproved"))).append("</td> ").append("</tr>").append("<tr>").append("<td>").append(ApplicationHelper.translateLabel(session, "Comment")).append(": ").append("</td>").append("<td>").append("\n").toString());
                         // The stored comment is free text, so it is escaped before entering the
                         // page.
                         ApplicationHelper.appendHtml(sb, escapeHtml(pd.getString("Comment")));
                         ApplicationHelper.appendHtml(sb, "\t" + "</td> <" + "/tr>");
                    }
                     ApplicationHelper.appendHtml(sb, "</table>" + " \n");

                    pd.close();


                    
                     // The form posts back to this servlet with revertjournal=1 and the
                     // already-validated numeric ID; the revert runs only when that request also
                     // carries rpMode 4 or 5.
                     ApplicationHelper.appendHtml(sb, "<form rpMode=\"4\" method=\"post\"  action=\"Fin_ExpenseTransRevert.jsp\" targetcontainer=\"1\" >");
                     ApplicationHelper.writeScriptName(sb, scriptName, session);
                     ApplicationHelper.appendHtml(sb, new StringBuilder().append("<").append("input ").append(" type=\"hidden\" ").append("name=\"revertjournal\" value=\"1\"").append("/>").append("<").append("input ").append(" type=\"hidden\" ").append("name=\"ID\" value=\"").append(intId).append("\"").append("/>").append("<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel\"/>").append("</form>").toString());
                }
        }


        // Only the details path fills sb; in modes 1 to 5 it is passed empty, and the outcome is
        // left in the session message or error.
        ApplicationHelper.renderPage(request, response, dbCon, session, ApplicationHelper.translateLabel(session, "ModuleTitle"), sb, rpMode);
    }

    // Escapes the five HTML-special characters; null passes through unchanged. Example: a<b & "c"
    // becomes a&lt;b &amp; &quot;c&quot;.
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // Capacity starts at the input length and grows as entities are added; each & adds four
        // characters, so "a&b" becomes the seven-character "a&amp;b".
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        // This name is what logSqlError receives through this.getServletInfo() when a revert hits
        // an SQL error.
        return "Fin_ExpenseTransRevert";
    }


}
