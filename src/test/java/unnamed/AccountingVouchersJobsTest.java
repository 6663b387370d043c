package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/** Payment vouchers (write, bulk, print, view, query, breakdown, batch approval, revert), account mapping, the compared summaries and the sales, cash book and analyzer reports. */
public class AccountingVouchersJobsTest {

	static final int UID = 918;
	static final String PASSWORD = "Secret#123";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":52:68:72:73:85:146:157:158:159:226:509:512:513:514:517:149:");
		db.execute("DELETE FROM `session`");
		for (String t : new String[] {"pvoucher", "bankacc", "suppliers", "expense_category", "expense_subcategory", "account_journal", "account_entries"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		TestSupport.login(session, db, user, UID, PASSWORD);
		db.execute("INSERT INTO `expense_category` (`ID`,`Name`,`Status`) VALUES (3,'Utilities',1), (4,'Services',1)");
		db.execute("INSERT INTO `expense_subcategory` (`ID`,`CategoryID`,`Name`,`Status`) VALUES (7,3,'Electricity',1)");
		db.execute("INSERT INTO `suppliers` (`ID`,`Name`,`CompanyName`,`SCurrentBal`) VALUES (5,'Power Co','Power Co Ltd',1000)");
		// bank account 2 after voucher 2 (bank transfer of 300) was paid from it
		db.execute("INSERT INTO `bankacc` (`ID`,`AccNumber`,`BankName`,`AccName`,`Currency`,`CurrentBal`,`BLTID`,`BLTType`) VALUES (2,'0012','First Bank','Main',"
				+ user.getGlobalCurrencyId() + ",4700,2,10)");
		voucher(1, "2024-05-02", 0, 0, 120, "Cash for cleaning", "Ann Cleaner", 4, 0);
		voucher(2, "2024-05-03", 1, 5, 300, "Electricity bill", "Power Co", 3, 7);
		db.execute("UPDATE `pvoucher` SET `BankAccID`=2, `BCurrentBal`=4700 WHERE `ID`=2");
		db.execute("UPDATE `suppliers` SET `SCurrentBal`=700, `SLTID`=2, `SLTType`=10 WHERE `ID`=5");
	}

	/** a voucher as PVoucher_Write registers it (that page stays out of the build with the mail task it starts) */
	void voucher(int id, String date, int mode, int supplier, double amount, String purpose, String receiver, int category, int sub) throws Exception {
		db.execute("INSERT INTO `pvoucher` (`ID`,`Date`,`Mode`,`SupplierID`,`Amount`,`Currency`,`ToGCRate`,`Purpose`,`Receiver`,`PaymentMadeBy`,"
				+ "`UserID`,`LocationID`,`CategoryID`,`SubCategoryID`,`DateRegistered`,`DateRegistered_`,`Approved`) VALUES (" + id + ",'" + date + "',"
				+ mode + "," + supplier + "," + amount + "," + user.getGlobalCurrencyId() + ",1,'" + purpose + "','" + receiver + "','Cashier',"
				+ UID + ",1," + category + "," + sub + ",UTC_TIMESTAMP(),UTC_TIMESTAMP(),0)");
	}

	String view(String... params) throws Exception {
		return TestSupport.render(new PVoucherView(), TestSupport.request(session, params), db, user);
	}

	String approve(String ids, String type) throws Exception {
		return TestSupport.render(new PVoucherBatchUpdateServlet(),
				TestSupport.form(session, user, "rpMode", "4", "PVoucherIDS", ids, "Type", type, "Comment", "checked"), db, user);
	}

	@Test
	void vouchersAreListedAndFilteredByMode() throws Exception {
		String page = view("rpMode", "1", "startDate", "2024-05-01", "stopDate", "2024-05-31");
		assertTrue(page.contains("Ann Cleaner") && page.contains("Power Co") && page.contains("Utilities - Electricity"), page);
		assertTrue(page.contains("420.00"), page);
		page = view("rpMode", "1", "startDate", "2024-05-01", "stopDate", "2024-05-31", "Mode", "1");
		assertTrue(page.contains("Power Co") && !page.contains("Ann Cleaner"), page);
		assertTrue(page.contains("0012 - First Bank - Main"), page);
	}

	@Test
	void theQueryPageFindsTheVoucherByReceiver() throws Exception {
		PVoucherViewQueryServlet query = new PVoucherViewQueryServlet();
		query.init(new MockServletConfig("PVoucher_View_Query"));
		String page = TestSupport.render(query, TestSupport.request(session, "rpMode", "1", "run", "1", "val_Receiver", "Power", "op_Receiver", "like"), db, user);
		assertTrue(page.contains("Electricity bill") && !page.contains("Cash for cleaning"), page);
		assertTrue(page.contains("Total Records: 1"), page);
	}

	@Test
	void theBreakdownSumsByModeAndCategory() throws Exception {
		String page = TestSupport.render(new PVoucherBreakdownServlet(), TestSupport.request(session, "rpMode", "1",
				"startDate", "2024-05-01", "stopDate", "2024-05-31", "DateObject", "Date"), db, user);
		assertTrue(page.contains("Cash</td><td><a href='PVoucher_View.jsp?autosubmit=1&startDate=2024-05-01&stopDate=2024-05-31&Mode=0' title='View Details'>USD 120.00"), page);
		assertTrue(page.contains("Mode=1' title='View Details'>USD 300.00"), page);
		assertTrue(page.contains("Utilities</td><td><a href='PVoucher_View.jsp?autosubmit=1&startDate=2024-05-01&stopDate=2024-05-31&CategoryID=3' title='View Details'>USD 300.00"), page);
	}

	@Test
	void theBreakdownListsAVoucherWhoseCategoryIsGone() throws Exception {
		voucher(3, "2024-05-04", 0, 0, 50, "Stamps", "Post Office", 9, 0);
		String page = TestSupport.render(new PVoucherBreakdownServlet(), TestSupport.request(session, "rpMode", "1",
				"startDate", "2024-05-01", "stopDate", "2024-05-31", "DateObject", "Date"), db, user);
		assertTrue(page.contains("<td></td><td><a href='PVoucher_View.jsp?autosubmit=1&startDate=2024-05-01&stopDate=2024-05-31&CategoryID=9' title='View Details'>USD 50.00"), page);
		assertTrue(page.contains("Utilities</td>"), page);
	}

	@Test
	void batchApprovalFeedsTheComparedSummaries() throws Exception {
		approve(",1,,2,", "1");
		QueryResult rows = db.query("SELECT count(*) as `n` FROM `pvoucher` WHERE `Approved`=1 AND `ApprovedBy`=" + UID + " AND `Comment`='checked'");
		rows.next();
		assertEquals(2, rows.getInt("n"));
		String page = TestSupport.render(new PeriodicSummaryCompareServlet(), TestSupport.request(session, "rpMode", "1",
				"startDate", "2024-05-01", "stopDate", "2024-05-31", "Grouping", "2"), db, user);
		assertTrue(page.contains("<td class=\"right\">120.00</td><td class=\"right\">300.00</td></tr>"), page);
		page = TestSupport.render(new PeriodicFinancialSummaryCompareLocationServlet(), TestSupport.request(session, "rpMode", "1",
				"startDate", "2024-05-01", "stopDate", "2024-05-31"), db, user);
		assertTrue(page.contains("<td>PV Cash</td><td class=\"right\">120.00</td>") && page.contains("<td>PV Bank</td><td class=\"right\">300.00</td>"), page);
	}

	@Test
	void aCancelledBatchIsLoggedAsCancelled() throws Exception {
		QueryResult last = db.query("SELECT IFNULL(max(`ID`),0) as `n` FROM `act_log`");
		last.next();
		long before = last.getLong("n");
		approve(",1,", "-1");
		QueryResult log = db.query("SELECT `Event` FROM `act_log` WHERE `ID`>" + before + " AND `Event` LIKE '%Payment Voucher with ID:1'");
		assertTrue(log.next());
		assertTrue(log.getString("Event").startsWith("Cancled"), log.getString("Event"));
	}

	@Test
	void aBatchWithoutVouchersIsRefused() throws Exception {
		String page = approve("", "1");
		assertTrue(page.contains("No Payment Voucher record was specified"), page);
		assertFalse(db.query("SELECT `ID` FROM `pvoucher` WHERE `Approved`<>0").next());
	}

	@Test
	void revertingABankVoucherRestoresBankAndSupplier() throws Exception {
		String page = TestSupport.render(new PVoucherDelServlet(), TestSupport.request(session, "ID", "2"), db, user);
		assertTrue(page.contains("Payment Voucher Transaction Details") && page.contains("Electricity bill"), page);
		TestSupport.render(new PVoucherDelServlet(), TestSupport.form(session, user, "ID", "2", "revertpvoucher", "1", "Reason", "paid twice"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `pvoucher` WHERE `ID`=2").next());
		QueryResult bank = db.query("SELECT `CurrentBal`,`BLTID`,`BLTType` FROM `bankacc` WHERE `ID`=2");
		bank.next();
		assertEquals(5000.0, bank.getDouble("CurrentBal"), 0.001);
		assertEquals(0, bank.getInt("BLTType"));
		QueryResult supplier = db.query("SELECT `SCurrentBal` FROM `suppliers` WHERE `ID`=5");
		supplier.next();
		assertEquals(1000.0, supplier.getDouble("SCurrentBal"), 0.001);
		assertTrue(db.query("SELECT `ID` FROM `pvoucher` WHERE `ID`=1").next());
	}

	@Test
	void aRevertWithoutReasonIsRefused() throws Exception {
		String page = TestSupport.render(new PVoucherDelServlet(), TestSupport.form(session, user, "ID", "2", "revertpvoucher", "1", "Reason", ""), db, user);
		assertTrue(page.contains("You did not specify your reason for canceling this transaction"), page);
		assertTrue(db.query("SELECT `ID` FROM `pvoucher` WHERE `ID`=2").next());
		QueryResult bank = db.query("SELECT `CurrentBal` FROM `bankacc` WHERE `ID`=2");
		bank.next();
		assertEquals(4700.0, bank.getDouble("CurrentBal"), 0.001);
	}

	@Test
	void aRevertStoppedByABrokenBankChainLeavesTheBalanceAsItWas() throws Exception {
		// the account's last transaction is a lodgement that is no longer on file
		db.execute("UPDATE `bankacc` SET `BLTID`=987654, `BLTType`=5 WHERE `ID`=2");
		String page = TestSupport.render(new PVoucherDelServlet(), TestSupport.form(session, user, "ID", "2", "revertpvoucher", "1", "Reason", "paid twice"), db, user);
		assertTrue(page.contains("Transaction Record(s) in chain not found"), page);
		assertTrue(db.query("SELECT `ID` FROM `pvoucher` WHERE `ID`=2").next());
		QueryResult bank = db.query("SELECT `CurrentBal` FROM `bankacc` WHERE `ID`=2");
		bank.next();
		assertEquals(4700.0, bank.getDouble("CurrentBal"), 0.001);
	}

	@Test
	void theVoucherHandedOnByADeletedSupplierInvoiceIsTheOneReverted() throws Exception {
		// the supplier invoice delete page (its own ID 1) hands voucher 2 on as ID_, within its transaction
		MockHttpServletRequest request = TestSupport.request(session, "ID", "1");
		request.setAttribute("ign_pre_called_amodule", true);
		request.setAttribute("TransactionCommit", false);
		request.setAttribute("ID_", 2);
		request.setAttribute("Reason", "billed twice");
		request.setAttribute("revertpvoucher", "true");
		request.setAttribute("nosavedeleted", "true");
		TestSupport.render(new PVoucherDelServlet(), request, db, user);
		assertEquals(true, request.getAttribute("TransactionSuccess"));
		assertFalse(db.query("SELECT `ID` FROM `pvoucher` WHERE `ID`=2").next());
		assertTrue(db.query("SELECT `ID` FROM `pvoucher` WHERE `ID`=1").next());
	}

	@Test
	void theRevertPageShowsAReceiverWithAnApostropheAndAmpersand() throws Exception {
		db.execute("UPDATE `pvoucher` SET `Receiver`='O''Neil & Sons', `Purpose`='Tea & biscuits' WHERE `ID`=1");
		String page = TestSupport.render(new PVoucherDelServlet(), TestSupport.request(session, "ID", "1"), db, user);
		assertTrue(page.contains("<td>O&#39;Neil &amp; Sons</td>") && page.contains("<td>Tea &amp; biscuits</td>"), page);
	}

	String write(String... params) throws Exception {
		return TestSupport.render(new PVoucherWriteServlet(), TestSupport.form(session, user, params), db, user);
	}

	@Test
	void vouchersAreWrittenThroughThePageForm() throws Exception {
		db.execute("DELETE FROM `pvoucher`");
		String form = TestSupport.render(new PVoucherWriteServlet(), TestSupport.request(session), db, user);
		assertTrue(form.contains("name=\"ReceiverType\"") && form.contains("name=\"Receiver\""), form);
		String cur = String.valueOf(user.getGlobalCurrencyId());
		write("rpMode", "4", "ReceiverType", "0", "SupplierID", "5", "Date", "2024-06-03", "Mode", "1", "BankAccID", "2",
				"BankInfo", "TRF-88", "Amount", "250", "Currency", cur, "Purpose", "June power", "Receiver", "Power Co", "PaymentMadeBy", "Cashier",
				"CategoryID", "3", "SubCategoryID", "7");
		String page = write("rpMode", "4", "ReceiverType", "2", "Date", "2024-06-04", "Mode", "0", "Amount", "40", "Currency", cur,
				"Purpose", "Tea and sugar", "Receiver", "Ben Office", "PaymentMadeBy", "Cashier");
		QueryResult rows = db.query("SELECT * FROM `pvoucher` ORDER BY `ID`");
		assertEquals(2, rows.getRowCount(), page);
		rows.next();
		assertEquals(250.0, rows.getDouble("Amount"), 0.001);
		assertEquals(5, rows.getInt("SupplierID"));
		assertEquals(2, rows.getInt("BankAccID"));
		assertEquals(4450.0, rows.getDouble("BCurrentBal"), 0.001);
		assertEquals(450.0, rows.getDouble("SCurrentBal"), 0.001);
		assertEquals(7, rows.getInt("SubCategoryID"));
		rows.next();
		assertEquals("Ben Office", rows.getString("Receiver"));
		assertEquals(0, rows.getInt("SupplierID"));
		assertEquals(0, rows.getInt("BankAccID"));
		QueryResult bank = db.query("SELECT `CurrentBal`,`BLTType` FROM `bankacc` WHERE `ID`=2");
		bank.next();
		assertEquals(4450.0, bank.getDouble("CurrentBal"), 0.001);
		assertEquals(10, bank.getInt("BLTType"));
		QueryResult supplier = db.query("SELECT `SCurrentBal` FROM `suppliers` WHERE `ID`=5");
		supplier.next();
		assertEquals(450.0, supplier.getDouble("SCurrentBal"), 0.001);
	}

	@Test
	void aVoucherWithoutPurposeOrBankIsRefused() throws Exception {
		db.execute("DELETE FROM `pvoucher`");
		String cur = String.valueOf(user.getGlobalCurrencyId());
		String page = write("rpMode", "4", "ReceiverType", "2", "Date", "2024-06-04", "Mode", "0", "Amount", "40", "Currency", cur,
				"Purpose", "", "Receiver", "Ben Office", "PaymentMadeBy", "Cashier");
		assertTrue(page.contains("Purpose not provided"), page);
		page = write("rpMode", "4", "ReceiverType", "0", "SupplierID", "5", "Date", "2024-06-04", "Mode", "1", "Amount", "40", "Currency", cur,
				"Purpose", "x", "Receiver", "Power Co", "PaymentMadeBy", "Cashier");
		assertTrue(page.contains("Bank Account not provided"), page);
		assertFalse(db.query("SELECT `ID` FROM `pvoucher`").next());
	}

	@Test
	void customerVouchersChargeTheCustomersBalanceAndRevertThroughItsChain() throws Exception {
		db.execute("DELETE FROM `pvoucher`");
		db.execute("DELETE FROM `customers` WHERE `ID`=9181");
		db.execute("INSERT INTO `customers` (`ID`,`OF_ID`,`FirstName`,`Email`,`CurrentBal`) VALUES (9181,'OF-9181','Cora','',500)");
		String cur = String.valueOf(user.getGlobalCurrencyId());
		String page = write("rpMode", "4", "ReceiverType", "1", "CustomerID", "OF-9181", "Date", "2024-06-04", "Mode", "0", "Amount", "80",
				"Currency", cur, "Purpose", "Refund", "Receiver", "Cora", "PaymentMadeBy", "Cashier");
		page += bulk("0", "2024-06-05\n1\n0\n9181\n20\nDeposit back\nCora\n4\n");
		QueryResult rows = db.query("SELECT `ID`,`CustomerID`,`CurrentBal`,`LTID`,`LTType` FROM `pvoucher` ORDER BY `ID`");
		assertEquals(2, rows.getRowCount(), page);
		rows.next();
		int first = rows.getInt("ID");
		assertEquals(9181, rows.getInt("CustomerID"));
		assertEquals(420.0, rows.getDouble("CurrentBal"), 0.001);
		rows.next();
		assertEquals(first, rows.getInt("LTID"));
		QueryResult customer = db.query("SELECT `CurrentBal`,`LTType` FROM `customers` WHERE `ID`=9181");
		customer.next();
		assertEquals(400.0, customer.getDouble("CurrentBal"), 0.001);
		assertEquals(10, customer.getInt("LTType"));
		TestSupport.render(new PVoucherDelServlet(), TestSupport.form(session, user, "ID", String.valueOf(first), "revertpvoucher", "1", "Reason", "wrong"), db, user);
		customer = db.query("SELECT `CurrentBal` FROM `customers` WHERE `ID`=9181");
		customer.next();
		assertEquals(480.0, customer.getDouble("CurrentBal"), 0.001);
		rows = db.query("SELECT `CurrentBal`,`LTType` FROM `pvoucher`");
		rows.next();
		assertEquals(480.0, rows.getDouble("CurrentBal"), 0.001);
		assertEquals(0, rows.getInt("LTType"));
	}

	@Test
	void aCustomerVoucherLinkedToAJournalRevertsTheJournal() throws Exception {
		db.execute("DELETE FROM `journals`");
		db.execute("DELETE FROM `customers` WHERE `ID`=9182");
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`Email`,`CurrentBal`,`LTID`,`LTType`) VALUES (9182,'Dora','',420,31,3)");
		db.execute("INSERT INTO `journals` (`ID`,`DateTime`,`DateTime_`,`CustomerID`,`Type`,`Amount`,`CurrentBal`,`LocationID`) VALUES (31,UTC_DATE(),UTC_TIME(),9182,0,80,420,1)");
		voucher(3, "2024-06-04", 0, 0, 80, "Refund", "Dora", 4, 0);
		db.execute("UPDATE `pvoucher` SET `CustomerID`=9182, `SupplierJournalID`=31 WHERE `ID`=3");
		String page = TestSupport.render(new PVoucherDelServlet(), TestSupport.form(session, user, "ID", "3", "revertpvoucher", "1", "Reason", "wrong"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `pvoucher` WHERE `ID`=3").next(), page);
		assertFalse(db.query("SELECT `ID` FROM `journals` WHERE `ID`=31").next(), page);
		QueryResult customer = db.query("SELECT `CurrentBal`,`LTType` FROM `customers` WHERE `ID`=9182");
		customer.next();
		assertEquals(500.0, customer.getDouble("CurrentBal"), 0.001);
		assertEquals(0, customer.getInt("LTType"));
	}

	String bulk(String mode, String itemsData) throws Exception {
		return TestSupport.render(new PaymentVoucherBulkServlet(), TestSupport.form(session, user, "rpMode", "4", "Currency",
				String.valueOf(user.getGlobalCurrencyId()), "Mode", mode, "BankAccID", "2", "BankInfo", "CHQ-5", "PaymentMadeBy", "Accounts",
				"Items", "2", "ItemsData", itemsData), db, user);
	}

	@Test
	void bulkVouchersAreWrittenFromTheGrid() throws Exception {
		db.execute("DELETE FROM `pvoucher`");
		String page = bulk("2", "2024-06-10\n0\n5\n0\n100\nPower June\nPower Co\n3-7\n"
				+ "2024-06-11\n2\n0\n0\n60\nCourier\nFast Post\n4\n");
		QueryResult rows = db.query("SELECT * FROM `pvoucher` ORDER BY `ID`");
		assertEquals(2, rows.getRowCount(), page);
		rows.next();
		assertEquals("2024-06-10", rows.getString("Date"));
		assertEquals(5, rows.getInt("SupplierID"));
		assertEquals(3, rows.getInt("CategoryID"));
		assertEquals(7, rows.getInt("SubCategoryID"));
		assertEquals(4600.0, rows.getDouble("BCurrentBal"), 0.001);
		assertEquals(600.0, rows.getDouble("SCurrentBal"), 0.001);
		rows.next();
		assertEquals("Fast Post", rows.getString("Receiver"));
		assertEquals(4540.0, rows.getDouble("BCurrentBal"), 0.001);
		QueryResult bank = db.query("SELECT `CurrentBal` FROM `bankacc` WHERE `ID`=2");
		bank.next();
		assertEquals(4540.0, bank.getDouble("CurrentBal"), 0.001);
		QueryResult supplier = db.query("SELECT `SCurrentBal` FROM `suppliers` WHERE `ID`=5");
		supplier.next();
		assertEquals(600.0, supplier.getDouble("SCurrentBal"), 0.001);
	}

	@Test
	void aBulkEntryWithoutAmountIsRefused() throws Exception {
		db.execute("DELETE FROM `pvoucher`");
		String page = bulk("0", "2024-06-10\n2\n0\n0\n\nCourier\nFast Post\n4\n");
		assertTrue(page.contains("Amount not provided"), page);
		assertFalse(db.query("SELECT `ID` FROM `pvoucher`").next());
	}

	String print(String id) throws Exception {
		org.springframework.mock.web.MockHttpServletRequest request = TestSupport.request(session, "ID", id);
		request.setQueryString("ID=" + id);
		return TestSupport.render(new PVoucherPrinter(), request, db, user);
	}

	@Test
	void thePrinterShowsTheVoucher() throws Exception {
		db.execute("INSERT IGNORE INTO `suppliers_cust` (`__ID`) VALUES (5)");
		String page = print("2");
		assertTrue(page.contains("PAYMENT VOUCHER") && page.contains("Electricity bill") && page.contains("Power Co"), page);
		assertTrue(page.contains("BANK TRANSFER") && page.contains("300.00"), page);
		page = print("1");
		assertTrue(page.contains("Cash for cleaning") && page.contains("Ann Cleaner") && page.contains("CASH") && page.contains("120.00"), page);
		page = print("77");
		assertTrue(page.contains("Payment Voucher Record  not found"), page);
	}

	int account(String code, String name, int type) throws Exception {
		db.execute("INSERT INTO `accounts` (`Code`,`Name`,`AccountType`) VALUES ('" + code + "','" + name + "'," + type + ")");
		QueryResult rows = db.query("SELECT `ID` FROM `accounts` WHERE `Code`='" + code + "'");
		rows.next();
		return rows.getInt("ID");
	}

	@Test
	void mappedAccountsTakeTheVoucherJournals() throws Exception {
		db.execute("DELETE FROM `pvoucher`");
		db.execute("DELETE FROM `accounts` WHERE `ID` NOT IN (1,2,3,4,5,6,15,16,19,20)");
		db.execute("DELETE FROM `account_bal`");
		int cash = account("1001", "Cash at hand", 6), bank = account("1002", "Bank main", 6), bankGl = account("1003", "Bank First", 6);
		int payables = account("2001", "Trade payables", 7), expenses = account("5001", "General expenses", 11);
		String page = TestSupport.render(new AccountMappingServlet(), TestSupport.request(session), db, user);
		assertTrue(page.contains("Payment voucher to a supplier from a bank account") && page.contains("name='JournalType[]' value='39'"), page);
		TestSupport.render(new AccountMappingServlet(), TestSupport.form(session, user, "rpMode", "4",
				"JournalType[]", "14", "JournalType[]", "39", "Debit[]", String.valueOf(payables), "Debit[]", String.valueOf(expenses),
				"Debit2[]", "-1", "Debit2[]", "-1", "Credit[]", String.valueOf(bank), "Credit[]", String.valueOf(cash),
				"Credit2[]", "-1", "Credit2[]", "-1"), db, user);
		QueryResult map = db.query("SELECT * FROM `account_mapping` WHERE `JournalType`=39");
		map.next();
		assertEquals(expenses, map.getInt("Debit"));
		assertEquals(cash, map.getInt("Credit"));
		user.setSetting("AccrualAccounting", "1");
		String cur = String.valueOf(user.getGlobalCurrencyId());
		write("rpMode", "4", "ReceiverType", "2", "Date", "2024-06-04", "Mode", "0", "Amount", "40", "Currency", cur,
				"Purpose", "Tea and sugar", "Receiver", "Ben Office", "PaymentMadeBy", "Cashier");
		QueryResult bal = db.query("SELECT `Balance` FROM `account_bal` WHERE `AccountID`=" + expenses);
		assertTrue(bal.next());
		assertEquals(40.0, Math.abs(bal.getDouble("Balance")), 0.001);
		// the bank account's own ledger account takes the credit of a bank voucher
		db.execute("UPDATE `bankacc` SET `GLAM`=" + bankGl + " WHERE `ID`=2");
		write("rpMode", "4", "ReceiverType", "0", "SupplierID", "5", "Date", "2024-06-05", "Mode", "1", "BankAccID", "2",
				"Amount", "250", "Currency", cur, "Purpose", "June power", "Receiver", "Power Co", "PaymentMadeBy", "Cashier");
		QueryResult entries = db.query("SELECT `AccountID`,`CType`,`Amount` FROM `account_entries` WHERE `JournalID`="
				+ "(SELECT `ID` FROM `account_journal` WHERE `JournalType`=14) ORDER BY `CType`");
		assertEquals(2, entries.getRowCount());
		entries.next();
		assertEquals(payables, entries.getInt("AccountID"));
		entries.next();
		assertEquals(bankGl, entries.getInt("AccountID"));
		assertEquals(250.0, entries.getDouble("Amount"), 0.001);
	}

	@Test
	void anAccountPostedWithTheVoucherTakesNoJournalWithoutTheRightToChooseIt() throws Exception {
		db.execute("DELETE FROM `pvoucher`");
		db.execute("DELETE FROM `accounts` WHERE `ID` NOT IN (1,2,3,4,5,6,15,16,19,20)");
		db.execute("DELETE FROM `account_bal`");
		int cash = account("1001", "Cash at hand", 6), bank = account("1002", "Bank main", 6), expenses = account("5001", "General expenses", 11);
		TestSupport.render(new AccountMappingServlet(), TestSupport.form(session, user, "rpMode", "4", "JournalType[]", "39",
				"Debit[]", String.valueOf(expenses), "Debit2[]", "-1", "Credit[]", String.valueOf(cash), "Credit2[]", "-1"), db, user);
		user.setSetting("AccrualAccounting", "1");
		// the user has no right (515) to choose the journal's accounts
		write("rpMode", "4", "ReceiverType", "2", "Date", "2024-06-04", "Mode", "0", "Amount", "40", "Currency", String.valueOf(user.getGlobalCurrencyId()),
				"Purpose", "Tea and sugar", "Receiver", "Ben Office", "PaymentMadeBy", "Cashier", "DiD_39_Man", String.valueOf(bank));
		QueryResult debit = db.query("SELECT `AccountID` FROM `account_entries` WHERE `CType`=0");
		assertTrue(debit.next());
		assertEquals(expenses, debit.getInt("AccountID"));
	}

	@Test
	void theSalesInvoiceJournalTypeMappedToTwoAccountsPostsEachInvoiceToTheirLedgers() throws Exception {
		db.execute("UPDATE `users` SET `Access`=':12:13:509:514:' WHERE `UID`=" + UID);
		TestSupport.login(session, db, user, UID, PASSWORD);
		db.execute("DELETE FROM `accounts` WHERE `ID` NOT IN (1,2,3,4,5,6,15,16,19,20)");
		db.execute("DELETE FROM `account_bal`");
		int sales = account("4001", "Sales revenue", 14);
		// the journal type of sales invoices, as the program ships it, mapped to its receivables and the sales account
		String page = TestSupport.render(new AccountMappingServlet(), TestSupport.request(session), db, user);
		assertTrue(page.contains("Sales invoice (with its withholding tax)<input type='hidden' name='JournalType[]' value='3'>"), page);
		TestSupport.render(new AccountMappingServlet(), TestSupport.form(session, user, "rpMode", "4", "JournalType[]", "3",
				"Debit[]", "2", "Debit2[]", "0", "Credit[]", String.valueOf(sales), "Credit2[]", "0"), db, user);
		user.setSetting("AccrualAccounting", "1");
		try {
			db.execute("DELETE FROM `invoice` WHERE `CustomerID`=9181");
			db.execute("DELETE FROM `customers` WHERE `ID`=9181");
			db.execute("DELETE FROM `products` WHERE `ID`=9181");
			db.execute("DELETE FROM `stocks` WHERE `ID`=9181");
			db.execute("DELETE FROM `warehouses` WHERE `ID`=9181");
			db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`LastName`,`CurrentBal`) VALUES (9181,'Ama','Buyer',0)");
			db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (9181,'Lamp Store',1)");
			db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (9181,'Brass Lamp','pcs','')");
			db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SellingPrice`,`UnitCostPrice`) VALUES (9181,9181,9181,10,125,80)");
			String reply = TestSupport.render(new SalesInvoiceWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "customertype", "1",
					"CustomerID", "9181", "Items", "1", "ItemsData", "1\n9181\n1\n2\n125\n0\n125\n0\n_", "Total", "250", "TheTotal", "250",
					"Vat", "0", "VatRate", "0", "VatInclusive", "0", "Currency", "1", "Supplied", "1", "Paid", "0", "Notes", "two lamps"), db, user);
			QueryResult rs = db.query("SELECT `ID` FROM `invoice` WHERE `CustomerID`=9181");
			assertTrue(rs.next(), reply);
			QueryResult journal = db.query("SELECT `ID`,`TransactionAmount` FROM `account_journal` WHERE `JournalType`=3 AND `SourceID`=" + rs.getInt("ID"));
			assertTrue(journal.next(), reply);
			assertEquals(250.0, journal.getDouble("TransactionAmount"), 0.001);
			QueryResult entries = db.query("SELECT `AccountID`,`CType`,`Amount` FROM `account_entries` WHERE `JournalID`=" + journal.getInt("ID") + " ORDER BY `CType`");
			assertTrue(entries.next() && entries.getInt("AccountID") == 2 && entries.getDouble("Amount") == 250);
			assertTrue(entries.next() && entries.getInt("AccountID") == sales && entries.getDouble("Amount") == 250);
			rs = db.query("SELECT UTC_DATE()");
			rs.next();
			for (int account : new int[] { 2, sales }) {
				String ledger = TestSupport.render(new AccountLedgerServlet(), TestSupport.request(session, "rpMode", "1", "AccountID", String.valueOf(account),
						"startDate", rs.getString(1), "stopDate", rs.getString(1)), db, user);
				assertTrue(ledger.contains("Invoice with ID:") && ledger.contains("250.00"), ledger);
			}
		} finally {
			db.execute("UPDATE `account_mapping` SET `Debit`=0, `DebitMode`=-1, `Credit`=0, `CreditMode`=-1 WHERE `JournalType`=3");
		}
	}

	/** invoices, a receipt and an approved expense of May 2024 beside the two vouchers */
	void salesOfMay() throws Exception {
		for (String t : new String[] {"invoice", "expensies", "receipts", "account_bal", "bankedcash", "bankwithdraws", "banktransfers", "pettycashitem"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `accounts` WHERE `ID` NOT IN (1,2,3,4,5,6,15,16,19,20)");
		db.execute("UPDATE `pvoucher` SET `Approved`=1");
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`Total`,`Vat`,`ToGCRate`,`LocationID`,`CostOfGoodsSold`,`Currency`) VALUES "
				+ "(1,'2024-05-02',1000,75,1,1,600,1), (2,'2024-05-20',500,25,1,1,200,1)");
		db.execute("INSERT INTO `expensies` (`ID`,`DateTime`,`Amount`,`ToGCRate`,`LocationID`,`Approved`,`Currency`,`Purpose`) VALUES (1,'2024-05-05',150,1,1,1,1,'Fuel')");
		db.execute("INSERT INTO `receipts` (`ID`,`DateTime`,`DateLastEdited`,`Amount`,`ToGCRate`,`PaymentMode`,`LocationID`,`Currency`,`Purpose`) VALUES "
				+ "(1,'2024-05-02','2024-05-02 10:00:00',800,1,0,1,1,'Invoice 1'), (2,'2024-04-02','2024-04-02 10:00:00',50,1,0,1,1,'Old')");
	}

	String report(ApplicationServlet page, String... params) throws Exception {
		String[] all = new String[params.length + 6];
		System.arraycopy(new String[] {"rpMode", "1", "startDate", "2024-05-01", "stopDate", "2024-05-31"}, 0, all, 0, 6);
		System.arraycopy(params, 0, all, 6, params.length);
		return TestSupport.render(page, TestSupport.request(session, all), db, user);
	}

	@Test
	void theIncomeStatementOfSalesSumsCostOfGoodsAndPayouts() throws Exception {
		salesOfMay();
		String page = report(new IncomeStatementSalesReport(), "dopayouts", "1");
		assertTrue(page.contains("<td>SALES MADE</td><td>&#36; 1,500.00</td>") && page.contains("<td>COST OF SALES</td><td>&#36; 800.00</td>"), page);
		assertTrue(page.contains("<td>PAYOUTS</td><td>&#36; 420.00</td>") && page.contains("<td>OPERATIONAL EXPENSES</td><td>&#36; 150.00</td>"), page);
		assertTrue(page.contains("<td>NET PROFIT</td><td>&#36; 130.00</td>"), page);
	}

	@Test
	void theCashBookListsReceiptsAndPayoutsWithTheBroughtForwardBalance() throws Exception {
		salesOfMay();
		String page = report(new CashBookReportServlet(), "showeachtransaction", "1").replaceAll("<[^>]*>", "|").replaceAll("[\\s\\u00a0]*\\|[\\s\\u00a0|]*", "|");
		assertTrue(page.contains("|Balance B/F:|50.00|"), page);
		assertTrue(page.contains("|Payment Receipt Cash/Invoice 1|1|800.00|"), page);
		assertTrue(page.contains("|Payment Voucher /Power Co/Electricity bill|2|0.00|0.00|0.00|300.00|"), page);
		assertTrue(page.contains("|SUMS( 2024-05-01 TO 2024-05-31):|800.00|0.00|270.00|300.00|"), page);
	}

	@Test
	void theAnalyzersSumTheMonth() throws Exception {
		salesOfMay();
		String page = report(new CashInAnalyzerServlet(), "Grouping", "2");
		assertTrue(page.contains("<td>2024-05-01</td><td class=\"right\">800.00</td>"), page);
		page = report(new VatAnalyzerServlet(), "Grouping", "2");
		assertTrue(page.contains("<td>May 2024</td><td class=\"right\">100.00</td>"), page);
	}
}
