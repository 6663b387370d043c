package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/** Raw material stock intake: register, view and query, print, edit, edit batch, delete and delete batch. */
public class RawMaterialIntakeJobsTest {

	static final int UID = 905;
	static final String PASSWORD = "Secret#505";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":120:121:122:123:124:125:126:127:157:222:243:");
		for (String t : new String[] {"session", "rawmaterials", "stocks_rawm", "stockintakes_rawm", "stockintakes_rawm_b", "warehouses", "suppliers", "supp_journals"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (1,'Main store',1)");
		db.execute("INSERT INTO `suppliers` (`ID`,`CompanyName`,`ContactName`) VALUES (7,'Mill Ltd','Ann')");
		db.execute("INSERT INTO `rawmaterials` (`ID`,`Name`,`Measure`,`Price`) VALUES (41,'Flour','KG',2),(42,'Sugar','KG',3)");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	private String render(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	/** registers an intake batch; items are (material id, qty, unit cost, notes) */
	private String intake(String ref, Object... items) throws Exception {
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < items.length; i += 4) {
			data.append(items[i]).append("\n1\n").append(items[i + 1]).append("\n").append(items[i + 2]).append("\n0\n").append(items[i + 3]).append("\n");
		}
		return render(new StockIntakeRegServlet(), "rpMode", "4", "SupplierID", "7", "WareHouseID", "1", "DatePurchased", "2024-03-01",
				"Currency", "" + user.getGlobalCurrencyId(), "BatchRefNo", ref, "ItemsData", data.toString());
	}

	private double units(int material) throws Exception {
		QueryResult r = db.query("SELECT `UnitsInStock` FROM `stocks_rawm` WHERE `RID`=" + material + " AND `WID`=1");
		return r.next() ? r.getDouble("UnitsInStock") : -1;
	}

	private int batchId(String ref) throws Exception {
		QueryResult r = db.query("SELECT `ID_` FROM `stockintakes_rawm_b` WHERE `BatchRefNo`='" + ref + "'");
		return r.next() ? r.getInt("ID_") : 0;
	}

	private int itemId(int material, String ref) throws Exception {
		QueryResult r = db.query("SELECT `ID` FROM `stockintakes_rawm` WHERE `RawMaterialID`=" + material + " AND `BatchID`=" + batchId(ref));
		return r.next() ? r.getInt("ID") : 0;
	}

	@Test
	void registerTwoBatchesRaisesTheStock() throws Exception {
		String reply = intake("RM-1", 41, "10", "2", "bags", 42, "4", "3", "sacks");
		assertEquals(10.0, units(41), reply + user.getErrorMessage());
		assertEquals(4.0, units(42), reply);
		reply = intake("RM-2", 41, "5", "2.5", "more bags");
		assertEquals(15.0, units(41), reply);
		QueryResult r = db.query("SELECT `PurchaseAmount`, `SupplierID` FROM `stockintakes_rawm_b` WHERE `BatchRefNo`='RM-1'");
		assertTrue(r.next());
		assertEquals(32.0, r.getDouble("PurchaseAmount"), 0.001);
		assertEquals(7, r.getInt("SupplierID"));
		r = db.query("SELECT `StockID`, `LastSID` FROM `stockintakes_rawm` JOIN `stocks_rawm` ON `stocks_rawm`.`ID`=`StockID` WHERE `stockintakes_rawm`.`ID`=" + itemId(41, "RM-2"));
		assertTrue(r.next());
		assertEquals(itemId(41, "RM-2"), r.getInt("LastSID"));
	}

	@Test
	void viewQueryAndPrintShowTheIntakes() throws Exception {
		intake("RM-1", 41, "10", "2", "bags");
		intake("RM-2", 42, "4", "3", "sacks");
		String page = render(new StockIntakeView(), "rpMode", "1");
		assertTrue(page.contains("RM-1") && page.contains("RM-2") && page.contains("Mill Ltd"), page);
		page = render(new StockIntakeView(), "rpMode", "1", "BatchRefNo", "RM-2");
		assertTrue(page.contains("Sugar") && !page.contains("Flour"), page);
		StockIntakeViewQuery query = new StockIntakeViewQuery();
		query.init(new MockServletConfig("RawM_StockIntakeView_Query"));
		page = TestSupport.render(query, TestSupport.request(session, "rpMode", "1", "run", "1", "val_RawMaterial", "Sug", "op_RawMaterial", "like"), db, user);
		assertTrue(page.contains("RM-2") && !page.contains("RM-1") && page.contains("Total Records: 1"), page);
		page = render(new StockIntakePrinterServlet(), "BatchID", "" + batchId("RM-1"));
		assertTrue(page.contains("Flour") && page.contains("bags") && page.contains("20.00") && !page.contains("Sugar"), page);
	}

	@Test
	void editChangesTheQuantityAndTheStockByTheDifference() throws Exception {
		intake("RM-1", 41, "10", "2", "bags");
		int id = itemId(41, "RM-1");
		String form = render(new StockIntakeEditServlet(), "ID", "" + id);
		assertTrue(form.contains("RM-1") && form.contains("Flour"), form);
		String cur = "" + user.getGlobalCurrencyId();
		render(new StockIntakeEditServlet(), "rpMode", "5", "ID", "" + id, "BatchID", "" + batchId("RM-1"), "SupplierID", "7",
				"DatePurchased", "2024-03-02", "Qty", "12", "UnitCostPrice", "2.5", "Currency", cur, "ToGCRate" + cur, "1");
		assertEquals(12.0, units(41), user.getErrorMessage());
		QueryResult r = db.query("SELECT `Qty`, `UnitCostPrice` FROM `stockintakes_rawm` WHERE `ID`=" + id);
		assertTrue(r.next());
		assertEquals(2.5, r.getDouble("UnitCostPrice"), 0.001);
		r = db.query("SELECT `UnitCostPrice` FROM `stocks_rawm` WHERE `RID`=41");
		assertTrue(r.next());
		assertEquals(2.5, r.getDouble("UnitCostPrice"), 0.001);
	}

	@Test
	void anEditBelowWhatIsLeftInStockIsRefused() throws Exception {
		intake("RM-1", 41, "10", "2", "bags");
		db.execute("UPDATE `stocks_rawm` SET `UnitsInStock`=3 WHERE `RID`=41");
		String cur = "" + user.getGlobalCurrencyId();
		String reply = render(new StockIntakeEditServlet(), "rpMode", "5", "ID", "" + itemId(41, "RM-1"), "BatchID", "" + batchId("RM-1"),
				"SupplierID", "7", "DatePurchased", "2024-03-01", "Qty", "4", "UnitCostPrice", "2", "Currency", cur, "ToGCRate" + cur, "1");
		assertTrue(reply.contains("can not be Updated"), reply);
		assertEquals(3.0, units(41));
		QueryResult r = db.query("SELECT `Qty` FROM `stockintakes_rawm` WHERE `RawMaterialID`=41");
		assertTrue(r.next());
		assertEquals(10.0, r.getDouble("Qty"), 0.001);
	}

	@Test
	void deleteAnItemAndABatchTakeTheirUnitsBackOut() throws Exception {
		intake("RM-1", 41, "10", "2", "bags");
		intake("RM-2", 41, "5", "2.5", "more bags", 42, "4", "3", "sacks");
		int id = itemId(41, "RM-2");
		String page = render(new StockIntakeDeleteServlet(), "ID", "" + id);
		assertTrue(page.contains("RM-2") && page.contains("Flour") && page.contains("revert"), page);
		render(new StockIntakeDeleteServlet(), "rpMode", "4", "ID", "" + id, "revert", "1");
		assertEquals(10.0, units(41), user.getErrorMessage());
		assertFalse(db.query("SELECT `ID` FROM `stockintakes_rawm` WHERE `ID`=" + id).next());
		QueryResult r = db.query("SELECT `LastSID`, `UnitCostPrice` FROM `stocks_rawm` WHERE `RID`=41");
		assertTrue(r.next());
		assertEquals(itemId(41, "RM-1"), r.getInt("LastSID"));
		assertEquals(2.0, r.getDouble("UnitCostPrice"), 0.001);
		int batch = batchId("RM-2");
		page = render(new StockIntakeBatchDeleteServlet(), "BatchID", "" + batch);
		assertTrue(page.contains("Sugar") && page.contains("Cancel/Revert"), page);
		render(new StockIntakeBatchDeleteServlet(), "rpMode", "4", "BatchID", "" + batch, "revert", "1");
		assertEquals(0.0, units(42), user.getErrorMessage());
		assertEquals(10.0, units(41));
		assertEquals(0, batchId("RM-2"));
		assertFalse(db.query("SELECT `ID` FROM `stockintakes_rawm` WHERE `BatchID`=" + batch).next());
		r = db.query("SELECT `SCurrentBal` FROM `suppliers` WHERE `ID`=7");
		assertTrue(r.next());
		assertEquals(20.0, r.getDouble("SCurrentBal"), 0.001);
	}

	@Test
	void editBatchReplacesTheItemsUnderTheSameBatch() throws Exception {
		intake("RM-1", 41, "10", "2", "bags", 42, "4", "3", "sacks");
		int batch = batchId("RM-1");
		String form = render(new RawMStockIntakeEditBatchServlet(), "BatchID", "" + batch);
		assertTrue(form.contains("RM-1") && form.contains("Flour") && form.contains("Sugar"), form);
		render(new RawMStockIntakeEditBatchServlet(), "rpMode", "5", "BatchID", "" + batch, "BatchRefNo", "RM-1", "SupplierID", "7",
				"WareHouseID", "1", "DatePurchased", "2024-03-01", "Currency", "" + user.getGlobalCurrencyId(),
				"ItemsData", "41\n1\n6\n2\n0\nbags\n");
		assertEquals(6.0, units(41), user.getErrorMessage());
		assertEquals(0.0, units(42));
		QueryResult r = db.query("SELECT count(*) AS `n`, sum(`Qty`) AS `q` FROM `stockintakes_rawm` WHERE `BatchID`=" + batch);
		assertTrue(r.next());
		assertEquals(1, r.getInt("n"));
		assertEquals(6.0, r.getDouble("q"), 0.001);
		r = db.query("SELECT `PurchaseAmount` FROM `stockintakes_rawm_b` WHERE `ID_`=" + batch);
		assertTrue(r.next());
		assertEquals(12.0, r.getDouble("PurchaseAmount"), 0.001);
		r = db.query("SELECT `SCurrentBal` FROM `suppliers` WHERE `ID`=7");
		assertTrue(r.next());
		assertEquals(12.0, r.getDouble("SCurrentBal"), 0.001);
	}

	@Test
	void anIntakeWithoutASupplierIsRefused() throws Exception {
		String reply = render(new StockIntakeRegServlet(), "rpMode", "4", "SupplierID", "", "WareHouseID", "1", "DatePurchased", "2024-03-01",
				"Currency", "" + user.getGlobalCurrencyId(), "BatchRefNo", "RM-9", "ItemsData", "41\n1\n10\n2\n0\nbags\n");
		assertTrue(reply.contains("Supplier not Selected"), reply);
		assertEquals(-1.0, units(41));
		assertEquals(0, batchId("RM-9"));
	}
}
