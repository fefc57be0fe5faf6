package accounting;

/**
 * Modelo 347: escribe en un archivo los declarados del año, de las facturas emitidas, recibidas o de ambas, con sus
 * importes anuales y trimestrales, que da CALL INF_IVA_347 (Vat347Report), como el proceso del modelo 340.
 */
public class Vat347Action extends Vat340Action {

	// Los crea addFields, que se llama al construir la clase base.
	NumberField yearField;
	ComboField typeField;
	CheckBox documentDateOption;

	public Vat347Action(AppContext app, AccountingParams session) {
		super(app, session, "Modelo 347", "INF_IVA_347");
	}

	@Override
	void addFields(ActionDialog dialog, FormPanel2 panel) {
		yearField = new NumberField(4);
		typeField = new ComboField(false);
		documentDateOption = new CheckBox("Por fecha de documento");
		typeField.addItem("Ventas y compras", null);
		typeField.addItem("Ventas (IVA repercutido)", "R");
		typeField.addItem("Compras (IVA soportado)", "S");
		dialog.getRecord().bind("ANYO", yearField);
		dialog.getRecord().bind("TIPOIVA", typeField);
		dialog.getRecord().bind("FECHADOC", documentDateOption);
		dialog.setRequired("ANYO", "Ejercicio");
		dialog.setDefault(yearField, session.periodDate(0).getAnyo());
		dialog.setDefault(documentDateOption, Boolean.FALSE);
		panel.addField("Ejercicio:", yearField);
		panel.addField("Operaciones:", typeField);
		panel.addField("", documentDateOption);
	}

	@Override
	Object[] arguments() {
		return new Object[] { yearField.getObject(), typeField.getObject(), documentDateOption.getObject() };
	}
}
