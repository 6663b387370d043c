/*
 * Sets up the shared import flow from BaseImportServlet for staff attendance. runImport puts the
 * target table and description into the session, checks permission 531 and hands over to the
 * parent. Multipart uploads above 2 MB are written to disk, and each file is capped at 10 MB and
 * each request at 50 MB.
 */
package unnamed;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2,
        maxFileSize = 1024 * 1024 * 10,
        maxRequestSize = 1024 * 1024 * 50)
@WebServlet(name = "StaffAttendance_Register_Import", urlPatterns = {"/StaffAttendance_Register_Import",
    "/StaffAttendance_Register_Import.jsp"})
public class StaffAttendanceRegisterImportServlet extends BaseImportServlet {

    @Override
    public void runImport(HttpServletRequest request, HttpServletResponse response, StringBuilder replyBuilder, DbConnection db, UserSession userSession) {
        userSession.setValue("db_import_targettable", "`staffattendance`");
        userSession.setValue("db_import_desc", userSession.getStaffLabel() + " Attendance");
        ApplicationHelper.checkPermission(request, userSession, db, "531", true);
        super.runImport(request, response, replyBuilder, db, userSession);
    }

    @Override
    public ArrayList<ImportColumn> getImportColumns(DbConnection db, UserSession userSession) {
        ArrayList<ImportColumn> cols = new ArrayList();
        // Each column pairs a staffattendance field with a label and a format hint: StaffID,
        // Date_, Time_ and Type, where Type is 1 for check-in and 0 for check-out.
        cols.add(new ImportColumn(this, "StaffID", "StaffID", "Number", true));
        cols.add(new ImportColumn(this, "Date_", "Date", "Date (YYYY-MM-DD)", true));
        cols.add(new ImportColumn(this, "Time_", "Time", "Time (HH:MM:SS)", true));
        cols.add(new ImportColumn(this, "Type", "Type", "Number (1:checkin or 0:checkout)", true));
        return cols;
    }

}
