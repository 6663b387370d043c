/*
 * Shows a prepaid-expense record and, on a confirmed request, reverts it by deleting the
 * prepayment, its journal entries and the expenses listed in its ExpenseIDs. renderPage branches
 * on rpMode. The default branch renders the record's details with a form that posts
 * revertjournal=1 and the ID. Modes 4 and 5 reload the same record through
 * SqlBuilder.prepaymentQuery and run the deletes inside one database transaction, and modes 1 to 3
 * do nothing. Success logs an activity, notifies users and sets a session message, while failures
 * become the session error; escapeHtml encodes free-text columns before they enter the page.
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
    name = "Fin_ExpenseTransRevertPrepayment",
    urlPatterns = {
        "/Fin_ExpenseTransRevertPrepayment",
        "/Fin_ExpenseTransRevertPrepayment.jsp"
    }
)
public class ExpenseTransRevertPrepaymentServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbCon, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, dbCon);
        ApplicationHelper.checkAccess(request, session, dbCon, "203", true);


        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

        // ID is required in every mode: a zero value throws before rpMode is acted on, so even
        // modes 1 to 3 fail without it.
        int intId = ApplicationHelper.getIntValue(request, "ID");
        if (intId == 0) {
            throw new ValidationException("No reference number provided");
        }

        String sql;
        // Both filters travel in this map. ID picks the record, and Editable=1 with the
        // ExpenseEditLimit setting goes to SqlBuilder.prepaymentQuery in both the revert and the
        // details branch, so the details page shows a record only when the revert branch would
        // also find it.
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
                    sql = "SELECT " + SqlBuilder.prepaymentQuery(session.getSetting("ExpenseEditLimit"), selparams);
                    QueryResult prepayRs = dbCon.query(sql);

                    // A missing row throws ValidationException, which the generic catch below
                    // turns into the page error.
                    if (!prepayRs.next()) {
                        prepayRs.close();
                        throw new ValidationException("Transaction Record not found or no longer reverseable");
                    }
                    // Privilege level 1 lifts the location rule; for example, a level-2 user at
                    // location 3 cannot revert a record whose LocationID is 5.
                    if ((prepayRs.getInt("LocationID") != session.getLocationId()) && session.getPrivilegeLevel() != 1) {
                        prepayRs.close();
                        throw new ValidationException("The transaction did not occur in your " + session.getLocationLabel() + " and you dont have the global privilege to Revert/Cancle It");
                    }

                    // Without a true revertjournal value, modes 4 and 5 only run the checks above
                    // and change nothing; the details form supplies revertjournal=1.
                    String hasreject = ApplicationHelper.getStringParam(request, "revertjournal");
                    if (ApplicationHelper.isTrueValue(hasreject)) {

                        ApplicationHelper.saveSettings(request, dbCon, session);

                        // Everything from here to commitRecords shares one transaction, so on any
                        // exception the catch blocks' rollback undoes the deletes done so far.
                        dbCon.beginTransaction();


                        // The description is taken from the prepayment row before anything is
                        // deleted, but it is used only after the commit check passes, for the
                        // activity log and notification.
                        StringBuilder buildDescriptionForActivity = new StringBuilder().append(ApplicationHelper.translate(session, "Prepaid-Expense")).append(" ID: ").append(intId).append(" ").append(ApplicationHelper.translate(session, "Date")).append(": ").append(prepayRs.getString("DateTime")).append(" ").append(ApplicationHelper.translate(session, session.getLocationLabel())).append(": ").append(prepayRs.getInt("LocationID")).append(" ").append(ApplicationHelper.translate(session, "Amount")).append(": ").append(session.formatCurrency(prepayRs.getInt("Currency"))).append(" ").append(prepayRs.getDecimal("Amount")).append(" ").append(ApplicationHelper.translate(session, session.getUserLabel())).append(": ").append(prepayRs.getString("UserID"));

                        
                        // After the prepayment row goes, its journal entries are removed by source
                        // ID: FundFrom 0 selects source type 52 and any other value selects 53.
                        sql = "delete from `prepayments` where `ID`=" + intId;
                        dbCon.execute(sql);

                        //source account to credit on reversal
                        AccountingUtil.deleteJournalBySource(dbCon, session, 0, intId, prepayRs.getInt("FundFrom") == 0 ? 52 : 53);

                        //delete all expenses generated from this prepayment
                        QueryResult expenseRs = dbCon.query("SELECT `ID`  from `expensies` where `ID` in (" + prepayRs.getString("ExpenseIDs") + ")");
                        // ExpenseIDs is inserted as the IN list, so each named expense that still
                        // exists is deleted along with its journal entries of source type 54; an
                        // ID with no row is simply not returned.
                        while (expenseRs.next()) {
                            int expId = expenseRs.getInt("ID");

                            sql = "delete from `expensies` where `ID`=" + expId;
                            dbCon.execute(sql);
                            AccountingUtil.deleteJournalBySource(dbCon, session, 0, expId, 54);

                        }
                        expenseRs.close();
                        prepayRs.close();

                        // A failed commit shows through dbCon.isSuccess and is rethrown, so the
                        // generic catch sets the error and rolls back; logging and notification
                        // happen only after this check.
                        ApplicationHelper.commitRecords(request, dbCon, session);

                        if (!dbCon.isSuccess()) {
                            throw new ValidationException(dbCon.getErrorMessage());
                        }


                        String activity = ApplicationHelper.translate(session, "Reverted") + " " + ApplicationHelper.translate(session, "Transaction") + ": " + buildDescriptionForActivity.toString();
                        ApplicationHelper.logActivity(request, session, dbCon, activity);
                        // The same activity text goes to users under notification code 20.
                        ApplicationHelper.notifyUsers(session, dbCon, 20, activity);
                        session.setMessage("Reverted Transaction successfully");

                    }

                } catch (SQLException se) {
                    // SQL errors, including a malformed ExpenseIDs list, are logged and set as the
                    // page error, and the deletes done so far are rolled back.
                    ApplicationHelper.logSqlError(dbCon.getLogWriter(), se, session, this.getServletInfo());
                    dbCon.rollback();

                } catch (Exception e) {
                    session.setError(e.getMessage());
                    dbCon.rollback();
                }
                break;
            default:

                sql = "SELECT " + SqlBuilder.prepaymentQuery(session.getSetting("ExpenseEditLimit"), selparams);


                QueryResult pd = dbCon.query(sql);

                // An empty result sets a "Record not found" error and leaves sb empty, with no
                // form.
                if (!pd.next()) {
                    session.setError(ApplicationHelper.translateLabel(session, "Record") + "  " + ApplicationHelper.translateLabel(session, "not found"));
                    pd.close();
                } else {

                    // OfficeLocation and Purpose go through escapeHtml. Amount follows the text
                    // session.formatCurrency gives for the Currency code, and the registered date
                    // and time are joined from two columns.
                    ApplicationHelper.appendHtml(sb, new StringBuilder().append("<h3 class=\"underline\">").append(ApplicationHelper.translateLabel(session, "Prepaid-Expense Transaction Details")).append("</h3>").append("<table").append(" class=\"").append("table table-condensed table-striped").append("\" >").append("       \t\n").append("<tr>").append("<td>").append(ApplicationHelper.translateLabel(session, "Prepaid-Expense ID")).append(": ").append("</td>").append("<td><span >   ").append(pd.getString("ID")).append("</span></td>").append("</tr>    \n").append("    \n").append("<tr>").append("<td>").append(ApplicationHelper.translateLabel(session, "Amount:  ")).append("</td>").append("<td><span >   ").append(session.formatCurrency(pd.getInt("Currency"))).append(ApplicationHelper.formatAmount(pd.getDecimal("Amount"))).append("</span></td>").append("</tr>").append("     \n").append("    \n").append("<tr>").append("<td>").append(ApplicationHelper.translateLabel(session, "Date of Prepayment")).append(": ").append("</td>").append("<td><span >   ").append(pd.getString("DateTime")).append("</span></td>").append("    ").append("</tr>    \n").append("<tr>").append("<td>").append(ApplicationHelper.translateLabel(session, "Date/Time Registered")).append(": ").append("</td>").append("<td><span >   ").append(pd.getString("DateTimeRegistered")).append(" ").append(pd.getString("DateTimeRegistered_")).append("</span>").append("</td>").append("    ").append("</tr>     ")

                            .append("\n").append("   \n").append("     <tr>").append("       <td>").append("Location").append(" ").append("ID").append(":\n").append("       </td>").append("       <td>").append("<span >  ").append(escapeHtml(pd.getString("OfficeLocation"))).append("</span>   \n").append("       </td>").append("     </tr>").append("    \t      \n").append("<tr>").append("<td>").append("Registered By").append(":\n").append("</td>").append("<td><span > \n").append(session.getUserName(pd.getInt("UserID"))).append("</span> \n").append("</td>").append("    </tr>").append("    \n").append("<tr>").append("<td>").append("Purpose").append(":\n").append("</td>").append("<td><span>   ").append(escapeHtml(pd.getString("Purpose"))).append("</span>").append("</td>").append("    </tr>").toString());

                    ApplicationHelper.appendHtml(sb, "</table>" + " \n");

                    // pd is closed only after every column the markup needs has been read.
                    pd.close();



                    // The form posts back to this servlet. Its hidden fields carry revertjournal=1
                    // and the already-checked numeric ID, and the revert branch also needs an
                    // rpMode of 4 or 5 on that request.
                    ApplicationHelper.appendHtml(sb, "<form rpMode=\"4\" method=\"post\"  action=\"Fin_ExpenseTransRevertPrepayment.jsp\" targetcontainer=\"1\" >");
                    ApplicationHelper.writeScriptName(sb, scriptName, session);
                    ApplicationHelper.appendHtml(sb, new StringBuilder().append("<").append("input ").append(" type=\"hidden\" ").append("name=\"revertjournal\" value=\"1\"").append("/>").append("<").append("input ").append(" type=\"hidden\" ").append("name=\"ID\" value=\"").append(intId).append("\"").append("/>").append("<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel\"/>").append("</form>").toString());
                }
        }


        // sb holds markup only on the details path; in modes 1 to 5 it is passed empty, and the
        // outcome is left in the session message or error.
        ApplicationHelper.renderPage(request, response, dbCon, session, ApplicationHelper.translateLabel(session, "ModuleTitle"), sb, rpMode);
    }

    // Replaces &, <, >, double quote and apostrophe with their entities and returns null for null;
    // for example O'Neil & Co becomes O&#39;Neil &amp; Co.
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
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
        // This name is what logSqlError receives through this.getServletInfo() in the SQL catch
        // block.
        return "Fin_ExpenseTransRevertPrepayment";
    }


}
