package unnamed;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public class ApplicationHelper extends CountryOptions {

	// Emits the client script that opens the offline store and primes the caches of the pages the user may use offline.
	public static void writeOfflineScript(StringBuilder out, UserSession sd, boolean justbooted) {

		// Nothing is written when offline use is off.
		if (!sd.isOfflineEnabled()) {
			return;
		}

		// The name of the local database comes from company, user, module type and schema version.
		// A change to any of them gives the client a new, empty database.
		int cacheversion = parseInt((sd.getCompanyCode() + "_" + sd.getUserId() + "_" + sd.moduleType + "_" + sd.schemaVersion)
				.hashCode());

		writePolyfills(out, sd);

		// Version 2 adds the caches store, and version 1 is still declared so Dexie can upgrade a
		// database built with the older schema. In each store the first key is the primary key and
		// the others are indexes.
		appendText(out,
				"<script> pU.partlyworkoffline=true;\n var CACHE_NAME = '" + cacheversion + "';" + "\n"
						+ "pU.serverpingresponse='" + sd.serverPingKey + "=" + sd.serverPingValue + "';"
						+ " pU.db=null;setTimeout(function(){"

						+ "pU.db = new Dexie(CACHE_NAME,dexieOptions);" + "pU.db.version(2).stores({"
						+ "     offlinerequests: 'offlineid'" + "    ," + sd.getStoreName() + ": 'i,m'"
						+ "    ,salesitems: 'i,b,w'" + "   ,caches: 'reqUrl'"
						+ "});pU.db.version(1).stores({" + "     offlinerequests: 'offlineid'" + "    ,"
						+ sd.getStoreName() + ": 'i,m'" + "    ,salesitems: 'i,b,w'" + "});"
						+ "pU.db.open().catch(function(error) {" + "\n\t\tconsole_log('Uh oh : ' + error);" + "\npU.db=null;"
						+ "\t});" + "} ,2000);" + "\n"

						+ " setTimeout(function(){pU.offlinequeexec(); } ,7000);" + "\n" +

						" setTimeout(function(){ pU.homecotenttocache_encypt('home','" + sd.getCompanyCode() + "_"
						+ sd.getUserId() + "','" + sd.sessionToken + "'); } ,5000);" + "\n");

		// This opens a setTimeout callback that is closed only at the end of the method. Every
		// append between here and there runs inside that callback, so the opening and closing
		// appends must stay paired.
		appendText(out, "" + "  setTimeout(function(){" + "\n");

		if (sd.hasModule(16)) {

			appendText(out, " pU.fetchtocache(pU.addUItoURL('/Sales_ReceiptWrite.jsp'));"
					+ " pU.offlinepages.push('/Sales_ReceiptWrite.jsp');"
					+ "pU.offlinepostdeferable.push('/Sales_ReceiptWrite.jsp');"

					+ " pU.fetchtocache(pU.addUItoURL('/Sales_ReceiptPrinterTemplate.jsp'),'/Sales_ReceiptPrinterTemplate.jsp');\n"
					+ " pU.offlinepages.push('/Sales_ReceiptPrinterTemplate.jsp');"
					 + " pU.pingtocache('/Fin_ExpensesCategorygetter.jsp?rpMode=1&selected=23');\n" +
					 " pU.pingtocache('/Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID=23&selected=39');\n"

			);
			
		}
		
		// Attendance pages are cached only for module type 2 with module 275.
		if(sd.moduleType==2 && sd.hasModule(275)) {

			appendText(out, " pU.fetchtocache(pU.addUItoURL('/DailyAttendance_RegisterAuto.jsp'));"
					+ " pU.offlinepages.push('/DailyAttendance_RegisterAuto.jsp');"
					+ "pU.offlinepostdeferable.push('/DailyAttendance_RegisterAuto.jsp');"
			);
		}

		if (sd.hasModule(502)) {
			appendText(out, " pU.fetchtocache(pU.addUItoURL('/Fin_PettyCashRegExpense.jsp'));"
					+ " pU.offlinepages.push('/Fin_PettyCashRegExpense.jsp');"
					+ "pU.offlinepostdeferable.push('/Fin_PettyCashRegExpense.jsp');"
			);
		}

		if (sd.hasModule(8)) {
			appendText(out, " pU.fetchtocache(pU.addUItoURL('/Fin_BankedCashReg.jsp'));"
					+ " pU.offlinepages.push('/Fin_BankedCashReg.jsp');"
					+ "pU.offlinepostdeferable.push('/Fin_BankedCashReg.jsp');"
			);
		}

		if (sd.hasModule(36)) {
			appendText(out, " pU.fetchtocache(pU.addUItoURL('/Fin_BankWithdrawReg.jsp'));"
					+ " pU.offlinepages.push('/Fin_BankWithdrawReg.jsp');"
					+ "pU.offlinepostdeferable.push('/Fin_BankWithdrawReg.jsp');"
			);
		}

		if (sd.hasModule(157)) {
			appendText(out, " pU.fetchtocache(pU.addUItoURL('/PVoucher_Write.jsp'));"
					+ " pU.offlinepages.push('/PVoucher_Write.jsp');"
					+ "pU.offlinepostdeferable.push('/PVoucher_Write.jsp');"

					+ " pU.fetchtocache(pU.addUItoURL('/PVoucher_PrinterTemplate.jsp'),'/PVoucher_PrinterTemplate.jsp');\n"
					+ " pU.offlinepages.push('/PVoucher_PrinterTemplate.jsp');"
			);
		}
		
		if(sd.hasModule(56)) {
			appendText(out, " pU.fetchtocache(pU.addUItoURL('/Fin_RequisitionWrite.jsp'));"
					+ " pU.offlinepages.push('/Fin_RequisitionWrite.jsp');"
					+ "pU.offlinepostdeferable.push('/Fin_RequisitionWrite.jsp');"
							+ " pU.fetchtocache(pU.addUItoURL('/Fin_RequisitionWriteBulk.jsp'));"
							+ " pU.offlinepages.push('/Fin_RequisitionWriteBulk.jsp');"
					+ "pU.offlinepostdeferable.push('/Fin_RequisitionWriteBulk.jsp');"
			);
		}

		if(sd.hasModule(10)) {
			appendText(out, " pU.fetchtocache(pU.addUItoURL('/Fin_ExpensesReg.jsp'));"
					+ " pU.offlinepages.push('/Fin_ExpensesReg.jsp');"
					+ "pU.offlinepostdeferable.push('/Fin_ExpensesReg.jsp');"
			);
		}

		
		// Both invoice kinds share the sales item picker, so this block appends it once even when
		// both modules are on.
		if (sd.hasModule(12) || sd.hasModule(14)) {

			
			if (sd.hasModule(12)) {
				appendText(out, " pU.fetchtocache(pU.addUItoURL('/Sales_InvoiceWrite.jsp'));\n"
						+ " pU.offlinepages.push('/Sales_InvoiceWrite.jsp');"
						
						+ (sd.getIntSetting("UseVisualInvoicing")==1 
						? " pU.fetchtocache(pU.addUItoURL('/Sales_InvoiceWriteVisual.jsp'));\n"
						+ " pU.offlinepages.push('/Sales_InvoiceWriteVisual.jsp');":"")
						
						+ " pU.fetchtocache(pU.addUItoURL('/Sales_InvoicePrinterTemplate.jsp?type=i'),'/Sales_InvoicePrinterTemplate.jsp');\n"
						+ " pU.offlinepages.push('/Sales_InvoicePrinterTemplate.jsp');"
						+ "pU.offlinepostdeferable.push('/Sales_InvoiceWrite.jsp');");
			}
			

			if (sd.hasModule(14)) {

				appendText(out, " pU.fetchtocache(pU.addUItoURL('/Sales_PInvoiceWrite.jsp'));\n"
						+ " pU.offlinepages.push('/Sales_PInvoiceWrite.jsp');"
						
						+ (sd.getIntSetting("UseVisualInvoicing")==1
						? " pU.fetchtocache(pU.addUItoURL('/Sales_PInvoiceWriteVisual.jsp'));\n"
						+ " pU.offlinepages.push('/Sales_PInvoiceWriteVisual.jsp');":"")
						
						+ " pU.fetchtocache(pU.addUItoURL('/Sales_PInvoicePrinterTemplate.jsp?type=p'),'/Sales_PInvoicePrinterTemplate.jsp');\n"
						+ " pU.offlinepages.push('/Sales_PInvoicePrinterTemplate.jsp');"
						+ "pU.offlinepostdeferable.push('/Sales_PInvoiceWrite.jsp');");
			}

			// UseVisualInvoicing is read again here and must agree with the invoice branches above
			// that cache the visual pages.
			appendText(out, "" 
					
					+ (sd.getIntSetting("UseVisualInvoicing")==1 
					
					? " pU.offlinepostpagedata.push('/InvoiceSalesItemsPopJS.cachexml'); "
					+ "pU.pingtocache('/res/css/invoicevisual.css?v=" + sd.resourceVersion + "');\n"
					+ " pU.pingtocache('/res/xslt/InvoiceSalesItemsPopVisual.xsl');\n":"")
					
					+ " pU.offlinepostpagedata.push('/InvoiceSalesItemsPopJS.cachehtml');"
					
					+ " pU.indexdb_sync.push({url:pU.addUItoURL('/InvoiceSalesItemsPopJS_offline.jsp'),storename:'salesitems'});"
					+ " pU.fetchtocache(pU.addUItoURL('/InvoiceSalesItemsPopJS.jsp'));\n"
					+ " pU.offlinepages.push('/InvoiceSalesItemsPopJS.jsp');");
		}

		
		if(sd.hasModule(3)) {
			appendText(out, " pU.fetchtocache(pU.addUItoURL('/Cust_Create.jsp'));\n"
					+ " pU.offlinepages.push('/Cust_Create.jsp');"
					+ " pU.offlinepostdeferable.push('/Cust_Create.jsp');");
		}
		
		
		// These pickers are cached for every offline user, whatever modules are on. The storename
		// given to indexdb_sync must be the store name declared in the Dexie schema above.
		appendText(out, " pU.fetchtocache(pU.addUItoURL('/Cust_PopJS.jsp'));\n"
				+ " pU.offlinepages.push('/Cust_PopJS.jsp'); "
				+ "pU.offlinepostpagedata.push('/Cust_PopJS.cachehtml'); "
				+ "pU.indexdb_sync.push({url:pU.addUItoURL('/Cust_PopJS_offline.jsp'),storename:'"
				+ sd.getStoreName() + "'});"

				+ "pU.fetchtocache(pU.addUItoURL('/Fin_BankAccPopJS.jsp'));\n"
				+ " pU.offlinepages.push('/Fin_BankAccPopJS.jsp');"
				+ " pU.fetchtocache(pU.addUItoURL('/Fin_BankAccPopJS.jsp?rpMode=1&foroffline=1'),'/Fin_BankAccPopJS.cachehtml');\n"
				+ " pU.offlinepostpagedata.push('/Fin_BankAccPopJS.cachehtml');"

				+ "pU.fetchtocache(pU.addUItoURL('/Supp_PopJS.jsp'));\n"
				+ " pU.offlinepages.push('/Supp_PopJS.jsp');"
				+ " pU.fetchtocache(pU.addUItoURL('/Supp_PopJS.jsp?rpMode=1&foroffline=1'),'/Supp_PopJS.cachehtml');\n"
				+ " pU.offlinepostpagedata.push('/Supp_PopJS.cachehtml');");
		
		if(sd.moduleType==2) {
			appendText(out, "pU.fetchtocache(pU.addUItoURL('/Class_PopJS.jsp'));\n"
					+ " pU.offlinepages.push('/Class_PopJS.jsp'); "
					+ "pU.fetchtocache(pU.addUItoURL('/Class_PopJS.jsp?rpMode=1&foroffline=1'),'/Class_PopJS.cachehtml');\n pU.offlinepostpagedata.push('/Class_PopJS.cachehtml');"
					+ "pU.fetchtocache(pU.addUItoURL('/Subject_PopJS.jsp'));\n"
					+ " pU.offlinepages.push('/Subject_PopJS.jsp'); "
					+ "pU.fetchtocache(pU.addUItoURL('/Subject_PopJS.jsp?rpMode=1&foroffline=1'),'/Subject_PopJS.cachehtml');\n pU.offlinepostpagedata.push('/Subject_PopJS.cachehtml');"
					);
		}

		
		appendText(out,
				 " pU.pingtocache('/res/css/invoice_new.css');\n"
				+" pU.pingtocache('/res/css/print_line_pos.css');\n"
				+" pU.pingtocache('/res/css/printinvoice.css');\n"
						+" pU.pingtocache('/res/js/invoice.js?sn=1');\n"
						+" pU.pingtocache('/res/js/invoice_mobile.js?sn=3');\n");

		
		appendText(out, " pU.syncindexdb();\n");

		// Page caching starts 500 ms after load right after boot and 10000 ms after load
		// otherwise. In both cases it is scheduled separately from the store opening at 2000 ms.
		appendText(out,"" + "  } ," + (justbooted ? "500" : "10000") + ");");

		appendText(out, "</script>");
		
		
	}

	
	/**
	 * Writes one URS element per stock row with its ID and quantity. Any exception is printed, and
	 * whatever was already appended stays in out.
	 */
	public static void appendStockUnits(DbConnection db, UserSession us, HttpServletRequest request,
			StringBuilder out) {

		try {

			String ts = getRequestParam(request, "LastUpdate");

			// An absent or blank LastUpdate writes nothing.
			if (isBlank(ts)) {
				return;
			}

			Map<String, String> fields = new HashMap<String, String>();

			if (isValidDate(ts)) {
				fields.put("LastUpdate", ts);
			}

			// Rows are always filtered by the user's location. LastUpdate joins the filter only
			// when it is a valid date.
			fields.put("LocationID", us.getLocationId() + "");

			QueryResult rs = db.query("SELECT " + SqlBuilder.buildWhere(fields));

			while (rs.next()) {

				out.append("<URS " + "I=\"" + rs.getString("ID") + "\" " + "Q=\""
						+ formatQuantity(rs.getDouble("UnitsInStock"), 2, rs.getString("Measure")) + "\" " + "/>");

			}

			rs.release();

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Writes one US element per stock row with quantity and prices. Any exception is printed, and
	 * partial output stays in out.
	 */
	public static void appendStockItems(DbConnection db, UserSession us, HttpServletRequest request,
			StringBuilder out) {

		try {

			String ts = getRequestParam(request, "LastUpdate");

			if (isBlank(ts)) {
				return;
			}

			Map<String, String> fields = new HashMap<String, String>();

			if (isValidDate(ts)) {
				fields.put("LastUpdate", ts);
			}

			fields.put("LocationID", us.getLocationId() + "");
			// AllowedUserID joins the filter only when UsersAttachedToWareHouse is 1.
			if (us.getIntSetting("UsersAttachedToWareHouse") == 1) {
				fields.put("AllowedUserID", us.getUserId() + "");
			}

			QueryResult rs = db.query(
					"SELECT `SellingPrice`*`ToGCRate` as `SellingPriceGlobal` , " + SqlBuilder.buildFromWhere(fields));

			while (rs.next()) {

				// PG and CG give the price converted by ToGCRate in currency 0. P and C give it in
				// the item's own currency.
				out.append("<US " + "I=\"" + rs.getString("ID") + "\" " + "Q=\""
						+ formatQuantity(rs.getDouble("UnitsInStock"), 2, rs.getString("Measure")) + "\" " +

						"PG=\"" + toStringOrEmpty(rs.getDouble("SellingPriceGlobal")) + "\" " + "CG=\""
						+ (us.getCurrencySymbol(0)) + "\" " +

						"P=\"" + toStringOrEmpty(rs.getDouble("SellingPrice")) + "\" " + "C=\""
						+ (us.getCurrencySymbol(rs.getInt("Currency"))) + "\" " +

						"/>");

			}
			rs.release();

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Writes one UC element per customer updated since LastUpdate, which FROM_UNIXTIME reads as
	 * Unix seconds. Any exception is printed, and partial output stays in out.
	 */
	public static void appendCustomerBalances(DbConnection db, UserSession us, HttpServletRequest request,
			StringBuilder out) {

		try {

			String ts = getRequestParam(request, "LastUpdate");

			if (isBlank(ts)) {
				return;
			}

			// the timestamp goes into the SQL text, so only plain numbers are accepted
			if (!ts.isEmpty() && !ts.matches("\\d+(\\.\\d+)?")) {
				return;
			}

			int numerator = 1, denominator = 0;

			if (us.getIntSetting("PointAccuSystem") == 1) {
				String[] rate = us.getSetting("PointToDiscountRate").split("=");
				numerator = parseInt(rate[0]);
				denominator = parseInt(rate[1]);
			}

			// PointToDiscountRate holds "points=value". With "100=5", a balance of 400 points
			// gives (400/100)*5 = 20. A rate without "=" throws, and nothing is written. When the
			// point system is off the rate stays 1 and 0, so the value is 0.
			QueryResult rs = db.query(
					"SELECT `ID`" + (us.moduleType == 1
							? ",(`PointBal`/" + numerator + ")*" + denominator + " as `PointValue`"
							: "")
							+ ",`LastTransDate`,`CurrentBal`,`CreditLimit`" + " " + "FROM `" + us.getStoreName() + "`"
							+ " " + "where " + " `LastUpdate`>=" + (ts.isEmpty() ? "CURRENT_TIMESTAMP"
									: ("FROM_UNIXTIME(" + ts) + ")"));

			while (rs.next()) {

				// PB is read only for module type 1, the same condition that puts PointValue in
				// the query. IDC is red for a negative balance.
				out.append(
						"<UC " + "I=\"" + rs.getString("ID") + "\" " + "LD=\"" + rs.getString("LastTransDate") + "\" "
								+ "CB=\"" + (us.getCurrencySymbol(0)) + " "
								+ formatDecimal(rs.getDouble("CurrentBal"), 2) + "\" " + "CL=\""
								+ (us.getCurrencySymbol(0)) + " " + formatDecimal(rs.getDouble("CreditLimit"), 2)
								+ "\" " + "IDC=\"" + (rs.getDouble("CurrentBal") < 0 ? "red" : "green") + "\" "
								+ (us.moduleType == 1
										? "PB=\"" + rs.getDouble("PointValue") + "\" "
										: "")
								+ "/>");

			}
			rs.release();

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Writes one USU element per supplier updated since LastUpdate, in the same form as the
	 * customer balances.
	 */
	public static void appendSupplierBalances(DbConnection db, UserSession us, HttpServletRequest request,
			StringBuilder out) {

		try {

			String ts = getRequestParam(request, "LastUpdate");

			if (isBlank(ts)) {
				return;
			}

			// the timestamp goes into the SQL text, so only plain numbers are accepted
			if (!ts.isEmpty() && !ts.matches("\\d+(\\.\\d+)?")) {
				return;
			}

			QueryResult rs = db.query("SELECT `ID`" + "," + "`LastTransDate`,`SCurrentBal`,`CreditLimit`" + " "
					+ "FROM `suppliers`" + " " + "where " + " `LastUpdate`>="
					+ (ts.isEmpty() ? "CURRENT_TIMESTAMP" : ("FROM_UNIXTIME(" + ts) + ")"));

			while (rs.next()) {

				out.append("<USU " + "I=\"" + rs.getString("ID") + "\" " + "LD=\"" + rs.getString("LastTransDate")
						+ "\" " + "CB=\"" + (us.getCurrencySymbol(0)) + " "
						+ formatDecimal(rs.getDouble("SCurrentBal"), 2) + "\" " + "CL=\"" + (us.getCurrencySymbol(0))
						+ " " + formatDecimal(rs.getDouble("CreditLimit"), 2) + "\" " + "IDC=\""
						+ (rs.getDouble("SCurrentBal") < 0 ? "red" : "green") + "\" " + "/>");

			}

			rs.release();

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	// units is a comma separated list of "factor_name" pairs; each factor multiplies the previous one
	public static String formatQuantityWithUnits(double quantity, String measure, String units,
			UnitConverter converter) {

		// units must not be null. An empty list formats the quantity with its own measure.
		if (!units.isEmpty()) {

			String[] opts = units.split(",");

			double tempQ = quantity;
			String tempM = measure;

			// The converter gets the base name here, and its multiplier is set only when a unit
			// divides the quantity.
			if (converter != null) {
				converter.setUnitName(tempM);
			}

			int multiplier = 1;

			// Factors multiply, so each unit is counted in base units. With "12_box,10_carton",
			// 240 becomes 2 carton and 36 becomes 3 box. The last unit that divides the quantity
			// exactly wins, and a zero factor ends the search.
			for (String s : opts) {

				String[] unitdata = s.split("_");

				multiplier *= parseInt(unitdata[0]);

				if (multiplier == 0) {
					break;
				}

				if ((quantity % multiplier) == 0) {
					tempM = unitdata[1];
					tempQ = quantity / multiplier;
					if (converter != null) {
						converter.setMultiplier(multiplier);
						converter.setUnitName(tempM);
					}
				}

			}

			return formatValue(tempQ, tempM);
		}

		return formatValue(quantity, measure);
	}

	public static String formatQuantityOptions(double quantity, String measure, String units, ColumnDef cd) {

		// The column is reset first so that a quantity no unit divides keeps multiplier 1 and the
		// plain measure.
		if (cd != null) {
			cd.multiplier = 1;
			cd.label = measure;
		}

		if (!units.isEmpty()) {

			String[] opts = units.split(",");

			double tempQ = quantity;

			int multiplier = 1;

			for (String s : opts) {

				String[] unitdata = s.split("_");

				multiplier *= parseInt(unitdata[0]);

				// Once a factor is zero the product stays zero, so no later unit can match.
				if (multiplier != 0 && (quantity % multiplier) == 0) {
					if (cd != null) {
						cd.multiplier = multiplier;
						cd.label = "<select style='max-width: 50px;'>" + "<option value='" + multiplier + "'>"
								+ unitdata[1] + "</option>" + "</select>";
					}

					tempQ = quantity / multiplier;
				}

			}

			// Only the number is returned; the unit name goes into the column label.
			return formatDecimal(tempQ, 2);
		}

		return formatDecimal(quantity, 2);
	}

	/**
	 * A null value gives an empty string, and so does any exception while converting.
	 */
	public static String toStringOrEmpty(Object value) {
		if (value == null) {
			return "";
		}
		try {
			return (String) value + "";
		} catch (Exception e) {
			return "";
		}
	}

}
