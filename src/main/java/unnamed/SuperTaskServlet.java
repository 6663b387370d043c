/*
 * Runs table-wide tasks on one shared-database table chosen by TableID, after session and module
 * 43 access checks. Action 2 streams all its rows as a CSV download, action 3 empties the table,
 * and action 4 removes it together with its catalog, field and user rows. The table's row in
 * shareddatabase supplies the physical table name and the description used for the CSV file name.
 * The empty and delete actions record a success or error message on the session and reply through
 * appendReply. Every path ends in renderPage with the request's rpMode.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "CustomModule_SuperTask", urlPatterns = {"/CustomModule_SuperTask", "/CustomModule_SuperTask.jsp"})
public class SuperTaskServlet extends ApplicationServlet {

    // @SneakyThrows lets checked exceptions, such as one from response.getWriter, leave the method
    // without being declared.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkSession(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "43", true);
        String myScript = ApplicationHelper.getScriptName(request);
        String rJson = "";
        StringBuilder output = new StringBuilder();

        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        String sql = "";
        String subTasksSql = "";
        // TableID is parsed as an int and turned back into a string, so tableId always holds a
        // decimal integer.
        String tableId = String.valueOf(ApplicationHelper.getIntParam(request, "TableID"));
        QueryResult table = db.query("SELECT * FROM `shareddatabase` where `ID`=" + tableId);
        table.next();
        String tableName = table.getString("TableName");
        String tableDescription = table.getString("Description");
        switch (ApplicationHelper.getIntParamOrDefault(request, "action")) {
            case 2: {
                StringBuilder dataRows = new StringBuilder();

                String title = "";
                QueryResult fieldsResult = db.query("select *  from `shareddatabase_fields` where  `TableID`=" + tableId + " order by `DisplayOrder` asc");
                FieldList fields = new FieldList(fieldsResult, session);
                int fieldCount = fields.size();

                // FieldList puts the ID column first, so the header and each row start with ID and
                // then follow DisplayOrder. Each label is quoted with inner quotes doubled: Size
                // "L" becomes "Size ""L""". The trailing comma is cut before the CRLF.
                for (FieldDef field : fields.entries) {
                    title = title + "\"" + field.label.replace("\"", "\"\"") + "\",";
                }
                dataRows.append(ApplicationHelper.removeTrailing(title, ',') + "\r\n");

                String lineStart = "";
                QueryResult rows = db.query("SELECT * FROM `" + tableName + "`");
                int rowCount = 0;
                while (rows.next()) {
                    rowCount++;
                    // fields.fieldName is 1-based, so col runs from 1 to size(). Null values are
                    // written as empty quoted cells.
                    for (int col = 1; col <= fieldCount; col++) {
                        lineStart = lineStart + "\"" + ApplicationHelper.nullToEmpty(rows.getString(fields.fieldName(col))).replace("\"", "\"\"") + "\",";
                    }
                    dataRows.append(ApplicationHelper.removeTrailing(lineStart, ',') + "\r\n");
                    lineStart = "";
                }

                rows.closeAll();

                response.setHeader("Pragma", "public");
                response.setHeader("Expires", "0");
                response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                response.setHeader("Content-Length", dataRows.length() + "");
                response.setHeader("Content-Type", "application/force-download");
                // Spaces in the description become underscores in the file name, so Sales Data
                // gives Sales_Data.csv.
                response.setHeader("Content-Disposition", "attachment; filename=" + ApplicationHelper.replaceText(" ", "_", tableDescription) + ".csv");
                response.setHeader("Content-Description", "File Transfer");

                ApplicationHelper.writeOutput(response.getWriter(), dataRows);
                ApplicationHelper.finishOutput();
            }
            break;
            case 3: {
                try {
                    // A -1 from update counts as failure and becomes an error message in place of
                    // the success message.
                    if (db.update("TRUNCATE TABLE `" + tableName + "`") == -1) {
                        throw new ValidationException("Could not empty table:");
                    }
                    session.addSuccessMessage("All records in the specified database table has been deleted");
                } catch (Exception ex) {
                    session.addErrorMessage(ex.getMessage());
                }

                ApplicationHelper.appendReply(output, session, null);
            }
            break;
            case 4: {
                try {
                    // The catalog row is removed first and the table is dropped second. A -1 from
                    // either throws before the field and user rows are deleted.
                    if (db.update("delete from `shareddatabase` where  `ID`='" + tableId + "' limit 1 ") == -1) {
                        throw new ValidationException("Could not delete table");
                    }
                    if (db.update("DROP TABLE `" + tableName + "`") == -1) {
                        throw new ValidationException("Could not delete table");
                    }

                    db.update("delete  from `shareddatabase_fields` where  `TableID`=" + tableId + " ");
                    db.update("delete  from `shareddatabase_users` where  `TableID`=" + tableId + " ");
                    session.addSuccessMessage("Specified Custom Module has been deleted");
                } catch (Exception ex) {
                    session.addErrorMessage(ex.getMessage());
                }

                ApplicationHelper.appendReply(output, session, null);
            }
            break;

            default:
                break;
        }
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Shared Databases - Super Task"), output, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "CustomModule_SuperTask";
    }
}
