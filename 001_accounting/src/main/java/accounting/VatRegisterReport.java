package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Libro registro de IVA (menú IVA - Registro): las facturas expedidas o recibidas entre dos fechas, una línea por tipo
 * de IVA con el total de cada factura, como las da CALL INF_IVA_REGISTRO (VatBookReader); agrupadas, con los totales
 * por tipo al final.
 */
public class VatRegisterReport extends ReportJob {

	public VatRegisterReport(AppContext app, AccountingParams session) {
		super(app, "Libro registro de IVA");
		FormPanel2 panel = VatListReport.periodDialog(this, session);
		ComboField book = new ComboField(false);
		book.addItem("Facturas expedidas", "IVAREP");
		book.addItem("Facturas recibidas", "IVASOP");
		CheckBox grouped = new CheckBox("Agrupar facturas");
		getFrame().getParameters().bind("LIBRO", book);
		getFrame().getParameters().bind("AGRUPAR", grouped);
		getFrame().setDefault(book, "IVAREP");
		getFrame().setDefault(grouped, Boolean.FALSE);
		panel.addRow("Libro registro:", book);
		panel.addRow("", grouped);
		panel.addRow("Destino:", createDestination(true));
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = VatListReport.invoicePage(bounds, "FECHA");
		try (PreparedStatement st = conn.prepareStatement("CALL INF_IVA_REGISTRO (?,?,?,?)")) {
			VatListReport.setArgs(st, request.get("FECHAINI"), request.get("FECHAFIN"), request.get("LIBRO"), request.get("AGRUPAR"));
			ResultSet rs = st.executeQuery();
			while (rs.next())
				page.addRow(rs.getObject("NUMERO"), rs.getObject("FECHA"), rs.getObject("NOMBRE"), rs.getObject("DNICIF"), rs.getObject("IVABIM"),
					rs.getObject("IVAPOR"), rs.getObject("IVAIMP"), rs.getObject("RECIMP"), rs.getObject("TOTAL"));
		}
		return page;
	}
}
