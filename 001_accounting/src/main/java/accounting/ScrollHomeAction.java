/*
 * Sets the preview's vertical bar back to 0, so the view shows the top of the content;
 * PreviewPanel binds it to the Home key.
 */
package accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ScrollHomeAction extends AbstractAction {
    final PreviewPanel owner;

    ScrollHomeAction(PreviewPanel ap) { super(); owner = ap; }
    public void actionPerformed(ActionEvent event) { owner.verticalBar.setValue(0); }
}
