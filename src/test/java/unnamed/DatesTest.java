package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * What is entered today shows in the views whose dates are left at their default (today
 * to today), and the views show the entry's own time.
 */
public class DatesTest {

	static final int UID = 1818;
	static final String PASSWORD = "Dates#1818";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":3:4:5:10:12:14:15:18:21:42:49:80:107:108:109:110:111:244:246:247:");
		db.execute("DELETE FROM `act_log` WHERE `UserID`=" + UID);
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	private String page(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.request(session, params), db, user);
	}

	private int id(String sql) throws Exception {
		QueryResult row = db.query(sql);
		assertTrue(row.next(), sql);
		return row.getInt("ID");
	}

	@Test
	void supplierLedgerShowsTodaysJournal() throws Exception {
		db.execute("DELETE FROM `suppliers` WHERE `MobileNumber`='07018180001'");
		TestSupport.render(new SupplierCreateServlet(), TestSupport.form(session, user, "rpMode", "4", "ContactName", "Sam Stock",
				"CompanyName", "Dates Timber", "Address", "4 Wharf Street", "State_Region", "Lagos", "Country", "Nigeria",
				"MobileNumber", "07018180001", "Email", "timber@example.com"), db, user);
		int supplier = id("SELECT `ID` FROM `suppliers` WHERE `MobileNumber`='07018180001'");
		String reply = TestSupport.render(new SupplierJournalWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "SupplierID", "" + supplier,
				"Amount", "250", "Type", "1", "Remarks", "Boards returned today", "Currency", "" + user.currencyId(), "directjounaltentry", "0"), db, user);
		String ledger = page(new SupplierLedgerServlet(), "rpMode", "1", "SupplierID", "" + supplier);
		assertTrue(ledger.contains("Boards returned today"), reply + ledger);
		assertTrue(ledger.contains("Total Transactions:</td><td class=\"bold\" >1<"), ledger);
	}

	@Test
	void customerLedgerShowsTodaysJournal() throws Exception {
		db.execute("DELETE FROM `customers` WHERE `MobileNumber`='08018180001'");
		TestSupport.render(new CustomerCreateServlet(), TestSupport.form(session, user, "rpMode", "4", "CustName", "Dora Dates",
				"MobileNumber", "08018180001", "Email", "dora@example.com", "Address", "1 Main Road", "Sex", "F"), db, user);
		int customer = id("SELECT `ID` FROM `customers` WHERE `MobileNumber`='08018180001'");
		String reply = TestSupport.render(new JournalWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "CustomerID", "" + customer,
				"Amount", "75", "Type", "0", "Remarks", "Charge made today", "Currency", "" + user.currencyId()), db, user);
		String ledger = page(new CustomerLedgerServlet(), "rpMode", "1", "CustomerID", "" + customer);
		assertTrue(ledger.contains("Charge made today"), reply + ledger);
		assertTrue(ledger.contains("Total Transactions:</td><td class=\"bold\" >1<"), ledger);
	}

	@Test
	void mostActiveUsersCountTodaysLogin() throws Exception {
		String top = page(new TopPerformanceServlet(), "rpMode", "1", "Top", "1000");
		assertTrue(top.contains("<tr><td>" + UID + "</td><td>Test User" + UID + "</td>"), top);
	}

	@Test
	void proformaViewsShowItsOwnTimeAndNoTimeAsValidTill() throws Exception {
		db.execute("DELETE FROM `customers` WHERE `MobileNumber`='08018180002'");
		db.execute("DELETE FROM `stocks` WHERE `ID`=18321");
		db.execute("DELETE FROM `products` WHERE `ID`=18311");
		db.execute("DELETE FROM `warehouses` WHERE `ID`=18331");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (18331,'Dates Store',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (18311,'Dated Pen','pcs','')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SellingPrice`,`UnitCostPrice`) VALUES (18321,18311,18331,50,150,100)");
		TestSupport.render(new CustomerCreateServlet(), TestSupport.form(session, user, "rpMode", "4", "CustName", "Quinn Quote",
				"MobileNumber", "08018180002", "Email", "quinn@example.com", "Address", "2 Main Road", "Sex", "F"), db, user);
		int customer = id("SELECT `ID` FROM `customers` WHERE `MobileNumber`='08018180002'");
		String reply = TestSupport.render(new InvoicePWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "customertype", "1",
				"CustomerID", "" + customer, "Items", "1", "ItemsData", "1\n18321\n1\n2\n150\n0\n150\n0\n_", "Total", "300", "TheTotal", "300",
				"Vat", "0", "VatRate", "0", "VatInclusive", "0", "Currency", "1", "Notes", "quote of today"), db, user);
		QueryResult row = db.query("SELECT `ID`, `DateTime`, left(`DateTime_`,5) as `Time` FROM `invoicep` WHERE `CustomerID`=" + customer);
		assertTrue(row.next(), reply);
		String written = row.getString("DateTime") + " " + row.getString("Time");
		String items = page(new PInvoiceViewItemsServlet(), "rpMode", "1", "CustomerID", "" + customer);
		assertTrue(items.contains("Dated Pen") && items.contains(written), written + items);
		String list = page(new SalesInvoiceViewServlet(), "rpMode", "1", "CustomerID", "" + customer);
		assertTrue(list.contains("quote of today") && list.contains(written + "</td>"), written + list);
		assertFalse(list.contains(written + "</td><td>" + row.getString("Time") + "</td>"), list);
	}
}
