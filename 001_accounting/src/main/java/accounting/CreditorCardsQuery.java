package accounting;

/** CALL INF_FICHAS_ACREEDORES (desde, hasta): fichas de los acreedores (ver ContactCardsQuery). */
public class CreditorCardsQuery extends ContactCardsQuery {

	public CreditorCardsQuery() {
		super("ACREEDORES");
	}
}
