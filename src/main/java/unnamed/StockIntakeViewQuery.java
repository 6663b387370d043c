/*
 * Serves a query-builder page for raw-material stock intake records on top of BaseQueryServlet.
 * renderQuery replaces the incoming call code, caller name and title with this view's own values
 * and checks the same four module codes as StockIntakeView before handing off to the base class.
 * buildQuery reuses SqlBuilder.rawMaterialIntakeQuery with the same session template but passes
 * only location filters and an ordering flag. buildColumns lists the columns offered, with the
 * price columns gated on feature 243.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="RawM_StockIntakeView_Query",
        urlPatterns={"/RawM_StockIntakeView_Query","/RawM_StockIntakeView_Query.jsp"}
        )
public class StockIntakeViewQuery extends BaseQueryServlet {
    
    
    /*
 *   renderQuery()
 *   @Arguments:= 
 *              request: Client Request Object
 *              response: Client Response Object
 *              th:stringBuilder
 *              conn:Database Connection
 *              sn:Session
 *              call, caller, title: overwritten with this view's values
 *              ari, aso: passed through to the base query page
 */
@Override
public String renderQuery(HttpServletRequest request, HttpServletResponse response, StringBuilder th, DbConnection conn, UserSession sn, int call, String caller, String title, String ari, String aso){
    // The incoming call, caller and title are overwritten with 16, this servlet's name and a
    // translated title. ari and aso are passed on unchanged.
    call                        = 16;
    caller                      = "RawM_StockIntakeView_Query";
    title                       = ApplicationHelper.translate(sn,sn.getRawMaterialLabel())+" Stock-"+sn.getIntakeLabel()+" View ";
    // Same codes as the view page, checked before the base query page is rendered.
    ApplicationHelper.checkModulePrivilege(request, sn, conn, "124,126,125,127",true);

return super.renderQuery(request, response, th, conn,sn, call, caller, title, ari, aso);
}

@Override
public String buildQuery(HttpServletRequest request, StringBuilder tx, DbConnection conn, UserSession UserSession, String where) { 
    
    // Only the chosen location and the session's location list become filters here. Dates and the
    // other view filters are not passed.
    String LocationID=ApplicationHelper.getLocationId(request, UserSession, conn,"124,126");
    Map<String, String> pr = new HashMap<>();
    if(ApplicationHelper.hasValue(LocationID))   { pr.put("LocationID",LocationID);    }
    if(ApplicationHelper.hasValue(UserSession.locationIds)){ pr.put("LocationIDs",UserSession.locationIds);}    
    
    // Always sets the "orderby" key to "1", which the view page never sets.
    pr.put("orderby","1");
        

   // Returns the query body prefixed with "SELECT ", with no paging columns.
   return "SELECT "+SqlBuilder.rawMaterialIntakeQuery(UserSession.getQueryTemplate("StockIntakeEditLimit"),pr); 
    }

@Override
public List<ColumnDef>  buildColumns(DbConnection conn, UserSession UserSession, String where) {
    
    // Each ColumnDef gets the result column name, a display label and a type code such as N, T, D,
    // DT, NS or NF.
    List<ColumnDef> list = new ArrayList<>();

       list.add(new ColumnDef("ID","ID","N"));
       list.add(new ColumnDef("BatchRefNo","Batch/RefNo","T"));
       list.add(new ColumnDef("DatePurchased","Date Purchased","D"));
       list.add(new ColumnDef("DateRegistered","Date Registered","D"));
       list.add(new ColumnDef("DateRegistered_","Time Registered","DT"));
       list.add(new ColumnDef("StockID","StockID","N"));
       list.add(new ColumnDef("SupplierID",UserSession.getSupplierLabel()+" ID","N"));
       list.add(new ColumnDef("Supplier",UserSession.getSupplierLabel(),"T"));    
       list.add(new ColumnDef("RawMaterialID",ApplicationHelper.translate(UserSession,UserSession.getRawMaterialLabel())+"-ID","N"));
       list.add(new ColumnDef("RawMaterial",UserSession.getRawMaterialLabel(),"T"));    
       list.add(new ColumnDef("Measure","Measure","T"));
       list.add(new ColumnDef("Qty","Qty","NS"));
       list.add(new ColumnDef("Notes","Description","T"));
 
       list.add(new ColumnDef("WareHouseID",UserSession.getWarehouseLabel()+" ID","N"));
       list.add(new ColumnDef("WareHouse",UserSession.getWarehouseLabel(),"T"));       
       list.add(new ColumnDef("UserID","Registered By","N"));
  // Currency, unit price and amount are listed only with feature 243, matching the view page's
  // price rule.
  if(UserSession.hasFeature(243)){
       list.add(new ColumnDef("Currency","Currency","T"));
       list.add(new ColumnDef("UnitCostPrice","Unit Cost Price","NF"));
       list.add(new ColumnDef("Amount","Amount","NS"));
  }
      // The location columns are listed whatever the session's multi-location mode.
      list.add(new ColumnDef("LocationID",UserSession.getLocationLabel()+" ID","N"));
      list.add(new ColumnDef("OfficeLocation",UserSession.getLocationLabel(),"T"));
      
      
    return list;
}
@Override
public String getServletInfo() {
    return "RawM_StockIntakeView_Query";
}


}
