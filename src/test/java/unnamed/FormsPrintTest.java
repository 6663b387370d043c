package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/** The receipt edit form's payment controls, the purchase-order print's supplier label, NULL in a textarea. */
public class FormsPrintTest {

	static final int UID = 2424;
	static final String PASSWORD = "Forms#2424";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":16:107:149:155:229:244:255:");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	private String render(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	@Test
	void receiptEditFormHasWorkingPaymentControlsAndSavesBankPayment() throws Exception {
		db.execute("DELETE FROM `receipts` WHERE `CustomerID`=2401");
		db.execute("DELETE FROM `customers` WHERE `ID`=2401");
		db.execute("DELETE FROM `bankacc` WHERE `ID`=2401");
		db.execute("INSERT INTO `customers` (`ID`,`Title`,`FirstName`,`MiddleName`,`LastName`,`MobileNumber`,`Email`,`CurrentBal`) VALUES (2401,'Mr','Femi','','Bank','','',0)");
		db.execute("INSERT INTO `bankacc` (`ID`,`AccNumber`,`BankName`,`AccName`,`Currency`) VALUES (2401,'2401','First Bank','Shop',1)");
		render(new ReceiptWriteServlet(), "rpMode", "4", "CustomerID", "2401", "Amount", "500", "Purpose", "deposit", "Poption", "0", "Currency", "1");
		QueryResult row = db.query("SELECT `ID` FROM `receipts` WHERE `CustomerID`=2401");
		assertTrue(row.next());
		String id = row.getString("ID");
		String form = render(new SalesReceiptEditServlet(), "ID", id);
		assertTrue(form.contains("<input rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"1\""), form);
		assertTrue(form.contains("<select name=\"BankPType\" >"), form);
		String reply = render(new SalesReceiptEditServlet(), "rpMode", "5", "ReceiptID", id, "Amount", "500", "Purpose", "deposit", "Poption", "1",
				"BankAccID", "2401", "BankPType", "2", "BankBranch", "Ikeja", "BankDate", "", "BankDepositor", "Femi Bank", "RefNo", "TR-2401");
		row = db.query("SELECT `PaymentMode`, `BankPType` FROM `receipts` WHERE `ID`=" + id);
		assertTrue(row.next(), reply);
		assertEquals(1, row.getInt("PaymentMode"), reply);
		assertEquals(2, row.getInt("BankPType"), reply);
	}

	@Test
	void purchaseOrderPrintLabelsTheSupplierId() throws Exception {
		db.execute("DELETE FROM `suppliers` WHERE `MobileNumber`='07024030001'");
		db.execute("DELETE FROM `porder_b` WHERE `ID`=2403");
		db.execute("DELETE FROM `porder_b_cust` WHERE `__ID`=2403");
		db.execute("DELETE FROM `porder_items` WHERE `POrderID`=2403");
		render(new SupplierCreateServlet(), "rpMode", "4", "ContactName", "Sam Stock", "CompanyName", "Label Timber", "Address", "4 Wharf Street",
				"State_Region", "Lagos", "Country", "Nigeria", "MobileNumber", "07024030001", "Email", "label@example.com");
		QueryResult row = db.query("SELECT `ID` FROM `suppliers` WHERE `MobileNumber`='07024030001'");
		assertTrue(row.next());
		db.execute("INSERT INTO `porder_b` (`ID`,`DateRegistered`,`DateRegistered_`,`DateofOrder`,`SupplierID`,`Currency`,`ToGCRate`,`ANotes`,`UserID`,`LocationID`)"
				+ " VALUES (2403,UTC_DATE(),UTC_TIME(),UTC_DATE()," + row.getInt("ID") + ",1,1,'Boards'," + UID + "," + user.getLocationId() + ")");
		db.execute("INSERT INTO `porder_b_cust` (`__ID`) VALUES (2403)");
		db.execute("INSERT INTO `porder_items` (`POrderID`,`Item`,`UOM`,`Qty`,`UnitCostPrice`) VALUES (2403,'Oak boards','pcs',4,2.5)");
		MockHttpServletRequest print = TestSupport.request(session, "_durl", "1", "ID", "2403");
		print.setQueryString("_durl=1&ID=2403");
		String page = TestSupport.render(new PurchaseOrderPrinterServlet(), print, db, user);
		assertTrue(page.contains(">Supplier ID: </td><td class=\"left3 b\" id=\"print_customerid\">" + row.getInt("ID") + "<"), page);
		assertFalse(page.contains(user.getDateFormat() + " ID:"), page);
	}

	@Test
	void gatewayWithNullTextsOpensWithEmptyBoxes() throws Exception {
		db.execute("DELETE FROM `payment_gateways` WHERE `Gw_No`=2406");
		db.execute("INSERT INTO `payment_gateways` (`Gw_No`,`Status`,`Name`,`Desc`,`Instruction`) VALUES (2406,0,'Cash box',NULL,NULL)");
		String page = render(new PaymentGatewayEditServlet(), "ID", "2406");
		assertTrue(page.contains("name=\"Desc\"  rows=\"2\"  ></textarea>"), page);
		assertTrue(page.contains("name=\"Instruction\"  rows=\"5\"  ></textarea>"), page);
	}
}
