/*
 * Connects the frame's first, previous, next, last, zoom and search buttons to the frame's own
 * listeners while the internal frame is active, and disconnects them when it deactivates. On
 * activation the current zoom and search tooltips are saved into the frame and replaced with texts
 * from the preferences dialog; deactivation puts the saved texts back.
 */
package accounting;

import java.awt.EventQueue;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class ViewerFrameListener extends InternalFrameAdapter {
	final PageViewFrame frame;
	ViewerFrameListener(PageViewFrame frame) {
		this.frame = frame;
	}
	@Override
	public void internalFrameActivated(InternalFrameEvent e) {
		// Attaching is deferred to the event queue and runs after this activation event is
		// handled, while detaching below runs at once.
		EventQueue.invokeLater(() -> {
			frame.firstButton.addAction(frame.firstListener);
			frame.previousButton.addAction(frame.previousListener);
			frame.nextButton.addAction(frame.nextListener);
			frame.lastButton.addAction(frame.lastListener);
			frame.zoomButton.addAction(frame.zoomListener);
			frame.searchButton.addAction(frame.searchListener);
			frame.zoomTooltip = frame.zoomButton.getToolTipText();
			frame.zoomButton.setToolTipText(PreferencesDialog.findTooltip("Zoom"));
			frame.searchTooltip = frame.searchButton.getToolTipText();
			frame.searchButton.setToolTipText(PreferencesDialog.refindTooltip("Buscar Página"));
		});
	}
	@Override
	public void internalFrameDeactivated(InternalFrameEvent e) {
		frame.firstButton.removeAction(frame.firstListener);
		frame.previousButton.removeAction(frame.previousListener);
		frame.nextButton.removeAction(frame.nextListener);
		frame.lastButton.removeAction(frame.lastListener);
		frame.zoomButton.removeAction(frame.zoomListener);
		frame.searchButton.removeAction(frame.searchListener);
		frame.zoomButton.setToolTipText(frame.zoomTooltip);
		frame.searchButton.setToolTipText(frame.searchTooltip);
	}
}
