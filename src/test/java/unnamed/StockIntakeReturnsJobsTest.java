package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.ServletRegistration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/** Products and stock: returns inward and outward (register, view, delete), intake edit by batch. */
public class StockIntakeReturnsJobsTest {

	static final int UID = 906;
	static final String PASSWORD = "Secret#406";

	UserSession user;
	DbConnection db;
	MockHttpSession session;
	int pen = 11;
	int ink = 12;

	/** the servlet context as the container gives it: pages that call another page by its URL find its class */
	static final MockServletContext CONTEXT = new MockServletContext() {
		@Override
		public Map<String, ? extends ServletRegistration> getServletRegistrations() {
			return Map.of("Sales_JournalWrite", registration(JournalWriteServlet.class), "Cust_TransRevert6", registration(JournalRevertServlet.class));
		}
	};

	static ServletRegistration registration(Class<?> servlet) {
		return (ServletRegistration) Proxy.newProxyInstance(StockIntakeReturnsJobsTest.class.getClassLoader(), new Class<?>[] {ServletRegistration.class},
				(proxy, method, args) -> method.getName().equals("getClassName") ? servlet.getName() : null);
	}

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession(CONTEXT);
		TestSupport.createUser(db, UID, PASSWORD, ":90:92:93:94:96:97:100:102:104:106:109:113:134:135:136:139:140:141:157:180:184:185:197:198:199:207:235:238:241:243:248:249:250:251:252:262:");
		for (String t : new String[] {"session", "stocks", "stockintakes", "stockintakes_b", "stockintakes_d", "stockintakes_b_d",
				"stocks_returned", "products", "warehouses", "suppliers", "supp_journals", "customers", "journals"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (1,'Main store',1)");
		db.execute("INSERT INTO `suppliers` (`ID`,`CompanyName`,`ContactName`) VALUES (7,'Paper Mill Ltd','Ann')");
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`LastName`,`CompanyName`,`CurrentBal`,`CanReceiveSMS`,`CanReceiveEmail`) VALUES (21,'Bob','Buyer','Bob Shop',0,0,0)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`) VALUES (11,'Blue Pen','PCS'),(12,'Ink Pot','PCS')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`UnitCostPrice`,`SellingPrice`,`Currency`,`SupplierID`) VALUES (31,11,1,10,2,3,"
				+ user.getGlobalCurrencyId() + ",7)");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	private String render(ApplicationServlet page, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(CONTEXT, "POST", "/page");
		MockHttpServletRequest form = TestSupport.form(session, user, params);
		request.setSession(session);
		request.addHeader("User-Agent", "JUnit");
		request.setAttribute("SessionID", session.getId());
		request.setParameters(form.getParameterMap());
		return TestSupport.render(page, request, db, user);
	}

	private double units(int product) throws Exception {
		QueryResult row = db.query("SELECT `UnitsInStock` FROM `stocks` WHERE `PID`=" + product + " AND `WID`=1");
		return row.next() ? row.getDouble("UnitsInStock") : -1;
	}

	/** a return inward of the customer; items: product id, qty, unit cost, unit sold price, notes */
	private String returnInward(String ref, String items) throws Exception {
		String cur = "" + user.getGlobalCurrencyId();
		return render(new StockIntakeReturnInwardServlet(), "rpMode", "4", "CustomerID", "21", "WareHouseID", "1", "DatePurchased", "2024-04-01",
				"Currency", cur, "ToGCRate" + cur, "1", "BatchRefNo", ref, "ItemsData", items);
	}

	private int batchId(String ref) throws Exception {
		QueryResult row = db.query("SELECT `ID_` FROM `stockintakes_b` WHERE `BatchRefNo`='" + ref + "'");
		return row.next() ? row.getInt("ID_") : 0;
	}

	private int intakeId(int product, String ref) throws Exception {
		QueryResult row = db.query("SELECT `stockintakes`.`ID` FROM `stockintakes` JOIN `stockintakes_b` ON `ID_`=`BatchID`"
				+ " WHERE `ProductID`=" + product + " AND `BatchRefNo`='" + ref + "'");
		return row.next() ? row.getInt("ID") : 0;
	}

	private double customerBalance() throws Exception {
		QueryResult row = db.query("SELECT `CurrentBal` FROM `customers` WHERE `ID`=21");
		row.next();
		return row.getDouble("CurrentBal");
	}

	@Test
	void registerReturnsInward() throws Exception {
		String reply = returnInward("RI-1", pen + "\n2\n2\n3\nbroken box\n" + ink + "\n1\n5\n8\nwrong colour");
		assertEquals(12.0, units(pen), reply);
		assertEquals(1.0, units(ink), reply);
		reply = returnInward("RI-2", pen + "\n1\n2\n3\nleaking");
		assertEquals(13.0, units(pen), reply);
		QueryResult row = db.query("SELECT `SupplierID`, `Isreturned`, `PurchaseAmount`, `JournalID` FROM `stockintakes_b` WHERE `BatchRefNo`='RI-1'");
		assertTrue(row.next(), reply);
		assertEquals(21, row.getInt("SupplierID"));
		assertEquals(1, row.getInt("Isreturned"));
		assertEquals(14.0, row.getDouble("PurchaseAmount"), 0.001);
		// the customer is credited with the selling value of what came back
		assertTrue(row.getInt("JournalID") > 0);
		assertEquals(17.0, customerBalance(), 0.001);
	}

	@Test
	void returnInwardWithoutCustomerIsRefused() throws Exception {
		String cur = "" + user.getGlobalCurrencyId();
		String reply = render(new StockIntakeReturnInwardServlet(), "rpMode", "4", "CustomerID", "", "WareHouseID", "1", "DatePurchased", "2024-04-01",
				"Currency", cur, "ToGCRate" + cur, "1", "ItemsData", pen + "\n2\n2\n3\nbox");
		assertTrue(reply.contains("not Selected"), reply);
		assertEquals(10.0, units(pen));
		assertFalse(db.query("SELECT `ID_` FROM `stockintakes_b`").next());
	}

	@Test
	void viewAndPrintReturnsInward() throws Exception {
		returnInward("RI-1", pen + "\n2\n2\n3\nbroken box");
		returnInward("RI-2", ink + "\n1\n5\n8\nwrong colour");
		String page = render(new StockIntakeReturnInwardView(), "rpMode", "1", "startDate", "2000-01-01", "stopDate", "2099-01-01");
		assertTrue(page.contains("RI-1") && page.contains("RI-2") && page.contains("Bob Buyer"), page);
		page = render(new StockIntakeReturnInwardView(), "rpMode", "1", "startDate", "2000-01-01", "stopDate", "2099-01-01", "Product", "Ink");
		assertTrue(page.contains("RI-2"), page);
		assertFalse(page.contains("RI-1"), page);
		page = render(new StockIntakeReturnInwardPrinterServlet(), "BatchID", "" + batchId("RI-1"));
		assertTrue(page.contains("RI-1") && page.contains("Blue Pen") && page.contains("21 : Bob Buyer"), page);
	}

	@Test
	void deleteReturnInwardItemAndBatch() throws Exception {
		returnInward("RI-1", pen + "\n2\n2\n3\nbroken box\n" + ink + "\n1\n5\n8\nwrong colour");
		returnInward("RI-2", pen + "\n1\n2\n3\nleaking");
		int id = intakeId(pen, "RI-2");
		String page = render(new StockIntakeReturnInwardDelServlet(), "ID", "" + id);
		assertTrue(page.contains("RI-2") && page.contains("Blue Pen"), page);
		String reply = render(new StockIntakeReturnInwardDelServlet(), "rpMode", "4", "revert", "1", "ID", "" + id);
		assertEquals(12.0, units(pen), reply);
		assertFalse(db.query("SELECT `ID_` FROM `stockintakes_b` WHERE `BatchRefNo`='RI-2'").next(), reply);
		int batch = batchId("RI-1");
		reply = render(new StockIntakeReturnInwardDelBatchServlet(), "rpMode", "4", "revert", "1", "BatchID", "" + batch);
		assertEquals(10.0, units(pen), reply);
		assertEquals(0.0, units(ink), reply);
		assertTrue(db.query("SELECT `ID_` FROM `stockintakes_b_d` WHERE `ID_`=" + batch).next(), reply);
		// the customer's credit of the batch is reverted
		assertEquals(3.0, customerBalance(), 0.001, reply);
	}

	@Test
	void deletingAReturnInwardAlreadySoldIsRefused() throws Exception {
		returnInward("RI-1", ink + "\n3\n5\n8\nwrong colour");
		db.execute("UPDATE `stocks` SET `UnitsInStock`=1 WHERE `PID`=" + ink);
		String reply = render(new StockIntakeReturnInwardDelServlet(), "rpMode", "4", "revert", "1", "ID", "" + intakeId(ink, "RI-1"));
		assertTrue(reply.contains("has been sold"), reply);
		assertEquals(1.0, units(ink));
		assertTrue(db.query("SELECT `ID_` FROM `stockintakes_b` WHERE `BatchRefNo`='RI-1'").next());
	}

	private String returnOutward(String qty, String notes) throws Exception {
		return render(new StockIntakeReturnOutward(), "rpMode", "4", "revert", "1", "ID", "31", "NewQty", qty, "Notes", notes);
	}

	@Test
	void registerViewAndDeleteReturnsOutward() throws Exception {
		String form = render(new StockIntakeReturnOutward(), "ID", "31");
		assertTrue(form.contains("Blue Pen") && form.contains("Paper Mill Ltd"), form);
		String reply = returnOutward("3", "cracked");
		assertEquals(7.0, units(pen), reply);
		reply = returnOutward("2", "faded");
		assertEquals(5.0, units(pen), reply);
		QueryResult row = db.query("SELECT count(*) as `N`, sum(`Qty`*`UnitCostPrice`) as `A` FROM `stocks_returned` WHERE `SupplierID`=7");
		row.next();
		assertEquals(2, row.getInt("N"));
		assertEquals(10.0, row.getDouble("A"), 0.001);
		String page = render(new StockIntakeReturnOutwardView(), "rpMode", "1", "startDate", "2000-01-01", "stopDate", "2099-01-01");
		assertTrue(page.contains("cracked") && page.contains("faded") && page.contains("Paper Mill Ltd"), page);
		row = db.query("SELECT `ID` FROM `stocks_returned` WHERE `Remarks`='cracked'");
		row.next();
		int id = row.getInt("ID");
		page = render(new StockIntakeReturnOutwardDel(), "ID", "" + id);
		assertTrue(page.contains("cracked") && page.contains("Blue Pen"), page);
		reply = render(new StockIntakeReturnOutwardDel(), "rpMode", "4", "revert", "1", "ID", "" + id);
		assertEquals(8.0, units(pen), reply);
		assertFalse(db.query("SELECT `ID` FROM `stocks_returned` WHERE `ID`=" + id).next(), reply);
	}

	@Test
	void returningOutwardMoreThanInStockIsRefused() throws Exception {
		String reply = returnOutward("11", "too many");
		assertTrue(reply.contains("exceeds the units in stock"), reply);
		assertEquals(10.0, units(pen));
		assertFalse(db.query("SELECT `ID` FROM `stocks_returned`").next());
	}

	@Test
	void editIntakeBatch() throws Exception {
		String cur = "" + user.getGlobalCurrencyId();
		render(new StockIntakeRegServlet2(), "rpMode", "4", "SupplierID", "7", "WareHouseID", "1", "DatePurchased", "2024-03-01", "Currency", cur,
				"BatchRefNo", "INV-1", "ItemsData", pen + "\n1\n5\n2\n3\npens\n" + ink + "\n1\n4\n5\n8\nink");
		assertEquals(15.0, units(pen));
		int batch = batchId("INV-1");
		String form = render(new StockIntakeEditBatchServlet(), "BatchID", "" + batch);
		assertTrue(form.contains("Paper Mill Ltd") && form.contains("INV-1"), form);
		// items: product id, measure factor, qty, cost price, selling price, notes
		String reply = render(new StockIntakeEditBatchServlet(), "rpMode", "5", "BatchID", "" + batch, "BatchRefNo", "INV-1", "SupplierID", "7",
				"WareHouseID", "1", "DatePurchased", "2024-03-02", "Currency", cur, "ToGCRate" + cur, "1",
				"ItemsData", pen + "\n1\n8\n2\n3\npens");
		assertEquals(18.0, units(pen), reply);
		assertEquals(0.0, units(ink), reply);
		QueryResult row = db.query("SELECT `ID_`, `DatePurchased`, `PurchaseAmount` FROM `stockintakes_b` WHERE `BatchRefNo`='INV-1'");
		assertTrue(row.next(), reply);
		assertEquals(batch, row.getInt("ID_"));
		assertEquals("2024-03-02", row.getString("DatePurchased"));
		assertEquals(16.0, row.getDouble("PurchaseAmount"), 0.001);
		row = db.query("SELECT count(*) as `N` FROM `stockintakes` WHERE `BatchID`=" + batch);
		row.next();
		assertEquals(1, row.getInt("N"), reply);
	}

	@Test
	void batchDeleteWhoseCreditCannotBeRevertedIsRefused() throws Exception {
		returnInward("RI-1", pen + "\n2\n2\n3\nbroken box");
		// the customer's credit was written 60 days ago, past the days in which a journal may be reverted
		db.execute("UPDATE `journals` SET `DateTime`=UTC_DATE() - INTERVAL 60 DAY");
		user.setSetting("JournalRevertionLimit", "30");
		String reply = render(new StockIntakeReturnInwardDelBatchServlet(), "rpMode", "4", "revert", "1", "BatchID", "" + batchId("RI-1"));
		db.close(); // as the request ends
		assertTrue(batchId("RI-1") > 0, reply);
		assertEquals(12.0, units(pen), reply);
		assertEquals(6.0, customerBalance(), 0.001, reply);
	}

	@Test
	void qrCodesOfAnEmptyWarehouseAreNone() throws Exception {
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (2,'Annex',1)");
		String page = render(new StocksViewExportQRCode(), "WID", "2");
		assertFalse(page.contains("makeCode("), page);
	}

	@Test
	void qrCodesOfAUserBoundToALocationLeaveOutAnotherLocationsWarehouse() throws Exception {
		db.execute("UPDATE `users` SET `Access`=replace(`Access`,':102:',':103:') WHERE `UID`=" + UID);
		TestSupport.login(session, db, user, UID, PASSWORD);
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (2,'Branch store',2)");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`UnitCostPrice`,`SellingPrice`,`Currency`,`SupplierID`) VALUES (32,12,2,4,2,3,"
				+ user.getGlobalCurrencyId() + ",7)");
		String page = render(new StocksViewExportQRCode(), "WID", "2");
		assertFalse(page.contains("makeCode("), page);
		page = render(new StocksViewExportQRCode(), "WID", "1");
		assertTrue(page.contains("31:10"), page);
	}

	@Test
	void qrCodesOfAProductWithAnApostropheStayAValidScript() throws Exception {
		db.execute("UPDATE `products` SET `Name`='O''Neil Pen' WHERE `ID`=11");
		String page = render(new StocksViewExportQRCode(), "WID", "1");
		assertTrue(page.contains("makeCode('|1,31:10:O\\'Neil Pen|')"), page);
	}

	@Test
	void salesControlReportOfProductsNoLongerThereIsEmpty() throws Exception {
		db.execute("UPDATE `users` SET `Access`=concat(`Access`,'148:') WHERE `UID`=" + UID);
		TestSupport.login(session, db, user, UID, PASSWORD);
		render(new StockIntakeRegServlet2(), "rpMode", "4", "SupplierID", "7", "WareHouseID", "1", "DatePurchased", "2024-03-01", "Currency", "" + user.getGlobalCurrencyId(),
				"BatchRefNo", "INV-1", "ItemsData", pen + "\n1\n5\n2\n3\npens");
		String page = render(new StockSalesControlReportServlet(), "rpMode", "1", "ProductID", "99", "startDate", "2024-01-01", "stopDate", "2099-01-01");
		assertTrue(page.contains("Total Qty Stock-Intaked</td>"), page);
	}

	/** an intake into stock 51 of raw material 41 ('Flour') in batch 61 from supplier 7, now named Tom & Jerry's; the user may view raw materials */
	private void rawIntake(String notes) throws Exception {
		db.execute("UPDATE `users` SET `Access`=concat(`Access`,'124:165:') WHERE `UID`=" + UID);
		TestSupport.login(session, db, user, UID, PASSWORD);
		for (String t : new String[] {"rawmaterials", "stocks_rawm", "stocks_rawm_returned", "stockintakes_rawm", "stockintakes_rawm_b"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("UPDATE `suppliers` SET `CompanyName`='Tom & Jerry''s' WHERE `ID`=7");
		db.execute("INSERT INTO `rawmaterials` (`ID`,`Name`,`Measure`) VALUES (41,'Flour','KG')");
		db.execute("INSERT INTO `stocks_rawm` (`ID`,`RID`,`WID`,`UnitsInStock`,`SupplierID`) VALUES (51,41,1,5,7)");
		db.execute("INSERT INTO `stockintakes_rawm_b` (`ID_`,`BatchRefNo`,`SupplierID`,`WareHouseID`,`DatePurchased`,`UserID`,`DateRegistered`,`DateRegistered_`)"
				+ " VALUES (61,'RM-1',7,1,'2024-03-01'," + UID + ",UTC_DATE(),UTC_TIME())");
		db.execute("INSERT INTO `stockintakes_rawm` (`BatchID`,`RawMaterialID`,`StockID`,`Notes`,`Qty`) VALUES (61,41,51,'" + ApplicationHelper.escapeSql(notes) + "',5)");
	}

	@Test
	void namesAndNotesWithQuotesKeepTheXmlAndJsonReadable() throws Exception {
		rawIntake("5\" bags, \"dry\"");
		String xml = render(new StockIntakeView(), "rpMode", "2");
		org.w3c.dom.Element result = (org.w3c.dom.Element) javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new java.io.StringReader(xml))).getElementsByTagName("Result").item(0);
		assertEquals("Tom & Jerry's", result.getAttribute("SupplierName"), xml);
		assertEquals("5\" bags, \"dry\"", result.getAttribute("Notes"), xml);
		db.execute("UPDATE `products` SET `Measure`='12\" roll' WHERE `ID`=" + pen);
		String json = render(new StocksViewServlet(), "rpMode", "3");
		assertEquals(" 12\" roll", new org.json.JSONObject(json).getJSONArray("records").getJSONObject(0).getString("Measure"), json);
	}

	@Test
	void namesAndNotesWithAnAmpersandShowAsWritten() throws Exception {
		rawIntake("for Tom & Jerry's");
		String page = render(new StockIntakeView(), "rpMode", "1", "startDate", "2000-01-01", "stopDate", "2099-01-01");
		assertTrue(page.contains(">Tom &amp; Jerry&#39;s</a>") && page.contains("<td>for Tom &amp; Jerry&#39;s</td>"), page);
		db.execute("INSERT INTO `stocks_rawm_returned` (`ID`,`SupplierID`,`StockID`,`Qty`,`Remarks`) VALUES (71,7,51,2,'torn')");
		page = render(new StockReturnOutwardDelServlet(), "ID", "71");
		assertTrue(page.contains("<td>Tom &amp; Jerry&#39;s</td>"), page);
		assertTrue(render(new StockReturnOutwardServlet(), "ID", "51").contains("7 : Tom &amp; Jerry&#39;s</td>"));
		assertTrue(render(new StockIntakeReturnOutward(), "ID", "31").contains("7 : Tom &amp; Jerry&#39;s</td>"));
		returnInward("RI-1", pen + "\n2\n2\n3\nfor Tom & Jerry's");
		page = render(new StockIntakeReturnInwardPrinterServlet(), "BatchID", "" + batchId("RI-1"));
		assertTrue(page.contains("Blue Penfor Tom &amp; Jerry&#39;s</td>"), page);
	}
}
