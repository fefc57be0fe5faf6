/*
 * A multi-line text field wrapped in a panel that exposes its value through CurrentSupplier, with
 * getObject returning the text or null and setObject writing it back. Focus listeners and focus
 * queries go to the inner text area rather than the panel, and resetText restores the value given
 * at construction.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.FocusListener;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import lib.util.CurrentSupplier;

/** Campo de texto multi-línea. */
public class MemoField extends JPanel implements CurrentSupplier {

  private final String label;

  private final String initialText;

  private final JTextArea textArea= new JTextArea();

  final FormOwner owner;

  protected MemoField (FormOwner owner, String label) {
    this(owner, label, null);
  }

  protected MemoField(FormOwner owner, String label, String initialValue) {
    super(new BorderLayout());
    this.owner= owner;
    setBorder(UiUtil.FIELD_BORDER);
    setTabSize(4);
    this.label= label;
    this.initialText= initialValue;
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setBorder(UiUtil.TEXT_AREA_BORDER);
    textArea.setCaret(new PlainCaret());
    textArea.setText(initialText);
    add(textArea, BorderLayout.CENTER);
  }

  /**
   * Only a PlainDocument takes the tab size property; any other document type leaves tabs
   * unchanged.
   */
  private void setTabSize(int tabSize) {
    Document document= textArea .getDocument();
    if (document instanceof PlainDocument) {
      document.putProperty(PlainDocument.tabSizeAttribute, tabSize);
    }
  }

  public String getText() {
    String text= textArea.getText();
    // Empty text reads as null, and setObject(null) writes an empty string, so null survives a
    // round trip through the field.
    return text.length() == 0 ? null : text;
  }

  @Override
  public void setObject(Object value) {
    // A non-null value must be a String, or the cast throws ClassCastException.
    this.textArea.setText(value == null ? "" : (String) value);
  }

  @Override public Dimension getPreferredSize() {
    Dimension dim= super.getPreferredSize();
    // Width follows the parent's current width so the memo stretches across the form, which
    // requires the field to already have a parent.
    dim.width= getParent().getWidth();
    return dim;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public void addFocusListener(FocusListener listener) {
    // Listeners go to the text area because it, not this panel, receives keyboard focus.
    textArea.addFocusListener(listener);
  }

  @Override
  public boolean isFocusOwner() {
    return textArea.isFocusOwner();
  }

  public void resetText() {
    textArea.setText(initialText);
  }

  @Override
  public Object getObject() {
    return getText();
  }

}
