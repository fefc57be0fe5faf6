package accounting;

/**
 * Campo del NIF, NIE o CIF: en mayúsculas, sin blancos ni guiones, y con su carácter de control.
 */
public class NifField extends TextField {
	private static final String LETTERS = "TRWAGMYFPDXBNJZSQVHLCKE";

	public NifField() {
		super(15, true);
	}

	@Override
	protected Object parse(String text) {
		String value = (String)super.parse(text.replace("-", "").replace(" ", ""));
		if (value != null && !isValid(value))
			throw new ValidationException("NIF erróneo: " + value);
		return value;
	}

	/** Comprueba la letra de un DNI/NIE o el carácter de control de un CIF; null no es válido. */
	public static boolean isValid(Object value) {
		if (!(value instanceof String))
			return false;
		String nif = ((String)value).trim().toUpperCase();
		if (nif.matches("[0-9XYZ][0-9]{7}[A-Z]")) {
			int number = Integer.parseInt("XYZ".indexOf(nif.charAt(0)) >= 0
				? "XYZ".indexOf(nif.charAt(0)) + nif.substring(1, 8) : nif.substring(0, 8));
			return LETTERS.charAt(number % 23) == nif.charAt(8);
		}
		if (nif.matches("[ABCDEFGHJKLMNPQRSUVW][0-9]{7}[0-9A-J]")) {
			int sum = 0;
			for (int i = 1; i <= 7; i++) {
				int digit = nif.charAt(i) - '0';
				sum += i % 2 == 0 ? digit : digit * 2 / 10 + digit * 2 % 10;
			}
			int control = (10 - sum % 10) % 10;
			char last = nif.charAt(8);
			return last == '0' + control || last == "JABCDEFGHI".charAt(control);
		}
		return false;
	}
}
