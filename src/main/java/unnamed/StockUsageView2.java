/*
 * Serves a stock usage report that either draws a filter form or runs a filtered, paged query and
 * renders the matching usage rows. renderPage checks access, then switches on the rpMode request
 * parameter. Modes 1 to 3 collect request filters into a map and hand it to
 * SqlBuilder.stockUsageQuery. They then walk the result once, writing an HTML table for mode 1 or
 * XML for mode 2, while counting rows, summing quantity and, when pricing is enabled, summing
 * amounts per currency. Values other than 1 to 5 write the filter form whose fields feed those
 * parameters back. Every branch ends in a single ApplicationHelper.renderPage call, and
 * escapeMarkup escapes database text placed into markup.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped to both the plain path and the .jsp path, so links written as StockUsageView.jsp reach
 * this servlet.
 */
@WebServlet(name = "StockUsageView", urlPatterns = {"/StockUsageView", "/StockUsageView.jsp"})
public class StockUsageView2 extends ApplicationServlet {

    public StockUsageView2() {
    }
    
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse response, DbConnection db, UserSession session) {

        String strSQL = "";
        // Module id checked by the privilege call below; the companion query servlet checks the
        // same id.
        String moduleID = "251";
        String scriptName = ApplicationHelper.getScriptName(req);
        // Flag of 0 or 1, set inside the query branch; it gates the Cost Price and Amount columns,
        // the XML price attributes and the per-currency sums.
        int canPrice = 0;

        // Both access checks run before any filter parameter is read or any query is built.
        ApplicationHelper.checkAccess(req, response, session, db);
        ApplicationHelper.checkModulePrivilege(req, session, db, moduleID, true);

        // Shared output buffer for every branch, including the filter form.
        StringBuilder sb = new StringBuilder();

        // rpMode picks the output: 1 writes an HTML table and 2 writes XML. Mode 3 shares the
        // query path, while 4 and 5 append nothing. Any other value writes the filter form.
        int rpMode = ApplicationHelper.getIntParam(req, "rpMode");
        switch (rpMode) {

            case 1://View Data
            case 2://XML
            case 3: //Print...

                //These Are the Filter Params  
                String startDate = ApplicationHelper.getStartDate(req, session);
                String stopDate = ApplicationHelper.getStopDate(req, session);
                // The location filter is resolved by getDefaultLocationId with the session and
                // database, rather than read as a raw request parameter like the fields below.
                String locationID = ApplicationHelper.getDefaultLocationId(req, session, db);

                // currencyOption 1 converts every amount by the row's ToGCRate and pools them
                // under currency key 0; any other value keeps each row's own currency at rate 1.
                int currencyOption = ApplicationHelper.getCurrencyOption(req);
                String extraColumns = ApplicationHelper.getExtraColumns(currencyOption);

                String sPrice = "";
                String sPrice2 = "";
                String sPrice3 = "";
                String sPrice4 = "";
                String smPrice1 = "";
                String smPrice2 = "";
                String smPrice3 = "";
                String smPrice4 = "";
                String sStartStock = "";
                String sStockInshop = "";

                String stockUsageID = "";
                String stockID = "";
                String strCurrence = "";
                String strProductID = "";
                String strProductIDs = "";
                String strNote = "";
                String strWarehouseID = "";
                String strQty = "";
                String strUnitCostPrice = "";
                String strBatchRefNo = "";

                // Each optional parameter is copied only when present, so absent ones stay empty
                // strings and are then left out of the filter map.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "ID"))) {
                    stockUsageID = ApplicationHelper.getParamValue(req, "ID");
                }

                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "StockID"))) {
                    stockID = ApplicationHelper.getParamValue(req, "StockID");
                }

                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "Currency"))) {
                    strCurrence = ApplicationHelper.getParamValue(req, "Currency");
                }

                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "ProductID"))) {
                    strProductID = ApplicationHelper.getParamValue(req, "ProductID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "ProductIDs"))) {
                    strProductIDs = ApplicationHelper.getParamValue(req, "ProductIDs");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "Note"))) {
                    strNote = ApplicationHelper.getParamValue(req, "Note");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "WareHouseID"))) {
                    strWarehouseID = ApplicationHelper.getParamValue(req, "WareHouseID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "Qty"))) {
                    strQty = ApplicationHelper.getParamValue(req, "Qty");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "UnitCostPrice"))) {
                    strUnitCostPrice = ApplicationHelper.getParamValue(req, "UnitCostPrice");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "BatchRefNo"))) {
                    strBatchRefNo = ApplicationHelper.getParamValue(req, "BatchRefNo");
                }

                // Filter map for SqlBuilder.stockUsageQuery; a key is put only when its value
                // passes hasValue, so blank form fields add no key at all.
                Map<String, String> mp = new HashMap<String, String>();

                //Add all the filtering fields here
                if (ApplicationHelper.hasValue(stockUsageID)) {
                    // The request parameter ID is stored under the key StockUsageID, not ID.
                    mp.put("StockUsageID", stockUsageID);
                }
                if (ApplicationHelper.hasValue(stockID)) {
                    mp.put("StockID", stockID);
                }

                if (ApplicationHelper.hasValue(locationID)) {
                    mp.put("LocationID", locationID);
                }

                // session.locationIds is added next to the single LocationID, so both can reach
                // the query builder in the same map.
                if (ApplicationHelper.hasValue(session.locationIds))
                {
                    mp.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.hasValue(strProductID)) {
                    mp.put("ProductID", strProductID);
                }

                if (ApplicationHelper.hasValue(strProductIDs)) {
                    mp.put("ProductIDs", strProductIDs);
                }

                if (ApplicationHelper.hasValue(strWarehouseID)) {
                    mp.put("WareHouseID", strWarehouseID);
                }
                
                if (ApplicationHelper.hasValue(strNote)) {
                    mp.put("Note", strNote);
                }
                if (ApplicationHelper.hasValue(strBatchRefNo)) {
                    mp.put("BatchRefNo", strBatchRefNo);
                }
                if (ApplicationHelper.hasValue(strQty)) {
                    mp.put("Qty", strQty);
                }
                if (ApplicationHelper.hasValue(strUnitCostPrice)) {
                    mp.put("UnitCostPrice", strUnitCostPrice);
                }
                if (ApplicationHelper.hasValue(strCurrence)) {
                    mp.put("Currency", strCurrence + "");
                }
                // Start and stop dates come from helpers that also receive the session, and are
                // added only when non-empty.
                if (ApplicationHelper.hasValue(startDate)) {
                    mp.put("startDate", startDate);
                }
                if (ApplicationHelper.hasValue(stopDate)) {
                    mp.put("stopDate", stopDate);
                }

                // orderby is always 1, whatever filters were given.
                mp.put("orderby", "1");

                // createPaging supplies a select-list prefix and a suffix. The same pagedSQL is
                // later handed to the page navigation helpers, so navigation is built from the
                // same statement as the rows.
                QueryParts queryParts = ApplicationHelper.createPaging(req, session);
                // The StockIntakeEditLimit setting goes to the query builder together with the
                // filter map.
                strSQL = "SELECT " + queryParts.selectList() + SqlBuilder.stockUsageQuery(session.getSetting("StockIntakeEditLimit"), mp);
                String pagedSQL = strSQL + " " + queryParts.suffix;
                QueryResult rst = db.query(pagedSQL);

                // i counts rows and becomes both the XML SN attribute and the Total Records
                // figure; totQty sums the raw Qty column of every row.
                int i = 0;
                int altroCol = 0;
                double totQty = 0.0;

                canPrice = 0;
                // Pricing applies only when session.isEnabled(243) holds; canPrice is reset first,
                // so that check alone decides it.
                if (session.isEnabled(243)) {
                    canPrice = 1;
                }

                // Mode 1 opens the table with a header whose optional columns mirror the row cells
                // below. Cost Price and Amount appear only with canPrice, and the office column
                // only when getOfficeMode() returns 1. Adding or moving a column means changing
                // both the header and the row markup.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th st=\"1\">" + ApplicationHelper.translate(session, "Stock") + " ID</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time Registered") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time Used") + "</th>"
                            + "<th st=\"5\">" + ApplicationHelper.translate(session, "Stock") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Qty") + "</th>"
                            + "  "
                            + (canPrice == 1 ? ("<th   st=\"2\" >" + ApplicationHelper.translate(session, "Cost Price") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Amount") + "</th>") : "")
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getWarehouseLabel()) + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Batch/Ref") + "</th>"
                            + (session.getOfficeMode() == 1 ? ("<th st=\"0\">" + ApplicationHelper.translate(session, session.getOfficeLabel()) + "</th>") : "")
                            + "</tr>" + "</thead>"
                            + "<tbody>");
                }
                // Mode 2 opens the data element here; it is closed only after the totals, so all
                // XML for this mode must be written in between. MO and CanPrice carry the office
                // mode and price flag ahead of any Result element.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(sb, "<data>" + ApplicationHelper.pageNavXml(session, db, queryParts, pagedSQL)
                            + "<MO>" + session.getOfficeMode() + "</MO>"
                            + "<CanPrice>" + canPrice + "</CanPrice>");

                }

                // editable is recomputed for each row; totsubtotal and the loop's altroCol do not
                // feed into the output.
                int editable = 0;
                int totsubtotal = 0;
                int canEdit = 0;
                // canEdit is 1 only when session.isEnabled(250) holds.
                if (session.isEnabled(250)) {
                    canEdit = 1;
                }
                //******************************************************
                Map<Integer, CurrencyTotals> map1 = new HashMap<Integer, CurrencyTotals>();
                //******************************************************
                while (rst.next()) {

                    //Altro giro
                    if (altroCol == 1) {
                        altroCol = 0;
                    } else {
                        altroCol = 1;
                    }

                    // i is incremented before the row is written, so the first XML Result gets SN
                    // 1. Qty is summed whether or not pricing is on.
                    i = i + 1;
                    totQty = totQty + rst.getDouble("Qty");

                    // A row gets edit and delete links, or CanEdit 1 in XML, only when the user
                    // may edit and the row's own Editable column is 1.
                    if (canEdit == 1 && rst.getInt("Editable") == 1) {
                        editable = 1;
                    } else {
                        editable = 0;
                    }

                    //******************************************************
                    int CrId = 0;
                    // Defaults of rate 1 and currency key 0 stay in place when canPrice is 0, and
                    // the XML Currency attribute still passes that key to getCurrencySymbol.
                    float rate = 1;
                    if (canPrice == 1) {
                        // Option 1 reads ToGCRate and leaves CrId at 0, pooling all rows into one
                        // total. Any other option reads the row's Currency as the key and keeps
                        // rate 1.
                        switch (currencyOption) {
                            case 1://TO GC
                                rate = rst.getFloat("ToGCRate");
                                break;
                            default:
                                CrId = rst.getInt("Currency");
                                break;
                        }

                        // map1 holds one CurrencyTotals per currency key, created the first time
                        // that key appears; slot 2 accumulates amounts. Example: unit cost 2.5,
                        // Qty 4 and rate 1 add 10.0 to that currency's total.
                        CurrencyTotals obj1 = (CurrencyTotals) map1.get(CrId);

                        if (obj1 == null) {
                            obj1 = new CurrencyTotals(CrId);
                            map1.put(CrId, obj1);
                        }
                        obj1.add(2, (rst.getDouble("UnitCostPrice") * rst.getDouble("Qty") * rate));
                    }
                    //******************************************************
                    UnitConverter cnvt = new UnitConverter(1);
                    // A new converter is made for every row and passed to formatQuantityWithUnits
                    // with the Measure and MeasureC columns. Its getFactor() later scales the
                    // displayed unit cost, so the quantity caption and the per-unit price come
                    // from the same converter.
                    String strQtyCaption = ApplicationHelper.formatQuantityWithUnits(rst.getDouble("Qty"), rst.getString("Measure"), rst.getString("MeasureC"), cnvt);


                    // Row cells follow the header order. The stock ID links to the stock card and
                    // the batch reference to the usage printer by BatchID. Database text goes
                    // through escapeMarkup. The Cost Price cell is UnitCostPrice times rate times
                    // the converter factor. Amount is UnitCostPrice times Qty times rate, the same
                    // figure added to map1.
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(sb, "<tr>"
                                + "<td>" + escapeMarkup(rst.getString("ID"))
                                + "" + (editable == 1 ? "                   <a href=\"StockUsageEdit.jsp?_durl=1&ID=" + escapeMarkup(rst.getString("ID")) + "\" title=\"Edit  " + "Stock" + " Usage with ID:" + escapeMarkup(rst.getString("ID")) + "\">"
                                        + "                   <i class=\"taskicon fa fa-pencil\"/>"
                                        + "                   </a>"
                                        + "<a   href=\"StockUsageDel?ID=" + escapeMarkup(rst.getString("ID")) + "\"   title=\"" + ApplicationHelper.translate(session, "Delete  Stock Usage with") + " ID:" + escapeMarkup(rst.getString("ID")) + "\">"
                                        + "                   <i class=\"taskicon red fa fa-times \"  />"
                                        + "</a>" : "")
                                + "\t</td>"
                                + "<td>"
                                + "<a href=\"StockCard.jsp?_durl=1&ID=" + escapeMarkup(rst.getString("StockID")) + "\" title=\"View Stock Card/History with ID:" + escapeMarkup(rst.getString("StockID")) + "\">"
                                + escapeMarkup(rst.getString("StockID")) + "</a>"
                                + "</td>"
                                + "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rst.getString("DateTime") + " " + rst.getString("DateTime_")) + "</td>"
                                + "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rst.getString("DateEntry") + " " + rst.getString("DateEntry_")) + "</td>"
                                + "<td>" + escapeMarkup(rst.getString("ProductID")) + " : "
                                + escapeMarkup(rst.getString("Note")) + ""
                                + "</td>"
                                + "<td>" + strQtyCaption + "</td>"
                                + (canPrice == 1 ? ("<td>" + ApplicationHelper.formatMoney((rst.getDouble("UnitCostPrice") * rate * cnvt.getFactor()), session.getCurrencySymbol(CrId)) + "</td>"
                                + "<td>" + ApplicationHelper.formatMoney((rst.getDouble("UnitCostPrice") * rst.getDouble("Qty") * rate), session.getCurrencySymbol(CrId)) + "</td>") : "")
                                + "<td>" + escapeMarkup(rst.getString("WareHouse")) + "</td>"
                                + "<td>"
                                + "<a href=\"StockUsagePrinter.jsp?_durl=1&BatchID=" + escapeMarkup(rst.getString("BatchID")) + "\" title=\"" + "Stock" + " Usage" + " - " + escapeMarkup(rst.getString("BatchRefNo")) + "\" >"
                                + "" + escapeMarkup(rst.getString("BatchRefNo")) + "</a>"
                                + "</td>"
                                + ((session.getOfficeMode() == 1) ? ("<td>" + escapeMarkup(rst.getString("OfficeLocation")) + "</td>") : "")
                                + "" + ("</tr>"));
                    }

                    // Mode 2 writes one self-closing Result element per row, with SN the running
                    // count i and quantity and prices formatted to two decimals. UnitCostPrice and
                    // Amount attributes appear only with canPrice, while a Currency symbol for
                    // CrId is written on every row.
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(sb, "<Result SN=\"" + i + "\" "
                                + "ID=\"" + escapeMarkup(rst.getString("ID")) + "\" "
                                + "StockID=\"" + escapeMarkup(rst.getString("StockID")) + "\" "
                                + "DateTime=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rst.getString("DateTime") + " " + rst.getString("DateTime_")) + "\" "
                                + "DateTimeUsed=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rst.getString("DateEntry") + " " + rst.getString("DateEntry_")) + "\" "
                                + "ProductID=\"" + escapeMarkup(rst.getString("ProductID")) + "\" "
                                + "Measure=\" " + escapeMarkup(rst.getString("Measure")) + "\" "
                                + "Note=\"" + escapeMarkup(rst.getString("Note")) + "\" "
                                + "Qty=\"" + ApplicationHelper.formatDecimal(rst.getDouble("Qty"), 2) + "\" "
                                + "OfficeLocation=\"" + escapeMarkup(rst.getString("OfficeLocation")) + "\" "
                                + "WareHouse=\"" + escapeMarkup(rst.getString("WareHouse")) + "\" "
                                + "BatchRefNo=\"" + escapeMarkup(rst.getString("BatchRefNo")) + "\" "
                                + "CanEdit=\"" + editable + "\" "
                                + "Currency=\"" + session.getCurrencySymbol(CrId) + " \" \n"
                                + (canPrice == 1 ? ("UnitCostPrice=\"" + ApplicationHelper.formatDecimal(rst.getDouble("UnitCostPrice") * rate, 2) + "\" "
                                + "Amount=\"" + ApplicationHelper.formatDecimal((rst.getDouble("UnitCostPrice") * rst.getDouble("Qty") * rate), 2) + "\" ") : "")
                                + "/>\t");

                    }

                }

                // The result set is closed before any totals are written; nothing after this reads
                // it.
                rst.close();

                // HTML totals follow the closed table: page navigation, then a totals header
                // carrying the record count i and a row with totQty.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(sb, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(sb, ApplicationHelper.pageNavHtml(session, db, queryParts, pagedSQL));

                    ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsHeader(session, queryParts, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatDouble((double) i)));
                    ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session, "Total Qty"), ApplicationHelper.formatDouble(totQty)));
                }
                // XML count and quantity totals carry an empty Currency attribute; the
                // per-currency sums below fill it in.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(sb, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatDouble((double) i) + "\"/>");
                    ApplicationHelper.appendHtml(sb, "<Totals Currency=\"\" Name=\"Total Qty\" Value=\"" + ApplicationHelper.formatDecimal(totQty, 2) + "\"/>");
                }

                //******************************************************            
                if (canPrice == 1) {
                    // Writes one Sum (Amount) line per map1 entry in HashMap iteration order,
                    // which is not sorted by currency, and resets each entry after writing it.
                    map1.forEach((key, value) -> {
                        if (rpMode == 1) {
                            ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session, "Sum (Amount)"), ApplicationHelper.formatMoney(value.getTotal(2), session.getCurrencySymbol(value.getCurrency()))));
                        }
                        if (rpMode == 2) {
                            ApplicationHelper.appendHtml(sb, "<Totals    Name=\"Sum (Amount)\"  Currency=\"" + session.getCurrencySymbol(value.getCurrency()) + " \""
                                    + " Value=\"" + ApplicationHelper.formatDecimal(value.getTotal(2), 2) + "\"/> \n");
                        }

                        value.reset();
                        value = null;
                    });

                    // The map is emptied once every sum has been written.
                    map1.clear();
                    map1 = null;
                }

                // Closes the data element opened before the rows; it must remain the last XML
                // appended in this mode.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(sb, "</data>");
                }

                break;
            // Modes 4 and 5 append nothing, so renderPage receives an empty builder for them.
            case 4:

            case 5:

                break;
            default:
                // In case of new report request...
                String autoRun = "";
                // A non-empty autosubmit parameter sets autoRun to 1 in the hidden fields written
                // next.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(req, "autosubmit"))) {
                    autoRun = "1";
                }
                // Hidden fields, the echoed request fields and the form scripts come before the
                // inputs, and the footer scripts come after them.
                ApplicationHelper.writeHiddenFields(sb, session, scriptName,
                        new String[]{"autosubmit", autoRun
                        });
                
                        ApplicationHelper.writeRequestFields(req, sb, session);
                        ApplicationHelper.writeFormScripts(sb, session, scriptName);

                ApplicationHelper.writeLocationInput(sb, session, ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "LocationID")) ? ApplicationHelper.getParamValue(req, "LocationID") : "");


                // Inputs use the parameter names the query branch reads (ID, StockID, Qty,
                // BatchRefNo, Note, WareHouseID) and are prefilled from the request when present;
                // the product picker writes ProductIDs and starts empty.
                ApplicationHelper.writeTextField(sb, session, "ID", ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "ID")) ? ApplicationHelper.getParamValue(req, "ID") : "", ApplicationHelper.translate(session, "Usage Entry") + "-ID");
                ApplicationHelper.writeTextField(sb, session, "StockID", ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "StockID")) ? ApplicationHelper.getParamValue(req, "StockID") : "", ApplicationHelper.translate(session, "Stock") + "-ID");
                ApplicationHelper.writeProductPicker(sb, session, "productpicker", "ProductIDs", "", ApplicationHelper.translate(session, session.getProductLabel()) + "(s)", false);

                ApplicationHelper.writeTextField(sb, session, "Qty", ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "Qty")) ? ApplicationHelper.getParamValue(req, "Qty") : "", ApplicationHelper.translate(session, "Qty"));
                ApplicationHelper.writeTextField(sb, session, "BatchRefNo", ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "BatchRefNo")) ? ApplicationHelper.getParamValue(req, "BatchRefNo") : "", ApplicationHelper.translate(session, "Batch/Ref-No"));
                ApplicationHelper.writeTextField(sb, session, "Note", ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "Note")) ? ApplicationHelper.getParamValue(req, "Note") : "", session.getNoteLabel());
                ApplicationHelper.writePickerField(sb, session, "warehousepicker", "WareHouseID", ApplicationHelper.isPresent(ApplicationHelper.getParam(req, "WareHouseID")) ? ApplicationHelper.getParamValue(req, "WareHouseID") : "", ApplicationHelper.translate(session, session.getWarehouseLabel()));
                ApplicationHelper.writeFooterScripts(sb, session, scriptName);

                break;

        }

        // Single exit for every rpMode; the mode is passed on together with the buffer and the
        // translated page title.
        ApplicationHelper.renderPage(req, response, db, session, ApplicationHelper.translate(session, "View Products Usage"), sb, rpMode);
    }

    // Replaces the five markup-special characters with entities and keeps every other character,
    // so database text can sit in element content and double-quoted attributes. Example: a & "b"
    // <c> becomes a &amp; &quot;b&quot; &lt;c&gt;. Null input returns null.
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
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

    @Override
    public String getServletInfo() {
        return "StockUsageView";
    }
}
