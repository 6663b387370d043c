package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/** An order placed through the public storefront (proforma, then invoice once paid); scheduled and merged SMS, mail attachments, the weekly balance check. */
public class StorefrontOrderJobsTest {

	static final int UID = 1171;
	static final String PASSWORD = "Store#1171";

	UserSession user;
	DbConnection db;
	MockHttpSession session;
	final List<Process> standIns = new ArrayList<>();

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":12:14:");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	@AfterEach
	void tearDown() {
		for (Process p : standIns) {
			p.destroy();
		}
	}

	int number(String sql) throws Exception {
		QueryResult rs = db.query(sql);
		rs.next();
		return rs.getInt(1);
	}

	/** starts a stand-in of stubs/ on a free port as its own process; returns its log once it listens */
	File startStandIn(String name, int port, String... args) throws Exception {
		Path work = Files.createTempDirectory("storetasks");
		File log = work.resolve(name + ".log").toFile();
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java", String.valueOf(port)));
		cmd.addAll(List.of(args));
		standIns.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start());
		return waitFor(log, "127.0.0.1:");
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static File waitFor(File log, String text) throws Exception {
		for (int i = 0; i < 300 && !read(log).contains(text); i++) {
			Thread.sleep(100);
		}
		return log;
	}

	static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	MockHttpServletRequest store;

	/** the public storefront at /s/9701/{path}, run as handleRequest runs it after the licence check */
	String storefront(String path, String... params) throws Exception {
		store = TestSupport.form(session, user, params);
		store.setPathInfo("/9701/" + path);
		ApplicationHelper.applyDebugFlag(store, db, user);
		return TestSupport.render(new StorefrontServlet(), store, db, user);
	}

	/** a visitor's order of two tea mugs and a tea pot, to be paid by bank transfer */
	void placeBankTransferOrder() throws Exception {
		for (String t : new String[] { "invoicep", "productsitemsp", "invoice", "productsitems", "online_payments" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		// the walk-in customer (ID 0) the order of a visitor without account goes to
		db.execute("INSERT IGNORE INTO `customers` (`ID`,`FirstName`) VALUES (9790,'Walk In')");
		db.execute("UPDATE IGNORE `customers` SET `ID`=0 WHERE `ID`=9790");
		db.execute("DELETE FROM `customers` WHERE `ID`=9790");
		db.execute("DELETE FROM `storefront_config` WHERE `s_configid`=9701");
		db.execute("INSERT INTO `storefront_config` (`s_configid`,`s_Template`,`s_UserID`) VALUES (9701,1," + UID + ")");
		db.execute("DELETE FROM `products` WHERE `ID` IN (9711,9712)");
		db.execute("DELETE FROM `stocks` WHERE `ID` IN (9721,9722)");
		db.execute("DELETE FROM `warehouses` WHERE `ID`=9731");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (9731,'Web Shelf',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (9711,'Tea Mug','pcs',''),(9712,'Tea Pot','pcs','')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SellingPrice`,`UnitCostPrice`) VALUES (9721,9711,9731,40,250,100),(9722,9712,9731,10,1200,700)");
		db.execute("UPDATE `payment_gateways` SET `Status`=1, `Instruction`='Pay into account 0123 and quote your order' WHERE `Gw_No`=2");

		storefront("addtocart", "psid", "p9711", "qty", "2", "price", "250");
		storefront("addtocart", "psid", "p9712", "qty", "1", "price", "1200");
		storefront("placeorder", "FirstName", "Ada", "LastName", "Lovelace", "Address", "12 Marina", "MobileNumber", "08030000001",
				"Email", "ada@shop.test", "Order_Notes", "gift wrap", "poption", "2");
	}

	@Test
	void anOrderPlacedByBankTransferBecomesAnInvoiceOncePaid() throws Exception {
		placeBankTransferOrder();
		assertEquals("", user.getErrorMessage());
		int proforma = number("SELECT `ID` FROM `invoicep` WHERE `Notes`='gift wrap' AND `Total`=1700");
		assertEquals(2, number("SELECT count(*) FROM `productsitemsp` WHERE `PInvoiceID`=" + proforma));
		assertEquals(1, number("SELECT count(*) FROM `customers1` WHERE `Name`='Ada Lovelace' AND `Email`='ada@shop.test'"));
		assertEquals("", user.getValue("s_cart_items"));
		assertEquals(proforma, store.getAttribute("QuotationID"));
		assertTrue(store.getAttribute("pagecontent").toString().contains("Pay into account 0123"), store.getAttribute("pagecontent").toString());
		int order = number("SELECT `SN` FROM `online_payments` WHERE `Status`=0 AND `Amount`=1700 AND `QuotationID`=" + proforma);
		assertEquals(40, number("SELECT `UnitsInStock` FROM `stocks` WHERE `ID`=9721"));

		// the bank payment is marked paid; the customer's return to the store turns the order into an invoice
		db.execute("UPDATE `online_payments` SET `Status`=1, `gw_txid`='TLR-9' WHERE `SN`=" + order);
		storefront("pay_finished", "orderid", String.valueOf(order));
		assertTrue(store.getAttribute("pagecontent").toString().contains("Payment was successful"), store.getAttribute("pagecontent").toString());
		int invoice = number("SELECT `InvoiceID` FROM `online_payments` WHERE `Status`=2 AND `SN`=" + order);
		assertEquals(1700, number("SELECT `Total` FROM `invoice` WHERE `ID`=" + invoice));
		assertEquals(38, number("SELECT `UnitsInStock` FROM `stocks` WHERE `ID`=9721"));
		assertEquals(9, number("SELECT `UnitsInStock` FROM `stocks` WHERE `ID`=9722"));
	}

	@Test
	void aPaidOrderWhoseInvoiceFailedIsInvoicedOnTheNextVisit() throws Exception {
		placeBankTransferOrder();
		int order = number("SELECT `SN` FROM `online_payments` WHERE `Amount`=1700");
		db.execute("UPDATE `stocks` SET `UnitsInStock`=0 WHERE `ID`=9722");
		db.execute("UPDATE `online_payments` SET `Status`=1 WHERE `SN`=" + order);
		storefront("pay_finished", "orderid", String.valueOf(order));
		assertTrue(store.getAttribute("pagecontent").toString().contains("does not have up to"), store.getAttribute("pagecontent").toString());
		db.execute("UPDATE `stocks` SET `UnitsInStock`=10 WHERE `ID`=9722");
		storefront("pay_finished", "orderid", String.valueOf(order));
		int invoice = number("SELECT `InvoiceID` FROM `online_payments` WHERE `Status`=2 AND `SN`=" + order);
		assertEquals(1700, number("SELECT `Total` FROM `invoice` WHERE `ID`=" + invoice));
	}

	/** runs the SMS schedules the given number of times with the company's gateway on the stand-in at port, then puts the settings back */
	void runSchedules(int port, int runs) throws Exception {
		QueryResult rs = db.query("SELECT `SMSAPIURL`,`SMSSender` FROM `companypref` WHERE `ConfigID`=1");
		rs.next();
		String restore = "UPDATE `companypref` SET `SMSAPIURL`=" + (rs.getString(1) == null ? "NULL" : "'" + rs.getString(1) + "'")
				+ ",`SMSSender`=" + (rs.getString(2) == null ? "NULL" : "'" + rs.getString(2) + "'") + " WHERE `ConfigID`=1";
		try {
			db.execute("UPDATE `companypref` SET `SMSAPIURL`='http://127.0.0.1:" + port + "/sms?to=[MOBILE]&from=[SENDER]&text=[MESSAGE]', `SMSSender`='Loyalty' WHERE `ConfigID`=1");
			for (int i = 0; i < runs; i++) {
				new ScheduledSmsTask(TestSupport.CONFIG, 20, false, null).run();
			}
		} finally {
			db.execute(restore);
		}
	}

	@Test
	void aFrequencyScheduleTextsEachRowOfItsQueryOncePerInterval() throws Exception {
		int port = freePort();
		File log = startStandIn("SmsGatewayStandIn", port);
		db.execute("DELETE FROM `smsschedules`");
		db.execute("DELETE FROM `customers` WHERE `ID` IN (9741,9742)");
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`MobileNumber`) VALUES (9741,'Ada','08035550041'),(9742,'Ken','08035550042')");
		String otherMonth = LocalDateTime.now().plusMonths(1).getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
		db.execute("INSERT INTO `smsschedules` (`UserID`,`Description`,`Min`,`Hou`,`Day`,`WeD`,`Mon`,`Message`,`ToField`,`CustomQuery`) VALUES"
				+ " (" + UID + ",'monthly','*','*','*','*','*','Dear {FirstName}, your points are waiting','Mobile',"
				+ "'SELECT `MobileNumber` AS `Mobile`,`FirstName` FROM `customers` WHERE `ID` IN (9741,9742) ORDER BY `ID`'),"
				+ " (" + UID + ",'next month','*','*','*','*','" + otherMonth + "','Not this month','','')");
		runSchedules(port, 2);
		String got = read(waitFor(log, "Dear Ken"));
		assertTrue(got.contains("SMS to=08035550041 from=Loyalty text=Dear Ada, your points are waiting"), got);
		assertTrue(got.contains("SMS to=08035550042 from=Loyalty text=Dear Ken, your points are waiting"), got);
		assertEquals(1, got.split("SMS to=08035550041").length - 1, got);
		assertFalse(got.contains("Not this month"), got);
		assertEquals(1, number("SELECT count(*) FROM `smsschedules` WHERE `DateTimeLastExecuted` IS NULL"));
	}

	@Test
	void mergedSmsJobsGoOutOnlyInLiveSmsModeAndOneBadJobDoesNotStopTheRest() throws Exception {
		int port = freePort();
		File log = startStandIn("SmsGatewayStandIn", port);
		user.setSetting("SMSAPIURL", "http://127.0.0.1:" + port + "/sms?to=[MOBILE]&from=[SENDER]&text=[MESSAGE]");
		user.setSetting("SMSSender", "FrontDesk");
		user.setSetting("SMSEnabled", "0");
		new BackgroundSmsTask(null, user, new ArrayList<>(List.of(new ColumnDef("08035550051", "Printed only")))).run();
		user.setSetting("SMSEnabled", "1");
		new BackgroundSmsTask(null, user, new ArrayList<>(List.of("not a job", new ColumnDef("08035550052", null),
				new ColumnDef("08035550053", "Late checkout approved")))).run();
		String got = read(waitFor(log, "Late checkout approved"));
		assertTrue(got.contains("SMS to=08035550053 from=FrontDesk text=Late checkout approved"), got);
		assertFalse(got.contains("Printed only") || got.contains("08035550052"), got);
	}

	@Test
	void aMailGoesOutWithItsAttachment() throws Exception {
		int port = freePort();
		Path folder = Files.createTempDirectory("storemail");
		startStandIn("SmtpStandIn", port, folder.toString());
		user.setSetting("MailHost", "127.0.0.1");
		user.setSetting("MailPort", String.valueOf(port));
		user.setSetting("MailUseSSL", "0");
		user.setSetting("MailUserName", "");
		user.setSetting("MailFrom", "shop@store.test");
		Path file = folder.resolveSibling(folder.getFileName() + "-invoice-42.txt");
		Files.writeString(file, "INVOICE 42 TOTAL 1700");
		StringBuilder out = new StringBuilder();
		assertTrue(ApplicationHelper.sendMail(db, user, 0, "ada@shop.test", "Your invoice", "<p>Invoice attached</p>",
				new String[] { "invoice", file.toString() }, true, false, 0, out), out.toString());
		List<Path> stored;
		try (var files = Files.list(folder)) {
			stored = files.toList();
		}
		assertEquals(1, stored.size());
		String mail = Files.readString(stored.get(0));
		assertTrue(mail.contains("Subject: Your invoice") && mail.contains("X-Envelope-To: <ada@shop.test>"), mail);
		assertTrue(mail.contains("multipart/mixed") && mail.contains("invoice-42.txt") && mail.contains("INVOICE 42 TOTAL 1700"), mail);
		Files.delete(file);
	}

	@Test
	void aCashierWhoseCashOfLastWeekIsNotBankedCannotSell() throws Exception {
		int cashier = 188;
		TestSupport.createUser(db, cashier, PASSWORD, ":12:14:");
		UserSession till = TestSupport.newUser();
		MockHttpSession tillSession = new MockHttpSession();
		TestSupport.login(tillSession, db, till, cashier, PASSWORD);
		String lastWeek = "UTC_DATE() - INTERVAL (DAYOFWEEK(UTC_DATE()) + 2) DAY";
		db.execute("DELETE FROM `receipts` WHERE `UserID`=" + cashier);
		db.execute("DELETE FROM `bankedcash` WHERE `UserID`=" + cashier);
		db.execute("DELETE FROM `invoicep` WHERE `UserID`=" + cashier);
		db.execute("INSERT INTO `receipts` (`PaymentMode`,`Amount`,`UserID`,`DateTime`) VALUES (0,500," + cashier + "," + lastWeek + ")");
		try {
			String[] quote = { "rpMode", "4", "customertype", "1", "CustomerID", "0", "Items", "1", "ItemsData", "0\n0\n1\n80\n0\n80\n0\nroom service_",
					"Total", "80", "Vat", "0", "VatRate", "0", "VatInclusive", "0", "Currency", "1", "Notes", "till 188" };
			String reply = TestSupport.render(new InvoicePWriteServlet(), TestSupport.form(tillSession, till, quote), db, till);
			assertTrue(reply.contains("You have not balanced/closed your account for last week") && reply.contains("Balance Difference: 500"), reply);
			assertEquals(0, number("SELECT count(*) FROM `invoicep` WHERE `UserID`=" + cashier));

			db.execute("INSERT INTO `bankedcash` (`Approved`,`FundSource`,`Amount`,`UserID`,`DateCashReceived`) VALUES (1,0,500," + cashier + "," + lastWeek + ")");
			till.setIntSetting("DailyBalanceChekked", 0);
			TestSupport.render(new InvoicePWriteServlet(), TestSupport.form(tillSession, till, quote), db, till);
			assertEquals(1, number("SELECT count(*) FROM `invoicep` WHERE `Notes`='till 188' AND `UserID`=" + cashier));
		} finally {
			db.execute("DELETE FROM `receipts` WHERE `UserID`=" + cashier);
			db.execute("DELETE FROM `bankedcash` WHERE `UserID`=" + cashier);
		}
	}

	@Test
	void aScheduleWithoutANumberDoesNotHoldBackTheNextOne() throws Exception {
		int port = freePort();
		File log = startStandIn("SmsGatewayStandIn", port);
		db.execute("DELETE FROM `smsschedules`");
		db.execute("INSERT INTO `smsschedules` (`UserID`,`Description`,`Min`,`Hou`,`Day`,`WeD`,`Mon`,`To`,`Message`,`ToField`,`CustomQuery`) VALUES"
				+ " (" + UID + ",'no number yet','*','*','*','*','*','','Opening hours changed','',''),"
				+ " (" + UID + ",'manager','*','*','*','*','*','08035550061','Stock count tonight','','')");
		runSchedules(port, 1);
		String got = read(waitFor(log, "Stock count tonight"));
		assertTrue(got.contains("SMS to=08035550061 from=Loyalty text=Stock count tonight"), got);
		assertEquals(1, number("SELECT count(*) FROM `smsschedules` WHERE `Description`='manager' AND `DateTimeLastExecuted` IS NOT NULL"));
	}

	@Test
	void aScheduleDueJustBeforeTheHourIsSentByTheRunAfterIt() throws Exception {
		db.execute("DELETE FROM `smsschedules` WHERE `Description`='end of shift'");
		db.execute("INSERT INTO `smsschedules` (`UserID`,`Description`,`Min`,`Hou`,`Day`,`WeD`,`Mon`,`To`,`Message`,`ToField`,`CustomQuery`) VALUES"
				+ " (" + UID + ",'end of shift','58','10','*','*','*','08035550062','Shift ends','','')");
		QueryResult schedule = db.query("SELECT * FROM `smsschedules` WHERE `Description`='end of shift'");
		schedule.next();
		ScheduledSmsTask task = new ScheduledSmsTask(TestSupport.CONFIG, 5, false, null);
		assertTrue(task.isDue(schedule, LocalDateTime.of(2026, 3, 2, 11, 1)));
		assertFalse(task.isDue(schedule, LocalDateTime.of(2026, 3, 2, 11, 4)));
		db.execute("DELETE FROM `smsschedules` WHERE `Description`='end of shift'");
	}
}
