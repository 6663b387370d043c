/*
 * Serves a popup picker that lists raw material stock rows, with the mode chosen by the rpMode
 * parameter. Modes 1, 2 and 3 run a paginated query filtered by stock ID, name, warehouse and the
 * session's current location, ordered by raw material name. Mode 1 renders clickable HTML rows,
 * mode 2 an XML-like data document, and mode 3 appends nothing. Modes 4 and 5 add nothing, and any
 * other value writes the popup's search fields. The buffer is passed to
 * ApplicationHelper.renderPopupPage at the end.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_UsageItemsPop", urlPatterns = {"/RawM_UsageItemsPop", "/RawM_UsageItemsPop.jsp"})
public class RawMaterialUsageItemsPop extends ApplicationServlet{

    @Override
    public void renderPage(HttpServletRequest request,
                           HttpServletResponse response,
                           DbConnection db,
                           UserSession session) {
        // Only the access check runs here; no module privilege is checked before the query.
        ApplicationHelper.checkAccess(request, response, session, db);

        String scriptName = ApplicationHelper.getScriptName(request);
        String finalString = "";
        StringBuilder finalStringBuffer = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1, 2, 3: {
                // The location is taken from the session's current location rather than from a
                // request parameter, and is turned into a string for the hasText check below.
                String locationId = session.getCurrentLocationId() + "";
                String stockId = null;
                String itemName = null;
                String warehouse = null;
                QueryResult rs = null;
                int rowNum = 0;
                // Missing parameters become empty strings, so the hasText checks leave them out of
                // the filter map.
                if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "ID"))) {
                    stockId = ApplicationHelper.getParamValue(request, "ID");
                } else {
                    stockId = "";
                }
                if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "Name"))) {
                    itemName = ApplicationHelper.getParamValue(request, "Name");
                } else {
                    itemName = "";
                }

                if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "WareHouse"))) {
                    warehouse = ApplicationHelper.getParamValue(request, "WareHouse");
                } else {
                    warehouse = "";
                }

                // Request parameter ID maps to filter key StockID and Name maps to RawMaterial.
                // WareHouse, LocationID and LocationIDs keep their names.
                Map<String, String> filters = new HashMap<>();
                if (ApplicationHelper.hasText(stockId)) {
                    filters.put("StockID", stockId);
                }
                if (ApplicationHelper.hasText(locationId)) {
                    filters.put("LocationID", locationId);
                }
                if (ApplicationHelper.hasText(session.locationIds)) {
                    filters.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.hasText(itemName)) {
                    filters.put("RawMaterial", itemName);
                }
                if (ApplicationHelper.hasText(warehouse)) {
                    filters.put("WareHouse", warehouse);
                }

                QueryParts queryParts = ApplicationHelper.getQueryParts(request, session);
                String mainQuery = "SELECT " + queryParts.getSelectList() + SqlBuilder.rawMaterialStockListQuery(filters);

                // ORDER BY goes after the filter clause
                mainQuery = mainQuery + " order by `RawMaterial` asc ";
                // The limit clause must come last, after the order clause. The query with the
                // limit is also passed to pageNavHtml.
                String paginatedQuery = mainQuery + " " + queryParts.limitClause;
                rs = db.executeQuery(paginatedQuery);
                // Header cells must match the row cells in order: stock ID, name, units in stock,
                // warehouse, measure, cost price and units scaled. The measure and units scaled
                // columns are hidden but still carry Measure and MeasureC for each row.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(finalStringBuffer,
                            "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover stock_rawpoptable\" ><thead>" + "<tr>"
                                    + "<th st=\"1\">" + ApplicationHelper.translate(session, "Stock ID")
                                    + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(session, "Name") + "</th>" + "<th st=\"2\">"
                                    + ApplicationHelper.translate(session, "Units In Stock") + "</th>" + "<th st=\"0\">"
                                    + ApplicationHelper.translate(session, session.getWarehouseLabel()) + "</th>" + "<th st=\"0\" class=\"hide\">"
                                    + ApplicationHelper.translate(session, "Measure") + "</th>" + "<th st=\"0\">"
                                    + ApplicationHelper.translate(session, "Cost Price") + "</th>" + "<th st=\"0\" class='hide'>"
                                    + ApplicationHelper.translate(session, "Units Scaled") + "</th>"
                                    + "</tr>" + "</thead>" + "<tbody>");
                }
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(finalStringBuffer, "<data>");
                }
                // rowNum counts the rows returned; it feeds the SN attribute in mode 2 and the
                // record count afterwards.
                while (rs.next()) {
                    rowNum++;
                    if (rpMode == 1) {
                        // Clicking a row calls setSelectedValue_Hide on
                        // pU.rawmaterialusagepoppicker. That is the picker name passed to
                        // writePopupHeader for the search form, so the two must stay the same. The
                        // row's classes carry the stock ID after R__ and the raw material ID after
                        // RID__. Cost price uses CostPriceGlobal with the session's cost decimals.
                        ApplicationHelper.appendHtml(finalStringBuffer,
                                "<tr onclick=\"pU.rawmaterialusagepoppicker.setSelectedValue_Hide(this)\" class=\"link R__" + rs.getString("ID") + " RID__" + rs.getString("RID") + "\""
                                        + " >" +
                                        "        \t\t <td>" + rs.getString("ID") + "</td>" + "<td>" + escapeMarkup(rs.getString("RawMaterial")) + "</td>"
                                        + "<td>" + ApplicationHelper.formatQuantity(rs.getDouble("UnitsInStock"), 2, escapeMarkup(rs.getString("Measure"))) + "</td>" + "<td>"
                                        + escapeMarkup(rs.getString("WareHouse")) + "</td>"
                                        + "<td class=\"hide\">" + escapeMarkup(rs.getString("Measure")) + "</td>" + "<td>"
                                        + ApplicationHelper.formatMoney(rs.getDouble("CostPriceGlobal"), session.getCostDecimals()) + "</td>"
                                        + "<td class='hide'>" + escapeMarkup(rs.getString("MeasureC")) + "</td>"
                                        + "</tr>");
                    }
                    // Mode 2 writes one self-closing Result per row with units formatted to two
                    // decimals. Every text attribute passes through escapeMarkup so embedded
                    // quotes cannot end it.
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(finalStringBuffer,
                                "<Result SN=\"" + rowNum + "\" " + "ID=\"" + rs.getString("ID") + "\" " + "RID=\"" + rs.getString("RID") + "\" "
                                        + "Name=\"" + escapeMarkup(rs.getString("RawMaterial")) + "\" " + "Measure=\"" + escapeMarkup(rs.getString("Measure")) + "\" "
                                        + "MeasureC=\"" + escapeMarkup(rs.getString("MeasureC")) + "\" " + "UnitsInStock=\"" + ApplicationHelper.formatDecimal(rs.getDouble("UnitsInStock"), 2) + "\" "
                                        + "WareHouse=\"" + escapeMarkup(rs.getString("WareHouse")) + "\" " + "OfficeLocation=\"" + escapeMarkup(rs.getString("OfficeLocation")) + "\" "
                                        + "/>\t");
                    }
                }
                // After the table closes, page navigation and the record count from rowNum follow.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(finalStringBuffer, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(finalStringBuffer, ApplicationHelper.pageNavHtml(session, db, queryParts, paginatedQuery));
                    ApplicationHelper.appendHtml(finalStringBuffer, ApplicationHelper.buildTotalsHeader(session, queryParts, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatAmount((double) rowNum)));
                }

                // Mode 2 reports the row count as a Totals element and then closes the data root.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(finalStringBuffer, "<Totals Currency=\"\" Name=\"Total Items\" Value=\"" + ApplicationHelper.formatAmount((double) rowNum) + "\"/>");
                    ApplicationHelper.appendHtml(finalStringBuffer, "</data>");
                }
                // The result is closed only after the trailing markup has been appended.
                rs.close();
                break;
            }

            // Modes 4 and 5 append nothing, but renderPopupPage below still runs.
            case 4, 5:
                break;
            // Writes the popup search form for picker rawmaterialusagepoppicker, which targets
            // RawM_UsageItemsPop.jsp. Its fields ID, Name and WareHouse are the parameters read
            // when the list modes run.
            default: {
                ApplicationHelper.writePopupHeader(finalStringBuffer, session, "rawmaterialusagepoppicker", "rawmaterialusagepop", "RawM_UsageItemsPop.jsp");
                ApplicationHelper.writePopupField(finalStringBuffer, session, "ID", ApplicationHelper.translate(session, ApplicationHelper.translate(session, session.getRawMaterialLabel()) + " Stock") + "-ID");
                ApplicationHelper.writePopupField(finalStringBuffer, session, "Name", ApplicationHelper.translate(session, "Name"));
                ApplicationHelper.writePopupField(finalStringBuffer, session, "WareHouse", ApplicationHelper.translate(session, session.getWarehouseLabel()));
                ApplicationHelper.writePopupFooter(finalStringBuffer, session);
                break;
            }
        }
        // Every mode ends here with an empty translated title, the buffer and rpMode.
        ApplicationHelper.renderPopupPage(request, response, db, session, ApplicationHelper.translate(session, ""), finalStringBuffer, rpMode,1);
    }

    // Copies the text character by character and replaces &, <, >, double quote and single quote
    // with entities. Each input character is handled once, so entities it produces are not escaped
    // again. For example, a<b becomes a&lt;b. String.valueOf turns a null value into the text
    // null, so a missing column prints as null.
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
}
