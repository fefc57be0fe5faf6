/*
 * Edits PAGOS rows through an inner Editor panel, which binds every column, looks up the contact,
 * bank and payment method, and saves through the server form FRM_PAGOS. The situation and payment
 * date cannot be edited here; the extra action changes them instead. It splits a pending payment
 * or returns a paid one to pending. Each of these runs one stored-procedure call inside
 * reloadAfter, which wraps the work in a transaction and then re-reads the payment.
 */
package accounting;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JScrollPane;

import lib.util.ThrowingRunnable;

/**
 * Pagos (PAGOS) a proveedores y acreedores, guardados por el formulario del servidor FRM_PAGOS (Payment). El botón de
 * menú fracciona un pago pendiente (PAGO_FRACCIONAR) o devuelve a pendiente uno pagado (PAGOS_A_PENDIENTE).
 */
public class PaymentsForm extends BaseFrame {

	public PaymentsForm(AppContext app, AccountingParams session) {
		super(app);
		setResizable(true);
		// The Editor is built for its effect on the frame; no reference to it is kept.
		new Editor(session);
	}

	public static ListDefinition list(AppContext app, AccountingParams session) {
		ListDefinition list = new ListDefinition(app, "Pagos", "PAGOS", "CODIGO");
		list.addNumberColumn("CODIGO", "Código", 6, "CODIGO");
		// Sorting by situation first groups pending, issued and paid payments.
		list.addDateColumn("FECHAVEN", "Vencimiento", "SITUACION,FECHAVEN,CODIGO");
		list.addCharColumn("CONTIP", "T", 1, "CONTIP,CONCOD,FECHAVEN,CODIGO");
		list.addNumberColumn("CONCOD", "Sujeto", session.getAdjustedLevel(), "CONTIP,CONCOD,FECHAVEN,CODIGO");
		list.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
		list.getColumns().addJoinedColumn("CONTACTOS.NOMBREF", "Nombre", 30);
		list.addTextColumn("DOCUMENTO", "Documento", 20);
		list.addCharColumn("SITUACION", "S", 1, "SITUACION,FECHAVEN,CODIGO");
		list.getColumns().addNumberColumn("IMPORTE", "Importe", 9, 2);
		return list;
	}

	/**
	 * Holds the widgets as fields so that extraAction and split can read the saved record and
	 * reach the connection.
	 */
	private class Editor extends PanelBaseAlt {
		private final NumberField code = new NumberField(6);
		private final ComboField contactType = new ComboField(false);
		/**
		 * The contact and bank widths depend on the session, so these two fields are created in
		 * the constructor.
		 */
		private final NumberField contact;
		private final TextField contactName = new TextField(35);
		private final DateField dueDate = new DateField();
		private final DateField documentDate = new DateField();
		private final TextField document = new TextField(20);
		private final AmountField amount = new AmountField(9, 2, true);
		private final NumberField paymentMethod = new NumberField(2);
		private final TextField paymentMethodName = new TextField(30);
		private final NumberField bank;
		private final TextField bankName = new TextField(35);
		private final ComboField situation = new ComboField(false);
		private final DateField paymentDate = new DateField();
		private final TextArea notes = new TextArea(3, 50);

		Editor(AccountingParams session) {
			super(PaymentsForm.this, "PAGOS", "Pagos");
			contact = new NumberField(session.getAdjustedLevel());
			bank = new NumberField(session.getAdjustedLevel());
			contactType.addItem("Proveedor", "P");
			contactType.addItem("Acreedor", "A");
			// These codes are the ones the payment processes write: "1" when issued with a cheque
			// or promissory note, "2" when paid.
			situation.addItem("Pendiente", "0");
			situation.addItem("Emitido", "1");
			situation.addItem("Pagado", "2");
			Record rec = getRecord();
			rec.put("CODIGO", code);
			rec.put("CONTIP", contactType);
			rec.put("CONCOD", contact);
			rec.put("FECHAVEN", dueDate);
			rec.put("FECHADOC", documentDate);
			rec.put("DOCUMENTO", document);
			rec.put("IMPORTE", amount);
			rec.put("FORMAPAGO", paymentMethod);
			rec.put("BANCO", bank);
			rec.put("SITUACION", situation);
			rec.put("FECHAPAG", paymentDate);
			rec.put("OBSERV", notes);
			setKeyFields("CODIGO");
			setSortFields("FECHAVEN,CODIGO");
			setFormName("FRM_PAGOS");
			setFilterable(true);
			Record person = new Record();
			person.put("TIPO", contactType);
			person.put("CODIGO", contact);
			person.put("NOMBREF", contactName);
			// The lookup on TIPO,CODIGO fills the contact name from CONTACTOS.
			addLookup("TIPO,CODIGO", person, "CONTACTOS", "Proveedor o acreedor");
			BankLookup.attach(this, bank, bankName, "BANCOS", "Banco");
			addCodeLookup(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de pago");
			setRequired(contact, "Proveedor o acreedor");
			setRequired(dueDate, "Vencimiento");
			setRequired(amount, "Importe");
			setDefault(contactType, "P");
			setDefault(situation, "0");
			// The situation and payment date change only through the server processes, never by
			// direct edit.
			for (java.awt.Component c : new java.awt.Component[] { code, contactName, paymentMethodName, bankName, situation, paymentDate })
				setFieldEnabled(c, false);
			FormPanel2 form = new FormPanel2();
			form.setBorder(new SectionBorder());
			form.addRow("Código:", code);
			form.addInline("  Situación:", situation, paymentDate);
			form.addRow("Tipo de sujeto:", contactType);
			form.addRow("Sujeto:", contact, contactName);
			form.addRow("Vencimiento:", dueDate);
			form.addInline("  Importe:", amount);
			form.addRow("Documento:", document);
			form.addInline("  Fecha:", documentDate);
			form.addRow("Forma de pago:", paymentMethod, paymentMethodName);
			form.addRow("Banco:", bank, bankName);
			form.addRow("Observaciones:");
			getPanel().add(form, BorderLayout.NORTH);
			getPanel().add(new JScrollPane(notes), BorderLayout.CENTER);
			setFocusComponents(contactType, contact, dueDate);
		}

		/** Fracciona el pago pendiente o devuelve a pendiente el pagado. */
		@Override
		public void extraAction() {
			if (isNew())
				return;
			Object payment = getOriginal().get("CODIGO");
			// The choice uses the saved situation, not the edited one; an issued payment ("1")
			// gets no action.
			if ("0".equals(getOriginal().get("SITUACION")))
				split(payment);
			else if ("2".equals(getOriginal().get("SITUACION")) && Dialogs.confirm(getParentWindow(), getTitle(),
				"¿Desea pasar el pago a pendiente?", "Sí", "No", Dialogs.QUESTION))
				reloadAfter(() -> call("CALL PAGOS_A_PENDIENTE (?)", payment));
		}

		private void split(Object payment) {
			NumberField parts = new NumberField(2), days = new NumberField(3);
			DialogBase dialog = new DialogBase(getParentWindow(), "Fraccionar pago") {
				@Override
				public void execute() throws SQLException {
					// PAGO_FRACCIONAR rejects fewer than two parts and any payment that is not
					// pending.
					call("CALL PAGO_FRACCIONAR (?,?,?)", payment, parts.getObject(), days.getObject());
				}
			};
			dialog.getRecord().put("PLAZOS", parts);
			dialog.getRecord().put("DIAS", days);
			dialog.setRequired(parts, "Plazos");
			dialog.setRequired(days, "Días entre vencimientos");
			// With the defaults, 100.01 due 1 March stays at 50.00 and a new payment of 50.01
			// falls due on 31 March; the last part takes the leftover cents.
			dialog.setDefault(parts, 2);
			dialog.setDefault(days, 30);
			FormPanel2 form = new FormPanel2();
			form.setBorder(new SectionBorder());
			form.addRow("Plazos:", parts);
			form.addRow("Días entre vencimientos:", days);
			dialog.getContentPane().add(form);
			// Opening the dialog is passed in as the transaction's work, and the payment is
			// reloaded only after it returns without error.
			reloadAfter(dialog::open);
		}

		private void call(String sql, Object... args) throws SQLException {
			// CALL statements run through executeUpdate, and the statement is closed whether or
			// not the call fails.
			try (PreparedStatement st = getConnection().prepareStatement(sql)) {
				for (int i = 0; i < args.length; i++)
					st.setObject(i + 1, args[i]);
				st.executeUpdate();
			}
		}

		/** Hace el trabajo en una transacción y vuelve a leer el pago. */
		private void reloadAfter(ThrowingRunnable work) {
			try {
				runInTransaction(work);
				// Re-reading shows the new amount or situation; if the work throws, load is
				// skipped and the error is shown.
				load();
			}
			catch (Exception ex) {
				owner.showError(ex);
			}
		}
	}
}
