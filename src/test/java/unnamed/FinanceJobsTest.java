package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
		for (int i = 1; i <= 400; i++) {
			access.append(i).append(':');
		}
		TestSupport.createUser(db, UID, PASSWORD, access.toString());
		db.execute("DELETE FROM `session`");
		for (String t : new String[] { "bankacc", "bankwithdraws", "bankedcash", "banktransfers", "expensies",
				"expense_category", "expense_subcategory", "prepayments", "pettycash", "pettycashitem" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("INSERT INTO `bankacc` (`ID`,`Status`,`AccNumber`,`BankName`,`AccType`,`AccName`,`Currency`,`CurrentBal`,`LocationID`,`DateTime`)"
				+ " VALUES (1,1,'001-111','First Bank','Current','Main Account',1,5000,1,UTC_TIMESTAMP()),"
				+ " (2,1,'002-222','Second Bank','Savings','Reserve Account',1,1000,1,UTC_TIMESTAMP())");
		// the accounting part's chart of accounts, read here for the accounts linked to the bank accounts
		db.execute("CREATE TABLE IF NOT EXISTS `accounts` (`ID` INT NOT NULL AUTO_INCREMENT PRIMARY KEY, `Code` VARCHAR(20) NOT NULL DEFAULT '',"
				+ " `Name` VARCHAR(150) NOT NULL DEFAULT '', `AccountType` INT NOT NULL DEFAULT 0, `Status` INT NOT NULL DEFAULT 1)");
		assertTrue(TestSupport.login(session, db, user, UID, PASSWORD).contains("home.jsp"), user.getErrorMessage());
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
}
