/*
 * Renders raw-material usage records in one of several modes chosen by the rpMode request
 * parameter. Modes 1, 2 and 3 collect filter parameters into a map, have SqlBuilder build the
 * query, append the paging clause and run it once. The loop then emits an HTML table row (mode 1)
 * or a Result element (mode 2) for each record, while counting records, summing quantity and
 * keeping amount totals per currency. Modes 4 and 5 add no content, and any other mode writes a
 * filter form instead. Every path ends by passing the collected content and the mode to
 * ApplicationHelper.renderPage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp-suffixed path map to this one servlet, so links built with
 * either form reach the same code.
 */
@WebServlet(name = "RawM_StockUsageView", urlPatterns = {"/RawM_StockUsageView",
    "/RawM_StockUsageView.jsp"})
public class StockUsageView extends ApplicationServlet
{

    // Access and module checks run first, then a single StringBuilder collects the page body for
    // whichever branch rpMode selects.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session)
    {
        
        // Both checks run before any parameter is read or any query runs; "128,129" and true are
        // passed to the module check as they are.
        ApplicationHelper.checkAccess(request, response, session, conn);
        ApplicationHelper.checkModulePrivilege(request, session, conn, "128,129", true);
         

        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder content = new StringBuilder();
        // The mode decides the output: 1 is an HTML table, 2 is XML-style data, 3 runs the query
        // but appends neither rows nor totals, 4 and 5 add nothing, and any other value writes the
        // filter form.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        if (rpMode == 1 || rpMode == 2 || rpMode == 3)
        {

            String pageTitle = "";
            String startDate = ApplicationHelper.getStartDate(request, session);
            String stopDate = ApplicationHelper.getStopDate(request, session);
            String locationId = ApplicationHelper.getDefaultLocationId(request, session, conn);
            int currencyOpt = ApplicationHelper.getCurrencyOption(request);
            ApplicationHelper.getExtraColumns(currencyOpt);
            String groupby = "";
            String orderby = "";
            String groupbyLbl = "";
            String orderbyLbl = "";
            String noteEl = "";
            String keywordsEl = "";
            String timeEl = "";
            String dateTimeEl = "";

            // Each filter is read with getParam only when the raw parameter has a value; otherwise
            // it becomes "", which the hasText checks below then skip.
            String id = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "ID")) ? ApplicationHelper.getParam(request, "ID") : "";
            String stockId = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "StockID")) ? ApplicationHelper.getParam(request, "StockID") : "";
            String currencyId = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "Currency")) ? ApplicationHelper.getParam(request, "Currency") : "";
            String itemId = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "RawMaterialID")) ? ApplicationHelper.getParam(request, "RawMaterialID") : "";

            String rawMaterialIds = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "RawMaterialIDs")) ? ApplicationHelper.getParam(request, "RawMaterialIDs") : "";
            String note = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "Note")) ? ApplicationHelper.getParam(request, "Note") : "";
            String warehouseId = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "WareHouseID")) ? ApplicationHelper.getParam(request, "WareHouseID") : "";
            String qty = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "Qty")) ? ApplicationHelper.getParam(request, "Qty") : "";
            String unitPrice = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "UnitCostPrice")) ? ApplicationHelper.getParam(request, "UnitCostPrice") : "";
            String batchRefNo = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "BatchRefNo")) ? ApplicationHelper.getParam(request, "BatchRefNo") : "";


            // Only filters with text are put in the map, so SqlBuilder receives keys only for
            // filters the user supplied. Some keys differ from the request names, for example
            // request "ID" is stored as "StockUsageID".
            Map<String, String> params = new HashMap<>();
            if (ApplicationHelper.hasText(id))
            {
                params.put("StockUsageID", id);
            }
            if (ApplicationHelper.hasText(stockId))
            {
                params.put("StockID", stockId);
            }
            if (ApplicationHelper.hasText(locationId))
            {
                params.put("LocationID", locationId);
            }

            // The session's location list is added alongside the single LocationID, so both
            // restrictions can reach the query builder at once.
            if (ApplicationHelper.hasText(session.locationIds))
            {
                params.put("LocationIDs", session.locationIds);
            }

            if (ApplicationHelper.hasText(itemId))
            {
                params.put("RawMaterialID", itemId);
            }
            if (ApplicationHelper.hasText(rawMaterialIds))
            {
                params.put("RawMaterialIDs", rawMaterialIds);
            }
            if (ApplicationHelper.hasText(warehouseId))
            {
                params.put("WareHouseID", warehouseId);
            }
            if (ApplicationHelper.hasText(note))
            {
                params.put("Note", note);
            }
            if (ApplicationHelper.hasText(batchRefNo))
            {
                params.put("BatchRefNo", batchRefNo);
            }
            if (ApplicationHelper.hasText(qty))
            {
                params.put("Qty", qty);
            }
            if (ApplicationHelper.hasText(unitPrice))
            {
                params.put("UnitCostPrice", unitPrice);
            }

            if (ApplicationHelper.hasText(currencyId))
            {
                params.put("Currency", currencyId + "");
            }

            if (ApplicationHelper.hasText(startDate))
            {
                params.put("startDate", startDate);
            }
            if (ApplicationHelper.hasText(stopDate))
            {
                params.put("stopDate", stopDate);
            }
            // The order key is always set to "1", whatever filters are present.
            params.put("orderby", "1");

            // The paging parts supply a modifier placed directly after SELECT and a clause
            // appended after the built query. The resulting itemsql is also reused later for page
            // navigation and the mode 2 header, so all three use the same query.
            QueryParts queryParts = ApplicationHelper.createPaging(request, session);


            String sql;


            sql = "SELECT " + queryParts.selectModifier()
                    + SqlBuilder.rawMaterialUsageQuery(session.getSetting("StockIntakeEditLimit"), params);

            String itemsql = sql + " " + queryParts.fromClause;
            QueryResult results = conn.query(itemsql);

            int records = 0;

            int altRow = 0;

            double sumQty = 0.0;

            // showPrices is 1 only when the session has feature 243. It controls the price header
            // columns, the price cells, the currency totals and the Sum (Amount) lines.
            int showPrices = 0;
            if (session.hasFeature(243))
            {
                showPrices = 1;
            }
            if (rpMode == 1)
            {
                // The header cells must line up one-to-one with the row cells built in the loop.
                // The two price columns appear only when showPrices is 1 and the location column
                // only in office mode 1, the same conditions used for the row cells.
                ApplicationHelper.appendText(content, "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th class=\"notaggregateable\" st=\"1\">" + "ID" + "</th>" + "<th st=\"1\">"
                        + ApplicationHelper.translate(session, "Stock") + ""
                        + " ID</th>"
                        + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time Registered") + "</th>"
                        + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time Used") + "</th>"
                        + "<th st=\"5\">" + ApplicationHelper.translate(session, session.getRawMaterialLabel()) + "</th>"
                        + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Qty") + "</th>"
                        
                        + "  "
                        + (showPrices == 1 ? ("<th   st=\"2\" >" + ApplicationHelper.translate(session, "Cost Price") + "</th>"
                        + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Amount") + "</th>") : "")
                        + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getWarehouseLabel()) + "</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(session, "Batch/Ref") + "</th>"
                        + ((session.getOfficeMode() == 1) ? "<th st=\"0\">" + ApplicationHelper.translate(session, session.getLocationLabel()) + "</th>" : "")
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
            }
            if (rpMode == 2)
            {
                // Mode 2 opens a data element that is closed only at the very end, after the
                // totals. It carries the office mode and the price flag so the consumer knows
                // which optional values apply.
                ApplicationHelper.appendText(content, "<data>" + ApplicationHelper.translate(session, conn, queryParts, itemsql)
                        + "<MO>" + session.getOfficeMode() + "</MO>"
                        + "<CanPrice>" + showPrices + "</CanPrice>");
            }

            // canEdit is the user-level edit right (feature 128); each row can only narrow it,
            // never grant it.
            int canEdit = 0;
            int isIssued = 0;
            if (session.hasFeature(128))
            {
                canEdit = 1;
            }

            // Amount totals are keyed by currency code. In GC mode every row uses code 0, so there
            // is a single total.
            Map<Integer, CurrencyTotals> currencyTotals = new HashMap<>();
            int canEdit_;
            // A single pass over the result set builds the rows and all the running totals, so the
            // results can be closed right after the loop.
            while (results.next())
            {
                //ARrow addition
                if (altRow == 1)
                {
                    altRow = 0;
                } else
                {
                    altRow = 1;
                }
                // records counts the rows returned by itemsql, paging clause included. In mode 2
                // it also serves as the SN attribute, starting at 1.
                records++;

                // The quantity total adds the raw Qty column as stored, not the unit-converted
                // quantity shown in the cells.
                sumQty += results.getDouble("Qty") * 1;
                canEdit_ = canEdit;
                // Edit and delete links need both the user right and the row's Editable flag equal
                // to 1. For example, with canEdit 1 and Editable 0, the row shows no links.
                if (canEdit_ == 1 && results.getInt("Editable") != 1)
                {
                    canEdit_ = 0;
                }

                // The defaults are a rate of 1 and currency code 0. Option 1 (GC) multiplies by
                // the row's ToGCRate and keeps code 0; any other option keeps rate 1 and groups by
                // the row's own Currency. For example, with UnitCostPrice 2.5, Qty 4 and ToGCRate
                // 0.5, GC mode adds 5.0 to key 0, while the other mode adds 10.0 under the row's
                // currency.
                float toGCRate_ = 1;
                int currCode = 0;

                if (showPrices == 1)
                {

                    switch (currencyOpt)
                    {
                        case 1://GC

                            toGCRate_ = results.getFloat("ToGCRate");
                            break;
                        default://ALL
                            currCode = results.getInt("Currency");
                    }

                    // A totals entry is created the first time a currency code is seen, so codes
                    // that never occur produce no total line.
                    CurrencyTotals currTot = currencyTotals.get(currCode);
                    if (currTot == null)
                    {
                        currTot = new CurrencyTotals(currCode);
                        currencyTotals.put(currCode, currTot);
                    }
                    // Slot 2 holds the amount total; it is read back with get(2) when the totals
                    // are written.
                    currTot.add(2, (results.getDouble("UnitCostPrice") * results.getDouble("Qty") * toGCRate_));
                }

                // A fresh converter is created for each row and passed to the quantity formatting.
                // Its getFactor() later scales the HTML unit cost, so that price refers to the
                // same unit as the displayed quantity.
                UnitConverter measureConverter = new UnitConverter(1);

                /*Get Proper measure quantity and value*/
                String measureQty = ApplicationHelper.formatQuantityWithUnits(
                        results.getDouble("Qty"),
                        results.getString("Measure"),
                        results.getString("MeasureC"),
                        measureConverter);

                // Free-text columns (note, warehouse, batch reference, office location) go through
                // escapeMarkup, while ID columns are inserted as returned. Each date cell joins
                // the date and time columns with a space before formatting.
                if (rpMode == 1)
                {
                    ApplicationHelper.appendText(content, "<tr>"
                            + "<td>" + results.getString("ID")
                            + (canEdit_ == 1 ? ("                   " + "<a href=\"" + "RawM_StockUsageEdit.jsp" + "?_durl=1&ID=" + results.getString("ID") + "\" title=\"" + "Edit " + " " + session.getRawMaterialLabel() + " Usage with ID:" + results.getString("ID") + "\"" + ">"
                            + "                   " + "<i class=\"taskicon fa fa-pencil\"/>" + "                   " + "</a>"
                            + "" + "<a   href=\"" + "RawM_StockUsageDel?ID=" + results.getString("ID") + "\"   title=\"" + ApplicationHelper.translate(session, "Delete  " + session.getRawMaterialLabel() + " Usage with") + " ID:" + results.getString("ID") + "\">" + "                   " + "<i class=\"taskicon red fa fa-times \"  />" + "</a>") : "") + "\t"
                            + "</td>"
                            + "<td>" + "<a href=\"" + "RawM_StockCard.jsp?_durl=1&ID=" + results.getString("StockID") + "\" title=\"View Stock Card/History with ID:" + results.getString("StockID") + "\"" + ">" + results.getString("StockID") + "</a>" + "</td>"
                            + "<td>" + ApplicationHelper.formatDateTime(session.timeZone, session.getDateFormat(), results.getString("DateTime") + " " + results.getString("DateTime_")) + "</td>"
                            + "<td>" + ApplicationHelper.formatDateTime(session.timeZone, session.getDateFormat(), results.getString("DateEntry") + " " + results.getString("DateEntry_")) + "</td>"
                            + "<td>" + results.getString("RawMaterialID") + " : " + escapeMarkup(results.getString("Note")) + "</td>"
                            + "<td>" + measureQty + "</td>"
                            + (showPrices == 1 ? ("<td>" + ApplicationHelper.formatCurrency(results.getDouble("UnitCostPrice") * toGCRate_ * measureConverter.getFactor(), session.getCurrencySymbol(currCode)) + "</td>"
                            + "<td>" + ApplicationHelper.formatCurrency(results.getDouble("UnitCostPrice") * results.getDouble("Qty") * toGCRate_, session.getCurrencySymbol(currCode)) + "</td>") : "")
                            + "<td>" + escapeMarkup(results.getString("WareHouse")) + "</td>"
                            + "<td>" + "<a "
                            + "href=\"" + "RawM_StockUsagePrinter.jsp?_durl=1&BatchID=" + results.getString("BatchID") + "\" title=\"" + session.getRawMaterialLabel() + " Usage" + " - " + escapeMarkup(results.getString("BatchRefNo")) + "\" >"
                            + "" + escapeMarkup(results.getString("BatchRefNo")) + "</a>" + "</td>"
                            + ((session.getOfficeMode() == 1) ? ("<td>" + escapeMarkup(results.getString("OfficeLocation")) + "</td>") : "")
                            + "" + "</tr>");
                }
                // The XML unit cost is multiplied only by the rate, not the converter factor, and
                // Qty is written to 2 decimals, so these values can differ from the HTML cells for
                // the same row.
                if (rpMode == 2)
                {
                    ApplicationHelper.appendText(content, "<Result "
                            + "SN=\"" + records + "\" "
                            + "ID=\"" + results.getString("ID") + "\" "
                            + "StockID=\"" + results.getString("StockID") + "\" "
                            + "DateTime=\"" + ApplicationHelper.formatDateTime(session.timeZone, session.getDateFormat(), results.getString("DateTime") + " " + results.getString("DateTime_")) + "\" "
                            + "DateTimeUsed=\"" + ApplicationHelper.formatDateTime(session.timeZone, session.getDateFormat(), results.getString("DateEntry") + " " + results.getString("DateEntry_")) + "\" "
                            + "RawMaterialID=\"" + results.getString("RawMaterialID") + "\" "
                            + "Measure=\" " + escapeMarkup(results.getString("Measure")) + "\" "
                            + "Note=\"" + escapeMarkup(results.getString("Note")) + "\" "
                            + "Qty=\"" + ApplicationHelper.formatDecimal(results.getDouble("Qty"), 2) + "\" "
                            + "OfficeLocation=\"" + escapeMarkup(results.getString("OfficeLocation")) + "\" "
                            + "WareHouse=\"" + escapeMarkup(results.getString("WareHouse")) + "\" "
                            + "BatchRefNo=\"" + escapeMarkup(results.getString("BatchRefNo")) + "\" "
                            + "CanEdit=\"" + canEdit_ + "\" "
                            + "Currency=\"" + session.getCurrencySymbol(currCode) + " \" \n"
                            + "UnitCostPrice=\"" + ApplicationHelper.formatDecimal(results.getDouble("UnitCostPrice") * toGCRate_, 2) + "\" "
                            + "Amount=\"" + ApplicationHelper.formatDecimal(results.getDouble("UnitCostPrice") * results.getDouble("Qty") * toGCRate_, 2) + "\" "
                            + "/>\t");
                }
            }
            // The result set is closed before the totals are written; nothing after this point
            // reads rows.
            results.close();
            if (rpMode == 1)
            {
                ApplicationHelper.appendText(content, "</tbody>"
                        + "</table>"
                        + "</div>");
                // Page navigation is built from the same itemsql, so it pages over exactly the
                // query that produced these rows.
                ApplicationHelper.appendText(content, ApplicationHelper.pageNavHtml(session, conn, queryParts, itemsql));
                // -------------------Start of Total Records Section
                ApplicationHelper.appendText(content, ApplicationHelper.buildTotalsHeader(session, queryParts,
                        ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"),
                        ApplicationHelper.formatNumber(records)));
                // HTML totals format the quantity with formatNumber, while mode 2 below writes it
                // with 2 decimals.
                ApplicationHelper.appendText(content, ApplicationHelper.buildTotalsHeader(session,
                        ApplicationHelper.translate(session, "Total Qty"),
                        ApplicationHelper.formatNumber(sumQty)));
            }
            if (rpMode == 2)
            {
                // Both count and quantity totals carry an empty Currency attribute because they
                // are not tied to any currency.
                ApplicationHelper.appendText(content, "<Totals Currency=\"" + "" + "\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatNumber(records) + "\"/>");
                ApplicationHelper.appendText(content, "<Totals Currency=\"" + "" + "\" Name=\"Total Qty\" Value=\"" + ApplicationHelper.formatDecimal(sumQty, 2) + "\"/>");
            }

            //Prices
            if (showPrices == 1)
            {

                // One Sum (Amount) line is written per currency key. HashMap iteration order is
                // unspecified, so the order of these lines is not fixed when several currencies
                // occur.
                currencyTotals.forEach((id_, currTot) ->
                {
                    if (rpMode == 1)
                    {
                        ApplicationHelper.appendText(content, ApplicationHelper.buildTotalsHeader(session,
                                ApplicationHelper.translate(session, "Sum (Amount)"),
                                ApplicationHelper.formatCurrency(currTot.get(2), session.getCurrencySymbol(currTot.getCurrency()))));
                    }
                    if (rpMode == 2)
                    {
                        ApplicationHelper.appendText(content, "<Totals "
                                + "   Name=\"Sum (Amount)\" "
                                + " Currency=\"" + session.getCurrencySymbol(currTot.getCurrency()) + " \""
                                + " Value=\"" + ApplicationHelper.formatDecimal(currTot.get(2), 2) + "\"/>"
                                + " \n");
                    }

                    // Each total is reset after output and the map is cleared afterwards, so no
                    // amount remains held once the page is built.
                    currTot.reset();
                });
                currencyTotals.clear();
            }

            //End price totals both on screen
            //END OF TOTALS
            if (rpMode == 2)
            {
                // This closes the data element opened before the loop; mode 2 output is complete
                // only after this append.
                ApplicationHelper.appendText(content, "</data>");
            }
        } else if (rpMode != 4 && rpMode != 5)
        {
            // modes 4 and 5 render the page without further content

            ApplicationHelper.writeFormHeader(content, session, scriptName, new String[]{"autosubmit", ApplicationHelper.hasText(ApplicationHelper.getRawParam(request, "autosubmit")) ? "1" : ""});
            // Form fields are prefilled from the current request, so submitting the form reopens
            // it with the same filter values.
            ApplicationHelper.writeRequestParams(request, content, session);
            ApplicationHelper.writeTitleBar(content, session, scriptName);

            // This branch reads LocationID straight from the request, whereas the report branch
            // uses getDefaultLocationId.
            String locationId = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "LocationID")) ? ApplicationHelper.getParam(request, "LocationID") : "";
            ApplicationHelper.writeLocationField(content, session, locationId);
            String valueId = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "ID")) ? ApplicationHelper.getParam(request, "ID") : "";
            ApplicationHelper.writeInputField(content, session, "ID", valueId, ApplicationHelper.translate(session, "Usage Entry") + "-ID");
            String stockItemId = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "StockID")) ? ApplicationHelper.getParam(request, "StockID") : "";
            ApplicationHelper.writeInputField(content, session, "StockID", stockItemId, ApplicationHelper.translate(session, session.getRawMaterialLabel()) + " " + ApplicationHelper.translate(session, "Stock") + "-ID");
            
            // The material picker always starts with an empty value, unlike the other fields, so
            // the RawMaterialIDs previously chosen are not shown again.
            ApplicationHelper.writePickerField(content, session, "rawmaterialpicker", "RawMaterialIDs", "", ApplicationHelper.translate(session, session.getRawMaterialLabel()) + "(s)", false);
            String itemQty = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "Qty")) ? ApplicationHelper.getParam(request, "Qty") : "";
            ApplicationHelper.writeInputField(content, session, "Qty", itemQty, ApplicationHelper.translate(session, "Qty"));
            String batchRef = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "BatchRefNo")) ? ApplicationHelper.getParam(request, "BatchRefNo") : "";
            ApplicationHelper.writeInputField(content, session, "BatchRefNo", batchRef, ApplicationHelper.translate(session, "Batch/Ref-No"));
            String note = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "Note")) ? ApplicationHelper.getParam(request, "Note") : "";
            ApplicationHelper.writeInputField(content, session, "Note", note, ApplicationHelper.translate(session, "Notes"));

            String wareHouseId = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "WareHouseID")) ? ApplicationHelper.getParam(request, "WareHouseID") : "";

            ApplicationHelper.writeSelectField(content, session, "warehousepicker", "WareHouseID", wareHouseId, ApplicationHelper.translate(session, session.getWarehouseLabel()));
      
            ApplicationHelper.writeFooter(content, session, scriptName);
        }
        // This call runs for every mode, including 4 and 5, whose content stays empty; rpMode is
        // passed on with the content.
        ApplicationHelper.renderPage(request, response, conn, session, ApplicationHelper.translate(session, "View RawMaterials Usage"), content, rpMode);
        
    }

    // Replaces &, <, >, " and ' with their entities and copies every other character unchanged.
    // For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input returns null, which
    // string concatenation in the callers renders as the text "null".
    private static String escapeMarkup(String value)
    {
        if (value == null)
        {
            return null;
        }
        // The builder starts at the input length; each replaced character adds more than one
        // character, so the builder may grow.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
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
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    // Returns the same name the servlet is registered under.
    @Override
    public String getServletInfo()
    {
        return "RawM_StockUsageView";
    }
}
