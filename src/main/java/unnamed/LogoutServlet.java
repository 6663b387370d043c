/*
 * Ends a login by deleting the user's row from the session table and the global session. It then
 * stores a fresh UserSession in the HTTP session that keeps only company, database, role and
 * layout fields, and redirects to the login page.
 */
package unnamed;

import lombok.SneakyThrows;

import static unnamed.ApplicationHelper.*;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(name = "Logout", urlPatterns =
{
    "/logout", "/logout.jsp"
})
public class LogoutServlet extends ApplicationServlet
{

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession user)
    {
        String sql = "";

        // Both branches also delete every row whose LastUpdated is older than the timeout, so one
        // logout removes expired sessions of all users. With multiple companies, all rows of this
        // user id are deleted too, and the logout is logged.
        if (user.isMultiCompany())
        {
            conn.update("delete from  `" + user.schema + "`.`session`  where  `SessionID`='" + getSessionId(request) + "'  or `UID`=" + user.getUserId() + "  or `LastUpdated` < DATE_SUB(UTC_TIMESTAMP(), INTERVAL " + user.getTimeoutMinutes() + " MINUTE)");
            logActivity(request, user, conn, formatLogMessage(user, "Logged Out"));
        }
        else
        {
            conn.update("delete from  `" + user.schema + "`.`session`  where  `SessionID`='" + getSessionId(request) + "'   or `LastUpdated` < DATE_SUB(UTC_TIMESTAMP(), INTERVAL " + user.getTimeoutMinutes() + " MINUTE)");

        }
        ApplicationHelper.deleteGlobalSession(user, conn);

        int companyLevel = user.companyLevel;
        boolean isSmallScreen = user.smallScreen;
        boolean hasAccess = user.hasAccess;
        boolean isAdmin = user.isAdmin;
        boolean isManager = user.isManager;
        String regionCode = user.regionCode;
        String companyId = user.companyId;
        String dbName = user.dbName;
        int roleId = user.roleId;
        String groupCode = user.groupCode;
        String branchCode = user.branchCode;
        String unitCode = user.unitCode;
        // Reassigning the parameter leaves the caller's object unchanged; the new user reaches
        // later requests only through the session attribute set below. companyId and dbName are
        // copied before reloadSettings, in the same order the login servlet uses.
        user = new UserSession();
        user.companyLevel = companyLevel;
        user.smallScreen = isSmallScreen;
        user.hasAccess = hasAccess;
        user.isAdmin = isAdmin;
        user.isManager = isManager;
        user.regionCode = regionCode;
        user.companyId = companyId;
        user.dbName = dbName;
        user.reloadSettings();

        user.roleId = roleId;
        user.groupCode = groupCode;
        user.branchCode = branchCode;
        user.unitCode = unitCode;

        // getSession(true) creates a session when none exists, so the new user object is stored
        // even after the old session has expired.
        HttpSession session = request.getSession(true);
        if (session != null)
        {
            session.removeAttribute("user");
            session.removeAttribute("config");
            session.setAttribute("user", user);
        }
        // _wsrl marks a logout caused by a settings change. The message goes on the new user
        // object stored above.
        if (isNotBlank(getRequestValue(request, "_wsrl"))) //system refresh settings
        {
            user.setErrorMessage(translate(user, "System settings was changed! Please login afresh"));
        }
        redirectTo(request, response, "/login.jsp?fromlogout=1");
    }

    @Override
    public String getServletInfo()
    {
        return "Logout";
    }
}
