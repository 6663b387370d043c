package unnamed;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of report pages. The page step is reachable under the names the subclasses override;
 * each name hands on to the next and the last one renders the plain page.
 */
public class ReportServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession user) {
		renderReport(request, response, dbc, user);
	}

	public void renderReport(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession user) {
		buildCardPage(request, response, dbc, user);
	}

	public void buildCardPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession user) {
		super.renderPage(request, response, dbc, user);
	}
}
