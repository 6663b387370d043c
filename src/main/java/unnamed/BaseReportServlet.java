package unnamed;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of report pages. The page step is reachable under the names the subclasses override;
 * each name hands on to the next and the last one renders the plain page.
 */
public class BaseReportServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession user) {
		processReport(request, response, dbc, user);
	}

	public void processReport(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession user) {
		buildStockCard(request, response, dbc, user);
	}

	public void buildStockCard(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession user) {
		super.renderPage(request, response, dbc, user);
	}
}
