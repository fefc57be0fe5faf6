package accounting;

/** Balance en hoja de cálculo (CALL INFORME_BALANCE (balance, desde, hasta)): las filas de INF_BALANCE en un CSV. */
public class BalanceDocument extends SumsAndBalancesDocument {

	public BalanceDocument() {
		super(new BalanceLines(), "balance");
	}
}
