package unnamed;

/**
 * A field that an import can fill: its column in the target table, the label shown on the
 * mapping form, a type hint for the user, the maximum length and whether a value is required.
 */
public class ImportColumn  {

	public BaseImportServlet owner;
	public String columnName = "";
	public String label = "";
	public String type = "Text";
	public String size = "";
	public boolean required = false;

	public ImportColumn(String columnName, String label, String type) {
		this(null, columnName, label, type, "", false);
	}

	public ImportColumn(String columnName, String label, String type, String size) {
		this(null, columnName, label, type, size, false);
	}

	public ImportColumn(String columnName, String label, String type, boolean required) {
		this(null, columnName, label, type, "", required);
	}

	public ImportColumn(String columnName, String label, String type, String size, boolean required) {
		this(null, columnName, label, type, size, required);
	}

	public ImportColumn(BaseImportServlet owner, String columnName, String label, String type) {
		this(owner, columnName, label, type, "", false);
	}

	public ImportColumn(BaseImportServlet owner, String columnName, String label, String type, String size) {
		this(owner, columnName, label, type, size, false);
	}

	public ImportColumn(BaseImportServlet owner, String columnName, String label, String type, boolean required) {
		this(owner, columnName, label, type, "", required);
	}

	public ImportColumn(BaseImportServlet owner, String columnName, String label, String type, String size,
			boolean required) {
		this.owner = owner;
		this.columnName = columnName;
		this.label = label;
		this.type = type;
		this.size = size == null ? "" : size;
		this.required = required;
	}

	/** Maximum length, or 0 when there is none. */
	public int maxLength() {
		try {
			return Integer.parseInt(size.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
