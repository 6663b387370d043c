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
		TestSupport.createUser(db, UID, PASSWORD, ":1:2:23:24:41:74:144:245:");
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
}
