/*
 * Prints the monthly VAT summary as a table after asking for a date range and a destination. It
 * fills one row per month and rate from the procedure's rows, in the order they come back.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Resumen mensual del IVA: por cada mes y tipo, las bases y cuotas repercutidas y soportadas entre dos fechas, de
 * CALL INF_IVA_RESUMEN_MENSUAL (MonthlyVatSummaryQuery).
 */
public class MonthlyVatSummaryReport extends ReportJob {

	public MonthlyVatSummaryReport(AppContext app, AccountingParams session) {
		super(app, "Resumen mensual de IVA");
		VatListReport.periodDialog(this, session).addRow("Destino:", createDestination(true));
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		MoneyFormat money = new MoneyFormat(11, 2);
		page.addColumn("MES", "Mes", new AccountFormat("Septiembre"));
		page.addColumn("PORCENT", "%", new MoneyFormat(3, 2));
		page.addColumn("BASEREP", "Base repercutida", money);
		page.addColumn("IVAREP", "IVA repercutido", money);
		page.addColumn("BASESOP", "Base soportada", money);
		page.addColumn("IVASOP", "IVA soportado", money);
		// Try-with-resources closes the statement after all rows are read, and with it its result
		// set.
		try (PreparedStatement st = conn.prepareStatement("CALL INF_IVA_RESUMEN_MENSUAL (?,?)")) {
			VatListReport.setArgs(st, request.get("FECHAINI"), request.get("FECHAFIN"));
			ResultSet rs = st.executeQuery();
			while (rs.next())
				page.addRow(XDate.getMes(rs.getInt("MES") - 1), rs.getObject("PORCENT"), rs.getObject("BASEREP"), rs.getObject("IVAREP"),
					rs.getObject("BASESOP"), rs.getObject("IVASOP"));
		}
		return page;
	}
}
