/*
 * Exposes supplier journals as a query source for BaseQueryServlet. buildQueryPage checks access
 * and delegates with a fixed name, label and a value of 25. buildQuerySql uses the same
 * SqlBuilder.supplierJournalQuery as the journal view but filters only by location and adds an
 * orderby key. listQueryColumns describes the result columns that the query source offers.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_JournalView_Query", urlPatterns = {"/Supp_JournalView_Query", "/Supp_JournalView_Query.jsp"})
public class SupplierJournalViewQuery extends BaseQueryServlet {
    @Override
    public String buildQueryPage(HttpServletRequest req, HttpServletResponse resp, StringBuilder codeString,
                                 DbConnection db, UserSession userSession, int queryID, String profileHeader,
                                 String title, String subTitle, String set2Nodes) {
        // 25 goes to the base class in the queryID position, and queryLabel goes in the title
        // position. The incoming queryID and title are not used.
        int showProperties = 25;
        String queryName = "Supp_JournalView_Query";
        String queryLabel = "View " + userSession.getSupplierLabel() + " " + userSession.getJournalLabel() + "s";
        ApplicationHelper.checkAccess(req, userSession, db, "110", true);
        return super.buildQueryPage(req, resp, codeString, db, userSession, showProperties, queryName, queryLabel, subTitle, set2Nodes);
    }

    @Override
    public String buildQuerySql(HttpServletRequest request, StringBuilder codeString, DbConnection db,
                                UserSession userSession, String tableName) {
        String location = ApplicationHelper.getDefaultLocationId(request, userSession, db);
        Map<String, String> filters = new HashMap<>();
        if (ApplicationHelper.hasText(location)) {
            filters.put("LocationID", location);
        }
        if (ApplicationHelper.hasText(userSession.locationIds)) {
            filters.put("LocationIDs", userSession.locationIds);
        }
        // Unlike the view, this adds an "orderby" entry set to "1" and no paging prefix.
        filters.put("orderby", "1");
        return "SELECT " + SqlBuilder.supplierJournalQuery(userSession.getSetting("JournalRevertionLimit"), filters);
    }

    @Override
    public List<ColumnDef> listQueryColumns(DbConnection db, UserSession userSession, String objectName) {
        // Each entry pairs a result column with a display label and a type code. The names match
        // the columns the journal view reads from supplierJournalQuery's result, so they must
        // follow any change to that query.
        List<ColumnDef> list = new ArrayList<>();
        list.add(new ColumnDef("ID", "ID", "N"));
        list.add(new ColumnDef("Date", "Value Date", "D"));
        list.add(new ColumnDef("DateTime", "Date Wriiten", "D"));
        list.add(new ColumnDef("DateTime_", "Time Wriiten", "DT"));
        list.add(new ColumnDef("SupplierID", userSession.getSupplierLabel() + " ID", "N"));
        list.add(new ColumnDef("SupplierName", userSession.getSupplierLabel() + " Name", "T"));
        list.add(new ColumnDef("Currency", "Currency", "T"));
        list.add(new ColumnDef("Amount", "Amount", "NS"));
        list.add(new ColumnDef("Type", "Type", "N"));
        list.add(new ColumnDef("Remarks", "Remarks", "T"));
        list.add(new ColumnDef("LocationID", userSession.getLocationLabel() + " ID", "N"));
        list.add(new ColumnDef("Issuedby", "Issued By", "N"));
        return list;
    }

    @Override
    public String getServletInfo() {
        return "Supp_JournalView_Query";
    }
}
