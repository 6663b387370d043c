package unnamed;

/** One field of a custom module (a row of `shareddatabase_fields`) as FieldList reads it. */
public class FieldDef {

    public final FieldList list;
    public String fieldName;
    public String label;
    public int dataType;
    public String listValues;
    public String hint;
    public String group;
    public int displayOrder;
    public boolean required;
    public boolean editable;
    public boolean searchable;
    public boolean shownInView;
    public String sqlType;
    public int position;

    public FieldDef(FieldList list) {
        this.list = list;
    }
}
