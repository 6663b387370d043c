package unnamed;

import java.util.Map;

/**
 * The item queries of the invoice and quotation printouts (the text after "SELECT "). The suffix
 * picks the live tables (""), the deleted copies ("_d") or an edit's copies ("_e", by EditSN).
 */
public class InvoiceQueries {

	private static long id(Object value) {
		try {
			return Long.parseLong(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String where(String table, String key, String suffix, Map<String, String> vars) {
		if ("_e".equals(suffix)) {
			return " WHERE `" + table + "`.`EditSN`='" + String.valueOf(vars.get("EditSN")).replace("\\", "\\\\").replace("'", "''") + "'";
		}
		return " WHERE `" + table + "`.`" + key + "`=" + id(vars.get(key));
	}

	private static String products(String table, String key, String suffix, Map<String, String> vars) {
		table = table + suffix;
		return " `" + table + "`.*, `products`.`Name` as `Product`, `products`.`Description`, `products`.`ThumbImage`,"
				+ " `products`.`Measure`, `products`.`MeasureC`, `warehouses`.`Name` as `WareHouse`, `products_cust`.*"
				+ " FROM `" + table + "` JOIN `stocks` ON `stocks`.`ID`=`" + table + "`.`StockID`"
				+ " JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
				+ " LEFT JOIN `products_cust` ON `products_cust`.`__ID`=`products`.`ID`"
				+ " LEFT JOIN `warehouses` ON `warehouses`.`ID`=`stocks`.`WID`"
				+ where(table, key, suffix, vars);
	}

	private static String services(String table, String key, String suffix, Map<String, String> vars) {
		table = table + suffix;
		return " `" + table + "`.*, `services`.`Name` as `Service`, `services`.`Description`, `services`.`ThumbImage`, `services_cust`.*"
				+ " FROM `" + table + "` JOIN `services` ON `services`.`ID`=`" + table + "`.`ServiceID`"
				+ " LEFT JOIN `services_cust` ON `services_cust`.`__ID`=`services`.`ID`"
				+ where(table, key, suffix, vars);
	}

	public static String invoiceProductsQuery(String suffix, Map<String, String> vars) {
		return products("productsitems", "InvoiceID", suffix, vars);
	}

	public static String quotationProductsQuery(String suffix, Map<String, String> vars) {
		return products("productsitemsp", "PInvoiceID", suffix, vars);
	}

	public static String invoiceServicesQuery(String suffix, Map<String, String> vars) {
		return services("servicesitems", "InvoiceID", suffix, vars);
	}

	public static String quotationServicesQuery(String suffix, Map<String, String> vars) {
		return services("servicesitemsp", "PInvoiceID", suffix, vars);
	}

	/** the staff registered on each service item (ID) of the invoice InvoiceID */
	public static String serviceParticipantsQuery(String locationId, boolean deleted, Map<String, String> vars) {
		return " `serviceparticipants`.`SID` as `ID`, `staff`.`FirstName` as `NickName`"
				+ " FROM `serviceparticipants` JOIN `staff` ON `staff`.`ID`=`serviceparticipants`.`StaffID`"
				+ " WHERE `serviceparticipants`.`InvoiceID`=" + id(vars.get("InvoiceID"));
	}
}
