package unnamed;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

/** Today and the bounds (yyyy-MM-dd) of the week (Monday to Sunday), month, quarter and year it lies in. */
public class DateRange {

	public String today;
	public String weekStart;
	public String weekEnd;
	public String monthStart;
	public String monthEnd;
	public String quarterStart;
	public String quarterEnd;
	public String yearStart;
	public String yearEnd;

	public DateRange(LocalDate d) {
		today = d.toString();
		weekStart = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString();
		weekEnd = d.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).toString();
		monthStart = d.withDayOfMonth(1).toString();
		monthEnd = d.with(TemporalAdjusters.lastDayOfMonth()).toString();
		LocalDate q = d.withMonth(((d.getMonthValue() - 1) / 3) * 3 + 1).withDayOfMonth(1);
		quarterStart = q.toString();
		quarterEnd = q.plusMonths(2).with(TemporalAdjusters.lastDayOfMonth()).toString();
		yearStart = d.withDayOfYear(1).toString();
		yearEnd = d.with(TemporalAdjusters.lastDayOfYear()).toString();
	}
}
