/*
 * Edits one FORMASPAGO row: the code and name pair set up by the base panel, a required effect
 * type chosen from five coded options with 1 as the default, and free-text notes.
 */
package accounting;

/** Editor de las formas de pago (FORMASPAGO): código, nombre, tipo de efecto y observaciones. */
class PaymentMethodDetailForm extends PanelBaseAlt {
	private final NumberField code = new NumberField(2, false);
	private final TextField name = new TextField(30);
	private final ComboField type = new ComboField(false);
	private final TextArea notes = new TextArea(3, 40);

	PaymentMethodDetailForm(PaymentMethodsForm owner) {
		super(owner, "FORMASPAGO", "Formas de pago");
		// The stored values 1 to 5 are the same codes that PaymentMethodTypesForm accepts for
		// FORMASPAGOT.
		type.addItem("Giro", 1);
		type.addItem("Recibo", 2);
		type.addItem("Reposición", 3);
		type.addItem("Pagaré", 4);
		type.addItem("Contado", 5);
		FormPanel2 form = addCodeAndName(code, name, notes);
		getRecord().bind("TIPO", type);
		getRecord().bind("OBSERV", notes);
		setRequired(type, "Tipo");
		setDefault(type, 1);
		form.addRow("Tipo:", type);
		form.addRow("Observaciones:");
	}
}
