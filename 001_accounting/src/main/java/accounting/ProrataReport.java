package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Prorratas del IVA soportado: de las facturas recibidas de operaciones interiores registradas entre dos fechas,
 * la base y el IVA deducibles y no deducibles de cada una, como los da CALL INF_IVASOP_PRORRATAS (VatDeductionQuery).
 */
public class ProrataReport extends ReportJob {

	public ProrataReport(AppContext app) {
		super(app, "IVA soportado - Prorratas");
		VatListReport.periodDialog(this, null).addRow("Destino:", createDestination(true));
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		MoneyFormat money = new MoneyFormat(11, 2);
		page.addColumn("SERIE", "Serie", new AccountFormat(2));
		page.addColumn("NUMERO", "Número", new TextFormat(6));
		page.addColumn("FECHAREG", "Fecha", new DateFormat());
		page.addColumn("BDEDUCIBLE", "Base deducible", money);
		page.addColumn("BNODEDUCIBLE", "Base no deducible", money);
		page.addColumn("IDEDUCIBLE", "IVA deducible", money);
		page.addColumn("INODEDUCIBLE", "IVA no deducible", money);
		try (PreparedStatement st = conn.prepareStatement("CALL INF_IVASOP_PRORRATAS (?,?)")) {
			VatListReport.setArgs(st, request.get("FECHAINI"), request.get("FECHAFIN"));
			ResultSet rs = st.executeQuery();
			while (rs.next())
				page.addRow(rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5), rs.getObject(6), rs.getObject(7));
		}
		return page;
	}
}
