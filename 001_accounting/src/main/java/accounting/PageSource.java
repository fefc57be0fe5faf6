/*
 * Abstract supplier of numbered pages. It holds an optional base rectangle that newPage copies
 * into a blank PageBox. Subclasses implement createPage; PagePrinter calls it with one-based
 * indexes and treats a null result as past the last page. The style accessors here return null
 * unless overridden.
 */
package accounting;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.sql.SQLException;

public abstract class PageSource {
   private Rectangle bounds;
   private int index;

   /**
    * The size is copied, and a null size is kept as null. With null bounds, getSize and copyBounds
    * cannot produce a result.
    */
   public PageSource(Rectangle size) {
      if (size == null)
         bounds = null;
      else
         bounds = new Rectangle(size);

      index = 0;
   }

   public Rectangle getBounds() {
      return bounds;
   }

   public void setIndex(int index) {
      this.index = index;
   }

   public int getIndex() {
      return index;
   }

   public Dimension getSize() {
      Rectangle bounds = getBounds();
      return new Dimension(bounds.width, bounds.height);
   }

   public Rectangle copyBounds() {
      return new Rectangle(getBounds());
   }

   public PageBox newPage() {
      return new PageBox(getBounds());
   }

   public abstract PageBox createPage(int pageIndex) throws SQLException;

   public PdfWriter defaultStyle() {
      return null;
   }

   public PdfWriter withStyle(PdfWriter style) {
      return null;
   }

   public PdfWriter getBorderStyle() {
      return null;
   }

   public PdfWriter withBorderStyle(PdfWriter style) {
      return null;
   }

   public void reset() {}
}
