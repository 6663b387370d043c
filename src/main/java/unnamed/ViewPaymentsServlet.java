/*
 * Searches online payments and shows them either as an HTML table (rpMode 1) or as XML (rpMode 2);
 * values outside 1 to 5 show the search form. The report branch turns request parameters and
 * session values into a filter map. SqlBuilder.onlinePaymentsQuery turns that map into the query
 * body, and the session's query parts supply the selected columns and a trailing suffix. Rows are
 * read once. Each row is written in the chosen format while amount totals build up per currency in
 * CurrencyTotals objects, and those totals are written after the record count. Unpaid gateway 1 or
 * 2 rows link to the mark-paid page, and rows not yet completed link to the store-front order
 * page.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SF_ViewPayments", urlPatterns = {"/SF_ViewPayments", "/SF_ViewPayments.jsp"})
public class ViewPaymentsServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        // Uses the same permission code as the mark-paid page that its links lead to.
        ApplicationHelper.checkPermission(request, session, db, "256", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String fd = "";
        StringBuilder out = new StringBuilder();

        // 1 = HTML table, 2 = XML data, otherwise the search form
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                // The date range and location come from helpers that also consult the session, not
                // from the request alone.
                String startDate = ApplicationHelper.getStartDate(request, session);
                String stopDate = ApplicationHelper.getStopDate(request, session);
                String loc = ApplicationHelper.getDefaultLocationId(request, session, db);
                String Des2 = "";
                String templateName = "";
                String ReportLayout = "";
                String Des = "";
                String seriesField = "";
                String Value = "";
                String SN;
                // Each optional parameter becomes "" when hasText fails, so the matching isPresent
                // check below leaves it out of the filter.
                if (ApplicationHelper.hasText(ApplicationHelper.getParam(request, "SN"))) {
                    SN = ApplicationHelper.getParamValue(request, "SN");
                } else {
                    SN = "";
                }
                String CustomerID;
                if (ApplicationHelper.hasText(ApplicationHelper.getParam(request, "CustomerID"))) {
                    CustomerID = ApplicationHelper.getParamValue(request, "CustomerID");
                } else {
                    CustomerID = "";
                }
                String Currency;
                if (ApplicationHelper.hasText(ApplicationHelper.getParam(request, "Currency"))) {
                    Currency = ApplicationHelper.getParamValue(request, "Currency");
                } else {
                    Currency = "";
                }
                String Amount;
                if (ApplicationHelper.hasText(ApplicationHelper.getParam(request, "Amount"))) {
                    Amount = ApplicationHelper.getParamValue(request, "Amount");
                } else {
                    Amount = "";
                }
                String Desc;
                if (ApplicationHelper.hasText(ApplicationHelper.getParam(request, "Desc"))) {
                    Desc = ApplicationHelper.getParamValue(request, "Desc");
                } else {
                    Desc = "";
                }
                String gw_no;
                if (ApplicationHelper.hasText(ApplicationHelper.getParam(request, "gw_no"))) {
                    gw_no = ApplicationHelper.getParamValue(request, "gw_no");
                } else {
                    gw_no = "";
                }
                // Only keys with a value are added. An empty search therefore filters by dates,
                // location and session locations alone, as far as the helpers return them.
                Map filter = new HashMap<>();
                if (ApplicationHelper.isPresent(SN)) {
                    filter.put("SN", SN);
                }
                if (ApplicationHelper.isPresent(CustomerID)) {
                    filter.put("CustomerID", CustomerID);
                }
                if (ApplicationHelper.isPresent(loc)) {
                    filter.put("LocationID", loc);
                }
                // The session's location list is added whenever present, independent of what the
                // form sent.
                if (ApplicationHelper.isPresent(session.locationIds)) {
                    filter.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.isPresent(Amount)) {
                    filter.put("Amount", Amount);
                }
                if (ApplicationHelper.isPresent(gw_no)) {
                    filter.put("gw_no", gw_no);
                }
                if (ApplicationHelper.isPresent(Desc)) {
                    filter.put("Desc", Desc);

                }
                if (ApplicationHelper.isPresent(Currency)) {
                    filter.put("Currency", Currency + "");
                }
                if (ApplicationHelper.isPresent(startDate)) {
                    filter.put("startDate", startDate);
                }
                if (ApplicationHelper.isPresent(stopDate)) {
                    filter.put("stopDate", stopDate);
                }

                // orderby is always set to "1", whatever the search.
                filter.put("orderby", "1");
                // The session query parts supply the column list and a suffix. Both the full SQL
                // and these parts go to the page-navigation helpers.
                QueryParts queryParts = ApplicationHelper.getSessionQuery(request, session);
                String sql = "SELECT " + queryParts.getSelectColumns() + SqlBuilder.onlinePaymentsQuery(filter);
                // The suffix is joined after a single space to the builder's output.
                String finalSQL = sql + " " + queryParts.suffix;
                QueryResult rs = db.query(finalSQL);
                // sn counts the rows read. It is both the Result SN in XML and the total record
                // count.
                int sn = 0;
                int rb = 0;

                if (rpMode == 1) {
                    // Writes thirteen header cells, one for each cell that the row markup below
                    // writes per payment.
                    ApplicationHelper.appendHtml(out, "" + ("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th class=\"notaggregateable\" st=\"1\">SN</th><th class=\"notaggregateable\" st=\"0\">Status</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.localize(session, "Date/Time") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.localize(session, session.getLocationLabel()) + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.localize(session, session.getCustomerLabel()) + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.localize(session, session.getInvoiceLabel()) + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.localize(session, "Amount") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.localize(session, "Desc") + "</th>  "
                            + "<th st=\"0\">" + ApplicationHelper.localize(session, "Payment Gateway") + "</th>"
                            + "<th st=\"0\" >" + ApplicationHelper.localize(session, "GW Tran. ID") + "</th>"
                            + "<th st=\"0\" >" + ApplicationHelper.localize(session, "GW Tran. Status") + "</th>"
                            + "<th st=\"0\" >" + ApplicationHelper.localize(session, "GW Message") + "</th>"
                            + "<th st=\"0\" >" + ApplicationHelper.localize(session, "IP") + "</th>"
                            + "</tr></thead><tbody>") + "");

                }
                if (rpMode == 2) {
                    // Opens the <data> root ahead of the navigation XML; it is closed after the
                    // totals.
                    ApplicationHelper.appendHtml(out, "" + ("<data>" + ApplicationHelper.pageNavXml(session, db, queryParts, finalSQL)));
                }
                // running totals per currency
                Map<String, CurrencyTotals> ct = new HashMap<>();
                while (rs.next()) {
                    
                    if (rb == 1) {
                        rb = 0;
                    } else {
                        rb = 1;
                    }
                    sn++;
                    // One accumulator per currency is fetched or created. For example, rows EUR
                    // 100, USD 5 and EUR 50 leave two entries: EUR 150 and USD 5.
                    String cur = rs.getString("Currency");
                    CurrencyTotals tot = ct.get(cur);
                    if (tot == null) {
                        tot = new CurrencyTotals(cur);
                        ct.put(cur, tot);
                    }
                    // The amount goes into slot 1, the same slot getTotal(1) reads when the totals
                    // are written.
                    tot.add(1, rs.getDouble("Amount"));

                    // Status 1 gives PAID and 2 gives COMPLETED. Any other value, 0 included,
                    // keeps NOT YET PAID.
                    String statusDesc = "NOT YET PAID";

                    if (rs.getInt("Status") == 1) {
                        statusDesc = "PAID";
                    }

                    if (rs.getInt("Status") == 2) {
                        statusDesc = "COMPLETED";
                    }
                    
                    String GW = "";
                    // gw_no values 1 to 4 get a gateway name; any other value leaves GW empty in
                    // both output formats.
                    switch (rs.getInt("gw_no")){
                        case 1:
                            GW = "PayONDelivery";
                            break;
                        case 2:
                            GW = "Bank Transfer";
                            break;
                        case 3:
                            GW = "PAYSTACK";
                            break;
                        case 4:
                            GW = "RAVE-FLUTERWAVE";
                            break;
                        default:
                            break;
                    }
                    
                    String custom_url = "";
                    // The order link is built only below Status 2, so completed rows keep an empty
                    // URL. The URL has the same shape as the one the mark-paid page opens.
                    if (rs.getInt("Status") < 2) {
                        String baseurl = ApplicationHelper.getBaseUrl(request) + "/s/" + rs.getString("LocationID") + "/";
                        custom_url = baseurl + "pay_finished?orderid=" + rs.getText("SN");

                    }
                    if (rpMode == 1) {
                        // Mark Paid appears only for Status 0 with gw_no 1 or 2, exactly the rows
                        // the mark-paid page accepts. The date cell joins datetime and datetime_
                        // with a space before formatting. Customer ID 0 prints as plain text, and
                        // any other ID links to its details page. The invoice cell opens the
                        // invoice printer for QuotationID.
                        ApplicationHelper.appendHtml(out, "" + ("<tr><td>" + rs.getString("SN") + "</td>"
                                + "<td>" + statusDesc + " "
                                + (rs.getInt("Status") == 0 && (rs.getInt("gw_no") == 1 || rs.getInt("gw_no") == 2) ? " <a style='margin-left:10px' href=\"SF_bankmarkpaid.jsp?on=" + rs.getText("SN") + "\">Mark Paid</a>" : "")
                                + (rs.getInt("Status") < 2 ? " <a style='margin-left:10px' target=\"blank\" href=\"" + custom_url + "\">Check/Process Order</a>" : "")
                                + "</td>"
                                + "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZoneId(), rs.getString("datetime") + " " + rs.getString("datetime_")) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(session.getLocationName(rs.getInt("LocationID"))) + "</td>"
                                + "<td>" + (rs.getInt("CustomerID") == 0 ? rs.getString("CustomerID") + " : " + ApplicationHelper.escapeHtml(rs.getString("CustomerNameMerged")) : "                     <a href=\"Cust_Details.jsp?_durl=1&ID=" + rs.getString("CustomerID") + "\" title=\"Details of " + session.getCustomerLabel() + " with ID:" + rs.getString("CustomerID") + "\">" + ApplicationHelper.escapeHtml(rs.getString("CustomerNameMerged")) + "</a>") + "</td>\t\n"
                                
                                + "<td>" + rs.getString("QuotationID") + " <a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rs.getString("QuotationID") + "&type=p','Print " + ApplicationHelper.localize(session, session.getInvoiceLabel()) + " :" + rs.getString("QuotationID") + "') \" title=\"" + ApplicationHelper.localize(session, "View Details/Print") + " " + ApplicationHelper.localize(session, session.getInvoiceLabel()) + " ID:" + rs.getString("QuotationID") + "\"><i class=\"taskicon fa fa-print\"/></a></td>\t\n"
                                + "<td>" + ApplicationHelper.formatCurrency(rs.getDouble("Amount"), rs.getString("Currency")) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Desc")) + "</td>"
                                + "<td>" + GW + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rs.getString("gw_txid")) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rs.getString("gw_status")) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rs.getString("gw_message")) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rs.getString("ip")) + "</td>"
                                + "</tr>") + "");

                    }
                    if (rpMode == 2) {
                        // SN here is the running row number, and TID is the table's own SN. Amount
                        // is written with two decimals and no currency symbol, and free-text
                        // columns go through escapeXml.
                        ApplicationHelper.appendHtml(out, "" + ("<Result SN=\"" + sn + "\"\n"
                                + "TID=\"" + rs.getString("SN") + "\" \n"
                                + "Status=\"" + rs.getString("Status") + "\" \n"
                                + "StatusDesc=\"" + statusDesc + "\" \n"
                                + "DateTime=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZoneId(), rs.getString("datetime") + " " + rs.getString("datetime_")) + "\" \n"
                                + "CustomerID=\"" + rs.getString("CustomerID") + "\" \n"
                                + "CustomerName=\"" + ApplicationHelper.escapeXml(rs.getString("CustomerNameMerged")) + "\" \n"
                                + "Currency=\"" + ApplicationHelper.escapeXml(rs.getString("Currency")) + "\" \n"
                                + "Amount=\"" + ApplicationHelper.formatAmount(rs.getDouble("Amount"), 2) + "\" "
                                + "Desc=\"" + ApplicationHelper.escapeXml(rs.getString("Desc")) + "\" \n"
                                + "Gw_No=\"" + rs.getString("gw_no") + "\" \n"
                                + "GAteway=\"" + GW + "\" \n"
                                + "Gw_TID=\"" + ApplicationHelper.escapeXml(rs.getString("gw_txid")) + "\" \n"
                                + "Gw_Status=\"" + ApplicationHelper.escapeXml(rs.getString("gw_status")) + "\" \n"
                                + "Gw_Message=\"" + ApplicationHelper.escapeXml(rs.getString("gw_message")) + "\" \n"
                                + "IP=\"" + ApplicationHelper.escapeXml(rs.getString("ip")) + "\" \n"
                                + "/>\t") + "");
                    }
                }

                // The result is closed before the footer and totals are written.
                rs.close();
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(out, "" + ("</tbody></table></div>"));
                    // Navigation and the record-count header follow the closed table.
                    ApplicationHelper.appendHtml(out, "" + (ApplicationHelper.pageNavHtml(session, db, queryParts, finalSQL)));

                    ApplicationHelper.appendHtml(out, "" + (ApplicationHelper.buildTotalsHeader(session, queryParts, ApplicationHelper.localize(session, "Total") + " " + ApplicationHelper.localize(session, "Records"), ApplicationHelper.formatTotal((double) sn))));

                }
                if (rpMode == 2) {
                    // The record count uses an empty Currency attribute, unlike the per-currency
                    // totals that follow it.
                    ApplicationHelper.appendHtml(out, "" + ("<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatTotal((double) sn) + "\"/>"));

                }

                // One totals line is written per currency after the record count. Because ct is a
                // HashMap, the order of currencies is not fixed.
                ct.forEach((k, v) -> {
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(out, "" + (ApplicationHelper.buildTotalsRow(session, ApplicationHelper.localize(session, "Total"), ApplicationHelper.formatCurrency(v.getTotal(1), v.getCurrency()))));

                    }
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(out, "" + ("<Totals    Name=\"Total\"  Currency=\"" + v.getCurrency() + " \"" + " Value=\"" + ApplicationHelper.formatAmount(v.getTotal(1), 2) + "\"/> \n"));

                    }
                    // Each accumulator is flushed once its total has been written.
                    v.flush();
                    v = null;
                });
                ct.clear();
                ct = null;
                if (rpMode == 2) {
                    // Closes the root opened before the navigation XML.
                    ApplicationHelper.appendHtml(out, "" + ("</data>"));

                }

            }
            break;
            case 4: {

            }
            break;
            case 5: {

            }
            break;
            default: {
                // The search form posts the parameters the report branch reads.
                ApplicationHelper.appendSearchBox(out, session, scriptName, new String[0]);
                ApplicationHelper.addEmptyDateRange(out, session);
                ApplicationHelper.appendDefaultLocationSelect(out, session);
                ApplicationHelper.appendTextInputWithValue(out, session, "SN", "", ApplicationHelper.localize(session, "Order") + "-No");
                // Customer ID, Desc and Amount are prefilled from the request when present, while
                // SN always starts empty.
                ApplicationHelper.appendPopupPickerWithValue(out, session, "customerpicker", "CustomerID", ApplicationHelper.hasText(ApplicationHelper.getParam(request, "CustomerID")) ? ApplicationHelper.getParamValue(request, "CustomerID") : "", ApplicationHelper.localize(session, session.getCustomerLabel()) + "-ID", new String[0]);
                ApplicationHelper.appendTextInputWithValue(out, session, "Desc", ApplicationHelper.hasText(ApplicationHelper.getParam(request, "Desc")) ? ApplicationHelper.getParamValue(request, "Desc") : "", ApplicationHelper.localize(session, "Desc"));
                ApplicationHelper.appendTextInputWithValue(out, session, "Amount", ApplicationHelper.hasText(ApplicationHelper.getParam(request, "Amount")) ? ApplicationHelper.getParamValue(request, "Amount") : "", ApplicationHelper.localize(session, "Amount"));
                
                // Option values 1 to 4 match the gw_no switch used in the report. "Any" sends an
                // empty value, so no gateway filter is added.
                ApplicationHelper.appendFormGroupWithHtml(out, session, ApplicationHelper.localize(session, "Payment Gateway"), "<select class=\"form-control\" name=\"gw_no\"><option value=\"\">Any</option><option value=\"1\">PayOnDelivery</option><option value=\"2\">Bank Transfer</option><option value=\"3\">PAYSTACK</option><option value=\"4\">RAVE-FLUTTERWAVE</option></select></label>");

          
                ApplicationHelper.appendFormFooter(out, session, scriptName);

            }

        }

        // The same rpMode is passed on to the renderer whichever branch ran.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localize(session, "View") + " " + ApplicationHelper.localize(session, "Online Payments"), out, rpMode);

    }

    @Override
    public String getServletInfo() {
        // Returns the name given in the WebServlet annotation.
        return "SF_ViewPayments";
    }
}
