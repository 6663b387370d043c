/*
 * Builds an invoice amount over time report whose output depends on the integer request parameter
 * rpMode. For modes 1 to 3 it splits the requested date range into periods with DateUtils. It runs
 * one summing query per period against the invoice table and appends the resulting two-column
 * table to the page buffer. Modes 4 and 5 add nothing, and any other mode emits the filter form
 * and a script that draws a line chart from that table. Every mode ends by passing the buffer to
 * ApplicationHelper.renderPage.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class Fin_InvoiceAnalyzer
 */
@WebServlet(name = "Fin_InvoiceAnalyzer",
        urlPatterns = { "/Fin_InvoiceAnalyzer",
        "/Fin_InvoiceAnalyzer.jsp" })
public class InvoiceAnalyzerServlet extends ApplicationServlet {

	public InvoiceAnalyzerServlet() {
		super();
	}
	
	@Override
	public void renderPage (HttpServletRequest request, HttpServletResponse response,DbConnection db,UserSession user) {
		// Both access checks run before any parameter is read; the second passes a fixed
		// permission code string and a true flag.
		ApplicationHelper.checkAccess(request,response,user,db);
		ApplicationHelper.checkAccess(request,user, db,"146",true);
		int currencyid=0;
		QueryResult rs;
		String scriptname=ApplicationHelper.getScriptName(request);
		StringBuilder htmlbuf=new StringBuilder();
		// Defaults to 2 and is replaced only when a CurrencyOption parameter is present; it
		// selects the extra sum expression fetched below.
		int currencyoption=2;

        int rpMode = ApplicationHelper.readIntParam(request, "rpMode");

        String sd,ed;

        String extracol="";

        switch(rpMode){
			
			case 1:
			case 2:
			case 3:
				
				sd=ApplicationHelper.getStartDate(request,user);
                ed=ApplicationHelper.getStopDate(request,user);

                if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"CurrencyOption"))){
					currencyoption=ApplicationHelper.getCurrencyOption(request);
				}

                String scriptname1= ApplicationHelper.getScriptName(request);

                boolean endsAtZero=false;

                // Empty start or end dates fall back to today. The end date is then moved to today
                // whenever DateUtils.isAfter reports today after it, so a range ending yesterday
                // becomes one ending today.
                if (ApplicationHelper.isEmptyValue(sd)) sd = ApplicationHelper.getTodayDate();
                if (ApplicationHelper.isEmptyValue(ed)) ed = ApplicationHelper.getTodayDate();
                String td=ApplicationHelper.getTodayDate();
                if(DateUtils.isAfter(td,ed)) ed=td;

                // A Currency parameter is cleared when present; the amount column is labelled with
                // the symbol of the user's own currency id instead.
                if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"Currency")))
					ApplicationHelper.clearParam(request,"Currency");

                String lid= ApplicationHelper.getDefaultLocationId(request,user,db);
				currencyid=user.getCurrencyId();

				extracol= ApplicationHelper.getExtraColumns(currencyoption);

				String grouping=ApplicationHelper.getParam(request,"Grouping");
				// An empty Grouping falls back to "0" before it reaches DateUtils.
				if(ApplicationHelper.isEmptyValue(grouping)) grouping="0";

                DateUtils mydateutils=new DateUtils(sd,ed,grouping,db);

				// The loop below reads index i of all three arrays together, so they are expected
				// to line up period by period.
				String[] dates=mydateutils.getStartDates();
				String[] sqlstartdate=mydateutils.getStartTimes();
				String[] sqlenddate=mydateutils.getEndTimes();

				mydateutils.process();

				rs=null;

                // Row 0 holds headers, so three periods give a 4 by 2 array with dates in column 0
                // and amounts in column 1.
                int n = ApplicationHelper.countItems(dates);
                int m = 2;
                String[][]  data = new String[n+1][m];
                String[] table_name = new String[m-1];
                data[0][0]="Dates";
				table_name[0]="invoice";

                data[0][1]="Amount ("+user.getCurrencySymbol(currencyid)+")";

				// m is reset to the number of table names, which is 1 here, so the inner loop runs
				// once per period and fills column j+1 = 1.
				m=ApplicationHelper.countItems(table_name);
				for(int i=0;i<n;i++)
				{
					data[i+1][0]=dates[i];
					for(int j=0; j<m;j++){
						String paymentid="";

						String tn=table_name[j];

						// paymentid is always empty, so the fragment starts directly with the
						// period's DateTime range.
						String sqlpart=paymentid+" and `DateTime` BETWEEN '"+sqlstartdate[i]+"'"+" and '"+sqlenddate[i]+"'";

                        // The location filter is added only when a default location id has text.
                        if(ApplicationHelper.hasText(lid)) sqlpart+=" and   `LocationID` = '"+lid+"'";

                        // ifnull turns an empty period into 0, so the query always returns one row
                        // and the single rs.next() call lands on it.
                        rs= db.executeQuery(" select ifnull(sum( (`Total`+`Vat`)"+extracol+"),0) AS `Amount` FROM `"+tn+"` where 1 >0 "+sqlpart);
						rs.next();

						data[i+1][j+1]= ApplicationHelper.formatDouble(rs.getDouble("Amount"),2);

						rs.close();
					}

				}

                ApplicationHelper.appendWarningMessage (htmlbuf,ApplicationHelper.toHtmlTable(data));
				break;
			
			
			case 4:
			case 5:
				break;
				
			default:
				
				// The callback name registered here is the drawchart function defined in the
				// script appended below.
				ApplicationHelper.appendChartCallbacks(htmlbuf,user,scriptname,new String[]{"callback","pU.ps."+scriptname+".drawchart"});
				
				ApplicationHelper.addEmptyDateRange(htmlbuf,user);
				ApplicationHelper.writeDefaultLocationSelect(htmlbuf,user);

                ApplicationHelper.writeCurrencyField(htmlbuf,user,scriptname);

                ApplicationHelper.appendLabeledHtml(htmlbuf,user, ApplicationHelper.localizeText(user,"Aggregate By"),
				"<select class=\"form-control\" name=\"Grouping\" id=\""+scriptname+"Grouping\">"
                        + ApplicationHelper.buildPeriodOptions(user)+
				"</select>");


                ApplicationHelper.appendChartScript(htmlbuf,user,scriptname);

                // The chart's y-axis title gains the selected currency name when one is chosen.
                // The width is 96% of the enclosing cell with a floor of 700, and the height is
                // fixed at 500.
                ApplicationHelper.appendHtml(htmlbuf,
						"     <script> \t\t\t\t   pU.ps."+scriptname+".drawchart=function()\n"+
						"\t{\t\t\t\n"+
						"\t//alert('Draw chart caled');\n"+
						"\t//return;\n"+
						"\ttitleY='Amount';\n"+
						"\tif($$$('"+scriptname+"CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('"+scriptname+"CurrencyID'),'valuename')+')';\n"+
						"var par=$('#"+scriptname+"charttarget');\n"+
						"var ctable=$('#"+scriptname+"datatarget');\n"+
						"ctable.prepend('                      <h3 class=\"name underline\">"+ ApplicationHelper.localizeText(user,"Chart Table") +"</h3>  ');\n"+
						"var ccc='.mdicell-body';"+
						"if(pU.isbhtml) ccc='.content';"+

						"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"+" if(w<700) w=700;"+
						"var h=500;"+
						" drawLineChart(\n"+
						"\t\t\t\t$('table',$('#"+scriptname+"datatarget')).eq(0)\n"+
						"\t\t\t\t,par.attr('id')\n"+
						"\t\t\t\t,w\n"+
						"\t\t\t\t,h\n"+
						"\t\t\t\n"+
						"\t\t\t\t,titleY\n"+
						"\t\t\t\t,'Date'\n"+
						"\t\t\t\t,UserPreferences['InvoiceLabel']+' Analyzer'\n"+
						"\t\t\t\t\n"+
						"\t\t\t\t);\n"+
				"\t\t}\n"+
		"</script>    \n");

				break;

        }

        ApplicationHelper.renderPage(request, response, db, user, user.getBusinessName() + " " + ApplicationHelper.localizeText(user, "Analysis"), htmlbuf, rpMode);
	}
	/**
	 * @see HttpServlet#getServletInfo()
	 */
	@Override
	public String getServletInfo() {
		return "Fin_InvoiceAnalyzer";
	}
}
