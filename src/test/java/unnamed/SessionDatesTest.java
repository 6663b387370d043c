package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** A date posted without a time, the two-factor set-up page after login, staff and user names. */
public class SessionDatesTest {

	static final int UID = 2424;
	static final String PASSWORD = "Session#2424";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":11:128:250:542:");
		db.execute("DELETE FROM `session`");
	}

	private String page(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	private String value(String sql) throws Exception {
		QueryResult row = db.query(sql);
		assertTrue(row.next(), sql);
		return row.getString(1);
	}

	@Test
	void aUsageDatedWithoutATimeIsStoredAtMidnight() throws Exception {
		db.execute("DELETE FROM `stock_used_b` WHERE `BatchRefNo` IN ('USE-2404','RUSE-2404')");
		db.execute("DELETE FROM `rawmaterialsused_b` WHERE `BatchRefNo`='RUSE-2404'");
		db.execute("DELETE FROM `stocks` WHERE `ID`=24021");
		db.execute("DELETE FROM `stocks_rawm` WHERE `ID`=24022");
		db.execute("DELETE FROM `products` WHERE `ID`=24011");
		db.execute("DELETE FROM `rawmaterials` WHERE `ID`=24012");
		db.execute("DELETE FROM `warehouses` WHERE `ID`=24031");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (24031,'Usage Store',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (24011,'Used Pen','pcs','')");
		db.execute("INSERT INTO `rawmaterials` (`ID`,`Name`,`Measure`) VALUES (24012,'Used Flour','kg')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`UnitCostPrice`,`Currency`) VALUES (24021,24011,24031,10,100,1)");
		db.execute("INSERT INTO `stocks_rawm` (`ID`,`RID`,`WID`,`UnitsInStock`,`UnitCostPrice`,`Currency`,`ToGCRate`,`SupplierID`) VALUES (24022,24012,24031,10,2,1,1,0)");
		TestSupport.login(session, db, user, UID, PASSWORD);
		String reply = page(new StockUsageRegServlet(), "rpMode", "4", "BatchRefNo", "USE-2404", "DateTime", "2026-12-13", "ANotes", "",
				"ItemsData", "24021\n1\n2\nfor the office\n");
		assertEquals("2026-12-13 00:00:00", value("SELECT concat(`DateTime`,' ',`DateTime_`) FROM `stock_used_b` WHERE `BatchRefNo`='USE-2404'"), reply);
		reply = page(new RawMaterialUsageServlet(), "rpMode", "4", "BatchRefNo", "RUSE-2404", "DateTime", "2026-12-13", "ANotes", "",
				"ItemsData", "24022\n1\n2\nfor the oven\n");
		assertEquals("2026-12-13 00:00:00", value("SELECT concat(`DateEntry`,' ',`DateEntry_`) FROM `rawmaterialsused_b` WHERE `BatchRefNo`='RUSE-2404'"), reply);
	}

	@Test
	void theTwoFactorSetUpPageShowsTheMethodOfTheLogin() throws Exception {
		db.execute("UPDATE `users_pw` SET `twofa`=3, `twofa_token`='JBSWY3DPEHPK3PXP' WHERE `UID`=" + UID);
		TestSupport.login(session, db, user, UID, PASSWORD);
		int code = new com.warrenstrange.googleauth.GoogleAuthenticator().getTotpPassword("JBSWY3DPEHPK3PXP");
		assertTrue(page(new TwoFactorServlet(), "proceed", "1", "tokencode", "" + code).contains("home.jsp"));
		String config = page(new User2faConfigServlet());
		assertTrue(config.contains("<option selected >Authentication Apps("), config);
	}

	@Test
	void staffAndUsersAreNamedWithoutATitle() throws Exception {
		db.execute("DELETE FROM `appraisal_r` WHERE `RID`=24051");
		db.execute("DELETE FROM `appraisals` WHERE `AID`=24052");
		db.execute("DELETE FROM `staff` WHERE `ID` IN (24041,24042)");
		db.execute("INSERT INTO `staff` (`ID`,`FirstName`,`LastName`) VALUES (24041,'Ada','Okoro'),(24042,'Ben','Adeyemi')");
		db.execute("DELETE FROM `depts` WHERE `ID`=24053");
		db.execute("INSERT INTO `depts` (`ID`,`Name`) VALUES (24053,'Reviews')");
		db.execute("INSERT INTO `appraisals` (`AID`,`DeptID`,`Title`) VALUES (24052,24053,'Staff names review')");
		db.execute("INSERT INTO `appraisal_r` (`RID`,`AID`,`StaffID`,`SStaffID`,`From`,`To`,`DateOfRequest`) VALUES (24051,24052,24041,24042,'2026-01-01','2026-06-30','2026-07-01')");
		TestSupport.login(session, db, user, UID, PASSWORD);
		String list = page(new AppraisalReportViewServlet(), "rpMode", "1", "AID", "24052", "startDate", "2026-07-01", "stopDate", "2026-07-01");
		assertTrue(list.contains("<td>24041 : Ada Okoro</td><td>24042 : Ben Adeyemi</td>"), list);
		String details = page(new AppraisalReportViewDetailsServlet(), "ID", "24051");
		assertTrue(details.contains("Ada Okoro</td>") && details.contains("Supervisor: </td><td>Ben Adeyemi</td>"), details);
		// the user's own staff row has no Title either
		db.execute("DELETE FROM `expensies` WHERE `ID`=24054");
		db.execute("INSERT INTO `expensies` (`ID`,`DateTime`,`DateTimeRegistered`,`LocationID`,`Amount`,`UserID`) VALUES (24054,'2026-07-01',UTC_DATE(),1,50," + UID + ")");
		String expense = page(new ExpenseViewDetailsServlet(), "ID", "24054");
		assertTrue(expense.contains(UID + "::Test User" + UID + "</span>"), expense);
	}
}
