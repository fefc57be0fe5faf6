/*
 * Plain mutable holder pairing an exemption cause string with its BigDecimal taxable base.
 */
package accounting;

import java.math.BigDecimal;

public class ExemptDetail {

	public String exemptionCause;
	public BigDecimal taxableBase;

}
