package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Sales writers: invoices, receipts and journals written through their pages' form fields. */
public class SalesWriteJobsTest {

	static final int UID = 923;
	static final String PASSWORD = "SalesW#123";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":12:13:14:15:16:17:18:19:42:146:149:150:193:209:244:");
		db.execute("DELETE FROM `session`");
		TestSupport.login(session, db, user, UID, PASSWORD);
		db.execute("DELETE FROM `invoice`");
		db.execute("DELETE FROM `invoice_cust`");
		db.execute("DELETE FROM `productsitems`");
		db.execute("DELETE FROM `servicesitems`");
		db.execute("DELETE FROM `receipts`");
		db.execute("DELETE FROM `journals`");
		db.execute("DELETE FROM `customers` WHERE `ID` in (7301,7302)");
		db.execute("DELETE FROM `products` WHERE `ID` in (7311,7312)");
		db.execute("DELETE FROM `stocks` WHERE `ID` in (7321,7322)");
		db.execute("DELETE FROM `warehouses` WHERE `ID`=7331");
		db.execute("INSERT INTO `customers` (`ID`,`Title`,`FirstName`,`MiddleName`,`LastName`,`MobileNumber`,`Email`,`CurrentBal`) VALUES (7301,'Mrs','Ada','','Okafor','','',0),(7302,'Mr','Bola','','Ade','','',100)");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (7331,'Front Store',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (7311,'Blue Pen','pcs',''),(7312,'Ruled Notebook','pcs','')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SellingPrice`,`UnitCostPrice`) VALUES (7321,7311,7331,50,150,100),(7322,7312,7331,20,700,500)");
	}

	/** one cart line as the page's Validate() joins it: type, id, pack, qty, price, taxable, base price, discount, note */
	static String item(int type, int id, double qty, double price) {
		return type + "\n" + id + "\n1\n" + qty + "\n" + price + "\n0\n" + price + "\n0\n_";
	}

	String writeInvoice(String customer, double total, String... items) throws Exception {
		return TestSupport.render(new SalesInvoiceWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "customertype", "1", "CustomerID", customer,
				"Items", String.valueOf(items.length), "ItemsData", String.join("\n", items), "Total", String.valueOf(total), "TheTotal", String.valueOf(total),
				"Vat", "0", "VatRate", "0", "VatInclusive", "0", "Currency", "1", "Supplied", "1", "Paid", "0", "Notes", "sale to " + customer), db, user);
	}

	@Test
	void invoicesWrittenTakeTheStockAndChargeTheCustomer() throws Exception {
		String page = writeInvoice("7301", 1150, item(1, 7321, 3, 150), item(1, 7322, 1, 700));
		page = writeInvoice("7302", 1400, item(1, 7322, 2, 700));
		QueryResult r = db.query("SELECT `ID`,`Total` FROM `invoice` WHERE `CustomerID`=7301");
		assertTrue(r.next(), page);
		assertEquals(1150, r.getDouble("Total"));
		String id = r.getString("ID");
		r = db.query("SELECT count(*) as `N`, sum(`Qty`*`UnitPrice`) as `S` FROM `productsitems` WHERE `InvoiceID`=" + id);
		assertTrue(r.next() && r.getInt("N") == 2 && r.getDouble("S") == 1150);
		r = db.query("SELECT `UnitsInStock` FROM `stocks` WHERE `ID`=7322");
		assertTrue(r.next() && r.getDouble("UnitsInStock") == 17);
		r = db.query("SELECT `CurrentBal` FROM `customers` WHERE `ID`=7302");
		assertTrue(r.next() && r.getDouble("CurrentBal") == -1300);
	}

	@Test
	void invoiceBeyondTheStockIsRefusedAndWritesNothing() throws Exception {
		String page = writeInvoice("7301", 15000, item(1, 7321, 100, 150));
		assertTrue(page.contains("does not have up to the specified"), page);
		assertFalse(db.query("SELECT `ID` FROM `invoice`").next());
		QueryResult r = db.query("SELECT `UnitsInStock` FROM `stocks` WHERE `ID`=7321");
		assertTrue(r.next() && r.getDouble("UnitsInStock") == 50);
	}

	@Test
	void invoiceForAnUnknownCustomerIsRefused() throws Exception {
		String page = writeInvoice("7399", 150, item(1, 7321, 1, 150));
		assertTrue(page.contains("Account Not Found for ID:7399"), page);
		assertFalse(db.query("SELECT `ID` FROM `invoice`").next());
	}

	@Test
	void aCashierWhoseSundayTakingsWentOnAnExpenseThatAfternoonCanSell() throws Exception {
		int cashier = 25;
		TestSupport.createUser(db, cashier, PASSWORD, ":12:");
		UserSession till = TestSupport.newUser();
		MockHttpSession tillSession = new MockHttpSession();
		TestSupport.login(tillSession, db, till, cashier, PASSWORD);
		String lastSunday = java.time.LocalDate.now(java.time.ZoneOffset.UTC).with(java.time.temporal.TemporalAdjusters.previous(java.time.DayOfWeek.SUNDAY)).toString();
		db.execute("DELETE FROM `expensies` WHERE `UserID`=" + cashier);
		db.execute("DELETE FROM `receipts` WHERE `UserID`=" + cashier);
		db.execute("INSERT INTO `receipts` (`PaymentMode`,`Amount`,`UserID`,`DateTime`) VALUES (0,500," + cashier + ",'" + lastSunday + "')");
		db.execute("INSERT INTO `expensies` (`Approved`,`FundFrom`,`Amount`,`UserID`,`DateTime`) VALUES (1,0,500," + cashier + ",'" + lastSunday + " 15:00:00')");
		try {
			String page = TestSupport.render(new SalesInvoiceWriteServlet(), TestSupport.form(tillSession, till), db, till);
			assertFalse(page.contains("You have not balanced/closed your account for last week"), page);
		} finally {
			db.execute("DELETE FROM `expensies` WHERE `UserID`=" + cashier);
		}
	}

	String writeReceipt(String customer, String amount, String purpose, String invoice) throws Exception {
		return TestSupport.render(new ReceiptWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "CustomerID", customer, "Amount", amount,
				"Purpose", purpose, "Poption", "0", "Currency", "1", "InvoiceID", invoice), db, user);
	}

	@Test
	void receiptsWrittenCreditTheCustomerAndPayTheInvoice() throws Exception {
		writeInvoice("7301", 1150, item(1, 7321, 3, 150), item(1, 7322, 1, 700));
		QueryResult r = db.query("SELECT `ID` FROM `invoice` WHERE `CustomerID`=7301");
		assertTrue(r.next());
		String invoice = r.getString("ID");
		String page = writeReceipt("7301", "1000", "part payment", invoice);
		assertTrue(page.contains("Payment Receipt with ID"), page);
		writeReceipt("7302", "250", "deposit", "");
		r = db.query("SELECT `Amount`,`Purpose`,`CurrentBal` FROM `receipts` WHERE `CustomerID`=7301");
		assertTrue(r.next() && r.getDouble("Amount") == 1000 && r.getString("Purpose").contains("part payment"));
		assertEquals(-150, r.getDouble("CurrentBal"));
		r = db.query("SELECT `Paid`,`ReceiptID` FROM `invoice` WHERE `ID`=" + invoice);
		assertTrue(r.next() && r.getDouble("Paid") == 1000 && r.getInt("ReceiptID") > 0);
		r = db.query("SELECT `CurrentBal` FROM `customers` WHERE `ID`=7302");
		assertTrue(r.next() && r.getDouble("CurrentBal") == 350);
	}

	@Test
	void receiptWithoutPurposeOrForAnotherCustomersInvoiceIsRefused() throws Exception {
		writeInvoice("7301", 150, item(1, 7321, 1, 150));
		QueryResult r = db.query("SELECT `ID` FROM `invoice` WHERE `CustomerID`=7301");
		assertTrue(r.next());
		String page = writeReceipt("7301", "100", "", "");
		assertTrue(page.contains("or purpose  not provided"), page);
		page = writeReceipt("7302", "100", "wrong invoice", r.getString("ID"));
		assertTrue(page.contains("does not belong to the specifed"), page);
		assertFalse(db.query("SELECT `ID` FROM `receipts`").next());
	}

	String writeJournal(String customer, String type, String amount, String remarks) throws Exception {
		return TestSupport.render(new JournalWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "CustomerID", customer, "Type", type,
				"Amount", amount, "Remarks", remarks, "Currency", "1"), db, user);
	}

	@Test
	void journalsWrittenDebitAndCreditTheCustomer() throws Exception {
		String page = writeJournal("7301", "0", "80", "delivery charge");
		assertTrue(page.contains("Written"), page);
		writeJournal("7302", "1", "40", "returned crate");
		QueryResult r = db.query("SELECT `Amount`,`Type`,`CurrentBal` FROM `journals` WHERE `Remarks`='delivery charge'");
		assertTrue(r.next() && r.getDouble("Amount") == 80 && r.getInt("Type") == 0 && r.getDouble("CurrentBal") == -80);
		r = db.query("SELECT `CurrentBal` FROM `customers` WHERE `ID`=7302");
		assertTrue(r.next() && r.getDouble("CurrentBal") == 140);
		page = writeJournal("7302", "1", "40", "");
		assertTrue(page.contains("Remarks not provided"), page);
		r = db.query("SELECT count(*) as `N` FROM `journals`");
		assertTrue(r.next() && r.getInt("N") == 2);
	}

	String invoiceOf(String customer) throws Exception {
		QueryResult r = db.query("SELECT `ID` FROM `invoice` WHERE `CustomerID`=" + customer);
		assertTrue(r.next());
		return r.getString("ID");
	}

	static double number(DbConnection db, String sql) throws Exception {
		QueryResult r = db.query(sql);
		assertTrue(r.next(), sql);
		return r.getDouble("V");
	}

	@Test
	void invoiceEditedRewritesItemsStockAndBalance() throws Exception {
		writeInvoice("7301", 1150, item(1, 7321, 3, 150), item(1, 7322, 1, 700));
		String id = invoiceOf("7301");
		// the edit page joins its cart lines without the pack field
		String page = TestSupport.render(new SalesInvoiceEditServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", id, "revertinvoice", "1",
				"Supplied", "1", "Items", "1", "ItemsData", "1\n7321\n5\n150\n0\n150\n0\n_", "Total", "750", "Vat", "0", "VatRate", "0", "VatInclusive", "0",
				"Paid", "0"), db, user);
		assertEquals(750, number(db, "SELECT `Total` as `V` FROM `invoice` WHERE `ID`=" + id), page);
		assertEquals(1, number(db, "SELECT count(*) as `V` FROM `productsitems` WHERE `InvoiceID`=" + id));
		assertEquals(45, number(db, "SELECT `UnitsInStock` as `V` FROM `stocks` WHERE `ID`=7321"));
		assertEquals(20, number(db, "SELECT `UnitsInStock` as `V` FROM `stocks` WHERE `ID`=7322"));
		assertEquals(-750, number(db, "SELECT `CurrentBal` as `V` FROM `customers` WHERE `ID`=7301"));
	}

	@Test
	void invoiceEditedWithACashAndBankPaymentThatAddsUpIsWritten() throws Exception {
		db.execute("DELETE FROM `bankacc` WHERE `ID`=7341");
		db.execute("INSERT INTO `bankacc` (`ID`,`AccNumber`,`BankName`,`AccName`,`Currency`) VALUES (7341,'7341','First Bank','Shop',1)");
		writeInvoice("7301", 150.3, item(1, 7321, 1, 150.3));
		String id = invoiceOf("7301");
		String page = TestSupport.render(new SalesInvoiceEditServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", id, "revertinvoice", "1",
				"Supplied", "1", "Items", "1", "ItemsData", "1\n7321\n1\n150.3\n0\n150.3\n0\n_", "Total", "150.3", "Vat", "0", "VatRate", "0", "VatInclusive", "0",
				"Paid", "150.30", "Poption", "2", "PaidCASH", "140.10", "PaidBANK", "10.20", "BankAccID", "7341", "RefNo", "TRF-1"), db, user);
		assertEquals(150.3, number(db, "SELECT sum(`Amount`) as `V` FROM `receipts` WHERE `CustomerID`=7301"), 0.001, page);
	}

	@Test
	void invoiceRevertedGivesTheStockAndBalanceBack() throws Exception {
		writeInvoice("7302", 1400, item(1, 7322, 2, 700));
		String id = invoiceOf("7302");
		String page = TestSupport.render(new CustomerTransRevertServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", id, "revertinvoice", "1",
				"Reason", "wrong customer"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `invoice` WHERE `ID`=" + id).next(), page);
		assertEquals(0, number(db, "SELECT count(*) as `V` FROM `productsitems` WHERE `InvoiceID`=" + id));
		assertEquals(20, number(db, "SELECT `UnitsInStock` as `V` FROM `stocks` WHERE `ID`=7322"));
		assertEquals(100, number(db, "SELECT `CurrentBal` as `V` FROM `customers` WHERE `ID`=7302"));
	}

	@Test
	void receiptWrittenAgainstAnInvoicePaysItOnce() throws Exception {
		writeInvoice("7301", 450, item(1, 7321, 3, 150));
		String id = invoiceOf("7301");
		String page = TestSupport.render(new ReceiptWriteInvoice(), TestSupport.form(session, user, "ID", id, "payinvoice", "1", "Poption", "0"), db, user);
		assertTrue(page.contains("Written"), page);
		assertEquals(450, number(db, "SELECT `Amount` as `V` FROM `receipts` WHERE `CustomerID`=7301"));
		assertEquals(450, number(db, "SELECT `Paid` as `V` FROM `invoice` WHERE `ID`=" + id));
		assertEquals(0, number(db, "SELECT `CurrentBal` as `V` FROM `customers` WHERE `ID`=7301"));
		page = TestSupport.render(new ReceiptWriteInvoice(), TestSupport.form(session, user, "ID", id, "payinvoice", "1", "Poption", "0"), db, user);
		assertTrue(page.contains("already has a RECEIPT"), page);
		page = TestSupport.render(new ReceiptWriteInvoice(), TestSupport.form(session, user, "ID", "99999", "payinvoice", "1"), db, user);
		assertTrue(page.contains("Transaction Record not found"), page);
		assertEquals(1, number(db, "SELECT count(*) as `V` FROM `receipts`"));
	}

	@Test
	void receiptSplitIntoCashAndBankThatAddsUpIsWritten() throws Exception {
		db.execute("DELETE FROM `bankacc` WHERE `ID`=7341");
		db.execute("INSERT INTO `bankacc` (`ID`,`AccNumber`,`BankName`,`AccName`,`Currency`) VALUES (7341,'7341','First Bank','Shop',1)");
		db.execute("UPDATE `stocks` SET `SellingPrice`=150.3 WHERE `ID`=7321");
		writeInvoice("7301", 150.3, item(1, 7321, 1, 150.3));
		String id = invoiceOf("7301");
		String page = TestSupport.render(new ReceiptWriteInvoice(), TestSupport.form(session, user, "ID", id, "payinvoice", "1", "Poption", "2",
				"PaidCASH", "140.10", "PaidBANK", "10.20", "BankAccID", "7341", "RefNo", "TRF-1"), db, user);
		assertEquals(150.3, number(db, "SELECT sum(`Amount`) as `V` FROM `receipts` WHERE `CustomerID`=7301"), 0.001, page);
		assertEquals(150.3, number(db, "SELECT `Paid` as `V` FROM `invoice` WHERE `ID`=" + id), 0.001);
	}

	@Test
	void invoicePaidInCashAndBankThatAddsUpIsWritten() throws Exception {
		db.execute("DELETE FROM `bankacc` WHERE `ID`=7341");
		db.execute("INSERT INTO `bankacc` (`ID`,`AccNumber`,`BankName`,`AccName`,`Currency`) VALUES (7341,'7341','First Bank','Shop',1)");
		user.setSetting("CustomersMakePaymentsDuringInvoicing", "1");
		String page = TestSupport.render(new SalesInvoiceWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "customertype", "1", "CustomerID", "7301",
				"Items", "1", "ItemsData", item(1, 7321, 1, 150.3), "Total", "150.3", "TheTotal", "150.3", "Vat", "0", "VatRate", "0", "VatInclusive", "0", "Currency", "1",
				"Supplied", "1", "Paid", "150.30", "Poption", "2", "PaidCASH", "140.10", "PaidBANK", "10.20", "BankAccID", "7341", "RefNo", "TRF-1", "Notes", "split"), db, user);
		assertEquals(150.3, number(db, "SELECT sum(`Amount`) as `V` FROM `receipts` WHERE `CustomerID`=7301"), 0.001, page);
	}

	@Test
	void receiptFormShowsTheCustomerAsWritten() throws Exception {
		db.execute("UPDATE `customers` SET `CompanyName`='O''Brien & <b>Sons</b>' WHERE `ID`=7301");
		writeInvoice("7301", 450, item(1, 7321, 3, 150));
		String page = TestSupport.render(new ReceiptWriteInvoice(), TestSupport.form(session, user, "ID", invoiceOf("7301")), db, user);
		assertTrue(page.contains("<td>O&#39;Brien &amp; &lt;b&gt;Sons&lt;/b&gt;</td>"), page);
	}

	@Test
	void invoiceMarkedPaidByAnEarlierReceipt() throws Exception {
		writeReceipt("7301", "450", "advance", "");
		writeInvoice("7301", 450, item(1, 7321, 3, 150));
		String id = invoiceOf("7301");
		String receipt = String.valueOf((int) number(db, "SELECT `ID` as `V` FROM `receipts` WHERE `CustomerID`=7301"));
		String page = TestSupport.render(new MarkInvoicePaidServlet(), TestSupport.form(session, user, "ID", id), db, user);
		assertTrue(page.contains("ReceiptID1") && page.contains("Mrs Ada  Okafor"), page);
		page = TestSupport.render(new MarkInvoicePaidServlet(), TestSupport.form(session, user, "ID", id, "payinvoice", "1", "ReceiptID1", "99999", "Paid1", "450"), db, user);
		assertTrue(page.contains("does not exist or maybe it has been deleted"), page);
		page = TestSupport.render(new MarkInvoicePaidServlet(), TestSupport.form(session, user, "ID", id, "payinvoice", "1", "ReceiptID1", receipt, "Paid1", "450"), db, user);
		assertTrue(page.contains("as Paid using Receipt-Number:" + receipt), page);
		assertEquals(450, number(db, "SELECT `Paid` as `V` FROM `invoice` WHERE `ID`=" + id));
		assertEquals(Double.parseDouble(receipt), number(db, "SELECT `ReceiptID` as `V` FROM `invoice` WHERE `ID`=" + id));
	}

	String writeProforma(String customer, double total, String... items) throws Exception {
		return TestSupport.render(new InvoicePWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "customertype", "1", "CustomerID", customer,
				"Items", String.valueOf(items.length), "ItemsData", String.join("\n", items), "Total", String.valueOf(total), "TheTotal", String.valueOf(total),
				"Vat", "0", "VatRate", "0", "VatInclusive", "0", "Currency", "1", "Notes", "quote for " + customer), db, user);
	}

	@Test
	void proformaInvoicesWrittenKeepTheStock() throws Exception {
		db.execute("DELETE FROM `invoicep`");
		db.execute("DELETE FROM `productsitemsp`");
		String page = writeProforma("7301", 1150, item(1, 7321, 3, 150), item(1, 7322, 1, 700));
		assertTrue(page.contains("written to"), page);
		writeProforma("7302", 700, item(1, 7322, 1, 700));
		assertEquals(1150, number(db, "SELECT `Total` as `V` FROM `invoicep` WHERE `CustomerID`=7301"));
		assertEquals(2, number(db, "SELECT count(*) as `V` FROM `productsitemsp` JOIN `invoicep` ON `invoicep`.`ID`=`PInvoiceID` WHERE `CustomerID`=7301"));
		assertEquals(700, number(db, "SELECT `Total` as `V` FROM `invoicep` WHERE `CustomerID`=7302"));
		assertEquals(50, number(db, "SELECT `UnitsInStock` as `V` FROM `stocks` WHERE `ID`=7321"));
		assertEquals(0, number(db, "SELECT `CurrentBal` as `V` FROM `customers` WHERE `ID`=7301"));
	}

	@Test
	void proformaConvertedToAnInvoiceShowsTheAmountOfAPartQuantity() throws Exception {
		db.execute("DELETE FROM `invoicep`");
		db.execute("DELETE FROM `productsitemsp`");
		writeProforma("7301", 375, item(1, 7321, 2.5, 150));
		String proforma = String.valueOf((int) number(db, "SELECT `ID` as `V` FROM `invoicep` WHERE `CustomerID`=7301"));
		String page = TestSupport.render(new SalesInvoiceWriteServlet(), TestSupport.form(session, user, "_cs", "1", "ID", proforma), db, user);
		assertTrue(page.contains("<td>375.00</td>"), page);
	}

	@Test
	void invoiceWithWithholdingTaxRecordsTheBalanceTheCustomerIsLeftWith() throws Exception {
		String page = TestSupport.render(new SalesInvoiceWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "customertype", "1", "CustomerID", "7301",
				"Items", "1", "ItemsData", item(1, 7321, 2, 150), "Total", "300", "TheTotal", "300", "Vat", "0", "VatRate", "0", "VatInclusive", "0",
				"WHTax", "15", "Currency", "1", "Supplied", "1", "Paid", "0", "Notes", "sale with tax withheld"), db, user);
		assertEquals(-285, number(db, "SELECT `CurrentBal` as `V` FROM `customers` WHERE `ID`=7301"), page);
		assertEquals(-285, number(db, "SELECT `CurrentBal` as `V` FROM `invoice` WHERE `CustomerID`=7301"));
	}

	@Test
	void invoiceWhoseFreeItemsExceedTheStockIsRefused() throws Exception {
		user.setSetting("BuyNXqtyGetNFree", "1");
		db.execute("UPDATE `stocks` SET `NXgetNFree`='2:1' WHERE `ID`=7322");
		String page = writeInvoice("7301", 9800, item(1, 7322, 14, 700));
		assertTrue(page.contains("does not have up to the specified"), page);
		assertEquals(20, number(db, "SELECT `UnitsInStock` as `V` FROM `stocks` WHERE `ID`=7322"));
	}

	@Test
	void invoiceWhoseVatTakesTheCustomerBeyondTheCreditLimitIsRefused() throws Exception {
		user.setSetting("EnforceCreditLimitation", "1");
		db.execute("UPDATE `customers` SET `CreditLimit`=-750 WHERE `ID`=7301");
		String page = TestSupport.render(new SalesInvoiceWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "customertype", "1", "CustomerID", "7301",
				"Items", "1", "ItemsData", taxedItem(7322, 1, 700), "Total", "700", "TheTotal", "700", "Vat", "70", "VatRate", "10", "VatInclusive", "0",
				"Currency", "1", "Supplied", "1", "Paid", "0", "Notes", "taxed sale"), db, user);
		assertTrue(page.contains("credit limit"), page);
		assertFalse(db.query("SELECT `ID` FROM `invoice` WHERE `CustomerID`=7301").next());
		assertEquals(0, number(db, "SELECT `CurrentBal` as `V` FROM `customers` WHERE `ID`=7301"));
	}

	/** a taxable cart line */
	static String taxedItem(int id, double qty, double price) {
		return "1\n" + id + "\n1\n" + qty + "\n" + price + "\n1\n" + price + "\n0\n_";
	}

	@Test
	void invoiceEditedWithWithholdingTaxRecordsTheBalanceTheCustomerIsLeftWith() throws Exception {
		writeInvoice("7301", 450, item(1, 7321, 3, 150));
		String id = invoiceOf("7301");
		String page = TestSupport.render(new SalesInvoiceEditServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", id, "revertinvoice", "1",
				"Supplied", "1", "Items", "1", "ItemsData", "1\n7321\n2\n150\n0\n150\n0\n_", "Total", "300", "Vat", "0", "VatRate", "0", "VatInclusive", "0",
				"WHTax", "15", "Paid", "0"), db, user);
		assertEquals(-285, number(db, "SELECT `CurrentBal` as `V` FROM `customers` WHERE `ID`=7301"), page);
		assertEquals(-285, number(db, "SELECT `CurrentBal` as `V` FROM `invoice` WHERE `ID`=" + id));
	}

	@Test
	void invoiceEditedSoThatItsVatTakesTheCustomerBeyondTheCreditLimitIsRefused() throws Exception {
		writeInvoice("7301", 700, item(1, 7322, 1, 700));
		String id = invoiceOf("7301");
		user.setSetting("EnforceCreditLimitation", "1");
		db.execute("UPDATE `customers` SET `CreditLimit`=-750 WHERE `ID`=7301");
		String page = TestSupport.render(new SalesInvoiceEditServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", id, "revertinvoice", "1",
				"Supplied", "1", "Items", "1", "ItemsData", "1\n7322\n1\n700\n1\n700\n0\n_", "Total", "700", "Vat", "70", "VatRate", "10", "VatInclusive", "0",
				"Paid", "0"), db, user);
		assertTrue(page.contains("credit limit"), page);
		assertEquals(0, number(db, "SELECT `Vat` as `V` FROM `invoice` WHERE `ID`=" + id));
		assertEquals(-700, number(db, "SELECT `CurrentBal` as `V` FROM `customers` WHERE `ID`=7301"));
	}

	@Test
	void walkInInvoiceEditorSendsTheEmailWithTheWalkInInfo() throws Exception {
		db.execute("DELETE FROM `customers1` WHERE `ID`=7341");
		db.execute("INSERT INTO `customers1` (`ID`,`LocationID`,`Name`,`Email`) VALUES (7341,1,'Chidi Walker','chidi@shop.test')");
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`DateTime_`,`Supplied`,`CustomerID`,`CustomerIDA`,`Total`,`UserID`,`LocationID`,`DateTimeWritten`,`DateTimeWritten_`)"
				+ " VALUES (7351,UTC_DATE(),UTC_TIME(),1,0,7341,150," + UID + ",1,UTC_DATE(),UTC_TIME())");
		String page = TestSupport.render(new SalesInvoiceEditServlet(), TestSupport.form(session, user, "ID", "7351"), db, user);
		assertTrue(page.contains("value=\"chidi@shop.test\"") && page.contains("'&NewCustomerEmail='+$$$('"), page);
	}

	@Test
	void walkInInvoiceCanBeEdited() throws Exception {
		SalesItemsJobsTest.walkInCustomer(db);
		TestSupport.render(new SalesInvoiceWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "customertype", "0", "NewCustomerName", "Ada Walker",
				"Items", "1", "ItemsData", item(1, 7321, 3, 150), "Total", "450", "TheTotal", "450", "Vat", "0", "VatRate", "0", "VatInclusive", "0",
				"Currency", "1", "Supplied", "1", "Paid", "0", "Notes", "walk-in sale"), db, user);
		String id = String.valueOf((int) number(db, "SELECT `ID` as `V` FROM `invoice` WHERE `Notes`='walk-in sale'"));
		String page = TestSupport.render(new SalesInvoiceEditServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", id, "revertinvoice", "1",
				"Supplied", "1", "Items", "1", "ItemsData", "1\n7321\n2\n150\n0\n150\n0\n_", "Total", "300", "Vat", "0", "VatRate", "0", "VatInclusive", "0",
				"Paid", "0"), db, user);
		assertEquals(300, number(db, "SELECT `Total` as `V` FROM `invoice` WHERE `CustomerID`=0 AND `Notes` LIKE 'walk-in sale%'"), page);
	}
}
