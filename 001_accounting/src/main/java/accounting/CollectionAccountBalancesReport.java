/*
 * Builds a report of client balances. The constructor binds a single checkbox to the request key
 * SOLODIF on the options frame. createPage passes that value to the stored procedure and copies
 * each result row into a six-column table page.
 */
package accounting;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Saldos de las cuentas de los clientes frente a sus cobros pendientes, con la diferencia (CALL
 * INF_SALDOS_CTAS_COBROS, CollectionAccountBalanceRows); a elegir, sólo los que difieren.
 */
public class CollectionAccountBalancesReport extends ReportJob {

	/**
	 * Its value reaches the procedure through the request under SOLODIF, which is how the report
	 * narrows to clients whose balance and pending amount differ.
	 */
	final CheckBox onlyDifferent = new CheckBox("Sólo los clientes con diferencias");

	public CollectionAccountBalancesReport(AppContext app, AccountingParams params) {
		super(app, "Saldos de cuentas de cobros");
		JobFrame options = new JobFrame(this);
		options.getParameters().bind("SOLODIF", onlyDifferent);
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addRow(onlyDifferent);
		options.getContentPane().add(panel);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("CLIENTE", "Cliente", new TextFormat(6));
		page.addColumn("NOMBRE", "Nombre", new AccountFormat("X".repeat(25)));
		page.addColumn("CUENTA", "Cuenta", new AccountFormat(10));
		// The three money columns share one format, and each key is its title in upper case:
		// "Pendiente" becomes PENDIENTE, matching the result column read below.
		for (String column : new String[] {"Saldo", "Pendiente", "Diferencia"})
			page.addColumn(column.toUpperCase(), column, new MoneyFormat(11, 2));
		// Closing the statement at the end of the block also closes its result set, even when
		// adding a row fails.
		try (PreparedStatement st = conn.prepareStatement("CALL INF_SALDOS_CTAS_COBROS (?)")) {
			st.setObject(1, request.get("SOLODIF"));
			ResultSet rs = st.executeQuery();
			while (rs.next())
				page.addRow(rs.getObject("CLIENTE"), rs.getObject("NOMBRE"), rs.getObject("CUENTA"), rs.getObject("SALDO"), rs.getObject("PENDIENTE"),
						rs.getObject("DIFERENCIA"));
		}
		return page;
	}
}
