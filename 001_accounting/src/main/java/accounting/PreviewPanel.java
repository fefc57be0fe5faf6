/*
 * Scrollable print preview. The constructor wraps a PreviewCanvas in a centred white panel inside
 * a scroll pane and binds the arrow, Home and End keys to actions that move the scroll bars.
 * setPages and setZoom recompute the canvas size as the padded page bounds times the zoom and flag
 * a size change. refresh then either revalidates the layout or only repaints the canvas.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;

public final class PreviewPanel extends JPanel {
   PageBox page;
   PageBox overlay;
   private JComponent canvas;
   JScrollBar horizontalBar;
   JScrollBar verticalBar;
   private JViewport viewport;
   Rectangle pageBounds;
   Dimension canvasSize;
   /**
    * Starts at 0, so nothing is painted and setPages computes a zero canvas size until setZoom
    * gives a real value.
    */
   double zoom = 0;
   /**
    * Set when canvasSize changes and cleared by refresh, which then does a full layout pass
    * instead of a cheap canvas repaint.
    */
   private volatile boolean sizeChanged = false;

   public PreviewPanel(Dimension pageSize) {
      super(new BorderLayout());
      pageBounds = new Rectangle(pageSize);
      // The canvas returns this same Dimension as its preferred size, which is why later size
      // changes are made in place rather than by replacing the object.
      canvasSize = new Dimension(pageSize);

      canvas = new PreviewCanvas(this);

      JPanel wrappedCanvas = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 4));
      wrappedCanvas.setBackground(Color.white);
      wrappedCanvas.add(canvas);

      ScrollPane scrollPane = new ScrollPane(wrappedCanvas);
      scrollPane.setBorder(null);
      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

      viewport = scrollPane.getViewport();
      add(scrollPane, BorderLayout.CENTER);

      horizontalBar = scrollPane.getHorizontalScrollBar();
      horizontalBar.setFocusable(false);
      horizontalBar.setUnitIncrement(30);

      // Keys go in the bars' WHEN_IN_FOCUSED_WINDOW maps, so they work while anything in the
      // window has focus even though the bars aren't focusable. Left and right go on the
      // horizontal bar, and up, down, Home and End on the vertical one.
      String key = "izquierda";
      Action leftAction = new ScrollLeftAction(this);
      horizontalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), key);
      horizontalBar.getActionMap().put(key, leftAction);

      key = "derecha";
      Action rightAction = new ScrollRightAction(this);
      horizontalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), key);
      horizontalBar.getActionMap().put(key, rightAction);

      verticalBar = scrollPane.getVerticalScrollBar();
      verticalBar.setFocusable(false);
      verticalBar.setUnitIncrement(30);

      key = "arriba";
      Action upAction = new ScrollUpAction(this);
      verticalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), key);
      verticalBar.getActionMap().put(key, upAction);

      key = "abajo";
      Action downAction = new ScrollDownAction(this);
      verticalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), key);
      verticalBar.getActionMap().put(key, downAction);

      key = "inicio";
      Action homeAction = new ScrollHomeAction(this);
      verticalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), key);
      verticalBar.getActionMap().put(key, homeAction);

      key = "fin";
      Action endAction = new ScrollEndAction(this);
      verticalBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), key);
      verticalBar.getActionMap().put(key, endAction);
   }

   public void setPages(PageBox page, PageBox overlay) {
      // The bounds become the union of the page and overlay rects. The content size adds 4 to that
      // union, matching the canvas's two-unit shift.
      pageBounds = new Rectangle(page.getRect());
      if (overlay != null) pageBounds.add(overlay.getRect());

      this.page = page;
      this.overlay = overlay;

      // Each new page starts scrolled to the top-left corner.
      horizontalBar.setValue(0);
      verticalBar.setValue(0);

      // For example, bounds of 600x800 at zoom 0.5 give a 302x402 canvas. The size flag is set
      // only when this differs from the current size.
      int canvasWidth = (int)(getContentWidth() * zoom);
      int canvasHeight = (int)(getContentHeight() * zoom);

      if (canvasWidth != canvasSize.width || canvasHeight != canvasSize.height) {
         canvasSize.width = canvasWidth;
         canvasSize.height = canvasHeight;

         canvas.setSize(canvasSize);

         sizeChanged = true;
      }
   }

   public int getContentWidth() {
      return pageBounds.width + 4;
   }

   public int getContentHeight() {
      return pageBounds.height + 4;
   }

   public int getViewWidth() {
      return viewport.getWidth() - 12;
   }

   public int getViewHeight() {
      return viewport.getHeight() - 12;
   }

   public void setZoom(double zoomRate) {
      // Changes smaller than .01 are ignored, so repeating the same zoom leaves the size flag
      // alone.
      if (Math.abs(zoomRate - zoom) < .01) return;

      zoom = zoomRate;

      canvasSize.width = (int)(getContentWidth() * zoom);
      canvasSize.height = (int)(getContentHeight() * zoom);

      canvas.setSize(canvasSize);

      sizeChanged = true;
   }

   /**
    * Call after setPages or setZoom; until then a new size doesn't reach the layout.
    */
   public void refresh() {
      if (sizeChanged) {
         sizeChanged = false;

         revalidate();
         repaint();
      }
      else
         canvas.repaint();
   }
}
