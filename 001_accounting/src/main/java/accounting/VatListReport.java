package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Listado del registro de IVA repercutido (IVAREP) o soportado (IVASOP), el informe "Listado" de cada registro:
 * pide las fechas de registro y, si se quiere, la serie, y lista las facturas de cada serie con sus bases y cuotas
 * por tipo, el total de cada factura y los totales por tipo que da CALL INF_IVA (VatReportReader), en la página
 * tabular sencilla. El procedimiento del modelo 303 (INF_IVA_303) es la clase de servidor VatReport.
 */
public class VatListReport extends ReportJob {

	final String table;

	public VatListReport(AppContext app, AccountingParams session, String table, String kind) {
		super(app, "Listado de IVA " + kind);
		this.table = table;
		FormPanel2 panel = periodDialog(this, session);
		TextField series = new TextField(2), seriesName = new TextField(30);
		getFrame().getParameters().bind("SERIE", series);
		getFrame().addCodeLookup(series, seriesName, table.equals("IVAREP") ? "IVASREP" : "IVASSOP", "Serie");
		panel.addRow("Serie:", series, seriesName);
		panel.addRow("Destino:", createDestination(true));
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = invoicePage(bounds, "FECHAREG");
		try (PreparedStatement st = conn.prepareStatement("CALL INF_IVA (?,?,?,?,NULL,NULL,FALSE,NULL)")) {
			setArgs(st, table, request.get("FECHAINI"), request.get("FECHAFIN"), request.get("SERIE"));
			ResultSet rs = st.executeQuery();
			while (rs.next())
				if (rs.getString("SERIE") != null)
					page.addRow(null, null, rs.getString("SERIE"));
				else if (rs.getObject("BIM") != null)
					page.addRow(null, null, rs.getString("NOMBRE"), null, rs.getObject("BIM"), rs.getObject("POR"), rs.getObject("IMP"));
				else
					page.addRow(rs.getObject("NUMERO"), rs.getObject("FECHAREG"), rs.getObject("NOMBRE"), rs.getObject("DNICIF"), rs.getObject("IVABIM"),
						rs.getObject("IVAPOR"), rs.getObject("IVAIMP"), rs.getObject("RECIMP"), rs.getObject("TOTAL"));
		}
		return page;
	}

	/**
	 * Crea la ventana de opciones de un informe de IVA con las fechas de inicio y fin (FECHAINI, FECHAFIN; por defecto,
	 * las del ejercicio) y devuelve su panel, donde el informe añade sus otros campos y el destino.
	 */
	static FormPanel2 periodDialog(ReportJob report, AccountingParams session) {
		JobFrame frame = new JobFrame(report);
		DateField from = new DateField(), to = new DateField();
		frame.getParameters().bind("FECHAINI", from);
		frame.getParameters().bind("FECHAFIN", to);
		if (session != null) {
			frame.setDefault(from, session.periodDate(0));
			frame.setDefault(to, session.periodDate(12));
		}
		DatePeriods.link(frame, from, to);
		frame.addValidator(() -> {
			if (from.getObject() == null || to.getObject() == null)
				throw new ValidationException("Faltan las fechas de inicio y fin.");
		});
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addRow("Fecha inicio:", from);
		panel.addLabel(" Fin");
		panel.addComponent(to);
		frame.getContentPane().add(panel);
		return panel;
	}

	/** Pone los argumentos de la llamada en su orden. */
	static void setArgs(PreparedStatement st, Object... args) throws SQLException {
		for (int i = 0; i < args.length; i++)
			st.setObject(i + 1, args[i]);
	}

	/** La página de las facturas de IVA: número, fecha (de la columna dada), nombre, NIF, base, %, IVA, recargo y total. */
	static TablePage invoicePage(Rectangle bounds, String dateColumn) {
		TablePage page = new TablePage(bounds);
		MoneyFormat money = new MoneyFormat(11, 2), rate = new MoneyFormat(3, 2);
		page.addColumn("NUMERO", "Número", new TextFormat(6));
		page.addColumn(dateColumn, "Fecha", new DateFormat());
		page.addColumn("NOMBRE", "Nombre", new AccountFormat(30));
		page.addColumn("DNICIF", "NIF", new AccountFormat(15));
		page.addColumn("IVABIM", "Base", money);
		page.addColumn("IVAPOR", "%", rate);
		page.addColumn("IVAIMP", "IVA", money);
		page.addColumn("RECIMP", "Recargo", money);
		page.addColumn("TOTAL", "Total", money);
		return page;
	}
}
