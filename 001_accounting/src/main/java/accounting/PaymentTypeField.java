/*
 * Bank code field for a payment; setValue also updates the owning panel's type label, showing Caja
 * for a null value and Banco otherwise.
 */
package accounting;

@SuppressWarnings("serial")
class PaymentTypeField extends CodeField {
	
	final SuppliedVatWindow host;
	final PaymentsIvaPanel owner;

	PaymentTypeField(PaymentsIvaPanel pi, int len, SuppliedVatWindow app) {
		super(len);
		host = app;
		owner = pi;
	}

	@Override
	public void setValue(Object object) {
		super.setValue(object);
		if (object == null) {
			owner.typeLabel.setText("Caja");
		}
		else {
			owner.typeLabel.setText("Banco");
		}
	}
}
