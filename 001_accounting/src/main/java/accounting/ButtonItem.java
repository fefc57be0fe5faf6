/*
 * Builds a button that carries an index, with its top and bottom margins widened by one under the
 * system look and feel.
 */
package accounting;

import java.awt.Insets;

class ButtonItem extends ActionButton {

	int index;

	ButtonItem(String text, int index) {
		super(text, true);
		this.index = index;

		if (UiUtil.isSystemLookAndFeel()) {
			Insets margins = getMargin();
			margins.top++;
			margins.bottom++;
			setMargin(margins);
		}
	}
}
