/*
 * Pairs an exempt-type string with a raw List, so its entries come back untyped.
 */
package accounting;

import java.util.List;

public class NonExemptDetail {

	public String exemptType;
	public List vatDetails;

}
