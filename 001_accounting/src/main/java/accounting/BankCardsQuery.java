package accounting;

/** CALL INF_FICHAS_BANCOS (desde, hasta): fichas de los bancos (ver ContactCardsQuery). */
public class BankCardsQuery extends ContactCardsQuery {

	public BankCardsQuery() {
		super("BANCOS");
	}
}
