package unnamed;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Date helpers, and the periods of a report: the range from start to stop split by the chosen
 * grouping (0 daily, 1 weekly, 2 monthly, 3 quarterly, 4 half-yearly, 5 yearly, 6 the whole
 * range). Each period has a label, a first and last date (yyyy-MM-dd) and the same bounds with
 * times (00:00:00 and 23:59:59). Periods are cut to the range.
 */
public class DateUtils  {

	private final int grouping;
	private final LocalDate start;
	private final LocalDate stop;
	private final String[] labels;
	private final String[] startDates;
	private final String[] stopDates;
	private final String[] startTimes;
	private final String[] endTimes;

	public DateUtils(String startDate, String stopDate, String grouping, DbConnection db) {
		this(startDate, stopDate, parseGrouping(grouping), db);
	}

	public DateUtils(String startDate, String stopDate, int grouping, DbConnection db) {
		this.grouping = grouping < 0 || grouping > 6 ? 0 : grouping;
		LocalDate a = toDate(startDate);
		LocalDate b = toDate(stopDate);
		if (b.isBefore(a)) {
			LocalDate t = a;
			a = b;
			b = t;
		}
		start = a;
		stop = b;
		List<String> l = new ArrayList<>(), s = new ArrayList<>(), e = new ArrayList<>();
		LocalDate from = start;
		while (!from.isAfter(stop)) {
			LocalDate to = periodEnd(from);
			if (to.isAfter(stop)) to = stop;
			l.add(label(from, to));
			s.add(from.toString());
			e.add(to.toString());
			from = to.plusDays(1);
		}
		labels = l.toArray(new String[0]);
		startDates = s.toArray(new String[0]);
		stopDates = e.toArray(new String[0]);
		startTimes = new String[startDates.length];
		endTimes = new String[stopDates.length];
		for (int i = 0; i < startDates.length; i++) {
			startTimes[i] = startDates[i] + " 00:00:00";
			endTimes[i] = stopDates[i] + " 23:59:59";
		}
	}

	private LocalDate periodEnd(LocalDate d) {
		switch (grouping) {
		case 1:
			return d.with(TemporalAdjusters.nextOrSame(java.time.DayOfWeek.SUNDAY));
		case 2:
			return d.with(TemporalAdjusters.lastDayOfMonth());
		case 3:
			return d.withMonth(((d.getMonthValue() - 1) / 3) * 3 + 3).with(TemporalAdjusters.lastDayOfMonth());
		case 4:
			return d.withMonth(d.getMonthValue() <= 6 ? 6 : 12).with(TemporalAdjusters.lastDayOfMonth());
		case 5:
			return d.with(TemporalAdjusters.lastDayOfYear());
		case 6:
			return stop;
		default:
			return d;
		}
	}

	private String label(LocalDate from, LocalDate to) {
		switch (grouping) {
		case 2:
			return from.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH) + " " + from.getYear();
		case 3:
			return "Q" + ((from.getMonthValue() - 1) / 3 + 1) + " " + from.getYear();
		case 4:
			return "H" + (from.getMonthValue() <= 6 ? 1 : 2) + " " + from.getYear();
		case 5:
			return String.valueOf(from.getYear());
		case 0:
			return from.toString();
		default:
			return from + " - " + to;
		}
	}

	public String[] getLabels() { return labels; }
	public String[] getStartDates() { return startDates; }
	public String[] getStopDates() { return stopDates; }
	public String[] getStartTimes() { return startTimes; }
	public String[] getEndTimes() { return endTimes; }

	/** Length in days of one period of the grouping. */
	public long getGroupingDays() {
		switch (grouping) {
		case 1: return 7;
		case 2: return 30;
		case 3: return 91;
		case 4: return 182;
		case 5: return 365;
		case 6: return ChronoUnit.DAYS.between(start, stop) + 1;
		default: return 1;
		}
	}

	/** Number of periods. */
	public int getOptionCount() { return labels.length; }

	/** The periods are computed up front and hold no resources; nothing is left to release. */
	public void close() { }

	public String[] getDates() { return getLabels(); }
	public String[] getDateLabels() { return getLabels(); }
	public String[] getStarts() { return getStartDates(); }
	public String[] getFromDates() { return getStartDates(); }
	public String[] getEndDates() { return getStopDates(); }
	public String[] getEnds() { return getStopDates(); }
	public String[] getStops() { return getStopDates(); }
	public String[] getFromDateTimes() { return getStartTimes(); }
	public String[] getToDateTimes() { return getEndTimes(); }
	public void compute() { close(); }
	public void calculate() { close(); }
	public void process() { close(); }
	public void load() { close(); }
	public void prepare() { close(); }
	public void finish() { close(); }
	public void release() { close(); }

	// ---- static helpers ----

	private static int parseGrouping(String g) {
		try {
			return g == null ? 0 : Integer.parseInt(g.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The date part of "yyyy-MM-dd[ time]"; a value that is no date (e.g. "UTC_DATE()") means today (UTC). */
	static LocalDate toDate(String value) {
		try {
			String v = value.trim();
			return LocalDate.parse(v.length() > 10 ? v.substring(0, 10) : v);
		} catch (Exception e) {
			return LocalDate.now(ZoneOffset.UTC);
		}
	}

	/** True when the second date is after the first one. */
	public static boolean isAfter(String first, String second) {
		return toDate(first).isBefore(toDate(second));
	}

	/** True when the first date is before the second one. */
	public static boolean isBefore(String first, String second) {
		return toDate(first).isBefore(toDate(second));
	}

	/** True when the second date is not after the first one. */
	public static boolean isNotAfter(String first, String second) {
		return !isAfter(first, second);
	}

	public static boolean isSameDate(String first, String second) {
		return toDate(first).isEqual(toDate(second));
	}

	/** The date moved by the given number of days, as yyyy-MM-dd. */
	public static String addDays(String date, int days, DbConnection db) {
		return toDate(date).plusDays(days).toString();
	}

	/** The weekday name of the date, e.g. "Monday". */
	public static String getDayName(String date, DbConnection db) {
		if (date == null || date.trim().isEmpty()) return "";
		return toDate(date).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
	}

	public static boolean isAfterDate(String first, String second) { return isAfter(first, second); }
	public static boolean compareDates(String first, String second) { return isAfter(first, second); }
	public static boolean isSameDay(String first, String second) { return isSameDate(first, second); }
	public static String formatDay(String date, DbConnection db) { return getDayName(date, db); }
	public static String formatDate(String date, DbConnection db) { return getDayName(date, db); }

	public static boolean isFutureDate(String first, String second) { return isAfter(first, second); }
	public static boolean isFuture(String first, String second) { return isAfter(first, second); }
	public static boolean isDateAfter(String first, String second) { return isAfter(first, second); }
	public static DateRange getDateRange(DbConnection db) { return DateRangeFactory.getDateRange(db); }
	public static String formatDisplayDate(String date, DbConnection db) { return getDayName(date, db); }
}
