/*
 * A TextField of the given column width that holds its owning form and returns a preferred height
 * one pixel smaller than its superclass's.
 */
package accounting;

import java.awt.Dimension;

class CompactTextFieldB extends TextField {
	final FormPanel owner;

	CompactTextFieldB(final FormPanel owner, final int columns) {
		super(columns);
		this.owner = owner;
	}

	@Override
	public Dimension getPreferredSize() {
		final Dimension result = super.getPreferredSize();
		--result.height;
		return result;
	}
}
