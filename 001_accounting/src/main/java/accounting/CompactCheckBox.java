/*
 * A DateField that keeps its owning form and reports a preferred height one pixel shorter than its
 * superclass.
 */
package accounting;

import java.awt.Dimension;

class CompactCheckBox extends DateField {
	final FormPanel owner;

	CompactCheckBox(final FormPanel owner) {
		this.owner = owner;
	}

	@Override
	public Dimension getPreferredSize() {
		final Dimension result = super.getPreferredSize();
		--result.height;
		return result;
	}
}
