/*
 * Builds report pages with a title, an optional centred subtitle, an optional rule and a
 * right-aligned footer of date, time and page number, and records the body area left between
 * header and footer. createPage lays out one page and stores bodyTop and bodyHeight as a side
 * effect. copyBounds reads those fields, so it runs a layout of page 1 first when none has
 * happened yet. Printed page numbers are shifted by pageOffset, and the page total comes from the
 * superclass index.
 */
package accounting;

import java.awt.Color;
import java.awt.Rectangle;

import lib.util.XDate;
import lib.util.XTime;

public class HeaderedPage extends PageSource {
   private String dateLine;
   private String title;
   private String subtitle;
   private int pageOffset;
   private int indent;
   private int bodyTop;
   private int bodyHeight;
   private boolean showRule;
   private boolean showPageCount;

   private FontStyle font = FontStyle.SUBTITLE;

   private HeaderedPage(Rectangle pageFormat, String title, String subtitle, XDate date, XTime time, int offset, int indent) {
      super(pageFormat);

      this.title = title;
      this.subtitle = subtitle;

      // The time is appended only when a date is also given; a null date leaves the footer with
      // just the page text.
      String timePart = (time == null) ? "" : " - " + time.getHM();
      dateLine = (date == null) ? "" : date.getDMY() + timePart;

      pageOffset = offset;
      // Converts the indent from millimetres to 1/72-inch units, the same formula as
      // PageMetrics.toPoints; 10 becomes 7200 / 254 = 28.
      this.indent = indent * 720 / 254;
      bodyHeight = 0;
      bodyTop = 0;
   }

   public HeaderedPage(Rectangle format, String title, String subtitle, XDate date, int offset, int indent) {
      this(format, title, subtitle, date, null, offset, indent);
   }

   public HeaderedPage(Rectangle pageFormat, String title, String subtitle, XDate date) {
      // Footers built through this and the next constructor show a total, as in "Pág 2 / 5"; the
      // offset constructor leaves the total off.
      this(pageFormat, title, subtitle, date, null, 1, 0);
      showPageCount = true;
   }

   public HeaderedPage(Rectangle pageFormat, String title, String subtitle) {
      this(pageFormat, title, subtitle, new XDate(), new XTime(), 1, 0);
      showPageCount = true;
   }

   public void setShowRule(boolean showRule) {
      this.showRule = showRule;
   }

   public Rectangle copyBounds() {
      // A zero height means no layout has stored the body metrics yet.
      if (bodyHeight == 0) createPage(1);
      Rectangle bounds = getBounds();
      return new Rectangle(bounds.x + indent, bodyTop, bounds.width - indent, bodyHeight);
   }

   public int pageNumber(int pageIndex) {
      return pageIndex;
   }

   public int getTotalPages(int pageIndex) {
      return getIndex();
   }

   public PageBox createPage(int pageIndex) {
      // Shifts numbering by pageOffset: index 1 with pageOffset 5 prints as page 5.
      int offset = pageIndex + (pageOffset - 1);

      Rectangle pageFormat = new Rectangle(getBounds());
      pageFormat.x += indent;
      pageFormat.width -= indent;

      PageBox page = new PageBox(pageFormat);
      int separatorTop = 0;

      if (title != null) {
         TextBlock textBlock = new TextBlock(page.getDimension(), FontStyle.TITLE);
         textBlock.setText(title);
         textBlock.moveBelowPrevious();
         textBlock.fitHeight();

         page.add(textBlock);
         separatorTop = textBlock.getRect().height;

      }

      int separatorBottom = separatorTop;

      if (subtitle != null) {
         TextBlock textBlock = new TextBlock(page.getDimension(), font, Alignment.CENTER);
         page.add(textBlock);
         // Without a title the subtitle keeps its initial position at the top of the page.
         if (title != null) textBlock.moveBelowPrevious();
         textBlock.setText(subtitle);
         textBlock.fitHeight();

         Rectangle blockBounds = textBlock.getRect();
         // Leaves a 16% gap below the subtitle before the body; a subtitle ending at 50 puts the
         // body at 58.
         separatorBottom = ((blockBounds.y + blockBounds.height) * 116) / 100;
         separatorTop = blockBounds.y + blockBounds.height;

      }

      if (showRule)
         page.add(new HorizontalLine(0, separatorTop, page.getDimension().width, 1, Color.black, false));

      TextBlock textBlock = new TextBlock(page.getDimension(), FontStyle.FOOTER, Alignment.RIGHT);
      page.add(textBlock);

      String leftColumn = dateLine + "    Pág " + pageNumber(offset);

      if (showPageCount) {
         int totalPages = getTotalPages(offset);
         // The total is shown only when it is positive, so a zero index leaves just the page
         // number.
         if (totalPages > 0) leftColumn += " / " + totalPages;
      }

      textBlock.setText(leftColumn);
      textBlock.fitHeight();
      page.alignToBottom(textBlock);

      // Reserves 120% of the footer text height, so a 10-unit footer takes 12.
      int footerHeight = (textBlock.getRect().height * 12) / 10;
      int checkY = textBlock.getRect().y - 1;

      // Body metrics use the unindented bounds; bodyTop is absolute, while the lines above are
      // placed relative to the page box.
      pageFormat = getBounds();
      bodyTop = pageFormat.y + separatorBottom;
      bodyHeight = pageFormat.height - separatorBottom - footerHeight - 1;

      page.add(new HorizontalLine(new Rectangle(0, checkY, pageFormat.width, 1)));

      return page;
   }
}
