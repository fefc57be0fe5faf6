/*
 * Issues a cheque or promissory note from the chequebook to a client and pays that client's
 * pending collections with it. The user fills in the type, bank, series, number, client and issue
 * date, and checking the client field refilters the list to that client's collections with
 * SITUACION='0'. canSave insists on at least one selected collection. performAction then inserts
 * the TALONARIO row for the total of the chosen amounts and one COBROSTAL link per collection, and
 * calls COBROS_REALIZAR, all inside one PanelBase.runInTransaction call.
 */
package accounting;

import java.awt.BorderLayout;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.ConstantValue;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Pagos a clientes con un cheque o pagaré del talonario: se eligen los cobros pendientes del cliente del
 * cheque, se vinculan al cheque (COBROSTAL) y se dan por realizados con el banco del cheque en su fecha de
 * emisión (COBROS_REALIZAR), contabilizados, si se indica, con el concepto y la contrapartida como en la realización de cobros.
 */
class ClientPaymentsPanel extends ActionDialog {
	private final ClientPaymentsModule module;
	private final ComboField type = new ComboField(false);
	private final NumberField bank;
	private final TextField bankName = new TextField(40);
	private final TextField series = new TextField(4);
	private final NumberField number = new NumberField(8);
	private final NumberField client;
	private final TextField clientName = new TextField(40);
	private final DateField date = new DateField();
	final CheckBox post = new CheckBox("Contabilizar");
	/**
	 * These posting fields are package-visible and are wired by CollectionsRunAction.bindPosting.
	 */
	final TextField concept = new NumberField(3), conceptName = new TextField(30), counterpart, counterpartName = new TextField(30);
	private final ColumnSet collections;

	ClientPaymentsPanel(ClientPaymentsModule module) {
		super(module);
		this.module = module;
		// The code widths depend on the module configuration, so these fields are built here
		// rather than where they are declared.
		bank = new NumberField(module.config.getAdjustedLevel());
		client = new NumberField(module.config.getAdjustedLevel());
		counterpart = new TextField(module.config.getAccountLength());
		type.addItem("Cheque", "C");
		type.addItem("Pagaré", "P");
		Record cheque = getRecord();
		cheque.put("TIPO", type);
		cheque.put("BANCO", bank);
		cheque.put("SERIE", series);
		cheque.put("NUMERO", number);
		cheque.put("CONCOD", client);
		cheque.put("FECHA", date);
		CollectionsRunAction.bindPosting(this, post, concept, conceptName, counterpart, counterpartName);
		addLookup("TIPO,CODIGO", BankLookup.contact("BANCOS", bank, bankName), "CONTACTOS", "Banco");
		// The constant TIPO 'C' restricts the client lookup to client contacts in CONTACTOS.
		Record contact = new Record();
		contact.put("TIPO", new ConstantValue("C"));
		contact.put("CODIGO", client);
		contact.put("NOMBREF", clientName);
		addLookup("TIPO,CODIGO", contact, "CONTACTOS", "Cliente");
		// Rejects a number already present in TALONARIO for the same type, bank and series, using
		// the values currently in the dialog record.
		addValidator(number, () -> {
			if (DbQueries.exists(getConnection(), "TALONARIO", "TIPO,BANCO,SERIE,NUMERO", cheque))
				throw new ValidationException("Ya existe el cheque o pagaré " + number.getObject() + ".");
		});
		setRequired("BANCO", "Banco");
		setRequired("NUMERO", "Número");
		setRequired("CONCOD", "Cliente");
		// CLIENTE is hidden, but performAction reads it from each selected row to pass to
		// COBROS_REALIZAR.
		collections = new ColumnSet(8, getConnection(), "COBROS", "CODIGO", 0, true);
		collections.addDateColumn("FECHAVEN", "Vencimiento", "CLIENTE,FECHAVEN,CODIGO");
		collections.addTextColumn("DOCUMENTO", "Documento", 20);
		collections.addNumberColumn("IMPORTE", "Importe", 9, 2);
		collections.addHiddenColumn("CLIENTE");
		collections.build();
		// The list is refiltered on every check of the client field, and returning true never
		// blocks the field.
		client.addFocusCheck(report -> {
			collections.setFilter("SITUACION='0'");
			Record filter = new Record();
			filter.put("CLIENTE", client.getObject());
			collections.applyFilter(filter, false);
			return true;
		});
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Tipo:", type);
		form.addRow("Banco:", bank, bankName);
		form.addRow("Serie:", series);
		form.addInline(" Número:", number);
		form.addRow("Cliente:", client, clientName);
		form.addRow("Fecha de emisión:", date);
		form.addRow("", post);
		form.addRow("Concepto:", concept, conceptName);
		form.addRow("Contrapartida:", counterpart, counterpartName);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(collections, BorderLayout.SOUTH);
		setInitialFields(type);
	}

	@Override
	public boolean canSave() {
		// Without this check the action would issue a cheque for zero with no linked collections.
		if (collections.hasSelection())
			return true;
		showError(new ValidationException("Elija los cobros que se pagan."));
		return false;
	}

	/** Emite el cheque al cliente por el total de los cobros elegidos, los vincula a él y los realiza con su banco y fecha. */
	@Override
	public void performAction() throws IOException, SQLException {
		// With chosen amounts 100.00 and 50.50, the cheque is issued for 150.50.
		ArrayList<Record> chosen = collections.getSelectedRecords();
		XArray paid = new XArray();
		BigDecimal total = BigDecimal.ZERO;
		for (Record row : chosen)
			total = total.add(row.getDecimal("IMPORTE"));
		// A null series becomes an empty string. A missing date becomes a new XDate(), used as
		// both the issue date and the due date.
		Object serie = series.getObject() == null ? "" : series.getObject(), issued = date.getObject() == null ? new XDate() : date.getObject();
		// The values follow the INSERT placeholders, with CONTIP fixed to 'C' in the SQL. The
		// first four values form the cheque key that is reused for each COBROSTAL link.
		Object[] cheque = {type.getObject(), bank.getObject(), serie, number.getObject(), issued, issued, client.getObject(), total};
		PanelBase.runInTransaction(getConnection(), () -> {
			try (PreparedStatement issue = getConnection().prepareStatement(
				"INSERT INTO TALONARIO (TIPO,BANCO,SERIE,NUMERO,FECHA,FECHAVEN,CONTIP,CONCOD,IMPORTE) VALUES (?,?,?,?,?,?,'C',?,?)")) {
				for (int i = 0; i < cheque.length; i++)
					issue.setObject(i + 1, cheque[i]);
				issue.executeUpdate();
			}
			try (PreparedStatement link = getConnection().prepareStatement(
				"INSERT INTO COBROSTAL (TIPO,BANCO,SERIE,NUMERO,COBRO) VALUES (?,?,?,?,?)")) {
				for (Record row : chosen) {
					for (int i = 0; i < 4; i++)
						link.setObject(i + 1, cheque[i]);
					link.setObject(5, row.get("CODIGO"));
					link.executeUpdate();
					// Each entry holds (code, client, amount) and becomes the seventh argument of
					// COBROS_REALIZAR.
					paid.add(XArray.valueOf(row.get("CODIGO"), row.get("CLIENTE"), row.get("IMPORTE")));
				}
			}
			// The collections are realized by bank ("B") with the cheque's bank on its issue date.
			// post, concept and counterpart decide whether and how they are posted.
			try (PreparedStatement call = getConnection().prepareStatement("CALL COBROS_REALIZAR (?,?,?,?,?,?,?)")) {
				call.setObject(1, "B");
				call.setObject(2, bank.getObject());
				call.setObject(3, issued);
				call.setObject(4, post.isSelected());
				call.setObject(5, concept.getObject());
				call.setObject(6, counterpart.getObject());
				call.setObject(7, paid);
				call.execute();
			}
		});
		// Rereads the list with its current filter after the transaction.
		collections.reload();
	}
}
