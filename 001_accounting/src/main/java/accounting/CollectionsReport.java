/*
 * Lists collections with client name, due date, document, amount and situation. The constructor
 * binds the client, date range and situation to the request and takes the range defaults from the
 * period. createPage adds the client and situation filters to the query only when they are set,
 * and maps each situation code to its label.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Listado de cobros: los de un cliente o todos, con vencimiento entre dos fechas y en una situación o en todas. */
public class CollectionsReport extends ReportJob {

	final TextField client, clientName = new TextField(35);
	final DateField startDate = new DateField(), endDate = new DateField();
	/**
	 * A dropdown rather than radio buttons. Its first item "Todas" carries null, which means no
	 * filter on situation.
	 */
	final ComboField situation = new ComboField(false);

	public CollectionsReport(AppContext app, AccountingParams params) {
		super(app, "Listado de cobros");
		client = new NumberField(params.getAdjustedLevel());
		situation.addItem("Todas", null);
		situation.addItem("Pendiente", "0");
		situation.addItem("Remesado", "1");
		situation.addItem("Pagado", "2");
		situation.addItem("Impagado origen", "3");
		JobFrame options = new JobFrame(this);
		Record request = options.getParameters();
		request.bind("FECHAINI", startDate);
		request.bind("FECHAFIN", endDate);
		request.bind("SITUACION", situation);
		PendingCollectionsReport.bindClient(options, client, clientName);
		options.setDefault(startDate, params.periodDate(0));
		// Defaults span period dates 0 and 13, and both dates are required.
		options.setDefault(endDate, params.periodDate(13));
		options.getFields().require("FECHAINI", "Vencimiento inicial");
		options.getFields().require("FECHAFIN", "Vencimiento final");
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addRow("Cliente:", client, clientName);
		panel.addRow("Vencimiento desde:", startDate, " hasta:", endDate);
		panel.addRow("Situación:", situation);
		options.getContentPane().add(panel);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("CODIGO", "Cobro", new TextFormat(6));
		page.addColumn("CLIENTE", "Cliente", new TextFormat(6));
		page.addColumn("NOMBREF", "Nombre", new AccountFormat("X".repeat(25)));
		page.addColumn("FECHAVEN", "Vencimiento", new DateFormat());
		page.addColumn("DOCUMENTO", "Documento", new AccountFormat("X".repeat(12)));
		page.addColumn("IMPORTE", "Importe", new MoneyFormat(11, 2));
		// The column is sized to the longest label, "Impagado origen".
		page.addColumn("SITUACION", "Situación", new AccountFormat("Impagado origen"));
		// Dates go in as parameters, while the client is added as an integer and the situation
		// code as a quoted literal. For example, client 43 and situation "2" add " AND CLIENTE=43
		// AND SITUACION='2'".
		String sql = "SELECT CODIGO,CLIENTE,N.NOMBREF,FECHAVEN,DOCUMENTO,IMPORTE,SITUACION FROM COBROS,CONTACTOS N WHERE N.TIPO='C' AND CLIENTE=N.CODIGO"
				+ " AND FECHAVEN>=? AND FECHAVEN<=?" + (request.isNull("CLIENTE") ? "" : " AND CLIENTE=" + request.getInteger("CLIENTE"))
				+ (request.isNull("SITUACION") ? "" : " AND SITUACION='" + request.getString("SITUACION") + "'") + " ORDER BY FECHAVEN,CODIGO";
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			st.setObject(1, request.get("FECHAINI"));
			st.setObject(2, request.get("FECHAFIN"));
			ResultSet rs = st.executeQuery();
			// The situation code is mapped through its position in "0123", so "1" is position 1,
			// "Remesado".
			while (rs.next())
				page.addRow(rs.getObject("CODIGO"), rs.getObject("CLIENTE"), rs.getObject("N.NOMBREF"), rs.getObject("FECHAVEN"), rs.getObject("DOCUMENTO"),
						rs.getObject("IMPORTE"), new String[] {"Pendiente", "Remesado", "Pagado", "Impagado origen"}["0123".indexOf(rs.getString("SITUACION"))]);
		}
		return page;
	}
}
