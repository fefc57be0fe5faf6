package accounting;

/** CALL INF_FICHAS_REPRESENTANTES (desde, hasta): fichas de los representantes (ver ContactCardsQuery). */
public class AgentCardsReport extends ContactCardsQuery {

	public AgentCardsReport() {
		super("REPRESENTANTES");
	}
}
