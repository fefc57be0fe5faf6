package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Ingresos y gastos según los registros de IVA entre dos fechas: los ingresos por cliente y los gastos por proveedor y
 * acreedor, con su base, IVA y total, de CALL INF_INGRESOS_GASTOS_IVA (IncomeExpenseVatReport).
 */
public class IncomeExpensesVatReport extends ReportJob {

	public IncomeExpensesVatReport(AppContext app, AccountingParams session) {
		super(app, "Ingresos y gastos (IVA)");
		VatListReport.periodDialog(this, session).addRow("Destino:", createDestination(true));
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		MoneyFormat money = new MoneyFormat(11, 2);
		page.addColumn("TIPO", "", new AccountFormat("Ingresos"));
		page.addColumn("CONCOD", "Código", new TextFormat(6));
		page.addColumn("NOMBRE", "Nombre", new AccountFormat(30));
		page.addColumn("BASE", "Base", money);
		page.addColumn("IVA", "IVA", money);
		page.addColumn("TOTAL", "Total", money);
		try (PreparedStatement st = conn.prepareStatement("CALL INF_INGRESOS_GASTOS_IVA (?,?)")) {
			VatListReport.setArgs(st, request.get("FECHAINI"), request.get("FECHAFIN"));
			ResultSet rs = st.executeQuery();
			while (rs.next())
				page.addRow("I".equals(rs.getString("TIPO")) ? "Ingresos" : "Gastos", rs.getObject("CONCOD"), rs.getObject("NOMBRE"), rs.getObject("BASE"),
					rs.getObject("IVA"), rs.getObject("TOTAL"));
		}
		return page;
	}
}
