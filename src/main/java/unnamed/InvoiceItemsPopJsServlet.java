/*
 * Builds a JSON array of sellable items for the current user, one object per row with short keys.
 * fetch_products_type picks the sources: 1 or 2 adds warehouse stock items when permission 53 is
 * held, and 0 or 2 adds service items when permission 54 is held. The parts are joined with union
 * all and wrapped in an outer select. Each row's optional fields depend on permissions and session
 * settings. If no part applies, the reply is an empty array.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the warehouse and product items available for sale as a JSON array,
 * used by the offline invoicing page.
 */

@WebServlet(name = "InvoiceSalesItemsPopJS_offline", urlPatterns = {"/InvoiceSalesItemsPopJS_offline", "/InvoiceSalesItemsPopJS_offline.jsp"})
public class InvoiceItemsPopJsServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);

        StringBuilder sb = new StringBuilder();
        ApplicationHelper.appendText(sb, "[");

        final String locationID = session.getLocationId() + "";
        int lastupdate_past = 0;
        // lastupdate is read only when numeric, and a value of zero or less leaves the LastUpdate
        // filter out of both queries.
        if (ApplicationHelper.isNumeric(ApplicationHelper.getRawParam(request, "lastupdate"))) {
            lastupdate_past = ApplicationHelper.getIntParam(request, "lastupdate");
        }
        final int fetch_products_type = session.getFetchProductsType();
        // units in stock are left blank without permission 266
        final boolean exclude_already_collected = (!(session.hasPermission(266)) ? true : false);

        String qry_presql = "";
        String qry_presql_products = "";

        // Warehouse items
        if ((fetch_products_type == 1) || (fetch_products_type == 2)) {
            // Warehouse filters cover the session location, the extra location list if set,
            // enabled warehouses and status 1. The user ID is added only when the
            // UsersAttachedToWareHouse setting is 1.
            if (session.hasPermission(53)) {
                Map<String, String> filters = new HashMap<>();
                filters.put("LocationID", locationID);
                if (ApplicationHelper.isNotEmpty(session.locationIds)) {
                    filters.put("LocationIDs", session.locationIds);
                }
                filters.put("WareHouseEnabled", "1");
                filters.put("Status", "1");
                if (session.getIntSetting("UsersAttachedToWareHouse") == 1) {
                    filters.put("AllowedUserID", session.getUserId() + "");
                }

                if (lastupdate_past > 0) {
                    filters.put("LastUpdate", lastupdate_past + "");
                }
                qry_presql += " SELECT " + SqlBuilder.offlineStockItemsQuery(filters);
            }

        }

        // Product items
        if ((fetch_products_type == 0) || (fetch_products_type == 2)) {
            if (session.hasPermission(54)) {
                Map<String, String> filters = new HashMap<>();
                // Service items are limited to the session location only when the session is
                // location-bound.
                if (session.isLocationBound()) {
                    filters.put("LocationID", session.getLocationId() + "");
                }
                if (lastupdate_past > 0) {
                    filters.put("LastUpdate", lastupdate_past + "");
                }
                qry_presql_products += " SELECT " + SqlBuilder.offlineServiceItemsQuery(filters);
            }
        }

        String fs = "";
        // When both parts exist they are joined by union all; otherwise at most one is non-empty
        // and plain concatenation keeps it.
        if (!qry_presql.isEmpty() && !qry_presql_products.isEmpty()) {
            qry_presql = qry_presql + " union all " + qry_presql_products;
        } else {
            qry_presql = qry_presql + qry_presql_products;
        }
        if (!qry_presql.isEmpty()) {
            // Wraps the combined statement as one derived table named coresql, so all rows are
            // read with a single select.
            qry_presql = "SELECT * FROM (" + qry_presql + ") as `coresql`";
            QueryResult slct = db.executeQuery(qry_presql);
            int ii = 0;
            while (slct.next()) {
                ii++;
                // The first object gets a leading space and each later one a comma, so the array
                // never has a trailing comma.
                if (ii != 1) {
                    fs = ",";
                } else {
                    fs = " ";
                }
                ApplicationHelper.appendText(sb, fs);
                // i joins Type and ID with an underscore, so Type 2 and ID 12 give 2_12. bv turns
                // a list such as a, b into " bc_a bc_b" after trimming each part. s, pv and rcp
                // stay empty unless their session setting equals 1.
                ApplicationHelper.appendText(sb, "{\"i\":\"" + slct.getString("Type") + "_" + slct.getString("ID") + "\" "
                        + ",\"b\":\"" + ApplicationHelper.escapeJson(slct.getString("Barcode")) + "\" "
                        + ",\"bv\":\"" + (ApplicationHelper.isNotEmpty(slct.getString("BarcodeVaried")) ? ApplicationHelper.escapeJson(" bc_" + Arrays.stream(slct.getString("BarcodeVaried").split(",")).
                                               map(String::trim).collect(Collectors.joining(" bc_"))) : "") + "\" "
                        + ",\"n\":\"" + ApplicationHelper.escapeJson(slct.getString("Name")) + "\" "
                        + ",\"pg\":\"" + ApplicationHelper.formatMoney(slct.getDoubleValue("SellingPriceGlobal")) + "\" "
                        + ",\"p\":\"" + ApplicationHelper.formatMoney(slct.getDoubleValue("SellingPrice")) + "\" "
                        + ",\"cs\":\"" + session.getCurrencySymbol(slct.getInt("Currency")) + "\" "
                        + ",\"u\":\"" + (exclude_already_collected ? "" : ApplicationHelper.formatMoney(slct.getDoubleValue("UnitsInStock"))) + "\" "
                        + ",\"w\":\"" + slct.getString("WID") + "\" "
                        + ",\"wh\":\"" + ApplicationHelper.escapeJson(slct.getString("WareHouse")) + "\" "
                        + ",\"t\":\"" + slct.getString("Taxable") + "\" "
                        + ",\"m\":\"" + ApplicationHelper.escapeJson(slct.getString("Measure")) + "\" "
                        + ",\"mc\":\"" + ApplicationHelper.escapeJson(slct.getString("MeasureC")) + "\" "
                        + ",\"s\":\"" + ((session.getIntSetting("AllowWholeSalePriceSwitching") == 1) ? slct.getString("SDiscount") : "") + "\" "
                        + ",\"pv\":\"" + ((session.getIntSetting("AllowSellingPriceVariation") == 1) ? ApplicationHelper.escapeJson(slct.getString("PriceVariations")) : "") + "\" "
                        + ",\"rcp\":\"" + ((session.getIntSetting("AllowRCustomerPrice") == 1) ? slct.getString("RCustomerPrice") : "") + "\" "
                        + ",\"ps\":\"" + slct.getString("PSID") + "\" "
                        + ",\"ti\":\"" + ApplicationHelper.escapeJson(slct.getString("ThumbImage")) + "\" "
                        + ",\"d\":\"" + ApplicationHelper.escapeJson(slct.getString("Description")) + "\" "
                        + ",\"c\":\"" + ApplicationHelper.escapeJson(slct.getString("Category")) + "\" "
                        + ",\"cid\":\"" + slct.getString("CategoryID") + "\" "
                        + "}");
            }
            slct.release();
        }
        // The closing bracket is written even when no query ran, which gives [].
        ApplicationHelper.appendText(sb, "]");
        ApplicationHelper.setJsonHeaders(response);
        ApplicationHelper.writeOutput(response.getWriter(), sb);
    }

    @Override
    public String getServletInfo() {
        return "InvoiceSalesItemsPopJS_offline";
    }  //getServletInfo

}
