package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.json.JSONObject;

/**
 * Settings side of the user's state: the configuration, the company preference row (labels, formats,
 * modes and flags), the company profile, the currencies and the office locations.
 */
public class RequestContext implements Serializable {

	private static final long serialVersionUID = 1L;

	// configuration of this deployment; settings is the same object once applySettings ran
	public AppConfig config;
	public AppConfig settings;

	// formats (Java patterns, as chosen in the location preferences)
	public String dateFormat = "yyyy-MM-dd";
	public String dateFormatter = "yyyy-MM-dd";
	public String dateFormatPattern = "yyyy-MM-dd";
	public String dateSettings = "yyyy-MM-dd";
	public String timeFormat = "HH:mm";
	// offset as stored in companypref.TZone, e.g. "+01:00"
	public String timeZone = "+00:00";
	public String locale = "en";
	public int decimalPlaces = 2;
	public int defaultCurrencyId = 1;

	// labels of the transaction types: invoice, quotation, receipt, journal, fund note
	public String[] fieldLabels = {"Invoice", "Quotation", "Receipt", "Journal", "Fund Note"};

	// page state
	public String pageTitle = "";
	public String osName = "";
	public String browserName = "";
	public float browserVersion;
	public String versionQuery = "?v=1";
	public String resourceBase = "";
	public int editorMode;
	public boolean labMode;
	public boolean debugMode;
	public boolean apiMode;
	public boolean printMode;
	public boolean transactionMode;
	public boolean htmlFormat;
	public boolean primaryClientMode;
	public boolean secondaryClientMode;
	public boolean accordionMode;
	public boolean storeMode;
	public int outputFormat = 2;
	public int emailMode;
	public int emailColumnMode;

	// locations; an empty/null list of ids means no restriction
	public List<Location> locations = new ArrayList<Location>();
	/** names of the office locations last read by any session, for the static helpers that have no session */
	static final java.util.Map<Integer, String> LOCATION_NAMES = new java.util.concurrent.ConcurrentHashMap<Integer, String>();
	public String locationIds = "";
	public String locationIDs = "";
	public String allowedLocationIds = "";
	public String allowedLocations;
	public int geoLocationId;
	public String locationArea = "";
	public String locationCity = "";

	// the user's office location (set with the user's row)
	protected int locationId;

	protected Map<String, String> prefs = new HashMap<String, String>();
	protected Map<String, String> companyInfo = new HashMap<String, String>();
	protected int companyInfoCount;
	// the rows of `currency`: one list, under the names the pages use
	public final List<CurrencyColumn> currencies = new ArrayList<CurrencyColumn>();
	public final List<CurrencyColumn> currencyColumns = currencies;

	/** An office location as listed in `off_locations`. */
	public static class Location implements Serializable {
		private static final long serialVersionUID = 1L;
		int id;
		String name;
		boolean enabled;

		public Location(int id, String name, boolean enabled) {
			this.id = id;
			this.name = name;
			this.enabled = enabled;
		}

		public int getId() { return id; }
		public String getName() { return name; }
		public boolean isEnabled() { return enabled; }

		@Override
		public String toString() { return name; }
		public boolean isSelected() { return enabled; }
		public boolean isActive() { return enabled; }
	}

	// ---------------------------------------------------------------- loading

	/** Copies the current row of a result into a column-name -> value map. */
	protected static Map<String, String> readRow(QueryResult rs) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		try {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String col = md.getColumnLabel(i);
				String v = rs.getString(col);
				row.put(col, v == null ? "" : v);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return row;
	}

	/** Takes the company preference row (`companypref`) the result is positioned on. */
	public void setCompanyPrefs(QueryResult rs) {
		prefs = new HashMap<String, String>(readRow(rs));
		applySettings();
	}

	public void loadCompanyPref(QueryResult rs) { setCompanyPrefs(rs); }

	public void loadCompanyPrefs(QueryResult rs) { setCompanyPrefs(rs); }

	/** Takes the company profile row (`companyinfo`) the result is positioned on. */
	public void setCompanyInfo(QueryResult rs) {
		companyInfo = new HashMap<String, String>(readRow(rs));
		companyInfoCount = companyInfo.isEmpty() ? 0 : 1;
	}

	public void loadCompanyInfo(QueryResult rs) { setCompanyInfo(rs); }

	public int getCompanyInfoCount() { return companyInfoCount; }

	/** Reads all rows of `currency`. */
	public void setCurrencies(QueryResult rs) {
		currencies.clear();
		while (rs.next()) {
			currencies.add(new CurrencyColumn(rs.getInt("ID"), rs.getString("Name"), rs.getString("Word"),
					rs.getString("HtmlEntity"), rs.getString("Country"), rs.getFloat("ToGCRate")));
		}
	}

	public void loadCurrencies(QueryResult rs) { setCurrencies(rs); }

	/** Reads the rows `ID`, `Name`, `Status` of `off_locations`; Status 1 is an active location. */
	public void setLocations(QueryResult rs) {
		List<Location> list = new ArrayList<Location>();
		while (rs.next()) {
			list.add(new Location(rs.getInt("ID"), rs.getString("Name"), rs.getInt("Status") == 1));
			LOCATION_NAMES.put(rs.getInt("ID"), String.valueOf(rs.getString("Name")));
		}
		locations = list;
	}

	/** Derives the formats and labels from the configuration and the preference row. */
	public void applySettings() {
		settings = config;
		String v = prefs.get("DateFormart");
		if (hasText(v)) {
			dateFormat = v;
		}
		dateFormatter = dateFormat;
		dateFormatPattern = dateFormat;
		dateSettings = dateFormat;
		v = prefs.get("TZone");
		if (hasText(v)) {
			timeZone = v;
		}
		v = prefs.get("lang");
		if (hasText(v)) {
			locale = v;
		}
		if (hasText(prefs.get("Currency")) && toInt(prefs.get("Currency")) > 0) {
			defaultCurrencyId = toInt(prefs.get("Currency"));
		}
		fieldLabels = new String[] {getInvoiceLabel(), getQuotationLabel(), "Receipt", getJournalLabel(), getFundNoteLabel()};
	}

	public void reloadSettings() { applySettings(); }

	public void reloadCompany() { applySettings(); }

	/** Changes the stored company name and redraws the watermark image with it. */
	public void updateCompanyName(String name, File watermark) {
		companyInfo.put("CompanyName", name);
		BufferedImage img = new BufferedImage(600, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(0, 0, 0, 40));
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
		int w = g.getFontMetrics().stringWidth(name);
		g.rotate(-0.3, 300, 100);
		g.drawString(name, Math.max(0, (600 - w) / 2), 115);
		g.dispose();
		try {
			if (watermark.getParentFile() != null) {
				watermark.getParentFile().mkdirs();
			}
			ImageIO.write(img, "png", watermark);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// ---------------------------------------------------------------- settings

	private static boolean hasText(String s) { return s != null && !s.trim().isEmpty(); }

	private static int toInt(String s) {
		if (s == null) return 0;
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A preference value; "" when the preference is not set. */
	public String getSetting(String name) {
		String v = prefs.get(name);
		return v == null ? "" : v;
	}

	public String getSettingString(String name) { return getSetting(name); }
	public String getStringSetting(String name) { return getSetting(name); }
	public String getStringPreference(String name) { return getSetting(name); }

	public int getIntSetting(String name) { return toInt(prefs.get(name)); }

	public int getSettingInt(String name) { return getIntSetting(name); }
	public int getSettingValue(String name) { return getIntSetting(name); }
	public int getSettingFlag(String name) { return getIntSetting(name); }
	public int getIntPreference(String name) { return getIntSetting(name); }
	public int getIntPref(String name) { return getIntSetting(name); }
	public int getPreferenceInt(String name) { return getIntSetting(name); }

	public void setSetting(String name, String value) { prefs.put(name, value); }
	public void setIntSetting(String name, int value) { setSetting(name, value + ""); }

	/** The mail server preferences of the company. */
	public Map<String, String> getMailSettings() {
		Map<String, String> m = new HashMap<String, String>();
		for (String k : new String[] {"MailHost", "MailPort", "MailUserName", "MailPassword", "MailUseSSL", "MailProvider", "BCCAllMailToUserName"}) {
			m.put(k, getSetting(k));
		}
		return m;
	}

	/** The preference row as the page script's UserPreferences object. */
	public String getUserPreferencesScript() {
		JSONObject o = new JSONObject();
		for (Map.Entry<String, String> e : prefs.entrySet()) {
			if (!e.getKey().equals("MailPassword")) {
				o.put(e.getKey(), e.getValue());
			}
		}
		o.put("DateFormart", dateFormat);
		return "var UserPreferences=" + o.toString() + ";";
	}

	// ---------------------------------------------------------------- formats

	public String getDateFormat() { return dateFormat; }
	public String getTimeFormat() { return timeFormat; }
	public String getDateTimeFormat() { return dateFormat + " " + timeFormat; }
	public String getTimeZone() { return timeZone; }
	public String timeZone() { return timeZone; }
	public String getTimeZoneName() { return "GMT" + timeZone; }
	public String getLocale() { return locale; }

	public int getDecimalPlaces() { return decimalPlaces; }
	public int getDecimalPlaces(int currencyId) { return decimalPlaces; }
	public int getCurrencyFormat() { return decimalPlaces; }
	public int getCurrencyFormat(int currencyId) { return decimalPlaces; }
	public int getCurrencyFormat(String currency) { return decimalPlaces; }
	public int getNumberFormat() { return decimalPlaces; }
	public int getAmountFormat() { return decimalPlaces; }
	public int getPriceFormat() { return decimalPlaces; }
	public int getTotalFormat() { return decimalPlaces; }
	public int getAmountDecimals() { return decimalPlaces; }
	public int getCostDecimals() { return decimalPlaces; }

	// ---------------------------------------------------------------- currencies

	protected CurrencyColumn currencyById(int id) {
		for (CurrencyColumn c : currencies) {
			if (c.id == id) return c;
		}
		return null;
	}

	/** The global currency: the one all rates (ToGCRate) convert to, the first registered. */
	protected CurrencyColumn globalCurrency() {
		return currencies.isEmpty() ? null : currencies.get(0);
	}

	public String getCurrencySymbol(int id) { CurrencyColumn c = currencyById(id); return c == null ? "" : c.symbol; }
	public String getCurrencyCode(int id) { CurrencyColumn c = currencyById(id); return c == null ? "" : c.name; }
	public String getCurrencyName(int id) { return getCurrencyCode(id); }
	public String getCurrencyName(String id) { return getCurrencyName(toInt(id)); }
	public String getCurrencyWord(int id) { CurrencyColumn c = currencyById(id); return c == null ? "" : c.word; }
	public float getCurrencyRate(int id) { CurrencyColumn c = currencyById(id); return c == null ? 1f : c.rate; }
	public float getCurrencyRate(String id) { return getCurrencyRate(toInt(id)); }
	public String getCurrencySymbolFor(int id) { return getCurrencySymbol(id); }
	public String getCurrency(int id) { return getCurrencySymbol(id); }
	public String getCurrencyLabel(int id) { return getCurrencySymbol(id); }
	public String getCurrencyPrefix(int id) { return getCurrencySymbol(id) + " "; }
	public String formatCurrency(int id) { return getCurrencyCode(id); }

	/** Id of the currency with the given ISO name; 0 when there is none. */
	public int getCurrencyIdByName(String name) {
		for (CurrencyColumn c : currencies) {
			if (c.name.equalsIgnoreCase(name == null ? "" : name.trim())) return c.id;
		}
		return 0;
	}

	public int getCurrencyId(String name) { return getCurrencyIdByName(name); }

	public int getDefaultCurrencyId() { return defaultCurrencyId; }
	public int getCurrencyId() { return defaultCurrencyId; }
	public String getCurrencySymbol() { return getCurrencySymbol(defaultCurrencyId); }
	public String getCurrencyCode() { return getCurrencyCode(defaultCurrencyId); }
	public String getCurrencyName() { return getCurrencyCode(defaultCurrencyId); }
	public String getCurrency() { return getCurrencySymbol(); }
	public String getDefaultCurrency() { return getCurrencyCode(); }
	public String getDefaultCurrencySymbol() { return getCurrencySymbol(); }
	public String defaultCurrencySymbol() { return getCurrencySymbol(); }
	public String defaultCurrencyCode() { return getCurrencyCode(); }
	public String getCurrencyPrefix() { return getCurrencyPrefix(defaultCurrencyId); }
	public String getPrimaryCurrency() { return getCurrencyCode(); }

	public int getGlobalCurrencyId() { CurrencyColumn c = globalCurrency(); return c == null ? 1 : c.id; }
	public int getBaseCurrencyId() { return getGlobalCurrencyId(); }
	public String getGlobalCurrencySymbol() { return getCurrencySymbol(getGlobalCurrencyId()); }
	public String getGlobalCurrencyName() { return getCurrencyCode(getGlobalCurrencyId()); }
	public String getGlobalCurrencyWord() { return getCurrencyWord(getGlobalCurrencyId()); }
	public String getBaseCurrency() { return getGlobalCurrencyName(); }
	public String getBaseCurrencyCode() { return getGlobalCurrencyName(); }
	public String getBaseCurrencySymbol() { return getGlobalCurrencySymbol(); }
	public String getSecondaryCurrency() { return getGlobalCurrencyName(); }

	public boolean isMultiCurrency() { return getIntSetting("MultiCurrency") == 1; }
	public boolean isMultiCurrencyEnabled() { return isMultiCurrency(); }
	public boolean isIsMultiCurrency() { return isMultiCurrency(); }
	public boolean canChooseCurrency() { return isMultiCurrency(); }
	public boolean hasMultipleCurrencies() { return isMultiCurrency() && currencies.size() > 1; }

	// ---------------------------------------------------------------- locations

	public int getLocationId() { return locationId; }
	public void setLocationId(int id) { locationId = id; }
	public int getLocationID() { return getLocationId(); }
	public int getCurrentLocationId() { return getLocationId(); }
	public int currentLocationId() { return getLocationId(); }
	public int getUserLocationId() { return getLocationId(); }
	public int getUserLocation() { return getLocationId(); }
	public int getLocationIdValue() { return getLocationId(); }
	public int getLocation() { return getLocationId(); }
	public int getDefaultLocation() { return getLocationId(); }
	public int getCompanyLocationId() { return getLocationId(); }

	public String getLocationName(int id) {
		for (Location l : locations) {
			if (l.id == id) return l.name;
		}
		return "";
	}

	public String getLocationName() { return getLocationName(locationId); }
	public String getLabel(int locationId) { return getLocationName(locationId); }
	public String getOfficeLocation() { return getLocationName(); }
	public String getBranchName() { return getLocationName(); }
	public String getLocationInfo() { return getLocationLabel() + "-ID: " + locationId; }
	public String getLocationColumn() { return "LocationID"; }

	public boolean isMultiLocation() { return getIntSetting("MultiOfficeLocation") == 1; }
	public boolean hasLocations() { return isMultiLocation(); }
	public boolean usesLocations() { return isMultiLocation(); }
	public boolean isLocationEnabled() { return isMultiLocation(); }
	public boolean hasLocationsEnabled() { return isMultiLocation(); }
	public boolean isLocationBound() { return hasText(locationIds); }
	public boolean isAllLocations() { return !hasText(locationIds); }
	public int getLocationMode() { return getIntSetting("MultiOfficeLocation"); }
	public int getOfficeMode() { return getLocationMode(); }
	public int getMultiOfficeMode() { return getLocationMode(); }
	public int getMultiLocationMode() { return getLocationMode(); }
	public int getOfficeLocationMode() { return getLocationMode(); }
	public int officeLocationMode() { return getLocationMode(); }
	public int getLocationDisplayMode() { return getLocationMode(); }
	public int getShowLocation() { return getLocationMode(); }
	public int getLevelMode() { return getLocationMode(); }
	public int getModuleMode() { return getLocationMode(); }

	// ---------------------------------------------------------------- company profile

	public String getCompanyName() {
		String n = companyInfo.get("CompanyName");
		if (!hasText(n) && config != null) n = config.getProperty("OrgName");
		return n == null ? "" : n;
	}

	public String getBusinessName() { return getCompanyName(); }
	public String getOrganizationName() { return getCompanyName(); }
	public String getAccountName() { return getCompanyName(); }
	public String getFromName() { return getCompanyName(); }
	public String getCompanySubtitle() { return info("CompanySlogan"); }
	public String getCompanyPhone() { return info("PhoneNumber"); }
	public String getSiteName() { return info("Website"); }

	private String info(String key) {
		String v = companyInfo.get(key);
		return v == null ? "" : v;
	}

	private static String joinNonEmpty(String sep, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (hasText(p)) {
				if (sb.length() > 0) sb.append(sep);
				sb.append(p.trim());
			}
		}
		return sb.toString();
	}

	public String getCompanyAddress() { return joinNonEmpty(", ", info("Address"), info("State_Region"), info("Country")); }
	public String getCompanyLine1() { return info("Address"); }
	public String getCompanyLine2() { return joinNonEmpty(", ", info("State_Region"), info("Country")); }
	public String getCompanyLine3() { return joinNonEmpty(", ", info("PhoneNumber"), info("Email")); }

	public String getCompanyInfoHtml() {
		return "<strong>" + getCompanyName() + "</strong><br/>"
				+ (hasText(getCompanyAddress()) ? getCompanyAddress() + "<br/>" : "")
				+ (hasText(getCompanyLine3()) ? getCompanyLine3() + "<br/>" : "")
				+ (hasText(getSiteName()) ? getSiteName() : "");
	}

	// ---------------------------------------------------------------- modes and flags

	public int getEmailEnabled() { return getIntSetting("MailEnabled"); }
	public int getMailEnabled() { return getEmailEnabled(); }
	public int getEmailMode() { return getEmailEnabled(); }
	public int getMailMode() { return getEmailEnabled(); }
	public int getSendMode() { return getIntSetting("EmailCustomerTransaction"); }
	public int getDailyReportEnabled() { return getIntSetting("MailDailyReportEnabled"); }
	public int getSmsEnabled() { return getIntSetting("SMSEnabled"); }
	public int getSmsMode() { return getSmsEnabled(); }
	public int getNotificationsEnabled() { return getIntSetting("EvetBroadCastAllowed"); }

	public int isProductsEnabled() { return getIntSetting("BuySellProducts"); }
	public int getProductsEnabled() { return isProductsEnabled(); }
	public int getInventoryMode() { return isProductsEnabled(); }
	public int isStockEnabled() { return getIntSetting("ProduceProducts"); }
	public int getProductionMode() { return isStockEnabled(); }
	public int isServicesEnabled() { return getIntSetting("RenderServices"); }
	public int isMaterialsEnabled() { return getIntSetting("UseRawMaterials"); }
	public int getRawMaterialsEnabled() { return isMaterialsEnabled(); }
	public int isProductUsageEnabled() { return getIntSetting("ProductUsageRenderedService"); }
	public int getStockUsageMode() { return isProductUsageEnabled(); }
	public int getStockUsageEnabled() { return (isProductsEnabled() == 1 || isStockEnabled() == 1) ? 1 : 0; }
	/** 0: services only, 1: products only, 2: both. */
	public int getItemTypeMode() {
		boolean products = isProductsEnabled() == 1 || isStockEnabled() == 1;
		return products && isServicesEnabled() == 1 ? 2 : (products ? 1 : 0);
	}
	public int getItemMode() { return getItemTypeMode(); }
	public int getViewMode() { return isProductsEnabled(); }
	public boolean isGlobalViewEnabled() { return isMultiLocation(); }
	public int getHotelMode() { return getIntSetting("UseHotelRoomsManagement"); }
	public int getBarcodeEnabled() { return getIntSetting("BarcodeScanner"); }
	public int getBarcodeMode() { return getBarcodeEnabled(); }
	public int getBarcodeSetting() { return getBarcodeEnabled(); }
	public int getDiscountsEnabled() { return getIntSetting("CustomersCanGetDiscountDuringInvoicing"); }
	public int getDiscountMode() { return getIntSetting("DirectDiscountEntryAllowed"); }
	public int getCustomerRatesMode() { return getIntSetting("CustomersCanProdSpecDiscRate"); }
	public int isWholeSalePriceEnabled() { return getIntSetting("AllowWholeSalePriceSwitching"); }
	public int getPaymentMode() { return getIntSetting("DefaultPaymentMethod"); }
	public int getPaymentFieldsMode() { return getIntSetting("CustomersMakePaymentsDuringInvoicing"); }
	public int getSuppliedMode() { return getIntSetting("InvoicedItemsAutoSupplied"); }
	public int getSuppliedSetting() { return getSuppliedMode(); }
	public int getWarehouseApprovalRequired() { return getIntSetting("InvoicedItemsNeedWHMApproval"); }
	public int getBookSetting() { return getWarehouseApprovalRequired(); }
	public int getWarehouseMode() { return getIntSetting("InvoicePrintWareHouse"); }
	public int getShowWarehouseOnPrint() { return getWarehouseMode(); }
	public int getShowToWarehouse() { return getWarehouseMode(); }
	public int getApprovalMode() { return getIntSetting("ExpenseAutoApproved"); }
	public int getSaleMode() { return getIntSetting("UseVisualInvoicing"); }
	public int getPriceUpdateMode() { return getIntSetting("PriceUpdateMode"); }
	public int getPriceMode() { return getPriceUpdateMode(); }
	public int getPriceUpdateSetting() { return getPriceUpdateMode(); }
	public int getProductUpdateMode() { return getPriceUpdateMode(); }
	public int getUpdateCostMode() { return getPriceUpdateMode(); }

	public int showCompanyName() { return getIntSetting("PrintCompanyName"); }
	public boolean useLocationName() { return getIntSetting("PrintLocationNameAsCompanyName") == 1; }
	public int showLocationAddress() { return getIntSetting("PrintLocationSpecific"); }
	public int watermarkMode() { return getIntSetting("PrintWaterMark"); }
	public int headerDisplayMode() { return getIntSetting("PrintHeader"); }
	public int getPrintMode() { return getIntSetting("PrintLayout"); }
	public boolean isFooterEnabled() { return getIntSetting("PrintHeader") == 1; }
	public boolean isQrEnabled() { return getIntSetting("PrintedTransactionAuthenticity") == 1; }
	public int getPrintableSetting() { return getIntSetting("LogShowReopenedPrintouts"); }

	private boolean configFlag(String key) {
		return config != null && "1".equals(String.valueOf(config.getProperty(key)).trim());
	}

	public boolean isOfflineEnabled() { return configFlag("offline"); }
	public boolean isOfflineSyncEnabled() { return isOfflineEnabled(); }
	public boolean isOfflineQueueEnabled() { return isOfflineEnabled(); }
	public boolean isChatEnabled() { return configFlag("chat"); }

	public String bodyClass() { return "skin-blue" + (labMode ? " labmode" : ""); }

	// ---------------------------------------------------------------- labels

	/** A label preference, or the given default when it is not set. */
	protected String label(String key, String def) {
		String v = prefs.get(key);
		return hasText(v) ? v : def;
	}

	/** A label by its preference name, e.g. "SpecialNotesLabel". */
	public String getLabel(String key) {
		String def = key.endsWith("Label") ? key.substring(0, key.length() - 5) : key;
		return label(key, def.replace('_', ' ').replaceAll("([a-z])([A-Z])", "$1 $2"));
	}

	/** A menu caption with the company's own terms in place of the standard words. */
	public String getMenuLabel(String name) {
		if (name == null) return "";
		return name.replace("Customer", getCustomerLabel()).replace("Supplier", getSupplierLabel())
				.replace("Product", getProductLabel()).replace("Service", getServiceLabel())
				.replace("Warehouse", getWarehouseLabel()).replace("Staff", getStaffLabel())
				.replace("Invoice", getInvoiceLabel()).replace("Quotation", getQuotationLabel());
	}

	public String getCustomerLabel() { return label("CustomerLabel", "Customer"); }
	public String getSupplierLabel() { return label("SupplierLabel", "Supplier"); }
	public String getWarehouseLabel() { return label("WareHouseLabel", "Warehouse"); }
	public String getLocationLabel() { return label("Office_LocationLabel", "Location"); }
	public String getInvoiceLabel() { return label("InvoiceLabel", "Invoice"); }
	public String getUserLabel() { return label("UserLabel", "User"); }
	public String getProductLabel() { return label("ProductLabel", "Product"); }
	public String getServiceLabel() { return label("ServiceLabel", "Service"); }
	public String getStaffLabel() { return label("StaffLabel", "Staff"); }
	public String getRawMaterialLabel() { return label("MaterialLabel", "Raw Material"); }
	public String getCompanyLabel() { return label("CompanyLabel", "Company"); }
	public String getCategoryLabel() { return label("CategoryLabel", "Category"); }
	public String getClassLabel() { return label("ClassLabel", "Class"); }
	public String getQuotationLabel() { return label("QuotationLabel", "Quotation"); }
	public String getDeptLabel() { return label("DepartmentLabel", "Department"); }
	public String getIntakeLabel() { return label("IntakeLabel", "Intake"); }
	public String getCoyNameLabel() { return label("CompanyNameLabel", "Company Name"); }
	public String getContactNameLabel() { return label("ContactNameLabel", "Contact Name"); }
	public String getWebsiteLabel() { return label("WebsiteLabel", "Website"); }
	public String getNotesLabel() { return label("SpecialNotesLabel", "Notes"); }
	public String getItemNotesLabel() { return label("ItemNotesLabel", "Item Notes"); }
	public String getSalesLabel() { return label("SalesLabel", "Sales"); }
	public String getFundNoteLabel() { return label("FundNoteLabel", "Fund Note"); }
	public String getJournalLabel() { return label("JournalLabel", "Journal"); }
	public String getItemLabel() { return label("ItemLabel", "Item"); }
	public String getStockLabel() { return label("StockLabel", "Stock"); }
	public String getTransactionLabel() { return label("TransactionLabel", "Transaction"); }
	public String getReferenceLabel() { return label("ReferenceLabel", "Reference"); }
	public String getProformaLabel() { return label("ProformaLabel", "Proforma Invoice"); }
	public String getUnitLabel() { return label("UnitLabel", "Unit"); }
	public String getAccountLabel() { return label("AccountLabel", "Account"); }
	public String getCurrencyLabel() { return label("CurrencyLabel", "Currency"); }
	public String getSettingsLabel() { return label("SettingsLabel", "Settings"); }
	public String getIdTypeLabel() { return label("IdTypeLabel", "Staff"); }

	// labels and terms that use the ones above
	public String getOfficeLabel() { return getLocationLabel(); }
	public String getOfficeLocationLabel() { return getLocationLabel(); }
	public String officeLocationLabel() { return getLocationLabel(); }
	public String locationCaption() { return getLocationLabel(); }
	public String getLocationTitle() { return getLocationLabel(); }
	public String getLocationGroupLabel() { return getLocationLabel() + "s"; }
	public String getLocationLabelKey() { return getLocationLabel(); }
	public String getWareHouseLabel() { return getWarehouseLabel(); }
	public String warehouseLabel() { return getWarehouseLabel(); }
	public String supplierLabel() { return getSupplierLabel(); }
	public String getPartyLabel() { return getSupplierLabel(); }
	public String getSupplierIdLabel() { return getSupplierLabel(); }
	public String getCustomerIdLabel() { return getCustomerLabel(); }
	public String getEntityLabel() { return getCustomerLabel(); }
	public String getClientLabel() { return getCustomerLabel(); }
	public String getMemberLabel() { return getCustomerLabel(); }
	public String getContactLabel() { return getCustomerLabel(); }
	public String getOwnerLabel() { return getCustomerLabel(); }
	public String getRecipientLabel() { return getCustomerLabel(); }
	public String getPersonLabel() { return getCustomerLabel(); }
	public String getSecondaryCustomerLabel() { return getCustomerLabel(); }
	public String getTertiaryCustomerLabel() { return getCustomerLabel(); }
	public String getCustomerCompanyLabel() { return getCustomerLabel() + " " + getCompanyLabel(); }
	public String getCustomerNameLabel() { return getCustomerLabel() + " Name"; }
	public String getCustNameLabel() { return getCustomerNameLabel(); }
	public String getFullNameLabel() { return "Full Name"; }
	public String getNameLabel() { return "Name"; }
	public String getTitleLabel() { return "Title"; }
	public String getCompanyNameLabel() { return getCoyNameLabel(); }
	public String getCompanyIdLabel() { return getCompanyLabel(); }
	public String getUserLabelKey() { return getUserLabel(); }
	public String getUserIdLabel() { return getUserLabel(); }
	public String getIdLabel() { return getUserLabel(); }
	public String verifyCodeLabel() { return getUserLabel(); }
	public String getIssuedByLabel() { return getUserLabel(); }
	public String getIdentityFieldLabel() { return getCoyNameLabel(); }
	public String getProductLabelKey() { return getProductLabel(); }
	public String getProductNameLabel() { return getProductLabel() + " Name"; }
	public String getProductsLabel() { return getProductLabel() + "s"; }
	public String getItemIdLabel() { return getProductLabel(); }
	public String getCustomIdLabel() { return getProductLabel(); }
	public String getEditLabel() { return getProductLabel(); }
	public String getItemColumnLabel() { return getItemLabel(); }
	public String getAttributeLabel() { return getProductLabel() + " Attribute"; }
	public String getAttr1Label() { return label("Attr1Label", "Attribute 1"); }
	public String getAttr2Label() { return label("Attr2Label", "Attribute 2"); }
	public String getCustomField1Label() { return label("CustomField1Label", "Field 1"); }
	public String getCustomField2Label() { return label("CustomField2Label", "Field 2"); }
	public String getCodeLabel() { return "Code"; }
	public String getServicesLabel() { return getServiceLabel() + "s"; }
	public String getMaterialLabel() { return getRawMaterialLabel(); }
	public String materialLabel() { return getRawMaterialLabel(); }
	public String getRawMaterialsLabel() { return getRawMaterialLabel() + "s"; }
	public String getUsedItemLabel() { return getRawMaterialLabel(); }
	public String getDepartmentLabel() { return getDeptLabel(); }
	public String getNoteLabel() { return getNotesLabel(); }
	public String getPInvoiceLabel() { return getProformaLabel(); }
	public String getProformaInvoiceLabel() { return getProformaLabel(); }
	public String getConvertLabel() { return getInvoiceLabel(); }
	public String getActionLabel() { return getInvoiceLabel(); }
	public String getPurchaseInvoiceLabel() { return "Purchase " + getInvoiceLabel(); }
	public String getReturnLabel() { return label("ReturnLabel", "Return"); }
	public String getReturnInwardsLabel() { return "Return Inwards"; }
	public String getReversalLabel() { return "Reversal"; }
	public String getTransactionLabelShort() { return "Trans"; }
	public String getEntryLabel() { return "Entry"; }
	public String getVoucherLabel() { return "Payment Voucher"; }
	public String getCreditLabel() { return "Credit"; }
	public String getDebitLabel() { return "Debit"; }
	public String getDebitCreditLabel() { return "Notes"; }
	public String getPayableLabel() { return "Payable"; }
	public String getBalanceLabel() { return "Balance"; }
	public String getTotalLabel() { return "Total"; }
	public String getCashLabel() { return "Cash"; }
	public String getBankLabel() { return "Bank"; }
	public String getAnonymousLabel() { return "Walk-In"; }
	public String getPurposeLabel() { return "Purpose"; }
	public String getModuleLabel() { return getServiceLabel(); }
	public String getOrderLabel() { return "Order"; }
	public String getTransferLabel() { return "Transfer"; }
	public String getFirstColumnLabel() { return getQuotationLabel() + "s"; }
	public String getSecondColumnLabel() { return getInvoiceLabel() + "s"; }

	// terms: the same words, for running text
	public String getCustomerTerm() { return getCustomerLabel(); }
	public String getSupplierTerm() { return getSupplierLabel(); }
	public String getPartyTerm() { return getSupplierLabel(); }
	public String getProductTerm() { return getProductLabel(); }
	public String getServiceTerm() { return getServiceLabel(); }
	public String getUserTerm() { return getUserLabel(); }
	public String getStaffTerm() { return getStaffLabel(); }
	public String getStockTerm() { return getStockLabel(); }
	public String getInvoiceTerm() { return getInvoiceLabel(); }
	public String getWarehouseTerm() { return getWarehouseLabel(); }
	public String getLocationTerm() { return getLocationLabel(); }
	public String getOfficeLocationTerm() { return getLocationLabel(); }
	public String getItemTerm() { return getItemLabel(); }
	public String getRawMaterialTerm() { return getRawMaterialLabel(); }
	public String getJournalTerm() { return getJournalLabel(); }
	public String getTransactionTerm() { return getTransactionLabel(); }
	public String getCategoryTerm() { return getCategoryLabel(); }
	public String getClassTerm() { return getClassLabel(); }
	public String getCreditTerm() { return getCustomerLabel(); }
	public String getWalkInTerm() { return getCustomerLabel(); }
	public String getNameTerm() { return getCustomerLabel(); }

	// names of the records a page works on
	public String getCustomerName() { return getCustomerLabel(); }
	public String getCustomerPickerName() { return "customerpicker"; }
	public String getCustomerFieldName() { return "CustomerID"; }
	public String getAnonymousName() { return getCustomerLabel(); }
	public String getItemName() { return getProductLabel(); }
	public String getEntityName() { return getProductLabel(); }
	public String getProductName() { return getProductLabel(); }
	public String getUnitName() { return getProductLabel(); }
	public String getAttributeName() { return getAttributeLabel(); }
	public String getServiceName() { return getServiceLabel(); }
	public String getCategoryName() { return getCategoryLabel(); }
	public String getCategoryFieldName() { return getCategoryLabel(); }
	public String getClassName() { return getClassLabel(); }
	public String getParticipantName() { return getStaffLabel(); }
	public String getPartyName() { return getSupplierLabel(); }
	public String getUserEntityName() { return getUserLabel(); }
	public String getPInvoiceName() { return getProformaLabel(); }
	public String getDocumentName() { return getProformaLabel(); }
	public String getTransactionName() { return getInvoiceLabel(); }
	public String getNoteName() { return getNotesLabel(); }
	public String getKeyPrefix() { return getAccountLabel(); }
	public String getCashAccountName() { return "Cash"; }
	public void setPreference(String name, String value) { setSetting(name, value); }
}
