package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;

/** Customers, suppliers and purchase orders: register, view, query, edit, credit limits. */
public class CustomersSuppliersJobsTest {

	static final int UID = 909;
	static final String PASSWORD = "Secret#909";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":3:4:5:12:49:67:80:107:108:205:209:246:247:35:145:202:110:149:155:156:533:534:535:142:109:111:18:");
		db.execute("DELETE FROM `session`");
		db.execute("DELETE FROM `customers`");
		db.execute("DELETE FROM `customers_cust`");
		db.execute("DELETE FROM `suppliers`");
		db.execute("DELETE FROM `customers1`");
		db.execute("DELETE FROM `suppliers_cust`");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	private int registerCustomer(String name, String mobile, String email) throws Exception {
		String reply = TestSupport.render(new CustomerCreateServlet(), TestSupport.form(session, user, "rpMode", "4",
				"CustName", name, "MobileNumber", mobile, "Email", email, "Address", "1 Main Road", "Sex", "F"), db, user);
		QueryResult row = db.query("SELECT `ID` FROM `customers` WHERE `MobileNumber`='" + mobile + "'");
		assertTrue(row.next(), reply);
		return row.getInt("ID");
	}

	@Test
	void registerTwoCustomers() throws Exception {
		int first = registerCustomer("Ada Grace Lovelace", "08011112222", "ada@example.com");
		int second = registerCustomer("Alan Turing", "08033334444", "alan@example.com");
		assertTrue(second > first);
		QueryResult row = db.query("SELECT * FROM `customers` WHERE `ID`=" + first);
		assertTrue(row.next());
		assertEquals("ada@example.com", row.getString("Email"));
		assertEquals("F", row.getString("Sex"));
		assertEquals(UID, row.getInt("UserID"));
		assertTrue(db.query("SELECT `__ID` FROM `customers_cust` WHERE `__ID`=" + second).next());
	}

	@Test
	void aCustomerRegisteredWithoutAPasswordDoesNotGetTheMobileNumberAsPassword() throws Exception {
		int id = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		QueryResult row = db.query("SELECT `Password`=sha1(sha1(`MobileNumber`)) AS `MobileIsPassword` FROM `customers` WHERE `ID`=" + id);
		assertTrue(row.next());
		assertFalse(row.getBoolean("MobileIsPassword"));
	}

	@Test
	void aCustomerWithAnApostropheInTheNameIsRegistered() throws Exception {
		int id = registerCustomer("Dan O'Brien", "08055556666", "dan@example.com");
		QueryResult row = db.query("SELECT `FirstName`,`LastName` FROM `customers` WHERE `ID`=" + id);
		assertTrue(row.next());
		assertEquals("O'Brien", row.getString("LastName"));
	}

	@Test
	void registerWithoutANameIsRefused() throws Exception {
		String reply = TestSupport.render(new CustomerCreateServlet(), TestSupport.form(session, user, "rpMode", "4",
				"CustName", "", "MobileNumber", "0809"), db, user);
		assertTrue(reply.contains("not provided"), reply);
		assertFalse(db.query("SELECT `ID` FROM `customers`").next());
	}

	@Test
	void createFormOpens() throws Exception {
		String page = TestSupport.render(new CustomerCreateServlet(), TestSupport.request(session), db, user);
		assertTrue(page.contains("CustName"), page);
	}

	@Test
	void viewListsTheCustomersAndQueriesByMobile() throws Exception {
		registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		registerCustomer("Alan Turing", "08033334444", "alan@example.com");
		String page = TestSupport.render(new CustomerView(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(page.contains("ada@example.com") && page.contains("alan@example.com"), page);
		page = TestSupport.render(new CustomerView(), TestSupport.request(session, "rpMode", "1", "MobileNumber", "0803333"), db, user);
		assertTrue(page.contains("alan@example.com"), page);
		assertFalse(page.contains("ada@example.com"), page);
	}

	@Test
	void detailsShowTheCustomer() throws Exception {
		int id = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		String page = TestSupport.render(new CustDetailsServlet(), TestSupport.request(session, "ID", "" + id), db, user);
		assertTrue(page.contains("08011112222"), page);
	}

	@Test
	void aNoteKeepsItsApostrophesAndIsShownWithItsFormatting() throws Exception {
		int id = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		TestSupport.createUser(db, UID + 1, PASSWORD, ":4:80:189:190:");
		UserSession clerk = TestSupport.newUser();
		MockHttpSession clerkSession = new MockHttpSession();
		TestSupport.login(clerkSession, db, clerk, UID + 1, PASSWORD);
		String page = TestSupport.render(new CustDetailsServlet(), TestSupport.form(clerkSession, clerk, "ID", "" + id, "save2", "1", "body", "Ada's call on <b>Monday</b>"), db, clerk);
		QueryResult row = db.query("SELECT `Notes` FROM `customers` WHERE `ID`=" + id);
		assertTrue(row.next());
		assertTrue(row.getString("Notes").contains("Ada's call") && !row.getString("Notes").contains("\\"), page);
		page = TestSupport.render(new CustDetailsServlet(), TestSupport.request(clerkSession, "ID", "" + id), db, clerk);
		assertTrue(page.contains("<b>Monday</b>") && page.contains("<span class=\"cdd\">"), page);
	}

	@Test
	void aNoteIsNotAddedToACustomerTheUserMayNotView() throws Exception {
		int id = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		TestSupport.createUser(db, UID + 1, PASSWORD, ":4:190:");
		UserSession clerk = TestSupport.newUser();
		MockHttpSession clerkSession = new MockHttpSession();
		TestSupport.login(clerkSession, db, clerk, UID + 1, PASSWORD);
		String page = TestSupport.render(new CustDetailsServlet(), TestSupport.form(clerkSession, clerk, "ID", "" + id, "save2", "1",
				"body", "Call back on Monday"), db, clerk);
		QueryResult row = db.query("SELECT `Notes` FROM `customers` WHERE `ID`=" + id);
		assertTrue(row.next());
		assertFalse(String.valueOf(row.getString("Notes")).contains("Call back on Monday"), page);
	}

	@Test
	void editChangesTheCustomer() throws Exception {
		int id = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		String form = TestSupport.render(new EditCustomerServlet(), TestSupport.request(session, "ID", "" + id), db, user);
		assertTrue(form.contains("ada@example.com"), form);
		String reply = TestSupport.render(new EditCustomerServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", "" + id,
				"FirstName", "Augusta", "LastName", "King", "MobileNumber", "08055556666", "Email", "ada@king.org",
				"Status", "1", "UserID", "" + UID), db, user);
		QueryResult row = db.query("SELECT * FROM `customers` WHERE `ID`=" + id);
		assertTrue(row.next());
		assertEquals("Augusta", row.getString("FirstName"), reply);
		assertEquals("King", row.getString("LastName"));
		assertEquals("ada@king.org", row.getString("Email"));
	}

	@Test
	void editWithoutAFirstNameIsRefused() throws Exception {
		int id = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		String reply = TestSupport.render(new EditCustomerServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", "" + id,
				"FirstName", "", "Email", "x@y.z"), db, user);
		assertTrue(reply.contains("not provided"), reply);
		QueryResult row = db.query("SELECT `Email` FROM `customers` WHERE `ID`=" + id);
		assertTrue(row.next());
		assertEquals("ada@example.com", row.getString("Email"));
	}

	@Test
	void creditLimitIsSet() throws Exception {
		int id = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		String page = TestSupport.render(new EditCreditLimitServlet(), TestSupport.request(session, "ID", "" + id), db, user);
		assertTrue(page.contains("NewLimit"), page);
		String reply = TestSupport.render(new EditCreditLimitServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", "" + id,
				"NewLimit", "2500"), db, user);
		QueryResult row = db.query("SELECT `CreditLimit` FROM `customers` WHERE `ID`=" + id);
		assertTrue(row.next());
		assertEquals(-2500.0, row.getDouble("CreditLimit"), 0.001, reply);
	}

	private int registerSupplier(String company, String mobile) throws Exception {
		String reply = TestSupport.render(new SupplierCreateServlet(), TestSupport.form(session, user, "rpMode", "4",
				"ContactName", "Sam Stock", "CompanyName", company, "Address", "4 Wharf Street", "State_Region", "Lagos",
				"Country", "Nigeria", "MobileNumber", mobile, "Email", "sales@" + mobile + ".com"), db, user);
		QueryResult row = db.query("SELECT `ID` FROM `suppliers` WHERE `MobileNumber`='" + mobile + "'");
		assertTrue(row.next(), reply);
		return row.getInt("ID");
	}

	@Test
	void registerTwoSuppliers() throws Exception {
		int first = registerSupplier("Timber Ltd", "07011110000");
		int second = registerSupplier("Nails Plc", "07022220000");
		assertTrue(second > first);
		QueryResult row = db.query("SELECT * FROM `suppliers` WHERE `ID`=" + second);
		assertTrue(row.next());
		assertEquals("Nails Plc", row.getString("CompanyName"));
		assertEquals(1, row.getInt("Status"));
		assertTrue(db.query("SELECT `__ID` FROM `suppliers_cust` WHERE `__ID`=" + first).next());
	}

	@Test
	void supplierWithoutAnAddressIsRefused() throws Exception {
		String reply = TestSupport.render(new SupplierCreateServlet(), TestSupport.form(session, user, "rpMode", "4",
				"CompanyName", "Timber Ltd", "State_Region", "Lagos"), db, user);
		assertTrue(reply.contains("not provided"), reply);
		assertFalse(db.query("SELECT `ID` FROM `suppliers`").next());
	}

	@Test
	void supplierViewDetailsAndQuery() throws Exception {
		int first = registerSupplier("Timber Ltd", "07011110000");
		registerSupplier("Nails Plc", "07022220000");
		String page = TestSupport.render(new SupplierViewServlet(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(page.contains("Timber Ltd") && page.contains("Nails Plc"), page);
		page = TestSupport.render(new SupplierViewServlet(), TestSupport.request(session, "rpMode", "1", "CompanyName", "Nails"), db, user);
		assertTrue(page.contains("Nails Plc"), page);
		assertFalse(page.contains("Timber Ltd"), page);
		page = TestSupport.render(new SupplierDetailsServlet(), TestSupport.request(session, "ID", "" + first), db, user);
		assertTrue(page.contains("Timber Ltd") && page.contains("4 Wharf Street"), page);
	}

	@Test
	void supplierEditAndCreditLimit() throws Exception {
		int id = registerSupplier("Timber Ltd", "07011110000");
		String form = TestSupport.render(new SupplierEditServlet(), TestSupport.request(session, "ID", "" + id), db, user);
		assertTrue(form.contains("Timber Ltd"), form);
		String reply = TestSupport.render(new SupplierEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", "" + id,
				"ContactName", "Sam Stock", "CompanyName", "Timber and Boards Ltd", "Address", "5 Wharf Street",
				"State_Region", "Lagos", "Status", "1"), db, user);
		QueryResult row = db.query("SELECT * FROM `suppliers` WHERE `ID`=" + id);
		assertTrue(row.next());
		assertEquals("Timber and Boards Ltd", row.getString("CompanyName"), reply);
		assertEquals("5 Wharf Street", row.getString("Address"));

		reply = TestSupport.render(new SupplierEditCreditLimitServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", "" + id,
				"NewLimit", "900"), db, user);
		row = db.query("SELECT `CreditLimit` FROM `suppliers` WHERE `ID`=" + id);
		assertTrue(row.next());
		assertEquals(900.0, row.getDouble("CreditLimit"), 0.001, reply);
	}

	@Test
	void walkInCustomersAreListedAndQueried() throws Exception {
		String first = ApplicationHelper.findOrCreateCustomer(TestSupport.request(session), new StringBuilder(), user, db,
				"Walk In One", "Market Road", "08120000001", "one@walk.in");
		ApplicationHelper.findOrCreateCustomer(TestSupport.request(session), new StringBuilder(), user, db,
				"Walk In Two", "Bridge Road", "08120000002", "two@walk.in");
		assertEquals(first, ApplicationHelper.findOrCreateCustomer(TestSupport.request(session), new StringBuilder(), user, db,
				"Walk In One", "Market Road", "08120000001", "one@walk.in"));
		// today's start: the page lists the rows of the chosen days
		db.execute("UPDATE `customers1` SET `DateTime`=UTC_DATE()");
		String page = TestSupport.render(new CustomerWalkinServlet(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(page.contains("Walk In One") && page.contains("Walk In Two"), page);
		page = TestSupport.render(new CustomerWalkinServlet(), TestSupport.request(session, "rpMode", "1", "Mobile", "08120000002"), db, user);
		assertTrue(page.contains("Walk In Two"), page);
		assertFalse(page.contains("Walk In One"), page);
	}

	private int supplierJournal(int supplierId, int type, double amount, String remarks) throws Exception {
		db.execute("INSERT INTO `supp_journals` (`Date`,`DateTime`,`DateTime_`,`SupplierID`,`Type`,`Currency`,`Amount`,`Issuedby`,`Remarks`,`LocationID`,`ToGCRate`)"
				+ " VALUES (UTC_DATE(),UTC_TIMESTAMP(),UTC_TIMESTAMP()," + supplierId + "," + type + ",1," + amount + ",'" + UID + "','" + remarks + "',"
				+ user.getLocationId() + ",1)");
		QueryResult row = db.query("SELECT max(`ID`) as `ID` FROM `supp_journals`");
		row.next();
		return row.getInt("ID");
	}

	@Test
	void supplierJournalsAreListedAndQueried() throws Exception {
		db.execute("DELETE FROM `supp_journals`");
		int supplier = registerSupplier("Timber Ltd", "07011110000");
		supplierJournal(supplier, 0, 500, "Opening debit");
		supplierJournal(supplier, 1, 120, "Returned boards");
		String page = TestSupport.render(new SupplierJournalView(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(page.contains("Opening debit") && page.contains("Returned boards") && page.contains("Timber Ltd"), page);
		page = TestSupport.render(new SupplierJournalView(), TestSupport.request(session, "rpMode", "1", "Type", "1"), db, user);
		assertTrue(page.contains("Returned boards"), page);
		assertFalse(page.contains("Opening debit"), page);
	}

	@Test
	void supplierJournalIsReverted() throws Exception {
		db.execute("DELETE FROM `supp_journals`");
		int supplier = registerSupplier("Timber Ltd", "07011110000");
		int kept = supplierJournal(supplier, 1, 120, "Returned boards");
		int id = supplierJournal(supplier, 0, 500, "Opening debit");
		db.execute("UPDATE `suppliers` SET `SCurrentBal`=-500, `SLTID`=" + id + ", `SLTType`=3 WHERE `ID`=" + supplier);
		db.execute("UPDATE `supp_journals` SET `SLTID`=" + kept + ", `SLTType`=3 WHERE `ID`=" + id);
		String page = TestSupport.render(new SuppTransactionRevertPage(), TestSupport.request(session, "ID", "" + id), db, user);
		assertTrue(page.contains("Opening debit") && page.contains("Timber Ltd"), page);
		String reply = TestSupport.render(new SuppTransactionRevertPage(), TestSupport.form(session, user, "ID", "" + id,
				"revertjournal", "1", "Reason", "keyed twice"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `supp_journals` WHERE `ID`=" + id).next(), reply);
		assertTrue(db.query("SELECT `ID` FROM `supp_journals` WHERE `ID`=" + kept).next());
		QueryResult row = db.query("SELECT `SCurrentBal`, `SLTID`, `SLTType` FROM `suppliers` WHERE `ID`=" + supplier);
		assertTrue(row.next());
		assertEquals(0.0, row.getDouble("SCurrentBal"), 0.001, reply);
		assertEquals(kept, row.getInt("SLTID"));
	}

	@Test
	void revertOfAnUnknownSupplierJournalIsRefused() throws Exception {
		String reply = TestSupport.render(new SuppTransactionRevertPage(), TestSupport.form(session, user, "ID", "987654",
				"revertjournal", "1"), db, user);
		assertTrue(reply.contains("not found"), reply);
	}
	@Test
	void aPurchaseOrderItemWhoseProductIsGoneShowsItsOwnName() throws Exception {
		int timber = registerSupplier("Timber Ltd", "07011110000");
		int order = purchaseOrder(timber, "Boards for the shed", "Pine boards", 3, 2);
		db.execute("DELETE FROM `products` WHERE `ID`=987650");
		db.execute("UPDATE `porder_items` SET `ItemID`=987650 WHERE `POrderID`=" + order);
		String page = TestSupport.render(new PurchaseOrderItemsServlet(), TestSupport.request(session, "rpMode", "1", "ID", "" + order), db, user);
		assertTrue(page.contains("Pine boards") && page.contains("6.00"), page);
	}

	@Test
	void thePurchaseOrderItemsFormKeepsTheChosenDate() throws Exception {
		String page = TestSupport.render(new PurchaseOrderItemsServlet(), TestSupport.request(session, "DateObject", "DateofOrder"), db, user);
		assertTrue(page.matches("(?s).*value=\"DateofOrder\"\\s+checked.*"), page);
		assertFalse(page.matches("(?s).*value=\"DateRegistered\"\\s+checked.*"), page);
	}

	private int purchaseOrder(int supplierId, String notes, String item, double qty, double price) throws Exception {
		db.execute("INSERT INTO `porder_b` (`DateRegistered`,`DateRegistered_`,`DateofOrder`,`SupplierID`,`Currency`,`ToGCRate`,`ANotes`,`UserID`,`LocationID`)"
				+ " VALUES (UTC_DATE(),UTC_TIME(),UTC_DATE()," + supplierId + ",1,1,'" + notes + "'," + UID + "," + user.getLocationId() + ")");
		QueryResult row = db.query("SELECT max(`ID`) as `ID` FROM `porder_b`");
		row.next();
		int id = row.getInt("ID");
		db.execute("INSERT INTO `porder_b_cust` (`__ID`) VALUES (" + id + ")");
		db.execute("INSERT INTO `porder_items` (`POrderID`,`Item`,`UOM`,`Qty`,`UnitCostPrice`) VALUES (" + id + ",'" + item + "','pcs'," + qty + "," + price + ")");
		return id;
	}

	@Test
	void purchaseOrdersAreListedQueriedAndPrinted() throws Exception {
		db.execute("DELETE FROM `porder_b`");
		db.execute("DELETE FROM `porder_b_cust`");
		db.execute("DELETE FROM `porder_items`");
		int timber = registerSupplier("Timber Ltd", "07011110000");
		int nails = registerSupplier("Nails Plc", "07022220000");
		int first = purchaseOrder(timber, "Boards for the roof", "Oak boards", 4, 2.5);
		purchaseOrder(nails, "Nails for the roof", "Roofing nails", 100, 0.2);
		String page = TestSupport.render(new POrderViewServlet(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(page.contains("Boards for the roof") && page.contains("Nails for the roof") && page.contains("Timber Ltd"), page);
		page = TestSupport.render(new POrderViewServlet(), TestSupport.request(session, "rpMode", "1", "SupplierID", "" + nails), db, user);
		assertTrue(page.contains("Nails for the roof"), page);
		assertFalse(page.contains("Boards for the roof"), page);
		// the items: 4 x 2.50 = 10.00
		page = TestSupport.render(new PurchaseOrderItemsServlet(), TestSupport.request(session, "rpMode", "1", "ID", "" + first), db, user);
		assertTrue(page.contains("Oak boards") && page.contains("10.00"), page);
		assertFalse(page.contains("Roofing nails"), page);
		// the print link: POrder_Printer.jsp?_durl=1&ID=..
		org.springframework.mock.web.MockHttpServletRequest print = TestSupport.request(session, "_durl", "1", "ID", "" + first);
		print.setQueryString("_durl=1&ID=" + first);
		page = TestSupport.render(new PurchaseOrderPrinterServlet(), print, db, user);
		assertTrue(page.contains("Oak boards") && page.contains("Timber Ltd"), page);
	}

	@Test
	void printOfAnUnknownPurchaseOrderIsRefused() throws Exception {
		String page = TestSupport.render(new PurchaseOrderPrinterServlet(), TestSupport.request(session, "ID", "987654"), db, user);
		assertTrue(page.contains("not found"), page);
	}
	private int lastId(String table) throws Exception {
		QueryResult row = db.query("SELECT max(`ID`) as `ID` FROM `" + table + "`");
		row.next();
		return row.getInt("ID");
	}

	private double customerBalance(int id) throws Exception {
		QueryResult row = db.query("SELECT `CurrentBal` FROM `customers` WHERE `ID`=" + id);
		assertTrue(row.next());
		return row.getDouble("CurrentBal");
	}

	@Test
	void customerJournalIsReverted() throws Exception {
		db.execute("DELETE FROM `journals`");
		db.execute("DELETE FROM `journals_d`");
		int customer = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		db.execute("INSERT INTO `journals` (`Date`,`DateTime`,`DateTime_`,`CustomerID`,`Type`,`Currency`,`Amount`,`Issuedby`,`Remarks`,`LocationID`,`ToGCRate`)"
				+ " VALUES (UTC_DATE(),UTC_TIMESTAMP(),UTC_TIMESTAMP()," + customer + ",0,1,300,'" + UID + "','Opening debit'," + user.getLocationId() + ",1)");
		int id = lastId("journals");
		db.execute("UPDATE `customers` SET `CurrentBal`=-300, `LTID`=" + id + ", `LTType`=3 WHERE `ID`=" + customer);
		String page = TestSupport.render(new JournalRevertServlet(), TestSupport.request(session, "ID", "" + id), db, user);
		assertTrue(page.contains("Opening debit") && page.contains("revertjournal"), page);
		String reply = TestSupport.render(new JournalRevertServlet(), TestSupport.form(session, user, "ID", "" + id,
				"revertjournal", "1", "Reason", "keyed twice"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `journals` WHERE `ID`=" + id).next(), reply);
		assertTrue(db.query("SELECT `ID` FROM `journals_d` WHERE `ID`=" + id + " AND `Remarks` like '%keyed twice%'").next());
		assertEquals(0.0, customerBalance(customer), 0.001);
	}

	@Test
	void customerJournalRevertWithoutAReasonIsRefused() throws Exception {
		int customer = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		db.execute("INSERT INTO `journals` (`Date`,`DateTime`,`DateTime_`,`CustomerID`,`Type`,`Currency`,`Amount`,`Remarks`,`LocationID`,`ToGCRate`)"
				+ " VALUES (UTC_DATE(),UTC_TIMESTAMP(),UTC_TIMESTAMP()," + customer + ",1,1,50,'Credit'," + user.getLocationId() + ",1)");
		int id = lastId("journals");
		String reply = TestSupport.render(new JournalRevertServlet(), TestSupport.form(session, user, "ID", "" + id, "revertjournal", "1"), db, user);
		assertTrue(reply.contains("reason"), reply);
		assertTrue(db.query("SELECT `ID` FROM `journals` WHERE `ID`=" + id).next());
	}

	@Test
	void receiptIsReverted() throws Exception {
		db.execute("DELETE FROM `receipts_d`");
		int customer = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		db.execute("INSERT INTO `receipts` (`CustomerID`,`Amount`,`Currency`,`ToGCRate`,`Purpose`,`PaymentMode`,`UserID`,`LocationID`,`DateTime`,`DateTime_`,`DateTimeWritten`)"
				+ " VALUES (" + customer + ",200,1,1,'Part payment',0," + UID + "," + user.getLocationId() + ",UTC_TIMESTAMP(),UTC_TIMESTAMP(),UTC_TIMESTAMP())");
		int id = lastId("receipts");
		db.execute("UPDATE `customers` SET `CurrentBal`=200, `LTID`=" + id + ", `LTType`=2 WHERE `ID`=" + customer);
		String page = TestSupport.render(new ReceiptRevertServlet(), TestSupport.request(session, "ID", "" + id), db, user);
		assertTrue(page.contains("Part payment") || page.contains("200"), page);
		String reply = TestSupport.render(new ReceiptRevertServlet(), TestSupport.form(session, user, "ID", "" + id,
				"revertreceipt", "1", "Reason", "wrong customer"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `receipts` WHERE `ID`=" + id).next(), reply);
		assertTrue(db.query("SELECT `ID` FROM `receipts_d` WHERE `ID`=" + id).next());
		assertEquals(0.0, customerBalance(customer), 0.001);
	}

	@Test
	void receiptRevertFormKeepsAReasonWithAnAmpersandAsText() throws Exception {
		int customer = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		db.execute("INSERT INTO `receipts` (`CustomerID`,`Amount`,`Currency`,`ToGCRate`,`Purpose`,`PaymentMode`,`UserID`,`LocationID`,`DateTime`,`DateTime_`,`DateTimeWritten`)"
				+ " VALUES (" + customer + ",75,1,1,'Deposit',0," + UID + "," + user.getLocationId() + ",UTC_TIMESTAMP(),UTC_TIMESTAMP(),UTC_TIMESTAMP())");
		int id = lastId("receipts");
		try {
			String page = TestSupport.render(new ReceiptRevertServlet(), TestSupport.request(session, "ID", "" + id, "Reason", "R&D refund"), db, user);
			assertTrue(page.contains(">R&amp;D refund</textarea>"), page);
		} finally {
			db.execute("DELETE FROM `receipts` WHERE `ID`=" + id);
		}
	}

	@Test
	void invoiceIsRevertedAndItsStockReturned() throws Exception {
		db.execute("DELETE FROM `invoice_d`");
		db.execute("DELETE FROM `productsitems_d`");
		int customer = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		db.execute("INSERT INTO `stocks` (`PID`,`WID`,`UnitsInStock`) VALUES (1,1,5)");
		int stock = lastId("stocks");
		db.execute("INSERT INTO `invoice` (`CustomerID`,`Total`,`Vat`,`ToGCRate`,`Supplied`,`UserID`,`LocationID`,`Notes`,`DateTime`,`DateTime_`,`DateTimeWritten`)"
				+ " VALUES (" + customer + ",100,0,1,1," + UID + "," + user.getLocationId() + ",'Two chairs',UTC_TIMESTAMP(),UTC_TIMESTAMP(),UTC_TIMESTAMP())");
		int id = lastId("invoice");
		db.execute("INSERT INTO `productsitems` (`InvoiceID`,`StockID`,`Qty`,`UnitPrice`) VALUES (" + id + "," + stock + ",2,50)");
		db.execute("UPDATE `customers` SET `CurrentBal`=-100, `LTID`=" + id + ", `LTType`=1 WHERE `ID`=" + customer);
		String page = TestSupport.render(new CustomerTransRevertServlet(), TestSupport.request(session, "ID", "" + id), db, user);
		assertTrue(page.contains("Two chairs") && page.contains("revertinvoice"), page);
		String reply = TestSupport.render(new CustomerTransRevertServlet(), TestSupport.form(session, user, "ID", "" + id,
				"revertinvoice", "1", "Reason", "returned"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `invoice` WHERE `ID`=" + id).next(), reply);
		assertTrue(db.query("SELECT `ID` FROM `invoice_d` WHERE `ID`=" + id).next());
		assertTrue(db.query("SELECT `ID` FROM `productsitems_d` WHERE `InvoiceID`=" + id).next());
		assertEquals(0.0, customerBalance(customer), 0.001);
		QueryResult row = db.query("SELECT `UnitsInStock` FROM `stocks` WHERE `ID`=" + stock);
		assertTrue(row.next());
		assertEquals(7.0, row.getDouble("UnitsInStock"), 0.001);
	}

	@Test
	void revertOfAnUnknownInvoiceIsRefused() throws Exception {
		String reply = TestSupport.render(new CustomerTransRevertServlet(), TestSupport.form(session, user, "ID", "987654",
				"revertinvoice", "1", "Reason", "x"), db, user);
		assertTrue(reply.contains("not found"), reply);
	}

	@Test
	void invoiceRevertStoppedByABrokenChainLeavesTheBalanceAsItWas() throws Exception {
		int customer = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		db.execute("INSERT INTO `invoice` (`CustomerID`,`Total`,`Vat`,`ToGCRate`,`Supplied`,`UserID`,`LocationID`,`Notes`,`DateTime`,`DateTime_`,`DateTimeWritten`)"
				+ " VALUES (" + customer + ",100,0,1,0," + UID + "," + user.getLocationId() + ",'Two chairs',UTC_TIMESTAMP(),UTC_TIMESTAMP(),UTC_TIMESTAMP())");
		int id = lastId("invoice");
		// the customer's last transaction is a receipt that is no longer on file
		db.execute("UPDATE `customers` SET `CurrentBal`=-100, `LTID`=987654, `LTType`=2 WHERE `ID`=" + customer);
		String reply = TestSupport.render(new CustomerTransRevertServlet(), TestSupport.form(session, user, "ID", "" + id,
				"revertinvoice", "1", "Reason", "returned"), db, user);
		assertTrue(reply.contains("Transaction Record(s) in chain not found"), reply);
		assertTrue(db.query("SELECT `ID` FROM `invoice` WHERE `ID`=" + id).next());
		assertEquals(-100.0, customerBalance(customer), 0.001);
	}

	@Test
	void proformaInvoiceIsReverted() throws Exception {
		int customer = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		db.execute("INSERT INTO `invoicep` (`CustomerID`,`Total`,`Vat`,`ToGCRate`,`UserID`,`LocationID`,`Notes`,`DateTime`,`DateTime_`,`DateTimeWritten`)"
				+ " VALUES (" + customer + ",80,0,1," + UID + "," + user.getLocationId() + ",'Quote for desks',UTC_TIMESTAMP(),UTC_TIMESTAMP(),UTC_TIMESTAMP())");
		int id = lastId("invoicep");
		db.execute("INSERT INTO `productsitemsp` (`PInvoiceID`,`StockID`,`Qty`,`UnitPrice`) VALUES (" + id + ",1,1,80)");
		String page = TestSupport.render(new TransactionRevertServlet(), TestSupport.request(session, "ID", "" + id), db, user);
		assertTrue(page.contains("Quote for desks"), page);
		String reply = TestSupport.render(new TransactionRevertServlet(), TestSupport.form(session, user, "ID", "" + id,
				"revertinvoice", "1", "Reason", "not wanted"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `invoicep` WHERE `ID`=" + id).next(), reply);
		assertFalse(db.query("SELECT `ID` FROM `productsitemsp` WHERE `PInvoiceID`=" + id).next());
	}
	@Test
	void proformaOfAWalkInCustomerShowsItsNameAsWritten() throws Exception {
		// the shipped walk-in customer (ID 0) that setUp removed, and a walk-in's own details
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`Address`,`CompanyName`,`Status`) VALUES (99990,'Walk In','Walk In','Walk In',1)");
		db.execute("UPDATE `customers` SET `ID`=0 WHERE `ID`=99990");
		db.execute("INSERT INTO `customers1` (`ID`,`Name`,`Mobile`,`Address`) VALUES (5,'Ben & Co','08055556666','2 Side Road')");
		db.execute("INSERT INTO `invoicep` (`CustomerID`,`CustomerIDA`,`Total`,`Vat`,`ToGCRate`,`UserID`,`LocationID`,`Notes`,`DateTime`,`DateTime_`,`DateTimeWritten`)"
				+ " VALUES (0,5,80,0,1," + UID + "," + user.getLocationId() + ",'Desks & chairs',UTC_TIMESTAMP(),UTC_TIMESTAMP(),UTC_TIMESTAMP())");
		String page = TestSupport.render(new TransactionRevertServlet(), TestSupport.request(session, "ID", "" + lastId("invoicep")), db, user);
		assertTrue(page.contains("Ben &amp; Co") && page.contains("Desks &amp; chairs"), page);
		assertFalse(page.contains("<td>null</td>"), page);
	}

	private String writeSupplierInvoice(int supplier, String amount, String ref, String description) throws Exception {
		return TestSupport.render(new SupplierInvoiceWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "SupplierID", "" + supplier,
				"AmountMain", amount, "WHTax", "0", "Currency", "1", "BatchRefNo", ref, "Description", description, "PaymentStatus", "0"), db, user);
	}

	private int supplierInvoice(int supplier, double amount, String ref, String description) throws Exception {
		db.execute("INSERT INTO `supplier_invoice` (`Date`,`SupplierID`,`PaymentDueDate`,`PaymentStatus`,`BatchRefNo`,`Description`,`Currency`,`Amount`,`UserID`,`LocationID`,`ToGCRate`,`DateTime`,`DateTime_`)"
				+ " VALUES (UTC_DATE()," + supplier + ",UTC_DATE(),0,'" + ref + "','" + description + "',1," + amount + "," + UID + "," + user.getLocationId() + ",1,UTC_TIMESTAMP(),UTC_TIMESTAMP())");
		return lastId("supplier_invoice");
	}

	@Test
	void supplierInvoicesAreViewedQueriedAndDeleted() throws Exception {
		db.execute("DELETE FROM `supplier_invoice`");
		int timber = registerSupplier("Timber Ltd", "07011110000");
		int nails = registerSupplier("Nails Plc", "07022220000");
		String form = TestSupport.render(new SupplierInvoiceWriteServlet(), TestSupport.request(session), db, user);
		assertTrue(form.contains("AmountMain") && form.contains("Currency"), form);
		int id = supplierInvoice(timber, 500, "INV-77", "Sawing the boards");
		supplierInvoice(nails, 80, "INV-78", "Fixing the roof");

		String page = TestSupport.render(new SupplierInvoiceView(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(page.contains("Sawing the boards") && page.contains("Fixing the roof"), page);
		page = TestSupport.render(new SupplierInvoiceView(), TestSupport.request(session, "rpMode", "1", "BatchRefNo", "INV-78"), db, user);
		assertTrue(page.contains("Fixing the roof"), page);
		assertFalse(page.contains("Sawing the boards"), page);
		page = TestSupport.render(new SupplierInvoiceViewServlet(), TestSupport.request(session, "ID", "" + id), db, user);
		assertTrue(page.contains("Sawing the boards") && page.contains("Timber Ltd"), page);

		page = TestSupport.render(new SupplierInvoiceDeleteServlet(), TestSupport.request(session, "ID", "" + id), db, user);
		assertTrue(page.contains("revertinvoice"), page);
		String reply = TestSupport.render(new SupplierInvoiceDeleteServlet(), TestSupport.form(session, user, "ID", "" + id,
				"revertinvoice", "1", "Reason", "billed twice"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `supplier_invoice` WHERE `ID`=" + id).next(), reply);
		assertTrue(db.query("SELECT `ID` FROM `supplier_invoice` WHERE `SupplierID`=" + nails).next());
	}

	@Test
	void deleteOfAnUnknownSupplierInvoiceIsRefused() throws Exception {
		String reply = TestSupport.render(new SupplierInvoiceDeleteServlet(), TestSupport.form(session, user, "ID", "987654",
				"revertinvoice", "1", "Reason", "x"), db, user);
		assertTrue(reply.contains("not found"), reply);
	}

	@Test
	void supplierInvoiceWithoutADescriptionIsRefused() throws Exception {
		db.execute("DELETE FROM `supplier_invoice`");
		int timber = registerSupplier("Timber Ltd", "07011110000");
		String reply = writeSupplierInvoice(timber, "500", "INV-77", "");
		assertTrue(reply.contains("Description"), reply);
		assertFalse(db.query("SELECT `ID` FROM `supplier_invoice`").next());
	}

	private void loginWithBulkJournals() throws Exception {
		TestSupport.createUser(db, UID, PASSWORD, ":109:246:3:4:5:12:49:67:80:107:108:205:209:247:");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	@Test
	void bulkSupplierJournalsWriteTwoEntriesAndBalances() throws Exception {
		db.execute("DELETE FROM `supp_journals`");
		int timber = registerSupplier("Timber Ltd", "07011110000");
		int nails = registerSupplier("Nails Plc", "07022220000");
		loginWithBulkJournals();
		String form = TestSupport.render(new SupplierJournalBulkServlet(), TestSupport.request(session), db, user);
		assertTrue(form.contains("ItemsData") && form.contains("name=\"Currency\""), form);
		String items = "2024-03-01\n" + timber + "\n500\nOpening debit\n0_\n2024-03-02\n" + nails + "\n120\nCredit note\n1_";
		String reply = TestSupport.render(new SupplierJournalBulkServlet(), TestSupport.form(session, user, "rpMode", "4",
				"Currency", "" + user.currencyId(), "Items", "2", "ItemsData", items, "directjounaltentry", "0"), db, user);
		QueryResult row = db.query("SELECT `SCurrentBal` FROM `suppliers` WHERE `ID`=" + timber);
		assertTrue(row.next(), reply);
		assertEquals(-500.0, row.getDouble("SCurrentBal"), 0.001, reply);
		row = db.query("SELECT `SCurrentBal` FROM `suppliers` WHERE `ID`=" + nails);
		assertTrue(row.next());
		assertEquals(120.0, row.getDouble("SCurrentBal"), 0.001, reply);
		row = db.query("SELECT `Type`,`Amount`,`Date` FROM `supp_journals` WHERE `SupplierID`=" + nails);
		assertTrue(row.next(), reply);
		assertEquals(1, row.getInt("Type"));
		assertEquals(120.0, row.getDouble("Amount"), 0.001);
		assertEquals("2024-03-02", row.getString("Date"));
	}

	@Test
	void bulkSupplierJournalWithoutRemarksIsRefused() throws Exception {
		db.execute("DELETE FROM `supp_journals`");
		int timber = registerSupplier("Timber Ltd", "07011110000");
		loginWithBulkJournals();
		String reply = TestSupport.render(new SupplierJournalBulkServlet(), TestSupport.form(session, user, "rpMode", "4",
				"Currency", "" + user.currencyId(), "Items", "1", "ItemsData", "2024-03-01\n" + timber + "\n500\n\n0_",
				"directjounaltentry", "0"), db, user);
		assertTrue(reply.contains("Remarks"), reply);
		assertFalse(db.query("SELECT `ID` FROM `supp_journals`").next());
	}

	@Test
	void supplierLedgerShowsTheRowsAndBalance() throws Exception {
		db.execute("DELETE FROM `supp_journals`");
		int timber = registerSupplier("Timber Ltd", "07011110000");
		int other = registerSupplier("Nails Plc", "07022220000");
		supplierJournal(timber, 0, 500, "Opening debit");
		supplierJournal(timber, 1, 120, "Returned boards");
		supplierJournal(other, 0, 77, "Other supplier row");
		db.execute("UPDATE `supp_journals` SET `SCurrentBal`=-500 WHERE `Remarks`='Opening debit'");
		db.execute("UPDATE `supp_journals` SET `SCurrentBal`=-380, `DateTime`=ADDTIME(`DateTime`,'00:00:01'),"
				+ " `DateTime_`=ADDTIME(`DateTime_`,'00:00:01') WHERE `Remarks`='Returned boards'");
		String form = TestSupport.render(new SupplierLedgerServlet(), TestSupport.request(session), db, user);
		assertTrue(form.contains("SupplierID") && form.contains("UTD"), form);
		String page = TestSupport.render(new SupplierLedgerServlet(), TestSupport.request(session, "rpMode", "1",
				"SupplierID", "" + timber, "startDate", "2000-01-01", "stopDate", "2099-12-31"), db, user);
		assertTrue(page.contains("Opening debit") && page.contains("Returned boards"), page);
		assertFalse(page.contains("Other supplier row"), page);
		assertTrue(page.contains("Total Transactions:</td><td class=\"bold\" >2<") && page.contains("380.00"), page);
	}

	@Test
	void customersAreImportedFromCsv() throws Exception {
		MockHttpServletRequest upload = TestSupport.form(session, user, "rpMode", "4", "step", "1", "rowheader", "1", "Delimiter", ",");
		upload.setContentType("multipart/form-data; boundary=x");
		upload.addPart(new MockPart("file_csv", "data.csv", ("First,Last,Company,Addr,Mobile,Bal\nGrace,Hopper,Navy,Yard 1,08055550001,0\n"
				+ "Edsger,Dijkstra,Eindhoven,Lane 2,08055550002,150\n").getBytes("UTF-8")));
		String mapping = TestSupport.render(new CustomerImport(), upload, db, user);
		String reply = TestSupport.render(new CustomerImport(), TestSupport.form(session, user, "rpMode", "4", "step", "2", "FirstName", "First",
				"LastName", "Last", "CompanyName", "Company", "Address", "Addr", "MobileNumber", "Mobile", "CurrentBal", "Bal"), db, user);
		QueryResult row = db.query("SELECT `FirstName`,`Address` FROM `customers` WHERE `MobileNumber`='08055550002'");
		assertTrue(row.next(), mapping + reply);
		assertEquals("Edsger", row.getString("FirstName"));
		assertEquals("Lane 2", row.getString("Address"));
		row = db.query("SELECT `Amount`,`Remarks` FROM `journals` WHERE `CustomerID`=(SELECT `ID` FROM `customers` WHERE `MobileNumber`='08055550002')");
		assertTrue(row.next(), reply);
		assertEquals(150.0, row.getDouble("Amount"), 0.001);
		assertTrue(db.query("SELECT `ID` FROM `customers` WHERE `MobileNumber`='08055550001'").next());
	}

	@Test
	void customerIsEditedThroughTheApi() throws Exception {
		int id = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		String reply = TestSupport.render(new CustomerEditApi(), TestSupport.form(session, user, "rpMode", "4", "ID", "" + id, "Title", "Dr",
				"FirstName", "Augusta", "MiddleName", "Ada", "LastName", "King", "CompanyName", "Analytical", "Address", "2 Engine Row",
				"State_Region", "London", "Country", "GB", "PhoneNumber", "0101", "MobileNumber", "08099990000", "Email", "ak@example.com",
				"Website", "ada.example.com"), db, user);
		QueryResult row = db.query("SELECT `FirstName`,`Address`,`MobileNumber` FROM `customers` WHERE `ID`=" + id);
		assertTrue(row.next());
		assertEquals("Augusta", row.getString("FirstName"), reply);
		assertEquals("2 Engine Row", row.getString("Address"));
		assertEquals("08099990000", row.getString("MobileNumber"));
	}

	@Test
	void customPriceRatePageOpens() throws Exception {
		int id = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		String page = TestSupport.render(new CustomPriceRateServlet(), TestSupport.request(session, "ID", "" + id), db, user);
		assertTrue(page.contains("SDiscount"), page);
	}

	@Test
	void customerRateAndBreakdownShowTheCustomer() throws Exception {
		int id = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		String page = TestSupport.render(new CustomerRateServlet(), TestSupport.request(session, "rpMode", "1", "CustomerID", "" + id), db, user);
		assertTrue(page.contains("Balance Amount"), page);
		page = TestSupport.render(new CustomerBreakdownServlet(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(page.length() > 0, page);
	}

	@Test
	void customerLedgerShowsTheJournals() throws Exception {
		int id = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		String page = TestSupport.render(new CustomerLedgerServlet(), TestSupport.request(session, "rpMode", "1", "CustomerID", "" + id,
				"startDate", "2000-01-01", "stopDate", "2099-12-31"), db, user);
		assertTrue(page.contains("Lovelace"), page);
		page = TestSupport.render(new CustomerLedgerGeneral(), TestSupport.request(session, "rpMode", "1", "CustomerBalType", "0", "LedgerType", "0",
				"startDate", "2000-01-01", "stopDate", "2099-12-31"), db, user);
		assertTrue(page.length() > 0, page);
	}

	@Test
	void supplierCustomerLedgerShowsBoth() throws Exception {
		int cust = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		int supp = registerSupplier("Timber Ltd", "07011110000");
		supplierJournal(supp, 0, 500, "Opening debit");
		String page = TestSupport.render(new SuppCustLedgerServlet(), TestSupport.request(session, "rpMode", "1", "SupplierID", "" + supp,
				"CustomerID", "" + cust, "startDate", "2000-01-01", "stopDate", "2099-12-31"), db, user);
		assertTrue(page.contains("Opening debit"), page);
	}

	@Test
	void supplierRateShowsTheSupplier() throws Exception {
		int supp = registerSupplier("Timber Ltd", "07011110000");
		String page = TestSupport.render(new SupplierRateServlet(), TestSupport.request(session, "rpMode", "1", "SupplierID", "" + supp), db, user);
		assertTrue(page.contains("Stock Value Supplied"), page);
	}

	@Test
	void supplierJournalIsWrittenAndPrinted() throws Exception {
		db.execute("DELETE FROM `supp_journals`");
		int supp = registerSupplier("Timber Ltd", "07011110000");
		String reply = TestSupport.render(new SupplierJournalWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "SupplierID", "" + supp,
				"Amount", "250", "Type", "1", "Remarks", "Credit for boards", "Currency", "" + user.currencyId(), "directjounaltentry", "0"), db, user);
		QueryResult row = db.query("SELECT `ID`,`Amount` FROM `supp_journals` WHERE `SupplierID`=" + supp);
		assertTrue(row.next(), reply);
		assertEquals(250.0, row.getDouble("Amount"), 0.001);
		int id = row.getInt("ID");
		row = db.query("SELECT `SCurrentBal` FROM `suppliers` WHERE `ID`=" + supp);
		assertTrue(row.next());
		assertEquals(250.0, row.getDouble("SCurrentBal"), 0.001, reply);
		MockHttpServletRequest print = TestSupport.request(session, "ID", "" + id);
		print.setQueryString("ID=" + id);
		String page = TestSupport.render(new SupplierJournalPrinter(), print, db, user);
		assertTrue(page.contains("Credit for boards"), page);
	}

	@Test
	void supplierJournalWithoutRemarksIsRefused() throws Exception {
		db.execute("DELETE FROM `supp_journals`");
		int supp = registerSupplier("Timber Ltd", "07011110000");
		String reply = TestSupport.render(new SupplierJournalWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "SupplierID", "" + supp,
				"Amount", "250", "Type", "1", "Remarks", "", "Currency", "" + user.currencyId(), "directjounaltentry", "0"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `supp_journals`").next(), reply);
	}

	@Test
	void supplierInvoiceIsWritten() throws Exception {
		db.execute("DELETE FROM `supplier_invoice`");
		int timber = registerSupplier("Timber Ltd", "07011110000");
		String reply = writeSupplierInvoice(timber, "500", "INV-91", "Planks");
		QueryResult row = db.query("SELECT `Amount`,`BatchRefNo` FROM `supplier_invoice` WHERE `SupplierID`=" + timber);
		assertTrue(row.next(), reply);
		assertEquals(500.0, row.getDouble("Amount"), 0.001);
		assertEquals("INV-91", row.getString("BatchRefNo"));
	}

	@Test
	void entityNameCheckFindsAnExistingProduct() throws Exception {
		db.execute("DELETE FROM `products` WHERE `Name`='Check Widget'");
		db.execute("INSERT INTO `products` (`Name`) VALUES ('Check Widget')");
		String page = TestSupport.render(new CheckEntityNameExistsServlet(), TestSupport.request(session, "e", "1", "n", "Check Widget"), db, user);
		assertTrue(page.contains("already exist"), page);
		page = TestSupport.render(new CheckEntityNameExistsServlet(), TestSupport.request(session, "e", "1", "n", "No Such Widget"), db, user);
		assertFalse(page.contains("already exist"), page);
		db.execute("DELETE FROM `products` WHERE `Name`='Check Widget'");
	}

	@Test
	void walkInCustomerWithAnAmpersandGivesWellFormedResults() throws Exception {
		ApplicationHelper.findOrCreateCustomer(TestSupport.request(session), new StringBuilder(), user, db,
				"Smith & Sons", "Market Road", "08120000003", "smith@walk.in");
		db.execute("UPDATE `customers1` SET `DateTime`=UTC_DATE()");
		String page = TestSupport.render(new CustomerWalkinServlet(), TestSupport.request(session, "rpMode", "2", "Mobile", "08120000003"), db, user);
		assertTrue(page.contains("Name=\"Smith &amp; Sons\""), page);
	}

	@Test
	void purchaseOrderSumIsInTheConvertedCurrency() throws Exception {
		db.execute("DELETE FROM `porder_b`");
		db.execute("DELETE FROM `porder_b_cust`");
		db.execute("DELETE FROM `porder_items`");
		int timber = registerSupplier("Rate Timber Ltd", "07033330000");
		int first = purchaseOrder(timber, "Boards at rate two", "Oak boards", 4, 2.5);
		purchaseOrder(timber, "Boards at rate one", "Pine boards", 2, 5);
		db.execute("UPDATE `porder_b` SET `ToGCRate`=2 WHERE `ID`=" + first);
		// 10.00 at rate 2 and 10.00 at rate 1: the rows show 20.00 and 10.00, so the sum is 30.00
		String page = TestSupport.render(new POrderViewServlet(), TestSupport.request(session, "rpMode", "1", "CurrencyOption", "1"), db, user);
		String sum = page.substring(page.indexOf("Sum (Amount)"));
		assertTrue(sum.substring(0, sum.indexOf("</h3>")).contains("30.00"), page);
	}

	@Test
	void registerKeepsTheMiddleAndLastNamesOfALongName() throws Exception {
		int id = registerCustomer("Augusta Ada King Lovelace", "08011112222", "ada@example.com");
		QueryResult row = db.query("SELECT `FirstName`,`MiddleName`,`LastName` FROM `customers` WHERE `ID`=" + id);
		assertTrue(row.next());
		assertEquals("Augusta", row.getString("FirstName"));
		assertEquals("Ada King", row.getString("MiddleName"));
		assertEquals("Lovelace", row.getString("LastName"));
	}

	@Test
	void registerStoresNotesWithAnApostrophe() throws Exception {
		String reply = TestSupport.render(new CustomerCreateServlet(), TestSupport.form(session, user, "rpMode", "4",
				"CustName", "Alan Turing", "MobileNumber", "08033334444", "body", "Call after five o'clock"), db, user);
		QueryResult row = db.query("SELECT `Notes` FROM `customers` WHERE `MobileNumber`='08033334444'");
		assertTrue(row.next(), reply);
		assertEquals("Call after five o'clock", row.getString("Notes"));
	}

	@Test
	void supplierTextWithAnApostropheIsStored() throws Exception {
		db.execute("DELETE FROM `supplier_invoice`");
		int id = registerSupplier("Tom & Jerry's Timber", "07044440000");
		String reply = TestSupport.render(new SupplierEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", "" + id,
				"ContactName", "Sam O'Neil", "CompanyName", "Tom & Jerry's Timber", "Address", "4 Wharf Street", "State_Region", "Lagos", "Status", "1"), db, user);
		QueryResult row = db.query("SELECT `ContactName` FROM `suppliers` WHERE `ID`=" + id);
		assertTrue(row.next());
		assertEquals("Sam O'Neil", row.getString("ContactName"), reply);
		reply = writeSupplierInvoice(id, "500", "Jerry's INV", "Boards for Tom's shed");
		row = db.query("SELECT `Description` FROM `supplier_invoice` WHERE `SupplierID`=" + id);
		assertTrue(row.next(), reply);
		assertEquals("Boards for Tom's shed", row.getString("Description"));
	}

	@Test
	void supplierPagesShowAmpersandsAndQuotesAsText() throws Exception {
		db.execute("DELETE FROM `supp_journals`");
		int cust = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		int supp = registerSupplier("Tom & Jerry's", "07011110000");
		String text = "Tom &amp; Jerry&#39;s";
		String page = TestSupport.render(new SupplierDetailsServlet(), TestSupport.request(session, "ID", "" + supp), db, user);
		assertTrue(page.contains(text), page);
		page = TestSupport.render(new SupplierPopServlet(), TestSupport.request(session, "rpMode", "2"), db, user);
		assertTrue(page.contains("CompanyName=\"" + text + "\""), page);
		page = TestSupport.render(new SupplierViewServlet(), TestSupport.request(session, "rpMode", "2"), db, user);
		assertTrue(page.contains("CompanyName=\"" + text + "\""), page);
		db.execute("UPDATE `suppliers` SET `Address`='The \"Old Mill\"' WHERE `ID`=" + supp);
		page = TestSupport.render(new SupplierViewServlet(), TestSupport.request(session, "rpMode", "3"), db, user);
		assertTrue(page.contains("\"Address\":\"The \\\"Old Mill\\\"\""), page);
		int invoice = supplierInvoice(supp, 500, "INV-1", "Boards for Tom & Jerry''s");
		page = TestSupport.render(new SupplierInvoiceViewServlet(), TestSupport.request(session, "ID", "" + invoice), db, user);
		assertTrue(page.contains("Boards for " + text), page);
		int journal = supplierJournal(supp, 0, 500, "Boards for Tom & Jerry''s");
		MockHttpServletRequest print = TestSupport.request(session, "ID", "" + journal);
		print.setQueryString("ID=" + journal);
		page = TestSupport.render(new SupplierJournalPrinter(), print, db, user);
		assertTrue(page.contains("Boards for " + text), page);
		page = TestSupport.render(new SuppCustLedgerServlet(), TestSupport.request(session, "rpMode", "2", "SupplierID", "" + supp,
				"CustomerID", "" + cust, "startDate", "2000-01-01", "stopDate", "2099-12-31"), db, user);
		assertTrue(page.contains("Boards for " + text), page);
	}

	@Test
	void supplierCustomerLedgerBringsForwardTheLatestEarlierDate() throws Exception {
		db.execute("DELETE FROM `supp_journals`");
		int cust = registerCustomer("Ada Lovelace", "08011112222", "ada@example.com");
		int supp = registerSupplier("Timber Ltd", "07011110000");
		int journal = supplierJournal(supp, 0, 500, "Opening debit");
		db.execute("UPDATE `supp_journals` SET `DateTime`='2020-01-01', `SCurrentBal`=-500 WHERE `ID`=" + journal);
		String[] ledger = {"rpMode", "1", "SupplierID", "" + supp, "CustomerID", "" + cust, "startDate", "2021-01-01", "stopDate", "2099-12-31"};
		String page = TestSupport.render(new SuppCustLedgerServlet(), TestSupport.request(session, ledger), db, user);
		assertTrue(page.contains("Balance Brought Forward from 2020-01-01"), page);
		db.execute("INSERT INTO `journals` (`DateTime`,`CustomerID`,`Type`,`Amount`,`Remarks`,`CurrentBal`) VALUES ('2020-06-01'," + cust + ",1,50,'Credit',50)");
		page = TestSupport.render(new SuppCustLedgerServlet(), TestSupport.request(session, ledger), db, user);
		assertTrue(page.contains("Balance Brought Forward from 2020-06-01"), page);
	}

	@Test
	void supplierViewWithAnyStatusListsDisabledSuppliers() throws Exception {
		registerSupplier("Timber Ltd", "07011110000");
		int nails = registerSupplier("Nails Plc", "07022220000");
		db.execute("UPDATE `suppliers` SET `Status`=0 WHERE `ID`=" + nails);
		String page = TestSupport.render(new SupplierViewServlet(), TestSupport.request(session, "rpMode", "1", "Status", ""), db, user);
		assertTrue(page.contains("Timber Ltd") && page.contains("Nails Plc"), page);
	}

	@Test
	void supplierRateShowsAValueBelowOneUnit() throws Exception {
		int supp = registerSupplier("Timber Ltd", "07011110000");
		db.execute("INSERT INTO `stockintakes_b` (`SupplierID`,`DatePurchased`) VALUES (" + supp + ",'2024-03-05')");
		db.execute("INSERT INTO `stockintakes` (`BatchID`,`ProductID`,`Qty`,`UnitCostPrice`) VALUES (LAST_INSERT_ID(),1,1,0.5)");
		String page = TestSupport.render(new SupplierRateServlet(), TestSupport.request(session, "rpMode", "1", "SupplierID", "" + supp,
				"startDate", "2024-03-01", "stopDate", "2024-03-31"), db, user);
		assertTrue(page.contains("<td>2024-03-05</td><td>0.50</td>"), page);
		page = TestSupport.render(new SupplierRateServlet(), TestSupport.request(session, "rpMode", "1", "SupplierID", "" + supp,
				"startDate", "2024-03-01", "stopDate", "2024-03-31", "Grouping", "2"), db, user);
		assertTrue(page.contains("<td>2024-03-01</td><td>0.50</td>"), page);
	}
}
