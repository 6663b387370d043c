/*
 * Serves a receipts-by-payment-method report whose output depends on the rpMode parameter. Modes 1
 * to 3 query receipts filtered by location, date range and, without permission 244, the current
 * user, and build a table. Each row's converted amount goes into one of eight buckets chosen by
 * PaymentMode + BankPType. Two eight-slot arrays hold the current date's totals and the grand
 * totals; the date array is written out and zeroed each time the date column changes. Modes 4 and
 * 5 add nothing, and any other value builds the parameter form whose field names the report branch
 * reads back. The body then goes to ApplicationHelper.renderPage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registered under two URL patterns, with and without the .jsp suffix.
 */
@WebServlet(name = "Sales_ReceiptViewPMethods", urlPatterns = {"/Sales_ReceiptViewPMethods", "/Sales_ReceiptViewPMethods.jsp"})
public class SalesReceiptViewPaymentMethodsServlet extends ApplicationServlet {

    // Builds the whole page body in bodyHtml and then hands it to ApplicationHelper.renderPage, so
    // every branch ends in that single call.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection mycon, UserSession userInfo) {
        ApplicationHelper.initRequest(request, response, userInfo, mycon);
        // The access check on code "17" runs before any parameter is read or query run.
        ApplicationHelper.checkAccess(request, userInfo, mycon, "17", true);

        final String scriptName = ApplicationHelper.getScriptName(request);
        String title = "";
        final StringBuilder bodyHtml = new StringBuilder();

        // Values 1 to 3 build the report, 4 and 5 leave the body empty, and any other value shows
        // the parameter form.
        final int rpmode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpmode) {
            case 1:
            case 2:
            case 3: {
                final String startdate = ApplicationHelper.getStartDate(request, userInfo);
                final String stopdate = ApplicationHelper.getStopDate(request, userInfo);
                final String location = ApplicationHelper.getDefaultLocationId(request, userInfo, mycon);
                // Defaults to DateTime when the parameter is empty. The same name is used as the
                // SQL sort column and as the result column read for grouping, and the form offers
                // DateTime or DateTimeWritten.
                final String dateobject = ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "DateObject")) ? ApplicationHelper.getParamValue(request, "DateObject") : "DateTime";
                // Only the value 1 turns on per-transaction rows, which add Purpose, customer and
                // location columns.
                final boolean showeach = ApplicationHelper.getIntParam(request, "showeachtransaction") == 1;
                // Only non-empty filters are put in the map, so an absent location or date adds no
                // key for SqlBuilder.
                final Map<String, String> fields = new HashMap<>();
                if (ApplicationHelper.isNonEmpty(location)) {
                    fields.put("LocationID", location);
                }
                if (ApplicationHelper.isNonEmpty(userInfo.locationIds)) {
                    fields.put("LocationIDs", userInfo.locationIds);
                }
                if (ApplicationHelper.isNonEmpty(startdate)) {
                    fields.put("startDate", startdate);
                }
                if (ApplicationHelper.isNonEmpty(stopdate)) {
                    fields.put("stopDate", stopdate);
                }
                if (ApplicationHelper.isNonEmpty(dateobject)) {
                    fields.put("DateObject", dateobject);
                }
                // A user without permission 244 sees only receipts carrying their own user ID.
                if (!userInfo.hasPermission(244)) {
                    fields.put("UserID", userInfo.getUserId() + "");
                }
                // the column name comes from the request, so backticks are doubled to keep it one identifier
                final QueryResult rs = mycon.executeQuery("SELECT " + SqlBuilder.receiptDaysQuery(userInfo.getSetting("ReceiptRevertionLimit"), false, false, fields) + "order by `" + dateobject.replace("`", "``") + "` asc");
                // Header has Date, Day, the three optional columns, eight payment columns in
                // bucket order 0 to 7, then Total: 11 columns, or 14 with showeach.
                ApplicationHelper.appendHtml(bodyHtml, "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
                        + "<thead><tr>"
                        + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(userInfo, "Date") + "</th>"
                        + "<th st=\"0\">Day</th>"
                        + (showeach ? "<th st=\"0\">" + ApplicationHelper.translate(userInfo, "Purpose") + "</th>  "
                                + "<th st=\"0\">" + ApplicationHelper.translate(userInfo, userInfo.getCustomerLabel()) + "</th>" + "<th st=\"0\" >" + ApplicationHelper.translate(userInfo, userInfo.getLocationLabel()) + "</th>" : "")
                        + "<th st=\"0\">" + ApplicationHelper.translate(userInfo, "Cash") + "</th>  "
                        + "<th st=\"0\">" + ApplicationHelper.translate(userInfo, "Bank") + "</th>  "
                        + "<th st=\"0\">" + ApplicationHelper.translate(userInfo, "Bank-POS") + "</th>  "
                        + "<th st=\"0\">" + ApplicationHelper.translate(userInfo, "Bank-Transfer") + "</th>  "
                        + "<th st=\"0\">" + ApplicationHelper.translate(userInfo, "Bank-Deposit") + "</th>  "
                        + "<th st=\"0\">" + ApplicationHelper.translate(userInfo, "Bank-Cheque") + "</th>  "
                        + "<th st=\"0\">" + ApplicationHelper.translate(userInfo, "Bank-Others") + "</th>  "
                        + "<th st=\"0\">" + ApplicationHelper.translate(userInfo, "Bank-Payment-Gateway") + "</th>  "
                        + "<th st=\"0\">" + ApplicationHelper.translate(userInfo, "Total") + "</th>  "
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
                // An empty currdate means no row has been read yet, so the first row never writes
                // a total row.
                String currdate = "";
                double subtotal = 0D;
                // Grand totals per bucket across all rows; these are never reset inside the loop.
                final double[] pmode_total = new double[8];
                pmode_total[0] = 0D;
                pmode_total[1] = 0D;
                pmode_total[2] = 0D;
                pmode_total[3] = 0D;
                pmode_total[4] = 0D;
                pmode_total[5] = 0D;
                pmode_total[6] = 0D;
                pmode_total[7] = 0D;
                // Totals per bucket for the current date only, zeroed at each date change.
                final double[] pmode_datetotal = new double[8];
                pmode_datetotal[0] = 0D;
                pmode_datetotal[1] = 0D;
                pmode_datetotal[2] = 0D;
                pmode_datetotal[3] = 0D;
                pmode_datetotal[4] = 0D;
                pmode_datetotal[5] = 0D;
                pmode_datetotal[6] = 0D;
                pmode_datetotal[7] = 0D;
                while (rs.next()) {
                    // Dates A, A, B: the third row finds currdate A unequal to B, so A's total row
                    // is written before B's first row is handled.
                    if (!currdate.isEmpty() && !currdate.equals(rs.getString(dateobject))) {
                        // In summary mode this total row is the only row for a date and carries
                        // its label and day; in showeach mode it is styled bold italic and
                        // labelled Total instead.
                        ApplicationHelper.appendHtml(bodyHtml, "<tr class=\""
                                + (showeach ? "bold1 ital" : "")
                                + "\">"
                                + "<td>" + (showeach ? "" : ApplicationHelper.formatLabel(userInfo.getDateFormat(), currdate)) + "</td>"
                                + "<td>" + (showeach ? "" : DateUtils.formatDate(currdate, mycon)) + "</td>"
                                + (showeach ? "<td>Total</td><td></td><td></td>" : "")
                                + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[0], userInfo.getNumberFormat()) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[1], userInfo.getNumberFormat()) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[2], userInfo.getNumberFormat()) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[3], userInfo.getNumberFormat()) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[4], userInfo.getNumberFormat()) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[5], userInfo.getNumberFormat()) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[6], userInfo.getNumberFormat()) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[7], userInfo.getNumberFormat()) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(subtotal, userInfo.getNumberFormat()) + "</td>"
                                + "</tr>");
                        // The spacer row has 14 cells, matching the column count of showeach mode.
                        if (showeach) {
                            ApplicationHelper.appendHtml(bodyHtml, "<tr><td> </td><td> </td><td> </td><td> </td><td> </td><td></td><td></td><td></td><td></td><td></td><td></td><td></td><td></td><td></td></tr>");
                        }
                        // Zeroed only after the row is written, so the next date starts from
                        // nothing while pmode_total keeps accumulating.
                        subtotal = 0D;
                        pmode_datetotal[0] = 0D;
                        pmode_datetotal[1] = 0D;
                        pmode_datetotal[2] = 0D;
                        pmode_datetotal[3] = 0D;
                        pmode_datetotal[4] = 0D;
                        pmode_datetotal[5] = 0D;
                        pmode_datetotal[6] = 0D;
                        pmode_datetotal[7] = 0D;
                    }
                    // Set after the change check, so the check always compares against the
                    // previous row's date.
                    currdate = rs.getString(dateobject);
                    // Detail rows start with date link, day, purpose, customer and location; the
                    // text columns pass through escapeHtml.
                    if (showeach) {
                        ApplicationHelper.appendHtml(bodyHtml, "<tr>"
                                + "<td>" + ApplicationHelper.formatDateTimeLink(userInfo.timeFormat, userInfo.getDateFormat(), rs.getString(dateobject), rs.getString("DateTime_")) + "</td>"
                                + "<td>" + DateUtils.formatDate(rs.getString(dateobject), mycon) + "</td>"
                                + "<td>" + escapeHtml(rs.getString("Purpose")) + "</td>"
                                + "<td>" + escapeHtml(rs.getString("CustomerID")) + " : " + escapeHtml(rs.getString("CustomerNameMerged")) + "</td>"
                                + "<td>" + escapeHtml(rs.getString("LocationID")) + " : " + escapeHtml(rs.getString("OfficeLocation")) + "</td>");
                    }
                    // In showeach mode one cell is written per bucket, with the amount only in the
                    // matching one. PaymentMode 1 with BankPType 2 gives bucket 3, the fourth
                    // payment column.
                    for (int i = 0; i < 8; i++) {

                        if (showeach) {
                            ApplicationHelper.appendHtml(bodyHtml, "<td>"
                                    + (i == rs.getInt("PaymentMode") + rs.getInt("BankPType") ? ApplicationHelper.formatAmount(rs.getDouble("Amount") * rs.getFloat("ToGCRate"), userInfo.getNumberFormat()) : "")
                                    + "</td>");
                        }
                        // A row whose PaymentMode + BankPType falls outside 0 to 7 fills no
                        // bucket. It is still added to subtotal below, so a day total can exceed
                        // the sum of its eight columns.
                        if (i == rs.getInt("PaymentMode") + rs.getInt("BankPType")) {
                            // Amount is multiplied by ToGCRate, so 100 at a rate of 2.5 adds 250
                            // to both the grand and the date bucket.
                            pmode_total[i] += rs.getDouble("Amount") * rs.getFloat("ToGCRate");
                            pmode_datetotal[i] += rs.getDouble("Amount") * rs.getFloat("ToGCRate");
                        }
                    }
                    // Detail rows end with an empty Total cell.
                    if (showeach) {
                        ApplicationHelper.appendHtml(bodyHtml, "<td></td></tr>");
                    }
                    // subtotal counts every row, whatever its bucket.
                    subtotal += rs.getDouble("Amount") * rs.getFloat("ToGCRate");
                }
                // Writes the total row for the last date after the loop. With no rows it still
                // runs, using an empty currdate and all-zero totals.
                ApplicationHelper.appendHtml(bodyHtml, "<tr class=\""
                        + (showeach ? "bold1 ital" : "")
                        + "\">"
                        + "<td>" + (showeach ? "" : ApplicationHelper.formatLabel(userInfo.getDateFormat(), currdate)) + "</td>"
                        + "<td>" + (showeach ? "" : DateUtils.formatDate(currdate, mycon)) + "</td>"
                        + (showeach ? "<td>Total</td><td></td><td></td>" : "")
                        + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[0], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[1], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[2], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[3], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[4], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[5], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[6], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_datetotal[7], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(subtotal, userInfo.getNumberFormat()) + "</td>"
                        + "</tr>");
                // The result set is closed once all rows are read and before the footer is built.
                rs.close();
                // The footer's Total cell adds the eight bucket grand totals, not the day
                // subtotals, so a row outside buckets 0 to 7 counts toward its day total but not
                // toward this figure.
                ApplicationHelper.appendHtml(bodyHtml, "</tbody><tfoot>"
                        + "<tr class=\"total\">"
                        + "<td>TOTALS</td>"
                        + "<td></td>"
                        + (showeach ? "<td></td><td></td><td></td>" : "")
                        + "<td>" + ApplicationHelper.formatAmount(pmode_total[0], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_total[1], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_total[2], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_total[3], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_total[4], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_total[5], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_total[6], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_total[7], userInfo.getNumberFormat()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pmode_total[0] + pmode_total[1] + pmode_total[2] + pmode_total[3] + pmode_total[4] + pmode_total[5] + pmode_total[6] + pmode_total[7], userInfo.getNumberFormat()) + "</td>"
                        + "</tr>"
                        + "</tfoot>"
                        + "</table>"
                        + "</div>");
                break;
            }
            // Both modes leave bodyHtml empty, so the page is rendered with no body content.
            case 4:
            case 5: {
                break;
            }
            // Builds the parameter form. The radio group posts DateObject with DateTime checked,
            // and the checkbox posts showeachtransaction as 1 or 0, which are the names the report
            // branch reads.
            default: {
                ApplicationHelper.writeHeader(bodyHtml, userInfo, scriptName);
                ApplicationHelper.writeLocationSelect(bodyHtml, userInfo);
                ApplicationHelper.writeDateRange(bodyHtml, userInfo);
                ApplicationHelper.appendRadioGroup(bodyHtml, userInfo, ApplicationHelper.translate(userInfo, "Date") + " " + ApplicationHelper.translate(userInfo, "parameter") + " " + ApplicationHelper.translate(userInfo, "to") + " " + ApplicationHelper.translate(userInfo, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + ApplicationHelper.translate(userInfo, "Value") + " " + ApplicationHelper.translate(userInfo, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + ApplicationHelper.translate(userInfo, "Date") + " " + ApplicationHelper.translate(userInfo, "Written") + " \n");
                ApplicationHelper.appendCheckbox(bodyHtml, userInfo, "showeachtransaction", "1", "0", false, "Show transaction entries", null);
                ApplicationHelper.writeSubmitButtons(bodyHtml, userInfo, scriptName);
                break;
            }
        }
        // The title joins translated "View" and "Receipts" with a fixed untranslated suffix, and
        // rpmode is passed along with the body.
        ApplicationHelper.renderPage(request, response, mycon, userInfo, ApplicationHelper.translate(userInfo, "View") + " " + ApplicationHelper.translate(userInfo, "Receipts") + " By Payment Methods", bodyHtml, rpmode);
    }

    // Replaces the five characters & < > " and ' with entities, so "A&B" becomes "A&amp;B". A null
    // input returns null, which string concatenation then writes as the text "null".
    private static String escapeHtml(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // Returns the same name as the annotation's servlet name.
    @Override
    public String getServletInfo() {
        return "Sales_ReceiptViewPMethods";
    }
}
