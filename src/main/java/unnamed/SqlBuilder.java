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

	/** a filter value as an escaped SQL literal without the quotes */
	private static String partyLiteral(Object value) {
		return String.valueOf(value).trim().replace("\\", "\\\\").replace("'", "''");
	}

	/** the name columns of a customer as one "CustName" */
	private static final String CUSTOMER_NAME = "trim(concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`, `customers`.`MiddleName`, `customers`.`LastName`)) as `CustName`";

	/**
	 * One customer (ID) with its custom fields and its full name, only when registered by UserID
	 * when that is given.
	 */
	@SuppressWarnings("rawtypes")
	public static String customerRecordQuery(Map conditions) {
		String sql = " `customers`.*, `customers_cust`.*, " + CUSTOMER_NAME
				+ " FROM `customers` LEFT JOIN `customers_cust` ON `customers_cust`.`__ID`=`customers`.`ID`"
				+ " WHERE `customers`.`ID`=" + id(conditions.get("ID"));
		if (conditions.get("UserID") != null) {
			sql += " AND `customers`.`UserID`=" + id(conditions.get("UserID"));
		}
		return sql;
	}

	/**
	 * Customers with their custom fields, full name and birthday flag, filtered by the map's search
	 * entries (ID, IDS list, names, contact, Status, UserID, LocationID, price level, CurrentBal ">0"/"<0",
	 * and startDate/stopDate on the DateObject column); callers append "and ..." filters.
	 */
	@SuppressWarnings("rawtypes")
	public static String customerListQuery(Map conditions) {
		StringBuilder sql = new StringBuilder(" `customers`.*, `customers_cust`.*, " + CUSTOMER_NAME
				+ ", (date_format(`customers`.`DateOfBirth`,'%m-%d')=date_format(UTC_DATE(),'%m-%d')) as `TodayIsBirthDay`"
				+ " FROM `customers` LEFT JOIN `customers_cust` ON `customers_cust`.`__ID`=`customers`.`ID`"
				+ " WHERE 1=1");
		for (String key : new String[] {"ID", "Status", "UserID", "LocationID", "PriceDiscountLevel"}) {
			if (conditions.get(key) != null) {
				sql.append(" AND `customers`.`").append(key).append("`=").append(id(conditions.get(key)));
			}
		}
		for (String key : new String[] {"CompanyName", "Address", "State_Region", "Country", "Email", "Website", "MobileNumber"}) {
			if (conditions.get(key) != null) {
				sql.append(" AND `customers`.`").append(key).append("` LIKE '%").append(partyLiteral(conditions.get(key))).append("%'");
			}
		}
		if (conditions.get("IDS") != null) {
			sql.append(" AND `customers`.`ID` in (-1");
			for (String one : String.valueOf(conditions.get("IDS")).split(",")) {
				if (!one.trim().isEmpty()) {
					sql.append(",").append(id(one));
				}
			}
			sql.append(")");
		}
		if (conditions.get("Sex") != null) {
			sql.append(" AND `customers`.`Sex`='").append(partyLiteral(conditions.get("Sex"))).append("'");
		}
		if (conditions.get("CustName") != null) {
			sql.append(" AND concat_ws(' ', `customers`.`FirstName`, `customers`.`MiddleName`, `customers`.`LastName`) LIKE '%")
					.append(partyLiteral(conditions.get("CustName"))).append("%'");
		}
		if (">0".equals(conditions.get("CurrentBal"))) {
			sql.append(" AND `customers`.`CurrentBal`>0");
		} else if ("<0".equals(conditions.get("CurrentBal"))) {
			sql.append(" AND `customers`.`CurrentBal`<0");
		}
		Object dateColumn = conditions.get("DateObject");
		if ("DateReg".equals(dateColumn) || "LastTransDate".equals(dateColumn)) {
			if (conditions.get("startDate") != null) {
				sql.append(" AND `customers`.`").append(dateColumn).append("`>='").append(partyLiteral(conditions.get("startDate"))).append("'");
			}
			if (conditions.get("stopDate") != null) {
				sql.append(" AND `customers`.`").append(dateColumn).append("`<='").append(partyLiteral(conditions.get("stopDate"))).append("'");
			}
		}
		return sql.toString();
	}

	/** One supplier (ID) with its custom fields. */
	@SuppressWarnings("rawtypes")
	public static String supplierRecordQuery(Map conditions) {
		return " `suppliers`.*, `suppliers_cust`.*"
				+ " FROM `suppliers` LEFT JOIN `suppliers_cust` ON `suppliers_cust`.`__ID`=`suppliers`.`ID`"
				+ " WHERE `suppliers`.`ID`=" + id(conditions.get("ID"));
	}

	/**
	 * Suppliers with their custom fields, filtered by the map's search entries (ID, IDS list,
	 * Status, LocationID, names and contact, CurrentBal ">0"/"<0" on the supplier balance, and
	 * startDate/stopDate on the DateObject column); callers append "and ..." filters.
	 */
	@SuppressWarnings("rawtypes")
	public static String supplierListQuery(Map conditions) {
		StringBuilder sql = new StringBuilder(" `suppliers`.*, `suppliers_cust`.*"
				+ " FROM `suppliers` LEFT JOIN `suppliers_cust` ON `suppliers_cust`.`__ID`=`suppliers`.`ID`"
				+ " WHERE 1=1");
		for (String key : new String[] {"ID", "Status", "LocationID"}) {
			if (conditions.get(key) != null) {
				sql.append(" AND `suppliers`.`").append(key).append("`=").append(id(conditions.get(key)));
			}
		}
		if (conditions.get("IDS") != null) {
			sql.append(" AND `suppliers`.`ID` in (-1");
			for (String one : String.valueOf(conditions.get("IDS")).split(",")) {
				if (!one.trim().isEmpty()) {
					sql.append(",").append(id(one));
				}
			}
			sql.append(")");
		}
		for (String key : new String[] {"ContactName", "CompanyName", "Address", "State_Region", "Country", "Email", "Website", "MobileNumber"}) {
			if (conditions.get(key) != null) {
				sql.append(" AND `suppliers`.`").append(key).append("` LIKE '%").append(partyLiteral(conditions.get(key))).append("%'");
			}
		}
		if (">0".equals(conditions.get("CurrentBal"))) {
			sql.append(" AND `suppliers`.`SCurrentBal`>0");
		} else if ("<0".equals(conditions.get("CurrentBal"))) {
			sql.append(" AND `suppliers`.`SCurrentBal`<0");
		}
		Object dateColumn = conditions.get("DateObject");
		if ("DateReg".equals(dateColumn) || "LastTransDate".equals(dateColumn)) {
			if (conditions.get("startDate") != null) {
				sql.append(" AND date(`suppliers`.`").append(dateColumn).append("`)>='").append(partyLiteral(conditions.get("startDate"))).append("'");
			}
			if (conditions.get("stopDate") != null) {
				sql.append(" AND date(`suppliers`.`").append(dateColumn).append("`)<='").append(partyLiteral(conditions.get("stopDate"))).append("'");
			}
		}
		return sql.toString();
	}
}
