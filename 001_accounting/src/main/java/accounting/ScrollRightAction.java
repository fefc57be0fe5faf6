/*
 * Scrolls the preview right by one unit increment of its horizontal bar, which PreviewPanel sets
 * to 30. The bar clamps the value at its maximum.
 */
package accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ScrollRightAction extends AbstractAction {
    final PreviewPanel owner;

    ScrollRightAction(PreviewPanel ap) {
        super();
        owner = ap;
    }

    public void actionPerformed(ActionEvent event) {
        owner.horizontalBar.setValue(owner.horizontalBar.getValue() + owner.horizontalBar.getUnitIncrement());
    }
}
