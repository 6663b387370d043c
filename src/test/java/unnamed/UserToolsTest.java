package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;

/** A saved query kept as a home-page gadget shows its rows; a memo's attachment is downloaded by its receiver. */
public class UserToolsTest {

	static final int UID = 2525;
	static final int OTHER = 2526;
	static final String PASSWORD = "Tools#2525";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		TestSupport.createUser(db, UID, PASSWORD, ":4:5:46:");
		TestSupport.createUser(db, OTHER, PASSWORD, ":46:");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	@Test
	void aSavedQueryKeptAsAGadgetListsItsRows() throws Exception {
		db.execute("DELETE FROM `customquery` WHERE `UID`=" + UID);
		db.execute("DELETE FROM `customers` WHERE `ID` IN (25101,25102) OR `UserID`=" + UID);
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`LastName`,`CurrentBal`,`UserID`) VALUES (25101,'Ada','Obi',1500.50," + UID + "),(25102,'Ben','Eze',200," + UID + ")");
		ApplicationServlet query = AdministrationJobsTest.named(new CustomerViewQueryServlet(), "Cust_View_Query");
		// the choice form: its hidden run=1, the ticked columns, the filter and "Save as" a Dash Board Gadget
		TestSupport.render(query, TestSupport.form(session, user, "run", "1", "Fields[]", "CustName", "Fields[]", "CurrentBal",
				"op_CurrentBal", ">", "val_CurrentBal", "0", "SaveQuery", "1", "Description", "Balances due", "Type", "1"), db, user);
		String home = TestSupport.render(new HomeServlet(), TestSupport.request(session, "_noUI", "1"), db, user);
		Matcher gadget = Pattern.compile("'Cust_View_Query\\?([^']*)'").matcher(home);
		assertTrue(gadget.find(), home);
		MockHttpServletRequest request = TestSupport.request(session);
		for (String pair : gadget.group(1).split("&")) {
			request.addParameter(pair.split("=")[0], pair.split("=")[1]);
		}
		String page = TestSupport.render(query, request, db, user);
		assertTrue(page.contains("<td>Ada Obi</td><td>1,500.50</td>") && page.contains("<td>Ben Eze</td><td>200.00</td>"), page);
		assertTrue(page.contains("<td>1,700.50</td>"), page);
	}

	@Test
	void aMemosAttachmentIsDownloadedByItsReceiver(@TempDir Path res) throws Exception {
		// ClientRes/ (ClientResPath, as ComposeMemoServlet and the download read it) and the uploads' tmp/ in a folder JUnit removes
		String resPath = TestSupport.CONFIG.getProperty("ClientResPath");
		user.config.setProperty("ClientResPath", res.toString());
		user.appPath = res.toString();
		try {
			db.execute("DELETE FROM `message` WHERE `SenderID`=" + UID);
			db.execute("DELETE FROM `messagesent` WHERE `SenderID`=" + UID);
			db.execute("DELETE FROM `notificationqueue` WHERE `UserID` IN (" + UID + "," + OTHER + ")");
			MockHttpServletRequest send = TestSupport.form(session, user, "rpMode", "4", "RID", "" + OTHER, "Subject", "Price list", "body", "<p>Prices attached</p>");
			send.setContentType("multipart/form-data; boundary=x");
			send.addPart(new MockPart("attach[]", "prices.txt", "Rice 45.00\n".getBytes(StandardCharsets.UTF_8)));
			String reply = TestSupport.render(new ComposeMemoServlet(), send, db, user);

			UserSession other = TestSupport.newUser();
			DbConnection otherDb = TestSupport.open(other);
			MockHttpSession os = new MockHttpSession();
			TestSupport.login(os, otherDb, other, OTHER, PASSWORD);
			QueryResult rs = otherDb.query("SELECT `ID` FROM `message` WHERE `ReceiverID`=" + OTHER + " AND `SenderID`=" + UID);
			assertTrue(rs.next(), reply);
			String memo = TestSupport.render(new InboxDetailsServlet(), TestSupport.form(os, other, "ID", rs.getString("ID")), otherDb, other);
			Matcher link = Pattern.compile("download\\.jsp\\?_durl=1&ID=([^\"]+)\"").matcher(memo);
			assertTrue(link.find(), memo);
			MockHttpServletResponse file = new MockHttpServletResponse();
			new ClientResDownloadServlet().renderPage(TestSupport.request(os, "_durl", "1", "ID", URLDecoder.decode(link.group(1), StandardCharsets.UTF_8)), file, otherDb, other);
			assertEquals("Rice 45.00\n", file.getContentAsString());

			Files.writeString(res.resolve("x"), "beside ClientRes");
			file = new MockHttpServletResponse();
			new ClientResDownloadServlet().renderPage(TestSupport.request(os, "ID", "../x"), file, otherDb, other);
			assertEquals(404, file.getStatus());
			assertEquals("", file.getContentAsString());
		} finally {
			user.config.setProperty("ClientResPath", resPath);
		}
	}

	@Test
	void aGadgetWhoseDescriptionHoldsQuotesKeepsTheHomeScriptWhole() throws Exception {
		db.execute("DELETE FROM `customquery` WHERE `UID`=" + UID);
		db.execute("INSERT INTO `customquery` (`UID`,`DS`,`Type`,`ModulePath`,`Description`) VALUES (" + UID + ",0,1,'Cust_View_Query?run=1','Balances of the \"Main\" shop')");
		String home = TestSupport.render(new HomeServlet(), TestSupport.request(session, "_noUI", "1"), db, user);
		assertTrue(home.contains("\"Balances of the \\\"Main\\\" shop\""), home);
	}
}
