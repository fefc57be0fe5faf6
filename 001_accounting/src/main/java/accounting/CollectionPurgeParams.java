/*
 * Filter panel holding the year and the remittances checkbox that CollectionPurge reads. The
 * checkbox starts ticked and sits below the year field.
 */
package accounting;

class CollectionPurgeParams extends FilterPanel {

	NumberField year = createYearField();
	CheckBox remittancesCheck = new CheckBox("Remesas");

	final CollectionPurge owner;

	CollectionPurgeParams(CollectionPurge owner) {
		super(owner);
		this.owner = owner;
		// Valores por defecto
		setDefaultValue(remittancesCheck, true);
		// Selección de registros
		layoutFor(year)
			.addField("", remittancesCheck);
	}

}
