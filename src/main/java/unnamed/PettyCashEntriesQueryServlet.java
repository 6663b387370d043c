/*
 * Defines the petty-cash entries list view for a shared query framework. Every request is pinned
 * to purpose 26 and this script name, and access is checked with key "501" before the base class
 * builds the page. The select statement is built from the location filters and a fixed ordering.
 * The column list supplies the keys, labels and type codes for the result grid.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PettyCashViewEntries_Query", urlPatterns = {"/Fin_PettyCashViewEntries_Query", "/Fin_PettyCashViewEntries_Query.jsp"})
public class PettyCashEntriesQueryServlet extends BaseQueryServlet {
    @Override
    public String buildQueryPage(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, DbConnection db, UserSession user, int purpose, String script, String postsn, String sort, String orderby) {
        purpose = 26;
        script = "Fin_PettyCashViewEntries_Query";
        postsn = "View Petty Cash Entries";
        ApplicationHelper.checkAccess(request, user, db, "501", true);
        return super.buildQueryPage(request, response, sb, db, user, purpose, script, postsn, sort, orderby);
    }

    @Override
    public String buildSelectSql(HttpServletRequest request, StringBuilder sb, DbConnection db, UserSession user, String sn) {
        String sql = "";

        String lc = ApplicationHelper.getDefaultLocationId(request, user, db);

        Map<String, String> p = new HashMap<>();

        if (ApplicationHelper.hasValue(lc)) {
            p.put("LocationID", lc);
        }
        
        if (ApplicationHelper.hasValue(user.locationIds)) {
            p.put("LocationIDs", user.locationIds);
        }
        // Always sets orderby to "1", whatever ordering the request asks for.
        p.put("orderby", "1");    
        sql = "SELECT " + SqlBuilder.pettyCashEntriesSql(user.getSetting("ExpenseEditLimit"),p);

        return sql;
    }

    @Override
    public List<ColumnDef> getColumnDefs(DbConnection db, UserSession user, String sn) {
        List<ColumnDef> colsy = new ArrayList<>();

        colsy.add(new ColumnDef("ID","ID","N"));
        
        colsy.add(new ColumnDef("Date","Value Date","D"));
        colsy.add(new ColumnDef("DateTime","Date Written","D"));
        colsy.add(new ColumnDef("DateTime_","Time Written","DT"));
        colsy.add(new ColumnDef("UserID","UserID","N"));
        
        colsy.add(new ColumnDef("Currency","Currency","N"));
        colsy.add(new ColumnDef("Amount","Amount","NS"));
        colsy.add(new ColumnDef("Type","Type","N"));
        colsy.add(new ColumnDef("SubCategory","SubCategory","T"));
        colsy.add(new ColumnDef("Purpose","Purpose","T"));
        colsy.add(new ColumnDef("LocationID",user.getLocationLabel() + " ID","N"));
        return colsy;
    }
    
    @Override
    public String getServletInfo() {
        return "Fin_PettyCashViewEntries_Query";
    }
}
