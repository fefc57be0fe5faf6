/*
 * Keeps each bank's statement lines and reconciles them. A view-only master editor on BANCOS
 * chooses the bank, and a Browser on BANCONCIL, tied to it with setMaster, lists and edits that
 * bank's lines. The Conciliar button calls reconcile(), which runs BANCO_CONCILIAR inside a
 * transaction with the bank shown and the tolerance in days, then reloads the lines.
 */
package accounting;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;

import javax.swing.JButton;

/**
 * Conciliaciones bancarias: los movimientos del extracto de cada banco (BANCONCIL: número, fecha, concepto e importe,
 * positivo si es un ingreso) que se introducen a mano; "Conciliar" los busca entre los apuntes de la cuenta del banco
 * (CALL BANCO_CONCILIAR, BankReconciliation), que quedan repasados, y muestra en cada movimiento su asiento y línea.
 */
public class BankReconciliationForm extends BaseFrame {

	final PanelBaseAlt bank;
	final Browser lines;
	/**
	 * Day tolerance passed to BANCO_CONCILIAR; it starts at 3 and is read when the button is
	 * pressed.
	 */
	final NumberField days = new NumberField(2);

	public BankReconciliationForm(AppContext context, AccountingParams params) {
		super(context);
		setResizable(true);
		bank = new PanelBaseAlt(this, "BANCOS", "Conciliaciones bancarias");
		NumberField code = new NumberField(params.getCodeLength());
		TextField name = new TextField(40);
		bank.getRecord().bind("CODIGO", code);
		bank.setKeyFields("CODIGO");
		bank.setViewOnly(true);
		// The bank name comes from CONTACTOS with contact type 'B'. The field is disabled, so it
		// only displays the looked-up name.
		BankLookup.bind(bank, code, name, "BANCOS");
		name.setEnabled(false);

		lines = new Browser(this, "BANCONCIL", "Movimientos del extracto");
		NumberField number = new NumberField(4), entry = new NumberField(8), line = new NumberField(4);
		DateField date = new DateField();
		TextField concept = new TextField(40);
		DecimalField amount = new DecimalField(10, 2, true);
		Record rec = lines.getRecord();
		rec.addColumn("BANCO");
		rec.bind("CODIGO", number);
		rec.bind("FECHA", date);
		rec.bind("CONCEPTO", concept);
		rec.bind("IMPORTE", amount);
		rec.bind("ASIENTO", entry);
		rec.bind("LINEA", line);
		// Entry and line are not typed: they are shown disabled and refreshed when the list is
		// reloaded after reconciling.
		entry.setEnabled(false);
		line.setEnabled(false);
		lines.setKeyFields("BANCO,CODIGO");
		lines.setRequired(date, "Fecha");
		lines.setRequired(amount, "Importe");
		lines.setMaster(bank);
		ColumnSet list = lines.createColumns(10);
		list.addNumberColumn("CODIGO", "Número", 4);
		list.addDateColumn("FECHA", "Fecha");
		list.addColumn("CONCEPTO", "Concepto", 40);
		list.addNumberColumn("IMPORTE", "Importe", 12, 2);
		list.addNumberColumn("ASIENTO", "Asiento", 8);
		list.addNumberColumn("LINEA", "Línea", 4);
		FormPanel2 fields = new FormPanel2();
		fields.addRow("Número:", number, " Fecha:", date, " Importe:", amount);
		fields.addRow("Concepto:", concept);
		fields.addRow("Asiento:", entry, " Línea:", line);
		lines.getPanel().add(fields, BorderLayout.SOUTH);

		JButton reconcile = new JButton("Conciliar");
		reconcile.addActionListener(e -> {
			try {
				reconcile();
			}
			catch (Exception ex) {
				showError(ex);
			}
		});
		days.setObject(3);
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Banco:", code, name);
		form.addRow("Días de diferencia:", days, reconcile);
		bank.getPanel().add(form, BorderLayout.NORTH);
		bank.getPanel().add(lines.getPanel(), BorderLayout.CENTER);
		setFocusComponents(code);
	}

	/** Concilia los movimientos del banco mostrado y vuelve a leerlos. */
	void reconcile() throws Exception {
		// With no bank shown there is no key to pass, so the procedure is not called.
		if (bank.isNew())
			throw new DbException("Elija el banco.");
		bank.runInTransaction(() -> {
			try (PreparedStatement st = getConnection().prepareStatement("CALL BANCO_CONCILIAR (?,?)")) {
				// The code comes from the original record as read, not from the code field, which
				// the user may have typed over.
				st.setObject(1, bank.getOriginal().get("CODIGO"));
				st.setObject(2, days.getObject());
				// The result rows are not used: the query is closed at once and only its effects
				// on the database count.
				st.executeQuery().close();
			}
		});
		// Reloading after the transaction shows the lines as the reconciliation left them.
		lines.reloadList();
	}

	public static ListDefinition list(AppContext context, AccountingParams params) {
		ListDefinition list = new ListDefinition(context, "Movimientos de los extractos", "BANCONCIL", "BANCO,CODIGO", 1);
		list.addNumberColumn("BANCO", "Banco", params.getCodeLength(), "BANCO,CODIGO");
		list.addNumberColumn("CODIGO", "Número", 4, "BANCO,CODIGO");
		list.addDateColumn("FECHA", "Fecha", "BANCO,FECHA,CODIGO");
		list.addTextColumn("CONCEPTO", "Concepto", 40);
		list.getColumns().addNumberColumn("IMPORTE", "Importe", 12, 2);
		return list;
	}
}
