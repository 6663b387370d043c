/*
 * Shows one loan record, chosen by the ID request parameter, as an HTML table through the shared
 * page renderer. After two access checks it reads the loan row and appends its fields to a
 * StringBuilder piece by piece. For amortized loans it adds a schedule table built from
 * loans_amort rows with a running remaining value. Errors are recorded in the session, and
 * whatever the builder holds is rendered with a translated title and the rpMode parameter.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_LoanDetails", urlPatterns = {"/Fin_LoanDetails",
	"/Fin_LoanDetails.jsp"})
public class LoanDetailsServlet extends ApplicationServlet {

    public LoanDetailsServlet() {
	super();
    }

    @Override
    public void renderPage(HttpServletRequest request,
	    HttpServletResponse response, DbConnection dbConnection,
	    UserSession session) {
	ApplicationHelper.checkAccess(request, response, session, dbConnection);

	// A second check with a code and a flag follows the general one; both run before any parameter
	// is read or query sent.
	ApplicationHelper.checkAccess(request, session, dbConnection, "538",
		true);

	ApplicationHelper.getScriptName(request);

	String str;
	StringBuilder builder = new StringBuilder();

	int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
	// rpMode values 1 to 5 skip the loan lookup and reach the render call with an empty builder;
	// every other value builds the detail table.
	switch (rpMode) {
	case 1:
	case 2:
	case 3:
	case 4:
	case 5:
	    break;
	default:
	    // Get ID
	    String nvID = ApplicationHelper.getStringParameter(request, "ID");
	    // A blank ID adds an error, copies the session alerts into the builder and breaks out, so
	    // the page renders with only the alert.
	    if (ApplicationHelper.isBlank(nvID)) {
		session.addError(" Record not provided");
		ApplicationHelper.appendAlerts(builder, session);
		break;
	    }
	    Map where;
	    where = new HashMap<String, String>();
	    where.put("ID", nvID);
	    // The where map holds only the ID, and the builder's result is prefixed with SELECT, so it
	    // must supply the rest of the statement.
	    String strSQL = "SELECT " + SqlBuilder.buildLoanQuery(where);
	    QueryResult res = dbConnection.query(strSQL);
	    // When no row matches, the error is only added to the session and the result released;
	    // nothing is appended to the builder here.
	    if (!res.next()) {
		session.addError(ApplicationHelper.translate(session, "Record")
			+ "  "
			+ ApplicationHelper.translate(session, "not found"));
		res.release();
		break;
	    }
	    str = "<table class=\"table table-condensed table-striped\">"
		    + "<tr>" + "<td>"
		    + ApplicationHelper.translate(session, "Loan ID") + ":"
		    + " </td>" + "<td>" + "<span >" + res.getString("ID")
		    + "</span>" + "</td>" + "</tr>" + "<tr>" + "<td>"
		    + ApplicationHelper.translate(session, "Status") + ":"
		    + " </td>" + "<td>" + "<span >";
	    ApplicationHelper.appendHtml(builder, str);
	    // HTML is flushed through appendHtml wherever a value needs a branch; Status 1 reads
	    // Active and every other value reads Disposed.
	    if (res.getInt("Status") == 1)
		ApplicationHelper.appendHtml(builder, "Active");
	    else
		ApplicationHelper.appendHtml(builder, "Disposed");
	    str = "</span>     </td>" + "</tr>" + "<tr>" + "<td>"
		    + ApplicationHelper.translate(session, "Location Base")
		    + ":" + " </td>" + "<td>" + "<span >"
		    + res.getString("OfficeLocation") + "</span> " + "</td>"
		    + "</tr>" + "<tr>" + "<td>"
		    + ApplicationHelper.translate(session, "Source") + ":"
		    + " </td>" + "<td>" + "<span >  "
		    + ApplicationHelper.escapeHtml(res.getString("Source")) + "</span>     </td>" + "</tr>"
		    + "<tr>" + "<td>"
		    + ApplicationHelper.translate(session, "Remarks") + ":"
		    + " </td>" + "<td>" + "<span >" + ApplicationHelper.escapeHtml(res.getString("Remarks"))
		    + "</span>     </td>" + "</tr>" + "<tr>" + "<td>"
		    + ApplicationHelper.translate(session, "Date Registered")
		    + ":" + " </td>" + "<td>" + "<span >"
		    + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(),
			    res.getString("DateTime")) + "</span>     </td>"
		    + "</tr>" + "<tr>" + "<td>"
		    + ApplicationHelper.translate(session, "Registered By")
		    + ":" + " </td>" + "<td>" + "<span > "
		    + res.getString("UserID") + "</span>   </td>" + "</tr>";

	    // formatPeriod receives the raw DateLoaned string and the registration DateTime parsed to
	    // a date, along with the session's date format and time zone.
	    str += "<tr>"
		    + "    <td>"
		    + ApplicationHelper.translate(session, "Date of Loan")
		    + ":"
		    + " </td>"
		    + "    <td>"
		    + "<span >"
		    + ApplicationHelper.formatPeriod(session.dateFormat, session.getTimeZone(),
			    res.getString("DateLoaned"), ApplicationHelper
				    .parseDate(res.getString("DateTime")))
		    + "</span> " + "</td>" + "</tr>";

	    str += "<tr>" + "<td>"
		    + ApplicationHelper.translate(session, "Amount") + ":"
		    + " </td>" + "<td>" + "<span >" + session.getCurrencySymbol()
		    + ApplicationHelper.formatNumber(res.getDoubleValue("Amount"), 2)
		    + "</span> " + "</td>" + "</tr>";

	    str += "<tr>"
		    + "<td>"
		    + ApplicationHelper.translate(session,
			    "Interest Rate(per annum)")
		    + ":"
		    + " </td>"
		    + "<td>"
		    + "<span > "
		    + res.getString("InterestRate")
		    + "%</span>   </td>"
		    + "</tr>"
		    + "<tr>"
		    + "<td>"
		    + ApplicationHelper.translate(session, "Interest Amortized")
		    + ":"
		    + " </td>"
		    + "<td>"
		    + "     <select disabled>"
		    + "<option value=\"0\"";
	    ApplicationHelper.appendHtml(builder, str);
	    // The disabled select only displays the flag: 0 marks NO as selected, 1 marks Yes, and any
	    // other value selects neither.
	    if (res.getInt("Amortized") == 0)
		ApplicationHelper.appendHtml(builder, " selected");
	    str = " >" + ApplicationHelper.translate(session, "NO")
		    + "</option>"

		    + "<option value=\"1\"";
	    ApplicationHelper.appendHtml(builder, str);
	    if (res.getInt("Amortized") == 1)
		ApplicationHelper.appendHtml(builder, " selected");
	    str = " >" + ApplicationHelper.translate(session, "Yes")
		    + "</option>" + "     </select> " + "</td>" + "</tr>";

	    ApplicationHelper.appendHtml(builder, str);
	    // Amortization
	    if (res.getInt("Amortized") == 1) {
		str = "";
		// Frequency codes equal payments per year, so 4 gives Quarterly and 12 gives Monthly;
		// unlisted codes leave the label empty. The next assignment reads the label into the
		// Repayment Frequency cell before replacing str with the row HTML.
		switch (res.getInt("Frequency")) {
		case 1:
		    str = ApplicationHelper.translate(session, "Yearly");
		    break;
		case 2:
		    str = ApplicationHelper.translate(session, "Bi-Annually");
		    break;
		case 4:
		    str = ApplicationHelper.translate(session, "Quarterly");
		    break;

		case 12:
		    str = ApplicationHelper.translate(session, "Monthly");
		    break;
		}
		// Display
		str = "<tr>"
			+ "<td>"
			+ ApplicationHelper.translate(session,
				"Repayment Period in years") + ":"
			+ " </td>" + "<td>" + "<span >  "
			+ res.getString("RepaymentPeriodYears")
			+ "</span>     </td>" + "</tr>"
			+ "<tr>"
			+ "<td>"
			+ ApplicationHelper
				.translate(session, "Repayment Frequency")
			+ ":" + " </td>" + "<td>" + "<span >  " + str
			+ "</span>     </td>"
			+ "</tr>"
			+ "<tr>"
			+ "<td>"
			+ ApplicationHelper.translate(session,
				"Periodic Payment Amount") + ":"
			+ " </td>" + "<td>" + "<span >" + session.getCurrencySymbol()
			+ ApplicationHelper.formatNumber(
				res.getDoubleValue("PeriodicPayment"), 2) + "</span> "
			+ "</td>" + "</tr>" + "<tr>" + "<td>"
			+ ApplicationHelper.translate(session, "Total Interest")
			+ ":" + " </td>" + "<td>" + "<span >"
			+ session.getCurrencySymbol()
			+ ApplicationHelper.formatNumber(res.getDoubleValue("InterestTotal"), 2)
			+ "</span> " + "</td>" + "</tr>";

		// View schedule for amortization
		str += "<tr>"
			+ "<td colspan='2'>"

			+ "<h5>"
			+ ApplicationHelper.translate(session,
				"Interest Amortization Chart") + "</h5>"

			+ "<table class=\"table table-condensed table-striped table-hover\">"
			+ "<thead>"
			+ "<tr>"

			+ "<th>" + ApplicationHelper.translate(session, "SN")
			+ "</th>" + "<th>"
			+ ApplicationHelper.translate(session, "Date")
			+ "</th>" + "<th>"
			+ ApplicationHelper.translate(session, "Interest")
			+ "</th>" + "<th>"
			+ ApplicationHelper.translate(session, "Principal")
			+ "</th>" + "<th>"
			+ ApplicationHelper.translate(session, "Value Left")
			+ "</th>"

			+ "</tr>" + "</thead>" + "<tbody>";
		ApplicationHelper.appendHtml(builder, str);

		// Schedule rows are matched to this loan's ID, so res must stay open until after the loop.
		QueryResult res2 = dbConnection
			.query("select * from `loans_amort` where `LoanID`="
				+ res.getString("ID"));
		int num = 0;
		// valueLeft starts at the loan Amount, and principalPmt holds the loan's periodic payment.
		double valueLeft, principal = res.getDoubleValue("Amount"), interest;
		valueLeft = principal;
		double principalPmt = res.getDoubleValue("PeriodicPayment");
		while (res2.next()) {
		    // For each row, interest is the periodic payment minus the row's Amount and is
		    // subtracted from valueLeft. With Amount 1000, payment 300 and a row Amount of 50 it
		    // is 250, leaving 750. The row's Amount fills the Interest column and this value fills
		    // the Principal column.
		    interest = principalPmt - res2.getDoubleValue("Amount");
		    valueLeft -= interest;
		    // num is pre-incremented, so serial numbers start at 1.
		    str = "<tr>" + "<td>" + (++num) + "</td>"

			    + "<td>" + res2.getString("AmortizationDate")
			    + "</td>" + "<td>"
			    + ApplicationHelper.formatAmountText(res2.getString("Amount"))
			    + "</td>" + "<td>"
			    + ApplicationHelper.formatValue(interest) + "</td>"
			    + "<td>" + ApplicationHelper.formatValue(valueLeft)
			    + "</td>"

			    + "</tr>";
		    ApplicationHelper.appendHtml(builder, str);
		}

		// The inner result is released before the nested table closes; the outer table closes
		// below whether or not the amortization block ran.
		res2.release();
		str = "</tbody>" + "</table>" + "</td>" + "</tr>";
		ApplicationHelper.appendHtml(builder, str);

	    }
	    str = "</table>";
	    ApplicationHelper.appendHtml(builder, str);
	    str = "</div>                          ";
	    ApplicationHelper.appendHtml(builder, str);
	    // The loan row is released last, after its ID has fed the schedule query.
	    res.release();
	}

	// Render
	ApplicationHelper.renderPage(request, response, dbConnection, session,
		ApplicationHelper.translate(session, "View Loan Details"),
		builder, rpMode);
    }

    @Override
    public String getServletInfo() {
	return "Admin_UserDetails";
    }

}
