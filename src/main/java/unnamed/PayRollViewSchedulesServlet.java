/*
 * Serves a paged list of payroll schedules in the output form chosen by the rpMode request
 * parameter. After two access checks, modes 1 to 3 build a filter map from request and session
 * values, hand it to SqlBuilder to form one paged SELECT, and walk the result once while summing
 * gross pay, deductions and net pay. Mode 1 writes an HTML table with page navigation and totals,
 * and mode 2 writes an XML data document with the same rows and totals. Modes 4 and 5 add nothing,
 * and any other value writes the filter form. Every path ends by passing the collected content and
 * the mode to ApplicationHelper.renderPage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp-suffixed path map to this one servlet, so links ending in .jsp
 * reach the same code.
 */
@WebServlet(name = "Fin_PayRollViewSchedules", urlPatterns = {"/Fin_PayRollViewSchedules", "/Fin_PayRollViewSchedules.jsp"})
public class PayRollViewSchedulesServlet extends ApplicationServlet {

    // Builds the whole page body in one StringBuilder and passes it to
    // ApplicationHelper.renderPage at the end; nothing is written to the response directly in this
    // method.
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse rsp, DbConnection dbc, UserSession usr) {

        // The general check that receives the response runs first, then a second check keyed to
        // form id 506 with the flag true; both run before any database query.
        ApplicationHelper.checkAccess(req, rsp, usr, dbc);

        String FormUId = "506";
        ApplicationHelper.checkAccess(req, usr, dbc, FormUId, true);

        // The script name is used only in the default branch, where the filter fields and scripts
        // are tied to this page's own address.
        String scriptFilename = ApplicationHelper.getScriptName(req);

        StringBuilder content = new StringBuilder();

        // rpMode picks the output: 1 is the HTML table, 2 the XML document, 3 runs the query and
        // sums without writing rows, 4 and 5 write nothing, and any other value shows the filter
        // form.
        int mode = ApplicationHelper.getIntParameter(req, "rpMode");

        switch (mode) {
            case 1:
            case 2:
            case 3:

                // Start date, stop date and default location come from helpers that receive both
                // the request and the session; each reaches the filter below only when isSet
                // accepts it.
                String startDate = ApplicationHelper.getStartDate(req, usr);
                String stopDate = ApplicationHelper.getStopDate(req, usr);
                String LocID = ApplicationHelper.getDefaultLocationId(req, usr, dbc);
                String LocationIDs = null;
                String logSearch = null;

                String UserID;
                // A missing or valueless UserID parameter leaves UserID as an empty string rather
                // than null, so the isSet test below always receives a string; StaffID follows the
                // same pattern.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(req, "UserID"))) {
                    UserID = ApplicationHelper.getParameterValue(req, "UserID");
                } else {
                    UserID = "";
                }
                String StaffID;
                if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(req, "StaffID"))) {
                    StaffID = ApplicationHelper.getParameterValue(req, "StaffID");
                } else {
                    StaffID = "";
                }
                // Only keys whose values pass isSet go into the map, so payrollSchedulesQuery sees
                // just the filters given; LocationIDs comes from the session's locationIds, not
                // from the request.
                Map filter = new HashMap();
                if (ApplicationHelper.isSet(LocID)) {
                    filter.put("LocationID", LocID);
                }
                if (ApplicationHelper.isSet(usr.locationIds)) {
                    filter.put("LocationIDs", usr.locationIds);
                }
                if (ApplicationHelper.isSet(UserID)) {
                    filter.put("UserID", UserID);
                }
                if (ApplicationHelper.isSet(StaffID)) {
                    filter.put("StaffID", StaffID);
                }
                if (ApplicationHelper.isSet(startDate)) {
                    filter.put("startDate", startDate);
                }
                if (ApplicationHelper.isSet(stopDate)) {
                    filter.put("stopDate", stopDate);
                }

                // The orderby entry is put in every case, whatever other filters are present.
                filter.put("orderby", "1");

                // The paging parts wrap the builder's text: their column list follows SELECT, the
                // builder output comes next, and their tail ends the statement after a space.
                QueryParts parts = ApplicationHelper.createPaging(req, usr);
                String query = "SELECT " + parts.getColumns() + SqlBuilder.payrollSchedulesQuery(filter);
                query += " " + parts.tail;

                // The result is read once in the loop below and closed after it; the same query
                // string is also handed to the page navigation helpers.
                QueryResult res = dbc.query(query);
                // SN counts the rows read and serves as the serial number in XML and as the record
                // total; the three sums grow in every mode, including mode 3.
                int SN = 0;
                double totalGrossPay = 0.0;
                double totalDeductions = 0.0;
                double totalNetPay = 0.0;
                int togSty = 0;

                // The header has nine cells, matching the nine cells each row writes below; a
                // column added here needs a matching cell in the row builder.
                if (mode == 1) {
                    ApplicationHelper.appendHtml(content, new StringBuilder().append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >").append("<thead><tr>").append("<th class=\"notaggregateable\" st=\"1\">").append("ID").append("</th>").append("<th class=\"aggdate\" st=\"4\">").append(ApplicationHelper.translate(usr, "Date")).append("</th>").append("<th st=\"0\">").append(ApplicationHelper.translate(usr, usr.getStaffTerm())).append("</th> ").append("<th class=\"aggregateable\" st=\"2\">").append(ApplicationHelper.translate(usr, "Gross Pay")).append("</th>").append("<th class=\"aggregateable\" st=\"2\">").append(ApplicationHelper.translate(usr, "Deductions")).append("</th>").append("<th class=\"aggregateable\" st=\"2\">").append(ApplicationHelper.translate(usr, "NetPay")).append("</th>").append("<th st=\"0\">").append(ApplicationHelper.translate(usr, "Bank Name")).append("</th>").append("<th st=\"0\">").append(ApplicationHelper.translate(usr, "Bank Account")).append("</th>").append("<th st=\"0\">").append(ApplicationHelper.translate(usr, "Sort Code")).append("</th>").append("</tr>").append("</thead>").append("<tbody>").toString());
                }
                if (mode == 2) {
                    // Opens the data root and puts the page navigation XML before the first Result
                    // element; the root is closed after the Totals elements.
                    ApplicationHelper.appendHtml(content, "<data>" + ApplicationHelper.pageNavXml(usr, dbc, parts, query));
                }

                while (res.next()) {
                    if (togSty == 1) {
                        togSty = 0;
                    } else {
                        togSty = 1;
                    }
                    SN++;

                    // Net pay is not read from a column but derived as GrossPay minus
                    // TotalDeductions, here and in each output. For example, 1500.00 gross with
                    // 275.50 deductions adds 1224.50 to totalNetPay.
                    totalGrossPay += res.getDouble("GrossPay");
                    totalDeductions += res.getDouble("TotalDeductions");
                    totalNetPay += (res.getDouble("GrossPay") - res.getDouble("TotalDeductions"));

                    if (mode == 1) {

                        // The ID appears both as text and in a link to Fin_PayRollPrintSlip.jsp
                        // for that slip; the date cell joins the DateTime and DateTime_ columns
                        // with a space before formatting them in the user's time zone and date
                        // format.
                        ApplicationHelper.appendHtml(content, new StringBuilder().append("<tr>").append("       <td>").append("                    ").append(escapeMarkup(res.getString("ID"))).append("\t                <a  href=\"Fin_PayRollPrintSlip.jsp?_durl=1&ID=").append(escapeMarkup(res.getString("ID"))).append("\" title=\"View/Print PaySlip ID:").append(escapeMarkup(res.getString("ID"))).append("\">").append("<i class=\"taskicon fa fa-info-circle\"/></a>").append("</td>").append("<td>").append(ApplicationHelper.formatDateTime(usr.timeZone, usr.getDateFormat(), res.getString("DateTime") + " " + res.getString("DateTime_"))).append("</td>\t\t\n").append("<td>").append(escapeMarkup(res.getString("StaffID"))).append(" : ").append(escapeMarkup(res.getString("FullName"))).append("</td>                ").append("<td>").append(ApplicationHelper.formatCurrency(res.getDouble("GrossPay"), usr.getCurrency())).append("</td>").append("<td>").append(ApplicationHelper.formatCurrency(res.getDouble("TotalDeductions"), usr.getCurrency())).append("</td>").append("<td>").append(ApplicationHelper.formatCurrency((res.getDouble("GrossPay") - res.getDouble("TotalDeductions")), usr.getCurrency())).append("</td>").append("<td>").append(escapeMarkup(res.getString("BankName"))).append("</td>").append("<td>").append(escapeMarkup(res.getString("BankAccount"))).append("</td>").append("<td>").append(escapeMarkup(res.getString("SortCode"))).append("</td>").append("</tr>").toString());
                    }

                    if (mode == 2) {

                        // Each row becomes one self-closing Result element; money attributes hold
                        // the currency, a space, and the amount with two decimals, and UserID is
                        // included here though the HTML table has no column for it.
                        ApplicationHelper.appendHtml(content, new StringBuilder().append("<Result SN=\"").append(SN).append("\" ").append("ID=\"").append(escapeMarkup(res.getString("ID"))).append("\" ").append("DateTime=\"").append(ApplicationHelper.formatDateTime(usr.timeZone, usr.getDateFormat(), res.getString("DateTime") + " " + res.getString("DateTime_"))).append("\" ").append("GrossPay=\"").append(usr.getCurrency()).append(" ").append(ApplicationHelper.formatDecimal(res.getDouble("GrossPay"), 2)).append("\" ").append("TotalDeductions=\"").append(usr.getCurrency()).append(" ").append(ApplicationHelper.formatDecimal(res.getDouble("TotalDeductions"), 2)).append("\" ").append("NetPay=\"").append(usr.getCurrency()).append(" ").append(ApplicationHelper.formatDecimal((res.getDouble("GrossPay") - res.getDouble("TotalDeductions")), 2)).append("\" ").append("StaffID=\"").append(escapeMarkup(res.getString("StaffID"))).append("\" ").append("FullName=\"").append(escapeMarkup(res.getString("FullName"))).append("\" ").append("UserID=\"").append(escapeMarkup(res.getString("UserID"))).append("\" ").append("BankName=\"").append(escapeMarkup(res.getString("BankName"))).append("\" ").append("BankAccount=\"").append(escapeMarkup(res.getString("BankAccount"))).append("\" ").append("SortCode=\"").append(escapeMarkup(res.getString("SortCode"))).append("\" ").append("/>\t").toString());
                    }

                }
                // Closed before the totals are written, since those use only the accumulated
                // values.
                res.close();

                // Only the first totals line gets the paging parts and shows the row count; the
                // three money sums follow in the same order as the table columns.
                if (mode == 1) {
                    ApplicationHelper.appendHtml(content, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(content, ApplicationHelper.pageNavHtml(usr, dbc, parts, query));
                    ApplicationHelper.appendHtml(content, ApplicationHelper.buildTotalsHeader(usr, parts, ApplicationHelper.translate(usr, "Total") + " " + ApplicationHelper.translate(usr, "Records"), ApplicationHelper.formatNumber(SN)));
                    ApplicationHelper.appendHtml(content, ApplicationHelper.buildTotalsHeader(usr, ApplicationHelper.translate(usr, "Sum Gross Pay"), ApplicationHelper.formatCurrency(totalGrossPay, usr.getCurrency())));
                    ApplicationHelper.appendHtml(content, ApplicationHelper.buildTotalsHeader(usr, ApplicationHelper.translate(usr, "Sum Deductions"), ApplicationHelper.formatCurrency(totalDeductions, usr.getCurrency())));
                    ApplicationHelper.appendHtml(content, ApplicationHelper.buildTotalsHeader(usr, ApplicationHelper.translate(usr, "Sum NetPay"), ApplicationHelper.formatCurrency(totalNetPay, usr.getCurrency())));
                }
                if (mode == 2) {
                    // Total Records carries an empty Currency, while the three sums carry the
                    // user's currency and two decimals. For example, rows of 1500.00 and 800.00
                    // gross give Sum Gross Pay a value of 2300.00.
                    ApplicationHelper.appendHtml(content, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatNumber(SN) + "\"/>");
                    ApplicationHelper.appendHtml(content, "<Totals Currency=\"" + usr.getCurrency() + "\" Name=\"Sum Gross Pay\" Value=\"" + ApplicationHelper.formatDecimal(totalGrossPay, 2) + "\"/>");
                    ApplicationHelper.appendHtml(content, "<Totals Currency=\"" + usr.getCurrency() + "\" Name=\"Sum Deductions\" Value=\"" + ApplicationHelper.formatDecimal(totalDeductions, 2) + "\"/>");
                    ApplicationHelper.appendHtml(content, "<Totals Currency=\"" + usr.getCurrency() + "\" Name=\"Sum NetPay\" Value=\"" + ApplicationHelper.formatDecimal(totalNetPay, 2) + "\"/>");
                    ApplicationHelper.appendHtml(content, "</data>");
                }
                break;

            // Modes 4 and 5 leave content empty, so renderPage receives only the title and mode.
            case 4:
            case 5:
                break;
            default:
                // The autosubmit field is passed as 1 when the request already carries an
                // autosubmit parameter that isSet accepts, otherwise as an empty string.
                ApplicationHelper.appendFilterFields(content, usr, scriptFilename, new String[]{"autosubmit", ApplicationHelper.isSet(ApplicationHelper.getParameter(req, "autosubmit")) ? "1" : ""});

                // Each picker is pre-filled from the matching request parameter, or left empty
                // when it is absent, so a resubmitted form keeps the last search values.
                String LocationIDSearch = ApplicationHelper.hasValue(ApplicationHelper.getParameter(req, "LocationID")) ? ApplicationHelper.getParameterValue(req, "LocationID") : "";
                ApplicationHelper.writeLocationPicker(content, usr, LocationIDSearch);

                ApplicationHelper.appendDateFilters(req, content, usr);

                String StaffIDSearch = ApplicationHelper.hasValue(ApplicationHelper.getParameter(req, "StaffID")) ? ApplicationHelper.getParameterValue(req, "StaffID") : "";
                ApplicationHelper.appendPicker(content, usr, "staffpicker", "StaffID", StaffIDSearch, ApplicationHelper.translate(usr, usr.getStaffTerm()) + "-ID", new String[0]);

                String UserIDSearch = ApplicationHelper.hasValue(ApplicationHelper.getParameter(req, "UserID")) ? ApplicationHelper.getParameterValue(req, "UserID") : "";
                ApplicationHelper.appendPicker(content, usr, "userpicker", "UserID", UserIDSearch, ApplicationHelper.translate(usr, "Registered By") + "(" + ApplicationHelper.translate(usr, usr.getUserTerm()) + "-ID)", new String[0]);

                // Scripts are appended last, after all filter fields are in content.
                ApplicationHelper.writeScripts(content, usr, scriptFilename);
                break;

        }

        // Reached by every mode with the translated title, so modes 4 and 5 also pass through
        // renderPage with their empty content.
        ApplicationHelper.renderPage(req, rsp, dbc, usr, ApplicationHelper.translate(usr, "View Payroll Schedules"), content, mode);
    }

    // Replaces the five markup-significant characters, so the result can go in element text or in
    // quoted attributes. For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;. A null value
    // becomes the text null through String.valueOf.
    private static String escapeMarkup(String value) {
        String s = String.valueOf(value);
        // Sized to the input length; each entity replacement grows the builder past that as
        // needed.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    // Returns the same name as the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "Fin_PayRollViewSchedules";
    }

}
