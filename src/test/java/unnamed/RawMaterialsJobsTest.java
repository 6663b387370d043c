package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Raw materials: register, edit, list, picker, stock adjustments and stock views. */
public class RawMaterialsJobsTest {

	static final int UID = 905;
	static final String PASSWORD = "Secret#555";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":35:102:120:121:122:123:124:125:126:127:128:129:130:132:233:133:150:168:243:238:241:242:");
		for (String t : new String[] { "rawmaterials", "rawmaterials_cust", "stocks_rawm", "stocks_adj_rawm", "stocktransfer_rawm", "stocks_rawm_bin", "rawmaterialsused", "rawmaterialsused_b", "prodrequirements", "prodparticipans" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `session`");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	int register(String name, String measure, String price) throws Exception {
		String page = TestSupport.render(new RawMaterialCreateServlet(), TestSupport.form(session, user, "rpMode", "4", "Name", name,
				"Measure", measure, "Price", price, "ReOderLevel", "5", "Barcode", "", "UOMQTY_1", "12", "UOM_1", "ctn"), db, user);
		QueryResult r = db.query("SELECT `ID` FROM `rawmaterials` WHERE `Name`='" + name + "'");
		assertTrue(r.next(), page + user.getErrorMessage());
		return r.getInt("ID");
	}

	@Test
	void registerTwoMaterialsWritesRowsWithTheirConversions() throws Exception {
		int flour = register("Flour", "kg", "2.5");
		int sugar = register("Sugar", "kg", "3");
		assertTrue(sugar > flour);
		QueryResult r = db.query("SELECT * FROM `rawmaterials` WHERE `ID`=" + flour);
		assertTrue(r.next());
		assertEquals("KG", r.getString("Measure"));
		assertEquals("12_ctn", r.getString("MeasureC"));
		assertEquals(2.5, r.getDouble("Price"), 0.001);
		assertTrue(db.query("SELECT `__ID` FROM `rawmaterials_cust` WHERE `__ID`=" + sugar).next());
	}

	@Test
	void registerWithoutANameIsRefused() throws Exception {
		TestSupport.render(new RawMaterialCreateServlet(), TestSupport.form(session, user, "rpMode", "4", "Name", "",
				"Measure", "kg", "Price", "2"), db, user);
		assertFalse(db.query("SELECT `ID` FROM `rawmaterials`").next());
	}

	@Test
	void editChangesNamePriceAndStatus() throws Exception {
		int flour = register("Flour", "kg", "2.5");
		String form = TestSupport.render(new RawMaterialEditServlet(), TestSupport.request(session, "ID", "" + flour), db, user);
		assertTrue(form.contains("Flour"), form);
		TestSupport.render(new RawMaterialEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", "" + flour, "Name", "Wheat Flour",
				"Measure", "kg", "Price", "2.75", "ReOderLevel", "3", "Barcode", "WF1"), db, user);
		QueryResult r = db.query("SELECT * FROM `rawmaterials` WHERE `ID`=" + flour);
		assertTrue(r.next());
		assertEquals("Wheat Flour", r.getString("Name"));
		assertEquals(2.75, r.getDouble("Price"), 0.001);
		assertEquals(0, r.getInt("Status"));
		assertEquals("WF1", r.getString("Barcode"));
	}

	@Test
	void editKeepsANameWithAnApostrophe() throws Exception {
		int flour = register("Flour", "kg", "2.5");
		TestSupport.render(new RawMaterialEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", "" + flour, "Name", "Baker's Flour",
				"Measure", "kg", "Price", "2.75", "ReOderLevel", "3", "Barcode", "WF1"), db, user);
		QueryResult r = db.query("SELECT `Name` FROM `rawmaterials` WHERE `ID`=" + flour);
		assertTrue(r.next());
		assertEquals("Baker's Flour", r.getString("Name"), user.getErrorMessage());
	}

	@Test
	void editFormShowsAUnitWithAnAmpersandAsText() throws Exception {
		int flour = register("Flour", "m&l", "2.5");
		String form = TestSupport.render(new RawMaterialEditServlet(), TestSupport.request(session, "ID", "" + flour), db, user);
		assertTrue(form.contains(">M&amp;L</span>"), form);
		assertFalse(form.contains("M&L"), form);
	}

	@Test
	void listAndPickerShowAndFilterTheMaterials() throws Exception {
		register("Flour", "kg", "2.5");
		register("Sugar", "kg", "3");
		String list = TestSupport.render(new RawMaterialsView(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(list.contains("Flour") && list.contains("Sugar"), list);
		list = TestSupport.render(new RawMaterialsView(), TestSupport.request(session, "rpMode", "1", "Name", "sug"), db, user);
		assertTrue(list.contains("Sugar") && !list.contains("Flour"), list);
		String pop = TestSupport.render(new RawMaterialPopServlet(), TestSupport.request(session, "rpMode", "1", "Name", "Flo"), db, user);
		assertTrue(pop.contains("Flour") && !pop.contains("Sugar"), pop);
	}

	@Test
	void thePickerFindsAMaterialByALongBarcode() throws Exception {
		int flour = register("Flour", "kg", "2.5");
		db.execute("UPDATE `rawmaterials` SET `Barcode`='12345678901234567890' WHERE `ID`=" + flour);
		String pop = TestSupport.render(new RawMaterialPopServlet(), TestSupport.request(session, "rpMode", "2", "BarcodeMID", "12345678901234567890"), db, user);
		assertTrue(pop.contains("Flour"), pop);
	}

	@Test
	void thePickerShowsACustomFieldWithMarkupAsText() throws Exception {
		int flour = register("Flour", "kg", "2.5");
		if (db.query("SELECT 1 FROM information_schema.columns WHERE table_schema=database() AND table_name='rawmaterials_cust' AND column_name='Grade'").next()) {
			db.execute("ALTER TABLE `rawmaterials_cust` DROP `Grade`");
		}
		db.execute("DELETE FROM `rawmaterials_cust_fields` WHERE `FieldName`='Grade'");
		db.execute("ALTER TABLE `rawmaterials_cust` ADD `Grade` VARCHAR(30) NULL");
		db.execute("INSERT INTO `rawmaterials_cust_fields` (`FieldName`,`FieldLabel`,`DataType`,`Length`,`ShowView`) VALUES ('Grade','Grade','VARCHAR',30,1)");
		try {
			db.execute("UPDATE `rawmaterials_cust` SET `Grade`='<b>A</b> & fine' WHERE `__ID`=" + flour);
			String pop = TestSupport.render(new RawMaterialPopServlet(), TestSupport.request(session, "rpMode", "1"), db, user);
			assertTrue(pop.contains(">&lt;b&gt;A&lt;/b&gt; &amp; fine</td>"), pop);
			String xml = TestSupport.render(new RawMaterialPopServlet(), TestSupport.request(session, "rpMode", "2"), db, user);
			assertTrue(xml.contains(">&lt;b&gt;A&lt;/b&gt; &amp; fine</AFD>"), xml);
		} finally {
			db.execute("DELETE FROM `rawmaterials_cust_fields` WHERE `FieldName`='Grade'");
			db.execute("ALTER TABLE `rawmaterials_cust` DROP `Grade`");
		}
	}

	@Test
	void thePickerSendsNoPriceToAUserWhoMayNotSeeIt() throws Exception {
		register("Flour", "kg", "2.5");
		TestSupport.createUser(db, 9056, PASSWORD, ":35:102:120:121:122:123:124:125:126:127:128:129:130:132:233:133:150:168:238:241:242:");
		UserSession clerk = TestSupport.newUser();
		MockHttpSession clerkSession = new MockHttpSession();
		TestSupport.login(clerkSession, db, clerk, 9056, PASSWORD);
		String pop = TestSupport.render(new RawMaterialPopServlet(), TestSupport.request(clerkSession, "rpMode", "1"), db, clerk);
		assertTrue(pop.contains("Flour") && pop.contains("mid=\"R_"), pop);
		assertFalse(pop.contains("2.50"), pop);
	}

	/** a warehouse of location 1 holding units of a new material at a unit cost (the intake's result) */
	int stock(String name, double units, double cost) throws Exception {
		int material = register(name, "kg", "" + cost);
		db.execute("INSERT INTO `warehouses` (`Name`,`LocationID`) VALUES ('Store " + name + "',1)");
		int wid = db.getLastInsertId();
		db.execute("INSERT INTO `stocks_rawm` (`RID`,`WID`,`UnitsInStock`,`UnitCostPrice`,`Currency`,`ToGCRate`,`LastStockDate`,`SupplierID`) VALUES (" + material + "," + wid + "," + units + "," + cost + ",1,1,'2024-03-01',0)");
		return db.getLastInsertId();
	}

	double units(int stockId) throws Exception {
		QueryResult r = db.query("SELECT `UnitsInStock` FROM `stocks_rawm` WHERE `ID`=" + stockId);
		assertTrue(r.next());
		return r.getDouble("UnitsInStock");
	}

	@Test
	void adjustmentsDeductAndAddAndAreRecorded() throws Exception {
		int flour = stock("Flour", 50, 2);
		String form = TestSupport.render(new RawMaterialStockAdjServlet(), TestSupport.request(session, "ID", "" + flour), db, user);
		assertTrue(form.contains("Flour"), form);
		TestSupport.render(new RawMaterialStockAdjServlet(), TestSupport.form(session, user, "rpMode", "4", "SUID", "" + flour, "Type", "1", "Qty", "8", "Remarks", "spilt"), db, user);
		assertEquals(42, units(flour), 0.001, user.getErrorMessage());
		TestSupport.render(new RawMaterialStockAdjServlet(), TestSupport.form(session, user, "rpMode", "4", "SUID", "" + flour, "Type", "0", "Qty", "3", "Remarks", "found"), db, user);
		assertEquals(45, units(flour), 0.001);
		QueryResult r = db.query("SELECT `Type`,`Qty`,`UnitsInStock`,`Remarks` FROM `stocks_adj_rawm` WHERE `StockID`=" + flour + " ORDER BY `ID`");
		assertTrue(r.next());
		assertEquals(1, r.getInt("Type"));
		assertEquals(50, r.getDouble("UnitsInStock"), 0.001);
		assertTrue(r.next());
		assertEquals("found", r.getString("Remarks"));
	}

	@Test
	void anAdjustmentBeyondTheStockOrWithoutRemarksIsRefused() throws Exception {
		int flour = stock("Flour", 5, 2);
		String page = TestSupport.render(new RawMaterialStockAdjServlet(), TestSupport.form(session, user, "rpMode", "4", "SUID", "" + flour, "Type", "1", "Qty", "8", "Remarks", "lost"), db, user);
		assertTrue(page.contains("does not have up to"), page);
		TestSupport.render(new RawMaterialStockAdjServlet(), TestSupport.form(session, user, "rpMode", "4", "SUID", "" + flour, "Type", "0", "Qty", "1", "Remarks", ""), db, user);
		assertEquals(5, units(flour), 0.001);
		assertFalse(db.query("SELECT `ID` FROM `stocks_adj_rawm`").next());
	}

	@Test
	void adjustmentViewListsAndFiltersTheAdjustments() throws Exception {
		int flour = stock("Flour", 50, 2);
		int sugar = stock("Sugar", 20, 3);
		TestSupport.render(new RawMaterialStockAdjServlet(), TestSupport.form(session, user, "rpMode", "4", "SUID", "" + flour, "Type", "1", "Qty", "8", "Remarks", "spilt"), db, user);
		TestSupport.render(new RawMaterialStockAdjServlet(), TestSupport.form(session, user, "rpMode", "4", "SUID", "" + sugar, "Type", "0", "Qty", "2", "Remarks", "recount"), db, user);
		String page = TestSupport.render(new RawMStockAdjView(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(page.contains("spilt") && page.contains("recount"), page);
		page = TestSupport.render(new RawMStockAdjView(), TestSupport.request(session, "rpMode", "1", "StockID", "" + sugar), db, user);
		assertTrue(page.contains("recount") && !page.contains("spilt"), page);
	}

	/** a second warehouse of location 1 */
	int warehouse(String name) throws Exception {
		db.execute("INSERT INTO `warehouses` (`Name`,`LocationID`) VALUES ('" + name + "',1)");
		return db.getLastInsertId();
	}

	int stockIn(int material, int warehouse) throws Exception {
		QueryResult r = db.query("SELECT `ID` FROM `stocks_rawm` WHERE `RID`=" + material + " AND `WID`=" + warehouse);
		assertTrue(r.next());
		return r.getInt("ID");
	}

	int rid(int stockId) throws Exception {
		QueryResult r = db.query("SELECT `RID` FROM `stocks_rawm` WHERE `ID`=" + stockId);
		assertTrue(r.next());
		return r.getInt("RID");
	}

	@Test
	void transferMovesUnitsToTheDestinationAndIsRecorded() throws Exception {
		int flour = stock("Flour", 50, 2);
		int bakery = warehouse("Bakery");
		String form = TestSupport.render(new RawMaterialStockTransferServlet(), TestSupport.request(session, "ID", "" + flour), db, user);
		assertTrue(form.contains("Flour") && form.contains("DateTransfered"), form);
		TestSupport.render(new RawMaterialStockTransferServlet(), TestSupport.form(session, user, "rpMode", "4", "SUID", "" + flour,
				"WareHouseID", "" + bakery, "Qty", "20", "DateTransfered", "2024-03-05"), db, user);
		assertEquals(30, units(flour), 0.001, user.getErrorMessage());
		int dest = stockIn(rid(flour), bakery);
		assertEquals(20, units(dest), 0.001);
		TestSupport.render(new RawMaterialStockTransferServlet(), TestSupport.form(session, user, "rpMode", "4", "SUID", "" + flour,
				"WareHouseID", "" + bakery, "Qty", "5", "DateTransfered", "2024-03-06"), db, user);
		assertEquals(25, units(dest), 0.001);
		QueryResult r = db.query("SELECT `SSID`,`DSID`,`Qty`,`DateTransfered` FROM `stocktransfer_rawm` ORDER BY `ID`");
		assertTrue(r.next());
		assertEquals(flour, r.getInt("SSID"));
		assertEquals(dest, r.getInt("DSID"));
		assertEquals(20, r.getDouble("Qty"), 0.001);
		assertTrue(r.getString("DateTransfered").startsWith("2024-03-05"));
		assertTrue(r.next());
		assertFalse(r.next());
	}

	@Test
	void aTransferBeyondTheStockOrIntoItsOwnWarehouseIsRefused() throws Exception {
		int flour = stock("Flour", 5, 2);
		int bakery = warehouse("Bakery");
		String page = TestSupport.render(new RawMaterialStockTransferServlet(), TestSupport.form(session, user, "rpMode", "4", "SUID", "" + flour,
				"WareHouseID", "" + bakery, "Qty", "8", "DateTransfered", "2024-03-05"), db, user);
		assertTrue(page.contains("does not have up to"), page);
		QueryResult w = db.query("SELECT `WID` FROM `stocks_rawm` WHERE `ID`=" + flour);
		assertTrue(w.next());
		page = TestSupport.render(new RawMaterialStockTransferServlet(), TestSupport.form(session, user, "rpMode", "4", "SUID", "" + flour,
				"WareHouseID", w.getString("WID"), "Qty", "1", "DateTransfered", "2024-03-05"), db, user);
		assertTrue(page.contains("is the same with destination"), page);
		assertEquals(5, units(flour), 0.001);
		assertFalse(db.query("SELECT `ID` FROM `stocktransfer_rawm`").next());
	}

	@Test
	void bulkTransferMovesEachCartRow() throws Exception {
		int flour = stock("Flour", 50, 2);
		int sugar = stock("Sugar", 30, 3);
		int bakery = warehouse("Bakery");
		TestSupport.render(new StockTransferBulkServlet(), TestSupport.form(session, user, "rpMode", "4", "DateTransfered", "2024-03-05",
				"DestWareHouseID", "" + bakery, "ItemsData", flour + "\n1\n10\n" + sugar + "\n2\n4"), db, user);
		assertEquals(40, units(flour), 0.001, user.getErrorMessage());
		assertEquals(22, units(sugar), 0.001);
		assertEquals(8, units(stockIn(rid(sugar), bakery)), 0.001);
		QueryResult r = db.query("SELECT count(*) AS `n` FROM `stocktransfer_rawm`");
		assertTrue(r.next());
		assertEquals(2, r.getInt("n"));
	}

	@Test
	void transferViewPrintAndDeleteRevertTheTransfer() throws Exception {
		int flour = stock("Flour", 50, 2);
		int sugar = stock("Sugar", 30, 3);
		int bakery = warehouse("Bakery");
		TestSupport.render(new RawMaterialStockTransferServlet(), TestSupport.form(session, user, "rpMode", "4", "SUID", "" + flour,
				"WareHouseID", "" + bakery, "Qty", "20", "DateTransfered", "2024-03-05"), db, user);
		TestSupport.render(new RawMaterialStockTransferServlet(), TestSupport.form(session, user, "rpMode", "4", "SUID", "" + sugar,
				"WareHouseID", "" + bakery, "Qty", "3", "DateTransfered", "2024-03-05"), db, user);
		String page = TestSupport.render(new StockTransferViewServlet(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(page.contains("Flour") && page.contains("Sugar") && page.contains("Bakery"), page);
		page = TestSupport.render(new StockTransferViewServlet(), TestSupport.request(session, "rpMode", "1", "SSID", "" + sugar), db, user);
		assertTrue(page.contains("Sugar") && !page.contains("Flour"), page);
		QueryResult r = db.query("SELECT `ID` FROM `stocktransfer_rawm` WHERE `SSID`=" + flour);
		assertTrue(r.next());
		String id = r.getString("ID");
		page = TestSupport.render(new RawMaterialStockTransferPrint(), TestSupport.request(session, "ID", id), db, user);
		assertTrue(page.contains("Flour") && page.contains("Bakery") && !page.contains("Sugar"), page);
		page = TestSupport.render(new RawMaterialStockTransferDelete(), TestSupport.request(session, "ID", id), db, user);
		assertTrue(page.contains("Flour"), page);
		TestSupport.render(new RawMaterialStockTransferDelete(), TestSupport.form(session, user, "rpMode", "4", "ID", id, "revert", "1"), db, user);
		assertEquals(50, units(flour), 0.001, user.getErrorMessage());
		assertEquals(0, units(stockIn(rid(flour), bakery)), 0.001);
		assertFalse(db.query("SELECT `ID` FROM `stocktransfer_rawm` WHERE `ID`=" + id).next());
	}

	/** registers a usage batch of (stock id, quantity, note) rows */
	String use(String ref, Object... rows) throws Exception {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < rows.length; i += 3) {
			items.append(rows[i]).append("\n1\n").append(rows[i + 1]).append("\n").append(rows[i + 2]).append("\n");
		}
		return TestSupport.render(new RawMaterialUsageServlet(), TestSupport.form(session, user, "rpMode", "4", "BatchRefNo", ref,
				"DateTime", "2024-03-05", "ANotes", "", "ItemsData", items.toString()), db, user);
	}

	int usageId(int stockId) throws Exception {
		QueryResult r = db.query("SELECT `ID` FROM `rawmaterialsused` WHERE `StockID`=" + stockId);
		assertTrue(r.next());
		return r.getInt("ID");
	}

	@Test
	void usageDeductsTheStocksAndRecordsTheirCost() throws Exception {
		int flour = stock("Flour", 50, 2);
		int sugar = stock("Sugar", 30, 3);
		String page = use("U-1", flour, "12", "bread", sugar, "4", "cake");
		assertEquals(38, units(flour), 0.001, page + user.getErrorMessage());
		assertEquals(26, units(sugar), 0.001);
		QueryResult r = db.query("SELECT `rawmaterialsused`.*, `rawmaterialsused_b`.`BatchRefNo` FROM `rawmaterialsused` JOIN `rawmaterialsused_b`"
				+ " ON `rawmaterialsused_b`.`ID_`=`rawmaterialsused`.`BatchID` ORDER BY `rawmaterialsused`.`ID`");
		assertTrue(r.next());
		assertEquals("U-1", r.getString("BatchRefNo"));
		assertEquals(flour, r.getInt("StockID"));
		assertEquals(12, r.getDouble("Qty"), 0.001);
		assertEquals(2, r.getDouble("UnitCostPrice"), 0.001);
		assertEquals("bread", r.getString("Note"));
		assertTrue(r.next());
		assertEquals(3, r.getDouble("UnitCostPrice"), 0.001);
	}

	@Test
	void usageBeyondTheStockOrUnderAUsedRefNoIsRefused() throws Exception {
		int flour = stock("Flour", 5, 2);
		String page = use("U-1", flour, "8", "bread");
		assertTrue(page.contains("does not have up to"), page);
		assertEquals(5, units(flour), 0.001);
		assertFalse(db.query("SELECT `ID` FROM `rawmaterialsused`").next());
		use("U-2", flour, "1", "bread");
		page = use("U-2", flour, "1", "bread");
		assertTrue(page.contains("already exist"), page);
		assertEquals(4, units(flour), 0.001);
	}

	@Test
	void usageUnderARefNoWithAnApostropheIsRecordedOnce() throws Exception {
		int flour = stock("Flour", 50, 2);
		String page = use("Tom's U-3", flour, "2", "bread");
		assertEquals(48, units(flour), 0.001, page + user.getErrorMessage());
		assertTrue(use("Tom's U-3", flour, "1", "bread").contains("already exist"));
	}

	@Test
	void usageViewPrinterAndItemsPopShowTheUsage() throws Exception {
		int flour = stock("Flour", 50, 2);
		int sugar = stock("Sugar", 30, 3);
		use("U-1", flour, "12", "bread");
		use("U-2", sugar, "4", "cake");
		String page = TestSupport.render(new StockUsageView(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-03-01", "stopDate", "2024-03-31"), db, user);
		assertTrue(page.contains("bread") && page.contains("cake") && page.contains("U-2"), page);
		page = TestSupport.render(new StockUsageView(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-03-01", "stopDate", "2024-03-31", "StockID", "" + sugar), db, user);
		assertTrue(page.contains("cake") && !page.contains("bread"), page);
		page = TestSupport.render(new StockUsagePrinterServlet(), TestSupport.request(session, "ID", "U-1"), db, user);
		assertTrue(page.contains("bread") && !page.contains("cake"), page);
		page = TestSupport.render(new RawMaterialUsageItemsPop(), TestSupport.request(session, "rpMode", "1", "Name", "Sug"), db, user);
		assertTrue(page.contains("Sugar") && !page.contains("Flour"), page);
	}

	@Test
	void usageEditChangesTheQuantityAndTheStock() throws Exception {
		int flour = stock("Flour", 50, 2);
		use("U-1", flour, "12", "bread");
		int id = usageId(flour);
		String form = TestSupport.render(new StockUsageEditServlet(), TestSupport.request(session, "ID", "" + id), db, user);
		assertTrue(form.contains("U-1"), form);
		QueryResult b = db.query("SELECT `BatchID` FROM `rawmaterialsused` WHERE `ID`=" + id);
		assertTrue(b.next());
		TestSupport.render(new StockUsageEditServlet(), TestSupport.form(session, user, "rpMode", "5", "SUID", "" + id, "BatchID", b.getString("BatchID"),
				"BatchRefNo", "U-1b", "DateTime", "2024-03-06", "Qty", "15"), db, user);
		assertEquals(35, units(flour), 0.001, user.getErrorMessage());
		QueryResult r = db.query("SELECT `Qty` FROM `rawmaterialsused` WHERE `ID`=" + id);
		assertTrue(r.next());
		assertEquals(15, r.getDouble("Qty"), 0.001);
		assertTrue(db.query("SELECT `ID_` FROM `rawmaterialsused_b` WHERE `BatchRefNo`='U-1b'").next());
		TestSupport.render(new StockUsageEditServlet(), TestSupport.form(session, user, "rpMode", "5", "SUID", "" + id, "BatchID", b.getString("BatchID"),
				"BatchRefNo", "U-1b", "DateTime", "2024-03-06", "Qty", "90"), db, user);
		assertEquals(35, units(flour), 0.001);
	}

	@Test
	void usageEditBeyondTheStockLeavesTheUsageAsItWas() throws Exception {
		int flour = stock("Flour", 50, 2);
		use("U-1", flour, "12", "bread");
		int id = usageId(flour);
		QueryResult b = db.query("SELECT `BatchID` FROM `rawmaterialsused` WHERE `ID`=" + id);
		assertTrue(b.next());
		String page = TestSupport.render(new StockUsageEditServlet(), TestSupport.form(session, user, "rpMode", "5", "SUID", "" + id, "BatchID", b.getString("BatchID"),
				"BatchRefNo", "U-1b", "DateTime", "2024-03-06", "Qty", "90"), db, user);
		assertTrue(page.contains("not available"), page);
		assertEquals(38, units(flour), 0.001);
		QueryResult r = db.query("SELECT `Qty` FROM `rawmaterialsused` WHERE `ID`=" + id);
		assertTrue(r.next());
		assertEquals(12, r.getDouble("Qty"), 0.001);
		assertFalse(db.query("SELECT `ID_` FROM `rawmaterialsused_b` WHERE `BatchRefNo`='U-1b'").next());
	}

	@Test
	void usageEditDownByAThousandGivesTheUnitsBack() throws Exception {
		int flour = stock("Flour", 2000, 2);
		use("U-1", flour, "1500", "bread");
		int id = usageId(flour);
		QueryResult b = db.query("SELECT `BatchID` FROM `rawmaterialsused` WHERE `ID`=" + id);
		assertTrue(b.next());
		TestSupport.render(new StockUsageEditServlet(), TestSupport.form(session, user, "rpMode", "5", "SUID", "" + id, "BatchID", b.getString("BatchID"),
				"BatchRefNo", "U-1", "DateTime", "2024-03-06", "Qty", "100"), db, user);
		assertEquals(1900, units(flour), 0.001, user.getErrorMessage());
	}

	@Test
	void usageDeleteAndBatchDeleteGiveTheUnitsBack() throws Exception {
		int flour = stock("Flour", 50, 2);
		int sugar = stock("Sugar", 30, 3);
		use("U-1", flour, "12", "bread", sugar, "4", "cake");
		int id = usageId(flour);
		String page = TestSupport.render(new StockUsageDelServlet(), TestSupport.request(session, "ID", "" + id), db, user);
		assertTrue(page.contains("bread"), page);
		TestSupport.render(new StockUsageDelServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", "" + id, "revert", "1"), db, user);
		assertEquals(50, units(flour), 0.001, user.getErrorMessage());
		assertFalse(db.query("SELECT `ID` FROM `rawmaterialsused` WHERE `ID`=" + id).next());
		QueryResult b = db.query("SELECT `BatchID` FROM `rawmaterialsused`");
		assertTrue(b.next());
		TestSupport.render(new StockUsageDelBatchServlet(), TestSupport.form(session, user, "rpMode", "4", "BatchID", b.getString("BatchID"), "revert", "1"), db, user);
		assertEquals(30, units(sugar), 0.001, user.getErrorMessage());
		assertFalse(db.query("SELECT `ID_` FROM `rawmaterialsused_b`").next());
	}

	@Test
	void stocksViewAndSheetShowTheUnitsPerWarehouse() throws Exception {
		int flour = stock("Flour", 50, 2);
		int sugar = stock("Sugar", 0, 3);
		String page = TestSupport.render(new RawMaterialStocksView(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(page.contains("Flour") && page.contains("Sugar"), page);
		page = TestSupport.render(new RawMaterialStocksView(), TestSupport.request(session, "rpMode", "1", "StockAvailable", "1"), db, user);
		assertTrue(page.contains("Flour") && !page.contains("Sugar"), page);
		page = TestSupport.render(new RawMaterialStocksViewSheet(), TestSupport.request(session, "rpMode", "1", "RawMaterialIDs", "" + rid(flour)), db, user);
		assertTrue(page.contains("Flour") && page.contains("Store Flour") && page.contains("50.00") && !page.contains(">Sugar<"), page);
		assertTrue(sugar > flour);
	}

	@Test
	void priceEditChangesTheStockCostAndOptionallyTheMaterialPrice() throws Exception {
		int flour = stock("Flour", 50, 2);
		int material = rid(flour);
		String form = TestSupport.render(new RawMaterialStockPriceEditServlet(), TestSupport.request(session, "ID", "" + flour), db, user);
		assertTrue(form.contains("Flour") && form.contains("NewPrice"), form);
		TestSupport.render(new RawMaterialStockPriceEditServlet(), TestSupport.form(session, user, "rpMode", "5", "SUID", "" + flour,
				"MaterialID", "" + material, "NewPrice", "2.4", "ToGCRate", "1", "UpdateMaterial", "1"), db, user);
		QueryResult r = db.query("SELECT `UnitCostPrice` FROM `stocks_rawm` WHERE `ID`=" + flour);
		assertTrue(r.next());
		assertEquals(2.4, r.getDouble("UnitCostPrice"), 0.001, user.getErrorMessage());
		r = db.query("SELECT `Price` FROM `rawmaterials` WHERE `ID`=" + material);
		assertTrue(r.next());
		assertEquals(2.4, r.getDouble("Price"), 0.001);
		String page = TestSupport.render(new RawMaterialStockPriceEditServlet(), TestSupport.form(session, user, "rpMode", "5", "SUID", "" + (flour + 1000),
				"MaterialID", "" + material, "NewPrice", "9", "ToGCRate", "1"), db, user);
		assertTrue(page.contains("Not Found"), page);
	}

	@Test
	void productionRequirementIsScaledToTheTargetQuantity() throws Exception {
		int flour = register("Flour", "kg", "2");
		db.execute("DELETE FROM `products` WHERE `ID` IN (9501,9502)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (9501,'Bread','loaf',''),(9502,'Cake','pcs','')");
		TestSupport.render(new ProdReqCreateServlet(), TestSupport.form(session, user, "rpMode", "4", "ProductID", "9501", "BaseQty", "10",
				"ItemsData", flour + "\n2\n4\n"), db, user);
		QueryResult r = db.query("SELECT * FROM `prodrequirements` WHERE `ProductID`=9501");
		assertTrue(r.next(), user.getErrorMessage());
		assertEquals("" + flour, r.getString("RIDs"));
		String page = TestSupport.render(new ProdReqUseServlet(), TestSupport.form(session, user, "rpMode", "4", "ProductID", "9501", "Qty", "25"), db, user);
		assertTrue(page.contains("Flour") && page.contains("10.00") && page.contains("Bread"), page);
		page = TestSupport.render(new ProdReqUseServlet(), TestSupport.form(session, user, "rpMode", "4", "ProductID", "9501", "Qty", "0"), db, user);
		assertTrue(page.contains("Quantity not Provided"), page);
		page = TestSupport.render(new ProdReqUseServlet(), TestSupport.form(session, user, "rpMode", "4", "ProductID", "9502", "Qty", "5"), db, user);
		assertTrue(page.contains("No Production Requirement Entry"), page);
		page = TestSupport.render(new ProdReqUseBulkServlet(), TestSupport.form(session, user, "rpMode", "2", "ProductIDs", "9501, 9502", "Qty", "5"), db, user);
		assertTrue(page.contains("Bread") && page.contains("Flour") && page.contains("value=\"4.00\""), page);
	}

	@Test
	void productionParticipantsAreLinkedToEachStockIntake() throws Exception {
		TestSupport.render(new ProdParticipantsRegisterServlet(), TestSupport.form(session, user, "rpMode", "4", "SIIDS", "11,12,", "StaffIDS", "S1,S2"), db, user);
		QueryResult r = db.query("SELECT COUNT(*) AS n FROM `prodparticipans` WHERE `RegisterdBy`=" + UID);
		assertTrue(r.next());
		assertEquals(4, r.getInt("n"), user.getErrorMessage());
		assertTrue(db.query("SELECT `ID` FROM `prodparticipans` WHERE `StockIntakeID`=12 AND `StaffID`='S2'").next());
		String page = TestSupport.render(new ProdParticipantsRegisterServlet(), TestSupport.form(session, user, "rpMode", "4", "SIIDS", "13", "StaffIDS", ""), db, user);
		assertFalse(db.query("SELECT `ID` FROM `prodparticipans` WHERE `StockIntakeID`=13").next());
		assertTrue(page.contains("not filled"), page);
	}

	@Test
	void binStockDeleteReturnsTheQuantityToItsStock() throws Exception {
		int flour = stock("Flour", 40, 2);
		db.execute("INSERT INTO `stocks_rawm_bin` (`StockID`,`DateTime`,`Qty`,`UnitCostPrice`,`Currency`,`Remarks`,`UserID`) VALUES (" + flour + ",'2024-03-05 10:00:00',6,2,1,'damaged'," + UID + ")");
		int bin = db.getLastInsertId();
		String form = TestSupport.render(new RawMStockBinDel(), TestSupport.request(session, "ID", "" + bin), db, user);
		assertTrue(form.contains("Flour") && form.contains("damaged") && form.contains("revert"), form);
		TestSupport.render(new RawMStockBinDel(), TestSupport.form(session, user, "rpMode", "4", "revert", "1", "ID", "" + bin), db, user);
		assertFalse(db.query("SELECT `ID` FROM `stocks_rawm_bin` WHERE `ID`=" + bin).next(), user.getErrorMessage());
		assertEquals(46, units(flour), 0.001);
		TestSupport.render(new RawMStockBinDel(), TestSupport.form(session, user, "rpMode", "4", "revert", "1", "ID", "" + bin), db, user);
		assertEquals(46, units(flour), 0.001);
	}

	@Test
	void priceEditUsesTheStockRecordsStoredRateNotTheOnePostedWithTheForm() throws Exception {
		int flour = stock("Flour", 10, 2);
		db.execute("UPDATE `stocks_rawm` SET `ToGCRate`=2 WHERE `ID`=" + flour);
		TestSupport.render(new RawMaterialStockPriceEditServlet(), TestSupport.form(session, user, "rpMode", "5", "SUID", "" + flour,
				"MaterialID", "" + rid(flour), "NewPrice", "3", "ToGCRate", "1", "UpdateMaterial", "1"), db, user);
		QueryResult r = db.query("SELECT `Price` FROM `rawmaterials` WHERE `ID`=" + rid(flour));
		assertTrue(r.next());
		assertEquals(6, r.getDouble("Price"), 0.001, user.getErrorMessage());
	}

	@Test
	void stocksListSendsNoCostsToAUserWhoMayNotSeeThem() throws Exception {
		stock("Flour", 50, 2);
		TestSupport.createUser(db, 9055, PASSWORD, ":35:102:120:121:122:123:124:125:126:127:128:129:130:132:233:133:150:168:238:241:242:");
		UserSession clerk = TestSupport.newUser();
		MockHttpSession clerkSession = new MockHttpSession();
		TestSupport.login(clerkSession, db, clerk, 9055, PASSWORD);
		String xml = TestSupport.render(new RawMaterialStocksView(), TestSupport.request(clerkSession, "rpMode", "2"), db, clerk);
		assertTrue(xml.contains("Flour") && xml.contains("UnitsInStock=\"50.00\""), xml);
		assertTrue(!xml.contains("UnitCostPrice") && !xml.contains("StockValue"), xml);
	}

	@Test
	void listWithStatusAnyShowsDisabledMaterialsToo() throws Exception {
		register("Flour", "kg", "2.5");
		int sugar = register("Sugar", "kg", "3");
		db.execute("UPDATE `rawmaterials` SET `Status`=0 WHERE `ID`=" + sugar);
		String list = TestSupport.render(new RawMaterialsView(), TestSupport.request(session, "rpMode", "1", "Status", ""), db, user);
		assertTrue(list.contains("Flour") && list.contains("Sugar"), list);
	}

	@Test
	void listShowsAMaterialNameWithAnAmpersandAsText() throws Exception {
		register("Nuts & Seeds", "kg", "4");
		String list = TestSupport.render(new RawMaterialsView(), TestSupport.request(session, "rpMode", "1"), db, user);
		assertTrue(list.contains("<td>Nuts &amp; Seeds</td>"), list);
		String xml = TestSupport.render(new RawMaterialsView(), TestSupport.request(session, "rpMode", "2"), db, user);
		assertTrue(xml.contains("Name=\"Nuts &amp; Seeds\""), xml);
	}

	@Test
	void usageFormOffersARequirementWhoseProductNameHasAnApostrophe() throws Exception {
		int flour = register("Flour", "kg", "2");
		db.execute("DELETE FROM `products` WHERE `ID`=9541");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (9541,'Baker''s Loaf','loaf','')");
		db.execute("INSERT INTO `prodrequirements` (`ProductID`,`BaseQty`,`RIDs`,`RQtys`) VALUES (9541,10,'" + flour + "','4')");
		user.setSetting("ProduceProducts", "1");
		try {
			String form = TestSupport.render(new RawMaterialUsageServlet(), TestSupport.request(session), db, user);
			assertTrue(form.contains("name='Baker&#39;s Loaf'") && form.contains(">Baker&#39;s Loafloaf</option>"), form);
		} finally {
			db.execute("DELETE FROM `products` WHERE `ID`=9541");
		}
	}
}
