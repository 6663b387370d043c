package unnamed;

import java.sql.SQLException;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Test helper: the program's own configuration, DbConnection and login servlet on the local
 * MariaDB (db/setup.sh). Pages are driven through renderPage, the step that
 * ApplicationServlet.handleRequest takes after the licence check.
 */
public class TestSupport {

	public static final AppConfig CONFIG = new AppConfig().load("src/main/webapp/config.prop");

	static {
		ApplicationHelper.appConfig = CONFIG;
	}

	/** a fresh session user with the configuration, as handleRequest prepares it */
	public static UserSession newUser() {
		UserSession user = new UserSession();
		user.config = CONFIG;
		return user;
	}

	/** the program's connection for a test; the connections of earlier tests are closed first (a closed one reopens on use) */
	public static DbConnection open(UserSession user) {
		DbConnection.closeAll();
		return ApplicationHelper.openConnection(user);
	}

	public static MockHttpServletRequest request(MockHttpSession session, String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/page");
		request.setSession(session);
		request.addHeader("User-Agent", "JUnit");
		request.setAttribute("SessionID", session.getId());
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return request;
	}

	/** a form post of the logged-in user: the page's fields with its anti-forgery token */
	public static MockHttpServletRequest form(MockHttpSession session, UserSession user, String... params) {
		MockHttpServletRequest request = request(session, params);
		request.addParameter(user.csrfKey, user.csrfToken);
		return request;
	}

	/** runs a page's renderPage the way handleRequest does after the licence check, returns the output */
	public static String render(ApplicationServlet page, MockHttpServletRequest request, DbConnection db, UserSession user) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		ApplicationHelper.preparePage(request, response, db, user);
		try {
			page.renderPage(request, response, db, user);
		} catch (AbortException | ValidationException e) {
			response.getWriter().write(e.getMessage() == null ? "" : e.getMessage());
		}
		response.getWriter().flush();
		return response.getContentAsString();
	}

	/** a staff member with a user account (all privileges named in access) and the given password */
	public static void createUser(DbConnection db, int uid, String password, String access) throws SQLException {
		db.execute("DELETE FROM `users` WHERE `UID`=" + uid);
		db.execute("DELETE FROM `users_pw` WHERE `UID`=" + uid);
		db.execute("DELETE FROM `staff` WHERE `ID`=" + uid);
		db.execute("INSERT INTO `staff` (`ID`,`FirstName`,`LastName`,`LocationID`) VALUES (" + uid + ",'Test','User" + uid + "',1)");
		db.execute("INSERT INTO `users` (`UID`,`StaffID`,`Enabled`,`Access`) VALUES (" + uid + "," + uid + ",1,'" + access + "')");
		db.execute("DELETE FROM `users_cust` WHERE `ID`=" + uid);
		db.execute("INSERT INTO `users_cust` (`ID`) VALUES (" + uid + ")");
		// the login page sends sha1 of the typed password; the server stores sha2(sha1(that) + salt)
		db.execute("INSERT INTO `users_pw` (`UID`,`Sa`,`Password`) VALUES (" + uid + ",sha1('salt" + uid + "'),"
				+ "sha2(concat(sha1(sha1('" + password + "')),sha1('salt" + uid + "')),256))");
	}

	/** the password field as the login page sends it (sha1 of what the user typed) */
	public static String sentPassword(String password) throws Exception {
		byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** logs the user in through LoginExecServlet; returns what the login page answered */
	public static String login(MockHttpSession session, DbConnection db, UserSession user, int uid, String password) throws Exception {
		MockHttpServletRequest request = request(session, "ID", String.valueOf(uid), "Password", sentPassword(password),
				"bid", "1", "Cpage", "home.jsp", "IgnoreSession", "1");
		return render(new LoginExecServlet(), request, db, user);
	}
}
