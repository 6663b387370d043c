/*
 * Builds a stock card for one stock item. With no report mode, it shows the item's details and a
 * search form. When that form is posted with rpMode 1, 2 or 3, it produces a movement history over
 * a date range. buildStockCard first branches on rpMode, then on datamode: 1 and 2 use a
 * per-transaction detail query, and any other value uses a simpler In/Out query. It walks the
 * result rows while keeping a running balance that starts from the brought-forward amount. Every
 * branch appends to one StringBuilder, which is passed to renderPage once at the end. The two
 * private helpers escape values for SQL string literals and for HTML/XML text before they are
 * concatenated into queries and markup.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stock Card/History report servlet, also mapped to StockCard.jsp.
 */
@WebServlet(name = "StockCard", urlPatterns = {"/StockCard", "/StockCard.jsp"})

public class StockCardServlet2 extends BaseReportServlet {

    // Displays Stock Card/History
    @Override
    public void buildStockCard(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        // Access is checked twice before any request parameter is read: first a general check for
        // this request, then a second check against code "185" with a true flag. Both checks run
        // for every rpMode, including the main form and the modes that output nothing.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "185", true);

        // The script name is reused on the main form to build element ids and the form's target
        // selector. The history loaded by the form therefore lands in a datatarget div whose id is
        // unique to this page.
        String thisFile = ApplicationHelper.getScriptName(request);
        String q = "";

        int datamode = 0;
        String stockId = "", startDate = "", stopDate = "";
        String xsql = "";
        // CBF holds the numeric balance brought forward and cbf its description text. Both keep
        // their 0 and empty starting values unless UTD is 0. That is what keeps the BBF row and
        // the balance figures out of transaction-date reports.
        double CBF = 0;

        int entryOrTransactionDate = 0;
        String cbf = "";
        // Running sums of the Credit and Debit columns over every row walked. They are printed as
        // Total In(s) and Total Out(s) in HTML and as TotalCredit and TotalDebit in the XML Totals
        // element.
        double total_amount_in = 0, total_amount_out = 0;

        int showUnitCost = 0;

        StringBuilder bdr = new StringBuilder();
        // rpMode selects the output. Values 1 and 2 write an HTML table or an XML document, 3
        // shares their branch, 4 and 5 append nothing, and any other value builds the main form
        // with the item details.
        int rpMode = ApplicationHelper.getIntValue(request, "rpMode");

        switch (rpMode) {
            // Out as Full Page
            case 1:
            // Out As XML,etc
            case 2:
            // Mode 3 reads the same parameters and runs the same queries as modes 1 and 2.
            // However, every append in this branch is guarded by rpMode 1 or 2, so for mode 3 the
            // buffer reaching renderPage stays empty.
            case 3:

                // datamode comes from the hidden field that the main form's three submit buttons
                // set before posting: 0 for the card/history view, 1 for details, 2 for the wide
                // details layout.
                datamode = ApplicationHelper.getIntParam(request, "datamode");
                // The history branch reads the stock id from "StockID", the hidden field written
                // into the main form. The main form branch itself reads it from "ID".
                stockId = ApplicationHelper.getRequestParam(request, "StockID");

                String StartDateObject = "";
                String StopDateObject = "";

                // Get Start Date
                startDate = ApplicationHelper.getStartDate(request, session);
                // Get Stop Date
                stopDate = ApplicationHelper.getStopDate(request, session);
                // "UTD": 0 = entry date, 1 = transaction date
                entryOrTransactionDate = ApplicationHelper.getIntParam(request, "UTD");
                // The start and stop dates are resolved from the request and session first. Each
                // is then compared with today so that a bound falling on today can be swapped for
                // today's own value.
                String CurrentDate = ApplicationHelper.getToday();
                // use today's date when the start date falls on today
                if (DateUtils.isSameDate(CurrentDate, startDate)) {
                    // When the resolved start date is the same day as today, it is replaced with
                    // the string getToday returns. Later comparisons and the links built from it
                    // then use that exact value.
                    startDate = CurrentDate;
                }
                // use today's date when the stop date falls on today
                if (DateUtils.isSameDate(CurrentDate, stopDate)) {
                    // The same replacement for the stop date, done independently, so either bound,
                    // both or neither may be swapped.
                    stopDate = CurrentDate;
                }

                //Get BBF
                CBF = 0;
                cbf = "";
                // The opening balance is only computed for entry-date reporting (UTD 0). For
                // transaction dates the running balance starts at zero, and no balance column, BBF
                // row or brought-forward total is printed.
                if (entryOrTransactionDate == 0) {
                    String[] cb = getOpeningBalance(db, session, stockId, startDate, stopDate);
                    CBF = ApplicationHelper.toDouble(cb[0]);
                    cbf = cb[1];
                }

                // c counts the transaction rows written and doubles as each XML result's SN
                // attribute. It is still 0 when the BBF row is written, so that row gets SN 0 and
                // the first transaction SN 1. forecolor 1 means the balance being shown is below
                // zero (red class); 0 means zero or above (green class).
                int c = 0, i = 0, forecolor = 0;
                total_amount_in = 0;
                total_amount_out = 0;
                // cb is the running balance. It starts at the brought-forward amount, and each row
                // adds its Credit and subtracts its Debit. Example: CBF 10, then a row with Credit
                // 5 and Debit 0 gives 15, then a row with Debit 20 gives -5, shown in red. After
                // the loop it is the balance carried down.
                double cb = CBF;
                switch (datamode) {
                    // Full Details
                    case 2:
                    // Both detail modes share one query from buildDetailSql and differ only in
                    // layout. Datamode 1 puts the quantity in a single Qty column, while datamode
                    // 2 spreads it over one column per movement type.
                    case 1:

                        // The query takes the stock id, both dates and the UTD choice. Its result
                        // is walked once below and closed once the loop ends.
                        q = this.buildDetailSql(session, stockId, startDate, stopDate, entryOrTransactionDate);
                        QueryResult resz = db.query(q);
                        // Construct Header
                        if (rpMode == 1) {
                            if (datamode == 1) {

                                // The BALANCE header is only added for UTD 0, matching the balance
                                // cell that each row adds under the same condition. This keeps
                                // header and body column counts equal, including in the BBF row.
                                ApplicationHelper.appendOutput(bdr, "<div class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\">                           <thead><tr>                          <th st=\"3\">" + ApplicationHelper.translate(session, "Date") + "</th>"
                                        + "                          <th st=\"0\">" + ApplicationHelper.translate(session, "Ref No") + "</th>"
                                        + "                          <th st=\"0\">" + ApplicationHelper.translate(session, "Desc") + "</th>"
                                        + "                          <th st=\"2\" >" + ApplicationHelper.translate(session, "Qty")
                                        + "</th>      "
                                        + ((entryOrTransactionDate == 0) ? "                           <th st=\"2\" >" + ApplicationHelper.translate(session, "BALANCE") + "</th>" : "")
                                        + "                           <th st=\"0\" title='" + ApplicationHelper.translate(session, "Source/Beneficiary") + "'>S/B</th>"
                                        + "</tr>"
                                        + "</thead>"
                                        + "<tbody>" + "");
                            }

                            if (datamode == 2) {

                                // Each movement column carries the remove_c_ifempty class. The
                                // columns follow the Type order used by the row cells below: SOLD
                                // 0, INT 4, RTN IN 5, RTN OUT 8, TRAN IN 3, TRAN OUT 2, ADJ IN 6,
                                // ADJ OUT 7, BIN 1, USED 9.
                                ApplicationHelper.appendOutput(bdr, "                   <div class=\"scrolldiv table-responsive\">            \n<table class=\"advtablesorter table table-condensed table-striped table-hover\"><thead><tr>                                  <th st=\"3\">" + ApplicationHelper.translate(session, "Date") + "</th>"
                                        + "                                  <th st=\"0\">" + ApplicationHelper.translate(session, "Ref No") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + ApplicationHelper.translate(session, "Quantity Sold") + "'>" + ApplicationHelper.translate(session, "SOLD") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + ApplicationHelper.translate(session, "Quantity Stock-Intaked") + "'>" + ApplicationHelper.translate(session, "INT") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + ApplicationHelper.translate(session, "Return Inwards") + "'>" + ApplicationHelper.translate(session, "RTN IN") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + ApplicationHelper.translate(session, "Return Outwards") + "'>" + ApplicationHelper.translate(session, "RTN OUT") + "</th>      "
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + ApplicationHelper.translate(session, "Transfered In") + "'>" + ApplicationHelper.translate(session, "TRAN IN") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + ApplicationHelper.translate(session, "Transfered Out") + "'>" + ApplicationHelper.translate(session, "TRAN OUT") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + ApplicationHelper.translate(session, "Adjustment In") + "'>" + ApplicationHelper.translate(session, "ADJ IN") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + ApplicationHelper.translate(session, "Adjustment Out") + "'>" + ApplicationHelper.translate(session, "ADJ OUT") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + ApplicationHelper.translate(session, "Sent to Bin") + "'>" + ApplicationHelper.translate(session, "BIN") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + ApplicationHelper.translate(session, "Used") + "'>" + ApplicationHelper.translate(session, "USED") + "</th>"
                                        + ((entryOrTransactionDate == 0) ? "                                   <th st=\"2\" >" + ApplicationHelper.translate(session, "BALANCE") + "</th>" : "")
                                        + "                                   <th class='remove_c_ifempty' st=\"0\" title='" + ApplicationHelper.translate(session, "Source/Beneficiary") + "'>S/B</th>"
                                        + "</tr>"
                                        + "</thead>"
                                        + "<tbody>");
                            }

                        } // rpMode be 1


                        if (rpMode == 2) {
                            // XML output opens a data element that echoes the datamode, the
                            // escaped stock id and the two dates. It stays open until the Totals
                            // element is appended after the branch's rows.
                            ApplicationHelper.appendOutput(bdr, "<data>"
                                    + "<Datamode>" + datamode + "</Datamode>"
                                    + "<StockID>" + escapeMarkup(stockId) + "</StockID>"
                                    + "<startDate>" + startDate + "</startDate>"
                                    + "<stopDate>" + stopDate + "</stopDate>");
                        }

                        // Construct BBF Report Row
                        if (entryOrTransactionDate == 0 && CBF != 0) {
                            // The BBF row is only written when reporting by entry date and the
                            // opening balance is non-zero. Its colour follows the sign of the
                            // opening balance: red below zero, green otherwise.
                            if (CBF < 0) {
                                forecolor = 1;
                            } else {
                                forecolor = 0;
                            }
                            if (rpMode == 1) {
                                if (datamode == 1) {
                                    // Six cells, as in the header: an empty date, "BBF" in the Ref
                                    // No column, the description text from getOpeningBalance, an
                                    // empty Qty, the amount under BALANCE and an empty S/B.
                                    ApplicationHelper.appendOutput(bdr, "<tr><td></td>"
                                            + "                   <td>BBF</td>"
                                            + "                   <td>" + cbf + "</td>"
                                            + "                   <td></td>"
                                            + "<td class=\"" + (forecolor == 1 ? "red" : "green") + "\">" + ApplicationHelper.formatAmount(CBF, 2) + "</td>"
                                            + "<td></td>"
                                            + "</tr>");
                                }
                                if (datamode == 2) {
                                    // Fourteen cells, as in the wide header: an empty date, "BBF",
                                    // ten empty movement cells, the amount under BALANCE and an
                                    // empty S/B.
                                    ApplicationHelper.appendOutput(bdr, "<tr><td></td>"
                                            + "                   <td>BBF</td>"
                                            + "                   <td></td>"
                                            + "                   <td></td>"
                                            + "                   <td></td>"
                                            + "                   <td></td>"
                                            + "                   <td></td>"
                                            + "                   <td></td>"
                                            + "                   <td></td>"
                                            + "                   <td></td>"
                                            + "                   <td></td>"
                                            + "                   <td></td><td class=\"" + (forecolor == 1 ? "red" : "green") + "\">" + ApplicationHelper.formatAmount(CBF, 2) + "</td>"
                                            + "<td></td>"
                                            + "</tr>");
                                }
                            }
                            if (rpMode == 2) {
                                // The XML BBF result uses Type -1, which sets it apart from the
                                // transaction Types 0 to 9. It also uses RefNo "BBF", and its
                                // Balance is the opening amount.
                                ApplicationHelper.appendOutput(bdr, "<Result" + datamode + " SN=\"" + c + "\" "
                                        + "Date=\"\" \n"
                                        + "Description=\"" + cbf + "\" "
                                        + "RefNo=\"BBF\" \n"
                                        + "Type=\"-1\" \n"
                                        + "Qty=\"\" \n"
                                        + "Ben=\"\"\n"
                                        + "Balance=\"" + ApplicationHelper.formatAmount(CBF, 2) + "\" "
                                        + "class=\"" + (forecolor == 1 ? "red" : "green") + "\" "
                                        + "/>\t");
                            }
                        }

                        // Walk
                        while (resz.next()) {

                            if (i == 1) {
                                i = 0;
                            } else {
                                i = 1;
                            }
                            // c is incremented before any output for the row, so transaction SN
                            // values start at 1 and c ends equal to the number of rows read.
                            c++;

                            // The totals and the balance move by the Credit and Debit columns read
                            // with readDouble. The displayed quantity comes separately from Qty
                            // via getDoubleValue.
                            total_amount_in = total_amount_in + resz.readDouble("Credit");
                            total_amount_out = total_amount_out + resz.readDouble("Debit");
                            // Example: cb 15, then a row with Credit 0 and Debit 3 gives 12. The
                            // colour check below then sees 12 and picks green.
                            cb = cb + resz.readDouble("Credit") - resz.readDouble("Debit");
                            if (cb < 0) {
                                forecolor = 1;
                            } else {
                                forecolor = 0;
                            }

                            String linkRef = "", title = "";
                            // Each Type maps to a viewer page for that kind of movement. The row's
                            // RefNo is passed as the document id, and the row's Date as both start
                            // and stop date. Any Type outside 0 to 9 leaves linkRef and title
                            // empty.
                            switch (resz.getInt("Type")) {
                                case 0:
                                    linkRef = "Sales_InvoiceViewItems_Pro.jsp?autosubmit=1&DateObject=DateTimeWritten&InvoiceID=" + resz.getString("RefNo") + "&StockID=" + stockId + "&startDate=" + resz.getString("Date") + "&stopDate=" + resz.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Sold Items");
                                    break;
                                case 1:
                                    linkRef = "StocksBinView.jsp?autosubmit=1&ID=" + resz.getString("RefNo") + "&StockID=" + stockId + "&startDate=" + resz.getString("Date") + "&stopDate=" + resz.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Stock Transfered to BIN");
                                    break;
                                case 2:
                                    // Transfers out name this stock through SSID and transfers in
                                    // through DSID, instead of the StockID parameter the other
                                    // viewers receive.
                                    linkRef = "StockTransferView.jsp?autosubmit=1&ID=" + resz.getString("RefNo") + "&SSID=" + stockId + "&startDate=" + resz.getString("Date") + "&stopDate=" + resz.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Transfered Out");
                                    break;
                                case 3:
                                    linkRef = "StockTransferView.jsp?autosubmit=1&ID=" + resz.getString("RefNo") + "&DSID=" + stockId + "&startDate=" + resz.getString("Date") + "&stopDate=" + resz.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Stock Transfered In");
                                    break;
                                case 4:
                                    linkRef = "StockIntakeView.jsp?autosubmit=1&ID=" + resz.getString("RefNo") + "&StockID=" + stockId + "&startDate=" + resz.getString("Date") + "&stopDate=" + resz.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Stock-Intakes");
                                    break;
                                case 5:
                                    // The return inwards link adds isr=1 ahead of the ID and date
                                    // parameters.
                                    linkRef = "StockIntakeReturnInwardView.jsp?autosubmit=1&isr=1&ID=" + resz.getString("RefNo") + "&StockID=" + stockId + "&startDate=" + resz.getString("Date") + "&stopDate=" + resz.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Stock Returned Inwards");
                                    break;
                                case 6:
                                    // Types 6 and 7 (ADJ IN and ADJ OUT in the wide header) open
                                    // the same adjustment viewer with the same title.
                                    linkRef = "StockAdjView.jsp?autosubmit=1&ID=" + resz.getString("RefNo") + "&StockID=" + stockId + "&startDate=" + resz.getString("Date") + "&stopDate=" + resz.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Stock Adjustments");
                                    break;
                                case 7:
                                    linkRef = "StockAdjView.jsp?autosubmit=1&ID=" + resz.getString("RefNo") + "&StockID=" + stockId + "&startDate=" + resz.getString("Date") + "&stopDate=" + resz.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Stock Adjustments");
                                    break;
                                case 8:
                                    linkRef = "StockIntakeReturnOutwardView.jsp?autosubmit=1&ID=" + resz.getString("RefNo") +
                                            "&StockID=" + stockId + "&startDate=" + resz.getString("Date") + "&stopDate=" + resz.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Stock Returned to Supplier");
                                    break;
                                case 9:
                                    linkRef = "StockUsageView.jsp?autosubmit=1&ID=" + resz.getString("RefNo") + "&StockID=" + stockId + "&startDate=" + resz.getString("Date") + "&stopDate=" + resz.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Usage");
                                    break;
                            }

                            if (rpMode == 1) {
                                if (datamode == 1) {
                                    // The Ref No cell becomes a link only when hasValue finds a
                                    // RefNo; otherwise it is left empty. The href is escaped with
                                    // escapeMarkup, and Description and Beneficiary are escaped
                                    // too.
                                    ApplicationHelper.appendOutput(bdr, "<tr><td>" + resz.getString("Date") + "</td>"
                                            + "                   <td>" + ((ApplicationHelper.hasValue(resz.getString("RefNo"))) ? "<a href=\"" + escapeMarkup(linkRef) + "\"  title='" + title + "'>" + resz.getString("RefNo") + "</a>" : "") + "</td>"
                                            + "                   <td>" + escapeMarkup(resz.getString("Description")) + "</td>"
                                            + "                   <td>" + ApplicationHelper.formatAmount(resz.getDoubleValue("Qty"), 2) + "</td>"
                                            + ((entryOrTransactionDate == 0) ? "<td class=\"" + (forecolor == 1 ? "red" : "green") + "\">" + ApplicationHelper.formatAmount(cb, 2) + "</td>" : "")
                                            + "<td>" + escapeMarkup(resz.getString("Beneficiary")) + "</td>"
                                            + "</tr>");
                                }
                                if (datamode == 2) {
                                    // Each movement cell shows Qty only when the row's Type
                                    // matches that column, so a row fills at most one of the ten.
                                    // For example, a Type 4 row puts its quantity under INT and
                                    // leaves the other nine blank.
                                    ApplicationHelper.appendOutput(bdr, "<tr><td>" + resz.getString("Date") + "</td>"
                                            + "                   <td>" + ((ApplicationHelper.hasValue(resz.getString("RefNo"))) ? "<a href=\"" + escapeMarkup(linkRef) + "\"  title='" + title + "'>" + resz.getString("RefNo") + "</a>" : "") + "</td>"
                                            + "                   <td>" + ((resz.getInt("Type") == 0) ? ApplicationHelper.formatAmount(resz.getDoubleValue("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + ((resz.getInt("Type") == 4) ? ApplicationHelper.formatAmount(resz.getDoubleValue("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + ((resz.getInt("Type") == 5) ? ApplicationHelper.formatAmount(resz.getDoubleValue("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + ((resz.getInt("Type") == 8) ? ApplicationHelper.formatAmount(resz.getDoubleValue("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + ((resz.getInt("Type") == 3) ? ApplicationHelper.formatAmount(resz.getDoubleValue("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + ((resz.getInt("Type") == 2) ? ApplicationHelper.formatAmount(resz.getDoubleValue("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + ((resz.getInt("Type") == 6) ? ApplicationHelper.formatAmount(resz.getDoubleValue("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + ((resz.getInt("Type") == 7) ? ApplicationHelper.formatAmount(resz.getDoubleValue("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + ((resz.getInt("Type") == 1) ? ApplicationHelper.formatAmount(resz.getDoubleValue("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + ((resz.getInt("Type") == 9) ? ApplicationHelper.formatAmount(resz.getDoubleValue("Qty"), 2) : "") + "</td>"
                                            + ((entryOrTransactionDate == 0) ? "<td class=\"" + (forecolor == 1 ? "red" : "green") + "\">" + ApplicationHelper.formatAmount(cb, 2) + "</td>" : "")
                                            + "<td>" + escapeMarkup(resz.getString("Beneficiary")) + "</td>"
                                            + "</tr>");
                                }
                            }
                            if (rpMode == 2) {
                                // One self-closing Result element per row, named with the datamode
                                // (Result1 or Result2). Balance is added only for UTD 0, while the
                                // class attribute is always written from the running balance's
                                // sign.
                                ApplicationHelper.appendOutput(bdr, "<Result" + datamode + " SN=\"" + c + "\" "
                                        + "RefNo=\"" + resz.getString("RefNo") + "\" "
                                        + "Date=\"" + resz.getString("Date") + "\" "
                                        + "Description=\"" + escapeMarkup(resz.getString("Description")) + "\" "
                                        + "Type=\"" + resz.getString("Type") + "\" "
                                        + "Qty=\"" + ApplicationHelper.formatAmount(resz.getDoubleValue("Qty"), 2) + "\" "
                                        + "Ben=\"" + escapeMarkup(resz.getString("Beneficiary")) + "\" "
                                        + ((entryOrTransactionDate == 0) ? "Balance=\"" + ApplicationHelper.formatAmount(cb, 2) + "\" " : "")
                                        + "class=\"" + (forecolor == 1 ? "red" : "green") + "\" "
                                        + "/>\t");
                            }

                        }
                        // The detail result is closed once the loop has consumed every row and
                        // before the totals are written.
                        resz.closeResult();

                        break;
                    // Any datamode other than 1 or 2, including the card/history value 0, uses
                    // buildSimpleSql. Rows are shown as In and Out amounts instead of a quantity.
                    default:

                        // Get Other Data
                        q = this.buildSimpleSql(session, stockId, startDate, stopDate, entryOrTransactionDate);
                        QueryResult res = db.query(q);

                        // Construct Header
                        if (rpMode == 1) {

                            // Header columns are Date, Description, In and Out, plus Balance for
                            // UTD 0, matching the five or four cells each row writes.
                            ApplicationHelper.appendOutput(bdr, "             <div class=\"scrolldiv table-responsive\">            \n"
                                    + "<table class=\"advtablesorter table table-condensed table-striped table-hover\">"
                                    + "<thead>"
                                    + "<tr>"
                                    + "                                  <th st=\"3\">" + ApplicationHelper.translate(session, "Date") + "</th>"
                                    + "                                  <th st=\"0\">" + ApplicationHelper.translate(session, "Description") + "</th>"
                                    + "                                  <th st=\"2\">" + ApplicationHelper.translate(session, "In") + "</th>"
                                    + "                                   <th st=\"2\">" + ApplicationHelper.translate(session, "Out") + "</th>"
                                    + ((entryOrTransactionDate == 0) ? "                                   <th st=\"2\">" + ApplicationHelper.translate(session, "Balance") + "</th>" : "")
                                    + "</tr>"
                                    + "</thead>"
                                    + "<tbody>  ");
                        }

                        if (rpMode == 2) {
                            ApplicationHelper.appendOutput(bdr, "<data>"
                                    + "<Datamode>" + datamode + "</Datamode>"
                                    + "<StockID>" + escapeMarkup(stockId) + "</StockID>"
                                    + "<startDate>" + startDate + "</startDate>"
                                    + "<stopDate>" + stopDate + "</stopDate>");
                        }

                        // Do BBF Row
                        if (entryOrTransactionDate == 0 && CBF != 0) {
                            // The colour follows the sign of the opening balance, exactly as in
                            // the detail branch.
                            if (CBF < 0) {
                                forecolor = 1;
                            } else {
                                forecolor = 0;
                            }
                            if (rpMode == 1) {
                                // The BBF row fills only the description with cbf and the balance
                                // cell with CBF, leaving Date, In and Out empty.
                                ApplicationHelper.appendOutput(bdr, "<tr><td></td>"
                                        + "<td>" + cbf + "</td>"
                                        + "<td></td>"
                                        + "<td></td>"
                                        + "<td class=\"" + (forecolor == 1 ? "red" : "green") + "\">" + ApplicationHelper.formatAmount(CBF, 2) + "</td>"
                                        + "</tr>");
                            }
                            if (rpMode == 2) {
                                // The XML BBF result here carries empty Debit and Credit
                                // attributes in place of the detail branch's RefNo, Qty and Ben.
                                ApplicationHelper.appendOutput(bdr, "<Result" + datamode + " SN=\"" + c + "\" "
                                        + "Date=\"\" \n"
                                        + "Description=\"" + cbf + "\" "
                                        + "Type=\"-1\" \n"
                                        + "Debit=\"\" \n"
                                        + "Credit=\"\"\n"
                                        + "Balance=\"" + ApplicationHelper.formatAmount(CBF, 2) + "\" "
                                        + "class=\"" + (forecolor == 1 ? "red" : "green") + "\" "
                                        + "/>\t");
                            }
                        }

                        while (res.next()) {

                            if (i == 1) {
                                i = 0;
                            } else {
                                i = 1;
                            }
                            c++;
                            // Same accumulation as the detail loop: Credit feeds the in total and
                            // raises cb, and Debit feeds the out total and lowers it.
                            total_amount_in = total_amount_in + res.readDouble("Credit");
                            total_amount_out = total_amount_out + res.readDouble("Debit");
                            cb = cb + res.readDouble("Credit") - res.readDouble("Debit");

                            if (cb < 0) {
                                forecolor = 1;
                            } else {
                                forecolor = 0;
                            }
                            String linkRef = "", title = "";
                            // These links carry no document ID, only this stock and the row's Date
                            // as both bounds. They open the matching viewer filtered to this stock
                            // on that day.
                            switch (res.getInt("Type")) {
                                case 0:
                                    linkRef = "Sales_InvoiceViewItems_Pro.jsp?autosubmit=1&DateObject=DateTimeWritten&StockID=" + stockId + "&startDate=" + res.getString("Date") + "&stopDate=" + res.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Sold Items");
                                    break;
                                case 1:
                                    linkRef = "StocksBinView.jsp?autosubmit=1&&StockID=" + stockId + "&startDate=" + res.getString("Date") + "&stopDate=" + res.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Stock Transfered to BIN");
                                    break;
                                case 2:
                                    linkRef = "StockTransferView.jsp?autosubmit=1&SSID=" + stockId + "&startDate=" + res.getString("Date") + "&stopDate=" + res.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Transfered Out");
                                    break;
                                case 3:
                                    linkRef = "StockTransferView.jsp?autosubmit=1&DSID=" + stockId + "&startDate=" + res.getString("Date") + "&stopDate=" + res.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Stock Transfered In");
                                    break;
                                case 4:
                                    linkRef = "StockIntakeView.jsp?autosubmit=1&StockID=" + stockId + "&startDate=" + res.getString("Date") + "&stopDate=" + res.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Stock-Intakes");
                                    break;
                                case 5:
                                    linkRef = "StockIntakeReturnInwardView.jsp?autosubmit=1&isr=1&StockID=" + stockId + "&startDate=" + res.getString("Date") + "&stopDate=" + res.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Stock Returned Inwards");
                                    break;
                                case 6:
                                    linkRef = "StockAdjView.jsp?autosubmit=1&StockID=" + stockId + "&startDate=" + res.getString("Date") + "&stopDate=" + res.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Stock Adjustments");
                                    break;
                                case 7:
                                    linkRef = "StockAdjView.jsp?autosubmit=1&StockID=" + stockId + "&startDate=" + res.getString("Date") + "&stopDate=" + res.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Stock Adjustments");
                                    break;
                                case 8:
                                    linkRef = "StockIntakeReturnOutwardView.jsp?autosubmit=1&StockID=" + stockId + "&startDate=" + res.getString("Date") + "&stopDate=" + res.getString("Date");
                                    // The return outwards title is built with the session's
                                    // supplier label appended to the text passed to translate.
                                    title = ApplicationHelper.translate(session, "View Stock Returned to " + session.getSupplierLabel());
                                    break;
                                case 9:
                                    linkRef = "StockUsageView.jsp?autosubmit=1&StockID=" + stockId + "&startDate=" + res.getString("Date") + "&stopDate=" + res.getString("Date");
                                    title = ApplicationHelper.translate(session, "View Usage");
                                    break;
                            }
                            if (rpMode == 1) {
                                // The In cell shows Credit in green and the Out cell shows Debit
                                // in red. Both link to the same viewer for the row's Type, and the
                                // last cell shows the running balance when UTD is 0.
                                ApplicationHelper.appendOutput(bdr, "<tr><td>" + res.getString("Date") + "</td>"
                                        + "<td>" + res.getString("Description") + "</td>"
                                        + "                   <td class='green' ><a href=\"" + escapeMarkup(linkRef) + "\"  title='" + title + "'>" + ApplicationHelper.formatAmount(res.getDoubleValue("Credit"), 2) + "</a></td>"
                                        + "                   <td class='red' ><a href=\"" + escapeMarkup(linkRef) + "\"  title='" + title + "'>" + ApplicationHelper.formatAmount(res.getDoubleValue("Debit"), 2) + "</a></td>"
                                        + ((entryOrTransactionDate == 0) ? "<td class=\"" + (forecolor == 1 ? "red" : "green") + "\">" + ApplicationHelper.formatAmount(cb, 2) + "</td>" : "")
                                        + "</tr>");
                            }
                            if (rpMode == 2) {
                                // The XML row carries Debit and Credit as formatted amounts, plus
                                // Balance for UTD 0. The class attribute reflects the running
                                // balance sign.
                                ApplicationHelper.appendOutput(bdr, "<Result" + datamode + " SN=\"" + c + "\" "
                                        + "Date=\"" + res.getString("Date") + "\" "
                                        + "Description=\"" + res.getString("Description") + "\" "
                                        + "Type=\"" + res.getString("Type") + "\" "
                                        + "Debit=\"" + ApplicationHelper.formatAmount(res.getDoubleValue("Debit"), 2) + "\" "
                                        + "Credit=\"" + ApplicationHelper.formatAmount(res.getDoubleValue("Credit"), 2) + "\" "
                                        + ((entryOrTransactionDate == 0) ? "Balance=\"" + ApplicationHelper.formatAmount(cb, 2) + "\" " : "")
                                        + "class=\"" + (forecolor == 1 ? "red" : "green") + "\" "
                                        + "/>\t");
                            }
                        }
                        res.closeResult();

                        break;
                }

                // The first append closes the table opened by whichever header was written. The
                // summary then adds Balance Brought Forward and Balance Carried Down only for UTD
                // 0. Example: CBF 10, Total In(s) 5 and Total Out(s) 20 give a carried-down
                // balance of -5.
                if (rpMode == 1) {
                    ApplicationHelper.appendOutput(bdr, "</tbody></table></div>");
                    ApplicationHelper.appendOutput(bdr, "<div class=\"mt10 col-sm-6 \" ></div>"
                            + "    <div class=\"mt10 col-sm-6 left\" >          <table  class=\"table table-condensed table-striped table-hover\">"
                            + ((entryOrTransactionDate == 0) ? "<tr><td  class=\"right\"  width=\"200\" >" + ApplicationHelper.translate(session, "Balance Brought Forward") + ":</td>" + "<td class=\"right bold bold2\" >  " + ApplicationHelper.formatAmount(CBF, 2) + "</td>" + "</tr>" : "")
                            + "<tr>"
                            + "<td class=\"right\" >" + ApplicationHelper.translate(session, "Total In(s)") + ":</td>"
                            + "<td class=\"right bold bold2\" > " + ApplicationHelper.formatAmount(total_amount_in, 2) + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td class=\"right\" >" + ApplicationHelper.translate(session, "Total Out(s)") + ":</td>"
                            + "<td class=\"right bold bold2\" > " + ApplicationHelper.formatAmount(total_amount_out, 2) + "</td>"
                            + "</tr>"
                            + ((entryOrTransactionDate == 0) ? "<tr><td class=\"right\" >" + ApplicationHelper.translate(session, "Balance Carried Down") + ":</td>" + "<td class=\"right bold bold2\" >  " + ApplicationHelper.formatAmount(cb, 2) + "</td>" + "</tr>" : "")
                            + "</table>"
                            + "</div>");
                }
                if (rpMode == 2) {
                    // Totals closes the XML document. TotalTransactions is c, which counts
                    // transaction rows only and not the BBF row. Debit maps to the out total and
                    // Credit to the in total, and both balance attributes appear only for UTD 0.
                    ApplicationHelper.appendOutput(bdr, "<Totals \n"
                            + ((entryOrTransactionDate == 0) ? "   \t\tbaalancebroughtforward=\"" + ApplicationHelper.formatAmount(CBF, 2) + "\" " : "")
                            + "   \t\tTotalTransactions=\"" + ApplicationHelper.formatCount(c) + "\" "
                            + "TotalDebit=\"" + ApplicationHelper.formatAmount(total_amount_out, 2) + "\" "
                            + "TotalCredit=\"" + ApplicationHelper.formatAmount(total_amount_in, 2) + "\" "
                            + ((entryOrTransactionDate == 0) ? "BalanceC_O=\"" + ApplicationHelper.formatAmount(cb, 2) + "\" " : "")
                            + "   \n"
                            + "   />"
                            + "</data>");
                }
                break;

            // Modes 4 and 5 leave the buffer empty, but renderPage is still called after the
            // switch.
            case 4:
            case 5:
                // Do Nothing Here
                break;

            // Main Form
            default:

                // The location id comes from getLocationId with code "102". When it has no value,
                // the pending query and the item lookup are not restricted by location.
                String locationId = ApplicationHelper.getLocationId(request, session, db, "102");
                // On the main form the stock id comes from the "ID" parameter and is then written
                // into the form's hidden StockID field.
                stockId = ApplicationHelper.getRequestParam(request, "ID");

                // Sums Qty over invoice item lines with Supplied = 0 for this stock, joining
                // productsitems to invoice through InvoiceID. ifnull turns the sum of no matching
                // lines into 0. The stock id is passed through escapeSqlLiteral because it sits
                // inside quotes.
                xsql = "SELECT ifnull(sum(`Qty`),0) as `TotalPending` FROM `productsitems`,`invoice` where "
                        + " `productsitems`.`InvoiceID`=`invoice`.`ID` and `Supplied`=0 "
                        + "and `StockID` = '" + escapeSqlLiteral(stockId) + "' ";
                // The location filter is only appended when a location id is present, and is
                // escaped the same way.
                if (ApplicationHelper.hasValue(locationId)) {
                    xsql += " and   `LocationID` = '" + escapeSqlLiteral(locationId) + "' ";
                }

                QueryResult res = db.query(xsql);
                // An aggregate query without GROUP BY returns exactly one row, so a single next()
                // positions the result on the total.
                res.next();

                double totalPending = res.getDoubleValue("TotalPending");
                res.closeResult();

                // The map holds only the keys whose values are present. stockCardQuery turns it
                // into everything that follows the SELECT keyword.
                Map<String, Object> where = new HashMap<>();

                if (ApplicationHelper.hasValue(stockId)) {
                    where.put("StockID", stockId);
                }
                if (ApplicationHelper.hasValue(locationId)) {
                    where.put("LocationID", locationId);
                }

                StringBuilder queryBuilder = new StringBuilder();
                queryBuilder.append("SELECT ");
                String whereClause = SqlBuilder.stockCardQuery(where);
                queryBuilder.append(whereClause);
                res = db.query(queryBuilder.toString());

                // Only the first row is read; every detail shown below comes from this one row.
                res.next();

                // Decide on pricing
                showUnitCost = 0;
                // Session flag 243 decides whether the Unit Cost Price and Stock Value rows are
                // shown; the selling price is shown either way.
                if (session.hasFlag(243)) {
                    showUnitCost = 1;
                }

                // Writes two tables. The first, marked showonprint, holds the id, warehouse and
                // description and is closed at once. The second, marked hideonprint, is left open
                // so the optional rows below can add to it. Prices are multiplied by ToGCRate and
                // prefixed with the session's currency code, and a Status of 1 shows as Enabled,
                // anything else as Disabled.
                ApplicationHelper.appendOutput(bdr, "<table class=\"showonprint\"><tbody><tr><td>" + ApplicationHelper.translate(session, "Stock-ID") + ": </td> <td>" + res.getString("ID") + "</td><td>" + session.getWarehouseLabel() + ":</td> <td>" + escapeMarkup(res.getString("WareHouse")) + "</td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Description") + ": </td> <td colspan='3'>" + escapeMarkup(res.getString("Product")) + "</td> </tr>     \n"
                        + "</tbody>"
                        + "</table>"
                        + "<table class=\"table table-condensed table-striped hideonprint\">"
                        + "<tbody>"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Stock-ID") + ": </td> <td><span >   " + res.getString("ID") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + session.getProductLabel() + ":</td> <td><span >   " + escapeMarkup(res.getString("Product")) + "</span> </td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Unit Of Measure") + ": </td> <td><span >   " + res.getString("Measure") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + session.getProductLabel() + "-ID:</td> <td><span >   " + res.getString("PID") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Status") + ": </td> <td><span >   " + ((res.getByte("Status") == 1) ? "Enabled" : "Disabled") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.translate(session, "ReOrder Level") + ": </td> <td><span >   " + res.getString("ReOderLevel") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + session.getSupplierLabel() + ":</td> <td><span >   " + res.getString("SupplierID") + " : " + escapeMarkup(res.getString("Supplier")) + "</span> </td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Current Units In Stock") + ": </td> <td><span >   " + ApplicationHelper.formatAmount(res.getDoubleValue("UnitsInStock"), 2) + "</span> </td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Last Sold Date") + ": </td> <td><span >   " + res.getString("LastSoldDate") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Last Sold Days") + ": </td> <td><span >   " + (res.getString("LastSoldDays")) + "</span> </td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Total Sold but NOT-SUPPLIED") + ": </td> <td><span >   " + ApplicationHelper.formatAmount(totalPending, 2) + "</span> </td> </tr>     \n"
                        + "<tr><td>" + session.getWarehouseLabel() + ":</td> <td><span >   " + escapeMarkup(res.getString("WareHouse")) + "</span> </td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Last Stock Date") + ": </td> <td><span >   " + res.getString("LastStockDate") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Last Stock-Intake ID") + ": </td> <td><span >   " + res.getString("LastSID") + "</span> </td> </tr>     \n"
                        + ((showUnitCost == 1) ? "<tr><td>" + ApplicationHelper.translate(session, "Unit Cost Price") + ": </td> <td><span >  " + session.getCurrencyCode() + " " + ApplicationHelper.formatAmount(res.getDoubleValue("UnitCostPrice") * res.getDoubleField("ToGCRate"), 2) + "</span> </td> </tr>     \n" : "")
                        + "<tr><td>" + ApplicationHelper.translate(session, "Selling Price") + ": </td> <td><span >  " + session.getCurrencyCode() + " " + ApplicationHelper.formatAmount(res.getDoubleValue("SellingPrice") * res.getDoubleField("ToGCRate"), 2) + "</span> </td> </tr>     \n");

                // Show Wholesale Prices if enabled/availed
                String WholeSaleLine = "";
                // Only read to build the wholesale line; when switching is off or the value is
                // empty, no wholesale row is written.
                String WholeSaleDiscounts = res.getString("SDiscount"); // comma-separated "key:discount percent" pairs
                // The converted selling price, computed as in the Selling Price row, is the base
                // that every wholesale discount is taken from.
                double _lsp = res.getDoubleValue("SellingPrice") * res.getDoubleField("ToGCRate");
                if (session.getIntSetting("AllowWholeSalePriceSwitching") == 1) {
                    // A null or empty discount string writes no row at all, rather than an empty
                    // wholesale line.
                    if (WholeSaleDiscounts != null && !WholeSaleDiscounts.isEmpty()) {
                        String[] bulkDiscountsArray = WholeSaleDiscounts.split(",");
                        int n = ApplicationHelper.countItems(bulkDiscountsArray);
                        for (int x = 0; x < n; x++) {
                            String wsdiscounts_item = bulkDiscountsArray[x];
                            String[] dissPair = wsdiscounts_item.split(":"); //[key, discount percent]
                            // Each price is the base less its percentage. Example: _lsp 200 and
                            // the item "A:10" give 200 - 200 * 10 / 100 = 180. That price is
                            // rounded to the session's decimal places, formatted with formatCount,
                            // and appended as "A@180 ".
                            double _wlsp = _lsp - _lsp * ApplicationHelper.toDouble(dissPair[1]) / 100;
                            WholeSaleLine = WholeSaleLine + dissPair[0] + "@" + ApplicationHelper.formatCount(ApplicationHelper.formatRounded(_wlsp, session.decimalPlaces)) + " ";
                        }
                        // All pairs are joined with spaces into one table row under the
                        // WholeSelling Prices label.
                        ApplicationHelper.appendOutput(bdr, "<tr><td>" + ApplicationHelper.translate(session, "WholeSelling Prices") + ": </td> <td><span >  " + WholeSaleLine + "</span> </td> </tr>     \n");
                    }
                }

                // Stock value is unit cost times units in stock times ToGCRate. For example, cost
                // 4, 25 units and rate 1 give 100. The row is only written when showUnitCost is 1.
                ApplicationHelper.appendOutput(bdr, "" + ((showUnitCost == 1) ? "<tr><td>" + ApplicationHelper.translate(session, "Stock Value") + ": </td> <td><span >  " + session.getCurrencyCode() + " " + ApplicationHelper.formatAmount(res.getDoubleValue("UnitCostPrice") * res.getDoubleValue("UnitsInStock") * res.getDoubleField("ToGCRate"), 2) + "</span> </td> </tr>     \n" : ""));

                // Expiry date and days to expire are only shown when the StockExpires setting is
                // 1.
                if (session.getIntSetting("StockExpires") == 1) {
                    ApplicationHelper.appendOutput(bdr, "<tr><td>" + ApplicationHelper.translate(session, "Expiry Date") + ": </td> <td><span >   " + res.getString("ExpireDate") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + ApplicationHelper.translate(session, "Days To Expire") + ": </td> <td><span >   " + res.getInt("DaysToExpire") + "</span> </td> </tr>     \n");
                }

                // UseProductsAttributes
                if (session.getIntSetting("UseProductsAttributes") == 1) {
                    // Category and class rows use the session's labels. A full-width cell is then
                    // opened for the thumbnail and always closed afterwards, whether or not an
                    // image is written.
                    ApplicationHelper.appendOutput(bdr, "<tr><td>" + session.getCategoryLabel() + ":</td> <td><span >   " + res.getString("Category") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + session.getClassLabel() + ":</td> <td><span >   " + res.getString("Class") + "</span> </td> </tr>     \n"
                            + "<tr><td colspan=\"2\">");
                    // The image path is built under res/img/items/ from the ThumbImage value and
                    // is only written when hasValue finds one.
                    if (ApplicationHelper.hasValue(res.getString("ThumbImage"))) {
                        ApplicationHelper.appendOutput(bdr, "<img  class=\"img-squared ThumbImage\" src=\"res/img/items/" + res.getString("ThumbImage") + "\"  alt=\"\"  /> ");
                    }
                    ApplicationHelper.appendOutput(bdr, "</td> </tr>     \n");
                }

                // The item result is closed before the form is written, since nothing later reads
                // it.
                res.closeResult();
                // Closes the hideonprint table opened by the first append, after any optional rows
                // were added.
                ApplicationHelper.appendOutput(bdr, "</tbody></table>");
                // The form posts into the datatarget div through its target selector. The hidden
                // StockID field carries the id to the history branch, which reads "StockID". The
                // hidden datamode field starts at 0 and is changed by the buttons. The form stays
                // open for the fields below.
                ApplicationHelper.appendOutput(bdr, "<hr class='clear'/>"
                        + "       <div id=\"" + thisFile + "datatarget\" class=\"datatarget\" ></div>"
                        + "<hr class='clear'/>"
                        + "<div class=\"clear mt10 right\" >"
                        + "<form class=\"datasearchform form-horizontal\" method=\"post\"  rpMode=\"1\"   target=\"#" + thisFile + "datatarget\">"
                        + "       <input type=\"hidden\" name=\"StockID\" value=\"" + escapeMarkup(stockId) + "\"/> \n"
                        + "       <input type=\"hidden\" id=\"" + thisFile + "datamode\" name=\"datamode\" value=\"0\"/> \n"
                );

                // appendDateScripts writes its output while the form is still open, so it comes
                // before the UTD radio group and the submit buttons.
                ApplicationHelper.appendDateScripts(bdr, session);

                // UTD radio group: value 0 (Entry Date) is checked by default and enables the
                // opening balance and balance columns; 1 (Transaction Date) leaves them out.
                ApplicationHelper.appendRadioGroup(bdr, session, ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "parameter") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use"), "<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"0\"  checked    />" + ApplicationHelper.translate(session, "Entry Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;" + "<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"1\"  />" + ApplicationHelper.translate(session, "Transaction Date"));

                // Each button first sets the hidden datamode field, found by its page-specific id,
                // then submits the form: 0 for the card/history, 1 for details, 2 for wide
                // details. The form and its wrapping div are closed here.
                ApplicationHelper.appendOutput(bdr, " <input type=\"submit\" onclick=\"$$('" + thisFile + "datamode').value=0;\"   class=\"btn btn-primary\" value=\"Get Card/History\" />"
                        + " <input type=\"submit\" onclick=\"$$('" + thisFile + "datamode').value=1;\"  class=\"btn btn-primary\" value=\"Get Details\" />"
                        + " <input type=\"submit\" onclick=\"$$('" + thisFile + "datamode').value=2;\"  class=\"btn btn-primary\" value=\"Get Details Wide\" />"
                        + "</form>"
                        + "</div>"
                        + "<hr class='clear'/>");

                break;
        }

        // Called once for every rpMode with the same translated title, passing the buffer together
        // with rpMode. For modes 3, 4 and 5 the buffer is still empty.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Stock Card/History"), bdr, rpMode);

    }// end buildStockCard(...)

    // Escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSqlLiteral(String value) {
        // Doubles every backslash, then doubles every single quote. For example, O'Brien becomes
        // O''Brien and a\b becomes a\\b. A null value is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // Encodes a value as text for HTML/XML element content and attribute values
    private static String escapeMarkup(String value) {
        // Null is passed back unchanged, and Java string concatenation writes a null reference as
        // the text "null".
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // encoded a second time. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, and
        // single quotes become &#39; so the value is also usable inside single-quoted attributes.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Returns the fixed name that is also used as this servlet's name in its WebServlet
        // annotation.
        return "StockCard";
    }

}
