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
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	/** "and `col` in (ids)" for a comma list of ids such as the session's LocationIDs */
	private static String idList(String column, Object list) {
		StringBuilder ids = new StringBuilder();
		for (String part : String.valueOf(list).split(",")) {
			if (!part.trim().isEmpty()) {
				ids.append(ids.length() > 0 ? "," : "").append(id(part));
			}
		}
		return ids.length() == 0 ? "" : " AND " + column + " IN (" + ids + ")";
	}

	/**
	 * Staff records with their custom fields, office location, department and level names, filtered
	 * by ID, Status, LocationID, LocationIDs, DeptID and Level, and by the beginning of FirstName,
	 * LastName, ExMail or MobileNumber; callers add custom-field filters and the order.
	 */
	@SuppressWarnings("rawtypes")
	public static String staffQuery(Map conditions) {
		StringBuilder sql = new StringBuilder(" `staff`.*, `staff_cust`.*, `off_locations`.`Name` as `OfficeLocation`,"
				+ " `depts`.`Name` as `Depts`, `level`.`Description` as `LevelDescription`,"
				+ " (DATE_FORMAT(`staff`.`DateOfBirth`,'%m-%d')=DATE_FORMAT(CURDATE(),'%m-%d')) as `TodayIsBirthDay`"
				+ " FROM `staff` LEFT JOIN `staff_cust` ON `staff_cust`.`__ID`=`staff`.`ID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`staff`.`LocationID`"
				+ " LEFT JOIN `depts` ON `depts`.`ID`=`staff`.`DeptID`"
				+ " LEFT JOIN `level` ON `level`.`ID`=`staff`.`Level`"
				+ " WHERE 1=1");
		for (String key : new String[] {"ID", "Status", "LocationID", "DeptID", "Level"}) {
			if (conditions.get(key) != null) {
				sql.append(" AND `staff`.`").append(key).append("`=").append(id(conditions.get(key)));
			}
		}
		if (conditions.get("LocationIDs") != null) {
			sql.append(idList("`staff`.`LocationID`", conditions.get("LocationIDs")));
		}
		for (String key : new String[] {"FirstName", "LastName", "ExMail", "MobileNumber"}) {
			if (conditions.get(key) != null) {
				sql.append(" AND `staff`.`").append(key).append("` LIKE '").append(text(conditions.get(key))).append("%'");
			}
		}
		return sql.toString();
	}

	/**
	 * Scheduled payroll items with the staff member's name and pension details and the item's
	 * name, filtered by the map's LocationID(s) of the staff, Status, UserID, StaffID, ItemID,
	 * Remark (part of) and startDate/stopDate on the DateObject column (Date or DateTime);
	 * "orderby" sorts them by ID.
	 */
	@SuppressWarnings("rawtypes")
	public static String payrollScheduledItemsQuery(Map conditions) {
		StringBuilder sql = new StringBuilder(" `payrollscheduleditems`.*, `payrollitems`.`Name`, `staff`.`PFA`, `staff`.`PSA`,"
				+ " concat(IFNULL(`staff`.`Title`,''),' ',IFNULL(`staff`.`FirstName`,''),' ',IFNULL(`staff`.`LastName`,'')) as `FullName`"
				+ " FROM `payrollscheduleditems` JOIN `staff` ON `staff`.`ID`=`payrollscheduleditems`.`StaffID`"
				+ " LEFT JOIN `payrollitems` ON `payrollitems`.`ID`=`payrollscheduleditems`.`ItemID`"
				+ " WHERE 1=1");
		if (conditions.get("LocationID") != null) {
			sql.append(" AND `staff`.`LocationID`=").append(id(conditions.get("LocationID")));
		}
		if (conditions.get("LocationIDs") != null) {
			sql.append(idList("`staff`.`LocationID`", conditions.get("LocationIDs")));
		}
		for (String key : new String[] {"Status", "UserID", "StaffID", "ItemID"}) {
			if (conditions.get(key) != null) {
				sql.append(" AND `payrollscheduleditems`.`").append(key).append("`=").append(id(conditions.get(key)));
			}
		}
		if (conditions.get("Remark") != null) {
			sql.append(" AND `payrollscheduleditems`.`Remark` LIKE '%").append(text(conditions.get("Remark"))).append("%'");
		}
		String dateColumn = "Date".equals(conditions.get("DateObject")) ? "`payrollscheduleditems`.`Date`" : "`payrollscheduleditems`.`DateTime`";
		if (conditions.get("startDate") != null) {
			sql.append(" AND ").append(dateColumn).append(">='").append(text(conditions.get("startDate"))).append("'");
		}
		if (conditions.get("stopDate") != null) {
			sql.append(" AND ").append(dateColumn).append("<='").append(text(conditions.get("stopDate"))).append("'");
		}
		if (conditions.get("orderby") != null) {
			sql.append(" ORDER BY `payrollscheduleditems`.`ID`");
		}
		return sql.toString();
	}
}
