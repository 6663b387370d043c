package unnamed;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.RowSetMetaDataImpl;

import lombok.SneakyThrows;

/**
 * Result of a query, read fully into memory when it is made. The cursor moves like a scrollable
 * ResultSet: it starts before the first row, next() moves to the next one and the getters read
 * the current row by column label (case-insensitive, or table.column) or by 1-based index.
 * SQL NULL gives null for strings and 0 / false for numbers.
 */
public class QueryResult {

	private final List<String[]> rows = new ArrayList<String[]>();
	private final Map<String, Integer> columnIndex = new HashMap<String, Integer>();
	private String[] labels = new String[0];
	private ResultSetMetaData metaData;
	/** 0 = before the first row, rows.size()+1 = after the last */
	private int cursor = 0;
	private boolean closed = false;

	@SneakyThrows
	public QueryResult(ResultSet resultSet) {
		if (resultSet == null) {
			return;
		}
		ResultSetMetaData md = resultSet.getMetaData();
		int cols = md.getColumnCount();
		labels = new String[cols];
		RowSetMetaDataImpl copy = new RowSetMetaDataImpl();
		copy.setColumnCount(cols);
		for (int i = 1; i <= cols; i++) {
			String label = md.getColumnLabel(i);
			String name = md.getColumnName(i);
			String table = md.getTableName(i);
			labels[i - 1] = label;
			columnIndex.putIfAbsent(label.toLowerCase(), i);
			if (name != null) {
				columnIndex.putIfAbsent(name.toLowerCase(), i);
				if (table != null && !table.isEmpty()) {
					columnIndex.putIfAbsent((table + "." + name).toLowerCase(), i);
				}
			}
			copyColumn(md, copy, i);
		}
		metaData = copy;
		while (resultSet.next()) {
			String[] row = new String[cols];
			for (int i = 1; i <= cols; i++) {
				row[i - 1] = resultSet.getString(i);
			}
			rows.add(row);
		}
		resultSet.close();
	}

	private static void copyColumn(ResultSetMetaData md, RowSetMetaDataImpl copy, int i) {
		// a value the copy does not take keeps its default
		try { copy.setColumnLabel(i, md.getColumnLabel(i)); } catch (SQLException e) { }
		try { copy.setColumnName(i, md.getColumnName(i)); } catch (SQLException e) { }
		try { copy.setTableName(i, md.getTableName(i) == null ? "" : md.getTableName(i)); } catch (SQLException e) { }
		try { copy.setCatalogName(i, md.getCatalogName(i) == null ? "" : md.getCatalogName(i)); } catch (SQLException e) { }
		try { copy.setColumnType(i, md.getColumnType(i)); } catch (SQLException e) { }
		try { copy.setColumnTypeName(i, md.getColumnTypeName(i)); } catch (SQLException e) { }
		try { copy.setNullable(i, md.isNullable(i)); } catch (SQLException e) { }
		try { copy.setAutoIncrement(i, md.isAutoIncrement(i)); } catch (SQLException e) { }
		try { copy.setSigned(i, md.isSigned(i)); } catch (SQLException e) { }
		try { copy.setColumnDisplaySize(i, Math.max(0, md.getColumnDisplaySize(i))); } catch (SQLException e) { }
		try { copy.setPrecision(i, Math.max(0, md.getPrecision(i))); } catch (SQLException e) { }
		try { copy.setScale(i, Math.max(0, md.getScale(i))); } catch (SQLException e) { }
	}

	// ---------------------------------------------------------------------------------------
	// Cursor
	// ---------------------------------------------------------------------------------------

	public boolean next() {
		if (cursor <= rows.size()) {
			cursor++;
		}
		return cursor <= rows.size();
	}

	public boolean first() {
		cursor = rows.isEmpty() ? 0 : 1;
		return !rows.isEmpty();
	}

	public boolean last() throws SQLException {
		cursor = rows.size();
		return !rows.isEmpty();
	}

	public void beforeFirst() {
		cursor = 0;
	}

	public void afterLast() throws SQLException {
		cursor = rows.size() + 1;
	}

	public boolean advance() { return next(); }

	public int getRowCount() {
		return rows.size();
	}

	public int rowCount() { return getRowCount(); }
	public int countRows() { return getRowCount(); }
	public int count() { return getRowCount(); }
	public int size() { return getRowCount(); }
	public int recordCount() { return getRowCount(); }
	public int getColumnTotal() { return getRowCount(); }
	public int getFieldCount() { return getRowCount(); }

	public ResultSetMetaData getMetaData() {
		if (metaData == null) {
			metaData = new RowSetMetaDataImpl();
		}
		return metaData;
	}

	/** Drops the rows but the current one, which stays readable (callers read it after closing); next() then ends. */
	public void close() {
		closed = true;
		String[] current = cursor >= 1 && cursor <= rows.size() ? rows.get(cursor - 1) : null;
		rows.clear();
		cursor = 0;
		if (current != null) {
			rows.add(current);
			cursor = 1;
		}
	}

	public void release() { close(); }
	public void dispose() { close(); }
	public void closeQuery() { close(); }
	public void closeAll() { close(); }
	public void closeResult() { close(); }
	public void releaseAll() { close(); }
	public void free() { close(); }
	public void closeQuietly() { close(); }
	public void closeStatement() { close(); }

	// ---------------------------------------------------------------------------------------
	// Reading the current row
	// ---------------------------------------------------------------------------------------

	private int findColumn(String column) {
		Integer i = columnIndex.get(column.toLowerCase());
		if (i == null) {
			i = columnIndex.get(column.replace("`", "").toLowerCase());
		}
		if (i == null) {
			throw new IllegalArgumentException("Unknown column '" + column + "' in the query result");
		}
		return i;
	}

	private String value(int column) {
		if (cursor < 1 || cursor > rows.size()) {
			throw new IllegalStateException(closed ? "The query result is closed" : "No current row in the query result");
		}
		if (column < 1 || column > labels.length) {
			throw new IllegalArgumentException("No column " + column + " in the query result");
		}
		return rows.get(cursor - 1)[column - 1];
	}

	private static BigDecimal number(String v) {
		v = v.trim();
		if (v.isEmpty()) {
			return BigDecimal.ZERO;
		}
		if (v.equalsIgnoreCase("true")) {
			return BigDecimal.ONE;
		}
		if (v.equalsIgnoreCase("false")) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(v);
	}

	public String getString(int column) {
		return value(column);
	}

	/** a blank column name (a file column left unmapped in an import) reads as no value */
	public String getString(String column) {
		return column.isEmpty() ? null : getString(findColumn(column));
	}

	public int getInt(int column) {
		String v = value(column);
		return v == null ? 0 : number(v).intValue();
	}

	public int getInt(String column) {
		return getInt(findColumn(column));
	}

	private long getLong(int column) {
		String v = value(column);
		return v == null ? 0L : number(v).longValue();
	}

	public long getLong(String column) throws SQLException {
		return getLong(findColumn(column));
	}

	private double getDouble(int column) {
		String v = value(column);
		return v == null ? 0d : number(v).doubleValue();
	}

	public double getDouble(String column) {
		return getDouble(findColumn(column));
	}

	private float getFloat(int column) {
		String v = value(column);
		return v == null ? 0f : number(v).floatValue();
	}

	public float getFloat(String column) {
		return getFloat(findColumn(column));
	}

	public byte getByte(String column) {
		String v = value(findColumn(column));
		return v == null ? 0 : number(v).byteValue();
	}

	public boolean getBoolean(String column) {
		String v = value(findColumn(column));
		if (v == null) {
			return false;
		}
		v = v.trim();
		if (v.equalsIgnoreCase("true")) {
			return true;
		}
		if (v.isEmpty() || v.equalsIgnoreCase("false")) {
			return false;
		}
		try {
			return new BigDecimal(v).signum() != 0;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/** the current row as label=value pairs */
	public String getRowAsString() {
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (int i = 1; i <= labels.length; i++) {
			row.put(labels[i - 1], value(i));
		}
		return row.toString();
	}

	public String getText(String column) { return getString(column); }
	public String getTextByName(String column) { return getString(column); }
	public String getValue(String column) { return getString(column); }
	public String getFormattedNumber(String column) { return getString(column); }

	public int getIntValue(String column) { return getInt(column); }

	public double getDoubleValue(String column) { return getDouble(column); }
	public double getDoubleByLabel(String column) { return getDouble(column); }
	public double getDoubleByName(String column) { return getDouble(column); }
	public double getDoubleField(String column) { return getDouble(column); }
	public double readDouble(String column) { return getDouble(column); }
	public double doubleValue(String column) { return getDouble(column); }
	public double getNumber(String column) { return getDouble(column); }
	public double getNumberByName(String column) { return getDouble(column); }
	public double readNumber(String column) { return getDouble(column); }
	public double getAmount(String column) { return getDouble(column); }
	public double getRate(String column) { return getDouble(column); }

	public float getFloatByLabel(String column) { return getFloat(column); }
	public float getFloatValue(String column) { return getFloat(column); }
	public float readFloat(String column) { return getFloat(column); }
	public float floatValue(String column) { return getFloat(column); }
	public float getDecimal(String column) { return getFloat(column); }

	// ---------------------------------------------------------------------------------------
	// Changing the current row (in memory only)
	// ---------------------------------------------------------------------------------------

	public void updateString(String column, String value) {
		int i = findColumn(column);
		value(i);
		rows.get(cursor - 1)[i - 1] = value;
	}

	public void updateInt(String column, int value) { updateString(column, String.valueOf(value)); }
	public void updateLong(String column, long value) { updateString(column, String.valueOf(value)); }
	public void updateDouble(String column, double value) { updateString(column, String.valueOf(value)); }
	public void updateFloat(String column, float value) { updateString(column, String.valueOf(value)); }

	/** the changes are already in the row held in memory; there is nothing to write back */
	public void updateRow() {
	}
}
