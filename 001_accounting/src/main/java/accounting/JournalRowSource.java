/*
 * Writes the journal as CSV records, one per line row of JournalReport.queryEntries, repeating the
 * entry's date, number and, optionally, document number and diary name on each. The constructor
 * skips the summary row and writes the heading record; each advance call then writes one data
 * record.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XDate;

class JournalRowSource extends DelegatingWriter {
  final JournalReport owner;
  /**
   * Optional columns; heading and data records test the same flags so their columns stay aligned.
   */
  private boolean includeDocuments, includeDiary, includeObservations;
  private SQLQuery sql;
  private XDate entryDate;
  private Integer entryNumber;
  private String documentNumber;
  private String diaryName;

  JournalRowSource(JournalReport owner, CsvWriter source, Connection conn, Record p)
      throws IOException, SQLException {
    super(source);
    this.owner = owner;
    includeDocuments = p.getBoolean("DOCASIENTOS");
    includeDiary = p.getBoolean("INDICARIO");
    includeObservations = p.getBoolean("OBSERV");
    sql = owner.queryEntries(conn, p);
    if (sql.hasNext()) {
      // The first row must be the summary row with null ASIENTO and LINEA; it has no CSV
      // counterpart.
      if (sql.get("ASIENTO") != null || sql.get("LINEA") != null)
        throw new AssertionError();
      sql.next();
    }
    write("Fecha");
    write("Asiento");
    if (includeDocuments)
      write("Archivo");
    if (includeDiary)
      write("Diario");
    write("Línea");
    write("Cuenta");
    write("Nombre cuenta");
    write("Concepto");
    write("Documento");
    write("Debe");
    write("Haber");
    if (includeObservations)
      write("Observaciones");
    finish();
  }

  @Override
  public boolean advance()
      throws IOException {
    if (!sql.hasNext())
      return false;
    // Rows with a date are entry rows: their fields are stored for the lines that follow and
    // skipped; reaching the end here means no line is left to write.
    while (sql.getDate("FECHA") != null) {
      entryDate = sql.getDate("FECHA");
      entryNumber = sql.getInteger("ASIENTO");
      documentNumber = sql.getString("DOCNUMERO");
      diaryName = sql.getString("DIARIO");
      sql.next();
      if (!sql.hasNext())
        return false;
    }
    write(entryDate);
    write(entryNumber);
    if (includeDocuments)
      write(documentNumber);
    if (includeDiary)
      write(diaryName);
    write(sql.get("LINEA"));
    write(sql.get("CUENTA"));
    write(sql.get("NOMBRE"));
    write(sql.get("CONCEP"));
    write(sql.get("DOCUM"));
    write(sql.get("DEBE"));
    write(sql.get("HABER"));
    if (includeObservations)
      write(sql.get("OBSERV"));
    finish();

    // Moves past the written line so the next call starts at the following row.
    sql.next();
    return true;
  }
}
