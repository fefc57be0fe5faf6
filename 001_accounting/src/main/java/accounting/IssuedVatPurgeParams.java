/*
 * Panel with a year field and a client code whose lookup fills a name field from CLIENTES.
 * IssuedVatPurge reads only the year and the client.
 */
package accounting;

class IssuedVatPurgeParams extends FilterPanel {

	NumberField year = createYearField();
	TextField client;
	private TextField clientName;

	final IssuedVatPurge owner;

	IssuedVatPurgeParams(IssuedVatPurge owner) {
		super(owner);
		this.owner = owner;
		// This can read owner.accounting because the owner's field initializer runs only after its
		// superclass constructor returns.
		client = new NumberField(owner.accounting.getAdjustedLevel());
		clientName = new TextField(40);
		BankLookup.addLookup(this, client, clientName, "CLIENTES", "Cliente");
		// Criterio de selección
		layoutFor(year)
			.addFieldsOnRow("Cliente:", client, clientName);
	}

}
