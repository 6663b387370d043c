/*
 * Renders the stock transfer list, chosen by the rpMode parameter. Modes 1 to 3 gather optional
 * filters from the request into a criteria map, build one paged SQL statement and run it. Mode 1
 * writes an HTML table and mode 2 writes XML, each followed by a record total; mode 3 runs the
 * query but writes no rows. Modes 4 and 5 add nothing, and any other value writes the filter form
 * whose field names match the parameters read in modes 1 to 3. Every mode ends by passing the
 * shared output buffer to ApplicationHelper.renderPage.
 */
package unnamed;

import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockTransferView", urlPatterns = {"/RawM_StockTransferView", "/RawM_StockTransferView.jsp"})
public class StockTransferViewServlet extends ApplicationServlet {
	
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection pObjDBConn, UserSession session) {
		// Access and permission are checked before any parameter is read or any query is run.
		ApplicationHelper.checkAccess(request,response,session, pObjDBConn);
		ApplicationHelper.checkPermission(request, session, pObjDBConn, "133", true);
		String lstrPageName = ApplicationHelper.getScriptName(request);
		String lstrXMLS = "";		
		QueryResult rstData;
		StringBuilder out = new StringBuilder();
		int lintMode=ApplicationHelper.getIntParam(request, "rpMode");			
		String rstrOrderBy;
		String lstrSQLForReport="";			
		switch (lintMode) {
						
			case 1:
			case 2:
			case 3:	
						String lstrStartDate = ApplicationHelper.getStartDate(request, session);
						String lstrStopDate = ApplicationHelper.getStopDate(request, session);
						// The date filter applies to DateTime unless the request names another
						// column through DateObject; the form below offers DateTime and
						// DateTransfered.
						String lstrDateObjectName="DateTime";
						if(ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "DateObject"))) {
							lstrDateObjectName=ApplicationHelper.getParamValue(request, "DateObject");
						}
						// Each optional filter falls back to "" when its parameter has no value,
						// so the isPresent checks further down leave it out of the criteria map.
						String transferId;
						if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ID"))) {
							transferId = ApplicationHelper.getParamValue(request, "ID");
						} else { 
							transferId = "";
						}
						String sourceStockId;
						if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "SSID"))) {
							sourceStockId = ApplicationHelper.getParamValue(request, "SSID");
						} else { 
							sourceStockId = "";
						}
						String destinationStockId;
						if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "DSID"))) {
							destinationStockId = ApplicationHelper.getParamValue(request, "DSID");
						} else { 
							destinationStockId = "";
						}
						String materialId;
						if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "RawMaterialID"))) {
							materialId = ApplicationHelper.getParamValue(request, "RawMaterialID");
						} else { 
							materialId = "";
						}
						String sLocID;
						if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "SourceLocationID"))) {
							sLocID = ApplicationHelper.getParamValue(request, "SourceLocationID");
						} else { 
							sLocID = "";
						}
						String dLocID;
						if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "DestLocationID"))) {
							dLocID = ApplicationHelper.getParamValue(request, "DestLocationID");
						} else { 
							dLocID = "";
						}
						String sourceWareHouseId;
						if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "SourceWareHouseID"))) {
							sourceWareHouseId = ApplicationHelper.getParamValue(request, "SourceWareHouseID");
						} else { 
							sourceWareHouseId = "";
						}
						String destinationWareHouseId;
						if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "DestWareHouseID"))) {
							destinationWareHouseId = ApplicationHelper.getParamValue(request, "DestWareHouseID");
						} else { 
							destinationWareHouseId = "";
						}
						// Only non-empty values become criteria. The request's ID goes in under
						// the key TransferID, while the other filters keep their parameter names.
						// For example, ID=42 with every other filter blank and no dates gives
						// {TransferID=42, DateObject=DateTime}.
						HashMap<String,String> searchCriteria=new HashMap<String,String>();

						if(ApplicationHelper.isPresent(transferId))
							searchCriteria.put("TransferID", transferId);
						if(ApplicationHelper.isPresent(sourceStockId))
							searchCriteria.put("SSID", sourceStockId);
						if(ApplicationHelper.isPresent(destinationStockId))
							searchCriteria.put("DSID", destinationStockId);
						if(ApplicationHelper.isPresent(sLocID))
							searchCriteria.put("SourceLocationID", sLocID);
						if(ApplicationHelper.isPresent(dLocID))
							searchCriteria.put("DestLocationID", dLocID);						
						if(ApplicationHelper.isPresent(sourceWareHouseId))
							searchCriteria.put("SourceWareHouseID", sourceWareHouseId);
						if(ApplicationHelper.isPresent(destinationWareHouseId))
							searchCriteria.put("DestWareHouseID", destinationWareHouseId);
						if(ApplicationHelper.isPresent(materialId))
							searchCriteria.put("RawMaterialID", materialId);
						if(ApplicationHelper.isPresent(lstrStartDate))
							searchCriteria.put("startDate", lstrStartDate);
						if(ApplicationHelper.isPresent(lstrStopDate))
							searchCriteria.put("stopDate", lstrStopDate);
						if(ApplicationHelper.isPresent(lstrDateObjectName))
							searchCriteria.put("DateObject", lstrDateObjectName);
						// The paging parts shape the statement: their select columns go between
						// "SELECT " and the transfer query, and their fromClause is appended after
						// one space. The full text is kept in lstrSQLForReport and is passed again
						// to the page navigation helpers.
						QueryParts qpParts = ApplicationHelper.createPaging(request, session);
						rstrOrderBy=qpParts.getSelectColumns();					
						lstrSQLForReport+="SELECT "+rstrOrderBy+ SqlBuilder.rawMaterialTransferQuery(session.getSetting("StockIntakeEditLimit"), searchCriteria);
						lstrSQLForReport+=" ";
						lstrSQLForReport+=qpParts.fromClause;				
						rstData = pObjDBConn.executeQuery(lstrSQLForReport);
						// Counts the rows read. It supplies the 1-based SN attribute in XML and
						// the total written after the loop.
						int lintRow=0;			

					// The two location headers appear only when the location mode is 1. The row
					// cells below use the same test, so headers and cells stay aligned.
					if(lintMode==1) {
						ApplicationHelper.appendOutput(out, "<div  class=\"scrolldiv table-responsive\">"
								+ "<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
								+ "<tr>"
								+ "<th class=\"notaggregateable\" st=\"1\">ID</th>"
								+ "<th class=\"aggdate\" st=\"4\" title=\"Date Transferred\">"+ApplicationHelper.translate(session, "Date Trans.")+"</th>"
								+ "<th st=\"0\" >" +session.getMaterialLabel()+ "</th>"
								+ "<th  class=\"aggregateable\" st=\"2\">"+ApplicationHelper.translate(session, "Qty")+"</th>"
								+ "             <th  title=\"Source Stock ID\" st=\"1\">SSID</th>"
								+ "<th st=\"0\" title=\"Source "+session.getWarehouseLabel()+"\">S. "+session.getWarehouseLabel()+"</th>"
								+ (session.getLocationMode()==1 ? "<th st=\"0\" title=\"Source "+session.getLocationLabel()+"\">S. "+session.getLocationLabel()+"</th>":"")
								+ "<th  title=\"Destination Stock ID\" st=\"1\">DSID</th>"
								+ "<th st=\"0\" title=\"Destination "+session.getWarehouseLabel()+"\">D. "+session.getWarehouseLabel()+"</th>"
								+ (session.getLocationMode()==1 ? "<th st=\"0\" title=\"Destination "+session.getLocationLabel()+"\">D. "+session.getLocationLabel()+"</th>":"")
								+ "<th title=\"Transfered By\" st=\"5\">"+ApplicationHelper.translate(session, "UserID")+"</th>"
								+ "<th class=\"aggdate\" st=\"4\">"+ApplicationHelper.translate(session, "Date Registered")+"</th>"
								+ "</tr>"
								+ "</thead>"
								+ "<tbody>");
					}
					if(lintMode==2) {
						// Opens the XML document with page navigation and the location mode in MO;
						// the matching closing tag is written after the loop.
						ApplicationHelper.appendOutput(out, "<data>"
								+ApplicationHelper.pageNavXml(session, pObjDBConn, qpParts, lstrSQLForReport)
								+ "<MO>"+session.getLocationMode()+"</MO>");
					}
					// Deletion is offered only when the session has module 132; this is checked
					// once here rather than on every row.
					String rstrEditable = "0";
					if(session.hasModule(132))
						rstrEditable="1"; 
					while(rstData.next()) {						
						lintRow++;
						String lstrDeleteLink="";
						// A delete link needs three things: module 132, a row whose Editable is 1,
						// and either the row's source location matching the user's location or
						// role 1. For example, a role-2 user at location 5 gets no link on a row
						// whose source location is 7.
						if(rstrEditable.equals("1") &&rstData.getInt("Editable")==1 && (rstData.getInt("SourceLocationID")==session.getLocationId()||session.getRole()==1)) {
							lstrDeleteLink="<a href=\"RawM_StockTransferDel.jsp?_durl=1&ID="+rstData.getString("ID")+"\" title=\"Delete  Material Stock-Transfer with ID:"+rstData.getString("ID")+"\">"
									+ "<i class=\"taskicon red fa fa-times \"  /></a>";
						}

						// The formatted quantity with units is used only in the HTML cell; the XML
						// output writes Qty as a plain number with 2 decimals.
						UnitConverter mc = new UnitConverter(1);
						String lstrQty = ApplicationHelper.formatQuantityWithUnits(
												rstData.getDouble("Qty"), 
												rstData.getString("Measure"),
												rstData.getString("MeasureC"),mc);
						if(lintMode==1) {							
						// The ID cell holds the print link and the optional delete link. Date
						// Transferred combines DateTransfered with DateTime_, while Date
						// Registered formats DateTime and DateTime_ joined by a space.
						ApplicationHelper.appendOutput(out, "<tr>"
											+"<td>" +rstData.getString("ID")
											+"<a href=\"RawM_StockTransferPrint.jsp?_durl=1&ID="+rstData.getString("ID")+"\" title=\"Material Stock Transfer Details ID:"+rstData.getString("ID")+"\" >"
											+ "<i class=\"taskicon fa fa-print\"  /></a>"
											+(lstrDeleteLink)+"</td>"
											+"<td>"+ApplicationHelper.formatDateTimePair(session.dateFormat, session.getLanguage(), rstData.getString("DateTransfered"), rstData.getString("DateTime_"))+"</td>"
											+"<td>"+ ApplicationHelper.escapeHtml(rstData.getString("RawMaterial"))+"</td>"
											+"<td>"+lstrQty+"</td>"
											+"<td>"+rstData.getString("SSID")+"</td>"
											+"<td>"+ApplicationHelper.escapeHtml(rstData.getString("SourceWareHouse"))+"</td>"
											+(session.getLocationMode()==1 ? "<td>"+ApplicationHelper.escapeHtml(rstData.getString("SourceOfficeLocation"))+"</td>":"")
											+"<td>"+rstData.getString("DSID")+"</td>"
											+"<td>"+ApplicationHelper.escapeHtml(rstData.getString("DestWareHouse"))+"</td>"
											+(session.getLocationMode()==1 ? "<td>"+ApplicationHelper.escapeHtml(rstData.getString("DestOfficeLocation"))+"</td>":"")
											+"<td>" +rstData.getString("UserID")+" : "+session.getUserName(rstData.getInt("UserID"))+"</td>"
											+"<td>"+ApplicationHelper.formatDate(session.dateFormat, session.getLanguage(),rstData.getString("DateTime")+" "+rstData.getString("DateTime_"))+"</td>"
												+"</tr>");
						}
						if(lintMode==2) {
							// Unlike the HTML row, the XML row always carries both location
							// attributes, whatever the location mode.
							ApplicationHelper.appendOutput(out, "<Result SN=\""+lintRow+"\" "
									+"ID=\""+rstData.getString("ID")+"\" "
									+"DateTransfered=\""+ApplicationHelper.formatDateTimePair(session.dateFormat, session.getLanguage(), rstData.getString("DateTransfered"), rstData.getString("DateTime_"))+"\" "
									+"DateTime=\""+ApplicationHelper.formatDate(session.dateFormat, session.getLanguage(),rstData.getString("DateTime")+" "+rstData.getString("DateTime_"))+"\" "
											+"RawMaterial=\""+ ApplicationHelper.escapeXml(rstData.getString("RawMaterial"))+"\" "
											+"Qty=\""+ApplicationHelper.formatDecimal(rstData.getDouble("Qty"), 2)+"\" "
											+"SSID=\""+rstData.getString("SSID")+"\" "
											+"SourceWareHouse=\""+ApplicationHelper.escapeXml(rstData.getString("SourceWareHouse"))+"\" "
											+"SourceOfficeLocation=\""+ApplicationHelper.escapeXml(rstData.getString("SourceOfficeLocation"))+"\" "
											+"DSID=\""+rstData.getString("DSID")+"\" "
											+"DestWareHouse=\""+ApplicationHelper.escapeXml(rstData.getString("DestWareHouse"))+"\" "
											+"DestOfficeLocation=\""+ApplicationHelper.escapeXml(rstData.getString("DestOfficeLocation"))+"\" "
											+"UserID=\""+rstData.getString("UserID")+"\" "
											+"/>"						
											+"\t");							
						}
					} 
					// The table is closed before page navigation and the total are added, and the
					// total is the number of rows read here.
					if(lintMode==1) {
						ApplicationHelper.appendOutput(out, "</tbody></table></div>");
						ApplicationHelper.appendOutput(out, ApplicationHelper.pageNavHtml(session, pObjDBConn, qpParts, lstrSQLForReport));					
						ApplicationHelper.appendOutput(out, ApplicationHelper.buildTotalsHeader(session, qpParts, ApplicationHelper.translate(session, "Total")+ " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatCount(lintRow)));
					}
					if(lintMode==2) {
						// Total Transfers carries the same row count, and the XML document is
						// closed after it.
						ApplicationHelper.appendOutput(out, "<Totals Currency=\"\" Name=\"Total Transfers\" Value=\""+ApplicationHelper.formatCount(lintRow)+"\"/>");
						ApplicationHelper.appendOutput(out, "</data>");
					}
					// Only modes 1 to 3 open a result set, so it is closed here before leaving the
					// case.
					rstData.close();	
					break;
		// Modes 4 and 5 leave the buffer empty, but the page is still rendered below.
		case 4:		
		case 5:
			break;		

		default:
						// The autosubmit menu option gets "1" when the request already carries
						// autosubmit, and "" otherwise.
						ApplicationHelper.writeMenuBar(out, session, lstrPageName,new String[]{"autosubmit",(ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "autosubmit")) ? "1" : "")});
						ApplicationHelper.writeFilters(request, out, session);
						// Date Registered is the radio button checked by default, which matches
						// the DateTime fallback used when the query runs.
						ApplicationHelper.appendFieldRow(out, session, ApplicationHelper.translate(session, "Date")+" "+ApplicationHelper.translate(session, "parameter")+" "+ApplicationHelper.translate(session, "to")+" "+ApplicationHelper.translate(session, "use")
							, "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+
								ApplicationHelper.translate(session, "Date Registered")
								+" &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTransfered\"  />"+ApplicationHelper.translate(session, "Date Transfered"));
						// The ID, stock-ID, material and warehouse pickers are filled again from
						// the request, so filters survive a reload; the two location pickers
						// always start empty.
						ApplicationHelper.appendPickerField(out, session,"ID", ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ID")) ? ApplicationHelper.getParamValue(request, "ID") : "",ApplicationHelper.translate(session, "Transfer")+"-ID");
						ApplicationHelper.appendPickerField(out, session,"SSID", ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "SSID")) ? ApplicationHelper.getParamValue(request, "SSID") : "", ApplicationHelper.translate(session, "Source")+" "+session.getMaterialLabel()+" Stock"+"-ID");
						ApplicationHelper.appendPickerField(out, session,"DSID", ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "DSID")) ? ApplicationHelper.getParamValue(request, "DSID") : "", ApplicationHelper.translate(session, "Destination")+" "+session.getMaterialLabel()+" Stock"+"-ID");			
						ApplicationHelper.appendPicker(out, session,"rawmaterialpicker" ,"RawMaterialID",ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "RawMaterialID")) ? ApplicationHelper.getParamValue(request, "RawMaterialID") : "",  ApplicationHelper.translate(session, session.getMaterialLabel()), new String[0]);
						ApplicationHelper.appendLocationPicker(out, session,"SourceLocationID","", "Source "+ApplicationHelper.translate(session, session.getLocationLabel()),false, (String) null);
						ApplicationHelper.appendPicker(out, session,"warehousepicker" ,"SourceWareHouseID",ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "SourceWareHouseID")) ? ApplicationHelper.getParamValue(request, "SourceWareHouseID") : "",  "Source "+ApplicationHelper.translate(session, session.getWarehouseLabel()), new String[0]);
						ApplicationHelper.appendLocationPicker(out, session,"DestLocationID","", "Destination "+ApplicationHelper.translate(session, session.getLocationLabel()),false, (String) null);
						ApplicationHelper.appendPicker(out, session,"warehousepicker" ,"DestWareHouseID",ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "DestWareHouseID")) ? ApplicationHelper.getParamValue(request, "DestWareHouseID") : "",  "Destination "+ApplicationHelper.translate(session, session.getWarehouseLabel()), new String[0]);						
						ApplicationHelper.writeFooterScripts(out, session, lstrPageName);
					break;
		}
		// The title and the renderPage call run after every branch of the switch, so all modes
		// share one output path.
		String lstrTitle=ApplicationHelper.translate(session, "View")+" "+session.getMaterialLabel()+" "+ApplicationHelper.translate(session, "Stock Transfers");
		ApplicationHelper.renderPage(request,response,pObjDBConn,session,lstrTitle,out,lintMode);			
	}

	@Override
	public String getServletInfo() {
		return "RawM_StockTransferView";
	}
}
