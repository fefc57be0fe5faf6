package accounting;

/** CALL INF_FICHAS_CLIENTES (desde, hasta): fichas de los clientes (ver ContactCardsQuery). */
public class CustomerCardsQuery extends ContactCardsQuery {

	public CustomerCardsQuery() {
		// The table name selects the contact type through PersonnelForm.typeOf.
		super("CLIENTES");
	}
}
