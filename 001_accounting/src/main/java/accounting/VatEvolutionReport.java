/*
 * A single-table report whose only option is the destination. The procedure is called with no
 * arguments, so it decides which months are covered. Each result row becomes one line with the
 * month name and four amounts.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Evolución anual del IVA: por cada mes del ejercicio, el IVA repercutido, el soportado, su diferencia y la acumulada,
 * de CALL INF_EVOLUCION_IVA (VatEvolutionQuery).
 */
public class VatEvolutionReport extends ReportJob {

	public VatEvolutionReport(AppContext app, AccountingParams session) {
		super(app, "Evolución anual del IVA");
		// The frame holds nothing but the destination, so the request carries no filters.
		JobFrame frame = new JobFrame(this);
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addRow("Destino:", createDestination(true));
		frame.getContentPane().add(panel);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		MoneyFormat money = new MoneyFormat(11, 2);
		page.addColumn("MES", "Mes", new AccountFormat("Septiembre"));
		page.addColumn("IVAREP", "IVA repercutido", money);
		page.addColumn("IVASOP", "IVA soportado", money);
		page.addColumn("DIFERENCIA", "Diferencia", money);
		page.addColumn("ACUMULADO", "Acumulado", money);
		try (PreparedStatement st = conn.prepareStatement("CALL INF_EVOLUCION_IVA")) {
			ResultSet rs = st.executeQuery();
			// MES counts from 1, so 1 is subtracted to get the index getMes is called with: MES 1
			// gives getMes(0).
			while (rs.next())
				page.addRow(XDate.getMes(rs.getInt("MES") - 1), rs.getObject("IVAREP"), rs.getObject("IVASOP"), rs.getObject("DIFERENCIA"),
					rs.getObject("ACUMULADO"));
		}
		return page;
	}
}
