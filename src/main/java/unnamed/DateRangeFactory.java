package unnamed;

/** The DateRange of the database's today (UTC_DATE()). */
public class DateRangeFactory {

	public static DateRange getDateRange(DbConnection db) {
		QueryResult rs = db.query("SELECT UTC_DATE() as `d`");
		String today = rs.next() ? rs.getString("d") : null;
		rs.release();
		return new DateRange(DateUtils.toDate(today == null ? "" : today));
	}
}
