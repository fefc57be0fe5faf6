/*
 * Edits a payment order and its list of payments. The order panel owns the header fields. The
 * payments Browser is a detail of that panel, keyed by ORDEN,PAGO, and a lookup on PAGOS fills a
 * separate record with each payment's due date, contact, amount and SITUACION. The pending-only
 * checks for adding and removing lines read that looked-up SITUACION. Deleting an order, and the
 * menu actions, go to server procedures rather than plain row edits.
 */
package accounting;

import java.awt.BorderLayout;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Órdenes de pago (ORDENESPAGO): la orden (banco, fecha y fecha de cargo) y sus pagos pendientes (PAGOSORDEN). Se borra
 * con ORDENESPAGO_DELETE; el botón de menú la realiza (proceso ORDENESPAGO) o escribe su archivo de transferencias
 * (OrdenesPagoDisco).
 */
public class PaymentOrdersForm extends BaseFrame {

	public PaymentOrdersForm(AppContext app, AccountingParams session) {
		super(app);
		setResizable(true);
		// The bank code width follows the session's adjusted level, as it does for the contact
		// below.
		NumberField code = new NumberField(6), bank = new NumberField(session.getAdjustedLevel()), entry = new NumberField(6);
		TextField bankName = new TextField(30);
		DateField date = new DateField(), chargeDate = new DateField();
		PanelBaseAlt order = new PanelBaseAlt(this, "ORDENESPAGO", "Órdenes de pago") {
			@Override
			public void deleteRecord() throws SQLException {
				// Deleting through ORDENESPAGO_DELETE lets the server set the paid payments back
				// to pending, remove the entry and drop the PAGOSORDEN links, instead of deleting
				// only the header row.
				DirectDebitsForm.update(getConnection(), "CALL ORDENESPAGO_DELETE (?)", getOriginal().get("CODIGO"));
			}

			@Override
			public void extraAction() {
				// An unsaved order has no original record to hand to a process.
				if (isNew())
					return;
				PopupMenu menu = new PopupMenu(getParentWindow(), getTitle());
				menu.addItem("Realizar la orden de pago", "ORDENESPAGO");
				menu.addItem("Archivo de transferencias", "OrdenesPagoDisco");
				// The chosen value is the process name string; it is null when the menu is
				// dismissed, and then nothing runs.
				Object process = menu.choose();
				if (process != null)
					getParentWindow().getProcess((String) process).configure(getOriginal());
			}
		};
		Record rec = order.getRecord();
		rec.put("CODIGO", code);
		rec.put("FECHA", date);
		rec.put("BANCO", bank);
		rec.put("FCARGO", chargeDate);
		// ASIENTO is display-only; posting the order is what fills it.
		rec.put("ASIENTO", entry);
		order.setKeyFields("CODIGO");
		order.setRequired(code, "Código");
		order.setRequired(date, "Fecha");
		order.setRequired(bank, "Banco");
		order.setRequired(chargeDate, "Fecha de cargo");
		order.setDefault(date, XDate.CURRENT);
		order.setDefault(chargeDate, XDate.CURRENT);
		BankLookup.attach(order, bank, bankName, "BANCOS", "Banco");
		bankName.setEnabled(false);
		entry.setEnabled(false);
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Orden:", code);
		form.addInline("  Fecha:", date);
		form.addRow("Banco:", bank, bankName);
		form.addRow("Fecha de cargo:", chargeDate);
		form.addInline("  Asiento:", entry);
		order.getPanel().add(form, BorderLayout.NORTH);

		NumberField payment = new NumberField(6), contact = new NumberField(session.getAdjustedLevel());
		DateField dueDate = new DateField();
		ComboField contactType = new ComboField(false);
		contactType.addItem("Proveedor", "P");
		contactType.addItem("Acreedor", "A");
		AmountField amount = new AmountField(9, 2, true);
		// Receives the PAGOS columns through the lookup below and shares its widgets with the line
		// record.
		Record paid = new Record();
		Browser payments = new Browser(this, "PAGOSORDEN", "Pagos de la orden") {
			@Override
			public void delete() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException,
				java.io.UnsupportedEncodingException, java.net.SocketException, SQLException {
				// Checks the looked-up payment's situation; once the order is realised its
				// payments are "2", so its lines cannot be removed.
				if (!"0".equals(paid.get("SITUACION")))
					throw new ValidationException("La orden de pago está realizada: no se pueden quitar sus pagos.");
				super.delete();
			}
		};
		Record link = payments.getRecord();
		// ORDEN has no widget of its own.
		link.addField("ORDEN");
		link.put("PAGO", payment);
		link.put("FECHAVEN", dueDate);
		link.put("CONTIP", contactType);
		link.put("CONCOD", contact);
		payments.setKeyFields("ORDEN,PAGO");
		// Ties the payment lines to the current order.
		payments.setMaster(order);
		payments.setRequired(payment, "Pago");
		paid.put("CODIGO", payment);
		paid.put("FECHAVEN", dueDate);
		paid.put("CONTIP", contactType);
		paid.put("CONCOD", contact);
		paid.put("IMPORTE", amount);
		// SITUACION has no widget; it is kept only for the two pending checks.
		paid.addField("SITUACION");
		payments.addLookup("CODIGO", paid, "PAGOS", "Pago");
		payments.addValidation(() -> {
			// Applies only to new lines, so an existing line still saves after its payment has
			// been paid.
			if (payments.isNew() && !"0".equals(paid.get("SITUACION")))
				throw new ValidationException("Sólo se pueden añadir a la orden pagos pendientes.");
		});
		// These fields only show what the PAGOS lookup brings back.
		for (javax.swing.JComponent c : new javax.swing.JComponent[] { dueDate, contactType, contact, amount })
			c.setEnabled(false);
		ColumnSet list = payments.createColumns(8);
		list.addNumberColumn("PAGO", "Pago", 6, "ORDEN,PAGO");
		// The sort key groups the order's lines by due date and then by contact.
		list.addDateColumn("FECHAVEN", "Vencimiento", "ORDEN,FECHAVEN,CONTIP,CONCOD,PAGO");
		list.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS");
		list.addJoinedColumn("CONTACTOS.NOMBREF", "Proveedor o acreedor", 30);
		list.addJoin("PAGO", "CODIGO", "PAGOS");
		list.addTextColumn("PAGOS.DOCUMENTO", "Documento", 15);
		list.addNumberColumn("PAGOS.IMPORTE", "Importe", 9, 2);
		FormPanel2 line = new FormPanel2();
		line.addRow("Pago:", payment);
		line.addInline("  Vencimiento:", dueDate);
		line.addInline("  Importe:", amount);
		line.addInline("  Sujeto:", contactType, contact);
		payments.getPanel().add(line, BorderLayout.SOUTH);
		order.getPanel().add(payments.getPanel(), BorderLayout.CENTER);
		// Sets the focus order over the order header fields.
		setFocusComponents(code, date, bank);
	}

	public static ListDefinition list(AppContext app, AccountingParams session) {
		// The order browse list: code, date, bank and charge date, each with its own sort key.
		ListDefinition list = new ListDefinition(app, "Órdenes de pago", "ORDENESPAGO", "CODIGO");
		list.addNumberColumn("CODIGO", "Orden", 6, "CODIGO");
		list.addDateColumn("FECHA", "Fecha", "CODIGO");
		list.addNumberColumn("BANCO", "Banco", session.getAdjustedLevel(), "BANCO,CODIGO");
		list.addDateColumn("FCARGO", "Cargo", "CODIGO");
		return list;
	}
}
