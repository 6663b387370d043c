package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Staff, departments, levels, attendance, appraisals and payroll. */
public class StaffPayrollJobsTest {

	static final int UID = 906;
	static final String PASSWORD = "Secret#606";
	static final String ACCESS = ":27:28:29:30:153:172:173:174:175:187:188:500:501:502:503:504:505:506:507:508:509:510:";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ACCESS);
		db.execute("DELETE FROM `staff` WHERE `ID`<>" + UID);
		db.execute("DELETE FROM `staff_cust`");
		db.execute("DELETE FROM `depts`");
		db.execute("DELETE FROM `level`");
		assertTrue(TestSupport.login(session, db, user, UID, PASSWORD).contains("home.jsp"));
	}

	String page(ApplicationServlet servlet, String... params) throws Exception {
		return TestSupport.render(servlet, TestSupport.form(session, user, params), db, user);
	}

	int count(String sql) throws Exception {
		QueryResult rs = db.query("SELECT count(*) as `N` FROM " + sql);
		rs.next();
		return rs.getInt("N");
	}

	int registerStaff(String first, String last) throws Exception {
		page(new StaffCreateServlet(), "rpMode", "4", "FirstName", first, "LastName", last, "MobileNumber", "0801",
				"ExMail", first.toLowerCase() + "@example.com", "DeptID", "1", "Level", "1", "Sex", "F",
				"GrossAnnualSalary", "120000", "BasicSalary", "10000", "Designation", "Clerk");
		QueryResult rs = db.query("SELECT `ID` FROM `staff` WHERE `FirstName`='" + first + "'");
		assertTrue(rs.next(), user.getErrorMessage());
		return rs.getInt("ID");
	}

	@Test
	void departmentsAreRegisteredViewedAndEdited() throws Exception {
		page(new AdminDeptCreateServlet(), "rpMode", "4", "Name", "Accounts", "Functions", "Books");
		page(new AdminDeptCreateServlet(), "rpMode", "4", "Name", "Sales", "Functions", "Selling");
		assertEquals(2, count("`depts`"));
		QueryResult rs = db.query("SELECT `ID` FROM `depts` WHERE `Name`='Sales'");
		rs.next();
		int id = rs.getInt("ID");
		String list = page(new AdminDeptViewServlet(), "rpMode", "1", "Name", "Sal");
		assertTrue(list.contains("Selling") && !list.contains("Books"), list);
		String form = page(new AdminDeptEditServlet(), "ID", "" + id);
		assertTrue(form.contains("Selling"), form);
		page(new AdminDeptEditServlet(), "rpMode", "5", "DID", "" + id, "Name", "Sales", "Functions", "Retail");
		assertEquals(1, count("`depts` WHERE `Functions`='Retail'"));
	}

	@Test
	void aDepartmentWithoutFunctionsIsRefused() throws Exception {
		String reply = page(new AdminDeptCreateServlet(), "rpMode", "4", "Name", "Empty", "Functions", "");
		assertEquals(0, count("`depts`"));
		assertTrue(reply.contains("not provided"), reply);
	}

	@Test
	void staffAreRegisteredListedShownAndEdited() throws Exception {
		db.execute("INSERT INTO `depts` (`ID`,`Name`,`Functions`) VALUES (1,'Accounts','Books')");
		db.execute("INSERT INTO `level` (`ID`,`Description`) VALUES (1,'Senior')");
		int ada = registerStaff("Ada", "Lovelace");
		int bob = registerStaff("Bob", "Builder");
		assertEquals(1, count("`staff_cust` WHERE `__ID`=" + ada));
		String list = TestSupport.render(new StaffViewServlet(), TestSupport.form(session, user, "rpMode", "1", "FirstName", "Ad"), db, user);
		assertTrue(list.contains("Lovelace") && !list.contains("Builder"), list);
		String details = page(new StaffDetailsServlet(), "ID", "" + bob);
		assertTrue(details.contains("Builder") && details.contains("Accounts") && details.contains("Senior"), details);
		String form = page(new StaffEditServlet(), "ID", "" + ada);
		assertTrue(form.contains("Lovelace"), form);
		page(new StaffEditServlet(), "rpMode", "5", "ID", "" + ada, "FirstName", "Ada", "LastName", "King", "Status", "1",
				"DeptID", "1", "Level", "1", "BasicSalary", "12000");
		assertEquals(1, count("`staff` WHERE `ID`=" + ada + " AND `LastName`='King' AND `BasicSalary`=12000"));
	}

	@Test
	void staffWithoutALastNameIsRefused() throws Exception {
		String reply = page(new StaffCreateServlet(), "rpMode", "4", "FirstName", "Nolast", "LastName", "");
		assertEquals(0, count("`staff` WHERE `FirstName`='Nolast'"));
		assertTrue(reply.contains("LastName not provided"), reply);
	}

	@Test
	void payrollItemsAndScheduledItemsAreAddedAndDeleted() throws Exception {
		db.execute("DELETE FROM `payrollscheduleditems`");
		db.execute("DELETE FROM `payrollitems` WHERE `ID`>1");
		int ada = registerStaff("Ada", "Lovelace");
		page(new PayRollManageItemsServlet(), "rpMode", "4", "Addpayrollitem", "1", "Type", "1", "Mode", "0", "Amount", "500", "Qty", "1", "Name", "Transport");
		page(new PayRollManageItemsServlet(), "rpMode", "4", "Addpayrollitem", "1", "Type", "-1", "Mode", "1", "Percent", "10", "Qty", "1", "Name", "Pension");
		assertEquals(3, count("`payrollitems`"));
		QueryResult rs = db.query("SELECT `ID` FROM `payrollitems` WHERE `Name`='Pension'");
		rs.next();
		int pension = rs.getInt("ID");
		String added = page(new AddScheduleItemServlet(), "rpMode", "4", "StaffID", "" + ada, "ItemID", "" + pension, "Qty", "1", "Remark", "June");
		// 10 percent of the basic salary of 10000
		assertEquals(1, count("`payrollscheduleditems` WHERE `StaffID`=" + ada + " AND ROUND(`Amount`,2)=1000 AND `Type`=-1"), added);
		rs = db.query("SELECT `ID` FROM `payrollscheduleditems`");
		rs.next();
		page(new DeleteScheduleItemServlet(), "rpMode", "4", "deleteitem", "1", "ID", rs.getString("ID"));
		assertEquals(0, count("`payrollscheduleditems`"));
	}

	@Test
	void aScheduledItemWithoutStaffIsRefused() throws Exception {
		String reply = page(new AddScheduleItemServlet(), "rpMode", "4", "ItemID", "1");
		assertTrue(reply.contains("was not specified"), reply);
	}
}
