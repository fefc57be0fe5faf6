/*
 * Registers the balance check listing as a report job whose pages come from a BalanceCheckReport
 * built on the given bounds and connection, ignoring the fields record.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

public class BalanceCheckReportType extends ReportJob {

  public BalanceCheckReportType(AppContext context) {
    super(context, "Listado de comprobación de balances");
  }

  @Override
  public PageSource createPage(Rectangle rectangle, Connection connection, Record fields) throws SQLException {
    return new BalanceCheckReport(this, rectangle, connection);
  }

}
