/*
 * On each resize, matches the form panel's width to the scroll pane's viewport while keeping its
 * height.
 */
package accounting;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ViewportResizeListener extends ComponentAdapter {

  final ScrollFormPanel form;

  final FormOwner owner;

  ViewportResizeListener(ScrollFormPanel form, FormOwner owner) {
    this.form= form;
    this.owner= owner;
  }

  @Override public void componentResized(ComponentEvent e) {
      form.formPanel.setSize(form.scrollPane.getViewport().getWidth(), form.formPanel.getHeight());
  }
}
