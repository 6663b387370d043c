/*
 * Builds a stock card report that lists each stock record with its opening balance, ins, outs and
 * closing balance over a date range, read from the request. The request's rpMode picks the path.
 * Modes 1 to 3 turn the request filters into a parameter map, run one paged query, call
 * computeBalances for each row and keep running totals. Mode 1 writes an HTML table, with optional
 * per-product subtotal rows; mode 2 writes a data block of Result and Totals elements; mode 3
 * computes but appends nothing. Modes 4 and 5 add nothing, any other mode writes the filter form,
 * and every path ends in the same renderPage call.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this servlet, so a request to the .jsp address runs the same report
 * code.
 */
@WebServlet(name = "StockCardGeneral", urlPatterns = {"/StockCardGeneral", "/StockCardGeneral.jsp"})
public class StockCardGeneralServlet2 extends BaseReportServlet {

    // Output is gathered in the out buffer and only handed to renderPage at the end, so no branch
    // writes to the response directly.
    @Override
    public void processReport(HttpServletRequest request, HttpServletResponse response,
            DbConnection conn, UserSession session) {
        // 1. permission
        ApplicationHelper.checkAccess(request, response, session, conn);
        // Both access checks run before any request parameter is read or any query is built.
        ApplicationHelper.checkAccess(request, session, conn, "185", true);

        String scriptname = ApplicationHelper.getScriptName(request);
        String sql = "";
        StringBuilder out = new StringBuilder();
        // Any value other than 1 to 5 falls to the default branch. For example, rpMode=7 shows the
        // filter form rather than a report.
        int mode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (mode) {
            case 2:
            case 1:
            // Modes 1, 2 and 3 share one query and loop. Only modes 1 and 2 append anything to the
            // buffer, so mode 3 still runs the query and the per-row balance calls but produces no
            // report text here.
            case 3:
                // SHOW LIST
                String startDate = ApplicationHelper.getStartDate(request, session);
                String stopDate = ApplicationHelper.getStopDate(request, session);
                // cap the dates at today
                String dt = ApplicationHelper.getToday();
                // isBefore(dt, startDate) is true when today comes before the start date, so a
                // date in the future is pulled back to today. For example, a stop date a week
                // ahead becomes today, while a past stop date is kept. A start date later than the
                // stop date is not reordered here.
                if (DateUtils.isBefore(dt, startDate)) {
                    startDate = dt;
                }
                if (DateUtils.isBefore(dt, stopDate)) {
                    stopDate = dt;
                }
                // The code "102" is the same one passed to writeLocationPicker in the filter
                // branch, so the picker and this read use the same setting.
                final String srchlocationids = ApplicationHelper.getLocationId(request, session, conn, "102");
                // The flag is forced to 0 or 1. A request value of 2 or a missing value both give
                // 0, which keeps the grpbypid == 1 and grpbypid != 0 tests below equivalent.
                int grpbypid = ((ApplicationHelper.getIntParam(request, "grpbypid") == 1) ? 1 : 0);
                ApplicationHelper.getExtraColumns(1);

                // CHECK INPUTS
                String sid = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "SID")) ? ApplicationHelper.getParam(request, "SID") : "";
                String stype = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "Type")) ? ApplicationHelper.getParam(request, "Type") : "";
                String ssupplier = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "Supplier")) ? ApplicationHelper.getParam(request, "Supplier") : "";
                String ssupplierid = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "SupplierID")) ? ApplicationHelper.getParam(request, "SupplierID") : "";
                String sproduct = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "Product")) ? ApplicationHelper.getParam(request, "Product") : "";
                String sproductid = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "ProductID")) ? ApplicationHelper.getParam(request, "ProductID") : "";
                String productids = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "ProductIDs")) ? ApplicationHelper.getParam(request, "ProductIDs") : "";
                String swarehouse = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "WareHouse")) ? ApplicationHelper.getParam(request, "WareHouse") : "";
                String swareHouseID = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "WareHouseID")) ? ApplicationHelper.getParam(request, "WareHouseID") : "";
                String categoryid = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "CategoryID")) ? ApplicationHelper.getParam(request, "CategoryID") : "";
                String classid = ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "ClassID")) ? ApplicationHelper.getParam(request, "ClassID") : "";

                // Only non-empty filters enter the map, so a filter left blank adds no key at all.
                // Some keys differ from the request names: SID is stored as StockID and ProductID
                // as PID.
                Map<String, Object> params = new HashMap<>();
                if (ApplicationHelper.isNotEmpty(sid)) {
                    params.put("StockID", sid);
                }
                if (ApplicationHelper.isNotEmpty(stype)) {
                    params.put("Type", stype);
                }
                if (ApplicationHelper.isNotEmpty(ssupplier)) {
                    params.put("Supplier", ssupplier);
                }
                if (ApplicationHelper.isNotEmpty(ssupplierid)) {
                    params.put("SupplierID", ssupplierid);
                }
                if (ApplicationHelper.isNotEmpty(srchlocationids)) {
                    params.put("LocationID", srchlocationids);
                }
                // The session's location ids are added under their own key, next to the request's
                // LocationID, so both can reach the query builder at once.
                if (ApplicationHelper.isNotEmpty(session.locationIds)) {
                    params.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.isNotEmpty(sproductid)) {
                    params.put("PID", sproductid);
                }
                if (ApplicationHelper.isNotEmpty(productids)) {
                    params.put("ProductIDs", productids);
                }
                if (ApplicationHelper.isNotEmpty(sproduct)) {
                    params.put("Product", sproduct);
                }
                if (ApplicationHelper.isNotEmpty(swarehouse)) {
                    params.put("WareHouse", swarehouse);
                }
                if (ApplicationHelper.isNotEmpty(swareHouseID)) {
                    params.put("WareHouseID", swareHouseID);
                }
                // WareHouseEnabled and Status are set on every call, whatever the request holds.
                params.put("WareHouseEnabled", "1");
                if (ApplicationHelper.isNotEmpty(categoryid)) {
                    params.put("CategoryID", categoryid);
                }
                if (ApplicationHelper.isNotEmpty(classid)) {
                    params.put("ClassID", classid);
                }
                params.put("Status", "1");

                // Exactly one ordering key is set. The grouping loop below writes a subtotal
                // whenever PID differs from the previous row, so a product's rows have to arrive
                // next to each other for it to get a single subtotal.
                if (grpbypid != 0) {
                    params.put("orderbypid", "1");
                }
                else {
                    params.put("orderby", "1");
                }
                // The paging object supplies both the selected column list and the tail added
                // after the builder's text. The row loop and the totals therefore cover only the
                // rows this paged query returns.
                QueryParts paging = ApplicationHelper.createPaging(request, session);
                String selectSql = "SELECT " + paging.selectColumns() + SqlBuilder.stockCardGeneralQuery(params);
                sql = selectSql + " " + paging.tail;

                // The same sql string is then passed to countTotalRows, localizeCaption and
                // pageNavHtml, so those helpers see exactly the filters and paging used for the
                // rows.
                QueryResult rs = conn.executeQuery(sql);

                // resultcount is incremented before each row is written, so the SN attribute
                // starts at 1.
                int resultcount = 0;
                double totalOpeningStockBal = 0;
                double totalOpeningStockValue = 0;
                double totalClosingStockBal = 0;
                double totalClosingStockValue = 0;
                int canPrice = 0;
                // canPrice only decides whether the value columns and value totals are shown. The
                // values themselves are computed and summed for every row either way.
                if (session.hasFeature(243)) {
                    canPrice = 1;
                }

                ApplicationHelper.countTotalRows(session, conn, paging, sql);

                //### START PRINTING - FORM SUBMITTED
                if (mode == 1) {//print only if not xml
                    // In grouped mode the product column comes first and the stock ID second;
                    // otherwise the order is swapped. The header's conditional columns (office
                    // column when office mode is 1, two value columns when canPrice is 1) must
                    // match the same conditions in the data, subtotal and spacer rows. That gives
                    // 9 columns in every row type, or 12 with both options on.
                    ApplicationHelper.appendOutput(out, "<div  class=\"scrolldiv table-responsive\"><table class=\""
                            + ((grpbypid != 0) ? "removeablecolumns" : "advtablesorter") + " table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            //conditional headers for grouping
                            + ((grpbypid != 0)
                                    ? "<th st=\"0\">" + ApplicationHelper.localize(session, session.getProductLabel()) + "</th>"
                                            + "<th st=\"1\">" + ApplicationHelper.localize(session, "Stock") + " ID</th>"
                                    : "<th class=\"notaggregateable\" st=\"1\">" + ApplicationHelper.localize(session, "Stock") + " ID</th>"
                                            + "<th st=\"0\">" + ApplicationHelper.localize(session, session.getProductLabel()) + "</th>")
                            + "             <th  st=\"0\">" + ApplicationHelper.localize(session, session.getLocationLabel()) + "</th>"
                            + ((session.getOfficeMode() == 1) ? "<th st=\"0\">" + ApplicationHelper.localize(session, session.getOfficeLabel()) + "</th>" : "")
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.localize(session, "Opening Stock Balance") + "</th>"
                            + ((canPrice == 1) ? "<th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.localize(session, "Opening Stock Value") + "</th>" : "")
                            + " "
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.localize(session, "INS") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.localize(session, "OUTS") + "</th>"
                            + " "
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.localize(session, "Closing Stock Balance") + "</th>"
                            + ((canPrice == 1) ? "<th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.localize(session, "Closing Stock Value") + "</th>" : "")
                            + " "
                            + "<th  st=\"0\">" + ApplicationHelper.localize(session, session.getSupplierLabel()) + "</th>"
                            + "             <th title=\"" + ApplicationHelper.localize(session, "Status") + "\" st=\"0\">Sts</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (mode == 2) {
                    // This opens the data element that is closed after the Totals elements. It
                    // carries the office mode and the price flag, so a reader of the data knows
                    // which optional attributes to expect.
                    ApplicationHelper.appendOutput(out, "<data>" + ApplicationHelper.localizeCaption(session, conn, paging, sql) + "<MO>" + session.getOfficeMode() + "</MO><CanPrice>" + canPrice + "</CanPrice>");
                }
                // Slots 1 to 6 of ct hold the opening balance, opening value, ins, outs, closing
                // balance and closing value for the product group in progress. They are only
                // filled and read in mode 1 with grouping on.
                CurrencyTotals ct = new CurrencyTotals(0);
                // On the first row prevproductid is still 0, and the ct.size() test guards the
                // flush there, so no subtotal is written before any row has been added.
                int prevproductid = 0;
                String prevproductname = "";
                String prevproductmeasure = "";
                //Loop records
                while (rs.next()) {
                    resultcount++;
                    double dOpeningStockBal = 0;
                    double dClosingStockBal = 0;
                    double dTotalIns = 0;
                    double dTotalOuts = 0;
                    double dOpeningStockValue = 0;
                    double dClosingStockValue = 0;

                    // The returned array is read by position: 0 is the opening balance, 1 the ins,
                    // 2 the outs and 3 the closing balance. This is one extra call for every row
                    // the query returns.
                    double[] vals = computeBalances(conn, session, rs.getString("ID"), startDate, stopDate, 0);
                    dOpeningStockBal = vals[0];
                    dTotalIns = vals[1];
                    dTotalOuts = vals[2];
                    dClosingStockBal = vals[3];
                    //totals
                    dOpeningStockValue = (dOpeningStockBal * rs.getDouble("UnitCostPrice")) * rs.getFloat("ToGCRate");
                    dClosingStockValue = (dClosingStockBal * rs.getDouble("UnitCostPrice")) * rs.getFloat("ToGCRate");
                    // Grand totals add up every row in modes 1 to 3, regardless of grouping or
                    // canPrice. Ins and outs get no grand total.
                    totalOpeningStockBal = totalOpeningStockBal + dOpeningStockBal;
                    totalOpeningStockValue = totalOpeningStockValue + dOpeningStockValue;
                    totalClosingStockBal = totalClosingStockBal + dClosingStockBal;
                    totalClosingStockValue = totalClosingStockValue + dClosingStockValue;
                    if (mode == 1) {//print only if not xml

                        if (grpbypid == 1) {
                            // A change of PID closes the previous product's group. Its subtotal
                            // uses the previous row's saved name and measure, because the current
                            // row already belongs to the next product.
                            if (prevproductid != rs.getInt("PID") && ct.size() != 0) {

                                ApplicationHelper.appendOutput(out, "<tr><td><a href=\"Prod_ViewDetails.jsp?_durl=1&ID="
                                        + prevproductid + "\" title=\"Details of Product with ID:" + prevproductid + "\">" + encode(prevproductname) + "</a>  "
                                        + "</td>"
                                        + "<td></td>"
                                        + "<td></td>"
                                        + ((session.getOfficeMode() == 1) ? "<td></td>" : "")
                                        + "<td class='total'>" + ApplicationHelper.formatMeasure(ct.get(1), prevproductmeasure) + "</td>"
                                        + ((canPrice == 1) ? "<td class='total'>" + ApplicationHelper.formatAmount(ct.get(2), session.getCurrencyCode()) + "</td>" : "")
                                        + "<td class='total'>" + ApplicationHelper.formatMeasure(ct.get(3), prevproductmeasure) + "</td>"
                                        + "<td class='total'>" + ApplicationHelper.formatMeasure(ct.get(4), prevproductmeasure) + "</td>"
                                        + "<td class='total'>" + ApplicationHelper.formatMeasure(ct.get(5), prevproductmeasure) + "</td>"
                                        + ((canPrice == 1) ? "<td class='total'>" + ApplicationHelper.formatAmount(ct.get(6), session.getCurrencyCode()) + "</td>" : "")
                                        + "<td></td>"
                                        + "<td></td>"
                                        + "</tr>");
                                // The reset comes before the current row is added, so the current
                                // row opens the new group and is not counted in the subtotal just
                                // written.
                                ct.reset();//clear totals on group by

                                //add blank lines to have spacing
                                ApplicationHelper.appendOutput(out, "<tr><td>&nbsp;</td><td>&nbsp;</td><td></td>"
                                        + ((session.getOfficeMode() == 1) ? "<td></td>" : "")
                                        + "<td></td>"
                                        + ((canPrice == 1) ? "<td></td>" : "")
                                        + "<td></td>"
                                        + "<td></td>"
                                        + "<td></td>"
                                        + ((canPrice == 1) ? "<td></td>" : "")
                                        + "<td></td>"
                                        + "<td></td>"
                                        + "</tr>");

                            }
                            //set new values
                            prevproductid = rs.getInt("PID");
                            prevproductname = rs.getString("Product");
                            prevproductmeasure = rs.getString("Measure");
                            // The current row is added to ct after any flush. As a result, every
                            // row of a group is already in ct when that group's subtotal is
                            // written.
                            ct.setId(prevproductid);
                            ct.add(1, dOpeningStockBal);
                            ct.add(2, dOpeningStockValue);
                            ct.add(3, dTotalIns);
                            ct.add(4, dTotalOuts);
                            ct.add(5, dClosingStockBal);
                            ct.add(6, dClosingStockValue);

                        }

                        // When grouped, the first cell stays blank, because the product name
                        // appears in that group's subtotal row. Every row value is passed through
                        // encode before it goes into text, href or title attributes. Amounts are
                        // formatted with the row's own Measure. The status cell shows a check only
                        // when Status is exactly 1, and a cross for any other value.
                        ApplicationHelper.appendOutput(out, "<tr>"
                                //conditional columns for grouping
                                + (grpbypid == 1 ? "<td></td>" + "<td>" + encode(rs.getString("ID"))
                                        + "<a href=\"StockCard.jsp?_durl=1&ID=" + encode(rs.getString("ID")) + "\" title=\"View Stock Card/History with ID:" + encode(rs.getString("ID")) + "\">"
                                        + "<img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />"
                                        + "</a>"
                                        + "</td>" : "<td>" + encode(rs.getString("ID"))
                                        + "<a href=\"StockCard.jsp?_durl=1&ID=" + encode(rs.getString("ID")) + "\" title=\"View Stock Card/History with ID:" + encode(rs.getString("ID")) + "\">"
                                        + "<img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />"
                                        + "</a>"
                                        + "</td>"
                                        + "<td>" + "<a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + encode(rs.getString("PID")) + "\" title=\"Details of Product with ID:" + encode(rs.getString("PID")) + "\">" + encode(rs.getString("Product")) + "</a>  " + "</td>"
                                        )
                                + "<td>" + encode(rs.getString("WareHouse")) + "</td>"
                                + ((session.getOfficeMode() == 1) ? "<td>" + encode(rs.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>" + ApplicationHelper.formatMeasure(dOpeningStockBal, rs.getString("Measure")) + "</td>"
                                + ((canPrice == 1) ? "<td>" + ApplicationHelper.formatAmount(dOpeningStockValue, session.getCurrencyCode()) + "</td>" : "")
                                + "<td>" + ApplicationHelper.formatMeasure(dTotalIns, rs.getString("Measure")) + "</td>"
                                + "<td>" + ApplicationHelper.formatMeasure(dTotalOuts, rs.getString("Measure")) + "</td>"
                                + "<td>" + ApplicationHelper.formatMeasure(dClosingStockBal, rs.getString("Measure")) + "</td>"
                                + ((canPrice == 1) ? "<td>" + ApplicationHelper.formatAmount(dClosingStockValue, session.getCurrencyCode()) + "</td>" : "")
                                + "<td>"
                                + "<a href=\"Supp_Details.jsp?_durl=1&ID=" + encode(rs.getString("SupplierID")) + "\" title=\" View " + session.getSupplierLabel() + " Details with ID:" + encode(rs.getString("SupplierID")) + "\">"
                                + "" + encode(rs.getString("SupplierName")) + ""
                                + "</a>"
                                + "</td>"

                                + "<td>"
                                + ((rs.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />")
                                + "</td>"
                                + "</tr>");

                    }
                    // Each row becomes one Result element. Balances use formatDecimal with two
                    // places rather than the currency formatting of the HTML table. The scriptname
                    // attribute is taken from the request parameter of that name, not from the
                    // scriptname variable above.
                    if (mode == 2) {
                        ApplicationHelper.appendOutput(out, "<Result SN=\"" + resultcount + "\" "
                                + "scriptname=\"" + encode(ApplicationHelper.getParam(request, "scriptname")) + "\" "
                                + "\t\t\t\t\tID=\"" + encode(rs.getString("ID")) + "\" "
                                + "\t\t\t\t\tStatus=\"" + encode(rs.getString("Status")) + "\" "
                                + "\t\t\t\t\tSupplier=\"" + encode(rs.getString("Supplier")) + "\" "
                                + "\t\t\t\t\tSupplierName=\"" + encode(rs.getString("SupplierName")) + "\" "
                                + "\t\t\t\t\tProduct=\"" + encode(rs.getString("Product")) + "\" "
                                + "\t\t\t\t\tMeasure=\" " + encode(rs.getString("Measure")) + "\" "
                                + "\t\t\t\t\tSupplierID=\"" + encode(rs.getString("SupplierID")) + "\" "
                                + "\t\t\t\t\tProductID=\"" + encode(rs.getString("PID")) + "\" "
                                + "\t\t\t\t\tWareHouse=\"" + encode(rs.getString("WareHouse")) + "\" "
                                + "\t\t\t\t\tOfficeLocation=\"" + encode(rs.getString("OfficeLocation")) + "\" "
                                + "\t\t\t\t\tOpeningBalance=\"" + ApplicationHelper.formatDecimal(dOpeningStockBal, 2) + "\" "
                                + ((canPrice == 1) ? "OpeningStockValue=\"" + ApplicationHelper.formatDecimal(dOpeningStockValue, 2) + "\" " : "")
                                + "\t\t\t\t\tTotalIns=\"" + ApplicationHelper.formatDecimal(dTotalIns, 2) + "\" "
                                + "\t\t\t\t\tTotalOuts=\"" + ApplicationHelper.formatDecimal(dTotalOuts, 2) + "\" "
                                + "\t\t\t\t\tClosingBalance=\"" + ApplicationHelper.formatDecimal(dClosingStockBal, 2) + "\" "
                                + ((canPrice == 1) ? "ClosingStockValue=\"" + ApplicationHelper.formatDecimal(dClosingStockValue, 2) + "\" " : "")
                                + "\t\t\t\t\tCurrency=\"" + session.getCurrencyCode() + " \" \n"
                                + "/>\t");

                    }
                }
                rs.close();
                //### END PRINTING - FORM SUBMITTED

                if (mode == 1) {//print only if not xml
                    // Inside the loop a subtotal is only written when the next product starts, so
                    // the last group is flushed here. For example, PIDs 5, 5, 7 produce a subtotal
                    // for 5 when the 7 row arrives and the subtotal for 7 at this point. No spacer
                    // row follows the last subtotal.
                    if (((grpbypid != 0)) && ct.size() != 0) {

                        ApplicationHelper.appendOutput(out, "<tr><td><a href=\"Prod_ViewDetails.jsp?_durl=1&ID="
                                + prevproductid + "\" title=\"Details of Product with ID:" + prevproductid + "\">" + encode(prevproductname) + "</a>  "
                                + "</td>"
                                + "<td></td>"
                                + "<td></td>"
                                + ((session.getOfficeMode() == 1) ? "<td></td>" : "")
                                + "<td class='total'>" + ApplicationHelper.formatMeasure(ct.get(1), prevproductmeasure) + "</td>"
                                + ((canPrice == 1) ? "<td class='total'>" + ApplicationHelper.formatAmount(ct.get(2), session.getCurrencyCode()) + "</td>" : "")
                                + "<td class='total'>" + ApplicationHelper.formatMeasure(ct.get(3), prevproductmeasure) + "</td>"
                                + "<td class='total'>" + ApplicationHelper.formatMeasure(ct.get(4), prevproductmeasure) + "</td>"
                                + "<td class='total'>" + ApplicationHelper.formatMeasure(ct.get(5), prevproductmeasure) + "</td>"
                                + ((canPrice == 1) ? "<td class='total'>" + ApplicationHelper.formatAmount(ct.get(6), session.getCurrencyCode()) + "</td>" : "")
                                + "<td></td>"
                                + "<td></td>"
                                + "</tr>");
                        ct.reset();
                    }

                    // The table is closed before the page navigation and totals are added, so
                    // those appear below it.
                    ApplicationHelper.appendOutput(out, "</tbody></table></div>");
                    ApplicationHelper.appendOutput(out, ApplicationHelper.pageNavHtml(session, conn, paging, sql));
                    // The record count is resultcount, the number of rows this query returned, not
                    // the full count from countTotalRows.
                    ApplicationHelper.appendOutput(out, ApplicationHelper.buildTotalsHeader(session, paging, ApplicationHelper.localize(session, "Total") + " " + ApplicationHelper.localize(session, "Records"), ApplicationHelper.formatCount((double) resultcount)));
                    // Balance sums use plain two-place decimals, while the value sums go through
                    // formatAmount with the session currency.
                    ApplicationHelper.appendOutput(out, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.localize(session, "Sum (Opening Stock Balance)"), ApplicationHelper.formatDecimal(totalOpeningStockBal, 2)));
                    if (canPrice == 1) {
                        ApplicationHelper.appendOutput(out, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.localize(session, "Sum (Opening Stock Value)"), ApplicationHelper.formatAmount(totalOpeningStockValue, session.getCurrencyCode())));
                    }
                    ApplicationHelper.appendOutput(out, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.localize(session, "Sum (Closing Stock Balance)"), ApplicationHelper.formatDecimal(totalClosingStockBal, 2)));
                    if (canPrice == 1) {
                        ApplicationHelper.appendOutput(out, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.localize(session, "Sum (Closing Stock Value)"), ApplicationHelper.formatAmount(totalClosingStockValue, session.getCurrencyCode())));
                    }

                }

                if (mode == 2) {
                    // Balance totals carry an empty Currency attribute. Only the value totals,
                    // written when canPrice is 1, name the session currency.
                    ApplicationHelper.appendOutput(out, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatCount((double) resultcount) + "\"/>");
                    ApplicationHelper.appendOutput(out, "<Totals Currency=\"\" Name=\"Sum (Opening Stock Balance)\" Value=\"" + ApplicationHelper.formatDecimal(totalOpeningStockBal, 2) + "\"/>");
                    if (canPrice == 1) {
                        ApplicationHelper.appendOutput(out, "<Totals Currency=\"" + session.getCurrencyCode() + " \" Name=\"Sum (Opening Stock Value)\" Value=\"" + ApplicationHelper.formatDecimal(totalOpeningStockValue, 2) + "\"/>");
                    }
                    ApplicationHelper.appendOutput(out, "<Totals Currency=\"\" Name=\"Sum (Closing Stock Balance)\" Value=\"" + ApplicationHelper.formatDecimal(totalClosingStockBal, 2) + "\"/>");
                    if (canPrice == 1) {
                        ApplicationHelper.appendOutput(out, "<Totals Currency=\"" + session.getCurrencyCode() + " \" Name=\"Sum (Closing Stock Value)\" Value=\"" + ApplicationHelper.formatDecimal(totalClosingStockValue, 2) + "\"/>");
                    }
                    ApplicationHelper.appendOutput(out, "</data>");
                }
                break;
            // Modes 4 and 5 leave the buffer empty, but renderPage below still runs for them.
            case 5:
            case 4:
                // NO RESULT TO SHOW AFTER THIS

                break;
            // The field names written here (WareHouseID, SID, ProductIDs, SupplierID, grpbypid)
            // are the parameters the report branch reads. A renamed field would silently drop its
            // filter. The warehouse, stock ID and supplier fields are refilled from the request,
            // while the product picker always starts empty.
            default:
                // SHOW FILTERS
                ApplicationHelper.writeSearchFilter(out, session, scriptname, new String[0]);
                ApplicationHelper.writeDateFilter(out, session);

                ApplicationHelper.writeLocationPicker(out, session, "102");

                ApplicationHelper.writePickerField(out, session, "warehousepicker", "WareHouseID",
                        ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "WareHouseID")) ? ApplicationHelper.getParam(request, "WareHouseID") : "", ApplicationHelper.localize(session, session.getLocationLabel()), new String[0]);

                ApplicationHelper.writeStockIdInput(out, session, "SID",
                        ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "SID")) ? ApplicationHelper.getParam(request, "SID") : "",
                        ApplicationHelper.localize(session, "Stock") + "-ID");

                ApplicationHelper.writeProductPicker(out, session, "productpicker", "ProductIDs", "", ApplicationHelper.localize(session, "Product(s)"), false, new String[0]);
                // Attribute filtering is offered only when the UseProductsAttributes setting is
                // exactly 1.
                if (session.getIntSetting("UseProductsAttributes") == 1) {
                    ApplicationHelper.writeAttributePicker(out, scriptname, session);
                    ApplicationHelper.writeAttributeFilter(out, scriptname, session);
                }

                ApplicationHelper.writePickerField(out, session, "supplierpicker", "SupplierID",
                        ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "SupplierID")) ? ApplicationHelper.getParam(request, "SupplierID") : "",
                        ApplicationHelper.localize(session, session.getSupplierLabel()), new String[0]);

                ApplicationHelper.writeGroupByCheckbox(out, session, "grpbypid", "1", "0", false, "Sum/Group by " + session.getProductLabel() + " ", null, new String[0]);

                ApplicationHelper.writeReportScript(out, session, scriptname);
                break;
        }
        // This runs after every branch, with the title, the buffer and the mode, so each mode's
        // output is rendered through the same call.
        ApplicationHelper.renderPage(request, response, conn, session, ApplicationHelper.localize(session, "General Stock Card"), out, mode);
    }

    @Override
    public String getServletInfo() {
        // Returns a fixed identifier string.
        return "Whou_View";
    }

    // The ampersand is replaced first, so the entities added by the later replacements are not
    // escaped a second time. For example, "<" becomes "&lt;", not "&amp;lt;". Because of
    // String.valueOf, a null value is written as the text "null".
    private static String encode(String s) {
        // Escaping both quote kinds lets the result sit inside the double-quoted title and href
        // attributes as well as in element text.
        return String.valueOf(s)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
