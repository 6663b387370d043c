package unnamed;

/**
 * A running total passed to helpers that add to it (for example the cost of stock used).
 */
public class Accumulator  {

	private double total = 0;

	public Accumulator() {
	}

	public void add(double amount) {
		total += amount;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getValue() { return getTotal(); }
	public double total() { return getTotal(); }
	public void setValue(double total) { setTotal(total); }
	public void set(double total) { setTotal(total); }
}
