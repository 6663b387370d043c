/*
 * Shows a read-only detail page for one prepayment record. After the login and access checks, it
 * looks up the record named by the "ID" parameter through the shared prepayment query and builds
 * an HTML table of that record's fields. It then lists the expense rows linked to the record as a
 * date and amount "spread chart", and passes the markup to the page writer. The record's result
 * set stays open until the chart has been built, because the linked expense IDs are read from it.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Fin_ExpensesViewPrePaymentDetails", urlPatterns = { "/Fin_ExpensesViewPrePaymentDetails","/Fin_ExpensesViewPrePaymentDetails.jsp"})
public class FinExpensesViewPrePaymentDetailsServlet extends ApplicationServlet {
 
	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnection oConn, UserSession dUS) {
		// Login and access checks run before any parameter is read; "232" is the same access key
		// the prepayment list page uses.
		ApplicationHelper.checkLogin(request, response, dUS, oConn);
		ApplicationHelper.checkAccess(request, dUS, oConn, "232", true);
		ApplicationHelper.getScriptName(request);
 
		StringBuilder wMsg= new StringBuilder();
		int rpMode =ApplicationHelper.getIntParam(request, "rpMode");
		String i_id =ApplicationHelper.getStringParam( request,"ID");
		
		QueryResult rs;			
		
		Map<String, String> smap = new HashMap<String, String>();
		 
		smap.put("ID", i_id);		 
	    	    
	    // Without permission 244, the query is also filtered by the current user's id, so an ID
	    // that belongs to another user's record returns no row and ends in "Record not Found".
	    if( !dUS.hasPermission( 244 ) ) // without this permission only the user's own records are found
				smap.put("UserID", dUS.getUserId()  + "");
	  
	    
		rs = oConn.query("SELECT "+SqlBuilder.prepaymentQuery(  dUS.getQueryTemplate("ExpenseEditLimit") ,
				smap)  );
		 
		// Only the first row is used; the result is released before the exception so it is not
		// left open on the error path.
		if(!rs.next())
		{
			rs.release();
			throw new ValidationException("Record not Found");
		}
		int ActiveAccs= dUS.getActiveAccounts()==1 ? 1 : 0;
		
		// The source-of-fund cell maps FundFrom 0 to CASH and 1 to BANK; any other value, for
		// example 2, shows PREPAYMENT.
		ApplicationHelper.appendText(wMsg, "<table class=\"table table-condensed table-striped\" >       \t\n"+
       		 "<tr><td>"+ApplicationHelper.translate(dUS,"Prepaid-Expense ID")+": </td>"+
       				"<td><span >   "+rs.getString("ID")+"</span></td></tr>    \n"+
       				 
       				 "    \n"+
    
    			"<tr><td>"+ApplicationHelper.translate(dUS,"Amount:  ")+"</td>"+
    				"<td><span >   "+dUS.getCurrencyCode(rs.getInt("Currency"))+" "+ApplicationHelper.formatDecimal(rs.getDoubleValue("Amount"),2)+"</span></td></tr>"	+	 
    			"<tr><td>"+ApplicationHelper.translate(dUS,"Source of fund")+": </td>"+
	    			"<td><span >"+(rs.getInt("FundFrom")==0 ? "CASH" : 
	    			 (
	    					 rs.getInt("FundFrom")==1 ? "BANK" : 		    			
	    			 "PREPAYMENT") )+"</span></td>"	+	 
	    			"    </tr>    \n"+
	       				 
	       				 
	       				 "    \n"+
	   					"<tr><td>"+ApplicationHelper.translate(dUS,"Date of Prepayment")+": </td><td>"
					   +"<span >   "+
						   ApplicationHelper.formatDate(  dUS.dateFormat, dUS.getTimeZone(), rs.getString("DateTime"), rs.getString("DateTimeRegistered_")   ) +
							
								"</span></td>    </tr>    \n"+
								
								 				 "<tr><td>"+ApplicationHelper.translate(dUS,"Date/Time Registered")+": </td><td>"
								   +"<span >   "+
								   ApplicationHelper.formatDateTime( dUS.dateFormat, dUS.getTimeZone(),  rs.getString("DateTimeRegistered")+" "+rs.getString("DateTimeRegistered_") )+
									"</span>"+
											"</td>"+
					    			"    </tr>     \n"+
					    			"   \n"+
					    			"     <tr>"+
					    			"       <td>Location ID:\n"+
					    			"       </td>"+
					    			"       <td>" +
					    			"<span >  "+rs.getString("OfficeLocation")+"</span>   \n"+
					    			"       </td>"+
					    			"     </tr>" +
					    			 "    \t      \n"+
					    			"<tr><td>Registered By:\n"+
					    			"</td>"+
					    			"<td><span > \n");
		// The registered-by cell shows the stored user id, "::", and then that user's display
		// name, e.g. "7::" followed by the name.
		ApplicationHelper.appendText(wMsg, rs.getString("UserID")+"::" +dUS.getUserDisplayName(rs.getInt("UserID") ));
		// Beneficiary and Purpose are free text, so they go through escapeMarkup before being
		// placed in the table.
		ApplicationHelper.appendText(wMsg,
					    				"</span> \n"+
					    					"</td>    </tr><tr><td>Beneficiary:\n"+					    			 
					    							"</td><td>"+
					    							"<span>   "+escapeMarkup(rs.getString("Beneficiary"))+"</span>"+
					    			"</td>"+
					    			"    </tr>"+
					    			
    				    	 "<tr><td>Purpose:\n"+
    				    	 		"</td>"+
					    				"<td><span>   "+escapeMarkup(rs.getString("Purpose")) +"</span>"+
						
						    			"</td>"+
						    			"    </tr>");
		ApplicationHelper.appendText(wMsg, "</table> \n");
					    			
						ApplicationHelper.appendText(wMsg,"<h3 class=\"underline\">Expense Spread Chart</h3><table class=\"table table-condensed table-striped\" >");
						
						ApplicationHelper.appendText(wMsg,"<tr><th>Date</th><th>Amount</th></tr>    \n" );
										
						// The ExpenseIDs column of the prepayment row supplies the IN list; each
						// matching expense row adds one line with its formatted date and its
						// amount in its own currency.
						QueryResult v_ad=oConn.query("SELECT `DateTime`,`DateTimeRegistered_`,`Amount`,`Currency`  from `expensies` where "+
							"`ID` in ("+rs.getString("ExpenseIDs")+")" );
						while(v_ad.next())
						{
						
								ApplicationHelper.appendText(wMsg, 	 "<tr><td>"+ApplicationHelper.formatDate(  dUS.dateFormat, dUS.getTimeZone(), v_ad.getString("DateTime"),v_ad.getString("DateTimeRegistered_") )+
										" </td><td>"+dUS.getCurrencyCode(v_ad.getInt("Currency"))+" "+ApplicationHelper.formatDecimal(v_ad.getDoubleValue("Amount") ,2) +"</td></tr>    \n");
						}
						v_ad.release();
					
						ApplicationHelper.appendText(wMsg,  "</table> \n");						
				      
						// The prepayment result is released only here, after its ExpenseIDs value
						// has been used by the chart query.
						rs.release();
		 
	
		ApplicationHelper.writePage(request, response, oConn, dUS,  ApplicationHelper.translate(dUS, "View Prepaid-Expense Details"), wMsg, rpMode);
	}

	// Replaces &, <, >, " and ' with their entities and copies every other character unchanged;
	// null is returned as null. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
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
		return "Fin_ExpensesViewPrePaymentDetails";
	}

}
