package accounting;

import javax.swing.JTextArea;

/** Texto de varias líneas de sólo lectura, con el fondo de la ventana. */
public class MessageText extends JTextArea {

	public MessageText(String text) {
		super(text);
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
	}
}
