/*
 * Selects the zoom dialog's percent option whenever the listened component gains focus; the stored
 * frame reference is never read here.
 */
package accounting;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class PercentFocusListener extends FocusAdapter {
	final PageViewFrame frame;

	final ZoomDialog dialog;

	PercentFocusListener(ZoomDialog dialog, PageViewFrame frame) {
		this.dialog = dialog;
		this.frame = frame;
	}
	@Override
	public void focusGained(FocusEvent e) {
		dialog.percentOption.setSelected(true);
	}
}
