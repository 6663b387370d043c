package unnamed;

import java.util.Map;

/**
 * Builds the parts of SELECT statements that follow "SELECT " (columns, FROM and WHERE) for the
 * callers' filter maps. Filter values that are ids go in as numbers.
 */
public class SqlBuilder {

	private static long id(Object value) {
		return Long.parseLong(String.valueOf(value).trim());
	}

	/** expense sub-categories with the name of their category; callers append "and ..." filters */
	public static String expenseCategoryQuery() {
		return " `expense_subcategory`.`ID`, `expense_subcategory`.`Name`, `expense_subcategory`.`CategoryID`,"
				+ " `expense_category`.`Name` as `Category`"
				+ " FROM `expense_subcategory`, `expense_category`"
				+ " WHERE `expense_subcategory`.`CategoryID`=`expense_category`.`ID` ";
	}

	/**
	 * Warehouses with the name of their office location, filtered by the LocationID and
	 * WareHouseEnabled entries of conditions when they are given.
	 */
	@SuppressWarnings("rawtypes")
	public static String buildWarehouseQuery(Map conditions) {
		StringBuilder sql = new StringBuilder(" `warehouses`.`ID`, `warehouses`.`Name`, `off_locations`.`Name` as `OfficeLocation`"
				+ " FROM `warehouses` LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " WHERE 1=1");
		if (conditions.get("LocationID") != null) {
			sql.append(" AND `warehouses`.`LocationID`=").append(id(conditions.get("LocationID")));
		}
		if (conditions.get("WareHouseEnabled") != null) {
			sql.append(" AND `warehouses`.`Enabled`=").append(id(conditions.get("WareHouseEnabled")));
		}
		return sql.toString();
	}

	/** the `users` row of the map's UID with its `staff` row (names, contact, department, level, location) */
	@SuppressWarnings("rawtypes")
	public static String buildQuery(Map conditions) {
		return " `users`.*, `staff`.`Title`, `staff`.`FirstName`, `staff`.`LastName`, `staff`.`ExMail`, `staff`.`MobileNumber`,"
				+ " `staff`.`Designation`, `staff`.`Photo`, `staff`.`DeptID`, `staff`.`Level`, `staff`.`LocationID`"
				+ " FROM `users` LEFT JOIN `staff` ON `staff`.`ID`=`users`.`StaffID`"
				+ " WHERE `users`.`UID`=" + id(conditions.get("UID"));
	}

	/**
	 * Menu entries of the modules in the given schema: each sub-module's link with its group and
	 * its menu; callers add "and `modules`.`ID` in (...)" and the order.
	 */
	public static String menuQuery(String schemaName) {
		String s = "`" + schemaName + "`.";
		return " `modules_sub`.`ID` as `SMID`, `modules_sub`.`URL`, `modules_sub`.`Label`, `modules_sub`.`Title`, `modules_sub`.`Target`,"
				+ " `modules_sub`.`Icon`, `modules_sub`.`AllowMultiple`, `modules_sub`.`GroupLabel`, `modules_sub`.`GroupIcon`,"
				+ " `modules_sub`.`GroupDisplayOrder`, `modules_sub`.`DisplayOrder`,"
				+ " `modulemenu`.`MenuLabel` as `GroupMenuLabel`, `modulemenu`.`MenuIcon`"
				+ " FROM " + s + "`modules_sub` JOIN " + s + "`modules` ON `modules`.`ID`=`modules_sub`.`ModuleID`"
				+ " JOIN " + s + "`modulemenu` ON `modulemenu`.`ID`=`modules`.`MenuID`"
				+ " WHERE 1=1";
	}

	/** product stock rows (ID, UnitsInStock, Measure) as stocksFromWhere selects them */
	@SuppressWarnings("rawtypes")
	public static String buildWhere(Map conditions) {
		return " `stocks`.`ID`, `stocks`.`UnitsInStock`, `products`.`Measure`" + stocksFromWhere(conditions);
	}

	/** the FROM and WHERE of buildWhere, for callers that name the columns (prices, currency) themselves */
	@SuppressWarnings("rawtypes")
	public static String buildFromWhere(Map conditions) {
		return " `stocks`.`ID`, `stocks`.`UnitsInStock`, `stocks`.`SellingPrice`, `stocks`.`Currency`, `products`.`Measure`"
				+ stocksFromWhere(conditions);
	}

	/**
	 * Product stocks in the warehouses of LocationID, changed since LastUpdate when it is given,
	 * and open to AllowedUserID when it is given.
	 */
	@SuppressWarnings("rawtypes")
	private static String stocksFromWhere(Map conditions) {
		StringBuilder sql = new StringBuilder(" FROM `stocks` JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ " WHERE `warehouses`.`LocationID`=" + id(conditions.get("LocationID")));
		if (conditions.get("LastUpdate") != null) {
			sql.append(" AND `stocks`.`LastUpdate`>='").append(String.valueOf(conditions.get("LastUpdate")).replace("'", "''")).append("'");
		}
		if (conditions.get("AllowedUserID") != null) {
			sql.append(" AND (`warehouses`.`UserIDS` is null or concat(',',`warehouses`.`UserIDS`,',') like '%,")
					.append(id(conditions.get("AllowedUserID"))).append(",%')");
		}
		return sql.toString();
	}

	/** budgets shown on the dashboard; callers add "and ..." filters */
	public static String budgetFromClause() {
		return " `budgets`.* FROM `budgets` WHERE 1=1";
	}

	private static String text(Object value) {
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
	}

	private static boolean given(Object value) {
		return value != null && !String.valueOf(value).trim().isEmpty();
	}

	/** 1 while the row's date lies within the limit of days (a setting; no limit when blank or 0) */
	private static String editable(String table, String dateColumn, String limit) {
		int days = 0;
		try {
			days = Integer.parseInt(String.valueOf(limit).trim());
		} catch (NumberFormatException e) {
			days = 0;
		}
		return days > 0 ? "(DATEDIFF(UTC_DATE(), `" + table + "`.`" + dateColumn + "`) <= " + days + ")" : "1";
	}

	/**
	 * The WHERE of the finance lists: ids and states as numbers, IDs and LocationIDs as lists of
	 * numbers, texts as contains, startDate/stopDate on the DateObject column (dateColumn when not
	 * given), Editable within the limit, orderby newest first.
	 */
	@SuppressWarnings("rawtypes")
	private static String financeWhere(String table, String dateColumn, String limit, Map c) {
		String t = "`" + table + "`.";
		StringBuilder sql = new StringBuilder(" WHERE 1=1");
		for (String key : new String[] { "ID", "UserID", "LocationID", "Approved", "FundFrom", "CategoryID", "SubCategoryID",
				"BankAccID", "Currency", "Type", "RegBy" }) {
			if (given(c.get(key))) {
				sql.append(" AND ").append(t).append('`').append(key).append("`=").append(id(c.get(key)));
			}
		}
		for (String[] list : new String[][] { { "IDs", "ID" }, { "LocationIDs", "LocationID" } }) {
			if (given(c.get(list[0]))) {
				StringBuilder ids = new StringBuilder();
				for (String v : String.valueOf(c.get(list[0])).split(",")) {
					if (!v.trim().isEmpty()) {
						ids.append(ids.length() > 0 ? "," : "").append(id(v));
					}
				}
				if (ids.length() > 0) {
					sql.append(" AND ").append(t).append('`').append(list[1]).append("` in (").append(ids).append(")");
				}
			}
		}
		for (String key : new String[] { "Beneficiary", "Purpose", "Notes", "Depositor", "RefNo" }) {
			if (given(c.get(key))) {
				sql.append(" AND ").append(t).append('`').append(key).append("` LIKE ")
						.append(text("%" + String.valueOf(c.get(key)).trim() + "%"));
			}
		}
		String dateObject = given(c.get("DateObject")) ? String.valueOf(c.get("DateObject")) : dateColumn;
		if (dateObject.matches("\\w+")) {
			if (given(c.get("startDate"))) {
				sql.append(" AND ").append(t).append('`').append(dateObject).append("`>=").append(text(c.get("startDate")));
			}
			if (given(c.get("stopDate"))) {
				sql.append(" AND ").append(t).append('`').append(dateObject).append("`<=").append(text(c.get("stopDate") + " 23:59:59"));
			}
		}
		if (given(c.get("Editable"))) {
			sql.append(" AND ").append(editable(table, "DateTimeRegistered".equals(dateColumn) ? dateColumn : "DateTime", limit));
		}
		if (given(c.get("orderby"))) {
			sql.append(" ORDER BY ").append(t).append("`ID` DESC");
		}
		return sql.toString();
	}

	/** expenses with their category, sub-category and office names and whether they are still editable */
	@SuppressWarnings("rawtypes")
	public static String expenseQuery(String limit, Map conditions) {
		return " `expensies`.*, (SELECT `Name` FROM `expense_category` WHERE `ID`=`expensies`.`CategoryID`) as `Category`,"
				+ " (SELECT `Name` FROM `expense_subcategory` WHERE `ID`=`expensies`.`SubCategoryID`) as `SubCategory`,"
				+ " (SELECT `Name` FROM `off_locations` WHERE `ID`=`expensies`.`LocationID`) as `OfficeLocation`, "
				+ editable("expensies", "DateTimeRegistered", limit) + " as `Editable`" + expenseFromWhere(limit, conditions);
	}

	/** the FROM and WHERE of expenseQuery, for callers that name the columns (sums) themselves */
	@SuppressWarnings("rawtypes")
	public static String expenseFromWhere(String limit, Map conditions) {
		return " FROM `expensies`" + financeWhere("expensies", "DateTimeRegistered", limit, conditions);
	}

	/** prepaid expenses with their office name and whether they are still editable */
	@SuppressWarnings("rawtypes")
	public static String prepaymentQuery(String limit, Map conditions) {
		return " `prepayments`.*, (SELECT `Name` FROM `off_locations` WHERE `ID`=`prepayments`.`LocationID`) as `OfficeLocation`, "
				+ editable("prepayments", "DateTimeRegistered", limit) + " as `Editable`"
				+ " FROM `prepayments`" + financeWhere("prepayments", "DateTimeRegistered", limit, conditions);
	}

	/** expense sub-categories (all columns) with the name of their category; callers append "and ..." filters */
	public static String expenseSubcategoryQuery() {
		return " `expense_subcategory`.*, `expense_category`.`Name` as `Category`"
				+ " FROM `expense_subcategory`, `expense_category`"
				+ " WHERE `expense_subcategory`.`CategoryID`=`expense_category`.`ID` ";
	}
}
