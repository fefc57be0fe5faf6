package accounting;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Balance de sumas y saldos: pide las fechas (el ejercicio, por defecto) y el nivel de las cuentas (el de las de
 * movimiento) e imprime las filas de CALL INF_BALANCE_SUMAS_Y_SALDOS (SumsAndBalancesReport) en el listado sencillo
 * (TablePage), con los totales al final. Su ventana de fechas la usan también los demás informes de balances.
 */
public class TrialBalanceReport extends ReportJob {

	static final MoneyFormat AMOUNT = new MoneyFormat(13, 2);
	final AccountingParams params;

	public TrialBalanceReport(AppContext app, AccountingParams params) {
		super(app, "Balance de sumas y saldos");
		this.params = params;
		NumberField level = new NumberField(2);
		periodForm(this, params).addRow("Nivel:", level);
		getFrame().getRecord().bind("NIVEL", level);
		getFrame().setDefaultValue(level, params.getMovementLevel());
		getFrame().getFields().require(level, "Nivel");
	}

	/**
	 * Ventana de opciones del informe con las fechas de inicio y fin (FECHAINI, FECHAFIN; por defecto, las del ejercicio)
	 * y el destino; devuelve el formulario de las fechas, al que se pueden añadir más campos.
	 */
	/** Las fechas y el código obligatorio de la columna, con su nombre de la tabla al lado. */
	static void codeForm(ReportJob job, AccountingParams params, String label, String column, String table, String caption) {
		NumberField code = new NumberField(3);
		TextField name = new TextField(40);
		name.setEnabled(false);
		periodForm(job, params).addRow(label, code, name);
		job.getFrame().getRecord().bind(column, code);
		job.getFrame().addCodeLookup(code, name, table, caption);
		job.getFrame().getFields().require(code, caption);
	}

	static FormPanel2 periodForm(ReportJob job, AccountingParams params) {
		JobFrame dialog = new JobFrame(job);
		DateField from = new DateField(), to = new DateField();
		dialog.getRecord().bind("FECHAINI", from);
		dialog.getRecord().bind("FECHAFIN", to);
		dialog.setInitialDate(from, params.periodDate(0));
		dialog.setInitialDate(to, params.periodDate(12));
		dialog.getFields().require(from, "Fecha inicio");
		dialog.getFields().require(to, "Fecha fin");
		DatePeriods.link(dialog, from, to);
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Fecha inicio:", from);
		form.addRow("Fecha fin:", to);
		dialog.getContentPane().add(form, BorderLayout.CENTER);
		dialog.getContentPane().add(job.buildDestinationPanel(), BorderLayout.SOUTH);
		return form;
	}

	/** La sentencia con sus argumentos, en orden. */
	static PreparedStatement prepare(Connection conn, String sql, Object... args) throws SQLException {
		PreparedStatement st = conn.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			st.setObject(i + 1, args[i]);
		return st;
	}

	@Override
	public PageSource createPage(Rectangle bounds, Connection conn, Record request) throws SQLException {
		TablePage page = new TablePage(bounds);
		page.addColumn("CODIGO", "Cuenta", new AccountFormat(params.getAccountLength()));
		page.addColumn("NOMBRE", "Nombre", new AccountFormat("N".repeat(30)));
		String[] columns = { "DEBE", "HABER", "SALDOD", "SALDOH" }, titles = { "Debe", "Haber", "Saldo deudor", "Saldo acreedor" };
		for (int i = 0; i < columns.length; i++)
			page.addColumn(columns[i], titles[i], AMOUNT);
		Object[] total = { "", "Totales", Constants.ZERO, Constants.ZERO, Constants.ZERO, Constants.ZERO };
		try (PreparedStatement st = prepare(conn, "CALL INF_BALANCE_SUMAS_Y_SALDOS (?,?,?)", request.getValue("FECHAINI"),
				request.getValue("FECHAFIN"), request.getValue("NIVEL"))) {
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Object[] row = { rs.getString("CODIGO"), rs.getString("NOMBRE"), null, null, null, null };
				for (int i = 2; i < row.length; i++) {
					row[i] = rs.getBigDecimal(columns[i - 2]);
					total[i] = ((BigDecimal) total[i]).add((BigDecimal) row[i]);
				}
				page.addRow(row);
			}
		}
		page.addRow(total);
		return page;
	}
}
