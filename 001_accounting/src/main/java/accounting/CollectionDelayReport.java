/*
 * Lists, for each client, the collections paid within a date range and their average days late.
 * The constructor binds two required date fields whose defaults come from the accounting period.
 * createPage sends both dates to the stored procedure and adds one table row per result row.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Desfase de los cobros: por cliente, los cobros pagados entre dos fechas y los días que por término medio se
 * pagaron después del vencimiento (CALL INF_COBROS_DESFASE, CollectionDelayRows).
 */
public class CollectionDelayReport extends ReportJob {

	final DateField startDate = new DateField(), endDate = new DateField();

	public CollectionDelayReport(AppContext app, AccountingParams params) {
		super(app, "Desfase de cobros");
		JobFrame options = new JobFrame(this);
		options.getParameters().bind("FECHAINI", startDate);
		options.getParameters().bind("FECHAFIN", endDate);
		// Defaults span period dates 0 and 12 from the parameters, and both fields are then
		// required, so the report never runs with an open range.
		options.setDefault(startDate, params.periodDate(0));
		options.setDefault(endDate, params.periodDate(12));
		options.getFields().require("FECHAINI", "Fecha de pago inicial");
		options.getFields().require("FECHAFIN", "Fecha de pago final");
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addRow("Pagados desde:", startDate, " hasta:", endDate);
		options.getContentPane().add(panel);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("CLIENTE", "Cliente", new TextFormat(6));
		page.addColumn("NOMBRE", "Nombre", new AccountFormat("X".repeat(30)));
		page.addColumn("COBROS", "Cobros", new TextFormat(5));
		page.addColumn("IMPORTE", "Importe", new MoneyFormat(11, 2));
		// A money format with one decimal shows the average delay, such as 12.5, rather than a
		// whole day count.
		page.addColumn("DIAS", "Días de desfase", new MoneyFormat(6, 1));
		// The parameter order matches the procedure call: first the start payment date, then the
		// end one.
		try (PreparedStatement st = conn.prepareStatement("CALL INF_COBROS_DESFASE (?,?)")) {
			st.setObject(1, request.get("FECHAINI"));
			st.setObject(2, request.get("FECHAFIN"));
			ResultSet rs = st.executeQuery();
			while (rs.next())
				page.addRow(rs.getObject("CLIENTE"), rs.getObject("NOMBRE"), rs.getObject("COBROS"), rs.getObject("IMPORTE"), rs.getObject("DIAS"));
		}
		return page;
	}
}
