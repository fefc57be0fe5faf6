/*
 * Report job for accounting ratios that keeps the parameters and a selection dialog built with the
 * job itself. createPage builds each page as a RatioSummaryReport2 from the given size, connection
 * and parameter record.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Informe contable de ratios.
 *
 */
public class RatioSummary extends ReportJob {

	// Atributos

	AccountingParams ratioSource;
	RatioSelectionDialog ratioPanel;

	public RatioSummary(AppContext manager, AccountingParams params) {
		super(manager, "Resumen de ratios");
		ratioSource = params;
		ratioPanel = new RatioSelectionDialog(this);
	}

	// Realiza la consulta.

	@Override
	public PageSource createPage(Rectangle size, Connection conn,
						Record params) throws SQLException {
		return new RatioSummaryReport2(this, size, conn, params);
	}

}
