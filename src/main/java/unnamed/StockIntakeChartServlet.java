/*
 * Builds a stock-intake report page for one product. In modes 1 to 3 it queries summed intake
 * quantity and average converted cost price, and renders them as an HTML table: either one row per
 * purchase date, or one row per period of the chosen grouping. Modes 4 and 5 add no body. Any
 * other mode writes a search form and a script defining drawchart, which passes the rendered table
 * to drawAreaChart. Every mode ends by building the title and handing the buffer to sendPage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="StockIntakeCurve", urlPatterns={"/StockIntakeCurve","/StockIntakeCurve.jsp"})
public  class StockIntakeChartServlet extends ApplicationServlet
{
  

@Override
public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnection conn, UserSession sess)
{
  ApplicationHelper.checkAccess(req, resp, sess, conn);
  // Access and permission checks run before any mode is handled, so no query or markup is produced
  // first.
  ApplicationHelper.checkPermission(req, sess, conn, "93", true);

    String scripturl,title;

    scripturl=ApplicationHelper.getScriptName(req);
	String stitle="";

StringBuilder sb1=new StringBuilder(); 


int mod=ApplicationHelper.getRpMode(req,"rpMode");
switch (mod) { 
	case 1:
	case 2:
	case 3:
        String ProductID=ApplicationHelper.getParamValue(req,"ProductID");
	    String doffice= ApplicationHelper.getSessionLocationId(req,sess,conn);
	  String startDate = ApplicationHelper.getStartDate(req, sess);
        String stopDate =ApplicationHelper.getStopDate(req, sess);
        // An empty date becomes the literal UTC_DATE(), which acts as a marker. The ungrouped
        // branch swaps it for today's date, while the grouped branch passes it to DateUtils as it
        // is.
        if(ApplicationHelper.isEmpty(startDate)) startDate="UTC_DATE()";
        if(ApplicationHelper.isEmpty(stopDate)) stopDate="UTC_DATE()";
	  
         if(ApplicationHelper.isNotEmpty(ApplicationHelper.getParamValue(req,"Currency")) )ApplicationHelper.applyCurrency(req,"Currency");
		   
         // The table id is the script name plus "charttable". The price header carries the session
         // currency code, matching the ToGCRate conversion in the queries.
         ApplicationHelper.appendHtml(sb1,"<table class=\"table table-condensed table-striped table-hover\" id=\""+scripturl+"charttable\">" 
+"<thead>"
+"<tr>"
+"    <th>"+ApplicationHelper.localizeCaption(sess,"Date")+"</th>"
+"    <th>"+ApplicationHelper.localizeCaption(sess,"Qty")+"</th>"
+"    <th>"+ApplicationHelper.localizeCaption(sess,"Price")+"("+sess.getCurrencyCode()+")</th>"
+"</tr>"
+"</thead>"
+"<tbody>");

        // With no Grouping value, there is one row per distinct DatePurchased in the range. For
        // example, two intakes on the same day of 5 and 3 units give one row with Qty 8 and the
        // average of their two converted prices.
        if(ApplicationHelper.isEmpty(ApplicationHelper.getParamValue(req,"Grouping")))
          { //By default show todays date data
           String sd=startDate;String ed=stopDate;
           if(ApplicationHelper.isEqualTo(startDate ,"UTC_DATE()")){ sd=ApplicationHelper.getToday(); }
     
           if(ApplicationHelper.isEqualTo(stopDate ,"UTC_DATE()"))
               ed=ApplicationHelper.getToday();
  
  // Location keys are added only when they have text. The map goes to
  // SqlBuilder.stockIntakeChartQuery, whose text sits between the select list and GROUP BY;
  // DateObject names the column the date range applies to.
  Map whereMap = new HashMap();

if(ApplicationHelper.hasText(doffice)) whereMap.put("LocationID",doffice);
if(ApplicationHelper.hasText(sess.locationIds)) whereMap.put("LocationIDs",sess.locationIds);
	whereMap.put("ProductID", ProductID );
	whereMap.put("startDate", sd );
	whereMap.put("stopDate", ed );
	whereMap.put("DateObject", "DatePurchased");
    
			
       QueryResult qr=conn.query(" select  `DatePurchased` AS `Date` "
   		+",  ifnull(sum( `Qty` ),0) AS `Qty` "
        +", avg( `UnitCostPrice`*`ToGCRate` ) AS `Price` "
        + SqlBuilder.stockIntakeChartQuery(whereMap)
       
        +" GROUP BY `DatePurchased`"
        +" ORDER BY `DatePurchased` ASC\t ");
                                         
       while(qr.next())
        {
         // Dates whose summed quantity reads as 0 produce no row, so the chart never plots empty
         // days.
         if(qr.getInt("Qty")==0) continue;//ignore zero qty
         ApplicationHelper.appendHtml(sb1,"<tr><td>"+qr.getString("Date")+"</td><td>"+qr.getString("Qty")+"</td><td>"+qr.getString("Price")+"</td></tr>");
         }
                 qr.close();
        } 
       else
       {//Group by month, week, day, year etc
    String sd1=  startDate ;
    String sd2=  stopDate;
     
  
    String aggregate=ApplicationHelper.getParamValue(req,"Grouping");
           // DateUtils splits the range by the Grouping value. The labels, start dates and stop
           // dates are read together by the same index i, and countPeriods(labels) bounds the
           // loop.
           DateUtils du=new DateUtils(sd1,sd2,aggregate,conn);
			String labels[]=du.getLabels();
			String startdates[]=du.getStartDates();
			String stopdates[]=du.getStopDates();
			du.compute();

            int c=ApplicationHelper.countPeriods(labels);
           for(int i=0;i<c;i++)
                {
                 Map whereMap1 = new HashMap();  

if(ApplicationHelper.hasText(doffice)) whereMap1.put("LocationID",doffice);
if(ApplicationHelper.hasText(sess.locationIds)) whereMap1.put("LocationIDs",sess.locationIds);
	whereMap1.put("ProductID", ProductID );
	whereMap1.put("startDate", startdates[i] );
	whereMap1.put("stopDate", stopdates[i] );
	whereMap1.put("DateObject", "DatePurchased");
       					
// This aggregate has no GROUP BY, so it yields one row even when nothing matches. That is why
// next() is called once unchecked, and ifnull turns the empty case into 0, which the next line
// skips.
QueryResult qr=conn.query("select ifnull(sum( `Qty` ),0) AS `Qty`  "
  + ",  avg( `UnitCostPrice`*`ToGCRate` ) AS `Price` " 
+ SqlBuilder.stockIntakeChartQuery(whereMap1)
);

                    qr.next();
					 // The result is closed before continue as well, so a skipped period leaves no
					 // result open.
					 if(qr.getInt("Qty")==0) { qr.close(); continue; }//ignore zero qty
				ApplicationHelper.appendHtml(sb1,"<tr><td>"+labels[i]+"</td><td>"+qr.getInt("Qty")+"</td><td>"+qr.getString("Price")+"</td></tr>");
                    qr.close();
            
                 }//End of i loop
          
        }//End Grouping
         
      
		// The closing tags are appended after both branches, so the table is complete even when
		// every row was skipped.
		ApplicationHelper.appendHtml(sb1,"</tbody></table>");
 
	break;//End Mode ==1-3
	
	// Modes 4 and 5 add nothing; the page is still sent with an empty body.
	case 4://Update Mode
	case 5:
 break;
	 default:
	 		{
                 //Write concat string for search box
                	
                ApplicationHelper.writeSearchBox(sb1,
                           sess,scripturl,"callback",
                          "pU.ps."+scripturl+".drawchart"
                           ); 
                             
		// The product picker is prefilled with the request's ProductID when one is present,
		// otherwise with an empty string.
		ApplicationHelper.appendPopupPicker(sb1,sess,"productpicker","ProductID",
			( ApplicationHelper.isNotEmpty(ApplicationHelper.getParamValue(req,"ProductID")) ?
			ApplicationHelper.getRequestParam(req,"ProductID"):""),
			ApplicationHelper.localizeCaption(sess,sess.getProductLabel()) +"-ID");
		ApplicationHelper.appendDefaultLocationSelect(sb1,sess);
       ApplicationHelper.writeCurrencyField(sb1, sess,scripturl );

ApplicationHelper.addEmptyDateRange(sb1, sess );
// The value of this select becomes the Grouping parameter. Leaving it empty selects the per-date
// branch above.
ApplicationHelper.appendFormGroupWithHtml(sb1,sess,ApplicationHelper.localizeCaption(sess,"Aggregate By"),
( "<select class=\"form-control\" name=\"Grouping\" id=\""+scripturl+"Grouping\">"+ApplicationHelper.buildPeriodOptions(sess)+"</select>" ));      
 ApplicationHelper.writeFetchDataChart(sb1,sess,scripturl );
		// The chart width is 96% of the nearest container, with a floor of 700. For example, a
		// 600px container gives 576, which is raised to 700; the height is fixed at 500. The first
		// table inside datatarget, produced by modes 1 to 3, is the data source.
		ApplicationHelper.appendHtml(sb1,""
 +"                  <script> \t\t\t\t   pU.ps."+scripturl+".drawchart=function()\n"
 +"\t{\t\t\t\n"
 +"\t//alert('Draw chart caled');\n"
 +"\tvar titleY='Qty';\n"
 +"var par=$('#"+scripturl+"charttarget');\n"
 +"var ctable=$('#"+scripturl+"datatarget');\n"
 +"ctable.prepend('<h3 class=\"name underline\">"+ApplicationHelper.localizeCaption(sess,"Chart Table")+"</h3>  ');\n" 
+"var ccc='.mdicell-body';"
+"if(pU.isbhtml) ccc='.content';"
+"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
+" if(w<700) w=700;"
+"var h=500;"
 +"  drawAreaChart(\n"
 +"\t\t\t\t$('table',$('#"+scripturl+"datatarget')).eq(0)\n"
 +"\t\t\t\t,par.attr('id')\n"
 +"\t\t\t\t,w\n"
 +"\t\t\t\t,h\n"
 +"\t\t\t\t,titleY\n"
 +"\t\t\t\t,'Date'\n"
 +"\t\t\t\t,'"+ApplicationHelper.localizeCaption(sess,sess.getProductLabel())+"-Stock "+sess.getStockLabel()+" Analysis'\n"
 +"\t\t\t\t\n"
 +"\t\t\t\t);\n"
 +"\t\t}\n"
 +"</script> \n" 
 );
				break;
            }//end Plain mode

 }  
    // The title is built after the switch, so every mode shares it.
    title=ApplicationHelper.localizeCaption(sess,sess.getProductLabel())+"-Stock "+ApplicationHelper.localizeCaption(sess,sess.getStockLabel()+" Analysis");
     	 
  ApplicationHelper.sendPage(req,resp,conn,sess, title,sb1,mod);
	 
}

@Override
public String getServletInfo()
  {
    return "StockIntakeCurve";
  }


}//End Of Class
