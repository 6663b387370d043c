/*
 * Searches and lists loans, gated by privilege "538". With no mode it draws a search form. Modes 1
 * to 3 collect non-empty filters into a map for SqlBuilder.loanQuery and run it with paging. Each
 * row read adds to running sums of Amount and InterestTotal, and its Frequency code is mapped to a
 * label. Mode 1 writes an HTML table and mode 2 writes `<data>` XML, each followed by the record
 * count and both sums. Rows get an edit link or a CanEdit flag only when the caller holds
 * privilege 537 and the loan's Status is 1.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * View Loans
 */
@WebServlet(name = "Fin_LoanView", urlPatterns = {"/Fin_LoanView", "/Fin_LoanView.jsp"})
public class LoanViewServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPrivilege(request, session, db, "538", true);
        String formAction = ApplicationHelper.getScriptName(request);
        StringBuilder contentBuffer = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        String id, status, remarks, dateLoaned, repaymentPeriodYears, source;
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                ApplicationHelper.getLocationFilter(request, session, db);
                // Each filter falls back to "" when the parameter is missing. DateLoaned is read
                // through getDateParam, which takes the session into account, rather than as a raw
                // string.
                id = (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ID"))) ? ApplicationHelper.getParamValue(request, "ID") : "";
                status = (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Status"))) ? ApplicationHelper.getParamValue(request, "Status") : "";
                source = (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Source"))) ? ApplicationHelper.getParamValue(request, "Source") : "";
                remarks = (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Remarks"))) ? ApplicationHelper.getParamValue(request, "Remarks") : "";
                dateLoaned = (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "DateLoaned"))) ? ApplicationHelper.getDateParam(request, session, "DateLoaned") : "";
                repaymentPeriodYears = (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "RepaymentPeriodYears"))) ? ApplicationHelper.getParamValue(request, "RepaymentPeriodYears") : "";
                // Only non-empty values become keys for SqlBuilder.loanQuery. RepaymentPeriodYears
                // has no field on the search form below, so it filters only when the request
                // carries it directly.
                Map<String, String> filter = new HashMap<String, String>();
                if (ApplicationHelper.isNonEmpty(id)) {
                    filter.put("ID", id);
                }
                if (ApplicationHelper.isNonEmpty(status)) {
                    filter.put("Status", status);
                }
                if (ApplicationHelper.isNonEmpty(remarks)) {
                    filter.put("Remarks", remarks);
                }
                if (ApplicationHelper.isNonEmpty(dateLoaned)) {
                    filter.put("DateLoaned", dateLoaned);
                }
                if (ApplicationHelper.isNonEmpty(repaymentPeriodYears)) {
                    filter.put("RepaymentPeriodYears", repaymentPeriodYears);
                }
                if (ApplicationHelper.isNonEmpty(source)) {
                    filter.put("Source", source);
                }
                QueryParts queryParts = ApplicationHelper.createPaging(request, session);
                // The query is "SELECT" plus the paging columns plus the filtered loan query, and
                // the paging fromClause is appended after it.
                String sqlHead = "SELECT " + queryParts.selectColumns()
                        + SqlBuilder.loanQuery(filter);
                String sql = sqlHead + " " + queryParts.fromClause;
                QueryResult rs = db.executeQuery(sql);
                int i = 0;
                if (rpMode == 1) {
                    // The Status column shows the short label "Sts", with the translated word in
                    // its title. The location column is written only in location mode 1, matching
                    // the row cell test below.
                    ApplicationHelper.appendHtml(contentBuffer, ("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
                            + "<tr>"
                            + "<th st=\"1\">ID</th><th title=\"" + ApplicationHelper.translate(session, "Status") + "\" st=\"0\" >Sts</th>"
                            + ((session.getLocationMode() == 1) ? "<th st=\"0\">" + ApplicationHelper.translate(session, session.getLocationLabel()) + "</th>" : "")
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Source") + "</th>"
                            + "<th st=\"3\">" + ApplicationHelper.translate(session, "Date of Loan") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translate(session, "Amount") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translate(session, "Interest Rate") + " %" + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translate(session, "Repayment Period Years") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translate(session, "Repayment Frequency") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translate(session, "Interest Total") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Remarks") + "</th>"
                            + "              "
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"));
                }
                if (rpMode == 2) {
                    // Page navigation for the XML gets the full sql string, which is the same text
                    // the HTML branch builds from sqlHead and fromClause.
                    ApplicationHelper.appendHtml(contentBuffer, ("<data>" + ApplicationHelper.pageNavXml(session, db, queryParts, sql) + "<MO>" + session.getLocationMode() + "</MO>"));
                }
                // The privilege is checked once per request; each row then combines it with its
                // own Status, so only loans with Status 1 ever get an edit link.
                int canEdit = 0;
                if (session.hasPrivilege(537)) {
                    canEdit = 1;
                }
                // Both sums cover every row read by this query and are shown with the record count
                // in the footers.
                double totalAmount = 0.00;
                double totalInterestTotal = 0.00;
                while (rs.next()) {
                    i++;
                    totalAmount += rs.getDouble("Amount");
                    totalInterestTotal += rs.getDouble("InterestTotal");
                    String frequencyDescription = "";
                    // Maps the Frequency code to a label: 1 Yearly, 2 Bi-Annually, 4 Quarterly, 12
                    // Monthly. Any other value leaves the cell and the Frequency attribute empty.
                    switch (rs.getInt("Frequency")) {
                        case 1:
                            frequencyDescription = ApplicationHelper.translate(session, "Yearly");
                            break;
                        case 2:
                            frequencyDescription = ApplicationHelper.translate(session, "Bi-Annually");
                            break;
                        case 4:
                            frequencyDescription = ApplicationHelper.translate(session, "Quarterly");
                            break;
                        case 12:
                            frequencyDescription = ApplicationHelper.translate(session, "Monthly");
                            break;
                    }
                    if (rpMode == 1) {
                        // Status 1 shows a green check with alt "1", and any other status shows a
                        // red cross with alt "0". Source and Remarks are escaped because they are
                        // free text. The loan date is formatted from DateLoaned, with the record's
                        // formatted DateTime also passed to formatLocalDate.
                        ApplicationHelper.appendHtml(contentBuffer, ("<tr>"
                                + "<td>" + rs.getString("ID") + "<a href=\"Fin_LoanDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Details of") + " "
                                + ApplicationHelper.translate(session, "Loan") + " with ID:" + rs.getString("ID")
                                + "\"><i class=\"taskicon fa fa-info-circle\"/></a>"
                                + ((canEdit == 1 && rs.getInt("Status") == 1) ? "<a href=\"Fin_LoanEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Edit")
                                        + " " + ApplicationHelper.translate(session, "Loan") + " ID=" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                + "</td>"
                                + "<td>" + ((rs.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                                + ((session.getLocationMode() == 1) ? "<td>" + rs.getString("OfficeLocation") + "</td>" : "")
                                + "\t\t<td>" + ApplicationHelper.escapeHtml(rs.getString("Source")) + "</td>"
                                + "<td>" + ApplicationHelper.formatLocalDate(session.timeZone, session.getDateFormat(), rs.getString("DateLoaned"), ApplicationHelper.formatDateTime(rs.getString("DateTime"))) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(rs.getDouble("Amount"), session.getCurrencyCode()) + "</td>"
                                + "<td>" + rs.getString("InterestRate") + "</td>"
                                + "<td>" + rs.getString("RepaymentPeriodYears") + "</td>"
                                + "<td>" + frequencyDescription + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(rs.getDouble("InterestTotal"), session.getCurrencyCode()) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Remarks")) + "</td>"
                                + "</tr>"));
                    }
                    if (rpMode == 2) {
                        // CanEdit is written as Java's text for the boolean, so a caller with
                        // privilege 537 viewing a loan with Status 0 sees "false". Amount and
                        // InterestTotal are written as the currency code followed by the value to
                        // 2 decimal places.
                        ApplicationHelper.appendHtml(contentBuffer, ("<Result "
                                + "SN=\"" + i + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Status=\"" + rs.getString("Status") + "\" "
                                + "Location=\"" + rs.getString("OfficeLocation") + "\" "
                                + "Source=\"" + ApplicationHelper.escapeHtml(rs.getString("Source")) + "\" "
                                + "Remarks=\"" + ApplicationHelper.escapeHtml(rs.getString("Remarks")) + "\" "
                                + "RepaymentPeriodYears=\"" + rs.getString("RepaymentPeriodYears") + "\" "
                                + "Frequency=\"" + frequencyDescription + "\" "
                                + "InterestRate=\"" + rs.getString("InterestRate") + "\" "
                                + "Amount=\"" + session.getCurrencyCode() + ApplicationHelper.formatDecimal(rs.getDouble("Amount"), 2) + "\" "
                                + "InterestTotal=\"" + session.getCurrencyCode() + ApplicationHelper.formatDecimal(rs.getDouble("InterestTotal"), 2) + "\" "
                                + "DateLoaned=\"" + ApplicationHelper.formatLocalDate(session.timeZone, session.getDateFormat(), rs.getString("DateLoaned"), ApplicationHelper.formatDateTime(rs.getString("DateTime"))) + "\" "
                                + "Amortized=\"" + rs.getString("Amortized") + "\" "
                                + "CanEdit=\"" + (canEdit == 1 && rs.getInt("Status") == 1) + "\" "
                                + "\t\t\t\t>\t     </Result>\t"));
                    }
                }
                // The footer shows the record count from i and both sums, formatted with the
                // session currency.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(contentBuffer, ("</tbody></table></div>"));
                    ApplicationHelper.appendHtml(contentBuffer, ApplicationHelper.pageNavHtml(session, db, queryParts, sqlHead + " " + queryParts.fromClause));
                    ApplicationHelper.appendHtml(contentBuffer, (ApplicationHelper.buildTotalsHeader(session, queryParts, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatCount(i))));
                    ApplicationHelper.appendHtml(contentBuffer, (ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session, "Sum (Amount)"), ApplicationHelper.formatAmount(totalAmount, session.getCurrencyCode()))));
                    ApplicationHelper.appendHtml(contentBuffer, (ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session, "Sum (Interest Total)"), ApplicationHelper.formatAmount(totalInterestTotal, session.getCurrencyCode()))));
                }
                if (rpMode == 2) {
                    // The XML totals repeat the same three figures as named `<Totals>` elements
                    // and then close the `<data>` element opened above.
                    ApplicationHelper.appendHtml(contentBuffer, ("<Totals Value=\"" + ApplicationHelper.formatCount(i) + "\" Name=\"Total Records\"/>"
                            + "<Totals Value=\"" + session.getCurrencyCode() + " " + ApplicationHelper.formatDecimal(totalAmount, 2) + "\" Name=\"Sum Amount\"/>"
                            + "<Totals Value=\"" + session.getCurrencyCode() + " " + ApplicationHelper.formatDecimal(totalInterestTotal, 2) + "\" Name=\"Sum Interest Total\"/>"
                            + "       </data>"));
                }
                // Closed only after the footers, since the footers use nothing further from the
                // result.
                rs.close();
                break;
            case 4:
            case 5:
                break;
            default:
                // The search form refills ID, Source and Remarks from the current request, so a
                // reloaded form keeps the user's previous values.
                ApplicationHelper.writePageHeader(contentBuffer, session, formAction);
                ApplicationHelper.writeSearchField(contentBuffer, session, "ID", (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ID"))) ? ApplicationHelper.getParamValue(request, "ID") : "", ApplicationHelper.translate(session, "Loan") + "-ID");
                // "Any" sends an empty Status, which adds no Status filter. "Active" (1) is
                // preselected when the setting HideDisabledRecordsinViews is 1, and "Paid Off"
                // sends 0.
                ApplicationHelper.writeSelectField(contentBuffer, session, ApplicationHelper.translate(session, "Status"), "<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">" + ApplicationHelper.translate(session, "Any") + "</option>"
                        + "    <option value=\"1\" " + ((session.getIntSetting("HideDisabledRecordsinViews") == 1) ? "selected" : "") + ">" + ApplicationHelper.translate(session, "Active") + "</option>"
                        + "    <option value=\"0\" >" + ApplicationHelper.translate(session, "Paid Off") + "</option>"
                        + "</select>");
                ApplicationHelper.writeDeptSelect(contentBuffer, session);
                ApplicationHelper.writeSearchField(contentBuffer, session, "Source", (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Source"))) ? ApplicationHelper.getParamValue(request, "Source") : "", ApplicationHelper.translate(session, "Source"));
                ApplicationHelper.writeSearchField(contentBuffer, session, "Remarks", (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Remarks"))) ? ApplicationHelper.getParamValue(request, "Remarks") : "", ApplicationHelper.translate(session, "Remarks"));
                ApplicationHelper.writeDateField(contentBuffer, session, "DateLoaned", "-1", "", "Date of Loan");
                ApplicationHelper.writeFormFooter(contentBuffer, session, formAction);
                break;
        }
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View Loans"), contentBuffer, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Admin_UserView";
    }

}
