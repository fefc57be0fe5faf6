/*
 * Fifteen-column text field that uses an UpperCaseDocument model. It paints its text in the
 * invalid colour whenever the value fails the NIF check, and it recolours after every setValue and
 * every validation.
 */
package accounting;

import java.awt.Color;

import javax.swing.UIManager;
import javax.swing.text.Document;

public class StyledTextField extends TextField {

  public StyledTextField() {
    super(15);
  }

  @Override
  public void setValue(Object obj) {
    super.setValue(obj);
    updateColors();
  }

  @Override
  public boolean validateValue(boolean b) {
    // The colours follow the current value before the inherited validation runs.
    updateColors();
    return super.validateValue(b);
  }

  final void updateColors() {
    if (NifField.isValid(getValue())) {
      setForeground((Color) UIManager.get("TextField.foreground"));
      setDisabledTextColor((Color) UIManager.get("TextField.inactiveForeground"));
    }
    else {
      setForeground(UiUtil.INVALID_COLOR);
      setDisabledTextColor(UiUtil.INVALID_COLOR);
    }
  }

  @Override
  protected Document createDefaultModel() {
    return new UpperCaseDocument(this);
  }
}
