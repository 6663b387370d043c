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
			sql.append(" AND `stocks`.`LastUpdate`>=").append(text(conditions.get("LastUpdate")));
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

	/** the sales target (`Amount`) of the map's Year and Month for its UserID, or for its LocationID when no UserID is given */
	@SuppressWarnings("rawtypes")
	public static String salesTargetQuery(Map m) {
		return " `Amount` FROM `sales_targets` WHERE `Year`=" + id(m.get("Year")) + " AND `Month`=" + id(m.get("Month"))
				+ " AND `UserID`=" + (given(m, "UserID") ? id(m.get("UserID")) : 0) + " AND `LocationID`=" + (given(m, "UserID") ? 0 : id(m.get("LocationID")));
	}

	// ---- raw materials ----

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
			sql.append(" AND `rawmaterials`.`Name` LIKE ").append(text("%" + m.get("Name") + "%"));
		}
		if (m.get("Barcode") != null) {
			sql.append(" AND `rawmaterials`.`Barcode`=").append(text(m.get("Barcode")));
		}
		if (m.get("BarcodeMID") != null) {
			String code = String.valueOf(m.get("BarcodeMID")).trim();
			sql.append(" AND (`rawmaterials`.`Barcode`=").append(text(m.get("BarcodeMID")));
			if (code.matches("[0-9]{1,18}")) {
				sql.append(" OR `rawmaterials`.`ID`=").append(code);
			}
			sql.append(")");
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
				+ " `suppliers`.`CompanyName` as `Supplier`"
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
			sql.append(" AND `rawmaterials`.`Name` LIKE ").append(text("%" + m.get("Material") + "%"));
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
			sql.append(" AND `stocks_adj_rawm`.`DateTime`>=").append(text(m.get("startDate")));
		}
		if (m.get("stopDate") != null) {
			sql.append(" AND `stocks_adj_rawm`.`DateTime`<").append(text(m.get("stopDate"))).append(" + INTERVAL 1 DAY");
		}
		if (m.get("orderby") != null) {
			sql.append(" ORDER BY `stocks_adj_rawm`.`ID` DESC");
		}
		return sql.toString();
	}

	/** an escaped string literal of a filter value */
	private static String text(Object value) {
		return "'" + escaped(value) + "'";
	}

	private static boolean given(Map<?, ?> m, String key) {
		return m.get(key) != null && !String.valueOf(m.get(key)).trim().isEmpty();
	}

	/** " AND column=id" for each {key, column} of exact whose key the map holds (and, with skipBlank, not blank) */
	private static void exactFilters(StringBuilder sql, Map<?, ?> m, String[][] exact, boolean skipBlank) {
		for (String[] f : exact) {
			if (skipBlank ? given(m, f[0]) : m.get(f[0]) != null) {
				sql.append(" AND ").append(f[1]).append("=").append(id(m.get(f[0])));
			}
		}
	}

	/** the comma separated ids of a filter value, as numbers */
	private static String ids(Object value) {
		StringBuilder sb = new StringBuilder();
		for (String p : String.valueOf(value).split(",")) {
			if (!p.trim().isEmpty()) {
				sb.append(sb.length() > 0 ? "," : "").append(id(p));
			}
		}
		return sb.length() == 0 ? "0" : sb.toString();
	}

	/** 1 while a record written at `table`.`DateTimeWritten` is within the revert limit (days; 0 or less: no limit) */
	private static String editable(String table, String limit) {
		int days = 0;
		try {
			days = Integer.parseInt(String.valueOf(limit).trim());
		} catch (NumberFormatException e) {
			days = 0;
		}
		return days <= 0 ? "1" : "(`" + table + "`.`DateTimeWritten` >= UTC_TIMESTAMP() - INTERVAL " + days + " DAY)";
	}

	/** the filters of the sales lists (invoices, receipts) on the given table */
	@SuppressWarnings("rawtypes")
	private static String salesFilters(String table, String limit, Map m) {
		String t = "`" + table + "`.";
		StringBuilder w = new StringBuilder();
		for (String k : new String[] { "ID", "CustomerID", "Supplied", "LocationID", "UserID", "Currency", "PaymentMode", "BankPType", "BankAccID", "CategoryID", "SubCategoryID", "PRegistered" }) {
			if (given(m, k)) {
				w.append(" AND ").append(t).append("`").append(k).append("`=").append(id(m.get(k)));
			}
		}
		for (String k : new String[] { "Total", "Vat", "Paid", "Amount" }) {
			if (given(m, k)) {
				w.append(" AND ").append(t).append("`").append(k).append("`=").append(Double.parseDouble(String.valueOf(m.get(k)).trim()));
			}
		}
		for (String k : new String[] { "Notes", "Purpose", "BankBranch", "RefNo", "OF_ID" }) {
			if (given(m, k)) {
				w.append(" AND ").append(t).append("`").append(k).append("` like ").append(text("%" + m.get(k) + "%"));
			}
		}
		if (given(m, "AnonymousName")) {
			w.append(" AND `customers1`.`Name` like ").append(text("%" + m.get("AnonymousName") + "%"));
		}
		if (given(m, "LocationIDs")) {
			w.append(" AND ").append(t).append("`LocationID` in (").append(ids(m.get("LocationIDs"))).append(")");
		}
		String dateCol = given(m, "DateObject") && String.valueOf(m.get("DateObject")).matches("\\w+") ? String.valueOf(m.get("DateObject")) : "DateTime";
		if (given(m, "startDate")) {
			w.append(" AND Date(").append(t).append("`").append(dateCol).append("`)>=").append(text(m.get("startDate")));
		}
		if (given(m, "stopDate")) {
			w.append(" AND Date(").append(t).append("`").append(dateCol).append("`)<=").append(text(m.get("stopDate")));
		}
		if (given(m, "startTime")) {
			w.append(" AND Time(").append(t).append("`").append(dateCol).append("`)>=").append(text(m.get("startTime")));
		}
		if (given(m, "stopTime")) {
			w.append(" AND Time(").append(t).append("`").append(dateCol).append("`)<=").append(text(m.get("stopTime")));
		}
		if (given(m, "Editable")) {
			w.append(" AND ").append(editable(table, limit));
		}
		return w.toString();
	}

	private static String customerNameMerged(String table) {
		return " if(`" + table + "`.`CustomerID`=0 or `customers`.`ID` is null, `customers1`.`Name`,"
				+ " concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`, `customers`.`LastName`)) as `CustomerNameMerged`";
	}

	/** invoices (or deleted invoices) with totals, office location, customer name and whether still editable */
	@SuppressWarnings("rawtypes")
	public static String invoiceListQuery(String limit, boolean anonymous, boolean deleted, Map m) {
		String table = deleted ? "invoice_d" : "invoice";
		return " `" + table + "`.*, `invoice_cust`.*, (`" + table + "`.`Total`+`" + table + "`.`Vat`) as `Total_Vat`,"
				+ " `off_locations`.`Name` as `OfficeLocation`," + customerNameMerged(table) + ", " + editable(table, limit) + " as `Editable`"
				+ " FROM `" + table + "` LEFT JOIN `invoice_cust` ON `invoice_cust`.`__ID`=`" + table + "`.`ID`"
				+ " LEFT JOIN `customers` ON `customers`.`ID`=`" + table + "`.`CustomerID`"
				+ " LEFT JOIN `customers1` ON `customers1`.`ID`=`" + table + "`.`CustomerIDA`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`" + table + "`.`LocationID`"
				+ " WHERE 1=1" + (anonymous ? " AND `" + table + "`.`CustomerID`=0" : "") + salesFilters(table, limit, m);
	}

	/** the invoice of the map's ID (and UserID) while it is editable */
	@SuppressWarnings("rawtypes")
	public static String editableInvoiceQuery(String limit, boolean anonymous, boolean deleted, Map m) {
		return " `invoice`.*, `invoice`.`DateTime` as `DateTime_`, `invoice`.`DateTimeWritten` as `DateTimeWritten_`"
				+ " FROM `invoice` LEFT JOIN `customers1` ON `customers1`.`ID`=`invoice`.`CustomerIDA` WHERE 1=1"
				+ (anonymous ? " AND `invoice`.`CustomerID`=0" : "") + salesFilters("invoice", limit, m);
	}

	/** receipts (or deleted receipts) with customer name, category names, office location and whether still editable */
	@SuppressWarnings("rawtypes")
	public static String receiptListQuery(String limit, boolean customerJoin, boolean deleted, Map m) {
		String table = deleted ? "receipts_d" : "receipts";
		return " `" + table + "`.*,"
				+ " `off_locations`.`Name` as `OfficeLocation`," + customerNameMerged(table) + ", " + editable(table, limit) + " as `Editable`,"
				+ " ifnull(`receipt_category`.`Name`,'') as `Category`, ifnull(`receipt_subcategory`.`Name`,'') as `SubCategory`"
				+ " FROM `" + table + "` LEFT JOIN `customers` ON `customers`.`ID`=`" + table + "`.`CustomerID`"
				+ " LEFT JOIN `customers1` ON `customers1`.`ID`=`" + table + "`.`CustomerIDA`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`" + table + "`.`LocationID`"
				+ " LEFT JOIN `receipt_category` ON `receipt_category`.`ID`=`" + table + "`.`CategoryID`"
				+ " LEFT JOIN `receipt_subcategory` ON `receipt_subcategory`.`ID`=`" + table + "`.`SubCategoryID`"
				+ " WHERE 1=1" + salesFilters(table, limit, m) + (given(m, "orderby") ? " ORDER BY `" + table + "`.`ID`" : "");
	}

	/** stock rows of the map's StockID(s) with product, warehouse and location, open to AllowedUserID when given */
	@SuppressWarnings("rawtypes")
	private static String invoiceStocks(Map m) {
		StringBuilder sql = new StringBuilder(" `stocks`.`ID`, `stocks`.`PID`, `stocks`.`UnitsInStock`, `stocks`.`ReOderLevel`, `stocks`.`NXgetNFree`,"
				+ " `stocks`.`PriceVariations`, `stocks`.`RCustomerPrice`, `stocks`.`SDiscount`, `stocks`.`Currency`,"
				+ " `warehouses`.`LocationID`, `warehouses`.`Name` as `WareHouse`, `products`.`Name` as `Product`, `products`.`Measure`"
				+ " FROM `stocks` JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID` WHERE 1=1");
		if (given(m, "StockIDs")) {
			sql.append(" AND `stocks`.`ID` in (").append(ids(m.get("StockIDs"))).append(")");
		}
		if (given(m, "StockID")) {
			sql.append(" AND `stocks`.`ID`=").append(id(m.get("StockID")));
		}
		if (given(m, "LocationID")) {
			sql.append(" AND `warehouses`.`LocationID`=").append(id(m.get("LocationID")));
		}
		if (given(m, "AllowedUserID")) {
			sql.append(" AND (`warehouses`.`UserIDS` is null or concat(',',`warehouses`.`UserIDS`,',') like '%,")
					.append(id(m.get("AllowedUserID"))).append(",%')");
		}
		return sql.toString();
	}

	/** the stocks of an invoice's items (StockIDs); callers select the prices before */
	@SuppressWarnings("rawtypes")
	public static String invoiceStocksQuery(Map m) {
		return invoiceStocks(m);
	}

	/** one stock (StockID in LocationID) with its prices, as the invoice writer checks it */
	@SuppressWarnings("rawtypes")
	public static String invoiceStockQuery(Map m) {
		return " `stocks`.`SellingPrice`, `stocks`.`UnitCostPrice`, `stocks`.`ToGCRate`," + invoiceStocks(m);
	}

	/** one stock (StockID in LocationID) with its prices, as the invoice editor checks it */
	@SuppressWarnings("rawtypes")
	public static String stockQuery(Map m) {
		return invoiceStockQuery(m);
	}

	/** the product items of the given table's record (key column = the map key) with stock, product and warehouse */
	@SuppressWarnings("rawtypes")
	private static String itemsQuery(String table, String key, Map m) {
		return " `" + table + "`.*, `stocks`.`PID`, `stocks`.`SellingPrice`, `stocks`.`SDiscount`, `stocks`.`UnitsInStock`,"
				+ " `products`.`Barcode`, `products`.`Taxable`, `products`.`Description`, `products`.`Measure`, `products`.`Name` as `Product`,"
				+ " `warehouses`.`Name` as `WareHouse`"
				+ " FROM `" + table + "` JOIN `stocks` ON `stocks`.`ID`=`" + table + "`.`StockID`"
				+ " JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " LEFT JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ " WHERE `" + table + "`.`" + key + "`=" + id(m.get(key));
	}

	/** the product items of the proforma invoice PInvoiceID */
	@SuppressWarnings("rawtypes")
	public static String pInvoiceProductsQuery(String staffId, Map m) {
		return itemsQuery("productsitemsp", "PInvoiceID", m);
	}

	/** the product items of the invoice InvoiceID */
	@SuppressWarnings("rawtypes")
	public static String productsItemsQuery(String staffId, Map m) {
		return itemsQuery("productsitems", "InvoiceID", m);
	}

	private static String escaped(Object value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	/** "and `col` in (ids)" for a comma list of ids such as the session's LocationIDs */
	private static String idList(String column, Object list) {
		return String.valueOf(list).replace(",", "").trim().isEmpty() ? "" : " AND " + column + " IN (" + ids(list) + ")";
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
				sql.append(" AND `staff`.`").append(key).append("` LIKE '").append(escaped(conditions.get(key))).append("%'");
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
			sql.append(" AND `payrollscheduleditems`.`Remark` LIKE '%").append(escaped(conditions.get("Remark"))).append("%'");
		}
		String dateColumn = "Date".equals(conditions.get("DateObject")) ? "`payrollscheduleditems`.`Date`" : "`payrollscheduleditems`.`DateTime`";
		if (conditions.get("startDate") != null) {
			sql.append(" AND date(").append(dateColumn).append(")>='").append(escaped(conditions.get("startDate"))).append("'");
		}
		if (conditions.get("stopDate") != null) {
			sql.append(" AND date(").append(dateColumn).append(")<='").append(escaped(conditions.get("stopDate"))).append("'");
		}
		if (conditions.get("orderby") != null) {
			sql.append(" ORDER BY `payrollscheduleditems`.`ID`");
		}
		return sql.toString();
	}

	/**
	 * Journals filtered by the map's ID, JournalType, Description (part of it) and the startDate to
	 * stopDate range on its DateObject (ValueDate or DateTimeEntry), ordered by its orderby column.
	 */
	@SuppressWarnings("rawtypes")
	public static String buildJournalFilter(Map conditions) {
		StringBuilder sql = new StringBuilder(" `account_journal`.* FROM `account_journal` WHERE 1=1");
		if (conditions.get("ID") != null) {
			sql.append(" AND `account_journal`.`ID`=").append(id(conditions.get("ID")));
		}
		if (conditions.get("JournalType") != null) {
			sql.append(" AND `account_journal`.`JournalType`=").append(id(conditions.get("JournalType")));
		}
		if (conditions.get("Description") != null) {
			sql.append(" AND `account_journal`.`Description` LIKE '%").append(String.valueOf(conditions.get("Description")).replace("\\", "\\\\").replace("'", "''")).append("%'");
		}
		String column = "DateTimeEntry".equals(conditions.get("DateObject")) ? "DateTimeEntry" : "ValueDate";
		if (conditions.get("startDate") != null) {
			sql.append(" AND date(`account_journal`.`").append(column).append("`)>=").append(text(conditions.get("startDate")));
		}
		if (conditions.get("stopDate") != null) {
			sql.append(" AND date(`account_journal`.`").append(column).append("`)<=").append(text(conditions.get("stopDate")));
		}
		if (conditions.get("orderby") != null) {
			sql.append(" ORDER BY ").append(id(conditions.get("orderby")));
		}
		return sql.toString();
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

	// ---- hotel rooms, storefront, service requests ----

	/**
	 * Room check-in/out log with the room-type name (`Name`) and the customer's name; filters
	 * startDate, stopDate, LocationID, LocationIDs, UserID, RoomCode, Action, CustomerID, orderby.
	 */
	@SuppressWarnings("rawtypes")
	public static String roomUsageLogQuery(Map m) {
		StringBuilder sql = new StringBuilder(" `ht_room_usagelog`.*, `ht_room_type`.`Name`,"
				+ " concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`, `customers`.`LastName`) as `CustomerNameMerged`"
				+ " FROM `ht_room_usagelog` LEFT JOIN `ht_rooms` ON `ht_rooms`.`RoomCode`=`ht_room_usagelog`.`RoomCode`"
				+ " LEFT JOIN `ht_room_type` ON `ht_room_type`.`TypeSN`=`ht_rooms`.`TypeNo`"
				+ " LEFT JOIN `customers` ON `customers`.`ID`=`ht_room_usagelog`.`CustomerID` WHERE 1=1");
		for (String k : new String[] { "UserID", "Action", "CustomerID" }) {
			if (given(m, k)) {
				sql.append(" AND `ht_room_usagelog`.`").append(k).append("`=").append(id(m.get(k)));
			}
		}
		if (given(m, "RoomCode")) {
			sql.append(" AND `ht_room_usagelog`.`RoomCode`=").append(text(m.get("RoomCode")));
		}
		if (given(m, "LocationID")) {
			sql.append(" AND `ht_room_type`.`LocationID`=").append(id(m.get("LocationID")));
		}
		if (given(m, "LocationIDs")) {
			sql.append(" AND `ht_room_type`.`LocationID` in (").append(ids(m.get("LocationIDs"))).append(")");
		}
		if (given(m, "startDate")) {
			sql.append(" AND `ht_room_usagelog`.`Date_`>=").append(text(m.get("startDate")));
		}
		if (given(m, "stopDate")) {
			sql.append(" AND `ht_room_usagelog`.`Date_`<=").append(text(m.get("stopDate")));
		}
		if (given(m, "orderby")) {
			sql.append(" ORDER BY `ht_room_usagelog`.`ID`");
		}
		return sql.toString();
	}

	/**
	 * Supplier journals with the supplier's name, office location and whether still revertible
	 * (Editable, by the days of the limit), filtered by the map's ids, texts, Date range and
	 * Editable, ordered by ID when orderby is given.
	 */
	@SuppressWarnings("rawtypes")
	public static String supplierJournalQuery(String limit, Map m) {
		StringBuilder w = new StringBuilder();
		for (String k : new String[] { "ID", "SupplierID", "LocationID", "Type", "Currency" }) {
			if (given(m, k)) {
				w.append(" AND `supp_journals`.`").append(k).append("`=").append(id(m.get(k)));
			}
		}
		for (String k : new String[] { "Amount", "Issuedby", "Remarks" }) {
			if (given(m, k)) {
				w.append(" AND `supp_journals`.`").append(k).append("` like ").append(text("%" + m.get(k) + "%"));
			}
		}
		if (given(m, "LocationIDs")) {
			w.append(" AND `supp_journals`.`LocationID` in (").append(ids(m.get("LocationIDs"))).append(")");
		}
		if (given(m, "startDate")) {
			w.append(" AND `supp_journals`.`Date`>=").append(text(m.get("startDate")));
		}
		if (given(m, "stopDate")) {
			w.append(" AND `supp_journals`.`Date`<=").append(text(m.get("stopDate")));
		}
		if (given(m, "Editable")) {
			w.append(" AND ").append(editable("supp_journals", "DateTime", limit));
		}
		return " `supp_journals`.*, `suppliers`.`CompanyName` as `SupplierName`, `off_locations`.`Name` as `OfficeLocation`, "
				+ editable("supp_journals", "DateTime", limit) + " as `Editable`"
				+ " FROM `supp_journals` LEFT JOIN `suppliers` ON `suppliers`.`ID`=`supp_journals`.`SupplierID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`supp_journals`.`LocationID`"
				+ " WHERE 1=1" + w + (given(m, "orderby") ? " ORDER BY `supp_journals`.`ID`" : "");
	}

	/** the last banked cash lodgements with their bank and account names (Dash_BankedCash_View) */
	@SuppressWarnings("rawtypes")
	public static String bankedCashDashQuery(String limit, Map conditions) {
		return " `bankedcash`.*, `bankacc`.`BankName`, `bankacc`.`AccName`"
				+ " FROM `bankedcash` LEFT JOIN `bankacc` ON `bankacc`.`ID`=`bankedcash`.`BankAccID`"
				+ financeWhere("bankedcash", "DateTime", limit, conditions);
	}

	/** the `customers` whose birthday is today (MonthDay, mm-dd), of Status and UserID when given */
	@SuppressWarnings("rawtypes")
	public static String customerBirthdayTodayQuery(Map conditions) {
		return customerBirthdayColumns(conditions) + " AND date_format(`customers`.`DateOfBirth`,'%m-%d')=" + text(conditions.get("MonthDay"));
	}

	/** the `customers` whose birthday is later in this Month than today (MonthDay), by day */
	@SuppressWarnings("rawtypes")
	public static String customerBirthdayMonthQuery(Map conditions) {
		return customerBirthdayColumns(conditions) + " AND date_format(`customers`.`DateOfBirth`,'%m')=" + text(conditions.get("Month"))
				+ " AND date_format(`customers`.`DateOfBirth`,'%m-%d')>" + text(conditions.get("MonthDay"))
				+ " ORDER BY date_format(`customers`.`DateOfBirth`,'%d')";
	}

	@SuppressWarnings("rawtypes")
	private static String customerBirthdayColumns(Map c) {
		StringBuilder sql = new StringBuilder(" `customers`.`ID`, trim(concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`,"
				+ " `customers`.`MiddleName`, `customers`.`LastName`)) as `FullName`, `customers`.`CompanyName` as `ClassName`,"
				+ " date_format(`customers`.`DateOfBirth`,'%m-%d') as `DayOfBirth`"
				+ " FROM `customers` WHERE `customers`.`DateOfBirth` is not null");
		for (String key : new String[] {"Status", "UserID"}) {
			if (given(c.get(key))) {
				sql.append(" AND `customers`.`").append(key).append("`=").append(id(c.get(key)));
			}
		}
		return sql.toString();
	}

	/** the `staff` whose birthday is today (MonthDay, mm-dd), of Status, LocationID and LocationIDs when given */
	@SuppressWarnings("rawtypes")
	public static String staffBirthdayTodayQuery(Map conditions) {
		return staffBirthdayColumns(conditions) + " AND date_format(`staff`.`DateOfBirth`,'%m-%d')=" + text(conditions.get("MonthDay"));
	}

	/** the `staff` whose birthday is later in this Month than today (MonthDay), by day */
	@SuppressWarnings("rawtypes")
	public static String staffBirthdayMonthQuery(Map conditions) {
		return staffBirthdayColumns(conditions) + " AND date_format(`staff`.`DateOfBirth`,'%m')=" + text(conditions.get("Month"))
				+ " AND date_format(`staff`.`DateOfBirth`,'%m-%d')>" + text(conditions.get("MonthDay"))
				+ " ORDER BY date_format(`staff`.`DateOfBirth`,'%d')";
	}

	@SuppressWarnings("rawtypes")
	private static String staffBirthdayColumns(Map c) {
		StringBuilder sql = new StringBuilder(" `staff`.`ID`, trim(concat_ws(' ', `staff`.`Title`, `staff`.`FirstName`, `staff`.`LastName`)) as `FullName`,"
				+ " ifnull(`depts`.`Name`,'') as `Depts`, date_format(`staff`.`DateOfBirth`,'%m-%d') as `DayOfBirth`"
				+ " FROM `staff` LEFT JOIN `depts` ON `depts`.`ID`=`staff`.`DeptID` WHERE `staff`.`DateOfBirth` is not null");
		for (String key : new String[] {"Status", "LocationID"}) {
			if (given(c.get(key))) {
				sql.append(" AND `staff`.`").append(key).append("`=").append(id(c.get(key)));
			}
		}
		if (given(c.get("LocationIDs"))) {
			sql.append(" AND `staff`.`LocationID` in (").append(ids(c.get("LocationIDs"))).append(")");
		}
		return sql.toString();
	}

	/**
	 * Product stocks with their product, warehouse and supplier names, expiry date and days to it
	 * (Dash_StockExpiryLevel); filters Status (of the product), LocationID, LocationIDs.
	 */
	@SuppressWarnings("rawtypes")
	public static String stockExpiryQuery(Map c) {
		StringBuilder sql = new StringBuilder(" `stocks`.`ID`, `products`.`Name` as `Product`, `warehouses`.`Name` as `WareHouse`,"
				+ " `stocks`.`UnitsInStock`, `stocks`.`ExpireDate_` as `ExpireDate`, DATEDIFF(`stocks`.`ExpireDate_`,UTC_DATE()) as `DaysToExpire`,"
				+ " `stocks`.`SupplierID`, `suppliers`.`CompanyName` as `Supplier`"
				+ " FROM `stocks` JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=`stocks`.`SupplierID`"
				+ " WHERE 1=1");
		if (given(c.get("Status"))) {
			sql.append(" AND `products`.`Status`=").append(id(c.get("Status")));
		}
		if (given(c.get("LocationID"))) {
			sql.append(" AND `warehouses`.`LocationID`=").append(id(c.get("LocationID")));
		}
		if (given(c.get("LocationIDs"))) {
			sql.append(" AND `warehouses`.`LocationID` in (").append(ids(c.get("LocationIDs"))).append(")");
		}
		return sql.toString();
	}

	/** the count of product stock rows and their FROM, after the caller's stock value column */
	@SuppressWarnings("rawtypes")
	public static String productStockCountQuery(Map conditions) {
		return " count(`stocks`.`ID`) as `Stocks` FROM `stocks`";
	}

	/** the count of raw material stock rows and their FROM, after the caller's stock value column */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialStockCountQuery(Map conditions) {
		return " count(`stocks_rawm`.`ID`) as `Stocks` FROM `stocks_rawm`";
	}

	/** the payment vouchers, with the registration time as `DateRegistered_` (Dash_PVoucher_View) */
	@SuppressWarnings("rawtypes")
	public static String paymentVoucherDashQuery(String limit, Map conditions) {
		return " `pvoucher`.*, " + editable("pvoucher", "DateRegistered", limit) + " as `Editable`"
				+ " FROM `pvoucher`" + financeWhere("pvoucher", "DateRegistered", limit, conditions);
	}

	/**
	 * Raw material stocks with material, warehouse and supplier names, at or below their reorder
	 * level when Reorder is given (Dash_RawMStockReoderLevel); filters Status, LocationID, LocationIDs.
	 */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialReorderQuery(Map c) {
		StringBuilder sql = new StringBuilder(" `stocks_rawm`.*, `rawmaterials`.`Name` as `RawMaterial`, `warehouses`.`Name` as `WareHouse`,"
				+ " `suppliers`.`CompanyName` as `Supplier`"
				+ " FROM `stocks_rawm` JOIN `rawmaterials` ON `rawmaterials`.`ID`=`stocks_rawm`.`RID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks_rawm`.`WID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=`stocks_rawm`.`SupplierID`"
				+ " WHERE 1=1");
		if (given(c.get("Status"))) {
			sql.append(" AND `rawmaterials`.`Status`=").append(id(c.get("Status")));
		}
		if (given(c.get("Reorder"))) {
			sql.append(" AND `stocks_rawm`.`UnitsInStock`<=`stocks_rawm`.`ReOderLevel`");
		}
		if (given(c.get("LocationID"))) {
			sql.append(" AND `warehouses`.`LocationID`=").append(id(c.get("LocationID")));
		}
		if (given(c.get("LocationIDs"))) {
			sql.append(" AND `warehouses`.`LocationID` in (").append(ids(c.get("LocationIDs"))).append(")");
		}
		return sql.toString();
	}

	/** one product by the map's ID with its custom fields */
	@SuppressWarnings("rawtypes")
	public static String productByIdQuery(Map conditions) {
		return " `products`.*, `products_cust`.* FROM `products` LEFT JOIN `products_cust` ON `products_cust`.`__ID`=`products`.`ID`"
				+ " WHERE `products`.`ID`=" + id(conditions.get("ID"));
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
				sql.append(" AND `products`.`").append(key).append("` like ").append(text("%" + conditions.get(key) + "%"));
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
		exactFilters(sql, conditions, exact, false);
		String[][] like = {{"Product", "`products`.`Name`"}, {"Barcode", "concat_ws(',', `products`.`Barcode`, `products`.`BarcodeVaried`)"},
				{"WareHouse", "`warehouses`.`Name`"}, {"Supplier", "`suppliers`.`CompanyName`"}};
		for (String[] f : like) {
			if (conditions.get(f[0]) != null) {
				sql.append(" AND ").append(f[1]).append(" like ").append(text("%" + conditions.get(f[0]) + "%"));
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

	/** the customer name (CustomerNameMerged) and balance (CustomerCurrentBal) of rows joined to `customers` */
	public static String customerColumns(boolean anonymous) {
		return ", concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`, `customers`.`LastName`) as `CustomerNameMerged`,"
				+ " `customers`.`CurrentBal` as `CustomerCurrentBal`";
	}

	/** the columns of the sales day reports: the DateObject columns as days, the rest of the row as listed */
	private static String salesDayColumns(String table, String amountColumns) {
		return " `" + table + "`.`ID`, `" + table + "`.`CustomerID`, `" + table + "`.`LocationID`, `" + table + "`.`UserID`, `" + table + "`.`Currency`,"
				+ " `" + table + "`.`ToGCRate`, " + amountColumns + ","
				+ " Date(`" + table + "`.`DateTime`) as `DateTime`, Date(`" + table + "`.`DateTimeWritten`) as `DateTimeWritten`,"
				+ " `" + table + "`.`DateTime_`, `off_locations`.`Name` as `OfficeLocation`," + customerNameMerged(table)
				+ " FROM `" + table + "` LEFT JOIN `customers` ON `customers`.`ID`=`" + table + "`.`CustomerID`"
				+ " LEFT JOIN `customers1` ON `customers1`.`ID`=`" + table + "`.`CustomerIDA`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`" + table + "`.`LocationID`";
	}

	/** invoices as the invoice query lists them: the invoice list with the customer's name as `CustomerName` */
	@SuppressWarnings("rawtypes")
	public static String invoiceQueryViewQuery(String limit, boolean anonymous, boolean deleted, Map m) {
		return " concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`, `customers`.`LastName`) as `CustomerName`,"
				+ invoiceListQuery(limit, anonymous, deleted, m);
	}

	/** invoices of the day reports (by location): amounts, days and names; callers append the order */
	@SuppressWarnings("rawtypes")
	public static String invoiceDaysQuery(String limit, boolean anonymous, boolean deleted, Map m) {
		return salesDayColumns("invoice", "`invoice`.`Total`, `invoice`.`Vat`, (`invoice`.`Total`+`invoice`.`Vat`) as `Total_Vat`")
				+ " WHERE 1=1" + (anonymous ? " AND `invoice`.`CustomerID`=0" : "") + salesFilters("invoice", limit, m) + " ";
	}

	/** FROM and WHERE of the invoice breakdowns (sums grouped by the caller) */
	@SuppressWarnings("rawtypes")
	public static String invoiceBreakdownFrom(boolean anonymous, String limit, boolean deleted, boolean walkIn, Map m) {
		return " FROM `invoice` WHERE 1=1" + (anonymous ? " AND `invoice`.`CustomerID`=0" : "") + salesFilters("invoice", limit, m);
	}

	/** the invoices' product items as `AmountGlobal` (in the global currency) with the product's `CategoryID` */
	@SuppressWarnings("rawtypes")
	public static String invoiceItemsByCategoryFrom(Map m) {
		return "(SELECT (`productsitems`.`Qty`*`productsitems`.`UnitPrice`-`productsitems`.`ItemDiscount`)*`invoice`.`ToGCRate` as `AmountGlobal`,"
				+ " `products`.`CategoryID` FROM `productsitems` JOIN `invoice` ON `invoice`.`ID`=`productsitems`.`InvoiceID`"
				+ " JOIN `stocks` ON `stocks`.`ID`=`productsitems`.`StockID` JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " WHERE 1=1" + salesFilters("invoice", "", m) + ") as `items`";
	}

	/** receipts as the receipt query lists them: the receipt list with the customer's name as `CustomerName` */
	@SuppressWarnings("rawtypes")
	public static String receiptQueryViewQuery(String limit, boolean customerJoin, boolean deleted, Map m) {
		return " concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`, `customers`.`LastName`) as `CustomerName`,"
				+ receiptListQuery(limit, customerJoin, deleted, m);
	}

	/** receipts of the day reports (by location, by payment method); callers append the order */
	@SuppressWarnings("rawtypes")
	public static String receiptDaysQuery(String limit, boolean customerJoin, boolean deleted, Map m) {
		return salesDayColumns("receipts", "`receipts`.`Amount`, `receipts`.`PaymentMode`, `receipts`.`BankPType`, `receipts`.`Purpose`")
				+ " WHERE 1=1" + salesFilters("receipts", limit, m) + " ";
	}

	/** FROM and WHERE of the receipt breakdowns (sums grouped by the caller) */
	@SuppressWarnings("rawtypes")
	public static String receiptBreakdownFrom(boolean deleted, String limit, boolean customerJoin, boolean walkIn, Map m) {
		return " FROM `receipts` WHERE 1=1" + salesFilters("receipts", limit, m);
	}

	/** customer journals (or deleted ones) with customer name, office location and whether still editable */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String salesJournalQuery(String limit, boolean deleted, Map m) {
		String table = deleted ? "journals_d" : "journals";
		String t = "`" + table + "`.";
		java.util.Map f = new java.util.HashMap(m);
		f.remove("orderby");
		f.remove("Amount");
		if (!given(f, "DateObject")) {
			f.put("DateObject", "Date");
		}
		StringBuilder w = new StringBuilder(salesFilters(table, limit, f));
		if (given(m, "Amount")) {
			w.append(" AND ").append(t).append("`Amount`=").append(Double.parseDouble(String.valueOf(m.get("Amount")).trim()));
		}
		if (given(m, "Type")) {
			w.append(" AND ").append(t).append("`Type`=").append(id(m.get("Type")));
		}
		if (given(m, "Issuedby")) {
			w.append(" AND ").append(t).append("`Issuedby` like ").append(text("%" + m.get("Issuedby") + "%"));
		}
		if (given(m, "Remarks")) {
			w.append(" AND ").append(t).append("`Remarks` like ").append(text("%" + m.get("Remarks") + "%"));
		}
		return " " + t + "*, `off_locations`.`Name` as `OfficeLocation`,"
				+ " concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`, `customers`.`LastName`) as `CustomerNameMerged`,"
				+ " concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`, `customers`.`LastName`) as `CustomerName`,"
				+ " " + editable(table, "DateTime", limit) + " as `Editable`"
				+ " FROM `" + table + "` LEFT JOIN `customers` ON `customers`.`ID`=" + t + "`CustomerID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=" + t + "`LocationID`"
				+ " WHERE 1=1" + w + (given(m, "orderby") ? " ORDER BY " + t + "`ID`" : "");
	}

	/** proforma invoices with totals, office location, customer name and whether still editable */
	@SuppressWarnings("rawtypes")
	public static String pInvoiceListQuery(String limit, boolean anonymous, Map m) {
		return " `invoicep`.*, (`invoicep`.`Total`+`invoicep`.`Vat`) as `Total_Vat`,"
				+ " `invoicep`.`DateTime` as `DateTime_`, `invoicep`.`DateTimeWritten` as `DateTimeWritten_`,"
				+ " `off_locations`.`Name` as `OfficeLocation`," + customerNameMerged("invoicep") + ", " + editable("invoicep", limit) + " as `Editable`"
				+ " FROM `invoicep` LEFT JOIN `customers` ON `customers`.`ID`=`invoicep`.`CustomerID`"
				+ " LEFT JOIN `customers1` ON `customers1`.`ID`=`invoicep`.`CustomerIDA`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`invoicep`.`LocationID`"
				+ " WHERE 1=1" + (anonymous ? " AND `invoicep`.`CustomerID`=0" : "") + salesFilters("invoicep", limit, m);
	}

	/** the modules of the admin schema with their group and menu (GroupMenuID, GroupMenuLabel) */
	public static String buildAccessFilter(String schemaName) { return moduleAccessQuery(schemaName); }

	/**
	 * Modules of the admin schema with their sub-module links (URL, Label) and their group and menu;
	 * callers add "and `modules`.`ID` in (...)" and the order.
	 */
	public static String buildAccessFilterWithSub(String schemaName) {
		String s = "`" + schemaName + "`.";
		return " `modules`.`ID`, `modules`.`Position`, `modules_sub`.`URL`, `modules_sub`.`Label`, `modules_sub`.`GroupLabel`,"
				+ " `modules_sub`.`GroupDisplayOrder`, `modules_sub`.`DisplayOrder`,"
				+ " `modulemenu`.`ID` as `GroupMenuID`, `modulemenu`.`MenuLabel` as `GroupMenuLabel`"
				+ " FROM " + s + "`modules` JOIN " + s + "`modulemenu` ON `modulemenu`.`ID`=`modules`.`MenuID`"
				+ " JOIN " + s + "`modules_sub` ON `modules_sub`.`ModuleID`=`modules`.`ID`"
				+ " WHERE 1=1";
	}

	/**
	 * Achievement logs filtered by the map's ID, UserID, LocationID, LocationIDs, the Date range
	 * startDate to stopDate and parts of Achievements, Challenges, ProposedSolutions and Comments.
	 */
	@SuppressWarnings("rawtypes")
	public static String achievementQuery(Map conditions) {
		StringBuilder sql = new StringBuilder(" `achievements`.* FROM `achievements` WHERE 1=1");
		for (String key : new String[] {"ID", "UserID", "LocationID"}) {
			if (given(conditions, key)) {
				sql.append(" AND `achievements`.`").append(key).append("`=").append(id(conditions.get(key)));
			}
		}
		if (given(conditions, "LocationIDs")) {
			sql.append(idList("`achievements`.`LocationID`", conditions.get("LocationIDs")));
		}
		for (String key : new String[] {"Achievements", "Challenges", "ProposedSolutions", "Comments"}) {
			if (given(conditions, key)) {
				sql.append(" AND `achievements`.`").append(key).append("` LIKE '%").append(escaped(conditions.get(key))).append("%'");
			}
		}
		if (given(conditions, "startDate")) {
			sql.append(" AND `achievements`.`Date`>=").append(text(conditions.get("startDate")));
		}
		if (given(conditions, "stopDate")) {
			sql.append(" AND `achievements`.`Date`<=").append(text(conditions.get("stopDate")));
		}
		return sql.toString();
	}

	/** the leave request of the map's ID with the staff member's name, number, designation and department */
	@SuppressWarnings("rawtypes")
	public static String staffLeaveQuery(Map conditions) {
		return " `staffleave`.*, `staff`.`EmployeeID`, `staff`.`Designation`, `depts`.`Name` as `Depts`,"
				+ " concat(IFNULL(`staff`.`Title`,''),' ',IFNULL(`staff`.`FirstName`,''),' ',IFNULL(`staff`.`LastName`,'')) as `StaffName`"
				+ " FROM `staffleave` LEFT JOIN `staff` ON `staff`.`ID`=`staffleave`.`StaffID`"
				+ " LEFT JOIN `depts` ON `depts`.`ID`=`staff`.`DeptID`"
				+ " WHERE `staffleave`.`ID`=" + (given(conditions, "ID") ? id(conditions.get("ID")) : 0);
	}

	/**
	 * Payroll runs with the staff member's name and bank details, filtered by the staff's
	 * LocationID(s), UserID, StaffID and the startDate to stopDate range of the run's DateTime;
	 * "orderby" sorts them by ID.
	 */
	@SuppressWarnings("rawtypes")
	public static String payrollSchedulesQuery(Map conditions) {
		StringBuilder sql = new StringBuilder(" `payrollschedules`.*, `staff`.`BankName`, `staff`.`BankAccount`, `staff`.`SortCode`,"
				+ " concat(IFNULL(`staff`.`Title`,''),' ',IFNULL(`staff`.`FirstName`,''),' ',IFNULL(`staff`.`LastName`,'')) as `FullName`"
				+ " FROM `payrollschedules` JOIN `staff` ON `staff`.`ID`=`payrollschedules`.`StaffID`"
				+ " WHERE 1=1");
		if (given(conditions, "LocationID")) {
			sql.append(" AND `staff`.`LocationID`=").append(id(conditions.get("LocationID")));
		}
		if (given(conditions, "LocationIDs")) {
			sql.append(idList("`staff`.`LocationID`", conditions.get("LocationIDs")));
		}
		for (String key : new String[] {"UserID", "StaffID"}) {
			if (given(conditions, key)) {
				sql.append(" AND `payrollschedules`.`").append(key).append("`=").append(id(conditions.get(key)));
			}
		}
		if (given(conditions, "startDate")) {
			sql.append(" AND date(`payrollschedules`.`DateTime`)>=").append(text(conditions.get("startDate")));
		}
		if (given(conditions, "stopDate")) {
			sql.append(" AND date(`payrollschedules`.`DateTime`)<=").append(text(conditions.get("stopDate")));
		}
		if (conditions.get("orderby") != null) {
			sql.append(" ORDER BY `payrollschedules`.`ID`");
		}
		return sql.toString();
	}

	/** the warehouse of WareHouseID (Name, OfficeLocation), within LocationID when given */
	@SuppressWarnings("rawtypes")
	public static String warehouseByIdQuery(Map m) {
		return buildWarehouseQuery(m) + " AND `warehouses`.`ID`=" + id(m.get("WareHouseID"));
	}

	/** appends " AND column in (ids)" for a comma separated list of ids */
	private static void idList(StringBuilder sql, String column, Object list) {
		sql.append(" AND ").append(column).append(" in (").append(ids(list)).append(")");
	}

	/**
	 * Stock transfers with product, source and destination warehouses and office locations and
	 * `Editable` (within the edit limit, days). Filters TransferID, TransferIDS, SSID, DSID, PID,
	 * Product (part), Source/Dest LocationID and WareHouseID, UserID, startDate and stopDate on
	 * DateObject (DateTime or DateTransfered); Editable keeps the editable ones; orderby sorts by ID.
	 */
	@SuppressWarnings("rawtypes")
	public static String stockTransferQuery(String editLimit, Map m) {
		StringBuilder sql = new StringBuilder(" `stocktransfer`.*, `ss`.`PID`, `products`.`Name` as `Product`, `products`.`Measure`,"
				+ " ifnull(`products`.`MeasureC`,'') as `MeasureC`,"
				+ " `sw`.`Name` as `SourceWareHouse`, `sw`.`LocationID` as `SourceLocationID`, `sl`.`Name` as `SourceOfficeLocation`,"
				+ " `dw`.`Name` as `DestWareHouse`, `dw`.`LocationID` as `DestLocationID`, `dl`.`Name` as `DestOfficeLocation`,"
				+ rawmEditable(editLimit, "`stocktransfer`.`DateTime`")
				+ " FROM `stocktransfer` JOIN `stocks` `ss` ON `ss`.`ID`=`stocktransfer`.`SSID`"
				+ " JOIN `stocks` `ds` ON `ds`.`ID`=`stocktransfer`.`DSID`"
				+ " JOIN `products` ON `products`.`ID`=`ss`.`PID`"
				+ " JOIN `warehouses` `sw` ON `sw`.`ID`=`ss`.`WID` LEFT JOIN `off_locations` `sl` ON `sl`.`ID`=`sw`.`LocationID`"
				+ " JOIN `warehouses` `dw` ON `dw`.`ID`=`ds`.`WID` LEFT JOIN `off_locations` `dl` ON `dl`.`ID`=`dw`.`LocationID`"
				+ " WHERE 1=1");
		String[][] exact = {{"TransferID", "`stocktransfer`.`ID`"}, {"SSID", "`stocktransfer`.`SSID`"}, {"DSID", "`stocktransfer`.`DSID`"},
				{"PID", "`ss`.`PID`"}, {"SourceLocationID", "`sw`.`LocationID`"}, {"DestLocationID", "`dw`.`LocationID`"},
				{"SourceWareHouseID", "`ss`.`WID`"}, {"DestWareHouseID", "`ds`.`WID`"}, {"UserID", "`stocktransfer`.`UserID`"}};
		exactFilters(sql, m, exact, false);
		if (m.get("TransferIDS") != null) {
			idList(sql, "`stocktransfer`.`ID`", m.get("TransferIDS"));
		}
		if (m.get("Product") != null) {
			sql.append(" AND `products`.`Name` like ").append(text("%" + m.get("Product") + "%"));
		}
		String date = "DateTransfered".equals(m.get("DateObject")) ? "`stocktransfer`.`DateTransfered`" : "`stocktransfer`.`DateTime`";
		if (m.get("startDate") != null) {
			sql.append(" AND ").append(date).append(">=").append(text(m.get("startDate")));
		}
		if (m.get("stopDate") != null) {
			sql.append(" AND ").append(date).append("<").append(text(m.get("stopDate"))).append(" + INTERVAL 1 DAY");
		}
		long days = editLimit == null || editLimit.trim().isEmpty() ? 0 : id(editLimit);
		if (m.get("Editable") != null && days > 0) {
			sql.append(" AND `stocktransfer`.`DateTime`>=UTC_TIMESTAMP() - INTERVAL ").append(days).append(" DAY");
		}
		if (m.get("orderby") != null) {
			sql.append(" ORDER BY `stocktransfer`.`ID` DESC");
		}
		return sql.toString();
	}

	/**
	 * Stock usage items with their batch (BatchRefNo, DateTime, DateEntry), product, warehouse,
	 * office location and `Editable` (within the edit limit, days). Filters StockUsageID, StockID,
	 * BatchID, ProductID, ProductIDs, WareHouseID, LocationID, LocationIDs, Currency, Qty,
	 * UnitCostPrice, Note and BatchRefNo (part), startDate and stopDate; orderby sorts by ID.
	 */
	@SuppressWarnings("rawtypes")
	public static String stockUsageQuery(String editLimit, Map m) {
		StringBuilder sql = new StringBuilder(" `stock_used`.*, `stock_used_b`.`BatchRefNo`, `stock_used_b`.`DateTime`, `stock_used_b`.`DateTime_`,"
				+ " `stock_used_b`.`DateEntry`, `stock_used_b`.`DateEntry_`, `stock_used_b`.`ANotes`, `stock_used_b`.`UserID`,"
				+ " `stocks`.`PID` as `ProductID`, `stocks`.`WID`, `products`.`Name` as `Product`, `products`.`Measure`,"
				+ " ifnull(`products`.`MeasureC`,'') as `MeasureC`, `warehouses`.`Name` as `WareHouse`, `warehouses`.`LocationID`,"
				+ " `off_locations`.`Name` as `OfficeLocation`,"
				+ rawmEditable(editLimit, "`stock_used_b`.`DateTime`")
				+ " FROM `stock_used` JOIN `stock_used_b` ON `stock_used_b`.`ID_`=`stock_used`.`BatchID`"
				+ " JOIN `stocks` ON `stocks`.`ID`=`stock_used`.`StockID`"
				+ " JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " WHERE 1=1");
		String[][] exact = {{"StockUsageID", "`stock_used`.`ID`"}, {"StockID", "`stock_used`.`StockID`"}, {"BatchID", "`stock_used`.`BatchID`"},
				{"ProductID", "`stocks`.`PID`"}, {"WareHouseID", "`stocks`.`WID`"}, {"LocationID", "`warehouses`.`LocationID`"},
				{"Currency", "`stock_used`.`Currency`"}};
		exactFilters(sql, m, exact, false);
		if (m.get("ProductIDs") != null) {
			idList(sql, "`stocks`.`PID`", m.get("ProductIDs"));
		}
		if (m.get("LocationIDs") != null) {
			idList(sql, "`warehouses`.`LocationID`", m.get("LocationIDs"));
		}
		if (m.get("Qty") != null) {
			sql.append(" AND `stock_used`.`Qty`=").append(Double.parseDouble(String.valueOf(m.get("Qty")).trim()));
		}
		if (m.get("UnitCostPrice") != null) {
			sql.append(" AND `stock_used`.`UnitCostPrice`=").append(Double.parseDouble(String.valueOf(m.get("UnitCostPrice")).trim()));
		}
		if (m.get("Note") != null) {
			sql.append(" AND `stock_used`.`Note` like ").append(text("%" + m.get("Note") + "%"));
		}
		if (m.get("BatchRefNo") != null) {
			sql.append(" AND `stock_used_b`.`BatchRefNo` like ").append(text("%" + m.get("BatchRefNo") + "%"));
		}
		if (m.get("startDate") != null) {
			sql.append(" AND `stock_used_b`.`DateTime`>=").append(text(m.get("startDate")));
		}
		if (m.get("stopDate") != null) {
			sql.append(" AND `stock_used_b`.`DateTime`<").append(text(m.get("stopDate"))).append(" + INTERVAL 1 DAY");
		}
		if (m.get("orderby") != null) {
			sql.append(" ORDER BY `stock_used`.`ID` DESC");
		}
		return sql.toString();
	}

	/**
	 * Stock in the bin with its stock (PID, SupplierID), product, supplier, warehouse and office
	 * location. Filters ID, StockID, PID, SupplierID, WareHouseID, Currency, LocationID,
	 * LocationIDs, Remarks (part), startDate and stopDate (on DateTime).
	 */
	@SuppressWarnings("rawtypes")
	public static String stockBinQuery(Map m) {
		StringBuilder sql = new StringBuilder(" `stocks_bin`.*, `stocks`.`PID`, `stocks`.`SupplierID`, `products`.`Name` as `Product`,"
				+ " `suppliers`.`CompanyName` as `Supplier`, `warehouses`.`Name` as `WareHouse`, `warehouses`.`LocationID`,"
				+ " `off_locations`.`Name` as `OfficeLocation`"
				+ " FROM `stocks_bin` JOIN `stocks` ON `stocks`.`ID`=`stocks_bin`.`StockID`"
				+ " JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=`stocks`.`SupplierID`"
				+ " WHERE 1=1");
		String[][] exact = {{"ID", "`stocks_bin`.`ID`"}, {"StockID", "`stocks_bin`.`StockID`"}, {"PID", "`stocks`.`PID`"},
				{"SupplierID", "`stocks`.`SupplierID`"}, {"WareHouseID", "`stocks`.`WID`"}, {"Currency", "`stocks_bin`.`Currency`"},
				{"LocationID", "`warehouses`.`LocationID`"}};
		exactFilters(sql, m, exact, false);
		if (m.get("LocationIDs") != null) {
			idList(sql, "`warehouses`.`LocationID`", m.get("LocationIDs"));
		}
		if (m.get("Remarks") != null) {
			sql.append(" AND `stocks_bin`.`Remarks` like ").append(text("%" + m.get("Remarks") + "%"));
		}
		if (m.get("startDate") != null) {
			sql.append(" AND `stocks_bin`.`DateTime`>=").append(text(m.get("startDate")));
		}
		if (m.get("stopDate") != null) {
			sql.append(" AND `stocks_bin`.`DateTime`<").append(text(m.get("stopDate"))).append(" + INTERVAL 1 DAY");
		}
		return sql.toString();
	}

	/**
	 * Stock adjustments with product, warehouse and office location and `Editable` (within the
	 * edit limit, days). Filters ID, StockID, PID, Product (part), WareHouseID, UserID, LocationID,
	 * LocationIDs, startDate and stopDate; orderby sorts by ID.
	 */
	@SuppressWarnings("rawtypes")
	public static String stockAdjustmentQuery(String editLimit, Map m) {
		StringBuilder sql = new StringBuilder(" `stocks_adj`.*, `stocks`.`PID`, `products`.`Name` as `Product`, `products`.`Measure`,"
				+ " `warehouses`.`Name` as `WareHouse`, `warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation`,"
				+ rawmEditable(editLimit, "`stocks_adj`.`DateTime`")
				+ " FROM `stocks_adj` JOIN `stocks` ON `stocks`.`ID`=`stocks_adj`.`StockID`"
				+ " JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " WHERE 1=1");
		String[][] exact = {{"ID", "`stocks_adj`.`ID`"}, {"StockID", "`stocks_adj`.`StockID`"}, {"PID", "`stocks`.`PID`"},
				{"WareHouseID", "`stocks`.`WID`"}, {"UserID", "`stocks_adj`.`UserID`"}, {"LocationID", "`warehouses`.`LocationID`"}};
		exactFilters(sql, m, exact, false);
		if (m.get("LocationIDs") != null) {
			idList(sql, "`warehouses`.`LocationID`", m.get("LocationIDs"));
		}
		if (m.get("Product") != null) {
			sql.append(" AND `products`.`Name` like ").append(text("%" + m.get("Product") + "%"));
		}
		if (m.get("startDate") != null) {
			sql.append(" AND `stocks_adj`.`DateTime`>=").append(text(m.get("startDate")));
		}
		if (m.get("stopDate") != null) {
			sql.append(" AND `stocks_adj`.`DateTime`<").append(text(m.get("stopDate"))).append(" + INTERVAL 1 DAY");
		}
		if (m.get("orderby") != null) {
			sql.append(" ORDER BY `stocks_adj`.`ID` DESC");
		}
		return sql.toString();
	}

	/**
	 * Payment vouchers with their category and sub-category names ('' when none), office name, the approver as
	 * PaymentApprovedBy and whether they are still editable (by DateRegistered and the limit's days).
	 */
	@SuppressWarnings("rawtypes")
	public static String pvoucherListQuery(Object limit, Map conditions) {
		return " `pvoucher`.*, ifnull((SELECT `Name` FROM `expense_category` WHERE `ID`=`pvoucher`.`CategoryID`),'') as `Category`,"
				+ " ifnull((SELECT `Name` FROM `expense_subcategory` WHERE `ID`=`pvoucher`.`SubCategoryID`),'') as `SubCategory`,"
				+ " (SELECT `Name` FROM `off_locations` WHERE `ID`=`pvoucher`.`LocationID`) as `OfficeLocation`,"
				+ " `pvoucher`.`ApprovedBy` as `PaymentApprovedBy`, " + editable("pvoucher", "DateRegistered", String.valueOf(limit)) + " as `Editable`"
				+ pvoucherFromWhere(String.valueOf(limit), conditions);
	}

	/**
	 * The FROM and WHERE of pvoucherListQuery: the finance list filters (Date by default), SupplierID,
	 * CustomerID (in the CustomerID_Field column), Mode, PMode ("=0" cash, else not cash), Receiver
	 * (part of), Editable and orderby.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String pvoucherFromWhere(String limit, Map conditions) {
		Map f = new java.util.HashMap(conditions);
		f.remove("Editable");
		f.remove("orderby");
		StringBuilder sql = new StringBuilder(" FROM `pvoucher`").append(financeWhere("pvoucher", "Date", limit, f));
		Object field = conditions.get("CustomerID_Field");
		String customerColumn = given(field) && String.valueOf(field).matches("\\w+") ? String.valueOf(field) : "CustomerID";
		if (given(conditions.get("SupplierID"))) {
			sql.append(" AND `pvoucher`.`SupplierID`=").append(id(conditions.get("SupplierID")));
		}
		if (given(conditions.get("CustomerID"))) {
			sql.append(" AND `pvoucher`.`").append(customerColumn).append("`=").append(id(conditions.get("CustomerID")));
		}
		if (given(conditions.get("Mode"))) {
			sql.append(" AND `pvoucher`.`Mode`=").append(id(conditions.get("Mode")));
		}
		if (given(conditions.get("PMode"))) {
			sql.append(" AND `pvoucher`.`Mode`").append("=0".equals(conditions.get("PMode")) ? "=0" : "!=0");
		}
		if (given(conditions.get("Receiver"))) {
			sql.append(" AND `pvoucher`.`Receiver` LIKE ").append(text("%" + String.valueOf(conditions.get("Receiver")).trim() + "%"));
		}
		if (given(conditions.get("Editable"))) {
			sql.append(" AND ").append(editable("pvoucher", "DateRegistered", limit));
		}
		if (given(conditions.get("orderby"))) {
			sql.append(" ORDER BY `pvoucher`.`ID` DESC");
		}
		return sql.toString();
	}

	/** the users of the map's UIDs (a comma list) with their staff record, for the columns UID, FirstName, LastName */
	@SuppressWarnings("rawtypes")
	public static String userNamesQuery(Map conditions) {
		return " `users`.`StaffID` FROM `users` LEFT JOIN `staff` ON `staff`.`ID`=`users`.`StaffID` WHERE 1=1"
				+ idList("`users`.`UID`", conditions.get("UIDs"));
	}

	// ---- raw materials: transfers, usage, bins, stock views, prices, demand ----

	/** one warehouse (WareHouseID) with its Name and office location (`OfficeLocation`) */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialTransferWarehouseQuery(Map m) {
		return " `warehouses`.`ID`, `warehouses`.`Name`, `warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation`"
				+ " FROM `warehouses` LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " WHERE `warehouses`.`ID`=" + id(m.get("WareHouseID"));
	}

	/**
	 * Raw material stock transfers with the material (`RawMaterial`, Measure, MeasureC), source and
	 * destination warehouses and office locations and `Editable`; filters TransferID, TransferIDS
	 * (a list), Editable, SSID, DSID, RawMaterialID, Source/DestLocationID, Source/DestWareHouseID,
	 * startDate and stopDate on the DateObject column (DateTime or DateTransfered).
	 */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialTransferQuery(String editLimit, Map m) {
		long days = editLimit == null || editLimit.trim().isEmpty() ? 0 : id(editLimit);
		String editable = days <= 0 ? "1" : "(`stocktransfer_rawm`.`DateTime`>=UTC_TIMESTAMP() - INTERVAL " + days + " DAY)";
		StringBuilder sql = new StringBuilder(" `stocktransfer_rawm`.*, `rawmaterials`.`Name` as `RawMaterial`, `rawmaterials`.`Measure`, `rawmaterials`.`MeasureC`,"
				+ " `ss`.`RID`, `sw`.`Name` as `SourceWareHouse`, `sw`.`LocationID` as `SourceLocationID`, `sl`.`Name` as `SourceOfficeLocation`,"
				+ " `dw`.`Name` as `DestWareHouse`, `dw`.`LocationID` as `DestLocationID`, `dl`.`Name` as `DestOfficeLocation`, " + editable + " as `Editable`"
				+ " FROM `stocktransfer_rawm` JOIN `stocks_rawm` `ss` ON `ss`.`ID`=`stocktransfer_rawm`.`SSID`"
				+ " JOIN `stocks_rawm` `ds` ON `ds`.`ID`=`stocktransfer_rawm`.`DSID`"
				+ " JOIN `rawmaterials` ON `rawmaterials`.`ID`=`ss`.`RID`"
				+ " JOIN `warehouses` `sw` ON `sw`.`ID`=`ss`.`WID` LEFT JOIN `off_locations` `sl` ON `sl`.`ID`=`sw`.`LocationID`"
				+ " JOIN `warehouses` `dw` ON `dw`.`ID`=`ds`.`WID` LEFT JOIN `off_locations` `dl` ON `dl`.`ID`=`dw`.`LocationID`"
				+ " WHERE 1=1");
		if (m.get("TransferID") != null) {
			sql.append(" AND `stocktransfer_rawm`.`ID`=").append(id(m.get("TransferID")));
		}
		if (m.get("TransferIDS") != null) {
			sql.append(" AND `stocktransfer_rawm`.`ID` in (0");
			for (String t : String.valueOf(m.get("TransferIDS")).split(",")) {
				if (!t.trim().isEmpty()) {
					sql.append(",").append(id(t));
				}
			}
			sql.append(")");
		}
		if (m.get("Editable") != null && days > 0) {
			sql.append(" AND ").append(editable);
		}
		String[][] keys = { { "SSID", "`stocktransfer_rawm`.`SSID`" }, { "DSID", "`stocktransfer_rawm`.`DSID`" }, { "RawMaterialID", "`ss`.`RID`" },
				{ "SourceLocationID", "`sw`.`LocationID`" }, { "DestLocationID", "`dw`.`LocationID`" },
				{ "SourceWareHouseID", "`ss`.`WID`" }, { "DestWareHouseID", "`ds`.`WID`" } };
		for (String[] k : keys) {
			if (m.get(k[0]) != null) {
				sql.append(" AND ").append(k[1]).append("=").append(id(m.get(k[0])));
			}
		}
		String dateColumn = "DateTransfered".equals(m.get("DateObject")) ? "`stocktransfer_rawm`.`DateTransfered`" : "`stocktransfer_rawm`.`DateTime`";
		if (m.get("startDate") != null) {
			sql.append(" AND ").append(dateColumn).append(">=").append(text(m.get("startDate")));
		}
		if (m.get("stopDate") != null) {
			sql.append(" AND ").append(dateColumn).append("<").append(text(m.get("stopDate"))).append(" + INTERVAL 1 DAY");
		}
		return sql.toString();
	}

	/** "AND column in (0,ids...)" of a comma separated list of ids */
	private static String rawmIdList(String column, Object list) {
		StringBuilder sql = new StringBuilder(" AND " + column + " in (0");
		for (String l : String.valueOf(list).split(",")) {
			if (!l.trim().isEmpty()) {
				sql.append(",").append(id(l));
			}
		}
		return sql.append(")").toString();
	}

	/**
	 * Raw material usage rows with their batch (BatchRefNo, DateTime, DateEntry, ANotes, UserID),
	 * stock (`RawMaterialID`, UnitsInStock), material (`RawMaterial`, Measure, MeasureC), warehouse,
	 * office location and `Editable`; filters StockUsageID, StockID, BatchID, BatchRefNo,
	 * RawMaterialID(s), WareHouseID, LocationID(s), Note (part), Qty, UnitCostPrice, Currency,
	 * Editable, startDate and stopDate (date used), orderby.
	 */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialUsageQuery(String editLimit, Map m) {
		long days = editLimit == null || editLimit.trim().isEmpty() ? 0 : id(editLimit);
		String editable = days <= 0 ? "1" : "(`rawmaterialsused_b`.`DateTime`>=UTC_TIMESTAMP() - INTERVAL " + days + " DAY)";
		StringBuilder sql = new StringBuilder(" `rawmaterialsused`.*, `rawmaterialsused_b`.`BatchRefNo`, `rawmaterialsused_b`.`DateTime`,"
				+ " `rawmaterialsused_b`.`DateTime_`, `rawmaterialsused_b`.`DateEntry`, `rawmaterialsused_b`.`DateEntry_`, `rawmaterialsused_b`.`ANotes`,"
				+ " `rawmaterialsused_b`.`UserID`, `stocks_rawm`.`RID` as `RawMaterialID`, `stocks_rawm`.`UnitsInStock`, `stocks_rawm`.`WID`,"
				+ " `rawmaterials`.`Name` as `RawMaterial`, `rawmaterials`.`Measure`, `rawmaterials`.`MeasureC`,"
				+ " `warehouses`.`Name` as `WareHouse`, `warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation`, " + editable + " as `Editable`"
				+ " FROM `rawmaterialsused` JOIN `rawmaterialsused_b` ON `rawmaterialsused_b`.`ID_`=`rawmaterialsused`.`BatchID`"
				+ " JOIN `stocks_rawm` ON `stocks_rawm`.`ID`=`rawmaterialsused`.`StockID`"
				+ " JOIN `rawmaterials` ON `rawmaterials`.`ID`=`stocks_rawm`.`RID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks_rawm`.`WID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " WHERE 1=1");
		String[][] ids = { { "StockUsageID", "`rawmaterialsused`.`ID`" }, { "StockID", "`rawmaterialsused`.`StockID`" },
				{ "BatchID", "`rawmaterialsused`.`BatchID`" }, { "RawMaterialID", "`stocks_rawm`.`RID`" }, { "WareHouseID", "`stocks_rawm`.`WID`" },
				{ "LocationID", "`warehouses`.`LocationID`" }, { "Currency", "`rawmaterialsused`.`Currency`" } };
		for (String[] k : ids) {
			if (m.get(k[0]) != null) {
				sql.append(" AND ").append(k[1]).append("=").append(id(m.get(k[0])));
			}
		}
		if (m.get("RawMaterialIDs") != null) {
			sql.append(rawmIdList("`stocks_rawm`.`RID`", m.get("RawMaterialIDs")));
		}
		if (m.get("LocationIDs") != null) {
			sql.append(rawmIdList("`warehouses`.`LocationID`", m.get("LocationIDs")));
		}
		if (m.get("BatchRefNo") != null) {
			sql.append(" AND `rawmaterialsused_b`.`BatchRefNo`=").append(text(m.get("BatchRefNo")));
		}
		if (m.get("Note") != null) {
			sql.append(" AND `rawmaterialsused`.`Note` LIKE ").append(text("%" + m.get("Note") + "%"));
		}
		if (m.get("Qty") != null) {
			sql.append(" AND `rawmaterialsused`.`Qty`=").append(Double.parseDouble(String.valueOf(m.get("Qty")).trim()));
		}
		if (m.get("UnitCostPrice") != null) {
			sql.append(" AND `rawmaterialsused`.`UnitCostPrice`=").append(Double.parseDouble(String.valueOf(m.get("UnitCostPrice")).trim()));
		}
		if (m.get("Editable") != null && days > 0) {
			sql.append(" AND ").append(editable);
		}
		if (m.get("startDate") != null) {
			sql.append(" AND `rawmaterialsused_b`.`DateEntry`>=").append(text(m.get("startDate")));
		}
		if (m.get("stopDate") != null) {
			sql.append(" AND `rawmaterialsused_b`.`DateEntry`<").append(text(m.get("stopDate"))).append(" + INTERVAL 1 DAY");
		}
		if (m.get("orderby") != null) {
			sql.append(" ORDER BY `rawmaterialsused`.`ID` DESC");
		}
		return sql.toString();
	}

	/**
	 * Raw material stocks with material (`RawMaterial`, Measure, MeasureC, Status, CategoryID,
	 * `Category`, `BarcodeG`), warehouse, office location, supplier and values in the general
	 * currency (`CostPriceGlobal`, `StockValue`); filters StockID, RawMaterialID(s), RawMaterial and
	 * WareHouse (name part), WareHouseID, WareHouseEnabled, LocationID(s), SupplierID, Supplier
	 * (part), LastSID, Currency, CategoryID, Status, Barcode, UnitsInStock (more than),
	 * StockAvailable (1 in stock, 2 none, 3 below re-order level), orderby.
	 */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialStockListQuery(Map m) {
		StringBuilder sql = new StringBuilder(" `stocks_rawm`.*, `rawmaterials`.`Name` as `RawMaterial`, `rawmaterials`.`Measure`, `rawmaterials`.`MeasureC`,"
				+ " `rawmaterials`.`Status`, `rawmaterials`.`CategoryID`, `categories`.`Name` as `Category`, nullif(`rawmaterials`.`Barcode`,'') as `BarcodeG`,"
				+ " `warehouses`.`Name` as `WareHouse`, `warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation`,"
				+ " `suppliers`.`CompanyName` as `Supplier`, `suppliers`.`CompanyName` as `SupplierName`,"
				+ " `stocks_rawm`.`UnitCostPrice`*`stocks_rawm`.`ToGCRate` as `CostPriceGlobal`,"
				+ " `stocks_rawm`.`UnitsInStock`*`stocks_rawm`.`UnitCostPrice`*`stocks_rawm`.`ToGCRate` as `StockValue`"
				+ " FROM `stocks_rawm` JOIN `rawmaterials` ON `rawmaterials`.`ID`=`stocks_rawm`.`RID`"
				+ " LEFT JOIN `categories` ON `categories`.`CategoryID`=`rawmaterials`.`CategoryID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks_rawm`.`WID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=`stocks_rawm`.`SupplierID`"
				+ " WHERE 1=1");
		String[][] ids = { { "StockID", "`stocks_rawm`.`ID`" }, { "RawMaterialID", "`stocks_rawm`.`RID`" }, { "WareHouseID", "`stocks_rawm`.`WID`" },
				{ "WareHouseEnabled", "`warehouses`.`Enabled`" }, { "LocationID", "`warehouses`.`LocationID`" },
				{ "SupplierID", "`stocks_rawm`.`SupplierID`" }, { "LastSID", "`stocks_rawm`.`LastSID`" }, { "Currency", "`stocks_rawm`.`Currency`" },
				{ "CategoryID", "`rawmaterials`.`CategoryID`" }, { "Status", "`rawmaterials`.`Status`" } };
		for (String[] k : ids) {
			if (m.get(k[0]) != null) {
				sql.append(" AND ").append(k[1]).append("=").append(id(m.get(k[0])));
			}
		}
		if (m.get("RawMaterialIDs") != null) {
			sql.append(rawmIdList("`stocks_rawm`.`RID`", m.get("RawMaterialIDs")));
		}
		if (m.get("LocationIDs") != null) {
			sql.append(rawmIdList("`warehouses`.`LocationID`", m.get("LocationIDs")));
		}
		if (m.get("RawMaterial") != null) {
			sql.append(" AND `rawmaterials`.`Name` LIKE ").append(text("%" + m.get("RawMaterial") + "%"));
		}
		if (m.get("WareHouse") != null) {
			sql.append(" AND `warehouses`.`Name` LIKE ").append(text("%" + m.get("WareHouse") + "%"));
		}
		if (m.get("Supplier") != null) {
			sql.append(" AND `suppliers`.`CompanyName` LIKE ").append(text("%" + m.get("Supplier") + "%"));
		}
		if (m.get("Barcode") != null) {
			sql.append(" AND `rawmaterials`.`Barcode`=").append(text(m.get("Barcode")));
		}
		if (m.get("UnitsInStock") != null) {
			sql.append(" AND `stocks_rawm`.`UnitsInStock`>").append(Double.parseDouble(String.valueOf(m.get("UnitsInStock")).trim()));
		}
		String available = m.get("StockAvailable") == null ? "" : String.valueOf(m.get("StockAvailable")).trim();
		if (available.equals("1")) {
			sql.append(" AND `stocks_rawm`.`UnitsInStock`>0");
		} else if (available.equals("2")) {
			sql.append(" AND `stocks_rawm`.`UnitsInStock`<=0");
		} else if (available.equals("3")) {
			sql.append(" AND `stocks_rawm`.`UnitsInStock`<`stocks_rawm`.`ReOderLevel`");
		}
		if (m.get("orderby") != null) {
			sql.append(" ORDER BY `rawmaterials`.`Name`, `stocks_rawm`.`ID`");
		}
		return sql.toString();
	}

	/**
	 * The WHERE of the bank lists (lodgements, withdrawals, transfers): financeWhere on the
	 * DateTime column, with Amount and BankBranch, newest first when orderby is given.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static String bankWhere(String table, String limit, Map c) {
		Map m = new java.util.HashMap(c);
		m.remove("orderby");
		StringBuilder sql = new StringBuilder(financeWhere(table, "DateTime", limit, m));
		if (given(c.get("Amount"))) {
			sql.append(" AND `").append(table).append("`.`Amount`=").append(Double.parseDouble(String.valueOf(c.get("Amount")).trim()));
		}
		if (given(c.get("BankBranch"))) {
			sql.append(" AND `").append(table).append("`.`BankBranch` LIKE ").append(text("%" + String.valueOf(c.get("BankBranch")).trim() + "%"));
		}
		if (given(c.get("orderby"))) {
			sql.append(" ORDER BY `").append(table).append("`.`ID` DESC");
		}
		return sql.toString();
	}

	/** rows of a bank table with their bank account (name, number, type, bank) and whether still editable */
	@SuppressWarnings("rawtypes")
	private static String bankTableQuery(String table, String limit, Map conditions) {
		return " `" + table + "`.*, `bankacc`.`AccName`, `bankacc`.`AccNumber`, `bankacc`.`AccType`, `bankacc`.`BankName`, "
				+ editable(table, "DateTime", limit) + " as `Editable`"
				+ " FROM `" + table + "` LEFT JOIN `bankacc` ON `bankacc`.`ID`=`" + table + "`.`BankAccID`"
				+ bankWhere(table, limit, conditions);
	}

	/** bank lodgements (banked cash) with their bank account and whether still editable */
	@SuppressWarnings("rawtypes")
	public static String bankedCashQuery(String limit, Map conditions) {
		return bankTableQuery("bankedcash", limit, conditions);
	}

	/** bank withdrawals with their bank account and whether still editable */
	@SuppressWarnings("rawtypes")
	public static String buildBankWithdrawQuery(String limit, Map conditions) {
		return bankTableQuery("bankwithdraws", limit, conditions);
	}

	/** bank transfers (both sides) with their bank account and whether still editable */
	@SuppressWarnings("rawtypes")
	public static String bankTransferQuery(String limit, Map conditions) {
		return bankTableQuery("banktransfers", limit, conditions);
	}

	/**
	 * Petty cash entries (funds added, Type 1, and expenses, Type 2) with their category,
	 * sub-category and office names and whether still editable; with columns false only the FROM
	 * and WHERE, for callers that name the sums themselves.
	 */
	@SuppressWarnings("rawtypes")
	public static String pettyCashEntriesSql(boolean columns, String limit, Map conditions) {
		return (columns ? " `pettycashitem`.*, ifnull((SELECT `Name` FROM `expense_category` WHERE `ID`=`pettycashitem`.`CategoryID`),'') as `Category`,"
				+ " ifnull((SELECT `Name` FROM `expense_subcategory` WHERE `ID`=`pettycashitem`.`SubCategoryID`),'') as `SubCategory`,"
				+ " (SELECT `Name` FROM `off_locations` WHERE `ID`=`pettycashitem`.`LocationID`) as `OfficeLocation`, "
				+ editable("pettycashitem", "DateTime", limit) + " as `Editable`" : "")
				+ " FROM `pettycashitem`" + financeWhere("pettycashitem", "Date", limit, conditions);
	}

	@SuppressWarnings("rawtypes")
	public static String pettyCashEntriesSql(String limit, Map conditions) {
		return pettyCashEntriesSql(true, limit, conditions);
	}

	/**
	 * Petty cash accounts with their holder's name, department and office; filters UID,
	 * LocationID, LocationIDs, DeptID (numbers), FirstName and LastName (contains).
	 */
	@SuppressWarnings("rawtypes")
	public static String pettyCashAccountsSql(Map c) {
		StringBuilder sql = new StringBuilder(" `pettycash`.*, concat_ws(' ', `staff`.`Title`, `staff`.`FirstName`, `staff`.`LastName`) as `FullName`,"
				+ " `depts`.`Name` as `Depts`, `off_locations`.`Name` as `OfficeLocation`"
				+ " FROM `pettycash` JOIN `users` ON `users`.`UID`=`pettycash`.`UserID`"
				+ " LEFT JOIN `staff` ON `staff`.`ID`=`users`.`StaffID`"
				+ " LEFT JOIN `depts` ON `depts`.`ID`=`staff`.`DeptID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`staff`.`LocationID`"
				+ " WHERE 1=1");
		String[][] keys = { { "UID", "`pettycash`.`UserID`" }, { "LocationID", "`staff`.`LocationID`" }, { "DeptID", "`staff`.`DeptID`" } };
		for (String[] k : keys) {
			if (given(c.get(k[0]))) {
				sql.append(" AND ").append(k[1]).append("=").append(id(c.get(k[0])));
			}
		}
		if (given(c.get("LocationIDs"))) {
			sql.append(" AND `staff`.`LocationID` in (").append(ids(c.get("LocationIDs"))).append(")");
		}
		for (String k : new String[] { "FirstName", "LastName" }) {
			if (given(c.get(k))) {
				sql.append(" AND `staff`.`").append(k).append("` LIKE ").append(text("%" + String.valueOf(c.get(k)).trim() + "%"));
			}
		}
		return sql.toString();
	}

	/** service bookings of the staff member StaffID (NotificationDaemon); callers add "and ..." filters */
	@SuppressWarnings("rawtypes")
	public static String staffAppointmentsQuery(Map m) {
		return " `servicebooking`.`ID`, `products`.`Name` as `Service`, concat_ws(' ',`customers`.`FirstName`,`customers`.`LastName`) as `CustomerName`,"
				+ " `servicebooking`.`DateAppointment_` FROM `servicebooking` LEFT JOIN `products` ON `products`.`ID`=`servicebooking`.`ServiceID`"
				+ " LEFT JOIN `customers` ON `customers`.`ID`=`servicebooking`.`CustomerID` WHERE `servicebooking`.`StaffID`=" + id(m.get("StaffID"));
	}
	/** a service with its custom fields, by ID */
	@SuppressWarnings("rawtypes")
	public static String serviceByIdQuery(Map conditions) {
		return " `services`.*, `services_cust`.* FROM `services` LEFT JOIN `services_cust` ON `services_cust`.`__ID`=`services`.`ID`"
				+ " WHERE `services`.`ID`=" + id(conditions.get("ID"));
	}

	/**
	 * Services with their custom fields, category name and barcode (`BarcodeG`), filtered by ID,
	 * Status, CategoryID (exact), Price, Name and Description (like), LocationID (or LocationIDOpt)
	 * and LocationIDs (that office or all offices); callers append "and ..." filters.
	 */
	@SuppressWarnings("rawtypes")
	public static String serviceListQuery(Map conditions) {
		StringBuilder sql = new StringBuilder(" `services`.*, `services_cust`.*, nullif(`services`.`Barcode`,'') as `BarcodeG`,"
				+ " `categories`.`Name` as `Category`"
				+ " FROM `services` LEFT JOIN `services_cust` ON `services_cust`.`__ID`=`services`.`ID`"
				+ " LEFT JOIN `categories` ON `categories`.`CategoryID`=`services`.`CategoryID`"
				+ " WHERE 1=1");
		for (String key : new String[] {"ID", "Status", "CategoryID"}) {
			if (given(conditions, key)) {
				sql.append(" AND `services`.`").append(key).append("`=").append(id(conditions.get(key)));
			}
		}
		if (given(conditions, "Price")) {
			sql.append(" AND `services`.`Price`=").append(Double.parseDouble(String.valueOf(conditions.get("Price")).trim()));
		}
		for (String key : new String[] {"Name", "Description"}) {
			if (given(conditions, key)) {
				sql.append(" AND `services`.`").append(key).append("` like ").append(text("%" + conditions.get(key) + "%"));
			}
		}
		for (String key : new String[] {"LocationID", "LocationIDOpt", "LocationIDs"}) {
			if (given(conditions, key)) {
				sql.append(" AND `services`.`LocationID` in (0,").append(ids(conditions.get(key))).append(")");
			}
		}
		return sql.toString();
	}

	/** the services the pop-up picker lists: serviceListQuery's columns and filters */
	@SuppressWarnings("rawtypes")
	public static String serviceSearchQuery(Map conditions) {
		return serviceListQuery(conditions);
	}
	/** the enabled users with their staff names (`FullName`), for choosing who may use a custom module */
	@SuppressWarnings("rawtypes")
	public static String moduleUsersQuery(Map conditions) {
		return " `users`.`UID`, concat(ifnull(`staff`.`Title`,''), ifnull(concat(' ',`staff`.`FirstName`),''), ' ', `staff`.`LastName`) as `FullName`"
				+ " FROM `users` JOIN `staff` ON `users`.`StaffID`=`staff`.`ID` WHERE `users`.`Enabled`=1";
	}

	/**
	 * Stock intake items with their batch, product, supplier, warehouse, office location, Amount
	 * and `Editable` (within the edit limit, days, of DateRegistered); deleted reads the deleted
	 * copies. Filters ID, BatchID, ProductID, StockID, SupplierID, WareHouseID, WareHouseEnabled,
	 * LocationID, LocationIDs, UserID, Currency, Isreturned; Product, WareHouse, Notes and
	 * BatchRefNo (part); startDate and stopDate on DateObject (DatePurchased or DateRegistered);
	 * Editable keeps the editable ones; orderby sorts by ID.
	 */
	@SuppressWarnings("rawtypes")
	public static String stockIntakeViewQuery(Object editLimit, boolean deleted, Map m) {
		String items = deleted ? "`stockintakes_d`" : "`stockintakes`";
		String batch = deleted ? "`stockintakes_b_d`" : "`stockintakes_b`";
		String limit = editLimit == null ? "" : String.valueOf(editLimit);
		StringBuilder sql = new StringBuilder(" " + items + ".*, " + batch + ".`BatchRefNo`, " + batch + ".`isProduction`, " + batch + ".`Isreturned`,"
				+ " " + batch + ".`SupplierID`, " + batch + ".`WareHouseID`, " + batch + ".`DatePurchased`, " + batch + ".`Currency`,"
				+ " " + batch + ".`UserID`, " + batch + ".`ANotes`, " + batch + ".`DateRegistered`, " + batch + ".`DateRegistered_`,"
				+ " " + batch + ".`ToGCRate`, " + batch + ".`PurchaseAmount`, " + batch + ".`WHTax`, " + batch + ".`PaidAmount`,"
				+ " " + batch + ".`JournalID`, " + batch + ".`PVoucherID`, " + batch + ".`BatchID_rawM`, " + batch + ".`BatchID_stock`,"
				+ " (" + items + ".`Qty`*" + items + ".`UnitCostPrice`) as `Amount`,"
				+ " `products`.`Name` as `Product`, `products`.`Measure`, ifnull(`products`.`MeasureC`,'') as `MeasureC`,"
				+ " `suppliers`.`CompanyName` as `Supplier`, `suppliers`.`CompanyName` as `SupplierName`,"
				+ " `warehouses`.`Name` as `WareHouse`, `warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation`,"
				+ rawmEditable(limit, batch + ".`DateRegistered`")
				+ " FROM " + items + " JOIN " + batch + " ON " + batch + ".`ID_`=" + items + ".`BatchID`"
				+ " JOIN `products` ON `products`.`ID`=" + items + ".`ProductID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=" + batch + ".`WareHouseID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=" + batch + ".`SupplierID`"
				+ " WHERE 1=1");
		String[][] exact = {{"ID", items + ".`ID`"}, {"BatchID", items + ".`BatchID`"}, {"ProductID", items + ".`ProductID`"},
				{"StockID", items + ".`StockID`"}, {"SupplierID", batch + ".`SupplierID`"}, {"WareHouseID", batch + ".`WareHouseID`"},
				{"WareHouseEnabled", "`warehouses`.`Enabled`"}, {"LocationID", "`warehouses`.`LocationID`"}, {"UserID", batch + ".`UserID`"},
				{"Currency", batch + ".`Currency`"}, {"Isreturned", batch + ".`Isreturned`"}};
		exactFilters(sql, m, exact, false);
		if (m.get("LocationIDs") != null) {
			idList(sql, "`warehouses`.`LocationID`", m.get("LocationIDs"));
		}
		String[][] like = {{"Product", "`products`.`Name`"}, {"WareHouse", "`warehouses`.`Name`"}, {"Notes", items + ".`Notes`"},
				{"BatchRefNo", batch + ".`BatchRefNo`"}};
		for (String[] f : like) {
			if (m.get(f[0]) != null) {
				sql.append(" AND ").append(f[1]).append(" like ").append(text("%" + m.get(f[0]) + "%"));
			}
		}
		String date = "DateRegistered".equals(m.get("DateObject")) ? batch + ".`DateRegistered`" : batch + ".`DatePurchased`";
		if (m.get("startDate") != null) {
			sql.append(" AND ").append(date).append(">=").append(text(m.get("startDate")));
		}
		if (m.get("stopDate") != null) {
			sql.append(" AND ").append(date).append("<").append(text(m.get("stopDate"))).append(" + INTERVAL 1 DAY");
		}
		long days = limit.trim().isEmpty() ? 0 : id(limit);
		if (m.get("Editable") != null && days > 0) {
			sql.append(" AND ").append(batch).append(".`DateRegistered`>=UTC_TIMESTAMP() - INTERVAL ").append(days).append(" DAY");
		}
		if (m.get("orderby") != null) {
			sql.append(" ORDER BY ").append(items).append(".`ID` DESC");
		}
		return sql.toString();
	}

	/** stock intake items for the export view, as stockIntakeViewQuery */
	@SuppressWarnings("rawtypes")
	public static String stockIntakeExportQuery(Object editLimit, Map m) {
		return stockIntakeViewQuery(editLimit, false, m);
	}

	/** a stock intake item to edit or delete (ID, BatchID, LocationID, Editable), as stockIntakeViewQuery */
	@SuppressWarnings("rawtypes")
	public static String stockIntakeRecordQuery(Object editLimit, Map m) {
		return stockIntakeViewQuery(editLimit, false, m);
	}
	/** the filters of the purchase order lists: ids, Currency, LocationIDs, Notes, Item (part), dates on DateObject */
	@SuppressWarnings("rawtypes")
	private static String purchaseOrderFilters(Map m, String itemColumn) {
		StringBuilder w = new StringBuilder();
		for (String k : new String[] { "ID", "SupplierID", "LocationID", "Currency" }) {
			if (given(m, k)) {
				w.append(" AND `porder_b`.`").append(k).append("`=").append(id(m.get(k)));
			}
		}
		if (given(m, "LocationIDs")) {
			w.append(" AND `porder_b`.`LocationID` in (").append(ids(m.get("LocationIDs"))).append(")");
		}
		if (given(m, "Notes")) {
			w.append(" AND `porder_b`.`ANotes` like ").append(text("%" + m.get("Notes") + "%"));
		}
		if (given(m, "Item")) {
			w.append(" AND ").append(itemColumn).append(" like ").append(text("%" + m.get("Item") + "%"));
		}
		String date = "DateofOrder".equals(m.get("DateObject")) ? "`porder_b`.`DateofOrder`" : "`porder_b`.`DateRegistered`";
		if (given(m, "startDate")) {
			w.append(" AND ").append(date).append(">=").append(text(m.get("startDate")));
		}
		if (given(m, "stopDate")) {
			w.append(" AND ").append(date).append("<=").append(text(m.get("stopDate")));
		}
		return w.toString();
	}

	/**
	 * Purchase orders with their amount (sum of the items), supplier, office location, custom
	 * fields and `Editable` (within the edit limit, days); callers append "and ..." filters.
	 */
	@SuppressWarnings("rawtypes")
	public static String purchaseOrderQuery(String limit, Map m) {
		return " `porder_b`.*, `porder_b_cust`.*, `porder_b`.`ID` as `POrderID`,"
				+ " (select ifnull(sum(`Qty`*`UnitCostPrice`),0) from `porder_items` where `porder_items`.`POrderID`=`porder_b`.`ID`) as `Amount`,"
				+ " `suppliers`.`ContactName` as `Supplier`, `suppliers`.`CompanyName` as `SupplierName`, `off_locations`.`Name` as `OfficeLocation`,"
				+ " " + editable("porder_b", "DateRegistered", limit) + " as `Editable`"
				+ " FROM `porder_b` LEFT JOIN `porder_b_cust` ON `porder_b_cust`.`__ID`=`porder_b`.`ID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=`porder_b`.`SupplierID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`porder_b`.`LocationID`"
				+ " WHERE 1=1" + purchaseOrderFilters(m, "(select group_concat(`Item`) from `porder_items` where `porder_items`.`POrderID`=`porder_b`.`ID`)");
	}

	/** the items of the purchase orders (ID_ the item's id) with their order, supplier and office location */
	@SuppressWarnings("rawtypes")
	public static String purchaseOrderItemsQuery(Map m) {
		return " `porder_items`.*, `porder_items`.`ID` as `ID_`, `porder_b`.`DateRegistered`, `porder_b`.`DateRegistered_`,"
				+ " `porder_b`.`DateofOrder`, `porder_b`.`SupplierID`, `porder_b`.`Currency`, `porder_b`.`ToGCRate`, `porder_b`.`UserID`,"
				+ " `porder_b`.`LocationID`, `suppliers`.`ContactName` as `Supplier`, `suppliers`.`CompanyName` as `SupplierName`,"
				+ " `off_locations`.`Name` as `OfficeLocation`"
				+ " FROM `porder_items` JOIN `porder_b` ON `porder_b`.`ID`=`porder_items`.`POrderID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=`porder_b`.`SupplierID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`porder_b`.`LocationID`"
				+ " WHERE 1=1" + purchaseOrderFilters(m, "`porder_items`.`Item`");
	}
	/** the customer journal of the map's ID; Editable keeps it while its DateTime is within the revert limit (days) */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String journalRevertQuery(String limit, boolean deleted, Map m) {
		java.util.Map f = new java.util.HashMap(m);
		f.remove("Editable");
		return salesJournalQuery(limit, deleted, f)
				+ (given(m, "Editable") ? " AND " + editable(deleted ? "journals_d" : "journals", "DateTime", limit) : "");
	}
	/**
	 * Supplier (service) invoices with the supplier's name and office location, filtered by the
	 * map's ids, BatchRefNo and Description (part), LocationIDs, and startDate/stopDate on
	 * DateObject (Date or DateTime); orderby sorts newest first.
	 */
	@SuppressWarnings("rawtypes")
	public static String supplierInvoiceQuery(Map m) {
		StringBuilder w = new StringBuilder();
		for (String k : new String[] { "ID", "SupplierID", "DeptID", "PaymentStatus", "LocationID", "UserID", "Currency" }) {
			if (given(m, k)) {
				w.append(" AND `supplier_invoice`.`").append(k).append("`=").append(id(m.get(k)));
			}
		}
		for (String k : new String[] { "BatchRefNo", "Description" }) {
			if (given(m, k)) {
				w.append(" AND `supplier_invoice`.`").append(k).append("` like ").append(text("%" + m.get(k) + "%"));
			}
		}
		if (given(m, "LocationIDs")) {
			w.append(" AND `supplier_invoice`.`LocationID` in (").append(ids(m.get("LocationIDs"))).append(")");
		}
		String date = "DateTime".equals(m.get("DateObject")) ? "Date(`supplier_invoice`.`DateTime`)" : "`supplier_invoice`.`Date`";
		if (given(m, "startDate")) {
			w.append(" AND ").append(date).append(">=").append(text(m.get("startDate")));
		}
		if (given(m, "stopDate")) {
			w.append(" AND ").append(date).append("<=").append(text(m.get("stopDate")));
		}
		return " `supplier_invoice`.*, `suppliers`.`CompanyName` as `SupplierName`, `off_locations`.`Name` as `OfficeLocation`"
				+ " FROM `supplier_invoice` LEFT JOIN `suppliers` ON `suppliers`.`ID`=`supplier_invoice`.`SupplierID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`supplier_invoice`.`LocationID`"
				+ " WHERE 1=1" + w + (given(m, "orderby") ? " ORDER BY `supplier_invoice`.`ID` DESC" : "");
	}

	/** the invoice of the map's ID that the customer transaction revert takes, while editable */
	@SuppressWarnings("rawtypes")
	public static String revertInvoiceQuery(String limit, boolean anonymous, boolean deleted, Map m) {
		return editableInvoiceQuery(limit, anonymous, deleted, m);
	}

	/** the receipt of the map's ID (while editable when Editable is given), as the receipt revert reads it */
	@SuppressWarnings("rawtypes")
	public static String revertReceiptQuery(String limit, boolean customerJoin, boolean deleted, Map m) {
		return " `receipts`.*, `receipts`.`DateTime` as `DateTime_` FROM `receipts` WHERE 1=1" + salesFilters("receipts", limit, m);
	}

	/** the receipt of the map's ID as the receipt editor reads it, with the customer's name */
	@SuppressWarnings("rawtypes")
	public static String editableReceiptQuery(String limit, boolean customerJoin, boolean deleted, Map m) {
		return " `receipts`.*, `receipts`.`DateTime` as `DateTime_`," + customerNameMerged("receipts")
				+ " FROM `receipts` LEFT JOIN `customers` ON `customers`.`ID`=`receipts`.`CustomerID`"
				+ " LEFT JOIN `customers1` ON `customers1`.`ID`=`receipts`.`CustomerIDA` WHERE 1=1" + salesFilters("receipts", limit, m);
	}

	/** the customer journal of the map's ID that the journal revert takes, while editable */
	@SuppressWarnings("rawtypes")
	public static String revertJournalQuery(String limit, boolean deleted, Map m) {
		return salesJournalQuery(limit, deleted, m);
	}

	/** the invoice of the map's ID or OF_ID that a receipt is written against */
	@SuppressWarnings("rawtypes")
	public static String invoiceToReceiptQuery(String limit, boolean anonymous, boolean deleted, Map m) {
		return editableInvoiceQuery(limit, anonymous, deleted, m);
	}

	/** the invoice of the map's ID or OF_ID that is marked as paid by its receipts */
	@SuppressWarnings("rawtypes")
	public static String invoiceToMarkPaidQuery(String limit, boolean anonymous, boolean deleted, Map m) {
		return editableInvoiceQuery(limit, anonymous, deleted, m);
	}

	/** the stock of the map's StockID in LocationID that a proforma invoice item names */
	@SuppressWarnings("rawtypes")
	public static String pInvoiceStockQuery(Map m) {
		return invoiceStockQuery(m);
	}

	/** a fixed asset (ID, LocationID) with its office and department names and the time since its purchase */
	@SuppressWarnings("rawtypes")
	public static String fixedAssetQuery(Map c) {
		StringBuilder sql = new StringBuilder(" `fixedassets`.*, `off_locations`.`Name` as `OfficeLocation`, `depts`.`Name` as `Depts`,"
				+ " TIMESTAMPDIFF(YEAR, `fixedassets`.`DatePurchased`, UTC_DATE()) as `YearsSpent`,"
				+ " TIMESTAMPDIFF(MONTH, `fixedassets`.`DatePurchased`, UTC_DATE()) as `MonthsSpent`,"
				+ " DATEDIFF(UTC_DATE(), `fixedassets`.`DatePurchased`) as `DaysSpent`"
				+ " FROM `fixedassets` LEFT JOIN `off_locations` ON `off_locations`.`ID`=`fixedassets`.`LocationID`"
				+ " LEFT JOIN `depts` ON `depts`.`ID`=`fixedassets`.`DeptID` WHERE 1=1");
		for (String k : new String[] { "ID", "LocationID" }) {
			if (given(c.get(k))) {
				sql.append(" AND `fixedassets`.`").append(k).append("`=").append(id(c.get(k)));
			}
		}
		return sql.toString();
	}

	/** loans with their office name; filters ID, Status, RepaymentPeriodYears (numbers), DateLoaned, Source and Remarks (contains) */
	@SuppressWarnings("rawtypes")
	public static String loanQuery(Map c) {
		StringBuilder sql = new StringBuilder(" `loans`.*, `off_locations`.`Name` as `OfficeLocation`"
				+ " FROM `loans` LEFT JOIN `off_locations` ON `off_locations`.`ID`=`loans`.`LocationID` WHERE 1=1");
		for (String k : new String[] { "ID", "Status", "RepaymentPeriodYears" }) {
			if (given(c.get(k))) {
				sql.append(" AND `loans`.`").append(k).append("`=").append(id(c.get(k)));
			}
		}
		if (given(c.get("DateLoaned"))) {
			sql.append(" AND `loans`.`DateLoaned`=").append(text(c.get("DateLoaned")));
		}
		for (String k : new String[] { "Source", "Remarks" }) {
			if (given(c.get(k))) {
				sql.append(" AND `loans`.`").append(k).append("` LIKE ").append(text("%" + String.valueOf(c.get(k)).trim() + "%"));
			}
		}
		return sql.toString();
	}

	@SuppressWarnings("rawtypes")
	public static String buildLoanQuery(Map c) { return loanQuery(c); }

	/** the requisitions of a batch update: IDs (comma separated), LocationID */
	@SuppressWarnings("rawtypes")
	public static String requisitionBatchQuery(Map c) {
		return " `requisition`.`ID`, `requisition`.`Status`, `requisition`.`UserID` FROM `requisition` WHERE `requisition`.`ID` in (" + ids(c.get("IDs")) + ")"
				+ (given(c.get("LocationID")) ? " AND `requisition`.`LocationID`=" + id(c.get("LocationID")) : "");
	}

	/** budgets with their office name; callers append "and ..." filters */
	public static String budgetFromWhere() {
		return " `budgets`.*, (SELECT `Name` FROM `off_locations` WHERE `off_locations`.`ID`=`budgets`.`LocationID`) as `Location` FROM `budgets` WHERE 1=1";
	}

	/** the services' raw material requirements with the service name; filters ServiceID and Name (part) */
	@SuppressWarnings("rawtypes")
	public static String serviceRawMaterialRequirementsQuery(Map m) {
		return serviceRequirementsQuery("servicerequirements", m);
	}

	/** the services' product requirements with the service name; filters ServiceID and Name (part) */
	@SuppressWarnings("rawtypes")
	public static String serviceProductRequirementsQuery(Map m) {
		return serviceRequirementsQuery("servicerequirementsprod", m);
	}

	@SuppressWarnings("rawtypes")
	private static String serviceRequirementsQuery(String table, Map m) {
		StringBuilder sql = new StringBuilder(" `" + table + "`.*, `services`.`Name`"
				+ " FROM `" + table + "` JOIN `services` ON `services`.`ID`=`" + table + "`.`ServiceID` WHERE 1=1");
		if (given(m, "ServiceID")) {
			sql.append(" AND `" + table + "`.`ServiceID`=").append(id(m.get("ServiceID")));
		}
		if (given(m, "Name")) {
			sql.append(" AND `services`.`Name` like ").append(text("%" + m.get("Name") + "%"));
		}
		return sql.toString();
	}

	/**
	 * Service bookings for the calendar: service, customer and staff names, address, start and end
	 * (`DateAppointmentEnd`); filters ID, StaffID, LocationID, LocationIDs, startDate and stopDate
	 * (on DateAppointment), orderby.
	 */
	@SuppressWarnings("rawtypes")
	public static String serviceBookingChartQuery(Map m) {
		StringBuilder sql = new StringBuilder(" `servicebooking`.*, `services`.`Name` as `Service`,"
				+ " concat_ws(' ', `customers`.`FirstName`, `customers`.`LastName`) as `CustomerName`,"
				+ " concat_ws(' ', `staff`.`FirstName`, `staff`.`LastName`) as `StaffName`,"
				+ " timestamp(`servicebooking`.`DateAppointment`, `servicebooking`.`DateAppointment_`) + INTERVAL `servicebooking`.`DurationMinutes` MINUTE as `DateAppointmentEnd`"
				+ " FROM `servicebooking` LEFT JOIN `services` ON `services`.`ID`=`servicebooking`.`ServiceID`"
				+ " LEFT JOIN `customers` ON `customers`.`ID`=`servicebooking`.`CustomerID`"
				+ " LEFT JOIN `users` ON `users`.`UID`=`servicebooking`.`StaffID`"
				+ " LEFT JOIN `staff` ON `staff`.`ID`=`users`.`StaffID` WHERE 1=1");
		for (String k : new String[] { "ID", "StaffID", "LocationID" }) {
			if (given(m, k)) {
				sql.append(" AND `servicebooking`.`").append(k).append("`=").append(id(m.get(k)));
			}
		}
		if (given(m, "LocationIDs")) {
			sql.append(" AND `servicebooking`.`LocationID` in (").append(ids(m.get("LocationIDs"))).append(")");
		}
		if (given(m, "startDate")) {
			sql.append(" AND `servicebooking`.`DateAppointment`>=").append(text(m.get("startDate")));
		}
		if (given(m, "stopDate")) {
			sql.append(" AND `servicebooking`.`DateAppointment`<=").append(text(m.get("stopDate")));
		}
		if (given(m, "orderby")) {
			sql.append(" ORDER BY `servicebooking`.`DateAppointment`, `servicebooking`.`DateAppointment_`");
		}
		return sql.toString();
	}

	/**
	 * Storefront online payments with the customer's name (`CustomerNameMerged`); filters SN,
	 * CustomerID, LocationID, LocationIDs, gw_no (numbers), Amount, Currency, Desc (part),
	 * startDate and stopDate (on `datetime`), orderby (newest first).
	 */
	@SuppressWarnings("rawtypes")
	public static String onlinePaymentsQuery(Map m) {
		StringBuilder sql = new StringBuilder(" `online_payments`.*,"
				+ " concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`, `customers`.`LastName`) as `CustomerNameMerged`"
				+ " FROM `online_payments` LEFT JOIN `customers` ON `customers`.`ID`=`online_payments`.`CustomerID` WHERE 1=1");
		for (String k : new String[] { "SN", "CustomerID", "LocationID", "gw_no" }) {
			if (given(m, k)) {
				sql.append(" AND `online_payments`.`").append(k).append("`=").append(id(m.get(k)));
			}
		}
		if (given(m, "LocationIDs")) {
			sql.append(" AND `online_payments`.`LocationID` in (").append(ids(m.get("LocationIDs"))).append(")");
		}
		if (given(m, "Amount")) {
			sql.append(" AND `online_payments`.`Amount`=").append(Double.parseDouble(String.valueOf(m.get("Amount")).trim()));
		}
		if (given(m, "Currency")) {
			sql.append(" AND `online_payments`.`Currency`=").append(text(m.get("Currency")));
		}
		if (given(m, "Desc")) {
			sql.append(" AND `online_payments`.`Desc` like ").append(text("%" + m.get("Desc") + "%"));
		}
		if (given(m, "startDate")) {
			sql.append(" AND `online_payments`.`datetime`>=").append(text(m.get("startDate")));
		}
		if (given(m, "stopDate")) {
			sql.append(" AND `online_payments`.`datetime`<=").append(text(m.get("stopDate")));
		}
		if (given(m, "orderby")) {
			sql.append(" ORDER BY `online_payments`.`SN` DESC");
		}
		return sql.toString();
	}

	/** enabled users with their staff record (names, ExMail) and their daily report choice; callers add "and ..." filters */
	@SuppressWarnings("rawtypes")
	public static String buildConditions(Map m) {
		return " `users`.*, `staff`.`Title`, `staff`.`FirstName`, `staff`.`LastName`, `staff`.`ExMail`, `users_cust`.`DailyReportItems`"
				+ " FROM `users` JOIN `staff` ON `staff`.`ID`=`users`.`StaffID` LEFT JOIN `users_cust` ON `users_cust`.`ID`=`users`.`UID`"
				+ " WHERE `users`.`Enabled`=1";
	}

	@SuppressWarnings("rawtypes")
	public static String buildUserSelect(Map conditions) { return buildQuery(conditions); }

	/** the product items of invoices (or proforma invoices) with their invoice, stock, product, category and class */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static String salesItemsQuery(String inv, String items, String key, boolean walkIn, Map m) {
		String i = "`" + items + "`.", v = "`" + inv + "`.";
		java.util.Map invFilters = new java.util.HashMap(m);
		invFilters.remove("Paid");
		invFilters.remove("CategoryID");
		StringBuilder w = new StringBuilder(salesFilters(inv, "0", invFilters));
		if (walkIn) {
			w.append(" AND ").append(v).append("`CustomerID`=0");
		}
		if (given(m, key)) {
			w.append(" AND ").append(i).append("`").append(key).append("`=").append(id(m.get(key)));
		}
		String[][] idCols = { { "ProductID", "`stocks`.`PID`" }, { "StockID", i + "`StockID`" }, { "SupplierID", "`stocks`.`SupplierID`" },
				{ "WareHouseID", "`stocks`.`WID`" }, { "CategoryID", "`products`.`CategoryID`" }, { "ClassID", "`products`.`ClassID`" } };
		for (String[] c : idCols) {
			if (given(m, c[0])) {
				w.append(" AND ").append(c[1]).append("=").append(id(m.get(c[0])));
			}
		}
		for (String k : new String[] { "Qty", "UnitPrice" }) {
			if (given(m, k)) {
				w.append(" AND ").append(i).append("`").append(k).append("`=").append(Double.parseDouble(String.valueOf(m.get(k)).trim()));
			}
		}
		if (given(m, "Note")) {
			w.append(" AND ").append(i).append("`Note` like ").append(text("%" + m.get("Note") + "%"));
		}
		if (given(m, "WareHouse")) {
			w.append(" AND `warehouses`.`Name` like ").append(text("%" + m.get("WareHouse") + "%"));
		}
		String paid = "if(" + v + "`Paid`>=" + v + "`Total`+" + v + "`Vat`,1,0)";
		if (given(m, "Paid")) {
			w.append(" AND ").append(paid).append("=").append(id(m.get("Paid")) == 1 ? 1 : 0);
		}
		return " " + i + "`ID` as `PIID`, " + i + "`" + key + "`, " + i + "`StockID`, `stocks`.`PID` as `ProductID`, " + i + "`Note`, " + i + "`Qty`,"
				+ " " + i + "`UnitPrice`, " + i + "`UnitPriceA`, " + i + "`UnitCostPrice`, " + i + "`ItemDiscount`,"
				+ " (" + i + "`UnitPrice`-" + i + "`ItemDiscount`) as `UnitPriceE`,"
				+ " " + v + "`CustomerID`, " + v + "`Currency`, " + v + "`ToGCRate`, " + v + "`DPercent`, " + v + "`UserID`, " + v + "`Supplied`, " + v + "`LocationID`,"
				+ " " + paid + " as `Paid`, " + v + "`DateTime`, " + v + "`DateTime_`,"
				+ " " + v + "`DateTimeWritten`, " + v + "`DateTimeWritten_`,"
				+ " `stocks`.`SupplierID`, `products`.`Name` as `Product`, `products`.`Measure`, `products`.`CategoryID`, `products`.`ClassID`,"
				+ " ifnull(`categories`.`Name`,'') as `Category`, ifnull(`class`.`Name`,'') as `Class`, `warehouses`.`Name` as `WareHouse`,"
				+ customerNameMerged(inv)
				+ " FROM `" + items + "` JOIN `" + inv + "` ON " + v + "`ID`=" + i + "`" + key + "`"
				+ " JOIN `stocks` ON `stocks`.`ID`=" + i + "`StockID` JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " LEFT JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ " LEFT JOIN `categories` ON `categories`.`CategoryID`=`products`.`CategoryID`"
				+ " LEFT JOIN `class` ON `class`.`ClassID`=`products`.`ClassID`"
				+ " LEFT JOIN `customers` ON `customers`.`ID`=" + v + "`CustomerID`"
				+ " LEFT JOIN `customers1` ON `customers1`.`ID`=" + v + "`CustomerIDA`"
				+ " WHERE 1=1" + w + (given(m, "orderby") ? " ORDER BY " + i + "`ID` DESC" : "");
	}

	/** the sold product items (InvoiceID, ProductID, dates, ...) with their cost, as the invoice profit report reads them */
	@SuppressWarnings("rawtypes")
	public static String invoiceItemsQuery(boolean walkIn, boolean deleted, Map m) {
		return salesItemsQuery(deleted ? "invoice_d" : "invoice", "productsitems", "InvoiceID", walkIn, m);
	}

	/** the product items of proforma invoices (PInvoiceID, ProductID, dates, ...) */
	@SuppressWarnings("rawtypes")
	public static String pInvoiceItemsQuery(boolean walkIn, boolean deleted, Map m) {
		return salesItemsQuery(deleted ? "invoicep_d" : "invoicep", "productsitemsp", "PInvoiceID", walkIn, m);
	}

	/** product stocks as stockRecordQuery, with the product's Barcode and the warehouse's LocationID (StocksView_Query) */
	@SuppressWarnings("rawtypes")
	public static String stocksViewQuery(Map m) {
		return " `products`.`Barcode`, `warehouses`.`LocationID`," + stockRecordQuery(m);
	}

	/** the stocks of one product (ProductID) as stockRecordQuery, for the stocks sheet */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static String productStocksSheetQuery(Map m) {
		Map c = new java.util.HashMap(m);
		c.put("PID", c.remove("ProductID"));
		return stockRecordQuery(c);
	}

	/** the FROM and WHERE of stockIntakeViewQuery, after the caller's aggregate columns (intake chart and curve) */
	@SuppressWarnings("rawtypes")
	public static String stockIntakeChartQuery(Map m) {
		String q = stockIntakeViewQuery("0", false, m);
		return q.substring(q.indexOf(" FROM "));
	}

	/**
	 * A raw material bin stock row with its stock's material (`Material`), warehouse, supplier and
	 * office location names; filters ID and LocationID.
	 */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialBinStock(Map m) {
		StringBuilder sql = new StringBuilder(" `stocks_rawm_bin`.*, `stocks_rawm`.`RID`, `rawmaterials`.`Name` as `Material`,"
				+ " `warehouses`.`Name` as `WareHouse`, `warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation`,"
				+ " `suppliers`.`CompanyName` as `Supplier`"
				+ " FROM `stocks_rawm_bin` JOIN `stocks_rawm` ON `stocks_rawm`.`ID`=`stocks_rawm_bin`.`StockID`"
				+ " JOIN `rawmaterials` ON `rawmaterials`.`ID`=`stocks_rawm`.`RID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks_rawm`.`WID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=`stocks_rawm`.`SupplierID`"
				+ " WHERE 1=1");
		if (m.get("ID") != null) {
			sql.append(" AND `stocks_rawm_bin`.`ID`=").append(id(m.get("ID")));
		}
		if (m.get("LocationID") != null) {
			sql.append(" AND `warehouses`.`LocationID`=").append(id(m.get("LocationID")));
		}
		return sql.toString();
	}
	/**
	 * Invoiced service items (`Qty`, the invoice's `DateTime`; the count of lines) of ServiceID (a list) between startDate and stopDate
	 * (dates, or UTC_DATE()), in LocationID and LocationIDs, for the service demand compare and curve.
	 */
	@SuppressWarnings("rawtypes")
	public static String serviceDemandQuery(Map m) {
		StringBuilder sql = new StringBuilder(" count(`servicesitems`.`ID`) as `Lines` FROM `servicesitems` JOIN `invoice` ON `invoice`.`ID`=`servicesitems`.`InvoiceID`"
				+ " WHERE 1=1");
		for (String l : new String[] {"ServiceID", "LocationID", "LocationIDs"}) {
			if (m.get(l) != null) {
				sql.append(idList("ServiceID".equals(l) ? "`servicesitems`.`ServiceID`" : "`invoice`.`LocationID`", m.get(l)));
			}
		}
		for (String[] d : new String[][] {{"startDate", ">="}, {"stopDate", "<"}}) {
			Object v = m.get(d[0]);
			if (v != null) {
				sql.append(" AND `invoice`.`DateTime`").append(d[1]).append("UTC_DATE()".equals(v) ? "UTC_DATE()" : text(v))
						.append("<".equals(d[1]) ? " + INTERVAL 1 DAY" : "");
			}
		}
		return sql.toString();
	}

	/** FROM and WHERE of the invoices' product items with their stock and product (sums grouped by the caller) */
	@SuppressWarnings("rawtypes")
	public static String salesFromClause(boolean anonymous, boolean limited, boolean deleted, boolean walkIn, Map m) {
		return " FROM `productsitems` JOIN `invoice` ON `invoice`.`ID`=`productsitems`.`InvoiceID`"
				+ " JOIN `stocks` ON `stocks`.`ID`=`productsitems`.`StockID` JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " WHERE 1=1" + (anonymous ? " AND `invoice`.`CustomerID`=0" : "") + salesFilters("invoice", "", m);
	}

	/** FROM and WHERE of the invoices (sums of the caller) */
	@SuppressWarnings("rawtypes")
	public static String salesFromClause(boolean anonymous, String limit, boolean deleted, boolean walkIn, Map m) {
		return invoiceBreakdownFrom(anonymous, limit, deleted, walkIn, m);
	}

	/** FROM and WHERE of the invoices' service items with their service (sums grouped by the caller) */
	@SuppressWarnings("rawtypes")
	public static String serviceFromClause(boolean anonymous, boolean limited, boolean deleted, boolean walkIn, Map m) {
		return " FROM `servicesitems` JOIN `invoice` ON `invoice`.`ID`=`servicesitems`.`InvoiceID`"
				+ " JOIN `services` ON `services`.`ID`=`servicesitems`.`ServiceID`"
				+ " WHERE 1=1" + (anonymous ? " AND `invoice`.`CustomerID`=0" : "") + salesFilters("invoice", "", m);
	}

	/** FROM and WHERE of the receipts (sums grouped by the caller) */
	@SuppressWarnings("rawtypes")
	public static String serviceFromClause(boolean deleted, String limit, boolean customerJoin, boolean walkIn, Map m) {
		return receiptBreakdownFrom(deleted, limit, customerJoin, walkIn, m);
	}

	/** stocks at or below their re-order level, for the dashboard: LocationID, LocationIDs, Reorder, Status */
	@SuppressWarnings("rawtypes")
	public static String stockReorderLevelQuery(Map c) {
		StringBuilder sql = new StringBuilder(" `stocks`.`ID`, `stocks`.`UnitsInStock`, `stocks`.`ReOderLevel`, `stocks`.`SupplierID`,"
				+ " `products`.`Name` as `Product`, `warehouses`.`Name` as `WareHouse`, `suppliers`.`CompanyName` as `Supplier`"
				+ " FROM `stocks` JOIN `products` ON `products`.`ID`=`stocks`.`PID` JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=`stocks`.`SupplierID` WHERE 1=1");
		if (given(c.get("LocationID"))) {
			sql.append(" AND `warehouses`.`LocationID`=").append(id(c.get("LocationID")));
		}
		if (given(c.get("LocationIDs"))) {
			sql.append(" AND `warehouses`.`LocationID` in (").append(ids(c.get("LocationIDs"))).append(")");
		}
		if (given(c.get("Reorder"))) {
			sql.append(" AND `stocks`.`UnitsInStock`<=`stocks`.`ReOderLevel`");
		}
		if (given(c.get("Status"))) {
			sql.append(" AND `products`.`Status`=").append(id(c.get("Status")));
		}
		return sql.toString();
	}

	/** requisitions for the dashboard: LocationID, LocationIDs, UserID */
	@SuppressWarnings("rawtypes")
	public static String dashRequisitionQuery(Map c) {
		StringBuilder sql = new StringBuilder(" `requisition`.*, `depts`.`Name` as `Depts` FROM `requisition`"
				+ " LEFT JOIN `depts` ON `depts`.`ID`=`requisition`.`DeptID` WHERE 1=1");
		String[][] keys = { { "LocationID", "`requisition`.`LocationID`" }, { "UserID", "`requisition`.`UserID`" } };
		for (String[] k : keys) {
			if (given(c.get(k[0]))) {
				sql.append(" AND ").append(k[1]).append("=").append(id(c.get(k[0])));
			}
		}
		if (given(c.get("LocationIDs"))) {
			sql.append(" AND `requisition`.`LocationID` in (").append(ids(c.get("LocationIDs"))).append(")");
		}
		return sql.toString();
	}

	/** one customer with the columns of the custom price rate page, by the "ID" entry */
	@SuppressWarnings("rawtypes")
	public static String customPriceRateCustomerQuery(Map conditions) {
		return " `customers`.*, " + CUSTOMER_NAME + " FROM `customers` WHERE `customers`.`ID`=" + id(conditions.get("ID"));
	}

	/**
	 * Raw material stock adjustments to revert (RawM_StockAdjDel), as rawMaterialStockAdjustments;
	 * with Editable, only those made within the edit limit (days) when it is set.
	 */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialAdjustmentToRevertQuery(String editLimit, Map m) {
		long days = editLimit == null || editLimit.trim().isEmpty() ? 0 : id(editLimit);
		return rawMaterialStockAdjustments(editLimit, m)
				+ (m.get("Editable") != null && days > 0 ? " AND `stocks_adj_rawm`.`DateTime`>=UTC_TIMESTAMP() - INTERVAL " + days + " DAY" : "");
	}

	/**
	 * Raw material stock in the bin with its stock (RID, SupplierID), material, supplier, warehouse
	 * and office location. Filters ID, StockID, RID, SupplierID, WareHouseID, Currency, LocationID,
	 * LocationIDs, Remarks (part), startDate and stopDate (on DateTime).
	 */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialBinQuery(Map m) {
		StringBuilder sql = new StringBuilder(" `stocks_rawm_bin`.*, `stocks_rawm`.`RID`, `stocks_rawm`.`SupplierID`, `rawmaterials`.`Name` as `Material`,"
				+ " `suppliers`.`CompanyName` as `Supplier`, `warehouses`.`Name` as `WareHouse`, `warehouses`.`LocationID`,"
				+ " `off_locations`.`Name` as `OfficeLocation`"
				+ " FROM `stocks_rawm_bin` JOIN `stocks_rawm` ON `stocks_rawm`.`ID`=`stocks_rawm_bin`.`StockID`"
				+ " JOIN `rawmaterials` ON `rawmaterials`.`ID`=`stocks_rawm`.`RID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks_rawm`.`WID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=`stocks_rawm`.`SupplierID`"
				+ " WHERE 1=1");
		String[][] exact = {{"ID", "`stocks_rawm_bin`.`ID`"}, {"StockID", "`stocks_rawm_bin`.`StockID`"}, {"RID", "`stocks_rawm`.`RID`"},
				{"SupplierID", "`stocks_rawm`.`SupplierID`"}, {"WareHouseID", "`stocks_rawm`.`WID`"}, {"Currency", "`stocks_rawm_bin`.`Currency`"},
				{"LocationID", "`warehouses`.`LocationID`"}};
		exactFilters(sql, m, exact, false);
		if (m.get("LocationIDs") != null) {
			idList(sql, "`warehouses`.`LocationID`", m.get("LocationIDs"));
		}
		if (m.get("Remarks") != null) {
			sql.append(" AND `stocks_rawm_bin`.`Remarks` like ").append(text("%" + m.get("Remarks") + "%"));
		}
		if (m.get("startDate") != null) {
			sql.append(" AND `stocks_rawm_bin`.`DateTime`>=").append(text(m.get("startDate")));
		}
		if (m.get("stopDate") != null) {
			sql.append(" AND `stocks_rawm_bin`.`DateTime`<").append(text(m.get("stopDate"))).append(" + INTERVAL 1 DAY");
		}
		return sql.toString();
	}

	/** production requirements of products with the product's name and measure; filters ProductID, CategoryID, ClassID, Name (part) */
	@SuppressWarnings("rawtypes")
	public static String productionRequirementsQuery(Map m) {
		StringBuilder sql = new StringBuilder(" `prodrequirements`.*, `products`.`Name`, `products`.`Measure`"
				+ " FROM `prodrequirements` JOIN `products` ON `products`.`ID`=`prodrequirements`.`ProductID` WHERE 1=1");
		String[][] exact = {{"ProductID", "`prodrequirements`.`ProductID`"}, {"CategoryID", "`products`.`CategoryID`"}, {"ClassID", "`products`.`ClassID`"}};
		exactFilters(sql, m, exact, false);
		if (m.get("Name") != null) {
			sql.append(" AND `products`.`Name` like ").append(text("%" + m.get("Name") + "%"));
		}
		return sql.toString();
	}

	/**
	 * Production participants with their staff name and the stock intake item (product, qty, prices,
	 * warehouse, batch dates) and `Editable` (batch registered within the edit limit, days). Filters
	 * ID, StockIntakeID, StaffID, StaffIDs, ProductID, WareHouseID, LocationID, LocationIDs, Product
	 * and Notes (part), startDate and stopDate on DateObject (DatePurchased or DateRegistered);
	 * Editable keeps the editable ones; orderby sorts by ID.
	 */
	@SuppressWarnings("rawtypes")
	public static String productionParticipantsQuery(String editLimit, Map m) {
		String limit = editLimit == null ? "" : editLimit;
		StringBuilder sql = new StringBuilder(" `prodparticipans`.`ID`, `prodparticipans`.`StockIntakeID`, `prodparticipans`.`StaffID`,"
				+ " `prodparticipans`.`RegisterdBy`, concat_ws(' ', `staff`.`FirstName`, `staff`.`LastName`) as `StaffName`,"
				+ " `stockintakes`.`ProductID`, `stockintakes`.`Qty`, `stockintakes`.`UnitCostPrice`, `stockintakes`.`SellingPrice`, `stockintakes`.`Notes`,"
				+ " `stockintakes_b`.`DatePurchased`, `stockintakes_b`.`DateRegistered`, `stockintakes_b`.`DateRegistered_`, `stockintakes_b`.`ToGCRate`,"
				+ " `products`.`Name` as `Product`, `products`.`Measure`, `warehouses`.`Name` as `WareHouse`, `warehouses`.`LocationID`,"
				+ " `off_locations`.`Name` as `OfficeLocation`," + rawmEditable(limit, "`stockintakes_b`.`DateRegistered`")
				+ " FROM `prodparticipans` JOIN `stockintakes` ON `stockintakes`.`ID`=`prodparticipans`.`StockIntakeID`"
				+ " JOIN `stockintakes_b` ON `stockintakes_b`.`ID_`=`stockintakes`.`BatchID`"
				+ " JOIN `products` ON `products`.`ID`=`stockintakes`.`ProductID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stockintakes_b`.`WareHouseID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " LEFT JOIN `staff` ON `staff`.`ID`=`prodparticipans`.`StaffID`"
				+ " WHERE 1=1");
		String[][] exact = {{"ID", "`prodparticipans`.`ID`"}, {"StockIntakeID", "`prodparticipans`.`StockIntakeID`"},
				{"StaffID", "`prodparticipans`.`StaffID`"}, {"ProductID", "`stockintakes`.`ProductID`"},
				{"WareHouseID", "`stockintakes_b`.`WareHouseID`"}, {"LocationID", "`warehouses`.`LocationID`"}};
		exactFilters(sql, m, exact, false);
		if (m.get("StaffIDs") != null) {
			idList(sql, "`prodparticipans`.`StaffID`", m.get("StaffIDs"));
		}
		if (m.get("LocationIDs") != null) {
			idList(sql, "`warehouses`.`LocationID`", m.get("LocationIDs"));
		}
		if (m.get("Product") != null) {
			sql.append(" AND `products`.`Name` like ").append(text("%" + m.get("Product") + "%"));
		}
		if (m.get("Notes") != null) {
			sql.append(" AND `stockintakes`.`Notes` like ").append(text("%" + m.get("Notes") + "%"));
		}
		String date = "DateRegistered".equals(m.get("DateObject")) ? "`stockintakes_b`.`DateRegistered`" : "`stockintakes_b`.`DatePurchased`";
		if (m.get("startDate") != null) {
			sql.append(" AND ").append(date).append(">=").append(text(m.get("startDate")));
		}
		if (m.get("stopDate") != null) {
			sql.append(" AND ").append(date).append("<").append(text(m.get("stopDate"))).append(" + INTERVAL 1 DAY");
		}
		long days = limit.trim().isEmpty() ? 0 : id(limit);
		if (m.get("Editable") != null && days > 0) {
			sql.append(" AND `stockintakes_b`.`DateRegistered`>=UTC_TIMESTAMP() - INTERVAL ").append(days).append(" DAY");
		}
		if (m.get("orderby") != null) {
			sql.append(" ORDER BY `prodparticipans`.`ID` DESC");
		}
		return sql.toString();
	}

	/**
	 * The product picker (Prod_PopJS): productListQuery with LocationIDOpt (that location or all)
	 * and BarcodePID (the barcode, one of the varied barcodes, or the product ID).
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String productPopQuery(Map m) {
		Map c = new java.util.HashMap(m);
		c.remove("BarcodePID");
		c.remove("LocationIDOpt");
		if (m.get("LocationIDOpt") != null) {
			c.put("LocationID", m.get("LocationIDOpt"));
		}
		StringBuilder sql = new StringBuilder(productListQuery(c));
		if (m.get("BarcodePID") != null) {
			String code = String.valueOf(m.get("BarcodePID")).trim();
			sql.append(" AND (`products`.`Barcode`=").append(text(code))
					.append(" OR concat(',', `products`.`BarcodeVaried`, ',') like ").append(text("%," + code + ",%"));
			if (code.matches("[0-9]{1,18}")) {
				sql.append(" OR `products`.`ID`=").append(code);
			}
			sql.append(")");
		}
		return sql.toString();
	}

	/** products for barcode labels: productListQuery, by ID when orderby is given */
	@SuppressWarnings("rawtypes")
	public static String productBarcodeQuery(Map m) {
		return productListQuery(m) + (m.get("orderby") != null ? " ORDER BY `products`.`ID`" : "");
	}

	/** product stocks for barcode labels: stockRecordQuery, by product ID when orderbypid is given */
	@SuppressWarnings("rawtypes")
	public static String productStockBarcodeQuery(Map m) {
		return stockRecordQuery(m) + (m.get("orderbypid") != null ? " ORDER BY `stocks`.`PID`, `stocks`.`ID`" : "");
	}

	/** raw material stocks for barcode labels: rawMaterialStockListQuery with RID, by material ID when orderbypid is given */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String rawMaterialBarcodeQuery(Map m) {
		Map c = new java.util.HashMap(m);
		if (m.get("RID") != null) {
			c.put("RawMaterialID", c.remove("RID"));
		}
		return rawMaterialStockListQuery(c) + (m.get("orderbypid") != null ? " ORDER BY `stocks_rawm`.`RID`, `stocks_rawm`.`ID`" : "");
	}

	/**
	 * FROM and WHERE of the raw material usage (`Qty`, the batch's `DateTime`, the usage's cost) for the
	 * demand compare and curve; filters RawMaterialID (a list), LocationID(s), startDate and stopDate
	 * (dates, or UTC_DATE()) on the batch's DateObject column (DateTime or DateEntry).
	 */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialDemandFromWhere(Map m) {
		StringBuilder sql = new StringBuilder(" FROM `rawmaterialsused` JOIN `rawmaterialsused_b` ON `rawmaterialsused_b`.`ID_`=`rawmaterialsused`.`BatchID`"
				+ " JOIN `stocks_rawm` ON `stocks_rawm`.`ID`=`rawmaterialsused`.`StockID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks_rawm`.`WID`"
				+ " WHERE 1=1");
		if (m.get("RawMaterialID") != null) {
			sql.append(rawmIdList("`stocks_rawm`.`RID`", m.get("RawMaterialID")));
		}
		if (m.get("LocationID") != null) {
			sql.append(" AND `warehouses`.`LocationID`=").append(id(m.get("LocationID")));
		}
		if (m.get("LocationIDs") != null) {
			sql.append(rawmIdList("`warehouses`.`LocationID`", m.get("LocationIDs")));
		}
		String column = "DateEntry".equals(m.get("DateObject")) ? "`rawmaterialsused_b`.`DateEntry`" : "`rawmaterialsused_b`.`DateTime`";
		for (String[] d : new String[][] {{"startDate", ">="}, {"stopDate", "<"}}) {
			Object v = m.get(d[0]);
			if (v != null) {
				sql.append(" AND ").append(column).append(d[1]).append("UTC_DATE()".equals(v) ? "UTC_DATE()" : text(v))
						.append("<".equals(d[1]) ? " + INTERVAL 1 DAY" : "");
			}
		}
		return sql.toString();
	}

	/** a date filter "AND Date(column) >= startDate AND Date(column) <= stopDate" (blank dates add nothing) */
	private static String dateRange(String column, Map<?, ?> m) {
		StringBuilder w = new StringBuilder();
		if (given(m, "startDate")) {
			w.append(" AND Date(").append(column).append(")>=").append(text(m.get("startDate")));
		}
		if (given(m, "stopDate")) {
			w.append(" AND Date(").append(column).append(")<=").append(text(m.get("stopDate")));
		}
		return w.toString();
	}

	/**
	 * Invoiced product items (`Qty`, the invoice's `DateTime`; the count of lines) of ProductID (a
	 * list) between startDate and stopDate, in LocationID and LocationIDs: product demand compare and curve.
	 */
	@SuppressWarnings("rawtypes")
	public static String productDemandQuery(Map m) {
		StringBuilder sql = new StringBuilder(" count(`productsitems`.`ID`) as `Lines` FROM `productsitems`"
				+ " JOIN `invoice` ON `invoice`.`ID`=`productsitems`.`InvoiceID` JOIN `stocks` ON `stocks`.`ID`=`productsitems`.`StockID`"
				+ " WHERE 1=1");
		for (String l : new String[] {"ProductID", "LocationID", "LocationIDs"}) {
			if (given(m, l)) {
				sql.append(idList("ProductID".equals(l) ? "`stocks`.`PID`" : "`invoice`.`LocationID`", m.get(l)));
			}
		}
		return sql.append(dateRange("`invoice`.`DateTime`", m)).toString();
	}

	/** sold product items (`Qty`) with the invoice's CustomerID and the stock's PID as ProductID; ProductIDs, LocationID(s), dates on DateTime */
	@SuppressWarnings("rawtypes")
	public static String salesControlSoldQuery(Map m) {
		return " `invoice`.`CustomerID`, `stocks`.`PID` as `ProductID`" + salesFromClause(false, false, false, false, m)
				+ (given(m, "ProductIDs") ? idList("`stocks`.`PID`", m.get("ProductIDs")) : "");
	}

	/** stock intake items (`Qty`, `ProductID`) as stockIntakeViewQuery filters them, and ProductIDs (the count of lines) */
	@SuppressWarnings("rawtypes")
	public static String salesControlIntakeQuery(String editLimit, Map m) {
		String q = stockIntakeViewQuery(editLimit, false, m);
		return " count(`stockintakes`.`ID`) as `Lines`" + q.substring(q.indexOf(" FROM "))
				+ (given(m, "ProductIDs") ? idList("`stockintakes`.`ProductID`", m.get("ProductIDs")) : "");
	}

	/** stock sent to the bin (`Qty`, `PID`) as stockBinQuery filters it, and ProductIDs (the count of lines) */
	@SuppressWarnings("rawtypes")
	public static String salesControlBinQuery(Map m) {
		String q = stockBinQuery(m);
		return " count(`stocks_bin`.`ID`) as `Lines`" + q.substring(q.indexOf(" FROM "))
				+ (given(m, "ProductIDs") ? idList("`stocks`.`PID`", m.get("ProductIDs")) : "");
	}

	/** FROM and WHERE of the stock used (`Qty`, the batch's `DateTime`) of ProductID (a list), LocationID(s), between the dates */
	@SuppressWarnings("rawtypes")
	public static String stockUsageSumQuery(Map m) {
		StringBuilder sql = new StringBuilder(" FROM `stock_used` JOIN `stock_used_b` ON `stock_used_b`.`ID_`=`stock_used`.`BatchID`"
				+ " JOIN `stocks` ON `stocks`.`ID`=`stock_used`.`StockID` JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ " WHERE 1=1");
		for (String l : new String[] {"ProductID", "LocationID", "LocationIDs"}) {
			if (given(m, l)) {
				sql.append(idList("ProductID".equals(l) ? "`stocks`.`PID`" : "`warehouses`.`LocationID`", m.get(l)));
			}
		}
		return sql.append(dateRange("`stock_used_b`.`DateTime`", m)).toString();
	}

	/** one product stock as stockRecordQuery (StockID, LocationID), with the product's ThumbImage: the stock card */
	@SuppressWarnings("rawtypes")
	public static String stockCardQuery(Map m) {
		return " `products`.`ThumbImage`," + stockRecordQuery(m);
	}

	/** product stocks as stockRecordQuery; orderbypid sorts by product ID, then stock ID (general stock card) */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static String stockCardGeneralQuery(Map m) {
		Map c = new java.util.HashMap(m);
		boolean byPid = c.remove("orderbypid") != null;
		return stockRecordQuery(c) + (byPid ? " ORDER BY `stocks`.`PID`, `stocks`.`ID`" : "");
	}

	/**
	 * Every movement of one product stock, a row each: `DateTime`, `Date`, `RefNo`, `Description`,
	 * `Qty`, `Credit` (in), `Debit` (out), `Beneficiary`, `Type` (0 sold, 1 bin, 2 transfer out,
	 * 3 transfer in, 4 intake, 5 return inward, 6 adjustment in, 7 adjustment out, 8 return
	 * outward, 9 used) and `TypeName`; dated by entry (dateMode 0) or transaction date (1).
	 */
	public static String stockMovementsQuery(String stockId, int dateMode) {
		String s = text(stockId);
		boolean entry = dateMode == 0;
		String[][] parts = {
				{"0", "Sold", entry ? "ifnull(`invoice`.`DateTimeWritten`,`invoice`.`DateTime`)" : "`invoice`.`DateTime`", "`invoice`.`ID`", "'Sold'", "`productsitems`.`Qty`", "0",
						"ifnull((SELECT concat_ws(' ',`FirstName`,`LastName`) FROM `customers` WHERE `customers`.`ID`=`invoice`.`CustomerID`),'')",
						" FROM `productsitems` JOIN `invoice` ON `invoice`.`ID`=`productsitems`.`InvoiceID` WHERE `invoice`.`Supplied`=1 AND `productsitems`.`StockID`=" + s},
				{"1", "Sent to Bin", "`stocks_bin`.`DateTime`", "`stocks_bin`.`ID`", "ifnull(`stocks_bin`.`Remarks`,'')", "`stocks_bin`.`Qty`", "0", "''",
						" FROM `stocks_bin` WHERE `stocks_bin`.`StockID`=" + s},
				{"2", "Transfered Out", entry ? "`stocktransfer`.`DateTime`" : "`stocktransfer`.`DateTransfered`", "`stocktransfer`.`ID`", "ifnull(`stocktransfer`.`Remarks`,'')",
						"`stocktransfer`.`Qty`", "0", "concat('Stock-ID:',`stocktransfer`.`DSID`)", " FROM `stocktransfer` WHERE `stocktransfer`.`SSID`=" + s},
				{"3", "Transfered In", entry ? "`stocktransfer`.`DateTime`" : "`stocktransfer`.`DateTransfered`", "`stocktransfer`.`ID`", "ifnull(`stocktransfer`.`Remarks`,'')",
						"`stocktransfer`.`Qty`", "1", "concat('Stock-ID:',`stocktransfer`.`SSID`)", " FROM `stocktransfer` WHERE `stocktransfer`.`DSID`=" + s},
				{"4", "Stock-Intake", entry ? "`stockintakes_b`.`DateRegistered`" : "`stockintakes_b`.`DatePurchased`", "`stockintakes`.`ID`",
						"ifnull(`stockintakes_b`.`BatchRefNo`,'')", "`stockintakes`.`Qty`", "1",
						"ifnull((SELECT `CompanyName` FROM `suppliers` WHERE `suppliers`.`ID`=`stockintakes_b`.`SupplierID`),'')",
						" FROM `stockintakes` JOIN `stockintakes_b` ON `stockintakes_b`.`ID_`=`stockintakes`.`BatchID` WHERE `stockintakes_b`.`Isreturned`=0 AND `stockintakes`.`StockID`=" + s},
				{"5", "Returned Inwards", entry ? "`stockintakes_b`.`DateRegistered`" : "`stockintakes_b`.`DatePurchased`", "`stockintakes`.`ID`",
						"ifnull(`stockintakes_b`.`BatchRefNo`,'')", "`stockintakes`.`Qty`", "1", "''",
						" FROM `stockintakes` JOIN `stockintakes_b` ON `stockintakes_b`.`ID_`=`stockintakes`.`BatchID` WHERE `stockintakes_b`.`Isreturned`=1 AND `stockintakes`.`StockID`=" + s},
				{"6", "Adjustment In", "`stocks_adj`.`DateTime`", "`stocks_adj`.`ID`", "ifnull(`stocks_adj`.`Remarks`,'')", "`stocks_adj`.`Qty`", "1", "''",
						" FROM `stocks_adj` WHERE `stocks_adj`.`Type`<>1 AND `stocks_adj`.`StockID`=" + s},
				{"7", "Adjustment Out", "`stocks_adj`.`DateTime`", "`stocks_adj`.`ID`", "ifnull(`stocks_adj`.`Remarks`,'')", "`stocks_adj`.`Qty`", "0", "''",
						" FROM `stocks_adj` WHERE `stocks_adj`.`Type`=1 AND `stocks_adj`.`StockID`=" + s},
				{"8", "Returned Outwards", "`stocks_returned`.`DateTime`", "`stocks_returned`.`ID`", "ifnull(`stocks_returned`.`Remarks`,'')", "`stocks_returned`.`Qty`", "0",
						"ifnull((SELECT `CompanyName` FROM `suppliers` WHERE `suppliers`.`ID`=`stocks_returned`.`SupplierID`),'')",
						" FROM `stocks_returned` WHERE `stocks_returned`.`StockID`=" + s},
				{"9", "Used", "`stock_used_b`.`DateTime`", "`stock_used`.`ID`", "ifnull(`stock_used`.`Note`,'')", "`stock_used`.`Qty`", "0", "''",
						" FROM `stock_used` JOIN `stock_used_b` ON `stock_used_b`.`ID_`=`stock_used`.`BatchID` WHERE `stock_used`.`StockID`=" + s}};
		StringBuilder sql = new StringBuilder();
		for (String[] p : parts) {
			sql.append(sql.length() > 0 ? " UNION ALL " : "").append("SELECT ").append(p[2]).append(" as `DateTime`, Date(").append(p[2]).append(") as `Date`, ")
					.append(p[3]).append(" as `RefNo`, ").append(p[4]).append(" as `Description`, ").append(p[5]).append(" as `Qty`, ")
					.append("1".equals(p[6]) ? p[5] : "0").append(" as `Credit`, ").append("1".equals(p[6]) ? "0" : p[5]).append(" as `Debit`, ")
					.append(p[7]).append(" as `Beneficiary`, ").append(p[0]).append(" as `Type`, '").append(p[1]).append("' as `TypeName`").append(p[8]);
		}
		return sql.toString();
	}

	/** the movements of stockMovementsQuery between startDate and stopDate (blank: no limit), in date order */
	public static String stockCardDetailQuery(String stockId, String startDate, String stopDate, int dateMode) {
		Map<String, String> m = new java.util.HashMap<>();
		m.put("startDate", startDate);
		m.put("stopDate", stopDate);
		return " * FROM (" + stockMovementsQuery(stockId, dateMode) + ") `m` WHERE 1=1" + dateRange("`m`.`DateTime`", m) + " ORDER BY `m`.`DateTime`, `m`.`Type`";
	}

	/** the movements of stockCardDetailQuery summed a row per date and type (`Description` is the type's name) */
	public static String stockCardSummaryQuery(String stockId, String startDate, String stopDate, int dateMode) {
		Map<String, String> m = new java.util.HashMap<>();
		m.put("startDate", startDate);
		m.put("stopDate", stopDate);
		return " `m`.`Date`, `m`.`TypeName` as `Description`, sum(`m`.`Credit`) as `Credit`, sum(`m`.`Debit`) as `Debit`, `m`.`Type`"
				+ " FROM (" + stockMovementsQuery(stockId, dateMode) + ") `m` WHERE 1=1" + dateRange("`m`.`DateTime`", m)
				+ " GROUP BY `m`.`Date`, `m`.`Type`, `m`.`TypeName` ORDER BY `m`.`Date`, `m`.`Type`";
	}

	/** a product stock's UnitsInStock and the net of its movements (entry dates) after the given date (`Later`) */
	public static String stockLaterMovementsQuery(String stockId, String afterDate, boolean inclusive) {
		return " `stocks`.`UnitsInStock`, (SELECT ifnull(sum(`m`.`Credit`-`m`.`Debit`),0) FROM (" + stockMovementsQuery(stockId, 0) + ") `m`"
				+ " WHERE Date(`m`.`DateTime`)" + (inclusive ? ">=" : ">") + text(afterDate) + ") as `Later`"
				+ " FROM `stocks` WHERE `stocks`.`ID`=" + text(stockId);
	}

	/** product stocks as stockRecordQuery with MeasureC and CostPriceGlobal, as a table `s` the caller filters by bare names (usage items pop-up) */
	@SuppressWarnings("rawtypes")
	public static String stockUsagePopQuery(Map m) {
		return " `s`.* FROM (SELECT ifnull(`products`.`MeasureC`,'') as `MeasureC`, (`stocks`.`UnitCostPrice`*`stocks`.`ToGCRate`) as `CostPriceGlobal`,"
				+ stockRecordQuery(m) + ") `s` WHERE 1=1";
	}

	/** FROM and WHERE of the raw material intake items (`Qty`, `UnitCostPrice`, the batch's `ToGCRate` and `DatePurchased`) of RawMaterialID (a list), LocationID(s), between the dates */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialIntakeChartQuery(Map m) {
		StringBuilder sql = new StringBuilder(" FROM `stockintakes_rawm` JOIN `stockintakes_rawm_b` ON `stockintakes_rawm_b`.`ID_`=`stockintakes_rawm`.`BatchID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stockintakes_rawm_b`.`WareHouseID` WHERE 1=1");
		for (String l : new String[] {"RawMaterialID", "LocationID", "LocationIDs"}) {
			if (given(m, l)) {
				sql.append(idList("RawMaterialID".equals(l) ? "`stockintakes_rawm`.`RawMaterialID`" : "`warehouses`.`LocationID`", m.get(l)));
			}
		}
		return sql.append(dateRange("`stockintakes_rawm_b`.`DatePurchased`", m)).toString();
	}

	/**
	 * Returns inward (intake batches with Isreturned=1, the customer in SupplierID): the columns of
	 * stockIntakeViewQuery with `CustomerID`, `Customer` and `CustomerNameMerged`; CustomerID
	 * filters on the customer, the other filters as stockIntakeViewQuery.
	 */
	public static String stockReturnInwardQuery(String editLimit, boolean deleted, Map<String, String> m) {
		Map<String, String> f = new java.util.HashMap<>(m);
		f.put("Isreturned", "1");
		f.put("SupplierID", m.get("CustomerID"));
		String batch = deleted ? "`stockintakes_b_d`" : "`stockintakes_b`";
		String sql = stockIntakeViewQuery(editLimit, deleted, f);
		int from = sql.indexOf(" FROM ");
		int where = sql.indexOf(" WHERE 1=1");
		return sql.substring(0, from) + ", " + batch + ".`SupplierID` as `CustomerID`,"
				+ " if(length(`customers`.`CompanyName`)>0, `customers`.`CompanyName`, concat_ws(' ', `customers`.`FirstName`, `customers`.`LastName`)) as `Customer`,"
				+ " concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`, `customers`.`LastName`) as `CustomerNameMerged`"
				+ sql.substring(from, where) + " LEFT JOIN `customers` ON `customers`.`ID`=" + batch + ".`SupplierID`" + sql.substring(where);
	}

	/**
	 * Stock returned outward to suppliers with the stock's product (`PID`, `Product`, `Measure`),
	 * warehouse, office location and supplier (`Supplier`, `SupplierName`); filters ID, StockID,
	 * SupplierID, PID, WareHouseID, Currency, LocationID, LocationIDs; Supplier and Product (part);
	 * startDate and stopDate on DateTime.
	 */
	@SuppressWarnings("rawtypes")
	public static String stockReturnOutwardQuery(Map m) {
		StringBuilder sql = new StringBuilder(" `stocks_returned`.*, `stocks`.`PID`, `products`.`Name` as `Product`, `products`.`Measure`,"
				+ " `suppliers`.`CompanyName` as `Supplier`, `suppliers`.`CompanyName` as `SupplierName`,"
				+ " `warehouses`.`Name` as `WareHouse`, `warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation`"
				+ " FROM `stocks_returned` JOIN `stocks` ON `stocks`.`ID`=`stocks_returned`.`StockID`"
				+ " JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=`stocks_returned`.`SupplierID`"
				+ " WHERE 1=1");
		String[][] exact = {{"ID", "`stocks_returned`.`ID`"}, {"StockID", "`stocks_returned`.`StockID`"}, {"SupplierID", "`stocks_returned`.`SupplierID`"},
				{"PID", "`stocks`.`PID`"}, {"WareHouseID", "`stocks`.`WID`"}, {"Currency", "`stocks_returned`.`Currency`"},
				{"LocationID", "`warehouses`.`LocationID`"}};
		exactFilters(sql, m, exact, true);
		if (given(m, "LocationIDs")) {
			sql.append(" AND `warehouses`.`LocationID` in (").append(ids(m.get("LocationIDs"))).append(")");
		}
		if (given(m, "Supplier")) {
			sql.append(" AND `suppliers`.`CompanyName` like ").append(text("%" + m.get("Supplier") + "%"));
		}
		if (given(m, "Product")) {
			sql.append(" AND `products`.`Name` like ").append(text("%" + m.get("Product") + "%"));
		}
		if (given(m, "startDate")) {
			sql.append(" AND `stocks_returned`.`DateTime`>=").append(text(m.get("startDate")));
		}
		if (given(m, "stopDate")) {
			sql.append(" AND `stocks_returned`.`DateTime`<").append(text(m.get("stopDate"))).append(" + INTERVAL 1 DAY");
		}
		return sql.toString();
	}

	// sales: item views and summaries, proforma edit, service participants

	/** the invoice filters of salesFilters for item queries: without the item keys and Paid (an item filter there) */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static String invoiceOfItemsFilters(String inv, String limit, boolean walkIn, Map m) {
		java.util.Map f = new java.util.HashMap(m);
		for (String k : new String[] { "Paid", "CategoryID", "Amount" }) {
			f.remove(k);
		}
		return salesFilters(inv, limit, f) + (walkIn ? " AND `" + inv + "`.`CustomerID`=0" : "");
	}

	/** the service items of invoices (or proforma invoices) with their invoice, service, category and customer name */
	@SuppressWarnings("rawtypes")
	private static String serviceItemsQuery(String inv, String items, String key, boolean walkIn, boolean custFields, String limit, Map m) {
		String i = "`" + items + "`.", v = "`" + inv + "`.";
		StringBuilder w = new StringBuilder(invoiceOfItemsFilters(inv, limit, walkIn, m));
		String[][] idCols = { { key, i + "`" + key + "`" }, { "ServiceID", i + "`ServiceID`" }, { "CategoryID", "`services`.`CategoryID`" } };
		for (String[] c : idCols) {
			if (given(m, c[0])) {
				w.append(" AND ").append(c[1]).append("=").append(id(m.get(c[0])));
			}
		}
		for (String k : new String[] { "Qty", "UnitPrice" }) {
			if (given(m, k)) {
				w.append(" AND ").append(i).append("`").append(k).append("`=").append(Double.parseDouble(String.valueOf(m.get(k)).trim()));
			}
		}
		if (given(m, "Note")) {
			w.append(" AND ").append(i).append("`Note` like ").append(text("%" + m.get("Note") + "%"));
		}
		String paid = "if(" + v + "`Paid`>=" + v + "`Total`+" + v + "`Vat`,1,0)";
		if (given(m, "Paid")) {
			w.append(" AND ").append(paid).append("=").append(id(m.get("Paid")) == 1 ? 1 : 0);
		}
		return " " + i + "`ID`, " + i + "`ID` as `SIID`, " + i + "`" + key + "`, " + i + "`ServiceID`, " + i + "`Note`, " + i + "`Qty`, " + i + "`UnitPrice`,"
				+ " " + i + "`UnitPriceA`, " + i + "`ItemDiscount`, (" + i + "`UnitPriceA`-" + i + "`ItemDiscount`) as `UnitPriceE`,"
				+ " ((" + i + "`UnitPriceA`-" + i + "`ItemDiscount`)*" + i + "`Qty`) as `Amount`,"
				+ " " + v + "`CustomerID`, " + v + "`Currency`, " + v + "`ToGCRate`, " + v + "`DPercent`, " + v + "`UserID`, " + v + "`Supplied`, " + v + "`LocationID`,"
				+ " " + paid + " as `Paid`, " + v + "`DateTime`, " + v + "`DateTime_`, " + v + "`DateTimeWritten`, " + v + "`DateTimeWritten_`,"
				+ " " + editable(inv, limit) + " as `Editable`, `services`.`Name` as `Service`, `services`.`Name`, `services`.`CategoryID`,"
				+ " ifnull(`categories`.`Name`,'') as `Category`," + customerNameMerged(inv)
				+ " FROM `" + items + "` JOIN `" + inv + "` ON " + v + "`ID`=" + i + "`" + key + "`"
				+ " JOIN `services` ON `services`.`ID`=" + i + "`ServiceID`"
				+ " LEFT JOIN `categories` ON `categories`.`CategoryID`=`services`.`CategoryID`"
				+ " LEFT JOIN `customers` ON `customers`.`ID`=" + v + "`CustomerID`"
				+ " LEFT JOIN `customers1` ON `customers1`.`ID`=" + v + "`CustomerIDA`"
				+ (custFields ? " LEFT JOIN `" + inv + "_cust` ON `" + inv + "_cust`.`__ID`=" + v + "`ID`" : "")
				+ " WHERE 1=1" + w;
	}

	private static String fromOf(String sql) {
		return sql.substring(sql.indexOf(" FROM `"));
	}

	/** the rendered services of invoices (InvoiceID, ServiceID, dates, ...), with the invoice's custom fields when asked */
	@SuppressWarnings("rawtypes")
	public static String invoiceServiceItemsQuery(boolean custFields, boolean limited, boolean anonymous, boolean deleted, Map m) {
		return serviceItemsQuery(deleted ? "invoice_d" : "invoice", deleted ? "servicesitems_d" : "servicesitems", "InvoiceID", anonymous, custFields, "0", m);
	}

	/** FROM and WHERE of the invoices' rendered services (sums grouped by the caller) */
	@SuppressWarnings("rawtypes")
	public static String invoiceServiceItemsFrom(boolean anonymous, boolean limited, boolean walkIn, Boolean inactive, Map m) {
		return fromOf(invoiceServiceItemsQuery(false, limited, walkIn, false, m));
	}

	/** the services of proforma invoices (PInvoiceID, ServiceID, dates, ...); "orderby" orders them by item */
	@SuppressWarnings("rawtypes")
	public static String pInvoiceServiceItemsQuery(boolean anonymous, boolean deleted, Map m) {
		return serviceItemsQuery(deleted ? "invoicep_d" : "invoicep", "servicesitemsp", "PInvoiceID", anonymous, false, "0", m)
				+ (given(m, "orderby") ? " ORDER BY `servicesitemsp`.`ID` DESC" : "");
	}

	/** FROM and WHERE of the proforma invoices' services (sums grouped by the caller) */
	@SuppressWarnings("rawtypes")
	public static String pInvoiceServiceItemsFrom(boolean anonymous, boolean walkIn, boolean deleted, Map m) {
		return fromOf(pInvoiceServiceItemsQuery(walkIn, deleted, m));
	}

	/** the rendered services of invoices as a table (`items`) of the location report */
	@SuppressWarnings("rawtypes")
	public static String invoiceServiceItemsTable(Map m) {
		return "(SELECT" + invoiceServiceItemsQuery(false, false, false, false, m) + ") as `items`";
	}

	/** the rendered services as the query page lists them, with the customer's name as `CustomerName` */
	@SuppressWarnings("rawtypes")
	public static String invoiceServiceItemsQueryView(boolean anonymous, boolean deleted, Map m) {
		return " concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`, `customers`.`LastName`) as `CustomerName`,"
				+ invoiceServiceItemsQuery(false, false, anonymous, deleted, m) + (given(m, "orderby") ? " ORDER BY `servicesitems`.`ID` DESC" : "");
	}

	/** salesItemsQuery with the item's `ID` and `Amount`; the CategoryID filter goes to the product only */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static String productItemsQuery(String inv, String items, String key, boolean walkIn, boolean custFields, Map m) {
		java.util.Map f = new java.util.HashMap(m);
		f.remove("CategoryID");
		f.remove("orderby");
		String sql = " `" + items + "`.`ID`, ((`" + items + "`.`UnitPriceA`-`" + items + "`.`ItemDiscount`)*`" + items + "`.`Qty`) as `Amount`,"
				+ salesItemsQuery(inv, items, key, walkIn, f);
		if (custFields) {
			sql = sql.replace(" WHERE 1=1", " LEFT JOIN `" + inv + "_cust` ON `" + inv + "_cust`.`__ID`=`" + inv + "`.`ID` WHERE 1=1");
		}
		return sql + (given(m, "CategoryID") ? " AND `products`.`CategoryID`=" + id(m.get("CategoryID")) : "")
				+ (given(m, "orderby") ? " ORDER BY `" + items + "`.`ID` DESC" : "");
	}

	/** the sold products of invoices (InvoiceID, ProductID, StockID, dates, ...), with the invoice's custom fields when asked */
	@SuppressWarnings("rawtypes")
	public static String invoiceProductItemsQuery(boolean custFields, boolean limited, boolean anonymous, boolean deleted, Map m) {
		return productItemsQuery(deleted ? "invoice_d" : "invoice", deleted ? "productsitems_d" : "productsitems", "InvoiceID", anonymous, custFields, m);
	}

	/** FROM and WHERE of the invoices' sold products (sums grouped by the caller) */
	@SuppressWarnings("rawtypes")
	public static String invoiceProductItemsFrom(boolean custFields, boolean limited, boolean anonymous, boolean deleted, Map m) {
		return fromOf(invoiceProductItemsQuery(false, limited, anonymous, deleted, m));
	}

	/** FROM and WHERE of the proforma invoices' products (sums grouped by the caller) */
	@SuppressWarnings("rawtypes")
	public static String pInvoiceProductItemsFrom(boolean limited, boolean anonymous, boolean deleted, Map m) {
		return fromOf(productItemsQuery(deleted ? "invoicep_d" : "invoicep", "productsitemsp", "PInvoiceID", anonymous, false, m));
	}

	/** the sold products as the query page lists them: customer name, amount and profit */
	@SuppressWarnings("rawtypes")
	public static String invoiceProductItemsQueryView(boolean anonymous, boolean deleted, Map m) {
		return " concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`, `customers`.`LastName`) as `CustomerName`,"
				+ " (`productsitems`.`UnitPriceA`-`productsitems`.`ItemDiscount`-`productsitems`.`UnitCostPrice`) as `UnitProfit`,"
				+ " ((`productsitems`.`UnitPriceA`-`productsitems`.`ItemDiscount`-`productsitems`.`UnitCostPrice`)*`productsitems`.`Qty`) as `TotalProfit`,"
				+ invoiceProductItemsQuery(false, false, anonymous, deleted, m);
	}

	/** the staff who took part in the rendered services of invoices, each with an equal share (`Allocation`) of the item's amount */
	@SuppressWarnings("rawtypes")
	public static String serviceParticipantsQuery(String limit, boolean anonymous, Map m) {
		StringBuilder w = new StringBuilder();
		if (given(m, "StaffID")) {
			w.append(" AND `serviceparticipants`.`StaffID`=").append(id(m.get("StaffID")));
		}
		if (given(m, "StaffIDs")) {
			w.append(" AND `serviceparticipants`.`StaffID` in (").append(ids(m.get("StaffIDs"))).append(")");
		}
		String sql = serviceItemsQuery("invoice", "servicesitems", "InvoiceID", anonymous, false, limit, m);
		return " `serviceparticipants`.`ID` as `ParticipationID`, `serviceparticipants`.`StaffID` as `ParticipantID`, `serviceparticipants`.`Participants`,"
				+ " concat_ws(' ', `staff`.`FirstName`, `staff`.`LastName`) as `StaffName`,"
				+ " ((`servicesitems`.`UnitPriceA`-`servicesitems`.`ItemDiscount`)*`servicesitems`.`Qty`/`serviceparticipants`.`Participants`) as `Allocation`,"
				+ " concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`, `customers`.`LastName`) as `CustomerName`,"
				+ sql.replace(" WHERE 1=1", " JOIN `serviceparticipants` ON `serviceparticipants`.`SID`=`servicesitems`.`ID`"
						+ " LEFT JOIN `staff` ON `staff`.`ID`=`serviceparticipants`.`StaffID` WHERE 1=1")
				+ w + (given(m, "orderby") ? " ORDER BY `serviceparticipants`.`ID` DESC" : "");
	}

	/** the invoice (or proforma invoice) of the map's ID with whether it is still `Editable` */
	@SuppressWarnings("rawtypes")
	private static String editableRecordQuery(String table, String limit, boolean anonymous, Map m) {
		return " `" + table + "`.*, " + editable(table, limit) + " as `Editable` FROM `" + table + "` WHERE 1=1"
				+ (anonymous ? " AND `" + table + "`.`CustomerID`=0" : "") + salesFilters(table, limit, m);
	}

	/** the invoice of the map's ID with `Editable`, as the service participants register reads it */
	@SuppressWarnings("rawtypes")
	public static String participantsInvoiceQuery(String limit, boolean anonymous, boolean deleted, Map m) {
		return editableRecordQuery(deleted ? "invoice_d" : "invoice", limit, anonymous, m);
	}

	/** the proforma invoice of the map's ID (and UserID) while it is editable */
	@SuppressWarnings("rawtypes")
	public static String editablePInvoiceQuery(String limit, boolean anonymous, Map m) {
		return editableRecordQuery("invoicep", limit, anonymous, m);
	}

	/** the item columns of the offline sales item list, the same for stocks and services */
	private static String offlineItemColumns(String type, String id, String barcode, String barcodeVaried, String name, String price, String rate, String currency, String units,
			String wid, String warehouse, String taxable, String measure, String measureC, String sDiscount, String variations, String rPrice, String psid,
			String thumb, String description, String categoryId) {
		return " " + type + " as `Type`, " + id + " as `ID`, " + barcode + " as `Barcode`, " + barcodeVaried + " as `BarcodeVaried`, " + name + " as `Name`,"
				+ " " + price + " as `SellingPrice`, " + price + "*" + rate + " as `SellingPriceGlobal`, " + currency + " as `Currency`,"
				+ " " + units + " as `UnitsInStock`, " + wid + " as `WID`, " + warehouse + " as `WareHouse`, " + taxable + " as `Taxable`, " + measure + " as `Measure`,"
				+ " " + measureC + " as `MeasureC`, " + sDiscount + " as `SDiscount`, " + variations + " as `PriceVariations`, " + rPrice + " as `RCustomerPrice`,"
				+ " " + psid + " as `PSID`, " + thumb + " as `ThumbImage`, " + description + " as `Description`, ifnull(`categories`.`Name`,'') as `Category`,"
				+ " " + categoryId + " as `CategoryID`";
	}

	/** the stocks that the offline invoice writer lists (type 1): enabled warehouses of LocationID(s), open to AllowedUserID, changed since LastUpdate */
	@SuppressWarnings("rawtypes")
	public static String offlineStockItemsQuery(Map m) {
		StringBuilder sql = new StringBuilder(offlineItemColumns("1", "`stocks`.`ID`", "`products`.`Barcode`", "`products`.`BarcodeVaried`", "`products`.`Name`",
				"`stocks`.`SellingPrice`", "ifnull(`currency`.`ToGCRate`,1)", "`stocks`.`Currency`", "`stocks`.`UnitsInStock`", "`stocks`.`WID`", "`warehouses`.`Name`", "`products`.`Taxable`",
				"`products`.`Measure`", "`products`.`MeasureC`", "`stocks`.`SDiscount`", "`stocks`.`PriceVariations`", "`stocks`.`RCustomerPrice`", "`stocks`.`PID`",
				"`products`.`ThumbImage`", "`products`.`Description`", "`products`.`CategoryID`")
				+ " FROM `stocks` JOIN `products` ON `products`.`ID`=`stocks`.`PID` JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ " LEFT JOIN `categories` ON `categories`.`CategoryID`=`products`.`CategoryID` LEFT JOIN `currency` ON `currency`.`ID`=`stocks`.`Currency` WHERE 1=1");
		if (given(m, "LocationID")) {
			sql.append(" AND `warehouses`.`LocationID`=").append(id(m.get("LocationID")));
		}
		if (given(m, "LocationIDs")) {
			sql.append(" AND `warehouses`.`LocationID` in (").append(ids(m.get("LocationIDs"))).append(")");
		}
		if (given(m, "WareHouseEnabled")) {
			sql.append(" AND `warehouses`.`Enabled`=").append(id(m.get("WareHouseEnabled")));
		}
		if (given(m, "Status")) {
			sql.append(" AND `products`.`Status`=").append(id(m.get("Status")));
		}
		if (given(m, "AllowedUserID")) {
			sql.append(" AND (`warehouses`.`UserIDS` is null or concat(',',`warehouses`.`UserIDS`,',') like '%,").append(id(m.get("AllowedUserID"))).append(",%')");
		}
		if (given(m, "LastUpdate")) {
			sql.append(" AND UNIX_TIMESTAMP(`stocks`.`LastUpdate`)>").append(id(m.get("LastUpdate")));
		}
		return sql.toString();
	}

	/** the enabled services that the offline invoice writer lists (type 0): of all offices or LocationID, changed since LastUpdate */
	@SuppressWarnings("rawtypes")
	public static String offlineServiceItemsQuery(Map m) {
		StringBuilder sql = new StringBuilder(offlineItemColumns("0", "`services`.`ID`", "`services`.`Barcode`", "''", "`services`.`Name`", "`services`.`Price`",
				"1", "0", "''", "0", "''", "`services`.`Taxable`", "''", "''", "`services`.`SDiscount`", "`services`.`PriceVariations`",
				"`services`.`RCustomerPrice`", "`services`.`ID`", "`services`.`ThumbImage`", "`services`.`Description`", "`services`.`CategoryID`")
				+ " FROM `services` LEFT JOIN `categories` ON `categories`.`CategoryID`=`services`.`CategoryID` WHERE `services`.`Status`=1");
		if (given(m, "LocationID")) {
			sql.append(" AND `services`.`LocationID` in (0,").append(id(m.get("LocationID"))).append(")");
		}
		if (given(m, "LastUpdate")) {
			sql.append(" AND UNIX_TIMESTAMP(`services`.`LastUpdate`)>").append(id(m.get("LastUpdate")));
		}
		return sql.toString();
	}

	/** the product items of the quotation (proforma invoice) PInvoiceID, as the storefront turns a paid order into an invoice */
	@SuppressWarnings("rawtypes")
	public static String quotationProductItemsQuery(Map m) {
		return " `StockID`, `ProductID`, `Qty`, `UnitPrice`, `Taxable`, `UnitPriceA`, `Note` FROM `productsitemsp` WHERE `PInvoiceID`=" + id(m.get("PInvoiceID"));
	}

	/** the service items of the quotation (proforma invoice) PInvoiceID */
	@SuppressWarnings("rawtypes")
	public static String quotationServiceItemsQuery(Map m) {
		return " `ServiceID`, `Qty`, `UnitPrice`, `Taxable`, `UnitPriceA`, `Note` FROM `servicesitemsp` WHERE `PInvoiceID`=" + id(m.get("PInvoiceID"));
	}

	/** a storefront cart item's stock (Type 1) with its price in the global currency: by the product PID or by the stock ID,
	 *  in the enabled (WareHouseEnabled) warehouses of LocationID, of products with Status */
	@SuppressWarnings("rawtypes")
	private static String storefrontStock(String key, String column, Map m) {
		StringBuilder sql = new StringBuilder(" 1 as `Type`, `stocks`.`ID`, `stocks`.`SellingPrice`*`stocks`.`ToGCRate` as `SellingPriceGlobal`, `products`.`Taxable`"
				+ " FROM `stocks` JOIN `products` ON `products`.`ID`=`stocks`.`PID` JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ " WHERE " + column + "=" + id(m.get(key)));
		if (given(m, "LocationID")) {
			sql.append(" AND `warehouses`.`LocationID`=").append(id(m.get("LocationID")));
		}
		if (given(m, "WareHouseEnabled")) {
			sql.append(" AND `warehouses`.`Enabled`=").append(id(m.get("WareHouseEnabled")));
		}
		if (given(m, "Status")) {
			sql.append(" AND `products`.`Status`=").append(id(m.get("Status")));
		}
		return sql.toString();
	}

	/** a storefront cart item given by its product (PID) */
	@SuppressWarnings("rawtypes")
	public static String storefrontProductQuery(Map m) {
		return storefrontStock("PID", "`stocks`.`PID`", m);
	}

	/** a storefront cart item given by its stock (ID) */
	@SuppressWarnings("rawtypes")
	public static String storefrontStockQuery(Map m) {
		return storefrontStock("ID", "`stocks`.`ID`", m);
	}

	/**
	 * Raw material intake items with their batch, material (`RawMaterial`, Measure, MeasureC),
	 * supplier, warehouse, office location, Amount, the item's notes as `Remarks`, and `Editable`
	 * (within the edit limit, days, of DateRegistered). Filters ID, BatchID, StockID, SupplierID,
	 * RawMaterialID, WareHouseID, WareHouseEnabled, Currency, LocationID(s); Notes and BatchRefNo
	 * (part; exact when exactRef); startDate and stopDate on DateObject (DateRegistered or
	 * DatePurchased); Editable keeps the editable ones; orderby sorts by ID, newest first.
	 */
	@SuppressWarnings("rawtypes")
	private static String rawMaterialIntake(Object editLimit, Map m, boolean exactRef) {
		String limit = editLimit == null ? "" : String.valueOf(editLimit);
		StringBuilder sql = new StringBuilder(" `stockintakes_rawm`.*, `stockintakes_rawm_b`.*, `stockintakes_rawm`.`Notes` as `Remarks`,"
				+ " (`stockintakes_rawm`.`Qty`*`stockintakes_rawm`.`UnitCostPrice`) as `Amount`,"
				+ " `rawmaterials`.`Name` as `RawMaterial`, `rawmaterials`.`Measure`, ifnull(`rawmaterials`.`MeasureC`,'') as `MeasureC`,"
				+ " `suppliers`.`CompanyName` as `Supplier`, `suppliers`.`CompanyName` as `SupplierName`,"
				+ " `warehouses`.`Name` as `WareHouse`, `warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation`,"
				+ rawmEditable(limit, "`stockintakes_rawm_b`.`DateRegistered`")
				+ " FROM `stockintakes_rawm` JOIN `stockintakes_rawm_b` ON `stockintakes_rawm_b`.`ID_`=`stockintakes_rawm`.`BatchID`"
				+ " JOIN `rawmaterials` ON `rawmaterials`.`ID`=`stockintakes_rawm`.`RawMaterialID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stockintakes_rawm_b`.`WareHouseID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=`stockintakes_rawm_b`.`SupplierID`"
				+ " WHERE 1=1");
		String[][] exact = {{"ID", "`stockintakes_rawm`.`ID`"}, {"BatchID", "`stockintakes_rawm`.`BatchID`"},
				{"StockID", "`stockintakes_rawm`.`StockID`"}, {"RawMaterialID", "`stockintakes_rawm`.`RawMaterialID`"},
				{"SupplierID", "`stockintakes_rawm_b`.`SupplierID`"}, {"WareHouseID", "`stockintakes_rawm_b`.`WareHouseID`"},
				{"WareHouseEnabled", "`warehouses`.`Enabled`"}, {"Currency", "`stockintakes_rawm_b`.`Currency`"}};
		exactFilters(sql, m, exact, true);
		for (String l : new String[] {"LocationID", "LocationIDs"}) {
			if (given(m, l)) {
				sql.append(idList("`warehouses`.`LocationID`", m.get(l)));
			}
		}
		if (given(m, "Notes")) {
			sql.append(" AND `stockintakes_rawm`.`Notes` like ").append(text("%" + m.get("Notes") + "%"));
		}
		if (given(m, "BatchRefNo")) {
			sql.append(" AND `stockintakes_rawm_b`.`BatchRefNo`").append(exactRef ? "=" + text(m.get("BatchRefNo")) : " like " + text("%" + m.get("BatchRefNo") + "%"));
		}
		String date = "DatePurchased".equals(m.get("DateObject")) ? "`stockintakes_rawm_b`.`DatePurchased`" : "`stockintakes_rawm_b`.`DateRegistered`";
		sql.append(dateRange(date, m));
		long days = limit.trim().isEmpty() ? 0 : id(limit);
		if (given(m, "Editable") && days > 0) {
			sql.append(" AND `stockintakes_rawm_b`.`DateRegistered`>=UTC_TIMESTAMP() - INTERVAL ").append(days).append(" DAY");
		}
		return sql.append(given(m, "orderby") ? " ORDER BY `stockintakes_rawm`.`ID` DESC" : " ORDER BY `stockintakes_rawm`.`ID`").toString();
	}

	/** raw material intake items to view, query, edit or delete (see rawMaterialIntake; BatchRefNo in part) */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialIntakeQuery(Object editLimit, Map m) {
		return rawMaterialIntake(editLimit, m, false);
	}

	/** the items of one raw material intake batch, by BatchID or its exact BatchRefNo (print, edit batch, delete batch) */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialIntakeBatchQuery(Object editLimit, Map m) {
		return rawMaterialIntake(editLimit, m, true);
	}

	// raw materials: returns outward and stock cards

	/**
	 * Raw material stock returned outward to suppliers with the stock's material (`RID`,
	 * `Material`, `Measure`), warehouse, office location and supplier (`Supplier`,
	 * `SupplierName`); filters ID, StockID, SupplierID, RID, WareHouseID, Currency, LocationID,
	 * LocationIDs; Supplier and Material (part); startDate and stopDate on DateTime.
	 */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialReturnOutwardQuery(Map m) {
		StringBuilder sql = new StringBuilder(" `stocks_rawm_returned`.*, `stocks_rawm`.`RID`, `rawmaterials`.`Name` as `Material`, `rawmaterials`.`Measure`,"
				+ " `suppliers`.`CompanyName` as `Supplier`, `suppliers`.`CompanyName` as `SupplierName`,"
				+ " `warehouses`.`Name` as `WareHouse`, `warehouses`.`LocationID`, `off_locations`.`Name` as `OfficeLocation`"
				+ " FROM `stocks_rawm_returned` JOIN `stocks_rawm` ON `stocks_rawm`.`ID`=`stocks_rawm_returned`.`StockID`"
				+ " JOIN `rawmaterials` ON `rawmaterials`.`ID`=`stocks_rawm`.`RID`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`stocks_rawm`.`WID`"
				+ " LEFT JOIN `off_locations` ON `off_locations`.`ID`=`warehouses`.`LocationID`"
				+ " LEFT JOIN `suppliers` ON `suppliers`.`ID`=`stocks_rawm_returned`.`SupplierID`"
				+ " WHERE 1=1");
		String[][] exact = {{"ID", "`stocks_rawm_returned`.`ID`"}, {"StockID", "`stocks_rawm_returned`.`StockID`"}, {"SupplierID", "`stocks_rawm_returned`.`SupplierID`"},
				{"RID", "`stocks_rawm`.`RID`"}, {"WareHouseID", "`stocks_rawm`.`WID`"}, {"Currency", "`stocks_rawm_returned`.`Currency`"},
				{"LocationID", "`warehouses`.`LocationID`"}};
		exactFilters(sql, m, exact, true);
		if (given(m, "LocationIDs")) {
			sql.append(" AND `warehouses`.`LocationID` in (").append(ids(m.get("LocationIDs"))).append(")");
		}
		if (given(m, "Supplier")) {
			sql.append(" AND `suppliers`.`CompanyName` like ").append(text("%" + m.get("Supplier") + "%"));
		}
		if (given(m, "Material")) {
			sql.append(" AND `rawmaterials`.`Name` like ").append(text("%" + m.get("Material") + "%"));
		}
		return sql.append(dateRange("`stocks_rawm_returned`.`DateTime`", m)).toString();
	}

	/** raw material stocks as rawMaterialStockListQuery with RID; orderbyrid sorts by material ID, then stock ID (general stock card) */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static String rawMaterialStockQuery(Map m) {
		Map c = new java.util.HashMap(m);
		if (c.get("RID") != null) {
			c.put("RawMaterialID", c.remove("RID"));
		}
		boolean byRid = c.remove("orderbyrid") != null;
		return rawMaterialStockListQuery(c) + (byRid ? " ORDER BY `stocks_rawm`.`RID`, `stocks_rawm`.`ID`" : "");
	}

	/**
	 * Every movement of one raw material stock, a row each (entry dates): `DateTime`, `Date`,
	 * `RefNo`, `Description`, `Qty`, `Credit` (in), `Debit` (out), `Type` (0 used, 1 bin, 2
	 * transfer out, 3 transfer in, 4 intake, 6 adjustment in, 7 adjustment out, 8 return outward)
	 * and `TypeName`.
	 */
	public static String rawMaterialMovementsQuery(String stockId) {
		String s = text(stockId);
		String[][] parts = {
				{"0", "Used", "`rawmaterialsused_b`.`DateTime`", "`rawmaterialsused`.`ID`", "ifnull(`rawmaterialsused`.`Note`,'')", "`rawmaterialsused`.`Qty`", "0",
						" FROM `rawmaterialsused` JOIN `rawmaterialsused_b` ON `rawmaterialsused_b`.`ID_`=`rawmaterialsused`.`BatchID` WHERE `rawmaterialsused`.`StockID`=" + s},
				{"1", "Sent to Bin", "`stocks_rawm_bin`.`DateTime`", "`stocks_rawm_bin`.`ID`", "ifnull(`stocks_rawm_bin`.`Remarks`,'')", "`stocks_rawm_bin`.`Qty`", "0",
						" FROM `stocks_rawm_bin` WHERE `stocks_rawm_bin`.`StockID`=" + s},
				{"2", "Transfered Out", "`stocktransfer_rawm`.`DateTime`", "`stocktransfer_rawm`.`ID`", "concat('Stock-ID:',`stocktransfer_rawm`.`DSID`)", "`stocktransfer_rawm`.`Qty`", "0",
						" FROM `stocktransfer_rawm` WHERE `stocktransfer_rawm`.`SSID`=" + s},
				{"3", "Transfered In", "`stocktransfer_rawm`.`DateTime`", "`stocktransfer_rawm`.`ID`", "concat('Stock-ID:',`stocktransfer_rawm`.`SSID`)", "`stocktransfer_rawm`.`Qty`", "1",
						" FROM `stocktransfer_rawm` WHERE `stocktransfer_rawm`.`DSID`=" + s},
				{"4", "Stock-Intake", "`stockintakes_rawm_b`.`DateRegistered`", "`stockintakes_rawm`.`ID`", "ifnull(`stockintakes_rawm_b`.`BatchRefNo`,'')", "`stockintakes_rawm`.`Qty`", "1",
						" FROM `stockintakes_rawm` JOIN `stockintakes_rawm_b` ON `stockintakes_rawm_b`.`ID_`=`stockintakes_rawm`.`BatchID` WHERE `stockintakes_rawm`.`StockID`=" + s},
				{"6", "Adjustment In", "`stocks_adj_rawm`.`DateTime`", "`stocks_adj_rawm`.`ID`", "ifnull(`stocks_adj_rawm`.`Remarks`,'')", "`stocks_adj_rawm`.`Qty`", "1",
						" FROM `stocks_adj_rawm` WHERE `stocks_adj_rawm`.`Type`<>1 AND `stocks_adj_rawm`.`StockID`=" + s},
				{"7", "Adjustment Out", "`stocks_adj_rawm`.`DateTime`", "`stocks_adj_rawm`.`ID`", "ifnull(`stocks_adj_rawm`.`Remarks`,'')", "`stocks_adj_rawm`.`Qty`", "0",
						" FROM `stocks_adj_rawm` WHERE `stocks_adj_rawm`.`Type`=1 AND `stocks_adj_rawm`.`StockID`=" + s},
				{"8", "Returned Outwards", "`stocks_rawm_returned`.`DateTime`", "`stocks_rawm_returned`.`ID`", "ifnull(`stocks_rawm_returned`.`Remarks`,'')", "`stocks_rawm_returned`.`Qty`", "0",
						" FROM `stocks_rawm_returned` WHERE `stocks_rawm_returned`.`StockID`=" + s}};
		StringBuilder sql = new StringBuilder();
		for (String[] p : parts) {
			sql.append(sql.length() > 0 ? " UNION ALL " : "").append("SELECT ").append(p[2]).append(" as `DateTime`, Date(").append(p[2]).append(") as `Date`, ")
					.append(p[3]).append(" as `RefNo`, ").append(p[4]).append(" as `Description`, ").append(p[5]).append(" as `Qty`, ")
					.append("1".equals(p[6]) ? p[5] : "0").append(" as `Credit`, ").append("1".equals(p[6]) ? "0" : p[5]).append(" as `Debit`, ")
					.append(p[0]).append(" as `Type`, '").append(p[1]).append("' as `TypeName`").append(p[7]);
		}
		return sql.toString();
	}

	/** the movements of a raw material stock between startDate and stopDate (blank: no limit), summed a row per date and type (`Description` is the type's name) */
	public static String rawMaterialStockCardQuery(String stockId, String startDate, String stopDate) {
		Map<String, String> m = new java.util.HashMap<>();
		m.put("startDate", startDate);
		m.put("stopDate", stopDate);
		return " `m`.`Date`, `m`.`TypeName` as `Description`, sum(`m`.`Credit`) as `Credit`, sum(`m`.`Debit`) as `Debit`, `m`.`Type`"
				+ " FROM (" + rawMaterialMovementsQuery(stockId) + ") `m` WHERE 1=1" + dateRange("`m`.`DateTime`", m)
				+ " GROUP BY `m`.`Date`, `m`.`Type`, `m`.`TypeName` ORDER BY `m`.`Date`, `m`.`Type`";
	}

	/** a raw material stock's UnitsInStock and the net of its movements after the given date (`Later`) */
	public static String rawMaterialLaterMovementsQuery(String stockId, String afterDate) {
		return " `stocks_rawm`.`UnitsInStock`, (SELECT ifnull(sum(`m`.`Credit`-`m`.`Debit`),0) FROM (" + rawMaterialMovementsQuery(stockId) + ") `m`"
				+ " WHERE Date(`m`.`DateTime`)>" + text(afterDate) + ") as `Later`"
				+ " FROM `stocks_rawm` WHERE `stocks_rawm`.`ID`=" + text(stockId);
	}

	/** raw material stocks as rawMaterialStockListQuery with the material's Barcode, Material (name part) for RawMaterial (the stock items picker) */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static String rawMaterialStockPopQuery(Map m) {
		Map c = new java.util.HashMap(m);
		if (c.get("Material") != null) {
			c.put("RawMaterial", c.remove("Material"));
		}
		return " `rawmaterials`.`Barcode`," + rawMaterialStockListQuery(c);
	}

	/** raw material usage as rawMaterialUsageQuery with `WareHouseID` and `Amount` (Qty times UnitCostPrice): the usage query view */
	@SuppressWarnings("rawtypes")
	public static String rawMaterialUsageViewQuery(String editLimit, Map m) {
		return " `stocks_rawm`.`WID` as `WareHouseID`, (`rawmaterialsused`.`Qty`*`rawmaterialsused`.`UnitCostPrice`) as `Amount`," + rawMaterialUsageQuery(editLimit, m);
	}
	/**
	 * The users' activity log with each user's `StaffName` and the `Duration` (seconds from start to finish) of
	 * an event; filters startDate/stopDate, LocationID, LocationIDs, UserID, Event, IP and SystemName (part of),
	 * getgeo (the `AreaCity` of the logged geo location); orderby: newest first.
	 */
	@SuppressWarnings("rawtypes")
	public static String userActivityLogQuery(Map m) {
		boolean geo = given(m, "getgeo");
		StringBuilder sql = new StringBuilder(" `act_log`.*, timestampdiff(SECOND, `act_log`.`StartTime`, `act_log`.`FinishTime`) as `Duration`,"
				+ " concat_ws(' ', `staff`.`FirstName`, `staff`.`LastName`) as `StaffName`" + (geo ? ", concat_ws(', ', `geo`.`area`, `geo`.`region`) as `AreaCity`" : "")
				+ " FROM `act_log` LEFT JOIN `users` ON `users`.`UID`=`act_log`.`UserID` LEFT JOIN `staff` ON `staff`.`ID`=`users`.`StaffID`"
				+ (geo ? " LEFT JOIN `erprev_geoloc`.`location` `geo` ON `geo`.`id`=`act_log`.`GeoLocID`" : "")
				+ " WHERE 1=1" + dateRange("`act_log`.`DateTime`", m));
		for (String k : new String[] {"LocationID", "UserID"}) {
			if (given(m, k)) {
				sql.append(" AND `act_log`.`").append(k).append("`=").append(id(m.get(k)));
			}
		}
		if (given(m, "LocationIDs")) {
			sql.append(" AND `act_log`.`LocationID` in (").append(ids(m.get("LocationIDs"))).append(")");
		}
		return sql.append(logTextFilters("act_log", m)).toString();
	}

	/**
	 * The web-portal customers' activity log (`student_act_log`, the customer in `StudentID`) with `CustomerID`,
	 * `CustomerName` and the `Duration` (seconds) of an event; filters startDate/stopDate, CustomerID, Event, IP
	 * and SystemName (part of); orderby: newest first.
	 */
	@SuppressWarnings("rawtypes")
	public static String portalActivityLogQuery(Map m) {
		StringBuilder sql = new StringBuilder(" `student_act_log`.*, `student_act_log`.`StudentID` as `CustomerID`,"
				+ " concat_ws(' ', `customers`.`Title`, `customers`.`FirstName`, `customers`.`LastName`) as `CustomerName`,"
				+ " timestampdiff(SECOND, `student_act_log`.`DateTime`, `student_act_log`.`FinishTime`) as `Duration`"
				+ " FROM `student_act_log` LEFT JOIN `customers` ON `customers`.`ID`=`student_act_log`.`StudentID`"
				+ " WHERE 1=1" + dateRange("`student_act_log`.`DateTime`", m));
		if (given(m, "CustomerID")) {
			sql.append(" AND `student_act_log`.`StudentID`=").append(id(m.get("CustomerID")));
		}
		return sql.append(logTextFilters("student_act_log", m)).toString();
	}

	/** the Event, IP and SystemName (part of) filters of an activity log and its order (orderby: newest first) */
	private static String logTextFilters(String table, Map<?, ?> m) {
		StringBuilder w = new StringBuilder();
		for (String k : new String[] {"Event", "IP", "SystemName"}) {
			if (given(m, k)) {
				w.append(" AND `").append(table).append("`.`").append(k).append("` like ").append(text("%" + m.get(k) + "%"));
			}
		}
		return w.append(given(m, "orderby") ? " ORDER BY `" + table + "`.`ID` DESC" : "").toString();
	}
}
