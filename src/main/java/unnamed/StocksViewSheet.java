/*
 * Renders a grid of units in stock with one row per active product and one column per enabled
 * warehouse, plus a row total. For rpMode 1 to 3 it loads the warehouses within the location
 * filters, then loads the products matching the ID, category and class filters. Next it runs one
 * stock query per product and places each result in its warehouse's column, and finally sums each
 * row. Modes 4 and 5 leave the body empty, and any other mode writes the filter form whose fields
 * feed modes 1 to 3. toId and toIdList reduce request IDs to plain numbers before they are
 * concatenated into SQL.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StocksViewSheet", urlPatterns = { "/StocksViewSheet", "/StocksViewSheet.jsp" })
public class StocksViewSheet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        // Access and module privilege are checked before any request parameter is read.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "102,103", true);
        String p = ApplicationHelper.getScriptName(request);
        String sp = "";
        StringBuilder body = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");

        switch(rpMode) {

            case 1:
            case 2:
            case 3:

                String locationId = ApplicationHelper.getLocationId(request, session, db, "102");
                String ProductIDs = "";
                // Presence is tested on the raw parameter, and the value is then normalised. For
                // example, " 7, x,12" becomes "7,12".
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getRawParam(request, "ProductIDs"))) {
                    ProductIDs = toIdList(ApplicationHelper.getParam(request, "ProductIDs"));
                }
                String CategoryID = "";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getRawParam(request, "CategoryID"))) {
                    CategoryID = toId(ApplicationHelper.getParam(request, "CategoryID"));
                }
                String ClassID = "";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getRawParam(request, "ClassID"))) {
                    ClassID = toId(ApplicationHelper.getParam(request, "ClassID"));
                }

                sp = " select `ID`, `Name` from `warehouses` where `Enabled`=1 ";
                if (ApplicationHelper.hasText(locationId)) {
                    sp += " and `LocationID`=" + locationId;
                }
                if (ApplicationHelper.hasText(session.locationIds)) {
                    sp += " and `LocationID` in (" + session.locationIds + ")";
                }
                // Warehouses are sorted by ID, and that order fixes their left-to-right column
                // order in the grid.
                sp += " order by `ID` asc";

                QueryResult qw = db.query(sp);
                int C = qw.rowCount();
                // When no warehouse matches, nothing is written to the body and the page renders
                // empty.
                if (C != 0) {
                    // wid[k] holds the ID of the warehouse shown in table column k + 3. It is used
                    // to map each stock row back to its column.
                    int[] wid = new int[C];

                    sp = " select `ID`, `Name`,`Measure` from `products` where `Status`=1 ";
                    if (ApplicationHelper.hasText(ProductIDs)) {
                        sp += " and `ID` in (" + ProductIDs + ")";
                    }
                    if (ApplicationHelper.hasText(CategoryID)) {
                        sp += " and `CategoryID`=" + CategoryID;
                    }
                    if (ApplicationHelper.hasText(ClassID)) {
                        sp += " and `ClassID`=" + ClassID;
                    }
                    sp += " order by `ID` asc";

                    QueryResult qp = db.query(sp);
                    int P = qp.recordCount();
                    if (P != 0) {
                        // one row per product, one column per warehouse, plus a total column
                        String[][] table = new String[P + 1][C + 4];
                        int i, j;

                        table[0][0] = "PID";
                        table[0][1] = session.getProductLabel() + " Name";
                        table[0][2] = "UM";

                        // Starting at -1 makes the first warehouse land at index 0, which is
                        // column 3 of the header row.
                        i = -1;
                        while (qw.next()) {
                            i += 1;
                            wid[i] = qw.getInt("ID");
                            table[0][i + 3] = qw.getString("Name");
                        }
                        qw.close();
                        table[0][C + 3] = "Total";

                        // This map is reused for every product. Only ProductID changes per
                        // iteration; the other filters stay fixed.
                        Map fst = new HashMap();
                        fst.put("UnitsInStock", "0");
                        if (ApplicationHelper.hasText(locationId)) {
                            fst.put("LocationID", locationId);
                        }
                        if (ApplicationHelper.hasText(session.locationIds)) {
                            fst.put("LocationIDs", session.locationIds);
                        }
                        fst.put("WareHouseEnabled", "1");

                        // Products fill rows 1 to P, because row 0 is the header.
                        i = 0;
                        while (qp.next()) {
                            i += 1;
                            table[i][0] = qp.getString("ID");
                            table[i][1] = qp.getString("Name");
                            table[i][2] = qp.getString("Measure");

                            fst.put("ProductID", qp.getString("ID"));
                            sp = "SELECT " + SqlBuilder.productStocksSheetQuery(fst);
                            qw = db.query(sp);
                            while (qw.next()) {
                                // The stock row's warehouse is found by searching wid. It returns
                                // -1 for a warehouse that is not a column, and such rows are
                                // skipped. Cells for warehouses with no stock row stay null.
                                j = ApplicationHelper.indexOf(wid, qw.getInt("WID"));
                                if (j >= 0) {
                                    table[i][j + 3] = ApplicationHelper.formatDecimal(qw.getDoubleByLabel("UnitsInStock"), 2);
                                }
                            }
                            qw.close();
                        }
                        qp.close();

                        double s;
                        // Each row is summed from its already formatted warehouse cells, so the
                        // total adds values rounded to two decimals. For example, cells "3.00" and
                        // "1.50" give a Total of "4.50".
                        for (i = 1; i < P + 1; i++) {
                            s = 0.0d;
                            for (j = 3; j < C + 3; j++) {
                                s += ApplicationHelper.parseAmount(table[i][j]);
                            }
                            table[i][C + 3] = ApplicationHelper.formatDecimal(s, 2);
                        }

                        ApplicationHelper.writeTable(body, ApplicationHelper.toTable(table, 3), false, true, 0);
                    }
                }

                break;

            // These modes write nothing into the body before the page is rendered.
            case 4:
            case 5:
                break;
            default:

                ApplicationHelper.writeFilterBar(body, session, p, new String[0]);

                ApplicationHelper.writeLocationSelect(body, session, "102");

                ApplicationHelper.writeProductPicker(body, session, "productpicker", "ProductIDs", "",
                        ApplicationHelper.getLabel(session, session.getProductLabel() + "(s)"), false);

                // Category and class pickers appear only when product attributes are enabled. They
                // supply the CategoryID and ClassID filters read in modes 1 to 3.
                if (session.getIntSetting("UseProductsAttributes") == 1) {
                    ApplicationHelper.writeCategoryPickers(body, p, session);
                    ApplicationHelper.writeClassPickers(body, p, session);
                }

                ApplicationHelper.writeFooter(body, session, p);

        }

        // The title joins the translated "View Stocks" label with the session's warehouse label.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.getLabel(session, "View Stocks") + " " + ApplicationHelper.getLabel(session, session.getWarehouseLabel()) + "-Wide Sheet", body, rpMode);
    }

    // Returns the canonical decimal form of a long, or an empty string when the value is not one.
    // For example, " 007 " gives "7", "abc" gives "", and a value beyond the long range also gives
    // "" through NumberFormatException.
    private static String toId(String value) {
        if (value == null) {
            return "";
        }
        try {
            return String.valueOf(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    // Splits on commas, drops every part toId rejects, and joins the rest with commas. An empty
    // input yields a single empty part, which toId rejects, so the result is "".
    private static String toIdList(String value) {
        StringBuilder ids = new StringBuilder();
        if (value == null) {
            return "";
        }
        for (String part : value.split(",")) {
            String id = toId(part);
            if (!id.isEmpty()) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(id);
            }
        }
        return ids.toString();
    }

    @Override
    public String getServletInfo() {
        return "StocksViewSheet";
    }

}
