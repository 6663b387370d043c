/*
 * Holds the field definitions of one table as an ordered list: a fixed ID column first, then one
 * entry per row of the query given to the constructor. Each entry keeps its name, label, numeric
 * data type, list values, hint, group, flags and list position. The static dataTypeNames and
 * sqlTypeFor map the same data-type codes, 0 to 26, to display names and to MySQL column types.
 * Callers read entries through 1-based accessors or walk the public entries list directly.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class FieldList {

    /**
     * Index 0 always holds the ID column added by the constructor, and query rows follow in the
     * order they were read.
     */
    public List<FieldDef> entries = new ArrayList<>();

    /**
     * Display names indexed by data-type code, with 27 entries for codes 0 to 26. Codes 17 to 26
     * are reference types whose names are built from the session's labels, so the array is rebuilt
     * on each call. For example, an item label of Product gives Product-ID at index 17.
     */
    public static String[] dataTypeNames(UserSession session) {
        return new String[]{"Money", "Text", "Large Text", "HTML Formated Text", "List",
            "Time", "Date", "DateTime", "Number", "Decimal", "Email", "Mobile Number", "Boolean (Yes/No)", "Three States",
            "Picture", "Check List", "", session.getItemLabel() + "-ID", session.getWarehouseLabel() + "-ID", session.getLocationLabel() + "-ID", session.getUnitLabel() + "-ID",
            session.getCategoryLabel() + "-ID", session.getClassLabel() + "-ID", session.getCustomerLabel() + "-ID",
            session.getSupplierLabel() + "-ID", "Bank-Account-ID", session.getAccountLabel() + "-ID"};
    }

    /**
     * Maps a data-type code to a MySQL column definition. Codes 12 and 13 carry NOT NULL defaults
     * of 0 and -1, codes 17 to 26 all become INT, and any code outside 0 to 26 yields an empty
     * string.
     */
    public static String sqlTypeFor(int i) {
        String sqlType = "";
        switch (i) {
            case 0:
                sqlType = "DECIMAL(16,2) ";
                break;
            case 1:
                sqlType = "VARCHAR(150)";
                break;
            case 2:
                sqlType = "TEXT";
                break;
            case 3:
                sqlType = "MEDIUMTEXT";
                break;
            case 4:
                sqlType = "VARCHAR(30)";
                break;
            case 5:
                sqlType = "TIME";
                break;
            case 6:
                sqlType = "DATE";
                break;
            case 7:
                sqlType = "DATETIME";
                break;
            case 8:
                sqlType = "INT";
                break;
            case 9:
                sqlType = "DECIMAL(16,2)";
                break;
            case 10:
                sqlType = "VARCHAR(50)";
                break;
            case 11:
                sqlType = "VARCHAR(20)";
                break;
            case 12:
                sqlType = "TINYINT( 1 ) NOT NULL DEFAULT '0'";
                break;
            case 13:
                sqlType = "TINYINT( 1 ) NOT NULL DEFAULT '-1'";
                break;
            case 14:
                sqlType = "VARCHAR(20)";
                break;
            case 15:
                sqlType = "VARCHAR(60)";
                break;
            case 16:
                sqlType = "VARCHAR(2)";
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                sqlType = "INT";
                break;
            default:
                break;
        }
        return sqlType;
    }

    /**
     * Reads the rows from their current position and closes them when done. Each row must supply
     * FieldName, FieldLabel, DataType, ListValues, FieldHint, FieldGroup, DisplayOrder, Required,
     * Editable, Searchable and ShowinView. A flag counts as true only when its byte is exactly 1.
     */
    public FieldList(QueryResult rows, UserSession session) {
        // the implicit ID column always comes first
        FieldDef defaultField = new FieldDef(this);
        defaultField.fieldName = "ID";
        defaultField.label = "ID";
        defaultField.dataType = 8;
        defaultField.listValues = "";
        defaultField.hint = "";
        defaultField.group = "";
        defaultField.displayOrder = 0;
        defaultField.required = true;
        defaultField.editable = false;
        defaultField.searchable = true;
        defaultField.shownInView = true;
        defaultField.sqlType = dataTypeNames(session)[defaultField.dataType];
        defaultField.position = 0;
        entries.add(defaultField);
        // Any exception while reading stops the loop, such as a DataType of 27 or more indexing
        // past dataTypeNames. Entries read before it are kept, and the rows are still closed
        // below.
        try {
            while (rows.next()) {

                FieldDef field = new FieldDef(this);
                field.fieldName = rows.getString("FieldName");
                field.label = rows.getString("FieldLabel");
                field.dataType = rows.getInt("DataType");
                field.listValues = rows.getString("ListValues");
                field.hint = rows.getString("FieldHint");
                field.group = rows.getString("FieldGroup");
                field.displayOrder = rows.getInt("DisplayOrder");
                field.required = rows.getByte("Required") == 1;
                field.editable = rows.getByte("Editable") == 1;
                field.searchable = rows.getByte("Searchable") == 1;
                field.shownInView = rows.getByte("ShowinView") == 1;
                field.sqlType = dataTypeNames(session)[field.dataType];
                // Position equals the entry's index in the list, so the first query row gets 1,
                // after the ID column at 0.
                field.position = entries.size();
                entries.add(field);

            }
        } catch (Exception ex) {
        }
        rows.close();

    }

    public int size() {
        return entries.size();
    }

    /**
     * Accessors take a 1-based index and read entries at i - 1, so index 1 is the ID column and
     * size() is the last valid index. With two query rows, fieldName(3) returns the second row's
     * FieldName.
     */
    public String listValues(int i) {
        return entries.get(i - 1).listValues;
    }

    public String hint(int i) {
        return entries.get(i - 1).hint;
    }

    public String group(int i) {
        return entries.get(i - 1).group;
    }

    public String label(int i) {
        return entries.get(i - 1).label;
    }

    public String fieldName(int i) {
        return entries.get(i - 1).fieldName;
    }

    public int dataType(int i) {
        return entries.get(i - 1).dataType;
    }

    public String sqlType(int i) {
        return entries.get(i - 1).sqlType;
    }

    public boolean isEditable(int i) {
        return entries.get(i - 1).editable;
    }

    public boolean isRequired(int i) {
        return entries.get(i - 1).required;
    }

    public boolean isSearchable(int i) {
        return entries.get(i - 1).searchable;
    }

    public boolean isShownInView(int i) {
        return entries.get(i - 1).shownInView;
    }

}
