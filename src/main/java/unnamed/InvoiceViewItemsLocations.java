/*
 * Builds a report of invoice item amounts broken down by location, with one column per location,
 * or the filter form that requests it. For rpMode 1 to 3, filters are collected into a map for
 * SqlBuilder.invoiceServiceItemsTable. The location list is read once and rewound for every
 * header, row and total, and item rows are walked in order of the chosen date column. Each item's
 * converted amount goes into per-location day and range accumulators whose slots parallel the ids
 * array; a subtotal row is written each time the date value changes, and a footer carries the
 * range totals. Modes 4 and 5 render an empty body; any other mode shows the filter form.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewItemsLocations", urlPatterns = {"/Sales_InvoiceViewItemsLocations", "/Sales_InvoiceViewItemsLocations.jsp"})
public class InvoiceViewItemsLocations extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "13", true);

        // scriptName is used only by the filter-form branch, where it is passed to writeFilterForm
        // and writeFooterScript.
        String scriptName = ApplicationHelper.getScriptName(request);
        
        String sql = "";
        StringBuilder output = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String startDate = ApplicationHelper.getStartDate(request, session);
                String stopDate = ApplicationHelper.getStopDate(request, session);
                String LocationID = ApplicationHelper.getDefaultLocationId(request, session, db);

                String dateObject = "DateTime";
                // DateObject is kept only if it is exactly DateTime or DateTimeWritten, because it
                // is concatenated as a column name into the ORDER BY and used to read each row's
                // date; any other value, or none, falls back to DateTime.
                if (ApplicationHelper.hasText(ApplicationHelper.getOptionalParam(request, "DateObject"))) {
                    dateObject = ApplicationHelper.getParameter(request, "DateObject");
                    if (!"DateTime".equals(dateObject) && !"DateTimeWritten".equals(dateObject)) {
                        dateObject = "DateTime";
                    }
                }
                // detail is fixed at 1, so each item gets its own row with item and location
                // cells, and subtotal rows leave their date and day cells blank and label
                // themselves Total.
                int detail = 1;
                Map<String, String> data = new HashMap<>();
                if (ApplicationHelper.hasText(LocationID)) {
                    data.put("LocationID", LocationID);
                }
                if (ApplicationHelper.hasText(session.locationIds)) {
                    data.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.hasText(startDate)) {
                    data.put("startDate", startDate);

                }
                if (ApplicationHelper.hasText(stopDate)) {
                    data.put("stopDate", stopDate);

                }
                if (ApplicationHelper.hasText(dateObject)) {
                    data.put("DateObject", dateObject);

                }
                // Without privilege 244, the session user's ID is passed as UserID in the filter
                // map.
                if (!session.hasPrivilege(244)) {
                    data.put("UserID", session.getUserId() + "");
                }

                // Location columns come from off_locations, limited to session.locationIds when
                // set; this result is reread via beforeFirst for every header, row and total, so
                // it stays open until the footer is written.
                String mySql2 = " select `ID`, `Name`  from `off_locations` where `ID`>0 ";

                if (ApplicationHelper.hasText(session.locationIds)) {
                    mySql2 += " and `ID` in (" + session.locationIds + ")";
                }

                QueryResult rs2 = db.executeQuery(mySql2);

                // Rows are sorted by the date column so that equal date values are contiguous,
                // which the subtotal logic below relies on.
                QueryResult rs1 = db.executeQuery("select * from " + SqlBuilder.invoiceServiceItemsTable(data) + " order by `" + dateObject + "` asc ");

                ApplicationHelper.appendHtml(output, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
                        + "<thead><tr>"
                        + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date") + "</th>"
                        + "<th st=\"0\">Day</th>"
                        + (detail != 0 ? "<th st=\"0\">" + ApplicationHelper.translate(session, "Item") + "</th>"
                                + "<th st=\"0\" >" + ApplicationHelper.translate(session, session.getLocationTerm()) + "</th>"
                                : ""));

                while (rs2.next()) {
                    ApplicationHelper.appendHtml(output, "<th st=\"0\" >" + rs2.getString("Name") + "</th>");
                }
                ApplicationHelper.appendHtml(output, "<th st=\"0\">" + ApplicationHelper.translate(session, "Total") + "</th>  "
                        + "</tr>"
                        + "</thead><tbody>");
                String lastdate = "";

                double rowTotal = 0;
                // j is the location count; ids[k] holds the k-th location's ID, locTotals[k] and
                // locDayTotal[k] hold its range and current-day sums, and indexOfId is used to
                // find k for a location ID.
                int j = rs2.getRowCount();
                int[] ids = new int[j];
                // Per-location totals for the whole range and for the current day
                Accumulator[] locTotals = new Accumulator[j];
                Accumulator[] locDayTotal = new Accumulator[j];

                // Rewinds after the header loop so the arrays are filled in the same order the
                // columns were written.
                rs2.beforeFirst();
                int k = -1;
                while (rs2.next()) {
                    k++;
                    ids[k] = rs2.getInt("ID");
                    locTotals[k] = new Accumulator();
                    locDayTotal[k] = new Accumulator();
                }
                while (rs1.next()) {

                    // A changed date value closes the previous group with its subtotal row and a
                    // blank spacer row holding one cell per column, then resets rowTotal and every
                    // day accumulator. The check is skipped on the first row because lastdate
                    // starts empty.
                    if (!lastdate.isEmpty() && !lastdate.equals(rs1.getString(dateObject))) {
                        ApplicationHelper.appendHtml(output, "<tr class=\"" + ((detail != 0) ? "bold1 ital" : "") + "\">"
                                + "<td>" + ((detail != 0) ? "" : ApplicationHelper.formatDateLabel(session.getDateFormat(), lastdate)) + "</td>"
                                + "<td>" + ((detail != 0) ? "" : DateUtils.formatDay(lastdate, db)) + "</td>"
                                + (detail != 0 ? "<td>Total</td><td></td>" : ""));
                        rs2.beforeFirst();
                        while (rs2.next()) {
                            int locID = ApplicationHelper.indexOfId(ids, rs2.getInt("ID"));
                            ApplicationHelper.appendHtml(output, "<td>" + ApplicationHelper.formatAmount(locDayTotal[locID].getTotal(), session.getCurrencyFormat()) + "</td>");
                        }
                        ApplicationHelper.appendHtml(output, "<td>" + ApplicationHelper.formatAmount(rowTotal, session.getCurrencyFormat()) + "</td>"
                                + "</tr>");

                        if (detail != 0) {
                            ApplicationHelper.appendHtml(output, "<tr><td> </td><td> </td><td> </td><td> </td>");
                            rs2.beforeFirst();
                            while (rs2.next()) {
                                ApplicationHelper.appendHtml(output, "<td></td>");
                            }
                            ApplicationHelper.appendHtml(output, "<td></td></tr>");
                        }
                        rowTotal = 0;
                        rs2.beforeFirst();
                        while (rs2.next()) {
                            int locID = ApplicationHelper.indexOfId(ids, rs2.getInt("ID"));
                            locDayTotal[locID].setTotal(0.0);
                        }

                    }
                    // Stored after the group check so the next row compares against this row's
                    // date.
                    lastdate = rs1.getString(dateObject);

                    if (detail != 0) {
                        ApplicationHelper.appendHtml(output, "<tr><td>" + ApplicationHelper.formatDateTimeCell(session.timeFormat, session.getDateFormat(), rs1.getString(dateObject), rs1.getString("DateTime_")) + "</td>"
                                + "<td>" + DateUtils.formatDay(rs1.getString(dateObject), db) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rs1.getString("Name")) + " " + ApplicationHelper.escapeHtml(rs1.getString("Note")) + "</td>"
                                + "<td>" + rs1.getString("LocationID") + " : " + session.getLocationName(rs1.getInt("LocationID")) + "</td>");
                    }

                    // The item's amount is UnitPriceE times Qty times ToGCRate, e.g. 20 × 3 × 1.5
                    // = 90. It is printed only under the column whose location ID equals the
                    // item's LocationID and is added to that location's day and range sums; other
                    // columns get empty cells.
                    rs2.beforeFirst();
                    while (rs2.next()) {
                        if (detail != 0) {
                            ApplicationHelper.appendHtml(output, "<td>" + ((rs2.getInt("ID") == rs1.getInt("LocationID")) ? ApplicationHelper.formatAmount((rs1.getDouble("UnitPriceE")) * rs1.getDouble("Qty") * rs1.getFloat("ToGCRate"), session.getCurrencyFormat()) : "") + "</td>");
                        }
                        if (rs2.getInt("ID") == rs1.getInt("LocationID")) {
                            int locID = ApplicationHelper.indexOfId(ids, rs2.getInt("ID"));
                            locDayTotal[locID].add((rs1.getDouble("UnitPriceE")) * rs1.getDouble("Qty") * rs1.getFloat("ToGCRate"));
                            locTotals[locID].add((rs1.getDouble("UnitPriceE")) * rs1.getDouble("Qty") * rs1.getFloat("ToGCRate"));
                        }

                    }
                    if (detail != 0) {
                        ApplicationHelper.appendHtml(output, "<td>" + ApplicationHelper.formatAmount((rs1.getDouble("UnitPriceE")) * rs1.getDouble("Qty") * rs1.getFloat("ToGCRate"), session.getCurrencyFormat()) + "</td>"
                                + "</tr>");
                    }
                    // rowTotal is the running sum for the current date group and also counts items
                    // whose LocationID matches no listed location, so a subtotal's last cell can
                    // exceed the sum of its location cells.
                    rowTotal += (rs1.getDouble("UnitPriceE")) * rs1.getDouble("Qty") * rs1.getFloat("ToGCRate");
                }

                // The last group is closed here because no later date change triggers it; with no
                // item rows at all, this still writes one subtotal row built from the untouched
                // accumulators and a rowTotal of 0.
                ApplicationHelper.appendHtml(output, "<tr class=\"" + ((detail != 0) ? "bold1 ital" : "") + "\">"
                        + "<td>" + ((detail != 0) ? "" : ApplicationHelper.formatDateLabel(session.getDateFormat(), lastdate)) + "</td>"
                        + "<td>" + ((detail != 0) ? "" : DateUtils.formatDay(lastdate, db)) + "</td>"
                        + (detail != 0 ? "<td>Total</td><td></td>" : ""));
                rs2.beforeFirst();
                while (rs2.next()) {
                    int locID = ApplicationHelper.indexOfId(ids, rs2.getInt("ID"));
                    ApplicationHelper.appendHtml(output, "<td>" + ApplicationHelper.formatAmount(locDayTotal[locID].getTotal(), session.getCurrencyFormat()) + "</td>");
                }
                ApplicationHelper.appendHtml(output, "<td>" + ApplicationHelper.formatAmount(rowTotal, session.getCurrencyFormat()) + "</td>"
                        + "</tr>");

                rs1.close();
                ApplicationHelper.appendHtml(output, "</tbody>"
                        + "<tfoot><tr class=\"total\"><td>TOTALS</td><td></td>" + (detail != 0 ? "<td></td><td></td>" : ""));
                rs2.beforeFirst();
                // rtotal sums only the per-location range totals, so unlike the day subtotals it
                // leaves out items outside the listed locations.
                double rtotal = 0.0;
                while (rs2.next()) {
                    int locID = ApplicationHelper.indexOfId(ids, rs2.getInt("ID"));
                    ApplicationHelper.appendHtml(output, "<td>" + ApplicationHelper.formatAmount(locTotals[locID].getTotal(), session.getCurrencyFormat()) + "</td>");
                    rtotal += locTotals[locID].getTotal();
                }
                ApplicationHelper.appendHtml(output, "<td>" + ApplicationHelper.formatAmount(rtotal, session.getCurrencyFormat()) + "</td>"
                        + "</tr></tfoot></table>"
                        + "</div>");
                // Closed only now, after the footer's last pass over the location list.
                rs2.close();

                break;
            }
            // Modes 4 and 5 add nothing to output, so only the page frame and title are rendered.
            case 4:
            case 5:
                break;
            // Any other rpMode shows the filter form: the default location select, an empty date
            // range, and a radio choice of DateObject with DateTime checked.
            default: {

                ApplicationHelper.writeFilterForm(output, session, scriptName, new String[]{});

                ApplicationHelper.writeDefaultLocationSelect(output, session);
                ApplicationHelper.addEmptyDateRange(output, session);

                ApplicationHelper.appendRow(output, session, ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "parameter") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + ApplicationHelper.translate(session, "Value") + " " + ApplicationHelper.translate(session, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "Written") + " \n");

                ApplicationHelper.writeFooterScript(output, session, scriptName);
                break;
            }
        }

        // The title is built on every branch from the session's invoice and location terms.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View") + " " + session.getInvoiceTerm() + " Items By " + session.getLocationTerm(), output, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewItemsLocations";
    }

}
