/*
 * Lists users through the shared query page. renderPage checks module privileges, then passes a
 * fixed report code, report id and title to BaseQueryServlet.renderPage. The two other overrides
 * supply the pieces for that listing: buildSelectSql gives the query text limited only by
 * location, and getColumns gives the fields shown, each with a heading and a one-letter type.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserView_Query", urlPatterns = {"/Admin_UserView_Query", "/Admin_UserView_Query.jsp"})
public class AdminUserViewQueryServlet extends BaseQueryServlet {


    @Override
    public String renderPage(HttpServletRequest request, HttpServletResponse response, StringBuilder output,
                             DbConnection dbConn, UserSession session, int rpMode, String custId, String action, String encParam, String encKey) {
        // The code, id and title are passed unchanged to the base renderPage.
        final int rpTypeCode = 19;
        final String rpTypeId = "Admin_UserView_Query";
        final String pageTitle = "View " + session.getUserLabel();

        // The privilege check runs before delegating, with the same module list as the view
        // servlet in the other order.
        ApplicationHelper.checkModulePrivilege(request, session, dbConn, "152,21", true);
        return super.renderPage(request, response, output, dbConn, session, rpTypeCode, rpTypeId, pageTitle, encParam, encKey);
    }

    @Override
    public String buildSelectSql(HttpServletRequest request, StringBuilder output, DbConnection dbConn, UserSession session, String custId) {
        // Only location limits apply here: the chosen location, resolved with the same "21" the
        // form pickers use, and the session's location list. No other request field filters the
        // query.
        String locationID = ApplicationHelper.getLocationId(request, session, dbConn, "21");
        Map<String, String> map = new HashMap<>();
        if (ApplicationHelper.isNonEmpty(locationID)) {
            map.put("LocationID", locationID);
        }
        if (ApplicationHelper.isNonEmpty(session.locationIds)) {
            map.put("LocationIDs", session.locationIds);
        }

        // Unlike the view servlet, no field list, ORDER BY or limit is added here. Any of those
        // must come from elsewhere.
        return "SELECT " + SqlBuilder.userListQuery(map);
    }

    @Override
    public List<ColumnDef> getColumns(DbConnection dbConn, UserSession session, String custId) {
        List<ColumnDef> columnList = new ArrayList<>();

        // Each field name must match a column returned by userListQuery. The ID headings are built
        // from session labels, so they follow the naming configured for the session.
        columnList.add(new ColumnDef("UID", session.getUserLabel() + " ID", "N"));
        columnList.add(new ColumnDef("Enabled", "Status", "B"));
        columnList.add(new ColumnDef("StaffID", session.getStaffLabel() + " ID", "N"));
        columnList.add(new ColumnDef("Designation", "Designation", "T"));
        columnList.add(new ColumnDef("Sex", "Sex/Gender", "C"));
        columnList.add(new ColumnDef("Title", "Title", "T"));
        columnList.add(new ColumnDef("FirstName", "First Name", "T"));
        columnList.add(new ColumnDef("MiddleName", "Middle Name", "T"));
        columnList.add(new ColumnDef("LastName", "Last Name", "T"));
        columnList.add(new ColumnDef("FullName", "Full Name", "T"));
        columnList.add(new ColumnDef("MobileNumber", "Mobile Number", "T"));
        columnList.add(new ColumnDef("ExMail", "Email Address", "T"));
        columnList.add(new ColumnDef("DeptID", session.getDeptLabel() + " ID", "N"));
        columnList.add(new ColumnDef("Depts", session.getDeptLabel(), "T"));
        columnList.add(new ColumnDef("LocationID", session.getLocationLabel() + " ID", "N"));
        columnList.add(new ColumnDef("OfficeLocation", session.getLocationLabel(), "T"));
        return columnList;
    }


    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserView";
    }
}
