package accounting;

/** Campo de códigos numéricos que se guardan como texto (cuentas): solo admite dígitos y el punto con que
 se abrevian los ceros intermedios. */
public class NumberBase extends TextField {

	public NumberBase(int columns) {
		super(columns);
	}

	@Override
	protected Object parse(String text) {
		Object value = super.parse(text);
		if (value != null && !((String)value).matches("[0-9.]+"))
			throw new ValidationException("Sólo se admiten dígitos: " + value);
		return value;
	}
}
