/*
 * Serves a supplier service-invoice listing whose output depends on the integer rpMode request
 * parameter. For modes 1 to 3 it reads the filter parameters, puts the non-empty ones into a map
 * for SqlBuilder.supplierInvoiceQuery, runs the resulting query once and walks the rows. It writes
 * either an HTML table fragment (mode 1) or a flat XML document of Result elements (mode 2) into
 * one StringBuilder, while summing amounts into per-currency CurrencyTotals buckets. Modes other
 * than 1 to 5 build the search form instead, whose field names match the parameters the listing
 * reads. Every path then hands the builder to ApplicationHelper.renderPage, and escapeText
 * HTML-escapes text columns before they are embedded.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registered under two URL patterns, the bare path and a .jsp-suffixed one, so links written
 * either way reach this servlet.
 */
@WebServlet(name = "Supp_SInvoiceView", urlPatterns = {"/Supp_SInvoiceView", "/Supp_SInvoiceView.jsp"})
public class SupplierInvoiceView extends ApplicationServlet {

    // Both helper checks run before any parameter is read or any query is issued, so every rpMode
    // branch sits behind them.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.requirePermission(request, session, db, "534", true);

        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();

        // rpMode picks the branch: 1 writes an HTML table, 2 writes XML, and 3 runs the same query
        // and loop but matches none of the output conditions, so it appends nothing. 4 and 5
        // append nothing at all, and any other value renders the filter form.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1: //display html
            case 2: //display xml
            case 3:
                String DateFrom = ApplicationHelper.getStartDate(request, session);
                String DateTo = ApplicationHelper.getStopDate(request, session);
                // currencyDisplayLimit later decides whether amounts are converted with each row's
                // ToGCRate and pooled into one total, or shown raw and totalled per row currency.
                int currencyDisplayLimit = ApplicationHelper.getCurrencyOption(request);
                ApplicationHelper.getExtraColumns(currencyDisplayLimit);
                String locationID = ApplicationHelper.getDefaultLocationId(request, session, db);
                QueryResult rs = null;
                String sql = null;
                String sqlWhere = null;
                String orderByColName = null;
                String orderingDir = null;
                String selectList = null;

                // A missing DateObject falls back to "Date", the same value the form's radio
                // button has checked by default.
                String DateObject = null;
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "DateObject"))) {
                    DateObject = ApplicationHelper.getParamValue(request, "DateObject");
                } else {
                    DateObject = "Date";
                }
                // Each missing filter becomes an empty string rather than null, so every later
                // hasValue check receives a non-null String.
                String ID = null;
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "ID"))) {
                    ID = ApplicationHelper.getParamValue(request, "ID");
                } else {
                    ID = "";
                }
                String UserID = null;
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "UserID"))) {
                    UserID = ApplicationHelper.getParamValue(request, "UserID");
                } else {
                    UserID = "";
                }
                String PaymentStatus = null;
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "PaymentStatus"))) {
                    PaymentStatus = ApplicationHelper.getParamValue(request, "PaymentStatus");
                } else {
                    PaymentStatus = "";
                }
                String DeptID = null;
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "DeptID"))) {
                    DeptID = ApplicationHelper.getParamValue(request, "DeptID");
                } else {
                    DeptID = "";
                }
                String BatchRefNo = null;
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "BatchRefNo"))) {
                    BatchRefNo = ApplicationHelper.getParamValue(request, "BatchRefNo");
                } else {
                    BatchRefNo = "";
                }
                String Description = null;
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "Description"))) {
                    Description = ApplicationHelper.getParamValue(request, "Description");
                } else {
                    Description = "";
                }

                // Only filters that pass hasValue are put in the map, so absent criteria are left
                // out of what SqlBuilder receives. Keys are case-sensitive and the dates are
                // stored as startDate and stopDate.
                Map<String, String> ta = new HashMap<String, String>();

                if (ApplicationHelper.hasValue(ID)) {
                    ta.put("ID", ID);
                }
                if (ApplicationHelper.hasValue(DeptID)) {
                    ta.put("DeptID", DeptID);
                }
                if (ApplicationHelper.hasValue(BatchRefNo)) {
                    ta.put("BatchRefNo", BatchRefNo);
                }
                if (ApplicationHelper.hasValue(Description)) {
                    ta.put("Description", Description);
                }

                if (ApplicationHelper.hasValue(PaymentStatus)) {
                    ta.put("PaymentStatus", PaymentStatus);
                }

                if (ApplicationHelper.hasValue(locationID)) {
                    ta.put("LocationID", locationID);
                }
                // The session's location list is added independently of the single LocationID, so
                // both can reach the builder together.
                if (ApplicationHelper.hasValue(session.locationIds)) {
                    ta.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.hasValue(UserID)) {
                    ta.put("UserID", UserID);
                }
                if (ApplicationHelper.hasValue(DateFrom)) {
                    ta.put("startDate", DateFrom);
                }
                if (ApplicationHelper.hasValue(DateTo)) {
                    ta.put("stopDate", DateTo);
                }
                if (ApplicationHelper.hasValue(DateObject)) {
                    ta.put("DateObject", DateObject);
                }
                // orderby is always "1" whatever the request carries.
                ta.put("orderby", "1");

                // QueryParts comes from the request and supplies the select list, the text
                // appended after the builder's SQL, and the paging data later handed to the
                // page-navigation helpers.
                QueryParts qParts = ApplicationHelper.getQueryParts(request, session);

                selectList = qParts.getSelectList();
                sql = "SELECT " + selectList + SqlBuilder.supplierInvoiceQuery(ta);
                // The QueryParts fromClause is appended after the builder output. This one string
                // is both executed here and passed to pageNavXml or pageNavHtml, so the navigation
                // works from exactly the query that produced the rows.
                String sqlCount = sql + " " + qParts.fromClause;
                rs = db.executeQuery(sqlCount);
                int cnt = 0;
                boolean rowOne = false;
                int canCaprove = 0;
                // The two privilege checks are made once per request and reused as 0/1 flags for
                // every row.
                if (session.hasPrivilege(533)) {
                    canCaprove = 1;
                }

                int canCancel = 0;
                if (session.hasPrivilege(535)) {
                    canCancel = 1;
                }

                // The header cells here must stay in the same order as the row cells written in
                // the loop. Amount and WHTax come from the currency switch, between Payment Due
                // Date and the supplier cell.
                if (rpMode == 1) {
                    ApplicationHelper.write(sb, "<div  class=\"scrolldiv table-responsive\">");
                    ApplicationHelper.write(sb, "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >");
                    ApplicationHelper.write(sb, "<thead><tr>");
                    ApplicationHelper.write(sb, "<th class=\"notaggregateable\" st=\"1\">ID</th>");
                    ApplicationHelper.write(sb, "<th st=\"0\">" + ApplicationHelper.translate(session, "Status") + "</th>");

                    ApplicationHelper.write(sb, "<th class=\"aggdate\" st=\"4\" >" + ApplicationHelper.translate(session, "Date") + "</th>  ");
                    ApplicationHelper.write(sb, "<th st=\"3\">" + ApplicationHelper.translate(session, "Payment Due Date") + "</th>");
                    ApplicationHelper.write(sb, "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Amount") + "</th>");
                    ApplicationHelper.write(sb, "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "WHTax") + "</th>");
                    ApplicationHelper.write(sb, "<th st=\"2\">" + ApplicationHelper.translate(session, session.getSupplierLabel()) + "</th>");
                    ApplicationHelper.write(sb, "<th st=\"0\">" + ApplicationHelper.translate(session, "Batch RefNo") + "</th>    \n");
                    ApplicationHelper.write(sb, "<th st=\"0\">" + ApplicationHelper.translate(session, "Description") + "</th>    \n");
                    ApplicationHelper.write(sb, "<th st=\"5\">" + ApplicationHelper.translate(session, "Registered By") + "</th>");
                    // The Loc header appears only when the location mode is 1. The row cell uses
                    // the same condition, so header and body column counts stay equal.
                    ApplicationHelper.write(sb, ((session.getLocationMode() == 1)) ? "<th title='" + ApplicationHelper.translate(session, session.getLocationTitle()) + "' st=\"1\">" + ApplicationHelper.translate(session, "Loc") + "</th>" + "" : "");
                    ApplicationHelper.write(sb, "<th class=\"aggdate\" st=\"4\" >" + ApplicationHelper.translate(session, "Date/Time") + "</th>  ");

                    ApplicationHelper.write(sb, "</tr>");

                    ApplicationHelper.write(sb, "</thead>");

                    ApplicationHelper.write(sb, "<tbody>");
                }

                // In XML mode, paging data, location mode and the approval flag are written once
                // before any Result element.
                if (rpMode == 2) {
                    ApplicationHelper.write(sb, "<data>");
                    ApplicationHelper.write(sb, ApplicationHelper.pageNavXml(session, db, qParts, sqlCount));
                    ApplicationHelper.write(sb, "<MO>" + session.getLocationMode() + "</MO>");
                    ApplicationHelper.write(sb, "<CanAprove>" + canCaprove + "</CanAprove>");

                }
                Map<Integer, CurrencyTotals> ctMap = new HashMap<Integer, CurrencyTotals>();

                // Each row adds one Result element or one table row and updates the currency
                // totals. cnt ends as the number of rows read, which later feeds the Total Records
                // output.
                while (rs.next()) {
                    rowOne = (rowOne == true) ? false : true;
                    cnt = cnt + 1;
                    boolean canAprove = false;
                    // A row is marked approvable only when the user holds the approval privilege
                    // and the row's PaymentStatus is exactly 0. For example, flag 1 with status 1
                    // gives CanAprove="0".
                    if (canCaprove == 1 && rs.getInt("PaymentStatus") == 0) {
                        canAprove = true;
                    }
                    if (rpMode == 1) {

                        ApplicationHelper.write(sb, "<tr>");

                        ApplicationHelper.write(sb, "<td>");
                        ApplicationHelper.write(sb, rs.getString("ID"));
                        // The ID is printed as plain text followed by an icon link to the details
                        // page carrying the same ID.
                        ApplicationHelper.write(sb, "<a href=\"Supp_SInvoiceViewDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "\" ");
                        ApplicationHelper.write(sb, " title=\"Details of  Service Invoice with ID:" + rs.getString("ID") + "\" ");
                        ApplicationHelper.write(sb, "            ><i class=\"taskicon fa fa-info-circle\"/></a>");
                        // The cancel link is emitted only when the cancel privilege flag is 1.
                        // Otherwise an empty string is written and the cell holds just the ID and
                        // the details icon.
                        ApplicationHelper.write(sb, (canCancel == 1) ? "<a href=\"Supp_SInvoiceDel.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Cancel") + " Service Invoice ID:" + rs.getString("ID") + "\"><i class=\"taskicon red fa fa-times\"/></a>" : "");
                        ApplicationHelper.write(sb, "</td>");

                        ApplicationHelper.write(sb, "\t\t<td>");
                        // Status 1 shows a check icon and status 0 a warning icon. Any other value
                        // matches neither test and leaves the cell empty.
                        ApplicationHelper.write(sb, ((rs.getInt("PaymentStatus") == 1) ? "<i class=\"taskicon green fa fa-check \" title=\"Paid\"/>" : ""));
                        ApplicationHelper.write(sb, ((rs.getInt("PaymentStatus") == 0) ? "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>" : ""));
                        ApplicationHelper.write(sb, "</td>\t\n");

                        ApplicationHelper.write(sb, "<td>");
                        // Both date cells are formatted with the row's DateTime_ column as the
                        // second argument alongside the date value.
                        ApplicationHelper.write(sb, ApplicationHelper.formatDate(session.dateContext, session.getDateTimePattern(), rs.getString("Date"), rs.getString("DateTime_")));
                        ApplicationHelper.write(sb, "</td>\t\n");

                        ApplicationHelper.write(sb, "<td>");
                        ApplicationHelper.write(sb, ApplicationHelper.formatDate(session.dateContext, session.getDateTimePattern(), rs.getString("PaymentDueDate"), rs.getString("DateTime_")));
                        ApplicationHelper.write(sb, "</td>");
                    }
                    if (rpMode == 2) {

                        // The Result element is opened here but not closed until after the
                        // currency and totals steps. Every attribute, including Currency, Amount
                        // and WHTax from the switch, must be written in between.
                        ApplicationHelper.write(sb, "<Result SN=\"" + cnt + "\" ");
                        ApplicationHelper.write(sb, "ID=\"" + rs.getString("ID") + "\" ");
                        ApplicationHelper.write(sb, "PaymentStatus=\"" + rs.getString("PaymentStatus") + "\" ");
                        // The attribute holds the numeric user ID, a colon, then the escaped user
                        // name, e.g. 12 : name. The raw ID column is not escaped.
                        ApplicationHelper.write(sb, "UserID=\"" + rs.getString("UserID") + " : " + escapeText(session.getUserName(rs.getInt("UserID"))) + "\" ");

                        ApplicationHelper.write(sb, "DateTime=\"" + ApplicationHelper.formatDateTime(session.dateContext, session.getDateTimePattern(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" ");
                        ApplicationHelper.write(sb, "Date=\"" + ApplicationHelper.formatDate(session.dateContext, session.getDateTimePattern(), rs.getString("Date"), rs.getString("DateTime_")) + "\" ");
                        ApplicationHelper.write(sb, "PaymentDueDate=\"" + ApplicationHelper.formatDate(session.dateContext, session.getDateTimePattern(), rs.getString("PaymentDueDate"), rs.getString("DateTime_")) + "\" ");
                        ApplicationHelper.write(sb, "Description=\"" + escapeText(rs.getString("Description")) + "\" ");
                        ApplicationHelper.write(sb, "LocationID=\"" + rs.getString("LocationID") + " : " + escapeText(rs.getString("OfficeLocation")) + "\" ");
                        ApplicationHelper.write(sb, "BatchRefNo=\"" + escapeText(rs.getString("BatchRefNo")) + "\" ");
                        ApplicationHelper.write(sb, "SupplierID=\"" + rs.getString("SupplierID") + "\" ");
                        ApplicationHelper.write(sb, "CanAprove=\"" + ((canAprove == true) ? 1 : 0) + "\" ");

                    }
                    //Amount :
                    int currencyID = 0;
                    // currencyID and ToGCRate are reset on every row. In the default branch they
                    // stay 0 and 1 until currencyID is taken from the row, so a rate from an
                    // earlier row never carries over.
                    float ToGCRate = 1f;
                    // With option 1, amounts are multiplied by the row's ToGCRate and labelled
                    // with the session currency code. Every other value shows the stored amount
                    // with the row's own currency name in XML.
                    switch (currencyDisplayLimit) {
                        case 1:
                            if (rpMode == 1) {
                                ApplicationHelper.write(sb, "<td>" + ApplicationHelper.formatCurrency(rs.getDoubleValue("Amount") * rs.getFloatValue("ToGCRate"), session.getCurrencyCode()) + "</td>");
                                ApplicationHelper.write(sb, "<td>" + ApplicationHelper.formatCurrency(rs.getDoubleValue("WHTax") * rs.getFloatValue("ToGCRate"), session.getCurrencyCode()) + "</td>");
                            }
                            if (rpMode == 2) {
                                ApplicationHelper.write(sb, "Currency=\"" + session.getCurrencyCode() + "\" ");
                                ApplicationHelper.write(sb, "Amount=\"" + ApplicationHelper.formatAmount(rs.getDoubleValue("Amount") * rs.getFloatValue("ToGCRate")) + "\" ");
                                ApplicationHelper.write(sb, "WHTax=\"" + ApplicationHelper.formatAmount(rs.getDoubleValue("WHTax") * rs.getFloatValue("ToGCRate")) + "\" ");
                            }
                            // In the converting branch currencyID stays 0, so every row lands in
                            // one bucket keyed 0, holding converted amounts. Amount 100 at rate
                            // 2.5 adds 250 there.
                            ToGCRate = rs.getFloatValue("ToGCRate");
                            break;
                        default:
                            if (rpMode == 1) {
                                ApplicationHelper.write(sb, "<td>" + ApplicationHelper.formatCurrency(rs.getDoubleValue("Amount"), session.getCurrencyCode()) + "</td>");
                                ApplicationHelper.write(sb, "<td>" + ApplicationHelper.formatCurrency(rs.getDoubleValue("WHTax"), session.getCurrencyCode()) + "</td>");
                            }
                            if (rpMode == 2) {
                                ApplicationHelper.write(sb, "Currency=\"" + session.getCurrencyName(rs.getInt("Currency")) + "\" ");
                                ApplicationHelper.write(sb, "Amount=\"" + ApplicationHelper.formatNumber(rs.getDoubleValue("Amount"), 2) + "\" ");
                                ApplicationHelper.write(sb, "WHTax=\"" + ApplicationHelper.formatNumber(rs.getDoubleValue("WHTax"), 2) + "\" ");
                            }

                            // In the default branch each row's Currency column becomes the bucket
                            // key while ToGCRate stays 1. Amount 100 in currency 3 adds 100 to
                            // bucket 3.
                            currencyID = rs.getInt("Currency");
                            break;
                    }

                    // A bucket is created on the first row that uses a key and reused afterwards,
                    // so the map holds one entry per distinct key seen.
                    CurrencyTotals ct = ctMap.get(currencyID);
                    if (ct == null) {
                        ct = new CurrencyTotals(currencyID);
                        ctMap.put(currencyID, ct);
                    }
                    // Slot 1 is the same slot read back when the totals are written. WHTax is
                    // displayed per row but never summed.
                    ct.add(1, rs.getDoubleValue("Amount") * ToGCRate);

                    //supplier
                    if (rpMode == 1) {
                        ApplicationHelper.write(sb, "<td>");
                        // The supplier cell links to the supplier details page. The supplier name
                        // is escaped, but the ID in the link and the text is written as returned.
                        ApplicationHelper.write(sb, "<a "
                                + " href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\""
                                + " title=\"Details of " + session.getSupplierLabel() + " with ID:" + rs.getString("SupplierID") + "\""
                                + ">"
                                + "" + rs.getString("SupplierID") + " : " + escapeText(rs.getString("SupplierName")) + ""
                                + "</a>");
                        ApplicationHelper.write(sb, "</td>");

                        ApplicationHelper.write(sb, "<td>" + escapeText(rs.getString("BatchRefNo")) + "</td>");
                        ApplicationHelper.write(sb, "<td>" + escapeText(rs.getString("Description")) + "</td>");

                        //registered by
                        ApplicationHelper.write(sb, "<td>" + rs.getString("UserID") + " : " + escapeText(session.getUserName(rs.getInt("UserID"))) + "</td>");
                        // Written under the same location-mode condition as the Loc header,
                        // keeping the row's cell count equal to the header's.
                        ApplicationHelper.write(sb, ((session.getLocationMode() == 1)) ? "<td>" + rs.getString("LocationID") + " : " + escapeText(rs.getString("OfficeLocation")) + "</td>" + "" : "");
                        ApplicationHelper.write(sb, "<td>");
                        ApplicationHelper.write(sb, ApplicationHelper.formatDateTime(session.dateContext, session.getDateTimePattern(), rs.getString("DateTime") + " " + rs.getString("DateTime_")));
                        ApplicationHelper.write(sb, "</td>\t\n");

                        ApplicationHelper.write(sb, "</tr>");
                    }

                    if (rpMode == 2) {
                        // Closes the Result element opened at the start of this row's XML
                        // attributes.
                        ApplicationHelper.write(sb, " />\t");
                    }

                }
                // The result set is closed once the loop has consumed every row, before the totals
                // are written.
                rs.closeAll();

                if (rpMode == 1) {
                    ApplicationHelper.write(sb, "</tbody>");
                    ApplicationHelper.write(sb, "</table>");
                    ApplicationHelper.write(sb, "</div>");
                    // In HTML mode, paging and the record count follow the closed table, while XML
                    // placed its paging data before the rows.
                    ApplicationHelper.write(sb, ApplicationHelper.pageNavHtml(session, db, qParts, sqlCount));
                    ApplicationHelper.write(sb, ApplicationHelper.buildTotalsHeader(session, qParts, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatAmount(cnt)));

                }

                if (rpMode == 2) {
                    // The record-count Totals element carries an empty Currency attribute, setting
                    // it apart from the per-currency Totals elements that follow.
                    ApplicationHelper.write(sb, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatAmount(cnt) + "\"/>");
                }

                // Writes one total per bucket. HashMap iteration order is unspecified, so with
                // several currencies the order of the total lines is not fixed.
                ctMap.forEach((k, v) -> {

                    if (rpMode == 1) {
                        // getCurrency returns the bucket key, so in the converting branch the
                        // total is labelled with the name session.getCurrencyName gives for 0.
                        ApplicationHelper.write(sb, ApplicationHelper.buildCurrencyTotal(session, ApplicationHelper.translate(session, "Total"), ApplicationHelper.formatCurrency(v.getAmount(1), session.getCurrencyName(v.getCurrency()))));
                    }
                    if (rpMode == 2) {
                        ApplicationHelper.write(sb, "<Totals    Name=\"Total\"  Currency=\"" + session.getCurrencyName(v.getCurrency()) + " \"" + " Value=\"" + ApplicationHelper.formatNumber(v.getAmount(1), 2) + "\"/> \n");
                    }

                    v.reset();
                    v = null;
                });

                // The map is cleared only after every bucket's total has been written.
                ctMap.clear();
                ctMap = null;

                if (rpMode == 2) {
                    ApplicationHelper.write(sb, "</data>");
                }
                break;

            // Modes 4 and 5 leave the builder empty, yet still reach the final renderPage call.
            case 4:
            case 5:
                break;
            default:
                // The filter form posts fields named like the parameters the listing branch reads:
                // DateObject, ID, PaymentStatus, BatchRefNo, Description and UserID.
                ApplicationHelper.appendSearchFilters(sb, session, scriptName, new String[]{});

                // The two radio buttons supply DateObject as Date or DateTime. Date is checked,
                // matching the fallback used when the parameter is absent.
                ApplicationHelper.writeFilterRow(sb, session, ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "parameter") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use"), ""
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"Date\" onclick=\"$('#" + scriptName + "dateparameter').show('slow')\" checked    />Value Date &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\" onclick=\"$('#" + scriptName + "dateparameter').show('slow')\"   />Date Registered \n"
                        + "\t\t\n");

                // The div id is prefixed with scriptName so the radio buttons' show calls target
                // this block.
                ApplicationHelper.write(sb, "<div id=\"" + scriptName + "dateparameter\" >   \n");
                ApplicationHelper.appendDateRangeFields(sb, session);
                ApplicationHelper.write(sb, "</div>");
                ApplicationHelper.appendSearchBox(sb, session, scriptName);
                ApplicationHelper.appendDefaultLocationSelect(sb, session);

                ApplicationHelper.appendTextFilter(sb, session, "ID", "", ApplicationHelper.translate(session, "ID"));
                // Any submits an empty value, while Paid and Pending submit 1 and 0, the same
                // PaymentStatus values the listing maps to the check and warning icons.
                ApplicationHelper.writeFilterRow(sb, session, ApplicationHelper.translate(session, "Payment Status"), ""
                        + "<select class=\"form-control\" name=\"PaymentStatus\"><option value=\"\">" + ApplicationHelper.translate(session, "Any") + "</option>"
                        + "<option value=\"1\"  >" + ApplicationHelper.translate(session, "Paid") + "</option>"
                        + "<option value=\"0\"   >" + ApplicationHelper.translate(session, "Pending") + "</option>"
                        + "</select>");

                ApplicationHelper.appendFilterField(sb, session, "BatchRefNo", ApplicationHelper.translate(session, "Reference-No (Batch,Invoice)"));
                ApplicationHelper.appendFilterField(sb, session, "Description", ApplicationHelper.translate(session, "Description"));
                // The user picker is pre-filled from a UserID already on the request, or an empty
                // string when none is present.
                ApplicationHelper.appendUserPicker(sb, session, "userpicker", "UserID", ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "UserID")) ? ApplicationHelper.getParamValue(request, "UserID") : "", ApplicationHelper.translate(session, "Registered By"), new String[0]);
                ApplicationHelper.appendDateParameterScript(sb, session, scriptName);
                break;

        }

        // Every rpMode reaches this call with the builder and rpMode, including the empty builder
        // from modes 3, 4 and 5.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View Service Invoice"), sb, rpMode);
    }

    // Replaces &, <, >, double and single quotes with entities so the text can sit inside element
    // content or a quoted attribute. For example a<b "c" becomes a&lt;b &quot;c&quot;.
    // String.valueOf turns a null column into the four characters null.
    private static String escapeText(String value) {
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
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

    @Override
    public String getServletInfo() {
        // Returns the same name the servlet is registered under in its annotation.
        return "Supp_SInvoiceView";
    }
}
