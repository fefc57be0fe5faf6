/*
 * Formats numbers as amounts with a fixed number of decimals, rounding half up, using the decimal
 * comma or point chosen by setDecimalComma; any other value goes to the base format.
 */
package accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/** Importes con separador de miles y un número fijo de decimales: precisión total y decimales, como DECIMAL(p,s). */
public class MoneyFormat extends ValueFormat {
	private final int digits;
	private final int decimals;
	private boolean decimalComma = true;

	public MoneyFormat(int digits, int decimals) {
		this.digits = digits;
		this.decimals = decimals;
	}

	public void setDecimalComma(boolean decimalComma) {
		this.decimalComma = decimalComma;
	}

	@Override
	public String format(Object value) {
		if (!(value instanceof Number))
			return super.format(value);
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(decimalComma ? ',' : '.');
		symbols.setGroupingSeparator(decimalComma ? '.' : ',');
		symbols.setMinusSign('-');
		// With 2 decimals the pattern is #,##0.00, so 1234.565 prints as 1.234,57 with the decimal
		// comma.
		DecimalFormat format = new DecimalFormat(decimals > 0 ? "#,##0." + "0".repeat(decimals) : "#,##0", symbols);
		BigDecimal amount = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
		return format.format(amount.setScale(decimals, RoundingMode.HALF_UP));
	}

	@Override
	public String toString() {
		return format(BigDecimal.TEN.pow(digits - decimals).subtract(BigDecimal.ONE).negate());
	}
}
