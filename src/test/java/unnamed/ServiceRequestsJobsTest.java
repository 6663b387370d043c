package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Service raw-material and product requirements, the service booking calendar, the storefront's online payments. */
public class ServiceRequestsJobsTest {

	static final int UID = 1131;
	static final String PASSWORD = "Service#1131";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		for (String t : new String[] { "servicerequirements", "servicerequirementsprod", "servicebooking", "online_payments" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `services` WHERE `ID` IN (8131,8132)");
		db.execute("INSERT INTO `services` (`ID`,`Name`) VALUES (8131,'Hair cut'),(8132,'Car wash')");
		db.execute("DELETE FROM `rawmaterials` WHERE `ID` IN (8131,8132)");
		db.execute("INSERT INTO `rawmaterials` (`ID`,`Name`,`Measure`) VALUES (8131,'Shampoo','litre'),(8132,'Wax','kg')");
		db.execute("DELETE FROM `products` WHERE `ID` IN (8131,8132)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`) VALUES (8131,'Hair gel','tube'),(8132,'Air freshener','pcs')");
		db.execute("DELETE FROM `customers` WHERE `ID` IN (8131,8132)");
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`LastName`) VALUES (8131,'Ada','Lovelace'),(8132,'Alan','Turing')");
		TestSupport.createUser(db, UID, PASSWORD, ":161:162:163:164:236:237:256:263:");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	String page(ApplicationServlet servlet, String... params) throws Exception {
		return TestSupport.render(servlet, TestSupport.form(session, user, params), db, user);
	}

	String[] row(String sql) throws Exception {
		QueryResult rs = db.query(sql);
		if (!rs.next()) {
			return null;
		}
		String[] r = new String[rs.getMetaData().getColumnCount()];
		for (int i = 0; i < r.length; i++) {
			r[i] = rs.getString(i + 1);
		}
		return r;
	}

	@Test
	void rawMaterialRequirementsAreRegisteredEditedAndViewed() throws Exception {
		page(new ServiceReqCreateServlet(), "rpMode", "4", "ServiceID", "8131", "BaseQty", "1", "ItemsData", "8131\n0.5");
		page(new ServiceReqCreateServlet(), "rpMode", "4", "ServiceID", "8132", "BaseQty", "2", "ItemsData", "8131\n1\n8132\n3");
		String[] r = row("SELECT `BaseQty`,`RIDs`,`RQtys`,`UserID` FROM `servicerequirements` WHERE `ServiceID`=8132");
		assertEquals("2", r[0]);
		assertEquals("8131,8132", r[1]);
		assertEquals("1.0,3.0", r[2]);
		assertEquals(String.valueOf(UID), r[3]);
		// registering again for the same service changes its record
		page(new ServiceReqCreateServlet(), "rpMode", "4", "ServiceID", "8131", "BaseQty", "4", "ItemsData", "8132\n2");
		r = row("SELECT `BaseQty`,`RIDs`,`RQtys` FROM `servicerequirements` WHERE `ServiceID`=8131");
		assertEquals("4 8132 2.0", r[0] + " " + r[1] + " " + r[2]);
		String form = page(new ServiceReqCreateServlet(), "ServiceID", "8132");
		assertTrue(form.contains("Car wash") && form.contains("Shampoo") && form.contains("Wax"), form);
		String view = page(new ServiceReqViewServlet(), "rpMode", "1", "Name", "wash");
		assertTrue(view.contains("Car wash") && view.contains("Shampoo") && view.contains("Wax"), view);
		assertFalse(view.contains("Hair cut"), view);
	}

	@Test
	void aRequirementWithoutBaseQuantityOrQuantityIsRefused() throws Exception {
		String reply = page(new ServiceReqCreateServlet(), "rpMode", "4", "ServiceID", "8131", "BaseQty", "", "ItemsData", "8131\n1");
		assertTrue(reply.contains("Base Quantity not Provided"), reply);
		reply = page(new ServiceReqProdCreate(), "rpMode", "4", "ServiceID", "8131", "BaseQty", "1", "ItemsData", "8131\n0");
		assertTrue(reply.contains("not provided for"), reply);
		assertEquals(null, row("SELECT * FROM `servicerequirements`"));
		assertEquals(null, row("SELECT * FROM `servicerequirementsprod`"));
	}

	@Test
	void productRequirementsAreRegisteredEditedAndViewed() throws Exception {
		page(new ServiceReqProdCreate(), "rpMode", "4", "ServiceID", "8131", "BaseQty", "1", "ItemsData", "8131\n1");
		page(new ServiceReqProdCreate(), "rpMode", "4", "ServiceID", "8132", "BaseQty", "1", "ItemsData", "8132\n2");
		page(new ServiceReqProdCreate(), "rpMode", "4", "ServiceID", "8132", "BaseQty", "3", "ItemsData", "8131\n1\n8132\n5");
		String[] r = row("SELECT `BaseQty`,`PIDs`,`PQtys` FROM `servicerequirementsprod` WHERE `ServiceID`=8132");
		assertEquals("3 8131,8132 1.0,5.0", r[0] + " " + r[1] + " " + r[2]);
		String form = page(new ServiceReqProdCreate(), "ServiceID", "8132");
		assertTrue(form.contains("Car wash") && form.contains("Air freshener"), form);
		String view = page(new ServiceReqProdView(), "rpMode", "1", "ServiceID", "8131");
		assertTrue(view.contains("Hair cut") && view.contains("Hair gel"), view);
		assertFalse(view.contains("Car wash"), view);
	}

	@Test
	void theProductRequirementFormShowsAProductNameWithAnAmpersandAsText() throws Exception {
		db.execute("DELETE FROM `products` WHERE `ID`=8133");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`) VALUES (8133,'Soap & Sponge','pcs')");
		page(new ServiceReqProdCreate(), "rpMode", "4", "ServiceID", "8132", "BaseQty", "1", "ItemsData", "8133\n2");
		String form = page(new ServiceReqProdCreate(), "ServiceID", "8132");
		assertTrue(form.contains("<span>Soap &amp; Sponge</span>"), form);
	}

	@Test
	void theProductRequirementListShowsNamesWithAnAmpersandAsTextAndInItsXml() throws Exception {
		db.execute("DELETE FROM `services` WHERE `ID`=8133");
		db.execute("INSERT INTO `services` (`ID`,`Name`) VALUES (8133,'Wash & Wax')");
		db.execute("DELETE FROM `products` WHERE `ID`=8133");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`) VALUES (8133,'Soap & Sponge','pcs')");
		page(new ServiceReqProdCreate(), "rpMode", "4", "ServiceID", "8133", "BaseQty", "1", "ItemsData", "8133\n2");
		String view = page(new ServiceReqProdView(), "rpMode", "1", "ServiceID", "8133");
		assertTrue(view.contains("<td>Wash &amp; Wax</td>") && view.contains("<td>Soap &amp; Sponge</td>"), view);
		String xml = page(new ServiceReqProdView(), "rpMode", "2", "ServiceID", "8133");
		assertTrue(xml.contains("Name=\"Wash &amp; Wax\""), xml);
	}

	@Test
	void theRawMaterialRequirementListShowsNamesWithAnAmpersandAsTextAndInItsXml() throws Exception {
		db.execute("DELETE FROM `services` WHERE `ID`=8133");
		db.execute("INSERT INTO `services` (`ID`,`Name`) VALUES (8133,'Wash & Wax')");
		db.execute("DELETE FROM `rawmaterials` WHERE `ID`=8133");
		db.execute("INSERT INTO `rawmaterials` (`ID`,`Name`,`Measure`) VALUES (8133,'Oil & Grease','litre')");
		page(new ServiceReqCreateServlet(), "rpMode", "4", "ServiceID", "8133", "BaseQty", "1", "ItemsData", "8133\n2");
		String view = page(new ServiceReqViewServlet(), "rpMode", "1", "ServiceID", "8133");
		assertTrue(view.contains("<td>Wash &amp; Wax</td>") && view.contains("<td>Oil &amp; Grease</td>"), view);
		String xml = page(new ServiceReqViewServlet(), "rpMode", "2", "ServiceID", "8133");
		assertTrue(xml.contains("Name=\"Wash &amp; Wax\""), xml);
	}

	@Test
	void theBookingCalendarListsAndMovesBookings() throws Exception {
		db.execute("INSERT INTO `servicebooking` (`ID`,`LocationID`,`StaffID`,`CustomerID`,`ServiceID`,`Address`,`DateAppointment`,`DateAppointment_`,`DurationMinutes`) VALUES"
				+ " (1,1," + UID + ",8131,8131,'12 Main St','2030-03-10','09:30:00',45), (2,1," + UID + ",8132,8132,'Garage','2030-03-12','14:00:00',30),"
				+ " (3,1," + UID + ",8132,8132,'Garage','2030-05-01','14:00:00',30)");
		String feed = page(new ServiceBookingChartServlet(), "rpMode", "3", "start", "2030-03-01", "end", "2030-04-01");
		org.json.JSONArray events = new org.json.JSONArray(feed.substring(feed.indexOf('['), feed.lastIndexOf(']') + 1));
		assertEquals(2, events.length(), feed);
		assertEquals("1", events.getJSONObject(0).getString("id"));
		assertTrue(events.getJSONObject(0).getString("title").contains("Hair cut by Test User" + UID + " @12 Main St"), feed);
		assertTrue(feed.contains("Car wash"), feed);
		assertFalse(feed.contains("\"3\""), feed);
		String mine = page(new ServiceBookingChartServlet(), "rpMode", "3", "start", "2030-04-01", "end", "2030-06-01", "self", "1");
		assertTrue(mine.contains("Car wash for Alan Turing") && !mine.contains("Hair cut"), mine);
	}

	@Test
	void onlinePaymentsAreListedWithTotalsAndFilters() throws Exception {
		db.execute("INSERT INTO `online_payments` (`SN`,`Status`,`datetime`,`datetime_`,`LocationID`,`CustomerID`,`QuotationID`,`Amount`,`Currency`,`Desc`,`gw_no`,`IP`) VALUES"
				+ " (1,0,CURDATE(),'10:00:00',1,8131,501,1500,'NGN','Site Order No:501',2,'127.0.0.1'),"
				+ " (2,0,CURDATE(),'11:00:00',1,8132,502,2500,'NGN','Site Order No:502',3,'127.0.0.1')");
		String view = page(new ViewPaymentsServlet(), "rpMode", "1");
		assertTrue(view.contains("Ada Lovelace") && view.contains("Alan Turing"), view);
		assertTrue(view.contains("NOT YET PAID") && view.contains("SF_bankmarkpaid.jsp?on=1"), view);
		assertFalse(view.contains("SF_bankmarkpaid.jsp?on=2"), view);
		assertTrue(view.contains("4,000") || view.contains("4000"), view);
		String one = page(new ViewPaymentsServlet(), "rpMode", "1", "Desc", "502");
		assertTrue(one.contains("Alan Turing") && one.contains("PAYSTACK"), one);
		assertFalse(one.contains("Ada Lovelace"), one);
	}

	@Test
	void onlinePaymentsShowADescriptionWithAnAmpersandAsTextAndInTheirXml() throws Exception {
		db.execute("INSERT INTO `online_payments` (`SN`,`Status`,`datetime`,`datetime_`,`LocationID`,`CustomerID`,`QuotationID`,`Amount`,`Currency`,`Desc`,`gw_no`,`IP`) VALUES"
				+ " (3,0,CURDATE(),'12:00:00',1,8131,503,900,'NGN','Tea & Biscuits',3,'127.0.0.1')");
		String view = page(new ViewPaymentsServlet(), "rpMode", "1");
		assertTrue(view.contains("<td>Tea &amp; Biscuits</td>"), view);
		String xml = page(new ViewPaymentsServlet(), "rpMode", "2");
		assertTrue(xml.contains("Desc=\"Tea &amp; Biscuits\""), xml);
	}

	@Test
	void theBookingCalendarFeedStaysValidWithAQuotedTwoLineAddress() throws Exception {
		db.execute("INSERT INTO `servicebooking` (`ID`,`LocationID`,`StaffID`,`CustomerID`,`ServiceID`,`Address`,`DateAppointment`,`DateAppointment_`,`DurationMinutes`) VALUES"
				+ " (4,1," + UID + ",8131,8131,'Flat 2, \\\"Rose Court\\\"\\nLekki','2030-03-10','09:30:00',45)");
		String feed = page(new ServiceBookingChartServlet(), "rpMode", "3", "start", "2030-03-01", "end", "2030-04-01");
		org.json.JSONArray events = new org.json.JSONArray(feed.substring(feed.indexOf('['), feed.lastIndexOf(']') + 1));
		assertEquals("Hair cut by Test User" + UID + " @Flat 2, \"Rose Court\"\nLekki", events.getJSONObject(0).getString("title"), feed);
	}

	/** the daily reports mailer with mail pointed at the SMTP stand-in of stubs/ on the given port (0: mail off) */
	String mailDailyReports(int port) throws Exception {
		db.execute("DELETE FROM `depts` WHERE `ID`=1131");
		db.execute("INSERT INTO `depts` (`ID`,`Name`) VALUES (1131,'Front desk')");
		db.execute("UPDATE `staff` SET `ExMail`='manager@example.com',`DeptID`=1131 WHERE `ID`=" + UID);
		db.execute("UPDATE `users` SET `Access`=':191:236:' WHERE `UID`=" + UID);
		db.execute("UPDATE `users_cust` SET `DailyReportItems`='1' WHERE `ID`=" + UID);
		// the mail goes out from the address of the user who runs the mailer
		TestSupport.login(session, db, user, UID, PASSWORD);
		QueryResult rs = db.query("SELECT `MailEnabled`,`MailDailyReportEnabled`,`MailHost`,`MailPort`,`MailUseSSL`,`MailProvider`,`MailUserName` FROM `companypref` WHERE `ConfigID`=1");
		rs.next();
		String restore = "UPDATE `companypref` SET `MailEnabled`=" + rs.getInt(1) + ",`MailDailyReportEnabled`=" + rs.getInt(2) + ",`MailHost`='" + rs.getString(3)
				+ "',`MailPort`=" + rs.getInt(4) + ",`MailUseSSL`=" + rs.getInt(5) + ",`MailProvider`=" + rs.getInt(6) + ",`MailUserName`=" + (rs.getString(7) == null ? "NULL" : "'" + rs.getString(7) + "'") + " WHERE `ConfigID`=1";
		try {
			db.execute("UPDATE `companypref` SET `MailEnabled`=" + (port > 0 ? 1 : 0) + ",`MailDailyReportEnabled`=1,`MailHost`='127.0.0.1',`MailPort`=" + port
					+ ",`MailUseSSL`=0,`MailProvider`=0,`MailUserName`='reports@hotel.test' WHERE `ConfigID`=1");
			return page(new DailyReportsMailer(), "startDate", "2030-03-01", "stopDate", "2030-03-02");
		} finally {
			db.execute(restore);
		}
	}

	@Test
	void theDailyReportsMailerSendsEachUserHisReports() throws Exception {
		int port;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		java.nio.file.Path folder = java.nio.file.Files.createTempDirectory("dailymail");
		java.io.File log = folder.resolveSibling(folder.getFileName() + ".log").toFile();
		Process smtp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmtpStandIn.java", String.valueOf(port), folder.toString())
				.redirectErrorStream(true).redirectOutput(log).start();
		try {
			for (int i = 0; i < 300 && !(log.exists() && java.nio.file.Files.readString(log.toPath()).contains("127.0.0.1:")); i++) {
				Thread.sleep(100);
			}
			String reply = mailDailyReports(port);
			assertTrue(reply.contains("Processing daily reports for user: null Test User" + UID), reply);
			assertTrue(reply.contains("Finished Processing and Sending of todays reports"), reply);
			StringBuilder mails = new StringBuilder();
			try (var files = java.nio.file.Files.list(folder)) {
				for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator) {
					mails.append(java.nio.file.Files.readString(p)).append("\n----\n");
				}
			}
			assertTrue(mails.toString().contains("manager@example.com") && mails.toString().contains("Daily Reports from 2030-03-01 to 2030-03-02"), mails.toString());
		} finally {
			smtp.destroy();
			log.delete();
			try (var files = java.nio.file.Files.list(folder)) {
				files.forEach(p -> p.toFile().delete());
			}
			folder.toFile().delete();
		}
	}

	@Test
	void theDailyReportsMailerStopsWhenMailIsOff() throws Exception {
		String reply = mailDailyReports(0);
		assertTrue(reply.contains("Email sending not enabled"), reply);
		assertFalse(reply.contains("Processing daily reports"), reply);
	}

	@Test
	void theDailyReportsMailerShowsItsFormWithoutDates() throws Exception {
		String page = page(new DailyReportsMailer());
		assertTrue(page.contains("name=\"startDate\"") && page.contains("PROCESS"), page);
	}
}
