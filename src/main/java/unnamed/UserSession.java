package unnamed;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The logged-in user's state, kept in the HttpSession under "user": the user account and its
 * privileges, the modules the account may use and the user's own preferences.
 */
public class UserSession extends SessionContext {

	private static final long serialVersionUID = 1L;

	// ---------------------------------------------------------------- the user account (`users` + `staff`)

	protected int userId;
	protected int staffId;
	protected int loginId;
	protected String access = "";
	protected int accessGroupId;
	protected String accessStartTime = "";
	protected String accessEndTime = "";
	protected String accessDays = "";
	protected String title = "";
	protected String firstName = "";
	protected String lastName = "";
	protected String email = "";
	protected String mobile = "";
	protected String designation = "";
	protected String photo = "";
	protected int deptId;
	protected String deptName = "";
	protected int levelId;
	protected int clientId;
	protected boolean freeAccount;
	protected Map<String, String> customUser = new HashMap<String, String>();

	/** privileges (module IDs) in the `Access` column, e.g. ":35:145:" */
	protected Set<String> privileges = new LinkedHashSet<String>();
	/** modules the account may use (empty: no limit) and modules the company does not want */
	protected Set<String> allowedModules = new LinkedHashSet<String>();
	protected Set<String> unwantedModules = new LinkedHashSet<String>();

	public int warehouseCount;
	public int apiAccess;
	public int moduleType;
	public int memberType;
	public String userRole = "";
	public String accessRights = "";
	public String moduleFilter = "";
	public int currency;
	public int priceDecimals = 2;
	public int priceRounding = 2;
	public float vatRate;
	public int vatInclusive;
	public float defaultVatRate;
	public int defaultVatInclusive;
	public boolean storeLoaded;
	public String user = "";
	public Map<String, String> storeConfig = new HashMap<String, String>();

	/** users (ID -> name), departments and levels, in the order the pickers list them */
	public Map<Integer, String> users = new HashMap<Integer, String>();
	public List<String> departments = new ArrayList<String>();
	public List<String> levels = new ArrayList<String>();

	public String[] transactionTypes = {"Opening Balance", "Invoice", "Receipt", "Journal", "Fund Note", "Credit Note", "Debit Note"};
	public String[] transactionTypeNames = transactionTypes;
	public String[] captionKeys = transactionTypes;
	public String[] fieldNames = {"Opening Balance", "Invoice", "Receipt", "Journal", "Fund Note", "Credit Note", "Debit Note",
			"Payment Voucher", "Expense", "Bank Withdrawal", "Payment Voucher"};
	public String[] accountTypes = {"Invoice", "Quotation", "Receipt", "Journal", "Fund Note"};

	public UserSession() {
	}

	// ---------------------------------------------------------------- loading

	private static String text(Map<String, String> row, String col) {
		String v = row.get(col);
		return v == null ? "" : v.trim();
	}

	private static int number(String v) {
		if (v == null || v.trim().isEmpty()) return 0;
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(v.trim());
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	private static Set<String> idSet(String list) {
		Set<String> ids = new LinkedHashSet<String>();
		if (list == null) return ids;
		for (String s : list.split("[:,;\\s]+")) {
			if (!s.isEmpty() && s.matches("-?[0-9]+")) {
				ids.add(String.valueOf(Integer.parseInt(s)));
			}
		}
		return ids;
	}

	/** Takes the user's row (`users` joined with `staff`) the result is positioned on. */
	public void setUser(QueryResult rs) {
		Map<String, String> row = readRow(rs);
		userId = number(row.get("UID"));
		staffId = number(row.get("StaffID"));
		setAccess(text(row, "Access"));
		accessGroupId = number(row.get("AccessGroupID"));
		accessStartTime = text(row, "AccessStartTime");
		accessEndTime = text(row, "AccessEndTime");
		accessDays = text(row, "AccessDays");
		allowedIps = text(row, "AccessIPs");
		allowedDevices = text(row, "AccessDevices");
		allowedLocations = text(row, "AllowedLocations");
		allowedLocationIds = allowedLocations;
		title = text(row, "Title");
		firstName = text(row, "FirstName");
		lastName = text(row, "LastName");
		email = text(row, "ExMail");
		mobile = text(row, "MobileNumber");
		designation = text(row, "Designation");
		photo = text(row, "Photo");
		user = getUsername();
		deptId = number(row.get("DeptID"));
		levelId = number(row.get("Level"));
		if (row.containsKey("LocationID")) {
			locationId = number(row.get("LocationID"));
		}
		loginId = (int) (System.currentTimeMillis() / 1000);
		loginTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		// the second factor read from `users_pw` just before
		twofaMethod = twofaType = twoFactorLevel;
		twofaSecret = twofaToken = twoFactorToken == null ? "" : twoFactorToken;
		awaitingTwoFa = twoFactorLevel > 0;
		computeAccessTime();
	}

	/** timeStart/timeEnd are 1 while the current time and day are within the user's access time. */
	protected void computeAccessTime() {
		LocalTime nowTime = LocalTime.now();
		timeStart = accessStartTime.isEmpty() || !nowTime.isBefore(parseTime(accessStartTime)) ? 1 : 0;
		timeEnd = accessEndTime.isEmpty() || !nowTime.isAfter(parseTime(accessEndTime)) ? 1 : 0;
		if (!accessDays.isEmpty()) {
			// AccessDays holds week days as 0 (Monday) .. 6 (Sunday), like WEEKDAY() in SQL
			DayOfWeek day = LocalDate.now().getDayOfWeek();
			if (!idSet(accessDays).contains(String.valueOf(day.getValue() - 1))) {
				timeStart = 0;
			}
		}
	}

	private static LocalTime parseTime(String t) {
		try {
			return LocalTime.parse(t.length() == 5 ? t + ":00" : t);
		} catch (Exception e) {
			return LocalTime.MIDNIGHT;
		}
	}

	/** Takes the user's own settings (`users_cust`) the result is positioned on. */
	public void setCustomUser(QueryResult rs) {
		customUser = new HashMap<String, String>(readRow(rs));
		if (number(customUser.get("PCurrency")) > 0) {
			currency = number(customUser.get("PCurrency"));
		}
		for (String key : new String[] {"WareHouseID", "PartlyWorkOffline", "NotificationAllowed", "NotificationTone",
				"LocationRoamingAllowed"}) {
			if (customUser.containsKey(key)) {
				setSetting(key, customUser.get(key));
			}
		}
	}

	public void loadUserFlags(QueryResult rs) { setCustomUser(rs); }
	public void loadSettings(QueryResult rs) { setCustomUser(rs); }

	/** Reads the rows `UID`, `Title`, `FirstName`, `LastName` of all users. */
	public void setUsers(QueryResult rs) {
		Map<Integer, String> list = new HashMap<Integer, String>();
		while (rs.next()) {
			list.put(rs.getInt("UID"), fullName(rs));
		}
		users = list;
	}

	/** Title, first and last name of the row the result is positioned on (a NULL part as ""). */
	private static String fullName(QueryResult rs) {
		Map<String, String> row = readRow(rs);
		return (text(row, "Title") + " " + text(row, "FirstName") + " " + text(row, "LastName")).trim();
	}

	/** Reads the department names (the pickers number them from 1) and notes the user's own. */
	public void setDepartments(QueryResult rs) {
		List<String> list = new ArrayList<String>();
		while (rs.next()) {
			list.add(rs.getString("Name"));
			if (rs.getInt("ID") == deptId) {
				deptName = rs.getString("Name");
			}
		}
		departments = list;
	}

	/** Reads the level names; the pickers number them from 1. */
	public void setLevels(QueryResult rs) {
		List<String> list = new ArrayList<String>();
		while (rs.next()) {
			list.add(rs.getString("Name"));
		}
		levels = list;
	}

	/** Takes the preference row (`companypref`) of the location the user works in. */
	public void loadPreferences(QueryResult rs) { setCompanyPrefs(rs); }
	public void loadFromResult(QueryResult rs) { setCompanyPrefs(rs); }

	/** Takes the storefront's configuration row. */
	public void loadStoreConfig(QueryResult rs) {
		storeConfig = new HashMap<String, String>(readRow(rs));
		for (Map.Entry<String, String> e : storeConfig.entrySet()) {
			setAttribute(e.getKey(), e.getValue());
		}
		storeLoaded = true;
	}

	/** Takes the customer row of a report's recipient. */
	public void loadCustomer(QueryResult rs) {
		for (Map.Entry<String, String> e : readRow(rs).entrySet()) {
			setAttribute("customer_" + e.getKey(), e.getValue());
		}
	}

	public void setPref(String name, int value) { setIntSetting(name, value); }

	@Override
	protected void syncState() {
		super.syncState();
		priceDecimals = priceRounding = getIntSetting("AutoPriceDPlaces") > 0 ? getIntSetting("AutoPriceDPlaces") : decimalPlaces;
		vatRate = defaultVatRate = toFloat(getSetting("VatRate"));
		vatInclusive = defaultVatInclusive = getIntSetting("VatInclusive");
		if (currency == 0) {
			currency = defaultCurrencyId;
		}
	}

	private static float toFloat(String v) {
		if (v == null || v.trim().isEmpty()) return 0;
		try {
			return Float.parseFloat(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Forgets the pending values a mail run keeps between recipients. */
	public void clearPendingState() {
		attributes.keySet().removeIf(k -> k.startsWith("customer_"));
		clearError();
		clearSuccess();
	}

	/** Saves the storefront values (nothing is pending outside the session). */
	public void commitChanges() {
		setAttribute("s_last_saved", System.currentTimeMillis());
	}

	/** Forgets the values of a report run. */
	public void reset() {
		clearError();
		clearSuccess();
		clearInfo();
		warningText = "";
	}

	// ---------------------------------------------------------------- identity

	public int getUserId() { return userId; }
	public void setUserId(int id) { userId = id; }
	public int getUserID() { return getUserId(); }
	public int getId() { return getUserId(); }
	public int getUserKey() { return getUserId(); }
	public int getAccessLevel() { return getUserId(); }
	public int getRole() { return getUserId(); }
	public int getRoleId() { return getUserId(); }
	public int getRoleLevel() { return getUserId(); }
	public int getUserLevel() { return getUserId(); }
	public int getUserType() { return getUserId(); }
	public int getPrivilegeLevel() { return getUserId(); }
	public int getAdminFlag() { return getUserId(); }
	public int getAdminLevel() { return getUserId(); }
	public int getZoneAccess() { return getUserId(); }
	public int isAdmin() { return getUserId(); }
	public boolean hasFullAccess() { return getUserId() == 1; }

	public int getStaffId() { return staffId; }
	public int getLoginId() { return loginId; }
	public int getDeptId() { return deptId; }
	public int getDepartmentId() { return getDeptId(); }
	public int getLevelId() { return levelId; }
	public int getLevel() { return getLevelId(); }
	public String getEmail() { return email; }
	public String getMailUser() { return getSetting("MailUserName"); }
	public String getMobile() { return mobile; }
	public String getMobileNumber() { return getMobile(); }
	public String getPhone() { return getMobile(); }
	public String getDesignation() { return designation; }
	public String getStaffTitle() { return title; }
	public String getUsername() { return (firstName + " " + lastName).trim(); }
	public String getUserName() { return getUsername(); }
	public String getUserFullName() { return getUsername(); }
	public String getStaffName() { return getUsername(); }
	public String getName() { return getUsername(); }
	public String getUserShortName() { return firstName.isEmpty() ? getUsername() : firstName; }
	public String getDisplayName() { return (title + " " + getUsername()).trim(); }
	/** The company the user signed in to; the notifications put the user ID after it. */
	public String getLoginName() { return getCompanyCode(); }
	public String getUserTypeName() { return getIdTypeLabel(); }

	/** The name of any user, by the user ID ("" for an unknown ID). */
	public String getUserName(int uid) {
		String name = users.get(uid);
		return name == null ? "" : name;
	}

	public String getUserName(String uid) { return getUserName(number(uid)); }
	public String getUserNameById(int uid) { return getUserName(uid); }
	public String getUserDisplayName(int uid) { return getUserName(uid); }

	/** The name of any staff member, by the staff ID, from the staff table ("" when there is none). */
	public String getStaffName(int staffId) {
		DbConnection db = ApplicationHelper.openConnection(this);
		try (PreparedStatement ps = db.getConnection().prepareStatement("select `Title`,`FirstName`,`LastName` from `staff` where `ID`=?")) {
			ps.setInt(1, staffId);
			QueryResult rs = new QueryResult(ps.executeQuery());
			return rs.next() ? fullName(rs) : "";
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			db.close();
		}
	}

	public String getDeptName() { return deptName; }
	public void setDeptName(String name) { deptName = name == null ? "" : name; }
	public String getAccountType() { return getStaffLabel(); }

	/** The user's group of privileges and the location, as shown under the user's name. */
	public String getUserGroup() { return designation.isEmpty() ? getStaffLabel() : designation; }

	public String getUserImageUrl() {
		return photo.isEmpty() ? "res/img/user.png" : "getClientRes?ch=1&ID=" + photo;
	}

	/** The hosted client account this session belongs to. */
	public int getClientId() { return clientId; }
	public void setClientId(int id) { clientId = id; }
	public int clientId() { return getClientId(); }
	public int getOrgId() { return getClientId(); }
	public String getOrganizationCode() { return String.valueOf(getClientId()); }

	public void setFreeAccount() { freeAccount = true; }
	public boolean isFreeAccount() { return freeAccount; }

	public String getAccessStartTime() { return accessStartTime; }
	public String getAccessEndTime() { return accessEndTime; }
	public String getAccessDays() { return accessDays; }
	public String getStartTime() { return getAccessStartTime(); }
	public String getEndTime() { return getAccessEndTime(); }

	/** A hint of where the 2FA code was sent to. */
	public String getSecondFactorHint() {
		switch (twofaMethod) {
			case 4:
				return "A verification code was sent to your e-mail " + mask(email);
			case 5:
				return "A verification code was sent to your mobile number " + mask(mobile);
			default:
				return "Enter the code from your authenticator app";
		}
	}

	private static String mask(String s) {
		if (s == null || s.length() < 4) return "";
		return s.substring(0, 2) + "****" + s.substring(s.length() - 2);
	}

	public int getSavedMethod() { return twoFactorLevel; }
	public int getBypassFlag() { return getIntSetting("TwoFactorBypass"); }

	// ---------------------------------------------------------------- privileges

	protected void setAccess(String value) {
		access = value == null ? "" : value;
		privileges = idSet(access);
	}

	/** The `Access` column without its closing ':' */
	public String getAccess() {
		return access.endsWith(":") ? access.substring(0, access.length() - 1) : access;
	}

	public String getAllowedModuleIds() { return access; }

	/** The privileges the user holds as a comma list, for an SQL IN (...). */
	public String getModuleIds() {
		StringBuilder sb = new StringBuilder("0");
		for (String id : privileges) {
			if (isModuleAllowed(id)) {
				sb.append(',').append(id);
			}
		}
		return sb.toString();
	}

	public void setAllowedModules(String list) { allowedModules = idSet(list); }
	public void setUnwantedModules(String list) { unwantedModules = idSet(list); }

	protected boolean isModuleAllowed(String id) {
		return (allowedModules.isEmpty() || allowedModules.contains(id)) && !unwantedModules.contains(id);
	}

	/** User 1 holds every privilege of the modules the account may use. */
	public boolean hasPrivilege(int id) {
		String key = String.valueOf(id);
		return isModuleAllowed(key) && (userId == 1 || privileges.contains(key));
	}

	/** A list of ids is allowed when any of them is, as checkModulesPrivilege reads a list. */
	public boolean hasPrivilege(String id) {
		return hasAnyPrivilege(id);
	}

	/** True when the user holds at least one of the listed privileges. */
	public boolean hasAnyPrivilege(String list) {
		for (String id : idSet(list)) {
			if (hasPrivilege(Integer.parseInt(id))) return true;
		}
		return false;
	}

	/** The position of the first module in ids the user may use, or -1. */
	public int indexOfAllowedModule(String[] ids) {
		for (int i = 0; i < ids.length; i++) {
			if (hasPrivilege(ids[i].trim())) return i;
		}
		return -1;
	}

	public boolean hasPermission(int id) { return hasPrivilege(id); }
	public boolean hasModule(int id) { return hasPrivilege(id); }
	public boolean hasModule(String list) { return hasAnyPrivilege(list); }
	public boolean hasModuleAccess(int id) { return hasPrivilege(id); }
	public boolean hasModuleAccess(String list) { return hasAnyPrivilege(list); }
	public boolean hasModulePrivilege(String id) { return hasPrivilege(id); }
	public boolean hasAnyModule(String list) { return hasAnyPrivilege(list); }
	public boolean hasModules(String list) { return hasAnyPrivilege(list); }
	public boolean isModuleEnabled(int id) { return hasPrivilege(id); }
	public boolean isEnabled(int id) { return hasPrivilege(id); }
	/** The privileges that lift the restriction to the user's own location. */
	public boolean hasLocationAccess(int id) { return hasPrivilege(id); }
	public boolean hasLocationAccess(String list) { return hasAnyPrivilege(list); }
	public boolean hasPermission(String id) { return hasPrivilege(id); }
	public boolean hasAccess(int id) { return hasPrivilege(id); }
	public boolean hasRight(int id) { return hasPrivilege(id); }
	public boolean hasFeature(int id) { return hasPrivilege(id); }
	public boolean hasFlag(int id) { return hasPrivilege(id); }
	public boolean hasAccessRight(String id) { return hasPrivilege(id); }
	public boolean hasAnyPermission(String list) { return hasAnyPrivilege(list); }
	public boolean isInGroup(String list) { return hasAnyPrivilege(list); }
	public boolean hasRoles(String list) { return hasAnyPrivilege(list); }

	/** Keeps of the given privileges only those the user may grant (the ones the user holds), ':'-joined. */
	public String validateAccessCode(String list) {
		StringBuilder sb = new StringBuilder();
		for (String id : idSet(list)) {
			if (!id.equals("0") && hasPrivilege(Integer.parseInt(id))) {
				if (sb.length() > 0) sb.append(':');
				sb.append(id);
			}
		}
		return sb.toString();
	}

	public String toAccessString(String list) { return validateAccessCode(list); }
	public String encodeAccess(String list) { return validateAccessCode(list); }

	/** Modules opened right after login (`users_cust`.`AutoLoad`, ':'-separated). */
	public String getAutoloadModules() { return text(customUser, "AutoLoad"); }
	public String getAutoLoadModules() { return getAutoloadModules(); }
	public String getAutoLoadParams() { return getAutoloadModules(); }
	public String getAutoLoad() { return getAutoloadModules(); }

	public String getDashboardIds() { return text(customUser, "DashBoardGadgets").replace(':', ',').replaceAll("^,+|,+$", ""); }

	/** The page the request is for, as given by the servlet (attribute "currentpage"). */
	public String getCurrentPage() { return attributes.containsKey("currentpage") ? attributes.getString("currentpage") : "customers"; }
	public String getCurrentMenu() { return attributes.getString("currentmenu"); }
	public String getItemClassCode() { return attributes.containsKey("itemclass") ? attributes.getString("itemclass") : "customers"; }

	public UserSession getSession() { return this; }

	// ---------------------------------------------------------------- company settings

	public String getConfig(String name) { return getSetting(name); }
	public String getConfigValue(String name) { return getSetting(name); }
	public String getQueryTemplate(String name) { return getSetting(name); }
	public String getFlag(String name) { return getSetting(name); }
	public String getTemplate(String name) { return getSetting(name); }
	public int getConfigInt(String name) { return getIntSetting(name); }
	public int getConfigId() { return getLocationId() > 0 ? getLocationId() : 1; }
	public void setConfigId(int id) { setLocationId(id); }

	public int getMultiOffice() { return getIntSetting("MultiOfficeLocation"); }
	public int getMultiOutlet() { return getMultiOffice(); }
	public int getOfficeFlag() { return getMultiOffice(); }
	public int isMultiOffice() { return getMultiOffice(); }
	public int useMultipleOffices() { return getMultiOffice(); }
	public int getBranchDisplayFlag() { return getMultiOffice(); }
	public int getProductFlag() { return getIntSetting("BuySellProducts"); }
	public int getInventoryFlag() { return getProductFlag(); }
	public int getProductSalesFlag() { return getProductFlag(); }
	public int hasProductStock() { return getProductFlag(); }
	public int getProductInventory() { return getProductFlag(); }
	public int getStockFlag() { return getIntSetting("ProduceProducts"); }
	public int getProductionFlag() { return getStockFlag(); }
	public int hasAltProductStock() { return getStockFlag(); }
	public int getStockModule() { return getIntSetting("ProductUsageRenderedService") == 1 ? getProductFlag() : 0; }
	public int getProductUsage() { return getProductFlag(); }
	public int getRawMaterialFlag() { return getIntSetting("UseRawMaterials"); }
	public int getRawMaterialsFlag() { return getRawMaterialFlag(); }
	public int hasRawMaterialStock() { return getRawMaterialFlag(); }
	public int getMaterialInventory() { return getRawMaterialFlag(); }
	public int getRawMaterialsModule() { return getRawMaterialFlag(); }
	public int getMaterialUsage() { return getRawMaterialFlag(); }
	public int getServiceFlag() { return getIntSetting("RenderServices"); }
	public int getServicesFlag() { return getServiceFlag(); }
	public int getHotelFlag() { return getIntSetting("UseHotelRoomsManagement"); }
	public int getAccountingStatus() { return getIntSetting("AccrualAccounting"); }
	public int getModuleType() { return getIntSetting("ProduceProducts"); }
	public int getTrackItemCollection() { return getIntSetting("InvoicedItemsNeedWHMApproval"); }
	public int useBarcodes() { return getIntSetting("BarcodeScanner"); }
	public int useWholeSalePrices() { return getIntSetting("AllowWholeSalePriceSwitching"); }
	public int getActiveAccounts() { return getIntSetting("AccrualAccounting"); }
	public boolean showLiveCost() { return hasPrivilege(72); }

	public int getSaleType() { return getIntSetting("UseVisualInvoicing"); }
	public int getCType() { return getSaleType(); }
	public int getFetchProductsType() { return getItemTypeMode(); }
	public int getDefaultPaymentMethod() { return getIntSetting("DefaultPaymentMethod"); }
	public int getPaymentOption() { return getDefaultPaymentMethod(); }
	public int getAutoSupply() { return getIntSetting("InvoicedItemsAutoSupplied"); }
	public int getSuppliedHidden() { return getAutoSupply(); }
	public int getHideSupplied() { return getAutoSupply(); }
	public int getSuppliedVisibility() { return getAutoSupply(); }
	public int getRenderedHidden() { return getServiceFlag() == 1 ? 0 : 1; }
	public int getHideRendered() { return getRenderedHidden(); }
	public int getPaymentDueHidden() { return getIntSetting("CustomersMakePaymentsDuringInvoicing"); }
	public int getUpdateScope() { return getIntSetting("PriceUpdateMode"); }
	public int getDefaultFlag() { return getUpdateScope(); }
	public int getEmailOption() { return getIntSetting("EmailCustomerTransaction"); }
	public int getEmailFlag() { return getIntSetting("EmailSupplierTransaction"); }

	public int getMailStatus() { return getIntSetting("MailEnabled"); }
	public int getEmailSendingStatus() { return getMailStatus(); }
	public int getMailProvider() { return getIntSetting("MailProvider"); }
	public int getMailPreset() { return getMailProvider(); }
	public String getMailHost() { return getSetting("MailHost"); }
	public int getMailPort() { return getIntSetting("MailPort"); }
	public int getMailSsl() { return getIntSetting("MailUseSSL"); }
	public String getMailPassword() { return getSetting("MailPassword"); }

	public String getDbPort() { return config == null ? "" : config.getProperty("DBPort"); }

	/** The customers' table and its columns that payment vouchers and ledgers read (the walk-in table `customers1` is named by its readers). */
	public String getCustomerTable() { return "customers"; }
	/** The customers' table, also the name of the offline store of the customer picker. */
	public String getStoreName() { return "customers"; }
	/** The customer picker keeps new customers in the offline store when offline work is on. */
	public boolean isCustomerPopupEnabled() { return isOfflineEnabled(); }
	public String getCustomerColumn() { return "CustomerID"; }
	public String getCustomerIdField() { return getCustomerColumn(); }
	public String getCustomerIdColumn() { return getCustomerColumn(); }
	public String getPartyIdColumn() { return "SupplierID"; }
	public String getCashAccountKey() { return "CashAccountID"; }
	public String getCustomersTitle() { return getCustomerLabel() + "s"; }
	/** The prefix of the custom field tables of the customers (`customers_cust`, `customers_cust_fields`). */
	public String getTablePrefix() { return getStoreName(); }
	/** The names the pages give their records (application, record, module). */
	public String getAppName() { return appName; }
	public String getRecordName() { return getDeptLabel(); }
	public String getModuleName() { return getRawMaterialLabel(); }
	/** 1 when the user may import data (user 1, as on the other registration pages). */
	public int getImportMode() { return getUserId() == 1 ? 1 : 0; }
	public int getImportEnabled() { return getImportMode(); }
	public String getCreditAccount() { return getCustomerLabel(); }
	public String departmentCaption() { return getDeptLabel(); }
	public String getDocumentTitle() { return getInvoiceLabel(); }
	public String getCashHeader() { return getCashLabel(); }
	public String getBankHeader() { return getBankLabel(); }
	public String getUnitHeader() { return getUnitLabel(); }
	public String getOfficeArea() { return locationArea; }

	/** The defaults of the amount, rate and payer fields of the entry forms. */
	public String getDefaultAmount() { return ""; }
	public String getAmountType() { return "text"; }
	public double getDefaultRate() { return 1.0; }
	public String getTotalSupplierPurchase() { return "0"; }
	public String getDefaultPayer() { return getUsername(); }
	public String getDefaultPaymentMadeBy() { return getDefaultPayer(); }
	public String getDefaultCustomerId() { return getSetting("DefaultWalkinCustomerID"); }
	public int getPriceUnit() { return decimalPlaces; }
	public int getMeasureUnits() { return decimalPlaces; }

	// ---------------------------------------------------------------- currency

	public String currencyCode(int id) { return getCurrencySymbol(id); }
	public String getCurrencyCodeById(int id) { return currencyCode(id); }
	public String currencySymbol(int id) { return getCurrencySymbol(id); }
	public String currencySymbol() { return getCurrencySymbol(currencyId()); }
	public String currencyName() { return getCurrencyCode(currencyId()); }
	public String currencyWord() { return getCurrencyWord(currencyId()); }
	public int currencyId() { return currency > 0 ? currency : getDefaultCurrencyId(); }

	// ---------------------------------------------------------------- printing

	private String companyValue(String key) {
		String v = companyInfo.get(key);
		return v == null ? "" : v;
	}

	public String companySlogan() { return getCompanySubtitle(); }
	public String companyAddress() { return companyValue("Address"); }
	public String companyCity() { return companyValue("City"); }
	public String companyState() { return companyValue("State_Region"); }
	public String companyPostalCode() { return companyValue("PostalCode"); }
	public String companyCountry() { return companyValue("Country"); }
	public String getOfficeTin() { return companyValue("TIN"); }
	public String getOfficeTinExtra() { return companyValue("TIN2"); }
	public String getOfficeWebsiteExtra() { return companyValue("Website"); }
	public String getBankAccountNumber() { return companyValue("BankAccount"); }
	public String getBankName() { return companyValue("BankName"); }
	public String getBankAccountName() { return companyValue("BankAccountName"); }
	public int getOfficeId() { return getLocationId(); }
	public String getThankYouMessage() { return getSetting("ThankYouMessage"); }

	/** The logo file in the client resources (`companyinfo`.`LogoPath`). */
	public String logoFileName() { return companyValue("LogoPath"); }
	public String getLogoResourceId() { return logoFileName(); }
	public void setLogoPath(String path) { companyInfo.put("LogoPath", path); }

	/** The logo as a file path, for PDF and mail output. */
	public String logoUrl() {
		String res = config == null ? "" : config.getProperty("ClientResPath");
		return (res == null ? "" : res) + "/ClientRes/" + logoFileName();
	}

	public String getLogoUrl() { return logoUrl(); }

	public int showLogo() { return getIntSetting("PrintCompanyLogo"); }
	public int getShowLogo() { return showLogo(); }
	public int headerTemplate() { return getIntSetting("PrintHeaderStyle"); }
	public String headerSpaceHeight() { return getSetting("NoPrintHeaderOffset"); }
	public int autoPrint() { return number(customUser.get("AutoPrintAfterTransactions")); }
	public boolean printAuthEnabled() { return getIntSetting("PrintedTransactionAuthenticity") == 1; }
	public boolean showPoweredBy() { return isFreeAccount(); }
	public boolean hasFooter() { return isFreeAccount(); }
	public boolean allowPrint() { return !isFreeAccount(); }
	public boolean showPrintLinks() { return !smallScreen; }
	public boolean showHeader() { return getIntSetting("PrintHeader") == 1; }
	public boolean hasCustomFooter() { return !getSetting("PrintFooter").trim().isEmpty(); }
	public int planType() { return config == null ? 0 : config.getIntProperty("AppType"); }
	public int posFontSize() { return getIntSetting("LinePrinterFontSize"); }
	public int posMaxWidth() { return getIntSetting("LinePrinterWidth"); }
	public float pageWidth() { return toFloat(getSetting("NormalPrinterWidth")); }
	public float pageHeight() { return toFloat(getSetting("NormalPrinterHeight")); }
	public int getReceiptWidth() { return posMaxWidth(); }
	public int getPrintLayout() { return number(customUser.get("UserPrintLayout")) > 0 ? number(customUser.get("UserPrintLayout")) : getIntSetting("PrintLayout"); }
	public int getPrintOption() { return getPrintLayout(); }
	public int getInvoicePrintLayout() { return getIntSetting("PrintLayout2"); }
	public int getQuotationPrintLayout() { return getIntSetting("PrintLayout3"); }

	/** The footer of a printout: the custom footer text, or nothing. */
	public String printFooterHtml(boolean isEmail) {
		String footer = getSetting("PrintFooter");
		if (footer == null || footer.trim().isEmpty()) return "";
		return "<div class='printfooter'" + (isEmail ? " style='font-size:10px;'" : "") + ">" + footer + "</div>";
	}

	/** Draws the missing watermark file with the company name. */
	public void fetchClientResource(File file) { updateCompanyName(getCompanyName(), file); }

	public String cssClassName(Object name) { return toCssClass(name == null ? "" : name.toString()); }

	/** A name turned into a CSS class: letters and digits, the rest as '_'. */
	public String toCssClass(String name) {
		return name == null ? "" : name.trim().replaceAll("[^A-Za-z0-9_-]+", "_");
	}

	public String toText(Object value) { return value == null ? "" : value.toString(); }

	// ---------------------------------------------------------------- storefront

	public int getTemplateNumber() { return getIntAttr("s_Template"); }

	// ---------------------------------------------------------------- database counts

	/** The number of rows per table, as the reset page last counted them (attribute "count_<table>"). */
	private int count(String table) { return getIntAttr("count_" + table); }

	public int getCustomerCount() { return count("customers"); }
	public int getSupplierCount() { return count("suppliers"); }
	public int getServiceCount() { return count("services"); }
	public int getProductCount() { return count("products"); }
	public int getMaterialCount() { return count("rawmaterials"); }
	public int getCategoryCount() { return count("categories"); }
	public int getClassCount() { return count("class"); }
	public int hasOfficeLocation() { return getLocationMode(); }
	public int getApprovalRight() { return getRole(); }
}
