/*
 * Registers the discrepancy listing as a report job whose pages come from an UnbalancedEntriesPage
 * built on the given bounds and connection.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

public class DiscrepancyReportType extends ReportJob {

  public DiscrepancyReportType(AppContext context) {
    super(context, "Listado de descuadres");
  }

  @Override
  public PageSource createPage(Rectangle rectangle, Connection connection, Record fields) throws SQLException {
    return new UnbalancedEntriesPage(this, rectangle, connection);
  }

}
