/*
 * Renders an invoice report that spreads each invoice's converted amount across one column per
 * office location, grouped by date. With rpMode 1 to 3 it loads the visible locations once, then
 * the matching invoices sorted by the chosen date column. It walks those invoices in order,
 * keeping per-location subtotals that reset on each date change and per-location totals that never
 * reset. A subtotal row is written whenever the date changes and once more after the last invoice.
 * Modes 4 and 5 leave the body empty, and any other mode shows the filter form that posts back the
 * choices read here.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewLocations", urlPatterns = {"/Sales_InvoiceViewLocations", "/Sales_InvoiceViewLocations.jsp"})
public class InvoiceLocationReportServlet extends ApplicationServlet {

    // Both access checks run before any parameter is read. Each branch of the switch only appends
    // to sOUTPUT, which goes to the shared renderer at the end.
    @Override
    public void renderPage(HttpServletRequest httpRequest, HttpServletResponse httpResponse, DbConnection oConn, UserSession oUser) {
        ApplicationHelper.checkAccess(httpRequest, httpResponse, oUser, oConn);
        ApplicationHelper.checkAccess(httpRequest, oUser, oConn, "13", true);
        String scriptName = ApplicationHelper.getScriptName(httpRequest);
        String caption = "";
        StringBuilder sOUTPUT = new StringBuilder();
        // rpMode picks the branch: 1, 2 and 3 build the report table, 4 and 5 leave the body
        // empty, and any other value shows the filter form.
        int rpMode = ApplicationHelper.getIntParameter(httpRequest, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String dStart = ApplicationHelper.getStartDate(httpRequest, oUser);
                String dStop = ApplicationHelper.getStopDate(httpRequest, oUser);
                String defaultLocationId = ApplicationHelper.getDefaultLocationId(httpRequest, oUser, oConn);
                String sDateObject = "DateTime";
                // Only the two known column names are accepted for DateObject, and any other value
                // leaves DateTime in place. The chosen name is used both to read each row's
                // grouping value and in the ORDER BY clause.
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(httpRequest, "DateObject"))) {
                    String requestedDateObject = ApplicationHelper.getParameterValue(httpRequest, "DateObject");
                    if ("DateTime".equals(requestedDateObject) || "DateTimeWritten".equals(requestedDateObject)) {
                        sDateObject = requestedDateObject;
                    }
                }
                // showtotals comes from the showeachtransaction checkbox (value 1). When true it
                // adds the ID, customer and location columns, one detail row per invoice, and
                // styled subtotal and spacer rows.
                boolean showtotals = false;
                if (ApplicationHelper.getIntParameter(httpRequest, "showeachtransaction") == 1) {
                    showtotals = true;
                }
                // Filters for the invoice query builder. Each key is added only when its value is
                // non-empty, so a missing location, date or location list leaves that filter out.
                Map<String, String> params = new HashMap<>();
                if (ApplicationHelper.isNotEmpty(defaultLocationId)) {
                    params.put("LocationID", defaultLocationId);
                }
                if (ApplicationHelper.isNotEmpty(oUser.locationIds)) {
                    params.put("LocationIDs", oUser.locationIds);
                }
                if (ApplicationHelper.isNotEmpty(dStart)) {
                    params.put("startDate", dStart);
                }
                if (ApplicationHelper.isNotEmpty(dStop)) {
                    params.put("stopDate", dStop);
                }
                if (ApplicationHelper.isNotEmpty(sDateObject)) {
                    params.put("DateObject", sDateObject);
                }
                // Without privilege 244 the builder also receives the current user's ID as a
                // UserID filter.
                if (!oUser.hasPrivilege(244)) {
                    params.put("UserID", oUser.getUserId() + "");
                }
                // Columns cover every location with ID above zero, narrowed to the user's location
                // list when that is non-empty. The row order here fixes the column order in the
                // header, every subtotal row and the footer.
                String sql = "" + " select `ID`, `Name`  from `off_locations` where `ID`>0 ";
                if (ApplicationHelper.isNotEmpty(oUser.locationIds)) {
                    sql = sql + " and `ID` in (" + oUser.locationIds + ")";

                }
                QueryResult RS = oConn.query(sql);
                // Get all invoices
                String sField = "SELECT " + SqlBuilder.invoiceDaysQuery(oUser.getSetting("InvoiceRevertionLimit"), false, false, params);
                // Rows must come back sorted ascending by the grouping column, because the loop
                // below starts a new group each time that value differs from the previous row.
                // Backticks in the name are doubled to keep it inside the quoted identifier.
                QueryResult RS2 = oConn.query(sField + "order by `" + sDateObject.replace("`", "``") + "` asc");
                // Header starts with Date and Day, plus ID, customer and location in
                // per-transaction mode. Every body and footer row writes the same number of
                // leading cells.
                ApplicationHelper.appendHtml(sOUTPUT, ""
                        + "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" ><thead><tr><th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(oUser, "Date") + "</th>"
                        + "<th st=\"0\">Day</th>" + (showtotals
                    ? "<th st=\"0\">ID</th>  <th st=\"0\">" + ApplicationHelper.translate(oUser, oUser.getCustomerLabel()) + "</th><th st=\"0\" >" + ApplicationHelper.translate(oUser, oUser.getLocationLabel()) + "</th>"
                    : "")
                );

                // One header cell per location, in query order. This pass consumes RS, so each
                // later pass rewinds it with beforeFirst.
                while (RS.next()) {
                    ApplicationHelper.appendHtml(sOUTPUT, ("<th st=\"0\" >" + ApplicationHelper.escapeHtml(RS.getString("Name")) + "</th>"));
                }
                // Total follows the location columns. The two tax columns appear only when
                // TaxEnabled is 1, and every later row adds or omits its two matching cells on the
                // same test.
                ApplicationHelper.appendHtml(sOUTPUT, (""
                        + "<th st=\"0\">" + ApplicationHelper.translate(oUser, "Total") + "</th>  "
                        + (oUser.getIntSetting("TaxEnabled") == 1
                    ? "<th st=\"0\">" + ApplicationHelper.translate(oUser, "Vat") + "</th>  "
                    + "<th st=\"0\">" + ApplicationHelper.translate(oUser, "Total without Vat") + "</th>  " : "")
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>"
                ));
                // Date of the group being summed; empty means no invoice has been read yet. The
                // three doubles are that group's running sums of Total_Vat, Vat and Total, each
                // multiplied by ToGCRate.
                String lastInvoiceWrittenDate = "";
                double totInvWithVat = 0;
                double totInvWithVatAT = 0;
                double totInvWithoutVat = 0;

                //Create accumalator array
                int rowCnt = RS.getRowCount();
                //Track of Ids
                int[] indexArr = new int[rowCnt];
                // Locations and LocationsAT run parallel to indexArr and are sized by the location
                // count. Locations keeps each location's total over the whole report for the
                // footer. LocationsAT keeps only the current date group's total and is zeroed
                // after each subtotal row.
                Accumulator[] Locations = new Accumulator[rowCnt];
                Accumulator[] LocationsAT = new Accumulator[rowCnt];
                // Rewinds after the header pass, then fills slot i with the i-th location's ID and
                // fresh accumulators. For locations 3 and 7, indexArr becomes [3, 7].
                RS.beforeFirst();
                int index = -1;
                while (RS.next()) {
                    index++;
                    indexArr[index] = RS.getInt("ID");
                    Locations[index] = new Accumulator();
                    LocationsAT[index] = new Accumulator();
                }
                // One pass over invoices in date order. Each row first closes the previous group
                // if the date changed. It then records its date, optionally prints its detail row,
                // and adds its converted amount to its location's slots and to the group sums.
                while (RS2.next()) {
                    // The empty check stops a subtotal row being written before the first invoice.
                    // After that, any change in the grouping value closes the previous group.
                    if (!lastInvoiceWrittenDate.isEmpty() && !lastInvoiceWrittenDate.equals(RS2.getString(sDateObject))) {
                        // In per-transaction mode the subtotal row is bold italic, with blank date
                        // and day cells and a Total label. Otherwise it shows the group's date and
                        // day name and is the only row for that date.
                        ApplicationHelper.appendHtml(sOUTPUT, ("<tr class=\"" + ((showtotals ? "bold1 ital" : "")) + "\">"
                                + "<td>" + ((showtotals ? "" : ApplicationHelper.formatDate(oUser.getDateFormat(), lastInvoiceWrittenDate))) + "</td>"
                                + "<td>" + (showtotals ? "" : DateUtils.getDayName(lastInvoiceWrittenDate, oConn)) + "</td>"
                                + (showtotals ? "<td>Total</td><td></td><td></td>" : "")
                        ));
                        RS.beforeFirst();
                        while (RS.next()) {
                            // sumJournalChanges with indexArr and a location ID gives the slot
                            // used for that ID in every pass. So each column reads the accumulator
                            // filled for the same location.
                            int id = ApplicationHelper.sumJournalChanges(indexArr, RS.getInt("ID"));
                            ApplicationHelper.appendHtml(sOUTPUT, ("<td>" + ApplicationHelper.formatAmount(LocationsAT[id].getTotal(), oUser.getCurrencyFormat()) + "</td>"));
                        }
                        // Group sums follow in header order: the Total_Vat sum under Total, then,
                        // when tax is enabled, the Vat sum and the Total sum.
                        ApplicationHelper.appendHtml(sOUTPUT, (""
                                + "<td>" + ApplicationHelper.formatAmount(totInvWithoutVat, oUser.getCurrencyFormat()) + "</td>"
                                + ((oUser.getIntSetting("TaxEnabled") == 1) ? "<td>" + ApplicationHelper.formatAmount(totInvWithVat, oUser.getCurrencyFormat()) + "</td><td>" + ApplicationHelper.formatAmount(totInvWithVatAT, oUser.getCurrencyFormat()) + "</td>" : "")
                                + "</tr>"
                        ));
                        // In per-transaction mode an empty spacer row with the same cell count
                        // separates this group from the next.
                        if (showtotals) {
                            ApplicationHelper.appendHtml(sOUTPUT, ("<tr>"
                                    + "<td> </td>"
                                    + "<td> </td>"
                                    + "<td> </td>"
                                    + "<td> </td>"
                                    + "<td> </td>"
                            ));
                            RS.beforeFirst();
                            while (RS.next()) {
                                ApplicationHelper.appendHtml(sOUTPUT, ("<td></td>"));
                            }
                            ApplicationHelper.appendHtml(sOUTPUT, ("<td></td>"
                                    + "" + ((oUser.getIntSetting("TaxEnabled") == 1) ? "<td></td><td></td>" : "")
                                    + "</tr>"
                            ));
                        }

                        // Only per-group figures are reset; Locations is never touched, so it
                        // keeps adding up for the footer. Example: an invoice with Total_Vat 100
                        // and ToGCRate 1.5 adds 150 to both slots for its location. The day's
                        // subtotal shows 150, then LocationsAT drops to 0 while Locations still
                        // holds 150.
                        totInvWithoutVat = 0;
                        totInvWithVat = 0;
                        totInvWithVatAT = 0;
                        RS.beforeFirst();
                        while (RS.next()) {
                            //Locations
                            int existsArray = ApplicationHelper.sumJournalChanges(indexArr, RS.getInt("ID"));
                            LocationsAT[existsArray].setTotal(0);

                        }

                    }

                    // This row's date becomes the group key for the change test on the next row.
                    lastInvoiceWrittenDate = RS2.getString(sDateObject);
                    // Detail row leading cells are the date and time from the grouping column and
                    // DateTime_ in the user's timezone, then the day name and invoice ID. Customer
                    // and location follow, each as ID and name.
                    if (showtotals) {
                        ApplicationHelper.appendHtml(sOUTPUT, ("<tr><td>"
                                + ApplicationHelper.formatDateTime(oUser.timezone, oUser.getDateFormat(), RS2.getString(sDateObject), RS2.getString("DateTime_"))
                                + "</td>"
                                + "<td>" + DateUtils.getDayName(RS2.getString(sDateObject), oConn) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(RS2.getString("ID")) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(RS2.getString("CustomerID")) + " : " + ApplicationHelper.escapeHtml(RS2.getString("CustomerNameMerged")) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(RS2.getString("LocationID")) + " : " + ApplicationHelper.escapeHtml(RS2.getString("OfficeLocation")) + "</td>"));
                    }
                    RS.beforeFirst();
                    // Every location gets a cell, filled only under the invoice's own location.
                    // The same ID test adds the amount to that location's slots. An invoice whose
                    // LocationID is not among the columns still counts in the group sums but in no
                    // location column.
                    while (RS.next()) {
                        if (showtotals) {
                            ApplicationHelper.appendHtml(sOUTPUT, ("<td>" + (
                                    RS.getInt("ID") == RS2.getInt("LocationID")
                                ? ApplicationHelper.formatAmount((RS2.getDouble("Total_Vat") * RS2.getFloat("ToGCRate")), oUser.getCurrencyFormat())
                                : "") + "</td>"));
                        }
                        if (RS.getInt("ID") == RS2.getInt("LocationID")) {
                            int id = ApplicationHelper.sumJournalChanges(indexArr, RS.getInt("ID"));
                            //save all by id to array
                            LocationsAT[id].add(RS2.getDouble("Total_Vat") * RS2.getFloat("ToGCRate"));
                            Locations[id].add(RS2.getDouble("Total_Vat") * RS2.getFloat("ToGCRate"));
                        }
                    }

                    // Closing cells of the detail row: converted Total_Vat, then Vat and Total
                    // when tax is enabled.
                    if (showtotals) {
                        ApplicationHelper.appendHtml(sOUTPUT, ("<td>"
                                + ApplicationHelper.formatAmount((RS2.getDouble("Total_Vat") * RS2.getFloat("ToGCRate")), oUser.getCurrencyFormat()) + "</td>"
                                + ((oUser.getIntSetting("TaxEnabled") == 1)
                            ? "<td>" //vat column
                            + ApplicationHelper.formatAmount((RS2.getDouble("Vat") * RS2.getFloat("ToGCRate")), oUser.getCurrencyFormat()) + "</td>"
                            + "<td>"
                            + ApplicationHelper.formatAmount((RS2.getDouble("Total") * RS2.getFloat("ToGCRate")), oUser.getCurrencyFormat()) + "</td>"
                            : "")
                                + "</tr>"
                        ));
                    }
                    // These sums are added after the date-change check above, so this invoice's
                    // amount opens the new group rather than the one just closed.
                    totInvWithoutVat += RS2.getDouble("Total_Vat") * RS2.getFloat("ToGCRate");
                    totInvWithVat += RS2.getDouble("Vat") * RS2.getFloat("ToGCRate");
                    totInvWithVatAT += RS2.getDouble("Total") * RS2.getFloat("ToGCRate");

                }
                // The last group never meets a date change inside the loop, so its subtotal row is
                // written here with the same layout. With no invoices at all this row is still
                // written, using an empty date value.
                ApplicationHelper.appendHtml(sOUTPUT, ("<tr class=\"" + ((showtotals ? "bold1 ital" : "")) + "\">"
                        + "<td>" + ((showtotals ? "" : ApplicationHelper.formatDate(oUser.getDateFormat(), lastInvoiceWrittenDate))) + "</td>"
                        + "<td>" + (showtotals ? "" : DateUtils.getDayName(lastInvoiceWrittenDate, oConn)) + "</td>"
                        + (showtotals ? "<td>Total</td><td></td><td></td>" : "")
                ));
                RS.beforeFirst();
                while (RS.next()) {
                    int id = ApplicationHelper.sumJournalChanges(indexArr, RS.getInt("ID"));
                    ApplicationHelper.appendHtml(sOUTPUT, ("<td>" + ApplicationHelper.formatAmount(LocationsAT[id].getTotal(), oUser.getCurrencyFormat()) + "</td>"));
                }
                ApplicationHelper.appendHtml(sOUTPUT, (""
                        + "<td>" + ApplicationHelper.formatAmount(totInvWithoutVat, oUser.getCurrencyFormat()) + "</td>"
                        + ((oUser.getIntSetting("TaxEnabled") == 1) ? "<td>" + ApplicationHelper.formatAmount(totInvWithVat, oUser.getCurrencyFormat()) + "</td><td>" + ApplicationHelper.formatAmount(totInvWithVatAT, oUser.getCurrencyFormat()) + "</td>" : "")
                        + "</tr>"
                ));
                // Invoices are no longer needed, but RS stays open because the footer walks the
                // locations once more.
                RS2.release();

                // Footer has a TOTALS label and blanks for the day and per-transaction columns.
                // Each location's whole-report total from Locations follows.
                ApplicationHelper.appendHtml(sOUTPUT, ("</tbody>"
                        + "<tfoot><tr class=\"total\"><td>TOTALS</td><td></td>" + (showtotals ? "<td></td><td></td><td></td>" : "")));
                RS.beforeFirst();
                double totAll = 0;
                // totAll adds up the location totals, so it counts only invoices whose location is
                // one of the columns.
                while (RS.next()) {
                    int id = ApplicationHelper.sumJournalChanges(indexArr, RS.getInt("ID"));
                    totAll += Locations[id].getTotal();
                    ApplicationHelper.appendHtml(sOUTPUT, ("<td>" + ApplicationHelper.formatAmount(Locations[id].getTotal(), oUser.getCurrencyFormat()) + "</td>"));

                }

                // The grand total goes under Total, and the tax columns stay blank in the footer.
                ApplicationHelper.appendHtml(sOUTPUT, (""
                        + "<td>" + ApplicationHelper.formatAmount(totAll, oUser.getCurrencyFormat()) + "</td>"
                        + (oUser.getIntSetting("TaxEnabled") == 1 ? "<td></td><td></td>" : "")
                        + "</tr>"
                        + "</tfoot>"
                        + "</table>"
                        + "</div>"));
                RS.release();
                break;
            }
            // Modes 4 and 5 append nothing, so the page renders with an empty body.
            case 4:
            case 5: {
                break;
            }
            // Filter form with location and date-range inputs, plus a radio group whose values
            // match the two accepted DateObject names. It also has the per-transaction checkbox
            // and submit buttons posting back to this script.
            default: {
                ApplicationHelper.appendFilterForm(sOUTPUT, oUser, scriptName);
                ApplicationHelper.appendLocationFilter(sOUTPUT, oUser);
                ApplicationHelper.appendDateRangeFilter(httpRequest, sOUTPUT, oUser);
                ApplicationHelper.appendRadioGroup(sOUTPUT, oUser,
                    ApplicationHelper.translate(oUser, "Date") + " " + ApplicationHelper.translate(oUser, "parameter") + " " + ApplicationHelper.translate(oUser, "to") + " " + ApplicationHelper.translate(oUser, "use"),
                    "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + ApplicationHelper.translate(oUser, "Value") + " " + ApplicationHelper.translate(oUser, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                    + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + ApplicationHelper.translate(oUser, "Date") + " " + ApplicationHelper.translate(oUser, "Written") + " \n");
                ApplicationHelper.appendCheckbox(sOUTPUT, oUser, "showeachtransaction", "1", "0", false, "Show transaction entries", null);
                ApplicationHelper.appendSubmitButtons(sOUTPUT, oUser, scriptName);
                break;
            }

        }

        // Every mode renders through the same page wrapper, with a title built from the invoice
        // and location labels, and rpMode is passed on.
        ApplicationHelper.renderPage(httpRequest, httpResponse, oConn, oUser, ApplicationHelper.translate(oUser, "View") + " " + oUser.getInvoiceLabel() + " By " + oUser.getLocationLabel(), sOUTPUT, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewLocations";
    }

}
