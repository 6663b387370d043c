package unnamed;

/** A UnitConverter read back by its label. */
public class UnitMeasure extends UnitConverter {

	public UnitMeasure(int multiplier) {
		super(multiplier);
	}

	public String getLabel() {
		return getUnitName();
	}
}
