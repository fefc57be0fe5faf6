/*
 * Edits retention types stored in TIPOSRET through a panel record. The record binds code, name,
 * percentage, account and the 347-inclusion checkbox. The account field is validated against the
 * accounting parameters, and AccountPicker shows its description next to it. The static list()
 * method describes the TIPOSRET lookup used to pick a type elsewhere.
 */
package accounting;

import javax.swing.JComponent;

public class RetentionTypesWindow extends BaseFrame {

	private TextField codigo = new NumberField(2);
	private TextField nombre = new TextField(30);
	private TextField porcentaje = new AmountField(4, 2);
	private TextField cuenta;
	private TextField descripcionCuenta = new TextField(40);
	private CheckBox iva347 = new CheckBox("Incluir en liquidación 347");

	public static ListDefinition list(AppContext context) {
		return new ListDefinition(context, "Tipos de retención", "TIPOSRET", 2, 30);
	}

	public RetentionTypesWindow(AppContext context, AccountingParams table) {
		super(context);
		setFrameIcon(Icons.FRAME);
		// This field is created in the constructor, not at its declaration, because it needs the
		// accounting parameters passed in.
		cuenta = new ValidatedTextField(table);

		PanelBaseAlt panel = new PanelBaseAlt(this, "TIPOSRET", "Tipos de retención");
		Record rec = panel.getRecord();
		rec.bind("CODIGO", codigo);
		rec.bind("NOMBRE", nombre);
		rec.bind("PORCENT", porcentaje);
		rec.bind("CUENTA", cuenta);
		rec.bind("IVA347", iva347);

		panel.setKeyFields("CODIGO");
		panel.addSearchFields("CODIGO,NOMBRE");

		// The picker keeps descripcionCuenta in step with the account typed into cuenta.
		AccountPicker.attach(panel, cuenta, descripcionCuenta, "Cuenta");

		FormPanel2 form = new FormPanel2();
		form.addRow("Código:", codigo);
		form.addRow("Nombre:", nombre);
		form.addRow("Porcentaje:", porcentaje);
		form.addFieldPair("Cuenta:", cuenta, descripcionCuenta);
		form.addRow("", iva347);
		form.addIcon(Icons.HINT);

		setFocusComponents(new JComponent[] { iva347 });
		getContentPane().add(form);
	}

}
