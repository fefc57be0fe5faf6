/*
 * Dialog for paying pending payments. Contact type, contact and a due-date limit filter the
 * pending payments shown in a selectable list. Bank, payment date, document kind with its series,
 * number and due date, and the posting options make up the call arguments. On confirm, the
 * selected rows and these values go to CALL PAGOS_REALIZAR inside a transaction. The list is then
 * reloaded.
 */
package accounting;

import java.awt.BorderLayout;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Realización de pagos: se eligen pagos pendientes (por proveedor o acreedor y vencimiento) y se dan por pagados por
 * el banco o por caja, o con un cheque o pagaré del banco que se emite por su total (PAGOS_REALIZAR, PaymentPosting),
 * con su asiento si se pide.
 */
public class PaymentsRunAction extends BaseAction {

	/**
	 * These fields are shared by the outer action and its inner Dialog, which fills, reads and
	 * validates them.
	 */
	final ComboField contactType = new ComboField(false);
	final NumberField contact, bank;
	final DateField dueDate = new DateField(), date = new DateField(), talonDueDate = new DateField();
	final ComboField talonType = new ComboField(false);
	final TextField series = new TextField(10);
	final NumberField number = new NumberField(8);
	final CheckBox posted = new CheckBox("Generar asiento");
	final NumberField concept = new NumberField(3);
	final TextField counterAccount;
	final ColumnSet payments;

	public PaymentsRunAction(AppContext app, AccountingParams session) {
		super(app, "Realización de pagos");
		// These fields depend on session settings, so they are built in the constructor rather
		// than where they are declared.
		contact = new NumberField(session.getAdjustedLevel());
		bank = new NumberField(session.getAdjustedLevel());
		counterAccount = new TextField(session.getAccountLength());
		payments = new ColumnSet(10, app.getConnection(), "PAGOS", "FECHAVEN,CODIGO", 0, true);
		new Dialog();
	}

	private class Dialog extends ActionDialog {

		Dialog() {
			super(PaymentsRunAction.this);
			contactType.addBlankItem();
			contactType.addItem("Proveedor", "P");
			contactType.addItem("Acreedor", "A");
			// The null value means no cheque or promissory note. performAction then sends null as
			// the seventh argument.
			talonType.addItem("Transferencia o caja", null);
			talonType.addItem("Cheque", "C");
			talonType.addItem("Pagaré", "P");
			TextField contactName = new TextField(30), bankName = new TextField(30), conceptName = new TextField(15),
				accountName = new TextField(30);
			Record rec = getRecord();
			rec.put("CONTIP", contactType);
			rec.put("CONCOD", contact);
			rec.put("FECHAVEN", dueDate);
			rec.put("BANCO", bank);
			rec.put("FECHA", date);
			rec.put("TIPO", talonType);
			rec.put("SERIE", series);
			rec.put("NUMERO", number);
			rec.put("FECHAVENT", talonDueDate);
			rec.put("ASIENTO", posted);
			rec.put("CONCEP", concept);
			rec.put("CONTRAP", counterAccount);
			Record person = new Record();
			person.put("TIPO", contactType);
			person.put("CODIGO", contact);
			person.put("NOMBREF", contactName);
			addLookup("TIPO,CODIGO", person, "CONTACTOS", "Proveedor o acreedor");
			BankLookup.addLookup(this, bank, bankName, "BANCOS", "Banco");
			addCodeLookup(concept, conceptName, "CONCONT", "Concepto");
			addCodeLookup(counterAccount, accountName, "CUENTAS", "Contrapartida");
			setRequired("FECHA", "Fecha de pago");
			setDefault(date, XDate.CURRENT);
			setDefault(posted, AccountingParams.hasAccountingModule());
			// With a cheque or promissory note chosen, bank, series and number are all required.
			// With "Transferencia o caja" no check applies.
			addValidator(number, () -> {
				if (talonType.getObject() != null && (bank.getObject() == null || series.getObject() == null || number.getObject() == null))
					throw new ValidationException("Indique el banco, la serie y el número del cheque o pagaré.");
			});
			payments.addDateColumn("FECHAVEN", "Vencimiento", "FECHAVEN,CODIGO");
			payments.addStringColumn("CONTIP", "T", 1);
			payments.addNumberColumn("CONCOD", "Sujeto", 6);
			payments.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
			payments.addLookupColumn("CONTACTOS.NOMBREF", "Nombre", 25);
			payments.addTextColumn("DOCUMENTO", "Documento", 15);
			payments.addDecimalColumn("IMPORTE", "Importe", 9, 2);
			payments.build();
			setExtraActionEnabled(true);

			FormPanel2 form = new FormPanel2();
			form.setBorder(new SectionBorder());
			form.addRow("Tipo de sujeto:", contactType);
			form.addRow("Sujeto:", contact, contactName);
			form.addRow("Vencimiento hasta:", dueDate);
			form.addRow("Banco (vacío, caja):", bank, bankName);
			form.addRow("Fecha de pago:", date);
			form.addRow("Documento:", talonType);
			form.addInline(" Serie:", series);
			form.addInline(" Número:", number);
			form.addInline(" Vencimiento:", talonDueDate);
			// The posting fields appear only with the accounting module. Otherwise posted keeps
			// its false default, and concept and counter account stay empty.
			if (AccountingParams.hasAccountingModule()) {
				form.addRow("", posted);
				form.addRow("Concepto:", concept, conceptName);
				form.addRow("Contrapartida:", counterAccount, accountName);
			}
			getContentPane().add(form, BorderLayout.CENTER);
			getContentPane().add(payments, BorderLayout.SOUTH);
			setInitialFields(contactType, contact, dueDate);
		}

		@Override
		public void reload() {
			super.reload();
			// Reloading the dialog also reruns the payments query, so the list always matches the
			// current filter fields.
			extraAction();
		}

		/** Lee los pagos pendientes del sujeto y vencimiento indicados. */
		@Override
		public void extraAction() {
			// The filter is SQL text built from the field values. For example, type P, contact 12
			// and a due date give SITUACION='0' AND CONTIP='P' AND CONCOD=12 AND
			// FECHAVEN<='<date>'. An empty field adds no condition, so only pending payments are
			// ever listed.
			StringBuilder filter = new StringBuilder("SITUACION='0'");
			if (contactType.getObject() != null)
				filter.append(" AND CONTIP='").append(contactType.getObject()).append("'");
			if (contact.getObject() != null)
				filter.append(" AND CONCOD=").append(contact.getObject());
			if (dueDate.getObject() != null)
				filter.append(" AND FECHAVEN<='").append(dueDate.getObject()).append("'");
			payments.setFilter(filter.toString());
			payments.reload();
		}

		@Override
		public boolean canSave() {
			// At least one payment must be selected before performAction runs.
			if (payments.hasSelection())
				return true;
			showError(new ValidationException("Elija los pagos que se realizan."));
			return false;
		}

		@Override
		public void performAction() throws IOException, SQLException {
			XArray chosen = new XArray();
			for (Record row : payments.getSelectedRecords())
				chosen.add(XArray.valueOf(row.get("CODIGO"), row.get("CONTIP"), row.get("CONCOD"), row.get("IMPORTE")));
			// The array's order matches the seven placeholders. The last element is null, or holds
			// kind, series, number and due date.
			Object[] args = { bank.getObject(), date.getObject(), posted.getObject(), concept.getObject(), counterAccount.getObject(), chosen,
				talonType.getObject() == null ? null : XArray.valueOf(talonType.getObject(), series.getObject(), number.getObject(),
					talonDueDate.getObject()) };
			PanelBase.runInTransaction(getConnection(), () -> {
				try (PreparedStatement st = getConnection().prepareStatement("CALL PAGOS_REALIZAR (?,?,?,?,?,?,?)")) {
					for (int i = 0; i < args.length; i++)
						st.setObject(i + 1, args[i]);
					st.executeUpdate();
				}
			});
			// After the call, payments it left no longer pending drop out of the reloaded list.
			extraAction();
		}
	}
}
