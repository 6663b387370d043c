/*
 * Serves the payroll schedules list as a wide sheet with one column per payroll item, in the
 * output form chosen by rpMode. Modes 1 to 3 build a filter map and one paged SELECT, then read
 * every row of payrollitems in id order into three parallel arrays that fix the item column order.
 * For each schedule row a second query loads that schedule's item amounts, which fill those
 * columns and add into per-item totals beside gross pay, deductions and net pay. Mode 1 writes an
 * HTML table, mode 2 an XML data document; other modes write nothing or the filter form, and
 * renderPage is called last.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The bare path and the .jsp-suffixed path both reach this servlet.
 */
@WebServlet(name = "Fin_PayRollViewSchedulesSheet", urlPatterns = {"/Fin_PayRollViewSchedulesSheet", "/Fin_PayRollViewSchedulesSheet.jsp"})
public class PayRollViewSchedulesSheetServlet extends ApplicationServlet {

    // Collects the whole body in one StringBuilder and hands it to ApplicationHelper.renderPage at
    // the end; the response is not written here.
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse rsp, DbConnection dbc, UserSession usr) {

        // The general access check runs first, then the one keyed to form id 506 with the flag
        // true, both before any query.
        ApplicationHelper.checkAccess(req, rsp, usr, dbc);

        String FormUId = "506";
        ApplicationHelper.checkAccess(req, usr, dbc, FormUId, true);

        String scriptFilename = ApplicationHelper.getScriptName(req);

        StringBuilder content = new StringBuilder();

        // rpMode 1 gives the HTML sheet, 2 the XML document, 3 runs the queries and sums without
        // writing rows, 4 and 5 write nothing, and other values show the filter form.
        int mode = ApplicationHelper.getIntParameter(req, "rpMode");

        switch (mode) {
            case 1:
            case 2:
            case 3:

                // Dates and default location come from helpers given the request and session; each
                // becomes a filter only when isSet accepts it.
                String startDate = ApplicationHelper.getStartDate(req, usr);
                String stopDate = ApplicationHelper.getStopDate(req, usr);
                String LocID = ApplicationHelper.getDefaultLocationId(req, usr, dbc);
                String LocationIDs = null;
                String logSearch = null;

                String UserID;
                // An absent or valueless UserID or StaffID parameter leaves an empty string, never
                // null, for the isSet tests that follow.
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
                // Only accepted values become keys, so payrollSchedulesQuery sees just the filters
                // given; LocationIDs is taken from the session's locationIds. No orderby entry is
                // put here.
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

                // The SELECT is the paging column list, then the builder text, then a space and
                // the paging tail.
                QueryParts parts = ApplicationHelper.createPaging(req, usr);
                String query = "SELECT " + parts.getColumns() + SqlBuilder.payrollSchedulesQuery(filter);
                query += " " + parts.tail;

                // Runs once; its rows are read in the loop below only after the item headers have
                // been written.
                QueryResult res = dbc.query(query);
                // the total is read before the item queries run
                ApplicationHelper.countTotalRows(usr, dbc, parts, query);
                // SN counts schedule rows and is the XML serial number and the record total; the
                // three money sums grow in every mode.
                int SN = 0;
                double totalGrossPay = 0.0;
                double totalDeductions = 0.0;
                double totalNetPay = 0.0;
                int togSty = 0;

                if (mode == 1) {
                    // Only the first three header cells are written here; the item columns and the
                    // six trailing cells follow after payrollitems is read, giving ID, date,
                    // staff, items, then money and bank columns.
                    ApplicationHelper.appendHtml(content, new StringBuilder().append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >").append("<thead><tr>         <th class=\"notaggregateable\" st=\"1\">").append("ID").append("</th>").append("<th class=\"aggdate\" st=\"4\">").append(ApplicationHelper.translate(usr, "Date")).append("</th>").append(" ").append("<th st=\"0\">").append(ApplicationHelper.translate(usr, usr.getStaffTerm())).append("</th> ").toString());
                }
                if (mode == 2) {
                    // Opens the data root with the page navigation XML before any item header or
                    // Result; it is closed after the Totals.
                    ApplicationHelper.appendHtml(content, "<data>" + ApplicationHelper.pageNavXml(usr, dbc, parts, query));
                }

                // one column per payroll item
                query = "SELECT * FROM `payrollitems` order by id asc";
                // Every payroll item is read, with no filter, in ascending id order; that order
                // fixes the column order for the header, each row and the totals.
                QueryResult res2 = dbc.query(query);
                // The arrays are sized from getRowCount and filled by the loop below, so their
                // length must equal the number of rows next returns. thisPIFSn starts at -1 and is
                // raised before each store, so the first item lands at index 0.
                int thisPIFCount = res2.getRowCount();
                String[] thisPIFID = new String[thisPIFCount];
                String[] thisPIFName = new String[thisPIFCount];
                double[] thisPIFTot = new double[thisPIFCount];

                int thisPIFSn = -1;
                while (res2.next()) {
                    thisPIFSn++;
                    thisPIFID[thisPIFSn] = res2.getString("ID");
                    thisPIFName[thisPIFSn] = res2.getString("Name");
                    thisPIFTot[thisPIFSn] = 0.0;

                    if (mode == 1) {
                        // In HTML the item name is translated and then escaped; the XML PIFH
                        // element carries the escaped name without translation.
                        ApplicationHelper.appendHtml(content, "<th class=\"aggregateable\" st=\"2\">" + escapeMarkup(ApplicationHelper.translate(usr, res2.getString("Name"))) + "</th>");
                    }

                    if (mode == 2) {
                        ApplicationHelper.appendHtml(content, "<PIFH>" + escapeMarkup(res2.getString("Name")) + "</PIFH>");
                    }
                }
                res2.close();

                if (mode == 1) {

                    ApplicationHelper.appendHtml(content, new StringBuilder().append("<th class=\"aggregateable\" st=\"2\">").append(ApplicationHelper.translate(usr, "Gross Pay")).append("</th>").append("<th class=\"aggregateable\" st=\"2\">").append(ApplicationHelper.translate(usr, "Deductions")).append("</th>").append("<th class=\"aggregateable\" st=\"2\">").append(ApplicationHelper.translate(usr, "NetPay")).append("</th>").append("<th st=\"0\">").append(ApplicationHelper.translate(usr, "Bank Name")).append("</th>").append("<th st=\"0\">").append(ApplicationHelper.translate(usr, "Bank Account")).append("</th>").append("<th st=\"0\">").append(ApplicationHelper.translate(usr, "Sort Code")).append("</th>").append("</tr>").append("</thead>").append("<tbody>").toString());
                }

                // Each schedule row writes ID, date and staff, then one cell per payroll item in
                // array order, then the money and bank cells, matching the header layout.
                while (res.next()) {
                    if (togSty == 1) {
                        togSty = 0;
                    } else {
                        togSty = 1;
                    }
                    SN++;

                    // Net pay is derived as GrossPay minus TotalDeductions rather than read;
                    // 900.00 gross with 150.00 deductions adds 750.00.
                    totalGrossPay += res.getDouble("GrossPay");
                    totalDeductions += res.getDouble("TotalDeductions");
                    totalNetPay += (res.getDouble("GrossPay") - res.getDouble("TotalDeductions"));

                    if (mode == 1) {

                        // The row is left open after the staff cell; the item cells and the
                        // closing cells are appended further down.
                        ApplicationHelper.appendHtml(content, new StringBuilder().append("<tr>").append("       <td>").append("                    ").append(escapeMarkup(res.getString("ID"))).append("\t                <a  href=\"Fin_PayRollPrintSlip.jsp?_durl=1&ID=").append(escapeMarkup(res.getString("ID"))).append("\" title=\"View/Print PaySlip ID:").append(escapeMarkup(res.getString("ID"))).append("\">").append("<i class=\"taskicon fa fa-info-circle\"/></a>").append("</td>").append("<td>").append(ApplicationHelper.formatDateTime(usr.timeZone, usr.getDateFormat(), res.getString("DateTime") + " " + res.getString("DateTime_"))).append("</td>").append("<td>").append(escapeMarkup(res.getString("StaffID"))).append(" : ").append(escapeMarkup(res.getString("FullName"))).append("</td>").toString());
                    }

                    if (mode == 2) {

                        // The Result element ends with > instead of />, so the PIFD elements for
                        // this row nest inside it; it is closed after the trailing cells.
                        ApplicationHelper.appendHtml(content, new StringBuilder().append("<Result SN=\"").append(SN).append("\" ").append("ID=\"").append(escapeMarkup(res.getString("ID"))).append("\" ").append("DateTime=\"").append(ApplicationHelper.formatDateTime(usr.timeZone, usr.getDateFormat(), res.getString("DateTime") + " " + res.getString("DateTime_"))).append("\" ").append("GrossPay=\"").append(usr.getCurrency()).append(" ").append(ApplicationHelper.formatDecimal(res.getDouble("GrossPay"), 2)).append("\" ").append("TotalDeductions=\"").append(usr.getCurrency()).append(" ").append(ApplicationHelper.formatDecimal(res.getDouble("TotalDeductions"), 2)).append("\" ").append("NetPay=\"").append(usr.getCurrency()).append(" ").append(ApplicationHelper.formatDecimal((res.getDouble("GrossPay") - res.getDouble("TotalDeductions")), 2)).append("\" ").append("StaffID=\"").append(escapeMarkup(res.getString("StaffID"))).append("\" ").append("FullName=\"").append(escapeMarkup(res.getString("FullName"))).append("\" ").append("UserID=\"").append(escapeMarkup(res.getString("UserID"))).append("\" ").append("BankName=\"").append(escapeMarkup(res.getString("BankName"))).append("\" ").append("BankAccount=\"").append(escapeMarkup(res.getString("BankAccount"))).append("\" ").append("SortCode=\"").append(escapeMarkup(res.getString("SortCode"))).append("\" ").append(">").toString());
                    }

                    // One query per schedule row, filtered on the current row's ID; MainAmount is
                    // Qty times Amount, so Qty 2 and Amount 25.00 give 50.00. query is reassigned
                    // here, so after the loop it holds the last item query.
                    query = "select `payrollscheduleditems`.`ItemID`,`payrollscheduleditems`.`Mode`,`payrollscheduleditems`.`Percent`,`payrollscheduleditems`.`Qty`*`payrollscheduleditems`.`Amount` as `MainAmount`  from `payrollscheduleditems` where  `payrollscheduleditems`.`ScheduleID`=" + res.getString("ID") + " order by `payrollscheduleditems`.`ItemID` asc";
                    QueryResult res4 = dbc.query(query);
                    // Keys are ItemID strings, matched later against the string ids read from
                    // payrollitems; if one schedule has the same ItemID twice, the later row
                    // replaces the earlier amount.
                    Map itemAmounts = new HashMap();
                    while (res4.next()) {
                        itemAmounts.put(res4.getString("ItemID"), res4.getDouble("MainAmount"));
                    }
                    res4.close();

                    // Every payroll item gets a cell even when this schedule lacks it, keeping the
                    // columns aligned with the header; a missing item writes an empty td or an
                    // empty PIFD.
                    for (int xRun = 0; xRun < thisPIFCount; xRun++) {
                        if (itemAmounts.containsKey(thisPIFID[xRun])) {
                            if (mode == 1) {
                                ApplicationHelper.appendHtml(content, "<td>" + ApplicationHelper.formatCurrencyText(itemAmounts.get(thisPIFID[xRun]).toString(), usr.getCurrency()) + "</td>");
                            }
                            if (mode == 2) {
                                ApplicationHelper.appendHtml(content, "<PIFD>" + usr.getCurrency() + " " + ApplicationHelper.formatDecimalText(itemAmounts.get(thisPIFID[xRun]).toString(), 2) + "</PIFD>");
                            }
                            thisPIFTot[xRun] += ApplicationHelper.toDouble(itemAmounts.get(thisPIFID[xRun]).toString());
                        } else {
                            if (mode == 1) {
                                ApplicationHelper.appendHtml(content, "<td></td>");
                            }
                            if (mode == 2) {
                                ApplicationHelper.appendHtml(content, "<PIFD ></PIFD>");
                            }
                        }

                    }

                    // Gross, deductions and net are read from the schedule row itself, not summed
                    // from the item amounts, so they need not equal the item cells.
                    if (mode == 1) {

                        ApplicationHelper.appendHtml(content, new StringBuilder().append("<td>").append(ApplicationHelper.formatCurrency(res.getDouble("GrossPay"), usr.getCurrency())).append("</td>").append("<td>").append(ApplicationHelper.formatCurrency(res.getDouble("TotalDeductions"), usr.getCurrency())).append("</td>").append("<td>").append(ApplicationHelper.formatCurrency((res.getDouble("GrossPay") - res.getDouble("TotalDeductions")), usr.getCurrency())).append("</td>").append("<td>").append(escapeMarkup(res.getString("BankName"))).append("</td>").append("<td>").append(escapeMarkup(res.getString("BankAccount"))).append("</td>").append("<td>").append(escapeMarkup(res.getString("SortCode"))).append("</td>").append("</tr>").toString());
                    }

                    if (mode == 2) {
                        ApplicationHelper.appendHtml(content, "</Result>\t");
                    }

                }
                // Closed only after every per-row item query has run, since the loop reads ID from
                // it for each one.
                res.close();

                if (mode == 1) {
                    ApplicationHelper.appendHtml(content, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(content, ApplicationHelper.pageNavHtml(usr, dbc, parts, query));
                    // The record count comes first, then the item sums, then the three money sums.
                    ApplicationHelper.appendHtml(content, ApplicationHelper.buildTotalsHeader(usr, parts, ApplicationHelper.translate(usr, "Total") + " " + ApplicationHelper.translate(usr, "Records"), ApplicationHelper.formatNumber(SN)));

                    // Only items whose total is above zero get a Sum line, so an item absent from
                    // every listed schedule, or one whose amounts net to zero or below, is left
                    // out.
                    for (int xRun = 0; xRun < thisPIFCount; xRun++) {
                        if (thisPIFTot[xRun] > 0.0) {
                            ApplicationHelper.appendHtml(content, ApplicationHelper.buildTotalsHeader(usr, ApplicationHelper.translate(usr, "Sum") + " " + escapeMarkup(thisPIFName[xRun]), ApplicationHelper.formatCurrency(thisPIFTot[xRun], usr.getCurrency())));
                        }
                    }

                    ApplicationHelper.appendHtml(content, ApplicationHelper.buildTotalsHeader(usr, ApplicationHelper.translate(usr, "Sum Gross Pay"), ApplicationHelper.formatCurrency(totalGrossPay, usr.getCurrency())));
                    ApplicationHelper.appendHtml(content, ApplicationHelper.buildTotalsHeader(usr, ApplicationHelper.translate(usr, "Sum Deductions"), ApplicationHelper.formatCurrency(totalDeductions, usr.getCurrency())));
                    ApplicationHelper.appendHtml(content, ApplicationHelper.buildTotalsHeader(usr, ApplicationHelper.translate(usr, "Sum NetPay"), ApplicationHelper.formatCurrency(totalNetPay, usr.getCurrency())));

                }
                if (mode == 2) {
                    ApplicationHelper.appendHtml(content, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatNumber(SN) + "\"/>");
                    // The XML follows the same rule: an item's Totals element appears only for a
                    // positive sum, named Sum plus the escaped item name, with two decimals.
                    for (int xRun = 0; xRun < thisPIFCount; xRun++) {
                        if (thisPIFTot[xRun] > 0.0) {
                            ApplicationHelper.appendHtml(content, "<Totals Currency=\"" + usr.getCurrency() + "\" Name=\"Sum " + escapeMarkup(thisPIFName[xRun]) + "\" Value=\"" + ApplicationHelper.formatDecimal(thisPIFTot[xRun], 2) + "\"/>");
                        }
                    }

                    ApplicationHelper.appendHtml(content, "<Totals Currency=\"" + usr.getCurrency() + "\" Name=\"Sum Gross Pay\" Value=\"" + ApplicationHelper.formatDecimal(totalGrossPay, 2) + "\"/>");
                    ApplicationHelper.appendHtml(content, "<Totals Currency=\"" + usr.getCurrency() + "\" Name=\"Sum Deductions\" Value=\"" + ApplicationHelper.formatDecimal(totalDeductions, 2) + "\"/>");
                    ApplicationHelper.appendHtml(content, "<Totals Currency=\"" + usr.getCurrency() + "\" Name=\"Sum NetPay\" Value=\"" + ApplicationHelper.formatDecimal(totalNetPay, 2) + "\"/>");

                    ApplicationHelper.appendHtml(content, "</data>");
                }
                break;

            // Modes 4 and 5 leave content empty for renderPage.
            case 4:
            case 5:
                break;
            default:
                // The autosubmit field becomes 1 when the request has an autosubmit parameter that
                // isSet accepts, otherwise an empty string.
                ApplicationHelper.appendFilterFields(content, usr, scriptFilename, new String[]{"autosubmit", ApplicationHelper.isSet(ApplicationHelper.getParameter(req, "autosubmit")) ? "1" : ""});

                // Each picker is pre-filled from its request parameter, or empty when absent, so a
                // resubmitted form keeps the last search.
                String LocationIDSearch = ApplicationHelper.hasValue(ApplicationHelper.getParameter(req, "LocationID")) ? ApplicationHelper.getParameterValue(req, "LocationID") : "";
                ApplicationHelper.writeLocationPicker(content, usr, LocationIDSearch);

                ApplicationHelper.appendDateFilters(req, content, usr);

                String StaffIDSearch = ApplicationHelper.hasValue(ApplicationHelper.getParameter(req, "StaffID")) ? ApplicationHelper.getParameterValue(req, "StaffID") : "";
                ApplicationHelper.appendPicker(content, usr, "staffpicker", "StaffID", StaffIDSearch, ApplicationHelper.translate(usr, usr.getStaffTerm()) + "-ID", new String[0]);

                String UserIDSearch = ApplicationHelper.hasValue(ApplicationHelper.getParameter(req, "UserID")) ? ApplicationHelper.getParameterValue(req, "UserID") : "";
                ApplicationHelper.appendPicker(content, usr, "userpicker", "UserID", UserIDSearch, ApplicationHelper.translate(usr, "Registered By") + "(" + ApplicationHelper.translate(usr, usr.getUserTerm()) + "-ID)", new String[0]);

                ApplicationHelper.writeScripts(content, usr, scriptFilename);
                break;

        }

        // Reached by every mode, passing the translated sheet title, the collected content and the
        // mode.
        ApplicationHelper.renderPage(req, rsp, dbc, usr, ApplicationHelper.translate(usr, "View Payroll Schedules Wide Sheet"), content, mode);
    }

    // Escapes the five markup-significant characters, so the output is valid in element text or in
    // quoted attributes. For example, a<b becomes a&lt;b. A null value is written as the text
    // null.
    private static String escapeMarkup(String value) {
        String s = String.valueOf(value);
        // Sized to the input length; entity replacements grow the builder as needed.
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
        return "Fin_PayRollViewSchedulesSheet";
    }

}
