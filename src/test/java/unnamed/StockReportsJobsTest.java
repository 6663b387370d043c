package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Products and stock: stock card, general stock card, sales control report, usage and demand compare and curve. */
public class StockReportsJobsTest {

	static final int UID = 906;
	static final String PASSWORD = "Secret#406";

	UserSession user;
	DbConnection db;
	MockHttpSession session;
	String today = LocalDate.now(ZoneOffset.UTC).toString();
	String yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString();
	int pen;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":90:92:93:94:96:97:100:102:104:106:109:113:136:124:125:126:127:139:148:157:180:184:185:197:198:199:207:235:238:241:243:248:249:250:251:252:262:");
		for (String t : new String[] {"session", "stocks", "stockintakes", "stockintakes_b", "stock_used", "stock_used_b", "stocks_bin", "stocks_adj",
				"stocks_returned", "stocktransfer", "stockintakes_rawm", "stockintakes_rawm_b", "invoice", "productsitems", "products", "warehouses", "suppliers", "customers"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (1,'Main store',1)");
		db.execute("INSERT INTO `suppliers` (`ID`,`CompanyName`,`ContactName`) VALUES (7,'Paper Mill Ltd','Ann')");
		db.execute("INSERT INTO `customers` (`ID`,`Title`,`FirstName`,`LastName`) VALUES (31,'Mr','Tom','Reed')");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`) VALUES (11,'Blue Pen','PCS'),(12,'Ink Pot','PCS')");
		pen = 11;
		TestSupport.login(session, db, user, UID, PASSWORD);
		// 10 pens and 4 ink pots taken in, 3 pens used yesterday, 2 pens sold today to customer 31
		render(new StockIntakeRegServlet2(), "rpMode", "4", "SupplierID", "7", "WareHouseID", "1", "DatePurchased", "2024-03-01",
				"Currency", "" + user.getGlobalCurrencyId(), "BatchRefNo", "INV-1", "ItemsData", pen + "\n1\n10\n2\n3\npens\n12\n1\n4\n5\n8\nink");
		render(new StockUsageRegServlet(), "rpMode", "4", "BatchRefNo", "USE-1", "DateTime", yesterday + " 10:00", "ANotes", "office",
				"ItemsData", stockId() + "\n1\n3\nfor the office");
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`DateTimeWritten`,`Supplied`,`CustomerID`,`LocationID`) VALUES (501,UTC_TIMESTAMP(),UTC_TIMESTAMP(),1,31,1)");
		db.execute("INSERT INTO `productsitems` (`InvoiceID`,`StockID`,`ProductID`,`Qty`,`UnitPrice`) VALUES (501," + stockId() + ",11,2,3)");
		db.execute("UPDATE `stocks` SET `UnitsInStock`=`UnitsInStock`-2 WHERE `ID`=" + stockId());
	}

	private String render(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	private int stockId() throws Exception {
		QueryResult row = db.query("SELECT `ID` FROM `stocks` WHERE `PID`=" + pen);
		return row.next() ? row.getInt("ID") : 0;
	}

	@Test
	void stockCardShowsEachMovementAndTheBalances() throws Exception {
		String sid = "" + stockId();
		String page = render(new StockCardServlet2(), "rpMode", "1", "datamode", "1", "StockID", sid, "startDate", yesterday, "stopDate", today, "UTD", "0");
		assertTrue(page.contains("for the office") && page.contains("Tom Reed") && page.contains("Paper Mill Ltd") && page.contains("INV-1"), page);
		assertTrue(page.contains("Total In(s):</td><td class=\"right bold bold2\" > 10.00"), page);
		assertTrue(page.contains("Total Out(s):</td><td class=\"right bold bold2\" > 5.00"), page);
		assertTrue(page.contains("Balance Carried Down:</td><td class=\"right bold bold2\" >  5.00"), page);
		page = render(new StockCardServlet2(), "rpMode", "1", "datamode", "0", "StockID", sid, "startDate", yesterday, "stopDate", today, "UTD", "0");
		assertTrue(page.contains("Stock-Intake") && page.contains("Sold") && page.contains("Used"), page);
		// after every movement the whole stock is brought forward
		String tomorrow = LocalDate.now(ZoneOffset.UTC).plusDays(1).toString();
		page = render(new StockCardServlet2(), "rpMode", "1", "datamode", "1", "StockID", sid, "startDate", tomorrow, "stopDate", tomorrow, "UTD", "0");
		assertTrue(page.contains("Balance Brought Forward:</td><td class=\"right bold bold2\" >  5.00"), page);
		assertFalse(page.contains("Tom Reed"), page);
		page = render(new StockCardServlet2(), "ID", sid);
		assertTrue(page.contains("Blue Pen") && page.contains("Main store"), page);
	}

	@Test
	void generalStockCardGivesOpeningInsOutsAndClosing() throws Exception {
		String page = render(new StockCardGeneralServlet2(), "rpMode", "2", "startDate", today, "stopDate", today, "ProductIDs", "11");
		double[] b = new StockCardGeneralServlet2().computeBalances(db, user, "" + stockId(), today, today, 0);
		assertEquals(-3.0, b[0], 0.001, page);
		assertEquals(10.0, b[1], 0.001);
		assertEquals(2.0, b[2], 0.001);
		assertEquals(5.0, b[3], 0.001);
		page = render(new StockCardGeneralServlet2(), "rpMode", "1", "startDate", yesterday, "stopDate", today);
		assertTrue(page.contains("Blue Pen") && page.contains("Ink Pot"), page);
	}

	@Test
	void salesControlReportSumsSalesIntakeAndDifference() throws Exception {
		String page = render(new StockSalesControlReportServlet(), "rpMode", "1", "ProductID", "11,12", "startDate", "2024-01-01", "stopDate", today);
		assertTrue(page.contains("31 : Mr Tom Reed"), page);
		assertTrue(page.matches("(?s).*Total Qty Stock-Intaked</td><td>10.00</td><td>4.00</td>.*"), page);
		assertTrue(page.matches("(?s).*Total Qty Sold</td><td>2.00</td>.*"), page);
		assertTrue(page.matches("(?s).*Difference</td><td>8.00</td>.*"), page);
		// a product list that is not numbers gives no report
		page = render(new StockSalesControlReportServlet(), "rpMode", "1", "ProductID", "11) or (1=1", "startDate", "2024-01-01", "stopDate", today);
		assertFalse(page.contains("Tom Reed"), page);
	}

	@Test
	void usageAndDemandCompareAndCurveCountOurRows() throws Exception {
		String page = render(new StockUsageCompareServlet(), "rpMode", "1", "ProductID", "11,12", "startDate", yesterday, "stopDate", today);
		assertTrue(page.matches("(?s).*<td>" + yesterday + "</td><td class=\"right\">3</td><td class=\"right\">0</td>.*"), page);
		page = render(new StockUsageCurveServlet(), "rpMode", "1", "ProductID", "11", "startDate", yesterday, "stopDate", today);
		assertTrue(page.contains("<tr><td>" + yesterday + "</td><td>3</td>"), page);
		page = render(new ProductDemandCompareServlet(), "rpMode", "1", "ProductID", "11,12", "startDate", yesterday, "stopDate", today);
		assertTrue(page.matches("(?s).*<td>" + today + "</td><td>2</td><td>0</td>.*"), page);
		page = render(new ProductDemandCurveServlet(), "rpMode", "1", "ProductID", "11", "startDate", yesterday, "stopDate", today, "Grouping", "6");
		assertTrue(page.contains("<td>2</td>"), page);
		page = render(new StockUsageItemsPopServlet(), "rpMode", "1", "Name", "Blue");
		assertTrue(page.contains("Blue Pen") && !page.contains("Ink Pot"), page);
	}

	@Test
	void demandCompareOfAnUnknownProductHasNoColumn() throws Exception {
		String page = render(new ProductDemandCompareServlet(), "rpMode", "1", "ProductID", "999", "startDate", today, "stopDate", today);
		assertTrue(page.contains("Dates") && !page.contains("Blue Pen"), page);
		page = render(new ProductDemandCompareServlet(), "rpMode", "1", "ProductID", "abc", "startDate", today, "stopDate", today);
		assertFalse(page.contains("Dates"), page);
	}

	@Test
	void rawMaterialIntakeCurveSumsEachPurchaseDate() throws Exception {
		db.execute("INSERT INTO `stockintakes_rawm_b` (`ID_`,`BatchRefNo`,`WareHouseID`,`DatePurchased`,`ToGCRate`) VALUES (1,'R-1',1,'2024-05-02',1),(2,'R-2',1,'2024-05-09',1)");
		db.execute("INSERT INTO `stockintakes_rawm` (`BatchID`,`RawMaterialID`,`Qty`,`UnitCostPrice`) VALUES (1,21,6,2),(1,21,4,4),(2,21,5,3),(2,22,9,1)");
		String page = render(new StockIntakeCurveServlet(), "rpMode", "1", "RawMaterialID", "21", "startDate", "2024-05-01", "stopDate", "2024-05-31");
		assertTrue(page.contains("<tr><td>2024-05-02</td><td>10</td><td>3</td></tr>") && page.contains("<tr><td>2024-05-09</td><td>5</td><td>3</td></tr>"), page);
		page = render(new StockIntakeCurveServlet(), "rpMode", "1", "RawMaterialID", "21", "startDate", "2024-05-01", "stopDate", "2024-05-31", "Grouping", "2");
		assertTrue(page.contains("<td>15</td>"), page);
	}

	@Test
	void productIntakeCurveSumsEachPurchaseDate() throws Exception {
		String page = render(new StockIntakeChartServlet(), "rpMode", "1", "ProductID", "" + pen, "startDate", "2024-03-01", "stopDate", "2024-03-31");
		assertTrue(page.contains("<tr><td>2024-03-01</td><td>10</td>"), page);
		assertFalse(render(new StockIntakeChartServlet(), "rpMode", "1", "ProductID", "" + pen, "startDate", "2024-04-01", "stopDate", "2024-04-30").contains("<tr><td>2024"));
	}

	@Test
	void usageWithAQuoteInItsBatchRefAndRemarksIsStored() throws Exception {
		render(new StockUsageRegServlet(), "rpMode", "4", "BatchRefNo", "Tom & Jerry's", "DateTime", today + " 10:00", "ANotes", "Jerry's desk",
				"ItemsData", stockId() + "\n1\n1\nfor Tom");
		QueryResult row = db.query("SELECT `ANotes` FROM `stock_used_b` WHERE `BatchRefNo`='Tom & Jerry''s'");
		assertTrue(row.next());
		assertEquals("Jerry's desk", row.getString("ANotes"));
	}

	@Test
	void usageEditChangesItsOwnBatchNotTheOneSent() throws Exception {
		db.execute("INSERT INTO `stock_used_b` (`ID_`,`BatchRefNo`) VALUES (900,'USE-2')");
		QueryResult use = db.query("SELECT `ID`,`BatchID` FROM `stock_used`");
		use.next();
		render(new StockUsageEditServlet2(), "rpMode", "5", "SUID", use.getString("ID"), "BatchID", "900", "BatchRefNo", "USE-1B", "DateTime", yesterday + " 10:00", "Qty", "3");
		assertTrue(db.query("SELECT 1 FROM `stock_used_b` WHERE `ID_`=900 AND `BatchRefNo`='USE-2'").next());
		assertTrue(db.query("SELECT 1 FROM `stock_used_b` WHERE `ID_`=" + use.getInt("BatchID") + " AND `BatchRefNo`='USE-1B'").next());
	}

	@Test
	void usagePagesShowANameWithAmpersandAndQuote() throws Exception {
		db.execute("UPDATE `warehouses` SET `Name`='Tom & Jerry''s store'");
		db.execute("UPDATE `stock_used_b` SET `ANotes`='Tom & Jerry''s desk'");
		QueryResult use = db.query("SELECT `ID`,`BatchID` FROM `stock_used`");
		use.next();
		String page = render(new StockUsagePrinterServlet2(), "BatchID", use.getString("BatchID"));
		assertTrue(page.contains("Tom &amp; Jerry&#39;s desk") && page.contains("Tom &amp; Jerry&#39;s store"), page);
		page = render(new StockUsageEditServlet2(), "ID", use.getString("ID"));
		assertTrue(page.contains("Tom &amp; Jerry&#39;s store"), page);
		page = render(new StockUsageItemsPopServlet(), "rpMode", "2");
		assertTrue(page.contains("WareHouse=\"Tom &amp; Jerry&#39;s store\""), page);
	}

	@Test
	void usageXmlHidesTheCostFromAUserWithoutThePricePrivilege() throws Exception {
		TestSupport.createUser(db, 9061, PASSWORD, ":251:");
		user = TestSupport.newUser();
		session = new MockHttpSession();
		TestSupport.login(session, db, user, 9061, PASSWORD);
		String xml = render(new StockUsageView2(), "rpMode", "2", "startDate", yesterday, "stopDate", today);
		assertTrue(xml.contains("for the office") && !xml.contains("UnitCostPrice="), xml);
	}
}
