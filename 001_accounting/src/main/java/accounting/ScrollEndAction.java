/*
 * Sets the preview's vertical bar to 10000, which the bar clamps to its maximum, so the view jumps
 * to the bottom of the content.
 */
package accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ScrollEndAction extends AbstractAction {
    final PreviewPanel owner;

    ScrollEndAction(PreviewPanel ap) { super(); owner = ap; }
    public void actionPerformed(ActionEvent event) { owner.verticalBar.setValue(10000); }
}
