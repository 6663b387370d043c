package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Hotel room types, rooms, bookings, check-in/out, status and usage log. */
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
		for (String t : new String[] { "ht_room_type", "ht_rooms", "ht_room_usagelog", "ht_boooking" }) {
			db.execute("DELETE FROM `" + t + "`");
		}
		db.execute("DELETE FROM `customers` WHERE `ID` IN (9111,9112)");
		db.execute("INSERT INTO `customers` (`ID`,`FirstName`,`LastName`) VALUES (9111,'Grace','Hopper'),(9112,'Ken','Thompson')");
		TestSupport.createUser(db, UID, PASSWORD, ":35:257:258:259:260:261:263:");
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
}
