/*
 * Lists collections with situation '3' that belong to a remittance and fall due within the chosen
 * dates, optionally for one client, oldest due date first. Each listed collection's code is used
 * to look up the collections whose IMPAGADO holds that code, and the first of those decides the
 * "current situation" column. The options frame binds FECHAINI, FECHAFIN and the client fields
 * that createPage later reads from the request.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Histórico de impagados: los efectos remesados que se devolvieron impagados (situación 3) con vencimiento entre dos
 * fechas, con su remesa y la situación del cobro que los sustituye (el que tiene el efecto en IMPAGADO).
 */
public class UnpaidHistoryReport extends ReportJob {

	final TextField client, clientName = new TextField(35);
	final DateField startDate = new DateField(), endDate = new DateField();

	public UnpaidHistoryReport(AppContext app, AccountingParams params) {
		super(app, "Histórico de impagados");
		// The client code field's width comes from the adjusted account level in the accounting
		// parameters.
		client = new NumberField(params.getAdjustedLevel());
		JobFrame options = new JobFrame(this);
		options.getParameters().bind("FECHAINI", startDate);
		options.getParameters().bind("FECHAFIN", endDate);
		PendingCollectionsReport.bindClient(options, client, clientName);
		// The default dates are taken from params.periodDate with arguments 0 and 13; both dates
		// must be filled in before the report runs.
		options.setDefault(startDate, params.periodDate(0));
		options.setDefault(endDate, params.periodDate(13));
		options.getFields().require("FECHAINI", "Vencimiento inicial");
		options.getFields().require("FECHAFIN", "Vencimiento final");
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addRow("Cliente:", client, clientName);
		panel.addRow("Vencimiento desde:", startDate, " hasta:", endDate);
		options.getContentPane().add(panel);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("REMESA", "Remesa", new TextFormat(6));
		page.addColumn("FECHA", "Fecha", new DateFormat());
		page.addColumn("NOMBREF", "Cliente", new AccountFormat("X".repeat(25)));
		page.addColumn("DOCUMENTO", "Documento", new AccountFormat("X".repeat(12)));
		page.addColumn("FECHAVEN", "Vencimiento", new DateFormat());
		page.addColumn("IMPORTE", "Importe", new MoneyFormat(11, 2));
		// The sample text sets the column width to fit the longest state text this report writes.
		page.addColumn("ESTADO", "Situación actual", new AccountFormat("Pagado el 99-99-9999"));
		// The client filter is added only when CLIENTE was given, and it is appended as an
		// integer.
		String sql = "SELECT CODIGO,N.NOMBREF,DOCUMENTO,FECHAVEN,IMPORTE,CR.REMESA,R.FECHA FROM COBROS,CONTACTOS N,COBROSREM CR,REMESAS R"
				+ " WHERE N.TIPO='C' AND CLIENTE=N.CODIGO AND CODIGO=CR.COBRO AND CR.REMESA=R.CODIGO AND SITUACION='3' AND FECHAVEN>=? AND FECHAVEN<=?"
				+ (request.isNull("CLIENTE") ? "" : " AND CLIENTE=" + request.getInteger("CLIENTE")) + " ORDER BY FECHAVEN,CODIGO";
		// One prepared follow-up statement is reused for every row, with only its parameter
		// changed each time.
		try (PreparedStatement st = conn.prepareStatement(sql);
				PreparedStatement after = conn.prepareStatement("SELECT SITUACION,FECHAPAG FROM COBROS WHERE IMPAGADO=? ORDER BY CODIGO")) {
			st.setObject(1, request.get("FECHAINI"));
			st.setObject(2, request.get("FECHAFIN"));
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				after.setObject(1, rs.getObject("CODIGO"));
				ResultSet now = after.executeQuery();
				// No replacing collection gives an empty state. Otherwise only the first
				// replacement by CODIGO counts: SITUACION '2' gives "Pagado el " followed by its
				// FECHAPAG, and any other value gives "Pendiente".
				String state = !now.next() ? "" : "2".equals(now.getString(1)) ? "Pagado el " + now.getObject(2) : "Pendiente";
				page.addRow(rs.getObject("CR.REMESA"), rs.getObject("R.FECHA"), rs.getObject("N.NOMBREF"), rs.getObject("DOCUMENTO"),
						rs.getObject("FECHAVEN"), rs.getObject("IMPORTE"), state);
			}
		}
		return page;
	}
}
