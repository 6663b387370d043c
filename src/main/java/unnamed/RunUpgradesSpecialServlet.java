/*
 * Registers the RunUpgradesSpecial page at /RunUpgradesSpecial. Its renderPage override has an
 * empty body, so this class adds no page content of its own.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RunUpgradesSpecial", urlPatterns = { "/RunUpgradesSpecial" })
public class RunUpgradesSpecialServlet extends ApplicationServlet {
 

	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnection conn,
			UserSession session) {

		
		}

	@Override
	public String getServletInfo() {
		return "Servlet/Page RunUpgradesSpecial";
	}
}
