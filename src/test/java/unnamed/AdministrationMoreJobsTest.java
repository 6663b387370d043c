package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** Administration, the rest: service prices, activity logs, announcements, module import, saved queries, support and licence pages. */
public class AdministrationMoreJobsTest {

	static final int UID = 914;
	static final String PASSWORD = "Admin#914";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":1:2:23:24:41:43:74:144:245:");
		TestSupport.login(session, db, user, UID, PASSWORD);
		db.execute("DELETE FROM `services` WHERE `ID` IN (9141,9142)");
		db.execute("INSERT INTO `services` (`ID`,`Name`,`Price`,`Status`) VALUES (9141,'Washing',100,1),(9142,'Ironing',50,1)");
	}

	int count(String sql) throws Exception {
		QueryResult rs = db.query(sql);
		rs.next();
		return rs.getInt(1);
	}

	String text(String sql) throws Exception {
		QueryResult rs = db.query(sql);
		rs.next();
		return rs.getString(1);
	}

	String render(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	@Test
	void bulkPriceEditRaisesAllAndSetsTheGivenOnes() throws Exception {
		String page = render(new ServicePriceBulkEditServlet());
		assertTrue(page.contains("name='SUID[]' value='9141'") && page.contains("Ironing"), page);
		String reply = render(new ServicePriceBulkEditServlet(), "rpMode", "5", "PercentAction", "1", "Percent", "10");
		assertEquals(110, count("SELECT `Price` FROM `services` WHERE `ID`=9141"), reply);
		assertEquals(55, count("SELECT `Price` FROM `services` WHERE `ID`=9142"));
		reply = render(new ServicePriceBulkEditServlet(), "rpMode", "5", "SUID[]", "9141", "NewPrice[]", "120", "SUID[]", "9142", "NewPrice[]", "");
		assertEquals(120, count("SELECT `Price` FROM `services` WHERE `ID`=9141"), reply);
		assertEquals(55, count("SELECT `Price` FROM `services` WHERE `ID`=9142"));
		reply = render(new ServicePriceBulkEditServlet(), "rpMode", "5", "SUID[]", "9141", "NewPrice[]", "");
		assertTrue(reply.contains("No price was changed"), reply);
		reply = render(new ServicePriceBulkEditServlet(), "rpMode", "5", "PercentAction", "4", "Percent", "0");
		assertTrue(reply.contains("not specified"), reply);
		assertEquals(120, count("SELECT `Price` FROM `services` WHERE `ID`=9141"));
	}
	@Test
	void customerAndVariationPricesAreSavedAndShown() throws Exception {
		user.setSetting("AllowRCustomerPrice", "1");
		user.setSetting("AllowSellingPriceVariation", "1");
		String reply = render(new AdminServPriceRCustomerEdit(), "rpMode", "5", "ID", "9141", "RCustomerPrice", "-5%,", "save2", "1");
		assertEquals("-5%", text("SELECT `RCustomerPrice` FROM `services` WHERE `ID`=9141"), reply);
		String page = render(new AdminServPriceRCustomerEdit(), "SUID", "9141");
		assertTrue(page.contains("name=\"RCustomerPrice\" value=\"-5%\""), page);
		reply = render(new AdminServPriceVariationEdit(), "rpMode", "5", "ID", "9142", "PriceVariations", ",Large:10%,Small:-5", "save2", "1");
		assertEquals("Large:10%,Small:-5", text("SELECT `PriceVariations` FROM `services` WHERE `ID`=9142"), reply);
		page = render(new AdminServPriceVariationEdit(), "ID", "9142");
		assertTrue(page.contains("value=\"Large\"") && page.contains("value=\"55.00\"") && page.contains("value=\"45.00\""), page);
		// without the setting nothing is saved
		user.setSetting("AllowSellingPriceVariation", "0");
		render(new AdminServPriceVariationEdit(), "rpMode", "5", "ID", "9141", "PriceVariations", "Big:1", "save2", "1");
		assertEquals("", text("SELECT `PriceVariations` FROM `services` WHERE `ID`=9141"));
	}

	@Test
	void wholesaleRatesAreSavedByUserOneOnly() throws Exception {
		String reply = render(new WholeSaleRateEditServlet(), "rpMode", "5", "ID", "9141", "SDiscount", "10:5%", "save2", "1");
		assertEquals("", text("SELECT `SDiscount` FROM `services` WHERE `ID`=9141"), reply);
		TestSupport.createUser(db, 1, "Root#1", ":1:");
		MockHttpSession rootSession = new MockHttpSession();
		UserSession root = TestSupport.newUser();
		TestSupport.login(rootSession, db, root, 1, "Root#1");
		reply = TestSupport.render(new WholeSaleRateEditServlet(), TestSupport.form(rootSession, root, "rpMode", "5", "ID", "9141",
				"SDiscount", ",10:5%,50:20,", "save2", "1"), db, root);
		assertEquals("10:5%,50:20", text("SELECT `SDiscount` FROM `services` WHERE `ID`=9141"), reply);
		String page = TestSupport.render(new WholeSaleRateEditServlet(), TestSupport.form(rootSession, root, "ID", "9141"), db, root);
		assertTrue(page.contains("value=\"95.00\"") && page.contains("value=\"80.00\""), page);
	}
	@Test
	void priceEditPagesOfAnUnknownProductSayNotFound() throws Exception {
		String page = render(new WholeSaleRateEditServlet(), "ID", "9149");
		assertTrue(page.contains("Record not found"), page);
		page = render(new AdminServPriceRCustomerEdit(), "SUID", "9149");
		assertTrue(page.contains("not found"), page);
		page = render(new AdminServPriceVariationEdit(), "ID", "9149");
		assertTrue(page.contains("not found"), page);
	}
	/** two users' events in May 2024: the test user edited prices twice, Ada Lovelace logged in once */
	int logEvents() throws Exception {
		TestSupport.createUser(db, 9143, "x", ":1:");
		db.execute("UPDATE `staff` SET `FirstName`='Ada', `LastName`='Lovelace' WHERE `ID`=9143");
		db.execute("DELETE FROM `act_log` WHERE `DateTime` LIKE '2024-05-%'");
		db.execute("INSERT INTO `act_log` (`LocationID`,`UserID`,`DateTime`,`StartTime`,`FinishTime`,`IP`,`SystemName`,`Event`) VALUES"
				+ " (1," + UID + ",'2024-05-01 09:00:00','2024-05-01 09:00:00','2024-05-01 09:00:30','10.0.0.7','PC-Firefox','Edited price of Washing'),"
				+ " (1," + UID + ",'2024-05-02 10:00:00','2024-05-02 10:00:00','2024-05-02 10:00:00','10.0.0.7','PC-Firefox','Edited price of Ironing'),"
				+ " (1,9143,'2024-05-02 11:00:00','2024-05-02 11:00:00','2024-05-02 11:00:00','10.0.0.9','Phone-Chrome','Logged in')");
		return count("SELECT max(`ID`) FROM `act_log` WHERE `DateTime` LIKE '2024-05-%'");
	}

	@Test
	void activityLogListsAndFiltersTheEvents() throws Exception {
		logEvents();
		String page = render(new UserActivityLogServlet());
		assertTrue(page.contains("name=\"Event\"") && page.contains("name=\"IP\""), page);
		page = render(new UserActivityLogServlet(), "rpMode", "1", "startDate", "2024-05-01", "stopDate", "2024-05-02");
		assertTrue(page.contains("Edited price of Washing") && page.contains("Edited price of Ironing") && page.contains("9143:Ada Lovelace"), page);
		page = render(new UserActivityLogServlet(), "rpMode", "1", "startDate", "2024-05-02", "stopDate", "2024-05-02", "Event", "price");
		assertTrue(page.contains("Edited price of Ironing") && !page.contains("Washing") && !page.contains("Logged in"), page);
		assertTrue(page.contains("Admin_UserDetails.jsp?_durl=1&ID=" + UID), page);
		page = render(new UserActivityLogServlet(), "rpMode", "3", "startDate", "2024-05-01", "stopDate", "2024-05-02", "IP", "10.0.0.9");
		assertTrue(page.contains("\"recordcount\":\"1\"") && page.contains("\"StaffName\":\"Ada Lovelace\""), page);
		page = render(new UserActivityLogServlet(), "rpMode", "2", "startDate", "2024-05-01", "stopDate", "2024-05-01", "UserID", String.valueOf(UID));
		assertTrue(page.contains("Duration=\"30\"") && page.contains("TotalEvents=\"1\""), page);
	}

	@Test
	void activityLogShowsAStaffNameWithAnAmpersandAsText() throws Exception {
		logEvents();
		db.execute("UPDATE `staff` SET `LastName`='Lovelace & Byron' WHERE `ID`=9143");
		String page = render(new UserActivityLogServlet(), "rpMode", "1", "startDate", "2024-05-02", "stopDate", "2024-05-02");
		assertTrue(page.contains("9143:Ada Lovelace &amp; Byron"), page);
		page = render(new UserActivityLogServlet(), "rpMode", "2", "startDate", "2024-05-02", "stopDate", "2024-05-02");
		assertTrue(page.contains("StaffName=\"Ada Lovelace &amp; Byron\""), page);
	}

	@Test
	void activityLogQueryRunsAndSavesTheFormsChoice() throws Exception {
		logEvents();
		ApplicationServlet query = AdministrationJobsTest.named(new UserActivityLogQueryServlet(), "Admin_UserActivitylog_Query");
		String form = render(query);
		assertTrue(form.contains("name=\"val_Event\"") && form.contains("name=\"op_Event\""), form);
		String page = render(query, AdministrationJobsTest.formFields(form, "val_Event", "price", "op_Event", "like", "val_IP", "10.0.0.7",
				"OrderBy", "ID", "SortOrder", "desc"));
		assertTrue(page.indexOf("Edited price of Ironing") < page.indexOf("Edited price of Washing") && !page.contains("Logged in"), page);
		assertTrue(page.contains("Test User" + UID), page);
		db.execute("DELETE FROM `customquery` WHERE `UID`=" + UID);
		render(query, AdministrationJobsTest.formFields(form, "val_StaffName", "Lovelace", "op_StaffName", "like", "SaveQuery", "1", "Description", "Ada's events"));
		render(query, AdministrationJobsTest.formFields(form, "val_Event", "price", "op_Event", "like", "SaveQuery", "1", "Description", "Price edits"));
		assertEquals(2, count("SELECT count(*) FROM `customquery` WHERE `UID`=" + UID + " AND `ModulePath`='Admin_UserActivitylog_Query'"));
		int saved = count("SELECT `ID` FROM `customquery` WHERE `Description`='Ada''s events'");
		page = render(query, "qid0", String.valueOf(saved), "run", "1");
		assertTrue(page.contains("Logged in") && !page.contains("Edited price"), page);
		// the saved queries: listed, one deleted
		ApplicationServlet view = AdministrationJobsTest.named(new CustomQueryView(), "Query_View");
		page = render(view);
		assertTrue(page.contains("Ada&#39;s events") && page.contains("Price edits") && page.contains("Admin_UserActivitylog_Query?qid0=" + saved), page);
		page = render(view, "del", "1", "Mode", "0", "ID", String.valueOf(saved));
		assertTrue(!page.contains("Ada&#39;s events") && page.contains("Price edits"), page);
		assertEquals(1, count("SELECT count(*) FROM `customquery` WHERE `UID`=" + UID));
	}

	@Test
	void activityCurveCountsTheUsersEventsADay() throws Exception {
		logEvents();
		String page = render(new UserActivityCurveServlet(), "rpMode", "1", "UserID", String.valueOf(UID),
				"startDate", "2024-05-01", "stopDate", "2024-05-03", "Grouping", "0");
		assertTrue(page.contains("<tr><td>2024-05-01</td><td>1</td></tr>") && page.contains("<tr><td>2024-05-02</td><td>1</td></tr>"), page);
		assertFalse(page.contains("2024-05-03</td>"), page);
		page = render(new UserActivityCurveServlet());
		assertTrue(page.contains("name=\"Grouping\""), page);
	}
	@Test
	void announcementsAreAddedEditedAndListed() throws Exception {
		db.execute("DELETE FROM `userannouncements`");
		String page = render(new EditAnnounceServlet(), "ID", "0");
		assertTrue(page.contains("name=\"Subject\"") && page.contains("name=\"ShowFrom\""), page);
		String reply = render(new EditAnnounceServlet(), "rpMode", "5", "ID", "0", "ShowFrom", "2024-06-01", "ShowTo", "2024-06-30",
				"Subject", "Stock taking", "Body", "The shop closes early on Friday");
		render(new EditAnnounceServlet(), "rpMode", "5", "ID", "0", "ShowFrom", "2024-07-01", "ShowTo", "2024-07-05", "Subject", "Holiday", "Body", "Closed on Monday");
		assertEquals(2, count("SELECT count(*) FROM `userannouncements` WHERE `LocationID`=1"), reply);
		int id = count("SELECT `ID` FROM `userannouncements` WHERE `Subject`='Holiday'");
		page = render(new EditAnnounceServlet(), "ID", String.valueOf(id));
		assertTrue(page.contains("Closed on Monday") && page.contains("2024-07-05"), page);
		reply = render(new EditAnnounceServlet(), "rpMode", "5", "ID", String.valueOf(id), "ShowFrom", "2024-07-01", "ShowTo", "2024-07-12",
				"Subject", "Holiday week", "Body", "Closed all week");
		assertEquals(1, count("SELECT count(*) FROM `userannouncements` WHERE `ID`=" + id + " AND `Subject`='Holiday week' AND date(`ShowTo`)='2024-07-12'"), reply);
		assertEquals(2, count("SELECT count(*) FROM `userannouncements` WHERE `LastUpdate` IS NOT NULL"));
		page = render(new ManageAnnounceServlet());
		assertTrue(page.indexOf("Holiday week") < page.indexOf("Stock taking") && page.contains("Closed all week"), page);
		page = render(new EditAnnounceServlet(), "ID", "999999");
		assertTrue(page.contains("not found"), page);
	}
	@Test
	void customModuleDataIsImportedFromACsvFile() throws Exception {
		db.execute("DELETE FROM `shareddatabase` WHERE `Description`='Visitors'");
		render(new CustomModuleCreateServlet(), "rpMode", "4", "createtable", "1", "Description", "Visitors");
		String id = String.valueOf(count("SELECT `ID` FROM `shareddatabase` WHERE `Description`='Visitors'"));
		String table = text("SELECT `TableName` FROM `shareddatabase` WHERE `ID`=" + id);
		render(new StructureEditServlet(), "TableID", id, "addfieldstotable", "1", "FieldName", "VisitorName", "FieldLabel", "Visitor Name",
				"DataType", "1", "Required", "1", "Editable", "1", "Searchable", "1", "ShowinView", "1");
		render(new StructureEditServlet(), "TableID", id, "addfieldstotable", "1", "FieldName", "Visits", "FieldLabel", "Visits",
				"DataType", "8", "Required", "0", "Editable", "1", "Searchable", "1", "ShowinView", "1");
		String page = render(new PrepareImportServlet(), "TableID", id);
		assertTrue(page.contains("name=\"file_csv\"") && page.contains("Visitor Name, Visits"), page);
		MockHttpServletRequest upload = TestSupport.form(session, user, "rpMode", "4", "TableID", id, "step", "1", "rowheader", "1", "Delimiter", ";");
		upload.setContentType("multipart/form-data; boundary=x");
		upload.addPart(new MockPart("file_csv", "visitors.csv", "Name;Count\nGrace Hopper;3\nAlan Kay;1\n".getBytes("UTF-8")));
		page = TestSupport.render(new PrepareImportServlet(), upload, db, user);
		assertTrue(page.contains("<select class=\"form-control\" name=\"VisitorName\">") && page.contains("<option value=\"Count\""), page);
		String reply = render(new PrepareImportServlet(), "rpMode", "4", "step", "2", "VisitorName", "Name", "Visits", "Count");
		assertTrue(reply.contains("2 of 2 records imported"), reply);
		assertEquals(3, count("SELECT `Visits` FROM `" + table + "` WHERE `VisitorName`='Grace Hopper'"));
		assertEquals(2, count("SELECT count(*) FROM `" + table + "`"));
		reply = render(new PrepareImportServlet(), "rpMode", "4", "step", "2", "VisitorName", "Name");
		assertTrue(reply.contains("upload the file again"), reply);
	}
	@Test
	void portalActivityLogListsTheCustomersEvents() throws Exception {
		db.execute("DELETE FROM `customers` WHERE `ID` IN (9141,9142)");
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`LastName`) VALUES (9141,'Grace','Hopper'),(9142,'Alan','Kay')");
		db.execute("DELETE FROM `student_act_log` WHERE `DateTime` LIKE '2024-05-%'");
		db.execute("INSERT INTO `student_act_log` (`StudentID`,`DateTime`,`FinishTime`,`IP`,`SystemName`,`Event`) VALUES"
				+ " (9141,'2024-05-01 09:00:00','2024-05-01 09:00:20','10.0.0.7','PC-Firefox','Viewed invoices'),"
				+ " (9142,'2024-05-02 10:00:00','2024-05-02 10:00:00','10.0.0.9','Phone-Chrome','Paid invoice 12')");
		String page = render(new ActivityLogServlet(), "rpMode", "1", "startDate", "2024-05-01", "stopDate", "2024-05-02");
		assertTrue(page.contains("9141:Grace Hopper") && page.contains("9142:Alan Kay") && page.contains("Viewed invoices"), page);
		page = render(new ActivityLogServlet(), "rpMode", "2", "startDate", "2024-05-01", "stopDate", "2024-05-02", "CustomerID", "9141");
		assertTrue(page.contains("Duration=\"20\"") && page.contains("TotalEvents=\"1\"") && !page.contains("Alan Kay"), page);
		page = render(new ActivityLogServlet(), "rpMode", "1", "startDate", "2024-05-01", "stopDate", "2024-05-02", "Event", "paid");
		assertTrue(page.contains("Paid invoice 12") && !page.contains("Viewed invoices"), page);
		page = render(new ActivityLogServlet());
		assertTrue(page.contains("name=\"CustomerID\"") && page.contains("name=\"SystemName\""), page);
	}

	@Test
	void licenceAndUpgradePagesDoNothingHere() throws Exception {
		String reply = render(new LicenseDetailsServlet());
		assertTrue(reply.contains("Usage not allowed"), reply);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new RunUpgradesServlet().renderPage(TestSupport.form(session, user, "ov", "30", "ob", "105"), response, db, user);
		assertEquals("Nothing was done for 30_105", response.getContentAsString().trim());
		response = new MockHttpServletResponse();
		new RunUpgradesServlet().renderPage(TestSupport.form(session, user, "ov", "29", "ob", "1"), response, db, user);
		assertEquals("", response.getContentAsString().trim());
		response = new MockHttpServletResponse();
		new RunUpgradesSpecialServlet().renderPage(TestSupport.form(session, user), response, db, user);
		assertEquals("", response.getContentAsString());
	}

	@Test
	void insecureRequestPageLinksTheCertificateAndTheSecurePort() throws Exception {
		MockServletContext context = new MockServletContext();
		AppConfig config = new AppConfig();
		config.setProperty("sslport", "8443");
		context.setAttribute("config", config);
		InsecureRequestErrorServlet page = new InsecureRequestErrorServlet();
		page.init(new MockServletConfig(context, "InsecureRequestErrorPage"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		page.handleRequest(TestSupport.request(session), response);
		String out = response.getContentAsString();
		assertTrue(out.contains("href='http://localhost:80/root.der'") && out.contains("href='https://localhost:8443'"), out);
	}

	@Test
	void onlineSupportTakesTheRequest() throws Exception {
		String page = render(new OnlineSupportServlet());
		assertTrue(page.contains("name=\"message\"") && !page.contains("has been received"), page);
		page = render(new OnlineSupportServlet(), "message", "The printer page is blank", "email", "desk@shop.test", "mobile", "0801");
		assertTrue(page.contains("Your enquiry/request has been received"), page);
	}

	@Test
	void anotherLocationsAnnouncementIsNotOverwritten() throws Exception {
		db.execute("DELETE FROM `userannouncements`");
		db.execute("INSERT INTO `userannouncements` (`LocationID`,`ShowFrom`,`ShowTo`,`Subject`,`Body`) VALUES (2,'2024-06-01','2024-06-30','Branch stock taking','Branch only')");
		int id = count("SELECT `ID` FROM `userannouncements` WHERE `Subject`='Branch stock taking'");
		render(new EditAnnounceServlet(), "rpMode", "5", "ID", String.valueOf(id), "ShowFrom", "2024-07-01", "ShowTo", "2024-07-12",
				"Subject", "Holiday week", "Body", "Closed all week");
		assertEquals(1, count("SELECT count(*) FROM `userannouncements` WHERE `ID`=" + id + " AND `LocationID`=2 AND `Subject`='Branch stock taking'"));
	}

	@Test
	void announcementWithAnAmpersandIsListedAsWritten() throws Exception {
		render(new EditAnnounceServlet(), "rpMode", "5", "ID", "0", "ShowFrom", "2024-08-01", "ShowTo", "2024-08-02",
				"Subject", "Fish & Chips day", "Body", "Lunch <12 noon");
		String page = render(new ManageAnnounceServlet());
		assertTrue(page.contains("Fish &amp; Chips day") && page.contains("Lunch &lt;12 noon"), page);
	}

	@Test
	void bulkPriceEditAddsAFixedAmountWithCents() throws Exception {
		String reply = render(new ServicePriceBulkEditServlet(), "rpMode", "5", "PercentAction", "3", "Percent", "2.5");
		assertEquals("102.5", text("SELECT `Price`+0 FROM `services` WHERE `ID`=9141"), reply);
		assertEquals("52.5", text("SELECT `Price`+0 FROM `services` WHERE `ID`=9142"));
	}

	@Test
	void aFieldLabelWithAnAmpersandAndApostropheIsAddedAndListedAsWritten() throws Exception {
		db.execute("DELETE FROM `shareddatabase` WHERE `Description`='Guests'");
		render(new CustomModuleCreateServlet(), "rpMode", "4", "createtable", "1", "Description", "Guests");
		String id = String.valueOf(count("SELECT `ID` FROM `shareddatabase` WHERE `Description`='Guests'"));
		String page = render(new StructureEditServlet(), "TableID", id, "addfieldstotable", "1", "FieldName", "GuestName", "FieldLabel", "Tom & Jerry's",
				"DataType", "1", "FieldHint", "Bob's", "Required", "1", "Editable", "1", "Searchable", "1", "ShowinView", "1");
		assertEquals("Tom & Jerry's", text("SELECT `FieldLabel` FROM `shareddatabase_fields` WHERE `TableID`=" + id), page);
		assertTrue(page.contains("<td>Tom &amp; Jerry&#39;s</td>") && page.contains("editdatasourcefield('GuestName','Tom &amp; Jerry\\&#39;s','1','','Bob\\&#39;s',''"), page);
	}
}
