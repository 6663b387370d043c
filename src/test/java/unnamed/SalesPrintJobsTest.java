package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRegistration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/** Sales printouts, queries, print templates, discount vouchers, item discounts and mailed transactions. */
public class SalesPrintJobsTest {

	static final int UID = 943;
	static final String PASSWORD = "SalesP#123";

	static final String[] TABLES = { "invoice", "invoice_cust", "invoice_e", "productsitems", "servicesitems", "invoicep", "productsitemsp", "receipts", "journals" };

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":12:13:14:15:16:17:18:19:33:42:50:78:83:84:146:149:150:183:193:195:196:201:206:209:220:221:227:240:244:");
		db.execute("DELETE FROM `session`");
		TestSupport.login(session, db, user, UID, PASSWORD);
		for (String t : TABLES) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `customers` WHERE `ID` in (7701,7702)");
		db.execute("DELETE FROM `products` WHERE `ID` in (7711,7712)");
		db.execute("DELETE FROM `stocks` WHERE `ID` in (7721,7722)");
		db.execute("DELETE FROM `warehouses` WHERE `ID`=7731");
		db.execute("INSERT INTO `customers` (`ID`,`Title`,`FirstName`,`MiddleName`,`LastName`,`MobileNumber`,`Email`,`CurrentBal`) VALUES (7701,'Mrs','Ada','','Okafor','','ada@shop.test',0),(7702,'Mr','Bola','','Ade','','',0)");
		db.execute("DELETE FROM `customers_cust` WHERE `__ID` in (7701,7702)");
		db.execute("INSERT INTO `customers_cust` (`__ID`) VALUES (7701),(7702)");
		db.execute("INSERT INTO `warehouses` (`ID`,`Name`,`LocationID`) VALUES (7731,'Front Store',1)");
		db.execute("INSERT INTO `products` (`ID`,`Name`,`Measure`,`MeasureC`) VALUES (7711,'Blue Pen','pcs',''),(7712,'Ruled Notebook','pcs','')");
		db.execute("INSERT INTO `stocks` (`ID`,`PID`,`WID`,`UnitsInStock`,`SellingPrice`,`UnitCostPrice`) VALUES (7721,7711,7731,50,150,100),(7722,7712,7731,20,700,500)");
	}

	/** one cart line of the writers: type (0 service, 1 stock), id, pack, qty, price, taxable, base price, discount, note */
	static String item(int type, int id, double qty, double price) {
		return type + "\n" + id + "\n1\n" + qty + "\n" + price + "\n0\n" + price + "\n0\n_";
	}

	String render(ApplicationServlet page, String... params) throws Exception {
		return TestSupport.render(page, TestSupport.form(session, user, params), db, user);
	}

	/** a printout as its link opens it: the fields in the query string too */
	String print(ApplicationServlet page, String... params) throws Exception {
		MockHttpServletRequest request = TestSupport.request(session, params);
		StringBuilder query = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			query.append(i > 0 ? "&" : "").append(params[i]).append('=').append(params[i + 1]);
		}
		request.setQueryString(query.toString());
		return TestSupport.render(page, request, db, user);
	}

	String query(BaseQueryServlet page, String name, String... params) throws Exception {
		page.init(new MockServletConfig(name));
		return TestSupport.render(page, TestSupport.request(session, params), db, user);
	}

	String writeInvoice(String customer, double total, String... items) throws Exception {
		return render(new SalesInvoiceWriteServlet(), "rpMode", "4", "customertype", "1", "CustomerID", customer,
				"Items", String.valueOf(items.length), "ItemsData", String.join("\n", items), "Total", String.valueOf(total), "TheTotal", String.valueOf(total),
				"Vat", "0", "VatRate", "0", "VatInclusive", "0", "Currency", "1", "Supplied", "1", "Paid", "0", "Notes", "sale to " + customer);
	}

	static String id(DbConnection db, String sql) throws Exception {
		QueryResult r = db.query(sql);
		assertTrue(r.next(), sql);
		return r.getString("ID");
	}

	Process smtp;

	/** today's sales are taken away again: the dashboards sum the day */
	@AfterEach
	void tearDown() throws Exception {
		if (smtp != null) {
			smtp.destroy();
		}
		for (String t : TABLES) {
			db.execute("DELETE FROM `" + t + "`");
		}
	}

	/** Ada buys three pens and a notebook (1,150) and pays 1,000; Bola buys two notebooks (1,400); Ada is charged 80 by journal */
	String[] sales() throws Exception {
		writeInvoice("7701", 1150, item(1, 7721, 3, 150), item(1, 7722, 1, 700));
		writeInvoice("7702", 1400, item(1, 7722, 2, 700));
		render(new ReceiptWriteServlet(), "rpMode", "4", "CustomerID", "7701", "Amount", "1000", "Purpose", "part payment", "Poption", "0", "Currency", "1");
		render(new ReceiptWriteServlet(), "rpMode", "4", "CustomerID", "7702", "Amount", "250", "Purpose", "deposit", "Poption", "0", "Currency", "1");
		render(new JournalWriteServlet(), "rpMode", "4", "CustomerID", "7701", "Type", "0", "Amount", "80", "Remarks", "delivery charge", "Currency", "1");
		render(new JournalWriteServlet(), "rpMode", "4", "CustomerID", "7702", "Type", "1", "Amount", "40", "Remarks", "returned crate", "Currency", "1");
		return new String[] { id(db, "SELECT `ID` FROM `invoice` WHERE `CustomerID`=7701"), id(db, "SELECT `ID` FROM `receipts` WHERE `CustomerID`=7701"),
				id(db, "SELECT `ID` FROM `journals` WHERE `CustomerID`=7701") };
	}

	@Test
	void waybillListsTheInvoiceItemsAndRefusesAnUnknownInvoice() throws Exception {
		String inv = sales()[0];
		String page = print(new InvoicePrinterServlet2(), "ID", inv);
		assertTrue(page.contains("Blue Pen") && page.contains("Ruled Notebook") && page.contains("Front Store") && page.contains("Ada"), page);
		assertTrue(page.contains("3 pcs"), page);
		page = print(new InvoicePrinterServlet2(), "ID", "99999");
		assertTrue(page.contains("Not Found for ID:99999") && !page.contains("Blue Pen"), page);
	}

	@Test
	void receiptAndJournalPrintoutsShowTheirAmounts() throws Exception {
		String[] ids = sales();
		String page = print(new SalesReceiptPrinter(), "ID", ids[1]);
		assertTrue(page.contains("part payment") && page.contains("1,000.00") && page.contains("One Thousand") && page.contains("Okafor"), page);
		page = print(new SalesJournalPrinterServlet(), "ID", ids[2]);
		assertTrue(page.contains("delivery charge") && page.contains("80.00") && page.contains("Eighty") && page.contains("Okafor"), page);
		assertTrue(page.contains(">" + UID + "<"), page);
		page = print(new SalesReceiptPrinter(), "ID", "99999");
		assertTrue(page.contains("not found for ID:99999"), page);
	}

	@Test
	void printTemplatesShowTheSampleLayout() throws Exception {
		String page = print(new InvoicePrinterServlet());
		assertTrue(page.contains("INVOICE - OF_123456") && page.contains("FirstName LastName") && page.contains("Sub Total"), page);
		page = print(new SalesReceiptPrinterTemplate());
		assertTrue(page.contains("PAYMENT RECEIPT") && page.contains("Dummy Purpose"), page);
	}

	@Test
	void invoiceQueryFiltersByCustomerName() throws Exception {
		sales();
		String page = query(new InvoiceViewQueryServlet(), "Sales_InvoiceView_Query", "rpMode", "1", "run", "1", "val_CustomerName", "Bola", "op_CustomerName", "like");
		assertTrue(page.contains("Bola Ade") && page.contains("1,400.00") && !page.contains("Okafor"), page);
	}

	@Test
	void receiptQueryFiltersByPurpose() throws Exception {
		sales();
		String page = query(new SalesReceiptViewQueryServlet(), "Sales_ReceiptView_Query", "rpMode", "1", "run", "1", "val_Purpose", "part", "op_Purpose", "like");
		assertTrue(page.contains("part payment") && page.contains("1,000.00") && !page.contains("deposit"), page);
	}

	@Test
	void journalQueryFiltersByRemarks() throws Exception {
		sales();
		String page = query(new SalesJournalViewQuery(), "Sales_JournalView_Query", "rpMode", "1", "run", "1", "val_Remarks", "crate", "op_Remarks", "like");
		assertTrue(page.contains("returned crate") && page.contains("40.00") && !page.contains("delivery charge"), page);
	}

	@Test
	void invoiceEditHistoryShowsTheEditedVersion() throws Exception {
		String inv = sales()[0];
		String page = render(new InvoiceViewHistory(), "ID", inv);
		assertTrue(page.contains("has no saved history of edits"), page);
		render(new SalesInvoiceEditServlet(), "rpMode", "4", "ID", inv, "revertinvoice", "1", "Reason", "one pen less", "Supplied", "1", "Items", "1",
				"ItemsData", "1\n7721\n2\n150\n0\n150\n0\n_", "Total", "300", "Vat", "0", "VatRate", "0", "VatInclusive", "0", "Paid", "0");
		page = render(new InvoiceViewHistory(), "ID", inv);
		assertTrue(page.contains("History of edits") && page.contains("one pen less") && page.contains("1,150.00"), page);
	}

	@Test
	void printCssAndScriptSaved() throws Exception {
		String page = render(new PrintCssJsEditServlet(), "rpMode", "5", "PrintCSS", "h1{color:navy}", "PrintJS", "var shop=1;");
		assertTrue(page.contains("Print Page CSS/JS Saved"), page);
		QueryResult r = db.query("SELECT `PrintCSS`,`PrintJS` FROM `companypref`");
		assertTrue(r.next() && "h1{color:navy}".equals(r.getString("PrintCSS")) && "var shop=1;".equals(r.getString("PrintJS")));
		page = render(new PrintCssJsEditServlet());
		assertTrue(page.contains("h1{color:navy}") && page.contains("var shop=1;"), page);
	}

	@Test
	void printCssWithQuotedFontNameSaved() throws Exception {
		String page = render(new PrintCssJsEditServlet(), "rpMode", "5", "PrintCSS", "body{font-family:'Open Sans'}", "PrintJS", "var shop='Main';");
		assertTrue(page.contains("Print Page CSS/JS Saved"), page);
		QueryResult r = db.query("SELECT `PrintCSS`,`PrintJS` FROM `companypref`");
		assertTrue(r.next() && "body{font-family:'Open Sans'}".equals(r.getString("PrintCSS")) && "var shop='Main';".equals(r.getString("PrintJS")), page);
	}

	@Test
	void printTemplateSavedAndServedBack() throws Exception {
		Path res = Files.createTempDirectory("printtemplates");
		Files.createDirectories(res.resolve("ClientRes/PrintTemplates"));
		user.config.setProperty("ClientResPath", res.toString());
		String xsl = "<xsl:stylesheet version=\"1.0\"><b>Receipt of the shop</b></xsl:stylesheet>";
		String page = render(new PrintTemplatesEditServlet(), "savexslt", "Save Template", "filename", "Receipt.xsl", "content", xsl);
		assertTrue(page.contains("Print Page Template Saved"), page);
		assertEquals(xsl, Files.readString(res.resolve("ClientRes/PrintTemplates/Receipt.xsl")));
		assertEquals(xsl, render(new PrintTemplateServlet(), "ID", "Receipt.xsl", "ctype", "text/plain"));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new PrintTemplateServlet().renderPage(TestSupport.form(session, user, "ID", "Missing.xsl"), response, db, user);
		assertEquals(404, response.getStatus());
	}

	@Test
	void proformaWithoutACustomerIsRefused() throws Exception {
		String page = render(new InvoicePWriteServlet(), "rpMode", "4", "customertype", "1", "CustomerID", "7799", "Items", "1",
				"ItemsData", item(1, 7721, 1, 150), "Total", "150", "TheTotal", "150", "Vat", "0", "VatRate", "0", "VatInclusive", "0", "Currency", "1");
		assertTrue(page.contains("Account Not Found for ID:7799"), page);
		assertFalse(db.query("SELECT `ID` FROM `invoicep`").next());
	}

	@Test
	void invoiceAdditionalFieldUpdated() throws Exception {
		String inv = sales()[0];
		if (db.query("SELECT 1 FROM information_schema.columns WHERE table_schema=database() AND table_name='invoice_cust' AND column_name='Driver'").next()) {
			db.execute("ALTER TABLE `invoice_cust` DROP `Driver`");
		}
		db.execute("DELETE FROM `invoice_cust_fields` WHERE `FieldName`='Driver'");
		render(new CustomFieldsServlet4(), "rpMode", "4", "addfieldstotable", "1", "field[]", "Driver", "field_type[]", "VARCHAR", "length[]", "30", "ListValues[]", "",
				"ShowSearch[]", "0", "ShowView[]", "0", "ShowOnPrintOut[]", "0", "ShowWrite[]", "1", "ShowQuickForm[]", "0", "EditOnPrintPage[]", "1",
				"PrintableOnPrintPage[]", "1", "DisplayPosition[]", "0");
		String reply = render(new InvoiceFieldUpdateServlet(), "ID", inv, "Fname", "Driver", "val", "Musa", "valued", "Musa");
		assertTrue(reply.startsWith("OK"), reply);
		assertEquals("Musa", id(db, "SELECT `Driver` as `ID` FROM `invoice_cust` WHERE `__ID`=" + inv));
	}

	@Test
	void invoiceItemMarkedPendingThenCollected() throws Exception {
		String inv = sales()[0];
		String item = id(db, "SELECT `ID` FROM `productsitems` WHERE `InvoiceID`=" + inv + " AND `StockID`=7722");
		String reply = render(new InvoiceItemCollectionServlet(), "ID", item, "val", "0", "desc", "notebook");
		assertTrue(reply.contains("Pending"), reply);
		assertEquals("0", id(db, "SELECT `WHApproved` as `ID` FROM `productsitems` WHERE `ID`=" + item));
		reply = render(new InvoiceItemCollectionServlet(), "ID", item, "val", "1", "desc", "notebook");
		assertTrue(reply.contains("Colected"), reply);
		assertEquals("1", id(db, "SELECT `WHApproved` as `ID` FROM `productsitems` WHERE `ID`=" + item));
	}

	@Test
	void printedCodeAuthenticatesAndTheIdOpensThePrintout() throws Exception {
		String[] ids = sales();
		user.setSetting("PrintedTransactionAuthenticity", "1");
		String page = print(new InvoicePrinter2(), "ID", ids[0]);
		Matcher m = Pattern.compile("\\d+_1_" + ids[0] + "_" + UID).matcher(page);
		assertTrue(m.find(), page);
		page = render(new PrintersAuthenticateServlet(), "Code", m.group());
		assertTrue(page.contains("CODE IS VALID") && page.contains("Sales_InvoicePrinter.jsp?_durl=1&ID=" + ids[0]), page);
		page = render(new PrintersAuthenticateServlet(), "Code", "1" + m.group());
		assertTrue(page.contains("INVALID BARCODE") && !page.contains("CODE IS VALID"), page);
		page = render(new SalesPrintersAutoloadServlet(), "TTYpe", "2", "Code", ids[1]);
		assertTrue(page.contains("Sales_ReceiptPrinter.jsp?_durl=1&ID=" + ids[1]), page);
	}

	@Test
	void aMistypedCodeWithFiveFieldsIsReportedInvalid() throws Exception {
		String page = render(new PrintersAuthenticateServlet(), "Code", "12345_1_7_907_2");
		assertTrue(page.contains("INVALID BARCODE") && !page.contains("CODE IS VALID"), page);
	}

	@Test
	void discountVouchersRegisteredEditedAndListed() throws Exception {
		db.execute("DELETE FROM `dvoucher`");
		render(new SpecialDiscountVoucherEditServlet(), "rpMode", "4", "Discount", "10%", "Code", "SAVE10", "Desc", "ten off", "MinimumAmount", "500", "ValidTill", "2030-01-31");
		// a voucher without "Valid Till" is saved (the page writes '' into the date column)
		render(new SpecialDiscountVoucherEditServlet(), "rpMode", "4", "Discount", "200", "Code", "FLAT200", "Desc", "flat off", "MinimumAmount", "1000");
		String sn = id(db, "SELECT `SN` as `ID` FROM `dvoucher` WHERE `Code`='FLAT200'");
		render(new SpecialDiscountVoucherEditServlet(), "rpMode", "4", "SN", sn, "Status", "0", "Discount", "250", "Code", "FLAT200", "Desc", "flat off", "MinimumAmount", "1000", "ValidTill", "2030-02-28");
		QueryResult r = db.query("SELECT `Discount`,`Status` FROM `dvoucher` WHERE `SN`=" + sn);
		assertTrue(r.next() && "250".equals(r.getString("Discount")) && r.getInt("Status") == 0);
		String page = render(new SpecialDiscountVoucherManServlet());
		assertTrue(page.contains("SAVE10") && page.contains("FLAT200") && page.contains("2030-01-31"), page);
		page = render(new SpecialDiscountVoucherEditServlet(), "rpMode", "4", "Discount", "", "Code", "EMPTY");
		assertTrue(page.contains("Discount value cannot be empty"), page);
		assertEquals("2", id(db, "SELECT count(*) as `ID` FROM `dvoucher`"));
	}

	@Test
	void specialItemDiscountsRegisteredEditedAndListed() throws Exception {
		db.execute("DELETE FROM `special_items_discounts`");
		render(new SpecialItemDiscountEdit(), "rpMode", "4", "Discount", "5%", "Desc", "pens promo", "ItemType", "0", "ItemIDS", "7721", "MinimumQty", "3");
		render(new SpecialItemDiscountEdit(), "rpMode", "4", "Discount", "50", "Desc", "notebook promo", "ItemType", "0", "ItemIDS", "7722", "MinimumQty", "1");
		String id = id(db, "SELECT `ID` FROM `special_items_discounts` WHERE `Desc`='notebook promo'");
		render(new SpecialItemDiscountEdit(), "rpMode", "4", "ID", id, "Status", "1", "Discount", "70", "Desc", "notebook promo", "ItemType", "0", "ItemIDS", "7722", "MinimumQty", "2");
		QueryResult r = db.query("SELECT `Discount`,`MinimumQty` FROM `special_items_discounts` WHERE `ID`=" + id);
		assertTrue(r.next() && "70".equals(r.getString("Discount")) && r.getInt("MinimumQty") == 2);
		String page = render(new SpecialItemDiscountMan());
		assertTrue(page.contains("pens promo") && page.contains("notebook promo") && page.contains("7722"), page);
		page = render(new SpecialItemDiscountEdit(), "ID", id);
		assertTrue(page.contains("notebook promo") && page.contains("ItemIDS"), page);
		page = render(new SpecialItemDiscountEdit(), "rpMode", "4", "Discount", "", "Desc", "nothing");
		assertTrue(page.contains("Discount value cannot be empty"), page);
	}

	@Test
	void vouchersOfAnotherLocationAreNotOverwritten() throws Exception {
		db.execute("DELETE FROM `dvoucher` WHERE `Code`='NORTH15'");
		db.execute("INSERT INTO `dvoucher` (`LocationID`,`Discount`,`Code`,`Desc`) VALUES (2,'15%','NORTH15','north branch')");
		String sn = id(db, "SELECT `SN` as `ID` FROM `dvoucher` WHERE `Code`='NORTH15'");
		render(new SpecialDiscountVoucherEditServlet(), "rpMode", "4", "SN", sn, "Status", "1", "Discount", "90%", "Code", "NORTH15", "Desc", "north branch", "MinimumAmount", "0");
		assertEquals("15%", id(db, "SELECT `Discount` as `ID` FROM `dvoucher` WHERE `SN`=" + sn));
	}

	@Test
	void itemDiscountsOfAnotherLocationAreNotOverwritten() throws Exception {
		db.execute("DELETE FROM `special_items_discounts` WHERE `Desc`='north pens'");
		db.execute("INSERT INTO `special_items_discounts` (`LocationID`,`Discount`,`Desc`,`ItemIDS`) VALUES (2,'4%','north pens','7721')");
		String id = id(db, "SELECT `ID` FROM `special_items_discounts` WHERE `Desc`='north pens'");
		render(new SpecialItemDiscountEdit(), "rpMode", "4", "ID", id, "Status", "1", "Discount", "90%", "Desc", "north pens", "ItemType", "0", "ItemIDS", "7721", "MinimumQty", "1");
		assertEquals("4%", id(db, "SELECT `Discount` as `ID` FROM `special_items_discounts` WHERE `ID`=" + id));
	}

	@Test
	void voucherTextWithAnAmpersandIsListedAsText() throws Exception {
		db.execute("DELETE FROM `dvoucher` WHERE `Code`='B&B5'");
		render(new SpecialDiscountVoucherEditServlet(), "rpMode", "4", "Discount", "5%", "Code", "B&B5", "Desc", "Bed & Breakfast", "MinimumAmount", "0");
		String page = render(new SpecialDiscountVoucherManServlet());
		assertTrue(page.contains("B&amp;B5") && page.contains("Bed &amp; Breakfast") && !page.contains("Bed & Breakfast"), page);
	}

	@Test
	void printFrameWrapsThePrintout() throws Exception {
		String page = render(new PrintFrameServlet(), "url", "Sales_ReceiptPrinter.jsp?ID=5");
		assertTrue(page.contains("<iframe") && page.contains("src=\"Sales_ReceiptPrinter.jsp?ID=5&hookid="), page);
	}

	@Test
	void printedHtmlComesBackAsPdf() throws Exception {
		MockHttpServletRequest request = TestSupport.form(session, user, "html", "<h1>Receipt 1,000.00</h1>", "title", "receipt");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new PrintPdfServlet().renderPage(request, response, db, user);
		assertTrue(response.getContentAsString().startsWith("%PDF"), response.getContentAsString());
		assertTrue(String.valueOf(response.getHeader("Content-Disposition")).contains("receipt_"), String.valueOf(response.getHeaderNames()));
	}

	/** the receipt printout mailed as HTML through the SMTP stand-in; the printer is found by its servlet name */
	@Test
	void receiptMailedToTheCustomer() throws Exception {
		String rec = sales()[1];
		Path work = Files.createTempDirectory("salesmail");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File log = work.resolve("smtp.log").toFile();
		smtp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmtpStandIn.java", String.valueOf(port), work.resolve("mail").toString())
				.redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; i < 300 && !(log.exists() && Files.readString(log.toPath()).contains("127.0.0.1:")); i++) {
			Thread.sleep(100);
		}
		String page = render(new EmailTransactionServlet(), "a", "/Sales_ReceiptPrinter.jsp", "ID", rec, "__email", "ada@shop.test");
		assertTrue(page.contains("email sending not enabled"), page);
		for (String[] kv : new String[][] { { "MailEnabled", "1" }, { "MailHost", "127.0.0.1" }, { "MailPort", String.valueOf(port) }, { "MailUseSSL", "0" },
				{ "MailProvider", "0" }, { "MailUserName", "" }, { "MailFrom", "desk@shop.test" }, { "EmailCustomerTransactionPDF", "0" } }) {
			user.setSetting(kv[0], kv[1]);
		}
		MockServletContext context = new MockServletContext() {
			@Override
			public Map<String, ? extends ServletRegistration> getServletRegistrations() {
				return Map.of("Sales_ReceiptPrinter", (ServletRegistration) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletRegistration.class },
						(proxy, method, args) -> "getClassName".equals(method.getName()) ? SalesReceiptPrinter.class.getName() : null));
			}
		};
		MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/emailtransaction");
		request.setSession(session);
		request.addHeader("User-Agent", "JUnit");
		request.setAttribute("SessionID", session.getId());
		request.setQueryString("ID=" + rec);
		request.setParameters(TestSupport.form(session, user, "a", "/Sales_ReceiptPrinter.jsp", "ID", rec, "__email", "ada@shop.test", "__trdesc", "Receipt", "__cname", "Ada").getParameterMap());
		page = TestSupport.render(new EmailTransactionServlet(), request, db, user);
		assertTrue(page.contains("Transaction sent to") && page.contains("ada@shop.test"), page);
		String mail = "";
		for (int i = 0; i < 100 && mail.isEmpty(); i++, Thread.sleep(100)) {
			File[] files = work.resolve("mail").toFile().listFiles();
			mail = files == null || files.length == 0 ? "" : Files.readString(files[0].toPath(), StandardCharsets.UTF_8);
		}
		assertTrue(mail.contains("X-Envelope-To: <ada@shop.test>") && mail.contains("reference number " + rec), mail);
		page = render(new EmailTransactionServlet(), "a", "/Sales_ReceiptPrinter.jsp", "ID", rec, "__email", "not-an-address");
		assertTrue(page.contains("Invalid email: not-an-address"), page);
	}

	@Test
	void invoiceTemplateOpensWithoutAQueryString() throws Exception {
		String page = TestSupport.render(new InvoicePrinterServlet(), TestSupport.request(session), db, user);
		assertTrue(page.contains("INVOICE - OF_123456") && page.contains("Save as PDF"), page);
	}

	@Test
	void journalPrintoutShowsRemarksWithAnAmpersand() throws Exception {
		render(new JournalWriteServlet(), "rpMode", "4", "CustomerID", "7701", "Type", "0", "Amount", "30", "Remarks", "fish & chips delivery", "Currency", "1");
		String page = print(new SalesJournalPrinterServlet(), "ID", id(db, "SELECT `ID` FROM `journals` WHERE `Remarks`='fish & chips delivery'"));
		assertTrue(page.contains("<p>  fish &amp; chips delivery</p>"), page);
	}
}
