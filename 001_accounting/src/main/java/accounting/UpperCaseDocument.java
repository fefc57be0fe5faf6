package accounting;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
* Documento que, si el campo lo restringe, solo admite dígitos y letras en
* mayúsculas dentro del número de columnas del campo.
*/
class UpperCaseDocument extends TextDocument {
  final StyledTextField that;

  UpperCaseDocument(StyledTextField of) {
    this.that = of;
  }

  @Override
  public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
    if (that.restrictInput) {
      str = str.toUpperCase();
      for (int i = 0; i < str.length(); ++i) {
        char ch = str.charAt(i);
        if (ch < '0' || ch > '9' && ch < 'A' || ch > 'Z')
          return;
      }
      int cols = that.getColumns() + 1;
      if (getEndPosition().getOffset() + str.length() > cols)
        return;
    }
    super.insertString(offset, str, a);
    that.updateColors();
  }

  @Override
  public void remove(int offset, int length) throws BadLocationException {
    super.remove(offset, length);
    that.updateColors();
  }
}
