package accounting;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Listado de saldos mensual: por cada cuenta de un nivel (las de movimiento si no se indica) entre dos códigos, los
 * meses con movimiento con sus sumas y el saldo acumulado al final de cada uno (CALL INF_EVOLUCION_CUENTA).
 */
public class MonthlyAccountBalancesReport extends LedgerListing {

	public MonthlyAccountBalancesReport(AppContext app, AccountingParams params) {
		super(app, params, "Listado de saldos mensual");
		addField("Nivel:", "NIVEL", new NumberField(2), params.getMovementLevel());
		addField("Cuenta inicial:", "CUENTAINI", new TextField(10), null);
		addField("Cuenta final:", "CUENTAFIN", new TextField(10), null);
	}

	@Override
	void fill(TablePage page, Connection conn, Record request) throws SQLException {
		page.addColumn("CUENTA", "Cuenta", new AccountFormat(10));
		page.addColumn("NOMBRE", "Nombre", text(30));
		page.addColumn("MES", "Mes", text(12));
		page.addColumn("DEBE", "Debe", AMOUNT);
		page.addColumn("HABER", "Haber", AMOUNT);
		page.addColumn("SALDO", "Saldo", AMOUNT);
		ArrayList<String[]> accounts = new ArrayList<>();
		addRows(page, conn, "SELECT CODIGO,NOMBRE FROM CUENTAS WHERE NIVEL=? AND CODIGO>=? AND CODIGO<=? ORDER BY CODIGO", rs -> {
			accounts.add(new String[] { rs.getString(1).trim(), rs.getString(2) });
			return null;
		}, request.isEmpty("NIVEL") ? params.getMovementLevel() : request.get("NIVEL"), firstAccount(request), lastAccount(request));
		for (String[] account : accounts)
			addRows(page, conn, "CALL INF_EVOLUCION_CUENTA (?)", rs -> {
				if (rs.getBigDecimal("DEBE").signum() == 0 && rs.getBigDecimal("HABER").signum() == 0)
					return null;
				Object[] row = { account[0], account[1], params.getMonthName(rs.getInt("MES")), rs.getObject("DEBE"), rs.getObject("HABER"),
					rs.getObject("ACUMULADO") };
				account[0] = account[1] = null;
				return row;
			}, account[0]);
	}
}
