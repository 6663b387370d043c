package unnamed;

/** DateUtils under the name the cash book uses. */
public class DateTimeUtils extends DateUtil {

	public DateTimeUtils(String startDate, String stopDate, int grouping, DbConnection db) {
		super(startDate, stopDate, grouping, db);
	}
}
