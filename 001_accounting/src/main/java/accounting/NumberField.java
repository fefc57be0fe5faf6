/*
 * Integer text field: parse trims the text, returns null when blank, accepts an optional leading
 * minus only when signed, and rejects more than the configured number of digits (the minus does
 * not count), so getValue, getNumber and getInteger all return the same parsed Integer.
 */
package accounting;

/** Campo de números enteros de hasta un número de dígitos; su valor es un Integer. */
public class NumberField extends TextField {
	private final int digits;
	private final boolean signed;

	public NumberField(int digits) {
		this(digits, true);
	}

	public NumberField(int digits, boolean signed) {
		// One extra column is reserved for the minus sign when signed, e.g. 6 signed digits give a
		// width of 7.
		super(digits + (signed ? 1 : 0));
		this.digits = digits;
		this.signed = signed;
		setHorizontalAlignment(RIGHT);
	}

	@Override
	protected Object parse(String text) {
		String value = text.trim();
		if (value.isEmpty())
			return null;
		if (!value.matches(signed ? "-?[0-9]+" : "[0-9]+"))
			throw new ValidationException("Número erróneo: " + value);
		if (value.replace("-", "").length() > digits)
			throw new ValidationException("El número " + value + " tiene más de " + digits + " dígitos.");
		return Integer.valueOf(value);
	}

	@Override
	public Integer getValue() {
		return (Integer)getObject();
	}

	public Integer getNumber() {
		return (Integer)getObject();
	}

	public Integer getInteger() {
		return getNumber();
	}

	public int getIntValue() {
		Integer value = getNumber();
		return value == null ? 0 : value;
	}
}
