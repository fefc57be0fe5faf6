/*
 * A TextField with the given column count. It keeps its owning form and reports a preferred height
 * one pixel below its superclass.
 */
package accounting;

import java.awt.Dimension;

class CompactTextField extends TextField {
	final FormPanel owner;

	CompactTextField(final FormPanel owner, final int columns) {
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
