/*
 * Serves the purchase order view page. The default mode writes a search form. Modes 1 to 3 read
 * the submitted filters, query purchase orders through SqlBuilder with paging from
 * ApplicationHelper, and walk the result once. During that walk each row becomes an HTML table row
 * (mode 1) or an XML Result element (mode 2), optional custom-field cells are appended, and
 * amounts are summed per currency in a map of CurrencyTotals. Afterwards the record count and
 * per-currency sums are written, and every mode ends by passing the shared StringBuilder to
 * renderPageMode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers on two URL patterns, so both the plain path and the .jsp path reach the same
 * renderPage logic.
 */
@WebServlet(name = "POrder_View", urlPatterns = {"/POrder_View", "/POrder_View.jsp"})
public class POrderViewServlet extends ApplicationServlet {

    // Builds the whole page body into one StringBuilder and hands it to renderPageMode once at the
    // end. The rpMode value chooses between the form, the data output and an empty body.
    @Override
    public void renderPage(HttpServletRequest cRequest, HttpServletResponse cResponse, DbConnection oDBC, UserSession us) {
        // Access and module privilege checks run before any request parameter is read or any query
        // is issued, so a rejected caller never reaches the database work below.
        ApplicationHelper.checkAccess(cRequest, cResponse, us, oDBC);
        ApplicationHelper.checkModulePrivilege(cRequest, us, oDBC, "155", true);
        String scriptName = ApplicationHelper.getScriptName(cRequest);
        String grandCustomFormula = "";
        String sql, dateFrom = "", dateTo = "", locationFilter = "";
        int rowcount = 0, currenttogc = 0;

        StringBuilder sbHtml = new StringBuilder();

        // mode 1 renders an HTML table, mode 2 renders XML data
        int mode = ApplicationHelper.getRpMode(cRequest, "rpMode");
        // Modes 1, 2 and 3 share one block. Mode 3 runs the query, counts rows and sums totals,
        // but none of the mode-specific append branches below fire for it.
        switch (mode) {
            case 1:
            case 2:
            case 3: {
                dateFrom = ApplicationHelper.getStartDate(cRequest, us);
                dateTo = ApplicationHelper.getStopDate(cRequest, us);
                locationFilter = ApplicationHelper.getDefaultLocationId(cRequest, us, oDBC);
                currenttogc = ApplicationHelper.getCurrencyOption(cRequest);
                ApplicationHelper.getExtraColumns(currenttogc);
                String dateToFilter = "";
                String dateFromFilter = "";
                // Defaults to DateRegistered when the request has no DateObject value. The search
                // form's radio buttons offer DateRegistered and DateofOrder as the two choices.
                String dateObject = "DateRegistered";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(cRequest, "DateObject"))) {
                    dateObject = ApplicationHelper.getParamValue(cRequest, "DateObject");
                }

                // Each text parameter falls back to an empty string when absent or blank. The
                // hasValue checks below then keep empty filters out of hFilter entirely, rather
                // than storing empty entries.
                String stockIntakeIDFilter = ApplicationHelper.hasText(ApplicationHelper.getParam(cRequest, "ID")) ? ApplicationHelper.getParamValue(cRequest, "ID") : "";
                String SupplierIDFilter = ApplicationHelper.hasText(ApplicationHelper.getParam(cRequest, "SupplierID")) ? ApplicationHelper.getParamValue(cRequest, "SupplierID") : "";
                String Item = ApplicationHelper.hasText(ApplicationHelper.getParam(cRequest, "Item")) ? ApplicationHelper.getParamValue(cRequest, "Item") : "";
                String Currency = ApplicationHelper.hasText(ApplicationHelper.getParam(cRequest, "Currency")) ? ApplicationHelper.getParamValue(cRequest, "Currency") : "";
                String Notes = ApplicationHelper.hasText(ApplicationHelper.getParam(cRequest, "Notes")) ? ApplicationHelper.getParamValue(cRequest, "Notes") : "";

                // Raw map that carries only the filters actually supplied, keyed by the names
                // SqlBuilder.purchaseOrderQuery reads. An empty map means no optional filtering
                // beyond what the query applies itself.
                Map hFilter = new HashMap();
                if (ApplicationHelper.hasValue(stockIntakeIDFilter)) {
                    hFilter.put("ID", stockIntakeIDFilter);
                }
                if (ApplicationHelper.hasValue(SupplierIDFilter)) {
                    hFilter.put("SupplierID", SupplierIDFilter);
                }
                if (ApplicationHelper.hasValue(locationFilter)) {
                    hFilter.put("LocationID", locationFilter);
                }
                // The session's location list travels as its own LocationIDs key, alongside any
                // single LocationID chosen in the request.
                if (ApplicationHelper.hasValue(us.locationIds)) {
                    hFilter.put("LocationIDs", us.locationIds);
                }
                if (ApplicationHelper.hasValue(Item)) {
                    hFilter.put("Item", Item);
                }
                if (ApplicationHelper.hasValue(Notes)) {
                    hFilter.put("Notes", Notes);
                }
                if (ApplicationHelper.hasValue(Currency)) {
                    hFilter.put("Currency", Currency + "");
                }
                if (ApplicationHelper.hasValue(dateFrom)) {
                    hFilter.put("startDate", dateFrom);
                }
                if (ApplicationHelper.hasValue(dateTo)) {
                    hFilter.put("stopDate", dateTo);
                }
                if (ApplicationHelper.hasValue(dateObject)) {
                    hFilter.put("DateObject", dateObject);
                }
                QueryParts qp1 = ApplicationHelper.createPaging(cRequest, us);

                // The query must yield every column read in the loop below: Editable, ToGCRate,
                // Currency, Amount, ID, POrderID, SupplierID, SupplierName, Supplier,
                // OfficeLocation, UserID, ANotes, DateofOrder, DateRegistered and DateRegistered_.
                sql = "SELECT " + qp1.select() + SqlBuilder.purchaseOrderQuery(us.getSetting("StockIntakeEditLimit"), hFilter);

                // The custom-field fragment is appended after the base query but before
                // qp1.suffix. Moving the suffix ahead of it would change where the fragment lands
                // in the statement.
                grandCustomFormula = ApplicationHelper.buildCustomFieldQuery("porder_b", 4, null, cRequest, sbHtml, us, oDBC);
                sql += grandCustomFormula;

                sql = sql + " " + qp1.suffix;
                QueryResult orders = oDBC.executeQuery(sql);

                // Row counting receives the full statement, including the custom-field fragment
                // and paging suffix.
                ApplicationHelper.countTotalRows(us, oDBC, qp1, sql);
                String[][] custSettings = null;
                String[] custCols = null;
                int co_ = 0;
                // Checked once before the loop. When it is true, custSettings is filled below as a
                // pair of parallel arrays: index 0 holds the column names and index 1 holds their
                // type codes.
                boolean hasCustomFields = ApplicationHelper.isCustFieldFlagged("porder_b", 55, null, cRequest, sbHtml, us, oDBC);

                if (mode == 1) {
                    // The fixed header cells must stay in the same order as the data cells written
                    // for each row. The location column appears only when location mode is 1, and
                    // the row code mirrors that condition.
                    ApplicationHelper.appendHtml(sbHtml, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "             <th class=\"notaggregateable\" st=\"1\">" + ApplicationHelper.localize(us, "Order ID") + "</th>"
                            + "<th  st=\"4\">" + ApplicationHelper.localize(us, "Date Registered") + "</th>"
                            + "<th st=\"3\">" + ApplicationHelper.localize(us, "Date of Order") + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.localize(us, "Amount") + "</th>"
                            + "<th  st=\"0\">" + ApplicationHelper.localize(us, us.getSupplierLabel()) + "</th>"
                            + (us.getLocationMode() == 1 ? "<th st=\"0\">" + ApplicationHelper.localize(us, us.getLocationLabel()) + "</th>" : "")
                            + "<th st=\"5\">" + ApplicationHelper.localize(us, "Reg By") + "</th>"
                            + "<th st=\"5\">" + ApplicationHelper.localize(us, "Notes") + "</th>"
                            + ""
                    );
                    if (hasCustomFields) {
                        // The HTML layout is fetched with code 52 and the XML layout with code 51.
                        // Both calls receive sbHtml while the header row is still open.
                        custSettings = ApplicationHelper.getCustFieldLayoutFor("porder_b", 52, null, cRequest, sbHtml, us, oDBC);
                        custCols = custSettings[0];

                    }
                    ApplicationHelper.appendHtml(sbHtml, "</tr></thead><tbody>");
                }

                if (mode == 2) {
                    // Opens the XML root. Page navigation and the location mode come before any
                    // Result element, and the matching close tag is written after the totals.
                    ApplicationHelper.appendHtml(sbHtml, "<data>" + ApplicationHelper.pageNavXml(us, oDBC, qp1, sql) + "<MO>" + us.getLocationMode() + "</MO>");
                    if (hasCustomFields) {

                        custSettings = ApplicationHelper.getCustFieldLayoutFor("porder_b", 51, null, cRequest, sbHtml, us, oDBC);
                        custCols = custSettings[0];
                    }

                }
                /*checking for edit mode*/
                int showprofile = 0;
                int showEditTag = 0;
                // Privilege 156 only enables edit links. Whether a given row shows one also
                // depends on that row's Editable column.
                if (us.hasPrivilege(156)) {
                    showprofile = 1;
                }

                /*sum aggregate*/
                Map orderCurrencies = new HashMap();
                /*sum aggregate*/
                while (orders.next()) {
                    rowcount++;
                    // The flag is recomputed on every row, so an editable row never leaves the
                    // edit link switched on for the rows after it.
                    if (showprofile == 1 && orders.getInt("Editable") == 1) {
                        showEditTag = 1;
                    } else {
                        showEditTag = 0;
                    }
                    int currency = 0;
                    // Starts at 1, so amounts pass through unchanged unless currency option 1
                    // applies a per-row conversion rate.
                    float correctAmt = 1;
                    // With option 1, currency stays 0 and every converted amount is summed into
                    // one bucket. Otherwise each row keeps its own Currency code and rate 1.
                    switch (currenttogc) {
                        case 1:
                            correctAmt = orders.getFloatByLabel("ToGCRate");
                            break;
                        default:
                            currency = orders.getInt("Currency");
                            break;
                    }

                    /*sum aggregate*/
                    CurrencyTotals currencyTotal = (CurrencyTotals) orderCurrencies.get(currency);
                    // One CurrencyTotals is created the first time a currency code appears and is
                    // reused afterwards. The int key is autoboxed to an Integer. Example: rows
                    // (currency 3, 10.5), (3, 4.5) and (7, 2) give two buckets, 15.0 and 2.0.
                    // Under option 1 with rates 2.0 and 0.5 on amounts 10 and 4, a single bucket 0
                    // holds 22.0.
                    if (currencyTotal == null) {
                        currencyTotal = new CurrencyTotals(currency);
                        orderCurrencies.put(currency, currencyTotal);
                    }
                    // The float rate widens to double before multiplying. The display cells below
                    // recompute the same product, so each shown amount matches what was summed.
                    double amt = orders.getDoubleByLabel("Amount") * correctAmt;
                    currencyTotal.add(1, amt);
                    /*sum aggregate*/

                    if (mode == 1) {
                        // Print and edit actions carry the row ID in their query strings. Supplier
                        // name, location and notes go through escapeMarkup, and newlines in notes
                        // become line breaks after escaping so the inserted br tags survive.
                        ApplicationHelper.appendHtml(sbHtml, "<tr><td>" + orders.getString("POrderID") + "              " + "\t" + " <a onclick=\"loadPrintPop('POrder_Printer.jsp?_durl=1&ID=" + orders.getString("ID") + "','Print Purchase Order with ID:" + orders.getString("ID") + "')\" title=\"Print Purchase Order with ID:" + orders.getString("ID") + "\">"
                                + "<i class=\"taskicon fa fa-print\"  /></a>"
                                + (showEditTag == 1 ? "                   <a href=\"POrder_Edit.jsp?_durl=1&ID=" + orders.getString("ID") + "\" title=\"Edit " + " Purchase Order with ID:" + orders.getString("ID") + "\">"
                                        + "                   <i class=\"taskicon fa fa-pencil\"/>"
                                        + "                   </a>" : "")
                                + "\t</td>"
                                + "<td>" + ApplicationHelper.formatDate(us.dateFormat, us.getTimeZoneId(), orders.getString("DateRegistered") + " " + orders.getString("DateRegistered_")) + "</td>"
                                + "\t\t<td>" + ApplicationHelper.formatDateWithRef(us.dateFormat, us.getTimeZoneId(), orders.getString("DateofOrder"), orders.getString("DateRegistered_")) + "</td>"
                                + "<td>" + ApplicationHelper.formatMoney(orders.getDoubleByLabel("Amount") * correctAmt, us.getCurrencyCode(currency)) + "</td>"
                                + "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + orders.getString("SupplierID") + "\" title=\"" + ApplicationHelper.localize(us, us.getSupplierLabel()) + " " + ApplicationHelper.localize(us, "Details with") + " ID:" + orders.getString("SupplierID") + "\">"
                                + "" + escapeMarkup(orders.getString("SupplierName")) + ""
                                + "</a>"
                                + "</td>"
                                + (us.getLocationMode() == 1 ? "<td>" + escapeMarkup(orders.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>" + orders.getString("UserID") + " : " + us.getUserName(orders.getInt("UserID")) + "</td>"
                                + "<td>" + escapeMarkup(orders.getString("ANotes")).replace("\n", "<br/>") + "</td>"
                        );
                    }

                    if (mode == 2) {
                        // SN is the running row count on this page, starting at 1. Text attributes
                        // are escaped because they sit inside double-quoted attribute values.
                        // Amount is formatted with 2 decimals, not as money.
                        ApplicationHelper.appendHtml(sbHtml, "<Result SN=\"" + rowcount + "\" "
                                + "ID=\"" + orders.getString("ID") + "\" "
                                + "DateofOrder=\"" + ApplicationHelper.formatDateWithRef(us.dateFormat, us.getTimeZoneId(), orders.getString("DateofOrder"), orders.getString("DateRegistered_")) + "\" "
                                + "SupplierID=\"" + orders.getString("SupplierID") + "\" "
                                + "Supplier=\"" + escapeMarkup(orders.getString("Supplier")) + "\" "
                                + "SupplierName=\"" + escapeMarkup(orders.getString("SupplierName")) + "\" "
                                + "Notes=\"" + escapeMarkup(orders.getString("ANotes")) + "\" "
                                + "OfficeLocation=\"" + escapeMarkup(orders.getString("OfficeLocation")) + "\" "
                                + "DateRegistered=\"" + ApplicationHelper.formatDate(us.dateFormat, us.getTimeZoneId(), orders.getString("DateRegistered") + " " + orders.getString("DateRegistered_")) + "\" "
                                + "CanEdit=\"" + showEditTag + "\" "
                                + "UserID=\"" + orders.getString("UserID") + " : " + us.getUserName(orders.getInt("UserID")) + "\" "
                                + "Amount=\"" + ApplicationHelper.formatAmount(orders.getDoubleByLabel("Amount") * correctAmt, 2) + "\" "
                                + "Currency=\"" + us.getCurrencyCode(currency) + "\" "
                                + ">");

                    }
                    /* extra columns like custom values */
                    if (hasCustomFields) {
                        // The column count is taken from the custom column names, and
                        // custSettings[1] is indexed with the same c1, so both arrays must have
                        // matching lengths.
                        co_ = ApplicationHelper.countColumns(custCols);
                        for (int c1 = 0; c1 < co_; c1++) {
                            String cellValue = "";
                            // The type code selects the formatting. Only the default branch
                            // escapes the raw value. Codes 2 and 5 produce icons only in HTML mode
                            // and keep the raw value in XML.
                            switch (custSettings[1][c1]) {
                                case "3":
                                    // Type 3 dates are formatted using the row's DateRegistered_
                                    // value as a reference, the same way the Date of Order column
                                    // is.
                                    cellValue = ApplicationHelper.formatDateWithRef(us.dateFormat, us.getTimeZoneId(), orders.getString(custCols[c1]), orders.getString("DateRegistered_"));
                                    break;
                                case "2":
                                    cellValue = orders.getString(custCols[c1]);
                                    if (mode == 1) {
                                        // Type 2 is two-state: exactly "1" shows a check mark, and
                                        // any other value, including "0", shows a cross.
                                        if (cellValue.equals("1")) {
                                            cellValue = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                        } else {
                                            cellValue = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";

                                        }
                                    }
                                    break;
                                case "1":
                                    cellValue = ApplicationHelper.formatAmount(orders.getDoubleByLabel(custCols[c1]), 2);
                                    break;
                                case "5":
                                    cellValue = orders.getString(custCols[c1]);
                                    if (mode == 1) {
                                        // Type 5 is three-state: "1" means completed, "0" means in
                                        // progress, and any other value falls through to not yet.
                                        if (cellValue.equals("1")) {
                                            cellValue = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                                        } else if (cellValue.equals("0")) {
                                            cellValue = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
                                        } else {
                                            cellValue = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                                        }
                                    }
                                    break;
                                case "4":
                                    // Type 4 uses the short date format without a reference time.
                                    cellValue = ApplicationHelper.formatDateShort(us.dateFormat, us.getTimeZoneId(), orders.getString(custCols[c1]));
                                    break;

                                default:
                                    cellValue = escapeMarkup(orders.getString(custCols[c1]));
                                    break;
                            }

                            if (mode == 1) {
                                // Each custom cell carries its column name and type code as
                                // attributes. The XML counterpart keeps only the type code, in
                                // attribute dt.
                                ApplicationHelper.appendHtml(sbHtml, "<td header=\"" + custCols[c1] + "\" type=\"" + custSettings[1][c1] + "\" >" + cellValue + "</td>");
                            }
                            if (mode == 2) {
                                ApplicationHelper.appendHtml(sbHtml, "<AFD dt=\"" + custSettings[1][c1] + "\">" + cellValue + "</AFD>");
                            }
                        }
                    }

                    if (mode == 1) {
                        ApplicationHelper.appendHtml(sbHtml, "</tr>");
                    }
                    if (mode == 2) {
                        ApplicationHelper.appendHtml(sbHtml, "</Result>\t");
                    }

                }
                // The result is closed once the loop ends, before any footer or totals are
                // written.
                orders.close();
                if (mode == 1) {

                    ApplicationHelper.appendHtml(sbHtml, "</tbody></table></div>");
                    // The navigation and total-records lines are written after the table closes,
                    // so they render outside it. The count covers only the rows on this page.
                    ApplicationHelper.appendHtml(sbHtml, ApplicationHelper.pageNavHtml(us, oDBC, qp1, sql));
                    ApplicationHelper.appendHtml(sbHtml, ApplicationHelper.buildTotalsHeader(us, qp1, ApplicationHelper.localize(us, "Total") + " " + ApplicationHelper.localize(us, "Records"), ApplicationHelper.formatCount(rowcount)));
                }
                if (mode == 2) {
                    // Emits the record count as a Totals element with an empty Currency attribute,
                    // which sets it apart from the per-currency sums that follow.
                    ApplicationHelper.appendHtml(sbHtml, "<Totals Currency=\"\" Name=\"Total Purchase Order\" Value=\"" + ApplicationHelper.formatCount(rowcount) + "\"/>");
                }

                /*sum aggregate*/
                orderCurrencies.forEach((BiConsumer<Integer, CurrencyTotals>) (k, currencyTotal) -> {
                    if (mode == 1) {
                        ApplicationHelper.appendHtml(sbHtml, ApplicationHelper.buildTotalsHeader(us, ApplicationHelper.localize(us, "Sum (Amount)"), ApplicationHelper.formatMoney(currencyTotal.getAmount(1), us.getCurrencyCode(currencyTotal.getCurrency()))));

                    }
                    if (mode == 2) {
                        ApplicationHelper.appendHtml(sbHtml, "<Totals   "
                                + " Name=\"Sum (Amount)\""
                                + "  Currency=\"" + us.getCurrencyCode(currencyTotal.getCurrency()) + " \""
                                + " Value=\"" + ApplicationHelper.formatAmount(currencyTotal.getAmount(1), 2) + "\"/> \n");
                    }
                    // Each bucket is reset after its total is written. The map is then cleared and
                    // released, since the aggregation belongs to this one request.
                    currencyTotal.reset();
                    currencyTotal = null;
                });
                orderCurrencies.clear();
                orderCurrencies = null;
                /*sum aggregate*/

                if (mode == 2) {
                    ApplicationHelper.appendHtml(sbHtml, "</data>");
                }
                break;
            }

            // Modes 4 and 5 append nothing, and renderPageMode still receives the empty builder.
            case 4:
            case 5:
                break;

            default:

                // The form id is derived from the script name, and autosubmit is passed as "1"
                // only when the request carried that parameter.
                ApplicationHelper.writeFormHeader(sbHtml, us, scriptName, new String[]{"autosubmit", (ApplicationHelper.hasValue(ApplicationHelper.getParam(cRequest, "autosubmit"))) ? "1" : "", "id", scriptName + "Stockintakeviewform"});
                // Code 22 decides whether the form splits into two half-width columns. The divs
                // opened here must be closed by the matching block below, or the page layout
                // breaks.
                boolean hasCustomFields = ApplicationHelper.isCustFieldFlagged("porder_b", 22, null, cRequest, sbHtml, us, oDBC);
                if (hasCustomFields) {
                    ApplicationHelper.appendHtml(sbHtml, "<div class=\"col-xs-12\">"
                            + "<div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }

                ApplicationHelper.appendSearchFields(cRequest, sbHtml, us);
                // DateRegistered is checked by default, matching the default dateObject used when
                // the data modes run.
                ApplicationHelper.appendLabeledHtml(sbHtml, us, ApplicationHelper.localize(us, "Date") + " " + ApplicationHelper.localize(us, "parameter") + " " + ApplicationHelper.localize(us, "to") + " " + ApplicationHelper.localize(us, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  checked    />" + "Date Registered &nbsp;&nbsp;&nbsp;&nbsp;" + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateofOrder\"  />" + "Date of Order \n");

                // Each search field is pre-filled from the current request parameter, or left
                // empty, so a resubmitted form keeps its values.
                ApplicationHelper.writeCurrencySelect(sbHtml, us, (ApplicationHelper.hasText(ApplicationHelper.getParam(cRequest, "Currency")) ? ApplicationHelper.getParamValue(cRequest, "Currency") : ""));

                ApplicationHelper.writeLocationSelect(sbHtml, us, (ApplicationHelper.hasText(ApplicationHelper.getParam(cRequest, "LocationID")) ? ApplicationHelper.getParamValue(cRequest, "LocationID") : ""));

                ApplicationHelper.appendTextField(sbHtml, us, "ID", (ApplicationHelper.hasText(ApplicationHelper.getParam(cRequest, "ID")) ? ApplicationHelper.getParamValue(cRequest, "ID") : ""), ApplicationHelper.localize(us, "Purchase Order") + "-ID");
                ApplicationHelper.appendTextField(sbHtml, us, "Notes", (ApplicationHelper.hasText(ApplicationHelper.getParam(cRequest, "Notes")) ? ApplicationHelper.getParamValue(cRequest, "Notes") : ""), ApplicationHelper.localize(us, "Notes"));
                ApplicationHelper.appendPickerField(sbHtml, us, "supplierpicker", "SupplierID", ApplicationHelper.hasText(ApplicationHelper.getParam(cRequest, "SupplierID")) ? ApplicationHelper.getParamValue(cRequest, "SupplierID") : "", ApplicationHelper.localize(us, us.getSupplierLabel()), new String[]{});

                if (hasCustomFields) {
                    ApplicationHelper.appendHtml(sbHtml, "</div>"
                            + "<div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    // Custom search fields render in the second column, and both wrapper divs are
                    // closed right after them.
                    ApplicationHelper.renderCustomFields("porder_b", 2, null, cRequest, sbHtml, us, oDBC);
                    ApplicationHelper.appendHtml(sbHtml, "</div>"
                            + "</div>");
                }

                // Footer scripts are written last, after every field of the form.
                ApplicationHelper.writeFooterScripts(sbHtml, us, scriptName);

                break;
        }
        // Runs for every mode. The title is localized, and the mode tells the renderer how to
        // present sbHtml.
        ApplicationHelper.renderPageMode(cRequest, cResponse, oDBC, us, ApplicationHelper.localize(us, "View Purchase Order"), sbHtml, mode);
    }

    @Override
    public String getServletInfo() {
        return "Whou_View";
    }

    // Replaces the five markup-sensitive characters with entities so text can sit in HTML content
    // or in double-quoted XML attributes. A null input returns null. Example: Tom & "Jerry"
    // becomes Tom &amp; &quot;Jerry&quot;.
    private static String escapeMarkup(String s) {
        if (s == null) {
            return s;
        }
        // Sized to the input length. The builder grows on its own when entities make the output
        // longer.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    // The single quote becomes a numeric reference, which also stays valid inside
                    // single-quoted attribute values.
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }
        return sb.toString();
    }
}
