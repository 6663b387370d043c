/*
 * Supplies the staff-view settings to a shared base query servlet. renderPage fixes the output
 * format, the servlet name and a heading built from the session's staff label, checks module
 * privileges, then hands over to the base class. buildQuery builds a SELECT from the staff query
 * builder, filtered by the request's location and the session's location list, and appends the
 * custom-field query fragment. getColumns lists the column definitions: fixed columns, then custom
 * fields read from the staff_cust_fields table. When the session has module 175 it also adds
 * personal and payroll columns and the custom fields whose ShowView is 0.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Admin_StaffView_Query",
        urlPatterns = {"/Admin_StaffView_Query", "/Admin_StaffView_Query.jsp"}
)
/**
 * Handles query building for the staff view page.
 */
public class StaffViewQueryServlet extends BaseQueryServlet {
    @Override
    public String renderPage(HttpServletRequest request, HttpServletResponse response, StringBuilder stringBuilder, DbConnection localDb, UserSession userSession, int resultFormat,
                             String servletName, String divReturned, String customDivId, String queryStatus) {
        // The incoming resultFormat, servletName and divReturned arguments are overwritten before
        // the call to the base class, so callers cannot change these three; customDivId and
        // queryStatus pass through unchanged.
        resultFormat = 2;
        servletName = "Admin_StaffView_Query";
        divReturned = "View " + userSession.getStaffLabel();
        // The privilege check runs before super.renderPage, so it happens ahead of any base-class
        // rendering; the module list includes 175, which getColumns also checks.
        ApplicationHelper.checkModulePrivilege(request, userSession, localDb, "153,173,175", true);
        return super.renderPage(request, response, stringBuilder, localDb, userSession, resultFormat, servletName, divReturned, customDivId, queryStatus);
    }

    @Override
    public String buildQuery(HttpServletRequest request, StringBuilder stringBuilder, DbConnection localDb, UserSession userSession, String queryStatus) {
        // The location is resolved against module 173, the same code the staff list servlet passes
        // when it reads its location filter.
        String locationId = ApplicationHelper.getLocationId(request, userSession, localDb, "173");
        Map<String, String> filterMap1;
        filterMap1 = new HashMap();
        // Only non-empty values become filters, so a missing location leaves the key out of the
        // map and does not filter on an empty string.
        if (ApplicationHelper.isNotEmpty(locationId))
            filterMap1.put("LocationID", locationId);
        if (ApplicationHelper.isNotEmpty(userSession.locationIds))
            filterMap1.put("LocationIDs", userSession.locationIds);
        // Unlike the staff list servlet, no separate select list sits between SELECT and the
        // staffQuery text, so that text follows the keyword directly.
        final String queryStringStart = "SELECT " + SqlBuilder.staffQuery(filterMap1);
        String queryString = queryStringStart;
        // No ORDER BY or limit clause is appended here; the returned text ends with the
        // custom-field fragment.
        queryString = queryString + ApplicationHelper.buildCustomFieldQuery("staff", 4, null, request, stringBuilder, userSession, localDb);
        return queryString;
    }

    @Override
    public List<ColumnDef> getColumns(DbConnection localDb, UserSession userSession, String queryStatus) {
        // Columns keep the order in which they are added: fixed columns, custom fields with
        // ShowView 1, then the module-175 extras. Type codes used here are N, B, T, C, D and DT.
        List<ColumnDef> columnsList = new ArrayList();
        columnsList.add(new ColumnDef("ID", userSession.getStaffLabel() + " ID" + "", "N"));
        columnsList.add(new ColumnDef("LocationID", userSession.getLocationLabel() + " ID" + "", "N"));
        columnsList.add(new ColumnDef("DeptID", userSession.getDeptLabel() + " ID" + "", "N"));
        columnsList.add(new ColumnDef("Level", "Level ID" + "", "N"));
        columnsList.add(new ColumnDef("Status", "Status" + "", "B"));
        columnsList.add(new ColumnDef("OfficeLocation", userSession.getLocationLabel(), "T"));
        columnsList.add(new ColumnDef("Depts", userSession.getDeptLabel(), "T"));
        columnsList.add(new ColumnDef("LevelDescription", "Level" + "", "T"));
        columnsList.add(new ColumnDef("Designation", "Designation" + "", "T"));
        columnsList.add(new ColumnDef("Title", "Title" + "", "T"));
        columnsList.add(new ColumnDef("FirstName", "First Name" + "", "T"));
        columnsList.add(new ColumnDef("MiddleName", "Middle Name" + "", "T"));
        columnsList.add(new ColumnDef("LastName", "Last Name" + "", "T"));
        columnsList.add(new ColumnDef("MobileNumber", "Mobile Number" + "", "T"));
        columnsList.add(new ColumnDef("ExMail", "Email Address" + "", "T"));
        columnsList.add(new ColumnDef("Sex", "Sex/Gender" + "", "C"));
        // Adds custom column definitions
        QueryResult rsField = localDb.query("SELECT `FieldName`,`DataType` FROM `staff_cust_fields` where `ShowView`=1  " +
                " order by `DataType` asc");
        // Rows arrive sorted by DataType. Each field's DataType is mapped case-insensitively, so
        // "varchar" or "TEXT" becomes T, NUMBER becomes N, DATE becomes D and DATETIME becomes DT.
        // Any other DataType string is kept unchanged as the type code. The checks run in
        // sequence, but a mapped code such as "T" matches none of the later names, so no value is
        // mapped twice.
        while (rsField.next()) {
            String fieldType = rsField.getString("DataType");
            if (fieldType.equalsIgnoreCase("VARCHAR")) {
                fieldType = "T";
            }
            if (fieldType.equalsIgnoreCase("TEXT")) {
                fieldType = "T";
            }
            if (fieldType.equalsIgnoreCase("NUMBER")) {
                fieldType = "N";
            }
            if (fieldType.equalsIgnoreCase("DATE")) {
                fieldType = "D";
            }
            if (fieldType.equalsIgnoreCase("DATETIME")) {
                fieldType = "DT"; // Use DT= Date Time fields for Date Time
            }
            // The custom field's name serves as both the column name and the label shown to the
            // user.
            columnsList.add(new ColumnDef(rsField.getString("FieldName"), rsField.getString("FieldName"), fieldType)); // Name, Label, Datatype
        } // end of custom fields addition loop
        // The result is closed before the variable is reused for the second query below.
        rsField.close();

        // Module 175 adds fourteen fixed personal, employment and bank columns, followed by custom
        // fields whose ShowView is 0.
        if (userSession.hasModule(175)) {
            columnsList.add(new ColumnDef("DateOfBirth", "Date Of Birth" + "", "D"));
            columnsList.add(new ColumnDef("TodayIsBirthDay", "Today Is Birth Day" + "", "B"));
            columnsList.add(new ColumnDef("Address", "Address" + "", "T"));
            columnsList.add(new ColumnDef("DateTime", "Date Registered" + "", "DT"));
            columnsList.add(new ColumnDef("RegisteredBy", "Registered By" + "", "N"));
            columnsList.add(new ColumnDef("EmployeeID", "Employee ID" + "", "T"));
            columnsList.add(new ColumnDef("DateEmployed", "Date Employed" + "", "D"));
            columnsList.add(new ColumnDef("GrossAnnualSalary", "Gross Annual Salary" + "", "N"));
            columnsList.add(new ColumnDef("BasicSalary", "Basic Salary" + "", "N"));
            columnsList.add(new ColumnDef("BankName", "Bank Name" + "", "T"));
            columnsList.add(new ColumnDef("BankAccount", "Bank Account" + "", "T"));
            columnsList.add(new ColumnDef("SortCode", "Sort Code" + "", "T"));
            columnsList.add(new ColumnDef("PFA", "PFA" + "", "T"));
            columnsList.add(new ColumnDef("PSA", "PSA" + "", "T"));
            // This loop repeats the DataType mapping of the first loop, so any change to the
            // mapping must be made in both places to keep the codes consistent.
            rsField = localDb.query("SELECT `FieldName`,`DataType` FROM `staff_cust_fields` where `ShowView`=0  " +
                    " order by `DataType` asc");
            while (rsField.next()) {
                String fieldType = rsField.getString("DataType");
                if (fieldType.equalsIgnoreCase("VARCHAR")) {
                    fieldType = "T";
                }
                if (fieldType.equalsIgnoreCase("TEXT")) {
                    fieldType = "T";
                }
                if (fieldType.equalsIgnoreCase("NUMBER")) {
                    fieldType = "N";
                }
                if (fieldType.equalsIgnoreCase("DATE")) {
                    fieldType = "D";
                }
                if (fieldType.equalsIgnoreCase("DATETIME")) {
                    fieldType = "DT"; // Use DT= Date Time fields for Date Time
                }
                columnsList.add(new ColumnDef(rsField.getString("FieldName"), rsField.getString("FieldName"), fieldType)); // Name, Label, Datatype
            } // end of custom fields addition loop
            rsField.close();
        }

        return columnsList;
    }

    @Override
    public String getServletInfo() {
        // Returns the same string that renderPage passes to the base class as the servlet name.
        return "Admin_StaffView_Query";
    }
}
