package accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Importe de un registro con moneda: el valor está en la moneda del registro; con la casilla de importes
 * en euros del formulario se muestra (y se escribe) convertido con el cambio del registro.
 */
public class AmountField2 extends AmountField {
	private final FormBase owner;

	public AmountField2(FormBase owner, int integers, int decimals) {
		this(owner, integers, decimals, true);
	}

	public AmountField2(FormBase owner, int integers, int decimals, boolean editable) {
		super(integers, decimals);
		this.owner = owner;
		setEditable(editable);
		// Each toggle of the currency box converts the text already shown, so the field never has
		// to reread the record.
		owner.currencyToggle.addActionListener(e -> convertShown());
	}

	/** Pasa el importe mostrado de la moneda anterior a la que indica ahora la casilla. */
	private void convertShown() {
		// When the box has just been checked, the shown value is still in the record currency and
		// is multiplied by the rate. When unchecked, it is divided back. Example: 10 at rate 1.5
		// shows 15.00, and unchecking gives 10.00.
		BigDecimal shown = (BigDecimal)super.getObject();
		Object rate = owner.exchangeRate.getObject();
		if (shown == null || rate == null)
			return;
		int scale = Math.max(decimals, 2);
		setAltValue(owner.currencyToggle.isSelected()
			? shown.multiply((BigDecimal)rate).setScale(scale, RoundingMode.HALF_UP)
			: shown.divide((BigDecimal)rate, scale, RoundingMode.HALF_UP));
	}

	/**
	 * Without the box checked, or without a rate, the factor is 1 and no conversion happens.
	 */
	private BigDecimal rate() {
		Object rate = owner.exchangeRate.getObject();
		return owner.currencyToggle.isSelected() && rate != null ? (BigDecimal)rate : BigDecimal.ONE;
	}

	/** El importe que se muestra: el valor, en euros si así se pide. */
	public BigDecimal getAltValue() {
		return getAmount().multiply(rate()).setScale(Math.max(decimals, 2), RoundingMode.HALF_UP);
	}

	/** Muestra el importe indicado (en euros si así se pide). */
	public void setAltValue(BigDecimal value) {
		setText(value == null ? "" : format(value));
	}

	@Override
	public Object getObject() {
		// Turns the shown amount back into the record currency, so what is stored never depends on
		// the box.
		BigDecimal shown = (BigDecimal)super.getObject();
		return shown == null || rate().equals(BigDecimal.ONE) ? shown
			: shown.divide(rate(), Math.max(decimals, 2), RoundingMode.HALF_UP);
	}

	@Override
	public void setValue(Object value) {
		// The superclass sets the value, then the text is replaced with the amount converted for
		// display.
		super.setValue(value);
		if (value != null)
			setAltValue(((BigDecimal)value).multiply(rate()));
	}

	public BigDecimal getDecimal() {
		return getAmount();
	}

	public void setGrouping(boolean grouping) {
		this.grouping = grouping;
	}
}
