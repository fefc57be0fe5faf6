/*
 * Turns DD-MM-YYYY text into an XDate, rejecting both a bad shape and an impossible calendar day.
 * The getters all return that parsed object as an XDate.
 */
package accounting;

import java.time.DateTimeException;
import java.time.LocalDate;

import lib.util.XDate;

/** Campo de fechas escritas como DD-MM-YYYY; su valor es un XDate. */
public class DateField extends TextField {

	public DateField() {
		super(10);
	}

	@Override
	protected Object parse(String text) {
		String value = text.trim();
		// Empty text gives null, so the field can be left blank.
		if (value.isEmpty())
			return null;
		if (!value.matches("[0-9]{2}-[0-9]{2}-[0-9]{4}"))
			throw new ValidationException("Fecha errónea (DD-MM-AAAA): " + value);
		XDate date = new XDate(value);
		// The regex checks only the digit pattern. LocalDate.of rejects impossible values such as
		// day 31 in month 02.
		try {
			LocalDate.of(date.getAnyo(), date.getMes(), date.getDia());
		}
		catch (DateTimeException ex) {
			throw new ValidationException("Fecha errónea: " + value);
		}
		return date;
	}

	public XDate getDate() {
		return (XDate)getObject();
	}

	public XDate getSelectedDate() {
		return getDate();
	}

	@Override
	public XDate getValue() {
		return getDate();
	}
}
