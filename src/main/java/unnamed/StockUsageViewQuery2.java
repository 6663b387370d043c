/*
 * Exposes stock usage data to a generic query framework by overriding hooks of BaseQueryServlet.
 * handleView fixes the module id, query name and caption, checks access to module 251, and then
 * defers to the base class. buildQuery produces SQL from the same SqlBuilder.stockUsageQuery used
 * by the view servlet, filtered only by location. getColumns lists the columns and type codes
 * offered.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockUsageView_Query", urlPatterns = {"/StockUsageView_Query", "/StockUsageView_Query.jsp"})
public class StockUsageViewQuery2 extends BaseQueryServlet {

    public StockUsageViewQuery2() {
    }

    @Override
    public String handleView(HttpServletRequest req,
            HttpServletResponse response, StringBuilder sb, DbConnection db, UserSession session,
            int moduleId, String QueryName, String QueryCaption, String filterData, String extraParam) {

        // The incoming moduleId, QueryName and QueryCaption arguments are overwritten, so this
        // query always reports these values to the base class.
        moduleId = 17;
        QueryName = "StockUsageView_Query";
        QueryCaption = "Stock Usage View ";
        String moduleID = "251";
        
        // The access check for module 251 runs before the base class handles the view.
        ApplicationHelper.checkModuleAccess(req, session, db, moduleID, true);
        return super.handleView(req, response, sb, db, session,
                moduleId, QueryName, QueryCaption, filterData, extraParam);
    }

    @Override
    public String buildQuery(HttpServletRequest req, StringBuilder sb, DbConnection db, UserSession session, String queryFilter) {
        // Unlike the view servlet, only the location filters and orderby reach the query builder,
        // and no paging select list is prepended.
        String locationID = ApplicationHelper.getDefaultLocationId(req, session, db);

        Map<String, String> mp = new HashMap<String, String>();

        //Now Build the Query String
        if (ApplicationHelper.hasValue(locationID)) {
            mp.put("LocationID", locationID);
        }

        if (ApplicationHelper.hasValue(session.locationIds))
        {
            mp.put("LocationIDs", session.locationIds);
        }

        mp.put("orderby", "1");
        return "SELECT " + SqlBuilder.stockUsageQuery(session.getSetting("StockIntakeEditLimit"), mp);
    }

    @Override
    public List<ColumnDef> getColumns(DbConnection db, UserSession session, String queryID)   {
        List<ColumnDef> colArr = new ArrayList<ColumnDef>();

        colArr.add(new ColumnDef("ID", "ID", "N"));
        colArr.add(new ColumnDef("BatchRefNo", "Batch/RefNo", "T"));
        colArr.add(new ColumnDef("DateTime", "Date", "D"));
        colArr.add(new ColumnDef("DateTime_", "Time", "DT"));

        colArr.add(new ColumnDef("StockID", "StockID", "N"));

        colArr.add(new ColumnDef("ProductID", ApplicationHelper.translate(session, session.getProductLabel()) + "-ID", "N"));
        colArr.add(new ColumnDef("Measure", "Measure", "T"));
        colArr.add(new ColumnDef("Qty", "Qty", "NS"));

        colArr.add(new ColumnDef("Note", session.getNoteLabel(), "T"));

        colArr.add(new ColumnDef("WareHouseID", session.getWarehouseLabel() + " ID", "N"));
        colArr.add(new ColumnDef("WareHouse", session.getWarehouseLabel(), "T"));

        colArr.add(new ColumnDef("DateEntry", "Entry Date", "D"));
        colArr.add(new ColumnDef("DateEntry_", "Entry Time", "DT"));
        if (session.isEnabled(243)) {
            colArr.add(new ColumnDef("Currency", "Currency", "T"));
            colArr.add(new ColumnDef("UnitCostPrice", "Unit Cost Price", "NF"));
            colArr.add(new ColumnDef("Amount", "Amount", "NS"));
        }

        colArr.add(new ColumnDef("LocationID", session.getOfficeLabel() + " ID", "N"));
        colArr.add(new ColumnDef("OfficeLocation", session.getOfficeLabel(), "T"));

        return colArr;
    }

    @Override
    public String getServletInfo() {
        return "StockUsageView_Query";
    }
}
