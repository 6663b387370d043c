package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Sales audit: summaries checked on their figures, and the visual writer's discount rules. */
public class SalesAuditJobsTest {

	static final int UID = 953;
	static final String PASSWORD = "SalesA#123";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":12:13:14:15:16:17:18:19:33:40:41:42:53:54:87:105:146:149:150:193:209:229:230:244:");
		db.execute("DELETE FROM `session`");
		TestSupport.login(session, db, user, UID, PASSWORD);
		for (String t : new String[] { "invoice", "productsitems", "servicesitems", "invoicep", "productsitemsp", "servicesitemsp", "receipts", "special_discounts" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `customers` WHERE `ID` in (7801,7802)");
		db.execute("DELETE FROM `services` WHERE `ID` in (7811,7812)");
		db.execute("DELETE FROM `products` WHERE `ID`=7821");
		db.execute("DELETE FROM `stocks` WHERE `ID`=7831");
		db.execute("DELETE FROM `warehouses` WHERE `ID`=7841");
		db.execute("INSERT INTO `customers` (`ID`,`Title`,`FirstName`,`MiddleName`,`LastName`,`MobileNumber`,`Email`,`CurrentBal`) VALUES (7801,'Mrs','Ada','','Okafor','','',0),(7802,'Mr','Bola','','Ade','','',0)");
		db.execute("INSERT INTO `services` (`ID`,`Name`,`Price`) VALUES (7811,'Hair Cut',300),(7812,'Manicure',500)");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (7841,'Salon Store',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (7821,'Hair Oil','btl','')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SellingPrice`,`UnitCostPrice`) VALUES (7831,7821,7841,40,250,100)");
	}

	static String item(int type, int id, double qty, double price) {
		return type + "\n" + id + "\n1\n" + qty + "\n" + price + "\n0\n" + price + "\n0\n_";
	}

	String render(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	String write(ApplicationServlet page, String customer, double total, String... items) throws Exception {
		return render(page, "rpMode", "4", "customertype", "1", "CustomerID", customer,
				"Items", String.valueOf(items.length), "ItemsData", String.join("\n", items), "Total", String.valueOf(total), "TheTotal", String.valueOf(total),
				"Vat", "0", "VatRate", "0", "VatInclusive", "0", "Currency", "1", "Supplied", "1", "Paid", "0", "Notes", "to " + customer);
	}

	/** Ada: two hair cuts and a bottle of oil; Bola: a hair cut and a manicure; proformas of 2 and 3 bottles */
	void sales() throws Exception {
		write(new SalesInvoiceWriteServlet(), "7801", 850, item(0, 7811, 2, 300), item(1, 7831, 1, 250));
		write(new SalesInvoiceWriteServlet(), "7802", 800, item(0, 7811, 1, 300), item(0, 7812, 1, 500));
		write(new InvoicePWriteServlet(), "7801", 500, item(1, 7831, 2, 250));
		write(new InvoicePWriteServlet(), "7802", 750, item(1, 7831, 3, 250));
	}

	@Test
	void renderedServicesSummedPerServiceAcrossInvoices() throws Exception {
		sales();
		String page = render(new SalesInvoiceItemsSummary(), "rpMode", "1", "DateObject", "-1");
		assertTrue(page.contains("<td>Hair Cut</td><td>3.0</td><td>900.0</td>") && page.contains("<td>Manicure</td><td>1.0</td><td>500.0</td>"), page);
		assertTrue(page.contains("<th  >4.0</th><th>1400.0</th>"), page);
		page = render(new InvoiceViewServlet(), "rpMode", "1", "DateObject", "-1");
		assertTrue(page.contains("Sum (Total): USD 1,650.00"), page);
	}

	@Test
	void proformaProductsSummedAcrossProformas() throws Exception {
		sales();
		String page = render(new SalesInvoiceViewItemsServlet(), "rpMode", "1", "DateObject", "-1");
		assertTrue(page.contains("<td>Hair Oil</td><td>5 btl</td><td>1250.0</td>"), page);
		page = render(new SalesInvoiceViewServlet(), "rpMode", "1", "DateObject", "-1");
		assertTrue(page.contains("Sum (Total): &#36; 1,250.00"), page);
	}

	/** the writers hand the active special (item) discounts to the cart's total; one without dates has no bounds (0) */
	@Test
	void writersCarryTheActiveSpecialDiscountsOnly() throws Exception {
		render(new SpecialDiscountEditServlet(), "rpMode", "4", "Discount", "7%", "MinimumAmount", "1000", "Desc", "any day");
		render(new SpecialDiscountEditServlet(), "rpMode", "4", "Discount", "60", "MinimumAmount", "500", "Desc", "new year", "startDate", "2030-01-01", "stopDate", "2030-01-31");
		render(new SpecialDiscountEditServlet(), "rpMode", "4", "Discount", "9%", "MinimumAmount", "100", "Desc", "withdrawn");
		QueryResult r = db.query("SELECT `ID` FROM `special_discounts` WHERE `Desc`='withdrawn'");
		assertTrue(r.next());
		render(new SpecialDiscountEditServlet(), "rpMode", "4", "ID", r.getString("ID"), "Status", "0", "Discount", "9%", "MinimumAmount", "100", "Desc", "withdrawn");
		db.execute("DELETE FROM `special_items_discounts`");
		render(new SpecialItemDiscountEdit(), "rpMode", "4", "Discount", "5%", "Desc", "oil promo", "ItemType", "1", "ItemIDS", "7831", "MinimumQty", "2");
		user.setSetting("SpecialDiscountAllowed", "1");
		user.setSetting("AllowItemDiscountsOnWrite", "1");
		for (ApplicationServlet writer : new ApplicationServlet[] { new SalesInvoiceWriteServlet(), new SalesInvoiceWriteVisualServlet() }) {
			String page = render(writer);
			assertTrue(page.contains("'StartDate':0") && page.contains("'Discount':'7%'"), page);
			assertTrue(page.contains("'StartDate':20300101") && page.contains("'Discount':'60'"), page);
			assertFalse(page.contains("'Discount':'9%'"), page);
			assertTrue(page.contains("'MinimumQty':2,'ItemType':1,'ItemIDS':',7831,','Discount':'5%'"), page);
		}
	}
}
