/*
 * Builds a sales comparison of one or more users across date periods, as either an input form with
 * a line-chart script or a data table, depending on rpMode. For rpMode 1 to 3 it splits the chosen
 * date range into periods through DateUtils. It then runs one sum query per period and per user,
 * filling a grid whose first row holds user names and whose first column holds period labels. The
 * default mode emits the form and the drawchart function, modes 4 and 5 add nothing, and every
 * path ends in writeReport with whatever the builder holds.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*

Servlet For User Sales Comparison


*/


@WebServlet (

// specify servlet name and url mapping 
name = "Fin_UserSalesCompare",
urlPatterns = { "/Fin_UserSalesCompare", "/Fin_UserSalesCompare.jsp" }

)

public class UserSalesCompareReport  extends  ApplicationServlet  {
	
	
@Override
public void renderPage(HttpServletRequest request,  HttpServletResponse response, DbConnection db, UserSession session) {
	
	// Session and access checks run before any parameter is read or any query is made.
	ReportUtils.checkSession(request, response, session, db);
	
	// basic function for all report servlets
	// check for necessary access permissions are met
	ReportUtils.checkAccess(request, session, db, "72", true);
 
   String scriptName = ReportUtils.getScriptName(request);
    
   StringBuilder builder = new StringBuilder();
   
   int rpMode = ReportUtils.getRpMode(request, "rpMode");
  
  
    
   
   	// Modes 1 to 3 share the data branch; 4 and 5 add nothing, so their report body is empty.
   	switch (rpMode){
   		case 1:
   		case 2:
   		case 3:
   			
   			

String StartDate = ReportUtils.getStartDate(request,session);

String StopDate = ReportUtils.getStopDate(request,session);

String extracolumns = ReportUtils.getExtraColumns(1);

int Period = 0; // No Period

String UserID = ReportUtils.getParam(request,"UserID");
	
	String rptoday =  ReportUtils.getUtcDate();
	 
	// Blank dates default to today's UTC date; the stop date is then replaced by today whenever
	// isAfterDate(rptoday, StopDate) holds.
	if (ReportUtils.isBlank(StartDate)) StartDate = rptoday;
	 
	if (ReportUtils.isBlank(StopDate)) StopDate = rptoday;
	
	if ( DateUtils.isAfterDate( rptoday , StopDate)) StopDate = rptoday;
	
	
	// determine the correct date object reference
		 String DateObject = "DateTime";
		  if (ReportUtils.hasText(ReportUtils.getParam(request,"DateObject"))) 
		    DateObject = ReportUtils.getParamValue(request,"DateObject"); 
		 // Only the two known column names can reach the SQL: any other value, including one taken
		 // from the request, falls back to DateTime.
		 if (!"DateTimeWritten".equals(DateObject)) DateObject = "DateTime";
  
	if (ReportUtils.isNotBlank(ReportUtils.getParam(request,"Currency"))) ReportUtils.getIntParam(request,"Currency");

	int CompareBy = ReportUtils.getIntParam(request,"CompareBy");
	
	// CompareBy picks the source table below: 1 (also used when it reads as 0) sums invoice, 3
	// sums invoicep, and any other value, such as 2 from the form, sums receipts.
	if (CompareBy == 0) CompareBy = 1; // default is primary

	
	session.reset();
  
    
    // With no user selected the data branch adds nothing to the builder.
    if (ReportUtils.hasText(UserID)){
    	

// prepare for multiple records, each representing one period's sales for all users

String   StartDT =  StartDate;

String   StopDT =   StopDate;

String Grouping =  ReportUtils.getParam(request,"Grouping");  
if (ReportUtils.isBlank(Grouping)) Grouping = "0";  
  

DateUtils dt =  new DateUtils( StartDT, StopDT, Grouping, db);
   
String[] dtlabels = dt.getLabels();          // labels Array
String[] dtfrom = dt.getFromDates();
String[] dtstop = dt.getStopDates();
dt.getOptionCount();
   
String piechartdata = null;

// UserID is a comma-separated list; the count of matching users fixes the width of the grid, so
// duplicate or unknown IDs in the list add no columns.
QueryResult countResult =  db.query(" select ifnull(count(`UID`),0) as `Data` from `users` where `UID` in ("+ quoteList(UserID) +")");
countResult.next();

int userscount = countResult.getInt("Data");
countResult.close();

	int salescount =	ReportUtils.countItems( dtlabels);

	 
// One header row plus one row per period, and one label column plus one column per user; e.g. 3
// periods and 2 users give a 4 by 3 grid, where cell [2][1] holds the first user's total for the
// second period.
String[][]  DataTable  = new String[ salescount + 1]  [ userscount + 1];

String[] userrecords = new String[  userscount ];

DataTable[0][0] = "Dates";
	

 
Map<String,Object> userfilter = new HashMap<String,Object>();
userfilter.put("UIDs",UserID);

QueryResult   records =  db.query(" select `UID`, concat(`FirstName`,' ',`LastName`) as `Name` , "+ SqlBuilder.userNamesQuery(userfilter)); 

// Starts at -1 so the first name lands in grid column 1 and userrecords index 0; the name query
// must return at most userscount rows or the array writes throw.
int recnum = -1;

 
while (records.next()){

	recnum++;

	userrecords[recnum]  =  records.getString("UID");
	
	DataTable[0][recnum + 1] = records.getString("Name");
	

}
records.close();
			
		

String 	  dfrom = "", dstop = "",  dname = "";
   
   	   // salescount bounds the reads from dtfrom and dtstop, so those arrays must hold at least
   	   // that many entries.
   	   for (int t=0; t< salescount; t++) {

   		 dname = dtlabels[t];
   		 
   		DataTable[t + 1][0] = dname;
   		
   		 
      dfrom = dtfrom[t];
      dstop = dtstop[t]; 
   
	for (int u=0; u< userscount; u++) {        
	         
	String Uid = userrecords[u]; 
	
	// The user ID is quoted by quoteLiteral; the period bounds go between plain quotes as
	// DateUtils supplied them, and BETWEEN includes both ends.
	String uwhere = " and `UserID`=" + quoteLiteral(Uid) + " and `" + DateObject + "` BETWEEN '" + dfrom
	                + "'  and '" + dstop + "'";
	
	String sqlrefinv = "";
	
	if (CompareBy ==3)
	sqlrefinv = " select ifnull(sum((`Total`+`Vat`)"+extracolumns +"),0) AS `Amount` FROM `invoicep` where 1 >0 "+uwhere; 
	
	else if (CompareBy ==1)
	sqlrefinv = " select ifnull(sum((`Total`+`Vat`)"+extracolumns +"),0) AS `Amount` FROM `invoice` where 1 >0 "+uwhere; 
	
	else 
	sqlrefinv = " select ifnull(sum(`Amount`"+extracolumns +"),0) AS `Amount` FROM `receipts` where 1 >0 "+uwhere; 

// ifnull makes the sum come back as 0 rather than NULL when a user has no rows in the period, so
// the single next() always has a value to read.
QueryResult refinvoice = db.query(sqlrefinv); 

refinvoice.next();

double total1  = refinvoice.getDouble("Amount");
 
// Stored as text with two decimals since the whole grid is handed to toHtmlTable.
DataTable[ t + 1] [ u + 1 ] = ReportUtils.formatMoney(total1,2); 

refinvoice.close(); 
	
   		 }   //   for (int u=0; u< userscount; u++) {        
   
   	   }

ReportUtils.appendTable( builder, ReportUtils.toHtmlTable(DataTable)); 
    	
    }
    	
   			break;
   			
   		default:
   			
   			
// Registers pU.ps.<scriptName>.drawchart as the chart callback; the script appended at the end of
// this branch defines that function.
ReportUtils.appendChartSetup(builder,session, scriptName, new String[] { "callback", "pU.ps."+scriptName+".drawchart" });

ReportUtils.writeCurrencyLabel(builder,session, scriptName);
  


ReportUtils.appendUserPicker(  builder,session, "userpicker", "UserID",
       "",	
       ReportUtils.translate(session,session.getUserTerm())+"(s)", false, new String[0] );

 
ReportUtils.appendFormRow( builder, session,   ReportUtils.translate(session,"Date")+" "+ReportUtils.translate(session,"parameter")+" "+ReportUtils.translate(session,"to")+" "+ReportUtils.translate(session,"use") ,

"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+ReportUtils.translate(session,"Value")+" "+ReportUtils.translate(session,"Date")+ "  &nbsp;&nbsp;&nbsp;&nbsp;"    
  +"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"+ReportUtils.translate(session,"Date")+" "+ReportUtils.translate(session,"Written")+" \n");

	

// Option values 1, 2 and 3 match the CompareBy cases in the data branch; the label attribute,
// fixed here to the primary currency text, becomes the chart's Y-axis title.
ReportUtils.appendFormRow( builder, session, ReportUtils.translate(session,"Compare Using") ,

"<select class=\"form-control\" name=\"CompareBy\" id=\""+scriptName+"CompareBy\" label=\""+session.getPrimaryCurrency()+"Amount\">" 
 +"<option value=\"1\">"+session.getPrimaryCurrency()+" Amount</option>"
 +"<option value=\"2\">"+ReportUtils.translate(session,"Payment Received")+"</option>"
 +"<option value=\"3\">"+session.getSecondaryCurrency()+" Amount</option>"
+"</select>" ); 

ReportUtils.appendSpacer(builder, session);

ReportUtils.appendFormRow( builder, session, ReportUtils.translate(session,"Aggregate By"),  
        "<select class=\"form-control\" name=\"Grouping\" id=\""+scriptName+"Grouping"+"\">"
		   +ReportUtils.buildPeriodOptions(session)+"</select>" ); 
  
 
// draw the chart      
ReportUtils.appendChartTargets( builder,  session,  scriptName);  

// Chart width is 96% of the enclosing cell (.content when pU.isbhtml, else .mdicell-body) but
// never under 700, e.g. 1000 gives 960 and 600 gives 700; the currency name is added to the title
// only when the currency field is not empty.
ReportUtils.appendRaw(builder, "\n"
 +"     <script> \t\t\t\t   pU.ps."+scriptName+".drawchart=function()\n"
 +"\t{\t\t\t\n"
 +"\t//alert('Draw chart caled');\n"
 +"\t//return;\n"
 +"var \ttitleY=$('#"+scriptName+"CompareBy').attr('label');\n"
 +"\tif($$$('"+scriptName + "CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('"+scriptName+"CurrencyID'),'valuename')+')';\n"
 +"\t\n"
 +"var par=$('#"+scriptName+"charttarget');\n"
 +"var ctable=$('#"+scriptName+"datatarget');\n"
 
 +"ctable.prepend('"
	+"                      <h3 class=\"name underline\">"+ReportUtils.translate(session,"Chart Table")+"</h3>"
	+"  ');\n"

 +"var ccc='.mdicell-body';"
 +"if(pU.isbhtml) ccc='.content';"
 +"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
 +" if(w<700) w=700;"
+"var h=500;"
 +" drawLineChart(\n"
 +"\t\t\t\t$('table',$('#"+scriptName+"datatarget')).eq(0)\n"
 +"\t\t\t\t"+",par.attr('id')\n"
 +"\t\t\t\t,w\n"
 +"\t\t\t\t,h\n"
 +"\t\t\t\t\n"
 +"\t\t\t\t,titleY\n"
 +"\t\t\t\t"+",'Date'\n"
 +"\t\t\t\t"+",UserPreferences['UserLabel']+'s '+UserPreferences[\"SalesLabel\"]+'"+"  Comparison'\n"
 +"\t\t\t\t\n"
 +"\t\t\t\t);\n"
 +"\t\t}\n"
 +"</script>  \n");
 
     		break;
     		
   		case 4:

   		case 5:
   			
   			break;
		
} 
  
	  // Runs for every rpMode, so modes 4 and 5, and a data request with no users, still produce a
	  // report, only with an empty body.
	  ReportUtils.writeReport(request,  response, db, session, session.getUserTerm()+"s "+ReportUtils.translate(session,"Sales Comparison"), builder, rpMode);
   
}

 
   
// Wraps a value in single quotes after doubling backslashes and single quotes, e.g. O'Brien
// becomes 'O''Brien'; null becomes ''.
private static String quoteLiteral(String value) {
	if (value == null) value = "";
	return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
}

// Splits on commas and quotes each trimmed item, e.g. "12, 15" becomes '12','15'; an empty string
// yields ''; csv must not be null.
private static String quoteList(String csv) {
	StringBuilder list = new StringBuilder();
	for (String item : csv.split(",")) {
		if (list.length() > 0) list.append(',');
		list.append(quoteLiteral(item.trim()));
	}
	return list.toString();
}

@Override
public String getServletInfo() {
// Matches the name given in the WebServlet annotation.
return "Fin_UserSalesCompare";
}

} // End Of Class
