/*
 * Wraps a TimeField for the form that owns it and reports a preferred height one pixel shorter
 * than its superclass's.
 */
package accounting;

import java.awt.Dimension;

class CompactButton extends TimeField {
	final FormPanel owner;

	CompactButton(FormPanel owner) {
		this.owner = owner;
	}

	@Override
	public Dimension getPreferredSize() {
		final Dimension result = super.getPreferredSize();
		--result.height;
		return result;
	}
}
