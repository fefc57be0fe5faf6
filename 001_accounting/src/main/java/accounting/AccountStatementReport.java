package accounting;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Extracto de las cuentas de movimiento entre dos códigos (CALL INF_EXTRACTO_CUENTAS): por cada cuenta su saldo
 * anterior a la fecha inicial, sus apuntes entre las fechas con el saldo tras cada uno y sus totales.
 */
public class AccountStatementReport extends LedgerListing {

	public AccountStatementReport(AppContext app, AccountingParams params) {
		super(app, params, "Extracto de cuentas");
		addField("Cuenta inicial:", "CUENTAINI", new TextField(10), null);
		addField("Cuenta final:", "CUENTAFIN", new TextField(10), null);
		addDates();
	}

	@Override
	void fill(TablePage page, Connection conn, Record request) throws SQLException {
		page.addColumn("FECHA", "Fecha", new AccountFormat(10));
		page.addColumn("ASIENTO", "Asiento", new TextFormat(6));
		page.addColumn("CONCEPTO", "Concepto", text(30));
		page.addColumn("DOCUM", "Documento", text(12));
		page.addColumn("DEBE", "Debe", AMOUNT);
		page.addColumn("HABER", "Haber", AMOUNT);
		page.addColumn("SALDO", "Saldo", AMOUNT);
		addRows(page, conn, "CALL INF_EXTRACTO_CUENTAS (?,?,?,?)", rs -> new Object[] {
			rs.getObject("CUENTA") != null ? rs.getObject("CUENTA") : rs.getObject("FECHA"), rs.getObject("ASIENTO"),
			rs.getObject("CUENTA") != null ? rs.getObject("NOMBRE") : rs.getObject("CONCEPTO"), rs.getObject("DOCUM"), rs.getObject("DEBE"),
			rs.getObject("HABER"), rs.getObject("SALDO") },
			firstAccount(request), lastAccount(request), request.get("FECHAINI"), request.get("FECHAFIN"));
	}
}
