package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;

/** Raw materials imported from a file (no compound units) through intake print, transfer print and transfer delete. */
public class RawMaterialsAuditJobsTest {

	static final int UID = 957;
	static final String PASSWORD = "Secret#957";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":35:102:109:120:121:122:123:124:125:126:127:128:129:130:131:132:133:150:157:165:166:167:168:222:233:238:241:242:243:");
		for (String t : new String[] { "rawmaterials", "rawmaterials_cust", "stocks_rawm", "stocktransfer_rawm", "stockintakes_rawm", "stockintakes_rawm_b", "supp_journals", "session" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	int id(String sql) throws Exception {
		QueryResult r = db.query(sql);
		assertTrue(r.next(), sql + user.getErrorMessage());
		return r.getInt("ID");
	}

	@Test
	void importedMaterialsPrintOnTheirIntakeAndTransfer() throws Exception {
		MockHttpServletRequest upload = TestSupport.form(session, user, "rpMode", "4", "step", "1", "rowheader", "1", "Delimiter", ",");
		upload.setContentType("multipart/form-data; boundary=x");
		upload.addPart(new MockPart("file_csv", "data.csv", "Item,Unit,Cost\nYeast,kg,1.5\nMilk,l,0.8\n".getBytes("UTF-8")));
		TestSupport.render(new RawMaterialImportServlet(), upload, db, user);
		TestSupport.render(new RawMaterialImportServlet(), TestSupport.form(session, user, "rpMode", "4", "step", "2", "Name", "Item", "Measure", "Unit", "Price", "Cost"), db, user);
		int yeast = id("SELECT `ID` FROM `rawmaterials` WHERE `Name`='Yeast'");
		int milk = id("SELECT `ID` FROM `rawmaterials` WHERE `Name`='Milk'");
		db.execute("INSERT INTO `suppliers` (`CompanyName`,`Status`) VALUES ('Dairy Ltd',1)");
		int supplier = db.getLastInsertId();
		db.execute("INSERT INTO `warehouses` (`Name`,`LocationID`) VALUES ('Cold Room',1)");
		int cold = db.getLastInsertId();
		db.execute("INSERT INTO `warehouses` (`Name`,`LocationID`) VALUES ('Kitchen',1)");
		int kitchen = db.getLastInsertId();
		TestSupport.render(new StockIntakeRegServlet(), TestSupport.form(session, user, "rpMode", "4", "SupplierID", "" + supplier, "WareHouseID", "" + cold,
				"DatePurchased", "2024-03-01", "Currency", "" + user.getGlobalCurrencyId(), "BatchRefNo", "IMP-1",
				"ItemsData", yeast + "\n1\n10\n1.5\n0\nbags\n" + milk + "\n1\n40\n0.8\n0\ncans\n"), db, user);
		String page = TestSupport.render(new StockIntakePrinterServlet(), TestSupport.form(session, user, "BatchID", "" + id("SELECT `ID_` AS `ID` FROM `stockintakes_rawm_b`")), db, user);
		assertTrue(page.contains("Yeast") && page.contains("10 kg") && page.contains("40 l") && page.contains("47.00"), page);
		int stock = id("SELECT `ID` FROM `stocks_rawm` WHERE `RID`=" + milk);
		TestSupport.render(new RawMaterialStockTransferServlet(), TestSupport.form(session, user, "rpMode", "4", "SUID", "" + stock,
				"WareHouseID", "" + kitchen, "Qty", "15", "DateTransfered", "2024-03-05"), db, user);
		String transfer = "" + id("SELECT `ID` FROM `stocktransfer_rawm`");
		page = TestSupport.render(new RawMaterialStockTransferPrint(), TestSupport.request(session, "ID", transfer), db, user).replaceAll("<[^>]*>", "|");
		assertTrue(page.contains("|Milk|") && page.contains("|15 l|") && page.contains("|Kitchen|"), page);
		assertTrue(page.matches("(?s).*\\|2024-03-05 \\d\\d:\\d\\d:\\d\\d\\|.*"), page);
		page = TestSupport.render(new RawMaterialStockTransferDelete(), TestSupport.request(session, "ID", transfer), db, user);
		assertTrue(page.contains("Milk") && page.contains("15 l"), page);
	}
}
