/*
 * Keeps one shared Action that programmatically clicks the JButton that fired the event; the cast
 * fails for any other event source.
 */
package accounting;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

public final class DoClickAction extends AbstractAction {

	private static final Action instance = new DoClickAction();

	
	private DoClickAction() {}


	@Override
	public void actionPerformed(ActionEvent event) {
		((JButton)event.getSource()).doClick();
	}


	public static Action getInstance() {
		return instance;
	}
}
