/*
 * Monthly journal listing job: MonthlyPage draws the pages, HeaderedPage the header frame from the
 * chosen title, date, first page and margin, and MonthlyRowSource the CSV export. queryMonthly
 * runs INF_DIARIO_MENSUAL with the NIVEL parameter.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class MonthlyJournalReport extends ReportJob {
  AccountingParams params;
  /**
   * Fifteen labels: indices 0 to 12 come from params.getMonthName, and 13 and 14 are the
   * regularisation and closing labels.
   */
  String[] meses = new String[15];

  public MonthlyJournalReport(AppContext mgr, AccountingParams params) {
    super(mgr, "Listado de diario mensual");
    this.params = params;

    for (int i = 0; i <= 12; i++)
      meses[i] = this.params.getMonthName(i);
    meses[13] = "Regularización";
    meses[14] = "Cierre";

    // The options dialog is created with this job as owner and not kept here.
    new MonthlyJournalOptions(this);
  }

  @Override
  public PageSource createPage(Rectangle R, Connection conn, Record pars)
      throws SQLException {
    return new MonthlyPage(this, R, conn, pars);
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
    return new MonthlyRowSource(this, source, conn, pars);
  }

  SQLQuery queryMonthly(Connection conn, Record pars)
      throws SQLException {
    SQLQuery sql = new SQLQuery(conn, "CALL INF_DIARIO_MENSUAL (?)");
    sql.set(1, pars.get("NIVEL"));
    sql.run();
    return sql;
  }
}
