/*
 * Serves a stock listing page by filling in the hooks of BaseQueryServlet. renderPage checks
 * module privilege and then hands this page's fixed id, key and title to the base class.
 * buildStockQuery returns SQL that prepends two computed value columns to the select produced by
 * SqlBuilder, filtered by the request location and by the session's allowed locations. getColumns
 * returns the column definitions, and which columns appear depends on session settings and
 * features.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StocksView_Query", urlPatterns = { "/StocksView_Query", "/StocksView_Query.jsp" })
public class StocksViewQuery extends BaseQueryServlet {

    @Override
    public String renderPage(HttpServletRequest request, HttpServletResponse response, StringBuilder body, DbConnection db, UserSession session, int rpMode, String sql, String scriptName, String modulePrivilege, String outputFormat) {

        int moduleId = 12;
        String pageId = "StocksView_Query";
        String pageTitle = " Stock View ";

        // The privilege check runs before the base class renders anything.
        ApplicationHelper.checkModulePrivilege(request, session, db, "102,103", true);

        // The incoming rpMode, sql and scriptName arguments are not passed on; the page constants
        // above go in those positions instead.
        return super.renderPage(request, response, body, db, session, moduleId, pageId, pageTitle, modulePrivilege, outputFormat);
    }

    @Override
    public String buildStockQuery(HttpServletRequest request, StringBuilder body, DbConnection db, UserSession session, String outputFormat) {

        String locationId = ApplicationHelper.getLocationId(request, session, db, "102");

        // The keys are filter names read by SqlBuilder.stocksViewQuery. A key is added only when
        // its value has text, so an unset filter is left out rather than passed as an empty value.
        Map fst = new HashMap();

        if (ApplicationHelper.hasText(locationId)) {
            fst.put("LocationID", locationId);
        }
        // Both location filters can be present together, one from the request and one from the
        // session.
        if (ApplicationHelper.hasText(session.locationIds)) {
            fst.put("LocationIDs", session.locationIds);
        }

        // The two products are computed per row before the rest of the select list. For example,
        // UnitCostPrice 2.5 and UnitsInStock 4 give StockValue 10. The string starts with SELECT,
        // so SqlBuilder must supply the text that follows the leading comma.
        return "SELECT  (`UnitCostPrice`*`UnitsInStock` ) as `StockValue`,(`SellingPrice`*`UnitsInStock` ) as `SalesValue` , " + SqlBuilder.stocksViewQuery(fst);
    }

    @Override
    public List<ColumnDef> getColumns(DbConnection db, UserSession session, String pageId) {

        // A new list is built on every call, so the session-dependent columns always reflect the
        // current settings. The order the columns are added is the order they are returned.
        List<ColumnDef> COLS = new ArrayList<ColumnDef>();

        COLS.add(new ColumnDef("ID", "ID", "N"));
        COLS.add(new ColumnDef("Status", "Status", "B"));
        // Entity labels come from the session, so the header text follows whatever names the
        // session supplies.
        COLS.add(new ColumnDef("WID", session.getWarehouseLabel() + " ID", "N"));
        COLS.add(new ColumnDef("WareHouse", session.getWarehouseLabel(), "T"));
        COLS.add(new ColumnDef("SupplierID", session.getSupplierLabel() + " ID", "N"));
        COLS.add(new ColumnDef("Supplier", session.getSupplierLabel(), "T"));
        COLS.add(new ColumnDef("PID", session.getProductLabel() + " ID", "N"));
        COLS.add(new ColumnDef("Product", session.getProductLabel(), "T"));
        COLS.add(new ColumnDef("Measure", "Measure", "T"));

        if(session.getBarcodeMode() == 1) {
            COLS.add(new ColumnDef("Barcode", "Barcode", "T"));
        }

        COLS.add(new ColumnDef("LastSID", "Last Stock-Intake ID", "N"));
        COLS.add(new ColumnDef("LastStockDate", "Last Stock Date", "D"));
        COLS.add(new ColumnDef("LastSoldDate", "Last Sold Date", "D"));

        if (session.getIntSetting("UseProductsAttributes") == 1) {
            COLS.add(new ColumnDef("CategoryID", session.getCategoryLabel() + " ID", "N"));
            COLS.add(new ColumnDef("ClassID", session.getClassLabel() + " ID", "N"));
            COLS.add(new ColumnDef("Category", session.getCategoryLabel(), "T"));
            COLS.add(new ColumnDef("Class", session.getClassLabel(), "T"));            
        }
        
        if (session.getIntSetting("StockExpires") == 1) {
            COLS.add(new ColumnDef("ExpireDate", "Expire Date", "D"));
            COLS.add(new ColumnDef("DaysToExpire", "Days To Expire", "NF"));                 
        }

        COLS.add(new ColumnDef("UnitsInStock", "Units In Stock", "NS"));
        COLS.add(new ColumnDef("Currency", "Currency", "T"));
        COLS.add(new ColumnDef("SellingPrice", "Selling Price", "NF"));
        // StockValue and SalesValue are always computed by the query, but they are listed only
        // when feature 243 is enabled, together with UnitCostPrice.
        if (session.hasFeature(243)) {
            COLS.add(new ColumnDef("UnitCostPrice", "Unit Cost Price", "NF"));
            COLS.add(new ColumnDef("StockValue", "Stock Value", "NS"));
            COLS.add(new ColumnDef("SalesValue", "Sales Value", "NS"));
        }
        COLS.add(new ColumnDef("ReOderLevel", "Re-Oder Level", "N"));
        COLS.add(new ColumnDef("LocationID", session.getLocationLabel() + " ID", "N"));
        COLS.add(new ColumnDef("OfficeLocation", session.getLocationLabel(), "T"));

        return COLS;
    }

    @Override
    public String getServletInfo() {
        return "StocksView_Query";
    }

}
