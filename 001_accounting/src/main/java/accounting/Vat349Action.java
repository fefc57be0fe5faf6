package accounting;

/**
 * Modelo 349: escribe en un archivo los registros de operaciones intracomunitarias del periodo, con su clave de
 * operación, que da CALL INF_IVA_349 (Vat349Report), como el proceso del modelo 340.
 */
public class Vat349Action extends Vat340Action {

	public Vat349Action(AppContext app, AccountingParams session) {
		super(app, session, "Modelo 349", "INF_IVA_349");
	}
}
