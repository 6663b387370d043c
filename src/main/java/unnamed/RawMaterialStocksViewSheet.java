/*
 * Builds a wide sheet of raw-material stock with one row per enabled raw material and one column
 * per enabled warehouse. Each cell holds a stock quantity, and a final column holds the row total.
 * Warehouses are loaded first to fix the column order, then materials are loaded. For each
 * material, `rawMaterialStockListQuery` is run and its rows are placed into columns by warehouse
 * ID. Modes 1 to 3 build the sheet, 4 and 5 output nothing, and other modes show a form with
 * location and raw-material pickers.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
		name = "RawM_StocksViewSheet",
		urlPatterns = {"/RawM_StocksViewSheet","/RawM_StocksViewSheet.jsp"}
)
public class RawMaterialStocksViewSheet extends ApplicationServlet {
	@Override
	public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession user) {
		PageHelper.checkAccess(request, response, user, db);
		PageHelper.checkModulePrivilege(request, user, db, "130,131", true);
		final String scriptName = PageHelper.getScriptName(request);
		final StringBuilder htmlBuffer = new StringBuilder("");
		final int rpMode = PageHelper.getIntParam(request,"rpMode");
		
		switch(rpMode) {
		case 4:
		case 5:
			break;
		case 1:
		case 2:
		case 3:

			final String locationId = PageHelper.getLocationId(request, user, db, "130");
			
			final String rawMaterialIds = PageHelper.hasValue(PageHelper.getRawParameter(request, "RawMaterialIDs"))?PageHelper.getParam(request,"RawMaterialIDs"):"";
			
			final StringBuilder wareHousesSQL = new StringBuilder(" select `ID`, `Name` from `warehouses` where `Enabled`=1 ");
			
			
			// `Long.parseLong` means a non-numeric `locationId` throws here rather than reaching
			// the query.
			if (PageHelper.isNonEmpty(locationId)) wareHousesSQL.append(" and `LocationID`=").append(Long.parseLong(locationId.trim()));
			if (PageHelper.isNonEmpty(user.locationIds)) wareHousesSQL.append(" and `LocationID` in (" + user.locationIds + ")");
			
			
			final QueryResult qr = db.query(wareHousesSQL.append(" order by `ID` asc").toString());
			final int wareHouseCount = db.count(qr);
			// With no warehouses there are no columns, so the buffer stays empty; the same applies
			// below when no materials match.
			if ( wareHouseCount==0 ) { qr.close(); break; }
			// `vLine1[n]` is the warehouse ID for sheet column `n+3`, in ascending ID order, and
			// it maps query rows to columns.
			final int[] vLine1 = new int[wareHouseCount];
			final StringBuilder rawmSQL = new StringBuilder(" select `ID`, `Name`,`Measure` from `rawmaterials` where `Status`=1 ");

			// only a plain list of numeric IDs is put into the query
			if (PageHelper.isNonEmpty(rawMaterialIds) && rawMaterialIds.matches("\\d+(\\s*,\\s*\\d+)*")) rawmSQL.append(" and `ID` in (").append(rawMaterialIds).append(")");
			final QueryResult rawmQr = db.query(rawmSQL.append(" order by `ID` asc").toString());
			final int j = db.count(rawmQr);
			if ( j==0 ) { rawmQr.close(); qr.close(); break; }
			
			// Row 0 is the header. With 2 warehouses, columns are RID, name, UM, warehouse 1,
			// warehouse 2 and Total, which is 6 in all.
			String[][] sheet = new String[j + 1][wareHouseCount + 4];
			sheet[0][0] = "RID";
			sheet[0][1] = user.getItemLabel()+" Name";
			sheet[0][2] = "UM";
			int i = -1;
			while ( qr.next() ) {
				i++;
				vLine1[i] = qr.getInt("ID");
				sheet[0][i + 3] = qr.getString("Name");
			}
			qr.close();
			sheet[0][wareHouseCount + 3] = "Total";
			// The filter map is shared across every per-material query. Only `RawMaterialID` is
			// overwritten on each pass.
			final Map<String, String> where = new HashMap<String, String>();
			where.put("UnitsInStock","0");
			if (PageHelper.isNonEmpty(locationId) )  {where.put("LocationID", locationId);}
			if (PageHelper.isNonEmpty(user.locationIds) )  {where.put("LocationIDs", user.locationIds);}
			where.put("WareHouseEnabled", "1");
			i = 0;
			while ( rawmQr.next() ) {
				i++;
				sheet[i][0] = rawmQr.getString("ID");
				sheet[i][1] = rawmQr.getString("Name");
				sheet[i][2] = rawmQr.getString("Measure");
				
				where.put("RawMaterialID", rawmQr.getString("ID"));
				
				QueryResult qr1 = db.query("SELECT " + SqlBuilder.rawMaterialStockListQuery(where));
				while ( qr1.next() ) {
					// Stock rows whose `WID` is not one of the listed warehouses get index -1 and
					// are skipped. Cells with no stock row keep their initial null.
					int d = PageHelper.indexOf(vLine1, qr1.getInt("WID"));
					if ( d >= 0 )
						sheet[i][d + 3] = PageHelper.formatDecimal(qr1.getDouble("UnitsInStock"),2);
				}
				qr1.close();
			}
			rawmQr.close();
			
			
			// Totals are summed from the already-formatted cells. For example, "2.00" and "3.50"
			// give a Total of "5.50".
			for ( int k=1; k < j + 1; k++) {
				double d = 0;
				for ( i = 3; i < wareHouseCount + 3; i++ ) {
					d += PageHelper.parseAmount(sheet[k][i]);
				}
				sheet[k][wareHouseCount + 3] = PageHelper.formatDecimal(d,2);
			}
			PageHelper.writeTable(htmlBuffer, PageHelper.buildTable(sheet,3),false,true,0);
			break;
			
		default:
			PageHelper.writeFormHeader(htmlBuffer,user,scriptName,new String[]{});
			PageHelper.writeLocationPicker(htmlBuffer,user,"130");
			PageHelper.writePickerField(htmlBuffer, user, "rawmaterialpicker", "RawMaterialIDs", "", PageHelper.translate(user,user.getItemLabel() + "(s)"),false);
			PageHelper.writePageFooter(htmlBuffer,user,scriptName);
		}
		PageHelper.sendPage(request, response, db, user, PageHelper.translate(user,"View") + " " + user.getItemLabel() + "-"
				+ PageHelper.translate(user,"Stocks") + " "+PageHelper.translate(user,user.getWarehouseLabel()) + "-"
				+PageHelper.translate(user,"Wide Sheet"), htmlBuffer, rpMode);
	}
	

	
	@Override
	public String getServletInfo() {
		return "RawM_StocksViewSheet";
	}
}
