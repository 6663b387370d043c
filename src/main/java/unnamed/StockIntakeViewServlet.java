/*
 * Renders the stock intake listing, switching on rpMode. Mode 0 and any unmatched value write the
 * filter form. Modes 1 to 3 build a filter map from request parameters and run one paged query,
 * then write an HTML table in mode 1 or an XML-like <data> document in mode 2. Modes 4 and 5
 * append nothing. All output accumulates in one StringBuilder that is handed to
 * ApplicationHelper.renderPage at the end together with the mode. When prices are visible,
 * per-currency totals are gathered during the row loop and written after the rows.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockIntakeView", urlPatterns = {"/StockIntakeView", "/StockIntakeView.jsp"})
public class StockIntakeViewServlet extends ApplicationServlet {

    @Override
    public String getServletInfo() {
        return "StockIntakeView";
    }

    // Replaces &, <, >, double quote and single quote with character entities so stored text can
    // sit inside element content and quoted attributes. For example, a<b"c becomes a&lt;b&quot;c.
    // Null comes back as null, which the surrounding concatenation then prints as the text "null".
    private static String escapeText(String s) {
        if (s == null) {
            return null;
        }
        // The builder starts at the input length and grows as longer entities are appended.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession a) {
        // The access check and the module "93" check run before any request parameter is read or
        // any query is executed.
        ApplicationHelper.checkAccess(request, response, a, conn);
        ApplicationHelper.checkModulePrivilege(request, a, conn, "93", true);
        // This word completes the "Date ..." label of the purchase-date column and radio option.
        // Production mode 1 gives "Produced", mode 2 gives "Supplied/Produced", and any other
        // value keeps "Supplied".
        String l = "Supplied";
        int productionmode = a.getProductionMode();
        if (productionmode == 1) {
            l = "Produced";
        }
        if (productionmode == 2) {
            l = "Supplied/Produced";
        }
        String thisPage = ApplicationHelper.getScriptName(request);
        String w;
        StringBuilder op = new StringBuilder();
        // rpMode chooses what is produced: 1 gives HTML rows, 2 gives XML, 3 runs the query and
        // totals but appends nothing, 4 and 5 are empty, and anything else gives the form.
        int rpmode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpmode) {
            case 1:
            case 2:
            case 3:
//	Requisites for The Stock Intake Page Selections
                String fromDate = ApplicationHelper.getStartDate(request, a);
                String toDate = ApplicationHelper.getStopDate(request, a);
                String OfficeLocation = ApplicationHelper.getLocationFilter(request, a, conn);
                // Currency option 1 multiplies each price by the row's ToGCRate and totals every
                // row under bucket 0. Every other value keeps the row's own Currency id as its
                // bucket with a rate of 1.
                int showTotalsMode = ApplicationHelper.getCurrencyOption(request);
                String currencyCode = "";
                String weight = "";
                String Measure = "";
                QueryResult r = null;
                String sql = "";
                // A value of 1 asks the query builder for deleted records, and further down it
                // also switches all editing off.
                int showDeleted = ApplicationHelper.getIntParameter(request, "ShowDeleted");
                String dateObj = "";
                String id;
                String stockID;
                String supplierID;
                String productName;
                String productID;
                String wh;
                String whid;
                String cur;
                String note;
                String refNo;
                String userID;
                Map<String, String> qrys;
                QueryParts pages = null;
                // DateRegistered is the default date column. It is replaced only when DateObject
                // has a value, and the form offers DateRegistered or DatePurchased as the choices.
                dateObj = "DateRegistered";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "DateObject"))) {
                    dateObj = ApplicationHelper.getStringParameter(request, "DateObject");
                }
                // Each absent filter parameter becomes "". The hasValue checks below then leave
                // empty ones out of the map, so only supplied filters reach SqlBuilder.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "ID"))) {
                    id = ApplicationHelper.getStringParameter(request, "ID");
                } else {
                    id = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "StockID"))) {
                    stockID = ApplicationHelper.getStringParameter(request, "StockID");
                } else {
                    stockID = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "SupplierID"))) {
                    supplierID = ApplicationHelper.getStringParameter(request, "SupplierID");
                } else {
                    supplierID = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Product"))) {
                    productName = ApplicationHelper.getStringParameter(request, "Product");
                } else {
                    productName = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "ProductID"))) {
                    productID = ApplicationHelper.getStringParameter(request, "ProductID");
                } else {
                    productID = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "WareHouse"))) {
                    wh = ApplicationHelper.getStringParameter(request, "WareHouse");
                } else {
                    wh = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "WareHouseID"))) {
                    whid = ApplicationHelper.getStringParameter(request, "WareHouseID");
                } else {
                    whid = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Currency"))) {
                    cur = ApplicationHelper.getStringParameter(request, "Currency");
                } else {
                    cur = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Notes"))) {
                    note = ApplicationHelper.getStringParameter(request, "Notes");
                } else {
                    note = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "BatchRefNo"))) {
                    refNo = ApplicationHelper.getStringParameter(request, "BatchRefNo");
                } else {
                    refNo = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "UserID"))) {
                    userID = ApplicationHelper.getStringParameter(request, "UserID");
                } else {
                    userID = "";
                }
                // The keys here are the filter names SqlBuilder.stockIntakeViewQuery reads.
                // WareHouseEnabled and orderby are set on every request, and the rest only when
                // they carry a value.
                qrys = new HashMap<>();
                if (ApplicationHelper.hasValue(id)) {
                    qrys.put("ID", id);
                }
                if (ApplicationHelper.hasValue(stockID)) {
                    qrys.put("StockID", stockID);
                }
                if (ApplicationHelper.hasValue(supplierID)) {
                    qrys.put("SupplierID", supplierID);
                }
                if (ApplicationHelper.hasValue(OfficeLocation)) {
                    qrys.put("LocationID", OfficeLocation);
                }
                // The session's location list is added independently of the chosen LocationID, so
                // both can constrain the same query.
                if (ApplicationHelper.hasValue(a.locationIds)) {
                    qrys.put("LocationIDs", a.locationIds);
                }
                if (ApplicationHelper.hasValue(productID)) {
                    qrys.put("ProductID", productID);
                }
                if (ApplicationHelper.hasValue(productName)) {
                    qrys.put("Product", productName);
                }
                if (ApplicationHelper.hasValue(wh)) {
                    qrys.put("WareHouse", wh);
                }
                if (ApplicationHelper.hasValue(whid)) {
                    qrys.put("WareHouseID", whid);
                }
                qrys.put("WareHouseEnabled", "1");
                if (ApplicationHelper.hasValue(note)) {
                    qrys.put("Notes", note);
                }
                if (ApplicationHelper.hasValue(refNo)) {
                    qrys.put("BatchRefNo", refNo);
                }
                if (ApplicationHelper.hasValue(userID)) {
                    qrys.put("UserID", userID);
                }
                if (ApplicationHelper.hasValue(cur)) {
                    qrys.put("Currency", cur + "");
                }
                if (ApplicationHelper.hasValue(fromDate)) {
                    qrys.put("startDate", fromDate);
                }
                if (ApplicationHelper.hasValue(toDate)) {
                    qrys.put("stopDate", toDate);
                }
                if (ApplicationHelper.hasValue(dateObj)) {
                    qrys.put("DateObject", dateObj);
                }
                qrys.put("orderby", "1");
                // createPaging supplies a prefix placed straight after SELECT and a limit clause
                // appended at the end. The same full sql string is later passed to pagingXml and
                // pageNavHtml.
                pages = ApplicationHelper.createPaging(request, a);
                sql = "SELECT " + pages.selectPrefix()
                        + SqlBuilder.stockIntakeViewQuery(a.getSetting("StockIntakeEditLimit"), showDeleted == 1, qrys);
                sql = sql + " " + pages.limitClause;
                // The result is read forward once by the loop below and closed right after it.
                r = conn.executeQuery(sql);
                int rx = 0;
                boolean showPricesAll = false;
                // Privilege 243 controls every piece of price output: the header columns, the row
                // cells, the XML price attributes, the CanPrice flag and the per-currency totals.
                if (a.hasPrivilege(243)) {
                    showPricesAll = true;
                }
                // Header order must match the cells written per row below. Unit Price and Amount
                // come after Qty only with prices visible, and the location column appears only
                // when office mode is 1; adding a column means changing both places.
                if (rpmode == 1) {
                    // write the HTML for it
                    ApplicationHelper.appendHtml(op, ("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">BID</th><th st=\"0\">" + ApplicationHelper.translate(a, "Batch/Ref") + "</th>"
                            + "<th class=\"notaggregateable\" st=\"1\">SID</th>"
                            + "<th  st=\"4\">" + ApplicationHelper.translate(a, "Date Registered") + "</th><th st=\"3\">" + ApplicationHelper.translate(a, "Date " + l) + "</th>"
                            + "<th st=\"1\">" + ApplicationHelper.translate(a, "Stock") + " ID</th>"
                            + "<th  st=\"0\">" + ApplicationHelper.translate(a, a.getSupplierLabel()) + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(a, a.getProductLabel()) + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + ApplicationHelper.translate(a, "Qty") + "</th>"
                            + (showPricesAll == true ? "<th st=\"2\">" + ApplicationHelper.translate(a, "Unit Price") + "</th><th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(a, "Amount") + "</th>" : "")
                            + "<th  st=\"0\">" + ApplicationHelper.translate(a, a.getWarehouseLabel()) + "</th>"
                            + (a.getOfficeMode() == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(a, a.getLocationLabel()) + "</th>" : "")
                            + "<th st=\"5\">" + ApplicationHelper.translate(a, "Reg By") + "</th><th st=\"0\">" + a.getNotesLabel() + "</th>"
                            + "</tr></thead><tbody>"
                    ));
                }
                if (rpmode == 2) {
                    // The XML output opens <data> with paging information, the office mode and
                    // CanPrice as 1 or 0. Rows and totals follow, and </data> is appended only at
                    // the end of the branch.
                    ApplicationHelper.appendHtml(op, ("<data>"
                            + ApplicationHelper.pagingXml(a, conn, pages, sql)
                            + "<MO>" + a.getOfficeMode() + "</MO>"
                            + "<CanPrice>" + (showPricesAll == true ? 1 : 0) + "</CanPrice>"
                    ));
                }
                int etPrices = 0;
//		Section for the Data Extraction
                int editable = 0;

                // A row becomes editable only when three things hold: the session has privilege
                // 184, the listing is not of deleted records, and that row's own Editable column
                // is 1.
                if (a.hasPrivilege(184)) {
                    editable = 1;
                }
                if (showDeleted == 1) {
                    editable = 0;
                }
                Map<Integer, CurrencyTotals> totals = new HashMap<>();
                int curID = 0;
                // rx counts rows as they are read, so it starts at 1 for the first row of the
                // current page.
                while (r.next()) {
                    rx++;
                    boolean canEdit = false;
                    if (editable == 1 && r.getInt("Editable") == 1) {
                        canEdit = true;
                    }
                    // curID is reset for each row so that in rate-converted mode every row falls
                    // into bucket 0, not the previous row's currency.
                    curID = 0;
                    float rate = 1;
                    // Totals are collected only when prices are shown. Without privilege 243 the
                    // map stays empty and no totals are written.
                    if (showPricesAll == true) {
                        switch (showTotalsMode) {
                            case 1:
                                rate = r.getFloat("ToGCRate");
                                break;
                            case 2:
                            case 3:
                            case 0:
                            default:
                                curID = r.getInt("Currency");
                                break;
                        }
                        // A bucket is created on the first row seen for its key and reused
                        // afterwards. Slot 1 receives Qty and slot 2 receives UnitCostPrice × Qty
                        // × rate; for example, Qty 3 at 4.00 with rate 1 adds 3 and 12.
                        CurrencyTotals ct = totals.get(curID);
                        if (ct == null) {
                            ct = new CurrencyTotals(curID);
                            totals.put(curID, ct);
                        }
                        ct.addAmount(1, r.getDouble("Qty"));
                        ct.addAmount(2, r.getDouble("UnitCostPrice") * r.getDouble("Qty") * rate);

                    }
                    // A fresh converter is passed with Measure and MeasureC to format the quantity
                    // text. Its getFactor() then scales the HTML unit price only; the HTML amount
                    // and all XML prices do not use it.
                    UnitConverter mc = new UnitConverter(1);
                    String quantity = ApplicationHelper.formatQuantityWithUnits(r.getDouble("Qty"), r.getString("Measure"), r.getString("MeasureC"), mc);
                    // The batch edit link appears only for editable non-production rows, and the
                    // batch delete link for any editable row. The single-entry edit and delete
                    // links also need the AccrualAccounting setting to be 0. Free text goes
                    // through escapeText, while ids are written as read.
                    if (rpmode == 1) {
                         ApplicationHelper.appendHtml(op, ("<tr><td>" + r.getString("BatchID")
                                + (canEdit == true ? ("" + (r.getInt("isProduction") == 0 ? (""
                                + "                   <a href=\"StockIntakeEditBatch.jsp?_durl=1&BatchID=" + r.getString("BatchID") + "\" title=\"Edit  "
                                + "" + "Batch Stock" + a.getStockLabel() + "" + ": BatchID=" + r.getString("BatchID") + "\">" + ""
                                + "" + "                   <i class=\"taskicon fa fa-pencil\"/>" + ""
                                + "" + "                   </a>" + "") : "")
                                + "<a   href=\"StockIntakeDelBatch?BatchID=" + r.getString("BatchID") + "\"   title=\"" + ApplicationHelper.translate(a, "Delete " + " Batch Stock " + a.getStockLabel() + " with") + " BatchID:" + r.getString("BatchID") + "\">"
                                + "" + "                   <i class=\"taskicon red fa fa-times \"  />" + ""
                                + "</a>") : "") + "\t</td>"
                                + "<td>"
                                + "<a href=\"StockIntakePrinter.jsp?_durl=1&BatchID=" + r.getString("BatchID") + "\" title=\""
                                + (r.getInt("isProduction") == 1 ? "Production-Intakes" : "Stock-" + a.getStockLabel() + "") + " - " + escapeText(r.getString("BatchRefNo"))
                                + "\" >" + "" + escapeText(r.getString("BatchRefNo"))
                                + "</a>" + ""
                                + "</td>"
                                + "<td>" + r.getString("ID")
                                + ((canEdit == true && a.getIntSetting("AccrualAccounting") == 0) ? (""
                                + "                   <a href=\"StockIntakeEdit.jsp?_durl=1&ID=" + r.getString("ID") + "\" title=\"Edit  "
                                + "" + "Stock" + a.getStockLabel() + "" + ": ID=" + r.getString("ID") + "\">" + ""
                                + "" + "                   <i class=\"taskicon fa fa-pencil\"/>" + ""
                                + "" + "                   </a>" + ""
                                + "<a   href=\"StockIntakeDel?ID=" + r.getString("ID") + "\"   title=\"" + ApplicationHelper.translate(a, "Delete " + " Stock " + a.getStockLabel() + " with") + " ID:" + r.getString("ID") + "\">"
                                + "" + "                   <i class=\"taskicon red fa fa-times \"  />" + ""
                                + "</a>" + "") : "")
                                + "\t</td>"
                                + "<td>" + ApplicationHelper.formatDateTime(a.dateFormat, a.getTimeFormat(), r.getString("DateRegistered") + " " + r.getString("DateRegistered_"))
                                + "</td>"
                                + "\t\t<td>" + ApplicationHelper.formatDateValue(a.dateFormat, a.getTimeFormat(), r.getString("DatePurchased"), r.getString("DateRegistered_"))
                                + "</td>"
                                + "<td>" + "<a href=\"StockCard.jsp?_durl=1&ID=" + r.getString("StockID") + "\" title=\"" + ApplicationHelper.translate(a, "View Stock Card/History") + "\">"
                                + "" + r.getString("StockID")
                                + "                      </a>"
                                + "</td>"
                                + "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + r.getString("SupplierID") + "\" title=\"" + ApplicationHelper.translate(a, a.getSupplierLabel()) + " " + ApplicationHelper.translate(a, "Details with") + " ID:" + r.getString("SupplierID") + "\">"
                                + "" + escapeText(r.getString("SupplierName")) + ""
                                + "</a>"
                                + "</td>"
                                + "<td>" + escapeText(r.getString("Product"))
                                + "</td>"
                                + "<td>" + quantity
                                + "</td>"
                                + ((showPricesAll == true) ? ("<td>" + ApplicationHelper.formatMoney(r.getDouble("UnitCostPrice") * rate * mc.getFactor(), a.getCurrencyCode(curID))
                                + "</td><td>" + ApplicationHelper.formatMoney(r.getDouble("UnitCostPrice") * r.getDouble("Qty") * rate, a.getCurrencyCode(curID))
                                + "</td>") : "")
                                + "<td>" + escapeText(r.getString("WareHouse"))
                                + "</td>"
                                + ((a.getOfficeMode() == 1) ? ("<td>" + escapeText(r.getString("OfficeLocation")) + "</td>") : "")
                                + "<td>" + escapeText(r.getString("UserID")) + " : " + escapeText(a.getUserName(r.getInt("UserID")))
                                + "</td>"
                                + "<td>" + escapeText(r.getString("Notes"))
                                + "</td>"
                                + "</tr>"
                        ));

                    }
                    // SN carries the row counter, and quantities and prices are formatted to two
                    // decimals. The price attributes and Currency are written only when prices are
                    // visible, with Currency taken from the row's bucket id.
                    if (rpmode == 2) {
                        ApplicationHelper.appendHtml(op, ("<Result"
                                + " SN=\"" + rx + "\" "
                                + "ID=\"" + r.getString("ID") + "\" "
                                + "isProduction=\"" + r.getInt("isProduction") + "" + "\" "
                                + "DatePurchased=\"" + ApplicationHelper.formatDateValue(a.dateFormat, a.getTimeFormat(), r.getString("DatePurchased"), r.getString("DateRegistered_")) + "\" "
                                + "StockID=\"" + r.getString("StockID") + "\" "
                                + "SupplierID=\"" + r.getString("SupplierID") + "\" "
                                + "Supplier=\"" + escapeText(r.getString("Supplier")) + "\" "
                                + "SupplierName=\"" + escapeText(r.getString("SupplierName")) + "\" "
                                + "Product=\"" + escapeText(r.getString("Product")) + "\" "
                                + "Measure=\" " + escapeText(r.getString("Measure")) + "\" "
                                + "ProductID=\"" + r.getString("ProductID") + "\" "
                                + "Qty=\"" + ApplicationHelper.formatDecimal(r.getDouble("Qty"), 2) + "\" "
                                + "Notes=\"" + escapeText(r.getString("Notes")) + "\" "
                                + "BatchRefNo=\"" + escapeText(r.getString("BatchRefNo")) + "\" "
                                + "WareHouse=\"" + escapeText(r.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + escapeText(r.getString("OfficeLocation")) + "\" "
                                + "DateRegistered=\"" + ApplicationHelper.formatDateTime(a.dateFormat, a.getTimeFormat(), r.getString("DateRegistered") + " " + r.getString("DateRegistered_")) + "\" "
                                + "CanEdit=\"" + (canEdit == true ? 1 : 0) + "\" "
                                + "UserID=\"" + escapeText(r.getString("UserID")) + " : " + escapeText(a.getUserName(r.getInt("UserID"))) + "\" "
                                + ((showPricesAll == true) ? ("UnitCostPrice=\"" + ApplicationHelper.formatDecimal(r.getDouble("UnitCostPrice") * rate, 2) + "\" "
                                + "Amount=\"" + ApplicationHelper.formatDecimal(r.getDouble("UnitCostPrice") * r.getDouble("Qty") * rate, 2) + "\" "
                                + "Currency=\"" + a.getCurrencyCode(curID) + "\" ") : "")
                                + "/>"
                        ));
                    }
                }
                r.close();
                // The table is closed, then the page navigation and a record count are appended.
                // The count is rx, the number of rows returned for this page after the limit
                // clause.
                if (rpmode == 1) {
                    // write the HTML for it
                    ApplicationHelper.appendHtml(op, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(op, ApplicationHelper.pageNavHtml(a, conn, pages, sql));
                    ApplicationHelper.appendHtml(op, ApplicationHelper.buildTotalsHeader(a, pages, ApplicationHelper.translate(a, "Total") + " " + ApplicationHelper.translate(a, "Records"), ApplicationHelper.formatNumber(rx)));
                }
                if (rpmode == 2) {
                    // In XML the record count is written as a Totals element with an empty
                    // Currency attribute.
                    ApplicationHelper.appendHtml(op, "<Totals Currency=\"\" Name=\"Total Stock-" + a.getStockLabel() + "\" Value=\"" + ApplicationHelper.formatNumber(rx) + "\"/>");
                }
                // One Qty/Amount pair is written per bucket in HashMap iteration order, so the
                // currencies have no fixed order. With currency option 1 every row shares bucket 0
                // and a single pair results.
                if (showPricesAll == true) {
                    totals.forEach((Integer y, CurrencyTotals t)
                            -> {
                        if (rpmode == 1) {
                            ApplicationHelper.appendHtml(op, ApplicationHelper.buildTotalsRow(a, ApplicationHelper.translate(a, "Sum (Qty)"), ApplicationHelper.formatNumber(t.getAmount(1))));
                            ApplicationHelper.appendHtml(op, ApplicationHelper.buildTotalsRow(a, ApplicationHelper.translate(a, "Sum (Amount)"), ApplicationHelper.formatMoney(t.getAmount(2), a.getCurrencyCode(t.getCurrencyId()))));
                        }
                        if (rpmode == 2) {
                            ApplicationHelper.appendHtml(op, ("<Totals   "
                                    + " Name=\"Sum (Qty)\""
                                    + " Value=\"" + ApplicationHelper.formatDecimal(t.getAmount(1), 2) + "\""
                                    + " />"
                                    + "<Totals   "
                                    + " Name=\"Sum (Amount)\" "
                                    + " Currency=\"" + a.getCurrencyCode(t.getCurrencyId()) + " \""
                                    + " Value=\"" + ApplicationHelper.formatDecimal(t.getAmount(2), 2) + "\"/>"
                                    + " \n"
                            ));
                        }
                        // Each bucket is reset after its output, and the map is cleared once all
                        // buckets have been written.
                        t.reset();
                        t = null;
                    });
                    totals.clear();
                    totals = null;
                }
                if (rpmode == 2) {
                    ApplicationHelper.appendHtml(op, "</data>");
                }
                break;
            // These modes append nothing, so renderPage receives an empty builder.
            case 4:
            case 5:
                break;
            case 0:
            default:
                // autosubmit is set to "1" whenever the request already carries a value for it.
                // The form id is the script name followed by "Stockintakeviewform".
                ApplicationHelper.writeFormHeader(op, a, thisPage, new String[]{"autosubmit", (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "autosubmit")) ? "1" : ""), "id", (thisPage + "Stockintakeviewform")});

                ApplicationHelper.writeFilters(request, op, a);
                // The radio group always starts with DateRegistered checked, whatever DateObject
                // was submitted. Its values must match the dateObj names accepted above.
                ApplicationHelper.appendSection(op, a, (ApplicationHelper.translate(a, "Date") + " " + ApplicationHelper.translate(a, "parameter") + " " + ApplicationHelper.translate(a, "to") + " " + ApplicationHelper.translate(a, "use")), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  checked    />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DatePurchased\"  />Date " + l);
                ApplicationHelper.writeCurrencySelect(op, a, (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Currency")) ? ApplicationHelper.getStringParameter(request, "Currency") : ""));
                ApplicationHelper.writeLocationPicker(op, a, (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "LocationID")) ? ApplicationHelper.getStringParameter(request, "LocationID") : ""));
                ApplicationHelper.writePicker(op, a, "warehousepicker", "WareHouseID", (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "WareHouseID")) ? ApplicationHelper.getStringParameter(request, "WareHouseID") : ""), ApplicationHelper.translate(a, a.getWarehouseLabel()));
                ApplicationHelper.appendTextField(op, a, "ID", ((ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "ID"))) ? ApplicationHelper.getStringParameter(request, "ID") : ""), (ApplicationHelper.translate(a, "Stock-Intake") + "-ID"));
                ApplicationHelper.appendTextField(op, a, "StockID", ((ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "StockID"))) ? ApplicationHelper.getStringParameter(request, "StockID") : ""), (ApplicationHelper.translate(a, "Stock") + "-ID"));
                ApplicationHelper.appendTextField(op, a, "BatchRefNo", ((ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "BatchRefNo"))) ? ApplicationHelper.getStringParameter(request, "BatchRefNo") : ""), ((ApplicationHelper.translate(a, "Batch/Ref-No"))));
                ApplicationHelper.appendTextField(op, a, "Notes", ((ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Notes"))) ? ApplicationHelper.getStringParameter(request, "Notes") : ""), (a.getNotesLabel()));
                ApplicationHelper.writePicker(op, a, "productpicker", "ProductID", (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "ProductID")) ? ApplicationHelper.getStringParameter(request, "ProductID") : ""), (ApplicationHelper.translate(a, a.getProductLabel())));
                ApplicationHelper.writePicker(op, a, "supplierpicker", "SupplierID", (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "SupplierID")) ? ApplicationHelper.getStringParameter(request, "SupplierID") : ""), ((ApplicationHelper.translate(a, a.getSupplierLabel()))));
                // Unlike the other pickers, the user picker and the ShowDeleted select are not
                // prefilled from the request. They start empty and at Actual Records respectively.
                ApplicationHelper.writePicker(op, a, "userpicker", "UserID", "", ((ApplicationHelper.translate(a, a.getUserLabel()) + "-ID")));

                ApplicationHelper.appendSection(op, a, (ApplicationHelper.translate(a, "Records to show")),
                        "<select class=\"form-control\" name=\"ShowDeleted\">"
                        + "<option value=\"0\" " + (" selected ") + ">" + ApplicationHelper.translate(a, "Actual Records") + "</option>"
                        + "<option value=\"1\" " + (" ") + ">" + ApplicationHelper.translate(a, "Deleted Records") + "</option>"
                        + "</select>");
                ApplicationHelper.writeFooterSection(op, a, thisPage);
                break;
        }
        // Every mode ends here, passing the accumulated output and rpmode with a title built from
        // the session's stock label.
        ApplicationHelper.renderPage(request, response, conn, a, ApplicationHelper.translate(a, "View Stock " + a.getStockLabel()), op, rpmode);
    }
}
