package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Remainders of customers (point history), storefront and background tasks. */
public class RemaindersJobsTest {

	static final int UID = 961;
	static final String PASSWORD = "Remain#961";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":12:13:14:15:16:17:18:19:42:80:142:146:149:150:193:209:244:");
		db.execute("DELETE FROM `session`");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	String page(ApplicationServlet servlet, String... params) throws Exception {
		return TestSupport.render(servlet, TestSupport.form(session, user, params), db, user);
	}

	double number(String sql) throws Exception {
		QueryResult r = db.query(sql);
		assertTrue(r.next(), sql);
		return Double.parseDouble(r.getString(1));
	}

	void pointsCustomersAndStock() throws Exception {
		for (String t : new String[] {"pointslog", "customers", "stocks", "products", "warehouses"}) {
			db.execute("DELETE FROM `" + t + "` WHERE " + (t.equals("pointslog") ? "`CustomerID`" : "`ID`") + " in (9601,9602)");
		}
		db.execute("DELETE FROM `invoice` WHERE `CustomerID` in (9601,9602)");
		db.execute("INSERT INTO `customers` (`ID`,`Title`,`FirstName`,`MiddleName`,`LastName`,`MobileNumber`,`Email`,`CurrentBal`) VALUES (9601,'Mrs','Ada','','Points','','',0),(9602,'Mr','Bola','','Points','','',0)");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (9601,'Points Store',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (9601,'Gift Box','pcs','')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SellingPrice`,`UnitCostPrice`) VALUES (9601,9601,9601,50,500,300)");
		user.setSetting("PointAccuSystem", "1");
		user.setSetting("InvoiceToPointRate", "100=1");
	}

	String writeInvoice(String customer, double total) throws Exception {
		String item = "1\n9601\n1\n" + (total / 500) + "\n500\n0\n500\n0\n_";
		return page(new SalesInvoiceWriteServlet(), "rpMode", "4", "customertype", "1", "CustomerID", customer, "Items", "1", "ItemsData", item,
				"Total", String.valueOf(total), "TheTotal", String.valueOf(total), "Vat", "0", "VatRate", "0", "VatInclusive", "0", "Currency", "1",
				"Supplied", "1", "Paid", "0", "PointValueUsed", "1", "Notes", "points sale");
	}

	@Test
	void invoicesEarnPointsThatThePointHistoryShows() throws Exception {
		pointsCustomersAndStock();
		writeInvoice("9601", 1000);
		writeInvoice("9601", 1500);
		writeInvoice("9602", 500);
		assertEquals(25, number("SELECT `PointBal` FROM `customers` WHERE `ID`=9601"));
		assertEquals(25, number("SELECT max(`Balance`) FROM `pointslog` WHERE `CustomerID`=9601"));
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() - 86400000L));
		String tomorrow = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 2 * 86400000L));
		String history = page(new CustomerPointHistory(), "rpMode", "2", "CustomerID", "9601", "startDate", today, "stopDate", tomorrow);
		assertTrue(history.contains("Points=\"10.00\" Balance=\"10.00\" Value=\"1,000.00\""), history);
		assertTrue(history.contains("Points=\"15.00\" Balance=\"25.00\" Value=\"1,500.00\""), history);
		assertTrue(history.contains("TotalTransactions=\"2") && history.contains("TotalCredit=\"25.00\"") && history.contains("BalanceC_O=\"25.00\""), history);
		assertTrue(page(new CustomerPointHistory(), "rpMode", "2", "CustomerID", "").contains("not specified"));
	}

	@Test
	void thePointHistoryBringsTheEarlierBalanceForward() throws Exception {
		pointsCustomersAndStock();
		db.execute("INSERT INTO `pointslog` (`DateTime`,`DateTime_`,`CustomerID`,`InvoiceID`,`PType`,`Points`,`Balance`,`Rate1`,`Rate2`) VALUES"
				+ " ('2030-01-05','10:00:00',9601,1,1,10,10,1,100),('2030-01-06','10:00:00',9601,2,1,15,25,1,100)");
		String history = page(new CustomerPointHistory(), "rpMode", "2", "CustomerID", "9601", "startDate", "2030-02-01", "stopDate", "2030-02-28");
		assertTrue(history.contains("baalancebroughtforward=\"25.00\"") && history.contains("BalanceC_O=\"25.00\""), history);
	}

	@Test
	void aRevertedInvoiceTakesItsPointsBack() throws Exception {
		pointsCustomersAndStock();
		writeInvoice("9601", 1000);
		writeInvoice("9601", 1500);
		String first = String.valueOf((long) number("SELECT min(`ID`) FROM `invoice` WHERE `CustomerID`=9601"));
		String page = page(new CustomerTransRevertServlet(), "rpMode", "4", "ID", first, "revertinvoice", "1", "Reason", "wrong customer");
		assertEquals(0, number("SELECT count(*) FROM `pointslog` WHERE `InvoiceID`=" + first), page);
		assertEquals(15, number("SELECT `PointBal` FROM `customers` WHERE `ID`=9601"));
		assertEquals(15, number("SELECT `Balance` FROM `pointslog` WHERE `CustomerID`=9601"));
	}

	@Test
	void aBookingDraggedInTheCalendarKeepsItsNewTime() throws Exception {
		TestSupport.createUser(db, UID, PASSWORD, ":161:162:");
		TestSupport.login(session, db, user, UID, PASSWORD);
		db.execute("DELETE FROM `servicebooking` WHERE `ID` in (9601,9602)");
		db.execute("INSERT INTO `servicebooking` (`ID`,`LocationID`,`StaffID`,`DateAppointment`,`DateAppointment_`,`DurationMinutes`) VALUES"
				+ " (9601,1," + UID + ",'2030-03-10','09:30:00',45),(9602,1," + UID + ",'2030-03-11','08:00:00',30)");
		page(new ServiceBookingChartServlet(), "rpMode", "5", "_noUI", "1", "ID", "9601", "dt", "2030-03-15T14:15:00", "dm", "90");
		QueryResult r = db.query("SELECT `DateAppointment`,`DateAppointment_`,`DurationMinutes` FROM `servicebooking` WHERE `ID`=9601");
		assertTrue(r.next());
		assertEquals("2030-03-15 14:15:00 90", r.getString(1) + " " + r.getString(2) + " " + r.getString(3));
		assertEquals(1, number("SELECT count(*) FROM `servicebooking` WHERE `ID`=9602 AND `DateAppointment_`='08:00:00'"));
	}

	/** the public storefront page at /s/9601/{path}, its request kept for the attributes the store templates read */
	org.springframework.mock.web.MockHttpServletRequest store;

	String storefront(String path, String... params) throws Exception {
		store = TestSupport.form(session, user, params);
		store.setPathInfo("/9601/" + path);
		return TestSupport.render(new StorefrontServlet(), store, db, user);
	}

	@Test
	void theStorefrontCartCountsItemsAndRefusesSpamOrders() throws Exception {
		db.execute("DELETE FROM `storefront_config` WHERE `s_configid`=9601");
		db.execute("INSERT INTO `storefront_config` (`s_configid`,`s_Template`,`s_UserID`) VALUES (9601,1," + UID + ")");
		String cart = storefront("addtocart", "psid", "p9601", "qty", "2", "price", "500");
		assertTrue(cart.startsWith("2,") && cart.endsWith("1000"), cart);
		cart = storefront("addtocart", "psid", "p9602", "qty", "2", "price", "300");
		assertTrue(cart.startsWith("4,") && cart.endsWith("1600"), cart);
		cart = storefront("updatecart", "psid", "p9601", "qty", "1", "price", "500");
		assertTrue(cart.startsWith("3,") && cart.endsWith("1100"), cart);
		assertEquals("p9601,p9602 1,2", user.getValue("s_cart_items") + " " + user.getValue("s_cart_qtys"));
		storefront("placeorder", "FirstName", "Visit www.casino.test", "LastName", "Obi", "poption", "2");
		assertTrue(user.getErrorMessage().contains("spammy words"), user.getErrorMessage());
		assertEquals("p9601,p9602", user.getValue("s_cart_items"));
		user.clearError();
		storefront("dologin", "email", "nobody@shop.test", "password", "x");
		assertTrue(user.getErrorMessage().contains("Either email or password is invalid"), user.getErrorMessage());
	}
}
