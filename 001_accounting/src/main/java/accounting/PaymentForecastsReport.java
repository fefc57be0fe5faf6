package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Listado de previsión de pagos: las previsiones y los pagos sin pagar que vencen entre dos fechas, por vencimiento,
 * con el importe acumulado (CALL INF_PAGOSPREV, ExpectedPaymentsReport).
 */
public class PaymentForecastsReport extends ReportJob {

	public PaymentForecastsReport(AppContext app, AccountingParams session) {
		super(app, "Previsión de pagos");
		PaymentsReport.options(this, "FECHAINI", "Vencimiento desde:", new DateField(), "FECHAFIN", "Vencimiento hasta:", new DateField());
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("FECHAVEN", "Vencimiento", new DateFormat());
		page.addColumn("ORIGEN", "Origen", new AccountFormat("Previsión"));
		page.addColumn("NOMBRE", "Nombre", new AccountFormat("X".repeat(30)));
		page.addColumn("DOCUMENTO", "Documento", new AccountFormat("X".repeat(15)));
		page.addColumn("IMPORTE", "Importe", new MoneyFormat(9, 2));
		page.addColumn("ACUMULADO", "Acumulado", new MoneyFormat(10, 2));
		for (Object[] row : PaymentsReport.rows(conn, "CALL INF_PAGOSPREV (?,?)", request.get("FECHAINI"), request.get("FECHAFIN")))
			page.addRow(row);
		return page;
	}
}
