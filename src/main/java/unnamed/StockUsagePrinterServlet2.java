/*
 * Builds a printable stock-usage sheet. After the module privilege check, the request's ID and
 * BatchID plus the resolved location and session locations form a filter for
 * SqlBuilder.stockUsageQuery. The first row supplies the header (date, registering user, remarks).
 * The result is then rewound so every row is listed with its quantity, unit price and amount,
 * followed by the quantity and amount totals. Any exception becomes a session error, and the page
 * is always rendered.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockUsagePrinter", urlPatterns = {"/StockUsagePrinter", "/StockUsagePrinter.jsp"})
public class StockUsagePrinterServlet2 extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // get request vars
        ApplicationHelper.checkAccess(request, response, session, db);
        // This page checks module privilege "251", where the edit page checks page privilege
        // "250".
        ApplicationHelper.checkModulePrivilege(request, session, db, "251", true);
        ApplicationHelper.getScriptName(request);
        String message = "";
        StringBuilder ob = new StringBuilder();
        int mode = ApplicationHelper.getIntParam(request, "rpMode");
        String pageTitle = "";
        try {
            // The ID parameter filters on BatchRefNo, not on a row ID; BatchID filters on the
            // batch directly.
            String poid = ApplicationHelper.getStringParam(request, "ID");
            String posid = ApplicationHelper.getStringParam(request, "BatchID");
            // resolveLocationId receives the request, session and database, and its result becomes
            // the LocationID filter.
            String locationID = ApplicationHelper.resolveLocationId(request, session, db);
            Map<String, String> filter = new HashMap<>();
            if (ApplicationHelper.hasValue(poid)) {
                 filter.put("BatchRefNo", poid);
            }
            if (ApplicationHelper.hasValue(posid)) {
                filter.put("BatchID", posid);
            }
            if (ApplicationHelper.hasValue(locationID)) {
                filter.put("LocationID", locationID);
            }
            if (ApplicationHelper.hasValue(session.locationIds)) {
                filter.put("LocationIDs", session.locationIds);
            }
            // "0" is passed as the limit-time input, where the edit page passes a session setting.
            QueryResult rs = db.query("SELECT " + SqlBuilder.stockUsageQuery("0", filter));
            // An empty result throws, so the header and table are skipped and only the error and
            // title are shown.
            if (!rs.next()) {
                throw new ValidationException("Record  not found ");
            }
            rs.getString("BatchRefNo");
            String orderDates = rs.getString("DateTime") + " " + rs.getString("DateTime_");
            String RegisteredBy = rs.getString("UserID");
            String Remarks = rs.getString("ANotes");
            // The header read moved past the first row; rewinding lets the loop below include it.
            rs.beforeFirst();
            pageTitle = "Stock Usage";
            ApplicationHelper.appendHtml(ob, "    \n"
                    + "    <div class=\"clear customer_id_info\" style=\"width:100%; \">"
                    + "       <table class=\"table table-condensed table-striped\" >"
                    + "<tr><td>" + ApplicationHelper.translate(session, "Date/Time") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + ApplicationHelper.formatDateTimeWithZone(session.timeZone, session.getTimeZoneId(), orderDates) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + ApplicationHelper.translate(session, "Registered By") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + RegisteredBy + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + ApplicationHelper.translate(session, "Remarks") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + ApplicationHelper.escapeHtml(Remarks) + "</td>"
                    + "</tr>"
                    + "</table></div>");
            ApplicationHelper.appendHtml(ob, "    <hr class=\"clear\" width=\"100%\" />"
                    + "    <table  class=\"table table-condensed table-striped\" >"
                    + "       \t<thead><tr><th class=\"left\" >S/N</th><th>" + ApplicationHelper.translate(session, "Description") + "</th>"
                    + "<th>" + session.getWarehouseLabel() + "</th><th>" + ApplicationHelper.translate(session, "Stock-ID") + "</th>"
                    + "<th>" + ApplicationHelper.translate(session, "Qty") + "</th><th>" + ApplicationHelper.translate(session, "Unit Price") + "</th><th>" + ApplicationHelper.translate(session, "Amount") + "</th></tr>"
                    + "       \t</thead>"
                    + "       \t<tbody>");
            // counter numbers the rows from 1, totals sums Qty and totalAmount sums each row's
            // amount.
            int counter = 0;
            int sum = 0;
            double totals = 0;
            double totalAmount = 0;
            while (rs.next()) {
                if (sum == 1) {
                    sum = 0;
                } else {
                    sum = 1;
                }
                counter++;
                totals += rs.getDoubleValue("Qty");
                // The amount is UnitCostPrice × Qty × ToGCRate, for example 2.5 × 4 × 1.2 = 12,
                // and the Amount column shows the same product.
                totalAmount += (rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty")*rs.getDoubleValue("ToGCRate"));
                    // A fresh converter starting at factor 1 is made per row and passed to
                    // formatQuantityWithUnits; its getFactor() then scales the unit price column,
                    // so each row uses its own measure.
                    UnitConverter measureConverter = new UnitConverter(1);
                    String localTimeDescription=ApplicationHelper.formatQuantityWithUnits(rs.getDoubleValue("Qty"), rs.getString("Measure")
                            , rs.getString("MeasureC"),measureConverter);
                    
                ApplicationHelper.appendHtml(ob, "<tr><td class=\"left\">" + counter + "</td>"
                        + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Note")) + "</td>"
                        + "<td>" + ApplicationHelper.escapeHtml(rs.getString("WareHouse")) + "</td>"
                        + "<td>" + rs.getString("StockID") + "</td>"                                
                        + "<td>" + localTimeDescription + "</td>"
                        + "<td>" + ApplicationHelper.formatNumber(rs.getDoubleValue("UnitCostPrice")*rs.getDoubleValue("ToGCRate")*measureConverter.getFactor(), 2) + "</td>"
                        + "<td>" + session.getCurrencySymbol() + ApplicationHelper.formatNumber(rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("Qty")*rs.getDoubleValue("ToGCRate"), 2) + "</td>"
                        + "</tr>");
            }
            // Totals are rounded to two decimals only for display; the sums above are kept at full
            // precision.
            ApplicationHelper.appendHtml(ob, "</tbody>"
                    + "</table>"
                    + "    <div class=\"thankyou_totals right\"  style=\"width:100%; \">"
                    + "     <label>" + ApplicationHelper.translate(session, "Total Qty:  ") + "<span  class=\"bold bold2\">  " + ApplicationHelper.formatNumber(totals, 2) + "</span>" + "            </label>"
                    + "     <br/><label>" + ApplicationHelper.translate(session, "Total Amount:  ") + "<span  class=\"bold bold2\">  " + session.getCurrencySymbol() + ApplicationHelper.formatNumber(totalAmount, 2) + "</span>" + "            </label>"
                    + "    </div>"
                    + "    \n"
                    + "");
            rs.closeQuery();
            ApplicationHelper.appendHtml(ob, "    <hr class=\"clear\" width=\"100%\" />");
        } catch (Exception ex) {
            // Any failure, including "Record not found", is shown as the session error.
            session.setError(ex.getMessage());
        }
        // The title is "Stock Usage Printer" on success, or just " Printer" when an exception came
        // before pageTitle was set.
        ApplicationHelper.renderPage(request, response, db, session, pageTitle + " Printer", ob, mode);
    }//end method

    @Override
    public String getServletInfo() {
        return "Sales_InvoicePrinter";
    }
}
