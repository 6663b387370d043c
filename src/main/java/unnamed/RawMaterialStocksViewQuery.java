/*
 * Configures a raw material stock view on top of BaseQueryServlet. renderStockView checks
 * privileges for modules "130,131" and then passes view id 15, this servlet's name and a
 * translated title to the base implementation, along with columnFilters and percentageFilter but
 * not rpMode, sortType or features. buildQuery returns a SELECT whose body
 * SqlBuilder.rawMaterialStockListQuery builds from location filters. getColumns describes the
 * table columns, adding the cost columns only for sessions holding privilege 243.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StocksView_Query", urlPatterns = {"/RawM_StocksView_Query", "/RawM_StocksView_Query.jsp"})
public class RawMaterialStocksViewQuery extends BaseQueryServlet {

    @Override
    public String renderStockView(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, DbConnection db, UserSession session, int rpMode, String sortType,
                                  String features, String columnFilters, String percentageFilter) {
        // viewId and servletName identify this view to the base renderStockView. The name matches
        // the one in the WebServlet annotation and getServletInfo.
        int viewId = 15;
        String servletName = "RawM_StocksView_Query";
        String title = ApplicationHelper.translate(session, session.getRawMaterialLabel()) + " Stock View ";
        // The privilege check runs before delegation, so the base rendering is reached only after
        // it.
        ApplicationHelper.checkModulePrivilege(request, session, db, "130,131", true);
        return super.renderStockView(request, response, sb, db, session, viewId, servletName, title, columnFilters,
                percentageFilter);
    }

    @Override
    public String buildQuery(HttpServletRequest request, StringBuilder sb, DbConnection db, UserSession session, String arg) {

        // The location comes from getLocationId with module "130". When it has no text, only the
        // session's location list, if any, restricts the query.
        String locationId = ApplicationHelper.getLocationId(request, session, db, "130");

        String strQuery = "";
        Map<String, String> filters = new HashMap<>();
        if (ApplicationHelper.hasText(locationId)) {
            filters.put("LocationID", locationId);
        }
        if (ApplicationHelper.hasText(session.locationIds)) {
            filters.put("LocationIDs", session.locationIds);
        }

        // The builder output is appended directly after "SELECT ", so it must begin with the
        // column list; the arg parameter is not used.
        strQuery += "SELECT "

                + SqlBuilder.rawMaterialStockListQuery(filters);
        return strQuery;
    }

    // Table columns

    @Override
    public List<ColumnDef> getColumns(DbConnection db, UserSession session, String servletName) {
        // Each ColumnDef pairs a field name with a header label and a type code. Warehouse,
        // supplier, raw material and location labels come from the session, so headers follow its
        // wording.
        List<ColumnDef> columns = new ArrayList<>();
        columns.add(new ColumnDef("ID", "ID", "N"));
        columns.add(new ColumnDef("ReOderLevel", "Re-Oder Level", "N"));
        columns.add(new ColumnDef("LastSID", "Last Stock-Intake ID", "N"));
        columns.add(new ColumnDef("LastStockDate", "Last Stock Date", "D"));
        columns.add(new ColumnDef("WID", session.getWarehouseLabel() + " ID", "N"));
        columns.add(new ColumnDef("WareHouse", session.getWarehouseLabel(), "T"));

        columns.add(new ColumnDef("SupplierID", session.getSupplierLabel() + " ID", "N"));
        columns.add(new ColumnDef("Supplier", session.getSupplierLabel(), "T"));

        columns.add(new ColumnDef("RID", ApplicationHelper.translate(session, session.getRawMaterialLabel()) + "-ID",
                "N"));
        columns.add(new ColumnDef("RawMaterial", session.getRawMaterialLabel(), "T"));
        columns.add(new ColumnDef("Measure", "Measure", "T"));

        columns.add(new ColumnDef("UnitsInStock", "Units In Stock", "NS"));

        columns.add(new ColumnDef("Currency", "Currency", "T"));

        // UnitCostPrice and StockValue are added only when the session holds privilege 243;
        // otherwise the list omits both.
        if (session.hasPrivilege(243)) {
            columns.add(new ColumnDef("UnitCostPrice", "Unit Cost Price", "NF"));
            columns.add(new ColumnDef("StockValue", "Stock Value", "NS"));

        }

        columns.add(new ColumnDef("LocationID", session.getLocationLabel() + " ID", "N"));
        columns.add(new ColumnDef("OfficeLocation", session.getLocationLabel(), "T"));
        return columns;
    }


    @Override
    public String getServletInfo() {
        return "RawM_StocksView_Query";
    }

}
