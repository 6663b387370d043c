/*
 * Renders an expense trend report: the table mode sums approved expenses per date bucket, either
 * as one amount column or as one column per selected category or subcategory. Request parameters
 * decide the grouping and the bucket size. DateUtils supplies parallel bucket labels and bounds,
 * and a header pass fixes the column count and the option IDs in step. A nested loop over buckets
 * and options then issues one SQL sum per cell. The form mode shows radio buttons that reveal
 * category or subcategory pickers, loaded from getter pages, and defines a drawchart callback that
 * plots the rendered table as a line chart.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpensesAnalyzer", urlPatterns = {"/Fin_ExpensesAnalyzer","/Fin_ExpensesAnalyzer.jsp"})
 public class ExpensesAnalyzer extends ApplicationServlet 
 {
	public ExpensesAnalyzer() 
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
						
		    // Without a CurrencyOption parameter the option stays 2; getExtraColumns turns it into
		    // the fragment multiplied into each summed Amount.
		    int currencyOption=2;
		    if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "CurrencyOption")))
		    {
		    	currencyOption=ApplicationHelper.getCurrencyOption(request);
		    }
	
			String scriptname=ApplicationHelper.getScriptName(request);
		    int updatetable=0;
	    
		    // Empty dates become today, and a stop date after today is pulled back to today.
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
		 	// dates, fromdatetimes and todatetimes are indexed together by bucket, so they must
		 	// match in length.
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
			    
			     // This default two-column layout (Dates plus one amount) holds unless category
			     // grouping replaces it below.
			     ColsCount=2;//date and result		    	
			     RowsCount=ApplicationHelper.arrayLength(dates);
				anstable=new String[RowsCount+1][ColsCount];
				//one option per value column
				String[] optionsstr=new String[ColsCount-1];
				anstable[0][ResultRecordsCounter]="Dates"; //Dates string					
			     
			     //handle group by 
			     int GroupBy=0;
			     // Grouping is asked for only when the radio value is non-empty; the None radio
			     // sends an empty value and keeps GroupBy at 0.
			     if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "Category_SubCategoryName")))
			     {
			    	 GroupBy=1; //USE categories
			     }
			     String fieldname=null;
			     String fields=null;
			     String tablename=null;
			     
			     if (GroupBy==1)
			     {			    	 
			    	//get the category name
			    	fieldname=ApplicationHelper.readParameter(request, "Category_SubCategoryName");
					// The parameter value becomes a SQL column name, so only CategoryID and
					// SubCategoryID are accepted; each picks its lookup table and its multi-select
					// parameter.
					if(ApplicationHelper.textEquals(fieldname,"CategoryID")) 
					{
						tablename="expense_category";
						// The selected IDs are joined with commas and turned into a list for the
						// IN clauses below.
						fields=ApplicationHelper.toSqlList(ApplicationHelper.join(",", ApplicationHelper.getParameterValues(request, "CategoryIDs[]")));
					}
					else if(ApplicationHelper.textEquals(fieldname,"SubCategoryID")) 
					{
						tablename="expense_subcategory";
						fields=ApplicationHelper.toSqlList(ApplicationHelper.join(",", ApplicationHelper.getParameterValues(request, "SubCategoryIDs[]")));
					}
					else 
					{
						// Any other value falls back to the single amount column.
						GroupBy=0; //USE NO GROUPING
					}     
					//if is usecategories aka GroupBy==1 then  fill the table columns with values
					if (GroupBy==1)
					{
						// The count and the name query share one WHERE clause, so the columns
						// sized here match the rows read below.
						QueryResult countresult=db.executeQuery(" select count(`ID`) as `Data` from `"+tablename+"` where `ID` in ("+fields+")");
						countresult.next();
						int optionscount=countresult.getInt("Data");
						countresult.release();
						//redeclare table with a column per option plus dates
						anstable=new String[RowsCount+1][optionscount+1];
						optionsstr=new String[optionscount];
						anstable[0][ResultRecordsCounter]="Dates";
		  	   			QueryResult result=db.executeQuery(" select `ID`, `Name` from `"+tablename+"` where `ID` in ("+fields+")");
		  	   			int optcounter=-1;	      
			  	      // Column k+1 shows the option's name, while optionsstr[k] keeps its ID for
			  	      // the cell filter.
			  	      while (result.next())				
			  	      {
			  	      		optcounter++;
			  	      		optionsstr[optcounter]=result.getString("ID");	
			  	      		anstable[0][ResultRecordsCounter+optcounter+1]=result.getString("Name");					    
			  	      }					    	
			  	      result.release();
					}
					
				}//end if use categories
			     // Here optionsstr has a single slot; its content is not used in the query, only
			     // its length sets one value column.
			     if (GroupBy==0)
			     {
			    	//INSERT A MAIN COLUMN as no grouping
			    	optionsstr[0]=session.getCurrencyName(CurrencyID);
					anstable[0][ResultRecordsCounter+1]="Amount ("+session.getCurrencyName(CurrencyID)+")";
			     }
			    
				// The inner loop size equals the number of value columns, e.g. 3 categories over 7
				// buckets give an 8x4 table and 21 queries.
				int InnerLoopsize=ApplicationHelper.arrayLength(optionsstr);
		
			     ////start printing main table
				for (int j=0;j<RowsCount;j++) //add dates
				{
					anstable[j+1][ResultRecordsCounter]=dates[j];
					//Check all possible values of INNERLoop to print like row in matrix												
					for (int k=0;k<InnerLoopsize;k++)
					{	
						String itemoptionmatched="";
						if (GroupBy==1)
						{
							String categorysearch=optionsstr[k];
							// Restricts the sum to one category or subcategory by the column name
							// chosen above.
							itemoptionmatched=" and `"+fieldname+"`='"+categorysearch+"'";
						}
			
						// Each cell covers its bucket's bounds plus the optional option filter,
						// and adds a location filter when a default location is set.
						String datetimestring=itemoptionmatched+" and `DateTime` BETWEEN '"+fromdatetimes[j]+"'"+" and '"+todatetimes[j]+"'";
		
						if (ApplicationHelper.isNotEmpty(DefaultLocationID)) datetimestring+=" and   `LocationID` = '"+DefaultLocationID+ "'"; 
					
						// ifnull makes buckets with no approved expenses show 0 instead of null.
						QueryResult rs=db.executeQuery(" select ifnull(sum( `Amount`"+extracolumns+") ,0) AS `Amount` FROM `expensies` where `Approved`=1  "+datetimestring);
						rs.next();
						anstable[j+1][k+1]=ApplicationHelper.formatNumber(rs.readDouble("Amount"),2);
						rs.release();													
					}//inner loop end for k=0 to options
				}//end for j (dates)   
		    
				//print table
				ApplicationHelper.appendTable(html, ApplicationHelper.buildTable(anstable));
		     }
		    
			
			
			break;
		case 4:
			break;
		case 5:
			break;
		default://just print the form		
			// The callback entry ties the form to the drawchart function defined at the end of
			// this branch.
			ApplicationHelper.writeFormStart(html,session,scriptName, new String[]{"callback","pU.ps."+scriptName+".drawchart"});
			
			ApplicationHelper.writeRequestFields(request, html, session);
			ApplicationHelper.writeFilterFields(html, session);
			ApplicationHelper.writeCurrencyField(html, session, scriptName);

					
			// Radio values match the server branches: empty means no grouping, CategoryID and
			// SubCategoryID show their picker block and hide the other.
			ApplicationHelper.writeFormRow(html, session, ApplicationHelper.translate(session, "Group By"), 	
					"<span>"+
					"<input rbig=\"1\" type=\"radio\" name=\"Category_SubCategoryName\" value=\"\" checked=\"checked\" onclick=\"$('#"+scriptName+"SubCategoryGrouping').hide('slow');$('#"+scriptName+"CategoryGrouping').hide('slow')\" />"+ApplicationHelper.translate(session, "None")+
					"</span>" +
					"&nbsp;&nbsp;&nbsp;&nbsp;"+
					"<span>"+
					"<input rbig=\"1\" type=\"radio\" name=\"Category_SubCategoryName\" value=\"CategoryID\" onclick=\"$('#"+scriptName+"SubCategoryGrouping').hide('slow');$('#"+scriptName+"CategoryGrouping').show('slow')\" />"+ApplicationHelper.translate(session, "Category")+
					"</span>"+
					"&nbsp;&nbsp;&nbsp;&nbsp;"+
					"<span>"+
					"<input rbig=\"1\" type=\"radio\" name=\"Category_SubCategoryName\" value=\"SubCategoryID\" onclick=\"$('#"+scriptName+"CategoryGrouping').hide('slow'); $('#"+scriptName+"SubCategoryGrouping').show('slow')\"  />"+ApplicationHelper.translate(session, "SubCategory")+
					"</span>" 
			);
			
			
			// The hidden block holds a multi-select that is filled on load from the category
			// getter and submitted as CategoryIDs[].
			ApplicationHelper.appendHtml(html, "          <div id=\""+scriptName+"CategoryGrouping\"  style=\"display:none;\">");		
			ApplicationHelper.writeFormRow(html, session,ApplicationHelper.translate(session, "Select Categories"), 
					"<select class=\"form-control select2\" name=\"CategoryIDs[]\" "+
					"id=\""+ scriptName+"CategoryID2\" "+
					"multiple=\"multiple\" size=\"10\"></select>" +
					"<script> pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1','"+scriptName+"CategoryID2')</script>");
		
			ApplicationHelper.appendHtml(html, "          </div>     \n"+ 
					"<div id=\""+ scriptName+"SubCategoryGrouping\" style=\"display:none;\">");		

			// This category select has no name, so it is not submitted; changing it reloads the
			// subcategory list for the chosen category.
			ApplicationHelper.writeFormRow(html, session,ApplicationHelper.translate(session, "Category"),
					"<select class=\"form-control\" id=\""+ scriptName+"CategoryID\"\n"+
					"onchange=\"pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID='+this.value,'"+scriptName+"SubCategoryID');\"\n" +
					" ></select>"+
					"<script> pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1','"+scriptName+"CategoryID')</script>"
			);

			// Submitted as SubCategoryIDs[], the list the SubCategoryID branch reads.
			ApplicationHelper.writeFormRow(html, session,ApplicationHelper.translate(session, "Select SubCategories"), 
					"<select class=\" form-control select2\" name=\"SubCategoryIDs[]\" "+
					"id=\"" + scriptName+"SubCategoryID\" "+
					"multiple=\"multiple\" size=\"10\" ></select>"
			);

			ApplicationHelper.appendHtml(html, "</div>");			
			

			// The chosen value arrives as Grouping, which sets the bucket size; an empty value
			// falls back to "0".
			ApplicationHelper.writeFormRow(html, session, ApplicationHelper.translate(session, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\"" +" id=\"" + scriptName+ "Grouping\">"+ApplicationHelper.getGroupingOptions(session)+"</select>");

			ApplicationHelper.writeSubmitButton(html,session,scriptName);//submit button 
			
			
			// The chart title gains the currency name when a currency is selected; width is 96% of
			// the panel with a minimum of 700px and a height of 500.
			ApplicationHelper.appendHtml(html,"                     \n     <script> \t\t\t\t   pU.ps."+scriptName+".drawchart=function()\n"+
					"\t{\t\t\t\n"+
					"\t//alert('Draw chart caled');\n"+
					"\t//return;\n"+
					"\tvar titleY='Amount';\n"+
					"\tif($$$('"+scriptName+"CurrencyID')!=\"\") titleY+=' Spent ('+getelementattr($$('"+scriptName+"CurrencyID'),'valuename')+')';\n"+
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
					"\t\t\t\t,'Expense Analyzer'\n"+
					"\t\t\t\t\n"+
					"\t\t\t\t);\n"+
					"\t\t}\n"+
					"</script>    \n");
			
			break;
		}
		
		// Called for every mode, so modes 4 and 5 still produce a page, with an empty body.
		ApplicationHelper.writePage(request,response, db,session,ApplicationHelper.translate(session, "Expense Analyzer") ,html,rpMode);
	}	
@Override
public String getServletInfo()
{
	return "Fin_ExpensesAnalyzer";
}

}
