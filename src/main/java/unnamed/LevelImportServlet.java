/*
 * Configures the shared import servlet for the `level` table. It stores the target table and a
 * description in the session, checks permission, and hands the request to the base class. It
 * offers Description and Grade as text import columns.
 */
package unnamed;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Multipart sizes are in bytes: uploads above 2 MiB are written to disk, one file may be up to 10
 * MiB, and a whole request up to 50 MiB.
 */
@MultipartConfig(fileSizeThreshold = 2097152, maxFileSize = 10485760L, maxRequestSize = 52428800L)
@WebServlet(name = "Admin_LevelCreate_Import", urlPatterns = {"/Admin_LevelCreate_Import","/Admin_LevelCreate_Import.jsp"})
public class LevelImportServlet extends BaseImportServlet {

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse res, StringBuilder str, DbConnection db, UserSession user) {
        // Both session values are set before the base class runs, so it receives this servlet's
        // table and label.
        user.setValue("db_import_targettable", "`level`");
        user.setValue("db_import_desc", "Level");
        // check permissions...
        ApplicationHelper.checkPermission(req, user, db, "29", true);
        super.processRequest(req, res, str, db, user);
    }

    @Override
    public ArrayList<ImportColumn> getImportColumns(DbConnection db, UserSession user) {
        // Only Description and Grade are offered, so the salaries and payroll item lists of
        // imported levels come from whatever the table assigns.
        ArrayList<ImportColumn> cols = new ArrayList<>();
        cols.add(new ImportColumn(this, "Description", "Description", "Text"));
        cols.add(new ImportColumn(this, "Grade", "Grade", "Text"));

        return cols;
    }
}
