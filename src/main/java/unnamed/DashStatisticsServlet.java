/*
 * Builds the general statistics panel of the dashboard as an HTML fragment. After the access and
 * module checks it reads a Duration parameter, takes that period's start date from a shared
 * DateRange, and emits a period selector followed by one two-column table. Sections for users,
 * services, products, raw materials, customers and suppliers are each added only when the
 * session's flags, privileges or modules allow. Each section runs a total count and a top-ten
 * query limited to the chosen start date. All HTML collects in one StringBuilder, which is written
 * to the response only at the end, after headers are set.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.IOException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns map to this class, so the selector's reload URL (Dash_GenStatistics.jsp) comes
 * back here.
 */
@javax.servlet.annotation.WebServlet(name = "Dash_GenStatistics", urlPatterns = {"/Dash_GenStatistics", "/Dash_GenStatistics.jsp"})
public class DashStatisticsServlet extends ApplicationServlet {
	// SneakyThrows lets checked exceptions from the queries and from response.getWriter() leave
	// the method without being declared.
	@Override
	@SneakyThrows
	public void renderPage( final HttpServletRequest request, final HttpServletResponse response, final DbConnection dbh,final UserSession session) {
		
		// Both checks run before any query is executed or any HTML is built.
		ApplicationHelper.checkAccess(request, response,session, dbh);
		ApplicationHelper.checkModulePrivilege(request, session, dbh, "45", false, false);
		final StringBuilder out = new StringBuilder();
		// query is reused for every SQL text. timeClause holds a single-quoted date literal, and
		// duration holds the label shown in the top-ten headings.
		String timeClause = "", query = "", duration = "";
		final  String scriptName=ApplicationHelper.getScriptName(request);
		// Duration chooses the period: 0 is month, 1 is week, 2 is quarter and 3 is year. These
		// match the option values in the selector below.
		final int whichtime = ApplicationHelper.getIntParameter(request, "Duration");
                
		// The same DateRange supplies the period starts used as cutoffs in the top-ten queries and
		// the today, start and end values used in the customer registration counts.
		final DateRange d= DateUtils.getDateRange(dbh);
                
		// Each case quotes the start date so it can be spliced straight after a '>' in SQL. For
		// example, Duration=2 puts the quoted quarterStart value in timeClause and "This Quarter"
		// in the headings. Because the comparison is strict, a row stamped exactly at the start
		// value is not counted.
		switch (whichtime) {
			case 0:
				timeClause = "'"+d.monthStart+"'";
				duration = "This Month";                                
				break;
			case 1:
				timeClause = "'"+d.weekStart+"'";
				duration = "This Week";                                
				break;
			case 2:
				timeClause = "'"+d.quarterStart+"'";
				duration = "This Quarter";                                
				break;
			case 3:
				timeClause = "'"+d.yearStart+"'";
				duration = "This Year";                                
				break;
		}
		String dateClause = "";
		final QueryResult qr = null;
                		
                // The options list week first, but each keeps its switch number, so only the
                // option whose value equals whichtime gets "selected". On change, the new value is
                // appended to the URL passed to pU.getData. The element id is scriptName plus
                // "duration".
                ApplicationHelper.appendSelectBlock(out, session, ApplicationHelper.getLabel(session, "Duration"), 
                new StringBuilder().append("<select  class=\"form-control\" id=\"").append(scriptName).append("duration\" onchange=\"pU.getData(this,'Dash_GenStatistics.jsp?Duration='+this.value); \">\n")
                .append("<option value=\"1\" ").append((whichtime == 1) ? "selected" : "").append(">This Week</option>\n")
                .append("<option value=\"0\" ").append((whichtime == 0) ? "selected" : "").append(" >This Month</option>\n")
                .append("<option value=\"2\" ").append((whichtime == 2) ? "selected" : "").append(">This Quarter</option>\n")
                .append("<option value=\"3\" ").append((whichtime == 3) ? "selected" : "").append(">This Year</option>\n")                
                 .append("</select>\n")                 
               
                .toString());
		               
                // Opens the outer table with two empty header cells. The tbody stays open until
                // the closing block near the end, and each section appends its rows inside it.
                ApplicationHelper.appendHtml(out, "\t\t<table  class=\"table table-condensed table-striped\"   >  \n"+
                		"<thead>"+
                		"  \t <tr>"+
                		"\t\t\t\t\n"+
                		"<th></th>"+
                		"<th></th>"+
                		"</tr> \n"+
                		"</thead><tbody>");

		// isEven flips between 0 and 1 for each summary row and each top-ten row appended.
		int isEven = 0;
		// The users section requires privilege 21.
		if (session.hasPrivilege(21)) {

			query = "SELECT count(*) as `data` from `users` "+dateClause;
			QueryResult rs = dbh.executeQuery(query);
			// count(*) without GROUP BY yields exactly one row, so a single next() positions on
			// the total.
			rs.next();
			isEven = (isEven == 1) ? 0 : 1;
			ApplicationHelper.appendHtml(out, new StringBuilder().append("<tr><td>Total  ").append(session.getUserTerm()).append(":\n").append("</td>").append("<td>").append(rs.getString("data")).append("</td>")                        
                        .append("</tr>").toString());			
			
			// Writes the heading row, then a row whose cell spans both columns and opens a nested
			// table. The loop fills that table, and the close after the loop must match this open.
			ApplicationHelper.appendHtml(out, new StringBuilder().append("<tr><td colspan=\"2\">10 Most Active  ").append(session.getUserTerm()).append("s(")
                        .append(duration).append(")").append("</td>").append("</tr>")
			.append("<tr><td colspan=\"2\" style=\"padding-left:20px;\">")			
                        .append("<table  class=\"table table-condensed table-striped\"  >")
			
                        .toString());
			// Joins activity log entries to users and then to staff, counts entries since the
			// period start per UserID, and keeps the ten largest. A user with no matching staff
			// row drops out through the inner join.
			query = new StringBuilder().append("SELECT count(*) as `Event`,`act_log`.`UserID`,`FirstName`,`LastName` FROM `act_log`,`users`,`staff` where    `act_log`.`DateTime`>").append(timeClause).append(" and")
			.append("  `act_log`.`UserID` =`users`.`UID`")
			.append(" and `users`.`StaffID`=`staff`.`ID` ")
			.append(dateClause).append(" group by `UserID` order by `Event` desc limit 10")
					.toString();

			rs = dbh.executeQuery(query);

			// Each row shows the user ID, then the escaped first and last name. With no activity
			// in the period the nested table stays empty.
			while (rs.next()) {
				isEven = (isEven == 1) ? 0 : 1;
				ApplicationHelper.appendHtml(out, new StringBuilder().append("<tr><td>").append(rs.getString("UserID")).append("</td>").append("<td>")
                        .append(escapeHtml(rs.getString("FirstName"))).append(" ").append(escapeHtml(rs.getString("LastName"))).append("</td>").append("</tr>")                        
                        .toString());

			}
			// Closes the nested table and the spanning cell and row opened above it.
			ApplicationHelper.appendHtml(out, "</table></td></tr>");

		}


		// The services section needs service flag 1 and privilege 2 together.
		if((session.getServiceFlag()==1) && (session.hasPrivilege(2))){
			query = "SELECT count(*) as `data` FROM `services` where `ID`>0 ";
			QueryResult rs = dbh.executeQuery(query);
			rs.next();
			isEven = (isEven == 1) ? 0 : 1;
			ApplicationHelper.appendHtml(out, new StringBuilder().append("<tr><td>Total ").append(session.getServiceTerm()).append(":\n").append("</td>").append("<td>").append(rs.getString("data")).append("</td>").append("</tr>").toString());
			// Counts joined rows: each servicesitems line on an invoice after the start date
			// counts once for its service, whatever the quantity. Services are ranked by that line
			// count, top ten.
			query = new StringBuilder().append("SELECT count(*) as `Event`,`ServiceID`,`Name` FROM `invoice`,`servicesitems`,`services` where").append("`invoice`.`DateTime`>").append(timeClause).append(" ").append(" and `servicesitems`.`InvoiceID`=`invoice`.`ID`")
					.append(" and  `services`.`ID`=`servicesitems`.`ServiceID` ")
					.append(dateClause).append(" group by `ServiceID` order by `Event` desc limit 10").toString();
			rs = dbh.executeQuery(query);
			// The heading is appended after the query runs but before any result row is read, so
			// heading and rows still come out in order.
			ApplicationHelper.appendHtml(out, new StringBuilder().append("<tr><td colspan=\"2\">10 Top Selling ").append(session.getServiceTerm()).append("s (").append(duration).append("):\n").append("</td>").append("</tr>").append("<tr><td colspan=\"2\" style=\"padding-left:20px;\">")
                        
                        .append("<table class=\"table table-condensed table-striped\"   >")
                        .toString());
			while (rs.next()) {
				isEven = (isEven == 1) ? 0 : 1;
				ApplicationHelper.appendHtml(out, new StringBuilder().append("<tr><td>").append(rs.getString("ServiceID")).append(":</td>").append("<td>").append(escapeHtml(rs.getString("Name"))).append("</td>")
                        .append("</tr>").toString());

			}
			ApplicationHelper.appendHtml(out, "</table></td></tr>");

		}


		// Entered when either the product flag or the stock flag is 1 and the module check with
		// "94,95" passes.
		if (((session.getProductFlag() == 1) || (session.getStockFlag() == 1)) && session.hasModule("94,95")) {
			query = "SELECT count(*) as `data` FROM `products` ";
			QueryResult rs = dbh.executeQuery(query);
			rs.next();
			isEven = (isEven == 1) ? 0 : 1;
			ApplicationHelper.appendHtml(out,
                new StringBuilder().append("<tr><td>Total Products:\n</td><td>").append(rs.getString("data")).append("</td>").append("</tr>")
                .append("<tr>").append("<td colspan=\"2\">10 Top Selling Products (").append(duration).append("):\n").append("</td>").append("</tr>")
                .append("    <tr><td colspan=\"2\" style=\"padding-left:20px;\">")
                .append("<table class=\"table table-condensed table-striped\" >")
                .toString());
			// Follows each product item line to its invoice for the date filter, then through
			// stocks to products by PID. It counts lines per product and keeps the top ten.
			query = new StringBuilder().append("SELECT count(*) as `Event`,`PID`,`Name` FROM `productsitems`,`invoice`,`stocks`,`products` where")
					.append("`invoice`.`DateTime`>").append(timeClause).append(" ")
					.append(" and `productsitems`.`InvoiceID`=`invoice`.`ID`")
					.append(" and `productsitems`.`StockID`=`stocks`.`ID`")
					.append(" and `products`.`ID`=`stocks`.`PID` ")
					.append(dateClause).append(" group by `PID` order by `Event` desc limit 10").toString();
			rs = dbh.executeQuery(query);
			while (rs.next()) {
				isEven = (isEven == 1) ? 0 : 1;
				ApplicationHelper.appendHtml(out, new StringBuilder().append("<tr><td>").append(rs.getString("PID")).append("</td>").append("<td>").append(escapeHtml(rs.getString("Name"))).append("</td>")
                        .append("</tr>").toString());

			}
                        ApplicationHelper.appendHtml(out, "</table></td> </tr>");
			

		}

		// The raw materials section needs raw material flag 1 and the module check with "120,121".
		if ((session.getRawMaterialFlag() == 1) && session.hasModule("120,121")) {
			query = "SELECT count(*) as `data` FROM `rawmaterials`";
			QueryResult rs = dbh.executeQuery(query);
			rs.next();
			isEven = (isEven == 1) ? 0 : 1;
			ApplicationHelper.appendHtml(out, new StringBuilder().append("<tr><td>Total ").append(session.getRawMaterialTerm()).append("s:\n").append("</td>").append("<td>")
                        .append(rs.getString("data")).append("</td>").append("</tr>")
					.append("<tr>").append("<td colspan=\"2\">10 Most Used ").append(session.getRawMaterialTerm()).append("s (").append(duration).append("):\n").append("</td>").append("</tr>").append("    <tr><td colspan=\"2\" style=\"padding-left:20px;\">")
			.append("<table class=\"table table-condensed table-striped\" >")
                        .toString());
			// The date filter applies to the batch record (rawmaterialsused_b.DateTime), not to
			// the individual usage line. Each usage line reaches its material through
			// stocks_rawm.RID, and materials are ranked by the number of lines.
			query = new StringBuilder().append("SELECT count(*) as `Event`,`RID`,`Name` FROM `rawmaterialsused`,`rawmaterialsused_b`,`stocks_rawm`,`rawmaterials` where")
					.append("`rawmaterialsused_b`.`DateTime`>").append(timeClause).append("")
					.append(" and `rawmaterialsused`.`BatchID`=`rawmaterialsused_b`.`ID_` ")
					.append(" and `rawmaterialsused`.`StockID`=`stocks_rawm`.`ID` ")
					.append(" and  `rawmaterials`.`ID`=`stocks_rawm`.`RID` ")
					.append(dateClause).append(" group by `RID` order by `Event` desc limit 10").toString();
			rs = dbh.executeQuery(query);
			while (rs.next()) {
				isEven = (isEven == 1) ? 0 : 1;
				ApplicationHelper.appendHtml(out, new StringBuilder().append("<tr><td>").append(rs.getString("RID")).append("</td>").append("<td>").append(escapeHtml(rs.getString("Name"))).append("</td>").append("</tr>")
                        .toString());

			}
			ApplicationHelper.appendHtml(out, "</table></td> </tr>");

			

		}
		// The customer section runs seven queries in turn: the total, five registration-period
		// counts, and a top ten by invoice value.
		if( session.hasModule("4,80")){
			// This total is never narrowed to the current user, unlike the registration counts
			// below.
			query = "SELECT count(*) as `data` FROM `customers` where `ID`>0 ";
			QueryResult rs = dbh.executeQuery(query);
			rs.next();
			isEven = (isEven == 1) ? 0 : 1;
			ApplicationHelper.appendHtml(out, new StringBuilder().append("<tr><td>Total ").append(session.getCustomerTerm()).append(":\n").append("</td>").append("<td>")
                            .append(rs.getString("data")).append("</td>").append("</tr>").toString());

			/**
			 * ***new customers added today
			 */
			query = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg`='"+d.today+"'";
			// The today count matches DateReg to d.today exactly. Without privilege 80, the count
			// is restricted to customers whose UserID is the current user.
			if (!session.hasPrivilege(80)) {
				query = query + " and `UserID`=" + session.getUserId();
			}
			rs = dbh.executeQuery(query);
			rs.next();
			ApplicationHelper.appendHtml(out,
                        "<tr><td>Total new " + session.getCustomerTerm() + "s added Today</td><td>" + rs.getString("data") + "</td></tr>");
			// Each result is closed before rs is reassigned to the next query.
			rs.close();


			/**
			 * ***new customers added this week
			 */
			query = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg` between '"+d.weekStart+"' and '"+d.weekEnd+"'";
			// BETWEEN includes both ends, so customers registered on weekStart or on weekEnd are
			// both counted. The same user filter applies as for today.
			if (!session.hasPrivilege(80)) {
				query = query + " and `UserID`=" + session.getUserId();
			}
			rs = dbh.executeQuery(query);
			rs.next();
			ApplicationHelper.appendHtml(out,
                        "<tr><td>Total new " + session.getCustomerTerm() + "s added this Week</td><td>" + rs.getString("data") + "</td></tr>");
			rs.close();

			/**
			 * ***new customers added this month
			 */
			query = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg` between '"+d.monthStart+"' and '"+d.monthEnd+"'";
			// The same shape as the week count, using the month bounds.
			if (!session.hasPrivilege(80)) {
				query = query + " and `UserID`=" + session.getUserId();
			}
			rs = dbh.executeQuery(query);
			rs.next();
			ApplicationHelper.appendHtml(out,
                        "<tr><td>Total new " + session.getCustomerTerm() + "s added this Month</td><td>" + rs.getString("data") + "</td></tr>");
			rs.close();



			/**
			 * ***new customers added this quarter
			 */
			query = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg` between '"+d.quarterStart+"' and '"+d.quarterEnd+"'";
			// The same shape again, using the quarter bounds.
			if (!session.hasPrivilege(80)) {
				query = query + " and `UserID`=" + session.getUserId();
			}
			rs = dbh.executeQuery(query);
			rs.next();
			ApplicationHelper.appendHtml(out,
                        "<tr><td>Total new " + session.getCustomerTerm() + "s added this Quarter</td><td>" + rs.getString("data") + "</td></tr>");
			rs.close();


			/**
			 * ***new customers added this year
			 */
			query = "SELECT count(*) as `data` from `customers` where `ID`>0 and `DateReg` between '"+d.yearStart+"' and '"+d.yearEnd+"'";
			// The same shape again, using the year bounds, with the same privilege-80 filter.
			if (!session.hasPrivilege(80)) {
				query = query + " and `UserID`=" + session.getUserId();
			}
			rs = dbh.executeQuery(query);
			rs.next();
			ApplicationHelper.appendHtml(out,
                        "<tr><td>Total new " + session.getCustomerTerm() + "s added this Year</td><td>" + rs.getString("data") + "</td></tr>");
			rs.close();



			/**
			 * ***top10
			 */

			ApplicationHelper.appendHtml(out, new StringBuilder()
                        .append("<tr><td colspan=\"2\">10 Top ").append(session.getCustomerTerm()).append("s (").append(duration).append("):\n").append("</td>")
                        .append("</tr>").append("<tr><td colspan=\"2\" style=\"padding-left:20px;\">")
                         .append("<table  class=\"table table-condensed table-striped\"  >")
                        .toString());
			// Ranks customers by the sum of (Total+Vat)*ToGCRate over invoices since the period
			// start, converting each invoice with its own rate. For example, Total 100, Vat 15 and
			// rate 2 contribute 230. CustomerID>0 leaves out invoices with customer 0. This list
			// is not filtered by privilege 80.
			query = new StringBuilder()
					.append("SELECT sum((`Total`+`Vat`)*`ToGCRate`) as `Value`,`CustomerID`,`Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`CompanyName` FROM `invoice`,`customers` ")
					.append(" where `invoice`.`DateTime`>").append(timeClause).append(" and ")
					.append("`customers`.`ID`=`invoice`.`CustomerID` and `CustomerID`>0 ")

					.append(dateClause).append(" group by `CustomerID` order by `Value` desc limit 10")
					.toString();
			rs = dbh.executeQuery(query);
			String custname;
			while (rs.next()) {
				isEven = (isEven == 1) ? 0 : 1;
				// The company name is shown when it is non-empty. Otherwise the Title is shown
				// before CustName, which the query builds from first, middle and last names and
				// trims.
				custname = rs.getString("CompanyName");
				if (ApplicationHelper.isEmptyString(custname)) {
					custname = rs.getString("Title") + " " + rs.getString("CustName");
				}
				ApplicationHelper.appendHtml(out, new StringBuilder().append("<tr><td>").append(rs.getString("CustomerID")).append("</td>").append("<td>")
                        .append(escapeHtml(custname)).append("</td>").append("</tr>")
                        .toString());

			}
			ApplicationHelper.appendHtml(out, "</table></td> </tr>");
			

		}



		// suppliers

		if (((session.getProductFlag() == 1) || (session.getRawMaterialFlag() == 1))
				&& session.hasModule("107,108")) {
			// Entered when the product flag or the raw material flag is 1 and the module check
			// with "107,108" passes.
			query = "SELECT count(*) as `data` FROM `suppliers` where `ID`>0 ";
			QueryResult rs = dbh.executeQuery(query);
			rs.next();
			isEven = (isEven == 1) ? 0 : 1;
			ApplicationHelper.appendHtml(out,
                        new StringBuilder().append("<tr><td>Total ").append(session.getSupplierTerm()).append("s:\n").append("</td>").append("<td>")
                        .append(rs.getString("data")).append("</td>").append("</tr>").append("<tr>")
			.append("<td colspan=\"2\">10 Highest Rate ").append(session.getSupplierTerm()).append("(").append(duration).append("):</td>")
			.append("</tr>").append("<tr><td colspan=\"2\" style=\"padding-left:20px;\">")
			.append("<table  class=\"table table-condensed table-striped\"  >")
			.toString());
			// The UNION ALL combines two per-supplier counts of intake lines, one for stock
			// intakes and one for raw-material intakes, each filtered by its batch's
			// DatePurchased. The outer query then adds them per supplier. For example, 3 stock
			// lines plus 2 raw-material lines give an Event of 5. Suppliers are ranked by that
			// sum, top ten.
			query = new StringBuilder()
					.append("select sum(`Event`) as `Event`, `SupplierID`,`CompanyName` ")
					.append("from(")
					.append("SELECT count(*) as `Event`, `SupplierID`,`CompanyName` FROM `stockintakes`,`stockintakes_b`,`suppliers` where ")
					.append(" `stockintakes_b`.`DatePurchased`>").append(timeClause).append(" ")
					.append(" and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` ")
					.append(" and `suppliers`.`ID`=`stockintakes_b`.`SupplierID` ")
					.append(dateClause)
					.append(" group by `SupplierID`")
					.append(" union all ")
					.append("select count(*) as `Event`, `SupplierID`,`CompanyName` FROM `stockintakes_rawm`,`stockintakes_rawm_b`,`suppliers` where")
					.append(" `stockintakes_rawm_b`.`DatePurchased`>").append(timeClause).append(" ")
					.append(" and `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_` ")
					.append(" and `suppliers`.`ID`=`stockintakes_rawm_b`.`SupplierID` ")
					.append(dateClause)
					.append(" group by `SupplierID`")
					.append(" ) as `thetable`")
					.append(" group by `SupplierID` order by `Event` desc limit 10")
					.toString();

			rs = dbh.executeQuery(query);
			while (rs.next()) {
				isEven = (isEven == 1) ? 0 : 1;
				ApplicationHelper.appendHtml(out,
                        new StringBuilder().append("<tr><td>").append(rs.getString("SupplierID")).append("</td>").append("<td>")
                        .append(escapeHtml(rs.getString("CompanyName"))).append("</td>").append("</tr>")
                        .toString());

			}
                        // Closes the nested supplier table and its spanning cell and row.
                        ApplicationHelper.appendHtml(out, "</table></td> </tr>");
		}





		// Closes the tbody and the outer table, then adds a link to the detailed statistics page.
		ApplicationHelper.appendHtml(out, "</tbody>"+
                "    </table>  \n<p ><a class=\"btn btn-primary text-center\" "
                + "href=\"Dash_GenStatistics_tops.jsp\"  title=\"Top Performance Statistics\"> View More Statistics</a>"
                + "</p>");
		
		// Headers are set before the writer is obtained and written to. The five-minute cache call
		// runs only when debugMode is true.
		ApplicationHelper.setHtmlHeaders(response);
		if(session.debugMode){
			ApplicationHelper.setCache5Minutes(response);
		}
		// The whole fragment goes out in one write. An exception in any query above means nothing
		// from out reaches the response.
		ApplicationHelper.writeOutput(response.getWriter(), out);
	}

	// Escapes the five HTML special characters so database names render as text. For example, "A&B
	// <x>" becomes "A&amp;B &lt;x&gt;".
	private static String escapeHtml(final String s) {
		// A null name is returned as null. StringBuilder.append then renders it as the text "null"
		// in the cell.
		if (s == null) {
			return null;
		}
		// The capacity starts at the input length. Each escape adds characters, so the builder
		// grows as needed.
		final StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				// An apostrophe becomes a numeric character reference.
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Returns a fixed description string for the servlet container.
	@Override
	public String getServletInfo() {
		return "Dash Reports";
	}
}
