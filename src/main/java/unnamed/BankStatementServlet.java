/*
 * Produces a bank account statement, either as an HTML table with a summary or as an XML document,
 * and otherwise renders the form that collects its parameters. The rpMode request parameter
 * chooses the output: 1 builds HTML, 2 builds XML, 3 runs the same queries without appending
 * anything, 4 and 5 do nothing, and any other value writes the form. The statement merges
 * receipts, banked cash, withdrawals, transfers in both directions and payment vouchers for one
 * account and date range into a single list. It prints an opening balance, one row per
 * transaction, and totals.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

/**
 * The plain path and the ".jsp" path both reach this servlet, so either URL serves the same page.
 */
@WebServlet(name = "Fin_BankStatement", urlPatterns = {"/Fin_BankStatement", "/Fin_BankStatement.jsp"})
public class BankStatementServlet extends ApplicationServlet {

    // Builds the page body in sb and passes it to ApplicationHelper.renderPage at the end.
    // Lombok's @SneakyThrows lets checked exceptions from queries and helpers propagate without a
    // throws clause, and a ValidationException thrown here ends the request before any output is
    // rendered.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn,
                           UserSession userSession) {

        // Access and permission checks run before any request parameter is read, so every mode,
        // including the form, is behind them.
        ApplicationHelper.checkAccess(request, response, userSession, conn);
        ApplicationHelper.checkPermission(request, userSession, conn, "38",
                true);
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // The rpMode parameter drives the switch below and is also passed to the final renderPage
        // call.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        // Counts the transaction rows written, and that count becomes the "Total Transactions"
        // figure. It stays 0 for the opening-balance XML row, which is emitted before any
        // transaction is counted.
        int SN = 0;

        // The currency code comes from the account row and formats every money value in the
        // output. The totals accumulate over the rows that the query returns.
        int currencyCode = 0;
        double totDebit = 0;
        double totCredit = 0;
        // Starts as the account's opening balance and may be replaced by a stored running balance
        // before any row is printed.
        double balance = 0;
        String bankAccountInfo = "";

        String startDate = "";
        String stopDate = "";
        String tableName = "";

        switch (rpMode) {

            case 1:
            case 2:
            case 3:

                // Modes 1, 2 and 3 all need an account id, so a blank one fails validation before
                // any query runs.
                String BankAccID = ApplicationHelper.getParam(request, "BankAccID");
                String searchstr = "";

                int UTD_i = 0;
                if (ApplicationHelper.isBlank(BankAccID)) {
                    throw new ValidationException(ApplicationHelper.translate(userSession, "Bank Account") + " "
                            + ApplicationHelper.translate(userSession, "not provided"));
                }
                // escape the account id before it is placed inside SQL string literals
                BankAccID = BankAccID.replace("\\", "\\\\").replace("'", "''");

                startDate = ApplicationHelper.getStartDate(request, userSession);
                stopDate = ApplicationHelper.getStopDate(request, userSession);
                // the date bounds are placed inside SQL string literals as well
                startDate = startDate.replace("\\", "\\\\").replace("'", "''");
                stopDate = stopDate.replace("\\", "\\\\").replace("'", "''");
                // UTD selects the date basis. A value of 1 filters and sorts by each record's
                // transaction date, and any other value uses its entry or registration date.
                UTD_i = ApplicationHelper.getIntParam(request, "UTD");

                // The account row stays open until the end of the case, because the HTML summary
                // reads ID, AccNumber, BankName, AccType, AccName and Currency from it after the
                // transaction loop. Closing it earlier would break that summary.
                QueryResult rs = conn.query(" select * from `bankacc`  where  `ID`='" + BankAccID + "'");
                // An unknown id closes the result before throwing, so no result set is left open
                // on this path.
                if (!rs.next()) {
                    rs.close();
                    throw new ValidationException(ApplicationHelper.translate(userSession, "Bank Account") + " "
                            + ApplicationHelper.translate(userSession, "not found"));
                }
                currencyCode = rs.getInt("Currency");
                // OpeningBal is the brought-forward figure whenever the first listed row has no
                // BLTID greater than zero, and also when no rows match at all.
                balance = rs.getDouble("OpeningBal");

                bankAccountInfo = "" + ApplicationHelper.translate(userSession, "Opening") + " " + ApplicationHelper.translate(userSession, "Balance") + "";

                // The paging object supplies the extra outer-select columns and a trailing clause.
                // The same search string is later reused for the row count and the page
                // navigation.
                QueryParts pageNav = ApplicationHelper.createPaging(request, userSession);

                // Each of the six unioned selects maps its table onto the same columns: BLTID,
                // BLTType, ID, DateTime (entry date), DateTime_ (time part), TDate (transaction
                // date), Description, RefNo, Debit, Credit and Balance. Receipts, banked cash and
                // transfers with Type=0 fill Credit. Withdrawals, transfers with Type=1 and
                // payment vouchers fill Debit. For receipts the entry date comes from
                // DateLastEdited, and the upper bound is extended with " 23:59:59"; the other
                // selects compare against stopDate exactly as given. Payment vouchers use
                // DateRegistered as their entry date and BankInfo as their reference.
                searchstr = " select " + pageNav.getColumns() + "* from ( "

                        + " select `BLTID`,`BLTType`,`ID`,Date(`DateLastEdited`) as `DateTime`,Time(`DateLastEdited`) as `DateTime_`, `DateTime` as `TDate`, CONCAT('Reciept: ',`ID`,' (Paid to Bank ',ifnull(`BankDate`,''),')' ,' By ',`BankDepositor`) as `Description`, `RefNo`, 0 as `Debit`,  `Amount` as  `Credit`, `BCurrentBal` as `Balance` "
                        + " from `receipts` where `BankAccID`=  '" + BankAccID + "' and " + (UTD_i == 1 ? "`DateTime`" : "`DateLastEdited`") + " BETWEEN '" + startDate + "'  and '" + stopDate + " 23:59:59'"
                        + " Union "

                        + " select `BLTID`,`BLTType`,`ID`,`DateTime`,`DateTime_`, `DateDeposited` as `TDate`, CONCAT('Cash Deposit(',`ID`,') By ',`Depositor`,'/',`Notes`) as `Description`, `RefNo`, 0 as `Debit`,  `Amount` as  `Credit`, `BCurrentBal` as `Balance`"
                        + " from `bankedcash` where `BankAccID`= '" + BankAccID + "' and " + (UTD_i == 1 ? "`DateDeposited`" : "`DateTime`") + " BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                        + " Union "

                        + " select `BLTID`,`BLTType`, `ID`,`DateTime`,`DateTime_`, `DateWithDrawn` as `TDate`, CONCAT('Withdrawal(',`ID`,') By ',`Beneficiary`,'/',`Notes`) as `Description`, `RefNo`, `Amount` as `Debit`,  0 as  `Credit`, `BCurrentBal` as `Balance`"
                        + " from `bankwithdraws` where `BankAccID`= '" + BankAccID + "' and " + (UTD_i == 1 ? "`DateWithDrawn`" : "`DateTime`") + " BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                        + " Union "

                        + " select  `BLTID`,`BLTType`,`ID`,`DateTime`,`DateTime_`, `DateTransfered` as `TDate`, CONCAT('Transfer OUT(',`ID`,') ',`Notes`) as `Description`, `RefNo`, `Amount` as `Debit`,  0 as  `Credit`, `BCurrentBal` as `Balance`"
                        + " from `banktransfers` where `Type`=1 and `BankAccID`= '" + BankAccID + "' and " + (UTD_i == 1 ? "`DateTransfered`" : "`DateTime`") + " BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                        + " Union "

                        + " select  `BLTID`,`BLTType`,`ID`,`DateTime`,`DateTime_`, `DateTransfered` as `TDate`, CONCAT('Transfer IN (',`ID`,') ',`Notes`) as `Description`, `RefNo`, 0 as `Debit`,  `Amount` as  `Credit`, `BCurrentBal` as `Balance`"
                        + " from `banktransfers` where `Type`=0 and `BankAccID`= '" + BankAccID + "' and " + (UTD_i == 1 ? "`DateTransfered`" : "`DateTime`") + " BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                        + " Union "

                        + " select `BLTID`,`BLTType`, `ID`,`DateRegistered` as `DateTime`,`DateRegistered_` as `DateTime_`,  `Date` as `TDate`, CONCAT('Payment Voucher(',`ID`,') To ',`Receiver`,'/',`Purpose`) as `Description`, `BankInfo` as `RefNo`, `Amount` as `Debit`,  0 as  `Credit`, `BCurrentBal` as `Balance`"
                        + " from `pvoucher` where `BankAccID`= '" + BankAccID + "' and " + (UTD_i == 1 ? "`Date`" : "`DateRegistered`") + " BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                        + " ) as `Data` order by `Data`." + (UTD_i == 1 ? "`TDate`" : "`DateTime`") + " ASC,`Data`.`DateTime_` ASC";

                // The paging clause goes after ORDER BY, so it applies to the already ordered
                // union.
                searchstr += " " + pageNav.filter;

                QueryResult rsD = conn.query(searchstr);
                // The total row count is taken from the same search string, so paging and the data
                // stay consistent with each other.
                ApplicationHelper.countTotalRows(userSession, conn, pageNav, searchstr);

                String colr = "";

                String TBLID = "";

                // In HTML mode the Balance header is added only when UTD is 0, which matches the
                // balance cells written later for each row.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(sb, "<div  class=\"scrolldiv table-responsive\">" +
                            "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                    + "<thead>"
                                    + "<tr>"
                                    + "<th st=\"3\">" + ApplicationHelper.translate(userSession, "Entry Date") + "</th>"
                                    + "<th st=\"3\">" + ApplicationHelper.translate(userSession, "Transaction Date") + "</th>"
                                    + "<th st=\"0\">" + ApplicationHelper.translate(userSession, "Description") + "</th>"
                                    + "<th st=\"0\">" + ApplicationHelper.translate(userSession, "Ref No") + "</th>"
                                    + "<th st=\"2\">" + ApplicationHelper.translate(userSession, "Debit") + "</th>"
                                    + "<th st=\"2\">" + ApplicationHelper.translate(userSession, "Credit") + "</th>" +
                                    (UTD_i == 0 ? "<th st=\"2\">" + ApplicationHelper.translate(userSession, "Balance") + "</th>" : "")
                                    + "</tr>"
                                    + "</thead>"
                                    + "<tbody>");
                }

                // The XML root element opens here and carries the page navigation. It is closed
                // after the Totals element in the second mode-2 block.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(sb, "<data>" + ApplicationHelper.pageNavXml(userSession, conn, pageNav, searchstr));

                }

                // the balance brought forward is the running balance stored with the transaction before the first listed one (its BLTID, BLTType)
                if (rsD.next()) {

                    // Only the first row of the ordered result is inspected. The opening-balance
                    // lookup works only when the first row carries a BLTID greater than zero.
                    if (rsD.getInt("BLTID") > 0) {

                        TBLID = rsD.getInt("BLTID") + "";
                        // BLTType picks the table that BLTID is an ID in: 2 is receipts, 10 is
                        // pvoucher, 8 and 9 are banktransfers, 5 is bankedcash, and 6 is
                        // bankwithdraws.
                        switch (rsD.getInt("BLTType")) {

                            case 2:
                                tableName = "receipts";
                                break;

                            case 10:
                                tableName = "pvoucher";
                                break;

                            case 8:
                            case 9:
                                tableName = "banktransfers";
                                break;

                            case 5:
                                tableName = "bankedcash";
                                break;

                            case 6:
                                tableName = "bankwithdraws";
                                break;

                        }


                        // The lookup is also restricted to this account, so the brought-forward
                        // figure is the BCurrentBal stored on that record for this account. For
                        // example, a first row with BLTType 6 and BLTID 41 reads the BCurrentBal
                        // of bankwithdraws ID 41.
                        String balanceQuery = "select  `BCurrentBal` from `" + tableName + "` where `ID`=" + TBLID + " and `BankAccID`='" + BankAccID + "'";
                        QueryResult rsB = conn.query(balanceQuery);
                        rsB.next();
                        balance = rsB.getDouble("BCurrentBal");
                        rsB.close();

                    }
                }


                // Rewinds the result because the peek above consumed the first row. Without this,
                // the loop below would skip the first transaction.
                rsD.beforeFirst();

                // A negative balance is shown in red, and zero or positive in green. The same rule
                // is applied to each row's running balance.
                if (balance < 0) {
                    colr = "red";
                } else {
                    colr = "green";
                }
                // The opening row is written only on the entry-date basis. In HTML mode its
                // balance cell is left empty when the balance is exactly 0.
                if (rpMode == 1) {
                    if (UTD_i == 0) {
                        ApplicationHelper.appendHtml(sb, "<tr><td></td><td></td><td>" + bankAccountInfo + "</td>"
                                + (UTD_i == 0 ? "\t          <td></td>" : "")
                                + "\t\t  <td class=\"red\"></td> \n" + "<td class=\"green\"></td> \n" +
                                "<td class=\"" + colr + "\">" + "" + (balance != 0 ? ApplicationHelper.formatMoney(balance, userSession.currencyCode(currencyCode)) : "") + "</td>   " + "</tr>");
                    }
                }

                // The XML opening row uses SN 0 and writes "0" instead of an empty value when the
                // balance is zero.
                if (rpMode == 2) {
                    if (UTD_i == 0) {
                        ApplicationHelper.appendHtml(sb, "<Result SN=\"" + SN + "\" "
                                + "Date=\"\" \n"
                                + "EntryDate=\"\" \n"
                                + "Description=\"" + bankAccountInfo + "\" "
                                + "RefNo=\"\" \n"
                                + "Debit=\"\" \n"
                                + "Credit=\"\"\n"
                                + "Currency=\"\" \n" +
                                (UTD_i == 0 ? "Balance=\"" + (balance != 0 ? ApplicationHelper.formatMoney(balance, userSession.currencyCode(currencyCode)) : "0") + "\" " : "")
                                + "class=\"" + colr + "\" "
                                + "/>\t");

                    }
                }

                // Starting from the brought-forward balance means an empty result carries down the
                // same figure that was brought forward.
                double closingBalance = balance;

                // Each row adds to the totals and overwrites closingBalance with the row's stored
                // Balance. The carried-down figure is therefore the last row's stored running
                // balance, not opening plus credits minus debits.
                while (rsD.next()) {


                    SN = SN + 1;

                    totCredit += rsD.getDouble("Credit");
                    totDebit += rsD.getDouble("Debit");
                    closingBalance = rsD.getDouble("Balance");

                    colr = (closingBalance < 0) ? "red" : "green";

                    // In HTML, the entry date comes before the transaction date, and both use
                    // DateTime_ as the time part. Description and RefNo pass through htmlSafe, and
                    // amounts are formatted with the currency code.
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(sb, "<tr><td>" + ApplicationHelper.formatDateTime(userSession.dateFormat, userSession.timeZone(), rsD.getString("DateTime"), rsD.getString("DateTime_"))
                                + "</td>" + "<td>" + ApplicationHelper.formatDateTime(userSession.dateFormat, userSession.timeZone(), rsD.getString("TDate"), rsD.getString("DateTime_")) + "</td>"
                                + "<td>" + ApplicationHelper.htmlSafe(rsD.getString("Description")) + "</td>"
                                + "<td>" + ApplicationHelper.htmlSafe(rsD.getString("RefNo")) + "</td>"
                                + "<td class=\"red\">" + ApplicationHelper.formatMoney(rsD.getDouble("Debit"), userSession.currencyCode(currencyCode)) + "</td> \n" + "<td class=\"green\">" + ApplicationHelper.formatMoney(rsD.getDouble("Credit"), userSession.currencyCode(currencyCode)) + "</td> \n" + (UTD_i == 0 ? "<td class=\"" + colr + "\">" + ApplicationHelper.formatMoney(rsD.getDouble("Balance"), userSession.currencyCode(currencyCode)) + "</td>   " : "") + "</tr>");
                    }
                    // In XML, Debit, Credit and Balance are plain numbers with two decimals, and
                    // the currency code goes in a separate Currency attribute.
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(sb, "<Result SN=\"" + SN + "\" "
                                + "Date=\"" + ApplicationHelper.formatDateTime(userSession.dateFormat, userSession.timeZone(), rsD.getString("TDate"), rsD.getString("DateTime_")) + "\" "
                                + "EntryDate=\"" + ApplicationHelper.formatDateTime(userSession.dateFormat, userSession.timeZone(), rsD.getString("DateTime"), rsD.getString("DateTime_")) + "\" "
                                + "Description=\"" + ApplicationHelper.htmlSafe(rsD.getString("Description")) + "\" "
                                + "RefNo=\"" + ApplicationHelper.htmlSafe(rsD.getString("RefNo")) + "\" "
                                + "Debit=\"" + ApplicationHelper.formatDecimal(rsD.getDouble("Debit"), 2) + "\" "
                                + "Credit=\"" + ApplicationHelper.formatDecimal(rsD.getDouble("Credit"), 2) + "\" "
                                + "Currency=\" " + userSession.currencyCode(currencyCode) + "\" "
                                + (UTD_i == 0 ? "Balance=\"" + ApplicationHelper.formatDecimal(rsD.getDouble("Balance"), 2) + "\" " : "")
                                + "class=\"" + colr + "\" "
                                + "/>\t");
                    }
                }


                // Closes the table opened in the mode-1 header, then appends the page navigation
                // built from the same search string.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(sb, "</tbody></table></div>");

                    ApplicationHelper.appendHtml(sb, ApplicationHelper.pageNavHtml(userSession, conn, pageNav, searchstr));


                    // The summary pairs the account details on the left with the period and totals
                    // on the right. Brought Forward is shown only on the entry-date basis with a
                    // non-zero balance, and Carried Down only on the entry-date basis.
                    ApplicationHelper.appendHtml(sb,

                            "<div class=\"col-sm-6\" >"+
                            "          <table class=\"table table-condensed table-striped table-hover\" >"
                                    + "<tr><td>" + ApplicationHelper.translate(userSession, "Bank Account") + "-ID" + ":</td>" + "<td>" + rs.getString("ID") + "</td>" + "</tr>"
                                    + "<tr>" +
                                    "<td>" + ApplicationHelper.translate(userSession, "Account Number") + ":</td>" + "<td>" + ApplicationHelper.htmlSafe(rs.getString("AccNumber")) + "</td>" +
                                    "</tr>"
                                    + "<tr>" + "<td>" + ApplicationHelper.translate(userSession, "Bank Name") + ":</td>" + "<td>" + ApplicationHelper.htmlSafe(rs.getString("BankName")) + "</td>" + "</tr>"
                                    + "<tr>" +
                                    "<td>" + ApplicationHelper.translate(userSession, "Account Type") + ":</td>" +
                                    "<td>" + ApplicationHelper.htmlSafe(rs.getString("AccType")) + "</td>" +
                                    "</tr>"
                                    + "<tr>" + "<td>" + ApplicationHelper.translate(userSession, "Account Name") + ":</td>" + "<td>" + ApplicationHelper.htmlSafe(rs.getString("AccName")) + "</td>" + "</tr>"
                                    + "<tr>" + "<td>" + ApplicationHelper.translate(userSession, "Currency") + ":</td>" + "<td>" + userSession.currencyCode(rs.getInt("Currency")) + "</td>" + "</tr>"
                                    +
                                    "</table>" +
                                    "</div>" +

                                    "<div class=\"col-sm-6\" >" +


                                    "          <table class=\"table table-condensed table-striped table-hover\" >" +

                                    "<tr>" + "<td    >" + ApplicationHelper.translate(userSession, "Duration of time") + ":</td>" +
                                    "<td class=\"bold\" >" + ApplicationHelper.formatDateTime(userSession.dateFormat, userSession.timeZone(), startDate, "") + "  TO  " + ApplicationHelper.formatDateTime(userSession.dateFormat, userSession.timeZone(), stopDate, "") + "</td>" +

                                    "</tr>"
                                    + ((UTD_i == 0) && (balance != 0) ? "             <tr><td>" + ApplicationHelper.translate(userSession, "Balance") + " " + ApplicationHelper.translate(userSession, "Brought Forward") + ":</td>"
                                    + "<td class=\"bold\" >" + ApplicationHelper.formatMoney(balance, userSession.currencyCode(currencyCode)) + "</td>" + "</tr>" : "")
                                    + "<tr>"
                                    + "<td    >" + ApplicationHelper.translate(userSession, "Total") + " "
                                    + ApplicationHelper.translate(userSession, "Transactions") + ":</td>" +
                                    "<td class=\"bold\" >" + ApplicationHelper.formatCount(SN) + "</td>" +
                                    "</tr>"
                                    + "<tr>" + "<td>" + ApplicationHelper.translate(userSession, "Total") + " " + ApplicationHelper.translate(userSession, "Debit") + ":</td>" + "<td class=\"bold\" >" + ApplicationHelper.formatMoney(totDebit, userSession.currencyCode(currencyCode)) + "</td>" + "</tr>"
                                    + "<tr>" +
                                    "<td>" + ApplicationHelper.translate(userSession, "Total") + " " + ApplicationHelper.translate(userSession, "Credit") + ":</td>" +
                                    "<td class=\"bold\" >" + ApplicationHelper.formatMoney(totCredit, userSession.currencyCode(currencyCode)) + "</td>" +
                                    "</tr>"
                                    + (UTD_i == 0 ? "<tr><td>" + ApplicationHelper.translate(userSession, "Balance") + " "
                                    + ApplicationHelper.translate(userSession, "Carried Down") + ":</td>" +
                                    "<td class=\"bold\" >" + ApplicationHelper.formatMoney(closingBalance, userSession.currencyCode(currencyCode)) + "</td>" + "</tr>" : "")
                                    + "</table>" +
                                    "</div>"
                    );
                }

                // The Totals element mirrors the HTML summary. The brought-forward and
                // carried-down attributes are written only when UTD is 0, and the element also
                // closes the data root.
                if (rpMode == 2) {

                    ApplicationHelper.appendHtml(sb,
                            "<Totals \n" +
                                    (UTD_i == 0 ?
                                            " \t\tbaalancebroughtforward=\"" + ApplicationHelper.formatDecimal(balance, 2) + "\" " : "")
                                    + " \t\tTotalTransactions=\"" + ApplicationHelper.formatCount(SN) + "\" " +
                                    "      TotalDebit=\"" + ApplicationHelper.formatDecimal(totDebit, 2) + "\" " +
                                    "      TotalCredit=\"" + ApplicationHelper.formatDecimal(totCredit, 2) + "\" "
                                    + (UTD_i == 0 ? "      BalanceC_O=\"" + ApplicationHelper.formatDecimal(closingBalance, 2) + "\" " : "") +
                                    "      Currency=\"" + userSession.currencyCode(currencyCode) + "\" " +
                                    "     \n" +
                                    " />" +
                                    "</data>"
                    );
                }
                // Both results are closed only on this successful path, after every read from rs
                // has finished.
                rsD.close();
                rs.close();


                break;

            // Modes 4 and 5 leave sb empty, and the final renderPage call still runs with it.
            case 4:
            case 5:
                break;

            // Any other rpMode renders the parameter form that later submits the fields read in
            // modes 1 to 3.
            default:

                ApplicationHelper.writeHiddenFields(sb, userSession, scriptName,
                        new String[]{});
                // Changing the selected account empties the element whose id is the script name
                // followed by "datatarget", so a statement shown earlier is cleared.
                ApplicationHelper.writeAccountPicker(sb, userSession, "bankaccountpicker", "BankAccID",
                        ApplicationHelper.translate(userSession, "Bank Account") + "-ID",
                        new String[]{"onchangecallback", "$('#" + scriptName + "datatarget').empty();"});
                ApplicationHelper.writeDateRange(sb, userSession);


                // Radio values 0 and 1 become the UTD parameter. Entry Date (0) is checked by
                // default, which selects the running-balance layout.
                ApplicationHelper.writeRadioGroup(sb, userSession, ApplicationHelper.translate(userSession, "Date") + " " + ApplicationHelper.translate(userSession, "parameter") + " " + ApplicationHelper.translate(userSession, "to") + " " + ApplicationHelper.translate(userSession, "use"), "<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"0\"  checked    />" + ApplicationHelper.translate(userSession, "Entry Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"1\"  />" + ApplicationHelper.translate(userSession, "Transaction Date"));
                ApplicationHelper.writeSubmitButton(sb, userSession, scriptName, ApplicationHelper.translate(userSession, "Get") + " " + ApplicationHelper.translate(userSession, "Statement"));

                break;

        }

        // Runs for every mode, with the page title, the buffered body and rpMode.
        ApplicationHelper.renderPage(request, response, conn, userSession,
                ApplicationHelper.translate(userSession, "Bank Account") + " " + ApplicationHelper.translate(userSession, "Statement"),
                sb, rpMode);

    }


    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Returns the same name that the @WebServlet annotation gives this servlet.
        return "Fin_BankStatement";
    }

}
