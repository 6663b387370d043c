/*
 * Serves a page that lists stock returned inwards into a warehouse, or shows the form that
 * searches them, depending on the integer request parameter rpMode. Modes 1 to 3 read the search
 * filters from the request into a map, page the query built by SqlBuilder, and walk the result
 * rows once. In that pass they write either an HTML table (mode 1) or an XML document (mode 2)
 * into a shared StringBuilder and sum quantity and amount per currency. Any other mode except 4
 * and 5 writes the search form into the same builder. Every mode ends by handing the builder and
 * rpMode to ApplicationHelper.renderResponse.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Show Returns into warehouse
 */
@WebServlet(name = "StockIntakeReturnInwardView", urlPatterns
        = {"/StockIntakeReturnInwardView", "/StockIntakeReturnInwardView.jsp"})
public class StockIntakeReturnInwardView extends ApplicationServlet {

    // Builds the whole page body in listInTable and renders it once at the end, so each branch
    // only appends markup and never writes to the response itself.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {

        // Both access checks run before any parameter is read or any query is run, so every mode,
        // the search form included, is gated the same way.
        ApplicationHelper.checkAccess(request, response, session, conn);
        ApplicationHelper.checkModulePrivilege(request, session, conn, "135,138,134,137", true);
        // The script name becomes the form target and the prefix of the form id in the default
        // branch.
        String scriptName = ApplicationHelper.getScriptName(request);

        String message = "";
        StringBuilder listInTable = new StringBuilder();

        // These are assigned only inside the search branch; the form branch reads its sticky
        // values straight from the request instead.
        String vsStartDate;
        String vsStopDate;
        String vsLocationID;
        String vsSearchValue = "";
        String vsDateObject = "";
        /* For Search Forms */
        String vsID;
        String vsStockID;
        String vsStockBatchID;
        String vsCustomerID;
        String vsProduct;
        String vsProductID;
        String vsWareHouseID;
        String vsBatchRefNo;
        String vsNotes;
        String vsCurrency;

        // Selects the output: 1 gives an HTML table, 2 gives XML, 3 runs the same query and totals
        // but appends no markup, 4 and 5 append nothing, and any other value shows the search
        // form.
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        /* For Operation Forms */
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                /* Read Startdate Enddate search values*/
                vsStartDate = ApplicationHelper.getStartDate(request, session);
                vsStopDate = ApplicationHelper.getStopDate(request, session);
                // The location is resolved against the module codes "135,138", the same list the
                // form's location select is built with.
                vsLocationID = ApplicationHelper.getLocationId(request, session, conn, "135,138");
                // The currency option decides both the rate that prices are multiplied by and how
                // the totals are grouped in the row loop.
                int currencyOption = ApplicationHelper.getCurrencyOption(request);
                ApplicationHelper.getExtraColumns(currencyOption);

                vsStockID = "";
                vsStockBatchID = "";
                vsCustomerID = "";
                vsProduct = "";
                vsProductID = "";
                vsWareHouseID = "";
                vsBatchRefNo = "";
                vsNotes = "";
                vsCurrency = "";
                int iMode = 1;
                // A ShowDeleted value of 1 lists deleted records instead of actual ones, and
                // further down it also switches editing off for every row.
                boolean vbShowDeleted = ApplicationHelper.getFlagParameter(request, "ShowDeleted") == 1;

                // Which date column the start/stop range filters on defaults to DateRegistered;
                // the form's radio buttons offer DateRegistered or DatePurchased.
                vsDateObject = "DateRegistered";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "DateObject"))) {
                    vsDateObject = ApplicationHelper.getCleanParameter(request, "DateObject");
                }

                // Each filter is read with getCleanParameter only when it is set, and otherwise
                // stays an empty string, which keeps it out of the search map below.
                if (ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "ID"))) {
                    vsID = ApplicationHelper.getCleanParameter(request, "ID");
                } else {
                    vsID = "";
                }

                if (ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "StockID"))) {
                    vsStockID = ApplicationHelper.getCleanParameter(request, "StockID");
                }

                if (ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "CustomerID"))) {
                    vsCustomerID = ApplicationHelper.getCleanParameter(request, "CustomerID");
                }

                if (ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "Product"))) {
                    vsProduct = ApplicationHelper.getCleanParameter(request, "Product");
                }

                if (ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "ProductID"))) {
                    vsProductID = ApplicationHelper.getCleanParameter(request, "ProductID");
                }

                if (ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "WareHouseID"))) {
                    vsWareHouseID = ApplicationHelper.getCleanParameter(request, "WareHouseID");
                }

                if (ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "Currency"))) {
                    vsCurrency = ApplicationHelper.getCleanParameter(request, "Currency");
                }

                if (ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "Notes"))) {
                    vsNotes = ApplicationHelper.getCleanParameter(request, "Notes");
                }

                if (ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "BatchRefNo"))) {
                    vsBatchRefNo = ApplicationHelper.getCleanParameter(request, "BatchRefNo");
                }

                // Only non-empty values are put in the map, so SqlBuilder sees a key only for a
                // filter that was actually given; the key names are what the query builder reads.
                Map<String, String> vaSearchContent = new HashMap<String, String>();
                if (ApplicationHelper.isNotEmpty(vsID)) {
                    vaSearchContent.put("ID", vsID);
                }

                if (ApplicationHelper.isNotEmpty(vsStockID)) {
                    vaSearchContent.put("StockID", vsStockID);
                }

                if (ApplicationHelper.isNotEmpty(vsCustomerID)) {
                    vaSearchContent.put("CustomerID", vsCustomerID);
                }

                if (ApplicationHelper.isNotEmpty(vsLocationID)) {
                    vaSearchContent.put("LocationID", vsLocationID);
                }

                // The session's location list is added independently of the chosen LocationID, so
                // both keys can reach the query together.
                if (ApplicationHelper.isNotEmpty(session.locationIds)) {
                    vaSearchContent.put("LocationIDs", session.locationIds);
                }

                if (ApplicationHelper.isNotEmpty(vsProductID)) {
                    vaSearchContent.put("ProductID", vsProductID);
                }

                if (ApplicationHelper.isNotEmpty(vsProduct)) {
                    vaSearchContent.put("Product", vsProduct);
                }

                if (ApplicationHelper.isNotEmpty(vsWareHouseID)) {
                    vaSearchContent.put("WareHouseID", vsWareHouseID);
                }

                if (ApplicationHelper.isNotEmpty(vsNotes)) {
                    vaSearchContent.put("Notes", vsNotes);
                }

                if (ApplicationHelper.isNotEmpty(vsBatchRefNo)) {
                    vaSearchContent.put("BatchRefNo", vsBatchRefNo);
                }

                if (ApplicationHelper.isNotEmpty(vsCurrency)) {
                    vaSearchContent.put("Currency", vsCurrency + "");
                }

                if (ApplicationHelper.isNotEmpty(vsStartDate)) {
                    vaSearchContent.put("startDate", vsStartDate);
                }

                if (ApplicationHelper.isNotEmpty(vsStopDate)) {
                    vaSearchContent.put("stopDate", vsStopDate);
                }

                if (ApplicationHelper.isNotEmpty(vsDateObject)) {
                    vaSearchContent.put("DateObject", vsDateObject);
                }

                // The sort key is fixed at "1" for every search, whatever filters are present.
                vaSearchContent.put("orderby", "1");

                // The paging parts supply the SELECT prefix and the trailing limit clause that
                // wrap the query body below.
                QueryParts queryParts = ApplicationHelper.createPaging(request, session);

                // The edit-limit setting is passed to the query builder, and the row loop reads an
                // Editable column, so which rows can be deleted depends on that query.
                String sqlQuery = "SELECT " + queryParts.getSelectPrefix() + SqlBuilder.stockReturnInwardQuery(session.getSetting("StockIntakeEditLimit"), vbShowDeleted, vaSearchContent);
                sqlQuery += " " + queryParts.limitClause;

                // The same sqlQuery text is also passed later to the paging helpers, so it must
                // stay the full query including the limit clause.
                QueryResult aoResults = conn.executeQuery(sqlQuery);

                int iRecCnt = 0;

                // Privilege 243 gates all price data: the Unit Price and Amount columns, the XML
                // price attributes, and the per-currency quantity and amount totals.
                int canPrice = 0;
                if (session.hasPrivilege(243)) {
                    canPrice = 1;
                }

                // The header's optional price and office columns use the same conditions as the
                // row cells below; changing one side without the other shifts every column.
                if (rpMode == 1) {
                    ApplicationHelper.append(listInTable, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">BID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Batch/Ref") + "</th>"
                            + "<th class=\"notaggregateable\" st=\"1\">RID</th>"
                            + "<th  st=\"4\">" + ApplicationHelper.translate(session, "Date Registered") + "</th>"
                            + "<th st=\"3\">" + ApplicationHelper.translate(session, "Date Returned") + "</th>"
                            + "<th st=\"1\">" + ApplicationHelper.translate(session, "Stock") + " ID</th>"
                            + "<th  st=\"0\">" + ApplicationHelper.translate(session, session.getCustomerLabel()) + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getProductLabel()) + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + ApplicationHelper.translate(session, "Qty") + "</th>"
                            + ((canPrice == 1) ? "<th st=\"2\">" + ApplicationHelper.translate(session, "Unit Price") + "</th><th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Amount") + "</th>" : "")
                            + "<th  st=\"0\">" + ApplicationHelper.translate(session, session.getWarehouseLabel()) + "</th>"
                            + ((session.getMultiOfficeMode() == 1) ? "<th st=\"0\">" + ApplicationHelper.translate(session, session.getOfficeLocationLabel()) + "</th>" : "")
                            + "<th st=\"5\">" + ApplicationHelper.translate(session, "Reg. By") + "</th> "
                            + "<th st=\"0\">" + session.getNotesLabel() + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                    );
                }

                // The XML document opens with paging data, the multi-office flag and the price
                // flag, so a client can tell which optional attributes to expect on each Result.
                if (rpMode == 2) {
                    ApplicationHelper.append(listInTable, "<data>");
                    ApplicationHelper.append(listInTable, ApplicationHelper.getPagingXml(session, conn, queryParts, sqlQuery));
                    ApplicationHelper.append(listInTable, "<MO>" + session.getMultiOfficeMode() + "</MO>");
                    ApplicationHelper.append(listInTable, "<CanPrice>" + canPrice + "</CanPrice>");
                }

                // Rows can be offered for deletion only with privilege 136.
                int vnEdittable = 0;

                if (session.hasPrivilege(136)) {
                    vnEdittable = 1;
                }

                // Deleted records are never editable, even with the privilege; for example, a user
                // holding 136 who picks Deleted Records gets no delete links and CanEdit="0"
                // everywhere.
                if (vbShowDeleted) {
                    vnEdittable = 0;
                }

                int iLocRecCnt = 0;

                // Holds one running total per currency id, created lazily the first time a row
                // with that id is seen.
                Map<Integer, CurrencyTotals> aoTotals = new HashMap<Integer, CurrencyTotals>();
                while (aoResults.next()) {
                    iRecCnt = iRecCnt + 1;

                    // A row is editable only when the page allows editing and the query's Editable
                    // column is 1 for that row.
                    int vnRowEditable = ((vnEdittable == 1) && (aoResults.getInt("Editable") == 1)) ? 1 : 0;
                    // The defaults give rate 1 and currency id 0, so without price privilege the
                    // price values stay unconverted and no totals bucket is touched.
                    float mfForeignRate = 1f;
                    int fGPriceCurrencyID = 0;

                    if (canPrice == 1) {

                        CurrencyTotals loTot;
                        // With option 1 every row is scaled by its ToGCRate and keeps id 0, so all
                        // rows land in one bucket; otherwise the rate stays 1 and rows are grouped
                        // by their own Currency column, one bucket per distinct value.
                        switch (currencyOption) {
                            case 1: // converted to the general currency
                                mfForeignRate = aoResults.getFloat("ToGCRate");
                                break;
                            default: // sums currencies separately
                                fGPriceCurrencyID = aoResults.getInt("Currency");
                                break;
                        }

                        // Looks up the bucket for this currency and adds it to the map on first
                        // use, so later rows with the same id accumulate into it.
                        loTot = aoTotals.get(fGPriceCurrencyID);

                        if (loTot == null) {
                            loTot = new CurrencyTotals(fGPriceCurrencyID);
                            aoTotals.put(fGPriceCurrencyID, loTot);
                        }

                        // quantity total
                        float vnQtyRec = aoResults.getDecimal("Qty");
                        // Slot 1 of the bucket sums quantity, which the summary later prints as
                        // Sum (Qty).
                        loTot.add(1, vnQtyRec);
                        // amount total
                        float vnAmountRec = aoResults.getDecimal("SellingPrice") * aoResults.getDecimal("Qty") * mfForeignRate;
                        // Slot 2 sums the converted amount: a row with SellingPrice 2.5, Qty 4 and
                        // rate 1.1 adds 11.0.
                        loTot.add(2, vnAmountRec);

                    }

                    // Builds one table row per record in the same column order as the header; the
                    // delete link in the first cell appears only for an editable row.
                    if (rpMode == 1) {
                        ApplicationHelper.append(listInTable, "<tr>"
                                + "<td>" + aoResults.getString("BatchID")
                                + (vnRowEditable == 1 ? "<a   href=\"StockIntakeReturnInwardDelBatch?BatchID=" + aoResults.getString("BatchID") + "\"   title=\"" + ApplicationHelper.translate(session, "Delete  Batch " + session.getCustomerLabel() + " Returned-Inwards with") + " BatchID:" + aoResults.getString("BatchID") + "\">" + "                   <i class=\"taskicon red fa fa-times \"  />" + "</a>" : "")
                                + "\t</td>"
                                + "<td><a  href=\"StockIntakeReturnInwardPrinter.jsp?_durl=1&BatchID=" + aoResults.getString("BatchID") + "\" title=\"" + session.getCustomerLabel() + " Returned-Inwards - " + escapeText(aoResults.getString("BatchRefNo")) + "\" >" + escapeText(aoResults.getString("BatchRefNo")) + "</a></td>"
                                + "<td>" + aoResults.getString("ID") + "</td>"
                                + "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), aoResults.getString("DateRegistered") + " " + aoResults.getString("DateRegistered_")) + "</td>"
                                + "\t\t<td>" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), aoResults.getString("DatePurchased"), aoResults.getString("DateRegistered_")) + "</td>"
                                + "<td>" + escapeText(aoResults.getString("StockID")) + "</td>"
                                + "<td><a  href=\"Cust_Details.jsp?_durl=1&ID=" + escapeText(aoResults.getString("CustomerID")) + "\" title=\"" + session.getCustomerLabel() + " Details with ID:" + escapeText(aoResults.getString("CustomerID")) + "\">"
                                + "" + escapeText(aoResults.getString("CustomerNameMerged")) + ""
                                + "</a>"
                                + "</td>"
                                + "<td>" + escapeText(aoResults.getString("Product")) + "</td>"
                                + "<td>" + ApplicationHelper.formatQuantity(aoResults.getDecimal("Qty"), aoResults.getString("Measure")) + "</td>"
                                + ((canPrice == 1) ? "<td>"
                                        + ApplicationHelper.formatMoney(aoResults.getDecimal("SellingPrice") * mfForeignRate, session.getCurrencyName(fGPriceCurrencyID))
                                        + "</td><td>"
                                        + ApplicationHelper.formatMoney(aoResults.getDecimal("SellingPrice") * aoResults.getDecimal("Qty") * mfForeignRate, session.getCurrencyName(fGPriceCurrencyID))
                                        + "</td>" : "")
                                + "<td>" + escapeText(aoResults.getString("WareHouse")) + "</td>"
                                + ((session.getMultiOfficeMode() == 1) ? "<td>" + escapeText(aoResults.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>" + aoResults.getString("UserID") + " : " + escapeText(session.getUserName(aoResults.getInt("UserID"))) + "</td>"
                                + "<td>" + escapeText(aoResults.getString("Notes")) + "</td>"
                                + "</tr>");
                    }

                    // Builds one self-closing Result element per record; SN is the running count
                    // within this result set, starting at 1.
                    if (rpMode == 2) {
                        ApplicationHelper.append(listInTable, "<Result"
                                + " SN=\"" + iRecCnt + "\""
                                + " ID=\"" + aoResults.getString("ID") + "\""
                                + " isProduction=\"" + aoResults.getInt("isProduction") + ""
                                + "\" DatePurchased=\"" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), aoResults.getString("DatePurchased"), aoResults.getString("DateRegistered_")) + "\""
                                + " StockID=\"" + escapeText(aoResults.getString("StockID")) + "\""
                                + " CustomerID=\"" + escapeText(aoResults.getString("CustomerID")) + "\""
                                + " Customer=\"" + escapeText(aoResults.getString("Customer")) + "\""
                                + " CustomerName=\"" + escapeText(aoResults.getString("CustomerNameMerged")) + "\""
                                + " Product=\"" + escapeText(aoResults.getString("Product")) + "\""
                                + " Measure=\" " + escapeText(aoResults.getString("Measure")) + "\""
                                + " ProductID=\"" + escapeText(aoResults.getString("ProductID")) + "\""
                                + " Qty=\"" + ApplicationHelper.formatDecimal(aoResults.getDecimal("Qty"), 2) + "\""
                                + " Notes=\"" + escapeText(aoResults.getString("Notes")) + "\""
                                + " BatchRefNo=\"" + escapeText(aoResults.getString("BatchRefNo")) + "\""
                                + " WareHouse=\"" + escapeText(aoResults.getString("WareHouse")) + "\""
                                + " OfficeLocation=\"" + escapeText(aoResults.getString("OfficeLocation")) + "\""
                                + " DateRegistered=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), aoResults.getString("DateRegistered") + " " + aoResults.getString("DateRegistered_")) + "\""
                                + " CanEdit=\"" + vnRowEditable + "\""
                                + " UserID=\"" + aoResults.getString("UserID") + " : " + escapeText(session.getUserName(aoResults.getInt("UserID"))) + "\" "
                                + ((canPrice == 1) ? (""
                                        + "UnitCostPrice=\"" + ApplicationHelper.formatDecimal(aoResults.getDecimal("UnitCostPrice") * mfForeignRate, 2) + "\" "
                                        + "SellingPrice=\"" + ApplicationHelper.formatDecimal(aoResults.getDecimal("SellingPrice") * mfForeignRate, 2) + "\" "
                                        + "Amount=\"" + ApplicationHelper.formatDecimal(aoResults.getDecimal("SellingPrice") * aoResults.getDecimal("Qty") * mfForeignRate, 2) + "\" "
                                        + "Currency=\"" + session.getCurrencyName(fGPriceCurrencyID) + "\" ") : "")
                                + "/>"
                        );
                    }
                }

                // The result set is fully read by now; the totals below come from the counters and
                // buckets collected in the loop, not from further reads.
                aoResults.close();

                // The table is closed before the paging controls and the record-count row are
                // appended, so they render beneath it.
                if (rpMode == 1) {
                    ApplicationHelper.append(listInTable, "</tbody></table></div>");
                    ApplicationHelper.append(listInTable, ApplicationHelper.getPagingHtml(session, conn, queryParts, sqlQuery));
                    ApplicationHelper.append(listInTable, ApplicationHelper.getPagedSummaryRow(session, queryParts, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber((double) iRecCnt)));

                }

                // The record-count total is always written in XML, with an empty Currency
                // attribute, even when no price totals follow.
                if (rpMode == 2) {
                    ApplicationHelper.append(listInTable, "<Totals Currency=\"\" Name=\"Total Return Inwards\" Value=\"" + ApplicationHelper.formatNumber((double) iRecCnt) + "\"/>");

                }

                // Price totals are written only when the price privilege was held, which is also
                // the only case in which buckets were filled.
                if (canPrice == 1) {

                    // rpMode and listInTable are read inside this lambda, so they must stay
                    // effectively final; each bucket yields a quantity sum and an amount sum named
                    // with its currency.
                    aoTotals.forEach((t, loTot) -> {
                        if (rpMode == 1) {
                            ApplicationHelper.append(listInTable, ApplicationHelper.getSummaryRow(session, ApplicationHelper.translate(session, "Sum (Qty)"), ApplicationHelper.formatNumber(loTot.get(1))));
                            ApplicationHelper.append(listInTable, ApplicationHelper.getSummaryRow(session, ApplicationHelper.translate(session, "Sum (Amount)"), ApplicationHelper.formatMoney(loTot.get(2), session.getCurrencyName(loTot.getCurrencyId()))));

                        }
                        if (rpMode == 2) {
                            ApplicationHelper.append(listInTable, "<Totals "
                                    + "   Name=\"Sum (Qty)\""
                                    + " Value=\"" + ApplicationHelper.formatDecimal(loTot.get(1), 2) + "\" />"
                                    + "<Totals   "
                                    + " Name=\"Sum (Amount)\" "
                                    + " Currency=\"" + session.getCurrencyName(loTot.getCurrencyId()) + " \""
                                    + " Value=\"" + ApplicationHelper.formatDecimal(loTot.get(2), 2) + "\"/> \n"
                            );
                        }
                        // Each bucket is reset once its totals are written.
                        loTot.reset();
                        loTot = null;
                    });
                    // The map is emptied after all its totals are written.
                    aoTotals.clear();
                    aoTotals = null;
                }

                // Closes the data root opened before the rows; it must come after every Result and
                // Totals element.
                if (rpMode == 2) {
                    ApplicationHelper.append(listInTable, "</data>");
                }

                break;
            // These modes append nothing, so renderResponse receives an empty body.
            case 4:
            case 5:
                break;
            // Search form: each field is refilled from the request when that parameter is set, so
            // after a submit the form keeps the values just searched with.
            default:

                /* Entry way & Populate Config */
                ApplicationHelper.openForm(
                        listInTable,
                        session,
                        scriptName,
                        new String[]{
                            "autosubmit",
                            (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "autosubmit")) ? "1" : ""),
                            "id",
                            scriptName + "Stockintakeviewform"
                        }
                );

                // The common fields are added before the page's own filters, so they appear first
                // in the form.
                ApplicationHelper.addCommonFields(request, listInTable, session);

                // The radio buttons always render with DateRegistered checked, matching the
                // default the search branch uses when DateObject is not sent.
                ApplicationHelper.addFormRow(listInTable,
                        session,
                        ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "parameter") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  checked    />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DatePurchased\"  />Date Returned \n");

                // The currency select carries the Currency parameter, which the search branch puts
                // into the filter map as "Currency".
                ApplicationHelper.addCurrencySelect(listInTable,
                        session,
                        ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "Currency")) ? ApplicationHelper.getCleanParameter(request, "Currency") : ""
                );
                ApplicationHelper.addLocationSelect(listInTable,
                        session,
                        ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "LocationID")) ? ApplicationHelper.getCleanParameter(request, "LocationID") : "",
                        "135,138"
                );

                ApplicationHelper.addTextField(listInTable, session, "ID",
                        ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "ID")) ? ApplicationHelper.getCleanParameter(request, "ID") : "",
                        ApplicationHelper.translate(session, "Return Inwards") + "-ID"
                );

                ApplicationHelper.addTextField(listInTable, session, "StockID",
                        ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "StockID")) ? ApplicationHelper.getCleanParameter(request, "StockID") : "",
                        ApplicationHelper.translate(session, "Stock") + "-ID");
                ApplicationHelper.addTextField(listInTable, session, "BatchRefNo",
                        ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "BatchRefNo")) ? ApplicationHelper.getCleanParameter(request, "BatchRefNo") : "",
                        ApplicationHelper.translate(session, "Batch/Ref-No")
                );
                ApplicationHelper.addTextField(listInTable, session, "Notes",
                        ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "Notes")) ? ApplicationHelper.getCleanParameter(request, "Notes") : "",
                        session.getNotesLabel()
                );

                ApplicationHelper.addPicker(listInTable,
                        session,
                        "customerpicker",
                        "CustomerID",
                        ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "CustomerID")) ? ApplicationHelper.getCleanParameter(request, "CustomerID") : "",
                        ApplicationHelper.translate(session, session.getCustomerLabel()) + "-ID"
                );

                ApplicationHelper.addPicker(listInTable,
                        session,
                        "warehousepicker",
                        "WareHouseID",
                        ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "WareHouseID")) ? ApplicationHelper.getCleanParameter(request, "WareHouseID") : "",
                        ApplicationHelper.translate(session, session.getWarehouseLabel())
                );

                ApplicationHelper.addPicker(listInTable,
                        session, "productpicker",
                        "ProductID",
                        ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "ProductID")) ? ApplicationHelper.getCleanParameter(request, "ProductID") : "",
                        ApplicationHelper.translate(session, session.getProductLabel())
                );

                // The select's value is read back as the ShowDeleted flag; 0 shows actual records
                // and 1 shows deleted ones with editing switched off.
                ApplicationHelper.addFormRow(listInTable,
                        session,
                        ApplicationHelper.translate(session, "Records to show"),
                        "<select class=\"form-control\" name=\"" + ("ShowDeleted") + "\">"
                        + "<option value=\"" + "0" + "\"  selected >" + ApplicationHelper.translate(session, "Actual Records") + "</option>"
                        + "<option value=\"" + "1" + "\"  >" + ApplicationHelper.translate(session, "Deleted Records") + "</option>"
                        + "</select>"
                );
                // Closes the form opened with openForm above; the fields between them form its
                // body.
                ApplicationHelper.closeForm(listInTable, session, scriptName);

                break;
        }

        // The title and the buffered body go to one render call, and rpMode is passed along with
        // them.
        ApplicationHelper.renderResponse(request,
                response,
                conn,
                session,
                ApplicationHelper.translate(session, "View") + " " + session.getCustomerLabel() + "'s " + ApplicationHelper.translate(session, "Returned Inwards"),
                listInTable,
                rpMode
        );

    }

    // Escapes the five characters that matter in HTML text and attribute values and returns null
    // for null input, so callers that concatenate the result get the text "null" there.
    private static String escapeText(String value) {
        if (value == null) {
            return null;
        }
        // The builder starts at the input length and grows as entities lengthen the text.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each character is replaced on its own, so the text A&B "x" becomes A&amp;B
            // &quot;x&quot; and already-escaped entities are escaped again.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // Returns a fixed label for the servlet description.
    @Override
    public String getServletInfo() {
        return "Whou_View";
    }

}
