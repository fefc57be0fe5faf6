/*
 * Panel with a year field and two checkboxes, both ticked by default. The checkboxes are added
 * below the year on the layout that layoutFor returns.
 */
package accounting;

class PaymentsPurgeParams extends FilterPanel {

	NumberField year = createYearField();
	CheckBox chequesCheck = new CheckBox("Cheques y pagarés");
	CheckBox paymentOrdersCheck = new CheckBox("Órdenes de pago");

	final PaymentsPurge owner;

	PaymentsPurgeParams(PaymentsPurge owner) {
		super(owner);
		this.owner = owner;
		// Valores por defecto
		setDefaultValue(chequesCheck, true);
		setDefaultValue(paymentOrdersCheck, true);
		// Selección de registros
		FormPanel2 layout = layoutFor(year);
		// With an empty label, each checkbox shows only its own caption.
		layout.addField("", chequesCheck);
		layout.addField("", paymentOrdersCheck);
	}

}
