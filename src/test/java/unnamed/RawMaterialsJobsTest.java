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
		TestSupport.createUser(db, UID, PASSWORD, ":35:102:120:121:122:123:124:125:126:127:128:129:130:132:233:243:");
		for (String t : new String[] { "rawmaterials", "rawmaterials_cust", "stocks_rawm", "stocks_adj_rawm", "stocktransfer_rawm", "stocks_rawm_bin" }) {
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

	/** a warehouse of location 1 holding units of a new material at a unit cost (the intake's result) */
	int stock(String name, double units, double cost) throws Exception {
		int material = register(name, "kg", "" + cost);
		db.execute("INSERT INTO `warehouses` (`Name`,`LocationID`) VALUES ('Store " + name + "',1)");
		int wid = db.getLastInsertId();
		db.execute("INSERT INTO `stocks_rawm` (`RID`,`WID`,`UnitsInStock`,`UnitCostPrice`,`Currency`,`ToGCRate`) VALUES (" + material + "," + wid + "," + units + "," + cost + ",1,1)");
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
}
