/*
 * Scrolls a form's scroll bar to the top when the listened component is shown, but only while the
 * form's needsScrollReset flag is set.
 */
package accounting;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollBar;

class ScrollResetListener extends ComponentAdapter {

  final FormOwner owner;

  final JScrollBar scrollBar;

  final ScrollFormPanel form;

  ScrollResetListener(ScrollFormPanel form, FormOwner owner, final JScrollBar myScrollBar) {
    this.form= form;
    this.owner= owner;
    this.scrollBar= myScrollBar;
  }

  @Override public void componentShown(ComponentEvent e) {
    // Lleva el scroll al principio la primera vez que se muestra.
    if (form.needsScrollReset) {
      // Clearing the flag first means later show events keep the current position.
      form.needsScrollReset= false;
      scrollBar.setValue(0);
    }
  }

}
