/*
 * Serves a payroll scheduled-items report whose output depends on the integer rpMode request
 * value. Any value other than 1 to 5 builds a filter form: location, date range, a choice of date
 * column, a payroll item list read from the payrollitems table, status, remark, and staff and user
 * pickers. Modes 1, 2 and 3 read those same parameters back and put the filled ones into a map for
 * buildWhere. They join that with the FROM clause and suffix from getDateIfPresent and run the
 * query. Mode 1 writes each row as an HTML table row, mode 2 as an XML Result element, and mode 3
 * walks the rows without writing them. Every mode, including the empty 4 and 5, ends by passing
 * the collected buffer to writePage.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;
import static unnamed.QueryUtil.buildWhere;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PayRollViewScheduleItems", urlPatterns = {"/Fin_PayRollViewScheduleItems", "/Fin_PayRollViewScheduleItems.jsp"})
public class PayRollViewScheduleItems extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession session) {
        // Access and then privilege 506 are checked before any markup goes into sb, for every
        // rpMode including the form.
        ApplicationHelper.checkAccess(request, response, session, connection);
        ApplicationHelper.checkPrivilege(request, session, connection, "506", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // rpMode picks the branch: 1 to 3 run the report, 4 and 5 leave the buffer empty, and any
        // other value falls to the default form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            default:
                // query form
                writeHeader(sb, session, scriptName, new String[0]);
                writeLocationSelect(sb, session);
                addEmptyDateRangeField(sb, session);
                // The chosen radio value comes back as DateObject in the report branch; DateTime
                // is the one checked here.
                appendField(sb, session,
                        translate(session, "Date") + " " + translate(session, "parameter") + " " + translate(session, "to") + " " + translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked  />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"Date\"   />" + translate(session, "Value") + " " + translate(session, "Date") + " \n");

                appendFormGroup(sb, session, translate(session, "PayRoll Item"));
                // The leading option has an empty value, so leaving it selected sends a blank
                // ItemID, which the report branch treats as no item filter.
                append(sb, "<select class=\"form-control\" name=\"ItemID\" ><option Mode=\"1\" value=\"\">" + translate(session, "Select") + "</option>");
                // Every row of payrollitems is listed unfiltered; a Mode of 1 is labelled Percent
                // Based and any other Mode, such as 2 or 0, Direct Amount.
                QueryResult items = connection.executeQuery("SELECT * FROM `payrollitems` ");
                while (items.next()) {
                    append(sb, "<option value=\"" + escapeMarkup(items.getString("ID")) + "\">");
                    append(sb, escapeMarkup(items.getString("Name")) + " : " + (items.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount"));
                    append(sb, "</option>");
                }
                // The item result is closed once the options are written; nothing after this reads
                // it.
                items.closeAll();
                append(sb, "    </select>");
                appendFormGroupClose(sb, session);

                appendField(sb, session, translate(session, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + translate(session, "Any") + "</option>"
                        + "<option value=\"1\" >" + translate(session, "Processed") + "</option>"
                        + "<option value=\"0\" >" + translate(session, "Pending") + "</option>"
                        + "</select>");
                // Remark, StaffID and UserID are prefilled from the request when present, so the
                // form reopens with the values it was last given; missing ones start blank.
                appendTextField(sb, session, "Remark", hasValue(getParameter(request, "Remark")) ? getParameterValue(request, "Remark") : "", translate(session, "Remark"));
                appendPicker(sb, session, "staffpicker", "StaffID", hasValue(getParameter(request, "StaffID")) ? getParameterValue(request, "StaffID") : "", translate(session, session.getStaffLabel()) + "-ID", new String[0]);
                appendPicker(sb, session, "userpicker", "UserID", hasValue(getParameter(request, "UserID")) ? getParameterValue(request, "UserID") : "", translate(session, "Registered By") + "(" + translate(session, session.getUserLabel()) + "-ID)", new String[0]);

                writeReportScripts(sb, session, scriptName);
                break;
            case 1:
            case 2:
            case 3:
                String DateObject, startDate, stopDate;
                String UserID, StaffID, ItemID, Status, Remark;
                startDate = getStartDate(request, session);
                stopDate = getStopDate(request, session);
                String LocationID = getDefaultLocationId(request, session, connection);
                // Each filter falls back to an empty string when absent, except DateObject, which
                // falls back to DateTime so it matches the form's checked radio.
                DateObject = (hasValue(getParameter(request, "DateObject"))) ? getParameterValue(request, "DateObject") : "DateTime";
                ItemID = (hasValue(getParameter(request, "ItemID"))) ? getParameterValue(request, "ItemID") : "";
                Status = (hasValue(getParameter(request, "Status"))) ? getParameterValue(request, "Status") : "";
                Remark = (hasValue(getParameter(request, "Remark"))) ? getParameterValue(request, "Remark") : "";
                UserID = (hasValue(getParameter(request, "UserID"))) ? getParameterValue(request, "UserID") : "";
                StaffID = (hasValue(getParameter(request, "StaffID"))) ? getParameterValue(request, "StaffID") : "";

                // Only values that pass isPresent are put in, so an empty filter field leaves its
                // key out of what buildWhere gets; for example, choosing only Status 0 and one
                // item gives a map with Status, ItemID, DateObject and orderby plus any location
                // and date entries.
                Map<String, String> map = new HashMap<>();
                if (isPresent(LocationID)) {
                    map.put("LocationID", LocationID);
                }
                // The session's locationIds go in under a separate key from the single default
                // LocationID, so both can be present at once.
                if (isPresent(session.locationIds)) {
                    map.put("LocationIDs", session.locationIds);
                }
                if (isPresent(Status)) {
                    map.put("Status", Status);
                }
                if (isPresent(UserID)) {
                    map.put("UserID", UserID);
                }
                if (isPresent(StaffID)) {
                    map.put("StaffID", StaffID);
                }
                if (isPresent(ItemID)) {
                    map.put("ItemID", ItemID);
                }
                if (isPresent(Remark)) {
                    map.put("Remark", Remark);
                }
                if (isPresent(startDate)) {
                    map.put("startDate", startDate);
                }
                if (isPresent(stopDate)) {
                    map.put("stopDate", stopDate);
                }
                if (isPresent(DateObject)) {
                    map.put("DateObject", DateObject);
                }

                // orderby is added unconditionally with the value 1, after all the filters.
                map.put("orderby", "1");

                // rq supplies both the text placed right after SELECT and the suffix placed after
                // the where text, so the statement reads SELECT, then rq.getFromClause(), then the
                // buildWhere output, a space and rq.suffix; the same qryx is later handed to the
                // paging helpers.
                QueryParts rq = getDateIfPresent(request, session);
                String coreQuery;
                coreQuery = "SELECT " + rq.getFromClause() + buildWhere(map);
                String qryx = coreQuery + " " + rq.suffix;

                QueryResult rs = connection.executeQuery(qryx);

                // ln counts the rows read; it becomes each XML row's SN and the Total Records
                // figure, so after three rows it is 3.
                int ln = 0;
                int lno = 0;

                // mode 1 renders an HTML table
                if (rpMode == 1) {

                    // The header lists fourteen columns in the same order as the cells written per
                    // row below, so adding or moving a column needs the matching cell moved in the
                    // row markup.
                    append(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr><th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">"
                            + translate(session, "Date") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + translate(session, "Value Date") + "</th>"
                            + "<th title=\"" + translate(session, "Status") + "\" st=\"0\">Sts</th>"
                            + "<th st=\"0\">" + translate(session, session.getStaffLabel()) + "</th> "
                            + "<th st=\"0\">" + translate(session, "Item Name") + "</th>  \n"
                            + "<th  title=\"" + translate(session, "Percentage Used") + "\"  st=\"1\">%</th>  \n"
                            + "<th class=\"aggregateable\" st=\"2\">" + translate(session, "Qty") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + translate(session, "Amount") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + translate(session, "Total") + "</th>"
                            + "<th  st=\"1\">" + translate(session, "Reg. By") + "</th>" // user
                            + "<th st=\"0\">" + translate(session, "Remark") + "</th>"
                            + "<th st=\"0\">" + translate(session, "PFA") + "</th>"
                            + "<th st=\"0\">" + translate(session, "PSA") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");

                }

                // mode 2 renders XML data
                if (rpMode == 2) {
                    // The XML paging block is built from the same rq and qryx before any row is
                    // read and is written just after the opening data tag.
                    String mastersubxml = pageNavXml(session, connection, rq, qryx);
                    append(sb, "<data>" + mastersubxml);
                }

                // Access 504 is checked once per request; each row then applies it through
                // caneditL.
                boolean canedit = false;

                if (session.hasAccess(504)) {
                    canedit = true;
                }

                boolean caneditL = false;
                // tot holds one row's Qty times Amount and gtot their running sum; rows with Qty 2
                // and Amount 150.00 and with Qty 1 and Amount 75.50 leave gtot at 375.50.
                double tot = 0.00, gtot = 0.00;

                while (rs.next()) {
                    // Reset at the top of each row so a pending row's edit rights do not carry
                    // into the next one.
                    caneditL = false;
                    if (lno == 1) {
                        lno = 0;
                    } else {
                        lno = 1;
                    }
                    ln = ln + 1;
                    tot = rs.getInt("Qty") * rs.getDoubleValue("Amount");
                    gtot = gtot + tot;
                    // A row is editable only when the user has access 504 and the row's Status is
                    // 0, the value the form labels Pending; processed rows, with Status 1, never
                    // get edit or cancel links.
                    if (canedit == true && rs.getInt("Status") == 0) {
                        caneditL = true;
                    }

                    if (rpMode == 1) {
                        // The ID cell carries edit and cancel links only for editable rows, both
                        // passing the row ID in the query string; the first date cell joins the
                        // DateTime and DateTime_ columns with a space before formatting, and the
                        // Total cell recomputes Qty times Amount rather than reading tot.
                        append(sb, "<tr><td>"
                                + "                    " + escapeMarkup(rs.getString("ID"))
                                + (caneditL ? "<a href=\"Fin_PayRollEditScheduleItem.jsp?_durl=1&ID=" + escapeMarkup(rs.getString("ID")) + "\" title=\"Edit  PayRoll Shedule Item: ID=" + escapeMarkup(rs.getString("ID")) + "\">"
                                        + "<i class=\"taskicon fa fa-pencil\"/>"
                                        + "</a>"
                                        + "<a href=\"Fin_PayRollDelScheduleItem.jsp?t=1&ID=" + escapeMarkup(rs.getString("ID")) + "\" title=\"" + translate(session, "Cancel this record") + "\">"
                                        + "<i class=\"taskicon red fa fa-times \"  />"
                                        + "</a>" : "")
                                + "</td>"
                                + "<td>" + formatDateTime(session.locale, session.getZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>\t\t\n"
                                + "<td>" + formatDateRange(session.locale, session.getZone(), rs.getString("Date"), rs.getString("DateTime_")) + "</td>\t\t\n"
                                + "<td>" + (rs.getInt("Status") == 1 ? "<i class=\"taskicon fa fa-check \" alt=\"Proccessed\"/>" : "<i class=\"taskicon fa fa-times-circle \" alt=\"Pending\" />") + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("StaffID")) + " : " + escapeMarkup(rs.getString("FullName")) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("Name")) + "</td>"
                                + "<td>" + formatNumber(rs.getDoubleValue("Percent")) + "</td>"
                                + "<td>" + rs.getInt("Qty") + "</td>"
                                + "<td>" + formatCurrencyAmount(rs.getDoubleValue("Amount"), session.getCurrency()) + "</td>"
                                + "<td>" + formatCurrencyAmount(rs.getInt("Qty") * rs.getDoubleValue("Amount"), session.getCurrency()) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("UserID")) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("Remark")) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("PFA")) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("PSA")) + "</td>"
                                + "</tr>");
                    }
                    if (rpMode == 2) {

                        // Each row becomes one self-closing Result element whose SN is the running
                        // count; Amount and Total are the session currency, a space and the value
                        // at two decimals, and Editable and CanRevert both mirror caneditL.
                        append(sb, "<Result SN=\"" + ln + "\" "
                                + "ID=\"" + escapeMarkup(rs.getString("ID")) + "\" "
                                + "DateTime=\"" + formatDateTime(session.locale, session.getZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "Date=\"" + formatDateRange(session.locale, session.getZone(), rs.getString("Date"), rs.getString("DateTime_")) + "\" "
                                + "Status=\"" + rs.getInt("Status") + "\" "
                                + "Qty=\"" + rs.getInt("Qty") + "\" "
                                + "Amount=\"" + session.getCurrency() + " " + formatDecimal(rs.getDoubleValue("Amount"), 2) + "\" "
                                + "Total=\"" + session.getCurrency() + " " + formatDecimal(rs.getInt("Qty") * rs.getDoubleValue("Amount"), 2) + "\" "
                                + "ItemID=\"" + escapeMarkup(rs.getString("ItemID")) + "\" "
                                + "Name=\"" + escapeMarkup(rs.getString("Name")) + "\" "
                                + "Percent=\"" + formatDecimal(rs.getDoubleValue("Percent"), 2) + "\" "
                                + "StaffID=\"" + escapeMarkup(rs.getString("StaffID")) + "\" "
                                + "FullName=\"" + escapeMarkup(rs.getString("FullName")) + "\" "
                                + "UserID=\"" + escapeMarkup(rs.getString("UserID")) + "\" "
                                + "Remark=\"" + escapeMarkup(rs.getString("Remark")) + "\" "
                                + "PFA=\"" + escapeMarkup(rs.getString("PFA")) + "\" "
                                + "PSA=\"" + escapeMarkup(rs.getString("PSA")) + "\" "
                                + "Editable=\"" + (caneditL ? 1 : 0) + "\" "
                                + "CanRevert=\"" + (caneditL ? 1 : 0) + "\" "
                                + "/>\t");
                    }
                }
                // The result is closed after the loop and before the paging helpers are given
                // qryx.
                rs.closeAll();

                if (rpMode == 1) {
                    append(sb, "</tbody></table></div>");
                    // HTML paging is written after the table closes, whereas in XML mode it comes
                    // before the rows.
                    String pageNav = pageNavHtml(session, connection, rq, qryx);
                    append(sb, pageNav);
                }

                if (rpMode == 1) {
                    // The totals show the row count ln and gtot in the session currency; both
                    // cover only the rows this query returned.
                    append(sb, buildTotalsHeader(session, rq, translate(session, "Total") + " " + translate(session, "Records"), formatNumber(ln)));
                    append(sb, buildTotalsRow(session, translate(session, "Total Amount"), formatCurrencyAmount(gtot, session.getCurrency())));
                }
                if (rpMode == 2) {
                    // The record-count Totals element has an empty Currency attribute, while the
                    // amount element carries the session currency and a value at two decimals.
                    append(sb, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatNumber(ln) + "\"/>");
                    append(sb, "<Totals Currency=\"" + session.getCurrency() + "\" Name=\"Total Amount\" Value=\"" + formatDecimal(gtot, 2) + "\"/>");
                    append(sb, "</data>");
                }
                break;
            // Modes 4 and 5 write nothing, so writePage gets an empty buffer.
            case 4:
            case 5:
                break;

        }
        // Every branch that reaches here hands writePage the buffer, the original rpMode and a
        // translated report title.
        writePage(request, response, connection, session, translate(session, "View Payroll Scheduled Items"), sb, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Fin_PayRollViewScheduleItems";
    }

    // Replaces &, <, >, " and ' with entities. For example, a<b & "c" becomes a&lt;b &amp;
    // &quot;c&quot;. Both quote kinds are replaced, so values can go inside double-quoted
    // attributes as well as element text. Null in gives null out, which string concatenation
    // renders as the text null.
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        // The builder starts at the input length and grows as entities lengthen the text.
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
