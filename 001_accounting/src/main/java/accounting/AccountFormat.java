package accounting;

/** Texto de ancho fijo: tantos caracteres como el nivel de una cuenta, o tan ancho como un texto de muestra. */
public class AccountFormat extends ValueFormat {
	private final String sample;

	public AccountFormat(int digits) {
		this("9".repeat(Math.max(digits, 1)));
	}

	public AccountFormat(String sample) {
		this.sample = sample;
	}

	@Override
	public String toString() {
		return sample;
	}
}
