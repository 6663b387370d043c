/*
 * Builds a profit-and-loss report from cash movements for one location or for every location the
 * user may see, and otherwise writes the form that requests it. renderPage reads rpMode: modes 1
 * to 3 sum the converted amounts from receipts, approved expenses, type 2 petty-cash items and, on
 * request, approved payment vouchers over the chosen dates, keeping one slot per location in four
 * parallel arrays. It then writes an HTML table with one column per location plus Total and
 * Average columns, optional per-category breakdown rows, net profit and net margin. In
 * all-locations mode it adds a second table of margins. Every per-location loop rewinds the same
 * locations result, so array index j always lines up with the column being written.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Income Statement (P/L) by Payments: income on payments received and expenses on approved expenses,
 * petty-cash expenses and optionally payouts.
 */
@WebServlet(name = "Reports_IncomeStatementPayments", urlPatterns = { "/Reports_IncomeStatementPayments", "/Reports_IncomeStatementPayments.jsp" })
public class IncomeStatementPaymentsServlet extends ApplicationServlet {

    // Builds the whole page body in one StringBuilder and hands it to ApplicationHelper.renderPage
    // at the end. The switch branches only append HTML to that builder.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // The access check and the module-privilege check run before any report parameter is read
        // or any query is issued.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "85",
                true);
        // Only the form branch uses the script name, passing it to writeFormHeader and
        // writeScripts.
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder builder = new StringBuilder();
        // rpMode picks the branch: 1 to 3 build the report, 4 and 5 append nothing, and any other
        // value shows the form.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String startDate = ApplicationHelper.getStartDate(request, session);
                String endDate = ApplicationHelper.getStopDate(request, session);
                String today = ApplicationHelper.getToday();
                if (DateUtils.isAfter(today, startDate)) {
                    startDate = today;
                }
                if (DateUtils.isAfter(today, endDate)) {
                    endDate = today;
                }

                // locationId is either a single location or the all-locations choice. hasLocation
                // selects the single-location path and isAllLocations the per-location path all
                // through the report.
                String locationId = ApplicationHelper.getLocationId(request, session, db);
                // A value of 1 breaks each section down by expense_category, 2 breaks it down by
                // expense_subcategory, and 0 turns the breakdown off.
                int fundCategoryBy = ApplicationHelper.getIntParam(request, "FundCategoryBy");
                // Any value other than 1 is folded to 0, so later code only needs to test
                // dopayouts != 0.
                int dopayouts = ApplicationHelper.getIntParam(request, "dopayouts") == 1 ? 1 : 0;

                // locations stays null unless all locations are selected, and every later use of
                // it sits inside the all-locations branches.
                QueryResult locations = null;
                // Calculate income,expense,net
                double payment[] = null;//income
                double opex[] = null;//operational expenses
                double pettyExpenses[] = null;//petty cash expenses
                double payouts[] = null;//payouts
                // For a single location each array holds one slot, at index 0. In all-locations
                // mode count becomes the number of location rows, and it is also the divisor of
                // every Average column.
                int count = 1; // currently selecting 1 row for single location i.e count=1

                // Only active locations with a positive ID are listed. The same result set later
                // supplies both the column headings and the iteration order of every per-location
                // loop.
                if (ApplicationHelper.isAllLocations(locationId)) {
                    String getLocations = " select `ID`, `Name`  from `off_locations` where `Status`=1 and `ID`>0";
                    // Only allow locations that this login user is allowed on
                    if (ApplicationHelper.hasLocation(session.allowedLocations)) {
                        // allowedLocations is inserted as a ready-made ID list, so the columns are
                        // limited to the locations this login may see.
                        getLocations += " and `ID` in (" + session.allowedLocations + ")";
                    }
                    // The row count of this result sizes the arrays just below, so it must be read
                    // before any slot is filled.
                    locations = db.executeQuery(getLocations);
                    //Now we know how many rows there is initilise the arrays
                    count = locations.getRowCount();
                }

                // The four arrays are parallel: slot j of each holds the totals for the j-th
                // location row. That is what lets the net rows combine them element by element.
                payment = new double[count];
                opex = new double[count];
                pettyExpenses = new double[count];
                payouts = new double[count];
                // Single-location path: four aggregate queries fill slot 0 of the arrays.
                if (ApplicationHelper.hasLocation(locationId)) {
                    // Each row's Amount is multiplied by its own ToGCRate before summing, and
                    // BETWEEN includes both the start date and the end date.
                    QueryResult result = db.executeQuery("select sum( `Amount`*`ToGCRate` )  as `PaymentReceived`  from `receipts` where  `DateTime` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + locationId + "'");
                    // An aggregate query without GROUP BY returns exactly one row, so a single
                    // next() call positions the cursor on it.
                    result.next();
                    payment[0] = result.getDoubleByLabel("PaymentReceived");
                    result.close();
                    //Calculate the total amount spent on operating expenses for the calculated  date period
                    result = db.executeQuery("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies` where `DateTime` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + locationId + "' and `Approved`=1");
                    result.next();
                    opex[0] = result.getDoubleByLabel("OpeExpenses");
                    result.close();
                    //Calculate the total amount spent on petty-cash expenses for the calculated  date period
                    result = db.executeQuery("select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses`  from `pettycashitem` where `Date` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + locationId + "' and `Type`=2");
                    result.next();
                    pettyExpenses[0] = result.getDoubleByLabel("PettyExpenses");
                    // Payouts default to 0, so the net formula below can always subtract
                    // payouts[0] whether or not payouts were requested.
                    payouts[0] = 0;
                    // The petty-cash result is closed inside this branch before it is replaced.
                    // The close after the branch then closes whichever result is current, so each
                    // result is closed once.
                    if (dopayouts != 0) {
                        result.close();
                        //Calculate the total amount of Payouts for the calculated  date period
                        result = db.executeQuery("SELECT sum(`Amount`*`ToGCRate`) as `PayoutAmount`  from `pvoucher` where `Date` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + locationId + "' and `Approved`=1");
                        result.next();
                        payouts[0] = result.getDoubleByLabel("PayoutAmount");
                    }
                    result.close();
                } else {
                    // j starts at -1 and is incremented at the top of each pass. The first
                    // location row therefore writes slot 0 and the last writes slot count-1.
                    int j = -1;
                    // The cursor must be rewound before every walk, because each loop leaves it
                    // past the last row.
                    locations.beforeFirst();
                    while (locations.next()) {
                        j++;
                        // These are the same four sums as the single-location path, except that
                        // the location ID comes from the current row instead of locationId.
                        QueryResult result = db.executeQuery("select sum( `Amount`*`ToGCRate` )  as `PaymentReceived`  from `receipts` where  `DateTime` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + locations.getInt("ID") + "'");
                        result.next();
                        payment[j] = result.getDoubleByLabel("PaymentReceived");
                        result.close();
                        //Calculate the total amount spent on operating expenses for the calculated  date period
                        result = db.executeQuery("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies` where `DateTime` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + locations.getInt("ID") + "' and `Approved`=1");
                        result.next();
                        opex[j] = result.getDoubleByLabel("OpeExpenses");
                        result.close();
                        //Calculate the total amount spent on petty-cash expenses for the calculated  date period
                        result = db.executeQuery("select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses`  from `pettycashitem` where `Date` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + locations.getInt("ID") + "' and `Type`=2");
                        result.next();
                        pettyExpenses[j] = result.getDoubleByLabel("PettyExpenses");

                        payouts[j] = 0;
                        if (dopayouts != 0) {
                            result.close();
                            //Calculate the total ammount of payouts for the calculated  date period
                            result = db.executeQuery("SELECT sum(`Amount`*`ToGCRate`) as `PayoutAmount`  from `pvoucher` where `Date` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + locations.getInt("ID") + "' and `Approved`=1");
                            result.next();
                            payouts[j] = result.getDoubleByLabel("PayoutAmount");
                        }
                        // Closes the last result of this pass, either the petty-cash query or the
                        // payout query, before the next location issues new ones.
                        result.close();
                    }
                }
                // Print out result
                ApplicationHelper.appendHtml(builder, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >");
                // Header
                ApplicationHelper.appendHtml(builder, "<thead><tr><th st=\"0\"></th>");//For labels group heading
                // In single-location mode the table has one value column and no Total or Average
                // column, and every row below follows the same split.
                if (ApplicationHelper.hasLocation(locationId)) {
                    //One location or compont shop
                    ApplicationHelper.appendHtml(builder, "<th st=\"0\" >" + session.getLabel(ApplicationHelper.getLocationName(locationId)) + "</th>");//Write the location name as a column
                } else {
                    //Writes the locations as columns
                    locations.beforeFirst();
                    // Header cells follow the row order of locations, which must match the order
                    // used to fill the arrays.
                    while (locations.next()) {
                        // Location names read from the database are escaped before they go into
                        // the markup.
                        ApplicationHelper.appendHtml(builder, "<th st=\"0\" >" + ApplicationHelper.escapeHtml(locations.getString("Name")) + "</th>");
                    }
                    //Finally add an extra Total column
                    ApplicationHelper.appendHtml(builder, "<th st=\"0\" class=\"ital\">" + ApplicationHelper.translate(session, "Total") + "</th>  ");
                    //Add an average column too
                    ApplicationHelper.appendHtml(builder, "<th st=\"0\" class=\"ital\">" + ApplicationHelper.translate(session, "Average") + "</th>  ");
                }
                ApplicationHelper.appendHtml(builder, "</tr></thead><tbody>");

                // Rows
                /**
                 * To write values in rows and column the values are placed in a correct column depending on the selected rows.
                 * for instance if the user select one location instead of all locations, and the locations are:- 
                 *      Shop1, Shop2, Shop3, Shop4, Shop5 and Shop6,
                 * 
                 * 
                 * and the user selects instead of all locations just shop 1, the report generated will not show al 6 shops,but
                 * only Shop1 and the rest will be omitted.
                 */
                ApplicationHelper.appendHtml(builder, "<tr><td>PAYMENTS RECEIVED</td>");
                // The income row holds one cell per location, then Total and Average in
                // all-locations mode.
                if (ApplicationHelper.hasLocation(locationId)) {
                    ApplicationHelper.appendHtml(builder, "<td>" + ApplicationHelper.formatCurrency(payment[0], session.getCurrency()) + "</td>");
                } else {
                    //use locations,
                    double total = 0;
                    // Example with three locations receiving 100, 200 and 0: the cells show 100,
                    // 200 and 0, Total is 300, and Average is 300 / 3 = 100, because count
                    // includes locations with no receipts.
                    int j = -1;
                    locations.beforeFirst();
                    while (locations.next()) {
                        j++;
                        ApplicationHelper.appendHtml(builder, "<td>" + ApplicationHelper.formatCurrency(payment[j], session.getCurrency()) + "</td>");
                        //update total
                        total += payment[j];
                    }
                    ApplicationHelper.appendHtml(builder, "<td class=\"ital\">" + ApplicationHelper.formatCurrency(total, session.getCurrency()) + "</td>");
                    // The division is in floating point, so a count of 0 gives NaN or infinity
                    // here instead of throwing.
                    ApplicationHelper.appendHtml(builder, "<td class=\"ital\">" + ApplicationHelper.formatCurrency((total / count), session.getCurrency()) + "</td>");
                }
                ApplicationHelper.appendHtml(builder, "</tr>");

                //FUND COLUMN
                QueryResult categories = null;
                // fundcaloum holds the column name used to filter receipts, expenses and
                // petty-cash rows by the chosen category level. It is spliced into each breakdown
                // query as a quoted identifier.
                String fundcaloum = "";
                // This one categories result is reused for the income, expense and petty-cash
                // breakdowns. It is rewound between them and closed after the last one.
                if (fundCategoryBy == 1) {
                    categories = db.executeQuery(" select `ID`, `Name`  from `expense_category` where `Status`=1");
                    fundcaloum = "CategoryID";
                } else if (fundCategoryBy == 2) {
                    categories = db.executeQuery(" select `ID`, `Name`  from `expense_subcategory` where `Status`=1");
                    fundcaloum = "SubCategoryID";
                }
                // Breakdown rows under PAYMENTS RECEIVED: one row per active category, each
                // summing the receipts tagged with that category ID.
                if (fundCategoryBy > 0) {
                    // Each category issues one query in single-location mode, or one per location
                    // otherwise. For example, 10 categories over 4 locations means 40 receipt
                    // queries for this section.
                    while (categories.next()) {
                        //if amount is zero don't write it
                        //The write in a temporary pool, if there is no data, don't write rows more than the heading
                        double tempTotal = 0;
                        //To store both td and tdata before puching them to the output, in case of no value...
                        StringBuilder toWrite = new StringBuilder();
                        // Each category row is first written to its own buffer, because whether it
                        // appears is known only after all of its cells are summed.
                        ApplicationHelper.appendHtml(toWrite, "<tr><td class=\"in60\">" + ApplicationHelper.escapeHtml(categories.getString("Name")) + "</td>");
                        int categoryId = categories.getInt("ID");
                        QueryResult query = null;

                        // The single-location cell uses the same date and location filter as the
                        // income total, plus the category column.
                        if (ApplicationHelper.hasLocation(locationId)) {
                            //One location or component shop
                            query = db.executeQuery("select  sum( `Amount`*`ToGCRate` )  as `PaymentReceived`  from `receipts` where `DateTime` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + locationId + "' and `" + fundcaloum + "`='" + categoryId + "' ");
                            query.next();
                            ApplicationHelper.appendHtml(toWrite, "<td class=\"in20\">" + ApplicationHelper.formatCurrency(query.getDoubleByLabel("PaymentReceived"), session.getCurrency()) + "</td>");
                            tempTotal += query.getDoubleByLabel("PaymentReceived");
                            query.close();
                        } else {
                            // This walk over locations needs no j, because the cell values come
                            // from fresh queries rather than from the arrays.
                            locations.beforeFirst();
                            while (locations.next()) {
                                query = db.executeQuery("select  sum( `Amount`*`ToGCRate` )  as `PaymentReceived`  from `receipts` where `DateTime` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + locations.getInt("ID") + "' and `" + fundcaloum + "`='" + categoryId + "' ");
                                query.next();
                                ApplicationHelper.appendHtml(toWrite, "<td class=\"in20\">" + ApplicationHelper.formatCurrency(query.getDoubleByLabel("PaymentReceived"), session.getCurrency()) + "</td>");
                                tempTotal += query.getDoubleByLabel("PaymentReceived");
                                query.close();
                            }
                            // Total and Average cells are added only in all-locations mode,
                            // matching the header. Average divides by count, just like the main
                            // rows.
                            ApplicationHelper.appendHtml(toWrite, "<td class=\"ital in20\">" + ApplicationHelper.formatCurrency(tempTotal, session.getCurrency()) + "</td>");
                            ApplicationHelper.appendHtml(toWrite, "<td class=\"ital in20\">" + ApplicationHelper.formatCurrency((tempTotal / count), session.getCurrency()) + "</td>");
                        }
                        ApplicationHelper.appendHtml(toWrite, "</tr>");

                        //Now publish to Real Output
                        if (tempTotal != 0) {
                            // A row is published only when tempTotal is not zero, so categories
                            // with no activity in the range are hidden. A row whose cells add up
                            // to exactly zero is also hidden, even if some of its cells are not
                            // zero.
                            ApplicationHelper.appendBuilder(builder, toWrite);
                        }
                    }
                }

                //Payouts writing to document
                if (dopayouts != 0) {
                    // The PAYOUTS row appears only when payouts were requested. Otherwise
                    // payouts[] stays at 0, and the net rows still subtract it.
                    ApplicationHelper.appendHtml(builder, "<tr><td>PAYOUTS</td>");
                    if (ApplicationHelper.hasLocation(locationId)) {
                        ApplicationHelper.appendHtml(builder, "<td>" + ApplicationHelper.formatCurrency(payouts[0], session.getCurrency()) + "</td>");
                    } else {
                        //use locations,
                        double total = 0;
                        // Fills the row with the same pattern as the income row, reading payouts[]
                        // slot by slot.
                        int j = -1;
                        locations.beforeFirst();
                        while (locations.next()) {
                            j++;
                            ApplicationHelper.appendHtml(builder, "<td>" + ApplicationHelper.formatCurrency(payouts[j], session.getCurrency()) + "</td>");
                            //update total
                            total += payouts[j];
                        }
                        ApplicationHelper.appendHtml(builder, "<td class=\"ital\">" + ApplicationHelper.formatCurrency(total, session.getCurrency()) + "</td>");
                        ApplicationHelper.appendHtml(builder, "<td class=\"ital\">" + ApplicationHelper.formatCurrency((total / count), session.getCurrency()) + "</td>");
                    }
                    ApplicationHelper.appendHtml(builder, "</tr>");
                }




                // Operational-expense total row; its own category breakdown follows it.
                ApplicationHelper.appendHtml(builder, "<tr><td>OPERATIONAL EXPENSES</td>");
                if (ApplicationHelper.hasLocation(locationId)) {
                    ApplicationHelper.appendHtml(builder, "<td>" + ApplicationHelper.formatCurrency(opex[0], session.getCurrency()) + "</td>");
                } else {
                    //use locations,
                    double total = 0;
                    int j = -1;
                    locations.beforeFirst();
                    while (locations.next()) {
                        j++;
                        ApplicationHelper.appendHtml(builder, "<td>" + ApplicationHelper.formatCurrency(opex[j], session.getCurrency()) + "</td>");
                        //update total
                        total += opex[j];
                    }
                    ApplicationHelper.appendHtml(builder, "<td class=\"ital\">" + ApplicationHelper.formatCurrency(total, session.getCurrency()) + "</td>");
                    ApplicationHelper.appendHtml(builder, "<td class=\"ital\">" + ApplicationHelper.formatCurrency((total / count), session.getCurrency()) + "</td>");
                }
                ApplicationHelper.appendHtml(builder, "</tr>");

                //OPE_EXPENSES COLUMN
                if (fundCategoryBy > 0) {
                    // The categories cursor sits at its end after the income breakdown, so it is
                    // rewound before the expense breakdown reads it again.
                    categories.beforeFirst();
                }
                ///Writes the inner fund details
                if (fundCategoryBy > 0) {
                    while (categories.next()) {
                        //if amount is zero don't write it
                        //The write in a temporary pool, if there is no data, don't write rows more than the heading
                        double tempTotal = 0;
                        //To store both td and tdata before puching them to the output, in case of no value...
                        StringBuilder toWrite = new StringBuilder();
                        ApplicationHelper.appendHtml(toWrite, "<tr><td class=\"in60\">" + ApplicationHelper.escapeHtml(categories.getString("Name")) + "</td>");
                        int categoryId = categories.getInt("ID");
                        QueryResult query = null;

                        // The breakdown queries keep the same Approved=1 filter as the OPERATIONAL
                        // EXPENSES total above.
                        if (ApplicationHelper.hasLocation(locationId)) {
                            //One location or component shop
                            query = db.executeQuery("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies` where `DateTime` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + locationId + "' and `" + fundcaloum + "`='" + categoryId + "' and `Approved`=1");
                            query.next();
                            ApplicationHelper.appendHtml(toWrite, "<td class=\"in20\">" + ApplicationHelper.formatCurrency(query.getDoubleByLabel("OpeExpenses"), session.getCurrency()) + "</td>");
                            tempTotal += query.getDoubleByLabel("OpeExpenses");
                            query.close();
                        } else {
                            locations.beforeFirst();
                            while (locations.next()) {
                                // One query per location per category. The results are not stored;
                                // they are only displayed and added into tempTotal.
                                query = db.executeQuery("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies` where `DateTime` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + locations.getInt("ID") + "' and `" + fundcaloum + "`='" + categoryId + "' and `Approved`=1");
                                query.next();
                                ApplicationHelper.appendHtml(toWrite, "<td class=\"in20\">" + ApplicationHelper.formatCurrency(query.getDoubleByLabel("OpeExpenses"), session.getCurrency()) + "</td>");
                                tempTotal += query.getDoubleByLabel("OpeExpenses");
                                query.close();
                            }
                            ApplicationHelper.appendHtml(toWrite, "<td class=\"ital in20\">" + ApplicationHelper.formatCurrency(tempTotal, session.getCurrency()) + "</td>");
                            ApplicationHelper.appendHtml(toWrite, "<td class=\"ital in20\">" + ApplicationHelper.formatCurrency((tempTotal / count), session.getCurrency()) + "</td>");
                        }
                        ApplicationHelper.appendHtml(toWrite, "</tr>");

                        //Now publish to Real Output
                        if (tempTotal != 0) {
                            ApplicationHelper.appendBuilder(builder, toWrite);
                        }
                    }
                }



                // Petty-cash total row; its breakdown below keeps the Type=2 filter used for the
                // total.
                ApplicationHelper.appendHtml(builder, "<tr><td>PETTY-CASH EXPENSES</td>");
                if (ApplicationHelper.hasLocation(locationId)) {
                    ApplicationHelper.appendHtml(builder, "<td>" + ApplicationHelper.formatCurrency(pettyExpenses[0], session.getCurrency()) + "</td>");
                } else {
                    //use locations,
                    double total = 0;
                    int j = -1;
                    locations.beforeFirst();
                    while (locations.next()) {
                        j++;
                        ApplicationHelper.appendHtml(builder, "<td>" + ApplicationHelper.formatCurrency(pettyExpenses[j], session.getCurrency()) + "</td>");
                        //update total
                        total += pettyExpenses[j];
                    }
                    ApplicationHelper.appendHtml(builder, "<td class=\"ital\">" + ApplicationHelper.formatCurrency(total, session.getCurrency()) + "</td>");
                    ApplicationHelper.appendHtml(builder, "<td class=\"ital\">" + ApplicationHelper.formatCurrency((total / count), session.getCurrency()) + "</td>");
                }
                ApplicationHelper.appendHtml(builder, "</tr>");

                //PETTY_CASH COLUMN
                if (fundCategoryBy > 0) {
                    // Rewound again for the third pass over the categories.
                    categories.beforeFirst();
                }
                ///Writes the inner fund details
                if (fundCategoryBy > 0) {
                    while (categories.next()) {
                        //if amount is zero don't write it
                        //The write in a temporary pool, if there is no data, don't write rows more than the heading
                        double tempTotal = 0;
                        //To store both td and tdata before puching them to the output, in case of no value...
                        StringBuilder toWrite = new StringBuilder();
                        ApplicationHelper.appendHtml(toWrite, "<tr><td class=\"in60\">" + ApplicationHelper.escapeHtml(categories.getString("Name")) + "</td>");
                        int categoryId = categories.getInt("ID");
                        QueryResult query = null;

                        // Uses the same buffering and zero-total rule as the two breakdowns above.
                        if (ApplicationHelper.hasLocation(locationId)) {
                            //One location or component shop
                            query = db.executeQuery("select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses`  from `pettycashitem` where `Date` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + locationId + "' and `" + fundcaloum + "`='" + categoryId + "' and `Type`=2");
                            query.next();
                            ApplicationHelper.appendHtml(toWrite, "<td class=\"in20\">" + ApplicationHelper.formatCurrency(query.getDoubleByLabel("PettyExpenses"), session.getCurrency()) + "</td>");
                            tempTotal += query.getDoubleByLabel("PettyExpenses");
                            query.close();
                        } else {
                            locations.beforeFirst();
                            while (locations.next()) {
                                query = db.executeQuery("select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses`  from `pettycashitem` where `Date` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + locations.getInt("ID") + "' and `" + fundcaloum + "`='" + categoryId + "' and `Type`=2");
                                query.next();
                                ApplicationHelper.appendHtml(toWrite, "<td class=\"in20\">" + ApplicationHelper.formatCurrency(query.getDoubleByLabel("PettyExpenses"), session.getCurrency()) + "</td>");
                                tempTotal += query.getDoubleByLabel("PettyExpenses");
                                query.close();
                            }
                            ApplicationHelper.appendHtml(toWrite, "<td class=\"ital in20\">" + ApplicationHelper.formatCurrency(tempTotal, session.getCurrency()) + "</td>");
                            ApplicationHelper.appendHtml(toWrite, "<td class=\"ital in20\">" + ApplicationHelper.formatCurrency((tempTotal / count), session.getCurrency()) + "</td>");
                        }
                        ApplicationHelper.appendHtml(toWrite, "</tr>");

                        //Now publish to Real Output
                        if (tempTotal != 0) {
                            ApplicationHelper.appendBuilder(builder, toWrite);
                        }
                    }
                }

                if (fundCategoryBy > 0) {
                    // categories is closed here because no later section reads it.
                    categories.close();
                }




                //NET Amount = Payments received - (Payouts + Operational Expenses + Petty Cash expenses)
                //NET INCOME
                ApplicationHelper.appendHtml(builder, "<tr><td>NET PROFIT</td>");
                if (ApplicationHelper.hasLocation(locationId)) {
                    // Net profit is payments received minus payouts, operational expenses and
                    // petty cash. For example, 1000 - 100 - 300 - 50 = 550; with payouts off, the
                    // payouts term is 0.
                    ApplicationHelper.appendHtml(builder, "<td>" + ApplicationHelper.formatCurrency((payment[0] - payouts[0] - opex[0] - pettyExpenses[0]), session.getCurrency()) + "</td>");
                } else {
                    //use locations,
                    double total = 0;
                    int j = -1;
                    locations.beforeFirst();
                    while (locations.next()) {
                        j++;
                        // The per-location net uses slot j of all four arrays. The Total is the
                        // sum of these nets, and the Average divides that sum by count.
                        ApplicationHelper.appendHtml(builder, "<td>" + ApplicationHelper.formatCurrency((payment[j] - payouts[j] - opex[j] - pettyExpenses[j]), session.getCurrency()) + "</td>");
                        //update total
                        total += payment[j] - payouts[j] - opex[j] - pettyExpenses[j];
                    }
                    ApplicationHelper.appendHtml(builder, "<td class=\"ital\">" + ApplicationHelper.formatCurrency(total, session.getCurrency()) + "</td>");
                    ApplicationHelper.appendHtml(builder, "<td class=\"ital\">" + ApplicationHelper.formatCurrency((total / count), session.getCurrency()) + "</td>");
                }
                ApplicationHelper.appendHtml(builder, "</tr>");

                //NET Margin = NET Amount as a percentage of payments received
                ApplicationHelper.appendHtml(builder, "<tr><td>NET MARGIN</td>");
                if (ApplicationHelper.hasLocation(locationId)) {
                    // Margin is net profit as a percentage of payments, and it is 0 when payments
                    // are zero or negative, which avoids dividing by zero. For example, 550 net on
                    // 1000 received gives 55%.
                    ApplicationHelper.appendHtml(builder,
                            "<td>"
                            + ApplicationHelper.formatPercent((payment[0] > 0) ? 100 * (payment[0] - payouts[0] - opex[0] - pettyExpenses[0]) / (payment[0]) : 0 , "%")
                            + "</td>");
                } else {
                    //use locations,
                    double total = 0, totalPayment = 0, totalNet = 0;
                    int j = -1;
                    locations.beforeFirst();
                    while (locations.next()) {
                        j++;
                        // net is computed once per location and feeds the cell, the running sum of
                        // margins and the running net total.
                        double net = payment[j] - payouts[j] - opex[j] - pettyExpenses[j];
                        ApplicationHelper.appendHtml(builder,
                                "<td>"
                                + ApplicationHelper.formatPercent((payment[j] > 0) ? 100 * net / (payment[j]) : 0, "%")
                                + "</td>");
                        //update total
                        total += (payment[j] > 0) ? 100 * net / (payment[j]) : 0;
                        // totalPayment and totalNet accumulate separately, so the Total cell can
                        // be the margin of the totals rather than a sum of percentages.
                        totalPayment += payment[j];
                        totalNet += net;
                    }
                    // The Total margin is the margin of the summed figures, while the Average cell
                    // is the plain mean of per-location margins. Example: nets of 50 on 100 and 30
                    // on 300 give 50% and 10%; Total is 80 / 400 = 20%, but Average is (50 + 10) /
                    // 2 = 30%.
                    ApplicationHelper.appendHtml(builder, "<td class=\"ital\">" + ApplicationHelper.formatPercent((totalPayment > 0) ? 100 * totalNet / totalPayment : 0, "%") + "</td>");
                    // Locations with no positive payments add 0 to total but still count in the
                    // divisor, which pulls the average down.
                    ApplicationHelper.appendHtml(builder, "<td class=\"ital\">" + ApplicationHelper.formatPercent( (total / count), "%") + "</td>");
                }
                ApplicationHelper.appendHtml(builder, "</tr>");

                ApplicationHelper.appendHtml(builder, "</tbody></table></div>");


                //Write the most profitable table if all locations are selected.
                if (ApplicationHelper.isAllLocations(locationId)) {
                    // The second table is written only for all locations. It reuses the arrays, so
                    // it needs no further queries.
                    ApplicationHelper.appendHtml(builder, "<h3 class=\"underline\">Most Profitable</h3>");
                    ApplicationHelper.appendHtml(builder, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th></th><th st=\"2\" class=\"autosortdesc\" >NET MARGIN</th><th st=\"2\" >NET PROFIT</th></tr></thead><tbody>");
                    //use locations,
                    int j = -1;
                    locations.beforeFirst();
                    while (locations.next()) {
                        j++;
                        // Each row repeats the location's margin and net profit using the same
                        // formulas as the main table. The row label comes from session.getLabel
                        // with the location ID rather than from the escaped Name column.
                        ApplicationHelper.appendHtml(builder, "<tr><td >" + session.getLabel(locations.getInt("ID")) + "</td>"
                                + "<td>" + ApplicationHelper.formatPercent((payment[j] > 0) ? 100 * (payment[j] - payouts[j] - opex[j] - pettyExpenses[j]) / (payment[j]) : 0, "%") + "</td>"
                                + "<td>" + ApplicationHelper.formatCurrency((payment[j] - payouts[j] - opex[j] - pettyExpenses[j]), session.getCurrency()) + "</td>"
                                + "</tr>");
                    }
                    ApplicationHelper.appendHtml(builder, "</tbody></table></div>");
                }
                // locations stays null in single-location mode, hence the check before closing it.
                if (locations != null) {
                    locations.close();
                }
            }
                // The break sits after the block's closing brace, so control leaves the switch
                // once the report is built.
                break;
            // Modes 4 and 5 append nothing, so the page is rendered with an empty body.
            case 4:
            case 5:
                break;
            // Any other mode writes the request form, whose fields supply the parameters that the
            // report branch reads.
            default:
                // Start form
                ApplicationHelper.writeFormHeader(builder, session, scriptName);
                // Location Selection
                ApplicationHelper.appendLocationSelect(builder, session);
                // Date range
                ApplicationHelper.appendEmptyDateRange(builder, session);

                // Passes 1 and 0 as the switch values, matching the report's test that only
                // dopayouts == 1 enables payouts.
                ApplicationHelper.appendCheckboxSwitch(builder, session, "dopayouts", "1", "0", false, "Also Deduct Payouts(Payment vouchers)", null);

                // Fund category grouping
                ApplicationHelper.appendFormRow(
                        builder,
                        session,
                        ApplicationHelper.translate(session, "Fund Category Group By"),
                        "<span><input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" value=\"0\" checked=\"checked\" />" + ApplicationHelper.translate(session, "None") + "</span>&nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<span><input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" value=\"1\"  />" + ApplicationHelper.translate(session, "Category") + "</span>&nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<span><input rbig=\"1\" type=\"radio\" name=\"FundCategoryBy\" value=\"2\"  />" + ApplicationHelper.translate(session, "SubCategory") + "</span>");

                // Scripts are written last, after all form rows, using the same script name as the
                // form header.
                ApplicationHelper.writeScripts(builder, session, scriptName);
                break;
        }
        // Both branches end here: the builder is wrapped with a translated title built from the
        // company name, and rpMode is passed along.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View") + " " +session.getCompanyName() + " "
                + ApplicationHelper.translate(session, "Profit and Loss Statement by Payments"), builder, rpMode);

    }

    // Returns the same string as the name the servlet is registered under.
    @Override
    public String getServletInfo() {
        return "Reports_IncomeStatementPayments";
    }
}
