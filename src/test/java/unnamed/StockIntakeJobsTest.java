package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Products and stock: stock intake, its view, edit, delete and print; returns; usage edit and delete. */
public class StockIntakeJobsTest {

	static final int UID = 905;
	static final String PASSWORD = "Secret#405";

	UserSession user;
	DbConnection db;
	MockHttpSession session;
	int supplier;
	int pen;
	int ink;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":90:92:93:94:96:97:100:102:104:106:109:113:136:139:157:180:184:185:197:198:199:207:235:238:241:243:248:249:250:251:252:262:");
		for (String t : new String[] {"session", "stocks", "stockintakes", "stockintakes_b", "stockintakes_d", "stockintakes_b_d",
				"stocks_returned", "stock_used", "stock_used_b", "products", "warehouses", "suppliers", "supp_journals"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (1,'Main store',1)");
		db.execute("INSERT INTO `suppliers` (`ID`,`CompanyName`,`ContactName`) VALUES (7,'Paper Mill Ltd','Ann')");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`) VALUES (11,'Blue Pen','PCS'),(12,'Ink Pot','PCS')");
		supplier = 7;
		pen = 11;
		ink = 12;
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	private String render(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	private String intake(String ref, String date, String items) throws Exception {
		return render(new StockIntakeRegServlet2(), "rpMode", "4", "SupplierID", "" + supplier, "WareHouseID", "1",
				"DatePurchased", date, "Currency", "" + user.getGlobalCurrencyId(), "BatchRefNo", ref, "ItemsData", items);
	}

	private double units(int product) throws Exception {
		QueryResult row = db.query("SELECT `UnitsInStock` FROM `stocks` WHERE `PID`=" + product + " AND `WID`=1");
		return row.next() ? row.getDouble("UnitsInStock") : -1;
	}

	@Test
	void registerTwoIntakes() throws Exception {
		String reply = intake("INV-1", "2024-03-01", pen + "\n1\n10\n2\n3\npens\n" + ink + "\n1\n4\n5\n8\nink");
		assertEquals(10.0, units(pen), reply);
		assertEquals(4.0, units(ink), reply);
		String first = reply;
		reply = intake("INV-2", "2024-03-02", pen + "\n1\n5\n2\n3\nmore pens");
		assertEquals(15.0, units(pen), reply);
		QueryResult row = db.query("SELECT count(*) as `N`, sum(`Qty`*`UnitCostPrice`) as `A` FROM `stockintakes`");
		row.next();
		assertEquals(3, row.getInt("N"));
		assertEquals(50.0, row.getDouble("A"), 0.001);
		row = db.query("SELECT `SupplierID`, `WareHouseID`, `DatePurchased` FROM `stockintakes_b` WHERE `BatchRefNo`='INV-1'");
		assertTrue(row.next(), first);
		assertEquals(supplier, row.getInt("SupplierID"));
		assertEquals("2024-03-01", row.getString("DatePurchased"));
		row = db.query("SELECT `UnitCostPrice`, `SellingPrice`, `SupplierID` FROM `stocks` WHERE `PID`=" + ink);
		row.next();
		assertEquals(5.0, row.getDouble("UnitCostPrice"));
		assertEquals(8.0, row.getDouble("SellingPrice"));
	}

	private int intakeId(int product, String ref) throws Exception {
		QueryResult row = db.query("SELECT `stockintakes`.`ID` FROM `stockintakes` JOIN `stockintakes_b` ON `ID_`=`BatchID`"
				+ " WHERE `ProductID`=" + product + " AND `BatchRefNo`='" + ref + "'");
		return row.next() ? row.getInt("ID") : 0;
	}

	private int batchId(String ref) throws Exception {
		QueryResult row = db.query("SELECT `ID_` FROM `stockintakes_b` WHERE `BatchRefNo`='" + ref + "'");
		return row.next() ? row.getInt("ID_") : 0;
	}

	@Test
	void intakeWithoutSupplierIsRefused() throws Exception {
		String reply = render(new StockIntakeRegServlet2(), "rpMode", "4", "SupplierID", "", "WareHouseID", "1",
				"DatePurchased", "2024-03-01", "Currency", "" + user.getGlobalCurrencyId(), "ItemsData", pen + "\n1\n10\n2\n3\npens");
		assertTrue(reply.contains("Supplier not selected"), reply);
		assertFalse(db.query("SELECT `ID` FROM `stockintakes`").next());
		assertEquals(-1.0, units(pen));
	}

	@Test
	void intakeWithAnItemOfNoQuantityLeavesNothing() throws Exception {
		String reply = intake("INV-1", "2024-03-01", pen + "\n1\n10\n2\n3\npens\n" + ink + "\n1\n0\n5\n8\nink");
		assertTrue(reply.contains("Qty Purchased not provided"), reply);
		assertEquals(-1.0, units(pen), reply);
		assertFalse(db.query("SELECT `ID_` FROM `stockintakes_b`").next());
	}

	@Test
	void viewAndQueryIntakes() throws Exception {
		intake("INV-1", "2024-03-01", pen + "\n1\n10\n2\n3\npens");
		intake("INV-2", "2024-03-02", ink + "\n1\n4\n5\n8\nink");
		String page = render(new StockIntakeViewServlet(), "rpMode", "1");
		assertTrue(page.contains("INV-1") && page.contains("INV-2") && page.contains("Paper Mill Ltd"), page);
		page = render(new StockIntakeViewServlet(), "rpMode", "1", "BatchRefNo", "INV-2");
		assertTrue(page.contains("Ink Pot"), page);
		assertFalse(page.contains("Blue Pen"), page);
	}

	@Test
	void editIntakeQuantity() throws Exception {
		intake("INV-1", "2024-03-01", pen + "\n1\n10\n2\n3\npens");
		int id = intakeId(pen, "INV-1");
		String form = render(new StockIntakeEditServlet2(), "ID", "" + id);
		assertTrue(form.contains("INV-1") && form.contains("Blue Pen"), form);
		String cur = "" + user.getGlobalCurrencyId();
		String reply = render(new StockIntakeEditServlet2(), "rpMode", "5", "SUID", "" + id, "BatchID", "" + batchId("INV-1"),
				"SupplierID", "" + supplier, "DatePurchased", "2024-03-01", "Qty", "12", "UnitCostPrice", "2", "SellingPrice", "3",
				"Currency", cur, "ToGCRate" + cur, "1");
		assertEquals(12.0, units(pen), reply);
		QueryResult row = db.query("SELECT `Qty` FROM `stockintakes` WHERE `ID`=" + id);
		row.next();
		assertEquals(12.0, row.getDouble("Qty"));
	}

	@Test
	void deleteIntakeAndBatch() throws Exception {
		intake("INV-1", "2024-03-01", pen + "\n1\n10\n2\n3\npens\n" + ink + "\n1\n4\n5\n8\nink");
		intake("INV-2", "2024-03-02", pen + "\n1\n5\n2\n3\nmore pens");
		int id = intakeId(pen, "INV-2");
		String reply = render(new StockIntakeDeleteServlet2(), "rpMode", "4", "revert", "1", "ID", "" + id);
		assertEquals(10.0, units(pen), reply);
		assertFalse(db.query("SELECT `ID_` FROM `stockintakes_b` WHERE `BatchRefNo`='INV-2'").next(), reply);
		int batch = batchId("INV-1");
		reply = render(new StockIntakeDeleteBatchServlet(), "rpMode", "4", "revert", "1", "BatchID", "" + batch);
		assertEquals(0.0, units(pen), reply);
		assertEquals(0.0, units(ink), reply);
		assertFalse(db.query("SELECT `ID` FROM `stockintakes`").next(), reply);
		assertTrue(db.query("SELECT `ID_` FROM `stockintakes_b_d` WHERE `ID_`=" + batch).next(), reply);
	}

	@Test
	void deletingABatchWhoseInkWasPartlySoldLeavesTheStock() throws Exception {
		intake("INV-1", "2024-03-01", pen + "\n1\n10\n2\n3\npens\n" + ink + "\n1\n4\n5\n8\nink");
		db.execute("UPDATE `stocks` SET `UnitsInStock`=1 WHERE `PID`=" + ink);
		String reply = render(new StockIntakeDeleteBatchServlet(), "rpMode", "4", "revert", "1", "BatchID", "" + batchId("INV-1"));
		assertTrue(reply.contains("cannot be deleted"), reply);
		assertEquals(10.0, units(pen), reply);
		assertEquals(1.0, units(ink), reply);
	}

	@Test
	void printIntakeBatch() throws Exception {
		intake("INV-1", "2024-03-01", pen + "\n1\n10\n2\n3\npens\n" + ink + "\n1\n4\n5\n8\nink");
		String page = render(new StockIntakePrinterServlet2(), "BatchID", "" + batchId("INV-1"));
		assertTrue(page.contains("INV-1") && page.contains("Blue Pen") && page.contains("Ink Pot"), page);
	}

	@Test
	void anItemNoteWithAQuoteIsRegistered() throws Exception {
		String reply = intake("INV-1", "2024-03-01", pen + "\n1\n10\n2\n3\nTom & Jerry's");
		assertEquals(10.0, units(pen), reply);
		QueryResult row = db.query("SELECT `Notes` FROM `stockintakes` WHERE `ProductID`=" + pen);
		assertTrue(row.next(), reply);
		assertEquals("Tom & Jerry's", row.getString("Notes"));
	}

	@Test
	void rawMaterialPrintShowsTheNotesAsText() throws Exception {
		TestSupport.createUser(db, UID, PASSWORD, ":120:121:122:123:124:125:126:127:157:222:243:");
		TestSupport.login(session, db, user, UID, PASSWORD);
		for (String t : new String[] {"rawmaterials", "stocks_rawm", "stockintakes_rawm", "stockintakes_rawm_b"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("INSERT INTO `rawmaterials` (`ID`,`Name`,`Measure`) VALUES (41,'Flour','KG')");
		String reply = render(new StockIntakeRegServlet(), "rpMode", "4", "SupplierID", "" + supplier, "WareHouseID", "1", "DatePurchased", "2024-03-01",
				"Currency", "" + user.getGlobalCurrencyId(), "BatchRefNo", "RM-1", "ItemsData", "41\n1\n10\n2\n0\nTom & Jerry's\n");
		QueryResult row = db.query("SELECT `ID_` FROM `stockintakes_rawm_b`");
		assertTrue(row.next(), reply);
		String page = render(new StockIntakePrinterServlet(), "BatchID", row.getString("ID_"));
		assertTrue(page.contains("Tom &amp; Jerry&#39;s"), page);
	}

	@Test
	void deletingAnIntakeLogsItsOwnQuantity() throws Exception {
		intake("INV-1", "2024-03-01", pen + "\n1\n10\n2\n3\npens");
		intake("INV-2", "2024-03-02", pen + "\n1\n5\n2\n3\nmore pens");
		String reply = render(new StockIntakeDeleteServlet2(), "rpMode", "4", "revert", "1", "ID", "" + intakeId(pen, "INV-2"));
		QueryResult row = db.query("SELECT `Event` FROM `act_log` WHERE `Event` LIKE '%Batch/Ref: INV-2' ORDER BY `ID` DESC");
		assertTrue(row.next(), reply);
		assertTrue(row.getString("Event").contains("Qty: 5.0 "), row.getString("Event"));
	}
}
