/*
 * Lists stock batches that are in stock and expire within a chosen number of days. The location
 * comes from the request under module 102 and falls back to the session's location. The day count
 * comes from the dt parameter and defaults to 60. An inline form lets the user change both and
 * reloads this page. The SqlBuilder query is extended with conditions on stock, expiry date and
 * days remaining, and each result becomes a row with a supplier link.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_StockExpiryLevel", urlPatterns = {"/Dash_StockExpiryLevel", "/Dash_StockExpiryLevel.jsp"})
public class DashStockExpiryLevel extends ApplicationServlet {

    public DashStockExpiryLevel() {
    }

    // Writes the form and table header first, then runs the query and appends one row per batch
    // before sending the output.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession userSession) {
        QueryResult rsData;
        String strSql, strDays;
        ApplicationHelper.checkAccess(request, response, userSession, dbConnection);
        ApplicationHelper.checkModulesPrivilege(request, userSession, dbConnection, "102,103", false, false);
        final StringBuilder out = new StringBuilder();
        final String _FX = "";
        ApplicationHelper.getScriptName(request);
        String strLocId1 = "";
        strLocId1 = ApplicationHelper.getLocationId(request, userSession, dbConnection, "102");
        // A blank location from the request is replaced by the session's own location.
        if (ApplicationHelper.isBlank(strLocId1)) {
            strLocId1 = userSession.getLocationId() + "";
        }
        strDays = "60";
        // Only a numeric dt replaces the default, so a missing or non-numeric dt keeps the 60-day
        // window.
        if (ApplicationHelper.isNumeric(ApplicationHelper.getParam(request, "dt"))) {
            strDays = ApplicationHelper.getStringParam(request, "dt");
        }

        final Map qryParams = new HashMap<>();
        // On submit the form puts the input value and the selected location into dt. For example,
        // 30 with location 4 sends dt=30&LocationID=4, which the reload reads as two parameters.
        // Returning false stops the normal form submission.
        ApplicationHelper.appendHtml(out, "<form class=\"form-inline noformitevent\" onsubmit=\"var data=$$$('stockexpirelevel_input')+'&LocationID='+$(this).find('select.LocationID').val();pU.getData(this,'Dash_StockExpiryLevel.jsp?dt='+data); return false;\" style=\"margin:0;padding:0;display: inline;float:right;\">");
        ApplicationHelper.appendLocationSelect(out, userSession, strLocId1, "102");
        ApplicationHelper.appendHtml(out, "Days To Expire: <input type=\"text\" id=\"stockexpirelevel_input\" value=\"" + strDays + "\" size=\"3\" /> "
                + "<input type=\"submit\" class=\"btn btn-primary hide1\" value=\"Fetch\"/>"
                + "</form>"
                + "\t\t<table class=\"table table-condensed table-striped table-hover advtablesorter  removeifemptybody\">  \n"
                + "<thead>"
                + "   \t <tr>\t\t\t\t\n"
                + "<th>" + ApplicationHelper.translate(userSession, "Stock ID") + "</th>"
                + "<th  >" + userSession.getProductLabel() + "</th>"
                + "<th  >" + userSession.getWarehouseLabel() + "</th>"
                + "<th>" + ApplicationHelper.translate(userSession, "Units In Stock") + "</th>"
                + "<th>" + ApplicationHelper.translate(userSession, "Exp Date") + "</th>"
                + "<th>" + ApplicationHelper.translate(userSession, "Exp Days") + "</th>"
                + "<th>" + userSession.getSupplierLabel() + "</th>"
                + "    \n"
                + "</tr> \n"
                + "       </thead>"
                + "       <tbody>"
        );

        int iColor = 0, iDepts = 0;
        final String[] sRowColors = {"odd", "even"};
        if (ApplicationHelper.hasValue(strLocId1)) {
            qryParams.put("LocationID", strLocId1);
        }
        if (ApplicationHelper.hasValue(userSession.locationIds)) {
            qryParams.put("LocationIDs", userSession.locationIds);
        }
        // Status "1" is always set, alongside the optional location filters put just above.
        qryParams.put("Status", "1");
        // DATEDIFF(ExpireDate_, UTC_DATE()) ≤ days keeps batches that expire within the window and
        // also those already past expiry, which give a negative difference. With 60, a batch due
        // in 45 days or one that expired 5 days ago (−5) is listed. Rows with no stock or no
        // expiry date are excluded.
        strSql = "SELECT " + SqlBuilder.stockExpiryQuery(qryParams) + " and   `UnitsInStock`>0 and `ExpireDate_`  is not null  and DATEDIFF(`ExpireDate_`,UTC_DATE())<=" + strDays;
        rsData = dbConnection.query(strSql);
        while (rsData.next()) {
            // iColor flips before each row, so rows alternate starting with "even".
            if (iColor == 1) {
                iColor = 0;
            } else {
                iColor = 1;
            }
            iDepts++;
            // Units in stock are shown to two decimal places, and the supplier cell links to the
            // details page for SupplierID.
            ApplicationHelper.appendHtml(out, "<tr class=\"" + sRowColors[iColor] + "\">"
                    + "\t\t\t\t\t\t<td>" + rsData.getString("ID") + "</td>"
                    + "\t\t\t\t\t\t<td>" + ApplicationHelper.escapeHtml(rsData.getString("Product")) + "</td>"
                    + "\t\t\t\t\t\t<td>" + ApplicationHelper.escapeHtml(rsData.getString("WareHouse")) + "</td>"
                    + "\t\t\t\t\t\t<td>" + ApplicationHelper.formatNumber(rsData.getDouble("UnitsInStock"), 2) + "</td>"
                    + "\t\t\t\t\t\t<td>" + rsData.getString("ExpireDate") + "</td>"
                    + "\t\t\t\t\t\t<td>" + rsData.getString("DaysToExpire") + "</td>"
                    + "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + rsData.getString("SupplierID") + "\"  title=\"" + userSession.getSupplierLabel() + " Details: ID=" + rsData.getString("SupplierID") + "\"> " + ApplicationHelper.escapeHtml(rsData.getString("Supplier")) + "</a></td>"
                    + "\t\t\t\t\t\t</tr>       "
            );
        }
        rsData.close();
        ApplicationHelper.appendHtml(out, "</tbody>   \n     </table>  \n");

        ApplicationHelper.setHtmlHeaders(response);
        if (userSession.printMode) {
            ApplicationHelper.setCache5Minutes(response);
        }
        ApplicationHelper.writeOutput(response.getWriter(), out);
    }

    @Override
    public String getServletInfo() {
        return "Reports_PeriodicFsummaryDetails";
    }
}
