package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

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
}
