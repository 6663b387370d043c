/*
 * Configures a generic query servlet for sold-product invoice items. render fixes the mode, class
 * name and title, checks access keyed by "13", and hands off to BaseQueryServlet.render.
 * buildQuery and getColumns are overrides of BaseQueryServlet that supply the SQL and the column
 * list, both shaped by the session's locations and privileges.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewItems_Pro_Query", urlPatterns = {"/Sales_InvoiceViewItems_Pro_Query", "/Sales_InvoiceViewItems_Pro_Query.jsp"})
public class InvoiceViewItemsProQuery extends BaseQueryServlet {

    @Override
    public String render(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnection db, UserSession session, int externalCall, String defaultOrderBy, String TableAlias, String _Ids, String URL) {
        // The base render receives mode 7 with this class name and title; of the caller's
        // arguments, only _Ids and URL are forwarded.
        int MODE = 7;

        String className = "Sales_InvoiceViewItems_Pro_Query";
        String title = " Sold Products ";
        // The access check keyed by "13" runs before delegation, the same key the by-location item
        // report checks.
        ApplicationHelper.checkAccess(request, session, db, "13", true);

        return super.render(request, response, output, db, session, MODE, className, title, _Ids, URL);

    }

    @Override
    public String buildQuery(HttpServletRequest request, StringBuilder output, DbConnection db, UserSession session, String ID) {
        String LocationID = ApplicationHelper.getDefaultLocationId(request, session, db);

        // Filters mirror the by-location report: the default location, session.locationIds, and
        // the session user's ID as UserID unless privilege 244 is held.
        Map<String, String> data = new HashMap<>();
        if (ApplicationHelper.hasText(LocationID)) {
            data.put("LocationID", LocationID);
        }
        if (ApplicationHelper.hasText(session.locationIds)) {
            data.put("LocationIDs", session.locationIds);
        }
        if (!session.hasPrivilege(244)) {
            data.put("UserID", session.getUserId() + "");
        }
        // orderby is always "1" in the map given to SqlBuilder.invoiceProductItemsQueryView, which
        // is called with both boolean flags false; its result is prefixed with SELECT, so it has
        // to begin with the select list.
        data.put("orderby", "1");
        return "SELECT " + SqlBuilder.invoiceProductItemsQueryView(false, false, data);
    }

    @Override
    public List<ColumnDef> getColumns(DbConnection db, UserSession session, String ID) {
        // Each ColumnDef pairs a result column name with a header label and a type code, added in
        // a fixed order; the product, warehouse, customer and location labels use the session's
        // terms.
        List<ColumnDef> colDefs = new ArrayList<>();
        colDefs.add(new ColumnDef("ID", "ID", "N"));
        colDefs.add(new ColumnDef("InvoiceID", "InvoiceID", "N"));
        colDefs.add(new ColumnDef("ProductID", session.getProductTerm() + " ID", "N"));
        colDefs.add(new ColumnDef("StockID", "StockID", "N"));
        colDefs.add(new ColumnDef("WareHouse", session.getWarehouseTerm(), "T"));
        colDefs.add(new ColumnDef("Supplied", "Rendered", "B"));
        colDefs.add(new ColumnDef("DateTime", "Value Date", "D"));
        colDefs.add(new ColumnDef("DateTimeWritten", "Date Written", "D"));
        colDefs.add(new ColumnDef("DateTimeWritten_", "Time Written", "DT"));
        colDefs.add(new ColumnDef("CustomerID", session.getCustomerTerm() + " ID", "N"));
        colDefs.add(new ColumnDef("CustomerName", session.getCustomerTerm() + " Name", "T"));
        colDefs.add(new ColumnDef("Product", session.getProductTerm(), "T"));
        colDefs.add(new ColumnDef("Note", "Note", "T"));
        colDefs.add(new ColumnDef("Qty", "Qty", "NS"));
        colDefs.add(new ColumnDef("Measure", "Measure", "T"));
        colDefs.add(new ColumnDef("UnitPriceA", "Unit Price", "NF"));
        colDefs.add(new ColumnDef("UnitPriceE", "Unit Sold Price", "NF"));
        colDefs.add(new ColumnDef("ItemDiscount", "Discount", "NF"));
        colDefs.add(new ColumnDef("Amount", "Amount", "NS"));
        // Cost price and profit columns are added only with privilege 105, and they fall between
        // Amount and Currency.
        if (session.hasPrivilege(105)) {
            colDefs.add(new ColumnDef("UnitCostPrice", "Unit CostPrice", "NF"));
            colDefs.add(new ColumnDef("UnitProfit", "Unit Profit", "NF"));
            colDefs.add(new ColumnDef("TotalProfit", "Total Profit", "NS"));
        }        
        colDefs.add(new ColumnDef("Currency", "Currency", "T"));
        colDefs.add(new ColumnDef("Paid", "Paid", "B"));
        colDefs.add(new ColumnDef("CategoryID", "CategoryID", "N"));
        colDefs.add(new ColumnDef("Category", "Category", "T"));
        colDefs.add(new ColumnDef("ClassID", "ClassID", "N"));
        colDefs.add(new ColumnDef("Class", "Class", "T"));
        colDefs.add(new ColumnDef("LocationID", session.getLocationTerm() + " ID", "N"));
        colDefs.add(new ColumnDef("UserID", "Wriiten By", "N"));

        return colDefs;

    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewItems_Pro_Query";
    }
}
