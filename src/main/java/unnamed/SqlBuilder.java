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

	/** one product by the map's ID with its custom fields */
	@SuppressWarnings("rawtypes")
	public static String productByIdQuery(Map conditions) {
		return " `products`.*, `products_cust`.* FROM `products` LEFT JOIN `products_cust` ON `products_cust`.`__ID`=`products`.`ID`"
				+ " WHERE `products`.`ID`=" + id(conditions.get("ID"));
	}

	private static String literal(Object value) {
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * Products with their category, class and custom fields, filtered by ID, Status, Taxable, Price,
	 * CategoryID, ClassID, LocationID and LocationIDs (exact) and Name, Barcode, Description (like);
	 * callers append "and ..." filters.
	 */
	@SuppressWarnings("rawtypes")
	public static String productListQuery(Map conditions) {
		StringBuilder sql = new StringBuilder(" `products`.*, `products_cust`.*,"
				+ " concat_ws(',', nullif(`products`.`Barcode`,''), nullif(`products`.`BarcodeVaried`,'')) as `BarcodeG`,"
				+ " `categories`.`Name` as `Category`, `class`.`Name` as `Class`"
				+ " FROM `products` LEFT JOIN `products_cust` ON `products_cust`.`__ID`=`products`.`ID`"
				+ " LEFT JOIN `categories` ON `categories`.`CategoryID`=`products`.`CategoryID`"
				+ " LEFT JOIN `class` ON `class`.`ClassID`=`products`.`ClassID`"
				+ " WHERE 1=1");
		for (String key : new String[] {"ID", "Status", "Taxable", "CategoryID", "ClassID"}) {
			if (conditions.get(key) != null) {
				sql.append(" AND `products`.`").append(key).append("`=").append(id(conditions.get(key)));
			}
		}
		if (conditions.get("Price") != null) {
			sql.append(" AND `products`.`Price`=").append(Double.parseDouble(String.valueOf(conditions.get("Price")).trim()));
		}
		for (String key : new String[] {"Name", "Barcode", "Description"}) {
			if (conditions.get(key) != null) {
				sql.append(" AND `products`.`").append(key).append("` like ").append(literal("%" + conditions.get(key) + "%"));
			}
		}
		if (conditions.get("LocationID") != null) {
			sql.append(" AND `products`.`LocationID` in (0,").append(id(conditions.get("LocationID"))).append(")");
		}
		if (conditions.get("LocationIDs") != null) {
			sql.append(" AND `products`.`LocationID` in (0");
			for (String lid : String.valueOf(conditions.get("LocationIDs")).split(",")) {
				if (!lid.trim().isEmpty()) {
					sql.append(",").append(id(lid));
				}
			}
			sql.append(")");
		}
		return sql.toString();
	}

	/**
	 * Product stock records with product, category, class, supplier, warehouse and office names.
	 * Exact filters: StockID, PID, ProductIDs, WareHouseID, WareHouseEnabled, Currency, CategoryID,
	 * ClassID, Status (product), LastSID, SupplierID, LocationID, LocationIDs; like filters: Product,
	 * Barcode, WareHouse, Supplier; StockAvailable and UnitsInStock keep stocks above that many
	 * units, DaysToExpire those expiring within that many days; orderby sorts by product.
	 */
	@SuppressWarnings("rawtypes")
	public static String stockRecordQuery(Map conditions) {
		StringBuilder sql = new StringBuilder(" `stocks`.*, `products`.`Name` as `Product`, `products`.`Measure`, `products`.`Status`,"
				+ " `products`.`CategoryID`, `products`.`ClassID`, `categories`.`Name` as `Category`, `class`.`Name` as `Class`,"
				+ " concat_ws(',', nullif(`products`.`Barcode`,''), nullif(`products`.`BarcodeVaried`,'')) as `BarcodeG`,"
				+ " `suppliers`.`CompanyName` as `Supplier`, `suppliers`.`CompanyName` as `SupplierName`,"
				+ " `warehouses`.`Name` as `WareHouse`, `off_locations`.`Name` as `OfficeLocation`,"
				+ " (`stocks`.`SellingPrice`-`stocks`.`UnitCostPrice`) as `Diff`, `stocks`.`ExpireDate_` as `ExpireDate`,"
				+ " datediff(`stocks`.`ExpireDate_`, curdate()) as `DaysToExpire`, datediff(curdate(), `stocks`.`LastSoldDate`) as `LastSoldDays`"
				+ " FROM `stocks` JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " LEFT JOIN `categories` ON `categories`.`CategoryID`=`products`.`CategoryID`"
				+ " LEFT JOIN `class` ON `class`.`ClassID`=`products`.`ClassID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=`stocks`.`SupplierID`"
				+ " WHERE 1=1");
		String[][] exact = {{"StockID", "`stocks`.`ID`"}, {"PID", "`stocks`.`PID`"}, {"WareHouseID", "`stocks`.`WID`"},
				{"WareHouseEnabled", "`warehouses`.`Enabled`"}, {"Currency", "`stocks`.`Currency`"}, {"CategoryID", "`products`.`CategoryID`"},
				{"ClassID", "`products`.`ClassID`"}, {"Status", "`products`.`Status`"}, {"LastSID", "`stocks`.`LastSID`"},
				{"SupplierID", "`stocks`.`SupplierID`"}, {"LocationID", "`warehouses`.`LocationID`"}};
		for (String[] f : exact) {
			if (conditions.get(f[0]) != null) {
				sql.append(" AND ").append(f[1]).append("=").append(id(conditions.get(f[0])));
			}
		}
		String[][] like = {{"Product", "`products`.`Name`"}, {"Barcode", "concat_ws(',', `products`.`Barcode`, `products`.`BarcodeVaried`)"},
				{"WareHouse", "`warehouses`.`Name`"}, {"Supplier", "`suppliers`.`CompanyName`"}};
		for (String[] f : like) {
			if (conditions.get(f[0]) != null) {
				sql.append(" AND ").append(f[1]).append(" like ").append(literal("%" + conditions.get(f[0]) + "%"));
			}
		}
		if (conditions.get("ProductIDs") != null) {
			sql.append(" AND `stocks`.`PID` in (0");
			for (String pid : String.valueOf(conditions.get("ProductIDs")).split(",")) {
				if (!pid.trim().isEmpty()) {
					sql.append(",").append(id(pid));
				}
			}
			sql.append(")");
		}
		if (conditions.get("LocationIDs") != null) {
			sql.append(" AND `warehouses`.`LocationID` in (0");
			for (String lid : String.valueOf(conditions.get("LocationIDs")).split(",")) {
				if (!lid.trim().isEmpty()) {
					sql.append(",").append(id(lid));
				}
			}
			sql.append(")");
		}
		if (conditions.get("StockAvailable") != null) {
			sql.append(id(conditions.get("StockAvailable")) == 1 ? " AND `stocks`.`UnitsInStock`>0" : " AND `stocks`.`UnitsInStock`<=0");
		}
		if (conditions.get("UnitsInStock") != null) {
			sql.append(" AND `stocks`.`UnitsInStock`>").append(Double.parseDouble(String.valueOf(conditions.get("UnitsInStock")).trim()));
		}
		if (conditions.get("DaysToExpire") != null) {
			sql.append(" AND datediff(`stocks`.`ExpireDate_`, curdate())<=").append(id(conditions.get("DaysToExpire")));
		}
		if (conditions.get("orderby") != null) {
			sql.append(" ORDER BY `products`.`Name`, `stocks`.`ID`");
		}
		return sql.toString();
	}

	/**
	 * Stock adjustments with product, warehouse and office names, filtered by ID and LocationID;
	 * with Editable, only those made within the last editLimitDays days when that limit is set.
	 */
	@SuppressWarnings("rawtypes")
	public static String editableStockAdjustmentQuery(int editLimitDays, Map conditions) {
		StringBuilder sql = new StringBuilder(" `stocks_adj`.*, `stocks`.`PID`, `products`.`Name` as `Product`, `products`.`Measure`,"
				+ " `warehouses`.`Name` as `WareHouse`, `off_locations`.`Name` as `OfficeLocation`"
				+ " FROM `stocks_adj` JOIN `stocks` ON `stocks`.`ID`=`stocks_adj`.`StockID`"
				+ " JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " WHERE 1=1");
		if (conditions.get("ID") != null) {
			sql.append(" AND `stocks_adj`.`ID`=").append(id(conditions.get("ID")));
		}
		if (conditions.get("LocationID") != null) {
			sql.append(" AND `warehouses`.`LocationID`=").append(id(conditions.get("LocationID")));
		}
		if (conditions.get("Editable") != null && editLimitDays > 0) {
			sql.append(" AND `stocks_adj`.`DateTime`>=UTC_TIMESTAMP() - INTERVAL ").append(editLimitDays).append(" DAY");
		}
		return sql.toString();
	}
}
