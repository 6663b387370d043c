/*
 * Serves a report of purchase order line items, with the mode chosen by the rpMode request
 * parameter. Modes 1, 2 and 3 run a filtered, paginated query: mode 1 builds an HTML table with
 * page navigation and totals, mode 2 builds an XML-like data document, and mode 3 runs the query
 * but appends nothing. Modes 4 and 5 add nothing, and any other value builds the filter form.
 * Request parameters become a filter map that SqlBuilder turns into the query body, while
 * QueryParts supplies the select list and limit clause. As rows are read, each one may trigger a
 * lookup for the item's name and unit, and amounts are summed per currency before the buffer is
 * handed to ApplicationHelper.renderPage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the same path ending in .jsp map here, so links using either form reach
 * this handler.
 */
@WebServlet(name = "POrder_ViewItems", urlPatterns = {"/POrder_ViewItems", "/POrder_ViewItems.jsp"})
public class PurchaseOrderItemsServlet extends ApplicationServlet {

    // Called with the request, the response, an open DbConnection and the current UserSession. The
    // access check and the module privilege check with id "155" run before any parameter is read,
    // so every mode, the filter form included, passes through them.
    @Override
    public void renderPage(HttpServletRequest request,
                           HttpServletResponse response,
                           DbConnection db,
                           UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "155", true);

        String scriptName = ApplicationHelper.getScriptName(request);
        String finalString = "";
        // Collects everything produced for the chosen mode and is the only output handed to
        // renderPage at the end; it stays empty for modes 4 and 5.
        StringBuilder finalStringBuffer = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        // rpMode 1 gives an HTML table and 2 an XML-like document. Mode 3 runs the same query,
        // loop and totals but appends no markup. Modes 4 and 5 append nothing, and any other value
        // writes the filter form.
        switch (rpMode) {
            case 1, 2, 3: {
                String startDate = ApplicationHelper.getStartDate(request, session);
                String stopDate = ApplicationHelper.getStopDate(request, session);
                String locationId = ApplicationHelper.getDefaultLocationId(request, session, db);
                // currencyOption decides, inside the row loop, whether amounts are converted with
                // a per-row rate or grouped by each row's own currency.
                int currencyOption = ApplicationHelper.getCurrencyOption(request);
                ApplicationHelper.getExtraColumns(currencyOption);
                // The DateObject filter defaults to DateRegistered. It is replaced only when the
                // DateObject parameter has text; the form's radio buttons offer DateRegistered and
                // DateofOrder.
                String dateObject = "DateRegistered";
                if (ApplicationHelper.hasText(ApplicationHelper.getRequestParam(request, "DateObject"))) {
                    dateObject = ApplicationHelper.getParamValue(request, "DateObject");
                }
                String stockId = null;
                String supplierId = null;
                String itemName = null;
                String currencyId = null;
                // Each optional parameter falls back to an empty string rather than null, so the
                // hasText checks below leave it out of the filter map. For example, a request
                // carrying only SupplierID=7 yields a map with SupplierID plus whichever location,
                // date and DateObject entries have text.
                if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "ID"))) {
                    stockId = ApplicationHelper.getParamValue(request, "ID");

                } else {
                    stockId = "";
                }
                if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "SupplierID"))) {
                    supplierId = ApplicationHelper.getParamValue(request, "SupplierID");
                } else {
                    supplierId = "";
                }
                if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "Item"))) {
                    itemName = ApplicationHelper.getParamValue(request, "Item");
                } else {
                    itemName = "";
                }
                if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "Currency"))) {
                    currencyId = ApplicationHelper.getParamValue(request, "Currency");
                } else {
                    currencyId = "";
                }
                // Only values with text are put in the map. SqlBuilder.purchaseOrderItemsQuery
                // receives the map and returns the part of the statement that follows the select
                // list.
                Map<String, String> filters = new HashMap<>();
                if (ApplicationHelper.hasText(stockId)) {
                    filters.put("ID", stockId);
                }
                if (ApplicationHelper.hasText(supplierId)) {
                    filters.put("SupplierID", supplierId);
                }
                if (ApplicationHelper.hasText(locationId)) {
                    filters.put("LocationID", locationId);
                }
                // The session's location list is added separately from the single LocationID, so
                // both entries may be present in the same map.
                if (ApplicationHelper.hasText(session.locationIds)) {
                    filters.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.hasText(itemName)) {
                    filters.put("Item", itemName);
                }

                if (ApplicationHelper.hasText(currencyId)) {
                    filters.put("Currency", currencyId + "");
                }

                if (ApplicationHelper.hasText(startDate)) {
                    filters.put("startDate", startDate);
                }
                if (ApplicationHelper.hasText(stopDate)) {
                    filters.put("stopDate", stopDate);
                }

                if (ApplicationHelper.hasText(dateObject)) {
                    filters.put("DateObject", dateObject);
                }
                // QueryParts supplies the column list placed right after SELECT and the limit
                // clause appended for the current page. The query string with the limit is also
                // passed to the page navigation helpers.
                QueryParts queryParts = ApplicationHelper.getQueryParts(request, session);
                String mainQuery = "SELECT " + queryParts.getSelectList() + SqlBuilder.purchaseOrderItemsQuery(filters);
                String paginatedQuery = mainQuery + " " + queryParts.limitClause;
                // rowNum and every total computed below count only the rows this paginated query
                // returns.
                QueryResult rs = db.executeQuery(paginatedQuery);
                int rowNum = 0;
                // Header cells must stay in the same order as the row cells written in the loop:
                // order ID, date registered, date of order, item, quantity, unit price, amount,
                // supplier, an optional location column, then the registering user. The location
                // column appears only when the session's location mode is 1, the same test used
                // for each row.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(
                            finalStringBuffer,
                            "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
                                    + "<tr>             <th class=\"notaggregateable\" st=\"1\">"
                                    + ApplicationHelper.translate(session, "Order ID") + "</th>" + "<th  st=\"4\">"
                                    + ApplicationHelper.translate(session, "Date Registered") + "</th>" + "<th st=\"3\">"
                                    + ApplicationHelper.translate(session, "Date of Order") + "</th>" + "<th st=\"0\">"
                                    + ApplicationHelper.translate(session, "Item") + "</th>" + "<th class=\"aggregateable\" st=\"2\" >"
                                    + ApplicationHelper.translate(session, "Qty") + "</th>" + "<th st=\"2\">"
                                    + ApplicationHelper.translate(session, "Unit Price") + "</th>" + "<th  class=\"aggregateable\" st=\"2\">"
                                    + ApplicationHelper.translate(session, "Amount") + "</th>" + "<th  st=\"0\">"
                                    + ApplicationHelper.translate(session, session.getSupplierLabel()) + "</th>"
                                    + (session.getLocationMode() == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(session, session.getLocationLabel()) + "</th>"
                                            : "")
                                    + "<th st=\"5\">" + ApplicationHelper.translate(session, "Reg By") + "</th>" + "</tr>"

                                    + "</thead>" + "<tbody>");
                }
                // The data root opened here holds the page navigation and the location mode in MO.
                // It is closed only after the per-currency totals, so those totals sit inside it.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(finalStringBuffer, "<data>" + ApplicationHelper.pageNavXml(session, db, queryParts, paginatedQuery)
                            + "<MO>" + session.getLocationMode() + "</MO>");
                }
                // Accumulate totals per currency
                Map<Integer, CurrencyTotals> currencyTotals = new HashMap<>();
                // Each row adds one to rowNum. In mode 2 it becomes the 1-based SN attribute, and
                // after the loop it becomes the record count.
                while (rs.next()) {
                    rowNum++;
                    int currency = 0;
                    float exchangeRate = 1;
                    // With currency option 1, the row's ToGCRate becomes the multiplier and
                    // currency stays 0, so every row is converted and pooled under key 0. Any
                    // other option keeps a rate of 1 and groups by the row's own Currency. For
                    // example, UnitCostPrice 2.5 and Qty 4 with ToGCRate 0.5 add 5.0 under key 0,
                    // while under another option they add 10.0 under the row's currency.
                    switch (currencyOption) {
                        case 1:
                            exchangeRate = rs.getFloat("ToGCRate");
                            break;
                        default:
                            currency = rs.getInt("Currency");
                            break;
                    }

                    // Update currency totals
                    CurrencyTotals totals = currencyTotals.get(currency);
                    // The first row seen for a currency key creates its totals entry, and later
                    // rows with the same key reuse it.
                    if (totals == null) {
                        totals = new CurrencyTotals(currency);
                        currencyTotals.put(currency, totals);
                    }
                    // Slot 1 collects quantity and slot 2 the converted amount. The totals section
                    // prints getTotal(1) as Sum (Qty) and getTotal(2) as Sum (Amount).
                    totals.add(1, rs.getDouble("Qty"));
                    totals.add(2, rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * exchangeRate);

                    // Name and unit come from the row's Item and UOM columns unless a linked item
                    // record overrides them.
                    String itemNameX = rs.getString("Item");
                    String measure = rs.getString("UOM");

                    // When ItemID is positive, one extra query per row looks up the name and
                    // measure: ItemType 2 reads rawmaterials, and any other type reads products.
                    // If no record matches, the values from the main row are kept. Each lookup
                    // result is closed before the next row.
                    if (rs.getInt("ItemID") > 0) {
                        if (rs.getInt("ItemType") == 2) {
                            String itemQuery = "select `Name`,`Measure` from `rawmaterials` where `ID`=" + rs.getString("ItemID");
                            QueryResult itemNameQ = db.executeQuery(itemQuery);
                            if (itemNameQ.next()) {
                                itemNameX = itemNameQ.getString("Name");
                                measure = itemNameQ.getString("Measure");
                            }
                            itemNameQ.close();
                        } else {
                            String itemQuery = "select `Name`,`Measure` from `products` where `ID`=" + rs.getString("ItemID");
                            QueryResult itemNameQ = db.executeQuery(itemQuery);
                            if (itemNameQ.next()) {
                                itemNameX = itemNameQ.getString("Name");
                                measure = itemNameQ.getString("Measure");
                            }
                            itemNameQ.close();
                        }
                    }

                    // Cells follow the header order above. The order ID opens the print popup, and
                    // text values pass through escapeMarkup. Unit price and amount use the same
                    // exchange rate as the totals, so with currency option 1 each row shows
                    // converted figures with the symbol for currency 0.
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(
                                finalStringBuffer,
                                "<tr>" + "<td>" + "<a onclick=\"loadPrintPop('POrder_Printer.jsp?_durl=1&ID="
                                        + rs.getString("POrderID") + "','Print Purchase Order with ID:"
                                        + rs.getString("POrderID") + "')\" title=\"Print Purchase Order with ID:"
                                        + rs.getString("POrderID") + "\">" + rs.getString("POrderID") + "</a>" + "</td>" + "<td>"
                                        + ApplicationHelper.formatDateTime(session.locale, session.getDateFormat(),
                                        rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_"))
                                        + "</td>" + "<td>"
                                        + ApplicationHelper.formatDate(session.locale, session.getDateFormat(),
                                        rs.getString("DateofOrder"), rs.getString("DateRegistered_"))
                                        + "</td>" + "<td>" + escapeMarkup(itemNameX) + "</td>" + "<td>"
                                        + ApplicationHelper.formatQtyWithUnit(rs.getDouble("Qty"), escapeMarkup(measure)) + "</td>" + "<td>"
                                        + ApplicationHelper.formatMoney(rs.getDouble("UnitCostPrice") * exchangeRate,
                                        session.getCurrencySymbol(currency))
                                        + "</td>" + "<td>"
                                        + ApplicationHelper.formatMoney(
                                        rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * exchangeRate,
                                        session.getCurrencySymbol(currency))
                                        + "</td>"
                                        + "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID")
                                        + "\" title=\"" + ApplicationHelper.translate(session, session.getSupplierLabel()) + " "
                                        + ApplicationHelper.translate(session, "Details with") + " ID:"
                                        + rs.getString("SupplierID") + "\">" + ""
                                        + escapeMarkup(rs.getString("SupplierName")) + "" + "</a>" + "</td>"
                                        + (session.getLocationMode() == 1
                                        ? ("<td>" + escapeMarkup(rs.getString("OfficeLocation")) + "</td>")
                                        : "")
                                        + "<td>" + rs.getString("UserID") + " : " + escapeMarkup(session.getUserName(rs.getInt("UserID"))) + "</td>"

                                        + "</tr>");
                    }
                    // Mode 2 writes one self-closing Result element per row. Numbers are formatted
                    // to two decimals, and text attributes pass through escapeMarkup so a quote
                    // inside a name cannot end the attribute.
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(
                                finalStringBuffer,
                                "<Result SN=\"" + rowNum + "\" " + "ID=\"" + rs.getString("ID_") + "\" " + "POrderID=\""
                                        + rs.getString("POrderID") + "\" " + "DateofOrder=\""
                                        + ApplicationHelper.formatDate(session.locale, session.getDateFormat(),
                                        rs.getString("DateofOrder"), rs.getString("DateRegistered_"))
                                        + "\" " + "SupplierID=\"" + rs.getString("SupplierID") + "\" " + "Supplier=\""
                                        + escapeMarkup(rs.getString("Supplier")) + "\" " + "SupplierName=\""
                                        + escapeMarkup(rs.getString("SupplierName")) + "\" " + "Item=\"" + escapeMarkup(itemNameX) + "\" "
                                        + "Measure=\" " + escapeMarkup(measure) + "\" " + "ItemID=\"" + rs.getString("ItemID")
                                        + "\" " + "ItemType=\"" + rs.getString("ItemType") + "\" " + "Qty=\""
                                        + ApplicationHelper.formatDecimal(rs.getDouble("Qty"), 2) + "\" "
                                        + "OfficeLocation=\"" + escapeMarkup(rs.getString("OfficeLocation"))
                                        + "\" " + "DateRegistered=\""
                                        + ApplicationHelper.formatDateTime(session.locale,
                                        session.getDateFormat(), rs.getString("DateRegistered") + " "
                                                + rs.getString("DateRegistered_"))
                                        + "\" " + "UserID=\"" + rs.getString("UserID") + " : "
                                        + escapeMarkup(session.getUserName(rs.getInt("UserID"))) + "\" " + "UnitCostPrice=\""
                                        + ApplicationHelper.formatDecimal(rs.getDouble("UnitCostPrice") * exchangeRate, 2)
                                        + "\" " + "Amount=\""
                                        + ApplicationHelper.formatDecimal(
                                        rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * exchangeRate, 2)
                                        + "\" " + "Currency=\"" + session.getCurrencySymbol(currency)
                                        + "\" " + "/>");
                    }
                }
                // The main result is closed once all rows and their per-row lookups have been
                // read.
                rs.close();
                // After the table closes, page navigation and the record count are added; that
                // count is rowNum.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(finalStringBuffer, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(finalStringBuffer, ApplicationHelper.pageNavHtml(session, db, queryParts, paginatedQuery));
                    ApplicationHelper.appendHtml(finalStringBuffer, ApplicationHelper.buildTotalsHeader(session, queryParts, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatAmount((double) rowNum)));
                }

                // Mode 2 reports the same row count as a Totals element with an empty Currency
                // attribute.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(finalStringBuffer,
                            "<Totals Currency=\"\" Name=\"Total Purchase Order\" Value=\""
                                    + ApplicationHelper.formatAmount((double) rowNum) + "\"/>");
                }

                // Print totals per currency
                currencyTotals.forEach((currency, totals) -> {
                    // HashMap iteration order is unspecified, so when rows span several
                    // currencies, the per-currency blocks may appear in any order. In mode 1, each
                    // currency gets a quantity row and an amount row formatted with that
                    // currency's symbol; mode 3 skips both branches.
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(finalStringBuffer, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session, "Sum (Qty)"), ApplicationHelper.formatAmount(totals.getTotal(1))));
                        ApplicationHelper.appendHtml(finalStringBuffer, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session, "Sum (Amount)"), ApplicationHelper.formatMoney(totals.getTotal(2), session.getCurrencySymbol(totals.getCurrencyId()))));
                    }

                    // Mode 2 writes two Totals elements per currency, quantity and amount, each to
                    // two decimals.
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(
                                finalStringBuffer,
                                "<Totals    Name=\"Sum (Qty)\" Value=\""
                                        + ApplicationHelper.formatDecimal(totals.getTotal(1), 2) + "\" />"
                                        + "<Totals    Name=\"Sum (Amount)\" " + " Currency=\""
                                        + session.getCurrencySymbol(totals.getCurrencyId()) + " \"" + " Value=\""
                                        + ApplicationHelper.formatDecimal(totals.getTotal(2), 2) + "\"/> \n");
                    }
                    totals.reset();
                });
                currencyTotals.clear(); // Clear the map after processing to free memory

                currencyTotals = null; // Release the map reference

                // Closing data after the totals keeps the whole document under a single root
                // element.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(finalStringBuffer, "</data>");
                }
                break;
            }

            // Modes 4 and 5 leave the buffer empty, yet renderPage below is still called.
            case 4, 5:
                break;
            // Each filter field is pre-filled from its request parameter, or left empty when the
            // parameter is absent. The submitted DateObject radio is checked, with Date Registered
            // as the default.
            default: {
                // The form header gets the script name as target and an array holding autosubmit
                // and id, each followed by its value. autosubmit is 1 only when the request's
                // autosubmit parameter has text, and the id is the script name followed by
                // Stockintakeviewform.
                ApplicationHelper.writeFormHeader(
                        finalStringBuffer,
                        session,
                        scriptName,
                        new String[] { "autosubmit",
                                ApplicationHelper.hasText(ApplicationHelper.getRequestParam(request, "autosubmit")) ? "1" : "", "id",
                                scriptName + "Stockintakeviewform" });
                ApplicationHelper.writeFilters(request, finalStringBuffer, session);
                // Only an exact DateofOrder value checks the second radio button. An absent or
                // different value checks Date Registered, which matches the DateRegistered default
                // applied when the report runs.
                boolean orderDateChosen = "DateofOrder".equals(ApplicationHelper.getParamValue(request, "DateObject"));
                ApplicationHelper.writeDateField(
                        finalStringBuffer,
                        session,
                        ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "parameter") + " "
                                + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\" "
                                + (orderDateChosen ? "" : " checked    ") + "/>Date Registered &nbsp;&nbsp;&nbsp;&nbsp;"
                                + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateofOrder\" "
                                + (orderDateChosen ? " checked " : "") + " />Date of Order \n");
                ApplicationHelper.writeCurrencySelect(
                        finalStringBuffer,
                        session,
                        ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "Currency"))
                                ? ApplicationHelper.getParamValue(request, "Currency")
                                : "");
                // The location select is prefilled from the LocationID parameter, while the report
                // modes take their location from getDefaultLocationId.
                ApplicationHelper.writeLocationSelect(
                        finalStringBuffer,
                        session, ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "LocationID"))
                                ? ApplicationHelper.getParamValue(request, "LocationID")
                                : "");

                // Field names ID, Item and Currency must match the parameters read when the report
                // runs, or submitted values would not reach the filter map.
                ApplicationHelper.writeTextFilter(
                        finalStringBuffer,
                        session,
                        "ID",
                        ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "ID"))
                                ? ApplicationHelper.getParamValue(request, "ID")
                                : "",
                        ApplicationHelper.translate(session, "Purchase Order") + "-ID");

                ApplicationHelper.writeTextFilter(
                        finalStringBuffer,
                        session,
                        "Item",
                        ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "Item"))
                                ? ApplicationHelper.getParamValue(request, "Item")
                                : "",
                        ApplicationHelper.translate(session, "Item"));
                // The supplier picker writes its choice into SupplierID, the same parameter the
                // report reads for its supplier filter.
                ApplicationHelper.writePicker(
                        finalStringBuffer,
                        session,
                        "supplierpicker",
                        "SupplierID",
                        ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "SupplierID"))
                                ? ApplicationHelper.getParamValue(request, "SupplierID")
                                : "",
                        ApplicationHelper.translate(session, session.getSupplierLabel()),
                        new String[]{});

                ApplicationHelper.writeFormFooter(finalStringBuffer, session, scriptName);
                break;
            }
        }
        // Called after every mode with the translated page title, the buffer and rpMode.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View Purchase Order Items"), finalStringBuffer, rpMode);
    }

    // Replaces the five characters & < > " ' with entities in one pass. The text can then sit in
    // element content or in a quoted attribute without ending it. An & produced by an earlier
    // replacement is never escaped again. For example, Tom & "Jo" becomes Tom &amp;
    // &quot;Jo&quot;. A null value becomes the text "null".
    private static String escapeMarkup(String value) {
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
                default: out.append(c); break;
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
        return "Whou_View";
    }

}
