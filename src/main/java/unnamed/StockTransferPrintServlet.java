/*
 * Renders print-ready details for one or more stock-transfer records. The ID and IDs request
 * parameters become TransferID and TransferIDS filters for SqlBuilder.stockTransferQuery. Each
 * returned row adds its own table to the page, followed by a horizontal rule. Unlike the delete
 * page, no Editable or location filter is added, and access is checked with checkViewAccess. The
 * result set is closed before the page is rendered.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockTransferPrint", urlPatterns = {"/StockTransferPrint", "/StockTransferPrint.jsp"})
public class StockTransferPrintServlet extends ApplicationServlet {

   
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
       ApplicationHelper.checkAccess(request, response, session,db);
        // A view-level check is used here, since this page only reads data.
        ApplicationHelper.checkViewAccess(request,session, db, "106" , true);
         String scriptName = ApplicationHelper.getScriptName(request);
        String errorMesage="";
        StringBuilder out = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request,"rpMode");
       
        String ID = ApplicationHelper.getParamValue(request,"ID");
        
        
        
        String IDs = ApplicationHelper.getParamValue(request,"IDs");
        
        
         // Either filter, both or neither may be set; with neither, the map reaches the query
         // builder empty.
         Map<String, String> where =new HashMap<>();
                        if(ApplicationHelper.isNotEmpty(ID)){
                            where.put("TransferID",ID );
                            }

                        if(ApplicationHelper.isNotEmpty(IDs)){
                            where.put("TransferIDS",IDs );
                            }
        
        String sql = "SELECT " + SqlBuilder.stockTransferQuery(session.getSetting("StockIntakeEditLimit"), where);
        QueryResult rs= db.query(sql);
                    
                    // With zero matching rows the loop adds nothing, and the page renders with an
                    // empty body.
                    while (rs.next()) {
                        
                   
                // A converter is created for each row and used only to format that row's quantity
                // with its Measure and MeasureC units.
                UnitConverter converter=new UnitConverter(1);
                String qtyString=ApplicationHelper.formatQuantityWithUnits(rs.getDoubleValue("Qty"),rs.getString("Measure"),rs.getString("MeasureC"), converter);
               // Two dates are shown, DateTransfered and DateTime, and both carry the DateTime_
               // suffix. Office rows appear only when the location mode is 1. Transfered By shows
               // only the raw UserID, without the name lookup the delete page does.
               ApplicationHelper.appendHtml(out,"<table class=\"table table-condensed table-striped\" >"
                        + "<tr><td>"+ ApplicationHelper.localizeLabel(session,"Stock Transfer ID")+": </td><td><span >"+rs.getString("ID")+"</span> </td></tr>"
                        +"<tr><td>"+session.getItemLabel()+":</td><td><span >"+ApplicationHelper.escapeHtml(rs.getString("Product"))+"</span></td></tr>"
                        +"<tr><td>"+ ApplicationHelper.localizeLabel(session,"Quantity:  ")+"</td><td><span >"+qtyString+"</span></td></tr>"
                        +"<tr><td>"+ ApplicationHelper.localizeLabel(session,"Date/Time Transfered")+": </td><td><span >"+rs.getString("DateTransfered")+" "+rs.getString("DateTime_")+"</span></td></tr>"
                 +"<tr><td>"+ ApplicationHelper.localizeLabel(session,"Date/Time Registered")+": </td><td><span >"+rs.getString("DateTime")+" "+rs.getString("DateTime_")+"</span></td></tr>"
                        +"<tr><td></td><td></td></tr>" //Source
                        +"<tr><td>"+ ApplicationHelper.localizeLabel(session,"Source")+" "+ApplicationHelper.localizeLabel(session,"Stock ID")+":</td><td><span >  "+rs.getString("SSID")+"</span></td></tr>"
                        +"<tr><td>"+ ApplicationHelper.localizeLabel(session,"Source")+" "+session.getWarehouseLabel()+":</td><td><span >"+ApplicationHelper.escapeHtml(rs.getString("SourceWareHouse"))+"</span></td></tr>"
                         
                        +(session.getLocationMode()==1?"<tr><td>"+ ApplicationHelper.localizeLabel(session,"Source")+" "+session.getOfficeLabel()+":</td><td><span >"+ApplicationHelper.escapeHtml(rs.getString("SourceOfficeLocation"))+"</span></td></tr>":"")
                        +"<tr><td></td><td></td></tr>" //Destination
                        +"<tr><td>"+ ApplicationHelper.localizeLabel(session,"Destination")+" "+ApplicationHelper.localizeLabel(session,"Stock ID")+":</td><td><span >  "+rs.getString("DSID")+"</span></td></tr>"
                         +"<tr><td>"+ApplicationHelper.localizeLabel(session,"Destination")+" "+session.getWarehouseLabel()+":</td><td><span >"+ApplicationHelper.escapeHtml(rs.getString("DestWareHouse"))+"</span></td></tr>"
                +(session.getLocationMode()==1?"<tr><td>"+ApplicationHelper.localizeLabel(session,"Destination")+" "+session.getOfficeLabel()+":</td><td><span >"+ApplicationHelper.escapeHtml(rs.getString("DestOfficeLocation"))+"</span></td></tr>":"")
                        +"<tr><td></td><td></td></tr>" //End of Destination
                        
                        +"<tr><td>"+ApplicationHelper.localizeLabel(session,"Remarks")+": </td><td><span >"+ApplicationHelper.escapeHtml(rs.getString("Remarks"))+"</span></td></tr>"
                        +"<tr><td>"+ApplicationHelper.localizeLabel(session,"Transfered By")+": </td><td><span >"+rs.getString("UserID")+"</span></td></tr>"
                        +"</table> \n"
                        +"<hr/>");
                       
                   }// End of while loop
          // The result set is closed after the loop and before rendering.
          rs.closeAll();

       
        // All tables built in the loop are passed as a single body with the "Stock Transfer
        // Details" title.
        ApplicationHelper.renderPage(request, response, db, session,    ApplicationHelper.localizeLabel(session,"Stock Transfer Details"), out, rpMode);
    }

    
    // This name identifies the servlet.
    @Override
    public String getServletInfo() {
        return "StockTransferPrint";
    }

}
