/*
 * Registers the UpgradeSharedDB page, which RunUpgrades invokes for databases in the upgrade
 * range. Its renderPage override has an empty body, so the class performs no upgrade steps of its
 * own.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "UpgradeSharedDB", urlPatterns = { "/UpgradeSharedDB" })
public class UpgradeSharedDbServlet extends ApplicationServlet {

	/**
	 * {@inheritDoc}
	 * 
	 * @see ApplicationServlet#renderPage(HttpServletRequest,
	 *      HttpServletResponse, DbConnection, UserSession)
	 */
	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnection conn,
			UserSession session)  {

	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page UpgradeSharedDB";
	}
}
