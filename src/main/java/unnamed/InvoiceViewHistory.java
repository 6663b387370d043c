/*
 * Renders the saved edit history of one invoice as an HTML page. renderPage runs access checks,
 * then queries invoice_e for every row with the requested ID. The query is narrowed to the session
 * user's rows unless privilege 244 is held, and to the default location when one is set. If a
 * first row with an ID exists, the page gets a summary table and a history table with one row per
 * edit; otherwise a single heading says there is no history. The built HTML goes to
 * ApplicationHelper.renderPage with the rpMode read from the request.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewHistory", urlPatterns = {"/Sales_InvoiceViewHistory", "/Sales_InvoiceViewHistory.jsp"})
public class InvoiceViewHistory extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // The general access check runs first, then the one keyed by "220"; both run before any
        // query is built.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "220", true);

        ApplicationHelper.getScriptName(request);

        StringBuilder output = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        String IDx = ApplicationHelper.getParameter(request, "ID");
        String LocationID = ApplicationHelper.getDefaultLocationId(request, session, db);

        
        // If IDx is null, quoteLiteral yields an empty string, so the query then compares `ID`
        // with ''.
        String mySql1 = " select * from `invoice_e` where `ID`='" + quoteLiteral(IDx) + "'";
        // Without privilege 244, only rows whose UserID is the session user's are returned.
        if (!session.hasPrivilege(244)) {
            mySql1 += " and `UserID`=" + session.getUserId();
        }
        if (ApplicationHelper.hasText(LocationID)) {
            mySql1 += " and `LocationID`=" + LocationID;
        }
        QueryResult rs1 = db.executeQuery(mySql1);
        // The first row only decides whether history exists and supplies CustomerID and UserID for
        // the summary; a first row whose ID column is empty counts as no history.
        if (rs1.next() && ApplicationHelper.hasText(rs1.getString("ID"))) {
            ApplicationHelper.appendHtml(output, "<table class=\"table table-condensed table-striped\" >"
                    + "<tr><td>" + session.getInvoiceTerm() + "-ID: </td><td>" + ApplicationHelper.escapeHtml(IDx) + "</td></tr>" + "<tr><td>" + session.getCustomerTerm() + "-ID: </td><td>" + rs1.getString("CustomerID") + "</td></tr>" + "<tr><td>Written by " + session.getUserTerm() + ": </td><td>" + rs1.getString("UserID") + "</td></tr>"
                    + "</table> \n");

            // Rewinds the result so the edit loop below also lists the first row, which next()
            // above already consumed; without this the first edit would be missing from the table.
            rs1.beforeFirst();

            ApplicationHelper.appendHtml(output, "<h3 class=\"underline\">" + ApplicationHelper.translate(session, "History of edits") + "</h3>"
                    + "     <div class=\"scrolldiv table-responsive\">"
                    + "     \n"
                    + "       <table class=\"table table-condensed table-striped table-hover\" >"
                    + "<thead>"
                    + "       <tr>"
                    + "<th>SN</th>"
                    + "<th>" + ApplicationHelper.translate(session, "Reason") + "</th>"
                    + "<th st=\"2\">" + ApplicationHelper.translate(session, "Total") + "</th>"
                    + "<th  st=\"2\">" + ApplicationHelper.translate(session, "Paid") + "</th>"
                    + "       </tr>"
                    + "</thead>"
                    + "       <tbody>");

            int sn = 0;
            int shaded = 0;
            while (rs1.next()) {
                if (shaded == 1) {
                    shaded = 0;
                } else {
                    shaded = 1;
                }
                sn++;
                // Each edit row shows its EditSN with a print link that opens
                // Sales_InvoicePrinter.jsp for that EditSN with edited=1. Reason is HTML-escaped,
                // and the total shown is Total plus Vat: Total 100 and Vat 15 show as 115,
                // formatted with the currency symbol of the row's own Currency.
                ApplicationHelper.appendHtml(output, "<tr><td>" + rs1.getString("EditSN") + "<a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rs1.getString("EditSN") + "&rto=1&edited=1','Print " + ApplicationHelper.translate(session, session.getInvoiceTerm()) + " Edit History :" + rs1.getString("EditSN") + "') \" title=\"" + ApplicationHelper.translate(session, "Details/Print  ") + " " + ApplicationHelper.translate(session, session.getInvoiceTerm()) + " Edit History SN:" + rs1.getString("EditSN") + "\"><i class=\"taskicon fa fa-print\"/></a>" + "</td>"
                        + "<td>" + ApplicationHelper.escapeHtml(rs1.getString("Reason")) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(rs1.getDouble("Total") + rs1.getDouble("Vat"), session.getCurrencySymbol(rs1.getInt("Currency"))) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(rs1.getDouble("Paid"), session.getCurrencySymbol(rs1.getInt("Currency"))) + "</td>"
                        + "</tr>");

            }
            ApplicationHelper.appendHtml(output, "</tbody>"
                    + "       </table>"
                    + "     \n"
                    + "     </div>");
        } else {
            // Reached when the query returned no row or the first row's ID is empty; IDx is
            // escaped before being echoed.
            ApplicationHelper.appendHtml(output, "<h3>Specified " + session.getInvoiceTerm() + ": " + ApplicationHelper.escapeHtml(IDx) + " has no saved history of edits</h3>");
        }

        // The result is closed on both branches before the page is rendered.
        rs1.close();
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View " + session.getInvoiceTerm() + " Edit History"), output, rpMode);

    }

    // Doubles each backslash and each single quote so the value can sit inside a single-quoted SQL
    // literal, e.g. ab'c becomes ab''c; null returns an empty string.
    private static String quoteLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewHistory";
    }

}
