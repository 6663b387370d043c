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
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** User tools: to-dos, internal memos, mail templates and schedules, settings and the small endpoints. */
public class UserToolsJobsTest {

	static final int UID = 913;
	static final int OTHER = 9131;
	static final String PASSWORD = "Tools#913";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		db.execute("DELETE FROM `todo`");
		db.execute("DELETE FROM `message`");
		db.execute("DELETE FROM `messagesent`");
		db.execute("DELETE FROM `mailtemplate`");
		db.execute("DELETE FROM `mailschedules`");
		db.execute("DELETE FROM `notificationqueue`");
		TestSupport.createUser(db, UID, PASSWORD, ":46:48:82:212:");
		TestSupport.createUser(db, OTHER, PASSWORD, ":46:48:");
		TestSupport.login(session, db, user, UID, PASSWORD);
		user.config.setProperty("ClientResPath", new java.io.File("target/clientres").getAbsolutePath());
	}

	int count(String sql) throws Exception {
		QueryResult rs = db.query(sql);
		rs.next();
		return rs.getInt(1);
	}

	String newTodo(String task, String start, String stop) throws Exception {
		return TestSupport.render(new TodoNewServlet(),
				TestSupport.form(session, user, "rpMode", "4", "Todo", task, "startDate", start, "stopDate", stop), db, user);
	}

	int todoId(String task) throws Exception {
		return count("SELECT `ID` FROM `todo` WHERE `Todo`='" + task + "'");
	}

	@Test
	void registerTwoTodosAndViewThem() throws Exception {
		String reply = newTodo("Call the bank", "2024-05-02 09:00", "2024-05-02 10:00");
		newTodo("Order paper", "2024-05-03 11:00", "2024-05-04 12:00");
		assertEquals(2, count("SELECT count(*) FROM `todo` WHERE `UserID`=" + UID + " AND `DateDone` IS NULL"), reply + user.getErrorMessage());
		QueryResult rs = db.query("SELECT `Date`, `EndDate` FROM `todo` WHERE `Todo`='Order paper'");
		rs.next();
		assertTrue(rs.getString("Date").startsWith("2024-05-03 11:00"), rs.getString("Date"));
		assertTrue(rs.getString("EndDate").startsWith("2024-05-04 12:00"), rs.getString("EndDate"));

		String page = TestSupport.render(new TodoViewServlet2(),
				TestSupport.form(session, user, "rpMode", "1", "startDate", "2024-05-01", "stopDate", "2024-05-31"), db, user);
		assertTrue(page.contains("Call the bank") && page.contains("Order paper"), page);
		page = TestSupport.render(new TodoViewServlet2(),
				TestSupport.form(session, user, "rpMode", "1", "startDate", "2024-05-01", "stopDate", "2024-05-31", "Todo", "paper"), db, user);
		assertTrue(page.contains("Order paper") && !page.contains("Call the bank"), page);
		String json = TestSupport.render(new TodoViewServlet2(),
				TestSupport.form(session, user, "rpMode", "3", "startDate", "2024-05-04", "stopDate", "2024-05-04"), db, user);
		assertTrue(json.contains("\"title\":\"Order paper\"") && !json.contains("Call the bank"), json);
	}

	@Test
	void editATodoChangesItsTaskAndDates() throws Exception {
		newTodo("Call the bank", "2024-05-02 09:00", "2024-05-02 10:00");
		int id = todoId("Call the bank");
		String form = TestSupport.render(new TodoEditServlet(), TestSupport.form(session, user, "ID", String.valueOf(id)), db, user);
		assertTrue(form.contains("Call the bank"), form);
		String reply = TestSupport.render(new TodoEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(id),
				"Todo", "Call the bank again", "startDate", "2024-05-09 09:00", "stopDate", "2024-05-09 09:30"), db, user);
		QueryResult rs = db.query("SELECT `Todo`, `Date` FROM `todo` WHERE `ID`=" + id);
		rs.next();
		assertEquals("Call the bank again", rs.getString("Todo"), reply + user.getErrorMessage());
		assertTrue(rs.getString("Date").startsWith("2024-05-09 09:00"), rs.getString("Date"));
	}

	@Test
	void editAnUnknownTodoIsRefused() throws Exception {
		String reply = TestSupport.render(new TodoEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", "999999",
				"Todo", "x", "startDate", "2024-05-09 09:00", "stopDate", "2024-05-09 09:30"), db, user);
		assertTrue(reply.contains("Item Not Found") || user.getErrorMessage().contains("Item Not Found"), reply);
		assertEquals(0, count("SELECT count(*) FROM `todo`"));
	}

	@Test
	void markATodoDoneMovesItToTheDoneList() throws Exception {
		newTodo("Call the bank", "2024-05-02 09:00", "2024-05-02 10:00");
		newTodo("Order paper", "2024-05-03 11:00", "2024-05-04 12:00");
		int id = todoId("Call the bank");
		String form = TestSupport.render(new UserTodoDonePage(), TestSupport.form(session, user, "ID", String.valueOf(id)), db, user);
		assertTrue(form.contains("Call the bank"), form);
		String reply = TestSupport.render(new UserTodoDonePage(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(id),
				"Date", "2024-05-02", "Comment", "bank agreed"), db, user);
		QueryResult rs = db.query("SELECT `DateDone`, `Comment` FROM `todo` WHERE `ID`=" + id);
		rs.next();
		assertEquals("bank agreed", rs.getString("Comment"), reply + user.getErrorMessage());
		assertTrue(rs.getString("DateDone").startsWith("2024-05-02"), rs.getString("DateDone"));

		String open = TestSupport.render(new TodoViewServlet2(),
				TestSupport.form(session, user, "rpMode", "1", "startDate", "2024-05-01", "stopDate", "2024-05-31"), db, user);
		assertTrue(open.contains("Order paper") && !open.contains("Call the bank"), open);
		String done = TestSupport.render(new TodoViewDoneServlet(), TestSupport.form(session, user, "rpMode", "1",
				"startDate", "2024-05-01", "stopDate", "2024-05-31", "startDate2", "2024-05-01", "stopDate2", "2024-05-31"), db, user);
		assertTrue(done.contains("Call the bank") && done.contains("bank agreed") && !done.contains("Order paper"), done);
	}

	@Test
	void cancelATodoDeletesIt() throws Exception {
		newTodo("Call the bank", "2024-05-02 09:00", "2024-05-02 10:00");
		newTodo("Order paper", "2024-05-03 11:00", "2024-05-04 12:00");
		int id = todoId("Order paper");
		TestSupport.render(new UserTodoDonePage(), TestSupport.form(session, user, "ID", String.valueOf(id), "can", "true"), db, user);
		assertEquals(0, count("SELECT count(*) FROM `todo` WHERE `ID`=" + id));
		assertEquals(1, count("SELECT count(*) FROM `todo`"));
	}

	String compose(String rid, String subject, String body) throws Exception {
		return TestSupport.render(new ComposeMemoServlet(),
				TestSupport.form(session, user, "rpMode", "4", "RID", rid, "Subject", subject, "body", body), db, user);
	}

	/** logs the other user in on a session of his own */
	MockHttpSession otherSession(UserSession other, DbConnection otherDb) throws Exception {
		MockHttpSession s = new MockHttpSession();
		TestSupport.login(s, otherDb, other, OTHER, PASSWORD);
		return s;
	}

	@Test
	void composeTwoMemosAndReadThemInTheInboxAndSentList() throws Exception {
		String reply = compose(String.valueOf(OTHER), "Stock count", "<p>Count the shelves on Friday</p>");
		compose(OTHER + "," + UID, "Meeting", "<p>Meeting at ten</p>");
		assertEquals(2, count("SELECT count(*) FROM `messagesent` WHERE `SenderID`=" + UID), reply + user.getErrorMessage());
		assertEquals(2, count("SELECT count(*) FROM `message` WHERE `ReceiverID`=" + OTHER + " AND `Status`=0"));
		assertEquals(1, count("SELECT count(*) FROM `message` WHERE `ReceiverID`=" + UID));

		String sent = TestSupport.render(new MailSentListServlet(), TestSupport.form(session, user, "rpMode", "1", "nodate", "1"), db, user);
		assertTrue(sent.contains("Stock count") && sent.contains("Meeting"), sent);
		int sentId = count("SELECT `ID` FROM `messagesent` WHERE `Subject`='Stock count'");
		String sentDetails = TestSupport.render(new MailSentDetailsServlet(), TestSupport.form(session, user, "ID", String.valueOf(sentId)), db, user);
		assertTrue(sentDetails.contains("Count the shelves on Friday"), sentDetails);

		UserSession other = TestSupport.newUser();
		DbConnection otherDb = TestSupport.open(other);
		MockHttpSession os = otherSession(other, otherDb);
		String inbox = TestSupport.render(new MailInboxServlet(), TestSupport.form(os, other, "rpMode", "1", "Subject", "Stock", "nodate", "1"), otherDb, other);
		assertTrue(inbox.contains("Stock count") && !inbox.contains("Meeting"), inbox);

		int id = count("SELECT `ID` FROM `message` WHERE `ReceiverID`=" + OTHER + " AND `Subject`='Stock count'");
		String details = TestSupport.render(new InboxDetailsServlet(), TestSupport.form(os, other, "ID", String.valueOf(id)), otherDb, other);
		assertTrue(details.contains("Count the shelves on Friday") && details.contains("Stock count"), details);
		assertEquals(1, count("SELECT `Status` FROM `message` WHERE `ID`=" + id));
		assertEquals(0, count("SELECT `Status` FROM `message` WHERE `ReceiverID`=" + OTHER + " AND `Subject`='Meeting'"));
	}

	@Test
	void aMemoWithoutBodyIsRefusedAndAnotherUsersMemoIsNotShown() throws Exception {
		String reply = compose(String.valueOf(OTHER), "Empty", "");
		assertTrue(reply.contains("Message body not provided"), reply);
		assertEquals(0, count("SELECT count(*) FROM `messagesent`"));
		compose(String.valueOf(OTHER), "Private", "<p>for 9131 only</p>");
		int id = count("SELECT `ID` FROM `message` WHERE `ReceiverID`=" + OTHER);
		String details = TestSupport.render(new InboxDetailsServlet(), TestSupport.form(session, user, "ID", String.valueOf(id)), db, user);
		assertTrue(details.contains("Record not Found") && !details.contains("for 9131 only"), details);
	}

	@Test
	void aQuickNoticeQueuesOneNotificationPerRecipient() throws Exception {
		String reply = TestSupport.render(new QuickNoticeServlet(),
				TestSupport.form(session, user, "rpMode", "4", "RID", OTHER + "," + UID, "Message", "Lunch is served"), db, user);
		assertEquals(2, count("SELECT count(*) FROM `notificationqueue` WHERE `Message` LIKE '%Lunch is served%'"), reply + user.getErrorMessage());
		assertEquals(1, count("SELECT count(*) FROM `notificationqueue` WHERE `UserID`=" + OTHER + " AND `Message` LIKE 'From :" + UID + "%'"));
		reply = TestSupport.render(new QuickNoticeServlet(), TestSupport.form(session, user, "rpMode", "4", "RID", "", "Message", "x"), db, user);
		assertTrue(reply.contains("recievers not provided"), reply);
	}

	String newTemplate(String name, String body) throws Exception {
		return TestSupport.render(new MailTemplateCreateServlet(),
				TestSupport.form(session, user, "rpMode", "4", "Name", name, "body", body), db, user);
	}

	@Test
	void mailTemplatesAreCreatedListedEditedAndShown() throws Exception {
		String reply = newTemplate("Reminder", "<p>Dear {Name}, your invoice is due</p>");
		newTemplate("Welcome", "<p>Welcome aboard</p>");
		assertEquals(2, count("SELECT count(*) FROM `mailtemplate` WHERE `SenderID`=" + UID), reply);

		String list = TestSupport.render(new MailTemplateViewServlet(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(list.contains("Reminder") && list.contains("Welcome"), list);
		list = TestSupport.render(new MailTemplateViewServlet(), TestSupport.form(session, user, "rpMode", "1", "Name", "Welc"), db, user);
		assertTrue(list.contains("Welcome") && !list.contains("Reminder"), list);

		int id = count("SELECT `ID` FROM `mailtemplate` WHERE `Name`='Reminder'");
		String form = TestSupport.render(new MailTemplateEditServlet(), TestSupport.form(session, user, "ID", String.valueOf(id)), db, user);
		assertTrue(form.contains("Reminder") && form.contains("invoice is due"), form);
		TestSupport.render(new MailTemplateEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(id),
				"Name", "Last reminder", "body", "<p>Dear {Name}, pay today</p>"), db, user);
		assertEquals(1, count("SELECT count(*) FROM `mailtemplate` WHERE `Name`='Last reminder' AND `ID`=" + id));

		String details = TestSupport.render(new MailTemplateDetailsServlet(), TestSupport.form(session, user, "ID", String.valueOf(id)), db, user);
		assertTrue(details.contains("Last reminder") && details.contains("User_MailTemplate_Edit.jsp?_durl=1&ID=" + id), details);
		String body = TestSupport.render(new MailTemplateDetailsServlet(), TestSupport.form(session, user, "ID", String.valueOf(id), "getbody", "1"), db, user);
		assertTrue(body.contains("pay today") && !body.contains("invoice is due"), body);
	}

	@Test
	void aMailTemplateWithoutNameIsRefused() throws Exception {
		String reply = newTemplate("", "<p>text</p>");
		assertTrue(reply.contains("Name not provided"), reply);
		assertEquals(0, count("SELECT count(*) FROM `mailtemplate`"));
	}

	@Test
	void mailAndSmsSchedulesAreListedAndDeleted() throws Exception {
		db.execute("DELETE FROM `smsschedules`");
		db.execute("INSERT INTO `mailschedules` (`UserID`,`Description`,`ScheduleDateTime`,`Hou`,`Subject`,`Message`,`ToField`) VALUES "
				+ "(" + UID + ",'Weekly statement','2024-05-01 08:00:00','8','Statement','Your statement','ExMail'),"
				+ "(" + UID + ",'Monthly reminder','2024-05-01 09:00:00','9','Reminder','Please pay','ExMail')");
		db.execute("INSERT INTO `smsschedules` (`UserID`,`Description`,`ScheduleDateTime`,`Message`,`ToField`) VALUES "
				+ "(" + UID + ",'Birthday SMS','2024-05-01 07:00:00','Happy birthday','MobileNumber')");
		String page = TestSupport.render(new MailSchedulesViewServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("Weekly statement") && page.contains("Monthly reminder"), page);
		int id = count("SELECT `ID` FROM `mailschedules` WHERE `Description`='Weekly statement'");
		page = TestSupport.render(new MailSchedulesViewServlet(), TestSupport.form(session, user, "del", "1", "ID", String.valueOf(id)), db, user);
		assertEquals(0, count("SELECT count(*) FROM `mailschedules` WHERE `ID`=" + id));
		assertTrue(page.contains("Monthly reminder") && !page.contains("Weekly statement"), page);

		page = TestSupport.render(new ViewSchedulesServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("Birthday SMS"), page);
	}

	@Test
	void userSettingsAreShownAndSaved() throws Exception {
		// a user who never saved settings has no mail address yet
		String fresh = TestSupport.render(new UserSettingsEdit(), TestSupport.form(session, user), db, user);
		assertTrue(fresh.contains("name=\"UMailUserName\"") && fresh.contains("User_2faConfig.jsp"), fresh);
		String reply = TestSupport.render(new UserSettingsEdit(), TestSupport.form(session, user, "rpMode", "5", "WareHouseID", "0",
				"UserPrintLayout", "1", "UserPrintLayout2", "0", "UserPrintLayout3", "-1", "UserPrintLayout4", "-1", "UserPrintLayout5", "2",
				"AutoPrintAfterTransactions", "1", "UITheme", "skin-green", "AutoLoad", "User_TodoView", "NotificationAllowed", "1",
				"NotificationTone", "2", "NotificationItems[]", "24", "NotificationItems[]", "25", "NotificationEMAILs[]", "24",
				"ShowSignature", "1", "Signature", "J. Tester", "UMailUserName", "tester@localhost"), db, user);
		QueryResult rs = db.query("SELECT * FROM `users_cust` WHERE `ID`=" + UID);
		assertTrue(rs.next());
		assertEquals("skin-green", rs.getString("UITheme"), reply + user.getErrorMessage());
		assertEquals(1, rs.getInt("UserPrintLayout"));
		assertEquals(2, rs.getInt("UserPrintLayout5"));
		assertEquals("24,25", rs.getString("NotificationItems"));
		assertEquals("J. Tester", rs.getString("Signature"));
		assertEquals(2, count("SELECT count(*) FROM `notifiableevents_subscription` WHERE `UserID`=" + UID));
		assertEquals(1, count("SELECT count(*) FROM `notifiableevents_email` WHERE `UserID`=" + UID + " AND `EventID`=24"));
		assertEquals(0, count("SELECT count(*) FROM `notifiableevents_sms` WHERE `UserID`=" + UID));
		assertEquals("2", user.getSetting("NotificationTone"));

		String form = TestSupport.render(new UserSettingsEdit(), TestSupport.form(session, user), db, user);
		assertTrue(form.contains("User_2faConfig.jsp") && form.contains("tester@localhost"), form);
		assertTrue(form.contains("value=\"skin-green\"  selected"), form);
	}

	final List<Process> standIns = new ArrayList<>();

	@AfterEach
	void stopStandIns() {
		for (Process p : standIns) {
			p.destroy();
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** starts a stand-in of stubs/ as its own process; returns its log once it listens */
	File startStandIn(Path work, String name, String... args) throws Exception {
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

	/** the mails the SMTP stand-in stored, bodies decoded */
	static List<String> mails(Path folder, int atLeast) throws Exception {
		List<String> all = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			all.clear();
			if (Files.isDirectory(folder)) {
				try (var files = Files.list(folder)) {
					for (Path p : (Iterable<Path>) files.sorted()::iterator) {
						String mail = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
						int body = mail.indexOf("\r\n\r\n");
						if (mail.contains("Content-Transfer-Encoding: base64") && !mail.contains("multipart/") && body > 0) {
							mail = mail.substring(0, body) + "\r\n\r\n" + new String(java.util.Base64.getMimeDecoder().decode(mail.substring(body).trim()), StandardCharsets.UTF_8);
						}
						all.add(mail);
					}
				}
			}
			if (all.size() >= atLeast) {
				break;
			}
			Thread.sleep(100);
		}
		return all;
	}

	Path smtp() throws Exception {
		Path work = Files.createTempDirectory("usertools");
		int port = freePort();
		startStandIn(work, "SmtpStandIn", String.valueOf(port), work.resolve("mail").toString());
		user.setSetting("MailEnabled", "1");
		user.setSetting("MailHost", "127.0.0.1");
		user.setSetting("MailPort", String.valueOf(port));
		user.setSetting("MailUseSSL", "0");
		user.setSetting("MailProvider", "0");
		user.setSetting("MailUserName", "");
		user.setSetting("MailFrom", "desk@shop.test");
		return work;
	}

	File smsGateway() throws Exception {
		Path work = Files.createTempDirectory("usertools");
		int port = freePort();
		File log = startStandIn(work, "SmsGatewayStandIn", String.valueOf(port));
		user.setSetting("SMSEnabled", "1");
		user.setSetting("SMSAPIURL", "http://127.0.0.1:" + port + "/sms?to=[MOBILE]&from=[SENDER]&text=[MESSAGE]");
		user.setSetting("SMSSender", "ShopDesk");
		return log;
	}

	static String waitFor(File log, String text) throws Exception {
		for (int i = 0; i < 100 && !read(log).contains(text); i++) {
			Thread.sleep(100);
		}
		return read(log);
	}

	MockHttpServletRequest upload(String field, String name, String csv, String... params) throws Exception {
		MockHttpServletRequest r = TestSupport.form(session, user, params);
		r.setContentType("multipart/form-data; boundary=x");
		r.addPart(new MockPart(field, name, csv.getBytes(StandardCharsets.UTF_8)));
		return r;
	}

	@Test
	void aMemoWithAnAttachmentWhoseNameHasNoDotIsSent() throws Exception {
		String reply = TestSupport.render(new ComposeMemoServlet(), upload("attach[]", "README", "Open at nine\n",
				"rpMode", "4", "RID", "" + OTHER, "Subject", "Notes", "body", "<p>See the notes</p>"), db, user);
		assertEquals(1, count("SELECT count(*) FROM `message` WHERE `ReceiverID`=" + OTHER), reply);
	}

	@Test
	void userDetailsShowTheProfileAndGrantedPrivileges() throws Exception {
		db.execute("UPDATE `users` SET `Access`=':46:48:' WHERE `UID`=" + UID);
		db.execute("UPDATE `staff` SET `MobileNumber`='08035550913', `ExMail`='tools@shop.test' WHERE `ID`=" + UID);
		String page = TestSupport.render(new UserDetailsServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("08035550913") && page.contains("tools@shop.test") && page.contains("Enabled"), page);
		// the granted modules by their menu and group
		assertTrue(page.contains("User Tools") && page.contains("Internal Memos") && page.contains("ToDo List"), page);
		assertTrue(page.contains("Memos, E-Mail and SMS") && page.contains("My Account"), page);
	}

	@Test
	void aTestMailGoesThroughTheSmtpServer() throws Exception {
		Path work = smtp();
		// the webapp's own 404.html is the attachment
		user.contextPath = new java.io.File("src/main/webapp").getAbsolutePath();
		String reply = TestSupport.render(new UserMailTest(), TestSupport.form(session, user, "To", "owner@shop.test"), db, user);
		assertTrue(reply.contains("MAIL SENT SUCCESSFULLY"), reply);
		List<String> got = mails(work.resolve("mail"), 1);
		assertEquals(1, got.size());
		assertTrue(got.get(0).contains("X-Envelope-To: <owner@shop.test>") && got.get(0).contains("Subject: TEST MAIL ON: "), got.get(0));
		assertTrue(got.get(0).contains("404.html"), got.get(0));
	}

	@Test
	void aTestMailWithoutAServerReportsTheError() throws Exception {
		user.setSetting("MailEnabled", "1");
		user.setSetting("MailHost", "127.0.0.1");
		user.setSetting("MailPort", String.valueOf(freePort()));
		user.setSetting("MailProvider", "0");
		String reply = TestSupport.render(new UserMailTest(), TestSupport.form(session, user, "To", "owner@shop.test"), db, user);
		assertTrue(reply.contains("Error Sending Mail!") && !reply.contains("MAIL SENT SUCCESSFULLY"), reply);
	}

	@Test
	void mailMergeFromACsvSendsOneMailPerValidRow() throws Exception {
		Path work = smtp();
		String csv = "Email,Name\nada@shop.test,Ada\nnot-an-address,Bob\ngrace@shop.test,Grace\n";
		String preview = TestSupport.render(new MailMergeServlet(),
				upload("file_csv", "people.csv", csv, "action", "1", "DataSourceOption", "1", "rowheader", "1", "Description", "Customers"), db, user);
		assertTrue(preview.contains("Ada") && preview.contains("grace@shop.test") && preview.contains("Merge Fields"), preview);
		String table = user.getAttribute("tempmergetable").toString();
		String reply = TestSupport.render(new MailMergeServlet(), TestSupport.form(session, user, "action", "2", "DataSourceOption", "1",
				"To", "Email", "Subject", "Spring sale", "body", "<p>Dear {Name}, the sale starts Monday</p>"), db, user);
		assertTrue(reply.contains("Total of: 2") && reply.contains("not-an-address"), reply);
		List<String> got = mails(work.resolve("mail"), 2);
		assertEquals(2, got.size());
		String all = String.join("\n", got);
		assertTrue(all.contains("X-Envelope-To: <ada@shop.test>") && all.contains("Dear Ada, the sale starts Monday"), all);
		assertTrue(all.contains("X-Envelope-To: <grace@shop.test>") && all.contains("Dear Grace,"), all);
		assertEquals(0, count("SELECT count(*) FROM information_schema.tables WHERE table_schema=database() AND table_name='" + table.replace("`", "") + "'"));
	}

	@Test
	void mailMergeWithoutSubjectIsRefused() throws Exception {
		smtp();
		TestSupport.render(new MailMergeServlet(), upload("file_csv", "people.csv", "Email\nada@shop.test\n",
				"action", "1", "DataSourceOption", "1", "rowheader", "1"), db, user);
		String reply = TestSupport.render(new MailMergeServlet(), TestSupport.form(session, user, "action", "2", "DataSourceOption", "1",
				"To", "Email", "Subject", "", "body", "x"), db, user);
		assertTrue(reply.contains("Subject or To not provided"), reply);
		String wrong = TestSupport.render(new MailMergeServlet(), upload("file_csv", "people.txt", "Email\n",
				"action", "1", "DataSourceOption", "1"), db, user);
		assertTrue(wrong.contains("not a CSV file"), wrong);
	}

	@Test
	void anSmsIsSentThroughTheGateway() throws Exception {
		File log = smsGateway();
		String reply = TestSupport.render(new UserSmsServlet(), TestSupport.form(session, user, "rpMode", "4",
				"To", "08035550001\n08035550002", "body", "Shop opens at nine"), db, user);
		String got = waitFor(log, "Shop opens at nine");
		assertTrue(got.contains("SMS to=08035550001,08035550002 from=ShopDesk text=Shop opens at nine"), got + reply + user.getErrorMessage());
		reply = TestSupport.render(new UserSmsServlet(), TestSupport.form(session, user, "rpMode", "4", "To", "", "body", "x"), db, user);
		assertTrue(reply.contains("Mobile Numbers not provided"), reply);
		String form = TestSupport.render(new UserSmsServlet(), TestSupport.form(session, user), db, user);
		assertTrue(form.contains("ShopDesk") && form.contains("name=\"To\""), form);
	}

	@Test
	void smsMergeFromACsvSendsOneMessagePerRow() throws Exception {
		File log = smsGateway();
		String csv = "Mobile,Name\n08035550011,Ada\n08035550012,Grace\n";
		String preview = TestSupport.render(new SmsMergeServlet(),
				upload("file_csv", "people.csv", csv, "action", "1", "DataSourceOption", "1", "rowheader", "1", "Description", "Guests"), db, user);
		assertTrue(preview.contains("08035550011") && preview.contains("Grace"), preview);
		String reply = TestSupport.render(new SmsMergeServlet(), TestSupport.form(session, user, "action", "2", "DataSourceOption", "1",
				"ToType", "0", "ToField", "Mobile", "body", "Hello {Name}, your order is ready"), db, user);
		assertTrue(reply.contains("Total of: 2"), reply);
		String got = waitFor(log, "Hello Grace");
		assertTrue(got.contains("SMS to=08035550011 from=ShopDesk text=Hello Ada, your order is ready"), got);
		assertTrue(got.contains("SMS to=08035550012 from=ShopDesk text=Hello Grace, your order is ready"), got);
		reply = TestSupport.render(new SmsMergeServlet(), TestSupport.form(session, user, "action", "2", "DataSourceOption", "1", "ToField", "Mobile", "body", "x"), db, user);
		assertTrue(reply.contains("No datasource specified"), reply);
	}

	@Test
	void smsMergeKeepsTheUploadedDataWhenASendIsRefused() throws Exception {
		smsGateway();
		TestSupport.render(new SmsMergeServlet(), upload("file_csv", "people.csv", "Mobile,Name\n08035550021,Ada\n",
				"action", "1", "DataSourceOption", "1", "rowheader", "1", "Description", "Guests"), db, user);
		String reply = TestSupport.render(new SmsMergeServlet(), TestSupport.form(session, user, "action", "2", "DataSourceOption", "1",
				"ToType", "0", "ToField", "Mobile", "body", ""), db, user);
		assertTrue(reply.contains("Message Body not provided"), reply);
		reply = TestSupport.render(new SmsMergeServlet(), TestSupport.form(session, user, "action", "2", "DataSourceOption", "1",
				"ToType", "0", "ToField", "Mobile", "body", "Hello {Name}"), db, user);
		assertTrue(reply.contains("Total of: 1"), reply);
	}

	@Test
	void smsMergeImportsACsvRowThatLacksItsLastCells() throws Exception {
		smsGateway();
		String preview = TestSupport.render(new SmsMergeServlet(), upload("file_csv", "people.csv", "Mobile,Name\n08035550031\n08035550032,Grace\n",
				"action", "1", "DataSourceOption", "1", "rowheader", "1", "Description", "Guests"), db, user);
		assertTrue(preview.contains("08035550031") && preview.contains("08035550032") && preview.contains("Grace"), preview);
		db.execute("DROP TABLE IF EXISTS " + user.getValue("tempmergetable"));
	}

	@Test
	void smsMergeShowsACsvHeaderWithAnApostropheAsWritten() throws Exception {
		smsGateway();
		String preview = TestSupport.render(new SmsMergeServlet(), upload("file_csv", "people.csv", "Mobile,Guest's name\n08035550041,Ada\n",
				"action", "1", "DataSourceOption", "1", "rowheader", "1", "Description", "Guests"), db, user);
		assertTrue(preview.contains("<th>Guest&#39;s_name</th>") && preview.contains("<option value='Guest&#39;s_name'>Guest&#39;s_name</option>")
				&& preview.contains(".insertHTML('Guest\\&#39;s_name')\"><td>Guest&#39;s_name</td>"), preview);
		db.execute("DROP TABLE IF EXISTS " + user.getValue("tempmergetable"));
	}

	String call(ApplicationServlet page, MockHttpServletRequest request) throws Exception {
		return TestSupport.render(page, request, db, user);
	}

	@Test
	void clientResourcesAreServedAndUnknownOnesAreNotFound() throws Exception {
		Path res = Path.of(user.config.getProperty("ClientResPath"), "ClientRes");
		Files.createDirectories(res.resolve("open"));
		Files.writeString(res.resolve("logo913.txt"), "shop logo");
		Files.writeString(res.resolve("open/terms913.txt"), "terms of sale");
		assertEquals("shop logo", call(new ClientResServlet(), TestSupport.request(session, "ID", "logo913.txt")));
		MockHttpServletRequest open = TestSupport.request(session);
		open.setPathInfo("/terms913.txt");
		assertEquals("terms of sale", call(new OpenClientResServlet(), open));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new ClientResDownloadServlet().renderPage(TestSupport.request(session, "ID", "logo913.txt"), response, db, user);
		assertEquals("shop logo", response.getContentAsString());
		response = new MockHttpServletResponse();
		new ClientResServlet().renderPage(TestSupport.request(session, "ID", "../config.prop"), response, db, user);
		assertEquals(404, response.getStatus());
	}

	@Test
	void aVisitorWhoIsNotLoggedInGetsNoClientResourceWithTheCacheFlag() throws Exception {
		Files.createDirectories(Path.of(user.config.getProperty("ClientResPath"), "ClientRes"));
		Files.writeString(Path.of(user.config.getProperty("ClientResPath"), "ClientRes", "logo913.txt"), "shop logo");
		UserSession visitor = TestSupport.newUser();
		String reply = TestSupport.render(new ClientResServlet(), TestSupport.request(new MockHttpSession(), "ch", "1", "ID", "logo913.txt"), db, visitor);
		assertFalse(reply.contains("shop logo"), reply);
	}

	@Test
	void smallEndpointsAnswer() throws Exception {
		String admin = "`" + user.adminDbName + "`.";
		db.execute("DELETE FROM " + admin + "`lang` WHERE `hashcode` IN ('913913','913914')");
		db.execute("INSERT INTO " + admin + "`lang` (`hashcode`,`en`,`for_js`) VALUES ('913913','Save changes',1),('913914','Not for scripts',0)");
		user.languageCode = "en";
		String lang = call(new LangJsServlet(), TestSupport.request(session));
		db.execute("DELETE FROM " + admin + "`lang` WHERE `hashcode` IN ('913913','913914')");
		assertTrue(lang.startsWith("{ \" \":\" \"") && lang.endsWith("}"), lang);
		assertTrue(lang.contains(",\"913913\":\"Save changes\"") && !lang.contains("Not for scripts"), lang);
		assertTrue(call(new AppCacheServlet(), TestSupport.request(session)).contains("manifest=\"login.appcache\""));
		assertTrue(call(new AppVersionServlet(), TestSupport.request(session)).trim().matches(".*:.*\\..*"));
		assertTrue(call(new BlankPageServlet(), TestSupport.request(session)).contains("blank Page Intented for replacement"));
		assertEquals("Test Page", call(new TestPage(), TestSupport.request(session)));
		assertTrue(call(new TestOfflinePage(), TestSupport.request(session)).contains("id='logarea'"));
		assertTrue(call(new TestPageServlet(), TestSupport.request(session)).startsWith("Lat/Lon: "));
		assertTrue(call(new CheckOfflineOkServlet(), TestSupport.form(session, user)).contains("Offline Invoice Print-Test-Page"));
		String echo = call(new GetPostPage(), TestSupport.request(session, "name_0", "hello"));
		assertTrue(echo.contains("POST</div><form method='post'>") && echo.contains("name_9:"), echo);
		String gps = call(new UpdateGpsLocServlet(), TestSupport.form(session, user, "ll", "6.45,3.39", "address", "Lagos"));
		assertTrue(gps.contains("\"geoid\":") && gps.contains("\"address\":"), gps);
		String ping = call(new PingServlet(), TestSupport.form(session, user));
		assertFalse(ping.isEmpty(), ping);
	}

	@Test
	void theBrowserCheckAnswersOnlyTheRightKey() throws Exception {
		assertEquals("", call(new PreviewBrowserServlet(), TestSupport.request(session, "dt", "wrong", "sn", "A1", "at", "1")));
		assertFalse(user.trustedBrowser);
		String reply = call(new PreviewBrowserServlet(), TestSupport.request(session, "dt", "CLIENT_KEY_PLACEHOLDER", "sn", "A:1,2", "at", "7", "mc", "1"));
		assertEquals(("7A:1,2RESPONSE_SALT_PLACEHOLDER").hashCode() + "", reply);
		assertTrue(user.trustedBrowser && user.primaryClientMode);
		assertEquals("A_1_2", user.clientSerial);
	}

	@Test
	void theCaptchaIsAPngKeptInTheSession() throws Exception {
		MockHttpServletRequest request = TestSupport.request(session);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new CaptchaServlet().doGet(request, response);
		assertEquals("image/png", response.getContentType());
		byte[] png = response.getContentAsByteArray();
		assertTrue(png.length > 100 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
		assertTrue(session.getAttribute("simpleCaptcha") != null);
	}

	@Test
	void theCaCertificateIsServedWhenPresent() throws Exception {
		Path web = Files.createTempDirectory("webroot");
		CaCertServlet ca = new CaCertServlet();
		ca.init(new MockServletConfig(new MockServletContext("file:" + web)));
		MockHttpServletResponse response = new MockHttpServletResponse();
		ca.handleRequest(TestSupport.request(session), response);
		assertEquals("application/x-x509-ca-cert", response.getContentType());
		assertEquals("", response.getContentAsString());
		Files.write(web.resolve("root.der"), new byte[] {0x30, 0x03, 0x02, 0x01, 0x01});
		response = new MockHttpServletResponse();
		ca.handleRequest(TestSupport.request(session), response);
		assertEquals(5, response.getContentAsString().length());
		assertEquals("*", response.getHeader("Access-Control-Allow-Origin"));
	}

	@Test
	void twoFactorSetUpWithAnAppKeyIsConfirmedByItsCode() throws Exception {
		String page = TestSupport.render(new User2faConfigServlet(), TestSupport.form(session, user), db, user);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"twofa_token\" value=\"([A-Z2-7]+)\"").matcher(page);
		assertTrue(m.find(), page);
		String secret = m.group(1);
		String wrong = TestSupport.render(new User2faConfigServlet(), TestSupport.form(session, user, "rpMode", "5", "twofa", "3",
				"twofa_token", secret, "test_token", "1"), db, user);
		assertTrue(wrong.contains("Could not validate the given token code"), wrong);
		assertEquals(0, count("SELECT `twofa` FROM `users_pw` WHERE `UID`=" + UID));
		int code = new com.warrenstrange.googleauth.GoogleAuthenticator().getTotpPassword(secret);
		String reply = TestSupport.render(new User2faConfigServlet(), TestSupport.form(session, user, "rpMode", "5", "twofa", "3",
				"twofa_token", secret, "test_token", String.valueOf(code)), db, user);
		assertTrue(reply.contains("Authentication-Apps") && reply.contains("recovery phrase"), reply + user.getErrorMessage());
		QueryResult rs = db.query("SELECT `twofa`, `twofa_token` FROM `users_pw` WHERE `UID`=" + UID);
		rs.next();
		assertEquals(3, rs.getInt("twofa"));
		assertEquals(secret, rs.getString("twofa_token"));
	}

	@Test
	void postponingATodoMovesItsDates() throws Exception {
		newTodo("Pay rent", "2024-06-01 09:00", "2024-06-01 10:00");
		int id = todoId("Pay rent");
		TestSupport.render(new TodoEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(id),
				"Todo", "Pay rent", "startDate", "2024-06-08 09:00", "stopDate", "2024-06-08 10:00"), db, user);
		String page = TestSupport.render(new TodoViewServlet2(),
				TestSupport.form(session, user, "rpMode", "1", "startDate", "2024-06-07", "stopDate", "2024-06-30"), db, user);
		assertTrue(page.contains("Pay rent"), page);
		page = TestSupport.render(new TodoViewServlet2(),
				TestSupport.form(session, user, "rpMode", "1", "startDate", "2024-06-01", "stopDate", "2024-06-02"), db, user);
		assertFalse(page.contains("Pay rent"), page);
	}

	@Test
	void itemImagesAndDownloadsAreServed() throws Exception {
		Path base = Path.of(user.config.getProperty("ClientResPath"));
		Files.createDirectories(base.resolve("products"));
		Files.createDirectories(base.resolve("ClientRes"));
		Files.writeString(base.resolve("products/item913.png"), "item picture");
		Files.writeString(base.resolve("ClientRes/brochure913.pdf"), "brochure");
		MockHttpServletRequest img = TestSupport.request(session);
		img.setPathInfo("/item913.png");
		assertEquals("item picture", call(new ItemImageServlet(), img));
		img = TestSupport.request(session);
		img.setPathInfo("/brochure913.pdf");
		assertEquals("brochure", call(new ItemImageServlet(), img));
		MockHttpServletResponse response = new MockHttpServletResponse();
		img = TestSupport.request(session);
		img.setPathInfo("/none913.png");
		new ItemImageServlet().renderPage(img, response, db, user);
		assertEquals(404, response.getStatus());

		response = new MockHttpServletResponse();
		new ClientResDownloadServlet().renderPage(TestSupport.request(session, "ID", "brochure913.pdf"), response, db, user);
		assertEquals("brochure", response.getContentAsString());
		response = new MockHttpServletResponse();
		new ClientResDownloadServlet().renderPage(TestSupport.request(session, "ID", "missing913.pdf"), response, db, user);
		assertEquals(404, response.getStatus());
	}

	@Test
	void theAccountingSimulatorPageListsThirtyCodes() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new AccpSimPage().renderPage(TestSupport.request(session), response, db, user);
		String[] lines = response.getContentAsString().trim().split("\n");
		assertEquals(30, lines.length);
		assertTrue(lines[0].matches("0: \\d+") && lines[29].startsWith("29: "), lines[0]);
		assertEquals("text/plain", response.getContentType().split(";")[0]);
	}

	@Test
	void aMailIsComposedAndSent() throws Exception {
		Path work = smtp();
		String reply = TestSupport.render(new MailComposeServlet(), TestSupport.form(session, user, "rpMode", "4",
				"To", "ada@shop.test\ngrace@shop.test", "Subject", "Price list", "body", "<p>New prices from June</p>"), db, user);
		assertTrue(reply.contains("Price list"), reply + user.getErrorMessage());
		List<String> got = mails(work.resolve("mail"), 1);
		String all = String.join("\n", got);
		assertTrue(all.contains("ada@shop.test") && all.contains("grace@shop.test") && all.contains("Subject: Price list"), all);
		reply = TestSupport.render(new MailComposeServlet(), TestSupport.form(session, user, "rpMode", "4",
				"To", "ada@shop.test", "Subject", "", "body", "x"), db, user);
		assertTrue(reply.contains("Either Subject or To not provided"), reply);
		String form = TestSupport.render(new MailComposeServlet(), TestSupport.form(session, user), db, user);
		assertTrue(form.contains("name=\"To\"") && form.contains("name=\"Subject\""), form);
	}

	@Test
	void theReplyToAMemoWhoseSubjectHoldsAnAmpersandCarriesTheWholeSubject() throws Exception {
		compose(String.valueOf(OTHER), "Tea & biscuits", "<p>At four</p>");
		UserSession other = TestSupport.newUser();
		DbConnection otherDb = TestSupport.open(other);
		MockHttpSession os = otherSession(other, otherDb);
		int id = count("SELECT `ID` FROM `message` WHERE `ReceiverID`=" + OTHER + " AND `Subject`='Tea & biscuits'");
		String details = TestSupport.render(new InboxDetailsServlet(), TestSupport.form(os, other, "ID", String.valueOf(id)), otherDb, other);
		assertTrue(details.contains("&Subject=RE%3ATea+%26+biscuits&Reply=") && details.contains("&Subject=FWD%3ATea+%26+biscuits\""), details);
	}

	@Test
	void aMailTemplateNameWithAnApostropheIsSavedFoundAndEdited() throws Exception {
		String reply = newTemplate("Ada's reminder", "<p>Dear Ada</p>");
		assertEquals(1, count("SELECT count(*) FROM `mailtemplate` WHERE `Name`='Ada\\'s reminder'"), reply + user.getErrorMessage());
		String list = TestSupport.render(new MailTemplateViewServlet(), TestSupport.form(session, user, "rpMode", "1", "Name", "Ada's"), db, user);
		assertTrue(list.contains("reminder"), list);
		int id = count("SELECT `ID` FROM `mailtemplate` WHERE `SenderID`=" + UID);
		TestSupport.render(new MailTemplateEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(id),
				"Name", "Ada's last reminder", "body", "<p>Dear Ada, pay today</p>"), db, user);
		assertEquals(1, count("SELECT count(*) FROM `mailtemplate` WHERE `Name`='Ada\\'s last reminder' AND `ID`=" + id));
	}

	@Test
	void aMailTemplateNameWithAnAmpersandOrMarkupIsShownAsWritten() throws Exception {
		newTemplate("Tea & <b>cake</b>", "<p>At four</p>");
		int id = count("SELECT `ID` FROM `mailtemplate` WHERE `SenderID`=" + UID);
		String list = TestSupport.render(new MailTemplateViewServlet(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(list.contains("<td>Tea &amp; &lt;b&gt;cake&lt;/b&gt;</td>") && list.contains("&Subject=Tea+%26+%3Cb%3Ecake%3C%2Fb%3E\""), list);
		String details = TestSupport.render(new MailTemplateDetailsServlet(), TestSupport.form(session, user, "ID", String.valueOf(id)), db, user);
		assertTrue(details.contains("Tea &amp; &lt;b&gt;cake&lt;/b&gt;</span>") && details.contains("&Subject=Tea+%26+%3Cb%3Ecake%3C%2Fb%3E "), details);
	}

	@Test
	void aMemoResendLinkCarriesASubjectWithAnAmpersand() throws Exception {
		compose(String.valueOf(OTHER), "Tea & cake", "<p>At four</p>");
		int sentId = count("SELECT `ID` FROM `messagesent` WHERE `SenderID`=" + UID);
		String details = TestSupport.render(new MailSentDetailsServlet(), TestSupport.form(session, user, "ID", String.valueOf(sentId)), db, user);
		assertTrue(details.contains("&Subject=Tea+%26+cake&"), details);
	}

	@Test
	void aMailIsNotSentWhileMailIsDisabled() throws Exception {
		smtp();
		user.setSetting("MailEnabled", "0");
		String reply = TestSupport.render(new MailComposeServlet(), TestSupport.form(session, user, "rpMode", "4",
				"To", "ada@shop.test", "Subject", "Price list", "body", "<p>New prices</p>"), db, user);
		assertTrue(reply.contains("Email sending not enabled") && !reply.contains("Sent"), reply);
	}

	@Test
	void aRefusedMailMergeCanBeSentAgain() throws Exception {
		smtp();
		TestSupport.render(new MailMergeServlet(), upload("file_csv", "people.csv", "Email,Name\nada@shop.test,Ada\n",
				"action", "1", "DataSourceOption", "1", "rowheader", "1"), db, user);
		TestSupport.render(new MailMergeServlet(), TestSupport.form(session, user, "action", "2", "DataSourceOption", "1",
				"To", "Email", "Subject", "", "body", "x"), db, user);
		String reply = TestSupport.render(new MailMergeServlet(), TestSupport.form(session, user, "action", "2", "DataSourceOption", "1",
				"To", "Email", "Subject", "Spring sale", "body", "<p>Dear {Name}</p>"), db, user);
		assertTrue(reply.contains("Total of: 1"), reply);
	}

	@Test
	void aMailMergeCsvWithAShortRowIsUploaded() throws Exception {
		smtp();
		String preview = TestSupport.render(new MailMergeServlet(), upload("file_csv", "people.csv", "Email,Name\nada@shop.test,Ada\ngrace@shop.test\n",
				"action", "1", "DataSourceOption", "1", "rowheader", "1"), db, user);
		assertTrue(preview.contains("grace@shop.test") && preview.contains("Merge Fields"), preview + user.getErrorMessage());
	}

	@Test
	void aMailMergeCsvCanFollowACustomQuery() throws Exception {
		smtp();
		TestSupport.render(new MailMergeServlet(), TestSupport.form(session, user, "action", "1", "DataSourceOption", "0",
				"ModulePath", "DataQueryBaseM?action=6&qid1=1", "Description", "My query"), db, user);
		String preview = TestSupport.render(new MailMergeServlet(), upload("file_csv", "people.csv", "Email,Name\nada@shop.test,Ada\n",
				"action", "1", "DataSourceOption", "1", "rowheader", "1"), db, user);
		assertTrue(preview.contains("ada@shop.test") && preview.contains("Merge Fields"), preview + user.getErrorMessage());
	}

	@Test
	void translationsWithQuotesStayReadableJson() throws Exception {
		String admin = "`" + user.adminDbName + "`.";
		db.execute("DELETE FROM " + admin + "`lang` WHERE `hashcode`='913915'");
		db.execute("INSERT INTO " + admin + "`lang` (`hashcode`,`en`,`for_js`) VALUES ('913915','Click \"Save\" to keep C:\\\\data',1)");
		user.languageCode = "en";
		String lang = call(new LangJsServlet(), TestSupport.request(session));
		db.execute("DELETE FROM " + admin + "`lang` WHERE `hashcode`='913915'");
		assertEquals("Click \"Save\" to keep C:\\data", new org.json.JSONObject(lang).getString("913915"), lang);
	}

	@Test
	void aTaskWithAnApostropheIsRegisteredEditedAndFound() throws Exception {
		String reply = newTodo("Call O'Neil", "2024-05-02 09:00", "2024-05-02 10:00");
		int id = todoId("Call O''Neil");
		assertTrue(id > 0, reply + user.getErrorMessage());
		TestSupport.render(new TodoEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(id),
				"Todo", "Call O'Neil's bank", "startDate", "2024-05-02 09:00", "stopDate", "2024-05-02 10:00"), db, user);
		assertEquals(id, todoId("Call O''Neil''s bank"), user.getErrorMessage());
		String page = TestSupport.render(new TodoViewServlet2(),
				TestSupport.form(session, user, "rpMode", "1", "startDate", "2024-05-01", "stopDate", "2024-05-31", "Todo", "O'Neil's"), db, user);
		assertTrue(page.contains("User_TodoPPone.jsp?_durl=1&ID=" + id + "\""), page);
		TestSupport.render(new UserTodoDonePage(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(id), "Date", "2024-05-02", "Comment", "Ann's reply"), db, user);
		String done = TestSupport.render(new TodoViewDoneServlet(), TestSupport.form(session, user, "rpMode", "1", "startDate", "2024-05-01", "stopDate", "2024-05-31",
				"startDate2", "2024-05-01", "stopDate2", "2024-05-31", "Todo", "O'Neil's", "Comment", "Ann's"), db, user);
		assertTrue(done.contains("<tr><td>" + id + "</td>"), done);
	}

	@Test
	void aTaskAndCommentWithAnAmpersandAndApostropheAreShownAsWritten() throws Exception {
		String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
		newTodo("Tom & Jerry's visit", today + " 12:00", today + " 13:00");
		int id = todoId("Tom & Jerry''s visit");
		String task = "Tom &amp; Jerry&#39;s visit";
		String dash = TestSupport.render(new TodoViewServlet(), TestSupport.form(session, user), db, user);
		String form = TestSupport.render(new UserTodoDonePage(), TestSupport.form(session, user, "ID", String.valueOf(id)), db, user);
		String html = TestSupport.render(new TodoViewServlet2(), TestSupport.form(session, user, "rpMode", "1", "startDate", today, "stopDate", today), db, user);
		String xml = TestSupport.render(new TodoViewServlet2(), TestSupport.form(session, user, "rpMode", "2", "startDate", today, "stopDate", today), db, user);
		assertTrue(dash.contains("<td>" + task + "</td>") && form.contains("<td>" + task + "</td>"), dash + form);
		assertTrue(html.contains("<td>" + task + "</td>") && xml.contains("Todo=\"" + task + "\""), html + xml);
		TestSupport.render(new UserTodoDonePage(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(id), "Date", today, "Comment", "Ben & Ann's reply"), db, user);
		html = TestSupport.render(new TodoViewDoneServlet(), TestSupport.form(session, user, "rpMode", "1", "startDate", today, "stopDate", today,
				"startDate2", today, "stopDate2", today), db, user);
		xml = TestSupport.render(new TodoViewDoneServlet(), TestSupport.form(session, user, "rpMode", "2", "startDate", today, "stopDate", today,
				"startDate2", today, "stopDate2", today), db, user);
		assertTrue(html.contains("<td>" + task + "</td>") && html.contains("<td>Ben &amp; Ann&#39;s reply</td>"), html);
		assertTrue(xml.contains("Todo=\"" + task + "\"") && xml.contains("Comment=\"Ben &amp; Ann&#39;s reply\""), xml);
	}

	@Test
	void savingSettingsKeepsAPreferredWarehouseTheUserCannotChoose() throws Exception {
		db.execute("UPDATE `users_cust` SET `WareHouseID`=7 WHERE `ID`=" + UID);
		String reply = TestSupport.render(new UserSettingsEdit(), TestSupport.form(session, user, "rpMode", "5", "UITheme", "skin-blue"), db, user);
		assertEquals(1, count("SELECT count(*) FROM `users_cust` WHERE `UITheme`='skin-blue' AND `ID`=" + UID), reply + user.getErrorMessage());
		assertEquals(7, count("SELECT `WareHouseID` FROM `users_cust` WHERE `ID`=" + UID));
	}

	@Test
	void noTestMailIsSentWhileMailIsDisabled() throws Exception {
		smtp();
		user.setSetting("MailEnabled", "0");
		user.contextPath = new java.io.File("src/main/webapp").getAbsolutePath();
		String reply = TestSupport.render(new UserMailTest(), TestSupport.form(session, user, "To", "owner@shop.test"), db, user);
		assertTrue(reply.contains("Email sending not enabled") && !reply.contains("MAIL SENT SUCCESSFULLY"), reply);
	}

	@Test
	void theDonePageWithoutAnIdAnswersNotFound() throws Exception {
		TestSupport.render(new UserTodoDonePage(), TestSupport.form(session, user), db, user);
		assertTrue(user.getErrorMessage().contains("Item Not Found"), user.getErrorMessage());
	}

	@Test
	void aProfileNameWithAnAmpersandAndApostropheIsShownAsWritten() throws Exception {
		db.execute("UPDATE `staff` SET `FirstName`='Ann & Bob', `LastName`='O''Neil' WHERE `ID`=" + UID);
		String page = TestSupport.render(new UserDetailsServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("   Ann &amp; Bob</span>") && page.contains("  O&#39;Neil</span>"), page);
	}
}
