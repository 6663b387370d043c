/*
 * Describes how staff records are bulk-imported for the Admin_StaffCreate_Import endpoint,
 * building on the shared import flow in BaseImportServlet. importData records the target tables
 * and a description in the session, checks module privilege 172, and then hands control to the
 * base importer. renderPage only draws the import page. getAllFields builds the importable column
 * list by putting the fixed columns from getStandardFields first and then appending the custom
 * columns read from staff_cust_fields. The payroll and bank columns are offered only when the
 * appkeylevel setting is 0, matching the Payroll Info tab that the single-record form shows.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Under standard servlet multipart handling, uploaded parts larger than 2 MB are buffered to disk,
 * a single file may be at most 10 MB, and the whole request at most 50 MB.
 */
@WebServlet(name = "Admin_StaffCreate_Import", urlPatterns = { "/Admin_StaffCreate_Import", "/Admin_StaffCreate_Import.jsp" })
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50)
// 50MB
public class StaffCreateImportServlet extends BaseImportServlet {
    @Override
    public void importData(final HttpServletRequest request, final HttpServletResponse response, final StringBuilder html, final DbConnection dbcon, final UserSession session) {
        // These session attributes are set before the privilege check and before the base import
        // runs, so they are already in place whatever the base importer does next.
        session.setAttribute("db_import_targettable", "`staff`");
        session.setAttribute("db_import_targettable2", "`staff_cust`");
        session.setAttribute("db_import_desc", session.getStaffLabel());
        ApplicationHelper.verifyModulePrivilege(request, session, dbcon, "172", true);
        super.importData(request, response, html, dbcon, session);
    }

    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final StringBuilder html, final DbConnection dbcon, final UserSession session) {
        renderImport(request, response, html, dbcon, session);
    }

    @Override
    public ArrayList<ImportColumn> getAllFields(final DbConnection dbcon, final UserSession session) {
        // Standard columns keep their fixed order at the front of the list, and custom columns
        // follow in the order getCustomFields returns them.
        final ArrayList<ImportColumn> std_cols = getStandardFields(dbcon, session);
        getCustomFields(dbcon, session).forEach(customField -> std_cols.add(customField));
        return std_cols;
    }

    @Override
    public ArrayList<ImportColumn> getCustomFields(final DbConnection dbcon, final UserSession session) {
        final ArrayList<ImportColumn> cols = new ArrayList();
        // Rows come back sorted by DataType, so custom columns of the same type stay grouped
        // together in the import column list.
        final QueryResult rscust = dbcon.executeQuery("SELECT `FieldName`,`DataType` FROM `staff_cust_fields`   order by `DataType` asc");
        while (rscust.next()) {
            String dataType = rscust.getString("DataType");
            // The comparison ignores case, so a stored type of "varchar" is shown to the user as
            // Text, while every other type name is passed through exactly as stored.
            if (dataType.equalsIgnoreCase("VARCHAR")) {
                dataType = "Text";
            }
            // A custom field has no separate display label, so its FieldName serves as both the
            // column name and the label.
            cols.add(new ImportColumn(this, rscust.getString("FieldName"), rscust.getString("FieldName"), dataType));
        }
        return cols;
    }

    @Override
    public ArrayList<ImportColumn> getStandardFields(final DbConnection dbcon, final UserSession session) {
        final ArrayList<ImportColumn> cols = new ArrayList();
        // The location, department and grade/level labels come from the session, so the wording
        // matches the labels set for this installation.
        cols.add(new ImportColumn(this, "LocationID", session.getLocationLabel(), "Number", true));
        cols.add(new ImportColumn(this, "DeptID", session.getDepartmentLabel(), "Number", true));
        cols.add(new ImportColumn(this, "Level", "Grade/Level", "Number", true));
        cols.add(new ImportColumn(this, "Designation", "Designation", "Text"));
        cols.add(new ImportColumn(this, "Title", "Title", "Text"));
        cols.add(new ImportColumn(this, "FirstName", "First Name", "Text", true));
        cols.add(new ImportColumn(this, "MiddleName", "Middle Name", "Text"));
        cols.add(new ImportColumn(this, "LastName", "Last Name", "Text", true));
        cols.add(new ImportColumn(this, "Sex", "Sex/Gender", "Text(M or F)"));
        cols.add(new ImportColumn(this, "DateOfBirth", "Date Of Birth", "Date(YYYY-MM-DD)"));
        cols.add(new ImportColumn(this, "Address", "Address", "Text", true));
        cols.add(new ImportColumn(this, "MobileNumber", "Mobile Number", "Text"));
        cols.add(new ImportColumn(this, "ExMail", "Email Address", "Text"));
        cols.add(new ImportColumn(this, "DateTime", "Date Registered", "Date(YYYY-MM-DD)"));
        cols.add(new ImportColumn(this, "RegisteredBy", "Registered By", "Number"));
        cols.add(new ImportColumn(this, "EmployeeID", "Employee ID", "Text"));
        cols.add(new ImportColumn(this, "DateEmployed", "Date Employed", "Date(YYYY-MM-DD)"));
        // The salary, bank and pension columns are only importable when appkeylevel is exactly 0.
        if (session.settings.getInt("appkeylevel") == 0) {
            cols.add(new ImportColumn(this, "GrossAnnualSalary", "Gross Annual Salary", "Number"));
            cols.add(new ImportColumn(this, "BasicSalary", "Basic Salary", "Number"));
            cols.add(new ImportColumn(this, "BankName", "Bank Name", "Text"));
            cols.add(new ImportColumn(this, "BankAccount", "Bank Account", "Text"));
            cols.add(new ImportColumn(this, "SortCode", "Sort Code", "Text"));
            cols.add(new ImportColumn(this, "PFA", "PFA", "Text"));
            cols.add(new ImportColumn(this, "PSA", "PSA", "Text"));
        }
        return cols;
    }
}
