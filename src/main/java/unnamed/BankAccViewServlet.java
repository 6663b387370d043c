/*
 * Serves the bank account list page, choosing what it emits from the integer request parameter
 * rpMode once access and permission checks have run. In modes 1 to 3 it reads optional filter
 * parameters, appends matching conditions to a paged SELECT on the bankacc table, and walks the
 * result once. Per record it writes an HTML table row in mode 1 or an XML Result element in mode
 * 2, then closes with page navigation and a record count; mode 3 runs the query but appends
 * nothing. Modes 4 and 5 leave the buffer empty, and any other value builds the filter form, whose
 * field names are the parameter names the query step reads. Every branch ends with the buffer
 * handed to ApplicationHelper.renderPage along with rpMode.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
@WebServlet(name = "Fin_BankAccView", urlPatterns = { "/Fin_BankAccView", "/Fin_BankAccView.jsp" })
public class BankAccViewServlet extends ApplicationServlet{

    // Builds the page body into htmlBuf inside a single switch on rpMode, so each branch only
    // appends text and the shared renderPage call after the switch sends it.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession session)
    {
        // Both checks come first, ahead of any parameter parsing, SQL building or output.
        ApplicationHelper.checkAccess(request, response, session, connection) ;
        ApplicationHelper.checkPermission(request, session, connection, "7", true) ;
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder htmlBuf = new StringBuilder();
        // Any value outside 1 to 5 falls to the default branch and renders the filter form instead
        // of results.
        int rpMode = ApplicationHelper.getIntParam(request,"rpMode");
		 switch (rpMode) {
		 case 1: // html output
		 case 2: // xml output
		 case 3:
		 {
			Object pdfh = null;
			String clientCodeFilterID = "";
            String hrStaffFilterID = "";
            String finBankFilterID = "";
            String bankNumberFilterID = "";
            String ownerFilterID = "";
            String currentBalanceGreaterFilter = "";
            String currentBalanceLesserFilter = "";
            String balanceFilter = "";
			String locationFilterID = "";
			// With locations disabled, locationFilterID stays empty and the location condition
			// below is never added.
			if (session.isLocationEnabled()) {
				locationFilterID = ApplicationHelper.getLocationId(request, session, connection, "-1"); // no location selected
			}
            String IDFilter = "";
            // Each filter is read only when its raw parameter has a value; otherwise it stays
            // empty and isNotEmpty skips its condition.
            if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request,"ID") ))
                IDFilter = ApplicationHelper.getParam(request,"ID");
            String bankNameFilter = "";
            if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request,"BankName") ))
                bankNameFilter = ApplicationHelper.getParam(request,"BankName");
            String accNameFilter = "";
            if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request,"AccName") ))
                accNameFilter = ApplicationHelper.getParam(request,"AccName");
            String StatusFilter = "";
            if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request,"Status") ))
                StatusFilter = ApplicationHelper.getParam(request,"Status");
            String accNumberFilter = "";
            if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request,"AccNumber") ))
                accNumberFilter = ApplicationHelper.getParam(request,"AccNumber");
            String accTypeFilter = "";
            if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request,"AccType") ))
                accTypeFilter = ApplicationHelper.getParam(request,"AccType");
            String currencyFilter = "";
            if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request,"Currency") ))
                currencyFilter = ApplicationHelper.getParam(request,"Currency");
            String dateTimeFilter = "";
            if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request,"DateTime") ))
                dateTimeFilter = ApplicationHelper.getParam(request,"DateTime");
           
			// The same paging object supplies the column prefix here, the order and limit suffix,
			// and the navigation built later from pgq and sql.
			QueryParts pgq = ApplicationHelper.createPaging(request, session);
			// The always-true 1>0 lets every filter be appended uniformly with " and ". For
			// example, ID=5 and BankName=Ab give "... where 1>0 and `ID` = '5' and `BankName` LIKE
			// '%Ab%' ".
			String sql = "SELECT " + pgq.getSelectColumns() +"* FROM `bankacc` where   1>0";
			 // ID and Status need an exact match, while the text fields below match any substring
			 // through LIKE with surrounding percent signs.
			 if (ApplicationHelper.isNotEmpty(IDFilter))
		        	sql += " and   `ID` = '" +IDFilter+ "' ";
		        if (ApplicationHelper.isNotEmpty(StatusFilter))
		        	sql += " and   `Status` = '" +StatusFilter+ "' ";
       
        if (ApplicationHelper.isNotEmpty(bankNameFilter))
        	sql += " and   `BankName` LIKE '%" +bankNameFilter+ "%' ";
        
        if (ApplicationHelper.isNotEmpty(accNameFilter))
        	sql += " and   `AccName` LIKE '%" +accNameFilter+ "%' ";
        
        if (ApplicationHelper.isNotEmpty(accNumberFilter))
        	sql += " and   `AccNumber` LIKE '%" +accNumberFilter+ "%' ";
        
        if (ApplicationHelper.isNotEmpty(accTypeFilter))
        	sql += " and   `AccType` LIKE '%" +accTypeFilter+ "%' ";
        
        // Rows whose LocationID is 0 are returned alongside those of the selected location, and
        // the HTML rows later show an empty cell for them.
        if (ApplicationHelper.isNotEmpty(locationFilterID))
        	sql += " and (`LocationID`='" + locationFilterID + "' OR `LocationID`=0 )";
        if (ApplicationHelper.isNotEmpty(currencyFilter))
        	sql += " and   `Currency` = '" +currencyFilter+ "%' ";
        
        if (ApplicationHelper.isNotEmpty(dateTimeFilter))
        	sql += " and   `DateTime` LIKE '%" +dateTimeFilter+ "%' ";
        
			// The order and limit text is appended last because it must follow every WHERE
			// condition.
			sql += " " + pgq.orderLimit;

			QueryResult rs = connection.executeQuery(sql) ;
			 // Counts only the rows this query returned after the paging limit. It feeds the SN
			 // attribute and both totals.
			 int recCounter = 0;
			 
			int rowParity = 0;
			// The header cells must stay in the same order as the cells written per row in mode 1,
			// including the location column that both add only when locations are enabled.
			if (rpMode == 1 ) {
				ApplicationHelper.appendHtml(htmlBuf,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>" +
					"<tr><th st=\"1\">ID</th><th st=\"0\">" + ApplicationHelper.translate(session, "Status") + "</th>" +
					"<th st=\"0\">" + ApplicationHelper.translate(session, "Currency") + "</th><th st=\"2\">" + ApplicationHelper.translate(session, "Balance") + "</th>"+
					"<th st=\"0\">" + ApplicationHelper.translate(session, "Account Number") + "</th>"+
					"<th st=\"0\">" + ApplicationHelper.translate(session, "Bank Name") + "</th>"+
					"<th st=\"0\">" + ApplicationHelper.translate(session, "Type") + "</th>"+
					"<th st=\"0\">" + ApplicationHelper.translate(session, "Account Name") + "</th>"+
					"<th class=\"aggdate\" st=\"4\" >" + ApplicationHelper.translate(session, "Date") + " " +
							 ApplicationHelper.translate(session, "Registered") + "</th>" +
					(session.isLocationEnabled()?"<th  title=\""+ ApplicationHelper.translate(session, session.getLocationLabel())+" -ID\" st=\"0\">"  +ApplicationHelper.translate(session, "LID")+ "</th>":"")			
					+ "</tr>" +
					"</thead>" +
					"<tbody>");
			}
			 if (rpMode==2)
			 {
				 // The root element opened here is closed with the Totals element after the loop,
				 // so both must stay under the same mode check.
				 ApplicationHelper.appendHtml(htmlBuf, "<data>" + ApplicationHelper.pageNavXml(session, connection, pgq, sql));
			 }

		while (rs.next()) {
			if (rowParity == 1)
				rowParity = 0;
			else
				rowParity = 1;

			recCounter++;
			String colorClass = "";
	        // A balance below zero gets red and zero or above gets green, so -0.01 is red and 0.0
	        // is green. The class goes on the balance cell in HTML and into the class attribute in
	        // XML.
	        if (rs.getDouble("CurrentBal") < 0.0)
	            colorClass	= "red";
	        else
	        	colorClass	= "green";

	        if (rpMode == 1){
		        // The first cell pairs the ID with an edit link that carries the same ID. Status 1
		        // shows a check icon and any other value a cross, and the text columns are escaped
		        // before output.
		        ApplicationHelper.appendHtml(htmlBuf,"<tr>" +
						"<td>"+
						rs.getString("ID")+
						"<a href=\"Fin_BankAccEdit.jsp?_durl=1&ID="+rs.getString("ID")+"\" title=\""+ ApplicationHelper.translate(session, "Edit") + " "+ApplicationHelper.translate(session, "Bank Account")
						+ " ID=" +rs.getString("ID")+ "\"><i class=\"taskicon fa fa-pencil\"/></a>"+
						"</td><td>" +(rs.getInt("Status")==1?"<i class=\"taskicon green fa fa-check \" alt="+'"'+"1"+'"'+"/>":"<i class=\"taskicon red fa fa-times-circle \" alt="+'"'+"0"+'"'+"/>")+
						"</td><td>" + session.getCurrencyCode(rs.getInt("Currency")) +
						"</td><td class='" + colorClass + "'>" + ApplicationHelper.formatAmount(rs.getDouble("CurrentBal"), session.getCurrencyLabel(rs.getInt("Currency"))) +
						"</td><td>" + ApplicationHelper.escapeHtml(rs.getString("AccNumber")) +
						"</td><td>" + ApplicationHelper.escapeHtml(rs.getString("BankName")) +
						"</td><td>" + ApplicationHelper.escapeHtml(rs.getString("AccType")) +
						"</td><td>" + ApplicationHelper.escapeHtml(rs.getString("AccName")) +
						"</td><td>" + ApplicationHelper.formatDateTime(session.locale, session.getDateFormat(), rs.getString("DateTime")) + "</td>"+
						(session.isLocationEnabled()? "<td>"+ (rs.getInt("LocationID") != 0 ? session.getLocationName(rs.getInt("LocationID")):"")+"</td>":"") +
						"</tr>");
			}

			// Unlike the HTML row, Currency here uses the currency label instead of the code, and
			// CurrentBal is written with two decimals instead of formatted as an amount.
			if (rpMode == 2) {
				ApplicationHelper.appendHtml(htmlBuf,"<Result SN=\"" +recCounter + "\" "+
						"ID=\"" + rs.getString("ID") +"\" "+
						"Status=\"" + rs.getString("Status") +"\" "+ 
	        			"Currency=\"" +session.getCurrencyLabel( rs.getInt("Currency")) + "\" "+
	        			"CurrentBal=\"" + ApplicationHelper.formatDecimal(rs.getDouble("CurrentBal"),2) + "\" "+
	        			"AccNumber=\"" + ApplicationHelper.escapeHtml(rs.getString("AccNumber")) + "\" "+
	        			"BankName=\"" + ApplicationHelper.escapeHtml(rs.getString("BankName")) + "\" "+
	        			"AccType=\"" + ApplicationHelper.escapeHtml(rs.getString("AccType")) + "\" "+
	        			"AccName=\"" + ApplicationHelper.escapeHtml(rs.getString("AccName")) + "\" "+
						"DateTime=\"" + ApplicationHelper.formatDateTime(session.locale, session.getDateFormat(), rs.getString("DateTime")) +"\" "+
	                      "class=\"" + colorClass + "\" "+
	        			"/>\t");
			}
		}

			// The closing markup, navigation and total are appended only after the loop, so they
			// follow every row.
			if (rpMode == 1) {
	            ApplicationHelper.appendHtml(htmlBuf,"</tbody></table></div>");
				ApplicationHelper.appendHtml(htmlBuf,ApplicationHelper.pageNavHtml(session, connection, pgq, sql));
				ApplicationHelper.appendHtml(htmlBuf, ApplicationHelper.buildTotalsHeader(session, pgq,
								ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"),
					 			ApplicationHelper.formatNumber(recCounter)));
			}
			 if (rpMode==2)
				 ApplicationHelper.appendHtml(htmlBuf, "<Totals TotalBankAccounts=\"" + ApplicationHelper.formatNumber(recCounter)+ "\"/>" + "</data>");
				 // This close runs for modes 1 to 3 whatever its indentation, since the if above
				 // it has no braces and covers only the next statement.
				 rs.close();
				 break;

		 	}
			 // These modes append nothing, so renderPage receives an empty buffer.
			 case 4:
			 case 5: {
				 break ;
			 }
		 	// The form fields use the parameter names the query branch reads: ID, Status,
		 	// BankName, AccName, AccNumber, AccType and the location.
		 	default: {	
			 ApplicationHelper.appendPageHeader(htmlBuf, session, scriptName);
	       
	        ApplicationHelper.appendFilterInput(htmlBuf, session, "ID", ApplicationHelper.translate(session, "Bank Account")+"-ID"); 
	        // The Enabled option is preselected when the HideDisabledRecordsinViews setting is 1,
	        // and the empty Any value leaves the status condition out.
	        ApplicationHelper.appendSelectFilter(htmlBuf, session, ApplicationHelper.translate(session, "Status") ,
	                "<select class=\"form-control\" name=\"" + "Status" + "\">" +
	                        "<option value=\"\">" +ApplicationHelper.translate(session, "Any")  + "</option>" +
	                        "<option value=\"1\" "+ (session.getIntSetting("HideDisabledRecordsinViews")==1 ?"selected":"")+" >" +ApplicationHelper.translate(session, "Enabled")  + "</option>" +
	                        "<option value=\"0\" >" +ApplicationHelper.translate(session, "Disabled")  + "</option>" +
	                        "</select>"+
	                ""); 
	        
	        ApplicationHelper.appendFilterInput(htmlBuf, session, "BankName", ApplicationHelper.translate(session, "Bank Name")); 
	        ApplicationHelper.appendFilterInput(htmlBuf, session, "AccName", ApplicationHelper.translate(session, "Account Name")); 
	        ApplicationHelper.appendFilterInput(htmlBuf, session, "AccNumber", ApplicationHelper.translate(session, "Account Number")); 
	        ApplicationHelper.appendFilterInput(htmlBuf, session, "AccType", ApplicationHelper.translate(session, "Account Type")); 
			if (session.isLocationEnabled())
				ApplicationHelper.appendLocationFilter(htmlBuf, session,"","-1");
	    ApplicationHelper.appendFormFooter(htmlBuf, session, scriptName);
	    break;
		 	}
		 }
		// Every branch reaches this call, and rpMode is passed along so the helper receives the
		// mode together with the buffer.
		ApplicationHelper.renderPage(request,response,connection, session, ApplicationHelper.translate(session, "View") + " " + ApplicationHelper.translate(session, "Bank Accounts"),htmlBuf,rpMode);
	}

	// Returns the same string as the name given in the WebServlet annotation.
	@Override
	public String getServletInfo() {
		return "Fin_BankAccView";
	}
}
