package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/** Daily and periodic summaries with details, income statements, the analyzers, the voucher print template and the finance query pages. */
public class AnalyzersJobsTest {

	static final int UID = 928;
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
		for (String t : new String[] {"invoice", "invoicep", "receipts", "journals", "expensies", "expense_category", "pvoucher", "pettycashitem",
				"bankacc", "bankedcash", "bankwithdraws"}) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `off_locations` WHERE `ID`=7");
		assertTrue(TestSupport.login(session, db, user, UID, PASSWORD).contains("home.jsp"), user.getErrorMessage());
		// May 2024: a cash day (the 2nd) and a bank day (the 20th)
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`DateTimeWritten`,`Total`,`Vat`,`Discount`,`ToGCRate`,`LocationID`,`CostOfGoodsSold`,`Currency`,`UserID`,`ReceiptID`,`ReceiptID2`) VALUES "
				+ "(1,'2024-05-02','2024-05-02',1000,75,25,1,1,600,1," + UID + ",1,0), (2,'2024-05-20','2024-05-20',500,25,0,1,1,200,1," + UID + ",0,2)");
		db.execute("INSERT INTO `receipts` (`ID`,`DateTime`,`Amount`,`ToGCRate`,`PaymentMode`,`LocationID`,`Currency`,`UserID`,`Purpose`) VALUES "
				+ "(1,'2024-05-02',800,1,0,1,1," + UID + ",'Invoice 1'), (2,'2024-05-20',300,1,1,1,1," + UID + ",'Invoice 2')");
		db.execute("INSERT INTO `expense_category` (`ID`,`Name`,`Status`) VALUES (1,'Transport',1), (2,'Office',1)");
		db.execute("INSERT INTO `expensies` (`ID`,`DateTime`,`Amount`,`ToGCRate`,`LocationID`,`Approved`,`Currency`,`Purpose`,`FundFrom`,`UserID`,`CategoryID`) VALUES "
				+ "(1,'2024-05-02',150,1,1,1,1,'Fuel',0," + UID + ",1), (2,'2024-05-02',90,1,1,0,1,'Not approved',0," + UID + ",1)");
		db.execute("INSERT INTO `pvoucher` (`ID`,`Date`,`Mode`,`Amount`,`Currency`,`ToGCRate`,`Purpose`,`Receiver`,`UserID`,`LocationID`,`Approved`) VALUES "
				+ "(1,'2024-05-02',0,120,1,1,'Cleaning','Ann Cleaner'," + UID + ",1,1), (2,'2024-05-20',1,300,1,1,'Power','Power Co'," + UID + ",1,1)");
		db.execute("INSERT INTO `pettycashitem` (`Date`,`Type`,`Amount`,`ToGCRate`,`LocationID`,`Purpose`,`UserID`,`CategoryID`) VALUES ('2024-05-03',2,30,1,1,'Stamps'," + UID + ",2)");
	}

	String page(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.request(session, params), db, user);
	}

	String report(ApplicationServlet page, String... params) throws Exception {
		String[] all = new String[params.length + 6];
		System.arraycopy(new String[] {"rpMode", "1", "startDate", "2024-05-01", "stopDate", "2024-05-31"}, 0, all, 0, 6);
		System.arraycopy(params, 0, all, 6, params.length);
		return cells(page(page, all));
	}

	/** the page's text cells separated by | */
	static String cells(String html) {
		return html.replaceAll("<[^>]*>", "|").replaceAll("\\s*\\|[\\s|]*", "|");
	}

	@Test
	void theDailySummaryShowsTheChosenDay() throws Exception {
		String html = page(new DailyFinancialSummaryReport(), "Date", "2024-05-02");
		assertTrue(html.contains("action=\"Dash_DFinSummary.jsp\"") && html.contains("Reports_DailyFsummaryDetails.jsp"), html);
		String day = cells(html);
		assertTrue(day.contains("|USD 0.00|USD 1,075.00|USD 800.00|USD 800.00|USD 0.00|USD 0.00|USD 0.00|USD 150.00|USD 0.00|USD 0.00|USD 0.00|USD 120.00|USD 0.00|USD 530.00|"), day);
		assertFalse(day.contains("525.00"), day);
	}

	@Test
	void theDailyDetailsLinkTheListsOfTheDay() throws Exception {
		String html = page(new DailyFinancialSummaryDetailsReport(), "startDate", "2024-05-02", "stopDate", "2024-05-02", "UserID", String.valueOf(UID), "_noUI", "1");
		assertTrue(html.contains("'Sales_ReceiptView.jsp?rpMode=1&RowLimit=-1&PaymentMode=0&startDate=2024-05-02&stopDate=2024-05-02&UserID=" + UID + "'"), html);
		assertTrue(html.contains("'PVoucher_View.jsp?rpMode=1&RowLimit=-1&PMode=0&startDate=2024-05-02&stopDate=2024-05-02&UserID=" + UID + "'"), html);
		String vouchers = page(new PVoucherView(), "rpMode", "1", "RowLimit", "-1", "PMode", "0", "startDate", "2024-05-02", "stopDate", "2024-05-02", "UserID", String.valueOf(UID));
		assertTrue(vouchers.contains("Ann Cleaner") && vouchers.contains("120.00") && !vouchers.contains("Power Co"), vouchers);
	}

	@Test
	void thePeriodicSummaryTotalsTheRange() throws Exception {
		String html = page(new PeriodicFinancialSummaryServlet());
		assertTrue(html.contains("action=\"Dash_PFinSummary.jsp\"") && html.contains("Reports_PeriodicFsummaryDetails.jsp"), html);
		String range = cells(page(new DashPFinSummaryServlet(), "startDate", "2024-05-01", "stopDate", "2024-05-31", "ht", "1", "t", "1", "tsort", "1"));
		assertTrue(range.contains("|USD 1,600.00|USD 1,100.00|USD 800.00|USD 300.00|"), range);
		assertTrue(range.contains("|USD 150.00|") && range.contains("|USD 120.00|USD 300.00|"), range);
	}

	@Test
	void thePeriodicDetailsListEachDay() throws Exception {
		String days = cells(page(new PeriodicSummaryDetailsServlet2(), "startDate", "2024-05-01", "stopDate", "2024-05-31", "_noUI", "1"));
		assertTrue(days.contains("|2024-05-02|USD 0.00|USD 1,075.00|USD 800.00|USD 800.00|USD 0.00|USD 0.00|USD 0.00|USD 150.00|USD 0.00|USD 0.00|USD 0.00|USD 120.00|USD 0.00|USD 530.00|"), days);
		assertTrue(days.contains("|2024-05-20|USD 0.00|USD 525.00|USD 300.00|USD 0.00|USD 300.00|USD 0.00|USD 0.00|USD 0.00|USD 0.00|USD 0.00|USD 0.00|USD 0.00|USD 300.00|USD 0.00|"), days);
		assertFalse(days.contains("|2024-05-03|"), days);
	}

	@Test
	void theIncomeStatementDeductsCostsExpensesAndPayouts() throws Exception {
		String month = report(new IncomeStatementServlet(), "Grouping", "2", "dopayouts", "1", "FundCategoryBy", "1");
		assertTrue(month.contains("|May 2024|SALES MADE|USD 1,500.00|COST OF SALES|USD 800.00|GROSS PROFIT|USD 700.00|GROSS MARGIN|46.67%|"), month);
		assertTrue(month.contains("|PAY OUTS|USD 420.00|OPERATING EXPENSES|USD 150.00|Transport|USD 150.00|PETTY-CASH EXPENSES|USD 30.00|Office|USD 30.00|"), month);
		assertTrue(month.contains("|NET PROFIT|USD 100.00|NET MARGIN|6.67%|"), month);
	}

	@Test
	void theIncomeStatementByPaymentsStartsFromTheReceipts() throws Exception {
		String all = report(new IncomeStatementPaymentsServlet(), "dopayouts", "1");
		assertTrue(all.contains("|PAYMENTS RECEIVED|&#36; 1,100.00|&#36; 1,100.00|&#36; 1,100.00|PAYOUTS|&#36; 420.00|"), all);
		assertTrue(all.contains("|OPERATIONAL EXPENSES|&#36; 150.00|") && all.contains("|PETTY-CASH EXPENSES|&#36; 30.00|"), all);
		assertTrue(all.contains("|Most Profitable|NET MARGIN|NET PROFIT|Head Office|45.45%|&#36; 500.00|"), all);
		String noPayouts = report(new IncomeStatementPaymentsServlet(), "LocationID", "1");
		assertTrue(noPayouts.contains("|NET PROFIT|&#36; 920.00|") && !noPayouts.contains("PAYOUTS"), noPayouts);
	}

	@Test
	void theCashInAnalyzersSetReceiptsAgainstExpensesAndInvoices() throws Exception {
		String byExpense = report(new CashInExpenseAnalyzerServlet(), "Grouping", "2");
		assertTrue(byExpense.contains("|Dates|Payment Received (USD)|Expense(USD)|Payment-Voucher(USD)|2024-05-01|1,100.00|240.00|420.00|"), byExpense);
		String byInvoice = report(new CashInInvoiceAnalyzerServlet(), "Grouping", "2");
		assertTrue(byInvoice.contains("|2024-05-01|1,600.00|1,100.00|"), byInvoice);
	}

	@Test
	void theInvoiceAndDiscountAnalyzersSumTheMonth() throws Exception {
		String invoices = report(new InvoiceAnalyzerServlet(), "Grouping", "2");
		assertTrue(invoices.contains("|2024-05-01|1600.00|"), invoices);
		String days = report(new InvoiceAnalyzerServlet(), "Grouping", "0");
		assertTrue(days.contains("|2024-05-02|1075.00|") && days.contains("|2024-05-20|525.00|"), days);
		// 25 of 1,625 before the discount
		String discounts = report(new DiscountAnalyzer(), "Grouping", "2");
		assertTrue(discounts.contains("|May 2024|25.00|1.54|"), discounts);
	}

	@Test
	void theInvoicePaymentSummaryCountsTheReceiptsOfTheInvoices() throws Exception {
		db.execute("INSERT INTO `receipts` (`ID`,`DateTime`,`Amount`,`ToGCRate`,`PaymentMode`,`LocationID`,`Currency`,`UserID`) VALUES (3,'2024-05-21',55,1,0,1,1," + UID + ")");
		String summary = report(new InvoicePaymentSummaryServlet());
		assertTrue(summary.contains("|&#36;|&#36; 1,600.00|&#36; 1,100.00|&#36; 800.00|&#36; 300.00|"), summary);
	}

	@Test
	void userSalesAreComparedAndDrawnAsACurve() throws Exception {
		TestSupport.createUser(db, 929, PASSWORD, ":1:");
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`Total`,`Vat`,`ToGCRate`,`LocationID`,`Currency`,`UserID`) VALUES (3,'2024-05-10',200,0,1,1,1,929)");
		String compare = report(new UserSalesCompareReport(), "UserID", UID + ",929", "Grouping", "2");
		assertTrue(compare.contains("|Dates|Test User928|Test User929|May 2024|1,600.00|200.00|"), compare);
		String paid = report(new UserSalesCompareReport(), "UserID", UID + ",929", "Grouping", "2", "CompareBy", "2");
		assertTrue(paid.contains("|May 2024|1,100.00|0.00|"), paid);
		String curve = report(new UserSalesCurveReport(), "UserID", String.valueOf(UID), "Grouping", "0", "Commission", "10");
		assertTrue(curve.contains("|2024-05-02|0.00|0.00|1,075.00|107.50|800.00|80.00|2024-05-20|0.00|0.00|525.00|52.50|300.00|30.00|"), curve);
		assertFalse(curve.contains("200.00"), curve);
	}

	@Test
	void theVoucherPrintTemplateCarriesTheLocationHeader() throws Exception {
		db.execute("INSERT INTO `off_locations` (`ID`,`Name`,`Status`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite`) VALUES "
				+ "(7,'Harbour Branch',1,'12 Quay Road','555-0101','harbour@shop.test','shop.test')");
		user.setLocationId(7);
		user.setSetting("PrintHeader", "1");
		user.setSetting("PrintLocationSpecific", "1");
		MockHttpServletRequest request = TestSupport.request(session);
		// the print pages are opened with a query string (layout, ID...)
		request.setQueryString("PL=0");
		String template = cells(TestSupport.render(new PVoucherPrinterTemplate(), request, db, user));
		db.execute("DELETE FROM `off_locations` WHERE `ID`=7");
		assertTrue(template.contains("|12 Quay Road|555-0101|harbour@shop.test  shop.test|"), template);
		assertTrue(template.contains("|PAYMENT VOUCHER|ID:|OF_123456|") && template.contains("|Purpose:|Dummy Purpose|"), template);
		assertTrue(template.contains("|Payment Received By:|Payment Mode:|BANK|Amount:|0.00|"), template);
		assertTrue(template.contains("function putContent(pc)"), template);
	}

	String query(ApplicationServlet page, String name, String... params) throws Exception {
		page.init(new MockServletConfig(name));
		String form = page(page);
		assertTrue(form.contains("action=\"" + name + "\"") && form.contains("name=\"run\" value=\"1\""), form);
		assertTrue(form.contains("name=\"val_" + params[0].substring(4) + "\""), form);
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	@Test
	void theLodgementQueryFormFindsTheDepositor() throws Exception {
		db.execute("INSERT INTO `bankacc` (`ID`,`Status`,`AccNumber`,`BankName`,`AccType`,`AccName`,`Currency`,`CurrentBal`,`LocationID`) VALUES (1,1,'001-111','First Bank','Current','Main',1,5000,1)");
		db.execute("INSERT INTO `bankedcash` (`ID`,`DateTime`,`DateTime_`,`DateDeposited`,`DateCashReceived`,`Currency`,`ToGCRate`,`Amount`,`Depositor`,`BankAccID`,`RefNo`,`UserID`,`LocationID`,`Approved`) VALUES "
				+ "(1,UTC_TIMESTAMP(),UTC_TIMESTAMP(),'2024-05-02','2024-05-02',1,1,300,'Alice',1,'T-1'," + UID + ",1,1),"
				+ " (2,UTC_TIMESTAMP(),UTC_TIMESTAMP(),'2024-05-03','2024-05-03',1,1,200,'Bob',1,'T-2'," + UID + ",1,1),"
				+ " (3,UTC_TIMESTAMP(),UTC_TIMESTAMP(),'2024-05-04','2024-05-04',1,1,50,'Bobby',1,'T-3'," + UID + ",1,1)");
		String page = cells(query(new BankedCashViewQueryServlet(), "Fin_BankedCashView_Query", "val_Depositor", "Bob", "op_Depositor", "like",
				"val_Amount", "100", "op_Amount", ">", "Fields[]", "Depositor", "Fields[]", "Amount", "Fields[]", "BankName", "run", "1"));
		assertTrue(page.contains("|S/N|Amount|Depositor|Bank Name|1|200.00|Bob|First Bank|200.00|Total Records: 1|"), page);
	}

	@Test
	void theWithdrawalQueryFormFindsTheBeneficiary() throws Exception {
		db.execute("INSERT INTO `bankacc` (`ID`,`Status`,`AccNumber`,`BankName`,`AccType`,`AccName`,`Currency`,`CurrentBal`,`LocationID`) VALUES (1,1,'001-111','First Bank','Current','Main',1,5000,1)");
		db.execute("INSERT INTO `bankwithdraws` (`ID`,`DateTime`,`DateTime_`,`DateWithDrawn`,`Currency`,`ToGCRate`,`Amount`,`Beneficiary`,`BankAccID`,`RefNo`,`UserID`,`LocationID`) VALUES "
				+ "(1,UTC_TIMESTAMP(),UTC_TIMESTAMP(),'2024-05-02',1,1,700,'Landlord',1,'C-1'," + UID + ",1),"
				+ " (2,UTC_TIMESTAMP(),UTC_TIMESTAMP(),'2024-05-03',1,1,100,'Plumber',1,'C-2'," + UID + ",1),"
				+ " (3,UTC_TIMESTAMP(),UTC_TIMESTAMP(),'2024-05-04',1,1,40,'Plumbing shop',1,'C-3'," + UID + ",1)");
		String page = cells(query(new BankWithdrawViewQueryServlet(), "Fin_BankWithdrawView_Query", "val_Beneficiary", "Plumb", "op_Beneficiary", "like",
				"Fields[]", "RefNo", "Fields[]", "Amount", "Fields[]", "Beneficiary", "OrderBy", "Amount", "SortOrder", "desc", "run", "1"));
		assertTrue(page.contains("|S/N|Amount|Ref No|Beneficiary|1|100.00|C-2|Plumber|2|40.00|C-3|Plumbing shop|140.00|Total Records: 2|"), page);
	}

	@Test
	void theExpenseQueryFormFindsTheApprovedExpenses() throws Exception {
		String page = cells(query(new ExpenseViewQueryServlet(), "Fin_ExpenseView_Query", "val_Approved", "1", "op_Approved", "=",
				"Fields[]", "Purpose", "Fields[]", "Amount", "Fields[]", "Category", "run", "1"));
		assertTrue(page.contains("|S/N|Amount|Purpose|Category|1|150.00|Fuel|Transport|150.00|Total Records: 1|"), page);
	}

	@Test
	void theIncomeStatementByPaymentsTotalsTheMarginOverAllLocations() throws Exception {
		db.execute("INSERT INTO `off_locations` (`ID`,`Name`,`Status`) VALUES (7,'Harbour Branch',1)");
		db.execute("INSERT INTO `receipts` (`ID`,`DateTime`,`Amount`,`ToGCRate`,`PaymentMode`,`LocationID`,`Currency`,`UserID`,`Purpose`) VALUES "
				+ "(3,'2024-05-10',100,1,0,7,1," + UID + ",'Branch sale')");
		String all = report(new IncomeStatementPaymentsServlet(), "dopayouts", "1");
		db.execute("DELETE FROM `off_locations` WHERE `ID`=7");
		// Head Office keeps 500 of 1,100 (45.45%), the branch all of its 100: 600 of 1,200 in total
		assertTrue(all.contains("|NET MARGIN|45.45%|100.00%|50.00%|72.73%|"), all);
	}

	@Test
	void theIncomeStatementOfSalesTotalsTheGrossMarginOverAllLocations() throws Exception {
		db.execute("INSERT INTO `off_locations` (`ID`,`Name`,`Status`) VALUES (7,'Harbour Branch',1)");
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`DateTimeWritten`,`Total`,`Vat`,`Discount`,`ToGCRate`,`LocationID`,`CostOfGoodsSold`,`Currency`,`UserID`,`ReceiptID`,`ReceiptID2`) VALUES "
				+ "(3,'2024-05-10','2024-05-10',100,0,0,1,7,50,1," + UID + ",0,0)");
		String all = report(new IncomeStatementSalesReport());
		db.execute("DELETE FROM `off_locations` WHERE `ID`=7");
		// Head Office earns 700 on 1,500 (46.67%), the branch 50 on 100: 750 on 1,600 in total
		assertTrue(all.contains("|GROSS MARGIN|46.67%|50.00%|46.88%|48.33%|"), all);
	}
}
