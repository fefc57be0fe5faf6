package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Modelo 369, ventanilla única: las bases y cuotas de las ventas a consumidores de otros países por régimen (unión,
 * exterior, importación), país y tipo de IVA entre dos fechas, de CALL INF_IVA_369 (Vat369Query).
 */
public class Vat369Report extends ReportJob {

	public Vat369Report(AppContext app) {
		super(app, "Modelo 369");
		VatListReport.periodDialog(this, null).addRow("Destino:", createDestination(true));
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("REGIMEN", "Régimen", new AccountFormat("Importación"));
		page.addColumn("PAIS", "País", new AccountFormat(30));
		page.addColumn("PORCENT", "%", new MoneyFormat(3, 2));
		page.addColumn("BASE", "Base", new MoneyFormat(13, 2));
		page.addColumn("IMPORTE", "Cuota", new MoneyFormat(13, 2));
		try (PreparedStatement st = conn.prepareStatement("CALL INF_IVA_369 (?,?)")) {
			VatListReport.setArgs(st, request.get("FECHAINI"), request.get("FECHAFIN"));
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				String regime = rs.getString("REGIMEN");
				page.addRow("U".equals(regime) ? "Unión" : "X".equals(regime) ? "Exterior" : "Importación",
					rs.getString("CODPAIS") + " " + (rs.getString("PAIS") == null ? "" : rs.getString("PAIS")), rs.getObject("PORCENT"),
					rs.getObject("BASE"), rs.getObject("IMPORTE"));
			}
		}
		return page;
	}
}
