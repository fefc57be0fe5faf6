package accounting;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Informe de una ratio: pide la ratio y las fechas e imprime en el listado sencillo (TablePage) las filas de
 * CALL INF_RATIOS (RatioBalanceReport): cada epígrafe de la fórmula con sus saldos del periodo y de los dos
 * ejercicios anteriores y, al final, la fórmula con el valor de la ratio en cada uno, con cuatro decimales.
 */
public class RatiosReport extends ReportJob {

	public RatiosReport(AppContext app, AccountingParams params) {
		super(app, "Informe de ratios");
		TrialBalanceReport.codeForm(this, params, "Ratio:", "RATIO", "RATIOS", "Ratio");
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		int year = ((XDate) request.getValue("FECHAFIN")).getAnyo();
		MoneyFormat ratio = new MoneyFormat(12, 4);
		String[] amounts = { "SALDO", "SALDO1", "SALDO2" };
		TablePage page = new TablePage(bounds);
		page.addColumn("CODIGO", "Código", new AccountFormat("Fórmula"));
		page.addColumn("EPIGRAFE", "Epígrafe", new AccountFormat("999.9.9.99.999"));
		page.addColumn("NOMBRE", "Nombre", new AccountFormat("N".repeat(40)));
		for (int i = 0; i < amounts.length; i++)
			page.addColumn(amounts[i], Integer.toString(year - i), TrialBalanceReport.AMOUNT);
		try (PreparedStatement st = TrialBalanceReport.prepare(conn, "CALL INF_RATIOS (?,?,?)", request.getValue("RATIO"),
				request.getValue("FECHAINI"), request.getValue("FECHAFIN"))) {
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Object[] row = { rs.getString("CODIGO"), rs.getString("BALANCE") + "." + rs.getString("GRUPO") + "." + rs.getString("EPIGRAFE"),
					rs.getString("NOMBRE"), null, null, null };
				for (int i = 0; i < amounts.length; i++) {
					BigDecimal value = rs.getBigDecimal(amounts[i]);
					row[i + 3] = row[0] != null ? value : value == null ? "-" : ratio.format(value);
				}
				if (row[0] == null) {
					row[0] = "Fórmula";
					row[1] = null;
					row[2] = rs.getString("FORMULA");
				}
				page.addRow(row);
			}
		}
		return page;
	}
}
