package unnamed;

import java.util.Map;

public class QueryUtil {

	@SuppressWarnings("rawtypes")
	public static String buildWhere(Map conditions) { return SqlBuilder.payrollScheduledItemsQuery(conditions); }
}
