package unnamed;

import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * Background job that sends the SMS schedules of table `smsschedules` that have fallen due since
 * the last run (every intervalMinutes). A one-off schedule has a ScheduleDateTime and runs once;
 * a frequency schedule lists minutes, hours, days, week days (Sun..Sat) and months (Jan..Dec),
 * '*' meaning every one. A schedule with a ToField sends to each row of its CustomQuery, with the
 * {Field} marks of the message filled from that row.
 */
public class ScheduledSmsTask implements Runnable {

	private final AppConfig config;
	private final int intervalMinutes;
	private final boolean devMode;
	private final PrintStream log;

	public ScheduledSmsTask(AppConfig config, int intervalMinutes, boolean devMode, PrintStream log) {
		this.config = config;
		this.intervalMinutes = intervalMinutes;
		this.devMode = devMode;
		this.log = log == null ? System.out : log;
	}

	@Override
	public void run() {
		UserSession user = new UserSession();
		user.config = config;
		DbConnection db = ApplicationHelper.openConnection(user);
		try {
			QueryResult prefs = db.query("select * from `companypref` where `ConfigID`=1");
			if (prefs.first()) {
				user.setCompanyPrefs(prefs);
			}
			LocalDateTime now = LocalDateTime.now();
			QueryResult due = db.query("select * from `smsschedules` where (`ScheduleDateTime` is not null and `ScheduleDateTime`<=NOW()"
					+ " and `DateTimeLastExecuted` is null) or (`ScheduleDateTime` is null and (`DateTimeLastExecuted` is null"
					+ " or `DateTimeLastExecuted`<=NOW() - INTERVAL " + intervalMinutes + " MINUTE))");
			while (due.next()) {
				try {
					if (due.getString("ScheduleDateTime") == null && !isDue(due, now)) {
						continue;
					}
					send(db, user, due);
					try (PreparedStatement st = db.getConnection().prepareStatement(
							"update `smsschedules` set `DateTimeLastExecuted`=NOW() where `ID`=?")) {
						st.setInt(1, due.getInt("ID"));
						st.executeUpdate();
					}
				} catch (Exception e) {
					report(e);
				}
			}
			due.close();
		} catch (Exception e) {
			report(e);
		} finally {
			db.close();
		}
	}

	/** logs a failed run or schedule: the whole trace in development mode, else its message */
	private void report(Exception e) {
		if (devMode) {
			e.printStackTrace(log);
		} else {
			log.println("ScheduledSmsTask: " + e.getMessage());
		}
	}

	/** true when each frequency field allows the current time, a listed minute falling in the last interval */
	boolean isDue(QueryResult s, LocalDateTime now) {
		for (int back = 0; back < intervalMinutes; back++) {
			if (matches(s, now.minusMinutes(back))) {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(QueryResult s, LocalDateTime now) {
		String dayName = now.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
		String monthName = now.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
		if (!allows(s.getString("Hou"), String.valueOf(now.getHour())) || !allows(s.getString("Day"), String.valueOf(now.getDayOfMonth()))
				|| !allows(s.getString("WeD"), dayName) || !allows(s.getString("Mon"), monthName)) {
			return false;
		}
		String minutes = s.getString("Min");
		if (minutes == null || minutes.trim().isEmpty() || minutes.trim().equals("*")) {
			return true;
		}
		for (String m : minutes.split(",")) {
			int minute = ApplicationHelper.parseIntOrZero(m.trim());
			if (now.getMinute() == minute) {
				return true;
			}
		}
		return false;
	}

	private static boolean allows(String field, String value) {
		if (field == null || field.trim().isEmpty() || field.trim().equals("*")) {
			return true;
		}
		for (String v : field.split(",")) {
			if (v.trim().equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	private void send(DbConnection db, UserSession user, QueryResult s) throws java.sql.SQLException {
		String sender = user.getSetting("SMSSender");
		String message = s.getString("Message");
		String toField = s.getString("ToField");
		if (toField == null || toField.isEmpty()) {
			ApplicationHelper.sendSms(user, s.getString("To").split(","), sender, message, false, false, null);
			return;
		}
		QueryResult rows = db.query(s.getString("CustomQuery"));
		while (rows.next()) {
			String text = message;
			java.sql.ResultSetMetaData meta = rows.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				String name = meta.getColumnLabel(i);
				String value = rows.getString(i);
				text = text.replace("{" + name + "}", value == null ? "" : value);
			}
			ApplicationHelper.sendSms(user, new String[] { rows.getString(toField) }, sender, text, false, false, null);
		}
		rows.close();
	}
}
