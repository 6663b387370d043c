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

/** Finance, customer and supplier query forms, pop-ups, rates and import; the weekly summary details and the target widgets. */
public class LedgersMoreJobsTest {

	static final int UID = 979;
	static final String PASSWORD = "Secret#979";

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
		for (String t : new String[] { "customers", "customers_cust", "suppliers", "suppliers_cust", "bankacc", "banktransfers", "pettycashitem",
				"supp_journals", "stockintakes", "stockintakes_b", "invoice", "invoicep", "receipts", "journals", "expensies", "bankedcash",
				"bankwithdraws", "pvoucher" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		assertTrue(TestSupport.login(session, db, user, UID, PASSWORD).contains("home.jsp"), user.getErrorMessage());
	}

	@AfterEach
	void tearDown() {
		db.close();
	}

	String page(ApplicationServlet p, String... params) throws Exception {
		return TestSupport.render(p, TestSupport.request(session, params), db, user);
	}

	/** the page's text cells separated by | */
	static String cells(String html) {
		return html.replaceAll("<[^>]*>", "|").replaceAll("\\s*\\|[\\s|]*", "|");
	}

	/** opens the query form under its servlet name, then posts the given fields of that form */
	String query(ApplicationServlet p, String name, String... params) throws Exception {
		p.init(new MockServletConfig(name));
		String form = page(p);
		assertTrue(form.contains("action=\"" + name + "\"") && form.contains("name=\"val_" + params[0].substring(4) + "\""), form);
		return cells(TestSupport.render(p, TestSupport.form(session, user, params), db, user));
	}

	void twoCustomers() throws Exception {
		db.execute("INSERT INTO `customers` (`ID`,`Title`,`MiddleName`,`FirstName`,`LastName`,`CompanyName`,`MobileNumber`,`CurrentBal`,`Sex`,`Status`,`UserID`,`LocationID`,`DateReg`,`LastTransDate`) VALUES"
				+ " (1,'','','Ada','Lovelace','Engines Ltd','08011112222',-75,'F',1," + UID + ",1,'2024-05-03',NULL),"
				+ " (2,'','','Alan','Turing','Bletchley','08033334444',120,'M',1," + UID + ",1,'2024-05-04','2024-05-20'),"
				+ " (3,'','','Grace','Hopper','Navy','08055556666',10,'F',1," + UID + ",1,'2024-05-09','2024-05-21')");
		db.execute("INSERT INTO `customers_cust` (`__ID`) VALUES (1),(2),(3)");
	}

	void twoSuppliers() throws Exception {
		db.execute("INSERT INTO `suppliers` (`ID`,`ContactName`,`CompanyName`,`MobileNumber`,`Address`,`SCurrentBal`,`Status`,`LocationID`) VALUES"
				+ " (1,'Sam','Timber Ltd','07011110000','4 Wharf Street',-300,1,1), (2,'Kim','Nails Plc','07022220000','9 Forge Lane',50,1,1)");
		db.execute("INSERT INTO `suppliers_cust` (`__ID`) VALUES (1),(2)");
	}

	@Test
	void theBankTransferQueryFormFindsTheTransfers() throws Exception {
		db.execute("INSERT INTO `bankacc` (`ID`,`Status`,`AccNumber`,`BankName`,`AccType`,`AccName`,`Currency`,`CurrentBal`,`LocationID`) VALUES"
				+ " (1,1,'001-111','First Bank','Current','Main',1,5000,1), (2,1,'002-222','Second Bank','Savings','Reserve',1,1000,1)");
		db.execute("INSERT INTO `banktransfers` (`DateTime`,`DateTime_`,`DateTransfered`,`Amount`,`RefNo`,`UserID`,`LocationID`,`BankAccID`,`Type`,`INOUTID`) VALUES"
				+ " (UTC_DATE(),UTC_TIME(),'2024-05-02',400,'TRF-1'," + UID + ",1,1,0,2), (UTC_DATE(),UTC_TIME(),'2024-05-02',400,'TRF-1'," + UID + ",1,2,1,1),"
				+ " (UTC_DATE(),UTC_TIME(),'2024-05-06',90,'TRF-2'," + UID + ",1,1,0,4)");
		String out = query(new BankTransferViewQuery(), "Fin_BankTransferView_Query", "val_BankName", "First", "op_BankName", "like",
				"Fields[]", "RefNo", "Fields[]", "Amount", "Fields[]", "BankName", "OrderBy", "Amount", "run", "1");
		assertTrue(out.contains("|S/N|Amount|Ref No|Bank Name|1|90.00|TRF-2|First Bank|2|400.00|TRF-1|First Bank|490.00|Total Records: 2|"), out);
	}

	@Test
	void thePettyCashQueryFormFindsTheExpenses() throws Exception {
		db.execute("INSERT INTO `pettycashitem` (`UserID`,`DateTime`,`DateTime_`,`Date`,`LocationID`,`Type`,`Amount`,`Purpose`) VALUES"
				+ " (" + UID + ",UTC_DATE(),UTC_TIME(),'2024-05-01',1,1,200,'float'), (" + UID + ",UTC_DATE(),UTC_TIME(),'2024-05-02',1,2,25,'Bus fares'),"
				+ " (" + UID + ",UTC_DATE(),UTC_TIME(),'2024-05-03',1,2,12.5,'Pens')");
		String out = query(new PettyCashEntriesQueryServlet(), "Fin_PettyCashViewEntries_Query", "val_Type", "2", "op_Type", "=",
				"Fields[]", "Amount", "Fields[]", "Purpose", "OrderBy", "Date", "run", "1");
		assertTrue(out.contains("|S/N|Amount|Purpose|1|25.00|Bus fares|2|12.50|Pens|37.50|Total Records: 2|"), out);
	}

	@Test
	void theSupplierJournalQueryFormFindsTheJournals() throws Exception {
		twoSuppliers();
		db.execute("INSERT INTO `supp_journals` (`Date`,`DateTime`,`DateTime_`,`SupplierID`,`Type`,`Currency`,`Amount`,`Issuedby`,`Remarks`,`LocationID`,`ToGCRate`) VALUES"
				+ " ('2024-05-02',UTC_DATE(),UTC_TIME(),1,0,1,500,'" + UID + "','Opening debit',1,1), ('2024-05-03',UTC_DATE(),UTC_TIME(),2,1,1,120,'" + UID + "','Returned nails',1,1),"
				+ " ('2024-05-04',UTC_DATE(),UTC_TIME(),1,1,1,80,'" + UID + "','Returned boards',1,1)");
		String out = query(new SupplierJournalViewQuery(), "Supp_JournalView_Query", "val_Remarks", "Returned", "op_Remarks", "like",
				"Fields[]", "SupplierName", "Fields[]", "Amount", "Fields[]", "Remarks", "OrderBy", "Amount", "SortOrder", "desc", "run", "1");
		assertTrue(out.contains("|1|Nails Plc|120.00|Returned nails|2|Timber Ltd|80.00|Returned boards|200.00|Total Records: 2|"), out);
	}

	@Test
	void theCustomerAndSupplierQueryFormsFindTheRecords() throws Exception {
		twoCustomers();
		twoSuppliers();
		String customers = query(new CustomerViewQueryServlet(), "Cust_View_Query", "val_CurrentBal", "0", "op_CurrentBal", ">",
				"Fields[]", "CustName", "Fields[]", "MobileNumber", "Fields[]", "CurrentBal", "OrderBy", "CurrentBal", "run", "1");
		assertTrue(customers.contains("|1|Grace  Hopper|08055556666|10.00|2|Alan  Turing|08033334444|120.00|130.00|Total Records: 2|"), customers);
		String suppliers = query(new SuppViewQueryPage(), "Supp_View_Query", "val_CompanyName", "Nails", "op_CompanyName", "like",
				"Fields[]", "CompanyName", "Fields[]", "Address", "run", "1");
		assertTrue(suppliers.contains("|1|Nails Plc|9 Forge Lane|Total Records: 1|") && !suppliers.contains("Timber"), suppliers);
	}

	@Test
	void theCustomerPickersListTheMatchingCustomers() throws Exception {
		twoCustomers();
		// a blank middle name leaves two spaces in the full name
		String list = cells(page(new CustomerPopupServlet(), "rpMode", "1", "CustName", "Lovelace"));
		assertTrue(list.contains("|1|Ada  Lovelace|") && list.contains("08011112222") && list.contains("75.00") && !list.contains("Turing"), list);
		String xml = page(new CustomerPopupServlet(), "rpMode", "2", "MobileNumber", "0803333");
		assertTrue(xml.contains("CustName=\"Alan  Turing\"") && xml.contains("CurrentBal=\"120.00\"") && xml.contains("TotalCustomers=\"1\""), xml);
		String offline = page(new CustomerPopupServlet2());
		assertTrue(offline.contains("\"i\":\"1\" ,\"n\":\"Ada  Lovelace\" ,\"c\":\"Engines Ltd\" ,\"m\":\"08011112222\"") && offline.contains("\"n\":\"Grace  Hopper\""), offline);
	}

	@Test
	void theSupplierPickerListsTheMatchingSuppliers() throws Exception {
		twoSuppliers();
		String list = cells(page(new SupplierPopServlet(), "rpMode", "1", "CompanyName", "Timber"));
		assertTrue(list.contains("|1|Sam|Timber Ltd|07011110000|") && list.contains("300.00") && !list.contains("Nails"), list);
	}

	@Test
	void theSupplierRateSumsTheStockSupplied() throws Exception {
		twoSuppliers();
		db.execute("INSERT INTO `stockintakes_b` (`ID_`,`SupplierID`,`DatePurchased`,`ToGCRate`,`Isreturned`) VALUES"
				+ " (1,1,'2024-05-02',1,0), (2,1,'2024-05-02',2,0), (3,1,'2024-06-10',1,0), (4,1,'2024-06-11',1,1), (5,2,'2024-05-02',1,0)");
		db.execute("INSERT INTO `stockintakes` (`BatchID`,`ProductID`,`Qty`,`UnitCostPrice`) VALUES"
				+ " (1,1,10,5), (1,2,2,25), (2,1,3,10), (3,1,4,20), (4,1,100,1), (5,1,7,7)");
		String days = cells(page(new SupplierRateServlet(), "rpMode", "1", "SupplierID", "1", "startDate", "2024-05-01", "stopDate", "2024-06-30"));
		// 10x5 + 2x25 + 3x10 at rate 2; the returned batch and the other supplier's stay out
		assertTrue(days.contains("|Date|Stock Value Supplied|2024-05-02|160.00|2024-06-10|80.00|"), days);
		String months = cells(page(new SupplierRateServlet(), "rpMode", "1", "SupplierID", "1", "startDate", "2024-05-01", "stopDate", "2024-06-30", "Grouping", "2"));
		assertTrue(months.contains("|Date|Stock Value Supplied|2024-05-01|160.00|2024-06-01|80.00|"), months);
	}

	@Test
	void theCustomerRateAndBreakdownCountTheCustomersRows() throws Exception {
		twoCustomers();
		db.execute("INSERT INTO `invoice` (`DateTime`,`CustomerID`,`Total`,`Vat`,`ToGCRate`,`LocationID`,`Currency`,`UserID`) VALUES"
				+ " ('2024-05-02',1,100,7.5,1,1,1," + UID + "), ('2024-05-02',1,50,0,2,1,1," + UID + "), ('2024-06-03',1,40,0,1,1,1," + UID + "),"
				+ " ('2024-05-02',2,999,0,1,1,1," + UID + ")");
		String days = cells(page(new CustomerRateServlet(), "rpMode", "1", "CustomerID", "1", "startDate", "2024-05-01", "stopDate", "2024-06-30"));
		assertTrue(days.contains("|2024-05-02|207.50|2024-06-03|40.00|") && !days.contains("999"), days);
		String months = cells(page(new CustomerRateServlet(), "rpMode", "1", "CustomerID", "1", "startDate", "2024-05-01", "stopDate", "2024-06-30", "Grouping", "2"));
		assertTrue(months.contains("|May 2024|207.50|Jun 2024|40.00|"), months);
		String none = page(new CustomerRateServlet(), "rpMode", "1", "startDate", "2024-05-01");
		assertTrue(none.contains("not specified"), none);
		String breakdown = cells(page(new CustomerBreakdownServlet(), "rpMode", "1", "startDate", "2024-05-01", "stopDate", "2024-05-31"));
		assertTrue(breakdown.contains("|Transacted|2|Not-Transacted|1|") && breakdown.contains("|Gender|#Customer|F|2|M|1|"), breakdown);
	}

	@Test
	void suppliersAreImportedFromCsvWithTheirOpeningBalance() throws Exception {
		MockHttpServletRequest upload = TestSupport.form(session, user, "rpMode", "4", "step", "1", "rowheader", "1", "Delimiter", ",");
		upload.setContentType("multipart/form-data; boundary=x");
		upload.addPart(new MockPart("file_csv", "data.csv", ("Contact,Company,Addr,Mobile,Bal\nSam,Timber Ltd,4 Wharf Street,07011110000,0\n"
				+ "Kim,Nails Plc,9 Forge Lane,07022220000,250\n").getBytes("UTF-8")));
		String mapping = TestSupport.render(new SupplierImportServlet(), upload, db, user);
		String reply = TestSupport.render(new SupplierImportServlet(), TestSupport.form(session, user, "rpMode", "4", "step", "2", "ContactName", "Contact",
				"CompanyName", "Company", "Address", "Addr", "MobileNumber", "Mobile", "SCurrentBal", "Bal"), db, user);
		QueryResult row = db.query("SELECT `ID`,`CompanyName`,`Address` FROM `suppliers` WHERE `MobileNumber`='07022220000'");
		assertTrue(row.next(), mapping + reply);
		assertEquals("Nails Plc", row.getString("CompanyName"));
		assertEquals("9 Forge Lane", row.getString("Address"));
		row = db.query("SELECT `Amount`,`Type`,`Remarks` FROM `supp_journals` WHERE `SupplierID`=" + row.getInt("ID"));
		assertTrue(row.next(), reply);
		assertEquals(250.0, row.getDouble("Amount"), 0.001);
		assertEquals(1, row.getInt("Type"));
		assertTrue(db.query("SELECT `ID` FROM `suppliers` WHERE `MobileNumber`='07011110000' AND `Address`='4 Wharf Street'").next());
	}

	@Test
	void theWeeklySummaryDetailsTotalTodaysRows() throws Exception {
		db.execute("INSERT INTO `invoice` (`DateTime`,`Total`,`Vat`,`ToGCRate`,`LocationID`,`Currency`,`UserID`) VALUES (UTC_DATE(),500,25,1,1,1," + UID + ")");
		db.execute("INSERT INTO `receipts` (`DateTime`,`Amount`,`ToGCRate`,`PaymentMode`,`LocationID`,`Currency`,`UserID`) VALUES"
				+ " (UTC_DATE(),300,1,0,1,1," + UID + "), (UTC_DATE(),100,1,1,1,1," + UID + ")");
		db.execute("INSERT INTO `expensies` (`DateTime`,`Amount`,`Approved`,`FundFrom`,`LocationID`,`Currency`,`UserID`) VALUES"
				+ " (UTC_DATE(),40,1,0,1,1," + UID + "), (UTC_DATE(),70,0,0,1,1," + UID + ")");
		String out = cells(page(new PeriodicSummaryDetailsServlet(), "LocationID", "1"));
		// cash balance: 300 received in cash less 40 of approved cash expenses
		assertTrue(out.contains("|USD 0.00|USD 525.00|USD 400.00|USD 300.00|USD 100.00|USD 0.00|USD 0.00|USD 40.00|USD 0.00|USD 0.00|USD 0.00|USD 0.00|USD 0.00|USD 260.00|"), out);
	}

	@Test
	void theSalesTargetWidgetsSetTheMonthsInvoicedSalesAgainstItsTarget() throws Exception {
		// the widgets' month, as they take it; an invoice of the month before does not count
		java.util.Calendar now = java.util.Calendar.getInstance();
		int year = now.get(java.util.Calendar.YEAR), month = now.get(java.util.Calendar.MONTH) + 1;
		String day = String.format("'%d-%02d-15'", year, month);
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`UserID`,`LocationID`,`Total`,`Vat`,`ToGCRate`,`Currency`) VALUES"
				+ " (9791," + day + "," + UID + ",1,1000,50,1,1), (9792," + day + ",980,1,400,0,1,1), (9793," + day + " - INTERVAL 1 MONTH," + UID + ",1,700,0,1,1)");
		db.execute("DELETE FROM `sales_targets` WHERE (`UserID`=" + UID + " OR (`UserID`=0 AND `LocationID`=1)) AND `Year`=" + year + " AND `Month`=" + month);
		db.execute("INSERT INTO `sales_targets` (`Year`,`Month`,`UserID`,`Amount`) VALUES (" + year + "," + month + "," + UID + ",2100)");
		String out = page(new MySalesTargetServlet());
		assertTrue(out.contains("<td>&#36; 2,100.00</td><td>&#36; 1,050.00</td><td>50.00%</td>"), out);
		out = page(new MyLocationSalesTargetServlet());
		assertTrue(out.contains("<td>No target recorded</td><td>&#36; 1,450.00</td><td></td>"), out);
		db.execute("INSERT INTO `sales_targets` (`Year`,`Month`,`LocationID`,`Amount`) VALUES (" + year + "," + month + ",1,5800)");
		out = page(new MyLocationSalesTargetServlet());
		assertTrue(out.contains("<td>&#36; 5,800.00</td><td>&#36; 1,450.00</td><td>25.00%</td>"), out);
	}

	@Test
	void theCustomerRateShowsADayWithLessThanOneUnit() throws Exception {
		twoCustomers();
		db.execute("INSERT INTO `invoice` (`DateTime`,`CustomerID`,`Total`,`Vat`,`ToGCRate`,`LocationID`,`Currency`,`UserID`) VALUES"
				+ " ('2024-05-02',1,0.5,0,1,1,1," + UID + ")");
		String days = cells(page(new CustomerRateServlet(), "rpMode", "1", "CustomerID", "1", "startDate", "2024-05-01", "stopDate", "2024-05-31"));
		assertTrue(days.contains("|2024-05-02|0.50|"), days);
	}

	@Test
	void theOfflineCustomerListKeepsAQuotedCompanyNameInsideItsString() throws Exception {
		db.execute("INSERT INTO `customers` (`ID`,`Title`,`MiddleName`,`FirstName`,`LastName`,`CompanyName`,`MobileNumber`,`Sex`,`Status`,`UserID`,`LocationID`) VALUES"
				+ " (1,'','','Ada','Lovelace','The \"Corner\" Shop','08011112222','F',1," + UID + ",1)");
		db.execute("INSERT INTO `customers_cust` (`__ID`) VALUES (1)");
		String offline = page(new CustomerPopupServlet2());
		assertTrue(offline.contains("\"c\":\"The \\\"Corner\\\" Shop\" ,\"m\""), offline);
	}
}
