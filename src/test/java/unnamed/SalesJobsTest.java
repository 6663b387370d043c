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
		TestSupport.createUser(db, UID, PASSWORD, ":12:13:15:16:17:19:105:146:149:183:193:209:229:244:");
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
	void invoiceListShowsAnAdditionalInvoiceFieldAsWrittenAndTheReceiptEditorTheCustomer() throws Exception {
		if (db.query("SELECT 1 FROM information_schema.columns WHERE table_schema=database() AND table_name='invoice_cust' AND column_name='Waybill'").next()) {
			db.execute("ALTER TABLE `invoice_cust` DROP `Waybill`");
		}
		db.execute("DELETE FROM `invoice_cust_fields` WHERE `FieldName`='Waybill'");
		TestSupport.render(new CustomFieldsServlet4(), TestSupport.form(session, user, "rpMode", "4", "addfieldstotable", "1", "field[]", "Waybill",
				"field_type[]", "VARCHAR", "length[]", "30", "ListValues[]", "", "ShowSearch[]", "0", "ShowView[]", "1", "ShowOnPrintOut[]", "0",
				"ShowWrite[]", "1", "ShowQuickForm[]", "0", "EditOnPrintPage[]", "0", "PrintableOnPrintPage[]", "0", "DisplayPosition[]", "0"), db, user);
		try {
			db.execute("REPLACE INTO `invoice_cust` (`__ID`,`Waybill`) VALUES (5001,'WB-77')");
			String page = TestSupport.render(new InvoiceViewServlet(), TestSupport.form(session, user, "rpMode", "1", "DateObject", "-1"), db, user);
			assertTrue(page.contains("<td header=\"Waybill\" type=\"0\" >WB-77</td>"), page);
			db.execute("REPLACE INTO `invoice_cust` (`__ID`,`Waybill`) VALUES (5001,'<b>WB</b> & 77')");
			page = TestSupport.render(new InvoiceViewServlet(), TestSupport.form(session, user, "rpMode", "1", "DateObject", "-1"), db, user);
			assertTrue(page.contains("<td header=\"Waybill\" type=\"0\" >&lt;b&gt;WB&lt;/b&gt; &amp; 77</td>"), page);
		} finally {
			db.execute("ALTER TABLE `invoice_cust` DROP `Waybill`");
			db.execute("DELETE FROM `invoice_cust_fields` WHERE `FieldName`='Waybill'");
		}
		db.execute("UPDATE `receipts` SET `PaymentMode`=1, `BankBranch`='Ikeja', `BankDepositor`='Ada', `RefNo`='TR-1', `BankDate`=UTC_DATE() WHERE `ID`=6001");
		String page = TestSupport.render(new SalesReceiptEditServlet(), TestSupport.form(session, user, "ID", "6001"), db, user);
		assertTrue(page.contains("7001 : Ada Okafor"), page);
	}

	@Test
	void invoiceListInTheGlobalCurrencyConvertsAVatInclusiveTotal() throws Exception {
		user.setSetting("TaxEnabled", "1");
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`CustomerID`,`Total`,`Vat`,`VatInclusive`,`ToGCRate`,`Currency`,`UserID`,`LocationID`,`Notes`,`DateTimeWritten`)"
				+ " VALUES (5003,UTC_TIMESTAMP(),7001,100,10,1,2,2,903,1,'sale in dollars',UTC_TIMESTAMP())");
		String xml = TestSupport.render(new InvoiceViewServlet(), TestSupport.form(session, user, "rpMode", "2", "DateObject", "-1", "CustomerID", "7001", "CurrencyOption", "1"), db, user);
		assertTrue(xml.contains("ID=\"5003\"") && xml.contains("Total=\"220.00\""), xml);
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

	@Test
	void receiptBreakdownSumsTheReceiptsByPaymentType() throws Exception {
		db.execute("UPDATE `receipts` SET `PaymentMode`=1, `BankPType`=2 WHERE `ID`=6002");
		String page = TestSupport.render(new SalesReceiptViewBreakdown(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(page.contains("Cash") && page.contains("800"), page);
		assertTrue(page.contains("Bank-Transfer") && page.contains("450"), page);
		assertTrue(page.contains("1,250"), page);
	}

	@Test
	void receiptBreakdownListsAReceiptWhoseBankAccountIsGone() throws Exception {
		db.execute("DELETE FROM `bankacc` WHERE `ID`=6099");
		db.execute("UPDATE `receipts` SET `PaymentMode`=1, `BankPType`=2, `BankAccID`=6099 WHERE `ID`=6002");
		String page = TestSupport.render(new SalesReceiptViewBreakdown(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(page.contains("Distribution of Payment-Receipts by Bank-Accounts") && page.contains("BankAccID=6099") && page.contains("1,250"), page);
	}

	@Test
	void receiptPaymentMethodsShowTheDayTotalPerMethod() throws Exception {
		db.execute("UPDATE `receipts` SET `PaymentMode`=1, `BankPType`=2 WHERE `ID`=6002");
		String page = TestSupport.render(new SalesReceiptViewPaymentMethodsServlet(), TestSupport.form(session, user, "rpMode", "1", "showeachtransaction", "1"), db, user);
		assertTrue(page.contains("part payment") && page.contains("full payment"), page);
		assertTrue(page.contains("800") && page.contains("450") && page.contains("1,250"), page);
	}

	@Test
	void receiptLocationsShowTheReceiptsOfTheOffice() throws Exception {
		String page = TestSupport.render(new SalesReceiptViewLocations(), TestSupport.form(session, user, "rpMode", "1", "showeachtransaction", "1"), db, user);
		assertTrue(page.contains("Head Office") && page.contains("Ada Okafor") && page.contains("1,250"), page);
	}

	@Test
	void invoiceLocationsShowTheInvoiceTotalsWithVat() throws Exception {
		String page = TestSupport.render(new InvoiceLocationReportServlet(), TestSupport.form(session, user, "rpMode", "1", "showeachtransaction", "1"), db, user);
		assertTrue(page.contains("Head Office") && page.contains("Bola Ade"), page);
		assertTrue(page.contains("1,290") && page.contains("1,740"), page);
	}

	@Test
	void agingSummaryListsTheOverdueCustomerOnly() throws Exception {
		db.execute("UPDATE `invoice` SET `DPaymentDue`=UTC_DATE() - INTERVAL 10 DAY WHERE `ID`=5001");
		String page = TestSupport.render(new InvoiceAgingSummaryServlet(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(page.contains("Ada Okafor") && page.contains("1,290"), page);
		assertFalse(page.contains("Bola Ade"), page);
	}

	@Test
	void unpaidInvoicesOfACustomerShowTheBalance() throws Exception {
		db.execute("UPDATE `invoice` SET `Paid`=800 WHERE `ID`=5001");
		String page = TestSupport.render(new UnpaidInvoiceByCustomerServlet(), TestSupport.form(session, user, "CustomerID", "7001"), db, user);
		assertTrue(page.contains("5001") && page.contains("490"), page);
		assertFalse(page.contains("5002"), page);
	}

	@Test
	void unpaidInvoicesOfAnUnknownOfflineCustomerShowTheRefusalAndNoList() throws Exception {
		String page = TestSupport.render(new UnpaidInvoiceByCustomerServlet(), TestSupport.form(session, user, "CustomerID", "OF-404"), db, user);
		assertFalse(page.contains("<table"), page);
		assertTrue(page.contains("with specified offline ID:OF-404"), page);
	}

	@Test
	void proformaListQueriedByCustomer() throws Exception {
		db.execute("DELETE FROM `invoicep`");
		db.execute("INSERT INTO `invoicep` (`ID`,`DateTime`,`CustomerID`,`Total`,`Vat`,`UserID`,`LocationID`,`Notes`,`DateTimeWritten`)"
				+ " VALUES (8001,UTC_TIMESTAMP(),7001,300,0,903,1,'quote one',UTC_TIMESTAMP()), (8002,UTC_TIMESTAMP(),7002,700,0,903,1,'quote two',UTC_TIMESTAMP())");
		String page = TestSupport.render(new SalesInvoiceViewServlet(), TestSupport.form(session, user, "rpMode", "1", "DateObject", "-1"), db, user);
		assertTrue(page.contains("8001") && page.contains("8002"), page);
		page = TestSupport.render(new SalesInvoiceViewServlet(), TestSupport.form(session, user, "rpMode", "1", "DateObject", "-1", "CustomerID", "7002"), db, user);
		assertTrue(page.contains("Bola Ade") && !page.contains("Ada Okafor"), page);
	}

	@Test
	void journalListQueriedByType() throws Exception {
		db.execute("DELETE FROM `journals`");
		db.execute("INSERT INTO `journals` (`ID`,`Date`,`DateTime`,`DateTime_`,`CustomerID`,`Type`,`Amount`,`Issuedby`,`Remarks`,`LocationID`)"
				+ " VALUES (9001,UTC_DATE(),UTC_TIMESTAMP(),UTC_TIMESTAMP(),7001,0,150,'903','credit note',1),"
				+ " (9002,UTC_DATE(),UTC_TIMESTAMP(),UTC_TIMESTAMP(),7002,1,60,'903','debit charge',1)");
		String page = TestSupport.render(new SalesJournalView(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(page.contains("credit note") && page.contains("debit charge"), page);
		page = TestSupport.render(new SalesJournalView(), TestSupport.form(session, user, "rpMode", "1", "Type", "1"), db, user);
		assertTrue(page.contains("debit charge") && !page.contains("credit note"), page);
	}

	@Test
	void specialDiscountsRegisteredEditedAndListed() throws Exception {
		db.execute("DELETE FROM `special_discounts`");
		TestSupport.render(new SpecialDiscountEditServlet(), TestSupport.form(session, user, "rpMode", "4", "Discount", "5%", "MinimumAmount", "1000", "Desc", "weekend promo"), db, user);
		TestSupport.render(new SpecialDiscountEditServlet(), TestSupport.form(session, user, "rpMode", "4", "Discount", "50", "MinimumAmount", "300", "Desc", "loyal buyers"), db, user);
		QueryResult r = db.query("SELECT `ID` FROM `special_discounts` WHERE `Desc`='loyal buyers'");
		assertTrue(r.next());
		String id = r.getString("ID");
		TestSupport.render(new SpecialDiscountEditServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", id, "Status", "0", "Discount", "75", "MinimumAmount", "300", "Desc", "loyal buyers"), db, user);
		r = db.query("SELECT `Discount`, `Status` FROM `special_discounts` WHERE `ID`=" + id);
		assertTrue(r.next() && "75".equals(r.getString("Discount")) && r.getInt("Status") == 0);
		String page = TestSupport.render(new SpecialDiscountManServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("weekend promo") && page.contains("loyal buyers"), page);
	}

	@Test
	void aSpecialDiscountOfAnotherLocationIsNotOverwritten() throws Exception {
		db.execute("DELETE FROM `special_discounts` WHERE `ID`=9031");
		db.execute("INSERT INTO `special_discounts` (`ID`,`LocationID`,`Discount`,`MinimumAmount`,`Desc`) VALUES (9031,2,'10%',500,'branch two promo')");
		TestSupport.render(new SpecialDiscountEditServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", "9031", "Status", "1", "Discount", "90%", "MinimumAmount", "1", "Desc", "changed"), db, user);
		QueryResult r = db.query("SELECT `LocationID`,`Discount`,`Desc` FROM `special_discounts` WHERE `ID`=9031");
		assertTrue(r.next() && r.getInt("LocationID") == 2 && "10%".equals(r.getString("Discount")) && "branch two promo".equals(r.getString("Desc")));
	}

	@Test
	void specialDiscountTextWithAnAmpersandIsListedAsText() throws Exception {
		db.execute("DELETE FROM `special_discounts` WHERE `Desc`='Tea & Cake'");
		db.execute("INSERT INTO `special_discounts` (`LocationID`,`Discount`,`Desc`) VALUES (0,'5%','Tea & Cake')");
		String page = TestSupport.render(new SpecialDiscountManServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("Tea &amp; Cake") && !page.contains("Tea & Cake"), page);
	}

	@Test
	void specialDiscountWithoutValueIsRefused() throws Exception {
		db.execute("DELETE FROM `special_discounts`");
		String page = TestSupport.render(new SpecialDiscountEditServlet(), TestSupport.form(session, user, "rpMode", "4", "Discount", "", "Desc", "empty"), db, user);
		assertTrue(page.contains("Discount value cannot be empty"), page);
		assertFalse(db.query("SELECT `ID` FROM `special_discounts`").next());
	}

	@Test
	void priceDiscountLevelRegisteredAndEdited() throws Exception {
		db.execute("DELETE FROM `customer_dlevel`");
		TestSupport.render(new PriceDiscountLevelEditServlet(), TestSupport.form(session, user, "rpMode", "4", "Name", "Gold", "PercentDiscount", "10"), db, user);
		TestSupport.render(new PriceDiscountLevelEditServlet(), TestSupport.form(session, user, "rpMode", "4", "Name", "Silver", "PercentDiscount", "5"), db, user);
		QueryResult r = db.query("SELECT `ID` FROM `customer_dlevel` WHERE `Name`='Silver'");
		assertTrue(r.next());
		TestSupport.render(new PriceDiscountLevelEditServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", r.getString("ID"), "Name", "Silver", "PercentDiscount", "7.5"), db, user);
		String page = TestSupport.render(new PriceDiscountLevelManageServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("Gold") && page.contains("Silver"), page);
		r = db.query("SELECT `PercentDiscount` FROM `customer_dlevel` WHERE `Name`='Silver'");
		assertTrue(r.next() && r.getDouble("PercentDiscount") == 7.5);
	}

	@Test
	void priceDiscountLevelWithAnAmpersandIsListedAsText() throws Exception {
		db.execute("DELETE FROM `customer_dlevel` WHERE `Name`='Staff & family'");
		TestSupport.render(new PriceDiscountLevelEditServlet(), TestSupport.form(session, user, "rpMode", "4", "Name", "Staff & family", "PercentDiscount", "15"), db, user);
		String page = TestSupport.render(new PriceDiscountLevelManageServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("<td>Staff &amp; family</td>"), page);
	}

	/** two products in one warehouse, sold on invoice 5001 (pen) and 5002 (notebook) */
	private void soldItems(String items, String key) throws Exception {
		db.execute("DELETE FROM `" + items + "`");
		db.execute("DELETE FROM `products` WHERE `ID` in (7411,7412)");
		db.execute("DELETE FROM `stocks` WHERE `ID` in (7421,7422)");
		db.execute("DELETE FROM `warehouses` WHERE `ID`=7431");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (7431,'Back Store',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (7411,'Green Pen','pcs',''),(7412,'Plain Notebook','pcs','')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SellingPrice`,`UnitCostPrice`) VALUES (7421,7411,7431,50,150,100),(7422,7412,7431,20,700,500)");
		String first = key.equals("InvoiceID") ? "5001" : "8001", second = key.equals("InvoiceID") ? "5002" : "8002";
		db.execute("INSERT INTO `" + items + "` (`" + key + "`,`StockID`,`ProductID`,`Qty`,`UnitPrice`,`UnitPriceA`,`UnitCostPrice`,`ItemDiscount`)"
				+ " VALUES (" + first + ",7421,7411,4,150,150,100,0),(" + second + ",7422,7412,1,700,700,500,0)");
	}

	@Test
	void invoiceProfitReportShowsTheSoldItemsAndTheirProfit() throws Exception {
		soldItems("productsitems", "InvoiceID");
		String page = TestSupport.render(new SalesInvoiceProfitServlet(), TestSupport.form(session, user, "rpMode", "1", "DateObject", "-1"), db, user);
		assertTrue(page.contains("Green Pen") && page.contains("Plain Notebook") && page.contains("Ada Okafor"), page);
		page = TestSupport.render(new SalesInvoiceProfitServlet(), TestSupport.form(session, user, "rpMode", "1", "DateObject", "-1", "ProductID", "7412"), db, user);
		assertTrue(page.contains("Plain Notebook") && page.contains("200"), page);
		assertFalse(page.contains("Green Pen"), page);
	}

	@Test
	void invoiceProfitReportFiltersByTheProductCategory() throws Exception {
		soldItems("productsitems", "InvoiceID");
		db.execute("UPDATE `products` SET `CategoryID`=7441 WHERE `ID`=7411");
		String page = TestSupport.render(new SalesInvoiceProfitServlet(), TestSupport.form(session, user, "rpMode", "1", "DateObject", "-1", "CategoryID", "7441"), db, user);
		assertTrue(page.contains("Green Pen") && !page.contains("Plain Notebook"), page);
	}

	@Test
	void proformaItemsQueriedByCustomer() throws Exception {
		db.execute("DELETE FROM `invoicep`");
		db.execute("INSERT INTO `invoicep` (`ID`,`DateTime`,`CustomerID`,`Total`,`Vat`,`UserID`,`LocationID`,`Notes`,`DateTimeWritten`)"
				+ " VALUES (8001,UTC_TIMESTAMP(),7001,600,0,903,1,'quote one',UTC_TIMESTAMP()), (8002,UTC_TIMESTAMP(),7002,700,0,903,1,'quote two',UTC_TIMESTAMP())");
		soldItems("productsitemsp", "PInvoiceID");
		String page = TestSupport.render(new PInvoiceViewItemsServlet(), TestSupport.form(session, user, "rpMode", "1", "DateObject", "-1"), db, user);
		assertTrue(page.contains("Green Pen") && page.contains("Plain Notebook"), page);
		page = TestSupport.render(new PInvoiceViewItemsServlet(), TestSupport.form(session, user, "rpMode", "1", "DateObject", "-1", "CustomerID", "7001"), db, user);
		assertTrue(page.contains("Green Pen") && page.contains("Back Store"), page);
		assertFalse(page.contains("Plain Notebook"), page);
	}

	@Test
	void proformaListInTheGlobalCurrencyConvertsAVatInclusiveTotal() throws Exception {
		user.setSetting("TaxEnabled", "1");
		db.execute("DELETE FROM `invoicep`");
		db.execute("INSERT INTO `invoicep` (`ID`,`DateTime`,`CustomerID`,`Total`,`Vat`,`VatInclusive`,`ToGCRate`,`Currency`,`UserID`,`LocationID`,`Notes`,`DateTimeWritten`)"
				+ " VALUES (8011,UTC_TIMESTAMP(),7001,100,10,1,2,2,903,1,'quote in dollars',UTC_TIMESTAMP())");
		String xml = TestSupport.render(new SalesInvoiceViewServlet(), TestSupport.form(session, user, "rpMode", "2", "DateObject", "-1", "CurrencyOption", "1"), db, user);
		assertTrue(xml.contains("Total=\"220.00\"") && xml.contains("Name=\"Sum (Total)\"") && xml.contains("Value=\"220.00\""), xml);
	}
}
