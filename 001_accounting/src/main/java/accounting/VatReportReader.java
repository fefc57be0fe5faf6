/*
 * Builds a VAT register report series by series, in sales mode when the report type is IVAREP and
 * with purchase-side columns for any other type. executeBatch validates the parameters, loads the
 * chosen series rows and builds one invoice query whose series index is a placeholder. nextRow
 * then streams output. advance binds each series in turn and returns its heading row. buildRows
 * turns one invoice at a time into queued detail rows and adds to per-rate totals, which are
 * flushed as summary rows when the series runs out. The queue, the totals maps and the query
 * cursor are shared state, so executeBatch must run before nextRow, and close resets them.
 */
package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

// ============================================================================
// INFORME: Informe de I.V.A. por series
// ============================================================================
public class VatReportReader extends TypedDbSession {
  /**
   * Walks the series rows loaded by loadRows; advance takes one series per step.
   */
  private Iterator rowIterator;
  private SQLRow currentRow;
  /**
   * FIFO of rows still to hand out; buildRows only runs when it is empty, so it holds rows of a
   * single invoice or of one series summary.
   */
  private lib.util.ObjectQueue results = new lib.util.ObjectQueue();
  private SQLQuery query;
  private PreparedStatement ticketQuery;
  private boolean salesMode;
  private boolean nonDeductible;
  /**
   * Null until the first ticketSuffix call, then caches whether the TICKETS table exists.
   */
  private Boolean ticketsEnabled;
  /**
   * Keyed by percentage and holding {base, tax}; a TreeMap compares BigDecimal keys with
   * compareTo, so 21 and 21.00 fall into the same bucket.
   */
  private TreeMap ivaTotals = new TreeMap();
  private TreeMap surchargeTotals = new TreeMap();
  private ContactFilter exemptionFilter;
  private String partyTable;
  private String partyName;
  private boolean excludeFlag;
  private XArray selectedCodes;
  /**
   * Output row layout: invoice fields, up to one IVA and one surcharge slot per row, and
   * BIM/POR/IMP for summary rows.
   */
  private static final SQLRowType invoiceRowType;
  private static final SQLRowType seriesRowType;
  static {
    invoiceRowType = new SQLRowType();
    invoiceRowType.add("SERIE", Types.CHAR);
    invoiceRowType.add("TIPOFAC", Types.CHAR);
    invoiceRowType.add("TIPOREG", Types.CHAR);
    invoiceRowType.add("TIPOPER", Types.CHAR);
    invoiceRowType.add("REBU", Types.BIT);
    invoiceRowType.add("ISP", Types.BIT);
    invoiceRowType.add("INMUEBLE", Types.CHAR);
    invoiceRowType.add("DUA", Types.BIT);
    invoiceRowType.add("RESTO", Types.INTEGER);
    invoiceRowType.add("NUMERO", Types.INTEGER);
    invoiceRowType.add("FECHAREG", Types.DATE);
    invoiceRowType.add("FECHAOPE", Types.DATE);
    invoiceRowType.add("CONTIP", Types.CHAR);
    invoiceRowType.add("CONCOD", Types.INTEGER);
    invoiceRowType.add("NOMBRE", Types.CHAR);
    invoiceRowType.add("DNICIF", Types.CHAR);
    invoiceRowType.add("DOMICILIO", Types.CHAR);
    invoiceRowType.add("DOMICILIO2", Types.CHAR);
    invoiceRowType.add("CPOSTAL", Types.CHAR);
    invoiceRowType.add("POBLACION", Types.CHAR);
    invoiceRowType.add("PROVINCIA", Types.CHAR);
    invoiceRowType.add("PAIS", Types.CHAR);
    invoiceRowType.add("DOCUMENTO", Types.CHAR);
    invoiceRowType.add("REFERENCIA", Types.CHAR);
    invoiceRowType.add("IVABIM", Types.DECIMAL);
    invoiceRowType.add("IVAPOR", Types.DECIMAL);
    invoiceRowType.add("IVAIMP", Types.DECIMAL);
    invoiceRowType.add("RECBIM", Types.DECIMAL);
    invoiceRowType.add("RECPOR", Types.DECIMAL);
    invoiceRowType.add("RECIMP", Types.DECIMAL);
    invoiceRowType.add("TOTAL", Types.DECIMAL);
    invoiceRowType.add("BIM", Types.DECIMAL);
    invoiceRowType.add("POR", Types.DECIMAL);
    invoiceRowType.add("IMP", Types.DECIMAL);
    invoiceRowType.add("IVANUL", Types.BIT);
    seriesRowType = new SQLRowType();
    seriesRowType.add("CODIGO", Types.CHAR);
    seriesRowType.add("NOMBRE", Types.CHAR);
    seriesRowType.add("TIPOFAC", Types.CHAR);
    seriesRowType.add("TIPOREG", Types.CHAR);
    seriesRowType.add("TIPOPER", Types.CHAR);
    seriesRowType.add("REBU", Types.BIT);
    seriesRowType.add("ISP", Types.BIT);
    seriesRowType.add("INMUEBLE", Types.CHAR);
    seriesRowType.add("DUA", Types.BIT);
  }

  public VatReportReader() {
    setRowType(invoiceRowType);
  }

  @Override
  public void executeBatch(XArray params) throws SQLException {
    Iterator it = params.iterator();
    String reportType = (String) it.next();
    XDate dateFrom = XDate.get(it.next());
    XDate dateTo = XDate.get(it.next());
    String series = (String) it.next();
    String partyType = (String) it.next();
    Integer partyCode = (Integer) it.next();
    excludeFlag = (Boolean) it.next();
    selectedCodes = (XArray) it.next();
    // When a single party is given, the code list is dropped and the query's CONCOD condition does
    // the filtering instead.
    if (partyType != null && partyCode != null)
      selectedCodes = null;
    assert !it.hasNext();
    // Must follow the selectedCodes assignment, because setPartyType rejects a code list that has
    // no known party type.
    setPartyType(partyType);
    checkTableName(reportType);
    // The series table name comes from the report type after its first three characters, e.g.
    // IVAREP gives IVASREP; checkTableName guarantees at least three characters.
    String seriesTable = "IVAS" + reportType.substring(3);
    // Clears the queue, totals and statements left from any earlier run before new state is built.
    close();
    checkDateRange(dateFrom, dateTo);
    checkRequiv(reportType);
    loadRows(series, seriesTable);
    buildQuery(reportType, seriesTable, dateFrom, dateTo, partyType,
        partyCode);
  }

  /**
   * Maps C, P and A to the contact-type table and label that ContactFilter needs; any other value,
   * including null, leaves both null.
   */
  private void setPartyType(String partyType) throws SQLException {
    if ("C".equals(partyType)) {
      partyTable = "CLITIPOS";
      partyName = "CLIENTE";
    } else if ("P".equals(partyType)) {
      partyTable = "PROTIPOS";
      partyName = "PROVEEDOR";
    } else if ("A".equals(partyType)) {
      partyTable = "ACRTIPOS";
      partyName = "ACREEDOR";
    } else {
      partyTable = null;
      partyName = null;
      if (selectedCodes != null) throw new SQLException();
    }
  }

  // checkTableName: el tipo de informe es el nombre de una tabla
  private static void checkTableName(String name) throws SQLException {
    if (name == null || name.length() < 3
        || !Character.isLetter(name.charAt(0)))
      throw new SQLException("Tipo de informe no v\u00e1lido.");
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_')
        throw new SQLException("Tipo de informe no v\u00e1lido.");
    }
  }

  private void checkRequiv(String reportType) throws SQLException {
    // Only IVASOP can set nonDeductible; it is true when PARIVA code 1 has REQUIV off, and
    // buildRows then relabels surcharge totals and adds surcharge bases to invoice totals.
    salesMode = reportType.equals("IVAREP");
    nonDeductible = false;
    if (reportType.equals("IVASOP")) {
      try (Statement stmt = createStatement()) {
        ResultSet rs = stmt.executeQuery(
            "SELECT REQUIV FROM PARIVA WHERE CODIGO=1");
        rs.next();
        nonDeductible = !rs.getBoolean("REQUIV");
      }
    }
  }

  private void loadRows(String series, String seriesTable)
      throws SQLException {
    ArrayList rowList = new ArrayList();
    // A named series yields zero or one row, and no TIPOFAC filter is applied to it; an unknown
    // code leaves the iterator empty and the report with no rows.
    if (series != null) {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT * FROM " + seriesTable + " WHERE CODIGO=?");
      try (PreparedStatement stmt = prepareStatement(sql.toString())) {
        stmt.setObject(1, series);
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
          SQLRow row = new SQLRow(seriesRowType);
          row.set(rs);
          rowList.add(row);
        }
      }
    } else {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT * FROM " + seriesTable);
      // Without a series, every series except TIPOFAC 'D' is reported, in code order.
      sql.append(" WHERE TIPOFAC<>'D'");
      sql.append(" ORDER BY CODIGO");
      try (PreparedStatement stmt = prepareStatement(sql.toString())) {
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
          SQLRow row = new SQLRow(seriesRowType);
          row.set(rs);
          rowList.add(row);
        }
      }
    }
    rowIterator = rowList.iterator();
  }

  private void buildQuery(String reportType, String seriesTable,
      XDate dateFrom, XDate dateTo, String partyType,
      Integer partyCode) throws SQLException {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ANYO,SERIE,NUMERO,CONTIP,CONCOD,");
    sql.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
    sql.append("C.DOMICILIO,C.DOMICILIO2,C.CPOSTAL,");
    sql.append("C.POBLACION,C.PROVINCIA,C.PAIS,P.NOMBRE,");
    sql.append("DOCUMENTO,FECHAREG,FECHAOPE,FECHADOC,");
    sql.append("CAMBIO,BASEEX,GASTOSF,");
    sql.append("DIFANYO,DIFSERIE,DIFNUMERO,");
    sql.append("DUANUMERO,DUAFECHA");
    // Purchase mode also reads the invoice's own party fields, a second country join and the DUA
    // import columns.
    if (!salesMode)
      sql.append(",NOMBREF,CODPAIS,TIPONIF,DNICIF,Q.NOMBRE"
          + ",DUAFECHAREG,DUABASEEX");
    // Each invoice has five numbered tax slots, each with IVA and surcharge base, rate and amount.
    for (int i = 1; i <= 5; i++) {
      sql.append(",IVABIM" + i + ",IVAPOR" + i
          + ",IVAIMP" + i);
      sql.append(",RECBIM" + i + ",RECPOR" + i
          + ",RECIMP" + i);
      if (!salesMode)
        sql.append(",DUABIM" + i + ",DUAPOR"
            + i + ",DUAIMP" + i);
    }
    // N.ANYO comes from the IVANUL join; isNullified reads a non-null value as an annulled sales
    // invoice.
    if (salesMode)
      sql.append(",TICKETINI,TICKETFIN,N.ANYO");
    sql.append(" FROM " + reportType + "," + seriesTable + " S,");
    sql.append("CONTACTOS C,PAISES P");
    if (salesMode)
      sql.append(",IVANUL N");
    else
      sql.append(",PAISES Q");
    sql.append(" WHERE SERIE=S.CODIGO");
    sql.append(" AND CONTIP=C.TIPO AND CONCOD=C.CODIGO");
    sql.append(" AND C.CODPAIS*=P.CODIGO");
    if (salesMode)
      sql.append(" AND ANYO*=N.ANYO AND SERIE*=N.SERIE"
          + " AND NUMERO*=N.NUMERO");
    else
      sql.append(" AND CODPAIS*=Q.CODIGO");
    if (partyType != null) {
      // las comillas se duplican para no romper el literal SQL
      sql.append(" AND CONTIP='" + partyType.replace("'", "''") + "'");
      if (partyCode != null)
        sql.append(" AND CONCOD=" + partyCode);
    }
    sql.append(" ORDER BY SERIE,FECHAREG,ANYO,NUMERO");
    // The SERIE placeholder is bound per series in advance, so one query is reused for every
    // series.
    sql.append(" INDEX SERIE=?");
    sql.append(",FECHAREG>'" + dateFrom + "'");
    sql.append(",FECHAREG<'" + dateTo + "'");
    query = newQuery(sql.toString());
  }

  // accumulate: acumula bases e importes por tipo
  private void accumulate(TreeMap map, BigDecimal base,
      BigDecimal pct, BigDecimal tax) {
    // The first entry for a rate stores base and tax as given, even null; later null values are
    // skipped. Example: 100 at 21 with tax 21, then 50 with tax 10.5, gives {150, 31.5}.
    BigDecimal[] sums = (BigDecimal[]) map.get(pct);
    if (sums == null) {
      sums = new BigDecimal[2];
      sums[0] = base;
      sums[1] = tax;
      map.put(pct, sums);
    } else {
      if (base != null)
        sums[0] = sums[0] == null ? base : sums[0].add(base);
      if (tax != null)
        sums[1] = sums[1] == null ? tax : sums[1].add(tax);
    }
  }

  // flush: vuelca los acumulados a la cola de resultados
  private void flushTotals(TreeMap map, String label) {
    // Emits one summary row per rate in ascending rate order, then empties the map for the next
    // series.
    for (Map.Entry e : (Set<Map.Entry>) map.entrySet()) {
      SQLRow tr = newRow();
      BigDecimal[] sums = (BigDecimal[]) e.getValue();
      tr.set("NOMBRE", label);
      tr.set("BIM", sums[0]);
      tr.set("POR", e.getKey());
      tr.set("IMP", sums[1]);
      results.add(tr);
    }
    map.clear();
  }

  private BigDecimal convertedAmount(String columnName) {
    BigDecimal amount = query.getBigDecimal(columnName);
    BigDecimal exchange = query.getBigDecimal("CAMBIO");
    // Example: 55.55 at an exchange rate of 1.5 gives 83.325, rounded half up to 83.33.
    if (exchange.compareTo(Constants.ONE) != 0)
      amount = amount.multiply(exchange).setScale(
          2, RoundingMode.HALF_UP);
    return amount;
  }

  private BigDecimal convertedTax(String prefix, int index) {
    // With a rate other than one, tax is recomputed from the converted base: 83.33 at 21 gives
    // 17.4993, rounded to 17.50.
    if (query.getBigDecimal("CAMBIO").compareTo(Constants.ONE) == 0)
      return query.getBigDecimal(prefix + "IMP" + index);
    return convertedAmount(prefix + "BIM" + index)
        .multiply(query.getBigDecimal(prefix + "POR" + index))
        .divide(Constants.HUNDRED, 2, RoundingMode.HALF_UP);
  }

  // taxIdOf: extrae NIF/CIF de un SQLQuery
  public static String taxIdOf(SQLQuery q) {
    return taxIdWithPrefix(q, "");
  }

  /**
   * With TIPONIF 2, the country code is prepended unless the id already starts with it, e.g. FR
   * and 123 give FR123.
   */
  private static String taxIdWithPrefix(SQLQuery q, String pfx) {
    int type = q.getInt(pfx + "TIPONIF");
    String id = q.getString(pfx + "DNICIF");
    String cc = q.getString(pfx + "CODPAIS");
    if (type == 2 && cc != null && id != null
        && !id.startsWith(cc))
      id = cc + id;
    return id;
  }

  // checkDateRange: valida rango de fechas
  public static void checkDateRange(XDate dateFrom, XDate dateTo)
      throws SQLException {
    // Rejects a start after the end and any range spanning two calendar years.
    if (dateFrom.compareTo(dateTo) > 0)
      throw new SQLException("La fecha de inicio no"
          + " debe ser posterior a la de fin.");
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(dateFrom);
    int fromYear = gc.get(GregorianCalendar.YEAR);
    gc.setTime(dateTo);
    if (fromYear != gc.get(GregorianCalendar.YEAR))
      throw new SQLException("Las dos fechas deben"
          + " pertenecer al mismo a\u00f1o.");
  }

  private XDate operationDate() {
    XDate opDate = query.getDate("FECHAOPE");
    XDate docDate = query.getDate("FECHADOC");
    // Falls back to the document date when no operation date is stored.
    return opDate == null ? docDate : opDate;
  }

  private String countryName() {
    // Prefers the joined country name and falls back to the contact's free-text country.
    String name = query.getString("P.NOMBRE");
    if (name == null) name = query.getString("C.PAIS");
    return name;
  }

  private String referenceText() throws SQLException {
    // Only one reference is returned, by priority: DUA data, then sales ticket range, then
    // deferred invoice key.
    String duaNum = query.getString("DUANUMERO");
    if (duaNum != null) {
      StringBuilder sb = new StringBuilder();
      sb.append("DUA:");
      XDate f;
      if ((f = query.getDate("DUAFECHA")) != null)
        sb.append("  " + f.getDMY());
      sb.append("  " + duaNum);
      if (!salesMode && (f = query.getDate("DUAFECHAREG")) != null)
        sb.append("  Reg. " + f.getDMY());
      return sb.toString();
    }
    if (salesMode) {
      Integer tkIni = query.getInteger("TICKETINI");
      Integer tkFin = query.getInteger("TICKETFIN");
      if (tkIni != null || tkFin != null) {
        // Example: tickets 5 to 9 with suffix " 1.2" give "Tickets 1.2: desde 5 hasta 9".
        String suffix = ticketSuffix();
        return sameValue(tkIni, tkFin)
            ? "Ticket" + suffix + ": " + tkIni
            : "Tickets" + suffix + ": desde " + tkIni
              + " hasta " + tkFin;
      }
    }
    if (query.get("DIFANYO") != null)
      return "Diferido:  " + query.get("DIFANYO") + "."
          + query.get("DIFSERIE") + "."
          + query.get("DIFNUMERO");
    return null;
  }

  // sameValue: un solo ticket (sin final, o el mismo) en lugar de un intervalo
  static boolean sameValue(Integer tkIni, Integer tkFin) {
    return tkFin == null || tkFin.equals(tkIni);
  }

  private boolean passesFilter(Integer currentCode)
      throws SQLException {
    // Without a code list every contact passes; the filter is created lazily and reused for the
    // whole run.
    if (selectedCodes == null) return true;
    if (exemptionFilter == null) {
      exemptionFilter = new ContactFilter();
      exemptionFilter.setParent(this);
    }
    return exemptionFilter.accepts(
        partyTable, partyName, currentCode, excludeFlag,
        selectedCodes);
  }

  private SQLRow advance() throws SQLException {
    // A series with no printable rows is skipped; null is returned once every series is exhausted,
    // which ends the report.
    while (rowIterator.hasNext()) {
      currentRow = (SQLRow) rowIterator.next();
      query.set(1, currentRow.get("CODIGO"));
      query.run();
      if (buildRows()) {
        // The heading row is returned ahead of the invoice rows that buildRows has just queued,
        // and it copies the series type flags from the series row.
        SQLRow row = newRow();
        row.set("SERIE", currentRow.get("CODIGO")
            + " : " + currentRow.get("NOMBRE"));
        row.set("TIPOFAC", currentRow);
        row.set("TIPOREG", currentRow);
        row.set("TIPOPER", currentRow);
        row.set("REBU", currentRow);
        row.set("ISP", currentRow);
        row.set("INMUEBLE", currentRow);
        row.set("DUA", currentRow);
        return row;
      }
    }
    return null;
  }

  private BigDecimal baseAmount() {
    // Annulled sales invoices report zero bases, which suppresses their amount rows.
    if (isNullified()) return Constants.ZERO;
    // Purchases with a DUA number use the DUA columns unconverted, and their surcharge is zero.
    if (!salesMode && query.get("DUANUMERO") != null)
      return query.getBigDecimal("DUABASEEX");
    return convertedAmount("BASEEX").add(convertedAmount("GASTOSF"));
  }

  private BigDecimal ivaBase(int index) {
    if (isNullified()) return Constants.ZERO;
    if (!salesMode && query.get("DUANUMERO") != null)
      return query.getBigDecimal("DUABIM" + index);
    return convertedAmount("IVABIM" + index);
  }

  private BigDecimal surchargeBase(int index) {
    if (isNullified()) return Constants.ZERO;
    if (!salesMode && query.get("DUANUMERO") != null)
      return Constants.ZERO;
    return convertedAmount("RECBIM" + index);
  }

  private BigDecimal ivaPercent(int index) {
    if (!salesMode && query.get("DUANUMERO") != null)
      return query.getBigDecimal("DUAPOR" + index);
    return query.getBigDecimal("IVAPOR" + index);
  }

  private BigDecimal surchargePercent(int index) {
    if (!salesMode && query.get("DUANUMERO") != null)
      return Constants.ZERO;
    return query.getBigDecimal("RECPOR" + index);
  }

  private BigDecimal ivaTax(int index) {
    if (!salesMode && query.get("DUANUMERO") != null)
      return query.getBigDecimal("DUAIMP" + index);
    return convertedTax("IVA", index);
  }

  private BigDecimal surchargeTax(int index) {
    if (isNullified()) return Constants.ZERO;
    if (!salesMode && query.get("DUANUMERO") != null)
      return Constants.ZERO;
    return convertedTax("REC", index);
  }

  private void fillParty(SQLRow row) {
    if (!salesMode && query.get("NOMBREF") != null) {
      row.set("NOMBRE", query.getString("NOMBREF"));
      row.set("DNICIF", taxIdWithPrefix(query, ""));
      row.set("PAIS", query.getString("Q.NOMBRE"));
      row.setNull("DOMICILIO");
      row.setNull("DOMICILIO2");
      row.setNull("CPOSTAL");
      row.setNull("POBLACION");
      row.setNull("PROVINCIA");
    } else {
      row.set("NOMBRE", query, "C.NOMBREF");
      row.set("DNICIF", taxIdWithPrefix(query, "C."));
      row.set("DOMICILIO", query, "C.DOMICILIO");
      row.set("DOMICILIO2", query, "C.DOMICILIO2");
      row.set("CPOSTAL", query, "C.CPOSTAL");
      row.set("POBLACION", query, "C.POBLACION");
      row.set("PROVINCIA", query, "C.PROVINCIA");
      row.set("PAIS", countryName());
    }
  }

  private boolean buildRows() throws SQLException {
    SQLRow firstRow = null;
    while (query.hasNext()) {
      // Filtered-out invoices are passed over and the cursor moves on until one is accepted or the
      // series ends.
      if (!passesFilter((Integer) query.get("CONCOD"))) {
        query.next();
        continue;
      }
      // Only the first row of an invoice carries its header fields; later rows carry amounts only.
      firstRow = newRow();
      firstRow.set("NUMERO", query);
      firstRow.set("FECHAREG", query);
      firstRow.set("FECHAOPE", operationDate());
      firstRow.set("CONTIP", query);
      firstRow.set("CONCOD", query);
      firstRow.set("DOCUMENTO", query);
      firstRow.set("IVANUL", Boolean.valueOf(isNullified()));
      fillParty(firstRow);
      break;
    }
    if (firstRow != null) {
      BigDecimal total = Constants.ZERO;
      BigDecimal base = baseAmount();
      // A non-zero exempt base gets its own row and is accumulated under rate zero with no tax.
      if (base.signum() != 0) {
        firstRow.set("IVABIM", base);
        results.add(firstRow);
        firstRow = null;
        total = base;
        accumulate(ivaTotals, base, Constants.ZERO, null);
      }
      for (int i = 1; i <= 5; ++i) {
        BigDecimal bBase = ivaBase(i);
        BigDecimal sBase = surchargeBase(i);
        if (bBase.signum() != 0 || sBase.signum() != 0) {
          BigDecimal bPct = ivaPercent(i);
          BigDecimal sPct = surchargePercent(i);
          BigDecimal bTax = ivaTax(i);
          BigDecimal sTax = surchargeTax(i);
          if (firstRow == null)
            firstRow = newRow();
          if (bBase.signum() != 0) {
            firstRow.set("IVABIM", bBase);
            firstRow.set("IVAPOR", bPct);
            firstRow.set("IVAIMP", bTax);
            accumulate(ivaTotals, bBase, bPct, bTax);
          }
          if (sBase.signum() != 0) {
            firstRow.set("RECBIM", sBase);
            firstRow.set("RECPOR", sPct);
            firstRow.set("RECIMP", sTax);
            accumulate(surchargeTotals, sBase, sPct, sTax);
          }
          results.add(firstRow);
          firstRow = null;
          // Example: an IVA slot of 100 at 21 and a surcharge of 100 at 5.2 add 126.2 to the
          // total, or 226.2 when nonDeductible adds the surcharge base.
          total = total.add(bBase).add(bTax).add(sTax);
          if (nonDeductible) total = total.add(sBase);
        }
      }
      // Reached when no amount row was produced, e.g. an annulled invoice, so its header still
      // prints; only non-annulled ones show a zero base.
      if (firstRow != null) {
        if (!isNullified())
          firstRow.set("IVABIM", Constants.ZERO);
        results.add(firstRow);
      }
      // Index 1 is this invoice's second row because the queue was empty on entry; a blank row is
      // added when there is only one.
      String ref = referenceText();
      if (ref != null) {
        // la referencia va en la segunda fila de la factura
        if (results.size() == 1)
          results.add(newRow());
        ((SQLRow) results.get(1)).set("REFERENCIA", ref);
      }
      if (!isNullified())
        ((SQLRow) results.last()).set("TOTAL", total);
      // Moves the cursor past the invoice only after all of its columns have been read.
      query.next();
    } else if (ivaTotals.size() > 0) {
      flushTotals(ivaTotals, "% de IVA");
      flushTotals(surchargeTotals,
          nonDeductible ? "% de IVA No Deducible"
              : "% de Recargo de Equivalencia");
    }
    return !results.isEmpty();
  }

  private boolean isNullified() {
    return salesMode && query.get("N.ANYO") != null;
  }

  private boolean ticketsEnabledCheck() {
    if (ticketsEnabled == null)
      ticketsEnabled = tableExists("TICKETS");
    return ticketsEnabled;
  }

  // ticketSuffix: obtiene almac\u00e9n + caja del ticket
  private String ticketSuffix() throws SQLException {
    if (!ticketsEnabledCheck())
      return "";
    if (ticketQuery == null) {
      ticketQuery = prepareStatement(
          "SELECT ALMACEN,CAJA FROM TICKETS"
              + " ORDER BY ANYO,IVASERIE,IVANUMERO"
              + " INDEX ANYO=?,IVASERIE=?,IVANUMERO=?");
      // The statement is prepared once and reused for every invoice, bound by year, series and
      // number.
      ticketQuery.setFetchSize(1);
    }
    int idx = 1;
    ticketQuery.setObject(idx++, query.get("ANYO"));
    ticketQuery.setObject(idx++, query.get("SERIE"));
    ticketQuery.setObject(idx++, query.get("NUMERO"));
    ResultSet rs = ticketQuery.executeQuery();
    return rs.next()
        ? " " + rs.getObject(1) + "." + rs.getObject(2) : "";
  }

  @Override
  public SQLRow nextRow() throws SQLException {
    if (results.isEmpty()) {
      // When the current series has nothing left, advance supplies the next series heading, or
      // null at the end.
      if (!buildRows())
        return advance();
    }
    SQLRow row = (SQLRow) results.poll();
    // RESTO counts this row plus those still queued: with three queued, the first gets 3 and the
    // last 1; heading rows from advance get none.
    row.set("RESTO", Integer.valueOf(results.size() + 1));
    return row;
  }

  @Override
  public void close() {
    results.clear();
    ivaTotals.clear();
    surchargeTotals.clear();
    closeQuietly((AutoCloseable) query);
    query = null;
    closeQuietly(ticketQuery);
    ticketQuery = null;
    closeQuietly(exemptionFilter);
  }
}
