package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Listado de saldos de las cuentas de pagos: por proveedor y acreedor, su pendiente de pago, el saldo de su cuenta a
 * una fecha y la diferencia (CALL INF_SALDOS_CTAS_PAGOS, PaymentAccountBalanceRows).
 */
public class PaymentAccountBalancesReport extends ReportJob {

	public PaymentAccountBalancesReport(AppContext app, AccountingParams session) {
		super(app, "Saldos de cuentas de pagos");
		DateField date = new DateField();
		PaymentsReport.options(this, "FECHA", "Saldo a la fecha:", date).setDefault(date, XDate.CURRENT);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("CONTIP", "T", new AccountFormat("X"));
		page.addColumn("CONCOD", "Código", new TextFormat(6));
		page.addColumn("NOMBREF", "Nombre", new AccountFormat("X".repeat(30)));
		page.addColumn("CUENTA", "Cuenta", new AccountFormat(10));
		page.addColumn("PENDIENTE", "Pendiente", new MoneyFormat(9, 2));
		page.addColumn("SALDO", "Saldo", new MoneyFormat(9, 2));
		page.addColumn("DIFERENCIA", "Diferencia", new MoneyFormat(9, 2));
		for (Object[] row : PaymentsReport.rows(conn, "CALL INF_SALDOS_CTAS_PAGOS (?)", request.get("FECHA")))
			page.addRow(row);
		return page;
	}
}
