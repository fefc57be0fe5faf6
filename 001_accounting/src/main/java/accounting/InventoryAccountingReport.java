/*
 * Builds the accounting inventory report for a date chosen in the options dialog. For screen or
 * PDF output, createPage fills a five-column table from the rows of a server procedure called with
 * that date. For any other file name, createFileExporter asks a second procedure for a file made
 * on the server and writes its bytes directly to the chosen file. For names ending in ".pdf" the
 * exporter returns null, so no server file is written.
 */
package accounting;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.DbSession;
import lib.util.XMap;

/**
 * Inventario contable a una fecha: las cuentas de balance con su saldo y los inventarios de cada una con sus líneas
 * (CALL INF_INVENTARIO_CONTABLE, AccountingInventoryReport). A un fichero que no es PDF va la hoja que hace el
 * servidor (CALL INFORME_INVENTARIO_CONTABLE, AccountingInventoryDocument).
 */
public class InventoryAccountingReport extends ReportJob {

	public InventoryAccountingReport(AppContext context, AccountingParams params) {
		super(context, "Inventario contable");
		// The single FECHA option starts at params.periodDate(12), and both methods read it back
		// through request.get("FECHA").
		AmortizationForecastReport.options(this, "Fecha:", "FECHA", new DateField(), params.periodDate(12));
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("CUENTA", "Cuenta", new AccountFormat(10));
		// The name column's format takes a 30-character sample string, where the other columns
		// take a width.
		page.addColumn("NOMBRE", "Nombre", new AccountFormat("x".repeat(30)));
		page.addColumn("CANTIDAD", "Cantidad", new MoneyFormat(9, 3));
		page.addColumn("PRECIO", "Precio", new MoneyFormat(9, 4));
		page.addColumn("IMPORTE", "Importe", new MoneyFormat(11, 2));
		// The procedure's rows must carry CUENTA, NOMBRE, CANTIDAD, PRECIO and IMPORTE. Each row
		// is added in the same order as the columns above.
		try (PreparedStatement st = conn.prepareStatement("CALL INF_INVENTARIO_CONTABLE (?)")) {
			st.setObject(1, request.get("FECHA"));
			ResultSet rs = st.executeQuery();
			while (rs.next())
				page.addRow(rs.getObject("CUENTA"), rs.getObject("NOMBRE"), rs.getObject("CANTIDAD"), rs.getObject("PRECIO"), rs.getObject("IMPORTE"));
		}
		return page;
	}

	@Override
	public ConsumerCloseable createFileExporter(File file, Connection conn, Record request) throws SQLException {
		// The name is lower-cased first, so ".PDF" also matches and yields no exporter.
		if (file.getName().toLowerCase().endsWith(".pdf"))
			return null;
		XMap pars = new XMap();
		pars.put("FECHA", request.get("FECHA"));
		try (PreparedStatement st = conn.prepareStatement("CALL INFORME_INVENTARIO_CONTABLE (?)")) {
			// This procedure takes the whole XMap of parameters, while createPage passes the bare
			// date.
			st.setObject(1, pars);
			ResultSet rs = st.executeQuery();
			// Only the first row is read. Its FICHERO column names the server file whose bytes
			// DbSession.readBytes fetches over the same connection.
			rs.next();
			Files.write(file.toPath(), DbSession.readBytes(conn, rs.getString("FICHERO")));
		} catch (IOException ex) {
			// Wrapping the I/O failure lets callers handle only SQLException.
			throw new SQLException(ex);
		}
		// The file is already complete here, so the returned exporter adds nothing to it.
		return new ConsumerCloseable() {
		};
	}
}
