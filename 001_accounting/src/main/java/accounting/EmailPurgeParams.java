/*
 * Parameter panel whose only field is the year, laid out as its sole row.
 */
package accounting;

class EmailPurgeParams extends FilterPanel {

	NumberField year = createYearField();

	final EmailPurge2 owner;

	EmailPurgeParams(EmailPurge2 owner) {
		super(owner);
		this.owner = owner;
		// Selección de registros
		layoutFor(year);
	}

}
