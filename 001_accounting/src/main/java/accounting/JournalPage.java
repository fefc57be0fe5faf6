/*
 * Lays out the journal listing page by page from the rows of JournalReport.queryEntries. A first
 * summary row with no entry or line number seeds the running totals, then each entry row (ASIENTO
 * set) is followed by its line rows. createPage fills one canvas per call and keeps its place
 * between calls in the query cursor and in fields for the current entry, the last date, pending
 * observation text and the entry, day and grand totals. Each page opens with the brought-forward
 * sum and closes with a carry-forward or final total.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.XDate;

class JournalPage extends PageSource {
  final JournalReport owner;
  private SQLQuery sql;
  private PageCanvas p;
  private Record pp;
  private XDate lastDate;
  /**
   * Entry being printed; it stays set after the last row is consumed so the loop runs once more to
   * print the closing totals, and is then cleared to null.
   */
  private Integer currentEntry;
  /**
   * entry* take the entry row's own DEBE and HABER; day* add those up until the date changes and
   * are zeroed once the day total prints.
   */
  private BigDecimal entryDebit = Numbers.ZERO, entryCredit = Numbers.ZERO;
  private BigDecimal dayDebit = Numbers.ZERO, dayCredit = Numbers.ZERO;
  /**
   * Running totals across pages: seeded from the summary row, then increased by each printed
   * line's DEBE and HABER, and shown as the brought-forward, carry-forward and final sums.
   */
  private BigDecimal totalDebit = Numbers.ZERO, totalCredit = Numbers.ZERO;
  /**
   * Wrapped observation lines still to print; they survive between createPage calls, so an
   * observation cut by a page break continues on the next page.
   */
  private LinkedList lineas = new LinkedList();

  JournalPage(JournalReport owner, Rectangle rect, Connection conn, Record p)
      throws SQLException {
    super(rect);
    this.owner = owner;
    this.pp = p;
    initColumns();
    sql = owner.queryEntries(conn, p);
    // The first row must be the summary row with null ASIENTO and LINEA; its totals become the
    // starting sums and the cursor moves past it.
    if (sql.hasNext()) {
      if (sql.get("ASIENTO") != null || sql.get("LINEA") != null)
        throw new AssertionError();
      totalDebit = sql.getBigDecimal("DEBE");
      totalCredit = sql.getBigDecimal("HABER");
      sql.next();
    }
  }

  private void initColumns() {
    boolean documents = pp.getBoolean("DOCASIENTOS");
    // With the extra Archivo column the page uses style M rather than L.
    FontStyle S = documents ? FontStyle.M : FontStyle.L;
    MoneyFormat nf = new MoneyFormat(11, 2);
    p = new PageCanvas(new Rectangle(getSize()), S);
    p.addColumn("FECHA", "Fecha", new DateFormat());
    p.addGap(4);
    p.addColumn("ASIENTO", "Asiento", new TextFormat(6));
    p.addGap(4);
    if (documents) {
      p.addColumn("DOCNUMERO", "Archivo", new TextFormat(6));
      p.addGap(4);
    }
    p.addColumn("LINEA", "Línea", new TextFormat(4));
    p.addSeparator();
    AccountFormat af = new AccountFormat(owner.params.getMovementLevel());
    p.addColumn("CUENTA", "Cuenta", af);
    p.addSeparator();
    p.addTextColumn("NOMBRE", "", -21);
    p.addSeparator();
    p.addTextColumn("CONCEP", "Concepto", -10);
    p.addSeparator();
    p.addTextColumn("DOCUM", "Documento", -11);
    p.addColumn("DEBE", "Debe", nf);
    p.addSeparator();
    p.addColumn("HABER", "Haber", nf);
    ArrayList seps = p.getFields();
    p.startLayoutRow();
    Rectangle R1 = p.getBounds("NOMBRE");
    Rectangle R2 = p.getBounds("DOCUM");
    // OBSERV spans from NOMBRE's left edge to DOCUM's right edge; e.g. NOMBRE at x=120 and DOCUM
    // at x=300 with width 60 gives width 240.
    p.addStyledField("OBSERV", S.R, R1.x, R2.width + R2.x - R1.x);
    R1 = p.getBounds("CONCEP");
    // TOTAL spans the same way from CONCEP to DOCUM, so total labels sit under the concept and
    // document columns.
    p.addStyledField("TOTAL", S.R, R1.x, R2.width + R2.x - R1.x);
    p.addWideField("TEXTO", S.R, -1);
    p.startLayoutRow();
    p.setFields(seps);
  }

  @Override
  public PageBox createPage(int number) throws SQLException {
    PageBox page = newPage();
    PageCanvas blank = new PageCanvas(p);
    page.add(blank);
    boolean content = false;
    // The brought-forward sum is printed only while rows remain.
    if (sql.hasNext()) {
      blank.newLine();
      blank.setValue("OBSERV", "Suma anterior:");
      blank.setValue("DEBE", totalDebit);
      blank.setValue("HABER", totalCredit);
      blank.drawRule("OBSERV", "HABER");
      blank.newLine();
      blank.newLine();
    }
    // Lines held back for the closing rule and totals; one more when the diary banner may be
    // printed.
    int limit = 5;
    if (pp.getBoolean("INDICARIO"))
      limit += 1;
    Integer entry = null;
    // Keep filling while there is room and something is left: an entry whose totals aren't printed
    // yet, unread rows, or pending observation lines.
    while ((blank.remainingLines() > limit)
        && (currentEntry != null || sql.hasNext() || !lineas.isEmpty())) {
      if (!lineas.isEmpty()) {
        // Blank wrapped lines at the very top of a page are dropped.
        if (!content)
          while (!lineas.isEmpty() && ((String) lineas.getFirst()).length() == 0)
            lineas.removeFirst();
        if (!lineas.isEmpty()) {
          content = true;
          blank.setValue("OBSERV", (String) lineas.removeFirst());
          blank.newLine();
          continue;
        }
      }
      entry = null;
      XDate date = null;
      // The first row seen sets currentEntry and lastDate, so the first entry counts as a
      // continuation, not a break.
      if (sql.hasNext()) {
        entry = sql.getInteger("ASIENTO");
        date = sql.getDate("FECHA");
        if (currentEntry == null)
          currentEntry = entry;
        if (lastDate == null)
          lastDate = date;
      }
      // Print when the row is a line row (null ASIENTO), the current entry, or, when entries
      // aren't totalled, a new entry on the same date; otherwise a new entry, a new date or the
      // end of data closes the current entry with totals.
      if (sql.hasNext() && (entry == null || entry.equals(currentEntry)
          || (!pp.getBoolean("TOTALIZAR") && date.equals(lastDate)))) {
        // Entry row: print its heading fields, record its totals, then step to its first line row
        // and print that in the same pass; an entry not followed by a line row is an error.
        if (entry != null) {
          currentEntry = entry;
          if (content) {
            blank.newLine();
            blank.drawRule("FECHA", "HABER");
            blank.newLine();
          }
          if (pp.getBoolean("INDICARIO")) {
            blank.setValue("OBSERV", ("<<< " + sql.get("DIARIO") + " >>>"));
            blank.newLine();
          }
          blank.setValue("FECHA", sql.get("FECHA"));
          blank.setValue("ASIENTO", sql.get("ASIENTO"));
          if (pp.getBoolean("DOCASIENTOS"))
            blank.setValue("DOCNUMERO", sql.get("DOCNUMERO"));
          entryDebit = sql.getBigDecimal("DEBE");
          entryCredit = sql.getBigDecimal("HABER");
          dayDebit = dayDebit.add(entryDebit);
          dayCredit = dayCredit.add(entryCredit);
          sql.next();
          if (!sql.hasNext() || sql.get("LINEA") == null)
            throw new SQLException("El asiento " + currentEntry + " no tiene apuntes.");
        }
        String cuenta = sql.getString("NOMBRE");
        BigDecimal haber = sql.getBigDecimal("HABER");
        // A non-null HABER marks a credit line, whose account name is prefixed with " a ".
        if (haber != null)
          cuenta = " a " + cuenta;
        blank.setValue("LINEA", sql.get("LINEA"));
        blank.setValue("CUENTA", sql.get("CUENTA"));
        blank.setValue("NOMBRE", cuenta);
        blank.setValue("CONCEP", sql.get("CONCEP"));
        blank.setValue("DOCUM", sql.get("DOCUM"));
        blank.setValue("DEBE", sql.get("DEBE"));
        blank.setValue("HABER", haber);
        // Later lines print from LINEA onward; an entry's first line prints from FECHA so the
        // entry heading shares its row.
        if (entry == null)
          blank.printRow("LINEA", "HABER");
        else
          blank.printRow("FECHA", "HABER");
        BigDecimal debe;
        if ((debe = sql.getBigDecimal("DEBE")) != null)
          totalDebit = totalDebit.add(debe);
        BigDecimal h;
        if ((h = sql.getBigDecimal("HABER")) != null)
          totalCredit = totalCredit.add(h);
        // Observations are wrapped to the OBSERV width and replace the pending list; they print on
        // the next passes before the next row.
        if (pp.getBoolean("OBSERV")) {
          String s = sql.getString("OBSERV");
          if (s != null)
            lineas = blank.wrapText("OBSERV", s);
        }
        content = true;
        sql.next();
        continue;
      }
      // Totals block: currentEntry takes the new entry (null at end of data) so the next pass
      // treats it as current.
      content = true;
      currentEntry = entry;
      blank.newLine();
      blank.drawRule("TOTAL", "HABER");
      if (pp.getBoolean("TOTALIZAR")) {
        blank.setValue("TOTAL", "Total Asiento");
        blank.setValue("DEBE", entryDebit);
        blank.setValue("HABER", entryCredit);
        // A debit/credit mismatch is flagged beside the entry total.
        if (entryDebit.compareTo(entryCredit) != 0)
          blank.setValue("OBSERV", "### DESCUADRE ###");
        blank.newLine();
      }
      // Day total when the date changes or data ends (date null); e.g. entries dated 3rd, 3rd, 4th
      // print one day total before the 4th's entry, then the sums restart at zero.
      if (date == null || !date.equals(lastDate)) {
        blank.setValue("TOTAL", "Total diario");
        blank.setValue("DEBE", dayDebit);
        blank.setValue("HABER", dayCredit);
        blank.newLine();
        lastDate = date;
        dayDebit = Numbers.ZERO;
        dayCredit = Numbers.ZERO;
        // With SPAGDIAS each day ends the page.
        if (pp.getBoolean("SPAGDIAS"))
          break;
      }
    }
    // Footer: carry-forward while rows remain, else the grand total with the end date if one was
    // given.
    if (content) {
      blank.newLine();
      blank.drawRule("OBSERV", "HABER");
      if (sql.hasNext())
        blank.setValue("OBSERV", "Suma y sigue:");
      else {
        String hasta = "";
        if (!pp.isEmpty("FECHAFIN"))
          hasta = " Hasta  " + pp.getDate("FECHAFIN").getDMY();
        blank.setValue("OBSERV", ("Total " + hasta));
      }
      blank.setValue("DEBE", totalDebit);
      blank.setValue("HABER", totalCredit);
      blank.newLine();
    }
    // The selection summary needs at least 10 free lines after all data is printed; otherwise it
    // is tried on the next page.
    if (!sql.hasNext() && blank.remainingLines() >= 10 && pp.getBoolean("SELECCION")) {
      content = true;
      // Clearing the flag in the parameter record makes the summary print only once.
      pp.put("SELECCION", Boolean.valueOf(false));
      blank.newLine();
      blank.newLine();
      blank.setValue("TEXTO", "SELECCIÓN:");
      if (!pp.isEmpty("FECHAINI"))
        blank.setValue("TEXTO", ("                 Fecha inicio:  "
            + pp.getDate("FECHAINI").getDMY()));
      if (!pp.isEmpty("FECHAFIN"))
        blank.setValue("TEXTO", ("                    Fecha fin:  "
            + pp.getDate("FECHAFIN").getDMY()));
      if (!pp.isEmpty("NOMBRE"))
        blank.setValue("TEXTO", ("               Tipo de diario:  " + pp.get("NOMBRE")));
      blank.setValue("TEXTO", ("     Separar páginas por días:  "
          + (pp.getBoolean("SPAGDIAS") ? "Sí" : "No")));
      blank.setValue("TEXTO", ("           Totalizar asientos:  "
          + (pp.getBoolean("TOTALIZAR") ? "Sí" : "No")));
      blank.setValue("TEXTO", ("Incluir observaciones apuntes:  "
          + (pp.getBoolean("OBSERV") ? "Sí" : "No")));
      blank.setValue("TEXTO", ("       Indicar tipo de diario:  "
          + (pp.getBoolean("INDICARIO") ? "Sí" : "No")));
      blank.newLine();
    }
    // A page with nothing placed on it is returned as null.
    return content ? page : null;
  }
}
