package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * The reference rows the program reads by number ship with it (accounts 19 and 20, payment
 * gateways 1-4, the daily report item's loader), and a store order's gateway reply columns start empty.
 */
public class ReferenceRowsTest {

	static final int UID = 2424;
	static final String PASSWORD = "Rows#2424";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":12:14:18:52:145:191:255:508:509:510:511:512:513:514:515:516:");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	String page(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	int account(String code, String name, int type) throws Exception {
		page(new AccountCreateServlet(), "rpMode", "4", "Code", code, "Name", name, "AccountType", String.valueOf(type));
		QueryResult rs = db.query("SELECT `ID` FROM `accounts` WHERE `Code`='" + code + "'");
		assertTrue(rs.next(), code);
		return rs.getInt("ID");
	}

	void journal(int debit, int debitBase, int credit, int creditBase, String amount, String date) throws Exception {
		page(new AccountJournalWriteServlet(), "rpMode", "4", "ValueDate", date, "Description", "reference rows", "TransactionAmount", amount,
				"accid[]", String.valueOf(debit), "accid[]", String.valueOf(credit), "accid[]", "", "accidtype[]", String.valueOf(debitBase), "accidtype[]", String.valueOf(creditBase),
				"accidtype[]", "", "DR[]", amount, "DR[]", "", "DR[]", "", "CR[]", "", "CR[]", amount, "CR[]", "");
	}

	/** a product of the store in stock on its own shelf */
	void product() throws Exception {
		db.execute("DELETE FROM `products` WHERE `ID`=2411");
		db.execute("DELETE FROM `stocks` WHERE `ID`=2421");
		db.execute("DELETE FROM `warehouses` WHERE `ID`=2431");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (2431,'Porch',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (2411,'Rope Hammock','pcs','')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SellingPrice`,`UnitCostPrice`) VALUES (2421,2411,2431,5,900,400)");
	}

	@Test
	void theFirstAccountGetsId21AndTheCashFlowShowsNoDisposal() throws Exception {
		// a fresh chart of accounts: the shipped accounts only, numbering on from them
		for (String t : new String[] { "account_journal", "account_entries", "account_bal", "account_netincome" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `accounts` WHERE `ID` NOT IN (1,2,3,4,5,6,15,16,19,20)");
		db.execute("ALTER TABLE `accounts` AUTO_INCREMENT=1");
		int cash = account("2401", "Till", 6);
		assertEquals(21, cash);
		account("2402", "Savings", 6);
		int sales = account("2403", "Sales", 14);
		int rent = account("2404", "Rent", 11);
		journal(cash, 1, sales, 3, "500", "2024-04-02");
		journal(rent, 5, cash, 1, "200", "2024-04-05");
		String flow = TestSupport.render(new AccountCashFlowServlet(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-04-01", "stopDate", "2024-04-30"), db, user)
				.replaceAll("<[^>]*>", "|").replaceAll("\\|+", "|");
		assertTrue(flow.contains("|Net Income: |300.00|") && flow.contains("|Net Change in Cash: |300.00|"), flow);
		assertFalse(flow.contains("Disposal"), flow);
	}

	@Test
	void theShippedGatewaysAreListedAndOneSwitchedOnIsOfferedAtCheckout() throws Exception {
		db.execute("UPDATE `payment_gateways` SET `Status`=0 WHERE `Gw_No`=1");
		String list = page(new PaymentGatewayListServlet());
		for (String name : new String[] { "Pay on Delivery", "Bank Transfer", "Paystack", "Flutterwave" }) {
			assertTrue(list.contains(name), list);
		}
		page(new PaymentGatewayEditServlet(), "rpMode", "5", "Gw_No", "1", "Status", "1", "Name", "Pay on Delivery", "SKey", "", "PKey", "",
				"Desc", "cash to the rider", "Instruction", "");
		// the public store's checkout, with one item in the cart
		db.execute("DELETE FROM `storefront_config` WHERE `s_configid`=2405");
		db.execute("INSERT INTO `storefront_config` (`s_configid`,`s_Template`,`s_UserID`,`s_ShowItemPrice`,`s_AllowItemOrderPlacement`) VALUES (2405,1," + UID + ",1,1)");
		product();
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), "/");
		webapp.setParentLoaderPriority(true);
		webapp.addServletContainerInitializer(new JettyJasperInitializer());
		webapp.addServlet(StorefrontJobsTest.StorefrontBehindLicence.class, "/s/*");
		server.setHandler(webapp);
		server.start();
		try {
			String site = "http://127.0.0.1:" + connector.getLocalPort() + "/s/2405/";
			HttpClient visitor = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			visitor.send(HttpRequest.newBuilder(URI.create(site + "addtocart")).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("psid=p2411&qty=1&price=900")).build(), HttpResponse.BodyHandlers.ofString());
			String checkout = visitor.send(HttpRequest.newBuilder(URI.create(site + "checkout")).build(), HttpResponse.BodyHandlers.ofString()).body();
			assertTrue(checkout.contains("name=\"poption\" value=\"1\"") && checkout.contains("Pay on Delivery <small>cash to the rider</small>"), checkout);
		} finally {
			server.stop();
		}
	}

	@Test
	void aStoreOrdersThankYouPageShowsNoNullForTheGatewayReply() throws Exception {
		// the walk-in customer (ID 0) the order of a visitor without account goes to
		db.execute("INSERT IGNORE INTO `customers` (`ID`,`FirstName`) VALUES (2490,'Walk In')");
		db.execute("UPDATE IGNORE `customers` SET `ID`=0 WHERE `ID`=2490");
		db.execute("DELETE FROM `customers` WHERE `ID`=2490");
		db.execute("DELETE FROM `storefront_config` WHERE `s_configid`=2406");
		db.execute("INSERT INTO `storefront_config` (`s_configid`,`s_Template`,`s_UserID`) VALUES (2406,1," + UID + ")");
		product();
		MockHttpServletRequest store = null;
		for (String[] step : new String[][] { { "addtocart", "psid", "p2411", "qty", "1", "price", "900" }, { "placeorder", "FirstName", "Ike", "LastName", "Obi",
				"Address", "3 Creek Road", "MobileNumber", "08030002424", "Email", "ike@shop.test", "Order_Notes", "reference rows order", "poption", "2" } }) {
			store = TestSupport.form(session, user, java.util.Arrays.copyOfRange(step, 1, step.length));
			store.setPathInfo("/2406/" + step[0]);
			ApplicationHelper.applyDebugFlag(store, db, user);
			TestSupport.render(new StorefrontServlet(), store, db, user);
		}
		String thanks = String.valueOf(store.getAttribute("pagecontent"));
		assertTrue(thanks.contains("Payment Status:</td><td></td>") && thanks.contains("Payment Ref Number:</td><td></td>"), thanks);
	}

	@Test
	void theDailyReportMailCarriesThePeriodicFinancialSummary() throws Exception {
		int port = StorefrontOrderJobsTest.freePort();
		Path folder = Files.createTempDirectory("referencerowsmail");
		File log = folder.resolveSibling(folder.getFileName() + ".log").toFile();
		Process smtp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmtpStandIn.java", String.valueOf(port), folder.toString())
				.redirectErrorStream(true).redirectOutput(log).start();
		db.execute("DELETE FROM `depts` WHERE `ID`=2424");
		db.execute("INSERT INTO `depts` (`ID`,`Name`) VALUES (2424,'Books')");
		db.execute("UPDATE `staff` SET `ExMail`='books24@shop.test', `DeptID`=2424 WHERE `ID`=" + UID);
		page(new UserSettingsEdit(), "rpMode", "5", "DailyReportItems[]", "2");
		// today's debit journal of 730 on a customer
		db.execute("DELETE FROM `customers` WHERE `ID`=2424");
		db.execute("DELETE FROM `journals` WHERE `CustomerID`=2424");
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`) VALUES (2424,'Ada')");
		page(new JournalWriteServlet(), "rpMode", "4", "CustomerID", "2424", "Amount", "730", "Type", "0", "Remarks", "reference rows", "Currency", "" + user.currencyId());
		QueryResult rs = db.query("SELECT UTC_DATE()");
		rs.next();
		String today = rs.getString(1);
		db.execute("UPDATE `companypref` SET `MailEnabled`=1, `MailDailyReportEnabled`=1, `MailPort`=" + port + ", `MailUseSSL`=0, `MailProvider`=0, `MailUserName`='reports@shop.test' WHERE `ConfigID`=1");
		try {
			StorefrontOrderJobsTest.waitFor(log, "127.0.0.1:");
			MockHttpServletRequest request = new MockHttpServletRequest(BackgroundTasksJobsTest.containerOf(PeriodicSummaryDetailsServlet2.class), "POST", "/DailyReportsMailer");
			request.setSession(session);
			request.addHeader("User-Agent", "JUnit");
			request.setAttribute("SessionID", session.getId());
			request.addParameter("startDate", today);
			request.addParameter("stopDate", today);
			String reply = TestSupport.render(new DailyReportsMailer(), request, db, user);
			String html = null;
			for (File f : folder.toFile().listFiles()) {
				javax.mail.internet.MimeMessage m = new javax.mail.internet.MimeMessage(null, new java.io.FileInputStream(f));
				if (m.getAllRecipients()[0].toString().equals("books24@shop.test")) {
					Object body = m.getContent();
					html = String.valueOf(body instanceof javax.mail.Multipart ? ((javax.mail.Multipart) body).getBodyPart(0).getContent() : body);
				}
			}
			assertTrue(html != null, reply + StorefrontOrderJobsTest.read(log));
			html = html.replaceAll("<[^>]*>", "|").replaceAll("\\s*\\|[\\s|]*", "|");
			assertTrue(html.contains("|Periodic Financial Summary|Financial details for the specified duration|Date|"), html);
			// the day's row: its debit journals column holds the day's debits, the 730 among them
			rs = db.query("SELECT sum(`Amount`) AS `D` FROM `journals` WHERE `Type`=0 AND `DateTime`=UTC_DATE() AND `LocationID`=1");
			rs.next();
			String debits = String.format("USD %,.2f", rs.getDouble("D"));
			assertTrue(rs.getDouble("D") >= 730 && java.util.regex.Pattern.compile("\\|" + today + "\\|(USD [0-9.,]+\\|){6}" + debits + "\\|").matcher(html).find(), debits + html);
		} finally {
			smtp.destroy();
			db.execute("UPDATE `companypref` SET `MailEnabled`=0, `MailDailyReportEnabled`=0, `MailPort`=2525, `MailUserName`='' WHERE `ConfigID`=1");
		}
	}
}
