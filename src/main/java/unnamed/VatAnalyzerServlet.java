/*
 * Builds a VAT analysis report. The default mode emits a filter form (currency, date range,
 * location, aggregation period) and a script that draws a line chart from the fetched data table.
 * Modes 1 to 3 produce that data: DateUtils splits the date range into periods, each period's Vat
 * total is summed from the invoice table, and the results fill a two-column pivot rendered with
 * buildTable. Modes 4 and 5 output nothing.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = { "/Fin_VATAnalyzer", "/Fin_VATAnalyzer.jsp"},name="Fin_VATAnalyzer")
public class VatAnalyzerServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dc, UserSession us) {
		ApplicationHelper.checkAccess(request,response,us,dc);
		ApplicationHelper.checkAccess(request,us,dc,"73",true);
		String path=ApplicationHelper.getScriptName(request);
		StringBuilder sb=new StringBuilder();
		
		int rpMode=ApplicationHelper.getRpMode(request,"rpMode");
		switch(rpMode){
			case 1:
			case 2:
			case 3:
				
				
				String TransFromDate=ApplicationHelper.getStartDate(request,us);
				String TransToDate=ApplicationHelper.getStopDate(request,us);
				// Defaults to 2 unless a CurrencyOption parameter is present; the option selects
				// the extra column text that getExtraColumns splices into the sum(`Vat`...)
				// expression.
				int CurrencyOption=2;
				
				if(ApplicationHelper.isNotEmpty(ApplicationHelper.getRequestParam(request,"CurrencyOption"))){
					CurrencyOption=ApplicationHelper.getCurrencyOption(request);
				}
				ApplicationHelper.getScriptName(request);
				if(ApplicationHelper.isEmpty(TransFromDate)) TransFromDate=ApplicationHelper.getDefaultDate();
				if(ApplicationHelper.isEmpty(TransToDate)) TransToDate=ApplicationHelper.getDefaultDate();
	
				
				
				String CurTime=ApplicationHelper.getDefaultDate();
				// When isAfter reports the current date as later than the requested end, the end
				// is moved to the current date.
				if(DateUtils.isAfter(CurTime,TransToDate)) TransToDate=CurTime;
				
				if(ApplicationHelper.isNotEmpty(ApplicationHelper.getRequestParam(request,"Currency"))){
					ApplicationHelper.applyCurrencyOption(request,"Currency");
				}
				
				String LocationID=ApplicationHelper.getLocation(request,us,dc);
				
				int CurrencyID=us.getCurrencyId();
				
				String extColQuery=ApplicationHelper.getExtraColumns(CurrencyOption);
				
				
				String DateStart=TransFromDate;
				String DateEnd=TransToDate;
				
				String gropUp=ApplicationHelper.getRequestParam(request,"Grouping");
				// An absent Grouping parameter falls back to "0" before DateUtils splits the range
				// into periods.
				if(ApplicationHelper.isEmpty(gropUp)) gropUp="0";
				
				// getLabels, getStartDates and getEndDates are read as parallel arrays, with index
				// i describing the same period in all three.
				DateUtils du=new DateUtils(DateStart,DateEnd,gropUp,dc);
				String[] captions=du.getLabels();
				String[] datesStart=du.getStartDates();
				String[] datesStop=du.getEndDates();
			    
				du.calculate();
				QueryResult rs=null;
				int row=0;
				int numrows=ApplicationHelper.countItems(captions);
				int numcols=1+1;
				int col=0;
				// One header row plus one row per period, and two columns (label, amount); for
				// example, 3 periods give a 4 by 2 grid.
				String[][] pivot=new String[numrows+1][numcols];
				// Each entry names a table to sum; numcols is fixed at 2, which fits this single
				// entry plus the date column.
				String[] columns={"invoice"};
				
				pivot[row][col]="Dates";
				col++;
				pivot[row][col]="Amount ("+us.getCurrencySymbol(CurrencyID)+")";
				col++;
				int numcol=ApplicationHelper.countItems(columns);
				String where="";
				// For each period, each table is summed between that period's start and stop
				// dates, filtered by location only when one is set.
				for(row=0;row<numrows;row++){
					pivot[row+1][0]=captions[row];
					for(col=0;col<numcol;col++){
						where="";
						String tbl=columns[col];
						String cl="";
						where+=cl+" and `DateTime` BETWEEN '"+sqlLiteral(datesStart[row])+"'"
								+" and '"+sqlLiteral(datesStop[row])+"'";
						if(ApplicationHelper.hasValue(LocationID)){
							where+=" and   `LocationID` = '"+sqlLiteral(LocationID)+"'";
						}
					
						// The "1 >0" lets every built condition start with "and". ifnull turns a
						// period with no invoices into 0, so it prints as 0.00 rather than empty.
						rs=dc.query(" select ifnull(sum( `Vat`"+extColQuery+"),0) AS `Amount` FROM `"+tbl+"` where 1 >0 "+where);
						rs.next();
						pivot[row+1][col+1]=ApplicationHelper.formatDecimal(rs.getDoubleValue("Amount")
								, 2);
						rs.release();
					}
				}
				
				ApplicationHelper.appendWarningMessage(sb, ApplicationHelper.buildTable(pivot));
				break;
			case 4:
			case 5:
				break;
			default:
				// The callback name pU.ps.<path>.drawchart matches the function defined in the
				// script appended below, so the chart is drawn after data is fetched.
				ApplicationHelper.writeChartScripts(sb,us,path,new String[]{"callback","pU.ps."+path+".drawchart"});
				ApplicationHelper.writeCurrencyField(sb,us,path);
				ApplicationHelper.addEmptyDateRange(sb,us);
				ApplicationHelper.appendDefaultLocationSelect(sb,us);
				
				ApplicationHelper.appendFormGroupWithHtml(sb,us,ApplicationHelper.localizeCaption(us,"Aggregate By")
						,"<select class=\"form-control\" name=\"Grouping\" id=\""+
								path+"Grouping\">"+ApplicationHelper.buildPeriodOptions(us)+"</select>");
				
				//Build Chart
				ApplicationHelper.writeFetchDataChart(sb,us,path);
				// The chart width is 96% of the enclosing container, never below 700 pixels, with
				// a fixed height of 500. The chart reads the first table inside the data target,
				// and the Y title gains the selected currency's name when one is chosen.
				ApplicationHelper.appendHtml(sb,new StringBuilder().append("                       <script> \t\t\t\t   ").
				  append("pU.ps."+path+".drawchart=function()\n").
				  append("\t{"+"\t\t\t\n").
				  append("\t//alert('Draw chart caled');\n").
				  append("\t//return;\n").
				  append("\tvar titleY='Amount';\n").
				  append("\tif($$$('"+path+"CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('"+path+"CurrencyID'),'valuename')+')';\n").  
				  append("var par=$('#"+path+"charttarget');\n").
				  append("var ctable=$('#"+path+"datatarget');\n").
				  append("ctable.prepend('"+"  " + "                    <h3 class=\"name underline\">"+
				  ApplicationHelper.localizeCaption(us, "Chart Table")
				  		+"</h3>  ');\n").
				  append("var ccc='.mdicell-body';"). 
				  append("if(pU.isbhtml) ccc='.content';").
				  append("var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;").
				  append(" if(w<700) w=700;").  
				  append("var h=500;").
				  append(" drawLineChart(\n").
				  append("\t\t\t\t$('table',$('#"+path+"datatarget')).eq(0)\n").
				  append("\t\t\t\t,par.attr('id')\n").
				  append("\t\t\t\t,w\n").
				  append("\t\t\t\t,h\n").
				  append("\t\t\t\n").
				  append("\t\t\t\t,titleY\n").
				  append("\t\t\t\t,'Date'\n").
				  append("\t\t\t\t,'VAT Analyzer'\n").
				  append("\t\t\t\t\n").
				  append("\t\t\t\t);\n").
				  append("\t\t}\n").
				  append("</script>    \n").toString());
				
				
				break;
		}
		// Rendered in every mode; modes 4 and 5 send an empty body.
		ApplicationHelper.renderPage(request, response, dc, us, ApplicationHelper.localizeCaption(us,"VAT Analysis"), sb,rpMode);
	}

	// Escapes backslashes first, then doubles single quotes, so a value can sit inside a quoted
	// SQL literal; for example, O'Neil becomes O''Neil. A null value yields an empty string.
	private static String sqlLiteral(String value) {
		if (value == null) return "";
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public String getServletInfo() {
		return "Fin_VATAnalyzer";
	}

}
