package accounting;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** Documento de los campos de texto: no admite más caracteres que la longitud del campo (corta lo que
 sobra) y, si el campo lo pide, los pasa a mayúsculas. */
class TextDocument extends PlainDocument {
	int maxLength = Integer.MAX_VALUE;
	boolean upperCase;

	@Override
	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
		if (str == null || getLength() >= maxLength)
			return;
		String fits = str.substring(0, Math.min(str.length(), maxLength - getLength()));
		super.insertString(offset, upperCase ? fits.toUpperCase() : fits, a);
	}
}
