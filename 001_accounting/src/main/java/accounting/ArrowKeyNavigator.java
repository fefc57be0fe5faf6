package accounting;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Al pulsar las flechas de izquierda o derecha,
 * se mueve al botón habilitado anterior o siguiente.
 */
class ArrowKeyNavigator extends KeyAdapter {

	final ButtonBar bar;

	ArrowKeyNavigator(ButtonBar bar) {
		this.bar = bar;
	}

	@Override
	public void keyPressed(KeyEvent event) {
		ButtonItem button = (ButtonItem)event.getComponent();

		switch (event.getKeyCode()) {
			case KeyEvent.VK_RIGHT:
				for (int i = button.index + 1; i < bar.buttons.length; i++)
					if (bar.buttons[i].isEnabled()) {
						bar.buttons[i].requestFocusInWindow();
						break;
					}

				break;

			case KeyEvent.VK_LEFT:
				for (int i = button.index - 1; i >= 0; i--)
					if (bar.buttons[i].isEnabled()) {
						bar.buttons[i].requestFocusInWindow();
						break;
					}

				break;
		}
	}
}
