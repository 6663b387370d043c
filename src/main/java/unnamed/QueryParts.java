package unnamed;

/**
 * Paging parts of a list query: the select modifier that lets FOUND_ROWS() count the whole set,
 * the limit clause for the current page and the figures the pager shows.
 */
public class QueryParts  {

	// rows per page when the user has default paging on
	public int defaultMaxRows = 100;
	// upper bound of rows fetched at once
	public int maxRows = 1000;
	public int rowLimit = 0;
	public int start = 0;
	public int end = 0;
	public int totalRows = 0;
	public boolean hasMore = false;
	public boolean counted = false;
	public String limitClause = "";

	// figures used by the pager widgets
	public boolean paged = false;
	public int startRow = 0;
	public int endRow = 0;
	public int totalRecords = 0;

	// the limit clause under the other names the list pages read
	public String suffix = "";
	public String tail = "";
	public String limit = "";
	public String pagingClause = "";
	public String sqlSuffix = "";
	public String orderLimit = "";
	public String orderClause = "";
	public String orderBy = "";
	public String fromClause = "";
	public String from = "";
	public String fromPart = "";
	public String whereClause = "";
	public String filter = "";
	public String clause = "";

	public static final String SELECT_MODIFIER = " SQL_CALC_FOUND_ROWS ";

	/**
	 * Returns the modifier that goes right after SELECT, so that the total can be read with
	 * FOUND_ROWS() afterwards. Also copies the limit clause into its other names, since the
	 * pages read it after building the select.
	 */
	public String getSelectPrefix() {
		suffix = tail = limit = pagingClause = sqlSuffix = orderLimit = orderClause = orderBy = limitClause;
		fromClause = from = fromPart = whereClause = filter = clause = limitClause;
		return SELECT_MODIFIER;
	}

	public String getColumns() { return getSelectPrefix(); }
	public String getSelectColumns() { return getSelectPrefix(); }
	public String getSelectList() { return getSelectPrefix(); }
	public String selectColumns() { return getSelectPrefix(); }
	public String getSelectFields() { return getSelectPrefix(); }
	public String selectPrefix() { return getSelectPrefix(); }
	public String columns() { return getSelectPrefix(); }
	public String getSelectModifiers() { return getSelectPrefix(); }
	public String buildColumns() { return getSelectPrefix(); }
	public String getSelectModifier() { return getSelectPrefix(); }
	public String getSelectClause() { return getSelectPrefix(); }
	public String selectClause() { return getSelectPrefix(); }
	public String getFields() { return getSelectPrefix(); }
	public String select() { return getSelectPrefix(); }
	public String getSelectPart() { return getSelectPrefix(); }
	public String getSelect() { return getSelectPrefix(); }
	public String getSelectFrom() { return getSelectPrefix(); }
	public String selectModifier() { return getSelectPrefix(); }
	public String selectList() { return getSelectPrefix(); }
	public String getFromClause() { return getSelectPrefix(); }

	public String selectFields() { return getSelectPrefix(); }
}
