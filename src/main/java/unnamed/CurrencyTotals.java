package unnamed;

import java.util.Arrays;

/**
 * Running sums of one currency (or one group), kept in numbered slots: slot 2 may hold the
 * amount, slot 3 the discount, and so on, as each page decides.
 */
public class CurrencyTotals  {

	private int currencyId;
	private double[] values = new double[8];
	private boolean[] used = new boolean[8];

	public CurrencyTotals() {
	}

	public CurrencyTotals(int currencyId) {
		this.currencyId = currencyId;
	}

	private void ensure(int slot) {
		if (slot >= values.length) {
			int n = Math.max(slot + 1, values.length * 2);
			values = Arrays.copyOf(values, n);
			used = Arrays.copyOf(used, n);
		}
	}

	public void add(int slot, double amount) {
		ensure(slot);
		values[slot] += amount;
		used[slot] = true;
	}

	public void set(int slot, double amount) {
		ensure(slot);
		values[slot] = amount;
		used[slot] = true;
	}

	public double get(int slot) {
		return slot < values.length ? values[slot] : 0;
	}

	/** Number of slots written since the last clear. */
	public int size() {
		int n = 0;
		for (boolean u : used) {
			if (u) n++;
		}
		return n;
	}

	/** Sets every slot back to zero; the currency stays. */
	public void clear() {
		Arrays.fill(values, 0);
		Arrays.fill(used, false);
	}

	public int getCurrencyId() {
		return currencyId;
	}

	public void setId(int currencyId) {
		this.currencyId = currencyId;
	}

	public void addQuantity(int slot, double amount) { add(slot, amount); }
	public double getTotal(int slot) { return get(slot); }
	public double getAmount(int slot) { return get(slot); }
	public double getValue(int slot) { return get(slot); }
	public double total(int slot) { return get(slot); }
	public double amount(int slot) { return get(slot); }
	public int getCurrency() { return getCurrencyId(); }
	public int getCurrencyIndex() { return getCurrencyId(); }
	public int currency() { return getCurrencyId(); }
	public int currencyId() { return getCurrencyId(); }
	public void startGroup(int id) { setId(id); }
	public int getCount() { return size(); }
	public void reset() { clear(); }
	public void flush() { clear(); }
	public void close() { clear(); }
	public void finish() { clear(); }
	public void addAmount(int slot, double amount) { add(slot, amount); }

	/** the currency code (e.g. of online payments) the sums are kept for; the id stays 0 */
	private String currencyCode;

	public CurrencyTotals(String currencyCode) {
		this.currencyCode = currencyCode;
	}
	public double getQuantity(int slot) { return get(slot); }
}
