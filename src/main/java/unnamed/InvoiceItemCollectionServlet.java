/*
 * Sets the collected status of one product item and replies with a status image fragment. The
 * integer val is written to the item's WHApproved column. A value of 1 gives the collected image
 * and log text, and any other value gives the pending ones. An activity log entry records the item
 * ID, the desc text and the new status. If any error other than an SQL error occurs, the reply is
 * the text -1.
 */
package unnamed;

import lombok.SneakyThrows;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceItemCollection", urlPatterns = {"/Sales_InvoiceItemCollection", "/Sales_InvoiceItemCollection.jsp"})
public class InvoiceItemCollectionServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
            UserSession session) {
        try {
            // Checks access with mode 1 and then permission 240, both before the update runs.
            ApplicationHelper.checkAccessWithMode(request, response, session, db, 1);
            ApplicationHelper.checkPermission(request, session, db, "240", true);
            String val = "";
            StringBuilder sb = new StringBuilder();
            String itemID = ApplicationHelper.getParam(request, "ID");
            // Read as an int, so it goes into the SQL without escaping.
            int status = ApplicationHelper.getIntParam(request, "val");
            String desc = ApplicationHelper.getParam(request, "desc");
            val = "UPDATE `productsitems` SET "
                    + " `WHApproved` ='" + status + "'"
                    + " WHERE `ID` ='" + escapeSqlValue(itemID) + "' ";
            db.executeUpdate(val);
            ApplicationHelper.logStudentActivity(request, session, db, ApplicationHelper.localize(session, "Changed") + " " + ApplicationHelper.localize(session, session.getInvoiceLabel()) + " " + ApplicationHelper.localize(session, "Item") + " " + ApplicationHelper.localize(session, "with") + " ID: " + itemID + " (" + desc + ") " + ApplicationHelper.localize(session, "Collected") + " " + ApplicationHelper.localize(session, "Status") + " " + ApplicationHelper.localize(session, "to") + ":" + (status == 1 ? ApplicationHelper.localize(session, "Collected") : ApplicationHelper.localize(session, "Pending")) + " ");

            if (status == 1) {
                ApplicationHelper.appendText(sb, "<img class=\"itemstatus\" title=\"Colected\" src=\"res/img/yes.gif\" alt=\"Approved\" />");
            } else {
                ApplicationHelper.appendText(sb, "<img class=\"itemstatus\" title=\"Pending\" src=\"res/img/pending.png\" alt=\"Pending\" />");
            }
            ApplicationHelper.setHtmlHeaders(response);
            ApplicationHelper.setNoCacheHeaders(response);
            ApplicationHelper.writeOutput(response.getWriter(), sb);
        } catch (SQLException se) {
            // An SQL error writes no body; only handleSqlError runs.
            ApplicationHelper.handleSqlError(db.getConnection(), se, session, this.getServletInfo());
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            ApplicationHelper.appendText(sb, "-1");
            ApplicationHelper.setHtmlHeaders(response);
            ApplicationHelper.setNoCacheHeaders(response);
            ApplicationHelper.writeOutput(response.getWriter(), sb);
        }
    }

    // escapes a value placed inside single quotes in SQL
    private static String escapeSqlValue(String value) {
        if (value == null) {
            return null;
        }
        // Doubles backslashes and single quotes, so O'Neil becomes O''Neil.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceItemCollection";
    }

}
