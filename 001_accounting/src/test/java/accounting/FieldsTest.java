/*
 * Checks the parsing and formatting of each field type. typed sets the text and returns getObject,
 * and refused requires both that getObject throws ValidationException and that
 * validateValue(false) returns false.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

/** What each field type accepts: digits and scale of numbers and amounts, DD-MM-YYYY dates, NIF checks, upper case. */
class FieldsTest {

	static Object typed(TextField field, String text) {
		field.setText(text);
		return field.getObject();
	}

	static void refused(TextField field, String text) {
		field.setText(text);
		assertThrows(ValidationException.class, field::getObject, text);
		assertFalse(field.validateValue(false), text);
	}

	@Test
	void numbersAndAmountsKeepTheirDigitsAndScale() {
		// NumberField(2) trims surrounding spaces, gives null for blank text and refuses a third
		// digit; with false as the second argument, a sign is refused.
		assertEquals(42, typed(new NumberField(2), " 42 "));
		assertNull(typed(new NumberField(2), "  "));
		refused(new NumberField(2), "123");
		refused(new NumberField(3, false), "-1");
		refused(new NumberField(3), "1a");
		AmountField amount = new AmountField(4, 2);
		// Dots group thousands and the comma marks decimals: "1.234,5" becomes 1234.50 at scale 2.
		// "1,234" has three decimals and "12.345,00" has five integer digits, so both are refused.
		assertEquals(new BigDecimal("1234.50"), typed(amount, "1.234,5"));
		assertEquals(new BigDecimal("-3.25"), typed(amount, "-3.25"));
		refused(amount, "1,234");
		refused(amount, "12.345,00");
		refused(new AmountField(2, false), "-1");
		amount.setValue(new BigDecimal("1234.5"));
		assertEquals("1.234,50", amount.getText());
		// With -1 as the scale, the four typed decimals are kept as they are.
		assertEquals(new BigDecimal("1.2345"), typed(new AmountField(2, -1, false), "1,2345"));
	}

	@Test
	void datesAreDayMonthYear() {
		assertEquals(new XDate(20240229), typed(new DateField(), "29-02-2024"));
		// 2023 is not a leap year; the ISO form and one-digit day and month forms are refused as
		// well.
		refused(new DateField(), "29-02-2023");
		refused(new DateField(), "2024-02-01");
		refused(new DateField(), "1-2-2024");
		DateField date = new DateField();
		date.setValue(new XDate(20250105));
		assertEquals("05-01-2025", date.getText());
	}

	@Test
	void nifsCarryTheirCheckCharacter() {
		// Lower case is raised and the hyphen dropped, so "12345678-z" gives "12345678Z".
		assertEquals("12345678Z", typed(new NifField(), "12345678-z"));
		assertEquals("X1234567L", typed(new NifField(), "x1234567l"));
		assertEquals("B12345674", typed(new NifField(), "B12345674"));
		assertEquals("A58818501", typed(new NifField(), "A58818501"));
		refused(new NifField(), "12345678A");
		refused(new NifField(), "B12345675");
		assertTrue(NifField.isValid("Q2826000H"));
	}

	@Test
	void codesAreWrittenInUpperCase() throws Exception {
		assertEquals("ES", typed(new TextField(2, true), "es"));
		// CodeField(4) raises case and keeps four characters, so "ab12x" becomes "AB12";
		// TextField(30) drops the trailing space.
		assertEquals("AB12", typed(new CodeField(4), "ab12x"));
		assertEquals("Nombre", typed(new TextField(30), "Nombre "));
		StyledTextField nif = new StyledTextField();
		// Typed one character at a time, the hyphen and the spaces are dropped and letters raised,
		// giving "B12AB".
		for (char typed : "b-12 ab".toCharArray())
			nif.getDocument().insertString(nif.getDocument().getLength(), String.valueOf(typed), null);
		assertEquals("B12AB", nif.getText());
	}
}
