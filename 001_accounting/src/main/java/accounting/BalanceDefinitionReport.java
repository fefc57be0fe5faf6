/*
 * Asks for a balance code and prints that balance's definition as a simple table page. The
 * constructor builds the job dialog and binds the code to the request field BALANCE. createPage
 * later reads that value, passes it to INF_DEF_BALANCE and copies each returned row into the page,
 * turning the type code into a word.
 */
package accounting;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Definición de un balance: pide el balance e imprime en el listado sencillo (TablePage) las filas de
 * CALL INF_DEF_BALANCE (BalanceDefinitionRows): sus epígrafes con su tipo y, debajo de cada uno, sus cuentas o sumandos.
 */
public class BalanceDefinitionReport extends ReportJob {

	public BalanceDefinitionReport(AppContext app) {
		super(app, "Definición de balance");
		JobFrame dialog = new JobFrame(this);
		NumberField code = new NumberField(3);
		TextField name = new TextField(40);
		name.setEnabled(false);
		// The code is required and its name is looked up in BALANCES. The name field is disabled,
		// so it only shows the looked-up name.
		dialog.getRecord().bind("BALANCE", code);
		dialog.addCodeLookup(code, name, "BALANCES", "Balance");
		dialog.getFields().require(code, "Balance");
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Balance:", code, name);
		dialog.getContentPane().add(form, BorderLayout.CENTER);
		dialog.getContentPane().add(buildDestinationPanel(), BorderLayout.SOUTH);
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("GRUPO", "Grupo", new AccountFormat("Grupo"));
		page.addColumn("EPIGRAFE", "Epígrafe", new AccountFormat("9.99.999"));
		page.addColumn("TIPO", "Tipo", new AccountFormat("Acumulador"));
		page.addColumn("DETALLE", "Cuenta/sumando", new AccountFormat("99999999999"));
		page.addColumn("NOMBRE", "Nombre", new AccountFormat("N".repeat(50)));
		try (PreparedStatement st = TrialBalanceReport.prepare(conn, "CALL INF_DEF_BALANCE (?)", request.getValue("BALANCE"))) {
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				// A null type stays empty. 'A' prints Acumulador, 'C' prints Cuenta and any other
				// code prints Fórmula, so 'X' would also show as Fórmula.
				String type = rs.getString("TIPO");
				page.addRow(rs.getString("GRUPO"), rs.getString("EPIGRAFE"), type == null ? null : type.equals("A") ? "Acumulador"
					: type.equals("C") ? "Cuenta" : "Fórmula", rs.getString("DETALLE"), rs.getString("NOMBRE"));
			}
		}
		return page;
	}
}
