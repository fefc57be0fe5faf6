package accounting;

import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/** Botón de barra de herramientas: sólo icono, sin foco ni borde propio. */
public class ToolButton extends JButton {

	public ToolButton(Icon icon) {
		super(icon);
		setFocusable(false);
		setBorderPainted(false);
		setMargin(new Insets(2, 2, 2, 2));
	}

	/** Deja la acción indicada como la única del botón. */
	public void setActionListener(ActionListener listener) {
		for (ActionListener l : getActionListeners())
			removeActionListener(l);
		addActionListener(listener);
	}

	public void addAction(ActionListener listener) {
		addActionListener(listener);
	}

	public void removeAction(ActionListener listener) {
		removeActionListener(listener);
	}
}
