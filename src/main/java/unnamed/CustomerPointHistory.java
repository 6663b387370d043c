/*
 * Shows one customer's points history from the pointslog table over a date range. In modes 1 to 3
 * it validates the CustomerID parameter and loads that customer, limited to the current user's
 * customers without privilege 80. It takes the last Balance recorded before the start date as the
 * brought-forward amount, then walks the period's rows in date order, adding each row's Points to
 * a running total. Mode 1 writes an HTML table and a two-part summary. Mode 2 writes Result
 * elements and a Totals element inside a data element, and mode 3 runs the queries but writes no
 * rows. Any other mode except 4 and 5 renders a customer picker and date range form.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Cust_PointHistory", urlPatterns = {"/Cust_PointHistory",  "/Cust_PointHistory.jsp"})
public class CustomerPointHistory extends ApplicationServlet {

    // SneakyThrows lets checked exceptions leave renderPage without a throws clause; nothing here
    // catches them, so a ValidationException thrown below ends the method before the final
    // renderPage call.
    @Override
    @SneakyThrows
    public void renderPage(
            HttpServletRequest request, HttpServletResponse response, DbConnection globalconnection, UserSession s) {
        ApplicationHelper.checkAccess(request, response, s, globalconnection);
        // Access is checked for the session and then against code "142".
        ApplicationHelper.checkAccess(request, s, globalconnection, "142", true);
        final String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder reply = new StringBuilder();
        final int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String cID = ApplicationHelper.getParamValue(request, "CustomerID");

                // Blank and non-numeric IDs get the same message; " 42 " is trimmed and parsed to
                // 42, while "42a" throws NumberFormatException and is rejected.
                if (ApplicationHelper.isEmpty(cID)) {
                    throw new ValidationException(s.getCustomerLabel() + " not specified");
                }
                long customerId;
                try {
                    customerId = Long.parseLong(cID.trim());
                } catch (NumberFormatException ex) {
                    throw new ValidationException(s.getCustomerLabel() + " not specified");
                }
                // customerId is a long at this point, so only its decimal digits are joined into
                // the query text.
                String custQ = "SELECT * FROM `customers` where `ID`=" + customerId;
                // Without privilege 80 the customer must also belong to the current user;
                // otherwise no row is found and the else branch runs.
                if (!s.hasPrivilege(80)) {
                    custQ += " and `UserID`=" + s.getUserId();
                }
                QueryResult custRecords = globalconnection.query(custQ);

                if (custRecords.next()) {
                    String paramString = "";
                    String periodDisplay = "";
                    String startDate = ApplicationHelper.getStartDate(request, s);
                    String endDate = ApplicationHelper.getStopDate(request, s);
                    double amtBroughtForward = 0;
                    String balanceBroughtForwardStr = "";
                    // The brought-forward amount is the Balance of the highest-ID pointslog row
                    // dated before startDate, so ordering by ID rather than DateTime picks the
                    // most recently inserted earlier row. With no such row the amount stays 0 and
                    // the caption stays empty.
                    QueryResult lastLine = globalconnection.query("select `Balance` from `pointslog` where `CustomerID`=? and `DateTime`<? order by `ID` DESC limit 1", "" + customerId, startDate);
                    if (lastLine.next()) {
                        amtBroughtForward = lastLine.getDoubleValue("Balance");
                        balanceBroughtForwardStr = ApplicationHelper.translateCaption(s, "Balance Brought Forward");
                    }

                    // Description and Rate are built in SQL: PType 1 reads as an addition and any
                    // other value as a subtraction. PType -1 shows the rate as "Rate1 Point(s) =
                    // symbol Rate2" and other types show "symbol Rate2 = Rate1 Point(s)". Value
                    // converts points to money as Points / Rate1 * Rate2, e.g. 50 points with
                    // Rate1 10 and Rate2 2 give 10.
                    String Query = ""
                            + " select *,if (`PType`=1,'Addition(" + s.getReferenceLabel() + "-amount)','Subtraction(Discount-given)' ) as `Description` "
                            + ",if (`PType`=-1,concat(`Rate1`,' Point(s) = " + s.getCurrencySymbol() + "',`Rate2`),concat('" + s.getCurrencySymbol() + "',`Rate2`,' = ',`Rate1`,' Point(s)') ) as `Rate` "
                            + ",(`Points`/`Rate1`)*`Rate2` as `Value` "
                            + " from `pointslog` "
                            + "where `CustomerID`= '" + customerId + "' and `DateTime` BETWEEN '" + startDate + "'"
                            + "  and '" + endDate + "'";
                    // Rows come in DateTime order with DateTime_ breaking ties, so the last row
                    // read carries the period's final Balance.
                    Query += "  order by `DateTime` ASC,`DateTime_` ASC";
                    QueryResult ledgerLines = globalconnection.query(Query);
                    // transactionCount numbers the period's rows, and currentBalance starts at the
                    // brought-forward amount so a period with no rows carries that amount down
                    // unchanged.
                    int transactionCount = 0; //counter for the transactions
                    int toggler = 0;
                    double totCredit = 0, totDebit = 0, currentBalance = amtBroughtForward;
                    // Only mode 1 writes HTML and only mode 2 writes the data element, so mode 3
                    // produces no rows or totals.
                    if (rpMode == 1) {
                        ApplicationHelper.writeHtml(reply,
                                "<div  class=\"scrolldiv table-responsive\">"
                                + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                + "<thead>"
                                + "<tr>"
                                + "<th st=\"3\">" + ApplicationHelper.translateCaption(s, "Date") + "</th>"
                                + "<th st=\"0\">" + ApplicationHelper.translateCaption(s, "Description") + "</th>"
                                + "<th st=\"0\">" + ApplicationHelper.translateCaption(s, s.getReferenceLabel()) + " iD</th> "
                                + "<th st=\"2\">" + ApplicationHelper.translateCaption(s, "Points") + "</th>"
                                + "<th st=\"2\">" + ApplicationHelper.translateCaption(s, "Rate") + "</th>"
                                + "<th st=\"2\">" + ApplicationHelper.translateCaption(s, "Value") + "</th>"
                                + "<th st=\"2\">" + ApplicationHelper.translateCaption(s, "Points Balance") + "</th>"
                                + "</tr>"
                                + "</thead>"
                                + "<tbody>"
                        );
                    }
                    // The data element opened here is closed at the end of the Totals output
                    // below.
                    if (rpMode == 2) {
                        ApplicationHelper.writeHtml(reply, "<data>");
                    }
                    // An opening line is written only for a non-zero amount, so an earlier balance
                    // of exactly 0 looks the same as having no earlier row.
                    if (amtBroughtForward != 0) {
                        //there is a balance brought forward
                        String css = "";
                        // Negative balances are styled red, and zero or positive ones green.
                        if (amtBroughtForward < 0) {
                            css = "red";
                        } else {
                            css = "green";
                        }
                        if (rpMode == 1) {
                            ApplicationHelper.writeHtml(reply,
                                    "<tr>"
                                    + "<td></td>"
                                    + "<td>" + balanceBroughtForwardStr + "</td>"
                                    + "\t          <td></td>"
                                    + "\t          <td></td>"
                                    + "\t          <td></td>"
                                    + "\t          <td></td>"
                                    + "<td class=\"" + css + "\">" + ApplicationHelper.formatAmount(amtBroughtForward) + "</td>"
                                    + "</tr>");
                        }
                        if (rpMode == 2) {
                            // The opening Result carries SN 0 because transactionCount has not yet
                            // been incremented; its Date, RefNo, Points, Value and Rate are empty.
                            ApplicationHelper.writeHtml(reply, "<Result SN=\"" + transactionCount + "\" "
                                    + "Date=\"\" \n"
                                    + "Description=\"" + balanceBroughtForwardStr + "\" "
                                    + "RefNo=\"\" \n"
                                    + "Points=\"\"\n"
                                    + "Currency=\" " + s.getCurrencySymbol() + "\" "
                                    + "Balance=\"" + ApplicationHelper.formatDecimal(amtBroughtForward, 2) + "\" "
                                    + "Value=\"\"\n"
                                    + "Rate=\"\"\n"
                                    + "class=\"" + css + "\" "
                                    + "/>\t");
                        }
                    }
                    while (ledgerLines.next()) {
                        toggler = (toggler == 1) ? 0 : 1; //toggle it 
                        transactionCount++;
                        //add to credit or debit totals depending on the transaction type
                        if (ledgerLines.getInt("PType") == 1) {
                            totCredit += ledgerLines.getDoubleValue("Points");
                        } else {
                            totDebit += ledgerLines.getDoubleValue("Points");
                        }

                        // The row's stored Balance becomes the running balance rather than a sum
                        // computed here; after the loop it holds the last row's value.
                        currentBalance = ledgerLines.getDoubleValue("Balance");
                        String css = "";
                        if (currentBalance < 0) {
                            css = "red";
                        } else {
                            css = "green";
                        }
                        if (rpMode == 1) {
                            ApplicationHelper.writeHtml(reply,
                                    "<tr>"
                                    + "<td>" + ApplicationHelper.formatDateTime(s.dateFormat, s.getTimeZoneName(), ledgerLines.getString("DateTime") + " " + ledgerLines.getString("DateTime_")) + "</td>"
                                    + "<td>" + ledgerLines.getString("Description") + "</td>"
                                    + "\t          <td>"
                                    + "<a onclick=\"loadPrintPop('Sales_InvoicePrinter?ID=" + ledgerLines.getString("InvoiceID") + "&rto=1','" + ApplicationHelper.translateCaption(s, "Transaction Details") + ":" + ledgerLines.getString("InvoiceID") + "')\""
                                    + "title=\"" + ApplicationHelper.translateCaption(s, "View Transaction Details") + " ID:" + ledgerLines.getString("InvoiceID") + "\" "
                                    + " >" + ledgerLines.getString("InvoiceID") + "</a>"
                                    + "</td>"
                                    + "<td>" + ApplicationHelper.formatAmount(ledgerLines.getDoubleValue("Points")) + "</td>"
                                    + "<td>" + ledgerLines.getString("Rate") + "</td>"
                                    + "<td>" + ApplicationHelper.formatAmount(ledgerLines.getDoubleValue("Value"), s.getCurrencySymbol()) + "</td>"
                                    + "<td class=\"" + css + "\">" + ApplicationHelper.formatAmount(ledgerLines.getDoubleValue("Balance")) + "</td>"
                                    + "</tr>");
                        }
                        if (rpMode == 2) {
                            // Mode 2 formats Points, Balance and Value with two decimals, while
                            // mode 1 uses formatAmount; Rate and Description come straight from
                            // the SQL-built columns.
                            ApplicationHelper.writeHtml(reply, "<Result SN=\"" + transactionCount + "\" "
                                    + "Date=\"" + ApplicationHelper.formatDateTime(s.dateFormat, s.getTimeZoneName(), ledgerLines.getString("DateTime") + " " + ledgerLines.getString("DateTime_")) + "\" "
                                    + "Description=\"" + ledgerLines.getString("Description") + "\" "
                                    + "RefNo=\"" + ledgerLines.getString("InvoiceID") + "\" "
                                    + "Points=\"" + ApplicationHelper.formatDecimal(ledgerLines.getDoubleValue("Points"), 2) + "\" "
                                    + "Balance=\"" + ApplicationHelper.formatDecimal(ledgerLines.getDoubleValue("Balance"), 2) + "\" "
                                    + "Value=\"" + ApplicationHelper.formatDecimal(ledgerLines.getDoubleValue("Value"), 2) + "\" "
                                    + "Rate=\"" + ledgerLines.getString("Rate") + "\" "
                                    + "class=\"" + css + "\" "
                                    + "Currency=\"" + s.getCurrencySymbol() + "\" "
                                    + "/>\t");
                        }
                    }

                    // Closes the ledger table before the summary, which is built from the customer
                    // row loaded earlier and the totals collected in the loop.
                    if (rpMode == 1) {
                        ApplicationHelper.writeHtml(reply, "</tbody></table></div>");
                        // The left column shows customer details passed through escapeHtml; the
                        // right shows the period, an optional brought-forward line (only when
                        // non-zero), the row count, both totals and the balance carried down.
                        String summaryTable = "<div class=\"col-sm-6\" >"
                                + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translateCaption(s, s.getCustomerLabel()) + "-ID" + ":</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(custRecords.getString("ID")) + "</td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translateCaption(s, s.getContactLabel()) + " :</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(ApplicationHelper.formatTitle(custRecords.getString("Title"))) + " " + ApplicationHelper.escapeHtml(custRecords.getString("FirstName")) + " " + ApplicationHelper.escapeHtml(custRecords.getString("LastName")) + "</td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translateCaption(s, s.getCompanyLabel()) + ":</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(custRecords.getString("CompanyName")) + "</td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translateCaption(s, "Address") + ":</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(custRecords.getString("Address")) + "</td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translateCaption(s, "Mobile Number") + ": </td>"
                                + "<td>" + ApplicationHelper.escapeHtml(custRecords.getString("MobileNumber")) + "</td>"
                                + "</tr>"
                                + "</table>"
                                + "</div>"
                                + "<div class=\"col-sm-6\" >"
                                + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                + "<tr>"
                                + "<td    >" + ApplicationHelper.translateCaption(s, "Duration of time") + ":</td>"
                                + "<td class=\"bold\" >" + startDate + "  TO  " + endDate + "</td>"
                                + "</tr>"
                                + ((amtBroughtForward != 0)
                                        ? ("             <tr><td>" + ApplicationHelper.translateCaption(s, "Balance Brought Forward") + ":</td><td class=\"bold\" >" + ApplicationHelper.formatAmount(amtBroughtForward) + "</td></tr>")
                                        : "")
                                + "<tr>"
                                + "<td    >" + ApplicationHelper.translateCaption(s, "Total Records") + ":</td>"
                                + "<td class=\"bold\" >" + ApplicationHelper.formatAmount((double) transactionCount) + "</td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translateCaption(s, "Total Additions") + ":</td>"
                                + "<td class=\"bold\" >" + ApplicationHelper.formatAmount(totCredit) + "</td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translateCaption(s, "Total Subtractions") + ":</td>"
                                + "<td class=\"bold\" >" + ApplicationHelper.formatAmount(totDebit) + "</td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translateCaption(s, "Balance Carried Down") + ":</td>"
                                + "<td class=\"bold\" >" + ApplicationHelper.formatAmount(currentBalance) + "</td>"
                                + "</tr>"
                                + "</table>"
                                + "</div>";
                        // The summary is written after the ledger table, so it appears below the
                        // rows.
                        ApplicationHelper.writeHtml(reply, summaryTable);

                    }
                    if (rpMode == 2) {
                        // Totals closes the data element opened before the rows; mode 2 readers
                        // receive its attribute names exactly as spelled, baalancebroughtforward
                        // included.
                        ApplicationHelper.writeHtml(reply, "<Totals \n \t\t"
                                + "baalancebroughtforward=\"" + ApplicationHelper.formatDecimal(amtBroughtForward, 2) + "\" "
                                + " \t\tTotalTransactions=\"" + ApplicationHelper.formatAmount((double)transactionCount) + "\" "
                                + "      TotalDebit=\"" + ApplicationHelper.formatDecimal(totDebit, 2) + "\" "
                                + "      TotalCredit=\"" + ApplicationHelper.formatDecimal(totCredit, 2) + "\" "
                                + "      BalanceC_O=\"" + ApplicationHelper.formatDecimal(currentBalance, 2) + "\" "
                                + "      Currency=\"" + s.getCurrencySymbol() + "\" "
                                + "     \n"
                                + " />"
                                + "</data>");
                    }
                    // Only the period's ledger result is closed here, after both output formats
                    // have read it.
                    ledgerLines.closeResult();
                } else {
                    // A missing customer and one owned by another user get the same refusal
                    // message.
                    s.showError("You are not allowed to view info for the specified record");
                    ApplicationHelper.appendReply(reply, s, null);
                    // Returns before the shared renderPage call at the end of the method.
                    return;
                }
                break;
            case 4:
            case 5:
                // Modes 4 and 5 leave the reply empty; only the page frame is rendered.
                break;
            default:

                ApplicationHelper.writeSearchBox(reply, s, scriptName);
                String defVal = "";
                // An ID request value preselects that customer in the picker; without one the
                // default stays empty.
                if (ApplicationHelper.hasValue(ApplicationHelper.getRequestValue(request, "ID"))) {
                    defVal = ApplicationHelper.getRequestValue(request, "ID");
                }
                // The script passed in empties the element whose id is scriptName followed by
                // "datatarget", e.g. "#Cust_PointHistorydatatarget" when the script name is
                // Cust_PointHistory.
                ApplicationHelper.writeCustomerPickerWithIds(reply, s, globalconnection, scriptName, true, true, " $('#" + scriptName + "datatarget').empty();", defVal);
                ApplicationHelper.addEmptyDateRange(reply, s);
                ApplicationHelper.writeGetButton(reply, s, scriptName, ApplicationHelper.translateCaption(s, "Get Data"));
                break;
        }
        // The title joins the customer label with "s ", e.g. "Customers Points History" when the
        // label is "Customer" and the caption is untranslated.
        ApplicationHelper.renderPage(request, response, globalconnection, s, s.getCustomerLabel() + "s " + ApplicationHelper.translateCaption(s, "Points History"), reply, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Cust_PointHistory";
    }
}
