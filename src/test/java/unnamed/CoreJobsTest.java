package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import javax.servlet.ServletContextEvent;

/** Start, log in (captcha and two-factor paths), log out, home page and change of password. */
public class CoreJobsTest {

	static final int UID = 901;
	static final String PASSWORD = "Secret#123";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":35:145:");
		db.execute("DELETE FROM `session`");
	}

	@Test
	void startAnswersEveryPageWithTheLicenceRefusal() throws Exception {
		AppConfig config = ApplicationHelper.appConfig;
		Process standIn = new ProcessBuilder("java", "stubs/LicenceManagerStandIn.java").redirectErrorStream(true).start();
		try {
			for (int i = 0; i < 60 && SingleInstanceGate.connectManager() == null; i++) {
				Thread.sleep(500);
			}
			MockServletContext context = new MockServletContext(new File("src/main/webapp").getAbsolutePath(), null);
			new SchedulerContextListener().contextInitialized(new ServletContextEvent(context));
			assertEquals(false, context.getAttribute("activated"));

			HomeServlet home = new HomeServlet();
			home.init(new MockServletConfig(context));
			MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/home.jsp");
			MockHttpServletResponse response = new MockHttpServletResponse();
			home.service(request, response);
			assertTrue(response.getContentAsString().contains("ApplicationError"), response.getContentAsString());

			ApplicationErrorServlet error = new ApplicationErrorServlet();
			error.init(new MockServletConfig(context));
			response = new MockHttpServletResponse();
			error.service(new MockHttpServletRequest(context, "GET", "/ApplicationError"), response);
			assertTrue(response.getContentAsString().contains("the software manager refused"), response.getContentAsString());
		} finally {
			standIn.destroy();
			new SchedulerContextListener().contextDestroyed(new ServletContextEvent(new MockServletContext()));
			ApplicationHelper.appConfig = config;
		}
	}

	@Test
	void loginWithTheRightPasswordOpensASession() throws Exception {
		String reply = TestSupport.login(session, db, user, UID, PASSWORD);
		assertTrue(reply.contains("home.jsp"), reply + user.getErrorMessage());
		assertEquals(UID, user.getUserId());
		QueryResult rows = db.query("SELECT `UID` FROM `session` WHERE `SessionID`='" + session.getId() + "'");
		assertTrue(rows.first());
		assertEquals(UID, rows.getInt("UID"));
	}

	@Test
	void loginWithAWrongPasswordIsRefusedAndLogged() throws Exception {
		String reply = TestSupport.login(session, db, user, UID, "wrong");
		assertTrue(reply.contains("login.jsp"), reply);
		assertFalse(db.query("SELECT `UID` FROM `session`").first());
		assertTrue(db.query("SELECT `ID` FROM `act_log` WHERE `Event` LIKE '%Failed login attempt%'").first());
	}

	@Test
	void afterThreeFailuresTheCaptchaIsRequired() throws Exception {
		for (int i = 0; i < 3; i++) {
			TestSupport.login(session, db, user, UID, "wrong");
		}
		TestSupport.login(session, db, user, UID, PASSWORD);
		assertEquals(0, user.getUserId());
		assertTrue(user.getErrorMessage().contains("enter the codes specified by the image"), user.getErrorMessage());
	}

	@Test
	void afterThreeFailuresANewSessionIsAskedForTheCaptchaToo() throws Exception {
		for (int i = 0; i < 3; i++) {
			TestSupport.login(new MockHttpSession(), db, TestSupport.newUser(), UID, "wrong");
		}
		TestSupport.login(session, db, user, UID, PASSWORD);
		assertEquals(0, user.getUserId());
		assertTrue(user.getErrorMessage().contains("enter the codes specified by the image"), user.getErrorMessage());
		user.applySettings(); // as handleRequest does before the page
		String page = TestSupport.render(new LoginServlet(), TestSupport.request(session), db, user);
		assertTrue(page.contains("name=\"CAPTCHA\""), page);
	}

	@Test
	void aUserWithASecondFactorIsSentToTheTwoFactorPage() throws Exception {
		db.execute("UPDATE `users_pw` SET `twofa`=1, `twofa_token`='JBSWY3DPEHPK3PXP' WHERE `UID`=" + UID);
		String reply = TestSupport.login(session, db, user, UID, PASSWORD);
		assertTrue(reply.contains("User_2fa.jsp"), reply);
		assertTrue(user.requires2fa);
		TestSupport.render(new TwoFactorServlet(), TestSupport.request(session), db, user);
		String home = TestSupport.render(new HomeServlet(), TestSupport.request(session), db, user);
		assertTrue(home.contains("User_2fa.jsp") && !home.contains("<html"), home);
	}

	@Test
	void logoutEndsTheSession() throws Exception {
		TestSupport.login(session, db, user, UID, PASSWORD);
		String reply = TestSupport.render(new LogoutServlet(), TestSupport.request(session), db, user);
		assertFalse(db.query("SELECT `UID` FROM `session` WHERE `SessionID`='" + session.getId() + "'").first());
		assertEquals(0, ((UserSession) session.getAttribute("user")).getUserId());
	}

	@Test
	void homePageOpensForTheLoggedInUser() throws Exception {
		TestSupport.login(session, db, user, UID, PASSWORD);
		String page = TestSupport.render(new HomeServlet(), TestSupport.request(session), db, user);
		assertTrue(page.contains("<html"), page);
		assertFalse(page.contains("login.jsp"), page);
	}

	@Test
	void theMenuShowsThePagesOfTheUsersModulesByMenuAndGroup() throws Exception {
		db.execute("UPDATE `users` SET `Access`=':12:13:46:' WHERE `UID`=" + UID);
		TestSupport.login(session, db, user, UID, PASSWORD);
		String page = TestSupport.render(new HomeServlet(), TestSupport.request(session), db, user);
		String menu = page.substring(page.indexOf("All Menu On Dashboard"));
		assertTrue(menu.contains("<span>Sales</span>") && menu.contains("<span>Invoices</span>"), menu);
		assertTrue(menu.contains("href=\"Sales_InvoiceWrite\" title=\"Write Invoice\"") && menu.contains("href=\"Sales_InvoiceView\""), menu);
		assertTrue(menu.contains("<span>Memos, E-Mail and SMS</span>") && menu.contains("<span>Write/Compose Memo</span>"), menu);
		assertTrue(menu.contains("<span>Change Password</span>"), menu);
		// no page of a module the user does not hold
		assertFalse(menu.contains("href=\"Sales_ReceiptWrite\"") || menu.contains("<span>Accounting</span>"), menu);
	}

	@Test
	void homePageWithoutLoginSendsToTheLoginPage() throws Exception {
		String page = TestSupport.render(new HomeServlet(), TestSupport.request(session), db, user);
		assertTrue(page.contains("login.jsp"), page);
	}

	@Test
	void changePasswordTakesTheNewPasswordOnly() throws Exception {
		TestSupport.login(session, db, user, UID, PASSWORD);
		TestSupport.render(new UserPasswordChangeServlet(), TestSupport.form(session, user, "rpMode", "4",
				"OPassword", PASSWORD, "NPassword", "N3w#Secret"), db, user);
		UserSession again = TestSupport.newUser();
		assertTrue(TestSupport.login(new MockHttpSession(), db, again, UID, "N3w#Secret").contains("home.jsp"));
		UserSession old = TestSupport.newUser();
		assertTrue(TestSupport.login(new MockHttpSession(), db, old, UID, PASSWORD).contains("login.jsp"));
	}

	@Test
	void changePasswordWithAWrongCurrentPasswordIsDenied() throws Exception {
		TestSupport.login(session, db, user, UID, PASSWORD);
		String page = TestSupport.render(new UserPasswordChangeServlet(), TestSupport.form(session, user, "rpMode", "4",
				"OPassword", "not-it", "NPassword", "N3w#Secret"), db, user);
		assertTrue(user.getErrorDetail().contains("Change Denied"), page);
		assertTrue(TestSupport.login(new MockHttpSession(), db, TestSupport.newUser(), UID, PASSWORD).contains("home.jsp"));
	}

	@Test
	void loginGivesTheSessionANewId() throws Exception {
		String before = session.getId();
		String reply = TestSupport.login(session, db, user, UID, PASSWORD);
		assertTrue(reply.contains("home.jsp"), reply + user.getErrorMessage());
		assertFalse(before.equals(session.getId()));
		assertFalse(db.query("SELECT `UID` FROM `session` WHERE `SessionID`='" + before + "'").first());
		assertTrue(db.query("SELECT `UID` FROM `session` WHERE `SessionID`='" + session.getId() + "'").first());
	}

	@Test
	void logoutPurgesSessionsIdleLongerThanATimeoutOfOverAnHour() throws Exception {
		TestSupport.login(session, db, user, UID, PASSWORD);
		user.setSetting("SessionTimeOut", "90");
		db.execute("INSERT INTO `session` (`SessionID`,`UID`,`LastUpdated`) VALUES ('idle-902',902,SUBTIME(UTC_TIMESTAMP(),'03:00:00'))");
		TestSupport.render(new LogoutServlet(), TestSupport.request(session), db, user);
		assertFalse(db.query("SELECT `UID` FROM `session` WHERE `SessionID`='idle-902'").first());
	}

	@Test
	void homePageOpensWithASessionTimeoutOfOverAnHour() throws Exception {
		TestSupport.login(session, db, user, UID, PASSWORD);
		user.setSetting("SessionTimeOut", "90");
		String page = TestSupport.render(new HomeServlet(), TestSupport.request(session), db, user);
		assertFalse(page.contains("login.jsp"), page);
	}
}
