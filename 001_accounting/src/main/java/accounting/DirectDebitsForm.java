/*
 * Edits the direct debits of payments in DOMPAGOS, with the cheques and promissory notes assigned
 * to each one. The master panel edits code, date and bank. The detail browser, tied to it by
 * setMaster, attaches or detaches TALONARIO rows by setting or clearing their DOMPAGO column
 * through the static update helper; it never inserts or deletes those rows. Deletion goes through
 * DOMPAGOS_DELETE, and list supplies the matching record list.
 */
package accounting;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.ValueLink;
import lib.util.XDate;

/**
 * Domiciliaciones de pagos (DOMPAGOS): los cheques y pagarés emitidos de un banco que se le envían domiciliados
 * (TALONARIO.DOMPAGO). Se borra con DOMPAGOS_DELETE, que libera sus talones; el botón de menú escribe su archivo
 * (DomPagosDisco).
 */
public class DirectDebitsForm extends BaseFrame {

	public DirectDebitsForm(AppContext app, AccountingParams session) {
		super(app);
		setResizable(true);
		// The bank code width comes from session.getAdjustedLevel(), the same width that list uses
		// for its BANCO column.
		NumberField code = new NumberField(6), bank = new NumberField(session.getAdjustedLevel());
		TextField bankName = new TextField(30);
		DateField date = new DateField();
		PanelBaseAlt debit = new PanelBaseAlt(this, "DOMPAGOS", "Domiciliaciones de pagos") {
			@Override
			public void deleteRecord() throws SQLException {
				DirectDebitsForm.update(getConnection(), "CALL DOMPAGOS_DELETE (?)", getOriginal().get("CODIGO"));
			}

			@Override
			public void extraAction() {
				// Only a record that is not new is passed to the DomPagosDisco process, and it is
				// passed with its original values rather than with unsaved edits.
				if (!isNew())
					getParentWindow().getProcess("DomPagosDisco").configure(getOriginal());
			}
		};
		debit.getRecord().put("CODIGO", code);
		debit.getRecord().put("FECHA", date);
		debit.getRecord().put("BANCO", bank);
		debit.setKeyFields("CODIGO");
		debit.setRequired(code, "Código");
		debit.setRequired(date, "Fecha");
		debit.setRequired(bank, "Banco");
		debit.setDefault(date, XDate.CURRENT);
		BankLookup.attach(debit, bank, bankName, "BANCOS", "Banco");
		bankName.setEnabled(false);
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Domiciliación:", code);
		form.addInline("  Fecha:", date);
		form.addRow("Banco:", bank, bankName);
		debit.getPanel().add(form, BorderLayout.NORTH);

		ComboField type = new ComboField(false);
		type.addItem("Cheque", "C");
		type.addItem("Pagaré", "P");
		TextField series = new TextField(10), name = new TextField(30);
		NumberField number = new NumberField(8);
		DateField dueDate = new DateField();
		AmountField amount = new AmountField(9, 2, true);
		// Wraps the master's bank field and is placed as BANCO in both the detail record and the
		// talon lookup record, so talons are matched with the debit's bank.
		ValueLink talonBank = new ValueLink(bank, null);
		Browser talons = new Browser(this, "TALONARIO", "Cheques y pagarés domiciliados") {
			/** El talón del banco, si no está en otra domiciliación, pasa a ésta. */
			@Override
			public void assignToGroup() {
				// Because of the DOMPAGO IS NULL condition, a talon already assigned to any debit
				// updates zero rows, just like a type, series or number that does not exist.
				// Either case raises the validation error.
				if (update("UPDATE TALONARIO SET DOMPAGO=? WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=? AND DOMPAGO IS NULL",
					debit.getRecord().get("CODIGO"), type.getObject(), bank.getObject(), series.getObject(), number.getObject()) == 0)
					throw new ValidationException("El cheque o pagaré no existe o ya está domiciliado.");
			}

			@Override
			public void removeFromGroup() {
				// Clears DOMPAGO for the talon identified by type, master bank, series and number,
				// and leaves the TALONARIO row itself in place.
				update("UPDATE TALONARIO SET DOMPAGO=NULL WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?", type.getObject(),
					bank.getObject(), series.getObject(), number.getObject());
			}

			private int update(String sql, Object... args) {
				return DirectDebitsForm.update(getConnection(), sql, args);
			}
		};
		Record rec = talons.getRecord();
		rec.addField("DOMPAGO");
		rec.put("TIPO", type);
		rec.put("SERIE", series);
		rec.put("NUMERO", number);
		rec.put("BANCO", talonBank);
		talons.setKeyFields("DOMPAGO,TIPO,SERIE,NUMERO");
		talons.setMaster(debit);
		talons.setRequired(series, "Serie");
		talons.setRequired(number, "Número");
		Record talon = new Record();
		talon.put("TIPO", type);
		talon.put("BANCO", talonBank);
		talon.put("SERIE", series);
		talon.put("NUMERO", number);
		talon.put("FECHAVEN", dueDate);
		talon.put("IMPORTE", amount);
		talon.addField("CONTIP");
		talon.addField("CONCOD");
		// The lookup reads the talon by TIPO, BANCO, SERIE and NUMERO and fills its due date,
		// amount and contact columns. The person join then uses CONTIP and CONCOD to bring the
		// beneficiary name from CONTACTOS.
		talons.addLookup("TIPO,BANCO,SERIE,NUMERO", talon, "TALONARIO", "Cheque o pagaré");
		Record person = new Record();
		person.put("TIPO", talon.getField("CONTIP"));
		person.put("CODIGO", talon.getField("CONCOD"));
		person.put("NOMBREF", name);
		talons.addJoin("TIPO,CODIGO", person, "CONTACTOS");
		for (javax.swing.JComponent c : new javax.swing.JComponent[] { dueDate, amount, name })
			c.setEnabled(false);
		ColumnSet list = talons.createColumns(8);
		list.addTextColumn("TIPO", "T", 1, "DOMPAGO,TIPO,SERIE,NUMERO");
		list.addTextColumn("SERIE", "Serie", 10);
		list.addNumberColumn("NUMERO", "Número", 8);
		list.addDateColumn("FECHAVEN", "Vencimiento");
		list.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
		list.addJoinedColumn("CONTACTOS.NOMBREF", "Beneficiario", 30);
		list.addNumberColumn("IMPORTE", "Importe", 9, 2);
		FormPanel2 line = new FormPanel2();
		line.addRow("Tipo:", type);
		line.addInline("  Serie:", series);
		line.addInline("  Número:", number);
		line.addRow("Vencimiento:", dueDate);
		line.addInline("  Importe:", amount);
		line.addInline("  Beneficiario:", name);
		talons.getPanel().add(line, BorderLayout.SOUTH);
		debit.getPanel().add(talons.getPanel(), BorderLayout.CENTER);
		setFocusComponents(code, date, bank);
	}

	/** Ejecuta la sentencia con esos parámetros; devuelve las filas cambiadas. */
	static int update(java.sql.Connection conn, String sql, Object... args) {
		// Parameters are bound in order from index 1, so args must follow the placeholders; the
		// assign statement, for example, takes five values.
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			return st.executeUpdate();
		}
		catch (SQLException ex) {
			// The SQLException is rethrown unchecked, which lets assignToGroup and
			// removeFromGroup, declared without throws, call this helper.
			throw lombok.Lombok.sneakyThrow(ex);
		}
	}

	public static ListDefinition list(AppContext app, AccountingParams session) {
		ListDefinition list = new ListDefinition(app, "Domiciliaciones de pagos", "DOMPAGOS", "CODIGO");
		list.addNumberColumn("CODIGO", "Código", 6, "CODIGO");
		list.addDateColumn("FECHA", "Fecha", "CODIGO");
		list.addNumberColumn("BANCO", "Banco", session.getAdjustedLevel(), "CODIGO");
		return list;
	}
}
