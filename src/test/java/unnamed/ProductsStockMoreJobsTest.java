package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/** Products and stock: production intake (single and bulk), usage edit, delete and print, the query pages, expiry dates in bulk, pop-ups and frames. */
public class ProductsStockMoreJobsTest {

	static final int UID = 941;
	static final String PASSWORD = "Secret#441";

	UserSession user;
	DbConnection db;
	MockHttpSession session;
	int pen = 11;
	int ink = 12;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":90:91:92:93:94:96:97:100:102:104:106:109:113:136:139:157:180:184:185:197:198:199:207:235:238:241:243:248:249:250:251:252:262:");
		for (String t : new String[] {"session", "stocks", "stockintakes", "stockintakes_b", "stock_used", "stock_used_b", "stocktransfer",
				"products", "warehouses", "suppliers"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (1,'Main store',1),(2,'Shop',1)");
		db.execute("INSERT INTO `suppliers` (`ID`,`CompanyName`,`ContactName`) VALUES (7,'Paper Mill Ltd','Ann')");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`Status`) VALUES (11,'Blue Pen','PCS',1),(12,'Ink Pot','PCS',1)");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	private String render(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	/** a query page as the container starts it, under its servlet name */
	private String query(BaseQueryServlet page, String name, String... params) throws Exception {
		page.init(new MockServletConfig(name));
		return render(page, params);
	}

	private String intake(String ref, String items) throws Exception {
		return render(new StockIntakeRegServlet2(), "rpMode", "4", "SupplierID", "7", "WareHouseID", "1", "DatePurchased", "2024-03-01",
				"Currency", "" + user.getGlobalCurrencyId(), "BatchRefNo", ref, "ItemsData", items);
	}

	private int stockId(int product, int warehouse) throws Exception {
		QueryResult row = db.query("SELECT `ID` FROM `stocks` WHERE `PID`=" + product + " AND `WID`=" + warehouse);
		return row.next() ? row.getInt("ID") : 0;
	}

	private double units(int product) throws Exception {
		QueryResult row = db.query("SELECT `UnitsInStock` FROM `stocks` WHERE `PID`=" + product + " AND `WID`=1");
		return row.next() ? row.getDouble("UnitsInStock") : -1;
	}

	@Test
	void productionIntakeTakesInTheProductAndUsesTheMaterials() throws Exception {
		intake("INV-1", ink + "\n1\n10\n2\n3\nink");
		String form = render(new StockIntakeRegProdServlet());
		assertTrue(form.contains("name=\"SupplierID\"") && form.contains("name=\"Currency\"") && form.contains("ItemsData"), form);
		String reply = render(new StockIntakeRegProdServlet(), "rpMode", "4", "SupplierID", "7", "WareHouseID", "1", "DatePurchased", "2024-03-02",
				"Currency", "" + user.getGlobalCurrencyId(), "BatchRefNo", "PROD-1", "ProductID", "" + pen, "Qty", "20", "UnitCostPrice", "0.5",
				"SellingPrice", "1.5", "Items", "1", "ItemsData", stockId(ink, 1) + "\n1\n4\nink used");
		assertEquals(20.0, units(pen), reply);
		assertEquals(6.0, units(ink), reply);
		QueryResult row = db.query("SELECT `isProduction`, `BatchID_stock` FROM `stockintakes_b` WHERE `BatchRefNo`='PROD-1'");
		assertTrue(row.next(), reply);
		assertEquals(1, row.getInt("isProduction"));
		assertTrue(db.query("SELECT `ID` FROM `stock_used` WHERE `BatchID`=" + row.getInt("BatchID_stock") + " AND `Qty`=4").next(), reply);
	}
	private String bulk(String ref, String supplier, String items) throws Exception {
		return render(new StockIntakeRegProdBulk(), "rpMode", "4", "SupplierID", supplier, "WareHouseID", "1", "DatePurchased", "2024-03-02",
				"Currency", "" + user.getGlobalCurrencyId(), "BatchRefNo", ref, "ItemsData", items);
	}

	@Test
	void bulkProductionIntakeTakesInEachRow() throws Exception {
		String form = render(new StockIntakeRegProdBulk());
		assertTrue(form.contains("name=\"SupplierID\"") && form.contains("name=\"Currency\"") && form.contains("ItemsData"), form);
		String reply = bulk("PROD-2", "7", pen + "\n1\n12\n0.5\n1.5\nfirst\n" + ink + "\n1\n3\n2\n4\nsecond");
		bulk("PROD-3", "7", pen + "\n10\n2\n5\n15\nboxes");
		assertEquals(32.0, units(pen), reply);
		assertEquals(3.0, units(ink), reply);
		QueryResult row = db.query("SELECT count(*) as `N`, sum(`Qty`*`UnitCostPrice`) as `A` FROM `stockintakes`");
		row.next();
		assertEquals(3, row.getInt("N"));
		assertEquals(22.0, row.getDouble("A"), 0.001);
	}

	@Test
	void productionIntakeWithoutSupplierIsRefused() throws Exception {
		String reply = bulk("PROD-4", "", pen + "\n1\n12\n0.5\n1.5\nfirst");
		assertTrue(reply.contains("Supplier not selected"), reply);
		assertFalse(db.query("SELECT `ID_` FROM `stockintakes_b`").next());
		assertEquals(-1.0, units(pen));
	}
	/** 10 pens and 10 ink pots taken in; USE-1 uses 3 pens and 2 ink pots */
	private void useSome() throws Exception {
		intake("INV-1", pen + "\n1\n10\n2\n3\npens\n" + ink + "\n1\n10\n5\n8\nink");
		render(new StockUsageRegServlet(), "rpMode", "4", "BatchRefNo", "USE-1", "DateTime", "2024-03-05 10:00", "ANotes", "office",
				"ItemsData", stockId(pen, 1) + "\n1\n3\nfor the office\n" + stockId(ink, 1) + "\n1\n2\nfor the desk");
	}

	private int usageId(int product) throws Exception {
		QueryResult row = db.query("SELECT `ID` FROM `stock_used` WHERE `StockID`=" + stockId(product, 1));
		return row.next() ? row.getInt("ID") : 0;
	}

	private int usageBatch() throws Exception {
		QueryResult row = db.query("SELECT `ID_` FROM `stock_used_b` WHERE `BatchRefNo`='USE-1'");
		return row.next() ? row.getInt("ID_") : 0;
	}

	private String editUsage(int id, String qty) throws Exception {
		return render(new StockUsageEditServlet2(), "rpMode", "5", "SUID", "" + id, "BatchID", "" + usageBatch(), "BatchRefNo", "USE-1",
				"DateTime", "2024-03-05 10:00", "Qty", qty);
	}

	@Test
	void editingAUsageMovesTheStockByTheDifference() throws Exception {
		useSome();
		int id = usageId(pen);
		String form = render(new StockUsageEditServlet2(), "ID", "" + id);
		assertTrue(form.contains("USE-1") && form.contains("Main store") && form.contains("name=\"Qty\""), form);
		String reply = editUsage(id, "5");
		assertEquals(5.0, units(pen), reply);
		reply = editUsage(id, "1");
		assertEquals(9.0, units(pen), reply);
		QueryResult row = db.query("SELECT `Qty` FROM `stock_used` WHERE `ID`=" + id);
		row.next();
		assertEquals(1.0, row.getDouble("Qty"));
		reply = editUsage(id, "0");
		assertTrue(reply.contains("Qty Used  not provided"), reply);
		assertEquals(9.0, units(pen));
	}

	@Test
	void deletingAUsageAndItsBatchGivesTheStockBack() throws Exception {
		useSome();
		int id = usageId(pen);
		String page = render(new StockUsageDelServlet2(), "ID", "" + id);
		assertTrue(page.contains("Blue Pen") && page.contains("USE-1"), page);
		String reply = render(new StockUsageDelServlet2(), "rpMode", "4", "revert", "1", "ID", "" + id);
		assertTrue(reply.contains("Deleted"), reply);
		assertEquals(10.0, units(pen), reply);
		assertEquals(8.0, units(ink), reply);
		assertTrue(usageBatch() > 0, reply);
		reply = render(new StockUsageDelBatchServlet2(), "rpMode", "4", "revert", "1", "BatchID", "" + usageBatch());
		assertEquals(10.0, units(ink), reply);
		assertFalse(db.query("SELECT `ID` FROM `stock_used`").next(), reply);
		assertFalse(db.query("SELECT `ID_` FROM `stock_used_b`").next(), reply);
	}

	@Test
	void printAndQueryUsage() throws Exception {
		useSome();
		String page = render(new StockUsagePrinterServlet2(), "BatchID", "" + usageBatch());
		assertTrue(page.contains("office") && page.contains("for the office") && page.contains("for the desk") && page.contains("&#36;6.00"), page);
		page = query(new StockUsageViewQuery2(), "StockUsageView_Query", "rpMode", "1", "run", "1", "Fields[]", "BatchRefNo", "Fields[]", "Note", "Fields[]", "Qty",
				"val_Note", "desk", "op_Note", "like");
		assertTrue(page.contains("USE-1") && page.contains("for the desk") && !page.contains("for the office"), page);
	}
	@Test
	void queryIntakesThroughTheQueryForm() throws Exception {
		intake("INV-1", pen + "\n1\n10\n2\n3\npens");
		intake("INV-2", ink + "\n1\n4\n5\n8\nink");
		String page = query(new StockIntakeViewQueryServlet(), "StockIntakeView_Query", "rpMode", "1", "run", "1",
				"Fields[]", "BatchRefNo", "Fields[]", "Product", "Fields[]", "Amount", "val_BatchRefNo", "INV-2", "op_BatchRefNo", "=");
		assertTrue(page.contains("Ink Pot") && page.contains("20.00") && !page.contains("Blue Pen"), page);
	}

	@Test
	void queryTransfersThroughTheQueryForm() throws Exception {
		intake("INV-1", pen + "\n1\n10\n2\n3\npens\n" + ink + "\n1\n4\n5\n8\nink");
		render(new StockTransferServlet(), "rpMode", "4", "SUID", "" + stockId(pen, 1), "WareHouseID", "2", "Qty", "4", "Remarks", "pens to the shop");
		render(new StockTransferServlet(), "rpMode", "4", "SUID", "" + stockId(ink, 1), "WareHouseID", "2", "Qty", "1", "Remarks", "ink to the shop");
		String page = query(new StockTransferViewQueryServlet2(), "StockTransferView_Query", "rpMode", "1", "run", "1",
				"Fields[]", "Product", "Fields[]", "Qty", "Fields[]", "DestWareHouse", "Fields[]", "Remarks", "val_Product", "Pen", "op_Product", "like");
		assertTrue(page.contains("pens to the shop") && page.contains("Shop") && !page.contains("ink to the shop"), page);
	}

	@Test
	void changeExpiryDatesInBulk() throws Exception {
		intake("INV-1", pen + "\n1\n10\n2\n3\npens\n" + ink + "\n1\n4\n5\n8\nink");
		String list = render(new StockExpiryDateEditBulk(), "rpMode", "1", "scriptname", "x", "WareHouseID", "1");
		assertTrue(list.contains("Blue Pen") && list.contains("Ink Pot") && list.contains("NewDate[]"), list);
		String reply = render(new StockExpiryDateEditBulk(), "rpMode", "4", "WareHouseID", "1", "SUID[]", "" + stockId(pen, 1), "NewDate[]", "2031-05-01",
				"SUID[]", "" + stockId(ink, 1), "NewDate[]", "");
		QueryResult row = db.query("SELECT `ExpireDate_` FROM `stocks` WHERE `ID`=" + stockId(pen, 1));
		row.next();
		assertTrue(String.valueOf(row.getString("ExpireDate_")).startsWith("2031-05-01"), reply);
		row = db.query("SELECT `ExpireDate_` FROM `stocks` WHERE `ID`=" + stockId(ink, 1));
		row.next();
		assertEquals(null, row.getString("ExpireDate_"));
		reply = render(new StockExpiryDateEditBulk(), "rpMode", "4", "SUID[]", "" + stockId(ink, 1), "NewDate[]", "2031-05-01");
		assertTrue(reply.contains("No Warehouse Specified"), reply);
	}

	@Test
	void categoryPopupListsTheEnabledCategories() throws Exception {
		db.execute("DELETE FROM `categories` WHERE `CategoryID`>1");
		db.execute("INSERT INTO `categories` (`CategoryID`,`Name`,`Status`) VALUES (51,'Stationery',1),(52,'Stamps',0),(53,'Food',1)");
		String page = render(new ProdCategoryPopupJs(), "rpMode", "1", "Name", "Sta");
		assertTrue(page.contains("Stationery") && !page.contains("Stamps") && !page.contains("Food"), page);
		page = render(new ProdCategoryPopupJs(), "rpMode", "2", "ID", "53");
		assertTrue(page.contains("Name=\"Food\"") && !page.contains("Stationery"), page);
	}

	@Test
	void barcodeAndQrFramesAndStaticFiles() throws Exception {
		String page = render(new BarcodeFrameServlet());
		assertTrue(page.contains("function generateLabels(pc)") && page.contains("id=\"container\""), page);
		page = render(new QrCodeServlet(), "qr", "STOCK-15", "w", "80", "h", "90");
		assertTrue(page.contains("makeCode('STOCK-15')") && page.contains("width:80px;height:90px"), page);
		user.config.setProperty("ClientResPath", new java.io.File("target/clientres").getAbsolutePath());
		java.nio.file.Path dir = java.nio.file.Path.of(user.config.getProperty("ClientResPath"), "ClientRes");
		java.nio.file.Files.createDirectories(dir);
		java.nio.file.Files.writeString(dir.resolve("price941.txt"), "price list");
		org.springframework.mock.web.MockHttpServletRequest get = TestSupport.request(session);
		get.setPathInfo("/price941.txt");
		org.springframework.mock.web.MockHttpServletResponse response = new org.springframework.mock.web.MockHttpServletResponse();
		new ItemStaticServlet().renderPage(get, response, db, user);
		assertEquals("price list", response.getContentAsString());
		get.setPathInfo("/none941.txt");
		response = new org.springframework.mock.web.MockHttpServletResponse();
		new ItemStaticServlet().renderPage(get, response, db, user);
		assertEquals(404, response.getStatus());
	}

	@Test
	void qrFrameKeepsAnApostropheInsideTheCodeText() throws Exception {
		String page = render(new QrCodeServlet(), "qr", "O'Brien & Sons", "w", "80", "h", "90");
		assertTrue(page.contains("makeCode('O\\'Brien & Sons')"), page);
	}

	@Test
	void transferAndUsagePagesShowANameWithAmpersandAsText() throws Exception {
		db.execute("UPDATE `products` SET `Name`='Tom & Jerry''s' WHERE `ID`=" + pen);
		useSome();
		render(new StockTransferServlet(), "rpMode", "4", "SUID", "" + stockId(pen, 1), "WareHouseID", "2", "Qty", "2", "Remarks", "to the shop");
		QueryResult row = db.query("SELECT `ID` FROM `stocktransfer`");
		assertTrue(row.next());
		for (String page : new String[] {render(new StockTransferDelServlet(), "ID", row.getString("ID")), render(new StockTransferPrintServlet(), "ID", row.getString("ID")),
				render(new StockTransferServlet(), "ID", "" + stockId(pen, 1)), render(new StockUsageDelServlet2(), "ID", "" + usageId(pen))}) {
			assertTrue(page.contains("Tom &amp; Jerry&#39;s") && !page.contains("Tom & Jerry's"), page);
		}
	}

	@Test
	void transferViewFormKeepsBothChosenWarehouses() throws Exception {
		String form = render(new StockTransferViewServlet2(), "SourceWareHouseID", "1", "DestWareHouseID", "2");
		assertTrue(form.contains("value=\"1\"  name=\"SourceWareHouseID\"") && form.contains("value=\"2\"  name=\"DestWareHouseID\""), form);
	}
}
