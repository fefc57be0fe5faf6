package accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/** Editor de las formas de pago (FORMASPAGO): código, nombre, tipo de efecto y observaciones. */
class PaymentMethodDetailForm extends PanelBaseAlt {
	private final NumberField code = new NumberField(2, false);
	private final TextField name = new TextField(30);
	private final ComboField type = new ComboField(false);
	private final TextArea notes = new TextArea(3, 40);

	PaymentMethodDetailForm(PaymentMethodsForm owner) {
		super(owner, "FORMASPAGO", "Formas de pago");
		type.addItem("Giro", 1);
		type.addItem("Recibo", 2);
		type.addItem("Reposición", 3);
		type.addItem("Pagaré", 4);
		type.addItem("Contado", 5);
		Record record = getRecord();
		record.bind("CODIGO", code);
		record.bind("NOMBRE", name);
		record.bind("TIPO", type);
		record.bind("OBSERV", notes);
		setKeyFields("CODIGO");
		addSearchFields("CODIGO,NOMBRE");
		setRequired(name, "Nombre");
		setRequired(type, "Tipo");
		setDefault(type, 1);
		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Código:", code);
		form.addRow("Nombre:", name);
		form.addRow("Tipo:", type);
		form.addRow("Observaciones:");
		owner.setFocusComponents(new JComponent[] {name});
		getPanel().add(form, BorderLayout.NORTH);
		getPanel().add(notes, BorderLayout.CENTER);
	}
}
