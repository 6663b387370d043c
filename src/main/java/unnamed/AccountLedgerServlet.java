/*
 * Builds an account ledger report for a date range, with the output chosen by the rpMode request
 * parameter. In modes 1 to 3, an AccountID of 0 gives a summary of every account, with its stored
 * opening snapshot, the period debits and credits, and its stored closing snapshot. Any other
 * AccountID lists that account's entries in value-date order, with a running balance and totals.
 * Mode 1 writes HTML tables and mode 2 writes a <data> block of elements. The default mode writes
 * a form with an account picker for requesting the report, and every path except a missing account
 * ends in writePage.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to show an account ledger
 */
@WebServlet(name = "Account_Ledger", urlPatterns = {"/Account_Ledger", "/Account_Ledger.jsp"})
public class AccountLedgerServlet extends ApplicationServlet {

    // Invoked through ApplicationServlet with an open connection and the user's session. Request
    // preparation and the access check on 514 run first, so every mode passes through them before
    // any report query is issued.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.prepareRequest(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "514", true);
        QueryResult rs;
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder pageBuffer = new StringBuilder();
        // Modes 1, 2 and 3 share the report code, but output is only appended under explicit
        // checks for 1 or 2. Modes 4 and 5 append nothing, and every other value falls to the
        // request form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:{
                String osql ="", v1 ="";
                // Both dates are placed between quotes in the SQL comparisons below, and the
                // summary and the ledger use the same pair.
                String startDate = ApplicationHelper.getStartDate(request, session);
                String stopDate = ApplicationHelper.getStopDate(request, session);
                // An AccountID of 0 selects the all-accounts summary, and any other value selects
                // the detailed ledger of that one account.
                int AccountID = ApplicationHelper.getIntParam(request, "AccountID");
                if (AccountID == 0) {
                    // Joins each account to its type with no status filter, so every account that
                    // has a matching type row gets a summary row.
                    rs = db.query(" select * from `accounts`,`accounttypes` where `accounts`.`AccountType`=`accounttypes`.`TypeID`");
                    if (rpMode == 1)  {
                    ApplicationHelper.appendOutput(pageBuffer,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">ID</th><th st=\"0\">" + ApplicationHelper.translate(session, "Code") + "</th>");
                    ApplicationHelper.appendOutput(pageBuffer,"<th st=\"0\">" + ApplicationHelper.translate(session, "Name") + "</th>");
                    ApplicationHelper.appendOutput(pageBuffer,"<th st=\"0\">" + ApplicationHelper.translate(session, "Opening Balance") + "</th>");
                    ApplicationHelper.appendOutput(pageBuffer,"<th st=\"0\">" + ApplicationHelper.translate(session, "Debit") + "</th>");
                    ApplicationHelper.appendOutput(pageBuffer,"<th st=\"0\">" + ApplicationHelper.translate(session, "Credit") + "</th>");
                    ApplicationHelper.appendOutput(pageBuffer,"<th st=\"2\">" + ApplicationHelper.translate(session, "Balance") + "</th></tr></thead>");
                    ApplicationHelper.appendOutput(pageBuffer,"<tbody>");
                    }
                    if (rpMode == 2) {
                        ApplicationHelper.appendOutput(pageBuffer,"<data>");
                    }
                    // Runs three more queries for each account: the opening snapshot, the closing
                    // snapshot and the period sums. The figures are reset to 0 on every pass, so
                    // an account with no data shows zeros rather than the previous account's
                    // values.
                    while (rs.next()) {
                        double OpeningBal = 0, Debit = 0, Credit = 0, CarryDown = 0;
                        // The opening balance is the Balance of the latest account_bal row dated
                        // strictly before startDate. If no such row exists, it stays 0.
                        QueryResult rsbal = db.query("select  `Balance` from `account_bal` where `AccountID`= " + rs.getString("ID")
                                + " and `Date`<'" + startDate + "' order by `Date` desc limit 1");
                        if (rsbal.getRowCount() > 0) {
                            rsbal.next();
                            OpeningBal = rsbal.getDouble("Balance");
                        }
                        rsbal.close();
                        // The closing figure uses <= so that a snapshot dated exactly on stopDate
                        // counts. It comes from the stored snapshot, not from the opening balance
                        // plus period movements.
                        rsbal = db.query("select  `Balance` from `account_bal` where `AccountID`= " + rs.getString("ID")
                                + " and `Date`<='" + stopDate + "' order by `Date` desc limit 1");
                        if (rsbal.getRowCount() > 0) {
                            rsbal.next();
                            CarryDown = rsbal.getDouble("Balance");
                        }
                        rsbal.close();
                        // Sums Amount over this account's entries whose journal ValueDate lies in
                        // the inclusive range. Grouping by CType yields at most one row per CType
                        // value.
                        osql = " select sum(`Amount`) as `Value`,`CType` from `account_entries`,`account_journal` where `account_entries`.`JournalID`=`account_journal`.`ID` and `AccountID`= " + rs.getString("ID") + " and `ValueDate` BETWEEN '" + startDate + "'  and '" + stopDate + "' ";

                        QueryResult rsink = db.query(osql + " group by `CType`");
                        while (rsink.next()) {
                            // CType 0 fills Debit, and any other CType fills Credit. If several
                            // non-zero CType values occur, each later row overwrites Credit
                            // instead of adding to it.
                            if (rsink.getInt("CType") == 0) {
                                Debit = rsink.getDouble("Value");
                            } else {
                                Credit = rsink.getDouble("Value");
                            }
                        }
                        rsink.close();
                        // Only mode 1 writes a row per account. Code and Name are HTML-escaped,
                        // and the four amounts are formatted in the session's currency.
                        if (rpMode == 1) {
                            ApplicationHelper.appendOutput(pageBuffer,"<tr><td>" + rs.getString("ID") + "</td>");
                            ApplicationHelper.appendOutput(pageBuffer,"<td>" + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>");
                            ApplicationHelper.appendOutput(pageBuffer,"<td>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + "</td>");
                            ApplicationHelper.appendOutput(pageBuffer,"<td>" + ApplicationHelper.formatAmount(OpeningBal, session.getCurrencyCode()) + "</td>");
                            ApplicationHelper.appendOutput(pageBuffer,"<td>" + ApplicationHelper.formatAmount(Debit, session.getCurrencyCode()) + "</td>");
                            ApplicationHelper.appendOutput(pageBuffer,"<td>" + ApplicationHelper.formatAmount(Credit, session.getCurrencyCode()) + "</td>");
                            ApplicationHelper.appendOutput(pageBuffer,"<td>" + ApplicationHelper.formatAmount(CarryDown, session.getCurrencyCode()) + "</td></tr>");
                        }
                    }
                    if (rpMode == 1) {
                        ApplicationHelper.appendOutput(pageBuffer,"</tbody></table></div>");
                    }
                    if (rpMode == 2) {
                        ApplicationHelper.appendOutput(pageBuffer,"</data>");
                    }
                    rs.close();
                } else {
                    // Fetches the chosen account with its type. When no row comes back, the else
                    // branch below reports the account as not found.
                    rs = db.query(" select * from `accounts`,`accounttypes` where `accounts`.`AccountType`=`accounttypes`.`TypeID` and `ID`='" + AccountID + "'");
                    if (rs.next()) {
                        double OpeningBal = 0, Balance;
                        Balance = 0;
                        String BalComment = "";
                        // Entries are ordered by value date, then by JournalID, so entries on the
                        // same day appear in journal order. The running balance accumulates in
                        // that same order.
                        QueryResult rsin = db.query(" select `account_entries`.*,`ValueDate`,`Description` from `account_entries`,`account_journal`"
                                + " where `account_entries`.`JournalID`=`account_journal`.`ID` and `AccountID`= '" + AccountID + "' "
                                + "and `ValueDate` BETWEEN '" + startDate + "'  and '" + stopDate + "' order by `ValueDate` asc, `JournalID` asc");
                        // SN counts the listed entries and later becomes Total Transactions. Debit
                        // and Credit collect the column totals for the period.
                        int SN = 0, clr = 0;
                        double Debit = 0, Credit = 0, CarryDown = 0;
                        if (rpMode == 1) {
                            ApplicationHelper.appendOutput(pageBuffer,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"3\">" + ApplicationHelper.translate(session, "Date") + "</th>");
                            ApplicationHelper.appendOutput(pageBuffer,"<th st=\"0\">" + ApplicationHelper.translate(session, "Ref No") + "</th>");
                            ApplicationHelper.appendOutput(pageBuffer,"<th st=\"0\">" + ApplicationHelper.translate(session, "Description") + "</th>");
                            ApplicationHelper.appendOutput(pageBuffer,"<th st=\"2\">" + ApplicationHelper.translate(session, "Debit") + "</th>");
                            ApplicationHelper.appendOutput(pageBuffer,"<th st=\"2\">" + ApplicationHelper.translate(session, "Credit") + "</th>");
                            ApplicationHelper.appendOutput(pageBuffer,"<th st=\"2\">" + ApplicationHelper.translate(session, "Balance") + "</th></tr></thead>");
                            ApplicationHelper.appendOutput(pageBuffer,"<tbody>");
                        }
                        if (rpMode == 2) {
                            ApplicationHelper.appendOutput(pageBuffer,"<data>");
                        }
                        // Applies the same strictly-before-startDate snapshot rule as the summary,
                        // but also keeps the snapshot's Date for the brought-forward text. With no
                        // snapshot, BalComment stays empty and the opening balance is 0.
                        QueryResult rsbal = db.query("select  * from `account_bal` where `AccountID`= " + AccountID + " and `Date`<'" + startDate + "' order by `Date` desc limit 1");
                        if (rsbal.getRowCount() > 0) {
                            rsbal.next();
                            OpeningBal = rsbal.getDouble("Balance");
                            BalComment = "Balance Brought Forward from " + rsbal.getString("Date");
                            }
                        rsbal.close();
                        // The running balance starts from the opening snapshot, so each entry row
                        // shows the balance after that entry.
                        Balance = OpeningBal;
                        if (rpMode == 1) {
                            // The first table row carries only the brought-forward text and the
                            // opening balance, with empty date, description and amount cells.
                            ApplicationHelper.appendOutput(pageBuffer,"<tr><td></td><td>" + BalComment + "</td>"
                                    + "\t          <td></td>"
                                    + "\t\t  <td></td> \n"
                                    + "<td></td> \n"
                                    + "<td>" + ApplicationHelper.formatAmount(OpeningBal, session.getCurrencyCode()) + "</td>   ");
                            ApplicationHelper.appendOutput(pageBuffer,"</tr>");
                        }
                        if (rpMode == 2) {
                            // The opening element uses SN 0 and leaves Date, RefNo, Debit and
                            // Credit empty, which sets it apart from the entries that follow,
                            // numbered from 1.
                            ApplicationHelper.appendOutput(pageBuffer,"<Result SN=\"" + SN + "\" "
                                    + "Date=\"\" \n"
                                    + "Description=\"" + BalComment + "\" "
                                    + "RefNo=\"\" \n"
                                    + "Debit=\"\" \n"
                                    + "Credit=\"\"\n"
                                    + "Currency=\" " + session.getCurrencyCode() + "\" "
                                    + "Balance=\"" + ApplicationHelper.formatDecimal(OpeningBal, 2) + "\" " + "/>\t");
                        }
                        while (rsin.next()) {
                            if (clr == 1) {
                                clr = 0;
                            } else {
                                clr = 1;
                            }
                            // SN is incremented before output, so the first entry is numbered 1,
                            // and after the loop SN equals the number of entries read.
                            SN++;
                            // Each entry fills exactly one of Damt and Camt, and the other stays
                            // 0, so each row shows its amount in a single column.
                            double Damt = 0, Camt = 0;
                            // Mode 0 lowers the running balance, any other mode raises it
                            if (rsin.getInt("CType") == 0) {
                                // CType only decides the column and the total, while Mode decides
                                // the sign. For example, an opening balance of 100, then a debit
                                // of 30 with Mode 1, gives 130. A following credit of 20 with Mode
                                // 0 then gives 110, with Total Debit 30 and Total Credit 20.
                                Damt = rsin.getDouble("Amount");
                                Debit += Damt;
                                if (rsin.getInt("Mode") == 0) {
                                    Balance -= Damt;
                                } else {
                                    Balance += Damt;
                                }
                            } else {
                                Camt = rsin.getDouble("Amount");
                                Credit += Camt;
                                if (rsin.getInt("Mode") == 0) {
                                    Balance -= Camt;
                                } else {
                                    Balance += Camt;
                                }
                            }
                            if (rpMode == 1) {
                                ApplicationHelper.appendOutput(pageBuffer,"<tr><td>" + rsin.getString("ValueDate") + "</td>");
                                ApplicationHelper.appendOutput(pageBuffer,"<td>" + rsin.getString("JournalID") + "</td>");
                                // The description cell is clickable, and its onclick passes the
                                // cell's text to a page script function.
                                ApplicationHelper.appendOutput(pageBuffer,"<td class='link'  onclick='pU.gueselinkpop($(this).text())'>" + rsin.getString("Description") + "</td>");
                                ApplicationHelper.appendOutput(pageBuffer,"<td>" + ApplicationHelper.formatAmount(Damt, session.getCurrencyCode()) + "</td> \n");
                                ApplicationHelper.appendOutput(pageBuffer,"<td>" + ApplicationHelper.formatAmount(Camt, session.getCurrencyCode()) + "</td> \n");
                                ApplicationHelper.appendOutput(pageBuffer,"<td>" + ApplicationHelper.formatAmount(Balance, session.getCurrencyCode()) + "</td>   ");
                                ApplicationHelper.appendOutput(pageBuffer,"</tr>");
                            }
                            if (rpMode == 2) {
                                // Each entry becomes one Result element whose amounts use
                                // two-decimal formatting rather than currency formatting. The
                                // currency code is given in its own attribute.
                                ApplicationHelper.appendOutput(pageBuffer,"<Result SN=\"" + SN + "\" "
                                        + "Date=\"" + rsin.getString("ValueDate") + "\" "
                                        + "Description=\"" + ApplicationHelper.escapeHtml(rsin.getString("Description")) + "\" "
                                        + "RefNo=\"" + rsin.getString("RefNo") + "\" "
                                        + "Debit=\"" + ApplicationHelper.formatDecimal(Damt, 2) + "\" "
                                        + "Credit=\"" + ApplicationHelper.formatDecimal(Camt, 2) + "\" "
                                        + "Currency=\" " + session.getCurrencyCode() + "\" "
                                        + "Balance=\"" + ApplicationHelper.formatDecimal(Balance, 2) + "\" " + "/>\t");
                            }
                        }
                        // After the entry table come two side panels, built from the still-open
                        // account row rs: one with the account details and one with the period
                        // figures.
                        if (rpMode == 1) {
                            ApplicationHelper.appendOutput(pageBuffer,"</tbody></table></div>");
                            ApplicationHelper.appendOutput(pageBuffer,"<div class=\"col-sm-6\" >");
                            ApplicationHelper.appendOutput(pageBuffer,"          <table class=\"table table-condensed table-striped table-hover\" >"
                                    + "<tr><td>" + ApplicationHelper.translate(session, "Account") + "-ID" + ":</td>"
                                    + "<td>" + rs.getString("ID") + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + ApplicationHelper.translate(session, "Type") + " :</td>"
                                    + "<td>" + rs.getString("TypeName") + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + ApplicationHelper.translate(session, "Code") + " :</td>"
                                    + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + ApplicationHelper.translate(session, "Name") + ":</td>"
                                    + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + "</td>"
                                    + "</tr>"
                                    + "</table>"
                                    + "</div>"
                                    + "<div class=\"col-sm-6\" >");
                            ApplicationHelper.appendOutput(pageBuffer,"          <table class=\"table table-condensed table-striped table-hover\" >"
                                    + "<tr>"
                                    + "<td    >" + ApplicationHelper.translate(session, "Duration of time") + ":</td>"
                                    + "<td class=\"bold\" >" + startDate + "  TO  " + stopDate + "</td>"
                                    + "</tr>");
                            // The brought-forward line appears only when the opening balance is
                            // non-zero. A zero opening balance, whether stored or defaulted, hides
                            // it.
                            if (OpeningBal != 0) {
                                ApplicationHelper.appendOutput(pageBuffer,"             <tr><td>" + ApplicationHelper.translate(session, "Balance Brought Forward") + ":</td>"
                                        + "<td class=\"bold\" >" + ApplicationHelper.formatAmount(OpeningBal, session.getCurrencyCode()) + "</td>"
                                        + "</tr>");
                            }
                            // Balance Carried Down here is the running balance after the last
                            // entry. The summary instead reads the stored snapshot on or before
                            // stopDate, so the two figures can differ.
                            ApplicationHelper.appendOutput(pageBuffer,"<tr>"
                                    + "<td    >" + ApplicationHelper.translate(session, "Total Transactions") + ":</td>"
                                    + "<td class=\"bold\" >" + ApplicationHelper.formatNumber(SN) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + ApplicationHelper.translate(session, "Total Debit") + ":</td>"
                                    + "<td class=\"bold\" >" + ApplicationHelper.formatAmount(Debit, session.getCurrencyCode()) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + ApplicationHelper.translate(session, "Total Credit") + ":</td>"
                                    + "<td class=\"bold\" >" + ApplicationHelper.formatAmount(Credit, session.getCurrencyCode()) + "</td>"
                                    + "</tr>"
                                    + "<tr>"
                                    + "<td>" + ApplicationHelper.translate(session, "Balance Carried Down") + ":</td>"
                                    + "<td class=\"bold\" >" + ApplicationHelper.formatAmount(Balance, session.getCurrencyCode()) + "</td>"
                                    + "</tr>"
                                    + "</table>"
                                    + "</div>");

                        }
                        if (rpMode == 2) {
                            // The Totals element repeats the side-panel figures and closes the
                            // <data> block opened before the entries.
                            ApplicationHelper.appendOutput(pageBuffer,"<Totals \n \t\t"
                                    + "baalancebroughtforward=\"" + ApplicationHelper.formatDecimal(OpeningBal, 2) + "\" "
                                    + " \t\tTotalTransactions=\"" + ApplicationHelper.formatNumber(SN) + "\" "
                                    + "      TotalDebit=\"" + ApplicationHelper.formatDecimal(Debit, 2) + "\" "
                                    + "      TotalCredit=\"" + ApplicationHelper.formatDecimal(Credit, 2) + "\" "
                                    + "      BalanceC_O=\"" + ApplicationHelper.formatDecimal(Balance, 2) + "\" "
                                    + "      Currency=\"" + session.getCurrencyCode() + "\" "
                                    + "     \n" + " />"
                                    + "</data>");
                        }
                        // Both result sets are closed only after all output, because the account
                        // row rs is still read by the mode 1 side panels.
                        rsin.close();
                        rs.close();
                    } else {
                        // For a missing account, the code closes the query, queues an error and
                        // appends a reply. It then returns, so writePage is skipped for this
                        // request.
                        rs.close();
                        session.showError("Account record not found");
                        ApplicationHelper.appendReply(pageBuffer, session, null);
                        return;
                    }
                }
            }
            break;
            // Modes 4 and 5 append nothing and go straight to writePage with an empty buffer.
            case 4:
            case 5:
                break;
            default:
                ApplicationHelper.appendToolbar(pageBuffer, session, scriptName, new String[]{});
                String ActID = "", ActDesc = "";
                // The ID and Desc parameters pre-fill the picker, but only when ID is non-empty.
                // Otherwise both stay empty strings.
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "ID"))) {
                    ActID = ApplicationHelper.getParam(request, "ID");
                    ActDesc = ApplicationHelper.getParam(request, "Desc");
                }
               
                ApplicationHelper.writeIntro(pageBuffer, session);
                ApplicationHelper.appendOutput(pageBuffer,"<div class=\"callout callout-info\"><p>" + ApplicationHelper.translate(session, "To view  for a specific account, you can specify the account below") + "</p></div>");
                // The picker writes the AccountID field, the same parameter the report modes read.
                // Its change callback empties the element named after scriptName plus datatarget,
                // which clears any previous report when another account is picked.
                ApplicationHelper.writePicker(pageBuffer, session, "accountpicker", "AccountID", ActID, ApplicationHelper.translate(session, "Accont") + "-ID", ActDesc, new String[]{"onchangecallback", "$('#" + scriptName + "datatarget').empty();"});
                ApplicationHelper.writeSubmitButton(pageBuffer, session, scriptName, ApplicationHelper.translate(session, "Get Ledger"));
        }
        // Every path that reaches this point hands its buffer and rpMode to writePage. The title
        // joins the fixed text with the translated word.
        ApplicationHelper.writePage(request, response, db, session, "General Accounts" + ApplicationHelper.translate(session, "Ledger"), pageBuffer, rpMode);
    }

    // Returns the same string as the name given in the @WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Account_Ledger";
    }
}
