package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;

/** Raw materials: bin register and edit, usage demand compare and curve. */
public class RawMaterialsMoreJobsTest {

	static final int UID = 906;
	static final String PASSWORD = "Secret#556";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":35:102:120:121:122:123:124:125:126:127:128:129:130:132:233:133:150:168:243:222:");
		for (String t : new String[] { "rawmaterials", "rawmaterials_cust", "stocks_rawm", "stocks_rawm_bin", "rawmaterialsused", "rawmaterialsused_b" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `session`");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	/** a material with units in a new warehouse of location 1 */
	int stock(String name, double units, double cost) throws Exception {
		db.execute("INSERT INTO `rawmaterials` (`Name`,`Measure`,`Price`) VALUES ('" + name + "','KG'," + cost + ")");
		int material = db.getLastInsertId();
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

	String toBin(int stockId, String qty, String remarks) throws Exception {
		return TestSupport.render(new StockBinRegServlet(), TestSupport.form(session, user, "rpMode", "4", "SUID", "" + stockId, "Qty", qty, "Remarks", remarks), db, user);
	}

	@Test
	void binRegisterMovesUnitsOutOfTheStock() throws Exception {
		int flour = stock("Flour", 40, 2);
		int sugar = stock("Sugar", 20, 3);
		String form = TestSupport.render(new StockBinRegServlet(), TestSupport.request(session, "ID", "" + flour), db, user);
		assertTrue(form.contains("Flour") && form.contains("Store Flour"), form);
		String page = toBin(flour, "6", "wet bags");
		toBin(sugar, "2", "spilt");
		assertEquals(34, units(flour), 0.001, page + user.getErrorMessage());
		assertEquals(18, units(sugar), 0.001);
		QueryResult r = db.query("SELECT * FROM `stocks_rawm_bin` WHERE `StockID`=" + flour);
		assertTrue(r.next());
		assertEquals(6, r.getDouble("Qty"), 0.001);
		assertEquals(2, r.getDouble("UnitCostPrice"), 0.001);
		assertEquals("wet bags", r.getString("Remarks"));
		assertEquals(UID, r.getInt("UserID"));
	}

	@Test
	void binRegisterBeyondTheStockOrWithoutRemarksIsRefused() throws Exception {
		int flour = stock("Flour", 5, 2);
		String page = toBin(flour, "8", "wet");
		assertTrue(page.contains("does not have up to"), page);
		page = toBin(flour, "1", "");
		assertTrue(page.contains("Remarks not provided"), page);
		assertEquals(5, units(flour), 0.001);
		assertFalse(db.query("SELECT `ID` FROM `stocks_rawm_bin`").next());
	}

	@Test
	void binEditChangesTheQuantityAndTheStockByTheDifference() throws Exception {
		int flour = stock("Flour", 40, 2);
		toBin(flour, "6", "wet bags");
		QueryResult r = db.query("SELECT `ID` FROM `stocks_rawm_bin`");
		assertTrue(r.next());
		String bin = r.getString("ID");
		String form = TestSupport.render(new StockBinEditServlet(), TestSupport.request(session, "ID", bin), db, user);
		assertTrue(form.contains("Flour") && form.contains("wet bags"), form);
		TestSupport.render(new StockBinEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", bin, "Qty", "10", "IsAsset", "1", "Remarks", "more wet"), db, user);
		assertEquals(30, units(flour), 0.001, user.getErrorMessage());
		TestSupport.render(new StockBinEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", bin, "Qty", "4", "IsAsset", "0", "Remarks", "dried"), db, user);
		assertEquals(36, units(flour), 0.001);
		r = db.query("SELECT * FROM `stocks_rawm_bin` WHERE `ID`=" + bin);
		assertTrue(r.next());
		assertEquals(4, r.getDouble("Qty"), 0.001);
		assertEquals("dried", r.getString("Remarks"));
		String page = TestSupport.render(new StockBinEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", bin, "Qty", "50", "IsAsset", "0", "Remarks", "all"), db, user);
		assertTrue(page.contains("does not have up to"), page);
		assertEquals(36, units(flour), 0.001);
	}

	/** a usage batch of one stock on a day */
	void used(int stockId, String day, double qty, double cost) throws Exception {
		db.execute("INSERT INTO `rawmaterialsused_b` (`BatchRefNo`,`DateTime`,`DateEntry`,`UserID`) VALUES ('U-" + stockId + day + "','" + day + " 10:00:00','" + day + "'," + UID + ")");
		int batch = db.getLastInsertId();
		db.execute("INSERT INTO `rawmaterialsused` (`BatchID`,`StockID`,`Qty`,`UnitCostPrice`,`Currency`,`ToGCRate`) VALUES (" + batch + "," + stockId + "," + qty + "," + cost + ",1,1)");
	}

	int rid(int stockId) throws Exception {
		QueryResult r = db.query("SELECT `RID` FROM `stocks_rawm` WHERE `ID`=" + stockId);
		assertTrue(r.next());
		return r.getInt("RID");
	}

	@Test
	void demandCompareSumsEachMaterialsUsagePerPeriod() throws Exception {
		int flour = stock("Flour", 100, 2);
		int sugar = stock("Sugar", 100, 3);
		used(flour, "2024-03-05", 12, 2);
		used(flour, "2024-03-20", 8, 2);
		used(sugar, "2024-03-06", 4, 3);
		used(sugar, "2024-04-02", 7, 3);
		String page = TestSupport.render(new RawMaterialDemandCompareServlet(), TestSupport.request(session, "rpMode", "1", "RawMaterialID", rid(flour) + "," + rid(sugar),
				"startDate", "2024-03-01", "stopDate", "2024-04-30", "Grouping", "2"), db, user);
		String flat = page.replaceAll("\\s", "");
		assertTrue(flat.contains("Flour") && flat.contains("Sugar"), page);
		assertTrue(flat.contains("Mar2024</td><td>20</td><td>4</td>"), page);
		assertTrue(flat.contains("Apr2024</td><td>0</td><td>7</td>"), page);
	}

	@Test
	void demandCurveListsTheDailyUsageAndItsValue() throws Exception {
		int flour = stock("Flour", 100, 2);
		int sugar = stock("Sugar", 100, 3);
		used(flour, "2024-03-05", 12, 2);
		used(flour, "2024-03-07", 3, 2.5);
		used(sugar, "2024-03-06", 4, 3);
		String page = TestSupport.render(new RawMaterialDemandCurveServlet(), TestSupport.request(session, "rpMode", "1", "RawMaterialID", "" + rid(flour),
				"startDate", "2024-03-01", "stopDate", "2024-03-31"), db, user);
		String flat = page.replaceAll("\\s", "");
		assertTrue(flat.contains("2024-03-05</td><td>12</td><td>24"), page);
		assertTrue(flat.contains("2024-03-07</td><td>3</td><td>7.5"), page);
		assertFalse(flat.contains("2024-03-06"), page);
		page = TestSupport.render(new RawMaterialDemandCurveServlet(), TestSupport.request(session, "rpMode", "1", "RawMaterialID", "" + rid(flour),
				"startDate", "2024-03-01", "stopDate", "2024-03-31", "Grouping", "2"), db, user);
		assertTrue(page.replaceAll("\\s", "").contains("Mar2024</td><td>15</td><td>31.5"), page);
	}

	@Test
	void freshStockImportRegistersTheMaterialsAndTakesTheirStockIn() throws Exception {
		db.execute("DELETE FROM `stockintakes_rawm`");
		db.execute("DELETE FROM `stockintakes_rawm_b`");
		stock("Flour", 10, 2);
		db.execute("INSERT INTO `suppliers` (`CompanyName`,`Status`) VALUES ('Mill Ltd',1)");
		int supplier = db.getLastInsertId();
		db.execute("INSERT INTO `warehouses` (`Name`,`LocationID`) VALUES ('Import Store',1)");
		int wid = db.getLastInsertId();
		MockHttpServletRequest upload = TestSupport.form(session, user, "rpMode", "4", "step", "1", "rowheader", "1", "Delimiter", ",");
		upload.setContentType("multipart/form-data; boundary=x");
		upload.addPart(new MockPart("file_csv", "data.csv", "Item,Qty,Cost,Unit\nFlour,5,2.2,kg\nYeast,8,1.5,kg\n".getBytes("UTF-8")));
		TestSupport.render(new FreshMaterialStockImportServlet(), upload, db, user);
		String page = TestSupport.render(new FreshMaterialStockImportServlet(), TestSupport.form(session, user, "rpMode", "4", "step", "2", "Name", "Item", "Qty", "Qty",
				"Price", "Cost", "Measure", "Unit", "DatePurchased", "2024-03-05", "SupplierID", "" + supplier, "WareHouseID", "" + wid, "Currency", "1"), db, user);
		QueryResult r = db.query("SELECT `ID` FROM `rawmaterials` WHERE `Name`='Yeast'");
		assertTrue(r.next(), page + user.getErrorMessage());
		assertFalse(db.query("SELECT `ID` FROM `rawmaterials` WHERE `Name`='Flour' AND `ID`>" + r.getInt("ID")).next());
		r = db.query("SELECT `rawmaterials`.`Name`, `stocks_rawm`.`UnitsInStock`, `stocks_rawm`.`UnitCostPrice` FROM `stocks_rawm` JOIN `rawmaterials` ON `rawmaterials`.`ID`=`stocks_rawm`.`RID`"
				+ " WHERE `stocks_rawm`.`WID`=" + wid + " ORDER BY `rawmaterials`.`Name`");
		assertTrue(r.next(), page + user.getErrorMessage());
		assertEquals("Flour", r.getString("Name"));
		assertEquals(5, r.getDouble("UnitsInStock"), 0.001);
		assertTrue(r.next());
		assertEquals(8, r.getDouble("UnitsInStock"), 0.001);
		assertEquals(1.5, r.getDouble("UnitCostPrice"), 0.001);
		r = db.query("SELECT `SupplierID`, `WareHouseID` FROM `stockintakes_rawm_b`");
		assertTrue(r.next());
		assertEquals(supplier, r.getInt("SupplierID"));
	}
}
