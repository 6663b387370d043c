/*
 * Builds a stock-in-bin report page: after the access and module-privilege checks, it reads filter
 * parameters from the request, hands them to SqlBuilder as a key/value map to form a paged query,
 * and writes each row either as an HTML table (mode 1) or as XML Result elements (mode 2). While
 * rows are read, quantity and stock-value sums are collected per currency and written after the
 * rows. Mode 3 runs the same query and totals but appends no content. Modes 4 and 5 add nothing,
 * and any other mode writes the filter form whose field names match the parameters the report
 * branch reads. Every branch appends to one StringBuilder, which is passed with the mode to
 * ApplicationHelper.renderPage at the end.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped to both the plain path and the .jsp path, so requests to either URL reach this servlet.
 */
@WebServlet(name = "StocksBinView", urlPatterns = {"/StocksBinView", "/StocksBinView.jsp"})
public class StocksBinView extends ApplicationServlet {

    // Runs the two checks, picks a branch by rpMode, and then always finishes with the shared
    // renderPage call, including for the modes that add no content.
    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection dbConnection, final UserSession userSession) {
        // Both the session access check and the module privilege check for "180" run before any
        // parameter is read or any query is built.
        ApplicationHelper.checkAccess(request, response, userSession, dbConnection);
        ApplicationHelper.checkModulePrivilege(request, userSession, dbConnection, "180", true);
        final String scriptName = ApplicationHelper.getScriptName(request);
        String condition = "";
        final StringBuilder resultMainContent = new StringBuilder();

        // rpMode picks the output: 1 builds an HTML table, 2 builds XML, 3 runs the query and
        // totals with no output, 4 and 5 do nothing, and any other value shows the filter form.
        final int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String dtBeg = ApplicationHelper.getStartDate(request, userSession);
                String dtEnd = ApplicationHelper.getStopDate(request, userSession);

                // Uses the same "102" code as the location picker in the filter form, so the
                // picked location comes back here.
                String locationId = ApplicationHelper.getLocationId(request, userSession, dbConnection, "102");
                final int currency = ApplicationHelper.getCurrencyOption(request);
                ApplicationHelper.getExtraColumns(currency);


                //conditions [ON]
                // a) DateObject
                String DateObject = "";
                // Defaults to "DateTime", the only real value the filter form's radio offers; a
                // non-empty request value replaces it.
                DateObject = "DateTime";
                if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "DateObject"))) {
                    DateObject = ApplicationHelper.getParam(request, "DateObject");
                }
                // disable date filter if needed
                if (DateObject.equalsIgnoreCase("-1")) {
                    dtBeg = "";
                    dtEnd = "";
                }

                // b) ID
                final String ID = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "ID")) ? ApplicationHelper.getParam(request, "ID") : "";

                // c) StockID
                final String StockID = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "StockID")) ? ApplicationHelper.getParam(request, "StockID") : "";
                // d) Remarks
                final String vRemarks = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Remarks")) ? ApplicationHelper.getParam(request, "Remarks") : "";

                // e) SupplierID
                final String SupplierID = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "SupplierID")) ? ApplicationHelper.getParam(request, "SupplierID") : "";

                // e) PID 
                final String PID = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "ProductID")) ? ApplicationHelper.getParam(request, "ProductID") : "";

                // e) WarehouseID 
                final String WareHouseID = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "WareHouseID")) ? ApplicationHelper.getParam(request, "WareHouseID") : "";


                // f)Currency 
                final String Currency = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Currency")) ? ApplicationHelper.getParam(request, "Currency") : "";


                // Holds only the filters that have a value, so SqlBuilder.stockBinQuery gets no
                // key for an unused filter. The request's ProductID is stored under "PID", and the
                // session's location list under "LocationIDs".
                final Map<String, String> conditionsArray = new HashMap<>();
                if (ApplicationHelper.hasValue(ID)) {
                    conditionsArray.put("ID", ID);
                }
                if (ApplicationHelper.hasValue(StockID)) {
                    conditionsArray.put("StockID", StockID);
                }
                if (ApplicationHelper.hasValue(vRemarks)) {
                    conditionsArray.put("Remarks", vRemarks);
                }
                if (ApplicationHelper.hasValue(SupplierID)) {
                    conditionsArray.put("SupplierID", SupplierID);
                }
                if (ApplicationHelper.hasValue(locationId)) {
                    conditionsArray.put("LocationID", locationId);
                }
                // Added whenever the session has a location list, on top of any single picked
                // LocationID, so both keys can reach the query builder together.
                if (ApplicationHelper.hasValue(userSession.locationIds)) {
                    conditionsArray.put("LocationIDs", userSession.locationIds);
                }
                if (ApplicationHelper.hasValue(PID)) {
                    conditionsArray.put("PID", PID);
                }
                if (ApplicationHelper.hasValue(WareHouseID)) {
                    conditionsArray.put("WareHouseID", WareHouseID);
                }
                if (ApplicationHelper.hasValue(Currency)) {
                    conditionsArray.put("Currency", Currency + "");
                }

                if (ApplicationHelper.hasValue(dtBeg)) {
                    conditionsArray.put("startDate", dtBeg);
                }
                if (ApplicationHelper.hasValue(dtEnd)) {
                    conditionsArray.put("stopDate", dtEnd);
                }
                if (ApplicationHelper.hasValue(DateObject)) {
                    conditionsArray.put("DateObject", DateObject);
                }

                // Supplies the column list placed after SELECT and the paging suffix added at the
                // end of the query.
                final QueryParts queryParts = ApplicationHelper.createPaging(request, userSession);

                final String query = "SELECT " + queryParts.getColumns() + SqlBuilder.stockBinQuery(conditionsArray);

                // queryNR is the paged query text. The same string goes to the page-navigation
                // helpers below, so they describe exactly the query that was run.
                final String queryNR = query + " " + queryParts.suffix;
                QueryResult queryResult = dbConnection.executeQuery(queryNR);

                // rowno counts the rows read. It becomes the SN attribute in XML and the record
                // count in the totals.
                int rowno = 0;
                int currencyCode = 0;

                String headerRow = "";

                // Header cells must line up with the cells each row appends: ID and Date/Time come
                // first, then Stock ID, product, Qty, unit cost, stock value, remarks, warehouse,
                // office (only when multi-office mode is 1), and supplier.
                if (rpMode == 1) {
                    headerRow += "<th st=\"1\" >" + ApplicationHelper.translate(userSession, "Stock") + " ID</th>";
                    headerRow += "<th st=\"0\">" + ApplicationHelper.translate(userSession, userSession.getProductLabel()) + "</th>";
                    headerRow += "<th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(userSession, "Qty") + "</th>";
                    headerRow += "<th st=\"2\">" + ApplicationHelper.translate(userSession, "Unit Cost") + "</th>";
                    headerRow += "<th st=\"2\">" + ApplicationHelper.translate(userSession, "Stock Value") + "</th>";
                    headerRow += "<th class=\"notaggregateable\" st=\"0\">" + ApplicationHelper.translate(userSession, "Remarks") + "</th>";
                    headerRow += "<th  st=\"0\">" + ApplicationHelper.translate(userSession, userSession.getWarehouseLabel()) + "</th>";
                    headerRow += userSession.getMultiOfficeMode() == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(userSession, userSession.getOfficeLabel()) + "</th>" : "";
                    headerRow += "<th  st=\"0\" >" + ApplicationHelper.translate(userSession, userSession.getSupplierLabel()) + "</th>";
                    ApplicationHelper.appendHtml(resultMainContent, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(userSession, "Date/Time") + "</th>" + headerRow + "</tr>" + "</thead>" + "<tbody>");
                }

                // Opens the data element with page navigation and the multi-office flag. It is
                // closed only after the totals, near the end of this branch.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(resultMainContent, "<data>" + ApplicationHelper.getPageNavXml(userSession, dbConnection, queryParts, queryNR) + "<MO>" + userSession.getMultiOfficeMode() + "</MO>");
                }

                int canEdit = 0;
                // Feature 199 is read once. The per-row edit flag below also needs a matching
                // location or access level 1.
                boolean hasAdvanceAccess = (userSession.hasFeature(199));

                // Totals are keyed by currency code: key 0 holds everything converted with
                // ToGCRate, and any other key holds rows kept in their own currency.
                Map< Integer, CurrencyTotals> currencyTotalsMap = new HashMap<>();

                while (queryResult.next()) {
                    rowno++;
                    // Reset on every row so one row's delete permission does not carry over to the
                    // next.
                    canEdit = 0;

                    // A row can be edited only with feature 199, and then only if the row's
                    // LocationID equals the user's location or the user's access level is 1.
                    if (hasAdvanceAccess == true && ((queryResult.getInt("LocationID") == userSession.getUserLocationId()) || userSession.getAccessLevel() == 1)) {
                        canEdit = 1;
                    }

                    if (rpMode == 1) {

                        // Writes only the first five cells. The two cost cells are added in the
                        // currency switch, and the remaining cells plus the closing tr after it,
                        // so the order of these appends is what builds one row.
                        ApplicationHelper.appendHtml(resultMainContent, "<tr><td>" + queryResult.getString("ID") +

                                (
                                        canEdit == 1
                                                ? "<a href=\"StockBinDel.jsp?_durl=1&ID=" + queryResult.getString("ID") + "\" title=\"Delete  Stock in Bin with ID:" + queryResult.getString("ID") + "\">" +
                                                "                   <i class=\"taskicon red fa fa-times \"  />" +
                                                "                   </a>"
                                                : ""
                                ) + "\t</td>"
                                + "       <td>" + ApplicationHelper.formatDateTime(userSession.dateFormat, userSession.getTimeZoneId(), queryResult.getString("DateTime") + " " + queryResult.getString("DateTime_")) + "</td>"
                                + "       <td>" + queryResult.getString("StockID") + "</td>"
                                + "       <td>" + ApplicationHelper.escapeHtml(queryResult.getString("Product")) + "</td>"
                                + "       <td>" + ApplicationHelper.formatNumber(queryResult.getDouble("Qty"), 2) + "</td>"
                                + "");

                    }

                    if (rpMode == 2) {

                        // Opens a Result element without closing it. The currency switch adds the
                        // cost attributes, and the "/>" is appended after the totals update.
                        ApplicationHelper.appendHtml(resultMainContent, "<Result SN=\"" + rowno + "\" "
                                + "scriptname=\"" + ApplicationHelper.escapeXml(ApplicationHelper.getParam(request, "scriptname")) + "\" "
                                + "ID=\"" + queryResult.getString("ID") + "\" "
                                + "DateTime=\"" + ApplicationHelper.formatDateTime(userSession.dateFormat, userSession.getTimeZoneId(), queryResult.getString("DateTime") + " " + queryResult.getString("DateTime_")) + "\" "
                                + "StockID=\"" + queryResult.getString("StockID") + "\" "
                                + "Supplier=\"" + ApplicationHelper.escapeXml(queryResult.getString("Supplier")) + "\" "
                                + "Product=\"" + ApplicationHelper.escapeXml(queryResult.getString("Product")) + "\" "
                                + "SupplierID=\"" + queryResult.getString("SupplierID") + "\" "
                                + "ProductID=\"" + queryResult.getString("PID") + "\" "
                                + "Qty=\"" + ApplicationHelper.formatNumber(queryResult.getDouble("Qty"), 2) + "\" "
                                + "Remarks=\"" + ApplicationHelper.escapeXml(queryResult.getString("Remarks")) + "\" "
                                + "WareHouse=\"" + ApplicationHelper.escapeXml(queryResult.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + ApplicationHelper.escapeXml(queryResult.getString("OfficeLocation")) + "\" "
                                + "CanEdit=\"" + canEdit + "\" "
                                + "");
                    }

                    // Reset for each row: option 1 sets a conversion rate and leaves code 0, while
                    // other options keep rate 1 and take the row's own currency.
                    currencyCode = 0;
                    float rate = (float) 1.00;
                    // Option 1 converts cost values into the session currency by multiplying by
                    // ToGCRate. Other options show the row's native values with that row's
                    // currency symbol. Example: UnitCostPrice 2.5, Qty 4 and ToGCRate 1.2 give a
                    // stock value of 12.0 under option 1 and 10.0 otherwise.
                    switch (currency) {
                        case 1:
                            if (rpMode == 1) {
                                ApplicationHelper.appendHtml(resultMainContent, "<td>" +
                                        ApplicationHelper.formatCurrency(queryResult.getDouble("UnitCostPrice") * queryResult.getFloat("ToGCRate"), userSession.getCurrencyCode())
                                        + "</td>");
                                ApplicationHelper.appendHtml(resultMainContent, "<td>" +
                                        ApplicationHelper.formatCurrency(queryResult.getDouble("UnitCostPrice") * queryResult.getDouble("Qty") * queryResult.getFloat("ToGCRate"), userSession.getCurrencyCode())
                                        + "</td>");
                            }
                            if (rpMode == 2) {
                                ApplicationHelper.appendHtml(resultMainContent, "UnitCostPrice=\"" + ApplicationHelper.formatNumber(queryResult.getDouble("UnitCostPrice") * queryResult.getFloat("ToGCRate"), 2) + "\" "
                                        + "StockValue=\"" + ApplicationHelper.formatNumber(queryResult.getDouble("UnitCostPrice") * queryResult.getDouble("Qty") * queryResult.getFloat("ToGCRate"), 2) + "\" "
                                        + "Currency=\"" + userSession.getCurrencyCode() + " \" \n");
                            }
                            // This rate is also applied to the totals below, so converted rows add
                            // up in the session currency under key 0.
                            rate = queryResult.getFloat("ToGCRate");
                            break;
                        default:
                            if (rpMode == 1) {
                                ApplicationHelper.appendHtml(resultMainContent, "<td>" +
                                        ApplicationHelper.formatCurrency(queryResult.getDouble("UnitCostPrice"), userSession.getCurrencySymbol(queryResult.getInt("Currency")))
                                        + "</td>");
                                ApplicationHelper.appendHtml(resultMainContent, "<td>" +
                                        ApplicationHelper.formatCurrency(queryResult.getDouble("UnitCostPrice") * queryResult.getDouble("Qty"), userSession.getCurrencySymbol(queryResult.getInt("Currency")))
                                        + "</td>");
                            }
                            if (rpMode == 2) {
                                ApplicationHelper.appendHtml(resultMainContent, "UnitCostPrice=\"" + ApplicationHelper.formatNumber(queryResult.getDouble("UnitCostPrice"), 2) + "\" "
                                        + "StockValue=\"" + ApplicationHelper.formatNumber(queryResult.getDouble("UnitCostPrice") * queryResult.getDouble("Qty"), 2) + "\" "
                                        + "Currency=\"" + userSession.getCurrencySymbol(queryResult.getInt("Currency")) + " \" \n");
                            }
                            // Rows in different currencies get separate totals entries rather than
                            // being added together unconverted.
                            currencyCode = queryResult.getInt("Currency");
                    }
                    // Creates the totals holder the first time a currency code appears, then
                    // reuses it for later rows with the same code.
                    CurrencyTotals currencyTotals = currencyTotalsMap.get(currencyCode);
                    if (currencyTotals == null) {
                        currencyTotals = new CurrencyTotals(currencyCode);
                        currencyTotalsMap.put(currencyCode, currencyTotals);
                    }

                    // Slot 1 sums Qty and slot 2 sums UnitCostPrice × Qty × rate. With the earlier
                    // example under option 1, this adds 4 to slot 1 and 12.0 to slot 2 of key 0.
                    currencyTotals.add(1, queryResult.getDouble("Qty"));
                    currencyTotals.add(2, queryResult.getDouble("UnitCostPrice") * queryResult.getDouble("Qty") * rate);

                    // Adds the rest of the HTML row after the cost cells: remarks, warehouse, the
                    // optional office cell, and the supplier link, then the closing tr.
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(resultMainContent, "<td>" + ApplicationHelper.escapeHtml(queryResult.getString("Remarks")) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(queryResult.getString("WareHouse")) + "</td>"
                                + (userSession.getMultiOfficeMode() == 1 ? ("<td>" + ApplicationHelper.escapeHtml(queryResult.getString("OfficeLocation")) + "</td>") : "")
                                + "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + queryResult.getString("SupplierID") + "\" title=\"Details of " + userSession.getSupplierLabel() + " with ID:" + queryResult.getString("SupplierID") + "\">"
                                + "" + ApplicationHelper.escapeHtml(queryResult.getString("Supplier")) + "</a></td>"
                                + "</tr>");
                    }
                    // Closes the Result element that was opened before the currency switch.
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(resultMainContent, "/>");
                    }
                }

                // After the loop, the table is closed, followed by page navigation and the record
                // count. The count is formatted with formatCurrency, as in the XML branch.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(resultMainContent, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(resultMainContent, ApplicationHelper.getPageNavHtml(userSession, dbConnection, queryParts, queryNR));
                    ApplicationHelper.appendHtml(resultMainContent, ApplicationHelper.buildTotalsHeader(userSession, queryParts, ApplicationHelper.translate(userSession, "Total") + " " + ApplicationHelper.translate(userSession, "Records"), ApplicationHelper.formatCurrency((double) rowno)));
                }

                if (rpMode == 2) {
                    // The XML record count uses an empty Currency attribute because it is a plain
                    // row count, not an amount.
                    ApplicationHelper.appendHtml(resultMainContent, "<Totals Currency=\"\" Name=\"Total Stocks Items\" Value=\"" + ApplicationHelper.formatCurrency((double) rowno) + "\"/>");
                }

                //Setting the totals
                currencyTotalsMap.forEach((k, v) -> {
                    // Writes one quantity sum and one stock-value sum for each currency seen.
                    // HashMap iteration order is unspecified, so the order of currency blocks can
                    // vary when there is more than one.
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(resultMainContent, ApplicationHelper.buildTotalsHeader(userSession,
                                ApplicationHelper.translate(userSession, "Sum (Qty)"),
                                ApplicationHelper.formatCurrency(v.get(1))
                        ));
                        ApplicationHelper.appendHtml(resultMainContent, ApplicationHelper.buildTotalsHeader(userSession,
                                ApplicationHelper.translate(userSession, "Sum (Stock Value)"),
                                ApplicationHelper.formatCurrency(v.get(2), userSession.getCurrencySymbol(v.getCurrencyId()))
                        ));
                    }
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(resultMainContent, "<Totals    Name=\"Sum (Qty)\" Value=\"" + ApplicationHelper.formatNumber(v.get(1), 2) + "\" />"
                                + "<Totals    Name=\"Sum (Stock Value)\" " + " Currency=\"" + userSession.getCurrencySymbol(v.getCurrencyId()) + " \"" + " Value=\"" + ApplicationHelper.formatNumber(v.get(2), 2) + "\"/> \n");
                    }
                    // Each holder is flushed once its values have been written out.
                    v.flush();
                    v = null;
                });
                // The map is emptied after all totals are written and is not used again in this
                // request.
                currencyTotalsMap.clear();
                currencyTotalsMap = null;
                // Closes the data element opened before the rows, after the totals, so the Totals
                // elements sit inside it.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(resultMainContent, "</data>");
                }

                // The result is closed only in modes 1 to 3, once all rows and totals have been
                // processed.
                queryResult.close();

                break;
            // These modes add no content, but the page is still rendered with an empty body and
            // the mode value.
            case 4:
            case 5:
                break;
            default:
                // The hidden autosubmit field gets "1" when the request already carries a
                // non-empty autosubmit, and an empty value otherwise.
                ApplicationHelper.writeHiddenFields(resultMainContent, userSession, scriptName, new String[]{"autosubmit", (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "autosubmit")) ? "1" : "")});
                ApplicationHelper.appendFilters(request, resultMainContent, userSession);
                // The radio values "DateTime" and "-1" are the two DateObject values the report
                // branch handles: "DateTime" is the default, and "-1" clears the date range.
                ApplicationHelper.writeDateRadio(resultMainContent, userSession,
                        ApplicationHelper.translate(userSession, "Date") + " " + ApplicationHelper.translate(userSession, "parameter") + " " + ApplicationHelper.translate(userSession, "to") + " " + ApplicationHelper.translate(userSession, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />Date Registered \n "
                        + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
                        + ApplicationHelper.translate(userSession, "None") + "/" + ApplicationHelper.translate(userSession, "Ignore") + " " + ApplicationHelper.translate(userSession, "Date") + " \n");
                // The currency choice made here is read back through getCurrencyOption, where
                // option 1 turns on ToGCRate conversion.
                ApplicationHelper.writeCurrencySelectOnly(resultMainContent, userSession, scriptName);
                // Passes back any LocationID already in the request, so the picker keeps its
                // selection when the form is shown again.
                ApplicationHelper.writeLocationPicker(resultMainContent, userSession, (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "LocationID")) ? ApplicationHelper.getParam(request, "LocationID") : ""), "102");

                // The field names ID, StockID and Remarks are the same parameter names the report
                // branch reads, and each field is filled with the current request value.
                ApplicationHelper.writeTextField(resultMainContent, userSession, "ID",
                        (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "ID")) ? ApplicationHelper.getParam(request, "ID") : ""),
                        ApplicationHelper.translate(userSession, "ID")
                );

                ApplicationHelper.writeTextField(
                        resultMainContent,
                        userSession,
                        "StockID",
                        (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "StockID")) ? ApplicationHelper.getParam(request, "StockID") : ""),
                        ApplicationHelper.translate(userSession, "Stock") + "-ID"
                );
                ApplicationHelper.writeTextField(resultMainContent, userSession, "Remarks",
                        (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Remarks")) ? ApplicationHelper.getParam(request, "Remarks") : ""),
                        ApplicationHelper.translate(userSession, "Remarks")
                );
                // The lookup names WareHouseID, ProductID and SupplierID are the parameters the
                // report branch reads. ProductID is the one stored under "PID" in the conditions
                // map.
                ApplicationHelper.writeNamedPicker(resultMainContent, userSession, /*pickername*/"warehousepicker", /*lookup*/"WareHouseID",
                        (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "WareHouseID")) ? ApplicationHelper.getParam(request, "WareHouseID") : ""),
                        ApplicationHelper.translate(userSession, userSession.getWarehouseLabel()),
                        new String[0]);

                ApplicationHelper.writeNamedPicker(resultMainContent, userSession, /*pickername*/"productpicker", /*lookup*/"ProductID",
                        (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "ProductID")) ? ApplicationHelper.getParam(request, "ProductID") : ""),
                        ApplicationHelper.translate(userSession, userSession.getProductLabel()),
                        new String[0]);

                ApplicationHelper.writeNamedPicker(resultMainContent, userSession, /*pickername*/"supplierpicker", /*lookup*/"SupplierID",
                        (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "SupplierID")) ? ApplicationHelper.getParam(request, "SupplierID") : ""),
                        ApplicationHelper.translate(userSession, userSession.getSupplierLabel()),
                        new String[0]);
                // Script output is added last, after all form fields.
                ApplicationHelper.writeScripts(resultMainContent, userSession, scriptName);

                break;

        }

        // Every mode ends here. The title passes the whole sentence, including the session's
        // warehouse label, to translate as one string.
        ApplicationHelper.renderPage(request, response, dbConnection, userSession, ApplicationHelper.translate(userSession, "View Stocks in " + userSession.getWarehouseLabel() + " Bin"), resultMainContent, rpMode);

    }

    // Returns the same name used in the WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "StocksBinView";
    }

}
