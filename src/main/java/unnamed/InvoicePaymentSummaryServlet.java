/*
 * Builds a per-currency invoice and payment summary page driven by the rpMode parameter. For modes
 * 1 to 3 it resolves the location, the date range and which invoice date column to filter on. It
 * then runs one query that unions four per-currency aggregates and regroups them by currency, and
 * writes one table row per currency. The invoice total in each row links to an invoice list
 * filtered the same way. Modes 4 and 5 add nothing, and any other mode emits the filter form and a
 * chart script; every mode ends with ApplicationHelper.renderPage.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class Fin_InvoicePaymentSummary
 */
@WebServlet(name = "Fin_InvoicePaymentSummary",
        urlPatterns = { "/Fin_InvoicePaymentSummary",
        "/Fin_InvoicePaymentSummary.jsp" })
public class InvoicePaymentSummaryServlet extends ApplicationServlet {

	public InvoicePaymentSummaryServlet() {
		super();
	}

	@Override
	public void renderPage (HttpServletRequest request, HttpServletResponse response,DbConnection db,UserSession user) {
		ApplicationHelper.checkAccess(request,response,user,db);
		ApplicationHelper.checkAccess(request,user,db,"146",true);
		QueryResult qresult=null;
		String scriptname= ApplicationHelper.getScriptName(request);
		int rpMode = ApplicationHelper.readIntParam(request, "rpMode");
        StringBuilder htmlbuf=new StringBuilder();
		switch(rpMode){
					
			case 1:
			case 2:
			case 3:
				String description="";
				String paymentmtype="";
				String prefix="";
				String postfix="";
				// An "l" parameter with a value overrides the resolved location with the user's
				// default location id.
				String locationid=ApplicationHelper.getDefaultLocationId(request,user,db);
				if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"l")))
					locationid=user.getDefaultLocation()+"";
				// A non-empty "sd" parameter sets showDate to 1, which makes the first column a
				// visible Date column instead of a hidden one.
				int showDate=0;
				if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"sd")))
				{
					showDate=1;
				}
				String locationsql;
				// The column is qualified with `invoice` so the same fragment works in the joined
				// receipts queries, where both tables are in scope.
				if(ApplicationHelper.hasText(locationid)) locationsql=" and `invoice`.`LocationID`='"+locationid+"'";
				else locationsql="";
				String startdate="";
				String stopdate="";
				String temp="";
				String temp2="";
				String date = "";
				// Each date is read only when its parameter has a value and otherwise falls back
				// to today. The literal UTC_DATE() is also replaced by today. Finally the stop
				// date is moved to today whenever today is after it.
				if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"startDate")))
					startdate=ApplicationHelper.getDateParam(request,user,"startDate");
				if(ApplicationHelper.isEmptyValue(startdate))
					startdate=ApplicationHelper.getTodayDate();
				if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"stopDate")))
					stopdate=ApplicationHelper.getDateParam(request,user,"stopDate");
				if(ApplicationHelper.isEmptyValue(stopdate))
					stopdate=ApplicationHelper.getTodayDate();
				if(ApplicationHelper.matchesConstant(startdate,"UTC_DATE()"))
					startdate= ApplicationHelper.getTodayDate();
				if(ApplicationHelper.matchesConstant(stopdate,"UTC_DATE()"))
					stopdate= ApplicationHelper.getTodayDate();
				String datef=ApplicationHelper.getTodayDate();
				if(DateUtils.isAfter(datef,stopdate)) 
					stopdate=datef;

				// DateTime is the default filter column; the form offers DateTime and
				// DateTimeWritten as the DateObject values.
				String dateobject="DateTime";
				if(ApplicationHelper.hasText(ApplicationHelper.getParam(request,"DateObject")))
					dateobject=ApplicationHelper.getColumnParam(request,"DateObject");

				// Used only by the invoice-only branch, where the date column needs no table
				// prefix.
				String sqlpart1=" and `"+dateobject+"` BETWEEN '"+startdate+"' and '"+stopdate+"'"+locationsql;
				// Links receipts to invoices through either ReceiptID or ReceiptID2, and filters
				// on the invoice's date column and location.
				String sqlpart2="and ( `invoice`.`ReceiptID`=`receipts`.`ID` or  `invoice`.`ReceiptID2`=`receipts`.`ID`) and `invoice`.`"
						+dateobject+"` BETWEEN '"+startdate+"' and '"+stopdate+"'"+locationsql;

				// per-currency totals of invoices, receipts, cash received and bank payments
				qresult=db.executeQuery(
						"\t\t\t select `Currency`\t\t\t,ifnull(sum( `Data`.`TotalInvoices` ),0) as `TotalInvoices`\t\t\t,ifnull(sum(`Data`.`TotalReceipts`),0) as `TotalReceipts`\t\t\t,ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`\t\t\t,ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank` from (                       select                       `Currency`\t\t\t,ifnull(sum( `Total` + `Vat` ),0) as `TotalInvoices` \t\t\t,0 AS `TotalReceipts`\t\t\t,0 AS `TotalCashReceived`\t\t\t,0 AS `TotalPaidToBank`\t\t\tFROM `invoice`\t\t\twhere 1 >0 "
						+sqlpart1
						+"\t\t\tGROUP BY `Currency`\t\t"
						+"\t\t\t"
						+"\t\t\tunion  select "
						+"\t\t\t`receipts`.`Currency`"
						+"\t\t\t,0 AS `TotalInvoices` "
						+"\t\t\t,ifnull(sum( `Amount` ),0) as `TotalReceipts`"
						+"\t\t\t,0 AS `TotalCashReceived`"
						+"\t\t\t,0 AS `TotalPaidToBank`"
						+"\t\t\tFROM `receipts`,`invoice`"
						+"\t\t\twhere 1 >0 "
						+sqlpart2
						+"\t\t\tGROUP BY `receipts`.`Currency`\t\t\t"
						+"\t\t\t"
						+"\t\t\tunion  select "
						+"\t\t\t`receipts`.`Currency`"
						+"\t\t\t,0 AS `TotalInvoices` "
						+"\t\t\t,0 AS `TotalReceipts`"
						+"\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`"
						+"\t\t\t,0 AS `TotalPaidToBank`"
						+"\t\t\tFROM `receipts`,`invoice`"
						+"\t\t\twhere `PaymentMode`='0' "
						+sqlpart2
						+"\t\t\tGROUP BY `receipts`.`Currency`\t\t\t"
						+"\t\t\tunion  select "
						+"\t\t\t`receipts`.`Currency`"
						+"\t\t\t,0 AS `TotalInvoices` "
						+"\t\t\t,0 AS `TotalReceipts`"
						+"\t\t\t,0 AS `TotalCashReceived`"
						+"\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPaidToBank`"
						+"\t\t\tFROM `receipts`,`invoice`"
						+"\t\t\twhere `PaymentMode`='1' "
						+sqlpart2
						+"\t\t\tGROUP BY `receipts`.`Currency`\t\t\t"
						+"\t\t\t"
						+"\t\t\t) as `Data` GROUP BY `Data`.`Currency`\t  ");

				// When showDate is 0, a hidden empty header cell keeps the header width equal to
				// the body rows, which always start with one cell.
				ApplicationHelper.appendHtml(htmlbuf,"<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover \"    ><thead><tr>");
				
				if(showDate!=0)
					ApplicationHelper.appendHtml(htmlbuf,"<th>"+ ApplicationHelper.localizeText(user,"Date")+"</th>");
				else ApplicationHelper.appendHtml(htmlbuf,"<th class='hide' ></th>");
				ApplicationHelper.appendHtml(htmlbuf,
                            "<th>"+user.getBusinessName()+"</th>"+
                                    "<th>"+ApplicationHelper.localizeText(user,"Receipts")+"</th>"+
						"<th>"+ApplicationHelper.localizeText(user,"Cash Received")+"</th>"+
						"<th>"+ApplicationHelper.localizeText(user,"Paid To Bank")+"</th>"+
				"</tr> </thead><tbody>");

				int count=0;
				int alter=0;
				while(qresult.next())
				{
					if(alter==1)
					{
						alter=0;
					}
					else
					{
						alter=1;
					}
					count++;

					String rowdate=ApplicationHelper.formatDate(user.dateFormat,date,"");
					ApplicationHelper.appendHtml(htmlbuf,"<tr class=\"trshown\">");
						
					if(showDate!=0)
						ApplicationHelper.appendHtml(htmlbuf,"<td>"+rowdate+"</td>");
					else ApplicationHelper.appendHtml(htmlbuf,"<td class='hide' >"+user.getCurrencySymbol(qresult.getInt("Currency"))+"</td>");

					// Quotes are stripped before the dates are formatted into the link; repeating
					// this on every row leaves the values unchanged after the first.
					startdate=startdate.replace("'","");
					stopdate=stopdate.replace("'","");
					String start=ApplicationHelper.formatDate(user.dateFormat,startdate,"");
                    String stop=ApplicationHelper.formatDate(user.dateFormat,stopdate,"");
					String currencyCode=user.getCurrencySymbol(qresult.getInt("Currency"));
					String currencyparam="&Currency="+qresult.getInt("Currency");

					// Only the invoice total is a link. It opens the invoice view with autosubmit
					// and this row's currency, dates, location and date column, so the list
					// matches the figure shown.
					ApplicationHelper.appendHtml(htmlbuf,"<td><a href='Sales_InvoiceView.jsp?autosubmit=1"+currencyparam+"&startDate="+start+"&stopDate="+stop+"&LocationID="+locationid+"&DateObject="+dateobject+"' title='View Details'>"+ApplicationHelper.formatCurrency(qresult.getDouble("TotalInvoices"),currencyCode)+"</a></td>"
							+"<td>"+ApplicationHelper.formatCurrency(qresult.getDouble("TotalReceipts"),currencyCode)+"</td>"
							+"<td>"+ApplicationHelper.formatCurrency(qresult.getDouble("TotalCashReceived"),currencyCode)+"</td>"
							+"<td>"+ApplicationHelper.formatCurrency(qresult.getDouble("TotalPaidToBank"),currencyCode)+"</td>"
							+"</tr>");
				}

				ApplicationHelper.appendHtml(htmlbuf,"</tbody></table></div>");
				qresult.close();
				break;
				
			case 4:
			case 5:
				break;
				
			default:
				// Registers the loadperiodicchat function that the script below defines.
				ApplicationHelper.appendChartCallbacks(htmlbuf,user,scriptname,new String[]{"callback","pU.ps."+scriptname+".loadperiodicchat"});
				ApplicationHelper.writeDefaultLocationSelect(htmlbuf,user);
				ApplicationHelper.addEmptyDateRange(htmlbuf,user);

                // The radio values are the column names placed directly into the queries, and
                // DateTime is checked to match the server-side default.
                ApplicationHelper.appendLabeledHtml(htmlbuf,user, ApplicationHelper.localizeText(user, "Date")+" "+ ApplicationHelper.localizeText(user, "parameter")+" "+ ApplicationHelper.localizeText(user,  "to")+" "+ ApplicationHelper.localizeText(user,  "use"),
				"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+ApplicationHelper.localizeText(user, "Value")+" "+ ApplicationHelper.localizeText(user, "Date")+"  &nbsp;&nbsp;&nbsp;&nbsp;"+
								 "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"+ApplicationHelper.localizeText(user, "Date")+" "+ ApplicationHelper.localizeText(user, "Written")+" \n");

				ApplicationHelper.appendChartScript(htmlbuf,user,scriptname);
				// The chart width is 96% of the chart target's parent with a floor of 700, and the
				// first table inside the data target is passed to drawTFSChart.
				ApplicationHelper.appendHtml(htmlbuf,"       <script type=\"text/javascript\">"+
				"      pU.ps."+scriptname+".loadperiodicchat=function()"+
				"\t{\n"+
				" var w=filter($('#"+scriptname+"charttarget').parent().css('width'))*0.96;"+" if(w<700) w=700;"+
				"var h=500;"+
				" var t=$('table',$('#"+scriptname+"datatarget')).eq(0);"+
				"\t\t\t\tdrawTFSChart("+
				"\t\t\t\tt"+
				"\t\t\t\t,'"+scriptname+"charttarget'"+
				"\t\t\t\t,w"+
				"\t\t\t\t,h"+
				"\t\t\t\t,'"+user.getBusinessName()+" Payment Summary'"+
				"\t\t\t\t);\n"+
				"}\n"+
				"\t</script>");
				break;
			}
		ApplicationHelper.renderPage(request,response,db,user, user.getBusinessName()+" "+ ApplicationHelper.localizeText(user,"Payment Summary"),htmlbuf, rpMode);
	}
	/**
	 * @see HttpServlet#getServletInfo()
	 */
	@Override
	public String getServletInfo() {
		return "Fin_InvoicePaymentSummary";
	}
}
