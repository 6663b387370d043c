/*
 * Builds a product sales control report. The report is a grid with one row per customer and one
 * column per selected product, filled with the quantities sold in the chosen date range, followed
 * by total rows for quantity stock-intaked, quantity sold, their difference and quantity in the
 * bin. For report modes 1 to 3 it first reads products and customers to build two ID-to-index
 * maps. It then runs four grouped queries built by SqlBuilder and places each result row in the
 * grid by looking its IDs up in those maps. For report modes other than 1 to 5 it renders the
 * filter form, whose product picker posts ProductID.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockSalesConrolReport", urlPatterns = { "/StockSalesConrolReport", "/StockSalesConrolReport.jsp" })
public class StockSalesControlReportServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPrivilege(request, session, db,
                "148", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        QueryResult rs = null, rs1 = null, rs2 = null;
        String sql = "";

        StringBuilder body = new StringBuilder();
        // The report mode decides the output: 1 to 3 build the report, 4 and 5 give an empty body,
        // and any other value shows the filter form.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
        case 1:
        case 2:
        case 3:
            String startDate = ApplicationHelper.getStartDate(request, session);
            String stopDate = ApplicationHelper.getStopDate(request, session);
            String LocationID = ApplicationHelper.getDefaultLocationId(request,
                    session, db);

            String ProductID = ApplicationHelper.getStringParam(request,
                    "ProductID");
            // only a list of numeric IDs may go into the IN clause
            if (ApplicationHelper.isBlank(ProductID) || !ProductID.matches("[-0-9, ]+")) {
                // A blank or rejected list leaves the body empty, so the page renders with no
                // table.
                break;
            }
            // generate report here:

            sql = " select `ID`, `Name` from `products` "
                    + " where 1>0 ";
            if (ApplicationHelper.hasValue(ProductID)) {
                sql += " and `ID` in (" + ProductID + ")";
            } else {
                sql += " and `Status`=1";
            }
            // Ordering by ID fixes the left-to-right order of the product columns.
            sql += " order by `ID` asc";
            rs2 = db.query(sql);
            // The row count fixes the number of product columns before the rows themselves are
            // read.
            int nProducts = db.countRows(rs2);

            sql = " select `ID`, concat(`customers`.`Title`,IFNULL(concat(' ',`customers`.`FirstName`),''),' ',`customers`.`LastName`) as `Name`"
                    + " from `customers`  ";

            // Customers are not filtered, so every customer gets a row even with no sales in the
            // range.
            rs1 = db.query(sql);
            int nCustomers = db.countRows(rs1);

            // Row 0 holds product names and column 0 holds row labels. Rows 1..nCustomers are
            // customers and columns 1..nProducts are products. The last four rows hold the totals.
            // For example, 3 customers and 2 products give an 8 x 3 array, with the totals in rows
            // 4 to 7.
            String[][] report1sales = new String[nCustomers + 5][nProducts + 1];

            report1sales[0][0] = session.getItemLabel() + " Names";
            report1sales[nCustomers][0] = "-";

            // The four total rows sit below the customer rows, at nCustomers+1 to nCustomers+4.
            report1sales[nCustomers + 1][0] = "Total Qty Stock-Intaked";
            report1sales[nCustomers + 2][0] = "Total Qty Sold";
            report1sales[nCustomers + 3][0] = "Difference";
            report1sales[nCustomers + 4][0] = "Total Qty in Bin(Resalable or Damaged)";

            String ProductIDs = "";
            // Column index to product ID, with slot 0 set to -1 because column 0 holds labels.
            // With products 7 and 9, the map is {-1, 7, 9}, so product 9 lands in column 2.
            int[] ProductID_Map = new int[nProducts + 1];
            int i = 0; // counter for row Products;
            ProductID_Map[0] = -1;
            while (rs2.next()) { // read products
                i++;
                // Each ID is appended with a leading comma, so the string starts with a separator
                // before normalizeList is applied.
                ProductIDs += "," + rs2.getString("ID");
                ProductID_Map[i] = rs2.getInt("ID");
                report1sales[0][i] = rs2.getString("Name");
            }

            ProductIDs = ApplicationHelper.normalizeList(ProductIDs,
                    ',');

            int j = 0; // counter for customers;
            // Row index to customer ID, built the same way as the product map.
            int[] SID_Map = new int[nCustomers + 1];
            SID_Map[0] = -1;
            while (rs1.next()) { // read customers
                j++;
                SID_Map[j] = rs1.getInt("ID");
                report1sales[j][0] = rs1.getInt("ID")+" : "+rs1.getString("Name");
            }

            rs2.close();
            rs1.close();

            // Cells are prefilled with a space so that products or customers with no matching
            // sales still show an empty cell.
            for (i = 1; i <= nCustomers + 3; i++) { // filling up the Products
                for (j = 1; j <= nProducts; j++) {
                    report1sales[i][j] = " ";

                }
            }

            // Query filters are passed to SqlBuilder as a map. The conditional puts add only
            // values that are present.
            Map data = new HashMap();
            // set the start- and stop-date:
            String DateObject = "DateTime";

            if (ApplicationHelper.hasValue(startDate)) {
                data.put("startDate", startDate);
            }
            if (ApplicationHelper.hasValue(stopDate)) {
                data.put("stopDate", stopDate);
            }
            if (ApplicationHelper.hasValue(DateObject)) {
                data.put("DateObject", DateObject);
            }

            if (ApplicationHelper.hasValue(LocationID)) {
                data.put("LocationID", LocationID);
            }
            if (ApplicationHelper.hasValue(session.locationIds)) {
                data.put("LocationIDs", session.locationIds);
            }
            if (ApplicationHelper.hasValue(ProductIDs)) {
                data.put("ProductIDs", ProductIDs);
            }
            // These three keys are then set unconditionally, so they exist even when their values
            // are blank.
            data.put("startDate", startDate);
            data.put("stopDate", stopDate);
            data.put("DateObject", DateObject);
            sql = "SELECT Sum(`Qty`) as `Qty`, "
                    + SqlBuilder
                            .salesControlSoldQuery(data);

            // Grouping by customer and product gives one quantity per grid cell.
            rs1 = db.query(sql + " group by `CustomerID`, `stocks`.`PID`");
            while (rs1.next()) {
                i = ApplicationHelper.findIndex(SID_Map, rs1.getInt("CustomerID"));
                j = ApplicationHelper.findIndex(ProductID_Map, rs1.getInt("ProductID"));
                // Only indexes above zero are written, so no result ever lands in the label column
                // or the header row.
                if (j > 0 && i > 0) {
                    report1sales[i][j] = ApplicationHelper.formatNumber(
                            rs1.getDouble("Qty"), 2);
                }
            }
            rs1.close();

            // draw up Qty stock-intaked:

            data = new HashMap();

            if (ApplicationHelper.hasValue(LocationID)) {
                data.put("LocationID", LocationID);
            }
            if (ApplicationHelper.hasValue(session.locationIds)) {
                data.put("LocationIDs", session.locationIds);
            }
            if (ApplicationHelper.hasValue(ProductIDs)) {
                data.put("ProductIDs", ProductIDs);
            }
            if (ApplicationHelper.hasValue(startDate)) {
                data.put("startDate", startDate);
            }
            if (ApplicationHelper.hasValue(stopDate)) {
                data.put("stopDate", stopDate);
            }

            DateObject = "DatePurchased";
            data.put("startDate", startDate);
            data.put("stopDate", stopDate);
            data.put("DateObject", DateObject);
            // The intake query also receives the StockIntakeEditLimit setting, and its sums are
            // grouped per product into row nCustomers+1.
            sql = "SELECT Sum(`Qty`) as `Qty`,"
                    + "`ProductID`"
                    +" , "
                    + SqlBuilder.salesControlIntakeQuery(
                            session.getSetting("StockIntakeEditLimit"),
                            data);
            rs = db.query(sql + " group by  `ProductID`");
            while (rs.next()) {

                j = ApplicationHelper.findIndex(ProductID_Map,
                        rs.getInt("ProductID"));
                if (j <= 0) {
                    continue;
                }
                report1sales[nCustomers + 1][j] = ApplicationHelper
                        .formatNumber(rs.getDouble("Qty"), 2);

            }

            rs.close();

            // draw up Qty Sold:
            data = new HashMap();
            // set the start- and stop-date:
            DateObject = "DateTime";

            if (ApplicationHelper.hasValue(startDate)) {
                data.put("startDate", startDate);
            }
            if (ApplicationHelper.hasValue(stopDate)) {
                data.put("stopDate", stopDate);
            }
            if (ApplicationHelper.hasValue(DateObject)) {
                data.put("DateObject", DateObject);
            }

            if (ApplicationHelper.hasValue(LocationID)) {
                data.put("LocationID", LocationID);
            }
            if (ApplicationHelper.hasValue(session.locationIds)) {
                data.put("LocationIDs", session.locationIds);
            }
            if (ApplicationHelper.hasValue(ProductIDs)) {
                data.put("ProductIDs", ProductIDs);
            }
            data.put("startDate", startDate);
            data.put("stopDate", stopDate);
            data.put("DateObject", DateObject);
            sql = "SELECT Sum(`Qty`) as `Qty`," 
                    + SqlBuilder
                            .salesControlSoldQuery(data);

            // Grouping by product alone sums every customer's sales into one column total.
            rs = db.query(sql + " group by  `stocks`.`PID`");
            while (rs.next()) {
                // Products whose summed quantity is not positive get neither a sold total nor a
                // difference.
                if (rs.getDouble("Qty")> 0) {
                    j = ApplicationHelper.findIndex(ProductID_Map,
                            rs.getInt("ProductID"));
                    if (j <= 0) {
                        continue;
                    }
                    report1sales[nCustomers + 2][j] = ApplicationHelper
                            .formatNumber(rs.getDouble("Qty"), 2);

                    // The difference is parsed back from the formatted intake and sold cells, so
                    // the intake query must run first. For example, intake 120.00 and sold 45.50
                    // give 74.50.
                    report1sales[nCustomers + 3][j] = ApplicationHelper
                            .formatNumber(ApplicationHelper.roundAmount(ApplicationHelper.parseAmount(report1sales[nCustomers + 1][j]))-ApplicationHelper.roundAmount(ApplicationHelper.parseAmount(report1sales[nCustomers + 2][j])), 2);
                }
            }

            rs.close();

            // draw up Qty in the bin store:

            DateObject = "DateTime";
            // The map is not reset here, so the bin query keeps the location and product filters
            // set for the sold query.
            data.put("startDate", startDate);
            data.put("stopDate", stopDate);
            data.put("DateObject", DateObject);
            sql = "SELECT Sum(`Qty`) as `Qty`,"
                    + "`PID` as `ProductID`"
                    +" , "
                    + SqlBuilder
                            .salesControlBinQuery(data);
            rs = db.query(sql + " group by  `PID`");
            while (rs.next()) {

                j = ApplicationHelper.findIndex(ProductID_Map,
                        rs.getInt("ProductID"));
                if (j <= 0) {
                    continue;
                }
                // Bin quantities go to the last row, nCustomers+4.
                report1sales[nCustomers + 4][j] = ApplicationHelper
                        .formatNumber(rs.getDouble("Qty"), 2);

            }

            rs.close();

            // The finished grid is converted to HTML and written into the page body.
            ApplicationHelper.writeReportTable(body,
                    ApplicationHelper.toHtml(report1sales), true, false, 3);

            break;

        case 4:
        case 5:
            break;
        default:
            // The filter form collects location, date range and products, and its fields are read
            // back by modes 1 to 3.
            ApplicationHelper.writeReportHeader(body, session, scriptName);
            ApplicationHelper.appendLocationFilter(body, session);
            ApplicationHelper.appendEmptyDateRange(body, session);

            ApplicationHelper
                    .appendProductPicker(
                            body,
                            session,
                            "productpicker",
                            "ProductID",
                            "",
                            ApplicationHelper.translate(session,
                                    "Select Preferred Product(s)"), true);

            ApplicationHelper.appendPageEnd(body, session, scriptName);
            break;
        }

        // Every mode ends here, wrapping whatever body was built in the translated page title.
        ApplicationHelper.renderPage(request, response, db, session,
                ApplicationHelper.translate(session, "Product Sales Control Report"), body, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     * 
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "StockSalesConrolReport";
    }

}
