package unnamed;

import java.io.Serializable;

/**
 * A row of the `currency` table: the currency pickers list them and the ledgers give each one
 * its own debit/credit columns.
 */
public class CurrencyColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	int id;
	// ISO code (`Name`)
	String name;
	String word;
	// HTML entity of the symbol (`HtmlEntity`)
	String symbol;
	String country;
	// rate to the global currency (`ToGCRate`)
	float rate;

	public CurrencyColumn(int id, String name, String word, String symbol, String country, float rate) {
		this.id = id;
		this.name = name == null ? "" : name;
		this.word = word == null ? "" : word;
		this.symbol = symbol == null ? "" : symbol;
		this.country = country == null ? "" : country;
		this.rate = rate;
	}

	public int getId() { return id; }
	public int getCurrencyId() { return getId(); }
	public String getName() { return name; }
	public String getCurrencyName() { return getName(); }
	public String getWord() { return word; }
	public String getSymbol() { return symbol; }
	public String getCountry() { return country; }
	public float getToggleRate() { return rate; }

	@Override
	public String toString() { return name; }
}
