/*
 * Builds a printable view of a raw-material usage batch. It puts the optional ID (used as
 * BatchRefNo), BatchID, a resolved location and the session's location list into criteria for
 * SqlBuilder.rawMaterialUsageQuery. Header fields (date/time, user, remarks) come from the first
 * row. The cursor is then rewound so that every row becomes one item line, with running totals for
 * quantity and converted amount. Any exception, including the not-found case, becomes the session
 * error, and the page is rendered with whatever was appended so far.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockUsagePrinter", urlPatterns = {
    "/RawM_StockUsagePrinter",
    "/RawM_StockUsagePrinter.jsp"
})
public class StockUsagePrinterServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection db, UserSession session) {

        //check permission
        ApplicationHelper.checkAccess(request, response, session, db);
        // Access is checked against the module list "128,129" rather than a single module.
        ApplicationHelper.checkModuleListAccess(request, session, db, "128,129", true);

        ApplicationHelper.getScriptName(request);
        // initialize string buffer
        StringBuilder replyBuffer = new StringBuilder();

        //get request mode
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

        String pageTitle = "";
        try {
            //get inputs
            String ebatchRefNo = ApplicationHelper.getOptionalParam(request, "ID");
            String stockUsageBatchId = ApplicationHelper.getOptionalParam(request, "BatchID");

            String locationId = ApplicationHelper.resolveLocationId(request, session, db);
            // handle data query
            Map criteria = new HashMap();
            // Only non-empty inputs become criteria, so each filter is optional.
            if (ApplicationHelper.hasValue(ebatchRefNo)) {
                criteria.put("BatchRefNo", ebatchRefNo);
            }
            if (ApplicationHelper.hasValue(stockUsageBatchId)) {
                criteria.put("BatchID", stockUsageBatchId);
            }
            if (ApplicationHelper.hasValue(locationId)) {
                criteria.put("LocationID", locationId);
            }
            if (ApplicationHelper.hasValue(session.locationIds)) {
                criteria.put("LocationIDs", session.locationIds);
            }
            // "0" is passed where the edit servlet passes the StockIntakeEditLimit setting.
            String sql = "SELECT " + SqlBuilder.rawMaterialUsageQuery("0", criteria);
            QueryResult uses = db.executeQuery(sql);
            // An empty result throws before any HTML is appended. pageTitle is still empty then,
            // so the title is just " Printer".
            if (!uses.next()) {
                uses.release();
                throw new ValidationException("Record"
                        + " "
                        + " " + "not found ");
            }

            // Header fields come from the first row only. beforeFirst then rewinds, so the loop
            // revisits that row as item 1.
            uses.getString("BatchRefNo");
            String dateTime = uses.getString("DateTime") + " " + uses.getString("DateTime_");
            String userID = uses.getString("UserID");
            String ANotes = uses.getString("ANotes");
            uses.beforeFirst();

            pageTitle = session.getItemLabel() + " Usage";
            ApplicationHelper.appendHtml(replyBuffer,
                    "    \n"
                    + "    <div class=\"clear customer_id_info\" style=\"width:100%; \">"
                    + "       <table class=\"table table-condensed table-striped\" >"
                    + "<tr><td>" + ApplicationHelper.localize(session, "Date/Time") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + ApplicationHelper.formatDateWith(session.timeZone, session.getDateFormat(), dateTime) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + ApplicationHelper.localize(session, "Registered By") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + userID + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + ApplicationHelper.localize(session, "Remarks") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + ApplicationHelper.escapeHtml(ANotes) + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</div>");

            ApplicationHelper.appendHtml(replyBuffer,
                    "    <hr class=\"clear\" width=\"100%\" />"
                    + "    <table  class=\"table table-condensed table-striped\" >"
                    + "       \t<thead><tr>"
                    + "<th class=\"left\" >S/N</th>"
                    + "<th>" + ApplicationHelper.localize(session, "Description") + "</th>"
                    + "<th>" + session.getWarehouseLabel() + "</th>"
                    + "<th>" + ApplicationHelper.localize(session, "Stock-ID") + "</th>"
                    + "<th>" + ApplicationHelper.localize(session, "Qty") + "</th>"
                    + "<th>" + ApplicationHelper.localize(session, "Unit Price") + "</th>"
                    + "<th>" + ApplicationHelper.localize(session, "Amount") + "</th>"
                    + "</tr>"
                    + "       \t</thead>"
                    + "       \t<tbody>"
            );

            int i = 0;
             int datarow = 0;
            double _total_qty = 0.00;
            double _total_amount = 0.00;
            while (uses.next()) {
                if (datarow==1) {
                    datarow=0;
                }
                else{
                   datarow =1; 
                }
                // i is the 1-based serial number shown in the S/N column.
                i++;
                // Quantities are summed as stored, whatever their measure. Each amount is
                // UnitCostPrice × Qty × ToGCRate, so 2 units at 1.5 with a rate of 2 add 6.0.
                _total_qty += uses.getDoubleValue("Qty");
                _total_amount += (uses.getDoubleValue("UnitCostPrice") * uses.getDoubleValue("Qty") * uses.getDoubleValue("ToGCRate"));

                // A new UnitConverter is created for each row and passed to
                // formatQuantityWithUnits. Its getFactor() then scales the unit price column of
                // that row.
                UnitConverter converter = new UnitConverter(1);
                String qtyWithUnits = ApplicationHelper.formatQuantityWithUnits(uses.getDoubleValue("Qty"),
                        uses.getString("Measure"), uses.getString("MeasureC"), converter);
                // The text columns Note and WareHouse are HTML-escaped, while StockID and the
                // formatted numbers are inserted as they are.
                ApplicationHelper.appendHtml(replyBuffer,
                        "<tr><td class=\"left\">" + i + "</td>"
                        + "<td>" + ApplicationHelper.escapeHtml(uses.getString("Note")) + "</td>"
                        + "<td>" + ApplicationHelper.escapeHtml(uses.getString("WareHouse")) + "</td>"
                        + "<td>" + uses.getString("StockID") + "</td>"
                        + "<td>" + qtyWithUnits + "</td>"
                        + "<td>" + ApplicationHelper.formatDecimal(uses.getDoubleValue("UnitCostPrice") * uses.getDoubleValue("ToGCRate")*converter.getFactor(), 2) + "</td>"
                        + "<td>" + session.getCurrencySymbol() + "" + ApplicationHelper.formatDecimal(uses.getDoubleValue("UnitCostPrice") * uses.getDoubleValue("Qty") * uses.getDoubleValue("ToGCRate"), 2) + "</td>"
                        + "</tr>");
            }
            // Both totals use two decimals, and the amount total is prefixed with the session
            // currency symbol, as each row amount is.
            ApplicationHelper.appendHtml(replyBuffer,
                    "</tbody></table>"
                    + "    <div class=\"thankyou_totals right\"  style=\"width:100%; \">"
                    + "     <label>" + ApplicationHelper.localize(session, "Total Qty:  ") + "<span  class=\"bold bold2\">  "
                    + "" + ApplicationHelper.formatDecimal(_total_qty, 2) + "</span>"
                    + "            </label>"
                    + "     <br/><label>" + ApplicationHelper.localize(session, "Total Amount:  ") + "<span  class=\"bold bold2\">  "
                    + "" + session.getCurrencySymbol() + "" + ApplicationHelper.formatDecimal(_total_amount, 2) + "</span>"
                    + "            </label>"
                    + "    </div>"
                    + "    \n");
            uses.release();
            ApplicationHelper.appendHtml(replyBuffer,
                    "    <hr class=\"clear\" width=\"100%\" />");

        } catch (Exception ex) {
            // Any failure, including the not-found ValidationException, is shown as the session
            // error, and rendering still proceeds.
            session.setError(ex.getMessage());
        }
        // The page title is pageTitle followed by " Printer", for example "<item label> Usage
        // Printer".
        ApplicationHelper.renderPage(request, response, db, session, pageTitle + " Printer", replyBuffer, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoicePrinter";
    }
}
