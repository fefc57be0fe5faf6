package accounting;

import java.math.BigDecimal;

/**
 * Proveedores: su contacto (ContactsForm.Editor) con los datos de PROVEEDORES: moneda, forma de pago y sus datos,
 * retención (porcentaje, tipo y cuenta), cuenta de contrapartida, si las facturas llevan IVA, criterio de caja (RECC),
 * descripción de las operaciones para el SII y la cuenta bancaria a la que se le paga.
 */
public class SuppliersForm extends BaseFrame {

	public SuppliersForm(AppContext context, AccountingParams params) {
		super(context);
		setResizable(true);
		addFields(new ContactsForm.Editor(this, params, "PROVEEDORES", "Proveedores"), params);
		setTitle("Proveedores");
	}

	/** Los datos de PROVEEDORES, que ACREEDORES tiene iguales. */
	static void addFields(ContactsForm.Editor editor, AccountingParams params) {
		NumberField currency = new NumberField(2), payment = new NumberField(2), retentionType = new NumberField(2);
		TextField currencyName = new TextField(30), paymentName = new TextField(30), retentionName = new TextField(30),
			paymentData1 = new TextField(40), paymentData2 = new TextField(40), counterpart = CustomersForm.account(params),
			retentionAccount = CustomersForm.account(params), iban = new TextField(34, true), bic = new TextField(11, true);
		DecimalField retention = new DecimalField(3, 2);
		CheckBox vat = new CheckBox("Con IVA"), cashBasis = new CheckBox("Criterio de caja (RECC)");
		TextArea description = new TextArea(2, 50);
		editor.addPartner("MONEDA", currency, 1);
		editor.addPartner("FORMAPAGO", payment, null);
		editor.addPartner("DFPAGO1", paymentData1, null);
		editor.addPartner("DFPAGO2", paymentData2, null);
		editor.addPartner("RETENCION", retention, BigDecimal.ZERO);
		editor.addPartner("TIPORET", retentionType, null);
		editor.addPartner("RETCUENTA", retentionAccount, null);
		editor.addPartner("CONTRAP", counterpart, null);
		editor.addPartner("IVA", vat, true);
		editor.addPartner("RECC", cashBasis, false);
		editor.addPartner("SIIDESCRIP", description, null);
		editor.addPartner("CTAIBAN", iban, null);
		editor.addPartner("CTABIC", bic, null);
		editor.setRequired(currency, "Moneda");
		editor.addCodeLookup(currency, currencyName, "MONEDAS", "Moneda");
		editor.addCodeLookup(payment, paymentName, "FORMASPAGO", "Forma de pago");
		editor.addCodeLookup(retentionType, retentionName, "TIPOSRET", "Tipo de retención");
		editor.linkTable(counterpart, "CUENTAS", "Cuenta");
		editor.linkTable(retentionAccount, "CUENTAS", "Cuenta");
		FormPanel2 form = editor.partnerForm;
		form.addRow("Moneda:", currency, currencyName);
		form.addRow("Forma de pago:", payment, paymentName);
		form.addRow("Datos de pago:", paymentData1);
		form.addRow("", paymentData2);
		form.addRow("Cuenta bancaria:", iban, " BIC:", bic);
		form.addRow("Retención (%):", retention, " Tipo:", retentionType, retentionName);
		form.addRow("Cuenta de retenciones:", retentionAccount, " Contrapartida:", counterpart);
		form.addRow("", vat, cashBasis);
		form.addRow("Descripción SII:", description);
	}
}
