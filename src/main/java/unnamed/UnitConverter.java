package unnamed;

/**
 * The unit a quantity is shown in: its name and how many base units it holds, so that a price
 * per base unit can be shown per that unit.
 */
public class UnitConverter  {

	private int multiplier;
	private String unitName = "";

	public UnitConverter(int multiplier) {
		this.multiplier = multiplier;
	}

	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public String getUnitName() {
		return unitName;
	}

	/** Base units per shown unit. */
	public double getFactor() {
		return multiplier;
	}

	public double getConvertedFactor() { return getFactor(); }
}
