/*
 * Lists accounts with their balance as of today and requires permission "508". For rpMode 1 to 3
 * it filters accounts joined to their types by Code, Name and AccountType, sorts by base type and
 * type, and pages the result. It then reads each account's newest account_bal row dated on or
 * before today. HTML mode shows a table with edit and ledger links. XML mode writes only
 * navigation and a count. Any other mode builds the filter form, whose type drop-down is filled
 * from accounttypes.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_View", urlPatterns = {"/Account_View", "/Account_View.jsp"})

public class AccountViewServlet extends AccountingUtil {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbcon, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, dbcon);
        ApplicationHelper.checkPermission(request, session, dbcon, "508", true);

        String scriptname = ApplicationHelper.getScriptName(request);

        StringBuilder str = new StringBuilder();
        int rpmode = ApplicationHelper.getRpMode(request,  "rpMode");

        switch (rpmode) {

            case 4:

            case 5:
                break;

            case 1:

            case 2:
            case 3:
                QueryResult qry = null;
                String sDate = "", sID = "", sCode = "", sName = "";
                String tdate = "";

                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Code"))) {
                    sCode = ApplicationHelper.getDecodedParam(request, "Code");
                }
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Name"))) {
                    sName = ApplicationHelper.getDecodedParam(request, "Name");
                }

                String at = "";

                // The AccountType value is compared exactly against accounts.AccountType. The
                // "Any" option has an empty value, so choosing it adds no condition.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "AccountType"))) {
                    at = ApplicationHelper.getDecodedParam(request, "AccountType");
                }

                QueryParts qryParts = ApplicationHelper.createPaging(request, session);

                String str1 = "SELECT " + qryParts.getSelectPrefix() + "* FROM `accounts`,`accounttypes` where `accounts`.`AccountType`=`accounttypes`.`TypeID`";

                if (ApplicationHelper.isNotBlank(sCode)) {
                    str1 += " and   `Code` LIKE '%" + escapeSql(sCode) + "%' ";
                }

                if (ApplicationHelper.isNotBlank(sName)) {
                    str1 += " and   `Name` LIKE '%" + escapeSql(sName) + "%' ";
                }

                if (ApplicationHelper.isNotBlank(at)) {
                    str1 += " and   `AccountType` ='" + escapeSql(at) + "' ";
                }

                // The ORDER BY must come before the limit clause. qryO keeps the unpaged, sorted
                // query, and str1 becomes the paged one.
                String qryO = str1 + " order by `BaseType` asc , `AccountType` asc ";
                str1 = qryO + " " + qryParts.limitClause;

                qry = dbcon.executeQuery(str1);
                // the total is read before the per-account balance queries run
                ApplicationHelper.countTotalRows(session, dbcon, qryParts, str1);

                int sn = 0;
                int alt = 0;

                // The same tdate labels the Balance header and sets the cutoff of each balance
                // query, so the two always agree.
                tdate = ApplicationHelper.getToday();

                if (rpmode == 1) {
                    ApplicationHelper.appendHtml(str, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                    + "<thead><tr><th st=\"1\">ID</th><th st=\"0\">" + ApplicationHelper.translate(session, "Code") + "</th>"
                                    + "<th st=\"0\">" + ApplicationHelper.translate(session, "Name") + "</th>"
                                    + "<th st=\"0\">" + ApplicationHelper.translate(session, "Type") + "</th>"
                                    + "<th st=\"0\">" + ApplicationHelper.translate(session, "Base-Type") + "</th>"
                                    + "<th st=\"2\">" + ApplicationHelper.translate(session, "Balance") + " (" + tdate + ")" + "</th>"
                                    + "</tr>"
                                    + "</thead>"
                                    + "<tbody>");
                }

                if (rpmode == 2) {
                    ApplicationHelper.appendHtml(str, "<data>" + ApplicationHelper.pageNavXml(session, dbcon, qryParts, str1));
                }

                while (qry.next()) {
                    if (alt == 1) {
                        alt = 0;
                    } else {
                        alt = 1;
                    }

                    sn++;

                    QueryResult qry1 = null;
                    double BalanceAmnt = 0;

                    // tdate comes from getToday, so the row chosen is the newest balance dated on
                    // or before today.
                    String balQry = "select  `Balance` from `account_bal` where `AccountID`= " + qry.getString("ID")
                            + " and `Date`<='" + tdate + "' order by `Date` desc limit 1";

                    qry1 = dbcon.executeQuery(balQry);

                    // An account with no balance row shows 0.
                    if (qry1.getRowCount() > 0) {
                        qry1.next();
                        BalanceAmnt = qry1.getDouble("Balance");
                    }

                    qry1.close();

                    if (rpmode == 1) {
                        // The first cell holds the ID followed by edit and ledger icon links. Both
                        // pass the ID and a "Code - Name" description that is URL-encoded, then
                        // HTML-escaped.
                        ApplicationHelper.appendHtml(str, "<tr><td>" + escapeHtml(qry.getString("ID")) + "<a href=\"Account_Edit.jsp?_durl=1&ID=" + escapeHtml(qry.getString("ID")) + "&Desc=" + escapeHtml(ApplicationHelper.encodeForUrl(qry.getString("Code") + " - " + qry.getString("Name"))) + "\" title=\""
                                + ApplicationHelper.translate(session, "Edit account") + " with ID:" + escapeHtml(qry.getString("ID"))
                                + "\"><i class=\"taskicon fa fa-pencil\"/></a>"
                                + "<a href=\"Account_Ledger.jsp?_durl=1&ID=" + escapeHtml(qry.getString("ID")) + "&Desc=" + escapeHtml(ApplicationHelper.encodeForUrl(qry.getString("Code") + " - " + qry.getString("Name"))) + "\" title=\"" + ApplicationHelper.translate(session, "General Ledger for account") + " with ID:" + escapeHtml(qry.getString("ID")) + "\"><i class=\"taskicon fa fa-book\"/></a>"
                                + "</td>"
                                + "<td>" + escapeHtml(qry.getString("Code")) + "</td>"
                                + "<td>" + escapeHtml(qry.getString("Name")) + "</td>"
                                + "<td>" + escapeHtml(qry.getString("TypeName")) + "</td>"
                                + "<td>" + escapeHtml(qry.getString("BaseName")) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(BalanceAmnt, session.getAmountFormat()) + "</td></tr>");
                    }

                }

                if (rpmode == 1) {
                    ApplicationHelper.appendHtml(str, "</tbody></table></div>");
                    // Navigation is given the paged str1, the same query that countTotalRows
                    // received.
                    ApplicationHelper.appendHtml(str, ApplicationHelper.pageNavHtml(session, dbcon, qryParts, str1));
                    ApplicationHelper.appendHtml(str, ApplicationHelper.buildTotalsHeader(session, qryParts, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber(sn)));
                }

                if (rpmode == 2) {
                    // Only the page count is written here; this mode produces no per-account
                    // elements.
                    ApplicationHelper.appendHtml(str, "<Totals TotalBankAccounts=\"" + ApplicationHelper.formatNumber(sn) + "\"/>" + "</data>");
                }

                qry.close();

                break;
            default:
                ApplicationHelper.writeFilters(str, session, scriptname);

                ApplicationHelper.writeFormGroupStart(str, session, ApplicationHelper.translate(session, "Type"));
                ApplicationHelper.appendHtml(str, "<select class=\"form-control\"  name=\"AccountType\" ><option value=\"\">" + ApplicationHelper.translate(session, "Any") + "</option>");

                QueryResult queryType = null;
                // str1 was declared under the earlier case labels, and that declaration is in
                // scope for the whole switch body. Assigning it here compiles, but no earlier
                // value reaches this path.
                str1 = "SELECT * FROM `accounttypes` order by `BaseType` asc ";
                queryType = dbcon.executeQuery(str1);
                while (queryType.next()) {
                    // Option values are TypeIDs, matching the AccountType filter used when the
                    // form is submitted.
                    ApplicationHelper.appendHtml(str, "<option value=\"" + escapeHtml(queryType.getString("TypeID")) + "\">"
                            + escapeHtml(queryType.getString("TypeName")) + "</option>");
                }
                queryType.close();
                ApplicationHelper.appendHtml(str, "</select>");
                ApplicationHelper.writeFormGroupEnd(str, session);
                ApplicationHelper.writeFilterInput(str, session, "Code", ApplicationHelper.translate(session, "Code"));
                ApplicationHelper.writeFilterInput(str, session, "Name", ApplicationHelper.translate(session, "Account Name"));

                ApplicationHelper.writeFooter(str, session, scriptname);
                break;
        }

        ApplicationHelper.outputPage(request, response, dbcon, session, ApplicationHelper.translate(session, "View") + " " + ApplicationHelper.translate(session, "General Accounts"), str, rpmode);
    }

    // Escapes a value for use inside a quoted SQL literal.
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, then single quotes: O'Neil becomes O''Neil.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Encodes a text value for use in HTML or XML content and attributes.
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // Replacing & first keeps the entities produced afterwards from being escaped again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String getServletInfo() {
        return "Account_View";
    }
}
