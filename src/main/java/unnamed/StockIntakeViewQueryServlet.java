/*
 * Builds a tabular query page over stock intake records on top of BaseQueryServlet. renderPage
 * fixes the render mode, form action and title and checks module privilege "93" before delegating
 * to the base renderer. buildQuery supplies the SELECT text filtered by location, and buildColumns
 * describes each result column with a label and a type code. Price columns appear only for
 * sessions holding privilege 243, so the column set differs per user.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockIntakeView_Query", urlPatterns = {"/StockIntakeView_Query", "/StockIntakeView_Query.jsp"})
public class StockIntakeViewQueryServlet extends BaseQueryServlet {

    @Override
    public String getServletInfo() {
        return "StockIntakeView_Query";
    }

    @Override
    public String renderPage(HttpServletRequest request, HttpServletResponse response, StringBuilder b, DbConnection conn, UserSession session, int code, String formAction, String formTitle, String customQuery, String optionalQuery) {
        // The incoming code argument is not used; 13 is always what reaches the base renderPage.
        int submittedRenderMode = 13;
        formAction = "StockIntakeView_Query";
        formTitle = (" Stock-" + session.getStockLabel() + " View ");
        // The module check runs before delegating, ahead of any rendering done by the base class.
        ApplicationHelper.checkModulePrivilege(request, session, conn, "93", true);
        return super.renderPage(request, response, b, conn, session, submittedRenderMode, formAction, formTitle, customQuery, optionalQuery);
    }

    @Override
    public String buildQuery(HttpServletRequest request, StringBuilder b, DbConnection conn, UserSession session, String customQuery) {
        // The request-selected location goes in as LocationID and the session's location list as
        // LocationIDs. Either key is left out when it has no value, while "orderby" is always set
        // to "1".
        String OfficeLocation = ApplicationHelper.getLocationFilter(request, session, conn);
        Map<String, String> qrys = new HashMap<>();
        if (ApplicationHelper.hasValue(OfficeLocation)) {
            qrys.put("LocationID", OfficeLocation);
        }
        if (ApplicationHelper.hasValue(session.locationIds)) {
            qrys.put("LocationIDs", session.locationIds);
        }
        qrys.put("orderby", "1");

        // SqlBuilder returns the text that follows SELECT, and the StockIntakeEditLimit setting is
        // passed through to it. No paging prefix or limit clause is added here.
        return "SELECT " + SqlBuilder.stockIntakeExportQuery(session.getSetting("StockIntakeEditLimit"), qrys);
    }

    @Override
    public List<ColumnDef> buildColumns(DbConnection conn, UserSession session, String generatedQuery) {
        // Each ColumnDef pairs a result field name with a header label and a type code. The
        // supplier, product, notes, warehouse and location labels come from the session, so the
        // headers follow its configured wording.
        List<ColumnDef> cols;
        cols = new ArrayList<>();
        cols.add(new ColumnDef("ID", "ID", "N"));
        cols.add(new ColumnDef("BatchRefNo", "Batch/RefNo", "T"));
        cols.add(new ColumnDef("DatePurchased", "Date Purchased", "D"));
        cols.add(new ColumnDef("DateRegistered", "Date Registered", "D"));
        cols.add(new ColumnDef("DateRegistered_", "Time Registered", "DT"));
        cols.add(new ColumnDef("StockID", "StockID", "N"));
        cols.add(new ColumnDef("SupplierID", session.getSupplierLabel() + " ID", "N"));
        cols.add(new ColumnDef("Supplier", session.getSupplierLabel(), "T"));
        cols.add(new ColumnDef("ProductID", session.getProductLabel() + " ID", "N"));
        cols.add(new ColumnDef("Product", session.getProductLabel(), "T"));
        cols.add(new ColumnDef("Measure", "Measure", "T"));
        cols.add(new ColumnDef("Qty", "Qty", "NS"));
        cols.add(new ColumnDef("Notes", session.getNotesLabel(), "T"));
        cols.add(new ColumnDef("WareHouseID", session.getWarehouseLabel() + " ID", "N"));
        cols.add(new ColumnDef("WareHouse", session.getWarehouseLabel(), "T"));
        cols.add(new ColumnDef("UserID", "Registered By", "N"));

        // With privilege 243, Currency, UnitCostPrice and Amount are inserted between UserID and
        // isProduction. Every later column then sits three positions further along than it does
        // without the privilege.
        boolean showPricesAll = session.hasPrivilege(243);

        if (showPricesAll == true) {
            cols.add(new ColumnDef("Currency", "Currency", "T"));
            cols.add(new ColumnDef("UnitCostPrice", "Unit Cost Price", "NF"));
            cols.add(new ColumnDef("Amount", "Amount", "NS"));
        }
        cols.add(new ColumnDef("isProduction", "is Production", "B"));

        cols.add(new ColumnDef("LocationID", session.getLocationLabel() + " ID", "N"));
        cols.add(new ColumnDef("OfficeLocation", session.getLocationLabel(), "T"));
        return cols;
    }
}
