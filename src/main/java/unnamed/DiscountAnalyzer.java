/*
 * Renders a discounts report: one mode set builds a table of invoice discounts per date bucket,
 * and any other mode renders the filter form plus a chart script. The data path runs from the
 * request dates and options, through DateUtils bucket bounds, to one SQL sum per bucket, and then
 * into a string table that ApplicationHelper turns into HTML. The form and the table are linked in
 * the browser: the form's callback names the drawchart function, which reads the first table in
 * the data target and draws a line chart from it.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_DiscountAnalyzer", urlPatterns = {"/Fin_DiscountAnalyzer","/Fin_DiscountAnalyzer.jsp"})
 public class DiscountAnalyzer extends ApplicationServlet 
 {
	public DiscountAnalyzer() 
	{
		super();
	}
	@Override
	public void renderPage(HttpServletRequest request,HttpServletResponse response,DbConnection db,UserSession session) 
	{
		// Access and permission checks run before any parameter is read or any query is issued;
		// the permission is passed as a fixed code string.
		ApplicationHelper.checkAccess(request,response,session,db);
		ApplicationHelper.checkPermission(request, session, db, "146",true);
		String scriptName=ApplicationHelper.getScriptName(request);
		
		StringBuilder html=new StringBuilder();
		
		
		// Modes 1 to 3 share the table branch, 4 and 5 add nothing to html, and every other value
		// falls to the form.
		int rpMode=ApplicationHelper.getIntParameter(request, "rpMode");

	 	switch (rpMode)
		{
		case 1:
		case 2:
		case 3:
			
			String startDate=ApplicationHelper.getStartDate(request,session);
			String stopDate=ApplicationHelper.getStopDate(request,session);
						
		    // Without a CurrencyOption parameter the option stays 2; the option picks the SQL
		    // fragment that getExtraColumns appends inside each sum.
		    int currencyOption=2;
		    if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "CurrencyOption")))
		    {
		    	currencyOption=ApplicationHelper.getCurrencyOption(request);
		    }
	
			String scriptname=ApplicationHelper.getScriptName(request);
		    int updatetable=0;
	    
		    // Empty dates fall back to today, and a stop date after today is pulled back to today,
		    // so no bucket reaches into the future.
		    if (ApplicationHelper.isEmpty(startDate)) {startDate=ApplicationHelper.getCurrentDate();}
		    if (ApplicationHelper.isEmpty(stopDate)) {stopDate=ApplicationHelper.getCurrentDate();}
		    String MainCurrentDate=ApplicationHelper.getCurrentDate();
		    if (DateUtils.isBefore(MainCurrentDate, stopDate))
		    {
		    	stopDate=MainCurrentDate;
		    }
		    
		 	if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "Currency"))) {ApplicationHelper.saveParameter(request, "Currency");} //store the selected curerncy
		 	String DefaultLocationID=ApplicationHelper.getDefaultLocationId(request,session,db);
		 	int CurrencyID=session.getCurrencyId();	
		 	String extracolumns=ApplicationHelper.getExtraColumns(currencyOption);
		 	String Grouping=ApplicationHelper.getParameter(request, "Grouping");
		 	if (ApplicationHelper.isEmpty(Grouping)) {Grouping="0";}//day
		 	String[] dates,fromdatetimes,todatetimes;
		 	long GroupingDays;
		 	// DateUtils splits the range by Grouping into three parallel arrays; index j gives a
		 	// bucket's label, its start and its end, so they must have equal length.
		 	DateUtils DT=new DateUtils(startDate,stopDate,Grouping,db);
			dates=DT.getDates();
			fromdatetimes=DT.getFromDateTimes();
			todatetimes=DT.getToDateTimes();
			GroupingDays=DT.getGroupingDays();

			
		    String[][] anstable=null;
			
		     int ColsCount;		     
		     int RowsCount;
		     if (updatetable==0)
		     {			     
			     int ResultRecordsCounter=0;
			     RowsCount=ApplicationHelper.arrayLength(dates);			     
			     // Layout is a header row plus one row per bucket, with three columns: label,
			     // discount sum and discount share.
			     ColsCount=3;anstable=new String[RowsCount+1][ColsCount];
			     anstable[0][ResultRecordsCounter]="Dates";
			     anstable[0][ResultRecordsCounter+1]="Discounts (" +session.getCurrencyName(CurrencyID)+")";
			     anstable[0][ResultRecordsCounter+2]="%";
			    		
				for (int j=0;j<RowsCount;j++) //add dates
				{
					anstable[j+1][ResultRecordsCounter]=dates[j];
					String datetimestring="";
					// Each bucket is filtered by its own bounds, and also by location when a
					// default location is set.
					datetimestring+=" and `DateTime` BETWEEN '"+fromdatetimes[j]+"'"+" and '"+todatetimes[j]+"'";
					if (ApplicationHelper.isNotEmpty(DefaultLocationID)) datetimestring+=" and   `LocationID` = '"+DefaultLocationID+ "'"; 	
				
					// AllTotal is the gross before discount (Total+Vat+Discount); ifnull turns an
					// empty sum into 1 so the share below becomes 0 rather than a null division.
					QueryResult rs=db.executeQuery(" select  ifnull(sum( (`Discount`)"+extracolumns+"),0) AS `Discounts`"+
										", ifnull(sum( (`Total`+`Vat`+`Discount`)"+extracolumns+"),1) AS `AllTotal`"+	
										" FROM `invoice` where 1 >0 "+datetimestring);           	   
					rs.next();
					anstable[j+1][ResultRecordsCounter+1]=ApplicationHelper.formatNumber(rs.readDouble("Discounts"),2);
					// Share of gross, e.g. Discount 10 with Total 80 and Vat 10 gives AllTotal
					// 100, so 10/100*100 = 10.00.
					anstable[j+1][ResultRecordsCounter+2]=ApplicationHelper.formatNumber(rs.readDouble("Discounts") /rs.readDouble("AllTotal")*100,2);
					rs.release();													
				}//end for j (dates)   
		    
				
		     }
		     
		     
			ApplicationHelper.appendTable(html, ApplicationHelper.buildTable(anstable));
		    
		    
			break;
		case 4:
			break;
		case 5:
			break;
		default://just print the form		
			// The callback entry names pU.ps.<scriptName>.drawchart, which the script below
			// defines.
			ApplicationHelper.writeFormStart(html,session,scriptName, new String[]{"callback","pU.ps."+scriptName+".drawchart"});
			
			ApplicationHelper.writeStandardFields(html, session);
			ApplicationHelper.writeFilterFields(html, session);
			ApplicationHelper.writeCurrencyField(html, session, scriptName);
			

			ApplicationHelper.writeFormRow(html, session, ApplicationHelper.translate(session, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\"" +" id=\"" + scriptName+ "Grouping\">"+ApplicationHelper.getGroupingOptions(session)+"</select>");
			ApplicationHelper.writeSubmitButton(html,session,scriptName);//submit button 
			//print data chart
			
			ApplicationHelper.appendHtml(html,"     <script> \t\t\t\t   pU.ps."+scriptName+".drawchart=function()\n"+
					"\t{\t\t\t\n"+
					"\t//alert('Draw chart caled');\n"+
					"\t//return;\n"+
					"\ttitleY='Discounts';\n"+
					"\tif($$$('"+scriptName+"CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('"+scriptName+"CurrencyID'),'valuename')+')';\n"+
					"var par=$('#"+scriptName+"charttarget');\n"+				
					"var ctable=$('#"+scriptName+"datatarget');\n"+				
					"ctable.prepend('                      <h3 class=\"name underline\">"+ApplicationHelper.translate(session, "Chart Table")+"</h3>  ');\n"+
					"var ccc='.mdicell-body';"+
					"if(pU.isbhtml) ccc='.content';"+ 
					"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"+
					" if(w<700) w=700;"+
					"var h=500;"+
					" drawLineChart(\n"+
					"\t\t\t\t$('table',$('#"+scriptName+"datatarget')).eq(0)\n"+
					"\t\t\t\t,par.attr('id')\n"+
					"\t\t\t\t,w\n"+
					"\t\t\t\t,h\n"+
					"\t\t\t\n"+
					"\t\t\t\t,titleY\n"+
					"\t\t\t\t,'Date'\n"+
					"\t\t\t\t,'Discounts Analyzer'\n"+
					"\t\t\t\t\n"+
					"\t\t\t\t);\n"+
					"\t\t}\n"+
					
					
					"</script>    \n");
			break;
		}
		
		// Runs for every mode, so modes 4 and 5 still write a page, with an empty body.
		ApplicationHelper.writePage(request,response, db,session,"Discounts "+ApplicationHelper.translate(session, "Analysis") ,html,rpMode);
		 
	}	
	@Override
	public String getServletInfo()
	{
		return "Fin_DiscountAnalyzer";
	}
 	
}
