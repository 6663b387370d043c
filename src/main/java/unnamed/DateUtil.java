package unnamed;

/** DateUtils under the name the accounting statements use. */
public class DateUtil extends DateUtils {

	public DateUtil(String startDate, String stopDate, int grouping, DbConnection db) {
		super(startDate, stopDate, grouping, db);
	}

	/** The date moved by the given number of days, as yyyy-MM-dd. */
	public static String shiftDate(String date, int days, DbConnection db) { return addDays(date, days, db); }
	public static String _AS_(String date, int days, DbConnection db) { return addDays(date, days, db); }
	public static boolean _AS_after(String first, String second) { return isBefore(first, second); }
}
