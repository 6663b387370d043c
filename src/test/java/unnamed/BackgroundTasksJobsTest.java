package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import javax.servlet.ServletRegistration;
import javax.servlet.annotation.WebServlet;

/** The SMS schedule task through the SMS gateway stand-in, mail jobs through the SMTP stand-in, the notification daemon. */
public class BackgroundTasksJobsTest {

	static final int UID = 1111;
	static final String PASSWORD = "Tasks#1111";
	static final String SEEDED_SMS_URL = "http://127.0.0.1:44332/sms?to=[MOBILE]&from=[SENDER]&text=[MESSAGE]";

	UserSession user;
	DbConnection db;
	MockHttpSession session;
	final List<Process> standIns = new ArrayList<>();
	Path work;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		db.execute("DELETE FROM `smsschedules`");
		db.execute("DELETE FROM `notificationqueue`");
		TestSupport.createUser(db, UID, PASSWORD, ":145:");
		TestSupport.login(session, db, user, UID, PASSWORD);
		work = Files.createTempDirectory("standins");
	}

	@AfterEach
	void tearDown() throws Exception {
		for (Process p : standIns) {
			p.destroy();
		}
		db.execute("UPDATE `companypref` SET `SMSAPIURL`='" + SEEDED_SMS_URL + "', `SMSSender`=NULL WHERE `ConfigID`=1");
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** starts a stand-in of stubs/ as its own process; returns its log once it listens */
	File startStandIn(String name, String... args) throws Exception {
		File log = work.resolve(name + ".log").toFile();
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		standIns.add(p);
		for (int i = 0; i < 300 && !read(log).contains("127.0.0.1:"); i++) {
			Thread.sleep(100);
		}
		assertTrue(read(log).contains("127.0.0.1:"), read(log));
		return log;
	}

	static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	String lastExecuted(int id) throws Exception {
		QueryResult rs = db.query("SELECT `DateTimeLastExecuted` FROM `smsschedules` WHERE `ID`=" + id);
		rs.next();
		return rs.getString(1);
	}

	int schedule(String when, String to, String message) throws Exception {
		db.execute("INSERT INTO `smsschedules` (`UserID`,`Description`,`ScheduleDateTime`,`To`,`Message`) VALUES (" + UID + ",'test'," + when + ",'" + to + "','" + message + "')");
		QueryResult rs = db.query("SELECT max(`ID`) FROM `smsschedules`");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void aDueSmsScheduleIsSentThroughTheGatewayAndMarkedExecuted() throws Exception {
		int port = freePort();
		File log = startStandIn("SmsGatewayStandIn", String.valueOf(port));
		db.execute("UPDATE `companypref` SET `SMSAPIURL`='http://127.0.0.1:" + port + "/sms?to=[MOBILE]&from=[SENDER]&text=[MESSAGE]', `SMSSender`='HotelDesk' WHERE `ConfigID`=1");
		int due = schedule("NOW() - INTERVAL 1 MINUTE", "08035550001,08035550002", "Your room is ready");
		int later = schedule("NOW() + INTERVAL 1 DAY", "08035550003", "See you tomorrow");

		String reply = TestSupport.render(new TestScheduleSMSDaemonServlet(), TestSupport.request(session), db, user);
		assertTrue(reply.endsWith("TestScheduleSMSDaemon Finished"), reply);

		String got = read(log);
		assertTrue(got.contains("SMS to=08035550001,08035550002 from=HotelDesk text=Your room is ready"), got);
		assertFalse(got.contains("See you tomorrow"), got);
		assertTrue(lastExecuted(due) != null);
		assertEquals(null, lastExecuted(later));
	}

	@Test
	void withoutAGatewaySettingTheScheduleStaysDue() throws Exception {
		db.execute("UPDATE `companypref` SET `SMSAPIURL`=NULL WHERE `ConfigID`=1");
		int due = schedule("NOW() - INTERVAL 1 MINUTE", "08035550001", "Checkout at noon");
		String reply = TestSupport.render(new TestScheduleSMSDaemonServlet(), TestSupport.request(session), db, user);
		assertTrue(reply.endsWith("Finished"), reply);
		assertEquals(null, lastExecuted(due));
	}

	List<String> mails(Path folder) throws Exception {
		List<String> all = new ArrayList<>();
		try (var files = Files.list(folder)) {
			for (Path p : (Iterable<Path>) files.sorted()::iterator) {
				String mail = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
				int body = mail.indexOf("\r\n\r\n");
				if (mail.contains("Content-Transfer-Encoding: base64") && body > 0) {
					// the body as sent, decoded
					mail = mail.substring(0, body) + "\r\n\r\n" + new String(java.util.Base64.getMimeDecoder().decode(mail.substring(body).trim()), StandardCharsets.UTF_8);
				}
				all.add(mail);
			}
		}
		return all;
	}

	void pointMailAt(int port) {
		user.setSetting("MailHost", "127.0.0.1");
		user.setSetting("MailPort", String.valueOf(port));
		user.setSetting("MailUseSSL", "0");
		user.setSetting("MailProvider", "0");
		user.setSetting("MailUserName", "");
		user.setSetting("MailFrom", "desk@hotel.test");
	}

	@Test
	void mailJobsGoThroughTheSmtpServer() throws Exception {
		int port = freePort();
		Path folder = work.resolve("mail");
		File log = startStandIn("SmtpStandIn", String.valueOf(port), folder.toString());
		pointMailAt(port);

		new AsyncMailJob(user, "guest@example.com", "Booking confirmed", "<b>Room 101</b> from Friday", ApplicationHelper.openConnection(user)).run();
		new AsyncMailNotify(user, "manager@example.com", "Room 102 needs repair").run();

		List<String> got = mails(folder);
		assertEquals(2, got.size(), read(log));
		assertTrue(got.get(0).contains("X-Envelope-To: <guest@example.com>"), got.get(0));
		assertTrue(got.get(0).contains("Subject: Booking confirmed"), got.get(0));
		assertTrue(got.get(0).contains("<b>Room 101</b> from Friday"), got.get(0));
		assertTrue(got.get(1).contains("X-Envelope-To: <manager@example.com>"), got.get(1));
		assertTrue(got.get(1).contains("Room 102 needs repair"), got.get(1));
	}

	@Test
	void aMailWithoutRecipientIsNotSent() throws Exception {
		int port = freePort();
		Path folder = work.resolve("mail");
		startStandIn("SmtpStandIn", String.valueOf(port), folder.toString());
		pointMailAt(port);
		StringBuilder out = new StringBuilder();
		assertFalse(CountryFieldBase.sendMail(db, user, 0, "", "No one", "text", null, true) || ApplicationHelper.sendMail(db, user, 0, " ", "No one", "text", null, true, false, out));
		assertTrue(out.toString().contains("No recipient e-mail address given"), out.toString());
		assertEquals(0, mails(folder).size());
	}

	/** the servlet context as the container gives it for these pages, by their own @WebServlet names */
	static MockServletContext containerOf(Class<?>... pages) {
		return new MockServletContext() {
			@Override
			public java.util.Map<String, ? extends ServletRegistration> getServletRegistrations() {
				java.util.Map<String, ServletRegistration> regs = new java.util.HashMap<>();
				for (Class<?> page : pages) {
					regs.put(page.getAnnotation(WebServlet.class).name(), (ServletRegistration) java.lang.reflect.Proxy.newProxyInstance(
							page.getClassLoader(), new Class<?>[] { ServletRegistration.class },
							(proxy, method, args) -> method.getName().equals("getClassName") ? page.getName() : null));
				}
				return regs;
			}
		};
	}

	/** the ID of a shipped daily report item */
	String reportItem(String title) throws Exception {
		QueryResult rs = db.query("SELECT `ID` FROM `" + user.adminDbName + "`.`dailyreport_gadg` WHERE `Title`='" + title + "'");
		assertTrue(rs.next(), title);
		return rs.getString("ID");
	}

	@Test
	void theDailyReportsMailCarriesTheReportItemPickedInTheSettings() throws Exception {
		int port = freePort();
		Path folder = work.resolve("mail");
		File log = startStandIn("SmtpStandIn", String.valueOf(port), folder.toString());
		db.execute("UPDATE `users` SET `Access`=':145:146:191:' WHERE `UID`=" + UID);
		db.execute("DELETE FROM `depts` WHERE `ID`=1111");
		db.execute("INSERT INTO `depts` (`ID`,`Name`) VALUES (1111,'Front office')");
		db.execute("UPDATE `staff` SET `ExMail`='owner@shop.test', `DeptID`=1111 WHERE `ID`=" + UID);
		TestSupport.login(session, db, user, UID, PASSWORD);
		String form = TestSupport.render(new UserSettingsEdit(), TestSupport.form(session, user), db, user);
		assertTrue(form.contains("View Sales Summary") && !form.contains("Daily Financial Summary"), form);
		TestSupport.render(new UserSettingsEdit(), TestSupport.form(session, user, "rpMode", "5", "DailyReportItems[]", reportItem("View Sales Summary")), db, user);
		// today's sale of two brass lamps
		db.execute("DELETE FROM `invoice` WHERE `ID`=1111");
		db.execute("DELETE FROM `productsitems` WHERE `InvoiceID`=1111");
		db.execute("DELETE FROM `products` WHERE `ID`=1111");
		db.execute("DELETE FROM `stocks` WHERE `ID`=1111");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`) VALUES (1111,'Brass Lamp','pcs')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`) VALUES (1111,1111,1)");
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`CustomerID`,`Total`,`Vat`,`UserID`,`LocationID`,`DateTimeWritten`) VALUES (1111,UTC_TIMESTAMP(),0,250,0," + UID + ",1,UTC_TIMESTAMP())");
		db.execute("INSERT INTO `productsitems` (`InvoiceID`,`StockID`,`Qty`,`UnitPriceA`) VALUES (1111,1111,2,125)");
		QueryResult rs = db.query("SELECT UTC_DATE()");
		rs.next();
		String today = rs.getString(1);
		db.execute("UPDATE `companypref` SET `MailEnabled`=1, `MailDailyReportEnabled`=1, `MailPort`=" + port + ", `MailUseSSL`=0, `MailProvider`=0, `MailUserName`='reports@shop.test' WHERE `ConfigID`=1");
		try {
			MockHttpServletRequest request = new MockHttpServletRequest(containerOf(SalesSummaryServlet.class), "POST", "/DailyReportsMailer");
			request.setSession(session);
			request.addHeader("User-Agent", "JUnit");
			request.setAttribute("SessionID", session.getId());
			request.addParameter("startDate", today);
			request.addParameter("stopDate", today);
			String reply = TestSupport.render(new DailyReportsMailer(), request, db, user);
			javax.mail.internet.MimeMessage mail = null;
			File[] files = folder.toFile().listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				javax.mail.internet.MimeMessage m = new javax.mail.internet.MimeMessage(null, new java.io.FileInputStream(files[i]));
				if (m.getAllRecipients()[0].toString().equals("owner@shop.test")) {
					mail = m;
				}
			}
			assertTrue(mail != null, reply + read(log));
			assertEquals("Daily Reports from " + today + " to " + today, mail.getSubject());
			// the report as the mail carries it (its HTML part; the PDF of it is attached)
			Object body = mail.getContent();
			String html = body instanceof javax.mail.Multipart ? String.valueOf(((javax.mail.Multipart) body).getBodyPart(0).getContent()) : String.valueOf(body);
			assertTrue(html.contains("View Sales Summary") && html.contains("Brass Lamp") && html.contains("250.00"), html);
		} finally {
			db.execute("UPDATE `companypref` SET `MailEnabled`=0, `MailDailyReportEnabled`=0, `MailPort`=2525, `MailUserName`='' WHERE `ConfigID`=1");
		}
	}

	@Test
	void anEventTheUserSubscribedToReachesHimWhenTheCodeRaisesIt() throws Exception {
		db.execute("UPDATE `users` SET `Access`=':46:145:' WHERE `UID`=" + UID);
		TestSupport.login(session, db, user, UID, PASSWORD);
		String form = TestSupport.render(new UserSettingsEdit(), TestSupport.form(session, user), db, user);
		assertTrue(form.contains("<td>Memo received</td><td><input name=\"NotificationItems[]\" cbig=\"1\" type=\"checkbox\"  value=\"24\""), form);
		TestSupport.render(new UserSettingsEdit(), TestSupport.form(session, user, "rpMode", "5", "NotificationAllowed", "1", "NotificationItems[]", "24"), db, user);
		// another user sends him a memo: the memo page raises event 24
		TestSupport.createUser(db, UID + 2, PASSWORD, ":46:");
		UserSession sender = TestSupport.newUser();
		MockHttpSession senderSession = new MockHttpSession();
		TestSupport.login(senderSession, db, sender, UID + 2, PASSWORD);
		sender.setSetting("EvetBroadCastAllowed", "1");
		sender.config.setProperty("ClientResPath", new File("target/clientres").getAbsolutePath());
		String reply = TestSupport.render(new ComposeMemoServlet(), TestSupport.form(senderSession, sender, "rpMode", "4", "RID", String.valueOf(UID),
				"Subject", "Stock count at noon", "body", "<p>Bring the lists</p>"), db, sender);
		int queued = 0;
		for (int i = 0; i < 100 && queued == 0; i++, Thread.sleep(100)) {
			QueryResult rs = db.query("SELECT count(*) FROM `notificationqueue` WHERE `UserID`=" + UID + " AND `Message` LIKE 'MEMO from %Stock count at noon'");
			rs.next();
			queued = rs.getInt(1);
		}
		assertEquals(1, queued, reply);
		String daemon = TestSupport.render(new NotificationDaemonServlet(), TestSupport.request(session), db, user);
		assertTrue(daemon.contains("Stock count at noon"), daemon);
	}

	@Test
	void theNotificationDaemonHandsOutAndClearsTheUsersNotifications() throws Exception {
		db.execute("INSERT INTO `notificationqueue` (`UserID`,`Message`,`DetailsLink`) VALUES (" + UID + ",'Room 101 checked out','Hotel_Room_View.jsp'),"
				+ "(" + UID + ",'Booking for Grace Hopper',NULL),(" + (UID + 1) + ",'Not yours',NULL)");
		String reply = TestSupport.render(new NotificationDaemonServlet(), TestSupport.request(session), db, user);
		assertTrue(reply.contains("\"data\":\"Room 101 checked out\""), reply);
		assertTrue(reply.contains("\"link\":\"Hotel_Room_View.jsp\""), reply);
		assertTrue(reply.contains("Booking for Grace Hopper"), reply);
		assertFalse(reply.contains("Not yours"), reply);
		QueryResult rs = db.query("SELECT count(*) FROM `notificationqueue` WHERE `UserID`=" + UID);
		rs.next();
		assertEquals(0, rs.getInt(1));
		rs = db.query("SELECT count(*) FROM `notificationqueue` WHERE `UserID`=" + (UID + 1));
		rs.next();
		assertEquals(1, rs.getInt(1));
	}
}
