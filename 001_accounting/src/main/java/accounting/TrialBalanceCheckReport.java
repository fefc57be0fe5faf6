package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Balance de comprobación: pide las fechas e imprime en el listado sencillo (TablePage) las filas de
 * CALL INF_BALANCE_COMPROBACION (TrialBalanceLevels), las sumas de cada nivel del plan de cuentas, que deben coincidir.
 */
public class TrialBalanceCheckReport extends ReportJob {

	public TrialBalanceCheckReport(AppContext app, AccountingParams params) {
		super(app, "Balance de comprobación");
		TrialBalanceReport.periodForm(this, params);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("NIVEL", "Nivel", new TextFormat(5));
		page.addColumn("CUENTAS", "Cuentas", new TextFormat(7));
		String[] columns = { "DEBE", "HABER", "SALDOD", "SALDOH" }, titles = { "Debe", "Haber", "Saldo deudor", "Saldo acreedor" };
		for (int i = 0; i < columns.length; i++)
			page.addColumn(columns[i], titles[i], TrialBalanceReport.AMOUNT);
		try (PreparedStatement st = TrialBalanceReport.prepare(conn, "CALL INF_BALANCE_COMPROBACION (?,?)", request.getValue("FECHAINI"),
				request.getValue("FECHAFIN"))) {
			ResultSet rs = st.executeQuery();
			while (rs.next())
				page.addRow(rs.getObject("NIVEL"), rs.getObject("CUENTAS"), rs.getObject("DEBE"), rs.getObject("HABER"), rs.getObject("SALDOD"),
					rs.getObject("SALDOH"));
		}
		return page;
	}
}
