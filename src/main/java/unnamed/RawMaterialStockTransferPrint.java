/*
 * Prints one or more raw-material stock-transfer slips. The ID and IDs request parameters become
 * TransferID and TransferIDS filter entries, and the shared transfer query runs once. Each
 * returned row is appended as its own table followed by a horizontal rule, and the collected HTML
 * is rendered under the rpMode from the request.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Prints Raw -Material Stock-Transfer Order slip
 *
 *
 */
@WebServlet(name = "RawM_StockTransferPrint", urlPatterns = {"/RawM_StockTransferPrint",
    "/RawM_StockTransferPrint.jsp"})
public class RawMaterialStockTransferPrint extends ApplicationServlet {

    /**
     * Renders the content for Raw Material Stock Transfers Printout
     *
     * @param request
     * @param response
     * @param dbc Database connection
     * @param userSession
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection dbc, UserSession userSession) {

        StringBuilder pageContent;
        // Access is checked first with the response, then as a module privilege with the code
        // "133".
        ApplicationHelper.checkAccess(request, response, userSession, dbc);
        ApplicationHelper.checkModulePrivilege(request, userSession, dbc, "133", true);
        ApplicationHelper.getScriptName(request);
        String plainTextTarget = "";

        pageContent = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        // Either or both parameters may be given; with neither, the filter map is empty and the
        // page lists whatever the query builder returns for an empty filter.
        String sid = ApplicationHelper.getOptionalParam(request, "ID");
        String sids = ApplicationHelper.getOptionalParam(request, "IDs");
        Map<String, String> filter = new HashMap<>();
        if (ApplicationHelper.hasValue(sid)) {
            filter.put("TransferID", sid);
        }
        if (ApplicationHelper.hasValue(sids)) {
            filter.put("TransferIDS", sids);
        }

        // Same query builder as the delete servlet but with no Editable or location entries, so
        // printing is not limited to reversible transfers or to the user's location.
        QueryResult rsOrders = dbc.executeQuery("SELECT " + SqlBuilder.rawMaterialTransferQuery(userSession.getSetting("StockIntakeEditLimit"), filter));
        // Each row produces one complete slip; zero rows leave pageContent empty.
        while (rsOrders.next()) {
            // A new UnitConverter with 1 is made for every row, and the quantity text combines Qty
            // with the Measure and MeasureC columns.
            UnitConverter measurer = new UnitConverter(1);
            String qtyDisplay = ApplicationHelper.formatQuantityWithUnits(rsOrders.getDouble("Qty"), rsOrders.getString("Measure"),
                    rsOrders.getString("MeasureC"), measurer);
            // Both date rows append the same DateTime_ column after their own date column. Office
            // rows are added only in location mode 1, Transfered By shows the raw UserID with no
            // name lookup, and text columns pass through escapeHtml.
            ApplicationHelper.appendHtml(pageContent, "<table class=\"table table-condensed table-striped\" >"
                    + // Stock Transfer ID
                    "<tr><td>" + ApplicationHelper.label(userSession, "Stock Transfer ID") + ": </td><td><span >"
                    + rsOrders.getString("ID") + "</span> </td></tr>"
                    + // Raw Material Name
                    "<tr><td>" + userSession.getRawMaterialLabel() + ":</td><td><span >" + escapeHtml(rsOrders.getString("RawMaterial")) + "</span></td></tr>"
                    +
                    // Quantity
                            "<tr><td>" + ApplicationHelper.label(userSession, "Quantity:  ")
                    + "</td><td><span >" + qtyDisplay + "</span></td></tr>"
                    + // Date/Time transfered
                    "<tr><td>" + ApplicationHelper.label(userSession, "Date/Time Transfered")
                    + ": </td><td><span >" + rsOrders.getString("DateTransfered") + " " + rsOrders.getString("DateTime_") + "</span></td></tr>"
                    + // Date/Time registered
                            "<tr><td>" + ApplicationHelper.label(userSession, "Date/Time Registered")
                    + ": </td><td><span >" + rsOrders.getString("DateTime") + " " + rsOrders.getString("DateTime_") + "</span></td></tr>"
                    + // empty line
                            "<tr><td></td><td></td></tr>"
                    + // Source Stock ID
                            "<tr><td>" + ApplicationHelper.label(userSession, "Source") + " " + ApplicationHelper.label(userSession, "Stock ID")
                    + ":</td><td><span >  " + rsOrders.getString("SSID") + "</span></td></tr>"
                    + // Source warehouse
                    "<tr><td>" + ApplicationHelper.label(userSession, "Source")
                    + " " + userSession.getWarehouseLabel() + ":</td><td><span >" + escapeHtml(rsOrders.getString("SourceWareHouse")) + "</span></td></tr>"
                    + (userSession.getLocationMode() == 1 ? "<tr><td>" + ApplicationHelper.label(userSession, "Source") + " " + userSession.getOfficeLabel()
                    + ":</td><td><span >" + escapeHtml(rsOrders.getString("SourceOfficeLocation")) + "</span></td></tr>"
                    : "") // end Source Office Location
                    + // empty line
                            "<tr><td></td><td></td></tr>"
                    + // Destination Stock ID
                            "<tr><td>" + ApplicationHelper.label(userSession, "Destination") + " " + ApplicationHelper.label(userSession, "Stock ID")
                    + ":</td><td><span >  " + rsOrders.getString("DSID") + "</span></td></tr>"
                    + // Destination warehouse
                    "<tr><td>" + ApplicationHelper.label(userSession, "Destination")
                    + " " + userSession.getWarehouseLabel() + ":</td><td><span >" + escapeHtml(rsOrders.getString("DestWareHouse")) + "</span></td></tr>"
                    + (userSession.getLocationMode() == 1 ? "<tr><td>" + ApplicationHelper.label(userSession, "Destination") + " "
                    + userSession.getOfficeLabel() + ":</td><td><span >" + escapeHtml(rsOrders.getString("DestOfficeLocation"))
                    + "</span></td></tr>" : "") // end Destination Office Location
                    + // empty line
                            "<tr><td></td><td></td></tr>"
                    + // Transfered By
                            "<tr><td>" + ApplicationHelper.label(userSession, "Transfered By")
                    + ": </td><td><span >" + rsOrders.getString("UserID") + "</span></td></tr>"
                    + "</table> \n" + "<hr/>");
        } // end while
        // The result is closed before rendering, once all row data has been copied into
        // pageContent.
        rsOrders.close();

        ApplicationHelper.renderPage(request, response, dbc, userSession, ApplicationHelper.label(userSession, "Material Stock Transfer Details"),
                pageContent, rpMode);
    }

    // Same escaping as the delete servlet: ampersand first, then <, >, double and single quotes; a
    // null value prints as "null".
    private static String escapeHtml(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String getServletInfo() {
        return "RawM_StockTransferPrint";
    }
}
