package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The public storefront (/s/ID/...) in a servlet container with the JSP engine: its router forwards to the page
 * templates the webapp ships (WEB-INF/store/t1), as a visitor without a staff login uses them.
 */
public class StorefrontJobsTest {

	static final int OWNER = 2001;
	static final int STORE = 9801;
	static Server server;
	static String site;

	/** the storefront as handleRequest runs it after the licence check: session user, connection, page preparation, renderPage */
	public static class StorefrontBehindLicence extends HttpServlet {
		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
			UserSession user = ApplicationHelper.getSessionUser(request.getSession(true));
			request.setAttribute("SessionID", request.getSession().getId());
			user.sessionId = request.getSession().getId();
			user.config = TestSupport.CONFIG;
			if (user.contextPath.isEmpty()) {
				user.contextPath = ApplicationHelper.resolveContextPath(getServletContext(), "");
			}
			DbConnection db = ApplicationHelper.openConnection(user);
			try {
				ApplicationHelper.preparePage(request, response, db, user);
				ApplicationHelper.applyDebugFlag(request, db, user);
				new StorefrontServlet().renderPage(request, response, db, user);
			} catch (AbortException e) {
				// the page ended its answer
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				ApplicationHelper.closeOutput(request, response.getWriter(), db, "store");
			}
		}
	}

	@BeforeAll
	static void startContainer() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), "/");
		webapp.setParentLoaderPriority(true);
		webapp.addServletContainerInitializer(new JettyJasperInitializer());
		webapp.addServlet(StorefrontBehindLicence.class, "/s/*");
		server.setHandler(webapp);
		server.start();
		site = "http://127.0.0.1:" + connector.getLocalPort() + "/s/" + STORE + "/";
	}

	@AfterAll
	static void stopContainer() throws Exception {
		server.stop();
	}

	DbConnection db;
	HttpClient visitor;

	@BeforeEach
	void setUp() throws Exception {
		db = TestSupport.open(TestSupport.newUser());
		// the store's attached user holds the privileges of the jobs an order runs: register a customer (3), write a quotation and an invoice
		TestSupport.createUser(db, OWNER, "Owner#2001", ":3:12:14:");
		db.execute("DELETE FROM `storefront_config` WHERE `s_configid`=" + STORE);
		db.execute("INSERT INTO `storefront_config` (`s_configid`,`s_Template`,`s_UserID`,`s_StoreName`,`s_ShowItemPrice`,`s_AllowItemOrderPlacement`,"
				+ "`s_AllowCustomerRegLogin`) VALUES (" + STORE + ",1," + OWNER + ",'Corner Tea Shop',1,1,1)");
		db.execute("DELETE FROM `products` WHERE `ID` IN (9811,9812)");
		db.execute("DELETE FROM `stocks` WHERE `ID` IN (9821,9822)");
		db.execute("DELETE FROM `warehouses` WHERE `ID`=9831");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (9831,'Tea Shelf',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Description`,`Measure`) VALUES (9811,'Green Tea Caddy','Loose leaf, 250 g','tin'),(9812,'Clay Teapot','Holds four cups','pcs')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SellingPrice`,`UnitCostPrice`) VALUES (9821,9811,9831,30,1500,900),(9822,9812,9831,5,4200,2500)");
		db.execute("DELETE FROM `payment_gateways` WHERE `Gw_No` IN (2,3,4)");
		db.execute("INSERT INTO `payment_gateways` (`Gw_No`,`Status`,`Name`,`SKey`,`PKey`,`Instruction`) VALUES (2,1,'Bank Transfer',NULL,NULL,'Pay into account 0123 at Tea Bank')"
				+ ",(3,1,'Card (Paystack)','sk_test','pk_test',NULL),(4,1,'Card (Flutterwave)','sk_test','pk_test',NULL)");
		db.execute("DELETE FROM `customers` WHERE `Email` IN ('tea.visitor@shop.test','card.visitor@shop.test')");
		// the walk-in customer (ID 0) that the order of a visitor without account goes to, as a first start has it
		db.execute("INSERT IGNORE INTO `customers` (`ID`,`FirstName`) VALUES (9890,'Walk In')");
		db.execute("UPDATE IGNORE `customers` SET `ID`=0 WHERE `ID`=9890");
		db.execute("DELETE FROM `customers` WHERE `ID`=9890");
		visitor = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	int number(String sql) throws Exception {
		QueryResult rs = db.query(sql);
		return rs.next() ? rs.getInt(1) : 0;
	}

	HttpResponse<String> get(String path) throws Exception {
		return visitor.send(HttpRequest.newBuilder(URI.create(site + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<String> post(String path, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		return visitor.send(HttpRequest.newBuilder(URI.create(site + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void aVisitorBrowsesOrdersTwoItemsRegistersPaysByBankTransferAndSeesTheOrder() throws Exception {
		String index = get("index").body();
		assertTrue(index.contains("Corner Tea Shop") && index.contains("Green Tea Caddy") && index.contains("USD1,500.00")
				&& index.contains("Clay Teapot") && index.contains("USD4,200.00"), index);
		String product = get("product/p9812").body();
		assertTrue(product.contains("Clay Teapot") && product.contains("Holds four cups") && product.contains("USD4,200.00")
				&& product.contains("name=\"psid\" value=\"p9812\""), product);

		assertEquals("2,USD3000", post("addtocart", "psid", "p9811", "qty", "2", "price", "1500").body());
		assertEquals("3,USD7200", post("addtocart", "psid", "p9812", "qty", "1", "price", "4200").body());
		String cart = get("cart").body();
		assertTrue(cart.contains("Green Tea Caddy") && cart.contains("Clay Teapot") && cart.contains("USD7,200.00"), cart);
		String checkout = get("checkout").body();
		assertTrue(checkout.contains("name=\"createaccount\"") && checkout.contains("Bank Transfer") && checkout.contains("USD7,200.00"), checkout);

		String thanks = post("placeorder", "FirstName", "Tea", "LastName", "Visitor", "Address", "4 Leaf Lane", "MobileNumber", "08030002001",
				"Email", "tea.visitor@shop.test", "Order_Notes", "leave at the door", "createaccount", "1", "Password", "Leaf#2001", "poption", "2").body();
		int customer = number("SELECT `ID` FROM `customers` WHERE `Email`='tea.visitor@shop.test' AND `Password`=sha1(sha1('Leaf#2001'))");
		int proforma = number("SELECT `ID` FROM `invoicep` WHERE `Notes`='leave at the door' AND `Total`=7200 AND `CustomerID`=" + customer);
		assertTrue(customer > 0 && proforma > 0, thanks);
		assertEquals(2, number("SELECT count(*) FROM `productsitemsp` WHERE `PInvoiceID`=" + proforma));
		int order = number("SELECT `SN` FROM `online_payments` WHERE `Status`=0 AND `Amount`=7200 AND `QuotationID`=" + proforma + " AND `CustomerID`=" + customer);
		assertTrue(order > 0);
		assertTrue(thanks.contains("Pay into account 0123 at Tea Bank") && thanks.contains("<strong class=\"order\">" + proforma + "</strong>"), thanks);

		String orders = get("vieworders").body();
		assertTrue(orders.contains("<td>" + order + "</td>") && orders.contains("Site Order No:" + proforma) && orders.contains("USD7,200.00")
				&& orders.contains("Not paid") && orders.contains("transactiondetails/0/" + proforma), orders);
		assertTrue(get("cart").body().contains("Your cart is empty"));
	}

	@Test
	void aCheckoutOrAnOrderWithAnEmptyCartGoesBackToTheCart() throws Exception {
		int before = number("SELECT count(*) FROM `invoicep`");
		String checkout = get("checkout").body();
		assertTrue(checkout.contains("Your cart is empty") && !checkout.contains("placeorder"), checkout);
		String order = post("placeorder", "FirstName", "Tea", "Email", "tea.visitor@shop.test", "poption", "2").body();
		assertTrue(order.contains("Your cart is empty"), order);
		assertEquals(before, number("SELECT count(*) FROM `invoicep`"));
	}

	@Test
	void aCardCheckoutRunsToTheGatewaysUnpaidAnswerAndLeavesTheOrderUnpaid() throws Exception {
		int port = StorefrontOrderJobsTest.freePort();
		File log = File.createTempFile("payment-standin", ".log");
		Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PaymentGatewayStandIn.java", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(log).start();
		QueryResult rs = db.query("SELECT `PaystackAPIURL`,`RaveAPIURL` FROM `companypref` WHERE `ConfigID`=1");
		rs.next();
		String paystack = rs.getString(1), rave = rs.getString(2);
		try {
			StorefrontOrderJobsTest.waitFor(log, "127.0.0.1:");
			db.execute("UPDATE `companypref` SET `PaystackAPIURL`='http://127.0.0.1:" + port + "', `RaveAPIURL`='http://127.0.0.1:" + port + "' WHERE `ConfigID`=1");
			String[][] gateways = { { "3", "The transaction was not completed" }, { "4", "99-Not paid" } };
			for (String[] gateway : gateways) {
				post("addtocart", "psid", "p9811", "qty", "1", "price", "1500");
				HttpResponse<String> sent = post("placeorder", "FirstName", "Card", "LastName", "Visitor", "Address", "9 Card Road", "MobileNumber", "08030002002",
						"Email", "card.visitor@shop.test", "Order_Notes", "card " + gateway[0], "poption", gateway[0]);
				int order = number("SELECT `SN` FROM `online_payments` WHERE `gw_no`=" + gateway[0] + " AND `Amount`=1500 AND `QuotationID`="
						+ "(SELECT max(`ID`) FROM `invoicep` WHERE `Notes`='card " + gateway[0] + "')");
				// the checkout sends the visitor to the gateway's payment page, which takes no payment
				assertEquals(302, sent.statusCode(), sent.body());
				String payPage = sent.headers().firstValue("Location").orElse("");
				assertEquals("http://127.0.0.1:" + port + "/pay/SO_" + order, payPage);
				assertTrue(visitor.send(HttpRequest.newBuilder(URI.create(payPage)).build(), HttpResponse.BodyHandlers.ofString()).body().contains("nothing was paid"));
				// the gateway sends the visitor back; the store asks the gateway and is told: not paid
				String result = get("pay_finished?orderid=" + order + "&reference=SO_" + order).body();
				assertTrue(result.contains("Payment not yet complete!") && result.contains(gateway[1]), result);
				assertEquals(0, number("SELECT `Status` FROM `online_payments` WHERE `SN`=" + order));
				assertEquals(0, number("SELECT `InvoiceID` FROM `online_payments` WHERE `SN`=" + order));
			}
			String got = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
			assertTrue(got.contains("POST /transaction/initialize -> unpaid") && got.contains("GET /transaction/verify/")
					&& got.contains("/hosted/pay -> unpaid") && got.contains("/api/v2/verify -> unpaid"), got);
		} finally {
			standIn.destroy();
			db.execute("UPDATE `companypref` SET `PaystackAPIURL`=" + (paystack == null ? "NULL" : "'" + paystack + "'")
					+ ", `RaveAPIURL`=" + (rave == null ? "NULL" : "'" + rave + "'") + " WHERE `ConfigID`=1");
		}
	}
}
