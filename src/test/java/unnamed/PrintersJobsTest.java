package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/** Printers: invoice and receipt printouts of an invoice and a receipt written into MariaDB. */
public class PrintersJobsTest {

	static final int UID = 913;
	static final String PASSWORD = "Print#123";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":78:81:244:");
		db.execute("DELETE FROM `session`");
		TestSupport.login(session, db, user, UID, PASSWORD);
		db.execute("DELETE FROM `invoice` WHERE `ID`=8101");
		db.execute("DELETE FROM `invoice_cust` WHERE `__ID`=8101");
		db.execute("DELETE FROM `productsitems` WHERE `InvoiceID`=8101");
		db.execute("DELETE FROM `customers` WHERE `ID`=8201");
		db.execute("DELETE FROM `customers_cust` WHERE `__ID`=8201");
		db.execute("DELETE FROM `products` WHERE `ID` in (8301,8302)");
		db.execute("DELETE FROM `stocks` WHERE `ID` in (8401,8402)");
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`MiddleName`,`LastName`) VALUES (8201,'Chika','','Obi')");
		db.execute("INSERT INTO `customers_cust` (`__ID`) VALUES (8201)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (8301,'Blue Pen','pcs',''),(8302,'Ruled Notebook','pcs','')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SellingPrice`) VALUES (8401,8301,1,100,150),(8402,8302,1,100,700)");
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`CustomerID`,`Total`,`Paid`,`UserID`,`LocationID`,`DateTimeWritten`)"
				+ " VALUES (8101,UTC_TIMESTAMP(),8201,1150,0," + UID + ",1,UTC_TIMESTAMP())");
		db.execute("INSERT INTO `invoice_cust` (`__ID`) VALUES (8101)");
		db.execute("INSERT INTO `productsitems` (`InvoiceID`,`StockID`,`ProductID`,`Qty`,`UnitPrice`,`UnitPriceA`)"
				+ " VALUES (8101,8401,8301,3,150,150),(8101,8402,8302,1,700,700)");
	}

	@Test
	void invoicePrinterShowsTheItemsAndTheTotal() throws Exception {
		MockHttpServletRequest request = TestSupport.request(session, "ID", "8101");
		request.setQueryString("ID=8101");
		String page = TestSupport.render(new InvoicePrinter2(), request, db, user);
		assertTrue(page.contains("Blue Pen") && page.contains("Ruled Notebook"), page);
		assertTrue(page.contains("Chika") && page.contains("Obi"), page);
		assertTrue(page.contains("450.00") && page.contains("1,150.00"), page);
	}

	@Test
	void invoicePrinterRefusesAnUnknownInvoice() throws Exception {
		MockHttpServletRequest request = TestSupport.request(session, "ID", "8199");
		request.setQueryString("ID=8199");
		String page = TestSupport.render(new InvoicePrinter2(), request, db, user);
		assertTrue(page.contains("not found for ID:8199"), page);
		assertFalse(page.contains("Blue Pen"), page);
	}

	@Test
	void waybillLeavesOutACustomerFieldThatIsEmpty() throws Exception {
		if (db.query("SELECT 1 FROM information_schema.columns WHERE table_schema=database() AND table_name='customers_cust' AND column_name='Landmark'").next()) {
			db.execute("ALTER TABLE `customers_cust` DROP `Landmark`");
		}
		db.execute("DELETE FROM `customers_cust_fields` WHERE `FieldName`='Landmark'");
		db.execute("ALTER TABLE `customers_cust` ADD `Landmark` VARCHAR(30) NULL");
		db.execute("INSERT INTO `customers_cust_fields` (`FieldName`,`FieldLabel`,`DataType`,`Length`,`ShowOnPrintOut`) VALUES ('Landmark','Landmark','VARCHAR',30,1)");
		try {
			String page = TestSupport.render(new InvoicePrinterServlet2(), TestSupport.request(session, "ID", "8101"), db, user);
			assertTrue(page.contains("Blue Pen"), page);
			assertFalse(page.contains("Landmark"), page);
		} finally {
			db.execute("ALTER TABLE `customers_cust` DROP `Landmark`");
			db.execute("DELETE FROM `customers_cust_fields` WHERE `FieldName`='Landmark'");
		}
	}
}
