package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** The figures of the account ledger, the trial balance and a user's petty cash ledger. */
public class FinanceAuditJobsTest {

	static final int UID = 978;
	static final String PASSWORD = "Secret#978";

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
		for (String t : new String[] { "account_journal", "account_entries", "account_bal", "pettycash", "pettycashitem" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `accounts` WHERE `ID` NOT IN (1,2,3,4,5,6,15,16,19,20)");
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

	int account(String code, String name, int type) throws Exception {
		TestSupport.render(new AccountCreateServlet(), TestSupport.form(session, user, "rpMode", "4", "Code", code, "Name", name,
				"AccountType", String.valueOf(type)), db, user);
		QueryResult r = db.query("SELECT `ID` FROM `accounts` WHERE `Code`='" + code + "'");
		assertTrue(r.next());
		return r.getInt("ID");
	}

	void journal(int debit, int debitBase, int credit, int creditBase, String amount, String date, String description) throws Exception {
		TestSupport.render(new AccountJournalWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "ValueDate", date,
				"Description", description, "TransactionAmount", amount, "accid[]", String.valueOf(debit), "accid[]", String.valueOf(credit),
				"accid[]", "", "accidtype[]", String.valueOf(debitBase), "accidtype[]", String.valueOf(creditBase), "accidtype[]", "",
				"DR[]", amount, "DR[]", "", "DR[]", "", "CR[]", "", "CR[]", amount, "CR[]", ""), db, user);
	}

	@Test
	void theLedgerAndTrialBalanceCarryTheBalances() throws Exception {
		int cash = account("1001", "Cash at hand", 6);
		int sales = account("4001", "Sales revenue", 14);
		int rent = account("5001", "Rent", 11);
		journal(cash, 1, sales, 3, "150", "2024-03-01", "Cash sales March");
		journal(cash, 1, sales, 3, "50", "2024-03-05", "Cash sales later");
		journal(rent, 5, cash, 1, "30", "2024-03-10", "Rent March");
		String ledger = cells(page(new AccountLedgerServlet(), "rpMode", "1", "AccountID", String.valueOf(cash),
				"startDate", "2024-03-02", "stopDate", "2024-03-31"));
		assertTrue(ledger.contains("|Balance Brought Forward from 2024-03-01|USD 150.00|2024-03-05|"), ledger);
		assertTrue(ledger.contains("|Cash sales later|USD 50.00|USD 0.00|USD 200.00|2024-03-10|"), ledger);
		assertTrue(ledger.contains("|Rent March|USD 0.00|USD 30.00|USD 170.00|"), ledger);
		assertTrue(ledger.contains("|Total Transactions:|2|Total Debit:|USD 50.00|Total Credit:|USD 30.00|Balance Carried Down:|USD 170.00|"), ledger);
		String all = cells(page(new AccountLedgerServlet(), "rpMode", "1", "startDate", "2024-03-02", "stopDate", "2024-03-31"));
		assertTrue(all.contains("|1001|Cash at hand|USD 150.00|USD 50.00|USD 30.00|USD 170.00|"), all);
		assertTrue(all.contains("|4001|Sales revenue|USD 150.00|USD 0.00|USD 50.00|USD 200.00|"), all);
		String early = cells(page(new AccountTrialBalanceServlet(), "rpMode", "1", "Date", "2024-03-06"));
		assertTrue(early.contains("|1001|Cash at hand|200.00|0.00|4001|Sales revenue|0.00|200.00|Totals|200.00|200.00|") && !early.contains("Rent"), early);
		String end = cells(page(new AccountTrialBalanceServlet(), "rpMode", "1", "Date", "2024-03-31"));
		assertTrue(end.contains("|Cash at hand|170.00|0.00|") && end.contains("|Rent|30.00|0.00|") && end.contains("|Totals|200.00|200.00|"), end);
	}

	@Test
	void aUsersPettyCashLedgerTotalsTheEntries() throws Exception {
		TestSupport.render(new PettyCashAddFundServlet(), TestSupport.form(session, user, "rpMode", "4", "Date", "2024-01-10",
				"UserID", String.valueOf(UID), "Amount", "100", "Purpose1", "float", "FundFrom", "0"), db, user);
		TestSupport.render(new PettyCashRegExpenseServlet(), TestSupport.form(session, user, "rpMode", "4", "Date", "2024-01-11",
				"Amount", "30", "Purpose", "Stamps", "Currency", "1", "ToGCRate1", "1"), db, user);
		QueryResult d = db.query("SELECT UTC_DATE() as `d`");
		assertTrue(d.next());
		String ledger = cells(page(new PettyCashLedgerServlet(), "rpMode", "1", "getdata", "1", "ID", String.valueOf(UID),
				"startDate", d.getString("d"), "stopDate", d.getString("d")));
		assertTrue(ledger.contains("|Stamps|") && ledger.contains("float"), ledger);
		assertTrue(ledger.contains("|Total Transactions:|2.00|Total Debit:|&#36; 30.00|Total Credit:|&#36; 100.00|Balance Carried Down:|&#36; 70.00|"), ledger);
	}
}
