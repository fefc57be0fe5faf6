package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Balances oficiales: pide el balance definido (BALANCES) y las fechas e imprime en el listado sencillo (TablePage) las
 * filas de CALL INF_BALANCE (BalanceLines): los títulos y totales de sus grupos y sus epígrafes, sangrados según su
 * nivel, con el saldo del periodo y el del ejercicio anterior.
 */
public class BalanceReport extends ReportJob {

	public BalanceReport(AppContext app, AccountingParams params) {
		super(app, "Balance");
		TrialBalanceReport.codeForm(this, params, "Balance:", "BALANCE", "BALANCES", "Balance");
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		int year = ((XDate) request.getValue("FECHAFIN")).getAnyo();
		TablePage page = new TablePage(bounds);
		page.addColumn("EPIGRAFE", "Epígrafe", new AccountFormat("9.99.999"));
		page.addColumn("NOMBRE", "Nombre", new AccountFormat("N".repeat(50)));
		page.addColumn("SALDO", Integer.toString(year), TrialBalanceReport.AMOUNT);
		page.addColumn("SALDO1", Integer.toString(year - 1), TrialBalanceReport.AMOUNT);
		try (PreparedStatement st = TrialBalanceReport.prepare(conn, "CALL INF_BALANCE (?,?,?)", request.getValue("BALANCE"),
				request.getValue("FECHAINI"), request.getValue("FECHAFIN"))) {
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				String epigraph = rs.getString("EPIGRAFE");
				String indent = epigraph == null ? "" : "  ".repeat(epigraph.length() - epigraph.replace(".", "").length() + 1);
				page.addRow(epigraph, indent + rs.getString("NOMBRE"), rs.getObject("SALDO"), rs.getObject("SALDO1"));
			}
		}
		return page;
	}
}
