/*
 * Panel where the user picks a year, a subject type (supplier or creditor) and a subject code. The
 * type, code and name fields are grouped in one Record, so lookups against CONTACTOS can use type
 * and code together and fill in the name.
 */
package accounting;

class SuppliedVatPurgeParams extends FilterPanel {

	NumberField year = createYearField();
	ComboField subjectType = new ComboField(false);
	TextField subject;
	private TextField subjectName;

	final SuppliedVatPurge owner;
	
	SuppliedVatPurgeParams(SuppliedVatPurge owner) {
		super(owner);
		this.owner = owner;
		// Campos
		subject = new NumberField(owner.accounting.getAdjustedLevel());
		subjectName = new TextField(40);
		// Búsquedas de contactos
		initContactFields();
		// Selección de registros
		buildLayout();
	}
	
	private void initContactFields() {
		// Clearing first means the combo holds only the two options added here.
		subjectType.clear();
		subjectType.addOption("Proveedor", "P");
		subjectType.addOption("Acreedor", "A");
		Record record = new Record();
		record.put("TIPO", subjectType);
		record.put("CODIGO", subject);
		record.put("NOMBREF", subjectName);
		// The contact lookup is keyed on both TIPO and CODIGO, taken from the same record that the
		// code lookup below uses.
		addContactLookup("TIPO,CODIGO", record, "CONTACTOS", "Sujeto pasivo");
		addCodeLookup("CODIGO", record, "ContactosPorTipo", true);
	}

	private void buildLayout() {
		FormPanel2 layout = layoutFor(year);
		layout.setColumns(4);
		layout.addField("Tipo de sujeto:", subjectType);
		layout.addFieldsOnRow("Sujeto pasivo:", subject, subjectName);
	}

}
