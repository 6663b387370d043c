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

	/**
	 * Users with their staff record, department and office location, for the user list, pop-up and
	 * query pages; filtered by the UID, StaffID, Enabled, LocationID, LocationIDs, DeptID, AccessGroupID, FirstName,
	 * LastName, ExMail and MobileNumber entries of conditions when they are given.
	 */
	@SuppressWarnings("rawtypes")
	public static String userListQuery(Map conditions) {
		StringBuilder sql = new StringBuilder(" `staff`.*, `users`.*,"
				+ " concat_ws(' ', `staff`.`Title`, `staff`.`FirstName`, `staff`.`LastName`) as `FullName`,"
				+ " `depts`.`Name` as `Depts`, `off_locations`.`Name` as `OfficeLocation`"
				+ " FROM `users` JOIN `staff` ON `staff`.`ID`=`users`.`StaffID`"
				+ " LEFT JOIN `depts` ON `depts`.`ID`=`staff`.`DeptID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`staff`.`LocationID`"
				+ " WHERE 1=1");
		String[][] ids = {{"UID", "`users`.`UID`"}, {"StaffID", "`users`.`StaffID`"}, {"Enabled", "`users`.`Enabled`"},
				{"LocationID", "`staff`.`LocationID`"}, {"DeptID", "`staff`.`DeptID`"}, {"AccessGroupID", "`users`.`AccessGroupID`"}};
		for (String[] f : ids) {
			if (conditions.get(f[0]) != null) {
				sql.append(" AND ").append(f[1]).append("=").append(id(conditions.get(f[0])));
			}
		}
		if (conditions.get("LocationIDs") != null) {
			StringBuilder list = new StringBuilder();
			for (String v : String.valueOf(conditions.get("LocationIDs")).split(",")) {
				if (!v.trim().isEmpty()) {
					list.append(list.length() == 0 ? "" : ",").append(id(v));
				}
			}
			if (list.length() > 0) {
				sql.append(" AND `staff`.`LocationID` in (").append(list).append(")");
			}
		}
		for (String f : new String[] {"FirstName", "LastName", "ExMail", "MobileNumber"}) {
			if (conditions.get(f) != null) {
				sql.append(" AND `staff`.`").append(f).append("` like '%")
						.append(String.valueOf(conditions.get(f)).replace("\\", "\\\\").replace("'", "''")).append("%'");
			}
		}
		return sql.toString();
	}

	/**
	 * Modules of the admin schema with their group and menu (GroupMenuID, GroupMenuLabel), for the
	 * privilege lists; callers add "and `modules`.`ID` in (...)" and the order.
	 */
	public static String moduleAccessQuery(String schemaName) {
		String s = "`" + schemaName + "`.";
		return " `modules`.`ID`, `modules`.`Name`, `modules`.`GID`, `modules`.`GroupDescription`, `modules`.`Position`,"
				+ " `modules`.`GroupDisplayOrder`, `modulemenu`.`ID` as `GroupMenuID`, `modulemenu`.`MenuLabel` as `GroupMenuLabel`"
				+ " FROM " + s + "`modules` JOIN " + s + "`modulemenu` ON `modulemenu`.`ID`=`modules`.`MenuID`"
				+ " WHERE 1=1";
	}
}
