/*
 * Builds a trial balance as at a chosen date and requires permission "510". One query reads every
 * account with its type, ordered by base type and type. Then, for each account, a second query
 * reads the latest account_bal row on or before the date. getModeForType on the base type puts
 * that balance in the debit or credit column, and both columns are totalled. HTML mode lists
 * accounts with non-zero amounts plus a totals footer, while XML mode writes only navigation and
 * an account count.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_TrialBalance", urlPatterns = {"/Account_TrialBalance", "/Account_TrialBalance.jsp"})

public class AccountTrialBalanceServlet extends AccountingUtil {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbcon, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, dbcon);
        ApplicationHelper.checkPermission(request, session, dbcon, "510", true);

        String scriptname = ApplicationHelper.getScriptName(request);

        StringBuilder str = new StringBuilder();

        int rpmode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpmode) {

            case 4:

            case 5:
                break;

            case 1:

            case 2:
            case 3:
                int sn = 0, alt = 0;
                QueryResult qry = null;

                // The Date parameter is decoded, and when DateUtil._AS_after(td, sDate) holds
                // today's date replaces it.
                String sDate = ApplicationHelper.getDecodedParam(request, "Date");

                String td = ApplicationHelper.getToday();

                if (DateUtil._AS_after(td, sDate)) {
                    sDate = td;
                }

                QueryParts qryParts = ApplicationHelper.createPaging(request, session);
                // Only the select prefix from paging is used and no limit clause is added, so
                // every account is read and the totals cover all of them.
                String str1 = "SELECT " + qryParts.getSelectPrefix() + "* FROM `accounts`,`accounttypes` where "
                        + "`accounts`.`AccountType`=`accounttypes`.`TypeID` order by `BaseType` asc, `TypeID` asc";

                qry = dbcon.executeQuery(str1);

                if (rpmode == 1) {
                    ApplicationHelper.appendHtml(str, "<h3 class='underline'>" + "As at " + escapeHtml(sDate) + "</h3><div  class=\"scrolldiv table-responsive\">"
                                    + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
                                    + "<thead>"
                                    + "<tr>"
                                    + "<th  st=\"0\">" + ApplicationHelper.translate(session, "Code") + "</th>"
                                    + "<th  st=\"0\">" + ApplicationHelper.translate(session, "Account Name") + "</th>"
                                    + "<th st=\"0\">" + ApplicationHelper.translate(session, "Debit") + "</th>"
                                    + "<th st=\"0\">" + ApplicationHelper.translate(session, "Credit") + "</th>"
                                    + "</tr>"
                                    + "</thead><tbody>");
                }

                if (rpmode == 2) {
                    ApplicationHelper.appendHtml(str, "<data>" + ApplicationHelper.pageNavXml(session, dbcon, qryParts, str1));
                }

                // Both totals build up across all accounts, including those whose rows are not
                // shown.
                double TotalDebitAmnt = 0, TotalCreditAmnt = 0;

                while (qry.next()) {
                    if (alt == 1) {
                        alt = 0;
                    } else {
                        alt = 1;
                    }

                    sn++;

                    QueryResult qry1 = null;
                    double BalanceAmnt = 0;

                    double cr = 0, de = 0;

                    // One query runs per account: sorting by Date descending with limit 1 picks
                    // the newest balance dated on or before sDate.
                    str1 = "select  `Balance` from `account_bal` where `AccountID`= " + qry.getString("ID")
                            + " and `Date`<='" + escapeSql(sDate) + "' order by `Date` desc limit 1";
                    qry1 = dbcon.executeQuery(str1);
                    // With no balance row the amount stays 0.
                    if (qry1.getRowCount() > 0) {
                        qry1.next();
                        BalanceAmnt = qry1.getDouble("Balance");
                    }
                    qry1.close();

                    // Mode 0 means debit and any other mode means credit, so each account fills
                    // exactly one column. A balance of 250 in mode 0 sets de = 250, cr = 0 and
                    // adds 250 to TotalDebitAmnt.
                    if (getModeForType(qry.getInt("BaseType")) == 0) {
                        de = BalanceAmnt;
                        TotalDebitAmnt += BalanceAmnt;
                    } else {
                        cr = BalanceAmnt;
                        TotalCreditAmnt += BalanceAmnt;
                    }

                    // Rows where both amounts are zero are left out of the table, but their zero
                    // adds nothing to the totals anyway.
                    if ((rpmode == 1) && ((de != 0) || (cr != 0))) {
                        // The account name links to the ledger page. Desc is first URL-encoded and
                        // then HTML-escaped because it sits inside an href attribute.
                        ApplicationHelper.appendHtml(str, "<tr><td>" + escapeHtml(qry.getString("Code")) + "</td>"
                                        + "<td>" + "<a href=\"Account_Ledger.jsp?_durl=1&ID=" + escapeHtml(qry.getString("ID"))
                                                    + "&Desc=" + escapeHtml(ApplicationHelper.encodeForUrl(qry.getString("Code") + " - " + qry.getString("Name")))
                                                    + "\" title=\"" + ApplicationHelper.translate(session, "General Ledger for account") + " with ID:"
                                                    + escapeHtml(qry.getString("ID")) + "\">" + escapeHtml(qry.getString("Name")) + "</a>"
                                            + "</td>"
                                        + "<td>" + ApplicationHelper.formatAmount(de, session.getAmountFormat()) + "</td>"
                                        + "<td>" + ApplicationHelper.formatAmount(cr, session.getAmountFormat()) + "</td></tr>");
                    }
                }

                if (rpmode == 1) {
                    ApplicationHelper.appendHtml(str, "</tbody><tfoot><tr><th colspan='2'>"
                                    + ApplicationHelper.translate(session, "Totals") + "</th>"
                                    + "<th>" + ApplicationHelper.formatAmount(TotalDebitAmnt, session.getAmountFormat()) + "</th>"
                                    + "<th>" + ApplicationHelper.formatAmount(TotalCreditAmnt, session.getAmountFormat()) + "</th></tr>"
                                    + "</tfoot></table></div>");
                }

                if (rpmode == 2) {
                    // sn counts every account read, including those hidden for a zero balance.
                    ApplicationHelper.appendHtml(str, "<Totals TotalBankAccounts=\"" + ApplicationHelper.formatNumber(sn) + "\"/>" + "</data>");
                }

                qry.close();

                break;
            default:
                ApplicationHelper.writeFilters(str, session, scriptname);

                ApplicationHelper.writeDateInput(str, session, "Date", "", "", ApplicationHelper.translate(session, "Date"), true);

                ApplicationHelper.writeFooter(str, session, scriptname);
                break;
        }

        ApplicationHelper.outputPage(request, response, dbcon, session, ApplicationHelper.translate(session, "View") + " "
                + ApplicationHelper.translate(session, "Trial Balance"), str, rpmode);
    }

    // Escapes a value for use inside a quoted SQL literal.
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before single quotes are doubled.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Encodes a text value for use in HTML or XML content and attributes.
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // & is replaced first so the entities added afterwards are not escaped twice.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String getServletInfo() {
        return "Account_TrialBalance";
    }
}
