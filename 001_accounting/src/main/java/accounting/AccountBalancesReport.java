/*
 * Lists the accounts of one level between two codes, with their debit, credit and balance over the
 * chosen periods. The rows are read from CALL INF_SALDOS_CUENTAS, and the page ends with a total
 * row built from running sums.
 */
package accounting;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Listado de saldos de las cuentas de un nivel (las de movimiento si no se indica) entre dos códigos, con las sumas
 * de los periodos elegidos (CALL INF_SALDOS_CUENTAS) y su total.
 */
public class AccountBalancesReport extends LedgerListing {

	public AccountBalancesReport(AppContext app, AccountingParams params) {
		super(app, params, "Listado de saldos");
		// The level field starts at the movement level set in the accounting parameters.
		addField("Nivel:", "NIVEL", new NumberField(2), params.getMovementLevel());
		addField("Cuenta inicial:", "CUENTAINI", new TextField(10), null);
		addField("Cuenta final:", "CUENTAFIN", new TextField(10), null);
		// Periods 0 and 13 are the starting values, so by default the whole range is covered.
		addField("Periodo inicial:", "PERIODOINI", periods(), 0);
		addField("Periodo final:", "PERIODOFIN", periods(), 13);
	}

	@Override
	void fill(TablePage page, Connection conn, Record request) throws SQLException {
		page.addColumn("CUENTA", "Cuenta", new AccountFormat(10));
		page.addColumn("NOMBRE", "Nombre", text(30));
		page.addColumn("DEBE", "Debe", AMOUNT);
		page.addColumn("HABER", "Haber", AMOUNT);
		page.addColumn("SALDO", "Saldo", AMOUNT);
		// The lambda cannot reassign local variables, so a two-cell array holds the running sums:
		// cell 0 is debit and cell 1 is credit.
		BigDecimal[] total = { BigDecimal.ZERO, BigDecimal.ZERO };
		addRows(page, conn, "CALL INF_SALDOS_CUENTAS (?,?,?,?,?)", rs -> {
			total[0] = total[0].add(rs.getBigDecimal("DEBE"));
			total[1] = total[1].add(rs.getBigDecimal("HABER"));
			return new Object[] { rs.getString("CUENTA"), rs.getString("NOMBRE"), rs.getObject("DEBE"), rs.getObject("HABER"), rs.getObject("SALDO") };
		}, request.get("NIVEL"), firstAccount(request), lastAccount(request), request.get("PERIODOINI"), request.get("PERIODOFIN"));
		// The total row has no account code, and its balance is debit minus credit: sums of 500
		// and 200 give 300.
		page.addRow(null, "Total", total[0], total[1], total[0].subtract(total[1]));
	}
}
