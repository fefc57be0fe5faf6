/*
 * Builds the deferred VAT report. The constructor adds a book selector bound to TIPOIVA, which
 * defaults to output VAT, and a destination row to the shared period dialog. createPage runs
 * INF_IVA_DIFERIDO with the chosen book and the FECHAINI and FECHAFIN dates, and copies each
 * result row into a six-column table page. A row whose FANYO is null has no finalizing record and
 * shows Pendiente.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * IVA diferido: los registros de las series de IVA diferido de un registro entre dos fechas, con su base e IVA y el
 * registro que los finaliza, o "Pendiente", de CALL INF_IVA_DIFERIDO (DeferredVatQuery).
 */
public class DeferredVatReport extends ReportJob {

	public DeferredVatReport(AppContext app, AccountingParams session) {
		super(app, "IVA diferido");
		FormPanel2 panel = VatListReport.periodDialog(this, session);
		ComboField book = new ComboField(false);
		book.addItem("IVA repercutido", "IVAREP");
		book.addItem("IVA soportado", "IVASOP");
		getFrame().getParameters().bind("TIPOIVA", book);
		getFrame().setDefault(book, "IVAREP");
		panel.addRow("Registro:", book);
		panel.addRow("Destino:", createDestination(true));
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		MoneyFormat money = new MoneyFormat(11, 2);
		page.addColumn("FACTURA", "Registro", new AccountFormat("9999-XX.999999"));
		page.addColumn("FECHAREG", "Fecha", new DateFormat());
		page.addColumn("NOMBRE", "Nombre", new AccountFormat(30));
		page.addColumn("BASE", "Base", money);
		page.addColumn("IVA", "IVA", money);
		page.addColumn("FINAL", "Finalizado en", new AccountFormat("9999-XX.999999 99-99-9999"));
		try (PreparedStatement st = conn.prepareStatement("CALL INF_IVA_DIFERIDO (?,?,?)")) {
			VatListReport.setArgs(st, request.get("TIPOIVA"), request.get("FECHAINI"), request.get("FECHAFIN"));
			ResultSet rs = st.executeQuery();
			// The register cell joins year, series and number as ANYO-SERIE.NUMERO to fit the
			// 9999-XX.999999 mask. The last cell adds FFECHA after a space to fit the wider mask
			// with its date part.
			while (rs.next())
				page.addRow(rs.getObject("ANYO") + "-" + rs.getObject("SERIE") + "." + rs.getObject("NUMERO"), rs.getObject("FECHAREG"),
					rs.getObject("NOMBRE"), rs.getObject("BASE"), rs.getObject("IVA"), rs.getObject("FANYO") == null ? "Pendiente"
						: rs.getObject("FANYO") + "-" + rs.getObject("FSERIE") + "." + rs.getObject("FNUMERO") + " " + rs.getObject("FFECHA"));
		}
		return page;
	}
}
