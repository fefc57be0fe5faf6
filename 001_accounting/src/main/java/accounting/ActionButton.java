package accounting;

import javax.swing.Icon;
import javax.swing.JButton;

/** Botón con texto y/o icono; el indicador dice si puede recibir el foco. */
public class ActionButton extends JButton {

	public ActionButton(String text) {
		this(text, null, true);
	}

	public ActionButton(String text, boolean focusable) {
		this(text, null, focusable);
	}

	public ActionButton(Icon icon) {
		this(null, icon, true);
	}

	public ActionButton(String text, Icon icon, boolean focusable) {
		super(text, icon);
		setFocusable(focusable);
	}
}
