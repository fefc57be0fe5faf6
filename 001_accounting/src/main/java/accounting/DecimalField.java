package accounting;

/** Campo de cantidades decimales (bases, tipos e importes de un DUA): un AmountField. */
public class DecimalField extends AmountField {

	public DecimalField(int integers, int decimals) {
		super(integers, decimals);
	}

	public DecimalField(int integers, int decimals, boolean signed) {
		super(integers, decimals, signed);
	}
}
