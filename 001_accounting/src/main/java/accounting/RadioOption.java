package accounting;

import javax.swing.JRadioButton;

/** Opción de un grupo de botones de radio (las opciones de un ComboField de radio). */
public class RadioOption extends JRadioButton {

	public RadioOption(String text) {
		super(text);
	}
}
