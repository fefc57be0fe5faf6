/*
 * Reapplies the frame's current zoom mode whenever the component is resized, unless the frame
 * flags a zoom change as pending.
 */
package accounting;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;

class ResizeRefitListener extends ComponentAdapter {
	final PageViewFrame frame;
	ResizeRefitListener(PageViewFrame frame) {
		this.frame = frame;
	}
	@Override
	public void componentResized(ComponentEvent e) {
		if (!frame.pendingZoom) {
			BigDecimal pct = frame.zoomPercent(frame.zoomMode);
			// A null percentage leaves the canvas as it was; otherwise the percent is divided by
			// 100, so 150 becomes a scale of 1.5.
			if (pct != null) {
				frame.canvas.setZoom(pct.doubleValue() / 100d);
				frame.canvas.refresh();
			}
		}
	}
}
