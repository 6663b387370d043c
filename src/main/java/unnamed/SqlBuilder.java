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

	// ---- raw materials (issue 5) ----

	/** a filter value as an escaped SQL string literal */
	private static String rawmText(Object value) {
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * Raw materials with their custom fields, category name and barcode (`BarcodeG`); filters
	 * ID, Status, Price, Name (part), Barcode, BarcodeMID, CategoryID, LocationID, LocationIDOpt
	 * (that location or all) and LocationIDs (a list of locations).
	 */
	@SuppressWarnings("rawtypes")
	private static String rawMaterialsFromWhere(Map m) {
		StringBuilder sql = new StringBuilder(" `rawmaterials`.*, `rawmaterials_cust`.*, `categories`.`Name` as `Category`,"
				+ " nullif(`rawmaterials`.`Barcode`,'') as `BarcodeG`"
				+ " FROM `rawmaterials` LEFT JOIN `rawmaterials_cust` ON `rawmaterials_cust`.`__ID`=`rawmaterials`.`ID`"
				+ " LEFT JOIN `categories` ON `categories`.`CategoryID`=`rawmaterials`.`CategoryID`"
				+ " WHERE 1=1");
		if (m.get("ID") != null) {
			sql.append(" AND `rawmaterials`.`ID`=").append(id(m.get("ID")));
		}
		if (m.get("Status") != null) {
			sql.append(" AND `rawmaterials`.`Status`=").append(id(m.get("Status")));
		}
		if (m.get("Price") != null) {
			sql.append(" AND `rawmaterials`.`Price`=").append(Double.parseDouble(String.valueOf(m.get("Price")).trim()));
		}
		if (m.get("Name") != null) {
			sql.append(" AND `rawmaterials`.`Name` LIKE ").append(rawmText("%" + m.get("Name") + "%"));
		}
		if (m.get("Barcode") != null) {
			sql.append(" AND `rawmaterials`.`Barcode`=").append(rawmText(m.get("Barcode")));
		}
		if (m.get("BarcodeMID") != null) {
			sql.append(" AND (`rawmaterials`.`Barcode`=").append(rawmText(m.get("BarcodeMID")))
					.append(" OR `rawmaterials`.`ID`=").append(id(m.get("BarcodeMID"))).append(")");
		}
		if (m.get("CategoryID") != null) {
			sql.append(" AND `rawmaterials`.`CategoryID`=").append(id(m.get("CategoryID")));
		}
		if (m.get("LocationID") != null) {
			sql.append(" AND `rawmaterials`.`LocationID`=").append(id(m.get("LocationID")));
		}
		if (m.get("LocationIDOpt") != null) {
			sql.append(" AND `rawmaterials`.`LocationID` in (0,").append(id(m.get("LocationIDOpt"))).append(")");
		}
		if (m.get("LocationIDs") != null) {
			sql.append(" AND `rawmaterials`.`LocationID` in (0");
			for (String l : String.valueOf(m.get("LocationIDs")).split(",")) {
				if (!l.trim().isEmpty()) {
					sql.append(",").append(id(l));
				}
			}
			sql.append(")");
		}
		return sql.toString();
	}

	/** the raw materials list (RawM_View); custom-field filters follow as "and ..." */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialListQuery(Map m) {
		return rawMaterialsFromWhere(m);
	}

	/** the raw material picker (RawM_PopJS) */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialPopQuery(Map m) {
		return rawMaterialsFromWhere(m);
	}

	/** 1 where the row's time lies within the edit limit (days; none when blank or 0) */
	private static String rawmEditable(String limit, String timeColumn) {
		long days = limit == null || limit.trim().isEmpty() ? 0 : id(limit);
		return days <= 0 ? " 1 as `Editable`" : " (" + timeColumn + ">=UTC_TIMESTAMP() - INTERVAL " + days + " DAY) as `Editable`";
	}

	/**
	 * A raw material stock row with its material (`RawMaterial`, `Material`), warehouse, office
	 * location and supplier names; filters StockID, RID, WareHouseID, LocationID.
	 */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialStockRecordQuery(Map m) {
		StringBuilder sql = new StringBuilder(" `stocks_rawm`.*, `rawmaterials`.`Name` as `RawMaterial`, `rawmaterials`.`Name` as `Material`,"
				+ " `rawmaterials`.`Measure`, `warehouses`.`Name` as `WareHouse`, `warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation`,"
				+ " `suppliers`.`Name` as `Supplier`"
				+ " FROM `stocks_rawm` JOIN `rawmaterials` ON `rawmaterials`.`ID`=`stocks_rawm`.`RID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks_rawm`.`WID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=`stocks_rawm`.`SupplierID`"
				+ " WHERE 1=1");
		if (m.get("StockID") != null) {
			sql.append(" AND `stocks_rawm`.`ID`=").append(id(m.get("StockID")));
		}
		if (m.get("RID") != null) {
			sql.append(" AND `stocks_rawm`.`RID`=").append(id(m.get("RID")));
		}
		if (m.get("WareHouseID") != null) {
			sql.append(" AND `stocks_rawm`.`WID`=").append(id(m.get("WareHouseID")));
		}
		if (m.get("LocationID") != null) {
			sql.append(" AND `warehouses`.`LocationID`=").append(id(m.get("LocationID")));
		}
		return sql.toString();
	}

	/**
	 * Raw material stock adjustments with the stock's material, warehouse and office location and
	 * whether the row may still be changed (`Editable`); filters ID, StockID, RID, Material (part),
	 * WareHouseID, UserID, LocationID, LocationIDs, startDate and stopDate (yyyy-mm-dd).
	 */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialStockAdjustments(String editLimit, Map m) {
		StringBuilder sql = new StringBuilder(" `stocks_adj_rawm`.*, `stocks_rawm`.`RID`, `rawmaterials`.`Name` as `Material`,"
				+ " `warehouses`.`Name` as `WareHouse`, `warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation`,"
				+ rawmEditable(editLimit, "`stocks_adj_rawm`.`DateTime`")
				+ " FROM `stocks_adj_rawm` JOIN `stocks_rawm` ON `stocks_rawm`.`ID`=`stocks_adj_rawm`.`StockID`"
				+ " JOIN `rawmaterials` ON `rawmaterials`.`ID`=`stocks_rawm`.`RID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks_rawm`.`WID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " WHERE 1=1");
		if (m.get("ID") != null) {
			sql.append(" AND `stocks_adj_rawm`.`ID`=").append(id(m.get("ID")));
		}
		if (m.get("StockID") != null) {
			sql.append(" AND `stocks_adj_rawm`.`StockID`=").append(id(m.get("StockID")));
		}
		if (m.get("RID") != null) {
			sql.append(" AND `stocks_rawm`.`RID`=").append(id(m.get("RID")));
		}
		if (m.get("Material") != null) {
			sql.append(" AND `rawmaterials`.`Name` LIKE ").append(rawmText("%" + m.get("Material") + "%"));
		}
		if (m.get("WareHouseID") != null) {
			sql.append(" AND `stocks_rawm`.`WID`=").append(id(m.get("WareHouseID")));
		}
		if (m.get("UserID") != null) {
			sql.append(" AND `stocks_adj_rawm`.`UserID`=").append(id(m.get("UserID")));
		}
		if (m.get("LocationID") != null) {
			sql.append(" AND `warehouses`.`LocationID`=").append(id(m.get("LocationID")));
		}
		if (m.get("LocationIDs") != null) {
			sql.append(" AND `warehouses`.`LocationID` in (0");
			for (String l : String.valueOf(m.get("LocationIDs")).split(",")) {
				if (!l.trim().isEmpty()) {
					sql.append(",").append(id(l));
				}
			}
			sql.append(")");
		}
		if (m.get("startDate") != null) {
			sql.append(" AND `stocks_adj_rawm`.`DateTime`>=").append(rawmText(m.get("startDate")));
		}
		if (m.get("stopDate") != null) {
			sql.append(" AND `stocks_adj_rawm`.`DateTime`<").append(rawmText(m.get("stopDate"))).append(" + INTERVAL 1 DAY");
		}
		if (m.get("orderby") != null) {
			sql.append(" ORDER BY `stocks_adj_rawm`.`ID` DESC");
		}
		return sql.toString();
	}
}
