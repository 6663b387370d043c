package unnamed;

/**
 * A named field: a column of a query page (name, label, type code), a custom field with its
 * print settings, or a simple name/value pair (recipient and message of a merge job).
 */
public class ColumnDef  {

	public String name = "";
	public String key = "";
	public String label = "";
	public String value = "";
	// type code of a query column: N, NS, T, D, DT, B, C
	public String type = "T";
	public String dataType = "";
	public String editable = "0";
	public String printVisible = "1";
	public String placement = "";
	public String options = "";

	// recipient and text of a merge job
	public String number;
	public String message;

	// unit of measure picked for a quantity
	public int multiplier = 1;
	public String unitLabel = "";
	public double conversionFactor = 1;
	public double factor = 1;

	public ColumnDef() {
	}

	public ColumnDef(String name, String value) {
		this.name = name;
		this.key = name;
		this.label = name;
		this.number = name;
		this.value = value;
		this.message = value;
	}

	public ColumnDef(String name, String label, String type) {
		this.name = name;
		this.key = name;
		this.label = label;
		this.value = label;
		this.type = type;
		this.dataType = type;
	}

	public ColumnDef(String name, String value, String dataType, String editable, String printVisible,
			String placement, String label, String options) {
		this.name = name;
		this.key = name;
		this.value = value;
		this.dataType = dataType;
		this.type = dataType;
		this.editable = editable;
		this.printVisible = printVisible;
		this.placement = placement;
		this.label = label;
		this.options = options;
	}
}
