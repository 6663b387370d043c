/*
 * Renders a read-only HTML detail view of one fixed asset, chosen by the ID request parameter.
 * Only the default render mode builds content; modes 1 to 5 leave the body empty. The asset row
 * comes from SqlBuilder.fixedAssetQuery and drives the table of fields. When ApprDepr is 1 the
 * view adds depreciation settings, a current value and a chart built from fixedassets_depre rows.
 * Assets with Status 1 also get links to the dispose page and to Fin_FixedAssetsDel, the delete
 * servlet, both carrying the same ID.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_FixedAssetsDetails",urlPatterns = {"/Fin_FixedAssetsDetails","/Fin_FixedAssetsDetails.jsp"})
public class FixedAssetsDetailsServlet extends ApplicationServlet {
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dc, UserSession us) {
		ApplicationHelper.checkAccess(request,response,us,dc);
		ApplicationHelper.checkAccess(request,us,dc,"522",true);
		ApplicationHelper.getScriptName(request);
		
		
		StringBuilder sb=new StringBuilder();
		int rpMode=ApplicationHelper.getRpMode(request,"rpMode");
		
		// Modes 1 to 5 fall through to break with an empty sb, so only the default branch queries
		// anything.
		switch(rpMode){
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				
				break;
			default:
				String ID=ApplicationHelper.getRequestString(request,"ID");

				// A missing ID writes the error into sb through appendAlerts, unlike the not-found
				// case below, which only sets the session message.
				if(ApplicationHelper.isEmpty(ID)){
					us.setErrorMessage(" Record not provided");
					ApplicationHelper.appendAlerts(sb,us);
					break;
				}
				
				Map<String, String> cols=new HashMap<String,String>();
				cols.put("ID",ID);
				
				// Only ID is put in the filter map, so the lookup is not restricted by location
				// here.
				QueryResult rs = dc.query("SELECT "+SqlBuilder.fixedAssetQuery(cols));
				
				// The result is released before breaking so the unmatched query is not left open.
				if(!rs.next()){
					us.setErrorMessage(ApplicationHelper.localizeCaption(us, "Record")
							+"  "
							+ApplicationHelper.localizeCaption(us,"not found"));
					rs.release();
					break;
				}
				// Starts at the acquisition cost; for depreciating assets it is reduced by
				// depreciation dated on or before today (UTC). For example, cost 1000 with 200
				// posted last year and 200 scheduled next year gives 800, shown as Current Value.
				double amt_depreciated=rs.getDoubleValue("Amount");
				
				if(rs.getInt("ApprDepr")==1){
					QueryResult rs2= dc.query("select sum(`Amount`) as `Depr` from `fixedassets_depre`" +
							" where `AssetID`="+rs.getString("ID")
						+" and `DepreciationDate`<=UTC_DATE()");
					rs2.next();					
					amt_depreciated-=rs2.getDoubleValue("Depr");
					rs2.release();
				}
				
				ApplicationHelper.appendHtml(sb,"<table class=\"table table-condensed table-striped\">"
						+"<tr>"
						+"<td colspan=\"2\" class=\"center\">           ");
				
				// The photo is only shown when the Photo column has a value, which is passed as
				// the ID to getClientRes.
				if(ApplicationHelper.hasValue(rs.getString("Photo"))){
					ApplicationHelper.appendHtml(sb,"<img  class=\" dynamicimage\" src=\"getClientRes?ID="+rs.getString("Photo")
					+"\"  alt=\"User Image\"  /> ");
				}
				ApplicationHelper.appendHtml(sb,   
				"                         </td>   \n"

				+"</tr>"
				+"<tr>"
				+"<td>"+ApplicationHelper.localizeCaption(us,"Fixed Asset ID")+": </td>"
				+"<td><span >"+rs.getString("ID")+"</span></td>"
				+"</tr>"
				+"<tr>"
				+"<td>"+ApplicationHelper.localizeCaption(us,"Status")+": </td>"
				+"<td><span >");
				
				// Only Status 1 counts as Active; every other value is shown as Disposed.
				if(rs.getInt("Status")==1){ApplicationHelper.appendHtml(sb,"Active");
				}else{ ApplicationHelper.appendHtml(sb,"Disposed");}
				
				ApplicationHelper.appendHtml(sb,
				"</span>     </td>"
				+"</tr>"
				+"<tr>"
				+"<td>"+ApplicationHelper.localizeCaption(us,"Location Base")+": </td>"
				+"<td><span >"+rs.getString("OfficeLocation")+"</span> </td>"
				+"</tr>"
				+"<tr>"
				+"<td>"+us.getDeptLabel()+":</td>"
				+"<td><span >"+rs.getString("Depts")+"</span> </td>"
				+"</tr>"
				+"<tr>"
				+"<td>"+ApplicationHelper.localizeCaption(us,"Catalog No")+": </td>"
				+"<td><span >"+rs.getString("CatalogNo")+"</span> </td>"
				+"</tr>"
				+"<tr>"
				+"<td>"+ApplicationHelper.localizeCaption(us,"Classification")+": </td>"
				+"<td><span >"+rs.getString("AssetClass")+"</span> </td>"
				+"</tr>"
				+"<tr>"
				+"<td>"+ApplicationHelper.localizeCaption(us,"Name/Make/Model")+": </td>"
				+"<td><span >"+rs.getString("MakeModel")+"</span> </td>"
				+"</tr>"
				+"<tr>"
				+"<td>"+ApplicationHelper.localizeCaption(us,"Manufacturer's Serial Number/Barcode")+": </td>"
				+"<td><span >  "+rs.getString("ManufacturerSN")+"</span> </td>"
				+"</tr>"
				+"<tr>"
				+"<td>"+ApplicationHelper.localizeCaption(us,"Vendor/Supplier")+": </td>"
				+"<td><span >  "+rs.getString("Vendor")+"</span>     </td>"
				+"</tr>"
				+"<tr>"
				+"<td>"+ApplicationHelper.localizeCaption(us,"Remarks")+": </td>"
				+"<td><span >"+rs.getString("Remarks")+"</span>     </td>"
				+"</tr>"
				
				+"<tr>"
				+"<td>"+ApplicationHelper.localizeCaption(us,"Date Registered")+": </td>"
				+"<td><span >"+ApplicationHelper.formatDateTime(us.dateFormat,us.getTimeZone(),rs.getString("DateTime"))+"</span>     </td>"
				+"</tr>"
						
				+"<tr>"
				+"<td>"+ApplicationHelper.localizeCaption(us,"Registered By")+": </td>"
				+"<td><span > "+rs.getString("UserID")+"</span>   </td>"
				+"</tr>"
				+"<tr>"
				+"    <td>"+ApplicationHelper.localizeCaption(us,"Date Purchased")+": </td>"
				+"    <td><span >"
				+ApplicationHelper.formatDatePurchased(us.dateFormat,us.getTimeZone(),rs.getString("DatePurchased"),ApplicationHelper.parseDate(rs.getString("DateTime")))
				+"</span> </td>"
				+"</tr>"
				+"<tr>"
				+"<td>"+ApplicationHelper.localizeCaption(us,"Acquisition Cost(Amount)")+": </td>"
				
				+"<td><span >"+us.getCurrencyPrefix()+ApplicationHelper.formatDecimal(rs.getDoubleValue("Amount"),2)
				+"</span> </td>"
				+"</tr>"
				+"<tr>"
				+"<td>"+ApplicationHelper.localizeCaption(us,"Value Depreciates")+": </td>"
				+"<td>"
				+"     <select disabled>"
				
				+"<option value=\"0\"");
				
				// The disabled select just displays ApprDepr; 0 marks NO and 1 marks Yes.
				if(rs.getInt("ApprDepr")==0) ApplicationHelper.appendHtml(sb," selected");
				
			
				
				ApplicationHelper.appendHtml(sb," >"+ApplicationHelper.localizeCaption(us,"NO")+"</option>"
				+"<option value=\"1\"");
				
				if(rs.getInt("ApprDepr")==1) ApplicationHelper.appendHtml(sb," selected");
				
				ApplicationHelper.appendHtml(sb," >"+ApplicationHelper.localizeCaption(us,"Yes")+"</option>"
				+"     </select> "
				+"</td>"
				+"</tr>");
				
				// The whole depreciation block, including the chart, appears only for assets whose
				// ApprDepr is 1.
				if(rs.getInt("ApprDepr")==1){
					ApplicationHelper.appendHtml(sb,
					 "<tr>"
					+"<td>"+ApplicationHelper.localizeCaption(us,"Depreciation Method")+": </td>"
					+"<td>"
					+"     <select disabled>"
					
					+"<option value=\"-1\"");
					
					// Method is compared as a string against -1, 0, 2 and 3, the only options
					// offered; any other value leaves no option marked selected.
					if(ApplicationHelper.matches(rs.getString("Method"),"-1")) ApplicationHelper.appendHtml(sb," selected");
						
					ApplicationHelper.appendHtml(sb," >"+ApplicationHelper.localizeCaption(us,"Not Applicable")+"</option>"
					+"<option value=\"0\"");
					
					if(ApplicationHelper.matches(rs.getString("Method"),"0")) ApplicationHelper.appendHtml(sb," selected");
					
					ApplicationHelper.appendHtml(sb," >SLN(Straight Line Depreciation)</option>"
					+"<option value=\"2\" ");
					
					if(ApplicationHelper.matches(rs.getString("Method"),"2")) ApplicationHelper.appendHtml(sb," selected");
					
					ApplicationHelper.appendHtml(sb,">DDB (Double Declining Balance)</option>"
					+"<option value=\"3\" ");
					
					if(ApplicationHelper.matches(rs.getString("Method"),"3")) ApplicationHelper.appendHtml(sb," selected");
					
					ApplicationHelper.appendHtml(sb,">SYD (Sum-of-years Digits Depreciation)</option>"
					+"     </select> </td></tr>"
					+"<tr><td>"
					+ApplicationHelper.localizeCaption(us,"Estimated Life Span in years")+": </td>"
					+"<td><span >  "+rs.getString("UsefullLIfeSpanYears")+"</span>     </td>"
					+"</tr>"
					+"<tr>"
					+"<td>"+ApplicationHelper.localizeCaption(us,"Years Spent")+": </td>"
					+"<td><span >  "+rs.getString("YearsSpent")+"</span>     </td>"
					+"</tr>"
					+"<tr>"
					+"<td>"+ApplicationHelper.localizeCaption(us,"Months Spent")+": </td>"
					+"<td><span >  "+rs.getString("MonthsSpent")+"</span>     </td>"
					+"</tr>"
					+"<tr>"
					+"<td>"+ApplicationHelper.localizeCaption(us,"Days Spent")+": </td>"
					+"<td><span >  "+rs.getString("DaysSpent")+"</span>     </td>"
					+"</tr>"
					+"<tr>"
					+"<td>"+ApplicationHelper.localizeCaption(us,"Current Value")+": </td>"

					+"<td><span >"+us.getCurrencyPrefix()+ApplicationHelper.formatDecimal(amt_depreciated,2)+"</span> </td>"
					+"</tr>"
					+"<tr>"
					+"<td>"+ApplicationHelper.localizeCaption(us,"Salvage Value")+": </td>"
					+"<td><span >"
					+us.getCurrencyPrefix()+ApplicationHelper.formatDecimal(rs.getDoubleValue("SalvageValue"),2)
					+"</span> </td>"
					+"</tr>"
					+"<tr>"
					+"<td colspan='2'>"
					
					+"<h5>"+ApplicationHelper.localizeCaption(us,"Depreciation Chart")+"</h5>"
					+"<table class=\"table table-condensed table-striped table-hover\">"
					+"<thead>"
					+"<tr>"
					+"<th>"+ApplicationHelper.localizeCaption(us,"SN")+"</th>"
					+"<th>"+ApplicationHelper.localizeCaption(us,"Date")+"</th>"
					+"<th>"+ApplicationHelper.localizeCaption(us,"Depreciation")+"</th>"
					+"<th>"+ApplicationHelper.localizeCaption(us,"Value Left")+"</th>"
					+"</tr>"
					+"</thead>"
					+"<tbody>");
					
					QueryResult rs2=dc.query("select * from `fixedassets_depre` where `AssetID`="+rs.getString("ID"));
					int rowNo=0;
					// Unlike amt_depreciated, this running balance subtracts every depreciation
					// row, including future-dated ones, in the order the query returns them. For
					// example, cost 1000 with rows of 300 and 300 gives Value Left 700 and then
					// 400.
					double remaining=rs.getDoubleValue("Amount");
					
					while(rs2.next()){
						remaining-=rs2.getDoubleValue("Amount");
					ApplicationHelper.appendHtml(sb,	 "<tr>"
						+"<td>"+(++rowNo)+"</td>"
						+"<td>"+rs2.getString("DepreciationDate")+"</td>"
						+"<td>"+ApplicationHelper.formatAmountText(rs2.getString("Amount"))+"</td>"
						+"<td>"+ApplicationHelper.formatMoney(remaining)+"</td>"
						+"</tr>");
					}
					
					rs2.release();
					ApplicationHelper.appendHtml(sb,	
					"</tbody></table>"
					+"</td>"
					+"</tr>");
				}
				
				
	   			
				
				ApplicationHelper.appendHtml(sb,"</table>");
				

				
				// Dispose and delete links are offered only for active assets, matching the delete
				// servlet's rejection of Status 0 records; the raw request ID is used in both
				// URLs.
				if(rs.getInt("Status")==1){
					
					ApplicationHelper.appendHtml(sb,"<div class=\"center\" >"
					
					+" <a class=\"btn btn-primary\" href=\"Fin_FixedAssetsDispose.jsp?_durl=1"
					+"&ID="
					+ID+"\">"+ApplicationHelper.localizeCaption(us,"SELL OR DISPOSE THIS ASSET")+"</a>"
					+" <a class=\"btn btn-danger\" confirmmsg='Are you sure you want to delete this Record' href=\"Fin_FixedAssetsDel.jsp?_durl=1"
					+"&ID="
					+ID+"\">"+ApplicationHelper.localizeCaption(us,"DELETE THIS ASSET-RECORD and reverse its account-entries")
					+"</a>"
					+"</div>");
				}
				
				ApplicationHelper.appendHtml(sb,"</div>                          ");
				
				
				
				// The asset result is released only after every column it feeds has been read.
				rs.release();
				
				
		}
		
			// Called in every mode, so modes 1 to 5 render an empty body under the same caption.
			ApplicationHelper.renderPage(request, response, dc, us, ApplicationHelper.localizeCaption(us,"View Fixed Asset Details"), sb,rpMode);
		
	}

	@Override
	public String getServletInfo() {
		return "Admin_UserDetails";
	}

}
