package accounting;

/** Fichas de acreedores: CALL INF_FICHAS_ACREEDORES impreso por ContactsReport. */
public class CreditorCardsReport extends ContactsReport {

	public CreditorCardsReport(AppContext app, AccountingParams params) {
		super(app, params, "Fichas de acreedores", "INF_FICHAS_ACREEDORES", true);
	}
}
