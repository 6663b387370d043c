/*
 * Lists prepayment records as a filterable report, or shows the search form that feeds it. The
 * rpMode parameter picks the output: 1 builds an HTML table, 2 builds an XML <data> document, and
 * 3 runs the same query but appends no row or total markup. Modes 4 and 5 append nothing, and any
 * other value renders the search form. In the report modes, the request parameters become a filter
 * map for SqlBuilder.prepaymentQuery, each row is emitted while amounts are summed into
 * per-currency buckets, and those totals are written after the rows.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpensesViewPrePayment", urlPatterns = {"/Fin_ExpensesViewPrePayment","/Fin_ExpensesViewPrePayment.jsp"})
public class FinExpensesViewPrePaymentServlet extends ApplicationServlet {
	 
	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnection oConn, UserSession dUS) {
 
		ApplicationHelper.checkLogin(request, response, dUS, oConn);
		ApplicationHelper.checkAccess(request, dUS, oConn, "232", true);
		String script_name = 	ApplicationHelper.getScriptName(request);  
		StringBuilder wMsg= new StringBuilder();
		int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
		// Modes 1, 2 and 3 share one query path and differ only in what they append; cases 4 and 5
		// fall out with an empty body.
		switch (rpMode)
		{
		case 1 :
		case 2: 
		case 3:
			String startDate="",  stopDate="", LocationID="";
			startDate= ApplicationHelper.getStartDate(request, dUS);
			stopDate= ApplicationHelper.getStopDate(request, dUS);
			LocationID= ApplicationHelper.getDefaultLocationId(request,dUS, oConn);			
			String ID="";
			// A currency option of 1 converts each amount to the base currency using the row's
			// ToGCRate; any other value keeps the row's own currency.
			int currency=ApplicationHelper.getCurrencyOption(request);
			
			ApplicationHelper.getExtraColumns(currency);
			
			QueryParts parts=null;
			String dateObject="DateTime";
			
			// DateObject defaults to "DateTime"; the form offers "DateTime", "DateTimeRegistered"
			// or "-1".
			if(ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "DateObject") ))
				dateObject=    ApplicationHelper.getStringParam(request, "DateObject"); 			
			// "-1" blanks both dates, so the hasValue checks below leave startDate and stopDate
			// out of the filter.
			if( dateObject.equalsIgnoreCase("-1") )
			{
				startDate="";
				stopDate="";
			}
			String  UserID	= "";
			String  FundFrom="", Beneficiary="", Purpose="", Status="";
			// Each optional parameter becomes "" when absent, and only non-empty values are put in
			// smap, so a filter left blank on the form adds no condition.
			ID =ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "ID") )  ? ApplicationHelper.getStringParam( request,"ID"): "";
			Purpose=ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "Purpose") )  ? ApplicationHelper.getStringParam( request,"Purpose") : ""; 
			UserID=ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "UserID")  )  ? ApplicationHelper.getStringParam( request,"UserID") : "";
			FundFrom=ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "FundFrom")  )  ? ApplicationHelper.getStringParam( request,"FundFrom") : "";
			Beneficiary =ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "Beneficiary")   )  ? ApplicationHelper.getStringParam( request,"Beneficiary") : ""; 
			Status=ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "Status")   )  ? ApplicationHelper.getStringParam( request,"Status") : "";
			Map<String, String> smap = new HashMap<String, String>();
			if(ApplicationHelper.hasValue(ID))
				smap.put("ID", ID); 
			if(ApplicationHelper.hasValue(LocationID))
				smap.put("LocationID", LocationID);
			if(ApplicationHelper.hasValue(dUS.locationIds))
				smap.put("LocationIDs", dUS.locationIds);			
			// The form's Status value is passed to the query under the key "Approved".
			if(ApplicationHelper.hasValue(Status))
				smap.put("Approved",Status);
			if(ApplicationHelper.hasValue(UserID)) // Depend on the passed user
				smap.put("UserID",UserID);
			if(ApplicationHelper.hasValue(FundFrom))
				smap.put("FundFrom",FundFrom);			
			if(ApplicationHelper.hasValue(Beneficiary))
				smap.put("Beneficiary",Beneficiary);
			if(ApplicationHelper.hasValue(Purpose))
				smap.put("Purpose",Purpose);
		
			if(ApplicationHelper.hasValue(startDate))
				smap.put("startDate", startDate); 
			if(ApplicationHelper.hasValue(stopDate))
				smap.put("stopDate", stopDate);
		 
			if(ApplicationHelper.hasValue(dateObject))
				smap.put("DateObject", dateObject);
			
			// Without permission 244, this put replaces any UserID taken from the request, so the
			// list is limited to the user's own records whatever was posted.
			if( !dUS.hasPermission( 244 ) ) // without this permission only the user's own records are listed
				smap.put("UserID", dUS.getUserId()  + "");
		
			QueryResult rs;
			 
		 	Map<Integer, String> bankAccsMap=null;
		 	
			// The bank account lookup is built only for HTML output with bank accounts enabled.
			// Its values look like "AccNumber - BankName - AccName", and row cells read it only
			// under these same two conditions.
			if( (rpMode == 1) && (!dUS.bankAccountsDisabled) )
			{
				rs= oConn.query("SELECT `ID`, `BankName`,`AccName`,`AccNumber` FROM `bankacc` ");
				
				bankAccsMap= new HashMap<Integer, String> (); 
				while( rs.next())
				{
					bankAccsMap.put( rs.getInt("ID"), rs.getString("AccNumber")+" - "+rs.getString("BankName") +" - "+rs.getString("AccName")); 		 		
				} 							
				rs.release();
			} 
			smap.put("orderby", "1" );
			// The query parts come from the request; they supply the select modifiers and the
			// limit clause, and fullSql is also passed to the page-navigation builders.
			parts= ApplicationHelper.getQueryParts( request,dUS);
			String sql = "SELECT "+parts.getSelectModifiers()+ SqlBuilder.prepaymentQuery(  dUS.getQueryTemplate("ExpenseEditLimit") ,	smap)  ;
			String fullSql = sql + " "+parts.limitClause;
			rs = oConn.query( fullSql );
		    int scrollno = 0;
			 // Permission 203 is the first condition for showing a revert link or flag on any row.
			 boolean canRevert  = dUS.hasPermission(203)  ;
			 int canRevertFlag= canRevert ? 1:0; 
			if(rpMode == 1)
			{
				
			// The header order must match the cells added for each row: ID, Date, Date Written,
			// Amount, Source, Bank Account, Beneficiary, Purpose and Reg. By, plus Loc when
			// multi-office is 1. The Amount cell is appended in the currency switch, between the
			// date cells and the source cells.
			ApplicationHelper.appendText(wMsg,   "<div  class=\"scrolldiv table-responsive\">" +
		      		"<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"+
		    		 "<tr><th class=\"notaggregateable\" st=\"1\">ID</th>"+
		      		"<th st=\"3\">"+ ApplicationHelper.translate( dUS,"Date")+"</th>"
		      		
		      		+("<th st=\"4\">"+ ApplicationHelper.translate( dUS,"Date Written")+"</th>"  )
		      		
		      		+("<th class=\"aggregateable\" st=\"2\">"+ ApplicationHelper.translate( dUS,"Amount")+"</th>"  )
		      	 
		      		+ "             <th st=\"0\">"+ ApplicationHelper.translate( dUS,"Source")+"</th>"
		      		+ "<th st=\"1\" >"+ ApplicationHelper.translate( dUS,"Bank Account")+"</th>"
		      		+ "<th st=\"0\">"+ ApplicationHelper.translate( dUS,"Beneficiary")+"</th>"
		      		+ "<th st=\"0\">"+ ApplicationHelper.translate( dUS,"Purpose")+"</th>"
		      		 
			        + "<th st=\"5\">"+ApplicationHelper.translate( dUS,"Reg. By")+"</th>"+
					(
							(dUS.getMultiOffice()==1) ?    ("<th title='"+ApplicationHelper.translate( dUS,dUS.getLocationLabel())+"' st=\"1\">"+ApplicationHelper.translate( dUS,"Loc")+"</th>" ):""
						)  
					+"</tr>"+	    
		    			"</thead>" + (""  )+   "<tbody>");
			}
		
			if(rpMode == 2)
			{
			 
				// The XML root carries the page navigation and the revert, multi-office and
				// active-accounts flags ahead of the Result elements.
				ApplicationHelper.appendText(wMsg, "<data>"    + ApplicationHelper.pageNavXml(dUS, oConn, parts, fullSql) +  "<CanRevertTransactions>"+canRevertFlag+"</CanRevertTransactions>"
				+ "<MO>"+ dUS.getMultiOffice()+"</MO>"
				+ "<AA>"+ dUS.getActiveAccounts() +"</AA>");
			}
			int oddRow=0;
			Map<Integer, CurrencyTotals> subTotW = new HashMap<Integer, CurrencyTotals>();
			int rowCanRevert= 0;
			while(rs.next())
			{
				oddRow = (oddRow==1) ? 0:1;	
				scrollno ++;
				// The flag is reset on each row. A row can be reverted only if the user has
				// permission 203, the row's LocationID equals the user's location or the user id
				// is 1, and Editable is 1.
				rowCanRevert = 0;
			   // the record may be reverted by this user
			   if(canRevert && (
					     
					     (rs.getInt("LocationID") == dUS.getLocationId() ||   dUS.getUserId()==1  )
					   ) &&
					   (( rs.getInt("Editable") == 1 )  ))
					  rowCanRevert =1;
			
			if(rpMode == 1)
			{
			// The ID cell holds a link to the details page and, when rowCanRevert is 1, a cancel
			// link to the revert page.
			ApplicationHelper.appendText(wMsg,   "<tr><td>"+rs.getString("ID")+
		     
		      "<a href=\"Fin_ExpensesViewPrePaymentDetails.jsp?_durl=1&ID="+rs.getString("ID")+"\" "+
		      
		      " title=\"Details of  "+
		      
		      
		      "Prepaid Expense with ID:"+rs.getString("ID")+"\" "		 
		 
		+				 "            ><i class=\"taskicon fa fa-info-circle\"/></a>"+  
		 (rowCanRevert==1 ? ("<a href=\"Fin_ExpenseTransRevertPrepayment.jsp?t=1&ID="+rs.getString("ID")+"\" "+     
			" title=\"Cancel this record\""  
			+"            ><i class=\"taskicon red fa fa-times \"  /></a>"       ):"")+        
				  
		      
			
					"</td>"	+
					"\t\t<td>"+  ApplicationHelper.formatDate(dUS.dateFormat, dUS.getTimeZone(), rs.getString("DateTime"), rs.getString("DateTimeRegistered_") )+"</td>\t"+
					"\n" + "<td>"+
					  ApplicationHelper.formatDateTime( dUS.dateFormat, dUS.getTimeZone(),  rs.getString("DateTimeRegistered")+" "+rs.getString("DateTimeRegistered_") )+
									"</td>\t\t\t"+
									"\n" + (  
											
											
											"")
																	  
	                 );
			}
			
			// The Result element is left open here; the currency switch adds its Currency and
			// Amount attributes, and " />" at the end of the loop closes it.
			if(rpMode == 2)
			ApplicationHelper.appendText(wMsg,   "<Result SN=\""+scrollno+"\" "+
			"ID=\""+rs.getString("ID")+"\" "+
            "Date=\""+ ApplicationHelper.formatDate(dUS.dateFormat, dUS.getTimeZone(), rs.getString("DateTime"), rs.getString("DateTimeRegistered_")  )+"\" "+
            "DateTimeRegistered=\""+ ApplicationHelper.formatDateTime( dUS.dateFormat, dUS.getTimeZone(),  rs.getString("DateTimeRegistered")+" "+rs.getString("DateTimeRegistered_") ) +
            
            "\" "+
            "OfficeLocation=\""+rs.getString("OfficeLocation")+"\" "+
            "LocationID=\""+rs.getString("LocationID")+"\" "+
            "UserID=\""+rs.getString("UserID")+ ": " +dUS.getUserName(rs.getInt("UserID"))+"\" "+
            "FundFrom=\""+rs.getString("FundFrom")+"\" "+
            "Beneficiary=\""+escapeMarkup(rs.getString("Beneficiary"))+"\" "+
            "Purpose=\""+escapeMarkup(rs.getString("Purpose"))+"\" "+
            "CanRevert=\""+rowCanRevert+"\" "
            );
		 
			 
			
			// d is the key of the totals bucket and exrate multiplies the amount that is added to
			// it.
			int d=0;
			float exrate = 1;

			switch (currency)
			{
			// With conversion, d stays 0, so every converted row adds to one bucket; for example,
			// Amount 100 at ToGCRate 1.5 shows and adds 150.
			case 1: // amounts converted with the record's rate
				
				if(rpMode == 1)
				ApplicationHelper.appendText(wMsg, ( "<td>"+ ApplicationHelper.formatAmount((rs.getDoubleValue("Amount")*rs.getFloatValue("ToGCRate")), dUS.getBaseCurrencyCode())+"</td>" + (""  )    ));
				if(rpMode == 2)
				ApplicationHelper.appendText(wMsg,("Currency=\""+dUS.getBaseCurrencyCode()+"\" "+
				                        "Amount=\""+   (ApplicationHelper.formatDecimal( rs.getDoubleValue("Amount")*rs.getFloatValue("ToGCRate"), 2)   )+"\" "));
		
				exrate=  rs.getFloatValue("ToGCRate")  ;
				break;
			
			// Without conversion, rows are bucketed by their currency code and exrate stays 1.
			default: // amounts in the record's own currency
				if(rpMode == 1)
				ApplicationHelper.appendText(wMsg, ( "<td>"+  ApplicationHelper.formatAmount(rs.getDoubleValue("Amount"), dUS.getCurrencyCode(rs.getInt("Currency")))  +"</td>" + ("" )  ));
				
				if(rpMode == 2)
				ApplicationHelper.appendText(wMsg, ("Currency=\""+  dUS.getCurrencyCode(rs.getInt("Currency"))  +"\" "+
                                      "Amount=\""+   (ApplicationHelper.formatDecimal( rs.getDoubleValue("Amount"), 2)   )+"\" ")    );
				
				
			
				d= rs.getInt("Currency");
				break;
			}
			
			// Each key gets one CurrencyTotals object, and every row adds amount × exrate to its
			// slot 2; two rows of 10 and 5 in currency 3 leave 15 in bucket 3.
			subTotW.computeIfAbsent(d, k -> new CurrencyTotals ( k ));
		    subTotW.get (d).add(2, rs.getDoubleValue("Amount")*exrate );
		// Source shows BANK for FundFrom 1 and CASH for any other value. The bank account cell is
		// empty when bank accounts are disabled or BankAccID is 0 or less.
		if(rpMode == 1)
			ApplicationHelper.appendText(wMsg,(
				
				
				
					"\t\t<td>"+ (rs.getInt("FundFrom")==1 ? ApplicationHelper.translate(dUS, "BANK")  : ApplicationHelper.translate(dUS, "CASH")) +"</td>"+
					
					"<td>"+			 
							(dUS.bankAccountsDisabled ? "":
							(rs.getInt("BankAccID") > 0 ? bankAccsMap.get(rs.getInt("BankAccID") ):"")) +"</td>"+
							"<td>"+escapeMarkup(rs.getString("Beneficiary"))+"</td>"+
							"<td>"+escapeMarkup(rs.getString("Purpose"))+"</td>"+
							"<td>"+rs.getString("UserID")+": " +dUS.getUserName(rs.getInt("UserID"))+"</td>"+
							(dUS.getMultiOffice()==1 ? ( "<td>"+rs.getString("LocationID")+" : "+rs.getString("OfficeLocation")+"</td>" + (""   )):"")+

							"</tr>"    )
					 );
		
			if(rpMode == 2)   
				ApplicationHelper.appendText(wMsg," />\t");
			}
			rs.release();
	 
			// The table is closed before the navigation and the record-count row are appended, and
			// the count is the number of rows looped over.
			if(rpMode == 1)
			{
				ApplicationHelper.appendText(wMsg,"</tbody></table></div>");			
			ApplicationHelper.appendText(wMsg, (ApplicationHelper.pageNavHtml(dUS, oConn, parts, fullSql))     );
			
			ApplicationHelper.appendText(wMsg, ApplicationHelper.buildRecordCountRow(dUS,parts,  ApplicationHelper.translate(dUS, "Total")+" "+ApplicationHelper.translate(dUS, "Records"),   ApplicationHelper.formatCount( (double) scrollno) ) );				 	
			}
			if(rpMode == 2)
				ApplicationHelper.appendText(wMsg,"<Totals Currency=\"\" Name=\"Total Records\" Value=\""+ApplicationHelper.formatCount( (double) scrollno)+"\"/>");
				
			
			// One total line is written per bucket; because HashMap iteration order is not
			// defined, several currency totals may appear in any order.
			subTotW.forEach(
			(k, v) -> { 
				
				if(rpMode == 1)
					ApplicationHelper.appendText(wMsg,  ApplicationHelper.buildTotalRow(dUS, ApplicationHelper.translate(dUS,"Total"), ApplicationHelper.formatAmount(v.getValue(2), dUS.getCurrencyCode(v.getCurrency())) ) );
				
				if(rpMode == 2)
					ApplicationHelper.appendText(wMsg,"<Totals    Name=\"Total\"  Currency=\""+dUS.getCurrencyCode(v.getCurrency()) +"\" "+
							" Value=\""+  (ApplicationHelper.formatDecimal( v.getValue(2) , 2)   )    +"\"/> \n"
						);

				
				v.clear();v=null;
			  });
			subTotW.clear();
			
			if(rpMode == 2)
				ApplicationHelper.appendText(wMsg,"</data>");
		break; // end of report branches.

		// Modes 4 and 5 leave wMsg empty, so the page is written with no body content.
		case 4:
		case 5:


			break;
		
		// The form posts back to this same script; its field names match the parameters read in
		// the report branch.
		default:
	 

				// The autosubmit value is "1" only when the request already carried a non-empty
				// autosubmit parameter.
				ApplicationHelper.appendFormStart( wMsg,dUS,script_name, new String[] 
						{"autosubmit",  ( ApplicationHelper.hasValue( ApplicationHelper.getRequestParam(request, "autosubmit")  )   ? "1" : "" ) 
						});

				ApplicationHelper.appendRequestState(request, wMsg, dUS);
				  
				 // The three radio values are exactly the DateObject values handled above, and
				 // "DateTime" is checked by default.
				 ApplicationHelper.appendFieldRow(wMsg,	dUS,
						(ApplicationHelper.translate(dUS,"Date")+" "+ApplicationHelper.translate(dUS,"parameter")+" "+ApplicationHelper.translate(dUS,"to")+" "+ApplicationHelper.translate(dUS,"use"))
													  ,
													  ( 
	 	
							(
													  "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" "
													  + "value=\"DateTime\"  checked    />"+ApplicationHelper.translate(dUS,"Value")+" "+
													  ApplicationHelper.translate(dUS,"Date")+"  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" "
													  + "value=\"DateTimeRegistered\"  />"+ApplicationHelper.translate(dUS,"Date")+" "+ApplicationHelper.translate(dUS,"Written")+
													  " \n" +
													  
													  "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" "
													  + "value=\"-1\"  /> "+ ApplicationHelper.translate(dUS, "None")+"/" +
													  						ApplicationHelper.translate(dUS,"Ignore")+ " "+
													  						ApplicationHelper.translate(dUS,"Date")+
													  " \n" 
													 + "\t\t\n")
			
													  ));

				ApplicationHelper.appendDateHeader(wMsg,dUS,script_name);
				ApplicationHelper.appendLocationField(wMsg,dUS, (ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "LocationID"))  ? ApplicationHelper.getStringParam( request,"LocationID"): "")   );	

				ApplicationHelper.appendIdField(wMsg,dUS, "ID","ID");
			
				// The option values are "" for Any, 0 for CASH and 1 for BANK; the posted FundFrom
				// value is reselected when present.
				ApplicationHelper.appendFieldRow(wMsg,	dUS,  ApplicationHelper.translate(dUS, "Source"),( 
	 	
						 "<select class=\"form-control\" name=\"FundFrom\">"+
						"<option value=\"\">"+ApplicationHelper.translate(dUS, "Any")+"</option>"+
						"<option value=\"0\" "+ (  ( ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "FundFrom")  ) && ApplicationHelper.getIntValue(request, "FundFrom")==0 ) ? "selected" : "" )+">"+ApplicationHelper.translate(dUS, "CASH")+"</option>"+			 
						"<option value=\"1\" "+ (  (   ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "FundFrom")  ) && ApplicationHelper.getIntValue(request, "FundFrom")==1  ) ? "selected" : "" )+">"+ApplicationHelper.translate(dUS, "BANK")+"</option>"+			 
						"     </select>"
						  ));
				ApplicationHelper.appendTextField(wMsg,	dUS, "Beneficiary", (ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "Beneficiary"))  ? ApplicationHelper.getStringParam( request,"Beneficiary"): ""), ApplicationHelper.translate(dUS,"Beneficiary"));						
				ApplicationHelper.appendTextField(wMsg,	dUS, "Purpose", (ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "Purpose"))  ? ApplicationHelper.getStringParam( request,"Purpose"): ""), ApplicationHelper.translate(dUS,"Purpose"));
			// The picker fills UserID, which the report uses as the registered-by filter unless
			// permission 244 is missing.
			ApplicationHelper.appendPicker(wMsg,	dUS, 	"userpicker", 	"UserID",  	(ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "UserID"))  ? ApplicationHelper.getStringParam( request,"UserID"): ""   ), 
					ApplicationHelper.translate(dUS,"Registered By")+"("+ApplicationHelper.translate(dUS,dUS.getUserIdLabel())+"-ID)", new String[0]   ) ;
					
				ApplicationHelper.appendFormFooter(wMsg,	dUS , script_name );
				break;
		}
		ApplicationHelper.writePage(request, response, oConn, dUS,  ApplicationHelper.translate(dUS,"View Prepaid Expenses"), wMsg, rpMode);
		
	}

	// Same entity replacement as on the details page; here it is also used inside XML attribute
	// values, where quote characters must be escaped.
	private static String escapeMarkup(String s) {
		if (s == null)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String getServletInfo() {
		return "Fin_ExpensesViewPrePayment";
	}
}
