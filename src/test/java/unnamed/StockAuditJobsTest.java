package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** Products and stock: production requirements (create, use, use in bulk), production participants register, item images. */
public class StockAuditJobsTest {

	static final int UID = 947;
	static final String PASSWORD = "Secret#947";

	UserSession user;
	DbConnection db;
	MockHttpSession session;
	int flour;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":1:35:90:92:93:94:95:96:97:100:102:104:106:109:113:130:131:136:139:148:157:169:180:184:185:197:198:199:207:233:235:238:241:242:243:248:249:250:251:252:262:");
		for (String t : new String[] {"session", "products", "rawmaterials", "prodrequirements", "prodparticipans"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`Price`,`CPrice`) VALUES (11,'Blue Pen','PCS',2.5,1.5),(12,'Red Pen','PCS',3,2)");
		db.execute("INSERT INTO `rawmaterials` (`Name`,`Measure`,`Price`) VALUES ('Flour','KG',2)");
		flour = db.getLastInsertId();
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	private String render(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	/** items: id, type (1 product, 2 raw material), qty */
	private String require(String product, String baseQty, String items) throws Exception {
		return render(new ProdReqCreateServlet(), "rpMode", "4", "ProductID", product, "BaseQty", baseQty, "ItemsData", items);
	}

	@Test
	void requirementFormShowsItemNamesWithAnAmpersand() throws Exception {
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`Price`,`CPrice`) VALUES (13,'Pen & cap','PCS',1,0.5)");
		db.execute("INSERT INTO `rawmaterials` (`Name`,`Measure`,`Price`) VALUES ('Ink & dye','L',4)");
		int ink = db.getLastInsertId();
		require("11", "10", ink + "\n2\n1\n13\n1\n2");
		String form = render(new ProdReqCreateServlet(), "ProductID", "11");
		assertTrue(form.contains("<span>Ink &amp; dye</span>") && form.contains("<span>Pen &amp; cap</span>"), form);
	}

	@Test
	void createAndReplaceAProductionRequirement() throws Exception {
		String reply = require("11", "10", flour + "\n2\n4\n12\n1\n2");
		require("12", "2", flour + "\n2\n3");
		QueryResult row = db.query("SELECT * FROM `prodrequirements` WHERE `ProductID`=11");
		assertTrue(row.next(), reply);
		assertEquals(10.0, row.getDouble("BaseQty"));
		assertEquals("" + flour, row.getString("RIDs"));
		assertEquals(4.0, Double.parseDouble(row.getString("RQtys")));
		assertEquals("12", row.getString("PIDs"));
		String form = render(new ProdReqCreateServlet(), "ProductID", "11");
		assertTrue(form.contains("Blue Pen") && form.contains("Flour") && form.contains("Red Pen"), form);
		require("11", "5", flour + "\n2\n6");
		row = db.query("SELECT count(*) as `N`, max(`BaseQty`) as `B`, max(`PIDs`) as `P` FROM `prodrequirements` WHERE `ProductID`=11");
		row.next();
		assertEquals(1, row.getInt("N"));
		assertEquals(5.0, row.getDouble("B"));
		assertEquals("", row.getString("P"));
		reply = require("", "5", flour + "\n2\n6");
		assertTrue(reply.contains("Product not Selected"), reply);
		reply = require("12", "5", flour + "\n2\n0");
		assertTrue(reply.contains("Qty  not provided"), reply);
		row = db.query("SELECT `BaseQty` FROM `prodrequirements` WHERE `ProductID`=12");
		row.next();
		assertEquals(2.0, row.getDouble("BaseQty"));
	}

	@Test
	void useARequirementScalesQuantitiesAndCosts() throws Exception {
		require("11", "10", flour + "\n2\n4\n12\n1\n2");
		// target 25 of a base of 10: 10 kg flour at 2 and 5 red pens at a cost of 2
		String page = render(new ProdReqUseServlet(), "rpMode", "5", "ProductID", "11", "Qty", "25");
		assertTrue(page.contains("Flour") && page.contains("10.00  KG") && page.contains("5.00  PCS"), page);
		assertTrue(page.contains("value=\"12.00\"") && page.contains("value=\"30.00\""), page);
		page = render(new ProdReqUseServlet(), "rpMode", "5", "ProductID", "12", "Qty", "25");
		assertTrue(page.contains("No Production Requirement Entry"), page);
		page = render(new ProdReqUseServlet(), "rpMode", "5", "ProductID", "11", "Qty", "0");
		assertTrue(page.contains("Quantity not Provided") && !page.contains("Flour"), page);
	}

	@Test
	void useRequirementsInBulkSumsTheSharedMaterials() throws Exception {
		require("11", "10", flour + "\n2\n4");
		require("12", "2", flour + "\n2\n3\n11\n1\n1");
		// target 4 each: flour 1.6 + 6 = 7.6 kg costing 15.2, blue pens 2 costing 3
		String page = render(new ProdReqUseBulkServlet(), "rpMode", "1", "ProductIDs", "11,12", "Qty", "4");
		assertTrue(page.contains("7.6 KG") && page.contains("15.20") && page.contains("<td>2 PCS</td><td>USD 3.00</td>") && page.contains("18.20"), page);
		page = render(new ProdReqUseBulkServlet(), "rpMode", "1", "ProductIDs", "", "Qty", "4");
		assertTrue(page.contains("Product(s) not Selected") && !page.contains("Flour"), page);
	}

	@Test
	void registerProductionParticipants() throws Exception {
		String form = render(new ProdParticipantsRegisterServlet());
		assertTrue(form.contains("SIIDS") && form.contains("StaffIDS"), form);
		String reply = render(new ProdParticipantsRegisterServlet(), "rpMode", "4", "SIIDS", "41,42", "StaffIDS", UID + ",905");
		QueryResult row = db.query("SELECT count(*) as `N`, count(distinct `StockIntakeID`) as `S` FROM `prodparticipans` WHERE `RegisterdBy`=" + UID);
		row.next();
		assertEquals(4, row.getInt("N"), reply);
		assertEquals(2, row.getInt("S"));
		reply = render(new ProdParticipantsRegisterServlet(), "rpMode", "4", "SIIDS", "43", "StaffIDS", "");
		assertTrue(reply.contains("Form not filled completely"), reply);
		assertFalse(db.query("SELECT * FROM `prodparticipans` WHERE `StockIntakeID`=43").next());
	}

	@Test
	void generalStockCardPageShowsTheFiguresOfEachStock() throws Exception {
		for (String t : new String[] {"stocks", "stockintakes", "stockintakes_b", "stock_used", "stock_used_b", "warehouses", "suppliers"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (1,'Main store',1)");
		db.execute("INSERT INTO `suppliers` (`ID`,`CompanyName`,`ContactName`) VALUES (7,'Paper Mill Ltd','Ann')");
		String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
		render(new StockIntakeRegServlet2(), "rpMode", "4", "SupplierID", "7", "WareHouseID", "1", "DatePurchased", today,
				"Currency", "" + user.getGlobalCurrencyId(), "BatchRefNo", "INV-1", "ItemsData", "11\n1\n10\n2\n3\npens\n12\n1\n4\n5\n8\nink");
		QueryResult row = db.query("SELECT `ID` FROM `stocks` WHERE `PID`=11");
		row.next();
		render(new StockUsageRegServlet(), "rpMode", "4", "BatchRefNo", "USE-1", "DateTime", today + " 00:01", "ANotes", "office",
				"ItemsData", row.getInt("ID") + "\n1\n3\nfor the office");
		String page = render(new StockCardGeneralServlet2(), "rpMode", "1", "startDate", today, "stopDate", today);
		// blue pens: none before, 10 in, 3 out, 7 left at a cost of 2; red pens: 4 in at 5
		assertTrue(page.contains("Blue Pen</a>  </td><td>Main store</td><td>0 PCS</td><td>USD 0.00</td><td>10 PCS</td><td>3 PCS</td><td>7 PCS</td><td>USD 14.00</td>"), page);
		assertTrue(page.contains("Red Pen</a>  </td><td>Main store</td><td>0 PCS</td><td>USD 0.00</td><td>4 PCS</td><td>0 PCS</td><td>4 PCS</td><td>USD 20.00</td>"), page);
		assertTrue(page.contains("Sum (Closing Stock Balance): 11.00") && page.contains("Sum (Closing Stock Value): USD 34.00"), page);
	}

	@Test
	void itemImagesAreServedFromTheProductsFolder() throws Exception {
		user.config.setProperty("ClientResPath", new java.io.File("target/clientres").getAbsolutePath());
		java.nio.file.Path dir = java.nio.file.Path.of(user.config.getProperty("ClientResPath"), "products");
		java.nio.file.Files.createDirectories(dir);
		java.nio.file.Files.writeString(dir.resolve("pen947.png"), "pen picture");
		MockHttpServletRequest get = TestSupport.request(session);
		get.setPathInfo("/pen947.png");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new ItemImageServlet().renderPage(get, response, db, user);
		assertEquals("pen picture", response.getContentAsString());
		get.setPathInfo("/none947.png");
		response = new MockHttpServletResponse();
		new ItemImageServlet().renderPage(get, response, db, user);
		assertEquals(404, response.getStatus());
	}
}
