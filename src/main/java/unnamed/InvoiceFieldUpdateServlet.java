/*
 * Updates one field of a custom-field record for an invoice, purchase invoice or purchase order
 * and replies in plain text. The tname parameter picks the table, the permission it needs and the
 * label used in the activity log. The statement writes to tname plus _cust, setting column Fname
 * on the row whose __ID equals ID. An empty val stores NULL, and a DATETIME type reads val through
 * the date parser first. The reply starts with OK or OOPS, followed by the field name and the
 * display text from valued.
 */
package unnamed;

import lombok.SneakyThrows;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceAddFieldUpdate", urlPatterns = {"/Sales_InvoiceAddFieldUpdate", "/Sales_InvoiceAddFieldUpdate.jsp"})
public class InvoiceFieldUpdateServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        String tname = ApplicationHelper.getParam(request, "tname");
        // A missing table name defaults to invoice.
        if (ApplicationHelper.isBlank(tname)) {
            tname = "invoice";
        }
        String tnameLabel = "";
        switch (tname) {
            case "invoice":
                ApplicationHelper.checkPermission(request, session, db, "195", true);
                tnameLabel = session.getInvoiceLabel();
                break;
            case "invoicep":
                ApplicationHelper.checkPermission(request, session, db, "196", true);
                tnameLabel = session.getPurchaseInvoiceLabel();
                break;
            case "porder_b":
                ApplicationHelper.checkPermission(request, session, db, "156", true);
                tnameLabel = "Purchase Order";
                break;
            default:
                // Any other table name ends the request before anything is written to the
                // response.
                return;
        }

        ApplicationHelper.getScriptName(request);
        String recordId = "";
        StringBuilder sb = new StringBuilder();
        String value = "";
        String fName = "";
        String valueText = "";
        String dType = "";
        recordId = ApplicationHelper.getParam(request, "ID");
        value = ApplicationHelper.getParam(request, "val");
        fName = ApplicationHelper.getParam(request, "Fname");
        valueText = ApplicationHelper.getParam(request, "valued");
        dType = ApplicationHelper.getParam(request, "dt");
        // Stays the bare SQL keyword NULL unless val is non-empty, in which case it becomes a
        // quoted, escaped literal.
        String u = "NULL";
        try {
            if (dType.equalsIgnoreCase("DATETIME")) {
                if (ApplicationHelper.isNotEmpty(value)) {
                    String dateN = ApplicationHelper.getDateParam(request, session, "val");
                    u = "'" + escapeSqlValue(dateN) + "'";
                }
            } else {
                if (ApplicationHelper.isNotEmpty(value)) {
                    u = "'" + escapeSqlValue(value) + "'";
                }
            }
            db.executeUpdate("UPDATE `" + escapeSqlName(tname) + "_cust` SET "
                    + " `" + escapeSqlName(fName) + "` =" + u + ""
                    + " WHERE `__ID` ='" + escapeSqlValue(recordId) + "'  ");
            // The log records valued, the display text the caller sent, not the stored value.
            ApplicationHelper.logStudentActivity(request, session, db, ApplicationHelper.localize(session, "Changed") + " " + tnameLabel + " " + ApplicationHelper.localize(session, "Additional") + " " + ApplicationHelper.localize(session, "Feild") + " ID: " + recordId + " (" + fName + ")  " + ApplicationHelper.localize(session, "to") + ":" + valueText);
            ApplicationHelper.appendText(sb, "OK\n " + fName + " \n changed to " + valueText);
        } catch (SQLException se) {
            // SQL errors go to handleSqlError under this servlet's name, while any other error
            // appends its message to the reply instead.
            ApplicationHelper.handleSqlError(db.getConnection(), se, session, this.getServletInfo());
            ApplicationHelper.appendText(sb, "OOPS\n " + fName + " " + valueText);
        } catch (Exception e) {
            ApplicationHelper.appendText(sb, "OOPS\n " + fName + " " + valueText + e.getMessage());
        }
        ApplicationHelper.setPlainTextHeaders(response);
        ApplicationHelper.setNoCacheHeaders(response);
        ApplicationHelper.writeOutput(response.getWriter(), sb);
    }

    // escapes a value placed inside single quotes in SQL
    private static String escapeSqlValue(String value) {
        if (value == null) {
            return null;
        }
        // Doubles backslashes and single quotes, so it's becomes it''s.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // escapes a table or column name placed inside backticks in SQL
    private static String escapeSqlName(String name) {
        if (name == null) {
            return null;
        }
        // Doubles each backtick, so a`b becomes a``b.
        return name.replace("`", "``");
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceAddFieldUpdate";
    }

}
