/*
 * Prints a balance-consistency report one page at a time from the rows of the INF_COMP_BALANCES
 * procedure, which runs once in the constructor. The query is a cursor shared by every page. Each
 * createPage call first consumes any heading rows (rows with no third column) that name a balance
 * or a pair of balances. It then lists the account rows that follow until the page fills or
 * another heading row appears. The heading labels are kept in fields, so a page that continues the
 * same list shows them again.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class BalanceCheckReport extends PageSource {

  /**
   * Its position carries over between createPage calls and the page index is not used, so pages
   * come out strictly in query order.
   */
  private SQLQuery query;
  private PageCanvas layout;
  private ArrayList columns;
  private String balanceLabel;
  private String secondBalanceLabel;

  final BalanceCheckReportType owner;

  BalanceCheckReport(BalanceCheckReportType reportType, Rectangle bounds, Connection connection)
      throws SQLException {
    super(bounds);
    owner = reportType;

    buildLayout();
    query = new SQLQuery(connection, "CALL INF_COMP_BALANCES");
    query.run();
  }

  private void buildLayout() {

    PageCanvas canvas = layout = new PageCanvas(getSize(), FontStyle.REGULAR);
    canvas.addSpace(-1);
    canvas.addField("CODIGO", "Código", "0000");
    canvas.addSpace(-1);
    canvas.addField("NOMBRE", "Nombre", -10);
    canvas.addSpace(-1);
    canvas.addField("UTILIZ", "Utilizada", "*** SI ***", Alignment.CENTER);
    canvas.addSpace(-1);
    columns = canvas.captureColumns();

    canvas.newRow();
    canvas.addField("BALANCE", FontStyle.HEADING, -1, Alignment.CENTER);
    canvas.newRow();
    canvas.addField("TEXTO", -1, Alignment.CENTER);
    canvas.newRow();
  }

  @Override
  public PageBox createPage(int index) throws SQLException {
    PageBox box = newPage();
    PageCanvas canvas = new PageCanvas(layout);
    box.add(canvas);
    boolean wrote = false;

    // Rows without a third column name the balance (or pair of balances) being checked
    if (query.hasNext() && query.get(3) == null) {
      String code = query.getString(1);
      balanceLabel = query.getString(2);

      query.next();

      // Code "5" heads a single balance; any other code is followed by a second heading row whose
      // column 2 holds the paired balance's label.
      if (code.equals("5")) {
        secondBalanceLabel = null;
      } else {
        secondBalanceLabel = query.getString(2);
        query.next();
      }
    }

    canvas.endRow();
    canvas.addField("BALANCE", balanceLabel);
    if (secondBalanceLabel != null) {
      canvas.endRow();
      canvas.addField("TEXTO", "y");
      canvas.endRow();
      canvas.addField("BALANCE", secondBalanceLabel);
    }

    canvas.endRow();
    canvas.endRow();
    canvas.endRow();
    canvas.addField("TEXTO", "Cuentas no asignadas a ningún epígrafe:");
    canvas.endRow();
    canvas.endRow();

    // Switches back to the captured detail columns so account rows line up under the column
    // headings.
    canvas.restoreColumns(columns);
    while (canvas.remainingSpace() > 0 && query.hasNext() && query.get(3) != null) {
      wrote = true;
      ReportJob.fillFieldsPlain(query, columns, canvas);
      query.next();
    }

    // Returns null rather than an empty page when no account row was written.
    return wrote ? box : null;
  }

}
