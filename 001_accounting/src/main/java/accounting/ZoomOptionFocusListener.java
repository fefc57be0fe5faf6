/*
 * Selects the radio option that gains focus, then asks the zoom dialog to recompute the zoom,
 * which then reads the new selection.
 */
package accounting;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ZoomOptionFocusListener extends FocusAdapter {
	final PageViewFrame frame;

	final ZoomDialog dialog;

	ZoomOptionFocusListener(ZoomDialog dialog, PageViewFrame frame) {
		this.dialog = dialog;
		this.frame = frame;
	}
	@Override
	public void focusGained(FocusEvent e) {
		((RadioOption) e.getComponent()).setSelected(true);
		dialog.updateZoomFromSelection();
	}
}
