/*
 * Serves a sales journal report whose output depends on the rpMode request parameter. Without a
 * matching mode it renders a filter form. Mode 1 renders an HTML table with paging, a record count
 * and per-currency totals. Mode 2 emits the same rows as an XML data document, and mode 3 runs the
 * query and totals but writes nothing. Modes 1 to 3 gather request filters into a map, pass it to
 * SqlBuilder.salesJournalQuery, append the paging limit and walk the result set once, totalling
 * amounts per currency while writing rows. Every branch appends to one StringBuilder, which
 * ReportHelper.renderPage wraps with a title.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers on two paths, the bare name and the same name with a .jsp suffix, so links
 * to either form reach this class.
 */
@WebServlet(
        name = "Sales_JournalView",
        urlPatterns = {"/Sales_JournalView",
            "/Sales_JournalView.jsp"
        }
)
public class SalesJournalView extends BaseReportServlet {

    // Access checks run before any parameter is read. A non-empty del parameter adds the "227"
    // check and switches the page into deleted-entry mode, which then affects the query, the
    // revert links, the hidden form field and the title.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ReportHelper.checkAccess(request, response, session, db);
        ReportHelper.checkAccess(request, session, db, "19", true);
        // showDeleted is passed to the query builder, forces every revert flag to 0 and is echoed
        // into print links and XML so follow-up requests stay in deleted mode.
        boolean showDeleted = false;
        if (ReportHelper.hasText(ReportHelper.getParameter(request, "del"))) {
            ReportHelper.checkAccess(request, session, db, "227", true);
            showDeleted = true;
        }
        String pageURL = ReportHelper.getScriptName(request);
        String button = "";
        StringBuilder contents = new StringBuilder();

        // Values 1 to 5 select a report mode; any other value, including whatever getIntParameter
        // yields for a missing parameter, falls to the default branch that shows the form.
        int rpMode = ReportHelper.getIntParameter(request, "rpMode");

        switch (rpMode) {
            case 5:
            case 4:
                // these modes produce no content
                break;
            case 3:
            case 2:
            case 1:
                // Dates and the default location come through the helpers together with the
                // session rather than from raw parameters, and each one reaches the filter only if
                // it is non-empty.
                String startDate = ReportHelper.getStartDate(request, session);
                String stopDate = ReportHelper.getStopDate(request, session);
                String DefaultLocationId = ReportHelper.getDefaultLocationId(request, session, db);
                // activeCurrency 1 converts every amount by the row's ToGCRate and books it under
                // currency id 0; any other value keeps each amount in the row's own currency.
                int activeCurrency = ReportHelper.getCurrencyOption(request);
                ReportHelper.getExtraColumns(activeCurrency);

                String locationIds =  "";

                String ID = "",
                 CustomerID = "",
                 Currency = "",
                 Amount = "",
                 Remarks = "",
                 Type = "",
                 Issuedby  = ""

                ;
                // Each criterion is read only when its parameter is present; absent ones stay
                // empty and are skipped by the hasText checks below, so the filter map carries
                // only supplied criteria.
                if (ReportHelper.isPresent(ReportHelper.findParameter(request, "ID"))) {
                    ID = ReportHelper.getSafeParameter(request, "ID");
                }
                if (ReportHelper.isPresent(ReportHelper.findParameter(request, "CustomerID"))) {
                    CustomerID = ReportHelper.getSafeParameter(request, "CustomerID");
                }

                if (ReportHelper.isPresent(ReportHelper.findParameter(request, "Currency"))) {
                    Currency = ReportHelper.getSafeParameter(request, "Currency");
                }

                if (ReportHelper.isPresent(ReportHelper.findParameter(request, "Amount"))) {
                    Amount = ReportHelper.getSafeParameter(request, "Amount");
                }
                 
                if (ReportHelper.isPresent(ReportHelper.findParameter(request, "Remarks"))) {
                    Remarks = ReportHelper.getSafeParameter(request, "Remarks");
                }
                if (ReportHelper.isPresent(ReportHelper.findParameter(request, "Type"))) {
                    Type = ReportHelper.getSafeParameter(request, "Type");
                }
                if (ReportHelper.isPresent(ReportHelper.findParameter(request, "Issuedby"))) {
                    Issuedby = ReportHelper.getSafeParameter(request, "Issuedby");
                }

                // The keys are the names salesJournalQuery looks up; LocationID (the default
                // location) and LocationIDs (the session's allowed list) can both be present at
                // once.
                Map aFilter = new HashMap();

                  if (ReportHelper.hasText(ID)) {
                    aFilter.put("ID", ID);
                }
                if (ReportHelper.hasText(CustomerID)) {
                    aFilter.put("CustomerID", CustomerID);
                } 
 
                if (ReportHelper.hasText(DefaultLocationId)) {
                    aFilter.put("LocationID", DefaultLocationId);
                }
                
                // The allowed-location list comes from the session, not the request, so a user
                // cannot widen it through parameters.
                if (ReportHelper.hasText(session.allowedLocationIds)) {
                    aFilter.put("LocationIDs", session.allowedLocationIds);
                }

                if (ReportHelper.hasText(Amount)) {
                    aFilter.put("Amount", Amount);
                }
                 
                if (ReportHelper.hasText(Issuedby)) {
                    aFilter.put("Issuedby", Issuedby);
                }

                if (ReportHelper.hasText(Type)) {
                    aFilter.put("Type", Type);
                }

                if (ReportHelper.hasText(Remarks)) {
                    aFilter.put("Remarks", Remarks);
                }

                if (ReportHelper.hasText(Currency)) {
                    aFilter.put("Currency", Currency + "");
                }

                if (ReportHelper.hasText(startDate)) {
                    aFilter.put("startDate", startDate);
                }

                if (ReportHelper.hasText(stopDate)) {
                    aFilter.put("stopDate", stopDate);
                }

                // Ordering is always set, whatever else the filter holds.
                aFilter.put("orderby", "1");
                /*Main query*/
                QueryParts Q = ReportHelper.createPaging(request, session);
                // The statement is assembled as SELECT, the paging select modifier, the journal
                // query body and finally the paging limit clause; the same SQL string is later
                // handed to the paging helpers.
                String SQL = "SELECT " + Q.getSelectModifier() + SqlBuilder.salesJournalQuery(session.getSetting("JournalRevertionLimit"), showDeleted, aFilter);

                SQL += " " + Q.limitClause;

                QueryResult rs = db.query(SQL);

                // j flips between 0 and 1 on each row, so csn is true on every second row (rows 2,
                // 4, 6 and so on).
                int j = 0;
                int rN = 0;
                // CC reports revert permission to XML clients; it is 1 only with permission 149
                // held and deleted mode off.
                boolean C = session.hasPermission(149);
                int CC = 0;
                if (C) {
                    CC = 1;
                }
                if (showDeleted) {
                    CC = 0;
                }
                // One CurrencyTotals per currency id. With activeCurrency 1 every row uses key 0,
                // so a single grand total results.
                Map<Integer, CurrencyTotals> aMap = new HashMap();
                // The header cells must line up with the row cells written below; the location
                // column appears only when the multi-office setting is 1, the same test the rows
                // use.
                if (rpMode == 1) {
                    ReportHelper.write(contents, (""
                            + "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + ReportHelper.translate(session, "Date/Time") + "</th>"
                            + "<th st=\"0\">" + ReportHelper.translate(session, session.getCustomerLabel()) + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + ReportHelper.translate(session, "Date") + "</th>"
                            + "<th st=\"0\">" + ReportHelper.translate(session, "Type") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + ReportHelper.translate(session, "Amount") + "</th>"
                            + "<th st=\"0\">" + ReportHelper.translate(session, "Remarks") + "</th>"
                            + "<th st=\"5\">" + ReportHelper.translate(session, "Issued by") + "</th>"

                            + ((session.getMultiOffice() == 1) ? "<th  st=\"1\">" + session.getLocationLabel() + "</th>" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"));

                }
                // Opens the data element that is closed after the totals; paging information and
                // the permission, multi-office and deleted flags come before any Result element.
                if (rpMode == 2) {
                    ReportHelper.write(contents,
                            "<data>"
                            + ReportHelper.pagingXml(session, db, Q, SQL)
                            + "<CanRevertTransactions>" + CC + "</CanRevertTransactions>"
                            + "<MO>" + session.getMultiOffice() + "</MO>"
                            + "<del>" + ((showDeleted == true) ? "1" : "") + "</del>"
                    );
                }
                Object par = "";

                boolean csn = false;

                while (rs.next()) {

                    // Alternates csn per row, starting false on the first row.
                    if (j == 1) {
                        csn = true;
                        j = 0;
                    } else {
                        csn = false;
                        j = 1;
                    }
                    rN++;

                    int canRevert = 0;
                    // A row can be cancelled only with permission 149, an Editable value of 1, and
                    // either a location equal to the session's or an admin flag of 1. Example:
                    // permission held, row location 3, session location 5, admin 0 gives 0.
                    // Deleted mode always gives 0.
                    if (C && (((rs.getInt("LocationID") == session.getLocationId()) || (session.getAdminFlag() == 1)) && rs.getInt("Editable") == 1)) {
                        canRevert = 1;
                    }
                    if (showDeleted) {
                        canRevert = 0;
                    }

                    // cR is the multiplier applied to Amount. Example: activeCurrency 1, Amount
                    // 100, ToGCRate 0.5 adds 50 under key 0; otherwise cR stays 1 and the key is
                    // the row's Currency column.
                    int currencyId = 0;
                    float cR = 1;
                    switch (activeCurrency) {
                        case 1:
                            cR = rs.getFloat("ToGCRate");
                            break;
                        case 2:
                        default:
                            currencyId = rs.getInt("Currency");
                            break;
                    }
                    CurrencyTotals CTs = aMap.get(currencyId);
                    if (CTs == null) {
                        CTs = new CurrencyTotals(currencyId);
                        aMap.put(currencyId, CTs);
                    }
                    // Slot 1 of the totals object accumulates the converted amount; the totals
                    // loop reads it back with get(1).
                    CTs.add(1, (rs.getNumber("Amount") * cR));
                    if (rpMode == 1) {
                        // A row with CustomerID 0 shows the id and name as plain text; any other
                        // id becomes a link to the customer details page. Type 0 prints DEBIT, any
                        // other value CREDIT. Names, remarks and user names pass through
                        // encodeText. The cancel link appears only when canRevert is 1, and the
                        // print link carries the del flag.
                        ReportHelper.write(contents, (""
                                + "<tr>"
                                + "<td>"
                                + rs.getString("ID")
                                + ""
                                + "              \t"
                                + " <a onclick=\"loadPrintPop('Sales_JournalPrinter.jsp?_durl=1&ID=" + rs.getString("ID") + "&del=" + ((showDeleted == true) ? "1" : "") + "','Print " + session.getJournalLabel() + " with ID:" + rs.getString("ID") + "')\" title=\"Print " + session.getJournalLabel() + " with ID:" + rs.getString("ID") + "\">"
                                + "<i class=\"taskicon fa fa-print\"  /></a>"
                                + ((canRevert == 1) ? ("<a href=\"Cust_TransRevert6.jsp?t=1&ID=" + rs.getString("ID") + "\" title=\"Cancel this " + session.getJournalLabel() + "\">" + "                     <i class=\"taskicon red fa fa-times \"  />" + "</a>") : "")
                                + "</td>"
                                + "\t    <td>"
                                + ReportHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_"))
                                + "</td>"

                                + "<td>"
                                + ((rs.getInt("CustomerID") == 0) ? (rs.getString("CustomerID") + " : " + encodeText(rs.getString("CustomerNameMerged")))
                                        : ("                     <a href=\"Cust_Details.jsp?_durl=1&ID=" + rs.getString("CustomerID") + "\" title=\"Details of " + session.getCustomerLabel() + " with ID:" + rs.getString("CustomerID") + "\">" + encodeText(rs.getString("CustomerNameMerged")) + "</a>"))
                                + "</td>"
                                + "\t\n"
                                + "<td>"
                                + ReportHelper.formatDate(session.dateFormat, session.getTimeZone(), rs.getString("Date"), rs.getString("DateTime_"))
                                + "</td>"
                                + "<td>" + ((rs.getInt("Type") == 0) ? "DEBIT" : "CREDIT") + "</td>"
                                + "\t\t<td>" + ReportHelper.formatAmount((rs.getNumber("Amount") * cR), session.getCurrencyName(currencyId)) + "</td>"
                                + "<td>" + encodeText(rs.getString("Remarks")) + "</td>"
                                + "<td>" + rs.getString("Issuedby") + " : " + encodeText(session.getUserName(rs.getInt("Issuedby"))) + "</td>"
                                + ((session.getMultiOffice() == 1) ? "<td>" + rs.getString("LocationID") + " : " + encodeText(rs.getString("OfficeLocation")) + "</td>" : "")
                                + "</tr>"));

                    }
                    // SN is the running row number starting at 1. Amount is formatted to 2
                    // decimals after conversion, and LocationID is written whether or not
                    // multi-office is on.
                    if (rpMode == 2) {
                        ReportHelper.write(contents, ("<Result "
                                + "SN=\"" + rN + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "

                                + "Date=\"" + rs.getString("Date") + "\" "
                                + "DateTime=\"" + ReportHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "CustomerID=\"" + rs.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + encodeText(rs.getString("CustomerNameMerged")) + "\" "
                                + "Type=\"" + rs.getString("Type") + "\" "

                                + "CanRevert=\"" + canRevert + "\" "
                                + "Currency=\"" + session.getCurrencyName(currencyId) + "\" "
                                + "Amount=\"" + ReportHelper.formatDecimal((rs.getNumber("Amount") * cR), 2) + "\" "
                                + "Remarks=\"" + encodeText(rs.getString("Remarks")) + "\" "
                                + "Issuedby=\"" + rs.getString("Issuedby")
                                + " : "
                                + encodeText(session.getUserName(rs.getInt("Issuedby")))
                                + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + " : " + encodeText(rs.getString("OfficeLocation")) + "\" "

                                + "/>\t"));
                    }
                }
                // The result set is closed before any footer or totals are written, since only the
                // accumulated counters are needed afterwards.
                rs.close();

                // After the table come the paging controls and a footer giving the total record
                // count rN.
                if (rpMode == 1) {

                    ReportHelper.write(contents, ("</tbody></table></div>"));
                    ReportHelper.write(contents, ReportHelper.pagingHtml(session, db, Q, SQL));
                    ReportHelper.write(contents, ReportHelper.footerRow(session, Q, ReportHelper.translate(session, "Total") + " " + ReportHelper.translate(session, "Records"), ReportHelper.formatCount(rN)));
                }
                // The record count is written as a Totals element with an empty Currency
                // attribute, which sets it apart from the per-currency sums that follow.
                if (rpMode == 2) {
                    ReportHelper.write(contents,
                            "<Totals Currency=\"\""
                            + " Name=\"Total Records\""
                            + " Value=\"" + ReportHelper.formatCount(rN) + "\""
                            + "/>");
                }
                // Writes one total per currency, in HashMap iteration order, which is not fixed;
                // each totals object is reset once it has been written.
                aMap.forEach((Integer k, CurrencyTotals CTs) -> {
                    if (rpMode == 1) {

                        ReportHelper.write(contents, ReportHelper.totalRow(session, ReportHelper.translate(session, "Total"), (ReportHelper.formatAmount(CTs.get(1), session.getCurrencyName(CTs.getCurrency())))));
                    }
                    if (rpMode == 2) {
                        ReportHelper.write(contents, (
                                "<Totals    "
                                + "Name=\"Sum (Amount)\"  "
                                + "Currency=\"" + session.getCurrencyName(CTs.getCurrency()) + " \""
                                + " Value=\"" + ReportHelper.formatDecimal(CTs.get(1), 2) + "\"/> \n"));
                    }
                    CTs.reset();
                    CTs = null;
                });
                // The map is emptied only after every total has been written.
                aMap.clear();
                aMap = null;
                par = null;
                if (rpMode == 2) {
                    ReportHelper.write(contents, "</data>");
                }
                break;
            // The form branch pre-fills each field from the current request, so resubmitting keeps
            // the last criteria.
            default:

                // autosubmit is passed on as "1" when that parameter has text, otherwise as an
                // empty value.
                ReportHelper.openForm(contents, session, pageURL, new String[]{"autosubmit", (ReportHelper.hasText(ReportHelper.findParameter(request, "autosubmit")) ? "1" : "")});

                // The hidden del field keeps deleted mode across form submissions.
                ReportHelper.write(contents, ((showDeleted == true) ? ("<input type=\"hidden\" name=\"del\" value=\"1\" />") : ""));
                ReportHelper.dateRangeFields(request, contents, session);

                ReportHelper.currencyField(contents, session, ((ReportHelper.isPresent(ReportHelper.findParameter(request, "Currency"))) ? (ReportHelper.getSafeParameter(request, "Currency")) : (""))
                );

                // This field is pre-filled from the LocationID parameter, while the report
                // branches take their location through getDefaultLocationId.
                ReportHelper.locationField(contents, session, ((ReportHelper.isPresent(ReportHelper.findParameter(request, "LocationID"))) ? (ReportHelper.getSafeParameter(request, "LocationID")) : (""))
                );
                ReportHelper.textField(contents, session, "ID",
                        ((ReportHelper.isPresent(ReportHelper.findParameter(request, "ID"))) ? (ReportHelper.getSafeParameter(request, "ID")) : ""),
                        ReportHelper.translate(session, session.getJournalLabel()) + "-ID");

                ReportHelper.pickerField(contents, session, "userpicker", "Issuedby",
                        ((ReportHelper.isPresent(ReportHelper.findParameter(request, "Issuedby"))) ? (ReportHelper.getSafeParameter(request, "Issuedby")) : ""),
                        ReportHelper.translate(session, "Issuedby"));

                ReportHelper.pickerField(contents, session, "customerpicker", "CustomerID",
                        ((ReportHelper.isPresent(ReportHelper.findParameter(request, "CustomerID"))) ? (ReportHelper.getSafeParameter(request, "CustomerID")) : ""),
                        ReportHelper.translate(session, session.getCustomerLabel()) + "-ID");

                ReportHelper.textField(contents, session, "Remarks",
                        ((ReportHelper.isPresent(ReportHelper.findParameter(request, "Remarks"))) ? (ReportHelper.getSafeParameter(request, "Remarks")) : ""),
                        ReportHelper.translate(session, "Remarks")
                );
                ReportHelper.textField(contents, session, "Amount",
                        ((ReportHelper.isPresent(ReportHelper.findParameter(request, "Amount"))) ? (ReportHelper.getSafeParameter(request, "Amount")) : ""),
                        ReportHelper.translate(session, "Amount")
                );
                // The Type choices are empty for Any, 0 for DEBIT and 1 for CREDIT, matching how
                // rows label Type; an option is marked selected when the parameter equals its
                // value by sameText.
                ReportHelper.customField(contents, session, ReportHelper.translate(session, "Type"),
                        "<select class=\"form-control\" name=\"Type\"><option value=\"\">" + ReportHelper.translate(session, "Any") + "</option>"
                        + "<option value=\"0\" "
                        + ((ReportHelper.isPresent(ReportHelper.findParameter(request, "Type")))
                        && (ReportHelper.sameText((ReportHelper.getSafeParameter(request, "Type")), "0")) ? " selected=\" selected\"" : "")
                        + " >" + ReportHelper.translate(session, "DEBIT") + "</option>"
                        + "<option value=\"1\" "
                        + ((ReportHelper.isPresent(ReportHelper.findParameter(request, "Type")))
                        && (ReportHelper.sameText((ReportHelper.getSafeParameter(request, "Type")), "1")) ? " selected=\" selected\"" : "")
                        + "  >" + ReportHelper.translate(session, "CREDIT") + "</option>"
                        + "</select>"
                );
                ReportHelper.closeForm(contents, session, pageURL);

                break;
        }

        // The title is View, plus DELETED when showDeleted is set, then the journal label with an
        // s appended; rpMode is passed along so the renderer can treat the output modes
        // differently.
        ReportHelper.renderPage(request, response, db, session, ReportHelper.translate(session, "View") + " " + ((showDeleted == true) ? " " + ReportHelper.translate(session, "DELETED") + " " : "") + session.getJournalLabel() + "s", contents, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Sales_JournalView";
    }

    // String.valueOf turns a null value into the text "null" rather than failing. Five characters
    // are escaped, so the result fits both HTML text and double-quoted XML attributes. Example:
    // A&"B" becomes A&amp;&quot;B&quot;.
    private static String encodeText(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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
