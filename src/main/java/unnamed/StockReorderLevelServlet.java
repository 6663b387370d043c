/*
 * Renders an HTML table of stock items that need reordering for one location, with the lowest
 * stock first. A location dropdown above the table reloads the same page with the chosen
 * LocationID through pU.getData. The query filters are gathered in a map and passed to
 * SqlBuilder.stockReorderLevelQuery. Each row shows escaped product, warehouse and supplier names,
 * with a link to the supplier details page. The HTML is buffered in response1 and written out
 * after the headers and optional caching are set.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_StockReoderLevel", urlPatterns = {"/Dash_StockReoderLevel", "/Dash_StockReoderLevel.jsp"})
public class StockReorderLevelServlet extends ApplicationServlet {
    
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)  {
        ApplicationHelper.checkAccess(request, response, session, db ); 
        // Access requires privilege on module list "102,103"; the call is made before any data is
        // read.
        ApplicationHelper.checkModulesPrivilege(request, session, db,"102,103", false, false); 
        // Variable declarations and initialization
        StringBuilder response1=new StringBuilder(); 
        String sql=""; 
        String scriptName=ApplicationHelper.getScriptName(request); 
        // Query parameters
        String locationId=ApplicationHelper.getLocationId(request,session,db,"102");   
        // When no location is given, the session's location is used, so the location string is
        // never empty after this block.
        if(ApplicationHelper.isNullOrEmpty(locationId)){
            locationId=session.getLocationId()+"";
        } 
        // The dropdown's onchange reloads this page with the selected location's value as
        // LocationID.
        ApplicationHelper.appendLocationSelect(response1, session, locationId, "102",
                "pU.getData(this,'Dash_StockReoderLevel.jsp?LocationID='+this.value); ");
        // Construct table headings
        ApplicationHelper.appendHtml(response1,"\t\t<table  class=\"table table-condensed table-striped table-hover advtablesorter  removeifemptybody\"   >  \n"+
        "<thead>   \t <tr>\t\t\t\t\n"+
        "<th>"+ApplicationHelper.translate(session, "Stock ID")+"</th>"+
        "<th  >"+session.getProductLabel()+"</th>"+
        "<th  >"+session.getWarehouseLabel()+"</th>"+ 
        "<th>"+ApplicationHelper.translate(session, "Units In Stock")+"</th>"+
        "<th>"+ApplicationHelper.translate(session, "Re-Order Level")+"</th>"+
        "<th>"+session.getSupplierLabel()+"</th>"+ 
        "    \n"+ 
        "</tr> \n"+
        "       </thead>"+
        "       <tbody>");
        // Execute the query and loop through records
        int i=0;
        // rowNo flips before each row is printed, so the first row gets "even", the second "odd",
        // and so on.
        int rowNo=0;
        String rowClass[]={"odd","even"};
        Map<String, String> insertSets = new HashMap<String, String>();  
        // Because of the fallback above, this check always passes and LocationID is always set.
        if(ApplicationHelper.isNotEmpty(locationId)){
            insertSets.put("LocationID",locationId);
        }   
        // The session's locationIds list is passed as a separate filter whenever it is non-empty.
        if(ApplicationHelper.isNotEmpty(session.locationIds)){
            insertSets.put("LocationIDs",session.locationIds);
        }   

        // Reorder and Status are fixed at "1" for every request; their meaning lives in the query
        // builder.
        insertSets.put("Reorder","1"); 
        insertSets.put("Status","1"); 
        // Ascending UnitsInStock puts the items closest to running out at the top of the table.
        QueryResult rs = db.query(sql="SELECT  "+ SqlBuilder.stockReorderLevelQuery(insertSets) +" order by `stocks`.`UnitsInStock` asc "); 
        while (rs.next()) {
            if(rowNo==1){
                rowNo=0;
            }else{
                rowNo=1;
            } 
            i++;
            // Print table rows
            ApplicationHelper.appendHtml(response1,"<tr class=\""+rowClass[rowNo]+"\">"+
            "\t\t\t\t\t\t<td>"+rs.getString("ID")+"</td>"+
            "\t\t\t\t\t\t<td>"+ApplicationHelper.escapeHtml(rs.getString("Product"))+"</td>"+
            "\t\t\t\t\t\t<td>"+ApplicationHelper.escapeHtml(rs.getString("WareHouse"))+"</td>"+ 
            "\t\t\t\t\t\t<td>"+(ApplicationHelper.formatNumber(rs.getDouble("UnitsInStock"),2))+"</td>"+
            "\t\t\t\t\t\t<td>"+rs.getString("ReOderLevel")+"</td>"+
		
            "<td><a href=\"Supp_Details.jsp?_durl=1&ID="+rs.getString("SupplierID")+"\""+ 
            "  title=\""+session.getSupplierLabel()+" Details: ID="+rs.getString("SupplierID")+"\">"+
            " "+ApplicationHelper.escapeHtml(rs.getString("Supplier"))+"</a></td>"+
		
            "\t\t\t\t\t\t</tr>       " );
        }
        rs.close(); 
        // Close the table and write outputs
        
        ApplicationHelper.appendHtml(response1,"</tbody>   \n"+
        "     </table>  \n");
        // Write output and set headers
        ApplicationHelper.setHtmlHeaders(response);
        // The five-minute cache header is added only when the session enables caching, and always
        // after the HTML headers are set.
        if(session.useCache) ApplicationHelper.setCache5Minutes(response); 
        ApplicationHelper.writeOutput(response.getWriter(),response1);
    } 
        
    @Override
    public String getServletInfo() {
        return "Reports_PeriodicFsummaryDetails";
    }
}
