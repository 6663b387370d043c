package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Finance: bank accounts, lodgements, withdrawals, transfers, expenses, petty cash. */
public class FinanceJobsTest {

	static final int UID = 907;
	static final String PASSWORD = "Secret#123";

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
		for (String t : new String[] { "bankacc", "bankwithdraws", "bankedcash", "banktransfers", "expensies",
				"expense_category", "expense_subcategory", "prepayments", "pettycash", "pettycashitem", "fixedassets", "fixedassets_depre",
				"loans", "loans_amort", "requisition", "budgets" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("INSERT INTO `bankacc` (`ID`,`Status`,`AccNumber`,`BankName`,`AccType`,`AccName`,`Currency`,`CurrentBal`,`LocationID`,`DateTime`)"
				+ " VALUES (1,1,'001-111','First Bank','Current','Main Account',1,5000,1,UTC_TIMESTAMP()),"
				+ " (2,1,'002-222','Second Bank','Savings','Reserve Account',1,1000,1,UTC_TIMESTAMP())");
		// the accounting part's chart of accounts, read here for the accounts linked to the bank accounts
		db.execute("CREATE TABLE IF NOT EXISTS `accounts` (`ID` INT NOT NULL AUTO_INCREMENT PRIMARY KEY, `Code` VARCHAR(20) NOT NULL DEFAULT '',"
				+ " `Name` VARCHAR(150) NOT NULL DEFAULT '', `AccountType` INT NOT NULL DEFAULT 0, `Status` INT NOT NULL DEFAULT 1)");
		// petty cash entries stay editable for 30 days
		db.execute("UPDATE `companypref` SET `ExpenseEditLimit`='30'");
		assertTrue(TestSupport.login(session, db, user, UID, PASSWORD).contains("home.jsp"), user.getErrorMessage());
	}

	@AfterEach
	void tearDown() {
		// a refused job may leave its transaction open: roll it back with the connection
		db.close();
	}

	double balance(int bankId) {
		QueryResult r = db.query("SELECT `CurrentBal` FROM `bankacc` WHERE `ID`=" + bankId);
		assertTrue(r.next());
		return r.getDouble("CurrentBal");
	}

	@Test
	void bankAccountsAreListedAndShown() throws Exception {
		String list = TestSupport.render(new BankAccViewServlet(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(list.contains("001-111") && list.contains("Reserve Account"), list);
		String one = TestSupport.render(new BankAccViewServlet(), TestSupport.request(session, "rpMode", "1", "BankName", "Second"), db, user);
		assertTrue(one.contains("002-222") && !one.contains("001-111"), one);
		String details = TestSupport.render(new BankAccDetailsServlet(), TestSupport.request(session, "ID", "2"), db, user);
		assertTrue(details.contains("Second Bank") && details.contains("Savings"), details);
		String pop = TestSupport.render(new BankAccPopJsServlet(), TestSupport.request(session, "rpMode", "1", "ID", "1"), db, user);
		assertTrue(pop.contains("First Bank") && !pop.contains("Second Bank"), pop);
	}

	@Test
	void bankAccountIsEdited() throws Exception {
		TestSupport.render(new BankAccEditServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", "2", "Currency", "1",
				"BankName", "Second Bank Ltd", "AccName", "Reserve", "AccNumber", "002-999", "AccType", "Savings", "Status", "1"), db, user);
		QueryResult r = db.query("SELECT * FROM `bankacc` WHERE `ID`=2");
		assertTrue(r.next());
		assertEquals("Second Bank Ltd", r.getString("BankName"));
		assertEquals("002-999", r.getString("AccNumber"));
		String form = TestSupport.render(new BankAccEditServlet(), TestSupport.request(session, "ID", "2"), db, user);
		assertTrue(form.contains("Second Bank Ltd"), form);
	}

	@Test
	void bankAccountEditWithoutABankNameIsRefused() throws Exception {
		String page = TestSupport.render(new BankAccEditServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", "1", "Currency", "1",
				"BankName", "", "AccName", "Main", "AccNumber", "001-111"), db, user);
		assertTrue(page.contains("Bank Name not provided"), page);
		QueryResult r = db.query("SELECT `BankName` FROM `bankacc` WHERE `ID`=1");
		assertTrue(r.next());
		assertEquals("First Bank", r.getString("BankName"));
	}

	void addExpenses() throws Exception {
		db.execute("INSERT INTO `expense_category` (`ID`,`Name`) VALUES (1,'Transport'),(2,'Office')");
		db.execute("INSERT INTO `expense_subcategory` (`ID`,`CategoryID`,`Name`) VALUES (1,1,'Fuel'),(2,1,'Taxi'),(3,2,'Stationery')");
		db.execute("INSERT INTO `expensies` (`ID`,`DateTime`,`DateTimeRegistered`,`DateTimeRegistered_`,`LocationID`,`Amount`,`Currency`,`ToGCRate`,"
				+ "`Purpose`,`UserID`,`CategoryID`,`SubCategoryID`,`FundFrom`,`Beneficiary`) VALUES"
				+ " (1,UTC_TIMESTAMP(),UTC_DATE(),UTC_TIME(),1,120,1,1,'Fuel for the van'," + UID + ",1,1,0,'Shell'),"
				+ " (2,UTC_TIMESTAMP(),UTC_DATE(),UTC_TIME(),1,30.5,1,1,'Printer paper'," + UID + ",2,3,0,'Stationers')");
	}

	@Test
	void expensesAreListedQueriedAndShown() throws Exception {
		addExpenses();
		String list = TestSupport.render(new ExpenseViewServlet2(), TestSupport.request(session, "rpMode", "1", "DateObject", "-1"), db, user);
		assertTrue(list.contains("Fuel for the van") && list.contains("Printer paper"), list);
		String one = TestSupport.render(new ExpenseViewServlet2(), TestSupport.request(session, "rpMode", "1", "DateObject", "-1", "Purpose", "paper"), db, user);
		assertTrue(one.contains("Printer paper") && !one.contains("Fuel for the van"), one);
		String details = TestSupport.render(new ExpenseViewDetailsServlet(), TestSupport.request(session, "ID", "1"), db, user);
		assertTrue(details.contains("Shell") && details.contains("Transport") && details.contains("Fuel"), details);
	}

	@Test
	void expenseBreakdownSumsTheAmounts() throws Exception {
		addExpenses();
		String page = TestSupport.render(new ExpenseViewBreakdownServlet(), TestSupport.request(session, "rpMode", "1", "DateObject", "DateTime"), db, user);
		assertTrue(page.contains("150.50") && page.contains("120.00") && page.contains("30.50"), page);
	}

	@Test
	void expenseIsEdited() throws Exception {
		addExpenses();
		TestSupport.render(new ExpensesEditServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", "2", "Currency", "1", "ToGCRate1", "1",
				"Amount", "45", "Purpose", "Printer paper and ink", "Beneficiary", "Stationers", "CategoryID", "2", "SubCategoryID", "3",
				"DateTime", "2024-01-10 10:00", "DateTimeOld", "2024-01-10 10:00"), db, user);
		QueryResult r = db.query("SELECT `Amount`,`Purpose` FROM `expensies` WHERE `ID`=2");
		assertTrue(r.next());
		assertEquals(45.0, r.getDouble("Amount"), 0.001);
		assertEquals("Printer paper and ink", r.getString("Purpose"));
	}

	@Test
	void expensesAreApprovedInABatch() throws Exception {
		addExpenses();
		TestSupport.render(new ExpenseBatchUpdateServlet(), TestSupport.form(session, user, "rpMode", "4", "ExpenditureIDS", "1,2", "Type", "1",
				"Comment", "ok"), db, user);
		QueryResult r = db.query("SELECT count(*) as `n` FROM `expensies` WHERE `Approved`=1 AND `ApprovedBy`=" + UID);
		assertTrue(r.next());
		assertEquals(2, r.getInt("n"));
	}

	@Test
	void aBatchUpdateWithoutExpensesIsRefused() throws Exception {
		String page = TestSupport.render(new ExpenseBatchUpdateServlet(), TestSupport.form(session, user, "rpMode", "4", "ExpenditureIDS", "",
				"Type", "1"), db, user);
		assertTrue(page.contains("No Expense record was specified"), page);
	}

	@Test
	void subCategoriesOfACategoryAreListed() throws Exception {
		addExpenses();
		String options = TestSupport.render(new ExpensesSubCategoryGetterServlet(), TestSupport.request(session, "rpMode", "1", "CategoryID", "1"), db, user);
		assertTrue(options.contains("Fuel") && options.contains("Taxi") && !options.contains("Stationery"), options);
	}

	@Test
	void bankWithdrawalIsRegisteredAndDebitsTheAccount() throws Exception {
		String page = TestSupport.render(new BankWithdrawRegServlet(), TestSupport.form(session, user, "rpMode", "4", "DateWithDrawn", "2024-01-10",
				"BankAccID", "1", "BankCurrency", "1", "ToGCRate1", "1", "Amount", "700", "RefNo", "CHQ-1", "Beneficiary", "Landlord", "Notes", "Rent"), db, user);
		QueryResult r = db.query("SELECT `Amount`,`BCurrentBal`,`Beneficiary` FROM `bankwithdraws` WHERE `BankAccID`=1");
		assertTrue(r.next(), page);
		assertEquals(700.0, r.getDouble("Amount"), 0.001);
		assertEquals("Landlord", r.getString("Beneficiary"));
		assertEquals(4300.0, balance(1), 0.001);
	}

	@Test
	void bankWithdrawalWithoutABeneficiaryIsRefused() throws Exception {
		String page = TestSupport.render(new BankWithdrawRegServlet(), TestSupport.form(session, user, "rpMode", "4", "DateWithDrawn", "2024-01-10",
				"BankAccID", "1", "BankCurrency", "1", "Amount", "700", "Beneficiary", ""), db, user);
		assertTrue(page.contains("Beneficiary not provided"), page);
		assertFalse(db.query("SELECT `ID` FROM `bankwithdraws`").next());
		assertEquals(5000.0, balance(1), 0.001);
	}

	int lodge(String amount, String depositor, String refNo) throws Exception {
		String page = TestSupport.render(new BankedCashRegServlet(), TestSupport.form(session, user, "rpMode", "4", "DateDeposited", "2024-01-10",
				"DateCashReceived", "2024-01-09", "BankAccID", "1", "BankCurrency", "1", "ToGCRate1", "1", "Amount", amount, "RefNo", refNo,
				"BankBranch", "Main St", "Depositor", depositor, "Notes", "takings", "UserID", String.valueOf(UID)), db, user);
		QueryResult r = db.query("SELECT `ID` FROM `bankedcash` WHERE `Depositor`='" + depositor + "'");
		assertTrue(r.next(), page);
		return r.getInt("ID");
	}

	@Test
	void bankLodgementsAreRegisteredListedAndQueried() throws Exception {
		lodge("300", "Alice", "T-1");
		lodge("200", "Bob", "T-2");
		assertEquals(5500.0, balance(1), 0.001);
		String list = TestSupport.render(new BankedCashViewServlet(), TestSupport.request(session, "rpMode", "1", "DateObject", "-1"), db, user);
		assertTrue(list.contains("Alice") && list.contains("Bob") && list.contains("First Bank"), list);
		String one = TestSupport.render(new BankedCashViewServlet(), TestSupport.request(session, "rpMode", "1", "DateObject", "-1", "Depositor", "Bob"), db, user);
		assertTrue(one.contains("Bob") && !one.contains("Alice"), one);
	}

	@Test
	void lodgementSavedWhileAnotherIsOpenRecordsTheBalanceAfterBoth() throws Exception {
		DbConnection other = ApplicationHelper.openConnection(user);
		try {
			// another lodgement of 100 to the same account is being saved and not yet committed
			other.beginTransaction();
			other.execute("UPDATE `bankacc` SET `CurrentBal`=`CurrentBal`+100 WHERE `ID`=1");
			Thread saving = new Thread(() -> {
				try {
					lodge("300", "Alice", "T-1");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			saving.start();
			Thread.sleep(1000);
			other.commit();
			saving.join();
		} finally {
			other.close();
		}
		QueryResult r = db.query("SELECT `BCurrentBal` FROM `bankedcash` WHERE `Depositor`='Alice'");
		assertTrue(r.next());
		assertEquals(5400.0, r.getDouble("BCurrentBal"), 0.001);
	}

	@Test
	void aLodgementRefusedAtItsJournalLeavesTheBalanceAsItWas() throws Exception {
		// lodgements post to the bank and cash-at-hand ledgers; the journal refuses one whose date was left blank
		db.execute("UPDATE `account_mapping` SET `Debit`=5, `Credit`=4 WHERE `JournalType`=7");
		user.setSetting("AccrualAccounting", "1");
		try {
			String page = TestSupport.render(new BankedCashRegServlet(), TestSupport.form(session, user, "rpMode", "4", "DateDeposited", "",
					"BankAccID", "1", "BankCurrency", "1", "ToGCRate1", "1", "Amount", "300", "RefNo", "T-1", "BankBranch", "Main St",
					"Depositor", "Alice", "Notes", "takings"), db, user);
			assertTrue(page.contains("Journal Entry Date is empty"), page);
			assertEquals(5000.0, balance(1), 0.001);
			assertFalse(db.query("SELECT `ID` FROM `bankedcash`").next());
		} finally {
			db.execute("UPDATE `account_mapping` SET `Debit`=0, `Credit`=0 WHERE `JournalType`=7");
		}
	}

	@Test
	void bankLodgementIsEdited() throws Exception {
		int id = lodge("300", "Alice", "T-1");
		String form = TestSupport.render(new BankedCashEditServlet(), TestSupport.request(session, "ID", String.valueOf(id)), db, user);
		assertTrue(form.contains("Alice") && form.contains("T-1"), form);
		TestSupport.render(new BankedCashEditServlet(), TestSupport.form(session, user, "rpMode", "4", "BID", String.valueOf(id), "DateDeposited", "2024-01-10",
				"DateDepositedOld", "2024-01-10", "BankAccID", "1", "BankCurrency", "1", "ToGCRate1", "1", "Amount", "350", "AmountOld", "300",
				"RefNo", "T-1A", "BankBranch", "Main St", "Depositor", "Alice", "Notes", "corrected"), db, user);
		QueryResult r = db.query("SELECT `Amount`,`RefNo` FROM `bankedcash` WHERE `ID`=" + id);
		assertTrue(r.next());
		assertEquals(350.0, r.getDouble("Amount"), 0.001);
		assertEquals("T-1A", r.getString("RefNo"));
		assertEquals(5350.0, balance(1), 0.001);
	}

	@Test
	void bankLodgementEditWithoutADepositorIsRefused() throws Exception {
		int id = lodge("300", "Alice", "T-1");
		String page = TestSupport.render(new BankedCashEditServlet(), TestSupport.form(session, user, "rpMode", "4", "BID", String.valueOf(id),
				"DateDeposited", "2024-01-10", "BankAccID", "1", "BankCurrency", "1", "Amount", "350", "AmountOld", "300", "RefNo", "T-1", "Depositor", ""), db, user);
		assertTrue(page.contains("Depositor not provided"), page);
		assertEquals(5300.0, balance(1), 0.001);
	}

	@Test
	void bankLodgementSavedTwiceFromOneFormCreditsTheLastAmount() throws Exception {
		int id = lodge("300", "Alice", "T-1");
		for (String amount : new String[] { "350", "400" }) {
			TestSupport.render(new BankedCashEditServlet(), TestSupport.form(session, user, "rpMode", "4", "BID", String.valueOf(id), "DateDeposited", "2024-01-10",
					"DateDepositedOld", "2024-01-10", "BankAccID", "1", "BankCurrency", "1", "ToGCRate1", "1", "Amount", amount, "AmountOld", "300",
					"RefNo", "T-1", "BankBranch", "Main St", "Depositor", "Alice"), db, user);
		}
		assertEquals(5400.0, balance(1), 0.001);
	}

	@Test
	void bankLodgementIsReverted() throws Exception {
		lodge("300", "Alice", "T-1");
		int id = lodge("200", "Bob", "T-2");
		TestSupport.render(new BankedCashRevertServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", String.valueOf(id), "reverttrans", "1"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `bankedcash` WHERE `ID`=" + id).next());
		assertEquals(5300.0, balance(1), 0.001);
	}

	@Test
	void bankLodgementsAreApprovedInABatch() throws Exception {
		int a = lodge("300", "Alice", "T-1");
		int b = lodge("200", "Bob", "T-2");
		db.execute("UPDATE `bankedcash` SET `Approved`=0");
		TestSupport.render(new BankedCashBatchUpdateServlet(), TestSupport.form(session, user, "rpMode", "4", "BLODGEMENTIDS", a + "," + b, "Type", "1",
				"Comment", "seen"), db, user);
		QueryResult r = db.query("SELECT count(*) as `n` FROM `bankedcash` WHERE `Approved`=1 AND `Comment`='seen'");
		assertTrue(r.next());
		assertEquals(2, r.getInt("n"));
	}

	int withdraw(String amount, String beneficiary) throws Exception {
		String page = TestSupport.render(new BankWithdrawRegServlet(), TestSupport.form(session, user, "rpMode", "4", "DateWithDrawn", "2024-01-10",
				"BankAccID", "1", "BankCurrency", "1", "ToGCRate1", "1", "Amount", amount, "RefNo", "CHQ-" + beneficiary, "Beneficiary", beneficiary, "Notes", "paid"), db, user);
		QueryResult r = db.query("SELECT `ID` FROM `bankwithdraws` WHERE `Beneficiary`='" + beneficiary + "'");
		assertTrue(r.next(), page);
		return r.getInt("ID");
	}

	@Test
	void bankWithdrawalsAreListedQueriedEditedAndReverted() throws Exception {
		int a = withdraw("700", "Landlord");
		int b = withdraw("100", "Plumber");
		assertEquals(4200.0, balance(1), 0.001);
		String list = TestSupport.render(new BankWithdrawViewServlet(), TestSupport.request(session, "rpMode", "1", "DateObject", "-1"), db, user);
		assertTrue(list.contains("Landlord") && list.contains("Plumber"), list);
		String one = TestSupport.render(new BankWithdrawViewServlet(), TestSupport.request(session, "rpMode", "1", "DateObject", "-1", "Beneficiary", "Plumb"), db, user);
		assertTrue(one.contains("Plumber") && !one.contains("Landlord"), one);
		String form = TestSupport.render(new BankWithdrawEditServlet(), TestSupport.request(session, "ID", String.valueOf(b)), db, user);
		assertTrue(form.contains("Plumber"), form);
		TestSupport.render(new BankWithdrawEditServlet(), TestSupport.form(session, user, "rpMode", "4", "BID", String.valueOf(b), "DateWithDrawn", "2024-01-10",
				"BankAccID", "1", "BankCurrency", "1", "ToGCRate1", "1", "Amount", "150", "AmountOld", "100", "RefNo", "CHQ-9", "Beneficiary", "Plumber", "Notes", "more"), db, user);
		QueryResult r = db.query("SELECT `Amount` FROM `bankwithdraws` WHERE `ID`=" + b);
		assertTrue(r.next());
		assertEquals(150.0, r.getDouble("Amount"), 0.001);
		assertEquals(4150.0, balance(1), 0.001);
		TestSupport.render(new BankWithdrawRevertServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", String.valueOf(b), "reverttrans", "1"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `bankwithdraws` WHERE `ID`=" + b).next());
		assertTrue(db.query("SELECT `ID` FROM `bankwithdraws` WHERE `ID`=" + a).next());
		assertEquals(4300.0, balance(1), 0.001);
	}

	@Test
	void bankWithdrawalEditWithoutAReferenceIsRefused() throws Exception {
		int a = withdraw("700", "Landlord");
		String page = TestSupport.render(new BankWithdrawEditServlet(), TestSupport.form(session, user, "rpMode", "4", "BID", String.valueOf(a),
				"DateWithDrawn", "2024-01-10", "BankAccID", "1", "BankCurrency", "1", "Amount", "900", "AmountOld", "700", "RefNo", "", "Beneficiary", "Landlord"), db, user);
		assertTrue(page.contains("not provided"), page);
		assertEquals(4300.0, balance(1), 0.001);
	}

	@Test
	void bankWithdrawalSavedTwiceFromOneFormDebitsTheLastAmount() throws Exception {
		int a = withdraw("700", "Landlord");
		for (String amount : new String[] { "800", "900" }) {
			TestSupport.render(new BankWithdrawEditServlet(), TestSupport.form(session, user, "rpMode", "4", "BID", String.valueOf(a), "DateWithDrawn", "2024-01-10",
					"BankAccID", "1", "BankCurrency", "1", "ToGCRate1", "1", "Amount", amount, "AmountOld", "700", "RefNo", "CHQ-1", "Beneficiary", "Landlord"), db, user);
		}
		assertEquals(4100.0, balance(1), 0.001);
	}

	@Test
	void anotherUsersBankWithdrawalIsNotEdited() throws Exception {
		int a = withdraw("700", "Landlord");
		db.execute("UPDATE `bankwithdraws` SET `UserID`=1 WHERE `ID`=" + a);
		String page = TestSupport.render(new BankWithdrawEditServlet(), TestSupport.form(session, user, "rpMode", "4", "BID", String.valueOf(a),
				"DateWithDrawn", "2024-01-10", "BankAccID", "1", "BankCurrency", "1", "Amount", "900", "AmountOld", "700", "RefNo", "CHQ-1", "Beneficiary", "Landlord"), db, user);
		assertTrue(page.contains("that registered it"), page);
		assertEquals(4300.0, balance(1), 0.001);
	}

	String transfer(String amount, String refNo) throws Exception {
		return TestSupport.render(new BankTransferRegisterServlet(), TestSupport.form(session, user, "rpMode", "4", "DateTransfered", "2024-01-10",
				"SBankAccID", "1", "DBankAccID", "2", "Amount", amount, "Amount2", amount, "RefNo", refNo, "Notes", "move",
				"ToGCRate1", "1"), db, user);
	}

	@Test
	void bankTransfersAreRegisteredListedAndDeleted() throws Exception {
		String page = transfer("1000", "TRF-1");
		transfer("250", "TRF-2");
		assertEquals(3750.0, balance(1), 0.001, page);
		assertEquals(2250.0, balance(2), 0.001);
		QueryResult r = db.query("SELECT count(*) as `n` FROM `banktransfers`");
		assertTrue(r.next());
		assertEquals(4, r.getInt("n"));
		String list = TestSupport.render(new BankTransferView(), TestSupport.request(session, "rpMode", "1", "DateObject", "-1"), db, user);
		assertTrue(list.contains("TRF-1") && list.contains("TRF-2") && list.contains("Reserve Account"), list);
		String one = TestSupport.render(new BankTransferView(), TestSupport.request(session, "rpMode", "1", "DateObject", "-1", "RefNo", "TRF-2"), db, user);
		assertTrue(one.contains("TRF-2") && !one.contains("TRF-1"), one);
		r = db.query("SELECT `ID` FROM `banktransfers` WHERE `RefNo`='TRF-2' AND `Type`=1");
		assertTrue(r.next());
		TestSupport.render(new BankTransferDeleteServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", r.getString("ID"), "reverttrans", "1"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `banktransfers` WHERE `RefNo`='TRF-2'").next());
		assertEquals(4000.0, balance(1), 0.001);
		assertEquals(2000.0, balance(2), 0.001);
	}

	@Test
	void bankTransferToTheSameAccountIsRefused() throws Exception {
		String page = TestSupport.render(new BankTransferRegisterServlet(), TestSupport.form(session, user, "rpMode", "4", "DateTransfered", "2024-01-10",
				"SBankAccID", "1", "DBankAccID", "1", "Amount", "100", "RefNo", "TRF-X"), db, user);
		assertTrue(page.contains("Source and destination bank accounts are thesame"), page);
		assertFalse(db.query("SELECT `ID` FROM `banktransfers`").next());
		assertEquals(5000.0, balance(1), 0.001);
	}

	double pettyBalance() {
		QueryResult r = db.query("SELECT `CurrentBal` FROM `pettycash` WHERE `UserID`=" + UID);
		assertTrue(r.next());
		return r.getDouble("CurrentBal");
	}

	void addFund(String amount, String purpose) throws Exception {
		String page = TestSupport.render(new PettyCashAddFundServlet(), TestSupport.form(session, user, "rpMode", "4", "Date", "2024-01-10",
				"UserID", String.valueOf(UID), "Amount", amount, "Purpose1", purpose, "FundFrom", "0"), db, user);
		assertTrue(db.query("SELECT `ID` FROM `pettycashitem` WHERE `Purpose` LIKE '%" + purpose + "'").next(), page);
	}

	int spend(String amount, String purpose) throws Exception {
		String page = TestSupport.render(new PettyCashRegExpenseServlet(), TestSupport.form(session, user, "rpMode", "4", "Date", "2024-01-11",
				"Amount", amount, "Purpose", purpose, "Currency", "1", "ToGCRate1", "1"), db, user);
		QueryResult r = db.query("SELECT `ID` FROM `pettycashitem` WHERE `Type`=2 AND `Purpose`='" + purpose + "'");
		assertTrue(r.next(), page);
		return r.getInt("ID");
	}

	@Test
	void pettyCashFundsAndExpensesAreRegisteredAndListed() throws Exception {
		addFund("100", "float");
		addFund("50", "top up");
		spend("30", "Tea and sugar");
		assertEquals(120.0, pettyBalance(), 0.001);
		String entries = TestSupport.render(new PettyCashEntriesServlet(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-01-01", "stopDate", "2024-01-31"), db, user);
		assertTrue(entries.contains("Tea and sugar") && entries.contains("top up"), entries);
		String spent = TestSupport.render(new PettyCashEntriesServlet(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-01-01", "stopDate", "2024-01-31", "Type", "2"), db, user);
		assertTrue(spent.contains("Tea and sugar") && !spent.contains("top up"), spent);
		String accounts = TestSupport.render(new PettyCashAccountsServlet(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(accounts.contains("User" + UID) && accounts.contains("120"), accounts);
		String ledger = TestSupport.render(new PettyCashLedgerServlet(), TestSupport.request(session), db, user);
		assertTrue(ledger.contains("User" + UID) && ledger.contains("120.00"), ledger);
	}

	@Test
	void pettyCashExpenseIsEditedAndDeleted() throws Exception {
		addFund("100", "float");
		int id = spend("30", "Tea and sugar");
		String page = TestSupport.render(new PettyCashEditFundServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(id), "Date", "2024-01-11",
				"Amount", "40", "Purpose", "Tea, sugar and milk"), db, user);
		QueryResult r = db.query("SELECT `Amount`,`Purpose` FROM `pettycashitem` WHERE `ID`=" + id);
		assertTrue(r.next());
		assertEquals(40.0, r.getDouble("Amount"), 0.001, page);
		assertEquals("Tea, sugar and milk", r.getString("Purpose"));
		assertEquals(60.0, pettyBalance(), 0.001);
		TestSupport.render(new PettyCashDelFundServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", String.valueOf(id), "revertinvoice", "1"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `pettycashitem` WHERE `ID`=" + id).next());
		assertEquals(100.0, pettyBalance(), 0.001);
	}

	@Test
	void pettyCashExpenseBeyondTheBalanceIsRefused() throws Exception {
		addFund("20", "float");
		String page = TestSupport.render(new PettyCashRegExpenseServlet(), TestSupport.form(session, user, "rpMode", "4", "Date", "2024-01-11",
				"Amount", "30", "Purpose", "Lunch", "Currency", "1", "ToGCRate1", "1"), db, user);
		assertTrue(page.contains("sufficient funds"), page);
		assertEquals(20.0, pettyBalance(), 0.001);
	}

	String registerExpense(String... fields) throws Exception {
		String[] base = { "rpMode", "4", "Currency", "1", "ToGCRate1", "1", "CategoryID", "1", "SubCategoryID", "1" };
		String[] all = new String[base.length + fields.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(fields, 0, all, base.length, fields.length);
		return TestSupport.render(new ExpensesRegServlet(), TestSupport.form(session, user, all), db, user);
	}

	@Test
	void expensesAreRegisteredFromCashAndFromTheBank() throws Exception {
		db.execute("INSERT INTO `expense_category` (`ID`,`Name`) VALUES (1,'Transport')");
		db.execute("INSERT INTO `expense_subcategory` (`ID`,`CategoryID`,`Name`) VALUES (1,1,'Fuel')");
		String page = registerExpense("Amount", "80", "Purpose", "Diesel", "Beneficiary", "Total", "FundFrom", "0");
		String page2 = registerExpense("Amount", "250", "Purpose", "Tyres", "Beneficiary", "Tyre shop", "FundFrom", "1", "BankAccID", "1", "RefNo", "CHQ-7");
		QueryResult r = db.query("SELECT * FROM `expensies` ORDER BY `ID`");
		assertTrue(r.next(), page);
		assertEquals(80.0, r.getDouble("Amount"), 0.001);
		assertEquals("Diesel", r.getString("Purpose"));
		assertEquals(0, r.getInt("BankAccID"));
		assertTrue(r.next());
		assertEquals("Tyres", r.getString("Purpose"));
		assertEquals(1, r.getInt("BankAccID"), page2);
		QueryResult w = db.query("SELECT `Amount` FROM `bankwithdraws` WHERE `ID`=" + r.getInt("BankWID"));
		assertTrue(w.next());
		assertEquals(250.0, w.getDouble("Amount"), 0.001);
		assertEquals(4750.0, balance(1), 0.001);
		String list = TestSupport.render(new ExpenseViewServlet2(), TestSupport.request(session, "rpMode", "1", "DateObject", "-1"), db, user);
		assertTrue(list.contains("Diesel") && list.contains("Tyres"), list);
	}

	@Test
	void expenseWithoutAPurposeIsRefused() throws Exception {
		String page = registerExpense("Amount", "80", "Purpose", "", "FundFrom", "0");
		assertTrue(page.contains("Either Purpose, or Amount  not provided"), page);
		assertFalse(db.query("SELECT `ID` FROM `expensies`").next());
	}

	@Test
	void bankFundedExpenseIsReverted() throws Exception {
		registerExpense("Amount", "80", "Purpose", "Diesel", "FundFrom", "0");
		String page = registerExpense("Amount", "250", "Purpose", "Tyres", "FundFrom", "1", "BankAccID", "1", "RefNo", "CHQ-7");
		QueryResult r = db.query("SELECT `ID`,`BankWID` FROM `expensies` WHERE `Purpose`='Tyres'");
		assertTrue(r.next(), page);
		int id = r.getInt("ID");
		int wid = r.getInt("BankWID");
		assertEquals(4750.0, balance(1), 0.001);
		String confirm = TestSupport.render(new ExpenseTransRevertServlet(), TestSupport.request(session, "ID", String.valueOf(id)), db, user);
		assertTrue(confirm.contains("Expense Transaction Details") && confirm.contains("250"), confirm);
		page = TestSupport.render(new ExpenseTransRevertServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", String.valueOf(id), "revertjournal", "1"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `expensies` WHERE `ID`=" + id).next(), page);
		assertFalse(db.query("SELECT `ID` FROM `bankwithdraws` WHERE `ID`=" + wid).next(), page);
		assertTrue(db.query("SELECT `ID` FROM `expensies` WHERE `Purpose`='Diesel'").next());
		assertEquals(5000.0, balance(1), 0.001);
	}

	@Test
	void revertOfAnUnknownExpenseIsRefused() throws Exception {
		String page = TestSupport.render(new ExpenseTransRevertServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", "999", "revertjournal", "1"), db, user);
		assertTrue(page.contains("Transaction Record not found or no longer reverseable"), page);
	}

	@Test
	void expenseWhoseBankWithdrawalCanNoLongerBeRevertedStays() throws Exception {
		String page = registerExpense("Amount", "250", "Purpose", "Tyres", "FundFrom", "1", "BankAccID", "1", "RefNo", "CHQ-7");
		QueryResult r = db.query("SELECT `ID`,`BankWID` FROM `expensies` WHERE `Purpose`='Tyres'");
		assertTrue(r.next(), page);
		int id = r.getInt("ID");
		// registered 3 days ago: expenses stay revertible for 30 days, bank withdrawals for 1
		db.execute("UPDATE `expensies` SET `DateTimeRegistered`=UTC_DATE() - INTERVAL 3 DAY WHERE `ID`=" + id);
		db.execute("UPDATE `bankwithdraws` SET `DateTime`=UTC_DATE() - INTERVAL 3 DAY WHERE `ID`=" + r.getInt("BankWID"));
		user.setSetting("BankTransRevertionLimit", "1");
		page = TestSupport.render(new ExpenseTransRevertServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", String.valueOf(id), "revertjournal", "1"), db, user);
		assertFalse(page.contains("Reverted Transaction successfully"), page);
		// the request ends by closing its connection
		db.close();
		db = TestSupport.open(user);
		assertTrue(db.query("SELECT `ID` FROM `expensies` WHERE `ID`=" + id).next(), page);
		assertTrue(db.query("SELECT `ID` FROM `bankwithdraws` WHERE `ID`=" + r.getInt("BankWID")).next(), page);
		assertEquals(4750.0, balance(1), 0.001);
	}

	@Test
	void bankStatementListsTheAccountsTransactions() throws Exception {
		lodge("300", "Alice", "T-1");
		withdraw("100", "Plumber");
		QueryResult d = db.query("SELECT UTC_DATE() as `d`");
		assertTrue(d.next());
		String today = d.getString("d");
		String page = TestSupport.render(new BankStatementServlet(), TestSupport.request(session, "rpMode", "1", "BankAccID", "1",
				"startDate", today, "stopDate", today), db, user);
		assertTrue(page.contains("By Alice") && page.contains("By Plumber") && page.contains("001-111"), page);
		assertTrue(page.contains("5,200.00") || page.contains("5200.00"), page);
		String none = TestSupport.render(new BankStatementServlet(), TestSupport.request(session, "rpMode", "1", "BankAccID", ""), db, user);
		assertTrue(none.contains("Bank Account not provided"), none);
	}

	@Test
	void bankStatementOfAnUnknownAccountSaysSo() throws Exception {
		String page = TestSupport.render(new BankStatementServlet(), TestSupport.request(session, "rpMode", "1", "BankAccID", "99"), db, user);
		assertTrue(page.contains("Bank Account not found"), page);
	}

	@Test
	void bankStatementPagesPastTheFirstHundredTransactions() throws Exception {
		// a chain of 102 lodgements; the first one, before the statement's dates, brings the balance forward
		db.execute("INSERT INTO `bankedcash` (`ID`,`DateTime`,`DateTime_`,`Amount`,`Depositor`,`BankAccID`,`RefNo`,`BCurrentBal`,`BLTID`,`BLTType`)"
				+ " SELECT `seq`,IF(`seq`=1,'2023-12-31','2024-01-10'),'10:00:00',10,'Alice',1,'T',5000+10*`seq`,`seq`-1,IF(`seq`=1,0,5) FROM `seq_1_to_102`");
		String page = TestSupport.render(new BankStatementServlet(), TestSupport.request(session, "rpMode", "1", "BankAccID", "1",
				"startDate", "2024-01-01", "stopDate", "2024-01-31"), db, user);
		assertTrue(page.contains("Showing rows 1 to 100 of 101"), page);
	}

	void addAssets() throws Exception {
		db.execute("INSERT INTO `fixedassets` (`ID`,`Status`,`LocationID`,`CatalogNo`,`AssetClass`,`MakeModel`,`ManufacturerSN`,`Vendor`,`Remarks`,"
				+ "`DateTime`,`UserID`,`DatePurchased`,`Amount`,`ApprDepr`,`Method`,`UsefullLIfeSpanYears`,`SalvageValue`) VALUES"
				+ " (1,1,1,'CAT-1','Vehicles','Toyota Hilux','SN-100','Motors Ltd','delivery van',UTC_TIMESTAMP()," + UID + ",'2023-01-01',12000,1,0,5,2000),"
				+ " (2,1,1,'CAT-2','Furniture','Oak desk','SN-200','Woodworks','office desk',UTC_TIMESTAMP()," + UID + ",'2023-06-01',800,0,-1,0,0)");
		db.execute("INSERT INTO `fixedassets_depre` (`AssetID`,`DepreciationDate`,`Amount`) VALUES (1,'2023-12-31',2000),(1,'2024-12-31',2000)");
	}

	@Test
	void fixedAssetDetailsShowTheDepreciation() throws Exception {
		addAssets();
		String page = TestSupport.render(new FixedAssetsDetailsServlet(), TestSupport.request(session, "ID", "1"), db, user);
		assertTrue(page.contains("Toyota Hilux") && page.contains("Head Office") && page.contains("Motors Ltd"), page);
		// 12000 less the two depreciations up to today
		assertTrue(page.contains("8000.00") || page.contains("8,000.00"), page);
		String other = TestSupport.render(new FixedAssetsDetailsServlet(), TestSupport.request(session, "ID", "2"), db, user);
		assertTrue(other.contains("Oak desk") && !other.contains("Toyota Hilux"), other);
		String none = TestSupport.render(new FixedAssetsDetailsServlet(), TestSupport.request(session, "ID", "99"), db, user);
		assertTrue(none.contains("not found"), none);
	}

	@Test
	void fixedAssetIsDeletedWithItsDepreciation() throws Exception {
		addAssets();
		String page = TestSupport.render(new FixedAssetsDeleteServlet(), TestSupport.form(session, user, "ID", "1"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `fixedassets` WHERE `ID`=1").next(), page);
		assertFalse(db.query("SELECT `ID` FROM `fixedassets_depre` WHERE `AssetID`=1").next());
		assertTrue(db.query("SELECT `ID` FROM `fixedassets` WHERE `ID`=2").next());
		String again = TestSupport.render(new FixedAssetsDeleteServlet(), TestSupport.form(session, user, "ID", "1"), db, user);
		assertTrue(again.contains("Fixed Asset Record Not Found"), again);
	}

	void addLoans() throws Exception {
		db.execute("INSERT INTO `loans` (`ID`,`Status`,`LocationID`,`Source`,`Remarks`,`DateTime`,`UserID`,`DateLoaned`,`Amount`,`InterestRate`,"
				+ "`Amortized`,`Frequency`,`RepaymentPeriodYears`,`PeriodicPayment`,`InterestTotal`) VALUES"
				+ " (1,1,1,'City Bank','van purchase',UTC_TIMESTAMP()," + UID + ",'2024-01-05',10000,12,1,12,1,888.49,661.88),"
				+ " (2,0,1,'Owner','start-up capital',UTC_TIMESTAMP()," + UID + ",'2023-03-01',5000,0,0,1,2,0,0)");
		db.execute("INSERT INTO `loans_amort` (`LoanID`,`AmortizationDate`,`Amount`) VALUES (1,'2024-02-05',100),(1,'2024-03-05',91.74)");
	}

	@Test
	void loansAreListedQueriedAndShown() throws Exception {
		addLoans();
		String list = TestSupport.render(new LoanViewServlet(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(list.contains("City Bank") && list.contains("start-up capital") && list.contains("15,000.00"), list);
		String one = TestSupport.render(new LoanViewServlet(), TestSupport.request(session, "rpMode", "1", "Source", "city"), db, user);
		assertTrue(one.contains("van purchase") && !one.contains("start-up capital"), one);
		String details = TestSupport.render(new LoanDetailsServlet(), TestSupport.request(session, "ID", "1"), db, user);
		assertTrue(details.contains("City Bank") && details.contains("2024-03-05") && details.contains("888.49"), details);
		String none = TestSupport.render(new LoanDetailsServlet(), TestSupport.request(session, "ID", "9"), db, user);
		assertTrue(none.contains("not found"), none);
	}

	@Test
	void requisitionsAreApprovedInABatch() throws Exception {
		db.execute("INSERT INTO `requisition` (`ID`,`Status`,`LocationID`,`UserID`,`Description`,`Qty`,`UnitPrice`) VALUES"
				+ " (1,0,1," + UID + ",'Printer toner',2,40),(2,0,1," + UID + ",'Chairs',4,25),(3,1,1," + UID + ",'Desk',1,90)");
		db.execute("DELETE FROM `notificationqueue` WHERE `UserID`=" + UID);
		TestSupport.render(new RequisitionBatchUpdateServlet(), TestSupport.form(session, user, "rpMode", "4", "RequisitionIDS", "1,2,3", "Type", "1",
				"Comment", "budget ok"), db, user);
		QueryResult r = db.query("SELECT count(*) as `n` FROM `requisition` WHERE `Status`=1 AND `ApprovedBy`=" + UID + " AND `Comment`='budget ok'");
		assertTrue(r.next());
		assertEquals(2, r.getInt("n"));
		r = db.query("SELECT count(*) as `n` FROM `notificationqueue` WHERE `UserID`=" + UID + " AND `Message` LIKE '%Approved%'");
		assertTrue(r.next());
		assertEquals(2, r.getInt("n"));
		String page = TestSupport.render(new RequisitionBatchUpdateServlet(), TestSupport.form(session, user, "rpMode", "4", "RequisitionIDS", "", "Type", "1"), db, user);
		assertTrue(page.contains("No Requisition was specified"), page);
	}

	@Test
	void aFurtherRequisitionCommentIsStampedWithTheDayItWasAdded() throws Exception {
		db.execute("DELETE FROM `requisition` WHERE `ID`=9581");
		db.execute("INSERT INTO `requisition` (`ID`,`Status`,`LocationID`,`UserID`,`Description`,`Qty`,`UnitPrice`) VALUES (9581,0,1," + UID + ",'Paper',5,4)");
		user.loginTime = "2024-01-02 08:00:00";
		TestSupport.render(new RequisitionBatchUpdateServlet(), TestSupport.form(session, user, "rpMode", "4", "RequisitionIDS", "9581", "Type", "0",
				"Comment", "order soon"), db, user);
		QueryResult r = db.query("SELECT `CommentFurther` FROM `requisition` WHERE `ID`=9581");
		assertTrue(r.next());
		assertTrue(r.getString("CommentFurther").contains("On " + ApplicationHelper.currentDate(user.timeZone) + " "), r.getString("CommentFurther"));
	}

	@Test
	void budgetsAreListedAndQueried() throws Exception {
		db.execute("INSERT INTO `budgets` (`ID`,`Type`,`Description`,`LocationID`,`StartDate`,`StopDate`,`Currency`,`TargetSales`,`TargetIncome`,`TargetPVoucher`,`TargetExpense`)"
				+ " VALUES (1,0,'Budget 2024',1,'2024-01-01','2024-12-31',1,50000,40000,10000,7500),(2,0,'Marketing drive',1,'2024-03-01','2024-05-31',1,9000,8000,1000,2500)");
		String list = TestSupport.render(new BudgetViewServlet(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-01-01", "stopDate", "2024-12-31"), db, user);
		assertTrue(list.contains("Budget 2024") && list.contains("Marketing drive") && list.contains("7,500.00"), list);
		String one = TestSupport.render(new BudgetViewServlet(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-01-01", "stopDate", "2024-12-31",
				"Description", "Marketing"), db, user);
		assertTrue(one.contains("Marketing drive") && !one.contains("Budget 2024"), one);
		String form = TestSupport.render(new BudgetViewServlet(), TestSupport.request(session), db, user);
		assertTrue(form.contains("startDate") && form.contains("Description"), form);
	}

	@Test
	void budgetListKeepsToTheDateRange() throws Exception {
		db.execute("INSERT INTO `budgets` (`ID`,`Type`,`Description`,`LocationID`,`StartDate`,`StopDate`,`Currency`)"
				+ " VALUES (1,0,'Budget 2023',1,'2023-01-01','2023-12-31',1),(2,0,'Budget 2024',1,'2024-01-01','2024-12-31',1),(3,0,'Budget 2025',1,'2025-01-01','2025-12-31',1)");
		String page = TestSupport.render(new BudgetViewServlet(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-01-01", "stopDate", "2024-12-31"), db, user);
		assertTrue(page.contains("Budget 2024") && !page.contains("Budget 2023") && !page.contains("Budget 2025"), page);
	}

	@Test
	void budgetSearchTakesADescriptionWithAnApostrophe() throws Exception {
		db.execute("INSERT INTO `budgets` (`ID`,`Type`,`Description`,`LocationID`,`StartDate`,`StopDate`,`Currency`)"
				+ " VALUES (1,0,'O''Brien refit',1,'2024-01-01','2024-12-31',1),(2,0,'Marketing drive',1,'2024-03-01','2024-05-31',1)");
		String page = TestSupport.render(new BudgetViewServlet(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-01-01", "stopDate", "2024-12-31",
				"Description", "O'Brien"), db, user);
		assertTrue(page.contains("Brien refit") && !page.contains("Marketing drive"), page);
	}

	@Test
	void budgetListShowsADescriptionWithMarkupAsText() throws Exception {
		db.execute("INSERT INTO `budgets` (`ID`,`Type`,`Description`,`LocationID`,`StartDate`,`StopDate`,`Currency`)"
				+ " VALUES (1,0,'Tools & <b>Parts</b>',1,'2024-01-01','2024-12-31',1)");
		String page = TestSupport.render(new BudgetViewServlet(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-01-01", "stopDate", "2024-12-31"), db, user);
		assertTrue(page.contains("<td>Tools &amp; &lt;b&gt;Parts&lt;/b&gt;</td>") && !page.contains("<b>Parts</b>"), page);
	}

	@Test
	void prepaidExpenseIsSpreadIntoExpenses() throws Exception {
		String page = TestSupport.render(new PrePaymentExpenseServlet(), TestSupport.form(session, user, "rpMode", "4", "DateTime", "2024-01-05",
				"Currency", "1", "ToGCRate1", "1", "Amount", "1200", "Purpose", "Office rent 2024", "Beneficiary", "Landlord", "FundFrom", "1",
				"BankAccID", "1", "RefNo", "CHQ-9", "SpreadDate[]", "2024-01-05", "SpreadDate[]", "2024-02-05", "SpreadAmount[]", "100", "SpreadAmount[]", "100"), db, user);
		QueryResult p = db.query("SELECT * FROM `prepayments`");
		assertTrue(p.next(), page);
		assertEquals(1200.0, p.getDouble("Amount"), 0.001);
		assertEquals(1, p.getInt("BankAccID"));
		QueryResult r = db.query("SELECT count(*) as `n`, sum(`Amount`) as `s` FROM `expensies` WHERE `Purpose`='Office rent 2024' AND `FundFrom`=2");
		assertTrue(r.next());
		assertEquals(2, r.getInt("n"));
		assertEquals(200.0, r.getDouble("s"), 0.001);
		assertEquals(3800.0, balance(1), 0.001);
		String missing = TestSupport.render(new PrePaymentExpenseServlet(), TestSupport.form(session, user, "rpMode", "4", "Currency", "1",
				"Amount", "0", "Purpose", "nothing"), db, user);
		assertTrue(missing.contains("Amount not provided"), missing);
	}

	@Test
	void pettyCashDashboardShowsTheBalance() throws Exception {
		addFund("100", "float");
		spend("35", "Stamps");
		String page = TestSupport.render(new PettyCashServlet(), TestSupport.request(session), db, user);
		assertTrue(page.contains("Current Balance") && page.contains("65.00"), page);
		assertTrue(page.contains("Fin_PettyCashLedger.jsp?rpMode=1&getdata=1&ID=" + UID), page);
	}

	String registerBulkExpenses(String itemsData) throws Exception {
		return TestSupport.render(new BulkExpenseRegistrationServlet(), TestSupport.form(session, user, "rpMode", "4", "Currency", "1",
				"ToGCRate1", "1", "FundFrom", "1", "BankAccID", "1", "Items", "2", "ItemsData", itemsData), db, user);
	}

	@Test
	void twoExpensesAreRegisteredInBulkFromTheBank() throws Exception {
		db.execute("INSERT INTO `expense_category` (`ID`,`Name`) VALUES (1,'Transport')");
		db.execute("INSERT INTO `expense_subcategory` (`ID`,`CategoryID`,`Name`) VALUES (1,1,'Fuel')");
		String page = registerBulkExpenses("\n80\nDiesel\nTotal\n1-1_\n\n250\nTyres\nTyre shop\n1-1_");
		QueryResult r = db.query("SELECT * FROM `expensies` ORDER BY `ID`");
		assertTrue(r.next(), page);
		assertEquals(80.0, r.getDouble("Amount"), 0.001);
		assertEquals("Diesel", r.getString("Purpose"));
		assertEquals(1, r.getInt("SubCategoryID"));
		assertEquals(1, r.getInt("BankAccID"), page);
		assertTrue(r.next(), page);
		assertEquals("Tyres", r.getString("Purpose"));
		assertEquals("Tyre shop", r.getString("Beneficiary"));
		assertTrue(db.query("SELECT `ID` FROM `bankwithdraws` WHERE `Amount`=250 AND `ID`=" + r.getInt("BankWID")).next(), page);
		assertEquals(4670.0, balance(1), 0.001);
	}

	@Test
	void bulkExpensesWithoutAPurposeAreRefused() throws Exception {
		String page = registerBulkExpenses("\n80\nDiesel\nTotal\n_\n\n250\n\nTyre shop\n_");
		assertTrue(page.contains("Either Purpose, or Amount  not provided"), page);
		// the refused job's open transaction goes with its connection
		db.close();
		assertFalse(db.query("SELECT `ID` FROM `expensies`").next());
		assertFalse(db.query("SELECT `ID` FROM `bankwithdraws`").next());
		assertEquals(5000.0, balance(1), 0.001);
	}

	void approvedExpensesOn20240110() throws Exception {
		addExpenses();
		db.execute("UPDATE `expensies` SET `Approved`=1, `DateTime`='2024-01-10 10:00:00'");
	}

	@Test
	void expenseAnalyticsSumsEachCategory() throws Exception {
		approvedExpensesOn20240110();
		String page = TestSupport.render(new ExpensesAnalytics(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-01-01", "stopDate", "2024-01-31"), db, user);
		assertTrue(page.contains("Transport") && page.contains("120.00") && page.contains("30.50") && page.contains("150.50"), page);
	}

	@Test
	void expenseAnalyzerSumsTheChosenCategoriesPerDay() throws Exception {
		approvedExpensesOn20240110();
		String page = TestSupport.render(new ExpensesAnalyzer(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-01-10", "stopDate", "2024-01-10",
				"Category_SubCategoryName", "CategoryID", "CategoryIDs[]", "1", "CategoryIDs[]", "2"), db, user);
		assertTrue(page.contains("2024-01-10") && page.contains("Office") && page.contains("120.00") && page.contains("30.50"), page);
	}

	@Test
	void subCategoryIsAddedRenamedAndListed() throws Exception {
		addExpenses();
		TestSupport.render(new ExpensesSubCategoryServlet(), TestSupport.form(session, user, "Addsubcategory", "1", "CategoryID", "2", "Name", "Toner"), db, user);
		QueryResult r = db.query("SELECT `ID` FROM `expense_subcategory` WHERE `CategoryID`=2 AND `Name`='Toner'");
		assertTrue(r.next());
		int id = r.getInt("ID");
		TestSupport.render(new ExpensesSubCategoryServlet(), TestSupport.form(session, user, "updatesubcategory", "1", "MID", String.valueOf(id),
				"CategoryID", "2", "Name", "Ink and toner", "Status", "1"), db, user);
		String list = TestSupport.render(new ExpensesSubCategoryServlet(), TestSupport.request(session, "rpMode", "1", "CategoryID", "2", "notpop", "1"), db, user);
		assertTrue(list.contains("Ink and toner") && list.contains("Stationery") && !list.contains("Fuel"), list);
	}

	@Test
	void subCategoryNameWithAnAmpersandOrMarkupIsListedAsWritten() throws Exception {
		addExpenses();
		TestSupport.render(new ExpensesSubCategoryServlet(), TestSupport.form(session, user, "Addsubcategory", "1", "CategoryID", "2", "Name", "Tea & <b>coffee</b>"), db, user);
		String list = TestSupport.render(new ExpensesSubCategoryServlet(), TestSupport.request(session, "rpMode", "1", "CategoryID", "2", "notpop", "1"), db, user);
		assertTrue(list.contains("<td>Tea &amp; &lt;b&gt;coffee&lt;/b&gt;</td>"), list);
	}

	String prepay() throws Exception {
		return TestSupport.render(new PrePaymentExpenseServlet(), TestSupport.form(session, user, "rpMode", "4", "DateTime", "2024-01-05",
				"Currency", "1", "ToGCRate1", "1", "Amount", "1200", "Purpose", "Office rent 2024", "Beneficiary", "Landlord", "FundFrom", "1",
				"BankAccID", "1", "RefNo", "CHQ-9", "SpreadDate[]", "2024-01-05", "SpreadDate[]", "2024-02-05", "SpreadAmount[]", "100", "SpreadAmount[]", "100"), db, user);
	}

	@Test
	void prepaymentsAreListedAndShown() throws Exception {
		String page = prepay();
		QueryResult p = db.query("SELECT `ID` FROM `prepayments`");
		assertTrue(p.next(), page);
		int id = p.getInt("ID");
		String list = TestSupport.render(new FinExpensesViewPrePaymentServlet(), TestSupport.request(session, "rpMode", "1", "DateObject", "-1"), db, user);
		assertTrue(list.contains("Office rent 2024") && list.contains("Landlord"), list);
		String details = TestSupport.render(new FinExpensesViewPrePaymentDetailsServlet(), TestSupport.request(session, "ID", String.valueOf(id)), db, user);
		assertTrue(details.contains("Office rent 2024") && details.contains("2024-02-05"), details);
	}

	@Test
	void prepaymentIsRevertedWithItsExpenses() throws Exception {
		String page = prepay();
		QueryResult p = db.query("SELECT `ID` FROM `prepayments`");
		assertTrue(p.next(), page);
		int id = p.getInt("ID");
		String confirm = TestSupport.render(new ExpenseTransRevertPrepaymentServlet(), TestSupport.request(session, "ID", String.valueOf(id)), db, user);
		assertTrue(confirm.contains("Prepaid-Expense Transaction Details") && confirm.contains("Office rent 2024"), confirm);
		page = TestSupport.render(new ExpenseTransRevertPrepaymentServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", String.valueOf(id), "revertjournal", "1"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `prepayments`").next(), page);
		assertFalse(db.query("SELECT `ID` FROM `expensies` WHERE `Purpose`='Office rent 2024'").next(), page);
		String none = TestSupport.render(new ExpenseTransRevertPrepaymentServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", "999", "revertjournal", "1"), db, user);
		assertTrue(none.contains("Transaction Record not found or no longer reverseable"), none);
	}

	void spendOn(String category, String amount, String purpose) throws Exception {
		String page = TestSupport.render(new PettyCashRegExpenseServlet(), TestSupport.form(session, user, "rpMode", "4", "Date", "2024-01-11",
				"Amount", amount, "Purpose", purpose, "Currency", "1", "ToGCRate1", "1", "CategoryID", category, "SubCategoryID", "0"), db, user);
		assertTrue(db.query("SELECT `ID` FROM `pettycashitem` WHERE `Type`=2 AND `CategoryID`=" + category + " AND `Purpose`='" + purpose + "'").next(), page);
	}

	@Test
	void pettyCashBreakdownAndAnalyticsSumTheExpenses() throws Exception {
		db.execute("INSERT INTO `expense_category` (`ID`,`Name`) VALUES (1,'Transport'),(2,'Office')");
		addFund("200", "float");
		spendOn("1", "25", "Bus fares");
		spendOn("1", "15", "Taxi");
		spendOn("2", "12.5", "Pens");
		String breakdown = TestSupport.render(new PettyCashBreakdownServlet(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-01-01", "stopDate", "2024-01-31"), db, user);
		assertTrue(breakdown.contains("Transport") && breakdown.contains("40.00") && breakdown.contains("12.50") && breakdown.contains("52.50"), breakdown);
		String analytics = TestSupport.render(new PettyExpensesAnalyticsServlet(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-01-01", "stopDate", "2024-01-31"), db, user);
		assertTrue(analytics.contains("Office") && analytics.contains("40.00") && analytics.contains("12.50") && analytics.contains("52.50"), analytics);
	}

	@Test
	void aBatchCancellationIsLoggedAsACancellation() throws Exception {
		addExpenses();
		QueryResult m = db.query("SELECT IFNULL(max(`ID`),0) AS `m` FROM `act_log`");
		assertTrue(m.next());
		long lastLog = m.getLong("m");
		TestSupport.render(new ExpenseBatchUpdateServlet(), TestSupport.form(session, user, "rpMode", "4", "ExpenditureIDS", "1,2", "Type", "2",
				"Comment", "not needed"), db, user);
		QueryResult r = db.query("SELECT count(*) as `n`, sum(`Event` LIKE 'Approved%') as `a` FROM `act_log` WHERE `ID`>" + lastLog
				+ " AND `Event` LIKE '%Expense with ID:%'");
		assertTrue(r.next());
		assertEquals(2, r.getInt("n"));
		assertEquals(0, r.getInt("a"));
	}

	@Test
	void expenseListDataStaysWellFormedWithAnAmpersandInASubCategory() throws Exception {
		addExpenses();
		db.execute("UPDATE `expense_subcategory` SET `Name`='Tea & Coffee' WHERE `ID`=3");
		String xml = TestSupport.render(new ExpenseViewServlet2(), TestSupport.request(session, "rpMode", "2", "DateObject", "-1"), db, user);
		org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
		assertEquals("Tea & Coffee", ((org.w3c.dom.Element) doc.getElementsByTagName("Result").item(0)).getAttribute("SubCategory"), xml);
	}

	@Test
	void pettyCashBreakdownShowsExpensesOfARemovedCategory() throws Exception {
		db.execute("INSERT INTO `expense_category` (`ID`,`Name`) VALUES (1,'Transport'),(2,'Office')");
		addFund("200", "float");
		spendOn("1", "25", "Bus fares");
		spendOn("2", "12.5", "Pens");
		db.execute("DELETE FROM `expense_category` WHERE `ID`=2");
		String breakdown = TestSupport.render(new PettyCashBreakdownServlet(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-01-01", "stopDate", "2024-01-31"), db, user);
		assertTrue(breakdown.contains("<tr><td>Transport</td><td>25.00</td></tr>") && breakdown.contains("<tr><td></td><td>12.50</td></tr>"), breakdown);
	}

	@Test
	void pettyCashCancelPageShowsAPurposeWithAnAmpersand() throws Exception {
		addFund("100", "float");
		int id = spend("20", "Pens & ink");
		String page = TestSupport.render(new PettyCashDelFundServlet(), TestSupport.request(session, "ID", String.valueOf(id)), db, user);
		assertTrue(page.contains("<td>Pens &amp; ink</td>"), page);
	}

	@Test
	void pettyCashLedgerShowsAPurposeWithAnAmpersand() throws Exception {
		addFund("100", "float");
		spend("30", "Milk & bread");
		QueryResult d = db.query("SELECT UTC_DATE() as `d`");
		assertTrue(d.next());
		String html = TestSupport.render(new PettyCashLedgerServlet(), TestSupport.request(session, "rpMode", "1", "getdata", "1",
				"startDate", d.getString("d"), "stopDate", d.getString("d")), db, user);
		assertTrue(html.contains("<td>Milk &amp; bread</td>"), html);
		String xml = TestSupport.render(new PettyCashLedgerServlet(), TestSupport.request(session, "rpMode", "2", "getdata", "1",
				"startDate", d.getString("d"), "stopDate", d.getString("d")), db, user);
		javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
		assertTrue(xml.contains("Description=\"Milk &amp; bread\""), xml);
	}
}
