/*
 * Holds static page size and margins in 1/72-inch units, set from millimetres, plus fixed shades
 * of gray. The static block starts them at 210 by 297 mm with 15 and 10 mm margins. The setters
 * change values that every caller shares, while the getters return copies, so callers cannot alter
 * that state in place.
 */
package accounting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

public final class PageMetrics {
   private static Dimension pageSize;
   private static Insets margins;

   private static Color paleGray = makeGray(84);
   private static Color midGray = makeGray(70);
   private static Color textGray = makeGray(70);
   private static Color borderGray = makeGray(88);
   private static Color highlightGray = makeGray(94);

   static {
      setPageSize(210, 297);
      setMargins(15, 10, 15, 10);
   }

   public static void setPageSize(int width, int height) {
      pageSize = new Dimension(toPoints(width), toPoints(height));
   }

   public static Dimension getPageSize() {
      return new Dimension(pageSize);
   }

   public static void setMargins(int top, int left, int bottom, int right) {
      margins = new Insets(toPoints(top), toPoints(left), toPoints(bottom), toPoints(right));
   }

   public static Insets getMargins() {
      return new Insets(margins.top, margins.left, margins.bottom, margins.right);
   }

   public static Color getPaleGray() { return paleGray; }
   public static Color getMidGray() { return midGray; }
   public static Color getTextGray() { return textGray; }
   public static Color getBorderGray() { return borderGray; }
   public static Color getHighlightGray() { return highlightGray; }

   private static Color makeGray(int percentage) {
      assert percentage >= 0 && percentage <= 100;
      // Maps a percentage to a 0–255 level: 84 gives 214.
      int gray = percentage * 255 / 100;
      return new Color(gray, gray, gray);
   }

   // Millimetres to 1/72-inch units
   public static int toPoints(int millimeters) {
      // Integer division truncates: 210 mm gives 151200 / 254 = 595.
      return millimeters * 720 / 254;
   }

   // 1/72-inch units to whole millimetres, rounded
   public static int toMillimetres(int points) {
      // Adds half a millimetre before dividing, to round: 595 gives (2099 + 5) / 10 = 210.
      return ((points * 2540 / 720) + 5) / 10;
   }
}
