/*
 * Shows every payment_gateways row in an HTML table, and only the default rpMode runs the query;
 * values 1 to 5 leave the page empty. Each row's first cell holds the Gw_No plus a pencil link to
 * SF_EditPGateway.jsp with that Gw_No as its ID. The next cell shows the Status as a green check
 * or a red cross, followed by the other columns. The page is gated by the same "255" module code
 * as the edit page and is rendered with an extra false argument that the edit page does not pass.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SF_ManPGateways", urlPatterns = {"/SF_ManPGateways", "/SF_ManPGateways.jsp"})
public class PaymentGatewayListServlet extends ApplicationServlet {
	
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response,
                           final DbConnection db, final UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkAccess(request, session, db,
			"255",
			true);
		
		ApplicationHelper.getScriptName(request);
		final StringBuilder sb = new StringBuilder();
		
		final int mode = ApplicationHelper.getRpMode(request, "rpMode");
		switch (mode) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: {
				break;
			}
			default: {
				// The query has no ORDER BY, so rows appear in whatever order the database returns
				// them.
				final QueryResult r = db.executeQuery("select * from `payment_gateways` ");
				
				ApplicationHelper.appendHtml(sb, "<table class=\"table table-condensed table-striped\">"
					+ "<thead>"
					+ "<tr>"
					+ "<th>S/N</th>"
					+ "<th>Status</th>"
					+ "<th>Name</th>"
					+ "<th>Secret Key</th>"
					+ "<th>Public Key</th>"
					+ "<th>Desc</th>"
					+ "<th>Instructions</th>"
					+ "</tr></thead><tbody>");
				// Each row's Gw_No serves twice, as the visible serial number and as the ID
				// parameter of its edit link.
				while (r.next()) {
					ApplicationHelper.appendHtml(sb,
						"<tr>"
							+ "<td>" + r.getString("Gw_No")
							+ " <a title=\"Edit Online Payment Gateway ID: " + r.getString("Gw_No") + "\" href=\"SF_EditPGateway.jsp?_durl=1&ID=" + r.getString("Gw_No") + "\">"
							+ "<i class=\"taskicon fa fa-pencil\"/></a></td>"
							+ "<td>" + (r.getInt("Status") == 1
							? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"
							: "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />")
							+ "</td>"
							+ "<td>" + ApplicationHelper.escapeHtml(r.getString("Name")) + "</td>"
							+ "<td>" + ApplicationHelper.escapeHtml(r.getString("SKey")) + "</td>"
							+ "<td>" + ApplicationHelper.escapeHtml(r.getString("PKey")) + "</td>"
							+ "<td>" + ApplicationHelper.escapeHtml(r.getString("Desc")) + "</td>"
							+ "<td>" + r.getString("Instruction") + "</td>"
							+ "</tr>");
				}
				ApplicationHelper.appendHtml(sb, "</tbody></table>");
			}
		}
		
		
		// The trailing false is the one difference from the renderPage calls on the edit pages.
		// Its effect is decided inside ApplicationHelper.
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localize(session, "Manage Online Payment Gateways"), sb, mode, false);
	}
	
	@Override
	public String getServletInfo() {
		return "SF_ManPGateways";
	}
	
}
