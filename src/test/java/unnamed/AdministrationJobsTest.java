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
	void anEditorWithoutTheAllLocationsRightCannotSaveAUserOfAnotherLocation() throws Exception {
		createUser("9121");
		int uid = newUid(9121);
		db.execute("UPDATE `staff` SET `LocationID`=2 WHERE `ID`=9121");
		TestSupport.createUser(db, 913, "Editor#913", ":22:");
		UserSession editor = TestSupport.newUser();
		MockHttpSession editorSession = new MockHttpSession();
		TestSupport.login(editorSession, db, editor, 913, "Editor#913");
		String reply = TestSupport.render(new AdminUserEdit(), TestSupport.form(editorSession, editor, "rpMode", "5", "ID", String.valueOf(uid),
				"StaffID", "9121", "Access", "22", "Enabled", "0"), db, editor);
		assertEquals(1, count("SELECT `Enabled` FROM `users` WHERE `UID`=" + uid), reply);
		assertTrue(reply.contains("not found"), reply);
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
	void privilegesAreFoundByADescriptionWithAnApostrophe() throws Exception {
		createPrivilege("Ada's cashiers", "21:22");
		createPrivilege("Clerks", "23");
		String page = TestSupport.render(new AdminUserPrivViewServlet(), TestSupport.form(session, user, "rpMode", "1", "Description", "Ada's"), db, user);
		assertTrue(page.contains("Ada&#39;s cashiers") && !page.contains("Clerks"), page);
	}

	@Test
	void editingAPrivilegeGroupThatIsNotThereSaysNotFound() throws Exception {
		String page = TestSupport.render(new AdminUserPrivEditServlet(), TestSupport.form(session, user, "ID", "999999"), db, user);
		assertTrue(page.contains("not found"), page);
	}

	@Test
	void aPrivilegeGroupGetsTwoModulesThroughItsScreen() throws Exception {
		// the screen offers the modules the granting user holds, by menu and group
		String form = TestSupport.render(new AdminUserPrivCreate(), TestSupport.form(session, user), db, user);
		assertTrue(form.contains("_priviliage_31\"") && form.contains("Edit Company Information") && form.contains("Company Settings"), form);
		assertFalse(form.contains("_priviliage_12\""), form);
		createPrivilege("Office keepers", "31:77");
		int id = count("SELECT `ID` FROM `prepriv` WHERE `Description`='Office keepers'");
		String page = TestSupport.render(new AdminUserPrivDetailsServlet(), TestSupport.form(session, user, "ID", String.valueOf(id)), db, user);
		assertTrue(page.contains("Administration") && page.contains("Edit Company Information") && page.contains("Manage Currencies and Conversion Rates"), page);
		assertFalse(page.contains("Register and Edit Services"), page);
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
	void preferencesOpenOnTheSettingsRowOfAFreshDatabase() throws Exception {
		// the values the page reads, as a first start leaves them: nothing saved yet
		db.execute("UPDATE `companypref` SET `AccountingPeriodEnds`=DEFAULT, `MailCustomerWelcome`=DEFAULT, `MailCustomerWelcomeSubject`=DEFAULT,"
				+ " `SMSCustomerWelcome`=DEFAULT, `SMSStaffBirthday`=DEFAULT, `MailStaffBirthdaySubject`=DEFAULT, `MailStaffBirthday`=DEFAULT,"
				+ " `SMSCustomerBirthday`=DEFAULT, `MailCustomerBirthdaySubject`=DEFAULT, `MailCustomerBirthday`=DEFAULT WHERE `ConfigID`=1");
		String page = TestSupport.render(new AdminSettingsPreferencesServlet(), TestSupport.form(session, user), db, user);
		// a year that ends in December
		assertTrue(page.contains("<option value=\"2004\" selected>") && page.contains("<option value=\"12\" selected >")
				&& page.contains("name=\"MailCustomerBirthdaySubject\""), page);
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

	@Test
	void serviceListShowsAServiceWithoutAValueForAThreeStatesField() throws Exception {
		removeField("services_cust", "Stage");
		String reply = TestSupport.render(new AdminCustomFieldsServlet(), TestSupport.form(session, user, "rpMode", "4", "addfieldstotable", "1",
				"field[]", "Stage", "field_type[]", "THREESTATES", "length[]", "", "ListValues[]", "",
				"ShowSearch[]", "0", "ShowView[]", "1", "ShowOnPrintOut[]", "0", "ShowWrite[]", "1", "ShowQuickForm[]", "0",
				"EditOnPrintPage[]", "0", "PrintableOnPrintPage[]", "0", "DisplayPosition[]", "0"), db, user);
		db.execute("DELETE FROM `services` WHERE `ID`=9611");
		db.execute("DELETE FROM `services_cust` WHERE `__ID`=9611");
		db.execute("INSERT INTO `services` (`ID`,`Name`,`Price`,`Status`) VALUES (9611,'Ironing',5,1)");
		String page = TestSupport.render(new AdminServiceViewServlet(), TestSupport.form(session, user, "rpMode", "1"), db, user);
		removeField("services_cust", "Stage");
		assertTrue(page.contains("Ironing") && page.contains("header=\"Stage\""), reply + page);
	}

	@Test
	void serviceRegisteredFromTheFormKeepsItsPickedImageAndNoBarcode() throws Exception {
		user.setSetting("UseProductsAttributes", "1");
		db.execute("DELETE FROM `services` WHERE `Name`='Tailoring'");
		String page = TestSupport.render(new AdminServiceCreate(), TestSupport.form(session, user), db, user);
		java.util.regex.Matcher image1 = java.util.regex.Pattern.compile("Image 1:</label>.*?\\sname=\"([^\"]+)\"").matcher(page);
		assertTrue(image1.find(), page);
		String reply = TestSupport.render(new AdminServiceCreate(), TestSupport.form(session, user, formFields(page, "rpMode", "4",
				"Name", "Tailoring", "Price", "20", image1.group(1), "shirt.png")), db, user);
		assertEquals(1, count("SELECT count(*) FROM `services` WHERE `Name`='Tailoring' AND `Image1`='shirt.png' AND ifnull(`Barcode`,'')=''"), reply);
	}
	boolean hasColumn(String table, String column) throws Exception {
		return count("SELECT count(*) FROM information_schema.columns WHERE table_schema=database() AND table_name='" + table
				+ "' AND column_name='" + column + "'") == 1;
	}

	/** takes a custom field off its table and its field list, where it is there */
	void removeField(String table, String field) throws Exception {
		db.execute("DELETE FROM `" + table + "_fields` WHERE `FieldName`='" + field + "'");
		if (hasColumn(table, field)) {
			db.execute("ALTER TABLE `" + table + "` DROP `" + field + "`");
		}
	}

	/** adds a field on a custom-fields screen, renames it, flags it for views, lists it and deletes it again */
	void customFieldRoundTrip(ApplicationServlet screen, String table, boolean showPage) throws Exception {
		for (String c : new String[] {"Colour", "Shade", "Size"}) {
			removeField(table, c);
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

	@Test
	void aProductFieldWhoseNameHoldsTheLettersIdIsAdded() throws Exception {
		removeField("products_cust", "Width");
		String reply = TestSupport.render(new AdminCustFieldsServlet(), TestSupport.form(session, user, "rpMode", "4", "addfieldstotable", "1",
				"field[]", "Width", "field_type[]", "DECIMAL", "length[]", "", "ListValues[]", "",
				"ShowSearch[]", "0", "ShowView[]", "1", "ShowOnPrintOut[]", "0"), db, user);
		assertTrue(hasColumn("products_cust", "Width"), reply);
		assertEquals(1, count("SELECT count(*) FROM `products_cust_fields` WHERE `FieldName`='Width'"));
		removeField("products_cust", "Width");
	}

	@Test
	void theFieldListCallsTheHandlersOfThePageThatAsksForIt() throws Exception {
		ApplicationServlet[] screens = {new AdminCustomFieldsServlet(), new AdminCustomFieldsServlet2(), new AdminCustomFieldsServlet3()};
		String[] tables = {"services_cust_fields", "porder_b_cust_fields", "suppliers_cust_fields"};
		for (int i = 0; i < screens.length; i++) {
			db.execute("DELETE FROM `" + tables[i] + "` WHERE `FieldName`='Shade'");
			db.execute("INSERT INTO `" + tables[i] + "` (`FieldLabel`,`FieldName`,`DataType`,`Length`) VALUES ('Shade','Shade','VARCHAR',30)");
			String reply = TestSupport.render(screens[i], TestSupport.form(session, user, "rpMode", "5", "getfields", "1", "scriptname", "_42_"), db, user);
			assertTrue(reply.contains("_42_editdatasourcefield('Shade'") && reply.contains("_42_deldatasourcefield('Shade'"), tables[i] + ": " + reply);
			db.execute("DELETE FROM `" + tables[i] + "` WHERE `FieldName`='Shade'");
		}
	}

	static final String[] FIELD_TABLES = {"customers_cust", "invoice_cust", "invoicep_cust", "suppliers_cust", "services_cust", "products_cust", "rawmaterials_cust", "porder_b_cust"};

	ApplicationServlet[] fieldScreens() {
		return new ApplicationServlet[] {new CustomFieldsServlet2(), new CustomFieldsServlet4(), new CustomFieldsServlet3(), new AdminCustomFieldsServlet3(),
				new AdminCustomFieldsServlet(), new AdminCustFieldsServlet(), new CustomFieldsServlet(), new AdminCustomFieldsServlet2()};
	}

	@Test
	void deletingAFieldTheTableLacksRepliesWithTheError() throws Exception {
		for (ApplicationServlet screen : fieldScreens()) {
			String reply = TestSupport.render(screen, TestSupport.form(session, user, "rpMode", "5", "deletefield", "1", "Field", "Missing"), db, user);
			assertTrue(reply.startsWith("<reply Status=\"0\" Error=\""), screen.getServletInfo() + ": " + reply);
		}
	}

	@Test
	void anEditedLengthIsStoredAsTheColumnGetsIt() throws Exception {
		ApplicationServlet[] screens = fieldScreens();
		for (int i = 0; i < screens.length; i++) {
			String table = FIELD_TABLES[i];
			removeField(table, "Shade");
			db.execute("ALTER TABLE `" + table + "` ADD `Shade` VARCHAR(30) NULL");
			db.execute("INSERT INTO `" + table + "_fields` (`FieldLabel`,`FieldName`,`DataType`,`Length`) VALUES ('Shade','Shade','VARCHAR',30)");
			String reply = TestSupport.render(screens[i], TestSupport.form(session, user, "rpMode", "5", "edittablefields", "1",
					"oldfield[]", "Shade", "field[]", "Shade", "field_type[]", "VARCHAR", "length[]", "1000", "ListValues[]", ""), db, user);
			assertEquals(100, count("SELECT `Length` FROM `" + table + "_fields` WHERE `FieldName`='Shade'"), table + ": " + reply);
			removeField(table, "Shade");
		}
	}
	String createModule(String description, String... more) throws Exception {
		String[] params = new String[] {"rpMode", "4", "createtable", "1", "Description", description};
		String[] all = java.util.Arrays.copyOf(params, params.length + more.length);
		System.arraycopy(more, 0, all, params.length, more.length);
		return TestSupport.render(new CustomModuleCreateServlet(), TestSupport.form(session, user, all), db, user);
	}

	/** empties the custom modules, then creates one with this description and gives its ID */
	String onlyModule(String description) throws Exception {
		db.execute("DELETE FROM `shareddatabase`");
		db.execute("DELETE FROM `shareddatabase_fields`");
		db.execute("DELETE FROM `shareddatabase_users`");
		createModule(description);
		return String.valueOf(count("SELECT `ID` FROM `shareddatabase` WHERE `Description`='" + description + "'"));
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
	void savedQueryPagesOfferTheAllowedDataSourcesAndAQueryIsSavedOnOne() throws Exception {
		// the user's modules open the user list (152) and the activity log (23), not the invoices (13)
		String page = TestSupport.render(named(new QueryAddServlet(), "Query_Add"), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("value=\"Admin_UserActivitylog_Query\" >User Activity Log") && page.contains("Admin_UserView_Query"), page);
		assertFalse(page.contains("Sales_InvoiceView_Query"), page);
		page = TestSupport.render(named(new QueryAddMultiServlet(), "Query_AddM"), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("User Activity Log") && !page.contains("View Invoice"), page);
		db.execute("DELETE FROM `customquery` WHERE `UID`=" + UID);
		page = TestSupport.render(named(new UserActivityLogQueryServlet(), "Admin_UserActivitylog_Query"),
				TestSupport.form(session, user, "SaveQuery", "1", "Description", "Logins of the week", "Type", "0"), db, user);
		QueryResult rs = db.query("SELECT `ModulePath` FROM `customquery` WHERE `UID`=" + UID + " AND `Description`='Logins of the week'");
		assertTrue(rs.next(), page);
		assertEquals("Admin_UserActivitylog_Query", rs.getString("ModulePath"));
	}

	@Test
	void choosingADataSourceOnlyRedirectsToItsQueryPage() throws Exception {
		String page = TestSupport.render(named(new QueryAddServlet(), "Query_Add"), TestSupport.form(session, user, "ModulePath", "Admin_UserView_Query"), db, user);
		assertFalse(page.contains("Select datasource"), page);
	}

	@Test
	void queryingAMissingSharedTableSaysItIsNotFound() throws Exception {
		String page = TestSupport.render(named(new QueryRecordsServlet(), "CustomModule_Records_Query"), TestSupport.form(session, user, "rpMode", "1", "SDID", "99999"), db, user);
		assertTrue(page.contains("Custom module not found or you are not allowed to access it"), page);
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

	@Test
	void zeroBanksWithdrawsAndLodgesTheBalancesAway() throws Exception {
		db.execute("DELETE FROM `bankacc` WHERE `ID` IN (9401,9402)");
		db.execute("DELETE FROM `bankwithdraws` WHERE `BankAccID` IN (9401,9402)");
		db.execute("DELETE FROM `bankedcash` WHERE `BankAccID` IN (9401,9402)");
		db.execute("INSERT INTO `bankacc` (`ID`,`AccName`,`Currency`,`CurrentBal`) VALUES (9401,'Main',1,250),(9402,'Overdrawn',1,-80)");
		MockHttpSession rootSession = new MockHttpSession();
		UserSession root = rootUser(rootSession);
		String reply = TestSupport.render(new BankBalanceZeroServlet(), TestSupport.form(rootSession, root, "rpMode", "5",
				"Password", "Root#1", "Key", "k-301"), db, root);
		assertTrue(reply.contains("Invalid Key"), reply);
		assertEquals(250, count("SELECT `CurrentBal` FROM `bankacc` WHERE `ID`=9401"));
		reply = TestSupport.render(new BankBalanceZeroServlet(), TestSupport.form(rootSession, root, "rpMode", "5",
				"Password", "Root#1", "Key", hourKey()), db, root);
		assertEquals(0, count("SELECT count(*) FROM `bankacc` WHERE `CurrentBal`<>0 AND `ID` IN (9401,9402)"), reply);
		assertEquals(1, count("SELECT count(*) FROM `bankwithdraws` WHERE `BankAccID`=9401 AND `Amount`=250 AND `RefNo`='Zeroed Account'"));
		assertEquals(1, count("SELECT count(*) FROM `bankedcash` WHERE `BankAccID`=9402 AND `Amount`=80"));
	}

	@Test
	void zeroCustomersAndSuppliersPostJournalsThatClearTheBalances() throws Exception {
		db.execute("DELETE FROM `customers` WHERE `ID` IN (9501,9502)");
		db.execute("DELETE FROM `journals` WHERE `CustomerID` IN (9501,9502)");
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`LastName`,`CurrentBal`) VALUES (9501,'Owes','Us',120),(9502,'In','Credit',-45.5)");
		db.execute("DELETE FROM `suppliers` WHERE `ID` IN (9511,9512)");
		db.execute("DELETE FROM `supp_journals` WHERE `SupplierID` IN (9511,9512)");
		db.execute("INSERT INTO `suppliers` (`ID`,`CompanyName`,`SCurrentBal`) VALUES (9511,'Mills',80),(9512,'Farms',-30)");
		MockHttpSession rootSession = new MockHttpSession();
		UserSession root = rootUser(rootSession);
		String reply = TestSupport.render(new ZeroCustomersServlet(), TestSupport.form(rootSession, root, "rpMode", "5",
				"Password", "wrong", "Key", hourKey()), db, root);
		assertTrue(reply.contains("Invalid Password"), reply);
		assertEquals(120, count("SELECT `CurrentBal` FROM `customers` WHERE `ID`=9501"));
		reply = TestSupport.render(new ZeroCustomersServlet(), TestSupport.form(rootSession, root, "rpMode", "5",
				"Password", "Root#1", "Key", hourKey()), db, root);
		assertEquals(0, count("SELECT count(*) FROM `customers` WHERE `CurrentBal`<>0 AND `ID` IN (9501,9502)"), reply);
		assertEquals(2, count("SELECT count(*) FROM `journals` WHERE `CustomerID` IN (9501,9502) AND `Remarks`='Account Zeroed'"));
		reply = TestSupport.render(new ZeroSuppliersServlet(), TestSupport.form(rootSession, root, "rpMode", "5",
				"Password", "Root#1", "Key", hourKey()), db, root);
		assertEquals(0, count("SELECT count(*) FROM `suppliers` WHERE `SCurrentBal`<>0 AND `ID` IN (9511,9512)"), reply);
		assertEquals(2, count("SELECT count(*) FROM `supp_journals` WHERE `SupplierID` IN (9511,9512)"));
	}

	/** adds privileges to the test user and logs in again */
	void grant(String codes) throws Exception {
		db.execute("UPDATE `users` SET `Access`=concat(`Access`,'" + codes + ":') WHERE `UID`=" + UID);
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	@Test
	void customModuleRecordsAddViewEditQueryAndDelete() throws Exception {
		grant("55:59:143");
		String tid = onlyModule("Visitors");
		String table = moduleTable(Integer.parseInt(tid));
		TestSupport.render(new StructureEditServlet(), TestSupport.form(session, user, "TableID", tid, "addfieldstotable", "1",
				"FieldName", "VisitorName", "FieldLabel", "Visitor Name", "DataType", "1", "Required", "1", "Editable", "1",
				"Searchable", "1", "ShowinView", "1"), db, user);
		TestSupport.render(new StructureEditServlet(), TestSupport.form(session, user, "TableID", tid, "addfieldstotable", "1",
				"FieldName", "Visits", "FieldLabel", "Visits", "DataType", "8", "Required", "0", "Editable", "1",
				"Searchable", "1", "ShowinView", "1"), db, user);
		String reply = TestSupport.render(named(new CustomModuleRecordsServlet(), "CustomModule_Records"), TestSupport.form(session, user, "rpMode", "4", "TableID", tid,
				"addrecord", "1", "add_input_2", "Grace Hopper", "add_input_3", "3"), db, user);
		TestSupport.render(named(new CustomModuleRecordsServlet(), "CustomModule_Records"), TestSupport.form(session, user, "rpMode", "4", "TableID", tid,
				"addrecord", "1", "add_input_2", "Edsger Dijkstra", "add_input_3", "1"), db, user);
		assertEquals(2, count("SELECT count(*) FROM `" + table + "`"), reply);
		int grace = count("SELECT `ID` FROM `" + table + "` WHERE `VisitorName`='Grace Hopper' AND `Visits`=3");

		String page = TestSupport.render(named(new CustomModuleRecordsServlet(), "CustomModule_Records"), TestSupport.form(session, user, "rpMode", "1", "TableID", tid,
				"getdata", "1"), db, user);
		assertTrue(page.contains("Grace Hopper") && page.contains("Edsger Dijkstra"), page);
		page = TestSupport.render(named(new CustomModuleRecordsServlet(), "CustomModule_Records"), TestSupport.form(session, user, "rpMode", "1", "TableID", tid,
				"showrecord", "1", "rid", String.valueOf(grace)), db, user);
		assertTrue(page.contains("Grace Hopper") && !page.contains("Dijkstra"), page);

		reply = TestSupport.render(named(new CustomModuleRecordsServlet(), "CustomModule_Records"), TestSupport.form(session, user, "rpMode", "5", "TableID", tid,
				"editrecord", "1", "edit_input_0", String.valueOf(grace), "edit_input_2", "Grace B. Hopper", "edit_input_3", "4"), db, user);
		assertEquals(1, count("SELECT count(*) FROM `" + table + "` WHERE `VisitorName`='Grace B. Hopper' AND `Visits`=4"), reply);
		reply = TestSupport.render(named(new CustomModuleRecordsServlet(), "CustomModule_Records"), TestSupport.form(session, user, "rpMode", "5", "TableID", tid,
				"editrecord", "1", "edit_input_2", "Nobody"), db, user);
		assertTrue(reply.contains("Record ID not provided"), reply);

		page = TestSupport.render(named(new QueryRecordsServlet(), "CustomModule_Records_Query"), TestSupport.form(session, user, "rpMode", "1", "SDID", tid, "run", "1",
				"val_Visits", "2", "op_Visits", ">"), db, user);
		assertTrue(page.contains("Grace B. Hopper") && !page.contains("Dijkstra"), page);

		reply = TestSupport.render(named(new CustomModuleRecordsServlet(), "CustomModule_Records"), TestSupport.form(session, user, "rpMode", "5", "TableID", tid,
				"deleterecord", "1", "recordid", String.valueOf(grace)), db, user);
		assertEquals(1, count("SELECT count(*) FROM `" + table + "`"), reply);
		reply = TestSupport.render(named(new CustomModuleRecordsServlet(), "CustomModule_Records"), TestSupport.form(session, user, "rpMode", "1", "TableID", "99999"), db, user);
		assertTrue(reply.contains("not found or you are not allowed"), reply);
	}

	@Test
	void basicConfigurationShowsAndSavesTheSettingsAndLogo() throws Exception {
		String page = TestSupport.render(new BasicConfigurationServlet(), TestSupport.form(session, user), db, user);
		QueryResult stored = db.query("SELECT `DateFormart` FROM `companypref` LIMIT 1");
		stored.next();
		assertTrue(page.contains("name=\"TZone2\"") && page.contains("name=\"Photo\"")
				&& page.contains("value=\"" + stored.getString("DateFormart") + "\"  selected"), page);
		// the settings row and logo are put back afterwards: other tests read them
		db.execute("DROP TABLE IF EXISTS `companypref_saved`");
		db.execute("CREATE TABLE `companypref_saved` SELECT * FROM `companypref` WHERE `ConfigID`=1");
		QueryResult saved = db.query("SELECT `LogoPath` FROM `companyinfo` LIMIT 1");
		String savedLogo = saved.next() ? saved.getString("LogoPath") : null;
		java.io.File res = java.nio.file.Files.createTempDirectory("clientres").toFile();
		String resPath = TestSupport.CONFIG.getProperty("ClientResPath");
		TestSupport.CONFIG.setProperty("ClientResPath", res.getPath());
		try {
			org.springframework.mock.web.MockMultipartHttpServletRequest request = new org.springframework.mock.web.MockMultipartHttpServletRequest();
			request.setSession(session);
			request.setAttribute("SessionID", session.getId());
			request.addHeader("User-Agent", "JUnit");
			request.addParameter(user.csrfKey, user.csrfToken);
			// the form's checkboxes post 0 when unticked
			String[] fields = {"submited", "submited", "TZone1", "+", "TZone2", "01", "TZone3", "30", "DateFormart", "dd/MM/yyyy",
					"TaxEnabled", "1", "VatRate", "7.5", "VatInclusive", "0", "MultiOfficeLocation", "0", "MultiCurrency", "1",
					"AccrualAccounting", "0", "RenderServices", "1", "UseRawMaterials", "0", "BuySellProducts", "1", "ProduceProducts", "0",
					"UseProductAsMaterial", "0", "UseProductsAttributes", "1"};
			for (int i = 0; i < fields.length; i += 2) {
				request.addParameter(fields[i], fields[i + 1]);
			}
			org.springframework.mock.web.MockPart logo = new org.springframework.mock.web.MockPart("Photo", "logo.png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
			request.addPart(logo);
			String reply = TestSupport.render(new BasicConfigurationServlet(), request, db, user);
			QueryResult rs = db.query("SELECT * FROM `companypref` WHERE `ConfigID`=1");
			rs.next();
			assertEquals("+01:30", rs.getString("TZone"), reply);
			assertEquals("dd/MM/yyyy", rs.getString("DateFormart"));
			assertEquals(7.5, rs.getDouble("VatRate"), 0.001);
			assertEquals(0, rs.getInt("VatInclusive"));
			assertEquals(1, rs.getInt("RenderServices"));
			assertEquals(1, rs.getInt("UseProductsAttributes"));
			rs = db.query("SELECT `LogoPath` FROM `companyinfo` LIMIT 1");
			rs.next();
			String logoPath = rs.getString("LogoPath");
			assertTrue(logoPath.endsWith("logo.png") && new java.io.File(res, "ClientRes/" + logoPath).isFile(), logoPath);
			// with tax off the rate is stored as zero
			reply = TestSupport.render(new BasicConfigurationServlet(), TestSupport.form(session, user, "submited", "submited",
					"TZone1", "-", "TZone2", "05", "TZone3", "00", "TaxEnabled", "0", "VatRate", "9", "MultiOfficeLocation", "0", "MultiCurrency", "1",
					"AccrualAccounting", "0", "RenderServices", "1", "UseRawMaterials", "0", "BuySellProducts", "1", "ProduceProducts", "0",
					"UseProductAsMaterial", "0"), db, user);
			assertEquals(1, count("SELECT count(*) FROM `companypref` WHERE `ConfigID`=1 AND `VatRate`=0 AND `TZone`='-05:00' AND `DateFormart`='dd/MM/yyyy'"), reply);
			assertEquals(1, count("SELECT count(*) FROM `companyinfo` WHERE `LogoPath`='" + logoPath + "'"));
		} finally {
			TestSupport.CONFIG.setProperty("ClientResPath", resPath);
			db.execute("DELETE FROM `companypref` WHERE `ConfigID`=1");
			db.execute("INSERT INTO `companypref` SELECT * FROM `companypref_saved`");
			db.execute("DROP TABLE `companypref_saved`");
			db.execute("UPDATE `companyinfo` SET `LogoPath`=" + (savedLogo == null ? "NULL" : "'" + savedLogo.replace("'", "''") + "'"));
		}
	}

	static String unescape(String v) {
		return v.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/** the fields a page's form posts as it stands (inputs, textareas, selects), with the given values put in */
	static String[] formFields(String page, String... changes) {
		java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<input([^>]*)>").matcher(page);
		while (m.find()) {
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("\\sname=\"([^\"]+)\"").matcher(m.group(1));
			java.util.regex.Matcher value = java.util.regex.Pattern.compile("\\svalue=\"([^\"]*)\"").matcher(m.group(1));
			if (name.find() && !m.group(1).contains("type=\"checkbox\"")) {
				fields.put(name.group(1), value.find() ? unescape(value.group(1)) : "");
			}
		}
		m = java.util.regex.Pattern.compile("<textarea[^>]*\\sname=\"([^\"]+)\"[^>]*>(.*?)</textarea>", java.util.regex.Pattern.DOTALL).matcher(page);
		while (m.find()) {
			fields.put(m.group(1), unescape(m.group(2)));
		}
		m = java.util.regex.Pattern.compile("<select[^>]*\\sname=\"([^\"]+)\"[^>]*>(.*?)</select>", java.util.regex.Pattern.DOTALL).matcher(page);
		while (m.find()) {
			java.util.regex.Matcher option = java.util.regex.Pattern.compile("<option[^>]*value=\"([^\"]*)\"[^>]*\\sselected").matcher(m.group(2));
			java.util.regex.Matcher first = java.util.regex.Pattern.compile("<option[^>]*value=\"([^\"]*)\"").matcher(m.group(2));
			fields.put(m.group(1), option.find() ? unescape(option.group(1)) : first.find() ? unescape(first.group(1)) : "");
		}
		for (int i = 0; i + 1 < changes.length; i += 2) {
			fields.put(changes[i], changes[i + 1]);
		}
		String[] all = new String[fields.size() * 2];
		int i = 0;
		for (java.util.Map.Entry<String, String> e : fields.entrySet()) {
			all[i++] = e.getKey();
			all[i++] = e.getValue();
		}
		return all;
	}

	@Test
	void locationPreferencesAreKeptPerLocation() throws Exception {
		// the first-start row has '' for unset texts (db/schema.sql); the SMS task tests set the sender back to NULL
		db.execute("UPDATE `companypref` SET `SMSSender`=IFNULL(`SMSSender`,'') WHERE `ConfigID`=1");
		db.execute("DELETE FROM `companypref` WHERE `ConfigID`=2");
		String page = TestSupport.render(new AdminLocationPrefsServlet(), TestSupport.form(session, user, "LocationID", "2"), db, user);
		assertEquals(1, count("SELECT count(*) FROM `companypref` WHERE `ConfigID`=2"), page);
		assertTrue(page.contains("name=\"SMSSender\""), page);
		String reply = TestSupport.render(new AdminLocationPrefsServlet(), TestSupport.form(session, user, formFields(page, "rpMode", "5",
				"LocationID", "2", "SMSSender", "Branch2", "DateFormart", "dd-MM-yyyy", "QuotationLabel", "Estimate", "InvoiceToPointRate", "100=5")), db, user);
		assertEquals(1, count("SELECT count(*) FROM `companypref` WHERE `ConfigID`=2 AND `SMSSender`='Branch2' AND `DateFormart`='dd-MM-yyyy'"
				+ " AND `QuotationLabel`='Estimate' AND `InvoiceToPointRate`='100=5'"), reply);
		assertEquals(0, count("SELECT count(*) FROM `companypref` WHERE `ConfigID`=1 AND `SMSSender`='Branch2'"));
		page = TestSupport.render(new AdminLocationPrefsServlet(), TestSupport.form(session, user, "LocationID", "2"), db, user);
		assertTrue(page.contains("value=\"Branch2\"") && page.contains("value=\"100\""), page);
	}

	@Test
	void locationPreferencesOpenWithAPointRateSavedWithoutItsSecondPart() throws Exception {
		db.execute("UPDATE `companypref` SET `SMSSender`=IFNULL(`SMSSender`,'') WHERE `ConfigID`=1");
		db.execute("DELETE FROM `companypref` WHERE `ConfigID`=2");
		String page = TestSupport.render(new AdminLocationPrefsServlet(), TestSupport.form(session, user, "LocationID", "2"), db, user);
		String reply = TestSupport.render(new AdminLocationPrefsServlet(), TestSupport.form(session, user, formFields(page, "rpMode", "5",
				"LocationID", "2", "InvoiceToPointRate", "100=")), db, user);
		assertEquals(1, count("SELECT count(*) FROM `companypref` WHERE `ConfigID`=2 AND `InvoiceToPointRate`='100='"), reply);
		page = TestSupport.render(new AdminLocationPrefsServlet(), TestSupport.form(session, user, "LocationID", "2"), db, user);
		assertTrue(page.contains("name=\"SMSSender\"") && page.contains("value=\"100\""), page);
	}

	@Test
	void serviceDemandCompareAndCurveSumTheInvoicedQuantities() throws Exception {
		grant("65:66");
		db.execute("DELETE FROM `services` WHERE `ID` IN (9601,9602)");
		db.execute("DELETE FROM `servicesitems` WHERE `ServiceID` IN (9601,9602)");
		db.execute("DELETE FROM `invoice` WHERE `ID` IN (9601,9602,9603)");
		db.execute("INSERT INTO `services` (`ID`,`Name`,`Price`,`Status`) VALUES (9601,'Washing',10,1),(9602,'Ironing',5,1)");
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`LocationID`) VALUES (9601,'2024-03-01 10:00:00',1),(9602,'2024-03-01 15:00:00',1),(9603,'2024-03-02 09:00:00',1)");
		db.execute("INSERT INTO `servicesitems` (`InvoiceID`,`ServiceID`,`Qty`) VALUES (9601,9601,2),(9602,9601,3),(9602,9602,4),(9603,9601,1)");
		String page = TestSupport.render(new DemandCompareServlet(), TestSupport.form(session, user, "rpMode", "1", "ServiceID", "9601,9602",
				"startDate", "2024-03-01", "stopDate", "2024-03-02"), db, user);
		assertTrue(page.contains("Washing") && page.contains("Ironing"), page);
		assertTrue(page.contains("<td>2024-03-01</td><td class=\"right\">5</td><td class=\"right\">4</td>"), page);
		assertTrue(page.contains("<td>2024-03-02</td><td class=\"right\">1</td><td class=\"right\">0</td>"), page);
		page = TestSupport.render(new DemandCurveServlet(), TestSupport.form(session, user, "rpMode", "1", "ServiceID", "9601",
				"startDate", "2024-03-01", "stopDate", "2024-03-02", "Grouping", "0"), db, user);
		assertTrue(page.contains("<tr><td>2024-03-01</td><td>5</td></tr>") && page.contains("<tr><td>2024-03-02</td><td>1</td></tr>"), page);
		page = TestSupport.render(new DemandCompareServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("name=\"Grouping\""), page);
	}

	@Test
	void userActivityCompareCountsEachUsersEvents() throws Exception {
		grant("75");
		createUser("9121");
		int other = newUid(9121);
		db.execute("DELETE FROM `act_log` WHERE `DateTime` LIKE '2024-04-0%'");
		db.execute("INSERT INTO `act_log` (`UserID`,`DateTime`,`Event`) VALUES (" + UID + ",'2024-04-01 09:00:00','a'),(" + UID
				+ ",'2024-04-01 10:00:00','b'),(" + other + ",'2024-04-02 11:00:00','c')");
		String page = TestSupport.render(new UserActivityCompareServlet(), TestSupport.form(session, user, "rpMode", "1",
				"UserID", UID + "," + other, "startDate", "2024-04-01", "stopDate", "2024-04-02"), db, user);
		assertTrue(page.contains("Lovelace"), page);
		// users in the order the query lists them: the test user first, then Ada Lovelace
		assertTrue(page.indexOf("Test User" + UID) < page.indexOf("Ada Lovelace"), page);
		assertTrue(page.contains("<td>2024-04-01</td><td class=\"right\">2</td><td class=\"right\">0</td>"), page);
		assertTrue(page.contains("<td>2024-04-02</td><td class=\"right\">0</td><td class=\"right\">1</td>"), page);
		page = TestSupport.render(new UserActivityCompareServlet(), TestSupport.form(session, user), db, user);
		assertTrue(page.contains("name=\"Grouping\""), page);
	}

	@Test
	void resetUserOnePasswordNeedsTheMailedCodeAndSetsNoPubliclyKnownPassword() throws Exception {
		MockHttpSession rootSession = new MockHttpSession();
		UserSession root = rootUser(rootSession);
		boolean debug = ApplicationHelper.debugMode;
		ApplicationHelper.debugMode = true;
		try {
			root.tokenCode = 12345678;
			String reply = TestSupport.render(new ResetPasswordServlet2(), TestSupport.form(rootSession, root, "verify", "1", "code", "1111"), db, root);
			assertTrue(reply.contains("Password Reset Verification"), reply);
			assertEquals(0, count("SELECT count(*) FROM `users_pw` WHERE `UID`=1 AND `Sa`='default'"));
			reply = TestSupport.render(new ResetPasswordServlet2(), TestSupport.form(rootSession, root, "verify", "1", "code", "12345678"), db, root);
			assertEquals(1, count("SELECT count(*) FROM `users_pw` WHERE `UID`=1 AND `Sa`='default'"), reply);
			assertEquals(0, root.tokenCode);
			UserSession again = TestSupport.newUser();
			TestSupport.login(new MockHttpSession(), db, again, 1, reply.replaceAll("(?s).*Password is now set to <em><b>(\\w+)</b>.*", "$1"));
			assertEquals(1, again.getUserId());
			UserSession guess = TestSupport.newUser();
			TestSupport.login(new MockHttpSession(), db, guess, 1, "admin");
			assertEquals(0, guess.getUserId(), reply);
		} finally {
			ApplicationHelper.debugMode = debug;
		}
	}

	@Test
	void resetUserOnePasswordCodeStopsWorkingAfterFiveWrongCodes() throws Exception {
		MockHttpSession rootSession = new MockHttpSession();
		UserSession root = rootUser(rootSession);
		boolean debug = ApplicationHelper.debugMode;
		ApplicationHelper.debugMode = true;
		try {
			root.tokenCode = 12345678;
			for (int i = 0; i < 5; i++) {
				TestSupport.render(new ResetPasswordServlet2(), TestSupport.form(rootSession, root, "verify", "1", "code", "1111"), db, root);
			}
			String reply = TestSupport.render(new ResetPasswordServlet2(), TestSupport.form(rootSession, root, "verify", "1", "code", "12345678"), db, root);
			assertEquals(0, count("SELECT count(*) FROM `users_pw` WHERE `UID`=1 AND `Sa`='default'"), reply);
		} finally {
			ApplicationHelper.debugMode = debug;
		}
	}

	@Test
	void serviceDemandCurveWithoutGroupingListsTheChosenDaysTotals() throws Exception {
		grant("65");
		db.execute("DELETE FROM `servicesitems` WHERE `ServiceID`=9611");
		db.execute("DELETE FROM `invoice` WHERE `ID` IN (9611,9612,9613)");
		db.execute("INSERT INTO `invoice` (`ID`,`DateTime`,`LocationID`) VALUES (9611,'2024-03-01 10:00:00',1),(9612,'2024-03-01 15:00:00',1),(9613,'2024-03-02 09:00:00',1)");
		db.execute("INSERT INTO `servicesitems` (`InvoiceID`,`ServiceID`,`Qty`) VALUES (9611,9611,2),(9612,9611,3),(9613,9611,1)");
		String page = TestSupport.render(new DemandCurveServlet(), TestSupport.form(session, user, "rpMode", "1", "ServiceID", "9611",
				"startDate", "2024-03-01", "stopDate", "2024-03-02"), db, user);
		assertTrue(page.contains("<tr><td>2024-03-01</td><td>5</td></tr>") && page.contains("<tr><td>2024-03-02</td><td>1</td></tr>"), page);
	}

	@Test
	void customModuleRecordKeepsTheFractionOfADecimalField() throws Exception {
		grant("55:59:143");
		String tid = onlyModule("Fees");
		String table = moduleTable(Integer.parseInt(tid));
		TestSupport.render(new StructureEditServlet(), TestSupport.form(session, user, "TableID", tid, "addfieldstotable", "1",
				"FieldName", "Fee", "FieldLabel", "Fee", "DataType", "9", "Required", "0", "Editable", "1",
				"Searchable", "1", "ShowinView", "1"), db, user);
		try {
			String reply = TestSupport.render(named(new CustomModuleRecordsServlet(), "CustomModule_Records"), TestSupport.form(session, user, "rpMode", "4", "TableID", tid,
					"addrecord", "1", "add_input_2", "2.75"), db, user);
			assertEquals(1, count("SELECT count(*) FROM `" + table + "` WHERE `Fee`=2.75"), reply);
		} finally {
			// module tables made within the same ten seconds share a name
			db.execute("DROP TABLE IF EXISTS `" + table + "`");
		}
	}

	@Test
	void customModuleCsvDoublesInnerQuotesAndLeavesNullCellsEmpty() throws Exception {
		String tid = onlyModule("Parts");
		String table = moduleTable(Integer.parseInt(tid));
		try {
			for (String f : new String[] {"Part", "Note"}) {
				TestSupport.render(new StructureEditServlet(), TestSupport.form(session, user, "TableID", tid, "addfieldstotable", "1",
						"FieldName", f, "FieldLabel", f, "DataType", "1", "Required", "0", "Editable", "1", "Searchable", "1", "ShowinView", "1"), db, user);
			}
			db.execute("INSERT INTO `" + table + "` (`Part`,`Note`) VALUES ('12\" pipe',NULL)");
			String csv = TestSupport.render(new SuperTaskServlet(), TestSupport.form(session, user, "TableID", tid, "action", "2"), db, user);
			assertTrue(csv.contains("\"12\"\" pipe\",\"\"\r\n"), csv);
		} finally {
			// module tables made within the same ten seconds share a name
			db.execute("DROP TABLE IF EXISTS `" + table + "`");
		}
	}

	@Test
	void customModuleListFieldOffersEachCommaSeparatedValue() throws Exception {
		grant("55:59:143");
		String tid = onlyModule("Sizes");
		String table = moduleTable(Integer.parseInt(tid));
		try {
			String page = TestSupport.render(new StructureEditServlet(), TestSupport.form(session, user, "TableID", tid, "addfieldstotable", "1",
					"FieldName", "Size", "FieldLabel", "Size", "DataType", "4", "ListValues", "Small,Large", "Required", "0", "Editable", "1",
					"Searchable", "1", "ShowinView", "1"), db, user);
			assertEquals(1, count("SELECT count(*) FROM `shareddatabase_fields` WHERE `TableID`=" + tid + " AND `ListValues`='Small,Large'"), page);
			page = TestSupport.render(named(new CustomModuleRecordsServlet(), "CustomModule_Records"), TestSupport.form(session, user, "TableID", tid), db, user);
			assertTrue(page.contains("<option value='Small'>Small</option>") && page.contains("<option value='Large'>Large</option>"), page);
		} finally {
			db.execute("DROP TABLE IF EXISTS `" + table + "`");
		}
	}

	@Test
	void aListFieldWhoseValuesHoldAnApostropheKeepsItsEditHandler() throws Exception {
		removeField("staff_cust", "Fit");
		db.execute("INSERT INTO `staff_cust_fields` (`FieldLabel`,`FieldName`,`DataType`,`Length`,`ListValues`) VALUES ('Fit','Fit','LIST',30,'Men''s,Women''s')");
		String reply = TestSupport.render(new FieldsAdminServlet(), TestSupport.form(session, user, "rpMode", "5", "getfields", "1", "scriptname", "_42_"), db, user);
		assertTrue(reply.contains("_42_editdatasourcefield('Fit','LIST','30','Men\\&#39;s,Women\\&#39;s')"), reply);
		removeField("staff_cust", "Fit");
	}

	@Test
	void serviceEditedWithoutABarcodeKeepsNone() throws Exception {
		db.execute("DELETE FROM `services` WHERE `ID`=9631");
		db.execute("DELETE FROM `services_cust` WHERE `__ID`=9631");
		db.execute("INSERT INTO `services` (`ID`,`Name`,`Price`,`Status`,`Barcode`) VALUES (9631,'Gift Wrapping',5,1,'GW1')");
		db.execute("INSERT INTO `services_cust` (`__ID`) VALUES (9631)");
		String reply = TestSupport.render(new ServiceEditServlet(), TestSupport.form(session, user, "rpMode", "5", "ID", "9631",
				"Name", "Gift Wrapping", "Description", "paper and ribbon", "Price", "5", "Status", "1", "Barcode", ""), db, user);
		assertEquals(1, count("SELECT count(*) FROM `services` WHERE `ID`=9631 AND `Barcode` IS NULL"), reply);
		String page = TestSupport.render(new ServiceEditServlet(), TestSupport.form(session, user, "ID", "9631"), db, user);
		assertTrue(page.contains("name=\"Barcode\" class=\"form-control2\"  type=\"text\" value=\"\""), page);
		db.execute("DELETE FROM `services` WHERE `ID`=9631");
	}

	@Test
	void servicePickerXmlKeepsAnAmpersandInTheDescription() throws Exception {
		db.execute("DELETE FROM `services` WHERE `ID`=9632");
		db.execute("DELETE FROM `services_cust` WHERE `__ID`=9632");
		db.execute("INSERT INTO `services` (`ID`,`Name`,`Description`,`Price`,`Status`) VALUES (9632,'Wash and Set','Wash & blow-dry',25,1)");
		db.execute("INSERT INTO `services_cust` (`__ID`) VALUES (9632)");
		String xml = TestSupport.render(new ServicePopupServlet(), TestSupport.form(session, user, "rpMode", "2"), db, user);
		assertTrue(xml.contains("Description=\"Wash &amp; blow-dry\""), xml);
		db.execute("DELETE FROM `services` WHERE `ID`=9632");
	}
}
