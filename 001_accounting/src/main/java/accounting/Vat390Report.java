/*
 * One page is built: first the year's boxes in the 303 layout, then a heading row and three lines
 * for each settlement period. The options frame binds ANYO and MENSUAL, which createPage reads
 * back from the request.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Modelo 390, resumen anual del IVA: las casillas del año (CALL INF_IVA_390, Vat390Query) y, después, el resultado
 * de cada liquidación del modelo 303 del año, trimestral o mensual (CALL INF_IVA_303_390, Vat303And390Report).
 */
public class Vat390Report extends ReportJob {

	public Vat390Report(AppContext app, AccountingParams session) {
		super(app, "Modelo 390");
		JobFrame frame = new JobFrame(this);
		NumberField year = new NumberField(4);
		CheckBox monthly = new CheckBox("Liquidaciones mensuales");
		// These parameter names must match the keys read in createPage.
		frame.getParameters().bind("ANYO", year);
		frame.getParameters().bind("MENSUAL", monthly);
		frame.setDefault(year, session.periodDate(0).getAnyo());
		frame.setDefault(monthly, Boolean.FALSE);
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addRow("Ejercicio:", year);
		panel.addRow("", monthly);
		panel.addRow("Destino:", createDestination(true));
		frame.getContentPane().add(panel);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		// The 303 page layout and its row filler are reused, so the yearly block has the same
		// columns as a 303.
		TablePage page = Vat303Report.vatPage(bounds);
		try (PreparedStatement year = conn.prepareStatement("CALL INF_IVA_390 (?)");
				PreparedStatement periods = conn.prepareStatement("CALL INF_IVA_303_390 (?,?)")) {
			year.setObject(1, request.get("ANYO"));
			Vat303Report.addVatRows(page, year.executeQuery());
			// The arguments are the year, then the monthly flag, in that order.
			VatListReport.setArgs(periods, request.get("ANYO"), request.get("MENSUAL"));
			ResultSet rs = periods.executeQuery();
			page.addRow("LIQUIDACIONES DEL EJERCICIO");
			// Each period row gives three lines labelled PERIODO plus ": IVA devengado", ": IVA
			// deducible" or ": Resultado", with the amount in the fourth column.
			while (rs.next())
				for (String[] c : new String[][] { { "DEVENGADO", "IVA devengado" }, { "DEDUCIBLE", "IVA deducible" }, { "RESULTADO", "Resultado" } })
					page.addRow(rs.getString("PERIODO") + ": " + c[1], null, null, rs.getObject(c[0]));
		}
		return page;
	}
}
