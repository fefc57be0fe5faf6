package accounting;

/** Lista de documentos de facturas (las rectificadas por una factura), uno por línea. */
public class InvoiceListField extends TextArea {

	public InvoiceListField() {
		super(3, 40);
	}

	public void setValue(Object value) {
		setObject(value);
	}
}
