/*
 * Renders a dashboard table of active raw material stock lines flagged for reorder at the selected
 * location, with the lowest units in stock first. The location comes from getLocationId for module
 * "130" and falls back to the session's own location. Changing the select reloads this endpoint.
 * The location, the session's location list, Status 1 and Reorder 1 are passed as filters to
 * SqlBuilder, which produces the select list and conditions. Rows alternate between two classes,
 * and each supplier name links to its details page.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_RawMStockReoderLevel", urlPatterns = {
        "/Dash_RawMStockReoderLevel",
"/Dash_RawMStockReoderLevel.jsp"})
public class RawMaterialReorderLevelServlet extends ApplicationServlet {

    @Override
    @SneakyThrows

    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {		
        ApplicationHelper.checkAccess(request, response, session, conn);
        // Both module codes are checked in one call before any query runs.
        ApplicationHelper.checkModulesPrivilege(request, session, conn, "130,131", false, false);

        StringBuilder outp=new StringBuilder();
        String scriptname = "";
        String scriptName = ApplicationHelper.getScriptName(request);
        
        String LocationID = ApplicationHelper.getLocationId(request, session, conn,"130");
        // When no location is resolved, the session's own location ID is used, so the select and
        // the filter always receive a value.
        if (ApplicationHelper.isEmpty(LocationID)) {
            LocationID = session.getLocationId() + "";
        }

        // The select is tied to module "130" and reloads this endpoint with the chosen LocationID.
        ApplicationHelper.writeLocationSelect(outp, session, LocationID, "130", "pU.getData(this,'Dash_RawMStockReoderLevel.jsp?LocationID='+this.value); ");
        ApplicationHelper.appendHtml(outp,"\t\t<table    class=\"table table-condensed table-striped table-hover advtablesorter  removeifemptybody\" >  \n<thead>   \t <tr>"
                + "\t\t\t\t\n<th>" + ApplicationHelper.translate(session,"Stock ID") + "</th>"
                + "<th  >" + session.getRawMaterialLabel() + "</th>"
                + "<th  >" + session.getWarehouseLabel() + "</th>"
                + "<th>" + ApplicationHelper.translate(session,"Units In Stock") + "</th>"
                + "<th>" + ApplicationHelper.translate(session,"ReOrder Level") + "</th>"
                + "<th>" + session.getSupplierLabel() + "</th>"
                + "    \n" + "</tr> \n"
                + "       </thead>"
                + "       <tbody>");
        Map<String, String> filters = new HashMap<>();
        if (ApplicationHelper.isPresent(LocationID)) {
            filters.put("LocationID", LocationID);
        }
        if (ApplicationHelper.isPresent(session.locationIds)) {
            filters.put("LocationIDs", session.locationIds);
        }
        // These two filters are added on every request, unlike the location filters, which depend
        // on presence.
        filters.put("Status", "1");
        filters.put("Reorder", "1");
        // The sort is appended after the built text, so the lines nearest to running out come
        // first.
        String strSQL = "SELECT  " + SqlBuilder.rawMaterialReorderQuery(filters) +" order by `stocks_rawm`.`UnitsInStock` asc ";
        QueryResult rs = conn.query(strSQL);
        int ct = 0;
        int ctx = 0;
        String[] rowColors = new String[]{"odd", "even"};
        while (rs.next()) {
            // ctx flips before each row and starts at 0, so the first row gets rowColors[1]
            // ("even"), the second "odd", and so on.
            if (ctx == 1) {
                ctx = 0;
            } else {
                ctx = 1;
            }
            String rowcolor = rowColors[ctx];
            rowcolor = "<tr class=\"" + rowcolor + "\">";
            ct++;

            // Stock ID, supplier ID and reorder level are written as returned. Names are escaped
            // and UnitsInStock is shown with two decimals.
            ApplicationHelper.appendHtml(outp,rowcolor + "\t\t\t\t\t\t<td>" + rs.getString("ID") + "</td>"
                    + "\t\t\t\t\t\t<td>" + ApplicationHelper.escapeHtml(rs.getString("RawMaterial")) + "</td>"
                    + "\t\t\t\t\t\t<td>" + ApplicationHelper.escapeHtml(rs.getString("WareHouse")) + "</td>"
                    + "\t\t\t\t\t\t<td>" + ApplicationHelper.formatNumber(rs.getDecimal("UnitsInStock"), 2) + "</td>"
                    + "\t\t\t\t\t\t<td>" + rs.getString("ReOderLevel") + "</td>"
                    + "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\"  "
                    + "title=\"" + session.getSupplierLabel() + " Details: ID=" + rs.getString("SupplierID") + "\">"
                    + " " + ApplicationHelper.escapeHtml(rs.getString("Supplier")) + "</a></td>"
                    + "\t\t\t\t\t\t</tr>       ");
        }

        rs.release();
        ApplicationHelper.appendHtml(outp,"</tbody>   \n     </table>  \n");

        // The five-minute cache applies only when the session has cacheOutput set.
        ApplicationHelper.setHtmlHeaders(response);
        if (session.cacheOutput) {
            ApplicationHelper.setCache5Minutes(response);//set cache control
        }
        ApplicationHelper.writeOutput(response.getWriter(),outp);
    }

    @Override
    public String getServletInfo() {
        return "Reports_PeriodicFsummaryDetails";
    }
}
