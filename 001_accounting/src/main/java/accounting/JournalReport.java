/*
 * Journal listing job: JournalPage draws the pages, HeaderedPage the header frame from the chosen
 * title, report date, first page number and left margin, and JournalRowSource the CSV export. Both
 * data sources take their rows from queryEntries.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class JournalReport extends ReportJob {
  AccountingParams params;

  public JournalReport(AppContext mgr, AccountingParams params) {
    super(mgr, "Listado de diario");
    this.params = params;

    // The options dialog is created with this job as owner and not kept here.
    new JournalOptionsDialog(this);
  }

  @Override
  public PageSource createPage(Rectangle R, Connection conn, Record pars)
      throws SQLException {
    return new JournalPage(this, R, conn, pars);
  }

  @Override
  public PageSource createDefaultPage(Rectangle R, Connection conn, Record pars) {
    return new HeaderedPage(R, getAppTitle(), pars.getString("TITULO"),
        pars.getDate("FECHAINF"), pars.getInt("PAGINI"), pars.getInt("MARGENIZQ"));
  }

  @Override
  public DelegatingWriter createExporter(CsvWriter source, Connection conn,
      Record pars)
      throws IOException, SQLException {
    return new JournalRowSource(this, source, conn, pars);
  }

  SQLQuery queryEntries(Connection conn, Record pars)
      throws SQLException {
    SQLQuery sql = new SQLQuery(conn, "CALL INF_DIARIO (?,?,?,?,?)");
    // Values go in the procedure's positional order: start date, end date, diary type,
    // observations flag, diary-indicator flag.
    int col = 1;
    sql.set(col++, pars.get("FECHAINI"));
    sql.set(col++, pars.get("FECHAFIN"));
    sql.set(col++, pars.get("DIARIO"));
    sql.set(col++, pars.get("OBSERV"));
    sql.set(col++, pars.get("INDICARIO"));
    sql.run();
    return sql;
  }
}
