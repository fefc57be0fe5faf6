package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Modelo 303, autoliquidación del IVA del periodo (trimestre o mes) entre dos fechas: las casillas del IVA devengado
 * y deducible por tipo, sus totales, el resultado y la información adicional, como las calcula CALL INF_IVA_303
 * (VatReport) sobre los registros de IVA.
 */
public class Vat303Report extends ReportJob {

	public Vat303Report(AppContext app, AccountingParams session) {
		super(app, "Modelo 303");
		VatListReport.periodDialog(this, session).addRow("Destino:", createDestination(true));
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = vatPage(bounds);
		try (PreparedStatement st = conn.prepareStatement("CALL INF_IVA_303 (?,?,FALSE)")) {
			VatListReport.setArgs(st, request.get("FECHAINI"), request.get("FECHAFIN"));
			addVatRows(page, st.executeQuery());
		}
		return page;
	}

	/** Página de las filas de una liquidación: concepto, base, tipo y cuota. */
	static TablePage vatPage(Rectangle bounds) {
		TablePage page = new TablePage(bounds);
		page.addColumn("TIPO", "Concepto", new AccountFormat(60));
		page.addColumn("BASE", "Base", new MoneyFormat(13, 2));
		page.addColumn("PORCENT", "%", new MoneyFormat(3, 2));
		page.addColumn("IMPORTE", "Cuota", new MoneyFormat(13, 2));
		return page;
	}

	/** Las filas de la liquidación (TIPO o TOTAL, BASE, PORCENT, IMPORTE). */
	static void addVatRows(TablePage page, ResultSet rs) throws SQLException {
		while (rs.next())
			page.addRow(rs.getString("TIPO") != null ? rs.getString("TIPO") : rs.getString("TOTAL"), rs.getObject("BASE"), rs.getObject("PORCENT"),
				rs.getObject("IMPORTE"));
	}
}
