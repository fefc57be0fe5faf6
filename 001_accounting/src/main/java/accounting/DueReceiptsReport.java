/*
 * Prints due receipts as a paged list from a query opened by the host, with optional group
 * subtotals, a grand total, wrapped observation lines and a closing summary of the selection
 * criteria. The constructor reads the option flags from the form record, builds the summary and
 * the column layout, then opens the query. Each createPage call continues from the query cursor
 * and from state kept across pages: pending note lines, the current group key, the running
 * subtotal and grand total, and the unprinted summary. Totals and the summary are set to null once
 * printed, so later pages skip them.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

class DueReceiptsReport extends PageSource {

  final ReportHost owner;
  private SQLQuery query;
  private PageCanvas layout;
  private String orderMode;
  private boolean showPhone;
  private boolean showTotals;
  private boolean separateGroups;
  private ReportBuilder filterSection;
  /**
   * Created only when observations are requested; holds the wrapped observation lines of the last
   * printed receipt that are still waiting to be printed.
   */
  private LinkedList notes;
  /**
   * Key of the group being printed; null until the first row, so the first row always opens a
   * group.
   */
  private Object lastGroupKey;
  private BigDecimal subtotal = Numbers.ZERO;
  private BigDecimal grandTotal = Numbers.ZERO;

  DueReceiptsReport(ReportHost host, Rectangle rectangle, Connection connection, Record fields) throws SQLException {
    super(rectangle);
    owner = host;

    showTotals = fields.getBoolean("TOTALIZAR");
    separateGroups = fields.getBoolean("SEPARAR");
    orderMode = fields.getString("ORDENACION");
    if (fields.getBoolean("SELECCION")) {
      addFilterSection(fields);
    }

    if (fields.getBoolean("OBSERV")) {
      notes = new LinkedList();
    }

    addColumns(fields);
    query = host.openQuery(connection, fields);
  }

  /**
   * Builds the lines describing the filters in force; createPage prints them after the last
   * receipt.
   */
  private void addFilterSection(Record fields) {

    filterSection = new ReportBuilder();
    filterSection.addRangeEntry("Cliente", fields.get("CLIENTE"), fields.get("CLIENTE_NOM"));
    filterSection.addRangeEntry("Representante", fields.get("REPRESENTANTE"), fields.get("REPRESENTANTE_NOM"));
    filterSection.addDateRange("Vencimiento", fields.get("FECHAINI"), fields.get("FECHAFIN"));

    String statusText;
    Object situation = fields.get("SITUACION");
    if (situation == null) {
      statusText = "pendiente e impagado";
    } else if (situation.equals("P")) {
      statusText = "pendiente";
    } else if (situation.equals("I")) {
      statusText = "impagado";
    } else {
      throw new AssertionError();
    }
    // RECIBIDO has three states: null adds nothing, while true or false adds whether a cheque or
    // promissory note was received.
    Boolean received = (Boolean) fields.get("RECIBIDO");
    if (received != null) {
      statusText += ", ";
      if (!received) {
        statusText += "no ";
      }
      statusText += "recibido cheque o pagaré";
    }
    filterSection.addEntry("Situación", statusText);

    Object value;
    if (null != (value = fields.get("FORMAPAGO"))) {
      filterSection.addRangeEntry("Forma de pago", value, fields.get("FORMAPAGO_NOM"));
    } else {
      // Each chosen type is appended with a leading ", " that is cut off afterwards; types 2 and 4
      // give ", recibo, pagaré" and then "recibo, pagaré". With none chosen, all five are listed.
      String listing = "";
      if (fields.getBoolean("FPAGT1")) {
        listing += ", giro";
      }
      if (fields.getBoolean("FPAGT2")) {
        listing += ", recibo";
      }
      if (fields.getBoolean("FPAGT3")) {
        listing += ", reposición";
      }
      if (fields.getBoolean("FPAGT4")) {
        listing += ", pagaré";
      }
      if (fields.getBoolean("FPAGT5")) {
        listing += ", contado";
      }
      if (listing.length() == 0) {
        listing = "giro, recibo, reposición, pagaré, contado";
      } else {
        listing = listing.substring(2);
      }
      filterSection.addEntry("Tipos de formas de pago", listing);
    }

    if (null != (value = fields.get("ORDENACION"))) {
      String orderText;
      if (value.equals("C")) {
        orderText = "cliente";
      } else if (value.equals("F")) {
        orderText = "fecha";
      } else if (value.equals("G")) {
        orderText = "gestión";
      } else
        throw new AssertionError();
      filterSection.addEntry("Ordenación por", orderText);
    }

    if (null != (value = fields.get("GESTIPO"))) {
      String managementText;
      if (value.equals("#")) {
        managementText = "caja";
      } else if (value.equals("B")) {
        managementText = "banco";
      } else if (value.equals("R")) {
        managementText = "cobrador";
      } else if (value.equals("A")) {
        managementText = "reembolso";
      } else
        throw new AssertionError();
      filterSection.addEntry("Tipo de gestión", managementText);
    }

    filterSection.addRangeEntry("Gestión", fields.get("GESCODIGO"), fields.get("GESNOMBRE"));

    filterSection.addEntry(owner.clientLabel, "cliente");
    filterSection.addSelectionHeader();
  }

  private void addColumns(Record fields) {

    showPhone = fields.getBoolean("TELEFONO");
    TextFormat textFormat = new TextFormat(owner.format.getDigits());
    DateFormat dateFormat = new DateFormat(false);

    // Showing the phone column selects the regular font; otherwise the large font is used.
    PageCanvas canvas = layout = new PageCanvas(getSize(), showPhone ? FontStyle.REGULAR : FontStyle.LARGE);
    canvas.addField("CLIENTE", "", textFormat);
    canvas.endColumn();
    canvas.addField("NOMBRE", "Cliente", -15);
    canvas.endColumn();
    if (showPhone) {
      canvas.addField("TELEFONO", "Teléfono", "123456789012345");
      canvas.endColumn();
    }
    canvas.addField("FECHAVEN", "Vencim.", dateFormat);
    canvas.endColumn();
    canvas.addField("DOCUMENTO", "Documento", -5);
    canvas.endColumn();
    canvas.addField("FECHADOC", "F. doc.", dateFormat);
    canvas.endColumn();
    canvas.addField("FORMAPAGO", "", new TextFormat(2));
    canvas.endColumn();
    canvas.addField("F.NOMBRE", "Forma pago", -5);
    canvas.endColumn();
    canvas.addField("GESTIPO", "Tipo", "XXX");
    canvas.endColumn();
    canvas.addField("TG.NOMBREF", "Gestión", -5);
    canvas.endColumn();
    canvas.addField("IMPORTE", "Importe", new MoneyFormat(9, 2));
    canvas.endColumn();
    canvas.addField("IMPAGASTO", "Im", "W");
    canvas.addSpace(4);
    canvas.addField("RECIBIDO", "R", "X");

    // The detail columns are captured and restored on the next row, so the totals row starts from
    // the same column positions.
    ArrayList columns = canvas.captureColumns();
    canvas.newRow();
    canvas.restoreColumns(columns);

    canvas.addField("TTOTAL", -1, Alignment.RIGHT);
    canvas.endColumn();
    canvas.addField("TOTAL", new MoneyFormat(12, 2));
    // Spacing on the totals row is taken from the bounds of the IMPORTE, NOMBRE and RECIBIDO
    // detail columns.
    Rectangle amountColumn = canvas.columnBounds("IMPORTE");
    canvas.addSpace(0, amountColumn.x + amountColumn.width);
    Rectangle nameColumn = canvas.columnBounds("NOMBRE");
    canvas.addSpace(nameColumn.x);
    canvas.addField("OBSERV", FontStyle.SMALL);
    Rectangle statusColumn = canvas.columnBounds("RECIBIDO");
    canvas.addSpace(statusColumn.x + statusColumn.width - canvas.columnBounds("IMPORTE").x);

    canvas.newRow();
    canvas.addField("TEXTO", FontStyle.SMALL);
    canvas.newRow();
  }

  @Override
  public PageBox createPage(int index) {
    boolean wrote = false;

    PageBox box = newPage();
    PageCanvas canvas = new PageCanvas(layout);
    box.add(canvas);
    // The loop keeps running after the query is exhausted while note lines remain, so the last
    // receipt's observation is still printed.
    while (canvas.remainingSpace() > 0 && (query.hasNext() || notes != null && !notes.isEmpty())) {

      if (notes != null && !notes.isEmpty()) {
        String text = (String) notes.removeFirst();
        // A blank wrapped line at the top of a page is dropped and does not count as output.
        if (!wrote && text.length() <= 0) {
          continue;
        }
        wrote = true;
        canvas.addField("OBSERV", text);
        canvas.endRow();
        continue;
      }

      // The group key follows the order mode; for example, management type "B" with code 3 gives
      // "B3".
      Object groupKey = null;
      if (orderMode.equals("C")) {
        groupKey = query.get("CLIENTE");
      } else if (orderMode.equals("F")) {
        groupKey = query.get("FECHAVEN");
      } else if (orderMode.equals("G")) {
        groupKey = query.getString("GESTIPO") + query.get("GESCODIGO");
      } else
        throw new AssertionError();
      // For the same group, or the first row, the receipt is printed and its amount added to both
      // totals. A new key falls through to the group break without consuming the row, so that row
      // is printed on the next pass as the first of the new group.
      if (lastGroupKey == null || lastGroupKey.equals(groupKey)) {
        lastGroupKey = groupKey;
        BigDecimal amount = DueAmounts.amount(query);
        grandTotal = grandTotal.add(amount);
        subtotal = subtotal.add(amount);
        canvas.addField("CLIENTE", query.get("CLIENTE"));
        canvas.addField("NOMBRE", query.get("C.NOMBREF"));
        if (showPhone) {
          canvas.addField("TELEFONO", query.get("C.TELEFONO1"));
        }
        canvas.addField("FECHAVEN", query.get("FECHAVEN"));
        canvas.addField("DOCUMENTO", query.get("DOCUMENTO"));
        canvas.addField("FECHADOC", query.get("FECHADOC"));
        canvas.addField("FORMAPAGO", query.get("FORMAPAGO"));
        canvas.addField("F.NOMBRE", query.get("F.NOMBRE"));
        canvas.addField("GESTIPO", DueAmounts.label(query, true));
        canvas.addField("TG.NOMBREF", query.get("TG.NOMBREF"));
        canvas.addField("IMPORTE", amount);
        canvas.addField("IMPAGASTO", ReportHost.unpaidMark(query));
        canvas.addField("RECIBIDO", query.getBoolean("RECIBIDO") ? "X" : null);
        canvas.markRange("CLIENTE", "RECIBIDO");
        if (notes != null) {
          // Replaces the pending list with this receipt's observation, wrapped for the OBSERV
          // field.
          notes = canvas.wrapText("OBSERV", query.getString("OBSERV"));
        }
        wrote = true;
        query.next();
        continue;
      }
      if (showTotals) {
        // With no room for the subtotal, the page ends before lastGroupKey changes, so the same
        // group break is handled again on the next page.
        if (canvas.remainingSpace() < 1) {
          break;
        }
        canvas.addField("TOTAL", subtotal);
        canvas.addField("TTOTAL", "Total:");
        canvas.markRange("TOTAL", "TOTAL");
      }

      subtotal = Numbers.ZERO;
      wrote = true;
      lastGroupKey = groupKey;
      // With separate groups, each group starts on a new page.
      if (separateGroups) {
        break;
      }
      // Ends the subtotal row, or leaves a blank row between groups when subtotals are off.
      if (canvas.remainingSpace() > 0) {
        canvas.endRow();
      }
    }
    // The closing lines run only once the query is exhausted; each is nulled after printing so it
    // appears once even if more pages follow.
    if (!query.hasNext()) {
      if (showTotals && subtotal != null && canvas.remainingSpace() > 0) {
        canvas.addField("TTOTAL", "Total:");
        canvas.addField("TOTAL", subtotal);
        canvas.markRange("TOTAL", "TOTAL");
        canvas.endRow();
        subtotal = null;
        wrote = true;
      }
      // The grand total needs two free rows and is left out when groups are separated; without
      // subtotals, a blank row goes before it.
      if (!separateGroups && grandTotal != null && canvas.remainingSpace() > 1) {
        if (!showTotals) {
          canvas.endRow();
        }
        canvas.addField("TTOTAL", "Total general:");
        canvas.addField("TOTAL", grandTotal);
        canvas.markRange("TOTAL", "TOTAL");
        grandTotal = null;
        wrote = true;
      }
      // The summary is printed only when all its lines fit; otherwise it waits for a later page.
      if (filterSection != null && canvas.remainingSpace() >= filterSection.count()) {
        for (String line : filterSection) {
          canvas.addField("TEXTO", line);
          canvas.endRow();
        }
        filterSection = null;
        wrote = true;
      }
    }
    // Returns null rather than an empty page when nothing was written.
    return wrote ? box : null;
  }

}
