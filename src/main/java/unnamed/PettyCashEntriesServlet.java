/*
 * Serves the petty cash entries, fund additions and expenses, as a filter form, an HTML table or
 * an XML document, depending on the integer request parameter rpMode. For the listing modes,
 * renderPage puts the filters, the date range and a fixed sort key into a map. It passes that map
 * with the ExpenseEditLimit setting to SqlBuilder.pettyCashEntriesSql and runs the paged query.
 * For each row it writes cells or attributes and adds the amount to a per-currency CurrencyTotals
 * held in a map. After the loop it writes the record count and one total per currency, then hands
 * the shared StringBuilder to ApplicationHelper.renderPage. Each row's output is assembled over
 * several appends spread through the loop body, so their order decides the order of the cells and
 * attributes.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PettyCashViewEntries", urlPatterns = {"/Fin_PettyCashViewEntries","/Fin_PettyCashViewEntries.jsp"})
public class PettyCashEntriesServlet extends ApplicationServlet {

    /**
     * Builds the filter form, the HTML table or the XML data of the petty cash
     * entries, depending on <code>rpMode</code>.
     *
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
        // Both access checks run before any parameter is read; the string code and the flag of the
        // second check are passed through as given.
        ApplicationHelper.checkAccess(request, response, session, conn);
        ApplicationHelper.checkAccess(request, session, conn, "501", true);
        String pageName = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                // The start and stop dates join the match map only if isSet accepts them, under
                // the keys startDate and stopDate.
                String startDate = ApplicationHelper.getStartDate(request, session);
                String stopDate = ApplicationHelper
                        .getStopDate(request, session);
                String locID = ApplicationHelper.getDefaultLocationId(request, session, conn);
                // This option drives the currency switch inside the loop: 1 shows amounts
                // converted with each row's ToGCRate under the session currency, and any other
                // value shows them as entered with the row's own currency.
                int currency = ApplicationHelper.getCurrencyOption(request);
                ApplicationHelper.getExtraColumns(currency);
                String column1 = null;
                String column2 = null;
                String column3 = null;
                String column4 = null;
                String column5 = null;
                // Each text filter falls back to "" when its raw parameter is absent, and the
                // isSet checks below then leave it out of the match map.
                String purpose = (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "Purpose"))) ? ApplicationHelper.getParameter(request, "Purpose") : "";
                String userID = (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "UserID"))) ? ApplicationHelper.getParameter(request, "UserID") : "";
                String catID = (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "CategoryID"))) ? ApplicationHelper.getParameter(request, "CategoryID") : "";
                String subcatID = (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "SubCategoryID"))) ? ApplicationHelper.getParameter(request, "SubCategoryID") : "";
                String type = (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "Type"))) ? ApplicationHelper.getParameter(request, "Type") : "";
                Map<String, Object> match = new HashMap<String, Object>();
                if (ApplicationHelper.isSet(catID)) {
                    match.put("CategoryID", catID);
                }
                if (ApplicationHelper.isSet(subcatID)) {
                    match.put("SubCategoryID", subcatID);
                }
                if (ApplicationHelper.isSet(locID)) {
                    match.put("LocationID", locID);
                }
                if (ApplicationHelper.isSet(session.locationIds)) {
                    match.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.isSet(type)) {
                    match.put("Type", type);
                }
                if (ApplicationHelper.isSet(userID)) {
                    match.put("UserID", userID);
                }
                if (ApplicationHelper.isSet(purpose)) {
                    match.put("Purpose", purpose);
                }
                if (ApplicationHelper.isSet(startDate)) {
                    match.put("startDate", startDate);
                }
                if (ApplicationHelper.isSet(stopDate)) {
                    match.put("stopDate", stopDate);
                }
                // The sort key is always "1", whatever filters are set, so every listing mode asks
                // the builder for the same ordering.
                match.put("orderby", "1");
                QueryParts queryParts = ApplicationHelper.createPaging(request,
                        session);
                String query = "SELECT "
                        + queryParts.selectColumns()
                        + SqlBuilder.pettyCashEntriesSql(session.getSetting("ExpenseEditLimit"), match);
                String countQ = query + " " + queryParts.limitClause;
                QueryResult rs = conn.executeQuery(countQ);
                int count = 0;
                boolean alt = false;
                // The privilege list is checked as given; the result gates both the header flag
                // sent in XML and every row's editable value.
                boolean canRevertTransactions = session.hasAnyPrivilege("500,502");
                int editable = 0;
                // canRevert is the integer form of the privilege check and is written once, in the
                // XML header.
                int canRevert = 0;
                if (canRevertTransactions) {
                    canRevert = 1;
                }
                if (rpMode == 1) {
                    ApplicationHelper.appendOutput(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">" + "ID" + "</th>"
                            + "<th st=\"3\">" + ApplicationHelper.localize(session, "Date") + "</th>"
                            + "<th st=\"5\">" + ApplicationHelper.localize(session, "UserID") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.localize(session, "Amount") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.localize(session, "Category") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.localize(session, "Purpose") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.localize(session, "Type") + "</th>"
                            + "<th st=\"4\">" + ApplicationHelper.localize(session, "Date/Time") + "</th>"
                            + ((session.getLocationMode() == 1) ? "<th title='" + ApplicationHelper.localize(session, session.getLocationLabel()) + "' st=\"1\">" + ApplicationHelper.localize(session, "Loc") + "</th>" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");  //table data
                }
                if (rpMode == 2) {
                    // Opens the <data> root with the page navigation, the revert flag and the
                    // location mode; the root is closed only after the per-currency totals.
                    ApplicationHelper.appendOutput(sb, "<data>" + ApplicationHelper.pageNavXml(session, conn, queryParts, countQ)
                            + "<CanRevertTransactions>" + canRevert + "</CanRevertTransactions>"
                            + "<MO>" + session.getLocationMode() + "</MO>");
                }
                // Keyed by currency: key 0 collects the converted rows when the currency option is
                // 1, and in any other case the key is the entry's own Currency id, so each
                // currency gets its own total.
                Map<Integer, CurrencyTotals> totalsMap = new HashMap<>();
                int currencyUsed;
                float toBase;
                while (rs.next()) {
                    if (alt) {
                        alt = false;
                    } else {
                        alt = true;
                    }
                    count++;
                    // A row is editable only with the revert privilege, a Editable column of 1,
                    // and either a LocationID equal to the session's location or session user id
                    // 1. Example: with the privilege, Editable 1, entry location 3, session
                    // location 5 and user 7, the result is 0.
                    editable = (canRevertTransactions && (rs.getInt("LocationID") == session.getLocationId() || session.getUserId() == 1) && (rs.getInt("Editable") == 1)) ? 1 : 0;
                    if (rpMode == 1) {
                        // Starts the table row: the edit link also needs Type 2 and the entry's
                        // UserID equal to the session user, while the cancel link needs only
                        // editable; the amount and the remaining cells are appended further down,
                        // in header order.
                        ApplicationHelper.appendOutput(sb, "<tr>"
                                + "<td>" + rs.getString("ID")
                                + ((editable == 1 && (rs.getInt("Type") == 2) && (rs.getInt("UserID") == session.getUserId())) ? ("<a href=\"Fin_PettyCashEditFund.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                        + " title=\"Edit Petty Cash Entry with ID:" + rs.getString("ID") + "\" "
                                        + "            ><i class=\"taskicon fa fa-pencil\"/></a>") : "")
                                + ((editable == 1) ? ("<a href=\"Fin_PettyCashDelFund.jsp?t=1&ID=" + rs.getString("ID") + "\" "
                                        + " title=\"Cancel this record\""
                                        + "            ><i class=\"taskicon red fa fa-times \"  /></a>") : "")
                                + "</td>"
                                + "<td>" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rs.getString("Date"), rs.getString("DateTime_")) + "</td>"
                                + "<td>" + rs.getString("UserID")+" : "+escapeMarkup(session.getUserName(rs.getInt("UserID"))) + "</td>\t\t\n"
                                + ""
                        );
                    }
                    if (rpMode == 2) {
                        // Opens the Result element without closing it, because the currency
                        // attributes are added in the switch below; Type 1 is written as "Fund
                        // Added" and any other value as "Expense", and both Editable and CanRevert
                        // carry the editable value.
                        ApplicationHelper.appendOutput(sb, "<Result SN=\"" + count + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "DateTime=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "Date=\"" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rs.getString("Date"), rs.getString("DateTime_")) + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + "\" "
                                + "SubCategory=\"" + escapeMarkup(rs.getString("SubCategory")) + "\" "
                                + "UserID=\"" + rs.getString("UserID") + "\" "
                                + "Type=\"" + ((rs.getInt("Type") == 1) ? "Fund Added" : "Expense") + "\" "
                                + "Purpose=\"" + escapeMarkup(rs.getString("Purpose")) + "\" "
                                + "Editable=\"" + editable + "\" "
                                + "CanRevert=\"" + editable + "\" "
                        );
                    }
                    // Reset for every row so the previous row's currency key and rate are not
                    // reused.
                    currencyUsed = 0;
                    toBase = 1;
                    switch (currency) {
                        // Base mode multiplies Amount by ToGCRate: an Amount of 10 with a rate of
                        // 1.5 shows 15 under the session currency code, and toBase keeps 1.5 so
                        // the total under key 0 also grows by 15.
                        case 1: // base
                            if (rpMode == 1) {
                                ApplicationHelper.appendOutput(sb, "<td>" + ApplicationHelper.formatAmount(rs.getDouble("Amount") * rs.getFloat("ToGCRate"), session.getCurrencyCode()) + "</td>"
                                        + "");
                            }
                            if (rpMode == 2) {
                                ApplicationHelper.appendOutput(sb, "Currency=\"" + session.getCurrencyCode() + "\" "
                                        + "Amount=\"" + ApplicationHelper.formatNumber(rs.getDouble("Amount") * rs.getFloat("ToGCRate")) + "\" "
                                );
                            }
                            toBase = rs.getFloat("ToGCRate");
                            break;
                        // As-entered mode leaves the amount unscaled, names the currency from the
                        // row's Currency id and uses that id as the totals key, with toBase still
                        // 1.
                        default: //as entered
                            if (rpMode == 1) {
                                ApplicationHelper.appendOutput(sb, "<td>" + ApplicationHelper.formatAmount(rs.getDouble("Amount"), session.getCurrencyName(rs.getInt("Currency"))) + "</td>"
                                        + "");
                            }
                            if (rpMode == 2) {
                                ApplicationHelper.appendOutput(sb, "Currency=\"" + session.getCurrencyName(rs.getInt("Currency")) + "\" "
                                        + "Amount=\"" + ApplicationHelper.formatNumber(rs.getDouble("Amount")) + "\" "
                                );
                            }
                            currencyUsed = rs.getInt("Currency");
                            break;
                    }
                    //By currency totals
                    CurrencyTotals cTotals = totalsMap.get(currencyUsed);
                    if (cTotals == null) {
                        cTotals = new CurrencyTotals(currencyUsed);
                        totalsMap.put(currencyUsed, cTotals);
                    }
                    cTotals.add(1, (rs.getDouble("Amount") * toBase));
                    if (rpMode == 1) {
                        // The category is shown alone when it equals the subcategory ignoring
                        // case, otherwise as "Category - SubCategory": "Travel" with "travel"
                        // gives "Travel", and "Travel" with "Taxi" gives "Travel - Taxi".
                        ApplicationHelper.appendOutput(sb, "<td>" + escapeMarkup((rs.getString("Category").equalsIgnoreCase(rs.getString("SubCategory"))) ? rs.getString("Category") : rs.getString("Category") + " - " + rs.getString("SubCategory")) + "</td>"
                                + ""
                                + "<td>" + escapeMarkup(rs.getString("Purpose")) + "</td>"
                                + "<td>" + ((rs.getInt("Type") == 1) ? ApplicationHelper.localize(session, "Fund Added") : ApplicationHelper.localize(session, "Expense")) + "</td>"
                                + "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + ((session.getLocationMode() == 1) ? ("<td>" + rs.getString("LocationID") + " : " + escapeMarkup(rs.getString("OfficeLocation")) + "</td>") : "")
                                + ""
                                + "</tr>");
                    }
                    // Closes the Result element that was opened earlier in the same iteration.
                    if(rpMode==2){
                        ApplicationHelper.appendOutput(sb, " />\t");
                    }
                }
                // Closed right after the loop, because the totals below use only count and
                // totalsMap.
                rs.close();
                if (rpMode == 1) {
                    ApplicationHelper.appendOutput(sb, "</tbody></table></div>"); //table data
                    ApplicationHelper.appendOutput(sb, ApplicationHelper.pageNavHtml(session, conn, queryParts, countQ));
                    ApplicationHelper.appendOutput(sb, ApplicationHelper.buildTotalsHeader(session, queryParts, ApplicationHelper.localize(session, "Total") + " " + ApplicationHelper.localize(session, "Records"), ApplicationHelper.formatNumber(count)));
                }
                if (rpMode == 2) {
                	// The record-count element has an empty Currency attribute, which sets it
                	// apart from the per-currency totals that follow.
                	ApplicationHelper.appendOutput(sb, "<Totals Currency=\"" + "" + "\" " + "Name=\"Total Records\" " + "Value=\"" + ApplicationHelper.formatNumber(count) + "\"/>");
                }
                //By currency totals
                totalsMap.forEach((t, u) -> {
                    if (rpMode == 1) {
                    	ApplicationHelper.appendOutput(sb, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.localize(session, "Total"), ApplicationHelper.formatAmount(u.getTotal(1), session.getCurrencyName(u.getCurrency()))));
                    }
                    if (rpMode == 2) {
                    	ApplicationHelper.appendOutput(sb, "<Totals "
                                 + "   Name=\"Total\" "
                                 + " Currency=\"" + session.getCurrencyName(u.getCurrency()) + " \""
                                 + " Value=\"" + ApplicationHelper.formatDecimal(u.getTotal(1), 2) + "\""
                                 + "/> "
                                 + "\n"
                         );
                    }
                   // Each totals object is reset once its figure has been written out.
                   u.reset();
                   u = null;
                });
                totalsMap.clear();
                totalsMap = null;
                // Closing <data> here, after the per-currency totals, keeps those totals inside
                // the XML root.
                if (rpMode == 2) {
                    ApplicationHelper.appendOutput(sb, "</data>");
                }
                rs = null;
                break;
            case 4:
            case 5:
                break;
            case 0:
            default:
                // The filter header carries the autosubmit flag as "1" when the parameter is set
                // and as "" otherwise.
                ApplicationHelper.writeFilterHeader(sb, session, pageName, new String[]{"autosubmit", (ApplicationHelper.isSet(ApplicationHelper.getRawParameter(request, "autosubmit"))) ? "1" : ""});
                ApplicationHelper.writeSearchField(sb, session, pageName);
                ApplicationHelper.writeLocationFilter(sb, session, (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "LocationID"))) ? ApplicationHelper.getParameter(request, "LocationID") : "");
                ApplicationHelper.appendDateFilters(request, sb, session);
                ApplicationHelper.writeUserPicker(sb, session, "userpicker", "UserID", (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "UserID"))) ? ApplicationHelper.getParameter(request, "UserID") : "", ApplicationHelper.localize(session, session.getUserLabel()) + "-ID", new String[]{});
                // The Type select offers "" for any, 1 for fund added and 2 for expense; an option
                // is marked selected when the request's Type equals its value, so the form shows
                // the earlier choice again.
                ApplicationHelper.writeTypePicker(sb, session, ApplicationHelper.localize(session, "Type"), "<select name=\"Type\">"
                        + "<option value=\"\">" + ApplicationHelper.localize(session, "Any") + "</option>"
                        + "<option value=\"1\" " + ((ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "Type")) && ApplicationHelper.isSetTo(ApplicationHelper.getParameter(request, "Type"), "1")) ? " selected=\" selected\"" : "") + " >" + ApplicationHelper.localize(session, "Fund Added") + "</option>"
                        + "<option value=\"2\" " + ((ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "Type")) && ApplicationHelper.isSetTo(ApplicationHelper.getParameter(request, "Type"), "2")) ? " selected=\" selected\"" : "") + "  >" + ApplicationHelper.localize(session, "Expense") + "</option>"
                        + "</select>");
                ApplicationHelper.writeDateRangeFilter(sb, session, conn, pageName);
                ApplicationHelper.appendTextFilter(sb, session, "Purpose", (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "Purpose"))) ? ApplicationHelper.getParameter(request, "Purpose") : "", ApplicationHelper.localize(session, "Purpose"));
                ApplicationHelper.appendSearchFooter(sb, session, pageName);
                break;
        }
        // Runs for every mode, including 4 and 5, passing the page title and rpMode so the helper
        // can decide how sb is wrapped.
        ApplicationHelper.renderPage(request, response, conn, session,  ApplicationHelper.localize(session, "View Petty Cash Entries"), sb, rpMode);
    }

    // Escapes the five markup characters one char at a time, so the text fits in element content
    // and in quoted attributes; "a<b" becomes "a&lt;b", and null comes back as null.
    private static String escapeMarkup(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Matches the servlet name given in the @WebServlet annotation.
        return "Fin_PettyCashViewEntries";
    }
}
