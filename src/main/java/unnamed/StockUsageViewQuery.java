/*
 * Query-builder servlet over the same raw-material usage records. renderPage forces mode 17,
 * checks the module privilege and delegates to BaseQueryServlet with this servlet's name and
 * title. buildQuery returns the base SELECT filtered only by location, and listColumns describes
 * the columns with their type codes.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockUsageView_Query", urlPatterns = {"/RawM_StockUsageView_Query",
    "/RawM_StockUsageView_Query.jsp"})
public class StockUsageViewQuery extends BaseQueryServlet
{

    @Override
    public String renderPage(HttpServletRequest request, HttpServletResponse response, StringBuilder content, DbConnection conn, UserSession session, int rpMode, String output, String preDocs, String postDocs, String footerDocs)
    {
        // The incoming rpMode is overwritten with 17. The function name and title are passed in
        // the positions of output and preDocs, so the caller's output and preDocs values are not
        // forwarded.
        rpMode = 17;
        String questFunction = "RawM_StockUsageView_Query";
        String title = ApplicationHelper.translate(session, session.getRawMaterialLabel()) + " Stock Usage View ";
        ApplicationHelper.checkModulePrivilege(request, session, conn, "128,129", true);
        return super.renderPage(request, response, content, conn, session, rpMode, questFunction, title, postDocs, footerDocs);
    }

    // Only location filters are applied here, from the default location and the session's location
    // list, with order key "1"; no paging modifier follows SELECT.
    @Override
    public String buildQuery(HttpServletRequest request, StringBuilder content, DbConnection conn, UserSession session, String excludeColumnsRaw)
    {
        String locationId = ApplicationHelper.getDefaultLocationId(request, session, conn);
        Map<String, String> params = new HashMap<>();
        if (ApplicationHelper.hasText(locationId))
        {
            params.put("LocationID", locationId);
        }
        if (ApplicationHelper.hasText(session.locationIds))
        {
            params.put("LocationIDs", session.locationIds);
        }

        params.put("orderby", "1");
        // The SQL comes from rawMaterialUsageViewQuery, which differs from the usage query the
        // view servlet uses, but it receives the same edit-limit setting.
        return "SELECT " + SqlBuilder.rawMaterialUsageViewQuery(session.getSetting("StockIntakeEditLimit"), params);
    }

    // Each column is given a field name, a label and a type code. Warehouse and location labels
    // come from the session, so their text follows its settings.
    @Override
    public List<ColumnDef> listColumns(DbConnection conn, UserSession session, String excludeColumnsRaw)
    {
        List<ColumnDef> cols = new ArrayList<>();
        cols.add(new ColumnDef("ID", "ID", "N"));
        cols.add(new ColumnDef("BatchRefNo", "Batch/RefNo", "T"));
        cols.add(new ColumnDef("DateTime", "Date", "D"));
        cols.add(new ColumnDef("DateTime_", "Time", "DT"));
        cols.add(new ColumnDef("StockID", "StockID", "N"));
        cols.add(new ColumnDef("RawMaterialID", ApplicationHelper.translate(session, session.getRawMaterialLabel()) + "-ID", "N"));
        cols.add(new ColumnDef("Measure", "Measure", "T"));
        cols.add(new ColumnDef("Qty", "Qty", "NS"));
        cols.add(new ColumnDef("Note", "Note", "T"));

        cols.add(new ColumnDef("WareHouseID", session.getWarehouseLabel() + " ID", "N"));
        cols.add(new ColumnDef("WareHouse", session.getWarehouseLabel(), "T"));
        cols.add(new ColumnDef("DateEntry", "Entry Date", "D"));
        cols.add(new ColumnDef("DateEntry_", "Entry Time", "DT"));
        // The price columns are listed only with feature 243, the same condition the view servlet
        // uses to show prices.
        if (session.hasFeature(243))
        {
            cols.add(new ColumnDef("Currency", "Currency", "T"));
            cols.add(new ColumnDef("UnitCostPrice", "Unit Cost Price", "NF"));
            cols.add(new ColumnDef("Amount", "Amount", "NS"));
        }
        cols.add(new ColumnDef("LocationID", session.getLocationLabel() + " ID", "N"));
        cols.add(new ColumnDef("OfficeLocation", session.getLocationLabel(), "T"));
        
        return cols;
    }

    @Override
    public String getServletInfo()
    {
        return "RawM_StockUsageView_Query";
    }
}
