/*
 * Holds one key, value and enabled flag tied to a final InvoicePrinter parent; the constructor's
 * last three assignments set the stored values.
 */
package unnamed;

public class ServletParam {
    public String key;
    public String value;
    public boolean enabled;

    public ServletParam(InvoicePrinter parent, String key, String value, boolean enabled) {
        this.parent = parent;
        this.key = null;
        this.value = null;
        this.enabled = false;
        this.key = key;
        this.value = value;
        this.enabled = enabled;
    }
    final InvoicePrinter parent;
}
