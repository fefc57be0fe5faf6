/*
 * Public mutable fields for one line's description and its BigDecimal quantities, prices and
 * rates.
 */
package accounting;

import java.math.BigDecimal;

public class InvoiceLine {

	public String description;
	public BigDecimal quantity, unitPrice, discount, totalAmount, surcharge, vatRate;

}
