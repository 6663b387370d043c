/*
 * Builds an HTML aging report of unpaid invoices per customer, split into day-range columns, or
 * else the search form that asks for its parameters. The rpMode request option picks the branch:
 * modes 1 to 3 run the query and build the table, 4 and 5 leave the body empty, and any other
 * value renders the form. In report mode, query rows are folded into one CustomerAgingBucket per
 * customer ID. When invoice detail is asked for, a second map of HTML rows per customer is filled
 * in the same loop. Both maps are then read once to write the table, and the text goes to
 * writeReportPage with the mode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Aging summary of unpaid invoices per customer, grouped by days past due.
 */
@WebServlet(name = "Sales_InvoiceAgingSummary", urlPatterns = { "/Sales_InvoiceAgingSummary", "/Sales_InvoiceAgingSummary.jsp" })
public class InvoiceAgingSummaryServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
            UserSession session) {
        // Access and permission 13 are both checked before any request parameter is read.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.requirePermission(request, session, db, "13", true);
        String servletLabel = ApplicationHelper.getScriptName(request);
        String queryDate = "";
        int groupForDays = 0;
        int daysPastDue = 0;
        StringBuilder sb = new StringBuilder();

        // Generate different page elements based on the value of "rpMode" argument
        int rpMode = ApplicationHelper.getIntOption(request, "rpMode"); // read from request object
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                final String locationID = ApplicationHelper.getLocationParam(request, session, db);
                final String dateToCheckDue = ApplicationHelper.getDateOrDefault(request, session, "CurrentDate");
                // A blank date falls back to today's date string, which both bounds the query and
                // labels the heading.
                queryDate = ApplicationHelper.isBlank(dateToCheckDue) ? ApplicationHelper.todayString() : dateToCheckDue;
                daysPastDue = ApplicationHelper.getNumberParam(request, "DaysPast");
                groupForDays = ApplicationHelper.getNumberParam(request, "GroupDays");
                boolean showInvoices = (ApplicationHelper.getIntOption(request, "showinvoiceitems") == 1) ? true : false;
                // Zero means unset, so the defaults are 30 days past due in groups of 7 days.
                daysPastDue = (daysPastDue == 0) ? 30 : daysPastDue;
                groupForDays = groupForDays == 0 ? 7 : groupForDays;
                // A group wider than the whole span collapses to one-day groups: 30 days with
                // 40-day groups gives 30 columns.
                groupForDays = (groupForDays > daysPastDue) ? 1 : groupForDays;

                // Picks invoices due within daysPastDue days up to queryDate inclusive and with
                // ReceiptID 0. Each amount is (Total+Vat)*ToGCRate, and DaysPastDue is the day
                // count from the due date to queryDate, so it runs from 0 to daysPastDue.
                String qry_presql = "select `CustomerID` ,`invoice`.`ID` as `InvoiceID` ,(`Total`+`Vat`)*`ToGCRate` as `Amount`, datediff('"
                        + queryDate + "',`DPaymentDue`) as `DaysPastDue`"
                        + SqlBuilder.customerColumns(false) + " from `invoice`"
                        + " ,`customers`"
                        + " where 1"
                        + " and `invoice`.`CustomerID`=`customers`.`ID`"
                        + " and `DPaymentDue` is not null "
                        + " and `DPaymentDue` between date_sub('" + queryDate + "', interval " + daysPastDue
                        + " day) and '" + queryDate + "'"
                        + " and `ReceiptID`=0 ";

                // Filter by location
                if (ApplicationHelper.isNotEmpty(locationID)) {
                    qry_presql += (" and `invoice`.`LocationID`=" + locationID);
                }
                // Users without permission 244 see only invoices whose UserID is their own.
                if (!session.hasPermission(244)) {
                    qry_presql += (" and `invoice`.`UserID`=" + session.getUserId());
                }
                //if date = 45 and each 7 days, then records should be: 1-7, 8-14, 15-21,22-28,29-35,36-42,43-45 ie)7 groups or categories.
                final int groupedInto = daysPastDue / groupForDays + ((daysPastDue % groupForDays) > 0 ? 1 : 0); // for remainder
                // Keyed by customer ID; a HashMap gives the table rows no set order.
                Map<String, CustomerAgingBucket> classCustomerAgingBucket = new HashMap<>();
                // Detail rows per customer ID, filled only when showInvoices is on.
                Map<String, StringBuilder> classCustomerAgingBucketV = new HashMap<>();
                QueryResult slct = null;
                slct = db.executeQuery(qry_presql);
                while (slct.next()) {
                    if (slct.getInt("DaysPastDue") == 0) {
                        // due today, not yet past due
                        continue;
                    }
                    CustomerAgingBucket tmpClass = null;
                    // The first row for a customer creates its bucket, and later rows add to the
                    // same one.
                    if (classCustomerAgingBucket.containsKey(slct.getString("CustomerID"))) {
                        tmpClass = classCustomerAgingBucket.get(slct.getString("CustomerID"));
                    } else {
                        tmpClass = new CustomerAgingBucket(this, groupedInto);//important creates new array
                        classCustomerAgingBucket.put(slct.getString("CustomerID"), tmpClass);
                    }

                    // Maps day d to index (d-1)/groupForDays. With 7-day groups, day 7 gives
                    // 1-1=0, day 8 gives 1, and day 45 gives 6-0=6. Because d runs from 1 to
                    // daysPastDue, the index always falls within 0 to groupedInto-1.
                    int groupedK = slct.getInt("DaysPastDue") / groupForDays;
                    groupedK = groupedK - (((slct.getInt("DaysPastDue") % groupForDays) == 0) ? 1 : 0); // for remainder
                    tmpClass.periodAmounts[groupedK] += slct.getDoubleValue("Amount");
                    // Name and balance come from whichever row for this customer was read last.
                    tmpClass.customerName = slct.getString("CustomerNameMerged");
                    tmpClass.currentBalance = slct.getDoubleValue("CustomerCurrentBal");
                    if (showInvoices) {

                        StringBuilder sbW = null;
                        if (classCustomerAgingBucketV.containsKey(slct.getString("CustomerID"))) {
                            sbW = classCustomerAgingBucketV.get(slct.getString("CustomerID"));
                        } else {
                            sbW = new StringBuilder();
                            classCustomerAgingBucketV.put(slct.getString("CustomerID"), sbW);
                        }

                        // Each invoice row leaves the ID column blank and links the invoice ID to
                        // a print popup. It fills only the period cell that matches groupedK, then
                        // adds an empty cell under Current Balance so the row lines up with the
                        // header.
                        ApplicationHelper.appendText(sbW, "<tr><td></td><td class='in60'><a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + slct.getString("InvoiceID") + "&rto=1','Print " + session.getInvoiceLabel() + ":" + slct.getString("InvoiceID") + "')\"" + " title=\"View Details/Print  ID:" + slct.getString("InvoiceID") + "\">" + "Invoice-" + slct.getString("InvoiceID") + "</a>" + "</td>");
                        for (int q = 0; q < groupedInto; q++) {
                            ApplicationHelper.appendText(sbW, "<td class='in20'>" + ((groupedK == q) ? ApplicationHelper.formatAmount(slct.getDoubleValue("Amount"), session.getAmountFormat()) : "") + "</td>");
                        }
                        ApplicationHelper.appendText(sbW, "<td></td>");
                        ApplicationHelper.appendText(sbW, "</tr>");
                    }

                }
                // Released after the loop, once every row has been copied into the maps.
                slct.release();

                // Report table header
                ApplicationHelper.appendText(sb, "<h3>" + daysPastDue + " days past due as at: " + ApplicationHelper.formatDateValue(session.dateFormat, session.getDisplayLocale(), queryDate) + "</h3>"
                        + "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"" + (showInvoices ? "removeablecolumns" : "advtablesorter") + " table table-condensed table-striped table-hover\" >" + "<thead>"
                        + "<tr>"
                        + "<th class=\"notaggregateable\" st=\"1\" >" + session.getCustomerLabel() + "-ID</th>"
                        + "<th class=\"notaggregateable\" >" + ApplicationHelper.translate(session, "Name") + "</th>");

                // Column j spans groupForDays*(j-1)+1 to groupForDays*j, capped at daysPastDue, so
                // 45 days in 7-day groups ends with 43 - 45.
                for (int j = 1; j <= groupedInto; j++) {
                    ApplicationHelper.appendText(sb, "<th class=\"notaggregateable remove_c_ifempty\" st=\"2\" >" + (groupForDays * (j - 1) + 1) + " - " + (groupForDays * j > daysPastDue ? daysPastDue : groupForDays * j) + "</th>");
                }
                ApplicationHelper.appendText(sb, "<th class=\"notaggregateable\" >" + ApplicationHelper.translate(session, "Current Balance") + "</th>");
                ApplicationHelper.appendText(sb, "</tr></thead><tbody>");

                // Writes one summary row per bucket, followed by that customer's invoice rows when
                // detail is on. Each bucket then has a matching detail builder, since both are
                // created in the same loop pass.
                classCustomerAgingBucket.forEach((k, v) -> {
                    ApplicationHelper.appendText(sb, "<tr class='" + (showInvoices ? "bold2" : "") + "'>");
                    ApplicationHelper.appendText(sb, "<td>" + k + "</td>");
                    ApplicationHelper.appendText(sb, "<td ><a href=\"Cust_Details.jsp?_durl=1&ID=" + k + "\" title=\"" + ApplicationHelper.translate(session, "Details of") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " with ID:" + k + "\">" + v.customerName + "</a>" + "</td>");
                    for (int i = 0; i < groupedInto; i++) {
                        ApplicationHelper.appendText(sb, "<td>" + ApplicationHelper.formatAmount(v.periodAmounts[i], session.getAmountFormat()) + "</td>");
                    }
                    ApplicationHelper.appendText(sb, "<td>" + ApplicationHelper.formatAmount(v.currentBalance, session.getAmountFormat()) + "</td>");
                    ApplicationHelper.appendText(sb, "</tr>");
                    if (showInvoices) {
                        ApplicationHelper.appendCustomerRows(sb, classCustomerAgingBucketV.get(k));
                    }
                });
                ApplicationHelper.appendText(sb, "</tbody></table></div>");
                break;
            // Modes 4 and 5 add nothing, so the page body is left empty.
            case 4:
            case 5:
                break;
            default: // initial search form
                ApplicationHelper.appendReportHeader(sb, session, servletLabel, new String[0]
                );

                ApplicationHelper.appendLocationFilter(sb, session);
                ApplicationHelper.appendDateInput(sb, session, "CurrentDate", ApplicationHelper.translate(session, "As At"));
                // The defaults 30 and 7 shown in the form match the values the report falls back
                // to when a field is zero.
                ApplicationHelper.appendNumberInput(sb, session, "DaysPast", "30", ApplicationHelper.translate(session, "Days Past Due"));
                ApplicationHelper.appendNumberInput(sb, session, "GroupDays", "7", ApplicationHelper.translate(session, "Group Days By"));
                ApplicationHelper.appendCheckbox(sb, session, "showinvoiceitems", "1", "0", false, "Show " + session.getInvoiceLabel() + " ", null, new String[0]);
                ApplicationHelper.appendReportScripts(sb, session, servletLabel);
                break;
        }

        String topTtle = ApplicationHelper.translate(session, "Unpaid") + "-" + session.getInvoiceLabel() + " " + ApplicationHelper.translate(session, "Aging Summary");
        // The title is the same for every mode; the body and rpMode are passed on together.
        ApplicationHelper.writeReportPage(request, response, db, session, topTtle, sb, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     */
    @Override
    public String getServletInfo() {
        return "Sales_InvoiceAgingSummary";
    } // getServletInfo()

}
