package accounting;

/** Fichas de representantes: CALL INF_FICHAS_REPRESENTANTES impreso por ContactsReport. */
public class RepresentativeCardsReport extends ContactsReport {

	public RepresentativeCardsReport(AppContext app, AccountingParams params) {
		super(app, params, "Fichas de representantes", "INF_FICHAS_REPRESENTANTES", true);
	}
}
