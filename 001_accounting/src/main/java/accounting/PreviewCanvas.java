/*
 * Paints the pages of its owning PreviewPanel, scaled by the panel's zoom and shifted so the
 * combined page bounds start two units inside the corner. It reports the panel's canvasSize as its
 * preferred size, so the scroll pane follows the zoomed content.
 */
package accounting;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

class PreviewCanvas extends JComponent {
   final PreviewPanel owner;

   PreviewCanvas(PreviewPanel ap) {
      super();
      owner = ap;
   }

   public void paint(Graphics graphics) {
      // A zoom under .01, including the initial 0 before setZoom, paints nothing.
      if (owner.zoom < .01) return;

      Priority priority = Priority.low();

      Graphics2D graphics2D = (Graphics2D)graphics;
      graphics2D.scale(owner.zoom, owner.zoom);
      graphics2D.translate(2 - owner.pageBounds.x, 2 - owner.pageBounds.y);
      graphics2D.setStroke(new BasicStroke(1));

      graphics2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

      // The overlay is painted first, so the page appears on top.
      if (owner.overlay != null) Graphic.render(priority, graphics2D, owner.overlay);
      if (owner.page != null) Graphic.render(priority, graphics2D, owner.page);
   }

   public Dimension getPreferredSize() {
      if (owner.canvasSize == null)
         return super.getPreferredSize();
      else
         return owner.canvasSize;
   }
}
