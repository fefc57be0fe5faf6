package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class UnbalancedEntriesPage extends PageSource {
  final DiscrepancyReportType owner;
  private SQLQuery sql;
  private PageCanvas p;

  UnbalancedEntriesPage(DiscrepancyReportType owner, Rectangle rect,
      Connection conn) throws SQLException {
    super(rect);
    this.owner = owner;
    initColumns();
    sql = new SQLQuery(conn,
        "SELECT CODIGO,FECHA,DEBE,HABER"
        + " FROM ASIENTOS,APUNTES L"
        + " WHERE CODIGO*=L.ASIENTO AND 1*=L.LINEA"
        + " AND (DEBE<>HABER OR L.ASIENTO=NULL)"
        + " ORDER BY CODIGO");
    sql.run();
  }

  private void initColumns() {
    MoneyFormat nf = new MoneyFormat(15, 2);
    p = new PageCanvas(new Rectangle(getSize()), FontStyle.NORMAL);
    p.addGap(-1);
    p.addColumn("CODIGO", "Asiento", new TextFormat(6));
    p.addGap(20);
    p.addColumn("FECHA", "Fecha", new DateFormat());
    p.addGap(20);
    p.addColumn("DEBE", "Debe", nf);
    p.addGap(20);
    p.addColumn("HABER", "Haber", nf);
    p.addGap(20);
    p.addColumn("SALDO", "Descuadre", nf);
    p.addGap(-1);
    ArrayList seps = p.getFields();
    p.startLayoutRow();
    // OBSERV spans from DEBE's left edge to SALDO's right edge, so the note takes the place of all
    // three amount columns.
    Rectangle R1 = p.getBounds("DEBE");
    Rectangle R2 = p.getBounds("SALDO");
    p.addField("OBSERV", R1.x, R2.width + R2.x - R1.x, Alignment.RIGHT);
    p.setFields(seps);
  }

  @Override
  public PageBox createPage(int number) {
    boolean content = false;
    PageBox page = newPage();
    PageCanvas blank = new PageCanvas(p);
    page.add(blank);
    while (blank.remainingLines() > 0 && sql.hasNext()) {
      content = true;
      BigDecimal debit = sql.getBigDecimal("DEBE");
      BigDecimal credit = sql.getBigDecimal("HABER");
      BigDecimal diff = debit.subtract(credit);
      blank.setValue("CODIGO", sql.get("CODIGO"));
      blank.setValue("FECHA", sql.get("FECHA"));
      // A row with equal amounts passes the filter only through the missing-line condition, so a
      // zero difference is reported as having no lines.
      if (diff.signum() == 0)
        blank.setValue("OBSERV", "No hay apuntes");
      else {
        blank.setValue("DEBE", debit);
        blank.setValue("HABER", credit);
        blank.setValue("SALDO", diff);
      }
      blank.printRow("CODIGO", "SALDO");
      sql.next();
    }
    // Once the query has no rows left, the page gets no content and null is returned.
    return content ? page : null;
  }
}
