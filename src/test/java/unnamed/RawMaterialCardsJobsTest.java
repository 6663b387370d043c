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

/** Raw materials: returns outward (register, view, delete), stock cards, barcode labels, pickers, import and query views. */
public class RawMaterialCardsJobsTest {

	static final int UID = 951;
	static final String PASSWORD = "Secret#951";

	UserSession user;
	DbConnection db;
	MockHttpSession session;
	int supplier;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":35:102:109:120:121:128:129:130:131:133:165:166:167:243:");
		for (String t : new String[] { "rawmaterials", "rawmaterials_cust", "stocks_rawm", "stocks_rawm_returned", "stocks_rawm_bin", "stocks_adj_rawm",
				"stocktransfer_rawm", "stockintakes_rawm", "stockintakes_rawm_b", "rawmaterialsused", "rawmaterialsused_b", "supp_journals", "session" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("INSERT INTO `suppliers` (`CompanyName`,`Status`) VALUES ('Grain Co',1)");
		supplier = db.getLastInsertId();
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	/** a material with units in a new warehouse of location 1, bought from the supplier */
	int stock(String name, double units, double cost) throws Exception {
		db.execute("INSERT INTO `rawmaterials` (`Name`,`Measure`,`Price`,`Barcode`) VALUES ('" + name + "','KG'," + cost + ",'BC-" + name + "')");
		int material = db.getLastInsertId();
		db.execute("INSERT INTO `warehouses` (`Name`,`LocationID`) VALUES ('Store " + name + "',1)");
		int wid = db.getLastInsertId();
		db.execute("INSERT INTO `stocks_rawm` (`RID`,`WID`,`UnitsInStock`,`UnitCostPrice`,`Currency`,`ToGCRate`,`LastStockDate`,`SupplierID`) VALUES (" + material + "," + wid
				+ "," + units + "," + cost + ",1,1,'2024-03-01'," + supplier + ")");
		return db.getLastInsertId();
	}

	double units(int stockId) throws Exception {
		QueryResult r = db.query("SELECT `UnitsInStock` FROM `stocks_rawm` WHERE `ID`=" + stockId);
		assertTrue(r.next());
		return r.getDouble("UnitsInStock");
	}

	String giveBack(int stockId, String qty, String notes) throws Exception {
		return TestSupport.render(new StockReturnOutwardServlet(), TestSupport.form(session, user, "rpMode", "4", "revert", "1", "ID", "" + stockId, "NewQty", qty, "Notes", notes), db, user);
	}

	@Test
	void returnOutwardTakesTheUnitsOffTheStockAndIsListed() throws Exception {
		int flour = stock("Flour", 40, 2);
		int sugar = stock("Sugar", 20, 3);
		String form = TestSupport.render(new StockReturnOutwardServlet(), TestSupport.request(session, "ID", "" + flour), db, user);
		assertTrue(form.contains("Flour") && form.contains("Store Flour") && form.contains("NewQty"), form);
		String page = giveBack(flour, "5", "mouldy");
		giveBack(sugar, "2", "wet");
		assertEquals(35, units(flour), 0.001, page + user.getErrorMessage());
		assertEquals(18, units(sugar), 0.001);
		QueryResult r = db.query("SELECT * FROM `stocks_rawm_returned` WHERE `StockID`=" + flour);
		assertTrue(r.next());
		assertEquals(5, r.getDouble("Qty"), 0.001);
		assertEquals(2, r.getDouble("UnitCostPrice"), 0.001);
		assertEquals(supplier, r.getInt("SupplierID"));
		assertEquals("mouldy", r.getString("Remarks"));
		assertEquals(UID, r.getInt("UserID"));
		r = db.query("SELECT sum(`Amount`) AS a FROM `supp_journals` WHERE `Type`=0 AND `SupplierID`=" + supplier);
		assertTrue(r.next());
		assertEquals(16, r.getDouble("a"), 0.001);
		String view = TestSupport.render(new StockReturnOutwardView(), TestSupport.request(session, "rpMode", "1", "startDate", "2000-01-01", "stopDate", "2099-12-31"), db, user);
		assertTrue(view.contains("mouldy") && view.contains("wet") && view.contains("Grain Co") && view.contains("Store Sugar"), view);
		view = TestSupport.render(new StockReturnOutwardView(), TestSupport.request(session, "rpMode", "1", "startDate", "2000-01-01", "stopDate", "2099-12-31", "StockID", "" + sugar), db, user);
		assertTrue(view.contains("wet") && !view.contains("mouldy"), view);
	}

	@Test
	void returnOutwardBeyondTheStockOrOfNothingIsRefused() throws Exception {
		int flour = stock("Flour", 4, 2);
		String page = giveBack(flour, "6", "too many");
		assertTrue(page.contains("exceeds the units in stock"), page);
		page = giveBack(flour, "0", "none");
		assertTrue(page.contains("Returned Qty  not provided"), page);
		assertEquals(4, units(flour), 0.001);
		assertFalse(db.query("SELECT `ID` FROM `stocks_rawm_returned`").next());
	}

	@Test
	void returnOutwardByAUserWhoMayNotWriteSupplierAccountsLeavesTheStock() throws Exception {
		int flour = stock("Flour", 40, 2);
		TestSupport.createUser(db, 9511, PASSWORD, ":35:102:165:");
		UserSession clerk = TestSupport.newUser();
		MockHttpSession clerkSession = new MockHttpSession();
		TestSupport.login(clerkSession, db, clerk, 9511, PASSWORD);
		String page = TestSupport.render(new StockReturnOutwardServlet(), TestSupport.form(clerkSession, clerk, "rpMode", "4", "revert", "1", "ID", "" + flour, "NewQty", "5", "Notes", "mouldy"), db, clerk);
		assertTrue(page.contains("You need to have the privilege"), page);
		assertEquals(40, units(flour), 0.001);
		assertFalse(db.query("SELECT `ID` FROM `stocks_rawm_returned`").next());
	}

	@Test
	void returnOutwardDeleteGivesTheUnitsBack() throws Exception {
		int flour = stock("Flour", 40, 2);
		giveBack(flour, "5", "mouldy");
		QueryResult r = db.query("SELECT `ID` FROM `stocks_rawm_returned`");
		assertTrue(r.next(), user.getErrorMessage());
		String id = r.getString("ID");
		String form = TestSupport.render(new StockReturnOutwardDelServlet(), TestSupport.request(session, "ID", id), db, user);
		assertTrue(form.contains("Flour") && form.contains("mouldy") && form.contains("Grain Co"), form);
		TestSupport.render(new StockReturnOutwardDelServlet(), TestSupport.form(session, user, "rpMode", "4", "revert", "1", "ID", id), db, user);
		assertFalse(db.query("SELECT `ID` FROM `stocks_rawm_returned`").next(), user.getErrorMessage());
		assertEquals(40, units(flour), 0.001);
	}

	/** one movement of each kind on the flour stock (56 units now) */
	int stockWithMovements() throws Exception {
		int flour = stock("Flour", 56, 2);
		int other = stock("Salt", 10, 1);
		db.execute("INSERT INTO `stockintakes_rawm_b` (`BatchRefNo`,`SupplierID`,`DatePurchased`,`DateRegistered`) VALUES ('IN-1'," + supplier + ",'2024-03-02','2024-03-02 09:00:00')");
		db.execute("INSERT INTO `stockintakes_rawm` (`BatchID`,`RawMaterialID`,`StockID`,`Qty`,`UnitCostPrice`) VALUES (" + db.getLastInsertId() + ",1," + flour + ",30,2)");
		db.execute("INSERT INTO `rawmaterialsused_b` (`BatchRefNo`,`DateTime`,`DateEntry`) VALUES ('U-1','2024-03-05 10:00:00','2024-03-05')");
		db.execute("INSERT INTO `rawmaterialsused` (`BatchID`,`StockID`,`Qty`) VALUES (" + db.getLastInsertId() + "," + flour + ",7)");
		db.execute("INSERT INTO `stocks_rawm_bin` (`StockID`,`DateTime`,`Qty`,`Remarks`) VALUES (" + flour + ",'2024-03-06 10:00:00',2,'torn')");
		db.execute("INSERT INTO `stocktransfer_rawm` (`SSID`,`DSID`,`Qty`,`DateTime`) VALUES (" + flour + "," + other + ",4,'2024-03-07 10:00:00'),(" + other + "," + flour + ",3,'2024-03-08 10:00:00')");
		db.execute("INSERT INTO `stocks_adj_rawm` (`StockID`,`Type`,`DateTime`,`Qty`,`Remarks`) VALUES (" + flour + ",1,'2024-03-09 10:00:00',1,'spilt'),(" + flour + ",0,'2024-04-02 10:00:00',5,'found')");
		db.execute("INSERT INTO `stocks_rawm_returned` (`StockID`,`DateTime`,`Qty`,`SupplierID`) VALUES (" + flour + ",'2024-03-10 10:00:00',6," + supplier + ")");
		return flour;
	}

	@Test
	void stockCardListsTheMovementsWithTheirBalances() throws Exception {
		int flour = stockWithMovements();
		String head = TestSupport.render(new StockCardServlet(), TestSupport.request(session, "ID", "" + flour), db, user);
		assertTrue(head.contains("Flour") && head.contains("Store Flour") && head.contains("56.00"), head);
		String card = TestSupport.render(new StockCardServlet(), TestSupport.request(session, "rpMode", "1", "StockID", "" + flour, "startDate", "2024-03-03", "stopDate", "2024-03-31"), db, user);
		String flat = card.replaceAll("<[^>]*>", "|").replaceAll("\\s*\\|[\\s|]*", "|");
		// 56 now, 5 in after March: 51 at the end of March; 30 in, 7+2+4+1+6 out, 3 in before then: 51-3+20 = 68 from the 2nd of March
		assertTrue(flat.contains("|2024-03-05|Used|0.00|7.00|61.00|") && flat.contains("|2024-03-08|Transfered In|3.00|0.00|58.00|"), flat);
		assertTrue(flat.contains("|2024-03-10|Returned Outwards|0.00|6.00|51.00|") && !flat.contains("Stock-Intake") && !flat.contains("Adjustment In"), flat);
		assertTrue(flat.contains("Balance Brought Forward:|68.00|Total In(s):|3.00|Total Out(s):|20.00|Balance Carried Down:|51.00|"), flat);
	}

	@Test
	void generalStockCardSumsTheInsAndOutsOfEachStock() throws Exception {
		int flour = stockWithMovements();
		String page = TestSupport.render(new StockCardGeneralServlet(), TestSupport.request(session, "rpMode", "1", "startDate", "2024-03-01", "stopDate", "2024-03-31"), db, user);
		String flat = page.replaceAll("<[^>]*>", "|").replaceAll("\\s*\\|[\\s|]*", "|");
		// Flour: 38 at the start, 33 in, 20 out, 51 at the end; Salt: 9, 4 in, 3 out, 10
		assertTrue(flat.contains("|" + flour + "|") && flat.contains(" : Flour|Store Flour|38 KG|&#36; 76.00|33 KG|20 KG|51 KG|&#36; 102.00|"), flat);
		assertTrue(flat.contains(" : Salt|Store Salt|9 KG|&#36; 9.00|4 KG|3 KG|10 KG|&#36; 10.00|"), flat);
		assertTrue(flat.contains("Sum (Opening Stock Balance): 47|") && flat.contains("Sum (Closing Stock Balance): 61|"), flat);
	}

	@Test
	void barcodeLabelsListTheMaterialStocks() throws Exception {
		stock("Flour", 40, 2);
		stock("Sugar", 20, 3);
		String page = TestSupport.render(new BarcodePrintServlet(), TestSupport.request(session, "rpMode", "1", "Name", "Sug"), db, user);
		assertTrue(page.contains("Sugar") && page.contains("BC-Sugar") && page.contains("20") && !page.contains("Flour"), page);
	}

	@Test
	void stockItemsPickerFindsTheMaterialStocksWithUnits() throws Exception {
		stock("Flour", 40, 2);
		stock("Sugar", 0, 3);
		stock("Sugar Icing", 6, 3);
		String page = TestSupport.render(new MaterialStockItemsPopServlet(), TestSupport.request(session, "rpMode", "1", "Name", "Sug"), db, user);
		assertTrue(page.contains("Sugar Icing") && page.contains("Store Sugar Icing") && !page.contains(">Sugar<") && !page.contains("Flour"), page);
	}

	@Test
	void usageItemsPickerFiltersByWarehouse() throws Exception {
		stock("Flour", 40, 2);
		stock("Sugar", 20, 3);
		String page = TestSupport.render(new RawMaterialUsageItemsPop(), TestSupport.request(session, "rpMode", "1", "WareHouse", "Store Sug"), db, user);
		assertTrue(page.contains("Sugar") && !page.contains("Flour"), page);
	}

	@Test
	void importRegistersTheMaterialsOfTheFile() throws Exception {
		stock("Flour", 1, 2);
		MockHttpServletRequest upload = TestSupport.form(session, user, "rpMode", "4", "step", "1", "rowheader", "1", "Delimiter", ",");
		upload.setContentType("multipart/form-data; boundary=x");
		upload.addPart(new MockPart("file_csv", "data.csv", "Item,Unit,Cost\nFlour,kg,2\nYeast,kg,1.5\nMilk,l,0.8\n".getBytes("UTF-8")));
		String page = TestSupport.render(new RawMaterialImportServlet(), upload, db, user);
		page += TestSupport.render(new RawMaterialImportServlet(), TestSupport.form(session, user, "rpMode", "4", "step", "2", "Name", "Item", "Measure", "Unit", "Price", "Cost"), db, user);
		assertTrue(page.contains("2 of 3"), page);
		QueryResult r = db.query("SELECT * FROM `rawmaterials` WHERE `Name`='Yeast'");
		assertTrue(r.next(), page);
		assertEquals(1.5, r.getDouble("Price"), 0.001);
		assertEquals("kg", r.getString("Measure"));
		r = db.query("SELECT count(*) AS n FROM `rawmaterials` WHERE `Name`='Flour'");
		r.next();
		assertEquals(1, r.getInt("n"));
	}

	String query(BaseQueryServlet page, String name, String... params) throws Exception {
		page.init(new MockServletConfig(name));
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user).replaceAll("<[^>]*>", "|").replaceAll("\\s*\\|[\\s|]*", "|");
	}

	@Test
	void stocksTransfersAndUsageQueriesFilterTheirRows() throws Exception {
		int flour = stock("Flour", 40, 2);
		int sugar = stock("Sugar", 20, 3);
		String page = query(new RawMaterialStocksViewQuery(), "RawM_StocksView_Query", "run", "1", "val_RawMaterial", "Sug", "op_RawMaterial", "like");
		assertTrue(page.contains("|Sugar|") && page.contains("Store Sugar") && !page.contains("|Flour|"), page);
		db.execute("INSERT INTO `stocktransfer_rawm` (`SSID`,`DSID`,`Qty`,`DateTransfered`,`DateTime`,`UserID`) VALUES (" + flour + "," + sugar + ",4,'2024-03-07','2024-03-07 10:00:00'," + UID
				+ "),(" + sugar + "," + flour + ",9,'2024-03-08','2024-03-08 10:00:00'," + UID + ")");
		page = query(new StockTransferViewQueryServlet(), "RawM_StockTransferView_Query", "run", "1", "val_SSID", "" + sugar, "op_SSID", "=");
		assertTrue(page.contains("|Sugar|9.00|" + sugar + "|Store Sugar|") && !page.contains("4.00"), page);
		db.execute("INSERT INTO `rawmaterialsused_b` (`BatchRefNo`,`DateTime`,`DateEntry`,`UserID`) VALUES ('U-7','2024-03-05 10:00:00','2024-03-05'," + UID + ")");
		db.execute("INSERT INTO `rawmaterialsused` (`BatchID`,`StockID`,`Qty`,`Note`,`UnitCostPrice`,`Currency`,`ToGCRate`) VALUES (" + db.getLastInsertId() + "," + flour
				+ ",7,'bread',2,1,1),(" + db.getLastInsertId() + "," + sugar + ",2,'cake',3,1,1)");
		page = query(new StockUsageViewQuery(), "RawM_StockUsageView_Query", "run", "1", "val_Note", "cake", "op_Note", "=");
		assertTrue(page.contains("|U-7|") && page.contains("|cake|") && !page.contains("bread"), page);
	}
}
