package unnamed;

import static unnamed.ApplicationHelper.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;

/**
 * Text, number and date helpers shared by the pages: emptiness and equality tests, list and
 * separator handling, number parsing and formatting, escaping, and today's date in SQL form.
 * Dates are exchanged as 'yyyy-MM-dd' / 'yyyy-MM-dd HH:mm:ss' (UTC unless a zone is given).
 */
public class CountryFieldBase extends FormHelperBase {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final Pattern NUMERIC = Pattern.compile("^[-+]?\\d+(\\.\\d+)?$");
	private static final Pattern PHONE = Pattern.compile("^\\+?\\d{7,15}$");
	private static final DateTimeFormatter SQL_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter SQL_DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter SQL_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

	// ---- empty / present ----

	/** True for null or text that is only blanks. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** True for a non-null, non-blank text. */
	public static boolean isPresent(String s) {
		return !isEmpty(s);
	}

	/** True for a non-null value whose text is not blank (request attributes, query values). */
	public static boolean isPresent(Object o) {
		return o != null && !o.toString().trim().isEmpty();
	}

	/** True for a number that was not given: 0 (or NaN). */
	public static boolean isMissing(double v) {
		return v == 0 || Double.isNaN(v);
	}

	public static boolean isMissing(int v) {
		return v == 0;
	}

	public static boolean isBlank(String s) { return isEmpty(s); }
	public static boolean isBlankValue(String s) { return isEmpty(s); }
	public static boolean isEmptyStr(String s) { return isEmpty(s); }
	public static boolean isEmptyString(String s) { return isEmpty(s); }
	public static boolean isEmptyValue(String s) { return isEmpty(s); }
	public static boolean isNullOrEmpty(String s) { return isEmpty(s); }
	public static boolean isMissing(String s) { return isEmpty(s); }
	public static boolean isIpLookup(String coords) { return isEmpty(coords); }

	public static boolean hasValue(String s) { return isPresent(s); }
	public static boolean hasValue(Object o) { return isPresent(o); }
	public static boolean hasText(String s) { return isPresent(s); }
	public static boolean hasContent(String s) { return isPresent(s); }
	public static boolean hasLength(String s) { return isPresent(s); }
	public static boolean isNotEmpty(String s) { return isPresent(s); }
	public static boolean isNonEmpty(String s) { return isPresent(s); }
	public static boolean isNotBlank(String s) { return isPresent(s); }
	public static boolean isNonBlank(String s) { return isPresent(s); }
	public static boolean notEmpty(String s) { return isPresent(s); }
	public static boolean isFilled(String s) { return isPresent(s); }
	public static boolean isValid(String s) { return isPresent(s); }
	public static boolean isSet(String s) { return isPresent(s); }
	public static boolean isSet(Object o) { return isPresent(o); }
	public static boolean isSelected(String s) { return isPresent(s); }
	public static boolean isNotNull(Object o) { return o != null; }

	public static boolean isEmpty(int v) { return isMissing(v); }
	public static boolean isEmpty(double v) { return isMissing(v); }
	public static boolean isEmptyValue(int v) { return isMissing(v); }
	public static boolean isEmptyValue(double v) { return isMissing(v); }
	public static boolean isEmptyNumber(double v) { return isMissing(v); }
	public static boolean isMissingNumber(double v) { return isMissing(v); }
	public static boolean isMissingNumber(int v) { return isMissing(v); }
	public static boolean isMissingId(int v) { return isMissing(v); }
	public static boolean isNotProvided(double v) { return isMissing(v); }
	public static boolean isNotProvided(int v) { return isMissing(v); }
	public static boolean isNullValue(int v) { return isMissing(v); }
	public static boolean isNullValue(double v) { return isMissing(v); }
	public static boolean isNullOrZero(int v) { return isMissing(v); }
	public static boolean isUnset(int v) { return isMissing(v); }
	public static boolean isUnset(double v) { return isMissing(v); }
	public static boolean isZero(double v) { return isMissing(v); }
	public static boolean isZeroOrNull(double v) { return isMissing(v); }
	public static boolean isZeroOrNull(int v) { return isMissing(v); }
	public static boolean isInvalidNumber(double v) { return isMissing(v) || Double.isInfinite(v); }
	public static boolean isSet(int v) { return !isMissing(v); }
	public static boolean isSet(double v) { return !isMissing(v); }
	public static boolean isPresent(int v) { return !isMissing(v); }

	/** True for an id below 1 (not given or not valid). */
	public static boolean isInvalidId(int id) {
		return id <= 0;
	}

	public static boolean isValidId(int id) { return !isInvalidId(id); }
	public static boolean isNonPositive(double v) { return v <= 0 || Double.isNaN(v); }

	/** True when the text is a whole number above 0. */
	public static boolean isValidId(String s) {
		return isPresent(s) && s.trim().matches("\\d+") && parseInt(s) > 0;
	}

	public static boolean isPositiveId(String s) { return isValidId(s); }

	/** True when the text is a plain number (optional sign and decimals, no grouping). */
	public static boolean isNumeric(String s) {
		return s != null && NUMERIC.matcher(s.trim()).matches();
	}

	public static boolean isValidNumber(String s) { return isNumeric(s); }

	/** True when the text is a number other than 0 (grouping commas allowed). */
	public static boolean isValidAmount(String s) {
		return s != null && isNumeric(s.replace(",", "")) && parseDouble(s) != 0;
	}

	/** Digits only (an optional leading +), 7 to 15 of them, after dropping blanks, dashes and brackets. */
	public static boolean isValidMobile(String s) {
		return s != null && PHONE.matcher(s.replaceAll("[\\s\\-()]", "")).matches();
	}

	public static boolean isValidPhone(String s) { return isValidMobile(s); }

	/** True when the list of location ids names exactly one location. */
	public static boolean isSingleLocation(String ids) {
		return isPresent(ids) && cleanList(ids, ',').indexOf(',') < 0;
	}

	/** True when the text holds the '-' that separates two ids (e.g. category-subcategory). */
	public static boolean hasSeparator(String s) {
		return s != null && s.contains("-");
	}

	// ---- true / false ----

	/** True for Boolean.TRUE, a non-zero number, or the texts true/1/on/yes/y/checked. */
	public static boolean isTrue(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		String s = v.toString().trim();
		return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on") || s.equalsIgnoreCase("yes")
				|| s.equalsIgnoreCase("y") || s.equalsIgnoreCase("checked");
	}

	public static boolean isTrue(String v) { return isTrue((Object) v); }
	public static boolean isTrueValue(Object v) { return isTrue(v); }
	public static boolean isTrueValue(String v) { return isTrue((Object) v); }
	public static boolean isTrueObject(Object v) { return isTrue(v); }
	public static boolean isFlagSet(Object v) { return isTrue(v); }
	public static boolean isFlagSet(String v) { return isTrue((Object) v); }
	public static boolean asBoolean(Object v) { return isTrue(v); }
	public static boolean toBoolean(Object v) { return isTrue(v); }

	/** "true" or "false", for script output. */
	public static String boolToString(boolean b) {
		return b ? "true" : "false";
	}

	public static String jsBoolean(boolean b) { return boolToString(b); }

	// ---- equality ----

	/** Null-safe comparison of two texts, blanks around them ignored. */
	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : b != null && a.trim().equals(b.trim());
	}

	/** Like isEqual, but letter case is ignored. */
	public static boolean isSameText(String a, String b) {
		return a == null ? b == null : b != null && a.trim().equalsIgnoreCase(b.trim());
	}

	/** True when the int equals the number written in the text (e.g. id 0 vs "0"). */
	public static boolean valueEquals(int v, String s) {
		return s != null && String.valueOf(v).equals(s.trim());
	}

	/** True when the text is blank or equals the given constant (e.g. "UTC_DATE()" or a placeholder). */
	public static boolean equalsOrBlank(String s, String constant) {
		return isEmpty(s) || isEqual(s, constant);
	}

	public static boolean isEqualTo(String a, String b) { return isEqual(a, b); }
	public static boolean equalsValue(String a, String b) { return isEqual(a, b); }
	public static boolean isSameValue(String a, String b) { return isEqual(a, b); }
	public static boolean valueEquals(String a, String b) { return isEqual(a, b); }
	public static boolean matchesValue(String a, String b) { return isEqual(a, b); }
	public static boolean matchesConstant(String a, String b) { return isEqual(a, b); }
	public static boolean hasValue(String a, String b) { return isEqual(a, b); }
	public static boolean isNotEmpty(String a, String b) { return isEqual(a, b); }
	public static boolean isSelected(String a, String b) { return isEqual(a, b); }
	public static boolean isCountrySelected(String selected, String code) { return isSameText(selected, code); }
	public static boolean textEquals(String a, String b) { return isSameText(a, b); }
	public static boolean sameText(String a, String b) { return isSameText(a, b); }
	public static boolean matches(String a, String b) { return isSameText(a, b); }
	public static boolean matchesIgnoreCase(String a, String b) { return isSameText(a, b); }
	public static boolean matchesAccess(String id, String list) { return containsId(list, id); }
	public static boolean isType(String a, String b) { return isSameText(a, b); }
	public static boolean isTypeOf(String a, String b) { return isSameText(a, b); }
	public static boolean equalsIntValue(int v, String s) { return valueEquals(v, s); }
	public static boolean isDefaultCustomer(int v, String s) { return valueEquals(v, s); }
	public static boolean isTypeMatch(int v, String s) { return valueEquals(v, s); }
	public static boolean matchesId(int v, String s) { return valueEquals(v, s); }
	public static boolean matchesIdType(int v, String s) { return valueEquals(v, s); }
	public static boolean matchesZero(int v, String s) { return valueEquals(v, s); }
	public static boolean isWalkin(int v, String s) { return valueEquals(v, s); }
	public static boolean isDefaultValue(String s, String constant) { return equalsOrBlank(s, constant); }
	public static boolean isPlaceholder(String s, String placeholder) { return equalsOrBlank(s, placeholder); }

	/** Null-safe, case-insensitive "contains". */
	public static boolean containsIgnoreCase(String s, String part) {
		return s != null && part != null && s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	/** True when one of the items has the same text as the value (blanks around ignored). */
	public static boolean containsValue(Object value, Object[] items) {
		if (value == null || items == null) {
			return false;
		}
		String v = value.toString().trim();
		for (Object o : items) {
			if (o != null && o.toString().trim().equals(v)) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsValue(String value, Object[] items) { return containsValue((Object) value, items); }
	public static boolean listContains(String value, Object[] items) { return containsValue((Object) value, items); }

	// ---- counts ----

	/** Number of entries, 0 for null. */
	public static int count(Object[] items) {
		return items == null ? 0 : items.length;
	}

	/** Length of the text, 0 for null. */
	public static int lengthOf(String s) {
		return s == null ? 0 : s.length();
	}

	public static int arrayLength(String[] a) { return count(a); }
	public static int columnCount(String[] a) { return count(a); }
	public static int count(String[] a) { return count((Object[]) a); }
	public static int countArray(String[] a) { return count(a); }
	public static int countColumns(String[] a) { return count(a); }
	public static int countDates(String[] a) { return count(a); }
	public static int countElements(String[] a) { return count(a); }
	public static int countEntries(String[] a) { return count(a); }
	public static int countFields(String[] a) { return count(a); }
	public static int countItems(String[] a) { return count(a); }
	public static int countOf(String[] a) { return count(a); }
	public static int countPeriods(String[] a) { return count(a); }
	public static int countRows(String[] a) { return count(a); }
	public static int countTokens(String[] a) { return count(a); }
	public static int countValues(String[] a) { return count(a); }
	public static int fieldCount(String[] a) { return count(a); }
	public static int getArrayLength(String[] a) { return count(a); }
	public static int getFieldCount(String[] a) { return count(a); }
	public static int getLength(String[] a) { return count(a); }
	public static int getLength(String[][] a) { return count(a); }
	public static int length(String[] a) { return count(a); }
	public static int lengthOf(String[] a) { return count(a); }

	public static void countRecords(UserSession s, DbConnection db, QueryParts q, String sql) { countTotalRows(s, db, q, sql); }

	// ---- trimming and cleaning ----

	/** The text trimmed, "" for null. */
	public static String trimValue(String s) {
		return s == null ? "" : s.trim();
	}

	public static String clean(String s) { return trimValue(s); }
	public static String cleanId(String s) { return trimValue(s); }
	public static String cleanToken(String s) { return trimValue(s); }
	public static String cleanValue(String s) { return trimValue(s); }
	public static String normalizeKey(String s) { return trimValue(s); }
	public static String toSafeString(String s) { return trimValue(s); }
	public static String formatTitle(String s) { return trimValue(s); }

	/** The trimmed text, or null when it is blank (for nullable columns). */
	public static String trimToNull(String s) {
		return isEmpty(s) ? null : s.trim();
	}

	/** Trimmed and upper-cased, "" for null (field and type names). */
	public static String normalizeType(String s) {
		return trimValue(s).toUpperCase(Locale.ROOT);
	}

	public static String normalize(String s) { return normalizeType(s); }
	public static String normalizeCase(String s) { return normalizeType(s); }

	/** Trimmed with inner runs of blanks made single. */
	public static String makeFullName(String s) {
		return trimValue(s).replaceAll("\\s+", " ");
	}

	/** Line ends made "\n" ("\r\n" and "\r"), "" for null. */
	public static String normalizeLines(String s) {
		return s == null ? "" : s.replace("\r\n", "\n").replace('\r', '\n');
	}

	public static String normalizeItems(String s) { return normalizeLines(s); }

	/** SMS text: line ends made "\n", outer blanks removed. */
	public static String normalizeBody(String s) {
		return normalizeLines(s).trim();
	}

	/** The text cut to at most max characters, "" for null. */
	public static String truncate(String s, int max) {
		return substring(s, 0, max);
	}

	/** Characters from start (inclusive) to end (exclusive), both kept inside the text; "" for null. */
	public static String substring(String s, int start, int end) {
		if (s == null) {
			return "";
		}
		int b = Math.max(0, Math.min(start, s.length()));
		int e = Math.max(b, Math.min(end, s.length()));
		return s.substring(b, e);
	}

	public static String truncate(String s, int start, int end) { return substring(s, start, end); }
	public static String substr(String s, int start, int end) { return substring(s, start, end); }

	/** The text after the first c, "" when there is none (or for null). */
	public static String afterFirst(String s, char c) {
		int i = s == null ? -1 : s.indexOf(c);
		return i < 0 ? "" : s.substring(i + 1);
	}

	/** The text after the last c, the whole text when there is none. */
	public static String afterLast(String s, char c) {
		return s == null ? "" : s.substring(s.lastIndexOf(c) + 1);
	}

	/** Drops one trailing c (e.g. the comma after the last item of a built list); "" for null. */
	public static String removeTrailing(String s, char c) {
		if (s == null) {
			return "";
		}
		return !s.isEmpty() && s.charAt(s.length() - 1) == c ? s.substring(0, s.length() - 1) : s;
	}

	public static String removeLastChar(String s, char c) { return removeTrailing(s, c); }
	public static String removeTrailingChar(String s, char c) { return removeTrailing(s, c); }
	public static String removeTrailingComma(String s, char c) { return removeTrailing(s, c); }
	public static String stripTrailing(String s, char c) { return removeTrailing(s, c); }
	public static String stripTrailingChar(String s, char c) { return removeTrailing(s, c); }
	public static String trimTrailing(String s, char c) { return removeTrailing(s, c); }
	public static String trimTrailingChar(String s, char c) { return removeTrailing(s, c); }
	public static String trimTrailingSeparator(String s, char c) { return removeTrailing(s, c); }

	/** Removes every c (and blank) at both ends of the text; "" for null. */
	public static String trimChar(String s, char c) {
		if (s == null) {
			return "";
		}
		int b = 0;
		int e = s.length();
		while (b < e && (s.charAt(b) == c || Character.isWhitespace(s.charAt(b)))) {
			b++;
		}
		while (e > b && (s.charAt(e - 1) == c || Character.isWhitespace(s.charAt(e - 1)))) {
			e--;
		}
		return s.substring(b, e);
	}

	public static String trimDelimiter(String s, char c) { return trimChar(s, c); }
	public static String trimSeparator(String s, char c) { return trimChar(s, c); }
	public static String trimSeparators(String s, char c) { return trimChar(s, c); }
	public static String stripChar(String s, char c) { return trimChar(s, c); }
	public static String stripComma(String s, char c) { return trimChar(s, c); }
	public static String stripSeparator(String s, char c) { return trimChar(s, c); }
	public static String replaceChar(String s, char c) { return trimChar(s, c); }
	public static String replaceChars(String s, char c) { return trimChar(s, c); }

	/** The list with its entries trimmed and empty entries dropped, joined again by c. */
	public static String cleanList(String s, char c) {
		StringBuilder sb = new StringBuilder();
		for (String part : split(String.valueOf(c), s)) {
			String p = part.trim();
			if (!p.isEmpty()) {
				if (sb.length() > 0) {
					sb.append(c);
				}
				sb.append(p);
			}
		}
		return sb.toString();
	}

	public static String compactList(String s, char c) { return cleanList(s, c); }
	public static String normalizeList(String s, char c) { return cleanList(s, c); }
	public static String normalizeSeparator(String s, char c) { return cleanList(s, c); }
	public static String joinList(String s, char c) { return cleanList(s, c); }

	/** A list of whole numbers for an SQL "in (...)": non-numeric entries dropped, "0" when none is left. */
	public static String toIdList(String s, char c) {
		StringBuilder sb = new StringBuilder();
		for (String part : split(String.valueOf(c), s)) {
			String p = part.trim();
			if (p.matches("-?\\d+")) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(p);
			}
		}
		return sb.length() == 0 ? "0" : sb.toString();
	}

	/** Control characters (line ends, tabs ...) replaced by the given character. */
	public static String replaceControlChars(String s, char with) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			sb.append(Character.isISOControl(ch) ? with : ch);
		}
		return sb.toString();
	}

	/** Every occurrence of find in the text replaced (literally, not as a pattern); "" for null text. */
	public static String replaceAll(String find, String with, String s) {
		return s == null ? "" : find == null || find.isEmpty() ? s : s.replace(find, with == null ? "" : with);
	}

	public static String replaceText(String find, String with, String s) { return replaceAll(find, with, s); }
	public static String replaceChars(String find, String with, String s) { return replaceAll(find, with, s); }

	/** replaceAll for a builder: the builder's text with each find replaced. */
	public static String replaceAll(StringBuilder sb, String find, String with) {
		return replaceAll(find, with, sb == null ? null : sb.toString());
	}

	/** Each of the given texts replaced by with. */
	public static String replaceAllChars(String[] finds, String with, String s) {
		String r = s == null ? "" : s;
		if (finds != null) {
			for (String f : finds) {
				r = replaceAll(f, with, r);
			}
		}
		return r;
	}

	/** A file name with every character other than letters, digits, '.', '-' and '_' replaced. */
	public static String sanitizeFileName(String name, String with) {
		return trimValue(name).replaceAll("[^A-Za-z0-9._-]", with == null ? "" : with);
	}

	// ---- split and join ----

	/** The text split at each separator (taken literally), separator first as the callers write it: split(",", text); an empty array for null. */
	public static String[] split(String separator, String s) {
		if (s == null) {
			return new String[0];
		}
		return s.split(Pattern.quote(separator));
	}

	public static String[] splitBy(String separator, String s) {
		return split(separator, s);
	}

	public static String[] splitCsv(String separator, String s) { return splitBy(separator, s); }
	public static String[] splitLines(String separator, String s) { return splitBy(separator, s); }
	public static String[] splitList(String separator, String s) { return splitBy(separator, s); }
	public static String[] splitString(String separator, String s) { return splitBy(separator, s); }
	public static String[] splitText(String separator, String s) { return splitBy(separator, s); }
	public static String[] splitUnderscore(String separator, String s) { return splitBy(separator, s); }
	public static String[] splitValues(String separator, String s) { return splitBy(separator, s); }
	public static String[] splitValues(String s, char separator) { return split(String.valueOf(separator), s); }

	/** The values joined by the separator, "" for null. */
	public static String join(String separator, String[] values) {
		return values == null ? "" : String.join(separator, values);
	}

	public static String joinValues(String separator, String[] values) { return join(separator, values); }

	// ---- number parsing ----

	/** The text as a number: blanks and grouping commas ignored, 0 when it is not one. */
	public static double parseDouble(String s) {
		if (s == null) {
			return 0;
		}
		try {
			double d = Double.parseDouble(s.trim().replace(",", "").replace("%", ""));
			return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The text as a whole number ("12.0" gives 12), 0 when it is not one. */
	public static int parseInt(String s) {
		if (s == null) {
			return 0;
		}
		String v = s.trim().replace(",", "");
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return (int) parseDouble(v);
		}
	}

	public static double parseAmount(String s) { return parseDouble(s); }
	public static double parseDoubleSafe(String s) { return parseDouble(s); }
	public static double parseDoubleValue(String s) { return parseDouble(s); }
	public static double parsePrice(String s) { return parseDouble(s); }
	public static double parseQuantity(String s) { return parseDouble(s); }
	public static double parseRate(String s) { return parseDouble(s); }
	public static double toDouble(String s) { return parseDouble(s); }
	public static float parseFloatValue(String s) { return (float) parseDouble(s); }
	public static int parseId(String s) { return parseInt(s); }
	public static int parseIntOrZero(String s) { return parseInt(s); }
	public static int parseIntSafe(String s) { return parseInt(s); }
	public static int parseIntValue(String s) { return parseInt(s); }
	public static int parseCustomerId(String s) { return parseInt(s); }
	public static int parseStockId(String s) { return parseInt(s); }
	public static int parseTwofaOption(String s) { return parseInt(s); }
	public static int parseCurrencyIndex(String s) { return parseInt(s); }
	public static int toInt(String s) { return parseInt(s); }
	public static int toId(String s) { return parseInt(s); }
	public static int toIdOrZero(String s) { return parseInt(s); }
	public static int toIntId(String s) { return parseInt(s); }
	public static int toStockId(String s) { return parseInt(s); }

	/** Index 0..6 (Monday first) of a stored week day: a number, or a day name such as "Mon"/"Thur". */
	public static int dayIndex(String day) {
		String d = trimValue(day);
		if (d.matches("\\d+")) {
			return Math.min(6, Math.max(0, Integer.parseInt(d)));
		}
		String[] names = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
		String l = d.toLowerCase(Locale.ROOT);
		for (int i = 0; i < names.length; i++) {
			if (l.startsWith(names[i])) {
				return i;
			}
		}
		return 0;
	}

	public static int parseDayIndex(String day) { return dayIndex(day); }
	public static int getDayIndex(String day) { return dayIndex(day); }

	// ---- number values ----

	/** The number itself, 0 for NaN or infinity. */
	public static double normalize(double v) {
		return Double.isNaN(v) || Double.isInfinite(v) ? 0 : v;
	}

	public static double asDouble(double v) { return normalize(v); }
	public static double normalizeQty(double v) { return normalize(v); }

	/** Rounded half-up to the given number of decimals. */
	public static double roundTo(double v, int places) {
		double n = normalize(v);
		return BigDecimal.valueOf(n).setScale(Math.max(0, places), RoundingMode.HALF_UP).doubleValue();
	}

	public static double roundAmount(double v) { return roundTo(v, 2); }
	public static double roundQuantity(double v) { return roundTo(v, 3); }

	// ---- number formatting ----

	/** Grouped thousands and exactly the given number of decimals, e.g. 1,234.50. */
	public static String formatDecimal(double v, int places) {
		return decimalFormat("#,##0", Math.max(0, places), false).format(roundTo(v, places));
	}

	/** Grouped thousands, up to two decimals and none for whole numbers (counts, quantities): 1,234 / 2.5. */
	public static String formatCount(double v) {
		return decimalFormat("#,##0", 2, true).format(roundTo(v, 2));
	}

	/** Exactly the given number of decimals without grouping, e.g. 1234.50. */
	public static String formatFixed(double v, int places) {
		return decimalFormat("0", Math.max(0, places), false).format(roundTo(v, places));
	}

	/** A whole number with grouped thousands. */
	public static String formatCount(int v) {
		return decimalFormat("#,##0", 0, false).format(v);
	}

	/** A money amount: grouped thousands and 2 decimals. */
	public static String formatMoney(double v) {
		return formatDecimal(v, 2);
	}

	/** Symbol (or currency name) before the money amount: "USD 1,234.50"; just the amount when blank. */
	public static String formatCurrency(double v, String currency) {
		return isEmpty(currency) ? formatMoney(v) : currency.trim() + " " + formatMoney(v);
	}

	/** The number with two decimals, then the unit or sign (e.g. "%", "Kg"). */
	public static String formatPercent(double v, String suffix) {
		return formatDecimal(v, 2) + (suffix == null ? "" : suffix);
	}

	/** A quantity and its measure: "12 Kg". */
	public static String formatValue(double quantity, String measure) {
		return isEmpty(measure) ? formatCount(quantity) : formatCount(quantity) + " " + measure.trim();
	}

	public static String formatNumber(double v) { return formatMoney(v); }
	public static String formatNumber(int v) { return formatCount(v); }
	public static String formatNumber(double v, int places) { return formatDecimal(v, places); }
	public static String formatAmount(double v) { return formatMoney(v); }
	public static String formatAmount(int v) { return formatCount(v); }
	public static String formatAmount(double v, int places) { return formatDecimal(v, places); }
	public static String formatAmount(String v) { return formatMoney(parseDouble(v)); }
	public static String formatAmount(double v, String currency) { return formatCurrency(v, currency); }
	public static String formatMoney(double v, int places) { return formatDecimal(v, places); }
	public static String formatCurrency(double v) { return formatMoney(v); }
	public static String formatValue(double v) { return formatMoney(v); }
	public static String formatDecimal(double v) { return formatMoney(v); }
	public static String formatDecimal(float v, int places) { return formatDecimal((double) v, places); }
	public static String formatDecimalText(String v, int places) { return formatDecimal(parseDouble(v), places); }
	public static String formatNumberText(String v) { return formatMoney(parseDouble(v)); }
	public static String formatQuantityOptionsAmount(double v, int places) { return formatDecimal(v, places); }
	public static String formatDouble(double v) { return formatCount(v); }
	public static String formatDouble(double v, int places) { return formatFixed(v, places); }
	public static String formatTotal(double v) { return formatCount(v); }
	public static String formatRawAmount(double v) { return formatCount(v); }
	public static String formatPoints(double v) { return formatCount(v); }
	public static String formatQuantity(double v) { return formatCount(v); }
	public static String formatQuantity(int v) { return formatCount(v); }
	public static String toDisplayString(double v) { return formatCount(v); }
	public static String formatQuantity(double v, String measure) { return formatValue(v, measure); }
	public static String formatQuantity(float v, String measure) { return formatValue(v, measure); }
	public static String formatQuantity(String v, String measure) { return formatValue(parseDouble(v), measure); }
	public static String formatQuantity(String v) { return formatCount(parseDouble(v)); }
	public static String formatQuantity(float v, int places) { return formatDecimal(v, places); }
	public static String formatDecimal(String v, int places) { return formatDecimal(parseDouble(v), places); }
	public static String formatAmount(String v, int places) { return formatDecimal(parseDouble(v), places); }
	public static String formatAmount(String v, String currency) { return formatCurrency(parseDouble(v), currency); }
	public static String formatAmount(double v, UserSession s) { return formatDecimal(v, s == null ? 2 : s.decimalPlaces); }
	public static double roundAmount(String v) { return roundAmount(parseDouble(v)); }
	public static double roundAmount(double v, int places) { return roundTo(v, places); }

	/** A quantity with the given decimals, then its measure: "12.50 Kg". */
	public static String formatQuantity(double v, int places, String measure) {
		return isEmpty(measure) ? formatDecimal(v, places) : formatDecimal(v, places) + " " + measure.trim();
	}

	/** A number text without trailing decimal zeros: "12.500" gives "12.5", "3.000" gives "3". */
	public static String trimNumber(String s) {
		String v = trimValue(s);
		if (!isNumeric(v)) {
			return v;
		}
		return new BigDecimal(v).stripTrailingZeros().toPlainString();
	}

	/** The amount in English words: "One Thousand Two Hundred and Five" plus " and 50/100" for cents. */
	public static String amountInWords(String amount) {
		double v = Math.abs(roundTo(parseDouble(amount), 2));
		long whole = (long) v;
		int cents = (int) Math.round((v - whole) * 100);
		if (cents == 100) {
			whole++;
			cents = 0;
		}
		String words = whole == 0 ? "Zero" : numberWords(whole);
		return cents == 0 ? words : words + " and " + cents + "/100";
	}

	public static String amountToWords(String amount) { return amountInWords(amount); }
	public static String amountToWords(double amount) { return amountInWords(BigDecimal.valueOf(amount).toPlainString()); }

	// ---- escaping ----

	// escapeHtml is FormHelperBase's
	public static String escapeAttr(String s) { return escapeHtml(s); }
	public static String escapeText(String s) { return escapeHtml(s); }
	public static String escapeValue(String s) { return escapeHtml(s); }
	public static String escapeXml(String s) { return escapeHtml(s); }

	/** Turns the entities written by escapeHtml back into characters. */
	public static String unescapeText(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&#039;", "'").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** Escaping for the inside of a JSON string; "" for null. */
	public static String escapeJson(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.append("\\\""); break;
			case '\\': out.append("\\\\"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			case '\b': out.append("\\b"); break;
			case '\f': out.append("\\f"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					out.append(String.format("\\u%04x", (int) c));
				} else if (c == '<' || c == '>') {
					// keeps "</script>" inside inline script blocks harmless
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		return out.toString();
	}

	/** Escaping for the inside of a quoted JavaScript string ('...' or "..."); "" for null. */
	public static String escapeJs(String s) {
		return escapeJson(s).replace("'", "\\'");
	}

	/** The value for a quoted MySQL string literal, "" for null. */
	public static String sanitize(String s) {
		return s == null ? "" : escapeSql(s.trim());
	}

	public static String encodeForDb(String s) { return sanitize(s); }
	public static String escapeMessage(String s) { return s == null ? "" : escapeSql(s); }
	public static String escapeQuery(String s) { return escapeMessage(s); }
	public static String sanitizeNote(String s) { return escapeMessage(s); }

	/** The value as a quoted MySQL string literal: 'it\'s'. */
	public static String quoteValue(String s) {
		return "'" + escapeMessage(s) + "'";
	}

	/** A file name for a Content-Disposition header (UTF-8 percent-encoding, spaces as %20). */
	public static String encodeFileName(String name) {
		return URLEncoder.encode(name == null ? "" : name, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** URL-decodes a value (UTF-8); the value unchanged when it is not valid percent-encoding. */
	public static String decodeValue(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** Base64 (UTF-8) form of a short text carried in a form field. */
	public static String encodeFormData(String s) {
		return Base64.getEncoder().encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
	}

	/** Reverse of encodeFormData; "" when the text is not Base64. */
	public static String decodeFormData(String s) {
		byte[] b = decodeBytes(s);
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Generic Base64 decode of a text; an empty array when the text is not Base64. */
	public static byte[] decodeBytes(String s) {
		try {
			return Base64.getMimeDecoder().decode(s == null ? "" : s.trim());
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}

	/** SHA-256 of the text's UTF-8 bytes. */
	public static byte[] digest(String s) {
		try {
			return MessageDigest.getInstance("SHA-256").digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- tables ----

	/** An HTML table of the rows: the first row as header cells; cells are HTML as the callers build them (currency entities). */
	public static String toHtmlTable(String[][] rows) {
		return toTable(rows, 0);
	}

	/** toHtmlTable where the first labelColumns cells of each body row are row headers. */
	public static String toTable(String[][] rows, int labelColumns) {
		StringBuilder sb = new StringBuilder("<table class=\"table table-condensed table-striped\">");
		if (rows != null) {
			for (int r = 0; r < rows.length; r++) {
				sb.append(r == 0 ? "<thead><tr>" : "<tr>");
				String[] row = rows[r] == null ? new String[0] : rows[r];
				for (int c = 0; c < row.length; c++) {
					boolean head = r == 0 || c < labelColumns;
					sb.append(head ? "<th>" : "<td>").append(row[c] == null ? "" : row[c]).append(head ? "</th>" : "</td>");
				}
				sb.append(r == 0 ? "</tr></thead><tbody>" : "</tr>");
			}
			if (rows.length > 0) {
				sb.append("</tbody>");
			}
		}
		return sb.append("</table>").toString();
	}

	public static String toHtml(String[][] rows) { return toHtmlTable(rows); }
	public static String toTableHtml(String[][] rows) { return toHtmlTable(rows); }

	/** Pixel size for a QR code holding the given number of characters (4 px a module). */
	public static int computeSize(int length) {
		// byte-mode capacity of QR versions 1..40 at error correction level L
		int[] cap = {17, 32, 53, 78, 106, 134, 154, 192, 230, 271, 321, 367, 425, 458, 520, 586, 644, 718, 792, 858,
				929, 1003, 1091, 1171, 1273, 1367, 1465, 1528, 1628, 1732, 1840, 1952, 2068, 2188, 2303, 2431, 2563, 2699, 2809, 2953};
		int version = cap.length;
		for (int i = 0; i < cap.length; i++) {
			if (length <= cap[i]) {
				version = i + 1;
				break;
			}
		}
		return (17 + 4 * version + 8) * 4;
	}

	public static int computeWidth(int length) { return computeSize(length); }

	// ---- random codes and stamps ----

	/** Random letters and digits. */
	public static String randomString(int length) {
		StringBuilder sb = new StringBuilder(Math.max(0, length));
		for (int i = 0; i < length; i++) {
			sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
		}
		return sb.toString();
	}

	/** Random decimal digits (e.g. one-time codes). */
	public static String randomDigits(int length) {
		StringBuilder sb = new StringBuilder(Math.max(0, length));
		for (int i = 0; i < length; i++) {
			sb.append((char) ('0' + RANDOM.nextInt(10)));
		}
		return sb.toString();
	}

	/** A name part that is unique per call: time in milliseconds plus random letters (for temp tables, folders). */
	public static String uniqueId() {
		return System.currentTimeMillis() + randomString(6).toLowerCase(Locale.ROOT);
	}

	/** Time stamp for file names: yyyyMMddHHmmss (UTC). */
	public static String createFileStamp() {
		return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
	}

	public static String randomToken(int length) { return randomString(length); }
	public static String randomId(int length) { return randomString(length); }
	public static int generateCode(int length) { return Integer.parseInt(randomDigits(length)); }
	public static String zeroPad(int length) { return randomDigits(length); }
	public static String generateRandomId() { return uniqueId(); }
	public static String createRandomId() { return uniqueId(); }
	public static String newTempSuffix() { return uniqueId(); }
	public static String uniqueSuffix() { return uniqueId(); }
	public static String nocacheToken() { return uniqueId(); }
	public static String getFileStamp() { return createFileStamp(); }

	/** Current time in milliseconds. */
	public static long timeNow() {
		return System.currentTimeMillis();
	}

	/** Current time in whole seconds since 1970. */
	public static long nowSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	// ---- dates (SQL form) ----

	/** Today's date (UTC) as 'yyyy-MM-dd'. */
	public static String getToday() {
		return LocalDate.now(ZoneOffset.UTC).format(SQL_DATE);
	}

	/** Now (UTC) as 'yyyy-MM-dd HH:mm:ss'. */
	public static String currentDateTime() {
		return LocalDateTime.now(ZoneOffset.UTC).format(SQL_DATETIME);
	}

	/** Now (UTC) as 'HH:mm:ss'. */
	public static String getCurrentTime() {
		return LocalDateTime.now(ZoneOffset.UTC).format(SQL_TIME);
	}

	/** Today's date at the user's zone (an offset such as "+01:00" or a zone id), UTC when unknown. */
	public static String currentDate(String zone) {
		return LocalDate.now(zoneOf(zone)).format(SQL_DATE);
	}

	/** Now at the user's zone as 'yyyy-MM-dd HH:mm:ss' (default value of date/time inputs). */
	public static String dateFormatOf(String zone) {
		return LocalDateTime.now(zoneOf(zone)).format(SQL_DATETIME);
	}

	/** Now at the user's zone as 'HH:mm:ss' (default value of time inputs). */
	public static String timeFormatOf(String zone) {
		return LocalDateTime.now(zoneOf(zone)).format(SQL_TIME);
	}

	/** Today moved by the given years, months and days, as 'yyyy-MM-dd'. */
	public static String relativeDate(int years, int months, int days) {
		return LocalDate.now(ZoneOffset.UTC).plusYears(years).plusMonths(months).plusDays(days).format(SQL_DATE);
	}

	/** Today formatted with the given pattern (e.g. "MM-dd"). */
	public static String formatToday(String pattern) {
		return LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
	}

	/** Label for a date pattern option: today written in that pattern, the pattern when it is not valid. */
	public static String translateOption(String pattern) {
		try {
			return formatToday(pattern);
		} catch (IllegalArgumentException e) {
			return pattern;
		}
	}

	public static String getCurrentDate() { return getToday(); }
	public static String getTodayDate() { return getToday(); }
	public static String getUtcDate() { return getToday(); }
	public static String getValueDate() { return getToday(); }
	public static String getDefaultDate() { return getToday(); }
	public static String defaultDate() { return getToday(); }
	public static String emptyDefault() { return getToday(); }
	public static String today() { return getToday(); }
	public static String todayDate() { return getToday(); }
	public static String todayString() { return getToday(); }
	public static String currentDate() { return getToday(); }
	public static String currentDateTime(String zone) { return dateFormatOf(zone); }
	public static String currentTimestamp() { return currentDateTime(); }
	public static String currentStamp() { return currentDateTime(); }
	public static String getCurrentTimestamp() { return currentDateTime(); }
	public static String getTimestamp() { return currentDateTime(); }
	public static String defaultDateTime() { return currentDateTime(); }
	public static String generateKey() { return currentDateTime(); }

	/** The SQL pattern of stored dates. */
	public static String getDateFormat() {
		return "yyyy-MM-dd";
	}

	/**
	 * A date/time text in SQL form 'yyyy-MM-dd HH:mm:ss' ("T" or a missing seconds part are accepted);
	 * a zone (e.g. "+01:00") gives now at that zone; other text is returned trimmed.
	 */
	public static String toDbDateTime(String v) {
		String s = trimValue(v);
		if (s.matches("[+-]\\d{1,2}:\\d{2}") || s.equalsIgnoreCase("UTC") || s.equalsIgnoreCase("Z")) {
			return dateFormatOf(s);
		}
		if (s.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
			return sqlDate(s) + " 00:00:00";
		}
		if (s.matches("\\d{4}-\\d{1,2}-\\d{1,2}[ T]\\d{1,2}:\\d{2}(:\\d{2})?(\\.\\d+)?")) {
			String[] p = s.split("[ T]");
			String[] t = p[1].split("\\.")[0].split(":");
			return sqlDate(p[0]) + " " + pad2(t[0]) + ":" + t[1] + ":" + (t.length > 2 ? t[2] : "00");
		}
		return s;
	}

	/**
	 * The date part 'yyyy-MM-dd' of a SQL date or date/time text; other text returned trimmed.
	 * Sales_InvoiceWrite gives a transaction of today as the SQL expression UTC_TIMESTAMP(): that is today.
	 */
	public static String toDateOnly(String v) {
		String s = trimValue(v);
		if (s.equalsIgnoreCase("UTC_TIMESTAMP()")) {
			return getToday();
		}
		if (s.matches("\\d{4}-\\d{1,2}-\\d{1,2}([ T].*)?")) {
			return sqlDate(s.split("[ T]")[0]);
		}
		return s;
	}

	/** True for a real date or date/time in SQL form. */
	public static boolean isValidDate(String v) {
		String s = toDbDateTime(v);
		if (!s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
			return false;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = f.parse(s, pos);
		return d != null && pos.getIndex() == s.length();
	}

	public static boolean isInvalidDate(String v) { return !isValidDate(v); }
	public static String formatDateTime(String v) { return toDbDateTime(v); }
	public static String formatDisplayDate(String v) { return toDbDateTime(v); }
	public static String parseDateTime(String v) { return toDbDateTime(v); }
	public static String parseDate(String v) { return toDateOnly(v); }
	public static String formatDateOnly(String v) { return toDateOnly(v); }
	public static String toSqlDate(String v) { return toDateOnly(v); }
	public static String buildReferenceCode(String v) { return toDateOnly(v); }

	/** A SQL date/time text written with the given pattern; the text unchanged when it is not one. */
	public static String formatDateString(String v, String pattern) {
		String s = toDbDateTime(v);
		if (!isValidDate(s)) {
			return trimValue(v);
		}
		return LocalDateTime.parse(s, SQL_DATETIME).format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
	}

	/** A date typed in the user's display format (session.dateFormat) as 'yyyy-MM-dd'; SQL dates pass. */
	public static String normalizeDate(UserSession session, String v) {
		String s = trimValue(v);
		if (s.isEmpty() || s.matches("\\d{4}-\\d{1,2}-\\d{1,2}([ T].*)?")) {
			return toDateOnly(s);
		}
		String pattern = session == null || isEmpty(session.dateFormat) ? "yyyy-MM-dd" : session.dateFormat.trim();
		try {
			SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			if (d != null && pos.getErrorIndex() < 0) {
				return new SimpleDateFormat("yyyy-MM-dd").format(d);
			}
		} catch (IllegalArgumentException e) {
			// not a usable pattern: the text is returned as typed
		}
		return s;
	}

	// ---- request values ----

	public static int getIntValue(HttpServletRequest r, String n) { return getIntParam(r, n); }
	public static String getStringValue(HttpServletRequest r, String n) { return getParam(r, n); }

	// ---- private helpers ----

	private static DecimalFormat decimalFormat(String base, int places, boolean optional) {
		StringBuilder p = new StringBuilder(base);
		if (places > 0) {
			p.append('.');
			for (int i = 0; i < places; i++) {
				p.append(optional ? '#' : '0');
			}
		}
		DecimalFormat f = new DecimalFormat(p.toString(), DecimalFormatSymbols.getInstance(Locale.US));
		f.setRoundingMode(RoundingMode.HALF_UP);
		return f;
	}

	private static ZoneId zoneOf(String zone) {
		if (zone != null && !zone.trim().isEmpty()) {
			try {
				return ZoneId.of(zone.trim());
			} catch (RuntimeException e) {
				// not a zone (e.g. a date pattern): UTC
			}
		}
		return ZoneOffset.UTC;
	}

	private static String sqlDate(String ymd) {
		String[] p = ymd.split("-");
		return p[0] + "-" + pad2(p[1]) + "-" + pad2(p[2]);
	}

	private static String pad2(String s) {
		return s.length() < 2 ? "0" + s : s;
	}

	private static final String[] ONES = {"", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten",
			"Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen"};
	private static final String[] TENS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"};
	private static final String[] SCALES = {"", " Thousand", " Million", " Billion", " Trillion", " Quadrillion"};

	private static String numberWords(long n) {
		List<String> groups = new ArrayList<>();
		int scale = 0;
		while (n > 0) {
			int g = (int) (n % 1000);
			if (g > 0) {
				String w = hundredsWords(g, scale == 0 && groups.isEmpty() && n >= 1000);
				groups.add(0, w + SCALES[scale]);
			}
			n /= 1000;
			scale++;
		}
		return String.join(" ", groups);
	}

	// below-1000 group; andFirst writes "and" before a last group under 100 (e.g. "One Thousand and Five")
	private static String hundredsWords(int g, boolean andFirst) {
		StringBuilder sb = new StringBuilder();
		if (g >= 100) {
			sb.append(ONES[g / 100]).append(" Hundred");
			g %= 100;
			if (g > 0) {
				sb.append(" and ");
			}
		} else if (andFirst) {
			sb.append("and ");
		}
		if (g >= 20) {
			sb.append(TENS[g / 10]);
			if (g % 10 > 0) {
				sb.append('-').append(ONES[g % 10]);
			}
		} else if (g > 0) {
			sb.append(ONES[g]);
		}
		return sb.toString();
	}

	// ---- display of stored dates (text2) ----

	private static final Pattern DATE_VALUE = Pattern.compile(
			"(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2}))?(?:\\.\\d+)?)?(?:\\s.*)?");
	private static final Pattern TIME_VALUE = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?(?:\\.\\d+)?");
	private static final Pattern OFFSET_TEXT = Pattern.compile("(?i)(?:GMT|UTC)?\\s*([+-])(\\d{1,2})(?::?(\\d{2}))?");
	private static final Pattern LOCALE_TEXT = Pattern.compile("[a-z]{2,3}(?:[_-][A-Za-z]{2})?");

	/**
	 * Display form of a stored date and/or time. The page passes the user's settings and the value in
	 * its own order, so each argument is recognised by its content: a date pattern ("dd/MM/yyyy", may
	 * hold a time part), a time pattern ("HH:mm"), a zone ("+01:00", "GMT+01:00", "Africa/Lagos"), a
	 * language ("en"), then the value: 'yyyy-MM-dd[ HH:mm:ss]' or a date followed by a separate time.
	 * Values with a time are UTC and are shown at the zone; plain dates are shown as they are.
	 * part: 'D' the date, 'T' the time, 'B' both (the date alone when the value has no time).
	 * Without a pattern the SQL form comes back (yyyy-MM-dd / HH:mm), as date inputs take it.
	 * When every argument is a setting, it is now at the zone; a blank value gives "".
	 */
	private static String displayDate(char part, String... args) {
		String datePattern = null;
		String timePattern = null;
		ZoneId zone = null;
		Locale locale = Locale.ENGLISH;
		List<String> values = new ArrayList<>();
		boolean settingsOnly = true;
		boolean blankFirst = false;
		for (String arg : args) {
			String a = arg == null ? "" : arg.trim();
			if (a.isEmpty() || a.replace("null", "").trim().isEmpty()) {
				settingsOnly = false;
				blankFirst |= values.isEmpty();
			} else if (DATE_VALUE.matcher(a).matches() || TIME_VALUE.matcher(a).matches()) {
				values.add(a);
				settingsOnly = false;
			} else if (zoneText(a) != null) {
				zone = zoneText(a);
			} else if (LOCALE_TEXT.matcher(a).matches()) {
				locale = Locale.forLanguageTag(a.replace('_', '-'));
			} else if (a.matches(".*[yMdLEG].*") && !a.matches(".*\\d.*")) {
				datePattern = a;
			} else if (a.matches(".*[Hhmsak].*") && !a.matches(".*\\d.*")) {
				timePattern = a;
			} else {
				values.add(a);
				settingsOnly = false;
			}
		}
		LocalDate date;
		LocalTime time;
		if (settingsOnly) {
			LocalDateTime now = LocalDateTime.now(zone == null ? ZoneOffset.UTC : zone);
			date = now.toLocalDate();
			time = now.toLocalTime();
		} else if (values.isEmpty()) {
			return "";
		} else {
			String v = values.get(0);
			Matcher d = DATE_VALUE.matcher(v);
			Matcher t = TIME_VALUE.matcher(v);
			try {
				if (d.matches()) {
					date = LocalDate.of(Integer.parseInt(d.group(1)), Integer.parseInt(d.group(2)), Integer.parseInt(d.group(3)));
					time = d.group(4) == null ? null : timeOf(d.group(4), d.group(5), d.group(6));
					if (time == null && values.size() > 1) {
						time = separateTime(values.get(1));
					}
				} else if (t.matches()) {
					if (part == 'D' && blankFirst) {
						return ""; // a blank date followed by its separate time: no date to show
					}
					date = null;
					time = timeOf(t.group(1), t.group(2), t.group(3));
				} else {
					return v;
				}
			} catch (DateTimeException e) {
				return v;
			}
			if (time != null && zone != null) {
				LocalDateTime at = LocalDateTime.of(date == null ? LocalDate.now(ZoneOffset.UTC) : date, time)
						.atOffset(ZoneOffset.UTC).atZoneSameInstant(zone).toLocalDateTime();
				date = date == null ? null : at.toLocalDate();
				time = at.toLocalTime();
			}
		}
		String dp = datePattern == null ? "yyyy-MM-dd" : datePattern;
		String tp = timePattern == null ? "HH:mm" : timePattern;
		boolean fullPattern = dp.matches(".*[Hhmsak].*");
		try {
			if (date == null || part == 'T') {
				return time == null ? "" : time.format(DateTimeFormatter.ofPattern(tp, locale));
			}
			if (fullPattern) {
				return LocalDateTime.of(date, time == null ? LocalTime.MIDNIGHT : time).format(DateTimeFormatter.ofPattern(dp, locale));
			}
			String out = date.format(DateTimeFormatter.ofPattern(dp, locale));
			return part == 'B' && time != null ? out + " " + time.format(DateTimeFormatter.ofPattern(tp, locale)) : out;
		} catch (IllegalArgumentException | DateTimeException e) {
			// not a usable pattern: SQL form
			if (date == null || part == 'T') {
				return time == null ? "" : time.format(SQL_TIME);
			}
			String out = date.format(SQL_DATE);
			return part == 'B' && time != null ? out + " " + time.format(SQL_TIME) : out;
		}
	}

	/** The zone a setting names ("+01:00", "GMT+1", "UTC", "Africa/Lagos"); null when it names none. */
	private static ZoneId zoneText(String a) {
		Matcher m = OFFSET_TEXT.matcher(a);
		// a bare "-1" is a value (the blank marker of the pickers), not an offset
		if (m.matches() && (a.indexOf(':') > 0 || Character.isLetter(a.charAt(0)))) {
			int h = Integer.parseInt(m.group(2));
			int min = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
			int sign = m.group(1).equals("-") ? -1 : 1;
			try {
				return ZoneOffset.ofHoursMinutes(sign * h, sign * min);
			} catch (DateTimeException e) {
				return null;
			}
		}
		if (a.equalsIgnoreCase("UTC") || a.equalsIgnoreCase("GMT") || a.equals("Z")) {
			return ZoneOffset.UTC;
		}
		if (a.indexOf('/') > 0 && a.matches("[A-Za-z_]+/[A-Za-z_/+-]+")) {
			try {
				return ZoneId.of(a);
			} catch (DateTimeException e) {
				return null;
			}
		}
		return null;
	}

	private static LocalTime timeOf(String h, String m, String s) {
		return LocalTime.of(Integer.parseInt(h), Integer.parseInt(m), s == null ? 0 : Integer.parseInt(s));
	}

	// the time of a separate time column, or the time part of a date/time text
	private static LocalTime separateTime(String v) {
		Matcher t = TIME_VALUE.matcher(v);
		if (t.matches()) {
			return timeOf(t.group(1), t.group(2), t.group(3));
		}
		Matcher d = DATE_VALUE.matcher(v);
		return d.matches() && d.group(4) != null ? timeOf(d.group(4), d.group(5), d.group(6)) : null;
	}

	/** Date and time for display: see displayDate (settings and value in any order). */
	public static String formatDateTime(String a, String b) { return displayDate('B', a, b); }
	public static String formatDateTime(String a, String b, String c) { return displayDate('B', a, b, c); }
	public static String formatDateTime(String a, String b, String c, String d) { return displayDate('B', a, b, c, d); }
	/** The date only for display: see displayDate. */
	public static String formatDate(String a) { return displayDate('D', a); }
	public static String formatDate(String a, String b) { return displayDate('D', a, b); }
	public static String formatDate(String a, String b, String c) { return displayDate('D', a, b, c); }
	public static String formatDate(String a, String b, String c, String d) { return displayDate('D', a, b, c, d); }
	/** The time only for display: see displayDate. */
	public static String formatTime(String a) { return displayDate('T', a); }
	public static String formatTime(String a, String b) { return displayDate('T', a, b); }

	public static String formatDateTime(String a, String b, String c, String d, String e) { return displayDate('B', a, b, c, d, e); }
	public static String formatDisplayDate(String a, String b, String c) { return formatDate(a, b, c); }
	public static String formatDisplayTime(String a, String b) { return formatTime(a, b); }
	public static String formatDisplayDateTime(String a, String b, String c) { return formatDateTime(a, b, c); }
	public static String formatLocalDateTime(String a, String b, String c) { return formatDateTime(a, b, c); }
	public static String formatDateTimeValue(String a, String b, String c) { return formatDateTime(a, b, c); }
	public static String formatDateTimeValue(String a, String b, String c, String d) { return formatDateTime(a, b, c, d); }
	public static String formatDateTimeValue(String a) { return formatDateTime(a, ""); }
	public static String formatDateTimeLocale(String a, String b, String c) { return formatDateTime(a, b, c); }
	public static String formatDateTimeRegistered(String a, String b, String c) { return formatDateTime(a, b, c); }
	public static String formatDateTimeWithZone(String a, String b, String c) { return formatDateTime(a, b, c); }
	public static String formatDateTimePair(String a, String b, String c, String d) { return formatDateTime(a, b, c, d); }
	public static String formatDateTimeCell(String a, String b, String c, String d) { return formatDateTime(a, b, c, d); }
	public static String formatDateTimeValues(String a, String b, String c, String d) { return formatDateTime(a, b, c, d); }
	public static String formatDateTimeLink(String a, String b, String c, String d) { return formatDateTime(a, b, c, d); }
	public static String formatDateTimeOrDefault(String a, String b, String c, String d) { return formatDateTime(a, b, c, d); }
	public static String formatDateTimeParts(String a, String b, String c) { return formatDateTime(a, b, c); }
	public static String formatZonedDateTime(String a, String b) { return formatDateTime(a, b); }
	public static String formatTimestamp(String a) { return formatDateTime(a, ""); }
	public static String formatCodeValue(String a, String b) { return formatDateTime(a, b); }
	public static String formatPrintedTime(String a, String b) { return formatDateTime(a, b); }
	public static String formatDatePattern(String a) { return displayDate('B', a); }
	public static String formatNow(String zone) { return formatDateTime(zone, "yyyy-MM-dd"); }
	public static String currentDateTime(String a, String b) { return formatDateTime(a, b); }
	public static String formatDateRange(String a, String b, String c, String d) { return formatDate(a, b, c, d); }
	public static String formatDateValue(String a) { return formatDate(a); }
	public static String formatDateValue(String a, String b) { return formatDate(a, b); }
	public static String formatDateValue(String a, String b, String c) { return formatDate(a, b, c); }
	public static String formatDateValue(String a, String b, String c, String d) { return formatDate(a, b, c, d); }
	public static String formatDateField(String a, String b, String c, String d) { return formatDate(a, b, c, d); }
	public static String formatDateOnly(String a, String b) { return formatDate(a, b); }
	public static String formatDateOnly(String a, String b, String c) { return formatDate(a, b, c); }
	public static String formatDateShort(String a, String b, String c) { return formatDate(a, b, c); }
	public static String formatDateParam(String a, String b, String c) { return formatDate(a, b, c); }
	public static String formatDateOrDefault(String a, String b, String c) { return formatDate(a, b, c); }
	public static String formatDateOrDefault(String a, String b, String c, String d) { return formatDate(a, b, c, d); }
	public static String formatDateWithRef(String a, String b, String c, String d) { return formatDate(a, b, c, d); }
	public static String formatTransferDate(String a, String b, String c, String d) { return formatDate(a, b, c, d); }
	public static String formatDataValue(String a, String b, String c, String d) { return formatDate(a, b, c, d); }
	public static String formatDataValueNoDefault(String a, String b, String c) { return formatDate(a, b, c); }
	public static String formatDateForUrl(String a, String b, String c) { return formatDate(a, b, c); }
	public static String formatDateLabel(String a, String b) { return formatDate(a, b); }
	public static String formatLabel(String a, String b) { return formatDate(a, b); }
	public static String formatLocalDate(String a, String b, String c, String d) { return formatDate(a, b, c, d); }
	public static String formatLocalized(String a, String b, String c) { return formatDate(a, b, c); }
	public static String formatDay(String a, String b, String c) { return formatDate(a, b, c); }
	public static String formatDateString(String a, String b, String c) { return formatDate(a, b, c); }
	public static String formatDateWithZone(String a, String b, String c) { return formatDate(a, b, c); }
	public static String formatDateWith(String a, String b, String c) { return formatDate(a, b, c); }
	public static String formatDeadline(String a, String b, String c, String d) { return formatDate(a, b, c, d); }
	public static String formatPeriod(String a, String b, String c, String d) { return formatDate(a, b, c, d); }
	public static String formatPaymentDate(String a, String b, String c, String d) { return formatDate(a, b, c, d); }
	public static String formatDatePurchased(String a, String b, String c, String d) { return formatDate(a, b, c, d); }
	public static String formatExpiryDate(String a, String b) { return formatDate(a, b); }
	public static String formatDateInput(String a, String b, String c) { return formatDate(a, b, c); }
	public static String toDateValue(String a, String b, String c) { return formatDate(a, b, c); }
	public static String toServerDate(String a, String b, String c) { return formatDate(a, b, c); }
	public static String formatTimeValue(String a, String b) { return formatTime(a, b); }
	public static String formatTimeOfDay(String a, String b) { return formatTime(a, b); }
	public static String parseTime(String a) { return formatTime(a); }
	public static String formatDateWithPattern(String zone, String pattern) { return formatDate(zone, pattern); }
	public static String formatNow(String zone, String pattern) { return formatDate(zone, pattern); }
	public static String toDate(String v) { return toDateOnly(v); }
	public static String parseDateValue(String v) { return toDateOnly(v); }

	/** Value for a date input: the stored 'yyyy-MM-dd' ("-1", the blank marker of the date pickers, passes). */
	public static String toInputDate(String pattern, String v, String time) {
		return toDateOnly(v);
	}

	/** Value for a time input: the stored time as 'HH:mm:ss' ("-1" passes). */
	public static String toInputTime(String pattern, String v) {
		LocalTime t = v == null ? null : separateTime(v.trim());
		return t == null ? trimValue(v) : t.format(SQL_TIME);
	}

	/** Value for a date/time input: the stored 'yyyy-MM-dd HH:mm:ss' ("-1" passes). */
	public static String toInputDateTime(String pattern, String v) {
		return toDbDateTime(v);
	}

	/** The user's date pattern when it is a usable one, else the fallback pattern. */
	public static String formatDatePreference(String pattern, String locale, String fallback, String unused) {
		try {
			DateTimeFormatter.ofPattern(trimValue(pattern));
			return isEmpty(pattern) ? fallback : pattern.trim();
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	/** Milliseconds since 1970 of a stored UTC 'yyyy-MM-dd HH:mm:ss' (date and time may come as two parts); 0 when it is none. */
	public static long toEpochMillis(String setting, String v) {
		String s = toDbDateTime(v == null ? "" : v.replace("null", "").trim());
		Matcher d = DATE_VALUE.matcher(s);
		if (!d.matches()) {
			return 0;
		}
		try {
			LocalDate date = LocalDate.of(Integer.parseInt(d.group(1)), Integer.parseInt(d.group(2)), Integer.parseInt(d.group(3)));
			LocalTime time = d.group(4) == null ? LocalTime.MIDNIGHT : timeOf(d.group(4), d.group(5), d.group(6));
			return LocalDateTime.of(date, time).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (DateTimeException e) {
			return 0;
		}
	}

	public static long parseDateTimeMillis(String a, String v) { return toEpochMillis(a, v); }
	public static long parseDateTime(String a, String v) { return toEpochMillis(a, v); }
	public static long toTimestamp(String a, String v) { return toEpochMillis(a, v); }

	/** Whole hours of a zone offset text ("+01:00" gives 1, "-05" gives -5); 0 when it is none. */
	public static int parseHourOffset(String s) {
		Matcher m = OFFSET_TEXT.matcher(trimValue(s));
		if (m.matches()) {
			return (m.group(1).equals("-") ? -1 : 1) * Integer.parseInt(m.group(2));
		}
		return parseInt(s);
	}

	// ---- text values ----

	/** The text itself, "" for null. */
	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/** The text, or the fallback when it is blank. */
	public static String valueOrDefault(String s, String fallback) {
		return isEmpty(s) ? fallback : s;
	}

	public static String defaultIfEmpty(String s, String fallback) { return valueOrDefault(s, fallback); }
	public static String toDisplay(String s) { return nullToEmpty(s); }
	public static boolean hasParam(String s) { return isPresent(s); }
	public static boolean isNonEmptyParam(String s) { return isPresent(s); }
	public static boolean isProvided(String s) { return isPresent(s); }
	public static boolean isImageSet(String s) { return isPresent(s); }
	public static boolean isNull(String s) { return isEmpty(s); }
	public static boolean isAllLocations(String locationId) { return isEmpty(locationId); }
	public static boolean isEnabled(String v) { return isTrue(v); }
	public static boolean parseBoolean(String v) { return isTrue(v); }
	public static boolean isNumber(String s) { return isNumeric(s); }
	public static boolean isSame(String a, String b) { return isEqual(a, b); }
	public static boolean isSameId(String a, String b) { return isEqual(a, b); }
	public static boolean isSetTo(String a, String b) { return isEqual(a, b); }
	public static boolean isSameUser(String id, int userId) { return valueEquals(userId, id); }
	public static boolean isFlagOn(String s, int v) { return valueEquals(v, s); }
	public static boolean isFlagSet(String s, int v) { return valueEquals(v, s); }
	public static boolean matchesStatus(String s, int v) { return valueEquals(v, s); }
	public static boolean matchesFlag(String s, int v) { return valueEquals(v, s); }
	public static boolean isSameSid(int a, int b) { return a == b; }
	public static String jsonEscape(String s) { return escapeJson(s); }
	public static String escapeHtmlAttr(String s) { return escapeHtml(s); }
	public static String escapeHtmlContent(String s) { return escapeHtml(s); }
	public static String encodeUrl(String s) { return escapeHtml(s); }
	public static String truncateText(String s, int start, int end) { return substring(s, start, end); }
	public static String cleanString(String s) { return trimValue(s); }
	public static String trimOrNull(String s) { return trimToNull(s); }
	public static String normalizeMessage(String s) { return normalizeBody(s); }
	public static String normalizeNewlines(String s) { return normalizeLines(s); }
	public static String normalizeText(String s) { return normalizeLines(s); }
	public static String normalizeValue(String s) { return normalizeLines(s); }
	public static String cleanText(String s) { return normalizeLines(s); }
	public static String decodeItems(String s) { return normalizeLines(s); }
	public static String decodeInput(String s) { return normalizeLines(s); }
	public static String decodeParam(String s) { return normalizeLines(s); }
	public static String formatNumberInput(String s) { return normalizeLines(s); }
	public static String normalizeValue(String s, char with) { return replaceControlChars(s, with); }
	public static String sanitize(String s, char with) { return replaceControlChars(s, with); }
	public static String encodeChar(String s, char c) { return cleanList(s, c); }
	public static String[] splitOn(String separator, String s) { return splitBy(separator, s); }
	public static String[] splitByDelimiter(String separator, String s) { return splitBy(separator, s); }
	public static String toDelimited(String find, String with, String s) { return replaceAll(find, with, s); }
	public static String replaceDelimiters(String find, String with, String s) { return replaceAll(find, with, s); }
	public static String replaceSeparator(String find, String with, String s) { return replaceAll(find, with, s); }
	public static String splitPairs(String find, String with, String s) { return replaceAll(find, with, s); }
	public static String formatTitle(UserSession s, String title) { return trimValue(title); }
	public static String encodeKey(String s) { return normalizeType(s); }

	/** A value for a quoted SQL string with the control characters replaced by c. */
	public static String escapeText(String s, char c) {
		return escapeMessage(replaceControlChars(s, c));
	}

	/** The characters from start to the end of the text; "" for null. */
	public static String substringFrom(String s, int start) {
		return s == null ? "" : substring(s, start, s.length());
	}

	/** A field name typed with blanks: trimmed, blanks made '_' (the label shows '_' as blanks). */
	public static String normalizeName(String s) {
		return trimValue(s).replaceAll("\\s+", "_");
	}

	/** "Mr john" as "Mr John": the first letter of each word upper-cased. */
	public static String toTitleCase(String s) {
		StringBuilder sb = new StringBuilder(trimValue(s));
		boolean start = true;
		for (int i = 0; i < sb.length(); i++) {
			char ch = sb.charAt(i);
			if (Character.isWhitespace(ch)) {
				start = true;
			} else if (start) {
				sb.setCharAt(i, Character.toUpperCase(ch));
				start = false;
			}
		}
		return sb.toString();
	}

	public static String formatName(String s) { return toTitleCase(s); }
	public static String formatPersonName(String s) { return toTitleCase(s); }

	/** A file name from a request: the last path part, so that no ".." or folder can be named. */
	public static String sanitizePath(String s) {
		String v = trimValue(s).replace('\\', '/');
		v = v.substring(v.lastIndexOf('/') + 1);
		return v.equals("..") || v.equals(".") ? "" : v;
	}

	/** An element id from a request value: letters, digits, '_' and '-' only. */
	public static String sanitizeId(String s) {
		return trimValue(s).replaceAll("[^A-Za-z0-9_-]", "_");
	}

	/** A product name for the QR list "id:units:name,...": the separators ':' and ',' replaced by blanks. */
	public static String sanitizeProduct(String s) {
		return trimValue(s).replace(':', ' ').replace(',', ' ');
	}

	/** A page name to return to after login: a relative .jsp name (with its query), else null. */
	public static String cleanPage(String s) {
		String v = trimValue(s);
		if (v.equals("-1")) {
			return v;
		}
		return v.matches("[A-Za-z0-9_./-]*\\.jsp(\\?[^<>\"'\\s]*)?") && !v.contains("..") && !v.startsWith("/") ? v : null;
	}

	public static String normalizePage(String s) { return cleanPage(s); }

	/** Two path parts joined by exactly one '/'. */
	public static String joinPath(String a, String b) {
		String x = a == null ? "" : a;
		String y = b == null ? "" : b;
		if (x.isEmpty()) {
			return y;
		}
		return x.endsWith("/") || x.endsWith("\\") ? x + (y.startsWith("/") ? y.substring(1) : y) : x + (y.startsWith("/") ? y : "/" + y);
	}

	/** host:port of a database server. */
	public static String formatDbServer(String host, String port) {
		return isEmpty(port) ? trimValue(host) : trimValue(host) + ":" + port.trim();
	}

	/** A comma list as a quoted SQL list: a,b gives 'a','b' (each value escaped); '' when empty. */
	public static String quoteValues(String csv) {
		StringBuilder sb = new StringBuilder();
		for (String part : split(",", csv)) {
			String p = part.trim();
			if (!p.isEmpty()) {
				sb.append(sb.length() > 0 ? "," : "").append(quoteValue(p));
			}
		}
		return sb.length() == 0 ? "''" : sb.toString();
	}

	public static String toSqlList(String csv) { return quoteValues(csv); }

	/** URL form (UTF-8) of a query parameter value. */
	public static String encodeForUrl(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	public static String hashKey(String s) { return encodeForUrl(s); }

	/** Lower-case hex of the bytes. */
	public static String encodeDigest(byte[] b) {
		StringBuilder sb = new StringBuilder();
		if (b != null) {
			for (byte x : b) {
				sb.append(String.format("%02x", x & 0xff));
			}
		}
		return sb.toString();
	}

	/** Hex SHA-256 of the text (check codes on printed documents). */
	public static String computeHash(String s) {
		return encodeDigest(digest(s));
	}

	public static String hashString(String s) { return computeHash(s); }

	/** "true"/"false" for a JavaScript flag: true for 1 (or any value other than 0). */
	public static String toJsFlag(int v) {
		return boolToString(v != 0);
	}

	// ---- lists of ids ----

	/** Position of the value in the array, -1 when it is not there. */
	public static int indexOf(int[] a, int v) {
		if (a != null) {
			for (int i = 0; i < a.length; i++) {
				if (a[i] == v) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Position of the text in the array (exact match), -1 when it is not there. */
	public static int indexOf(String[] a, String v) {
		if (a != null) {
			for (int i = 0; i < a.length; i++) {
				if (a[i] != null && a[i].equals(v)) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int indexOfId(int[] a, int v) { return indexOf(a, v); }
	public static int sumJournalChanges(int[] a, int v) { return indexOf(a, v); }
	public static int indexOfValue(String[] a, String v) { return indexOf(a, v); }
	public static boolean containsId(int v, int[] a) { return indexOf(a, v) >= 0; }

	/**
	 * True when the id is one of the entries of a list separated by ',' or ':' (e.g. "3,7,12").
	 * Callers give the list first (DailyReportsMailer) or second (User_Settings_Edit: a row's
	 * module ID, then the user's modules), so either order is read.
	 */
	public static boolean containsId(String list, String id) {
		return isListEntry(list, id) || isListEntry(id, list);
	}

	private static boolean isListEntry(String list, String id) {
		String v = trimValue(id);
		for (String part : trimValue(list).split("[,:]")) {
			if (!v.isEmpty() && part.trim().equals(v)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isIdSelected(String list, String id) { return containsId(list, id); }
	public static boolean containsIndex(int v, String list) { return containsId(list, String.valueOf(v)); }

	// ---- numbers ----

	public static int toIntValue(String s) { return parseInt(s); }
	public static int parseInteger(String s) { return parseInt(s); }
	public static double parseDecimal(String s) { return parseDouble(s); }
	public static double parseDoubleOrZero(String s) { return parseDouble(s); }
	public static double parseQty(String s) { return parseDouble(s); }
	public static double toDoubleValue(String s) { return parseDouble(s); }
	public static float toFloat(String s) { return (float) parseDouble(s); }
	public static double roundPrice(double v, int places) { return roundTo(v, places); }
	public static double formatRounded(double v, int places) { return roundTo(v, places); }

	/** The text as a whole number (long), 0 when it is not one. */
	public static long toLongValue(String s) {
		String v = trimValue(s).replace(",", "");
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			return (long) parseDouble(v);
		}
	}

	/** An amount typed by the user as a plain number text ("1,200.50" gives "1200.5"). */
	public static String normalizeAmount(String s) {
		return BigDecimal.valueOf(parseDouble(s)).stripTrailingZeros().toPlainString();
	}

	public static String formatMeasure(double v, String measure) { return formatValue(v, measure); }
	public static String formatWithMeasure(double v, String measure) { return formatValue(v, measure); }
	public static String formatQtyWithUnit(double v, String measure) { return formatValue(v, measure); }
	public static String formatStockUnits(double v, String measure) { return formatValue(v, measure); }
	public static String formatStockUnits(String v) { return formatQuantity(v); }
	public static String formatQuantityUnit(String v, String measure) { return formatQuantity(v, measure); }
	public static String formatQuantityLabel(String v, String measure) { return formatQuantity(v, measure); }
	public static String formatCurrencyAmount(double v, String currency) { return formatCurrency(v, currency); }
	public static String formatAmountWithCurrency(double v, String currency) { return formatCurrency(v, currency); }
	public static String formatAmountCurrency(double v, String currency) { return formatCurrency(v, currency); }
	public static String formatAmountWith(double v, String currency) { return formatCurrency(v, currency); }
	public static String formatCurrencyText(String v, String currency) { return formatAmount(v, currency); }
	public static String formatWithSuffix(double v, String suffix) { return formatPercent(v, suffix); }
	public static String formatPrice(String v) { return formatAmount(v); }
	public static String formatPrice(double v) { return formatMoney(v); }
	public static String formatPriceText(double v) { return formatMoney(v); }
	public static String formatCurrencyValue(double v) { return formatMoney(v); }
	public static String formatAmountText(String v) { return formatAmount(v); }
	public static String formatAmountText(String v, int places) { return formatAmount(v, places); }
	public static String formatAmountString(String v, int places) { return formatAmount(v, places); }
	public static String formatDiscount(String v) { return trimNumber(v); }
	public static String toDisplayValue(String v) { return trimNumber(v); }

	/** A discount for an input box with the given decimals; "" when there is none. */
	public static String formatDiscount(String v, int places) {
		return isEmpty(v) ? "" : formatFixed(parseDouble(v), places);
	}

	/** formatCurrency, or the given text when the amount is 0 (so a price link still shows). */
	public static String formatAmount(double v, String currency, String zeroText) {
		return normalize(v) == 0 ? zeroText : formatCurrency(v, currency);
	}

	public static String formatAmountWithDefault(double v, String currency, String zeroText) { return formatAmount(v, currency, zeroText); }

	public static String formatBarcode(String s) { return trimValue(s); }

	// ---- totals lines ----

	public static String summaryRow(UserSession s, String caption, String value) { return buildTotalsHeader(s, caption, value); }
	public static String summaryLine(UserSession s, String caption, String value) { return buildTotalsHeader(s, caption, value); }
	public static String summaryRow(UserSession s, QueryParts q, String caption, String value) { return buildTotalsHeader(s, q, caption, value); }
	public static String formatTotalsHeader(UserSession s, QueryParts q, String caption, String value) { return buildTotalsHeader(s, q, caption, value); }

	public static String parseDate(String pattern, String v) { return formatDate(pattern, v); }
	public static String getCurrentDate(String zone) { return currentDate(zone); }

	/** A date typed in a bulk list as 'yyyy-MM-dd'; "" when it is not a real date. */
	public static String parseDate(AppConfig config, String v, String time) {
		String d = toDateOnly(v);
		return isValidDate(d) ? d : "";
	}

	/** the int as it is, for callers that pass a hash code where a number is parsed */
	public static int parseInt(int value) { return value; }

	/** up to end characters of text from start, fewer where the text is shorter */
	public static String firstChars(String text, int start, int end) {
		if (text == null || start >= text.length()) {
			return "";
		}
		return text.substring(start, Math.min(end, text.length()));
	}

	/** a short decimal hash of a text */
	public static String hashValue(String text) { return String.valueOf(Math.abs((long) (text == null ? "" : text).hashCode())); }

	public static String formatMoney(double v, String currency) { return formatCurrency(v, currency); }
	public static String formatFixed(String v, int places) { return formatFixed(parseDouble(v), places); }
	/** the due date in the user's date format; blank when none was set */
	public static String formatDueDate(String dateFormat, String locale, String due, String written) { return isEmpty(due) ? "" : formatDate(dateFormat, locale, due); }
	public static String wrapText(String s, int start, int end) { return substring(s, start, end); }
	public static boolean sendMail(DbConnection db, UserSession s, int sendUsing, String to, String subject, String body, String[] attachments, boolean html) { return ApplicationHelper.sendMail(db, s, sendUsing, to, subject, body, attachments, html); }
	public static void sendNotification(UserSession s, String to, String text) { ApplicationHelper.sendNotification(s, to, text); }
}
