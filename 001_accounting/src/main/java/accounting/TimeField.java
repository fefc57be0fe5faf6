package accounting;

import lib.util.XTime;

/** Campo de horas escritas como HH:MM o HH:MM:SS; su valor es un XTime. */
public class TimeField extends TextField {

	public TimeField() {
		super(8);
	}

	@Override
	protected Object parse(String text) {
		String value = text.trim();
		// Blank text clears the field instead of failing.
		if (value.isEmpty())
			return null;
		try {
			return new XTime(value);
		} catch (IllegalArgumentException e) {
			// The bad text is shown with the expected HH:MM:SS form.
			throw new ValidationException("Hora errónea (HH:MM:SS): " + value);
		}
	}
}
