package unnamed;

import java.util.Map;

/**
 * Builds the text that follows "SELECT " for the stock queries: columns, FROM and WHERE, filtered
 * by the entries of the callers' maps. Ids go in as numbers.
 */
public class StockQueries  {

	private static long id(Object value) {
		return Long.parseLong(String.valueOf(value).trim());
	}

	/**
	 * Stock rows of a kind (table, item table, item id column, name alias) in the warehouses of a
	 * location: StockID, item id, LocationID and AllowedUserID (a warehouse open to all users or
	 * listing the user) filter when given.
	 */
	private static String stockQuery(String stockTable, String itemTable, String itemColumn, String itemAlias, Map<String, Object> pairs) {
		StringBuilder sql = new StringBuilder(" `" + stockTable + "`.*, `" + itemTable + "`.`Name` as `" + itemAlias + "`, `warehouses`.`Name` as `WareHouse`"
				+ " FROM `" + stockTable + "` JOIN `" + itemTable + "` ON `" + itemTable + "`.`ID`=`" + stockTable + "`.`" + itemColumn + "`"
				+ " JOIN `warehouses` ON `warehouses`.`ID`=`" + stockTable + "`.`WID`"
				+ " WHERE 1=1");
		if (pairs.get(itemColumn) != null) {
			sql.append(" AND `" + stockTable + "`.`" + itemColumn + "`=").append(id(pairs.get(itemColumn)));
		}
		if (pairs.get("StockID") != null) {
			sql.append(" AND `" + stockTable + "`.`ID`=").append(id(pairs.get("StockID")));
		}
		if (pairs.get("LocationID") != null) {
			sql.append(" AND `warehouses`.`LocationID`=").append(id(pairs.get("LocationID")));
		}
		if (pairs.get("AllowedUserID") != null) {
			sql.append(" AND (`warehouses`.`UserIDS` is null or concat(',',`warehouses`.`UserIDS`,',') like '%,")
					.append(id(pairs.get("AllowedUserID"))).append(",%')");
		}
		return sql.toString();
	}

	/** product stocks with `Product` and `WareHouse` names; filters PID, StockID, LocationID, AllowedUserID */
	public static String productStockQuery(Map<String, Object> pairs) {
		return stockQuery("stocks", "products", "PID", "Product", pairs);
	}

	/** raw material stocks with `RawMaterial` and `WareHouse` names; filters RID, StockID, LocationID, AllowedUserID */
	public static String rawMaterialStockQuery(Map<String, Object> pairs) {
		return stockQuery("stocks_rawm", "rawmaterials", "RID", "RawMaterial", pairs);
	}

	/** a product stock with its names and prices (SqlBuilder.stockRecordQuery) */
	@SuppressWarnings("rawtypes")
	public static String buildStockSelectWhere(Map pairs) { return SqlBuilder.stockRecordQuery(pairs); }

	/** stock in the bin (SqlBuilder.stockBinQuery) */
	@SuppressWarnings("rawtypes")
	public static String buildBinSelectWhere(Map pairs) { return SqlBuilder.stockBinQuery(pairs); }

	@SuppressWarnings("rawtypes")
	public static String intakeBatchSelect(String editLimit, Map pairs) { return SqlBuilder.stockIntakeViewQuery(editLimit, false, pairs); }

	/** stock intake items with Editable as SqlBuilder.stockIntakeViewQuery, and the item's notes as `Remarks` */
	@SuppressWarnings("rawtypes")
	public static String editableIntakeSelect(String editLimit, boolean deleted, Map pairs) {
		String sql = SqlBuilder.stockIntakeViewQuery(editLimit, deleted, pairs);
		int from = sql.indexOf(" FROM ");
		return sql.substring(0, from) + ", " + (deleted ? "`stockintakes_d`" : "`stockintakes`") + ".`Notes` as `Remarks`" + sql.substring(from);
	}
}
