/*
 * Lists the stock adjustment log with optional filters and paging. Modes 1–3 build a filter map
 * from request parameters and run one paged query. Mode 1 writes an HTML table, mode 2 writes an
 * XML <data> document, and mode 3 only runs the query. Each row gets a CanEdit flag from
 * permission 197, the row's Editable column and its location. Any mode outside 1–5 draws the
 * filter form. escapeMarkup protects text values placed into HTML cells and XML attributes.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
name = "StockAdjView",
urlPatterns = {"/StockAdjView", "/StockAdjView.jsp"}
)
public class StockAdjViewServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkAccess(request, session, db, "198", true);
        	String scriptName = ApplicationHelper.getScriptName(request);
        	String filter = "";
		StringBuilder pagebuffer = new StringBuilder();
        	int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
		switch (rpMode) {
			case 1:
			case 2:
				case 3:
					// Both dates come from the helper and are used as filters only when they have
					// a value.
					String _sd =  ApplicationHelper.getStartDate(request, session) ;
					String _ed =  ApplicationHelper.getStopDate(request, session) ;
					
					// The helper resolves the location filter, using permission code 102.
					String LocationID = ApplicationHelper.getLocationId(request,session, db, "102");
					Object location = null;
					String ID = "";
					String StockID = "";
					String Product = "";
					String ProductID = "";
					String WareHouseID= "";
					String UserID = "";
					
					// Each filter is copied only when its parameter is present; otherwise it stays
					// "" and is skipped by the hasValue checks below.
					if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "ID")) ) {
						ID = ApplicationHelper.getParamValue(request, "ID");
					}
					if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "StockID")) ) {
						StockID = ApplicationHelper.getParamValue(request, "StockID");
					}
					
					if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Product")) ) {
						Product = ApplicationHelper.getParamValue(request, "Product");
					}
					
					if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "ProductID")) ) {
						ProductID = ApplicationHelper.getParamValue(request, "ProductID");
					}
					
					if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "WareHouseID")) ) {
						WareHouseID = ApplicationHelper.getParamValue(request, "WareHouseID");
					}
					if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "UserID")) ) {
						UserID = ApplicationHelper.getParamValue(request, "UserID");
					}
					
					// These keys are read by SqlBuilder.stockAdjustmentQuery. The ProductID
					// parameter is stored under the key "PID", and the session's locationIds list
					// is added alongside any single LocationID.
					Map _wherevs = new HashMap();

					if(ApplicationHelper.hasValue(ID)){
						_wherevs.put("ID", ID);
					}
					if(ApplicationHelper.hasValue(LocationID)){
						_wherevs.put("LocationID", LocationID);
					}
					if(ApplicationHelper.hasValue(session.locationIds)){
						_wherevs.put("LocationIDs", session.locationIds);
					}
					
					if(ApplicationHelper.hasValue(StockID)){
						_wherevs.put("StockID", StockID);
					}
					
					if(ApplicationHelper.hasValue(ProductID)){
						_wherevs.put("PID", ProductID);
					}
					
					if(ApplicationHelper.hasValue(Product)){
						_wherevs.put("Product", Product);
					}
										
					if(ApplicationHelper.hasValue(WareHouseID)){
						_wherevs.put("WareHouseID", WareHouseID);
					}
					
					if(ApplicationHelper.hasValue(UserID)){
						_wherevs.put("UserID", UserID);
					}
					
					if(ApplicationHelper.hasValue(_sd)){
						_wherevs.put("startDate", _sd);
					}
					if(ApplicationHelper.hasValue(_ed)){
						_wherevs.put("stopDate", _ed);
					}
					_wherevs.put("orderby", "1");

					// The paging object supplies the leading select columns and a tail appended to
					// the query. SQL2 is the full paged statement, and it is also passed to the
					// page-navigation builders.
					QueryParts p = ApplicationHelper.createPaging(request, session);
					// The StockIntakeEditLimit setting is passed into the query builder, whose
					// result must provide the Editable column read below.
					String SQL = "SELECT " + p.getSelectColumns() + SqlBuilder.stockAdjustmentQuery(session.getSetting("StockIntakeEditLimit"),_wherevs);
					String SQL2 = SQL + " " + p.tail;
					QueryResult rs = db.executeQuery(SQL2);

					int rn = 0;
					// The office column is added only when office mode is 1; the row cells use the
					// same test so the columns stay aligned.
					if (rpMode == 1) {
					ApplicationHelper.appendHtml(pagebuffer, "<div  class=\"scrolldiv table-responsive\">" +
					"<table class=\"advtablesorter table table-condensed table-striped table-hover\" >" +
					"<thead><tr>" +
					"<th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">"+ApplicationHelper.translate(session, "Date/Time")+"</th>"+
					"<th  st=\"1\">"+ApplicationHelper.translate(session, "Stock")+" ID</th>"+
					"<th st=\"0\">"+ApplicationHelper.translate(session, session.getStockLabel())+"</th>"+
					"<th  class=\"aggregateable\" st=\"2\" title='Units In Stock Before Adjustment'>"+ApplicationHelper.translate(session, "USBA")+"</th>"+
					"<th  class=\"aggregateable\" st=\"2\">"+ApplicationHelper.translate(session, "Qty")+"</th>"+
					"<th  st=\"0\">"+ApplicationHelper.translate(session, "Type")+"</th>"+
					"<th  class=\"aggregateable\" st=\"2\" title='Units In Stock After Adjustment'>"+ApplicationHelper.translate(session, "USAA")+"</th>"+
					"<th class=\"notaggregateable\" st=\"0\">"+ApplicationHelper.translate(session, "Remarks")+"</th>"+
					"<th  st=\"0\">"+ApplicationHelper.translate(session, session.getWarehouseLabel())+"</th>"+
					(session.getOfficeMode()==1?"<th st=\"0\">"+ApplicationHelper.translate(session, session.getOfficeLabel())+"</th>":"")+
					"<th  st=\"1\">"+ApplicationHelper.translate(session, session.getUserLabel())+" ID</th>"+
					"</tr>" +
					"</thead>" +
					"<tbody>");
				       }
					// The XML root opens with the navigation data and the office mode in <MO>.
					if (rpMode == 2) {
						ApplicationHelper.appendHtml(pagebuffer, "<data>" + ApplicationHelper.pageNavXml(session,db,p,SQL2) +
                                "<MO>"+session.getOfficeMode()+"</MO>");
					}
					// Permission 197 is checked once, outside the row loop.
					int edit = 0;
					if(session.hasPermission(197)){
						edit=1;
					}
					while (rs.next()) {
						rn++;

						int CanEdit = 0;
						
						// A row can be edited only when permission 197 is held, the row is
						// Editable, and the row's location equals the session's or the user ID is
						// 1. For example, edit=1 and Editable=1 with row location 5 and session
						// location 3 give 1 for user 1 and 0 for user 2.
						if(edit==1 && rs.getInt("Editable")==1 && (rs.getInt("LocationID")==session.getLocationId() || session.getUserId()==1)){
							CanEdit=1;
						}

						if (rpMode == 1) {
							// Date and time columns are joined with a space before formatting, and
							// the delete link appears only when CanEdit is 1. The after-adjustment
							// figure is computed, not read from the database: with UnitsInStock 10
							// and Qty 4, Type 1 gives 6 and Type 0 gives 14.
							ApplicationHelper.appendHtml(pagebuffer,
                    "<tr><td>" + 
								rs.getString("ID") + ""+
                                ""+(CanEdit==1?"<a  href=\"StockAdjDel.jsp?_durl=1&ID="+rs.getString("ID")+"\" "+
                "title=\"Delete  Stock-Adjustment with ID:"+rs.getString("ID")+"\">"+
                "                   <i class=\"taskicon red fa fa-times \"  />"+
                "                   </a>":"")+"" +
                "\t</td>"+
				"<td>"+ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime")+" "+rs.getString("DateTime_")) +"</td>"+
								"<td>" + 

			"<a  href=\"StockCard.jsp?_durl=1&ID="+rs.getString("StockID")+"\" "+
								"title=\"View Stock Card/History :"+rs.getString("StockID")+"\">" +
								 "           "+rs.getString("StockID") + "" +
								"</a>"+"</td>"+
								"<td>" + escapeMarkup(rs.getString("Product")) +"</td>"+
								"<td>" + ApplicationHelper.formatNumber(rs.getDouble("UnitsInStock")) + "</td>"+
								"<td>" + ApplicationHelper.formatNumber(rs.getDouble("Qty")) + "</td>" +
								"<td>" + (rs.getInt("Type")==1?"Subtraction":"Addition") + "</td>"+
								"<td>" + ApplicationHelper.formatNumber(rs.getDouble("UnitsInStock")+((rs.getInt("Type")==1?-1:1)*rs.getDouble("Qty"))) + "</td>" +
								"<td>" + escapeMarkup(rs.getString("Remarks")) + "</td>"+
								"<td>" + escapeMarkup(rs.getString("WareHouse")) + "</td>"+
								(session.getOfficeMode()==1?"<td>" + escapeMarkup(rs.getString("OfficeLocation")) + "</td>":"")+
								"<td>" + rs.getString("UserID") + " : "+session.getUserName(rs.getInt("UserID")) + "</td>" +
								""+
								"</tr>");
						}

						// Quantity is fixed to 2 decimals here, while the HTML uses formatNumber.
						// OfficeLocation is always emitted in the XML, whatever the office mode.
						if (rpMode == 2) {
							ApplicationHelper.appendHtml(pagebuffer, "<Result SN=\"" + rn + "\" " +
								"scriptname=\"" + escapeMarkup(ApplicationHelper.getParamValue(request, "scriptname")) + "\" " +
								 "ID=\"" + (rs.getString("ID")) + "\" " +
								 "DateTime=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime")+" "+rs.getString("DateTime_")) +"\" "+
								 "StockID=\"" + ((rs.getString("StockID"))) + "\" " +
								 "Product=\"" + ((escapeMarkup(rs.getString("Product")))) + "\" " +
								 "ProductID=\"" + ((rs.getString("PID"))) + "\" " +
								 
								 "Qty=\"" + ((ApplicationHelper.formatDecimal(rs.getDouble("Qty"),2))) + "\" " +
								 
								  "Type=\"" + ((rs.getString("Type"))) + "\" " +
				"Remarks=\"" + (escapeMarkup(rs.getString("Remarks"))) + "\" ");
								
								ApplicationHelper.appendHtml(pagebuffer,"WareHouse=\"" + (escapeMarkup(rs.getString("WareHouse"))) + "\" " +
				"OfficeLocation=\"" + (escapeMarkup(rs.getString("OfficeLocation"))) + "\" " +
				"CanEdit=\"" + CanEdit + "\" "+
								 "UserID=\"" + (rs.getString("UserID")+" : "+session.getUserName(rs.getInt("UserID"))) + "\" "+
							"/>\t");
						}

					}
					rs.close();

					// rn counts the rows returned by SQL2, and that count is shown as the record
					// total.
					if (rpMode == 1) {
					ApplicationHelper.appendHtml(pagebuffer,"</tbody></table></div>");
					ApplicationHelper.appendHtml(pagebuffer,ApplicationHelper.pageNavHtml(session,db,p,SQL2));
					ApplicationHelper.appendHtml(pagebuffer,ApplicationHelper.buildTotalsHeader(session,p,ApplicationHelper.translate(session, "Total")+" "+ApplicationHelper.translate(session, "Records"),ApplicationHelper.formatNumber(rn)));

					}
					if (rpMode == 2) {
						// The totals element closes the list inside <data>, so it must precede the
						// closing tag.
						ApplicationHelper.appendHtml(pagebuffer,"<Totals Currency=\"\" Name=\"Total Stock-Adjustment Records\" Value=\"" + ApplicationHelper.formatNumber(rn) + "\"/>");
						ApplicationHelper.appendHtml(pagebuffer, "</data>");
					}
		  			
		  			break;
		// Modes 4 and 5 build no body.
		case 4:
		case 5:
			
			break;
		default:
			// autosubmit is carried forward as "1" only when the incoming parameter has a value.
			ApplicationHelper.writeFormHeader(pagebuffer, session, scriptName, new String[] {"autosubmit", ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "autosubmit"))?"1":""});
			ApplicationHelper.writeFilterFields(request, pagebuffer, session);
			ApplicationHelper.writeFormTitle(pagebuffer, session, scriptName);
			
			// Each picker is prefilled from the matching request parameter when present; the user
			// picker always starts empty.
			ApplicationHelper.writeLocationPicker(pagebuffer, session, ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "LocationID"))?ApplicationHelper.getParamValue(request, "LocationID"):"","102");
			
			ApplicationHelper.writeTextPicker(pagebuffer, session, "ID", ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "ID"))?ApplicationHelper.getParamValue(request, "ID"):"", ApplicationHelper.translate(session, "Stock Adjustment")+"-ID");
			ApplicationHelper.writeTextPicker(pagebuffer, session, "StockID", ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "StockID"))?ApplicationHelper.getParamValue(request, "StockID"):"", ApplicationHelper.translate(session, "Stock")+"-ID");
			
			ApplicationHelper.writePicker(pagebuffer, session, "warehousepicker", "WareHouseID", ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "WareHouseID"))?ApplicationHelper.getParamValue(request, "WareHouseID"):"", ApplicationHelper.translate(session, session.getWarehouseLabel()));
			
			ApplicationHelper.writePicker(pagebuffer, session, "productpicker", "ProductID", ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "ProductID"))?ApplicationHelper.getParamValue(request, "ProductID"):"", ApplicationHelper.translate(session, session.getStockLabel()));
			ApplicationHelper.writePicker(pagebuffer, session, "userpicker", "UserID", "", ApplicationHelper.translate(session, session.getUserLabel())+"-ID");
			
			ApplicationHelper.writeFormFooter(pagebuffer, session, scriptName);
			
		   break;
		}
	   // Every mode is wrapped by the common page renderer with the same title.
	   ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View Stock Adjustments"), pagebuffer, rpMode);
	}

	// String.valueOf turns null into the text "null". Each of the five special characters is
	// replaced while copying, so entities already written to the output are not escaped again. For
	// example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	private static String escapeMarkup(String value) {
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	// Returns the servlet's name, matching the name in the WebServlet annotation.
	@Override
	public String getServletInfo() {
		return "StockAdjView";
	}
}
