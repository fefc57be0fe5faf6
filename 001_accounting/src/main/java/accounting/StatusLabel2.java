package accounting;

import javax.swing.JLabel;

/** Etiqueta de estado de una ventana: el texto del proceso en curso. */
public class StatusLabel2 extends JLabel {

	public StatusLabel2() {
		this(" ");
	}

	public StatusLabel2(String text) {
		super(text);
		setFont(UiUtil.STATUS_FONT);
	}
}
