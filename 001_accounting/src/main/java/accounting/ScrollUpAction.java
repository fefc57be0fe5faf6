/*
 * Scrolls the preview up by one unit increment of its vertical bar, which PreviewPanel sets to 30.
 * The bar clamps a value below 0 to 0.
 */
package accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ScrollUpAction extends AbstractAction {
    final PreviewPanel owner;

    ScrollUpAction(PreviewPanel ap) {
        super();
        owner = ap;
    }

    public void actionPerformed(ActionEvent event) {
        owner.verticalBar.setValue(owner.verticalBar.getValue() - owner.verticalBar.getUnitIncrement());
    }
}
