/*
 * Builds a petty-cash ledger page for one user. In the default mode it shows an account summary
 * and a date-range form; submitting the form returns here with rpMode 1 and getdata set. Modes 1
 * and 2 then query the ledger entries and emit either an HTML table or an XML document. The ledger
 * opens with the stored balance of the last entry before the start date, sums debits and credits
 * for entries in the range, and reports the last row's stored running balance as the carried-down
 * figure. The markup collected in one StringBuilder is handed to the shared page renderer at the
 * end.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp-suffixed path map to this servlet, so requests written either
 * way reach the same code.
 */
@WebServlet(
        name = "Fin_PettyCashLedger",
        urlPatterns = {"/Fin_PettyCashLedger", "/Fin_PettyCashLedger.jsp"}
)
public class PettyCashLedgerServlet extends ApplicationServlet {

    // Runs the access checks first, then resolves whose ledger to show, then branches on rpMode.
    // Every branch falls through to the single renderPage call at the bottom, so even modes that
    // append nothing still render a page.
    @Override
    public void renderPage(HttpServletRequest request,
                           HttpServletResponse response,
                           DbConnection dbConn,
                           UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, dbConn);
        // Module privileges 501 and 502 are checked here before any query runs or any markup is
        // built.
        ApplicationHelper.checkModulePrivilege(request, session, dbConn, "501,502", true);
        String pageUrl = ApplicationHelper.getScriptName(request);
        StringBuilder html = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        // The ledger owner defaults to the signed-in user, so without privilege 501 the ID
        // parameter is ignored and only one's own ledger can be viewed.
        int uid = session.getUserId();
        if (session.hasPrivilege(501) && ApplicationHelper.isNotBlank(ApplicationHelper.getParameter(request, "ID"))) {
            uid = ApplicationHelper.parseIntParameter(request, "ID");
            // An ID that parses to 0 falls back to the signed-in user instead of querying user 0.
            if (uid == 0) {
                uid = session.getUserId();
            }
        }
        // Modes 1 and 2 emit HTML and XML respectively. Mode 3 runs the same queries but appends
        // nothing, because every append below tests for 1 or 2. Modes 4 and 5 do nothing. Any
        // other value, including a missing rpMode, shows the summary and the form.
        switch (rpMode) {
            case 1: // html
            case 2: // xml
            case 3:
                // Data is built only when getdata is true; the form below always sends it as a
                // hidden field set to 1.
                if (ApplicationHelper.isTrue(ApplicationHelper.getParameter(request, "getdata"))) {
                    // Edit and cancel rights exist only on one's own ledger. A 501 holder viewing
                    // another user gets no links, and XML rows for that user carry Editable and
                    // CanRevert of 0.
                    boolean canModifyTrans = uid == session.getUserId();
                    String leftJoin = "";
                    String whereCond = "";
                    // Debit and credit values are Amount times ToGCRate, and this base currency id
                    // only supplies the Currency code written into the XML rows and totals.
                    int currencyID = session.getBaseCurrencyId();
                    String startDate = ApplicationHelper.getStartDate(request, session);
                    String endDate = ApplicationHelper.getStopDate(request, session);
                    double broughtForward = 0;
                    String balBF_txt = "";
                    //balance brought forward
                    QueryResult rs1 = dbConn.query(" select `ID`,`Type`, `DateTime`," +
                            "`DateTime_`, `Date`, `Purpose` as `Description`, `ID` as `RefNo`," +
                            "IF(`Type`=2,`Amount`*`ToGCRate`,0) as `Debit`," +
                            "IF(`Type`=2,0,`Amount`*`ToGCRate`) as `Credit`, `CurrentBal` as `Balance`" +
                            " , DATE_ADD(`DateTime`,INTERVAL " + session.getSetting("ExpenseEditLimit") + " DAY)>=UTC_TIMESTAMP() as `Editable`" +
                            " from `pettycashitem` where  `UserID`= '" + uid + "' " +
                            " and `DateTime` <'" + startDate + "' " +
                            " order by `DateTime` DESC,`DateTime_` DESC limit 1");
                    // The preceding query takes the newest entry strictly before startDate,
                    // ordered by DateTime then DateTime_ descending with limit 1, and uses its
                    // stored running balance. If no earlier entry exists, broughtForward stays 0
                    // and the opening row and summary line are skipped.
                    if (rs1.next()) {
                        broughtForward = rs1.getDoubleValue("Balance");
                        balBF_txt = "Balance Brought Forward from " +
                                ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs1.getString("DateTime"), rs1.getString("DateTime_"));
                    }
                    rs1.close();
                    // BETWEEN includes both startDate and endDate. Rows come in ascending time
                    // order, so the last row read holds the latest running balance. Type 2 rows
                    // fill Debit, and every other type fills Credit.
                    QueryResult rs = dbConn.query(" select `ID`,`Type`, `DateTime`," +
                            "`DateTime_`, `Date`, `Purpose` as `Description`, `ID` as `RefNo`," +
                            "IF(`Type`=2,`Amount`*`ToGCRate`,0) as `Debit`," +
                            "IF(`Type`=2,0,`Amount`*`ToGCRate`) as `Credit`, `CurrentBal` as `Balance`" +
                            " , DATE_ADD(`DateTime`,INTERVAL " + session.getSetting("ExpenseEditLimit") + " DAY)>=UTC_TIMESTAMP() as `Editable`" +
                            " from `pettycashitem` where  `UserID`= '" + uid + "' " +
                            "and `DateTime` BETWEEN '" + startDate + "'  and '" + endDate + "'" +
                            "  order by `DateTime` ASC,`DateTime_` ASC");
                    // row counts the entries in the range; it is both the SN attribute and the
                    // Total Transactions figure.
                    int row = 0, k = 0;
                    // balanceCarriedDown starts at the brought-forward value, so an empty range
                    // reports that value unchanged. For example, a brought-forward balance of 150
                    // with no rows carries down 150.
                    double totalDebit = 0, totalCredit = 0, balanceCarriedDown = broughtForward;
                    if (rpMode == 1) {
                        ApplicationHelper.append(html, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" +
                                "<thead>" +
                                "<tr><th></th><th st=\"3\">" + ApplicationHelper.translate(session, "Entry Date") + "</th>" +
                                "<th st=\"0\">" + ApplicationHelper.translate(session, "Description") + "</th>" +
                                "<th st=\"3\">" + ApplicationHelper.translate(session, "Value Date") + "</th>" +
                                "<th st=\"0\">" + ApplicationHelper.translate(session, "Ref No") + "</th>" +
                                "<th st=\"2\">" + ApplicationHelper.translate(session, "Debit") + "</th>" +
                                "<th st=\"2\">" + ApplicationHelper.translate(session, "Credit") + "</th>" +
                                "<th st=\"2\">" + ApplicationHelper.translate(session, "Balance") + "</th>" +
                                "</tr>" +
                                "</thead>" +
                                "<tbody>");
                    }
                    if (rpMode == 2) {
                        ApplicationHelper.append(html, "<data>");
                    }
                    // The opening row is written only for a nonzero balance. It is red when
                    // negative and green otherwise. Its SN is 0 because row has not been
                    // incremented yet.
                    if (broughtForward != 0) {
                        String rowClass = broughtForward < 0 ? "red" : "green";
                        if (rpMode == 1)
                            ApplicationHelper.append(html, "<tr><td></td><td></td><td>" + balBF_txt + "</td>" +
                                    "\t          <td></td>" +
                                    "\t          <td></td>" +
                                    "\t\t  <td class=\"red\"></td> \n" +
                                    "<td class=\"green\"></td> \n" +
                                    "<td class=\"" + rowClass + "\">" + ApplicationHelper.formatMoney(broughtForward, session.getCurrencySymbol()) + "</td>   " +
                                    "</tr>");
                        if (rpMode == 2) {
                            // The XML opening row has empty ID, date, debit and credit attributes
                            // and is never editable.
                            ApplicationHelper.append(html, "<Result SN=\"" + row + "\" " +
                                    "ID=\"\" \n" +
                                    "Date=\"\" \n" +
                                    "DateEntry=\"\" \n" +
                                    "Description=\"" + balBF_txt + "\" " +
                                    "RefNo=\"\" \n" +
                                    "Debit=\"\" \n" +
                                    "Credit=\"\"\n" +
                                    "Currency=\" " + session.getCurrencyCode(currencyID) + "\" " +
                                    "Balance=\"" + ApplicationHelper.formatNumber(broughtForward) + "\" " +
                                    "Editable=\"0\"\n" +
                                    "CanRevert=\"0\" \n" +
                                    "class=\"" + rowClass + "\" " +
                                    "/>\t");
                        }
                    }//balance brought forward
                    int row_type = 0;
                    // Totals accumulate per row, but the carried-down balance is overwritten with
                    // each row's stored Balance rather than recomputed. Example: brought forward
                    // 100, then a debit of 30 with balance 70 and a credit of 50 with balance 120,
                    // gives total debit 30, total credit 50 and balance carried down 120.
                    while (rs.next()) {
                        k = k == 1 ? 0 : 1;
                        row++;
                        totalCredit += rs.getDoubleValue("Credit");
                        totalDebit += rs.getDoubleValue("Debit");
                        balanceCarriedDown = rs.getDoubleValue("Balance");
                        // A zero balance counts as green; only a negative one is red.
                        String rowClass = balanceCarriedDown < 0 ? "red" : "green";
                        //own debit entries (type 2) still within the edit limit can be edited or cancelled
                        int showEditCol = (canModifyTrans && rs.getInt("Type") == 2 && rs.getInt("Editable") == 1) ? 1 : 0;
                        // The edit and cancel links pass the entry ID to the edit and cancel
                        // pages. The description is HTML-escaped here, and entry date and value
                        // date both use DateTime_ as the second formatting argument.
                        if (rpMode == 1)
                            ApplicationHelper.append(html, "<tr><td>" +
                                    (showEditCol == 1 ? "<a href=\"Fin_PettyCashEditFund.jsp?_durl=1&ID=" + rs.getString("ID") +
                                            "\" " +
                                            "                           title=\"" + ApplicationHelper.translate(session, "Edit Petty Cash Entry") + ": ID=" + rs.getString("ID") +
                                            "\" " +
                                            "><i class=\"taskicon fa fa-pencil\"/></a>" +

                                            "                      <a href=\"Fin_PettyCashDelFund.jsp?t=1&ID=" + rs.getString("ID") +
                                            "\" " +
                                            "                           title=\"" +
                                            ApplicationHelper.translate(session, "Cancel this Petty Cash Entry") + ": ID=" + rs.getString("ID") + "\" " +
                                            "><i class=\"taskicon red fa fa-times \"  /></a>" : "") + "</td>" +
                                    "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime"), rs.getString("DateTime_")) + "</td>" +
                                    "<td>" + ApplicationHelper.escapeHtml(rs.getString("Description")) + "</td>" +
                                    "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("Date"), rs.getString("DateTime_")) + "</td>" +
                                    "<td>" + rs.getString("RefNo") + "</td>" +
                                    "<td class=\"red\">" + ApplicationHelper.formatMoney(rs.getDoubleValue("Debit"), session.getCurrencySymbol()) + "</td> \n" +
                                    "<td class=\"green\">" + ApplicationHelper.formatMoney(rs.getDoubleValue("Credit"), session.getCurrencySymbol()) + "</td> \n" +
                                    "<td class=\"" + rowClass + "\">" + ApplicationHelper.formatMoney(rs.getDoubleValue("Balance"), session.getCurrencySymbol()) + "</td>   " +
                                    "</tr>"
                            );
                        // In XML, Editable and CanRevert both carry the same showEditCol flag, and
                        // the description is XML-escaped.
                        if (rpMode == 2)
                            ApplicationHelper.append(html, "<Result SN=\"" + row + "\" " +
                                    "ID=\"" + rs.getString("ID") + "\" " +
                                    "DateEntry=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime"), rs.getString("DateTime_")) + "\" " +
                                    "Date=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("Date"), rs.getString("DateTime_")) + "\" " +
                                    "Description=\"" + ApplicationHelper.escapeXml(rs.getString("Description")) + "\" " +
                                    "RefNo=\"" + rs.getString("RefNo") + "\" " +
                                    "Debit=\"" + ApplicationHelper.formatNumber(rs.getDoubleValue("Debit")) + "\" " +
                                    "Credit=\"" + ApplicationHelper.formatNumber(rs.getDoubleValue("Credit")) + "\" " +
                                    "Currency=\"" + session.getCurrencyCode(currencyID) + " \" \n" +
                                    "Balance=\"" + ApplicationHelper.formatNumber(rs.getDoubleValue("Balance")) + "\" " +
                                    "Editable=\"" + showEditCol + "\" " +
                                    "CanRevert=\"" + showEditCol + "\" " +
                                    "class=\"" + rowClass + "\" " +
                                    "/>\t");
                    }

                    // The range result is closed once all rows are read, before the summary that
                    // uses only the accumulated totals.
                    rs.closeAll();
                    if (rpMode == 1) {
                        ApplicationHelper.append(html, "</tbody></table></div>");
                        // The summary repeats the brought-forward line only when it is nonzero,
                        // matching the opening row, and formats the period ends with an empty
                        // second time argument.
                        ApplicationHelper.append(html, "<div class=\"col-sm-4\" ></div><div class=\"col-sm-8\" >" +
                                "          <table class=\"table table-condensed table-striped table-hover\" >" +
                                "<tr><td    >" + ApplicationHelper.translate(session, "Duration of time") + ":</td>" +
                                "<td class=\"bold\" >" +
                                ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), startDate, "") + "  TO  " +
                                ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), endDate, "")
                                + "</td></tr>" +
                                (broughtForward == 0 ? "" : "             <tr><td>" + ApplicationHelper.translate(session, "Balance Brought Forward") + ":</td>" +
                                        "<td class=\"bold\" >" + ApplicationHelper.formatMoney(broughtForward, session.getCurrencySymbol()) + "</td></tr>") +
                                "<tr><td    >" + ApplicationHelper.translate(session, "Total Transactions") + ":</td>" +
                                "<td class=\"bold\" >" + ApplicationHelper.formatNumber((double) row) + "</td></tr>" +
                                "<tr><td>" + ApplicationHelper.translate(session, "Total Debit") + ":</td>" + "<td class=\"bold\" >" + ApplicationHelper.formatMoney(totalDebit, session.getCurrencySymbol()) + "</td></tr>" +
                                "<tr><td>" + ApplicationHelper.translate(session, "Total Credit") + ":</td>" + "<td class=\"bold\" >" + ApplicationHelper.formatMoney(totalCredit, session.getCurrencySymbol()) + "</td></tr>" +
                                "<tr><td>" + ApplicationHelper.translate(session, "Balance Carried Down") + ":</td>" + "<td class=\"bold\" >" + ApplicationHelper.formatMoney(balanceCarriedDown, session.getCurrencySymbol()) + "</td></tr>" +
                                "</table>" +
                                "</div>");
                    }
                    // The Totals element closes the data document opened above. Its debit, credit
                    // and carried-down figures use formatDecimal with two places, while the
                    // per-row values use formatNumber.
                    if (rpMode == 2) {
                        ApplicationHelper.append(html, "<Totals \n" +
                                "   \t\t" +
                                "baalancebroughtforward=\"" + ApplicationHelper.formatNumber(broughtForward) + "\" " +
                                "   \t\t" +
                                "TotalTransactions=\"" + ApplicationHelper.formatNumber((double) row) + "\" " +
                                "TotalDebit=\"" + ApplicationHelper.formatDecimal(totalDebit, 2) + "\" " +
                                "TotalCredit=\"" + ApplicationHelper.formatDecimal(totalCredit, 2) + "\" " +
                                "BalanceC_O=\"" + ApplicationHelper.formatDecimal(balanceCarriedDown, 2) + "\" " +
                                "Currency=\"" + session.getCurrencyCode(currencyID) + " \"\n" +
                                "   \n" +
                                "   />" +
                                "</data>");
                    }
                }
                break;
            case 4:
            case 5:
                break;
            default:
                // The account summary query is built by SqlBuilder from a map whose UID key holds
                // the resolved user. Only the first returned row is shown, and if none comes back
                // the form is still written.
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("UID", uid + "");
                QueryResult rs3 = dbConn.query("SELECT " + SqlBuilder.pettyCashAccountsSql(hashMap));
                if (rs3.next()) {
                    ApplicationHelper.append(html, "<table class=\"table table-condensed table-striped\"><tbody>" +
                            "<tr><td>" + session.getUserLabel() + "-ID:</td> <td><span >   " + rs3.getString("UserID") + "</span> </td> </tr>     \n" +
                            "<tr><td>" + ApplicationHelper.translate(session, "Name") + ": </td> <td><span >   " + rs3.getString("FullName") + "</span> </td> </tr>     \n" +
                            "<tr><td>" + session.getDepartmentLabel() + ":</td> <td><span >  " + rs3.getString("Depts") + "</span> </td> </tr>     \n" +
                            "<tr><td>" + session.getLocationLabel() + ":</td> <td><span >   " + rs3.getString("OfficeLocation") + "</span> </td> </tr>     \n" +
                            "<tr><td>" + ApplicationHelper.translate(session, "Last Transaction Date") + ": </td> <td><span >   " + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rs3.getString("LastTransDate")) + "</span> </td> </tr>     \n" +
                            "<tr><td>" + ApplicationHelper.translate(session, "Current Balance") + ": </td> <td><span >  " + session.getCurrencySymbol() + " " + ApplicationHelper.formatDecimal(rs3.getDoubleValue("CurrentBal"), 2) + "</span> </td> </tr>     \n" +
                            "</tbody>" +
                            "</table>");
                }
                rs3.closeAll();
                // The form posts with rpMode 1 and targets the div whose id is derived from
                // pageUrl, so the ledger table is loaded into that div under the summary.
                ApplicationHelper.append(html, "<hr class='clear'/>" +
                        "       <div id=\"" + pageUrl + "datatarget\" class=\"datatarget\" ></div>" +
                        "<hr class='clear'/>" +
                        "<div   style=\"display:block; margin:0\">" +
                        "<form class=\"dataentryform form-inline\"  method=\"post\"  rpMode=\"1\"  target=\"#" + pageUrl + "datatarget\">");
                ApplicationHelper.writeDateRangeFields(html, session);
                // The hidden ID carries the resolved user, so the ledger request shows the same
                // person as the summary; for users without privilege 501 it is ignored on the way
                // back in.
                ApplicationHelper.append(html,
                        "<input type=\"hidden\" name=\"getdata\"   value=\"1\" />" +
                                "<input type=\"hidden\" name=\"ID\"   value=\"" + uid + "\" />" +
                                "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Get Ledger\" />" +
                                "</form>" +
                                "</div>" +
                                "");
        }
        // rpMode is passed on, so the shared renderer receives the mode along with the collected
        // markup.
        ApplicationHelper.renderPage(request, response, dbConn, session,
                ApplicationHelper.translate(session, "View Petty-Cash Account Ledger"), html, rpMode);
    }

    // Returns the same name as the servlet mapping.
    @Override
    public String getServletInfo() {
        return "Fin_PettyCashLedger";
    }
}
