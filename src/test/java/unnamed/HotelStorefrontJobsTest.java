package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Hotel room types, rooms, bookings, check-in/out, status and usage log; storefronts, shipping costs, gateways and payments. */
public class HotelStorefrontJobsTest {

	static final int UID = 911;
	static final String PASSWORD = "Hotel#911";

	UserSession user;
	DbConnection db;
	MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		user = TestSupport.newUser();
		db = TestSupport.open(user);
		session = new MockHttpSession();
		for (String t : new String[] { "ht_room_type", "ht_rooms", "ht_room_usagelog", "ht_boooking", "storefront_config", "shipping_locations_cost", "online_payments" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `customers` WHERE `ID` IN (9111,9112)");
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`LastName`) VALUES (9111,'Grace','Hopper'),(9112,'Ken','Thompson')");
		TestSupport.createUser(db, UID, PASSWORD, ":35:253:254:255:256:257:258:259:260:261:263:");
		TestSupport.login(session, db, user, UID, PASSWORD);
	}

	int count(String sql) throws Exception {
		QueryResult rs = db.query(sql);
		rs.next();
		return rs.getInt(1);
	}

	String page(ApplicationServlet servlet, String... params) throws Exception {
		return TestSupport.render(servlet, TestSupport.form(session, user, params), db, user);
	}

	int registerType(String name) throws Exception {
		String reply = page(new HotelRoomTypeRegister(), "rpMode", "4", "Name", name, "Description", name + " room");
		return count("SELECT `TypeSN` FROM `ht_room_type` WHERE `Name`='" + name + "'");
	}

	@Test
	void roomTypesAreRegisteredViewedAndEdited() throws Exception {
		int single = registerType("Single");
		int suite = registerType("Suite");
		assertEquals(2, count("SELECT count(*) FROM `ht_room_type`"));
		String view = page(new HotelRoomTypeView(), "rpMode", "1", "Name", "Sui");
		assertTrue(view.contains("Suite room"), view);
		assertFalse(view.contains("Single room"), view);
		page(new HotelRoomTypeEdit(), "rpMode", "5", "TypeSN", String.valueOf(single), "Name", "Single Deluxe", "Description", "bigger");
		QueryResult rs = db.query("SELECT `Name`,`Description` FROM `ht_room_type` WHERE `TypeSN`=" + single);
		rs.next();
		assertEquals("Single Deluxe", rs.getString("Name"));
		assertEquals("bigger", rs.getString("Description"));
		String form = page(new HotelRoomTypeEdit(), "TypeSN", String.valueOf(suite));
		assertTrue(form.contains("Suite room"), form);
	}

	@Test
	void aRoomTypeWithoutNameIsRefused() throws Exception {
		String reply = page(new HotelRoomTypeRegister(), "rpMode", "4", "Name", "", "Description", "none");
		assertEquals(0, count("SELECT count(*) FROM `ht_room_type`"));
		assertTrue(reply.contains("Name not provided"), reply);
	}

	@Test
	void roomsAreRegisteredFromAListEditedAndViewed() throws Exception {
		int type = registerType("Double");
		page(new RoomRegisterServlet(), "rpMode", "4", "TypeNo", String.valueOf(type), "RoomCodes", "101,102");
		assertEquals(2, count("SELECT count(*) FROM `ht_rooms` WHERE `TypeNo`=" + type));
		page(new RoomEditServlet(), "rpMode", "5", "RoomCode", "102", "TypeNo", String.valueOf(type), "Condition", "leaking tap", "Status", "0");
		QueryResult rs = db.query("SELECT `Status`,`Condition` FROM `ht_rooms` WHERE `RoomCode`='102'");
		rs.next();
		assertEquals(0, rs.getInt("Status"));
		assertEquals("leaking tap", rs.getString("Condition"));
		String form = page(new RoomEditServlet(), "RoomCode", "102");
		assertTrue(form.contains("leaking tap"), form);
		String view = page(new HotelRoomViewServlet(), "rpMode", "1");
		assertTrue(view.contains("101") && view.contains("leaking tap"), view);
		String status = page(new HotelRoomStatusServlet2());
		assertTrue(status.contains("<h3>101</h3>"), status);
		assertFalse(status.contains("<h3>102</h3>"), status);
	}

	@Test
	void aRoomWithoutCodeIsRefused() throws Exception {
		int type = registerType("Double");
		String reply = page(new RoomRegisterServlet(), "rpMode", "4", "TypeNo", String.valueOf(type), "RoomCodes", "");
		assertEquals(0, count("SELECT count(*) FROM `ht_rooms`"));
		assertTrue(reply.contains("Room-Code not provided"), reply);
	}

	@Test
	void checkInOutCleanAndTheUsageLog() throws Exception {
		int type = registerType("Twin");
		page(new RoomRegisterServlet(), "rpMode", "4", "TypeNo", String.valueOf(type), "RoomCodes", "201,202");
		page(new RoomCheckInOutServlet(), "rpMode", "4", "action", "0", "RoomCode", "201", "CustomerID", "9111");
		page(new RoomCheckInOutServlet(), "rpMode", "4", "action", "0", "RoomCode", "202", "CustomerID", "9112");
		QueryResult rs = db.query("SELECT `UsageStatus`,`CurrentCustomerID` FROM `ht_rooms` WHERE `RoomCode`='201'");
		rs.next();
		assertEquals(2, rs.getInt("UsageStatus"));
		assertEquals(9111, rs.getInt("CurrentCustomerID"));
		page(new RoomCheckInOutServlet(), "rpMode", "4", "action", "1", "RoomCode", "201", "CustomerID", "9111");
		assertEquals(3, count("SELECT `UsageStatus` FROM `ht_rooms` WHERE `RoomCode`='201'"));
		page(new RoomCheckInOutServlet(), "rpMode", "4", "action", "3", "RoomCode", "201");
		assertEquals(1, count("SELECT `UsageStatus` FROM `ht_rooms` WHERE `RoomCode`='201'"));
		assertEquals(3, count("SELECT count(*) FROM `ht_room_usagelog`"));

		String log = page(new RoomUsageViewServlet(), "rpMode", "1", "RoomCode", "201");
		assertTrue(log.contains("Check-Out") && log.contains("Grace Hopper"), log);
		assertFalse(log.contains("Ken Thompson"), log);
		String json = page(new RoomUsageViewServlet(), "rpMode", "3", "Action", "0");
		assertTrue(json.contains("\"recordcount\":\"2\""), json);
	}

	@Test
	void aBookingIsRegistered() throws Exception {
		page(new HotelBookingRegister(), "rpMode", "4", "Name", "Smith party", "Description", "two nights");
		page(new HotelBookingRegister(), "rpMode", "4", "Name", "Jones party", "Description", "one night");
		assertEquals(2, count("SELECT count(*) FROM `ht_boooking`"));
		String reply = page(new HotelBookingRegister(), "rpMode", "4", "Name", "");
		assertEquals(2, count("SELECT count(*) FROM `ht_boooking`"));
		assertTrue(reply.contains("Name not provided"), reply);
	}

	String createStore(String location, String userId, String name) throws Exception {
		return page(new StorefrontCreateServlet(), "rpMode", "4", "LocationID", location, "s_UserID", userId, "s_StoreName", name,
				"s_ItemDisplayType", "2", "s_ShowItemPrice", "1", "s_ItemsPerPage", "20", "s_ContactEmail", "shop@example.com");
	}

	@Test
	void storefrontsAreCreatedViewedEditedAndDeleted() throws Exception {
		db.execute("DELETE FROM `off_locations` WHERE `ID`=2");
		db.execute("INSERT INTO `off_locations` (`ID`,`Name`) VALUES (2,'Branch')");
		TestSupport.createUser(db, 9113, "x", ":1:");
		db.execute("UPDATE `staff` SET `LocationID`=2 WHERE `ID`=9113");
		String reply = createStore("1", String.valueOf(UID), "Main Shop");
		createStore("2", "9113", "Branch Shop");
		assertEquals(2, count("SELECT count(*) FROM `storefront_config`"), reply);
		assertEquals(1, count("SELECT `s_ShowItemPrice` FROM `storefront_config` WHERE `s_configid`=1"));

		String view = page(new StoreFrontViewServlet());
		assertTrue(view.contains("Main Shop") && view.contains("Branch Shop"), view);

		page(new StoreFrontEditServlet(), "rpMode", "5", "ID", "1", "s_UserID", String.valueOf(UID), "s_StoreName", "Main Store", "s_ItemsPerPage", "30");
		QueryResult rs = db.query("SELECT `s_StoreName`,`s_ItemsPerPage` FROM `storefront_config` WHERE `s_configid`=1");
		rs.next();
		assertEquals("Main Store", rs.getString("s_StoreName"));
		assertEquals(30, rs.getInt("s_ItemsPerPage"));

		page(new StorefrontDeleteServlet(), "rpMode", "4", "ID", "2", "revertjournal", "1");
		assertEquals(0, count("SELECT count(*) FROM `storefront_config` WHERE `s_configid`=2"));
		assertEquals(1, count("SELECT count(*) FROM `storefront_config`"));
	}

	@Test
	void aSecondStorefrontForALocationOrAUserOfAnotherLocationIsRefused() throws Exception {
		createStore("1", String.valueOf(UID), "Main Shop");
		String reply = createStore("1", String.valueOf(UID), "Again");
		assertTrue(reply.contains("already exist"), reply);
		reply = createStore("3", String.valueOf(UID), "Elsewhere");
		assertTrue(reply.contains("must belong to"), reply);
		assertEquals(1, count("SELECT count(*) FROM `storefront_config`"));
	}

	@Test
	void shippingLocationCostsAreAddedViewedAndEdited() throws Exception {
		page(new SLocationCreateServlet(), "rpMode", "4", "LocationID", "1", "Name", "Downtown", "Cost", "15");
		page(new SLocationCreateServlet(), "rpMode", "4", "LocationID", "1", "Name", "Airport", "Cost", "40");
		String reply = page(new SLocationCreateServlet(), "rpMode", "4", "LocationID", "1", "Name", "", "Cost", "5");
		assertTrue(reply.contains("not provided"), reply);
		assertEquals(2, count("SELECT count(*) FROM `shipping_locations_cost`"));
		int sn = count("SELECT `SN` FROM `shipping_locations_cost` WHERE `Name`='Airport'");
		page(new ShippingLocationCostEditServlet(), "rpMode", "5", "SN", String.valueOf(sn), "LocationID", "1", "Name", "Airport T2", "Cost", "45", "Status", "1");
		assertEquals(45, count("SELECT `Cost` FROM `shipping_locations_cost` WHERE `SN`=" + sn));
		String view = page(new ShippingLocationCostViewServlet(), "rpMode", "1", "Name", "Airport");
		assertTrue(view.contains("Airport T2") && !view.contains("Downtown"), view);
		String filter = page(new ShippingLocationCostViewServlet());
		assertTrue(filter.contains("name=\"Name\""), filter);
	}

	@Test
	void theShippingLocationCostListShowsEachRecordsIdAndANameWithAnAmpersandAsText() throws Exception {
		page(new SLocationCreateServlet(), "rpMode", "4", "LocationID", "1", "Name", "Bus & Rail Station", "Cost", "20");
		int sn = count("SELECT `SN` FROM `shipping_locations_cost` WHERE `Name`='Bus & Rail Station'");
		String view = page(new ShippingLocationCostViewServlet(), "rpMode", "1", "Name", "Station");
		assertTrue(view.contains("<td>" + sn + "<a href=\"SF_SLocationEdit.jsp?_durl=1&SN=" + sn + "\""), view);
		assertTrue(view.contains("<td>Bus &amp; Rail Station</td>"), view);
	}

	@Test
	void paymentGatewaysAreListedAndEdited() throws Exception {
		page(new PaymentGatewayEditServlet(), "rpMode", "5", "Gw_No", "3", "Status", "1", "Name", "Paystack Cards", "SKey", "sk", "PKey", "pk", "Desc", "cards", "Instruction", "pay by card");
		QueryResult rs = db.query("SELECT `Status`,`Name`,`SKey` FROM `payment_gateways` WHERE `Gw_No`=3");
		rs.next();
		assertEquals(1, rs.getInt("Status"));
		assertEquals("Paystack Cards", rs.getString("Name"));
		String list = page(new PaymentGatewayListServlet());
		assertTrue(list.contains("Bank Transfer") && list.contains("Paystack Cards"), list);
	}

	@Test
	void aGatewayNameWithAnAmpersandIsListedAsTextAndItsInstructionsAsMarkup() throws Exception {
		try {
			page(new PaymentGatewayEditServlet(), "rpMode", "5", "Gw_No", "4", "Status", "1", "Name", "Cards & Wallets", "SKey", "", "PKey", "",
					"Desc", "O'Neil's cards", "Instruction", "<p>Pay by card</p>");
			String list = page(new PaymentGatewayListServlet());
			assertTrue(list.contains("<td>Cards &amp; Wallets</td>") && list.contains("<td>O&#39;Neil&#39;s cards</td>"), list);
			assertTrue(list.contains("<td><p>Pay by card</p></td>"), list);
		} finally {
			db.execute("UPDATE `payment_gateways` SET `Status`=0, `Name`='Flutterwave', `Desc`='', `Instruction`='' WHERE `Gw_No`=4");
		}
	}

	@Test
	void aBankPaymentIsMarkedPaidOnce() throws Exception {
		db.execute("INSERT INTO `online_payments` (`SN`,`Status`,`LocationID`,`CustomerID`,`Amount`,`Currency`,`gw_no`) VALUES (71,0,1,9111,250,'USD',1),(72,0,1,9112,90,'USD',3)");
		String form = page(new MarkPaidServlet(), "on", "71");
		assertTrue(form.contains("gw_txid"), form);
		page(new MarkPaidServlet(), "rpMode", "5", "on", "71", "lid", "1", "gw_txid", "TLR-55", "gw_message", "teller");
		QueryResult rs = db.query("SELECT `Status`,`gw_status`,`gw_txid` FROM `online_payments` WHERE `SN`=71");
		rs.next();
		assertEquals(1, rs.getInt("Status"));
		assertEquals("TLR-55", rs.getString("gw_txid"));
		String again = page(new MarkPaidServlet(), "rpMode", "5", "on", "71", "lid", "1", "gw_txid", "X", "gw_message", "");
		assertTrue(again.contains("Could not update record"), again);
		String card = page(new MarkPaidServlet(), "on", "72");
		assertTrue(card.contains("not found"), card);
		assertEquals(0, count("SELECT `Status` FROM `online_payments` WHERE `SN`=72"));
	}

	@Test
	void aBankPaymentWithAnApostropheInItsNoteIsMarkedPaid() throws Exception {
		db.execute("INSERT INTO `online_payments` (`SN`,`Status`,`LocationID`,`CustomerID`,`Amount`,`Currency`,`gw_no`) VALUES (73,0,1,9113,120,'USD',1)");
		page(new MarkPaidServlet(), "rpMode", "5", "on", "73", "lid", "1", "gw_txid", "TLR-73", "gw_message", "paid at O'Hare branch");
		QueryResult rs = db.query("SELECT `Status`,`gw_message` FROM `online_payments` WHERE `SN`=73");
		rs.next();
		assertEquals(1, rs.getInt("Status"));
		assertEquals("paid at O'Hare branch", rs.getString("gw_message"));
	}

	@Test
	void theRoomTypeViewKeepsToThePickedLocation() throws Exception {
		user.setSetting("MultiOfficeLocation", "1");
		page(new HotelRoomTypeRegister(), "rpMode", "4", "Name", "Lagos Suite", "LocationID", "1");
		page(new HotelRoomTypeRegister(), "rpMode", "4", "Name", "Abuja Suite", "LocationID", "2");
		String json = page(new HotelRoomTypeView(), "rpMode", "3", "LocationID", "2");
		assertTrue(json.contains("Abuja Suite") && !json.contains("Lagos Suite"), json);
	}

	@Test
	void aBookingKeepsItsCustomerAndStatus() throws Exception {
		String reply = page(new HotelBookingRegister(), "rpMode", "4", "CustomerID", "9111", "BookingStatus", "1", "Name", "Hopper party", "Description", "two nights");
		assertEquals(1, count("SELECT count(*) FROM `ht_boooking` WHERE `Name`='Hopper party' AND `CustomerID`=9111 AND `Status`=1"), reply);
	}

	@Test
	void aBookingWhoseNameHoldsAnApostropheIsRegistered() throws Exception {
		String reply = page(new HotelBookingRegister(), "rpMode", "4", "Name", "O'Brien party", "Description", "Ann's two nights");
		assertEquals(1, count("SELECT count(*) FROM `ht_boooking` WHERE `Name`='O''Brien party' AND `Description`='Ann''s two nights'"), reply);
	}

	@Test
	void theRoomButtonsOfARoomWhoseCodeHoldsAnApostropheKeepTheirHandlers() throws Exception {
		int type = registerType("Twin");
		db.execute("INSERT INTO `ht_rooms` (`RoomCode`,`TypeNo`,`Status`,`UsageStatus`) VALUES ('King''s 1'," + type + ",1,3)");
		String status = page(new HotelRoomStatusServlet2());
		assertTrue(status.contains(".domarkascleand(this,'King\\&#39;s 1')"), status);
	}

	@Test
	void theRoomTypeListInXmlAndJsonKeepsANameAndDescriptionWithAnAmpersand() throws Exception {
		page(new HotelRoomTypeRegister(), "rpMode", "4", "Name", "Bed & Breakfast", "Description", "Tea & toast");
		String xml = page(new HotelRoomTypeView(), "rpMode", "2");
		assertTrue(xml.contains("Name=\"Bed &amp; Breakfast\""), xml);
		String json = page(new HotelRoomTypeView(), "rpMode", "3");
		assertTrue(json.contains("\"Description\":\"Tea & toast\""), json);
	}

	@Test
	void theRoomListInXmlKeepsATypeNameWithAnAmpersand() throws Exception {
		int type = registerType("Bed & Breakfast");
		page(new RoomRegisterServlet(), "rpMode", "4", "TypeNo", String.valueOf(type), "RoomCodes", "301");
		String xml = page(new HotelRoomViewServlet(), "rpMode", "2");
		assertTrue(xml.contains("RoomCode=\"301\"") && xml.contains("Name=\"Bed &amp; Breakfast\""), xml);
	}

	@Test
	void roomCodesListedWithSpacesAfterTheCommasAreStoredWithoutThem() throws Exception {
		int type = registerType("Twin");
		page(new RoomRegisterServlet(), "rpMode", "4", "TypeNo", String.valueOf(type), "RoomCodes", "401, 402");
		assertEquals(1, count("SELECT count(*) FROM `ht_rooms` WHERE `RoomCode`='402'"));
		assertEquals(2, count("SELECT count(*) FROM `ht_rooms` WHERE `RoomCode` IN ('401','402')"));
	}

	@Test
	void aRoomWhoseCodeHoldsAnApostropheIsCheckedInAndCheckedOutWithTheOthers() throws Exception {
		int type = registerType("Twin");
		db.execute("UPDATE `ht_room_type` SET `LocationID`=" + user.getLocationId() + " WHERE `TypeSN`=" + type);
		db.execute("INSERT INTO `ht_rooms` (`RoomCode`,`TypeNo`,`Status`,`UsageStatus`) VALUES ('King''s 2'," + type + ",1,1)");
		page(new RoomCheckInOutServlet(), "rpMode", "4", "action", "0", "RoomCode", "King's 2", "CustomerID", "9111");
		assertEquals(9111, count("SELECT `CurrentCustomerID` FROM `ht_rooms` WHERE `RoomCode`='King''s 2' AND `UsageStatus`=2"));
		page(new RoomCheckInOutServlet(), "rpMode", "4", "action", "2");
		assertEquals(3, count("SELECT `UsageStatus` FROM `ht_rooms` WHERE `RoomCode`='King''s 2'"));
		assertEquals(2, count("SELECT count(*) FROM `ht_room_usagelog` WHERE `RoomCode`='King''s 2' AND `CustomerID`=9111"));
	}

	@Test
	void aRoomWhoseCodeHoldsAnApostropheIsEdited() throws Exception {
		int type = registerType("Twin");
		db.execute("INSERT INTO `ht_rooms` (`RoomCode`,`TypeNo`,`Status`,`UsageStatus`) VALUES ('Queen''s 1'," + type + ",1,1)");
		page(new RoomEditServlet(), "rpMode", "5", "RoomCode", "Queen's 1", "TypeNo", String.valueOf(type), "Condition", "door won't lock", "Status", "0");
		assertEquals(1, count("SELECT count(*) FROM `ht_rooms` WHERE `RoomCode`='Queen''s 1' AND `Condition`='door won''t lock' AND `Status`=0"));
	}

	@Test
	void theUsageLogKeepsARoomTypeAndCustomerNameWithAnAmpersand() throws Exception {
		int type = registerType("Bed & Breakfast");
		db.execute("UPDATE `customers` SET `LastName`='Hopper & Sons' WHERE `ID`=9111");
		page(new RoomRegisterServlet(), "rpMode", "4", "TypeNo", String.valueOf(type), "RoomCodes", "501");
		page(new RoomCheckInOutServlet(), "rpMode", "4", "action", "0", "RoomCode", "501", "CustomerID", "9111");
		String xml = page(new RoomUsageViewServlet(), "rpMode", "2");
		assertTrue(xml.contains("RoomName=\"Bed &amp; Breakfast\""), xml);
		String html = page(new RoomUsageViewServlet(), "rpMode", "1");
		assertTrue(html.contains("501 : Bed &amp; Breakfast") && html.contains("Grace Hopper &amp; Sons"), html);
	}

	@Test
	void aShippingLocationWhoseNameHoldsAnApostropheIsAdded() throws Exception {
		page(new SLocationCreateServlet(), "rpMode", "4", "LocationID", "1", "Name", "St John's Wood", "Cost", "25");
		assertEquals(25, count("SELECT `Cost` FROM `shipping_locations_cost` WHERE `Name`='St John''s Wood'"));
	}

	@Test
	void aStoreNamedWithAnAmpersandAndApostropheIsListedAndItsLogoShownAsWritten() throws Exception {
		page(new StorefrontCreateServlet(), "rpMode", "4", "LocationID", "1", "s_UserID", String.valueOf(UID), "s_StoreName", "Tom & Jerry's",
				"s_Logo", "jerry's.png", "s_ContactEmail", "shop@example.com");
		String view = page(new StoreFrontViewServlet());
		assertTrue(view.contains("<td>Tom &amp; Jerry&#39;s</td>"), view);
		String form = page(new StoreFrontEditServlet(), "ID", "1");
		assertTrue(form.contains("<img src='res/img/items/jerry&#39;s.png'"), form);
	}
}
