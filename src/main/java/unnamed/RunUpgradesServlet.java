/*
 * Decides from two request numbers whether a shared-database upgrade should run, and either hands
 * the request to the UpgradeSharedDB servlet or writes a short plain-text reply. The first number
 * is the database version ("ov") and the second is the tenant build ("ob"). Any exception in
 * either path is caught, and its message is written to the response instead.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RunUpgrades", urlPatterns = { "/RunUpgrades" })
public class RunUpgradesServlet extends ApplicationServlet {

	/**
	 * {@inheritDoc}
	 * 
	 * @see ApplicationServlet#renderPage(HttpServletRequest,
	 *      HttpServletResponse, DbConnection, UserSession)
	 */
	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnection conn,
			UserSession session) {
		try {
			// The "ov" value is read as a double and cast to int, so the fraction is dropped: 29.9
			// becomes 29, which falls in the upgrade range. A value of 0 is excluded from the
			// first condition.
			int dbVersion = (int) ApplicationHelper.getDoubleParam(request, "ov");

			int tenantVer = ApplicationHelper.getIntParam(request, "ob");

			// upgrade only databases below version 30, or version 30 below build 105
			if ((dbVersion != 0 && dbVersion < 30)
					|| (dbVersion == 30 && tenantVer < 105)
			) {

				// Worked cases: ov=12 upgrades for any ob, ov=30 with ob=104 upgrades, and ov=30
				// with ob=105 or ov=31 falls to the else branch.
				invokeServletQuietly(request, response, conn, session,
						"/UpgradeSharedDB.jsp", UpgradeSharedDbServlet.class);
			
			} else { 
				// Report nothing was done:
				PrintWriter pw = response.getWriter();
				// The two values are joined with an underscore, e.g. "Nothing was done for 31_0".
				ApplicationHelper.writeText(pw, "Nothing was done for "+dbVersion+"_"+tenantVer+"");
			}
		} catch (Exception e) {
			// @SneakyThrows lets an IOException from getWriter leave this method without a throws
			// clause.
			PrintWriter pw = response.getWriter();
			ApplicationHelper.writeText(pw, e.getMessage());
		}
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page RunUpgrades";
	}
}
