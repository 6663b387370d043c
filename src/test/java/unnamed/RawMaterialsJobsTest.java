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
		TestSupport.createUser(db, UID, PASSWORD, ":35:120:121:122:123:124:125:126:127:128:129:130:243:");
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
}
