package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Sales: invoice and receipt lists queried on invoices and receipts written into MariaDB. */
public class SalesJobsTest {

	static final int UID = 903;
	static final String PASSWORD = "Sales#123";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":12:13:16:17:149:244:");
		db.execute("DELETE FROM `session`");
		TestSupport.login(session, db, user, UID, PASSWORD);
		db.execute("DELETE FROM `invoice`");
		db.execute("DELETE FROM `receipts`");
		db.execute("DELETE FROM `customers` WHERE `ID` in (7001,7002)");
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`LastName`) VALUES (7001,'Ada','Okafor'),(7002,'Bola','Ade')");
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`CustomerID`,`Total`,`Vat`,`UserID`,`LocationID`,`Notes`,`DateTimeWritten`)"
				+ " VALUES (5001,UTC_TIMESTAMP(),7001,1200,90,903,1,'first sale',UTC_TIMESTAMP()),"
				+ " (5002,UTC_TIMESTAMP(),7002,450,0,903,1,'second sale',UTC_TIMESTAMP())");
		db.execute("INSERT INTO `receipts` (`ID`,`DateTime`,`CustomerID`,`Amount`,`Purpose`,`UserID`,`LocationID`,`DateTimeWritten`)"
				+ " VALUES (6001,UTC_TIMESTAMP(),7001,800,'part payment',903,1,UTC_TIMESTAMP()),"
				+ " (6002,UTC_TIMESTAMP(),7002,450,'full payment',903,1,UTC_TIMESTAMP())");
	}

	@Test
	void invoiceListShowsTheInvoicesWithTheirCustomers() throws Exception {
		String page = TestSupport.render(new InvoiceViewServlet(), TestSupport.form(session, user, "rpMode", "1", "DateObject", "-1"), db, user);
		assertTrue(page.contains("5001") && page.contains("5002"), page);
		assertTrue(page.contains("Ada Okafor") && page.contains("Bola Ade"), page);
	}

	@Test
	void invoiceQueryByCustomerShowsOnlyThatCustomersInvoice() throws Exception {
		String page = TestSupport.render(new InvoiceViewServlet(),
				TestSupport.form(session, user, "rpMode", "1", "DateObject", "-1", "CustomerID", "7002"), db, user);
		assertTrue(page.contains("Bola Ade"), page);
		assertFalse(page.contains("Ada Okafor"), page);
	}

	@Test
	void receiptListShowsTheReceipts() throws Exception {
		String page = TestSupport.render(new SalesReceiptView(), TestSupport.form(session, user, "rpMode", "1", "DateObject", "-1"), db, user);
		assertTrue(page.contains("part payment") && page.contains("full payment"), page);
	}

	@Test
	void receiptQueryByPurposeShowsOnlyTheMatchingReceipt() throws Exception {
		String page = TestSupport.render(new SalesReceiptView(),
				TestSupport.form(session, user, "rpMode", "1", "DateObject", "-1", "Purpose", "full"), db, user);
		assertTrue(page.contains("full payment"), page);
		assertFalse(page.contains("part payment"), page);
	}
}
