package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;
import org.springframework.mock.web.MockServletConfig;

/** Products and stock: products, categories and classes, stocks. */
public class ProductsStockJobsTest {

	static final int UID = 904;
	static final String PASSWORD = "Secret#404";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":90:92:93:94:96:97:100:102:104:106:109:113:136:139:180:184:185:197:198:199:207:235:238:241:243:248:249:250:251:252:262:");
		db.execute("DELETE FROM `session`");
		db.execute("DELETE FROM `stocks`");
		db.execute("DELETE FROM `stocks_adj`");
		db.execute("DELETE FROM `stocktransfer`");
		db.execute("DELETE FROM `stock_used`");
		db.execute("DELETE FROM `stock_used_b`");
		db.execute("DELETE FROM `stocks_bin`");
		db.execute("DELETE FROM `products`");
		db.execute("DELETE FROM `products_cust`");
		db.execute("DELETE FROM `categories` WHERE `CategoryID`>1");
		db.execute("DELETE FROM `class` WHERE `ClassID`>1");
		db.execute("DELETE FROM `warehouses`");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (1,'Main store',1),(2,'Shop',1)");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	private String render(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	private int productId(String name) throws Exception {
		QueryResult rows = db.query("SELECT `ID` FROM `products` WHERE `Name`='" + name + "'");
		return rows.next() ? rows.getInt("ID") : 0;
	}

	private String registerProduct(String name, String price, String costPrice, String... more) throws Exception {
		String[] params = {"rpMode", "4", "Name", name, "Measure", "pcs", "Price", price, "CPrice", costPrice, "ReOderLevel", "5"};
		String[] all = new String[params.length + more.length];
		System.arraycopy(params, 0, all, 0, params.length);
		System.arraycopy(more, 0, all, params.length, more.length);
		return render(new ProductCreateServlet(), all);
	}

	@Test
	void registerTwoProductsWithStockRecords() throws Exception {
		String reply = registerProduct("Blue Pen", "2.5", "1.5", "Barcode", "abc123", "CreateStockRecord", "1");
		registerProduct("Red Pen", "3", "2");
		int blue = productId("Blue Pen");
		assertTrue(blue > 0, reply);
		assertTrue(productId("Red Pen") > 0);
		QueryResult row = db.query("SELECT * FROM `products` WHERE `ID`=" + blue);
		row.next();
		assertEquals("PCS", row.getString("Measure"));
		assertEquals("ABC123", row.getString("Barcode"));
		assertEquals(2.5, row.getDouble("Price"));
		QueryResult stocks = db.query("SELECT count(*) as `N`, sum(`SellingPrice`) as `P` FROM `stocks` WHERE `PID`=" + blue);
		stocks.next();
		assertEquals(2, stocks.getInt("N"));
		assertEquals(5.0, stocks.getDouble("P"));
		assertTrue(db.query("SELECT `__ID` FROM `products_cust` WHERE `__ID`=" + blue).next());
	}

	@Test
	void registerKeepsTheImagePickedInTheForm() throws Exception {
		user.setSetting("UseProductsAttributes", "1");
		String page = render(new ProductCreateServlet());
		java.util.regex.Matcher image1 = java.util.regex.Pattern.compile("Image 1:</label>.*?\\sname=\"([^\"]+)\"").matcher(page);
		assertTrue(image1.find(), page);
		String reply = registerProduct("Blue Pen", "2.5", "1.5", image1.group(1), "pen.png");
		assertTrue(db.query("SELECT `ID` FROM `products` WHERE `Name`='Blue Pen' AND `Image1`='pen.png'").next(), reply);
	}

	@Test
	void registerWithoutANameIsRefused() throws Exception {
		String reply = registerProduct("", "2", "1");
		assertTrue(reply.contains("Name, OR Price  not provided"), reply);
		assertFalse(db.query("SELECT `ID` FROM `products`").next());
	}

	@Test
	void viewAndQueryProducts() throws Exception {
		registerProduct("Blue Pen", "2.5", "1.5");
		registerProduct("Red Pen", "3", "2");
		String page = render(new ProductViewServlet(), "rpMode", "1");
		assertTrue(page.contains("Blue Pen") && page.contains("Red Pen"), page);
		page = render(new ProductViewServlet(), "rpMode", "1", "Name", "Red");
		assertTrue(page.contains("Red Pen"), page);
		assertFalse(page.contains("Blue Pen"), page);
	}

	@Test
	void viewProductDetails() throws Exception {
		registerProduct("Blue Pen", "2.5", "1.5", "Description", "Writes blue");
		String page = render(new ProdViewDetailsServlet(), "ID", String.valueOf(productId("Blue Pen")));
		assertTrue(page.contains("Blue Pen") && page.contains("Writes blue"), page);
	}

	@Test
	void aProductDetailsPageShowsAnAmpersandNameAsWritten() throws Exception {
		registerProduct("Salt & Pepper", "2.5", "1.5", "Description", "<b>Fine</b> grind");
		String page = render(new ProdViewDetailsServlet(), "ID", String.valueOf(productId("Salt & Pepper")));
		assertTrue(page.contains("Salt &amp; Pepper") && !page.contains("Salt & Pepper"), page);
		// the description is rich text: its markup stays
		assertTrue(page.contains("<b>Fine</b> grind"), page);
	}

	@Test
	void aMissingProductShowsAnEmptyDetailsPage() throws Exception {
		String page = render(new ProdViewDetailsServlet(), "ID", "99999");
		assertTrue(page.contains("</html>") && !page.contains("Prod_Edit.jsp"), page);
	}

	@Test
	void aProductWithoutABarcodeStoresNoBarcode() throws Exception {
		registerProduct("Blue Pen", "2.5", "1.5");
		int id = productId("Blue Pen");
		assertTrue(db.query("SELECT `ID` FROM `products` WHERE `ID`=" + id + " AND `Barcode` IS NULL").next());
		render(new ProductEditServlet(), "rpMode", "4", "ID", String.valueOf(id), "Name", "Blue Pen XL", "Measure", "pcs",
				"Price", "4", "CPrice", "2", "ReOderLevel", "3", "Status", "1", "Taxable", "1");
		assertTrue(db.query("SELECT `ID` FROM `products` WHERE `Name`='Blue Pen XL' AND `Barcode` IS NULL").next());
	}

	@Test
	void aProductRegisteredAsNotTaxableIsStoredSo() throws Exception {
		user.setSetting("TaxEnabled", "1");
		registerProduct("Blue Pen", "2.5", "1.5", "Taxable", "0");
		registerProduct("Red Pen", "3", "2", "Taxable", "1");
		assertTrue(db.query("SELECT `ID` FROM `products` WHERE `Name`='Blue Pen' AND `Taxable`=0").next());
		assertTrue(db.query("SELECT `ID` FROM `products` WHERE `Name`='Red Pen' AND `Taxable`=1").next());
	}

	@Test
	void editAProduct() throws Exception {
		registerProduct("Blue Pen", "2.5", "1.5");
		int id = productId("Blue Pen");
		String form = render(new ProductEditServlet(), "ID", String.valueOf(id));
		assertTrue(form.contains("Blue Pen"), form);
		String reply = render(new ProductEditServlet(), "rpMode", "4", "ID", String.valueOf(id), "Name", "Blue Pen XL", "Measure", "box",
				"Price", "4", "CPrice", "2", "ReOderLevel", "3", "Status", "0", "Taxable", "1");
		QueryResult row = db.query("SELECT * FROM `products` WHERE `ID`=" + id);
		row.next();
		assertEquals("Blue Pen XL", row.getString("Name"), reply);
		assertEquals("BOX", row.getString("Measure"));
		assertEquals(4.0, row.getDouble("Price"));
		assertEquals(0, row.getInt("Status"));
	}

	@Test
	void editAProductToANameWithAnApostrophe() throws Exception {
		registerProduct("Blue Pen", "2.5", "1.5");
		int id = productId("Blue Pen");
		String reply = render(new ProductEditServlet(), "rpMode", "4", "ID", String.valueOf(id), "Name", "O'Brien & Sons Pen", "Measure", "pcs",
				"Price", "4", "CPrice", "2", "ReOderLevel", "3", "Status", "1", "Taxable", "1");
		QueryResult row = db.query("SELECT `Name` FROM `products` WHERE `ID`=" + id);
		row.next();
		assertEquals("O'Brien & Sons Pen", row.getString("Name"), reply);
	}

	@Test
	void editWithoutAPriceIsRefused() throws Exception {
		registerProduct("Blue Pen", "2.5", "1.5");
		int id = productId("Blue Pen");
		String reply = render(new ProductEditServlet(), "rpMode", "4", "ID", String.valueOf(id), "Name", "Other", "Measure", "pcs", "Price", "0");
		assertTrue(reply.contains("not provided"), reply);
		assertTrue(productId("Blue Pen") > 0);
	}

	@Test
	void editFormShowsAUnitWithAnAmpersandAsText() throws Exception {
		registerProduct("Blue Pen", "2.5", "1.5");
		int id = productId("Blue Pen");
		String reply = render(new ProductEditServlet(), "rpMode", "4", "ID", String.valueOf(id), "Name", "Blue Pen", "Measure", "m&l",
				"UOMQTY_1", "6", "UOM_1", "B&W", "Price", "4", "CPrice", "2", "ReOderLevel", "3", "Status", "1", "Taxable", "1");
		String form = render(new ProductEditServlet(), "ID", String.valueOf(id));
		assertTrue(form.contains(">M&amp;L</span>") && form.contains("value=\"B&amp;W\""), reply + form);
		assertFalse(form.contains("M&L") || form.contains("B&W"), form);
	}

	@Test
	void editFormKeepsAnImageNameWithAnApostropheInItsPicture() throws Exception {
		user.setSetting("UseProductsAttributes", "1");
		registerProduct("Blue Pen", "2.5", "1.5");
		int id = productId("Blue Pen");
		String reply = render(new ProductEditServlet(), "rpMode", "4", "ID", String.valueOf(id), "Name", "Blue Pen", "Measure", "pcs",
				"Price", "4", "CPrice", "2", "ReOderLevel", "3", "Status", "1", "Taxable", "1", "ClassID", "1", "CategoryID", "1", "Image1", "baker's pen.png");
		String form = render(new ProductEditServlet(), "ID", String.valueOf(id));
		assertTrue(form.contains("<img src='res/img/items/baker&#39;s pen.png'"), reply + form);
	}

	@Test
	void registerViewAndEditCategories() throws Exception {
		render(new ProdCatCreateServlet(), "rpMode", "4", "Name", "Stationery");
		render(new ProdCatCreateServlet(), "rpMode", "4", "Name", "Food");
		QueryResult row = db.query("SELECT `CategoryID` FROM `categories` WHERE `Name`='Stationery'");
		assertTrue(row.next());
		int id = row.getInt("CategoryID");
		String page = render(new ProdCategoryView(), "rpMode", "1", "Name", "Station");
		assertTrue(page.contains("Stationery"), page);
		assertFalse(page.contains("Food"), page);
		render(new ProdCategoryEdit(), "rpMode", "4", "LCategoryID", String.valueOf(id), "Name", "Office", "Status", "0");
		row = db.query("SELECT `Name`, `Status` FROM `categories` WHERE `CategoryID`=" + id);
		row.next();
		assertEquals("Office", row.getString("Name"));
		assertEquals(0, row.getInt("Status"));
	}

	@Test
	void categoryWithoutANameIsRefused() throws Exception {
		String reply = render(new ProdCatCreateServlet(), "rpMode", "4", "Name", "");
		assertTrue(reply.contains("Name  not provided"), reply);
		assertFalse(db.query("SELECT * FROM `categories` WHERE `CategoryID`>1").next());
	}

	@Test
	void registerAndEditClasses() throws Exception {
		render(new ProdClassCreate(), "rpMode", "4", "Name", "Fast moving");
		render(new ProdClassCreate(), "rpMode", "4", "Name", "Slow moving");
		QueryResult row = db.query("SELECT `ClassID` FROM `class` WHERE `Name`='Fast moving'");
		assertTrue(row.next());
		int id = row.getInt("ClassID");
		assertTrue(db.query("SELECT * FROM `class` WHERE `Name`='Slow moving'").next());
		render(new ProdClassEdit(), "rpMode", "4", "LClassID", String.valueOf(id), "ClassID", String.valueOf(id), "Name", "Fast", "Status", "1");
		row = db.query("SELECT `Name` FROM `class` WHERE `ClassID`=" + id);
		row.next();
		assertEquals("Fast", row.getString("Name"));
	}

	/** a product with empty stock records in both warehouses; returns the stock id in the main store */
	private int stockOf(String name, double units) throws Exception {
		registerProduct(name, "2.5", "1.5", "CreateStockRecord", "1");
		QueryResult row = db.query("SELECT `ID` FROM `stocks` WHERE `WID`=1 AND `PID`=" + productId(name));
		row.next();
		int id = row.getInt("ID");
		db.execute("UPDATE `stocks` SET `UnitsInStock`=" + units + " WHERE `ID`=" + id);
		return id;
	}

	private QueryResult stock(int id) throws Exception {
		QueryResult row = db.query("SELECT * FROM `stocks` WHERE `ID`=" + id);
		row.next();
		return row;
	}

	@Test
	void viewAndQueryStocks() throws Exception {
		stockOf("Blue Pen", 12);
		stockOf("Red Pen", 0);
		String page = render(new StocksViewServlet(), "rpMode", "1");
		assertTrue(page.contains("Blue Pen") && page.contains("Red Pen") && page.contains("Main store"), page);
		page = render(new StocksViewServlet(), "rpMode", "1", "Product", "Blue", "WareHouseID", "1");
		assertTrue(page.contains("Blue Pen"), page);
		assertFalse(page.contains("Red Pen") || page.contains(">Shop<"), page);
	}

	@Test
	void adjustStockUpAndDown() throws Exception {
		int id = stockOf("Blue Pen", 10);
		String reply = render(new StockAdjustment(), "rpMode", "4", "SUID", String.valueOf(id), "Type", "0", "Qty", "5", "Remarks", "found in store");
		assertEquals(15.0, stock(id).getDouble("UnitsInStock"), reply);
		render(new StockAdjustment(), "rpMode", "4", "SUID", String.valueOf(id), "Type", "1", "Qty", "3", "Remarks", "damaged");
		assertEquals(12.0, stock(id).getDouble("UnitsInStock"));
		QueryResult adj = db.query("SELECT count(*) as `N`, sum(`Qty`) as `Q` FROM `stocks_adj` WHERE `StockID`=" + id);
		adj.next();
		assertEquals(2, adj.getInt("N"));
		assertEquals(8.0, adj.getDouble("Q"));
	}

	@Test
	void adjustingBelowZeroOrWithoutRemarksIsRefused() throws Exception {
		int id = stockOf("Blue Pen", 2);
		String reply = render(new StockAdjustment(), "rpMode", "4", "SUID", String.valueOf(id), "Type", "1", "Qty", "5", "Remarks", "lost");
		assertTrue(reply.contains("does not have up to the specified Quantity"), reply);
		reply = render(new StockAdjustment(), "rpMode", "4", "SUID", String.valueOf(id), "Type", "0", "Qty", "5", "Remarks", "");
		assertTrue(reply.contains("Remarks not provided"), reply);
		assertEquals(2.0, stock(id).getDouble("UnitsInStock"));
		assertFalse(db.query("SELECT * FROM `stocks_adj`").next());
	}

	@Test
	void changeSellingAndCostPrices() throws Exception {
		int id = stockOf("Blue Pen", 4);
		String form = render(new StockSellingPriceEditServlet(), "ID", String.valueOf(id));
		assertTrue(form.contains("Blue Pen") && form.contains("Main store"), form);
		render(new StockSellingPriceEditServlet(), "rpMode", "4", "SUID", String.valueOf(id), "ProductID", String.valueOf(productId("Blue Pen")),
				"NewPrice", "3.75", "ToGCRate", "1", "UpdateProduct", "1");
		assertEquals(3.75, stock(id).getDouble("SellingPrice"));
		QueryResult product = db.query("SELECT `Price` FROM `products` WHERE `ID`=" + productId("Blue Pen"));
		product.next();
		assertEquals(3.75, product.getDouble("Price"));
		render(new StockCostPriceEditServlet(), "rpMode", "4", "SUID", String.valueOf(id), "ProductID", String.valueOf(productId("Blue Pen")),
				"NewPrice", "1.25", "ToGCRate", "1");
		assertEquals(1.25, stock(id).getDouble("UnitCostPrice"));
		String reply = render(new StockSellingPriceEditServlet(), "rpMode", "4", "SUID", "99999", "NewPrice", "5", "ToGCRate", "1");
		assertTrue(reply.contains("Stock Record Not Found"), reply);
	}

	@Test
	void aRaisedCostPriceAddsTheRiseToTheStockAndReserveAccounts() throws Exception {
		int id = stockOf("Blue Pen", 4);
		db.execute("DELETE FROM `account_bal`");
		db.execute("DELETE FROM `accounts` WHERE `ID`=9221");
		db.execute("INSERT INTO `accounts` (`ID`,`Code`,`Name`,`AccountType`) VALUES (9221,'3100','Revaluation reserve',16)");
		// cost price changes mapped as Account_Mapping saves them: the reserve (equity) debited, goods in stock (asset) credited
		db.execute("UPDATE `account_mapping` SET `Debit`=9221, `DebitMode`=0, `Credit`=3, `CreditMode`=0 WHERE `JournalType`=22");
		user.setSetting("AccrualAccounting", "1");
		try {
			render(new StockCostPriceEditServlet(), "rpMode", "4", "SUID", String.valueOf(id), "ProductID", String.valueOf(productId("Blue Pen")),
					"NewPrice", "2", "ToGCRate", "1");
			// 4 units at 1.50 now at 2.00: the journal of -2.00 is reversed, and both accounts rise by 2.00
			for (int account : new int[] {3, 9221}) {
				QueryResult bal = db.query("SELECT `Balance` FROM `account_bal` WHERE `AccountID`=" + account);
				assertTrue(bal.next(), "account " + account);
				assertEquals(2.0, bal.getDouble("Balance"), 0.001, "account " + account);
			}
		} finally {
			db.execute("UPDATE `account_mapping` SET `Debit`=0, `DebitMode`=-1, `Credit`=0, `CreditMode`=-1 WHERE `JournalType`=22");
			db.execute("DELETE FROM `accounts` WHERE `ID`=9221");
		}
	}

	@Test
	void changeReorderLevelAndExpiryDate() throws Exception {
		int id = stockOf("Blue Pen", 4);
		render(new StockReorderLevelEditServlet(), "rpMode", "4", "SUID", String.valueOf(id), "ProductID", String.valueOf(productId("Blue Pen")),
				"ReOderLevel", "7", "UpdateProduct", "1");
		assertEquals(7.0, stock(id).getDouble("ReOderLevel"));
		String reply = render(new StockExpiryDateEdit(), "rpMode", "4", "SUID", String.valueOf(id), "ExpireDate_", "2031-03-15");
		assertTrue(String.valueOf(stock(id).getString("ExpireDate_")).startsWith("2031-03-15"), reply);
		String form = render(new StockExpiryDateEdit(), "ID", String.valueOf(id));
		assertTrue(form.contains("Blue Pen"), form);
	}

	private int stockIn(String name, int warehouse) throws Exception {
		QueryResult row = db.query("SELECT `ID` FROM `stocks` WHERE `WID`=" + warehouse + " AND `PID`=" + productId(name));
		row.next();
		return row.getInt("ID");
	}

	private String transfer(int stockId, String warehouse, String qty) throws Exception {
		return render(new StockTransferServlet(), "rpMode", "4", "SUID", String.valueOf(stockId), "WareHouseID", warehouse, "Qty", qty,
				"Remarks", "to the shop");
	}

	@Test
	void transferStockViewQueryAndDelete() throws Exception {
		int blue = stockOf("Blue Pen", 10);
		int red = stockOf("Red Pen", 5);
		String form = render(new StockTransferServlet(), "ID", String.valueOf(blue));
		assertTrue(form.contains("Blue Pen") && form.contains("SUID"), form);
		String reply = transfer(blue, "2", "4");
		transfer(red, "2", "5");
		assertEquals(6.0, stock(blue).getDouble("UnitsInStock"), reply);
		assertEquals(4.0, stock(stockIn("Blue Pen", 2)).getDouble("UnitsInStock"));
		assertEquals(0.0, stock(red).getDouble("UnitsInStock"));
		assertEquals(5.0, stock(stockIn("Red Pen", 2)).getDouble("UnitsInStock"));
		QueryResult row = db.query("SELECT * FROM `stocktransfer` WHERE `SSID`=" + blue);
		assertTrue(row.next());
		int id = row.getInt("ID");
		assertEquals(stockIn("Blue Pen", 2), row.getInt("DSID"));
		assertEquals(1.5, row.getDouble("UnitCostPrice"));

		String page = render(new StockTransferViewServlet2(), "rpMode", "1");
		assertTrue(page.contains("Blue Pen") && page.contains("Red Pen") && page.contains("to the shop"), page);
		page = render(new StockTransferViewServlet2(), "rpMode", "1", "Product", "Red");
		assertTrue(page.contains("Red Pen") && !page.contains("Blue Pen"), page);
		page = render(new StockTransferPrintServlet(), "ID", String.valueOf(id));
		assertTrue(page.contains("Blue Pen") && page.contains("Shop"), page);

		page = render(new StockTransferDelServlet(), "ID", String.valueOf(id));
		assertTrue(page.contains("Blue Pen") && page.contains("revert"), page);
		render(new StockTransferDelServlet(), "rpMode", "4", "revert", "1", "ID", String.valueOf(id));
		assertEquals(10.0, stock(blue).getDouble("UnitsInStock"));
		assertEquals(0.0, stock(stockIn("Blue Pen", 2)).getDouble("UnitsInStock"));
		assertFalse(db.query("SELECT * FROM `stocktransfer` WHERE `ID`=" + id).next());
	}

	@Test
	void transferBeyondStockOrToTheSameWarehouseIsRefused() throws Exception {
		int blue = stockOf("Blue Pen", 3);
		String reply = transfer(blue, "2", "5");
		assertTrue(reply.contains("does not have up to the specified Quantity"), reply);
		reply = transfer(blue, "1", "1");
		assertTrue(reply.contains("is the same with destination"), reply);
		assertEquals(3.0, stock(blue).getDouble("UnitsInStock"));
		assertFalse(db.query("SELECT * FROM `stocktransfer`").next());
	}

	private String useStock(String batch, String items) throws Exception {
		return render(new StockUsageRegServlet(), "rpMode", "4", "BatchRefNo", batch, "DateTime", "2026-12-01 10:00", "ANotes", "kitchen",
				"ItemsData", items);
	}

	@Test
	void registerViewAndQueryStockUsage() throws Exception {
		int blue = stockOf("Blue Pen", 10);
		int red = stockOf("Red Pen", 8);
		String reply = useStock("USE-1", blue + "\n1\n3\nfor the office\n" + red + "\n2\n2\nfor the desk");
		useStock("USE-2", blue + "\n1\n1\nspare");
		assertEquals(6.0, stock(blue).getDouble("UnitsInStock"), reply);
		assertEquals(4.0, stock(red).getDouble("UnitsInStock"));
		QueryResult row = db.query("SELECT count(*) as `N`, sum(`Qty`) as `Q` FROM `stock_used` JOIN `stock_used_b` ON `ID_`=`BatchID` WHERE `BatchRefNo`='USE-1'");
		row.next();
		assertEquals(2, row.getInt("N"));
		assertEquals(7.0, row.getDouble("Q"));
		String page = render(new StockUsageView2(), "rpMode", "1", "startDate", "2000-01-01", "stopDate", "2099-01-01");
		assertTrue(page.contains("USE-1") && page.contains("USE-2") && page.contains("for the desk"), page);
		page = render(new StockUsageView2(), "rpMode", "1", "startDate", "2000-01-01", "stopDate", "2099-01-01", "BatchRefNo", "USE-2");
		assertTrue(page.contains("spare") && !page.contains("for the desk"), page);
	}

	@Test
	void usingMoreThanTheStockHoldsIsRefused() throws Exception {
		int blue = stockOf("Blue Pen", 2);
		String reply = useStock("USE-3", blue + "\n1\n5\ntoo many");
		assertTrue(reply.contains("does not have up to the specified"), reply);
		// the request ends: its connection closes and the open transaction is rolled back
		db.close();
		db = TestSupport.open(user);
		assertEquals(2.0, stock(blue).getDouble("UnitsInStock"));
		assertFalse(db.query("SELECT * FROM `stock_used`").next());
		assertFalse(db.query("SELECT * FROM `stock_used_b`").next());
	}

	private String toBin(int stockId, String qty, String remarks) throws Exception {
		return render(new StockBinRegServlet2(), "rpMode", "4", "SUID", String.valueOf(stockId), "Qty", qty, "Remarks", remarks);
	}

	@Test
	void moveStockToTheBinViewEditAndDelete() throws Exception {
		int blue = stockOf("Blue Pen", 10);
		int red = stockOf("Red Pen", 6);
		String form = render(new StockBinRegServlet2(), "ID", String.valueOf(blue));
		assertTrue(form.contains("Blue Pen") && form.contains("Bin"), form);
		String reply = toBin(blue, "3", "broken caps");
		toBin(red, "2", "faded");
		assertEquals(7.0, stock(blue).getDouble("UnitsInStock"), reply);
		assertEquals(4.0, stock(red).getDouble("UnitsInStock"));
		QueryResult row = db.query("SELECT * FROM `stocks_bin` WHERE `StockID`=" + blue);
		assertTrue(row.next());
		int id = row.getInt("ID");
		assertEquals(3.0, row.getDouble("Qty"));
		assertEquals(1.5, row.getDouble("UnitCostPrice"));

		String page = render(new StocksBinView(), "rpMode", "1", "startDate", "2000-01-01", "stopDate", "2099-01-01");
		assertTrue(page.contains("Blue Pen") && page.contains("Red Pen") && page.contains("broken caps"), page);
		page = render(new StocksBinView(), "rpMode", "1", "startDate", "2000-01-01", "stopDate", "2099-01-01", "StockID", String.valueOf(red));
		assertTrue(page.contains("faded") && !page.contains("broken caps"), page);

		page = render(new StockBinEditServlet2(), "ID", String.valueOf(id));
		assertTrue(page.contains("Blue Pen") && page.contains("broken caps"), page);
		render(new StockBinEditServlet2(), "rpMode", "4", "ID", String.valueOf(id), "Qty", "5", "Remarks", "broken caps and clips", "IsAsset", "0");
		row = db.query("SELECT * FROM `stocks_bin` WHERE `ID`=" + id);
		row.next();
		assertEquals(5.0, row.getDouble("Qty"));
		assertEquals("broken caps and clips", row.getString("Remarks"));
		assertEquals(5.0, stock(blue).getDouble("UnitsInStock"));

		page = render(new StockBinDeleteServlet(), "ID", String.valueOf(id));
		assertTrue(page.contains("Blue Pen"), page);
		render(new StockBinDeleteServlet(), "rpMode", "4", "revert", "1", "ID", String.valueOf(id));
		assertEquals(10.0, stock(blue).getDouble("UnitsInStock"));
		assertFalse(db.query("SELECT * FROM `stocks_bin` WHERE `ID`=" + id).next());
	}

	@Test
	void binTransferBeyondStockOrWithoutRemarksIsRefused() throws Exception {
		int blue = stockOf("Blue Pen", 2);
		String reply = toBin(blue, "5", "lost");
		assertTrue(reply.contains("does not have up to the specified Quantity"), reply);
		reply = toBin(blue, "1", "");
		assertTrue(reply.contains("Remarks not provided"), reply);
		assertEquals(2.0, stock(blue).getDouble("UnitsInStock"));
		assertFalse(db.query("SELECT * FROM `stocks_bin`").next());
	}

	@Test
	void changeSellingPricesInBulk() throws Exception {
		int blue = stockOf("Blue Pen", 4);
		int red = stockOf("Red Pen", 4);
		int blueShop = stockIn("Blue Pen", 2);
		String form = render(new StockPriceEditBulkServlet(), "rpMode", "1", "WareHouseID", "1");
		render(new StockPriceEditBulkServlet(), "rpMode", "4", "WareHouseID", "1", "PercentAction", "1", "Percent", "10");
		assertEquals(2.75, stock(blue).getDouble("SellingPrice"), 0.001, form);
		assertEquals(2.75, stock(red).getDouble("SellingPrice"), 0.001);
		assertEquals(2.5, stock(blueShop).getDouble("SellingPrice"), 0.001);
		render(new StockPriceEditBulkServlet(), "rpMode", "4", "WareHouseID", "1", "SUID[]", String.valueOf(blue), "NewPrice[]", "4.5",
				"SUID[]", String.valueOf(red), "NewPrice[]", "");
		assertEquals(4.5, stock(blue).getDouble("SellingPrice"), 0.001);
		assertEquals(2.75, stock(red).getDouble("SellingPrice"), 0.001);
		String reply = render(new StockPriceEditBulkServlet(), "rpMode", "4", "PercentAction", "1", "Percent", "10");
		assertTrue(reply.contains("Specified"), reply);
		assertEquals(4.5, stock(blue).getDouble("SellingPrice"), 0.001);
	}

	@Test
	void changeCustomerWholesaleAndVariationPrices() throws Exception {
		int blue = stockOf("Blue Pen", 4);
		String form = render(new StockPriceRCustomerEditServlet(), "ID", String.valueOf(blue));
		assertTrue(form.contains("Blue Pen") && form.contains("RCustomerPrice"), form);
		render(new StockPriceRCustomerEditServlet(), "rpMode", "4", "SUID", String.valueOf(blue), "RCustomerPrice", "-5%",
				"ProductID", String.valueOf(productId("Blue Pen")));
		assertEquals("-5%", stock(blue).getString("RCustomerPrice"));
		String reply = render(new StockPriceRCustomerEditServlet(), "rpMode", "4", "SUID", String.valueOf(blue), "RCustomerPrice", "");
		assertTrue(reply.contains("Price not provided"), reply);
		assertEquals("-5%", stock(blue).getString("RCustomerPrice"));

		form = render(new StockPriceWSaleEditServlet(), "ID", String.valueOf(blue));
		assertTrue(form.contains("Blue Pen") && form.contains("Main store"), form);

		user.prefs.put("AllowSellingPriceVariation", "1");
		form = render(new StockPriceVariationEdit(), "ID", String.valueOf(blue));
		assertTrue(form.contains("PriceVariations"), form);
		render(new StockPriceVariationEdit(), "rpMode", "4", "ID", String.valueOf(blue), "PID", String.valueOf(productId("Blue Pen")),
				"PriceVariations", "BIG:10%,SMALL:-5%", "save2", "1");
		assertEquals("BIG:10%,SMALL:-5%", stock(blue).getString("PriceVariations"));
	}

	@Test
	void viewAndQueryStockAdjustments() throws Exception {
		int blue = stockOf("Blue Pen", 10);
		int red = stockOf("Red Pen", 10);
		render(new StockAdjustment(), "rpMode", "4", "SUID", String.valueOf(blue), "Type", "0", "Qty", "5", "Remarks", "found in store");
		render(new StockAdjustment(), "rpMode", "4", "SUID", String.valueOf(red), "Type", "1", "Qty", "2", "Remarks", "damaged");
		String page = render(new StockAdjViewServlet(), "rpMode", "1");
		assertTrue(page.contains("found in store") && page.contains("damaged") && page.contains("Red Pen"), page);
		page = render(new StockAdjViewServlet(), "rpMode", "1", "StockID", String.valueOf(red));
		assertTrue(page.contains("damaged") && !page.contains("found in store"), page);
	}

	/** step 1 uploads the CSV file (with a header row), step 2 maps the fields to its columns */
	private String importCsv(ApplicationServlet page, String csv, String... mapping) throws Exception {
		MockHttpServletRequest upload = TestSupport.form(session, user, "rpMode", "4", "step", "1", "rowheader", "1", "Delimiter", ",");
		upload.setContentType("multipart/form-data; boundary=x");
		upload.addPart(new MockPart("file_csv", "data.csv", csv.getBytes("UTF-8")));
		String mappingPage = TestSupport.render(page, upload, db, user);
		String[] params = new String[mapping.length + 4];
		params[0] = "rpMode";
		params[1] = "4";
		params[2] = "step";
		params[3] = "2";
		System.arraycopy(mapping, 0, params, 4, mapping.length);
		return mappingPage + render(page, params);
	}

	@Test
	void importCategoriesAndClasses() throws Exception {
		String reply = importCsv(new ProdCatCreateImportServlet(), "Title\nStationery\nFood\n", "Name", "Title");
		assertTrue(db.query("SELECT * FROM `categories` WHERE `Name`='Stationery'").next(), reply);
		assertTrue(db.query("SELECT * FROM `categories` WHERE `Name`='Food'").next());
		reply = importCsv(new ProdClassCreateImport(), "Title\nFast moving\nSlow moving\n", "Name", "Title");
		assertTrue(db.query("SELECT * FROM `class` WHERE `Name`='Fast moving'").next(), reply);
		assertTrue(db.query("SELECT * FROM `class` WHERE `Name`='Slow moving'").next());
	}

	@Test
	void importProductsSkipsTakenNames() throws Exception {
		registerProduct("Blue Pen", "2.5", "1.5");
		String reply = importCsv(new ProductImportServlet(), "Item,Unit,Cost,Sell\nBlue Pen,pcs,1,2\nGreen Pen,pcs,1.2,2.4\nRuler,pcs,0.5,1\n",
				"Name", "Item", "Measure", "Unit", "CPrice", "Cost", "Price", "Sell");
		assertTrue(reply.contains("2 of 3"), reply);
		QueryResult row = db.query("SELECT * FROM `products` WHERE `Name`='Green Pen'");
		assertTrue(row.next(), reply);
		assertEquals(2.4, row.getDouble("Price"));
		assertEquals(1.2, row.getDouble("CPrice"));
		assertTrue(productId("Ruler") > 0);
		QueryResult n = db.query("SELECT count(*) as `N` FROM `products` WHERE `Name`='Blue Pen'");
		n.next();
		assertEquals(1, n.getInt("N"));
	}

	@Test
	void importWithoutTheNameColumnIsRefused() throws Exception {
		String reply = importCsv(new ProductImportServlet(), "Item,Sell\nGreen Pen,2.4\n", "Price", "Sell");
		assertTrue(reply.contains("Select the column for"), reply);
		assertFalse(db.query("SELECT * FROM `products`").next());
	}

	@Test
	void stocksSheetQueryAndQrCodes() throws Exception {
		int blue = stockOf("Blue Pen", 7);
		stockOf("Red Pen", 4);
		db.execute("UPDATE `stocks` SET `UnitsInStock`=3 WHERE `ID`=" + stockIn("Blue Pen", 2));
		String page = render(new StocksViewSheet(), "rpMode", "1");
		assertTrue(page.contains("Blue Pen") && page.contains("Red Pen") && page.contains("10.00"), page);
		StocksViewQuery query = new StocksViewQuery();
		query.init(new MockServletConfig("StocksView_Query"));
		page = render(query, "rpMode", "1", "run", "1", "Fields[]", "Product", "Fields[]", "StockValue");
		assertTrue(page.contains("Blue Pen") && page.contains("Red Pen") && page.contains("10.5"), page);
		page = render(new StocksViewExportQRCode(), "WID", "1");
		assertTrue(page.contains(blue + ":7") && page.contains("Red Pen"), page);
	}

	@Test
	void convertQuantityBetweenStocks() throws Exception {
		int blue = stockOf("Blue Pen", 10);
		int red = stockOf("Red Pen", 1);
		String reply = render(new StockAdjQtyConversionServlet(), "rpMode", "4", "StockIDF", String.valueOf(blue), "StockIDT", String.valueOf(red),
				"QtyF", "2", "QtyT", "24", "UMF", "box", "UMT", "pcs");
		assertEquals(8.0, stock(blue).getDouble("UnitsInStock"), reply);
		assertEquals(25.0, stock(red).getDouble("UnitsInStock"));
		QueryResult adj = db.query("SELECT count(*) as `N` FROM `stocks_adj` WHERE `Remarks` like 'Conversion of%'");
		adj.next();
		assertEquals(2, adj.getInt("N"));
		reply = render(new StockAdjQtyConversionServlet(), "rpMode", "4", "StockIDF", String.valueOf(blue), "StockIDT", String.valueOf(blue),
				"QtyF", "1", "QtyT", "12", "UMF", "box", "UMT", "pcs");
		assertTrue(reply.contains("cannot be the same"), reply);
		assertEquals(8.0, stock(blue).getDouble("UnitsInStock"));
	}

	@Test
	void stockPagesShowAnAmpersandProductNameAsWritten() throws Exception {
		int id = stockOf("Tom & Jerry", 4);
		toBin(id, "1", "chipped");
		user.prefs.put("AllowSellingPriceVariation", "1");
		String sid = String.valueOf(id);
		String[] pages = {render(new StockSellingPriceEditServlet(), "ID", sid), render(new StockReorderLevelEditServlet(), "ID", sid),
				render(new StockPriceRCustomerEditServlet(), "ID", sid), render(new StockPriceWSaleEditServlet(), "ID", sid),
				render(new StockPriceVariationEdit(), "ID", sid),
				render(new StockPriceEditBulkServlet(), "rpMode", "1", "WareHouseID", "1", "scriptname", "x"),
				render(new StocksBinView(), "rpMode", "1", "startDate", "2000-01-01", "stopDate", "2099-01-01"),
				render(new StocksBinView(), "rpMode", "2", "startDate", "2000-01-01", "stopDate", "2099-01-01")};
		for (String page : pages) {
			assertTrue(page.contains("Tom &amp; Jerry") && !page.contains("Tom & Jerry"), page);
		}
	}
}
