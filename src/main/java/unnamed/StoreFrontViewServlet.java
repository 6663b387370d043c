/*
 * Lists every storefront_config row in a sortable table, followed by a totals line counting the
 * rows. Each row shows the config id, with edit and delete links only when the session has module
 * access 253. The row also shows the public store URL, the location and user names, and the
 * escaped store name, phone and email. Unlike the other pages, rpMode picks no branch here: the
 * list is always built, and mode is only passed on to renderPage.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SF_View",  urlPatterns = {"/SF_View", "/SF_View.jsp"})
public class StoreFrontViewServlet extends ApplicationServlet
{
	
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response,
            final DbConnection db, final UserSession session) {
		
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkAccess(request, session, db,
			"254",
			true);
		ApplicationHelper.getScriptName(request);
		final StringBuilder sb = new StringBuilder();

		final int mode = ApplicationHelper.getRpMode(request, "rpMode");
				//printing the list
		final QueryResult r = db.executeQuery("select * from `storefront_config`");
		// cl counts rows as they are printed. It feeds the totals line and decides each row's URL.
		int cl=0;
		ApplicationHelper.appendHtml(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
			+ "<thead>"
			+ "<tr>"
			+ "<th st=\"1\">LID</th>"
			+ "<th st=\"0\">" + ApplicationHelper.localize(session, "URL") + "</th>"
			+ "<th st=\"0\">" + session.getLocationTerm() + "</th>"
			+ "<th st=\"0\">" + session.getUserTerm() + "</th>"
			+ "<th st=\"0\">" + ApplicationHelper.localize(session, "Name") + "</th>"
			+ "<th st=\"0\">" + ApplicationHelper.localize(session, "Phone Numbers") + "</th>"
			+ "<th st=\"0\">" + ApplicationHelper.localize(session, "Contact Email") + "</th>"
			+ "</tr>"
			+ "</thead>"
			+"<tbody>");
		// Every store URL starts from the application's context URL followed by "/s".
		String baseUrl=ApplicationHelper.getContextUrl(request)+"/s";
		while(r.next()){
			cl++;
			// The first row printed links to the bare baseUrl, and each later row appends "/" and
			// its s_configid. For example, rows with ids 1 then 4 give .../s and .../s/4. The
			// choice follows print order, not the id value.
			ApplicationHelper.appendHtml(sb, "<tr>" +
				"<td>"+ r.getString("s_configid") +
				(( session.hasModuleAccess(253))
				?
				"<a href=\"SF_Edit.jsp?_durl=1&ID=" + r.getString("s_configid") + "\" title=\""+ ApplicationHelper.localize(session, "Edit") + " Store-Front with ID:" + r.getString("s_configid")+"\"><i class=\"taskicon fa fa-pencil\"/></a>"+
					"<a href=\"SF_Del.jsp?_durl=1&ID=" + r.getString("s_configid") + "\" title=\""+ ApplicationHelper.localize(session, "Delete") + "  Store-Front ID:" + r.getString("s_configid")+"\"><i class=\"taskicon red fa fa-times\"/></a>"
				:"")
				+"</td>" +
				"<td><a href='" + baseUrl + (cl > 1 ? "/" + r.getString("s_configid") : "") + "' target='blank'>" + baseUrl + (cl > 1 ? "/" + r.getString("s_configid") : "") + "</a></td>" +
				"<td>"+ session.getLocationName(r.getInt("s_configid")) +"</td>" +
				"<td>"+ r.getString("s_UserID") + ": "+ session.getUserName(r.getInt("s_UserID")) +"</td>" +
				"<td>"+ ApplicationHelper.escapeHtml(r.getString("s_StoreName")) +"</td>" +
				"<td>"+ ApplicationHelper.escapeHtml(r.getString("s_ContactPhoneNumber")) +"</td>" +
				"<td>"+ ApplicationHelper.escapeHtml(r.getString("s_ContactEmail")) +"</td>" +
				"</tr>");
		}
		
		ApplicationHelper.appendHtml(sb, "</tbody></table></div>");
		// The total is cl formatted with formatNumber, so it always equals the number of table
		// rows printed.
		ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsHeader(session,  ApplicationHelper.localize(session, "Total") + " " + ApplicationHelper.localize(session, "Records"), ApplicationHelper.formatNumber(cl)));

		// The result is released only after the loop and the totals have been written.
		r.release();

		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localize(session, "View")
			+" "+ApplicationHelper.localize(session,"Store-Front"), sb, mode);
		}
		
	@Override
	public String getServletInfo() {
		return "SF_View";
	}
	
}
