package accounting;

/** Códigos numéricos (asientos, líneas, días...) de un número fijo de cifras, alineados a la derecha. */
public class TextFormat extends ValueFormat {
	private final int digits;

	public TextFormat(int digits) {
		this.digits = digits;
	}

	public int getDigits() {
		return digits;
	}

	@Override
	public String toString() {
		return "9".repeat(Math.max(digits, 1));
	}
}
