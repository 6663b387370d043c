package unnamed;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one browser session: client details, identity of the logged-in user, the
 * messages shown on the next reply and the session's own attributes.
 */
public class SessionContext extends RequestContext {

	private static final long serialVersionUID = 1L;

	public static final int VERSION_MAJOR = 3;
	public static final int VERSION_MINOR = 0;
	public static final int VERSION_BUILD = 1;
	public static final String PRODUCT_NAME = "NorthLedger";
	public static final String PRODUCT_WEBSITE = "vendor.example";

	// ---------------------------------------------------------------- request / client state

	public String sessionId = "";
	public int applicationId;
	public int appId;
	public String contextPath = "";
	public String clientAgent = "";
	public String remoteAddr = "";
	public String ipAddress = "";
	public boolean ajax;
	public boolean executing;
	public boolean locked;
	public boolean authExempt;
	public boolean internalCall;
	public boolean responseCommitted;
	public boolean requires2fa;
	public boolean awaitingTwoFa;
	public boolean forcePasswordChange;
	public boolean forceRefresh;
	public boolean usingDefaultPassword;
	public boolean smallScreen;
	public boolean trustedBrowser;
	public String clientSerial = "";
	public String browserId = "";
	public String deviceType = "";
	public String deviceName = "";
	public String deviceId = "";
	public String deviceAgent = "";
	public String operatingSystem = "";
	public int clientType;
	public boolean usingAppClient;
	public boolean appClientMobile;
	public boolean appClientDesktop;
	public boolean mobileClient;
	public boolean mobileLayout;
	public boolean mp3Supported = true;
	public int sessionType;
	public String sessionToken = "";
	public String csrfKey = "";
	public String csrfToken = "";
	public String serverPingKey = "";
	public String serverPingValue = "";
	public String statusKey = "";
	public String statusValue = "";
	public String urlKey = "";
	public String urlSuffix = "";
	public String linkParams = "";

	// pre-login context kept over a logout
	public String companyId = "";
	public String bid = "";
	public int companyLevel;
	public String regionCode = "";
	public int roleId;
	public String groupCode = "";
	public String branchCode = "";
	public String unitCode = "";
	public boolean isAdmin;
	public boolean isManager;
	public boolean hasAccess;

	// ---------------------------------------------------------------- databases

	public String dbName = "";
	public String dbHost = "";
	public String adminDbName = "";
	public String centralDbName = "";
	public String schemaName = "";
	public String sharedDatabase = "";
	public String database = "";
	public String databaseName = "";
	public String schema = "";
	public int schemaVersion = VERSION_MAJOR * 100 + VERSION_MINOR;

	// ---------------------------------------------------------------- application

	public AppConfig orgProperties;
	public AppConfig properties;
	public AppConfig appConfig;
	public AppConfig connectionProps;
	public final ValueMap licenseData = new ValueMap();
	public String productName = PRODUCT_NAME;
	public String appName = PRODUCT_NAME;
	public String appTitle = PRODUCT_NAME;
	public String systemName = PRODUCT_NAME;
	public String appDescription = "Business Manager";
	public String productWebsite = PRODUCT_WEBSITE;
	public String supportHost = PRODUCT_WEBSITE;
	public String companyName = "";
	public int versionMajor = VERSION_MAJOR;
	public int versionMinor = VERSION_MINOR;
	public int majorVersion = VERSION_MAJOR;
	public int minorVersion = VERSION_MINOR;
	public int buildVersion = VERSION_BUILD;
	public String appVersion = VERSION_MAJOR + "." + VERSION_MINOR;
	public String resourceVersionQuery = "?v=" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_BUILD;
	public String resourceVersion = resourceVersionQuery;
	public String versionSuffix = resourceVersionQuery;
	public String scriptVersion = resourceVersionQuery;
	public String cacheVersion = resourceVersionQuery;
	public String staticUrlSuffix = resourceVersionQuery;
	public String labSuffix = resourceVersionQuery;
	public boolean useLabScript;

	// the web application's folder
	public String basePath = "";
	public String rootPath = "";
	public String appRootPath = "";
	public String appPath = "";
	public String dataPath = "";
	public String baseDir = "";
	public String webRoot = "";
	public String context = "";

	// ---------------------------------------------------------------- output flags

	public boolean debug;
	public boolean debugOutput;
	public boolean verbose;
	public boolean mailDebug;
	public boolean keepTempFiles;
	public boolean cacheDynamic;
	public boolean cacheEnabled;
	public boolean cachingEnabled;
	public boolean useCache;
	public boolean cacheOutput;
	public boolean cacheable;
	public boolean apiRequest;
	public boolean accordionLayout;
	public boolean accordionEnabled;
	public boolean showAccordion;
	public boolean useAccordion;
	public boolean noFixedHeight;
	public boolean hidePageLinks;
	public boolean defaultPaging = true;
	public boolean offlineAllowed;
	public boolean remoteAccess;
	public boolean compressDump = true;
	public boolean readOnly;
	public boolean restricted;
	public boolean embedded;
	public boolean popup;
	public boolean xmlOutput;
	public boolean plainOutput;
	public boolean standaloneWindow;
	public boolean useDetailLinks = true;
	public boolean thermalPrintEnabled;
	public boolean multiBranch;
	public boolean bankAccountsDisabled;

	// ---------------------------------------------------------------- time

	// the time zone (as in the preferences, e.g. "+01:00") under the names the pages use
	public String timezone = timeZone;
	public String zone = timeZone;
	public String zoneInfo = timeZone;
	public String localTime = timeZone;
	public String currentDate = timeZone;
	public String systemDate = timeZone;
	public String storagePath = timeZone;
	public String now = timeZone;
	// the date format under the names the pages use
	public String dateStyle = dateFormat;
	public String m = dateFormat;
	public String dateContext = dateFormat;
	public String dateLocale = dateFormat;
	public String loginTime = "";

	// ---------------------------------------------------------------- language

	public String languageCode;
	public String language;
	public String altLanguage;
	public String userLanguage = "en";
	public String languageTable = "lang";
	public Map<Integer, String> translations;
	public Map<Integer, String> altTranslations;

	// ---------------------------------------------------------------- geo location

	public int geoId;
	public String geoCoordinates = "";
	public String latLon = "";
	public String geoAddress = "";
	public String address = "";
	public String geoIsp = "";

	// ---------------------------------------------------------------- login

	public String password = "";
	public int twoFactorLevel;
	public String twoFactorToken = "";
	public int twofaMethod;
	public String twofaSecret = "";
	public int twofaType;
	public String twofaToken = "";
	public int tokenCode;
	public String allowedIps = "";
	public String allowedDevices = "";
	public int timeStart;
	public int timeEnd;
	protected int failedUserId;
	protected int attempts;
	protected int loginState;
	protected long lastActive;

	// ---------------------------------------------------------------- accounting periods

	public List<String> periodDates;
	public final List<String> periods = new PeriodList();
	public final List<String> de = periods;

	/** A read-only view of periodDates (empty while they are not loaded). */
	protected class PeriodList extends AbstractList<String> implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public String get(int index) { return periodDates.get(index); }

		@Override
		public int size() { return periodDates == null ? 0 : periodDates.size(); }
	}

	/** Named values kept in the session. */
	public static class ValueMap extends HashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		public String getString(String key) {
			Object v = get(key);
			return v == null ? "" : v.toString();
		}

		public int getIntValue(String key) {
			return (int) getLongValue(key);
		}

		public long getLongValue(String key) {
			String v = getString(key).trim();
			if (v.isEmpty()) return 0;
			try {
				return Long.parseLong(v);
			} catch (NumberFormatException e) {
				try {
					return (long) Double.parseDouble(v);
				} catch (NumberFormatException e2) {
					return 0;
				}
			}
		}
	}

	protected final ValueMap attributes = new ValueMap();

	// ---------------------------------------------------------------- messages

	protected String errorText = "";
	protected String warningText = "";
	protected String successText = "";
	protected String infoText = "";
	public List<String> messages = new java.util.ArrayList<String>();

	private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

	private static String join(String current, String msg) {
		if (msg == null) return current;
		return current.isEmpty() ? msg : current + "<br/>" + msg;
	}

	public void setError(String msg) { errorText = msg == null ? "" : msg; }
	public void setErrorMessage(String msg) { setError(msg); }
	/** the detail of the last failure, kept apart from the error shown to the user */
	public String errorDetail = "";
	public void setErrorDetail(String msg) { errorDetail = msg == null ? "" : msg; }
	public void showError(String msg) { setError(msg); }
	public void reportError(String msg) { setError(msg); }
	public void addError(String msg) { errorText = join(errorText, msg); }
	public void addErrorMessage(String msg) { addError(msg); }
	public boolean hasError() { return !isBlank(errorText); }
	public String getError() { return errorText; }
	public String getLastError() { return getError(); }
	public String getErrorDetail() { return errorDetail.isEmpty() ? getError() : errorDetail; }
	public String getErrorMessage() { return getError(); }
	public String getFailureDetail() { return getError(); }
	public void clearError() { errorText = ""; }

	public void setMessage(String msg) {
		successText = msg == null ? "" : msg;
		messages.add(successText);
	}
	public void setSuccessMessage(String msg) { setMessage(msg); }
	public void setSuccess(String msg) { setMessage(msg); }
	public void setStatusMessage(String msg) { setMessage(msg); }
	public void showMessage(String msg) { setMessage(msg); }
	public void showSuccess(String msg) { setMessage(msg); }
	public void setStatus(String msg) { setMessage(msg); }
	public void setReply(String msg) { setMessage(msg); }
	public void addMessage(String msg) {
		successText = join(successText, msg);
		if (msg != null) messages.add(msg);
	}
	public void addSuccessMessage(String msg) { addMessage(msg); }
	public void addSuccess(String msg) { addMessage(msg); }
	public void recordMessage(String msg) { addMessage(msg); }
	public void logMessage(String msg) { addMessage(msg); }
	public void logAction(String msg) { addMessage(msg); }
	public void logEvent(String msg) { addMessage(msg); }
	public void recordActivity(String msg) { addMessage(msg); }
	public boolean hasSuccess() { return !isBlank(successText); }
	public String getSuccess() { return successText; }
	public void clearSuccess() { successText = ""; }

	public void setInfoMessage(String msg) { infoText = msg == null ? "" : msg; }
	public void setNotice(String msg) { setInfoMessage(msg); }
	public void addInfo(String msg) { infoText = join(infoText, msg); }
	public void addInfoMessage(String msg) { addInfo(msg); }
	public void addNotice(String msg) { addInfo(msg); }
	public boolean hasInfo() { return !isBlank(infoText); }
	public String getInfo() { return infoText; }
	public void clearInfo() { infoText = ""; }

	public void setAlert(String msg) { warningText = msg == null ? "" : msg; }
	public void setWarningMessage(String msg) { setAlert(msg); }
	public void setAlertMessage(String msg) { setAlert(msg); }
	public void addWarning(String msg) { warningText = join(warningText, msg); }
	public void addAlert(String msg) { addWarning(msg); }
	public boolean hasWarning() { return !isBlank(warningText); }
	public boolean hasAlert() { return hasWarning(); }
	public String getWarning() { return warningText; }

	// ---------------------------------------------------------------- attributes

	public void setAttribute(String name, Object value) { attributes.put(name, value); }
	public void setValue(String name, Object value) { setAttribute(name, value); }
	public void setValue(String name, int value) { setAttribute(name, value); }
	public void setOption(String name, String value) { setAttribute(name, value); }
	public void setSessionValue(String name, String value) { setAttribute(name, value); }
	public void setImportOption(String name, String value) { setAttribute(name, value); }
	public void putSetting(String name, String value) { setAttribute(name, value); }
	public Object getAttribute(String name) { return attributes.get(name); }

	/** A session value as text; a name never set in the session gives the preference of that name ("" when none). */
	public String getValue(String name) {
		Object v = attributes.get(name);
		return v != null ? v.toString() : getSetting(name);
	}

	public void removeAttribute(String name) { attributes.remove(name); }
	public void removeValue(String name) { removeAttribute(name); }
	public int getIntAttr(String name) { return attributes.getIntValue(name); }
	public int getIntValue(String name) { return getIntAttr(name); }
	public long getLongValue(String name) { return attributes.getLongValue(name); }

	/** Drops the values a page keeps only while it works (storefront cart state keeps its keys). */
	public void clearTransientState() {
		attributes.keySet().removeIf(k -> k.startsWith("tmp_") || k.startsWith("db_import_"));
	}

	// ---------------------------------------------------------------- client

	/** Reads the device, system and browser from the user agent. */
	public void initClient() {
		String ua = clientAgent == null ? "" : clientAgent;
		String lc = ua.toLowerCase();
		usingAppClient = lc.contains("erpappclient") || lc.contains("appclient");
		appClientMobile = usingAppClient && (lc.contains("android") || lc.contains("iphone") || lc.contains("ipad"));
		appClientDesktop = usingAppClient && !appClientMobile;
		clientType = appClientMobile ? 1 : (appClientDesktop ? 2 : 0);

		if (lc.contains("windows")) operatingSystem = "Windows";
		else if (lc.contains("android")) operatingSystem = "Android";
		else if (lc.contains("iphone") || lc.contains("ipad")) operatingSystem = "iOS";
		else if (lc.contains("mac os")) operatingSystem = "MacOS";
		else if (lc.contains("linux")) operatingSystem = "Linux";
		else operatingSystem = "Other";
		osName = operatingSystem;

		boolean mobile = lc.contains("mobi") || lc.contains("android") || lc.contains("iphone");
		boolean tablet = lc.contains("ipad") || lc.contains("tablet");
		deviceType = tablet ? "Tablet" : (mobile ? "Mobile" : "Desktop");

		String[][] browsers = { {"Edg/", "Edge"}, {"OPR/", "Opera"}, {"Chrome/", "Chrome"}, {"Firefox/", "Firefox"},
				{"Version/", "Safari"}, {"MSIE ", "IE"}, {"rv:", "IE"} };
		browserName = "Other";
		browserVersion = 0;
		for (String[] b : browsers) {
			int i = ua.indexOf(b[0]);
			if (i >= 0) {
				browserName = b[1];
				String v = ua.substring(i + b[0].length()).replaceAll("^([0-9]+(\\.[0-9]+)?).*$", "$1");
				try {
					browserVersion = Float.parseFloat(v);
				} catch (NumberFormatException e) {
					browserVersion = 0;
				}
				break;
			}
		}
		deviceName = operatingSystem + " " + browserName;
		deviceAgent = ua.length() > 100 ? ua.substring(0, 100) : ua;
		mp3Supported = !browserName.equals("IE");
		mobileClient = mobile || appClientMobile;
		mobileLayout = mobileClient || smallScreen;
	}

	// ---------------------------------------------------------------- settings

	/** Also brings the fields the pages read under other names in line with the settings. */
	@Override
	public void applySettings() {
		super.applySettings();
		syncState();
	}

	protected void syncState() {
		timezone = zone = zoneInfo = localTime = currentDate = systemDate = storagePath = now = timeZone;
		dateStyle = m = dateContext = dateLocale = dateFormat;

		debug = debugOutput = verbose = mailDebug = keepTempFiles = debugMode;
		cacheEnabled = cachingEnabled = useCache = cacheOutput = cacheable = cacheDynamic;
		// the storefront's site mode: its nested writers answer in JSON
		if (storeMode) {
			apiMode = true;
			outputFormat = 3;
		}
		apiRequest = xmlOutput = plainOutput = embedded = apiMode;
		accordionLayout = accordionEnabled = showAccordion = useAccordion = accordionMode;
		useLabScript = labMode;
		mobileLayout = mobileClient || smallScreen;
		noFixedHeight = smallScreen;
		multiBranch = isMultiLocation();
		offlineAllowed = isOfflineEnabled();
		ipAddress = remoteAddr;

		if (isBlank(languageCode)) {
			languageCode = locale;
		}
		language = altLanguage = userLanguage = languageCode;

		basePath = rootPath = appRootPath = appPath = dataPath = baseDir = webRoot = context = contextPath;

		AppConfig org = config;
		orgProperties = properties = appConfig = org;
		connectionProps = config;
		if (config != null) {
			dbHost = nullToEmpty(config.getProperty("DBHost"));
			if (isBlank(adminDbName)) {
				adminDbName = nullToEmpty(config.getProperty("DBAdmin"));
			}
		}
		schemaName = sharedDatabase = database = databaseName = centralDbName = adminDbName;
		schema = dbName;
		companyName = getCompanyName();
	}

	private static String nullToEmpty(String s) { return s == null ? "" : s; }

	// ---------------------------------------------------------------- language

	/** The text in the session's language (English when there is no translation). */
	public String translate(String text) {
		if (text == null || translations == null) return text;
		String t = translations.get(text.hashCode());
		return t == null ? text : t;
	}

	public String translateCaption(String text) { return translate(text); }
	public String translateText(String text) { return translate(text); }
	public String localizeText(String text) { return translate(text); }
	public String localize(String text) { return translate(text); }

	/** The text with the HTML special characters as entities. */
	public String escapeHtml(String text) {
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	public String translateTitle(String text) { return translate(text); }

	public String getDisplayLocale() { return locale; }
	public String getDateLocale() { return locale; }

	// ---------------------------------------------------------------- time

	public String getTimezone() { return getTimeZone(); }
	public String getTimeZoneId() { return getTimeZone(); }
	public String getZone() { return getTimeZone(); }
	public String getDateTimeZone() { return getTimeZone(); }
	public String getLanguage() { return getTimeZone(); }
	public String getNowDate() { return getDateFormat(); }
	public String getDateTimePattern() { return getDateFormat(); }
	public String getDatePattern() { return getDateFormat(); }
	public String getDateStyle() { return getDateFormat(); }

	/** Today's date (yyyy-MM-dd) in the session's time zone. */
	public String getDefaultDate() {
		java.time.ZoneOffset offset;
		try {
			offset = java.time.ZoneOffset.of(timeZone);
		} catch (Exception e) {
			offset = java.time.ZoneOffset.UTC;
		}
		return java.time.LocalDate.now(offset).toString();
	}

	/** Minutes of inactivity after which a login session ends. */
	public int getSessionTimeout() {
		int minutes = getIntSetting("SessionTimeOut");
		return minutes > 0 ? minutes : 30;
	}

	public int getTimeoutMinutes() { return getSessionTimeout(); }
	public int getIdleTimeout() { return getSessionTimeout(); }

	/** Notes the time of the last request that passed the access check. */
	public void markActive() {
		lastActive = System.currentTimeMillis();
		// the 2FA page clears awaitingTwoFa while it checks access and once the code is verified
		requires2fa = awaitingTwoFa;
	}

	// ---------------------------------------------------------------- login attempts

	/** Clears what is left of a previous login before a new one. */
	public void refreshState() {
		clearError();
		clearInfo();
		clearSuccess();
		warningText = "";
		failedUserId = 0;
		locked = false;
		requires2fa = false;
		awaitingTwoFa = false;
		usingDefaultPassword = false;
		forceRefresh = false;
		password = "";
		twoFactorLevel = 0;
		twoFactorToken = "";
		tokenCode = 0;
	}

	// ---------------------------------------------------------------- company and terminal

	/** The company the login named (request value "bid"), as a number; 0 before a login. */
	public int getCompanyId() {
		try {
			return Integer.parseInt(companyId.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getCompanyCode() { return companyId; }

	/** True once a login named its company (the companies share the session table). */
	public boolean isMultiCompany() { return !isBlank(companyId); }

	public void setCompanyName(String name) { companyName = name == null ? "" : name; }

	/** The terminal of a terminal session (sessionType 2): the device, the session and its start. */
	public String getTerminalName() { return deviceName; }
	public String getTerminalSessionId() { return sessionId; }
	public String getTerminalSessionStart() { return loginTime; }

	public void setUserIdFailed(int userId) { failedUserId = userId; }
	public void setAttempts(int count) { attempts = count; }
	/** State 0 ends the login: the access check refuses a locked session (a new login clears it). */
	public void setLoginState(int state) { loginState = state; locked = state == 0; }
	public void setMethod(int method) { twofaMethod = method; }

	/** whether the installation's licence was found valid when this session's page was checked */
	public boolean licensed;

	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}
}
