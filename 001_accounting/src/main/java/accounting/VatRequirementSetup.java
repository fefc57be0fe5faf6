/*
 * Binds ANYO and REGISTRO as the report parameters. The year defaults to the year of the session's
 * first period date, and the book defaults to issued invoices. A run is refused when no year is
 * given.
 */
package accounting;

/** Opciones del requerimiento de IVA: ejercicio y libro registro (facturas expedidas o recibidas); sale en Excel. */
class VatRequirementSetup extends JobFrame {
	final VatRequirementReport owner;
	private NumberField yearField = new NumberField(4);
	private ComboField registerField = new ComboField(false);

	VatRequirementSetup(VatRequirementReport owner) {
		super(owner);
		this.owner = owner;
		// The items have no codes, so REGISTRO's value is the label text itself.
		registerField.addItem("Facturas expedidas");
		registerField.addItem("Facturas recibidas");
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addRow("Ejercicio:", yearField);
		panel.addRow("Libro registro:", registerField);
		getContentPane().add(panel);

		Record pars = getParameters();
		pars.bind("ANYO", yearField);
		pars.bind("REGISTRO", registerField);
		setDefault(yearField, Integer.valueOf(owner.settings.periodDate(0).getAnyo()));
		// This default must match the item label exactly.
		setDefault(registerField, "Facturas expedidas");
		addValidator(() -> {
			if (yearField.getObject() == null)
				throw new ValidationException("Falta el dato: Ejercicio.");
		});
	}
}
