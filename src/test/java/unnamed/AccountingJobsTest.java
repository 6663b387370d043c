package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Chart of accounts, journals (write, view, revert), ledger, trial balance and statements. */
public class AccountingJobsTest {

	static final int UID = 908;
	static final String PASSWORD = "Secret#123";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":508:509:510:511:512:513:514:515:516:");
		db.execute("DELETE FROM `session`");
		for (String t : new String[] {"account_journal", "account_entries", "account_bal", "account_netincome", "sequences_id"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		// the accounts of the tests; those the program ships (db/schema.sql) stay
		db.execute("DELETE FROM `accounts` WHERE `ID` NOT IN (1,2,3,4,5,6,15,16,19,20)");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	int createAccount(String code, String name, int type) throws Exception {
		String page = TestSupport.render(new AccountCreateServlet(),
				TestSupport.form(session, user, "rpMode", "4", "Code", code, "Name", name, "AccountType", String.valueOf(type)), db, user);
		QueryResult rows = db.query("SELECT `ID` FROM `accounts` WHERE `Code`='" + code + "'");
		assertTrue(rows.next(), page);
		return rows.getInt("ID");
	}

	/** posts a journal that debits the first account and credits the second */
	String writeJournal(int debit, int debitBase, int credit, int creditBase, String amount, String date, String description) throws Exception {
		return TestSupport.render(new AccountJournalWriteServlet(), TestSupport.form(session, user, "rpMode", "4",
				"ValueDate", date, "Description", description, "TransactionAmount", amount,
				"accid[]", String.valueOf(debit), "accid[]", String.valueOf(credit), "accid[]", "",
				"accidtype[]", String.valueOf(debitBase), "accidtype[]", String.valueOf(creditBase), "accidtype[]", "",
				"DR[]", amount, "DR[]", "", "DR[]", "",
				"CR[]", "", "CR[]", amount, "CR[]", ""), db, user);
	}

	@Test
	void accountsAreRegisteredAndListed() throws Exception {
		int cash = createAccount("1001", "Cash at hand", 6);
		int sales = createAccount("4001", "Sales revenue", 14);
		assertTrue(sales > cash);
		String page = TestSupport.render(new AccountViewServlet(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(page.contains("Cash at hand") && page.contains("Sales revenue"), page);
		assertTrue(page.contains("Bank and Cash") && page.contains("Revenue"), page);
	}

	@Test
	void accountsArePagedByTheirOwnCount() throws Exception {
		StringBuilder rows = new StringBuilder();
		for (int i = 1; i <= 101; i++) {
			rows.append(i > 1 ? "," : "").append("('" + (6000 + i) + "','Petty float " + i + "',6)");
		}
		db.execute("INSERT INTO `accounts` (`Code`,`Name`,`AccountType`) VALUES " + rows);
		String page = TestSupport.render(new AccountViewServlet(), TestSupport.request(session, "rpMode", "1", "Name", "Petty float"), db, user);
		assertTrue(page.contains("Showing rows 1 to 100 of 101"), page);
	}

	@Test
	void anAccountWithoutCodeIsRefused() throws Exception {
		TestSupport.render(new AccountCreateServlet(),
				TestSupport.form(session, user, "rpMode", "4", "Code", "", "Name", "No code", "AccountType", "6"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `accounts` WHERE `Name`='No code'").next());
	}

	@Test
	void journalsPostEntriesAndBalances() throws Exception {
		int cash = createAccount("1001", "Cash at hand", 6);
		int sales = createAccount("4001", "Sales revenue", 14);
		writeJournal(cash, 1, sales, 3, "150", "2024-03-01", "Cash sales March");
		String page = writeJournal(cash, 1, sales, 3, "50", "2024-03-05", "Cash sales later");
		QueryResult rows = db.query("SELECT count(*) as `n`, sum(`TransactionAmount`) as `t` FROM `account_journal`");
		rows.next();
		assertEquals(2, rows.getInt("n"), page);
		assertEquals(200.0, rows.getDouble("t"), 0.001);
		rows = db.query("SELECT `Balance` FROM `account_bal` WHERE `AccountID`=" + cash + " ORDER BY `Date` DESC LIMIT 1");
		assertTrue(rows.next());
		assertEquals(200.0, Math.abs(rows.getDouble("Balance")), 0.001);
		rows = db.query("SELECT `Balance` FROM `account_bal` WHERE `AccountID`=" + sales + " AND `Date`='2024-03-01'");
		assertTrue(rows.next());
		assertEquals(150.0, Math.abs(rows.getDouble("Balance")), 0.001);
		assertEquals(4, db.query("SELECT `ID` FROM `account_entries`").getRowCount());
	}

	@Test
	void aJournalWhoseDebitsAndCreditsDifferIsRefused() throws Exception {
		int cash = createAccount("1001", "Cash at hand", 6);
		int sales = createAccount("4001", "Sales revenue", 14);
		String page = TestSupport.render(new AccountJournalWriteServlet(), TestSupport.form(session, user, "rpMode", "4",
				"ValueDate", "2024-03-01", "Description", "Cash sales March", "TransactionAmount", "150",
				"accid[]", String.valueOf(cash), "accid[]", String.valueOf(sales), "accid[]", "",
				"accidtype[]", "1", "accidtype[]", "3", "accidtype[]", "",
				"DR[]", "150", "DR[]", "", "DR[]", "",
				"CR[]", "", "CR[]", "100", "CR[]", ""), db, user);
		assertTrue(page.contains("Total Debit amount must be the same as total Credit amount"), page);
		// the refused request's open transaction goes with its connection
		db.close();
		assertFalse(db.query("SELECT `ID` FROM `account_journal`").next());
		assertFalse(db.query("SELECT `AccountID` FROM `account_bal`").next());
	}

	@Test
	void journalsAreViewedAndFiltered() throws Exception {
		int cash = createAccount("1001", "Cash at hand", 6);
		int sales = createAccount("4001", "Sales revenue", 14);
		writeJournal(cash, 1, sales, 3, "150", "2024-03-01", "Cash sales March");
		writeJournal(cash, 1, sales, 3, "70", "2024-04-02", "Cash sales April");
		String page = TestSupport.render(new AccountJournalViewServlet(), TestSupport.request(session, "rpMode", "1",
				"startDate", "2024-03-01", "stopDate", "2024-03-31"), db, user);
		assertTrue(page.contains("Cash sales March"), page);
		assertFalse(page.contains("Cash sales April"), page);
		assertTrue(page.contains("Sales revenue - 4001"), page);
	}

	@Test
	void journalsArePagedByTheirOwnCount() throws Exception {
		StringBuilder rows = new StringBuilder();
		for (int i = 1; i <= 101; i++) {
			rows.append(i > 1 ? "," : "").append("(" + i + ",10,'Day sales " + i + "','2024-03-01',UTC_TIMESTAMP())");
		}
		db.execute("INSERT INTO `account_journal` (`ID`,`TransactionAmount`,`Description`,`ValueDate`,`DateTimeEntry`) VALUES " + rows);
		String page = TestSupport.render(new AccountJournalViewServlet(), TestSupport.request(session, "rpMode", "1",
				"startDate", "2024-03-01", "stopDate", "2024-03-31"), db, user);
		assertTrue(page.contains("Showing rows 1 to 100 of 101"), page);
	}

	@Test
	void aJournalIsRevertedWithItsBalances() throws Exception {
		int cash = createAccount("1001", "Cash at hand", 6);
		int sales = createAccount("4001", "Sales revenue", 14);
		writeJournal(cash, 1, sales, 3, "150", "2024-03-01", "Cash sales March");
		writeJournal(cash, 1, sales, 3, "50", "2024-03-05", "Wrong entry");
		QueryResult j = db.query("SELECT `ID` FROM `account_journal` WHERE `Description`='Wrong entry'");
		j.next();
		int id = j.getInt("ID");
		String page = TestSupport.render(new AccountJournalDel(), TestSupport.request(session, "ID", String.valueOf(id)), db, user);
		assertTrue(page.contains("Wrong entry"), page);
		TestSupport.render(new AccountJournalDel(), TestSupport.form(session, user, "ID", String.valueOf(id), "revertjournal", "1", "Reason", "typo"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `account_journal` WHERE `ID`=" + id).next());
		assertFalse(db.query("SELECT `ID` FROM `account_entries` WHERE `JournalID`=" + id).next());
		QueryResult rows = db.query("SELECT `Balance` FROM `account_bal` WHERE `AccountID`=" + cash + " ORDER BY `Date` DESC LIMIT 1");
		rows.next();
		assertEquals(150.0, Math.abs(rows.getDouble("Balance")), 0.001);
	}

	@Test
	void anUnknownJournalCannotBeReverted() throws Exception {
		String page = TestSupport.render(new AccountJournalDel(), TestSupport.request(session, "ID", "9999"), db, user);
		assertTrue(user.getErrorMessage().contains("not found") || page.contains("not found"), page);
	}

	@Test
	void ledgerAndTrialBalanceShowTheFigures() throws Exception {
		int cash = createAccount("1001", "Cash at hand", 6);
		int sales = createAccount("4001", "Sales revenue", 14);
		writeJournal(cash, 1, sales, 3, "150", "2024-03-01", "Cash sales March");
		writeJournal(cash, 1, sales, 3, "50", "2024-03-05", "Cash sales later");
		String ledger = TestSupport.render(new AccountLedgerServlet(), TestSupport.request(session, "rpMode", "1",
				"AccountID", String.valueOf(cash), "startDate", "2024-03-01", "stopDate", "2024-03-31"), db, user);
		assertTrue(ledger.contains("Cash sales March") && ledger.contains("200"), ledger);
		String trial = TestSupport.render(new AccountTrialBalanceServlet(), TestSupport.request(session, "rpMode", "1",
				"Date", "2024-03-31"), db, user);
		assertTrue(trial.contains("Cash at hand") && trial.contains("200"), trial);
	}

	@Test
	void profitAndLossAndBalanceSheetShowThePeriodFigures() throws Exception {
		int cash = createAccount("1001", "Cash at hand", 6);
		int sales = createAccount("4001", "Sales revenue", 14);
		int rent = createAccount("5001", "Rent", 11);
		writeJournal(cash, 1, sales, 3, "300", "2024-03-01", "Cash sales March");
		writeJournal(rent, 5, cash, 1, "120", "2024-03-10", "Rent March");
		String pl = TestSupport.render(new AccountProfitLossServlet(), TestSupport.request(session, "rpMode", "1",
				"startDate", "2024-03-01", "stopDate", "2024-03-31", "ShowAccounts", "1"), db, user);
		assertTrue(pl.contains("Total Revenues") && pl.contains("300.00"), pl);
		assertTrue(pl.contains("NET INCOME/PROFIT") && pl.contains("180.00"), pl);
		String bs = TestSupport.render(new AccountBalanceSheetServlet(), TestSupport.request(session, "rpMode", "1",
				"startDate", "2024-03-01", "stopDate", "2024-03-31", "ShowAccounts", "1"), db, user);
		assertTrue(bs.contains("Cash at hand") && bs.contains("180.00"), bs);
	}

	@Test
	void theInitialJournalPostsTheCurrentBalances() throws Exception {
		for (String t : new String[] {"bankacc", "suppliers", "customers", "receipts", "expensies", "bankedcash", "pvoucher", "stocks", "stocks_rawm", "fixedassets"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("INSERT INTO `bankacc` (`ID`,`AccNumber`,`Currency`,`CurrentBal`) VALUES (1,'0099',1,5000)");
		db.execute("INSERT INTO `suppliers` (`ID`,`Name`,`SCurrentBal`) VALUES (1,'Paper Ltd',700)");
		db.execute("INSERT INTO `customers` (`ID`,`CurrentBal`) VALUES (1,-2500)");
		db.execute("INSERT INTO `receipts` (`ID`,`Amount`,`ToGCRate`,`PaymentMode`) VALUES (1,1000,1,0)");
		db.execute("INSERT INTO `pvoucher` (`ID`,`Amount`,`ToGCRate`,`Mode`) VALUES (1,100,1,0)");
		db.execute("INSERT INTO `fixedassets` (`ID`,`Amount`,`Status`,`ApprDepr`) VALUES (1,3000,1,1)");
		writeJournal(createAccount("1001", "Cash at hand", 6), 1, createAccount("4001", "Sales revenue", 14), 3, "150", "2024-03-01", "Old entry");
		TestSupport.createUser(db, 1, PASSWORD, ":515:");
		UserSession owner = TestSupport.newUser();
		MockHttpSession ownerSession = new MockHttpSession();
		TestSupport.login(ownerSession, db, owner, 1, PASSWORD);
		String page = TestSupport.render(new AccountJournalInitial(), TestSupport.form(ownerSession, owner), db, owner);
		assertFalse(db.query("SELECT `ID` FROM `account_journal` WHERE `Description`='Old entry'").next(), page);
		assertEquals(5, db.query("SELECT `ID` FROM `account_journal`").getRowCount(), page);
		assertTrue(db.query("SELECT `ID` FROM `account_journal` WHERE `Description` LIKE 'Current Receivable%' AND `TransactionAmount`=2500").next());
		double[][] expected = {{1, 3000}, {2, 2500}, {6, 700}, {5, 5000}, {4, 900}, {15, 10700}};
		for (double[] e : expected) {
			QueryResult bal = db.query("SELECT `Balance` FROM `account_bal` WHERE `AccountID`=" + (int) e[0]);
			assertTrue(bal.next(), "account " + e[0]);
			assertEquals(e[1], bal.getDouble("Balance"), 0.001, "account " + e[0]);
		}
		// the trial balance shows them on the accounts the program ships
		String trial = TestSupport.render(new AccountTrialBalanceServlet(), TestSupport.form(ownerSession, owner, "rpMode", "1",
				"Date", ApplicationHelper.getValueDate()), db, owner);
		String rows = trial.replaceAll("<[^>]*>", "|").replaceAll("\\s*\\|[\\s|]*", "|");
		assertTrue(rows.contains("|Fixed Assets|3,000.00|0.00|") && rows.contains("|Receivables|2,500.00|0.00|"), rows);
		assertTrue(rows.contains("|Cash at Hand|900.00|0.00|") && rows.contains("|Bank|5,000.00|0.00|"), rows);
		assertTrue(rows.contains("|Payables|0.00|700.00|") && rows.contains("|Opening Balance|0.00|10,700.00|"), rows);
		assertTrue(rows.contains("|Totals|11,400.00|11,400.00|"), rows);
		QueryResult asset = db.query("SELECT `ApprDepr` FROM `fixedassets` WHERE `ID`=1");
		asset.next();
		assertEquals(0, asset.getInt("ApprDepr"));
	}

	@Test
	void onlyUserOneMayPostTheInitialJournal() throws Exception {
		writeJournal(createAccount("1001", "Cash at hand", 6), 1, createAccount("4001", "Sales revenue", 14), 3, "150", "2024-03-01", "Kept entry");
		String page = TestSupport.render(new AccountJournalInitial(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("Only User with ID: 1 can use this module"), page);
		assertTrue(db.query("SELECT `ID` FROM `account_journal` WHERE `Description`='Kept entry'").next());
	}

	@Test
	void openingBalancesArePostedFromTheBalanceSheetForm() throws Exception {
		int bank = createAccount("1002", "Bank main", 6);
		int debtors = createAccount("1200", "Debtors", 4);
		int loan = createAccount("2100", "Bank loan", 9);
		int capital = createAccount("3000", "Capital", 12);
		String form = TestSupport.render(new AccountBalanceSheetInitialEntry(), TestSupport.request(session), db, user);
		assertTrue(form.contains("name=\"A_6_" + bank + "\"") && form.contains("name=\"E_12_" + capital + "\""), form);
		TestSupport.render(new AccountBalanceSheetInitialEntry(), TestSupport.form(session, user, "rpMode", "4", "Date", "2024-01-01",
				"A_6_" + bank, "4000", "A_4_" + debtors, "1000", "NCL_9_" + loan, "2000", "E_12_" + capital, "3000",
				"TotalAsset", "5000", "TotalLE", "5000"), db, user);
		QueryResult j = db.query("SELECT `ID`,`TransactionAmount` FROM `account_journal` WHERE `Description`='Opening Balance as at: 2024-01-01'");
		assertTrue(j.next());
		assertEquals(5000.0, j.getDouble("TransactionAmount"), 0.001);
		assertEquals(4, db.query("SELECT `ID` FROM `account_entries` WHERE `JournalID`=" + j.getInt("ID")).getRowCount());
		String bs = TestSupport.render(new AccountBalanceSheetServlet(), TestSupport.request(session, "rpMode", "1",
				"startDate", "2024-01-01", "stopDate", "2024-01-31", "ShowAccounts", "1"), db, user);
		assertTrue(bs.contains("Bank main") && bs.contains("4,000.00") && bs.contains("Capital") && bs.contains("3,000.00"), bs);
	}

	@Test
	void unequalOpeningTotalsAreRefused() throws Exception {
		int bank = createAccount("1002", "Bank main", 6);
		String page = TestSupport.render(new AccountBalanceSheetInitialEntry(), TestSupport.form(session, user, "rpMode", "4", "Date", "2024-01-01",
				"A_6_" + bank, "4000", "TotalAsset", "4000", "TotalLE", "3000"), db, user);
		assertTrue(page.contains("Total Assets must be equal to Total Liability and Equity"), page);
		assertFalse(db.query("SELECT `ID` FROM `account_journal`").next());
	}

	@Test
	void openingEntriesThatDoNotBalanceAreRefusedWithoutThePageTotals() throws Exception {
		int bank = createAccount("1002", "Bank main", 6);
		int capital = createAccount("3000", "Capital", 12);
		// the form as it posts without its script: the totals stay empty
		String page = TestSupport.render(new AccountBalanceSheetInitialEntry(), TestSupport.form(session, user, "rpMode", "4", "Date", "2024-01-01",
				"A_6_" + bank, "4000", "E_12_" + capital, "3000", "TotalAsset", "", "TotalLE", ""), db, user);
		assertTrue(page.contains("Total Assets must be equal to Total Liability and Equity"), page);
		assertFalse(db.query("SELECT `ID` FROM `account_journal`").next());
	}

	@Test
	void theCashFlowShowsTheNetIncomeAndCashBalances() throws Exception {
		int cash = createAccount("1001", "Cash at hand", 6);
		int sales = createAccount("4001", "Sales revenue", 14);
		int rent = createAccount("5001", "Rent", 11);
		writeJournal(cash, 1, sales, 3, "300", "2024-03-01", "Cash sales March");
		writeJournal(rent, 5, cash, 1, "120", "2024-03-10", "Rent March");
		String page = TestSupport.render(new AccountCashFlowServlet(), TestSupport.request(session, "rpMode", "1",
				"startDate", "2024-03-01", "stopDate", "2024-03-31"), db, user).replaceAll("<[^>]*>", "|").replaceAll("\\|+", "|");
		assertTrue(page.contains("|Net Income: |180.00|") && page.contains("|Net Change in Cash: |180.00|"), page);
		assertTrue(page.contains("|Begining Balance of Cash and cash equivalents: |0.00|"), page);
		assertTrue(page.contains("|Ending Balance of Cash and cash equivalents: |180.00|"), page);
	}

	@Test
	void balanceSheetsAndProfitAndLossAreComparedByPeriod() throws Exception {
		user.setSetting("AccountingPeriodEnds", "2001-12-31");
		int cash = createAccount("1001", "Cash at hand", 6);
		int sales = createAccount("4001", "Sales revenue", 14);
		java.time.LocalDate month = java.time.LocalDate.now().withDayOfMonth(1);
		writeJournal(cash, 1, sales, 3, "300", month.minusMonths(2).plusDays(9).toString(), "Sales two months ago");
		writeJournal(cash, 1, sales, 3, "45", month.minusMonths(1).plusDays(9).toString(), "Sales last month");
		String twoAgo = month.minusMonths(1).minusDays(1).toString();
		String threeAgo = month.minusMonths(2).minusDays(1).toString();
		String bs = TestSupport.render(new AccountBalanceSheetCompareServlet(), TestSupport.request(session, "rpMode", "1", "ShowAccounts", "1"), db, user)
				.replaceAll("<[^>]*>", "|").replaceAll("\\|+", "|");
		assertTrue(bs.contains("As at " + twoAgo + "|ASSETS: |Bank and Cash Accounts: |Cash at hand - 1001|300.00|"), bs);
		assertTrue(bs.contains("As at " + month.minusDays(1) + "|ASSETS: |Bank and Cash Accounts: |Cash at hand - 1001|345.00|"), bs);
		assertTrue(bs.contains("As at " + threeAgo + "|ASSETS: |Bank and Cash Accounts: |Receivables: "), bs);
		String pl = TestSupport.render(new AccountProfitLossCompareServlet(), TestSupport.request(session, "rpMode", "1", "ShowAccounts", "1"), db, user)
				.replaceAll("<[^>]*>", "|").replaceAll("\\|+", "|");
		assertTrue(pl.contains("|" + month.minusMonths(2) + " to " + twoAgo + "|REVENUES: |Sales revenue - 4001|300.00|Total Revenues: |300.00|"), pl);
		assertTrue(pl.contains("|" + month.minusMonths(3) + " to " + threeAgo + "|REVENUES: |Sales revenue - 4001|0.00|"), pl);
	}

	@Test
	void theAccountPopUpListsAndFilters() throws Exception {
		createAccount("1001", "Cash at hand", 6);
		createAccount("4001", "Sales revenue", 14);
		String page = TestSupport.render(new AccountPopServlet(), TestSupport.request(session, "rpMode", "1", "Name", "Sales"), db, user);
		assertTrue(page.contains("Sales revenue") && page.contains("4001") && page.contains("Total Records: 1"), page);
		assertFalse(page.contains("Cash at hand"), page);
	}
}
