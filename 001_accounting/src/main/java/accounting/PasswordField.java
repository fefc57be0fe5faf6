/*
 * Password input whose text getter returns null instead of an empty string when nothing was typed.
 */
package accounting;

import javax.swing.JPasswordField;

/** Campo de contraseña. */
public class PasswordField extends JPasswordField {

	public PasswordField(int columns) {
		super(columns);
	}

	public String getPasswordText() {
		String text = new String(getPassword());
		return text.isEmpty() ? null : text;
	}

	public void setPasswordText(String text) {
		setText(text);
	}
}
