package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPart;

/** Staff, departments, levels, attendance, appraisals and payroll. */
public class StaffPayrollJobsTest {

	static final int UID = 906;
	static final String PASSWORD = "Secret#606";
	static final String ACCESS = ":27:28:29:30:153:172:173:174:175:187:188:500:501:502:503:504:505:506:507:508:509:510:176:177:178:526:527:528:529:530:531:539:540:541:542:10:";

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
	void payrollItemsWithAnAmpersandAreShownAsTextOnTheStaffForm() throws Exception {
		db.execute("DELETE FROM `payrollitems` WHERE `ID`>1");
		db.execute("INSERT INTO `payrollitems` (`Type`,`Mode`,`Name`,`Description`) VALUES (-1,0,'Tax & Levy','State & local')");
		String form = page(new StaffCreateServlet());
		db.execute("DELETE FROM `payrollitems` WHERE `ID`>1");
		assertTrue(form.contains("Tax &amp; Levy") && form.contains("State &amp; local") && !form.contains("Tax & Levy"), form);
	}

	@Test
	void aLocationManagerDoesNotEditStaffOfAnotherLocation() throws Exception {
		int ada = registerStaff("Ada", "Lovelace");
		db.execute("UPDATE `staff` SET `LocationID`=2 WHERE `ID`=" + ada);
		TestSupport.createUser(db, UID + 1, PASSWORD, ACCESS.replace(":172:", ":"));
		UserSession manager = TestSupport.newUser();
		MockHttpSession managerSession = new MockHttpSession();
		TestSupport.login(managerSession, db, manager, UID + 1, PASSWORD);
		String reply = TestSupport.render(new StaffEditServlet(), TestSupport.form(managerSession, manager, "rpMode", "5", "ID", "" + ada,
				"FirstName", "Ada", "LastName", "King", "Status", "1", "DeptID", "1", "Level", "1"), db, manager);
		assertEquals(1, count("`staff` WHERE `ID`=" + ada + " AND `LastName`='Lovelace' AND `LocationID`=2"), reply);
	}

	@Test
	void theStaffListShowsAnUnsetThreeStateFieldAsNotYet() throws Exception {
		if (db.query("SELECT 1 FROM information_schema.columns WHERE table_schema=database() AND table_name='staff_cust' AND column_name='Vetted'").next()) {
			db.execute("ALTER TABLE `staff_cust` DROP `Vetted`");
		}
		db.execute("DELETE FROM `staff_cust_fields` WHERE `FieldName`='Vetted'");
		db.execute("ALTER TABLE `staff_cust` ADD `Vetted` INT NULL");
		db.execute("INSERT INTO `staff_cust_fields` (`FieldName`,`FieldLabel`,`DataType`,`ShowView`) VALUES ('Vetted','Vetted','THREESTATES',1)");
		try {
			int ada = registerStaff("Ada", "Lovelace");
			db.execute("UPDATE `staff_cust` SET `Vetted`=NULL WHERE `__ID`=" + ada);
			String list = TestSupport.render(new StaffViewServlet(), TestSupport.form(session, user, "rpMode", "1", "FirstName", "Ad"), db, user);
			assertTrue(list.contains("Lovelace") && list.contains("alt=\"Not Yet\""), list);
		} finally {
			db.execute("DELETE FROM `staff_cust_fields` WHERE `FieldName`='Vetted'");
			db.execute("ALTER TABLE `staff_cust` DROP `Vetted`");
		}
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
	void aPayrollItemAmountIsListedWithItsCents() throws Exception {
		db.execute("DELETE FROM `payrollitems` WHERE `ID`>1");
		page(new PayRollManageItemsServlet(), "rpMode", "4", "Addpayrollitem", "1", "Type", "1", "Mode", "0", "Amount", "12.50", "Qty", "1", "Name", "Meals");
		String list = page(new PayRollManageItemsServlet());
		assertTrue(list.contains("<td>12.50</td>"), list);
	}

	@Test
	void aPayrollItemNameWithAnAmpersandIsListedAsText() throws Exception {
		db.execute("DELETE FROM `payrollitems` WHERE `ID`>1");
		page(new PayRollManageItemsServlet(), "rpMode", "4", "Addpayrollitem", "1", "Type", "1", "Mode", "0", "Amount", "40", "Qty", "1",
				"Name", "Bus & Taxi", "Description", "O'Neil's fares");
		String list = page(new PayRollManageItemsServlet());
		assertTrue(list.contains("<td>Bus &amp; Taxi</td><td>O&#39;Neil&#39;s fares</td>"), list);
	}

	@Test
	void aScheduledItemWithoutStaffIsRefused() throws Exception {
		String reply = page(new AddScheduleItemServlet(), "rpMode", "4", "ItemID", "1");
		assertTrue(reply.contains("was not specified"), reply);
	}

	/** step 1 of an import: the CSV file uploaded as file_csv */
	String upload(ApplicationServlet servlet, String csv) throws Exception {
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
		request.setSession(session);
		request.setAttribute("SessionID", session.getId());
		request.addHeader("User-Agent", "JUnit");
		for (String[] p : new String[][] {{"rpMode", "4"}, {"step", "1"}, {"Delimiter", ","}, {"rowheader", "1"}, {user.csrfKey, user.csrfToken}}) {
			request.addParameter(p[0], p[1]);
		}
		MockPart part = new MockPart("file_csv", "data.csv", csv.getBytes(StandardCharsets.UTF_8));
		request.addPart(part);
		return TestSupport.render(servlet, request, db, user);
	}

	@Test
	void levelsAreRegisteredViewedAndEdited() throws Exception {
		page(new LevelCreateServlet(), "rpMode", "4", "Description", "Senior", "Grade", "A", "BasicSalary", "9000");
		page(new LevelCreateServlet(), "rpMode", "4", "Description", "Junior", "Grade", "C", "BasicSalary", "4000");
		assertEquals(2, count("`level`"));
		String list = page(new LevelViewServlet(), "rpMode", "1", "Description", "Jun");
		assertTrue(list.contains("Junior") && !list.contains("Senior"), list);
		QueryResult rs = db.query("SELECT `ID` FROM `level` WHERE `Description`='Junior'");
		rs.next();
		int id = rs.getInt("ID");
		String form = page(new LevelEditServlet(), "ID", "" + id);
		assertTrue(form.contains("Junior"), form);
		page(new LevelEditServlet(), "rpMode", "5", "LID", "" + id, "Description", "Junior", "Grade", "B", "BasicSalary", "5000");
		assertEquals(1, count("`level` WHERE `ID`=" + id + " AND `Grade`='B' AND `BasicSalary`=5000"));
		String reply = page(new LevelCreateServlet(), "rpMode", "4", "Description", "", "Grade", "X");
		assertEquals(2, count("`level`"));
		assertTrue(reply.contains("not provided"), reply);
	}

	@Test
	void levelsAndDepartmentsAreImportedFromCsv() throws Exception {
		String mapping = upload(new LevelImportServlet(), "Description,Grade\nIntern,E\nManager,A\n");
		assertTrue(mapping.contains("step") && mapping.contains("Grade"), mapping);
		page(new LevelImportServlet(), "rpMode", "4", "step", "2", "Description", "Description", "Grade", "Grade");
		assertEquals(1, count("`level` WHERE `Description`='Intern' AND `Grade`='E'"));
		assertEquals(2, count("`level`"));
		upload(new AdminDeptCreateImportServlet(), "Name,Functions\nStores,Keeping\nAudit,Checking\n");
		page(new AdminDeptCreateImportServlet(), "rpMode", "4", "step", "2", "Name", "Name", "Functions", "Functions");
		assertEquals(1, count("`depts` WHERE `Name`='Audit' AND `Functions`='Checking'"));
	}

	@Test
	void staffAndAttendanceAreImportedFromCsv() throws Exception {
		upload(new StaffCreateImportServlet(), "Loc,Dept,Lvl,First,Last,Addr\n1,1,1,Grace,Hopper,Navy Yard\n1,1,1,Alan,Turing,Bletchley\n");
		String imported = page(new StaffCreateImportServlet(), "rpMode", "4", "step", "2", "LocationID", "Loc", "DeptID", "Dept", "Level", "Lvl",
				"FirstName", "First", "LastName", "Last", "Address", "Addr");
		assertEquals(1, count("`staff` WHERE `LastName`='Turing'"), imported);
		QueryResult rs = db.query("SELECT `ID` FROM `staff` WHERE `LastName`='Hopper'");
		rs.next();
		int grace = rs.getInt("ID");
		db.execute("DELETE FROM `staffattendance`");
		upload(new StaffAttendanceRegisterImportServlet(), "Staff,Day,Clock,InOut\n" + grace + ",2024-03-01,08:00:00,1\n" + grace + ",2024-03-01,17:00:00,0\n");
		page(new StaffAttendanceRegisterImportServlet(), "rpMode", "4", "step", "2", "StaffID", "Staff", "Date_", "Day", "Time_", "Clock", "Type", "InOut");
		assertEquals(2, count("`staffattendance` WHERE `StaffID`=" + grace + " AND `Date_`='2024-03-01'"));
	}

	@Test
	void attendanceIsRegisteredSinglyAndInBulk() throws Exception {
		db.execute("DELETE FROM `staffattendance`");
		int ada = registerStaff("Ada", "Lovelace");
		int bob = registerStaff("Bob", "Builder");
		page(new StaffAttendanceRegisterServlet(), "rpMode", "4", "Type", "1", "StaffID", "" + ada);
		assertEquals(1, count("`staffattendance` WHERE `StaffID`=" + ada + " AND `Type`=1 AND `Date_`=CURDATE()"));
		String form = page(new StaffAttendanceRegisterBulkServlet());
		assertTrue(form.contains("ItemsData") && form.contains("08:30"), form);
		String data = "2024-05-02\n08:30\n1\n" + bob + "_\n2024-05-02\n17:00\n0\n" + bob + "_";
		String reply = page(new StaffAttendanceRegisterBulkServlet(), "rpMode", "4", "Items", "2", "ItemsData", data);
		assertEquals(1, count("`staffattendance` WHERE `StaffID`=" + bob + " AND `Date_`='2024-05-02' AND `Time_`='08:30:00' AND `Type`=1"), reply);
		assertEquals(1, count("`staffattendance` WHERE `StaffID`=" + bob + " AND `Time_`='17:00:00' AND `Type`=0"));
	}

	@Test
	void bulkAttendanceInTheFutureIsRefused() throws Exception {
		db.execute("DELETE FROM `staffattendance`");
		int ada = registerStaff("Ada", "Lovelace");
		String reply = page(new StaffAttendanceRegisterBulkServlet(), "rpMode", "4", "Items", "1", "ItemsData", "2999-01-01\n08:00\n1\n" + ada + "_");
		assertEquals(0, count("`staffattendance`"));
		assertTrue(reply.contains("future"), reply);
	}

	@Test
	void bulkAttendanceWithALaterFutureRowSavesNone() throws Exception {
		db.execute("DELETE FROM `staffattendance`");
		int ada = registerStaff("Ada", "Lovelace");
		String reply = page(new StaffAttendanceRegisterBulkServlet(), "rpMode", "4", "Items", "2", "ItemsData", "2024-05-02\n08:00\n1\n" + ada + "_\n2999-01-01\n08:00\n1\n" + ada + "_");
		assertEquals(0, count("`staffattendance`"));
		assertTrue(reply.contains("future"), reply);
	}

	int appraisalForm() throws Exception {
		db.execute("DELETE FROM `appraisals`");
		db.execute("DELETE FROM `appraisal_q`");
		db.execute("DELETE FROM `appraisal_r`");
		db.execute("DELETE FROM `appraisal_r_a`");
		db.execute("INSERT INTO `depts` (`ID`,`Name`,`Functions`) VALUES (1,'Accounts','Books'),(2,'Sales','Selling')");
		db.execute("INSERT INTO `appraisals` (`DeptID`,`Scale`,`Title`,`Preamble`,`Section1Title`,`Section2Title`,`Section3Title`) VALUES (1,1,'Yearly review','Be fair','Skills','Conduct','Goals')");
		db.execute("INSERT INTO `appraisals` (`DeptID`,`Scale`,`Title`,`Section1Title`,`Section2Title`,`Section3Title`) VALUES (2,1,'Sales review','Targets','Manner','Goals')");
		QueryResult rs = db.query("SELECT `AID` FROM `appraisals` WHERE `Title`='Yearly review'");
		rs.next();
		return rs.getInt("AID");
	}

	@Test
	void appraisalFormsAreEditedViewedAndShown() throws Exception {
		int aid = appraisalForm();
		String list = page(new AppraisalView(), "rpMode", "1", "Title", "Yearly");
		assertTrue(list.contains("Yearly review") && !list.contains("Sales review") && list.contains("Appraisal_Edit"), list);
		String form = page(new AppraisalEditServlet(), "ID", "" + aid);
		assertTrue(form.contains("Yearly review") && form.contains("Section1Title"), form);
		page(new AppraisalEditServlet(), "rpMode", "5", "ID", "" + aid, "DeptID", "2", "Scale", "2", "Title", "Yearly review 2024",
				"Section1Title", "Skills", "Section2Title", "Conduct", "Section3Title", "Goals",
				"h1[]", "Work", "q1[]", "Knows the job", "h1[]", "Work", "q1[]", "Finishes on time", "h2[]", "Team", "q2[]", "Helps others");
		assertEquals(1, count("`appraisals` WHERE `AID`=" + aid + " AND `DeptID`=2 AND `Scale`=2 AND `Title`='Yearly review 2024'"));
		assertEquals(2, count("`appraisal_q` WHERE `AID`=" + aid + " AND `Section`=1"));
		String details = page(new AppraisalViewDetails(), "ID", "" + aid);
		assertTrue(details.contains("Finishes on time") && details.contains("Helps others") && details.contains("Sales"), details);
	}

	@Test
	void appraisalFormsAreListedAsXml() throws Exception {
		int aid = appraisalForm();
		String xml = page(new AppraisalView(), "rpMode", "2", "Title", "Yearly");
		assertTrue(xml.contains("ID=\"" + aid + "\" Title=\"Yearly review\""), xml);
	}

	@Test
	void anAppraisalQuestionWithAnApostropheIsSaved() throws Exception {
		int aid = appraisalForm();
		String reply = page(new AppraisalEditServlet(), "rpMode", "5", "ID", "" + aid, "DeptID", "1", "Scale", "1", "Title", "Yearly review",
				"Section1Title", "Skills", "Section2Title", "Conduct", "Section3Title", "Goals",
				"h1[]", "Work", "q1[]", "Knows the team's goals");
		assertEquals(1, count("`appraisal_q` WHERE `AID`=" + aid + " AND `Question`='Knows the team''s goals'"), reply);
	}

	@Test
	void theDetailsOfAnAppraisalFormThatIsNotThereSayNotFound() throws Exception {
		appraisalForm();
		String details = page(new AppraisalViewDetails(), "ID", "999999");
		assertTrue(details.contains("not found"), details);
	}

	@Test
	void anAppraisalFormWithResultsIsNoLongerEditable() throws Exception {
		int aid = appraisalForm();
		db.execute("UPDATE `appraisals` SET `HasResult`=1 WHERE `AID`=" + aid);
		String reply = page(new AppraisalEditServlet(), "rpMode", "5", "ID", "" + aid, "DeptID", "1", "Title", "Changed",
				"Section1Title", "a", "Section2Title", "b", "Section3Title", "c");
		assertTrue(reply.contains("no longer editable"), reply);
		assertEquals(0, count("`appraisals` WHERE `Title`='Changed'"));
	}

	@Test
	void appraisalReportsAreListedAndTheirRatingsTotalled() throws Exception {
		int aid = appraisalForm();
		int ada = registerStaff("Ada", "Lovelace");
		db.execute("INSERT INTO `appraisal_q` (`AID`,`Section`,`HeadingTitle`,`Question`) VALUES (" + aid + ",1,'Work','Knows the job'),(" + aid + ",1,'Work','Finishes on time')");
		db.execute("INSERT INTO `appraisal_r` (`AID`,`StaffID`,`SStaffID`,`From`,`To`,`DateOfRequest`) VALUES (" + aid + "," + ada + "," + UID + ",'2024-01-01','2024-12-31',UTC_TIMESTAMP())");
		QueryResult rs = db.query("SELECT `RID` FROM `appraisal_r`");
		rs.next();
		int rid = rs.getInt("RID");
		db.execute("INSERT INTO `appraisal_r_a` (`RID`,`QID`,`A`,`SA`) SELECT " + rid + ",`QID`,IF(`Question`='Knows the job',4,5),IF(`Question`='Knows the job',2,5) FROM `appraisal_q` WHERE `AID`=" + aid);
		String list = page(new AppraisalReportViewServlet(), "rpMode", "1", "AID", "" + aid, "DateObject", "From",
				"startDate", "2024-01-01", "stopDate", "2024-01-31");
		assertTrue(list.contains("Yearly review") && list.contains(">" + ada + " : "), list);
		String details = page(new AppraisalReportViewDetailsServlet(), "ID", "" + rid);
		// (4+2)/2 + (5+5)/2 = 8, average 4
		assertTrue(details.contains(">8.00<") && details.contains(">4.00<") && details.contains("Knows the job"), details);
	}

	@Test
	void appraisalReportsAreListedByReportIdWithoutADateFilter() throws Exception {
		int aid = appraisalForm();
		int ada = registerStaff("Ada", "Lovelace");
		db.execute("INSERT INTO `appraisal_r` (`RID`,`AID`,`StaffID`,`SStaffID`,`From`,`To`,`DateOfRequest`) VALUES (" + (aid + 50) + "," + aid + "," + ada + "," + UID + ",'2024-01-01','2024-12-31','2024-01-15')");
		// the search form's default date choice, None/Ignore, posts an empty DateObject
		String list = page(new AppraisalReportViewServlet(), "rpMode", "1", "AID", "" + aid, "DateObject", "");
		assertTrue(list.contains("<td>" + (aid + 50) + "<a href=\"Appraisal_Report_ViewDetails.jsp?_durl=1&ID=" + (aid + 50) + "\""), list);
	}

	@Test
	void achievementsAreRegisteredListedAndCommented() throws Exception {
		db.execute("DELETE FROM `achievements`");
		page(new AchievementRegServlet(), "rpMode", "4", "Date", "2024-04-10", "Achievements", "Closed the books", "Challenges", "Late invoices");
		page(new AchievementRegServlet(), "rpMode", "4", "Date", "2024-04-11", "Achievements", "Trained staff");
		assertEquals(2, count("`achievements` WHERE `UserID`=" + UID));
		String list = page(new AchievementViewServlet(), "rpMode", "1", "startDate", "2024-04-01", "stopDate", "2024-04-30", "Achievements", "books");
		assertTrue(list.contains("Closed the books") && !list.contains("Trained staff"), list);
		QueryResult rs = db.query("SELECT `ID` FROM `achievements` WHERE `Date`='2024-04-11'");
		rs.next();
		String id = rs.getString("ID");
		page(new AchievementDetailsServlet(), "save2", "1", "ID", id, "Comment", "Well done");
		assertEquals(1, count("`achievements` WHERE `ID`=" + id + " AND `Comments` LIKE '%Well done%'"));
		String details = page(new AchievementDetailsServlet(), "ID", id);
		assertTrue(details.contains("Trained staff") && details.contains("Well done"), details);
	}

	@Test
	void anAchievementWithoutTextIsRefused() throws Exception {
		db.execute("DELETE FROM `achievements`");
		String reply = page(new AchievementRegServlet(), "rpMode", "4", "Date", "2024-04-10", "Achievements", "");
		assertEquals(0, count("`achievements`"));
		assertTrue(reply.contains("No Achievements Specified"), reply);
	}

	@Test
	void aLeaveRequestIsShownCommentedAndApprovedOnce() throws Exception {
		db.execute("DELETE FROM `staffleave`");
		db.execute("INSERT INTO `depts` (`ID`,`Name`,`Functions`) VALUES (1,'Accounts','Books')");
		db.execute("INSERT INTO `level` (`ID`,`Description`) VALUES (1,'Senior')");
		int ada = registerStaff("Ada", "Lovelace");
		db.execute("INSERT INTO `staffleave` (`StaffID`,`LocationID`,`LeaveType`,`DateOfRequest`,`DaysRequested`,`StartDate`,`EndDate`,`ReasonForLeave`,`WrittenBy`) VALUES (" + ada + ",1,2,UTC_TIMESTAMP(),3,'2024-06-03','2024-06-05','Flu'," + UID + ")");
		QueryResult rs = db.query("SELECT `ID` FROM `staffleave`");
		rs.next();
		String id = rs.getString("ID");
		String details = page(new StaffLeaveViewDetailsServlet(), "ID", id);
		assertTrue(details.contains("Sick") && details.contains("Lovelace") && details.contains("Accounts") && details.contains("Flu"), details);
		page(new StaffLeaveViewDetailsServlet(), "save3", "1", "ID", id, "Comment", "Doctor note seen");
		page(new StaffLeaveViewDetailsServlet(), "save2", "1", "ID", id, "Type", "1", "Comment", "Get well");
		assertEquals(1, count("`staffleave` WHERE `ID`=" + id + " AND `ApprovalStatus`=1 AND `ApprovedBy`=" + UID + " AND `HR_Office_Comment` LIKE '%Doctor note seen%'"));
		page(new StaffLeaveViewDetailsServlet(), "save2", "1", "ID", id, "Type", "-1", "Comment", "Too late");
		assertEquals(1, count("`staffleave` WHERE `ID`=" + id + " AND `ApprovalStatus`=1 AND `Approval_Denial_Comment`='Get well'"));
	}

	@Test
	void leaveTextAndCommentsWithAnAmpersandAreShownAsText() throws Exception {
		db.execute("DELETE FROM `staffleave`");
		int ada = registerStaff("Ada", "Lovelace");
		db.execute("INSERT INTO `staffleave` (`StaffID`,`LocationID`,`LeaveType`,`DateOfRequest`,`DaysRequested`,`StartDate`,`EndDate`,`ReasonForLeave`,`WrittenBy`) VALUES (" + ada + ",1,2,UTC_TIMESTAMP(),3,'2024-06-03','2024-06-05','Rest & recovery'," + UID + ")");
		QueryResult rs = db.query("SELECT `ID` FROM `staffleave`");
		rs.next();
		String id = rs.getString("ID");
		page(new StaffLeaveViewDetailsServlet(), "save3", "1", "ID", id, "Comment", "Seen & signed");
		page(new StaffLeaveViewDetailsServlet(), "save2", "1", "ID", id, "Type", "1", "Comment", "Rest & relax");
		String details = page(new StaffLeaveViewDetailsServlet(), "ID", id);
		assertTrue(details.contains("Rest &amp; recovery") && details.contains("Seen &amp; signed") && details.contains("Rest &amp; relax"), details);
		assertFalse(details.contains("Rest & recovery") || details.contains("Seen & signed") || details.contains("Rest & relax"), details);
	}

	@Test
	void todaysScheduledItemsAreListed() throws Exception {
		db.execute("DELETE FROM `payrollscheduleditems`");
		db.execute("DELETE FROM `payrollitems` WHERE `ID`>1");
		int ada = registerStaff("Ada", "Lovelace");
		page(new PayRollManageItemsServlet(), "rpMode", "4", "Addpayrollitem", "1", "Type", "1", "Mode", "0", "Amount", "500", "Qty", "1", "Name", "Transport");
		QueryResult rs = db.query("SELECT `ID` FROM `payrollitems` WHERE `Name`='Transport'");
		rs.next();
		page(new AddScheduleItemServlet(), "rpMode", "4", "StaffID", "" + ada, "ItemID", rs.getString("ID"), "Amount", "500", "Qty", "2", "Remark", "Taxi fares");
		assertEquals(1, count("`payrollscheduleditems`"));
		// no dates given: the list covers today
		String list = page(new PayRollViewScheduleItems(), "rpMode", "1");
		assertTrue(list.contains("Taxi fares") && list.contains("Transport"), list);
		String other = page(new PayRollViewScheduleItems(), "rpMode", "1", "Remark", "Lunch");
		assertFalse(other.contains("Taxi fares"), other);
	}

	@Test
	void payrollRunsAreListedAndTheirPayslipsPrinted() throws Exception {
		db.execute("DELETE FROM `payrollschedules`");
		db.execute("DELETE FROM `payrollscheduleditems`");
		int ada = registerStaff("Ada", "Lovelace");
		db.execute("UPDATE `staff` SET `BankName`='First Bank', `BankAccount`='0012345' WHERE `ID`=" + ada);
		db.execute("INSERT INTO `payrollschedules` (`DateTime`,`DateTime_`,`StaffID`,`GrossPay`,`TotalDeductions`,`UserID`) VALUES (UTC_TIMESTAMP(),UTC_TIMESTAMP()," + ada + ",10000,1000," + UID + ")");
		QueryResult rs = db.query("SELECT `ID` FROM `payrollschedules`");
		rs.next();
		int sid = rs.getInt("ID");
		db.execute("INSERT INTO `payrollscheduleditems` (`DateTime`,`Status`,`ScheduleID`,`StaffID`,`ItemID`,`Type`,`Mode`,`Amount`,`Qty`) VALUES (UTC_TIMESTAMP(),1," + sid + "," + ada + ",1,1,0,10000,1)");
		String list = page(new PayRollViewSchedulesServlet(), "rpMode", "1");
		assertTrue(list.contains("Lovelace") && list.contains("0012345"), list);
		String sheet = page(new PayRollViewSchedulesSheetServlet(), "rpMode", "1");
		assertTrue(sheet.contains("Lovelace"), sheet);
		String slip = page(new PayRollPrintSlipServlet(), "ID", "" + sid);
		assertTrue(slip.contains("Lovelace") && slip.contains("Basic Salary") && slip.contains("9,000"), slip);
	}

	@Test
	void aPayslipOfAScheduleThatIsGoneSaysSo() throws Exception {
		db.execute("DELETE FROM `payrollschedules`");
		String slip = page(new PayRollPrintSlipServlet(), "ID", "999999");
		assertTrue(slip.contains("alert-warning"), slip);
	}

	@Test
	void theScheduleSheetIsPagedByTheScheduleCount() throws Exception {
		db.execute("DELETE FROM `payrollschedules`");
		db.execute("DELETE FROM `payrollscheduleditems`");
		int ada = registerStaff("Ada", "Lovelace");
		StringBuilder rows = new StringBuilder();
		for (int i = 1; i <= 101; i++) {
			rows.append(i > 1 ? "," : "").append("(UTC_TIMESTAMP(),UTC_TIMESTAMP()," + ada + ",100,10," + UID + ")");
		}
		db.execute("INSERT INTO `payrollschedules` (`DateTime`,`DateTime_`,`StaffID`,`GrossPay`,`TotalDeductions`,`UserID`) VALUES " + rows);
		String sheet = page(new PayRollViewSchedulesSheetServlet(), "rpMode", "1");
		assertTrue(sheet.contains("Showing rows 1 to 100 of 101"), sheet);
	}

	@Test
	void attendanceIsRegisteredAutomaticallyByStaffId() throws Exception {
		db.execute("DELETE FROM `staffattendance`");
		int ada = registerStaff("Ada", "Lovelace");
		String form = page(new StaffAttendanceRegisterAutoServlet());
		assertTrue(form.contains("StaffID") && form.contains("CHECK-IN"), form);
		String reply = page(new StaffAttendanceRegisterAutoServlet(), "rpMode", "4", "Type", "1", "StaffID", "" + ada);
		assertEquals(1, count("`staffattendance` WHERE `StaffID`=" + ada + " AND `Type`=1"), reply);
		assertTrue(reply.contains("Lovelace"), reply);
		String unknown = page(new StaffAttendanceRegisterAutoServlet(), "rpMode", "4", "Type", "0", "StaffID", "999999");
		assertTrue(unknown.contains("not found"), unknown);
		assertEquals(1, count("`staffattendance`"));
	}

	@Test
	void theStaffPopUpListsMatchingStaff() throws Exception {
		db.execute("INSERT INTO `depts` (`ID`,`Name`,`Functions`) VALUES (1,'Accounts','Books')");
		db.execute("INSERT INTO `level` (`ID`,`Description`) VALUES (1,'Senior')");
		registerStaff("Ada", "Lovelace");
		registerStaff("Bob", "Builder");
		String form = page(new StaffPickerServlet());
		assertTrue(form.contains("FirstName"), form);
		String list = page(new StaffPickerServlet(), "rpMode", "1", "LastName", "Love");
		assertTrue(list.contains("Lovelace") && !list.contains("Builder") && list.contains("Accounts"), list);
		String xml = page(new StaffPickerServlet(), "rpMode", "2", "FirstName", "Bob");
		assertTrue(xml.contains("Builder") && !xml.contains("Lovelace"), xml);
	}

	@Test
	void theStaffPopUpSendsADesignationWithAnAmpersandAsWellFormedXml() throws Exception {
		int ada = registerStaff("Ada", "Lovelace");
		db.execute("UPDATE `staff` SET `Designation`='R&D Lead' WHERE `ID`=" + ada);
		String xml = page(new StaffPickerServlet(), "rpMode", "2", "FirstName", "Ada");
		assertTrue(xml.contains("Designation=\"R&amp;D Lead\"") && !xml.contains("R&D"), xml);
	}

	@Test
	void theAttendanceFormOffersADateForBackloggedAttendance() throws Exception {
		String form = page(new StaffAttendanceRegisterServlet());
		assertTrue(form.matches("(?s).*<input type=\"date\"[^>]*name=\"Date\".*") && !form.contains("value=\"Date\""), form);
	}

	@Test
	void aScheduledItemIsEdited() throws Exception {
		db.execute("DELETE FROM `payrollscheduleditems`");
		db.execute("DELETE FROM `payrollitems` WHERE `ID`>1");
		int ada = registerStaff("Ada", "Lovelace");
		page(new PayRollManageItemsServlet(), "rpMode", "4", "Addpayrollitem", "1", "Type", "1", "Mode", "0", "Amount", "500", "Qty", "1", "Name", "Transport");
		page(new PayRollManageItemsServlet(), "rpMode", "4", "Addpayrollitem", "1", "Type", "-1", "Mode", "1", "Percent", "10", "Qty", "1", "Name", "Pension");
		QueryResult rs = db.query("SELECT (SELECT `ID` FROM `payrollitems` WHERE `Name`='Transport') as `T`, (SELECT `ID` FROM `payrollitems` WHERE `Name`='Pension') as `P`");
		rs.next();
		String transport = rs.getString("T"), pension = rs.getString("P");
		page(new AddScheduleItemServlet(), "rpMode", "4", "StaffID", "" + ada, "ItemID", transport, "Amount", "500", "Qty", "1", "Remark", "Taxi");
		rs = db.query("SELECT `ID` FROM `payrollscheduleditems`");
		rs.next();
		String id = rs.getString("ID");
		String form = page(new EditScheduleItemServlet(), "ID", id);
		assertTrue(form.contains("Taxi") && form.contains("Lovelace"), form);
		String reply = page(new EditScheduleItemServlet(), "rpMode", "5", "ID", id, "StaffID", "" + ada, "ItemID", pension, "Qty", "2", "Remark", "Pension June");
		// 10 percent of 10000, twice
		assertEquals(1, count("`payrollscheduleditems` WHERE `ID`=" + id + " AND `Type`=-1 AND ROUND(`Amount`,2)=1000 AND `Qty`=2 AND `Remark`='Pension June'"), reply);
		String refused = page(new EditScheduleItemServlet(), "rpMode", "5", "ID", id, "StaffID", "0", "ItemID", transport);
		assertTrue(refused.contains("was not specified"), refused);
	}

	/** level 1 pays the basic salary, transport 500 and deducts a 10 percent pension */
	void payrollLevel(int... staff) throws Exception {
		db.execute("DELETE FROM `payrollschedules`");
		db.execute("DELETE FROM `payrollscheduleditems`");
		db.execute("DELETE FROM `payrollitems` WHERE `ID`>1");
		page(new PayRollManageItemsServlet(), "rpMode", "4", "Addpayrollitem", "1", "Type", "1", "Mode", "0", "Amount", "500", "Qty", "1", "Name", "Transport");
		page(new PayRollManageItemsServlet(), "rpMode", "4", "Addpayrollitem", "1", "Type", "-1", "Mode", "1", "Percent", "10", "Qty", "1", "Name", "Pension");
		QueryResult rs = db.query("SELECT (SELECT `ID` FROM `payrollitems` WHERE `Name`='Transport') as `T`, (SELECT `ID` FROM `payrollitems` WHERE `Name`='Pension') as `P`");
		rs.next();
		db.execute("INSERT INTO `level` (`ID`,`Description`,`PayrollItems`,`PayrollValues`) VALUES (1,'Senior','1," + rs.getString("T") + "," + rs.getString("P") + "','0,500,10')");
		db.execute("UPDATE `staff` SET `Status`=0 WHERE `ID`=" + UID);
	}

	@Test
	void aPayrollRunWritesSchedulesAndTheExpense() throws Exception {
		db.execute("DELETE FROM `expensies`");
		int ada = registerStaff("Ada", "Lovelace");
		int bob = registerStaff("Bob", "Builder");
		db.execute("UPDATE `staff` SET `BasicSalary`=20000, `Status`=1 WHERE `ID`=" + bob);
		db.execute("UPDATE `staff` SET `Status`=1 WHERE `ID`=" + ada);
		payrollLevel();
		String form = page(new PayrollExecuteServlet());
		assertTrue(form.contains("executepayroll") && form.contains("RegisterExpense"), form);
		String reply = page(new PayrollExecuteServlet(), "rpMode", "4", "executepayroll", "1", "TransDate", "2024-06-30", "RegisterExpense", "1");
		assertTrue(reply.contains("Completed"), reply);
		assertEquals(1, count("`payrollschedules` WHERE `StaffID`=" + ada + " AND `GrossPay`=10500 AND ROUND(`TotalDeductions`,2)=1000"), reply);
		assertEquals(1, count("`payrollschedules` WHERE `StaffID`=" + bob + " AND `GrossPay`=20500 AND ROUND(`TotalDeductions`,2)=2000"));
		assertEquals(6, count("`payrollscheduleditems` WHERE `Status`=1 AND `ScheduleID`>0 AND `Date`='2024-06-30' AND `Date_`='23:59:59'"));
		// (10500-1000) + (20500-2000)
		assertEquals(1, count("`expensies` WHERE ROUND(`Amount`,2)=28000 AND `Beneficiary`='PayRoll Schedules'"), reply);
		String noDate = page(new PayrollExecuteServlet(), "rpMode", "4", "executepayroll", "1", "TransDate", "");
		assertTrue(noDate.contains("not specified"), noDate);
		assertEquals(2, count("`payrollschedules`"));
	}

	@Test
	void payslipsAreEMailedToTheStaff() throws Exception {
		int ada = registerStaff("Ada", "Lovelace");
		db.execute("UPDATE `staff` SET `Status`=1 WHERE `ID`=" + ada);
		payrollLevel();
		int port;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		java.nio.file.Path folder = java.nio.file.Files.createTempDirectory("payslips");
		java.io.File log = folder.resolve("smtp.log").toFile();
		Process smtp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmtpStandIn.java", "" + port, folder.resolve("mail").toString())
				.redirectErrorStream(true).redirectOutput(log).start();
		try {
			for (int i = 0; i < 300 && !(log.exists() && java.nio.file.Files.readString(log.toPath()).contains("127.0.0.1:")); i++) {
				Thread.sleep(100);
			}
			user.setSetting("MailEnabled", "1");
			user.setSetting("MailHost", "127.0.0.1");
			user.setSetting("MailPort", "" + port);
			user.setSetting("MailUseSSL", "0");
			user.setSetting("MailProvider", "0");
			user.setSetting("MailUserName", "");
			user.setSetting("MailFrom", "hr@company.test");
			String reply = page(new PayrollExecuteServlet(), "rpMode", "4", "executepayroll", "1", "TransDate", "2024-06-30", "PreparePrintPaySlip", "1", "EmailPaySlip", "1");
			assertTrue(reply.contains("PaySlips"), reply);
			// the payslip mail is queued to go out a minute later
			java.nio.file.Path mail = folder.resolve("mail");
			for (int i = 0; i < 900 && !(java.nio.file.Files.isDirectory(mail) && java.nio.file.Files.list(mail).findAny().isPresent()); i++) {
				Thread.sleep(100);
			}
			String got = java.nio.file.Files.readString(java.nio.file.Files.list(mail).findFirst().get());
			assertTrue(got.contains("ada@example.com") && got.contains("Payslip for June 2024"), got);
		} finally {
			smtp.destroy();
		}
	}

	@Test
	void deletingAScheduledItemThatIsGoneSaysNotFound() throws Exception {
		db.execute("DELETE FROM `payrollscheduleditems`");
		String page = page(new DeleteScheduleItemServlet(), "ID", "999999");
		assertTrue(page.contains("Record not found") && !page.contains("name=\"deleteitem\""), page);
	}
}
