package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Dashboards: the home page widgets, on rows made here. */
public class DashboardsJobsTest {

	static final int UID = 911;
	static final String PASSWORD = "Secret#123";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		StringBuilder access = new StringBuilder(":");
		for (int i = 1; i <= 600; i++) {
			access.append(i).append(':');
		}
		TestSupport.createUser(db, UID, PASSWORD, access.toString());
		db.execute("DELETE FROM `session`");
		for (String t : new String[] { "customers", "bankacc", "bankedcash", "expensies", "pvoucher", "userannouncements", "todo",
				"message", "rawmaterials", "stocks_rawm", "warehouses", "depts" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `staff` WHERE `ID` IN (9201,9202)");
		assertTrue(TestSupport.login(session, db, user, UID, PASSWORD).contains("home.jsp"), user.getErrorMessage());
	}

	String page(ApplicationServlet p, String... params) throws Exception {
		return TestSupport.render(p, TestSupport.request(session, params), db, user);
	}

	/** the ID of a shipped home-page gadget */
	String gadget(String title) throws Exception {
		QueryResult rs = db.query("SELECT `ID` FROM `" + user.adminDbName + "`.`dashboards` WHERE `Title`='" + title + "'");
		assertTrue(rs.next(), title);
		return rs.getString("ID");
	}

	@Test
	void twoGadgetsPickedInTheUserSettingsShowOnTheHomePage() throws Exception {
		db.execute("UPDATE `users` SET `Access`=':46:48:' WHERE `UID`=" + UID);
		TestSupport.login(session, db, user, UID, PASSWORD);
		// the settings offer the gadgets of the user's modules (and those every user may have)
		String form = TestSupport.render(new UserSettingsEdit(), TestSupport.form(session, user), db, user);
		assertTrue(form.contains("ToDo List") && form.contains("Received Memos") && form.contains("Company Notice Board"), form);
		assertFalse(form.contains("Bank Accounts"), form);
		TestSupport.render(new UserSettingsEdit(), TestSupport.form(session, user, "rpMode", "5",
				"DashBoardGadgets[]", gadget("ToDo List"), "DashBoardGadgets[]", gadget("Received Memos")), db, user);
		String home = TestSupport.render(new HomeServlet(), TestSupport.request(session), db, user);
		assertTrue(home.contains("'Dash_TodoView.jsp',\"ToDo List\"") && home.contains("'Dash_Imailview.jsp',\"Received Memos\""), home);
		assertFalse(home.contains("Dash_CoyAnnounce.jsp"), home);
	}

	@Test
	void customersOwingAreListedWithTheirBalance() throws Exception {
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`LastName`,`CompanyName`,`CurrentBal`,`CreditLimit`,`Status`,`UserID`,`LastTransDate`) VALUES"
				+ " (1,'Ada','Owing','Ada Ltd',-250.5,1000,1," + UID + ",UTC_DATE()), (2,'Ben','Paid','Ben Ltd',40,0,1," + UID + ",UTC_DATE()),"
				+ " (3,'Cy','Closed','Cy Ltd',-90,0,0," + UID + ",UTC_DATE())");
		String out = page(new DashCustomerOwing());
		assertTrue(out.contains("Ada Owing") && out.contains("250.5"), out);
		assertFalse(out.contains("Ben Paid") || out.contains("Cy Closed"), out);
	}

	@Test
	void customerBirthdaysOfTodayAndLaterThisMonth() throws Exception {
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`LastName`,`CompanyName`,`DateOfBirth`,`Status`,`UserID`) VALUES"
				+ " (1,'Dora','Today','Dora Ltd',UTC_DATE() - INTERVAL 30 YEAR,1," + UID + "),"
				+ " (2,'Eli','Other','Eli Ltd',UTC_DATE() - INTERVAL 30 YEAR - INTERVAL 2 MONTH,1," + UID + ")");
		String out = page(new DashCustomerBirthDay());
		assertTrue(out.contains("Dora Today") && out.contains("Dora Ltd"), out);
		assertFalse(out.contains("Eli Other"), out);
	}

	@Test
	void staffBirthdaysOfToday() throws Exception {
		db.execute("INSERT INTO `depts` (`ID`,`Name`) VALUES (1,'Accounts')");
		db.execute("INSERT INTO `staff` (`ID`,`FirstName`,`LastName`,`DeptID`,`LocationID`,`Status`,`DateOfBirth`) VALUES"
				+ " (9201,'Fay','Born',1,1,1,UTC_DATE() - INTERVAL 25 YEAR), (9202,'Gus','Left',1,1,0,UTC_DATE() - INTERVAL 25 YEAR)");
		String out = page(new DashStaffBirthDay());
		assertTrue(out.contains("Fay Born") && out.contains("Accounts"), out);
		assertFalse(out.contains("Gus Left"), out);
	}

	@Test
	void bankAccountsAndBankedCash() throws Exception {
		db.execute("INSERT INTO `bankacc` (`ID`,`Status`,`AccNumber`,`BankName`,`AccName`,`Currency`,`CurrentBal`,`LocationID`) VALUES"
				+ " (1,1,'001-111','First Bank','Main Account',1,5000,1), (2,1,'002-222','Second Bank','Reserve Account',1,1000,1)");
		db.execute("INSERT INTO `bankedcash` (`ID`,`DateTime`,`DateTime_`,`DateDeposited`,`Currency`,`ToGCRate`,`Amount`,`Depositor`,`BankAccID`,`RefNo`,`BankBranch`,`UserID`,`LocationID`,`Approved`)"
				+ " VALUES (1,UTC_TIMESTAMP(),UTC_TIMESTAMP(),UTC_DATE(),1,1,750,'Hal Deposit',1,'REF-77','Main Street'," + UID + ",1,1)");
		String accounts = page(new DashBankAccView());
		assertTrue(accounts.contains("First Bank") && accounts.contains("002-222") && accounts.contains("5,000.00"), accounts);
		String banked = page(new DashBankedCashView());
		assertTrue(banked.contains("Hal Deposit") && banked.contains("750.00") && banked.contains("First Bank"), banked);
	}

	@Test
	void expensesAndPaymentVouchers() throws Exception {
		db.execute("INSERT INTO `expensies` (`ID`,`DateTime`,`DateTimeRegistered`,`DateTimeRegistered_`,`LocationID`,`Amount`,`Currency`,`ToGCRate`,`Purpose`,`UserID`,`Approved`,`Beneficiary`)"
				+ " VALUES (1,UTC_TIMESTAMP(),UTC_DATE(),UTC_TIME(),1,120,1,1,'Office paper'," + UID + ",1,'Paper Shop'),"
				+ " (2,UTC_TIMESTAMP(),UTC_DATE(),UTC_TIME(),2,80,1,1,'Other office'," + UID + ",0,'Far Shop')");
		db.execute("INSERT INTO `pvoucher` (`ID`,`Date`,`DateRegistered`,`DateRegistered_`,`LocationID`,`Amount`,`Currency`,`Purpose`,`Receiver`,`Mode`,`UserID`,`Approved`)"
				+ " VALUES (1,UTC_DATE(),UTC_TIMESTAMP(),UTC_TIMESTAMP(),1,300,1,'Repairs','Ian Fixer',1," + UID + ",1)");
		String expenses = page(new ExpenseViewServlet(), "LocationID", "1");
		assertTrue(expenses.contains("Office paper") && expenses.contains("Paper Shop"), expenses);
		assertFalse(expenses.contains("Other office"), expenses);
		String vouchers = page(new PVoucherViewServlet(), "LocationID", "1");
		assertTrue(vouchers.contains("Repairs") && vouchers.contains("Ian Fixer") && vouchers.contains("BANK TRANSFER"), vouchers);
	}

	@Test
	void aVoucherReceiverWithAnApostropheAndAmpersandShowsAsText() throws Exception {
		db.execute("INSERT INTO `pvoucher` (`ID`,`Date`,`DateRegistered`,`DateRegistered_`,`LocationID`,`Amount`,`Currency`,`Purpose`,`Receiver`,`Mode`,`UserID`,`Approved`)"
				+ " VALUES (2,UTC_DATE(),UTC_TIMESTAMP(),UTC_TIMESTAMP(),1,60,1,'Tea & biscuits','O''Neil & Sons',0," + UID + ",1)");
		String vouchers = page(new PVoucherViewServlet(), "LocationID", "1");
		assertTrue(vouchers.contains(">Tea &amp; biscuits</a>") && vouchers.contains("<td>O&#39;Neil &amp; Sons</td>"), vouchers);
	}

	@Test
	void announcementsToDosAndInternalMail() throws Exception {
		db.execute("INSERT INTO `userannouncements` (`Subject`,`Body`,`LocationID`,`ShowFrom`,`ShowTo`,`LastUpdate`) VALUES"
				+ " ('Closing early','Friday at noon',0,UTC_TIMESTAMP() - INTERVAL 1 DAY,UTC_TIMESTAMP() + INTERVAL 1 DAY,UTC_TIMESTAMP()),"
				+ " ('Old news','Gone',0,UTC_TIMESTAMP() - INTERVAL 9 DAY,UTC_TIMESTAMP() - INTERVAL 8 DAY,UTC_TIMESTAMP())");
		db.execute("INSERT INTO `todo` (`UserID`,`Date`,`Todo`,`DateDone`) VALUES (" + UID + ",UTC_TIMESTAMP(),'Call the bank',NULL),"
				+ " (" + UID + ",UTC_TIMESTAMP(),'Already done',UTC_TIMESTAMP())");
		db.execute("INSERT INTO `message` (`DateTime`,`DateTime_`,`SenderID`,`Name`,`ReceiverID`,`Subject`,`Status`) VALUES"
				+ " (UTC_DATE(),UTC_TIMESTAMP(),1,'Admin'," + UID + ",'Stock count on Monday',0), (UTC_DATE(),UTC_TIMESTAMP(),1,'Admin',1,'Not yours',0)");
		String news = page(new DashCoyAnnounce());
		assertTrue(news.contains("Closing early") && !news.contains("Old news"), news);
		String todo = page(new TodoViewServlet());
		assertTrue(todo.contains("Call the bank") && !todo.contains("Already done"), todo);
		String mail = page(new InboxViewServlet());
		assertTrue(mail.contains("Stock count on Monday") && !mail.contains("Not yours"), mail);
	}

	@Test
	void rawMaterialsAtOrBelowTheirReorderLevel() throws Exception {
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`,`Enabled`) VALUES (1,'Main Store',1,1)");
		db.execute("INSERT INTO `rawmaterials` (`ID`,`Name`,`Status`,`LocationID`) VALUES (1,'Flour',1,1), (2,'Sugar',1,1)");
		db.execute("INSERT INTO `stocks_rawm` (`ID`,`RID`,`WID`,`UnitsInStock`,`ReOderLevel`) VALUES (1,1,1,3,10), (2,2,1,50,10)");
		String out = page(new RawMaterialReorderLevelServlet(), "LocationID", "1");
		assertTrue(out.contains("Flour") && out.contains("Main Store"), out);
		assertFalse(out.contains("Sugar"), out);
	}

	@Test
	void whoIsOnlineShowsOtherUsersWithARecentSession() throws Exception {
		db.execute("INSERT INTO `depts` (`ID`,`Name`) VALUES (1,'Accounts')");
		TestSupport.createUser(db, 912, PASSWORD, ":1:");
		TestSupport.createUser(db, 913, PASSWORD, ":1:");
		db.execute("UPDATE `staff` SET `DeptID`=1, `Designation`='Clerk' WHERE `ID` IN (912,913)");
		db.execute("INSERT INTO `session` (`SessionID`,`UID`,`LastUpdated`) VALUES ('s912',912,UTC_TIMESTAMP()),"
				+ " ('s913',913,UTC_TIMESTAMP() - INTERVAL 1 DAY)");
		String out = page(new WhoIsOnlineServlet());
		assertTrue(out.contains("User912") && out.contains("Clerk") && out.contains("Accounts"), out);
		assertFalse(out.contains("User913") || out.contains("User" + UID), out);
	}

	@Test
	void periodicFinancialSummaryAddsUpTheDaysExpenses() throws Exception {
		db.execute("INSERT INTO `expensies` (`ID`,`DateTime`,`DateTimeRegistered`,`LocationID`,`Amount`,`Currency`,`ToGCRate`,`Purpose`,`UserID`,`Approved`,`FundFrom`)"
				+ " VALUES (1,UTC_DATE(),UTC_DATE(),1,120,1,1,'Paper'," + UID + ",1,0), (2,UTC_DATE(),UTC_DATE(),1,30.25,1,1,'Ink'," + UID + ",1,0),"
				+ " (3,UTC_DATE(),UTC_DATE(),1,999,1,1,'Pending'," + UID + ",0,0)");
		String out = page(new DashPFinSummaryServlet());
		assertTrue(out.contains("USD 150.25") && out.contains("USD -150.25") && !out.contains("999"), out);
	}

	@Test
	void stocksNearTheirExpiryDate() throws Exception {
		db.execute("DELETE FROM `stocks`");
		db.execute("DELETE FROM `products`");
		db.execute("DELETE FROM `suppliers`");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`,`Enabled`) VALUES (1,'Cold Room',1,1)");
		db.execute("INSERT INTO `suppliers` (`ID`,`Name`,`CompanyName`,`Status`) VALUES (1,'Dairy Farm','Dairy Farm',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Status`) VALUES (1,'Milk',1), (2,'Rice',1), (3,'Bread',1)");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SupplierID`,`ExpireDate_`) VALUES"
				+ " (1,1,1,12,1,UTC_DATE() + INTERVAL 10 DAY), (2,2,1,40,1,UTC_DATE() + INTERVAL 200 DAY), (3,3,1,0,1,UTC_DATE() + INTERVAL 5 DAY)");
		String soon = page(new DashStockExpiryLevel(), "LocationID", "1");
		assertTrue(soon.contains("Milk") && soon.contains("Cold Room") && soon.contains("Dairy Farm") && soon.contains(">10<"), soon);
		assertFalse(soon.contains("Rice") || soon.contains("Bread"), soon);
		String later = page(new DashStockExpiryLevel(), "LocationID", "1", "dt", "300");
		assertTrue(later.contains("Milk") && later.contains("Rice") && !later.contains("Bread"), later);
		// days that are no number fall back to 60
		String typo = page(new DashStockExpiryLevel(), "LocationID", "1", "dt", "3o0");
		assertTrue(typo.contains("Milk") && !typo.contains("Rice"), typo);
	}

	void twoInvoicesWithItems() throws Exception {
		for (String t : new String[] { "invoice", "productsitems", "servicesitems", "receipts" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `products` WHERE `ID`=9301");
		db.execute("DELETE FROM `stocks` WHERE `ID`=9301");
		db.execute("DELETE FROM `services` WHERE `ID`=9301");
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`LastName`,`Status`,`UserID`) VALUES (1,'Ivy','Late',1," + UID + "), (2,'Jon','Prompt',1," + UID + ")");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`) VALUES (9301,'Blue Widget','pcs')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`) VALUES (9301,9301,1)");
		db.execute("INSERT INTO `services` (`ID`,`Name`) VALUES (9301,'Fitting Service')");
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`CustomerID`,`Total`,`Vat`,`UserID`,`LocationID`,`DPaymentDue`,`DateTimeWritten`) VALUES"
				+ " (9401,UTC_TIMESTAMP(),1,300,30,911,1,UTC_DATE() - INTERVAL 10 DAY,UTC_TIMESTAMP()),"
				+ " (9402,UTC_TIMESTAMP(),2,550,0,911,1,NULL,UTC_TIMESTAMP())");
		db.execute("INSERT INTO `productsitems` (`InvoiceID`,`StockID`,`Qty`,`UnitPriceA`) VALUES (9401,9301,2,100), (9402,9301,3,150)");
		db.execute("INSERT INTO `servicesitems` (`InvoiceID`,`ServiceID`,`Qty`,`UnitPriceA`) VALUES (9401,9301,1,100), (9402,9301,1,100)");
	}

	@Test
	void salesSummaryTotalsTheTwoInvoices() throws Exception {
		twoInvoicesWithItems();
		String out = TestSupport.render(new SalesSummaryServlet(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(out.contains("Blue Widget") && out.contains("650.00"), out);
		assertTrue(out.contains("Fitting Service") && out.contains("200.00"), out);
		assertTrue(out.contains("850"), out);
	}

	@Test
	void salesAndAgingWidgetsShowTheInvoices() throws Exception {
		twoInvoicesWithItems();
		String sales = page(new DashSalesSummary(), "Duration", "0");
		assertTrue(sales.contains("Blue Widget") && sales.contains("650.00") && sales.contains("Fitting Service"), sales);
		String aging = page(new DashAgingInvoiceSummary());
		assertTrue(aging.contains("Ivy Late") && aging.contains("330"), aging);
		assertFalse(aging.contains("Jon Prompt"), aging);
	}

	void twoApprovedExpensesAndAPendingOne() throws Exception {
		db.execute("INSERT INTO `expensies` (`ID`,`DateTime`,`DateTimeRegistered`,`LocationID`,`Amount`,`Currency`,`ToGCRate`,`Purpose`,`UserID`,`Approved`,`FundFrom`)"
				+ " VALUES (1,UTC_DATE(),UTC_DATE(),1,120,1,1,'Paper'," + UID + ",1,0), (2,UTC_DATE(),UTC_DATE(),1,30.25,1,1,'Ink'," + UID + ",1,0),"
				+ " (3,UTC_DATE(),UTC_DATE(),1,999,1,1,'Pending'," + UID + ",0,0)");
	}

	@Test
	void dailyWeeklyAndMonthlySummariesAddUpTheExpenses() throws Exception {
		twoApprovedExpensesAndAPendingOne();
		for (ApplicationServlet p : new ApplicationServlet[] { new FinancialSummaryServlet(), new WeeklyFinSummaryServlet(), new MonthlyFinSummaryServlet() }) {
			String out = page(p);
			assertTrue(out.contains("150.25") && !out.contains("999"), p.getClass().getSimpleName() + ": " + out);
		}
		String chart = page(new TfsChartServlet(), "a", "Dash_DFinSummary.jsp");
		assertTrue(chart.contains("drawTFSChart") && chart.contains("150.25"), chart);
		String chart2 = page(new TfsDurationChartServlet(), "a", "Dash_SalesRevenueProfit.jsp", "Duration", "0");
		assertTrue(chart2.contains("drawTFSChart") && chart2.contains("150.25"), chart2);
	}

	@Test
	void generalSummaryTotalsWhatCustomersOweAndAreOwed() throws Exception {
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`LastName`,`CurrentBal`,`Status`,`UserID`) VALUES"
				+ " (1,'Ada','Owing',-250.5,1," + UID + "), (2,'Ben','Owed',40,1," + UID + "), (3,'Cy','Owing',-9.5,1," + UID + ")");
		String out = page(new FinSummaryServlet());
		assertTrue(out.contains("(Customers been owed):</td><td>40") && out.contains("(Customers  owing):</td><td>260"), out);
	}

	@Test
	void topStatisticsCountTheUsersEvents() throws Exception {
		db.execute("DELETE FROM `act_log`");
		db.execute("INSERT INTO `act_log` (`LocationID`,`DateTime`,`UserID`,`Event`) VALUES (1,UTC_DATE(),911,'a'), (1,UTC_DATE(),911,'b'),"
				+ " (1,UTC_DATE(),911,'c')");
		String out = page(new TopPerformanceServlet(), "rpMode", "1", "Top", "5");
		assertTrue(out.contains("<td>911</td>") && out.contains("<td>3</td>"), out);
	}

	@Test
	void topStatisticsShowAmpersandNamesAsWritten() throws Exception {
		twoInvoicesWithItems();
		db.execute("UPDATE `customers` SET `CompanyName`='Ivy & Sons' WHERE `ID`=1");
		String out = page(new TopPerformanceServlet(), "rpMode", "1", "Top", "5");
		assertTrue(out.contains("<td>Ivy &amp; Sons</td>"), out);
	}

	@Test
	void hotelRoomsShowTheirState() throws Exception {
		db.execute("DELETE FROM `ht_rooms`");
		db.execute("DELETE FROM `ht_room_type`");
		db.execute("INSERT INTO `ht_room_type` (`TypeSN`,`Name`,`LocationID`) VALUES (1,'Deluxe',1)");
		db.execute("INSERT INTO `ht_rooms` (`RoomCode`,`TypeNo`,`Status`,`UsageStatus`) VALUES ('R101',1,1,2), ('R102',1,1,3), ('R103',1,0,1)");
		String out = page(new HotelRoomStatusServlet());
		assertTrue(out.contains("R101") && out.contains("R102") && out.contains("Deluxe") && out.contains("bg-danger"), out);
		assertFalse(out.contains("R103"), out);
	}

	@Test
	void requisitionsShowAmountAndState() throws Exception {
		db.execute("DELETE FROM `requisition`");
		db.execute("INSERT INTO `depts` (`ID`,`Name`) VALUES (1,'Accounts')");
		db.execute("INSERT INTO `requisition` (`ID`,`Status`,`LocationID`,`DeptID`,`UserID`,`Requester`,`Description`,`UnitPrice`,`Qty`,`Priority`,`DateTime`,`DateTime_`)"
				+ " VALUES (1,1,1,1," + UID + ",'Kim','Printer toner',25,4,3,UTC_DATE(),UTC_TIME()), (2,0,1,1," + UID + ",'Lee','Chairs',60,2,1,UTC_DATE(),UTC_TIME())");
		String out = page(new DashRequisitionView(), "LocationID", "1");
		assertTrue(out.contains("Printer toner") && out.contains("100.00") && out.contains("Approved") && out.contains("High"), out);
		assertTrue(out.contains("Chairs") && out.contains("120.00") && out.contains("Pending") && out.contains("Accounts"), out);
	}

	@Test
	void salesRevenueAndProfitOfToday() throws Exception {
		twoInvoicesWithItems();
		db.execute("UPDATE `productsitems` SET `UnitCostPrice`=60");
		db.execute("INSERT INTO `expensies` (`ID`,`DateTime`,`LocationID`,`Amount`,`Currency`,`ToGCRate`,`Purpose`,`UserID`,`Approved`)"
				+ " VALUES (1,UTC_DATE(),1,50,1,1,'Paper'," + UID + ",1)");
		String out = page(new DashSalesRevenueProfit(), "Duration", "0", "LocationID", "1");
		// sales 850, cost 5 x 60 = 300, gross 550, expenses 50, net 500
		assertTrue(out.contains("850") && out.contains("300") && out.contains("550") && out.contains("500"), out);
	}

	@Test
	void serviceBookingsCalendarAndPettyCash() throws Exception {
		String booking = page(new DashServiceBooking());
		assertTrue(booking.contains("fullCalendar") && booking.contains("ServiceBooking_ViewChart.jsp?rpMode=3"), booking);
		db.execute("DELETE FROM `pettycash`");
		db.execute("INSERT INTO `pettycash` (`UserID`,`CurrentBal`,`LastTransDate`,`LocationID`) VALUES (" + UID + ",75.5,UTC_TIMESTAMP(),1), (1,999,UTC_TIMESTAMP(),1)");
		String cash = page(new PettyCashServlet());
		assertTrue(cash.contains("75.50") && !cash.contains("999") && cash.contains("Fin_PettyCashLedger.jsp"), cash);
	}

	@Test
	void reorderLevelListsShowAmpersandNamesAsWritten() throws Exception {
		db.execute("DELETE FROM `stocks`");
		db.execute("DELETE FROM `products`");
		db.execute("DELETE FROM `suppliers`");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`,`Enabled`) VALUES (1,'Bake & Store',1,1)");
		db.execute("INSERT INTO `suppliers` (`ID`,`Name`,`CompanyName`,`Status`) VALUES (1,'Smith & Sons','Smith & Sons',1)");
		db.execute("INSERT INTO `rawmaterials` (`ID`,`Name`,`Status`,`LocationID`) VALUES (1,'Flour & Salt',1,1)");
		db.execute("INSERT INTO `stocks_rawm` (`ID`,`RID`,`WID`,`UnitsInStock`,`ReOderLevel`,`SupplierID`) VALUES (1,1,1,3,10,1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Status`) VALUES (1,'Salt & Pepper',1)");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`ReOderLevel`,`SupplierID`) VALUES (1,1,1,4,10,1)");
		String out = page(new RawMaterialReorderLevelServlet(), "LocationID", "1");
		assertTrue(out.contains("Flour &amp; Salt") && out.contains("Bake &amp; Store") && out.contains("Smith &amp; Sons"), out);
		assertFalse(out.contains("Flour & Salt") || out.contains("Bake & Store") || out.contains("Smith & Sons"), out);
		out = page(new StockReorderLevelServlet(), "LocationID", "1");
		assertTrue(out.contains("Salt &amp; Pepper") && out.contains("Bake &amp; Store") && out.contains("Smith &amp; Sons"), out);
		assertFalse(out.contains("Salt & Pepper") || out.contains("Bake & Store") || out.contains("Smith & Sons"), out);
	}

	@Test
	void stocksAtOrBelowTheirReorderLevel() throws Exception {
		db.execute("DELETE FROM `stocks`");
		db.execute("DELETE FROM `products`");
		db.execute("DELETE FROM `suppliers`");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`,`Enabled`) VALUES (1,'Main Store',1,1)");
		db.execute("INSERT INTO `suppliers` (`ID`,`Name`,`CompanyName`,`Status`) VALUES (1,'Oil Mill','Oil Mill',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Status`) VALUES (1,'Palm Oil',1), (2,'Salt',1)");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`ReOderLevel`,`SupplierID`) VALUES (1,1,1,4,10,1), (2,2,1,80,10,1)");
		String out = page(new StockReorderLevelServlet(), "LocationID", "1");
		assertTrue(out.contains("Palm Oil") && out.contains("Main Store") && out.contains("Oil Mill") && out.contains("4.00"), out);
		assertFalse(out.contains("Salt"), out);
	}

	@Test
	void suppliersAreRankedByTheirProductAndRawMaterialIntakesTogether() throws Exception {
		for (String t : new String[] { "suppliers", "stockintakes", "stockintakes_b", "stockintakes_rawm", "stockintakes_rawm_b" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("INSERT INTO `suppliers` (`ID`,`Name`,`CompanyName`,`Status`) VALUES (1,'Alpha','Alpha Foods',1), (2,'Beta','Beta Mills',1)");
		db.execute("INSERT INTO `stockintakes_b` (`ID_`,`SupplierID`,`DatePurchased`) VALUES (1,1,UTC_DATE()), (2,2,UTC_DATE())");
		db.execute("INSERT INTO `stockintakes` (`BatchID`,`ProductID`) VALUES (1,1), (1,2), (2,1), (2,2), (2,3)");
		db.execute("INSERT INTO `stockintakes_rawm_b` (`ID_`,`SupplierID`,`DatePurchased`) VALUES (1,1,UTC_DATE())");
		db.execute("INSERT INTO `stockintakes_rawm` (`BatchID`,`RawMaterialID`) VALUES (1,1), (1,2)");
		user.setSetting("BuySellProducts", "1");
		// Alpha Foods: 2 product and 2 raw material intakes, Beta Mills: 3 product intakes
		String out = page(new DashStatisticsServlet(), "Duration", "3");
		assertTrue(out.contains("Alpha Foods") && out.indexOf("Alpha Foods") < out.indexOf("Beta Mills"), out);
	}

	@Test
	void salesSummaryShowsTaxesBelowOneUnit() throws Exception {
		twoInvoicesWithItems();
		db.execute("UPDATE `invoice` SET `Vat`=0.5 WHERE `ID`=9401");
		String out = TestSupport.render(new SalesSummaryServlet(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(out.contains("Taxes"), out);
	}
}
