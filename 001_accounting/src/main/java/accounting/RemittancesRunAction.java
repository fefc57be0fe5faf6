/*
 * Gathers the settings for a remittance run in a dialog. It then collects the codes of the pending
 * collections that match the dialog record through CollectionsRunAction.pending. These codes go
 * with the date, type, collection date, bank and posting flag to CALL REMESAS_REALIZAR. Of the
 * rows returned, the first is shown as the remittance number and the last as its total, formatted
 * as money.
 */
package accounting;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

import lib.util.ConstantValue;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Realización de remesas: los cobros pendientes de un cliente o de todos, con vencimiento entre dos fechas, se
 * remesan al banco al cobro (con la fecha de cobro) o al descuento, y se contabilizan si se pide (CALL
 * REMESAS_REALIZAR, RemittanceJob, cuya primera fila es el número de la remesa y la última su total).
 */
public class RemittancesRunAction extends BaseAction {

	/**
	 * client and bank are declared as TextField but are created in the constructor as NumberField,
	 * with a width taken from params.getAdjustedLevel().
	 */
	final TextField client, clientName = new TextField(35), bank, bankName = new TextField(35);
	final DateField startDate = new DateField(), endDate = new DateField(), date = new DateField(), collectionDate = new DateField();
	final ComboField type = new ComboField(false);
	final CheckBox post = new CheckBox("Contabilizar");

	public RemittancesRunAction(AppContext app, AccountingParams params) {
		super(app, "Realización de remesas");
		client = new NumberField(params.getAdjustedLevel());
		bank = new NumberField(params.getAdjustedLevel());
		type.addItem("Al cobro", "C");
		type.addItem("Al descuento", "D");
		// The dialog is built last, because it binds the fields that are created above.
		new Dialog();
	}

	private class Dialog extends ActionDialog {

		Dialog() {
			super(RemittancesRunAction.this);
			Record record = getRecord();
			PendingCollectionsReport.bindClient(this, client, clientName);
			record.bind("FECHAINI", startDate);
			record.bind("FECHAFIN", endDate);
			record.bind("FECHA", date);
			record.bind("TIPO", type);
			record.bind("FECHACOBRO", collectionDate);
			record.bind("BANCO", bank);
			record.bind("CONTABILIZAR", post);
			Record contact = new Record();
			contact.put("TIPO", new ConstantValue("B"));
			contact.put("CODIGO", bank);
			contact.put("NOMBREF", bankName);
			// The lookup fills bankName from CONTACTOS, with TIPO fixed to "B" and CODIGO taken
			// from the bank field.
			addLookup("TIPO,CODIGO", contact, "CONTACTOS", "Banco");
			setRequired("FECHA", "Fecha de la remesa");
			setRequired("BANCO", "Banco");
			// The collection date is required only for type "C"; for "D" it may stay empty and is
			// passed as null.
			addValidator(collectionDate, () -> {
				if ("C".equals(type.getObject()) && collectionDate.getObject() == null)
					throw new ValidationException("Falta el dato: Fecha de cobro.");
			});
			setDefault(date, XDate.CURRENT);
			setDefault(type, "C");
			setDefault(post, true);
			FormPanel2 panel = new FormPanel2();
			panel.setBorder(new SectionBorder());
			panel.addRow("Cliente:", client, clientName);
			panel.addRow("Vencimiento desde:", startDate, " hasta:", endDate);
			panel.addRow("Fecha de la remesa:", date);
			panel.addRow("Tipo:", type, " Fecha de cobro:", collectionDate);
			panel.addRow("Banco:", bank, bankName);
			panel.addRow("", post);
			getContentPane().add(panel);
		}

		@Override
		public void performAction() throws IOException, SQLException {
			XArray codes = new XArray();
			// Each pending row is an XArray whose first element is the collection code; only the
			// codes are sent to the procedure.
			for (Object row : CollectionsRunAction.pending(getConnection(), getRecord()))
				codes.add(((XArray) row).get(0));
			List<Object> rows = CollectionsRunAction.call(getConnection(), "CALL REMESAS_REALIZAR (?,?,?,?,?,?)", date.getValue(), type.getObject(),
					collectionDate.getValue(), bank.getObject(), post.isSelected(), codes);
			close();
			// The total is read through toString into a BigDecimal, so the last row must print as
			// a number; for example, 1500.5 is shown with width 12 and 2 decimals.
			Dialogs.show(this, getTitle(), "Remesa " + rows.get(0) + " realizada por "
				+ new MoneyFormat(12, 2).format(new BigDecimal(rows.get(rows.size() - 1).toString())) + ".", "Aceptar", Dialogs.INFORMATION);
		}
	}
}
