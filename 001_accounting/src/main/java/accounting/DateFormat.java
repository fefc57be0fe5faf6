/*
 * Formats java.util.Date values with SimpleDateFormat, using the stored pattern and locale. Any
 * other value goes to the base ValueFormat.
 */
package accounting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Fechas: dd-MM-yyyy (dd-MM-yy en corto) o el patrón y el idioma de un formato de impresión. */
public class DateFormat extends ValueFormat {
	private final String pattern;
	private final Locale locale;

	public DateFormat() {
		this(true);
	}

	public DateFormat(boolean longYear) {
		this(longYear ? "dd-MM-yyyy" : "dd-MM-yy", null);
	}

	public DateFormat(String pattern, String language) {
		this.pattern = pattern == null ? "dd-MM-yyyy" : pattern;
		// A null or blank language gives Spanish (Spain). Otherwise the code is trimmed and
		// lowercased.
		this.locale = language == null || language.isBlank() ? new Locale("es", "ES") : new Locale(language.trim().toLowerCase());
	}

	@Override
	public String format(Object value) {
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared.
		return value instanceof Date ? new SimpleDateFormat(pattern, locale).format((Date) value) : super.format(value);
	}

	@Override
	public String toString() {
		// Turns every letter into 9, so "dd-MM-yyyy" becomes "99-99-9999".
		return pattern.replaceAll("[a-zA-Z]", "9");
	}
}
