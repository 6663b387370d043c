package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;

/** Products and stock: bulk adjustments and their reverts, bins, bulk transfers, production requirements, pickers, barcodes, fresh stock import. */
public class StockAdjustProductsJobsTest {

	static final int UID = 924;
	static final String PASSWORD = "Secret#924";
	static final String ACCESS = ":1:35:90:94:95:97:100:102:104:130:131:169:197:233:238:241:242:243:";

	UserSession user;
	DbConnection db;
	MockHttpSession session;
	int blue;
	int red;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ACCESS);
		for (String t : new String[] {"session", "stocks", "stocks_adj", "stocktransfer", "products", "products_cust", "warehouses", "suppliers",
				"stockintakes", "stockintakes_b", "rawmaterials", "rawmaterials_cust", "stocks_rawm", "stocks_adj_rawm", "stocks_rawm_bin",
				"prodrequirements", "prodparticipans"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (1,'Main store',1),(2,'Shop',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`Barcode`,`Price`,`CPrice`) VALUES (11,'Blue Pen','PCS','BP100',2.5,1.5),(12,'Red Pen','PCS','RP200',3,2)");
		blue = stock(11, 1, 10);
		red = stock(12, 1, 10);
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	private int stock(int product, int warehouse, double units) throws Exception {
		db.execute("INSERT INTO `stocks` (`PID`,`WID`,`UnitsInStock`,`UnitCostPrice`,`SellingPrice`,`Currency`,`ToGCRate`,`SupplierID`) VALUES ("
				+ product + "," + warehouse + "," + units + ",1.5,2.5,1,1,0)");
		return db.getLastInsertId();
	}

	private String render(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	private double units(String table, int id) throws Exception {
		QueryResult row = db.query("SELECT `UnitsInStock` FROM `" + table + "` WHERE `ID`=" + id);
		return row.next() ? row.getDouble("UnitsInStock") : -1;
	}

	private String bulkAdjust(ApplicationServlet page, String remarks, int[] ids, String[] qtys, String[] types) throws Exception {
		MockHttpServletRequest request = TestSupport.form(session, user, "rpMode", "4", "WareHouseID", "1", "Remarks", remarks);
		for (int i = 0; i < ids.length; i++) {
			request.addParameter("SUID[]", "" + ids[i]);
			request.addParameter("Qty[]", qtys[i]);
			request.addParameter("Type[]", types[i]);
		}
		return TestSupport.render(page, request, db, user);
	}

	@Test
	void bulkAdjustListsTheWarehouseAndChangesEachStock() throws Exception {
		String list = render(new StockAdjBulkServlet(), "rpMode", "1", "WareHouseID", "1", "scriptname", "x");
		assertTrue(list.contains("Blue Pen") && list.contains("Red Pen") && list.contains("BP100"), list);
		String reply = bulkAdjust(new StockAdjBulkServlet(), "stock count", new int[] {blue, red}, new String[] {"5", "3"}, new String[] {"0", "1"});
		assertEquals(15.0, units("stocks", blue), reply);
		assertEquals(7.0, units("stocks", red));
		QueryResult adj = db.query("SELECT count(*) as `N`, sum(`Qty`) as `Q` FROM `stocks_adj` WHERE `Remarks`='stock count'");
		adj.next();
		assertEquals(2, adj.getInt("N"));
		assertEquals(8.0, adj.getDouble("Q"));
	}

	@Test
	void bulkAdjustListsAProductWithAnAmpersandAsText() throws Exception {
		db.execute("UPDATE `products` SET `Name`='Pen & Cap' WHERE `ID`=11");
		String list = render(new StockAdjBulkServlet(), "rpMode", "1", "WareHouseID", "1", "scriptname", "x");
		assertTrue(list.contains("Pen &amp; Cap") && !list.contains("Pen & Cap"), list);
	}

	@Test
	void bulkAdjustBelowZeroOrWithoutRemarksIsRefused() throws Exception {
		String reply = bulkAdjust(new StockAdjBulkServlet(), "lost", new int[] {red}, new String[] {"12"}, new String[] {"1"});
		assertTrue(reply.contains("does not have up to the specified Quantity"), reply);
		reply = bulkAdjust(new StockAdjBulkServlet(), "", new int[] {red}, new String[] {"2"}, new String[] {"0"});
		assertTrue(reply.contains("Remarks not provided"), reply);
		assertEquals(10.0, units("stocks", red));
		assertFalse(db.query("SELECT * FROM `stocks_adj`").next());
	}

	@Test
	void deletingAnAdjustmentRevertsTheStock() throws Exception {
		bulkAdjust(new StockAdjBulkServlet(), "found", new int[] {blue, red}, new String[] {"4", "6"}, new String[] {"0", "1"});
		QueryResult row = db.query("SELECT `ID` FROM `stocks_adj` WHERE `StockID`=" + red);
		row.next();
		int adj = row.getInt("ID");
		String form = render(new StockAdjDelServlet(), "ID", "" + adj);
		assertTrue(form.contains("Red Pen"), form);
		render(new StockAdjDelServlet(), "rpMode", "4", "revert", "1", "ID", "" + adj);
		assertEquals(10.0, units("stocks", red), user.getErrorMessage());
		assertEquals(14.0, units("stocks", blue));
		assertFalse(db.query("SELECT * FROM `stocks_adj` WHERE `ID`=" + adj).next());
		String reply = render(new StockAdjDelServlet(), "rpMode", "4", "revert", "1", "ID", "");
		assertTrue(reply.contains("Adjustment Stock Record Not Found"), reply);
		assertEquals(14.0, units("stocks", blue));
	}

	private int rawStock(String name, double units) throws Exception {
		db.execute("INSERT INTO `rawmaterials` (`Name`,`Measure`,`Price`) VALUES ('" + name + "','KG',2)");
		int material = db.getLastInsertId();
		db.execute("INSERT INTO `stocks_rawm` (`RID`,`WID`,`UnitsInStock`,`UnitCostPrice`,`Currency`,`ToGCRate`,`SupplierID`) VALUES (" + material + ",1," + units + ",2,1,1,0)");
		return db.getLastInsertId();
	}

	@Test
	void rawMaterialBulkAdjustAndItsRevert() throws Exception {
		int flour = rawStock("Flour", 50);
		int sugar = rawStock("Sugar", 20);
		String list = render(new BulkStockAdjustServlet(), "rpMode", "1", "WareHouseID", "1", "scriptname", "x");
		assertTrue(list.contains("Flour") && list.contains("Sugar"), list);
		String reply = bulkAdjust(new BulkStockAdjustServlet(), "recount", new int[] {flour, sugar}, new String[] {"8", "5"}, new String[] {"1", "0"});
		assertEquals(42.0, units("stocks_rawm", flour), reply);
		assertEquals(25.0, units("stocks_rawm", sugar));
		QueryResult row = db.query("SELECT `ID` FROM `stocks_adj_rawm` WHERE `StockID`=" + flour);
		assertTrue(row.next());
		int adj = row.getInt("ID");
		String form = render(new StockAdjustDeleteServlet(), "ID", "" + adj);
		assertTrue(form.contains("Flour") && form.contains("recount"), form);
		render(new StockAdjustDeleteServlet(), "rpMode", "4", "revert", "1", "ID", "" + adj);
		assertEquals(50.0, units("stocks_rawm", flour), user.getErrorMessage());
		assertFalse(db.query("SELECT * FROM `stocks_adj_rawm` WHERE `ID`=" + adj).next());
		assertEquals(25.0, units("stocks_rawm", sugar));
	}

	@Test
	void rawMaterialBinViewListsAndFiltersTheBin() throws Exception {
		int flour = rawStock("Flour", 50);
		int sugar = rawStock("Sugar", 20);
		db.execute("INSERT INTO `stocks_rawm_bin` (`StockID`,`DateTime`,`Qty`,`UnitCostPrice`,`Currency`,`Remarks`,`UserID`) VALUES ("
				+ flour + ",UTC_TIMESTAMP(),6,2,1,'damp'," + UID + "),(" + sugar + ",UTC_TIMESTAMP(),3,2,1,'ants'," + UID + ")");
		String page = render(new StocksBinViewServlet(), "rpMode", "1", "DateObject", "-1");
		assertTrue(page.contains("Flour") && page.contains("Sugar") && page.contains("damp"), page);
		page = render(new StocksBinViewServlet(), "rpMode", "1", "DateObject", "-1", "Remarks", "ant");
		assertTrue(page.contains("Sugar") && !page.contains("Flour"), page);
	}

	@Test
	void bulkTransferMovesEachRowAndRefusesMoreThanTheStock() throws Exception {
		String reply = render(new StockTransferBulkServlet2(), "rpMode", "4", "WareHouseID", "1", "DestWareHouseID", "2", "Remarks", "to shop",
				"ItemsData", blue + "\n1\n4\n" + red + "\n2\n3");
		assertEquals(6.0, units("stocks", blue), reply);
		assertEquals(4.0, units("stocks", red));
		QueryResult row = db.query("SELECT sum(`UnitsInStock`) as `U`, count(*) as `N` FROM `stocks` WHERE `WID`=2");
		row.next();
		assertEquals(2, row.getInt("N"));
		assertEquals(10.0, row.getDouble("U"));
		assertTrue(db.query("SELECT * FROM `stocktransfer` WHERE `SSID`=" + red + " AND `Qty`=6").next());
		reply = render(new StockTransferBulkServlet2(), "rpMode", "4", "WareHouseID", "1", "DestWareHouseID", "2", "Remarks", "again",
				"ItemsData", blue + "\n1\n7");
		assertTrue(reply.contains("does not have up to the specified quantity"), reply);
		assertEquals(6.0, units("stocks", blue));
	}

	@Test
	void productionRequirementsViewAndViewAll() throws Exception {
		int flour = rawStock("Flour", 50);
		QueryResult r = db.query("SELECT `RID` FROM `stocks_rawm` WHERE `ID`=" + flour);
		r.next();
		db.execute("INSERT INTO `prodrequirements` (`ProductID`,`BaseQty`,`RIDs`,`RQtys`,`PIDs`,`PQtys`,`UserID`,`DateTime`) VALUES"
				+ " (11,10,'" + r.getInt("RID") + "','4','12','2'," + UID + ",UTC_TIMESTAMP()),(12,5,'','','11','1'," + UID + ",UTC_TIMESTAMP())");
		String page = render(new ProdReqViewServlet(), "rpMode", "1");
		assertTrue(page.contains("Blue Pen") && page.contains("Red Pen"), page);
		page = render(new ProdReqViewServlet(), "rpMode", "1", "Name", "Blue");
		assertTrue(page.contains("Blue Pen") && !page.contains("Red Pen"), page);
		page = render(new ProdReqViewAllServlet(), "rpMode", "1", "ProductID", "11");
		// 4 kg flour at 2 and 2 red pens at a cost of 2
		assertTrue(page.contains("Flour") && page.contains("Red Pen") && page.contains("12.00"), page);
	}

	@Test
	void productionRequirementsSearchTakesANameAsText() throws Exception {
		String form = render(new ProdReqViewServlet());
		int at = form.indexOf("name=\"Name\"");
		assertTrue(at > 0, form);
		String input = form.substring(form.lastIndexOf("<input", at), form.indexOf(">", at));
		assertFalse(input.contains("number"), input);
	}

	@Test
	void productionRequirementsShowAnAmpersandNameAsWritten() throws Exception {
		db.execute("UPDATE `products` SET `Name`='Salt & Pepper' WHERE `ID`=12");
		int salt = rawStock("Flour & Salt", 50);
		QueryResult r = db.query("SELECT `RID` FROM `stocks_rawm` WHERE `ID`=" + salt);
		r.next();
		db.execute("INSERT INTO `prodrequirements` (`ProductID`,`BaseQty`,`RIDs`,`RQtys`,`PIDs`,`PQtys`,`UserID`,`DateTime`) VALUES"
				+ " (11,10,'" + r.getInt("RID") + "','4','12','2'," + UID + ",UTC_TIMESTAMP()),(12,5,'','','11','1'," + UID + ",UTC_TIMESTAMP())");
		String page = render(new ProdReqViewAllServlet(), "rpMode", "1", "ProductID", "11");
		assertTrue(page.contains("Flour &amp; Salt") && page.contains("Salt &amp; Pepper") && !page.contains("Salt & Pepper"), page);
		page = render(new ProdReqViewServlet(), "rpMode", "1");
		assertTrue(page.contains("Salt &amp; Pepper") && !page.contains("Salt & Pepper"), page);
		page = render(new ProdReqUseServlet(), "rpMode", "4", "ProductID", "11", "Qty", "20");
		assertTrue(page.contains("Flour &amp; Salt") && page.contains("Salt &amp; Pepper") && !page.contains("Salt & Pepper"), page);
		page = render(new ProdReqUseServlet(), "rpMode", "4", "ProductID", "12", "Qty", "5");
		assertTrue(page.contains("Salt &amp; Pepper") && !page.contains("Salt & Pepper"), page);
	}

	@Test
	void productionRequirementsShowAnAmpersandUnitAsWritten() throws Exception {
		db.execute("UPDATE `products` SET `Measure`='PC&BX' WHERE `ID`=11");
		db.execute("INSERT INTO `prodrequirements` (`ProductID`,`BaseQty`,`RIDs`,`RQtys`,`PIDs`,`PQtys`,`UserID`,`DateTime`) VALUES"
				+ " (11,10,'','','12','2'," + UID + ",UTC_TIMESTAMP())");
		String page = render(new ProdReqViewServlet(), "rpMode", "1");
		assertTrue(page.contains("<td>PC&amp;BX</td>"), page);
		page = render(new ProdReqViewServlet(), "rpMode", "2");
		assertTrue(page.contains("Measure=\"PC&amp;BX\""), page);
	}

	@Test
	void productPickerFindsByNameAndByBarcode() throws Exception {
		String page = render(new ProductPopServlet(), "rpMode", "1", "Name", "Blue");
		assertTrue(page.contains("Blue Pen") && !page.contains("Red Pen"), page);
		page = render(new ProductPopServlet(), "rpMode", "2", "BarcodePID", "RP200");
		assertTrue(page.contains("Red Pen") && !page.contains("Blue Pen"), page);
		page = render(new ProductPopServlet(), "rpMode", "2", "BarcodePID", "11");
		assertTrue(page.contains("Blue Pen") && !page.contains("Red Pen"), page);
	}

	@Test
	void barcodePrintListsTheStocksWithTheirBarcodes() throws Exception {
		String form = render(new BarcodePrintServlet2());
		assertTrue(form.contains("Barcode"), form);
		String page = render(new BarcodePrintServlet2(), "rpMode", "1");
		assertTrue(page.contains("Blue Pen") && page.contains("BP100") && page.contains("RP200"), page);
		page = render(new BarcodePrintServlet2(), "rpMode", "1", "Name", "Red");
		assertTrue(page.contains("RP200") && !page.contains("BP100"), page);
	}

	@Test
	void wholesaleRatesAreSavedByTheAdministrator() throws Exception {
		TestSupport.createUser(db, 1, PASSWORD, ACCESS);
		db.execute("DELETE FROM `session`");
		TestSupport.login(session, db, user, 1, PASSWORD);
		String form = render(new StockPriceWSaleEditServlet(), "ID", "" + blue);
		assertTrue(form.contains("SDiscount") && form.contains("Blue Pen"), form);
		render(new StockPriceWSaleEditServlet(), "rpMode", "5", "ID", "" + blue, "PID", "11", "SDiscount", "10:5%,50:10%", "save2", "1");
		QueryResult row = db.query("SELECT `SDiscount` FROM `stocks` WHERE `ID`=" + blue);
		row.next();
		assertEquals("10:5%,50:10%", row.getString("SDiscount"), user.getErrorMessage());
	}

	@Test
	void freshStockImportRegistersProductsAndTakesInTheirStock() throws Exception {
		db.execute("INSERT INTO `suppliers` (`ID`,`CompanyName`,`ContactName`) VALUES (7,'Paper Mill Ltd','Ann')");
		String csv = "Item,Units,Cost,Sell,Code,UOM,Level\nGreen Pen,12,1,2,GP1,pcs,3\nStapler,0,4,6,ST1,pcs,1\n";
		MockHttpServletRequest upload = TestSupport.form(session, user, "rpMode", "4", "step", "1", "rowheader", "1", "Delimiter", ",");
		upload.setContentType("multipart/form-data; boundary=x");
		upload.addPart(new MockPart("file_csv", "data.csv", csv.getBytes("UTF-8")));
		String reply = TestSupport.render(new FreshProductStockImportServlet(), upload, db, user);
		reply += render(new FreshProductStockImportServlet(), "rpMode", "4", "step", "2", "Name", "Item", "Qty", "Units", "CPrice", "Cost",
				"Price", "Sell", "Barcode", "Code", "Measure", "UOM", "ReOderLevel", "Level", "SupplierID", "7", "WareHouseID", "1",
				"DatePurchased", "2024-03-01", "Currency", "" + user.getGlobalCurrencyId());
		QueryResult row = db.query("SELECT `stocks`.`UnitsInStock` FROM `stocks` JOIN `products` ON `products`.`ID`=`stocks`.`PID` WHERE `products`.`Name`='Green Pen'");
		assertTrue(row.next(), reply);
		assertEquals(12.0, row.getDouble("UnitsInStock"));
		assertTrue(db.query("SELECT * FROM `products` WHERE `Name`='Stapler' AND `Barcode`='ST1'").next());
		assertTrue(db.query("SELECT * FROM `stockintakes_b` WHERE `SupplierID`=7 AND `WareHouseID`=1").next());
	}

	@Test
	void productionParticipantsViewAndDelete() throws Exception {
		db.execute("INSERT INTO `stockintakes_b` (`ID_`,`BatchRefNo`,`SupplierID`,`WareHouseID`,`DatePurchased`,`UserID`,`DateRegistered`,`DateRegistered_`,`isProduction`)"
				+ " VALUES (31,'P-1',0,1,'2024-03-01'," + UID + ",UTC_TIMESTAMP(),UTC_TIMESTAMP(),1)");
		db.execute("INSERT INTO `stockintakes` (`ID`,`BatchID`,`ProductID`,`StockID`,`Qty`,`UnitCostPrice`,`SellingPrice`,`Notes`) VALUES"
				+ " (41,31,11," + blue + ",20,1.5,2.5,'morning run'),(42,31,12," + red + ",8,2,3,'evening run')");
		db.execute("INSERT INTO `prodparticipans` (`StockIntakeID`,`StaffID`,`RegisterdBy`) VALUES (41,'" + UID + "'," + UID + "),(42,'" + UID + "'," + UID + ")");
		String page = render(new ProdParticipantsViewServlet(), "rpMode", "1", "DateObject", "DateRegistered");
		assertTrue(page.contains("Blue Pen") && page.contains("Red Pen") && page.contains("User" + UID), page);
		page = render(new ProdParticipantsViewServlet(), "rpMode", "1", "DateObject", "DateRegistered", "Notes", "evening");
		assertTrue(page.contains("Red Pen") && !page.contains("Blue Pen"), page);
		QueryResult row = db.query("SELECT `ID` FROM `prodparticipans` WHERE `StockIntakeID`=42");
		row.next();
		int id = row.getInt("ID");
		String form = render(new ProdParticipantsDeleteServlet(), "ID", "" + id);
		assertTrue(form.contains("Red Pen") && form.contains("revert"), form);
		render(new ProdParticipantsDeleteServlet(), "rpMode", "4", "revert", "1", "ID", "" + id);
		assertFalse(db.query("SELECT * FROM `prodparticipans` WHERE `ID`=" + id).next(), user.getErrorMessage());
		assertTrue(db.query("SELECT * FROM `prodparticipans` WHERE `StockIntakeID`=41").next());
	}

	@Test
	void productionParticipantsShowNotesWithAnAmpersand() throws Exception {
		db.execute("INSERT INTO `stockintakes_b` (`ID_`,`BatchRefNo`,`SupplierID`,`WareHouseID`,`DatePurchased`,`UserID`,`DateRegistered`,`DateRegistered_`,`isProduction`)"
				+ " VALUES (33,'P-3',0,1,'2024-03-01'," + UID + ",UTC_TIMESTAMP(),UTC_TIMESTAMP(),1)");
		db.execute("INSERT INTO `stockintakes` (`ID`,`BatchID`,`ProductID`,`StockID`,`Qty`,`UnitCostPrice`,`SellingPrice`,`Notes`) VALUES"
				+ " (43,33,11," + blue + ",20,1.5,2.5,'pens & refills')");
		db.execute("INSERT INTO `prodparticipans` (`StockIntakeID`,`StaffID`,`RegisterdBy`) VALUES (43,'" + UID + "'," + UID + ")");
		String page = render(new ProdParticipantsViewServlet(), "rpMode", "1", "DateObject", "DateRegistered");
		assertTrue(page.contains("<td>pens &amp; refills</td>"), page);
		String xml = render(new ProdParticipantsViewServlet(), "rpMode", "2", "DateObject", "DateRegistered");
		javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
		assertTrue(xml.contains("Notes=\"pens &amp; refills\""), xml);
	}

	@Test
	void createWithStockRegistersTheProductAndTakesInItsQuantity() throws Exception {
		db.execute("INSERT INTO `suppliers` (`ID`,`CompanyName`,`ContactName`) VALUES (7,'Paper Mill Ltd','Ann')");
		String reply = render(new ProductCreateStockServlet(), "rpMode", "4", "Name", "Green Pen", "Measure", "pcs", "Price", "2", "CPrice", "1.25",
				"Qty", "6", "SupplierID", "7", "WID", "2");
		QueryResult row = db.query("SELECT `stocks`.`UnitsInStock` FROM `stocks` JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " WHERE `products`.`Name`='Green Pen' AND `stocks`.`WID`=2");
		assertTrue(row.next(), reply + user.getErrorMessage());
		assertEquals(6.0, row.getDouble("UnitsInStock"));
		assertTrue(db.query("SELECT * FROM `stockintakes` WHERE `Qty`=6 AND `UnitCostPrice`=1.25").next());
	}

	private void asAdmin() throws Exception {
		TestSupport.createUser(db, 1, PASSWORD, ACCESS);
		db.execute("DELETE FROM `session`");
		TestSupport.login(session, db, user, 1, PASSWORD);
	}

	@Test
	void stockPagesShowANameWithAnAmpersandAndApostropheAsText() throws Exception {
		asAdmin();
		db.execute("UPDATE `products` SET `Name`='Tom & Jerry''s' WHERE `ID`=11");
		db.execute("DELETE FROM `stocks_bin`");
		db.execute("INSERT INTO `stocks_bin` (`ID`,`StockID`,`DateTime`,`Qty`,`Remarks`) VALUES (" + blue + "," + blue + ",UTC_TIMESTAMP(),1,'Tom & Jerry''s')");
		db.execute("INSERT INTO `stocks_adj` (`ID`,`StockID`,`Type`,`DateTime`,`Qty`,`Remarks`) VALUES (" + blue + "," + blue + ",0,UTC_TIMESTAMP(),1,'Tom & Jerry''s')");
		int raw = rawStock("Tom & Jerry''s", 5);
		db.execute("INSERT INTO `stocks_adj_rawm` (`StockID`,`Type`,`DateTime`,`Qty`,`Remarks`) VALUES (" + raw + ",0,UTC_TIMESTAMP(),1,'spilt')");
		java.util.List<String> pages = new java.util.ArrayList<>();
		pages.add(render(new StockAdjustDeleteServlet(), "ID", "" + db.getLastInsertId()));
		pages.add(render(new StockExpiryDateEditBulk(), "rpMode", "1", "WareHouseID", "1", "scriptname", "x"));
		for (ApplicationServlet page : new ApplicationServlet[] {new StockAdjDelServlet(), new StockBinRegServlet2(), new StockBinEditServlet2(),
				new StockBinDeleteServlet(), new StockCostPriceEditServlet(), new StockExpiryDateEdit(), new StockCardServlet2()}) {
			pages.add(render(page, "ID", "" + blue));
		}
		for (String page : pages) {
			assertTrue(page.contains("Tom &amp; Jerry&#39;s") && !page.contains("Tom & Jerry's"), page);
		}
	}

	@Test
	void stockCardDetailXmlCarriesARemarkWithAnAmpersand() throws Exception {
		asAdmin();
		db.execute("INSERT INTO `stocks_adj` (`StockID`,`Type`,`DateTime`,`Qty`,`Remarks`) VALUES (" + blue + ",0,UTC_TIMESTAMP(),1,'Tom & Jerry''s')");
		String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
		String xml = render(new StockCardServlet2(), "rpMode", "2", "datamode", "1", "StockID", "" + blue, "startDate", today, "stopDate", today, "UTD", "0");
		javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
		assertTrue(xml.contains("Description=\"Tom &amp; Jerry&#39;s\""), xml);
	}

	@Test
	void stockCardsValueAFractionalStockInFull() throws Exception {
		asAdmin();
		db.execute("UPDATE `stocks` SET `UnitsInStock`=2.5 WHERE `ID`=" + blue);
		String page = render(new StockCardServlet2(), "ID", "" + blue);
		assertTrue(page.contains("3.75"), page);
		page = render(new StockCardServlet(), "ID", "" + rawStock("Flour", 2.5));
		assertTrue(page.contains("5.00"), page);
	}

	@Test
	void stockCardsGroupedByItemSumEachGroup() throws Exception {
		asAdmin();
		stock(11, 2, 5);
		String page = render(new StockCardGeneralServlet2(), "rpMode", "1", "grpbypid", "1", "ProductIDs", "11");
		assertTrue(page.contains("<td class='total'>15 PCS</td>"), page);
		int flour = rawStock("Flour", 10);
		db.execute("INSERT INTO `stocks_rawm` (`RID`,`WID`,`UnitsInStock`,`UnitCostPrice`,`Currency`,`ToGCRate`,`SupplierID`) SELECT `RID`,2,5,2,1,1,0 FROM `stocks_rawm` WHERE `ID`=" + flour);
		page = render(new StockCardGeneralServlet(), "rpMode", "1", "grpbypid", "1");
		assertTrue(page.contains("<td class='total'>15 KG</td>"), page);
	}

	@Test
	void adminEditsABinOfAnotherLocation() throws Exception {
		asAdmin();
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (3,'Far store',2)");
		int far = stock(11, 3, 10);
		db.execute("DELETE FROM `stocks_bin`");
		db.execute("INSERT INTO `stocks_bin` (`ID`,`StockID`,`DateTime`,`Qty`,`Remarks`) VALUES (1," + far + ",UTC_TIMESTAMP(),2,'torn')");
		String reply = render(new StockBinEditServlet2(), "rpMode", "5", "ID", "1", "Qty", "3", "Remarks", "torn box", "IsAsset", "0");
		assertEquals(9.0, units("stocks", far), reply);
		assertTrue(db.query("SELECT * FROM `stocks_bin` WHERE `ID`=1 AND `Qty`=3 AND `Remarks`='torn box'").next());
	}

	@Test
	void costPriceChangeTakesTheRateAndProductOfTheStockRecord() throws Exception {
		asAdmin();
		String reply = render(new StockCostPriceEditServlet(), "rpMode", "4", "SUID", "" + blue, "NewPrice", "3", "ToGCRate", "5", "ProductID", "12",
				"saveoption", "1", "UpdateProduct", "1");
		QueryResult row = db.query("SELECT (SELECT `CPrice` FROM `products` WHERE `ID`=11) as `Blue`, (SELECT `CPrice` FROM `products` WHERE `ID`=12) as `Red`,"
				+ " (SELECT `UnitCostPrice` FROM `stocks` WHERE `ID`=" + red + ") as `RedStock`");
		row.next();
		assertEquals(3.0, row.getDouble("Blue"), reply + user.getErrorMessage());
		assertEquals(2.0, row.getDouble("Red"));
		assertEquals(1.5, row.getDouble("RedStock"));
	}
}
