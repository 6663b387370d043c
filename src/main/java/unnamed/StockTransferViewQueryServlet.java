/*
 * Serves the stock transfer list as a reusable query report. buildView checks permission and
 * delegates to BaseQueryServlet with this report's id, page name and title. buildSelectQuery
 * supplies the unfiltered transfer query, and getColumns describes the columns that query returns.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockTransferView_Query", urlPatterns = {"/RawM_StockTransferView_Query","/RawM_StockTransferView_Query.jsp"})
public class StockTransferViewQueryServlet extends BaseQueryServlet {

	@Override
	public String buildView(HttpServletRequest request,	HttpServletResponse response, StringBuilder out, DbConnection pObjDBConn,	UserSession session, int rpMode, String param1, String param2, String param3,String param4) {
		// Report id 18 is passed to the base class in the slot that otherwise carries rpMode, and
		// the page name and title take the places of param1 and param2; param3 and param4 pass
		// through unchanged.
		int lintReportID = 18;
		String lstrReportPage="RawM_StockTransferView_Query";
		String lstrReportTitle = ApplicationHelper.translate(session, session.getMaterialLabel())+" Stock Transfer View ";
		// The permission check runs before the base class builds anything, so a refused user gets
		// no report output.
		ApplicationHelper.checkPermission(request, session, pObjDBConn, "133", true);
		return super.buildView(request, response, out, pObjDBConn, session, lintReportID,lstrReportPage,lstrReportTitle,param3,param4);			
	}

	@Override
	public String buildSelectQuery(HttpServletRequest request, StringBuilder out, DbConnection pObjDBConn,UserSession session, String lstrDbName) {
		String lstrSQL = "";
		HashMap<String,String> searchCriteria=new HashMap<String,String>();
		// The criteria map is left empty, so no filters reach the builder; "SELECT " is joined
		// directly to the builder's text, which must therefore begin with the column list.
		lstrSQL+="SELECT "+SqlBuilder.rawMaterialTransferQuery(session.getSetting("StockIntakeEditLimit"), searchCriteria);			
		return lstrSQL;
	}

	@Override
	public List<ColumnDef> getColumns(DbConnection pObjDBConn,UserSession session, String lstrDbName) {
		List<ColumnDef> colDef = new ArrayList<>();
		// Each first argument is a column alias from the transfer query, the same names
		// StockTransferViewServlet reads from its rows; the second is the header text, with
		// material, warehouse and location headers taken from the session labels.
		colDef.add(new ColumnDef("ID", "ID", "N"));
		colDef.add(new ColumnDef("DateTransfered", "Date Transferred", "D"));
		colDef.add(new ColumnDef("DateTime", "Date Registered", "D"));
		colDef.add(new ColumnDef("DateTime_", "Time Registered", "DT"));
		colDef.add(new ColumnDef("RawMaterial", session.getMaterialLabel(), "T"));
		colDef.add(new ColumnDef("Qty", "Qty", "NS"));
		colDef.add(new ColumnDef("SSID", "Source Stock ID", "N"));
		colDef.add(new ColumnDef("SourceWareHouse", "Source "+session.getWarehouseLabel(), "T"));
		colDef.add(new ColumnDef("SourceOfficeLocation", "Source "+session.getLocationLabel(), "T"));
		colDef.add(new ColumnDef("DSID", "Dest Stock ID", "N"));
		colDef.add(new ColumnDef("DestWareHouse", "Dest "+session.getWarehouseLabel(), "T"));
		colDef.add(new ColumnDef("DestOfficeLocation", "Dest "+session.getLocationLabel(), "T"));
		colDef.add(new ColumnDef("UserID", "Done By", "N"));
		return colDef;
	}

	@Override
	public String getServletInfo() {
		return "RawM_StockTransferView_Query";
	}


}
