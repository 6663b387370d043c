/*
 * Builds a service demand comparison page. In the default mode it emits a form with a
 * multi-service picker, currency, date range and grouping, plus a client `drawchart` function that
 * plots the returned table as a line chart. Modes 1 to 3 resolve the chosen services and split the
 * date range into periods with `DateUtils`. For every period and service they sum `Qty` through
 * `SqlBuilder.serviceDemandQuery`, fill a grid with one row per period and one column per service,
 * and pass it to `PageUtil.tableToHtml`. Before the ID list goes into an IN clause, `toIdList`
 * reduces it to plain numbers.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//============================
//Service Demand Compare
//===========
@SuppressWarnings({ "unused","static-access" })
@WebServlet(name = "Admin_ServDemandCompare", urlPatterns = { "/Admin_ServDemandCompare", "/Admin_ServDemandCompare.jsp" })
	public class DemandCompareServlet extends ApplicationServlet {
	
		@Override
		@SuppressWarnings("unchecked")
		public void renderPage(HttpServletRequest request, HttpServletResponse response,DbConnection db,UserSession session){
			PageUtil.prepareRequest(request,response,session,db);
			PageUtil.checkAccess(request,session,db,"66",true);
			String scriptName=PageUtil.getScriptName(request);
			String desc="";
			StringBuilder bhtml=new StringBuilder();
			int rpmode=PageUtil.getRpMode(request,"rpMode");
			QueryResult rs;
				switch(rpmode){
					case 1:
					case 2:
					case 3:
					String ServiceID=PageUtil.getStringParam(request,"ServiceID");
					int cidx=0;
					String sd;
					String ed;
					String LocationIDs=PageUtil.getLocationFilter(request,session,db);
					sd=PageUtil.getStartDate(request,session);
					ed=PageUtil.getStopDate(request,session); 
					// A blank start or stop date falls back to today, so leaving both empty yields
					// a single-day range.
					if(PageUtil.isBlank(sd)) sd=PageUtil.getToday();
					if(PageUtil.isBlank(ed)) ed=PageUtil.getToday();
					if(PageUtil.hasValue(PageUtil.getStringParam(request,"Currency"))){
							PageUtil.applyCurrency(request,"Currency");
					 }
					 // An explicit `LocationID` request parameter replaces the filter returned by
					 // `getLocationFilter`.
					 if(PageUtil.hasValue(PageUtil.getStringParam(request,"LocationID"))) LocationIDs=PageUtil.readStringParam(request,"LocationID");
					// Without a `ServiceID`, no query runs and nothing is appended for these
					// modes.
					if(PageUtil.isPresent(ServiceID)){
					String startDate=sd;
					String stopDate=ed;
							String Grouping=PageUtil.getStringParam(request,"Grouping");
							if(PageUtil.isBlank(Grouping)) Grouping="0"; 
							 String  WhereClause ="";
							 
							// `DateUtils` cuts the range into periods by `Grouping`. Its label,
							// start and stop arrays are index-aligned, and it is closed before any
							// demand query runs.
							DateUtils gpd=new DateUtils(startDate,stopDate,Grouping,db);
							String[] startdates =gpd.getLabels();
							String[] startdatesq =gpd.getStartDates();
							String[] enddatesq =gpd.getStopDates();
							gpd.close();
							Object gData=null;
							// The same normalized list feeds both the count and the name query, so
							// the column count matches the rows the name loop fills.
							String serviceIdList=toIdList(ServiceID);
							rs =db.query(" select count(`ID`) as `Data` from `services` where `ID` in ("+serviceIdList+")");
							  rs.next();
							// `cols` counts only IDs that exist in `services`, so an unknown ID
							// gets no column.
							int cols=rs.getInt("Data"); 
							int numdates=PageUtil.countPeriods(startdates); 
							rs.release();
							 // Row 0 is the header ("Dates", then the service names), and rows 1
							 // to `numdates` hold the periods. Column 0 holds the period label and
							 // column j holds service j-1. For example, 2 services over 3 periods
							 // gives a 4×3 array.
							 String[][] ccontent=new String[numdates+1][cols+1];
							 String[] cids=new String[cols];
							int cc=0;
							int ccx=0;
							ccontent[cc][0]="Dates";
							rs =db.query(" select `ID`, `Name` from `services` where `ID` in ("+serviceIdList+")");
							// `ccx` advances once per result row, which keeps `cids[j]` and header
							// column j+1 pointing at the same service.
							while(rs.next()){
							 ccx++;
							 cids[ccx-1]=rs.getString("ID");
							ccontent[cc][ccx]=rs.getString("Name");
							}
							rs.release();
							for(int irw=0;irw<numdates;irw++){
								 cc++; 
								ccontent[cc][0]=startdates[irw];
					// One query is issued per cell, so 3 periods × 2 services means 6 demand
					// queries.
					for(int icl=0;icl<cols;icl++){ 
								Map<String,String> __queryParams=new HashMap<String,String>();
								if(PageUtil.isPresent(LocationIDs)) __queryParams.put("LocationID",LocationIDs);
								 // The session's own location list is passed under a separate key
								 // from the page's `LocationID` filter.
								 if(PageUtil.isPresent(session.locationIds)) __queryParams.put("LocationIDs",session.locationIds);
								__queryParams.put("ServiceID",cids[icl]);
								__queryParams.put("startDate",startdatesq[irw]);
								__queryParams.put("stopDate",enddatesq[irw]);
								__queryParams.put("DateObject","DateTime");
								WhereClause=SqlBuilder.serviceDemandQuery(__queryParams); 
								// Wrapping the sum in `ifnull` turns a period with no demand into
								// 0 instead of NULL.
								rs =db.query("select ifnull(sum( `Qty` ),0) AS `Qty` , "+WhereClause);
								rs.next();
			ccontent[cc][icl+1]=rs.getInt("Qty")*1+"";
								rs.release();
								} 
								}
							 rs.release();
							PageUtil.appendWarningMessage(bhtml,PageUtil.tableToHtml(ccontent)); 
							 } 
					break;
					case 4:
					case 5: 
						break; 
						default:
							// This registers `drawchart` as the callback that runs once the report
							// data has loaded.
							PageUtil.writeCallbackScript(bhtml,session,scriptName,new String[] {"callback","pU.ps."+scriptName+".drawchart"});
							PageUtil.appendServicePicker(bhtml,session,"servicepicker","ServiceID","",PageUtil.translate(session,session.getServiceName())+"(s)",false,new String[] {});
							PageUtil.writeCurrencyField(bhtml,session,scriptName);
							PageUtil.addEmptyDateRange(bhtml,session);		
							PageUtil.appendSelectRow(bhtml,session,PageUtil.translate(session,"Aggregate By"),"<select class=\"form-control\" name=\"Grouping\" id=\""+scriptName+"Grouping\">"+PageUtil.buildPeriodOptions(session)+"</select>");		
							PageUtil.writeChartScripts(bhtml,session,scriptName);
							// The chart width is 96% of the enclosing `.mdicell-body` (or
							// `.content` when `pU.isbhtml`), never less than 700, and the height
							// is fixed at 500. The Y title gets the selected currency name
							// appended when a currency is set.
							PageUtil.appendHtml(bhtml,"                  <script> \t\t\t\t   pU.ps."+scriptName+".drawchart=function()\n"
									+"\t{\t\t\t\n"
									+"\t//alert('Draw chart caled');\n"
									+"\t//return;\n"
									+"\tvar titleY='Qty';\n"
									+"\tif($$$('"+scriptName+"CurrencyID')!=\"\") titleY+=' Invoiced ('+getelementattr($$('"+scriptName+"CurrencyID'),'valuename')+')';\n"
									+"var par=$('#"+scriptName+"charttarget');\n" 
									+"var ctable=$('#"+scriptName+"datatarget');\n"
									+"ctable.prepend('                      <h3 class=\"name underline\">"+PageUtil.translate(session,"Chart Table")+"</h3>  ');\n"
									+"var ccc='.mdicell-body';"  
									+"if(pU.isbhtml) ccc='.content';"
									+"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
									+" if(w<700) w=700;"
									+"var h=500;"
									+"  drawLineChart(\n"
									+"\t\t\t\t$('table',$('#"+scriptName+"datatarget')).eq(0)\n"
									+"\t\t\t\t,par.attr('id')\n"
									+"\t\t\t\t,w\n"
									+"\t\t\t\t,h\n"
									+"\t\t\t\n"
									+"\t\t\t\t,titleY\n"
									+"\t\t\t\t,'Date'\n"
									+"\t\t\t\t,'"+session.getServiceName()+" Demand Comparison'\n"
									+"\t\t\t\t\n"
									+"\t\t\t\t);\n"
									+"\t\t}\n"
									+"</script>  \n");
					
						break;
					}
		// Every mode, including 4 and 5 which add nothing, ends in the same `renderPage` call with
		// `rpmode` passed through.
		PageUtil.renderPage(request,response,db,session,session.getServiceName()+"s "+PageUtil.translate(session,"Demand Comparison"),bhtml,rpmode);
		 }
		 @Override
		 public String getServletInfo() {
			 return "Admin_ServDemandCompare";
		 }
		 // Splits on commas, trims each part, strips one pair of surrounding single quotes, skips
		 // empty or non-numeric parts and rejoins the parsed longs. For example, ` '12',
		 // 7,abc,,'3' ` becomes `12,7,3`. When nothing survives it returns `NULL`, so `IN (NULL)`
		 // matches no rows and the count query returns 0.
		 private static String toIdList(String ids){
			 StringBuilder sb=new StringBuilder();
			 for(String part:ids.split(",")){
				 String t=part.trim();
				 if(t.length()>1 && t.startsWith("'") && t.endsWith("'")) t=t.substring(1,t.length()-1).trim();
				 if(t.isEmpty()) continue;
				 long v;
				 try{
					 v=Long.parseLong(t);
				 }catch(NumberFormatException e){
					 continue;
				 }
				 if(sb.length()>0) sb.append(',');
				 sb.append(v);
			 }
			 return sb.length()>0 ? sb.toString() : "NULL";
		 }
	 }
