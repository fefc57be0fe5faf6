/*
 * Prints pages from a PageSource through a PrinterJob, optionally under pages from a second
 * overlay source. The constructor picks or looks up the printer, may show the print dialog, fixes
 * the paper and imageable area, and registers this object as the job's Printable. printCopies then
 * runs the job once per domain copy, and the job calls print for each page index. print builds
 * each page once, fits it into the printable area, and renders the overlay and then the page. A
 * static registry of cached jobs and per-name locks lets one PagePrinter at a time hold a cached
 * job.
 */
package accounting;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.DialogTypeSelection;
import javax.print.attribute.standard.MediaPrintableArea;

import lib.util.Status;
import lib.util.SystemInfo;

public final class PagePrinter implements Printable {
    /**
     * Origin and size of the area actually drawn in. They come from the validated imageable area
     * after the padding added in the constructor is taken back off.
     */
    private int originX;
    private int originY;
    private int printableWidth;
    private int printableHeight;

    private int copies;
    private boolean portrait;
    private boolean fitToPage;
    private volatile PageBox currentPage;
    private volatile PageBox overlayPage;
    /**
     * One-based index of the page held in currentPage. The job may call print several times for
     * the same index, and those calls reuse the page instead of building it again.
     */
    private volatile int lastPrintedPage = 0;

    protected PageSource pageSource;
    protected PageSource overlaySource;
    private PrinterJob printerJob;
    private String lockedPrinter;
    private PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();

    /**
     * Both maps are keyed by printer name. printerJobs holds cached jobs and printerLocks holds a
     * ReentrantLock per name; acquirePrinterJob expects a lock under every name that has a job.
     */
    private static final Map printerJobs = Collections.synchronizedMap(new HashMap());
    private static final Map printerLocks = Collections.synchronizedMap(new HashMap());

    /**
     * localCopies becomes the printer job's own copy count, while domainCopies sets how many times
     * printCopies runs the whole job.
     */
    public PagePrinter(Dimension format, Insets margins, boolean portrait, boolean fitToPage, PageSource source, PageSource overlay, boolean alwaysAsk, String printer, int localCopies, int domainCopies)
      throws PrinterException {

      this.portrait = portrait;
      this.fitToPage = fitToPage;
      pageSource = source;
      overlaySource = overlay;
      copies = domainCopies;

      attributes.add(DialogTypeSelection.NATIVE);

      if (printer == null)
         printerJob = PrinterJob.getPrinterJob();
      else {

         // A cached job for the exact name is tried only when the dialog isn't forced. Otherwise a
         // new job is bound to the first print service whose name contains the given text,
         // ignoring case, so "laser" matches "Office LASER 2". If no service matches, the dialog
         // is shown so the user can choose.
         if (!alwaysAsk) printerJob = acquirePrinterJob(printer);
         if (printerJob == null) {
            printerJob = PrinterJob.getPrinterJob();
            boolean found = false;
            printer = printer.toUpperCase();

            for (PrintService service : PrinterJob.lookupPrintServices())
               if (service.getName().toUpperCase().contains(printer)) {
                  found = true;
                  printerJob.setPrintService(service);
                  break;
               }

            if (!found) alwaysAsk = true;
         }
      }

      if (SystemInfo.printBeforeDialog && alwaysAsk && this.fitToPage) {
         printerJob.print(attributes);
         printerJob.setPrintable(null);
      }

      printerJob.setCopies(localCopies);

      if (alwaysAsk) showPrintDialog();

      PageFormat pageFormat = printerJob.defaultPage();

      // When not fitting, the paper takes the requested format, with the sides swapped for
      // landscape, so a 595x842 format becomes 842x595 paper.
      if (!this.fitToPage) {
         Paper paper = pageFormat.getPaper();

         if (this.portrait)
            paper.setSize(format.width, format.height);
         else
            paper.setSize(format.height, format.width);

         pageFormat.setPaper(paper);
      }

      pageFormat = printerJob.validatePage(pageFormat);
      Paper paper = pageFormat.getPaper();

      // The area is padded by one point at left and top and by three points in each size, and that
      // padding is removed again below. For example, margins of 36 on 612x792 paper give imageable
      // x 35 and width 543, which then yield originX 36 and printableWidth 540.
      paper.setImageableArea(
         margins.left - 1, margins.top - 1,
         (int)paper.getWidth() - margins.left - margins.right + 3,
         (int)paper.getHeight() - margins.top - margins.bottom + 3
      );

      pageFormat.setPaper(paper);

      originX = (int)pageFormat.getImageableX() + 1;
      originY = (int)pageFormat.getImageableY() + 1;
      printableWidth = (int)pageFormat.getImageableWidth() - 3;
      printableHeight = (int)pageFormat.getImageableHeight() - 3;

      printerJob.setPrintable(this, pageFormat);
   }

   /**
    * Runs the dialog on the event dispatch thread, directly if already on it, otherwise by waiting
    * in invokeAndWait. The array lets the lambda return whether the user confirmed. Fitting uses
    * the attribute-set dialog and otherwise the plain one. A cancelled dialog, or an interrupted
    * or failing wait, becomes a PrinterAbortException that leaves the constructor.
    */
   private void showPrintDialog() throws PrinterAbortException {

      try {
         final boolean[] showed = {false};

         Runnable dialog = () -> showed[0] = fitToPage ? printerJob.printDialog(attributes) : printerJob.printDialog();

         if (EventQueue.isDispatchThread())
            dialog.run();
         else
            EventQueue.invokeAndWait(dialog);

         if (!showed[0]) throw new PrinterAbortException();
      }
      catch (InterruptedException|InvocationTargetException exc) {
         throw new PrinterAbortException(SystemInfo.getMessage(exc));
      }
   }

   /**
    * Returns the cached job for the exact name, or null if there is none. When a job is found, the
    * name is recorded and the call blocks until that name's lock is free. The lock stays held
    * until unlockPrinter runs.
    */
   private PrinterJob acquirePrinterJob(String name) {
      PrinterJob printer = (PrinterJob)printerJobs.get(name);

      if (printer != null) {
         lockedPrinter = name;
         ((ReentrantLock)printerLocks.get(name)).lock();
      }

      return printer;
   }

   /**
    * Does nothing when no cached job was taken; otherwise it releases one hold on that printer's
    * lock.
    */
   private void unlockPrinter() {
      if (lockedPrinter != null) {
         ReentrantLock lock = (ReentrantLock)printerLocks.get(lockedPrinter);
         if (lock.isLocked()) lock.unlock();
      }
   }

   /**
    * Each pass resets lastPrintedPage so that page 1 is built again. It then adds a printable-area
    * attribute in millimetres matching the constructor's origin and size, and prints the whole
    * job. With copies at 0 nothing prints.
    */
   public void printCopies() throws PrinterException {

      for (int copy = 0; copy < copies; copy++) {
         lastPrintedPage = 0;

         attributes.add(
            new MediaPrintableArea(
               PageMetrics.toMillimetres(originX), PageMetrics.toMillimetres(originY), PageMetrics.toMillimetres(printableWidth), PageMetrics.toMillimetres(printableHeight), MediaPrintableArea.MM
            )
         );

         printerJob.print(attributes);
      }
   }

   public void cancelPrint() {
      unlockPrinter();
      printerJob.cancel();
   }

   /**
    * The job's zero-based index is made one-based before asking the sources, so job page 0 is
    * source page 1.
    */
   public int print(Graphics graphics, PageFormat format, int pageIndex) {

      try {
         pageIndex += 1;

         if (lastPrintedPage != pageIndex) {
            currentPage = pageSource.createPage(pageIndex);
            // A null page from the main source ends the job. Any exception or assertion error
            // while building a page is logged and also ends it. In both cases the printer is
            // unlocked.
            if (currentPage == null) { unlockPrinter(); return Printable.NO_SUCH_PAGE; }

            if (overlaySource != null)
               overlayPage = overlaySource.createPage(pageIndex);

            lastPrintedPage = pageIndex;
         }
      }
      catch (AssertionError|Exception exc) {
         SystemInfo.log(exc);
         unlockPrinter();
         return Printable.NO_SUCH_PAGE;
      }

      // status.dismiss is reached only after both pages render.
      try (Status status = new Status(this::unlockPrinter)) {
         Priority priority = Priority.medium();
      
         Graphics2D graphics2D = (Graphics2D)graphics;
         graphics2D.setStroke(new BasicStroke(1));
         graphics2D.setClip(originX - 1, originY - 1, printableWidth + 2, printableHeight + 2);
         graphics2D.translate(originX, originY);

         // Layout is measured on the overlay when there is one, and otherwise on the page. Content
         // size is the far edge plus the right or bottom margin, so a rect at x 20 with width 540
         // and right margin 40 gives a width of 600.
         Rectangle bounds = (overlayPage == null) ? currentPage.getRect() : overlayPage.getRect();
         Insets margins = (overlayPage == null) ? currentPage.getMargins() : overlayPage.getMargins();
         int contentWidth = bounds.x + bounds.width + margins.right;
         int contentHeight = bounds.y + bounds.height + margins.bottom;
         // Half-paper content is exactly as wide as the printable area and half its height
         // (integer division). It is never scaled or rotated by the fitting branch.
         boolean halfPaper = (this.printableWidth == contentWidth) && (this.printableHeight / 2 == contentHeight);
         boolean needsRotation = false;
      
         if (this.portrait) {
            if ((this.printableWidth != contentWidth) || (this.printableHeight != contentHeight))
               needsRotation = true;
         }
         else
            if ((this.printableWidth != contentHeight) || (this.printableHeight != contentWidth))
               needsRotation = true;
      
         // Scale the content to fit, turning it a quarter when the rotated layout fits better
         if (this.fitToPage && !halfPaper && needsRotation) {
            // area1 is the upright fit and area2 the quarter-turned fit, and the larger one wins.
            // For example, with printable 540x720 and content 800x600, area1 is 0.675 and area2 is
            // 0.9. The result is scale 0.9, a centring shift of (-100, 100) and a quarter turn.
            double area1 = Math.min((double)this.printableWidth / (double)contentWidth, (double)this.printableHeight / (double)contentHeight);
            double area2 = Math.min((double)this.printableWidth / (double)contentHeight, (double)this.printableHeight / (double)contentWidth);
            double scale = Math.max(area1, area2);
      
            graphics2D.scale(scale, scale);
            graphics2D.translate(((double)this.printableWidth / scale - (double)contentWidth) / 2d, ((double)this.printableHeight / scale - (double)contentHeight) / 2d);
      
            if (area1 < area2)
               graphics2D.rotate(Math.PI / 2, (double)contentWidth / 2d, (double)contentHeight / 2d);
         }
         else if (!this.portrait) {
            // Landscape without fitting keeps scale 1, centres the content and then turns it a
            // quarter about its own centre.
            graphics2D.translate(((double)this.printableWidth - (double)contentWidth) / 2d, ((double)this.printableHeight - (double)contentHeight) / 2d);
            graphics2D.rotate(Math.PI / 2, (double)contentWidth / 2d, (double)contentHeight / 2d);
         }
      
         graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         graphics2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

         // The overlay is drawn first, so the page's graphics land on top of it.
         if (overlayPage != null) Graphic.render(priority, graphics2D, overlayPage);
         Graphic.render(priority, graphics2D, currentPage);

         status.dismiss();
         return Printable.PAGE_EXISTS;
      }
   }
}
