/*
 * Builds an HTML profit-and-loss table for a date range, either for one location or for every
 * active location side by side with Total and Average columns. For rpMode 1 to 3 it first runs
 * aggregate queries into seven parallel double arrays, one slot per location, then walks the
 * location rows again for each report row so that each cell lines up with its header column.
 * Optional category rows re-query sales, approved expenses and type-2 petty cash per category, and
 * payouts and returns take part only when their request flags equal 1. Modes other than 1 to 5
 * render the filter form instead. Every path ends by handing the builder to
 * ApplicationHelper.renderPage.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns map to this one servlet, so a request to either path renders the same report
 * or form.
 */
@WebServlet(name = "Reports_IncomeStatementSales", urlPatterns = {"/Reports_IncomeStatementSales", "/Reports_IncomeStatementSales.jsp"})
public class IncomeStatementSalesReport extends ApplicationServlet
{

    // Runs the access checks, then fills htmlBuilder according to rpMode: the report body for
    // modes 1 to 3, nothing for modes 4 and 5, and the filter form for any other value. The final
    // ApplicationHelper.renderPage call sits outside the switch, so it runs for every mode,
    // including the empty ones.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection dbConnection, UserSession userSession)
    {
        // Both checkAccess overloads run before any query or markup is produced. What each does
        // when access is refused, and what the "85" code and the true flag in the second call
        // mean, is left entirely to ApplicationHelper.
        ApplicationHelper.checkAccess(request, response, userSession, dbConnection);
        ApplicationHelper.checkAccess(request, userSession, dbConnection, "85", true);
        // The script name is used only by the form branch, for its header and footer. The report
        // branch never reads it.
        final String scriptName = ApplicationHelper.getScriptName(request);
        final StringBuilder htmlBuilder = new StringBuilder();

        // Modes 1, 2 and 3 share one report body, so the value only makes a difference inside
        // renderPage, which receives renderMode unchanged at the end. A missing or unparsable
        // parameter goes to the default branch only if getIntParam returns a value outside 1 to 5.
        int renderMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (renderMode)
        {
            case 1:
            case 2:
            case 3:
            {
                // Both dates are escaped here because they are pasted between single quotes in
                // every query below, and the same escaped strings are reused by all of them.
                String startDate = escapeSqlLiteral(ApplicationHelper.getStartDate(request, userSession));
                String stopDate = escapeSqlLiteral(ApplicationHelper.getStopDate(request, userSession));

                String currentDateString = ApplicationHelper.getTodayDate();
                if (DateUtils.isAfter(currentDateString, startDate))
                {
                    startDate = currentDateString;
                }
                if (DateUtils.isAfter(currentDateString, stopDate))
                {
                    stopDate = currentDateString;
                }
                // The filter is escaped before the isAllLocations, isSingleLocation and
                // getLocationName checks. Those helpers therefore see the escaped text, and any of
                // their comparisons must match it in that form.
                String locationFilter = escapeSqlLiteral(ApplicationHelper.getLocationFilter(request, userSession, dbConnection));
                // The form offers 0 (none), 1 (category) and 2 (subcategory). Only 1 and 2 load a
                // category list below, and every later category section is guarded by groupBy > 0.
                int groupBy = ApplicationHelper.getIntParam(request, "FundCategoryBy");
                // Each flag is on only for the exact value 1. The form's checkboxes send 1 when
                // ticked and 0 otherwise, so any other value leaves payouts or returns out of the
                // report.
                boolean doPayouts = ApplicationHelper.getIntParam(request, "dopayouts") == 1;
                boolean doReturn = ApplicationHelper.getIntParam(request, "doreturns") == 1;

                // The location rows stay null, and the array size stays 1, unless the filter means
                // all locations. In that case every array has a single slot, [0], which the
                // single-location branch fills.
                QueryResult allLocationsResultSet = null;
                int locationsLength = 1;

                // Loads every active location with an ID above zero. Its row order fixes the
                // column order of the main table and the index used in all seven arrays.
                if (ApplicationHelper.isAllLocations(locationFilter))
                {
                    String allLocationsSql = " select `ID`, `Name`  from `off_locations` "
                            + "where `Status`=1 and `ID`>0";

                    // When the helper's single-location check passes for the session's
                    // locationIds, that value is inserted as it stands into an IN list. This
                    // narrows the column set to those locations.
                    if (ApplicationHelper.isSingleLocation(userSession.locationIds))
                    {
                        allLocationsSql += " and `ID` in (" + userSession.locationIds + ")";
                    }
                    allLocationsResultSet = dbConnection.executeQuery(allLocationsSql);
                    // The row count sizes the arrays. Every later loop over these rows must start
                    // again from the first row and increment its index once per row, so that index
                    // ii always refers to the same location that was filled here.
                    locationsLength = allLocationsResultSet.rowCount();
                }

                // The seven arrays are parallel: slot i of each holds one figure, already
                // multiplied by ToGCRate, for the location in row i. All the total, average and
                // profit rows below read them without running another query.
                double[] locationSales = new double[locationsLength];
                double[] locationCostOfSales = new double[locationsLength];
                double[] locationReturnsMade = new double[locationsLength];
                double[] locationCostOfReturns = new double[locationsLength];
                double[] locationOpeExpenses = new double[locationsLength];
                double[] locationPettyExpenses = new double[locationsLength];
                double[] locationPayouts = new double[locationsLength];

                // Single-location path. Every query filters on the escaped filter string as
                // LocationID, and every result is stored in slot 0.
                if (ApplicationHelper.isSingleLocation(locationFilter))
                {
                    // Sums Total and CostOfGoodsSold, each multiplied by the row's ToGCRate. SQL
                    // BETWEEN includes both ends, so invoices on startDate and on stopDate both
                    // count.
                    String invoiceSql
                            = " select sum(`Total`*`ToGCRate`)  as `SalesMade` "
                            + " ,sum(`CostOfGoodsSold`*`ToGCRate`)  as `CostOfSales` "
                            + " from `invoice` where `DateTime` BETWEEN '"
                            + startDate + "' and '" + stopDate + "'"
                            + " and `LocationID`='" + locationFilter + "'";

                    QueryResult invoiceInputResultSet = dbConnection.executeQuery(invoiceSql);
                    // An aggregate query without GROUP BY returns exactly one row in SQL, even
                    // when nothing matches. next() moves onto that row before its columns are
                    // read.
                    invoiceInputResultSet.next();

                    locationSales[0] = invoiceInputResultSet.getDouble("SalesMade");
                    locationCostOfSales[0] = invoiceInputResultSet.getDouble("CostOfSales");

                    // Only rows with Approved=1 count as operational expenses. The same variable
                    // is reused for each query in turn.
                    invoiceInputResultSet
                            = dbConnection.executeQuery(" select "
                                    + " sum( `Amount`*`ToGCRate` )  as `OpeExpenses` "
                                    + " from `expensies` where `DateTime` BETWEEN '" + startDate
                                    + "' and '" + stopDate + "'"
                                    + " and `LocationID`='" + locationFilter + "'"
                                    + " and `Approved`=1");
                    invoiceInputResultSet.next();
                    locationOpeExpenses[0] = invoiceInputResultSet.getDouble("OpeExpenses");
                    // Petty cash is taken only from items with Type=2, and this table is filtered
                    // on its Date column rather than DateTime.
                    invoiceInputResultSet = dbConnection
                            .executeQuery(" select sum( `Amount`*`ToGCRate` )  as `PettyExpenses` "
                                    + " from `pettycashitem` where `Date` BETWEEN '"
                                    + startDate
                                    + "' and '" + stopDate + "'"
                                    + " and `LocationID`='" + locationFilter + "'"
                                    + " and `Type`=2");
                    invoiceInputResultSet.next();
                    locationPettyExpenses[0] = invoiceInputResultSet.getDouble("PettyExpenses");
                    // The slot is set to zero so that, with payouts off, the NET PROFIT and NET
                    // MARGIN formulas subtract nothing for them.
                    locationPayouts[0] = 0;
                    if (doPayouts)
                    {
                        // Payouts come from approved pvoucher rows in the same date and location
                        // range. This query runs only when the dopayouts flag was 1.
                        invoiceInputResultSet
                                = dbConnection.executeQuery("SELECT sum(`Amount`*`ToGCRate`) as `PayoutAmount` "
                                        + " from `pvoucher` "
                                        + "where `Date` BETWEEN '" + startDate
                                        + "' and '" + stopDate + "' and `LocationID`='" + locationFilter + "'"
                                        + " and `Approved`=1");
                        invoiceInputResultSet.next();
                        locationPayouts[0] = invoiceInputResultSet.getDouble("PayoutAmount");
                    }

                    // Zeroing both return slots keeps the GROSS and NET formulas valid when
                    // returns are not requested, because those formulas always include both terms.
                    locationReturnsMade[0] = 0;
                    locationCostOfReturns[0] = 0;

                    if (doReturn)
                    {
                        // Returns are stockintakes_b batches marked Isreturned=1, joined to their
                        // stockintakes lines and warehouses. The sale value is Qty*SellingPrice
                        // and the cost is Qty*UnitCostPrice, both times ToGCRate. LocationID is
                        // unqualified here, so it must resolve to a single column among the three
                        // joined tables.
                        invoiceInputResultSet
                                = dbConnection.executeQuery("select sum(`Qty`*`SellingPrice`*`ToGCRate`) "
                                        + " as `ReturnsMade` "
                                        + ",sum(`Qty`*`UnitCostPrice`*`ToGCRate`) "
                                        + " as `CostOfReturnsMade` "
                                        + " from `stockintakes_b`,`stockintakes`,`warehouses` "
                                        + "where  `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` and `stockintakes_b`.`Isreturned`=1 "
                                        + " and `stockintakes_b`.`WareHouseID` = `warehouses`.`ID` "
                                        + "and `stockintakes_b`.`DateRegistered` BETWEEN '" + startDate
                                        + "' AND '" + stopDate + "'"
                                        + " and `LocationID`='" + locationFilter + "'");
                        invoiceInputResultSet.next();
                        locationReturnsMade[0] = invoiceInputResultSet.getDouble("ReturnsMade");
                        locationCostOfReturns[0] = invoiceInputResultSet.getDouble("CostOfReturnsMade");
                    }

                    invoiceInputResultSet.close();
                } else
                {
                    // Starting at -1 and incrementing at the top of the loop means the first
                    // location row writes slot 0. For three locations the slots written are 0, 1
                    // and 2, matching rowCount().
                    int ii = -1;

                    // This branch reads the location rows loaded above, so it depends on
                    // isAllLocations having been true. beforeFirst is called so the loop starts
                    // from the first location whatever the cursor position.
                    allLocationsResultSet.beforeFirst();
                    while (allLocationsResultSet.next())
                    {
                        ii++;

                        // These are the same five aggregate queries as the single-location path,
                        // but each is keyed by the integer ID of the current location row and its
                        // result is stored at slot ii.
                        QueryResult invoiceInputResultSet
                                = dbConnection.executeQuery("select sum(`Total`*`ToGCRate`)  as `SalesMade` "
                                        + " ,sum(`CostOfGoodsSold`*`ToGCRate`)  as `CostOfSales` "
                                        + " from `invoice` where  `DateTime` BETWEEN '"
                                        + startDate + "' and '" + stopDate + "'"
                                        + " and `LocationID`='" + allLocationsResultSet.getInt("ID") + "'");
                        invoiceInputResultSet.next();
                        locationSales[ii] = invoiceInputResultSet.getDouble("SalesMade");
                        locationCostOfSales[ii] = invoiceInputResultSet.getDouble("CostOfSales");

                        invoiceInputResultSet
                                = dbConnection.executeQuery(" select  sum( `Amount`*`ToGCRate` )  "
                                        + "as `OpeExpenses` from `expensies` where `DateTime` "
                                        + "BETWEEN '" + startDate
                                        + "' and '" + stopDate + "'"
                                        + " and `LocationID`='" + allLocationsResultSet.getInt("ID") + "'"
                                        + " and `Approved`=1");
                        invoiceInputResultSet.next();
                        locationOpeExpenses[ii] = invoiceInputResultSet.getDouble("OpeExpenses");
                        invoiceInputResultSet
                                = dbConnection.executeQuery(" select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses` "
                                        + "from `pettycashitem` where `Date` "
                                        + "BETWEEN '" + startDate
                                        + "' and '" + stopDate + "'"
                                        + " and `LocationID`='" + allLocationsResultSet.getInt("ID") + "'"
                                        + " and `Type`=2");
                        invoiceInputResultSet.next();
                        locationPettyExpenses[ii] = invoiceInputResultSet.getDouble("PettyExpenses");
                        locationPayouts[ii] = 0;
                        if (doPayouts)
                        {
                            invoiceInputResultSet
                                    = dbConnection.executeQuery("SELECT sum(`Amount`*`ToGCRate`) as `PayoutAmount` "
                                            + " from `pvoucher` "
                                            + "where `Date` BETWEEN '" + startDate
                                            + "' and '" + stopDate + "' "
                                            + "and `LocationID`='" + allLocationsResultSet.getInt("ID") + "'"
                                            + " and `Approved`=1");
                            invoiceInputResultSet.next();
                            locationPayouts[ii] = invoiceInputResultSet.getDouble("PayoutAmount");
                        }

                        locationReturnsMade[ii] = 0;
                        locationCostOfReturns[ii] = 0;

                        if (doReturn)
                        {
                            invoiceInputResultSet
                                    = dbConnection.executeQuery("select sum(`Qty`*`SellingPrice`*`ToGCRate`) "
                                            + " as `ReturnsMade` "
                                            + ",sum(`Qty`*`UnitCostPrice`*`ToGCRate`) "
                                            + " as `CostOfReturnsMade` "
                                            + " from `stockintakes_b`,`stockintakes`,`warehouses` "
                                            + "where  `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` and `stockintakes_b`.`Isreturned`=1 "
                                            + " and `stockintakes_b`.`WareHouseID` = `warehouses`.`ID` "
                                            + "and `stockintakes_b`.`DateRegistered` BETWEEN '" + startDate
                                            + "' AND '" + stopDate + "'"
                                            + " and `LocationID`='" + allLocationsResultSet.getInt("ID") + "'");
                            invoiceInputResultSet.next();
                            locationReturnsMade[ii] = invoiceInputResultSet.getDouble("ReturnsMade");
                            locationCostOfReturns[ii] = invoiceInputResultSet.getDouble("CostOfReturnsMade");
                        }

                        invoiceInputResultSet.close();
                    }
                }

                // Opens the main table. Its first header cell is left blank because the first cell
                // of every body row holds the row label.
                ApplicationHelper.appendHtml(htmlBuilder, "<div "
                        + " class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
                        + "<thead><tr><th st=\"0\"></th>");

                // A single location gets one data column headed by its translated name. All
                // locations get one column per location row, plus Total and Average.
                if (ApplicationHelper.isSingleLocation(locationFilter))
                {
                    ApplicationHelper.appendHtml(htmlBuilder, "<th "
                            + "st=\"0\" "
                            + ">"
                            + userSession.translate(ApplicationHelper.getLocationName(locationFilter))
                            + "</th>");
                } else
                {
                    // Location names are HTML-escaped before being written, and their order is the
                    // same row order used to fill the arrays. Each data cell below therefore falls
                    // under the right header.
                    allLocationsResultSet.beforeFirst();
                    while (allLocationsResultSet.next())
                    {
                        ApplicationHelper.appendHtml(htmlBuilder, "<th st=\"0\""
                                + " >"
                                + ApplicationHelper.escapeHtml(allLocationsResultSet.getString("Name"))
                                + "</th>");
                    }
                    ApplicationHelper.appendHtml(htmlBuilder, "<th st=\"0\" class=\"ital\">"
                            + ApplicationHelper.translate(userSession, "Total")
                            + "</th>  "
                            + "<th st=\"0\" class=\"ital\">"
                            + ApplicationHelper.translate(userSession, "Average")
                            + "</th>  ");
                }

                ApplicationHelper.appendHtml(htmlBuilder, "</tr></thead><tbody>");

                // The SALES MADE row repeats the pattern used for every summary row: one cell per
                // location from the arrays, then, for all locations, an italic Total and an italic
                // Average.
                ApplicationHelper.appendHtml(htmlBuilder, "<tr><td>SALES MADE</td>");
                if (ApplicationHelper.isSingleLocation(locationFilter))
                {
                    ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                            + ApplicationHelper.formatAmount(locationSales[0], userSession.getCurrency())
                            + "</td>");
                } else
                {
                    // The Average divides by locationsLength, the full row count, including
                    // locations with no sales. With three locations selling 300, 0 and 0 the Total
                    // is 300 and the Average is 100. With zero location rows, 0.0/0 in double
                    // arithmetic gives NaN rather than throwing.
                    double totalSum = 0.0d;
                    int ii = -1;

                    allLocationsResultSet.beforeFirst();
                    while (allLocationsResultSet.next())
                    {
                        ii++;
                        ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                                + ApplicationHelper.formatAmount(locationSales[ii], userSession.getCurrency())
                                + "</td>");
                        totalSum += locationSales[ii];
                    }
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatAmount(totalSum, userSession.getCurrency())
                            + "</td>");
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatAmount(totalSum / locationsLength, userSession.getCurrency())
                            + "</td>");
                }
                ApplicationHelper.appendHtml(htmlBuilder, "</tr>");

                // The category list is loaded once and read three times: under sales, under
                // operational expenses and under petty cash. addName holds the column used to
                // match a category in each of those tables.
                QueryResult expensiesResultSet = null;
                String addName = "";

                if (groupBy == 1)
                {
                    expensiesResultSet = dbConnection
                            .executeQuery(" select `ID`, `Name`  "
                                    + "from `expense_category` where `Status`=1");
                    addName = "CategoryID";
                } else if (groupBy == 2)
                {
                    expensiesResultSet = dbConnection
                            .executeQuery(" select `ID`, `Name`  "
                                    + "from `expense_subcategory` "
                                    + "where `Status`=1");
                    addName = "SubCategoryID";
                }

                // Category rows exist only when groupBy is 1 or 2, because only those values
                // assign expensiesResultSet above.
                if (groupBy > 0)
                {
                    while (expensiesResultSet.next())
                    {
                        // sumAll collects the category's amount across every location column. It
                        // decides whether the row is kept, and for all locations it feeds the
                        // Total and Average cells.
                        double sumAll = 0;
                        // Each category row is built in its own buffer, so it can be thrown away
                        // once its amounts are known.
                        StringBuilder stringBuilder = new StringBuilder();
                        ApplicationHelper.appendHtml(stringBuilder,
                                "<tr><td class=\"in60\">" + ApplicationHelper.escapeHtml(expensiesResultSet.getString("Name")) + "</td>");
                        int categoryId = expensiesResultSet.getInt("ID");

                        if (ApplicationHelper.isSingleLocation(locationFilter))
                        {
                            double sumSub = 0;
                            // Filters invoices by the column named in addName, CategoryID or
                            // SubCategoryID, being equal to this category's ID. These are uncached
                            // per-category queries, run on top of the totals loaded earlier.
                            QueryResult invoiceInputResultSet = dbConnection
                                    .executeQuery("select sum(`Total`*`ToGCRate`)  "
                                            + "as `SalesMade` from `invoice` "
                                            + "where  `DateTime` BETWEEN '"
                                            + startDate + "' and '" + stopDate + "'"
                                            + " and `LocationID`='" + locationFilter + "' "
                                            + " and `" + addName + "`='" + categoryId + "'");
                            invoiceInputResultSet.next();
                            sumSub += invoiceInputResultSet.getDouble("SalesMade");
                            sumAll += invoiceInputResultSet.getDouble("SalesMade");
                            ApplicationHelper.appendHtml(stringBuilder, "<td class=\"in20\">"
                                    + ApplicationHelper.formatAmount(sumSub, userSession.getCurrency())
                                    + "</td>");
                            invoiceInputResultSet.close();
                        } else
                        {
                            // Nested loop: the location rows are started again from the first row
                            // for every category row, while the category cursor stays where it is.
                            // Each category therefore gets one cell per location, in header order.
                            allLocationsResultSet.beforeFirst();
                            while (allLocationsResultSet.next())
                            {
                                double sumSub = 0;
                                QueryResult invoiceInputResultSet = dbConnection
                                        .executeQuery("select sum(`Total`*`ToGCRate`)  "
                                                + "as `SalesMade` from "
                                                + "`invoice` where `DateTime` BETWEEN '"
                                                + startDate + "' and '" + stopDate + "'"
                                                + " and `LocationID`='" + allLocationsResultSet.getInt("ID") + "' "
                                                + "and `" + addName + "`='" + categoryId + "'");
                                invoiceInputResultSet.next();
                                sumSub += invoiceInputResultSet.getDouble("SalesMade");
                                sumAll += invoiceInputResultSet.getDouble("SalesMade");
                                ApplicationHelper.appendHtml(stringBuilder, "<td class=\"in20\">"
                                        + ApplicationHelper.formatAmount(sumSub, userSession.getCurrency())
                                        + "</td>");
                                invoiceInputResultSet.close();
                            }
                            // Total and Average cells for the category mirror the summary rows,
                            // with the Average also divided by the full location count.
                            ApplicationHelper.appendHtml(stringBuilder, "<td class=\"ital in20\">"
                                    + ApplicationHelper.formatAmount(sumAll, userSession.getCurrency())
                                    + "</td>");
                            ApplicationHelper.appendHtml(stringBuilder, "<td class=\"ital in20\">"
                                    + ApplicationHelper.formatAmount(sumAll / locationsLength, userSession.getCurrency())
                                    + "</td>");
                        }
                        ApplicationHelper.appendHtml(stringBuilder, "</tr>");

                        // only categories with sales are shown
                        if (sumAll != 0)
                        {
                            // The test is on the summed value, so a category with +50 at one
                            // location and -50 at another totals 0 and is hidden as well. With a
                            // single location, sumAll is just that one cell.
                            ApplicationHelper.appendBuilder(htmlBuilder, stringBuilder);
                        }

                    }
                }
                // COST OF SALES uses the CostOfGoodsSold sums already stored in the arrays, so no
                // query runs here.
                ApplicationHelper.appendHtml(htmlBuilder, "<tr><td>COST OF SALES</td>");
                if (ApplicationHelper.isSingleLocation(locationFilter))
                {
                    ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                            + ApplicationHelper.formatAmount(locationCostOfSales[0], userSession.getCurrency())
                            + "</td>");
                } else
                {
                    double totalSum = 0.0d;
                    int ii = -1;

                    allLocationsResultSet.beforeFirst();
                    while (allLocationsResultSet.next())
                    {
                        ii++;
                        ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                                + ApplicationHelper.formatAmount(locationCostOfSales[ii], userSession.getCurrency())
                                + "</td>");
                        totalSum += locationCostOfSales[ii];
                    }
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatAmount(totalSum, userSession.getCurrency())
                            + "</td>");
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatAmount(totalSum / locationsLength, userSession.getCurrency())
                            + "</td>");
                }
                ApplicationHelper.appendHtml(htmlBuilder, "</tr>");

                // Both return rows appear only when doReturn is set. Otherwise the arrays hold
                // zeros, and the profit rows below are unaffected.
                if (doReturn)
                {
                    ApplicationHelper.appendHtml(htmlBuilder, "<tr><td>RETURNS MADE</td>");
                    if (ApplicationHelper.isSingleLocation(locationFilter))
                    {
                        ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                                + ApplicationHelper.formatAmount(locationReturnsMade[0], userSession.getCurrency())
                                + "</td>");
                    } else
                    {
                        double totalSum = 0.0d;
                        int ii = -1;

                        allLocationsResultSet.beforeFirst();
                        while (allLocationsResultSet.next())
                        {
                            ii++;
                            ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                                    + ApplicationHelper.formatAmount(locationReturnsMade[ii], userSession.getCurrency())
                                    + "</td>");
                            totalSum += locationReturnsMade[ii];
                        }
                        ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                                + ApplicationHelper.formatAmount(totalSum, userSession.getCurrency())
                                + "</td>");
                        ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                                + ApplicationHelper.formatAmount(totalSum / locationsLength, userSession.getCurrency())
                                + "</td>");
                    }
                    ApplicationHelper.appendHtml(htmlBuilder, "</tr>");
                    ApplicationHelper.appendHtml(htmlBuilder, "<tr><td>COST OF RETURNS-MADE</td>");
                    if (ApplicationHelper.isSingleLocation(locationFilter))
                    {
                        ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                                + ApplicationHelper.formatAmount(locationCostOfReturns[0], userSession.getCurrency())
                                + "</td>");
                    } else
                    {
                        double totalSum = 0.0d;
                        int ii = -1;

                        allLocationsResultSet.beforeFirst();
                        while (allLocationsResultSet.next())
                        {
                            ii++;
                            ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                                    + ApplicationHelper.formatAmount(locationCostOfReturns[ii], userSession.getCurrency())
                                    + "</td>");
                            totalSum += locationCostOfReturns[ii];
                        }
                        ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                                + ApplicationHelper.formatAmount(totalSum, userSession.getCurrency())
                                + "</td>");
                        ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                                + ApplicationHelper.formatAmount(totalSum / locationsLength, userSession.getCurrency())
                                + "</td>");
                    }
                    ApplicationHelper.appendHtml(htmlBuilder, "</tr>");
                }

                // Gross profit = sales - returns - cost of sales + cost of returns. For example,
                // 1000 - 100 - 600 + 60 gives 360, since returned goods give back both their sale
                // value and their cost.
                ApplicationHelper.appendHtml(htmlBuilder, "<tr><td>GROSS PROFIT</td>");
                if (ApplicationHelper.isSingleLocation(locationFilter))
                {
                    ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                            + ApplicationHelper.formatAmount(locationSales[0]
                                    - locationReturnsMade[0]
                                    - locationCostOfSales[0]
                                    + locationCostOfReturns[0], userSession.getCurrency())
                            + "</td>");
                } else
                {
                    double totalSum = 0.0d;
                    int ii = -1;
                    allLocationsResultSet.beforeFirst();
                    while (allLocationsResultSet.next())
                    {
                        ii++;
                        ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                                + ApplicationHelper.formatAmount(locationSales[ii] - locationReturnsMade[ii]
                                        - locationCostOfSales[ii] + locationCostOfReturns[ii], userSession.getCurrency())
                                + "</td>");
                        totalSum += locationSales[ii] - locationReturnsMade[ii]
                                - locationCostOfSales[ii] + locationCostOfReturns[ii];
                    }
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatAmount(totalSum, userSession.getCurrency())
                            + "</td>");
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatAmount(totalSum / locationsLength, userSession.getCurrency())
                            + "</td>");
                }
                ApplicationHelper.appendHtml(htmlBuilder, "</tr>");
                ApplicationHelper.appendHtml(htmlBuilder, "<tr><td>GROSS MARGIN</td>");
                if (ApplicationHelper.isSingleLocation(locationFilter))
                {
                    // The margin is 100 * gross profit / sales, with zero sales shown as 0 rather
                    // than divided by zero. Using the numbers above, 100 * 360 / 1000 gives 36%.
                    ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                            + ApplicationHelper.formatPercent(locationSales[0] > 0 ? 100.0
                                    * (locationSales[0] - locationReturnsMade[0] -
                                            locationCostOfSales[0] + locationCostOfReturns[0]) / locationSales[0] : 0,
                                    "%")
                            + "</td>");
                } else
                {
                    // The two margin summaries differ. Total is pooled,
                    // 100*totalProfit/totalSales, while Average is the plain mean of the
                    // per-location margins. Location A with sales 1000 and profit 100 (10%) plus
                    // location B with no sales (0%) gives a Total of 10% but an Average of 5%.
                    double totalSum = 0.0d;
                    double totalProfit = 0.0d;
                    double totalSales = 0.0d;
                    int ii = -1;
                    allLocationsResultSet.beforeFirst();
                    while (allLocationsResultSet.next())
                    {
                        ii++;
                        double profit = locationSales[ii] - locationReturnsMade[ii]
                                - locationCostOfSales[ii] + locationCostOfReturns[ii];
                        ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                                + ApplicationHelper.formatPercent(locationSales[ii] > 0 ? 100.0 * profit / locationSales[ii] : 0, "%")
                                + "</td>");
                        totalSum += locationSales[ii] > 0 ? 100.0 * profit / locationSales[ii] : 0;
                        totalProfit += profit;
                        totalSales += locationSales[ii];
                    }
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatPercent(totalSales > 0 ? 100.0 * totalProfit / totalSales : 0, "%")
                            + "</td>");
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatPercent(totalSum / locationsLength, "%")
                            + "</td>");
                }
                ApplicationHelper.appendHtml(htmlBuilder, "</tr>");

                // The PAYOUTS row is shown only when payouts were requested, and its values come
                // from the pvoucher sums stored earlier.
                if (doPayouts)
                {
                    ApplicationHelper.appendHtml(htmlBuilder, "<tr><td>PAYOUTS</td>");
                    if (ApplicationHelper.isSingleLocation(locationFilter))
                    {
                        ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                                + ApplicationHelper.formatAmount(locationPayouts[0], userSession.getCurrency())
                                + "</td>");
                    } else
                    {
                        double totalSum = 0.0d;
                        int ii = -1;
                        allLocationsResultSet.beforeFirst();
                        while (allLocationsResultSet.next())
                        {
                            ii++;
                            ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                                    + ApplicationHelper.formatAmount(locationPayouts[ii], userSession.getCurrency())
                                    + "</td>");
                            totalSum += locationPayouts[ii];
                        }
                        ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                                + ApplicationHelper.formatAmount(totalSum, userSession.getCurrency())
                                + "</td>");
                        ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                                + ApplicationHelper.formatAmount(totalSum / locationsLength, userSession.getCurrency())
                                + "</td>");
                    }
                    ApplicationHelper.appendHtml(htmlBuilder, "</tr>");
                }
                // The OPERATIONAL EXPENSES row shows the approved expense totals per location, and
                // its category breakdown follows it.
                ApplicationHelper.appendHtml(htmlBuilder, "<tr><td>OPERATIONAL EXPENSES</td>");
                if (ApplicationHelper.isSingleLocation(locationFilter))
                {
                    ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                            + ApplicationHelper.formatAmount(locationOpeExpenses[0], userSession.getCurrency())
                            + "</td>");
                } else
                {
                    double totalSum = 0.0d;
                    int ii = -1;
                    allLocationsResultSet.beforeFirst();
                    while (allLocationsResultSet.next())
                    {
                        ii++;
                        ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                                + ApplicationHelper.formatAmount(locationOpeExpenses[ii], userSession.getCurrency())
                                + "</td>");
                        totalSum += locationOpeExpenses[ii];
                    }
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatAmount(totalSum, userSession.getCurrency())
                            + "</td>");
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatAmount(totalSum / locationsLength, userSession.getCurrency())
                            + "</td>");
                }
                ApplicationHelper.appendHtml(htmlBuilder, "</tr>");

                if (groupBy > 0)
                {
                    // The category rows were read to the end in the sales section. They must be
                    // started again from the first row here, or the loop below would find no rows.
                    expensiesResultSet.beforeFirst();
                }

                if (groupBy > 0)
                {
                    while (expensiesResultSet.next())
                    {
                        double sumAll = 0.0d;
                        StringBuilder stringBuilder = new StringBuilder();

                        ApplicationHelper.appendHtml(stringBuilder,
                                "<tr><td class=\"in60\">" + ApplicationHelper.escapeHtml(expensiesResultSet.getString("Name")) + "</td>");
                        int categoryId = expensiesResultSet.getInt("ID");

                        if (ApplicationHelper.isSingleLocation(locationFilter))
                        {
                            // The expense query for a category keeps the Approved=1 condition, so
                            // the category cells add up to at most the OPERATIONAL EXPENSES total
                            // for the same location.
                            QueryResult invoiceInputResultSet = dbConnection
                                    .executeQuery(" select  sum( `Amount`*`ToGCRate` )  "
                                            + "as `OpeExpenses` from `expensies` where `DateTime` BETWEEN '"
                                            + startDate + "' and '" + stopDate + "'"
                                            + " and `LocationID`='" + locationFilter + "'"
                                            + " and `" + addName + "`='" + categoryId + "'"
                                            + " and `Approved`=1");
                            invoiceInputResultSet.next();
                            ApplicationHelper.appendHtml(stringBuilder, "<td class=\"in20\">"
                                    + ApplicationHelper.formatAmount(invoiceInputResultSet.getDouble("OpeExpenses"), userSession.getCurrency())
                                    + "</td>");
                            sumAll += invoiceInputResultSet.getDouble("OpeExpenses");
                            invoiceInputResultSet.close();
                        } else
                        {
                            allLocationsResultSet.beforeFirst();
                            while (allLocationsResultSet.next())
                            {
                                QueryResult invoiceInputResultSet = dbConnection
                                        .executeQuery(" select  sum( `Amount`*`ToGCRate` )  "
                                                + "as `OpeExpenses` from `expensies` where `DateTime` BETWEEN '"
                                                + startDate + "' and '" + stopDate + "'"
                                                + " and `LocationID`='" + allLocationsResultSet.getInt("ID") + "'"
                                                + " and `" + addName + "`='" + categoryId + "'"
                                                + " and `Approved`=1");
                                invoiceInputResultSet.next();
                                ApplicationHelper.appendHtml(stringBuilder, "<td class=\"in20\">"
                                        + ApplicationHelper.formatAmount(invoiceInputResultSet.getDouble("OpeExpenses"), userSession.getCurrency())
                                        + "</td>");
                                sumAll += invoiceInputResultSet.getDouble("OpeExpenses");
                                invoiceInputResultSet.close();
                            }
                            ApplicationHelper.appendHtml(stringBuilder, "<td class=\"ital in20\">"
                                    + ApplicationHelper.formatAmount(sumAll, userSession.getCurrency())
                                    + "</td>");
                            ApplicationHelper.appendHtml(stringBuilder, "<td class=\"ital in20\">"
                                    + ApplicationHelper.formatAmount(sumAll / locationsLength, userSession.getCurrency())
                                    + "</td>");
                        }
                        ApplicationHelper.appendHtml(stringBuilder, "</tr>");

                        // The same zero-total rule as for the sales categories applies: a category
                        // whose approved expenses sum to exactly 0 across all columns is left out.
                        if (sumAll != 0)
                        {
                            ApplicationHelper.appendBuilder(htmlBuilder, stringBuilder);
                        }
                    }
                }
                // The PETTY-CASH EXPENSES row shows the Type=2 sums per location, and its category
                // breakdown follows it.
                ApplicationHelper.appendHtml(htmlBuilder, "<tr><td>PETTY-CASH EXPENSES</td>");
                if (ApplicationHelper.isSingleLocation(locationFilter))
                {
                    ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                            + ApplicationHelper.formatAmount(locationPettyExpenses[0], userSession.getCurrency())
                            + "</td>");
                } else
                {
                    double totalSum = 0.0d;
                    int ii = -1;
                    allLocationsResultSet.beforeFirst();
                    while (allLocationsResultSet.next())
                    {
                        ii++;
                        ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                                + ApplicationHelper.formatAmount(locationPettyExpenses[ii], userSession.getCurrency())
                                + "</td>");
                        totalSum += locationPettyExpenses[ii];
                    }
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatAmount(totalSum, userSession.getCurrency())
                            + "</td>");
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatAmount(totalSum / locationsLength, userSession.getCurrency())
                            + "</td>");
                }
                ApplicationHelper.appendHtml(htmlBuilder, "</tr>");

                if (groupBy > 0)
                {
                    // The category rows are started again from the first row for the third and
                    // last pass, the petty-cash breakdown.
                    expensiesResultSet.beforeFirst();
                }

                if (groupBy > 0)
                {
                    while (expensiesResultSet.next())
                    {
                        double sumAll = 0.0d;
                        StringBuilder stringBuilder = new StringBuilder();

                        ApplicationHelper.appendHtml(stringBuilder,
                                "<tr><td class=\"in60\">" + ApplicationHelper.escapeHtml(expensiesResultSet.getString("Name")) + "</td>");
                        int categoryId = expensiesResultSet.getInt("ID");

                        if (ApplicationHelper.isSingleLocation(locationFilter))
                        {
                            // Petty-cash items are matched to the category through the same
                            // addName column as the expenses, and still only when Type=2.
                            QueryResult invoiceInputResultSet = dbConnection
                                    .executeQuery(" select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses` "
                                            + "from `pettycashitem` where `Date` BETWEEN '"
                                            + startDate
                                            + "' and '" + stopDate + "'"
                                            + " and `LocationID`='" + locationFilter + "'"
                                            + " and `" + addName + "`='" + categoryId + "'"
                                            + " and `Type`=2");
                            invoiceInputResultSet.next();
                            ApplicationHelper.appendHtml(stringBuilder, "<td class=\"in20\">"
                                    + ApplicationHelper.formatAmount(invoiceInputResultSet.getDouble("PettyExpenses"), userSession.getCurrency())
                                    + "</td>");
                            sumAll += invoiceInputResultSet.getDouble("PettyExpenses");
                            invoiceInputResultSet.close();

                        } else
                        {
                            allLocationsResultSet.beforeFirst();
                            while (allLocationsResultSet.next())
                            {
                                QueryResult invoiceInputResultSet = dbConnection
                                        .executeQuery(" select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses` "
                                                + "from `pettycashitem` where `Date` BETWEEN '"
                                                + startDate + "' and '" + stopDate + "'"
                                                + " and `LocationID`='" + allLocationsResultSet.getInt("ID") + "'"
                                                + " and `" + addName + "`='" + categoryId + "'"
                                                + " and `Type`=2");
                                invoiceInputResultSet.next();
                                ApplicationHelper.appendHtml(stringBuilder, "<td class=\"in20\">"
                                        + ApplicationHelper.formatAmount(invoiceInputResultSet.getDouble("PettyExpenses"), userSession.getCurrency())
                                        + "</td>");
                                sumAll += invoiceInputResultSet.getDouble("PettyExpenses");
                                invoiceInputResultSet.close();
                            }
                            ApplicationHelper.appendHtml(stringBuilder, "<td class=\"ital in20\">"
                                    + ApplicationHelper.formatAmount(sumAll, userSession.getCurrency())
                                    + "</td>");
                            ApplicationHelper.appendHtml(stringBuilder, "<td class=\"ital in20\">"
                                    + ApplicationHelper.formatAmount(sumAll / locationsLength, userSession.getCurrency())
                                    + "</td>");
                        }
                        ApplicationHelper.appendHtml(stringBuilder, "</tr>");

                        if (sumAll != 0)
                        {
                            ApplicationHelper.appendBuilder(htmlBuilder, stringBuilder);
                        }
                    }
                }

                if (groupBy > 0)
                {
                    // The category rows are closed only after all three passes have used them.
                    // Moving this close earlier would leave the later rewinds operating on a
                    // closed result.
                    expensiesResultSet.close();
                }

                // Net profit = gross profit - payouts - operational expenses - petty cash. For
                // example, 360 - 50 - 120 - 30 gives 160. Payouts and returns contribute 0 when
                // their flags are off.
                ApplicationHelper.appendHtml(htmlBuilder, "<tr><td>NET PROFIT</td>");
                if (ApplicationHelper.isSingleLocation(locationFilter))
                {
                    ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                            + ApplicationHelper.formatAmount(locationSales[0]
                                    - locationReturnsMade[0]
                                    - locationCostOfSales[0]
                                    + locationCostOfReturns[0] -
                                    locationPayouts[0]
                                    - locationOpeExpenses[0]
                                    - locationPettyExpenses[0], userSession.getCurrency())
                            + "</td>");
                } else
                {
                    double totalSum = 0.0d;
                    int ii = -1;
                    allLocationsResultSet.beforeFirst();
                    while (allLocationsResultSet.next())
                    {
                        ii++;
                        ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                                + ApplicationHelper.formatAmount(locationSales[ii] - locationReturnsMade[ii]
                                        - locationCostOfSales[ii] + locationCostOfReturns[ii]
                                        - locationPayouts[ii] - locationOpeExpenses[ii] - locationPettyExpenses[ii], userSession.getCurrency())
                                + "</td>");
                        totalSum += locationSales[ii] - locationReturnsMade[ii]
                                - locationCostOfSales[ii] + locationCostOfReturns[ii]
                                - locationPayouts[ii] - locationOpeExpenses[ii] - locationPettyExpenses[ii];
                    }
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatAmount(totalSum, userSession.getCurrency())
                            + "</td>");
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatAmount(totalSum / locationsLength, userSession.getCurrency())
                            + "</td>");
                }
                ApplicationHelper.appendHtml(htmlBuilder, "</tr>");
                // The net margin follows the gross margin rules: 0 when sales are not positive, a
                // pooled ratio for Total, and the mean of per-location margins for Average. Using
                // the figures above, 100 * 160 / 1000 gives 16%.
                ApplicationHelper.appendHtml(htmlBuilder, "<tr><td>NET MARGIN</td>");
                if (ApplicationHelper.isSingleLocation(locationFilter))
                {
                    ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                            + ApplicationHelper.formatPercent(locationSales[0] > 0 ? 100.0
                                    * (locationSales[0] - locationReturnsMade[0] -
                                            locationCostOfSales[0]
                                            + locationCostOfReturns[0] - locationPayouts[0]
                                            - locationOpeExpenses[0]
                                            - locationPettyExpenses[0]) / locationSales[0] : 0,
                                    "%")
                            + "</td>");
                } else
                {
                    double totalSum = 0.0d;
                    double totalProfit = 0.0d;
                    double totalSales = 0.0d;
                    int ii = -1;
                    allLocationsResultSet.beforeFirst();
                    while (allLocationsResultSet.next())
                    {
                        ii++;
                        double profit = locationSales[ii] - locationReturnsMade[ii]
                                - locationCostOfSales[ii] + locationCostOfReturns[ii]
                                - locationPayouts[ii] - locationOpeExpenses[ii] - locationPettyExpenses[ii];
                        ApplicationHelper.appendHtml(htmlBuilder, "<td>"
                                + ApplicationHelper.formatPercent(locationSales[ii] > 0 ? 100.0 * profit / locationSales[ii] : 0, "%")
                                + "</td>");
                        totalSum += locationSales[ii] > 0 ? 100.0 * profit / locationSales[ii] : 0;
                        totalProfit += profit;
                        totalSales += locationSales[ii];
                    }
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatPercent(totalSales > 0 ? 100.0 * totalProfit / totalSales : 0, "%")
                            + "</td>");
                    ApplicationHelper.appendHtml(htmlBuilder, "<td class=\"ital\">"
                            + ApplicationHelper.formatPercent(totalSum / locationsLength, "%")
                            + "</td>");
                }
                ApplicationHelper.appendHtml(htmlBuilder, "</tr>");

                ApplicationHelper.appendHtml(htmlBuilder, "</tbody></table></div>");

                // The second table, one row per location with its net margin and net profit, is
                // built only for all locations. Its header marks NET MARGIN with the autosortdesc
                // class.
                if (ApplicationHelper.isAllLocations(locationFilter))
                {
                    ApplicationHelper.appendHtml(htmlBuilder, "<h3 class=\"underline\">Most Profitable</h3>"
                            + "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th></th>"
                            + "<th st=\"2\" class=\"autosortdesc\" >NET MARGIN</th>"
                            + "<th st=\"2\" >NET PROFIT</th>"
                            + "</tr></thead><tbody>");

                    int ii = -1;
                    allLocationsResultSet.beforeFirst();
                    while (allLocationsResultSet.next())
                    {
                        ii++;
                        // The location name here comes from userSession.getLocationName by ID, not
                        // from the Name column used in the main header. The margin and profit use
                        // the same formulas as the NET rows.
                        ApplicationHelper.appendHtml(htmlBuilder, "<tr><td "
                                + ">"
                                + userSession.translate(userSession.getLocationName(allLocationsResultSet.getInt("ID")))
                                + "</td><td>"
                                + ApplicationHelper.formatPercent(locationSales[ii] > 0 ? 100.0
                                        * (locationSales[ii] - locationReturnsMade[ii]
                                                - locationCostOfSales[ii] + locationCostOfReturns[ii]
                                                - locationPayouts[ii] - locationOpeExpenses[ii]
                                                - locationPettyExpenses[ii])
                                        / locationSales[ii] : 0, "%")
                                + "</td><td>"
                                + ApplicationHelper.formatAmount(locationSales[ii] - locationReturnsMade[ii]
                                        - locationCostOfSales[ii] + locationCostOfReturns[ii]
                                        - locationPayouts[ii] - locationOpeExpenses[ii] - locationPettyExpenses[ii], userSession.getCurrency())
                                + "</td>"
                                + "</tr>");
                    }

                    ApplicationHelper.appendHtml(htmlBuilder, "</tbody></table></div>");
                }

                // The location rows exist only on the all-locations path, so they are closed only
                // when they were loaded.
                if (allLocationsResultSet != null)
                {
                    allLocationsResultSet.close();
                }
                break;
            }
            // Modes 4 and 5 add nothing to the builder. renderPage is still called with the empty
            // builder and the mode value.
            case 4:
            case 5:
                break;

            default:
            {
                // The default branch renders the filter form: location choice, an empty date
                // range, the two deduction checkboxes and the category radio buttons. Their
                // parameter names match those read by the report branch.
                ApplicationHelper.writeHeader(htmlBuilder, userSession, scriptName,
                        new String[0]);
                ApplicationHelper.appendLocationOptions(htmlBuilder, userSession);
                ApplicationHelper.appendEmptyDateRange(htmlBuilder, userSession);
                // The checkbox values 1 and 0 match the == 1 test applied to doreturns. Unticked,
                // the parameter arrives as 0 and returns stay out of the figures.
                ApplicationHelper.appendCheckboxOption(htmlBuilder, userSession,
                        "doreturns", "1", "0", false,
                        "Also Deduct " + userSession.getReturnInwardsLabel() + " Return-Inwards",
                        null, new String[0]);
                ApplicationHelper.appendCheckboxOption(htmlBuilder, userSession,
                        "dopayouts", "1", "0", false,
                        "Also Deduct Payouts(Payment vouchers)",
                        null, new String[0]);
                // The FundCategoryBy radio defaults to 0, so a report run without changing it
                // shows no category breakdown rows.
                ApplicationHelper.appendLabeledRow(htmlBuilder, userSession,
                        ApplicationHelper.translate(userSession, "Fund Category Group By"),
                        "<span><input rbig=\"1\" "
                        + "type=\"radio\" "
                        + "name=\"FundCategoryBy\" "
                        + "value=\"0\" "
                        + "checked=\"checked\" "
                        + "/>"
                        + ApplicationHelper.translate(userSession, "None")
                        + "</span>&nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<span><input rbig=\"1\" "
                        + "type=\"radio\" "
                        + "name=\"FundCategoryBy\" "
                        + "value=\"1\"  "
                        + "/>"
                        + ApplicationHelper.translate(userSession, "Category")
                        + "</span>&nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<span><input rbig=\"1\" "
                        + "type=\"radio\" "
                        + "name=\"FundCategoryBy\" "
                        + "value=\"2\"  "
                        + "/>"
                        + ApplicationHelper.translate(userSession, "SubCategory")
                        + "</span>");

                ApplicationHelper.appendFooter(htmlBuilder, userSession, scriptName);
            }
        }

        // The page title is built from translated words around the account name. htmlBuilder holds
        // the report, the form or nothing, depending on the mode.
        ApplicationHelper.renderPage(request, response, dbConnection, userSession,
                ApplicationHelper.translate(userSession, "View") + " "
                + userSession.getAccountName() + " "
                + ApplicationHelper.translate(userSession, "Profit and Loss Statement by Sales"),
                htmlBuilder, renderMode);
    }

    // Prepares a value for use inside a single-quoted SQL literal by doubling backslashes, then
    // single quotes. A null input is returned as null.
    private static String escapeSqlLiteral(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Backslashes are doubled first, and since doubling quotes adds no backslashes the order
        // gives the same result either way. For example, O'Brien\ becomes O''Brien\\.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Returns the servlet's name string as its description.
    @Override
    public String getServletInfo()
    {
        return "Reports_IncomeStatementSales";
    }

}
