/*
 * Label font from the Swing look and feel, read once, or plain 12-point sans serif if it has none.
 */
package prg.run;

import java.awt.Font;

import javax.swing.UIManager;

public class Ui {

  public static final Font font = defaultFont();

  private static Font defaultFont() {
    Font result = UIManager.getFont("Label.font");
    return result == null ? new Font(Font.SANS_SERIF, Font.PLAIN, 12) : result;
  }
}
