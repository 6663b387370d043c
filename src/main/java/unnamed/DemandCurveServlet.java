/*
 * Builds a demand curve page for one service. In the default mode it emits a form with a service
 * picker prefilled from the request, currency, date range and grouping, plus a client `drawchart`
 * function that plots the table as an area chart. Modes 1 to 3 emit a two-column Date/Qty table.
 * Without `Grouping`, a single query groups demand by calendar day. With `Grouping`, `DateUtils`
 * periods drive one summed query each. Both branches leave out rows whose quantity is zero, and
 * both close the table opened before the branch.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//============================	   
//Service Demand Curve
//===========
@SuppressWarnings({ "unused","static-access" })
@WebServlet(name = "Admin_ServDemandCurve", urlPatterns = { "/Admin_ServDemandCurve", "/Admin_ServDemandCurve.jsp" })
	public class DemandCurveServlet extends ApplicationServlet {
		
		@Override
		@SuppressWarnings("unchecked")
		public void renderPage(HttpServletRequest request, HttpServletResponse response,DbConnection db,UserSession session){
			PageUtil.prepareRequest(request,response,session,db);
			PageUtil.checkAccess(request,session,db,"65",true);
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
						String LocationIDs=PageUtil.getLocationFilter(request,session,db);
						String startDate=PageUtil.getStartDate(request,session);
						String stopDate=PageUtil.getStopDate(request,session);
						String __query="";
							
						// A blank date is first set to the literal `UTC_DATE()`. The ungrouped
						// branch then swaps it for today's date, while the grouped branch hands
						// the literal to `DateUtils` unchanged.
						if(PageUtil.isBlank(startDate)) startDate="UTC_DATE()";
						if(PageUtil.isBlank(stopDate)) stopDate="UTC_DATE()";
						if(PageUtil.hasValue(PageUtil.getStringParam(request,"Currency"))){
							PageUtil.applyCurrency(request,"Currency");
					 }
					// The header row uses the session's unit name. The `tbody` stays open until it
					// is closed after whichever branch runs.
					PageUtil.appendHtml(bhtml,"<table class=\"table table-condensed table-striped table-hover\" id=\""+scriptName+"charttable\">"
							+"<thead>"
							+"<tr>"
							+"    <th>"+PageUtil.translate(session,"Date")+"</th>"
							+"    <th>"+PageUtil.translate(session,session.getUnitName())+" Qty</th>"
							+"</tr>"
							+"</thead>"
							+"<tbody>");
						 	
															// An absent `Grouping` selects per-day output. Any
															// value at all switches to `DateUtils` periods.
															if(PageUtil.isBlank(PageUtil.getStringParam(request,"Grouping"))){
															// `hasValueOtherThan` treats both blank and the
															// `UTC_DATE()` placeholder as missing, so either one
															// becomes today.
															if(!PageUtil.hasValueOtherThan(startDate,"UTC_DATE()")) startDate=PageUtil.getToday();
															if(!PageUtil.hasValueOtherThan(stopDate,"UTC_DATE()")) stopDate=PageUtil.getToday();
															 String  WhereClause ="";
														
																Map<String,String> __queryParams=new HashMap<String,String>();
																if(PageUtil.isPresent(LocationIDs)) __queryParams.put("LocationID",LocationIDs);
																 if(PageUtil.isPresent(session.locationIds)) __queryParams.put("LocationIDs",session.locationIds);
																__queryParams.put("ServiceID",ServiceID);
																__queryParams.put("startDate",startDate);
																__queryParams.put("stopDate",stopDate);
																__queryParams.put("DateObject","DateTime");
																WhereClause=SqlBuilder.serviceDemandQuery(__queryParams);
																// The sum comes from `SqlBuilder`'s demand clause
																// and is then grouped and ordered by the date part
																// of `DateTime`. Only days that have rows come back,
																// oldest first.
																String __selectQ="select  Date( `DateTime` ) AS `Date` ,  ifnull(sum( `Qty` ),0) AS `Qty` , "+WhereClause;
																__query=__selectQ+" GROUP BY Date( `DateTime` )";
																__query+=" ORDER BY Date( `DateTime` ) ASC\t ";
																rs =db.query(__query);
																while(rs.next()){
																// A day whose summed quantity is 0 is dropped
																// instead of drawn as a zero point.
																if(rs.getInt("Qty")==0) continue;
															PageUtil.appendHtml(bhtml,"<tr><td>"+rs.getString("Date")+"</td><td>"+rs.getString("Qty")+"</td></tr>");
																}
															rs.release();
															}else{
															String startDate_sd=startDate;
															 String stopDate_ed=stopDate;
															String Grouping=PageUtil.getStringParam(request,"Grouping");
															
															// The start and stop strings, which may be the
															// `UTC_DATE()` literal, pass straight to
															// `DateUtils`. Its label, start and stop arrays are
															// index-aligned.
															DateUtils gpd=new DateUtils(startDate_sd,stopDate_ed,Grouping,db);
															String[] startdates =gpd.getLabels();
															String[] startdatesq =gpd.getStartDates();
															String[] enddatesq =gpd.getStopDates();
															gpd.close();
															Object gData=null;
															// `countPeriods` bounds the loop over the aligned
															// period arrays.
															int numdates=PageUtil.countPeriods(startdates);
															for(int irw=0;irw<numdates;irw++){
																Map<String,String> __queryParams=new HashMap<String,String>();
																if(PageUtil.isPresent(LocationIDs)) __queryParams.put("LocationID",LocationIDs);
																 if(PageUtil.isPresent(session.locationIds)) __queryParams.put("LocationIDs",session.locationIds);
																__queryParams.put("ServiceID",ServiceID);
																__queryParams.put("startDate",startdatesq[irw]);
																__queryParams.put("stopDate",enddatesq[irw]);
																__queryParams.put("DateObject","DateTime");
																// Each period gets its own query. With `ifnull`, an
																// empty period sums to 0, so a row is always present
																// for `rs.next()`.
																__query=" select ifnull(sum( `Qty` ),0) AS `Qty` , ";
																__query+=SqlBuilder.serviceDemandQuery(__queryParams);
																rs =db.query(__query);
																rs.next();
															// Periods with a zero total are skipped, and the row
															// label is the `DateUtils` label rather than a date
															// from the query.
															if(rs.getInt("Qty")!=0){
															PageUtil.appendHtml(bhtml,"<tr><td>"+startdates[irw]+"</td><td>"+rs.getInt("Qty")+"</td></tr>");
															}
															rs.release();
															} 
															}
												PageUtil.appendHtml(bhtml,"</tbody></table>");
						 
					break;
					case 4:
					case 5: 
						
						break; 
						default:
							PageUtil.writeCallbackScript(bhtml,session,scriptName,new String[] {"callback","pU.ps."+scriptName+".drawchart"});
							// The picker is prefilled with the `ServiceID` request value when one
							// was sent, otherwise left empty.
							PageUtil.appendPickerField(bhtml,session,"servicepicker","ServiceID",PageUtil.hasValue(PageUtil.getStringParam(request,"ServiceID")) ? PageUtil.readStringParam(request,"ServiceID") :"",PageUtil.translate(session,session.getServiceName())+"-ID",new String[] {});
							PageUtil.writeCurrencyField(bhtml,session,scriptName);
							PageUtil.addEmptyDateRange(bhtml,session);	
							PageUtil.appendSelectRow(bhtml,session,PageUtil.translate(session,"Aggregate By"),"<select class=\"form-control\" name=\"Grouping\" id=\""+scriptName+"Grouping\">"+PageUtil.buildPeriodOptions(session)+"</select>");		
						 
							
							PageUtil.writeChartScripts(bhtml,session,scriptName);
							
							// This is the same sizing logic as the comparison page: 96% of the
							// enclosing cell, at least 700 wide and 500 high. It calls
							// `drawAreaChart` on the first table in the data target.
							PageUtil.appendHtml(bhtml,"<script> \t\t\t\t   pU.ps."+scriptName+".drawchart=function()\n"
									+"\t{\t\t\t\n"
									+"\t//alert('Draw chart caled');\n"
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
									+"  drawAreaChart(\n"
									+"\t\t\t\t$('table',$('#"+scriptName+"datatarget')).eq(0)\n"
									+"\t\t\t\t,par.attr('id')\n"
									+"\t\t\t\t,w\n"
									+"\t\t\t\t,h\n"
									+"\t\t\t\t,titleY\n"
									+"\t\t\t\t,'Date'\n"
									+"\t\t\t\t,'"+session.getServiceName()+" Demand Curve'\n"
									+"\t\t\t\t\n"
									+"\t\t\t\t);\n"
									+"\t\t}\n"
									+"</script> \n");
					
						break;
					}
		// All modes render through `renderPage`, titled with the service name.
		PageUtil.renderPage(request,response,db,session,session.getServiceName()+" "+PageUtil.translate(session,"Demand Curve"),bhtml,rpmode);
		 }
		 @Override
		 public String getServletInfo() {
			 return "Admin_ServDemandCurve";
		 }
	 }
