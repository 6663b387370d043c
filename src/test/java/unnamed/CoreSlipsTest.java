package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Login messages, change of password, closed query results, journals, schedule items, edit forms, times, 404.html, OrgName. */
public class CoreSlipsTest {

	static final int UID = 1717;
	static final String PASSWORD = "Secret#1717";
	/** the privileges of the pages tried here */
	static final String ACCESS = ":3:4:5:10:12:13:14:15:16:17:18:19:27:28:29:30:33:35:40:41:42:46:48:49:53:54:67:80:82:87:90:92"
			+ ":93:94:96:97:100:102:104:105:106:107:108:109:110:111:113:120:121:122:123:124:125:126:127:128"
			+ ":129:130:132:133:136:139:142:145:146:149:150:153:155:156:161:162:163:164:168:172:173:174:175"
			+ ":176:177:178:180:184:185:187:188:193:197:198:199:202:205:207:209:212:229:230:233:235:236:237"
			+ ":238:241:242:243:244:246:247:248:249:250:251:252:253:254:255:256:257:258:259:260:261:262:263"
			+ ":500:501:502:503:504:505:506:507:508:509:510:526:527:528:529:530:531:533:534:535:539:540:541"
			+ ":542:";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ACCESS);
		db.execute("DELETE FROM `session`");
	}

	String login() throws Exception {
		return TestSupport.login(session, db, user, UID, PASSWORD);
	}

	String page(ApplicationServlet servlet, String... params) throws Exception {
		return TestSupport.render(servlet, TestSupport.form(session, user, params), db, user);
	}

	String value(String sql) throws Exception {
		QueryResult rs = db.query(sql);
		assertTrue(rs.next(), sql);
		return rs.getString(1);
	}

	@Test
	void theLoginPageSaysWhyALoginFailed() throws Exception {
		TestSupport.login(session, db, user, UID, "wrong");
		user.applySettings(); // as handleRequest does before the page
		String page = TestSupport.render(new LoginServlet(), TestSupport.request(session), db, user);
		assertTrue(page.contains("Given ID is unknown or password is invalid"), page);
	}

	@Test
	void theTwoFactorPageSaysWhyACodeWasRefused() throws Exception {
		db.execute("UPDATE `users_pw` SET `twofa`=3, `twofa_token`='JBSWY3DPEHPK3PXP' WHERE `UID`=" + UID);
		assertTrue(login().contains("User_2fa.jsp"));
		String page = page(new TwoFactorServlet(), "proceed", "1", "tokencode", "1");
		assertTrue(page.contains("Could not validate the given token code"), page);
	}

	@Test
	void theLoginPagesShowTheCompanyName() throws Exception {
		TestSupport.CONFIG.setProperty("OrgName", null);
		String name = value("SELECT `CompanyName` FROM `companyinfo` LIMIT 1");
		user.applySettings(); // as handleRequest does before the page
		String page = TestSupport.render(new LoginServlet(), TestSupport.request(session), db, user);
		assertTrue(page.contains("<p class=\"login-box-msg\">" + name + "</p>"), page);
	}

	@Test
	void anEmptyNewPasswordIsRefused() throws Exception {
		login();
		page(new UserPasswordChangeServlet(), "rpMode", "4", "OPassword", PASSWORD, "NPassword", "");
		assertTrue(TestSupport.login(new MockHttpSession(), db, TestSupport.newUser(), UID, PASSWORD).contains("home.jsp"));
	}

	@Test
	void aWrongCurrentPasswordEndsTheLogin() throws Exception {
		login();
		page(new UserPasswordChangeServlet(), "rpMode", "4", "OPassword", "not-it", "NPassword", "N3w#Secret");
		String home = TestSupport.render(new HomeServlet(), TestSupport.request(session), db, user);
		assertTrue(home.contains("login.jsp"), home);
		assertTrue(login().contains("home.jsp"));
	}

	@Test
	void singleStockAdjustmentsAnswerWithTheirMessage() throws Exception {
		login();
		db.execute("DELETE FROM `stocks` WHERE `ID`=17031");
		db.execute("DELETE FROM `products` WHERE `ID`=17011");
		db.execute("DELETE FROM `warehouses` WHERE `ID`=17021");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (17021,'Slip Store',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (17011,'Slip Pen','pcs','')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SellingPrice`,`UnitCostPrice`) VALUES (17031,17011,17021,10,5,3)");
		String reply = page(new StockAdjustment(), "rpMode", "4", "SUID", "17031", "Type", "0", "Qty", "5", "Remarks", "found");
		assertTrue(reply.contains("Stock Adjustment of  5") && !reply.contains("closed"), reply);

		db.execute("DELETE FROM `stocks_rawm` WHERE `ID`=17032");
		db.execute("DELETE FROM `rawmaterials` WHERE `ID`=17012");
		db.execute("INSERT INTO `rawmaterials` (`ID`,`Name`,`Measure`) VALUES (17012,'Slip Flour','kg')");
		db.execute("INSERT INTO `stocks_rawm` (`ID`,`RID`,`WID`,`UnitsInStock`,`UnitCostPrice`,`Currency`,`ToGCRate`,`LastStockDate`,`SupplierID`)"
				+ " VALUES (17032,17012,17021,10,2,1,1,'2024-03-01',0)");
		reply = page(new RawMaterialStockAdjServlet(), "rpMode", "4", "SUID", "17032", "Type", "1", "Qty", "4", "Remarks", "spilt");
		assertEquals(6, Double.parseDouble(value("SELECT `UnitsInStock` FROM `stocks_rawm` WHERE `ID`=17032")), 0.001);
		assertFalse(reply.contains("closed") || reply.contains("status=\"0\""), reply);
	}

	@Test
	void aSupplierJournalWrittenByTheFormIsListed() throws Exception {
		login();
		db.execute("DELETE FROM `supp_journals` WHERE `SupplierID`=17041");
		db.execute("DELETE FROM `suppliers` WHERE `ID`=17041");
		db.execute("INSERT INTO `suppliers` (`ID`,`CompanyName`,`SCurrentBal`) VALUES (17041,'Slip Timber',0)");
		page(new SupplierJournalWriteServlet(), "rpMode", "4", "SupplierID", "17041", "Amount", "75", "Type", "1",
				"Remarks", "slip boards", "Currency", "" + user.currencyId(), "directjounaltentry", "0");
		assertEquals(String.valueOf(UID), value("SELECT `Issuedby` FROM `supp_journals` WHERE `SupplierID`=17041"));
		String view = page(new SupplierJournalView(), "rpMode", "1", "SupplierID", "17041");
		assertTrue(view.contains("slip boards"), view);
	}

	@Test
	void scheduledPayrollItemsTakeTheGivenDate() throws Exception {
		login();
		db.execute("DELETE FROM `payrollscheduleditems` WHERE `StaffID`=" + UID);
		db.execute("DELETE FROM `payrollitems` WHERE `ID`=17051");
		db.execute("INSERT INTO `payrollitems` (`ID`,`Name`,`Type`,`Mode`,`Amount`,`Qty`) VALUES (17051,'Slip bonus',1,0,200,1)");
		page(new AddScheduleItemServlet(), "rpMode", "4", "StaffID", "" + UID, "ItemID", "17051", "Amount", "200", "Qty", "1",
				"Remark", "March", "TransDate", "2024-03-15 10:30");
		String id = value("SELECT `ID` FROM `payrollscheduleditems` WHERE `StaffID`=" + UID);
		assertEquals("2024-03-15 10:30:00", value("SELECT concat(`Date`,' ',`Date_`) FROM `payrollscheduleditems` WHERE `ID`=" + id));
		page(new EditScheduleItemServlet(), "rpMode", "5", "ID", id, "StaffID", "" + UID, "ItemID", "17051", "Amount", "200", "Qty", "1",
				"Remark", "February", "TransDate", "2024-02-10");
		assertEquals("2024-02-10", value("SELECT DATE(`Date`) FROM `payrollscheduleditems` WHERE `ID`=" + id));
	}

	void salesRows() throws Exception {
		db.execute("DELETE FROM `productsitems` WHERE `InvoiceID` IN (SELECT `ID` FROM `invoice` WHERE `CustomerID`=17301)");
		db.execute("DELETE FROM `productsitemsp` WHERE `PInvoiceID` IN (SELECT `ID` FROM `invoicep` WHERE `CustomerID`=17301)");
		db.execute("DELETE FROM `invoice` WHERE `CustomerID`=17301");
		db.execute("DELETE FROM `invoicep` WHERE `CustomerID`=17301");
		db.execute("DELETE FROM `customers` WHERE `ID`=17301");
		db.execute("DELETE FROM `products` WHERE `ID`=17311");
		db.execute("DELETE FROM `stocks` WHERE `ID`=17321");
		db.execute("DELETE FROM `warehouses` WHERE `ID`=17331");
		db.execute("INSERT INTO `customers` (`ID`,`Title`,`FirstName`,`MiddleName`,`LastName`,`MobileNumber`,`Email`,`CurrentBal`) VALUES (17301,'Mrs','Ada','','Slip','','',0)");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (17331,'Slip Front',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (17311,'Slip Ruler','pcs','')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SellingPrice`,`UnitCostPrice`) VALUES (17321,17311,17331,50,150,100)");
	}

	static final String LINE = "1\n17321\n1\n2\n150\n0\n150\n0\n_";
	static final String EDIT_LINE = "1\n17321\n3\n150\n0\n150\n0\n_";
	static final String[] TOTALS = { "Items", "1", "Total", "300", "TheTotal", "300", "Vat", "0", "VatRate", "0", "VatInclusive", "0", "Currency", "1" };

	String[] with(String[] a, String... b) {
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	void invoiceAndProformaEditsKeepTheNotesAndShowNullDatesBlank() throws Exception {
		login();
		salesRows();
		page(new SalesInvoiceWriteServlet(), with(TOTALS, "rpMode", "4", "customertype", "1", "CustomerID", "17301", "ItemsData", LINE,
				"Supplied", "1", "Paid", "0", "Notes", "slip sale"));
		String inv = value("SELECT `ID` FROM `invoice` WHERE `CustomerID`=17301");
		db.execute("UPDATE `invoice` SET `DPaymentDue`=NULL WHERE `ID`=" + inv);
		String form = page(new SalesInvoiceEditServlet(), "ID", inv);
		assertTrue(form.contains("Slip Ruler") && form.contains("name=\"DPaymentDue\"  value=\"\""), form);
		page(new SalesInvoiceEditServlet(), "rpMode", "4", "ID", inv, "revertinvoice", "1", "Supplied", "1", "Items", "1", "ItemsData", EDIT_LINE,
				"Total", "450", "Vat", "0", "VatRate", "0", "VatInclusive", "0", "Paid", "0");
		String notes = value("SELECT `Notes` FROM `invoice` WHERE `CustomerID`=17301");
		assertTrue(notes.startsWith("slip sale Edited on:") && notes.endsWith("by USER:" + UID), notes);

		page(new InvoicePWriteServlet(), with(TOTALS, "rpMode", "4", "customertype", "1", "CustomerID", "17301", "ItemsData", LINE, "Notes", "slip quote"));
		String pro = value("SELECT `ID` FROM `invoicep` WHERE `CustomerID`=17301");
		db.execute("UPDATE `invoicep` SET `QValidTo`=NULL WHERE `ID`=" + pro);
		form = page(new SalesPInvoiceEdit(), "ID", pro);
		assertTrue(form.contains("Slip Ruler") && form.contains("name=\"QValidTo\"  value=\"\""), form);
		page(new SalesPInvoiceEdit(), "rpMode", "4", "ID", pro, "revertinvoice", "1", "Items", "1", "ItemsData", EDIT_LINE,
				"Total", "450", "Vat", "0", "VatRate", "0", "VatInclusive", "0");
		notes = value("SELECT `Notes` FROM `invoicep` WHERE `CustomerID`=17301");
		assertTrue(notes.startsWith("slip quote Edited on:") && notes.endsWith("by USER:" + UID), notes);
	}

	@Test
	void aPaymentGatewayWithoutKeysOpensForEdit() throws Exception {
		login();
		db.execute("DELETE FROM `payment_gateways` WHERE `Gw_No`=17");
		db.execute("INSERT INTO `payment_gateways` (`Gw_No`,`Status`,`Name`) VALUES (17,0,'Slip Card')");
		String form = page(new PaymentGatewayEditServlet(), "ID", "17");
		assertTrue(form.contains("Slip Card") && form.contains("name=\"SKey\""), form);
	}

	@Test
	void theBookingChartAndTheDoneTodoKeepTheTime() throws Exception {
		login();
		db.execute("DELETE FROM `servicebooking` WHERE `ID`=17061");
		db.execute("INSERT INTO `servicebooking` (`ID`,`LocationID`,`StaffID`,`CustomerID`,`ServiceID`,`Address`,`DateAppointment`,`DateAppointment_`,`DurationMinutes`)"
				+ " VALUES (17061,1," + UID + ",0,0,'Slip Road','2031-01-10','09:30:00',45)");
		String feed = page(new ServiceBookingChartServlet(), "rpMode", "3", "ID", "17061");
		org.json.JSONObject event = new org.json.JSONArray(feed.substring(feed.indexOf('['), feed.lastIndexOf(']') + 1)).getJSONObject(0);
		assertTrue(event.getString("start").contains("09:30") && event.getString("end").contains("10:15"), feed);

		db.execute("DELETE FROM `todo` WHERE `UserID`=" + UID);
		db.execute("INSERT INTO `todo` (`UserID`,`Todo`,`Date`,`EndDate`) VALUES (" + UID + ",'Slip call','2024-05-02 09:00:00','2024-05-02 10:00:00')");
		String id = value("SELECT `ID` FROM `todo` WHERE `UserID`=" + UID);
		page(new UserTodoDonePage(), "rpMode", "5", "ID", id, "Date", "2024-05-02 14:30", "Comment", "done late");
		assertEquals("2024-05-02 14:30:00", value("SELECT `DateDone` FROM `todo` WHERE `ID`=" + id));
	}
}
