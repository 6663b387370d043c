/*
 * Builds the stock card page for one stock record and picks its output by the integer request
 * parameter rpMode. Modes 1 to 3 read an opening balance and a list of movements for a StockID and
 * date range, and walk the rows keeping a running balance and totals. Mode 1 writes an HTML table
 * with a totals panel, mode 2 writes a data fragment of Result and Totals elements, and mode 3
 * does the same reading but writes no markup. Any value other than 1 to 5 shows the stock record's
 * details and a search form that carries rpMode 1 and targets an empty datatarget div. Every
 * branch fills one StringBuilder, which is passed to renderPage with the title and mode.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RawM_StockCard
 *
 */
@WebServlet(name = "RawM_StockCard",
        urlPatterns = {"/RawM_StockCard",
            "/RawM_StockCard.jsp"})
public class StockCardServlet extends ReportServlet {

    // Runs the checks first, then fills the table buffer according to rpMode, then builds the
    // title and renders. Each appendHtml adds to the same buffer in order, so the order of the
    // appends is the order of the markup on the page.
    @Override
    public void buildCardPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnection dbConnection,
            UserSession userSession) {
        // Access and module privilege are checked before any parameter is read or any query is
        // run; the module list "130,131" and the flag true are passed as written.
        ApplicationHelper.checkAccess(request, response, userSession, dbConnection);

        ApplicationHelper.checkModulePrivilege(request, userSession, dbConnection, "130,131", true);

        // scriptName is used only in the default branch, to build both the datatarget div's id and
        // the form's target selector; the two must stay identical.
        String scriptName = ApplicationHelper.getScriptName(request);
        String pageTitle = "";

        StringBuilder table = new StringBuilder();

        // Modes 4 and 5 append nothing, so the page renders with an empty body; any other value
        // not listed falls to the default branch.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {

                // In the card modes the stock comes from the StockID parameter, which is the name
                // of the hidden field the default branch's form posts; the default branch itself
                // reads ID.
                String stockID = ApplicationHelper.getParam(request, "StockID");

                String selectedPaymentID = "";
                String errCode = "";

                // When either date matches today under DateUtils.isSameDate, it is replaced with
                // getToday's string, so both the balance lookup and the card query receive today's
                // date in that form.
                String startDate = ApplicationHelper.getStartDate(request, userSession);
                String stopDate = ApplicationHelper.getStopDate(request, userSession);
                String dateToday = ApplicationHelper.getToday();
                if (DateUtils.isSameDate(dateToday, startDate)) {
                    startDate = dateToday;
                }
                if (DateUtils.isSameDate(dateToday, stopDate)) {
                    stopDate = dateToday;
                }
                double linv = 0;
                String paymentAccount = "";

                // getBalanceInfo returns an array whose element 0 is parsed as the amount brought
                // forward and whose element 1 is the narration shown on the opening row.
                String balanceInfo[] = getBalanceInfo(dbConnection,
                        userSession, stockID, startDate, stopDate);
                double balBF = ApplicationHelper.parseAmount(balanceInfo[0]);
                String balBFNarr = balanceInfo[1];

                String query = buildCardQuery(userSession, stockID, startDate, stopDate);

                QueryResult queryResult = dbConnection.query(query);

                int sn = 0;
                int odd = 0;
                double totCR = 0.0;
                double totDR = 0.0;
                // ledger starts at the amount brought forward and is carried across all rows; its
                // final value is the balance carried down shown in the totals.
                double ledger = balBF;

                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(table, "<div "
                            + " class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" "
                            + ">"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"3\">" + ApplicationHelper.localize( userSession,  "Date") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.localize( userSession,  "Description") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.localize( userSession,  "In") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.localize( userSession,  "Out") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.localize( userSession,  "Balance") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                // Mode 2 opens a data element that echoes the escaped StockID and the two dates;
                // it is closed only after the Totals element at the end of this branch.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(table, "<data>"
                            + "<StockID>" + escapeMarkup(stockID) + "</StockID>"
                            + "<startDate>" + startDate + "</startDate>"
                            + "<stopDate>" + stopDate + "</stopDate>");
                }
                // The opening row is written only when the amount brought forward is nonzero, but
                // the totals footer shows that amount even when it is zero. A negative balance
                // gets class red; zero or positive gets green.
                if (balBF != 0.00) {

                    String balanceClass = "";
                    if (balBF < 0) {
                        balanceClass = "red";
                    } else {
                        balanceClass = "green";
                    }
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(table, "<tr><td></td><td>" + balBFNarr + "</td>"
                                + "<td></td>"
                                + "<td></td>"
                                + "<td class=\"" + balanceClass + "\">" + ApplicationHelper.formatNumber(balBF, 2) + "</td>"
                                + "</tr>");
                    }

                    // The opening Result has SN 0, empty dates, empty Debit and Credit and Type
                    // -1, which sets it apart from movement rows, whose SN starts at 1.
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(table, "<Result SN=\"" + sn + "\" "
                                + "Date=\"" + "" + "\" \n"
                                + "ValueDate=\"" + "" + "\" \n"
                                + "Description=\"" + balBFNarr + "\" "
                                + "Type=\"" + "-1" + "\" \n"
                                + "Debit=\"" + ("") + "\" \n"
                                + "Credit=\"" + ("") + "\"\n"
                                + "Balance=\"" + (ApplicationHelper.formatNumber(balBF, 2)) + "\" "
                                + "class=\"" + (balanceClass) + "\" "
                                + "/>\t");

                    }

                }
                // Each row adds its Credit to the In total and its Debit to the Out total, and
                // moves the ledger by Credit minus Debit. Example: with 10 brought forward, a row
                // with Credit 5 and Debit 2 gives 13 (green), and a following row with Debit 20
                // gives -7 (red).
                while (queryResult.next()) {

                    if (odd == 1) {
                        odd = 0;
                    } else {
                        odd = 1;
                    }
                    // sn counts movement rows starting from 1; its final value is reported as
                    // TotalTransactions in mode 2.
                    sn++;
                    totCR += queryResult.getDouble("Credit");
                    totDR += queryResult.getDouble("Debit");
                    ledger = ledger + queryResult.getDouble("Credit") - queryResult.getDouble("Debit");
                    String balanceClass;
                    if (ledger < 0) {
                        balanceClass = "red";
                    } else {
                        balanceClass = "green";
                    }
                    String strUrl = "";
                    String strTitle = "";
                    // The Type column picks which detail view the In and Out amounts link to, and
                    // each link uses the row's date as both start and stop. Types 2 and 3 open the
                    // same transfer view, passing the stock as SSID or as DSID. Types 6 and 7
                    // share the adjustment view. Any other type, including 5, leaves the URL and
                    // the title empty.
                    switch (queryResult.getInt("Type")) {
                        case 0://Usage

                            strUrl = "RawM_StockUsageView.jsp?autosubmit=1&StockID=" + stockID + "&startDate=" + queryResult.getString("Date") + "&stopDate=" + (queryResult.getString("Date"));
                            strTitle = ApplicationHelper.localize(userSession, "View Usage");

                            break;
                        case 1://Transfered To Bin

                            strUrl = "RawM_StocksBinView.jsp?autosubmit=1&&StockID=" + stockID + "&startDate=" + queryResult.getString("Date") + "&stopDate=" + (queryResult.getString("Date"));
                            strTitle = ApplicationHelper.localize(userSession, "View Stock Transfered to BIN");

                            break;
                        case 2://Transfered Out

                            strUrl = "RawM_StockTransferView.jsp?autosubmit=1&SSID=" + stockID + "&startDate=" + queryResult.getString("Date") + "&stopDate=" + (queryResult.getString("Date"));
                            strTitle = ApplicationHelper.localize(userSession, "View Transfered Out");

                            break;
                        case 3://Transfered IN

                            strUrl = "RawM_StockTransferView.jsp?autosubmit=1&DSID=" + stockID + "&startDate=" + queryResult.getString("Date") + "&stopDate=" + (queryResult.getString("Date"));
                            strTitle = ApplicationHelper.localize(userSession, "View Stock Transfered In");

                            break;

                        case 4://Stock Intake

                            strUrl = "RawM_StockIntakeView.jsp?autosubmit=1&StockID=" + stockID + "&startDate=" + queryResult.getString("Date") + "&stopDate=" + (queryResult.getString("Date"));
                            strTitle = ApplicationHelper.localize(userSession, "View Stock-Intakes");

                            break;
                        case 6://StockAdj

                            strUrl = "RawM_StockAdjView.jsp?autosubmit=1&StockID=" + stockID + "&startDate=" + queryResult.getString("Date") + "&stopDate=" + (queryResult.getString("Date"));
                            strTitle = ApplicationHelper.localize(userSession, "View Stock Adjustments");

                            break;

                        case 7://Custom StockAdj

                            strUrl = "RawM_StockAdjView.jsp?autosubmit=1&StockID=" + stockID + "&startDate=" + queryResult.getString("Date") + "&stopDate=" + (queryResult.getString("Date"));
                            strTitle = ApplicationHelper.localize(userSession, "View Stock Adjustments");

                            break;

                        case 8://Custom stockIntakeReturnOutward

                            strUrl = "RawM_StockIntakeReturnOutwardView.jsp?autosubmit=1&StockID=" + stockID + "&startDate=" + queryResult.getString("Date") + "&stopDate=" + (queryResult.getString("Date"));
                            strTitle = ApplicationHelper.localize(userSession, "View Stock Returned to " + userSession.getSupplierTerm());

                            break;
                    }

                    // Credit is shown under In and Debit under Out, and both link to the view
                    // chosen above; the description and the URL pass through escapeMarkup.
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(table, "<tr><td>" + queryResult.getString("Date") + "</td>"
                                + "<td>" + escapeMarkup(queryResult.getString("Description")) + "</td>"
                                + "                   <td class='green' ><a href=\"" + escapeMarkup(strUrl) + "\"  title='" + strTitle + "'>" + ApplicationHelper.formatNumber(queryResult.getDoubleByLabel("Credit"), 2) + "</a></td>"
                                + "                   <td class='red' ><a href=\"" + escapeMarkup(strUrl) + "\"  title='" + strTitle + "'>" + ApplicationHelper.formatNumber(queryResult.getDoubleByLabel("Debit"), 2) + "</a></td>"
                                + "<td class=\"" + balanceClass + "\">" + ApplicationHelper.formatNumber(ledger, 2) + "</td>"
                                + "</tr>");
                    }
                    // Uses the row's Date as both Date and ValueDate, writes Type as the raw
                    // column string, and adds the formatted amounts and the running balance.
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(table, "<Result SN=\"" + sn + "\" "
                                + "Date=\"" + (queryResult.getString("Date")) + "\" "
                                + "ValueDate=\"" + (queryResult.getString("Date")) + "\" "
                                + "Description=\"" + escapeMarkup(queryResult.getString("Description")) + "\" "
                                + "Type=\"" + (queryResult.getString("Type")) + "\" "
                                + "Debit=\"" + (ApplicationHelper.formatNumber(queryResult.getDoubleByLabel("Debit"), 2)) + "\" "
                                + "Credit=\"" + (ApplicationHelper.formatNumber(queryResult.getDoubleByLabel("Credit"), 2)) + "\" "
                                + "Balance=\"" + (ApplicationHelper.formatNumber(ledger, 2)) + "\" "
                                + "class=\"" + (balanceClass) + "\" "
                                + "/>\t");

                    }

                }

                // Closes the table and adds a side panel with the amount brought forward, total
                // In, total Out and the closing ledger. Brought forward plus total In minus total
                // Out equals the carried-down figure; for the example above, 10 + 5 − 22 = −7.
                if (rpMode == 1) {

                    ApplicationHelper.appendHtml(table, "</tbody>"
                            + "</table></div>");

                    ApplicationHelper.appendHtml(table, "<div "
                            + "class=\"mt10 col-sm-6 \" ></div>"
                            + "    <div "
                            + "class=\"mt10 col-sm-6 left\" >          "
                            + "<table  "
                            + "class=\"table table-condensed table-striped table-hover\">"
                            + "<tr>"
                            + "<td "
                            + " class=\"right\"  width=\"200\" >"
                            + ApplicationHelper.localize(userSession, "Balance Brought Forward") + ":"
                            + "</td>"
                            + "<td class=\"right bold bold2\" >  " + ApplicationHelper.formatNumber(balBF, 2) + ""
                            + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td class=\"right\" >"
                            + ApplicationHelper.localize(userSession, "Total In(s)") + ":"
                            + "</td>"
                            + "<td class=\"right bold bold2\" > " + ApplicationHelper.formatNumber(totCR, 2) + ""
                            + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td class=\"right\" >"
                            + ApplicationHelper.localize(userSession, "Total Out(s)") + ":"
                            + "</td>"
                            + "<td class=\"right bold bold2\" > " + ApplicationHelper.formatNumber(totDR, 2) + ""
                            + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td class=\"right\" >"
                            + ApplicationHelper.localize(userSession, "Balance Carried Down") + ":"
                            + "</td>"
                            + "<td class=\"right bold bold2\" >  " + ApplicationHelper.formatNumber(ledger, 2) + ""
                            + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</div>");

                }

                // Writes one Totals element with the same four figures plus the row count, then
                // closes the data element opened earlier.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(table, "<Totals \n"
                            + "   \t\t"
                            + "baalancebroughtforward=\"" + (ApplicationHelper.formatNumber(balBF, 2)) + "\" "
                            + "   \t\t"
                            + "TotalTransactions=\"" + (ApplicationHelper.toStringOrEmpty((double) sn)) + "\" "
                            + "TotalDebit=\"" + (ApplicationHelper.formatNumber(totDR, 2)) + "\" "
                            + "TotalCredit=\"" + (ApplicationHelper.formatNumber(totCR, 2)) + "\" "
                            + "BalanceC_O=\"" + (ApplicationHelper.formatNumber(ledger, 2)) + "\" "
                            + "   />");
                    ApplicationHelper.appendHtml(table, "</data>");

                }

                // The result is closed after the loop in all three card modes, including mode 3,
                // which writes nothing.
                queryResult.close();

                break;
            }

            case 4:
            case 5:

                break;

            default: {
                // The location comes from getLocationId, with the code "102" passed as written; in
                // this branch the stock id comes from the ID parameter.
                String location_id = ApplicationHelper.getLocationId(request, userSession, dbConnection, "102");
                String stockID = ApplicationHelper.getParam(request, "ID");

                // Only non-empty values go into the filter map, so a missing ID or location leaves
                // that key out of the builder's input instead of passing an empty string.
                Map parameters = new HashMap();
                if (ApplicationHelper.isNotEmpty(stockID)) {
                    parameters.put("StockID", stockID);
                }

                if (ApplicationHelper.isNotEmpty(location_id)) {
                    parameters.put("LocationID", location_id);

                }

                // The builder's text is placed directly after SELECT, so it must supply the column
                // list and everything after it. The labels read below, such as ID, RID,
                // RawMaterial, Measure and ReOderLevel, must match what it selects.
                String whereClause = SqlBuilder.rawMaterialStockRecordQuery(parameters);

                String sql = "SELECT " + whereClause;

                QueryResult queryResult = dbConnection.query(sql);

                // Only the first row is read, and every field below comes from it.
                queryResult.next();

                int showPrice = 0;
                // Permission 243 controls the two price rows; without it those rows become empty
                // strings.
                if (userSession.hasPermission(243)) {
                    showPrice = 1;
                }
                // Unit cost is UnitCostPrice times ToGCRate, and stock value is UnitCostPrice
                // times UnitsInStock times ToGCRate, both formatted in the session currency. For
                // example, 2.5 × 40 × 1.0 gives 100.
                ApplicationHelper.appendHtml(table, "<table"
                        + " class=\"table table-condensed table-striped\">"
                        + "<tbody>"
                        + "<tr><td>" + ApplicationHelper.localize(userSession, "Stock ID") + ": </td> <td><span >   " + queryResult.getString("ID") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + userSession.getProductTerm() + "ID:</td> <td><span >   " + queryResult.getString("RID") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + userSession.getProductTerm() + ":</td> <td><span >   " + queryResult.getString("RawMaterial") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.localize(userSession, "Unit Of Measure") + ": </td> <td><span >   " + queryResult.getString("Measure") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.localize(userSession,  "ReOrderLevel")+ ": </td> <td><span >   " + queryResult.getString("ReOderLevel") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + userSession.getSupplierTerm() + ":</td> <td><span >   " + queryResult.getString("SupplierID") + " : " + queryResult.getString("Supplier") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.localize(userSession,  "Current Units In Stock")+ ": </td> <td><span >   " + ApplicationHelper.formatNumber(queryResult.getDoubleByLabel("UnitsInStock"), 2) + "</span> </td> </tr>     \n"
                        + "<tr><td>" + userSession.getWarehouseTerm() + ":</td> <td><span >   " + queryResult.getString("WareHouse") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.localize(userSession,  "Last Stock Date")+ ": </td> <td><span >   " + queryResult.getString("LastStockDate") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.localize(userSession,  "Last Stock-Intake ID")+ ": </td> <td><span >   " + queryResult.getString("LastSID") + "</span> </td> </tr>     \n"
                        + ((showPrice == 1) ? "<tr><td>" + ApplicationHelper.localize(userSession,  "Unit Cost Price") + ": </td> <td><span >  " + ApplicationHelper.formatCurrency(queryResult.getDoubleByLabel("UnitCostPrice") * queryResult.getFloatByLabel("ToGCRate"), userSession.getCurrencyCode()) + "</span> </td> </tr>     \n" : "")
                        + ((showPrice == 1) ? "<tr><td>" + ApplicationHelper.localize(userSession,  "Stock Value")+ ": </td> <td><span >  " + ApplicationHelper.formatCurrency(queryResult.getDoubleByLabel("UnitCostPrice") * queryResult.getDoubleByLabel("UnitsInStock") * queryResult.getFloatByLabel("ToGCRate"), userSession.getCurrencyCode()) + "</span> </td> </tr>     \n" : "")
                        + "</tbody>"
                        + "</table>");
                // The result is closed before the form is built, because nothing more is read from
                // it.
                queryResult.close();
                // The form's target is "#" plus the same scriptName-based id as the empty div
                // above. It carries rpMode 1 and the escaped StockID in a hidden field, which is
                // the parameter the card branch reads.
                ApplicationHelper.appendHtml(table, ""
                        + "<hr class='clear'/>       "
                        + "<div "
                        + "id=\"" + scriptName + "datatarget\" class=\"datatarget\" ></div>"
                        + "<hr class='clear'/>"
                        + "<div class=\"clear mt10 right\" >"
                        + "<form "
                        + "class=\"datasearchform form-horizontal\" "
                        + "method=\"post\" "
                        + "  "
                        + "rpMode=\"1\" "
                        + "  target=\"#" + scriptName + "datatarget\">"
                        + "       <input"
                        + " type=\"hidden\" "
                        + "name=\"StockID\" "
                        + "value=\"" + escapeMarkup(stockID) + "\"/> \n"
                );

                // writeFormFields adds the remaining inputs between the hidden StockID and the
                // submit button.
                ApplicationHelper.writeFormFields(table, userSession);

                ApplicationHelper.appendHtml(table, "<input type=\"submit\"   class=\"btn btn-primary\" value=\"Get Card/History\" /></form></div><hr class='clear'/>");

                break;
            }

        }

        // The title is built after the switch, so every mode, including 4 and 5, gets the same
        // title.
        pageTitle = ApplicationHelper.localize(userSession, userSession.getProductTerm()) + " " + ApplicationHelper.localize(userSession, "Stock Card/History");

        // rpMode is passed to renderPage together with the filled buffer.
        ApplicationHelper.renderPage(request, response, dbConnection, userSession,
                pageTitle, table, rpMode);

    }

    // Returns the same name given in the @WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "RawM_StockCard";
    }

    // Replaces the five characters &, <, >, " and ' with entities and keeps every other character;
    // null gives an empty string. Example: Tom's <A&B> becomes Tom&#39;s &lt;A&amp;B&gt;. It is
    // used both for attribute values and for element text.
    private static String escapeMarkup(String value) {
        if (value == null) {
            return "";
        }
        // The starting capacity is the input length, a lower bound, because each escape only makes
        // the text longer.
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

}
