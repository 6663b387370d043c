/*
 * Supplies the column list, base query and fixed settings for a user activity log listing built on
 * `BaseQueryServlet`. `getColumns` describes each field with a session-aware label and a short
 * type code. `buildFilter` builds a SELECT from `SqlBuilder.userActivityLogQuery`, limited by
 * location values. `renderPage` fixes the mode and action name, checks access and hands off to the
 * base class.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserActivitylog_Query", urlPatterns = {"/Admin_UserActivitylog_Query","/Admin_UserActivitylog_Query.jsp"})
public class UserActivityLogQueryServlet extends BaseQueryServlet {

    @Override
    public java.lang.String getServletInfo() {
        return "Servlet/Page Admin_UserView";
    }

    @Override
    public List<ColumnDef> getColumns(DbConnection db, UserSession session, String type){
        // The labels for location, user and staff are built from names configured in the session.
        // The third argument is a type code, kept as given.
        List<ColumnDef> cols = new ArrayList<>();
                cols.add(new ColumnDef("ID","ID","N"));
                cols.add(new ColumnDef("LocationID",session.getLocationLabel()+" ID","N"));
                cols.add(new ColumnDef("UserID",session.getUserLabel()+" ID","N"));
                cols.add(new ColumnDef("DateTime","Date","D"));
                cols.add(new ColumnDef("StartTime","Start Time","DT"));
                cols.add(new ColumnDef("FinishTime","Finish Time","DT"));
                cols.add(new ColumnDef("Duration","Duration","N"));
                cols.add(new ColumnDef("StaffName",session.getStaffLabel()+"Name","T"));
                cols.add(new ColumnDef("IP","IP Address","T"));
                cols.add(new ColumnDef("SystemName","Browser/System","T"));
                cols.add(new ColumnDef("Event","Event","T"));
                return cols;
            }

    @Override
    public String buildFilter(HttpServletRequest request, StringBuilder pagebuffer, DbConnection db, UserSession session, String type){
        String filterLocationID = ApplicationHelper.getDefaultLocationId(request, session, db);
        Map<String, String> lmap = new HashMap<>();
        // Only non-empty values are put into the map, so an absent location filter adds no key at
        // all.
        if(ApplicationHelper.isNotEmpty(filterLocationID))lmap.put("LocationID", filterLocationID);
        if(ApplicationHelper.isNotEmpty(session.locationIds))lmap.put("LocationIDs", session.locationIds);
        // The returned text is "SELECT " followed directly by whatever `userActivityLogQuery`
        // builds from the map.
        return "SELECT "+SqlBuilder.userActivityLogQuery(lmap);
    }

    @Override
    public String renderPage(HttpServletRequest request, HttpServletResponse response, StringBuilder pagebuffer, DbConnection db, UserSession session, int dtMode, String _actn, String query, String baseurl, String query2) {
        // The incoming `dtMode` and `_actn` are overwritten with 3 and
        // "Admin_UserActivitylog_Query", whatever the caller passed.
        dtMode = 3;
        _actn = "Admin_UserActivitylog_Query";
        String globalTitle = session.getUserLabel()+" Activity Log";
        // Access is checked before control is handed to the base class.
        ApplicationHelper.checkAccess(request, session, db, "23", true);
        return super.renderPage(request, response, pagebuffer,db, session, dtMode, _actn, globalTitle,baseurl, query2);
    }
}
