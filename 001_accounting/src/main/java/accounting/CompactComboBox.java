/*
 * An AmountField sized by integer and decimal digit counts. It keeps its owning form and reports a
 * preferred height one pixel shorter than its superclass.
 */
package accounting;

import java.awt.Dimension;

class CompactComboBox extends AmountField {
	final FormPanel owner;

	CompactComboBox(FormPanel owner, final int integers, final int decimals) {
		super(integers, decimals);
		this.owner = owner;
	}

	@Override
	public Dimension getPreferredSize() {
		final Dimension result = super.getPreferredSize();
		--result.height;
		return result;
	}
}
