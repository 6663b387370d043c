package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;

/** CSV imports one after another in one login, optional columns left unmapped. */
public class ImportsTest {

	static final int UID = 2121;
	static final String PASSWORD = "Secret#2121";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":1:3:18:35:90:94:95:97:100:102:104:107:108:130:197:207:233:238:241:243:");
		db.execute("DELETE FROM `stocks` WHERE `PID` IN (SELECT `ID` FROM `products` WHERE `Name` LIKE 'I21 %')");
		db.execute("DELETE FROM `products_cust` WHERE `__ID` IN (SELECT `ID` FROM `products` WHERE `Name` LIKE 'I21 %')");
		db.execute("DELETE FROM `products` WHERE `Name` LIKE 'I21 %'");
		db.execute("DELETE FROM `categories` WHERE `Name` LIKE 'I21 %'");
		db.execute("DELETE FROM `customers` WHERE `MobileNumber` LIKE '02121%'");
		db.execute("DELETE FROM `suppliers` WHERE `CompanyName` LIKE 'I21 %' OR `ID`=2121");
		db.execute("INSERT INTO `suppliers` (`ID`,`CompanyName`,`ContactName`) VALUES (2121,'I21 Paper Mill','Ann')");
		db.execute("REPLACE INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (2121,'I21 store',1)");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	/** step 1 uploads the CSV file (with a header row), step 2 maps the fields to its columns */
	private String importCsv(ApplicationServlet page, String csv, String... mapping) throws Exception {
		MockHttpServletRequest upload = TestSupport.form(session, user, "rpMode", "4", "step", "1", "rowheader", "1", "Delimiter", ",");
		upload.setContentType("multipart/form-data; boundary=x");
		upload.addPart(new MockPart("file_csv", "data.csv", csv.getBytes("UTF-8")));
		String reply = TestSupport.render(page, upload, db, user);
		MockHttpServletRequest run = TestSupport.form(session, user, "rpMode", "4", "step", "2");
		for (int i = 0; i + 1 < mapping.length; i += 2) {
			run.addParameter(mapping[i], mapping[i + 1]);
		}
		return reply + TestSupport.render(page, run, db, user);
	}

	private int count(String sql) throws Exception {
		QueryResult row = db.query(sql);
		row.next();
		return row.getInt(1);
	}

	@Test
	void eachImportWritesItsRowsWhenRunTwiceAfterAnotherKind() throws Exception {
		String reply = importCsv(new ProductImportServlet(), "Item,Cost,Sell\nI21 Pen,1,2\nI21 Ink,2,3\n", "Name", "Item", "CPrice", "Cost", "Price", "Sell");
		assertEquals(2, count("SELECT count(*) FROM `products` WHERE `Name` IN ('I21 Pen','I21 Ink')"), reply);
		int productsCust = count("SELECT count(*) FROM `products_cust`");

		// categories keep no custom fields: nothing goes into the products' custom-field table
		for (String names : new String[] {"I21 Paper\nI21 Glue\n", "I21 Tape\nI21 Clips\n"}) {
			reply = importCsv(new ProdCatCreateImportServlet(), "Title\n" + names, "Name", "Title");
		}
		assertEquals(4, count("SELECT count(*) FROM `categories` WHERE `Name` IN ('I21 Paper','I21 Glue','I21 Tape','I21 Clips')"), reply);
		assertEquals(productsCust, count("SELECT count(*) FROM `products_cust`"), reply);

		// fresh stock into its own table, Reorder Level not mapped
		for (String item : new String[] {"I21 Stapler,5,4,6", "I21 Punch,3,2,3"}) {
			reply = importCsv(new FreshProductStockImportServlet(), "Item,Units,Cost,Sell\n" + item + "\n", "Name", "Item", "Qty", "Units",
					"CPrice", "Cost", "Price", "Sell", "SupplierID", "2121", "WareHouseID", "2121", "DatePurchased", "2024-03-01",
					"Currency", "" + user.getGlobalCurrencyId());
		}
		QueryResult row = db.query("SELECT `products`.`Name`,`products`.`ReOderLevel`,`stocks`.`UnitsInStock` FROM `products`"
				+ " JOIN `stocks` ON `stocks`.`PID`=`products`.`ID` WHERE `products`.`Name` IN ('I21 Stapler','I21 Punch') ORDER BY `products`.`Name`");
		assertTrue(row.next(), reply);
		assertEquals("I21 Punch", row.getString("Name"));
		assertEquals(3.0, row.getDouble("UnitsInStock"));
		assertTrue(row.next(), reply);
		assertEquals(5.0, row.getDouble("UnitsInStock"));
		assertEquals(0, row.getInt("ReOderLevel"));

		// customers without the balance column: every row of the file is written
		for (String rows : new String[] {"Ada,King,02121001\nAlan,Turing,02121002\nEdsger,Dijkstra,02121003\n", "Grace,Hopper,02121004\nKen,Iverson,02121005\n"}) {
			reply = importCsv(new CustomerImport(), "First,Last,Mobile\n" + rows, "FirstName", "First", "LastName", "Last",
					"CompanyName", "Last", "Address", "Last", "MobileNumber", "Mobile");
		}
		assertEquals(5, count("SELECT count(*) FROM `customers` WHERE `MobileNumber` LIKE '02121%'"), reply);
		assertEquals(0, count("SELECT count(*) FROM `journals` WHERE `CustomerID` IN (SELECT `ID` FROM `customers` WHERE `MobileNumber` LIKE '02121%')"));
	}

	@Test
	void theNextImportsPageShowsNothingOfTheFreshStockImport() throws Exception {
		String reply = importCsv(new FreshProductStockImportServlet(), "Item,Units,Cost,Sell\nI21 Stapler,5,4,6\n", "Name", "Item", "Qty", "Units",
				"CPrice", "Cost", "Price", "Sell", "SupplierID", "2121", "WareHouseID", "2121", "DatePurchased", "2024-03-01");
		assertTrue(reply.contains("1 of 1 records imported"), reply);
		String page = TestSupport.render(new ProdCatCreateImportServlet(), TestSupport.request(session), db, user);
		assertTrue(page.contains("file_csv"), page);
		assertFalse(page.contains("Fresh Product") || page.contains("db_import_"), page);
	}

	@Test
	void aFileWhoseHeaderRepeatsAColumnNameIsImported() throws Exception {
		String reply = importCsv(new ProdCatCreateImportServlet(), "Title,Note,Note\nI21 Paper,a,b\n", "Name", "Title");
		assertEquals(1, count("SELECT count(*) FROM `categories` WHERE `Name`='I21 Paper'"), reply);
	}

	@Test
	void supplierImportWithoutTheBalanceColumnWritesEveryRow() throws Exception {
		String reply = importCsv(new SupplierImportServlet(), "Contact,Company,Addr\nSam,I21 Timber,4 Wharf\nJo,I21 Nails,5 Wharf\n",
				"ContactName", "Contact", "CompanyName", "Company", "Address", "Addr");
		assertEquals(2, count("SELECT count(*) FROM `suppliers` WHERE `CompanyName` IN ('I21 Timber','I21 Nails')"), reply);
		assertEquals("", user.getValue(BaseImportServlet.TEMP_TABLE), "the upload's temporary table is dropped");
	}

	@Test
	void aFreshStockImportMissingARequiredColumnLeavesNoTableBehind() throws Exception {
		String tables = "SELECT count(*) FROM information_schema.tables WHERE table_schema=database() AND table_name LIKE 'temp\\_%'";
		MockHttpServletRequest upload = TestSupport.form(session, user, "rpMode", "4", "step", "1", "rowheader", "1", "Delimiter", ",");
		upload.setContentType("multipart/form-data; boundary=x");
		upload.addPart(new MockPart("file_csv", "data.csv", "Item,Units,Cost,Sell\nI21 Stapler,5,4,6\n".getBytes("UTF-8")));
		TestSupport.render(new FreshProductStockImportServlet(), upload, db, user);
		int before = count(tables);
		String reply = TestSupport.render(new FreshProductStockImportServlet(), TestSupport.form(session, user, "rpMode", "4", "step", "2",
				"Name", "Item", "CPrice", "Cost", "Price", "Sell", "SupplierID", "2121", "WareHouseID", "2121", "DatePurchased", "2024-03-01"), db, user);
		assertTrue(reply.contains("Select the column for"), reply);
		assertEquals(before, count(tables), reply);
	}
}
