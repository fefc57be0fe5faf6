/*
 * Shows the payments of the current supported-VAT entry as a read-only detail under the window's
 * ivaForm master, keyed by year, series, number and payment code. A lookup on the payment code
 * fills the payment date and bank from PAGOS, and the bank name comes from BANCOS. The list joins
 * PAGOS and FORMASPAGO to show due date, document, status, payment method and amount.
 */
package accounting;

import java.util.function.Function;

import javax.swing.JComponent;

@SuppressWarnings("serial")
class PaymentsIvaPanel extends DetailForm {
	
	private TextField paymentDate = new DateField();
	TextField typeLabel = new TextField(5);
	private TextField bank = new TextField(37);
	private TextField bankField;
	final SuppliedVatWindow host;
	
	PaymentsIvaPanel(SuppliedVatWindow app) {
		super(app, "PAGOSIVA", "Pagos");

		host = app;
		setLinked(true);
		// The field length follows the configured adjusted level, and the field updates typeLabel
		// whenever its value is set.
		bankField = new PaymentTypeField(this, app.config.getAdjustedLevel(), app);

		FieldMap dn = getFieldMap();
		dn.addKey("ANYO");
		dn.addKey("SERIE");
		dn.addKey("NUMERO");
		dn.addKey("PAGO");
		setKey("ANYO,SERIE,NUMERO,PAGO");

		setMaster(app.ivaForm);

		FieldMap dq = new FieldMap();
		dq.put("CODIGO", getFieldMap().getField("PAGO"));
		dq.put("FECHAPAG", paymentDate);
		dq.put("BANCO", bankField);
		addLookup("CODIGO", dq, "PAGOS");
		Forms.linkName(this, bankField, bank, "BANCOS");

		setFieldEnabled(typeLabel, false);
		setInsertable(false);
		setPrintable(false);
		setEditable(false);
		setDeletable(false);

		ListConfig config = buildList();
		config.join("PAGO", "CODIGO", "PAGOS");
		config.addSortColumn("PAGOS.FECHAVEN", "Vencimiento", "ANYO,SERIE,NUMERO,PAGO");
		config.addTextColumn("PAGOS.DOCUMENTO", "Documento", 20);
		config.addHiddenField("PAGOS.SITUACION");
		// Status codes 0, 1 and 2 map to Pendiente, Emitido and Pagado; any other code shows
		// question marks.
		config.addComputedColumn("Situación", 9, (Function<FieldMap, Object>) fields -> {
			switch ( fields.getCode("PAGOS.SITUACION") ) {
			case '0':
				return "Pendiente";
			case '1':
				return "Emitido";
			case '2':
				return "Pagado";
			default:
				return "?????????";
			}
		});
		config.addCodeColumn("PAGOS.FORMAPAGO", "", 2);
		config.join("PAGOS.FORMAPAGO", "CODIGO", "FORMASPAGO");
		config.addNameColumn("FORMASPAGO.NOMBRE", "Forma de pago", 22);
		config.addNumberColumn("PAGOS.IMPORTE", "Importe", 9, 2);
	}

	final JComponent buildPanel() {

		FormPanel gx = new FormPanel();
		gx.setBorder(new FormBorder());
		gx.startRow("Gestión:", typeLabel);
		gx.append(bankField);
		gx.append(bank);
		gx.addLabel("  Fecha pago:");
		gx.append(paymentDate);

		SplitPanel sp = new SplitPanel(true);
		sp.add(buildList(), 1);
		sp.add(gx);

		return sp;
	}

	@Override
	public void beforeDelete() {
		FieldMap dn = getFieldMap();
		// Removing an entry that has a payment code also deletes the matching PAGOS row by CODIGO;
		// nothing is deleted when PAGO is null.
		if (!dn.isNull("PAGO")) {
			dn = new FieldMap("CODIGO");
			dn.put("CODIGO", getFieldMap().getValue("PAGO"));
			getSession().deleteRows("PAGOS", dn);
		}
	}
}
