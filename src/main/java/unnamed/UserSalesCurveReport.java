/*
 * Reports one user's sales over a date range as a table of invoicep, invoice and receipt totals,
 * each followed by a commission at the requested percentage. For rpMode 1 to 3 with no Grouping it
 * runs one UNION query grouped by date. With a Grouping it splits the range into periods through
 * DateUtils and runs one query per period. Rows whose three totals are all zero are left out. The
 * default mode emits the input form and an area-chart function, modes 4 and 5 add nothing, and
 * every mode ends in writeReport with the builder's contents.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*

Servlet For User Sales Curve

Shows a user's invoice, secondary invoice and receipt amounts per date or period,
together with the commission on each.


*/


@WebServlet (
		// specify servlet name and url mapping 
		name = "Fin_UserSalesCurve",
		urlPatterns = { "/Fin_UserSalesCurve", "/Fin_UserSalesCurve.jsp" }
		)




public class UserSalesCurveReport extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request,  HttpServletResponse response, DbConnection db, UserSession session) {
		
		ReportUtils.checkSession(request, response, session, db);

		// basic function for all report servlets
		// check for necessary access permissions are met
		ReportUtils.checkAccess(request, session, db, "71", true);


		String scriptName = ReportUtils.getScriptName(request);

		StringBuilder builder = new StringBuilder();

		int rpMode = ReportUtils.getRpMode(request, "rpMode");


		switch (rpMode){
		case 1:
		case 2:
		case 3:


			String StartDate = ReportUtils.getStartDate(request,session);
			String StopDate = ReportUtils.getStopDate(request,session);


			// set some defaults

			int CurrencyOption  = 1;

			// CurrencyOption stays 1 unless a value is sent; it picks the extra columns added
			// inside every sum below.
			if (ReportUtils.isNotBlank(ReportUtils.getParam(request,"CurrencyOption"))) CurrencyOption = ReportUtils.getCurrencyOption(request);

			// Define the ID or special text which forms the base ID name

			String prefix = ReportUtils.getScriptName(request);

			// extracolumns is appended right after the summed expression in each of the three
			// subqueries, so it applies equally to invoices and receipts.
			String extracolumns = ReportUtils.getExtraColumns(CurrencyOption);


			double Commission=0;
			
			//  Defaults for filters

			int Period = 0;


			// Commission is a percentage and defaults to 0, which makes every commission column
			// 0.00; e.g. 5 turns an amount of 1500 into 75.00.
			if (ReportUtils.isNotBlank(ReportUtils.getParam(request,"Commission"))) Commission=ReportUtils.getDoubleParam(request,"Commission");

			String UserID = ReportUtils.getParam(request,"UserID"); // users
			
			// Blank dates become the literal text UTC_DATE(); the ungrouped path swaps it for
			// getUtcDate(), while the grouped path passes it to DateUtils unchanged.
			if (ReportUtils.isBlank(StartDate)) StartDate = "UTC_DATE()";

			if (ReportUtils.isBlank(StopDate)) StopDate = "UTC_DATE()";


			// determine the correct date object reference
			String DateObject = "DateTime";
			if (ReportUtils.hasText(ReportUtils.getParam(request,"DateObject"))) DateObject = ReportUtils.getParamValue(request,"DateObject");
			// Restricts the column name inserted into the SQL to DateTime or DateTimeWritten;
			// anything else falls back to DateTime.
			if (!"DateTimeWritten".equals(DateObject)) DateObject = "DateTime";


			if (ReportUtils.isNotBlank(ReportUtils.getParam(request,"Currency"))) ReportUtils.getIntParam(request,"Currency");

			String currencydetails   = ""; 


			session.reset();

			// Build the table for sales records
			ReportUtils.appendRaw(builder, "<table class=\"table table-condensed table-striped table-hover\" id=\""+prefix+"charttable\">"
					+"<thead>"+"<tr>"
					+"<th>"+ReportUtils.translate(session,"Date")+"</th>"
					+"<th>"+ReportUtils.translate(session,session.getSecondaryCurrency())+" "+ReportUtils.translate(session,"Amount")+"</th>"
					+"<th>"+ReportUtils.translate(session,"Commission on") +" "+ReportUtils.translate(session,session.getSecondaryCurrency())+"</th>"
					+"<th>"+ReportUtils.translate(session,session.getPrimaryCurrency())+" "+ ReportUtils.translate(session,"Amount")+"</th>"
					+"<th>"+ReportUtils.translate(session,"Commission on") +" "+ReportUtils.translate(session,session.getPrimaryCurrency())+"</th>"
					+"<th>"+ReportUtils.translate(session,"Payment Received") +" "+ ReportUtils.translate(session,"Amount")+"</th>"
					+"<th>"+ReportUtils.translate(session,"Commission on") +" "+ReportUtils.translate(session,"Payment Received")+"</th>"
					+"</tr>"+"</thead>"+"<tbody>"
					);


			// A blank Grouping selects the single per-date query; any value hands the range to
			// DateUtils. Both paths write seven cells per row in the header's order: date,
			// invoicep total, its commission, invoice total, its commission, receipts total, its
			// commission.
			if  (  ReportUtils.isBlank(ReportUtils.getParam(request,"Grouping")) ) {


				QueryResult rs1 = null;

				// Build the parameters

				String dfrom = "";
				String dstop = "";

				if (ReportUtils.isSameText(StartDate,"UTC_DATE()")) dfrom =ReportUtils.getUtcDate();
				else  dfrom = StartDate;

				if (ReportUtils.isSameText(StopDate,"UTC_DATE()")) dstop = ReportUtils.getUtcDate();
				else  dstop = StopDate;

				// The user ID is quoted by quoteLiteral; the dates go between plain quotes, and
				// BETWEEN includes both ends.
				String saleuserwhere = " and `UserID`=" + quoteLiteral(UserID);      

				String  dwhere = saleuserwhere + " and `" + DateObject + "` BETWEEN '" + dfrom + "' and '" + dstop + "'";


				// Each UNION branch fills only its own amount column (invoicep into Amount0,
				// invoice into Amount, receipts into Amount2) and zeros the other two, so the
				// outer sum per Date merges them into one row per date value, sorted ascending.
				rs1 = db.query("\t select `Date`"
						+"\t\t\t,ifnull(sum(`Data`.`Amount0`),0) AS `Amount0`"
						+"\t\t\t,ifnull(sum( `Data`.`Amount` ),0) AS `Amount`"
						+"\t\t\t,ifnull(sum(`Data`.`Amount2`),0) AS `Amount2`"
						+" from (" 

						+"select`ID`,"

						+"ifnull(sum((`Total`+`Vat`)"+extracolumns +"),0) AS `Amount0`,"  

						+"0 AS `Amount`, "

						+"0 AS `Amount2`, "

						+"Date( `"+ DateObject +"` ) AS `Date` "                

						+" from `invoicep`"

						+" where 1 >0 "+dwhere+""

						+"union select"+"`ID`,"

						+"0 AS `Amount0`, "

						+"ifnull(sum((`Total`+`Vat`)"+extracolumns +"),0) AS `Amount`,"

						+"0 AS `Amount2`, "
						+"Date( `"+ DateObject +"` ) AS `Date` "

						+" from `invoice`"

						+" where 1 >0 "+dwhere+""

						+ "union SELECT\t"+"`ID`,"

						+"0 AS `Amount0`, "

						+"0 AS `Amount`,"

						+"ifnull(sum(`Amount`"+extracolumns +"),0)  AS `Amount2`, "

						+"Date( `"+ DateObject +"` ) AS `Date` "

						+" from `receipts`"

						+" where 1 >0 "+dwhere+""


						+"\t\t\t) as `Data` GROUP BY `Data`.`Date`\t  "

						+"     ORDER BY `Data`.`Date` ASC\t "

						);


				while (rs1.next()) {


					// A date is skipped only when all three totals are zero; a date with receipts
					// alone still shows its invoice columns as 0.00.
					if ( rs1.getDouble("Amount0") == 0 && rs1.getDouble("Amount") == 0 && rs1.getDouble("Amount2") == 0) continue; // Dont show zero values

					// Each commission cell is its amount times Commission / 100, formatted to two
					// decimals.
					ReportUtils.appendRaw(builder, "<tr>"
							+"<td>"+rs1.getString("Date")+"</td>"

							+"<td>"+ReportUtils.formatMoney(rs1.getDouble("Amount0"),2)+"</td>" 

							+"<td>"+ReportUtils.formatMoney(rs1.getDouble("Amount0") * ( Commission / 100.00),2)+"</td>" 

							+"<td>"+ReportUtils.formatMoney(rs1.getDouble("Amount"),2)+"</td>" 

							+"<td>"+ReportUtils.formatMoney(rs1.getDouble("Amount") * ( Commission / 100.00),2)+"</td>" 

							+"<td>"+ReportUtils.formatMoney(rs1.getDouble("Amount2"),2)+"</td>" 

							+"<td>"+ReportUtils.formatMoney(rs1.getDouble("Amount2") * ( Commission / 100.00),2)+"</td>" 

							+"</tr>");

				}

				rs1.close();


			}
			else {
				String   StartDT =  StartDate;

				String   StopDT =   StopDate;

				String Grouping =  ReportUtils.getParam(request,"Grouping"); 


				// The label, start and stop arrays are read below as parallel arrays indexed by
				// period.
				DateUtils dt =  new DateUtils( StartDT, StopDT, Grouping, db);

				String[] dtlabels = dt.getLabels();          // labels Array
				String[] dtfrom = dt.getFromDates();
				String[] dtstop = dt.getStopDates();


				dt.getOptionCount();

				String piechartdata = null;

				// salescount bounds the loop, so dtfrom and dtstop must hold at least that many
				// entries.
				int salescount =	ReportUtils.countItems( dtlabels);


				String 	  dwhere =  "", dfrom = "", dstop = "",  dname = "";

				for (int t=0; t< salescount; t++) {
					dname = dtlabels[t];
					dfrom = dtfrom[t];
					dstop = dtstop[t]; 

					// Rebuilt for each period with that period's bounds; the same filter is reused
					// in all three subqueries.
					dwhere = " and `UserID`=" + quoteLiteral(UserID) + " and `" + DateObject + "` BETWEEN '" + dfrom
					                + "'  and '" + dstop + "'";

					// Without an outer GROUP BY this returns a single row of the three totals for
					// the whole period, so one next() is read.
					String sqlreference = "\t select \t\t\tifnull(sum(`Data`.`Amount0`),0) AS `Amount0`"
							+"\t\t\t,ifnull(sum( `Data`.`Amount` ),0) AS `Amount`"
							+"\t\t\t,ifnull(sum(`Data`.`Amount2`),0) AS `Amount2`"
							+" from (" 

							+"select`ID`,"

							+"ifnull(sum((`Total`+`Vat`)"+extracolumns +"),0) AS `Amount0`,"  

							+"0 AS `Amount`, "

							+"0 AS `Amount2`, "

							+"Date( `"+ DateObject +"` ) AS `Date` "                

							+" from `invoicep`"

							+" where 1 >0 "+dwhere+""

							+"union select"+"`ID`,"

							+"0 AS `Amount0`, "

							+"ifnull(sum((`Total`+`Vat`)"+extracolumns +"),0) AS `Amount`,"

							+"0 AS `Amount2`, "
							+"Date( `"+ DateObject +"` ) AS `Date` "

							+" from `invoice`"

							+" where 1 >0 "+dwhere+""

							+ "union SELECT\t"+"`ID`,"

							+"0 AS `Amount0`, "

							+"0 AS `Amount`,"

							+"ifnull(sum(`Amount`"+extracolumns +"),0)  AS `Amount2`, "

							+"Date( `"+ DateObject +"` ) AS `Date` "

							+" from `receipts`"

							+" where 1 >0 "+dwhere+""


							+"\t\t\t) as `Data`  ";


					QueryResult rs = db.query(sqlreference);

					rs.next();

					// Periods with nothing in all three sources produce no row.
					if ( rs.getDouble("Amount0") == 0 && rs.getDouble("Amount") == 0 && rs.getDouble("Amount2") == 0) continue; // Dont show zero values

					// The first cell is the period label from DateUtils rather than a date from
					// the query.
					ReportUtils.appendRaw(builder, "<tr>"
							+"<td>"+dtlabels[t]+"</td>"

							+"<td>"+ReportUtils.formatMoney(rs.getDouble("Amount0"),2)+"</td>" 

							+"<td>"+ReportUtils.formatMoney(rs.getDouble("Amount0") * ( Commission / 100.00),2)+"</td>" 

							+"<td>"+ReportUtils.formatMoney(rs.getDouble("Amount"),2)+"</td>" 

							+"<td>"+ReportUtils.formatMoney(rs.getDouble("Amount") * ( Commission / 100.00),2)+"</td>" 

							+"<td>"+ReportUtils.formatMoney(rs.getDouble("Amount2"),2)+"</td>" 

							+"<td>"+ReportUtils.formatMoney(rs.getDouble("Amount2") * ( Commission / 100.00),2)+"</td>" 

							+"</tr>");


					rs.close();

				} // Matches  for (int t=0; t< salescount; t++) {

			}


			// Closes the table opened before the branch, so when no row qualifies the output is a
			// table holding only its header.
			ReportUtils.appendRaw(builder, "</tbody></table>");  



			break;
		// Modes 4 and 5 add nothing to the builder, so writeReport receives an empty body.
		case 4:

		case 5:

			break;
		default:


			// draw the chart   

			ReportUtils.appendChartSetup (builder,session, scriptName, new String[] { "callback", "pU.ps."+scriptName+".drawchart" });



			ReportUtils.writeCurrencyFields(builder,session, scriptName);


			// The user and commission fields are refilled from the request when present, so a
			// re-rendered form keeps the previous choices; otherwise they start empty.
			ReportUtils.appendUserPickerWithValue( builder,session, "userpicker", "UserID", ReportUtils.isNotBlank(ReportUtils.getParam(request,"UserID")) ? ReportUtils.getParamValue(request,"UserID") : "",
					ReportUtils.translate(session,session.getUserTerm())+"-ID", new String[0] );

			ReportUtils.appendCommissionField(builder,session, "Commission",  ReportUtils.isNotBlank(ReportUtils.getParam(request,"Commission")) ? ReportUtils.getParamValue(request,"Commission") : "", ReportUtils.translate(session,"Percentage Commission"));



			ReportUtils.appendSpacer(builder, session);



			ReportUtils.appendFormRow( builder, session,   ReportUtils.translate(session,"Date")+" "+ReportUtils.translate(session,"parameter")+" "+ReportUtils.translate(session,"to")+" "+ReportUtils.translate(session,"use") ,

					"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+ReportUtils.translate(session,"Value")+" "+ReportUtils.translate(session,"Date")+ "  &nbsp;&nbsp;&nbsp;&nbsp;"    
					+"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"+ReportUtils.translate(session,"Date")+" "+ReportUtils.translate(session,"Written")+" \n");

			// Its value comes back as the Grouping parameter, whose blank or non-blank state picks
			// the query path above.
			ReportUtils.appendFormRow( builder, session, ReportUtils.translate(session,"Aggregate By"),  
					"<select class=\"form-control\" name=\"Grouping\" id=\""+scriptName+"Grouping"+"\">"
							+ReportUtils.buildPeriodOptions(session)+"</select>" ); 

			// draw the chart      
			ReportUtils.appendChartTargets( builder,  session,  scriptName);  

			// Defines the callback registered by appendChartSetup: it plots the first table inside
			// the data target as an area chart, 500 high and 96% of the enclosing cell wide but at
			// least 700, e.g. 900 gives 864; the Y title is Amount, extended with the primary
			// currency and the currency name only when the currency field is not empty.
			ReportUtils.appendRaw(builder, "\n"
					+"     <script> \t\t\t\t   pU.ps."+scriptName+".drawchart=function()\n"
					+"\t{\t\t\t\n"
					+"\t//alert('Draw chart caled');\n"
					+"var titleY='Amount';\n"

					+"\tif($$$('"+scriptName + "CurrencyID')!=\"\") titleY+=' "+session.getPrimaryCurrency()+"('+getelementattr($$('"+scriptName+"CurrencyID'),'valuename')+')';\n"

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
					+" drawAreaChart(\n"
					+"\t\t\t\t$('table',$('#"+scriptName+"datatarget')).eq(0)\n"
					+"\t\t\t\t"+",par.attr('id')\n"
					+"\t\t\t\t,w\n"
					+"\t\t\t\t,h\n"
					+"\t\t\t\t,titleY\n"
					+"\t\t\t\t"+",'Date'\n"
					+"\t\t\t\t"+",'User '+UserPreferences[\"SalesLabel\"]+' Curve'\n"
					+"\t\t\t\t\n"
					+"\t\t\t\t);\n"
					+"\t\t}\n"
					+"</script>  \n");


			break;
			
		} 

		// Called for every mode after the switch, with the builder as built so far.
		ReportUtils.writeReport(request,  response, db, session, session.getUserTerm()+"s "+ReportUtils.translate(session,"Sales Curve"), builder, rpMode);

	}


	// Wraps a value in single quotes after doubling backslashes and single quotes, e.g. it's
	// becomes 'it''s'; null gives ''.
	private static String quoteLiteral(String value) {
		if (value == null) value = "";
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}


	@Override
	public String getServletInfo() {
		// Matches the name given in the WebServlet annotation.
		return "Fin_UserSalesCurve";
	}// getServletInfo

} // End of class
