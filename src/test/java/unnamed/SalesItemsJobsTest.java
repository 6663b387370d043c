package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/** Sales item views and summaries, the proforma editor, supply, service participants, receipt edit and the invoice breakdown. */
public class SalesItemsJobsTest {

	static final int UID = 933;
	static final String PASSWORD = "SalesI#123";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":12:13:14:15:16:17:18:19:33:40:41:42:53:54:87:105:146:149:150:193:209:229:230:244:");
		db.execute("DELETE FROM `session`");
		TestSupport.login(session, db, user, UID, PASSWORD);
		for (String t : new String[] { "invoice", "productsitems", "servicesitems", "invoicep", "productsitemsp", "servicesitemsp", "receipts", "serviceparticipants" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `customers` WHERE `ID` in (7601,7602)");
		db.execute("DELETE FROM `services` WHERE `ID` in (7611,7612)");
		db.execute("DELETE FROM `products` WHERE `ID`=7621");
		db.execute("DELETE FROM `stocks` WHERE `ID`=7631");
		db.execute("DELETE FROM `warehouses` WHERE `ID`=7641");
		db.execute("DELETE FROM `staff` WHERE `ID` in (7651,7652)");
		db.execute("INSERT INTO `customers` (`ID`,`Title`,`FirstName`,`MiddleName`,`LastName`,`MobileNumber`,`Email`,`CurrentBal`) VALUES (7601,'Mrs','Ada','','Okafor','','',0),(7602,'Mr','Bola','','Ade','','',0)");
		db.execute("INSERT INTO `services` (`ID`,`Name`,`Price`) VALUES (7611,'Hair Cut',300),(7612,'Manicure',500)");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (7641,'Salon Store',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (7621,'Hair Oil','btl','')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SellingPrice`,`UnitCostPrice`) VALUES (7631,7621,7641,40,250,100)");
		db.execute("INSERT INTO `staff` (`ID`,`FirstName`,`LastName`,`Status`) VALUES (7651,'Kemi','Stylist',1),(7652,'Tunde','Barber',1)");
	}

	/** one cart line of the writers: type (0 service, 1 stock), id, pack, qty, price, taxable, base price, discount, note */
	static String item(int type, int id, double qty, double price) {
		return type + "\n" + id + "\n1\n" + qty + "\n" + price + "\n0\n" + price + "\n0\n_";
	}

	String writeInvoice(String customer, double total, String... items) throws Exception {
		return TestSupport.render(new SalesInvoiceWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "customertype", "1", "CustomerID", customer,
				"Items", String.valueOf(items.length), "ItemsData", String.join("\n", items), "Total", String.valueOf(total), "TheTotal", String.valueOf(total),
				"Vat", "0", "VatRate", "0", "VatInclusive", "0", "Currency", "1", "Supplied", "1", "Paid", "0", "Notes", "sale to " + customer), db, user);
	}

	String render(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	String query(BaseQueryServlet page, String name, String... params) throws Exception {
		page.init(new MockServletConfig(name));
		return TestSupport.render(page, TestSupport.request(session, params), db, user);
	}

	static double number(DbConnection db, String sql) throws Exception {
		QueryResult r = db.query(sql);
		assertTrue(r.next(), sql);
		return r.getDouble("V");
	}

	/** Ada: two hair cuts and a bottle of oil; Bola: one manicure */
	void twoSales() throws Exception {
		String page = writeInvoice("7601", 850, item(0, 7611, 2, 300), item(1, 7631, 1, 250));
		assertEquals(1, number(db, "SELECT count(*) as `V` FROM `servicesitems`"), page);
		writeInvoice("7602", 500, item(0, 7612, 1, 500));
	}

	@Test
	void renderedServicesListedQueriedAndSummed() throws Exception {
		twoSales();
		String page = render(new InvoiceViewItemsServlet(), "rpMode", "1", "DateObject", "-1");
		assertTrue(page.contains("Hair Cut") && page.contains("Manicure") && page.contains("Ada Okafor"), page);
		page = render(new InvoiceViewItemsServlet(), "rpMode", "1", "DateObject", "-1", "CustomerID", "7602");
		assertTrue(page.contains("Manicure") && !page.contains("Hair Cut"), page);
		page = render(new SalesInvoiceItemsSummary(), "rpMode", "1", "DateObject", "-1");
		assertTrue(page.contains("Hair Cut") && page.contains("Manicure"), page);
		page = render(new InvoiceViewItemsLocations(), "rpMode", "1");
		assertTrue(page.contains("Hair Cut") && page.contains("Manicure") && page.contains("1,100"), page);
		page = query(new SalesInvoiceItemsQuery(), "Sales_InvoiceViewItems_Query", "rpMode", "1", "run", "1", "val_CustomerName", "Bola", "op_CustomerName", "like");
		assertTrue(page.contains("Manicure") && !page.contains("Hair Cut"), page);
	}

	@Test
	void soldProductsListedQueriedAndSummedWithTheirProfit() throws Exception {
		twoSales();
		writeInvoice("7602", 750, item(1, 7631, 3, 250));
		String page = render(new SalesInvoiceItemsServlet(), "rpMode", "1", "DateObject", "-1", "CustomerID", "7601");
		assertTrue(page.contains("Hair Oil") && page.contains("Ada Okafor") && !page.contains("Bola Ade"), page);
		page = render(new InvoiceItemsSummaryServlet2(), "rpMode", "1", "DateObject", "-1");
		assertTrue(page.contains("Hair Oil") && page.contains("1,000") && page.contains("400"), page);
		page = query(new InvoiceViewItemsProQuery(), "Sales_InvoiceViewItems_Pro_Query", "rpMode", "1", "run", "1", "Fields[]", "CustomerName", "Fields[]", "TotalProfit");
		assertTrue(page.contains("Bola Ade") && page.contains("450") && page.contains("150"), page);
	}

	String writeProforma(String customer, double total, String... items) throws Exception {
		return TestSupport.render(new InvoicePWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "customertype", "1", "CustomerID", customer,
				"Items", String.valueOf(items.length), "ItemsData", String.join("\n", items), "Total", String.valueOf(total), "TheTotal", String.valueOf(total),
				"Vat", "0", "VatRate", "0", "VatInclusive", "0", "Currency", "1", "Notes", "quote for " + customer), db, user);
	}

	@Test
	void proformaItemsListedAndSummed() throws Exception {
		writeProforma("7601", 1100, item(0, 7611, 2, 300), item(1, 7631, 2, 250));
		writeProforma("7602", 500, item(0, 7612, 1, 500));
		String page = render(new SalesPInvoiceViewItemsServlet(), "rpMode", "1", "DateObject", "-1");
		assertTrue(page.contains("Hair Cut") && page.contains("Manicure"), page);
		page = render(new SalesPInvoiceViewItemsServlet(), "rpMode", "1", "DateObject", "-1", "ServiceID", "7612");
		assertTrue(page.contains("Manicure") && !page.contains("Hair Cut"), page);
		page = render(new InvoiceItemsSummaryServlet(), "rpMode", "1", "DateObject", "-1");
		assertTrue(page.contains("Hair Cut") && page.contains("600") && page.contains("Manicure"), page);
		page = render(new SalesInvoiceViewItemsServlet(), "rpMode", "1", "DateObject", "-1");
		assertTrue(page.contains("Hair Oil") && page.contains("2 btl"), page);
	}

	@Test
	void proformaEditedRewritesItsItemsAndKeepsTheStock() throws Exception {
		writeProforma("7601", 1100, item(0, 7611, 2, 300), item(1, 7631, 2, 250));
		String id = String.valueOf((int) number(db, "SELECT `ID` as `V` FROM `invoicep`"));
		db.execute("UPDATE `invoicep` SET `QValidTo`=UTC_DATE() + INTERVAL 30 DAY");
		String page = render(new SalesPInvoiceEdit(), "ID", id);
		assertTrue(page.contains("Hair Oil") && page.contains("Hair Cut"), page);
		// the editor's cart lines: type, id, qty, price, taxable, base price, discount, note
		page = render(new SalesPInvoiceEdit(), "rpMode", "4", "ID", id, "revertinvoice", "1", "Items", "1",
				"ItemsData", "1\n7631\n4\n250\n0\n250\n0\n_", "Total", "1000", "Vat", "0", "VatRate", "0", "VatInclusive", "0");
		assertEquals(1000, number(db, "SELECT `Total` as `V` FROM `invoicep` WHERE `ID`=" + id), page);
		assertEquals(4, number(db, "SELECT sum(`Qty`) as `V` FROM `productsitemsp` WHERE `PInvoiceID`=" + id));
		assertEquals(0, number(db, "SELECT count(*) as `V` FROM `servicesitemsp` WHERE `PInvoiceID`=" + id));
		assertEquals(40, number(db, "SELECT `UnitsInStock` as `V` FROM `stocks` WHERE `ID`=7631"));
		page = render(new SalesPInvoiceEdit(), "ID", "99999");
		assertTrue(page.contains("not found or no longer editable"), page);
	}

	@Test
	void unsuppliedInvoiceSuppliedOnceTakesTheStock() throws Exception {
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`Supplied`,`CustomerID`,`Total`,`UserID`,`LocationID`) VALUES (5601,UTC_DATE(),0,7601,500,933,1)");
		db.execute("INSERT INTO `productsitems` (`InvoiceID`,`StockID`,`Qty`,`UnitPrice`,`UnitPriceA`) VALUES (5601,7631,2,250,250)");
		String page = render(new SalesInvoiceSupplyServlet(), "ID", "5601");
		assertTrue(page.contains("Supplied"), page);
		assertEquals(1, number(db, "SELECT `Supplied` as `V` FROM `invoice` WHERE `ID`=5601"));
		assertEquals(38, number(db, "SELECT `UnitsInStock` as `V` FROM `stocks` WHERE `ID`=7631"));
		page = render(new SalesInvoiceSupplyServlet(), "ID", "5601");
		assertTrue(page.contains("has already been supplied"), page);
		assertEquals(38, number(db, "SELECT `UnitsInStock` as `V` FROM `stocks` WHERE `ID`=7631"));
	}

	@Test
	void aSupplyStoppedByALaterItemShortOfStockLeavesInvoiceAndStockAsTheyWere() throws Exception {
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`Supplied`,`CustomerID`,`Total`,`UserID`,`LocationID`) VALUES (5602,UTC_DATE(),0,7601,11000,933,1)");
		db.execute("INSERT INTO `productsitems` (`InvoiceID`,`StockID`,`Qty`,`UnitPrice`,`UnitPriceA`) VALUES (5602,7631,2,250,250),(5602,7631,41,250,250)");
		String page = render(new SalesInvoiceSupplyServlet(), "ID", "5602");
		assertTrue(page.contains("does not have up to the specified"), page);
		assertEquals(0, number(db, "SELECT `Supplied` as `V` FROM `invoice` WHERE `ID`=5602"));
		assertEquals(40, number(db, "SELECT `UnitsInStock` as `V` FROM `stocks` WHERE `ID`=7631"));
	}

	@Test
	void serviceParticipantsRegisteredEditedAndViewed() throws Exception {
		writeInvoice("7601", 600, item(0, 7611, 2, 300));
		String id = String.valueOf((int) number(db, "SELECT `ID` as `V` FROM `invoice`"));
		String sid = String.valueOf((int) number(db, "SELECT `ID` as `V` FROM `servicesitems`"));
		String page = render(new SalesServiceParticipantsRegisterServlet(), "ID", id);
		assertTrue(page.contains("Hair Cut") && page.contains("Kemi Stylist"), page);
		MockHttpServletRequest post = TestSupport.form(session, user, "rpMode", "5", "ID", id, "registerparticipants", "1");
		post.addParameter("SID_" + sid + "[]", "7651", "7652", "7652", "");
		page = TestSupport.render(new SalesServiceParticipantsRegisterServlet(), post, db, user);
		assertEquals(2, number(db, "SELECT count(*) as `V` FROM `serviceparticipants` WHERE `InvoiceID`=" + id + " AND `Participants`=2"), page);
		assertEquals(1, number(db, "SELECT `SRPartReg` as `V` FROM `invoice` WHERE `ID`=" + id));
		page = render(new ServiceParticipantsView(), "rpMode", "1", "DateObject", "-1");
		assertTrue(page.contains("Kemi Stylist") && page.contains("Tunde Barber") && page.contains("300"), page);
		page = render(new ServiceParticipantsView(), "rpMode", "1", "DateObject", "-1", "StaffID", "7652");
		assertTrue(page.contains("Tunde Barber") && !page.contains("Kemi Stylist"), page);
		page = query(new ServiceParticipantsViewServlet(), "Sales_ServiceParticipantsView_Query", "rpMode", "1", "run", "1", "Fields[]", "StaffName", "Fields[]", "Allocation");
		assertTrue(page.contains("Kemi Stylist") && page.contains("300"), page);
		page = render(new SalesServiceParticipantsRegisterServlet(), "ID", "99999");
		assertTrue(page.contains("not found or no longer reverseable"), page);
	}

	@Test
	void receiptEditedChangesTheAmountAndTheBalance() throws Exception {
		TestSupport.render(new ReceiptWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "CustomerID", "7602", "Amount", "1000",
				"Purpose", "deposit", "Poption", "0", "Currency", "1"), db, user);
		String id = String.valueOf((int) number(db, "SELECT `ID` as `V` FROM `receipts`"));
		String page = render(new SalesReceiptEditServlet(), "rpMode", "4", "ReceiptID", id, "Amount", "600", "Purpose", "deposit corrected", "Poption", "0");
		assertTrue(page.contains("Updated"), page);
		assertEquals(600, number(db, "SELECT `Amount` as `V` FROM `receipts` WHERE `ID`=" + id));
		assertEquals(600, number(db, "SELECT `CurrentBal` as `V` FROM `customers` WHERE `ID`=7602"));
		page = render(new SalesReceiptEditServlet(), "rpMode", "4", "ReceiptID", id, "Amount", "0", "Purpose", "nothing", "Poption", "0");
		assertTrue(page.contains("Amount   not provided"), page);
		assertEquals(600, number(db, "SELECT `Amount` as `V` FROM `receipts` WHERE `ID`=" + id));
	}

	@Test
	void invoiceBreakdownSumsByLocationAndUser() throws Exception {
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`CustomerID`,`Total`,`Vat`,`UserID`,`LocationID`,`DateTimeWritten`)"
				+ " VALUES (5701,UTC_DATE(),7601,1200,90,933,1,UTC_DATE()), (5702,UTC_DATE(),7602,450,0,934,1,UTC_DATE())");
		String page = render(new InvoiceBreakdownServlet(), "rpMode", "1");
		assertTrue(page.contains("Head Office") && page.contains("1,740"), page);
		assertTrue(page.contains("1,290") && page.contains("450"), page);
	}

	@Test
	void visualWritersAndOfflineItemListOpen() throws Exception {
		String page = render(new SalesInvoiceWriteVisualServlet());
		assertTrue(page.contains("Sales_InvoiceWrite.jsp") && page.contains("invoiceextrafeilds"), page);
		page = render(new InvoicePWriteVisualServlet());
		assertTrue(page.contains("Sales_PInvoiceWrite.jsp") && page.contains("invoiceextrafeilds"), page);
		// what the firm sells, as the settings page writes it: services and products, then products alone
		user.setSetting("RenderServices", "1");
		user.setSetting("BuySellProducts", "1");
		page = render(new InvoiceItemsPopJsServlet());
		assertTrue(page.contains("\"i\":\"1_7631\"") && page.contains("Hair Oil") && page.contains("\"i\":\"0_7611\""), page);
		user.setSetting("RenderServices", "0");
		page = render(new InvoiceItemsPopJsServlet());
		assertTrue(page.contains("\"i\":\"1_7631\"") && !page.contains("\"i\":\"0_7611\""), page);
	}

	@Test
	void visualWriterOffersTheLargerOfTwoSpecialDiscountsFirst() throws Exception {
		db.execute("DELETE FROM `special_discounts`");
		db.execute("INSERT INTO `special_discounts` (`Discount`,`Desc`) VALUES ('9','small'),('50','large')");
		user.setSetting("SpecialDiscountAllowed", "1");
		String page = render(new SalesInvoiceWriteVisualServlet());
		int large = page.indexOf("'Discount':'50'");
		assertTrue(large > 0 && large < page.indexOf("'Discount':'9'"), page);
	}

	@Test
	void proformaKeepsAnItemNoteWithAnApostrophe() throws Exception {
		writeProforma("7601", 300, "0\n7611\n1\n1\n300\n0\n300\n0\nbring the customer's own towel");
		assertEquals(1, number(db, "SELECT count(*) as `V` FROM `servicesitemsp` WHERE `Note`='bring the customer''s own towel'"));
	}

	@Test
	void offlineItemListStaysValidWithAQuoteInTheMeasure() throws Exception {
		db.execute("UPDATE `products` SET `Measure`='12\" roll' WHERE `ID`=7621");
		user.setSetting("RenderServices", "0");
		user.setSetting("BuySellProducts", "1");
		org.json.JSONArray items = new org.json.JSONArray(render(new InvoiceItemsPopJsServlet()).trim());
		String measure = null;
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("i").equals("1_7631")) {
				measure = items.getJSONObject(i).getString("m");
			}
		}
		assertEquals("12\" roll", measure);
	}

	@Test
	void proformaServiceSummaryXmlEscapesTheServiceName() throws Exception {
		db.execute("UPDATE `services` SET `Name`='Wash & Set' WHERE `ID`=7612");
		writeProforma("7602", 500, item(0, 7612, 1, 500));
		String xml = render(new InvoiceItemsSummaryServlet(), "rpMode", "2", "DateObject", "-1");
		assertTrue(xml.contains("Service=\"Wash &amp; Set\""), xml);
	}


	/** the built-in walk-in customer (ID 0) that the schema seeds; some tests empty `customers` */
	static void walkInCustomer(DbConnection db) throws Exception {
		db.execute("SET @walkin_mode = @@SESSION.sql_mode");
		db.execute("SET SESSION sql_mode = CONCAT(@@SESSION.sql_mode, ',NO_AUTO_VALUE_ON_ZERO')");
		db.execute("INSERT IGNORE INTO `customers` (`ID`,`FirstName`,`Address`,`CompanyName`,`Status`) VALUES (0,'Walk In','Walk In','Walk In',1)");
		db.execute("SET SESSION sql_mode = @walkin_mode");
	}

	@Test
	void walkInProformaCanBeEdited() throws Exception {
		walkInCustomer(db);
		String page = TestSupport.render(new InvoicePWriteServlet(), TestSupport.form(session, user, "rpMode", "4", "customertype", "0", "NewCustomerName", "Chidi Walker",
				"Items", "1", "ItemsData", item(0, 7611, 1, 300), "Total", "300", "TheTotal", "300",
				"Vat", "0", "VatRate", "0", "VatInclusive", "0", "Currency", "1", "Notes", "walk-in quote"), db, user);
		String id = String.valueOf((int) number(db, "SELECT `ID` as `V` FROM `invoicep` WHERE `CustomerID`=0 AND `CustomerIDA`>0"));
		db.execute("UPDATE `invoicep` SET `QValidTo`=UTC_DATE() + INTERVAL 30 DAY");
		page = render(new SalesPInvoiceEdit(), "rpMode", "4", "ID", id, "revertinvoice", "1", "Items", "1",
				"ItemsData", "0\n7611\n2\n300\n0\n300\n0\n_", "Total", "600", "Vat", "0", "VatRate", "0", "VatInclusive", "0");
		assertFalse(page.contains("Selected"), page);
		assertEquals(600, number(db, "SELECT `Total` as `V` FROM `invoicep` WHERE `ID`=" + id), page);
	}


	@Test
	void proformaEditorKeepsAQuoteInAnItemNote() throws Exception {
		writeProforma("7601", 300, "0\n7611\n1\n1\n300\n0\n300\n0\n12\" braids & beads");
		String id = String.valueOf((int) number(db, "SELECT `ID` as `V` FROM `invoicep`"));
		db.execute("UPDATE `invoicep` SET `QValidTo`=UTC_DATE() + INTERVAL 30 DAY");
		String page = render(new SalesPInvoiceEdit(), "ID", id);
		assertTrue(page.contains("value=\"12&quot; braids &amp; beads\""), page);
	}


	@Test
	void proformaServiceItemsAsHtmlCarryNoXmlClosingTag() throws Exception {
		writeProforma("7601", 300, item(0, 7611, 1, 300));
		String page = render(new SalesPInvoiceViewItemsServlet(), "rpMode", "1", "DateObject", "-1");
		assertTrue(page.contains("Hair Cut") && !page.contains("</data>"), page);
	}


	@Test
	void participantsFormOfAWalkInShowsAnEmptyCompany() throws Exception {
		walkInCustomer(db);
		db.execute("DELETE FROM `customers1` WHERE `ID`=7661");
		db.execute("INSERT INTO `customers1` (`ID`,`Name`,`Mobile`,`Address`) VALUES (7661,'Ngozi Walker','08030000000','Yaba')");
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`CustomerID`,`CustomerIDA`,`Total`,`UserID`,`LocationID`) VALUES (5661,UTC_DATE(),0,7661,300,933,1)");
		db.execute("INSERT INTO `servicesitems` (`InvoiceID`,`ServiceID`,`Qty`,`UnitPrice`,`UnitPriceA`) VALUES (5661,7611,1,300,300)");
		String page = render(new SalesServiceParticipantsRegisterServlet(), "ID", "5661");
		assertTrue(page.contains("Ngozi Walker") && page.contains("Company:</td><td></td>"), page);
	}


	@Test
	void participantsAllocationKeepsItsDefaultWhenTheFieldIsEmpty() throws Exception {
		writeInvoice("7601", 600, item(0, 7611, 2, 300));
		String id = String.valueOf((int) number(db, "SELECT `ID` as `V` FROM `invoice`"));
		String sid = String.valueOf((int) number(db, "SELECT `ID` as `V` FROM `servicesitems`"));
		MockHttpServletRequest post = TestSupport.form(session, user, "rpMode", "5", "ID", id, "registerparticipants", "1");
		post.addParameter("SID_" + sid + "[]", "7651");
		TestSupport.render(new SalesServiceParticipantsRegisterServlet(), post, db, user);
		String page = render(new ServiceParticipantsView(), "rpMode", "1", "DateObject", "-1", "PercentAllocation", "");
		assertTrue(page.contains("Kemi Stylist") && page.contains("30.0% Allocation") && page.contains("180.00"), page);
	}

	@Test
	void renderedServiceSummaryXmlEscapesTheServiceName() throws Exception {
		db.execute("UPDATE `services` SET `Name`='Wash & Set' WHERE `ID`=7612");
		writeInvoice("7602", 500, item(0, 7612, 1, 500));
		String xml = render(new SalesInvoiceItemsSummary(), "rpMode", "2", "DateObject", "-1");
		assertTrue(xml.contains("Service=\"Wash &amp; Set\""), xml);
	}
}
