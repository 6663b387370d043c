package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

/**
 * One JDBC connection to the MariaDB database named by dbHost/dbPort/dbName (user and password
 * from the DBUser/DBPass settings). The connection is opened on first use and stays open until
 * close(). Queries come back as QueryResult, read fully into memory.
 */
public class DbConnection {

	/** every connection that is open now, for closeAll() */
	private static final Set<DbConnection> openConnections = ConcurrentHashMap.newKeySet();

	public String dbHost;
	public String dbPort;
	public String dbName;
	public String dbUser;
	public String dbPassword;

	private Connection connection;
	private String lastQuery = "";
	private String errorMessage = "";
	/** result of the last commit; stays false after a failed commit until the next transaction */
	private boolean success = true;
	private boolean inTransaction = false;

	private static String setting(String value, String key, String fallback) {
		if (value != null && !value.trim().isEmpty()) {
			return value.trim();
		}
		String v = ApplicationHelper.appConfig == null ? null : ApplicationHelper.appConfig.getProperty(key);
		return v != null && !v.trim().isEmpty() ? v.trim() : fallback;
	}

	/** the JDBC connection, opened on first use */
	@SneakyThrows
	public Connection getConnection() {
		if (connection == null || connection.isClosed()) {
			Class.forName("org.mariadb.jdbc.Driver");
			String url = "jdbc:mariadb://" + setting(dbHost, "DBHost", "localhost") + ":" + setting(dbPort, "DBPort", "3306")
					+ "/" + setting(dbName, "DBName", "");
			connection = DriverManager.getConnection(url, setting(dbUser, "DBUser", "root"), setting(dbPassword, "DBPass", ""));
			try (Statement st = connection.createStatement()) {
				st.execute("SET SESSION sql_mode='NO_ENGINE_SUBSTITUTION'"); // the program's SQL writes '' into date and number columns
			}
			openConnections.add(this);
		}
		return connection;
	}

	public Connection getRawConnection() { return getConnection(); }

	/** switches this connection to another database of the same server */
	@SneakyThrows
	public void useDatabase(String name) {
		dbName = name;
		if (connection != null && !connection.isClosed()) {
			connection.setCatalog(name);
		}
	}

	private SQLException failed(SQLException ex) {
		errorMessage = ex.getMessage();
		return ex;
	}

	// ---------------------------------------------------------------------------------------
	// Statements
	// ---------------------------------------------------------------------------------------

	/** runs a SELECT (or any statement giving rows) and reads its rows into memory */
	@SneakyThrows
	public QueryResult query(String sql) {
		lastQuery = sql;
		try (Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return new QueryResult(rs);
		} catch (SQLException ex) {
			throw failed(ex);
		}
	}

	/** query() with the values bound, in order, to the statement's ? marks */
	@SneakyThrows
	public QueryResult query(String sql, String... values) {
		lastQuery = sql;
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			bind(ps, values);
			try (ResultSet rs = ps.executeQuery()) {
				return new QueryResult(rs);
			}
		} catch (SQLException ex) {
			throw failed(ex);
		}
	}

	public QueryResult executeQuery(String sql) { return query(sql); }
	public QueryResult Query(String sql) { return query(sql); }
	public QueryResult runQuery(String sql) { return query(sql); }
	public QueryResult openQuery(String sql) { return query(sql); }

	/** query whose rows cache the values read from them */
	@SneakyThrows
	public CachedResultSet queryCached(String sql) {
		lastQuery = sql;
		try (Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return new CachedResultSet(rs);
		} catch (SQLException ex) {
			throw failed(ex);
		}
	}

	/**
	 * Runs an INSERT/UPDATE/DELETE/DDL statement and gives the number of rows it changed. Unlike
	 * query() it declares SQLException: the pages that write catch it.
	 */
	public int executeUpdate(String sql) throws SQLException {
		lastQuery = sql;
		try (Statement st = getConnection().createStatement()) {
			return st.executeUpdate(sql);
		} catch (SQLException ex) {
			throw failed(ex);
		}
	}

	/** executeUpdate() with the values bound, in order, to the statement's ? marks */
	public int executeUpdate(String sql, String... values) throws SQLException {
		lastQuery = sql;
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			bind(ps, values);
			return ps.executeUpdate();
		} catch (SQLException ex) {
			throw failed(ex);
		}
	}

	private static void bind(PreparedStatement ps, String... values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			ps.setString(i + 1, values[i]);
		}
	}

	public int execute(String sql) throws SQLException { return executeUpdate(sql); }
	public int update(String sql) throws SQLException { return executeUpdate(sql); }

	/** id generated by the last INSERT on this connection (0 if none) */
	@SneakyThrows
	public int getLastInsertId() {
		try (Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery("SELECT LAST_INSERT_ID()")) {
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	public int lastInsertId() { return getLastInsertId(); }
	public int getLastSequenceId() { return getLastInsertId(); }
	public int getLastGeneratedId() { return getLastInsertId(); }
	public int lastSequenceId() { return getLastInsertId(); }
	public int getNextId() { return getLastInsertId(); }
	public int getLastIntakeId() { return getLastInsertId(); }
	public int getLastStockId() { return getLastInsertId(); }
	public int lastGeneratedId() { return getLastInsertId(); }
	public int lastInsertIdFallback() { return getLastInsertId(); }
	public int getLastInsertIdOrZero() { return getLastInsertId(); }
	public int getNewId() { return getLastInsertId(); }
	public int getLastSequenceValue() { return getLastInsertId(); }
	public int getGeneratedId() { return getLastInsertId(); }
	public int getGeneratedKey() { return getLastInsertId(); }

	public int countRows(QueryResult result) { return result.getRowCount(); }
	public int rowCount(QueryResult result) { return countRows(result); }
	public int getRowCount(QueryResult result) { return countRows(result); }
	public int count(QueryResult result) { return countRows(result); }

	// ---------------------------------------------------------------------------------------
	// Transactions
	// ---------------------------------------------------------------------------------------

	/** starts a transaction: the statements that follow are kept until commit() */
	@SneakyThrows
	public void beginTransaction() {
		if (!inTransaction) {
			getConnection().setAutoCommit(false);
			inTransaction = true;
			success = true;
			errorMessage = "";
		}
	}

	public void startTransaction() { beginTransaction(); }
	public void begin() { beginTransaction(); }

	/**
	 * Commits the open transaction and goes back to auto-commit. A failed commit is rolled back
	 * and its message kept for getErrorMessage(). Without an open transaction it gives the result
	 * of the last commit.
	 */
	public boolean commit() {
		if (inTransaction) {
			inTransaction = false;
			try {
				connection.commit();
				success = true;
			} catch (SQLException ex) {
				success = false;
				failed(ex);
				try {
					connection.rollback();
				} catch (SQLException ignored) {
				}
			}
			try {
				connection.setAutoCommit(true);
			} catch (SQLException ex) {
				success = false;
				failed(ex);
			}
		}
		return success;
	}

	/** rolls back the open transaction and goes back to auto-commit; without one it does nothing */
	public void rollback() {
		if (inTransaction) {
			inTransaction = false;
			try {
				connection.rollback();
				connection.setAutoCommit(true);
			} catch (SQLException ex) {
				failed(ex);
			}
		}
	}

	public boolean commitTransaction() { return commit(); }
	public boolean endTransaction() { return commit(); }
	public boolean isSuccess() { return commit(); }
	public boolean isOk() { return commit(); }
	public boolean IsOk() { return commit(); }
	public boolean isSuccessful() { return commit(); }
	public boolean isCommitted() { return commit(); }
	public boolean commitSucceeded() { return commit(); }
	public boolean transactionSucceeded() { return commit(); }
	public boolean hasErrors() { return commit(); }

	/** message of the last failed statement or commit */
	public String getErrorMessage() {
		return errorMessage;
	}

	public String getLastError() { return getErrorMessage(); }
	public String getError() { return getErrorMessage(); }
	public String lastError() { return getErrorMessage(); }
	public String getTransactionError() { return getErrorMessage(); }

	// ---------------------------------------------------------------------------------------
	// Information for error reports
	// ---------------------------------------------------------------------------------------

	/** the last statement run on this connection */
	public String getLastQuery() {
		return lastQuery;
	}

	public String getLastSql() { return getLastQuery(); }
	public String lastSql() { return getLastQuery(); }
	public String getLastStatement() { return getLastQuery(); }
	public String lastStatement() { return getLastQuery(); }
	public String getWriter() { return getLastQuery(); }
	public String getLogWriter() { return getLastQuery(); }
	public String getErrorWriter() { return getLastQuery(); }
	public String getLogger() { return getLastQuery(); }
	public String getErrorLog() { return getLastQuery(); }
	public String getLog() { return getLastQuery(); }
	public String getConnectionLog() { return getLastQuery(); }
	public String getDebugInfo() { return getLastQuery(); }
	public String getErrorContext() { return getLastQuery(); }
	public String getRequest() { return getLastQuery(); }
	public String getOutput() { return getLastQuery(); }

	public String getDatabaseName() {
		return dbName;
	}

	/** host:port/database of this connection */
	public String getConnectionInfo() {
		return dbHost + ":" + dbPort + "/" + dbName;
	}

	public String getConnectionName() { return getConnectionInfo(); }
	public String getConnectionLabel() { return getConnectionInfo(); }
	public String getDbSource() { return getConnectionInfo(); }

	// ---------------------------------------------------------------------------------------
	// Closing
	// ---------------------------------------------------------------------------------------

	/** closes the connection; a transaction that was not committed is rolled back */
	public void close() {
		openConnections.remove(this);
		if (connection != null) {
			try {
				if (inTransaction && !connection.isClosed()) {
					connection.rollback();
				}
			} catch (SQLException ignored) {
			}
			try {
				connection.close();
			} catch (SQLException ignored) {
			}
		}
		connection = null;
		inTransaction = false;
	}

	public void release() { close(); }
	public void release(String clientId) { close(); }
	public void disconnect() { close(); }
	public void closeConnection() { close(); }
	public void closeStatements() { close(); }

	/** closes every connection still open (when the web application stops) */
	public static void closeAll() {
		for (DbConnection c : new ArrayList<DbConnection>(openConnections)) {
			c.close();
		}
	}

	public int executeStatement(String sql) throws SQLException { return executeUpdate(sql); }
}
