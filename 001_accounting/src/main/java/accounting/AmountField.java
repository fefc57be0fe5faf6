package accounting;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Campo de importes: un BigDecimal con un máximo de dígitos enteros y una escala fija (decimales < 0:
 * escala libre). Se escribe con coma decimal y punto de miles.
 */
public class AmountField extends TextField {
	final int integers;
	final int decimals;
	private final boolean signed;
	boolean grouping = true;

	public AmountField(int integers, int decimals) {
		this(integers, decimals, true);
	}

	/** Porcentajes y otros importes sin signo con dos decimales. */
	public AmountField(int integers, boolean signed) {
		this(integers, 2, signed);
	}

	public AmountField(int integers, int decimals, boolean signed) {
		super(integers + integers / 3 + Math.max(decimals, 2) + 2);
		this.integers = integers;
		this.decimals = decimals;
		this.signed = signed;
		setHorizontalAlignment(RIGHT);
	}

	@Override
	protected Object parse(String text) {
		String value = text.trim();
		if (value.isEmpty())
			return null;
		String plain = value.indexOf(',') >= 0 || value.indexOf('.') != value.lastIndexOf('.')
			? value.replace(".", "").replace(',', '.') : value;
		BigDecimal amount;
		try {
			amount = new BigDecimal(plain);
		}
		catch (NumberFormatException ex) {
			throw new ValidationException("Importe erróneo: " + value);
		}
		if (amount.signum() < 0 && !signed)
			throw new ValidationException("No se admiten importes negativos: " + value);
		amount = amount.stripTrailingZeros();
		if (decimals >= 0 && amount.scale() > decimals)
			throw new ValidationException("El importe " + value + " tiene más de " + decimals + " decimales.");
		if (decimals >= 0)
			amount = amount.setScale(decimals);
		else if (amount.scale() < 0)
			amount = amount.setScale(0);
		if (amount.precision() - amount.scale() > integers)
			throw new ValidationException("El importe " + value + " tiene más de " + integers + " dígitos enteros.");
		return amount;
	}

	@Override
	public void setValue(Object value) {
		super.setValue(value);
		if (value instanceof BigDecimal)
			setText(format((BigDecimal)value));
	}

	String format(BigDecimal value) {
		return format(value, decimals, grouping);
	}

	/** Texto del importe con coma decimal, los decimales indicados (< 0: los suyos) y punto de miles. */
	static String format(BigDecimal value, int decimals, boolean grouping) {
		DecimalFormat format = new DecimalFormat("0", new DecimalFormatSymbols(new Locale("es", "ES")));
		format.setGroupingUsed(grouping);
		format.setGroupingSize(3);
		format.setMinimumFractionDigits(Math.max(decimals, 0));
		format.setMaximumFractionDigits(decimals >= 0 ? decimals : 20);
		return format.format(value);
	}

	@Override
	public BigDecimal getValue() {
		return (BigDecimal)getObject();
	}

	/** El importe; cero si el campo está vacío. */
	public BigDecimal getAmount() {
		BigDecimal value = getValue();
		return value == null ? BigDecimal.ZERO : value;
	}
}
