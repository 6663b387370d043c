/*
 * Serves a report of stock returned to suppliers, reading filter values from the request and
 * turning them into one SQL query. The result rows are written as an HTML table when rpMode is 1,
 * or as XML Result elements when rpMode is 2. Modes 1, 2 and 3 all run the query, but only modes 1
 * and 2 append anything to the output buffer. When the price permission is held, quantities and
 * amounts are summed per currency, or in one bucket when amounts are converted. Any mode other
 * than 1 to 5 builds the search form. Every path ends by passing the shared StringBuilder and
 * rpMode to ApplicationHelper.renderPage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns, the bare name and the same name with a .jsp suffix, reach this servlet, so
 * links to either form keep working.
 */
@WebServlet(
        name = "RawM_StockIntakeReturnOutwardView", urlPatterns = {
        "/RawM_StockIntakeReturnOutwardView",
        "/RawM_StockIntakeReturnOutwardView.jsp"
})
public class StockReturnOutwardView extends ApplicationServlet {

    // Builds the whole page into sbContainer, switching on rpMode. The buffer is filled only in
    // the order written below, so header, rows, totals and closing tags must stay in this
    // sequence.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
                           DbConnection db, UserSession session) {

        // The access and module privilege checks are called before any parameter is read or any
        // query runs; the privilege list "166,167" is passed as one comma-separated string.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "166,167", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String myChart = "";
        StringBuilder sbContainer = new StringBuilder();
        // rpMode picks the branch: 1, 2 and 3 run the query, 4 and 5 add nothing, and any other
        // value renders the search form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {

                // The date range and location come from helpers that also receive the session.
                // actualLocation uses module "166", the first entry of the privilege list checked
                // above.
                String startDate = ApplicationHelper.getStartDate(request, session);
                String stopDate = ApplicationHelper.getStopDate(request, session);
                String actualLocation = ApplicationHelper.getLocationId(request, session, db, "166");
                String locationRight = "";
                String Supplier;
                String SupplierID;
                String ID;
                String Material;
                String MaterialID;
                String StockID;
                String WareHouseID;
                String Currency;
                // getCurrencyOption decides how prices are totalled in the row loop: 1 converts
                // each row with ToGCRate into a single bucket, and 0 or any other value groups
                // rows by their own Currency.
                int getCurrencyOption = ApplicationHelper.getCurrencyOption(request);
                String select = ApplicationHelper.getExtraColumns(getCurrencyOption);

                //search criteria
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "ID")))
                    ID = ApplicationHelper.getParamValue(request, "ID");
                else
                    ID = "";
                // Each filter is copied only when the parameter is present and otherwise set to an
                // empty string, so the hasContent checks below leave it out of whereParams.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "StockID")))
                    StockID = ApplicationHelper.getParamValue(request, "StockID");
                else
                    StockID = "";
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Supplier")))
                    Supplier = ApplicationHelper.getParamValue(request, "Supplier");
                else
                    Supplier = "";
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "SupplierID")))
                    SupplierID = ApplicationHelper.getParamValue(request, "SupplierID");
                else
                    SupplierID = "";
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Material")))
                    Material = ApplicationHelper.getParamValue(request, "Material");
                else
                    Material = "";
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "MaterialID")))
                    MaterialID = ApplicationHelper.getParamValue(request, "MaterialID");
                else
                    MaterialID = "";
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "WareHouseID")))
                    WareHouseID = ApplicationHelper.getParamValue(request, "WareHouseID");
                else
                    WareHouseID = "";
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Currency")))
                    Currency = ApplicationHelper.getParamValue(request, "Currency");
                else
                    Currency = "";

                //search criteria
                Map<String, String> whereParams = new HashMap<>();
                // whereParams holds only the filters that have content, so an empty request adds
                // no key. MaterialID is stored under the key "RID", not under its own name.
                if (ApplicationHelper.hasContent(ID))
                    whereParams.put("ID", ID);
                if (ApplicationHelper.hasContent(StockID))
                    whereParams.put("StockID", StockID);
                if (ApplicationHelper.hasContent(SupplierID))
                    whereParams.put("SupplierID", SupplierID);
                if (ApplicationHelper.hasContent(actualLocation))
                    whereParams.put("LocationID", actualLocation);
                // The session's locationIds go in alongside the single LocationID, so both keys
                // can reach the query builder together.
                if (ApplicationHelper.hasContent(session.locationIds))
                    whereParams.put("LocationIDs", session.locationIds);
                if (ApplicationHelper.hasContent(MaterialID))
                    whereParams.put("RID", MaterialID);
                if (ApplicationHelper.hasContent(Supplier))
                    whereParams.put("Supplier", Supplier);
                if (ApplicationHelper.hasContent(Material))
                    whereParams.put("Material", Material);
                // Appending an empty string to Currency leaves its value unchanged; the entry is
                // stored the same way as the other filters.
                if (ApplicationHelper.hasContent(Currency))
                    whereParams.put("Currency", Currency + "");
                if (ApplicationHelper.hasContent(WareHouseID))
                    whereParams.put("WareHouseID", WareHouseID);
                if (ApplicationHelper.hasContent(startDate))
                    whereParams.put("startDate", startDate);
                if (ApplicationHelper.hasContent(stopDate))
                    whereParams.put("stopDate", stopDate);


                // parts supplies both the select list placed after SELECT and the tail appended
                // after the query body. The same finished sql string is later handed to the page
                // navigation helpers.
                QueryParts parts = ApplicationHelper.getQueryParts(request, session);

                // The statement is the select list from parts followed by the text SqlBuilder
                // returns for these filters.
                String sql1 = "SELECT " + parts.getSelectList() + SqlBuilder.rawMaterialReturnOutwardQuery(whereParams);

                String tail = parts.tail;
                String sql = sql1 + " " + tail;

                // The result set is read row by row in the loop below and closed once that loop
                // ends.
                QueryResult rs = db.executeQuery(sql);
                int count = 0;
                // canPrice is an int flag (0 or 1) set by permission 243. It controls the price
                // header cells, the price cells in each row, the XML price attributes and every
                // per-currency total.
                int canPrice = 0;
                if (session.hasPermission(243))
                    canPrice = 1;

                //write header
                if (rpMode == 1) {

                    // The header columns must line up with the row cells written in the loop. Unit
                    // Price and Amount appear only when canPrice is 1, and the office location
                    // column only when officeLocationMode() is 1, exactly as in the rows.
                    ApplicationHelper.append(sbContainer, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr> " + "            <th class=\"notaggregateable\" st=\"1\">ID</th>" +
                            "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time") + "</th>"
                            + "<th  st=\"1\">" + ApplicationHelper.translate(session, "Stock") + " ID</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translate(session, session.materialLabel()) + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Qty") + "</th>"
                            + (canPrice == 1 ? "<th st=\"2\">" + ApplicationHelper.translate(session, "Unit Price") + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Amount") + "</th>" : "")
                            + "<th  st=\"0\">" + ApplicationHelper.translate(session, session.supplierLabel()) + "</th>"
                            + "<th class=\"notaggregateable\" st=\"0\">" + ApplicationHelper.translate(session, "Remarks") + "</th>"
                            + "<th  st=\"0\">" + ApplicationHelper.translate(session, session.warehouseLabel()) + "</th>"
                            + (session.officeLocationMode() == 1 ? "     <th st=\"0\">" + ApplicationHelper.translate(session, session.officeLocationLabel()) + "</th>" : "")
                            + "<th  st=\"1\">" + ApplicationHelper.translate(session, "Reg By") + "</th>"
                            + ""
                            + "</tr>" + "</thead>" + "<tbody>");
                }

                if (rpMode == 2) {

                    // Opens the data root element, which is closed at the end of the mode 2
                    // output. MO and CanPrice pass the office location mode and the price flag to
                    // whatever reads the XML.
                    ApplicationHelper.append(sbContainer, "<data>" + ApplicationHelper.pageNavXml(session, db, parts, sql)
                            + "<MO>" + session.officeLocationMode() + "</MO>"
                            + "<CanPrice>" + canPrice + "</CanPrice>");
                }

                // canDel becomes 1 only with permission 165, and each row's cancel link depends on
                // it.
                int canDel = 0;
                boolean cda = false;
                //check can edit / delete
                {
                    if (session.hasPermission(165)) {
                        canDel = 1;
                    }
                }

                // Keyed by currency id. With currency option 1, Currency1 stays 0 for every row,
                // so the map ends up with a single entry holding converted totals.
                Map<Integer, CurrencyTotals> currencyTotalsMap = new HashMap<>();
                // count is incremented once per row, before any output, so it serves both as the
                // 1-based SN of each XML Result and as the total record count.
                while (rs.next()) {
                    count++;

                    //check if can cancel
                    int CanCancel = 0;
                    // A row can be cancelled only with permission 165, and then only when its
                    // LocationID equals the session location or the user is an admin.
                    if (canDel == 1 && (rs.getInt("LocationID") == session.getLocationId() || session.isAdmin() == 1)) {
                        CanCancel = 1;
                    }

                    // per-currency totals, or converted to the global company currency
                    int Currency1 = 0;
                    // exRate defaults to 1, so under option 0 amounts stay in the row's own
                    // currency. Under option 1 they are multiplied by ToGCRate; for example
                    // UnitCostPrice 2.5, Qty 4 and rate 1.2 give an amount of 12.0.
                    float exRate = 1;
                    if (canPrice == 1) {
                        switch (getCurrencyOption) {
                            case 1: //at global company currency
                                exRate = rs.getFloat("ToGCRate");
                                break;
                            case 0:
                            default:
                                Currency1 = rs.getInt("Currency");
                        }
                        // A bucket is created the first time a currency key appears. Slot 1 of the
                        // bucket accumulates Qty and slot 2 accumulates amount; with 3 units at
                        // 5.0 and rate 1, slot 1 grows by 3 and slot 2 by 15.0.
                        if (!currencyTotalsMap.containsKey(Currency1)) {
                            currencyTotalsMap.put(Currency1, new CurrencyTotals(Currency1));
                        }
                        currencyTotalsMap.get(Currency1).add(1, rs.getDouble("Qty"));
                        currencyTotalsMap.get(Currency1).add(2, rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * exRate);
                    }

                    // Each HTML row mirrors the header order. The ID cell gets the cancel icon
                    // link only when CanCancel is 1, and the date and time columns are joined with
                    // a space before being formatted in the session's format and time zone.
                    if (rpMode == 1) {

                        //write matter
                        ApplicationHelper.append(sbContainer, "<tr>"

                                + "     <td>" + rs.getString("ID")
                                + ((CanCancel == 1) ? ("<a  href=\"RawM_StockIntakeReturnOutwardDel.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Cancel  Returned-Stock-Record") + " with ID:" + rs.getString("ID") + "\">") + "                   <i class=\"taskicon red fa fa-times \"  />" + "                   </a>" : "")
                                + "     </td>"

                                + "                                 <td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + "<td>"
                                + "         <a  href=\"RawM_StockCard.jsp?_durl=1&ID=" + rs.getString("StockID") + "\" title=\"View Stock Card/History with ID:" + rs.getString("StockID") + "\">"
                                + rs.getString("StockID")
                                + "         </a>"
                                + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Material")) + "</td>"
                                + "<td>" + ApplicationHelper.formatQuantity(rs.getDouble("Qty"), rs.getString("Measure")) + "</td>"
                                + (canPrice == 1 ? "<td>" + ApplicationHelper.formatMoney(rs.getDouble("UnitCostPrice") * exRate, session.getCurrencyCode(Currency1)) + "</td>" + "<td>" + ApplicationHelper.formatMoney(rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * exRate, session.getCurrencyCode(Currency1)) + "</td>" : "")
                                + "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\"" + session.supplierLabel() + " Details with  ID:" + rs.getString("SupplierID") + "\">" + "" + ApplicationHelper.escapeHtml(rs.getString("SupplierName")) + "" + "</a>" + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Remarks")) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rs.getString("WareHouse")) + "</td>"
                                + (session.officeLocationMode() == 1 ? "<td>" + ApplicationHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>" + rs.getString("UserID") + " : " + ApplicationHelper.escapeHtml(session.getUserName(rs.getInt("UserID"))) + "</td>"
                                + "</tr>");
                    }


                    // Each XML Result carries the same data as an HTML row plus extra ids.
                    // OfficeLocation is always written here regardless of mode, CanEdit carries
                    // the CanCancel value, and the price attributes appear only when canPrice is
                    // 1.
                    if (rpMode == 2) {

                        ApplicationHelper.append(sbContainer, "<Result SN=\"" + count + "\" "
                                + "scriptname=\"" + ApplicationHelper.escapeHtml(ApplicationHelper.getParamValue(request, "scriptname")) + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "DateTime=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "StockID=\"" + rs.getString("StockID") + "\" "
                                + "SupplierID=\"" + rs.getString("SupplierID") + "\" "
                                + "Supplier=\"" + ApplicationHelper.escapeHtml(rs.getString("Supplier")) + "\" "
                                + "SupplierName=\"" + ApplicationHelper.escapeHtml(rs.getString("SupplierName")) + "\" "
                                + "Material=\"" + ApplicationHelper.escapeHtml(rs.getString("Material")) + "\" "
                                + "MaterialID=\"" + rs.getString("RID") + "\" "
                                + "Measure=\" " + ApplicationHelper.escapeHtml(rs.getString("Measure")) + "\" "
                                + "Qty=\"" + ApplicationHelper.formatDecimal(rs.getDouble("Qty"), 2) + "\" "
                                + "Remarks=\"" + ApplicationHelper.escapeHtml(rs.getString("Remarks")) + "\" "
                                + "WareHouse=\"" + ApplicationHelper.escapeHtml(rs.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + ApplicationHelper.escapeHtml(rs.getString("OfficeLocation")) + "\" "
                                + "CanEdit=\"" + CanCancel + "\" "
                                + "UserID=\"" + rs.getString("UserID") + " : " + ApplicationHelper.escapeHtml(session.getUserName(rs.getInt("UserID"))) + "\" "
                                + (canPrice == 1 ? "UnitCostPrice=\"" + ApplicationHelper.formatDecimal(rs.getDouble("UnitCostPrice") * exRate, 2) + "\" " + "Amount=\"" + ApplicationHelper.formatDecimal(rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * exRate, 2) + "\" "
                                        + "Currency=\"" + session.getCurrencyCode(Currency1) + "\" " : "")
                                + "/>");
                    }
                }
                // Closed after the loop so the row data is no longer read. Everything that follows
                // uses only count and the totals map.
                rs.close();
                // The table is closed before the page navigation and the record count are added
                // beneath it. The navigation helper gets the same sql string that produced the
                // rows.
                if (rpMode == 1) {
                    ApplicationHelper.append(sbContainer, "</tbody></table></div>");
                    ApplicationHelper.append(sbContainer, ApplicationHelper.pageNavHtml(session, db, parts, sql));
                    ApplicationHelper.append(sbContainer, ApplicationHelper.buildTotalsHeader(session, parts, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber(count)));
                }

                if (rpMode == 2) {
                    // The record count total is written for mode 2 even when no price permission
                    // is held, and its Currency attribute is empty.
                    ApplicationHelper.append(sbContainer, "<Totals Currency=\"\" Name=\"Total  Records\" Value=\"" + ApplicationHelper.formatNumber(count) + "\"/>");
                }


                // One pair of totals, Sum (Qty) and Sum (Amount), is written per currency bucket.
                // HashMap iteration order is not defined, so when several currencies occur their
                // totals can come out in any order.
                if (canPrice == 1) {
                    currencyTotalsMap.forEach((t, u) -> {
                        if (rpMode == 1) {
                            ApplicationHelper.append(sbContainer, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session, "Sum (Qty)"), ApplicationHelper.formatNumber(u.getAmount(1))));
                            ApplicationHelper.append(sbContainer, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session, "Sum (Amount)"), ApplicationHelper.formatMoney(u.getAmount(2), session.getCurrencyCode(u.getCurrency()))));

                        }

                        if (rpMode == 2) {
                            ApplicationHelper.append(sbContainer, "<Totals    Name=\"Sum (Qty)\" Value=\"" + ApplicationHelper.formatDecimal(u.getAmount(1), 2) + "\" />"
                                    + "<Totals    Name=\"Sum (Amount)\" "
                                    + " Currency=\"" + session.getCurrencyCode(u.getCurrency()) + " \""
                                    + " Value=\"" + ApplicationHelper.formatDecimal(u.getAmount(2), 2) + "\"/> \n");
                        }
                        // Each bucket is reset once its totals have been written. Clearing the map
                        // afterwards leaves no totals behind in this request.
                        u.reset();
                        u = null;
                    });
                    currencyTotalsMap.clear();
                    currencyTotalsMap = null;

                }


                // Closes the data root element opened before the rows; this must stay after the
                // totals so they fall inside it.
                if (rpMode == 2) {
                    ApplicationHelper.append(sbContainer, "</data>");
                }

            }
            // This break also ends mode 3, which ran the query and summed totals but wrote
            // nothing, because every append above checks for mode 1 or 2.
            break;
            // Modes 4 and 5 add nothing, so renderPage still runs but receives an empty buffer.
            case 4:
            case 5:
                break;
            // The search form is the fallback for any other rpMode, including the value used when
            // none is sent.
            default:
                String autoSubmit = "";
                // autoSubmit becomes "1" whenever an autosubmit parameter has content, and it is
                // passed on to the search box under that same parameter name.
                if (ApplicationHelper.hasContent(ApplicationHelper.getParam(request, "autosubmit"))) {
                    autoSubmit = "1";
                }
                ApplicationHelper.writeSearchBox(sbContainer, session, scriptName, "autosubmit", autoSubmit);

                //filter panel
                ApplicationHelper.writeFilters(request, sbContainer, session);
                //write currency select
                ApplicationHelper.writeCurrencySelectOnly(sbContainer, session, scriptName);

                // The location picker is prefilled from the raw LocationID parameter, while the
                // query branch gets its location through getLocationId with module "166".
                String LocationID = "";
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "LocationID"))) {
                    LocationID = ApplicationHelper.getParamValue(request, "LocationID");
                }

                ApplicationHelper.writeLocationPicker(sbContainer, session, LocationID, "166");
                // Each field below is prefilled from the matching request parameter, so
                // resubmitting the form keeps the current filters. The parameter names match those
                // read by the query branch.
                String ID = "";
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "ID"))) {
                    ID = ApplicationHelper.getParamValue(request, "ID");
                }
                ApplicationHelper.writeIdField(sbContainer, session, "ID", ID, ApplicationHelper.translate(session, "Record") + "-ID");

                String StockID = "";
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "StockID"))) {
                    StockID = ApplicationHelper.getParamValue(request, "StockID");
                }
                ApplicationHelper.writeIdField(sbContainer, session, "StockID", StockID, ApplicationHelper.translate(session, "Stock") + "-ID");

                String WareHouseID = "";
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "WareHouseID"))) {
                    WareHouseID = ApplicationHelper.getParamValue(request, "WareHouseID");
                }
                // The warehouse, material and supplier pickers write the WareHouseID, MaterialID
                // and SupplierID parameters that the query branch turns into filters, with
                // MaterialID ending up under the key "RID".
                ApplicationHelper.writePicker(sbContainer, session, "warehousepicker", "WareHouseID", WareHouseID, ApplicationHelper.translate(session, session.warehouseLabel()));

                String MaterialID = "";
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "MaterialID"))) {
                    MaterialID = ApplicationHelper.getParamValue(request, "MaterialID");
                }
                ApplicationHelper.writePicker(sbContainer, session, "rawmaterialpicker", "MaterialID", MaterialID, ApplicationHelper.translate(session, session.materialLabel()));

                String SupplierID = "";
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "SupplierID"))) {
                    SupplierID = ApplicationHelper.getParamValue(request, "SupplierID");
                }
                ApplicationHelper.writePicker(sbContainer, session, "supplierpicker", "SupplierID", SupplierID, ApplicationHelper.translate(session, session.supplierLabel()));


                // The footer is appended last, after every filter field, so it closes the form
                // that the search box opened.
                ApplicationHelper.writeFooter(sbContainer, session, scriptName);
                break;

        }

        //output
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View Stock " + "Returned to " + session.supplierLabel()), sbContainer, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     */
    @Override
    public String getServletInfo() {
        // Returns the same string used as the servlet name in the WebServlet annotation.
        return "RawM_StockIntakeReturnOutwardView";
    }

}
