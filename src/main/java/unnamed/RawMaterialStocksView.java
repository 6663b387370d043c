/*
 * Serves a paged, filterable list of raw-material stock records, chosen by the `rpMode` request
 * parameter. Mode 1 renders an HTML table and mode 2 renders XML with the same rows. Mode 3 runs
 * the query but appends no rows or totals. Modes 4 and 5 add nothing, and any other value renders
 * the filter form. For the list modes, request parameters are collected into a `where` map. That
 * map goes to `SqlBuilder.rawMaterialStockListQuery`, and the paging object from
 * `PageHelper.createPaging` wraps the query. Each row then adds to a page-wide quantity sum and to
 * a per-currency stock-value total. The buffer always ends in `PageHelper.sendPage` together with
 * `rpMode`, so that call decides how the collected text is delivered.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
		name = "RawM_StocksView",
		urlPatterns = {"/RawM_StocksView","/RawM_StocksView.jsp"}
)
public class RawMaterialStocksView extends ApplicationServlet {
	@Override
	public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession user) {
		// Access and module-privilege checks run before any filter is read or any query is built.
		PageHelper.checkAccess(request,response,user,db);
		PageHelper.checkModulePrivilege(request,user,db,"130,131",true);
		final String scriptName = PageHelper.getScriptName(request);
		final StringBuilder htmlBuffer = new StringBuilder("");
		// The mode is read once and decides every later branch, both the switch below and the
		// repeated `rpMode==1`/`rpMode==2` tests inside the list case.
		final int rpMode = PageHelper.getIntParam(request,"rpMode");
		
		switch (rpMode) {
		case 1:
		case 2:
		case 3:
			
			final String locationId = PageHelper.getLocationId(request, user, db, "130");
			
			// With option 1, every price is multiplied by the row's `ToGCRate` and all values land
			// in currency bucket 0. With any other option, prices stay as stored and values are
			// totalled per the row's own `Currency`.
			final int currencyOption = PageHelper.getCurrencyOption(request);
			PageHelper.getExtraColumns(currencyOption);
			// Each filter falls back to an empty string when its parameter is absent, so the
			// `isNonEmpty` tests below leave it out of the query.
			final String stockId = PageHelper.hasValue(PageHelper.getRawParameter(request, "SID"))?PageHelper.getParam(request,"SID"):"";
			final String stockIntakeId = PageHelper.hasValue(PageHelper.getRawParameter(request, "StockIntakeID"))?PageHelper.getParam(request,"StockIntakeID"):"";
			final String stockAvailable = PageHelper.hasValue(PageHelper.getRawParameter(request, "StockAvailable"))?PageHelper.getParam(request,"StockAvailable"):"";
			final String supplier = PageHelper.hasValue(PageHelper.getRawParameter(request, "Supplier"))?PageHelper.getParam(request,"Supplier"):"";
			final String supplierId = PageHelper.hasValue(PageHelper.getRawParameter(request, "SupplierID"))?PageHelper.getParam(request,"SupplierID"):"";
			final String rawMaterial = PageHelper.hasValue(PageHelper.getRawParameter(request, "RawMaterial"))?PageHelper.getParam(request,"RawMaterial"):"";
			final String rawMaterialIds = PageHelper.hasValue(PageHelper.getRawParameter(request, "RawMaterialIDs"))?PageHelper.getParam(request,"RawMaterialIDs"):"";
			final String barcode = PageHelper.hasValue(PageHelper.getRawParameter(request, "Barcode"))?PageHelper.getParam(request,"Barcode"):"";
			final String wareHouseId = PageHelper.hasValue(PageHelper.getRawParameter(request, "WareHouseID"))?PageHelper.getParam(request,"WareHouseID"):"";
			final String currencyFilter = PageHelper.hasValue(PageHelper.getRawParameter(request, "Currency"))?PageHelper.getParam(request,"Currency"):"";
			final String categoryId = PageHelper.hasValue(PageHelper.getRawParameter(request, "CategoryID"))?PageHelper.getParam(request,"CategoryID"):"";
			final String status = PageHelper.hasValue(PageHelper.getRawParameter(request, "Status"))?PageHelper.getParam(request,"Status"):"";
			
			
			
			// Keys are the names that `SqlBuilder` understands, not the request names. For
			// example, `StockIntakeID` is sent under `LastSID`.
			final Map<String, String> where=new HashMap<String, String>();
			if ( PageHelper.isNonEmpty(stockId) ){
				where.put("StockID", stockId);
			}
			if ( PageHelper.isNonEmpty(stockAvailable) ) {
				where.put("StockAvailable", stockAvailable);
			} 
			if ( PageHelper.isNonEmpty(supplier) ) {
				where.put("Supplier", supplier);
			}
			if ( PageHelper.isNonEmpty(stockIntakeId) ) {
				where.put("LastSID", stockIntakeId);
			}
			if ( PageHelper.isNonEmpty(supplierId) ) {
				where.put("SupplierID", supplierId);
			}
			if ( PageHelper.isNonEmpty(locationId) ){
				where.put("LocationID", locationId);
			}
			// The session's own location list is added regardless of the chosen `locationId`, so
			// both can restrict the rows at once.
			if ( PageHelper.isNonEmpty(user.locationIds) ) {
				where.put("LocationIDs", user.locationIds);
			}
			if ( PageHelper.isNonEmpty(rawMaterial) )  {
				where.put("RawMaterial", rawMaterial);
			}
			if ( PageHelper.isNonEmpty(rawMaterialIds) )  {
				where.put("RawMaterialIDs", rawMaterialIds);
			}
			if ( PageHelper.isNonEmpty(barcode) )  {
				where.put("Barcode", barcode);
			}
			if ( PageHelper.isNonEmpty(wareHouseId) )  {
				where.put("WareHouseID", wareHouseId);
			}
			if ( PageHelper.isNonEmpty(currencyFilter) )  {
				where.put("Currency", currencyFilter + "");
			}
			if ( PageHelper.isNonEmpty(categoryId) )  {
				where.put("CategoryID", categoryId);
			}
			if ( PageHelper.isNonEmpty(status) ) {
				where.put("Status", status);
			}
			where.put("orderby","1");
			// `dr` supplies the column list placed after SELECT and a tail appended after the
			// filtered query. The combined `sql` is also handed to the page-navigation builders,
			// so they see the same query.
			final QueryParts dr = PageHelper.createPaging(request, user);
			final String selectSql = "SELECT " + dr.getColumns() + SqlBuilder.rawMaterialStockListQuery(where);
			final String sql = selectSql + " " + dr.tail;
			final QueryResult qr = db.query(sql);
			// `i` counts the rows on this page only. It becomes the XML `SN` and the Total Records
			// figure, so totals describe the current page rather than the whole result.
			int i = 0;
			double totalQuantitiesInStocks = 0;
			int hasPrice = 0;
			// Feature 243 switches on the price columns, the price arithmetic and the stock-value
			// totals together.
			if ( user.hasFeature(243) ) {
				hasPrice = 1;
			}
			if ( rpMode==1 ) {
				// Header columns must match the row cells built below in both order and
				// conditions: barcode, price pair, office and category. Otherwise the cells shift
				// under the wrong headings.
				PageHelper.appendOutput(htmlBuffer,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"+
					"<thead><tr><th class=\"notaggregateable\" st=\"1\">" + PageHelper.translate(user,"Stock") + " ID</th>" +
					"<th st=\"0\">" + PageHelper.translate(user,user.getItemLabel()) + "</th>" +
					(user.getBarcodeSetting()==1?"<th st=\"0\">" + PageHelper.translate(user,"Barcode") + "</th>":"") +
					"<th title=\"" + PageHelper.translate(user,"Status") + "\" st=\"0\" >Sts</th>" + // Status
					"<th class=\"aggregateable\" st=\"2\" >" + PageHelper.translate(user,"Qty") + "</th>" + // Qty In Stock
					((hasPrice==1)?
							"<th st=\"2\">" + PageHelper.translate(user,"Cost Price") + "</th>" +
							"<th class=\"aggregateable\" st=\"2\" >" + PageHelper.translate(user,"Stock Value") + "</th>":"") +
					"<th  st=\"0\">" + PageHelper.translate(user,user.getWarehouseLabel()) + "</th>"+
					(user.hasOfficeLocation()==1 ? "<th st=\"0\">" + PageHelper.translate(user,user.getOfficeLabel()) + "</th>" : "") +
					"<th st=\"3\">" +PageHelper.translate(user,"Last Stock Date")+"</th>" +
					"<th  st=\"0\" >" + PageHelper.translate(user,user.getSupplierLabel()) + "</th>"+
					(user.getIntSetting("UseProductsAttributes")==1 ?
							"<th st=\"0\">" + PageHelper.translate(user,user.getCategoryLabel()) + "</th>" : "") +
					""+"</tr>"+
					"</thead>" +
					"<tbody>");
			}
			
			// The XML root is opened with the page navigation, an `MO` flag and a `CanPrice` flag,
			// ahead of the row elements.
			if ( rpMode==2 ) {
				PageHelper.appendOutput(htmlBuffer,"<data>"+ // to XL

						PageHelper.pageNavXml(user, db, dr, sql)+

						"<MO>" + user.hasOfficeLocation() + "</MO>"+
						"<CanPrice>" + hasPrice + "</CanPrice>");
			}
			
			// Permission flags are worked out once before the loop, and each one controls whether
			// its action link is added to every row.
			int canTransfer = 0;
			if (user.hasFeature(132)) canTransfer = 1;
			int editPrice = 0;
			if ( user.hasFeature(124) ||
					user.hasFeature(125) ) editPrice = 1;
			int canReTurn = 0;
			if ( user.hasFeature(165) ) canReTurn = 1;
			int canPutInBin = 0;
			if ( user.hasFeature(168) ) canPutInBin = 1;
			int canAdjustStock = 0;
			if ( user.hasFeature(233) ) canAdjustStock = 1;
			// Holds one running stock-value total per currency key and is filled lazily inside the
			// loop.
			final Map<Integer,CurrencyTotals> totalValuesInStocks1 = new HashMap<Integer,CurrencyTotals>();
			while ( qr.next() ) {
				i++;
				totalQuantitiesInStocks += qr.getDouble("UnitsInStock");
			
				// Defaults apply when prices are hidden: currency 0 and rate 1. The currency is
				// still used for the XML `Currency` symbol in that case.
				int currency = 0;
				float fxRate = 1;
				if ( hasPrice == 1 ) {
					switch( currencyOption ){
						case 1:
							fxRate = qr.getFloat("ToGCRate");
							break;
						default:
							currency = qr.getInt("Currency");
							break;
					}
					
					
					// Worked examples of what lands in a bucket. With option 1, cost 2.5, quantity
					// 4 and `ToGCRate` 1.2, the value 12.0 goes into bucket 0. Otherwise, a row
					// with `Currency` 3 and the same cost and quantity adds 10.0 to bucket 3.
					CurrencyTotals curTotal = totalValuesInStocks1.get(currency);
					if ( curTotal==null ) {
						curTotal = new CurrencyTotals(currency);
						totalValuesInStocks1.put(currency, curTotal);
					}
					curTotal.add(2,qr.getDouble("UnitCostPrice") * qr.getDouble("UnitsInStock") * fxRate);
				}
				
				
				// Cells are emitted in the header's order. The first cell holds the stock ID with
				// a stock-card link, and the other action links are added only when their flags
				// are 1.
				if ( rpMode==1 ) {
					PageHelper.appendOutput(htmlBuffer,"<tr>" +
						"         <td>" +
							"\t\t" + qr.getString("ID") + "" +
							"                     <a href=\"RawM_StockCard.jsp?_durl=1&ID=" + qr.getString("ID") + "\" title=\"View " + user.getItemLabel() + " Stock Card/History\">" +
								"                   <img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />"+
							"                   </a>" +
							( canTransfer==1 ?
								"                   <a href=\"RawM_StockTransfer.jsp?_durl=1&ID=" + qr.getString("ID") + "\" title=\"Transfer " + user.getItemLabel() + " Stock to another " + user.getWarehouseLabel() + " ID:" + qr.getString("ID") + "\">" +
									"                   <img class=\"taskicon\" src=\"res/img/ico_export.gif\" alt=\"Transfer\" />"+
								"                   </a>"
							:"") +
							( canReTurn==1 ?
								"<a href=\"RawM_StockIntakeReturnOutward.jsp?_durl=1&ID=" +
									qr.getString("ID") + "\" title=\"Register qty returned to " + user.getSupplierLabel() + "\">" +
									"<img class=\"taskicon\" src=\"res/img/ico_import.gif\" alt=\"Return\" />"+
								"</a>"
							:"") +
							( canPutInBin==1 ?
								"<a href=\"RawM_StockBinReg.jsp?_durl=1&ID=" +
									qr.getString("ID") + "\" title=\"" + PageHelper.translate(user,"Transfer Stock to") + " " + PageHelper.translate(user,user.getWarehouseLabel()) + " " + PageHelper.translate(user,"Bin") + "\">" +
								"<img class=\"taskicon\" src=\"res/img/bin.png\" alt=\"To Bin\" />"+
								"</a>"
							:"") +
							( canAdjustStock==1 ?
								"<a href=\"RawM_StockAdj.jsp?_durl=1&ID=" +
									qr.getString("ID") + "\" title=\"" + PageHelper.translate(user,"Do Stock Adjustment") + " ID:" +
									qr.getString("ID") + "\">" +
									"<img class=\"taskicon\" src=\"res/img/stockadj.png\" alt=\"Adjust\" />"+
								"</a>"
							:"") +
						"</td>"+
						"<td>" + qr.getString("RawMaterial") + "</td>" +
						(user.getBarcodeSetting()==1? "<td>" + qr.getString("BarcodeG") + "</td>" : "") +
						"<td>" + (qr.getInt("Status")==1? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" :
																								"<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />")+ "</td>" +
						"<td>" + PageHelper.formatQuantity(qr.getDouble("UnitsInStock"), qr.getString("Measure")) + "</td>" +
						((hasPrice==1)?
							"<td>" +
									((editPrice==1) ?
										"<a href=\"" + "RawM_StockPriceEdit3.jsp?_durl=1&ID=" + qr.getString("ID") + "\" title=\"" +
										PageHelper.translate(user,"Edit the cost price of this stock item") + "\">" + PageHelper.formatAmountWithDefault(qr.getDouble("UnitCostPrice") * fxRate, user.getCurrencySymbol(currency),"0.0") + "</a>"
									:
										PageHelper.formatAmount(qr.getDouble("UnitCostPrice") * fxRate, user.getCurrencySymbol(currency))
									) +
							 	"</td>" +
								
								"<td>" + PageHelper.formatAmount(qr.getDouble("UnitCostPrice") * qr.getDouble("UnitsInStock") * fxRate, user.getCurrencySymbol(currency)) +
								"</td>" : "") +
								
								"<td>" + qr.getString("WareHouse") + "</td>" +
								(user.hasOfficeLocation()==1 ?
								"<td>" + qr.getString("OfficeLocation") + "</td>"
								: "") +
								"<td>" + PageHelper.formatDate(user.dateFormat,user.getLocale(),qr.getString("LastStockDate"),"") + "</td>"+
								"<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + qr.getString("SupplierID") + "\" title=\"Details of " +
									user.getSupplierLabel() + " with ID:" + qr.getString("SupplierID") + "\">" +
									"                " + qr.getString("SupplierName")+"</a>" + "</td>"+
								(user.getIntSetting("UseProductsAttributes")==1 ? "<td>" + qr.getString("Category") + "</td>" : "") +
								
							"</tr>");
					
				}

				// Each row becomes one `Result` element whose price attributes appear only when
				// `hasPrice` is 1. Dates use the same `formatDate` call as the HTML cells.
				if ( rpMode==2 ) { // to XL
					PageHelper.appendOutput(htmlBuffer,"<Result "+
							"SN=\"" + i + "\" " +
							"scriptname=\"" + PageHelper.getParam(request,"scriptname") + "\" " +
							"ID=\"" + qr.getString("ID") + "\" " +
							"ReOderLevel=\"" + qr.getString("ReOderLevel") + "\" " +
							"LastSID=\"" + qr.getString("LastSID") + "\" " +
							"Supplier=\"" + qr.getString("Supplier") + "\" " +
							"SupplierName=\"" + qr.getString("SupplierName") + "\" " +
							"RawMaterial=\"" + qr.getString("RawMaterial") + "\" " +
							"Measure=\" " + qr.getString("Measure") + "\" " +
							"CategoryID=\"" + qr.getString("CategoryID") + "\" " +
							"Category=\"" + qr.getString("Category") + "\" " +
							"SupplierID=\"" + qr.getString("SupplierID") + "\" " +
							"RawMaterialID=\"" + qr.getString("RID") + "\" " +
							"UnitsInStock=\"" + PageHelper.formatDecimal(qr.getDouble("UnitsInStock"),2) + "\" " +
							((hasPrice==1)?
							"UnitCostPrice=\"" + PageHelper.formatDecimal(qr.getDouble("UnitCostPrice") * fxRate,2) + "\" " +
							"StockValue=\"" + PageHelper.formatDecimal(qr.getDouble("UnitCostPrice") * qr.getDouble("UnitsInStock") * fxRate,2) + "\" " : "") +
							"Currency=\"" + user.getCurrencySymbol(currency) + " \" \n" +
							"WareHouse=\"" + qr.getString("WareHouse") + "\" " +
							"OfficeLocation=\"" + qr.getString("OfficeLocation") + "\" " +
							"LastStockDate=\"" + PageHelper.formatDate(user.dateFormat,user.getLocale(),qr.getString("LastStockDate"),"") + "\" " +
							"/>	");
				}

			}
			// The result is closed before the footers and totals are appended, because those steps
			// issue no further reads on it.
			qr.close();
			// The table body is closed before page navigation is appended, so the navigation sits
			// outside the table markup.
			if ( rpMode == 1 ) {
				PageHelper.appendOutput(htmlBuffer,"</tbody></table></div>");
				PageHelper.appendOutput(htmlBuffer, PageHelper.pageNavHtml(user, db, dr, sql));
			}

			if ( rpMode == 1 ){
				// Records and quantity are shown for this page only, since both come from the loop
				// over the paged result.
				PageHelper.appendOutput(htmlBuffer, PageHelper.buildPagedTotalsHeader(user,dr,PageHelper.translate(user,"Total") + " " + PageHelper.translate(user,"Records"),PageHelper.formatNumber((double)i)));
				PageHelper.appendOutput(htmlBuffer, PageHelper.buildTotalsHeader(user,PageHelper.translate(user,"Total Qty"),PageHelper.formatNumber(totalQuantitiesInStocks)));
			}
			// The XML totals mirror the HTML ones, but the quantity is written with
			// `formatDecimal` to 2 places rather than `formatNumber`.
			if ( rpMode == 2 )  {
				PageHelper.appendOutput(htmlBuffer,"<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + PageHelper.formatNumber((double)i) + "\"/>");
				PageHelper.appendOutput(htmlBuffer,"<Totals Currency=\"\" Name=\"Total " + user.getItemLabel() + " Stock Items\" Value=\"" +
						PageHelper.formatDecimal(totalQuantitiesInStocks,2) + "\"/>");
			}
			// One stock-value line is written per currency bucket. With option 1 there is just
			// bucket 0, and since this is a HashMap the order of several buckets is not fixed.
			if ( hasPrice == 1 ) {
				totalValuesInStocks1.forEach((k,v)->{
					if ( rpMode == 1 ){
						PageHelper.appendOutput(htmlBuffer,PageHelper.buildTotalsHeader(user,PageHelper.translate(user,"Sum (Stock Value)"),PageHelper.formatAmount(v.amount(2),user.getCurrencySymbol(v.currency()))));
					}
					if ( rpMode == 2 ){
						PageHelper.appendOutput(htmlBuffer,"<Totals " +
						"   Name=\"Sum (Stock Value)\"  Currency=\"" + user.getCurrencySymbol(v.currency()) + " \"" +""
								+ " Value=\"" + PageHelper.formatDecimal(v.amount(2),2) + "\"/> \n");
					}
					// Each bucket is reset after it is written, and the map is cleared afterwards.
					v.reset();v=null;
				});
				totalValuesInStocks1.clear();
			}  
			// Closes the `data` root opened before the rows.
			if ( rpMode == 2 ) PageHelper.appendOutput(htmlBuffer,"</data>");// to XL
			
			break;
			
		// Modes 4 and 5 leave the buffer empty, and the page is still sent with that empty buffer.
		case 4:
		case 5:
			break;
		default:
			// The filter form is the fallback for any mode not handled above. Text and lookup
			// fields are prefilled from the current request.
			PageHelper.writeFormHeader(htmlBuffer,user,scriptName,new String[]{});
			
			PageHelper.writeCurrencySelect(htmlBuffer,user,PageHelper.hasValue(PageHelper.getRawParameter(request, "Currency"))?PageHelper.getParam(request,"Currency"):"");
			
			PageHelper.writeLocationPicker(htmlBuffer,user,"130");
			
			PageHelper.writeTextField(htmlBuffer,user,"SID",PageHelper.hasValue(PageHelper.getRawParameter(request, "SID"))?PageHelper.getParam(request,"SID"):"",PageHelper.translate(user,user.getItemLabel()) + " " + PageHelper.translate(user,"Stock") + "-ID");
			

			
			// Option values 1, 2 and 3 are passed to the query as `StockAvailable`. This select is
			// not preset from the request.
			PageHelper.writeSelectField(
					htmlBuffer,user,
					PageHelper.translate(user,"Stock Availability Option"),
					"<select class=\"form-control\" name=\"StockAvailable\"><option value=''>"+ PageHelper.translate(user,"Any")+"</option>" +
					"<option value='1' >" + PageHelper.translate(user,"Stock Available") + "</option>" +
					"<option value='2' >" + PageHelper.translate(user,"Stock not Available") + "</option>" +
					"<option value='3' >" + PageHelper.translate(user,"Stock below Reorder-Level") + "</option>" +
					
					"</select>");
			
			PageHelper.writeTextField(htmlBuffer,user,"StockIntakeID",PageHelper.hasValue(PageHelper.getRawParameter(request, "StockIntakeID"))?PageHelper.getParam(request,"StockIntakeID"):"",PageHelper.translate(user,"Stock-Intake") + "-ID");
						
			// The raw-material picker always starts empty, whatever `RawMaterialIDs` the request
			// carries.
			PageHelper.writePickerField(htmlBuffer, user, "rawmaterialpicker", "RawMaterialIDs", "", PageHelper.translate(user,user.getItemLabel()) + "(s)",false);

			// "Enabled" is preselected when the `HideDisabledRecordsinViews` setting is 1.
			// Otherwise "Any" is first and so is the default.
			PageHelper.writeSelectField(
					htmlBuffer,user,
					user.getItemLabel() + " " + PageHelper.translate(user,"Status"),
					"<select class=\"form-control\" name=\"Status\"><option value=\"\">"+ PageHelper.translate(user,"Any")+"</option>" +
					"<option value=\"1\" " + (user.getIntSetting("HideDisabledRecordsinViews")==1?"selected":"") +" >" + PageHelper.translate(user,"Enabled") + "</option>" +
					"<option value=\"0\">" + PageHelper.translate(user,"Disabled") + "</option>" +
					"</select>");
			
			PageHelper.writeLookupField(htmlBuffer,user,"warehousepicker","WareHouseID", (PageHelper.hasValue(PageHelper.getRawParameter(request, "WareHouseID"))?PageHelper.getParam(request,"WareHouseID"):""), PageHelper.translate(user,user.getWarehouseLabel()) ,new String[]{});
			
			PageHelper.writeLookupField(htmlBuffer,user,"supplierpicker","SupplierID", (PageHelper.hasValue(PageHelper.getRawParameter(request, "SupplierID"))?PageHelper.getParam(request,"SupplierID"):""), PageHelper.translate(user,user.getSupplierLabel()) ,new String[]{});
						
			// Barcode and category filters appear under the same settings that add the barcode and
			// category columns in the table.
			if ( user.getBarcodeSetting()==1 ) PageHelper.writeTextField(htmlBuffer,user,"Barcode",PageHelper.hasValue(PageHelper.getRawParameter(request, "Barcode"))?PageHelper.getParam(request,"Barcode"):"",PageHelper.translate(user,"Barcode"));
			
			if (user.getIntSetting("UseProductsAttributes")==1) PageHelper.writeCategoryFilter(htmlBuffer, scriptName, user);
			
			PageHelper.writePageFooter(htmlBuffer,user,scriptName);
		}
		// Every branch reaches this call, so the title is built here once and `rpMode` is passed
		// so it can shape the response.
		PageHelper.sendPage(request, response, db, user, PageHelper.translate(user, "View " + user.getItemLabel() +"s in Stock"), htmlBuffer, rpMode);
	}

	
	@Override
	public String getServletInfo() {
		// Returns the same name as the servlet annotation.
		return "RawM_StocksView";
	}
}
