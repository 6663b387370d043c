/*
 * Serves the saved-query page for stock transfers. renderQueryPage checks module privilege "106"
 * and then passes menu id 14, the query id and the title to the base class; the rpMode, lang and
 * userName arguments are not passed on. buildSqlQuery returns the unfiltered transfer query.
 * defineColumns gives the result columns in display order, each as a field name, a heading and a
 * type code.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockTransferView_Query", urlPatterns = {"/StockTransferView_Query","/StockTransferView_Query.jsp"})
public class StockTransferViewQueryServlet2 extends BaseQueryServlet {

	@Override
	public String renderQueryPage(HttpServletRequest request, HttpServletResponse response, StringBuilder out,
			DbConnection conn, UserSession user, int rpMode, String lang, String clientIPAddress, String userName) {
		int menuId = 14;
		String queryId="StockTransferView_Query";
		String queryTitle=" Stock Transfer View ";
	       // The privilege check runs before the base class renders anything. The final true is
	       // passed to the helper as it stands.
	       ApplicationHelper.checkModulePrivilege(request, user, conn, "106",true);
		return super.renderQueryPage(request, response, out, conn, user, menuId,queryId, queryTitle, clientIPAddress);
	}
	@Override
	public String buildSqlQuery(HttpServletRequest request, StringBuilder out, DbConnection conn, UserSession user,
			String selectPart) {
		
		 Map<String,String> cl=new HashMap<String,String>();
		 // The criteria map is empty, so SqlBuilder gets no filters, order or date range. The
		 // selectPart argument is not used; the text returned always starts with "SELECT ".
		 return "SELECT "+(SqlBuilder.stockTransferQuery( user.getSetting("StockIntakeEditLimit"), cl));
	}
	
	@Override
	public List<ColumnDef>defineColumns(DbConnection conn, UserSession user, String selectPart) {
		
		// Each field name must match a column returned by stockTransferQuery. Product, warehouse
		// and location headings come from the user's own labels, for example "Source " plus the
		// warehouse label.
		List<ColumnDef> cols=new ArrayList<ColumnDef>();
		  
		cols.add(new ColumnDef("ID","ID","N"));
		
		 
		cols.add(new ColumnDef("DateTransfered","Date Transferred","D"));
		cols.add(new ColumnDef("DateTime","Date Registered","D"));
		cols.add(new ColumnDef("DateTime_","Time Registered","DT"));
		cols.add(new ColumnDef("Product",user.getProductLabel(),"T"));
		cols.add(new ColumnDef("Qty","Qty","NS"));
		cols.add(new ColumnDef("SSID","Source Stock ID","N"));
		cols.add(new ColumnDef("SourceWareHouse","Source "+user.getWarehouseLabel(),"T"));
		cols.add(new ColumnDef("SourceOfficeLocation","Source "+user.getLocationLabel(),"T"));
		cols.add(new ColumnDef("DSID","Dest Stock ID","N"));
		cols.add(new ColumnDef("DestWareHouse","Dest "+user.getWarehouseLabel(),"T"));
		cols.add(new ColumnDef("DestOfficeLocation","Dest "+user.getLocationLabel(),"T"));	
		cols.add(new ColumnDef("Remarks","Remarks","T"));
		cols.add(new ColumnDef("UserID","Done By","N"));
		return cols;
		
	}
	
	@Override
	public String getServletInfo() {
		return "StockTransferView_Query";
	}

}
