package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;
import org.springframework.mock.web.MockServletConfig;

/** Customer specific rates, the customer and general ledgers' figures, the user query form and the service import. */
public class AdminCustomersAuditJobsTest {

	static final int UID = 987;
	static final String PASSWORD = "Secret#987";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		StringBuilder access = new StringBuilder(":");
		for (int i = 1; i <= 600; i++) {
			access.append(i).append(':');
		}
		TestSupport.createUser(db, UID, PASSWORD, access.toString());
		db.execute("DELETE FROM `session`");
		for (String t : new String[] { "customers", "customers_cust", "suppliers", "suppliers_cust", "supp_journals", "journals", "receipts", "invoice", "pvoucher" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `services` WHERE `ID` IN (9871,9872) OR `Name` IN ('Polishing','Waxing')");
		db.execute("DELETE FROM `products` WHERE `ID`=9871");
		assertTrue(TestSupport.login(session, db, user, UID, PASSWORD).contains("home.jsp"), user.getErrorMessage());
	}

	@AfterEach
	void tearDown() {
		db.close();
	}

	String page(ApplicationServlet p, String... params) throws Exception {
		return TestSupport.render(p, TestSupport.request(session, params), db, user);
	}

	static String cells(String html) {
		return html.replaceAll("<[^>]*>", "|").replaceAll("\\s*\\|[\\s|]*", "|");
	}

	int count(String sql) throws Exception {
		QueryResult rs = db.query(sql);
		rs.next();
		return rs.getInt(1);
	}

	void twoCustomers() throws Exception {
		db.execute("INSERT INTO `customers` (`ID`,`Title`,`MiddleName`,`FirstName`,`LastName`,`CompanyName`,`MobileNumber`,`PhoneNumber`,`Email`,`CurrentBal`,`Sex`,`Status`,`UserID`,`LocationID`) VALUES"
				+ " (1,'','','Ada','Lovelace','Engines Ltd','08011112222','','',-180,'F',1," + UID + ",1),"
				+ " (2,'','','Alan','Turing','Bletchley','08033334444','','',0,'M',1," + UID + ",1)");
		db.execute("INSERT INTO `customers_cust` (`__ID`) VALUES (1),(2)");
	}

	@Test
	void customPriceRatesAreSavedAndPriceTheItems() throws Exception {
		twoCustomers();
		db.execute("INSERT INTO `services` (`ID`,`Name`,`Price`,`Status`) VALUES (9871,'Polishing',200,1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Price`) VALUES (9871,'Wax tin',50)");
		String reply = TestSupport.render(new CustomPriceRateServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", "1",
				"SDiscount", "s9871:-10%,p9871:5"), db, user);
		assertEquals(1, count("SELECT count(*) FROM `customers` WHERE `ID`=1 AND `SDiscount`='s9871:-10%,p9871:5'"), reply);
		assertEquals(1, count("SELECT count(*) FROM `customers` WHERE `ID`=2 AND (`SDiscount` IS NULL OR `SDiscount`='')"));
		String view = page(new CustomPriceRateServlet(), "ID", "1");
		assertTrue(view.contains("Polishing") && view.contains("value=\"-10%\"") && view.contains("value=\"180"), view);
		assertTrue(view.contains("Wax tin") && view.contains("value=\"55"), view);
	}

	@Test
	void theCustomerLedgerAndTheGeneralLedgerAddUpTheRows() throws Exception {
		twoCustomers();
		db.execute("INSERT INTO `journals` (`ID`,`Date`,`DateTime`,`DateTime_`,`CustomerID`,`Type`,`Currency`,`Amount`,`Remarks`,`LocationID`,`ToGCRate`,`CurrentBal`) VALUES"
				+ " (1,'2024-05-02','2024-05-02','2024-05-02 09:00:00',1,0,1,300,'Opening debit',1,1,-300),"
				+ " (2,'2024-05-03','2024-05-03','2024-05-03 09:00:00',1,1,1,120,'Goods returned',1,1,-180)");
		String ledger = cells(page(new CustomerLedgerServlet(), "rpMode", "1", "CustomerID", "1", "startDate", "2024-05-01", "stopDate", "2024-05-31"));
		assertTrue(ledger.contains("Debit Journal: Opening debit|1|") && ledger.contains("Credit Journal: Goods returned|2|"), ledger);
		assertTrue(ledger.contains("Total Transactions:|2|Total Debit:|" + user.getCurrencySymbol() + " 300.00|"), ledger);
		assertTrue(ledger.contains("Total Credit:|" + user.getCurrencySymbol() + " 120.00|Balance Carried Down:|" + user.getCurrencySymbol() + " -180.00|"), ledger);
		String general = cells(page(new CustomerLedgerGeneral(), "rpMode", "1", "CustomerBalType", "0", "LedgerType", "0",
				"startDate", "2024-05-01", "stopDate", "2024-05-31"));
		String c = user.getCurrencySymbol() + " ";
		assertTrue(general.contains("|1|Engines Ltd/Ada  Lovelace|" + c + "0.00|" + c + "0.00|" + c + "0.00|" + c + "120.00|" + c + "300.00|" + c + "0.00|" + c + "-180.00|"), general);
		assertFalse(general.contains("Turing"), general);
		String debtors = cells(page(new CustomerLedgerGeneral(), "rpMode", "1", "CustomerBalType", "2", "LedgerType", "0",
				"startDate", "2024-05-01", "stopDate", "2024-05-31"));
		assertFalse(debtors.contains("Lovelace"), debtors);
	}

	@Test
	void theUserQueryFormFindsTheUsers() throws Exception {
		db.execute("DELETE FROM `users` WHERE `StaffID` IN (9871,9872)");
		db.execute("DELETE FROM `staff` WHERE `ID` IN (9871,9872)");
		db.execute("INSERT INTO `staff` (`ID`,`FirstName`,`LastName`,`MobileNumber`,`ExMail`,`Sex`,`LocationID`) VALUES"
				+ " (9871,'Ada','Lovelace','0801','ada@example.com','F',1),(9872,'Alan','Turing','0802','alan@example.com','M',1)");
		for (String staff : new String[] { "9871", "9872" }) {
			TestSupport.render(new AdminUserCreateServlet(), TestSupport.form(session, user, "rpMode", "4", "StaffID", staff, "Access", "21"), db, user);
		}
		AdminUserViewQueryServlet p = new AdminUserViewQueryServlet();
		p.init(new MockServletConfig("Admin_UserView_Query"));
		String form = page(p);
		assertTrue(form.contains("name=\"val_LastName\""), form);
		String out = cells(TestSupport.render(p, TestSupport.form(session, user, "val_StaffID", "9870", "op_StaffID", ">",
				"Fields[]", "StaffID", "Fields[]", "LastName", "OrderBy", "StaffID", "run", "1"), db, user));
		assertTrue(out.contains("|1|9871|Lovelace|2|9872|Turing|") && out.contains("Total Records: 2|"), out);
		out = cells(TestSupport.render(p, TestSupport.form(session, user, "val_LastName", "Tur", "op_LastName", "like",
				"Fields[]", "StaffID", "Fields[]", "LastName", "run", "1"), db, user));
		assertTrue(out.contains("|1|9872|Turing|") && !out.contains("Lovelace"), out);
	}

	@Test
	void servicesAreImportedFromCsvAndAKnownNameIsSkipped() throws Exception {
		db.execute("INSERT INTO `services` (`ID`,`Name`,`Price`,`Status`) VALUES (9872,'Waxing',70,1)");
		MockHttpServletRequest upload = TestSupport.form(session, user, "rpMode", "4", "step", "1", "rowheader", "1", "Delimiter", ",");
		upload.setContentType("multipart/form-data; boundary=x");
		upload.addPart(new MockPart("file_csv", "services.csv", "Service,Cost,Code\nPolishing,150,P1\nWaxing,90,W1\n".getBytes("UTF-8")));
		String mapping = TestSupport.render(new AdminServiceCreateImport(), upload, db, user);
		String reply = TestSupport.render(new AdminServiceCreateImport(), TestSupport.form(session, user, "rpMode", "4", "step", "2",
				"Name", "Service", "Price", "Cost", "Barcode", "Code"), db, user);
		assertEquals(1, count("SELECT count(*) FROM `services` WHERE `Name`='Polishing' AND `Price`=150 AND `Barcode`='P1'"), mapping + reply);
		assertEquals(1, count("SELECT count(*) FROM `services_cust` WHERE `__ID`=(SELECT `ID` FROM `services` WHERE `Name`='Polishing')"));
		assertEquals(1, count("SELECT count(*) FROM `services` WHERE `Name`='Waxing'"), reply);
		assertEquals(70, count("SELECT `Price` FROM `services` WHERE `Name`='Waxing'"));
	}

	@Test
	void theSupplierCustomerLedgerRunsOneBalanceOverBothAccounts() throws Exception {
		twoCustomers();
		db.execute("INSERT INTO `suppliers` (`ID`,`ContactName`,`CompanyName`,`MobileNumber`,`Address`,`SCurrentBal`,`Status`,`LocationID`) VALUES"
				+ " (1,'Sam','Timber Ltd','07011110000','4 Wharf Street',500,1,1)");
		db.execute("INSERT INTO `supp_journals` (`Date`,`DateTime`,`SupplierID`,`Type`,`Currency`,`Amount`,`Remarks`,`LocationID`,`ToGCRate`,`SCurrentBal`)"
				+ " VALUES ('2024-05-04','2024-05-04 10:00:00',1,1,1,500,'Boards on credit',1,1,500)");
		db.execute("INSERT INTO `journals` (`Date`,`DateTime`,`DateTime_`,`CustomerID`,`Type`,`Currency`,`Amount`,`Remarks`,`LocationID`,`ToGCRate`,`CurrentBal`) VALUES"
				+ " ('2024-04-20','2024-04-20','2024-04-20 09:00:00',1,0,1,50,'April debit',1,1,-50),"
				+ " ('2024-05-05','2024-05-05','2024-05-05 09:00:00',1,0,1,300,'Chairs sold',1,1,-350)");
		String out = cells(page(new SuppCustLedgerServlet(), "rpMode", "1", "SupplierID", "1", "CustomerID", "1", "startDate", "2024-05-01", "stopDate", "2024-05-31"));
		assertTrue(out.contains("Boards on credit") && out.contains("Debit Journal: Chairs sold") && !out.contains("April debit|"), out);
		assertTrue(out.contains("Total Transactions:|2|Total Debit:|") && out.contains("300.00|Total Credit:|") && out.contains("500.00|Balance Carried Down:|"), out);
		assertTrue(out.matches("(?s).*Balance Brought Forward:\\|[^|]*-50\\.00\\|.*Balance Carried Down:\\|[^|]*150\\.00\\|.*"), out);
	}

	@Test
	void theCustomerLedgerByTransactionDateGivesValidJson() throws Exception {
		twoCustomers();
		db.execute("INSERT INTO `journals` (`ID`,`Date`,`DateTime`,`DateTime_`,`CustomerID`,`Type`,`Currency`,`Amount`,`Remarks`,`LocationID`,`ToGCRate`,`CurrentBal`) VALUES"
				+ " (1,'2024-05-02','2024-05-02','2024-05-02 09:00:00',1,0,1,300,'Opening debit',1,1,-300),"
				+ " (2,'2024-05-03','2024-05-03','2024-05-03 09:00:00',1,1,1,120,'Goods returned',1,1,-180)");
		String json = page(new CustomerLedgerServlet(), "rpMode", "3", "CustomerID", "1", "UTD", "1", "startDate", "2024-05-01", "stopDate", "2024-05-31");
		assertTrue(json.contains("\"records\":[{\"SN\":\"1\"") && json.contains("\"recordcount\":\"2\""), json);
	}
}
