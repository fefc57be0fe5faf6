package accounting;

/** Ratio en hoja de cálculo (CALL INFORME_RATIOS (ratio, desde, hasta)): las filas de INF_RATIOS en un CSV. */
public class RatiosDocument extends SumsAndBalancesDocument {

	public RatiosDocument() {
		super(new RatioBalanceReport(), "ratios");
	}
}
