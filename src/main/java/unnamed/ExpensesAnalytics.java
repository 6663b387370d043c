/*
 * Renders an expense breakdown by category and location: the table mode builds a matrix with one
 * row per active expense category and an amount/percentage column pair per location. When there is
 * more than one location, it adds a combined column pair and a TOTAL row. The location result set
 * is read once for headers and then rewound for each category, with one SQL sum per
 * category/location cell. Cells hold raw numbers as strings until the column totals, row totals
 * and shares are computed, and are then formatted. The form mode emits a script that draws one pie
 * chart per location from the rendered table.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpensesAnalytics", urlPatterns = {"/Fin_ExpensesAnalytics","/Fin_ExpensesAnalytics.jsp"})
 public class ExpensesAnalytics extends ApplicationServlet 
 {
	public ExpensesAnalytics() 
	{
		super();
	}
	@Override
	public void renderPage(HttpServletRequest request,HttpServletResponse response,DbConnection db,UserSession session) 
	{
		ApplicationHelper.checkAccess(request,response,session,db);
		ApplicationHelper.checkPermission(request, session, db, "69",true);
		String scriptName=ApplicationHelper.getScriptName(request);
		
		StringBuilder html=new StringBuilder();
		
		
		int rpMode=ApplicationHelper.getIntParameter(request, "rpMode");
		
	 	switch (rpMode)
		{
		case 1:
		case 2:
		case 3:
			
			String startDate=ApplicationHelper.getStartDate(request,session);
			String stopDate=ApplicationHelper.getStopDate(request,session);
						
	  		
			
			String MainCurrentDate=ApplicationHelper.getCurrentDate();
		    // Both ends of the range are clamped to today when they lie after it.
		    if (DateUtils.isBefore(MainCurrentDate, startDate))
		    {
		    	startDate=MainCurrentDate;
		    }
		    if (DateUtils.isBefore(MainCurrentDate, stopDate))
		    {
		    	stopDate=MainCurrentDate;
		    }
		 	String DefaultLocationID=ApplicationHelper.getDefaultLocationId(request,session,db);

		    String[][] anstable=null;
		    QueryResult rsd=null;
		    int TotalLocations=2;		    
		    int ColsCount;		     
		    int RowsCount;

			int AllLocations=1;
			QueryResult rslocs=null;
			
			// Only active locations with ID above 0 are taken, narrowed to the default location
			// when set and to the session's location list when present.
			String sqll=" select `ID`, `Name`  from `off_locations` where `Status`=1 and `ID`>0 "+
					(ApplicationHelper.isNotEmpty(DefaultLocationID)?" and `ID`="+DefaultLocationID:"")
					;

			if(ApplicationHelper.isNotEmpty(session.locationIds) ) 
			{						
				sqll+=" and `ID` in ("+session.locationIds+")";
			}
			rslocs=db.executeQuery(sqll);
			// countRows is used for sizing; the set is rewound with beforeFirst before each later
			// pass.
			TotalLocations=rslocs.countRows();
			
			// With exactly one location the combined pair would repeat it, so it is left out.
			if (TotalLocations==1) AllLocations=0;//no need to add all
		    // Example: 3 locations give (3+1)*2+1 = 9 columns: label, then pairs 1/2, 3/4 and 5/6
		    // for the locations and 7/8 for All/Global; 1 location gives 3.
		    ColsCount=(AllLocations==1?(TotalLocations+1):TotalLocations)*2+1;// "" for first col
		
			
			rsd=null; 
			 
			
			//get categories
			QueryResult rscat=null;
			rscat=db.executeQuery(" select `ID`, `Name`  from `expense_category` where `Status`=1");
		    RowsCount=rscat.countRows();
		    // Row 0 is the header, rows 1..RowsCount are categories, and the last row is TOTAL.
		    anstable=new String[RowsCount+2][ColsCount];//+1 for total as last row AND 1 for header
			anstable[0][0]="";
			anstable[1+RowsCount][0]="TOTAL";
		     //create headers
		     int headercolcounter=-1;
		     
			rslocs.beforeFirst();
			while(rslocs.next()) 
			{				
				headercolcounter++; 
				// Location h takes amount column 2h+1 and percentage column 2h+2, matching
				// valuescounter in the data loop.
				anstable[0][(headercolcounter*2)+1]=rslocs.getString("Name");
				anstable[0][(headercolcounter*2)+2]="";
			}
			//complete totals headers
			if (AllLocations==1) 
			{
				headercolcounter+=1;
				anstable[0][(headercolcounter*2)+1]="All/Global";
				anstable[0][(headercolcounter*2)+2]="";
			}
		    
		    int catcounter=-1;
			rscat.beforeFirst();
			while(rscat.next() )
			{
				catcounter++;		
				anstable[1+catcounter][0]=rscat.getString("Name");
				int categoryId=rscat.getInt("ID");
				int valuescounter=-1;
				// Locations are rewound for every category, so the query count is categories times
				// locations.
				rslocs.beforeFirst();
				while(rslocs.next()) 
				{		
					valuescounter++;		
					// Only approved expenses are summed, converted with each row's ToGCRate; the
					// dates are escaped by quoteLiteral before being placed in the literal.
					rsd=db.executeQuery("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies`"+
							" where `DateTime` BETWEEN '"+quoteLiteral(startDate)+"' and '"+quoteLiteral(stopDate)+"'"+
							" and `LocationID`='"+rslocs.getInt("ID")+"' and `CategoryID`='"+categoryId+"' and `Approved`=1"					
					);
					rsd.next();
					anstable[1+catcounter][(valuescounter*2)+1]=rsd.readDouble("OpeExpenses") +"";
					rsd.release();
				}//end while on locations
			}
			rscat.release();	rslocs.release();		

			
			//calculate totals
			double tmpval=0;
			// Odd columns hold amounts; each category amount is summed into the TOTAL row,
			// including the All/Global column, which is still empty here.
			for (int j=1;j<ColsCount;j+=2) //for all amount fields to make totals | skip first column that it is desc
			{
				tmpval=0;			
				// sum collumn item by item for total row for Amount fields
				for (int i=1;i<RowsCount+1;i++)
				{
					tmpval=tmpval+ApplicationHelper.toDouble(anstable[i][j]);
				}
				anstable[RowsCount+1][j]=tmpval+"";
			}
			// The combined column is filled per row after the column totals, so the TOTAL row's
			// combined cell sums the location totals.
			if (AllLocations==1) //add total col
			{
				//calculate per row
				for (int i=1;i<RowsCount+2;i++)
				{
					tmpval=0;			
					// Example: with 9 columns, j runs 1, 3, 5 and the sum lands in column 7.
					for (int j=1;j<ColsCount-2;j=j+2)
					{
						tmpval=tmpval+ApplicationHelper.toDouble(anstable[i][j]);
					}
					anstable[i][ColsCount-2]=tmpval+"";				
				}
			}
			//calculate percentages //skip first collumn which is descriptions
			double totalpercvalue=0;
			// Each even column is the share of the amount to its left within that column's TOTAL.
			for (int j=2;j<ColsCount+1;j=j+2) //for all percentage fields
			{
				 totalpercvalue=ApplicationHelper.toDouble(anstable[RowsCount+1][j-1]);
				for (int i=1;i<RowsCount+1;i++)
				{
					// A zero total leaves the share blank instead of dividing by zero.
					if (totalpercvalue==0)                 anstable[i][j]="";
					else                                    anstable[i][j]=ApplicationHelper.toDouble(anstable[i][j-1])/totalpercvalue*100+"";
				}								
			}
			//format the values
			for (int i=1;i<RowsCount+2;i++)
			{			
				// Formatting comes last because the passes above parse cells as plain numbers.
				for (int j=1;j<ColsCount;j+=2) //skip first column which is the descriptions
				{
					anstable[i][j]=ApplicationHelper.formatAmount(anstable[i][j], session.getAmountFormat());
				}
				for (int j=2;j<ColsCount+1;j+=2) //for all percentage fields | skip first col which is desc
				{
					anstable[i][j]=ApplicationHelper.appendSuffix(anstable[i][j],"%");
				}
			}
			
			ApplicationHelper.appendTableWithOptions(html, ApplicationHelper.buildTable(anstable),false,true, true,1);
			
		
			break;
		case 4:
		case 5:
			break;

		default:
			//just print the form		
			ApplicationHelper.writeFormStart(html,session,scriptName, new String[]{"callback","pU.ps."+scriptName+".drawchart"});
			
			
			ApplicationHelper.writeFilterFields(html, session);
			ApplicationHelper.writeStandardFields(html, session);


			// The script after the submit button defines drawchart: for every amount column it
			// copies the category names and amounts into a two-column table, skipping the header
			// rows and the TOTAL row. It then draws a pie chart into a div whose id comes from a
			// hash of the location name.
			ApplicationHelper.writeSubmitButton(html,session,scriptName);//submit button 
			//print data chart
			
			ApplicationHelper.appendHtml(html,"                       <script>   pU.ps."+scriptName+".drawchart=function()\n"+
					"\t{"+
					"var par=$('#"+scriptName+"charttarget');\n"+				
					"var ccc='.mdicell-body';"+
					"if(pU.isbhtml) ccc='.content';"+ 
					"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"+
					" if(w<700) w=700;"+
					"var h=500;"+
					"par.empty();\n"+
					"var st= $('table',$('#"+scriptName+"datatarget')).eq(0)[0];\n"+
					" var rowcount=st.rows.length;\n"+
					" var colcount=st.rows[0].cells.length;\n"+
					" for (var j = 1; j < colcount; j=j+2) {\n"+
					"    var locname=st.rows[0].cells[j].innerHTML;\n"+ //headers string
					"    var newTable = '<table><thead><tr><th>Category</th><th>'+locname+'</th></tr></thead><tbody>'; \n" +
					"     for (var i = 2; i < rowcount-1; i++) {\n" + //2 STARTING AFTER HEADERS, -1 FOR TOTALS
					"        var cells = st.rows[i].cells;\n"+
					"       newTable += '<tr><td>' + cells[0].innerHTML + '</td><td>' + filter(cells[j].innerHTML) + '</td></tr>'; \n" +
					"   }\n" +
					"   newTable+='</tbody></table>';\n"+
					"   var locid=pU.hashCode(locname);\n"+
					"par.append('<div id=\""+scriptName+"chart_'+locid+'\"></div>');\n"+
					"drawPieChart($(newTable),'"+scriptName+"chart_'+locid,w,h,'Expense Chart for '+locname);"+
					"}\n"+
					"\t}"+
					"</script>    \n");
			break;
		}
	
		ApplicationHelper.writePage(request,response, db,session,ApplicationHelper.translate(session, "Expense Analytics"),html,rpMode);
	 
}	
// Doubles backslashes and single quotes so the value stays inside a single-quoted SQL literal,
// e.g. O'Neil becomes O''Neil; null passes through as null.
private static String quoteLiteral(String value)
{
	if (value==null) return null;
	return value.replace("\\", "\\\\").replace("'", "''");
}
@Override
public String getServletInfo()
{
	return "Fin_ExpensesAnalytics";
}
	
}
