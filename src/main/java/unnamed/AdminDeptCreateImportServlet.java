/*
 * Serves the department import page: process stores the target table and a description in the
 * session, runs the access check for code "27", and then hands the request to the shared import
 * flow in BaseImportServlet, which is given the two text columns from getImportColumns.
 */
package unnamed;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_DeptCreate_Import", urlPatterns = {"/Admin_DeptCreate_Import", "/Admin_DeptCreate_Import.jsp"})

@MultipartConfig(
        fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50 // 50MB
)
public class AdminDeptCreateImportServlet extends BaseImportServlet {

    @Override
    public void process(HttpServletRequest request, HttpServletResponse response, StringBuilder reply, DbConnection db, UserSession session) {
        // Both attributes are set before super.process, so they are already on the session when
        // the shared import flow runs.
        session.setAttribute("db_import_targettable", "`depts`");
        session.setAttribute("db_import_desc", session.getRecordName());
        ApplicationHelper.checkAccess(request, session, db, "27", true);
        super.process(request, response, reply, db, session);
    }
    
    @Override
    public ArrayList<ImportColumn> getImportColumns(DbConnection db, UserSession session) {
        // Columns are passed in this order, Name first and then Functions, each with the same
        // label and the type Text.
        ArrayList<ImportColumn> cols = new ArrayList();
        cols.add(new ImportColumn(this, "Name", "Name", "Text"));
        cols.add(new ImportColumn(this, "Functions", "Functions", "Text"));
        
        return cols;
    }
}// END   Admin_DeptCreate_Import
