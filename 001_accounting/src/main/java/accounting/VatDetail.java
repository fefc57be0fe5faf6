/*
 * Public BigDecimal fields for a base, rates and quotas; nothing here computes one from another.
 */
package accounting;

import java.math.BigDecimal;

public class VatDetail {

	public BigDecimal taxableBase, taxRate, taxQuota;
	public BigDecimal surchargeRate, surchargeQuota;

}
