package accounting;

class CollectionPurgeParams extends FilterPanel {

	NumberField filter = createNumberField();
	CheckBox remittancesCheck = new CheckBox("Remesas");

	final CollectionPurge owner;

	CollectionPurgeParams(CollectionPurge owner) {
		super(owner);
		this.owner = owner;
		// Valores por defecto
		setDefaultValue(remittancesCheck, true);
		// Selección de registros
		layoutFor(filter)
			.addField("", remittancesCheck);
	}

}
