package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/** Administration: users and privileges, office locations, settings. */
public class AdministrationJobsTest {

	static final int UID = 912;
	static final String PASSWORD = "Admin#912";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		db.execute("DELETE FROM `users` WHERE `UID`<>" + UID);
		db.execute("DELETE FROM `staff` WHERE `ID` IN (9121,9122)");
		db.execute("DELETE FROM `prepriv`");
		db.execute("DELETE FROM `off_locations` WHERE `ID`>1");
		TestSupport.createUser(db, UID, PASSWORD, ":1:2:20:21:22:23:24:25:26:31:34:43:44:77:144:152:170:171:179:181:182:183:");
		db.execute("INSERT INTO `staff` (`ID`,`FirstName`,`LastName`,`MobileNumber`,`ExMail`,`Sex`,`LocationID`) VALUES (9121,'Ada','Lovelace','0801','ada@example.com','F',1),(9122,'Alan','Turing','0802','alan@example.com','M',1)");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	int count(String sql) throws Exception {
		QueryResult rs = db.query(sql);
		rs.next();
		return rs.getInt(1);
	}

	String createUser(String staffId) throws Exception {
		return TestSupport.render(new AdminUserCreateServlet(),
				TestSupport.form(session, user, "rpMode", "4", "StaffID", staffId, "Access", "21:22"), db, user);
	}

	@Test
	void registerTwoUsersWritesUsersPasswordAndCustomRows() throws Exception {
		String reply = createUser("9121");
		createUser("9122");
		assertEquals(2, count("SELECT count(*) FROM `users` WHERE `StaffID` IN (9121,9122)"), reply);
		assertEquals(2, count("SELECT count(*) FROM `users_pw` JOIN `users` ON `users`.`UID`=`users_pw`.`UID` WHERE `StaffID` IN (9121,9122)"));
		assertEquals(2, count("SELECT count(*) FROM `users_cust` JOIN `users` ON `users`.`UID`=`users_cust`.`ID` WHERE `StaffID` IN (9121,9122)"));
		QueryResult rs = db.query("SELECT `Access`, `UACreatedBy` FROM `users` WHERE `StaffID`=9121");
		rs.next();
		assertEquals(UID, rs.getInt("UACreatedBy"));
		assertTrue(rs.getString("Access").contains(":21:"), rs.getString("Access"));
	}

	@Test
	void registerWithAnUnknownStaffIsRefused() throws Exception {
		String reply = createUser("777777");
		assertEquals(0, count("SELECT count(*) FROM `users` WHERE `StaffID`=777777"));
		assertTrue(reply.contains("not found"), reply);
	}

	int newUid(int staffId) throws Exception {
		return count("SELECT `UID` FROM `users` WHERE `StaffID`=" + staffId);
	}

	@Test
	void editUserChangesStaffAndDisables() throws Exception {
		createUser("9121");
		int uid = newUid(9121);
		String page = TestSupport.render(new AdminUserEdit(), TestSupport.form(session, user, "ID", String.valueOf(uid)), db, user);
		assertTrue(page.contains("Lovelace"), page);
		String reply = TestSupport.render(new AdminUserEdit(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(uid),
				"StaffID", "9122", "Access", "21", "Enabled", "0"), db, user);
		QueryResult rs = db.query("SELECT `StaffID`, `Enabled` FROM `users` WHERE `UID`=" + uid);
		assertTrue(rs.next());
		assertEquals(9122, rs.getInt("StaffID"), reply);
		assertEquals(0, rs.getInt("Enabled"));
	}

	@Test
	void viewAndQueryListTheUsers() throws Exception {
		createUser("9121");
		createUser("9122");
		String page = TestSupport.render(new AdminUserViewServlet(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(page.contains("Lovelace") && page.contains("Turing"), page);
		page = TestSupport.render(new AdminUserViewServlet(), TestSupport.form(session, user, "rpMode", "1", "LastName", "Turing"), db, user);
		assertTrue(page.contains("Turing") && !page.contains("Lovelace"), page);
		page = TestSupport.render(new AdminUserPopServlet(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(page.contains("Lovelace"), page);
	}

	@Test
	void detailsShowTheUser() throws Exception {
		createUser("9121");
		String page = TestSupport.render(new UserDetailsServlet2(), TestSupport.form(session, user, "ID", String.valueOf(newUid(9121))), db, user);
		assertTrue(page.contains("Lovelace"), page);
	}

	@Test
	void resetPasswordLetsTheUserLogInWithTheNewOne() throws Exception {
		createUser("9121");
		int uid = newUid(9121);
		db.execute("UPDATE `users_pw` SET `Password`='x' WHERE `UID`=" + uid);
		String reply = TestSupport.render(new ResetPasswordServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", String.valueOf(uid)), db, user);
		assertTrue(reply.contains("not provided"), reply);
		assertEquals(1, count("SELECT count(*) FROM `users_pw` WHERE `Password`='x' AND `UID`=" + uid));
		reply = TestSupport.render(new ResetPasswordServlet(), TestSupport.form(session, user, "rpMode", "4", "ID", String.valueOf(uid),
				"Pword", "New#123"), db, user);
		assertEquals(0, count("SELECT count(*) FROM `users_pw` WHERE `Password`='x' AND `UID`=" + uid), reply);
		UserSession other = TestSupport.newUser();
		String login = TestSupport.login(new MockHttpSession(), db, other, uid, "New#123");
		assertEquals(uid, other.getUserId(), login);
	}

	String createPrivilege(String description, String access) throws Exception {
		return TestSupport.render(new AdminUserPrivCreate(),
				TestSupport.form(session, user, "rpMode", "4", "Description", description, "Access", access), db, user);
	}

	@Test
	void privilegesRegisterViewEditAndPassToTheirUsers() throws Exception {
		createPrivilege("Cashiers", "21:22");
		createPrivilege("Clerks", "23");
		String reply = createPrivilege("", "23");
		assertTrue(reply.contains("Name or Description not provided"), reply);
		assertEquals(2, count("SELECT count(*) FROM `prepriv` WHERE `UserID`=" + UID));
		int id = count("SELECT `ID` FROM `prepriv` WHERE `Description`='Cashiers'");
		String page = TestSupport.render(new AdminUserPrivViewServlet(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(page.contains("Cashiers") && page.contains("Clerks"), page);
		TestSupport.render(new AdminUserCreateServlet(), TestSupport.form(session, user, "rpMode", "4", "StaffID", "9121",
				"Access", "21:22", "PreDefinedPriv", String.valueOf(id)), db, user);
		reply = TestSupport.render(new AdminUserPrivEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(id),
				"Description", "Head cashiers", "Access", "21:24", "UpdateUsers", "1"), db, user);
		QueryResult rs = db.query("SELECT `Description`, `Modules` FROM `prepriv` WHERE `ID`=" + id);
		rs.next();
		assertEquals("Head cashiers", rs.getString("Description"), reply);
		assertTrue(rs.getString("Modules").contains(":24:"), rs.getString("Modules"));
		rs = db.query("SELECT `Access` FROM `users` WHERE `StaffID`=9121");
		rs.next();
		assertEquals(count("SELECT count(*) FROM `prepriv` WHERE `ID`=" + id + " AND `Modules`='" + rs.getString("Access") + "'"), 1);
		page = TestSupport.render(new AdminUserPrivDetailsServlet(), TestSupport.form(session, user, "ID", String.valueOf(id)), db, user);
		assertTrue(page.contains("Head cashiers") && page.contains("Ada Lovelace"), page);
	}

	@Test
	void officeLocationsRegisterEditAndView() throws Exception {
		TestSupport.render(new OffLocCreateServlet(), TestSupport.form(session, user, "rpMode", "4", "Name", "North Branch",
				"Address", "1 North Road", "PhoneNumber", "0101"), db, user);
		TestSupport.render(new OffLocCreateServlet(), TestSupport.form(session, user, "rpMode", "4", "Name", "South Branch",
				"Address", "2 South Road"), db, user);
		TestSupport.render(new OffLocCreateServlet(), TestSupport.form(session, user, "rpMode", "4", "Name", "No Address"), db, user);
		assertEquals(2, count("SELECT count(*) FROM `off_locations` WHERE `ID`>1"));
		int id = count("SELECT `ID` FROM `off_locations` WHERE `Name`='South Branch'");
		TestSupport.render(new OffLocEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(id),
				"Name", "South Office", "Address", "3 South Road", "Status", "0"), db, user);
		QueryResult rs = db.query("SELECT `Name`, `Status`, `Address` FROM `off_locations` WHERE `ID`=" + id);
		rs.next();
		assertEquals("South Office", rs.getString("Name"));
		assertEquals(0, rs.getInt("Status"));
		String page = TestSupport.render(new OffLocViewServlet(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(page.contains("North Branch") && page.contains("South Office"), page);
	}

	@Test
	void companyInfoIsSaved() throws Exception {
		// the first-start row as db/schema.sql seeds it
		db.execute("DELETE FROM `companyinfo`");
		db.execute("INSERT INTO `companyinfo` (`ID`, `CompanyName`, `Address`, `Country`, `Email`) VALUES (1, 'My Company', '', '', '')");
		String first = TestSupport.render(new CompanyInfoEditServlet(), TestSupport.form(session, user), db, user);
		assertTrue(first.contains("My Company"), first);
		String reply = TestSupport.render(new CompanyInfoEditServlet(), TestSupport.form(session, user, "rpMode", "5",
				"CompanyName", "My Company", "Address", "5 Market Street", "State_Region", "Greater Accra", "Country", "Ghana", "OfficePhone", "0303",
				"Email", "info@example.com", "CompanySlogan", "Quality first"), db, user);
		QueryResult rs = db.query("SELECT * FROM `companyinfo` LIMIT 1");
		rs.next();
		assertEquals("5 Market Street", rs.getString("Address"), reply);
		assertEquals("Quality first", rs.getString("CompanySlogan"));
		assertEquals("0303", rs.getString("OfficePhone"));
		String page = TestSupport.render(new CompanyInfoEditServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("5 Market Street"), page);
	}
	@Test
	void preferencesAreSavedAndShownAgain() throws Exception {
		String reply = TestSupport.render(new AdminSettingsPreferencesServlet(), TestSupport.form(session, user, "rpMode", "5",
				"SessionTimeOut", "25", "MultiCurrency", "1", "AccountingPeriodEnds1", "2001", "AccountingPeriodEnds2", "06",
				"AccountingPeriodEnds3", "30", "MailDailyReportEnabled", "0", "SMSCustomerWelcome", "Welcome [FirstName]"), db, user);
		QueryResult rs = db.query("SELECT * FROM `companypref` WHERE `ConfigID`=1");
		rs.next();
		assertEquals(25, rs.getInt("SessionTimeOut"), reply);
		assertEquals(1, rs.getInt("MultiCurrency"));
		assertEquals("2001-06-30", rs.getString("AccountingPeriodEnds"));
		// saving sends every logged-in user back to the login page
		TestSupport.login(session, db, user, UID, PASSWORD);
		String page = TestSupport.render(new AdminSettingsPreferencesServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("Welcome [FirstName]") && page.contains("value=\"25\""), page);
	}

	@Test
	void currenciesRegisterEditAndList() throws Exception {
		db.execute("DELETE FROM `currency` WHERE `ID`>1");
		String reply = TestSupport.render(new CurrencyEditServlet(), TestSupport.form(session, user, "rpMode", "4", "add", "1",
				"Name", "EUR", "Word", "Euro", "HtmlEntity", "&euro;", "Country", "Europe", "ToGCRate", "1.1"), db, user);
		TestSupport.render(new CurrencyEditServlet(), TestSupport.form(session, user, "rpMode", "4", "add", "1",
				"Name", "GHS", "Word", "Cedi", "HtmlEntity", "GH", "Country", "Ghana", "ToGCRate", "0.08"), db, user);
		assertEquals(2, count("SELECT count(*) FROM `currency` WHERE `ID`>1"), reply);
		int id = count("SELECT `ID` FROM `currency` WHERE `Name`='GHS'");
		reply = TestSupport.render(new CurrencyEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(id),
				"Name", "GHS", "Word", "Ghana Cedi", "HtmlEntity", "GH", "Country", "Ghana", "ToGCRate", "0.09"), db, user);
		QueryResult rs = db.query("SELECT `Word`, `ToGCRate` FROM `currency` WHERE `ID`=" + id);
		rs.next();
		assertEquals("Ghana Cedi", rs.getString("Word"), reply);
		assertEquals(0.09, rs.getDouble("ToGCRate"), 0.0001);
		TestSupport.login(session, db, user, UID, PASSWORD);
		String page = TestSupport.render(new CurrencyEditServlet(), TestSupport.form(session, user, "ID", String.valueOf(id)), db, user);
		assertTrue(page.contains("Ghana Cedi"), page);
		page = TestSupport.render(new CurrencyListServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("Euro") && page.contains("Ghana Cedi"), page);
		page = TestSupport.render(new CurrencyOptionsServlet(), TestSupport.form(session, user, "ACurrency", String.valueOf(id)), db, user);
		assertTrue(page.contains("EUR") && page.contains("GHS"), page);
	}
	String createService(String name, String price) throws Exception {
		return TestSupport.render(new AdminServiceCreate(), TestSupport.form(session, user, "rpMode", "4",
				"Name", name, "Description", name + " service", "Price", price, "Barcode", "b" + price), db, user);
	}

	@Test
	void servicesRegisterEditViewAndPick() throws Exception {
		db.execute("DELETE FROM `services`");
		db.execute("DELETE FROM `services_cust`");
		String reply = createService("Cleaning", "150");
		createService("Delivery", "40");
		assertEquals(2, count("SELECT count(*) FROM `services`"), reply);
		assertEquals(2, count("SELECT count(*) FROM `services_cust` JOIN `services` ON `services`.`ID`=`services_cust`.`__ID`"));
		reply = createService("Cleaning", "10");
		assertTrue(reply.contains("already exist"), reply);
		reply = createService("", "10");
		assertTrue(reply.contains("name not provided"), reply);
		assertEquals(2, count("SELECT count(*) FROM `services`"));
		int id = count("SELECT `ID` FROM `services` WHERE `Name`='Delivery'");
		assertEquals(1, count("SELECT count(*) FROM `services` WHERE `Barcode`='B40' AND `ID`=" + id));

		String page = TestSupport.render(new ServiceEditServlet(), TestSupport.form(session, user, "ID", String.valueOf(id)), db, user);
		assertTrue(page.contains("Delivery service"), page);
		reply = TestSupport.render(new ServiceEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(id),
				"Name", "Home Delivery", "Description", "to the door", "Price", "45", "Status", "0"), db, user);
		QueryResult rs = db.query("SELECT * FROM `services` WHERE `ID`=" + id);
		rs.next();
		assertEquals("Home Delivery", rs.getString("Name"), reply);
		assertEquals(45, rs.getDouble("Price"), 0.001);
		assertEquals(0, rs.getInt("Status"));
		reply = TestSupport.render(new ServiceEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", String.valueOf(id),
				"Name", "", "Price", "45"), db, user);
		assertTrue(reply.contains("Name not provided"), reply);

		page = TestSupport.render(new AdminServiceViewServlet(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(page.contains("Cleaning") && page.contains("Home Delivery"), page);
		page = TestSupport.render(new AdminServiceViewServlet(), TestSupport.form(session, user, "rpMode", "1", "Name", "clean"), db, user);
		assertTrue(page.contains("Cleaning") && !page.contains("Home Delivery"), page);
		page = TestSupport.render(new AdminServiceViewServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("name=\"ServiceID\""), page);
		// the picker lists enabled services only
		page = TestSupport.render(new ServicePopupServlet(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(page.contains("Cleaning") && !page.contains("Home Delivery"), page);
	}
	boolean hasColumn(String table, String column) throws Exception {
		return count("SELECT count(*) FROM information_schema.columns WHERE table_schema=database() AND table_name='" + table
				+ "' AND column_name='" + column + "'") == 1;
	}

	/** adds a field on a custom-fields screen, renames it, flags it for views, lists it and deletes it again */
	void customFieldRoundTrip(ApplicationServlet screen, String table, boolean showPage) throws Exception {
		db.execute("DELETE FROM `" + table + "_fields` WHERE `FieldName` IN ('Colour','Shade','Size')");
		for (String c : new String[] {"Colour", "Shade", "Size"}) {
			if (hasColumn(table, c)) {
				db.execute("ALTER TABLE `" + table + "` DROP `" + c + "`");
			}
		}
		String reply = TestSupport.render(screen, TestSupport.form(session, user, "rpMode", "4", "addfieldstotable", "1",
				"field[]", "Colour", "field_type[]", "VARCHAR", "length[]", "30", "ListValues[]", "",
				"field[]", "Size", "field_type[]", "INT", "length[]", "", "ListValues[]", "",
				"ShowSearch[]", "1", "ShowView[]", "0", "ShowOnPrintOut[]", "0", "ShowWrite[]", "1", "ShowQuickForm[]", "0",
				"ShowSearch[]", "0", "ShowView[]", "0", "ShowOnPrintOut[]", "0", "ShowWrite[]", "1", "ShowQuickForm[]", "0",
				"EditOnPrintPage[]", "0", "PrintableOnPrintPage[]", "1", "DisplayPosition[]", "0",
				"EditOnPrintPage[]", "0", "PrintableOnPrintPage[]", "0", "DisplayPosition[]", "0"), db, user);
		assertTrue(hasColumn(table, "Colour") && hasColumn(table, "Size"), table + ": " + reply);
		assertEquals(2, count("SELECT count(*) FROM `" + table + "_fields` WHERE `FieldName` IN ('Colour','Size')"), table);
		reply = TestSupport.render(screen, TestSupport.form(session, user, "rpMode", "5", "edittablefields", "1",
				"oldfield[]", "Colour", "field[]", "Shade", "field_type[]", "VARCHAR", "length[]", "40", "ListValues[]", ""), db, user);
		assertTrue(hasColumn(table, "Shade") && !hasColumn(table, "Colour"), table + ": " + reply);
		assertEquals(1, count("SELECT count(*) FROM `" + table + "_fields` WHERE `FieldName`='Shade' AND `Length`=40"), table);
		reply = TestSupport.render(screen, TestSupport.form(session, user, "rpMode", "5", "efp", "1", "fieldname", "Shade", "fu", "ShowView", "val", "1"), db, user);
		assertEquals(1, count("SELECT `ShowView` FROM `" + table + "_fields` WHERE `FieldName`='Shade'"), table + ": " + reply);
		reply = TestSupport.render(screen, TestSupport.form(session, user, "rpMode", "5", "getfields", "1"), db, user);
		assertTrue(reply.contains("Shade") && reply.contains("Size"), table + ": " + reply);
		reply = TestSupport.render(screen, TestSupport.form(session, user, "rpMode", "5", "deletefield", "1", "Field", "Size"), db, user);
		assertFalse(hasColumn(table, "Size"), table + ": " + reply);
		assertEquals(0, count("SELECT count(*) FROM `" + table + "_fields` WHERE `FieldName`='Size'"), table);
		if (showPage) {
			String page = TestSupport.render(screen, TestSupport.form(session, user), db, user);
			assertTrue(page.contains("addfieldstotable"), table + ": " + page);
		}
		db.execute("ALTER TABLE `" + table + "` DROP `Shade`");
		db.execute("DELETE FROM `" + table + "_fields` WHERE `FieldName`='Shade'");
	}

	@Test
	void customFieldsOfEachScreenAreAddedRenamedListedAndDeleted() throws Exception {
		customFieldRoundTrip(new CustomFieldsServlet2(), "customers_cust", true);
		customFieldRoundTrip(new FieldsAdminServlet(), "staff_cust", true);
		customFieldRoundTrip(new CustomFieldsServlet4(), "invoice_cust", true);
		customFieldRoundTrip(new CustomFieldsServlet3(), "invoicep_cust", true);
		customFieldRoundTrip(new AdminCustomFieldsServlet3(), "suppliers_cust", true);
		customFieldRoundTrip(new AdminCustomFieldsServlet(), "services_cust", true);
		customFieldRoundTrip(new AdminCustFieldsServlet(), "products_cust", true);
		customFieldRoundTrip(new CustomFieldsServlet(), "rawmaterials_cust", true);
		// the purchase-order table itself belongs to another part: the screen's page reads its columns
		customFieldRoundTrip(new AdminCustomFieldsServlet2(), "porder_b_cust", false);
	}
	String createModule(String description, String... more) throws Exception {
		String[] params = new String[] {"rpMode", "4", "createtable", "1", "Description", description};
		String[] all = java.util.Arrays.copyOf(params, params.length + more.length);
		System.arraycopy(more, 0, all, params.length, more.length);
		return TestSupport.render(new CustomModuleCreateServlet(), TestSupport.form(session, user, all), db, user);
	}

	String moduleTable(int id) throws Exception {
		QueryResult rs = db.query("SELECT `TableName` FROM `shareddatabase` WHERE `ID`=" + id);
		rs.next();
		return rs.getString("TableName");
	}

	@Test
	void customModulesCreateStructureEditViewAndTasks() throws Exception {
		db.execute("DELETE FROM `shareddatabase`");
		db.execute("DELETE FROM `shareddatabase_fields`");
		db.execute("DELETE FROM `shareddatabase_users`");
		String page = TestSupport.render(new CustomModuleCreateServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("name=\"A[]\" value=\"" + UID + "\""), page);
		String reply = createModule("Visitors", "UsersAttached", "1", "A[]", String.valueOf(UID), "A" + UID, "1", "E" + UID, "1");
		createModule("Assets");
		assertEquals(2, count("SELECT count(*) FROM `shareddatabase`"), reply);
		int id = count("SELECT `ID` FROM `shareddatabase` WHERE `Description`='Visitors'");
		String table = moduleTable(id);
		assertTrue(table.startsWith("ds_"), table);
		assertEquals(1, count("SELECT count(*) FROM information_schema.tables WHERE table_schema=database() AND table_name='" + table + "'"));
		assertEquals(1, count("SELECT count(*) FROM `shareddatabase_users` WHERE `TableID`=" + id + " AND `UID`=" + UID + " AND `A`=1 AND `E`=1 AND `D`=0"));
		assertEquals(1, count("SELECT count(*) FROM `shareddatabase` WHERE `UserIDS`='" + UID + "' AND `ID`=" + id));

		// structure: add two fields, change one, flag one, delete one
		String tid = String.valueOf(id);
		TestSupport.render(new StructureEditServlet(), TestSupport.form(session, user, "TableID", tid, "addfieldstotable", "1",
				"FieldName", "VisitorName", "FieldLabel", "Visitor Name", "DataType", "1", "Required", "1", "Editable", "1",
				"Searchable", "1", "ShowinView", "1"), db, user);
		page = TestSupport.render(new StructureEditServlet(), TestSupport.form(session, user, "TableID", tid, "addfieldstotable", "1",
				"FieldName", "Visits", "FieldLabel", "Visits", "DataType", "8", "Required", "0", "Editable", "1",
				"Searchable", "1", "ShowinView", "1"), db, user);
		assertTrue(hasColumn(table, "VisitorName") && hasColumn(table, "Visits"), page);
		assertTrue(page.contains("Visitor Name"), page);
		page = TestSupport.render(new StructureEditServlet(), TestSupport.form(session, user, "TableID", tid, "edittablefields", "1",
				"FieldName", "Visits", "FieldLabel", "Visit count", "DataType", "9", "DataTypeOld", "8"), db, user);
		assertEquals(1, count("SELECT count(*) FROM information_schema.columns WHERE table_schema=database() AND table_name='" + table
				+ "' AND column_name='Visits' AND data_type='decimal'"), page);
		assertEquals(1, count("SELECT count(*) FROM `shareddatabase_fields` WHERE `FieldLabel`='Visit count' AND `DataType`=9"));
		TestSupport.render(new StructureEditServlet(), TestSupport.form(session, user, "TableID", tid, "rpMode", "5", "efp", "1",
				"fn", "Visits", "fu", "Searchable", "val", "0"), db, user);
		assertEquals(0, count("SELECT `Searchable` FROM `shareddatabase_fields` WHERE `FieldName`='Visits'"));
		reply = TestSupport.render(new StructureEditServlet(), TestSupport.form(session, user, "TableID", tid, "rpMode", "5",
				"deletefield", "1", "Field", "Visits"), db, user);
		assertFalse(hasColumn(table, "Visits"), reply);
		assertEquals(1, count("SELECT count(*) FROM `shareddatabase_fields` WHERE `TableID`=" + id));
		reply = TestSupport.render(new StructureEditServlet(), TestSupport.form(session, user, "TableID", "0"), db, user);
		assertTrue(reply.contains("Table ID not given"), reply);

		// edit: rename, open to everyone
		reply = TestSupport.render(new CustomModuleEditServlet(), TestSupport.form(session, user, "rpMode", "5", "assignusers", "1",
				"TableID", tid, "Description", "Guests", "UsersAttached", "0"), db, user);
		assertEquals(1, count("SELECT count(*) FROM `shareddatabase` WHERE `Description`='Guests' AND `UserIDS` IS NULL AND `ID`=" + id), reply);
		assertEquals(0, count("SELECT count(*) FROM `shareddatabase_users` WHERE `TableID`=" + id));

		page = TestSupport.render(new ModuleViewServlet(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		assertTrue(page.contains("Guests") && page.contains("Assets"), page);
		page = TestSupport.render(named(new QueryAddServlet(), "Query_Add"), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("CustomModule_Records_Query?SDID=" + id) && page.contains("Assets"), page);

		// tasks: records as CSV, empty the table, delete the module
		db.execute("INSERT INTO `" + table + "` (`VisitorName`) VALUES ('Grace Hopper'),('Edsger Dijkstra')");
		String csv = TestSupport.render(new SuperTaskServlet(), TestSupport.form(session, user, "TableID", tid, "action", "2"), db, user);
		assertTrue(csv.contains("\"Visitor Name\"") && csv.contains("\"Grace Hopper\""), csv);
		TestSupport.render(new SuperTaskServlet(), TestSupport.form(session, user, "TableID", tid, "action", "3"), db, user);
		assertEquals(0, count("SELECT count(*) FROM `" + table + "`"));
		TestSupport.render(new SuperTaskServlet(), TestSupport.form(session, user, "TableID", tid, "action", "4"), db, user);
		assertEquals(0, count("SELECT count(*) FROM `shareddatabase` WHERE `ID`=" + id));
		assertEquals(0, count("SELECT count(*) FROM information_schema.tables WHERE table_schema=database() AND table_name='" + table + "'"));
		assertEquals(0, count("SELECT count(*) FROM `shareddatabase_fields` WHERE `TableID`=" + id));
	}

	/** a page that reads its servlet name, initialised as the container does */
	static <T extends ApplicationServlet> T named(T page, String name) throws Exception {
		page.init(new MockServletConfig(name));
		return page;
	}

	@Test
	void savedQueryPagesOfferTheAllowedDataSources() throws Exception {
		String admin = TestSupport.CONFIG.getProperty("DBAdmin");
		db.execute("DELETE FROM `" + admin + "`.`cquery_datasource`");
		db.execute("INSERT INTO `" + admin + "`.`cquery_datasource` (`MID`,`Description`,`ModulePath`) VALUES"
				+ " (2,'Services list','DataQuery_Services'),(998,'Payroll list','DataQuery_Payroll')");
		String page = TestSupport.render(named(new QueryAddServlet(), "Query_Add"), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("DataQuery_Services") && !page.contains("DataQuery_Payroll"), page);
		page = TestSupport.render(named(new QueryAddMultiServlet(), "Query_AddM"), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("Services list") && !page.contains("Payroll list"), page);
	}
	/** user 1 (the only one the zeroing tools serve) logged in; the account key the tools ask for is "k-301" */
	UserSession rootUser(MockHttpSession rootSession) throws Exception {
		TestSupport.createUser(db, 1, "Root#1", ":1:2:43:77:");
		db.execute("DELETE FROM `key`");
		db.execute("INSERT INTO `key` (`Key`) VALUES ('k-301')");
		UserSession root = TestSupport.newUser();
		TestSupport.login(rootSession, db, root, 1, "Root#1");
		return root;
	}

	String hourKey() throws Exception {
		QueryResult rs = db.query("SELECT md5(concat('k-301',DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H')))");
		rs.next();
		return rs.getString(1);
	}

	@Test
	void zeroStocksNeedsUserOneThePasswordAndTheKey() throws Exception {
		db.execute("DELETE FROM `stocks` WHERE `ID` IN (9301,9302)");
		db.execute("DELETE FROM `stocks_adj` WHERE `StockID` IN (9301,9302)");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`UnitCostPrice`,`ToGCRate`) VALUES (9301,1,1,10,3.5,1),(9302,1,1,0,2,1)");
		String reply = TestSupport.render(new ZeroStocksServlet(), TestSupport.form(session, user, "rpMode", "5", "Password", "Admin#912"), db, user);
		assertTrue(reply.contains("Usage not allowed"), reply);
		MockHttpSession rootSession = new MockHttpSession();
		UserSession root = rootUser(rootSession);
		reply = TestSupport.render(new ZeroStocksServlet(), TestSupport.form(rootSession, root, "rpMode", "5", "Password", "wrong", "Key", hourKey()), db, root);
		assertTrue(reply.contains("Invalid Password"), reply);
		reply = TestSupport.render(new ZeroStocksServlet(), TestSupport.form(rootSession, root, "rpMode", "5", "Password", "Root#1", "Key", "k-301"), db, root);
		assertTrue(reply.contains("Invalid Key"), reply);
		assertEquals(10, count("SELECT `UnitsInStock` FROM `stocks` WHERE `ID`=9301"));
		reply = TestSupport.render(new ZeroStocksServlet(), TestSupport.form(rootSession, root, "rpMode", "5", "Password", "Root#1", "Key", hourKey()), db, root);
		assertEquals(0, count("SELECT count(*) FROM `stocks` WHERE `UnitsInStock`<>0 AND `ID` IN (9301,9302)"), reply);
		assertEquals(1, count("SELECT count(*) FROM `stocks_adj` WHERE `StockID`=9301 AND `Qty`=10 AND `Type`=1 AND `Remarks`='Zeroed Balances'"));
		assertEquals(0, count("SELECT count(*) FROM `stocks_adj` WHERE `StockID`=9302"));
	}

	@Test
	void zeroRawMaterialStocksUsesThemUp() throws Exception {
		db.execute("DELETE FROM `stocks_rawm` WHERE `ID` IN (9311,9312)");
		db.execute("DELETE FROM `rawmaterials` WHERE `ID`=9311");
		db.execute("DELETE FROM `warehouses` WHERE `ID`=9311");
		db.execute("INSERT INTO `rawmaterials` (`ID`,`Name`,`LocationID`,`Status`) VALUES (9311,'Flour',1,1)");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`,`Enabled`) VALUES (9311,'Store 9311',1,1)");
		db.execute("INSERT INTO `stocks_rawm` (`ID`,`RID`,`WID`,`UnitsInStock`,`UnitCostPrice`,`ToGCRate`) VALUES (9311,9311,9311,7,2,1),(9312,9311,9311,4,2,1)");
		MockHttpSession rootSession = new MockHttpSession();
		UserSession root = rootUser(rootSession);
		String reply = TestSupport.render(new ZeroRawStocksServlet(), TestSupport.form(rootSession, root, "rpMode", "5",
				"Password", "Root#1", "Key", hourKey()), db, root);
		assertEquals(0, count("SELECT count(*) FROM `stocks_rawm` WHERE `UnitsInStock`<>0 AND `ID` IN (9311,9312)"), reply);
		assertEquals(1, count("SELECT count(*) FROM `rawmaterialsused_b` WHERE `BatchRefNo` LIKE '%/1'"), reply);
	}
}
