/*
 * Turns one invoice into printed pages. The constructor calls the INF_IVAREP_FACTURAS procedure,
 * reads invoice-level fields from its first row and description or due-date lines from the rest,
 * then builds the description rows, note lines and page count. createPage is called with
 * increasing page indexes and returns pages until it returns null. Each call advances the shared
 * cursors rowIndex, noteIndex and pageNumber, so pages must be requested in order. Each extra copy
 * counted by invoice.printCopies restarts those cursors, optionally after a blank page. Page one
 * of each copy adds the address and VeriFactu box, and the page where content ends adds VAT totals
 * and payment details.
 */
package accounting;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;

import lib.util.XArray;

/** Builder for a paginated invoice print job. */
class InvoicePageBuilder extends PageSource {

   /** Description rows and note lines. */
   private XArray rows = new XArray();
   /**
    * Lines for the notes stream, consumed by ReportJob.printRows through noteIndex; wrapNotes may
    * pad it with nulls up to a fixed count.
    */
   private XArray noteLines = new XArray();

   /** Current page sections. */
   private PageCanvas detailSection;

   /** Current invoice copy and page state. */
   private int invoiceIndex;
   /**
    * Next entry of rows to print; it persists between createPage calls so a page continues where
    * the previous one stopped, and resets to 0 for each new copy.
    */
   private int rowIndex;
   /**
    * Next entry of noteLines to print, taken from the value ReportJob.printRows returns after each
    * detail page.
    */
   private int noteIndex;
   /**
    * Page number within the current copy; it is 0 before the first page, so the first advance
    * moves it to 1.
    */
   private int pageNumber;
   /**
    * Page count from computePages, used only as the total in the page counter.
    */
   private int totalPages;

   /** Invoice data and templates. */
   final IvaInvoiceDocument invoice;

   public InvoicePageBuilder(IvaInvoiceDocument invoice, Rectangle pageArea, Connection connection) throws SQLException {
      super(pageArea);
      this.invoice = invoice;

      try (PreparedStatement query = connection.prepareStatement("CALL INF_IVAREP_FACTURAS (?,?,?,?,?,?,?)")) {
         int argumentIndex = 1;
         query.setObject(argumentIndex++, invoice.year);
         query.setObject(argumentIndex++, invoice.series);
         query.setObject(argumentIndex++, invoice.number);
         query.setObject(argumentIndex++, invoice.contType);
         query.setObject(argumentIndex++, invoice.clientCode);
         query.setObject(argumentIndex++, invoice.payMethod);
         query.setObject(argumentIndex++, invoice.formatCode);
         ResultSet reader = query.executeQuery();

         // The first row carries the layout and invoice-level columns; the following rows are read
         // by loadInvoiceData as lines.
         reader.next();

         // Layouts for the first page and for continuation pages.
         invoice.firstPage = new IvaInvoiceLayout(invoice, reader, true);
         // Both layouts come from the same positioned row; firstPage is also read for settings
         // used on every page, such as the show flags, notes and formats.
         invoice.nextPage = new IvaInvoiceLayout(invoice, reader, false);

         // Order matters: text blocks need rows and invoice.lines filled, and computePages needs
         // the finished rows and noteLines.
         loadInvoiceData(reader);
         buildTextBlocks();
         computePages();
      }
   }

   private void loadInvoiceData(ResultSet reader) throws SQLException {
      invoice.clientName = reader.getString("NOMBREF");
      invoice.recipientName = reader.getString("NOMBREC");
      invoice.address = reader.getString("DOMICILIO");
      invoice.address2 = reader.getString("DOMICILIO2");
      invoice.postalCode = reader.getString("CPOSTAL");
      invoice.city = reader.getString("POBLACION");
      invoice.province = reader.getString("PROVINCIA");
      invoice.country = reader.getString("PAIS");
      invoice.taxId = reader.getString("DNICIF");
      invoice.currency = reader.getString("MONEDA");
      invoice.paymentForm = reader.getString("FORMAPAGO");
      invoice.paymentNote = reader.getString("FPOBSERV");
      invoice.bank = reader.getString("BANCO");
      invoice.rectifiedInvoices = reader.getString("RECTIFD");
      invoice.tbaiCode = reader.getString("TBAI");
      // An invoice counts as a draft while TRIBPDTENV is set or whenever the owner is digital;
      // drafts can later get BORRADOR titles and a draft watermark.
      invoice.draft = reader.getBoolean("TRIBPDTENV") || invoice.owner.isDigital();
      invoice.totalAmount = reader.getBigDecimal("TOTALFMC");

      while (reader.next()) {
         Object dueDate = reader.getObject("VENCIMIENTO");
         Object units = reader.getObject("UNIDADES");
         Object price = reader.getObject("PRECIO");
         Object amount = reader.getObject("IMPORTE");
         Object reference = reader.getObject("REFERENCIA");
         Object ivaPorcentage = reader.getObject("IVAPOR");

         // Rows without a due date are description lines; rows with one go to invoice.lines and
         // later appear as due-date rows after the description.
         if (dueDate == null) {
            // A wrapped description is separated from the previous rows by a blank row.
            LinkedList<String> textLines = invoice.firstPage.table.findCells("TEXTO", reader.getString("DESCRIP"));
            // For example, a description yielding three lines after an ordinary one-line row
            // becomes: null, three records with the money values only on the first, then null; a
            // second wrapped group right after adds no null before itself because the last row is
            // already null.
            if (textLines.size() > 1  &&  !rows.isEmpty()  &&  rows.get(rows.size() - 1) != null) {
               rows.add(null);
            }

            for (String textLine : textLines) {
               Record row = invoice.labels.newRecord();
               row.put("TEXTO", textLine);
               row.put("UNIDADES", units);
               row.put("PRECIO", price);
               row.put("IMPORTE", amount);
               row.put("REFERENCIA", reference);
               row.put("IVAPOR", ivaPorcentage);
               rows.add(row);

               // Money columns stay on the first line of a wrapped description.
               units = price = amount = reference = ivaPorcentage = null;
            }

            if (textLines.size() > 1) {
               // Separate wrapped description groups.
               rows.add(null);
            }
         } else {
            Record dueDateRow = invoice.labels.newRecord();
            dueDateRow.put("VENCIMIENTO", dueDate);
            dueDateRow.put("IMPORTE", amount);
            invoice.lines.add(dueDateRow);
         }
      }
   }

   private void buildTextBlocks() {
      // This order is the print order in the description area: rectified invoices, rectification
      // reason, bold free text, then totals; notes go to the separate note stream.
      addLabeledText(invoice.firstPage.rectifiedInvoicesLabel, invoice.rectifiedInvoices);
      addLabeledText(invoice.firstPage.rectificationReasonLabel, invoice.rectificationReason);
      addText(invoice.freeText, true);
      wrapNotes();
      buildTaxTotals();
   }

   /** Print a label/value pair in the description area. */
   private void addLabeledText(String label, String value) {
      // Skipped when the value is null or empty, so the label appears only with text below it.
      if (value != null  &&  value.length() > 0) {
         Record row = invoice.labels.newRecord();
         row.put("NEGRITA", label + ":");
         rows.add(row);
         addText(value, false);
      }
   }

   /** Add text to the description area. */
   private void addText(String text, boolean bold) {
      // Appends the text to rows for the TEXTO column, giving ReportJob.addLines the tables of
      // both the first-page and continuation layouts.
      ReportJob.addLines(invoice.firstPage.table, invoice.nextPage.table, "TEXTO", rows, text, bold);
   }

   /** Wrap footer notes/payment notes to the notes-box width. */
   private void wrapNotes() {
      ArrayList<String> noteParts = new ArrayList<>();

      // Outside TicketBAI no QR label is drawn beside the notes, so notes and the optional payment
      // note go straight into noteLines at full width.
      if (!invoice.isTicketBai()) {
         addLines(invoice.firstPage.notes);
         if (invoice.firstPage.withPaymentNote) {
            addLines(invoice.paymentNote);
         }
         return;
      }

      // TicketBAI notes are first split into paragraphs so the last ones can be fitted into a
      // narrower box next to the 106-wide QR label drawn in drawFooter.
      splitLines(noteParts, invoice.firstPage.notes);
      if (invoice.firstPage.withPaymentNote) {
         splitLines(noteParts, invoice.paymentNote);
      }

      LinkedList<String> linesInBox = new LinkedList<>();
      // maxLines is the ceiling of (QR_LABEL_HEIGHT - 9) / lineHeight: if that difference were 100
      // with a line height of 12, 100 / 12 gives 8 with remainder 4, so maxLines becomes 9.
      int maxLines = (IvaOutputReport.QR_LABEL_HEIGHT - 9) / invoice.firstPage.notesFont.lineHeight();
      if ((IvaOutputReport.QR_LABEL_HEIGHT - 9) % invoice.firstPage.notesFont.lineHeight() != 0) {
         maxLines++;
      }
      // Narrows the wrap width by 106, the QR label width used in drawFooter, then adds back 9.
      int boxWidthPixels = ReportJob.notesWidth(invoice.firstPage.table) - 106 + 9;
      // Local cursor over noteParts, walking backwards from the last part; it is separate from the
      // noteIndex field.
      int noteIndex = noteParts.size() - 1;

      while (linesInBox.size() < maxLines  &&  noteIndex >= 0) {
         // A fresh iterator at the head on each pass inserts the newly wrapped part before the
         // parts already placed, so the box keeps the original order while being filled from the
         // end; the last part taken is added whole.
         ListIterator<String> it = linesInBox.listIterator();
         for (String text : invoice.firstPage.notesFont.wrap(boxWidthPixels, noteParts.get(noteIndex--))) {
            it.add(text);
         }
      }

      // Parts that did not go into the box are added first at full width, from the first part up
      // to the cursor.
      for (int i = 0; i <= noteIndex; i++) {
         addLines(noteParts.get(i));
      }

      noteLines.addAll(linesInBox);

      // Pads with null entries until noteLines holds at least maxLines entries.
      while (noteLines.size() < maxLines) {
         noteLines.add(null);
      }
   }

   /** Add note text to the page-level note stream. */
   private void addLines(String text) {
      if (text != null) {
         // Null text adds nothing; otherwise the lines ReportJob.getFormatList returns for the
         // first-page table are appended.
         noteLines.addAll(ReportJob.getFormatList(invoice.firstPage.table, text));
      }
   }

   /** Split newline-delimited note text into note parts. */
   private void splitLines(ArrayList<String> noteParts, String text) {
      if (text != null  &&  !text.isEmpty()) {
         // StringTokenizer returns no empty tokens, so blank lines between note paragraphs
         // disappear.
         StringTokenizer st = new StringTokenizer(text, "\n");
         while (st.hasMoreTokens()) {
            noteParts.add(st.nextToken());
         }
      }
   }

   /** Build description rows and tax-total rows. */
   private void buildTaxTotals() {
      XArray rowsAndTotals = new XArray();
      // Due-date rows come first, followed by a null separator only when there are any.
      if (!invoice.lines.isEmpty()) {
         for (Record line : invoice.lines) {
            rowsAndTotals.add(line);
         }

         // Blank row separates due dates from totals.
         rowsAndTotals.add(null);
      }

      // totalWithoutTax is exemptBase plus earlyPaymentDiscount plus the five VAT bases in slots 1
      // to 5; slot 0 is not read.
      BigDecimal totalWithoutTax = invoice.exemptBase.add(invoice.earlyPaymentDiscount);
      for (int taxIndex = 1; taxIndex <= 5; taxIndex++) {
         totalWithoutTax = totalWithoutTax.add(invoice.ivaBase[taxIndex]);
      }

      // With a zero sum no total, discount or expenses rows are added.
      if (totalWithoutTax.signum() != 0) {
         addTotalRow(rowsAndTotals, invoice.firstPage.totalLabel, totalWithoutTax);

         // The early payment discount is shown as a negative adjustment.
         BigDecimal earlyPaymentPor = invoice.earlyPaymentDiscount.multiply(Numbers.HUNDRED).divide(totalWithoutTax, 2, RoundingMode.HALF_UP);
         // Rates are percentages to two places, rounded half up: with a sum of 200 and a discount
         // of 10 the discount rate is 10 × 100 / 200 = 5.00, and expenses of 19 on the base 200 −
         // 10 = 190 give an expenses rate of 10.00.
         addRateRow(rowsAndTotals, invoice.firstPage.rateFormat, invoice.firstPage.earlyPaymentLabel, earlyPaymentPor,
                           invoice.earlyPaymentDiscount.negate());
         // expensesBase can be zero, so the division is guarded and the rate falls back to zero.
         BigDecimal expensesBase = totalWithoutTax.subtract(invoice.earlyPaymentDiscount);
         BigDecimal expensesPor = expensesBase.signum() == 0 ? Numbers.ZERO
                  : invoice.expenses.multiply(Numbers.HUNDRED).divide(expensesBase, 2, RoundingMode.HALF_UP);
         addRateRow(rowsAndTotals, invoice.firstPage.rateFormat, invoice.firstPage.expensesLabel, expensesPor, invoice.expenses);
      }

      // Lays out rows, totals and note lines together, using the same 110 reserve that countRows
      // and hasSpace receive.
      ReportJob.addPageRows(invoice.firstPage.table, invoice.nextPage.table, rows, rowsAndTotals, noteLines, 110);
   }

   /** Add a labelled total row. */
   private void addTotalRow(XArray rowsAndTotals, String label, BigDecimal amount) {
      // Zero amounts produce no row.
      if (amount.signum() != 0) {
         Record totalRow = invoice.labels.newRecord();
         rowsAndTotals.add(totalRow);
         totalRow.put("TITULO", label + ":");
         totalRow.put("IMPORTE", amount);
      }
   }

   /** Add a labelled total row with a percentage prefix. */
   private void addRateRow(XArray rowsAndTotals, MoneyFormat format, String label, BigDecimal por, BigDecimal amount) {
      // The row is kept if either the rate or the amount is non-zero; its label reads as the
      // label, two spaces, the formatted rate, then " %".
      if (por.signum() != 0  ||  amount.signum() != 0) {
         addTotalRow(rowsAndTotals, label + "  " + format.format(por) + " %", amount);
      }
   }

   private void computePages() {
      // Counts pages from the same rows, notes and 110 reserve given to addPageRows.
      totalPages = ReportJob.countRows(invoice.firstPage.table, invoice.nextPage.table,
                                               rows, noteLines, 110);
   }

   private void drawVerifactuBox(PageBox page) {
      if (invoice.firstPage.verifactuRect != null) {
         String title = invoice.firstPage.invoiceLabel + ":";
         String subtitle = "VERI*FACTU";

         // A draft shows BORRADOR instead of the invoice label unless withCopy is set.
         if (invoice.draft  &&  !invoice.withCopy) {
            title = "BORRADOR";
         }

         Rectangle qrRect = invoice.firstPage.verifactuRect;
         page.add(new QrCodeLabel(qrRect.x, qrRect.y, qrRect.width, qrRect.height, false,
               title, subtitle, verifactuUrl()));
      }
   }

   private void drawAddress(PageBox page) {
      TextBlock addressTable = invoice.firstPage.addressTemplate.newBlock();

      String s;
      // Each address line is added only when its field is non-null, so missing parts leave no gap.
      if ((s = invoice.clientName) != null) {
         addressTable.add(s);
      }
      if ((s = invoice.recipientName) != null) {
         addressTable.add(s);
      }
      if ((s = invoice.address) != null) {
         addressTable.add(s);
      }
      if ((s = invoice.address2) != null) {
         addressTable.add(s);
      }
      StringBuilder sb = new StringBuilder();
      if ((s = invoice.postalCode) != null) {
         // Postal code and city share one line, joined by two spaces; the line is skipped when
         // both are null.
         sb.append(s + "  ");
      }
      if ((s = invoice.city) != null) {
         sb.append(s);
      }
      if (sb.length() > 0) {
         addressTable.add(sb.toString());
      }
      if ((s = invoice.province) != null) {
         addressTable.add(s);
      }
      if ((s = invoice.country) != null) {
         addressTable.add(s);
      }

      // The code is printed at the bottom-right of the address block.
      TextBlock regularTable = invoice.firstPage.addressTemplate.newBlock();
      // A second block from the same template, aligned bottom-right, holds only the client code.
      regularTable.setAlignment(Alignment.RIGHT, VerticalAlign.BOTTOM);
      regularTable.add(("Cód: " + invoice.clientCode));

      page.add(addressTable);
      page.add(regularTable);
   }

   private void drawInvoiceInfo(PageBox page) {
      // currentLayout picks the first-page template only on page 1 of each copy.
      PageCanvas infoTable = currentLayout().infoTemplate.copyTable();
      infoTable.put("FACTURA", invoiceNumber());
      infoTable.put("FECHA", invoice.regDate);
      // Page 2 of 3, for example, prints as "2  /  3".
      infoTable.put("PAGINA", (pageNumber + "  /  " + totalPages));
      infoTable.putValue("DNICIF", invoice.taxId);
      page.add(infoTable);
   }

   private void drawDetailPage(PageBox page) {
      // A fresh detail table per page; fillDetailRows and drawFooter both write into this field.
      detailSection = currentLayout().table.copyTable();
      page.add(detailSection);
      fillDetailRows();
      drawFooter(page);
   }

   private void fillDetailRows() {
      // Units and prices can be omitted by report settings; their columns are reused for totals.
      Rectangle textRect = detailSection.columnBounds("TEXTO");
      // TITULO and NEGRITA cells are placed over the TEXTO column bounds, right- and left-aligned,
      // so total labels and bold headings use the description space.
      detailSection.setCell("TITULO", FontStyle.TITLE, textRect.x, textRect.width, Alignment.RIGHT);
      detailSection.setCell("NEGRITA", FontStyle.BOLD, textRect.x, textRect.width, Alignment.LEFT);
      detailSection.setCell("VENCIMIENTO", FontStyle.BOLD, -1, Alignment.RIGHT);
      detailSection.setCell("XVENCIMIENTO", FontStyle.BOLD, invoice.firstPage.amountFormat);

      detailSection.setPosition(textRect);

      // Stops at the end of rows or when the page runs out of height; rowIndex keeps the stop
      // point for the next page.
      while (rowIndex < rows.size()  &&  detailSection.remainingHeight() > 0) {
         Object rowObject = rows.get(rowIndex++);
         // rows holds Records plus plain entries such as the null separators; anything that is not
         // a Record is printed as TEXTO text.
         Record row = rowObject instanceof Record ? (Record)rowObject : null;

         if (row == null) {
            // Plain rows hold text lines or blank separators.
            detailSection.put("TEXTO", (String)rowObject);
            detailSection.endRow();
         } else if (!row.isNull("TEXTO")) {
            detailSection.put("TEXTO", row.get("TEXTO"));
            // Optional columns are filled only when the first-page layout enables them, on every
            // page.
            detailSection.put("IMPORTE", row.get("IMPORTE"));
            if (invoice.firstPage.showReference) {
               detailSection.put("REFERENCIA", row.get("REFERENCIA"));
            }
            if (invoice.firstPage.showUnits) {
               detailSection.put("UNIDADES", row.get("UNIDADES"));
            }
            if (invoice.firstPage.showPrice) {
               detailSection.put("PRECIO", row.get("PRECIO"));
            }
            if (invoice.firstPage.showTaxRate) {
               detailSection.put("IVAPOR", row.get("IVAPOR"));
            }

            // A row without an amount ends normally; one with an amount ends without a border.
            if (row.isNull("IMPORTE")) {
               detailSection.endRow();
            } else {
               detailSection.endRowNoBorder();
            }
         } else if (!row.isNull("NEGRITA")) {
            // Bold rows hold labels such as the rectification heading.
            detailSection.put("NEGRITA", row.get("NEGRITA"));
            detailSection.endRow();
         } else if (row.isNull("VENCIMIENTO")) {
            // Total rows reuse the detail columns; labels live in TITULO and values in IMPORTE.
            detailSection.put("TITULO", row.get("TITULO"));
            detailSection.put("IMPORTE", row.get("IMPORTE"));

            if (invoice.firstPage.showUnits) {
               detailSection.clearCell("UNIDADES");
               detailSection.appendCell("UNIDADES", "UNIDADES");
            }
            if (invoice.firstPage.showPrice) {
               detailSection.clearCell("PRECIO");
               detailSection.appendCell("PRECIO", "PRECIO");
            }

            detailSection.appendTotal("IMPORTE", "IMPORTE");
         } else {
            // Due-date rows print the date and its amount.
            detailSection.put("VENCIMIENTO", row.get("VENCIMIENTO"));
            // The amount goes to XVENCIMIENTO, which uses the first-page amount format set above,
            // and is appended as a total.
            detailSection.put("XVENCIMIENTO", row.get("IMPORTE"));
            detailSection.appendTotal("XVENCIMIENTO", "XVENCIMIENTO");
         }
      }
   }

   private void drawFooter(PageBox page) {
      if (invoice.draft  &&  !invoice.withCopy
      &&  (invoice.owner.isDigital()  ||  invoice.isVeriFactu()  ||  invoice.isTicketBai())) {
         ReportJob.drawDraftWatermark(detailSection);
      }

      // printRows receives the note cursor and returns where it stopped, so notes flow across
      // pages like rows.
      noteIndex = ReportJob.printRows(detailSection, rows, rowIndex, noteLines, noteIndex);

      // The QR label appears only on the page where the last notes are printed.
      if (noteIndex >= noteLines.size()  &&  invoice.isTicketBai()) {
         Rectangle totalsRect = invoice.firstPage.totalsTable.getBounds();

         if (detailSection.getPosition().y + detailSection.getHeight() >= totalsRect.y) {
            // No room for the QR code above the totals block.
            return;
         }

         // TicketBAI QR code, or a draft label without a code.
         String qrTitle = invoice.tbaiCode == null ? "BORRADOR" : invoice.tbaiCode;
         String qrData = invoice.tbaiCode == null ? "" : buildQrData(qrTitle);
         // The label is 106 wide and QR_LABEL_HEIGHT tall, with its right edge one unit inside the
         // totals table's right edge and its bottom one unit above the table's top.
         page.add(new QrCodeLabel(totalsRect.x + totalsRect.width - 106 - 1,
                                  totalsRect.y - IvaOutputReport.QR_LABEL_HEIGHT - 1,
                                  106, IvaOutputReport.QR_LABEL_HEIGHT, qrTitle, qrData));
      }
   }

   private String invoiceNumber() {
      // Gives year, dash, series, dot, then number; the prefix is also passed separately to the
      // TicketBAI QR builder.
      return invoicePrefix() + invoice.number;
   }

   private String invoicePrefix() {
      return invoice.year + "-" + invoice.series + ".";
   }

   private String verifactuUrl() {
      return VerifactuContext.buildQrUrl(invoice.owner.settings.getTaxId(), invoiceNumber(), invoice.regDate, invoice.totalAmount);
   }

   private String buildQrData(String qrTitle) {
      String invoicePrefix = invoicePrefix();

      return TicketBaiConfig.buildQrUrl(invoice.owner.settings.getTaxParams().getTicketBaiQr(),
                                             qrTitle, invoicePrefix, invoice.number, invoice.totalAmount);
   }

   private void drawTotals(PageBox page) {
      PageCanvas totalsTable = invoice.firstPage.totalsTable.copyTable();
      page.add(totalsTable);

      // The first row is the exempt base plus expenses, with no rates, so it prints only the base.
      addTaxRow(totalsTable, invoice.exemptBase.add(invoice.expenses), null, null, null, null);

      // Then one row per VAT slot 1 to 5; addTaxRow skips slots with a zero base.
      for (int taxIndex = 1; taxIndex <= 5; taxIndex++) {
         addTaxRow(totalsTable,
                  invoice.ivaBase[taxIndex],
                  invoice.ivaRate[taxIndex],
                  invoice.ivaAmount[taxIndex],
                  invoice.recRate[taxIndex],
                  invoice.recAmount[taxIndex]);
      }

      // Without retention or supplied amount, a single total box is printed.
      if (invoice.retentionAmount.signum() == 0  &&  invoice.suppliedAmount.signum() == 0) {
         page.add(invoice.firstPage.noTaxBox);
         String totalText = invoice.firstPage.amountFormat.format(invoice.invoiceTotal) + "  " + invoice.currency;
         page.add(new TextBlock2(invoice.firstPage.noTaxAmountBox, " " + totalText + " ", FontStyle.TOTAL));
      } else {
         page.add(invoice.firstPage.taxBox);

         if (invoice.retentionAmount.signum() != 0) {
            drawTaxLine(page, invoice.firstPage.retentionBaseTable, "RETBASE", invoice.retentionBase);
            drawTaxLine(page, invoice.firstPage.retentionRateTable, "RETPOR", invoice.retentionRate);
            drawTaxLine(page, invoice.firstPage.retentionAmountTable, "RETIMP", invoice.retentionAmount);
         }

         // For example, an invoice total of 121 with a retention of 15 and nothing supplied prints
         // 121 as the base figure and 106 as the final total.
         BigDecimal total = invoice.invoiceTotal.subtract(invoice.retentionAmount).add(invoice.suppliedAmount);
         String totalBaseText = invoice.firstPage.amountFormat.format(invoice.invoiceTotal) + " " + invoice.currency;
         String totalText = invoice.firstPage.amountFormat.format(total) + " " + invoice.currency;

         page.add(new TextBlock2(invoice.firstPage.taxBaseBox, " " + totalBaseText + " ", FontStyle.BOLD));
         page.add(new TextBlock2(invoice.firstPage.totalBox, " " + totalText + " ", FontStyle.BOLD));
      }
   }

   /** Draw a single-field tax line (retention base/rate/amount). */
   private void drawTaxLine(PageBox page, HeaderedTable template, String fieldName, BigDecimal value) {
      PageCanvas taxTable = template.copyTable();
      taxTable.setRowCount(taxTable.getHeight() - 1);
      taxTable.put(fieldName, value);
      page.add(taxTable);
   }

   /** Add one VAT breakdown row when the base is present. */
   private void addTaxRow(PageCanvas taxTable,
                          BigDecimal base,
                          BigDecimal ivaRate,
                          BigDecimal ivaAmount,
                          BigDecimal recRate,
                          BigDecimal recAmount) {
      if (base.signum() != 0) {
         // The fixed exempt row leaves the rate and amount cells null.
         taxTable.put("BASE", base);
         taxTable.put("IVAPOR", ivaRate);
         taxTable.put("IVAIMP", ivaAmount);

         // The RECPOR and RECIMP cells are filled only when recAmount is non-null and non-zero.
         if (recAmount != null  &&  recAmount.signum() != 0) {
            taxTable.put("RECPOR", recRate);
            taxTable.put("RECIMP", recAmount);
         }

         taxTable.endRow();
      }
   }

   private void drawPaymentInfo(PageBox page) {
      FormTable infoTable = invoice.firstPage.paymentTemplate.newForm();
      page.add(infoTable);

      // The two pay-day values are joined by ", "; when both are null the DFPAGO cell is left
      // unset.
      StringBuilder daysText = new StringBuilder();
      if (invoice.payDays1 != null) {
         daysText.append(invoice.payDays1);
      }
      if (invoice.payDays2 != null) {
         if (daysText.length() > 0) {
            daysText.append(", ");
         }
         daysText.append(invoice.payDays2);
      }

      infoTable.setValue("FORMAPAGO", invoice.paymentForm);
      if (daysText.length() > 0) {
         infoTable.setValue("DFPAGO", daysText.toString());
      }
      if (invoice.bank != null) {
         infoTable.setValue("BANCO", invoice.bank);
      }
   }

   private boolean isFinished() {
      // Printing ends only when the current copy has no content left and no further copy is due.
      return ! hasMoreContent()  &&  ! hasMoreInvoices();
   }

   private boolean hasMoreContent() {
      // Content remains while rows or notes are unprinted, or while hasSpace reports the detail
      // section lacks the 110 reserve, which moves the totals to one more page.
      return rowIndex < rows.size()  ||  noteIndex < noteLines.size()
                      ||  ! ReportJob.hasSpace(detailSection, 110);
   }

   private boolean hasMoreInvoices() {
      // invoiceIndex starts at 0 for the first pass, so a printCopies of 1 allows one extra pass
      // after it.
      return invoiceIndex < invoice.printCopies;
   }

   private void advance(int pageIndex) {
      // More content keeps the same copy and moves to the next page number; the first call moves
      // pageNumber from 0 to 1.
      if (hasMoreContent()) {
         pageNumber++;
      } else if (hasMoreInvoices()) {
         // Restart pagination for the next copy.
         noteIndex = rowIndex = 0;
         pageNumber = 1;
         invoiceIndex++;
      } else {
         // Reached only if this runs after isFinished holds, which createPage checks before
         // calling advance.
         throw new AssertionError();
      }

      // Set once, while maxLines still holds Integer.MAX_VALUE, to the index of the first page of
      // the second pass.
      if (invoiceIndex > 0  &&  invoice.maxLines == Integer.MAX_VALUE) {
         invoice.maxLines = pageIndex;
      }
   }

   private PageBox continuationPage(int pageIndex) {
      // The blank page's index is marked in skipRows; advance is not called, so the next call
      // starts the next copy.
      invoice.skipRows.set(pageIndex);
      return invoice.firstPage.blankPage;
   }

   private IvaInvoiceLayout currentLayout() {
      // Page 1 of each copy uses the first-page layout; all other pages use the continuation
      // layout.
      return pageNumber == 1 ? invoice.firstPage : invoice.nextPage;
   }

   /** Builds the page with the given index, or returns null when everything is printed. */
   @Override
   public PageBox createPage(int pageIndex) {
      // Checked first, so no blank page follows the last copy.
      if (isFinished()) {
         // All invoice/page content has been printed.
         return null;
      }

      // Between copies an even index gets the blank page: if a copy ends on index 1, index 2 is
      // blank and index 3 starts the next copy, while a copy ending on index 2 is followed
      // directly by the next copy on index 3.
      if (!hasMoreContent()  &&  invoice.firstPage.blankPage != null  &&  pageIndex % 2 == 0) {
         // Insert the configured blank page on even page indices.
         return continuationPage(pageIndex);
      }

      advance(pageIndex);

      PageBox page = currentLayout().newPage();

      if (pageNumber == 1) {
         // The index of each copy's first page is marked in firstPageRows.
         invoice.firstPageRows.set(pageIndex);
         drawVerifactuBox(page);
         drawAddress(page);
      }

      drawInvoiceInfo(page);
      drawDetailPage(page);

      // Totals and payment info are drawn only on the page where content runs out.
      if (! hasMoreContent()) {
         page.add(invoice.firstPage.totalsBox);
         drawTotals(page);
         drawPaymentInfo(page);
      }

      if (invoice.withCopy) {
         ReportJob.drawWatermark(detailSection, "FACTURA NULA");
      }

      // Header text is drawn only on passes after the first, and only when the page index is at
      // least the pass number.
      if (invoiceIndex > 0  &&  pageIndex >= invoiceIndex) {
         ReportJob.drawHeader(detailSection, 110, invoice.firstPage.headerText);
      }
      return page;
   }
}
