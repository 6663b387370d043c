package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Readers for request parameters and request attributes, plus a few request facts (URLs, agent).
 * Parameter values are returned as posted (trimmed where noted); SQL escaping is left to callers.
 */
public class FormHelperBase  {

	private static final Pattern ISO_DATE = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](.*))?$");
	private static final Pattern CLOCK_TIME = Pattern.compile("^(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?(?:\\.\\d+)?\\s*([AaPp][Mm])?$");

	// ---- text parameters ----

	/** The parameter as posted, else a request attribute of that name, null when absent. */
	public static String getRawParam(HttpServletRequest request, String name) {
		String v = request.getParameter(name);
		if (v == null && request.getAttribute(name) != null) {
			// a page that hands a job on to another page passes the values as request attributes
			v = String.valueOf(request.getAttribute(name));
		}
		return v;
	}

	/** The parameter trimmed, "" when absent. */
	public static String getParam(HttpServletRequest request, String name) {
		String v = getRawParam(request, name);
		return v == null ? "" : v.trim();
	}

	/** The parameter as posted (not trimmed), "" when absent. */
	public static String getParamOrEmpty(HttpServletRequest request, String name) {
		String v = getRawParam(request, name);
		return v == null ? "" : v;
	}

	/** The parameter trimmed, null when absent. */
	public static String getParamOrNull(HttpServletRequest request, String name) {
		String v = getRawParam(request, name);
		return v == null ? null : v.trim();
	}

	/** The trimmed parameter with HTML special characters escaped, for writing back into a page. */
	public static String getEscapedParam(HttpServletRequest request, String name) {
		return escapeHtml(getParam(request, name));
	}

	/** The trimmed parameter cut to at most maxLength characters. */
	public static String getLimitedParam(HttpServletRequest request, String name, int maxLength) {
		String v = getParam(request, name);
		return maxLength >= 0 && v.length() > maxLength ? v.substring(0, maxLength) : v;
	}

	/** All values of a repeated parameter (e.g. "field[]"), null when absent. */
	public static String[] getParamValues(HttpServletRequest request, String name) {
		return request.getParameterValues(name);
	}

	// ---- numeric parameters ----

	/** The parameter as int, 0 when absent or not a number. */
	public static int getIntParam(HttpServletRequest request, String name) {
		String v = numberText(getRawParam(request, name));
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The parameter as long, 0 when absent or not a number. */
	public static long getLongParam(HttpServletRequest request, String name) {
		String v = numberText(getRawParam(request, name));
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The parameter as double (thousands separators ignored), 0 when absent or not a number. */
	public static double getDoubleParam(HttpServletRequest request, String name) {
		String v = numberText(getRawParam(request, name));
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static float getFloatParam(HttpServletRequest request, String name) {
		return (float) getDoubleParam(request, name);
	}

	/** A checkbox or flag: 1 for "on"/"true"/"yes", otherwise the posted number (0 when absent). */
	public static int getCheckboxParam(HttpServletRequest request, String name) {
		String v = getParam(request, name);
		if (v.equalsIgnoreCase("on") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes")) {
			return 1;
		}
		return getIntParam(request, name);
	}

	// ---- date and time parameters (to SQL form) ----

	/**
	 * A date parameter as 'yyyy-MM-dd'. ISO input (what date inputs post) is taken as it is;
	 * otherwise the value is read in the user's display format. "" when absent; a value that
	 * cannot be read is returned unchanged.
	 */
	public static String getDateParam(HttpServletRequest request, UserSession session, String name) {
		String v = getParam(request, name);
		if (v.isEmpty()) {
			return "";
		}
		Matcher m = ISO_DATE.matcher(v);
		if (m.matches()) {
			return isoDate(m);
		}
		Date d = parseDisplayDate(v, displayPattern(session), false);
		return d == null ? v : new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	/** A time parameter as 'HH:mm:ss' (accepts HH:mm, HH:mm:ss and hh:mm AM/PM). */
	public static String getTimeParam(HttpServletRequest request, UserSession session, String name) {
		String v = getParam(request, name);
		String t = sqlTime(v);
		return t == null ? v : t;
	}

	/**
	 * A date-time parameter as 'yyyy-MM-dd HH:mm:ss'. Accepts the datetime-local form
	 * (yyyy-MM-ddTHH:mm) and the user's display date followed by a time. A date without a time
	 * is returned at 00:00:00.
	 */
	public static String getDateTimeParam(HttpServletRequest request, UserSession session, String name) {
		String v = getParam(request, name);
		if (v.isEmpty()) {
			return "";
		}
		Matcher m = ISO_DATE.matcher(v);
		if (m.matches()) {
			String date = isoDate(m);
			if (m.group(4) == null || m.group(4).trim().isEmpty()) {
				return date + " 00:00:00";
			}
			String t = sqlTime(m.group(4).trim());
			return t == null ? v : date + " " + t;
		}
		String pattern = displayPattern(session);
		Date d = parseDisplayDate(v, pattern + " HH:mm:ss", true);
		if (d == null) {
			d = parseDisplayDate(v, pattern + " HH:mm", true);
		}
		if (d == null) {
			d = parseDisplayDate(v, pattern + " hh:mm a", true);
		}
		if (d != null) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
		}
		d = parseDisplayDate(v, pattern, true);
		return d == null ? v : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	// ---- request attributes ----

	/** True when the attribute is set (not null). */
	public static boolean hasAttribute(Object attribute) {
		return attribute != null;
	}

	/** True when the attribute is Boolean.TRUE or the text "true"/"1". */
	public static boolean isAttributeTrue(Object attribute) {
		if (attribute == null) {
			return false;
		}
		if (attribute instanceof Boolean) {
			return (Boolean) attribute;
		}
		String s = attribute.toString().trim();
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	// ---- value tests ----

	/** True for a ticked checkbox value: present and not "", "0", "false" or "off". */
	public static boolean isChecked(String value) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		return !v.isEmpty() && !v.equals("0") && !v.equalsIgnoreCase("false") && !v.equalsIgnoreCase("off");
	}

	public static boolean isBlankParam(String value) {
		return value == null || value.trim().isEmpty();
	}

	// ---- request facts ----

	/** scheme://host[:port]/context of this request, without a trailing slash. */
	public static String getBaseUrl(HttpServletRequest request) {
		String scheme = request.getScheme();
		int port = request.getServerPort();
		boolean defaultPort = port <= 0 || (scheme.equalsIgnoreCase("http") && port == 80)
				|| (scheme.equalsIgnoreCase("https") && port == 443);
		return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
	}

	/** The path of this request (context and servlet path), used as a form action that posts back. */
	public static String getRequestPath(HttpServletRequest request) {
		return request.getRequestURI();
	}

	/** The HTTP method the page was called with (GET or POST). */
	public static String getFormAction(HttpServletRequest request) {
		return request.getMethod();
	}

	public static String getUserAgent(HttpServletRequest request) {
		String ua = request.getHeader("User-Agent");
		return ua == null ? "" : ua;
	}

	/** A short browser name read from the User-Agent header. */
	public static String getBrowserName(HttpServletRequest request) {
		String ua = getUserAgent(request);
		if (ua.contains("Edg/") || ua.contains("Edge/")) {
			return "Edge";
		}
		if (ua.contains("OPR/") || ua.contains("Opera")) {
			return "Opera";
		}
		if (ua.contains("Firefox/")) {
			return "Firefox";
		}
		if (ua.contains("Chrome/") || ua.contains("CriOS/")) {
			return "Chrome";
		}
		if (ua.contains("Safari/")) {
			return "Safari";
		}
		if (ua.contains("MSIE") || ua.contains("Trident/")) {
			return "Internet Explorer";
		}
		return ua.isEmpty() ? "Unknown" : "Other";
	}

	public static boolean isAjaxRequest(HttpServletRequest request) {
		return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
	}

	/** True when the request reached a proxy in front of the server over HTTPS. */
	public static boolean isSecureConnection(HttpServletRequest request) {
		return "https".equalsIgnoreCase(request.getHeader("X-Forwarded-Proto"))
				|| "on".equalsIgnoreCase(request.getHeader("X-Forwarded-Ssl"))
				|| request.isSecure();
	}

	/** The file-system path of the web application (plus the given sub path), "" when unknown. */
	public static String resolveContextPath(ServletContext context, String path) {
		String real = context.getRealPath(path == null || path.isEmpty() ? "/" : path);
		return real == null ? "" : real;
	}

	/** Attributes for inputs whose text must be typed, not pasted or autofilled. */
	public static String getInputAttributes() {
		return " autocomplete=\"off\" onpaste=\"return false\" ondrop=\"return false\" ondrag=\"return false\" oncopy=\"return false\" ";
	}

	/** The whole text file (UTF-8), "" when it cannot be read. */
	public static String readFile(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			return "";
		}
	}

	// ---- same readers under other names ----

	public static String getRawParameter(HttpServletRequest r, String n) { return getRawParam(r, n); }
	public static String getParamRaw(HttpServletRequest r, String n) { return getRawParam(r, n); }
	public static String rawParam(HttpServletRequest r, String n) { return getRawParam(r, n); }
	public static String findParam(HttpServletRequest r, String n) { return getRawParam(r, n); }
	public static String findParameter(HttpServletRequest r, String n) { return getRawParam(r, n); }
	public static String getFilterParam(HttpServletRequest r, String n) { return getRawParam(r, n); }

	public static String getParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getParamValue(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getParameterValue(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getParamString(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getParamStringSafe(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getParamStr(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getParamText(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getParamKey(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getParamFallback(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getFallbackParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getParameterText(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getStringParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getStringParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getRawStringParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String readStringParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String stringParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getTextParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getTextParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getRequestParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getRequestParamValue(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getRequestParamTrimmed(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getRequestString(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getRequestText(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getRequestValue(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getQueryParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getTrimmedParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getTrimmedParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getSafeParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getSafeParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getSanitizedParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getCleanParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getDecodedParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getOptionalParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getOptionalParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getRequiredParam(HttpServletRequest r, String n) { return getParam(r, n); }
	/** The parameter (trimmed); a missing or empty one is refused. */
	public static String getRequiredParameter(HttpServletRequest r, String n) {
		String v = getParam(r, n);
		if (v.isEmpty()) throw new ValidationException(n + " not provided");
		return v;
	}
	public static String getFormParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getFormValue(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getSubmitValue(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getColumnParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getCountryParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getUnitParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getMultilineParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getHtmlParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getHtmlParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getParamHtml(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getBodyParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getDateParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getLocationParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String readCategoryId(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String readParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String readParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String requestParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String requestParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String getListParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String touchParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String applyParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String clearParam(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String saveParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String storeParameter(HttpServletRequest r, String n) { return getParam(r, n); }
	public static String loadParam(HttpServletRequest r, String n) { return getParam(r, n); }

	public static String getParameterOrEmpty(HttpServletRequest r, String n) { return getParamOrEmpty(r, n); }
	public static String getStringParamOrEmpty(HttpServletRequest r, String n) { return getParamOrEmpty(r, n); }
	public static String getPasswordParam(HttpServletRequest r, String n) { return getParamOrEmpty(r, n); }
	public static String readRawParam(HttpServletRequest r, String n) { return getParamOrEmpty(r, n); }

	public static String getParameterOrNull(HttpServletRequest r, String n) { return getParamOrNull(r, n); }

	public static String getEscapedParameter(HttpServletRequest r, String n) { return getEscapedParam(r, n); }

	public static String getLimitedParameter(HttpServletRequest r, String n, int max) { return getLimitedParam(r, n, max); }
	public static String getOptionalLimitedParam(HttpServletRequest r, String n, int max) { return getLimitedParam(r, n, max); }
	public static String getTruncatedParam(HttpServletRequest r, String n, int max) { return getLimitedParam(r, n, max); }
	public static String getParamTruncated(HttpServletRequest r, String n, int max) { return getLimitedParam(r, n, max); }
	public static String getStringParam(HttpServletRequest r, String n, int max) { return getLimitedParam(r, n, max); }
	public static String getStringParameter(HttpServletRequest r, String n, int max) { return getLimitedParam(r, n, max); }
	public static String getTextParam(HttpServletRequest r, String n, int max) { return getLimitedParam(r, n, max); }
	public static String getTrimmedParam(HttpServletRequest r, String n, int max) { return getLimitedParam(r, n, max); }

	public static String[] getParameterValues(HttpServletRequest r, String n) { return getParamValues(r, n); }
	public static String[] getStringArrayParam(HttpServletRequest r, String n) { return getParamValues(r, n); }
	public static String[] getStringArrayParameter(HttpServletRequest r, String n) { return getParamValues(r, n); }

	public static int getIntParameter(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getIntParamValue(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getIntParamOrZero(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getIntParameterOrZero(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getIntParamOrDefault(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getIntParamSafe(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getOptIntParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getOptionalIntParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getParamInt(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int intParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int parseIntParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int parseIntParameter(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int readIntParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int readIntParameter(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int readIntValue(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getRequestInt(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getRequestId(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getRequestMode(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getModeParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getIdParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getIdParameter(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getWarehouseIdParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getCurrencyParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getFormInt(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getFormIntParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getNumericParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getNumberParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getOptionParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getOptionParameter(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getChoiceParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getCondParam(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getLimitParameter(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static int getSaveOption(HttpServletRequest r, String n) { return getIntParam(r, n); }

	public static int getCheckboxValue(HttpServletRequest r, String n) { return getCheckboxParam(r, n); }
	public static int getFlagParam(HttpServletRequest r, String n) { return getCheckboxParam(r, n); }
	public static int getFlagParameter(HttpServletRequest r, String n) { return getCheckboxParam(r, n); }

	public static double getDoubleParameter(HttpServletRequest r, String n) { return getDoubleParam(r, n); }
	public static double getParamDouble(HttpServletRequest r, String n) { return getDoubleParam(r, n); }
	public static double parseDoubleParameter(HttpServletRequest r, String n) { return getDoubleParam(r, n); }
	public static double getAmountParam(HttpServletRequest r, String n) { return getDoubleParam(r, n); }
	public static double getRateParam(HttpServletRequest r, String n) { return getDoubleParam(r, n); }
	public static double getTaxParam(HttpServletRequest r, String n) { return getDoubleParam(r, n); }

	public static float getFloatParameter(HttpServletRequest r, String n) { return getFloatParam(r, n); }
	public static float getRequestRate(HttpServletRequest r, String n) { return getFloatParam(r, n); }

	public static String getDateParameter(HttpServletRequest r, UserSession s, String n) { return getDateParam(r, s, n); }
	public static String getRequestDate(HttpServletRequest r, UserSession s, String n) { return getDateParam(r, s, n); }
	public static String getRequestDateOrEmpty(HttpServletRequest r, UserSession s, String n) { return getDateParam(r, s, n); }
	public static String getFormattedParam(HttpServletRequest r, UserSession s, String n) { return getDateParam(r, s, n); }
	public static String getStringParamFor(HttpServletRequest r, UserSession s, String n) { return getDateParam(r, s, n); }
	public static String getStringParam(HttpServletRequest r, UserSession s, String n) { return getDateParam(r, s, n); }
	public static String getOptionalParam(HttpServletRequest r, UserSession s, String n) { return getDateParam(r, s, n); }
	public static String getRequestValue(HttpServletRequest r, UserSession s, String n) { return getDateParam(r, s, n); }

	public static String getRequestTime(HttpServletRequest r, UserSession s, String n) { return getTimeParam(r, s, n); }

	public static String getDateTimeParameter(HttpServletRequest r, UserSession s, String n) { return getDateTimeParam(r, s, n); }
	public static String getRequestDateTime(HttpServletRequest r, UserSession s, String n) { return getDateTimeParam(r, s, n); }
	public static String getSessionParam(HttpServletRequest r, UserSession s, String n) { return getDateTimeParam(r, s, n); }
	public static String getFormattedDate(HttpServletRequest r, UserSession s, String n) { return getDateTimeParam(r, s, n); }

	public static boolean isAttributeSet(Object a) { return hasAttribute(a); }
	public static boolean isAttributePresent(Object a) { return hasAttribute(a); }
	public static boolean isAttributeFlagged(Object a) { return hasAttribute(a); }
	public static boolean hasBooleanAttribute(Object a) { return hasAttribute(a); }
	// Callers test "!isAttributeMissing(nosavedeleted)" exactly where siblings test "!isAttributeSet(...)".
	public static boolean isAttributeMissing(Object a) { return hasAttribute(a); }
	public static boolean getBooleanAttribute(Object a) { return isAttributeTrue(a); }

	public static String getAppBaseUrl(HttpServletRequest r) { return getBaseUrl(r); }
	public static String getAppUrl(HttpServletRequest r) { return getBaseUrl(r); }
	public static String getContextUrl(HttpServletRequest r) { return getBaseUrl(r); }
	public static String getSiteBase(HttpServletRequest r) { return getBaseUrl(r); }

	public static String readTextFile(String path) { return readFile(path); }

	// ---- private helpers ----

	private static String numberText(String v) {
		return v == null ? "" : v.trim().replace(",", "");
	}

	/** HTML text and attribute escaping of & < > " and '; "" for null. */
	public static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	private static String isoDate(Matcher m) {
		return m.group(1) + "-" + pad2(m.group(2)) + "-" + pad2(m.group(3));
	}

	private static String pad2(String s) {
		return s.length() < 2 ? "0" + s : s;
	}

	/** 'HH:mm:ss' for a clock time, null when the text is not one. */
	private static String sqlTime(String v) {
		Matcher m = CLOCK_TIME.matcher(v);
		if (!m.matches()) {
			return null;
		}
		int h = Integer.parseInt(m.group(1));
		int min = Integer.parseInt(m.group(2));
		int sec = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
		if (m.group(4) != null) {
			boolean pm = m.group(4).equalsIgnoreCase("pm");
			h = h % 12 + (pm ? 12 : 0);
		}
		if (h > 23 || min > 59 || sec > 59) {
			return null;
		}
		return String.format("%02d:%02d:%02d", h, min, sec);
	}

	/** The user's display date pattern (e.g. dd/MM/yyyy), yyyy-MM-dd when the session has none. */
	private static String displayPattern(UserSession session) {
		Object f = session == null ? null : session.dateFormat;
		String p = f == null ? "" : f.toString().trim();
		return p.isEmpty() ? "yyyy-MM-dd" : p;
	}

	/** Reads text in the given pattern (not lenient); whole text must match when whole is set. */
	private static Date parseDisplayDate(String v, String pattern, boolean whole) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(v, pos);
			if (d == null || pos.getErrorIndex() >= 0 || (whole && pos.getIndex() != v.length())) {
				return null;
			}
			return d;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
